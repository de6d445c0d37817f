/*
 * Loads one map from its text file and then runs that map page each frame. load reads the size,
 * image, block and water lists, spawn points, characters, triggers and encounter areas. It also
 * writes battle backdrop, encounter areas and respawn data into the session and GameData. update
 * moves the hero from held keys, then each map character, then the script runner. keyPressed
 * handles single presses. paint scrolls a camera around the hero and draws actors in y order.
 * npcs, scripts and chasers are parallel arrays indexed by the row in the actor section.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 当前地图（页面 0）：/bin/map{N}.txt 的背景、人物、阻挡与水面、触发区；行走、对话与剧本
public final class MapView {
   /**
    * Filled in load in this order: the hero, the map characters in file order, then the other
    * party members. paint draws every entry.
    */
   ActorList actors = new ActorList();
   BlockLayer blocks = new BlockLayer();
   short[][] triggers;       // 触发区 x,y,w,h
   /**
    * Index into triggers of the trigger that runTrigger starts. keyPressed sets it just before
    * calling runTrigger.
    */
   byte triggerIndex;
   ScriptRunner scriptRunner = new ScriptRunner();
   int width;
   int height;
   byte mode;                // 2 = 走动一段后，站在触发区内即触发（遇敌）
   boolean ready;
   String music;
   /**
    * Parallel to triggers: one script number per trigger row. Both arrays grow together in load.
    */
   private short[] triggerScripts;
   private Image background;
   private int bgColor;
   private MapActor[] npcs;  // 地图人物，文件顺序；入队者为 null
   private short[] scripts;  // 各人物的对话剧本，0 = 无
   /**
    * Parallel to npcs. An entry is true when the row's chase column is exactly "1", so update
    * calls updateChase instead of updateWander.
    */
   private boolean[] chasers;
   private boolean stepped;  // 按下方向键时已走一步，这一帧不再按住行走

   static MapView load(int map, byte spawn) {
      MapView view = new MapView();
      Session s = Game.session;
      String text = TextUtil.readText("/bin/map" + map + ".txt");
      short[] size = TextUtil.getShorts(text, "size");
      view.width = size[0];
      view.height = size[1];
      view.background = ImageLoader.load(TextUtil.getString(text, "img"), 0);
      view.bgColor = TextUtil.getColor(text, "bgColor");
      view.mode = TextUtil.getByte(text, "mode");
      view.music = TextUtil.getString(text, "music");
      // Battle settings go to the shared session, not the view, so battles started anywhere on
      // this map use them.
      s.battleBackground = TextUtil.getString(text, "battleBg");
      s.battleDecor = TextUtil.getStrings(text, "battleDecor");
      s.battleDecorPos = TextUtil.parseShortMatrix(TextUtil.getString(text, "battleDecorPos"), "|", ",");
      short[] respawn = TextUtil.getShorts(text, "respawn");
      // The respawn point changes only when the map gives at least two values. Otherwise the point
      // from an earlier map is kept.
      if (respawn != null && respawn.length >= 2) {
         GameData.respawnMap = respawn[0];
         GameData.respawnSpawn = respawn[1];
      }
      view.blocks.blocks = TextUtil.getShorts(text, "block");
      view.blocks.water = TextUtil.getShorts(text, "water");
      // 主角站到入口，队员排在身后
      short[] at = TextUtil.getShortTable(text, "spawn:", "end", "=")[spawn];
      MapActor player = GameData.party[0];
      player.posX = at[0];
      player.posY = at[1];
      player.setDirection(at[2]);
      player.aiMode = 1; // 受阻时停下或绕行，走动时换帧
      player.saveTrail();
      GameData.trailChanged();
      view.actors.addActor(player);
      // actor: id, 名称, 图片(.png)或动画(.av), x,y, 方向, aiMode, 追击 0/1, 活动区域 x,y,w,h 或 0, 对话剧本或 0
      String[][] rows = TextUtil.parseSection(text, "actor:", "end", null, "\t");
      // With no actor section, count is 0 and the three arrays are empty, so the loops over npcs
      // do nothing.
      int count = rows == null ? 0 : rows.length;
      view.npcs = new MapActor[count];
      view.scripts = new short[count];
      view.chasers = new boolean[count];
      for (int i = 0; i < count; ++i) {
         String[] row = rows[i];
         short id = TextUtil.parseShort(row[0]);
         // A character already in the party is skipped. Its npcs slot stays null, its script stays
         // 0 and its chaser flag stays false, which is why every loop over npcs checks for null.
         if (GameData.slotOf(id) >= 0) {
            continue;
         }
         MapActor actor;
         // A ".av" file becomes an animated actor. Any other file is loaded as an image and passed
         // with the name.
         if (row[2].endsWith(".av")) {
            Animation animation = new Animation();
            animation.load(row[2], 0);
            actor = new MapActor(animation);
         } else {
            actor = new MapActor(ImageLoader.load(row[2], 0), row[1]);
         }
         short[] pos = TextUtil.splitShorts(row[3], ",");
         actor.typeCode = 1;
         actor.id = id;
         actor.name = row[1];
         actor.posX = pos[0];
         actor.posY = pos[1];
         actor.visible = true;
         actor.enabled = true;
         actor.setDirection(TextUtil.parseByte(row[4]));
         actor.aiMode = TextUtil.parseByte(row[5]);
         // aiMode 0 leaves the character without automatic movement.
         actor.autoMode = actor.aiMode != 0;
         actor.pickRandomDir();
         view.chasers[i] = row[6].equals("1");
         // "0" in the area column means the character has no area (null). Otherwise the column
         // gives x,y,w,h.
         actor.safeZone = row[7].equals("0") ? null : TextUtil.splitShorts(row[7], ",");
         view.scripts[i] = TextUtil.parseShort(row[8]);
         view.npcs[i] = actor;
         view.actors.addActor(actor);
      }
      for (int i = 1; i < GameData.party.length; ++i) {
         view.actors.addActor(GameData.party[i]);
      }
      // trigger: 区域 x,y,w,h, 剧本
      rows = TextUtil.parseSection(text, "trigger:", "end", null, "\t");
      // TextUtil.append grows both arrays by one per row, so triggers[i] always pairs with
      // triggerScripts[i]. With no trigger section both stay null.
      for (int i = 0; rows != null && i < rows.length; ++i) {
         view.triggers = TextUtil.append(view.triggers, TextUtil.splitShorts(rows[i][0], ","));
         view.triggerScripts = TextUtil.append(view.triggerScripts, TextUtil.parseShort(rows[i][1]));
      }
      // area: 区域 x,y,w,h, 敌人 id, 出现概率阈值（%）；随机战斗按主角所在区域选敌人
      rows = TextUtil.parseSection(text, "area:", "end", null, "\t");
      count = rows == null ? 0 : rows.length;
      // With no area rows, areaRects is null while the id and rate tables are empty. areaIndex is
      // reset so a battle here never uses the previous map's area.
      s.areaRects = count == 0 ? null : new Object[count];
      s.areaEnemyIds = new short[count][];
      s.areaEnemyRates = new short[count][];
      s.areaIndex = 0;
      for (int i = 0; i < count; ++i) {
         s.areaRects[i] = TextUtil.splitShorts(rows[i][0], ",");
         s.areaEnemyIds[i] = TextUtil.splitShorts(rows[i][1], ",");
         s.areaEnemyRates[i] = TextUtil.splitShorts(rows[i][2], ",");
      }
      view.ready = true;
      return view;
   }

   // 追击者碰到主角时（encounterActor）执行它的剧本，否则执行 triggers[triggerIndex] 的剧本
   void runTrigger() {
      // The encounterActor check stops the scan at once when there is no chaser encounter. A
      // chaser not found among npcs falls through to the trigger script.
      for (int i = 0; Game.session.encounterActor != null && i < npcs.length; ++i) {
         if (npcs[i] == Game.session.encounterActor) {
            scriptRunner.start(scripts[i]);
            return;
         }
      }
      scriptRunner.start(triggerScripts[triggerIndex]);
   }

   void update() {
      Session s = Game.session;
      MapActor player = GameData.party[0];
      byte dir = -1;
      // The scan stops at the first direction key, for example keyState {FIRE, LEFT} gives 2. No
      // scan happens right after a key press already stepped, while a dialog is open, or while a
      // script runs.
      for (int i = 0; !stepped && !s.dialogBox.active && !scriptRunner.active && Game.instance.keyState != null && i < Game.instance.keyState.length && dir < 0; ++i) {
         dir = directionOf(Game.instance.keyState[i]);
      }
      // Cleared every frame, so only the first frame after a press skips walking by held key.
      stepped = false;
      // Priority for the hero: a move toward a set target, then a queued path, then a step from a
      // key, then the idle update.
      if (player.hasTarget) {
         player.updateMove();
      } else if (player.hasPath) {
         player.updatePending();
      } else if (dir >= 0) {
         player.setDirection(dir);
         player.stepMove();
      } else {
         player.updateWander();
      }
      for (int i = 0; i < npcs.length; ++i) {
         MapActor actor = npcs[i];
         if (actor == null || !actor.visible) {
            continue;
         }
         if (actor.hasTarget) {
            actor.updateMove();
         } else if (actor.hasPath) {
            actor.updatePending();
         } else if (s.dialogBox.active) {
            continue;
         } else if (chasers[i]) {
            actor.updateChase();
         } else {
            actor.updateWander();
         }
      }
      // The script runs after all movement, so a step queued this frame starts moving on the next
      // update.
      scriptRunner.update();
   }

   void paint(Graphics g) {
      int screenWidth = Game.instance.screenWidth;
      int screenHeight = Game.instance.screenHeight;
      MapActor player = GameData.party[0];
      // Camera left edge. With map width 480, screen 240 and hero x 100: min(100-120, 240) = -20,
      // clamped to 0. With hero x 400: min(280, 240) = 240. With a map of 200 on a screen of 240:
      // (200-240)/2 = -20, so the map is centred.
      int x = width <= screenWidth ? (width - screenWidth) / 2 : Math.max(0, Math.min(player.posX - screenWidth / 2, width - screenWidth));
      int y = height <= screenHeight ? (height - screenHeight) / 2 : Math.max(0, Math.min(player.posY - screenHeight / 2, height - screenHeight));
      g.setColor(bgColor);
      // Fills the whole screen first, so the area around a small map shows bgColor.
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.translate(-x, -y);
      if (background != null) {
         g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      // Sorts a copy, so the order of actors.actors is left unchanged.
      BaseActor[] sorted = new BaseActor[actors.actors.length];
      System.arraycopy(actors.actors, 0, sorted, 0, sorted.length);
      sortActors(sorted, 0);
      for (int i = 0; i < sorted.length; ++i) {
         ((MapActor) sorted[i]).draw(g);
      }
      if (Game.session.speechMarker != null) {
         Game.session.speechMarker.draw(g);
      }
      // Undoes the camera shift, so later drawing uses screen coordinates.
      g.translate(x, y);
   }

   // 页面 0 的按键：对话框，行走，确定键对话/触发，左软键菜单，右软键系统页
   void keyPressed(int key) {
      Session s = Game.session;
      MapActor player = GameData.party[0];
      byte dir = directionOf(key);
      // An open dialog gets every key. While a script runs without a dialog, keys are ignored.
      if (s.dialogBox.active) {
         s.dialogBox.handleKey(key);
      } else if (scriptRunner.active) {
         return;
      } else if (dir >= 0) {
         player.setDirection(dir);
         player.stepMove();
         // Stops the next update from taking a second step for the same press.
         stepped = true;
      } else if (key == Canvas.FIRE) {
         // front is the hero's box one step ahead. The first character in file order that has a
         // script and overlaps it is talked to. Triggers are checked only when no such character
         // is found.
         short[] front = player.getNextStep();
         short[] own = player.getHitBoxAt(1);
         for (int i = 0; i < npcs.length; ++i) {
            if (npcs[i] != null && npcs[i].visible && scripts[i] > 0 && TextUtil.intersects(front, npcs[i].getHitBoxAt(1))) {
               scriptRunner.start(scripts[i]);
               return;
            }
         }
         for (int i = 0; triggers != null && i < triggers.length; ++i) {
            // A trigger also fires when it overlaps the hero's own box, so pressing FIRE while
            // standing inside a trigger works.
            if (TextUtil.intersects(triggers[i], front) || TextUtil.intersects(triggers[i], own)) {
               triggerIndex = (byte) i;
               runTrigger();
               return;
            }
         }
      } else if (key == KeyCodes.KEY_OK) {
         // Both soft keys switch to page 1 on the next frame. The left key opens the menu with
         // keys enabled. The right key opens screen mode 8 with keys disabled.
         MenuScreen.screenMode = 1;
         s.keys.enabled = true;
         s.nextPage = 1;
      } else if (key == KeyCodes.KEY_BACK) {
         MenuScreen.screenMode = 8;
         s.keys.enabled = false;
         s.nextPage = 1;
      }
   }

   // 键 上/下/左/右 → 方向 1 上 0 下 2 左 3 右
   private static byte directionOf(int key) {
      // For example Canvas.LEFT gives 2. Any non-direction key gives -1, which callers treat as no
      // direction.
      return (byte) (key == Canvas.UP ? 1 : key == Canvas.DOWN ? 0 : key == Canvas.LEFT ? 2 : key == Canvas.RIGHT ? 3 : -1);
   }

   // 按 y 排序以便由远及近绘制；mode 1 反序（倒影）
   static void sortActors(BaseActor[] list, int mode) {
      // A stable insertion sort on posY, so actors with equal y keep their list order. In mode 0
      // smaller y comes first, so actors lower on screen are drawn over those above them.
      for (int i = 1; i < list.length; ++i) {
         BaseActor actor = list[i];
         int j = i - 1;
         for (; j >= 0 && (mode == 1 ? list[j].posY < actor.posY : list[j].posY > actor.posY); --j) {
            list[j + 1] = list[j];
         }
         list[j + 1] = actor;
      }
   }
}
