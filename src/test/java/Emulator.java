import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * MicroEmulator's 240x320 "large" device, headless and in this JVM, set up once:
 * init() is enough for Font, Image and Graphics; startGame() then starts the MIDlet Main
 * (as org.microemu.app.Headless does, with --usesystemclassloader --rms memory).
 */
public class Emulator {
   private static Common emulator;
   private static boolean started;

   public static synchronized void init() {
      if (emulator != null) {
         return;
      }
      try {
         Field field = Headless.class.getDeclaredField("emulator");
         field.setAccessible(true);
         emulator = (Common) field.get(new Headless());
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
      List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
            "--device", "org/microemu/device/large/device.xml", "Main"));
      emulator.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
   }

   public static synchronized void startGame() {
      init();
      if (!started) {
         started = true;
         emulator.initMIDlet(true);
      }
   }

   public static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** The Displayable shown now (Display.setCurrent is applied asynchronously). */
   public static Displayable current() {
      return display().getCurrent();
   }

   /** Presses and releases a raw key code (-1..-4 arrows, -5 select, -6/-7 soft keys, 48..57 digits). */
   public static void press(int key) {
      display().keyPressed(key);
      display().keyReleased(key);
   }
}
