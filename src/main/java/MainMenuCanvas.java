/*
 * Runs the game's front end as a small state machine on the byte field state. start shows a
 * loading view. loadResources then loads images, story lines and music, and moves either to the
 * splash animation or straight to the menu. From then on paint and onKeyPressed both branch on
 * state. paint first advances time-based effects such as splash frames and the story scroll, then
 * draws the active screen, while onKeyPressed changes state or hands off to Main.midlet to start,
 * continue or quit the game. The static arrow image and volume-bar arrays are shared with the
 * static drawing helpers, and the static petal arrays are released by clearPetals whenever
 * gameplay is launched.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Main menu canvas handling the title screen, menu navigation, and resource loading.
 * The state field tracks which sub-screen is active (loading, menu, help, etc.).
 */
public final class MainMenuCanvas {

    // Animation/splash
    private Animation movie;
    /**
     * Drawn centred behind the splash and the menu, and set to null when a new or continued game
     * is launched.
     */
    private Image background;

    // States: 1=loading screen; 2=splash video; 3=main menu; 4=help screen; 5=settings;
    // 7=story scrolling; 8=press any key to start; 9=about screen; 10=save slot select;
    // 12=featured games list; 13=exit screen
    byte state;

    // Exit screen images
    private Image leftButton;
    /**
     * Loaded together with exitButton on the first paint of the exit screen; leftButton's width
     * and height also place rightButton.
     */
    private Image rightButton;
    private Image exitButton;

    // Menu decoration
    private Image labelSheet;
    /**
     * Only loaded when useStart and allowMusic are set and the screen is at least 268 pixels tall,
     * so the menu falls back to text labels otherwise.
     */
    private Image labelBackdrop;

    // Featured games
    private String[] downloadItems = {"下载{ 剑侠奇缘-龙霸天下 }", "下载{ 圣斗士星矢 }", "下载{ 傲剑江湖 }", "下载{ 圣斗士紫龙 }", "下载{ 宠物之王 }"};
    /**
     * Filled with the app properties Tj1Url to Tj5Url when the featured list opens, so index i
     * matches downloadItems[i].
     */
    private String[] downloadUrls;
    /**
     * Static so the static drawVolumeBar can use it; the image holds two frames side by side,
     * frame 0 for the left arrow and frame 1 for the right.
     */
    static Image arrowImage;

    // Loading screen
    private BackgroundView loadingScreen;

    // Menu
    private byte selectedIndex;
    /**
     * selectedIndex indexes this array, and the label text itself decides which action the OK key
     * runs.
     */
    private String[] menuItems;
    private String helpText;
    private String storyText;
    /**
     * Story text wrapped to the screen width minus 40; when it is null, choosing a new game skips
     * the scroll and starts at once.
     */
    private String[] storyLines;
    private String aboutText;

    // Save slot selection
    private byte saveIndex;

    // Story scroll
    private short scrollY;
    /**
     * scrollY is the top of the first story line and drops by 3 * scrollSpeed on each paint;
     * scrollLimit is the negative total text height at which the scroll ends.
     */
    private short scrollX;
    private byte scrollSpeed;
    private short scrollLimit;

    // Falling petals
    private static Animation[] petals;
    /**
     * petalDriftX is drawn from -windSpeed..windSpeed and petalDriftY from 1..fallSpeedMax, as
     * pixels per frame.
     */
    private static byte windSpeed = 2;
    private static byte fallSpeedMax = 3;
    private static byte[] petalDriftX;
    private static byte[] petalDriftY;

    // Text box (help/about screens)
    private TextBox textBox;

    // Volume bar animation
    static short[] volumeLevels;
    /**
     * volumeLevels holds each bar's current height and volumeTargets the height it moves toward,
     * with one entry per 5 units of volume; both are nulled on leaving settings so the bars grow
     * again from zero.
     */
    static short[] volumeTargets;

