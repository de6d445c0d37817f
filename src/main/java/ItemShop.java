/*
 * Runs an in-game shop page. Menu entries parsed from a text config form a category tree that the
 * player walks with the keys, and choosing a leaf entry opens a confirmation dialog. That dialog
 * charges silver, spirit stones or a series of paid text messages before applyPurchase grants the
 * effect chosen by the entry's type code. handleKey and paint both switch on mode, and paint in
 * menu mode also sets matchedIndex, priceType and priceAmount for the highlighted entry, which
 * beginPurchase and applyPurchase later read. Message progress lives in static fields and
 * smsRecords, and continueSms and onPurchaseResult step through the messages until the required
 * count is sent. Unlocks, boosts and message records are static and round-trip through saveState
 * and loadState in one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ItemShop implements Page
{
	/**
	 * Page state shared by handleKey and paint: 0 browses the menu, 1 shows the confirmation
	 * dialog, 2 shows the purchase result and 3 draws a waiting screen while a message is being
	 * sent.
	 */
	private byte mode;

	/**
	 * The value 6 marks a purchase started from this menu: the result stays on this page in mode 2
	 * or a failure returns to mode 0. Any other value closes the shop afterwards. In every case
	 * the value is also written to Game.session.nextPage.
	 */
	byte actionType;

	String hint;

	/**
	 * Item id that a type 22 purchase adds to ownedItems, at most once.
	 */
	static short lastItemId;

	private String MenuTable[][];

	private String noteTexts[];

	private short buyCounts[];

	private int buyPrices[][];

	private String visibleItems[][];

	private short selectedIndex;

	private short currentCategory;

	private short matchedIndex;

	private short leftX;

	private short topY;

	private short panelWidth;

	private short panelHeight;

	private TextBox dialog;

	private TextBox resultDialog;

	/**
	 * Running sum of the per-message prices added in onPurchaseResult; showSmsInfo and continueSms
	 * compare it against BillingConfig.priceCap.
	 */
	static int totalSpent;

	/**
	 * Index 1 counts exp boost purchases and index 2 holds the multiplier they give; applyPurchase
	 * maps 1, 2 and 3 purchases to 3, 6 and 10.
	 */
	static short expBoostLevels[] = {0, 0, 1};

	private byte expBoostMax;

	/**
	 * Index 1 counts purchases and index 2 is a level that applyPurchase raises by one per
	 * purchase but never past gainBoostMax.
	 */
	static short gainBoostLevels[] = {0, 0, 1};

	private byte gainBoostMax;

	static boolean featureOneUnlocked = true;

	static short upgradeCosts[] = {30, 60, 100, 150};

	/**
	 * Once changeCount reaches this value, type 18 entries count as owned and beginPurchase
	 * refuses them.
	 */
	static byte maxChangeLevel = 4;

	static boolean featureTwoUnlocked;

	/**
	 * Index 0 counts type 7 purchases and index 1 is the per-level bonus they give, raised by 50
	 * each time; saveState writes both as raw bytes.
	 */
	static byte upgradeCounts[] = {0, 0};

	static short bonusCounter;

	static short featureCounter;

	static boolean featureThreeUnlocked;

	/**
	 * Grown by TextUtil.append in applyPurchase and restored by loadState; loadState leaves it
	 * unchanged when the saved length is zero.
	 */
	static short ownedItems[];

	static byte changeCount;

	static byte configLevel = 1;

	static short extraPoints;

	static boolean featureFourUnlocked;

	static boolean featureFiveUnlocked;

	static byte transformCount;

	/**
	 * Values quoted in the type 17 confirmation text, paired with MapActor.statNames indexes 0, 1,
	 * 2, 3 and 5 in that order.
	 */
	static final short attributeBonuses[] = {200, 200, 100, 100, 20};

	static boolean rewardFlagA;

	static boolean rewardFlagB;

	static boolean rewardAllClaimed;

	byte pendingItemType;

	/**
	 * The first column of every row equals its row index, so itemTable[k][0] is simply k
	 * (itemTable[17][0] is 17). This class reads only that first column.
	 */
	static final byte itemTable[][] = {
		{0, 2, 2, 1}, {1, 3, 3, 0}, {2, 4, 4, 0}, {3, 13, 13, 2},
		{4, 14, 10, 5}, {5, 21, 17, 0}, {6, 22, 17, 2}, {7, 23, 17, 5},
		{8, 6, 6, 4}, {9, 24, 17, 5}, {10, 38, 3, 0}, {11, 25, 17, 0},
		{12, 26, 17, 1}, {13, 39, 17, 0}, {14, 27, 17, 0}, {15, 3, 3, 0},
		{16, 25, 17, 5}, {17, 36, 17, 5}, {18, 11, 11, 5}, {19, 15, 15, 2},
		{20, 9, 9, 0}, {21, 28, 17, 0}, {22, 1, 1, 3}, {23, 1, 1, 0},
		{24, 17, 17, 0}, {25, 10, 17, 5}, {26, 18, 17, 5}, {27, 16, 17, 5},
		{28, 17, 17, 5}, {29, 15, 17, 5}
	};

	/**
	 * Markers stored in rollResults by the lottery roll: resultNone marks a silver reward,
	 * resultItem an item and resultEquip an equipment piece.
	 */
	private byte resultNone = 0;

	private byte resultItem = 1;

	private byte resultEquip = 2;

	/**
	 * Percent weights for the lottery roll; 7 + 70 + 23 is 100.
	 */
	private byte equipChance = 7;

	private byte itemChance = 70;

	private byte silverChance = 23;

	/**
	 * Both are sized to the roll count of the current lottery purchase and hold, per roll, the
	 * reward kind and the 1-based index into its reward list.
	 */
	private byte rollResults[];

	private byte rollIndices[];

	/**
	 * Reward lists read from the config keys in loadConfig; the lottery indexes them with a value
	 * from 1 to the list length, minus one.
	 */
	private short moneyRewardIds[];

	private short itemRewardIds[];

	private short equipRewardIds[];

	/**
	 * 2 charges silver, 3 charges spirit stones, and any other value goes through the paid text
	 * message flow.
	 */
	byte priceType;

	int priceAmount;

	String title;

	private Animation flyingAnimation;

	/**
	 * Number of times the preview animation's current action still replays before paint moves to
	 * the next action.
	 */
	private byte countdown;

	private short animY;

	private short animOffset;

	/**
	 * titleY doubles as the gap above and below the title line, so topY is titleY + fontHeight +
	 * titleY; with a 16 pixel font that is 8 + 16 + 8 = 32.
	 */
	private byte titleY;

	private ItemMenu itemMenu;

	private static SmsChannel smsChannel;

	/**
	 * True while the free opening message of the current record has not been confirmed yet.
	 */
	static boolean freeSmsPending;

	/**
	 * Record of the message purchase in progress, cached by showSmsInfo. Its ten entries are: pay
	 * code, sent count, free flag (1 or 2), free number, free content, number, content, price per
	 * message, message count and description.
	 */
	static String currentSmsInfo[];

	/**
	 * One ten-entry record per item type whose messages are not all sent; persisted by saveState
	 * so progress survives a restart.
	 */
	private static String smsRecords[][];

	public ItemShop()
	{
		countdown = 3;
		animOffset = 75;
		titleY = 8;
		leftX = 20;

		// Narrow screens get a smaller side margin: a 176 pixel wide screen keeps 176 - 2 * 10 =
		// 156 pixels for the panel instead of 136.
		if (Game.instance.screenWidth <= 176)
		{
			leftX = 10;
		}

		expBoostMax = 3;
		gainBoostMax = 2;
		topY = (short) (titleY + TextUtil.fontHeight + titleY);
		panelWidth = (short) (Game.instance.screenWidth - (leftX << 1));
		// Height left below topY after reserving the bottom bar margin, one text line for the
		// balance line and 3 more pixels.
		panelHeight = (short) ((Game.instance.screenHeight - topY) - (GameUi.barMargin + TextUtil.fontHeight) - 3);
	}

	/**
	 * Reads every config block from one text body, then filters the menu for currentCategory,
	 * which is 0 on a fresh instance, so the entries whose parent column is 0 are shown first.
	 */
	public final void loadConfig(String text)
	{
		if (GameConfig.cacheOff)
		{
			ImageLoader.clearCache(0);
		}

		String body = TextUtil.readText(text);
		// Each menu row is read by column: 0 is the entry's own id, 1 its parent id, 2 its label,
		// 3 its type code and 4 an argument for opening a sub-shop. buyPrices, noteTexts and
		// buyCounts are indexed by the same row position.
		MenuTable = TextUtil.parseKeyValues(body, "menu:", "end", "=");
		noteTexts = TextUtil.parseNoteBlocks(body, "note:", "end", "=");
		buyCounts = TextUtil.parseShortBlocks(body, "buyCount:", "end", "=");
		buyPrices = TextUtil.parseIntMatrix(body, "buyPrice:", "end", "=");
		GameData.loadItemData();
		moneyRewardIds = TextUtil.getShorts(body, "ErnieMoneyList");
		itemRewardIds = TextUtil.getShorts(body, "ErnieGetItemList");
		equipRewardIds = TextUtil.getShorts(body, "ErnieGetEquipList");
		filterByCategory();

		if (GameConfig.cacheOff)
		{
			ImageLoader.clearCache(0);
		}
	}

	/**
	 * Keeps the menu rows whose parent column equals currentCategory. When no row matches,
	 * visibleItems keeps its previous contents, and the menu is rebuilt either way.
	 */
	private void filterByCategory()
	{
		Vector items = new Vector(1, 1);

		for (int i = 0; MenuTable != null && i < MenuTable.length; i++)
		{
			if (TextUtil.parseShort(MenuTable[i][1]) == currentCategory)
			{
				items.addElement(MenuTable[i]);
			}
		}

		if (items.size() > 0)
		{
			visibleItems = new String[items.size()][];
			items.copyInto(visibleItems);
		}

		rebuildMenu();
	}

	/**
	 * Reuses one ItemMenu, adding one line per visible entry in order, so a menu line index equals
	 * its index into visibleItems.
	 */
	private void rebuildMenu()
	{
		if (itemMenu == null)
		{
			itemMenu = new ItemMenu();
		}
		else
		{
			itemMenu.clear();
		}

		itemMenu.offset = 0;

		if (visibleItems != null)
		{
			for (short i = 0; i < visibleItems.length; i++)
			{
				int colorValue = 11927548;

				if (visibleItems[i].length >= 4)
				{
					byte code = TextUtil.parseByte(visibleItems[i][3]);
					boolean unlocked = false;

					// Each branch marks a type as already bought using the same limits
					// beginPurchase enforces, so the colour matches what a purchase attempt would
					// refuse.
					if (code == itemTable[3][0])
					{
						if (expBoostLevels[1] >= expBoostMax)
						{
							unlocked = true;
						}
					}
					else if (code == itemTable[4][0])
					{
						if (gainBoostLevels[2] >= gainBoostMax)
						{
							unlocked = true;
						}
					}
					else if (code == itemTable[5][0])
					{
						if (featureOneUnlocked)
						{
							unlocked = true;
						}
					}
					else if (code == itemTable[6][0])
					{
						if (featureTwoUnlocked)
						{
							unlocked = true;
						}
					}
					else if (code == itemTable[14][0])
					{
						if (featureThreeUnlocked)
						{
							unlocked = true;
						}
					}
					else if (code == itemTable[17][0])
					{
						if (transformCount > 0)
						{
							unlocked = true;
						}
					}
					else if (code == itemTable[18][0])
					{
						if (changeCount >= maxChangeLevel)
						{
							unlocked = true;
						}
					}
					else if (code == itemTable[20][0])
					{
						if (featureFourUnlocked)
						{
							unlocked = true;
						}
					}

					// already owned entries are drawn in a dark colour
					if (unlocked)
					{
						colorValue = 65793;
					}
				}

				itemMenu.addItem(visibleItems[i][2], null, 0, 0, 0, i, 1, colorValue, -1);
			}
		}

		// Keeps selectedIndex inside the new list: with 3 entries and a stored index of 5 it
		// becomes 2.
		if (itemMenu.size() > 0)
		{
			itemMenu.cursor = 0;

			if (selectedIndex >= itemMenu.size())
			{
				selectedIndex = (short) (itemMenu.size() - 1);
			}
			else
			{
				itemMenu.cursor = selectedIndex;
			}

			itemMenu.cursor = selectedIndex;
		}
	}

	/**
	 * True when some menu row names categoryId as its parent, meaning the entry opens a submenu
	 * instead of being bought.
	 */
	private boolean hasCategory(int categoryId)
	{
		for (short i = 0; MenuTable != null && i < MenuTable.length; i++)
		{
			if (TextUtil.parseShort(MenuTable[i][1]) == categoryId)
			{
				return true;
			}
		}

		return false;
	}

	protected final void handleKey(int keyCode)
	{
		// While a sub scene is open, keys go only to it and the shop state stays unchanged.
		if (Game.session.hasSubScene)
		{
			if (Game.session.subScene != null)
			{
				Game.session.subScene.handleKey(keyCode);
			}

			return;
		}

		// Resets the scrolling balance text on every key press.
		GameUi.resetScrollState();

		if (mode == 0)
		{
			if ((keyCode == Canvas.FIRE) || (keyCode == KeyCodes.KEY_OK))
			{
				pendingItemType = 0;

				if (visibleItems != null && visibleItems[selectedIndex] != null && visibleItems[selectedIndex].length >= 4)
				{
					pendingItemType = TextUtil.parseByte(visibleItems[selectedIndex][3]);
				}

				// Types 1, 2 and 15 do not sell anything here; they open a sub-shop whose title
				// depends on whether the type is 1, with column 4 of the row as an argument.
				if (pendingItemType == itemTable[1][0] || pendingItemType == itemTable[2][0] ||
				pendingItemType == itemTable[15][0])
				{
					String title = (pendingItemType == itemTable[1][0]) ? "\u4e70\u9053\u5177" : "\u4e70\u88c5\u5907";
					Game.session.openShop(title, TextUtil.parseByte(visibleItems[selectedIndex][4]), 2, 0, "\u968f\u8eab\u5e97", (byte) 6);
					return;
				}

				short categoryId = TextUtil.parseShort(visibleItems[selectedIndex][0]);

				// an entry without sub entries is something to buy
				if (!hasCategory(categoryId))
				{
					actionType = 6;
					pendingItemType = TextUtil.parseByte(visibleItems[selectedIndex][3]);
					// matchedIndex must already point at this entry's row, which paint sets for
					// the highlighted entry in menu mode.
					beginPurchase(pendingItemType);
					return;
				}

				currentCategory = categoryId;
				selectedIndex = 0;
				filterByCategory();
			}
			else if (keyCode == KeyCodes.KEY_BACK)
			{
				short parentCategory;

				// A parent id of 0 or less means the top level, so BACK leaves the shop there.
				if ((parentCategory = TextUtil.parseShort(visibleItems[selectedIndex][1])) <= 0)
				{
					Game.session.shop = null;
					Game.session.nextPage = 1;

					if (GameConfig.cacheOff)
					{
						MenuScreen.releaseImages();
						ImageLoader.clearCache(0);
					}

					return;
				}

				// Moves up one level: the row whose id equals the current parent supplies its own
				// parent as the new category. filterByCategory runs once for each matching row.
				for (int i = 0; MenuTable != null && i < MenuTable.length; i++)
				{
					if (TextUtil.parseShort(MenuTable[i][0]) == parentCategory)
					{
						currentCategory = TextUtil.parseShort(MenuTable[i][1]);
						filterByCategory();
					}
				}
			}
			else if ((keyCode == Canvas.UP) || (keyCode == Canvas.DOWN))
			{
				itemMenu.handleKey(keyCode, true);
				selectedIndex = itemMenu.cursor;
			}
		}
		else if (mode == 1)
		{
			if (keyCode == KeyCodes.KEY_BACK)
			{
				// Treated as a failed purchase so onPurchaseResult returns to the menu or closes
				// the shop according to actionType.
				onPurchaseResult(1, "\u8fd4\u56de");
			}
			else if ((keyCode == Canvas.FIRE) || (keyCode == KeyCodes.KEY_OK))
			{
				if (dialog != null)
				{
					// The first presses feed the dialog a fixed key code while it reports
					// unfinished; only a finished dialog goes on to charging.
					if (!dialog.isFinished())
					{
						dialog.handleKey(6);
					}
					else
					{
						if (priceType == 2)
						{
							// Silver or spirit stone prices are checked against the balance first,
							// and a shortfall only shows a dialog and stays in mode 1.
							if (GameData.silver < priceAmount)
							{
								Game.instance.showDialog("\u94f6\u4e24\u4e0d\u591f\uff0c\u8bf7\u5728\u201c\u7075\u9704\u5b9d\u9601\u201d\u4e2d\u7528\u7075\u77f3\u5151\u6362\u94f6\u4e24", (byte) 0, 0);
								return;
							}

							applyPurchase();
						}
						else if (priceType == 3)
						{
							if (GameData.spiritStones < priceAmount)
							{
								Game.instance.showDialog("\u7075\u77f3\u4e0d\u591f\uff0c\u662f\u5426\u4fbf\u6377\u8d2d\u4e70\u7075\u77f3\uff1f", (byte) 1, 2);
								return;
							}

							applyPurchase();
						}
						else
						{
							// Any other price type starts or continues the message flow for this
							// item.
							continueSms(0, this);
						}
					}
				}
			}
			else if (dialog != null)
			{
				dialog.handleKey(keyCode);
			}
		}
		else if (mode == 2)
		{
			if (keyCode == KeyCodes.KEY_BACK)
			{
				// Leaving the result screen rebuilds the menu so entries just bought get the owned
				// colour.
				rebuildMenu();
				mode = 0;
				resultDialog = null;
			}
			else if (resultDialog != null)
			{
				resultDialog.handleKey(keyCode);
			}
		}
	}

	public final void paint(Graphics g)
	{
		if (Game.session.hasSubScene)
		{
			if (Game.session.subScene != null)
			{
				Game.session.subScene.paint(g);
			}

			return;
		}

		// Clears the whole screen with a framed box and backdrop before drawing the mode's
		// content.
		MenuScreen.drawFramedBox(g, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight, 15977296);
		MenuScreen.drawBackdrop(g, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight, true, 2);

		if (mode == 0)
		{
			if (!Game.instance.hudHidden)
			{
				GameUi.drawArrows(g, (byte) 3, GameUi.barMargin, Game.instance.screenHeight - GameUi.barMargin,
				Game.instance.screenWidth - GameUi.barMargin);
			}

			TextUtil.drawOutlinedString(g, title, Game.instance.screenWidth >> 1, titleY, 11867911, 16776944, 17);

			if (itemMenu != null)
			{
				itemMenu.setCellSize(panelWidth, TextUtil.fontHeight + 8);
				itemMenu.setBounds(leftX, topY, panelWidth, panelHeight);
				itemMenu.paint(g);
			}

			// Looks up the MenuTable row of the highlighted entry, because prices, notes and
			// counts are indexed by row, not by position in visibleItems. If no row matches,
			// matchedIndex keeps its old value.
			for (short i = 0; MenuTable != null && i < MenuTable.length; i++)
			{
				if (TextUtil.parseShort(MenuTable[i][0]) == TextUtil.parseShort(visibleItems[selectedIndex][0]))
				{
					matchedIndex = i;
					break;
				}
			}

			String priceDesc = "";

			// A price is shown only for leaf entries that have a price row; this also refreshes
			// priceType and priceAmount, which later key handling reads.
			if (buyPrices != null && matchedIndex < buyPrices.length &&
			!hasCategory(TextUtil.parseShort(visibleItems[selectedIndex][0])) && buyPrices[matchedIndex] != null)
			{
				priceType = (byte) buyPrices[matchedIndex][0];
				priceAmount = buyPrices[matchedIndex][1];

				if (priceType == 2)
				{
					priceDesc = ("\u9700\u82b1\u8d39\u94f6\u4e24" + priceAmount + "\uff0c");
				}
				else if (priceType == 3)
				{
					priceDesc = ("\u9700\u82b1\u8d39\u7075\u77f3" + priceAmount + "\uff0c");
				}
			}

			String balanceLine = priceDesc + "\u5f53\u524d\u6709\u94f6\u4e24\uff1a" + GameData.silver + "\uff0c\u7075\u77f3\uff1a" + GameData.spiritStones;
			int infoY = Game.instance.screenHeight - GameUi.barMargin - TextUtil.fontHeight;
			GameUi.drawScrollingText(g, balanceLine, GameUi.iconSize + GameUi.barMargin, infoY,
			Game.instance.screenWidth - (2 * (GameUi.iconSize + GameUi.barMargin)), TextUtil.fontHeight, 8, 3, 0xff0000);
		}
		else if (mode == 1)
		{
			if (!Game.instance.hudHidden)
			{
				GameUi.drawArrows(g, (byte) 3, GameUi.barMargin, Game.instance.screenHeight - GameUi.barMargin,
				Game.instance.screenWidth - GameUi.barMargin);
			}

			TextUtil.drawOutlinedString(g, "\u8bf4\u660e\u63d0\u793a", Game.instance.screenWidth / 2, titleY, 255, 16777215, 17);
			int dialogY = topY;

			// The type 17 preview plays only in the confirmation dialog. Each action's frames play
			// through three times, with countdown going 3, 2, 1, before the action steps 0, 1, 2,
			// 3 and back to 0.
			if (pendingItemType == itemTable[17][0] && flyingAnimation != null)
			{
				flyingAnimation.draw(g);

				if (flyingAnimation.getFrame() < flyingAnimation.frameCount() - 1)
				{
					flyingAnimation.nextFrame(false);
				}
				else if (countdown <= 1)
				{
					// cycle through the four actions of the preview
					if (flyingAnimation.getAction() < 3)
					{
						flyingAnimation.setAction(flyingAnimation.getAction() + 1);
					}
					else
					{
						flyingAnimation.setAction(0);
					}

					if (flyingAnimation.getAction() == 0)
					{
						animY = (short) (topY + 80);
					}
					else if (flyingAnimation.getAction() == 1)
					{
						animY = (short) (topY + 80);
					}
					else if (flyingAnimation.getAction() == 2)
					{
						animY = (short) (topY + 80);
					}
					else if (flyingAnimation.getAction() == 3)
					{
						animY = (short) (topY + 80);
					}

					flyingAnimation.setPosition(Game.instance.screenWidth / 2, animY);
					countdown = 3;
				}
				else
				{
					countdown = (byte) (countdown - 1);
					flyingAnimation.setFrame(0);
				}

				// Pushes the dialog below the preview by animOffset pixels, 75 as set here,
				// matching the height beginPurchase takes from the dialog.
				dialogY += animOffset;

				if (GameConfig.debug)
				{
					flyingAnimation.drawHitBoxes(g);
				}
			}

			// dialog must have been built by beginPurchase before mode 1 is painted.
			dialog.setPosition(leftX, dialogY);
			dialog.paint(g);
			String balanceLine = "\u5f53\u524d\u6709\u94f6\u4e24\uff1a" + GameData.silver + "\uff0c\u7075\u77f3\uff1a" + GameData.spiritStones;
			int infoY2 = Game.instance.screenHeight - GameUi.barMargin - TextUtil.fontHeight;
			GameUi.drawScrollingText(g, balanceLine, GameUi.iconSize + GameUi.barMargin, infoY2,
			Game.instance.screenWidth - (2 * (GameUi.iconSize + GameUi.barMargin)), TextUtil.fontHeight, 8, 3, 0xff0000);
		}
		else if (mode == 2)
		{
			GameUi.drawArrows(g, (byte) 2, GameUi.barMargin, Game.instance.screenHeight - GameUi.barMargin,
			Game.instance.screenWidth - GameUi.barMargin);
			g.setColor(255);
			g.drawString("\u8d2d\u4e70\u6210\u529f", Game.instance.screenWidth / 2, titleY, 17);
			// resultDialog is created by applyPurchase before it switches to mode 2.
			resultDialog.paint(g);
		}
		else if (mode == 3)
		{
			g.setColor(255);
			g.drawString("\u7b49\u5f85", Game.instance.screenWidth / 2, titleY, 17);
			g.setColor(0);
			g.drawString("\u8bf7\u7a0d\u5019\u2026", Game.instance.screenWidth / 2, Game.instance.screenHeight / 2, 33);
		}
	}

	private static void showMessage(String message)
	{
		Game.instance.showDialog(message, (byte) 0, 0);
	}

	/**
	 * Deducts the price, then applies the effect for pendingItemType, collecting the text to show
	 * in buffer. The game is saved to record 0 except for type 0, and the shop state is always
	 * saved. The result is shown either as a dialog with the shop closed or in mode 2 on this
	 * page, depending on actionType.
	 */
	private void applyPurchase()
	{
		if (priceType == 2)
		{
			GameData.silver -= priceAmount;
		}
		else if (priceType == 3)
		{
			GameData.spiritStones -= priceAmount;
		}

		StringBuffer buffer = new StringBuffer();
		buffer.append("\u8d2d\u4e70\u6210\u529f\uff01");

		// Type 22 adds lastItemId to ownedItems if missing, gives 2000 silver and refreshes the
		// party.
		if (pendingItemType == itemTable[22][0])
		{
			if (!TextUtil.contains(ownedItems, lastItemId))
			{
				ownedItems = TextUtil.append(ownedItems, lastItemId);
			}

			GameData.addSilver(2000);
			GameData.refreshParty(GameData.party);
		}
		else if (pendingItemType == itemTable[24][0])
		{
			featureFiveUnlocked = true;
		}
		else if (pendingItemType == itemTable[21][0])
		{
			extraPoints += 3;
		}
		else if (pendingItemType == itemTable[20][0])
		{
			featureFourUnlocked = true;
		}
		else if (pendingItemType == itemTable[10][0])
		{
			// Type 10 activates the god weapon under the main menu's weapon cursor, bumps counter
			// 5 and reloads the weapon view.
			if (GameData.godWeapons != null && GameData.godWeapons[Game.session.menu.weaponList.cursor] != null)
			{
				GameData.godWeapons[Game.session.menu.weaponList.cursor].active = true;
				GameData.addCounter(5, 1);
				Game.session.menu.loadWeaponAnim();
				Game.session.menu.weaponInfoBox = null;
			}
		}
		else if (pendingItemType == itemTable[13][0])
		{
			Counter.count += 1;
		}
		else if (pendingItemType == itemTable[28][0])
		{
			// Type 28 raises both capacities to their maximums and rebuilds the menu's item and
			// consumable lists.
			GameData.bagCapacity = GameData.maxBagCapacity;
			GameData.itemCapacity = GameData.maxItemCapacity;
			Game.session.menu.buildItemList();
			Game.session.menu.buildConsumableList();
		}
		else if (pendingItemType == itemTable[0][0])
		{
			// Type 0 only acts inside a battle: it refills stats 3 and 5 of each ready ally from
			// computeMaxHp and computeMaxMp, gives 1000 silver and ends the round.
			if (Game.session.battle != null)
			{
				for (byte i = 0; i < Game.session.battle.allies.length; i += 1)
				{
					if (GameData.party[i].statsReady)
					{
						Game.session.battle.allies[i].statValues[3] = Game.session.battle.allies[i].computeMaxHp();
						Game.session.battle.allies[i].statValues[5] = Game.session.battle.allies[i].computeMaxMp();
					}
				}

				GameData.addSilver(1000);
				Game.session.battle.endRound();
			}
		}
		else if (pendingItemType == itemTable[27][0])
		{
			// Type 27 gives 1000 silver, sets stat 0 of every enemy's owner to 0, records task
			// progress for each enemy, and adds each enemy's stat 9 to counter 8.
			GameData.addSilver(1000);

			for (byte i = 0; i < Game.session.battle.enemies.length; i += 1)
			{
				Game.session.battle.enemies[i].owner.stats[0] = 0;
				Task.recordProgress(Game.session.battle.enemies[i].id);
				GameData.addCounter(8, Game.session.battle.enemies[i].owner.stats[9]);
			}
		}
		else if (pendingItemType == itemTable[18][0])
		{
			changeCount += 1;
			Game.session.battle.showVictory();
		}
		else if ((pendingItemType == itemTable[25][0]) || (pendingItemType == itemTable[26][0]))
		{
			rewardFlagA = true;
			rewardFlagB = true;
		}
		else if (pendingItemType == itemTable[16][0])
		{
			// Type 16 loads the skill table and teaches every ready party member each skill whose
			// learn requirement is 0 and whose group is not 0.
			rewardAllClaimed = true;
			Skill.loadSkills();

			for (byte i = 0; (Skill.skillIds != null) && (i < Skill.skillIds.length); i += 1)
			{
				short skillId = Skill.skillIds[i];
				short level = Skill.getLearnRequirement(skillId);
				byte type = Skill.getGroup(skillId);

				if ((level == 0) && (type != 0))
				{
					for (byte j = 0; (GameData.party != null) && (j < GameData.party.length); j += 1)
					{
						if (GameData.party[j].statsReady)
						{
							GameData.learnSkill(GameData.party[j], skillId);
						}
					}
				}
			}

			GameData.refreshParty(GameData.party);
		}
		else if (pendingItemType == itemTable[3][0])
		{
			// With expBoostMax at 3, beginPurchase allows three purchases, so the multiplier goes
			// 3, then 6, then 10.
			expBoostLevels[1] += 1;

			if (expBoostLevels[1] == 1)
			{
				expBoostLevels[2] = 3;
			}
			else if (expBoostLevels[1] == 2)
			{
				expBoostLevels[2] = 6;
			}
			else if (expBoostLevels[1] == 3)
			{
				expBoostLevels[2] = 10;
			}

			buffer.append("\u606d\u559c\uff01\u60a8\u83b7\u5f97").append(expBoostLevels[2]).append("\u500d\u6218\u6597\u7ecf\u9a8c");
		}
		else if (pendingItemType == itemTable[4][0])
		{
			gainBoostLevels[1] += 1;

			if (gainBoostLevels[2] < gainBoostMax)
			{
				gainBoostLevels[2] += 1;
			}

			featureTwoUnlocked = true;
			featureCounter += 1;
			buffer.append("（现已开通此功能）");
		}
		else if (pendingItemType == itemTable[5][0])
		{
			featureOneUnlocked = true;
			buffer.append("（现已开通此功能）");
		}
		else if (pendingItemType == itemTable[6][0])
		{
			featureTwoUnlocked = true;
			buffer.append("（现已开通此功能）");
		}
		else if (pendingItemType == itemTable[7][0])
		{
			// Each purchase raises every ready member's stat 27 by level times 50; a level 10
			// member gains 500 now, and later levels gain the new per-level bonus.
			upgradeCounts[0] += 1;
			upgradeCounts[1] += 50;

			for (byte i = 0; (GameData.party != null) && (i < GameData.party.length); i += 1)
			{
				if (GameData.party[i].statsReady)
				{
					GameData.party[i].statValues[27] += (GameData.party[i].statValues[0] * 50);
				}
			}

			buffer.append("\uff08\u5f53\u524d\u5347\u7ea7\u53ef\u83b7\u5f97" + upgradeCounts[1] + "\u70b9\u989d\u5916" + MapActor.statNames[11] + "\u70b9\uff09");
		}
		else if (pendingItemType == itemTable[12][0])
		{
			StringBuffer rewardText = new StringBuffer("");
			// The roll count comes from buyCounts of the highlighted row; beginPurchase has
			// already checked that this many equipment slots are free.
			byte rollCount = (byte) buyCounts[matchedIndex];
			rollResults = new byte[rollCount];
			rollIndices = new byte[rollCount];
			rewardText.append("\u606d\u559c\u60a8\u83b7\u5f97");

			for (short roll = 0; roll < rollCount; roll += 1)
			{
				// roll 1..100 to pick the reward kind, then a 1-based index into its list
				int chance = 100 - Math.abs(Game.random.nextInt() % 100);

				// chance runs from 1 to 100: 1 to 69 gives an item, 70 to 92 silver, 93 to 99
				// equipment, and exactly 100 matches no branch and adds nothing for that roll.
				if (chance < itemChance)
				{
					rollResults[roll] = resultItem;
					// The index runs from 1 to the list length, so with 4 ids it is 1 to 4 and the
					// lookup subtracts one. Items whose id is not found are skipped.
					rollIndices[roll] = (byte) (itemRewardIds.length - Math.abs(Game.random.nextInt() % itemRewardIds.length));
					short itemId;

					if ((itemId = GameData.indexOfItem(itemRewardIds[rollIndices[roll] - 1])) >= 0)
					{
						rewardText.append("道具：").append(GameData.itemNames[itemId]).append("1个,");
						GameData.addItem(itemRewardIds[rollIndices[roll] - 1], 1);
					}
				}
				else if (chance < (itemChance + silverChance))
				{
					rollResults[roll] = resultNone;
					rollIndices[roll] = (byte) (moneyRewardIds.length - Math.abs(Game.random.nextInt() % moneyRewardIds.length));
					rewardText.append("银两：").append(moneyRewardIds[rollIndices[roll] - 1]).append(",");
					GameData.addSilver(moneyRewardIds[rollIndices[roll] - 1]);
				}
				else if (chance < (itemChance + silverChance + equipChance))
				{
					rollResults[roll] = resultEquip;
					rollIndices[roll] = (byte) (equipRewardIds.length - Math.abs(Game.random.nextInt() % equipRewardIds.length));
					short equipIndex;

					if ((equipIndex = Equipment.indexOfId(equipRewardIds[rollIndices[roll] - 1])) >= 0)
					{
						rewardText.append("装备：").append(Equipment.equipNames[equipIndex]).append("1件,");
						GameData.addEquipment(equipRewardIds[rollIndices[roll] - 1], -1);
					}
				}
			}

			buffer.append(rewardText.toString());
		}
		else if (pendingItemType == itemTable[14][0])
		{
			featureThreeUnlocked = true;
			buffer.append("（现已开通此功能）");
		}
		else if (pendingItemType == itemTable[17][0])
		{
			transformCount += 1;
			buffer.append("已习得“金翅大鹏”，按9键开启/关闭");
		}
		else if (pendingItemType == itemTable[19][0])
		{
			if (resultDialog == null)
			{
				resultDialog = new TextBox();
				resultDialog.setPosition(leftX, topY);
				resultDialog.setSize(panelWidth, panelHeight);
			}

			for (byte i = 0; (GameData.party != null) && (i < GameData.party.length); i += 1)
			{
				if (GameData.party[i].statsReady)
				{
					// Type 19 adds buyCounts levels to each ready member, records the levels in
					// counter 1, sets stat 2 to the experience for the new level and lists each
					// gain in resultDialog.
					GameData.party[i].statValues[0] += buyCounts[matchedIndex];
					GameData.addCounter(1, buyCounts[matchedIndex]);
					GameData.party[i].statValues[2] = BattleScene.expForLevel(GameData.party[i].statValues[0]);
					resultDialog.addText(((MapActor) GameData.party[i]).name, null, 255);
					Task.describeExpGain(GameData.party[i], (byte) buyCounts[matchedIndex], resultDialog, 0);
				}
			}

			GameData.refreshParty(GameData.party);
		}
		else if (pendingItemType == itemTable[20][0])
		{
			featureFourUnlocked = true;
		}
		else if (pendingItemType == itemTable[8][0])
		{
			// Type 8 adds buyCounts directly to silver, without the addSilver call used elsewhere.
			GameData.silver += buyCounts[matchedIndex];
			buffer.append("已获得银两 ").append(buyCounts[matchedIndex]);
		}

		if (pendingItemType != itemTable[0][0])
		{
			buffer.append("|已保存到第1个记录，谢谢支持！");
			GameData.saveRecord(0);
		}

		saveState();

		if (actionType != 6)
		{
			Game.session.shop = null;
			Game.instance.showDialog(buffer.toString(), (byte) 0, 0);
		}
		else
		{
			if (resultDialog == null)
			{
				resultDialog = new TextBox();
				resultDialog.setPosition(leftX, topY);
				resultDialog.setSize(panelWidth, panelHeight);
			}

			resultDialog.addText(buffer.toString(), "|", 255);
			resultDialog.layout();
			mode = 2;
		}

		// Hands the session the page to show next even when the result stays on this page.
		Game.session.nextPage = actionType;
	}

	// the field order here must match loadState
	public static void saveState()
	{
		// Everything is written to one byte array and stored as a single record, so loadState must
		// read the same types in the same order.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);

		try
		{
			dos.writeByte(BillingConfig.smsMode);
			dos.writeByte(BillingConfig.smsState);
			dos.writeInt(totalSpent);

			for (byte i = 0; i < expBoostLevels.length; i++)
			{
				dos.writeShort(expBoostLevels[i]);
			}

			for (byte i = 0; i < gainBoostLevels.length; i++)
			{
				dos.writeShort(gainBoostLevels[i]);
			}

			dos.writeBoolean(featureOneUnlocked);
			dos.writeBoolean(featureTwoUnlocked);
			// write sends both entries of upgradeCounts as two raw bytes, with no length prefix.
			dos.write(upgradeCounts);
			dos.writeShort(bonusCounter);
			dos.writeShort(featureCounter);
			dos.writeBoolean(featureThreeUnlocked);
			int len = (ownedItems != null) ? ownedItems.length : 0;
			dos.writeShort(len);

			if (len > 0)
			{
				for (byte i = 0; i < len; i++)
				{
					dos.writeShort(ownedItems[i]);
				}
			}

			dos.writeByte(transformCount);
			dos.writeByte(changeCount);
			dos.writeByte(configLevel);
			len = (GameData.flags != null) ? GameData.flags.length : 0;
			dos.writeShort(len);

			if (len > 0)
			{
				for (byte i = 0; i < len; i++)
				{
					dos.writeShort(GameData.flags[i]);
				}
			}

			dos.writeShort(extraPoints);
			dos.writeBoolean(featureFourUnlocked);
			dos.writeBoolean(featureFiveUnlocked);
			dos.writeByte(Counter.count);
			// The record count is written as one byte and every string of each record follows in
			// row order; loadState reads ten strings per record back.
			int smsLen = (smsRecords != null) ? smsRecords.length : 0;
			dos.writeByte(smsLen);

			if (smsLen > 0)
			{
				for (byte i = 0; i < smsLen; i++)
				{
					for (byte j = 0; j < smsRecords[i].length; j++)
					{
						dos.writeUTF(smsRecords[i][j]);
					}
				}
			}

			dos.writeBoolean(rewardFlagA);
			dos.writeBoolean(rewardFlagB);
			dos.writeBoolean(rewardAllClaimed);
			byte bytes[] = bos.toByteArray();
			GameData.writeRecord(GameData.shopRecord, bytes);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void loadState()
	{
		int len = 0;
		byte[] bytes;

		// A missing record leaves every field at its current value. A read error stops partway, so
		// fields read before the error keep their new values.
		if ((bytes = GameData.readRecord(GameData.shopRecord)) != null)
		{
			final ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			final DataInputStream dis = new DataInputStream(bis);

			try
			{
				BillingConfig.smsMode = dis.readByte();
				BillingConfig.smsState = dis.readByte();
				totalSpent = dis.readInt();

				for (byte j = 0; j < expBoostLevels.length; j++)
				{
					expBoostLevels[j] = dis.readShort();
				}

				for (byte j = 0; j < gainBoostLevels.length; j++)
				{
					gainBoostLevels[j] = dis.readShort();
				}

				featureOneUnlocked = dis.readBoolean();
				featureTwoUnlocked = dis.readBoolean();
				dis.read(upgradeCounts);
				bonusCounter = dis.readShort();
				featureCounter = dis.readShort();
				featureThreeUnlocked = dis.readBoolean();

				if ((len = dis.readShort()) > 0)
				{
					ownedItems = new short[len];

					for (byte j = 0; j < len; j++)
					{
						ownedItems[j] = dis.readShort();
					}
				}

				transformCount = dis.readByte();
				changeCount = dis.readByte();
				configLevel = dis.readByte();

				if ((len = dis.readShort()) > 0)
				{
					GameData.flags = new short[len];

					for (byte j = 0; j < len; j++)
					{
						GameData.flags[j] = dis.readShort();
					}
				}

				extraPoints = dis.readShort();
				featureFourUnlocked = dis.readBoolean();
				featureFiveUnlocked = dis.readBoolean();
				Counter.count = dis.readByte();

				if ((len = dis.readByte()) > 0)
				{
					smsRecords = new String[len][10];

					for (byte j = 0; j < len; j++)
					{
						for (byte k = 0; k < 10; k++)
						{
							smsRecords[j][k] = dis.readUTF();
						}
					}
				}

				rewardFlagA = dis.readBoolean();
				rewardFlagB = dis.readBoolean();
				rewardAllClaimed = dis.readBoolean();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the confirmation dialog for itemType and switches to mode 1, or shows a message and
	 * returns when the item is already owned or the bag lacks room. The dialog text is the hint if
	 * set, otherwise the row's note, plus the price line or the message details.
	 */
	public final void beginPurchase(byte itemType)
	{
		StringBuffer buffer = new StringBuffer();

		if ((hint != null) && !hint.equals(""))
		{
			buffer.append(hint);
		}
		else if ((noteTexts != null) && (matchedIndex < noteTexts.length) && !"".equals(noteTexts[matchedIndex]))
		{
			buffer.append(noteTexts[matchedIndex]);
		}

		// These checks match the owned colouring in rebuildMenu, so an owned entry only shows a
		// message here.
		if (itemType == itemTable[3][0])
		{
			if (expBoostLevels[2] > 1)
			{
				buffer.append("当前拥有").append(expBoostLevels[2]).append("倍战斗经验");
			}

			if (expBoostLevels[1] >= expBoostMax)
			{
				showMessage("您当前有最高的" + expBoostLevels[2] + "倍战斗经验。");
				return;
			}
		}
		else if (itemType == itemTable[4][0])
		{
			if (gainBoostLevels[2] >= gainBoostMax)
			{
				showMessage("您已开通此功能。");
				return;
			}
		}
		else if (itemType == itemTable[5][0])
		{
			if (featureOneUnlocked)
			{
				showMessage("您已开通此功能。");
				return;
			}
		}
		else if (itemType == itemTable[6][0])
		{
			if (featureTwoUnlocked)
			{
				showMessage("您已开通此功能。");
				return;
			}
		}
		else if (itemType == itemTable[14][0])
		{
			if (featureThreeUnlocked)
			{
				showMessage("您已开通此功能。");
				return;
			}
		}
		else if (itemType == itemTable[17][0])
		{
			if (transformCount > 0)
			{
				showMessage("您习得变身仙术“金翅大鹏”。");
				return;
			}
			else
			{
				// The stat list for the transformation is added only for purchases from this menu;
				// the preview animation loads in both cases.
				if (actionType == 6) {
					buffer.append("（").append(MapActor.statNames[0]).append("最大值+").append(attributeBonuses[0]).append("，")
							.append(MapActor.statNames[1]).append("最大值+").append(attributeBonuses[1]).append("，")
							.append(MapActor.statNames[2]).append("+").append(attributeBonuses[2]).append("，")
							.append(MapActor.statNames[3]).append("+").append(attributeBonuses[3]).append("，")
							.append(MapActor.statNames[5]).append("+").append(attributeBonuses[4])
							.append("，按9键或点击9标识开启、关闭）")
							.append("，是否学习此变身仙术？");
				}

				flyingAnimation = new Animation();
				flyingAnimation.load("/av/feixing.av", "/av/pics", 0);
				animOffset = 75;
				flyingAnimation.setAction(0);
				animY = (short) (topY + 60);
				flyingAnimation.setPosition(Game.instance.screenWidth >> 1, animY);
			}
		}
		else if (itemType == itemTable[18][0])
		{
			if (changeCount >= maxChangeLevel)
			{
				showMessage("您已开通此功能。");
				return;
			}
		}
		else if (itemType == itemTable[20][0])
		{
			if (featureFourUnlocked)
			{
				showMessage("您已开通此功能。");
				return;
			}
		}
		else if ((itemType == itemTable[12][0]) && (GameData.equipmentCount() + buyCounts[matchedIndex] > GameData.bagCapacity))
		{
			StringBuffer message;
			(message = new StringBuffer()).append("包裹中装备格子");

			if (GameData.bagCapacity - GameData.equipmentCount() > 0)
			{
				message.append("剩").append(GameData.bagCapacity - GameData.equipmentCount()).append("格");
			}
			else
			{
				message.append("已满");
			}

			message.append("，请清理出").append(buyCounts[matchedIndex]).append("格子再来吧");
			showMessage(message.toString());
			return;
		}

		// Only purchases from this menu take their price from the config; otherwise priceType and
		// priceAmount keep their earlier values.
		if ((actionType == 6) && (buyPrices != null))
		{
			priceType = (byte) buyPrices[matchedIndex][0];
			priceAmount = buyPrices[matchedIndex][1];
		}

		int dialogHeight = panelHeight;

		// leave room for the animation preview above the text
		if ((priceType == 1) && (itemType == itemTable[17][0]))
		{
			if ((itemType == itemTable[17][0]) && (flyingAnimation != null))
			{
				dialogHeight -= animOffset;
			}
		}

		dialog = new TextBox();
		dialog.setPosition(leftX, topY);
		dialog.setSize(panelWidth, dialogHeight);
		dialog.addText(buffer.toString(), "\n", 255);

		if (priceType == 2)
		{
			dialog.addText("需花费银两：" + priceAmount, null, 0);
		}
		else if (priceType == 3)
		{
			dialog.addText("需花费灵石：" + priceAmount, null, 0);
		}
		else
		{
			// Non-currency prices list the message cost and progress under the note text.
			showSmsInfo(dialog, itemType);
		}

		dialog.layout();
		mode = 1;
	}

	// returns the stored SMS record for the item, or a new one built from the channel
	private static String[] getSmsRecord(byte itemType)
	{
		// Records are matched by the item type written as a decimal string in entry 0.
		String payCode = String.valueOf(itemType);
		String[] info = null;

		for (byte i = 0; (smsRecords != null) && (i < smsRecords.length); i++)
		{
			if ((smsRecords[i] != null) && smsRecords[i][0].equals(payCode))
			{
				info = smsRecords[i];
				break;
			}
		}

		if ((info == null) && ((smsChannel = SmsChannelFactory.create("567", "041", null, null, "2")) != null))
		{
			info = new String[10];
			info[0] = payCode;
			info[1] = String.valueOf(0);

			if (smsChannel.freeContent() != null)
			{
				info[2] = String.valueOf(1);
				info[3] = smsChannel.freeNumber();
				info[4] = smsChannel.freeContent();
			}
			else
			{
				info[2] = String.valueOf(2);
				info[3] = "";
				info[4] = "";
			}

			info[5] = smsChannel.number();
			info[6] = smsChannel.content();
			info[7] = String.valueOf(smsChannel.price());
			info[8] = String.valueOf(smsChannel.messageCount());
			info[9] = smsChannel.description();
		}

		// A record flagged for a free message sets freeSmsPending each time it is fetched.
		if (info[2].equals(String.valueOf(1)))
		{
			freeSmsPending = true;
		}

		return info;
	}

	/**
	 * Raises the sent count of the stored record for itemType by one. If none is stored,
	 * currentSmsInfo becomes a new stored record with a count of 1.
	 */
	public static void updateSmsCount(byte itemType)
	{
		String payCode = String.valueOf(itemType);
		boolean found = false;
		byte index = 0;

		for (byte i = 0; (smsRecords != null) && (i < smsRecords.length); i++)
		{
			if ((smsRecords[i] != null) && smsRecords[i][0].equals(payCode))
			{
				found = true;
				index = i;
				break;
			}
		}

		if (found)
		{
			smsRecords[index][1] = ("" + (TextUtil.parseByte(smsRecords[index][1]) + 1));
		}
		else if (currentSmsInfo != null)
		{
			currentSmsInfo[1] = String.valueOf(1);
			smsRecords = TextUtil.append(smsRecords, currentSmsInfo);
		}
	}

	/**
	 * Keeps only records whose sent count is still below their message count, so finished ones are
	 * dropped; smsRecords becomes null when none are left. Clears the current message state.
	 */
	public static void resetSmsRecords()
	{
		if (smsRecords != null)
		{
			String[][] smsTmp = null;

			for (byte i = 0; i < smsRecords.length; i++)
			{
				if ((smsRecords[i] != null) &&
				(TextUtil.parseByte(smsRecords[i][1]) < TextUtil.parseByte(smsRecords[i][8])))
				{
					smsTmp = TextUtil.append(smsTmp, smsRecords[i]);
				}
			}

			smsRecords = smsTmp;
		}

		currentSmsInfo = null;
		freeSmsPending = false;
	}

	public static void showSmsInfo(TextBox box, byte itemType)
	{
		// Once total spending reaches a positive cap, nothing is charged and only a note is shown.
		if ((totalSpent >= BillingConfig.priceCap) && (BillingConfig.priceCap > 0))
		{
			box.addText("注：您已消费到" + BillingConfig.priceCap + "元，现在所有的计费点都是免费的，谢谢支持！", null, 0xff0000);
			return;
		}

		if (currentSmsInfo == null)
		{
			currentSmsInfo = getSmsRecord(itemType);
		}

		if (currentSmsInfo != null)
		{
			StringBuffer message = new StringBuffer();
			byte SuccessCount = TextUtil.parseByte(currentSmsInfo[1]);
			byte totalCount = TextUtil.parseByte(currentSmsInfo[8]);
			byte charge = TextUtil.parseByte(currentSmsInfo[7]);
			message.append("需发送");

			if (currentSmsInfo[2].equals(String.valueOf(1)))
			{
				message.append("1条免费短信和");
			}

			// The total is message count times price, for example 3 messages at 2 each gives 6.
			message.append(totalCount).append("条收费短信，").append(charge).append("元/条，合计")
					.append(totalCount * charge).append("元(不含通信费)，客服电话：01000000000");

			box.addText(message.toString(), null, 255);
			box.addText(currentSmsInfo[9], null, 0);
			message.delete(0, message.length());

			if (currentSmsInfo[2].equals(String.valueOf(1)))
			{
				// While the free message is still pending it counts toward the remaining number:
				// with 2 paid messages and none sent, 3 remain. Once it is confirmed, it is
				// counted as sent instead.
				if (freeSmsPending)
				{
					message.append("已成功发送").append(SuccessCount).append("条，还需发送")
							.append((totalCount - SuccessCount) + 1).append("条");
				}
				else
				{
					message.append("已成功发送").append(SuccessCount + 1).append("条，还需发送")
							.append(totalCount - SuccessCount).append("条");
				}

				message.append("，第1条免费短信是用来接收游戏信息");
			}
			else
			{
				message.append("已成功发送").append(SuccessCount).append("条，还需发送")
						.append(totalCount - SuccessCount).append("条");
			}

			box.addText(message.toString(), null, 255);
		}

		if (BillingConfig.priceCap > 0)
		{
			box.addText("注：您已消费" + totalSpent + "元，本游戏上限" + BillingConfig.priceCap + "元，超过" + BillingConfig.priceCap +
					"元所有功能免费，谢谢支持！", null, 0xff0000);
		}
	}

	public static void continueSms(int type, Page subScene)
	{
		// With a positive cap already reached, the effect is applied at once; type 0 is this shop
		// and any other type is a GiftShopScene.
		if ((BillingConfig.priceCap > 0) && ((totalSpent >= BillingConfig.priceCap) || (BillingConfig.priceCap <= 0)))
		{
			if (type == 0)
			{
				((ItemShop) subScene).applyPurchase();
			}
			else
			{
				((GiftShopScene) subScene).grantReward();
			}
		}
		else if (currentSmsInfo == null)
		{
			subScene.onPurchaseResult(0, null);
		}
		else
		{
			String code = currentSmsInfo[5];
			String content = currentSmsInfo[6];
			TextUtil.parseByte(currentSmsInfo[7]);

			// The free number and content replace the paid ones until the free message is
			// confirmed.
			if (freeSmsPending)
			{
				code = currentSmsInfo[3];
				content = currentSmsInfo[4];
			}

			// subScene goes along with the message; the page then waits in its waiting state.
			SmsSender.send(code, content, subScene);

			if (type != 0)
			{
				((GiftShopScene) subScene).state = 3;
			}
			else
			{
				((ItemShop) subScene).mode = 3;
			}
		}
	}

	public final void onPurchaseResult(final int resultCode, final String resultMessage)
	{
		if (resultCode == 0)
		{
			// A confirmed free message only clears the flag and rebuilds the dialog, so the paid
			// messages follow.
			if (freeSmsPending)
			{
				freeSmsPending = false;
				beginPurchase(pendingItemType);
			}
			else if (currentSmsInfo != null)
			{
				boolean done = false;
				int num = TextUtil.parseByte(currentSmsInfo[8]);
				byte price = TextUtil.parseByte(currentSmsInfo[7]);
				// Each confirmed paid message adds its price to totalSpent and raises the sent
				// count. The check below reads currentSmsInfo[1], so it relies on that array
				// carrying the updated count. With 2 messages, the first success redraws the
				// dialog and the second completes the purchase.
				totalSpent += price;
				updateSmsCount(pendingItemType);

				if (TextUtil.parseByte(currentSmsInfo[1]) >= num)
				{
					done = true;
				}
				else
				{
					beginPurchase(pendingItemType);
				}

				if (done)
				{
					resetSmsRecords();
					applyPurchase();
					currentSmsInfo = null;
					freeSmsPending = false;
				}

				saveState();
			}
		}
		else
		{
			// Outside this menu a failure closes the shop and drops the preview animation; inside
			// it the page returns to the menu.
			if (actionType != 6)
			{
				if (GameConfig.cacheOff)
				{
					MenuScreen.releaseImages();
				}

				if (Game.session.shop.flyingAnimation != null)
				{
					Game.session.shop.flyingAnimation = null;

					if (GameConfig.cacheOff)
					{
						ImageLoader.clearCache(0);
					}
				}

				Game.session.shop = null;
			}
			else
			{
				mode = 0;
			}

			Game.session.nextPage = actionType;

			// Some types still finish what they were opened for: type 22 refreshes the party, type
			// 0 shows the battle defeat and type 18 shows the victory.
			if (pendingItemType == itemTable[22][0])
			{
				GameData.refreshParty(GameData.party);
			}
			else if (pendingItemType == itemTable[0][0])
			{
				Game.session.battle.showDefeat();
			}
			else if (pendingItemType == itemTable[18][0])
			{
				Game.session.battle.showVictory();
			}

			// resultMessage is dereferenced here, so every failure report must pass a non-null
			// message; leaving with BACK passes the return text and skips the failure notice.
			if (!resultMessage.equals("返回"))
			{
				Game.instance.showMessage("购买失败", true);
			}

			currentSmsInfo = null;
			freeSmsPending = false;
		}
	}
}
