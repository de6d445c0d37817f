/*
 * Drives the whole game from one canvas. run shows the configured logos, each for its own time,
 * then the title, then a loop of update, repaint and serviceRepaints with a 60 or 100 ms sleep.
 * update, paint and the key handlers are synchronized on the canvas, so a key or tick never
 * changes the Session while a frame is being drawn. Page changes are requested through
 * session.nextPage and applied at the start of the next update. sceneId then picks which object
 * draws and which receives keys, and an open dialog or shop takes precedence.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 全屏画布与游戏循环：徽标、标题画面、各页面的绘制与按键分发、提示框
public final class Game extends Canvas implements Runnable {
   static Game instance;
   static Random random = new Random();
   static Session session;
   static byte pendingState; // 6 = 游戏未激活
   short screenWidth;
   short screenHeight;
   int frameCount;
   short[] keyState; // 按住的键（已转换的键值）
   byte arrowOffset; // 箭头跳动 0..2
   boolean hudHidden; // 显示提示时页面不画底栏
   String pendingUrl;
   MainMenuCanvas title;
   boolean running = true;
   private String toastText;
   private byte toastTimer;
   private Image logoImage;
   private int logoColor;

   public Game() {
      instance = this;
      setFullScreenMode(true);
      // A configured screen size overrides the canvas size.
      if (GameConfig.screenSize != null && GameConfig.screenSize.length >= 2) {
         screenWidth = GameConfig.screenSize[0];
         screenHeight = GameConfig.screenSize[1];
      } else {
         screenWidth = (short) getWidth();
         screenHeight = (short) getHeight();
      }
   }

   public void run() {
      for (int i = 0; GameConfig.logo != null && i < GameConfig.logo.length; ++i) {
         logoImage = ImageLoader.load(GameConfig.logo[i], 0);
         // A missing per-logo colour falls back to white, and a missing time falls back to 2000
         // ms.
         logoColor = GameConfig.logoBgColor != null && i < GameConfig.logoBgColor.length ? GameConfig.logoBgColor[i] : 0xFFFFFF;
         repaint();
         serviceRepaints();
         try {
            Thread.sleep(GameConfig.logoTime != null && i < GameConfig.logoTime.length ? GameConfig.logoTime[i] : 2000);
         } catch (InterruptedException e) {
         }
      }
      logoImage = null;
      title = new MainMenuCanvas();
      title.start();
      while (running) {
         update();
         repaint();
         serviceRepaints();
         try {
            Thread.sleep(GameConfig.moreSleep ? 100 : 60);
         } catch (InterruptedException e) {
         }
      }
   }

   private synchronized void update() {
      ++frameCount;
      // arrowOffset steps through 0, 1, 2, advancing once every three ticks, so a full cycle takes
      // nine ticks.
      if (frameCount % 3 == 0) {
         arrowOffset = (byte) ((arrowOffset + 1) % 3);
      }
      // A toast lasts 30 ticks, about 1.8 s at the 60 ms sleep plus update time. hudHidden is
      // cleared when it ends.
      if (toastTimer > 0 && --toastTimer == 0) {
         toastText = null;
         hudHidden = false;
      }
      if (pendingState == 6) {
         showMessage("游戏未激活", true);
         pendingState = 0;
      }
      Session s = session;
      if (s == null) {
         return;
      }
      // nextPage -1 means no change is pending. Entering 0 drops the menu and resumes the map,
      // entering 1 reuses or creates the menu, and other values only switch sceneId.
      if (s.nextPage >= 0) {
         if (s.nextPage == 0) {
            s.menu = null;
            s.playMapMusic();
            s.resume();
         } else if (s.nextPage == 1) {
            if (s.menu == null) {
               s.menu = new MenuScreen();
            }
            MenuScreen.heroes = GameData.party;
            s.menu.enter();
         }
         s.sceneId = s.nextPage;
         s.nextPage = -1;
         s.inMenu = s.sceneId != 0;
      }
      if (s.sceneId == 0 && s.field != null && !s.dialogShown) {
         // 尊号、事迹、珍宝：条件达成即完成（每次一个，各自弹出奖励提示）
         for (int i = 0; GameData.tasks != null && i < GameData.tasks.length; ++i) {
            // Returning here skips s.field.update for this tick.
            if (GameData.tasks[i].kind >= 3 && GameData.tasks[i].state == 1 && GameData.tasks[i].isComplete()) {
               Task.completeTask(GameData.tasks[i].taskId);
               return;
            }
         }
         s.field.update();
      }
   }

   public synchronized void paint(Graphics g) {
      Session s = session;
      // While the title screen exists it covers everything else. Without a session, the logo is
      // drawn on its background colour.
      if (title != null) {
         title.paint(g);
         if (title.state == 3) {
            MainMenuCanvas.drawPetals(g, 0, 0, screenWidth, screenHeight);
         }
      } else if (s != null) {
         // An open shop on pages 1, 2 or 6 replaces that page's own drawing.
         if (s.shop != null && (s.sceneId == 1 || s.sceneId == 2 || s.sceneId == 6)) {
            s.shop.paint(g);
         } else if (s.sceneId == 0) {
            s.field.paint(g);
            s.dialogBox.render(g);
         } else if (s.sceneId == 1 && s.menu != null) {
            s.menu.paint(g);
         } else if (s.sceneId == 2) {
            s.battle.paint(g);
         } else if (s.sceneId == 3) {
            s.currentShop.paint(g);
         } else if (s.sceneId == 4) {
            s.forge.paint(g);
         } else if (s.sceneId == 5 && s.chapterScene != null) {
            s.chapterScene.paint(g);
         } else if (s.sceneId == 7) {
            s.giftRewards.paint(g);
         }
         // 便捷购买灵石（专柜与强化页由其自己绘制）
         if (s.hasSubScene && (s.sceneId == 3 || s.shop == null && (s.sceneId == 1 || s.sceneId == 2))) {
            s.subScene.paint(g);
         }
         // The message box is drawn after the page so it stays on top.
         if (s.dialogShown) {
            s.dialog.paint(g);
         }
      } else {
         g.setColor(logoColor);
         g.fillRect(0, 0, screenWidth, screenHeight);
         if (logoImage != null) {
            g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
         }
      }
      if (toastText != null) {
         // The toast is a strip one font height plus 4 pixels tall at the bottom, drawn last so it
         // covers any page.
         int height = TextUtil.fontHeight + 4;
         g.setColor(8597266);
         g.fillRect(0, screenHeight - height, screenWidth, height);
         g.setColor(16777215);
         g.drawString(toastText, screenWidth / 2, screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
      }
   }

   protected synchronized void keyPressed(int keyCode) {
      int key = translate(keyCode);
      // keyState holds every translated key currently pressed. keyReleased removes it again.
      keyState = TextUtil.append(keyState, key);
      Session s = session;
      if (title != null) {
         title.onKeyPressed(key);
      } else if (s == null) {
         return;
      } else if (s.dialogShown) {
         s.dialog.keyPressed(key);
      } else if (s.shop != null && (s.sceneId == 1 || s.sceneId == 2 || s.sceneId == 6)) {
         s.shop.handleKey(key);
      } else if (s.hasSubScene && (s.sceneId == 2 || s.sceneId == 3)) {
         s.subScene.handleKey(key);
      } else if (s.sceneId == 0) {
         s.field.keyPressed(key);
      } else if (s.sceneId == 1) {
         KeyInputHandler.onKeyPressed(key);
      } else if (s.sceneId == 2) {
         Sprite.handleBattleKey(key);
      } else if (s.sceneId == 3) {
         s.currentShop.handleKey(key);
      } else if (s.sceneId == 4) {
         s.forge.handleKey(key);
      } else if (s.sceneId == 5 && s.chapterScene != null) {
         s.chapterScene.handleKey(key);
      } else if (s.sceneId == 7) {
         s.giftRewards.handleKey(key);
      }
   }

   protected synchronized void keyReleased(int keyCode) {
      keyState = TextUtil.removeValue(keyState, translate(keyCode));
   }

   // 原始键值转为游戏键值：1上 6下 2左 5右 8确定，数字48-57，*42，#35，左右软键 KEY_OK/KEY_BACK
   private int translate(int keyCode) {
      // Configured key lists are checked first, so device-specific codes win. Entry numbers[i]
      // maps to KEY_NUM0 + i.
      if (TextUtil.contains(KeyCodes.up, keyCode)) {
         return UP;
      }
      if (TextUtil.contains(KeyCodes.down, keyCode)) {
         return DOWN;
      }
      if (TextUtil.contains(KeyCodes.left, keyCode)) {
         return LEFT;
      }
      if (TextUtil.contains(KeyCodes.right, keyCode)) {
         return RIGHT;
      }
      if (TextUtil.contains(KeyCodes.ok, keyCode)) {
         return FIRE;
      }
      if (TextUtil.contains(KeyCodes.softLeft, keyCode)) {
         return KeyCodes.KEY_OK;
      }
      if (TextUtil.contains(KeyCodes.softRight, keyCode)) {
         return KeyCodes.KEY_BACK;
      }
      for (int i = 0; i < KeyCodes.numbers.length; ++i) {
         if (TextUtil.contains(KeyCodes.numbers[i], keyCode)) {
            return KEY_NUM0 + i;
         }
      }
      if (TextUtil.contains(KeyCodes.star, keyCode)) {
         return KEY_STAR;
      }
      if (TextUtil.contains(KeyCodes.pound, keyCode)) {
         return KEY_POUND;
      }
      int action = 0;
      try {
         // getGameAction throws IllegalArgumentException for codes that are not valid key codes.
         // In that case action stays 0 and the raw code is returned.
         action = getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
      }
      if (action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE) {
         return action;
      }
      return keyCode;
   }

   void showDialog(String text, byte style, int kind) {
      // Setting dialogShown sends all keys to the box, draws it over the page and stops field
      // updates in update.
      session.dialog = new MessageBox(text, style, kind);
      session.dialogShown = true;
   }

   void showMessage(String text, boolean unused) {
      toastText = text;
      // The toast lasts 30 ticks, and the second argument is ignored.
      toastTimer = 30;
      hudHidden = true;
   }
}
