/*
 * Checks battle formulas two ways: rule() calls private static int methods of BattleScene through
 * reflection, and attackRound() plays a real round with Game.random replaced by a BattleTest.Roll,
 * so spreads, critical hits, dodges and escape rolls come out fixed. Each test starts a new game
 * through BattleTest's helpers, usually a fight too, and changes stats while holding the
 * Game.instance lock. Expected damage follows attack * 3000 / (defense + 3000) with a floor of
 * level / 2 + 1. Random and shop statics a test changes are restored in finally blocks.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** The rules battles rest on: damage against defense, critical hits and dodging, the level gap, escape, turn order, buffs and stun. */
public class BattleRulesTest {
   /** A private static int rule of BattleScene. */
   static int rule(String name, int... args) throws Exception {
      // Every argument type is int.class, so only a method with exactly that many int parameters
      // matches; otherwise getDeclaredMethod throws.
      Class[] types = new Class[args.length];
      Object[] values = new Object[args.length];
      for (int i = 0; i < args.length; ++i) {
         types[i] = int.class;
         values[i] = Integer.valueOf(args[i]);
      }
      Method m = BattleScene.class.getDeclaredMethod(name, types);
      // setAccessible opens the private method; the null target works because the rule is static.
      m.setAccessible(true);
      return ((Number) m.invoke(null, values)).intValue();
   }

   /** Ends the hero's turn with an attack on the first enemy and waits for the round to end, Game.random answering roll. */
   static void attackRound(int roll) {
      // Kept so the finally block restores the real generator even when a wait fails.
      java.util.Random random = Game.random;
      Game.random = new BattleTest.Roll(roll);
      try {
         BattleTest.command("攻击");
         Emulator.key(Emulator.FIRE);
         BattleTest.waitForRound();
      } finally {
         Game.random = random;
      }
   }

   @Test
   public void blowsLoseToDefenseButAlwaysHurt() throws Exception {
      BattleTest.newGame();
      MapActor hero = BattleTest.hero;
      BattleScene b = BattleTest.fight(0, new short[] {2}); // 山贼: attack 12, defense 4
      int[] bandit = b.enemies[0].owner.stats;
      int attack;
      int shield;
      synchronized (Game.instance) {
         // Both HP values raised to 1000 so three rounds of blows leave the bandit standing.
         bandit[0] = bandit[1] = 1000;
         hero.atkBonus = 20; // a buff adds to the attack
         // Nine turns outlast the three rounds, so the attack read below holds for every assert.
         hero.atkBonusTurns = 9;
         attack = hero.computeBattleAttack();
         shield = hero.computeBattleDefense();
      }
      int hp = hero.statValues[3];
      attackRound(0); // no spread, no critical hit, no dodge
      // Bandit defense 4: damage is attack * 3000 / 3004.
      assertEquals(1000 - attack * 3000 / (4 + 3000), bandit[0]);
      assertEquals("the bandit's blow against the hero's defense", hp - 12 * 3000 / (shield + 3000), hero.statValues[3]);
      synchronized (Game.instance) {
         bandit[0] = 1000;
         // stats[5] is the defense in the formula: 3000 gives attack * 3000 / 6000, half.
         bandit[5] = 3000;
      }
      attackRound(0);
      assertEquals("3000 defense halves a blow", 1000 - attack / 2, bandit[0]);
      synchronized (Game.instance) {
         bandit[0] = 1000;
         // 2000000000 + 3000 still fits in an int, and the quotient is 0 for any attack up to 666,
         // leaving only the minimum.
         bandit[5] = 2000000000;
      }
      attackRound(0);
      assertEquals("at least level / 2 + 1", 1000 - (hero.statValues[0] / 2 + 1), bandit[0]);
   }

   @Test
   public void criticalHitsDoubleAndDodgedBlowsMiss() throws Exception {
      BattleTest.newGame();
      MapActor hero = BattleTest.hero;
      BattleScene b = BattleTest.fight(0, new short[] {2});
      int[] bandit = b.enemies[0].owner.stats;
      int damage;
      synchronized (Game.instance) {
         // Taken before the rate stats change, against the bandit's defense stats[5].
         damage = hero.computeBattleAttack() * 3000 / (bandit[5] + 3000);
         hero.statValues[29] += 100; // 致命 → a 10% critical rate
         hero.statValues[10] += 100; // 身法 → a 10% dodge rate
      }
      int hp = hero.statValues[3];
      attackRound(0); // every roll 0: within both rates
      assertEquals("a critical hit doubles", bandit[1] - 2 * damage, bandit[0]);
      assertEquals("the bandit's blow dodged", hp, hero.statValues[3]);
      assertEquals("rates are a tenth of the value", 10, rule("ratePercent", 100));
      assertEquals("and at most 60%", 60, rule("ratePercent", 5000));
   }

