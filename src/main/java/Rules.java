// 战斗规则的附加值
public final class Rules {
   static byte artifactMaxLevel = 10; // 神器等级上限

   static int expBonus() {
      return 0;
   }

   static int dropBonus() {
      return 0;
   }

   /**
    * hpRegen and mpRegen ignore id and both return Task.sumBonus(14) for every party member.
    */
   static int hpRegen(int id) {
      return Task.sumBonus(14);
   }

   static int mpRegen(int id) {
      return Task.sumBonus(14);
   }

   static short reviveChance(int id) {
      return 0;
   }

   static boolean showEnemyInfo() {
      return GameConfig.debug;
   }
}
