import static org.junit.Assert.*;

import org.junit.Test;

/** The map (page 0) from a new game: walking, blocks, the party, NPC talk and choice, tasks, shop, forge (the chase: BattleTest). */
public class MapTest {
   private static Session s;
   private static MapActor player;

   private static void newGame(int map) {
      player = Emulator.newGame(map);
      s = Game.session;
   }

   private static void place(int x, int y) {
      synchronized (Game.instance) {
         // Both coordinates are set under the lock, so the game thread never sees one changed
         // without the other.
         player.posX = (short) x;
         player.posY = (short) y;
         player.saveTrail();
      }
   }

   /** Holds an arrow key until the player passes coordinate "to" (x for left/right, y for up/down); to = -1: until he stops. */
   private static void walk(final int raw, final int to) {
      // last[0] is the previous coordinate and last[1] the number of polls in a row it stayed the
      // same. Four such polls, about 200 ms, count as "stopped".
      final int[] last = {-1, 0};
      Game.instance.keyPressed(raw);
      try {
         Emulator.waitFor("the walk", 15000, new Emulator.Condition() {
            public boolean holds() {
               int at = raw == Emulator.LEFT || raw == Emulator.RIGHT ? player.posX : player.posY;
               last[1] = at == last[0] ? last[1] + 1 : 0;
               last[0] = at;
               // Right and down wait for at >= to; left and up wait for at <= to.
               return to < 0 ? last[1] >= 4 : raw == Emulator.RIGHT || raw == Emulator.DOWN ? at >= to : at <= to;
            }
         });
      } finally {
         // Released even on timeout, so the next test does not start with the player walking.
         Game.instance.keyReleased(raw);
         Emulator.sleep(150);
      }
   }

   /** FIRE through the speech until the script shows a choice, a notice or another page, or ends. */
   private static void readOn() {
      Emulator.waitFor("the speech to end", 10000, new Emulator.Condition() {
         public boolean holds() {
            // Stops on a notice dialog, a page change, an open choice, or a finished script. FIRE
            // is pressed only while the speech is still going.
            if (s.dialogShown || s.sceneId != 0 || (s.dialogBox.active ? s.dialogBox.mode == DialogBox.MODE_CHOICE : !s.field.scriptRunner.active)) {
               return true;
            }
            Game.instance.keyPressed(Emulator.FIRE);
            Game.instance.keyReleased(Emulator.FIRE);
            return false;
         }
      });
   }

   /** Picks the choice with that text. */
   private static void choose(String text) {
      readOn();
      assertEquals(DialogBox.MODE_CHOICE, s.dialogBox.mode);
      // At most one press per choice, reading the private choiceIndex after each press.
      for (int i = 0; i < s.dialogBox.choices.length && !text.equals(s.dialogBox.choices[((Byte) Emulator.field(s.dialogBox, "choiceIndex")).intValue()]); ++i) {
         Emulator.key(Emulator.DOWN);
      }
      Emulator.key(Emulator.FIRE);
   }

   @Test
   public void aTapIsOneStepAndAHeldKeyWalks() {
      newGame(1);
      int x = player.posX;
      Emulator.key(Emulator.RIGHT);
      // A single tap moves exactly one moveStep.
      assertEquals(x + player.moveStep, player.posX);
      walk(Emulator.RIGHT, 300);
   }

