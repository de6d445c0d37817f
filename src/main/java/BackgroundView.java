/*
 * Draws the loading screen and runs title loading in the background. The first run() call resets
 * the progress counter and starts a worker thread on this same object. That thread's run() then
 * finds loader already set and calls the title's loadResources(). paint() only reads
 * Animation.loadProgress, so it can be called while loading goes on.
 */
import javax.microedition.lcdui.Graphics;

// The loading screen: a progress bar of Animation.loadProgress; run() loads the title resources on a thread of its own.
public class BackgroundView implements Runnable {
   private Thread loader;

   public void run() {
      if (this.loader == null) {
         Animation.loadProgress = 0;
         this.loader = new Thread(this);
         this.loader.start();
         return;
      }
      Game.instance.title.loadResources();
   }

   public void paint(Graphics g) {
      int width = Game.instance.screenWidth;
      int height = Game.instance.screenHeight;
      int barWidth = width * 2 / 3;
      int barX = (width - barWidth) / 2;
      int barY = height / 2 + TextUtil.fontHeight;
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      g.setColor(0xFFFFFF);
      g.drawString("载入中…", width / 2, height / 2, Graphics.BOTTOM | Graphics.HCENTER);
      g.drawRect(barX, barY, barWidth, 6);
      // Progress is clamped to 0..100 before scaling, e.g. barWidth 160 at progress 50 fills
      // 157*50/100 = 78 pixels.
      g.fillRect(barX + 2, barY + 2, (barWidth - 3) * Math.max(0, Math.min(Animation.loadProgress, 100)) / 100, 3);
   }
}
