/*
 * Plays whole battles through the emulator by pressing keys as a player would. newGame() sets the
 * static s and hero that every other helper reads, so each test calls it first; BattleRulesTest
 * reuses these helpers. fight() starts a battle directly, command() picks a menu entry by name,
 * waitForMenu() and waitForRound() poll game state until a phase is reached, and closeResult()
 * confirms until the map is back. States are read as numbers: sceneId 0 map, 2 battle, 3 shop;
 * actionState 1 choosing, 4 victory, 5 defeat; menuMode 0 the command list, 2 and 3 skill and
 * target, 4 and 5 item and ally.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A battle (page 2) run to its end through its command menu: attack, skill, item, flee, shop, auto, defeat. */
public class BattleTest {
   static Session s;
   static MapActor hero;

   /** A new game on map 2, the field. */
   static void newGame() {
      hero = Emulator.newGame(2);
      s = Game.session;
   }

   /** Starts a battle as the script command "battle ids flags" does (4 = no escape) and waits for the command menu. */
   static BattleScene fight(int flags, short[] ids) {
      synchronized (Game.instance) {
         // A new Encounter per battle, so noEscape and the outcome read afterwards belong to this
         // fight only.
         s.encounter = new Encounter();
         s.encounter.noEscape = (flags & 4) != 0;
         s.enemyGroup = null;
         s.startBattle(ids);
      }
      waitForMenu();
      return s.battle;
   }

   static void waitForMenu() {
      Emulator.waitFor("the command menu", 20000, new Emulator.Condition() {
         public boolean holds() {
            // All four must hold: the battle scene, viewMode 1, the hero choosing, and the command
            // list open.
            return s.sceneId == 2 && s.battle.viewMode == 1 && s.battle.actionState == 1 && s.battle.menuMode == 0;
         }
      });
   }

   /** Waits until the round is over: the menu again, or victory (4) / defeat (5). */
   static void waitForRound() {
      Emulator.waitFor("the round to end", 20000, new Emulator.Condition() {
         public boolean holds() {
            // && binds before ||: either the command list is back while choosing, or actionState
            // reached victory or defeat.
            return s.battle.actionState == 1 && s.battle.menuMode == 0 || s.battle.actionState >= 4;
         }
      });
   }

   /** Moves the command cursor to the command of that name and confirms it. */
   static void command(String name) {
      String[] names = (String[]) Emulator.field(s.battle, "menuNames");
      // At most names.length presses, stopping once the cursor's entry matches; the assert fails
      // if the name was never reached.
      for (int i = 0; i < names.length && !name.equals(names[MenuScreen.menuList.cursor]); ++i) {
         Emulator.key(Emulator.DOWN);
      }
      assertEquals(name, names[MenuScreen.menuList.cursor]);
      Emulator.key(Emulator.FIRE);
   }

   /** Confirms the result list until the game is back on a map. */
   static void closeResult() {
      Emulator.fireUntil("the map", new Emulator.Condition() {
         public boolean holds() {
            return s.sceneId == 0;
         }
      });
   }

   /** Game.random answering one value, for the rolls a test must fix. */
   static final class Roll extends java.util.Random {
      int value;

      Roll(int value) {
         this.value = value;
      }

      public int nextInt() {
         return value;
      }
   }

   @Test
   public void theChasingWolfIsBeatenWithAttacksAndTheRewardsAreGiven() {
      newGame();
      MapActor wolf = s.findActor(20);
      synchronized (Game.instance) {
         Task.addTask(1); // "kill enemy 1 once"
         hero.statValues[7] += 500; // one blow fells a wolf
      }
      // up into the wolf's ground, then wait there: it chases, and touching it starts its script's battle
      Game.instance.keyPressed(Emulator.UP);
      // The release sits in finally so a timed-out walk does not leave UP held for later tests.
      try {
         Emulator.waitFor("the walk", 10000, new Emulator.Condition() {
            public boolean holds() {
               // Also stops early if the chase has already started the battle.
               return hero.posY <= 340 || s.sceneId == 2;
            }
         });
      } finally {
         Game.instance.keyReleased(Emulator.UP);
      }
      waitForMenu();
      BattleScene b = s.battle;
      assertSame("the chaser started it", wolf, s.encounterActor);
      assertArrayEquals(new short[] {1}, s.enemyGroup.enemyIds);
      assertEquals(1, b.enemies[0].id);
      // Attacks until actionState leaves 1; the second FIRE confirms the enemy under the cursor.
      while (b.actionState == 1) {
         command("攻击");
         Emulator.key(Emulator.FIRE); // the target
         waitForRound();
      }
      assertEquals("victory", 4, b.actionState);
      for (int i = 0; i < b.enemies.length; ++i) {
         assertEquals(0, b.enemies[i].owner.stats[0]);
      }
      assertTrue("silver", GameData.silver > 0);
      assertTrue("a level up", hero.statValues[0] > 1);
      // After the level up, exp in statValues[2] equals expForLevel of the new level.
      assertEquals(BattleScene.expForLevel(hero.statValues[0]), hero.statValues[2]);
      assertTrue("the kill counts for the task", Task.isFinished(1));
      closeResult();
      assertNull(s.battle);
      // outcome 1 after a victory; below, an escape leaves 0 and a defeat -1.
      assertEquals(1, s.encounter.outcome);
      assertNull(s.encounterActor);
      assertEquals(2, GameData.currentMap);
   }

