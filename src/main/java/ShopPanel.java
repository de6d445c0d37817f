/*
 * Runs a shop screen that lists goods for buying or selling items or equipment, draws the list
 * with a price and quantity pop-up, and applies each trade to the player's data. open() fills
 * goods, either from the shop tables parsed from /bin/shop.txt or from the player's own bag, and
 * then builds the two-column menu. paint() and handleKey() share goods, selected, mode, quantity
 * and the cached pop-up box. Mode 0 browses the list and mode 1 edits a quantity, which ends in
 * buy() or sell(). Leaving the shop clears the static shop tables, so the next open() reads the
 * file again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopPanel {

/**
 * Each row holds two short arrays parsed from one tab-separated line: index 0 is a header whose
 * first value is the shop id matched by indexOfShop, and index 1 lists the goods ids. The table is
 * static, so it stays loaded across panels until the back key sets it to null.
 */
private static short[][][] itemShops; // 从shop.txt解析的物品商店表
private static short[][][] equipShops; // 从shop.txt解析的装备商店表
/**
 * Column 3 holds the id of the item to pay with for currency 3, the value 1 for item sell rows,
 * and the equipment serial for equipment sell rows. The array is null when a sell list has nothing
 * to show.
 */
private int[][] goods; // 商品列表：{编号, 单价, 数量, 附加值}
byte shopType; // 商店类型：1-物品购买 2-物品出售 3-装备购买 4-装备出售
private short quantity = 1; // 购买数量
/**
 * Compared with the first header value of each shop row; a value of zero or below never matches,
 * so no goods load.
 */
byte shopId;
private byte mode; // 0-浏览列表 1-数量弹窗
/**
 * Index into goods, copied from the menu cursor after each list key.
 */
private short selected = 0; // 当前选中项
private ItemMenu menu; // 列表
/**
 * 1 is silver, 2 is spirit stones, 3 means paying with another item whose id sits in goods column
 * 3.
 */
byte currency;//货币类型
/**
 * Copied into the session scene id on exit; 2 also refreshes the battle item list and 0 resumes
 * the map.
 */
byte returnTo; // 返回类型  标识返回哪里

/*
	加载商品并建立列表
*/
public final void open() {
				// Goods must exist before buildMenu, which turns every resolvable goods row into a
				// menu entry.
				loadGoods();
				if (Task.arrowImage == null) {
								Task.arrowImage = ImageLoader.load("/sys/arrow05.png", 0);
				}
				// Resets the selection so a reopened shop never points past a shorter goods list.
				selected = 0;
				buildMenu();
}

/**
 * 按商店编号查找商店表中的行，找不到返回-1
 */
private short indexOfShop(int nIndex) {
				// Linear scan that stops at the first matching row; it stays -1 for sell shops,
				// for an id of zero or below, or while the matching table is null.
				short nRet = -1;
				if (shopType == 1) {
								// 使用物品表
								for (int i = 0; nIndex > 0 && itemShops!=null&& i < itemShops.length; ++i) {
												if (itemShops[i][0][0] == nIndex) {
																nRet = (short)i;
																break;
												}
								}
				} else if (shopType == 3) {
								// 使用装备表
								for (int i = 0; nIndex > 0 && equipShops!=null&&i < equipShops.length; ++i) {
												if (equipShops[i][0][0] == nIndex) {
																nRet = (short)i;
																break;
												}
								}
				}
		
				return nRet;
}

/**
 * Fills goods according to shopType. For buy shops, if no table row matches shopId, goods keeps
 * whatever it held before.
 */
