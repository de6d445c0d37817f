/*
 * Keeps a list of layout items and turns it into wrapped, pageable lines. The add methods append
 * one entry to itemPayloads, itemParams and itemKinds, keeping the three the same length, and set
 * laidOut to -1. update() runs layout() again whenever laidOut differs from the item count.
 * layout() walks the items once, filling lines, lineWidths and lineHeights in step, then derives
 * visibleLines and clamps topLine. drawLine() renders one line from its placements, paint() stacks
 * a page of lines from topLine, and handleKey() moves a page at a time; every reader reaches the
 * lines through totalLines() or update(), so the layout is current first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Wrapped rich text with paging. Items (text runs, images, digit strips, spaces, breaks) flow left to right
 * and wrap at the width; a line is as high as its tallest item.
 * Markup in texts: <n>..</> palette colour Counter.colors[n], <0xRRGGBB>..</>, <0xAAAAAA-0xBBBBBB>..</> (two-tone).
 */
public class TextBox {
   /**
    * Kind codes kept in itemKinds. A BREAK carries {gap, forced}: forced 1 closes even an empty
    * line, 0 closes only a line with placements.
    */
   static final int TEXT = 0, BREAK = 1, IMAGE = 2, SPACE = 3, DIVIDER = 4, ANCHOR = 5, DIGITS = 6;
   int x;
   int y;
   int width;
   int height;
   int marginX;
   int marginY;
   /**
    * Set by layout(): all lines when their total height fits in height, otherwise height divided
    * by the tallest line, at least 1.
    */
   int visibleLines;
   // the items, one entry each: payload (String, Image, Image[] or null), parameters, kind
   Vector itemPayloads;
   /**
    * Per kind: TEXT {upper colour, lower colour}, BREAK {gap, forced}, IMAGE {frame width, frame
    * height, frame}, SPACE {pixels}, DIGITS {minimum width}, ANCHOR {anchor}, DIVIDER none.
    */
   int[][] itemParams;
   short[] itemKinds;
   private int topLine;
   /**
    * Item count the lines were built for; no count is ever -1, so -1 forces the next update() to
    * lay out again.
    */
   private int laidOut = -1;
   /**
    * One int[] per line, four ints per placement: item index, start and end character (TEXT only),
    * and x offset from the line's left edge.
    */
   private Vector lines;
   private short[] lineWidths;
   private short[] lineHeights;

   /**
    * Creating the Vector clears both arrays with it, so index i of all three describes the same
    * item.
    */
   private void add(int kind, Object payload, int[] params) {
      if (this.itemPayloads == null) {
         this.itemPayloads = new Vector();
         this.itemParams = null;
         this.itemKinds = null;
      }
      this.itemPayloads.addElement(payload);
      this.itemParams = TextUtil.append(this.itemParams, params);
      this.itemKinds = TextUtil.append(this.itemKinds, kind);
      this.laidOut = -1;
   }

   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public void setSize(int width, int height) {
      // Only a real change drops the layout, since wrapping depends on width and visibleLines on
      // height; position and margins only shift drawing.
      if (width != this.width || height != this.height) {
         this.width = width;
         this.height = height;
         this.laidOut = -1;
      }
   }

   public void setMargins(int marginX, int marginY) {
      this.marginX = marginX;
      this.marginY = marginY;
   }

   // a paragraph: starts on a new line, split into lines at sep (null: not split)
   public void addText(String text, String sep, int color) {
      if (text == null) {
         return;
      }
      // A plain break first, so the paragraph starts a fresh line without adding a blank one when
      // the current line is already empty.
      this.add(BREAK, null, new int[]{0, 0});
      for (int from = 0; ; ) {
         int to = sep == null || sep.length() == 0 ? -1 : text.indexOf(sep, from);
         this.addText(text.substring(from, to < 0 ? text.length() : to), color);
         // Each piece ends with a forced break, so an empty piece still gives a blank line: "a||b"
         // with sep "|" yields lines a, blank, b.
         this.add(BREAK, null, new int[]{0, 1});
         if (to < 0) {
            return;
         }
         from = to + sep.length();
      }
   }

