/*
 * Holds menu entries in three parallel stores: labels, icons and the values table, all indexed by
 * the same position that addItem appends to. setCellSize and setBounds must be called before
 * paint, because the column count and the number of visible rows come from them. handleKey only
 * moves the cursor. paint clamps the cursor, adjusts offset so the cursor's row is visible, draws
 * the visible cells, and draws a scroll gauge when needed. selectedId and selectedText return 0
 * and null when the cursor is out of range.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A list or an icon grid: columns = width / cell width (at least 1); paint scrolls so that the cursor row shows.
 * Cells narrower than two cell heights are icon slots, wider ones are rows (icon, label, count).
 */
public class ItemMenu {
   static Image cursorImage;
   static Image scrollImage;
   static int scrollTrackColor = 5582599;
   static int scrollThumbColor = 14451759;
   short cursor;
   boolean focused = true;
   int style;
   int columns;
   int layout;
   int rowMode;
   int kind;
   boolean wrap;
   boolean centered;
   boolean scrollable;
   /**
    * Index of the first visible row, updated by paint.
    */
   int offset;
   int scrollX;
   /**
    * Width in pixels of the widest label added so far; clear resets it.
    */
   int itemWidth;
   int extraHeight;
   private Vector labels = new Vector();
   private Vector icons = new Vector();
   private int[][] values; // {frameWidth, frameHeight, frame, id, count, color, quality}
   /**
    * The cell size is kept at 1 or more so that columnCount and paint never divide by zero.
    */
   private int cellWidth = 1;
   private int cellHeight = 1;
   private int x;
   private int y;
   private int width;
   private int height;

