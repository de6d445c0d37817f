/*
 * Opens the party menu from map 1 of a new game, reaches each page with Emulator.menuPage(row,
 * mode) and works through it by key presses. It then checks the hero's stats, silver and bag
 * counts directly, changing values under Game.instance's lock to set up each case. answer checks
 * that the expected dialog is shown and closes it. The static hero is reassigned at the start of
 * every test.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The party menu (page 1) opened from the map with the left soft key: status and meridians, skills, equipment, bag. */
public class MenuTest {
   /**
    * The party leader returned by Emulator.newGame.
    */
   private static MapActor hero;

   /** The dialog now shown must have that yes-action; answers it with the left (yes) or right soft key. */
   private static void answer(int kind, boolean yes) {
      assertTrue("a dialog", Game.session.dialogShown);
      // kind is a private Integer field of the dialog and gives the action that yes performs.
      assertEquals(kind, ((Integer) Emulator.field(Game.session.dialog, "kind")).intValue());
      Emulator.key(yes ? Emulator.SOFT_LEFT : Emulator.SOFT_RIGHT);
      // Asserting the dialog has closed means a confirmation that opens another dialog fails here.
      assertFalse(Game.session.dialogShown);
   }

   @Test
   public void statusThenMeridianRaisedWithCultivation() {
      hero = Emulator.newGame(1);
      Emulator.menuPage(0, 2);
      Emulator.key(Emulator.FIRE);
      Emulator.menuMode(9);
      Emulator.key(Emulator.DOWN); // 任脉 -> its first acupoint 膻中
      Emulator.key(Emulator.FIRE);
      assertEquals(23, MenuScreen.subMode);
      Emulator.key(Emulator.FIRE);
      // With 修为 at 0 the raise is refused with a kind-0 notice.
      answer(0, true); // 修为 0: not enough
      int maxHp;
      synchronized (Game.instance) {
         // maxHp is read under the same lock, before the raise, so the check below compares
         // against the unraised value.
         hero.statValues[27] = 150;
         maxHp = hero.computeMaxHp();
      }
      Emulator.key(Emulator.FIRE);
      answer(13, true);
      // The raise costs 100 修为 here, so 150 leaves 50, and the acupoint's level 1 adds 20 to max
      // HP.
      assertEquals(50, hero.statValues[27]);
      assertEquals(1, hero.statSources[1].level);
      assertEquals(maxHp + 20, hero.computeMaxHp());
      for (int i = 0; i < 4; ++i) {
         Emulator.key(Emulator.SOFT_RIGHT);
      }
      Emulator.waitFor("the map again", 3000, new Emulator.Condition() {
         public boolean holds() {
            return Game.session.sceneId == 0 && Game.session.menu == null;
         }
      });
      synchronized (Game.instance) {
         // Setting scene 1 while the menu is already gone reproduces the frame after closing. The
         // key is sent under the lock, so no frame runs in between.
         Game.session.sceneId = 1; // the page in the frame after closing dropped its menu
         Game.instance.keyPressed(Emulator.FIRE);
         Game.instance.keyReleased(Emulator.FIRE);
         assertEquals("a key there brings the map back", 0, Game.session.nextPage);
      }
   }

   @Test
   public void skillUpgradedCapRaisedWithBoughtPillAndLearnedFromBook() {
      hero = Emulator.newGame(1);
      Emulator.menuPage(1, 3);
      Emulator.key(Emulator.FIRE); // the hero's own skill tree, on 剑气
      Emulator.key(Emulator.FIRE);
      Skill sword = hero.skills[GameData.indexOfSkill(hero.skills, 1)];
      Emulator.key(Emulator.FIRE);
      answer(7, true);
      assertEquals(2, sword.level);
      assertEquals(0, hero.statValues[28]);
      synchronized (Game.instance) {
         // At max level the next FIRE offers a cap raise instead of an upgrade, and 120 silver
         // minus 100 for the pill leaves the 20 checked below.
         sword.level = sword.maxLevel;
         GameData.addSilver(120);
      }
      Emulator.key(Emulator.FIRE);
      answer(15, true); // buy 升级丹 for 100 silver
      assertEquals(20, GameData.silver);
      assertEquals(1, GameData.countItem(50));
      Emulator.key(Emulator.FIRE);
      answer(14, true);
      // The cap raise uses up the pill.
      assertEquals(6, sword.maxLevel);
      assertEquals(0, GameData.countItem(50));
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.key(Emulator.LEFT); // 剑雨, learnt from 剑雨秘籍 (item 4)
      Emulator.key(Emulator.FIRE);
      Emulator.key(Emulator.FIRE);
      // Without 剑雨秘籍 in the bag, learning is refused with a kind-0 notice.
      answer(0, true); // no book
      synchronized (Game.instance) {
         GameData.addItem(4, 1);
      }
      Emulator.key(Emulator.FIRE);
      answer(12, true);
      assertEquals(1, hero.skills[GameData.indexOfSkill(hero.skills, 2)].level);
      assertEquals(0, GameData.countItem(4));
   }