   public void addTexts(String[] texts, String sep, int color) {
      for (int i = 0; texts != null && i < texts.length; ++i) {
         this.addText(texts[i], sep, color);
      }
   }

   // inline text with markup
   public void addText(String text, int color) {
      // A closing tag resets both colours to color, not to an outer tag's colours, so tags do not
      // nest.
      int first = color;
      int second = color;
      StringBuffer run = new StringBuffer();
      for (int i = 0; text != null && i < text.length(); ++i) {
         char c = text.charAt(i);
         // A '<' with no later '>', or a tag parseTag rejects, stays in the text as ordinary
         // characters.
         int end = c == '<' ? text.indexOf('>', i) : -1;
         int[] colors = end < 0 ? null : parseTag(text.substring(i + 1, end), color);
         if (colors != null) {
            // The run before the tag is flushed in the old colours: "a<1>b</>c" gives "a" in
            // color, "b" in Counter.colors[1], "c" in color.
            this.addGradientText(run.toString(), first, second);
            run.setLength(0);
            first = colors[0];
            second = colors[1];
            i = end;
         } else if (c != '\r') {
            run.append(c);
         }
      }
      this.addGradientText(run.toString(), first, second);
   }

   /**
    * Returns {upper, lower} or null. "0xFF0000-0x0000FF" reads the second number from three
    * characters past the dash, skipping "-0x". Bad hex, hex too large for an int, or a palette
    * index outside Counter.colors throws and yields null.
    */
   private static int[] parseTag(String tag, int color) {
      try {
         if (tag.equals("/")) {
            return new int[]{color, color};
         }
         if (tag.startsWith("0x")) {
            int dash = tag.indexOf('-');
            int first = Integer.parseInt(tag.substring(2, dash < 0 ? tag.length() : dash), 16);
            return new int[]{first, dash < 0 ? first : Integer.parseInt(tag.substring(dash + 3), 16)};
         }
         int n = Integer.parseInt(tag);
         return new int[]{Counter.colors[n], Counter.colors[n]};
      } catch (Exception e) {
         return null;
      }
   }

   // text drawn with its upper half in color1 and its lower half in color2
   public void addGradientText(String text, int color1, int color2) {
      if (text != null && text.length() > 0) {
         this.add(TEXT, text, new int[]{color1, color2});
      }
   }

   public void addImage(Image image, int frameWidth, int frameHeight, int frame) {
      if (image != null && frameWidth > 0 && frameHeight > 0) {
         this.add(IMAGE, image, new int[]{frameWidth, frameHeight, frame});
      }
   }

   // digits of a sheet (frame = index - 1) in a slot at least minWidth wide
   public void addDigits(Image sheet, int frameWidth, int frameHeight, short[] indices, int minWidth) {
      if (sheet == null || indices == null || frameWidth <= 0 || frameHeight <= 0) {
         return;
      }
      // Frames run row by row: a 50-pixel sheet with frameWidth 10 has 5 columns, so index 7 is
      // frame 6, cut from x 10, y frameHeight.
      int columns = Math.max(1, sheet.getWidth() / frameWidth);
      Image[] digits = new Image[indices.length];
      for (int i = 0; i < indices.length; ++i) {
         int frame = indices[i] - 1;
         // Index 0 and frames below the last full row leave a null entry, which takes no room and
         // is not drawn.
         if (frame >= 0 && (frame / columns + 1) * frameHeight <= sheet.getHeight()) {
            digits[i] = Image.createImage(sheet, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight, 0);
         }
      }
      this.add(DIGITS, digits, new int[]{minWidth});
   }

   public void addSpace(int pixels) {
      this.add(SPACE, null, new int[]{pixels});
   }

   // ends the current line (nothing if it is empty); gap adds to its height
   public void endLine(int gap) {
      // The gap joins the line's height, and drawLine() centres items in that height, so a gap of
      // 6 lowers the line's items by 3 pixels.
      this.add(BREAK, null, new int[]{gap, 0});
   }

   public void addDivider() {
      this.add(DIVIDER, null, new int[0]);
   }

