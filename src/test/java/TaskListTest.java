/*
 * Checks the party menu's task list and achievement pages. openPage() goes to a menu row and mode
 * and waits for the first entry's description box. details() reads the box's text, and backToMap()
 * presses the right soft key twice and waits for scene 0. The tasks list is row 5 with mode 7, and
 * the achievement pages are row 6 with mode 10. Progress is recorded directly under the
 * Game.instance lock, and the pages are opened again to see the new state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Party menu: the task list and the 尊号/事迹/珍宝 pages show each entry with its progress and rewards. */
public class TaskListTest {
   /**
    * Waits because the description box is filled some time after the page opens.
    */
   private static void openPage(int row, int mode) {
      Emulator.menuPage(row, mode);
      Emulator.waitFor("the first entry's details", 5000, new Emulator.Condition() {
         public boolean holds() {
            return MenuScreen.descriptionBox != null;
         }
      });
   }

   private static String details() {
      return Emulator.text(MenuScreen.descriptionBox);
   }

   private static void backToMap() {
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.waitFor("the map", 5000, new Emulator.Condition() {
         public boolean holds() {
            return Game.session.sceneId == 0;
         }
      });
   }

   @Test
   public void listsShowProgressAndRewards() {
      Emulator.newGameToMap();
      synchronized (Game.instance) {
         Task.addTask(1); // the village head's "task accept 1"
      }
      openPage(5, 7);
      assertEquals("初出茅庐", Game.session.menu.pageList.selectedText());
      assertTrue(details(), details().indexOf("状态：未完成") >= 0 && details().indexOf("银两+100") >= 0);
      // FIRE on an entry opens subMode 25, and the right soft key leaves it before returning to
      // the map.
      Emulator.key(Emulator.FIRE);
      assertEquals(25, MenuScreen.subMode);
      Emulator.key(Emulator.SOFT_RIGHT);
      backToMap();
      synchronized (Game.instance) {
         Task.recordProgress((short) 1); // a wolf beaten
      }
      openPage(5, 7);
      assertTrue(details(), details().indexOf("状态：已完成") >= 0);
      backToMap();

      openPage(6, 10);
      String[] titles = {"除狼能手", "初窥门径", "狼牙收藏"};
      // Three right presses go through the three pages and wrap back to the first.
      for (int page = 0; page < 3; ++page) {
         assertEquals(titles[page], Game.session.menu.pageList.selectedText());
         Emulator.key(Emulator.RIGHT);
      }
      assertEquals("除狼能手", Game.session.menu.pageList.selectedText());
      assertTrue(details(), details().indexOf("银两+50") >= 0 && details().indexOf("基础攻击+2") >= 0);
      backToMap();
      MapActor hero = GameData.party[0];
      // The attack value is read before the progress. One beaten wolf plus four more makes five,
      // which meets the achievement. The map then pays the reward and shows a notice, and FIRE
      // closes that notice.
      int attack = hero.computeAttack();
      synchronized (Game.instance) {
         for (int i = 1; i < 5; ++i) {
            Task.recordProgress((short) 1);
         }
      }
      Emulator.waitFor("the reward notice", 3000, new Emulator.Condition() {
         public boolean holds() {
            return Game.session.dialogShown; // the map completes a met achievement and pays it
         }
      });
      Emulator.key(Emulator.FIRE);
      assertEquals(50, GameData.silver);
      assertTrue(hero.computeAttack() > attack);
      openPage(6, 10);
      assertTrue(details(), details().indexOf("状态：已完成") >= 0);
   }
}
