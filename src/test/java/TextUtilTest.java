/*
 * Checks how TextUtil parses config text. It reads key=value lines by whole-word keys, cuts
 * sections between start and end markers, and splits tab and "=" tables. It also parses number
 * lists and matrices, colours, width-based line wrapping and percent rates. Emulator.init runs
 * once before all tests; the wrap test measures text with TextUtil.font.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextUtilTest {
   @BeforeClass
   public static void device() {
      Emulator.init();
   }

   @Test
   public void keysMatchWholeWordsOnly() {
      // "logo" must not match "logoTime" or "logoBgColor", and "title" must not match "titleY".
      // Spaces around "=" and at the line's end are trimmed. An empty value gives "" from
      // getString but null from getStrings. A missing key gives null or 0, and null text gives
      // false.
      String text = "logoTime=10,20\nlogo = /sys/logo.png \ntitleY=40\ntitle=第一章\nmusic=\n";
      assertEquals("/sys/logo.png", TextUtil.getString(text, "logo"));
      assertArrayEquals(new short[] {10, 20}, TextUtil.getShorts(text, "logoTime"));
      assertEquals("第一章", TextUtil.getString(text, "title"));
      assertEquals(40, TextUtil.getShort(text, "titleY"));
      assertEquals("", TextUtil.getString(text, "music"));
      assertNull(TextUtil.getStrings(text, "music"));
      assertNull(TextUtil.getString(text, "logoBgColor"));
      assertEquals(0, TextUtil.getByte(text, "logoBgColor"));
      assertFalse(TextUtil.getBoolean(null, "logo"));
      // Key "d" must skip "sd" and match only the line that starts with "d".
      assertArrayEquals(new short[] {-2, 56}, TextUtil.getShorts("sound=5\nsd=1\nd=-2,56\n", "d"));
   }

   @Test
   public void booleansAreOneOrTrue() {
      // Only "1" and "true" are true; "yes" counts as false.
      String text = "a=1\nb=true\nc=0\nd=yes";
      assertTrue(TextUtil.getBoolean(text, "a") && TextUtil.getBoolean(text, "b"));
      assertFalse(TextUtil.getBoolean(text, "c") || TextUtil.getBoolean(text, "d"));
   }

   @Test
   public void sectionsEndAtTheFirstEndMarkerWithoutAdjoiningLineBreaks() {
      // The line breaks right after the start marker and right before the end marker are dropped.
      // A section with no start marker gives null.
      String text = "help:\r\n方向键移动|5键确定\r\nhelpEnd\r\naboutUs:\r\n关于\r\naboutUsEnd\r\n";
      assertEquals("方向键移动|5键确定", TextUtil.extractSection(text, "help:", "helpEnd"));
      assertEquals("关于", TextUtil.extractSection(text, "aboutUs:", "aboutUsEnd"));
      assertNull(TextUtil.extractSection(text, "startStory:", "startStoryEnd"));

      String chapters = "chapter1:\ntitle=第一章\ncontent:\n天地初开\n\n第二段\ncontentEnd\nchapter1End\n"
            + "chapter11:\ntitle=第十一章\nchapter11End\n";
      // The "chapter1:" section ends at "chapter1End", which comes before "chapter11:", and
      // searching for "chapter11:" finds its own section. A blank line inside a section is kept.
      String chapter = TextUtil.extractSection(chapters, "chapter1:", "chapter1End");
      assertEquals("第一章", TextUtil.getString(chapter, "title"));
      assertEquals("天地初开\n\n第二段", TextUtil.extractSection(chapter, "content:", "contentEnd"));
      assertEquals("第十一章", TextUtil.getString(TextUtil.extractSection(chapters, "chapter11:", "chapter11End"), "title"));
   }

   @Test
   public void tabTablesKeepEmptyCellsAndFileOrder() {
      // The blank row is skipped, so there are 2 rows. The empty cell between two tabs stays as
      // "". A section that is not there gives null.
      String text = "equip:\r\n1\t木剑\t1\t\t0\r\n\r\n2\t铁剑\t1\t1,5\t0\r\nend\r\nequippro:\r\n1=60\r\nend\r\n";
      String[][] rows = TextUtil.parseSection(text, "equip:", "end", null, "\t");
      assertEquals(2, rows.length);
      assertArrayEquals(new String[] {"1", "木剑", "1", "", "0"}, rows[0]);
      assertArrayEquals(new String[] {"2", "铁剑", "1", "1,5", "0"}, rows[1]);
      assertNull(TextUtil.parseSection(text, "suit:", "end", null, "\t"));
   }

   @Test
   public void equalsTablesDropTheLabelAndKeepRowOrder() {
      // The label before "=" is dropped, and the row order is kept. In the note section the comma
      // stays inside the one value. The same "equippro" rows read as bytes or shorts give 60 and
      // 30, and the "number" row "49,-9" also reads as bytes.
      String text = "iconPath:\n1=/icon/equip.png,16,16\nend\n"
            + "menu:\n1=1,0,战斗经验三倍,3,0\nend\nnote:\n1=三倍经验, 持续一小时\nend\n"
            + "number:\n0=48\n1=49,-9\nend\nbuyPrice:\n1=1,2\n2=3,10\nend\nequippro:\n1=60\n2=30\nend\n";
      assertArrayEquals(new String[] {"/icon/equip.png", "16", "16"}, TextUtil.parseKeyValues(text, "iconPath:", "end", "=")[0]);
      assertArrayEquals(new String[] {"1", "0", "战斗经验三倍", "3", "0"}, TextUtil.parseKeyValues(text, "menu:", "end", "=")[0]);
      assertArrayEquals(new String[] {"三倍经验, 持续一小时"}, TextUtil.parseNoteBlocks(text, "note:", "end", "="));
      short[][] numbers = TextUtil.getShortTable(text, "number:", "end", "=");
      assertArrayEquals(new short[] {48}, numbers[0]);
      assertArrayEquals(new short[] {49, -9}, numbers[1]);
      assertArrayEquals(new byte[] {60, 30}, TextUtil.parseByteSection(text, "equippro:", "end", "="));
      assertArrayEquals(new short[] {60, 30}, TextUtil.parseShortBlocks(text, "equippro:", "end", "="));
      assertArrayEquals(new byte[] {49, -9}, TextUtil.readByteTable(text, "number:", "end", "=")[1]);
      assertArrayEquals(new int[] {3, 10}, TextUtil.parseIntMatrix(text, "buyPrice:", "end", "=")[1]);
   }

   @Test
   public void valuesSplitAtTheSeparatorAndMatricesAtRowsThenColumns() {
      // Spaces around values are trimmed. Empty or null input gives null. A matrix splits into
      // rows at "|" and then into columns at ",". Text that cannot be parsed gives 0.
      assertArrayEquals(new short[] {1, -2, 300}, TextUtil.splitShorts("1, -2,300", ","));
      assertArrayEquals(new byte[] {1, 1}, TextUtil.splitBytes("1,1", ","));
      assertNull(TextUtil.splitShorts("", ","));
      assertNull(TextUtil.splitBytes(null, ","));
      short[][] matrix = TextUtil.parseShortMatrix("1,2|3,4", "|", ",");
      assertArrayEquals(new short[] {1, 2}, matrix[0]);
      assertArrayEquals(new short[] {3, 4}, matrix[1]);
      assertArrayEquals(new int[] {2, 500, 0}, TextUtil.parseIntTable("2,500,0", "|", ",")[0]);
      assertEquals(0, TextUtil.parseShort("x"));
      assertEquals(12, TextUtil.parseByte(" 12 "));
   }

   @Test
   public void colorsAreRgbListsHexOrDecimal() {
      // Three forms are accepted. A list builds R<<16 | G<<8 | B, so 255,128,0 gives 0xFF8000. Hex
      // may start with 0x or # in either case, and a plain decimal number is read as it is.
      assertEquals(0xFF8000, TextUtil.parseColor("255,128,0"));
      assertEquals(0x00FF00, TextUtil.parseColor("0x00FF00"));
      assertEquals(0x0000FF, TextUtil.parseColor("#0000ff"));
      assertEquals(16777215, TextUtil.parseColor("16777215"));
      // getColor looks up the key and then parses its value: 0,96,0 gives 0x006000.
      assertEquals(0x006000, TextUtil.getColor("bgColor=0,96,0", "bgColor"));
   }

   @Test
   public void wrapTextBreaksAtLineBreaksAndWhereTheWidthIsReached() {
      // An empty line between two separators is kept as "". A lone "\n" also breaks the line even
      // though the separator given is "\r\n".
      assertArrayEquals(new String[] {"天地", "", "初开"}, TextUtil.wrapText("天地\r\n\r\n初开", "\r\n", 240));
      assertArrayEquals(new String[] {"天地", "初开"}, TextUtil.wrapText("天地\n初开", "\r\n", 240));
      String line = "天地初开混沌未分";
      // With a width of three characters, the eight characters wrap into 3 lines. Joined together
      // they give back the input, so no character is lost or added, and each line fits the width.
      int width = TextUtil.font.stringWidth("天地初");
      String[] lines = TextUtil.wrapText(line, "\r\n", width);
      assertEquals(line, lines[0] + lines[1] + lines[2]);
      assertEquals(3, lines.length);
      for (int i = 0; i < lines.length; ++i) {
         assertTrue(TextUtil.font.stringWidth(lines[i]) <= width);
      }
      assertNull(TextUtil.wrapText(null, "\r\n", width));
   }

   @Test
   public void ratesArePercentAsDecimals() {
      // The argument is a percent: 150 gives "1.5", 200 gives "2" with no decimal, and 125 gives
      // "1.25".
      assertEquals("1.5", TextUtil.formatRate(150));
      assertEquals("2", TextUtil.formatRate(200));
      assertEquals("1.25", TextUtil.formatRate(125));
   }
}
