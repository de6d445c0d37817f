import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The data of one .av animation: its picture cut into frames, its actions and its boxes.
 * An .av file is UTF-8 text, one key=value per line (read with TextUtil), e.g.
 *   img=hero.png         the picture, a PNG in the pics directory (a path starting with "/" is taken as is)
 *   frame=32,48          frame width,height; the frames are cut row by row (default: the whole picture)
 *   origin=16,48         the anchor point inside a frame (default: bottom centre, w/2,h)
 *   seqs=8               number of actions (default 1)
 *   seq0=0,1,2,3         frame numbers of action 0, one line per action (default: all frames)
 *   box1=-8,-16,16,16    part 1 (body) rects x,y,w,h relative to the anchor, more rects may follow (default: the frame rect)
 *   box2=-16,0,32,16     part 2 (reflecting area / hit height) rects (default: none)
 * A missing file or picture draws nothing; every action has at least one frame.
 * Actions of map actors: 0-3 walk down/up/left/right, 4-7 stand; battle actors: MapActor.MODE_*.
 */
public class Loader {
   Image tint;
   int tintMode;
   private String picture;
   private short[] frameSize;
   private short[] origin;
   private short[][] actions;
   private short[][] boxes = new short[3][];
   private int[] fromColors;
   private int[] toColors;
   private int group;
   private Image image;
   private int frameWidth;
   private int frameHeight;
   private int frameTotal;
   private short[] bounds;

   public void load(String av, String picsDir) {
      String text = TextUtil.readText(av);
      this.picture = TextUtil.getString(text, "img");
      // A relative name joins the pics directory, so "hero.png" with "/pics" gives
      // "/pics/hero.png".
      if (this.picture != null && !this.picture.startsWith("/")) {
         this.picture = (picsDir.endsWith("/") ? picsDir : picsDir + "/") + this.picture;
      }
      this.frameSize = TextUtil.getShorts(text, "frame");
      this.origin = TextUtil.getShorts(text, "origin");
      // There is at least one action even when seqs is missing or not positive. An action with no
      // seq line stays null, which means all frames in order.
      this.actions = new short[Math.max(1, TextUtil.getShort(text, "seqs"))][];
      for (int i = 0; i < this.actions.length; ++i) {
         this.actions[i] = TextUtil.getShorts(text, "seq" + i);
      }
      // Slot 0 is never filled; parts are numbered 1 and 2.
      this.boxes[1] = TextUtil.getShorts(text, "box1");
      this.boxes[2] = TextUtil.getShorts(text, "box2");
   }

   // from/to: palette colours swapped through PngRecolor; group: the ImageLoader group of the picture
   public void configure(int[] from, int[] to, int group) {
      this.fromColors = from;
      this.toColors = to;
      this.group = group;
   }

   /**
    * Runs after load and configure. Any failure while recolouring leaves the image null, and a
    * null image draws nothing.
    */
   public void prepare() {
      if (this.toColors == null) {
         this.image = ImageLoader.load(this.picture, this.group);
         return;
      }
      byte[] data = ImageLoader.loadBytes(this.picture, this.group);
      try {
         data = PngRecolor.recolor(data, this.fromColors, this.toColors);
         this.image = Image.createImage(data, 0, data.length);
      } catch (Exception e) {
         this.image = null;
      }
   }

   public void finish() {
      // A frame size needs both values; otherwise the whole picture is one frame.
      this.frameWidth = this.frameSize != null && this.frameSize.length > 1 ? this.frameSize[0] : this.image != null ? this.image.getWidth() : 0;
      this.frameHeight = this.frameSize != null && this.frameSize.length > 1 ? this.frameSize[1] : this.image != null ? this.image.getHeight() : 0;
      // A 128x96 picture cut into 32x48 frames gives 4 x 2 = 8 frames. With no picture there are
      // 0.
      this.frameTotal = this.image == null || this.frameWidth <= 0 || this.frameHeight <= 0 ? 0
            : (this.image.getWidth() / this.frameWidth) * (this.image.getHeight() / this.frameHeight);
      int originX = this.origin != null && this.origin.length > 1 ? this.origin[0] : this.frameWidth / 2;
      int originY = this.origin != null && this.origin.length > 1 ? this.origin[1] : this.frameHeight;
      // The bounds are relative to the anchor: 32x48 with the default origin gives
      // {-16,-48,32,48}. This must run after prepare, since it reads the picture size.
      this.bounds = new short[]{(short) -originX, (short) -originY, (short) this.frameWidth, (short) this.frameHeight};
   }