   @Test
   public void talkChooseTakeAndFinishTheTasks() {
      newGame(1);
      assertFalse("task 2 waits for task 1", Task.canAccept(2));
      walk(Emulator.UP, -1); // up to the village chief
      Emulator.key(Emulator.FIRE);
      assertTrue(s.dialogBox.active);
      MapActor chief = s.findActor(10);
      assertTrue("the speech marker over the chief", s.speechMarker.visible);
      // The marker sits 6 pixels right of the chief's x.
      assertEquals(chief.posX + 6, s.speechMarker.posX);
      int y = player.posY;
      Emulator.key(Emulator.DOWN, 300); // the open speech box keeps the player still
      assertEquals(y, player.posY);
      choose("接下任务");
      readOn();
      assertFalse(s.dialogBox.active);
      assertFalse(s.speechMarker.visible);
      assertTrue(Task.indexOfTask(GameData.tasks, 1) >= 0);
      assertNotNull(chief.taskMarker);
      // the wolf beaten (as a won battle records it), back to the chief for the reward and task 2
      Task.recordProgress((short) 1);
      Emulator.key(Emulator.FIRE);
      readOn();
      assertTrue(s.dialogShown); // the reward notice
      assertEquals(100, GameData.silver);
      assertEquals(2, GameData.countItem(1));
      assertTrue(Task.isFinished(1));
      assertEquals(-1, Task.indexOfTask(GameData.tasks, 1));
      Emulator.key(Emulator.FIRE);
      choose("接下任务");
      readOn();
      assertTrue(Task.indexOfTask(GameData.tasks, 2) >= 0);
      // out through the north exit to map 2, east to the wolf king: talking starts his fight
      walk(Emulator.RIGHT, 275);
      walk(Emulator.UP, -1);
      Emulator.key(Emulator.FIRE);
      assertEquals(2, GameData.currentMap);
      synchronized (Game.instance) {
         player.statValues[7] += 5000;
      }
      walk(Emulator.RIGHT, 420);
      walk(Emulator.UP, -1);
      Emulator.key(Emulator.FIRE);
      BattleTest.s = s;
      BattleTest.waitForMenu();
      assertEquals(3, s.battle.enemies[0].id);
      BattleTest.command("自动");
      BattleTest.closeResult();
      assertTrue(Task.isFinished(2));
      Emulator.key(Emulator.FIRE); // the deed 初窥门径 (level 5) pays out
      Emulator.waitFor("the fight's script to end", 2000, new Emulator.Condition() {
         public boolean holds() {
            return !s.dialogShown && !s.field.scriptRunner.active;
         }
      });
      // back south to map 1: the chief still shows the task mark and pays task 2
      walk(Emulator.LEFT, 250); // the exit, clear of the wolf's ground
      walk(Emulator.DOWN, -1);
      Emulator.key(Emulator.FIRE);
      assertEquals(1, GameData.currentMap);
      chief = s.findActor(10);
      assertNotNull(chief.taskMarker);
      int silver = GameData.silver;
      walk(Emulator.DOWN, -1);
      Emulator.key(Emulator.FIRE);
      readOn();
      assertTrue(s.dialogShown);
      // Task 2 pays 300 silver on top of whatever was held.
      assertEquals(silver + 300, GameData.silver);
      assertEquals(-1, Task.indexOfTask(GameData.tasks, 2));
      assertNull(chief.taskMarker);
      Emulator.key(Emulator.FIRE);
      choose("告辞");
      Emulator.waitFor("the script to end", 2000, new Emulator.Condition() {
         public boolean holds() {
            return !s.field.scriptRunner.active && !s.dialogBox.active;
         }
      });
   }

   @Test
   public void theCompanionStepsJoinsAndFollows() {
      newGame(2);
      walk(Emulator.RIGHT, 360);
      walk(Emulator.UP, -1); // to 苏瑶
      final MapActor su = s.findActor(2);
      Emulator.key(Emulator.FIRE);
      readOn(); // the talk, her step forward (left) and her joining
      assertEquals(2, GameData.party.length);
      assertTrue(su.posX < 360);
      assertFalse(su.visible);
      walk(Emulator.DOWN, 400);
      MapActor second = GameData.party[1];
      assertEquals(player.posX, second.posX);
      // The follower stays stepsPerTile * moveStep pixels behind. For example, 4 steps of 4 pixels
      // put him 16 pixels above the player.
      assertEquals(player.posY - GameData.stepsPerTile * player.moveStep, second.posY);
   }

   @Test
   public void blocksAndWaterStopThePlayer() {
      newGame(1);
      place(100, 170); // below the block 40,40,120,80
      walk(Emulator.UP, -1);
      // The player's top edge is posY - 8. The block spans y 40..120, so he stops within one step
      // below 120.
      assertTrue(player.posY - 8 >= 120 && player.posY - 8 < 120 + player.moveStep);
      place(250, 330); // left of the water 320,280,120,100
      walk(Emulator.RIGHT, -1);
      // The right edge is posX + 8. The water starts at x 320, so he stops within one step left of
      // it.
      assertTrue(player.posX + 8 <= 320 && player.posX + 8 > 320 - player.moveStep);
      synchronized (Game.instance) {
         // The box spans x 20..60 and y 100..200. At x = 14 the player's edge of 14 + 8 = 22
         // reaches 2 pixels into it.
         s.field.blocks.blocks = new short[] {20, 100, 40, 100}; // 2 pixels into the box, by the map's left edge
      }
      place(14, 230);
      walk(Emulator.UP, -1); // no room to slide left around it: he stops
      assertEquals(14, player.posX);
      // With no slide he keeps x = 14, and his top stays at or below the box's bottom, 200.
      assertTrue(player.posY - 8 >= 200);
   }

