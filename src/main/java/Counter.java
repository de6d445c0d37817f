// 文字调色板与神器附体规则
public final class Counter {
   static int[] colors = {0x373737, 0xFF0000, 0x0000C8, 0xFF8000}; // <n> 标记的颜色：0 正文,1 重点,2 说明,3 增益
   static byte count = 1; // 每人可附神器数

   /**
    * Collects the ids of active god weapons whose owner equals heroId, in table order. Returns
    * null, not an empty array, when none match or GameData.godWeapons is null.
    */
   static byte[] weaponsOf(int heroId) {
      byte[] ids = null;
      for (int i = 0; GameData.godWeapons != null && i < GameData.godWeapons.length; ++i) {
         if (GameData.godWeapons[i] != null && GameData.godWeapons[i].active && GameData.godWeapons[i].owner == heroId) {
            ids = TextUtil.append(ids, GameData.godWeapons[i].id);
         }
      }
      return ids;
   }

   /**
    * Treats the null from weaponsOf as zero.
    */
   static int countOf(int heroId) {
      byte[] ids = weaponsOf(heroId);
      return ids == null ? 0 : ids.length;
   }

   static int reductionPercent(int heroId) {
      return 0;
   }
}