private void loadGoods() {
				if (shopType == 1) {
								GameData.loadItemData();
								// Parses shop.txt only when a table is still null, so repeated
								// opens reuse the parsed rows.
								loadShopTable();
								short shopIndex;
								if ((shopIndex=indexOfShop(shopId)) < 0) {
												return;
								}
								short[] ids;
								if ((ids=itemShops[shopIndex][1]) != null) {
												goods = new int[ids.length][4];
												// Ids with no item data are skipped, and their rows
												// stay all zero, because the array was sized to the
												// full id list.
												for (short i = 0; i < ids.length; ++i) {
																short itemIndex;
																if ((itemIndex=GameData.indexOfItem(ids[i])) < 0) {
																				continue;
																}
																goods[i][0] = ids[i];
																short price=0;
																if (GameData.itemPrices!=null&& GameData.itemPrices[itemIndex]!=null) {
																				if (currency == 1) {
																								// 银两
																								price = GameData.itemPrices[itemIndex][0][0];
                                                                                                // In battle, silver prices go up by a fifth with
                                                                                                // integer math, for example 50 + 50*20/100 = 60.
                                                                                                if (Game.session.battle != null) {
                                                                                                    price += price * 20 / 100;
                                                                                                }
																				} else if (currency == 2) {
																								// 灵石
																								price = GameData.itemPrices[itemIndex][1][0];
																				} else if (currency == 3) {
																								// 物品兑换
																								price = GameData.itemPrices[itemIndex][2][1];
																								// Exchange rows store the cost item id here;
																								// canAfford and buy() read this column to count and
																								// remove it.
																								goods[i][3] = GameData.itemPrices[itemIndex][2][0];
																				}
																}
																goods[i][1] = price;
																// A buy row always offers a stock of 1; quantity in
																// the pop-up is limited only by canAfford.
																goods[i][2] = 1;
												}
								}
				} else if (shopType == 3) {
								Equipment.loadData();
								loadShopTable();
								short shopIndex;
								if ((shopIndex=indexOfShop(shopId)) < 0) {
												return;
								}
								short[] ids;
								if ((ids=equipShops[shopIndex][1]) != null) {
												goods = new int[ids.length][4];
												for (short i = 0; i < ids.length; ++i) {
																short equipIndex;
																if ((equipIndex=Equipment.indexOfId(ids[i])) < 0) {
																				continue;
																}
																goods[i][0] = ids[i];
																short price=0;
																if (Equipment.effects!=null && Equipment.effects[equipIndex]!=null) {
																				if (currency == 1) {
																								// 银两
																								price = Equipment.effects[equipIndex][0][0];
																				} else if (currency == 2) {
																								// 灵石
																								price = Equipment.effects[equipIndex][1][0];
																				} else if (currency == 3) {
																								// 物品兑换
																								price = Equipment.effects[equipIndex][2][1];
																								goods[i][3] = Equipment.effects[equipIndex][2][0];
																				}
																}
																goods[i][1] = price;
																goods[i][2] = 1;
												}
								}
				} else if (shopType == 2) {
								GameData.loadItemData();
								// Sell lists are rebuilt from the bag each time, so a fully sold
								// stack disappears after sell() calls loadGoods again.
								goods = null;
								Vector v = new Vector();
								if (GameData.itemStacks!=null) {
												for (short i = 0; i < GameData.itemStacks.length; ++i) {
																short nIndex,itemIndex;
                                                                // Each bag stack is {item id, count}; the id is
                                                                // stored in nIndex and then resolved to its data
                                                                // index.
                                                                if ((itemIndex=GameData.indexOfItem(nIndex = GameData.itemStacks[i][0])) >= 0) {
                                                                				short price;
                                                                				// Only items with a positive sell price are listed,
                                                                				// so worthless items never appear in the sell shop.
                                                                				if ((price = GameData.sellPrices[itemIndex]) > 0) {
                                                                								if (ItemShop.featureThreeUnlocked) {
                                                                												// Adds half the price, rounded down, for example 25
                                                                												// becomes 37.
                                                                												price += price / 2;
                                                                								}
                                                                								short count = GameData.itemStacks[i][1];
                                                                								// The count becomes the row's stock, which caps the
                                                                								// RIGHT key in the quantity pop-up; the trailing 1
                                                                								// marks an item row for buildMenu, paint and sell.
                                                                								v.addElement(new int[]{nIndex,price,count,1});
                                                                				}
                                                                }															
												}
								}
								if (v.size()>0) {
												goods = new int[v.size()][4];
												// copyInto places the int[] rows into the outer
												// array in bag order.
												v.copyInto(goods);
								}
				} else if (shopType == 4) {
								Equipment.loadData();
								goods = null;
								Vector v = new Vector();
								// Equipment is stored in groups, and every piece becomes its own
								// row with stock 1, keyed by serial so that selling removes that
								// exact piece.
								for (int i = 0; GameData.equipStore!=null&&i < GameData.equipStore.length; ++i) {
												for (int j = 0; GameData.equipStore[i]!=null&&j < GameData.equipStore[i].length; ++j) {												
                                                    short price = GameData.equipStore[i][j].getPrice();
												v.addElement(new int[]{GameData.equipStore[i][j].itemId,price,1,GameData.equipStore[i][j].serial});
									}
								}
								if (v.size()>0) {
												goods = new int[v.size()][4];
												v.copyInto(goods);
								}
				}

}

