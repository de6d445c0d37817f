// 最近一条奖励通知的类别：1=尊号,2=珍宝,3=事迹,4=任务
public final class Notice {
   /**
    * Static, so only the most recently set category is kept.
    */
   static byte category;
}
