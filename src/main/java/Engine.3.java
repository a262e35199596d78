/*
 * Runs a new-game setup screen and a scrolling info screen on a MIDP Canvas, plus helpers that
 * build a preview sprite and load a level table resource. runScreen and runInfoScreen take an op
 * code: 0 handles input for one frame, 1 paints, 2 loads resources and resets state, 3 releases
 * them. The setup form moves actionState through team choice, name entry, slot options, colors,
 * point distribution and a final dialog. Static fields such as selectedColors, slotColors and
 * displayColors are shared by initBoard, the adjust methods and the colour helpers. saveSelection
 * copies the finished choices into Actor, and loadBoard reads them back.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Engine extends Canvas implements Runnable {

   public static boolean musicEnabled = true;
   public static boolean paused;
   public static int buffer[] = new int[16];
   public int elapsed;
   public static int cursor = 0;
   private static int cursorIndex;
   private static String helpText[];
   private static boolean upperCase;
   public static boolean hasPopup = false;
   public static boolean boardReady = false;
   public boolean paused2 = false;
   public int memMaxWidth = 0;
   public static int tickCount = 0;
   /**
    * Indexed as [team][slot][option]: team is 0 when autoTarget is set and 1 otherwise, and slot
    * is 0..2. The values go to Sprite and ChunkReader.createSheet. paletteIndexTables is indexed
    * the same way and is read only by saveSelection.
    */
   public static int[][][] tileData;
   public static int[][][] paletteIndexTables;
   /**
    * Rows are chosen by slotColors[1]. updateBorderColor reads bytes 3 to 5 of a row as red, green
    * and blue.
    */
   public static byte[][] colorData;
   private static String[] buttonTexts;
   public static long timer;
   private static String[] labels4;
   private static String[] commands;
   private static boolean needsRedraw;
   private static boolean blinkOn2;
   private static boolean cursorBlink;
   /**
    * Step of the setup form. 0 and 1 each pass in a single frame, 2 is the team choice, 3 name
    * entry, 4 slot options, 5 colors, 6 points and 7 the final dialog.
    */
   private static int actionState;
   /**
    * Redraw request. Any change sets it, the paint pass repaints the form while it is set, and the
    * slot and color handlers clear it when no key under mask 0xc000 is held.
    */
   private static boolean moving;
   /**
    * Team choice. It selects tileData[0] instead of tileData[1], and joyBits instead of labelText
    * as the name being edited.
    */
   private static boolean autoTarget;
   /**
    * Set by the slot and color handlers when a left or right press arrives while the cursor is at
    * an end column. runScreen then treats that same press as leaving step 4 or 5.
    */
   private static boolean flagged;
   private static String labelText;
   private static String joyBits;
   private static int[] selectedColors;
   private static Sprite blankPanel;
   /**
    * Slot column 0..2 in step 4.
    */
   private static int cursorX;
   /**
    * Four color indices kept in 0..7. Entries 0, 2 and 3 belong to slots 0, 1 and 2, and entry 1
    * applies to the whole sprite and to the border swatch.
    */
   private static byte[] slotColors;
   /**
    * One RGB swatch per color row, laid out like slotColors.
    */
   private static int[]  displayColors;
   /**
    * Color row 0..3 in step 5.
    */
   private static int actionArg;
   private static byte[] colorSlotIds;
   public static boolean canSkip;
   /**
    * Position inside the final dialog. It is added to the string resource id shown there. Fire
    * presses raise it while it is negative, and back presses lower it while it is positive.
    */
   private static int countdown;
   private static Sprite iconSprite;
   private static int selectedRow;
   /**
    * Points not yet assigned in step 6. scores holds the amounts given to the four rows, and
    * selectedRow (0..3) picks the row being changed.
    */
   private static int remainingPoints;
   private static boolean lastTeam;
   /**
    * Auto-repeat delay for a held key, counted down by frameDelta and reset to 500 after each
    * accepted press.
    */
   private static int repeatTimer;
   private static boolean forceRedraw;
   public Image backgroundImage;
   public Sprite config;
   public static boolean soundOn;
   public static boolean active;
   public static short bestScore;
   public static int cursorSlot;
   private static short[] scores;
   private static short coinTotal;

   /**
    * Setup screen handler. op 0 updates only when target equals stackTop. Every exception is
    * caught and printed, so a failure skips the rest of that frame instead of leaving the screen.
    */
   private final void runScreen(final int op, final int target, final int[] screenArgs) {
      try {
         if (op == 0) {
            if (target == stackTop) {
               // timer drives the preview animation: the sprite advances one frame each time timer
               // runs out, and timer is then reset to 100.
               timer -= frameDelta;

               // default to drawing stuff
               moving = true;
               if (timer <= 0L) {
                  // next animation frame
                  blankPanel.advance();
                  timer = 100L;
               }

               switch (actionState) {
                  case 0:
                     // States 0 and 1 exist only to spend one frame each. Without canSkip, the
                     // form jumps straight to the final dialog.
                     actionState = actionState + 1;
                     moving = true;
                     if (!canSkip) {
                        actionState = 7;
                     }
                     break;
                  case 1:
                     actionState = actionState + 1;
                     moving = true;
                     break;
                  case 2:
                     // In step 2 the two masks set the team to autoTarget true or false. The
                     // forward check below rebuilds the preview when the team has changed.
                     if ((keyState & (keyState ^ prevKeys) & 0x40010) != 0) {
                        autoTarget = true;
                        moving = true;
                     } else if ((keyState & (keyState ^ prevKeys) & 0x80040) != 0) {
                        autoTarget = false;
                        moving = true;
                     }
                     break;
                  case 3:
                     // player name entry
                     try {
                        // The name being edited is copied from the input text only when
                        // updateInput reports a change.
                        if (Engine.updateInput()) {
                           if (autoTarget) {
                              joyBits = Engine.getInputText();
                           } else {
                              labelText = Engine.getInputText();
                           }
                           moving = true;
                        }
                     } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("Exception in kNewGame_State_PlayerName").append(ex).toString());
                        ex.printStackTrace();
                     }
                     break;
                  case 4:
                     moving = true;
                     adjustPaletteSlot();
                     break;
                  case 5:
                     moving = true;
                     adjustColorSlot();
                     break;
                  case 6:
                     // distribute the remaining points
                     if ((keyState & (keyState ^ prevKeys) & 0x4000) != 0) {
                        actionState = 5;
                     }
                     // With no key held, auto-repeat is disarmed and the 500 delay is restored, so
                     // the next press acts at once.
                     if (keyState == 0) {
                        forceRedraw = false;
                        repeatTimer = 500;
                        Engine.clearKeys();
                     } else if ((keyState & (keyState ^ prevKeys) & 0x20004) != 0) {
                        selectedRow = Math.max(selectedRow - 1, 0);
                        repeatTimer = 500;
                        moving = true;
                     } else if ((keyState & (keyState ^ prevKeys) & 0x100100) != 0) {
                        selectedRow = Math.min(selectedRow + 1, 3);
                        repeatTimer = 500;
                        moving = true;
                     }

                     // The two masks add or remove one point on selectedRow. adjustTokens repeats
                     // the step while its key stays held.
                     adjustTokens(524352, 1);
                     adjustTokens(262160, -1);

                     // The points step can be confirmed only after every point has been assigned.
                     if (remainingPoints == 0 && (keyState & (keyState ^ prevKeys) & 0x208020) != 0) {
                        actionState = 7;
                        moving = true;
                        coinTotal = 150;
                     }
                     break;
                  case 7:
                     // game starts if fire button is pressed
                     if ((keyState & (keyState ^ prevKeys) & 0x208020) != 0) {
                        // A negative countdown means fire only steps the dialog forward. At zero
                        // or above, fire finishes setup: without canSkip it assigns 5 to each row
                        // and 150 coins, then saves the selection and resets the stack with screen
                        // 31.
                        if (countdown < 0) {
                           countdown++;
                           moving = true;
                        } else {
                           if (!canSkip) {
                              scores[0] = 5;
                              scores[1] = 5;
                              scores[2] = 5;
                              scores[3] = 5;
                              coinTotal = 150;
                           }
                           saveSelection();
                           cursorSlot = -1;
                           resetStack(31, true, screenArgs);
                        }
                     }
                     break;
                  default:
                     break;
               }

               // go forward
               if ((((keyState & (keyState ^ prevKeys) & 0x208020) != 0
                       && actionState != 3)
                       || ((keyState & (keyState ^ prevKeys) & 0x208000) != 0 && actionState == 3)
                       || (
                       actionState == 3 && (keyState & (keyState ^ prevKeys) & 0x100000) != 0)
                       || ((keyState & (keyState ^ prevKeys) & 0x100100)
                       != 0 && (
                       actionState == 2
                               || actionState == 4 && cursorX == 2 && flagged
                               || actionState == 5 && actionArg == 3 && flagged
               ))
               ) && actionState < 6 && actionState > 1) {
                  moving = true;
                  // The preview is rebuilt only when leaving step 2 with a team other than the one
                  // it was built for.
                  if (actionState == 2 && lastTeam != autoTarget) {
                     initBoard();
                  }
                  lastTeam = autoTarget;

                  actionState = actionState + 1;
                  setPaused(actionState == 3);
                  cursorBlink = actionState == 3;
                  // Entering step 3 or 4 with cursorIndex at 0 replaces the team's name with its
                  // default string resource. Otherwise, entering step 3 reloads the stored name
                  // into the input.
                  if (((actionState == 3 && cursorIndex == 0) || (actionState == 4 && cursorIndex == 0))) {
                     if (autoTarget) {
                        joyBits = Engine.getStringResource(0x70000);
                        Engine.setInputText(joyBits);
                     } else {
                        labelText = Engine.getStringResource(0x70001);
                        Engine.setInputText(labelText);
                     }
                  } else if (actionState == 3) {
                     Engine.setInputText(autoTarget ? joyBits : labelText);
                  }
               } else if (((keyState & (keyState ^ prevKeys) & 0x4000) != 0
                       || actionState == 3 && (keyState & (keyState ^ prevKeys) & 0x20000) != 0
                       || (keyState & (keyState ^ prevKeys) & 0x20004) != 0 && (
                       actionState == 4
                               && cursorX == 0 && flagged || actionState == 5 && actionArg == 0 && flagged)
               )
                       && actionState >= 2
               // or go backward
               ) {
                  if (canSkip) {
                     moving = true;
                     actionState = actionState - 1;
                     setPaused(actionState == 3);
                     cursorBlink = actionState == 3;
                     // Dropping below step 2 leaves the screen. Landing on 5 after going back from
                     // the points step resets both cursors and restarts at state 1, which passes
                     // on to step 2 in the next frame. Landing on 6 after going back from the
                     // dialog moves selectedRow and, while countdown is positive, returns to step
                     // 7 with countdown one lower.
                     if (actionState < 2) {
                        popScreen(true);
                     } else if (actionState == 3) {
                        Engine.setInputText(autoTarget ? joyBits : labelText);
                     } else if (actionState == 5) {
                        cursorX = 0;
                        actionArg = 0;
                        actionState = 1;
                        selectedRow = 0;
                     } else if (actionState == 6) {
                        selectedRow--;
                        if (countdown > 0) {
                           countdown--;
                           actionState++;
                        }
                     }
                  } else if (actionState == 7) {
                     if (countdown > 0) {
                        countdown--;
                        moving = true;
                     } else {
                        popScreen(true);
                     }
                  }
               }

               // hasPopup is consumed here and only forces a redraw.
               if (hasPopup) {
                  hasPopup = false;
                  moving = true;
               }
            }
         } else if (op == 1) {
            if (moving) {
               resetStylus();
            }
            graphics.setClip(0, 0, 240, 298);

            // Step 1 clears the form area to white. Step 7 draws the dialog once and then clears
            // moving, so it is not redrawn until an input step sets moving again.
            switch (actionState) {
               case 1:
                  graphics.setColor(0xffffff);
                  graphics.fillRect(0, 0, 240, 298);
                  break;
               case 7:
                  if (moving) {
                     if (backgroundImage != null) {
                        graphics.drawImage(backgroundImage, 0, 0, 0);
                     }

                     drawDialog(this.getStringResource(0x70008), 0, 0, 240, 298);

                     // The dialog text id is 0x70009 plus countdown. For example, countdown 2
                     // shows resource 0x7000B.
                     textFont.drawWrapped(graphics, this.getStringResource(0x70009 + countdown), 13, 27, 219, 298, 12, 0);
                     drawSoftKeys(smallFont, 1, 0);

                     graphics.setColor(0xffffff);
                     // Five white vertical lines at the right edge, each i pixels further in and
                     // 2*i pixels lower at the top.
                     for (int i = 0; i < 5; i++) {
                        graphics.drawLine(240 - i, 298 + i * 2 - 10, 240 - i, 298);
                     }
                     moving = false;
                  }
                  break;
               default:
                  break;
            }
            // Steps up to 6 repaint the whole form. addRegion registers touch areas with ids 9 to
            // 13. For the arrow regions the argument is the row index ORed with 0x200000 for the
            // left arrow or 0x100000 for the right arrow.
            if (moving && actionState <= 6) {
               drawButton(null, 0, 0, 240, 298);
               drawSoftKeys(smallFont, 1, 0);

               smallFont.drawStringAligned(graphics, this.getStringResource(0x70002), 232, 15, 0, 8);

               // team choice
               drawFrame(8, 20, 224, 18, actionState == 2);
               // drawCheckbox returns a width that positions the second checkbox after the first.
               final int scratch_1 = drawCheckbox(this.getStringResource(0x70006), 14, 24, autoTarget, actionState == 2);
               drawCheckbox(this.getStringResource(0x70007), 8 + scratch_1 + 15, 24, !autoTarget, actionState == 2);
               drawLabel(this.getStringResource(9), actionState == 2, 192, 26, 38);
               addRegion(8, 20, 56, 17, 9, 0);
               addRegion(68, 20, 56, 17, 9, 1);
               graphics.setColor(0x4888);
               graphics.fillRect(8, 42, 224, 11);
               smallFont.drawStringAligned(graphics, new StringBuffer().append(this.getStringResource(0x70005)).append(upperCase ? " (#ABC)" : " (#abc)").toString(), 232, 52, 0, 8);

               // player name field
               drawFrame(8, 56, 224, 30, actionState == 3);
               drawTextField(autoTarget ? joyBits : labelText, actionState == 3 && cursorBlink ? cursorIndex : -1, 12, 60, 216);
               drawLabel(this.getStringResource(9), actionState == 3, 192, 74, 38);
               addRegion(8, 56, 224, 30, 10, 0);

               // color pickers
               smallFont.drawStringAligned(graphics, this.getStringResource(0x70003), 232, 100, 0, 8);
               drawColorPickers(actionState == 5, actionState == 4);

               // point distribution
               smallFont.drawStringAligned(graphics, this.getStringResource(0x70004), 232, 202, 0, 8);
               drawFrame(8, 208, 224, 79, actionState == 6);
               textFont.drawStringAligned(graphics, new StringBuffer().append(this.getStringResource(0x6001F)).append(remainingPoints).toString(), 120, 220, 0, 1);
               for (int j = 0; j < 4; j++) {
                  // Rows are 15 pixels apart starting at j=0. For example, row 2 puts its label
                  // baseline at 250 + 30 - 15 = 265.
                  textFont.drawStringAligned(graphics, buttonTexts[0 + j], 40, 250 + j * 15 - 15, 0, 0);
                  iconSprite.paintFrame(graphics, 8 + j, 90, 252 + j * 15 - 15, 0);
                  drawScrollBar(selectedRow == j, 110, 240 + j * 15 - 15, 30);
                  addRegion(110, 240 + j * 15 - 15, 6, 13, 13, 0x200000 | j);
                  addRegion(140, 240 + j * 15 - 15, 6, 13, 13, 0x100000 | j);
                  textFont.drawStringAligned(graphics, new StringBuffer().append("").append(scores[j]).toString(), 129, 250 + j * 15 - 15, 0, 1);
               }
               // moving stays set after this repaint, so steps up to 6 repaint every frame while
               // an input handler keeps it set.
               moving = true;
            }
            if (actionState != 7) {
               drawBoard();
            }
         } else if (op == 2) {
            // Setup loads resource 7, chooses a random team, resets both names to their defaults
            // and builds the preview. countdown starts at 20 and actionState at 0.
            retainResource(7);
            reloadResources();
            lastTeam = true;
            final Random r = new Random();

            autoTarget = r.nextInt() % 2 == 1;
            joyBits = this.getStringResource(0x70000);
            labelText = this.getStringResource(0x70001);
            initKeypad();
            initBoard();
            iconSprite = new Sprite(20971524);
            countdown = 20;
            actionState = 0;
            timer = 500L;
            for (byte x = 0; x < 5; x = (byte) (x + 1)) {
               scores[x] = 0;
            }
         } else if (op == 3) {
            // Teardown releases the icon sprite and resource 7.
            iconSprite.release();
            iconSprite = null;
            releaseResource(7);
            Engine.reloadResources();
         }
      } catch (Exception ex) {
         System.out.println("NewGame Exception" + ex);
      }
   }

   /**
    * Draws the slot and color frame. The left column has four color rows, each with a swatch from
    * displayColors and arrows for touch id 11. The right side has three slot rows with arrows for
    * touch id 12. Only the row under actionArg or cursorX gets a highlighted scroll bar, and only
    * when its step is active.
    */
   public final void drawColorPickers(final boolean colorActive, final boolean countActive) {

      // draw selection frame
      drawFrame(8, 105, 224, 85, colorActive || countActive);

      drawLabel(this.getStringResource(9), countActive, 30, 178, 38);

      drawLabel(this.getStringResource(9), colorActive, 171, 178, 38);

      int i2 = 110;
      for (int i = 0; i < 4; i++) {
         // color swatch
         graphics.setColor(displayColors[i]);
         graphics.fillRect(122, i2 + 2, 9, 9);

         graphics.setColor(0x99B7CC);
         graphics.drawRect(120, i2, 12, 12);
         graphics.drawLine(112, i2 + 6, 50, i2 + 6);

         drawScrollBar(colorActive && i == actionArg, 112, i2, 22);
         addRegion(112, i2, 6, 13, 11, i | 0x200000);
         addRegion(134, i2, 6, 13, 11, i | 0x100000);
         i2 += 16;
      }

      int i3 = 118;
      for (int i = 0; i < 3; i++) {
         drawScrollBar(countActive && i == cursorX, 24, i3, 39);
         addRegion(24, i3, 6, 13, 12, i | 0x200000);
         addRegion(63, i3, 6, 13, 12, i | 0x100000);
         i3 += 16;
      }
   }

   /**
    * Builds a fresh preview sprite for the current team using default option indices and colors.
    * It passes every color entry except entry 1 to Sprite.setup, then positions the sprite and
    * fills the swatches.
    */
   public static final void initBoard() {
      selectedColors = new int[3];
      selectedColors[0] = autoTarget ? 4 : 4;
      selectedColors[1] = autoTarget ? 4 : 4;
      selectedColors[2] = autoTarget ? 1 : 0;
      final int scratch_1[][] = tileData[autoTarget ? 0 : 1];

      // default slot colors
      slotColors = new byte[4];
      slotColors[0] = 4;
      slotColors[1] = 1;
      slotColors[2] = (byte) (autoTarget ? 7 : 1);
      slotColors[3] = (byte) (autoTarget ? 4 : 2);

      blankPanel = new Sprite();
      final int[] blankBitmaps = {
         scratch_1[0][selectedColors[0]], scratch_1[1][selectedColors[1]],
         scratch_1[2][selectedColors[2]]
      };
      // The sprite takes the three per-slot colors in slot order, which is slotColors 0, 2 and 3.
      // Entry 1 is applied whole-sprite by adjustColorSlot.
      final byte[] blankSlotColors = {slotColors[0], slotColors[2], slotColors[3]};
      blankPanel.setup(
         6268, blankBitmaps,
         null, blankSlotColors,
         0);
      finishBoardSetup();
   }

   /**
    * The reverse of saveSelection. It reads the team, option indices and colors back from Actor,
    * reuses the player's existing sprite instead of building one, and clears both names.
    */
   public static final void loadBoard() {
      autoTarget = Actor.baseValue == 0;
      labelText = "";
      joyBits = "";

      blankPanel = Actor.actors[Actor.playerIndex].activeSprite;
      selectedColors = new int[3];
      selectedColors[0] = Actor.spriteBytes[0];
      selectedColors[1] = Actor.spriteBytes[1];
      selectedColors[2] = Actor.spriteBytes[2];

      slotColors = new byte[4];
      slotColors[0] = Actor.paletteData[0];
      slotColors[1] = (byte) Actor.layer;
      slotColors[2] = Actor.paletteData[1];
      slotColors[3] = Actor.paletteData[2];
      finishBoardSetup();
   }

   /**
    * Must run after selectedColors, slotColors and blankPanel are set, because the swatch updates
    * read all three.
    */
   public static final void finishBoardSetup() {
      blankPanel.originX = 47;
      blankPanel.originY = 21 + 144;
      blankPanel.setSequence(7);
      displayColors = new int[4];
      updateSlotColor(0);
      updateSlotColor(1);
      updateSlotColor(2);
      updateBorderColor();
   }

   // adjust the active palette slot
   public final void adjustPaletteSlot() {
      // scratch_1 is the option list for the slot under cursorX. Options that repeat an earlier
      // value are skipped when cycling.
      final int scratch_1[] = tileData[autoTarget ? 0 : 1][cursorX];
      int scratch_2 = 0;
      if ((keyState & (keyState ^ prevKeys) & 0x20004) != 0) {
         // move the cursor left
         flagged = false;
         if (cursorX == 0) {
            // The flag records that left was pressed while already at column 0. runScreen's
            // backward check reads it in the same frame.
            flagged = true;
         }
         cursorX = Math.max(cursorX - 1, 0);
      } else if ((keyState & (keyState ^ prevKeys) & 0x100100) != 0) {
         // move the cursor right
         flagged = false;
         if (cursorX == 2) {
            flagged = true;
         }
         cursorX = Math.min(++cursorX, 2);
      } else if ((keyState & (keyState ^ prevKeys) & 0x40010) != 0) {
         // cycle backward through slot options
         selectedColors[cursorX]--;

         // wrap around, skipping duplicate values
         if (selectedColors[cursorX] < 0) {
            selectedColors[cursorX] = scratch_1.length - 1;
            // Wrapping backward starts at the last option and steps down past runs of equal
            // neighbours. For example, options {5,7,9,9} wrap to index 2.
            while (scratch_1[selectedColors[cursorX]] == scratch_1[selectedColors[cursorX] - 1]) {
               selectedColors[cursorX]--;
            }
         }
         scratch_2 = 1;
      } else if ((keyState & (keyState ^ prevKeys) & 0x80040) != 0) {
         // cycle forward through slot options
         selectedColors[cursorX]++;
         if (selectedColors[cursorX] < scratch_1.length) {
            // Cycling forward returns to option 0 as soon as the new value already appeared at a
            // lower index. For example, options {5,7,5} go from index 1 to 0 instead of 2.
            for (int j = 0; j < selectedColors[cursorX]; j++) {
               // a repeated value wraps back to the start
               if (scratch_1[(selectedColors[cursorX])] == scratch_1[j]) {
                  selectedColors[cursorX] = 0;
                  break;
               }
            }
         } else {
            // wrap around
            selectedColors[cursorX] = 0;
         }
         scratch_2 = 1;
      } else if ((keyState & 0xc000) == 0) {
         // stop rendering unless there's player action
         moving = false;
      }
      // The new option is applied to the sprite cell with the whole-sprite color from
      // slotColors[1], and then the swatch is refreshed.
      if (scratch_2 != 0) {
         blankPanel.setCell(cursorX, scratch_1[selectedColors[cursorX]], slotColors[1]);
         updateSlotColor(cursorX);
      }
   }

   // adjust the selected slot color
   public final void adjustColorSlot() {
      // Handles step 5. Left and right move actionArg across the four color rows, and the other
      // two masks cycle the row's color through 0..7 with wraparound.
      boolean changed_color = false;

      System.out.println("CheckPlayerColor");
      if ((keyState & (keyState ^ prevKeys) & 0x20004) != 0) {
         // move the cursor left
         flagged = false;
         // At row 0 or 3 the flag is set whichever direction is pressed. runScreen leaves the step
         // only for left at row 0 or right at row 3.
         if (actionArg == 0 || actionArg == 3) {
            flagged = true;
         }
         actionArg = Math.max(actionArg - 1, 0);
      } else if ((keyState & (keyState ^ prevKeys) & 0x100100) != 0) {
         // move the cursor right
         flagged = false;
         if (actionArg == 0 || actionArg == 3) {
            flagged = true;
         }
         actionArg = Math.min(actionArg + 1, 3);
      } else if ((keyState & (keyState ^ prevKeys) & 0x40010) != 0) {
         // decrement the current color
         slotColors[actionArg]--;
         if (slotColors[actionArg] < 0) {
            slotColors[actionArg] = 7;
         }
         changed_color = true;

         System.out.println("CheckPlayerColor: leftKey: changed_color:" + true);
      } else if ((keyState & (keyState ^ prevKeys) & 0x80040) != 0) {
         // increment the current color
         slotColors[actionArg]++;
         if (slotColors[actionArg] >= 8) {
            slotColors[actionArg] = 0;
         }
         changed_color = true;
         System.out.println("CheckPlayerColor: leftKey: changed_color:" + true);
      } else if ((keyState & 0xc000) == 0) {
         // stop rendering unless there's player action
         moving = false;
      }

      // changed color slot, so update sprite
      if (changed_color) {
         // Row 1 recolors the whole sprite and the border swatch. Rows 0, 2 and 3 recolor one cell
         // and map back to slots 0, 1 and 2 for updateSlotColor.
         if (actionArg == 1) {
            blankPanel.updateAll(slotColors[1]);
            updateBorderColor();
         } else {
            blankPanel.updateCell(colorSlotIds[actionArg], slotColors[actionArg], slotColors[1]);
            updateSlotColor(actionArg < 1 ? actionArg : actionArg - 1);
         }
      }
   }

   // store the current choices in Actor
   public final void saveSelection() {
      // Actor keeps the option indices, the resolved tileData and paletteIndexTables values, and
      // the three per-slot colors. The whole-sprite color goes in layer, and baseValue is 0 for
      // autoTarget.
      Actor.spriteBytes = new byte[]{(byte) selectedColors[0], (byte) selectedColors[1], (byte) selectedColors[2]};

      Actor.normalFrames = new int[]{tileData[autoTarget ? 0 : 1][0][selectedColors[0]], tileData[autoTarget ? 0 : 1][1][selectedColors[1]], tileData[autoTarget ? 0 : 1][2][selectedColors[2]]};

      // The fourth side frame is a constant that follows the three per-slot values.
      Actor.sideFrames = new int[]{paletteIndexTables[autoTarget ? 0 : 1][0][selectedColors[0]], paletteIndexTables[autoTarget ? 0 : 1][1][selectedColors[1]], paletteIndexTables[autoTarget ? 0 : 1][2][selectedColors[2]], 5251484};

      Actor.paletteData = new byte[]{slotColors[0], slotColors[2], slotColors[3]};
      Actor.layer = slotColors[1];
      Actor.baseValue = autoTarget ? 0 : 1;
      Actor.label = autoTarget ? joyBits : labelText;
   }

   public static final void initLevelData() {
      attempts = new byte[29];
   }

   /**
    * Clears the area behind the preview and paints the sprite at the origin set in
    * finishBoardSetup.
    */
   public final void drawBoard() {
      graphics.setColor(0x99B7CC);
      graphics.fillRect(32, 111, 30, 57);

      blankPanel.paint(graphics);
   }

   // update the display color of one of the slots
   public static final void updateSlotColor(final int slotIndex) {
      // The chosen option's sheet header lists one color entry per color index. The slot's stored
      // color, minus one, picks which entry's sheet supplies the RGB bytes.
      final int scratch_2 = tileData[autoTarget ? 0 : 1][slotIndex][selectedColors[slotIndex]];
      final ChunkReader defReader = ChunkReader.createSheet(scratch_2);
      defReader.prepareBuffer();
      final int[] slot_colors = defReader.headerInts;
      int scratch_5 = slotColors[slotIndex < 1 ? slotIndex : slotIndex + 1];
      // Color 0 maps to entry 7. For slot 0 it instead shows the fixed swatch 0xa0 and reads
      // nothing.
      if (--scratch_5 < 0) {
         scratch_5 = 7;
         if (slotIndex == 0) {
            displayColors[0] = 0xa0;
            return;
         }
      }
      final int scratch_6 = slot_colors[scratch_5];
      final ChunkReader scratch_7 = ChunkReader.createSheet(scratch_6);
      scratch_7.prepareBuffer();
      final byte[] scratch_8 = scratch_7.buffer;
      int scratch_9 = 0;
      switch (slotIndex) {
         default:
            break;

         case 0:
            scratch_9 = 13;
            break;

         case 1:
            scratch_9 = 10;
            break;

         case 2:
            scratch_9 = 13;
            break;
      }
      // Each color occupies three bytes, so slots 0 and 2 read at byte 39 and slot 1 at byte 30.
      // Bytes 0x12, 0x34, 0x56 combine to 0x123456.
      scratch_9 *= 3;
      // Slot 0 writes swatch 0, and slots 1 and 2 write swatches 2 and 3, leaving swatch 1 to
      // updateBorderColor.
      int index = slotIndex < 1 ? slotIndex : slotIndex + 1;
      displayColors[index] = ((scratch_8[scratch_9] & 0xff) << 16) + ((scratch_8[scratch_9 + 1] & 0xff) << 8) + (scratch_8[scratch_9 + 2] & 0xff);
   }

   // update the display color of the board border
   public static final void updateBorderColor() {
      final byte[] defColors = colorData[slotColors[1]];
      final int scratch_1 = 0;
      displayColors[1] = ((defColors[scratch_1 + 3] & 0xff) << 16) | ((defColors[scratch_1 + 4] & 0xff) << 8) | defColors[scratch_1 + 5] & 0xff;
   }

   // move points between the selected stat and the remaining pool, repeating while the key is held
   public final void adjustTokens(final int keyMask, final int countDelta) {
      // Runs only while a key in keyMask is held. A new press acts at once. Once repeatTimer runs
      // out, forceRedraw makes every frame act until the key is released.
      if ((keyState & keyMask) != 0) {
         repeatTimer -= frameDelta;
         if (repeatTimer <= 0) {
            forceRedraw = true;
         }
         if ((keyState & (keyState ^ prevKeys) & keyMask) != 0 || forceRedraw) {
            // With 3 points left and a +1 step on a row holding 5, the row becomes 6 and 3 becomes
            // 2. A step that would push the row below zero instead puts the whole pool into that
            // row and empties the pool. When the pool cannot cover the step, the row's value goes
            // back to the pool and the row is set to 0.
            if (remainingPoints - countDelta >= 0) {
               if (scores[selectedRow] + countDelta >= 0) {
                  scores[selectedRow] += countDelta;
                  remainingPoints -= countDelta;
               } else {
                  scores[selectedRow] = (short) remainingPoints;
                  remainingPoints = 0;
               }
               repeatTimer = 500;
            } else {
               remainingPoints = scores[selectedRow];
               scores[selectedRow] = 0;
            }
            // draw something new
            moving = true;
         }
      }
   }

}
