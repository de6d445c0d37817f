/*
 * Holds the whole game state in static fields: party, money, bag items and equipment, artifacts,
 * tasks, map position and counters. The role and item tables are parsed lazily from text files
 * under /bin on first use. reset reloads the artifact definitions and clears progress before
 * newGame or loadRecord fills the state in. Saves go to one record store: slot s is record 2 + s,
 * written by saveRecord as a summary string followed by a fixed sequence of fields. loadRecord
 * reads them back in the same order, so the two methods must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 游戏状态：队伍、银两、包裹、神器、任务、位置，以及存档
public final class GameData {
   /**
    * Order matters: index 0 leads, and the rest follow its trail by position.
    */
   static MapActor[] party;              // [0] 主角
   static String[] actorNames;
   static String[] faceFiles;
   private static short[] actorIds;
   private static String[][] heroRows;
   static int silver;
   static int spiritStones;
   static int insight;                   // 阅历
   static int[] counters = new int[10];  // 1 升级,4 技能升级,5 获得神器,7 完成任务,8 击败敌人等级,9 购买灵石
   static short[][] itemStacks;          // {id,数量}；战斗的道具表引用这些行
   static short itemCapacity = 30;
   static short maxItemCapacity = 100;
   private static short[] itemIds;
   static String[] itemNames;
   static String[] itemDescriptions;
   static byte[][] itemIcons;            // {图标表,帧}
   static byte[] itemTypes;              // 1 恢复,2 单人使用,4 任务,5 其他,6 宝石
   static byte[] itemTargetSide;         // 1 己方,2 敌方
   static byte[] itemTargetMode;         // 1 单体,2 全体
   static byte[] usable;
   static byte[] itemUsableInBattle;
   static short[][] itemParams;          // {种类,数值}
   static short[] sellPrices;
   static short[][][] itemPrices;        // [0]{银两} [1]{灵石} [2]{物品id,数量}
   static String itemActScript;
   static Image textImage;
   static Equipment[][] equipStore; // 按部位 getSlotType()-1；包中从未有过装备时为 null
   static short bagCapacity = 30;
   static short maxBagCapacity = 100;
   static Artifact[] godWeapons;
   static Task[] tasks;
   static short[] obtainedIds;
   static short[] flags;
   static short[][] blockedPairs;
   static short currentMap;
   static short currentSpawn;
   static short respawnMap;
   static short respawnSpawn;
   static boolean retryMode = false;
   /**
    * Followers advance their walk frame only on ticks where frameCount is divisible by this value.
    */
   static byte syncFrames = 2;
   /**
    * The number of trail entries between two followers, set by prepareTrail.
    */
   static int stepsPerTile = 1;
   static byte debugEnemyCount = 3;
   static String musicName;
   static String battleMusic;
   static String victoryMusic;
   static String defeatMusic;
   static final String recordStoreName = "xjqxzData";
   static final int shopRecord = 1;      // 存档 s 为记录 2+s
   static String[] saveNames;
   static String[] saveSlots;            // 摘要，null = 空
   /**
    * The highest equipment serial seen while loading a save. loadRecord advances Equipment's
    * serial counter up to it.
    */
   private static int maxSerial;

   /**
    * Returns the party index of the member with this id, or -1 when no member has it or the party
    * is null.
    */
   static short slotOf(int id) {
      for (short i = 0; party != null && i < party.length; ++i) {
         if (party[i] != null && party[i].id == id) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Returns null when no party member has the id.
    */
   static MapActor findActor(int id) {
      short slot = slotOf(id);
      return slot < 0 ? null : party[slot];
   }

   static void refreshParty(MapActor[] actors) {
      for (int i = 0; actors != null && i < actors.length; ++i) {
         MapActor a = actors[i];
         if (a == null || !a.statsReady || a.statValues == null) {
            continue;
         }
         // Suit effects and maxima are recomputed from the current equipment. Current hp (index 3)
         // and mp (index 5) are then lowered to the new maxima: hp 520 with a new max of 480
         // becomes 480. Values below the max are left alone.
         a.suitEffects = Equipment.buildSuitEffects(a.equipment);
         int max;
         if (a.statValues[3] > (max = a.computeMaxHp())) {
            a.statValues[3] = max;
         }
         if (a.statValues[5] > (max = a.computeMaxMp())) {
            a.statValues[5] = max;
         }
      }
   }

   static short indexOfSkill(Skill[] skills, int skillId) {
      for (short i = 0; skills != null && i < skills.length; ++i) {
         if (skills[i] != null && skills[i].skillId == skillId) {
            return i;
         }
      }
      return -1;
   }

   static void learnSkill(MapActor a, int skillId) {
      // A skill already known is not added twice. New skills start at level 1 and go at the end.
      if (a == null || indexOfSkill(a.skills, skillId) >= 0) {
         return;
      }
      Skill skill = new Skill(skillId);
      skill.level = 1;
      // The skills array is replaced by a copy one element longer.
      Skill[] grown = new Skill[a.skills == null ? 1 : a.skills.length + 1];
      if (a.skills != null) {
         System.arraycopy(a.skills, 0, grown, 0, a.skills.length);
      }
      grown[grown.length - 1] = skill;
      a.skills = grown;
   }

   private static void loadRoles() {
      // Parsed once. Later calls return at once because actorIds is already set.
      if (actorIds != null) {
         return;
      }
      String text = TextUtil.readText("/bin/role.txt");
      // role: 列：id, 名称, 头像（/face/ 下）
      String[][] rows = TextUtil.parseSection(text, "role:", "end", null, "\t");
      int n = rows == null ? 0 : rows.length;
      actorIds = new short[n];
      actorNames = new String[n];
      faceFiles = new String[n];
      for (int i = 0; i < n; ++i) {
         actorIds[i] = TextUtil.parseShort(rows[i][0]);
         actorNames[i] = rows[i][1];
         // The face file is optional; rows with only two columns get null.
         faceFiles[i] = rows[i].length > 2 ? rows[i][2] : null;
      }
      // hero: 列：id, 行走 .av, 战斗 .av, 31 个初始 statValues, 技能 id 列表或 0[, 每级成长 extraStatValues]；攻击脚本在 heroAtk{id}: … heroAtk{id}End
      heroRows = TextUtil.parseSection(text, "hero:", "end", null, "\t");
   }

   static short indexOfActor(int id) {
      loadRoles();
      for (short i = 0; i < actorIds.length; ++i) {
         if (actorIds[i] == id) {
            return i;
         }
      }
      return -1;
   }

   // fresh：新入队（学会初始技能、满生命法力）；否则由存档填写
   private static MapActor createHero(int id, boolean fresh) {
      loadRoles();
      // Searches the hero rows in order. An id with no row returns null.
      for (int i = 0; heroRows != null && i < heroRows.length; ++i) {
         String[] row = heroRows[i];
         if (TextUtil.parseShort(row[0]) != id) {
            continue;
         }
         Animation walk = new Animation();
         walk.load(row[1], 0);
         MapActor a = new MapActor(walk);
         short index = indexOfActor(id);
         a.id = (short) id;
         a.name = index >= 0 ? actorNames[index] : "";
         a.typeCode = 1;
         a.visible = true;
         a.enabled = true;
         a.battleAnimPath = row[2];
         // The role file is read again here for each hero created.
         a.attackScript = TextUtil.extractSection(TextUtil.readText("/bin/role.txt"), "heroAtk" + id + ":", "heroAtk" + id + "End");
         a.statValues = new int[31];
         int[][] values = TextUtil.parseIntTable(row[3], "|", ",");
         // Only the first row of the parsed table is used, and at most 31 values are copied.
         // Missing values stay 0.
         for (int j = 0; values != null && j < values[0].length && j < a.statValues.length; ++j) {
            a.statValues[j] = values[0][j];
         }
         if (row.length > 5 && (values = TextUtil.parseIntTable(row[5], "|", ",")) != null) {
            a.extraStatValues = values[0];
         }
         a.equipment = new Equipment[8];
         a.statSources = PositionUtil.createAll();
         a.statsReady = true;
         a.setDirection(0);
         short[] skills = TextUtil.splitShorts(row[4], ",");
         // Initial skills are learnt only by a fresh hero. Entries of 0 are skipped, so a column
         // holding just 0 means no skills.
         for (int j = 0; fresh && skills != null && j < skills.length; ++j) {
            if (skills[j] > 0) {
               learnSkill(a, skills[j]);
            }
         }
         if (fresh) {
            // Index 0 is the level. Experience is set to the amount for that level, and hp and mp
            // start full.
            a.statValues[2] = BattleScene.expForLevel(a.statValues[0]);
            a.statValues[3] = a.computeMaxHp();
            a.statValues[5] = a.computeMaxMp();
         }
         return a;
      }
      return null;
   }

   // 人物入队，跟在队尾
   static MapActor addHero(int id) {
      // Returns null and leaves the party unchanged when role.txt has no hero row for the id.
      MapActor a = createHero(id, true);
      if (a == null) {
         return null;
      }
      MapActor[] grown = new MapActor[party == null ? 1 : party.length + 1];
      if (party != null) {
         System.arraycopy(party, 0, grown, 0, party.length);
         // A new member starts on the leader's spot. The leader's trail is then saved and the
         // followers are repositioned.
         a.posX = party[0].posX;
         a.posY = party[0].posY;
      }
      grown[grown.length - 1] = a;
      party = grown;
      if (party.length > 1) {
         party[0].saveTrail();
         trailChanged();
      }
      return a;
   }

   static void addSilver(int n) {
      silver += n;
   }

   static void addCounter(int kind, int n) {
      counters[kind] += n;
   }

   /**
    * Returns the sum of all ten counters.
    */
   static int getScore() {
      int score = 0;
      for (int i = 0; i < counters.length; ++i) {
         score += counters[i];
      }
      return score;
   }

   static void addItem(int id, int n) {
      for (int i = 0; itemStacks != null && i < itemStacks.length; ++i) {
         if (itemStacks[i][0] == id) {
            // Adds to the existing stack in place, so battle code holding this row sees the new
            // count. Only an id not yet in the bag gets a new row.
            itemStacks[i][1] = (short) (itemStacks[i][1] + n);
            return;
         }
      }
      itemStacks = TextUtil.append(itemStacks, new short[]{(short) id, (short) n});
   }

   // 数量就地减少（战斗中的行引用随之更新）；减到 0 的行移出包裹
   static void removeItem(int id, int n) {
      for (int i = 0; itemStacks != null && i < itemStacks.length; ++i) {
         if (itemStacks[i][0] == id) {
            itemStacks[i][1] = (short) Math.max(0, itemStacks[i][1] - n);
            if (itemStacks[i][1] <= 0) {
               // Removing the last remaining row leaves itemStacks null rather than empty.
               // Example: for stack {7,3}, removing 5 clamps the count to 0 and the row is
               // dropped.
               short[][] rest = itemStacks.length > 1 ? new short[itemStacks.length - 1][] : null;
               for (int j = 0, k = 0; rest != null && j < itemStacks.length; ++j) {
                  if (j != i) {
                     rest[k++] = itemStacks[j];
                  }
               }
               itemStacks = rest;
            }
            return;
         }
      }
   }

   static void refreshItems() {
      loadItemData();
      short[][] rows = null;
      for (int i = 0; itemStacks != null && i < itemStacks.length; ++i) {
         // Drops rows with a zero count or with ids no longer in item.txt. The rows kept are the
         // same arrays.
         if (itemStacks[i][1] > 0 && indexOfItem(itemStacks[i][0]) >= 0) {
            rows = TextUtil.append(rows, itemStacks[i]);
         }
      }
      itemStacks = rows;
   }

   static short countItem(int id) {
      int n = 0;
      for (int i = 0; itemStacks != null && i < itemStacks.length; ++i) {
         if (itemStacks[i][0] == id) {
            // Sums every row with the id, so duplicate rows would still be counted together.
            n += itemStacks[i][1];
         }
      }
      return (short) n;
   }

   /**
    * Counts rows with a positive amount, not units.
    */
   static int usedItemSlots() {
      int n = 0;
      for (int i = 0; itemStacks != null && i < itemStacks.length; ++i) {
         if (itemStacks[i][1] > 0) {
            ++n;
         }
      }
      return n;
   }

   static void loadItemData() {
      if (itemIds != null) {
         return;
      }
      String text = TextUtil.readText("/bin/item.txt");
      // item: 列：id, 名称, 图标 表,帧, 类型, 作用方 1/2, 目标 1单体/2全体, 可使用, 战斗中可用, 效果 种类,数值, 卖价, 买价 银两|灵石|物品id,数量, 说明
      String[][] rows = TextUtil.parseSection(text, "item:", "end", null, "\t");
      int n = rows == null ? 0 : rows.length;
      itemNames = new String[n];
      itemDescriptions = new String[n];
      itemIcons = new byte[n][];
      itemTypes = new byte[n];
      itemTargetSide = new byte[n];
      itemTargetMode = new byte[n];
      usable = new byte[n];
      itemUsableInBattle = new byte[n];
      itemParams = new short[n][];
      sellPrices = new short[n];
      itemPrices = new short[n][][];
      short[] ids = new short[n];
      for (int i = 0; i < n; ++i) {
         String[] row = rows[i];
         ids[i] = TextUtil.parseShort(row[0]);
         itemNames[i] = row[1];
         itemIcons[i] = TextUtil.splitBytes(row[2], ",");
         itemTypes[i] = TextUtil.parseByte(row[3]);
         itemTargetSide[i] = TextUtil.parseByte(row[4]);
         itemTargetMode[i] = TextUtil.parseByte(row[5]);
         usable[i] = TextUtil.parseByte(row[6]);
         itemUsableInBattle[i] = TextUtil.parseByte(row[7]);
         itemParams[i] = TextUtil.splitShorts(row[8], ",");
         sellPrices[i] = TextUtil.parseShort(row[9]);
         itemPrices[i] = TextUtil.parseShortMatrix(row[10], "|", ",");
         itemDescriptions[i] = row.length > 11 ? row[11] : "";
      }
      itemActScript = TextUtil.extractSection(text, "itemAct:", "itemActEnd");
      // ids is filled first and published last, so the itemIds null check passes only once every
      // table is complete.
      itemIds = ids;
   }

   static short indexOfItem(int id) {
      loadItemData();
      // Returns the row index into the item tables, not the item id.
      for (short i = 0; i < itemIds.length; ++i) {
         if (itemIds[i] == id) {
            return i;
         }
      }
      return -1;
   }

   // 效果种类：1 生命,2 法力,3 生命法力,4 复活(数值%),5 生命%,6 法力%,7 技能点,8 修为
   private static boolean helps(MapActor a, short[] p) {
      if (a == null || !a.statsReady || a.statValues == null || p == null || p.length < 2) {
         return false;
      }
      // Index 3 is current hp and index 5 is current mp, each compared against its computed
      // maximum.
      boolean alive = a.statValues[3] > 0;
      boolean hurt = a.statValues[3] < a.computeMaxHp();
      boolean tired = a.statValues[5] < a.computeMaxMp();
      switch (p[0]) {
         case 1:
         case 5:
            return alive && hurt;
         case 2:
         case 6:
            return alive && tired;
         case 3:
            return alive && (hurt || tired);
         case 4:
            return !alive;
         case 7:
         case 8:
            // Skill-point and cultivation items always count as useful.
            return true;
      }
      return false;
   }

   // 检查：null = 可以使用；"" = 不提示；其它 = 提示文字
   static String useItem(MapActor[] targets, int id) {
      // An empty string covers an unknown id, null targets or none of the item held, so the caller
      // shows nothing.
      short index = indexOfItem(id);
      if (index < 0 || targets == null || countItem(id) <= 0) {
         return "";
      }
      // Items for the enemy side are always allowed. The own-side check passes as soon as any one
      // target is helped.
      if (itemTargetSide[index] == 2) {
         return null;
      }
      for (int i = 0; i < targets.length; ++i) {
         if (helps(targets[i], itemParams[index])) {
            return null;
         }
      }
      return itemNames[index] + "现在使用没有效果";
   }

   static void useItem(MapActor[] targets, int id, boolean inBattle) {
      short index = indexOfItem(id);
      if (index < 0 || targets == null) {
         return;
      }
      short[] p = itemParams[index];
      // A parameter list shorter than two gives value 0.
      int value = p != null && p.length > 1 ? p[1] : 0;
      for (int i = 0; i < targets.length; ++i) {
         MapActor a = targets[i];
         if (a == null) {
            continue;
         }
         if (itemTargetSide[index] == 2) {
            if (a.owner != null && a.owner.stats[0] > 0) {
               // Kind 5 removes a percentage of owner.stats[1]; other kinds remove a flat value.
               // The result never goes below 0, so stats[1] 800 with value 10 removes 80. Targets
               // already at 0 are skipped.
               a.owner.stats[0] = Math.max(0, a.owner.stats[0] - (p[0] == 5 ? a.owner.stats[1] * value / 100 : value));
            }
         } else if (helps(a, p)) {
            int[] s = a.statValues;
            if (p[0] == 1 || p[0] == 3) {
               // The additions here may exceed the maximum; refreshParty at the end clamps hp and
               // mp back.
               s[3] += value;
            }
            if (p[0] == 2 || p[0] == 3) {
               s[5] += value;
            }
            if (p[0] == 4) {
               // Revive sets hp to value percent of the maximum, at least 1: a max of 500 with
               // value 30 gives 150.
               s[3] = Math.max(1, a.computeMaxHp() * value / 100);
            } else if (p[0] == 5) {
               s[3] += a.computeMaxHp() * value / 100;
            } else if (p[0] == 6) {
               s[5] += a.computeMaxMp() * value / 100;
            } else if (p[0] == 7) {
               s[28] += value;
            } else if (p[0] == 8) {
               s[27] += value;
            }
         }
      }
      // Each call consumes one unit, whatever the number of targets affected.
      removeItem(id, 1);
      refreshParty(targets);
   }

   static Equipment[] appendEquipment(Equipment[] list, Equipment e) {
      Equipment[] grown = new Equipment[list == null ? 1 : list.length + 1];
      if (list != null) {
         System.arraycopy(list, 0, grown, 0, list.length);
      }
      grown[grown.length - 1] = e;
      return grown;
   }

   /**
    * An index out of range returns the list unchanged.
    */
   static Equipment[] removeEquipment(Equipment[] list, int index) {
      if (list == null || index < 0 || index >= list.length) {
         return list;
      }
      // Removing the only element returns null, matching the null-for-empty rule used for the
      // equipStore slots.
      if (list.length == 1) {
         return null;
      }
      Equipment[] rest = new Equipment[list.length - 1];
      System.arraycopy(list, 0, rest, 0, index);
      System.arraycopy(list, index + 1, rest, index, list.length - index - 1);
      return rest;
   }

   // quality <= 0：按品质权重随机
   static void addEquipment(int itemId, int quality) {
      Equipment e = new Equipment(itemId, quality);
      // Slot types 1..8 map to indexes 0..7. Equipment with any other type is dropped without
      // being stored.
      int slot = e.getSlotType() - 1;
      if (equipStore == null) {
         equipStore = new Equipment[8][];
      }
      if (slot >= 0 && slot < equipStore.length) {
         equipStore[slot] = appendEquipment(equipStore[slot], e);
      }
   }

   /**
    * Searches only the bag, not equipment worn by party members.
    */
   static Equipment findEquipment(int serial) {
      for (int i = 0; equipStore != null && i < equipStore.length; ++i) {
         for (int j = 0; equipStore[i] != null && j < equipStore[i].length; ++j) {
            if (equipStore[i][j].serial == serial) {
               return equipStore[i][j];
            }
         }
      }
      return null;
   }

   static int equipmentCount() {
      int n = 0;
      for (int i = 0; equipStore != null && i < equipStore.length; ++i) {
         n += equipStore[i] == null ? 0 : equipStore[i].length;
      }
      return n;
   }

   /**
    * Counts the bag copies of one item id across all slots.
    */
   static int getEquipCount(int itemId) {
      int n = 0;
      for (int i = 0; equipStore != null && i < equipStore.length; ++i) {
         for (int j = 0; equipStore[i] != null && j < equipStore[i].length; ++j) {
            if (equipStore[i][j].itemId == itemId) {
               ++n;
            }
         }
      }
      return n;
   }

   static void prepareTrail(int moveStep) {
      // Computes the ceiling of 16 / moveStep, at least 1: moveStep 5 gives (16+4)/5 = 4.
      stepsPerTile = Math.max(1, (16 + moveStep - 1) / moveStep);
   }

   // 队员沿主角的足迹跟随
   static void trailChanged() {
      short[][] trail = party[0].trail;
      // Follower i takes trail entry i * stepsPerTile, each entry being x, y and direction.
      // Followers beyond the trail length stay where they are.
      for (int i = 1; trail != null && i < party.length && i * stepsPerTile < trail.length; ++i) {
         short[] step = trail[i * stepsPerTile];
         party[i].posX = step[0];
         party[i].posY = step[1];
         if (party[i].direction != step[2]) {
            party[i].setDirection(step[2]);
         }
         // With syncFrames 2, followers step their walk frame on every other tick.
         if (Game.instance.frameCount % syncFrames == 0) {
            party[i].stepFrame(true);
         }
      }
   }

   private static Artifact[] loadArtifacts() {
      // artifact: 列：见 Artifact(String[])
      String[][] rows = TextUtil.parseSection(TextUtil.readText("/bin/artifact.txt"), "artifact:", "end", null, "\t");
      Artifact[] list = rows == null ? null : new Artifact[rows.length];
      for (int i = 0; list != null && i < list.length; ++i) {
         list[i] = new Artifact(rows[i]);
      }
      return list;
   }

   private static void reset() {
      Task.reset();
      tasks = null;
      silver = 0;
      spiritStones = 0;
      insight = 0;
      counters = new int[10];
      itemStacks = null;
      itemCapacity = 30;
      bagCapacity = 30;
      equipStore = null;
      party = null;
      // Artifacts are reloaded from the text file, so the levels and owners from a previous game
      // do not carry over.
      godWeapons = loadArtifacts();
      obtainedIds = null;
      blockedPairs = null;
      currentMap = 1;
      currentSpawn = 0;
      respawnMap = 1;
      respawnSpawn = 0;
      retryMode = false;
      // The battle, victory and defeat music names are read from story.txt on every reset.
      String story = TextUtil.readText("/bin/story.txt");
      battleMusic = TextUtil.getString(story, "battleMusic");
      victoryMusic = TextUtil.getString(story, "victoryMusic");
      defeatMusic = TextUtil.getString(story, "defeatMusic");
   }

   static void newGame() {
      reset();
      // A new game starts with hero 1 as the only party member.
      addHero(1);
      short[] next = TextUtil.getShorts(TextUtil.extractSection(TextUtil.readText("/bin/chapter.txt"), "chapter1:", "chapter1End"), "nextScene");
      // Only a nextScene entry whose first value is 1 sets the start map and spawn. Otherwise the
      // map 1, spawn 0 set by reset stay.
      if (next != null && next.length >= 3 && next[0] == 1) {
         currentMap = next[1];
         currentSpawn = next[2];
      }
      respawnMap = currentMap;
      respawnSpawn = currentSpawn;
   }

   static void loadSave() {
      reset();
   }

   static void initRecords() {
      // Defaults to three slots when no count is configured.
      int n = GameConfig.rmsCount > 0 ? GameConfig.rmsCount : 3;
      saveNames = new String[n];
      saveSlots = new String[n];
      for (int i = 0; i < n; ++i) {
         // Slots 0..9 use a Chinese numeral, and later slots use their 1-based number.
         saveNames[i] = "记录" + (i < 10 ? "一二三四五六七八九十".substring(i, i + 1) : String.valueOf(i + 1));
         byte[] data = readRecord(2 + i);
         try {
            if (data != null) {
               // Only the leading summary string of each save is read.
               saveSlots[i] = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   static void drawSaveList(Graphics g, int sel, int x, int y, int w) {
      if (saveNames == null) {
         initRecords();
      }
      // Each row is one font height plus 8 tall, with 4 pixels between rows.
      int h = TextUtil.fontHeight + 8;
      for (int i = 0; i < saveNames.length; ++i) {
         int top = y + i * (h + 4);
         MenuScreen.drawFramedBox(g, x, top, w, h, i == sel ? 16767104 : 15717000);
         if (i == sel) {
            MenuScreen.drawCursor(g, x, top, w, h);
         }
         g.setColor(3618615);
         g.drawString(saveNames[i] + "  " + (saveSlots[i] == null ? "空" : saveSlots[i]), x + 6, top + 4, Graphics.LEFT | Graphics.TOP);
      }
   }

   static boolean writeRecord(int id, byte[] data) {
      RecordStore rs = null;
      boolean written = false;
      try {
         rs = RecordStore.openRecordStore(recordStoreName, true);
         // Record ids start at 1 and addRecord numbers them in order. Empty records are therefore
         // added until the id exists, before setRecord writes it.
         while (rs.getNumRecords() < id) {
            rs.addRecord(new byte[0], 0, 0);
         }
         rs.setRecord(id, data, 0, data.length);
         written = true;
      } catch (Exception e) {
         e.printStackTrace();
      }
      try {
         if (rs != null) {
            rs.closeRecordStore();
         }
      } catch (Exception e) {
      }
      return written;
   }

   static byte[] readRecord(int id) {
      RecordStore rs = null;
      byte[] data = null;
      try {
         // Opening without create throws when the store is missing. That case, an id past the
         // record count and an empty padding record all yield null.
         rs = RecordStore.openRecordStore(recordStoreName, false);
         if (id <= rs.getNumRecords()) {
            data = rs.getRecord(id);
         }
      } catch (Exception e) {
      }
      try {
         if (rs != null) {
            rs.closeRecordStore();
         }
      } catch (Exception e) {
      }
      return data != null && data.length > 0 ? data : null;
   }

   private static void writeShorts(DataOutputStream dos, short[] a) throws IOException {
      // The length prefix is a short, and null is written as length 0.
      dos.writeShort(a == null ? 0 : a.length);
      for (int i = 0; a != null && i < a.length; ++i) {
         dos.writeShort(a[i]);
      }
   }

   private static short[] readShorts(DataInputStream dis) throws IOException {
      short[] a = new short[dis.readShort()];
      for (int i = 0; i < a.length; ++i) {
         a[i] = dis.readShort();
      }
      // Empty arrays come back as null, so both null and empty arrays come back from a save as
      // null.
      return a.length > 0 ? a : null;
   }

   private static void writeInts(DataOutputStream dos, int[] a) throws IOException {
      dos.writeShort(a == null ? 0 : a.length);
      for (int i = 0; a != null && i < a.length; ++i) {
         dos.writeInt(a[i]);
      }
   }

   private static int[] readInts(DataInputStream dis) throws IOException {
      int[] a = new int[dis.readShort()];
      for (int i = 0; i < a.length; ++i) {
         a[i] = dis.readInt();
      }
      return a.length > 0 ? a : null;
   }

   private static void writeEquipment(DataOutputStream dos, Equipment e) throws IOException {
      dos.writeBoolean(e != null);
      if (e == null) {
         return;
      }
      dos.writeShort(e.itemId);
      dos.writeInt(e.serial);
      dos.writeByte(e.enhanceLevel);
      dos.writeByte(e.dirtyFlag);
      dos.writeByte(e.quality);
      dos.writeByte(e.specialType);
      dos.writeBoolean(e.showRequirements);
      dos.writeShort(e.baseBonus);
      // readEquipment reads these 17 values back by position, so the order must match.
      writeShorts(dos, new short[]{e.strengthBonus, e.constitutionBonus, e.physiqueBonus, e.powerBonus, e.hpBonus,
            e.mpBase, e.speedBase, e.agilityBase, e.criticalBase, e.subStrength, e.subConstitution, e.subPhysique, e.subPower,
            e.thirdStrength, e.thirdConstitution, e.thirdPhysique, e.thirdPower});
      writeShorts(dos, e.stats);
   }

   private static Equipment readEquipment(DataInputStream dis) throws IOException {
      if (!dis.readBoolean()) {
         return null;
      }
      Equipment e = new Equipment();
      e.itemId = dis.readShort();
      e.serial = dis.readInt();
      maxSerial = Math.max(maxSerial, e.serial);
      e.enhanceLevel = dis.readByte();
      e.dirtyFlag = dis.readByte();
      e.quality = dis.readByte();
      e.specialType = dis.readByte();
      e.showRequirements = dis.readBoolean();
      e.baseBonus = dis.readShort();
      short[] b = readShorts(dis);
      e.strengthBonus = b[0];
      e.constitutionBonus = b[1];
      e.physiqueBonus = b[2];
      e.powerBonus = b[3];
      e.hpBonus = b[4];
      e.mpBase = b[5];
      e.speedBase = b[6];
      e.agilityBase = b[7];
      e.criticalBase = b[8];
      e.subStrength = b[9];
      e.subConstitution = b[10];
      e.subPhysique = b[11];
      e.subPower = b[12];
      e.thirdStrength = b[13];
      e.thirdConstitution = b[14];
      e.thirdPhysique = b[15];
      e.thirdPower = b[16];
      e.stats = readShorts(dis);
      return e;
   }

   static boolean saveRecord(int slot) {
      try {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(bos);
         // The summary is written first so initRecords can list saves by reading a single string.
         String summary = party[0].name + " Lv" + party[0].statValues[0];
         dos.writeUTF(summary);
         dos.writeInt(silver);
         dos.writeInt(spiritStones);
         dos.writeInt(insight);
         dos.writeShort(itemCapacity);
         dos.writeShort(bagCapacity);
         writeInts(dos, counters);
         dos.writeShort(currentMap);
         dos.writeShort(currentSpawn);
         dos.writeShort(respawnMap);
         dos.writeShort(respawnSpawn);
         dos.writeShort(itemStacks == null ? 0 : itemStacks.length);
         for (int i = 0; itemStacks != null && i < itemStacks.length; ++i) {
            writeShorts(dos, itemStacks[i]);
         }
         // A flag records whether equipStore exists. Each of its slots is then written as a count
         // followed by its items.
         dos.writeBoolean(equipStore != null);
         for (int i = 0; equipStore != null && i < equipStore.length; ++i) {
            dos.writeShort(equipStore[i] == null ? 0 : equipStore[i].length);
            for (int j = 0; equipStore[i] != null && j < equipStore[i].length; ++j) {
               writeEquipment(dos, equipStore[i][j]);
            }
         }
         // Party size is written as a byte, then each member's id, stats, eight equipment slots,
         // skills and statSources.
         dos.writeByte(party.length);
         for (int i = 0; i < party.length; ++i) {
            MapActor a = party[i];
            dos.writeShort(a.id);
            dos.writeBoolean(a.statsReady);
            writeInts(dos, a.statValues);
            writeInts(dos, a.extraStatValues);
            // All eight equipment slots are written, with empty ones as a false flag.
            for (int j = 0; j < 8; ++j) {
               writeEquipment(dos, a.equipment == null ? null : a.equipment[j]);
            }
            dos.writeByte(a.skills == null ? 0 : a.skills.length);
            for (int j = 0; a.skills != null && j < a.skills.length; ++j) {
               a.skills[j].save(dos);
            }
            // statSources are saved as pairs of state and level.
            dos.writeByte(a.statSources == null ? 0 : a.statSources.length);
            for (int j = 0; a.statSources != null && j < a.statSources.length; ++j) {
               dos.writeByte(a.statSources[j].state);
               dos.writeShort(a.statSources[j].level);
            }
         }
         // Artifacts are stored by id with their progress only. Names and bonuses come from
         // artifact.txt on load.
         dos.writeByte(godWeapons == null ? 0 : godWeapons.length);
         for (int i = 0; godWeapons != null && i < godWeapons.length; ++i) {
            dos.writeShort(godWeapons[i].id);
            dos.writeBoolean(godWeapons[i].active);
            dos.writeByte(godWeapons[i].owner);
            dos.writeByte(godWeapons[i].level);
            dos.writeInt(godWeapons[i].exp);
         }
         // The task data, obtained ids and blocked pairs follow in the same order loadRecord reads
         // them.
         Task.save(dos);
         writeShorts(dos, obtainedIds);
         dos.writeShort(blockedPairs == null ? 0 : blockedPairs.length);
         for (int i = 0; blockedPairs != null && i < blockedPairs.length; ++i) {
            writeShorts(dos, blockedPairs[i]);
         }
         boolean written = writeRecord(2 + slot, bos.toByteArray());
         if (saveSlots == null) {
            initRecords();
         }
         // saveSlots is updated only when the record was written.
         if (written) {
            saveSlots[slot] = summary;
         }
         // The shop state is saved whatever the result of the slot write.
         ItemShop.saveState();
         return written;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   // saveRecord 的逆过程
   static boolean loadRecord(int slot) {
      // A missing or empty record returns false before reset runs, leaving the current game
      // untouched.
      byte[] data = readRecord(2 + slot);
      if (data == null) {
         return false;
      }
      // reset runs first, so the artifacts and collections start from their defaults before the
      // saved values are applied.
      reset();
      try {
         DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
         dis.readUTF();
         silver = dis.readInt();
         spiritStones = dis.readInt();
         insight = dis.readInt();
         itemCapacity = dis.readShort();
         bagCapacity = dis.readShort();
         int[] saved = readInts(dis);
         // Copies at most counters.length values, so a shorter saved array leaves the remaining
         // counters at 0.
         System.arraycopy(saved, 0, counters, 0, Math.min(saved.length, counters.length));
         currentMap = dis.readShort();
         currentSpawn = dis.readShort();
         respawnMap = dis.readShort();
         respawnSpawn = dis.readShort();
         for (int i = dis.readShort(); i > 0; --i) {
            itemStacks = TextUtil.append(itemStacks, readShorts(dis));
         }
         // maxSerial restarts at 0, and readEquipment raises it for every item read.
         maxSerial = 0;
         // The eight slots are rebuilt in order, each from its saved count.
         equipStore = dis.readBoolean() ? new Equipment[8][] : null;
         for (int i = 0; equipStore != null && i < equipStore.length; ++i) {
            for (int j = dis.readShort(); j > 0; --j) {
               equipStore[i] = appendEquipment(equipStore[i], readEquipment(dis));
            }
         }
         party = new MapActor[dis.readByte()];
         for (int i = 0; i < party.length; ++i) {
            // Heroes are rebuilt without initial skills and then overwritten from the save. An id
            // missing from role.txt makes createHero return null, so the next line throws and the
            // catch returns false.
            MapActor a = party[i] = createHero(dis.readShort(), false);
            a.statsReady = dis.readBoolean();
            a.statValues = readInts(dis);
            a.extraStatValues = readInts(dis);
            for (int j = 0; j < 8; ++j) {
               a.equipment[j] = readEquipment(dis);
            }
            // The skill count is a byte, and each Skill reads its own fields.
            a.skills = new Skill[dis.readByte()];
            for (int j = 0; j < a.skills.length; ++j) {
               (a.skills[j] = new Skill()).load(dis);
            }
            // Every saved pair is read to keep the stream aligned, but only pairs that fit the
            // hero's statSources are applied.
            for (int j = 0, n = dis.readByte(); j < n; ++j) {
               byte state = dis.readByte();
               short level = dis.readShort();
               if (a.statSources != null && j < a.statSources.length) {
                  a.statSources[j].state = state;
                  a.statSources[j].level = level;
               }
            }
         }
         for (int i = dis.readByte(); i > 0; --i) {
            short id = dis.readShort();
            boolean active = dis.readBoolean();
            byte owner = dis.readByte();
            byte level = dis.readByte();
            int exp = dis.readInt();
            // Saved artifacts are matched by id. Entries whose id is not in artifact.txt are read
            // and ignored.
            for (int j = 0; godWeapons != null && j < godWeapons.length; ++j) {
               if (godWeapons[j].id == id) {
                  godWeapons[j].active = active;
                  godWeapons[j].owner = owner;
                  godWeapons[j].level = level;
                  godWeapons[j].exp = exp;
                  // levelUp recomputes the bonuses for the restored level and also applies any
                  // levels the saved exp already covers.
                  godWeapons[j].levelUp();
               }
            }
         }
         Task.load(dis);
         obtainedIds = readShorts(dis);
         for (int i = dis.readShort(); i > 0; --i) {
            blockedPairs = TextUtil.append(blockedPairs, readShorts(dis));
         }
         // Calls Equipment.nextId until it reaches maxSerial, the highest saved serial.
         while (Equipment.nextId() < maxSerial) {
         }
         // Recomputes suit effects and clamps hp and mp once all equipment is restored.
         refreshParty(party);
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }
}