   // 8 (Graphics.RIGHT): the rest of the current line is right-aligned; any other value: left
   public void setAnchor(int anchor) {
      // closeLine() clears the anchor, so it only affects the line it is in.
      this.add(ANCHOR, null, new int[]{anchor});
   }

   /**
    * TEXT is measured per character in layout(), so it reports 0 here. DIGITS take the sum of
    * their present digits but at least minWidth: three 8-pixel digits with minWidth 30 take 30.
    */
   private int itemWidth(int item) {
      int[] p = this.itemParams[item];
      switch (this.itemKinds[item]) {
         case IMAGE:
         case SPACE:
            return p[0];
         case DIGITS:
            Image[] digits = (Image[]) this.itemPayloads.elementAt(item);
            int w = 0;
            for (int i = 0; i < digits.length; ++i) {
               w += digits[i] == null ? 0 : digits[i].getWidth();
            }
            return Math.max(w, p[0]);
         default:
            return 0;
      }
   }

   /**
    * SPACE, BREAK and ANCHOR have no height, so they never raise a line.
    */
   private int itemHeight(int item) {
      switch (this.itemKinds[item]) {
         case TEXT:
            return TextUtil.fontHeight;
         case IMAGE:
            return this.itemParams[item][1];
         case DIVIDER:
            return TextUtil.fontHeight / 2;
         case DIGITS:
            Image[] digits = (Image[]) this.itemPayloads.elementAt(item);
            int h = 0;
            for (int i = 0; i < digits.length; ++i) {
               h = Math.max(h, digits[i] == null ? 0 : digits[i].getHeight());
            }
            return h;
         default:
            return 0;
      }
   }

   // line = placements {item, from, to, x}; pending[0] = right-aligned from placement n (-1 none), [1] x, [2] height
   private int[] closeLine(int[] line, int[] pending, int gap) {
      // With width 100, content 60 and pending[0] 1, every placement from the second on moves
      // right by 40.
      if (pending[0] >= 0) {
         for (int i = pending[0] * 4; i < line.length; i += 4) {
            line[i + 3] += this.width - pending[1];
         }
      }
      this.lines.addElement(line);
      // An anchored line is recorded as at least the full width, so drawLine()'s RIGHT and HCENTER
      // measure from the box edge.
      this.lineWidths = TextUtil.append(this.lineWidths, pending[0] >= 0 ? Math.max(this.width, pending[1]) : pending[1]);
      // A line without height, even an empty one, still gets one font height, plus the gap.
      this.lineHeights = TextUtil.append(this.lineHeights, (pending[2] > 0 ? pending[2] : TextUtil.fontHeight) + gap);
      pending[0] = -1;
      pending[1] = 0;
      pending[2] = 0;
      return new int[0];
   }

   /**
    * Appends a placement at the running width pending[1], then advances it by w and raises the
    * line height to h.
    */
   private static int[] place(int[] line, int[] pending, int item, int from, int to, int w, int h) {
      int[] grown = new int[line.length + 4];
      System.arraycopy(line, 0, grown, 0, line.length);
      grown[line.length] = item;
      grown[line.length + 1] = from;
      grown[line.length + 2] = to;
      grown[line.length + 3] = pending[1];
      pending[1] += w;
      pending[2] = Math.max(pending[2], h);
      return grown;
   }

