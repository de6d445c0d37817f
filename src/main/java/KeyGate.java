// 菜单的进入方式：enabled = 从菜单首页进入（返回时重新进入首页）；mode = 离开菜单的方式（3 首页，0 系统页）
public final class KeyGate {
   boolean enabled;
   byte mode;

   void setMode(int mode) {
      this.mode = (byte) mode;
   }
}
