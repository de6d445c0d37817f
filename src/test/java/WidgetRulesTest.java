/*
 * Exercises widget and helper rules on the emulated device: text box wrapping and paging, item
 * menu cursor movement and scrolling, the fixed-point sine, and palette darkening in PNG bytes.
 * The grid helper builds a ten- or twenty-two-item menu, and walk records the cursor after each
 * key.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class WidgetRulesTest {
   @BeforeClass
   public static void device() {
      Emulator.init();
   }

   @Test
   public void colourTagsSplitTheTextIntoRunsThatWrapAtTheWidth() {
      TextBox box = new TextBox();
      box.setSize(TextUtil.font.stringWidth("中中中"), 1000);
      // "<1>" gives its run Counter.colors[1] for both params, "</>" returns to the colour passed
      // last, and a hex pair sets two colours; the runs are read from index 1 on.
      box.addText("<1>一二</>三<0x00FF00-0x0000FF>四五六七", null, 0x111111);
      assertArrayEquals(new Object[] {"一二", "三", "四五六七"}, new Object[] {box.itemPayloads.elementAt(1),
            box.itemPayloads.elementAt(2), box.itemPayloads.elementAt(3)});
      assertArrayEquals(new int[] {Counter.colors[1], Counter.colors[1]}, box.itemParams[1]);
      assertArrayEquals(new int[] {0x111111, 0x111111}, box.itemParams[2]);
      assertArrayEquals(new int[] {0x00FF00, 0x0000FF}, box.itemParams[3]);
      assertEquals(3, box.totalLines());
      for (int i = 0; i < 3; ++i) {
         assertTrue(box.getLineWidth(i) <= box.width);
      }
      // With "|" as separator, the four parts (one empty) add four lines, giving 7.
      box.addText("甲|乙||丙", "|", 0);
      assertEquals("a paragraph starts a line; each part is a line, empty ones too", 7, box.totalLines());
   }

   @Test
   public void pagesMoveByTheVisibleLinesAndStopAtTheLastPage() {
      TextBox box = new TextBox();
      // One glyph wide and three lines tall, so the seven characters wrap one per line and three
      // show.
      box.setSize(TextUtil.font.stringWidth("中"), TextUtil.fontHeight * 3);
      box.addText("一二三四五六七", null, 0);
      assertEquals(7, box.totalLines());
      assertEquals(3, box.visibleLines);
      assertFalse(box.isFinished());
      box.handleKey(6);
      assertFalse(box.isFinished());
      box.handleKey(6);
      assertTrue("the last page shows the last 3 lines", box.isFinished());
      box.handleKey(6);
      assertTrue(box.isFinished());
      // Key 1 pages back; three presses return to the top, and two forward pages finish again.
      box.handleKey(1);
      box.handleKey(1);
      box.handleKey(1);
      box.handleKey(6);
      box.handleKey(6);
      assertTrue(box.isFinished());
      TextBox shortBox = new TextBox();
      shortBox.setSize(100, 100);
      shortBox.addText("一", null, 0);
      // Text that fits on one page counts as finished with no key pressed.
      assertTrue(shortBox.isFinished());
   }

   private static ItemMenu grid(int count, boolean wrap) {
      ItemMenu menu = new ItemMenu();
      for (int i = 0; i < count; ++i) {
         menu.addItem("项" + i, null, 16, 16, 0, 100 + i, 1, 0, 0);
      }
      menu.setCellSize(20, 20);
      menu.setBounds(0, 0, 80, 40); // 4 columns, 2 rows shown
      menu.wrap = wrap;
      return menu;
   }

   private static int[] walk(ItemMenu menu, int[] keys) {
      int[] cursors = new int[keys.length];
      for (int i = 0; i < keys.length; ++i) {
         menu.handleKey(keys[i], false);
         cursors[i] = menu.cursor;
      }
      return cursors;
   }

   @Test
   public void theCursorMovesByColumnsAndItemsAndWrapsOnlyWhenAsked() {
      ItemMenu menu = grid(10, false);
      // Keys 5, 6, 2 and 1 move right, down, left and up: 0 goes to 1, then 5, then 9, and down
      // from 9 stays put; left from 0 stays at 0 without wrap.
      assertArrayEquals(new int[] {1, 5, 9, 9, 8, 9, 5, 6, 5, 4, 0, 0},
            walk(menu, new int[] {5, 6, 6, 6, 2, 5, 1, 5, 2, 2, 1, 2}));
      menu.cursor = 7;
      // Down from 7 would be 11, which does not exist, so the cursor stops at the last item.
      assertArrayEquals("down into the short last row", new int[] {9}, walk(menu, new int[] {6}));
      assertEquals(109, menu.selectedId());
      menu = grid(10, true);
      // With wrap, left and up from 0 reach 9, and right and down from 9 return to 0.
      assertArrayEquals(new int[] {9, 0, 9, 0}, walk(menu, new int[] {2, 5, 1, 6}));
      menu.cursor = 8;
      assertArrayEquals(new int[] {0}, walk(menu, new int[] {6}));
   }

   @Test
   public void paintingScrollsSoThatTheCursorRowShows() {
      // At 4 per row, cursor 13 is in row 3, so offset 2 shows rows 2 and 3; cursor 2 in row 0
      // brings the offset back to 0.
      ItemMenu menu = grid(22, false); // 6 rows, 2 shown
      menu.focused = false;
      Graphics g = Image.createImage(240, 320).getGraphics();
      int[][] cursorAndOffset = {{0, 0}, {13, 2}, {2, 0}}; // shown, below, above
      for (int i = 0; i < cursorAndOffset.length; ++i) {
         menu.cursor = (short) cursorAndOffset[i][0];
         menu.paint(g);
         assertEquals("cursor " + menu.cursor, cursorAndOffset[i][1], menu.offset);
      }
   }

   @Test
   public void sinesPastNinetyDegreesMirrorTheFractionToo() {
      int[] angles = {9687, 22562}; // 135.6 and 315.9 degrees, as FixedMath counts them (71.4 a degree)
      for (int i = 0; i < angles.length; ++i) {
         // FixedMath scales the sine by 4096; a difference of up to 8 is accepted.
         assertEquals("angle " + angles[i], Math.sin(Math.toRadians(angles[i] / 71.4)) * 4096, FixedMath.sin(angles[i]), 8);
      }
   }

   @Test
   public void aPaletteIsFoundWhateverItsLengthEndsIn() {
      byte[] png = new byte[8 + 336 + 4 + 4]; // 112 colours: the length ends in 0x50, "P"
      // The big-endian length 336 is followed by the chunk type.
      byte[] head = {0, 0, 1, 0x50, 'P', 'L', 'T', 'E'};
      System.arraycopy(head, 0, png, 0, 8);
      java.util.Arrays.fill(png, 8, 8 + 336, (byte) 200);
      System.arraycopy(new byte[] {'I', 'D', 'A', 'T'}, 0, png, 8 + 336 + 4, 4);
      // Darkening by 50 turns the first palette byte, 200, into 100.
      assertEquals(100, PngRecolor.darken(png, 50)[8] & 255);
   }
}