/**
 * 读取shop.txt中的物品商店表和装备商店表
 */
private static void loadShopTable() {
				// Both sections are parsed together whenever either table is missing; a section
				// that fails to parse leaves its table as it was.
				if(equipShops==null||itemShops==null){
								final String s;
								String[][] rows;
								// The text read once in s is reused for the equip section; each
								// section runs from its label to "end", and columns are split on
								// tabs.
								if((rows=TextUtil.parseSection(s = TextUtil.readText("/bin/shop.txt"), "item:", "end",null, "\t"))!=null){
												itemShops=new short[rows.length][2][];
												for(int i=0;i<rows.length;i++){
																itemShops[i]=new short[2][];
																itemShops[i][0] = TextUtil.splitShorts(rows[i][0], ",");
																itemShops[i][1] = TextUtil.splitShorts(rows[i][1], ",");
												}
								}
								if ((rows=TextUtil.parseSection(s, "equip:", "end",null, "\t"))!=null) {
												equipShops=new short[rows.length][2][];
												for(int i=0;i<rows.length;i++){
																equipShops[i]=new short[2][];
																equipShops[i][0] = TextUtil.splitShorts(rows[i][0], ",");
																equipShops[i][1] = TextUtil.splitShorts(rows[i][1], ",");
												}
								}
				}	
}

/**
 * Reuses one menu and clears it, so its cell size and bounds set in paint stay in place across
 * rebuilds.
 */
private void buildMenu() {
				try {
								if (menu == null) {
												menu = new ItemMenu();
												menu.columns = 2; // 两列
								} else {
												menu.clear();
								}
								// Item sell lists get style 1 and every other shop type gets style
								// 0.
								if(shopType == 1 || shopType == 3 || shopType == 4){
												menu.style = 0;
								}else if (shopType == 2) {
												menu.style = 1;
								}
								Image image = null;
								// Declared outside the loop, so when an icon table is null a row
								// reuses the previous row's icon, or null and zeros for the first
								// row.
								byte iconW = 0, iconH = 0, frame = 0;
								for (short i = 0; goods!=null&&i < goods.length; ++i) {
												if (shopType == 1) {
																// Item
																short nIndex;
																if ((nIndex=GameData.indexOfItem(goods[i][0])) >= 0) {
																				if (GameData.itemIcons!=null) {
																								// 图标索引和帧数
																								byte iconId;
																								image = Equipment.loadIcon(iconId = GameData.itemIcons[nIndex][0]);
																								iconW = Equipment.getIconData(iconId)[0];
																								iconH = Equipment.getIconData(iconId)[1];
																								// The stored icon value is lowered by one before
																								// being passed as the frame.
																								frame = (byte)(GameData.itemIcons[nIndex][1]-1);
																				}
																				// 55<<16|55<<8|55 is the grey 0x373737 used as the
																				// normal entry colour with quality 0.
																				menu.addItem(GameData.itemNames[nIndex],image,iconW, iconH, frame, goods[i][0], goods[i][2], 55<<16|55<<8|55, 0);
																}
												} else if (shopType == 2) {
																short nIndex;
                                               					 if (goods[i][3] == 1
                                               					                 && (nIndex=GameData.indexOfItem(goods[i][0])) >= 0) { // 物品
                                               					              if (GameData.itemIcons!=null) {
                                               					            	 // 图标索引和帧数
                                               					            	 byte iconId;
                                               					            	 image = Equipment.loadIcon(iconId = GameData.itemIcons[nIndex][0]);
                                               					            	iconW = Equipment.getIconData(iconId)[0];
                                               					            	iconH = Equipment.getIconData(iconId)[1];
                                               					            	frame = (byte)(GameData.itemIcons[nIndex][1]-1);
                                               					              }
                                               					              menu.addItem(GameData.itemNames[nIndex],image,iconW, iconH, frame, goods[i][0], goods[i][2], 55<<16|55<<8|55, 0);
                                               					 }
												} else if (shopType == 3||shopType==4) {
																// Equipment
																short nIndex;
																if ((nIndex=Equipment.indexOfId(goods[i][0])) >= 0) { // 装备
																				if(Equipment.equipIcons!=null){
																								byte iconId;
																								image = Equipment.loadIcon(iconId = Equipment.equipIcons[nIndex][0]);
																								iconW = Equipment.getIconData(iconId)[0];
																								iconH = Equipment.getIconData(iconId)[1];
																								frame = (byte)(Equipment.equipIcons[nIndex][1]-1);
																				}
																				int color=55<<16|55<<8|55;int quality=0;
																				if(shopType==4){
																				// Sold equipment is looked up by the serial in
																				// column 3 so the entry can take that piece's
																				// quality colour; quality is 1-based, hence the -1.
																				Equipment equipment=GameData.findEquipment(goods[i][3]);
																				color=Equipment.qualityColors[equipment.quality - 1];quality=equipment.quality-1;
																				}
																				menu.addItem(Equipment.equipNames[nIndex], image,iconW, iconH, frame,goods[i][0], goods[i][2], color, quality);
																}
												}
												
								}
								// Starts the cursor on the first entry whenever the rebuilt menu
								// is not empty.
								if (menu.size() > 0) {
												menu.cursor = 0;
								}
				} catch (Exception e) {
								e.printStackTrace();
				}
}