   /** Faces the NPC above, talks and picks the choice that opens a page. */
   private static void talkAndChoose(String choice, final int page) {
      Emulator.key(Emulator.UP);
      Emulator.key(Emulator.FIRE);
      choose(choice);
      Emulator.waitFor("page " + page, 3000, new Emulator.Condition() {
         public boolean holds() {
            return s.sceneId == page;
         }
      });
   }

   /** In the shop: confirm the first entry, then confirm the count. */
   private static void buyOrSellFirst() {
      Emulator.key(Emulator.FIRE);
      Emulator.key(Emulator.FIRE);
   }

   @Test
   public void buyAndSellItemsAndEquipmentForSilver() {
      newGame(1);
      walk(Emulator.UP, -1);
      talkAndChoose("买道具", 3);
      buyOrSellFirst(); // 金疮药 at 20 silver with none
      assertTrue(s.dialogShown); // 银两不够
      Emulator.key(Emulator.FIRE);
      assertEquals(0, GameData.countItem(1));
      GameData.addSilver(500); // as a finished task pays it
      // Right raises the count to two.
      Emulator.key(Emulator.RIGHT); // two of them
      Emulator.key(Emulator.FIRE);
      assertEquals(2, GameData.countItem(1));
      // Two at 20 each: 500 - 40 = 460.
      assertEquals(460, GameData.silver);
      Emulator.key(Emulator.SOFT_RIGHT);
      assertEquals(0, s.sceneId);
      talkAndChoose("卖道具", 3);
      buyOrSellFirst();
      assertEquals(1, GameData.countItem(1));
      // One sells for 5: 460 + 5 = 465.
      assertEquals(465, GameData.silver);
      Emulator.key(Emulator.SOFT_RIGHT);
      talkAndChoose("买装备", 3);
      buyOrSellFirst(); // 木剑 at 100
      assertEquals(1, GameData.getEquipCount(1));
      // The sword costs 100: 465 - 100 = 365.
      assertEquals(365, GameData.silver);
      int price = GameData.equipStore[0][0].getPrice(); // by its rolled quality
      Emulator.key(Emulator.SOFT_RIGHT);
      talkAndChoose("卖装备", 3);
      buyOrSellFirst();
      assertEquals(0, GameData.getEquipCount(1));
      assertEquals(365 + price, GameData.silver);
      Emulator.key(Emulator.SOFT_RIGHT);
      assertEquals(0, s.sceneId);
      int item = GameData.indexOfItem(1);
      short[][] prices = GameData.itemPrices[item];
      synchronized (Game.instance) {
         // Restored in finally, so later tests in this JVM see the original prices.
         GameData.itemPrices[item] = null; // listed without a price: not for sale
      }
      try {
         talkAndChoose("买道具", 3);
         buyOrSellFirst();
         assertEquals(1, GameData.countItem(1));
         assertEquals(365 + price, GameData.silver);
      } finally {
         synchronized (Game.instance) {
            GameData.itemPrices[item] = prices;
         }
      }
   }

   @Test
   public void theSmithStrengthensAPieceOfEquipment() {
      newGame(1);
      walk(Emulator.LEFT, 100);
      walk(Emulator.UP, -1); // to the smith
      talkAndChoose("强化装备", 4);
      Emulator.key(Emulator.FIRE); // the equipment slot, with none in the bag
      assertEquals("包中无装备", Emulator.field(Game.instance, "toastText"));
      synchronized (Game.instance) {
         GameData.addSilver(100);
         GameData.addEquipment(1, 0); // 木剑, as the shop sells it
         GameData.addItem(6, 3); // three 青玉石, as battles drop them
      }
      Emulator.key(Emulator.FIRE); // the equipment slot: the list
      Emulator.key(Emulator.FIRE); // 木剑
      for (int i = 0; i < 3; ++i) {
         Emulator.key(Emulator.DOWN);
         Emulator.key(Emulator.FIRE); // a gem slot: the gem list
         Emulator.key(Emulator.FIRE); // 青玉石
      }
      // The three gem slots used all three stones.
      assertEquals(0, GameData.countItem(6));
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.FIRE); // 强化: costs 60 silver, confirm
      assertTrue(s.dialogShown);
      Emulator.key(Emulator.FIRE);
      // Strengthening costs 60: 100 - 60 = 40.
      assertEquals(40, GameData.silver);
      assertEquals(1, s.forge.selectedEquip.enhanceLevel);
      Emulator.key(Emulator.FIRE); // the success notice
      Emulator.key(Emulator.SOFT_RIGHT); // back to the map, the sword back in the bag
      assertEquals(0, s.sceneId);
      assertEquals(1, GameData.equipStore[0][0].enhanceLevel);
   }
}
