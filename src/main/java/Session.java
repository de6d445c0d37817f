// 一局游戏：当前页面（0地图 1菜单 2战斗 3商店 4强化 5章节 6专柜 7礼包）与各页面对象
public final class Session implements Runnable {
   byte sceneId;
   /**
    * Stays -1 while no page switch is pending.
    */
   byte nextPage = -1; // 下一帧切换到的页面
   boolean inMenu;
   boolean hasSubScene; // 便捷购买灵石
   GiftShopScene subScene;
   MenuScreen menu;
   ItemShop shop;
   GiftRewards giftRewards;
   ShopPanel currentShop;
   StrengthenMenu forge;
   ChapterScene chapterScene;
   BattleScene battle;
   KeyGate keys = new KeyGate();
   MessageBox dialog;
   boolean dialogShown;
   DialogBox dialogBox = new DialogBox();
   Animation speechMarker;
   MapView field;
   MapActor encounterActor; // 引发战斗的追击者
   String battleBackground;
   String[] battleDecor;
   short[][] battleDecorPos;
   byte areaIndex;
   /**
    * One short[] x,y,w,h per area, parallel to areaEnemyIds and areaEnemyRates. MapView.load
    * refills all three for each map.
    */
   Object[] areaRects;
   short[][] areaEnemyIds;
   short[][] areaEnemyRates;
   boolean battlePending;
   boolean saveEnabled;
   Encounter encounter; // 战斗前设置
   EnemyGroup enemyGroup;
   boolean enteringScene;

   Session() {
      speechMarker = new Animation(); // 说话人头上的标记，对话时显示
      speechMarker.load("/sys/anjian01.av", "/sys/pics", 0);
      speechMarker.visible = false;
   }

   // 付费/灵石确认：在当前页面（returnPage）上显示购买说明
   void showConfirm(int payCode, String hint, int price, byte returnPage, byte priceType) {
      // Builds a fresh ItemShop every time. returnPage is stored as actionType and payCode as
      // pendingItemType before the purchase begins.
      shop = new ItemShop();
      shop.title = "提示";
      shop.hint = hint;
      shop.priceAmount = price;
      shop.priceType = priceType;
      shop.actionType = returnPage;
      shop.pendingItemType = (byte) payCode;
      shop.beginPurchase((byte) payCode);
   }

   void openShop(String title, int shopId, int currency, int unused, String name, byte returnTo) {
      currentShop = new ShopPanel();
      // Titles are matched exactly. Anything other than the first three becomes type 4. The fourth
      // parameter is not read.
      if (title.equals("买道具")) {
         currentShop.shopType = 1;
      } else if (title.equals("卖道具")) {
         currentShop.shopType = 2;
      } else if (title.equals("买装备")) {
         currentShop.shopType = 3;
      } else {
         currentShop.shopType = 4;
      }
      currentShop.shopId = (byte) shopId;
      currentShop.currency = (byte) currency;
      currentShop.returnTo = returnTo;
      currentShop.open();
      sceneId = 3;
   }

   void returnToMap() {
      nextPage = 0;
   }

   void clearHeldKeys() {
      // With keyState null, MapView.update finds no held direction until new key state is set.
      Game.instance.keyState = null;
   }

   // 回到地图：地图音乐
   void playMapMusic() {
      Main.midlet.playMusic(field.music, -1, GameConfig.musicVolume);
   }

   void resume() {
      inMenu = false;
      field.ready = true;
   }

   MapActor findActor(int id) {
      // Only entries with typeCode 1, the value load gives map characters, can match. The first
      // match is returned, or null when there is no map.
      for (int i = 0; field != null && field.actors != null && field.actors.actors != null && i < field.actors.actors.length; ++i) {
         if (field.actors.actors[i] != null && field.actors.actors[i].typeCode == 1 && field.actors.actors[i].id == id) {
            return (MapActor) field.actors.actors[i];
         }
      }
      return null;
   }

   // 任务接受或完成后在任务人物头上显示标记
   void refreshTask(int taskId) {
      short index = Task.findIndex(taskId);
      MapActor actor;
      // Entry [1] of the task's type row is the id of the character that gets the marker.
      if (index >= 0 && Task.taskTypes[index] != null && Task.taskTypes[index].length >= 2 && (actor = findActor(Task.taskTypes[index][1])) != null) {
         actor.taskMarker = new Animation();
         actor.taskMarker.load("/sys/anjian01.av", "/sys/pics", 0);
      }
   }

   void closeDialog() {
      dialogBox.reset();
   }

   void enterScene(byte chapter) {
      chapterScene = new ChapterScene();
      if (chapterScene.loadChapter("/bin/chapter.txt", chapter)) {
         sceneId = 5;
      } else {
         chapterScene = null;
      }
   }

   void startScene(int map, byte spawn) {
      GameData.currentMap = (short) map;
      GameData.currentSpawn = spawn;
      // Cleared before loading so an old chaser cannot pick the script. Task markers are
      // reattached afterwards because load creates new character objects.
      encounterActor = null;
      field = MapView.load(map, spawn);
      for (int i = 0; GameData.tasks != null && i < GameData.tasks.length; ++i) {
         refreshTask(GameData.tasks[i].taskId); // 重新标出任务人物
      }
      sceneId = 0;
      inMenu = false;
      playMapMusic();
   }

   // 调用前设置 encounter（及 enemyGroup）；ids 为空时按区域或 enemyGroup 随机
   void startBattle(short[] ids) {
      battle = new BattleScene();
      battle.allies = GameData.party;
      battle.enemyIds = ids;
      battle.backdrop = new BackgroundView();
      sceneId = 2;
      inMenu = true;
      // battle.start runs on a new thread through run, so this method returns at once.
      new Thread(this).start();
   }

   public void run() {
      battle.start();
   }

   void endBattle() {
      battle.dispose();
      sceneId = 0;
      nextPage = -1; // 付费回答（另一线程）要回的战斗页已结束
      playMapMusic();
      resume();
   }

   // 战败回到复活点，队伍恢复
   void onDefeat() {
      for (int i = 0; GameData.party != null && i < GameData.party.length; ++i) {
         // Only members with statsReady are refilled: statValues[3] to their max HP and
         // statValues[5] to their max MP.
         if (GameData.party[i].statsReady) {
            GameData.party[i].statValues[3] = GameData.party[i].computeMaxHp();
            GameData.party[i].statValues[5] = GameData.party[i].computeMaxMp();
         }
      }
      // Uses the respawn point from the last map that declared one.
      startScene(GameData.respawnMap, (byte) GameData.respawnSpawn);
   }
}
