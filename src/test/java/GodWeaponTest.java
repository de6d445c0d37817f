import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Party menu, 神器: get one for silver and one for stones, attach within the per-hero limit, see the bonus. */
public class GodWeaponTest {
   private static void confirmDialog() {
      assertTrue(Game.session.dialogShown);
      Emulator.key(Emulator.SOFT_LEFT);
   }

   @Test
   public void getAttachAndSeeTheBonus() {
      Emulator.newGameToMap();
      Emulator.menuPage(4, 6);
      MapActor hero = GameData.party[0];
      Artifact sword = GameData.godWeapons[0];
      Artifact shield = GameData.godWeapons[1];
      int attack;
      synchronized (Game.instance) {
         // 5000 silver is exactly the sword's price, leaving 0 (checked below); 50 stones likewise
         // pay for the shield.
         GameData.addSilver(5000);
         GameData.spiritStones = 50;
         attack = hero.computeAttack();
      }
      Emulator.key(Emulator.FIRE); // 青锋剑 for 5000 silver
      confirmDialog();
      assertTrue(sword.active);
      assertEquals(0, GameData.silver);
      Emulator.key(Emulator.FIRE);
      assertEquals(21, MenuScreen.subMode);
      Emulator.key(Emulator.FIRE);
      assertEquals(hero.id, sword.owner);
      // The sword adds 20% in integer arithmetic. For example, attack 57 becomes 57 + 57 * 20 /
      // 100 = 57 + 11 = 68.
      assertEquals(attack + attack * 20 / 100, hero.computeAttack());

      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.FIRE); // 玄龟盾 for 50 stones
      confirmDialog();
      assertTrue(shield.active);
      assertEquals(0, GameData.spiritStones);
      assertEquals(2, GameData.counters[5]);
      Emulator.key(Emulator.FIRE);
      Emulator.key(Emulator.FIRE); // one per hero: refused, the extra slot is offered for sale
      // The shield stays at owner 0 because the hero already carries the sword.
      assertEquals(0, shield.owner);
      assertNotNull(Game.session.shop);
   }
}
