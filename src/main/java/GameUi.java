/*
 * Static drawing and utility helpers for a javax.microedition.lcdui game screen. They draw image
 * regions, a sprite-framed vertical scroll bar, text that scrolls inside a clipped box, arrow
 * icons with a bottom bar, and digit sprites, alongside small array and number helpers. State
 * persists between calls: per-slot scroll offsets and pause counters are grown on demand and
 * cleared by resetScrollState. Image sheets load on first use and are dropped by releaseSheets,
 * and sliced sheets are cached per image. Scrolling text moves one step per draw call. Font and
 * text helpers come from the TextUtil superclass.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUi extends TextUtil {
    /**
     * Image regions are drawn only while this is 1.
     */
    public static byte drawMode = 1;
    static Image dialogArrows;
    static short itemGap = 8;
    static Image frameSheet;
    /**
     * Per-slot scroll state, indexed by slot - 1: pixel offsets for single-line and multi-line
     * text, plus a pause counter and its limit (15 when created), both shared by the two offset
     * arrays.
     */
    private static short[] scrollOffsetsH;
    private static short[] scrollOffsetsV;
    private static short[] scrollPauses;
    private static short[] scrollPauseMax;
    static int barRectX;
    static int barRectY;
    static int barRectWidth;
    static int barRectHeight;
    static byte iconSize = 18;
    static byte barHeight = 14;
    static byte barMargin = 5;
    static byte hudWidth = 18;
    static byte hudHeight = 14;
    static Image sheetSz2;
    static Image sheetW12;
    static Image sheetW11;
    static Image sheetNum04;
    static Image sheetW13;
    static Image sheetW34;
    /**
     * Set by loadSheet: the frame width is the image width divided by that sheet's frame count,
     * and the height is the full image height.
     */
    static byte sz2FrameWidth;
    static byte w12FrameWidth;
    static byte w11FrameWidth;
    static byte num04FrameWidth;
    static byte w13FrameWidth;
    static byte w34FrameWidth;
    static byte sz2FrameHeight;
    static byte w12FrameHeight;
    static byte w11FrameHeight;
    static byte num04FrameHeight;
    static byte w13FrameHeight;
    static byte w34FrameHeight;
    /**
     * Maps a sheet Image to the frames splitDigitImages cut from it, so each sheet is sliced once.
     */
    static Hashtable imageSliceCache = new Hashtable();

    public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        // Exceptions from drawRegion, such as a region outside the image, are printed and
        // swallowed, so one bad call does not end the paint.
        try {
            if (drawMode != 0 && drawMode == 1) {
                g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws a vertical scroll bar; visiblePercent is the thumb size and position the
     * thumb offset, both in percent.
     */
    public static void drawGauge(Graphics g, int x, int y, int height, int trackColor, int thumbColor, int visiblePercent, int position, int reserved) {
        int style = 3;
        // style is fixed at 3 above, so the framed bar is what gets drawn; a visiblePercent
        // outside 1..100 draws nothing.
        if (visiblePercent > 0 && visiblePercent <= 100) {
            if (style == 1) {
                g.setColor(trackColor);
                g.fillRect(x, y, 5, height);
                g.setColor(thumbColor);
                g.drawLine(x + 1, y + 2, x + 3, y + 2);
                g.drawLine(x + 2, y + 1, x + 2, y + 1);
                g.drawLine(x + 1, y + height - 3, x + 3, y + height - 3);
                g.drawLine(x + 2, y + height - 2, x + 2, y + height - 2);
                short trackLength = (short) (height - 8);
                short thumbLength = (short) (trackLength * visiblePercent / 100);
                if (thumbLength == 0) {
                    thumbLength = 1;
                }
                short freeLength = (short) (trackLength - thumbLength);
                g.fillRect(x + 1, y + 4 + (short) (freeLength * position / 100), 3, thumbLength);
                return;
            }
            if (style != 2 && style == 3) {
                // The sheet is loaded on the first call and drawn from the next one on.
                if (frameSheet == null) {
                    frameSheet = ImageLoader.load("/sys/xlt.png", -1);
                    return;
                }
                // The sheet holds five equal frames. Frames 0 and 2 cap the track ends and 1 and 3
                // cap the thumb ends, anchored top-left (20) and bottom-left (36).
                byte frameWidth = (byte) (frameSheet.getWidth() / 5);
                byte frameHeight = (byte) frameSheet.getHeight();
                g.setColor(5582599);
                g.drawRoundRect(x, y, frameWidth - 1, height - 1, 6, 6);
                g.setColor(14451759);
                g.drawRoundRect(x + 1, y + 1, frameWidth - 2 - 1, height - 2 - 1, 6, 6);
                g.setColor(16777164);
                g.drawRoundRect(x + 2, y + 2, frameWidth - 4 - 1, height - 4 - 1, 6, 6);
                g.setColor(4926476);
                g.fillRect(x + 3, y + 3, frameWidth - 6, height - 6);
                drawFrame(g, frameSheet, frameWidth, frameHeight, 0, x, y, 20, 0);
                drawFrame(g, frameSheet, frameWidth, frameHeight, 2, x, y + height, 36, 0);
                short trackLength = (short) height;
                short thumbLength = (short) (trackLength * visiblePercent / 100);
                // The thumb is at least 24 px long. With height 120, visiblePercent 50 and
                // position 50, it is 60 px long and starts 30 px below y.
                if (thumbLength < 24) {
                    thumbLength = 24;
                }
                short freeLength = (short) (trackLength - thumbLength);
                int thumbTop = y + (short) (freeLength * position / 100);
                // The thumb body starts frameHeight - 2 px below the thumb top, past its cap, and
                // is shortened by the same amount.
                int bodyY = thumbTop + (frameHeight - 2);
                int bodyHeight = thumbLength - (frameHeight - 2);
                g.setColor(11311223);
                g.drawRect(x + 1, bodyY + 1, frameWidth - 2 - 1, bodyHeight - 2 - 1);
                g.setColor(7760212);
                g.drawRect(x + 2, bodyY + 2, frameWidth - 4 - 1, bodyHeight - 4 - 1);
                g.setColor(16777164);
                g.fillRect(x + 3, bodyY + 3, frameWidth - 6, bodyHeight - 6);
                drawFrame(g, frameSheet, frameWidth, frameHeight, 1, x, thumbTop, 20, 0);
                drawFrame(g, frameSheet, frameWidth, frameHeight, 3, x, thumbTop + thumbLength, 36, 0);
            }
        }
    }

    public static void drawScrollingText(Graphics g, String text, int x, int y, int width, int height, int reserved, int slot, int color) {
        drawScrollingTextClipped(g, text, x, y, width, height, slot, 0, color, 0);
    }

    /**
     * Slot counts from 1. A box tall enough for two or more font lines wraps and scrolls
     * vertically; otherwise one line scrolls sideways.
     */
    public static void drawScrollingTextClipped(Graphics g, String text, int x, int y, int w, int h, int slot, int scrollMode, int color, int outlineColor) {
        byte maxCharHeight = (byte) TextUtil.fontHeight;
        // The caller's clip is saved here and restored at the end, so later drawing is not
        // confined to this box.
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        if (GameConfig.debug) {
            g.setColor(16711680);
            g.drawRect(x, y, w, h);
        }
        g.setClip(x, y, w, h);
        short linesPerView = (short)(h / maxCharHeight);
        if (linesPerView > 1) {
            // Grow the per-slot scroll state so that this slot exists.
            if (scrollOffsetsV == null || slot >= scrollOffsetsV.length) {
                int missing = slot;
                if (scrollOffsetsV != null) {
                    missing = slot - scrollOffsetsV.length;
                }

                for(int n = 0; n < missing; ++n) {
                    // The pause arrays grow here and in the horizontal branch, so they can be
                    // longer than either offset array.
                    scrollOffsetsV = TextUtil.append(scrollOffsetsV, 0);
                    scrollPauses = TextUtil.append(scrollPauses, 0);
                    scrollPauseMax = TextUtil.append(scrollPauseMax, 15);
                }
            }

            if (scrollMode == 1) {
                x += 2;
                w -= 4;
            }

            String[] lines = TextUtil.wrapText(text, "\r\n", w);
            short totalRenderH = 0;

            int i;
            for(i = 0; i < lines.length; ++i) {
                if (totalRenderH + scrollOffsetsV[slot - 1] > -maxCharHeight && totalRenderH + scrollOffsetsV[slot - 1] < h + maxCharHeight) {
                    if (scrollMode == 0) {
                        g.setColor(color);
                        g.drawString(lines[i], x, y + scrollOffsetsV[slot - 1] + i * maxCharHeight, 20);
                    } else if (scrollMode == 1) {
                        TextUtil.drawOutlinedString(g, lines[i], x, y + scrollOffsetsV[slot - 1] + i * maxCharHeight, color, outlineColor, 20);
                    }
                }

                totalRenderH += maxCharHeight;
            }

            // While the text overflows, the slot waits scrollPauseMax calls and then moves up 1 px
            // per call. Once the bottom fits, the pause resets, it waits again, and the offset
            // jumps back to 0. Five 12 px lines in h = 40 wait 15 calls, move 20 calls to -20,
            // wait 15 calls, then restart.
            if (scrollOffsetsV[slot - 1] + maxCharHeight * lines.length > h) {
                if (scrollPauses[slot - 1] < scrollPauseMax[slot - 1]) {
                    ++scrollPauses[slot - 1];
                } else {
                    --scrollOffsetsV[slot - 1];
                    if (scrollOffsetsV[slot - 1] + maxCharHeight * lines.length <= h) {
                        scrollPauses[slot - 1] = 0;
                    }
                }
            } else if (scrollPauses[slot - 1] < scrollPauseMax[slot - 1]) {
                ++scrollPauses[slot - 1];
            } else if (scrollOffsetsV[slot - 1] < 0) {
                scrollOffsetsV[slot - 1] = 0;
                scrollPauses[slot - 1] = 0;
            }
        } else {
            if (scrollOffsetsH == null || slot >= scrollOffsetsH.length) {
                int missing = slot;
                if (scrollOffsetsH != null) {
                    missing = slot - scrollOffsetsH.length;
                }

                for(int n = 0; n < missing; ++n) {
                    scrollOffsetsH = TextUtil.append(scrollOffsetsH, 0);
                    scrollPauses = TextUtil.append(scrollPauses, 0);
                    scrollPauseMax = TextUtil.append(scrollPauseMax, 15);
                }
            }

            if (scrollMode == 1) {
                x += 2;
                w -= 4;
            }

            if (scrollMode == 0) {
                g.setColor(color);
                g.drawString(text, x + scrollOffsetsH[slot - 1], y, 20);
            } else {
                TextUtil.drawOutlinedString(g, text, x + scrollOffsetsH[slot - 1], y, color, outlineColor, 20);
            }

            // Runs the same wait, move, wait and reset cycle, measured by string width against w.
            if (scrollOffsetsH[slot - 1] + TextUtil.font.stringWidth(text) > w) {
                if (scrollPauses[slot - 1] < scrollPauseMax[slot - 1]) {
                    ++scrollPauses[slot - 1];
                } else {
                    --scrollOffsetsH[slot - 1];
                    if (scrollOffsetsH[slot - 1] + TextUtil.font.stringWidth(text) <= w) {
                        scrollPauses[slot - 1] = 0;
                    }
                }
            } else if (scrollPauses[slot - 1] < scrollPauseMax[slot - 1]) {
                ++scrollPauses[slot - 1];
            } else if (scrollOffsetsH[slot - 1] < 0) {
                scrollOffsetsH[slot - 1] = 0;
                scrollPauses[slot - 1] = 0;
            }
        }

        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * The next scrolling call rebuilds the state with offsets 0 and pauses 0.
     */
    public static void resetScrollState() {
        scrollOffsetsH = null;
        scrollOffsetsV = null;
        scrollPauses = null;
        scrollPauseMax = null;
    }

    public static void drawArrows(Graphics g, byte which, int leftX, int y, int rightX) {
        drawArrowsIf(g, which, leftX, y, rightX, true);
    }

    // which: 1 draws the left icon, 2 the right one, 3 both.
    public static void drawArrowsIf(Graphics g, byte which, int leftX, int y, int rightX, boolean visible) {
        // If loading yields null, nothing is drawn and the load is retried on the next call.
        if (dialogArrows == null) {
            dialogArrows = ImageLoader.load("/sys/yn.png", 0);
        }

        if (dialogArrows != null) {
            if (which == 1 || which == 3) {
                if (visible) {
                    // The left half of the sheet is the left icon, and its bottom-left corner
                    // (anchor 36) goes at leftX, y; the right half ends at rightX.
                    drawImageRegion(g, dialogArrows, 0, 0, dialogArrows.getWidth() / 2, dialogArrows.getHeight(), 0, leftX, y, 36);
                }
            }

            if (which == 2 || which == 3) {
                if (visible) {
                    drawImageRegion(g, dialogArrows, dialogArrows.getWidth() / 2, 0, dialogArrows.getWidth() / 2, dialogArrows.getHeight(), 0, rightX - dialogArrows.getWidth() / 2, y, 36);
                }
            }
        }

    }

    public static void drawStatusBar(Graphics g, byte which) {
        // The bar fills the space between the icons and always leaves iconSize on the right. On a
        // 240x320 screen with which = 3 it spans x 23, y 299, 194 wide and 16 high; with which = 2
        // it starts at x 5 and is 212 wide.
        drawArrows(g, which, barMargin, Game.instance.screenHeight - barMargin, Game.instance.screenWidth - barMargin);
        barRectX = barMargin;
        if (which == 1 || which == 3) {
            barRectX = barMargin + iconSize;
        }

        barRectY = Game.instance.screenHeight - barMargin - (barHeight + 2);
        barRectHeight = barHeight + 2;
        barRectWidth = Game.instance.screenWidth - barMargin - iconSize - barRectX;
        g.setColor(8597266);
        g.fillRect(barRectX, barRectY, barRectWidth, barRectHeight);
    }

    public static int randomInRange(int min, int max) {
        // Both ends are included: min 3 and max 5 take the value modulo 3 and add 3.
        return min + Math.abs(Game.random.nextInt()) % (max - min + 1);
    }

    /**
     * Each sheet id loads its image once, with frame counts 10, 13, 13, 13, 13 and 11. A failed
     * load leaves the field null, so a later call tries again.
     */
    public static void loadSheet(int sheet) {
        String extension = ".png";
        if (sheet == 1 && sheetSz2 == null && (sheetSz2 = ImageLoader.load("/sys/sz2" + extension, 0)) != null) {
            sz2FrameWidth = (byte)(sheetSz2.getWidth() / 10);
            sz2FrameHeight = (byte)sheetSz2.getHeight();
        }

        if (sheet == 2 && sheetW12 == null && (sheetW12 = ImageLoader.load("/sys/w12" + extension, 0)) != null) {
            w12FrameWidth = (byte)(sheetW12.getWidth() / 13);
            w12FrameHeight = (byte)sheetW12.getHeight();
        }

        if (sheet == 3 && sheetW11 == null && (sheetW11 = ImageLoader.load("/sys/w11" + extension, 0)) != null) {
            w11FrameWidth = (byte)(sheetW11.getWidth() / 13);
            w11FrameHeight = (byte)sheetW11.getHeight();
        }

        if (sheet == 4 && sheetNum04 == null && (sheetNum04 = ImageLoader.load("/sys/num04" + extension, 0)) != null) {
            num04FrameWidth = (byte)(sheetNum04.getWidth() / 13);
            num04FrameHeight = (byte)sheetNum04.getHeight();
        }

        if (sheet == 5 && sheetW13 == null && (sheetW13 = ImageLoader.load("/sys/w13" + extension, 0)) != null) {
            w13FrameWidth = (byte)(sheetW13.getWidth() / 13);
            w13FrameHeight = (byte)sheetW13.getHeight();
        }

        if (sheet == 6 && sheetW34 == null && (sheetW34 = ImageLoader.load("/sys/w34" + extension, 0)) != null) {
            w34FrameWidth = (byte)(sheetW34.getWidth() / 11);
            w34FrameHeight = (byte)sheetW34.getHeight();
        }

    }

    public static void releaseSheets() {
        // loadSheet reloads these on its next request; the frame sizes are kept.
        sheetW34 = null;
        sheetW13 = null;
        sheetNum04 = null;
        sheetW11 = null;
        sheetW12 = null;
        sheetSz2 = null;
    }

    public static String formatTime(long millis) {
        // Formats as hours:minutes:seconds without zero padding, so 3725000 ms gives 1:2:5.
        String result = "";
        millis /= 1000L;
        result = result + (short)(millis / 3600L) + ":";
        result = result + (byte)(millis % 3600L / 60L) + ":";
        result = result + (byte)(millis % 3600L % 60L);
        return result;
    }

    public static Animation[] appendItem(Animation[] items, Animation item) {
        // Returns a new array one longer with item last, or a one-element array for null, so
        // callers must keep the returned array.
        Animation[] grown;
        if (items == null) {
            Animation[] single = new Animation[1];
            single[0] = item;
            return single;
        } else {
            grown = new Animation[items.length + 1];
            System.arraycopy(items, 0, grown, 0, items.length);
            grown[grown.length - 1] = item;
            return grown;
        }
    }

    public static short[] computeOffsetPoint(int distance, int angle) {
        // Only one turn is removed, so 370 becomes 10.
        if (angle > 360) {
            angle -= 360;
        }

        // Converts polar to Cartesian and rounds to whole units. Distance 10 at 90 degrees turns
        // the angle into 6434; cos gives 0 and sin gives 4096, so the point is (0, 10).
        int offsetX = FixedMath.fixedMul(FixedMath.toFixed(distance), FixedMath.cos(FixedMath.toRadians(FixedMath.toFixed(angle))));
        int offsetY = FixedMath.fixedMul(FixedMath.toFixed(distance), FixedMath.sin(FixedMath.toRadians(FixedMath.toFixed(angle))));
        short[] point;
        (point = new short[2])[0] = (short)FixedMath.toInt(offsetX);
        point[1] = (short)FixedMath.toInt(offsetY);
        return point;
    }

    public static int proportion(int value, int max, int scale) {
        // Reaching max clamps to scale; 30 of 120 on a scale of 50 gives 1500 / 120 = 12.
        return value >= max ? scale : value * scale / max;
    }

    public static final short[][][] appendShortMatrix(short[][][] matrices, short[][] matrix) {
        short[][][] grown;
        if (matrices == null) {
            short[][][] single = new short[1][][];
            single[0] = matrix;
            return single;
        } else {
            grown = new short[matrices.length + 1][][];
            System.arraycopy(matrices, 0, grown, 0, matrices.length);
            grown[grown.length - 1] = matrix;
            return grown;
        }
    }

    public static Image[] splitDigitImages(int number, Image sheet, int frameWidth, int frameHeight) {
        Image[] frames;
        // The first call per sheet slices width / frameWidth frames; later calls reuse them,
        // whatever frameWidth they pass.
        if (!imageSliceCache.containsKey(sheet)) {
            frames = new Image[sheet.getWidth() / frameWidth];

            for(int n = 0; n < frames.length; ++n) {
                frames[n] = Image.createImage(sheet, n * frameWidth, 0, frameWidth, frameHeight, 0);
            }

            imageSliceCache.put(sheet, frames);
        } else {
            frames = (Image[])imageSliceCache.get(sheet);
        }

        String digits = String.valueOf(number);
        Image[] result = new Image[digits.length()];

        // Digits map to frames 0..9 and '-' (45 - 48 = -3) to frame 10, so -42 gives frames 10, 4,
        // 2.
        for(int n = 0; n < digits.length(); ++n) {
            byte digit = (byte)(digits.charAt(n) - 48);
            if (digit >= 0 && digit <= 9) {
                result[n] = frames[digit];
            } else if (digit == -3) {
                // minus sign
                result[n] = frames[10];
            }
        }

        return result;
    }

    public static short[] digitsToIndices(int number) {
        String digits = String.valueOf(number);
        short[] indices = new short[digits.length()];

        // Indices are 1-based: digits become 1..10 and '-' becomes 11, so -42 gives {11, 5, 3}.
        for(int n = 0; n < digits.length(); ++n) {
            byte digit = (byte)(digits.charAt(n) - 48);
            if (digit >= 0 && digit <= 9) {
                indices[n] = (short)(digit + 1);
            } else if (digit == -3) {
                // minus sign
                indices[n] = 11;
            }
        }

        return indices;
    }

    public static byte lookupByte(byte[][] table, int first, int second) {
        // Rows are {first, second, value}. The first matching row wins, and a null table or no
        // match gives 0.
        for(short row = 0; table != null && row < table.length; ++row) {
            if (table[row][0] == first && table[row][1] == second) {
                return table[row][2];
            }
        }

        return 0;
    }
}
