/*
 * Tests the GameData rules directly, without key presses. Each test calls newGame() and then works
 * on the returned first hero while holding the Game.instance lock. The tests cover item stacks and
 * equipment stores, useItem results, victory exp through BattleScene.showVictory, and
 * Artifact.levelUp. The title is brought up once before all tests.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Bag, equipment, item use, victory exp and artifact rules of GameData, each from a new game (under the canvas lock). */
public class StateRulesTest {
   @BeforeClass
   public static void game() {
      Emulator.title(); // the record store needs the running MIDlet
   }

   /**
    * Reuses a running Session and creates one only when none exists, then calls
    * GameData.newGame(). It returns party[0].
    */
   private static MapActor newGame() {
      if (Game.session == null) {
         Game.session = new Session();
      }
      GameData.newGame();
      return GameData.party[0];
   }

   @Test
   public void itemsStackInPlaceAndEquipmentGoesToTheBagOfItsSlot() {
      synchronized (Game.instance) {
         newGame();
         GameData.addItem(1, 2);
         GameData.addItem(1, 3);
         GameData.addItem(2, 1);
         // Keeps a reference to the first stack's array. The later checks on it show that
         // removeItem counts down inside that same array rather than replacing the row.
         short[] row = GameData.itemStacks[0];
         assertEquals("a stack takes one slot", 2, GameData.usedItemSlots());
         assertEquals(5, GameData.countItem(1));
         GameData.removeItem(1, 4);
         assertEquals("counted down in place", 1, row[1]);
         // Removing 5 from a stack of 1 leaves 0, not -4. The emptied row then no longer counts as
         // a used slot.
         GameData.removeItem(1, 5);
         assertEquals(0, row[1]);
         assertEquals(0, GameData.countItem(1));
         assertEquals(1, GameData.usedItemSlots());
         // After the refresh only item 2's row is left: both the emptied stack and the unknown id
         // 999 are dropped.
         GameData.addItem(999, 1);
         GameData.refreshItems();
         assertEquals("unknown ids leave the bag", 1, GameData.itemStacks.length);

         GameData.addEquipment(1, 1); // 木剑, weapon slot
         GameData.addEquipment(2, 2); // 布衣, armour slot
         GameData.addEquipment(9, 3); // 铁剑, weapon slot
         // Ids 1 and 9 share store 0, and id 2 goes to store 1. Removing the only piece in a store
         // leaves null there, not an empty array.
         assertEquals(2, GameData.equipStore[0].length);
         assertEquals(2, GameData.equipStore[1][0].itemId);
         assertEquals(3, GameData.equipmentCount());
         assertEquals(1, GameData.getEquipCount(9));
         assertSame(GameData.equipStore[0][1], GameData.findEquipment(GameData.equipStore[0][1].serial));
         GameData.equipStore[1] = GameData.removeEquipment(GameData.equipStore[1], 0);
         assertNull(GameData.equipStore[1]);
      }
   }

   @Test
   public void itemsHelpOnlyWhereTheyHaveAnEffect() {
      synchronized (Game.instance) {
         MapActor hero = newGame();
         MapActor[] targets = {hero};
         // The maximum HP is read before any change. useItem returns "" when the item is not in
         // the bag, a non-null text when it refuses, and null when it succeeds.
         int max = hero.computeMaxHp();
         assertEquals("none in the bag: silent refusal", "", GameData.useItem(targets, 1));
         GameData.addItem(1, 2); // HP +50
         GameData.addItem(3, 1); // revive at 50%
         assertNotNull("not dead", GameData.useItem(targets, 3));
         hero.statValues[3] = 0;
         assertNotNull("the dead are not healed", GameData.useItem(targets, 1));
         assertNull(GameData.useItem(targets, 3));
         // With false the revive goes through. HP becomes max * 50 / 100; for example a max of 120
         // gives 60.
         GameData.useItem(targets, 3, false);
         assertEquals(max * 50 / 100, hero.statValues[3]);
         assertEquals(0, GameData.countItem(3));

         GameData.addItem(9, 1);  // 悟道丹: menu only
         GameData.addItem(10, 1); // 霹雳弹: battle only
         // Item 3 is used up and item 9 is menu-only, so the battle list holds 1 and 10 in bag
         // order.
         BattleScene battle = new BattleScene();
         battle.refreshItems();
         short[] ids = new short[battle.itemList.length];
         for (int i = 0; i < ids.length; ++i) {
            ids[i] = battle.itemList[i][0];
         }
         assertArrayEquals("the battle lists only battle items", new short[] {1, 10}, ids);
         // HP is set to 1 so the hero is alive. The two battle uses take the stack of 2 to 0, and
         // the battle row shows 0 without a refresh.
         hero.statValues[3] = 1;
         GameData.useItem(targets, 1, true);
         GameData.useItem(targets, 1, true);
         assertEquals("the battle's row is the bag's row", 0, battle.itemList[0][1]);
      }
   }

   @Test
   public void theDeadGainNoVictoryExp() {
      synchronized (Game.instance) {
         MapActor hero = newGame();
         EnemyTable.load();
         MapActor enemy = new MapActor(new Animation());
         enemy.owner = new EnemyTable();
         enemy.owner.stats = new int[] {0, 10, 0, 0, 0, 0, 0, 20, 0, 1};
         Game.session.encounter = new Encounter();
         BattleScene battle = new BattleScene();
         battle.allies = GameData.party;
         battle.enemies = new MapActor[] {enemy};
         // Index 3 is current HP, as the revive check above shows, so 0 makes the hero dead. The
         // hero's values at indexes 0 and 1 must come out as 1 and 0.
         hero.statValues[3] = 0;
         battle.showVictory();
         assertEquals(1, hero.statValues[0]);
         assertEquals(0, hero.statValues[1]);
      }
   }

   @Test
   public void artifactsLevelUpByTheirExpUpToTheCap() {
      synchronized (Game.instance) {
         newGame();
         Artifact sword = GameData.godWeapons[0]; // 青锋剑: level n+1 at 1000+500n exp
         // Starting from level 1: level 2 costs 1000 + 500 = 1500 and level 3 costs 1000 + 1000 =
         // 2000, so 3600 exp ends at level 3 with 100 left.
         sword.exp = 1500 + 2000 + 100;
         assertTrue(sword.levelUp());
         assertEquals(3, sword.level);
         assertEquals(100, sword.exp);
         // A very large exp stops at Rules.artifactMaxLevel, and levelUp returns false once the
         // cap is reached.
         sword.exp = 1000000;
         sword.levelUp();
         assertEquals(Rules.artifactMaxLevel, sword.level);
         assertFalse(sword.levelUp());
      }
   }
}