   @Test
   public void theLevelGapScalesExpSilverAndDrops() throws Exception {
      BattleTest.newGame();
      assertEquals("an enemy far above", 120, rule("levelGapPercent", 1, 5));
      assertEquals(100, rule("levelGapPercent", 8, 5));
      assertEquals(80, rule("levelGapPercent", 10, 5));
      assertEquals(50, rule("levelGapPercent", 13, 5));
      assertEquals(10, rule("levelGapPercent", 14, 5));
      assertEquals("drops as listed at the normal rate", 300, rule("scaleDropRate", 300, 10));
      short boost = ItemShop.gainBoostLevels[2];
      ItemShop.gainBoostLevels[2] = 3;
      ItemShop.featureTwoUnlocked = true; // bought: no penalty for the gap
      try {
         assertEquals(100, rule("levelGapPercent", 14, 5));
         assertEquals("boosted drops rise with the gap's percent", 300 * (10 + 250) / 100, rule("scaleDropRate", 300, 10));
      } finally {
         ItemShop.gainBoostLevels[2] = boost;
         ItemShop.featureTwoUnlocked = false;
      }
   }

   @Test
   public void theFastestActFirstAndTheSlowEscapeLessOften() {
      BattleTest.newGame();
      final BattleScene b = BattleTest.fight(0, new short[] {1, 2}); // speeds 5 and 6; the hero's 8
      short[][] order = (short[][]) Emulator.field(b, "turnOrder");
      assertEquals(0, order[0][0]);
      assertEquals("the bandit before the wolf", 11, order[1][0]);
      assertEquals(10, order[2][0]);
      java.util.Random random = Game.random;
      try {
         synchronized (Game.instance) {
            // stats[6] is speed.
            b.enemies[0].owner.stats[6] = b.enemies[1].owner.stats[6] = 100; // now the party is slower: 33% odds
         }
         // Roll 34 fails and roll 33 escapes, pinning the 33% boundary.
         Game.random = new BattleTest.Roll(34);
         BattleTest.command("逃跑");
         assertEquals("逃跑失败", Emulator.field(Game.instance, "toastText"));
         assertSame(b, BattleTest.s.battle);
         // After a failed escape the enemies still act, so the menu must return before the second
         // try.
         BattleTest.waitForRound();
         Game.random = new BattleTest.Roll(33);
         BattleTest.command("逃跑");
         assertEquals(0, BattleTest.s.sceneId);
      } finally {
         Game.random = random;
      }
   }

   @Test
   public void buffsAndStunWearOffAtTheEndOfTheRound() {
      BattleTest.newGame();
      final MapActor hero = BattleTest.hero;
      synchronized (Game.instance) {
         GameData.learnSkill(hero, 4); // 金刚诀: defense + (7 + attack / 5) for 2 rounds
      }
      BattleScene b = BattleTest.fight(0, new short[] {2});
      MapActor bandit = b.enemies[0];
      int bonus = Skill.calcBonus(hero, (short) 4, (byte) 1);
      synchronized (Game.instance) {
         bandit.stunTurns = 1; // stunned for this round
         bandit.atkBonus = -5; // weakened for this round
         bandit.atkBonusTurns = 1;
         hero.battleSkills[0].cooldownLeft = 2; // 剑气 cooling down for 2 rounds
      }
      int hp = hero.statValues[3];
      BattleTest.command("技能");
      // DOWN moves to the second skill in the list, and the first FIRE picks it.
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.FIRE);
      Emulator.key(Emulator.FIRE); // on the hero himself
      BattleTest.waitForRound();
      assertEquals(bonus, hero.defBonus);
      assertEquals("one of its 2 rounds is over", 1, hero.defBonusTurns);
      assertEquals("the stunned bandit did not act", hp, hero.statValues[3]);
      // One-round stun and weakening are gone after the round, and the cooldown of 2 is down to 1.
      assertEquals(0, bandit.stunTurns);
      assertEquals(0, bandit.atkBonus);
      assertEquals(1, hero.battleSkills[0].cooldownLeft);
      // Roll 50 for the second round; the bandit, no longer stunned, must land a blow.
      attackRound(50);
      assertTrue("the bandit acts again", hero.statValues[3] < hp);
      assertEquals(0, hero.defBonusTurns);
      assertEquals(0, hero.defBonus);
      assertEquals(0, hero.battleSkills[0].cooldownLeft);
   }
}
