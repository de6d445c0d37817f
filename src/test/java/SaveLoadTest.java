import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Saving on the system page, then loading there, gives back the same game with the leader where he stood. */
public class SaveLoadTest {
   private static void systemPage(final String entry) {
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.menuMode(8);
      for (int i = 0; i < 12 && !entry.equals(MenuScreen.menuList.selectedText()); ++i) {
         Emulator.key(Emulator.DOWN);
      }
      Emulator.key(Emulator.FIRE);
      Emulator.key(Emulator.FIRE); // slot 记录一
   }

   /** The game's state and where the leader stands. */
   private static String snapshot() {
      MapActor leader = GameData.party[0];
      return StateRulesTest.state() + "\nat " + leader.posX + "," + leader.posY + "," + leader.direction;
   }

   @Test
   public void saveThenLoadGivesBackTheSameGame() {
      Emulator.newGameToMap();
      synchronized (Game.instance) { // what the record holds in full: StateRulesTest
         GameData.addSilver(1234);
         GameData.addItem(1, 3);
         GameData.party[0].equipSlots[0].level = 3;
         GameData.godWeapons[0].active = true;
         GameData.godWeapons[0].owner = 1;
         Task.addTask(1);
         Game.session.field.actors.addActor(GameData.addHero(2));
         GameData.refreshParty(GameData.party);
      }
      Emulator.key(Emulator.RIGHT, 400);
      Emulator.key(Emulator.DOWN, 200);
      String saved;
      synchronized (Game.instance) {
         saved = snapshot();
      }
      systemPage("储存记录");
      Emulator.waitFor("the save", 5000, new Emulator.Condition() {
         public boolean holds() {
            return Game.session.menu.overlay == null && GameData.saveSlots[0] != null;
         }
      });
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.waitFor("the map", 5000, new Emulator.Condition() {
         public boolean holds() {
            return Game.session.sceneId == 0;
         }
      });
      synchronized (Game.instance) {
         GameData.addSilver(1);
         GameData.removeItem(1, 1);
         GameData.godWeapons[0].owner = 0;
         GameData.party[0].equipSlots[0].level = 1;
         Task.recordProgress((short) 1);
         Game.session.startScene(2, (byte) 0);
      }
      systemPage("读取记录");
      Emulator.waitFor("the loaded map", 5000, new Emulator.Condition() {
         public boolean holds() {
            return Game.session.sceneId == 0 && Game.session.field.ready;
         }
      });
      synchronized (Game.instance) {
         assertEquals(saved, snapshot());
      }
   }
}
