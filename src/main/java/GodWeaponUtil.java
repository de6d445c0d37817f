/*
 * Keeps static flags for map input lock and battle state, a locked tile record, and two frame
 * counters that animate a vignette and a pulsing glow. Each draw call advances its own counter,
 * and the reset methods restart the animations.
 */
import javax.microedition.lcdui.Graphics;

// 附体/骑乘状态与光晕绘制
public final class GodWeaponUtil {
   static boolean lockActive;    // 锁住地图输入
   static boolean battleFlag;
   static boolean battleStarted;
   static short[] lockedTile;    // {x,y,id}
   private static int vignetteTick;
   private static int glowTick;

   static void lockTile(int x, int y, int id) {
      // Locking the same x, y and id again clears the lock; any other tile replaces it.
      if (lockedTile != null && lockedTile[0] == x && lockedTile[1] == y && lockedTile[2] == id) {
         lockedTile = null;
      } else {
         lockedTile = new short[]{(short) x, (short) y, (short) id};
      }
   }

   static void resetVignette() {
      vignetteTick = 0;
   }

   static void resetHighlight() {
      glowTick = 0;
   }

   // 渐晕：边缘密、向内渐疏的暗框，n 为宽度，a 为起始间距，b 为间距增量
   static void drawVignette(Graphics g, int x, int y, int w, int h, int n, int a, int b) {
      // The edge width starts at 2n and shrinks by one per call until it reaches n, then stays
      // there until resetVignette; with n=4 the widths are 8, 7, 6, 5, 4, 4 and so on.
      int edge = n + (vignetteTick < n ? n - vignetteTick++ : 0);
      g.setColor(0);
      for (int i = 0; i < edge && 2 * i < w && 2 * i < h; i += Math.max(1, a + i * b / edge)) {
         g.drawRect(x + i, y + i, w - 2 * i - 1, h - 2 * i - 1);
      }
   }

   // 光晕：n 层明暗交替的框，a,b 为内外偏移
   static void drawHighlight(Graphics g, int x, int y, int w, int h, int n, int a, int b) {
      // The tick cycles from 0 to 2n-1, so level rises and falls; with n=3 successive calls give
      // levels 1, 2, 3, 2, 1, 0.
      glowTick = (glowTick + 1) % (n * 2);
      int level = glowTick < n ? glowTick : n * 2 - glowTick;
      for (int i = 0; i < n; ++i) {
         // The layer whose index equals level is at full brightness 255, and each step away from
         // it drops by 255/n.
         int c = 255 - Math.abs(i - level) * 255 / n;
         g.setColor(c << 16 | c << 8 | c / 4);
         g.drawRect(x - a - i, y - b - i, w + 2 * (a + i) - 1, h + 2 * (b + i) - 1);
      }
   }
}
