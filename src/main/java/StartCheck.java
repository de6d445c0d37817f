// 开始游戏的许可：游戏已激活（付费点 5）
public final class StartCheck {
   /**
    * Only reads ItemShop.featureOneUnlocked; no other condition applies.
    */
   static boolean isAllowed() {
      return ItemShop.featureOneUnlocked;
   }
}
