/*
 * Plays a chapter intro screen described in a text file. loadChapter pulls the
 * "chapterN:"…"chapterNEnd" block and loads what it names: title bytes, a background image, an
 * optional .av animation, wrapped text lines and snow, then starts the music. paint runs each
 * frame and both draws and moves the state: it shifts the background every second frame, times
 * white flashes by wall clock, steps the animation and scrolls the text upward. handleKey reads
 * the same scroll position to decide when the reader may leave. advance then uses the nextScene
 * array to switch scene and clears effects and the image cache.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChapterScene {

    private int bgColor;
    private String title;
    private byte[] titleBytes;
    private Image contentImage;
    private byte moveType;
    private Animation avPlayer;
    private short[] avPos;  // av 绘制坐标
    private byte otherMoveType;
    // contentPos: {x, y, width, height}
    private short[] contentRect;
    /**
     * Starts at the bottom edge of contentRect so the first line enters from below; paint lowers
     * it every second frame and keeps no lower limit.
     */
    private short contentBottom;  // 内容底部 Y 坐标（动态计算）
    private int contentColor;
    private byte scrollStep = 1;  // 每 2 帧滚动 1 像素
    /**
     * Added to scrollStep on each even frame: 0 normally, 5 while DOWN or FIRE is held, so the
     * text moves 1 or 6 pixels per two frames.
     */
    private byte keyScroll;       // 按键加速滚动
    private String[] lines;
    private byte contentShowType;
    private int textColor = 10279673;
    private int shadowColor = 1720147;
    private short[] nextScene;  // 下一场景索引
    private SnowEffect snowEffect;  // 雪花效果实例
    private boolean titleShown = true;  // 标题是否已显示
    /**
     * Made 2 smaller on each even frame when moveType is 1; paint wraps it with a modulo of twice
     * the image width, so it never needs resetting.
     */
    private int scrollX;  // 背景横向滚动位置
    /**
     * Starts at 0, so the first paint sees a huge elapsed time and resets it; the first flash
     * therefore comes about 3 seconds after the scene starts.
     */
    private long lastFlashTime;  // 闪光上次触发时间
    private long now;

    /**
     * content is a resource path and is replaced by the text it names before the search; chapter 3
     * searches between "chapter3:" and "chapter3End". Music is stopped first, so a false return
     * leaves the scene silent.
     */
    public final boolean loadChapter(String content, int chapter) {
        Main.midlet.stopMusic();
        GodWeaponUtil.resetVignette();
        if (GameConfig.cacheOff) {
            ImageLoader.clearCache(0);
        }
        String chapterContent = TextUtil.extractSection(
                content = TextUtil.readText(content),
                "chapter" + chapter + ":",
                "chapter" + chapter + "End");
        if (chapterContent != null) {
            String music = TextUtil.getString(chapterContent, "music");
            this.bgColor = TextUtil.parseColor(TextUtil.getString(chapterContent, "bgColor"));
            this.title = TextUtil.getString(chapterContent, "title");
            // 加载标题图片
            if (title != null && (title.endsWith(".png") || title.endsWith(".gf"))) {
                this.titleBytes = ImageLoader.loadBytes(title, 1);
            }
            TextUtil.getShort(chapterContent, "titleY");
            TextUtil.getString(chapterContent, "subtitle");
            TextUtil.getShort(chapterContent, "subtitleY");
            TextUtil.getColor(chapterContent, "titleCor");
            TextUtil.getColor(chapterContent, "subtitleCor");
            String contentImg = TextUtil.getString(chapterContent, "contentImg");
            TextUtil.getShorts(chapterContent, "contentImgPos");
            this.moveType = TextUtil.getByte(chapterContent, "move");
            this.otherMoveType = TextUtil.getByte(chapterContent, "otherMoveType");
            // 加载 content
            if (contentImg != null && !contentImg.equals("")) {
                // Names ending in .map are built by TextUtil.loadMap; any other non-empty name is
                // loaded as a plain image.
                if (contentImg.endsWith(".map")) {
                    this.contentImage = TextUtil.loadMap(contentImg);
                } else {
                    this.contentImage = ImageLoader.load(contentImg, 0);
                }
            }
            String avFile = TextUtil.getString(chapterContent, "av");
            // When an .av file is given, avPos must hold at least x and y, since both are read to
            // place the animation.
            this.avPos = TextUtil.getShorts(chapterContent, "avPos");
            if (avFile != null && !avFile.equals("") && avFile.endsWith(".av")) {
                this.avPlayer = new Animation();
                String avImgPath = null;
                // The picture folder is the .av file's own folder plus "pics": "/av/intro.av"
                // gives "/av/pics". A name with no slash leaves the path null.
                if (avFile.indexOf("/") >= 0) {
                    String avDir = avFile.substring(0, avFile.lastIndexOf('/') + 1);
                    avImgPath = avDir + "pics";
                }
                this.avPlayer.load(avFile, avImgPath, 0);
                this.avPlayer.setPosition(this.avPos[0], this.avPos[1]);
                this.avPlayer.setMode(3);
            }
            String contentText = TextUtil.extractSection(chapterContent, "content:", "contentEnd");
            short[] contentPos = TextUtil.getShorts(chapterContent, "contentPos");
            this.nextScene = TextUtil.getShorts(chapterContent, "nextScene");
            this.contentShowType = TextUtil.getByte(chapterContent, "contentShowType");
            this.contentColor = TextUtil.parseColor(TextUtil.getString(chapterContent, "contentColor"));
            if (this.contentShowType != 2) {  // 非 2 时排版滚动文本
                if (contentPos != null) {
                    // More than two entries are used as the full rect. With only x and y, the
                    // right margin mirrors the left one and the height ends one font line above
                    // the screen bottom. Example: a 240x320 screen, a 16 px font and {10,20} give
                    // {10,20,220,284}.
                    if (contentPos.length > 2) {
                        this.contentRect = contentPos;
                    } else {
                        this.contentRect = new short[]{contentPos[0], contentPos[1], (short) (Game.instance.screenWidth - (contentPos[0] << 1)), (short) (Game.instance.screenHeight - TextUtil.fontHeight - contentPos[1])};
                    }
                } else {
                    this.contentRect = new short[]{10, 10, (short) (Game.instance.screenWidth - 20), (short) (Game.instance.screenHeight - TextUtil.fontHeight - 10)};
                }
                // In the example above this is 20 + 284 = 304, the bottom edge of the box.
                this.contentBottom = (short) (this.contentRect[1] + this.contentRect[3]);
                // Lines are broken to the rect width, so each drawn line fits between the clip
                // edges.
                lines = TextUtil.wrapText(contentText, "\r\n", this.contentRect[2]);
            }
            if (this.otherMoveType == 3) {
                this.snowEffect = new SnowEffect();
                // Scales 50 flakes by screen width: 240 px gives 50, and 176 px gives 36 after
                // integer division.
                int snowCount = 50 * Game.instance.screenWidth / 240;
                this.snowEffect.init(0, 0, Game.instance.screenWidth, Game.instance.screenHeight, snowCount);
            }
            Main.midlet.playMusic(music, -1, GameConfig.musicVolume);
            return true;
        }
        // 出错，清理缓存后返回 false
        if (GameConfig.cacheOff) {
            ImageLoader.clearCache(0);
        }
        return false;
    }

    /**
     * Draws in fixed layers: background color, image, flash, animation, text, then vignette,
     * petals or snow on top. Background, animation and text move only on even frameCount, so their
     * speed follows the frame rate.
     */
    public final void paint(Graphics g) {
        // 绘制背景色
        g.setColor(this.bgColor);
        g.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
        if (Game.instance.frameCount % 2 == 0 && this.moveType == 1) {
            this.scrollX -= 2;  // 背景向左移动
        }
        // 绘制背景图片
        if (this.contentImage != null) {
            // Java's % keeps the sign of scrollX, so the start x lies in (-2w, 0]. With w = 100
            // and scrollX = -30, the two copies land at -30 and 170. For moveType 1 the extra
            // region copies at 70 and 270 fill the gaps, so the strip keeps covering the screen as
            // it slides left.
            for (byte p = 0; p < 2; p++) {
                g.drawImage(this.contentImage, scrollX % (this.contentImage.getWidth() << 1) + (this.contentImage.getWidth() << 1) * p, 0, Graphics.LEFT | Graphics.TOP);
                if (this.moveType == 1) {
                    GameUi.drawImageRegion(g, this.contentImage, 0, 0, this.contentImage.getWidth(), this.contentImage.getHeight(), 0,
                            scrollX % (this.contentImage.getWidth() << 1) + contentImage.getWidth() + (contentImage.getWidth() << 1) * p, 0,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        if (this.otherMoveType == 3) {  // 闪光
            this.now = System.currentTimeMillis();
            // The time since lastFlashTime gives three 100 ms white fills at about 3.0, 3.2 and
            // 3.4 seconds; the cycle restarts once 3.5 seconds have passed.
            if (this.now - this.lastFlashTime > 3000 && this.now - this.lastFlashTime < 3100) {
                g.setColor(16777215);
                g.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
            } else if (this.now - this.lastFlashTime >= 3200 && this.now - this.lastFlashTime < 3300) {
                g.setColor(16777215);
                g.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
            } else if (this.now - this.lastFlashTime >= 3400 && this.now - this.lastFlashTime < 3500) {
                g.setColor(16777215);
                g.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
            } else if (this.now - this.lastFlashTime >= 3500) {
                this.lastFlashTime = this.now;
            }
        }
        if (this.avPlayer != null) {  // 有 av 则每 2 帧推进一次
            this.avPlayer.draw(g);
            if (Game.instance.frameCount % 2 == 0) {
                this.avPlayer.nextFrame(true);
            }
        }
        // 有标题且标题已显示，或者无标题
        if ((titleBytes != null && titleShown || titleBytes == null) && contentShowType != 2) {
            // Type 1 is the scrolling text. Any other type except 2 still has its lines wrapped,
            // but only the skip label is drawn.
            if (contentShowType == 1) {
                // 若存在内容 lines[] 和内容矩形 contentRect[]
                if (lines != null && contentRect != null) {
                    // 按住 6 或 8 键时加速滚动
                    if (TextUtil.contains(Game.instance.keyState, Canvas.DOWN) || TextUtil.contains(Game.instance.keyState, Canvas.FIRE)) {
                        this.keyScroll = 5;
                    } else {
                        this.keyScroll = 0;
                    }
                    // 裁剪区左右各扩 5 像素
                    g.setClip(contentRect[0] - 5, contentRect[1], contentRect[2] + 10, contentRect[3]);
                    short yPos = 0;
                    g.setColor(contentColor);
                    for (int i = 0; lines != null && i < lines.length; i++) {
                        // 文本行y坐标 = contentBottom + (charHeight + 2) * i
                        if (yPos + contentBottom > contentRect[1] - (TextUtil.fontHeight + 2) && yPos + contentBottom < contentRect[1] + contentRect[3] + (TextUtil.fontHeight + 2)) {
                            // The flag picks outlined text with shadowColor or plain text in
                            // textColor.
                            if (GameConfig.useEnemyFlash) {
                                TextUtil.drawOutlinedString(g, lines[i], contentRect[0], contentBottom + (TextUtil.fontHeight + 2) * i, textColor, shadowColor, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.setColor(textColor);
                                g.drawString(lines[i], contentRect[0], contentBottom + (TextUtil.fontHeight + 2) * i, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        yPos += TextUtil.fontHeight + 2;
                    }
                    // Restores the full-screen clip so the labels and overlays drawn below are not
                    // cut to the text box.
                    g.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                    if (Game.instance.frameCount % 2 == 0) {
                        contentBottom -= (scrollStep + keyScroll);
                    }
                    // 说明滚到最后了，否则一直显示跳过
                    if (contentBottom < contentRect[1] - lines.length * (TextUtil.fontHeight + 2)) {  // 滚动到底部
                        TextUtil.drawOutlinedString(g, "按确定键继续", Game.instance.getWidth() / 2, Game.instance.getHeight() - 2,
                                16731392, 16777215, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        TextUtil.drawOutlinedString(g, "跳过", Game.instance.getWidth() - 2, Game.instance.getHeight() - 2,
                                16731392, 16777215, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
            } else {
                TextUtil.drawOutlinedString(g, "跳过", Game.instance.getWidth() - 2, Game.instance.getHeight() - 2,
                        16731392, 16777215, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        // Drawn after the text, so these effects lie over it.
        if (this.otherMoveType == 1) {  // 渐晕
            GodWeaponUtil.drawVignette(g, -5, -5, Game.instance.screenWidth + 10, Game.instance.screenHeight + 10, 40, 1, 2);
        } else if (this.otherMoveType == 2) {
            MainMenuCanvas.drawPetals(g, 0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
        }
        // 绘制雪花效果
        if (this.snowEffect != null && this.otherMoveType == 3) {
            this.snowEffect.paint(g);
        }
    }

    /**
     * Leaving depends on contentShowType. Type 2 advances on KEY_BACK when it is not FIRE. Type 1
     * advances on KEY_BACK at any time, or on FIRE only after the text has fully scrolled. Any
     * other type advances on KEY_BACK. Type 1 also needs lines and contentRect.
     */
    public final void handleKey(int key) {
        if (this.contentShowType == 2) {
            if (key != Canvas.FIRE && key == KeyCodes.KEY_BACK) {
                this.advance();
                return;
            }
        } else if (this.contentShowType == 1) {
            if (lines != null && contentRect != null) {
                if (key == Canvas.FIRE) {
                    // FIRE is ignored until the same end threshold that paint uses to show the
                    // continue prompt.
                    if (contentBottom < contentRect[1] - lines.length * (TextUtil.fontHeight + 2)) {
                        this.advance();
                        return;
                    }
                } else if (key == KeyCodes.KEY_BACK) {
                    this.advance();
                    return;
                }
            }
        } else {
            if (key == KeyCodes.KEY_BACK) {
                this.advance();
            }
        }
    }

    /**
     * If nextScene[0] is 1, applyNextScene starts scene [1] with byte [2] and session.chapterScene
     * is cleared. If it is 2, enterScene gets [1]. Other values switch no scene. A null nextScene
     * only reaches applyNextScene. Vignette, petals and cache are cleared in every case.
     */
    private void advance() {// 跳转到下一个场景
        if (nextScene != null) {
            if (this.nextScene[0] == 1) {
                applyNextScene();  // 根据 nextScene 进入相应场景
                Game.session.chapterScene = null;
            } else if (this.nextScene[0] == 2) {  // 设置下一场景
                Game.session.enterScene((byte) this.nextScene[1]);
            }
        } else {
            applyNextScene();  // 根据 nextScene 进入相应场景
        }
        GodWeaponUtil.resetVignette();
        MainMenuCanvas.clearPetals();
        if (GameConfig.cacheOff) {
            ImageLoader.clearCache(0);
        }
    }

    /**
     * Starting a scene needs at least three entries, with enteringScene set before startScene.
     * With fewer entries or null, only the dialog box mode is reset.
     */
    private void applyNextScene() {
        if (this.nextScene != null && this.nextScene.length >= 3) {
            Game.session.enteringScene = true;
            Game.session.startScene(this.nextScene[1], (byte) this.nextScene[2]);
        }
        if (Game.session.dialogBox != null) {
            Game.session.dialogBox.mode = 0;
        }
    }
}
