/*
 * Drives a stack of screens on a 240x298 canvas, where each screen handler receives an event code
 * (update, render, init, dispose, init-render), its own depth in screenStack and an argument
 * array. Handlers react to keys only when their depth equals stackTop. A key counts as newly
 * pressed when keyState & ~prevKeys matches a mask. Handlers change the stack through pushScreen,
 * popScreen and replaceScreen. Nearly all state is held in static fields shared between handlers,
 * such as the selected entry, the sound flags, the speed and the game clock. Init must run before
 * update and render because it builds the strings, sprites and buffers they read, and dispose
 * clears them again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine extends Canvas implements Runnable {

    public static boolean running = true;
    public static int cursorX2;
    public static int counters2[] = new int[50];

    private static int activeKeyIndex;
    private volatile boolean hidden;

    private static long startTime = 0;

    private static String versionText   = "0.0";

    public boolean paused2 = false;

    public int memMaxWidth = 0;
    /**
     * Screen ids indexed by stack depth, with stackTop as the top index. Handlers compare the
     * depth they are given with stackTop, and level select reads screenStack[screen-1] to forward
     * updates to the screen below.
     */
    private static int screenStack[] = new int[8];

    public static byte[] defaultThresholds = {
            0,   30,  65,  125
    };
    public static String itemNames[] = new String[9];
    public static String[] dayNames;
    public static byte mapData2[][];
    private static int lastPage;
    public static String optionNames[];
    private static boolean blinkOn2;
    private static String labelText;
    private static int cursorX;
    public static short costTable[][];
    public static short bonusTable[][];
    private static boolean forceRedraw;
    private static int actionRange;
    private static boolean reverseOrder;
    private static int savedCursor;
    private static String levelTitle;
    private static String levelSubtitle;
    private static String levelInfo;
    private static boolean inLetterSelect;
    private static int letterCursor;
    private static int letterCount;
    /**
     * Holds up to ten earlier values of currentLetter. Confirm pushes onto it and delete pops from
     * it, while lockBonus counts the slots in use.
     */
    private static short undoStack2[];
    private static short lockBonus;
    /**
     * Position in levelTitle where wrapText starts drawing the current page; 0 is the first page
     * and hides the back arrow.
     */
    private static int currentLetter;
    /**
     * Result of wrapText from the last render. The value -1 is treated as the text having reached
     * its end: it hides the forward arrow, makes confirm do nothing and enables letter selection.
     */
    private static int hoveredLetter;
    public static boolean waitingForInput;
    public static short itemData[][];
    public static short entryData[][];
    public static long[] levelTimes;

    public static int entryCount;



    /**
     * Shows one entry page by page and, for entries that still need an answer, lets the player
     * pick a letter. Only the top of the stack reacts to keys, while the screen below keeps
     * getting its updates first.
     */
    private final void updateLevelSelect(int event, int screen, int[] args) {
        if (event == FN_UPDATE) {
            // Ne atribuim procesul camerei predecesor.
            dispatchScreen(
                    screen-1,
                    screenStack[screen-1],
                    FN_UPDATE, args);

            // Eficientizare: butoanele de selectie pot fi schimbate
            // numai atunci cand procesul viewer este la nivelul superior al
            // stivei.
            if (screen == stackTop) {


                // Marked every frame while on top, so the page is redrawn even without input.
                needsRedraw = true;

                // Delete.
                if ((keyState & ~prevKeys & 0x20004) != 0) {
                    // Goes back to the previous page start; with lockBonus at 0 nothing changes.
                    // The newly-pressed test keeps only bits absent last frame: prevKeys 0x4 and
                    // keyState 0x20004 leave 0x20000, which matches the mask.
                    if (lockBonus-1 >= 0)
                        currentLetter = undoStack2[--lockBonus];

                    needsRedraw = true;
                    return;
                }

                // Confirma.
                if ((keyState & ~prevKeys & 0x100100) != 0) {
                    // hoveredLetter comes from the previous render; -1 means no further page, so
                    // confirm only triggers a redraw.
                    if (hoveredLetter != -1) {
                        // Saves the current page start before advancing, so delete can return to
                        // it.
                        undoStack2[lockBonus++] = (short) currentLetter;
                        // Caps the count inside the array. At count 9 a push writes slot 9 and the
                        // count becomes 10, then drops back to 9. The next push overwrites slot 9
                        // again, so only the newest entry is replaced.
                        if (lockBonus == 10) lockBonus--;

                        currentLetter = hoveredLetter;
                    }

                    needsRedraw = true;
                    return;
                }

                if (inLetterSelect) {
                    // Selectarea literei.
                    if (hoveredLetter == -1) {
                        // Start, fire.
                        if ((keyState & ~prevKeys & 0x208020) != 0) {
                            // Stores the chosen letter index (0 for A) in column 2 as the answer;
                            // FN_INIT checks that column for -1 to decide whether letter selection
                            // is offered.
                            entryData[savedCursor][2] = (short) (letterCursor+0);

                            inLetterSelect = false;
                            // Three pops close this screen and the two screens beneath it in the
                            // same frame.
                            popScreen(true);
                            popScreen(true);
                            popScreen(true);

                            return;
                        }

                        // Stanga.
                        if ((keyState & ~prevKeys & 0x40010) != 0) {
                            letterCursor--;
                            // Wraps around: with letterCount 3, moving left from 0 selects 2.
                            if (letterCursor < 0) letterCursor = letterCount-1;

                            needsRedraw = true;
                            return;
                        }

                        // Dreapta.
                        if ((keyState & ~prevKeys & 0x80040) != 0) {
                            letterCursor++;
                            // Moving right from the last letter wraps back to 0.
                            if (letterCursor >= letterCount) letterCursor = 0;

                            needsRedraw = true;
                            return;
                        }
                    }
                } else {
                    // Select.
                    if ((keyState & ~prevKeys & 0x208020) != 0) {
                        // Without letter selection, select closes this screen and the two beneath
                        // it, as after an answer.
                        popScreen(true);
                        popScreen(true);
                        popScreen(true);
                        return;
                    }

                    // Exit.
                    if ((keyState & ~prevKeys & 0x4000) != 0) {
                        // Back closes only this screen, returning to the one directly below.
                        popScreen(true);
                        return;
                    }
                }
            }
        }
        else if (event == FN_RENDER) {
            resetStylus();
            
            refreshHeader();

            // Clips to the full screen area before drawing the type icon taken from column 1, the
            // type name, the date and the white separator line.
            graphics.setClip(0, 0, 240, 298);

            // Mostra icon.
            arrowIcons.paintFrame(
                    graphics,
                    45 + itemData[savedCursor][1] - 1,
                    20,
                    36, 0
            );

            // Mostra tipul.
            textFont.drawStringAligned(
                    graphics,
                    levelSubtitle,
                    14, 59, 12, 0);

            // Mostra data.
            textFont.drawStringAligned(
                    graphics,
                    levelInfo,
                    227, 59, 0, 8);

            // Linie alba.
            graphics.setColor(0xFFFFFF);
            graphics.drawLine(14, 63, 226, 63);

            // Draws the title from currentLetter in the area below the line. The returned value,
            // stopping position or -1, decides the arrows now and how confirm, delete and letter
            // selection act on the next update.
            hoveredLetter = textFont.wrapText(
                    graphics,
                    levelTitle, currentLetter, levelTitle.length(),
                    14, 65,
                    202, 220,
                    9, 0);



            // Deseneaza sagetile pentru undo si add.
            if (hoveredLetter != -1) arrowIcons.paintFrame(graphics, 58, 120, 266, 0);
            // The forward arrow appears only when more text remains, the back arrow only when not
            // on the first page.
            if (currentLetter != 0) arrowIcons.paintFrame(graphics, 59, 120, 63, 0);

            // Afiseaza literele.
            if (inLetterSelect && hoveredLetter == -1) {
                // Chenarul care contine literele.
                int boxWidth  = letterCount*16;
                // Each letter takes 16 pixels, centred on x 120. With 4 letters the box spans 88
                // to 152 and the first letter is drawn at x 97.
                graphics.setColor(0x336699);
                graphics.drawRect(120-boxWidth/2, 248, boxWidth, 16);

                graphics.setColor(0xF99F02);

                int lx = 120-boxWidth/2 + 9;
                for (int i = 0; i < letterCount; i++) {
                    textFont.drawStringAligned(
                            graphics,
                            "" + ((char) (i + 65)),
                            lx, 248+11, 0, 1
                    );

                    // Outlines the letter under letterCursor using the same rectangle that is
                    // passed to addRegionFull below.
                    if (i == letterCursor) {
                        graphics.drawRect(lx-6, 250, 10, 12);
                    }

                    // Passes the highlight rectangle together with the letter index i.
                    addRegionFull(lx - 6, 250, 10, 12, 17, i, 18, i);


                    lx += 16;
                }

                // Arrows.
                arrowIcons.paintFrame(graphics, 60, 120-boxWidth/2-11, 263, 0);
                // Arrows are placed just outside the left and right edges of the letter box.
                arrowIcons.paintFrame(graphics, 61, 120+boxWidth/2+2, 263, 0);
            }

            // The soft key labels differ between letter selection and plain reading.
            if (inLetterSelect)
                drawSoftKeys(textFont, -1, 3);
            else
                drawSoftKeys(textFont, 1, 2);

        } else if (event == FN_INIT) {
            // With reverseOrder the entry comes from getSmsIndexAt. Otherwise entries are counted
            // from the end, so with entryCount 5 an actionRange of 1 gives index 3.
            if (reverseOrder)
                savedCursor = getSmsIndexAt(actionRange);
            else savedCursor = entryCount - 1 - actionRange;

            levelTitle  = formatMessage(getText(itemData[savedCursor][0]), itemData[savedCursor][1], itemData[savedCursor], 2);
            levelSubtitle  = itemNames[itemData[savedCursor][1]] + "";
            levelInfo  = formatMonthDay(levelTimes[savedCursor]);

            // A 0 in column 0 is raised to 1 when the entry is opened, so the change only happens
            // on the first opening.
            if (entryData[savedCursor][0] == 0) entryData[savedCursor][0] = 1;

            needsRedraw = true;

            // Every opening starts on the first page with a fresh ten-slot undo stack.
            currentLetter   = 0;

            undoStack2 = new short[10];
            lockBonus  = 0;

            // Select mode?
            if (entryData[savedCursor][1] != -1 && entryData[savedCursor][2] == -1) {
                // Letter selection applies only when column 1 is set and column 2 is still -1. The
                // letter count equals the number of backslashes in the title, offering letters
                // from A onward.
                inLetterSelect = true;
                letterCursor = 0;
                letterCount = countChar(levelTitle, '\\');

            }
        } else if (event == FN_DISPOSE) {
            // Releases the strings and the undo stack built in FN_INIT.
            levelInfo  = null;
            levelSubtitle  = null;
            levelTitle = null;

            undoStack2     = null;
        }
    }


}
