/*
 * Runs the dialog strip along the bottom of the screen. It shows either a sequence of messages
 * from texts, revealed a few pixels at a time and paged two lines at once, or a list of choices. A
 * message of the form "speakerId.message" also gets a face image, a name prefix and a speech
 * marker over the speaking map actor. Callers fill texts or choices, set mode and active, and call
 * loadCurrentText before text mode renders, because render reads textLayout unchecked. render
 * advances the reveal each frame, and handleKey pages, advances texts and calls
 * Game.session.closeDialog once the last text or a choice is confirmed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox {
   boolean active;
   String[] texts;
   /**
    * Index into texts of the message on show; loadCurrentText reads it and FIRE in handleKey
    * advances it.
    */
   byte textIndex;
   private String name;
   String[] choices;
   private byte choiceIndex;
   /**
    * MODE_TEXT or MODE_CHOICE. render and handleKey draw and act only for these two values.
    */
   byte mode;
   private static byte MODE_TEXT = 0;
   static byte MODE_CHOICE = 1;
   private short boxWidth;
   private short boxHeight;
   private short textWidth;
   private short textHeight;
   private short border = 8;
   private short paddingY = 8;
   private TextBox textLayout;
   private byte lineCount;
   /**
    * Lines per page, fixed at 2 by the constructor. The box height, the page steps and the choice
    * window all derive from it.
    */
   private byte visibleLines;
   /**
    * First layout line of the current page; paging moves it in steps of visibleLines.
    */
   private byte topLine;
   private boolean drawArrowUp;
   private boolean drawArrowDown;
   static Image arrowImage;
   private Animation cursor;
   private Image faceImage;
   /**
    * Reveal position: lines before curLine are drawn whole, curLine is clipped to curOffset
    * pixels, and later lines are not drawn at all.
    */
   private byte curLine;
   private short curOffset;
   private byte lineHeight = 18;
   private boolean plainText;
   short speakerId;
   private Image cornerImage;
   /**
    * First choice shown in the two-row window; render moves it so that choiceIndex stays visible.
    */
   private byte choiceTop = 0;
   /**
    * True while the reveal in render still has text to uncover.
    */
   private boolean scrolling;

   public DialogBox() {
      // Line height is the font height plus 3, but never under 18: a 12-pixel font gives 18 and a
      // 20-pixel font gives 23.
      this.lineHeight = (byte)(TextUtil.fontHeight + 3);
      if (this.lineHeight < 18) {
         this.lineHeight = 18;
      }

      this.visibleLines = 2;
      // Two lines plus a border of 8 above and below: with lineHeight 18 the box is 52 pixels
      // tall.
      this.boxHeight = (short)(this.visibleLines * this.lineHeight + (this.border << 1));
      this.boxWidth = Game.instance.screenWidth;
      this.textWidth = (short)(this.boxWidth - (this.border << 1));
      this.textHeight = (short)(this.visibleLines * this.lineHeight);
      // The field is static, so the first instance loads the arrow image and later instances share
      // it.
      if (arrowImage == null) {
         arrowImage = ImageLoader.load("/sys/arrow11.png", 0);
      }

      if (this.cursor == null) {
         this.cursor = new Animation();
         this.cursor.load("/sys/anjian01.av", "/sys/pics", 0);
      }

      if (this.cornerImage == null) {
         this.cornerImage = ImageLoader.load("/sys/jt8.png", 0);
      }

   }

   /**
    * Closes the box and returns it to text mode at the first text and the first choice, hiding the
    * marker over the speaker.
    */
   public final void reset() {
      this.active = false;
      this.textIndex = 0;
      this.choiceIndex = 0;
      this.mode = MODE_TEXT;
      if (Game.session.speechMarker != null) {
         Game.session.speechMarker.visible = false;
      }

      // The script runner is put into state 3 only when it is not already active.
      if (!Game.session.field.scriptRunner.active) {
         Game.session.field.scriptRunner.setState(3);
      }

      // While every cache flag is off, image cache group 0 is emptied on each close and on each
      // new text.
      if (GameConfig.cacheOff) {
         ImageLoader.clearCache(0);
      }

   }

   /**
    * Works in two steps. While the page is still revealing, a call snaps the reveal to the full
    * width of the page's last line, or of the text's last line if that comes first. Once the page
    * is complete, a call moves topLine one page forward if lines remain below it. Example: with 5
    * lines and topLine 0 fully shown, topLine becomes 2, then 4, then stays at 4 because that page
    * already holds the last line.
    */
   private void scrollDown() {
      if (this.curLine < this.topLine + this.visibleLines - 1 && this.curLine < this.lineCount - 1 || this.curOffset < this.textLayout.getLineWidth(this.curLine)) {
         this.curLine = (byte)(this.topLine + this.visibleLines - 1);
         if (this.curLine > this.lineCount - 1) {
            this.curLine = (byte)(this.lineCount - 1);
         }

         this.curOffset = this.textLayout.getLineWidth(this.curLine);
         return;
      }

      // Advances only if the current page does not already reach the last line.
      if (this.topLine + this.visibleLines - 1 < this.lineCount - 1) {
         this.topLine += this.visibleLines;
      }

      if (this.topLine > this.lineCount - 1) {
         this.topLine = (byte)(this.lineCount - 1);
      }

   }

   /**
    * Builds the layout for texts[textIndex] and restarts the reveal at the top. texts must hold a
    * non-null entry at textIndex, since the dot search runs on it directly.
    */
   public final void loadCurrentText() {
      if (GameConfig.cacheOff) {
         ImageLoader.clearCache(0);
      }

      String text = null;
      if (this.textIndex >= 0 && this.texts != null && this.textIndex < this.texts.length) {
         text = this.texts[this.textIndex];
      }

      this.name = null;
      this.faceImage = null;
      this.plainText = false;
      int dotIndex;
      // "id.message" belongs to a speaker; anything else is shown as plain text
      if ((dotIndex = text.indexOf(".")) != -1) {
         // Example: "12.Hello" gives speakerId 12 and message "Hello"; only the part before the
         // first dot is parsed as the id.
         this.speakerId = TextUtil.parseShort(text.substring(0, dotIndex));
         String message = text.substring(dotIndex + 1);
         short faceIndex = GameData.indexOfActor(this.speakerId);
         String facePath = null;
         if (faceIndex >= 0) {
            facePath = GameData.faceFiles[faceIndex];
            // A bare file name such as "a.png" is looked for under /face/, giving "/face/a.png"; a
            // value that contains any slash is used as given.
            if (facePath != null && facePath.indexOf("/") < 0) {
               facePath = "/face/" + facePath;
            }
         }

         if (facePath != null && !facePath.equals("")) {
            this.faceImage = ImageLoader.load(facePath, 0);
         }

         // Speaker id 1 takes the name of the first party member. Other speakers use the actor
         // name table when the actor is found; otherwise name stays null.
         if (this.speakerId == 1) {
            this.name = GameData.party[0].name;
         } else if (faceIndex >= 0) {
            this.name = GameData.actorNames[faceIndex];
         }

         // The name and a full-width colon are wrapped in the tag pair shown, ahead of the
         // message, and the whole string goes to the layout.
         text = "<0x160f92>" + this.name + "：</>" + message;
         MapActor speaker;
         if ((speaker = Game.session.findActor(this.speakerId)) != null && Game.session.speechMarker != null) {
            // The marker sits 6 pixels right of the actor's posX and 13 pixels below posY minus
            // the actor's height.
            short markerX = (short)(speaker.posX + 6);
            short markerY = (short)(speaker.posY - speaker.height + 13);
            Game.session.speechMarker.setPosition(markerX, markerY);
            Game.session.speechMarker.visible = true;
         }
      } else {
         this.plainText = true;
      }

      if (text != null) {
         // A fresh layout is made for each text at (border, 8) within the two-line text area.
         // lineCount keeps its line total for paging and arrow checks.
         this.textLayout = new TextBox();
         this.textLayout.setPosition(this.border, 8);
         this.textLayout.setSize(this.textWidth, this.textHeight);
         this.textLayout.addText(text, "\r\n", 2122);
         this.lineCount = (byte)this.textLayout.totalLines();
      }

      this.mode = MODE_TEXT;
      this.topLine = 0;
      this.curLine = this.topLine;
      this.curOffset = 0;
      this.scrolling = true;
   }

   /**
    * Draws nothing while inactive. In text mode it also moves the reveal forward, so text speed is
    * tied to the frame rate.
    */
   public final void render(Graphics graphics) {
      if (this.active) {
         // reveal the current line step by step every other frame
         if (Game.instance.frameCount % 2 == 0 && this.scrolling) {
            if (this.curOffset < this.textLayout.getLineWidth(this.curLine)) {
               // Each step uncovers one character width. When a line is full, the next line on the
               // same page starts at offset 0, but the reveal never moves onto the next page by
               // itself.
               this.curOffset += TextUtil.charWidth;
            } else if (this.curLine < this.topLine + this.visibleLines - 1 && this.curLine < this.lineCount - 1) {
               ++this.curLine;
               this.curOffset = 0;
            }

            // The reveal stops only once the last line of the whole text is fully uncovered.
            if (this.curLine >= this.lineCount - 1 && this.curOffset >= this.textLayout.getLineWidth(this.curLine)) {
               this.scrolling = false;
            }
         }

         // The box is bottom-aligned: a 320-pixel screen and a 52-pixel box put its top at 268.
         int boxY = Game.instance.screenHeight - this.boxHeight;
         MenuScreen.drawFramedBox(graphics, 0, boxY, Game.instance.screenWidth, this.boxHeight, 14060552);
         MenuScreen.drawBackdrop(graphics, 0, boxY, Game.instance.screenWidth, this.boxHeight, true, 2);
         // Anchor 40 is BOTTOM|RIGHT, so the corner image's bottom-right corner sits 15 pixels
         // from the right edge and 10 pixels above the box bottom.
         graphics.drawImage(this.cornerImage, Game.instance.screenWidth - 15, boxY + this.boxHeight - 10, 40);
         if (this.mode == MODE_TEXT) {
            if (this.faceImage != null) {
               // Anchor 36 is BOTTOM|LEFT, so the face stands on the box's top edge and rises
               // above it.
               graphics.drawImage(this.faceImage, 1, boxY, 36);
            }

            if (this.plainText) {
               graphics.setColor(16711680);
            } else {
               graphics.setColor(1321063);
            }

            short lineY = 0;

            for(byte line = this.topLine; line < this.topLine + this.visibleLines; ++line) {
               if (this.textLayout != null && line < this.textLayout.totalLines()) {
                  if (line < this.curLine) {
                     this.textLayout.drawLine(graphics, line, this.border, boxY + this.paddingY + lineY, 0);
                  } else if (line == this.curLine) {
                     short height = this.textLayout.getLineHeight(line);
                     // Clipping to curOffset pixels shows only the uncovered start of the reveal
                     // line. The clip is then reset to the full screen so later drawing is not
                     // cut.
                     graphics.setClip(this.border, boxY + this.paddingY + lineY, this.curOffset, height);
                     this.textLayout.drawLine(graphics, line, this.border, boxY + this.paddingY + lineY, 0);
                     graphics.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                  }

                  // Rows advance by the layout's own height for each line, not by lineHeight.
                  lineY += this.textLayout.getLineHeight(line);
               }
            }

            // The up arrow shows while earlier pages exist, and the down arrow shows while lines
            // remain below the current page.
            if (this.topLine > 0) {
               this.drawArrowUp = true;
            }

            if (this.topLine + this.visibleLines - 1 < this.lineCount - 1) {
               this.drawArrowDown = true;
            }

            if (this.topLine == 0) {
               this.drawArrowUp = false;
            }

            if (this.topLine + this.visibleLines - 1 >= this.lineCount - 1) {
               this.drawArrowDown = false;
            }

            if (this.drawArrowUp && arrowImage != null) {
               int arrowX = this.boxWidth / 2;
               // drawFrame gets the full image width and half its height, with index 0 here and 1
               // for the down arrow. Anchor 17 is HCENTER|TOP on the box's top edge, and anchor 33
               // below is HCENTER|BOTTOM on its bottom edge.
               TextUtil.drawFrame(graphics, arrowImage, arrowImage.getWidth(), arrowImage.getHeight() / 2, 0, arrowX, boxY, 17, 0);
            }

            if (this.drawArrowDown && arrowImage != null) {
               int arrowX = this.boxWidth / 2;
               int arrowY = boxY + this.boxHeight;
               TextUtil.drawFrame(graphics, arrowImage, arrowImage.getWidth(), arrowImage.getHeight() / 2, 1, arrowX, arrowY, 33, 0);
            }

            // The prompt animation appears only when the reveal has finished the page's last line
            // or the text's last line.
            if (this.cursor != null && this.textLayout != null && this.curOffset >= this.textLayout.getLineWidth(this.curLine) && (this.curLine == this.topLine + this.visibleLines - 1 || this.curLine == this.lineCount - 1)) {
               this.cursor.setPosition(Game.instance.screenWidth - 18, Game.instance.screenHeight - 5);
               this.cursor.draw(graphics);
               // The prompt advances one frame every third game frame.
               if (Game.instance.frameCount % 3 == 0) {
                  this.cursor.nextFrame(true);
               }
            }
         } else if (this.mode == MODE_CHOICE) {
            // The two-row window follows the selection: with choiceIndex 3 and choiceTop 0,
            // choiceTop becomes 2, and moving back to 1 sets it to 1.
            if (this.choiceIndex < this.choiceTop && this.choiceIndex >= 0) {
               this.choiceTop = this.choiceIndex;
            }

            if (this.choiceIndex > this.choiceTop + this.visibleLines - 1) {
               this.choiceTop = (byte)(this.choiceIndex - this.visibleLines + 1);
            }

            for(byte row = this.choiceTop; this.choices != null && row < this.choices.length && row < this.choiceTop + this.visibleLines; ++row) {
               if (row == this.choiceIndex) {
                  if (this.choices[row] != null) {
                     // Only the selected row uses the clipped scrolling draw, so long choices can
                     // still be read in full.
                     GameUi.drawScrollingTextClipped(graphics, this.choices[row], this.border, boxY + this.paddingY + (row - this.choiceTop) * this.lineHeight, Game.instance.screenWidth - 20, this.lineHeight + 2, 1, 1, 15169300, 7606791);
                  }
               } else if (this.choices[row] != null) {
                  graphics.setColor(1321063);
                  graphics.drawString(this.choices[row], this.border, boxY + this.paddingY + (row - this.choiceTop) * this.lineHeight, 20);
               }
            }

            if (this.choices.length > this.visibleLines) {
               // Thumb size and position are given in percent: with 5 choices and choiceTop 2, the
               // thumb is 40 and the position is 2*100/3 = 66.
               GameUi.drawGauge(graphics, Game.instance.getWidth() - this.border, boxY + this.paddingY, this.textHeight, ItemMenu.scrollTrackColor, ItemMenu.scrollThumbColor, this.visibleLines * 100 / this.choices.length, this.choiceTop * 100 / (this.choices.length - this.visibleLines), 3);
            }
         }

      }
   }

   /**
    * Only DOWN, UP and FIRE act. FIRE ends in closeDialog when the last text is confirmed or a
    * choice is picked.
    */
   public final void handleKey(int key) {
      if (this.mode == MODE_TEXT) {
         if (key == Canvas.DOWN) {
            this.scrollDown();
            return;
         }

         if (key == Canvas.UP) {
            // UP moves back one page, and moving back from page 0 stays at 0.
            this.topLine -= this.visibleLines;
            if (this.topLine < 0) {
               this.topLine = 0;
            }

            return;
         }

         if (key != Canvas.FIRE) {
            return;
         }

         // The text counts as done when its last line is on this page and the reveal line is fully
         // uncovered; before that, FIRE works like DOWN.
         boolean pageDone = this.topLine + this.visibleLines - 1 >= this.lineCount - 1 && this.curOffset >= this.textLayout.getLineWidth(this.curLine);
         if (!pageDone) {
            this.scrollDown();
            return;
         }

         if (this.textIndex < this.texts.length - 1) {
            // Even on the last page, if the reveal has not reached the last line, this FIRE snaps
            // the reveal to the page end and stops it, and the next FIRE moves on.
            if (this.curLine < this.topLine + this.visibleLines - 1 && this.curLine < this.lineCount - 1 || this.curOffset < this.textLayout.getLineWidth(this.curLine)) {
               this.curLine = (byte)(this.topLine + this.visibleLines - 1);
               if (this.curLine > this.lineCount - 1) {
                  this.curLine = (byte)(this.lineCount - 1);
               }

               this.curOffset = this.textLayout.getLineWidth(this.curLine);
               this.scrolling = false;
               return;
            }

            if (this.textIndex < this.texts.length - 1) {
               // Moves to the next message and rebuilds the layout from its first line.
               ++this.textIndex;
               if (this.textIndex > this.texts.length - 1) {
                  this.textIndex = (byte)(this.texts.length - 1);
               }

               this.topLine = 0;
               this.loadCurrentText();
            }

            // Returns without closing; only FIRE on the last text falls through to closeDialog.
            return;
         }
      } else if (this.mode == MODE_CHOICE) {
         if (key == Canvas.DOWN) {
            // Choices wrap around: DOWN on the last of 3 goes to 0, and UP on 0 goes to 2.
            if (this.choiceIndex < this.choices.length - 1) {
               ++this.choiceIndex;
            } else {
               this.choiceIndex = 0;
            }

            return;
         }

         if (key == Canvas.UP) {
            if (this.choiceIndex > 0) {
               --this.choiceIndex;
            } else {
               this.choiceIndex = (byte)(this.choices.length - 1);
            }

            return;
         }

         if (key != Canvas.FIRE) {
            return;
         }

         if (Game.session.field.scriptRunner != null) {
            // The chosen string itself, not its index, is handed to the script runner.
            Game.session.field.scriptRunner.selectChoice(this.choices[this.choiceIndex]);
         }
      } else {
         return;
      }

      Game.session.closeDialog();
   }
}
