/*
 * Goes through each entry of the system page by key presses, starting on a new game's map.
 * choose() scrolls down to an entry by its text, pressing at most 12 times, and confirms it. Each
 * step goes back to the page (subMode 14) before the next one, so the order of the steps matters.
 * The test ends by returning to the title and opening it again for the tests that follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The system page (right soft key on the map): 积分, 游戏设置, 游戏帮助, an empty slot, 返回标题. */
public class SystemMenuTest {
   private static void choose(String entry) {
      for (int i = 0; i < 12 && !entry.equals(MenuScreen.menuList.selectedText()); ++i) {
         Emulator.key(Emulator.DOWN);
      }
      Emulator.key(Emulator.FIRE);
   }

   @Test
   public void scoreSettingsHelpAndBackToTitle() {
      Emulator.newGameToMap();
      synchronized (Game.instance) {
         // Counters 5 and 7 are raised by 1 and 2, and the score page shows 3.
         GameData.addCounter(5, 1);
         GameData.addCounter(7, 2);
      }
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.menuMode(8);
      choose("积分");
      assertEquals("当前积分：3", Emulator.text((TextBox) Emulator.field(Game.session.dialog, "box")));
      Emulator.key(Emulator.FIRE);

      choose("游戏设置");
      int volume = GameConfig.musicVolume;
      // Each right press adds 5, capped at 100. Twenty left presses bring even 100 down to 0, and
      // the 21st checks that the volume stays at 0.
      Emulator.key(Emulator.RIGHT);
      assertEquals(15, MenuScreen.subMode);
      assertEquals(Math.min(volume + 5, 100), GameConfig.musicVolume);
      for (int i = 0; i < 21; ++i) {
         Emulator.key(Emulator.LEFT);
      }
      assertEquals(0, GameConfig.musicVolume); // at 0 the music stops
      assertFalse(GameConfig.playMusic);
      Emulator.key(Emulator.RIGHT); // up again: the map's music, not the title's
      assertEquals(5, GameConfig.musicVolume);
      assertTrue(GameConfig.playMusic);
      assertEquals("/music/map.mid", GameData.musicName);
      Emulator.key(Emulator.SOFT_RIGHT);
      // The right soft key leaves the settings and goes back to the page.
      assertEquals(14, MenuScreen.subMode);

      choose("游戏帮助");
      Emulator.key(Emulator.DOWN);
      assertEquals("菜单", MenuScreen.menuList.selectedText());
      Emulator.key(Emulator.FIRE);
      // The help text appears some time after the key press, so the test waits for descBox.
      Emulator.waitFor("the help text", 5000, new Emulator.Condition() {
         public boolean holds() {
            return Game.session.menu.descBox != null;
         }
      });
      assertTrue(Emulator.text(Game.session.menu.descBox).indexOf("左软键打开菜单") >= 0);
      // Two presses close the text and then the help list.
      Emulator.key(Emulator.SOFT_RIGHT);
      Emulator.key(Emulator.SOFT_RIGHT);
      assertEquals(14, MenuScreen.subMode);

      choose("读取记录");
      Emulator.key(Emulator.DOWN);
      // Two down presses from the first slot reach the third one.
      Emulator.key(Emulator.DOWN); // 记录三, never saved
      Emulator.key(Emulator.FIRE);
      assertEquals("没有存档数据", Emulator.field(Game.instance, "toastText"));
      Emulator.key(Emulator.SOFT_RIGHT);

      choose("返回标题");
      // Choosing the entry shows a confirm dialog. The left soft key accepts it, which ends the
      // session, and Emulator.title() brings the title back.
      assertTrue(Game.session.dialogShown);
      Emulator.key(Emulator.SOFT_LEFT);
      assertNull(Game.session);
      Emulator.title();
   }
}
