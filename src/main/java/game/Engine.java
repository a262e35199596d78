/*
 * Runs the conversation screen on top of the game canvas. It is a state machine driven by
 * dialogState: it shows a character's lines page by page, then a wheel of gift and activity
 * options, animates the chosen item and the character's reaction, and applies the friendship
 * change. From there it can hand off to travel or to an ending. The screen stack calls
 * handleDialogScreen with an event code, and both update and draw first delegate to the screen
 * beneath, so the dialogue is layered over it. All dialogue state lives in static fields shared by
 * the open, update, draw and close events. useItem, isOptionLocked and selectedLocation read the
 * menu stack that the update step pushes and pops.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Fields are mostly static, so every screen handler reads and writes one shared copy of the game
 * state.
 */
public final class Engine extends Canvas implements Runnable {
    public static boolean running = true;
    public static boolean paused;
    /**
     * Key bitmasks of the previous and current frame; keyState & ~prevKeys isolates keys
     * that went down this frame, which is how every press below is detected.
     */
    public static int prevKeys;
    public static int keyState;
    public static boolean dialFlag;
    public static int[] buffer = new int[16];
    private static int lastIndex;
    public static long elapsed = 0L;
    /**
     * Time passed since the last frame; dialogTimer, scrollTimer and friendshipBlinkTimer are counted down by it.
     */
    public static int frameDelta = 0;
    public Graphics graphics;
    private static long startTime = 0L;
    public int count = 0;
    /**
     * Screen ids by depth; stackTop is the index of the topmost entry, so a handler at depth d
     * draws screenStack[d - 1] under itself.
     */
    private static int[] screenStack = new int[8];
    private static int stackTop = 0;
    private boolean quitting = false;
    public static byte[] defaultThresholds = {0, 30, 65, 125};
    public static String[] itemNames = new String[9];
    public static byte[] primaryData;
    public static byte[] secondaryData;
    public static String[] menuLabels;
    /**
     * Indexed by item id; useItem takes this amount from money, and options are locked when money
     * is below it.
     */
    private static byte[] itemCosts;
    private static byte[] itemValues;
    /**
     * Per character, the index into scores that must reach a threshold alongside friendship for
     * items and root categories.
     */
    private static byte[] mapData3;
    public static byte[] paletteData;
    /**
     * Seven thresholds; root option 58 + i needs both friendship and the favoured stat at
     * levelBounds[i], and useItem scans them to find the highest level reached.
     */
    private static byte[] levelBounds;
    private static String[] labels2;
    public static byte[] indexMap;
    private static byte[] endData;
    private static int selectedIndex;
    private static String[] textLines;
    private static boolean needsRedraw;
    private static boolean textReady;
    private static int textIndex;
    private static int textCount;
    public static short[] coinValues;
    public static byte eventState;
    private static int delayTicks;
    private static byte[] unlockFlags;
    private static Sprite arrowIcons;
    private static Sprite altCursor;
    private static boolean dialogActive;
    private static boolean endingActive;
    public static boolean dialogOpen;
    public static int gameDay;
    public static boolean exitRequested;
    private static Actor audio;
    /**
     * Stack of option arrays whose top is the wheel shown. Arrays are compared by identity, so the
     * same static arrays must be pushed for checks such as options == rootMenu or selectedLocation
     * to match.
     */
    private static Stack snapshots;
    private static String[] labels5;
    private static int[] pathIndex;
    private static byte[] rootMenu;
    private static byte[] firstCategory;
    private static byte[] secondCategory;
    private static byte[] thirdCategory;
    private static byte[] fourthCategory;
    private static byte[] fifthCategory;
    private static byte[] travelCategory;
    private static byte[] finalCategory;
    /**
     * Sub-menus opened by options 28 to 33, indexed by option - 28; selectedLocation pairs each
     * one with locationIds at the same index.
     */
    private static byte[][] locationMenus;
    private static Sprite wheelSprite;
    private static Sprite reactionSprite;
    private static Sprite portraitSprite;
    /**
     * 0 fetches a line, 1 pages through it, 3 runs the option wheel, 4 pushes or pops a menu, 5
     * and 6 animate an item and the reaction, 8 and 11 leave for travel, 9 sets up the ending and
     * 10 runs it.
     */
    private static int dialogState;
    private static byte[] nextMenu;
    private static int lastSelected;
    /**
     * Counts down by frameDelta on every update; each state sets its own length, such as 50 before
     * text accepts input and 2000 for item and reaction animations.
     */
    private static int dialogTimer;
    private static int scrollTimer;
    private static int scrollY;
    private static int friendshipBlinkTimer;
    private static boolean showFriendship;
    private static boolean endingReady;
    private static short pendingFriendship;
    private static int travelTarget;
    /**
     * Per character and item, how often the item has been given; useItem cancels the gain on the
     * third use and makes the fourth and later uses cost friendship.
     */
    private static byte[][] board;
    private static String dialogueLine;
    private static String levelText;
    private static String endingText;
    /**
     * Start of the page shown from dialogueLine; nextTextOffset is where the last draw stopped, -1
     * when the rest fit, and textHistory keeps earlier page starts for paging back.
     */
    private static int textOffset;
    private static int nextTextOffset;
    private static short[] textHistory;
    private static short historyDepth;
    private static boolean closeAfterText;
    private static int speaker;
    private static int savedSelection;
    public static byte[] locationIds;
    public static boolean bonusRound;
    public static boolean replayMode;
    private static boolean dialogSuspended;
    public static int currentLocation;
    public static long currentTime;
    private static int menuDelay;
    private static Sprite textFont;
    private static Sprite smallFont;
    private static short[] scores;
    private static short coinTotal;
    private static byte difficulty2;
    private static byte[] flags2;
    private static byte[] levelCosts;
    private static byte[] counters;
    private static byte[] eventFlagsD;
    private static byte coinCount;
    private static byte[] itemStats;
    public static byte activeSlot;
    private static boolean endingShown;
    public static int entryCount;

