/*
 * Draws and drives the party menu screens. Static screenMode picks a page: 1 the seven-entry icon
 * menu, 2 the attribute grid, 3 the skill tree, 4 equipment, 5 the three-tab bag, 6 the weapon
 * list, 7 and 10 task lists, 8 the system list and 9 the node map. Static subMode picks the state
 * inside that page. enter() must run after screenMode changes: it loads the page's images, builds
 * its ItemMenu lists and sets the first subMode, and paint() draws nothing until it finishes.
 * equip, unequip and equipFromBag move Equipment between hero slots and GameData.equipStore, then
 * rebuild the lists.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * Row chosen on the screenMode 1 icon menu. cursorNext and cursorPrevious keep it in 0..6,
     * paint highlights this row, and confirm turns it into the next screenMode.
     */
    private byte menuCursor;
    private Image menuIcons;
    private Image menuLabels;
    private Image itemFrame;
    private Image itemFrameSelected;
    /**
     * Page selector, shared statically. enter() loads resources and lists by it, paint() picks its
     * drawing branch by it, and confirm writes it from menuCursor before calling enter().
     */
    static byte screenMode;
    /**
     * False while enter() is loading. paint() returns before drawing any page until enter()
     * reaches its end, so an exception during loading leaves the page blank.
     */
    boolean ready;
    /**
     * State inside the current page. The values used here fall in groups per page: 1 to 3 skills,
     * 4 to 7 equipment, 8 to 13 bag, 14 to 19 system menu, 20 and 21 weapons, 22 and 23 map, 24
     * task lists. enter() sets the first value of each group.
     */
    static byte subMode;
    private Image slotImage;
    /**
     * Frame size of the w3.png stat-label sheet, set once in enter() as half the width and a fifth
     * of the height, so the sheet is read as two columns by five rows. A 100 by 150 image gives 50
     * by 30 frames. paint uses frames 0 to 7 and drawStatList uses frames 1, 3, 5, 7, 8 and 9.
     */
    private int slotHalfWidth;
    private int slotRowHeight;
    /**
     * Map cursor handed to PositionUtil to find the highlight box and the node under it; starts at
     * 1.
     */
    byte nodeCursor = 1;
    private Image skillImage;
    /**
     * Darkened copy of icon sheet 10, drawn in place of the real icon for skills the hero has not
     * learned.
     */
    Image iconImage;
    private Image arrowImage;
    private Image skillTabImage;
    /**
     * Skill tab row, 0 to 2. It picks the selected tab sprite and which row of Skill.positions and
     * Skill.linkTable drawSkillTree draws.
     */
    byte selectedRow;
    /**
     * One row per equipment slot of the current hero, built by buildEquipList, which also gives it
     * focus.
     */
    ItemMenu equipList;
    /**
     * One list per equipment slot (eight). buildSlotList creates each lazily for the slot in
     * selectedIndex, so only slots that have been visited hold a list.
     */
    ItemMenu[] slotLists;
    /**
     * Equipment slot being worked on. The same index is used for equipList's cursor, slotLists,
     * the hero's equipment array and GameData.equipStore, so all four must agree on slot order.
     */
    byte selectedIndex;
    /**
     * When true, the next equip() or equipFromBag() clears showRequirements on the piece being put
     * on and then resets this flag, so it applies to one equip only.
     */
    boolean pendingChange;
    /**
     * Every stored equipment piece from all slots, for the bag's equipment tab; equipFromBag reads
     * its selection.
     */
    ItemMenu itemList;
    /**
     * Bag stacks whose item type is not 4.
     */
    ItemMenu consumableList;
    /**
     * Bag stacks of item type 4, filled inline by enter().
     */
    ItemMenu specialList;
    /**
     * Bag tab labels. Only the count is read here, as the frame count drawTabBar uses to cut the
     * tab icon sheet into three rows.
     */
    String[] tabNames = {"\u9053\u5177", "\u88c5\u5907", "\u7279\u6b8a"};
    byte categoryIndex;
    /**
     * Saved bag cursor. Each bag list copies it into its own cursor on rebuild, clamping it to the
     * list's last index when it is too large. paint's subMode 13 branch also reads it as an index
     * into GameData.itemStacks.
     */
    static short itemCursor;
    /**
     * Indices into heroes picked as item targets. paint shows entry selectedSlot, equipFromBag
     * uses entry 0, and endCharSelect saves entry 0 and then drops the array.
     */
    byte[] selectedCharIndices;
    static byte lastCharIndex;
    static byte selectedSlot;
    /**
     * Hero index for the weapon page's subMode 21 and for loadHeroWeapons.
     */
    static byte pendingHero;
    byte[] weaponIds;
    private Image titleImage;
    private Image subtitleImage;
    private Image wpMainImage;
    private Image wpSubImage;
    private Image sideImage;
    private Image taskImage;
    private Image rewardIcon;
    private Image sortIcons;
    private Animation yuanbaoAnim;
    private Image yuanbaoImage;
    /**
     * Tab index on the task pages. buildTaskList(1) shows only tasks whose kind equals pageIndex +
     * 3, so tabs 0, 1 and 2 map to kinds 3, 4 and 5.
     */
    static byte pageIndex;
    /**
     * Tasks kept by the last buildTaskList call, in the same order as pageList's rows, so
     * pageList.cursor indexes both.
     */
    private Task[] visibleItems;
    /**
     * Rows for visibleItems; null when buildTaskList found nothing.
     */
    ItemMenu pageList;
    String[] menuItems;
    byte saveSlot;
    /**
     * Help titles and texts read from /bin/help.txt, as parallel arrays: entry i of each comes
     * from the same section, and menuList.cursor indexes both on the help pages.
     */
    private String[] descriptionKeys;
    private String[] descriptionTexts;
    TextBox descBox;
    /**
     * Party shown by the menu. currentHero indexes it on most pages, and the hero tab bar draws
     * one tab per entry.
     */
    static MapActor[] heroes;
    static byte currentHero;
    /**
     * Side margin, recomputed from screen width at the start of every paint().
     */
    private int marginX = 0;
    private int marginY = 0;
    static Image frameCorner;
    static Image wbCorner;
    private static Image wbSideBar;
    private static Image wbEdgeBar;
    private static Image k7Corner;
    private static Image k12Bar;
    private static Image k11Bar;
    private static Image k2Image;
    private static Image k4Image;
    private static Image wb4Image;
    private static Image wb1Image;
    TextBox statsBox;
    private Image tabOff;
    private Image tabOn;
    private Image pageTabImage;
    private Animation weaponAnim;
    Animation[] heroWeaponAnims;
    private Image frameBorder;
    private Image backgroundImage;
    private Image markerImage;
    private Image markerSelected;
    private static Image heroArrowImage;
    TextBox detailBox;
    /**
     * Painted last, over whatever page was drawn, whenever it is set.
     */
    SaveDialog overlay;
    /**
     * Inset between a framed box and its contents. It starts at 13; paint() lowers it to 3 on
     * screens narrower than 240, and no code here raises it again.
     */
    private byte padding;
    private Image heroPortrait;
    private Image levelBadge;
    /**
     * Hint box cached by drawTip. It is filled only from the text of the first call after it is
     * nulled, so a page whose hint text changes must set it to null; enter() does so when a page
     * opens.
     */
    static TextBox tipBox;
    byte selectedSkill;
    /**
     * Popup menu shown over the equipment and bag pages. tipLines holds the entries (null hides
     * the popup) and tipSelection the highlighted one; clearTip resets both.
     */
    static byte tipSelection;
    static String[] tipLines;
    /**
     * Single vertical list, replaced by each showMenu call. The system page and help pages draw it
     * and read its cursor.
     */
    static ItemMenu menuList;
    /**
     * Weapon rows in GameData.godWeapons order, so its cursor indexes that array.
     */
    ItemMenu weaponList;
    /**
     * Info line of the weapon page, filled only while null.
     */
    TextBox weaponInfoBox;
    private short viewX;
    private short viewY;
    /**
     * Tree position of the selected skill. drawSkillPage scrolls so that this point sits in the
     * middle of the visible tree area.
     */
    short targetX;
    short targetY;
    private short scrollX;
    private short scrollY;
    private static Image barLabelImage;
    /**
     * TextBox shared by the skill detail, map detail and task pages. Each builds it only when it
     * is null, so setting it to null, as confirm does, forces the text to be rebuilt.
     */
    static TextBox descriptionBox;
    private Image categoryImage;
    private Image categoryImageSelected;

    public MenuScreen() {
        short[][] layout = {{0, -30, -60}, {6, -30, -30}, {3, -30, 0}, {2, 0, -70}, {1, 0, -35}, {4, 30, -60},
                {5, 30, -30}, {7, 30, 0}};
        // Default inset; paint() may shrink it on small screens.
        this.padding = 13;
        this.selectedSkill = 1;
        this.ready = false;
    }

    /**
     * Prepares the page chosen by screenMode in two phases. It first loads every image the page
     * needs, skipping those already held, and then builds the page's lists and sets its first
     * subMode. ready is cleared at the start and set only after both phases. Any exception is
     * printed and leaves ready false, so paint keeps drawing nothing for that page.
     */
    public final void enter() {
        try {
            // Drops the cached hint so drawTip builds it from the new page's text.
            tipBox = null;
            this.ready = false;
            // With cacheOff set, ImageLoader.clearCache(0) runs both here, before the loads, and
            // again after them.
            if (GameConfig.cacheOff) {
                ImageLoader.clearCache(0);
            }
            // With moreSleep set, a garbage collection and a 200 ms pause run before the loads; an
            // interrupt only cuts the pause short.
            if (GameConfig.moreSleep) {
                try {
                    System.gc();
                    Thread.sleep(200L);
                } catch (InterruptedException interruptedexception) {
                }
            }
            GameUi.loadSheet(1);
            GameUi.loadSheet(2);
            // Sheets 3 and 5 serve the attribute, skill, equipment, bag, weapon and system pages;
            // sheet 4 and the tab images below are loaded only for modes 2 to 6.
            if (screenMode == 2 || screenMode == 3 || screenMode == 4 || screenMode == 5 || screenMode == 6
                    || screenMode == 8) {
                GameUi.loadSheet(3);
                GameUi.loadSheet(5);
            }
            if (screenMode == 2 || screenMode == 3 || screenMode == 4 || screenMode == 5 || screenMode == 6) {
                GameUi.loadSheet(4);
                // tabOn and tabOff are the hero tab images that drawHeroHeader and drawStatList
                // pass to drawTabBar. Checking only tabOff is enough because both are assigned
                // together.
                if (this.tabOff == null) {
                    this.tabOff = ImageLoader.load("/sys/w8.png", 0);
                    this.tabOn = ImageLoader.load("/sys/w9.png", 0);
                    ImageLoader.load("/sys/bz4.png", 0);
                }
                // The static hero-switch arrow is loaded once and kept until releaseImages clears
                // it.
                if (heroArrowImage == null) {
                    heroArrowImage = ImageLoader.load("/sys/biao2.png", 0);
                }
            }
            // The coin animation and the stone image are drawn in the money row of the bag page
            // (mode 5) and the system page (mode 8).
            if ((screenMode == 5 || screenMode == 8) && this.yuanbaoImage == null) {
                this.yuanbaoAnim = new Animation();
                this.yuanbaoAnim.load("/sys/yuanbao.av", "/sys/pics", 0);
                this.yuanbaoImage = ImageLoader.load("/sys/w17.png", 0);
            }
            if (screenMode == 1 && this.menuIcons == null) {
                this.menuIcons = ImageLoader.load("/sys/bz1.png", 0);
                this.menuLabels = ImageLoader.load("/sys/w22.png", 0);
                this.itemFrame = ImageLoader.load("/sys/k5.png", 0);
                this.itemFrameSelected = ImageLoader.load("/sys/k6.png", 0);
            }
            if (screenMode == 3) {
                if (this.skillImage == null) {
                    this.skillImage = ImageLoader.load("/sys/jineng.png", 0);
                }
                if (this.skillTabImage == null) {
                    // iconImage is icon sheet 10 darkened by 60, used for unlearned skills. It
                    // shares the skillTabImage null check, so the two load together.
                    byte[] iconBytes = PngRecolor.darken(ImageLoader.loadBytes("/icon/10.png", 0), 60);
                    this.iconImage = Image.createImage(iconBytes, 0, iconBytes.length);
                    this.skillTabImage = ImageLoader.load("/sys/w10.png", 0);
                }
            }
            // The slot frame size is derived once, on first load, for the pages that draw the
            // w3.png stat sheet.
            if ((screenMode == 2 || screenMode == 4 || screenMode == 5) && this.slotImage == null) {
                this.slotImage = ImageLoader.load("/sys/w3.png", 0);
                this.slotHalfWidth = this.slotImage.getWidth() / 2;
                this.slotRowHeight = this.slotImage.getHeight() / 5;
            }
            if (screenMode == 5 && this.wpMainImage == null) {
                this.wpMainImage = ImageLoader.load("/sys/wp1.png", 0);
                this.wpSubImage = ImageLoader.load("/sys/wp2.png", 0);
            }
            if (screenMode == 8 && this.sideImage == null) {
                this.sideImage = ImageLoader.load("/sys/xt.png", 0);
            }
            if (screenMode == 9) {
                if (this.backgroundImage == null) {
                    // JPEG first; if ImageLoader returns null, the PNG of the same name is tried.
                    this.backgroundImage = ImageLoader.load("/sys/jm1.jpg", 0);
                    if (this.backgroundImage == null) {
                        this.backgroundImage = ImageLoader.load("/sys/jm1.png", 0);
                    }
                }
                if (this.markerImage == null) {
                    this.markerImage = ImageLoader.load("/sys/jm2.png", 0);
                    this.markerSelected = ImageLoader.load("/sys/jm3.png", 0);
                }
            }
            if (screenMode == 4 && this.frameBorder == null) {
                this.frameBorder = ImageLoader.load("/sys/biankuang04.png", 0);
            }
            if (screenMode == 6) {
                if (this.titleImage == null) {
                    this.titleImage = ImageLoader.load("/sys/wenzi11.png", 0);
                }
                if (this.subtitleImage == null) {
                    this.subtitleImage = ImageLoader.load("/sys/wenzi10.png", 0);
                    this.pageTabImage = ImageLoader.load("/sys/w33.png", 0);
                }
            }
            if (screenMode == 7 && this.taskImage == null) {
                this.taskImage = ImageLoader.load("/sys/rw.png", 0);
                this.sortIcons = ImageLoader.load("/sys/w1.png", 0);
            }
            if (screenMode == 10) {
                if (this.categoryImage == null) {
                    this.categoryImage = ImageLoader.load("/sys/w6.png", 0);
                    this.categoryImageSelected = ImageLoader.load("/sys/w7.png", 0);
                }
                if (this.rewardIcon == null) {
                    this.rewardIcon = ImageLoader.load("/sys/icon01.png", 0);
                }
            }
            // Modes 1 and 2 draw straight from the hero and need no list setup.
            if (screenMode != 1 && screenMode != 2) {
                if (screenMode == 3) {
                    // The hero index doubles as the starting skill tab row, so hero 1 opens on row
                    // 1. Skill.positions must hold at least as many rows as there are heroes.
                    this.selectSkillRow(currentHero);
                    subMode = 1;
                } else if (screenMode == 4) {
                    // Equipment data is loaded and slot 0 selected, and the equipped list is built
                    // before the slot list, which works on slotLists[selectedIndex]. subMode 4
                    // gives focus to the equipped list.
                    Equipment.loadData();
                    this.selectedIndex = 0;
                    this.buildEquipList();
                    this.buildSlotList();
                    subMode = 4;
                } else if (screenMode == 5) {
                    // The bag page fills three lists: stacks not of type 4, equipment held in the
                    // store, and (below) type-4 stacks. All start unfocused while subMode 8
                    // handles tab browsing.
                    this.buildConsumableList();
                    this.consumableList.focused = false;
                    this.buildItemList();
                    this.itemList.focused = false;
                    GameData.refreshItems();
                    if (this.specialList == null) {
                        this.specialList = new ItemMenu();
                        this.specialList.columns = 2;
                        this.specialList.style = 1;
                    } else {
                        this.specialList.clear();
                    }
                    Image image = null;
                    byte frameWidth = 0;
                    byte frameHeight = 0;
                    // The icon fields live outside the loop; when GameData.itemIcons is null,
                    // every entry is added with no image and zero frame size.
                    byte frame = 0;
                    // special items (type 4) go to their own tab
                    for (short s = 0; GameData.itemStacks != null && s < GameData.itemStacks.length; s++) {
                        short index;
                        if ((index = GameData.indexOfItem(GameData.itemStacks[s][0])) >= 0
                                && GameData.itemTypes[index] == 4) {
                            if (GameData.itemIcons != null) {
                                byte icon = GameData.itemIcons[index][0];
                                image = Equipment.loadIcon(icon);
                                frameWidth = Equipment.getIconData(icon)[0];
                                frameHeight = Equipment.getIconData(icon)[1];
                                frame = (byte) (GameData.itemIcons[index][1] - 1);
                            }
                            this.specialList.addItem(GameData.itemNames[index], image, frameWidth, frameHeight, frame,
                                    GameData.itemStacks[s][0], GameData.itemStacks[s][1], 3618615, 0);
                        }
                    }
                    // Same restore as the other bag lists: an itemCursor of 5 with three entries
                    // is clamped to 2 and becomes the cursor, while a cursor of 1 stays 1.
                    if (this.specialList.size() > 0) {
                        this.specialList.cursor = 0;
                        if (itemCursor >= this.specialList.size()) {
                            itemCursor = (short) (this.specialList.size() - 1);
                        } else {
                            this.specialList.cursor = itemCursor;
                        }
                        this.specialList.cursor = itemCursor;
                    }
                    this.specialList.focused = false;
                    // All three bag lists have taken the saved position by now, so it is cleared
                    // for the next visit.
                    itemCursor = 0;
                    subMode = 8;
                } else if (screenMode == 7) {
                    // Mode 7 lists kind 0 tasks, with pageIndex reset to the first tab.
                    pageIndex = 0;
                    this.buildTaskList(0);
                    subMode = 24;
                } else if (screenMode == 8) {
                    // System list entries in display order. The settings entry is added only when
                    // GameConfig.allowMusic is set, so the list has ten entries with it and nine
                    // without, and every entry after it moves up one place when it is absent.
                    Vector vector = new Vector();
                    vector.addElement("\u50a8\u5b58\u8bb0\u5f55");
                    vector.addElement("\u8bfb\u53d6\u8bb0\u5f55");
                    vector.addElement("\u8d2d\u4e70\u7075\u77f3");
                    vector.addElement("\u81f3\u5c0a\u4e13\u67dc");
                    vector.addElement("\u7075\u9704\u5b9d\u9601");
                    vector.addElement("\u793c\u5305\u5956\u52b1");
                    vector.addElement("\u79ef\u5206");
                    if (GameConfig.allowMusic) {
                        vector.addElement("\u6e38\u620f\u8bbe\u7f6e");
                    }
                    vector.addElement("\u6e38\u620f\u5e2e\u52a9");
                    vector.addElement("\u8fd4\u56de\u6807\u9898");
                    this.menuItems = new String[vector.size()];
                    for (byte i = 0; i < this.menuItems.length; i++) {
                        this.menuItems[i] = vector.elementAt(i).toString();
                    }
                    // showMenu replaces the static menuList that the subMode 14 page draws.
                    showMenu(this.menuItems, true, true);
                    subMode = 14;
                } else if (screenMode == 6) {
                    // The weapon list is built first because loadWeaponAnim reads
                    // weaponList.cursor to pick the weapon whose animation it loads.
                    this.buildWeaponList();
                    this.loadWeaponAnim();
                    subMode = 20;
                } else if (screenMode == 9) {
                    subMode = 22;
                } else if (screenMode == 10) {
                    // Mode 10 starts on tab 0, which buildTaskList(1) turns into task kind 3.
                    pageIndex = 0;
                    this.buildTaskList(1);
                    subMode = 24;
                }
            }
            // Set only after resources and lists exist; paint relies on it to avoid reading fields
            // that are still null.
            this.ready = true;
            if (GameConfig.cacheOff) {
                ImageLoader.clearCache(0);
            }
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Draws one frame of the current page. A shown session dialog replaces the page entirely;
     * otherwise nothing is drawn until enter() has set ready. Margins are chosen from the screen
     * width, then one screenMode branch draws the background, frame, status bar, page body and
     * hint. The overlay, when set, is painted last over all of it. Exceptions are printed, and the
     * frame is left as far as it got.
     */
    public final void paint(Graphics graphics) {
        try {
            if (Game.session.dialogShown) {
                if (Game.session.dialog != null) {
                    Game.session.dialog.paint(graphics);
                }
                return;
            }
            if (!this.ready) {
                return;
            }
            // Screens 320 or more pixels wide get a 50 pixel margin, widths 240 to 319 get 13, and
            // narrower screens get 10 with a 3 pixel inset.
            if (Game.instance.screenWidth >= 320) {
                this.marginX = 50;
            } else if (Game.instance.screenWidth >= 240) {
                this.marginX = 13;
            } else {
                this.marginX = 10;
                this.padding = 3;
            }
            this.marginY = 1;
            // Seven rows are stacked so the stack ends 14 pixels above the bottom, with each row
            // overlapping the next by one pixel. With screen height 320 and 41 pixel rows, top =
            // 320 - 40*7 - 15 = 25, and row i sits at 25 + 40*i.
            if (screenMode == 1) {
                if (this.menuIcons != null) {
                    GameUi.drawArrows(graphics, (byte) 3, 0, Game.instance.screenHeight, Game.instance.screenWidth);
                    int rowHeight = this.itemFrame.getHeight();
                    int top = Game.instance.screenHeight - (rowHeight - 1) * 7 - 15;
                    for (byte i = 0; i < 7; i++) {
                        Image frame = this.itemFrame;
                        int shift = 0;
                        int gap = 0;
                        // The highlighted row uses the selected frame and pushes its icon 12
                        // pixels right and its label a further 10 pixels right.
                        if (this.menuCursor == i) {
                            frame = this.itemFrameSelected;
                            shift = 12;
                            gap = 10;
                        }
                        int rowY = top + (rowHeight - 1) * i;
                        graphics.drawImage(frame, 0, rowY, 20);
                        int iconX = shift + 2;
                        // Icons and labels are horizontal strips of seven frames, so frame i of
                        // each belongs to row i.
                        TextUtil.drawFrame(graphics, this.menuIcons, this.menuIcons.getWidth() / 7,
                                this.menuIcons.getHeight(), i, iconX, rowY + 23, 36, 0);
                        int labelX = iconX + this.menuIcons.getWidth() / 7 + 2 + gap;
                        int labelY = rowY + (rowHeight - this.menuLabels.getHeight()) / 2;
                        TextUtil.drawFrame(graphics, this.menuLabels, this.menuLabels.getWidth() / 7, this.menuLabels.getHeight(),
                                i, labelX, labelY, 20, 0);
                    }
                }
            } else if (screenMode == 2) {
                MapActor hero = heroes[currentHero];
                int x = this.marginX;
                fillBackground(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                drawFrame(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                short[] softKeys = {1, 2, 3, 4};
                GameUi.drawStatusBar(graphics, (byte) 3);
                // drawHeroHeader returns the y just below the header, which becomes the top of the
                // stat box.
                short headerHeight = this.drawHeroHeader(graphics, hero, currentHero, x, this.marginY, 1);
                int boxHeight = Game.instance.screenHeight - headerHeight - (GameUi.hudHeight + GameUi.barMargin) - 5;
                drawFramedBox(graphics, x, headerHeight, Game.instance.screenWidth - x * 2, boxHeight, 15782982);
                int innerX = x + this.padding;
                int innerY = headerHeight + this.padding;
                int innerW = Game.instance.screenWidth - innerX * 2;
                int innerH = boxHeight - 2 * this.padding;
                // Four rows of stat cells share the inner height with five equal gaps, and the gap
                // is clamped to 0 when the cells do not fit. For an inner height of 200 and 30
                // pixel rows, gap = (200 - 120) / 5 = 16 and each cell step is 46.
                short rowGap = (short) ((innerH - 4 * this.slotRowHeight) / 5);
                if (rowGap < 0) {
                    rowGap = 0;
                }
                int cellH = this.slotRowHeight + rowGap;
                int cellW = innerW / 2;
                int cellY = innerY + rowGap;
                Image sheet = GameUi.sheetSz2;
                byte sheetFrameW = GameUi.sz2FrameWidth;
                byte sheetFrameH = GameUi.sz2FrameHeight;
                int valueOffsetY = (this.slotRowHeight - sheetFrameH) / 2;
                // Eight cells in two columns. Cell i sits in column i % 2 and row i / 2, draws
                // frame i of the stat sheet and shows the value from the matching compute method,
                // so the sheet's frame order must follow the order of the if chain below.
                for (byte i = 0; i < 8; i++) {
                    int slotX = innerX + cellW * (i % 2);
                    int slotY = cellY + cellH * (i / 2);
                    TextUtil.drawFrame(graphics, this.slotImage, this.slotHalfWidth, this.slotRowHeight, i, slotX, slotY,
                            20, 0);
                    int valueX = slotX + this.slotHalfWidth + 5;
                    int value = 0;
                    if (i == 0) {
                        value = hero.computeStrength();
                    } else if (i == 1) {
                        value = hero.computeAttack();
                    } else if (i == 2) {
                        value = hero.computeConstitution();
                    } else if (i == 3) {
                        value = hero.computeDefense();
                    } else if (i == 4) {
                        value = hero.computePhysique();
                    } else if (i == 5) {
                        value = hero.computeAgility();
                    } else if (i == 6) {
                        value = hero.computePower();
                    } else if (i == 7) {
                        value = hero.computeCritical();
                    }
                    TextUtil.drawNumber(graphics, value, valueX, slotY + valueOffsetY, sheet, sheetFrameW, sheetFrameH, 20);
                }
                StringBuffer infoText = new StringBuffer();
                infoText.append(
                        "<3>\u786e\u8ba4\u952e\u62165\u952e</>\u8fdb\u5165<3>\u7ecf\u8109\u754c\u9762</>\uff0c\u6253\u901a\u6216\u5347\u7ea7<3>\u7ecf\u8109\uff0c\u63d0\u5347\u80fd\u529b</>");
                // The hero-switch part of the hint is added only when the party has more than one
                // hero.
                if (heroes.length > 1) {
                    infoText.append("\uff0c\u6309 * \u6216 # \u952e\u5207\u6362\u4eba\u7269\u3002");
                }
                drawTip(graphics, infoText.toString(), GameUi.barRectX, GameUi.barRectY, GameUi.barRectWidth,
                        GameUi.barRectHeight);
            } else if (screenMode == 3) {
                this.drawSkillPage(graphics, heroes[currentHero], this.marginX, this.marginY);
            } else if (screenMode == 5) {
                // Bag page states: 8 to 11 show the tabbed item lists, and 12 and 13 show the
                // chosen hero for equipping or using an item. Any other subMode draws nothing
                // here.
                if (subMode != 8 && subMode != 9 && subMode != 10 && subMode != 11) {
                    if (subMode == 12 || subMode == 13) {
                        int x = this.marginX;
                        int y = this.marginY;
                        fillBackground(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                        drawFrame(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                        short[] softKeys = {7, 8, 3, 4};
                        GameUi.drawStatusBar(graphics, (byte) 3);
                        // Item-use target view: the selected hero's header, plus a line chosen by
                        // itemTargetMode for the stack at itemCursor (1 gives the single-target
                        // text, any other value the all-targets text).
                        if (subMode == 13) {
                            short headerHeight = this.drawHeroHeader(graphics, heroes[this.selectedCharIndices[selectedSlot]],
                                    this.selectedCharIndices[selectedSlot], x, y, 1);
                            short itemIndex;
                            if ((itemIndex = GameData.indexOfItem(GameData.itemStacks[itemCursor][0])) >= 0) {
                                graphics.setColor(255);
                                if (GameData.itemTargetMode[itemIndex] == 1) {
                                    graphics.drawString("\u5bf9\u5355\u4f53\u4f7f\u7528", Game.instance.screenWidth / 2,
                                            y + headerHeight + 5, 17);
                                } else {
                                    graphics.drawString("\u5bf9\u5168\u4f53\u4f7f\u7528", Game.instance.screenWidth / 2,
                                            y + headerHeight + 5, 17);
                                }
                            }
                        } else if (subMode == 12) {
                            // Equip-from-bag view: drawStatList shows the chosen hero's stats with
                            // the change the selected bag piece would make.
                            this.drawStatList(graphics, heroes[this.selectedCharIndices[selectedSlot]],
                                    this.selectedCharIndices[selectedSlot], x, y);
                        }
                        StringBuffer hint = new StringBuffer();
                        if (heroes.length > 1) {
                            hint.append("\u6309 * \u6216 # \u952e\u5207\u6362\u4eba\u7269\uff0c");
                        }
                        hint.append("\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
                        drawText(graphics, hint.toString(), GameUi.barRectX, GameUi.barRectY, GameUi.barRectWidth,
                                GameUi.barRectHeight);
                    }
                } else {
                    int x = this.marginX;
                    int y = this.marginY;
                    fillBackground(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                    drawFrame(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                    if (!Game.instance.hudHidden) {
                        short[] softKeys = {7, 8, 3, 4};
                        GameUi.drawStatusBar(graphics, (byte) 3);
                    }
                    // Three tabs with categoryIndex highlighted; the returned bar height places
                    // the list box four pixels below it.
                    short tabHeight = drawTabBar(graphics, y, this.wpSubImage, this.wpMainImage, new byte[]{1, 2, 3},
                            this.categoryIndex, false, this.tabNames.length);
                    int boxY = tabHeight + 4;
                    // The box height leaves room for the HUD bar, a 20 pixel money row and an 8
                    // pixel gap.
                    int boxHeight = Game.instance.screenHeight - boxY - (GameUi.hudHeight + GameUi.barMargin) - 20 - 8;
                    int boxX = x + 5;
                    drawFramedBox(graphics, boxX, boxY, Game.instance.screenWidth - boxX * 2, boxHeight, 15782982);
                    int listX = boxX + this.padding;
                    int listY = boxY + this.padding;
                    int listWidth = Game.instance.screenWidth - listX * 2;
                    int listHeight = boxHeight - 2 * this.padding;
                    ItemMenu list = null;
                    graphics.setColor(16711680);
                    // Picks the list to show. In subMode 8 the tab in categoryIndex decides (0 the
                    // consumable list, 1 the equipment list, 2 the special list), while subModes
                    // 10, 9 and 11 each pin one list while it has focus. The first two lists also
                    // print count over capacity at the bottom right, which takes one font line
                    // from the list height.
                    if (subMode == 8 && this.categoryIndex == 0 || subMode == 10) {
                        list = this.consumableList;
                        listHeight -= TextUtil.fontHeight;
                        graphics.drawString(new StringBuffer().append("\u5bb9\u91cf\uff1a").append(list.size())
                                .append(" / ").append(GameData.itemCapacity).toString(), listX + listWidth,
                                listY + listHeight, 24);
                    } else if (subMode == 8 && this.categoryIndex == 1 || subMode == 9) {
                        list = this.itemList;
                        listHeight -= TextUtil.fontHeight;
                        graphics.drawString(new StringBuffer().append("\u5bb9\u91cf\uff1a").append(list.size())
                                .append(" / ").append(GameData.bagCapacity).toString(), listX + listWidth,
                                listY + listHeight, 24);
                    } else if (subMode == 8 && this.categoryIndex == 2 || subMode == 11) {
                        list = this.specialList;
                    }
                    if (list != null) {
                        // Bag lists use fixed 26 by 26 cells.
                        list.setCellSize(26, 26);
                        list.setBounds(listX, listY, listWidth, listHeight);
                        list.paint(graphics);
                    }
                    int moneyX = listX + this.padding;
                    int moneyY = Game.instance.screenHeight - (GameUi.hudHeight + GameUi.barMargin) - 20 - 4;
                    // The coin animation sits 17 pixels below the row top and advances one frame
                    // on every second paint, when frameCount is even.
                    this.yuanbaoAnim.setPosition(moneyX, moneyY + 17);
                    this.yuanbaoAnim.draw(graphics);
                    if (Game.instance.frameCount % 2 == 0) {
                        this.yuanbaoAnim.nextFrame(true);
                    }
                    TextUtil.drawNumber(graphics, GameData.silver, moneyX + 12 + 4,
                            moneyY + (20 - GameUi.w13FrameHeight) / 2, GameUi.sheetW13, GameUi.w13FrameWidth,
                            GameUi.w13FrameHeight, 20);
                    // Silver is printed right of the coin, and spirit stones from the middle of
                    // the list width onward.
                    int stoneX = listX + listWidth / 2;
                    graphics.drawImage(this.yuanbaoImage, stoneX, moneyY, 20);
                    TextUtil.drawNumber(graphics, GameData.spiritStones, stoneX + this.yuanbaoImage.getWidth() + 3,
                            moneyY + (20 - GameUi.w13FrameHeight) / 2, GameUi.sheetW13, GameUi.w13FrameWidth,
                            GameUi.w13FrameHeight, 20);
                    StringBuffer hint = new StringBuffer();
                    // Hint per state: tab help in 8, the name and description of the selected
                    // consumable (10) or special item (11), and for 9 the detail box of the
                    // selected equipment. An id of 0 or below, or an unknown item, gives no text.
                    if (subMode == 8) {
                        hint.append("\u5de6\u53f3\u62164\u30016\u952e\u9009\u7269\u54c1\u7c7b\u522b");
                        hint.append("\uff0c\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
                    } else if (subMode == 10) {
                        short itemId;
                        short itemIndex;
                        if (this.consumableList != null && this.consumableList.size() > 0
                                && ((itemId = this.consumableList.selectedId()) > 0
                                        && (itemIndex = GameData.indexOfItem(itemId)) >= 0)) {
                            hint.append(new StringBuffer().append(GameData.itemNames[itemIndex]).append("\uff0c")
                                    .append(GameData.itemDescriptions[itemIndex]).toString());
                        }
                    } else if (subMode == 11) {
                        short itemId;
                        short itemIndex;
                        if (this.specialList != null && this.specialList.size() > 0
                                && ((itemId = this.specialList.selectedId()) > 0
                                        && (itemIndex = GameData.indexOfItem(itemId)) >= 0)) {
                            hint.append(new StringBuffer().append(GameData.itemNames[itemIndex]).append("\uff0c")
                                    .append(GameData.itemDescriptions[itemIndex]).toString());
                        }
                    } else {
                        short itemId;
                        Equipment item;
                        if (subMode == 9 && this.itemList != null && this.itemList.size() > 0
                                && (itemId = this.itemList.selectedId()) > 0
                                && (item = GameData.findEquipment(itemId)) != null) {
                            // detailBox is filled once and then reused, so any code that moves the
                            // equipment cursor has to null it for the text to follow;
                            // endCharSelect does this.
                            if (this.detailBox == null) {
                                this.detailBox = new TextBox();
                                this.detailBox.setPosition(GameUi.barRectX, GameUi.barRectY);
                                this.detailBox.setSize(GameUi.barRectWidth, GameUi.barRectHeight);
                                item.describe(this.detailBox, 0);
                            }
                            this.detailBox.paint(graphics, 2);
                        }
                    }
                    drawText(graphics, hint.toString(), GameUi.barRectX, GameUi.barRectY, GameUi.barRectWidth,
                            GameUi.barRectHeight);
                    // The popup is centered on screen; its width fits four characters plus 10, and
                    // its height is one font line per entry plus 24. With font height 16 and three
                    // entries it is 72 high, placed at (screenHeight - 72) >> 1.
                    if (tipLines != null) {
                        short tipWidth = (short) (4 * GameUi.charWidth + 10);
                        short tipHeight = (short) (tipLines.length * TextUtil.fontHeight + 24);
                        drawTipMenu(graphics, (short) (Game.instance.screenWidth - tipWidth >> 1),
                                (short) (Game.instance.screenHeight - tipHeight >> 1), tipWidth, tipHeight);
                    }
                }
            } else if (screenMode == 4) {
                this.drawEquipPage(graphics, heroes[currentHero], this.marginX, this.marginY);
            } else if (screenMode == 7) {
                this.drawArchivePage(graphics, this.marginX, this.marginY, 0);
            } else if (screenMode == 8) {
                // System page states: 14 is the main list with the money row, 15 volume, 16 the
                // help list, 17 and 18 the save list, and 19 a help text. Nothing is drawn while
                // menuList is empty.
                int x = this.marginX;
                if (menuList != null && menuList.size() > 0) {
                    int titleY = this.marginY + 8;
                    if (subMode == 14) {
                        fillBackground(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                        drawFrame(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                        int titleBottom = titleY + TextUtil.fontHeight;
                        TextUtil.drawOutlinedString(graphics, "\u7cfb\u7edf\u8bbe\u7f6e", Game.instance.screenWidth >> 1,
                                titleY, 11867911, 16776944, 17);
                        int boxX = x + 5;
                        int boxY = titleBottom + 8;
                        int boxWidth = Game.instance.screenWidth - boxX * 2;
                        int boxHeight = Game.instance.screenHeight - boxY - (GameUi.hudHeight + GameUi.barMargin)
                                - 20 - 8;
                        drawFramedBox(graphics, boxX, boxY, boxWidth, boxHeight, 15782982);
                        int listY = boxY + this.padding;
                        int listWidth = boxWidth - 2 * this.padding;
                        int listX = boxX + this.padding;
                        int listHeight = boxHeight - 2 * this.padding;
                        int moneyX = boxX + this.padding + 5;
                        int moneyY = Game.instance.screenHeight - (GameUi.hudHeight + GameUi.barMargin) - 20;
                        this.yuanbaoAnim.setPosition(moneyX, moneyY + 17);
                        this.yuanbaoAnim.draw(graphics);
                        if (Game.instance.frameCount % 2 == 0) {
                            this.yuanbaoAnim.nextFrame(true);
                        }
                        TextUtil.drawNumber(graphics, GameData.silver, moneyX + 12 + 4,
                                moneyY + (20 - GameUi.w13FrameHeight) / 2, GameUi.sheetW13, GameUi.w13FrameWidth,
                                GameUi.w13FrameHeight, 20);
                        int stoneX = boxX + boxWidth / 2;
                        graphics.drawImage(this.yuanbaoImage, stoneX, moneyY, 20);
                        TextUtil.drawNumber(graphics, GameData.spiritStones, stoneX + this.yuanbaoImage.getWidth() + 3,
                                moneyY + (20 - GameUi.w13FrameHeight) / 2, GameUi.sheetW13, GameUi.w13FrameWidth,
                                GameUi.w13FrameHeight, 20);
                        if (!Game.instance.hudHidden) {
                            GameUi.drawArrows(graphics, (byte) 3, GameUi.barMargin,
                                    Game.instance.screenHeight - GameUi.barMargin,
                                    Game.instance.screenWidth - GameUi.barMargin);
                        }
                        // Rows are one font height plus 8 pixels.
                        drawMenuList(graphics, listX, listY, listWidth, listHeight, TextUtil.fontHeight + 8);
                    } else {
                        drawFramedBox(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight, 15977296);
                        drawBackdrop(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight, true, 2);
                        int textY = titleY + TextUtil.fontHeight + 2;
                        int textWidth = Game.instance.screenWidth - x * 2;
                        int textHeight = Game.instance.screenHeight - textY - (GameUi.hudHeight + GameUi.barMargin);
                        // Pages other than the main list use the theme 2 backdrop, with a text
                        // area below the title that reaches down to the HUD bar.
                        if (subMode != 17 && subMode != 18) {
                            if (subMode == 16) {
                                GameUi.drawArrows(graphics, (byte) 3, GameUi.barMargin,
                                        Game.instance.screenHeight - GameUi.barMargin,
                                        Game.instance.screenWidth - GameUi.barMargin);
                                TextUtil.drawOutlinedString(graphics, "\u6e38\u620f\u5e2e\u52a9",
                                        Game.instance.screenWidth >> 1, titleY, 11867911, 16776944, 17);
                                drawMenuList(graphics, x, textY, textWidth, textHeight, TextUtil.fontHeight + 8);
                            } else if (subMode == 19) {
                                GameUi.drawArrows(graphics, (byte) 2, GameUi.barMargin,
                                        Game.instance.screenHeight - GameUi.barMargin,
                                        Game.instance.screenWidth - GameUi.barMargin);
                                // Help text view: the title and body come from the entry at
                                // menuList.cursor, so menuList must still be the help list built
                                // by showHelp. descBox is built once, with an eight-space indent,
                                // and reused until it is set to null.
                                TextUtil.drawOutlinedString(graphics, this.descriptionKeys[menuList.cursor],
                                        Game.instance.screenWidth >> 1, titleY, 11867911, 16776944, 17);
                                if (this.descBox == null) {
                                    this.descBox = new TextBox();
                                    this.descBox.setPosition(x, textY);
                                    this.descBox.setSize(textWidth, textHeight);
                                    this.descBox.addText(new StringBuffer().append("        ")
                                            .append(this.descriptionTexts[menuList.cursor]).toString(), "|", 1907740);
                                    this.descBox.layout();
                                }
                                this.descBox.paint(graphics);
                            } else if (subMode == 15) {
                                GameUi.drawArrows(graphics, (byte) 2, GameUi.barMargin,
                                        Game.instance.screenHeight - GameUi.barMargin,
                                        Game.instance.screenWidth - GameUi.barMargin);
                                TextUtil.drawOutlinedString(graphics, "\u6e38\u620f\u8bbe\u7f6e",
                                        Game.instance.screenWidth >> 1, titleY, 11867911, 16776944, 17);
                                MainMenuCanvas.drawVolumeBar(graphics, GameConfig.musicVolume);
                            }
                        } else {
                            GameUi.drawArrows(graphics, (byte) 3, GameUi.barMargin,
                                    Game.instance.screenHeight - GameUi.barMargin,
                                    Game.instance.screenWidth - GameUi.barMargin);
                            // One screen serves both save-list states; subMode 18 picks the other
                            // title.
                            TextUtil.drawOutlinedString(graphics,
                                    subMode == 18 ? "\u8bfb\u53d6\u8bb0\u5f55" : "\u50a8\u5b58\u8bb0\u5f55",
                                    Game.instance.screenWidth >> 1, titleY, 11867911, 16776944, 17);
                            GameData.drawSaveList(graphics, this.saveSlot, x, textY, textWidth);
                        }
                    }
                }
            } else if (screenMode == 6) {
                this.drawWeaponPage(graphics, this.marginX, this.marginY);
            } else if (screenMode == 9) {
                this.drawMapPanel(graphics, heroes[currentHero]);
            } else if (screenMode == 10) {
                this.drawArchivePage(graphics, this.marginX, this.marginY, 1);
            }
            // The overlay dialog is drawn last so it covers whichever page was painted.
            if (this.overlay != null) {
                this.overlay.paint(graphics);
            }
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Fills width by height from the screen origin with the menu background color. x and y do not
     * move the fill; every caller here passes 0, 0.
     */
    public static void fillBackground(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(15717000);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * Fills the box, then draws three one-pixel outlines in different colors, inset by 0, 1 and 2
     * pixels. Each drawRect size is reduced by one because drawRect covers one pixel more than its
     * size, so the outer line of a 100 wide box stays within pixels x to x + 99.
     */
    public static void drawFramedBox(Graphics graphics, int x, int y, int width, int height, int fillColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(10841122);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(16636279);
        graphics.drawRect(x + 1, y + 1, width - 2 - 1, height - 2 - 1);
        graphics.setColor(1842204);
        graphics.drawRect(x + 2, y + 2, width - 4 - 1, height - 4 - 1);
    }

    /**
     * Draws the theme 1 border across the given size from the origin; x and y are not passed on.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        drawBackdrop(graphics, 0, 0, width, height, true, 1);
    }

    /**
     * Frames a rectangle with tiled images: theme 1 uses the wb set and any other theme the k set,
     * each loaded once into static fields. Side tiles run down the left edge and, mirrored, down
     * the right; edge tiles run along the top and, mirrored, along the bottom. Tile counts round
     * up, so height 100 with 30 pixel tiles gives 4 rows and the clip trims the last one. Corner
     * images go on last, outside the clip.
     */
    public static void drawBackdrop(Graphics graphics, int x, int y, int width, int height, boolean pattern, int theme) {
        Image sideBar;
        Image edgeBar;
        if (theme == 1) {
            if (wbSideBar == null) {
                wbSideBar = ImageLoader.load("/sys/wb3.png", 0);
                wbEdgeBar = ImageLoader.load("/sys/wb7.png", 0);
            }
            sideBar = wbSideBar;
            edgeBar = wbEdgeBar;
        } else {
            if (k12Bar == null) {
                k12Bar = ImageLoader.load("/sys/k12.png", 0);
                k11Bar = ImageLoader.load("/sys/k11.png", 0);
            }
            sideBar = k12Bar;
            edgeBar = k11Bar;
        }
        if (sideBar != null) {
            // Clips to the rectangle so the last, partly outside tile does not spill; the
            // full-screen clip is restored afterwards.
            graphics.setClip(x, y, width, height);
            int rows = height / sideBar.getHeight();
            if (height % sideBar.getHeight() != 0) {
                rows++;
            }
            // left and mirrored right borders
            for (short s = 0; s < rows; s++) {
                graphics.drawImage(sideBar, x, y + s * sideBar.getHeight(), 20);
                TextUtil.drawFrame(graphics, sideBar, sideBar.getWidth(), sideBar.getHeight(), 0,
                        x + width - sideBar.getWidth(), y + s * sideBar.getHeight(), 20, 2);
            }
            int columns = width / edgeBar.getWidth();
            if (width % edgeBar.getWidth() != 0) {
                columns++;
            }
            // top and mirrored bottom borders
            for (short s = 0; s < columns; s++) {
                graphics.drawImage(edgeBar, x + s * edgeBar.getWidth(), y, 20);
                TextUtil.drawFrame(graphics, edgeBar, edgeBar.getWidth(), edgeBar.getHeight(), 0,
                        x + s * edgeBar.getWidth(), y + height - edgeBar.getHeight(), 20, 1);
            }
            graphics.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
        }
        Image corner;
        if (theme == 1) {
            if (wbCorner == null) {
                wbCorner = ImageLoader.load("/sys/wb6.png", 0);
            }
            corner = wbCorner;
        } else {
            if (k7Corner == null) {
                k7Corner = ImageLoader.load("/sys/k7.png", 0);
            }
            corner = k7Corner;
        }
        if (corner != null) {
            graphics.drawImage(corner, x, y, 20);
            // Corner anchors: top-right at (x + width, y), bottom-left at (x, y + height) and
            // bottom-right at the far corner, so each corner image lies inside the rectangle.
            GameUi.drawImageRegion(graphics, corner, 0, 0, corner.getWidth(), corner.getHeight(), 2, x + width, y, 24);
            GameUi.drawImageRegion(graphics, corner, 0, 0, corner.getWidth(), corner.getHeight(), 1, x, y + height, 36);
            GameUi.drawImageRegion(graphics, corner, 0, 0, corner.getWidth(), corner.getHeight(), 3, x + width, y + height,
                    40);
        }
    }

    /**
     * Draws the hero tabs, portrait, level badge and three stat bars, and returns the y three
     * pixels below the portrait. Each hero's tab icon is frame id - 1. Bars stack upward from the
     * portrait's bottom edge, each rowHeight + 3 above the last. Mode 1 puts bar 3 at the bottom;
     * mode 2 puts the skill image and statValues[28] there instead. Example: y 1, a 30 pixel tab
     * bar and a 40 pixel portrait give top 31, bottom 71 and a return of 74. With no portrait the
     * return is 3.
     */
    private short drawHeroHeader(Graphics graphics, MapActor actor, byte heroIndex, int x, int y, int mode) {
        int bottom = 0;
        byte[] portraits = null;
        for (byte i = 0; i < heroes.length; i++) {
            portraits = TextUtil.append(portraits, heroes[i].id);
        }
        int top = y + drawTabBar(graphics, y, this.tabOn, this.tabOff, portraits, heroIndex, true, 3);
        // The portrait path is built from the hero id on every call.
        this.heroPortrait = ImageLoader.load(
                new StringBuffer().append("/sys/sys").append(actor.id).append(".png").toString(), 0);
        if (this.heroPortrait != null) {
            graphics.drawImage(this.heroPortrait, x, top, 20);
            int badgeX = x + this.heroPortrait.getWidth();
            if (this.levelBadge == null) {
                this.levelBadge = ImageLoader.load("/sys/w38.png", 0);
            }
            graphics.drawImage(this.levelBadge, badgeX, top, 24);
            TextUtil.drawNumber(graphics, actor.statValues[0], badgeX + 1, top, GameUi.sheetNum04,
                    GameUi.num04FrameWidth, GameUi.num04FrameHeight, 20);
            int barX = x + this.heroPortrait.getWidth() + 8;
            bottom = top + this.heroPortrait.getHeight();
            if (barLabelImage == null) {
                barLabelImage = ImageLoader.load("/sys/xiet3.png", 0);
            }
            if (barLabelImage != null) {
                int valueX = barX + barLabelImage.getWidth() + 2;
                int valueWidth = Game.instance.screenWidth - valueX - x;
                // The label sheet holds three rows, one per bar, so each row is a third of its
                // height.
                byte rowHeight = (byte) (barLabelImage.getHeight() / 3);
                if (mode == 1) {
                    TextUtil.drawFrame(graphics, barLabelImage, barLabelImage.getWidth(), rowHeight, 2, barX, bottom, 36, 0);
                    BattleScene.drawBar(graphics, actor, valueWidth, valueX, bottom, GameUi.sheetW13,
                            GameUi.sheetW13, GameUi.w13FrameWidth, GameUi.w13FrameHeight, 3, 1, false);
                } else if (mode == 2 && this.skillImage != null) {
                    graphics.drawImage(this.skillImage, barX, bottom, 36);
                    TextUtil.drawNumber(graphics, heroes[heroIndex].statValues[28],
                            barX + this.skillImage.getWidth() + 1,
                            bottom - (this.skillImage.getHeight() - GameUi.sz2FrameHeight) / 2, GameUi.sheetSz2,
                            GameUi.sz2FrameWidth, GameUi.sz2FrameHeight, 36);
                }
                int middleRow = bottom - (rowHeight + 3);
                TextUtil.drawFrame(graphics, barLabelImage, barLabelImage.getWidth(), rowHeight, 1, barX, middleRow, 36, 0);
                BattleScene.drawBar(graphics, actor, valueWidth, valueX, middleRow, GameUi.sheetW12,
                        GameUi.sheetW12, GameUi.w12FrameWidth, GameUi.w12FrameHeight, 2, 1, false);
                int topRow = bottom - 2 * (rowHeight + 3);
                TextUtil.drawFrame(graphics, barLabelImage, barLabelImage.getWidth(), rowHeight, 0, barX, topRow, 36, 0);
                BattleScene.drawBar(graphics, actor, valueWidth, valueX, topRow, GameUi.sheetW11, GameUi.sheetW11,
                        GameUi.w11FrameWidth, GameUi.w11FrameHeight, 1, 1, false);
            }
        }
        return (short) (bottom + 3);
    }

    /**
     * Paints the cached tipBox, building it from text with a 2 pixel inset on first use. Skipped
     * while the HUD is hidden or the text is null or empty.
     */
    private static void drawTip(Graphics graphics, String text, int x, int y, int width, int height) {
        if (!Game.instance.hudHidden && text != null && !"".equals(text)) {
            if (tipBox == null) {
                tipBox = new TextBox();
                tipBox.setPosition(x + 2, y + 2);
                tipBox.setSize(width - 4, height - 4);
                tipBox.addText(text, null, 16777215);
            }
            tipBox.paint(graphics, 0);
        }
    }

    /**
     * Unlike drawTip, keeps no box: the text goes to GameUi.drawScrollingText on every call, so
     * changed text shows at once.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, int width, int height) {
        if (!Game.instance.hudHidden && text != null && !"".equals(text)) {
            GameUi.drawScrollingText(graphics, text, x + 2, y, width - 4, height, 8, 1, 16777215);
        }
    }

    /**
     * Map page: background, points counter, one marker per stat source and the cursor frame, then
     * a hint or, in subMode 23, a detail box for the node under nodeCursor. Node positions from
     * PositionUtil are scaled by 176/240 across and 208/320 down, then shifted by a per-resolution
     * offset; a node at (240, 320) lands at (176, 208) plus the offset. Nothing is drawn when the
     * hero has no stat sources, and no hint when the cursor is on no node.
     */
    private void drawMapPanel(Graphics graphics, MapActor hero) {
        if (hero.statSources == null) {
            return;
        }
        if (this.backgroundImage != null) {
            graphics.drawImage(this.backgroundImage, 0, 0, 20);
            if (!Game.instance.hudHidden) {
                short[] softKeys = {7, 8, 3, 4};
                GameUi.drawStatusBar(graphics, (byte) 3);
            }
        }
        // position of the points counter on the background, per screen size
        int pointsX = 181;
        int pointsY = 15;
        // Known screen sizes override the default counter spot, and 176 wide screens are refined
        // further when they are 220 high.
        if (Game.instance.screenWidth == 176) {
            pointsX = 133;
            pointsY = 10;
            if (Game.instance.screenHeight == 220) {
                pointsX = 135;
                pointsY = 16;
            }
        } else if (Game.instance.screenWidth == 208) {
            pointsX = 150;
            pointsY = 10;
        } else if (Game.instance.screenWidth == 320) {
            pointsX = 211;
            pointsY = 26;
        } else if (Game.instance.screenWidth == 360) {
            pointsX = 247;
            pointsY = 36;
        } else if (Game.instance.screenWidth == 240 && Game.instance.screenHeight == 268) {
            pointsX = 170;
            pointsY = 40;
        }
        TextUtil.drawNumber(graphics, heroes[currentHero].statValues[27], pointsX, pointsY, GameUi.sheetSz2,
                GameUi.sz2FrameWidth, GameUi.sz2FrameHeight, 20);
        int offsetX = 0;
        int offsetY = 0;
        // Per-resolution shift added to every scaled node and cursor position; other screen sizes
        // use no shift.
        if (Game.instance.screenWidth == 176 && Game.instance.screenHeight == 220) {
            offsetX = 1;
            offsetY = 6;
        } else if (Game.instance.screenWidth == 208 && Game.instance.screenHeight == 208) {
            offsetX = 16;
            offsetY = 0;
        } else if (Game.instance.screenWidth == 240 && Game.instance.screenHeight == 268) {
            offsetX = 33;
            offsetY = 29;
        } else if (Game.instance.screenWidth == 320 && Game.instance.screenHeight == 240) {
            offsetX = 73;
            offsetY = 15;
        } else if (Game.instance.screenWidth == 360) {
            offsetX = 60;
            offsetY = 20;
        }
        if (this.markerImage != null) {
            for (byte i = 0; i < hero.statSources.length; i++) {
                short[] pos = PositionUtil.nodePosition(hero.statSources[i].id);
                int nodeX = pos[0] * 176 / 240;
                int nodeY = pos[1] * 208 / 320;
                Image image = this.markerImage;
                // State 1 draws the selected marker image; every other state draws the plain one.
                if (hero.statSources[i].state == 1) {
                    image = this.markerSelected;
                }
                graphics.drawImage(image, nodeX + offsetX, nodeY + offsetY, 20);
            }
        }
        short[] cursorPos;
        if ((cursorPos = PositionUtil.cursorPosition(this.nodeCursor)) != null) {
            // The cursor box is 34 by 21 and not expanded, unlike drawCursor's box.
            drawBoxFrame(graphics, cursorPos[0] * 176 / 240 + offsetX, cursorPos[1] * 208 / 320 + offsetY, 34, 21, true,
                    false);
        }
        byte index;
        if ((index = PositionUtil.nodeIndex(hero, this.nodeCursor)) < 0) {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        // Browse state: the node name, then its level if opened (plus a top-level note when
        // ItemShop.rewardFlagB is set and the node is at max level) or a not-opened note, then how
        // to view the details.
        if (subMode == 22) {
            buffer.append(hero.statSources[index].name).append("\uff0c");
            if (hero.statSources[index].isOpened(hero)) {
                buffer.append(hero.statSources[index].level).append("\u7ea7\uff0c");
                if (ItemShop.rewardFlagB && hero.statSources[index].isMaxLevel()) {
                    buffer.append("\u8fbe\u5230\u9876\u7ea7\uff0c");
                }
            } else {
                buffer.append("\u5c1a\u672a\u6253\u901a\uff0c");
            }
            buffer.append("<3>\u786e\u8ba4\u952e\u62165\u952e</>\u67e5\u770b\u76f8\u5173<3>\u4fe1\u606f</>");
        } else if (subMode == 23) {
            // Detail state: a box 16 pixels in from the sides and top, reaching down to the HUD
            // bar. descriptionBox is filled once from this node's describe, and its visible lines
            // are capped at the total line count.
            int boxWidth = Game.instance.screenWidth - 32;
            int boxHeight = Game.instance.screenHeight - 16 - (GameUi.hudHeight + GameUi.barMargin) - 5;
            drawFramedBox(graphics, 16, 16, boxWidth, boxHeight, 16104554);
            int textX = 16 + this.padding + GameUi.itemGap;
            int textY = 16 + this.padding + 2;
            int textHeight = boxHeight - 2 * this.padding - 4;
            if (descriptionBox == null) {
                descriptionBox = new TextBox();
                descriptionBox.setPosition(textX, textY);
                descriptionBox.setSize(Game.instance.screenWidth - 2 * descriptionBox.x, textHeight);
                hero.statSources[index].describe(descriptionBox, heroes[currentHero]);
                if (descriptionBox.totalLines() < descriptionBox.visibleLines) {
                    descriptionBox.visibleLines = descriptionBox.totalLines();
                }
            }
            if (descriptionBox != null) {
                descriptionBox.paint(graphics);
            }
            buffer.append(hero.statSources[index].name).append("\uff0c");
            if (hero.statSources[index].isOpened(hero)) {
                buffer.append(hero.statSources[index].level).append("\u7ea7");
                // The upgrade prompt is added only when the node has a positive upgrade cost.
                if (hero.statSources[index].upgradeCost > 0) {
                    buffer.append("<3>\u786e\u8ba4\u952e\u62165\u952e</>\u5347\u7ea7\u3002");
                }
            } else {
                buffer.append("\u5c1a\u672a\u6253\u901a\u3002");
            }
        }
        drawTip(graphics, buffer.toString(), GameUi.barRectX, GameUi.barRectY, GameUi.barRectWidth,
                GameUi.barRectHeight);
    }

    /**
     * Cursor frame drawn 4 pixels outside the given box on each side.
     */
    public static void drawCursor(Graphics graphics, int x, int y, int width, int height) {
        drawBoxFrame(graphics, x, y, width, height, true, true);
    }

    /**
     * Draws four corner images at the box corners. The first call only loads the corner image and
     * returns without drawing, so the frame appears from the next paint. On every seventh frame
     * the corners move one pixel outward, giving a pulse; expand first grows the box by 4 on each
     * side.
     */
    private static void drawBoxFrame(Graphics graphics, int x, int y, int width, int height, boolean solid,
            boolean expand) {
        if (frameCorner == null) {
            frameCorner = ImageLoader.load("/sys/jt4.png", 0);
            return;
        }
        // corners pulse outwards every seventh frame
        int offset = 0;
        if (Game.instance.frameCount % 7 == 0) {
            offset = 1;
        }
        int cornerWidth = frameCorner.getWidth();
        int cornerHeight = frameCorner.getHeight();
        if (expand) {
            x -= 4;
            y -= 4;
            width += 8;
            height += 8;
        }
        graphics.drawImage(frameCorner, x - offset, y - offset, 20);
        GameUi.drawImageRegion(graphics, frameCorner, 0, 0, cornerWidth, cornerHeight, 2, x + width - cornerWidth + offset,
                y - offset, 20);
        GameUi.drawImageRegion(graphics, frameCorner, 0, 0, cornerWidth, cornerHeight, 1, x - offset,
                y + height - cornerHeight + offset, 20);
        GameUi.drawImageRegion(graphics, frameCorner, 0, 0, cornerWidth, cornerHeight, 3, x + width - cornerWidth + offset,
                y + height - cornerHeight + offset, 20);
    }

    /**
     * Draws the hero tabs and a grid of the actor's six computed totals (computeMaxHp through
     * computeCritical), each with the change an equipment action would cause, then the suit text,
     * and returns tab height plus box height. Each change is new minus current, with each side
     * being piece stats plus suit bonuses. subMode 4 takes off the piece in selectedIndex, 6 puts
     * on the slot list's selection, and 12 puts on the bag's selection; any other state shows no
     * changes.
     */
    private short drawStatList(Graphics graphics, MapActor actor, byte heroIndex, int x, int y) {
        byte[] portraits = null;
        for (byte i = 0; i < heroes.length; i++) {
            portraits = TextUtil.append(portraits, heroes[i].id);
        }
        short tabHeight = drawTabBar(graphics, y, this.tabOn, this.tabOff, portraits, heroIndex, true, 3);
        int top = y + tabHeight;
        short listHeight;
        if (this.slotImage != null) {
            short curHp = 0;
            short curMp = 0;
            short curAttack = 0;
            short curDefense = 0;
            short curAgility = 0;
            short curCritical = 0;
            short newHp = 0;
            short newMp = 0;
            short newAttack = 0;
            short newDefense = 0;
            short newAgility = 0;
            short newCritical = 0;
            short[] diffs = new short[6];
            // Take-off case, used only while the popup's highlighted entry is one of two
            // particular labels. Current is the piece plus the existing suit bonuses, and new is
            // the suit bonus recomputed without the piece, so each change is a loss.
            if (subMode == 4) {
                if (tipLines != null && (tipLines[tipSelection].equals("\u8131\u4e0b")
                        || tipLines[tipSelection].equals("\u51fa\u552e"))) {
                    if (actor.equipment[this.selectedIndex] != null) {
                        // Suit bonus folding used for every stat here: HP = bonus 0 + bonus 9 * 8,
                        // MP = bonus 1 + bonus 10 * 10, attack = bonus 2 + bonus 7 * 2, defense =
                        // bonus 3 + bonus 8 * 4, agility = bonus 5 + bonus 8 / 2, critical = bonus
                        // 6 + bonus 10 / 2. With bonus 2 = 5 and bonus 7 = 3, attack gets 5 + 6 =
                        // 11.
                        curHp = (short) (actor.equipment[this.selectedIndex].calcMaxHp()
                                + Equipment.suitBonus(actor.suitEffects, (byte) 0, null)
                                + (Equipment.suitBonus(actor.suitEffects, (byte) 9, null) << 3));
                        curMp = (short) (actor.equipment[this.selectedIndex].calcMaxMp()
                                + Equipment.suitBonus(actor.suitEffects, (byte) 1, null)
                                + Equipment.suitBonus(actor.suitEffects, (byte) 10, null) * 10);
                        curAttack = (short) (actor.equipment[this.selectedIndex].calcAttack()
                                + Equipment.suitBonus(actor.suitEffects, (byte) 2, null)
                                + (Equipment.suitBonus(actor.suitEffects, (byte) 7, null) << 1));
                        curDefense = (short) (actor.equipment[this.selectedIndex].calcDefense()
                                + Equipment.suitBonus(actor.suitEffects, (byte) 3, null)
                                + (Equipment.suitBonus(actor.suitEffects, (byte) 8, null) << 2));
                        curAgility = (short) (actor.equipment[this.selectedIndex].calcAgility()
                                + Equipment.suitBonus(actor.suitEffects, (byte) 5, null)
                                + Equipment.suitBonus(actor.suitEffects, (byte) 8, null) / 2);
                        curCritical = (short) (actor.equipment[this.selectedIndex].calcCritical()
                                + Equipment.suitBonus(actor.suitEffects, (byte) 6, null)
                                + Equipment.suitBonus(actor.suitEffects, (byte) 10, null) / 2);
                    }
                    // Copy of the hero's pieces with this slot emptied, so buildSuitEffects sees
                    // the set as it would be after the change; the hero's own array is left as it
                    // is.
                    Equipment[] remaining = new Equipment[8];
                    if (actor.equipment != null) {
                        System.arraycopy(actor.equipment, 0, remaining, 0, actor.equipment.length);
                        remaining[this.selectedIndex] = null;
                    }
                    short[][][] effects = Equipment.buildSuitEffects(remaining);
                    newHp = (short) (Equipment.suitBonus(effects, (byte) 0, null)
                            + (Equipment.suitBonus(effects, (byte) 9, null) << 3));
                    newMp = (short) (Equipment.suitBonus(effects, (byte) 1, null)
                            + Equipment.suitBonus(effects, (byte) 10, null) * 10);
                    newAttack = (short) (Equipment.suitBonus(effects, (byte) 2, null)
                            + (Equipment.suitBonus(effects, (byte) 7, null) << 1));
                    newDefense = (short) (Equipment.suitBonus(effects, (byte) 3, null)
                            + (Equipment.suitBonus(effects, (byte) 8, null) << 2));
                    newAgility = (short) (Equipment.suitBonus(effects, (byte) 5, null)
                            + Equipment.suitBonus(effects, (byte) 8, null) / 2);
                    newCritical = (short) (Equipment.suitBonus(effects, (byte) 6, null)
                            + Equipment.suitBonus(effects, (byte) 10, null) / 2);
                }
            } else if (subMode == 6) {
                // Put-on case, used when no popup is shown or its highlighted entry is one
                // particular label. The candidate is the store entry whose serial matches the slot
                // list's selected id.
                if (tipLines == null || tipLines != null && tipLines[tipSelection].equals("\u7a7f\u4e0a")) {
                    short selectedId = this.slotLists[this.selectedIndex].selectedId();
                    short found = -1;
                    if (GameData.equipStore != null && GameData.equipStore[this.selectedIndex] != null) {
                        for (short s = 0; s < GameData.equipStore[this.selectedIndex].length; s++) {
                            if (GameData.equipStore[this.selectedIndex][s].serial == selectedId) {
                                found = s;
                                break;
                            }
                        }
                        if (GameData.equipStore[this.selectedIndex][found] != null) {
                            curHp = (short) (Equipment.suitBonus(actor.suitEffects, (byte) 0, null)
                                    + (Equipment.suitBonus(actor.suitEffects, (byte) 9, null) << 3));
                            curMp = (short) (Equipment.suitBonus(actor.suitEffects, (byte) 1, null)
                                    + Equipment.suitBonus(actor.suitEffects, (byte) 10, null) * 10);
                            curAttack = (short) (Equipment.suitBonus(actor.suitEffects, (byte) 2, null)
                                    + (Equipment.suitBonus(actor.suitEffects, (byte) 7, null) << 1));
                            curDefense = (short) (Equipment.suitBonus(actor.suitEffects, (byte) 3, null)
                                    + (Equipment.suitBonus(actor.suitEffects, (byte) 8, null) << 2));
                            curAgility = (short) (Equipment.suitBonus(actor.suitEffects, (byte) 5, null)
                                    + Equipment.suitBonus(actor.suitEffects, (byte) 8, null) / 2);
                            curCritical = (short) (Equipment.suitBonus(actor.suitEffects, (byte) 6, null)
                                    + Equipment.suitBonus(actor.suitEffects, (byte) 10, null) / 2);
                            // The piece now in the slot counts toward current, since it would be
                            // replaced.
                            if (actor.equipment[this.selectedIndex] != null) {
                                curHp += actor.equipment[this.selectedIndex].calcMaxHp();
                                curMp += actor.equipment[this.selectedIndex].calcMaxMp();
                                curAttack += actor.equipment[this.selectedIndex].calcAttack();
                                curDefense += actor.equipment[this.selectedIndex].calcDefense();
                                curAgility += actor.equipment[this.selectedIndex].calcAgility();
                                curCritical += actor.equipment[this.selectedIndex].calcCritical();
                            }
                            Equipment candidate = GameData.equipStore[this.selectedIndex][found];
                            Equipment[] remaining = new Equipment[8];
                            if (actor.equipment != null) {
                                System.arraycopy(actor.equipment, 0, remaining, 0, actor.equipment.length);
                                remaining[this.selectedIndex] = null;
                            }
                            // New side: the candidate is appended to the emptied copy, so any suit
                            // it completes or breaks shows in the bonuses.
                            short[][][] effects = Equipment
                                    .buildSuitEffects(GameData.appendEquipment(remaining, candidate));
                            newHp = (short) (candidate.calcMaxHp() + Equipment.suitBonus(effects, (byte) 0, null)
                                    + (Equipment.suitBonus(effects, (byte) 9, null) << 3));
                            newMp = (short) (candidate.calcMaxMp() + Equipment.suitBonus(effects, (byte) 1, null)
                                    + Equipment.suitBonus(effects, (byte) 10, null) * 10);
                            newAttack = (short) (candidate.calcAttack() + Equipment.suitBonus(effects, (byte) 2, null)
                                    + (Equipment.suitBonus(effects, (byte) 7, null) << 1));
                            newDefense = (short) (candidate.calcDefense()
                                    + Equipment.suitBonus(effects, (byte) 3, null)
                                    + (Equipment.suitBonus(effects, (byte) 8, null) << 2));
                            newAgility = (short) (candidate.calcAgility() + Equipment.suitBonus(effects, (byte) 5, null)
                                    + Equipment.suitBonus(effects, (byte) 8, null) / 2);
                            newCritical = (short) (candidate.calcCritical() + Equipment.suitBonus(effects, (byte) 6, null)
                                    + Equipment.suitBonus(effects, (byte) 10, null) / 2);
                        }
                    }
                }
            } else {
                Equipment item;
                // Bag case: the selected equipment goes into the slot named by getSlotType(),
                // counting from 1, so slot type 1 is index 0. A slot type of 0 or below skips the
                // current side.
                if (subMode == 12 && this.itemList != null
                        && (item = GameData.findEquipment(this.itemList.selectedId())) != null) {
                    byte slot;
                    if ((slot = (byte) (item.getSlotType() - 1)) >= 0) {
                        curHp = (short) (Equipment.suitBonus(actor.suitEffects, (byte) 0, null)
                                + (Equipment.suitBonus(actor.suitEffects, (byte) 9, null) << 3));
                        curMp = (short) (Equipment.suitBonus(actor.suitEffects, (byte) 1, null)
                                + Equipment.suitBonus(actor.suitEffects, (byte) 10, null) * 10);
                        curAttack = (short) (Equipment.suitBonus(actor.suitEffects, (byte) 2, null)
                                + (Equipment.suitBonus(actor.suitEffects, (byte) 7, null) << 1));
                        curDefense = (short) (Equipment.suitBonus(actor.suitEffects, (byte) 3, null)
                                + (Equipment.suitBonus(actor.suitEffects, (byte) 8, null) << 2));
                        curAgility = (short) (Equipment.suitBonus(actor.suitEffects, (byte) 5, null)
                                + Equipment.suitBonus(actor.suitEffects, (byte) 8, null) / 2);
                        curCritical = (short) (Equipment.suitBonus(actor.suitEffects, (byte) 6, null)
                                + Equipment.suitBonus(actor.suitEffects, (byte) 10, null) / 2);
                        if (actor.equipment[slot] != null) {
                            curHp += actor.equipment[slot].calcMaxHp();
                            curMp += actor.equipment[slot].calcMaxMp();
                            curAttack += actor.equipment[slot].calcAttack();
                            curDefense += actor.equipment[slot].calcDefense();
                            curAgility += actor.equipment[slot].calcAgility();
                            curCritical += actor.equipment[slot].calcCritical();
                        }
                    }
                    Equipment[] remaining = new Equipment[8];
                    if (actor.equipment != null) {
                        System.arraycopy(actor.equipment, 0, remaining, 0, actor.equipment.length);
                        remaining[slot] = null;
                    }
                    short[][][] effects = Equipment.buildSuitEffects(GameData.appendEquipment(remaining, item));
                    newHp = (short) (item.calcMaxHp() + Equipment.suitBonus(effects, (byte) 0, null)
                            + (Equipment.suitBonus(effects, (byte) 9, null) << 3));
                    newMp = (short) (item.calcMaxMp() + Equipment.suitBonus(effects, (byte) 1, null)
                            + Equipment.suitBonus(effects, (byte) 10, null) * 10);
                    newAttack = (short) (item.calcAttack() + Equipment.suitBonus(effects, (byte) 2, null)
                            + (Equipment.suitBonus(effects, (byte) 7, null) << 1));
                    newDefense = (short) (item.calcDefense() + Equipment.suitBonus(effects, (byte) 3, null)
                            + (Equipment.suitBonus(effects, (byte) 8, null) << 2));
                    newAgility = (short) (item.calcAgility() + Equipment.suitBonus(effects, (byte) 5, null)
                            + Equipment.suitBonus(effects, (byte) 8, null) / 2);
                    newCritical = (short) (item.calcCritical() + Equipment.suitBonus(effects, (byte) 6, null)
                            + Equipment.suitBonus(effects, (byte) 10, null) / 2);
                }
            }
            // Six changes; for example, a new attack of 40 against a current 35 gives +5.
            diffs[0] = (short) (newHp - curHp);
            diffs[1] = (short) (newMp - curMp);
            diffs[2] = (short) (newAttack - curAttack);
            diffs[3] = (short) (newDefense - curDefense);
            diffs[4] = (short) (newAgility - curAgility);
            diffs[5] = (short) (newCritical - curCritical);
            // A grid of three rows of two cells, then two text lines plus 4 for the suit text; the
            // box is grid + 6 + text high.
            int rowHeight = this.slotRowHeight;
            int boxWidth = Game.instance.screenWidth - x * 2;
            int gridHeight = rowHeight * 3;
            int textHeight = 2 * TextUtil.fontHeight + 4;
            int boxHeight = gridHeight + 6 + textHeight;
            drawFramedBox(graphics, x, top, boxWidth, boxHeight, 15782982);
            int innerX = x + this.padding;
            int innerY = top + 3;
            int innerWidth = boxWidth - 2 * this.padding;
            int columnWidth = innerWidth / 2;
            for (byte i = 0; i < 6; i++) {
                int cellX = innerX + columnWidth * (i % 2);
                int cellY = innerY + rowHeight * (i / 2);
                // Grid positions 0 to 5 draw frames 8, 9, 1, 3, 5 and 7 of the w3.png sheet beside
                // their totals.
                byte frame = i;
                if (i == 0) {
                    frame = 8;
                } else if (i == 1) {
                    frame = 9;
                } else if (i == 2) {
                    frame = 1;
                } else if (i == 3) {
                    frame = 3;
                } else if (i == 4) {
                    frame = 5;
                } else if (i == 5) {
                    frame = 7;
                }
                TextUtil.drawFrame(graphics, this.slotImage, this.slotHalfWidth, this.slotRowHeight, frame, cellX, cellY,
                        20, 0);
                int value = 0;
                if (i == 0) {
                    value = actor.computeMaxHp();
                } else if (i == 1) {
                    value = actor.computeMaxMp();
                } else if (i == 2) {
                    value = actor.computeAttack();
                } else if (i == 3) {
                    value = actor.computeDefense();
                } else if (i == 4) {
                    value = actor.computeAgility();
                } else if (i == 5) {
                    value = actor.computeCritical();
                }
                Image valueSheet = GameUi.sheetW11;
                byte valueFrameW = GameUi.w11FrameWidth;
                byte valueFrameH = GameUi.w11FrameHeight;
                int valueOffsetY = (this.slotRowHeight - valueFrameH) / 2;
                int valueX = cellX + this.slotHalfWidth + 2;
                TextUtil.drawNumber(graphics, value, valueX, cellY + valueOffsetY, valueSheet, valueFrameW, valueFrameH,
                        20);
                Image diffSheet = GameUi.sheetW12;
                byte diffFrameW = GameUi.w12FrameWidth;
                byte diffFrameH = GameUi.w12FrameHeight;
                // A nonzero change starts one frame width right of where the total starts and one
                // frame height lower.
                if (diffs[i] != 0) {
                    int diffX = valueX + diffFrameW;
                    int diffOffsetY = valueOffsetY + diffFrameH;
                    if (diffs[i] > 0) {
                        // plus sign before positive changes
                        TextUtil.drawFrame(graphics, diffSheet, diffFrameW, diffFrameH, 13, diffX, cellY + diffOffsetY,
                                20, 0);
                        diffX += diffFrameW;
                    }
                    TextUtil.drawNumber(graphics, diffs[i], diffX, cellY + diffOffsetY, diffSheet, diffFrameW,
                            diffFrameH, 20);
                }
            }
            int textY = innerY + gridHeight;
            // The suit text is built once per statsBox; buildEquipList and endCharSelect null it
            // so it is refilled.
            if (this.statsBox == null) {
                this.statsBox = new TextBox();
                this.statsBox.setPosition(innerX, textY);
                this.statsBox.setSize(innerWidth, textHeight);
                Equipment.suitBonus(actor.suitEffects, (byte) -1, this.statsBox);
            }
            this.statsBox.paint(graphics, 0);
            listHeight = (short) boxHeight;
        } else {
            // Without the stat sheet only the tabs are drawn, and the result is the tab bar height
            // alone.
            listHeight = 0;
        }
        return (short) (tabHeight + listHeight);
    }

    /**
     * Equipment page: the stat comparison on top, and below it either a list with a hint (subMode
     * 4 the hero's equipped pieces, 6 the store pieces for selectedIndex) or a detail box (5 the
     * equipped piece, 7 the store piece selected in the slot list). When tipLines is set, the
     * popup is centered inside the lower box.
     */
    private void drawEquipPage(Graphics graphics, MapActor actor, int x, int y) {
        try {
            fillBackground(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
            drawFrame(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
            short statHeight = this.drawStatList(graphics, actor, currentHero, x, y);
            int boxX = x;
            int boxY = y + statHeight;
            int boxWidth = Game.instance.screenWidth - boxX * 2;
            int boxHeight = Game.instance.screenHeight - statHeight - (GameUi.hudHeight + GameUi.barMargin);
            StringBuffer buffer = new StringBuffer();
            if (subMode != 4 && subMode != 6) {
                if (subMode == 5 || subMode == 7) {
                    short[] softKeys = {0, 0, 3, 4};
                    GameUi.drawStatusBar(graphics, (byte) 2);
                    // detailBox is filled once from whichever piece is current, then reused until
                    // it is set to null.
                    if (this.detailBox == null) {
                        this.detailBox = new TextBox();
                        this.detailBox.setPosition(boxX, boxY);
                        this.detailBox.setSize(boxWidth, boxHeight);
                        if (subMode == 5 && actor.equipment[this.selectedIndex] != null) {
                            actor.equipment[this.selectedIndex].describe(this.detailBox, 0);
                        } else if (subMode == 7 && this.slotLists[this.selectedIndex].size() > 0) {
                            short selectedId = this.slotLists[this.selectedIndex].selectedId();
                            short found = -1;
                            for (short s = 0; GameData.equipStore != null && GameData.equipStore[this.selectedIndex] != null
                                    && s < GameData.equipStore[this.selectedIndex].length; s++) {
                                if (GameData.equipStore[this.selectedIndex][s].serial == selectedId) {
                                    found = s;
                                    break;
                                }
                            }
                            GameData.equipStore[this.selectedIndex][found].describe(this.detailBox, 0);
                        }
                        this.detailBox.layout();
                    }
                    this.detailBox.paint(graphics, 2);
                }
            } else {
                if (!Game.instance.hudHidden) {
                    short[] softKeys = {7, 8, 3, 4};
                    GameUi.drawStatusBar(graphics, (byte) 3);
                }
                int listWidth = Game.instance.screenWidth - x * 2;
                if (subMode == 4) {
                    if (this.equipList != null) {
                        drawList(graphics, this.equipList, x, boxY, listWidth, boxHeight);
                    }
                } else if (subMode == 6) {
                    drawList(graphics, this.slotLists[this.selectedIndex], x, boxY, listWidth, boxHeight);
                }
                // The key hint is built only when no popup is up, and it ends with the current
                // slot's name.
                if (!Game.instance.hudHidden && tipLines == null) {
                    if (heroes.length > 1) {
                        buffer.append(
                                "\u201c * # \u201d\u952e\uff08\u89e6\u6478\u5c4f\u70b9\u51fb\u201c * # \u201d\u56fe\u6807\uff09\u5207\u6362\u4eba\u7269\uff0c");
                    }
                    buffer.append("\u4e0a\u4e0b\u952e\u62162\u30018\u952e\u9009\u62e9\u88c5\u5907\uff0c");
                    buffer.append("<3>\u786e\u5b9a\u952e\u62165\u952e</>\u64cd\u4f5c");
                    buffer.append(new StringBuffer().append("<3>").append(Equipment.slotNames[this.selectedIndex])
                            .append("</>").toString());
                }
            }
            drawTip(graphics, buffer.toString(), GameUi.barRectX, GameUi.barRectY, GameUi.barRectWidth,
                    GameUi.barRectHeight);
            if (tipLines != null) {
                short tipWidth = (short) (4 * GameUi.charWidth + 10);
                short tipHeight = (short) (tipLines.length * TextUtil.fontHeight + 24);
                drawTipMenu(graphics, (short) (Game.instance.screenWidth - tipWidth >> 1),
                        (short) (boxY + (boxHeight - tipHeight) / 2), tipWidth, tipHeight);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Fits a list to the area with full-width rows one font height plus 8 high.
     */
    private static void drawList(Graphics graphics, ItemMenu list, int x, int y, int width, int height) {
        list.setCellSize(width, TextUtil.fontHeight + 8);
        list.setBounds(x, y, width, height);
        list.paint(graphics);
    }

    /**
     * Skill page: a hero header with skill points, then the three tab sprites and the scrolled
     * skill tree in subModes 1 and 2, or the selected skill's details in subMode 3. The hint
     * depends on the state; in subMode 2 it tells whether the selected skill can be upgraded, is
     * at max level, or can be learned from a book in the bag.
     */
    private void drawSkillPage(Graphics graphics, MapActor actor, int x, int y) {
        try {
            fillBackground(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
            drawFrame(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
            if (!Game.instance.hudHidden) {
                short[] softKeys = {7, 8, 3, 4};
                GameUi.drawStatusBar(graphics, (byte) 3);
            }
            short headerHeight = this.drawHeroHeader(graphics, actor, currentHero, x, y, 2);
            int boxX = x;
            short boxY = headerHeight;
            int boxWidth = Game.instance.screenWidth - x * 2;
            int boxHeight = Game.instance.screenHeight - headerHeight - (GameUi.hudHeight + GameUi.barMargin) - 5;
            drawFramedBox(graphics, x, headerHeight, boxWidth, boxHeight, 15782982);
            int innerX = x + this.padding;
            int innerY = headerHeight + this.padding;
            int innerWidth = Game.instance.screenWidth - innerX * 2;
            int innerHeight = boxHeight - 2 * this.padding;
            StringBuffer buffer = new StringBuffer();
            if (subMode != 1 && subMode != 2) {
                if (subMode == 3) {
                    if (descriptionBox == null) {
                        descriptionBox = new TextBox();
                        descriptionBox.setPosition(innerX, innerY);
                        descriptionBox.setSize(Game.instance.screenWidth - 2 * descriptionBox.x, innerHeight);
                        Skill.drawDetails(descriptionBox, heroes[currentHero], this.selectedSkill);
                        if (descriptionBox.totalLines() < descriptionBox.visibleLines) {
                            descriptionBox.visibleLines = descriptionBox.totalLines();
                        }
                    }
                    if (descriptionBox != null) {
                        descriptionBox.paint(graphics, 0);
                    }
                }
            } else {
                // The tab sheet is two columns by three rows. Tab i uses frame i*2+1 normally and
                // i*2 when selected, and the selected tab is raised by the shared arrowOffset.
                int tabWidth = this.skillTabImage.getWidth() / 2;
                int tabHeight = this.skillTabImage.getHeight() / 3;
                int columnWidth = boxWidth / 3;
                int tabRowHeight = tabHeight + 10;
                for (byte i = 0; i < 3; i++) {
                    int frame = i * 2 + 1;
                    int tabX = boxX + columnWidth * i;
                    byte lift = 0;
                    if (i == this.selectedRow) {
                        frame = i * 2;
                        lift = Game.instance.arrowOffset;
                    }
                    TextUtil.drawFrame(graphics, this.skillTabImage, tabWidth, tabHeight, frame,
                            tabX + (columnWidth - tabWidth) / 2, boxY + (tabRowHeight - tabHeight) / 2 - lift, 20, 0);
                }
                int treeY = boxY + tabRowHeight + 5;
                int treeHeight = boxHeight - this.padding - tabRowHeight - 5;
                if (GameConfig.debug) {
                    graphics.setColor(16711680);
                    graphics.drawRect(innerX, treeY, innerWidth, treeHeight);
                }
                // center the view on the selected skill
                short viewLeft = (short) (this.targetX - innerWidth / 2);
                short viewTop = (short) (this.targetY - treeHeight / 2);
                // The view is clamped only at the low end: with targetX 150 and inner width 200 it
                // starts at 50, and with targetX 60 it starts at 0.
                if (viewLeft < 0) {
                    viewLeft = 0;
                }
                if (viewTop < 0) {
                    viewTop = 0;
                }
                this.viewX = viewLeft;
                this.viewY = viewTop;
                this.scrollX = this.viewX;
                this.scrollY = this.viewY;
                if (subMode == 2) {
                    // The arrow images are loaded on the first subMode 2 paint and drawn from the
                    // next paint on.
                    if (MainMenuCanvas.arrowImage == null) {
                        MainMenuCanvas.arrowImage = ImageLoader.load("/sys/biao.png", 0);
                    } else {
                        TextUtil.drawFrame(graphics, MainMenuCanvas.arrowImage, MainMenuCanvas.arrowImage.getWidth() / 2,
                                MainMenuCanvas.arrowImage.getHeight(), 0, innerX - Game.instance.arrowOffset,
                                treeY + treeHeight / 2, 10, 0);
                        TextUtil.drawFrame(graphics, MainMenuCanvas.arrowImage, MainMenuCanvas.arrowImage.getWidth() / 2,
                                MainMenuCanvas.arrowImage.getHeight(), 1,
                                innerX + innerWidth + Game.instance.arrowOffset, treeY + treeHeight / 2, 6, 0);
                    }
                    if (this.arrowImage == null) {
                        this.arrowImage = ImageLoader.load("/sys/arrow02.png", 0);
                    } else {
                        GameUi.drawImageRegion(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(),
                                this.arrowImage.getHeight() >> 1, 0, innerX + innerWidth / 2,
                                treeY - Game.instance.arrowOffset, 33);
                        GameUi.drawImageRegion(graphics, this.arrowImage, 0, this.arrowImage.getHeight() >> 1,
                                this.arrowImage.getWidth(), this.arrowImage.getHeight() >> 1, 0,
                                innerX + innerWidth / 2, treeY + treeHeight + Game.instance.arrowOffset, 17);
                    }
                }
                // Clips to the tree area, plus three pixels above it, while the tree draws, then
                // restores the full screen.
                graphics.setClip(innerX, treeY - 3, innerWidth, treeHeight + 3);
                this.drawSkillTree(graphics, innerX, treeY);
                graphics.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
            }
            if (subMode == 1) {
                if (heroes.length > 1) {
                    buffer.append("\u6309 * \u6216 # \u952e\u5207\u6362\u4eba\u7269");
                }
                buffer.append("\uff0c\u5de6\u53f3\u62164\u30016\u952e\u9009\u6280\u80fd\u7c7b\u522b");
                buffer.append("\uff0c\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
            } else if (subMode == 2) {
                // skillIndex is the position of the selected skill in the hero's learned list,
                // negative when it is not learned. info indexes Skill's tables; when it is
                // negative, the method returns without a hint.
                short skillIndex = GameData.indexOfSkill(heroes[currentHero].skills, this.selectedSkill);
                short info;
                if ((info = Skill.indexOfId(this.selectedSkill)) < 0) {
                    return;
                }
                buffer.append(Skill.skillNames[info]);
                // Target mode is not shown for skills whose type entry is 3. Learned skills use
                // their own targetMode and unlearned ones the table default, with 1 picking the
                // single-target text.
                if (Skill.getTypeInfo(this.selectedSkill)[0] != 3) {
                    if (skillIndex >= 0) {
                        buffer.append(actor.skills[skillIndex].targetMode == 1 ? "\uff0c<3>\u5355\u4f53</>"
                                : "\uff0c<3>\u5168\u4f53</>");
                    } else {
                        buffer.append(Skill.targetModes[info] == 1 ? "\uff0c<3>\u5355\u4f53</>"
                                : "\uff0c<3>\u5168\u4f53</>");
                    }
                }
                if (skillIndex >= 0) {
                    if (Skill.meetsRequirements(heroes[currentHero], this.selectedSkill)) {
                        if (!heroes[currentHero].skills[skillIndex].isMaxLevel()) {
                            // statValues[28], the number drawn in the header, must be positive to
                            // allow an upgrade; otherwise the shortfall text names
                            // MapActor.statNames[12].
                            if (heroes[currentHero].statValues[28] > 0) {
                                buffer.append("\uff0c<3>\u786e\u8ba4\u952e\u62165\u952e</>\u5347\u7ea7\uff01");
                            } else {
                                buffer.append(new StringBuffer().append("\uff0c").append(MapActor.statNames[12])
                                        .append("\u4e0d\u591f\uff0c\u65e0\u6cd5\u5347\u7ea7\uff01").toString());
                            }
                        } else {
                            buffer.append("\uff0c\u5df2\u8fbe\u5230<3>\u6700\u9ad8\u7b49\u7ea7</>\uff01");
                        }
                    }
                } else {
                    buffer.append("\uff0c<3>\u672a\u5b66\u4e60\u8be5\u6280\u80fd</>");
                    short bookId;
                    short bookIndex;
                    // Learning needs the book item given by Skill.getLearnRequirement, with the
                    // skill read through Game.session.menu. A positive id that GameData knows gets
                    // a have-it or lack-it text according to GameData.countItem.
                    if ((bookId = Skill.getLearnRequirement(Game.session.menu.selectedSkill)) > 0
                            && (bookIndex = GameData.indexOfItem(bookId)) >= 0) {
                        if (GameData.countItem(bookId) > 0) {
                            buffer.append(
                                    "\uff0c\u5305\u88f9\u4e2d<3>\u6709</>\u6b64\u6280\u80fd\u4e66\uff0c<3>\u786e\u8ba4\u952e\u62165\u952e</>\u5b66\u4e60\u8be5\u6280\u80fd\uff01");
                        } else {
                            buffer.append(
                                    "\uff0c\u5305\u88f9\u4e2d<3>\u65e0</>\u6b64\u6280\u80fd\u4e66\uff0c\u65e0\u6cd5\u9886\u609f\u6b64\u6280\u80fd\uff01");
                        }
                    }
                }
            }
            drawTip(graphics, buffer.toString(), GameUi.barRectX, GameUi.barRectY, GameUi.barRectWidth,
                    GameUi.barRectHeight);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * From the icon menu, maps the row to a page: 0 to mode 2, 1 to 3, 2 to 4, 3 to 5, 4 to 6
     * (also resetting the weapon highlight), 5 to 7, 6 to 10 and 7 to 8, and clears
     * descriptionBox. In every mode it then calls enter(), so on other pages it reloads the
     * current page.
     */
    public final void confirm() {
        if (screenMode == 1) {
            if (this.menuCursor == 0) {
                screenMode = 2;
            } else if (this.menuCursor == 1) {
                screenMode = 3;
            } else if (this.menuCursor == 2) {
                screenMode = 4;
            } else if (this.menuCursor == 3) {
                screenMode = 5;
            } else if (this.menuCursor == 5) {
                screenMode = 7;
            } else if (this.menuCursor == 7) {
                screenMode = 8;
            } else if (this.menuCursor == 4) {
                screenMode = 6;
                GodWeaponUtil.resetHighlight();
            } else if (this.menuCursor == 6) {
                screenMode = 10;
            }
            descriptionBox = null;
        }
        this.enter();
    }

    /**
     * Moves down the icon menu, wrapping from 6 to 0; has no effect outside mode 1.
     */
    public final void cursorNext() {
        if (screenMode == 1) {
            if (this.menuCursor < 6) {
                this.menuCursor++;
                return;
            }
            this.menuCursor = 0;
        }
    }

    /**
     * Moves up the icon menu, wrapping from 0 to 6; mode 1 only.
     */
    public final void cursorPrevious() {
        if (screenMode == 1) {
            if (this.menuCursor > 0) {
                this.menuCursor--;
                return;
            }
            this.menuCursor = 6;
        }
    }

    /**
     * Moves the hero's piece in selectedIndex to the end of that slot's store, empties the slot,
     * rebuilds both lists and refreshes the hero's stats. Does nothing when the slot is empty or
     * the piece's item id is 0 or below.
     */
    public final void unequip() {
        if (heroes[currentHero].equipment[this.selectedIndex] != null
                && heroes[currentHero].equipment[this.selectedIndex].itemId > 0) {
            GameData.equipStore[this.selectedIndex] = GameData.appendEquipment(GameData.equipStore[this.selectedIndex],
                    heroes[currentHero].equipment[this.selectedIndex]);
            heroes[currentHero].equipment[this.selectedIndex] = null;
            this.buildEquipList();
            this.buildSlotList();
            GameData.refreshParty(new MapActor[]{heroes[currentHero]});
        }
    }

    /**
     * True when the store piece selected in the current slot list has showRequirements off or
     * passes its canEquip check for the current hero.
     */
    public final boolean canEquip() {
        short selectedId = this.slotLists[this.selectedIndex].selectedId();
        int found = -1;
        for (int i = 0; GameData.equipStore != null && GameData.equipStore[this.selectedIndex] != null
                && i < GameData.equipStore[this.selectedIndex].length; i++) {
            if (GameData.equipStore[this.selectedIndex][i].serial == selectedId) {
                found = i;
                break;
            }
        }
        boolean result = false;
        if (!GameData.equipStore[this.selectedIndex][found].showRequirements
                || GameData.equipStore[this.selectedIndex][found].canEquip(heroes[currentHero])) {
            result = true;
        }
        return result;
    }

    /**
     * Swaps the slot list's selected store piece into the hero's selectedIndex slot. The piece is
     * found by serial and removed from the store by index; the old piece, if its item id is
     * positive, is appended at the end. Removal comes before the append so the found index still
     * points at the chosen piece. Stats are refreshed, both lists rebuilt and subMode returned to
     * 4.
     */
    public final void equip() {
        short selectedId = this.slotLists[this.selectedIndex].selectedId();
        int found = -1;
        for (int i = 0; GameData.equipStore != null && GameData.equipStore[this.selectedIndex] != null
                && i < GameData.equipStore[this.selectedIndex].length; i++) {
            if (GameData.equipStore[this.selectedIndex][i].serial == selectedId) {
                found = i;
                break;
            }
        }
        if (this.pendingChange) {
            GameData.equipStore[this.selectedIndex][found].showRequirements = false;
            this.pendingChange = false;
        }
        short oldItemId = 0;
        Equipment oldItem = null;
        if (heroes[currentHero].equipment[this.selectedIndex] != null) {
            oldItemId = heroes[currentHero].equipment[this.selectedIndex].itemId;
            oldItem = heroes[currentHero].equipment[this.selectedIndex];
        }
        heroes[currentHero].equipment[this.selectedIndex] = new Equipment();
        heroes[currentHero].equipment[this.selectedIndex] = GameData.equipStore[this.selectedIndex][found];
        GameData.equipStore[this.selectedIndex] = GameData.removeEquipment(GameData.equipStore[this.selectedIndex], found);
        if (oldItemId > 0) {
            GameData.equipStore[this.selectedIndex] = GameData.appendEquipment(GameData.equipStore[this.selectedIndex],
                    oldItem);
        }
        GameData.refreshParty(new MapActor[]{heroes[currentHero]});
        this.buildEquipList();
        this.buildSlotList();
        subMode = 4;
    }

    /**
     * Rebuilds the equipped list with one row per slot in the hero's equipment array. Filled slots
     * show name, + and enhance level in their quality color, with the piece's serial as id; empty
     * slots show the slot name with the frame image and id 0. frameBorder must be loaded, which
     * enter() does for mode 4. statsBox is dropped so the suit text is rebuilt, and the cursor
     * returns to selectedIndex, clamped to the last row.
     */
    public final void buildEquipList() {
        if (this.equipList == null) {
            this.equipList = new ItemMenu();
            this.equipList.style = 0;
            this.equipList.rowMode = 1;
        } else {
            this.equipList.clear();
        }
        this.equipList.focused = true;
        this.statsBox = null;
        Image equipImage = null;
        byte equipCol = 0;
        byte equipRow = 0;
        byte equipFrame = 0;
        for (short s = 0; heroes[currentHero].equipment != null && s < heroes[currentHero].equipment.length; s++) {
            if (heroes[currentHero].equipment[s] != null) {
                short index;
                if ((index = Equipment.indexOfId(heroes[currentHero].equipment[s].itemId)) >= 0) {
                    if (Equipment.equipIcons != null) {
                        byte icon = Equipment.equipIcons[index][0];
                        equipImage = Equipment.loadIcon(icon);
                        equipCol = Equipment.getIconData(icon)[0];
                        equipRow = Equipment.getIconData(icon)[1];
                        equipFrame = (byte) (Equipment.equipIcons[index][1] - 1);
                    }
                    // Quality counts from 1: quality q uses qualityColors[q - 1], and q - 1 is
                    // also passed as the row's quality index.
                    int color = Equipment.qualityColors[heroes[currentHero].equipment[s].quality - 1];
                    this.equipList.addItem(new StringBuffer().append(Equipment.equipNames[index]).append("+")
                            .append(heroes[currentHero].equipment[s].enhanceLevel).toString(), equipImage, equipCol,
                            equipRow, equipFrame, heroes[currentHero].equipment[s].serial, 1, color,
                            heroes[currentHero].equipment[s].quality - 1);
                }
            } else {
                String label = new StringBuffer().append(Equipment.slotNames[s]).append("(\u65e0)").toString();
                this.equipList.addItem(label, this.frameBorder, this.frameBorder.getWidth(), this.frameBorder.getHeight(),
                        0, 0, 1, 3618615, -1);
            }
        }
        if (this.equipList.size() > 0) {
            this.equipList.cursor = 0;
            if (this.selectedIndex >= this.equipList.size()) {
                this.selectedIndex = (byte) (this.equipList.size() - 1);
            } else {
                this.equipList.cursor = this.selectedIndex;
            }
            this.equipList.cursor = this.selectedIndex;
        }
    }

    /**
     * Rebuilds the list for the slot in selectedIndex from that slot's store. Pieces that fail
     * checkRequirements for the current hero keep their row but get a grey color. The old cursor
     * is kept if still valid; past the end it moves to the last row (4 with three rows becomes 2);
     * an empty list or a negative cursor resets it to 0.
     */
    public final void buildSlotList() {
        if (this.slotLists == null) {
            this.slotLists = new ItemMenu[8];
        }
        if (this.slotLists[this.selectedIndex] == null) {
            this.slotLists[this.selectedIndex] = new ItemMenu();
            this.slotLists[this.selectedIndex].style = 0;
            this.slotLists[this.selectedIndex].rowMode = 1;
        } else {
            this.slotLists[this.selectedIndex].clear();
        }
        this.slotLists[this.selectedIndex].focused = false;
        Image image = null;
        byte frameWidth = 0;
        byte frameHeight = 0;
        byte frame = 0;
        for (short s = 0; GameData.equipStore != null && GameData.equipStore[this.selectedIndex] != null
                && s < GameData.equipStore[this.selectedIndex].length; s++) {
            short index;
            if ((index = Equipment.indexOfId(GameData.equipStore[this.selectedIndex][s].itemId)) >= 0) {
                if (Equipment.equipIcons != null) {
                    byte icon = Equipment.equipIcons[index][0];
                    image = Equipment.loadIcon(icon);
                    frameWidth = Equipment.getIconData(icon)[0];
                    frameHeight = Equipment.getIconData(icon)[1];
                    frame = (byte) (Equipment.equipIcons[index][1] - 1);
                }
                int color = Equipment.qualityColors[GameData.equipStore[this.selectedIndex][s].quality - 1];
                // grey out items the hero cannot use
                if (!GameData.equipStore[this.selectedIndex][s].checkRequirements(heroes[currentHero])) {
                    color = 2829099;
                }
                this.slotLists[this.selectedIndex].addItem(new StringBuffer().append(Equipment.equipNames[index])
                        .append("+").append(GameData.equipStore[this.selectedIndex][s].enhanceLevel).toString(), image,
                        frameWidth, frameHeight, frame, GameData.equipStore[this.selectedIndex][s].serial, 1, color,
                        GameData.equipStore[this.selectedIndex][s].quality - 1);
            }
        }
        if (this.slotLists[this.selectedIndex].size() > 0 && this.slotLists[this.selectedIndex].cursor >= 0) {
            if (this.slotLists[this.selectedIndex].cursor >= this.slotLists[this.selectedIndex].size()) {
                this.slotLists[this.selectedIndex].cursor = (byte) (this.slotLists[this.selectedIndex].size() - 1);
                return;
            }
        } else {
            this.slotLists[this.selectedIndex].cursor = 0;
        }
    }

    /**
     * Refreshes GameData's item data, then lists every stack whose type is not 4, with its count,
     * leaving type 4 to enter()'s special list. The cursor takes itemCursor, clamped to the last
     * entry.
     */
    public final void buildConsumableList() {
        GameData.refreshItems();
        if (this.consumableList == null) {
            this.consumableList = new ItemMenu();
            this.consumableList.columns = 2;
            this.consumableList.style = 1;
        } else {
            this.consumableList.clear();
        }
        Image image = null;
        byte frameWidth = 0;
        byte frameHeight = 0;
        byte frame = 0;
        for (short s = 0; GameData.itemStacks != null && s < GameData.itemStacks.length; s++) {
            short index;
            if ((index = GameData.indexOfItem(GameData.itemStacks[s][0])) >= 0 && GameData.itemTypes[index] != 4) {
                if (GameData.itemIcons != null) {
                    byte icon = GameData.itemIcons[index][0];
                    image = Equipment.loadIcon(icon);
                    frameWidth = Equipment.getIconData(icon)[0];
                    frameHeight = Equipment.getIconData(icon)[1];
                    frame = (byte) (GameData.itemIcons[index][1] - 1);
                }
                this.consumableList.addItem(GameData.itemNames[index], image, frameWidth, frameHeight, frame,
                        GameData.itemStacks[s][0], GameData.itemStacks[s][1], 3618615, 0);
            }
        }
        if (this.consumableList.size() > 0) {
            this.consumableList.cursor = 0;
            if (itemCursor >= this.consumableList.size()) {
                itemCursor = (short) (this.consumableList.size() - 1);
            } else {
                this.consumableList.cursor = itemCursor;
            }
            this.consumableList.cursor = itemCursor;
        }
    }

    /**
     * Reads the help sections once, keeping field 0 of each as a title and field 1 as its text,
     * then shows the titles through showMenu so the menu cursor indexes both arrays.
     */
    public final void showHelp() {
        if (this.descriptionKeys == null || this.descriptionTexts == null) {
            String[][] sections = TextUtil.parseSection(TextUtil.readText("/bin/help.txt"), "help:", "end", null, "\t");
            for (int i = 0; sections != null && i < sections.length; i++) {
                this.descriptionKeys = TextUtil.append(this.descriptionKeys, sections[i][0]);
                this.descriptionTexts = TextUtil.append(this.descriptionTexts, sections[i][1]);
            }
        }
        showMenu(this.descriptionKeys, true, true);
    }

    /**
     * Framed popup with one centered line per entry, starting 12 pixels below its top; the entry
     * at tipSelection is outlined and the rest are plain.
     */
    private static void drawTipMenu(Graphics graphics, int x, int y, int width, int height) {
        if (tipLines != null) {
            drawFramedBox(graphics, x, y, width, height, 14792070);
            int top = y + 12;
            for (byte i = 0; i < tipLines.length; i++) {
                if (i == tipSelection) {
                    TextUtil.drawOutlinedString(graphics, tipLines[i], x + width / 2, top + TextUtil.fontHeight * i,
                            16533765, 0, 17);
                } else {
                    graphics.setColor(9906697);
                    graphics.drawString(tipLines[i], x + width / 2, top + TextUtil.fontHeight * i, 17);
                }
            }
        }
    }

    /**
     * Hides the popup and resets its selection to the first entry.
     */
    public static void clearTip() {
        tipSelection = 0;
        tipLines = null;
    }

    /**
     * Replaces menuList with one row per string, whose id is its position, so selectedId gives the
     * index of the chosen row. Three particular entry labels get a different color. A null array
     * keeps the old list.
     */
    public static void showMenu(String[] items, boolean wrap, boolean centered) {
        if (items == null) {
            return;
        }
        menuList = new ItemMenu();
        menuList.style = 0;
        menuList.wrap = wrap;
        menuList.centered = centered;
        for (byte i = 0; i < items.length; i++) {
            int color = 11927548;
            if (items[i].equals("\u8d2d\u4e70\u7075\u77f3") || items[i].equals("\u81f3\u5c0a\u4e13\u67dc")
                    || items[i].equals("\u7075\u9704\u5b9d\u9601")) {
                color = 65793;
            }
            menuList.addItem(items[i], null, 0, 0, 0, i, 0, color, -1);
        }
        if (menuList.size() > 0) {
            menuList.cursor = 0;
        }
    }

    /**
     * Lays out and paints menuList when one exists.
     */
    public static void drawMenuList(Graphics graphics, int x, int y, int width, int height, int cellHeight) {
        if (menuList != null) {
            menuList.setCellSize(width, cellHeight);
            menuList.setBounds(x, y, width, height);
            menuList.paint(graphics);
        }
    }

    /**
     * Framed box under a theme 2 tiled border.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        drawFramedBox(graphics, x, y, width, height, 14060552);
        drawBackdrop(graphics, x, y, width, height, true, 2);
    }

    /**
     * One wrapping row per weapon in GameData.godWeapons, with the weapon id as the row id; the
     * cursor goes to 0 when there is any row.
     */
    private void buildWeaponList() {
        if (this.weaponList == null) {
            this.weaponList = new ItemMenu();
            this.weaponList.style = 0;
            this.weaponList.wrap = true;
        } else {
            this.weaponList.clear();
        }
        for (byte i = 0; GameData.godWeapons != null && i < GameData.godWeapons.length; i++) {
            this.weaponList.addItem(GameData.godWeapons[i].name, null, 0, 0, 0, GameData.godWeapons[i].id, 0, 11927548,
                    -1);
        }
        if (this.weaponList.size() > 0) {
            this.weaponList.cursor = 0;
        }
    }

    /**
     * Weapon pages. subMode 20 shows the weapon list on the right and the selected weapon's
     * animation on the left, highlighted when active, plus a one-line info box and a detail box.
     * An inactive weapon shows how it is obtained, chosen by costInfo[0] (3, 4 or any other
     * value); an active one shows its level and holder, or a fallback when none. subMode 21 shows
     * pendingHero's weapon animations in two columns. Both cached boxes are filled only while
     * null.
     */
    private void drawWeaponPage(Graphics graphics, int x, int y) {
        StringBuffer buffer = new StringBuffer();
        if (subMode == 20) {
            fillBackground(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
            drawFrame(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
            short tabHeight = drawTabBar(graphics, y, this.pageTabImage, null, new byte[]{1}, (byte) 0, false, 1);
            if (GameData.godWeapons != null && this.weaponAnim != null) {
                // The list starts 46 pixels right of the quarter-width point, where the 90 pixel
                // high animation is centered.
                short listX = (short) (Game.instance.screenWidth / 4 + 42 + 4);
                short listWidth = (short) (Game.instance.screenWidth - x - listX);
                if (this.weaponList != null) {
                    this.weaponList.setCellSize(listWidth, TextUtil.fontHeight + 8);
                    this.weaponList.setBounds(listX, tabHeight, listWidth, 90);
                    this.weaponList.paint(graphics);
                }
                this.weaponAnim.setPosition(Game.instance.screenWidth / 4, tabHeight + 90);
                this.weaponAnim.draw(graphics);
                if (Game.instance.frameCount % 2 == 0) {
                    this.weaponAnim.nextFrame(true);
                }
                // godWeapons is indexed by the list cursor, so rows and weapons must stay in the
                // same order, as buildWeaponList makes them.
                if (GameData.godWeapons[this.weaponList.cursor].active) {
                    GodWeaponUtil.drawHighlight(graphics, Game.instance.screenWidth / 4 - 42 + 2, tabHeight + 2, 80, 86,
                            10, 0, 0);
                }
                short infoY = (short) (tabHeight + 90 + 4);
                int infoHeight = TextUtil.fontHeight + 6;
                String source = "";
                if (!GameData.godWeapons[this.weaponList.cursor].active) {
                    if (GameData.godWeapons[this.weaponList.cursor].costInfo != null) {
                        short kind;
                        if ((kind = GameData.godWeapons[this.weaponList.cursor].costInfo[0]) == 3) {
                            source = "\u5b9d\u7bb1\u83b7\u53d6";
                        } else if (kind == 4) {
                            source = "\u5267\u60c5\u83b7\u53d6";
                        } else {
                            source = "\u76f4\u63a5\u8d2d\u4e70";
                        }
                    }
                    if (this.weaponInfoBox == null) {
                        this.weaponInfoBox = new TextBox();
                        this.weaponInfoBox.setPosition(x, infoY + 3);
                        this.weaponInfoBox.setSize(Game.instance.screenWidth - 2 * this.weaponInfoBox.x, infoHeight - 6);
                        this.weaponInfoBox.addText(source, 16711680);
                        this.weaponInfoBox.layout();
                    }
                    buffer.append("\u6309\u5de6\u8f6f\u952e\u83b7\u53d6\u8be5\u795e\u5668\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
                } else {
                    byte level = GameData.godWeapons[this.weaponList.cursor].level;
                    short holderIndex = GameData.indexOfActor(GameData.godWeapons[this.weaponList.cursor].owner);
                    String holderName = null;
                    if (holderIndex >= 0) {
                        holderName = GameData.actorNames[holderIndex];
                    }
                    String ownerLabel;
                    if (holderName != null) {
                        ownerLabel = holderName;
                        buffer.append(
                                "\u6309\u5de6\u8f6f\u952e\u5378\u4e0b\u8be5\u795e\u5668\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
                    } else {
                        ownerLabel = "\u65e0";
                        buffer.append(
                                "\u6309\u5de6\u8f6f\u952e\u7ed9\u4eba\u7269\u9644\u4e0a\u8be5\u795e\u5668\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
                    }
                    if (this.weaponInfoBox == null) {
                        this.weaponInfoBox = new TextBox();
                        this.weaponInfoBox.setPosition(x, infoY + 3);
                        this.weaponInfoBox.setSize(Game.instance.screenWidth - 2 * this.weaponInfoBox.x, infoHeight - 6);
                        this.weaponInfoBox.addText("\u7b49\u7ea7", 255);
                        this.weaponInfoBox.addSpace(2);
                        Task.drawNumber(this.weaponInfoBox, GameUi.sheetSz2, GameUi.sz2FrameWidth, GameUi.sz2FrameHeight,
                                level, 0);
                        this.weaponInfoBox.addSpace(4);
                        this.weaponInfoBox.addText("\u6301\u6709\u8005", 255);
                        this.weaponInfoBox.addSpace(2);
                        this.weaponInfoBox.addText(ownerLabel, 16711680);
                        this.weaponInfoBox.layout();
                    }
                }
                drawFramedBox(graphics, x, infoY, Game.instance.screenWidth - x * 2, infoHeight, 15782982);
                if (this.weaponInfoBox != null) {
                    this.weaponInfoBox.paint(graphics, 0);
                }
                short detailY = (short) (infoY + infoHeight - 1);
                int detailHeight = Game.instance.screenHeight - detailY - (GameUi.hudHeight + GameUi.barMargin) - 4;
                drawFramedBox(graphics, x, detailY, Game.instance.screenWidth - x * 2, detailHeight, 15782982);
                if (this.detailBox == null) {
                    this.detailBox = new TextBox();
                    this.detailBox.setPosition(x + this.padding, detailY + this.padding);
                    this.detailBox.setSize(Game.instance.screenWidth - 2 * this.detailBox.x,
                            detailHeight - 2 * this.padding);
                    GameData.godWeapons[this.weaponList.cursor].describe(this.detailBox);
                }
                this.detailBox.paint(graphics, 2);
                if (!Game.instance.hudHidden) {
                    short[] softKeys = {7, 8, 3, 4};
                    GameUi.drawStatusBar(graphics, (byte) 3);
                }
            }
        } else if (subMode == 21) {
            fillBackground(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
            drawFrame(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
            if (!Game.instance.hudHidden) {
                short[] softKeys = {7, 8, 3, 4};
                GameUi.drawStatusBar(graphics, (byte) 3);
            }
            short headerHeight = this.drawHeroHeader(graphics, heroes[pendingHero], pendingHero, x, y, 1);
            int areaHeight = Game.instance.screenHeight - headerHeight - (GameUi.hudHeight + GameUi.barMargin);
            if (this.heroWeaponAnims != null) {
                for (byte i = 0; i < this.heroWeaponAnims.length; i++) {
                    if (this.heroWeaponAnims[i] != null) {
                        // Two columns between the margins, with animation i centered in column i.
                        // With width 240 and margin 13, each column is 107 wide and animation 1
                        // sits at x 13 + 53 + 107 = 173.
                        int columnWidth = (Game.instance.screenWidth - x * 2) / 2;
                        int offsetY = (areaHeight - 7 - 90) / 2;
                        this.heroWeaponAnims[i].setPosition(x + columnWidth / 2 + i * columnWidth, headerHeight + offsetY + 90);
                        this.heroWeaponAnims[i].draw(graphics);
                        if (Game.instance.frameCount % 2 == 0) {
                            this.heroWeaponAnims[i].nextFrame(true);
                        }
                    }
                }
            } else {
                // Shown when loadHeroWeapons found no weapon ids for the hero.
                graphics.setColor(16711680);
                graphics.drawString("\u8be5\u4eba\u7269\u672a\u9644\u4efb\u4f55\u795e\u5668", x, headerHeight + 10, 20);
            }
            buffer.append(
                    "\u6309\u5de6\u8f6f\u952e\u7ed9\u5f53\u524d\u4eba\u7269\u9644\u4e0a\u8be5\u795e\u5668\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
            if (heroes.length > 1) {
                buffer.append("\uff0c\u6309 * \u6216 # \u952e\u5207\u6362\u4eba\u7269");
            }
        }
        drawText(graphics, buffer.toString(), GameUi.barRectX, GameUi.barRectY, GameUi.barRectWidth,
                GameUi.barRectHeight);
    }

    /**
     * Loads the animation of the weapon at weaponList.cursor into the single weaponAnim. Inactive
     * weapons go through a fresh Loader set up with no extra data; active ones go through
     * Animation.load. The list must be built and non-empty before this runs.
     */
    public final void loadWeaponAnim() {
        String animPath = GameData.godWeapons[this.weaponList.cursor].animPath;
        if (this.weaponAnim == null) {
            this.weaponAnim = new Animation();
        }
        if (!GameData.godWeapons[this.weaponList.cursor].active) {
            this.weaponAnim.data = new Loader();
            this.weaponAnim.data.load(animPath, "/sys/pics/");
            this.weaponAnim.data.configure(null, null, 0);
            this.weaponAnim.data.prepare();
            this.weaponAnim.data.finish();
            return;
        }
        this.weaponAnim.load(animPath, "/sys/pics/", 0);
    }

    /**
     * Creates one animation per weapon id that Counter.weaponsOf reports for pendingHero. An id
     * with no matching weapon leaves a null entry, which the paint loop skips; no ids at all
     * leaves heroWeaponAnims null.
     */
    public final void loadHeroWeapons() {
        this.weaponIds = null;
        this.weaponIds = Counter.weaponsOf(heroes[pendingHero].id);
        this.heroWeaponAnims = null;
        if (this.weaponIds != null) {
            this.heroWeaponAnims = new Animation[this.weaponIds.length];
            for (byte i = 0; i < this.weaponIds.length; i++) {
                for (byte j = 0; GameData.godWeapons != null && j < GameData.godWeapons.length; j++) {
                    if (this.weaponIds[i] == GameData.godWeapons[j].id) {
                        this.heroWeaponAnims[i] = new Animation();
                        this.heroWeaponAnims[i].load(GameData.godWeapons[j].animPath, "/sys/pics/", 0);
                    }
                }
            }
        }
    }

    /**
     * Lists every stored equipment piece across all slots in a two-column list, with name, + and
     * enhance level, the quality color and the serial as id. The cursor takes itemCursor, clamped
     * to the last entry.
     */
    public final void buildItemList() {
        Equipment.loadData();
        if (this.itemList == null) {
            this.itemList = new ItemMenu();
            this.itemList.columns = 2;
            this.itemList.style = 0;
        } else {
            this.itemList.clear();
        }
        Image image = null;
        byte frameWidth = 0;
        byte frameHeight = 0;
        byte frame = 0;
        for (short slot = 0; GameData.equipStore != null && slot < GameData.equipStore.length; slot++) {
            for (short s = 0; GameData.equipStore[slot] != null && s < GameData.equipStore[slot].length; s++) {
                short index;
                if ((index = Equipment.indexOfId(GameData.equipStore[slot][s].itemId)) >= 0) {
                    if (Equipment.equipIcons != null) {
                        byte icon = Equipment.equipIcons[index][0];
                        image = Equipment.loadIcon(icon);
                        frameWidth = Equipment.getIconData(icon)[0];
                        frameHeight = Equipment.getIconData(icon)[1];
                        frame = (byte) (Equipment.equipIcons[index][1] - 1);
                    }
                    this.itemList.addItem(new StringBuffer().append(Equipment.equipNames[index]).append("+")
                            .append(GameData.equipStore[slot][s].enhanceLevel).toString(), image, frameWidth,
                            frameHeight, frame, GameData.equipStore[slot][s].serial, 1,
                            Equipment.qualityColors[GameData.equipStore[slot][s].quality - 1],
                            GameData.equipStore[slot][s].quality - 1);
                }
            }
        }
        if (this.itemList.size() > 0) {
            this.itemList.cursor = 0;
            if (itemCursor >= this.itemList.size()) {
                itemCursor = (short) (this.itemList.size() - 1);
            } else {
                this.itemList.cursor = itemCursor;
            }
            this.itemList.cursor = itemCursor;
        }
    }

    /**
     * Puts the bag's selected piece on the first chosen hero, in slot getSlotType() - 1. The old
     * piece, if its item id is positive, takes the freed store position, so the store keeps its
     * length and order; otherwise the piece is removed from the store. The hero's stats are then
     * refreshed and the bag list rebuilt. Unknown ids and slot types below 1 do nothing.
     */
    public final void equipFromBag() {
        if (this.itemList != null) {
            short selectedId = this.itemList.selectedId();
            Equipment item = GameData.findEquipment(selectedId);
            byte slot = -1;
            if (item != null) {
                slot = (byte) (item.getSlotType() - 1);
            }
            if (slot >= 0) {
                int found = -1;
                for (int i = 0; GameData.equipStore != null && GameData.equipStore[slot] != null
                        && i < GameData.equipStore[slot].length; i++) {
                    if (GameData.equipStore[slot][i].serial == selectedId) {
                        found = i;
                        break;
                    }
                }
                if (this.pendingChange) {
                    GameData.equipStore[slot][found].showRequirements = false;
                    this.pendingChange = false;
                }
                short oldItemId = 0;
                Equipment oldItem = null;
                if (heroes[this.selectedCharIndices[0]].equipment[slot] != null) {
                    oldItemId = heroes[this.selectedCharIndices[0]].equipment[slot].itemId;
                    oldItem = heroes[this.selectedCharIndices[0]].equipment[slot];
                }
                heroes[this.selectedCharIndices[0]].equipment[slot] = GameData.equipStore[slot][found];
                // the replaced piece takes the freed bag position
                if (oldItemId > 0) {
                    GameData.equipStore[slot][found] = oldItem;
                } else {
                    GameData.equipStore[slot] = GameData.removeEquipment(GameData.equipStore[slot], found);
                }
                GameData.refreshParty(new MapActor[]{heroes[this.selectedCharIndices[0]]});
                this.buildItemList();
                return;
            }
        }
    }

    /**
     * Leaves hero selection. From 13 it returns to the consumable list, and from 12 to the
     * equipment list while also dropping detailBox and statsBox; either goes to tab browsing (8)
     * when that list is empty. The first chosen hero is remembered in lastCharIndex, so
     * selectedCharIndices must be set when this is called.
     */
    public final void endCharSelect() {
        if (subMode == 13) {
            if (this.consumableList != null && this.consumableList.size() > 0) {
                subMode = 10;
            } else {
                subMode = 8;
            }
        } else if (subMode == 12) {
            if (this.itemList != null && this.itemList.size() > 0) {
                subMode = 9;
            } else {
                subMode = 8;
            }
            this.detailBox = null;
            this.statsBox = null;
        }
        lastCharIndex = this.selectedCharIndices[0];
        this.selectedCharIndices = null;
        selectedSlot = 0;
    }

    /**
     * Maps selectedCharIndices to heroes in order; null when there is no selection.
     */
    public final MapActor[] selectedHeroes() {
        MapActor[] result = null;
        Vector vector = new Vector();
        for (int i = 0; this.selectedCharIndices != null && i < this.selectedCharIndices.length; i++) {
            vector.addElement(heroes[this.selectedCharIndices[i]]);
        }
        if (vector.size() > 0) {
            result = new MapActor[vector.size()];
            vector.copyInto(result);
        }
        return result;
    }

    /**
     * Collects tasks in state 1 or 2 for a page: kind 0 takes all tasks of kinds 1 and 2, kind 1
     * only the kind equal to pageIndex + 3 (tab 1 gives kind 4). pageList is rebuilt from scratch
     * and stays null when nothing matches. For kind 1, rows get the reward icon, frame 0 when
     * complete and 1 otherwise. For kind 0 they get the four-frame sort icon: 0 or 2 for completed
     * kinds 1 or 2, and 1 or 3 while open.
     */
    public final void buildTaskList(int kind) {
        this.pageList = null;
        this.visibleItems = null;
        for (short s = 0; GameData.tasks != null && s < GameData.tasks.length; s++) {
            if (GameData.tasks[s].state == 1 || GameData.tasks[s].state == 2) {
                byte[] categories = {1, 2};
                if (kind == 1) {
                    categories = new byte[]{3, 4, 5};
                }
                if (TextUtil.contains(categories, GameData.tasks[s].kind)) {
                    boolean visible = false;
                    if (kind == 0) {
                        visible = true;
                    } else if (kind == 1 && GameData.tasks[s].kind == pageIndex + 3) {
                        visible = true;
                    }
                    if (visible) {
                        this.visibleItems = Task.appendTask(this.visibleItems, GameData.tasks[s]);
                    }
                }
            }
        }
        if (this.visibleItems != null) {
            if (this.pageList == null) {
                this.pageList = new ItemMenu();
                this.pageList.style = 0;
            } else {
                this.pageList.clear();
            }
            Image image = null;
            byte frameWidth = 0;
            byte frameHeight = 0;
            int frame = 0;
            for (short s = 0; s < this.visibleItems.length; s++) {
                if (kind == 1 && this.rewardIcon != null) {
                    image = this.rewardIcon;
                    frameWidth = (byte) this.rewardIcon.getWidth();
                    // The reward icon holds two frames stacked vertically.
                    frameHeight = (byte) (this.rewardIcon.getHeight() / 2);
                    frame = 1;
                    if (this.visibleItems[s].isComplete()) {
                        frame = 0;
                    }
                } else if (kind == 0 && this.sortIcons != null) {
                    image = this.sortIcons;
                    frameWidth = (byte) (this.sortIcons.getWidth() / 4);
                    frameHeight = (byte) this.sortIcons.getHeight();
                    if (this.visibleItems[s].isComplete()) {
                        if (this.visibleItems[s].kind == 1) {
                            frame = 0;
                        } else if (this.visibleItems[s].kind == 2) {
                            frame = 2;
                        }
                    } else if (this.visibleItems[s].kind == 1) {
                        frame = 1;
                    } else if (this.visibleItems[s].kind == 2) {
                        frame = 3;
                    }
                }
                this.pageList.addItem(this.visibleItems[s].title, image, frameWidth, frameHeight, frame,
                        this.visibleItems[s].taskId, 0, 11927548, -1);
            }
            if (this.pageList.size() > 0) {
                this.pageList.cursor = 0;
            }
        }
    }

    /**
     * Selects the given tab row, makes its first skill current and, when that skill has a tree
     * position, centers the view target on it.
     */
    public final void selectSkillRow(int row) {
        this.selectedSkill = (byte) Skill.positions[row][0][0];
        short[] pos;
        if ((pos = Skill.findPosition(this.selectedSkill)) != null) {
            this.targetX = pos[0];
            this.targetY = pos[1];
        }
        this.selectedRow = (byte) row;
    }

    /**
     * Draws the current row's links and icons in tree coordinates, translating the origin by (x -
     * scrollX, y - scrollY) and undoing it at the end. Each link entry holds source skill, target
     * skill, source side and target side. The side moves the anchor to a point on the 21 pixel
     * icon box; bottom, for example, is (x + 10, y + 21). A link is bright (status 2) when its
     * target is learned and its requirements are met. Lines are 4 pixel bars, filled and then
     * outlined.
     */
    private void drawSkillTree(Graphics graphics, int x, int y) {
        if (Skill.positions != null) {
            graphics.translate(x - this.scrollX, y - this.scrollY);
            // connecting lines between skills; sides: 1 top, 2 bottom, 3 left, 4 right
            for (short s = 0; s < Skill.linkTable[this.selectedRow].length; s++) {
                short[] from = Skill.findPosition(Skill.linkTable[this.selectedRow][s][0]);
                byte fromSide;
                if ((fromSide = Skill.linkTable[this.selectedRow][s][2]) == 1) {
                    from[0] += 10;
                    from[1]--;
                } else if (fromSide == 2) {
                    from[0] += 10;
                    from[1] += 21;
                } else if (fromSide == 3) {
                    from[0]--;
                    from[1] += 10;
                } else if (fromSide == 4) {
                    from[0] += 21;
                    from[1] += 10;
                }
                short[] to = Skill.findPosition(Skill.linkTable[this.selectedRow][s][1]);
                byte toSide;
                if ((toSide = Skill.linkTable[this.selectedRow][s][3]) == 1) {
                    to[0] += 10;
                    to[1]--;
                } else if (toSide == 2) {
                    to[0] += 10;
                    to[1] += 21;
                } else if (toSide == 3) {
                    to[0]--;
                    to[1] += 10;
                } else if (toSide == 4) {
                    to[0] += 21;
                    to[1] += 10;
                }
                int status = 1;
                if (GameData.indexOfSkill(heroes[currentHero].skills, Skill.linkTable[this.selectedRow][s][1]) >= 0
                        && Skill.meetsRequirements(heroes[currentHero], Skill.linkTable[this.selectedRow][s][1])) {
                    status = 2;
                }
                short fromX = from[0];
                short fromY = from[1];
                short toX = to[0];
                short toY = to[1];
                // Status picks the outline and fill colors and the arrow image, jt5 or jt7.
                int borderColor = status == 1 ? 5796940 : 10561028;
                int fillColor = status == 1 ? 60 : 16399163;
                Image arrow = ImageLoader.load(new StringBuffer().append("/sys/jt")
                        .append((byte) (status == 1 ? 5 : 7)).append(".png").toString(), 0);
                byte arrowWidth = (byte) (arrow.getWidth() >> 1);
                byte arrowHeight = (byte) arrow.getHeight();
                byte arrowInset = (byte) (arrowWidth - 4 >> 1);
                // The outline trim is 0 on one device model and 1 elsewhere.
                byte borderTrim = (byte) (GameConfig.model.equals("N7370") ? 0 : 1);
                Image startMark = ImageLoader.load("/sys/jt1.png", 0);
                if (fromSide == 2 && toSide == 1) {
                    // Bottom to top: a straight bar when both share a column, otherwise a dog-leg
                    // that goes half the height down, across to the target column, then down
                    // again. With fromY 40 and toY 100 the turn is at y 70 and each vertical half
                    // is 30.
                    if (fromX == toX) {
                        short length = (short) (Math.abs(fromY - toY) - arrowHeight);
                        short lineX = (short) (fromX - 2);
                        graphics.setColor(fillColor);
                        graphics.fillRect(lineX, fromY, 4, length);
                        graphics.setColor(borderColor);
                        graphics.drawRect(lineX, fromY, 4 - borderTrim, length);
                        TextUtil.drawFrame(graphics, arrow, arrowWidth, arrowHeight, 0, lineX - arrowInset, toY, 36, 0);
                    } else {
                        short cornerX = fromX;
                        short middleY = (short) (fromY + Math.abs(fromY - toY) / 2);
                        short bendX = (short) (toX - 2);
                        short bendY = middleY;
                        boolean leftward = fromX > toX;
                        short startX = (short) (fromX - 2);
                        short halfHeight = (short) (Math.abs(fromY - toY) / 2);
                        graphics.setColor(fillColor);
                        graphics.fillRect(startX, fromY, 4, halfHeight);
                        graphics.setColor(borderColor);
                        graphics.drawRect(startX, fromY, 4 - borderTrim, halfHeight);
                        if (leftward) {
                            graphics.setColor(fillColor);
                            graphics.fillRect(bendX, bendY, cornerX - bendX, 4);
                            graphics.setColor(borderColor);
                            graphics.drawRect(bendX, bendY, cornerX - bendX, 4 - borderTrim);
                        } else {
                            graphics.setColor(fillColor);
                            graphics.fillRect(cornerX, middleY, bendX - cornerX, 4);
                            graphics.setColor(borderColor);
                            graphics.drawRect(cornerX, middleY, bendX - cornerX, 4 - borderTrim);
                        }
                        GameUi.drawImageRegion(graphics, arrow, arrowWidth, 0, arrowWidth, arrowHeight, leftward ? 3 : 1,
                                cornerX + arrowWidth / 2, middleY - arrowInset, 24);
                        graphics.setColor(fillColor);
                        graphics.fillRect(bendX, bendY, 4, halfHeight - arrowHeight);
                        graphics.setColor(borderColor);
                        graphics.drawRect(bendX, bendY, 4 - borderTrim, halfHeight - arrowHeight);
                        GameUi.drawImageRegion(graphics, arrow, arrowWidth, 0, arrowWidth, arrowHeight, leftward ? 0 : 2,
                                bendX - arrowInset, bendY - arrowInset, 20);
                        TextUtil.drawFrame(graphics, arrow, arrowWidth, arrowHeight, 0, bendX - arrowInset, toY, 36, 0);
                    }
                    TextUtil.drawFrame(graphics, startMark, startMark.getWidth(), startMark.getHeight() / 2,
                            status == 1 ? 0 : 1, fromX, fromY, 17, 0);
                } else if (fromSide == 3 && toSide == 1) {
                    short lineX = (short) (toX - 2);
                    short lineY = (short) (fromY - 2);
                    short lineWidth = (short) Math.abs(fromX - toX);
                    short lineHeight = (short) (Math.abs(fromY - toY) - arrowHeight + 2);
                    graphics.setColor(fillColor);
                    graphics.fillRect(lineX, lineY, lineWidth, 4);
                    graphics.setColor(borderColor);
                    graphics.drawRect(lineX, lineY, lineWidth, 4 - borderTrim);
                    graphics.setColor(fillColor);
                    graphics.fillRect(lineX, lineY, 4, lineHeight);
                    graphics.setColor(borderColor);
                    graphics.drawRect(lineX, lineY, 4 - borderTrim, lineHeight);
                    TextUtil.drawFrame(graphics, arrow, arrowWidth, arrowHeight, 1, lineX - 2, lineY - 2, 20, 0);
                    TextUtil.drawFrame(graphics, arrow, arrowWidth, arrowHeight, 0, lineX - arrowInset, toY, 36, 0);
                    GameUi.drawImageRegion(graphics, startMark, 0, status == 1 ? 0 : startMark.getHeight() / 2,
                            startMark.getWidth(), startMark.getHeight() / 2, 5, fromX, fromY, 10);
                } else if (fromSide == 4 && toSide == 1) {
                    short lineX = (short) (toX - 2);
                    short lineY = (short) (fromY - 2);
                    short lineWidth = (short) (Math.abs(fromX - toX) - 2);
                    short lineHeight = (short) (Math.abs(fromY - toY) - arrowHeight + 2);
                    graphics.setColor(fillColor);
                    graphics.fillRect(fromX, fromY - 2, lineWidth, 4);
                    graphics.setColor(borderColor);
                    graphics.drawRect(fromX, fromY - 2, lineWidth, 4 - borderTrim);
                    graphics.setColor(fillColor);
                    graphics.fillRect(lineX, lineY, 4, lineHeight);
                    graphics.setColor(borderColor);
                    graphics.drawRect(lineX, lineY, 4 - borderTrim, lineHeight);
                    GameUi.drawImageRegion(graphics, arrow, arrowWidth, 0, arrowWidth, arrowHeight, 2,
                            lineX + arrowWidth - arrowInset, lineY - arrowInset, 24);
                    TextUtil.drawFrame(graphics, arrow, arrowWidth, arrowHeight, 0, toX - arrowInset - 2, toY, 36, 0);
                    GameUi.drawImageRegion(graphics, startMark, 0, status == 1 ? 0 : startMark.getHeight() / 2,
                            startMark.getWidth(), startMark.getHeight() / 2, 6, fromX, fromY, 6);
                } else if (fromSide == 2 && toSide == 3) {
                    short lineX = (short) (fromX - 2);
                    short lineY = (short) (toY - 2);
                    short lineWidth = (short) (Math.abs(fromX - toX) - arrowWidth + 2);
                    short lineHeight = (short) Math.abs(fromY - toY);
                    graphics.setColor(fillColor);
                    graphics.fillRect(fromX - 2, fromY, 4, lineHeight);
                    graphics.setColor(borderColor);
                    graphics.drawRect(fromX - 2, fromY, 4 - borderTrim, lineHeight);
                    graphics.setColor(fillColor);
                    graphics.fillRect(lineX, lineY, lineWidth, 4);
                    graphics.setColor(borderColor);
                    graphics.drawRect(lineX, lineY, lineWidth, 4 - borderTrim);
                    GameUi.drawImageRegion(graphics, arrow, arrowWidth, 0, arrowWidth, arrowHeight, 1, lineX - 2, lineY - 2,
                            20);
                    GameUi.drawImageRegion(graphics, arrow, 0, 0, arrowWidth, arrowHeight, 4, toX, lineY - arrowInset, 24);
                    TextUtil.drawFrame(graphics, startMark, startMark.getWidth(), startMark.getHeight() / 2,
                            status == 1 ? 0 : 1, fromX, fromY, 17, 0);
                } else if (fromSide == 2 && toSide == 4) {
                    short lineX = (short) (fromX - 2);
                    short lineY = (short) (toY - 2);
                    short lineWidth = (short) (Math.abs(fromX - toX) - arrowWidth);
                    short lineHeight = (short) (Math.abs(fromY - toY) - 2);
                    graphics.setColor(fillColor);
                    graphics.fillRect(fromX - 2, fromY, 4, lineHeight);
                    graphics.setColor(borderColor);
                    graphics.drawRect(fromX - 2, fromY, 4 - borderTrim, lineHeight);
                    graphics.setColor(fillColor);
                    graphics.fillRect(lineX - lineWidth, lineY, lineWidth, 4);
                    graphics.setColor(borderColor);
                    graphics.drawRect(lineX - lineWidth, lineY, lineWidth, 4 - borderTrim);
                    GameUi.drawImageRegion(graphics, arrow, arrowWidth, 0, arrowWidth, arrowHeight, 3, lineX - 2, lineY - 2,
                            20);
                    GameUi.drawImageRegion(graphics, arrow, 0, 0, arrowWidth, arrowHeight, 7, toX + 1, lineY - arrowInset, 20);
                    TextUtil.drawFrame(graphics, startMark, startMark.getWidth(), startMark.getHeight() / 2,
                            status == 1 ? 0 : 1, fromX, fromY, 17, 0);
                } else if (fromSide == 3 && toSide == 4) {
                    if (fromY == toY) {
                        short lineWidth = (short) (Math.abs(fromX - toX) - arrowHeight);
                        short lineY = (short) (fromY - 2);
                        graphics.setColor(fillColor);
                        graphics.fillRect(toX + arrowHeight - 1, lineY, lineWidth, 4);
                        graphics.setColor(borderColor);
                        graphics.drawRect(toX + arrowHeight - 1, lineY, lineWidth, 4 - borderTrim);
                        GameUi.drawImageRegion(graphics, arrow, 0, 0, arrowWidth, arrowHeight, 5, toX, toY, 6);
                    } else {
                        int[] bendStart = {fromX - Math.abs(toX - fromX) / 2, fromY};
                        int[] bendEnd = {fromX - Math.abs(toX - fromX) / 2, toY};
                        int firstX = bendStart[0] - 2;
                        int firstY = fromY - 2;
                        int firstWidth = Math.abs(fromX - bendStart[0]);
                        graphics.setColor(fillColor);
                        graphics.fillRect(firstX, firstY, firstWidth, 4);
                        graphics.setColor(borderColor);
                        graphics.drawRect(firstX, firstY, firstWidth - borderTrim, 4 - borderTrim);
                        if (fromY < toY) {
                            int verticalX = bendStart[0] - 2;
                            int verticalY = bendStart[1] - 2;
                            int verticalWidth = 4 - borderTrim;
                            int verticalHeight = Math.abs(bendEnd[1] - bendStart[1]) + 2;
                            graphics.setColor(fillColor);
                            graphics.fillRect(verticalX, verticalY, verticalWidth, verticalHeight);
                            graphics.setColor(borderColor);
                            graphics.drawRect(verticalX, verticalY, verticalWidth, verticalHeight - borderTrim);
                            TextUtil.drawFrame(graphics, arrow, arrowWidth, arrowHeight, 1, bendStart[0] - 2 - 2,
                                    bendStart[1] - 2 - 2, 20, 0);
                        }
                        int lastX = toX + arrowHeight;
                        int lastY = toY - 2;
                        int lastWidth = Math.abs(bendEnd[0] - toX) + 2 - arrowHeight;
                        graphics.setColor(fillColor);
                        graphics.fillRect(lastX, lastY, lastWidth, 4);
                        graphics.setColor(borderColor);
                        graphics.drawRect(lastX - 1, lastY, lastWidth - borderTrim, 4 - borderTrim);
                        GameUi.drawImageRegion(graphics, arrow, arrowWidth, 0, arrowWidth, arrowHeight, 3, bendEnd[0] + 2 + 2,
                                bendEnd[1] + 2 + 2, 40);
                        GameUi.drawImageRegion(graphics, arrow, 0, 0, arrowWidth, arrowHeight, 5, toX, toY, 6);
                    }
                    GameUi.drawImageRegion(graphics, startMark, 0, status == 1 ? 0 : startMark.getHeight() / 2,
                            startMark.getWidth(), startMark.getHeight() / 2, 5, fromX, fromY, 10);
                } else if (fromSide == 4 && toSide == 3) {
                    if (fromY == toY) {
                        short lineWidth = (short) (Math.abs(fromX - toX) - arrowHeight);
                        short lineY = (short) (fromY - 2);
                        graphics.setColor(fillColor);
                        graphics.fillRect(fromX, lineY, lineWidth, 4);
                        graphics.setColor(borderColor);
                        graphics.drawRect(fromX, lineY, lineWidth, 4 - borderTrim);
                        GameUi.drawImageRegion(graphics, arrow, 0, 0, arrowWidth, arrowHeight, 6, toX, toY, 10);
                    } else {
                        int[] bendStart = {fromX + Math.abs(toX - fromX) / 2, fromY};
                        int[] bendEnd = {fromX + Math.abs(toX - fromX) / 2, toY};
                        int firstY = fromY - 2;
                        int firstWidth = Math.abs(bendStart[0] - fromX) + 2;
                        graphics.setColor(fillColor);
                        graphics.fillRect(fromX, firstY, firstWidth, 4);
                        graphics.setColor(borderColor);
                        graphics.drawRect(fromX, firstY, firstWidth - borderTrim, 4 - borderTrim);
                        if (fromY < toY) {
                            int verticalX = bendStart[0] - 2;
                            int verticalY = bendStart[1] - 2;
                            int verticalWidth = 4 - borderTrim;
                            int verticalHeight = Math.abs(bendEnd[1] - bendStart[1]) + 2;
                            graphics.setColor(fillColor);
                            graphics.fillRect(verticalX, verticalY, verticalWidth, verticalHeight);
                            graphics.setColor(borderColor);
                            graphics.drawRect(verticalX, verticalY, verticalWidth, verticalHeight - borderTrim);
                            GameUi.drawImageRegion(graphics, arrow, arrowWidth, 0, arrowWidth, arrowHeight, 2,
                                    bendStart[0] + 2 + 2, bendStart[1] - 2 - 2, 24);
                        }
                        int lastX = bendEnd[0] - 2;
                        int lastY = bendEnd[1] - 2;
                        int lastWidth = Math.abs(toX - bendEnd[0]) + 2 - arrowHeight;
                        graphics.setColor(fillColor);
                        graphics.fillRect(lastX, lastY, lastWidth, 4);
                        graphics.setColor(borderColor);
                        graphics.drawRect(lastX, lastY, lastWidth - borderTrim + 1, 4 - borderTrim);
                        GameUi.drawImageRegion(graphics, arrow, arrowWidth, 0, arrowWidth, arrowHeight, 1, bendEnd[0] - 2 - 2,
                                bendEnd[1] + 2 + 2, 36);
                        GameUi.drawImageRegion(graphics, arrow, 0, 0, arrowWidth, arrowHeight, 6, toX, toY, 10);
                    }
                    GameUi.drawImageRegion(graphics, startMark, 0, status == 1 ? 0 : startMark.getHeight() / 2,
                            startMark.getWidth(), startMark.getHeight() / 2, 6, fromX, fromY, 6);
                }
            }
            // skill icons with learned levels
            for (byte i = 0; i < Skill.positions[this.selectedRow].length; i++) {
                short skillId;
                short info;
                // Learned skills draw their real icon with their level beside it; unlearned ones
                // draw the same frame from the darkened iconImage.
                if ((info = Skill.indexOfId(skillId = Skill.positions[this.selectedRow][i][0])) >= 0) {
                    byte icon = Skill.skillIcons[info][0];
                    Image image = this.iconImage;
                    short learned;
                    if ((learned = GameData.indexOfSkill(heroes[currentHero].skills, skillId)) >= 0) {
                        image = Equipment.loadIcon(icon);
                    }
                    byte frameWidth = Equipment.getIconData(icon)[0];
                    byte frameHeight = Equipment.getIconData(icon)[1];
                    byte frame = (byte) (Skill.skillIcons[info][1] - 1);
                    short[] pos;
                    if ((pos = Skill.findPosition(skillId)) != null) {
                        TextUtil.drawFrame(graphics, image, frameWidth, frameHeight, frame, pos[0], pos[1], 20, 0);
                        if (learned >= 0) {
                            TextUtil.drawNumber(graphics, heroes[currentHero].skills[learned].level, pos[0] + frameWidth,
                                    pos[1] + 12, GameUi.sheetW12, GameUi.w12FrameWidth, GameUi.w12FrameHeight, 24);
                        }
                    }
                }
            }
            // Selection box drawn around the target position in tree coordinates.
            if (subMode == 2) {
                drawCursor(graphics, this.targetX - 2, this.targetY - 2, 24, 24);
            }
            graphics.translate(-(x - this.scrollX), -(y - this.scrollY));
        }
    }

    /**
     * Task pages. In subMode 24: a tab bar (one tab for kind 0, three for kind 1 with pageIndex
     * selected), the task list, the insight total at the list's bottom right for kind 1, and a
     * three-line box describing the task at the cursor. In any other state, the selected task's
     * title and descriptionBox fill the screen. The row height grows to the icon frame height when
     * that is taller than the font.
     */
    private void drawArchivePage(Graphics graphics, int x, int y, int kind) {
        if (subMode == 24) {
            StringBuffer buffer = new StringBuffer();
            fillBackground(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
            drawFrame(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
            short[] softKeys = {7, 8, 3, 4};
            GameUi.drawStatusBar(graphics, (byte) 3);
            Image inactiveTab = null;
            int frames = 1;
            Image activeTab;
            byte[] tabs;
            if (kind == 0) {
                activeTab = this.taskImage;
                tabs = new byte[]{1};
                buffer.append(
                        "\u4e0a\u4e0b\u62162\u30018\u952e\u9009\u62e9\u4e3b\u3001\u652f\u7ebf\u4efb\u52a1\uff0c\u786e\u8ba4\u952e\u62165\u952e\u67e5\u770b\u76f8\u5173\u4fe1\u606f");
            } else {
                activeTab = this.categoryImageSelected;
                inactiveTab = this.categoryImage;
                frames = 3;
                tabs = new byte[]{1, 2, 3};
                buffer.append(
                        "\u5de6\u53f3\u62164\u30016\u952e\u9009\u62e9\u9605\u5386\u7c7b\u522b\uff0c\u4e0a\u4e0b\u62162\u30018\u952e\u9009\u62e9\u9605\u5386\uff0c\u786e\u8ba4\u952e\u62165\u952e\u67e5\u770b\u76f8\u5173\u4fe1\u606f");
            }
            short tabHeight = drawTabBar(graphics, y, activeTab, inactiveTab, tabs, pageIndex, false, frames);
            int descriptionHeight = 3 * TextUtil.fontHeight;
            int boxY = y + tabHeight + 4;
            int boxWidth = Game.instance.screenWidth - x * 2;
            int boxHeight = Game.instance.screenHeight - boxY - (GameUi.hudHeight + GameUi.barMargin)
                    - descriptionHeight - 8;
            drawFramedBox(graphics, x, boxY, boxWidth, boxHeight, 15782982);
            int listX = x + this.padding;
            int listY = boxY + this.padding;
            int listWidth = Game.instance.screenWidth - listX * 2;
            int listHeight = boxHeight - 2 * this.padding;
            if (kind == 1) {
                graphics.setColor(16711680);
                graphics.drawString(new StringBuffer().append("\u9605\u5386\u503c:").append(GameData.insight)
                        .toString(), listX + listWidth, listY + listHeight, 40);
                listHeight -= TextUtil.fontHeight;
            }
            if (this.pageList != null) {
                short rowHeight = TextUtil.fontHeight;
                if (kind == 1 && this.rewardIcon != null && rowHeight < this.rewardIcon.getHeight() / 2) {
                    rowHeight = (byte) (this.rewardIcon.getHeight() / 2);
                } else if (kind == 0 && this.sortIcons != null && rowHeight < this.sortIcons.getHeight()) {
                    rowHeight = (byte) this.sortIcons.getHeight();
                }
                this.pageList.setCellSize(listWidth, rowHeight + 8);
                this.pageList.setBounds(listX, listY, listWidth, listHeight);
                this.pageList.paint(graphics);
            }
            int descriptionY = boxY + boxHeight + 4;
            // The description is built once, for the task at pageList.cursor, when the box is
            // null; after that only its position and size are reapplied each frame.
            if (descriptionBox == null && this.visibleItems != null) {
                descriptionBox = new TextBox();
                descriptionBox.setPosition(x, descriptionY);
                descriptionBox.setSize(Game.instance.screenWidth - x * 2, descriptionHeight);
                this.visibleItems[this.pageList.cursor].drawDetails(descriptionBox);
                if (descriptionBox.totalLines() < descriptionBox.visibleLines) {
                    descriptionBox.visibleLines = descriptionBox.totalLines();
                }
            }
            if (descriptionBox != null) {
                descriptionBox.setPosition(x, descriptionY);
                descriptionBox.setSize(Game.instance.screenWidth - x * 2, descriptionHeight);
                if (descriptionBox.totalLines() < descriptionBox.visibleLines) {
                    descriptionBox.visibleLines = descriptionBox.totalLines();
                }
                descriptionBox.paint(graphics, 0);
            }
            drawText(graphics, buffer.toString(), GameUi.barRectX, GameUi.barRectY, GameUi.barRectWidth,
                    GameUi.barRectHeight);
            return;
        }
        // The detail view reuses the descriptionBox filled by the list view; visibleItems and
        // pageList must be set.
        drawFramedBox(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight, 15977296);
        drawBackdrop(graphics, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight, true, 2);
        GameUi.drawArrows(graphics, (byte) 2, GameUi.barMargin, Game.instance.screenHeight - GameUi.barMargin,
                Game.instance.screenWidth - GameUi.barMargin);
        TextUtil.drawOutlinedString(graphics, this.visibleItems[this.pageList.cursor].title,
                Game.instance.screenWidth >> 1, 8, 11867911, 16776944, 17);
        int textY = 8 + TextUtil.fontHeight + 2;
        int textWidth = Game.instance.screenWidth - x * 2;
        int textHeight = Game.instance.screenHeight - textY - (GameUi.hudHeight + GameUi.barMargin);
        if (descriptionBox != null) {
            descriptionBox.setPosition(x, textY);
            descriptionBox.setSize(textWidth, textHeight);
            descriptionBox.layout();
            descriptionBox.paint(graphics);
        }
    }

    /**
     * Draws a centered tab bar and returns its height, that of wb4, or 0 when there are no tabs or
     * no active image. Each tab is its image plus a mirrored copy, so bar width = 2*k2
     * width*(count - 1) + 2*k4 width + 30. With k2 20, k4 22 and three tabs that is 80 + 44 + 30 =
     * 154, and on a 240 wide screen the bar starts at 43. The selected tab uses k4 and sits 3
     * pixels higher.
     */
    private static short drawTabBar(Graphics graphics, int y, Image activeTab, Image inactiveTab, byte[] tabs,
            byte selected, boolean showArrows, int frames) {
        if (tabs != null && activeTab != null) {
            // All four bar images load together when k2Image is null.
            if (k2Image == null) {
                wb4Image = ImageLoader.load("/sys/wb4.png", 0);
                k2Image = ImageLoader.load("/sys/k2.png", 0);
                k4Image = ImageLoader.load("/sys/k4.png", 0);
                wb1Image = ImageLoader.load("/sys/wb1.png", 0);
            }
            int count = tabs.length;
            int barWidth = (k2Image.getWidth() << 1) * (count - 1) + (k4Image.getWidth() << 1) + 0 * (count - 1) + 30;
            int barX = (Game.instance.screenWidth - barWidth) / 2;
            if (wb4Image != null) {
                // The bar body is tiled from wb4's second half-frame at every half width, then its
                // first frame is drawn as the left end and a mirrored copy as the right end.
                for (short s = 0; s <= barWidth - wb4Image.getWidth(); s += wb4Image.getWidth() / 2) {
                    TextUtil.drawFrame(graphics, wb4Image, wb4Image.getWidth() / 2, wb4Image.getHeight(), 1,
                            barX + wb4Image.getWidth() / 2 + s, y, 20, 0);
                }
                TextUtil.drawFrame(graphics, wb4Image, wb4Image.getWidth() / 2, wb4Image.getHeight(), 0, barX, y, 20, 0);
                GameUi.drawImageRegion(graphics, wb4Image, 0, 0, wb4Image.getWidth() / 2, wb4Image.getHeight(), 2,
                        barX + barWidth, y, 24);
            }
            // End decorations are drawn when there are fewer than three tabs and wb1 is loaded, or
            // on any screen wider than 240.
            if (count < 3 && wb1Image != null || Game.instance.screenWidth > 240) {
                GameUi.drawImageRegion(graphics, wb1Image, 0, 0, wb1Image.getWidth(), wb1Image.getHeight(), 2, barX, y + 3,
                        24);
                graphics.drawImage(wb1Image, barX + barWidth, y + 3, 20);
            }
            int tabX = barX + 15;
            int tabY = y + 5;
            if (k2Image != null && activeTab != null) {
                for (byte i = 0; i < count; i++) {
                    Image icon = inactiveTab;
                    Image tab = k2Image;
                    int lift = 0;
                    if (i == selected) {
                        icon = activeTab;
                        tab = k4Image;
                        lift = 3;
                    }
                    // Centers the icon in the doubled tab width, and centers one icon frame in the
                    // tab height; the frame is tabs[i] - 1 of a sheet cut into frames rows.
                    int iconOffsetX = ((tab.getWidth() << 1) - icon.getWidth()) / 2;
                    int iconOffsetY = (tab.getHeight() - icon.getHeight() / frames) / 2;
                    graphics.drawImage(tab, tabX, tabY - lift, 20);
                    GameUi.drawImageRegion(graphics, tab, 0, 0, tab.getWidth(), tab.getHeight(), 2, tabX + tab.getWidth(),
                            tabY - lift, 20);
                    TextUtil.drawFrame(graphics, icon, icon.getWidth(), icon.getHeight() / frames, tabs[i] - 1,
                            tabX + iconOffsetX, tabY + iconOffsetY - lift, 20, 0);
                    tabX += tab.getWidth() << 1;
                }
            }
            // hero switch arrows on both sides of the bar
            if (showArrows && heroes != null && heroes.length > 1 && heroArrowImage != null) {
                int leftX = barX + 15;
                int arrowY = y + wb4Image.getHeight() / 2;
                TextUtil.drawFrame(graphics, heroArrowImage, heroArrowImage.getWidth() / 2, heroArrowImage.getHeight(), 0, leftX - 1,
                        arrowY + Game.instance.arrowOffset, 10, 0);
                TextUtil.drawFrame(graphics, heroArrowImage, heroArrowImage.getWidth() / 2, heroArrowImage.getHeight(), 1, tabX + 1,
                        arrowY + Game.instance.arrowOffset, 6, 0);
            }
            return (short) wb4Image.getHeight();
        }
        return 0;
    }

    /**
     * Drops the static images cached here and in other classes so their loaders load them again on
     * next use; instance images are left as they are.
     */
    public static void releaseImages() {
        barLabelImage = null;
        heroArrowImage = null;
        wb1Image = null;
        wb4Image = null;
        k4Image = null;
        k2Image = null;
        k11Bar = null;
        k12Bar = null;
        k7Corner = null;
        wbEdgeBar = null;
        wbSideBar = null;
        wbCorner = null;
        frameCorner = null;
        ItemMenu.cursorImage = null;
        ItemMenu.scrollImage = null;
        GameUi.frameSheet = null;
        GameData.textImage = null;
        Task.arrowImage = null;
        MainMenuCanvas.arrowImage = null;
        DialogBox.arrowImage = null;
    }
}
