// 敌人表（静态）与一个敌人的战斗数据（MapActor.owner）
public final class EnemyTable {
   /**
    * All static tables are parallel arrays indexed by row position from load(), not by enemy id;
    * indexOf maps an id to that position.
    */
   static short[] ids;
   static String[] names;
   static String[] files;            // /enemy/ 下的 .png 或 .av
   static int[][] statTable;
   static byte statCount = 10;
   static short[][] itemDropTable;
   static short[][] itemRateTable;   // 千分率
   static short[][] equipDropTable;
   static short[][] equipRateTable;
   /**
    * Each row holds {skill id, chance} pairs, null when the column is 0 or absent.
    */
   static short[][][] skillTable;    // {技能id,几率%}
   static String attackScript;
   int[] stats;                      // 0 生命,1 生命上限,2 法力,3 法力上限,4 攻击,5 防御,6 速度,7 经验,8 银两,9 等级
   short[] itemDrops;
   short[] itemRates;
   short[] equipDrops;
   short[] equipRates;
   short[][] skills;

   /**
    * Runs once: while ids is non-null later calls return early, so unload() must run before a
    * reload can happen. A missing file or section gives zero-length tables.
    */
   static void load() {
      if (ids != null) {
         return;
      }
      String text = TextUtil.readText("/bin/enemy.txt");
      // enemy.txt 列：id, 名称, 文件, hp,maxHp,mp,maxMp,atk,def,spd,exp,silver,lvl, 物品掉落 id,‰|… 或 0, 装备掉落 id,‰|… 或 0, 技能 id,%|… 或 0
      String[][] rows = TextUtil.parseSection(text, "enemy:", "end", null, "\t");
      int n = rows == null ? 0 : rows.length;
      ids = new short[n];
      names = new String[n];
      files = new String[n];
      statTable = new int[n][];
      itemDropTable = new short[n][];
      itemRateTable = new short[n][];
      equipDropTable = new short[n][];
      equipRateTable = new short[n][];
      skillTable = new short[n][][];
      for (int i = 0; i < n; ++i) {
         ids[i] = TextUtil.parseShort(rows[i][0]);
         names[i] = rows[i][1];
         files[i] = rows[i][2];
         statTable[i] = new int[statCount];
         int[][] stats = TextUtil.parseIntTable(rows[i][3], "|", ",");
         // Stats come from the first '|' group of column 3; missing entries stay 0 and values past
         // statCount are ignored.
         for (int j = 0; stats != null && j < stats[0].length && j < statCount; ++j) {
            statTable[i][j] = stats[0][j];
         }
         // Drop pairs are split into matching id and rate arrays; a column with no valid pair
         // leaves both null.
         short[][] drops = pairs(rows[i], 4);
         for (int j = 0; drops != null && j < drops.length; ++j) {
            itemDropTable[i] = TextUtil.append(itemDropTable[i], drops[j][0]);
            itemRateTable[i] = TextUtil.append(itemRateTable[i], drops[j][1]);
         }
         drops = pairs(rows[i], 5);
         for (int j = 0; drops != null && j < drops.length; ++j) {
            equipDropTable[i] = TextUtil.append(equipDropTable[i], drops[j][0]);
            equipRateTable[i] = TextUtil.append(equipRateTable[i], drops[j][1]);
         }
         skillTable[i] = pairs(rows[i], 6);
      }
      // The attack section is kept as raw text, and unload() does not clear it.
      attackScript = TextUtil.extractSection(text, "attack:", "attackEnd");
   }

   /**
    * Parses an 'id,value|id,value' cell into pairs, keeping only groups with at least two numbers
    * and a positive id, so a plain 0 yields null. E.g. '12,300|0|5,50' gives {12,300},{5,50}.
    */
   private static short[][] pairs(String[] row, int col) {
      short[][] list = null;
      short[][] cells = row.length > col ? TextUtil.parseShortMatrix(row[col], "|", ",") : null;
      for (int i = 0; cells != null && i < cells.length; ++i) {
         if (cells[i] != null && cells[i].length >= 2 && cells[i][0] > 0) {
            list = TextUtil.append(list, cells[i]);
         }
      }
      return list;
   }

   static void unload() {
      ids = null;
      names = null;
      files = null;
      statTable = null;
      itemDropTable = null;
      itemRateTable = null;
      equipDropTable = null;
      equipRateTable = null;
      skillTable = null;
   }

   /**
    * Linear search over ids; returns -1 when the id is absent or the tables are unloaded.
    */
   static short indexOf(int id) {
      for (short i = 0; ids != null && i < ids.length; ++i) {
         if (ids[i] == id) {
            return i;
         }
      }
      return -1;
   }
}
