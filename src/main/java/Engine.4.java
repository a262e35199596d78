/*
 * Runs a stack of screens, each driven by a dispatch method that takes a phase (0 input, 1 paint,
 * 2 enter, 3 leave, and in two screens 4) plus its stack index. Most screens only react to input
 * or paint when that index equals stackTop. Input comes from the static keysPressed and
 * keysPrevious bitfields. The screens share static cursor, paging, undo and redraw fields, so each
 * enter phase resets them and each leave phase drops its sprites and buffers. loadUrlSettings
 * turns application properties into the flags that decide whether allUnlocked is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Engine extends Canvas implements Runnable {
 public static boolean suppressInput = false;
 public static boolean paused;
 /**
  * Key bitfield from the previous frame; keysPressed & (keysPrevious ^ 0xffffffff) keeps only the
  * bits that went down this frame.
  */
 public static int keysPrevious;
 public static int keysPressed;
 public static int cursorY;
 public static int repeatTimer2;
 public boolean dirty = false;
 public int frame = 0;
 public static int elapsed2 = 0;
 private static String[] helpText;
 public static int frameDelta = 0;
 public static boolean hasPopup = false;
 public Graphics graphics;
 private static int maxFrameMs = 2000;
 private static long startTime = 0L;
 public int count = 0;
 /**
  * Screen ids with stackTop as the count; every dispatcher compares its index with stackTop to
  * tell whether it is the topmost screen.
  */
 private static int[] screenStack = new int[8];
 private static int stackTop = 0;
 public static byte[] modeOrder = { 0, 0, 1, 2 };
 public static String[] itemNames = new String[9];
 public static String[] menuLabels;
 private static String[] labels2;
 private static int selectedIndex, lastPage;
 private static String[] commands;
 private static int subState;
 private static boolean needsRedraw;
 private static boolean animating;
 private static boolean blinkOn2;
 private static boolean hasRecord;
 private static int blinkTicks;
 private static Sprite iconSet;
 private static String labelText;
 public static short[][] bonusTable;
 private static String[] helpLines;
 private static Image[] icons = new Image[4];
 private static Image[] frameImages = new Image[7];
 /**
  * One entry per categoryCodes slot, filled by loadUrlProperty; null means absent or too short,
  * and "DEL" is kept as a marker.
  */
 public static String[] urlParams = new String[10];
 /**
  * Seven gate flags written by loadUrlSettings; allUnlocked becomes true only when all seven are
  * true.
  */
 public static boolean[] flags = new boolean[7];
 public static boolean[] extraUnlocked = new boolean[4];
 public static boolean allUnlocked = false;
 public static boolean operatorMode = false;
 /**
  * Each code forms a property key "URL-" + code, and its array position is also its slot in
  * urlParams.
  */
 private static final String[] categoryCodes = { "MDPL", "ASP3", "PPTT", "LMNS", "SCDA", "MMN", "WH", "BS", "SIMULATIONS", "OPERATOR" };
 private static String helpText2;
 private static int delayTicks;
 /**
  * Stack of earlier text offsets for the paging screens, so going back can restore the previous
  * page start.
  */
 private static short[] undoStack;
 private static short undoTop;
 /**
  * Offset in the text where the current page starts; 0 means the first page.
  */
 private static int currentValue;
 /**
  * Offset returned by wrapText and used as the start of the next page; -1 hides the down arrow and
  * blocks paging forward.
  */
 private static int pickedValue;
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
 public Image backgroundImage;
 private static Sprite arrowIcons;
 public static boolean soundOn, active;
 private static int lastSelected;
 private static int previousIndex;
 private static int drawnIndex;
 public static Sprite headerSprite;
 private static int dialogDepth;
 private static Sprite textFont;
 private static Sprite smallFont;
 private static byte[] levelCosts;
 public static short[][] itemData;
 public static short[][] entryData;
 public static long[] levelTimes;
 public static int entryCount;

 // phase 0: input, 1: paint, 2: enter, 3: leave
 private final void dispatchScreen(int phase, int index, int[] args) {
  switch (phase) {
   case 0:
    int action = 0;
    // Held keys, not only new presses, are mapped to the action codes sent to Links.handleKey. The
    // first two masks are also passed to keyReleased; 131076 is the same value as 0x20004.
    if ((keysPressed & 0x20004) != 0) {
     action = 21;
     keyReleased(131076);
    } else if ((keysPressed & 0x100100) != 0) {
     action = 32;
     keyReleased(0x100100);
    } else if ((keysPressed & 0x40010) != 0)
     action = 23;
    else if ((keysPressed & 0x80040) != 0)
     action = 24;
    else if ((keysPressed & (keysPrevious ^ 0xffffffff) & 0x4000) != 0) {
     popScreen(true);
     return;
    }
    else if ((keysPressed & (keysPrevious ^ 0xffffffff) & 0x8000) != 0 || (keysPressed & (
     keysPrevious ^ 0xffffffff) & 0x208020) != 0) {
     System.out.println("trueL");
     action = 25;
    }
    // action stays 0 when no mask matched, and it is still forwarded.
    Links.handleKey(action);
    break;

   case 1:
    Links.paint(graphics);
    break;

   case 2:
    Links.init("", 0);
    try {
     // hasRecord makes setNewLabelRecord run only on the first entry; any exception is swallowed,
     // so the screen still opens.
     if (!hasRecord) {
      hasRecord = true;
      setNewLabelRecord();
      animating = false;
     }
    } catch (Exception exception) {
    }
    break;
   case 3:
    clearImageCache();
    break;
  }
 }

 /**
  * Nulls the cached images and then asks for a collection so their memory can be reclaimed before
  * the next screen loads.
  */
 private static final void clearImageCache() {
  for (int slot = 0; slot < 4; slot++) {
   icons[slot] = null;
  }
  for (int slot = 0; slot < 5; slot++) {
   frameImages[slot] = null;
  }
  System.gc();
 }

 private static final void loadUrlProperty(String code, int slot) {
  String key = "URL-" + code;
  urlParams[slot] = ((MIDlet) GloftNYN.instance).getAppProperty(key);
  // A value shorter than 6 characters after trimming is discarded unless it is exactly "DEL". For
  // example "abc" becomes null, while "DEL" and a full address are kept.
  if (urlParams[slot] != null && urlParams[slot].trim().length() < 6 && !urlParams[slot].trim().equals("DEL")) {
   urlParams[slot] = null;
  }
 }

 /**
  * True only for the explicit "DEL" marker; a missing value counts as not deleted.
  */
 private static final boolean isDeleted(int slot) {
  if (urlParams[slot] != null && urlParams[slot].trim().equals("DEL")) {
   return true;
  }
  return false;
 }

 // true when the URL is missing or marked "DEL"
 private static final boolean isUrlEnabled(int slot) {
  if (urlParams[slot] != null && !urlParams[slot].trim().equals("DEL")) {
   return false;
  }
  return true;
 }

 /**
  * Case-insensitive substring test on the raw value; a null entry gives false.
  */
 private static final boolean isOrangeUrl(int slot) {
  if (urlParams[slot] != null && urlParams[slot].toLowerCase().indexOf("orange.fr") >= 0) {
   return true;
  }
  return false;
 }

 private static final void loadUrlSettings() {
  try {
   for (int slot = 0; slot < categoryCodes.length; slot++) {
    loadUrlProperty(categoryCodes[slot], slot);
   }
   // Looks up the OPERATOR slot by name, which is 9 with the current array, so its position can
   // change without code edits.
   int operatorSlot = -1;
   for (int slot = 0; slot < categoryCodes.length; slot++) {
    if (categoryCodes[slot].equals("OPERATOR")) {
     operatorSlot = slot;
     break;
    }
   }
   operatorMode = isOrangeUrl(operatorSlot);
   int slot;
   // In operator mode, slots 0-2 and the operator slot need "DEL" to set their flag, while slots
   // 3-5 are set when absent or "DEL".
   if (operatorMode) {
    for (slot = 0; slot < 3; slot++) {
     flags[slot] = isDeleted(slot);
    }
    for (slot = 3; slot < 6; slot++) {
     flags[slot] = isUrlEnabled(slot);
    }
    flags[6] = isDeleted(operatorSlot);
   } else {
    for (slot = 0; slot < 6; slot++) {
     flags[slot] = isDeleted(slot);
    }
    int present = 0;
    for (int extra = 0; extra < 4; extra++) {
     extraUnlocked[extra] = isUrlEnabled(extra + 6);
     if (!extraUnlocked[extra]) {
      present++;
     }
    }
    if (present == 0) {
     flags[6] = true;
    }
   }
   // Counts flags still false; zero means every gate passed. allUnlocked is never set back to
   // false here.
   int locked = 0;
   for (int flag = 0; flag < 7; flag++) {
    if (!flags[flag]) {
     locked++;
    }
   }
   if (locked == 0) {
    allUnlocked = true;
   }
  } catch (Exception exception) {
   exception.printStackTrace();
   allUnlocked = true;
  }
 }

 private final void dispatchDialog(int phase, int index, int[] args) {
  switch (phase) {
   case 0:
    // Ignores frames where no new key went down, so a held key does not retrigger navigate.
    if ((keysPressed & (keysPrevious ^ 0xffffffff)) == 0) {
     break;
    }
    // Clears suppressInput only for the navigate call and then restores it, so this dialog can
    // navigate even while input is otherwise suppressed.
    boolean savedSuppress = suppressInput;
    suppressInput = false;
    int result = navigate(1);
    suppressInput = savedSuppress;
    // A result of 0 resets the stack to screen 1 and pushes screen 5 on top unless everything is
    // unlocked.
    if (result != 0) {
     break;
    }
    resetStack(1, true, args);
    if (!allUnlocked) {
     pushScreen(5, args);
    }
    break;

   case 1:
    // The backdrop depends on the screen id at stackTop - 1: id 1 draws the background image, and
    // id 14 fills white and later picks textFont instead of smallFont.
    if (screenStack[stackTop - 1] == 1) {
     graphics.drawImage(backgroundImage, 0, 0, 0);
    } else if (screenStack[stackTop - 1] == 14) {
     graphics.setColor(0xffffff);
     graphics.fillRect(0, 0, 240, 298);
    }
    String title = getStringResource(590014);
    // While a popup is flagged, the highlight is forced to the first command.
    if (hasPopup) {
     selectedIndex = 0;
    }
    drawListDialog(title, commands, selectedIndex, -1, -1, -1, 0, false);
    drawSoftKeys(screenStack[stackTop - 1] == 14 ? textFont : smallFont, -1, 0);
    needsRedraw = false;
    break;

   case 2:
    selectedIndex = 0;
    drawnIndex = 0;
    dialogDepth = 0;
    needsRedraw = true;
    commands = new String[] { getStringResource(29) };
    break;

   case 3:
    commands = null;
    break;
  }
 }

 private final void dispatchNameEntry(int phase, int index, int[] args) {
  switch (phase) {
   case 0:
    if (index != stackTop) {
     break;
    }
    // Back-paging pops the previous start offset; with an empty undo stack the page stays where it
    // is.
    if ((keysPressed & (keysPrevious ^ 0xffffffff) & 0x20000) != 0 || (keysPressed & (keysPrevious ^ 0xffffffff) & 4) != 0) {
     if (undoTop - 1 >= 0) {
      currentValue = undoStack[--undoTop];
     }
     needsRedraw = true;
    } else if ((keysPressed & (keysPrevious ^ 0xffffffff) & 0x100000) != 0 || (keysPressed & (keysPrevious ^ 0xffffffff) & 0x100) != 0) {
     if (pickedValue != -1) {
      undoStack[undoTop++] = (short) currentValue;
      // Keeps undoTop at most 19, so the next write index stays inside the 20-element array.
      if (undoTop == 20) {
       undoTop--;
      }
      currentValue = pickedValue;
     }
     needsRedraw = true;
    }
    // Closing is checked after paging, so a frame holding both a paging key and this key does
    // both.
    if ((keysPressed & (keysPrevious ^ 0xffffffff) & 0x4000) != 0) {
     popScreen(true);
     break;
    }
    break;

   case 4:
    needsRedraw = true;
    break;

   case 1:
    resetStylus();
    drawTitle(-1, getStringResource(589958));
    String text = helpText2;
    // Wraps the text from currentValue into the page box; the returned offset drives both the down
    // arrow and the next forward step.
    pickedValue = textFont.wrapText(graphics, text, currentValue, text.length(), 12, 64, 212, 220, 10, 0);
    if (pickedValue != -1) {
     arrowIcons.paintFrame(graphics, 58, 120, 266, 0);
     addRegion(111, 255, 19, 17, 4, 0);
    }
    if (currentValue != 0) {
     arrowIcons.paintFrame(graphics, 59, 120, 62, 0);
     addRegion(111, 51, 19, 17, 3, 0);
    }
    if (headerSprite != null) {
     headerSprite.paintFrame(graphics, 4, 23, 44, 0);
    }
    drawSoftKeys(textFont, 1, -1);
    break;

   case 2:
    // The string resource is retained and reloaded before the three parts are read, then released.
    // The joined text survives in helpText2 until the leave phase.
    retainResource(4);
    reloadResources();
    StringBuffer buffer = new StringBuffer();
    buffer.append(getStringResource(262144));
    buffer.append(getStringResource(262145));
    buffer.append(getStringResource(262146));
    helpText2 = buffer.toString();
    releaseResource(4);
    reloadResources();
    currentValue = 0;
    undoStack = new short[20];
    undoTop = 0;
    needsRedraw = true;
    // Created once and never released by this screen, so the slot and list screens reuse the same
    // sprite.
    if (arrowIcons == null) {
     arrowIcons = new Sprite(8394164);
    }
    break;

   case 3:
    helpText2 = null;
    undoStack = null;
    needsRedraw = true;
    break;
  }
 }

 private final void dispatchFriendSlots(int phase, int index, int[] args) {
  switch (phase) {
   case 0:
    // let the screen below handle input first
    updateScreen(index - 1, screenStack[index - 1], 0, args);
    if (index != stackTop) {
     break;
    }
    if ((keysPressed & (keysPrevious ^ 0xffffffff)) == 0) {
     break;
    }
    // Moves through slots 0-7 with wraparound (0 left goes to 7, 7 right goes to 0) and restarts
    // paging of the description.
    if ((keysPressed & (keysPrevious ^ 0xffffffff) & 0x40010) != 0) {
     delayTicks = delayTicks - 1 < 0 ? 7 : delayTicks - 1;
     undoTop = 0;
     currentValue = 0;
    } else if ((keysPressed & (keysPrevious ^ 0xffffffff) & 0x80040) != 0) {
     delayTicks = delayTicks + 1 < 8 ? delayTicks + 1 : 0;
     undoTop = 0;
     currentValue = 0;
    } else if ((keysPressed & (keysPrevious ^ 0xffffffff) & 0x20004) != 0) {
     if (undoTop - 1 >= 0) {
      currentValue = undoStack[--undoTop];
     }
    } else if ((keysPressed & (keysPrevious ^ 0xffffffff) & 0x100100) != 0) {
     if (pickedValue != -1) {
      undoStack[undoTop++] = (short) currentValue;
      // Same cap as the help screen, but for a 10-element stack: undoTop stays at most 9.
      if (undoTop == 10) {
       undoTop--;
      }
      currentValue = pickedValue;
     }
    } else if ((keysPressed & (keysPrevious ^ 0xffffffff) & 0x208000) != 0 && unlockFlags[delayTicks] != 0) {
     int[] target = { delayTicks + 1 };
     pushScreen(38, target);
     triggerSound(27, true);
    } else if ((keysPressed & (keysPrevious ^ 0xffffffff) & 0x4000) != 0) {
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
    if ((keysPressed & (keysPrevious ^ 0xffffffff) & 0x180140) != 0) {
     actionRange = actionRange + 1 < listCount ? actionRange + 1 : 0;
     break;
    }
    if ((keysPressed & (keysPrevious ^ 0xffffffff) & 0x60014) != 0) {
     actionRange = actionRange - 1 < 0 ? listCount - 1 : actionRange - 1;
     break;
    }
    if ((keysPressed & (keysPrevious ^ 0xffffffff) & 0x4000) != 0) {
     popScreen(true);
     break;
    }
    // Opening an entry needs a new press of the select mask and a non-empty list; screen 18 gets
    // the same args.
    if ((keysPressed & (keysPrevious ^ 0xffffffff) & 0x208020) == 0 || listCount <= 0) {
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
    if ((keysPressed & (keysPrevious ^ 0xffffffff) & 0x100100) != 0) {
     rowCursor = rowCursor + 1 < rowCount ? rowCursor + 1 : 0;
     break;
    }
    if ((keysPressed & (keysPrevious ^ 0xffffffff) & 0x20004) != 0) {
     rowCursor = rowCursor - 1 < 0 ? rowCount - 1 : rowCursor - 1;
     break;
    }
    if ((keysPressed & (keysPrevious ^ 0xffffffff) & 0x4000) != 0) {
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
