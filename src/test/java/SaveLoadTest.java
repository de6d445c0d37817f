/*
 * Checks that saving and loading through the system page restores the game. The first test changes
 * a new game under the Game.instance lock and captures state() as one string, then saves into the
 * first slot. It then changes the game again and moves to another scene, loads, and expects the
 * same string back, with the hero at the map's spawn point. The second test swaps the running
 * emulator's record store manager for a proxy that fails every call, and checks that the slot
 * stays empty and a notice appears. The third test gives Task.load a cut-off record and then walks
 * the task list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.rms.RecordStoreFullException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/** Saving on the system page, then loading there, gives back the same game, on the saved map at its spawn. */
public class SaveLoadTest {
   /**
    * Opens the system page with the right soft key and waits for menu mode 8. It then presses
    * down, at most 12 times, until the selected text matches the entry. If the entry is never
    * found, the loop stops after 12 presses and FIRE picks whatever row is selected. The first
    * FIRE picks the entry and the second picks the first slot.
    */
   private static void systemPage(final String entry) {
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.menuMode(8);
      for (int i = 0; i < 12 && !entry.equals(MenuScreen.menuList.selectedText()); ++i) {
         Emulator.key(Emulator.DOWN);
      }
      Emulator.key(Emulator.FIRE);
      Emulator.key(Emulator.FIRE); // slot 记录一
   }

   /** The saved game's state, as far as a record holds it. */
   static String state() {
      // Joins every saved field into one string in a fixed order, so a single assertEquals
      // compares two snapshots. The loop guards skip null itemStacks, equipStore, tasks and skills
      // arrays instead of throwing.
      StringBuffer b = new StringBuffer();
      b.append(GameData.silver + " " + GameData.spiritStones + " " + GameData.insight + " " + GameData.itemCapacity + " "
            + GameData.bagCapacity + " map " + GameData.currentMap + "," + GameData.currentSpawn + " "
            + Arrays.toString(GameData.counters) + "\nitems");
      for (int i = 0; GameData.itemStacks != null && i < GameData.itemStacks.length; ++i) {
         b.append(' ').append(Arrays.toString(GameData.itemStacks[i]));
      }
      for (int i = 0; GameData.equipStore != null && i < GameData.equipStore.length; ++i) {
         b.append("\nbag ").append(equipment(GameData.equipStore[i]));
      }
      for (int i = 0; i < GameData.party.length; ++i) {
         MapActor a = GameData.party[i];
         b.append("\nhero " + a.id + Arrays.toString(a.statValues) + Arrays.toString(a.extraStatValues) + " atk "
               + a.computeAttack() + " hp " + a.computeMaxHp() + " worn " + equipment(a.equipment) + " skills");
         for (int j = 0; a.skills != null && j < a.skills.length; ++j) {
            b.append(" " + a.skills[j].skillId + ":" + a.skills[j].level + "/" + a.skills[j].maxLevel);
         }
         for (int j = 0; j < a.statSources.length; ++j) {
            b.append(" " + a.statSources[j].level);
         }
      }
      for (int i = 0; i < GameData.godWeapons.length; ++i) {
         Artifact w = GameData.godWeapons[i];
         b.append("\nartifact " + w.id + " " + w.active + " " + w.owner + " " + w.level + " " + w.exp + " " + w.extraAttack);
      }
      for (int i = 0; GameData.tasks != null && i < GameData.tasks.length; ++i) {
         // Task progress is read through Emulator.field rather than by a direct member access.
         b.append("\ntask " + GameData.tasks[i].taskId + " " + GameData.tasks[i].state + " "
               + Arrays.deepToString((Object[]) Emulator.field(GameData.tasks[i], "progress")));
      }
      return b.append("\ndone " + Arrays.toString(Task.finishedIds) + " obtained " + Arrays.toString(GameData.obtainedIds)).toString();
   }

   /**
    * A null list gives an empty string. A null entry prints " -", so an empty equipment slot still
    * holds its place in the string.
    */
   private static String equipment(Equipment[] list) {
      StringBuffer b = new StringBuffer();
      for (int i = 0; list != null && i < list.length; ++i) {
         Equipment e = list[i];
         b.append(e == null ? " -" : " " + e.itemId + "#" + e.serial + "q" + e.quality + "+" + e.enhanceLevel + "b" + e.baseBonus
               + "hp" + e.hpBonus + "mp" + e.mpBase + Arrays.toString(e.stats));
      }
      return b.toString();
   }

