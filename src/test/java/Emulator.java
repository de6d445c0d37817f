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
      // Runs once per JVM; later calls keep the first emulator.
      if (emulator != null) {
         return;
      }
      try {
         // Headless keeps its Common in a private field. Reading it reuses Headless's setup
         // without calling its main.
         Field field = Headless.class.getDeclaredField("emulator");
         field.setAccessible(true);
         emulator = (Common) field.get(new Headless());
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
      // The same arguments Headless would take on its command line; "Main" is the MIDlet class.
      List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
            "--device", "org/microemu/device/large/device.xml", "Main"));
      emulator.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
   }

   public static synchronized void startGame() {
      init();
      // The MIDlet starts only once per JVM; later tests reuse it and begin again through newGame.
      if (!started) {
         started = true;
         emulator.initMIDlet(true);
      }
   }

   /** A private field of the game's own classes, read for a check. */
   public static Object field(Object owner, String name) {
      try {
         // Only fields declared on the object's own runtime class are found; anything else throws
         // IllegalStateException.
         Field f = owner.getClass().getDeclaredField(name);
         f.setAccessible(true);
         return f.get(owner);
      } catch (Exception e) {
         throw new IllegalStateException(e);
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

   // raw key codes of the large device
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   public interface Condition {
      boolean holds();
   }

   public static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new IllegalStateException(e);
      }
   }

   /** Waits up to ms for the condition, checked under the canvas's lock; fails the test when it never holds. */
   public static void waitFor(String what, long ms, Condition condition) {
      long end = System.currentTimeMillis() + ms;
      while (true) {
         // Before the canvas exists there is nothing to lock, so the class itself serves. After
         // that, the condition reads state under the same monitor the tests take for their
         // changes.
         Object lock = Game.instance == null ? Emulator.class : Game.instance;
         synchronized (lock) {
            try {
               if (condition.holds()) {
                  return;
               }
            } catch (RuntimeException e) {
               // state still being built by the game thread
            }
         }
         // The condition is tried before the deadline is checked, so one that already holds passes
         // even with ms = 0.
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         sleep(50);
      }
   }

   /** Presses a raw key on the game's canvas, holds it for holdMs, releases it, then lets a few frames run. */
   public static void key(int raw, long holdMs) {
      // Calls the canvas directly, not through Display.
      Game.instance.keyPressed(raw);
      sleep(holdMs);
      Game.instance.keyReleased(raw);
      // Lets a few frames handle the key before the caller asserts.
      sleep(150);
   }

   public static void key(int raw) {
      // A 40 ms hold counts as a tap: one step on the map, as MapTest checks.
      key(raw, 40);
   }

   /** Starts the MIDlet and waits for the title menu (MainMenuCanvas state 3). */
   public static MainMenuCanvas title() {
      startGame();
      waitFor("the title menu", 30000, new Condition() {
         public boolean holds() {
            return Game.instance.title != null && Game.instance.title.state == 3;
         }
      });
      return Game.instance.title;
   }

   /** Moves the title cursor to the entry with that label and confirms it. */
   public static void chooseTitle(String label) {
      MainMenuCanvas t = title();
      String[] items = (String[]) field(t, "menuItems");
      // At most items.length presses, a full round of the menu; selectedIndex is a Byte.
      for (int i = 0; i < items.length && !label.equals(items[((Byte) field(t, "selectedIndex")).intValue()]); ++i) {
         key(RIGHT); // the title menu moves with left/right
      }
      if (!label.equals(items[((Byte) field(t, "selectedIndex")).intValue()])) {
         throw new AssertionError("no title entry " + label);
      }
      key(SOFT_LEFT);
   }

   /** Holds FIRE (a new press each poll, as a player keeps it down: it speeds up the story and chapter scrolls) until the condition holds. */
   public static void fireUntil(String what, final Condition until) {
      waitFor(what, 60000, new Condition() {
         public boolean holds() {
            // Releasing first means FIRE is never left down once the condition holds. Pressing
            // again each poll gives a fresh press about every 50 ms.
            Game.instance.keyReleased(FIRE);
            if (until.holds()) {
               return true;
            }
            Game.instance.keyPressed(FIRE);
            return false;
         }
      });
   }

   /** From the title: new game, through the story and chapter 1, until the player stands on map 1. */
   public static void newGameToMap() {
      chooseTitle("初涉江湖");
      fireUntil("the first map", new Condition() {
         public boolean holds() {
            return Game.session != null && Game.session.sceneId == 0 && Game.session.field != null && Game.session.field.ready;
         }
      });
   }

   /** A new game on that map: from the title the first time, later through the program's own new game and map entry. */
   public static MapActor newGame(int map) {
      // Only the first call goes through the title; after that the session exists.
      if (Game.session == null) {
         newGameToMap();
      }
      synchronized (Game.instance) {
         Main.midlet.newGame();
         Game.session.startScene(map, (byte) 0);
         // Drops any key state left by the previous test before the new game runs.
         Game.instance.keyState = null;
         return GameData.party[0];
      }
   }

   /** Waits until the menu page (MenuScreen.screenMode: 1 the party menu, 8 the system page) is ready. */
   public static void menuMode(final int mode) {
      waitFor("menu page " + mode, 5000, new Condition() {
         public boolean holds() {
            return Game.session.sceneId == 1 && Game.session.menu.ready && MenuScreen.screenMode == mode;
         }
      });
   }

   /** Opens the party menu (left soft key on the map), moves down to that row and opens its page. */
   public static void menuPage(int row, int mode) {
      key(SOFT_LEFT);
      menuMode(1);
      for (int i = 0; i < row; ++i) {
         key(DOWN);
      }
      key(FIRE);
      menuMode(mode);
   }

   /** The texts of a text box, without its images. */
   public static String text(TextBox box) {
      StringBuffer text = new StringBuffer();
      // Payloads that are not Strings (the images) add nothing.
      for (int i = 0; i < box.itemPayloads.size(); ++i) {
         Object item = box.itemPayloads.elementAt(i);
         text.append(item instanceof String ? item : "");
      }
      return text.toString();
   }
}