   public void layout() {
      this.lines = new Vector();
      this.lineWidths = null;
      this.lineHeights = null;
      int[] line = new int[0];
      int[] pending = {-1, 0, 0};
      int count = this.itemKinds == null ? 0 : this.itemKinds.length;
      for (int item = 0; item < count; ++item) {
         int kind = this.itemKinds[item];
         int[] p = this.itemParams[item];
         if (kind == BREAK) {
            // Plain breaks close only a line with content, so repeated endLine() calls do not
            // stack blank lines.
            if (p[1] == 1 || line.length > 0) {
               line = this.closeLine(line, pending, p[0]);
            }
            continue;
         }
         if (kind == ANCHOR) {
            // Records how many placements came before: those placed after it on this line are
            // right-aligned.
            pending[0] = p[0] == Graphics.RIGHT ? line.length / 4 : -1;
            continue;
         }
         if (kind == DIVIDER) {
            // Ends any line in progress, then places the divider alone at x 0 across the full
            // width and closes that line at once.
            if (line.length > 0) {
               line = this.closeLine(line, pending, 0);
            }
            line = this.closeLine(place(line, pending, item, 0, 0, this.width, this.itemHeight(item)), pending, 0);
            continue;
         }
         if (kind != TEXT) {
            int w = this.itemWidth(item);
            // Wraps before an item that would cross the width unless the line is empty; a wider
            // item then overflows a line of its own.
            if (line.length > 0 && pending[1] + w > this.width) {
               line = this.closeLine(line, pending, 0);
            }
            line = place(line, pending, item, 0, 0, w, this.itemHeight(item));
            continue;
         }
         String text = (String) this.itemPayloads.elementAt(item);
         for (int from = 0; from < text.length(); ) {
            if (text.charAt(from) == '\n') {
               line = this.closeLine(line, pending, 0);
               ++from;
               continue;
            }
            int to = from;
            int w = 0;
            // Greedy fill, ignoring word boundaries: width 30, 6-pixel characters and 12 pixels
            // used fit three characters (12 + 18 = 30); a fourth would reach 36.
            while (to < text.length() && text.charAt(to) != '\n'
                  && pending[1] + w + TextUtil.font.charWidth(text.charAt(to)) <= this.width) {
               w += TextUtil.font.charWidth(text.charAt(to++));
            }
            // An occupied line is closed and the character retried; on an empty line one character
            // is taken anyway, so a character wider than the box cannot loop forever.
            if (to == from) {
               if (line.length > 0) {
                  line = this.closeLine(line, pending, 0);
                  continue;
               }
               w = TextUtil.font.charWidth(text.charAt(to++));
            }
            line = place(line, pending, item, from, to, w, TextUtil.fontHeight);
            // Stopping short at something other than a newline means the width ran out, so the
            // line closes; otherwise it stays open for the next item.
            if (to < text.length() && text.charAt(to) != '\n') {
               line = this.closeLine(line, pending, 0);
            }
            from = to;
         }
      }
      if (line.length > 0) {
         this.closeLine(line, pending, 0);
      }
      // Set before the loops below, because totalLines() and contentHeight() call update(), which
      // would otherwise start layout() again.
      this.laidOut = count;
      int tallest = TextUtil.fontHeight;
      for (int i = 0; i < this.totalLines(); ++i) {
         tallest = Math.max(tallest, this.lineHeights[i]);
      }
      // Height 100, content 140 high and a tallest line of 20 give 5 lines per page.
      this.visibleLines = this.contentHeight() <= this.height ? this.totalLines() : Math.max(1, this.height / tallest);
      // Pulls the old position back so the last page stays full: 12 lines, 5 visible and topLine
      // 10 become 7.
      this.topLine = Math.max(0, Math.min(this.topLine, this.totalLines() - this.visibleLines));
   }

   private void update() {
      if (this.laidOut != (this.itemKinds == null ? 0 : this.itemKinds.length)) {
         this.layout();
      }
   }

   public int totalLines() {
      this.update();
      return this.lines.size();
   }

   public int contentHeight() {
      int h = 0;
      for (int i = 0; i < this.totalLines(); ++i) {
         h += this.lineHeights[i];
      }
      return h;
   }

   public short getLineWidth(int line) {
      return line >= 0 && line < this.totalLines() ? this.lineWidths[line] : 0;
   }

   public short getLineHeight(int line) {
      return line >= 0 && line < this.totalLines() ? this.lineHeights[line] : 0;
   }