    // Dialogue screen: event 0 updates, 1 draws, 2 opens, 3 closes, 4 restores the selection.
    private final void handleDialogScreen(int event, int depth, int[] screenData) {
        if (event == 0) {
            // Updates the screen beneath first so it keeps running under the dialogue; the rest
            // only runs when this handler is the top of the stack.
            dispatchScreen(depth - 1, screenStack[depth - 1], 0, screenData);
            if (depth == stackTop) {
                // A fresh press of this key opens screen 14 over the dialogue, unless screen 38 is
                // on top.
                if ((keyState & ~prevKeys & 0x800) != 0 && screenStack[stackTop] != 38) {
                    openScreen(14, screenData);
                }
                dialogTimer -= frameDelta;
                // States 1, 3 and 10 set needsRedraw themselves when input changes something, and
                // state 10 is drawn every frame anyway; all other states animate and are redrawn
                // each frame.
                if (dialogState != 3 && dialogState != 1 && dialogState != 10) {
                    needsRedraw = true;
                }
                states: switch (dialogState) {
                    case 0:
                        // The first talk with a character who is not yet marked introduced raises
                        // an event; the id is offset by the character, so character 1 uses the
                        // base id.
                        if (lastSelected != 0 && eventFlagsD[lastSelected] != 1) {
                            queueSimpleEvent(524467 + lastSelected - 1, lastSelected);
                        }
                        // A null line means the script is used up; the wheel follows, or for
                        // character 0 the dialogue closes.
                        dialogueLine = Actor.actors[lastSelected].getLabel();
                        if (dialogueLine != null) {
                            // ">>>" travels to a location, "@" closes after the text, "#" opens screen 17
                            if (dialogueLine.startsWith(">>>")) {
                                // The digits after the prefix become the travel target, so ">>>3"
                                // gives 3; gameDay keeps the current area, and state 11 leaves
                                // for the travel screen on the next update.
                                travelTarget = Integer.parseInt(dialogueLine.substring(3));
                                gameDay = currentLocation;
                                dialogState = 11;
                                break;
                            }
                            if (dialogueLine.startsWith("@")) {
                                // Strips the marker so the line is shown normally; closeAfterText
                                // makes its last page close the dialogue instead of returning to
                                // state 0.
                                dialogueLine = dialogueLine.substring(1, dialogueLine.length());
                                closeAfterText = true;
                            } else if (dialogueLine.startsWith("#")) {
                                // Flags the character under a zero-based index and opens screen
                                // 17; returning here skips the text setup, so the line is not
                                // shown now.
                                delayTicks = lastSelected - 1;
                                unlockFlags[delayTicks] = 1;
                                needsRedraw = true;
                                openScreen(17, screenData);
                                return;
                            }
                            // Each new line starts at its first page with an empty history, and
                            // the 50 delay keeps a held key from skipping it at once.
                            historyDepth = 0;
                            textOffset = 0;
                            dialogTimer = 50;
                            dialogState = 1;
                            break;
                        }
                        if (lastSelected == 0) {
                            exitRequested = true;
                            popScreen(true);
                            break;
                        }
                        // With no more lines the option wheel opens.
                        dialogState = 3;
                        break;
                    case 1:
                        if (dialogTimer <= 0) {
                            // A press of one of these keys moves forward: to the next page, or
                            // from the last page back to state 0 for the next line, or out of the
                            // dialogue when the line was marked with @.
                            if ((keyState & ~prevKeys & 0x308120) != 0) {
                                if (nextTextOffset == -1) {
                                    if (closeAfterText) {
                                        closeAfterText = false;
                                        exitRequested = true;
                                        popScreen(true);
                                        quitting = false;
                                        return;
                                    }
                                    dialogState--;
                                } else {
                                    // Pushes the page just read; at depth 10 the depth is held at
                                    // 9, so the newest page keeps overwriting the last slot
                                    // instead of running past the array of 10.
                                    textHistory[historyDepth++] = (short) textOffset;
                                    if (historyDepth == 10) {
                                        historyDepth--;
                                    }
                                    textOffset = nextTextOffset;
                                    dialogTimer = 50;
                                }
                                needsRedraw = true;
                                break;
                            }
                            // These keys go back one page when the history holds one, and restart
                            // the 50 delay.
                            if ((keyState & ~prevKeys & 0x24004) != 0) {
                                if (historyDepth - 1 >= 0) {
                                    textOffset = textHistory[--historyDepth];
                                    dialogTimer = 50;
                                }
                                needsRedraw = true;
                            }
                        }
                        break;
                    case 3:
                        {
                            int minutes;
                            // between 6:00 and 12:00 the dialogue closes
                            if ((minutes = getField(0L, 11) * 60 + getField(0L, 12)) >= 360 && minutes < 720) {
                                exitRequested = true;
                                popScreen(true);
                            }
                            int previousSelection = selectedIndex;
                            // A non-negative result is taken as a confirmed choice; savedSelection
                            // copies the position every frame so event 4 can restore it.
                            int chosen = navigate(((byte[]) snapshots.peek()).length);
                            savedSelection = selectedIndex;
                            if (previousSelection != selectedIndex) {
                                needsRedraw = true;
                            }
                            if (chosen >= 0) {
                                // A locked option only plays sound 29; nothing else changes.
                                if (!isOptionLocked(selectedIndex)) {
                                    if (((byte[]) snapshots.peek())[selectedIndex] >= 57
                                            && ((byte[]) snapshots.peek())[selectedIndex] <= 64) {
                                        triggerSound(27, true);
                                    }
                                    menuDelay = 0;
                                    // Category and location options open a sub-menu through state
                                    // 4 and leave the switch; every other option, and option 37
                                    // when the ending is not reached, falls through to being used
                                    // as an item.
                                    switch (((byte[]) snapshots.peek())[selectedIndex]) {
                                        case 28:
                                        case 29:
                                        case 30:
                                        case 31:
                                        case 32:
                                        case 33:
                                            // Option 28 opens locationMenus[0] and option 33 opens
                                            // locationMenus[5].
                                            nextMenu = locationMenus[((byte[]) snapshots.peek())[selectedIndex] - 28];
                                            dialogState++;
                                            break states;
                                        case 37:
                                            // Option 37 leads to the ending only when friendship
                                            // and the favoured stat are both at 125, the top of
                                            // the scale shown in the header.
                                            if (levelCosts[lastSelected] >= 125
                                                    && scores[mapData3[lastSelected]] >= 125) {
                                                dialogState = 9;
                                                break states;
                                            }
                                            break;
                                        case 57:
                                            // 57 is the last entry of every menu; a null nextMenu
                                            // makes state 4 step back one level, or close the
                                            // dialogue at the root.
                                            nextMenu = null;
                                            dialogState++;
                                            break states;
                                        case 58:
                                            nextMenu = firstCategory;
                                            dialogState++;
                                            break states;
                                        case 59:
                                            nextMenu = secondCategory;
                                            dialogState++;
                                            break states;
                                        case 60:
                                            nextMenu = thirdCategory;
                                            dialogState++;
                                            break states;
                                        case 61:
                                            nextMenu = fourthCategory;
                                            dialogState++;
                                            break states;
                                        case 62:
                                            nextMenu = fifthCategory;
                                            dialogState++;
                                            break states;
                                        case 63:
                                            nextMenu = travelCategory;
                                            dialogState++;
                                            break states;
                                        case 64:
                                            nextMenu = finalCategory;
                                            dialogState++;
                                            break states;
                                        default:
                                            break;
                                    }
                                    // Item use: the chosen item's icon floats for 2000 before
                                    // useItem is applied in state 5.
                                    dialogTimer = 2000;
                                    arrowIcons.setSequence(endData[((byte[]) snapshots.peek())[selectedIndex]]);
                                    dialogState = 5;
                                    triggerSound(23, true);
                                    break;
                                }
                                triggerSound(29, true);
                                break;
                            }
                            // This key backs out the same way option 57 does.
                            if ((keyState & ~prevKeys & 0x4000) != 0) {
                                nextMenu = null;
                                dialogState++;
                            }
                            break;
                        }
                    case 4:
                        if (nextMenu != null) {
                            pushSnapshot(nextMenu);
                            dialogState = 3;
                        } else if (snapshots.size() <= 1) {
                            exitRequested = true;
                            popScreen(true);
                            quitting = false;
                        } else {
                            popSnapshot();
                            dialogState = 3;
                        }
                        needsRedraw = true;
                        break;
                    case 5:
                        arrowIcons.advance();
                        if (dialogTimer <= 0) {
                            int result;
                            // The result picks the reaction: -100 for an item the character is
                            // tired of, positive for a gain, negative for a loss and zero for no
                            // change, each with its own animation and sound.
                            if ((result = useItem(lastSelected, ((byte[]) snapshots.peek())[selectedIndex])) == -100) {
                                reactionSprite.setSequence(41);
                                triggerSound(26, true);
                            } else if (result > 0) {
                                reactionSprite.setSequence(38);
                                triggerSound(24, true);
                            } else if (result < 0) {
                                reactionSprite.setSequence(39);
                                triggerSound(25, true);
                            } else {
                                reactionSprite.setSequence(40);
                                triggerSound(26, true);
                            }
                            dialogTimer = 2000;
                            dialogState++;
                        }
                        break;
                    case 6:
                        reactionSprite.advance();
                        friendshipBlinkTimer -= frameDelta;
                        // While the pending value differs from the stored one, the header number
                        // blinks every 250 until the change is applied.
                        if (friendshipBlinkTimer <= 0 && pendingFriendship != levelCosts[lastSelected]) {
                            showFriendship = !showFriendship;
                            friendshipBlinkTimer = 250;
                        }
                        if (dialogTimer <= 0) {
                            int previousLevel = levelOf(lastSelected);
                            // Without progress flag 2, friendship stops at 94; a pending 96
                            // becomes 94 and an event is raised instead.
                            if (pendingFriendship > 94 && flags2[2] == 0) {
                                pendingFriendship = 94;
                                queueSimpleEvent(524496, lastSelected);
                            }
                            setProgress(lastSelected, pendingFriendship);
                            refreshDialogText();
                            showFriendship = true;
                            // A location option (38 to 56) leads to travel only when the reaction
                            // was the positive one, animation 38; otherwise state 0 fetches the
                            // next line.
                            if (((byte[]) snapshots.peek())[selectedIndex] >= 38
                                    && ((byte[]) snapshots.peek())[selectedIndex] < 57
                                    && reactionSprite.sequence == 38) {
                                travelTarget = ((byte[]) snapshots.peek())[selectedIndex] - 38;
                                gameDay = selectedLocation();
                                dialogState = 8;
                            } else {
                                dialogState = 0;
                            }
                            int newLevel = levelOf(lastSelected);
                            int offset = 0;
                            // The requirement of the root category being browsed, checked against
                            // the new values to decide whether the wheel falls back to the root
                            // menu.
                            byte requirement = levelBounds[rootMenu[pathIndex[snapshots.size() - 1]] - 58];
                            // back to the root menu when the current category is no longer reachable
                            if (newLevel < previousLevel && levelCosts[lastSelected] < requirement
                                    || scores[mapData3[lastSelected]] < requirement) {
                                snapshots.removeAllElements();
                                pushSnapshot(rootMenu);
                            }
                        }
                        break;
                    case 8:
                    case 11:
                        // Both travel exits tear the dialogue down before switching to screen 11,
                        // and leave bonusRound and the companion set for that screen to read.
                        resetDialogue();
                        exitRequested = true;
                        popScreen(true);
                        replaceScreen(11, true, screenData);
                        bonusRound = true;
                        audio = Actor.actors[lastSelected];
                        break;
                    case 9:
                        Actor.actors[Actor.playerIndex].sideSprite.setPosition(110, 209);
                        Actor.actors[Actor.playerIndex].sideSprite.setSequence(19);
                        portraitSprite = Actor.actors[lastSelected].buildSprite();
                        portraitSprite.setPosition(100, 207);
                        portraitSprite.setSequence(18);
                        // A first, non-replay ending shows the scrolling text for 25000 before it
                        // can be dismissed; otherwise the timer is already 0, so the draw step
                        // allows dismissal at once.
                        dialogTimer = !endingShown && !replayMode ? 25000 : 0;
                        endingActive = true;
                        endingText = formatMessage(getText(524497 + lastSelected - 1), 0, null, 0);
                        scrollTimer = 300;
                        // The text starts at y 288, below the bottom of its clip band, and rises
                        // into view.
                        scrollY = 288;
                        triggerSound(21, true);
                        dialogState++;
                        break;
                    case 10:
                        scrollTimer -= frameDelta;
                        if (scrollTimer <= 0) {
                            // Every 300 of elapsed frame time the text rises 2 pixels.
                            scrollY -= 2;
                            scrollTimer = 300;
                        }
                        if (endingReady && (keyState & ~prevKeys & 0x208020) != 0) {
                            // Only the first ending outside replay mode is logged; repeats and
                            // replays skip it.
                            if (!endingShown && !replayMode) {
                                endingShown = true;
                                eventState = 0;
                                addSmsEntry(524507, coinCount, 524507, -1,
                                        new short[]{lastSelected == activeSlot ? (short) 1 : (short) 0});
                                scheduleEvent(48, currentTime, new short[]{-2, -1, (short) (entryCount - 1)});
                            }
                            // The portrait is created for each ending, so it is released here.
                            portraitSprite.release();
                            portraitSprite = null;
                            endingActive = false;
                            resetDialogue();
                            exitRequested = true;
                            popScreen(true);
                            replaceScreen(11, true, screenData);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else {
            if (event == 4) {
                needsRedraw = true;
                // savedSelection was copied after every navigation in state 3, so this puts the
                // wheel back where it was.
                selectedIndex = savedSelection;
                return;
            }
            if (event == 1) {
                // Drawing is skipped when nothing changed, except in the ending, which animates
                // every frame.
                if (!needsRedraw && dialogState != 10) {
                    return;
                }
                dispatchScreen(depth - 1, screenStack[depth - 1], 1, screenData);
                // Character 0 has no header; the others show a name, icon frame 45 + character - 1
                // and, unless blinking off, friendship out of 125 with the level text.
                if (lastSelected != 0) {
                    graphics.setColor(4812199);
                    graphics.fillRect(1, 1, 139, 23);
                    graphics.setColor(16777215);
                    graphics.drawRect(0, 0, 140, 24);
                    smallFont.drawString(graphics, itemNames[lastSelected], 21, 9, 0, 4);
                    arrowIcons.paintFrame(graphics, 45 + lastSelected - 1, 11, 13, 0);
                    if (showFriendship) {
                        graphics.setColor(16777215);
                        drawProgress(levelCosts[lastSelected], 125, null, 22, 11);
                        smallFont.drawString(graphics,
                                new StringBuffer().append(String.valueOf(levelCosts[lastSelected])).append("/")
                                        .append(125).toString(),
                                22, 23, 0, 4);
                        // Three-digit values push the level text 3 pixels to the right.
                        smallFont.drawString(graphics, levelText, levelCosts[lastSelected] > 99 ? 63 : 60, 23, 0, 4);
                    }
                }
                switch (dialogState) {
                    case 0:
                    case 8:
                    case 11:
                        break;
                    case 1:
                        {
                            resetStylus();
                            int textWidth = 234;
                            int textX = 0;
                            graphics.setColor(16777215);
                            graphics.fillRoundRect(1, 240, 238, 46, 12, 12);
                            addRegion(1, 240, 238, 46, 2, 0);
                            // A speaker icon takes 22 pixels from the left of the text area,
                            // leaving 212 of the 234.
                            if (speaker > 0) {
                                arrowIcons.paintFrame(graphics, 45 + speaker - 1, 14, 254, 0);
                                textX += 22;
                                textWidth -= 22;
                            }
                            // Draws from textOffset as much as fits in the box and returns where
                            // the next page starts, or -1; state 1 reads this on the next key
                            // press, so a page must be drawn before it can advance.
                            nextTextOffset = textFont.wrapText(graphics, dialogueLine, textOffset, dialogueLine.length(),
                                    textX + 4, 242, textWidth - 2, 41, 10, 0);
                            // Arrow icons and touch regions appear only where a next or a previous
                            // page exists.
                            if (nextTextOffset != -1) {
                                arrowIcons.paintFrame(graphics, 58, 120, 298, 0);
                                addRegion(110, 288, 18, 19, 4, 0);
                            }
                            if (textOffset > 0) {
                                arrowIcons.paintFrame(graphics, 59, 120, 235, 0);
                                addRegion(110, 225, 18, 19, 3, 0);
                            }
                            drawSoftKeys(smallFont, -1, 0);
                            break;
                        }
                    case 5:
                    case 6:
                        {
                            Actor actor = dialogState == 5 ? Actor.actors[Actor.playerIndex] : Actor.actors[lastSelected];
                            Sprite sprite = dialogState == 5 ? arrowIcons : reactionSprite;
                            // The bubble's x is kept between 20 and 220 so it stays on screen; the
                            // player's bubble shows in state 5 and the character's in state 6.
                            int x = Math.max(20, Math.min(actor.activeSprite.originX, 220));
                            actor.activeSprite.originX = Math.max(20, Math.min(actor.activeSprite.originX, 220));
                            int y = actor.activeSprite.originY - 55;
                            if (nextMenu == thirdCategory && dialogState == 5) {
                                y -= 2;
                            }
                            arrowIcons.paintFrame(graphics, 37, x, y, 0);
                            sprite.originX = x;
                            sprite.originY = actor.activeSprite.originY - 70;
                            sprite.paint(graphics);
                            break;
                        }
                    case 10:
                        // The ending covers the area above the soft keys; the scrolling text is
                        // clipped to the band from y 158 to 283 and is drawn only for a first,
                        // non-replay ending.
                        graphics.setClip(0, 0, 240, 298);
                        graphics.setColor(3158064);
                        graphics.fillRect(0, 0, 240, 298);
                        if (!endingShown && !replayMode) {
                            graphics.setClip(0, 158, 240, 125);
                            smallFont.drawWrapped(graphics, endingText, 5, scrollY, 235, 200, 12, 4);
                            graphics.setClip(0, 0, 240, 298);
                        }
                        portraitSprite.advance();
                        portraitSprite.paint(graphics);
                        Actor.actors[Actor.playerIndex].sideSprite.advance();
                        Actor.actors[Actor.playerIndex].sideSprite.paint(graphics);
                        // Once the timer runs out the soft keys appear and the text restarts from
                        // the bottom, and a further 25000 passes before the next restart.
                        if (dialogTimer <= 0) {
                            endingReady = true;
                            scrollTimer = 300;
                            scrollY = 288;
                            dialogTimer = 25000;
                        }
                        if (endingReady) {
                            drawSoftKeys(smallFont, -1, 0);
                        }
                        break;
                    default:
                        {
                            // options laid out on a circle around the wheel
                            byte[] options = (byte[]) snapshots.peek();
                            // The options share the circle evenly, so 8 options give a step of 45.
                            // Index i sits at angle 90 + (selectedIndex - i) * step, which keeps
                            // the selected option at 90 degrees: with selectedIndex 2, index 0 is
                            // at 180 and index 2 at 90.
                            int step = 360 / options.length;
                            int angle = 90 + selectedIndex * step;
                            int index = 0;
                            wheelSprite.paint(graphics);
                            addRegion(98, 106, 10, 14, 6, 0);
                            addRegion(132, 106, 10, 14, 5, 0);
                            try {
                                int slot = 0;
                                while (slot < options.length) {
                                    Sprite icon = arrowIcons;
                                    if (isOptionLocked(index)) {
                                        (icon = altCursor).sequence = arrowIcons.sequence;
                                    }
                                    // Radius 45 around (120, 159); the products are shifted right
                                    // by 14 bits to scale the cos and sin results to pixels.
                                    icon.setPosition(120 + (45 * cos(angle) >> 14), 159 - (45 * sin(angle) >> 14));
                                    icon.sequence = endData[options[index]];
                                    icon.frameIndex = 0;
                                    icon.paint(graphics);
                                    // Only unlocked options get a touch region, which carries
                                    // their slot number.
                                    if (!isOptionLocked(index)) {
                                        addRegion(icon.originX - 10 - 4, icon.originY - 10 - 3, 28, 26, 8, slot);
                                    }
                                    slot++;
                                    angle -= step;
                                    index++;
                                }
                            } catch (Exception ignored) {}
                            drawTitleBar(labels5[options[selectedIndex]], 76, -1, 20);
                            drawSoftKeys(smallFont, 1, 0);
                            break;
                        }
                }
                needsRedraw = false;
                return;
            }
            if (event == 2) {
                // Opening always starts from state 0, the character's next line.
                dialogState = 0;
                savedSelection = 0;
                // The menu tables are built once and reused, since the menu checks compare these
                // arrays by identity.
                if (rootMenu == null) {
                    rootMenu = new byte[]{58, 59, 60, 61, 62, 63, 64, 57};
                    firstCategory = new byte[]{0, 1, 2, 3, 4, 5, 6, 57};
                    secondCategory = new byte[]{7, 8, 9, 57};
                    thirdCategory = new byte[]{10, 12, 16, 14, 13, 11, 17, 15, 57};
                    fourthCategory = new byte[]{18, 19, 20, 57};
                    fifthCategory = new byte[]{21, 22, 23, 24, 25, 26, 27, 57};
                    travelCategory = new byte[]{28, 29, 30, 31, 33, 57};
                    finalCategory = new byte[]{34, 35, 36, 37, 57};
                    locationMenus = new byte[][]{{38, 39, 40, 41, 57}, {42, 43, 44, 57}, {45, 46, 47, 57},
                            {48, 49, 50, 57}, {57}, {54, 55, 56, 57}};
                }
                // The sprites are created on the first open only.
                if (reactionSprite == null) {
                    wheelSprite = new Sprite(8394164);
                    wheelSprite.setSequence(52);
                    wheelSprite.setPosition(120, 120);
                    reactionSprite = new Sprite(8394164);
                    loadDialogSprites();
                }
                // Menu labels 10 to 17 take character names in this fixed order before the labels
                // are applied.
                menuLabels[10] = itemNames[1];
                menuLabels[11] = itemNames[6];
                menuLabels[12] = itemNames[2];
                menuLabels[13] = itemNames[5];
                menuLabels[14] = itemNames[4];
                menuLabels[15] = itemNames[8];
                menuLabels[16] = itemNames[3];
                menuLabels[17] = itemNames[7];
                setLabels(menuLabels);
                pushSnapshot(rootMenu);
                selectedIndex = 0;
                showFriendship = true;
                showFriendship = true;
                // The level text is computed now so the header is ready for the first draw.
                refreshDialogText();
                if (lastSelected != 0) {
                    Actor.actors[Actor.playerIndex].separateFrom(Actor.actors[lastSelected]);
                }
                dialogActive = true;
                dialogSuspended = false;
                dialogOpen = true;
                endingReady = false;
                // Each conversation gets a fresh page history, which event 3 drops.
                textHistory = new short[10];
                needsRedraw = true;
                menuDelay = 0;
                return;
            }
            if (event == 3) {
                // Closing clears the header text, player flag 128 and the speaker, so the next
                // conversation starts without them.
                levelText = null;
                Actor.actors[Actor.playerIndex].setFlag(128, false);
                dialogActive = false;
                dialogOpen = false;
                textHistory = null;
                speaker = 0;
            }
        }
    }

    /**
     * Sets the header's level text from the label for the current character's level, so it has to
     * run again whenever friendship changes, as state 6 does.
     */
    private static final void refreshDialogText() {
        levelText = formatMessage(labels2[levelOf(lastSelected)], lastSelected, null, 0);
    }

    // Gives an item to a character and returns the friendship change, or -100 when the character is tired of it.
    private static final int useItem(int character, int item) {
        System.out.println(new StringBuffer().append("DialogUseItem: character:").append(character).append(" item:")
                .append(item).toString());
        // Location options 38 to 56 are charged as the option that opened their menu: location 0
        // maps to item 28, and location 3 to 28 + 3 - 1 = 30.
        if (item >= 38 && item <= 56) {
            byte location = selectedLocation();
            item = 28 + location + (location == 0 ? 0 : -1);
            System.out.println(new StringBuffer().append("DialogueUseItem: location:").append(location).append(" item:")
                    .append(item).toString());
        } else {
            setDate(0, 0, 15);
        }
        // Money and the use count change before the outcome is known, even when the gift lowers
        // friendship.
        coinTotal -= itemCosts[item];
        board[character][item]++;
        byte currentFriendship = levelCosts[character];
        // Two bytes per item and 38 items per character, character 1 first: for character 3 and
        // item 5 the pair sits at 2 * 76 + 10 = 162 and 163.
        int minFriendship = itemStats[(character - 1) * 38 * 2 + item * 2 + 0];
        int minStat = itemStats[(character - 1) * 38 * 2 + item * 2 + 1];
        // 127 marks a requirement that cannot be met; 999 is beyond any byte value, so the success
        // branch below can never pass for it.
        if (minFriendship == 127) {
            minFriendship = 999;
        }
        if (minStat == 127) {
            minStat = 999;
        }
        System.out.println(new StringBuffer().append("DialogueUseItem: minimum_friendship:").append(minFriendship)
                .append(" minimum_stat:").append(minStat).toString());
        byte statIndex = mapData3[character];
        short stat = scores[statIndex];
        int change = 0;
        // Item 20 always lowers friendship by its power and resets the mood.
        if (item == 20) {
            change = -itemValues[item];
            counters[lastSelected] = 0;
        } else if (currentFriendship >= minFriendship && stat >= minStat) {
            // Meeting both minima gains (3 * power - 1) * multiplier, so power 2 with multiplier 1
            // gives 5.
            change = (3 * itemValues[item] - 1) * difficulty2;
            byte itemRequirement = levelBounds[paletteData[item]];
            byte reached = 0;
            // reached ends as the last of the seven thresholds that both friendship and the stat
            // meet; an item whose tier threshold is below it gains only 2 * multiplier.
            for (int i = 0; i < 7; i++) {
                if (levelCosts[lastSelected] >= levelBounds[i] && stat >= levelBounds[i]) {
                    reached = levelBounds[i];
                }
            }
            if (itemRequirement < reached) {
                change = 2 * difficulty2;
            }
        } else if (currentFriendship < minFriendship && stat < minStat) {
            if (currentFriendship < minFriendship && stat < minStat) {
                byte tier;
                switch (tier = paletteData[item]) {
                    case 0:
                        change = -1;
                        break;
                    case 1:
                        change = -2;
                        break;
                    case 2:
                        change = -3;
                        break;
                    case 4:
                        change = -4;
                        break;
                    case 5:
                        change = -5;
                        break;
                    case 6:
                        change = -5;
                        break;
                    default:
                        break;
                }
                change *= difficulty2;
                if (tier == 3) {
                    change = -itemValues[item];
                }
            }
        } else {
            change = 0;
        }
        int exhausted = 0;
        // Repeats dampen gifts: from the fourth use on the change is -1, and a third use that
        // would have gained gives 0 and returns -100.
        if (board[character][item] >= 4) {
            change = -1;
        } else if (board[character][item] >= 3 && change > 0) {
            change = 0;
            exhausted = 1;
        }
        // The new value is held back until state 6 ends, and it never drops below 0.
        pendingFriendship = (short) Math.max(currentFriendship + change, 0);
        if (exhausted != 0) {
            return -100;
        }
        return change;
    }

    // An option is locked when friendship, stat or money is too low for it.
    private static final boolean isOptionLocked(int index) {
        byte[] options;
        // Option 57 is never locked.
        if ((options = (byte[]) snapshots.peek())[index] != 57) {
            if (options == rootMenu) {
                // Root option 58 + i needs friendship and the favoured stat to be at least
                // levelBounds[i].
                byte requirement = levelBounds[options[index] - 58];
                if (levelCosts[lastSelected] < requirement || scores[mapData3[lastSelected]] < requirement) {
                    return true;
                }
            } else {
                if (options == travelCategory) {
                    return false;
                }
                // Inside a location menu, the money check uses that location's cost, looked up
                // through indexMap at option - 38.
                if (snapshots.contains(travelCategory)) {
                    if (coinTotal < -2 * coinValues[indexMap[((byte[]) snapshots.peek())[index] - 38]]) {
                        return true;
                    }
                    return false;
                }
                if (options == fifthCategory) {
                    if (coinTotal < itemCosts[fifthCategory[index]]) {
                        return true;
                    }
                    return false;
                }
                // Other menus lock an option when money is below the item's cost.
                if (coinTotal < itemCosts[options[index]]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds which location menu is on top by identity and returns its location id, or -1 when the
     * top is none of them; the loop bound is travelCategory's length, 6, which matches the 6
     * location menus.
     */
    private static final byte selectedLocation() {
        byte[] current = (byte[]) snapshots.peek();
        for (int i = 0; i < travelCategory.length; i++) {
            if (locationMenus[i] == current) {
                return locationIds[i];
            }
        }
        return -1;
    }
}
