/*
 * Shows the gift reward screen, which lists every reward tier for cumulative spirit-stone
 * purchases, and grants the rewards of a tier. The tiers come from the "buymoney:" section of
 * /bin/gift.txt. parse turns the int rows of one tier into display lines, and claimRewards applies
 * the same rows to GameData; both use count for the quantity. show must run before paint or
 * handleKey, because both of those use the text box that show builds.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 礼包奖励：累计购买灵石各档的奖励（第 7 页）；档内每行 {种类,a,b}：2 银两 a，3 道具 a×b，4 装备 a×b
public final class GiftRewards {
   private TextBox box;

   private static int count(int[] row) {
      // Takes the third field when it exists and is positive, otherwise 1: {3,7} gives 1, {3,7,5}
      // gives 5 and {3,7,0} gives 1.
      return row.length > 2 && row[2] > 0 ? row[2] : 1;
   }

   static String[] parse(int[][] tier) {
      // Stays null when no row produces text, which is why show checks for null before adding
      // lines.
      String[] lines = null;
      for (int i = 0; tier != null && i < tier.length; ++i) {
         int[] row = tier[i];
         short index;
         if (row == null || row.length < 2) {
            continue;
         }
         // Silver is listed only when the amount is positive, and items or equipment only when
         // their id resolves to a known index; other rows add no line.
         if (row[0] == 2 && row[1] > 0) {
            lines = TextUtil.append(lines, "银两：" + row[1]);
         } else if (row[0] == 3 && (index = GameData.indexOfItem(row[1])) >= 0) {
            lines = TextUtil.append(lines, "道具：" + GameData.itemNames[index] + "×" + count(row));
         } else if (row[0] == 4 && (index = Equipment.indexOfId(row[1])) >= 0) {
            lines = TextUtil.append(lines, "装备：" + Equipment.equipNames[index] + "×" + count(row));
         }
      }
      return lines;
   }

   static void claimRewards(int[][] tier) {
      for (int i = 0; tier != null && i < tier.length; ++i) {
         int[] row = tier[i];
         if (row == null || row.length < 2) {
            continue;
         }
         if (row[0] == 2) {
            GameData.addSilver(row[1]);
         } else if (row[0] == 3) {
            GameData.addItem(row[1], count(row));
         } else if (row[0] == 4) {
            // Adds one piece of equipment per count, so {4,id,3} calls addEquipment three times,
            // each with 0 as the second argument.
            for (int j = 0; j < count(row); ++j) {
               GameData.addEquipment(row[1], 0);
            }
         }
      }
   }

   final void show() {
      this.box = new TextBox();
      // The box starts below the title row (16 plus one font height) with a 20-pixel margin on
      // each side; its height also leaves room for the bottom bar margin, one text line and 3
      // pixels.
      this.box.setPosition(20, 16 + TextUtil.fontHeight);
      this.box.setSize(Game.instance.screenWidth - 40, Game.instance.screenHeight - (16 + TextUtil.fontHeight) - (GameUi.barMargin + TextUtil.fontHeight) - 3);
      // Each section row is split on tabs; column 1 holds the tier's rows, with "|" between rows
      // and "," between fields.
      String[][] rows = TextUtil.parseSection(TextUtil.readText("/bin/gift.txt"), "buymoney:", "end", null, "\t");
      for (int i = 0; rows != null && i < rows.length; ++i) {
         String[] lines = parse(TextUtil.parseIntTable(rows[i][1], "|", ","));
         // The header for tier i reads as purchase number i+1 and is marked as obtained when
         // ItemShop.bonusCounter is at least i+1, so a counter of 2 marks the first two tiers.
         this.box.addText("累计购买 " + (i + 1) + " 次" + (ItemShop.bonusCounter >= i + 1 ? "（已获得）" : "") + "：", null, 16711680);
         if (lines != null) {
            this.box.addTexts(lines, null, 3618615);
         }
      }
      this.box.layout();
   }

   final void paint(Graphics g) {
      MenuScreen.drawFramedBox(g, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight, 15977296);
      MenuScreen.drawBackdrop(g, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight, true, 2);
      g.setColor(255);
      g.drawString("礼包奖励", Game.instance.screenWidth / 2, 8, Graphics.HCENTER | Graphics.TOP);
      this.box.paint(g);
      // The navigation arrows are drawn only while the HUD is not hidden.
      if (!Game.instance.hudHidden) {
         GameUi.drawArrows(g, (byte) 2, GameUi.barMargin, Game.instance.screenHeight - GameUi.barMargin, Game.instance.screenWidth - GameUi.barMargin);
      }
   }

   final void handleKey(int key) {
      if (key == KeyCodes.KEY_BACK) {
         // Back sets the session's next page to 1; up and down scroll the box, and all other keys
         // are ignored.
         Game.session.nextPage = 1;
      } else if (key == Canvas.UP || key == Canvas.DOWN) {
         this.box.handleKey(key);
      }
   }
}
