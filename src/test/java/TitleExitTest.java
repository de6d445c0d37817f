import static org.junit.Assert.*;

import org.junit.Test;

/** 归隐山林 ends the MIDlet (a class of its own: the game cannot start again in this JVM). */
public class TitleExitTest {
   @Test
   public void exitEndsTheGameAndHandsTheScreenBack() {
      Emulator.title();
      // The title must hold the screen before the exit, so the later change comes from the exit.
      assertSame(Game.instance, Emulator.current());
      Emulator.chooseTitle("归隐山林");
      Emulator.waitFor("the game loop to stop", 5000, new Emulator.Condition() {
         public boolean holds() {
            return !Game.instance.running;
         }
      });
      // MicroEmulator's host shows its launcher once the MIDlet has notified it is destroyed
      Emulator.waitFor("the host's launcher", 5000, new Emulator.Condition() {
         public boolean holds() {
            return Emulator.current() != Game.instance;
         }
      });
      // An unchanged frame count over 300 ms shows the loop no longer draws.
      int frame = Game.instance.frameCount;
      Emulator.sleep(300);
      assertEquals(frame, Game.instance.frameCount);
   }
}