   // draws one line with its top left at x,y (anchor Graphics.RIGHT / HCENTER: x is its right end / centre)
   public void drawLine(Graphics g, int line, int x, int y, int anchor) {
      if (line < 0 || line >= this.totalLines()) {
         return;
      }
      x -= (anchor & Graphics.RIGHT) != 0 ? this.lineWidths[line] : (anchor & Graphics.HCENTER) != 0 ? this.lineWidths[line] / 2 : 0;
      int[] placements = (int[]) this.lines.elementAt(line);
      for (int i = 0; i < placements.length; i += 4) {
         int item = placements[i];
         int[] p = this.itemParams[item];
         int left = x + placements[i + 3];
         // Items are centred vertically in the line: 12-pixel text in a 20-pixel line starts 4
         // pixels down.
         int top = y + (this.lineHeights[line] - this.itemHeight(item)) / 2;
         switch (this.itemKinds[item]) {
            case TEXT:
               String text = ((String) this.itemPayloads.elementAt(item)).substring(placements[i + 1], placements[i + 2]);
               g.setColor(p[0]);
               if (p[0] == p[1]) {
                  g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
                  break;
               }
               // The caller's clip is saved because clipRect() only narrows it; restoring it
               // between and after the bands keeps the lower band uncut and leaves the caller's
               // clip unchanged.
               int clipX = g.getClipX();
               int clipY = g.getClipY();
               int clipW = g.getClipWidth();
               int clipH = g.getClipHeight();
               g.clipRect(left, top, TextUtil.font.stringWidth(text), TextUtil.fontHeight / 2);
               g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
               g.setClip(clipX, clipY, clipW, clipH);
               g.clipRect(left, top + TextUtil.fontHeight / 2, TextUtil.font.stringWidth(text), TextUtil.fontHeight);
               g.setColor(p[1]);
               g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
               g.setClip(clipX, clipY, clipW, clipH);
               break;
            case IMAGE:
               TextUtil.drawFrame(g, (Image) this.itemPayloads.elementAt(item), p[0], p[1], p[2], left, top, Graphics.TOP | Graphics.LEFT, 0);
               break;
            case DIGITS:
               Image[] digits = (Image[]) this.itemPayloads.elementAt(item);
               for (int d = 0; d < digits.length; ++d) {
                  if (digits[d] != null) {
                     g.drawImage(digits[d], left, top, Graphics.TOP | Graphics.LEFT);
                     left += digits[d].getWidth();
                  }
               }
               break;
            case DIVIDER:
               g.setColor(0x808080);
               // Sits a quarter font height down, the middle of the divider's half-font-height
               // line.
               g.drawLine(left, top + TextUtil.fontHeight / 4, left + this.width - 1, top + TextUtil.fontHeight / 4);
               break;
         }
      }
   }

   // the visible lines from the top line, inside the margins; style 2 adds marks when more lines are above / below
   public void paint(Graphics g, int style) {
      int lineY = this.y + this.marginY;
      for (int line = this.topLine; line < this.totalLines() && line < this.topLine + this.visibleLines; ++line) {
         this.drawLine(g, line, this.x + this.marginX, lineY, 0);
         lineY += this.lineHeights[line];
      }
      if (style == 2) {
         // Marks sit 4 pixels in from the right edge and are drawn over the text.
         int markX = this.x + this.marginX + this.width - 4;
         g.setColor(0xFF0000);
         if (this.topLine > 0) {
            g.fillTriangle(markX, this.y + this.marginY, markX - 4, this.y + this.marginY + 4, markX + 4, this.y + this.marginY + 4);
         }
         if (!this.isFinished()) {
            int bottom = this.y + this.marginY + this.height;
            g.fillTriangle(markX, bottom, markX - 4, bottom - 4, markX + 4, bottom - 4);
         }
      }
   }

   public void paint(Graphics g) {
      this.paint(g, 2);
   }

   // 1 previous page, 6 next page
   public void handleKey(int key) {
      // With 12 lines and 5 per page, DOWN moves topLine 0, 5, 7; UP then gives 2, 0.
      this.update();
      if (key == Canvas.UP) {
         this.topLine = Math.max(0, this.topLine - this.visibleLines);
      } else if (key == Canvas.DOWN) {
         this.topLine = Math.max(0, Math.min(this.topLine + this.visibleLines, this.totalLines() - this.visibleLines));
      }
   }

   public boolean isFinished() {
      return this.totalLines() <= this.topLine + this.visibleLines; // lays out first
   }
}