   @Test
   public void saveThenLoadGivesBackTheSameGame() {
      Emulator.newGame(1);
      synchronized (Game.instance) {
         GameData.addSilver(1234);
         GameData.spiritStones = 56;
         GameData.addCounter(8, 3);
         GameData.addItem(1, 3);
         // Both pieces land in equipStore[0]. The piece added second, at index 1, is put on the
         // first hero's first slot and then removed from the store, so it is held in one place
         // only.
         GameData.addEquipment(9, 2);
         GameData.addEquipment(1, 3);
         GameData.party[0].equipment[0] = GameData.equipStore[0][1];
         GameData.equipStore[0] = GameData.removeEquipment(GameData.equipStore[0], 1);
         GameData.party[0].statSources[1].level = 2;
         GameData.obtainedIds = new short[] {3};
         GameData.party[0].skills[0].level = 3;
         GameData.godWeapons[0].active = true;
         GameData.godWeapons[0].owner = 1;
         Task.addTask(1);
         // The second hero is added to the party and to the map's actors, and the party is
         // refreshed after all the changes above.
         Game.session.field.actors.addActor(GameData.addHero(2));
         GameData.refreshParty(GameData.party);
      }
      // Walks the hero off the spawn point before saving. The position checks after loading (240,
      // 420) therefore show that loading places the party at the saved spawn, not at the walked-to
      // spot.
      Emulator.key(Emulator.RIGHT, 400);
      Emulator.key(Emulator.DOWN, 200);
      String saved;
      synchronized (Game.instance) {
         saved = state();
      }
      systemPage("储存记录");
      // The save counts as done once the overlay has closed and slot 0 has a label.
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
      // Each of these changes touches something that state() prints, so a load that skipped any
      // part would fail the comparison. startScene(2, ...) leaves the map, so the load must also
      // bring the map back.
      synchronized (Game.instance) {
         GameData.addSilver(1);
         GameData.removeItem(1, 1);
         GameData.godWeapons[0].owner = 0;
         GameData.party[0].skills[0].level = 1;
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
         assertEquals(saved, state());
         assertEquals(240, GameData.party[0].posX); // map 1, spawn 0
         assertEquals(420, GameData.party[0].posY);
      }
      // The slot's label begins with the first hero's name.
      assertTrue(GameData.saveSlots[0].startsWith(GameData.party[0].name));
      // A newly made piece must get a higher serial than the loaded worn piece, so loading has to
      // move the serial counter forward.
      assertTrue("new pieces get new serials", new Equipment(1, 1).serial > GameData.party[0].equipment[0].serial);
   }

   @Test
   public void aSaveTheStoreRefusesIsNotShownAsSaved() {
      Emulator.newGame(1);
      Common emulator = (Common) MIDletBridge.getMicroEmulator();
      RecordStoreManager store = emulator.getRecordStoreManager();
      // Every method of this dynamic proxy throws RecordStoreFullException, so any store access
      // during the save fails.
      emulator.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {RecordStoreManager.class}, new InvocationHandler() {
               public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                  throw new RecordStoreFullException();
               }
            }));
      try {
         systemPage("储存记录");
         Emulator.waitFor("the save", 5000, new Emulator.Condition() {
            public boolean holds() {
               return Game.session.menu.overlay == null;
            }
         });
      } finally {
         // Puts the real manager back even if waitFor fails, so later tests use a working store.
         emulator.setRecordStoreManager(store);
      }
      assertNull(GameData.saveSlots[0]);
      assertEquals("储存失败", Emulator.field(Game.instance, "toastText"));
   }

   @Test
   public void aCutRecordLeavesNoHalfReadTask() throws Exception {
      Emulator.newGame(1);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(2); // two tasks, cut after the first
      // The short and the two bytes make up the one task that follows the count of 2. Nothing
      // comes after them, so reading the second task runs out of data. The method declares
      // Exception and catches nothing, so the test passes only if neither Task.load nor
      // recordProgress throws.
      out.writeShort(1);
      out.writeByte(1);
      out.writeByte(0);
      synchronized (Game.instance) {
         Task.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
         Task.recordProgress((short) 1); // goes through the task list
      }
   }
}
