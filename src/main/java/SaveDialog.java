import javax.microedition.lcdui.Graphics;

// Saves record index on a thread of its own; the menu shows it (and ignores keys) until it is done.
public class SaveDialog extends BackgroundView {
   byte style;
   byte index;

   public void open() {
      new Thread(this).start();
   }

   /**
    * Runs off the UI thread. The overlay is cleared before the message so the menu takes keys
    * again, and either outcome is reported.
    */
   public void run() {
      boolean saved = GameData.saveRecord(this.index);
      Game.session.menu.overlay = null;
      Game.instance.showMessage(saved ? "储存成功" : "储存失败", true);
   }

   public void paint(Graphics g) {
      int width = TextUtil.font.stringWidth("正在储存…") + 32;
      int height = TextUtil.fontHeight + 24;
      int x = (Game.instance.screenWidth - width) / 2;
      int y = (Game.instance.screenHeight - height) / 2;
      MenuScreen.drawPanel(g, x, y, width, height);
      TextUtil.drawOutlinedString(g, "正在储存…", Game.instance.screenWidth / 2, y + 12, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
   }
}
