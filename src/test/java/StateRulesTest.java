import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Bag, equipment, item use, level up and save/load rules of GameData, each from a new game (under the canvas lock). */
public class StateRulesTest {
   @BeforeClass
   public static void game() {
      Emulator.title(); // the record store needs the running MIDlet
   }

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
         short[] row = GameData.itemStacks[0];
         assertEquals("a stack takes one slot", 2, GameData.usedItemSlots());
         assertEquals(5, GameData.countItem(1));
         GameData.removeItem(1, 4);
         assertEquals("counted down in place", 1, row[1]);
         GameData.removeItem(1, 5);
         assertEquals(0, row[1]);
         assertEquals(0, GameData.countItem(1));
         assertEquals(1, GameData.usedItemSlots());
         GameData.addItem(999, 1);
         GameData.refreshItems();
         assertEquals("unknown ids leave the bag", 1, GameData.itemStacks.length);

         GameData.addEquipment(1, 1); // 木剑, weapon slot
         GameData.addEquipment(2, 2); // 布衣, armour slot
         GameData.addEquipment(9, 3); // 铁剑, weapon slot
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
   public void wearingEquipmentRaisesTheStatsAndTakingItOffClampsHp() throws Exception {
      synchronized (Game.instance) {
         MapActor hero = newGame();
         GameData.addEquipment(2, 3); // 布衣: max HP
         GameData.addEquipment(1, 3); // 木剑: attack
         Equipment armour = GameData.equipStore[1][0];
         Equipment sword = GameData.equipStore[0][0];
         int maxHp = hero.computeMp();
         int attack = hero.computeCritical();
         MenuScreen menu = new MenuScreen();
         MenuScreen.heroes = GameData.party;
         MenuScreen.currentHero = 0;
         menu.selectedCharIndices = new byte[] {0};
         Field border = MenuScreen.class.getDeclaredField("frameBorder");
         border.setAccessible(true);
         border.set(menu, Image.createImage(16, 16));
         for (int i = 0; i < 2; ++i) {
            menu.buildItemList();
            menu.itemList.cursor = 0; // the bag lists slot by slot: the sword first
            menu.equipFromBag();
         }
         assertSame(sword, hero.equipment[0]);
         assertSame(armour, hero.equipment[1]);
         assertEquals(0, GameData.equipmentCount());
         assertEquals(attack + sword.calcPrimary() + armour.calcPrimary(), hero.computeCritical());
         assertEquals(maxHp + sword.calcAttack() + armour.calcAttack(), hero.computeMp());
         assertTrue(sword.calcPrimary() > 0 && armour.calcAttack() > 0);

         hero.statValues[3] = hero.computeMp();
         menu.selectedIndex = 1;
         menu.unequip();
         assertNull(hero.equipment[1]);
         assertSame(armour, GameData.equipStore[1][0]);
         assertEquals(maxHp + sword.calcAttack(), hero.computeMp());
         assertEquals("HP falls to the lower maximum", hero.computeMp(), hero.statValues[3]);
      }
   }

   @Test
   public void itemsHelpOnlyWhereTheyHaveAnEffectAndHealUpToTheMaximum() {
      synchronized (Game.instance) {
         MapActor hero = newGame();
         MapActor[] targets = {hero};
         int max = hero.computeMp();
         assertEquals("none in the bag: silent refusal", "", GameData.useItem(targets, 1));
         GameData.addItem(1, 2); // HP +50
         GameData.addItem(3, 1); // revive at 50%
         assertNotNull("full HP", GameData.useItem(targets, 1));
         assertNotNull("not dead", GameData.useItem(targets, 3));
         hero.statValues[3] = max - 10;
         assertNull(GameData.useItem(targets, 1));
         GameData.useItem(targets, 1, false);
         assertEquals(max, hero.statValues[3]);
         assertEquals(1, GameData.countItem(1));

         hero.statValues[3] = 0;
         assertNotNull("the dead are not healed", GameData.useItem(targets, 1));
         assertNull(GameData.useItem(targets, 3));
         GameData.useItem(targets, 3, false);
         assertEquals(max * 50 / 100, hero.statValues[3]);
         assertEquals(0, GameData.countItem(3));

         GameData.addItem(9, 1);  // 悟道丹: menu only
         GameData.addItem(10, 1); // 霹雳弹: battle only
         BattleScene battle = new BattleScene();
         battle.refreshItems();
         short[] ids = new short[battle.itemList.length];
         for (int i = 0; i < ids.length; ++i) {
            ids[i] = battle.itemList[i][0];
         }
         assertArrayEquals("the battle lists only battle items", new short[] {1, 10}, ids);
         hero.statValues[3] = 1;
         GameData.useItem(targets, 1, true);
         assertEquals("the battle's row is the bag's row", 0, battle.itemList[0][1]);
      }
   }

   @Test
   public void victoryExpRaisesLevelsWhileItCoversTheNextLevel() {
      synchronized (Game.instance) {
         MapActor hero = newGame();
         assertEquals(1, hero.statValues[0]);
         assertEquals(BattleScene.expForLevel(1), hero.statValues[2]);
         EnemyTable.load();
         MapActor enemy = new MapActor(new Animation());
         enemy.owner = new EnemyTable();
         enemy.owner.stats = new int[] {0, 10, 0, 0, 0, 0, 0, 20, 0, 1}; // exp 20 at level 1: 200 at the base rate
         Game.session.encounter = new Encounter();
         BattleScene battle = new BattleScene();
         battle.allies = GameData.party;
         battle.enemies = new MapActor[] {enemy};
         battle.showVictory();
         // 200 = 60 for level 2 + 132 for level 3 + 8
         assertEquals(3, hero.statValues[0]);
         assertEquals(8, hero.statValues[1]);
         assertEquals(BattleScene.expForLevel(3), hero.statValues[2]);
         assertEquals(2, GameData.counters[1]);
         hero.statValues[3] = 0;
         battle.showVictory();
         assertEquals("the dead gain nothing", 8, hero.statValues[1]);
      }
   }

