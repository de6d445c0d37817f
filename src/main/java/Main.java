/*
 * Serves as the MIDlet entry point. startApp sets up the game once: it loads the config, creates
 * Game, shows it and starts its thread. newGame and continueGame each install a fresh Session and
 * enter a scene; continueGame first loads the chosen save slot. playMusic and stopMusic manage a
 * single MIDI Player and remember the file it is playing.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// 程序入口：启动画布与游戏线程，开始/读取游戏，播放音乐
public class Main extends MIDlet {
   static Main midlet;
   static VolumeControl volumeControl;
   boolean newGameChosen; // 已选“初涉江湖”
   long startTime;
   boolean continueFlag;
   byte saveSlot;
   private Player player;
   private String musicFile;

   protected void startApp() {
      // startApp can be called again after a pause; the midlet guard stops the game from being
      // created a second time.
      if (midlet != null) {
         return;
      }
      midlet = this;
      GameConfig.loadConfig();
      new Game();
      Display.getDisplay(this).setCurrent(Game.instance);
      new Thread(Game.instance).start();
   }

   protected void pauseApp() {
   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      stopThread();
      stopMusic();
      notifyDestroyed();
   }

   void newGame() {
      Game.session = new Session();
      GameData.newGame();
      Task.addAchievements();
      Game.instance.title = null;
      MainMenuCanvas.clearPetals();
      Game.session.enterScene((byte) 1);
   }

   void continueGame() {
      // The record is loaded before startScene so that currentMap and currentSpawn come from the
      // chosen slot.
      GameData.loadRecord(saveSlot);
      Game.session = new Session();
      Game.instance.title = null;
      MainMenuCanvas.clearPetals();
      Game.session.startScene(GameData.currentMap, (byte) GameData.currentSpawn);
   }

   // loops: -1 = 一直循环；同一首正在播放时不重新开始
   void playMusic(String file, int loops, int volume) {
      GameData.musicName = file; // 音乐关闭时也记下，重新打开时播放
      // Asking for the file already playing returns without restarting it; musicName is still
      // updated.
      if (player != null && file != null && file.equals(musicFile)) {
         return;
      }
      // The current track is stopped before the music setting is checked, so a call made with
      // music turned off silences playback.
      stopMusic();
      if (!GameConfig.playMusic || file == null || file.equals("")) {
         return;
      }
      try {
         InputStream in = getClass().getResourceAsStream(file);
         if (in == null) {
            return;
         }
         player = Manager.createPlayer(in, "audio/midi");
         // The player is realized first, because Player.getControl throws on an unrealized player.
         player.realize();
         player.setLoopCount(loops);
         volumeControl = (VolumeControl) player.getControl("VolumeControl");
         if (volumeControl != null) {
            volumeControl.setLevel(volume);
         }
         player.start();
         // musicFile is set only after start succeeds, so a file that failed is tried again on the
         // next call.
         musicFile = file;
      } catch (Exception e) {
         // Any failure closes the player and clears the fields.
         stopMusic();
      }
   }

   void stopMusic() {
      if (player != null) {
         player.close();
      }
      player = null;
      volumeControl = null;
      musicFile = null;
   }

   void stopThread() {
      // Only clears the running flag; this method does not wait for the thread.
      Game.instance.running = false;
   }
}
