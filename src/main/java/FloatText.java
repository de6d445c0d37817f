/*
 * Each draw() paints the text with a one-pixel outline at y minus rise, then raises it 2 pixels.
 * alive turns false once rise reaches 30. The type argument is not stored, and setColors may be
 * called at any time to change the white default fill.
 */
import javax.microedition.lcdui.Graphics;

// A battle number (damage, healing) rising from where it appeared, gone after 15 draws.
public class FloatText {
   boolean alive = true;
   private String text;
   private int x;
   private int y;
   private int rise;
   private int fill = 0xFFFFFF;
   private int outline;

   public FloatText(String text, int x, int y, int type) {
      this.text = text;
      this.x = x;
      this.y = y;
   }

   public void setColors(int fill, int outline) {
      this.fill = fill;
      this.outline = outline;
   }

   public void draw(Graphics g, int anchor) {
      TextUtil.drawOutlinedString(g, this.text, this.x, this.y - this.rise, this.fill, this.outline, anchor);
      this.rise += 2;
      if (this.rise >= 30) {
         this.alive = false;
      }
   }
}
