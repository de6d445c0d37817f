// 地图剧本：/bin/script.txt 的 script{N}: … script{N}End，每行“命令<TAB>参数”，“:标签”行供跳转。
// 对话与选项等对话框关闭（DialogBox 在 active 为 false 时 setState(3)），移动等 setState(2)（6 = 受阻）；
// 商店、强化、战斗换了页面，回到地图后接着执行；换地图结束剧本
public final class ScriptRunner {
   /**
    * MapView ignores key presses while this is true. It is false while a say or choice waits for
    * its dialog.
    */
   boolean active;          // 剧本执行中；等对话框关闭时为 false
   /**
    * Static, so script.txt is read once and shared by every runner.
    */
   private static String text;
   /**
    * null means no script is running.
    */
   private String[][] lines;
   private int line;
   private byte state;      // 1 = 等待
   private String[] labels; // 当前选项对应的标签

   void start(int script) {
      if (text == null) {
         text = TextUtil.readText("/bin/script.txt");
      }
      // start(12) takes the rows between "script12:" and "script12End". An unknown number gives
      // null lines, so active stays false.
      lines = TextUtil.parseSection(text, "script" + script + ":", "script" + script + "End", null, "\t");
      line = 0;
      state = 0;
      active = lines != null;
   }

   void setState(int state) {
      this.state = (byte) state;
      // Recomputed from lines, so setState after the script has stopped leaves the runner
      // inactive.
      active = lines != null;
   }

   // 选中的选项文字 → 跳到它的标签，随后对话框关闭 setState(3) 继续
   void selectChoice(String choice) {
      // The choice text is compared with each option in the dialog box. A match moves line to that
      // option's label.
      for (int i = 0; labels != null && i < labels.length; ++i) {
         if (Game.session.dialogBox.choices[i].equals(choice)) {
            jump(labels[i]);
         }
      }
   }

   private void jump(String label) {
      for (int i = 0; i < lines.length; ++i) {
         // line is set past the label row. If a label appears twice, the last one wins. An unknown
         // label leaves line unchanged, so execution continues with the next row.
         if (lines[i][0].equals(":" + label)) {
            line = i + 1;
         }
      }
   }

   void update() {
      Session s = Game.session;
      // Commands run back to back until one waits (state 1), the page leaves the map (sceneId !=
      // 0) or a new map replaces this runner. Label rows match no command and pass straight
      // through.
      while (lines != null && state != 1 && s.sceneId == 0 && s.field.scriptRunner == this) {
         if (line >= lines.length) {
            lines = null;
            active = false;
            return;
         }
         String[] row = lines[line++];
         String name = row[0];
         String arg = row.length > 1 ? row[1] : "";
         String[] words = TextUtil.split(arg, " ");
         // Every argument is split both ways. Each command reads only the form it needs.
         short[] v = TextUtil.splitShorts(arg, ",");
         if (name.equals("say")) {
            // say  id.话|id.话…（id 为说话人，无 id 为旁白）
            s.dialogBox.texts = TextUtil.split(arg, "|");
            s.dialogBox.textIndex = 0;
            s.dialogBox.loadCurrentText();
            s.dialogBox.active = true;
            // The runner waits until the dialog box, once closed, calls setState(3).
            state = 1;
            active = false;
         } else if (name.equals("choice")) {
            // choice  标签=选项,标签=选项…
            String[] items = TextUtil.split(arg, ",");
            labels = new String[items.length];
            s.dialogBox.choices = new String[items.length];
            for (int i = 0; i < items.length; ++i) {
               // "a=Yes" gives label "a" and the option text "Yes".
               labels[i] = items[i].substring(0, items[i].indexOf('='));
               s.dialogBox.choices[i] = items[i].substring(items[i].indexOf('=') + 1);
            }
            s.dialogBox.mode = DialogBox.MODE_CHOICE;
            s.dialogBox.active = true;
            state = 1;
            active = false;
         } else if (name.equals("step")) {
            // step  id,距离,步长
            s.findActor(v[0]).queueMoveForward(v[1], (byte) v[2]);
            // The runner waits until the movement ends and calls setState(2).
            state = 1;
         } else if (name.equals("battle")) {
            // battle  敌人id,…（0 = 按所在区域随机）<TAB>标志：1 剧情战 2 可败 4 不可逃 8 不可进商店
            int flags = row.length > 2 ? TextUtil.parseShort(row[2]) : 0;
            s.encounter = new Encounter();
            s.encounter.scripted = (flags & 1) != 0;
            s.encounter.loseAllowed = (flags & 2) != 0;
            s.encounter.noEscape = (flags & 4) != 0;
            s.encounter.shopLocked = (flags & 8) != 0;
            s.enemyGroup = null;
            if (v[0] > 0) {
               s.enemyGroup = new EnemyGroup();
               s.enemyGroup.enemyIds = v;
            }
            // areaIndex becomes the last area whose rectangle overlaps the hero's box. If none
            // overlaps, it keeps its value.
            for (int i = 0; s.areaRects != null && i < s.areaRects.length; ++i) {
               if (TextUtil.intersects((short[]) s.areaRects[i], GameData.party[0].getHitBoxAt(1))) {
                  s.areaIndex = (byte) i;
               }
            }
            // startBattle sets sceneId 2, which ends the loop. The remaining rows run after
            // returning to the map.
            s.startBattle(null);
         } else if (name.equals("shop")) {
            // shop  标题(买道具/卖道具/买装备/卖装备),商店id,货币,名称
            String[] items = TextUtil.split(arg, ",");
            s.openShop(items[0], TextUtil.parseShort(items[1]), TextUtil.parseShort(items[2]), 0, items[3], (byte) 0);
         } else if (name.equals("forge")) {
            s.forge = new StrengthenMenu();
            s.forge.open();
            // Setting the forge page ends the loop until the map page returns.
            s.sceneId = 4;
         } else if (name.equals("map")) {
            // startScene builds a new MapView with its own runner, so this loop ends and the rest
            // of this script is dropped.
            s.startScene(v[0], (byte) v[1]);
         } else if (name.equals("join")) {
            // 地图上的这个人物入队
            MapActor actor = s.findActor(v[0]);
            // Only a character not yet in the party joins. It is hidden and removed from the map,
            // and the hero from addHero is added in its place.
            if (GameData.slotOf(v[0]) < 0) {
               if (actor != null) {
                  actor.visible = false;
                  s.field.actors.removeActor(actor);
               }
               s.field.actors.addActor(GameData.addHero(v[0]));
            }
         } else if (name.equals("task")) {
            // task  accept|remove id：接受（须满足任务条件）/ 交付领奖
            short id = TextUtil.parseShort(words[1]);
            // accept adds the task only when canAccept allows it. Words other than accept or
            // remove do nothing.
            if (words[0].equals("accept") && Task.canAccept(id)) {
               Task.addTask(id);
            } else if (words[0].equals("remove")) {
               Task.removeTask(id);
            }
         } else if (name.equals("iftask")) {
            // iftask  id accepted|done 标签：任务在身上 / 已完成时跳转
            short id = TextUtil.parseShort(words[0]);
            // "done" checks whether the task is finished. Any other word checks whether it is in
            // the current task list.
            if (words[1].equals("done") ? Task.isFinished(id) : Task.indexOfTask(GameData.tasks, id) >= 0) {
               jump(words[2]);
            }
         } else if (name.equals("stop")) {
            lines = null;
            active = false;
         }
      }
   }
}
