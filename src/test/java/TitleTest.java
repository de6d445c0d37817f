/*
 * Drives the title menu by key presses and waits for the state each choice leads to: 4 for help, 9
 * for about, 7 and 8 for the story, and 10 for the slot list. title() first leaves a running game
 * through the confirm dialog. All tests share one Game.instance, so each starts from the title and
 * restores in finally anything it changed: the start-gate flag and Game.random. The continue test
 * saves a game itself, clears memory, and then loads it through the slot list.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The title as a new user meets it: help, about, new game, continue, and the start gate. */
public class TitleTest {
   /** The title menu (state 3); from a game, through the system page's "back to title" (dialog kind 18). */
   private static MainMenuCanvas title() {
      // Only when a session is running: keyState is cleared and the dialog is shown under the
      // lock, then the left soft key accepts it.
      if (Game.session != null) {
         synchronized (Game.instance) {
            Game.instance.keyState = null;
            Game.instance.showDialog("返回标题？", (byte) 1, 18);
         }
         Emulator.key(Emulator.SOFT_LEFT);
      }
      return Emulator.title();
   }

   private static void waitState(final int state) {
      Emulator.waitFor("title state " + state, 10000, new Emulator.Condition() {
         public boolean holds() {
            return Game.instance.title != null && Game.instance.title.state == state;
         }
      });
   }

   @Test
   public void helpShowsTheHelpTextAndBackReturns() {
      MainMenuCanvas t = title();
      Emulator.chooseTitle("游戏帮助");
      waitState(4);
      Emulator.waitFor("the help text box", 5000, new Emulator.Condition() {
         public boolean holds() {
            return Emulator.field(Game.instance.title, "textBox") != null;
         }
      });
      // The help text is read through Emulator.field.
      assertTrue(((String) Emulator.field(t, "helpText")).startsWith("方向键"));
      Emulator.key(Emulator.SOFT_RIGHT);
      assertEquals(3, t.state);
   }

   @Test
   public void aboutShowsTheAboutText() {
      MainMenuCanvas t = title();
      Emulator.chooseTitle("关于我们");
      waitState(9);
      assertTrue(((String) Emulator.field(t, "aboutText")).startsWith("本游戏"));
      Emulator.key(Emulator.SOFT_RIGHT);
      assertEquals(3, t.state);
   }

   @Test
   public void newGameShowsTheStoryThenChapterOneThenTheFirstMap() {
      title();
      Emulator.chooseTitle("初涉江湖");
      waitState(7);
      // Fire is pressed until the story reaches state 8. One more press starts chapter 1 in scene
      // 5.
      Emulator.fireUntil("the end of the story", new Emulator.Condition() {
         public boolean holds() {
            return Game.instance.title.state == 8;
         }
      });
      Emulator.key(Emulator.FIRE);
      Emulator.waitFor("chapter 1", 10000, new Emulator.Condition() {
         public boolean holds() {
            return Game.instance.title == null && Game.session.sceneId == 5 && Game.session.chapterScene != null;
         }
      });
      assertEquals("第一章", Emulator.field(Game.session.chapterScene, "title"));
      Emulator.fireUntil("the first map", new Emulator.Condition() {
         public boolean holds() {
            return Game.session.sceneId == 0 && Game.session.field != null && Game.session.field.ready;
         }
      });
      assertNull(Game.session.chapterScene);
      assertEquals(1, GameData.currentMap);
      assertEquals(1, GameData.party.length);
      assertEquals(1, GameData.party[0].id);
      // The first hero is the first actor on the map.
      assertSame(GameData.party[0], Game.session.field.actors.actors[0]);
   }

