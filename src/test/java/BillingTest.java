/*
 * Drives a new game's system page and its shop pages by simulated key presses, then checks the
 * static counters in GameData and ItemShop after each purchase attempt. systemPage is the starting
 * point of every test, and it resets SmsSender.answerPaid to false, so a test that wants a paid
 * answer must set it true afterwards. choose, okUntil and payAndFail step through lists and
 * confirmations. label and mode read private fields of whichever shop is open, so checks follow
 * the page now shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Paid and stone-priced purchases through the SMS stand-in, and the system page's shop pages (the paid revival: BattleTest). */
public class BillingTest {
   /** A new game's system page (the right soft key on the map), the SMS stand-in answering unpaid. */
   private static void systemPage() {
      Emulator.newGame(1);
      // The flag is static and one test sets it true, so it is reset here after the new game and
      // before any purchase.
      SmsSender.answerPaid = false;
      Emulator.key(Emulator.SOFT_RIGHT);
      // Mode 8 is the system page; the wait also needs scene 1 with its menu ready.
      Emulator.menuMode(8);
   }

   /** Moves a list's cursor down to the label and confirms it. */
   private static void choose(String label) {
      // Stops as soon as the label is selected, so a row already under the cursor costs no key
      // press; after 12 tries the assertion below fails the test.
      for (int i = 0; i < 12 && !label.equals(label()); ++i) {
         Emulator.key(Emulator.DOWN);
      }
      assertEquals(label, label());
      Emulator.key(Emulator.SOFT_LEFT);
   }

   private static String label() {
      synchronized (Game.instance) {
         // An open shop's list is its private itemMenu, otherwise the menu screen's list; the read
         // holds the same lock that waitFor uses, so it does not race the game thread.
         ItemMenu list = Game.session.shop != null ? (ItemMenu) Emulator.field(Game.session.shop, "itemMenu") : MenuScreen.menuList;
         return list.selectedText();
      }
   }

   /** Presses OK (a long text scrolls first) until the condition holds. */
   private static void okUntil(Emulator.Condition done) {
      // At most 10 presses, since one press may only scroll a long text rather than advance.
      for (int i = 0; i < 10 && !done.holds(); ++i) {
         Emulator.key(Emulator.SOFT_LEFT);
      }
      assertTrue(done.holds());
   }

   /** Confirms the SMS offer until the page waits for the answer, then waits for the stand-in's "购买失败". */
   private static void payAndFail(Emulator.Condition waiting) {
      okUntil(waiting);
      // Needs both the toast and the waiting condition to have ended, so the page has left its
      // waiting state before the test checks the counters.
      Emulator.waitFor("购买失败", 5000, () -> "购买失败".equals(Emulator.field(Game.instance, "toastText")) && !waiting.holds());
   }

   private static byte mode() {
      // The values the tests rely on are 0 for the rows, 1 for the offer, 2 for a success and 3
      // for waiting on the SMS answer.
      return ((Byte) Emulator.field(Game.session.shop, "mode")).byteValue();
   }

   @Test
   public void stonePurchaseRefused() {
      systemPage();
      // Read before buying because the counter is static and persists across tests.
      int bought = ItemShop.bonusCounter;
      choose("购买灵石");
      // Sub-scene state 1 is the stone page and state 3 is waiting for the answer.
      Emulator.waitFor("the stone page", 5000, () -> Game.session.hasSubScene && Game.session.subScene.state == 1);
      payAndFail(() -> Game.session.subScene.state == 3);
      assertEquals(0, GameData.spiritStones);
      assertEquals(bought, ItemShop.bonusCounter);
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.waitFor("the system page", 5000, () -> !Game.session.hasSubScene && MenuScreen.subMode == 14);
   }

   @Test
   public void paidRowRefused() {
      systemPage();
      int level = ItemShop.expBoostLevels[1];
      choose("至尊专柜");
      Emulator.waitFor("page 6", 5000, () -> Game.session.sceneId == 6);
      choose("修炼加成");
      choose("战斗经验加倍");
      payAndFail(() -> mode() == 3);
      // After the refusal the shop is back on its rows and still on page 6.
      assertEquals(0, mode());
      assertEquals(6, Game.session.sceneId);
      assertEquals(level, ItemShop.expBoostLevels[1]);
   }

