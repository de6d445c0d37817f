/*
 * Simulates snow inside a rectangle; init() must run before paint() so that the arrays exist.
 * init() gives each flake a random position, a size of 1 to 2 pixels and a fall speed of 1 to 3.
 * Each paint() draws every flake and then moves it, so the motion advances once per repaint. A
 * flake that falls below the area or drifts past a side restarts on the top edge at a random x.
 */
import javax.microedition.lcdui.Graphics;

// Snow over a chapter page: white flakes falling with some drift, back at the top once they leave the area.
public class SnowEffect {
   private int x;
   private int y;
   private int width;
   private int height;
   private short[] flakeX;
   private short[] flakeY;
   private byte[] sizes;
   private byte[] speeds;

   public void init(int x, int y, int width, int height, int count) {
      this.x = x;
      this.y = y;
      // Width and height are kept at least 1 so the modulo below never divides by zero.
      this.width = Math.max(1, width);
      this.height = Math.max(1, height);
      this.flakeX = new short[count];
      this.flakeY = new short[count];
      this.sizes = new byte[count];
      this.speeds = new byte[count];
      for (int i = 0; i < count; ++i) {
         // nextInt() % width can be negative, so Math.abs gives 0..width-1.
         this.flakeX[i] = (short) (x + Math.abs(Game.random.nextInt() % this.width));
         this.flakeY[i] = (short) (y + Math.abs(Game.random.nextInt() % this.height));
         this.sizes[i] = (byte) (1 + Math.abs(Game.random.nextInt() % 2));
         this.speeds[i] = (byte) (1 + Math.abs(Game.random.nextInt() % 3));
      }
   }

   public void paint(Graphics g) {
      g.setColor(0xFFFFFF);
      for (int i = 0; this.flakeX != null && i < this.flakeX.length; ++i) {
         g.fillRect(this.flakeX[i], this.flakeY[i], this.sizes[i], this.sizes[i]);
         // nextInt() % 2 is -1, 0 or 1, a sideways drift of at most one pixel.
         this.flakeX[i] += Game.random.nextInt() % 2;
         this.flakeY[i] += this.speeds[i];
         if (this.flakeY[i] > this.y + this.height || this.flakeX[i] < this.x || this.flakeX[i] > this.x + this.width) {
            this.flakeX[i] = (short) (this.x + Math.abs(Game.random.nextInt() % this.width));
            this.flakeY[i] = (short) this.y;
         }
      }
   }
}