   @Test
   public void continueLoadsTheSavedGameFromTheSlotList() {
      title();
      synchronized (Game.instance) {
         // Starts the game by calling the MIDlet directly rather than through the menu, and the
         // right soft key skips the chapter. Scene 2 sets map 2 before the save. saveRecord(1)
         // writes the second slot, which is why slot 0 is null below.
         Main.midlet.newGame();
      }
      Emulator.key(Emulator.SOFT_RIGHT); // skip the chapter
      synchronized (Game.instance) {
         Game.session.startScene(2, (byte) 0);
         GameData.addHero(2);
         GameData.addSilver(1234);
         GameData.saveRecord(1);
      }
      title();
      synchronized (Game.instance) {
         // Resets memory, so every value checked afterwards must come from the record.
         GameData.newGame(); // nothing of the saved game left in memory
      }
      Emulator.chooseTitle("再续情缘");
      waitState(10);
      assertNull(GameData.saveSlots[0]);
      assertNotNull(GameData.saveSlots[1]);
      // FIRE on the empty first slot only shows a notice. Down and then the left soft key load the
      // second slot.
      Emulator.key(Emulator.FIRE); // the empty first slot: a notice, still the list
      assertEquals(10, Game.instance.title.state);
      Emulator.key(Emulator.DOWN);
      Emulator.key(Emulator.SOFT_LEFT);
      Emulator.waitFor("the saved map", 10000, new Emulator.Condition() {
         public boolean holds() {
            return Game.instance.title == null && Game.session.sceneId == 0 && Game.session.field.ready;
         }
      });
      assertEquals(2, GameData.currentMap);
      assertEquals(1234, GameData.silver);
      assertEquals(2, GameData.party.length);
      assertEquals(2, GameData.party[1].id);
      assertEquals(240, GameData.party[0].posX); // map 2, spawn 0
      assertEquals(440, GameData.party[0].posY);
   }

   @Test
   public void startRefusedTellsThePlayerOnTheTitle() {
      MainMenuCanvas t = title();
      // Turns off the start gate's flag for this test. The finally block turns it back on so later
      // tests can start a game.
      ItemShop.featureOneUnlocked = false;
      try {
         String[] entries = {"初涉江湖", "再续情缘"};
         for (int i = 0; i < entries.length; ++i) {
            // Waits until no notice is showing, so the second entry's check cannot pass on the
            // notice left by the first.
            Emulator.waitFor("no notice", 5000, new Emulator.Condition() {
               public boolean holds() {
                  return Emulator.field(Game.instance, "toastText") == null;
               }
            });
            Emulator.chooseTitle(entries[i]);
            Emulator.waitFor("the notice", 2000, new Emulator.Condition() {
               public boolean holds() {
                  return "游戏未激活".equals(Emulator.field(Game.instance, "toastText"));
               }
            });
            // After a refusal the same title object stays in state 3 and no session is created.
            assertEquals(3, t.state);
            assertSame(t, Game.instance.title);
            assertNull(Game.session);
         }
      } finally {
         ItemShop.featureOneUnlocked = true;
      }
   }

   @Test
   public void aChapterTitledByAnImageScrollsItsText() {
      title();
      synchronized (Game.instance) {
         ChapterScene chapter = new ChapterScene();
         assertTrue(chapter.loadChapter("/bin/imagetitle.txt", 1));
         Game.instance.keyState = null;
         Game.instance.frameCount = 0; // the text moves up a pixel on even frames
         // One paint at frame 0 moves contentBottom up by exactly one.
         short bottom = ((Short) Emulator.field(chapter, "contentBottom")).shortValue();
         chapter.paint(Image.createImage(240, 320).getGraphics());
         assertEquals(bottom - 1, ((Short) Emulator.field(chapter, "contentBottom")).shortValue());
      }
   }

   @Test
   public void petalsStartOnEitherOfTheirSequences() {
      MainMenuCanvas t = title();
      synchronized (Game.instance) {
         java.util.Random random = Game.random;
         // Replaces Game.random with BattleTest.Roll(-1), then clears the petals and draws them
         // once so they are made with that roll. The first petal's action must be 1. The old
         // random is restored in finally.
         Game.random = new BattleTest.Roll(-1);
         try {
            MainMenuCanvas.clearPetals();
            MainMenuCanvas.drawPetals(Image.createImage(240, 320).getGraphics(), 0, 0, 240, 320);
            assertEquals("a negative roll picks the second of two", 1, ((Animation[]) Emulator.field(t, "petals"))[0].getAction());
         } finally {
            Game.random = random;
         }
      }
   }
}