public final void paint(Graphics g) {
				// While a dialog is up it is drawn on its own, in place of the shop.
				if (!Game.session.dialogShown) {
								try {
												// Side margin grows to 40 on screens at least 320
												// wide and shrinks to 5 on screens at most 176 wide.
												int x = 13;
												if (Game.instance.screenWidth>=320) {
																x=40;
												} else if (Game.instance.screenWidth<=176) {
																x=5;
												}
												
												MenuScreen.fillBackground(g, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
												MenuScreen.drawFrame(g, 0, 0, Game.instance.screenWidth,
																Game.instance.screenHeight);

												GameUi.drawStatusBar(g,(byte)3);
												// Reserves two text lines plus 36 pixels under the
												// list for the name, price and balance lines.
												int bottomHeight = 2 * TextUtil.fontHeight + 20
															+ 16;
												int listX = x + 5;
												// The list is centred horizontally and fills the
												// height left after the top margin, the HUD bar and
												// the bottom area.
												int listW = Game.instance.screenWidth - listX * 2, listH = Game.instance.screenHeight - 5 - (GameUi.hudHeight+GameUi.barMargin) - bottomHeight;
												MenuScreen.drawFramedBox(g, listX, 5, listW,listH,0xF0D446);
												int pad = 13;
												if(Game.instance.screenWidth<=176){
																pad=3;
												}
												int innerX = listX + pad;
												int innerY = pad + 5;
												int innerW = Game.instance.screenWidth - innerX * 2;
												int innerH = listH - pad * 2;
												if (menu != null) {
																// Bounds are set on every paint, so the menu always
																// follows the current screen size.
																menu.setCellSize(26, 26);
																menu.setBounds(innerX, innerY, innerW, innerH);
																menu.paint(g);
												}
												// Nothing below the list is drawn without a valid
												// selection.
												if (goods == null || selected >= goods.length) {
																return;
												}
												// Info lines start 4 pixels under the list box and
												// are spaced fontHeight+4 apart; anchor 20 is
												// TOP|LEFT.
												int y = listH + 5 + 4;
												String itemName = "";
												if (shopType == 1
																|| shopType == 2) {
																short nIndex;
																// Rows marked 2 in column 3 get no name here, and
																// the name stays empty.
																if (goods[selected][3]!=2&&
                                                                               (nIndex=GameData.indexOfItem(goods[selected][0])) >= 0) { // 物品
																				itemName = GameData.itemNames[nIndex];
																}
												} else if (shopType == 3||shopType==4) {
																short nIndex;
																if ((nIndex=Equipment.indexOfId(goods[selected][0])) >= 0) {
																				itemName = Equipment.equipNames[nIndex];
																}
												}
												g.setColor(255<<16);
												g.drawString(itemName, innerX, y, 20);
												StringBuffer buffer = new StringBuffer();
												String costName = "";
												if (currency == 3) {
																short nIndex;
																// For exchange shops the name of the item to pay
																// with is looked up for both the price and balance
																// lines.
																if ((nIndex=GameData.indexOfItem(goods[selected][3])) >= 0) {
																				costName = GameData.itemNames[nIndex];
																}
												}
												if (currency == 1) {
																buffer.append("单价：")
																				.append(goods[selected][1])
                                                                                                .append("银两");
												} else if (currency == 2) {
																buffer.append("单价：")
																				.append(goods[selected][1])
																				.append("灵石");
												} else if (currency == 3) {
																// Exchange price reads as the cost item name
																// followed by the amount needed per unit.
																buffer.append("消耗：")
																				.append(costName)
																				.append(goods[selected][1])
																				.append("个");
												}
												g.setColor(255<<16);
												g.drawString(buffer
                                                                .toString(), innerX, y
                                                                																+ TextUtil.fontHeight + 4, 20);
												int lineY = y + 2 * (TextUtil.fontHeight + 4);
												if (currency == 1) {
																g.setColor(255<<16);
																g.drawString("银两 "
																				+ GameData.silver, innerX, lineY, 20);
												} else if (currency == 2) {
																g.setColor(255<<16);
																g.drawString("灵石 "
																				+ GameData.spiritStones, innerX, lineY, 20);
												} else if (currency == 3) {
																g.drawString(
																				costName
																								+ "有"
																								+ GameData.countItem(goods[selected][3])
																								+ "个", innerX, lineY, 20);
												}
												if (mode == 1) {
																// The pop-up is three text lines high, indented 15
																// pixels on each side of the list and centred
																// vertically within it.
																int popW = listW - 30, popH =  3 * TextUtil.fontHeight
																				+ 14,
                                                                popX = listX + 15,popY = 5 + (listH - popH) / 2;

																MenuScreen.drawFramedBox(g, popX, popY, popW, popH,0xDEC58D);
																MenuScreen.drawBackdrop(g, popX, popY, popW, popH, true, 2);
																// The box is built once and reused; handleKey sets
																// it to null whenever quantity or mode changes, so
																// the next paint rebuilds it with new values.
																if (popTextBox == null) {
																				popTextBox = new TextBox();
																				popTextBox.setPosition(popX + 7, popY + 7);
																				popTextBox.setSize(popW - 14, popH - 14);
																				StringBuffer line = new StringBuffer();
																				if(shopType == 1||shopType==3){
																								if(currency == 1){
																												line.append("买 ");
																								}else if(currency == 2){
																												line.append("买 ");
																								}else if(currency == 3){
																												line.append("换 ");
																								}
																				}else if(shopType == 2||shopType==4){
																								line.append("卖 ");
																				}
																				line.append(itemName);
																				popTextBox.addText(line.toString(), null,
																								16711680);
																				popTextBox.addText("数量：", 16711680);
																				if (MainMenuCanvas.arrowImage == null) {
																								MainMenuCanvas.arrowImage = ImageLoader
																												.load("/sys/biao.png",
																																0);
																				}
																				// The arrow image goes in at half its width on each
																				// side of the number, with frame 0 on the left and
																				// frame 1 on the right.
																				popTextBox.addImage(MainMenuCanvas.arrowImage,
																								MainMenuCanvas.arrowImage.getWidth() / 2, MainMenuCanvas.arrowImage
																												.getHeight(), 0);
																				popTextBox.addSpace(8);
																				if (GameUi.sheetW13 == null) {
																								GameUi.loadSheet(5);
																				}
																				// The quantity is drawn as digits from the number
																				// sheet, which is loaded on first use.
																				Task.drawNumber(popTextBox, GameUi.sheetW13, GameUi.w13FrameWidth, GameUi.w13FrameHeight, quantity, 0);
																				popTextBox.addSpace(8);
																				popTextBox.addImage(MainMenuCanvas.arrowImage, MainMenuCanvas.arrowImage.getWidth() / 2, MainMenuCanvas.arrowImage
																												.getHeight(), 1);
																				popTextBox.endLine(0);
                                                                                line = new StringBuffer();
                                                                				if(shopType == 1||shopType==3){
                                                                								line.append("总计需");
                                                                								if(currency == 1){
                                                                												line.append("银两 ");
                                                                								}else if(currency == 2){
                                                                												line.append("灵石 ");
                                                                								}else if(currency == 3){
                                                                												line.append("消耗 ").append(costName);
                                                                								}
                                                                				}else if(shopType == 2||shopType==4){
                                                                								line.append("总计得银两 ");
                                                                				}
                                                                				// Total is unit price times quantity, for example 60
                                                                				// * 3 = 180.
                                                                				line.append(goods[selected][1] * quantity);
																				popTextBox.addText(line.toString(), null,
																								16711680);
																				popTextBox.layout();
																}
																if (popTextBox != null) {
																				popTextBox.paint(g, 2);
																}
												}
												
												buffer = new StringBuffer();
												// The bottom bar shows a description of the selected
												// row, plus the bag count when buying.
												if (goods != null
																&& selected < goods.length
																&& (mode == 0 || mode == 1)) {

																if (shopType == 1) {
																				short nIndex;
																				if ((nIndex=GameData.indexOfItem(goods[selected][0])) >= 0) { // 物品
																								if (goods[selected][1] > 0) {
																												buffer.append(GameData.itemDescriptions[nIndex]);
																								}else{
																												// A buy row with price zero or below is marked not
																												// for sale; handleKey also refuses to open its
																												// pop-up.
																												buffer.append(GameData.itemDescriptions[nIndex]).append("(非卖品)");
																								}
																								short count = GameData.countItem(goods[selected][0]);
																								buffer.append("（当前包裹中有 ")
																												.append(count)
																												.append(" 个）");
																				}

																} else if (shopType == 2) {
																				short nIndex;
                                					 			if (goods[selected][3] == 1
                                					                && (nIndex=GameData.indexOfItem(goods[selected][0])) >= 0) {//物品
                                					            	if (goods[selected][1] > 0) {
                                					            		buffer.append(GameData.itemDescriptions[nIndex]);
                                					            	}else{
                                					            		buffer.append(GameData.itemDescriptions[nIndex]).append("(非卖品)");
                                					            	}
                                					 				
                                					 			}
																} else if (shopType == 3) {
																				short nIndex;
																				if ((nIndex=Equipment.indexOfId(goods[selected][0])) >= 0) {
																								
																								buffer.append(Equipment.typeNames[nIndex]);
																								short count = (short) GameData.getEquipCount(goods[selected][0]);
																								buffer.append("（当前包裹中有 ")
																												.append(count)
																												.append(" 个）");
																				}
																}else if (shopType == 4) {//显示玩家装备
																				// Sold equipment is described by the exact piece
																				// found through its serial.
																				Equipment equipment=GameData.findEquipment(goods[selected][3]);
																				buffer.append(equipment.describe(null, 1));
																}
												}
												// The bar is drawn even when the buffer is empty,
												// which blanks any old text.
												MenuScreen.drawText(g, buffer.toString(), GameUi.barRectX
																, GameUi.barRectY, GameUi.barRectWidth, GameUi.barRectHeight);
								} catch (Exception e) {
												e.printStackTrace();
								}
				} else {
								if (Game.session.dialog!= null) {
												Game.session.dialog.paint(g);
								}
				}
}

public final void handleKey(int nKey) {
		try {
			// An open dialog takes every key until it closes.
			if (Game.session.dialogShown) {
				if (Game.session.dialog == null) {
					return;
				}
				Game.session.dialog.keyPressed(nKey);
				return;
			}
			GameUi.resetScrollState();
			if (mode == 0) {
				if (nKey == KeyCodes.KEY_OK || nKey == Canvas.FIRE) {
					// Keeps the pop-up closed when there are no goods, or when a buy row's price
					// is zero or below.
					if (goods==null || (shopType == 1 || shopType == 3) && goods[selected][1] <= 0) {
						return;  // 无货，或非卖品
					}
					mode = 1;
				} else if (nKey == KeyCodes.KEY_BACK) {
					Game.session.currentShop = null;
					// Setting the static tables to null makes the next shop open re-read shop.txt.
					itemShops = null;
					equipShops = null;
					if (returnTo == 2) {
						if (Game.session.battle != null) {
							Game.session.battle.refreshItems();
						}
					} else if (returnTo == 0) {
						Game.session.playMapMusic();
						Game.session.resume();
						GameData.party[0].setDirection(0);
					}
					Game.session.sceneId = returnTo;
					if (GameConfig.cacheOff) {
						ImageLoader.clearCache(0);
					}
				} else {
					// Other keys move the list, and the selection follows the menu cursor.
					menu.handleKey(nKey, true);
					selected = menu.cursor;
				}
			} else if (mode == 1) {
				if (nKey == KeyCodes.KEY_OK || nKey == Canvas.FIRE) {
					if(shopType ==1 ||shopType ==3 ){
						// Affordability is checked again at confirm time for the full quantity.
						if (!canAfford(quantity)) {
							String tip = "";
							int style = 0;
							int kind = 0;
							if(currency == 1){
											tip = "银两不够";
							}else if(currency == 2){
											tip = "灵石不够";
											// Outside battle, a spirit stone shortage shows style
											// 1 with kind 2, which offers a quick stone purchase
											// in place of a plain notice.
											if (Game.session.battle == null) {
															tip = tip + "，是否便捷购买灵石？";
															style = 1;
															kind = 2;
											}
							}else if(currency == 3){
											tip = "道具不够";
							}
							Game.instance.showDialog(tip, (byte)style, kind);
							return;
						}
						if (shopType == 1) {
							// An item purchase is refused whenever the used slots have reached
							// capacity, whatever the quantity.
							if (GameData.usedItemSlots() >= GameData.itemCapacity) {
								Game.instance.showDialog("包裹中道具格子已满，无法购买，请及时清理", (byte)0, 0);
								return;
							}
						} else if (shopType == 3 && GameData.equipmentCount() + quantity > GameData.bagCapacity) {
							StringBuffer buffer = new StringBuffer();
							buffer.append("包裹中装备格子");
							if (GameData.bagCapacity - GameData.equipmentCount() > 0) {
								buffer.append("剩").append(GameData.bagCapacity - GameData.equipmentCount()).append("格");
							} else {
								buffer.append("已满");
							}
							buffer.append("，无法购买").append(quantity).append("件装备，请及时清理");
							Game.instance.showDialog(buffer.toString(), (byte)0, 0);
							return;
						}
						//购买
						buy();
					}else if(shopType==2||shopType==4){
						//出售
						sell();
					}
					// The pop-up closes after a trade; buy() and sell() have already reset
					// quantity to 1.
					popTextBox = null;
					mode = 0;
				} else if (nKey == KeyCodes.KEY_BACK) {
					mode = 0;
					quantity = 1;
					popTextBox = null;
				} else if (nKey == Canvas.LEFT) {

					// Quantity never drops below 1.
					if (quantity <= 1) {
						return;
					}
					quantity--;
					popTextBox = null;
				} else if (nKey == Canvas.RIGHT) {

					if(shopType ==1||shopType ==3){
								// The next unit is allowed only if the whole new total is
								// affordable; otherwise the same shortage dialog appears and
								// quantity stays.
								if(!canAfford(quantity+1)){
												String tip = "";
												int style = 0;
												int kind = 0;
												if(currency == 1){
																tip = "银两不够";
												}else if(currency == 2){
																tip = "灵石不够";
																if (Game.session.battle == null) {
																				tip = tip + "，是否便捷购买灵石？";
																				style = 1;
																				kind = 2;
																}
												}else if(currency == 3){
																tip = "道具不够";
												}
												Game.instance.showDialog(tip, (byte)style, kind);
								}else{
												quantity++;
												popTextBox = null;
								}
					}else if(shopType==2||shopType==4){
									// Sell quantity is capped at the row's stock, which is the
									// stack count for items and 1 for equipment.
									if (quantity >= goods[selected][2]) {
												return;
									}
									quantity++;
									popTextBox = null;
					}
				} else {
								return;
				}

			} else {
								return;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
}
/**
 * Cached pop-up content; null means the next paint in mode 1 builds it again.
 */
private TextBox popTextBox;

/**
 * @param cnt
 * @return 是否能买得起 购买数量为cnt 对应单价
 */
private boolean canAfford(int cnt){
  // Compares unit price times cnt with the balance of the current currency, for example price 60
  // and cnt 3 needs 180 silver; any other currency value passes.
  int r = goods[selected][1]*cnt;
  if(currency == 1){
    if(r > GameData.silver){
      return false;
    }
  }else if(currency == 2){
    if(r > GameData.spiritStones){
      return false;
    }
  }else if(currency == 3){
    if(r > GameData.countItem(goods[selected][3])){
      return false;
    }
  }
  return true;
}

        /*
        物品可以一次购买多个，装备逐件加入包裹
        */
        private void buy() {
								if (goods != null) {
												// The item id and total are taken before quantity is
												// reset at the end.
												int itemNum = goods[selected][0];
												int total = goods[selected][1] * quantity;
												if (shopType == 1) {
																GameData.addItem(itemNum,quantity);
												} else if (shopType == 3) {
																// Equipment is added once per piece, each call with
																// 0 as its second argument.
																for(int i=0;i<quantity;i++){
																		
																GameData.addEquipment(itemNum,0);
																}
												}

												if (currency == 1) {
																GameData.silver -= total;
												} else if (currency == 2) {
																GameData.spiritStones -= total;
												} else if (currency == 3) {
																// Exchange purchases remove the total count of the
																// cost item named in column 3.
																GameData.removeItem(goods[selected][3],total);
												}
												quantity = 1;
												Game.instance.showMessage( "购买成功", true);
								}
        }

        private void sell() {
								if (goods != null) {
												// Every sale pays silver, whatever the currency
												// shown.
												int total = goods[selected][1] * quantity;
												int itemNum = goods[selected][0];
												if (shopType == 2) {
																if (goods[selected][3] == 1) {
																				GameData.removeItem(itemNum, quantity);
																}
												} else if (shopType == 4) {
																int findx=-1;
																short nIndex;
																if ((nIndex=Equipment.indexOfId(itemNum)) >= 0) {
																				for(int h=0;GameData.equipStore!=null&&
																							GameData.equipStore[Equipment.slotTypes[nIndex] - 1]!=null&&
                                                                                            				h<GameData.equipStore[Equipment.slotTypes[nIndex] - 1].length;h++){
																								// Finds the sold piece by serial within the group
																								// chosen by its slot type, which is 1-based, hence
																								// the -1.
																								if(GameData.equipStore[Equipment.slotTypes[nIndex] - 1][h].serial==goods[selected][3]){
																												findx=h;
																												break;
																								}
																				}
                                                                				// The group array is replaced by the array
                                                                				// removeEquipment returns, with findx as the
                                                                				// position of the found piece.
                                                                				GameData.equipStore[Equipment.slotTypes[nIndex] - 1] = GameData.removeEquipment(GameData.equipStore[Equipment.slotTypes[nIndex] - 1],findx);
																}
												}
												GameData.addSilver(total);
												quantity = 1;
												// Reloads goods from the bag so sold stacks and
												// counts are current before the menu is rebuilt.
												loadGoods();
												Game.instance.showMessage( "已卖出", true);
								}
								buildMenu();
								if (menu.size() > 0) {
												menu.cursor = 0;
												// If the sold row was last and vanished, the
												// selection moves to the new last entry, and the
												// cursor is then set to match.
												if(selected>=menu.size()){
																selected=(short)(menu.size()-1);
												}else{
																menu.cursor = selected;
												}
												menu.cursor = selected;
								}
								
        }
}