   public short[] getBounds() {
      return this.bounds;
   }

   int actionCount() {
      return this.actions.length;
   }

   int frameCount(int action) {
      short[] frames = this.actions[Math.max(0, Math.min(action, this.actions.length - 1))];
      // A null action plays every frame, and counts at least 1 even without a picture.
      return frames != null ? frames.length : Math.max(1, this.frameTotal);
   }

   public void drawFrame(Graphics g, int action, int frame, int x, int y, boolean flipX) {
      this.drawFrame(g, action, frame, x, y, flipX, false);
   }

   // flipY draws the frame upside down below y (a reflection)
   void drawFrame(Graphics g, int action, int frame, int x, int y, boolean flipX, boolean flipY) {
      // Out-of-range actions and frames are clamped, not rejected.
      action = Math.max(0, Math.min(action, this.actionCount() - 1));
      frame = Math.max(0, Math.min(frame, this.frameCount(action) - 1));
      int cell = this.actions[action] != null ? this.actions[action][frame] : frame;
      int transform = flipX ? (flipY ? 3 : 2) : (flipY ? 1 : 0);
      // Mirroring keeps the anchor at x. With width 32 and origin x 10, left is x-22.
      int left = flipX ? x - this.frameWidth - this.bounds[0] : x + this.bounds[0];
      // With the default origin y equal to the frame height, top is y, so the reflection hangs
      // below y.
      int top = flipY ? y - this.bounds[1] - this.frameHeight : y + this.bounds[1];
      TextUtil.drawFrame(g, this.tintMode != 0 && this.tint != null ? this.tint : this.image, this.frameWidth, this.frameHeight,
            cell, left, top, Graphics.TOP | Graphics.LEFT, transform);
   }

   // rects of box list part (1 body, 2 reflecting area) moved to x,y; the boxes hold for every action and frame
   public short[] getHitRects(int action, int frame, int x, int y, int part) {
      // Part 1 falls back to the frame bounds when box1 is absent. Part 2 without box2, and any
      // other part, give null.
      short[] rects = part == 1 && this.boxes[1] == null ? this.bounds : part > 0 && part < this.boxes.length ? this.boxes[part] : null;
      if (rects == null) {
         return null;
      }
      // Trailing values that do not fill a whole rect are dropped, so 6 values give one rect.
      short[] result = new short[rects.length / 4 * 4];
      for (int i = 0; i < result.length; i += 4) {
         result[i] = (short) (rects[i] + x);
         result[i + 1] = (short) (rects[i + 1] + y);
         result[i + 2] = rects[i + 2];
         result[i + 3] = rects[i + 3];
      }
      return result;
   }

   // see-through copy of the picture (alpha scaled to alphaPercent), drawn while tintMode != 0;
   // mode is the tintMode the caller draws it with
   public void createTint(int alphaPercent, int mode) {
      if (this.image == null) {
         return;
      }
      int width = this.image.getWidth();
      int height = this.image.getHeight();
      int[] rgb = new int[width * height];
      this.image.getRGB(rgb, 0, width, 0, 0, width, height);
      for (int i = 0; i < rgb.length; ++i) {
         // Only alpha is scaled and the RGB is kept: alpha 255 at 50 becomes 127.
         rgb[i] = ((rgb[i] >>> 24) * alphaPercent / 100 << 24) | (rgb[i] & 0xFFFFFF);
      }
      this.tint = Image.createRGBImage(rgb, width, height, true);
   }
}