   @Test
   public void artifactsLevelUpByTheirExpUpToTheCapAndAddTheirPercentToTheHolder() {
      synchronized (Game.instance) {
         MapActor hero = newGame();
         int attack = hero.computeCritical();
         Artifact sword = GameData.godWeapons[0]; // 青锋剑: level n+1 at 1000+500n exp, attack +20% a level
         sword.active = true;
         sword.owner = 1;
         sword.exp = 1500 + 2000 + 100;
         assertTrue(sword.levelUp());
         assertEquals(3, sword.level);
         assertEquals(100, sword.exp);
         assertEquals(1, Counter.countOf(1));
         assertEquals(0, Counter.countOf(2));
         assertEquals(attack + attack * 60 / 100, hero.computeCritical());
         sword.exp = 1000000;
         sword.levelUp();
         assertEquals(Rules.petMaxLevel, sword.level);
         assertFalse(sword.levelUp());
      }
   }

   /** The saved game's state, as far as a record holds it (SaveLoadTest compares it too). */
   static String state() {
      StringBuffer b = new StringBuffer();
      b.append(GameData.silver + " " + GameData.spiritStones + " " + GameData.insight + " " + GameData.itemCapacity + " "
            + GameData.bagCapacity + " map " + GameData.currentMap + "," + GameData.currentSpawn + " "
            + Arrays.toString(GameData.counters) + "\nitems");
      for (int i = 0; GameData.itemStacks != null && i < GameData.itemStacks.length; ++i) {
         b.append(' ').append(Arrays.toString(GameData.itemStacks[i]));
      }
      for (int i = 0; i < GameData.equipStore.length; ++i) {
         b.append("\nbag ").append(equipment(GameData.equipStore[i]));
      }
      for (int i = 0; i < GameData.party.length; ++i) {
         MapActor a = GameData.party[i];
         b.append("\nhero " + a.id + Arrays.toString(a.statValues) + Arrays.toString(a.extraStatValues) + " atk "
               + a.computeCritical() + " hp " + a.computeMp() + " worn " + equipment(a.equipment) + " skills");
         for (int j = 0; a.equipSlots != null && j < a.equipSlots.length; ++j) {
            b.append(" " + a.equipSlots[j].skillId + ":" + a.equipSlots[j].level + "/" + a.equipSlots[j].maxLevel);
         }
         for (int j = 0; j < a.statSources.length; ++j) {
            b.append(" " + a.statSources[j].level);
         }
      }
      for (int i = 0; i < GameData.godWeapons.length; ++i) {
         Artifact w = GameData.godWeapons[i];
         b.append("\nartifact " + w.id + " " + w.active + " " + w.owner + " " + w.level + " " + w.exp + " " + w.extraCrit);
      }
      for (int i = 0; GameData.tasks != null && i < GameData.tasks.length; ++i) {
         b.append("\ntask " + GameData.tasks[i].taskId + " " + GameData.tasks[i].state + " "
               + Arrays.deepToString((Object[]) Emulator.field(GameData.tasks[i], "progress")));
      }
      return b.append("\ndone " + Arrays.toString(Task.acceptedIds) + " obtained " + Arrays.toString(GameData.obtainedIds)).toString();
   }

   private static String equipment(Equipment[] list) {
      StringBuffer b = new StringBuffer();
      for (int i = 0; list != null && i < list.length; ++i) {
         Equipment e = list[i];
         b.append(e == null ? " -" : " " + e.itemId + "#" + e.serial + "q" + e.quality + "+" + e.enhanceLevel + "b" + e.baseBonus
               + "a" + e.attackBonus + "d" + e.defenseBase + Arrays.toString(e.stats));
      }
      return b.toString();
   }

   @Test
   public void loadingASaveGivesBackTheSameGame() {
      String saved;
      synchronized (Game.instance) {
         MapActor hero = newGame();
         GameData.addHero(2);
         GameData.silver = 1234;
         GameData.spiritStones = 56;
         GameData.insight = 7;
         GameData.itemCapacity = 40;
         GameData.addCounter(8, 3);
         GameData.currentMap = 2;
         GameData.currentSpawn = 1;
         GameData.addItem(1, 3);
         GameData.addItem(6, 2);
         GameData.addEquipment(9, 2);
         GameData.addEquipment(2, 3);
         hero.equipment[0] = new Equipment(1, 3);
         hero.equipment[0].enhanceLevel = 4;
         hero.statValues[0] = 5;
         hero.statValues[1] = 77;
         hero.equipSlots[0].level = 3;
         GameData.learnSkill(GameData.party[1], 16);
         hero.statSources[1].level = 2;
         GameData.godWeapons[1].active = true;
         GameData.godWeapons[1].owner = 1;
         GameData.godWeapons[1].exp = 1700; // one level up (1500) and 200 on
         GameData.godWeapons[1].levelUp();
         Task.addTask(1);
         Task.recordProgress((short) 1);
         Task.addTask(4);
         Task.completeTask(4);
         GameData.obtainedIds = new short[] {3};
         GameData.refreshParty(GameData.party);
         saved = state();
         GameData.saveRecord(1);
         newGame();
         assertFalse(saved.equals(state()));
         assertTrue(GameData.loadRecord(1));
      }
      assertEquals(saved, state());
      assertTrue(GameData.saveSlots[1].startsWith(GameData.party[0].name));
      assertTrue("new pieces get new serials", new Equipment(1, 1).serial > GameData.party[0].equipment[0].serial);
   }
}
