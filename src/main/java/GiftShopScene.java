/*
 * Shows a screen for buying spirit stones. loadGiftConfig reads per-purchase-count reward tiers
 * from /bin/gift.txt. showPanel fills a TextBox with the amount per purchase, the previewed tier
 * and the SMS details for actionCode. In state 1, LEFT and RIGHT cycle the previewed tier, and
 * FIRE either pages the panel or hands off to ItemShop.continueSms. onPurchaseResult decides
 * whether a purchase is complete; if so, grantReward adds stones, claims the tier reward for the
 * new purchase count and saves. State 3 draws only a waiting message.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GiftShopScene implements Page {

    byte state; // 1=menu, 3=waiting
    /**
     * One int table per tier; tier i comes from column 1 of row i in gift.txt and is the extra
     * reward for the (i+1)th purchase.
     */
    private int[][][] giftTiers;
    /**
     * Stays 10 until loadGiftConfig sets it to the number of rows; it bounds the tier wrap in
     * handleKey and the clamp in grantReward.
     */
    private byte tierCount = 10;
    private byte tierIndex;
    private String progressText;
    private TextBox panel;
    private short panelX;
    private short panelY;
    private short panelWidth;
    private short panelHeight;
    private byte titleY = 8;
    /**
     * Stones added per purchase, also shown in the panel text.
     */
    private int dailyReward = 100;
    /**
     * Read from ItemShop.itemTable[8][0] and passed to showSmsInfo and updateSmsCount to pick this
     * screen's SMS entry.
     */
    private byte actionCode;

    /**
     * The panel sits below a title band of titleY + font height + titleY and ends above the bottom
     * status line, with 3 px to spare. Example: 240x320, 16 px font, barMargin 4 give x 20, y 32,
     * width 200 and height 320 - 32 - 20 - 3 = 265.
     */
    public GiftShopScene() {
        this.panelX = 20;
        if (Game.instance.screenWidth <= 176) {
            this.panelX = 10;
        }
        this.panelY = (short) (this.titleY + TextUtil.fontHeight + this.titleY);
        this.panelWidth = (short) (Game.instance.screenWidth - (this.panelX << 1));
        this.panelHeight = (short) (Game.instance.screenHeight - this.panelY - (GameUi.barMargin + TextUtil.fontHeight) - 3);
        this.actionCode = ItemShop.itemTable[8][0];
    }

    public final void loadGiftConfig() {
        if (GameConfig.cacheOff) {
            ImageLoader.clearCache(0);
        }
        // Rows between "buymoney:" and "end" are split by tabs. Column 1 holds one tier's table,
        // split by "|" into rows and by "," into numbers.
        String[][] sections = TextUtil.parseSection(TextUtil.readText("/bin/gift.txt"), "buymoney:", "end", null, "\t");
        this.tierCount = (byte) sections.length;
        this.giftTiers = new int[this.tierCount][][];

        for (int i = 0; sections != null && i < sections.length; i++) {
            String tierData = sections[i][1];
            this.giftTiers[i] = GameUi.parseIntTable(tierData, "|", ",");
        }

        // The panel is built before state 1 is set, because paint in state 1 draws the panel
        // directly.
        this.showPanel(true);
        this.state = 1;
        if (GameConfig.cacheOff) {
            ImageLoader.clearCache(0);
        }
    }

    @Override // Page
    public final void paint(Graphics g) {
        MenuScreen.drawFramedBox(g, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight, 15977296);
        MenuScreen.drawBackdrop(g, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight, true, 2);
        if (state == 1) {
            if (!Game.instance.hudHidden) {
                // The arrow style shows whether the panel still has more to page (2) or is
                // finished (3), matching what FIRE will do.
                if (this.panel != null && !this.panel.isFinished()) {
                    GameUi.drawArrows(g, (byte) 2, GameUi.barMargin, Game.instance.screenHeight - GameUi.barMargin, Game.instance.screenWidth - GameUi.barMargin);
                } else {
                    GameUi.drawArrows(g, (byte) 3, GameUi.barMargin, Game.instance.screenHeight - GameUi.barMargin, Game.instance.screenWidth - GameUi.barMargin);
                }
            }
            g.setColor(255);
            g.drawString("购买灵石", Game.instance.screenWidth / 2, this.titleY, Graphics.HCENTER | Graphics.TOP);
            this.panel.paint(g);
            GameUi.drawScrollingText(g, "已购买灵石 " + ItemShop.bonusCounter + " 次，拥有灵石：" + GameData.spiritStones,
                    GameUi.iconSize + GameUi.barMargin, Game.instance.screenHeight - (GameUi.barMargin + TextUtil.fontHeight),
                    Game.instance.screenWidth - 2 * (GameUi.iconSize + GameUi.barMargin), TextUtil.fontHeight,
                    8, 1, 16711680);
        } else if (state == 3) {
            g.setColor(255);
            g.drawString("等待", Game.instance.screenWidth / 2, this.titleY, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0);
            g.drawString("请稍候…", Game.instance.screenWidth / 2, Game.instance.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Keys are handled only in state 1; in the waiting state they are dropped.
     */
    protected final void handleKey(int key) {
        if (state == 1) {
            // 返回
            if (key == KeyCodes.KEY_BACK) {
                // The sub scene is cleared only when the session is in scene 1, 2, 3, 4 or 6,
                // while the SMS fields are cleared for every scene.
                if (Game.session.sceneId == 6 || Game.session.sceneId == 3 ||
                        Game.session.sceneId == 2 || Game.session.sceneId == 1 ||
                        Game.session.sceneId == 4 ) {
                    Game.session.subScene = null;
                    Game.session.hasSubScene = false;
                }
                if (GameConfig.cacheOff) {
                    ImageLoader.clearCache(0);
                }
                ItemShop.currentSmsInfo = null;
                ItemShop.freeSmsPending = false;
                return;
            }
            // 命令键：购买
            if (key == Canvas.FIRE || key == KeyCodes.KEY_OK) {
                if (this.panel != null) {
                    // FIRE passes 6 to the panel until it reports finished; only then does it
                    // start a purchase through continueSms.
                    if (!this.panel.isFinished()) {
                        this.panel.handleKey(6);
                    } else {
                        ItemShop.continueSms(1, this);
                    }
                }
                return;
            }
            // 方向键：预览切换不同档位奖励
            if (key == Canvas.LEFT) {
                // Wraps at both ends: with 10 tiers, LEFT at 0 gives 9 and RIGHT at 9 gives 0.
                // Each press rebuilds the panel from scratch.
                if (this.tierIndex > 0) {
                    this.tierIndex--;  // 上一个档位
                } else {
                    this.tierIndex = (byte) (this.tierCount - 1);  // 循环到最后一个档位
                }
                this.showPanel(true);
                return;
            }
            if (key == Canvas.RIGHT) {
                if (this.tierIndex < this.tierCount - 1) {
                    this.tierIndex++;  // 下一个档位
                } else {
                    this.tierIndex = 0;  // 循环到第一个档位
                }
                this.showPanel(true);
                return;
            }
            if (this.panel != null) {
                this.panel.handleKey(key);
            }
        }
    }

    /**
     * 发放奖励
     */
    public final void grantReward() {
        int reward = this.dailyReward;
        GameData.spiritStones += reward;
        GameData.addCounter(9, reward);
        // A fresh panel replaces the preview, so the result text comes first; showPanel(false)
        // later appends the preview below it.
        this.panel = new TextBox();
        this.panel.setPosition(this.panelX, this.panelY);
        this.panel.setSize(this.panelWidth, this.panelHeight);
        ItemShop.bonusCounter++;
        this.panel.addText("已获得灵石 " + reward, null, 255);
        // bonusCounter is raised before the index is taken, so the first purchase claims tier 0.
        // Counts above tierCount reuse the last tier: with 10 tiers, the 12th purchase gets tier
        // 9.
        byte index = (byte) (ItemShop.bonusCounter - 1);
        // 超过配置序号
        if (ItemShop.bonusCounter > this.tierCount) {
            index = (byte) (this.tierCount - 1);
        }
        String[] lines;
        if (this.giftTiers != null && (lines = GiftRewards.parse(this.giftTiers[index])) != null) {
            GiftRewards.claimRewards(this.giftTiers[index]);
            this.panel.addText("另外已获得“累计购买 " + ItemShop.bonusCounter + " 次”的奖励如下：", null, 16711680);
            this.panel.addTexts(lines, null, 16711680);
        }
        // The shop state and record 0 are both saved before the success dialog, which names the
        // first record.
        ItemShop.saveState();
        GameData.saveRecord(0);
        Game.instance.showDialog("购买成功，已保存到第1个记录，谢谢支持！", (byte) 0, 0);
        this.panel.addText("是否继续购买？", null, 0);
        this.showPanel(false);
        this.state = 1;
    }

    /**
     * With preview true a new TextBox is made; with false the text is appended to the existing
     * panel, which must already be set. The tier shown is tierIndex, not the purchase count.
     */
    private void showPanel(boolean preview) {
        byte tier = this.tierIndex;
        String title;
        String[] rewards;
        if (preview) {
            this.panel = new TextBox();
            this.panel.setPosition(this.panelX, this.panelY);
            this.panel.setSize(this.panelWidth, this.panelHeight);
        }
        this.progressText = "累计购买 " + (tier + 1) + " 次";
        this.panel.addText("每次可获得灵石 " + dailyReward, null, 255);
        // The arrow image is loaded once and kept in a shared static for later screens.
        if (MainMenuCanvas.arrowImage == null) {
            MainMenuCanvas.arrowImage = ImageLoader.load("/sys/biao.png", 0);
        }
        this.panel.addImage(MainMenuCanvas.arrowImage, MainMenuCanvas.arrowImage.getWidth() / 2, MainMenuCanvas.arrowImage.getHeight(), 0);
        this.panel.addSpace(8); // 间隙
        this.panel.addText(this.progressText, 16711680);
        this.panel.addSpace(8); // 间隙
        this.panel.addImage(MainMenuCanvas.arrowImage, MainMenuCanvas.arrowImage.getWidth() / 2, MainMenuCanvas.arrowImage.getHeight(), 1);
        // layout runs after the header and again after the rewards and SMS info are added.
        this.panel.layout();
        if (this.giftTiers != null && (rewards = GiftRewards.parse(this.giftTiers[tier])) != null) {
            // The last tier covers every purchase count from tierCount upward, so its heading says
            // "or more".
            if (tier + 1 >= tierCount) {
                this.panel.addText("累计购买 " + tierCount + " 次以上（包括" + tierCount + "次）将获得以下奖励：", null, 16711680);
            } else {
                this.panel.addText("累计购买 " + (tier + 1) + " 次将获得以下奖励：", null, 16711680);
            }
            this.panel.addTexts(rewards, null, 16711680);
        }
        ItemShop.showSmsInfo(this.panel, this.actionCode);

        this.panel.layout();
    }

    /**
     * 处理计费结果
     */
    public final void onPurchaseResult(int result, String viewType) {
        // Result 0 is success; any other value returns to the menu with a failure message.
        if (result == 0) {
            // A pending free SMS only clears the flag and rebuilds the preview, granting nothing.
            if (ItemShop.freeSmsPending) {
                ItemShop.freeSmsPending = false;
                this.showPanel(true);
                this.state = 1;
                return;
            }
            if (ItemShop.currentSmsInfo != null) {
                // Every success adds field 7 to totalSpent and updates the SMS count. The reward
                // comes only when field 1 reaches field 8. Example: with field 8 at 2, a field 1
                // of 1 rebuilds the preview for another send, while 2 resets the records and calls
                // grantReward.
                byte required = TextUtil.parseByte(ItemShop.currentSmsInfo[8]);
                byte cost = TextUtil.parseByte(ItemShop.currentSmsInfo[7]);
                boolean claimed = false;
                ItemShop.totalSpent += cost;
                ItemShop.updateSmsCount(this.actionCode);
                byte currentTier = TextUtil.parseByte(ItemShop.currentSmsInfo[1]);
                if (currentTier >= required) {
                    claimed = true;
                } else {
                    this.showPanel(true);
                    this.state = 1;
                }
                if (claimed) {
                    ItemShop.resetSmsRecords();
                    this.grantReward();  // 发放奖励
                }
                ItemShop.saveState();
            }
        } else {
            this.state = 1;
            Game.instance.showMessage("购买失败", true);
        }
    }
}
