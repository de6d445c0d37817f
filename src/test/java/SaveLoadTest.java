import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Saving on the system page, then loading there, gives back the same game. */
public class SaveLoadTest {
   private static void systemPage(final String entry) {
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.waitFor("the system page", 5000, new Emulator.Condition() {
         public boolean holds() {
            return Game.session.sceneId == 1 && Game.session.menu.ready && MenuScreen.screenMode == 8;
         }
      });
      for (int i = 0; i < 12 && !entry.equals(MenuScreen.menuList.selectedText()); ++i) {
         Emulator.key(Emulator.DOWN);
      }
      Emulator.key(Emulator.FIRE);
      Emulator.key(Emulator.FIRE); // slot 记录一
   }

   private static String equipment(Equipment e) {
      return e == null ? "-" : e.itemId + "/" + e.serial + "/" + e.quality + "/" + e.baseBonus + "/" + e.enhanceLevel + "/"
            + e.attackBonus + "/" + e.defenseBase + "/" + java.util.Arrays.toString(e.stats);
   }

   private static String snapshot() {
      StringBuffer s = new StringBuffer();
      s.append("silver ").append(GameData.silver).append(" stones ").append(GameData.spiritStones).append(" insight ")
            .append(GameData.insight).append(" counters ").append(java.util.Arrays.toString(GameData.counters))
            .append(" map ").append(GameData.currentMap).append(" at ").append(GameData.party[0].posX).append(',')
            .append(GameData.party[0].posY).append(',').append(GameData.party[0].direction).append('\n');
      for (int i = 0; i < GameData.party.length; ++i) {
         MapActor a = GameData.party[i];
         s.append("hero ").append(a.id).append(' ').append(java.util.Arrays.toString(a.statValues)).append(" atk ")
               .append(a.computeCritical()).append(" hp ").append(a.computeMp());
         for (int j = 0; j < 8; ++j) {
            s.append(" w").append(j).append('=').append(equipment(a.equipment[j]));
         }
         for (int j = 0; a.equipSlots != null && j < a.equipSlots.length; ++j) {
            s.append(" skill ").append(a.equipSlots[j].skillId).append('/').append(a.equipSlots[j].level).append('/')
                  .append(a.equipSlots[j].maxLevel);
         }
         s.append('\n');
      }
      for (int i = 0; i < 8; ++i) {
         for (int j = 0; GameData.equipStore[i] != null && j < GameData.equipStore[i].length; ++j) {
            s.append("bag ").append(equipment(GameData.equipStore[i][j])).append('\n');
         }
      }
      for (int i = 0; GameData.itemStacks != null && i < GameData.itemStacks.length; ++i) {
         s.append("item ").append(GameData.itemStacks[i][0]).append('x').append(GameData.itemStacks[i][1]).append('\n');
      }
      for (int i = 0; i < GameData.godWeapons.length; ++i) {
         Artifact w = GameData.godWeapons[i];
         s.append("artifact ").append(w.id).append(' ').append(w.active).append(' ').append(w.owner).append(' ')
               .append(w.level).append(' ').append(w.exp).append('\n');
      }
      for (int i = 0; i < GameData.tasks.length; ++i) {
         Task t = GameData.tasks[i];
         s.append("task ").append(t.taskId).append(' ').append(t.state).append(' ').append(t.isComplete()).append('\n');
      }
      return s.append("done ").append(java.util.Arrays.toString(Task.acceptedIds)).toString();
   }

   @Test
   public void saveThenLoadGivesBackTheSameGame() {
      Emulator.newGameToMap();
      synchronized (Game.instance) {
         GameData.addSilver(1234);
         GameData.spiritStones += 56;
         GameData.addItem(1, 3);
         GameData.addItem(7, 2);
         GameData.addEquipment(9, 2);
         GameData.addEquipment(9, 3);
         MapActor hero = GameData.party[0];
         hero.equipment[0] = GameData.equipStore[0][0];
         GameData.equipStore[0] = GameData.removeEquipment(GameData.equipStore[0], 0);
         hero.equipSlots[0].level = 3;
         hero.statValues[0] = 4;
         GameData.godWeapons[0].active = true;
         GameData.godWeapons[0].owner = 1;
         GameData.godWeapons[1].active = true;
         GameData.godWeapons[1].exp = 700;
         Task.addTask(1);
         Task.recordProgress((short) 1);
         Task.completeTask(3);
         Game.session.field.actors.addActor(GameData.addHero(2));
         GameData.refreshParty(GameData.party);
      }
      Emulator.key(Emulator.FIRE); // the task reward notice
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
