/*
 * A meridian (脉) or acupoint (穴位) of a hero (MapActor.statSources); the statics are the meridian chart.
 * Acupoints are raised with 修为 (statValues[27]) and give a stat per level; a meridian levels by itself:
 * its level is the sum of its acupoints' levels. An acupoint opens once the one before it has a level
 * (the first of a meridian at a hero level); ItemShop.rewardFlagA waives that, rewardFlagB doubles the caps.
 */
public class PositionUtil {
   /**
    * Indexed by node id - 1, like NODES.
    */
   private static final String[] NAMES = {
      "任脉", "膻中", "气海", "关元",
      "督脉", "大椎", "命门", "长强"
   };
   // per node id 1..8: x, y (240x320 chart), meridian (0 = is one), stat (see STAT_NAME_INDEXES), per level, cost, cap,
   // node that must have a level first (0 none), hero level needed; up, down, left, right neighbours (0 = stay)
   private static final short[][] NODES = {
      {70, 50, 0, -1, 0, 0, 0, 2, 0, 0, 2, 0, 5},
      {70, 110, 1, 6, 20, 100, 10, 0, 1, 1, 3, 0, 6},
      {70, 170, 1, 0, 2, 150, 10, 2, 1, 2, 4, 0, 7},
      {70, 230, 1, 1, 2, 200, 10, 3, 1, 3, 0, 0, 8},
      {170, 50, 0, -1, 0, 0, 0, 6, 0, 0, 6, 1, 0},
      {170, 110, 5, 4, 2, 150, 10, 0, 10, 5, 7, 2, 0},
      {170, 170, 5, 9, 2, 200, 10, 6, 10, 6, 8, 3, 0},
      {170, 230, 5, 5, 2, 250, 10, 7, 10, 7, 0, 4, 0}
   };
   // stat kinds: strengthStat 力道, constitutionStat 根骨, physiqueStat 体质, powerStat 功力, attackStat 攻击, defenseStat 防御,
   // lifeStat 生命, mpStat 法力, speedStat 速度, agilityStat 身法, criticalStat 致命 (indexes of MapActor.statNames)
   private static final byte[] STAT_NAME_INDEXES = {7, 8, 9, 10, 2, 3, 0, 1, 4, 5, 6};
   /**
    * Rows of {node id, key, target node}. Keys 1, 6, 2 and 5 are read from the up, down, left and
    * right columns, and a 0 neighbour becomes the node itself. For node 1 this gives {1,1,1} and
    * {1,6,2}.
    */
   static byte[][] positionTable;
   short id;
   byte state;
   String name;
   short level;
   int upgradeCost;

   static {
      byte[] keys = {1, 6, 2, 5};
      for (int i = 0; i < NODES.length; ++i) {
         for (int k = 0; k < keys.length; ++k) {
            short to = NODES[i][9 + k];
            positionTable = TextUtil.append(positionTable, new byte[]{(byte) (i + 1), keys[k], (byte) (to > 0 ? to : i + 1)});
         }
      }
   }

   /**
    * id is 1-based (1..8); any other value throws.
    */
   public PositionUtil(int id) {
      this.id = (short) id;
      this.name = NAMES[id - 1];
      // Fixed at creation from column 5; it does not grow with level.
      this.upgradeCost = NODES[id - 1][5];
   }

   // the whole chart for one hero, all at level 0
   public static PositionUtil[] createAll() {
      PositionUtil[] nodes = new PositionUtil[NODES.length];
      for (int i = 0; i < nodes.length; ++i) {
         nodes[i] = new PositionUtil(i + 1);
      }
      return nodes;
   }

   /**
    * Returns null outside 1..8.
    */
   public static short[] nodePosition(int nodeId) {
      return nodeId >= 1 && nodeId <= NODES.length ? new short[]{NODES[nodeId - 1][0], NODES[nodeId - 1][1]} : null;
   }

   // top left of the cursor frame around the node the cursor is on
   public static short[] cursorPosition(int cursor) {
      short[] pos = nodePosition(cursor);
      return pos == null ? null : new short[]{(short) (pos[0] - 12), (short) (pos[1] - 4)};
   }