   @Test
   public void stoneRowRefusedWithoutStones() {
      systemPage();
      choose("至尊专柜");
      Emulator.waitFor("page 6", 5000, () -> Game.session.sceneId == 6);
      choose("特殊功能");
      choose("免除等级压制");
      okUntil(() -> Game.session.dialogShown);
      // Kind 2 is the stone shortage dialog, whose yes opens the stone page on top of page 6.
      assertEquals(2, Emulator.field(Game.session.dialog, "kind"));
      Emulator.key(Emulator.SOFT_LEFT); // 便捷购买灵石
      Emulator.waitFor("the stone page over page 6", 5000, () -> Game.session.hasSubScene && Game.session.subScene.state == 1 && Game.session.sceneId == 6);
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.waitFor("the offer again", 5000, () -> !Game.session.hasSubScene && mode() == 1);
      assertFalse(ItemShop.featureTwoUnlocked);
      assertEquals(0, GameData.spiritStones);
   }

   @Test
   public void silverRow() {
      systemPage();
      choose("至尊专柜");
      Emulator.waitFor("page 6", 5000, () -> Game.session.sceneId == 6);
      choose("幸运抽奖");
      okUntil(() -> Game.session.dialogShown);
      assertEquals(0, Emulator.field(Game.session.dialog, "kind")); // 银两不够
      Emulator.key(Emulator.SOFT_LEFT);
      synchronized (Game.instance) {
         // Set under the lock after the not-enough dialog, so the second confirm succeeds.
         GameData.silver = 1000;
      }
      Emulator.key(Emulator.SOFT_LEFT);
      Emulator.waitFor("购买成功", 5000, () -> mode() == 2);
      assertTrue(GameData.silver <= 500); // the lottery gives at most 500 back
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.waitFor("the rows", 5000, () -> mode() == 0);
   }

   @Test
   public void paidAnswerGivesWhatWasBought() {
      systemPage();
      // Set after systemPage, which would otherwise reset it.
      SmsSender.answerPaid = true;
      choose("购买灵石");
      Emulator.waitFor("the stone page", 5000, () -> Game.session.hasSubScene && Game.session.subScene.state == 1);
      okUntil(() -> Game.session.subScene.state == 3);
      Emulator.waitFor("购买成功", 5000, () -> Game.session.subScene.state == 1 && Game.session.dialogShown);
      assertEquals(100, GameData.spiritStones);
      assertEquals(1, ItemShop.bonusCounter);
      assertEquals(500, GameData.silver); // gift.txt tier 1
      Emulator.key(Emulator.SOFT_LEFT);
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.waitFor("the system page", 5000, () -> !Game.session.hasSubScene && MenuScreen.subMode == 14);
      choose("灵霄宝阁");
      Emulator.waitFor("page 6", 5000, () -> Game.session.sceneId == 6);
      choose("灵石兑换银两");
      choose("兑换1000银两");
      okUntil(() -> mode() != 1);
      Emulator.waitFor("购买成功", 5000, () -> mode() == 2);
      // The 1000-silver exchange costs 10 stones, so 100 becomes 90 and silver goes from 500 to
      // 1500.
      assertEquals(90, GameData.spiritStones);
      assertEquals(1500, GameData.silver);
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.waitFor("the system page", 5000, () -> Game.session.sceneId == 1 && Game.session.shop == null);
      choose("至尊专柜");
      Emulator.waitFor("page 6", 5000, () -> Game.session.sceneId == 6);
      choose("修炼加成");
      choose("战斗经验加倍");
      // answerPaid is still true from the start of the test, so this purchase succeeds.
      okUntil(() -> mode() != 1);
      Emulator.waitFor("购买成功", 5000, () -> mode() == 2);
      assertEquals(3, ItemShop.expBoostLevels[2]);
   }

   @Test
   public void giftPageOpensAndClosesBack() {
      systemPage();
      choose("礼包奖励");
      Emulator.waitFor("page 7", 5000, () -> Game.session.sceneId == 7);
      Emulator.key(Emulator.SOFT_RIGHT);
      // Waiting for menu ready and subMode 14 as well means a following key reaches the system
      // page list.
      Emulator.waitFor("the system page", 5000, () -> Game.session.sceneId == 1 && Game.session.shop == null && Game.session.menu.ready && MenuScreen.subMode == 14);
   }
}
