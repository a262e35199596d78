/*
 * Implements the phone game's canvas. The shown code covers the main menu, a screen for typing
 * cheat codes, the code rules that change the saved character's stats, skills, money, time and
 * unlocks, and a timed arithmetic mini-game. Screen handlers share one signature (event, screen,
 * params). Event 2 sets a screen up, 0 updates it each frame, 1 paints it, 3 frees it, and the
 * main menu also takes 4 to restore its cursor. A handler reacts to keys only when its screen
 * number equals screenDepth, the top of screenStack. Nearly all state is static and shared: key
 * bits, frameDelta, the redraw flags and the mini-game variables.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Engine extends Canvas implements Runnable {
    public static boolean running;
    /**
     * Handlers treat keyState & ~prevKeys as the keys newly down this frame: bits set now that
     * were not set in prevKeys.
     */
    public static int prevKeys;
    public static int keyState;
    private static int lastKey;
    private static boolean fullRepaint;
    private static long startTime;
    private static long[] timeStamps;
    /**
     * Timers such as menuTimer, blinkTimer, scoreTickTimer, resultTimer and endTimer are all
     * decremented by this value once per update.
     */
    public static int frameDelta = 0;
    public static boolean menuRequested = false;
    private static long lastFrameTime = 0L;
    private static long elapsedTime = 0L;
    /**
     * Stack of screen ids indexed by screenDepth; a handler's screen argument is compared with
     * screenDepth to find out whether it is on top, and screenStack[screenDepth] gives the id of
     * the top screen.
     */
    private static int[] screenStack = new int[8];
    private static int screenDepth = 0;
    public static byte[] levelThresholds = {0, 30, 65, 125};
    public static short[] textIds = {20, 21, 22, 23, 24, 25, 26};
    public static byte[][] tables;
    private static byte[] resourceData;
    private static byte[] paletteData;
    private static byte[] frameData;
    private static byte[] offsetData;
    private static byte[] lengthData;
    public static long menuTimer;
    private static int menuIndex;
    private static byte[] stateData;
    private static byte[] flagData;
    private static byte[] extraData;
    private static boolean redraw;
    private static boolean soundEnabled;
    private static int scrollOffset;
    private static int scrollLimit;
    private static int lastMenuIndex;
    private static boolean difficultyChoice;
    private static Sprite icons;
    private static boolean inputLocked;
    public static short[] scores;
    public static short[][] textIndex;
    public static byte daysLeft;
    private static String[] strings;
    private static final String[] tags = {"MDPL", "ASP3", "PPTT", "LMNS", "SCDA", "MMN", "WH", "BS", "SIMULATIONS",
            "OPERATOR"};
    private static byte[] unlockedItems;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean gameActive;
    public static short lastScore;
    public String[] menuTexts;
    private static byte[] menuItems;
    private static int selectedItem;
    private static String[] menuLabels;
    private static int drawnIndex;
    public static Sprite menuIcons;
    private static String codeInput;
    private static boolean codeDirty;
    private static int[] codeDigits;
    /**
     * 0 shows the typed input, 1 shows "Valid", 2 shows "Invalid"; any further key edit resets it
     * to 0.
     */
    private static int codeStatus;
    private static Random random;
    private static long currentTime;
    private static long previousTime;
    /**
     * Milliseconds left in a mini-game round; set to 30000 when answering starts and reduced only
     * by updateTimer.
     */
    private static int timeLeft;
    private static byte difficulty;
    private static short resultTimer;
    private static short endTimer;
    /**
     * Also selects what event 1 paints, so changing a state number means updating both
     * updateMiniGame and handleMiniGame.
     */
    private static byte miniGameState;
    private static String bonusText;
    private static short score;
    /**
     * Starts at -1 so the first counting tick in drawScore brings it to 0 even when score is 0.
     */
    private static short displayedScore;
    private static short scoreTickTimer;
    public static Sprite miniGameSprite;
    private static boolean miniGameRedraw;
    public static boolean hideSoftKeys;
    public static boolean endSoundPlayed;
    private static short answer;
    private static byte answerLength;
    private static byte digitCount;
    private static String answerInput;
    private static String[] questionParts;
    private static String cursorText;
    private static boolean newQuestion;
    private static boolean inputBlocked;
    private static boolean deletePressed;
    private static boolean cursorVisible;
    private static boolean rewardGiven;
    private static int blinkTimer;
    public static long sessionId;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int rowHeight;
    private static Sprite smallFont;
    private static short[] stats;
    private static short money;
    private static byte rank;
    private static byte mood;
    private static byte[] unlockedModes;
    private static byte[] skills;
    private static byte[] ownedItems;
    private static byte characterId;
    private static boolean cheatsUsed;

    /**
     * Main menu handler; for event 0 it only reacts while the menu is the top screen, and a
     * confirmed row opens the screen mapped from that row's item id.
     */
    private final void handleGameEvent(int event, int screen, int[] params) {
        redraw = true;
        if (event == 0) {
            if (screen == screenDepth) {
                menuTimer -= (long) frameDelta;
                boolean confirmed = false;
                int key;
                // The menu closes when handleMenuKeys returns -1 or when the 0x800 key is newly
                // pressed; any other result of 0 or more confirms the current row.
                if ((key = handleMenuKeys(menuItems.length)) != -1 && (keyState & ~prevKeys & 0x800) == 0) {
                    if (key >= 0) confirmed = true;
                } else closeScreen(true);
                // Copied every frame, so selectedItem always holds the row that was highlighted
                // when an item was confirmed.
                selectedItem = menuIndex;
                if (confirmed) {
                    // Switches on the item id stored in the row, not on the row number, so
                    // reordering menuItems in event 2 keeps each item opening the same screen.
                    switch (menuItems[menuIndex]) {
                        case 0:
                            openScreen(15, new int[] {
                                0
                            });
                            break;

                        case 1:
                            openScreen(16, new int[] {
                                1
                            });
                            break;

                        case 2:
                            openScreen(17, params);
                            break;

                        case 3:
                            openScreen(3, params);
                            break;

                        case 4:
                            openScreen(4, params);
                            break;

                        case 5:
                            openScreen(6, params);
                            break;

                        case 6:
                            openScreen(28, new int[] {
                                1, 1
                            });
                            break;

                        case 7:
                            openScreen(39, params);
                            break;

                        case 8:
                            openScreen(34, params);
                            break;

                        default:
                            break;
                    }
                }
            }
        } else
        if (event == 4) {
            // Restores the cursor saved by paintMainMenu and forces a full repaint when the menu
            // becomes the top screen again.
            redraw = true;
            menuIndex = lastMenuIndex;
        } else
        if (event == 1) {
            paintMainMenu();
        } else
        if (event == 2) {
            menuIndex = 0;
            // menuTexts must be filled before this event, because each label is looked up by item
            // id in the loop below.
            menuItems = (new byte[] {
                0, 1, 2, 3, 4,
                5, 6, 7, 8
            });
            menuLabels = new String[menuItems.length];
            for (int k = 0; k < menuItems.length; k++) menuLabels[k] = menuTexts[menuItems[k]];

            redraw = true;
            // -1 never equals a row index, so the first paint always draws the highlight.
            drawnIndex = -1;
            menuTimer = 100L;
            menuIcons = new Sprite(0x100004);
        } else
        if (event == 3) {
            menuItems = null;
            // The sprite loaded in event 2 is freed here, so events 2 and 3 must be paired.
            menuIcons.release();
            menuIcons = null;
        }
    }

    /**
     * Paints in two layers. A full repaint runs only when redraw is set, while the highlight is
     * redrawn whenever menuIndex differs from the last drawn row, so moving the cursor does not
     * repaint the whole menu.
     */
    public final void paintMainMenu() {
        if (redraw) {
            graphics.setClip(0, 0, 240, 298);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 240, 298);
            drawTitleBar(getText(20), null, -1, 0, 0, 283, 20, false);
            // The list origin and width are also stored in listX, listY and listWidth, which
            // drawSelection may rely on together with rowHeight.
            drawList(menuLabels, menuIndex, 21, 44, 120, 17, false, false, true);
            listX = 21; listY = 44; listWidth = 120;
            drawSoftKeys(textFont, 1, 0);
            textFont.drawString(graphics, formatDate(0L), 10, 34, 0, 4);
            smallFont.drawString(graphics, formatTime(0L), 228, 10, 0, 8);
            icons.paintFrame(graphics,
            		getDateField(0L, 9) == 0 ? 17 : 18, 228, 10, 0);

            icons.paintFrame(graphics, 13, 202, 21, 0);
            // Money is drawn through padNumber, so values above 9999 would lose leading digits;
            // applyCode caps it at 9999.
            smallFont.drawString(graphics, padNumber(money), 235, 20, 0, 24);
            drawStatusBar(220);

            // Icons start at y 56 and step by 17, the same row height passed to drawList, so icon
            // i lines up with label i.
            for (int i = 0, y = 56; i < menuLabels.length; y += 17) {
                menuIcons.paintFrame(graphics, i, 11, y, 0);
                i++;
            }

            redraw = false;
        }

        if (menuLabels != null && menuIndex != drawnIndex) {
        	rowHeight = 17;
            drawSelection(menuLabels, menuIndex);
            drawnIndex = menuIndex;
            // Saved so that event 4 in handleGameEvent can put the cursor back on the same row.
            lastMenuIndex = menuIndex;
        }
    }

    /**
     * Overlay for typing a code of at most 15 characters made of digits, '#' and '*'. Event 0
     * edits the text or applies it, and event 1 repaints the screen beneath before drawing the
     * entry box over it.
     */
    private final void handleCodeScreen(int event, int screen, int[] params) {
        if (event == 0) {
            if (screen == screenDepth) {
                // Applying always clears the typed text, so codeStatus alone tells the player
                // whether the code was accepted.
                if ((keyState & ~prevKeys & 0x208000) != 0) {
                    applyCode();
                    codeInput = "";
                    codeDirty = true;
                } else
                if ((keyState & ~prevKeys & 0x4000) != 0) {
                    closeScreen(true);
                } else
                if ((keyState & ~prevKeys) != 0 && codeInput.length() < 15) {
                    // Deletion wins over the other keys pressed in the same frame and does nothing
                    // on empty input.
                    if ((keyState & ~prevKeys & 0x240000) != 0 && codeInput.length() > 0)
                        codeInput = codeInput.substring(0, codeInput.length() - 1);
                    else
                    if ((keyState & ~prevKeys & 0x400) != 0)
                        codeInput += "#";
                    else
                    if ((keyState & ~prevKeys & 0x800) != 0)
                        codeInput += "*";
                    else
                    if (getPressedDigit() != -1) codeInput += getPressedDigit();
                    // Set even when the key added nothing, which makes event 1 repaint and clears
                    // any Valid or Invalid message.
                    codeDirty = true;
                    codeStatus = 0;
                }
            }
        } else
        if (event == 1) {
            if (codeDirty || redraw) {
                if (redraw) {
                    // Repaints the screen one level down with event 1, so the code box is drawn
                    // over the current background rather than a blank screen.
                    dispatchScreen(screen - 1, screenStack[screen - 1], 1, params);
                    redraw = false;
                }
                graphics.setClip(0, 0, 240, 298);

                String s;
                switch (codeStatus) {
                    case 1:
                        s = "Valid";
                        break;
                    case 2:
                        s = "Invalid";
                        break;
                    default:
                        s = codeInput;
                        break;
                }

                drawInputScreen(getText(39), s, "");
                // Clears the 12-pixel strip at the bottom before the soft keys are drawn over it.
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 286, 240, 12);
                drawSoftKeys(textFont, 1, 6);
                codeDirty = false;
            }
        } else
        if (event == 2) {
            codeInput = "";
            codeDirty = true;
            // The key state is reset when the screen opens, so a key still held from the menu is
            // not taken as input.
            resetKeys();
            inputLocked = false;
            codeStatus = 0;
        }
    }

    // Codes have the form #*#<digits>#; codeStatus becomes 1 when accepted, 2 when rejected
    public final void applyCode() {
        // Starts as accepted; each path that rejects the code sets it to 2.
        codeStatus = 1;
        if (codeInput.length() < 8) {
            codeStatus = 2;
            return;
        }
        if (!codeInput.substring(0, 3).equals("#*#") && !codeInput.substring(codeInput.length() - 1, codeInput.length()).equals("#")) {
            codeStatus = 2;
            return;
        }
        // The digits between the three-character prefix and the final character are parsed one by
        // one. For "#*#100305#" (10 characters) this gives [1,0,0,3,0,5]. A '#' or '*' in that
        // range makes Integer.parseInt throw NumberFormatException.
        codeDigits = new int[codeInput.length() - 4];
        for (byte pos = 3; pos < codeInput.length() - 1; pos++) {
            codeDigits[pos - 3] = Integer.parseInt(codeInput.substring(pos, pos + 1));
        }
        // This exact code is checked before the digit rules and sends a fixed series of commands
        // for the current sessionId and characterId.
        if (codeInput.equals("#*#1492#")) {
            sendCommand(3, sessionId, new short[]{0, (short) characterId});
            sendCommand(2, sessionId, new short[]{56, -1});
            sendCommand(2, sessionId, new short[]{54, -1});
            sendCommand(2, sessionId, new short[]{50, -1});
            sendCommand(2, sessionId, new short[]{42, -1});
            sendCommand(2, sessionId, new short[]{41, -1});
            sendCommand(2, sessionId, new short[]{40, -1});
            sendCommand(2, sessionId, new short[]{20, -1});
            sendCommand(5, sessionId, new short[]{-1, -1});
            return;
        }
        // The first digit picks the rule. Most rules then need digits 1 and 2 to be zero and digit
        // 3 to be positive (see isValidCode), with digits 4 onward as the amount.
        switch (codeDigits[0]) {
            case 1:
                if (isValidCode(codeDigits[3] < 5 && codeInput.length() == 10)) {
                    // Adds a two-digit amount to the stat picked by digit 3, counted from 1. For
                    // [1,0,0,3,0,5] this is setStat(2, stats[2] + 5).
                    setStat(codeDigits[3] - 1, stats[codeDigits[3] - 1] + (codeDigits[4] * 10 + codeDigits[5]));
                    return;
                }
                // The triple-one form adds 125 to each of the four stats.
                if (codeDigits[1] == 1 && codeDigits[2] == 1 && codeDigits[3] == 1) {
                    for (int i = 0; i < 4; i++) {
                        setStat(i, stats[i] + 125);
                    }
                    break;
                }
                codeStatus = 2;
                return;
            case 2:
                if (isValidCode(codeDigits[3] < 9) && codeInput.length() == 10) {
                    // Adds a two-digit amount to the skill picked by digit 3; unlike stats, the
                    // index is used as is, so skill 0 cannot be reached.
                    setSkill(codeDigits[3], skills[codeDigits[3]] + (codeDigits[4] * 10 + codeDigits[5]));
                    return;
                }
                if (codeDigits[1] == 2 && codeDigits[2] == 2 && codeDigits[3] == 2) {
                    for (int i = 1; i < 9; i++) {
                        setSkill(i, skills[i] + 125);
                    }
                    break;
                }
                codeStatus = 2;
                return;
            case 3:
                return;
            case 4:
                if (isValidCode(codeDigits[3] <= 4)) {
                    // Unlocks mode digit 3, counted from 1, so digits 1 to 4 map to
                    // unlockedModes[0] to [3].
                    unlockedModes[codeDigits[3] - 1] = 1;
                    return;
                }
                codeStatus = 2;
                return;
            case 5:
                if (isValidCode(codeDigits[3] < 6)) {
                    rank = (byte) codeDigits[3];
                    return;
                }
                codeStatus = 2;
                return;
            case 6:
                if (isValidCode(codeDigits[3] < 3) && codeInput.length() == 11) {
                    // Digit 3 picks the sign (1 adds, anything else subtracts) and digits 4 to 6
                    // give a three-digit amount. An 11-character code with digits [6,0,0,1,2,5,0]
                    // adds 250. The result is then clamped to the range 0 to 9999.
                    money += (byte) (codeDigits[3] == 1 ? 1 : -1) * (codeDigits[4] * 100 + codeDigits[5] * 10 + codeDigits[6]);
                    if (money > 9999) {
                        money = 9999;
                    }
                    if (money < 0) {
                        money = 0;
                        return;
                    }
                    break;
                }
                codeStatus = 2;
                return;
            case 7:
                if (isValidCode(codeDigits[3] < 4) && codeInput.length() == 10) {
                    if (codeDigits[3] == 1 && codeDigits[4] <= 5) {
                        // Sub-rule 1 needs digit 4 to be at most 5, so the two-digit value passed
                        // is at most 59.
                        advanceTime(0, 0, codeDigits[4] * 10 + codeDigits[5]);
                        return;
                    }
                    if (codeDigits[3] == 2 && codeDigits[4] * 10 + codeDigits[5] <= 23) {
                        int day = getDateField(0L, 5);
                        int minutes = getMinutes();
                        // Sub-rule 2 passes a two-digit value of at most 23 as the middle
                        // argument. The date field and getMinutes are read before and after, so
                        // the check below can see whether the step crossed 720.
                        advanceTime(0, codeDigits[4] * 10 + codeDigits[5], 0);
                        // 720 minutes: noon
                        if (day != getDateField(0L, 5) && getMinutes() > 720 || getMinutes() > 720 && minutes < 720) {
                            // daysLeft drops by one when the step ends past 720 either on a new
                            // day or after starting below 720.
                            daysLeft--;
                            return;
                        }
                        break;
                    }
                    if (codeDigits[3] == 3) {
                        // Sub-rule 3 moves the clock a day at a time and calls updateDay after
                        // each step, so per-day updates are not skipped. daysLeft then drops by
                        // the same count.
                        for (int i = 0; i < codeDigits[4] * 10 + codeDigits[5]; i++) {
                            advanceTime(1, 0, 0);
                            updateDay();
                        }
                        daysLeft -= codeDigits[4] * 10 + codeDigits[5];
                        return;
                    }
                    break;
                }
                codeStatus = 2;
                return;
            case 8:
                if (isValidCode(codeDigits[3] < 6)) {
                    mood = (byte) codeDigits[3];
                    return;
                }
                codeStatus = 2;
                return;
            case 9:
                // The triple-nine form unlocks all four modes, adds 125 to every stat and to
                // skills 1 to 8, marks items 1 to 8 as owned and unlocked, and sets cheatsUsed.
                if (codeDigits[1] == 9 && codeDigits[2] == 9 && codeDigits[3] == 9) {
                    for (int i = 0; i < 4; i++) {
                        unlockedModes[i] = 1;
                    }
                    for (int i = 0; i < 4; i++) {
                        setStat(i, stats[i] + 125);
                    }
                    for (int i = 1; i < 9; i++) {
                        setSkill(i, skills[i] + 125);
                        ownedItems[i] = 1;
                        unlockedItems[i - 1] = 1;
                    }
                    cheatsUsed = true;
                    return;
                }
                codeStatus = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when digits 1 and 2 are zero, digit 3 is positive and the rule's own
     * condition holds. It reads codeDigits, so applyCode must fill them first.
     */
    public final boolean isValidCode(boolean condition) {
        if (codeDigits[1] == 0 && codeDigits[2] == 0 && codeDigits[3] > 0 && condition) {
            return true;
        }
        return false;
    }

    // Returns the digit whose key bit alone is set, or -1
    public final byte getPressedDigit() {
        // Shifting by one and doubling bit before each compare means digit i matches when
        // getKeys() equals 1 << i. For getKeys() == 4, keys is 8 and matches on i == 2. Two keys
        // held together match no digit.
        int keys = getKeys() << 1;
        int bit = 1;
        byte digit = -1;
        for (byte i = 0; i < 10; i++) {
            bit *= 2;
            if (keys == bit) {
                digit = i;
                break;
            }
        }
        return digit;
    }

    /**
     * Draws the end-of-round or bonus box on a fixed panel at (56, 89, 126, 100). Type 2 shows the
     * score, type 3 shows a failure text, and type 5 appends bonusText without drawing soft keys.
     */
    private final void drawMiniGameMessage(int type, Sprite textFont) {
        switch (type) {
            case 2:
                System.out.println(" kMiniGame_kInstructionsForGameOverGood");
                // A negative score is clamped to 0 here before it is shown, so the panel never
                // prints a negative number.
                if (score < 0) {
                    score = 0;
                }
                drawPanel(getText(393248), 56, 89, 126, 100);
                textFont.drawString(graphics, getText(393223), 120, 129, 12, 1);
                textFont.drawString(graphics, "" + score, 107, 161, 12, 1);
                icons.paintFrame(graphics, 7, 127, 175, 0);
                drawFrame(56, 89, 126, 100, 2, 0);
                drawSoftKeys(smallFont, 1, 0);
                return;
            case 3:
                {
                    System.out.println("kMiniGame_kInstructionsForGameOverBad");
                    drawPanel(getText(393248), 56, 89, 126, 100);
                    // The failure text depends on whether screen 23 is the top screen.
                    int textId = screenStack[screenDepth] == 23 ? 393226 : 393224;
                    textFont.drawString(graphics, getText(textId), 120, 129, 12, 1);
                    drawFrame(56, 89, 126, 100, 2, 0);
                    drawSoftKeys(smallFont, 1, 0);
                    return;
                }
            case 5:
                System.out.println("kMiniGame_kInstructionsForBonus");
                drawPanel(getText(393248), 56, 89, 126, 100);
                textFont.drawString(graphics, getText(393223), 120, 129, 12, 1);
                textFont.drawString(graphics, getText(393225) + bonusText, 120, 161, 12, 1);
                drawFrame(56, 89, 126, 100, 2, 0);
                break;
            default:
                break;
        }
    }

    // Counts the displayed score one step per tick towards the real score
    private final void drawScore(int x, int y, Sprite digits) {
        // Moves at most one point per tick. The timer is reset to 1, so with frameDelta of 1 or
        // more the count steps every frame; a gap of 40 points takes 40 frames.
        scoreTickTimer -= frameDelta;
        if (scoreTickTimer <= 0) {
            if (displayedScore < score) {
                displayedScore++;
            } else if (displayedScore > score) {
                displayedScore--;
                // If counting down goes below zero, both the shown and the real score are pinned
                // at 0.
                if (displayedScore < 0) {
                    displayedScore = 0;
                    score = 0;
                }
            }
            scoreTickTimer = 1;
        }
        if (displayedScore > 999) {
            displayedScore = 999;
        }
        // Keeps the last three characters: 7 draws as "007"; the clamp above keeps the value at
        // 999 or less so it always fits.
        String s = "000" + displayedScore;
        digits.drawSubstring(graphics, s, s.length() - 3, 3, x + 11, y - 1, 0, 0);
        icons.paintFrame(graphics, 13, x, y, 0);
    }

    private final void startMiniGame() {
        loadSounds(6);
        stopMusic();
        // A fresh time-seeded Random is made each time a game starts; stopMiniGame drops it again.
        random = new Random(System.currentTimeMillis());
        score = 0;
        // -1 makes drawScore count up to 0 on its first tick.
        displayedScore = -1;
        scoreTickTimer = 0;
        loadMiniGameSprite();
    }

    private final void stopMiniGame() {
        random = null;
        releaseMiniGameSprite();
    }

    // Returns false once the time is up; gaps of a second or more are not counted
    public final boolean updateTimer() {
        // The gap between two calls is subtracted from timeLeft. Going from 5000 to 5016 takes off
        // 16 ms. A gap of 1000 ms or more counts as 0, so the first call after a pause does not
        // consume the round.
        previousTime = currentTime;
        currentTime = System.currentTimeMillis();
        long elapsed;
        if ((elapsed = currentTime - previousTime) >= 1000L) {
            elapsed = 0L;
        }
        timeLeft = (int) (timeLeft - elapsed);
        if (timeLeft <= 0) {
            timeLeft = 0;
            return false;
        }
        return true;
    }

    public final void drawTimer(short x, short y, Sprite digits) {
        // Assumes under a minute is left, which holds for the 30000 set when answering starts: 7
        // seconds draws "0:07" and 25 draws "0:25".
        short seconds = (short) (timeLeft / 1000);
        digits.drawString(graphics, "0:" + (seconds < 10 ? "0" : "") + seconds, x, y, 12, 20);
    }

    /**
     * Paired with releaseMiniGameSprite; startMiniGame and stopMiniGame call them in turn.
     */
    public final void loadMiniGameSprite() {
        miniGameSprite = new Sprite(6896);
    }

    public final void releaseMiniGameSprite() {
        miniGameSprite.release();
        miniGameSprite = null;
    }

    /**
     * Without difficultyChoice the level is always 1. Otherwise only an exact key state of 2, 4 or
     * 8 picks level 0, 1 or 2, and anything else gives -1, which keeps the game waiting in state
     * 1.
     */
    private static final byte readDifficulty() {
        if (!difficultyChoice) {
            return 1;
        }
        switch (getKeys()) {
            case 2:
                return 0;
            case 4:
                return 1;
            case 8:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Draws a framed panel with wrapped text and soft keys.
     */
    public final void drawMessageBox(String text, int x, int y, int width, int height) {
        drawPanel(getText(393248), x, y, width, height);
        drawFrame(x, y, width, height, 2, 0);
        textFont.drawWrapped(graphics, text, x, y, width - 20, 80, 12, 65537);
        textFont.drawWrapped(graphics, text, 118, 132, width - 20, 80, 12, 1);
        // On screen 23 without difficultyChoice the soft keys are always shown; elsewhere
        // hideSoftKeys can hide them.
        if (screenStack[screenDepth] == 23 && !difficultyChoice) {
            drawSoftKeys(smallFont, 1, 0);
            return;
        }
        drawSoftKeys(smallFont, 1, hideSoftKeys ? -1 : 0);
    }

    /**
     * Mini-game screen handler. Event 0 runs the game logic and the cursor blink every frame, but
     * closing and opening the menu happen only while this screen is on top.
     */
    private final void handleMiniGame(int event, int screen, int[] params) {
        if (event == 0) {
            boolean finished = updateMiniGame();
            // Toggles the answer cursor every 50 units of frameDelta.
            if (blinkTimer <= 0) {
                cursorVisible = !cursorVisible;
                blinkTimer = 50;
            } else {
                blinkTimer -= frameDelta;
            }
            if (screen == screenDepth) {
                if (finished) {
                    // The final score is kept in lastScore before the screen closes, so it is
                    // still available after event 3 frees the game.
                    lastScore = score;
                    closeScreen(true);
                }
                if (menuRequested) {
                    // With difficultyChoice a menu request closes the game; otherwise it opens
                    // screen 14 over it and clears the request.
                    if (difficultyChoice) {
                        closeScreen(true);
                        return;
                    }
                    openScreen(14, params);
                    menuRequested = false;
                    miniGameRedraw = true;
                }
            }
        } else
        if (event == 1) {
            drawBackground();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 298);
            // State 3 is the only state that does not ask for another full redraw.
            miniGameRedraw = miniGameState != 3;
            drawSoftKeys(smallFont, 1, -1);
            switch (miniGameState) {
                case 0:
                    drawMessageBox(getText(393216), 41, 115, 153, 100);
                    return;
                case 1:
                    if (difficultyChoice) {
                        hideSoftKeys = true;
                        drawMessageBox(getText(393221), 41, 115, 153, 100);
                        drawBackground();
                        // The three choice frames pass 2, 4 and 8, the same key states that
                        // readDifficulty turns into levels 0, 1 and 2.
                        drawFrame(70, 147, 100, 11, 1, 2);
                        drawFrame(70, 159, 100, 11, 1, 4);
                        drawFrame(70, 171, 100, 11, 1, 8);
                        return;
                    }
                    break;
                case 3:
                    drawQuestion();
                    inputBlocked = false;
                    // With no input yet, the blinking cursor text takes the place of the answer;
                    // once digits are typed they are drawn instead.
                    if (answerInput == "" && cursorVisible) {
                        smallFont.drawString(graphics, cursorText, 107, 158, 12, 8);
                        return;
                    }
                    drawAnswer(1);
                    return;
                case 4:
                    if (displayedScore > 0) {
                        drawMiniGameMessage(2, textFont);
                        return;
                    }
                    drawMiniGameMessage(3, textFont);
                    return;
                case 5:
                    drawQuestion();
                    drawAnswer(0);
                    // Right and wrong answers show frame 0 or 1 of the mini-game sprite at the
                    // same spot.
                    miniGameSprite.paintFrame(graphics, 0, 135, 129, 0);
                    return;
                case 6:
                    drawQuestion();
                    drawAnswer(0);
                    miniGameSprite.paintFrame(graphics, 1, 135, 129, 0);
                    return;
                default:
                    return;
            }
        } else
        if (event == 2) {
            startMiniGame();
            questionParts = new String[3];
            // Without difficultyChoice play starts at state 0, which waits for any key; state 1
            // then picks level 1 at once through readDifficulty.
            miniGameState = difficultyChoice ? (byte) 1 : (byte) 0;
            cursorVisible = true;
            miniGameRedraw = true;
            blinkTimer = 50;
            difficulty = -1;
            rewardGiven = false;
            digitCount = 0;
            endSoundPlayed = false;
            hideSoftKeys = false;
        } else
        if (event == 3) {
            stopMiniGame();
            questionParts = null;
        }
    }

    // States: 0 intro, 1 difficulty choice, 3 answering, 4 game over, 5 right answer, 6 wrong answer
    public final boolean updateMiniGame() {
        // The 0x4000 key ends the game from any state; before the answering states it also clears
        // gameActive.
        if ((keyState & ~prevKeys & 0x4000) != 0) {
            if (miniGameState < 3) {
                gameActive = false;
            }
            return true;
        }
        switch (miniGameState) {
            case 0:
                if ((keyState & ~prevKeys) != 0) {
                    miniGameState = 1;
                }
                break;
            case 1:
                difficulty = readDifficulty();
                if (difficulty != -1) {
                    inputBlocked = false;
                    deletePressed = false;
                    newQuestion = true;
                    answerInput = "";
                    score = 0;
                    displayedScore = -1;
                    scoreTickTimer = 0;
                    // Each round gets 30000 ms on the timer and a 1000-unit pause to show each
                    // result.
                    timeLeft = 30000;
                    resultTimer = 1000;
                    miniGameState = 3;
                    newRound();
                }
                break;
            case 3:
                updateAnswer();
                if ((keyState & ~prevKeys) != 0) {
                    // Each fresh key is counted as a digit first and then taken back if
                    // readAnswerKey blocked it or it was a delete.
                    digitCount++;
                    readAnswerKey();
                    if (inputBlocked) {
                        digitCount--;
                        break;
                    }
                    if (deletePressed && answerInput == "") {
                        digitCount = 0;
                        deletePressed = false;
                        break;
                    }
                    if (deletePressed) {
                        // Delete handles answers of one or two characters, trimming the last one
                        // and setting digitCount to match.
                        if (answerInput.length() == 1) {
                            answerInput = "";
                            digitCount = 0;
                        } else if (answerInput.length() == 2) {
                            answerInput = "" + answerInput.charAt(0);
                            digitCount = 1;
                        }
                        deletePressed = false;
                        break;
                    }
                    // The answer is checked as soon as answerLength digits are typed. For an
                    // answer of 12 with answerLength 2, typing 1 then 2 compares 12 and moves to
                    // state 5.
                    if (digitCount == answerLength) {
                        if (answer == Integer.valueOf(answerInput).intValue()) {
                            rewardGiven = false;
                            miniGameState = 5;
                            playSound(30, true);
                        } else {
                            miniGameState = 6;
                            playSound(29, true);
                        }
                        digitCount = 0;
                    }
                }
                break;
            case 4:
                if (!endSoundPlayed) {
                    playSound(13, true);
                    endSoundPlayed = true;
                }
                // Waits for endTimer to run out or for the 0x4000 key, then starts a new round and
                // reports the game as finished.
                endTimer -= frameDelta;
                if (endTimer > 0 && (keyState & ~prevKeys & 0x4000) == 0) {
                    break;
                }
                newRound();
                return true;
            case 5:
                updateAnswer();
                // rewardGiven makes sure one right answer adds points only once, even though state
                // 5 lasts many frames: 5, 20 or 30 for levels 0, 1 and 2.
                if (!rewardGiven) {
                    switch (difficulty) {
                        case 0:
                            score += 5;
                            break;
                        case 1:
                            score += 20;
                            break;
                        case 2:
                            score += 30;
                            break;
                        default:
                            break;
                    }
                    rewardGiven = true;
                }
                resultTimer -= frameDelta;
                // After the result pause a new question is made and answering starts again with
                // empty input.
                if (resultTimer <= 0) {
                    newRound();
                    resultTimer = 1000;
                    miniGameState = 3;
                    answerInput = "";
                    newQuestion = true;
                }
                break;
            case 6:
                updateAnswer();
                resultTimer -= frameDelta;
                if (resultTimer <= 0) {
                    newRound();
                    resultTimer = 1000;
                    miniGameState = 3;
                    answerInput = "";
                }
                break;
            default:
                break;
        }
        return false;
    }
}