    /**
     * Builds the menu labels in display order. The settings entry appears only when allowMusic is
     * set, and a non-empty portal label adds its own entry, followed by the featured-games entry
     * when that label starts with a fixed prefix. For example, with allowMusic set and no portal
     * label there are six entries.
     */
    public MainMenuCanvas() {
        Vector options = new Vector();
        options.addElement("初涉江湖");
        options.addElement("再续情缘");
        options.addElement("游戏帮助");
        if (GameConfig.allowMusic) {
            options.addElement("游戏设置");
        }
        options.addElement("关于我们");
        options.addElement("归隐山林");
        if (GameConfig.portalLabel != null && !GameConfig.portalLabel.equals("")) {
            options.addElement(GameConfig.portalLabel);
            if (GameConfig.portalLabel.startsWith("QQ游戏中心")) {
                options.addElement("精品推荐");
            }
        }
        // Copies the Vector into a fixed array so later lookups by selectedIndex need no casts.
        menuItems = new String[options.size()];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = options.elementAt(i).toString();
        }
    }

    /**
     * State 1 makes paint delegate entirely to loadingScreen until loadResources switches to state
     * 2 or 3 and drops the view.
     */
    public final void start() {
        loadingScreen = new BackgroundView();
        state = 1;
        loadingScreen.run();
    }

    /**
     * Reads both texts from one file only once; if either is still null, both are read again. A
     * configured override replaces the about section.
     */
    private void loadTextResources() {
        if (helpText != null && aboutText != null) return;
        String text = TextUtil.readText("/bin/about.txt");
        helpText = TextUtil.extractSection(text, "help:", "helpEnd");
        if (GameConfig.aboutTextOverride != null) {
            aboutText = GameConfig.aboutTextOverride;
        } else {
            aboutText = TextUtil.extractSection(text, "aboutUs:", "aboutUsEnd");
        }
    }

    /**
     * Holding DOWN or FIRE speeds the story scroll to 10, otherwise to 2; at 3 pixels per unit
     * that is 30 or 6 pixels per paint. It also replaces the starting speed of 1 set when the
     * scroll begins.
     */
    private void updateScrollState() {
        if (state != 7) return;
        if (TextUtil.contains(Game.instance.keyState, Canvas.DOWN) || TextUtil.contains(Game.instance.keyState, Canvas.FIRE)) {
            scrollSpeed = 10;
        } else {
            scrollSpeed = 2;
        }
    }

    protected final void onKeyPressed(int key) {
        // Splash/video screen
        if (state == 2) {
            if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                // The splash can only be skipped once the game's record store exists, which paint
                // creates when the movie first plays to its end, or when debug is allowed; a first
                // run must watch it through.
                String[] storeNames = RecordStore.listRecordStores();
                boolean hasSave = false;
                for (int i = 0; storeNames != null && i < storeNames.length; i++) {
                    if (storeNames[i].equals(GameData.recordStoreName)) {
                        hasSave = true;
                        break;
                    }
                }
                if (!hasSave && !GameConfig.allowDebug) return;
                // Moves the movie to its last frame before it is dropped; state 3 then shows the
                // menu.
                if (movie != null) movie.setFrame(movie.getFrameCount(movie.getAction()) - 1);
                if (movie != null) movie.setAction(1);
                state = 3;
                movie = null;
            }
            return;
        }
        // Main menu navigation
        if (state == 3) {
            if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                // The entry that starts a new game records the choice and start time before any
                // check, so the later newGame call sees newGameChosen set.
                if (menuItems[selectedIndex].equals("初涉江湖")) {
                    Main.midlet.newGameChosen = true;
                    Main.midlet.startTime = System.currentTimeMillis();
                    // When StartCheck refuses, the request is deferred by setting
                    // Game.pendingState to 6 and the menu state is left unchanged.
                    if (StartCheck.isAllowed()) {
                        if (storyLines != null) {
                            scrollSpeed = 1;
                            scrollX = 10;
                            scrollY = Game.instance.screenHeight;
                            // The scroll ends once the first line has risen by the full text
                            // height; for example 20 lines with a 16-pixel font give a limit of
                            // -320.
                            scrollLimit = (short) -(storyLines.length * TextUtil.font.getHeight());
                            state = 7;
                        } else {
                            movie = null;
                            background = null;
                            // newGameChosen was set just above, so the game starts here whenever
                            // there is no story to scroll.
                            if (Main.midlet.newGameChosen) Main.midlet.newGame();
                        }
                        // Petal arrays are released whenever gameplay is launched from the menu.
                        clearPetals();
                    } else {
                        Game.pendingState = 6;
                    }
                    return;
                }
                if (menuItems[selectedIndex].equals("再续情缘")) {
                    if (StartCheck.isAllowed()) {
                        state = 10;
                        // Loads the save records before state 10 draws the slot list from them.
                        GameData.initRecords();
                    } else {
                        Game.pendingState = 6;
                    }
                    return;
                }
                if (menuItems[selectedIndex].equals("游戏帮助")) {
                    loadTextResources();
                    state = 4;
                    return;
                }
                if (menuItems[selectedIndex].equals("游戏设置")) {
                    state = 5;
                    return;
                }
                if (menuItems[selectedIndex].equals("关于我们")) {
                    loadTextResources();
                    state = 9;
                    return;
                }
                if (menuItems[selectedIndex].equals("精品推荐")) {
                    if (downloadItems != null) {
                        // URLs are read fresh on each visit, using the property names Tj1Url,
                        // Tj2Url and so on, in list order.
                        downloadUrls = new String[downloadItems.length];
                        for (byte i = 0; i < downloadItems.length; i++) {
                            downloadUrls[i] = Main.midlet.getAppProperty("Tj" + (i + 1) + "Url");
                        }
                        MenuScreen.showMenu(downloadItems, false, false);
                        state = 12;
                    }
                    return;
                }
                // Compared after the fixed labels, so a portal label that equals one of them runs
                // that label's action instead.
                if (menuItems[selectedIndex].equals(GameConfig.portalLabel)) {
                    if (GameConfig.portalLabel.startsWith("QQ游戏中心")) {
                        // A portal label with the fixed prefix takes its URL from an app property;
                        // any other label uses GameConfig.portalUrl. openUrl exits the app in both
                        // cases.
                        String qqGameUrl = Main.midlet.getAppProperty("QQGameUrl");
                        openUrl(qqGameUrl);
                    } else {
                        openUrl(GameConfig.portalUrl);
                    }
                    return;
                }
                if (menuItems[selectedIndex].equals("归隐山林")) {
                    try {
                        Main.midlet.destroyApp(true);
                    } catch (MIDletStateChangeException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                return;
            }
            // LEFT and RIGHT wrap around: LEFT on entry 0 selects the last entry, and RIGHT on the
            // last selects entry 0.
            if (key == Canvas.LEFT) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else {
                    selectedIndex = (byte) (menuItems.length - 1);
                }
                return;
            }
            if (key == Canvas.RIGHT) {
                if (selectedIndex < menuItems.length - 1) {
                    selectedIndex++;
                } else {
                    selectedIndex = 0;
                }
            }
            return;
        }
        // Save slot selection
        if (state == 10) {
            if (key == KeyCodes.KEY_BACK) {
                state = 3;
                return;
            }
            if (key == Canvas.UP) {
                if (saveIndex > 0) {
                    saveIndex--;
                } else {
                    // UP on the first slot wraps to the last one, and DOWN on the last wraps to
                    // the first.
                    saveIndex = (byte) (GameData.saveNames.length - 1);
                }
                return;
            }
            if (key == Canvas.DOWN) {
                if (saveIndex < GameData.saveNames.length - 1) {
                    saveIndex++;
                } else {
                    saveIndex = 0;
                }
                return;
            }
            if (key == Canvas.FIRE || key == KeyCodes.KEY_OK) {
                // An empty slot only shows a message and stays on this screen.
                if (GameData.saveSlots[saveIndex] == null) {
                    Game.instance.showMessage("没有存档数据", true);
                } else {
                    Main.midlet.startTime = System.currentTimeMillis();
                    movie = null;
                    background = null;
                    // The continue flag and slot index must be set on the midlet before
                    // continueGame reads them.
                    Main.midlet.continueFlag = true;
                    Main.midlet.saveSlot = saveIndex;
                    Main.midlet.continueGame();
                    clearPetals();
                }
                return;
            }
            return;
        }
        // Help / About screens
        if (state == 4 || state == 9) {
            if (key == KeyCodes.KEY_BACK) {
                state = 3;
                // The text box is dropped so the next visit builds a new one with the help or
                // about text, whichever is then chosen.
                textBox = null;
                return;
            }
            if (textBox != null) {
                textBox.handleKey(key);
            }
            return;
        }
        // Settings screen
        if (state == 5) {
            if (key == KeyCodes.KEY_BACK) {
                state = 3;
                // Releasing the arrays lets the bars rise from zero on the next visit.
                volumeLevels = null;
                volumeTargets = null;
            } else {
                adjustVolume(key);
            }
            return;
        }
        // Press any key to start
        if (state == 8) {
            // Any key ends the story and starts the new game chosen earlier.
            movie = null;
            background = null;
            if (Main.midlet.newGameChosen) Main.midlet.newGame();
            return;
        }
        // Featured games list
        if (state == 12) {
            // Keys are ignored until MenuScreen has built a non-empty list.
            if (MenuScreen.menuList == null) return;
            if (MenuScreen.menuList.size() <= 0) return;
            if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                // The cursor is bounds-checked because the list and the URL array are filled
                // separately.
                if (downloadUrls != null && MenuScreen.menuList.cursor < downloadUrls.length && MenuScreen.menuList.cursor >= 0) {
                    openUrl(downloadUrls[MenuScreen.menuList.cursor]);
                }
                return;
            }
            if (key == KeyCodes.KEY_BACK) {
                state = 3;
                MenuScreen.menuList = null;
                return;
            }
            if (key == Canvas.UP || key == Canvas.DOWN) {
                MenuScreen.menuList.handleKey(key, true);
                return;
            }
            return;
        }
        // Exit screen
        if (state == 13) {
            // On the exit screen OK opens the portal URL, and openUrl then closes the app; back
            // closes the app directly.
            if (key == KeyCodes.KEY_OK || key == Canvas.FIRE) {
                openUrl(GameConfig.portalUrl);
                return;
            }
            if (key == KeyCodes.KEY_BACK) {
                try {
                    Main.midlet.destroyApp(true);
                } catch (MIDletStateChangeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void drawBackground(Graphics g) {
        // Fills the whole screen with a framed box and then overlays the shared backdrop used by
        // every sub-screen.
        MenuScreen.drawFramedBox(g, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight, 0x00F3CB50);
        MenuScreen.drawBackdrop(g, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight, true, 2);
    }

    public final void paint(Graphics g) {
        // Key state is read before the scroll position moves, so a held key takes effect on this
        // frame.
        updateScrollState();
        if (state == 2) {
            if (movie != null) {
                if (movie.getFrame() < movie.getFrameCount(movie.getAction()) - 1) {
                    // Advances one frame on every other paint, which halves the movie's playback
                    // rate.
                    if (Game.instance.frameCount % 2 == 0) {
                        movie.nextFrame(true);
                    }
                } else {
                    // At the last frame the final sequence is selected and the record store is
                    // opened with create set and closed again, so later runs find it and may skip
                    // the splash.
                    movie.setAction(movie.getSequenceCount() - 1);
                    movie.setFrame(0);
                    RecordStore rs = null;
                    try {
                        rs = RecordStore.openRecordStore(GameData.recordStoreName, true);
                        rs.closeRecordStore();
                    } catch (RecordStoreFullException e) {
                        e.printStackTrace();
                    } catch (RecordStoreNotFoundException e) {
                    } catch (RecordStoreException e) {
                        e.printStackTrace();
                    }
                    state = 3;
                    movie = null;
                }
            }
        } else if (state == 7) {
            // For example, at speed 2 the text rises 6 pixels per paint; when it passes
            // scrollLimit the screen switches to the any-key prompt.
            scrollY = (short) (scrollY - 3 * scrollSpeed);
            if (scrollY <= scrollLimit) {
                movie = null;
                state = 8;
            }
        }

        // Every screen starts from a white background; the exit screen paints over it in black.
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);

        // Loading screen
        if (state == 1) {
            if (loadingScreen != null) loadingScreen.paint(g);
            return;
        }

        // Video/splash screen
        if (state == 2) {
            if (background != null) {
                g.drawImage(background, Game.instance.screenWidth >> 1, Game.instance.screenHeight >> 1, 3);
            }
            if (movie != null) {
                // The movie is laid out for 240x320, and extra width or height is covered with
                // black bars split evenly. For example, a 360x640 screen gets 60-pixel bars left
                // and right and 160-pixel bars top and bottom.
                int wExtra = Game.instance.screenWidth - 240;
                int hExtra = Game.instance.screenHeight - 320;
                movie.draw(g);
                if (wExtra > 0) {
                    g.setColor(0x00000000);
                    g.fillRect(0, 0, wExtra / 2, Game.instance.screenHeight);
                    g.fillRect(240 + wExtra / 2, 0, wExtra / 2, Game.instance.screenHeight);
                }
                if (hExtra > 0) {
                    g.setColor(0x00000000);
                    g.fillRect(0, 0, Game.instance.screenWidth, hExtra / 2);
                    g.fillRect(0, 320 + hExtra / 2, Game.instance.screenWidth, hExtra / 2);
                }
            }
            return;
        }

        // Main menu screen
        if (state == 3) {
            if (background != null) {
                g.drawImage(background, Game.instance.screenWidth >> 1, Game.instance.screenHeight >> 1, 3);
            }
            // The selected label sits with its bottom 10 pixels above the bottom of the screen.
            short menuY = (short) (Game.instance.screenHeight - 10);
            // Text labels are used when no label sprite sheet exists or for items it does not contain
            boolean textOnly = false;
            // The sprite sheet has no frame for the portal or featured entries, so those, and
            // every entry when the sheet is absent, are drawn as text.
            if (labelSheet == null || menuItems[selectedIndex].equals(GameConfig.portalLabel)
                    || menuItems[selectedIndex].startsWith("精品推荐")) {
                textOnly = true;
            }
            if (textOnly) {
                int textWidth = TextUtil.font.stringWidth(menuItems[selectedIndex]);
                // Arrows are placed 4 pixels outside the text, pushed further out by arrowOffset.
                // Anchor 10 right-aligns the left arrow and anchor 6 left-aligns the right arrow,
                // both centred vertically.
                TextUtil.drawFrame(g, arrowImage, arrowImage.getWidth() >> 1, arrowImage.getHeight(), 0,
                        Game.instance.screenWidth / 2 - textWidth / 2 - 4 - Game.instance.arrowOffset, menuY - TextUtil.fontHeight / 2, 10, 0);
                TextUtil.drawFrame(g, arrowImage, arrowImage.getWidth() >> 1, arrowImage.getHeight(), 1,
                        Game.instance.screenWidth / 2 + textWidth / 2 + 4 + Game.instance.arrowOffset, menuY - TextUtil.fontHeight / 2, 6, 0);
                // The portal label is drawn in red with a yellow outline instead of yellow with a
                // black outline.
                if (!menuItems[selectedIndex].equals(GameConfig.portalLabel)) {
                    TextUtil.drawOutlinedString(g, menuItems[selectedIndex], Game.instance.screenWidth >> 1, menuY, 0x00FFE951, 0x00000000, 33);
                    return;
                }
                TextUtil.drawOutlinedString(g, menuItems[selectedIndex], Game.instance.screenWidth >> 1, menuY, 0x00E4210D, 0x00F5E668, 33);
            } else if (labelSheet != null && labelBackdrop != null) {
                if (Game.instance.screenHeight >= 320) {
                    // The backdrop is drawn once with its right edge at the centre and once from
                    // the centre with transform 2, so the two copies meet in the middle; this
                    // happens only on screens at least 320 tall.
                    g.drawImage(labelBackdrop, Game.instance.screenWidth >> 1, menuY, 40);
                    TextUtil.drawFrame(g, labelBackdrop, labelBackdrop.getWidth(), labelBackdrop.getHeight(), 0,
                            Game.instance.screenWidth / 2, menuY, 36, 2);
                }
                // Frame index in the label sprite sheet (6 labels stacked vertically)
                int labelFrame = 0;
                // Frame 0 is the default, used by the new-game entry; the other frames follow the
                // sheet's order, which differs from the menu order for settings and help.
                if (menuItems[selectedIndex].startsWith("再续情缘")) {
                    labelFrame = 1;
                } else if (menuItems[selectedIndex].startsWith("游戏设置")) {
                    labelFrame = 2;
                } else if (menuItems[selectedIndex].startsWith("游戏帮助")) {
                    labelFrame = 3;
                } else if (menuItems[selectedIndex].startsWith("关于我们")) {
                    labelFrame = 4;
                } else if (menuItems[selectedIndex].startsWith("归隐山林")) {
                    labelFrame = 5;
                }
                // Each frame is a sixth of the sheet's height, so a 180-pixel sheet gives 30-pixel
                // frames. The label is raised by half the gap between backdrop height and frame
                // height so that it sits centred in the backdrop.
                TextUtil.drawFrame(g, labelSheet, labelSheet.getWidth(), labelSheet.getHeight() / 6, labelFrame,
                        Game.instance.screenWidth >> 1, menuY - (labelBackdrop.getHeight() - labelSheet.getHeight() / 6) / 2, 33, 0);
                TextUtil.drawFrame(g, arrowImage, arrowImage.getWidth() >> 1, arrowImage.getHeight(), 0,
                        Game.instance.screenWidth / 2 - labelSheet.getWidth() / 2 - 4 - Game.instance.arrowOffset, menuY - labelBackdrop.getHeight() / 2, 10, 0);
                TextUtil.drawFrame(g, arrowImage, arrowImage.getWidth() >> 1, arrowImage.getHeight(), 1,
                        Game.instance.screenWidth / 2 + labelSheet.getWidth() / 2 + 4 + Game.instance.arrowOffset, menuY - labelBackdrop.getHeight() / 2, 6, 0);
            }
            return;
        }

        // Save slot selection
        if (state == 10) {
            drawBackground(g);
            drawTitle(g);
            // The save list uses the same 15-pixel margins and 45-pixel top as the help text box.
            GameData.drawSaveList(g, saveIndex, 15, 45, Game.instance.screenWidth - 30);
            GameUi.drawArrows(g, (byte) 3, GameUi.barMargin, Game.instance.screenHeight - GameUi.barMargin, Game.instance.screenWidth - GameUi.barMargin);
            return;
        }

        // Help / About screen
        if (state == 4 || state == 9) {
            drawBackground(g);
            drawTitle(g);
            int boxW = Game.instance.screenWidth - 30;
            // The box fills the screen below the title row, leaving one font height at the bottom
            // for the arrow bar.
            int boxH = Game.instance.screenHeight - 45 - TextUtil.fontHeight;
            // Built on the first paint of a visit; state decides between the help and about text
            // and their colours, and "|" is passed as the separator.
            if (textBox == null) {
                textBox = new TextBox();
                textBox.setPosition(15, 45);
                textBox.setSize(boxW, boxH);
                if (state == 4) {
                    textBox.addText(helpText, "|", 0x00003001);
                } else {
                    textBox.addText(aboutText, "|", 0x000000FF);
                }
                textBox.layout();
            }
            textBox.paint(g);
            GameUi.drawArrows(g, (byte) 2, GameUi.barMargin, Game.instance.screenHeight - GameUi.barMargin, Game.instance.screenWidth - GameUi.barMargin);
            return;
        }

        // Settings screen
        if (state == 5) {
            drawBackground(g);
            drawTitle(g);
            drawVolumeBar(g, GameConfig.musicVolume);
            GameUi.drawArrows(g, (byte) 2, GameUi.barMargin, Game.instance.screenHeight - GameUi.barMargin, Game.instance.screenWidth - GameUi.barMargin);
            return;
        }

        // Story scroll
        if (state == 7) {
            updateScrollState();
            g.setColor(0);
            for (int i = 0; storyLines != null && i < storyLines.length; i++) {
                // Line i is drawn fontHeight * i pixels below scrollY, anchored top-left, at the
                // fixed left margin scrollX.
                g.drawString(storyLines[i], scrollX, scrollY + TextUtil.fontHeight * i, 36);
            }
            return;
        }

        // Press to start
        if (state == 8) {
            TextUtil.drawOutlinedString(g, "按任意键开始", Game.instance.screenWidth / 2, Game.instance.screenHeight - TextUtil.fontHeight, 0x00FFE951, 0x00212121, 33);
            return;
        }

        // Featured games
        if (state == 12) {
            drawBackground(g);
            GameUi.drawArrows(g, (byte) 3, GameUi.barMargin, Game.instance.screenHeight - GameUi.barMargin, Game.instance.screenWidth - GameUi.barMargin);
            if (downloadItems != null) {
                int listWidth = Game.instance.screenWidth - 20;
                int listHeight = 80;
                // The list grows from 80 to 150 pixels on screens at least 262 tall, and the
                // notice text scrolls in the space below it.
                if (Game.instance.screenHeight >= 262) listHeight = 150;
                MenuScreen.drawMenuList(g, 10, 10, listWidth, listHeight, TextUtil.fontHeight + 8);
                String warning = "温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！";
                GameUi.drawScrollingText(g, warning, 23, listHeight + 10, Game.instance.screenWidth - 46, Game.instance.screenHeight - (listHeight + 10) - 5, 8, 1, 3618615);
            }
            return;
        }

        // Exit screen
        if (state == 13) {
            // The three images are loaded together the first time the exit screen is painted.
            if (leftButton == null) {
                leftButton = ImageLoader.load("/bin/03.png", 0);
                rightButton = ImageLoader.load("/bin/02.png", 0);
                exitButton = ImageLoader.load("/bin/exit.png", 0);
            }
            g.setColor(0x00000000);
            g.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
            if (exitButton != null) {
                g.drawImage(exitButton, Game.instance.screenWidth / 2, Game.instance.screenHeight / 2, 3);
            }
            if (leftButton != null) {
                // Both button images are anchored top-left in the bottom corners, using the left
                // image's size for both.
                g.drawImage(leftButton, 0, Game.instance.screenHeight - leftButton.getHeight(), 20);
                g.drawImage(rightButton, Game.instance.screenWidth - leftButton.getWidth(), Game.instance.screenHeight - leftButton.getHeight(), 20);
            }
        }
    }

    public final void loadResources() {
        // With cacheOff the image cache is cleared both before and after loading, so these images
        // are not kept in the cache.
        if (GameConfig.cacheOff) ImageLoader.clearCache(0);
        GameData.musicName = null;
        ItemShop.loadState();
        if (GameConfig.useStart) {
            if (movie == null) {
                movie = new Animation();
                movie.load("/movie/movie.av", "/movie/pics", 0);
                movie.setPosition(Game.instance.screenWidth / 2, Game.instance.screenHeight / 2);
            }
            // Label images are loaded only when the menu has its settings entry and the screen is
            // at least 268 pixels tall.
            if (GameConfig.allowMusic && Game.instance.screenHeight >= 268) {
                labelSheet = ImageLoader.load("/movie/w320.png", 0);
                labelBackdrop = ImageLoader.load("/movie/bz9.png", 0);
            }
        }
        // loadProgress steps 10, 30, 50 and 100 mark the stages of loading, and the loading view
        // can read them.
        Animation.loadProgress = 10;
        background = ImageLoader.load("/movie/fm.jpg", 0);
        // Falls back to a PNG when the JPEG background is missing.
        if (background == null) background = ImageLoader.load("/movie/fm.png", 0);
        arrowImage = ImageLoader.load("/sys/biao.png", 0);
        Animation.loadProgress = 30;
        String storyIni = TextUtil.readText("/bin/story.txt");
        GameData.musicName = TextUtil.getString(storyIni, "startMusic");
        storyText = TextUtil.extractSection(storyIni, "startStory:", "startStoryEnd");
        // The raw story text is kept only long enough to wrap it into lines.
        storyLines = TextUtil.wrapText(storyText, "\r\n", Game.instance.screenWidth - 40);
        storyText = null;
        Animation.loadProgress = 50;
        if (GameData.musicName != null && !GameData.musicName.equals("")) {
            Main.midlet.playMusic(GameData.musicName, -1, GameConfig.musicVolume);
        }
        Animation.loadProgress = 100;
        if (GameConfig.cacheOff) ImageLoader.clearCache(0);
        // A splash movie is only created when useStart is set, so without it loading goes straight
        // to the menu.
        if (movie != null) {
            state = 2;
        } else {
            state = 3;
        }
        loadingScreen = null;
    }

    private void drawTitle(Graphics g) {
        // Screens opened from the menu keep selectedIndex, so the title is the label of the entry
        // that opened them.
        TextUtil.drawOutlinedString(g, menuItems[selectedIndex], Game.instance.getWidth() / 2, 7, 0x00FFFF00, 0x00000000, 17);
    }

    /**
     * The first call only creates 10 petals at random positions and draws nothing. Later calls
     * draw each petal, advance its frame on every third frame, move it by its drift, and respawn
     * it just above the top when it leaves the area.
     */
    public static void drawPetals(Graphics g, int x, int y, int width, int height) {
        if (petals == null) {
            petals = new Animation[10];
            petalDriftX = new byte[10];
            petalDriftY = new byte[10];
            for (int i = 0; i < petals.length; i++) {
                petals[i] = new Animation();
                petals[i].load("/movie/piaohua.av", 1);
                // Each petal starts on a random sequence of the animation; Math.abs keeps the
                // index non-negative.
                byte seq = (byte) Math.abs(Game.random.nextInt() % petals[i].getSequenceCount());
                petals[i].setAction(seq);
                // width minus a value from 0 to width-1 gives a start x from 1 to width; y is set
                // the same way.
                petals[i].posX = (short) (width - Math.abs(Game.random.nextInt() % width));
                petals[i].posY = (short) (height - Math.abs(Game.random.nextInt() % height));
                petalDriftX[i] = (byte) GameUi.randomInRange(-windSpeed, windSpeed);
                petalDriftY[i] = (byte) GameUi.randomInRange(1, fallSpeedMax);
            }
        } else {
            for (int i = 0; i < petals.length; i++) {
                petals[i].draw(g);
                if (Game.instance.frameCount % 3 == 0) petals[i].nextFrame(true);
                petals[i].posX = (short) (petals[i].posX + petalDriftX[i]);
                petals[i].posY = (short) (petals[i].posY + petalDriftY[i]);
                // Petals are allowed 10 pixels of margin past the sides or the bottom before they
                // are respawned.
                if (petals[i].posX < -10 || petals[i].posX > width + 10 || petals[i].posY > height + 10) {
                    petals[i].posX = (short) (width - Math.abs(Game.random.nextInt() % width));
                    // Respawned petals start between -10 and -1 so they fall into view from just
                    // above the top edge.
                    petals[i].posY = (short) (Math.abs(Game.random.nextInt() % 10) - 10);
                    petalDriftX[i] = (byte) GameUi.randomInRange(-windSpeed, windSpeed);
                    petalDriftY[i] = (byte) GameUi.randomInRange(1, fallSpeedMax);
                }
            }
        }
    }

    public static void clearPetals() {
        // The next drawPetals call rebuilds all petals from scratch.
        petals = null;
        petalDriftX = null;
        petalDriftY = null;
    }

    /**
     * Draws a 20 by 15 grid of 5x2 cells spaced 7 by 4 pixels, a 140x60 area centred and raised by
     * 10 pixels, then one animated red bar per 5 volume units. Volume 55 gives 11 bars and 100
     * gives all 20.
     */
    public static void drawVolumeBar(Graphics g, int volume) {
        short BAR_MAX_HEIGHT = 60;
        // With music off, both the shown volume and the stored setting are forced to 0, so no bars
        // are drawn.
        if (!GameConfig.playMusic) {
            volume = GameConfig.musicVolume = 0;
        }
        g.setColor(0x001C86FF);
        int barLeft = (Game.instance.screenWidth - 140) / 2;
        int barTop = (Game.instance.screenHeight - BAR_MAX_HEIGHT) / 2 - 10;
        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 20; col++) {
                g.fillRect(barLeft + col * 7, barTop + row * 4, 5, 2);
            }
        }
        int targetBars = volume / 5;
        if (volumeLevels == null || volumeTargets == null) {
            for (int i = 0; i < targetBars; i++) {
                volumeLevels = TextUtil.append(volumeLevels, 0);
                volumeTargets = TextUtil.append(volumeTargets, Math.abs(Game.random.nextInt()) % BAR_MAX_HEIGHT);
            }
        } else {
            // When the volume went up, j is the number of bars to add, each starting at height 0
            // with a random target from 0 to 59.
            if (targetBars >= volumeLevels.length || targetBars >= volumeTargets.length) {
                for (int j = targetBars - (volumeTargets != null ? volumeTargets.length : 0), i = 0; i < j; i++) {
                    volumeLevels = TextUtil.append(volumeLevels, 0);
                    volumeTargets = TextUtil.append(volumeTargets, Math.abs(Game.random.nextInt()) % BAR_MAX_HEIGHT);
                }
            } else {
                // A volume of 0 drops both arrays; a smaller non-zero volume keeps the first
                // targetBars entries.
                if (targetBars == 0) {
                    volumeLevels = null;
                    volumeTargets = null;
                } else {
                    short[] newLevels = new short[targetBars];
                    System.arraycopy(volumeLevels, 0, newLevels, 0, targetBars);
                    volumeLevels = newLevels;

                    short[] newTargets = new short[targetBars];
                    System.arraycopy(volumeTargets, 0, newTargets, 0, targetBars);
                    volumeTargets = newTargets;
                }
            }
        }
        for (int i = 0; volumeLevels != null && volumeTargets != null && i < volumeLevels.length && i < volumeTargets.length; i++) {
            // A bar rises 4 pixels per frame and falls 1 per frame. On reaching its target it is
            // clamped to it and given a new random target.
            if (volumeLevels[i] < volumeTargets[i]) {
                volumeLevels[i] = (short) (volumeLevels[i] + 4);
                if (volumeLevels[i] >= volumeTargets[i]) {
                    volumeLevels[i] = volumeTargets[i];
                    volumeTargets[i] = (short) (Math.abs(Game.random.nextInt()) % BAR_MAX_HEIGHT);
                }
            } else {
                volumeLevels[i] = (short) (volumeLevels[i] - 1);
                if (volumeLevels[i] <= volumeTargets[i]) {
                    volumeLevels[i] = volumeTargets[i];
                    volumeTargets[i] = (short) (Math.abs(Game.random.nextInt()) % BAR_MAX_HEIGHT);
                }
            }
            // Bars grow upward from a fixed bottom 2 pixels above the bottom of the grid.
            int top = barTop + BAR_MAX_HEIGHT - 2 - volumeLevels[i];
            g.setColor(0x00FF0200);
            g.fillRect(barLeft + i * 7, top, 5, volumeLevels[i]);
        }
        g.setColor(0x00000000);
        String volumeText = "音量：" + volume;
        int textY = barTop + BAR_MAX_HEIGHT + 10;
        g.drawString(volumeText, Game.instance.screenWidth / 2, textY, 17);
        int textWidth = TextUtil.font.stringWidth(volumeText);
        // If the arrow image is missing it is loaded here, so the first such frame shows no
        // arrows.
        if (arrowImage != null) {
            TextUtil.drawFrame(g, arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight(), 0, Game.instance.screenWidth / 2 - textWidth / 2 - 10 - Game.instance.arrowOffset, textY, 24, 0);
            TextUtil.drawFrame(g, arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight(), 1, Game.instance.screenWidth / 2 + textWidth / 2 + 10 + Game.instance.arrowOffset, textY, 20, 0);
        } else {
            arrowImage = ImageLoader.load("/sys/biao.png", 0);
        }
    }

    /**
     * Changes the volume in steps of 5, clamped to 0..100. Reaching 0 turns music off and stops
     * it. Raising it from off turns music back on and restarts the menu track; otherwise the
     * player's level is set when a volume control exists.
     */
    public static void adjustVolume(int key) {
        if (key == Canvas.LEFT) {
            GameConfig.musicVolume -= 5;
            if (GameConfig.musicVolume < 0) GameConfig.musicVolume = 0;
            if (GameConfig.musicVolume == 0) {
                GameConfig.playMusic = false;
                Main.midlet.stopMusic();
            } else if (Main.volumeControl != null) {
                Main.volumeControl.setLevel(GameConfig.musicVolume);
            }
        } else if (key == Canvas.RIGHT) {
            GameConfig.musicVolume += 5;
            if (GameConfig.musicVolume > 100) GameConfig.musicVolume = 100;
            if (GameConfig.musicVolume > 0) {
                if (!GameConfig.playMusic) {
                    GameConfig.playMusic = true;
                    Main.midlet.playMusic(GameData.musicName, -1, GameConfig.musicVolume);
                } else if (Main.volumeControl != null) {
                    Main.volumeControl.setLevel(GameConfig.musicVolume);
                }
            }
        }
    }

    /**
     * Stops the midlet's thread and clears the pending URL, then makes the platform request only
     * for a non-null URL. The app is destroyed afterwards even when the request throws.
     */
    private static void openUrl(String url) {
        Main.midlet.stopThread();
        Game.instance.pendingUrl = null;
        try {
            if (url != null) Main.midlet.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Main.midlet.destroyApp(true);
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }
}
