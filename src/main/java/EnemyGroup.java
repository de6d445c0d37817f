// 战斗的候选敌人及各自的出现概率
public final class EnemyGroup {
   short[] enemyIds;
   /**
    * Holds each candidate's appearance rate, matched to enemyIds by index.
    */
   short[] enemyRates;
}