   // a slot frame in the given colour
   public static void drawSlot(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color);
      g.drawRoundRect(x, y, width - 1, height - 1, 6, 6);
   }

   public void clear() {
      this.labels.removeAllElements();
      this.icons.removeAllElements();
      this.values = null;
      this.cursor = 0;
      this.offset = 0;
      this.itemWidth = 0;
   }

   public void addItem(String label, Image icon, int frameWidth, int frameHeight, int frame, int id, int count, int color, int quality) {
      this.labels.addElement(label);
      this.icons.addElement(icon);
      // Each values row sits at the same index as its label and icon.
      this.values = TextUtil.append(this.values, new int[]{frameWidth, frameHeight, frame, id, count, color, quality});
      if (label != null) {
         this.itemWidth = Math.max(this.itemWidth, TextUtil.font.stringWidth(label));
      }
   }

   public int size() {
      return this.labels.size();
   }

   public short selectedId() {
      return this.cursor >= 0 && this.cursor < this.size() ? (short) this.values[this.cursor][3] : 0;
   }

   public String selectedText() {
      return this.cursor >= 0 && this.cursor < this.size() ? (String) this.labels.elementAt(this.cursor) : null;
   }

   public void setCellSize(int width, int height) {
      this.cellWidth = Math.max(1, width);
      this.cellHeight = Math.max(1, height);
   }

   public void setBounds(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   private int columnCount() {
      return Math.max(1, this.width / this.cellWidth);
   }

   // 1/6 a row up/down, 2/5 one item back/on; past either end: to the other end with wrap, else stay
   public void handleKey(int key, boolean unused) {
      int count = this.size();
      int step = key == Canvas.UP ? -this.columnCount() : key == Canvas.DOWN ? this.columnCount() : key == Canvas.LEFT ? -1 : key == Canvas.RIGHT ? 1 : 0;
      // An empty menu or any key other than the four directions does nothing; the second parameter
      // is not read.
      if (count <= 0 || step == 0) {
         return;
      }
      int next = this.cursor + step;
      if (next < 0) {
         // With wrap, moving up from the first row goes to the last item; with 4 columns, cursor 1
         // gives -3, which becomes count-1.
         next = this.wrap ? count - 1 : this.cursor;
      } else if (next >= count) {
         // down into a short last row lands on its last item
         next = this.wrap ? 0 : this.cursor / this.columnCount() < (count - 1) / this.columnCount() ? count - 1 : this.cursor;
      }
      this.cursor = (short) next;
   }

   public void paint(Graphics g) {
      int count = this.size();
      if (count <= 0) {
         return;
      }
      int cols = this.columnCount();
      int rows = Math.max(1, this.height / this.cellHeight);
      int totalRows = (count + cols - 1) / cols;
      // The cursor is clamped here because it may be left out of range, for example after the list
      // shrinks.
      this.cursor = (short) Math.max(0, Math.min(this.cursor, count - 1));
      // Scrolls just enough to bring the cursor row into view; with 3 visible rows and 4 columns,
      // cursor 17 is in row 4, so offset 0 becomes 4-3+1=2.
      if (this.cursor / cols < this.offset) {
         this.offset = this.cursor / cols;
      } else if (this.cursor / cols >= this.offset + rows) {
         this.offset = this.cursor / cols - rows + 1;
      }
      // Keeps the last page full; when every row fits, totalRows-rows is negative and offset
      // becomes 0.
      this.offset = Math.max(0, Math.min(this.offset, totalRows - rows));
      // Only cells in the visible rows are drawn.
      for (int i = this.offset * cols; i < count && i < (this.offset + rows) * cols; ++i) {
         int cellX = this.x + i % cols * this.cellWidth;
         int cellY = this.y + (i / cols - this.offset) * this.cellHeight;
         this.paintCell(g, i, cellX, cellY);
         if (i == this.cursor && this.focused) {
            MenuScreen.drawCursor(g, cellX, cellY, this.cellWidth, this.cellHeight);
         }
      }
      // The thumb size is rows*100/totalRows and its position is offset*100/(totalRows-rows); the
      // gauge is drawn only when totalRows > rows, so this divisor is never zero.
      if (this.scrollable && totalRows > rows) {
         GameUi.drawGauge(g, this.x + this.width - 5, this.y, rows * this.cellHeight, scrollTrackColor, scrollThumbColor,
               rows * 100 / totalRows, this.offset * 100 / (totalRows - rows), 3);
      }
   }

   private void paintCell(Graphics g, int i, int cellX, int cellY) {
      int[] v = this.values[i];
      Image icon = (Image) this.icons.elementAt(i);
      String label = (String) this.labels.elementAt(i);
      // A cell narrower than twice its height is drawn as an icon slot (for example 24x24); a
      // wider one, such as 100x20, is drawn as a row.
      if (this.cellWidth < 2 * this.cellHeight) {
         int quality = v[6];
         drawSlot(g, cellX + 1, cellY + 1, this.cellWidth - 2, this.cellHeight - 2,
               quality >= 0 && quality < Equipment.qualityColors.length ? Equipment.qualityColors[quality] : 0x7C6C4C);
         TextUtil.drawFrame(g, icon, v[0], v[1], v[2], cellX + this.cellWidth / 2, cellY + this.cellHeight / 2, Graphics.HCENTER | Graphics.VCENTER, 0);
         if (this.style == 1) {
            TextUtil.drawOutlinedString(g, String.valueOf(v[4]), cellX + this.cellWidth - 2, cellY + this.cellHeight, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.RIGHT);
         }
         return;
      }
      int textX = cellX + 4;
      int textY = cellY + (this.cellHeight - TextUtil.fontHeight) / 2;
      if (icon != null) {
         TextUtil.drawFrame(g, icon, v[0], v[1], v[2], textX, cellY + this.cellHeight / 2, Graphics.LEFT | Graphics.VCENTER, 0);
         // The text is moved past the icon's frame width plus 4 pixels of padding.
         textX += v[0] + 4;
      }
      g.setColor(v[5]);
      if (label != null) {
         if (this.centered) {
            // Centred labels ignore the icon offset and are centred on the whole cell.
            g.drawString(label, cellX + this.cellWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
         } else {
            g.drawString(label, textX, textY, Graphics.TOP | Graphics.LEFT);
         }
      }
      if (this.style == 1) {
         g.drawString(String.valueOf(v[4]), cellX + this.cellWidth - 4, textY, Graphics.TOP | Graphics.RIGHT);
      }
   }
}
