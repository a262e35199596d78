/*
 * Runs a stack of screens, each driven by a dispatch method that takes a phase (0 input, 1 paint,
 * 2 enter, 3 leave, and in two screens 4) plus its stack index. Most screens only react to input
 * or paint when that index equals stackTop. Input comes from the static keyState and
 * prevKeys bitfields. The screens share static cursor, paging, undo and redraw fields, so each
 * enter phase resets them and each leave phase drops its sprites and buffers. loadUrlSettings
 * turns application properties into the flags that decide whether allUnlocked is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Engine extends Canvas implements Runnable {
 public static boolean paused;
 public static int cursorY;
 public static int repeatTimer2;
 public boolean dirty = false;
 public static int elapsed2 = 0;
 private static String[] helpText;
 public static int frameDelta = 0;
 private static int maxFrameMs = 2000;
 private static long startTime = 0L;
 public int count = 0;
 public static byte[] modeOrder = { 0, 0, 1, 2 };
 public static String[] menuLabels;
 private static String[] labels2;
 private static int lastPage;
 private static int subState;
 private static boolean blinkOn2;
 private static int blinkTicks;
 private static Sprite iconSet;
 private static String labelText;
 public static short[][] bonusTable;
 private static String[] helpLines;
 private static int delayTicks;
 private static byte[] unlockFlags;
 private static int actionRange;
 private static Sprite listSprite;
 private static boolean needsReload;
 private static int lastPageIndex;
 private static int listCount;
 private static boolean reverseOrder;
 private static int rowCursor;
 private static int lastRowPage;
 private static int rowCount;
 private static int savedCursor;
 public static boolean soundOn;
 public static boolean active;
 private static int lastSelected;
 private static int previousIndex;
 private static byte[] levelCosts;
 public static short[][] itemData;
 public static short[][] entryData;
 public static long[] levelTimes;
 public static int entryCount;

 private final void dispatchFriendSlots(int phase, int index, int[] args) {
  switch (phase) {
   case 0:
    // let the screen below handle input first
    updateScreen(index - 1, screenStack[index - 1], 0, args);
    if (index != stackTop) {
     break;
    }
    if ((keyState & (prevKeys ^ 0xffffffff)) == 0) {
     break;
    }
    // Moves through slots 0-7 with wraparound (0 left goes to 7, 7 right goes to 0) and restarts
    // paging of the description.
    if ((keyState & (prevKeys ^ 0xffffffff) & 0x40010) != 0) {
     delayTicks = delayTicks - 1 < 0 ? 7 : delayTicks - 1;
     undoTop = 0;
     currentValue = 0;
    } else if ((keyState & (prevKeys ^ 0xffffffff) & 0x80040) != 0) {
     delayTicks = delayTicks + 1 < 8 ? delayTicks + 1 : 0;
     undoTop = 0;
     currentValue = 0;
    } else if ((keyState & (prevKeys ^ 0xffffffff) & 0x20004) != 0) {
     if (undoTop - 1 >= 0) {
      currentValue = undoStack[--undoTop];
     }
    } else if ((keyState & (prevKeys ^ 0xffffffff) & 0x100100) != 0) {
     if (pickedValue != -1) {
      undoStack[undoTop++] = (short) currentValue;
      // Same cap as the help screen, but for a 10-element stack: undoTop stays at most 9.
      if (undoTop == 10) {
       undoTop--;
      }
      currentValue = pickedValue;
     }
    } else if ((keyState & (prevKeys ^ 0xffffffff) & 0x208000) != 0 && unlockFlags[delayTicks] != 0) {
     int[] target = { delayTicks + 1 };
     pushScreen(38, target);
     triggerSound(27, true);
    } else if ((keyState & (prevKeys ^ 0xffffffff) & 0x4000) != 0) {
     if (lastSelected != 0) {
      popScreen(true);
     } else {
      popScreen(true);
     }
    }
    needsRedraw = true;
    break;

   case 1:
    if (!needsRedraw) {
     break;
    }
    resetStylus();
    graphics.setClip(0, 0, 240, 298);
    drawTitle(-1, getStringResource(589973));
    needsRedraw = true;
    int slot = 0;
    int x = 8;
    // Eight 20-pixel cells start at x = 8, so slot 3 sits at x = 68. Locked cells show a filled
    // box with "?" and get no touch region.
    while (slot < 8) {
     if (unlockFlags[slot] != 0) {
      arrowIcons.paintFrame(graphics, 45 + slot, x + 10, 66, 0);
      if (slot == delayTicks) {
       addRegion(x, 56, 20, 20, 22, slot);
      } else {
       System.out.println("Friendship select  " + slot);
       addRegion(x, 56, 20, 20, 21, slot);
       try {
        Thread.sleep(20L);
       } catch (Exception exception) {
       }
       needsRedraw = true;
      }
     } else {
      graphics.setColor(0x3399cc);
      graphics.fillRect(x, 56, 20, 20);
      textFont.drawStringAligned(graphics, "?", x + 10, 69, 0, 1);
     }
     graphics.setColor(0x4888);
     graphics.drawRect(x, 56, 19, 19);
     slot++;
     x += 20;
    }
    graphics.setColor(0xf99f02);
    // Double orange outline around the chosen cell: for slot 2 the inner rectangle is at x = 48
    // and the outer one at x = 47.
    graphics.drawRect(delayTicks * 20 + 8, 56, 19, 19);
    graphics.drawRect(delayTicks * 20 + 8 - 1, 55, 21, 21);
    // The detail panel, price row and paging arrows appear only for an unlocked slot; the name
    // comes from itemNames[slot + 1].
    if (unlockFlags[delayTicks] != 0) {
     graphics.setColor(0x4a6da5);
     graphics.fillRect(12, 79, 112, 25);
     smallFont.drawStringAligned(graphics, itemNames[delayTicks + 1], 14, 87, 0, 0);
     drawPriceRow(13, 90, delayTicks + 1);
     formatMessage(getStringResource(65536 + delayTicks), 0, null, 0);
     if (pickedValue != -1) {
      arrowIcons.paintFrame(graphics, 58, 120, 278, 0);
     }
     if (currentValue != 0) {
      arrowIcons.paintFrame(graphics, 59, 120, 114, 0);
     }
    }
    // The right soft key is offered only when the chosen slot can be opened.
    drawSoftKeys(textFont, 1, unlockFlags[delayTicks] != 0 ? 5 : -1);
    if (headerSprite != null) {
     headerSprite.paintFrame(graphics, 2, 23, 44, 0);
    }
    needsRedraw = false;
    break;

   case 2:
    needsRedraw = true;
    currentValue = 0;
    undoStack = new short[10];
    undoTop = 0;
    selectedIndex = 1;
    // The resource stays retained while the screen is open and is released in the leave phase.
    retainResource(1);
    reloadResources();
    break;

   case 3:
    undoStack = null;
    releaseResource(1);
    reloadResources();
    break;
  }
 }

 /**
  * Draws a bar for levelCosts[slot] out of 125 and the text "cost/125", so a cost of 80 reads
  * "80/125".
  */
 public final void drawPriceRow(int x, int y, int slot) {
  graphics.setColor(0xffffff);
  drawValue(levelCosts[slot], 125, null, x, y);
  String label = String.valueOf(levelCosts[slot]) + "/" + 125;
  smallFont.drawStringAligned(graphics, label, x, y + 12, 0, 4);
  label = formatMessage(labels2[levelOf(slot)], slot, null, 0);
  // A three-digit cost makes the number wider, so the level label moves from x + 38 to x + 41.
  smallFont.drawStringAligned(graphics, label, levelCosts[slot] > 99 ? x + 41 : x + 38, y + 12, 0, 4);
 }

 private final void dispatchListScreen(int phase, int index, int[] args) {
  switch (phase) {
   case 0:
    if (index != stackTop) {
     break;
    }
    // Forward and back masks wrap actionRange within 0 to listCount - 1.
    if ((keyState & (prevKeys ^ 0xffffffff) & 0x180140) != 0) {
     actionRange = actionRange + 1 < listCount ? actionRange + 1 : 0;
     break;
    }
    if ((keyState & (prevKeys ^ 0xffffffff) & 0x60014) != 0) {
     actionRange = actionRange - 1 < 0 ? listCount - 1 : actionRange - 1;
     break;
    }
    if ((keyState & (prevKeys ^ 0xffffffff) & 0x4000) != 0) {
     popScreen(true);
     break;
    }
    // Opening an entry needs a new press of the select mask and a non-empty list; screen 18 gets
    // the same args.
    if ((keyState & (prevKeys ^ 0xffffffff) & 0x208020) == 0 || listCount <= 0) {
     break;
    }
    needsRedraw = true;
    triggerSound(27, true);
    pushScreen(18, args);
    break;

   case 4:
    needsReload = true;
    needsRedraw = true;
    // Example: actionRange 9 with listCount 15 gives 9 - 14 = -5.
    drawnIndex = actionRange - 7 * (listCount / 7);
    break;

   case 1:
    if (hasPopup) {
     hasPopup = false;
     needsReload = true;
    }
    if (needsReload) {
     refreshHeader();
     needsReload = false;
    }
    if (index != stackTop) {
     break;
    }
    resetStylus();
    int page;
    // Seven rows per page; the header is redrawn when the page changes or a redraw is pending.
    if ((page = actionRange / 7) != lastPageIndex || needsRedraw) {
     refreshHeader();
     lastPageIndex = page;
     needsRedraw = true;
    }
    int rowY = 52;
    // Rounds up: 15 entries give 2 full pages plus 1, so 3 pages, and page 2 shows positions 14 to
    // 14.
    int pageCount = listCount / 7;
    if (pageCount * 7 < listCount) {
     pageCount++;
    }
    int first = page * 7;
    int last = first + 7;
    if (last > listCount) {
     last = listCount;
    }
    for (int pos = first; pos < last; pos++) {
     // In filtered mode, positions go through getSmsIndexAt; otherwise the last entry comes first
     // (position 0 is entry entryCount - 1).
     int entry = reverseOrder ? getSmsIndexAt(pos) : entryCount - 1 - pos;
     // Entries whose field 3 is not -1 are passed to markSmsRead as they are drawn.
     if (entryData[entry][3] != -1) {
      markSmsRead(entry);
     }
     listSprite.paintFrame(graphics, entryData[entry][0], 13, rowY - 2, 0);
     addRegionFull(13, rowY - 3, 151, 17, 14, pos, 15, pos);
     graphics.setColor(pos == actionRange ? 0xf99f02 : 0xffffff);
     graphics.drawRect(33, rowY - -1, 130, 11);
     String label = "" + itemNames[itemData[entry][1]] + "";
     textFont.drawStringAligned(graphics, label, 35, rowY + 10, 0, 0);
     label = formatMonthDay(levelTimes[entry]);
     textFont.drawStringAligned(graphics, label, 130, rowY + 10, 0, 0);
     if (pageCount > 1) {
      arrowIcons.paintFrame(graphics, 58, 156, 268, 0);
      arrowIcons.paintFrame(graphics, 59, 174, 268, 0);
      addRegion(147, 257, 19, 17, 16, last - 1);
      addRegion(165, 257, 19, 17, 16, -first);
     }
     rowY += 17;
    }
    if (pageCount > 0) {
     String pageLabel = "" + getStringResource(2) + " " + (page + 1) + "/" + pageCount;
     textFont.drawStringAligned(graphics, pageLabel, 120, 269, 0, 1);
    } else if (listCount == 0) {
     textFont.drawStringAligned(graphics, getStringResource(6), 120, 149, 0, 1);
    }
    headerSprite.paintFrame(graphics, 0, 23, 44, 0);
    drawSoftKeys(textFont, 1, 0);
    break;

   case 2:
    // A non-zero args[0] switches to the filtered view, whose length comes from countActiveSms.
    reverseOrder = args[0] != 0;
    listCount = reverseOrder ? countActiveSms() : entryCount;
    actionRange = 0;
    drawnIndex = 0;
    needsReload = true;
    // Starts on the first entry whose type is 0, converted to display order: with 10 entries,
    // entry 3 becomes position 6.
    for (int i = 0; i < entryCount; i++) {
     if (entryData[i][0] == 0) {
      actionRange = entryCount - 1 - i;
      break;
     }
    }
    savedCursor = actionRange;
    // Each list screen creates its own sprite on entry and releases it on leave, which is why the
    // shared field is reset to null.
    listSprite = new Sprite(1052096);
    needsRedraw = true;
    break;

   case 3:
    listSprite.release();
    listSprite = null;
    break;
  }
 }

 private final void refreshHeader() {
  drawTitle(-1, getStringResource(3));
  drawStatusBar();
 }

 /**
  * Top bar with date, time and an icon picked from frame 17 or 18 by getField(0L, 9).
  */
 private final void drawStatusBar() {
  String label = formatMonthDay(0L);
  smallFont.drawStringAligned(graphics, label, 120, 16, 0, 1);
  label = formatTime(0L);
  smallFont.drawStringAligned(graphics, label, 224, 16, 0, 8);
  iconSet.paintFrame(graphics, getField(0L, 9) == 0 ? 17 : 18, 225, 16, 0);
 }

 private final void dispatchRowScreen(int phase, int index, int[] args) {
  switch (phase) {
   case 0:
    if (index != stackTop) {
     break;
    }
    if ((keyState & (prevKeys ^ 0xffffffff) & 0x100100) != 0) {
     rowCursor = rowCursor + 1 < rowCount ? rowCursor + 1 : 0;
     break;
    }
    if ((keyState & (prevKeys ^ 0xffffffff) & 0x20004) != 0) {
     rowCursor = rowCursor - 1 < 0 ? rowCount - 1 : rowCursor - 1;
     break;
    }
    if ((keyState & (prevKeys ^ 0xffffffff) & 0x4000) != 0) {
     popScreen(true);
     break;
    }
    break;

   case 1:
    if (index != stackTop) {
     break;
    }
    resetStylus();
    int page;
    // Three rows per page, each 40 pixels tall starting at y = 50; the footer is repainted on
    // every paint as well.
    if ((page = rowCursor / 3) != lastRowPage) {
     refreshFooter();
     lastRowPage = page;
     needsRedraw = true;
    }
    refreshFooter();
    int rowY = 50;
    // Same rounding as the list screen: 7 rows give 3 pages.
    int pageCount = rowCount / 3;
    if (pageCount * 3 < rowCount) {
     pageCount++;
    }
    int first = page * 3;
    int last = first + 3;
    if (last > rowCount) {
     last = rowCount;
    }
    for (int pos = first; pos < last; pos++) {
     // This screen always uses the filtered order, unlike the list screen.
     int entry = getSmsIndexAt(pos);
     if (entryData[entry][3] != -1) {
      markSmsRead(entry);
     }
     graphics.setColor(0x336699);
     graphics.drawRect(17, rowY + 4, 15, 14);
     // Entries of type 2 get an extra marker drawn inside the small box.
     if (entryData[entry][0] == 2) {
      listSprite.paintFrame(graphics, 3, 13, rowY + 4, 0);
     }
     graphics.setColor(pos == rowCursor ? 0xf99f02 : 0xffffff);
     graphics.drawRect(35, rowY, 190, 39);
     addRegion(17, rowY, 208, 40, 19, pos);
     String separator = getStringResource(11);
     String message = formatMessage(getText(itemData[entry][0]), itemData[entry][1], itemData[entry], 2);
     int found;
     // show only the text after the separator
     if ((found = message.indexOf(separator)) != -1) {
      // Skips the separator plus one more character; for a one-character separator at index 5, the
      // text starts at 7. Messages without the separator show no body.
      int start = found + (separator.length() + 1);
      textFont.wrapText(graphics, message, start, message.length(), 37, rowY, 182, 40, 9, 0);
     }
     if (pageCount > 1) {
      arrowIcons.paintFrame(graphics, 58, 156, 268, 0);
      arrowIcons.paintFrame(graphics, 59, 174, 268, 0);
      addRegion(147, 257, 19, 17, 20, last - 1);
      addRegion(165, 257, 19, 17, 20, -first);
     }
     rowY += 40;
    }
    if (pageCount > 0) {
     String pageLabel = "" + getStringResource(2) + " " + (page + 1) + "/" + pageCount;
     textFont.drawStringAligned(graphics, pageLabel, 120, 269, 0, 1);
    } else if (rowCount == 0) {
     textFont.drawStringAligned(graphics, getStringResource(7), 120, 149, 0, 1);
    }
    headerSprite.paintFrame(graphics, 1, 23, 44, 0);
    drawSoftKeys(textFont, 1, -1);
    needsRedraw = false;
    break;

   case 2:
    // Row count and starting cursor are worked out the same way as in the list screen's enter
    // phase.
    rowCount = countActiveSms();
    rowCursor = 0;
    drawnIndex = 0;
    for (int i = 0; i < entryCount; i++) {
     if (entryData[i][0] == 0) {
      rowCursor = entryCount - 1 - i;
      break;
     }
    }
    listSprite = new Sprite(1052096);
    needsRedraw = true;
    break;

   case 3:
    listSprite.release();
    listSprite = null;
    // Leaving restores the selection saved in previousIndex for the screen underneath.
    selectedIndex = previousIndex;
    needsRedraw = true;
    break;
  }
 }

 private final void refreshFooter() {
  drawTitle(-1, getStringResource(4));
  drawStatusBar();
 }

}