   // index in hero.statSources of the node under the cursor, -1 if none; brings meridian levels and marks up to date
   public static byte nodeIndex(MapActor hero, int cursor) {
      // Meridian levels are recomputed from their acupoints on every call, so call this before
      // reading a meridian's level. Example: 膻中 3, 气海 1 and 关元 0 give 任脉 4.
      byte index = -1;
      for (byte i = 0; hero.statSources != null && i < hero.statSources.length; ++i) {
         PositionUtil node = hero.statSources[i];
         if (node != null) {
            if (NODES[node.id - 1][2] == 0) {
               node.level = 0;
               for (int j = 0; j < hero.statSources.length; ++j) {
                  if (hero.statSources[j] != null && NODES[hero.statSources[j].id - 1][2] == node.id) {
                     node.level += hero.statSources[j].level;
                  }
               }
            }
            node.state = (byte) (node.level > 0 ? 1 : 0);
            if (node.id == cursor) {
               index = i;
            }
         }
      }
      return index;
   }

   private static short levelOf(MapActor hero, int nodeId) {
      for (int i = 0; hero.statSources != null && i < hero.statSources.length; ++i) {
         if (hero.statSources[i] != null && hero.statSources[i].id == nodeId) {
            return hero.statSources[i].level;
         }
      }
      return 0;
   }

   public boolean isOpened(MapActor hero) {
      short[] node = NODES[this.id - 1];
      // rewardFlagA bypasses both conditions. Otherwise the prerequisite node needs a level and
      // statValues[0] must reach the required hero level. 大椎 needs hero level 10.
      return ItemShop.rewardFlagA
            || (node[7] == 0 || levelOf(hero, node[7]) > 0) && hero.statValues[0] >= node[8];
   }

   // false when the open conditions are unmet (the cost and the cap are checked by the caller)
   public boolean levelUp(MapActor hero) {
      // Only checks the conditions; the caller raises the level.
      return this.isOpened(hero);
   }

   /**
    * A meridian's cap is the sum of its acupoints' caps: 任脉 = 0 + 10 + 10 + 10 = 30, or 60 with
    * rewardFlagB.
    */
   public short getLevelCap() {
      short cap = NODES[this.id - 1][6];
      if (NODES[this.id - 1][2] == 0) {
         for (int i = 0; i < NODES.length; ++i) {
            cap += NODES[i][2] == this.id ? NODES[i][6] : 0;
         }
      }
      return (short) (ItemShop.rewardFlagB ? cap * 2 : cap);
   }

   public boolean isMaxLevel() {
      return this.level >= this.getLevelCap();
   }

   public boolean hasExtraValue() {
      return this.isMaxLevel();
   }

   public void describe(TextBox box, MapActor hero) {
      short[] node = NODES[this.id - 1];
      box.addGradientText(this.name, 16769628, 15626775);
      box.addDivider();
      box.addText("等级：" + this.level + " / " + this.getLevelCap(), null, Counter.colors[0]);
      // Meridians have kind -1 and give no stat themselves.
      if (node[3] >= 0) {
         String stat = MapActor.statNames[STAT_NAME_INDEXES[node[3]]];
         box.addText("每级" + stat + "<1>+" + node[4] + "</>，当前" + stat + "<1>+" + this.level * node[4] + "</>", null, Counter.colors[0]);
         box.addText("升级需" + MapActor.statNames[11] + this.upgradeCost + "点", null, Counter.colors[0]);
      } else {
         box.addText("此脉等级为所有穴位等级的和", null, Counter.colors[0]);
      }
      if (!this.isOpened(hero)) {
         String need = node[7] > 0 ? NAMES[node[7] - 1] + "至少1级" : "";
         if (node[8] > 0) {
            need += (need.length() > 0 ? "，" : "") + "人物" + node[8] + "级";
         }
         box.addText("打通条件：" + need, null, Counter.colors[1]);
      }
   }

   private int stat(int kind) {
      short[] node = NODES[this.id - 1];
      // Only the node's own stat kind counts: 膻中 (kind 6, +20 per level) at level 3 gives 60 to
      // lifeStat.
      return node[3] == kind ? this.level * node[4] : 0;
   }

   public int strengthStat() {
      return this.stat(0);
   }

   public int constitutionStat() {
      return this.stat(1);
   }

   public int physiqueStat() {
      return this.stat(2);
   }

   public int powerStat() {
      return this.stat(3);
   }

   public int attackStat() {
      return this.stat(4);
   }

   public int defenseStat() {
      return this.stat(5);
   }

   public int lifeStat() {
      return this.stat(6);
   }

   public int mpStat() {
      return this.stat(7);
   }

   public int speedStat() {
      return this.stat(8);
   }

   public int agilityStat() {
      return this.stat(9);
   }

   public int criticalStat() {
      return this.stat(10);
   }
}
