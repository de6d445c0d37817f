/*
 * Reads classpath resources into byte arrays and caches decoded images by path. Each cached path
 * is tagged with a group number so that clearCache can drop one group at a time. images and groups
 * share keys and are filled and emptied together. A path that is already cached keeps its first
 * group tag.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ImageLoader {
   static Hashtable images = new Hashtable();
   static Hashtable groups = new Hashtable();

   /**
    * A missing resource makes data null, so data.length throws inside the try and nothing is
    * cached; failed loads are retried on the next call.
    */
   public static Image load(String path, int group) {
      if (path == null) {
         return null;
      }
      Image image = (Image) images.get(path);
      if (image == null) {
         byte[] data = loadBytes(path, group);
         try {
            image = Image.createImage(data, 0, data.length);
         } catch (Exception e) {
            return null;
         }
         images.put(path, image);
         groups.put(path, new Integer(group));
      }
      return image;
   }

   public static byte[] loadBytes(String path, int group) {
      InputStream in = path == null ? null : ImageLoader.class.getResourceAsStream(path);
      if (in == null) {
         return null;
      }
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         // Reads until read() returns 0 or -1.
         for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
         }
         in.close();
         return out.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   public static void clearCache(int group) {
      // Keys are copied first so that entries can be removed without changing the Hashtable during
      // enumeration.
      Vector paths = new Vector();
      for (Enumeration e = groups.keys(); e.hasMoreElements(); ) {
         paths.addElement(e.nextElement());
      }
      for (int i = 0; i < paths.size(); ++i) {
         if (((Integer) groups.get(paths.elementAt(i))).intValue() == group) {
            groups.remove(paths.elementAt(i));
            images.remove(paths.elementAt(i));
         }
      }
      System.gc();
   }
}