   @Test
   public void aSkillCostsMpAndStrikesWithItsPower() {
      newGame();
      BattleScene b = fight(0, new short[] {2});
      Skill sword = hero.battleSkills[0]; // 剑气, single target
      int mp = hero.statValues[5];
      int cost = Skill.calcMpCost(hero, (short) sword.skillId, sword.level, (byte) 1);
      int power = Skill.calcPower(hero, (short) sword.skillId, sword.level, (byte) 1);
      final MapActor bandit = b.enemies[0];
      int hp = bandit.owner.stats[0];
      command("技能");
      assertEquals(2, b.menuMode);
      Emulator.key(Emulator.FIRE);
      assertEquals("choosing the target", 3, b.menuMode);
      Emulator.key(Emulator.FIRE);
      // The hit is awaited by polling, since HP changes only after the round plays out.
      Emulator.waitFor("the hit", 10000, new Emulator.Condition() {
         public boolean holds() {
            return bandit.owner.stats[0] < bandit.hpBefore;
         }
      });
      assertEquals(mp - cost, hero.statValues[5]);
      // Same defense formula as plain attacks, with the skill's power in place of attack.
      assertEquals(hp - power * 3000 / (bandit.owner.stats[5] + 3000), bandit.owner.stats[0]);
   }

   @Test
   public void anItemHealsTheAllyItIsGivenTo() {
      newGame();
      synchronized (Game.instance) {
         GameData.addItem(1, 2); // 金疮药 +50 HP
         hero.statValues[3] = 20;
      }
      BattleScene b = fight(0, new short[] {1});
      command("道具");
      assertEquals(4, b.menuMode);
      Emulator.key(Emulator.FIRE);
      assertEquals("choosing the ally", 5, b.menuMode);
      Emulator.key(Emulator.FIRE);
      Emulator.waitFor("the healing", 10000, new Emulator.Condition() {
         public boolean holds() {
            // 20 HP plus the medicine's 50.
            return hero.statValues[3] == 70;
         }
      });
      // One of the two is used up.
      assertEquals(1, GameData.countItem(1));
   }

   @Test
   public void fleeingEndsTheBattleOnTheMap() {
      newGame();
      fight(0, new short[] {1});
      java.util.Random random = Game.random;
      Game.random = new Roll(66); // the best roll that still escapes a slower enemy
      try {
         command("逃跑");
      } finally {
         Game.random = random;
      }
      assertEquals(0, s.sceneId);
      assertNull(s.battle);
      assertEquals(0, s.encounter.outcome);
   }

   @Test
   public void noEscapeEncountersRefuseFleeing() {
      newGame();
      BattleScene b = fight(4, new short[] {1});
      command("逃跑");
      // The toast is read by reflection; the battle stays, with the command list still open.
      assertEquals("逃跑无效", Emulator.field(Game.instance, "toastText"));
      assertSame(b, s.battle);
      assertEquals("still choosing", 1, b.actionState);
      assertEquals(0, b.menuMode);
   }

   @Test
   public void autoFightsRoundAfterRoundWithoutKeys() {
      newGame();
      synchronized (Game.instance) {
         hero.statValues[7] += 500;
      }
      BattleScene b = fight(0, new short[] {1, 1});
      command("自动");
      // A longer limit than waitForRound's, since several rounds run without keys.
      Emulator.waitFor("the victory", 30000, new Emulator.Condition() {
         public boolean holds() {
            return s.battle.actionState >= 4;
         }
      });
      assertEquals(4, b.actionState);
      assertEquals(0, b.enemies[1].owner.stats[0]);
      closeResult();
   }

   @Test
   public void theBattleShopOpensAndGoesBackToTheBattle() {
      newGame();
      BattleScene b = fight(0, new short[] {1});
      command("商店");
      assertEquals(3, s.sceneId);
      assertEquals(20, s.currentShop.shopId);
      // SOFT_RIGHT leaves the shop for the same battle, still choosing.
      Emulator.key(Emulator.SOFT_RIGHT);
      assertEquals(2, s.sceneId);
      assertSame(b, s.battle);
      assertEquals(1, b.actionState);
   }

   @Test
   public void aLostBattleOffersARevivalThatStaysUnpaidThenRespawns() {
      newGame();
      synchronized (Game.instance) {
         // HP 1 so the first enemy blow defeats the hero; silver 100 makes the halving show as 50.
         hero.statValues[3] = 1;
         GameData.silver = 100;
      }
      final BattleScene b = fight(0, new short[] {3}); // 狼王
      command("攻击");
      Emulator.key(Emulator.FIRE);
      Emulator.waitFor("the revival offer", 20000, new Emulator.Condition() {
         public boolean holds() {
            return s.shop != null;
         }
      });
      // The offer is the first entry of ItemShop.itemTable.
      assertEquals(ItemShop.itemTable[0][0], s.shop.pendingItemType);
      Emulator.key(Emulator.SOFT_LEFT); // buy: the SMS stand-in answers unpaid
      Emulator.waitFor("the defeat", 5000, new Emulator.Condition() {
         public boolean holds() {
            return s.shop == null && b.actionState == 5;
         }
      });
      assertEquals("购买失败", Emulator.field(Game.instance, "toastText"));
      assertEquals(0, hero.statValues[3]);
      assertEquals("half the silver is lost", 50, GameData.silver);
      closeResult();
      assertEquals(-1, s.encounter.outcome);
      // Closing the result moves the game to GameData.respawnMap, map 1 here, with HP back at
      // computeMaxHp().
      assertEquals("back at the respawn point", GameData.respawnMap, GameData.currentMap);
      assertEquals(1, GameData.currentMap);
      assertEquals(hero.computeMaxHp(), hero.statValues[3]);
   }
}
