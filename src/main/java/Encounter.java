// 一场战斗的设定与结果：outcome 1 胜，-1 败，0 逃跑
public final class Encounter {
   boolean scripted; // 由剧本发起
   boolean loseAllowed;
   boolean noEscape;
   boolean shopLocked;
   byte outcome;

   // 战斗结束：剧本继续执行
   void close(int unused) {
      // Only script-started battles hand control back to the script.
      if (scripted) {
         Game.session.field.scriptRunner.setState(2);
      }
   }
}
