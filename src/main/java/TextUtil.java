/*
 * Shared text and drawing helpers. readText loads a resource, findLine and extractSection locate
 * marked blocks and key lines, split breaks text up, and the parse helpers turn the pieces into
 * numbers and tables. Further helpers grow arrays by one, test rectangle overlap, and draw sprite
 * frames, digit strings and outlined text. Missing input passes along as null rather than
 * throwing, and unparsable numbers become 0.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextUtil {
   public static Font font = Font.getDefaultFont();
   public static short fontHeight = (short) font.getHeight();
   public static short charWidth = (short) font.charWidth('中');

   /**
    * Decodes as UTF-8 and drops a leading byte-order mark; returns null for a missing resource or
    * a decoding failure.
    */
   public static String readText(String path) {
      byte[] data = ImageLoader.loadBytes(path, 0);
      if (data == null) {
         return null;
      }
      try {
         String text = new String(data, "UTF-8");
         return text.length() > 0 && text.charAt(0) == '\ufeff' ? text.substring(1) : text;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Returns the first occurrence at or after from that starts its line, with only spaces or tabs
    * before it, and whose next non-blank character is in next; end of text counts as a newline.
    * E.g. with next "=", key 'hp' matches 'hp = 5' but not 'maxhp=5' or 'hpx=5'.
    */
   private static int findLine(String text, String mark, int from, String next) {
      for (int i = text.indexOf(mark, from); i >= 0; i = text.indexOf(mark, i + 1)) {
         int before = i - 1;
         while (before >= 0 && " \t".indexOf(text.charAt(before)) >= 0) {
            --before;
         }
         int after = i + mark.length();
         while (after < text.length() && " \t".indexOf(text.charAt(after)) >= 0) {
            ++after;
         }
         if ((before < 0 || text.charAt(before) == '\n') && next.indexOf(after == text.length() ? '\n' : text.charAt(after)) >= 0) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Returns the text between a line holding start and the next line holding end, trimmed of line
    * breaks at both ends. With no end line it runs to the end of text; with no start line it
    * returns null. E.g. 'a:\n1\n2\nend' gives '1\n2'.
    */
   public static String extractSection(String text, String start, String end) {
      int from;
      if (text == null || (from = findLine(text, start, 0, "\r\n")) < 0) {
         return null;
      }
      from += start.length();
      int to = findLine(text, end, from, "\r\n");
      if (to < 0) {
         to = text.length();
      }
      while (from < to && (text.charAt(from) == '\r' || text.charAt(from) == '\n')) {
         ++from;
      }
      while (to > from && (text.charAt(to - 1) == '\r' || text.charAt(to - 1) == '\n')) {
         --to;
      }
      return text.substring(from, to);
   }

   /**
    * Splits on every sep and keeps empty pieces, so 'a,,b' gives three parts and 'a,' gives 'a'
    * and ''; null or empty text gives null.
    */
   public static String[] split(String text, String sep) {
      if (text == null || text.length() == 0) {
         return null;
      }
      Vector parts = new Vector();
      int from = 0;
      for (int to; (to = text.indexOf(sep, from)) >= 0; from = to + sep.length()) {
         parts.addElement(text.substring(from, to));
      }
      parts.addElement(text.substring(from));
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }

   /**
    * Returns the trimmed rest of the first line starting with key then '=', which also strips a
    * trailing '\r'; null when the key is absent.
    */
   public static String getString(String text, String key) {
      int at = text == null ? -1 : findLine(text, key, 0, "=");
      if (at < 0) {
         return null;
      }
      int from = text.indexOf('=', at) + 1;
      int to = text.indexOf('\n', from);
      return text.substring(from, to < 0 ? text.length() : to).trim();
   }

   public static byte getByte(String text, String key) {
      return parseByte(getString(text, key));
   }

   public static short getShort(String text, String key) {
      return parseShort(getString(text, key));
   }

   /**
    * Only '1' and 'true' count as true; a missing key is false.
    */
   public static boolean getBoolean(String text, String key) {
      String value = getString(text, key);
      return "1".equals(value) || "true".equals(value);
   }

   public static short[] getShorts(String text, String key) {
      return splitShorts(getString(text, key), ",");
   }

   public static byte[] readBytes(String text, String key) {
      return splitBytes(getString(text, key), ",");
   }

   public static int[] getInts(String text, String key) {
      return splitInts(getString(text, key), ",");
   }

   public static String[] getStrings(String text, String key) {
      return split(getString(text, key), ",");
   }

   public static int getColor(String text, String key) {
      return parseColor(getString(text, key));
   }

   /**
    * Accepts 'r,g,b' with each part masked to 8 bits, hex with a 0x or # prefix, or decimal;
    * anything unparsable gives 0. E.g. '255,128,0' gives 0xFF8000.
    */
   public static int parseColor(String s) {
      short[] rgb = splitShorts(s, ",");
      if (rgb != null && rgb.length >= 3) {
         return (rgb[0] & 255) << 16 | (rgb[1] & 255) << 8 | rgb[2] & 255;
      }
      s = s == null ? "" : s.trim().toLowerCase();
      try {
         return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : s.startsWith("#") ? Integer.parseInt(s.substring(1), 16) : Integer.parseInt(s);
      } catch (Exception e) {
         return 0;
      }
   }

   private static int parseInt(String s) {
      try {
         return Integer.parseInt(s.trim());
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * The narrowing casts keep only the low bits, so parseByte('200') is -56 and
    * parseShort('40000') is -25536.
    */
   public static byte parseByte(String s) {
      return (byte) parseInt(s);
   }

   public static short parseShort(String s) {
      return (short) parseInt(s);
   }

   private static int[] splitInts(String s, String sep) {
      String[] parts = split(s, sep);
      int[] values = parts == null ? null : new int[parts.length];
      for (int i = 0; values != null && i < values.length; ++i) {
         values[i] = parseInt(parts[i]);
      }
      return values;
   }

   /**
    * Each piece is parsed on its own, so an empty piece becomes 0, e.g. '3,,5' gives {3,0,5}.
    */
   public static short[] splitShorts(String s, String sep) {
      String[] parts = split(s, sep);
      short[] values = parts == null ? null : new short[parts.length];
      for (int i = 0; values != null && i < values.length; ++i) {
         values[i] = parseShort(parts[i]);
      }
      return values;
   }

   public static byte[] splitBytes(String s, String sep) {
      String[] parts = split(s, sep);
      byte[] values = parts == null ? null : new byte[parts.length];
      for (int i = 0; values != null && i < values.length; ++i) {
         values[i] = parseByte(parts[i]);
      }
      return values;
   }

   /**
    * Rows may differ in length, and an empty row is null. E.g. '1,2|3' with '|' and ',' gives
    * {{1,2},{3}}.
    */
   public static short[][] parseShortMatrix(String s, String rowSep, String colSep) {
      String[] rows = split(s, rowSep);
      short[][] table = rows == null ? null : new short[rows.length][];
      for (int i = 0; table != null && i < table.length; ++i) {
         table[i] = splitShorts(rows[i], colSep);
      }
      return table;
   }

   public static int[][] parseIntTable(String s, String rowSep, String colSep) {
      String[] rows = split(s, rowSep);
      int[][] table = rows == null ? null : new int[rows.length][];
      for (int i = 0; table != null && i < table.length; ++i) {
         table[i] = splitInts(rows[i], colSep);
      }
      return table;
   }

   /**
    * Breaks at each newline marker or bare '\n', and also before any character that would make the
    * line wider than width in the default font. At least one character stays on each line, and a
    * '\r' left before a break is dropped. E.g. 'ab\n' gives 'ab' and an empty last line.
    */
   public static String[] wrapText(String text, String newline, int width) {
      if (text == null) {
         return null;
      }
      String[] result = null;
      int start = 0;
      for (int i = 0; i <= text.length(); ++i) {
         int skip = i == text.length() ? 1 : text.startsWith(newline, i) ? newline.length() : text.charAt(i) == '\n' ? 1 : 0;
         if (skip > 0) {
            String line = text.substring(start, i);
            result = append(result, line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
            start = i + skip;
            // Rewinds so that the loop's ++i resumes at start, past a marker longer than one
            // character.
            i = start - 1;
         } else if (i > start && font.substringWidth(text, start, i + 1 - start) > width) {
            result = append(result, text.substring(start, i));
            start = i;
         }
      }
      return result;
   }

   /**
    * Skips blank lines. With keySep, each row drops everything up to and including the first
    * keySep; a row without one stays whole, since indexOf gives -1. Cells are then split by colSep
    * and trimmed. Null when the section is missing.
    */
   public static String[][] parseSection(String text, String start, String end, String keySep, String colSep) {
      String[] rows = split(extractSection(text, start, end), "\n");
      String[][] table = null;
      for (int i = 0; rows != null && i < rows.length; ++i) {
         String row = rows[i];
         if (row.trim().length() == 0) {
            continue;
         }
         if (keySep != null) {
            row = row.substring(row.indexOf(keySep) + 1);
         }
         // split returns null for an empty string, so an emptied row becomes one empty cell
         // instead.
         String[] cells = row.length() == 0 ? new String[] {row} : split(row, colSep);
         for (int j = 0; j < cells.length; ++j) {
            cells[j] = cells[j].trim();
         }
         table = append(table, cells);
      }
      return table;
   }

   public static String[][] parseKeyValues(String text, String start, String end, String keySep) {
      return parseSection(text, start, end, keySep, ",");
   }

   /**
    * '\n' never occurs inside a row, so each row stays one cell and this yields one trimmed string
    * per non-blank line.
    */
   public static String[] parseNoteBlocks(String text, String start, String end, String keySep) {
      String[][] rows = parseSection(text, start, end, keySep, "\n");
      String[] notes = rows == null ? null : new String[rows.length];
      for (int i = 0; notes != null && i < notes.length; ++i) {
         notes[i] = rows[i][0];
      }
      return notes;
   }

   /**
    * This helper and those below parse each line of parseNoteBlocks as a single number or a comma
    * list.
    */
   public static short[] parseShortBlocks(String text, String start, String end, String keySep) {
      String[] notes = parseNoteBlocks(text, start, end, keySep);
      short[] values = notes == null ? null : new short[notes.length];
      for (int i = 0; values != null && i < values.length; ++i) {
         values[i] = parseShort(notes[i]);
      }
      return values;
   }

   public static byte[] parseByteSection(String text, String start, String end, String keySep) {
      String[] notes = parseNoteBlocks(text, start, end, keySep);
      byte[] values = notes == null ? null : new byte[notes.length];
      for (int i = 0; values != null && i < values.length; ++i) {
         values[i] = parseByte(notes[i]);
      }
      return values;
   }

   public static int[][] parseIntMatrix(String text, String start, String end, String keySep) {
      String[] notes = parseNoteBlocks(text, start, end, keySep);
      int[][] table = notes == null ? null : new int[notes.length][];
      for (int i = 0; table != null && i < table.length; ++i) {
         table[i] = splitInts(notes[i], ",");
      }
      return table;
   }

   public static short[][] getShortTable(String text, String start, String end, String keySep) {
      String[] notes = parseNoteBlocks(text, start, end, keySep);
      short[][] table = notes == null ? null : new short[notes.length][];
      for (int i = 0; table != null && i < table.length; ++i) {
         table[i] = splitShorts(notes[i], ",");
      }
      return table;
   }

   public static byte[][] readByteTable(String text, String start, String end, String keySep) {
      String[] notes = parseNoteBlocks(text, start, end, keySep);
      byte[][] table = notes == null ? null : new byte[notes.length][];
      for (int i = 0; table != null && i < table.length; ++i) {
         table[i] = splitBytes(notes[i], ",");
      }
      return table;
   }

   /**
    * Every append copies into a new array one longer, so callers must keep the returned array;
    * null counts as empty, e.g. append(null, 7) gives {7}.
    */
   public static short[] append(short[] array, int value) {
      short[] result = new short[array == null ? 1 : array.length + 1];
      if (array != null) {
         System.arraycopy(array, 0, result, 0, array.length);
      }
      result[result.length - 1] = (short) value;
      return result;
   }

   public static byte[] append(byte[] array, int value) {
      byte[] result = new byte[array == null ? 1 : array.length + 1];
      if (array != null) {
         System.arraycopy(array, 0, result, 0, array.length);
      }
      result[result.length - 1] = (byte) value;
      return result;
   }

   public static String[] append(String[] array, String value) {
      String[] result = new String[array == null ? 1 : array.length + 1];
      if (array != null) {
         System.arraycopy(array, 0, result, 0, array.length);
      }
      result[result.length - 1] = value;
      return result;
   }

   public static short[][] append(short[][] array, short[] value) {
      short[][] result = new short[array == null ? 1 : array.length + 1][];
      if (array != null) {
         System.arraycopy(array, 0, result, 0, array.length);
      }
      result[result.length - 1] = value;
      return result;
   }

   public static byte[][] append(byte[][] array, byte[] value) {
      byte[][] result = new byte[array == null ? 1 : array.length + 1][];
      if (array != null) {
         System.arraycopy(array, 0, result, 0, array.length);
      }
      result[result.length - 1] = value;
      return result;
   }

   public static int[][] append(int[][] array, int[] value) {
      int[][] result = new int[array == null ? 1 : array.length + 1][];
      if (array != null) {
         System.arraycopy(array, 0, result, 0, array.length);
      }
      result[result.length - 1] = value;
      return result;
   }

   public static String[][] append(String[][] array, String[] value) {
      String[][] result = new String[array == null ? 1 : array.length + 1][];
      if (array != null) {
         System.arraycopy(array, 0, result, 0, array.length);
      }
      result[result.length - 1] = value;
      return result;
   }

   public static boolean contains(short[] array, int value) {
      for (int i = 0; array != null && i < array.length; ++i) {
         if (array[i] == value) {
            return true;
         }
      }
      return false;
   }

   public static boolean contains(byte[] array, int value) {
      for (int i = 0; array != null && i < array.length; ++i) {
         if (array[i] == value) {
            return true;
         }
      }
      return false;
   }

   /**
    * Removing the only element returns null, and an out-of-range index returns a copy.
    */
   public static short[] removeAt(short[] array, int index) {
      short[] result = null;
      for (int i = 0; array != null && i < array.length; ++i) {
         if (i != index) {
            result = append(result, array[i]);
         }
      }
      return result;
   }

   /**
    * Removes only the first match; with no match, the same array object comes back.
    */
   public static short[] removeValue(short[] array, int value) {
      for (int i = 0; array != null && i < array.length; ++i) {
         if (array[i] == value) {
            return removeAt(array, i);
         }
      }
      return array;
   }

   /**
    * Unlike the short version, this rebuilds the array even without a match, and an array left
    * empty comes back null.
    */
   public static byte[] removeValue(byte[] array, int value) {
      byte[] result = null;
      boolean removed = false;
      for (int i = 0; array != null && i < array.length; ++i) {
         if (!removed && array[i] == value) {
            removed = true;
         } else {
            result = append(result, array[i]);
         }
      }
      return result;
   }

   /**
    * Rectangles that only share an edge don't intersect: (0,0,10,10) and (10,0,5,5) fail 10 < 10.
    */
   public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
   }

   // any rect of a meets any rect of b (x,y,w,h lists; null = none)
   public static boolean intersects(short[] a, short[] b) {
      // A trailing group of fewer than four values is ignored.
      for (int i = 0; a != null && b != null && i < a.length - 3; i += 4) {
         for (int j = 0; j < b.length - 3; j += 4) {
            if (intersects(a[i], a[i + 1], a[i + 2], a[i + 3], b[j], b[j + 1], b[j + 2], b[j + 3])) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Frames are numbered row by row, with image width / frameWidth columns. E.g. a 64-wide sheet
    * of 16x16 frames has 4 columns, so frame 5 is drawn from (16,16). A frame past the last row
    * draws nothing.
    */
   public static void drawFrame(Graphics g, Image image, int frameWidth, int frameHeight, int frame, int x, int y, int anchor, int transform) {
      if (image == null || frameWidth <= 0 || frameHeight <= 0 || frame < 0) {
         return;
      }
      int columns = image.getWidth() / frameWidth;
      if (columns > 0 && (frame / columns + 1) * frameHeight <= image.getHeight()) {
         g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight, transform, x, y, anchor);
      }
   }

   /**
    * Computes the top-left corner itself and draws each digit from there, with frame 10 for a
    * minus sign. E.g. -25 with 8-pixel frames and HCENTER is 24 wide, so it starts 12 pixels left
    * of x.
    */
   public static void drawNumber(Graphics g, int value, int x, int y, Image sheet, int frameWidth, int frameHeight, int anchor) {
      String digits = String.valueOf(value);
      int width = digits.length() * frameWidth;
      x -= (anchor & Graphics.RIGHT) != 0 ? width : (anchor & Graphics.HCENTER) != 0 ? width / 2 : 0;
      y -= (anchor & Graphics.BOTTOM) != 0 ? frameHeight : (anchor & Graphics.VCENTER) != 0 ? frameHeight / 2 : 0;
      for (int i = 0; i < digits.length(); ++i) {
         char c = digits.charAt(i);
         drawFrame(g, sheet, frameWidth, frameHeight, c == '-' ? 10 : c - '0', x + i * frameWidth, y, Graphics.TOP | Graphics.LEFT, 0);
      }
   }

   /**
    * Leaves the graphics colour set to color.
    */
   public static void drawOutlinedString(Graphics g, String text, int x, int y, int color, int outline, int anchor) {
      g.setColor(outline);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Formats hundredths as a decimal without trailing zeros: 150 gives '1.5', 300 gives '3'.
    * Adding 100 keeps inner zeros, so 5 gives '0.05'.
    */
   public static String formatRate(int percent) {
      String fraction = String.valueOf(100 + percent % 100);
      while (fraction.endsWith("0")) {
         fraction = fraction.substring(0, fraction.length() - 1);
      }
      return percent / 100 + (fraction.length() > 1 ? "." + fraction.substring(1) : "");
   }

   /**
    * Returns null when 'size' has fewer than two numbers; otherwise a new image filled with
    * bgColor, with 'img' drawn at the top left if it loads.
    */
   public static Image loadMap(String path) {
      String text = readText(path);
      short[] size = getShorts(text, "size");
      if (size == null || size.length < 2) {
         return null;
      }
      Image map = Image.createImage(size[0], size[1]);
      Graphics g = map.getGraphics();
      g.setColor(getColor(text, "bgColor"));
      g.fillRect(0, 0, size[0], size[1]);
      Image background = ImageLoader.load(getString(text, "img"), 0);
      if (background != null) {
         g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      return map;
   }
}