   @Test
   public void equipSuitUnequipAndSellWornPiece() {
      hero = Emulator.newGame(1);
      synchronized (Game.instance) {
         for (int id = 1; id <= 5; ++id) {
            GameData.addEquipment(id, 1); // 木剑, 布衣 布帽 布鞋 (布衣套装), 玉坠 (level 3)
         }
      }
      Emulator.menuPage(2, 4);
      int maxHp = hero.computeMaxHp();
      // Slots 0 to 3 are sword, 布衣, 布帽 and 布鞋, so the suit effects stay null until the fourth
      // piece is worn.
      for (int slot = 0; slot < 4; ++slot) {
         assertNull(hero.suitEffects);
         Emulator.key(Emulator.FIRE); // empty slot: the bag's pieces for it
         Emulator.key(Emulator.FIRE);
         Emulator.key(Emulator.FIRE); // 穿上
         assertEquals(slot + 1, hero.equipment[slot].itemId);
         // Wearing the only piece of a slot leaves that bag group null.
         assertNull(GameData.equipStore[slot]);
         Emulator.key(Emulator.DOWN);
      }
      // The complete suit gives 30 to stat 0, and max HP rises by at least that much.
      assertEquals(30, Equipment.suitBonus(hero.suitEffects, (byte) 0, null));
      assertTrue(hero.computeMaxHp() >= maxHp + 30);
      Emulator.key(Emulator.FIRE);
      Emulator.key(Emulator.FIRE);
      Emulator.key(Emulator.FIRE);
      answer(0, true); // 玉坠 needs level 3
      assertNull(hero.equipment[4]);
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.key(Emulator.UP);
      Emulator.key(Emulator.FIRE); // 信息 脱下 换装 出售
      Emulator.key(Emulator.DOWN);
      synchronized (Game.instance) {
         // HP is set to full before unequipping, so the check can see it fall to the lower
         // maximum.
         hero.statValues[3] = hero.computeMaxHp();
      }
      Emulator.key(Emulator.FIRE);
      assertNull(hero.equipment[3]);
      assertEquals("HP falls to the lower maximum", hero.computeMaxHp(), hero.statValues[3]);
      assertEquals(4, GameData.equipStore[3][0].itemId);
      // Taking off the shoes breaks the suit.
      assertNull(hero.suitEffects);
      Emulator.key(Emulator.UP);
      Emulator.key(Emulator.FIRE);
      Emulator.key(Emulator.UP); // 出售
      Emulator.key(Emulator.FIRE);
      // The price is read before the sale because the piece is gone afterwards.
      int price = hero.equipment[2].getPrice();
      answer(6, true);
      assertNull(hero.equipment[2]);
      assertEquals(price, GameData.silver);
   }

   @Test
   public void bagUseEquipAndSell() {
      hero = Emulator.newGame(1);
      synchronized (Game.instance) {
         GameData.addItem(1, 2); // 金疮药
         GameData.addItem(6, 3); // 青玉石, sells for 10
         GameData.addEquipment(1, 1);
         GameData.addEquipment(9, 1);
      }
      Emulator.menuPage(3, 5);
      Emulator.key(Emulator.FIRE); // 道具
      Emulator.key(Emulator.FIRE); // 使用 出售
      Emulator.key(Emulator.FIRE);
      Emulator.key(Emulator.FIRE);
      // At full HP the potion is refused with a kind-0 notice.
      answer(0, true); // full HP: no effect
      synchronized (Game.instance) {
         hero.statValues[3] = 10;
      }
      Emulator.key(Emulator.FIRE);
      // From 10 HP the potion brings the hero to 60, a gain of 50.
      assertEquals(60, hero.statValues[3]);
      assertEquals(1, GameData.countItem(1));
      Emulator.key(Emulator.RIGHT);
      Emulator.key(Emulator.FIRE); // 出售 the whole stack
      Emulator.key(Emulator.FIRE);
      answer(3, true);
      // Three 青玉石 at 10 each make 30 silver.
      assertEquals(30, GameData.silver);
      assertEquals(0, GameData.countItem(6));
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.key(Emulator.RIGHT); // 装备
      Emulator.key(Emulator.FIRE);
      Emulator.key(Emulator.FIRE); // 装备 出售
      Emulator.key(Emulator.FIRE);
      Emulator.key(Emulator.FIRE);
      assertEquals(1, hero.equipment[0].itemId);
      Emulator.key(Emulator.FIRE); // 铁剑 now in the bag
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.FIRE);
      answer(3, true);
      // 铁剑 sells for 75, so silver goes from 30 to 105 and the bag holds no equipment.
      assertEquals(30 + 75, GameData.silver);
      assertEquals(0, GameData.equipmentCount());
   }
}
