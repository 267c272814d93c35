/*
 * A full-screen canvas with three states: one product at a time with its image, blinking left and
 * right arrows and up to two selectable rows; pages of wrapped text; and a confirm screen with two
 * buttons. start launches a thread that blinks the arrows and repaints. paint draws according to
 * screenState and recounts itemCount, which keyPressed then uses to wrap the row selection. Keys
 * move between products and rows, switch states through setState, open the chosen URL through the
 * app, or stop the thread and hand control back. All product data comes from GameRegistry.instance
 * and its static fields.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class MenuScreen extends Canvas implements Runnable {
   private static short screenWidth = 240;
   private static short screenHeight = 320;
   private byte selectedGame = 0;
   private byte selectedItem = 0;
   /**
    * -1 until start; 0 is the product screen, 1 the wrapped text pages, 2 the confirm screen.
    */
   private byte screenState = -1;
   private int contentY = 0;
   private Font font = null;
   /**
    * True while an arrow is drawn shifted outward; set by the blink loop and the left and right
    * keys, and cleared by keyReleased.
    */
   private boolean arrowLeftActive = false;
   private boolean arrowRightActive = false;
   /**
    * URL chosen on the product screen, opened if the confirm screen's first button is picked.
    */
   private String pendingUrl = null;
   private static short rowHeight = 30;
   private static short padding = 5;
   private static short contentTop = 0;
   /**
    * 1-based index of the first wrapped line on a text page; pageSize is how many lines are drawn.
    */
   private byte pageStart = 1;
   private byte pageSize = 0;
   /**
    * Number of selectable rows drawn in the most recent state-0 frame; key navigation wraps with
    * it.
    */
   private byte itemCount = 0;
   private Vector lines = null;
   /**
    * The run loop keeps going only while this still refers to its own thread, so setting it to
    * null stops the loop.
    */
   private Thread thread = null;
   private int blinkCounter = 0;
   private int pauseCounter = 0;
   private boolean dirty = false;

   /**
    * Draws a selected row as an outer rectangle, a fill one pixel smaller on the right and bottom,
    * and a line one pixel below the top. With screenWidth 240 the bar starts at x 29 and is 182
    * wide, 11 pixels wider than the middle two-thirds on each side.
    */
   static void drawBar(Graphics graphics, int y) {
      graphics.setColor(0);
      graphics.fillRect(screenWidth / 6 - 11, y, screenWidth - screenWidth / 3 + 11 * 2, rowHeight);
      graphics.setColor(19855);
      graphics.fillRect(screenWidth / 6 - 11, y, screenWidth - screenWidth / 3 - 1 + 11 * 2, rowHeight - 1);
      graphics.setColor(7314887);
      graphics.drawLine(screenWidth / 6 - 11, y + 1, screenWidth / 6 + screenWidth - screenWidth / 3 - 2 + 11, y + 1);
   }

   /**
    * Draws a right-pointing triangle with its tip at (x, y): column x-step spans 2*step+1 pixels,
    * so the tallest column, 9 pixels, is at x-4.
    */
   static void drawPointer(Graphics graphics, int x, int y, int size) {
      for(int step = 0; step < 5; ++step) {
         graphics.setColor(16777215);
         graphics.drawLine(x - step, y - step, x - step, y + step);
      }

   }

   /**
    * Draws a left-pointing arrow with its tip at x: 11 columns widening to the right, then 9
    * columns shifted one pixel right in a second colour, so the first colour remains as a border.
    * When pressed, both layers move left by offset.
    */
   static void drawArrowLeft(Graphics graphics, int x, int y, int size, boolean pressed, int offset) {
      int step;
      for(step = 0; step <= 10; ++step) {
         graphics.setColor(19855);
         if(pressed) {
            graphics.drawLine(x + step - offset, y - step, x + step - offset, y + step);
         } else {
            graphics.drawLine(x + step, y - step, x + step, y + step);
         }
      }

      for(step = 0; step <= 8; ++step) {
         graphics.setColor(16777215);
         if(pressed) {
            graphics.drawLine(x + step - offset + 1, y - step, x + step - offset + 1, y + step);
         } else {
            graphics.drawLine(x + step + 1, y - step, x + step + 1, y + step);
         }
      }

   }

   /**
    * Mirror of drawArrowLeft: the tip is at x, the arrow widens to the left, and pressing moves it
    * right by offset.
    */
   static void drawArrowRight(Graphics graphics, int x, int y, int size, boolean pressed, int offset) {
      int step;
      for(step = 0; step <= 10; ++step) {
         graphics.setColor(19855);
         if(pressed) {
            graphics.drawLine(x - step + offset, y - step, x - step + offset, y + step);
         } else {
            graphics.drawLine(x - step, y - step, x - step, y + step);
         }
      }

      for(step = 0; step <= 8; ++step) {
         graphics.setColor(16777215);
         if(pressed) {
            graphics.drawLine(x - step + offset - 1, y - step, x - step + offset - 1, y + step);
         } else {
            graphics.drawLine(x - step - 1, y - step, x - step - 1, y + step);
         }
      }

   }

   /**
    * The thread starts before screenState becomes 0, so its earliest passes can see -1 and only
    * repaint. A failed start is printed, and the screen still configures itself.
    */
   public final void start() {
      try {
         this.thread = new Thread(this);
         this.thread.start();
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("Exception in Thread:").append(e).toString());
      }

      this.setFullScreenMode(true);
      screenWidth = 240;
      screenHeight = 320;
      // Content begins one header row plus padding below the top, which is 35 pixels with the
      // defaults.
      contentTop = (short)(rowHeight + padding);
      this.screenState = 0;
      // Font.getFont(0, 0, 8) requests the system face, plain style, small size.
      this.font = Font.getFont(0, 0, 8);
   }

   public final void run() {
      try {
         // In state 0, each pass where pauseCounter/2 is zero flips blinkCounter between 0 and 1.
         // One pass turns both arrows on and the next turns them off, and each such pass sleeps
         // 400 ms plus the 150 ms below, so a full on-off blink takes about 1.1 s.
         while (this.thread == Thread.currentThread()) {
            if (screenState == 0) {
               if (pauseCounter / 2 == 0) {
                  if (blinkCounter == 1) {
                     arrowRightActive = true;
                     arrowLeftActive = true;
                     blinkCounter = 0;
                  } else {
                     ++blinkCounter;
                     arrowRightActive = false;
                     arrowLeftActive = false;
                  }

                  Thread.sleep(400L);
               } else {
                  ++pauseCounter;
               }
            }

            this.repaint();
            Thread.sleep(150L);
         }
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("in run:").append(e).toString());
      }
   }

   public final void paint(Graphics graphics) {
      // Both are rebuilt on every frame, so itemCount ends equal to the number of selectable rows
      // just drawn.
      this.contentY = 0;
      this.itemCount = 0;

      try {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.setFont(this.font);
         graphics.setColor(19855);
         graphics.fillRect(0, 0, screenWidth, rowHeight);
         graphics.setColor(16777215);
         // Header title centred in the first row: anchor 1|16 is HCENTER|TOP, and y = (rowHeight -
         // fontHeight)/2 centres the text vertically.
         graphics.drawString(Item.texts[0], screenWidth / 2, (rowHeight - this.font.getHeight()) / 2, 1 | 16);
         switch(this.screenState) {
         case 0:
            // Each arrow sits a quarter of the free width in from its edge; a 120-pixel image
            // gives x 30 for the left arrow and 210 for the right. The vertical centre uses the
            // first product's image height for every product.
            graphics.drawImage(GameRegistry.instance.images[this.selectedGame], screenWidth / 2, contentTop, 1 | 16);
            if(this.arrowLeftActive && GameRegistry.productCount > 1) {
               drawArrowLeft(graphics, (screenWidth - GameRegistry.instance.images[this.selectedGame].getWidth()) / 4, contentTop + GameRegistry.instance.images[0].getHeight() / 2, 10, this.arrowLeftActive, 5);
            } else if(GameRegistry.productCount > 1) {
               drawArrowLeft(graphics, (screenWidth - GameRegistry.instance.images[this.selectedGame].getWidth()) / 4, contentTop + GameRegistry.instance.images[0].getHeight() / 2, 10, this.arrowLeftActive, 0);
            }

            if(this.arrowRightActive && GameRegistry.productCount > 1) {
               drawArrowRight(graphics, screenWidth - (screenWidth - GameRegistry.instance.images[this.selectedGame].getWidth()) / 4, contentTop + GameRegistry.instance.images[0].getHeight() / 2, 10, this.arrowRightActive, 5);
            } else if(GameRegistry.productCount > 1) {
               drawArrowRight(graphics, screenWidth - (screenWidth - GameRegistry.instance.images[this.selectedGame].getWidth()) / 4, contentTop + GameRegistry.instance.images[0].getHeight() / 2, 10, this.arrowRightActive, 0);
            }

            // Rows start below the first image's height plus padding. Button 0's label is drawn as
            // a plain title line, not as a selectable row.
            this.contentY = contentTop + GameRegistry.instance.images[0].getHeight() + padding;
            graphics.setColor(19855);
            graphics.drawString(this.getButtonLabel((byte)0), screenWidth / 2, this.contentY, 1 | 16);
            this.contentY += this.font.getHeight() + padding;
            // The buy row appears when mode is not 1 and the buy URI is non-empty; it takes index
            // 0.
            if(GameRegistry.instance.mode != 1 && GameRegistry.instance.buyUris[this.selectedGame] != null && !GameRegistry.instance.buyUris[this.selectedGame].equals("")) {
               ++this.itemCount;
               graphics.setColor(19855);
               if(this.selectedItem == 0) {
                  drawBar(graphics, this.contentY);
                  drawPointer(graphics, screenWidth / 2 - this.font.stringWidth(Item.texts[1]) / 2 - padding, this.contentY + rowHeight / 2, 5);
                  graphics.setColor(16773381);
               } else {
                  graphics.drawRect(screenWidth / 6 - 11, this.contentY, screenWidth - screenWidth / 3 + 11 * 2, rowHeight);
                  graphics.setColor(19855);
               }

               graphics.setFont(Font.getFont(0, 0, 8));
               graphics.drawString(Item.texts[1], screenWidth / 2, this.contentY + (rowHeight - this.font.getHeight()) / 2, 1 | 16);
               this.contentY += rowHeight + 3 + 3;
            }

            // The catalogue row is shown unless mode is 2 and the catalogue URI is empty. The
            // post-increment compares the selection with this row's index before counting it, so
            // the row is index 1 after a buy row and index 0 without one.
            if(GameRegistry.instance.mode != 2 || GameRegistry.instance.catUris[this.selectedGame] != null && !GameRegistry.instance.catUris[this.selectedGame].equals("")) {
               graphics.setColor(19855);
               if(this.selectedItem == this.itemCount++) {
                  drawBar(graphics, this.contentY);
                  drawPointer(graphics, screenWidth / 2 - this.font.stringWidth(this.getButtonLabel((byte)1)) / 2 - padding + 2, this.contentY + rowHeight / 2, 5);
                  graphics.setColor(16773381);
               } else {
                  graphics.drawRect(screenWidth / 6 - 11, this.contentY, screenWidth - screenWidth / 3 + 11 * 2, rowHeight);
                  graphics.setColor(19855);
               }

               graphics.setFont(Font.getFont(0, 0, 8));
               graphics.drawString(this.getButtonLabel((byte)1), screenWidth / 2, this.contentY + (rowHeight - this.font.getHeight()) / 2, 1 | 16);
               break;
            }
            break;
         case 1:
            graphics.setColor(19855);
            drawTextLines(graphics, contentTop);
            break;
         case 2:
            graphics.setColor(19855);
            // Confirm state: under the wrapped text, the fixed buttons texts[3] and texts[4] are
            // drawn and selected by selectedItem 0 and 1. Their outlines are narrower than the
            // product-screen rows.
            this.contentY = drawTextLines(graphics, contentTop);
            this.contentY += padding;
            if(this.selectedItem == 0) {
               drawBar(graphics, this.contentY);
               drawPointer(graphics, screenWidth / 2 - this.font.stringWidth(Item.texts[3]) / 2 - padding, this.contentY + rowHeight / 2, 5);
               graphics.setColor(16773381);
            } else {
               graphics.drawRect(screenWidth / 6, this.contentY, screenWidth - screenWidth / 3, rowHeight);
               graphics.setColor(19855);
            }

            graphics.setFont(Font.getFont(0, 0, 8));
            graphics.drawString(Item.texts[3], screenWidth / 2, this.contentY + (rowHeight - this.font.getHeight()) / 2, 1 | 16);
            this.contentY += rowHeight + 3 + 3;
            graphics.setColor(19855);
            if(this.selectedItem == 1) {
               drawBar(graphics, this.contentY);
               drawPointer(graphics, screenWidth / 2 - this.font.stringWidth(Item.texts[4]) / 2 - padding, this.contentY + rowHeight / 2, 5);
               graphics.setColor(16773381);
            } else {
               graphics.drawRect(screenWidth / 6, this.contentY, screenWidth - screenWidth / 3, rowHeight);
               graphics.setColor(19855);
            }

            graphics.setFont(Font.getFont(0, 0, 8));
            graphics.drawString(Item.texts[4], screenWidth / 2, this.contentY + (rowHeight - this.font.getHeight()) / 2, 1 | 16);
         }

         graphics.setColor(0);
         System.out.println(new StringBuffer().append("inside here 333 ").append(GameRegistry.instance.mode).append(" ").append(GameRegistry.instance.buyUris[this.selectedGame]).append(" b ").append(GameRegistry.instance.catUris[this.selectedGame]).append(" end ").append(this.screenState).toString());
         // The five alternatives reduce to three: the buy URI is non-empty, the catalogue URI is
         // non-empty, or mode is not 2. So the bottom-left label is hidden only when mode is 2
         // with both URIs empty, on the text pages, or when the product's link flag is false.
         if((GameRegistry.instance.mode != 2 && GameRegistry.instance.catUris[this.selectedGame] != null && !GameRegistry.instance.catUris[this.selectedGame].equals("") || GameRegistry.instance.mode == 2 && GameRegistry.instance.buyUris[this.selectedGame] != null && !GameRegistry.instance.buyUris[this.selectedGame].equals("") || GameRegistry.instance.mode == 2 && GameRegistry.instance.catUris[this.selectedGame] != null && !GameRegistry.instance.catUris[this.selectedGame].equals("") || GameRegistry.instance.mode != 2 && GameRegistry.instance.buyUris[this.selectedGame] != null && !GameRegistry.instance.buyUris[this.selectedGame].equals("") || GameRegistry.instance.mode != 2 && (GameRegistry.instance.buyUris[this.selectedGame] == null || GameRegistry.instance.buyUris[this.selectedGame].equals("")) && (GameRegistry.instance.catUris[this.selectedGame] == null || GameRegistry.instance.catUris[this.selectedGame].equals(""))) && this.screenState != 1 && GameRegistry.linkEnabled[this.selectedGame]) {
            graphics.drawString(Item.texts[10], 2, screenHeight, 32 | 4);
         }

         // Anchors 32|4 and 32|8 are BOTTOM|LEFT and BOTTOM|RIGHT at the bottom edge; this
         // right-hand label is drawn in every state.
         graphics.drawString(Item.texts[9], screenWidth - 2, screenHeight, 32 | 8);
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("Exception in run:").append(e).toString());
      }
   }

   /**
    * Draws up to pageSize lines starting at the 1-based pageStart, skips any past the end of
    * lines, and returns the y just below the last line drawn. Example: pageStart 1, pageSize 5 and
    * three lines draw all three and return top plus three font heights.
    */
   private short drawTextLines(Graphics graphics, short top) {
      short y = top;

      try {
         for(int line = this.pageStart; line < this.pageStart + this.pageSize; ++line) {
            if(this.lines != null && line <= this.lines.size()) {
               graphics.drawString((String)this.lines.elementAt(line - 1), screenWidth / 2, y, 1 | 16);
               y += (short)this.font.getHeight();
            }
         }
      } catch (Exception e) {
         ;
      }

      return y;
   }

   // Splits text into lines that fit maxWidth; "~!" marks a forced line break.
   private Vector wrapText(String text, int maxWidth) {
      // lineWidth starts at 10 as a margin, so a line closes once its words plus 10 reach
      // maxWidth. The appended "~!" ensures the last segment ends in a break. Example with a wide
      // maxWidth: "A B~!C" becomes "A B~!C~!", yields "A B" at the first break and "C" at the
      // second, and the empty remainder ends the loop without adding a line.
      String line = "";
      int lineWidth = 10;
      if(!text.endsWith("~!")) {
         text = new StringBuffer().append(text).append("~!").toString();
      }

      Vector result = new Vector();
      if(text != null && !text.equals("")) {
         while(text != null) {
            int lineDone = 0;
            String word;
            // Words keep their trailing space (32), and that space counts toward the width.
            if(text.indexOf(32) != -1) {
               word = text.substring(0, text.indexOf(32) + 1);
            } else {
               word = text;
            }

            // Reached once every break has been consumed; an empty or blank remainder ends the
            // loop.
            if(text.indexOf(32) == -1 && text.indexOf("~!") == -1) {
               lineDone = 1;
               if(text.trim().equals("")) {
                  text = null;
               } else if(line.equals("")) {
                  line = text;
                  text = null;
               }
            } else if(word.indexOf("~!") != -1) {
               String lastPart = text.substring(0, text.indexOf("~!"));
               lineWidth += this.font.stringWidth(lastPart);
               if(lineWidth < maxWidth || line.equals("")) {
                  line = new StringBuffer().append(line).append(lastPart).toString();
                  text = text.substring(text.indexOf("~!") + 2);
               }

               lineDone = 1;
            } else {
               lineWidth += this.font.stringWidth(word);
               // A word that overflows a non-empty line is not consumed: the line closes and the
               // word starts the next one. On an empty line a word is always accepted, even if it
               // is wider than maxWidth.
               if(lineWidth >= maxWidth && !line.equals("")) {
                  if(text.trim().equals("")) {
                     text = null;
                     lineDone = 1;
                  } else {
                     lineDone = 1;
                  }
               } else {
                  line = new StringBuffer().append(line).append(word).toString();
                  text = text.substring(text.indexOf(32) + 1);
               }
            }

            // A line is emitted unless it is empty and the text is finished, so a trailing break
            // adds no blank line.
            if(lineDone != 0 && (!line.equals("") || text != null)) {
               result.addElement(line);
               line = "";
               lineWidth = 10;
            }
         }

         return result;
      } else {
         return result;
      }
   }

   /**
    * Button 0 is the title line under the image and button 1 is the catalogue row; codes not
    * listed here get "".
    */
   private String getButtonLabel(byte button) {
      if(GameRegistry.instance.products[this.selectedGame].equals("TET")) {
         if(button == 0) {
            return Item.texts[11];
         }

         if(button == 1) {
            return Item.texts[0];
         }
      } else if(GameRegistry.instance.products[this.selectedGame].equals("SIM")) {
         if(button == 0) {
            return Item.texts[12];
         }

         if(button == 1) {
            return Item.texts[24];
         }
      } else if(GameRegistry.instance.products[this.selectedGame].equals("FFA")) {
         if(button == 0) {
            return Item.texts[13];
         }

         if(button == 1) {
            return Item.texts[22];
         }
      } else if(GameRegistry.instance.products[this.selectedGame].equals("NFS")) {
         if(button == 0) {
            return Item.texts[15];
         }

         if(button == 1) {
            return Item.texts[23];
         }
      } else if(GameRegistry.instance.products[this.selectedGame].equals("SMC")) {
         if(button == 0) {
            return Item.texts[16];
         }

         if(button == 1) {
            return Item.texts[0];
         }
      } else if(GameRegistry.instance.products[this.selectedGame].equals("BEJ")) {
         if(button == 0) {
            return Item.texts[14];
         }

         if(button == 1) {
            return Item.texts[21];
         }
      } else if(GameRegistry.instance.products[this.selectedGame].equals("FNR")) {
         if(button == 0) {
            return Item.texts[17];
         }

         if(button == 1) {
            return Item.texts[0];
         }
      }

      return "";
   }

   /**
    * Each state change restarts paging and selection and empties the old line list. States 1 and 2
    * then wrap texts[2] or texts[5] to the full screen width, in pages of five lines.
    */
   private void setState(byte state) {
      this.screenState = state;
      this.pageStart = 1;
      this.selectedItem = 0;
      if(this.lines != null) {
         this.lines.removeAllElements();
      }

      switch(this.screenState) {
      case 1:
         this.pageSize = 5;
         this.lines = this.wrapText(Item.texts[2], screenWidth);
         break;
      case 2:
         this.pageSize = 5;
         this.lines = this.wrapText(Item.texts[5], screenWidth);
         break;
      default:
         break;
      }

      this.repaint();
   }

   public final void keyPressed(int keyCode) {
      try {
         // Probe call: if getGameAction throws, the key is handled further only when it is raw
         // code -6 or -7.
         this.getGameAction(keyCode);
      } catch (Exception e) {
         if(keyCode != -6 && keyCode != -7) {
            return;
         }
      }

      byte action;
      // Raw codes -6, -7 and -8 become internal actions 102, 103 and 101. Otherwise the game
      // actions UP, DOWN, LEFT, RIGHT and FIRE (1, 6, 2, 5, 8) become actions 1 to 5.
      if(Math.abs(keyCode) == Math.abs(-6)) {
         action = 102;
      } else if(Math.abs(keyCode) == Math.abs(-7)) {
         action = 103;
      } else if(Math.abs(keyCode) == Math.abs(-8)) {
         action = 101;
      } else {
         int gameAction = Math.abs(this.getGameAction(keyCode));
         if(gameAction == Math.abs(1)) {
            action = 1;
         } else if(gameAction == Math.abs(6)) {
            action = 2;
         } else if(gameAction == Math.abs(2)) {
            action = 3;
         } else if(gameAction == Math.abs(5)) {
            action = 4;
         } else if(gameAction == Math.abs(8)) {
            action = 5;
         } else {
            action = 0;
         }
      }

      switch(action) {
      case 1:
         if(this.screenState == 0) {
            // Selection wraps: up from row 0 goes to itemCount-1, and down past the last row
            // returns to 0, so with itemCount 2, down from 1 gives 0. On the confirm screen, up
            // and down toggle between the two buttons.
            this.selectedItem = (byte)(this.selectedItem > 0?this.selectedItem - 1:this.itemCount - 1);
         } else if(this.screenState == 2) {
            if(this.selectedItem == 0) {
               this.selectedItem = 1;
            } else {
               this.selectedItem = 0;
            }
         }
         break;
      case 2:
         if(this.screenState == 0) {
            this.selectedItem = (byte)(this.selectedItem > this.itemCount - 2?0:this.selectedItem + 1);
         } else if(this.screenState == 2) {
            if(this.selectedItem == 0) {
               this.selectedItem = 1;
            } else {
               this.selectedItem = 0;
            }
         }
         break;
      case 3:
         this.arrowLeftActive = true;
         if(this.screenState == 0) {
            // Products cycle with wraparound, so left from 0 with three products gives 2. The row
            // selection is kept.
            this.selectedGame = (byte)(this.selectedGame > 0?this.selectedGame - 1:GameRegistry.instance.products.length - 1);
         }
         break;
      case 4:
         this.arrowRightActive = true;
         if(this.screenState == 0) {
            this.selectedGame = (byte)(this.selectedGame > GameRegistry.instance.products.length - 2?0:this.selectedGame + 1);
         }
         break;
      case 5:
      case 102:
         if(this.screenState == 0) {
            // Modes other than 2 and 3 go straight to the text pages. In modes 2 and 3 the
            // catalogue check on the last row runs first, so it wins when only one row is shown;
            // row 0 then picks the buy URI, and otherwise mode 3 falls back to the text pages.
            if(GameRegistry.instance.mode != 2 && GameRegistry.instance.mode != 3) {
               this.setState((byte)1);
            } else if(this.selectedItem == this.itemCount - 1 && GameRegistry.instance.catUris[this.selectedGame] != null && !GameRegistry.instance.catUris[this.selectedGame].equals("")) {
               this.pendingUrl = GameRegistry.instance.catUris[this.selectedGame];
               this.setState((byte)2);
            } else if(this.selectedItem == 0 && GameRegistry.instance.buyUris[this.selectedGame] != null && !GameRegistry.instance.buyUris[this.selectedGame].equals("")) {
               this.pendingUrl = GameRegistry.instance.buyUris[this.selectedGame];
               this.setState((byte)2);
            } else if(GameRegistry.instance.mode == 3) {
               this.setState((byte)1);
            }
         } else if(this.screenState == 2) {
            // On the confirm screen the first button opens pendingUrl through the app and the
            // second returns to the product screen.
            if(this.selectedItem == 0) {
               GameRegistry.instance.app.openUrl(this.pendingUrl);
            } else {
               this.setState((byte)0);
            }
         }
         break;
      case 101:
      case 103:
         if(this.screenState == 0) {
            // From the product screen this clears thread, which ends the run loop at its next
            // check, and then calls the app's resume. From the other states it returns to the
            // product screen.
            this.thread = null;
            GameRegistry.instance.app.resume();
         } else if(this.screenState == 2 || this.screenState == 1) {
            this.setState((byte)0);
         }
      }

      this.repaint();
   }

   public final void keyReleased(int keyCode) {
      // Releasing any key clears both pressed flags, so the arrows redraw unshifted.
      this.arrowLeftActive = false;
      this.arrowRightActive = false;
      this.repaint();
   }

   public MenuScreen() {
   }
}
