/*
 * Drives one timed activity, called an event, through four phases that handleState selects: enter,
 * update, paint and leave. Enter resets the per-event flags, copies the four stats and reads the
 * event id and target from actionData. Update advances the game clock and runs the per-event
 * script, which is keyed to the actionCode countdown. Paint draws the lower screen and the event
 * animations, then slides the message panel in and counts stat changes up one step at a time.
 * Leave applies the result and clears the shared static state. Enter must run before update or
 * paint, because it allocates savedStats and answers and sets index.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Most game state is static and is shared between the phases of handleState. The instance fields
 * hold only the drawing context, the thread handle and timing buffers.
 */
public final class Engine extends Canvas implements Runnable {
    public static boolean running = true;
    public static boolean gameStarted;
    /**
     * keyState & ~prevKeys keeps only the keys that are down now but were not down before, so menu
     * and message input react once per press.
     */
    public static int prevKeys;
    public static int keyState;
    public static int[] keyCodes = new int[16];
    public boolean isPaused = false;
    private static int loadStep;
    private static String[] menuItems;
    private static long lastTick;
    private static long[] tickHistory;
    /**
     * Subtracted each paint from animTimer, panelTimer, blinkTimer and statTimer, so those timers
     * count elapsed time rather than frames.
     */
    public static int frameDelta = 0;
    public Graphics graphics;
    public static Random random = new Random();
    private static long startTime = 0L;
    public Thread gameThread = null;
    public boolean isSystemPaused = false;
    public long[] timestamps = new long[100];
    public long[] frameEndTimes = new long[100];
    public int count = 0;
    /**
     * handleState reads screenStack[actionIndex - 1], so actionIndex is 1-based. The event's own
     * logic runs only when actionIndex equals stackTop, the top level.
     */
    private static int[] screenStack = new int[8]; // scene ids, one per stack level
    private static int stackTop = 0;
    /**
     * Indexed by dayCounter; event 0 refuses an item when the stat it depends on is below the
     * selected entry.
     */
    public static byte[] breakpoints = {0, 30, 65, 125};
    public static byte[] defaultThresholds = {0, 30, 65, 125};
    public static String[] itemNames = new String[9];
    public static String[] texts;
    public static byte[][] tables;
    private static byte[] levelData;
    private static byte[] mapData;
    private static byte[] mapData3;
    private static String[] dialogTexts;
    public static long blinkTimer;
    private static String[] helpLines;
    private static boolean flagged;
    private static Sprite blankPanel;
    private static int cursorX;
    private static int actionArg;
    public static byte[] attempts;
    /**
     * One duration per event id, counted at 70 units per hour; used for both the clock advance and
     * eventEndTime.
     */
    public static short[] durationTable;
    /**
     * Added to coinTotal in checkFunds; a sum below zero refuses the event.
     */
    public static short[] coinValues;
    /**
     * A nonzero entry for an event lets prepareStatChanges announce that stat; the entries for
     * events 3 and 27 of this and the third and fourth arrays are rewritten on every enter.
     */
    public static byte[] bonusA;
    public static byte[] bonusB;
    public static byte[] bonusC;
    public static byte[] bonusD;
    /**
     * Indexed by event id, each entry holding x then y, written into both the player's activeSprite and
     * the Actor position when the event starts.
     */
    public static short[][] costTable;
    public static short[][] bonusTable;
    public static byte lives;
    public static byte dayCounter;
    private static String[] messages;
    private static final String[] sectionNames = {"MDPL", "ASP3", "PPTT", "LMNS", "SCDA", "MMN", "WH", "BS", "SIMULATIONS",
            "OPERATOR"};
    private static boolean eventActive;
    private static boolean dayEnded;
    private static boolean interrupted;
    private static boolean redraw;
    public static boolean hudVisible;
    public static boolean menuVisible;
    public static boolean inEvent;
    public static boolean newDay;
    public static boolean outdoorsAllowed;
    public static boolean resting;
    public static boolean eventEnded;
    public static int travelScene;
    public static int travelX;
    public static int travelY;
    private static int timeScale;
    private static boolean gameOver3;
    private static boolean canAfford;
    private static boolean hasError;
    private static boolean menuOpen;
    private static boolean afternoonStart;
    private static boolean animating;
    private static boolean eventHandled;
    private static boolean fundsChecked;
    private static boolean messageOpening;
    private static boolean statSoundPlayed;
    private static boolean screenDark;
    private static boolean firstMessage;
    private static boolean pendingReturn;
    /**
     * Copied from actionData[0] on enter; picks the branch in every phase.
     */
    private static byte index;
    private static byte panelHeight;
    private static byte statStep;
    /**
     * Set to 80 on enter and decremented on every startAnimation call; 80 marks the first tick,
     * and scripts react to the single ticks where it equals 65, 57, 35, 27, 20 or 8.
     */
    private static short actionCode;
    private static short statTimer;
    private static short panelTimer;
    private static short animTimer;
    /**
     * Index of the stat being animated, 0 to 3; 4 means all are done and lets the message panel
     * close.
     */
    private static short statIndex;
    private static short rowOffset;
    /**
     * Snapshot of scores taken on enter and cleared on leave.
     */
    private static short[] savedStats;
    private static short[] answers;
    /**
     * Minute of the day when the event was entered; compared against 360 and 720 for the morning
     * and afternoon rules.
     */
    private static int eventStartTime;
    private static int cursorHighlight;
    private static int savedX;
    private static int savedX2;
    private static Sprite currentActor;
    /**
     * Holds the game time at which the event ends once startAnimation sets it; leave overwrites it
     * with the minute of the day.
     */
    private static long eventEndTime;
    private static String message2;
    private static Sprite overlayActor;
    /**
     * Values matched against answers in prepareStatChanges to decide which stat change is
     * announced for each marker.
     */
    private static byte[] guess;
    public static boolean messageDone;
    public static boolean eventSkipped;
    public static boolean exitRequested;
    public static boolean statsAnimating;
    public static boolean eventStarted;
    public static short eventScore;
    public static byte[] playerAnimations;
    public static byte[] effectIds;
    public static byte[] playerPoses;
    private static Actor audio;
    private static boolean failSoundPlayed;
    private static int lastSelected;
    /**
     * Reallocated as a fresh 9 by 38 table whenever sleeping reaches noon and a new day starts.
     */
    private static byte[][] board;
    public static boolean eventVisible;
    public static boolean eventExit;
    public static boolean bonusRound;
    public static boolean skipChecks;
    public static Sprite[] actors;
    public static byte[] actionData;
    public static int partnerId;
    public static boolean travelPending;
    public static long currentTime;
    private static Sprite smallFont;
    private static short[] scores;
    private static short coinTotal;
    private static byte[] itemFlags;
    public static byte coinCount;

    // eventType: 0 = update, 1 = paint, 2 = enter, 3 = leave
    private final void handleState(int eventType, int actionIndex, int[] args) {
        // Update: the screen one stack level down is updated first, so the event logic runs over
        // it.
        if (eventType == 0) {
            dispatchScreen(actionIndex - 1, screenStack[actionIndex - 1], 0, args);
            setSpritesFlag(true);
            // The clock advances only while the event runs, is affordable, is not aborted, skipped
            // or returning, and has not reached eventEndTime.
            if (!exitRequested && canAfford && !hasError && !eventSkipped && !pendingReturn && currentTime < eventEndTime) {
                // Events 6, 12, 18, 20 and 25 run at time scale 1 and the rest at 2. The scale
                // also sets the animation period, 12000 / (30 * timeScale): 200 at scale 2 and 400
                // at scale 1.
                switch (index) {
                    case 6:
                    case 12:
                    case 18:
                    case 20:
                    case 25:
                        timeScale = 1;
                        break;
                    default:
                        timeScale = 2;
                        break;
                }
                // durations count 70 units per hour
                advanceTime(0, 0, timeScale * (durationTable[index] / 70), timeScale * (durationTable[index] % 70 * 60) / 70);
            }
            // Only the top stack level runs the event script; lower levels just update underneath.
            if (actionIndex == stackTop) {
                // Each case can leave through the labelled block straight to the animating check
                // below, skipping the generic ending.
                eventBlock: {
                    if (!exitRequested) {
                        eventActive = true;
                        // The funds check runs once per event, because enter clears fundsChecked.
                        if (!fundsChecked) {
                            canAfford = checkFunds();
                            fundsChecked = true;
                        }
                        if (canAfford && !hasError) {
                            switch (index) {
                                case 0:
                                    {
                                        // Example: dayCounter 2 selects 65, so an item whose
                                        // stat is at 40 is refused while its flag is 1. The
                                        // message id is offset by the stat index, so each stat has
                                        // its own refusal text.
                                        byte threshold = breakpoints[dayCounter];
                                        byte itemStat = mapData3[coinCount];
                                        if (actionData[2] == coinCount && scores[itemStat] < threshold && itemFlags[coinCount] == 1) {
                                            queueSimpleEvent(524476 + itemStat, 0);
                                            beginGame();
                                            break eventBlock;
                                        }
                                        // When the item is allowed, scene 13 starts with the event
                                        // index taken from actionData[2].
                                        lastSelected = actionData[2];
                                        openScreen(13, args);
                                        break eventBlock;
                                    }
                                case 1:
                                    travelScene = actionData[3];
                                    // Masking with 0xff reads the byte coordinates as unsigned, so
                                    // destinations 128 to 255 do not turn negative.
                                    travelX = actionData[4] & 0xff;
                                    travelY = actionData[5] & 0xff;
                                    travelPending = true;
                                    exitRequested = true;
                                    eventVisible = false;
                                    break eventBlock;
                                case 2:
                                    {
                                        // Alone the player uses pose 3 and animation 0; with a
                                        // partner, pose 1 and animation 13.
                                        int pose = 3;
                                        int animation = 0;
                                        if (bonusRound) {
                                            pose = 1;
                                            animation = 13;
                                        }
                                        // startAnimation returns true only on the first tick, so
                                        // the rest logic runs from the second tick on.
                                        if (!startAnimation(-1, pose, animation)) {
                                            if (!afternoonStart) {
                                                resting = true;
                                                // Tick 65 is fifteen ticks after the start; with a
                                                // partner the screen then goes dark.
                                                if (bonusRound && actionCode == 65) {
                                                    screenDark = true;
                                                }
                                                setDate(0, 0, 9);
                                                // sleeping on until noon ends the day
                                                if (getField(0L, 11) * 60 + getField(0L, 12) >= 720) {
                                                    // Pins the clock to 12:00, dropping any overshoot
                                                    // from the last increment.
                                                    setTimeOfDay((short) 12, (short) 0);
                                                    startLevel();
                                                    message2 = "";
                                                    dayEnded = true;
                                                    screenDark = false;
                                                    Actor.passedMorning = false;
                                                    newDay = true;
                                                    outdoorsAllowed = true;
                                                    // Day-end reset: the day is restarted, the log is
                                                    // cleared, one day is used up and scene 28 is
                                                    // started with {1, 0}.
                                                    startNewDay();
                                                    board = new byte[9][38];
                                                    lives--;
                                                    Actor.dayActive = false;
                                                    openScreen(28, new int[]{1, 0});
                                                }
                                            } else {
                                                // A rest that began in the afternoon ends at
                                                // eventEndTime instead of at noon.
                                                if (bonusRound && actionCode == 65) {
                                                    screenDark = true;
                                                }
                                                if (currentTime >= eventEndTime) {
                                                    startLevel();
                                                    screenDark = false;
                                                    message2 = "";
                                                }
                                            }
                                        }
                                        break eventBlock;
                                    }
                                // These events have no script of their own and fall through to the
                                // generic ending after the switch.
                                case 3:
                                case 7:
                                case 9:
                                case 10:
                                case 11:
                                case 14:
                                case 16:
                                case 18:
                                case 20:
                                case 21:
                                case 23:
                                case 25:
                                    break;
                                case 4:
                                case 5:
                                case 15:
                                case 19:
                                    // These events also block leaving before falling through to
                                    // the generic ending.
                                    outdoorsAllowed = false;
                                    Actor.canLeave = false;
                                    break;
                                case 6:
                                    // Scripted timeline read as actionCode counts down: tick 65
                                    // first, then 57, 35 and finally 27, which switches the
                                    // player's animation to 1 or, without flag 16, to 4.
                                    if (!startEventAnimation()) {
                                        switch (actionCode) {
                                            case 27:
                                                {
                                                    currentActor.setSequence(0);
                                                    Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, false);
                                                    int animation = 1;
                                                    if (!Actor.actors[Actor.playerIndex].hasFlag(16)) {
                                                        animation += 3;
                                                    }
                                                    Actor.actors[Actor.playerIndex].activeSprite.setSequence(animation);
                                                    break;
                                                }
                                            case 35:
                                                currentActor.setSequence(3);
                                                break;
                                            case 57:
                                                currentActor.setSequence(2);
                                                break;
                                            case 65:
                                                currentActor.setSequence(1);
                                                Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, true);
                                                break;
                                            default:
                                                // The end check runs on every tick that is not a
                                                // scripted tick, so the event ends at the first free
                                                // tick past eventEndTime.
                                                if (currentTime >= eventEndTime) {
                                                    startLevel();
                                                }
                                                break;
                                        }
                                    }
                                    break eventBlock;
                                case 8:
                                    // Setup runs only on the first tick: the menu cursor is reset,
                                    // blankPanel is placed at 47, 165, and the event's counter is
                                    // raised once.
                                    if (startEventAnimation()) {
                                        if (index == 8) {
                                            Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, true);
                                        }
                                        animating = true;
                                        message2 = "";
                                        cursorX = 0;
                                        actionArg = 0;
                                        menuOpen = false;
                                        attempts[index]++;
                                        blankPanel.originX = 47;
                                        blankPanel.originY = 165;
                                        blankPanel.setSequence(7);
                                    }
                                    break eventBlock;
                                case 12:
                                    // Tick 65 applies the choice with true and tick 35 with false;
                                    // after the first tick eventHandled is always set.
                                    if (!startEventAnimation()) {
                                        eventHandled = true;
                                        if (actionCode == 65) {
                                            setMenuActive(true);
                                        } else if (actionCode == 35) {
                                            setMenuActive(false);
                                        }
                                        if (currentTime >= eventEndTime) {
                                            startLevel();
                                        }
                                        break eventBlock;
                                    }
                                    // On the first tick eventHandled is set only when there is no
                                    // partner.
                                    if (!bonusRound) {
                                        eventHandled = true;
                                    }
                                    break eventBlock;
                                case 13:
                                    // Rechecked every update tick; scene 20 starts only once the
                                    // requirement check returns false and tickTurn allows it.
                                    if (!validateSlot(0) && tickTurn()) {
                                        openScreen(20, args);
                                    }
                                    break eventBlock;
                                case 17:
                                    if (!validateSlot(1)) {
                                        boolean shown = false;
                                        // Every stat below 45 queues its own message, and any
                                        // message blocks scene 21. Example: scores {50, 40, 60, 30}
                                        // queue messages for stats 1 and 3.
                                        for (int stat = 0; stat < 4; stat++) {
                                            if (scores[stat] < 45) {
                                                queueSimpleEvent(524480 + stat, 0);
                                                shown = true;
                                            }
                                        }
                                        if (shown) {
                                            beginGame();
                                        } else if (tickTurn()) {
                                            openScreen(21, args);
                                        }
                                    }
                                    break eventBlock;
                                case 22:
                                    if (!startEventAnimation()) {
                                        // Two scripted ticks: 65 first, then 8; every other tick
                                        // checks for the end.
                                        switch (actionCode) {
                                            case 8:
                                                currentActor.setSequence(0);
                                                Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, false);
                                                break;
                                            case 65:
                                                currentActor.setSequence(2);
                                                Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, true);
                                                break;
                                            default:
                                                if (currentTime >= eventEndTime) {
                                                    startLevel();
                                                }
                                                break;
                                        }
                                    }
                                    break eventBlock;
                                case 24:
                                    if (!validateSlot(2) && tickTurn()) {
                                        openScreen(22, args);
                                    }
                                    break eventBlock;
                                case 26:
                                case 27:
                                    // Events 26 and 27 share a script; 27 uses target animations 2
                                    // and 3, while 26 uses 0 and 1.
                                    if (!startEventAnimation()) {
                                        if (actionCode == 65) {
                                            Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, true);
                                            if (bonusRound) {
                                                overlayActor.setFlag(1, true);
                                            }
                                            currentActor.setSequence(index == 27 ? 2 : 0);
                                            break eventBlock;
                                        }
                                        if (actionCode == 20) {
                                            currentActor.setSequence(index == 27 ? 3 : 1);
                                            break eventBlock;
                                        }
                                        // At the end, flag 1 is cleared on the player and the
                                        // partner before startLevel runs.
                                        if (currentTime >= eventEndTime) {
                                            Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, false);
                                            if (bonusRound) {
                                                overlayActor.setFlag(1, false);
                                            }
                                            startLevel();
                                        }
                                        break eventBlock;
                                    }
                                    eventHandled = true;
                                    break eventBlock;
                                case 28:
                                    eventExit = true;
                                    exitRequested = true;
                                    break eventBlock;
                                default:
                                    break eventBlock;
                            }
                            // Generic ending for the cases that break out of the switch.
                            if (!startEventAnimation() && currentTime >= eventEndTime) {
                                startLevel();
                            }
                        }
                    } else if (pendingReturn) {
                        startLevel();
                        message2 = "";
                        pendingReturn = false;
                    } else if (!gameOver3) {
                        if (indexOfEvent(0) != -1) {
                            lastSelected = 0;
                            openScreen(13, args);
                            return;
                        }
                        popScreen(true);
                    }
                }
                // While an event animation runs, the animations are updated and the rest of the
                // update is skipped.
                if (animating) {
                    refreshMenu();
                    return;
                }
            }
        } else if (eventType == 1) {
            // Paint: the lower stack level is drawn first, then the overlays.
            dispatchScreen(actionIndex - 1, screenStack[actionIndex - 1], 1, args);
            if (screenDark) {
                // -16777216 is 0xFF000000, whose low 24 bits give black for setColor; the ellipsis
                // is drawn at the centre of the 240 by 298 area.
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 240, 298);
                smallFont.drawStringAligned(graphics, ". . .", 112, 149, 0, 20);
            } else if (animating) {
                // The player advances one frame per period rather than per paint, while the
                // partner below advances on every paint.
                animTimer -= frameDelta;
                if (animTimer <= 0) {
                    animTimer = (short) (12000 / (30 * timeScale));
                    Actor.actors[Actor.playerIndex].activeSprite.advance();
                }
                if (bonusRound) {
                    overlayActor.advance();
                    overlayActor.paint(graphics);
                    // Event 11 also paints the spare1 24 actors over the partner, and event 3 paints
                    // the first spare1 11 actor, the same kind that enter picks as currentActor.
                    if (index == 11) {
                        for (byte i = 0; i < actors.length; i++) {
                            if (actors[i].spare1 == 24) {
                                actors[i].paint(graphics);
                            }
                        }
                    }
                }
                if (index == 3) {
                    for (byte i = 0; i < actors.length; i++) {
                        if (actors[i].spare1 == 11) {
                            actors[i].paint(graphics);
                            break;
                        }
                    }
                }
            }
            if (actionIndex == stackTop) {
                switch (index) {
                    case 8:
                        drawColorPickers(menuOpen, !menuOpen);
                        drawBoard();
                        if (!menuOpen) {
                            adjustPaletteSlot();
                            // Closed menu: a new press on bit 0x8000 or 0x20 opens the menu, as
                            // does 0x100100 when cursorX is 2 and flagged is set; otherwise
                            // 0x4000 leaves.
                            if ((keyState & ~prevKeys & 0x8000) == 0 && (keyState & ~prevKeys & 0x20) == 0
                                    && ((keyState & ~prevKeys & 0x100100) == 0 || cursorX != 2 || !flagged)) {
                                if ((keyState & ~prevKeys & 0x4000) != 0) {
                                    resetScene();
                                }
                            } else {
                                menuOpen = true;
                            }
                        } else {
                            adjustColorSlot();
                            // Open menu: a new press on 0x8000 or 0x20 leaves; 0x4000, or 0x20004
                            // when actionArg is 0 and flagged is set, closes it again.
                            if ((keyState & ~prevKeys & 0x8000) == 0 && (keyState & ~prevKeys & 0x20) == 0) {
                                if ((keyState & ~prevKeys & 0x4000) != 0 && menuOpen || (keyState & ~prevKeys & 0x20004) != 0 && actionArg == 0 && flagged) {
                                    menuOpen = false;
                                }
                            } else {
                                resetScene();
                            }
                        }
                        // blankPanel advances one frame each time 100 units of frameDelta run out.
                        blinkTimer -= (long) frameDelta;
                        if (blinkTimer <= 0L) {
                            blankPanel.advance();
                            blinkTimer = 100L;
                        }
                        drawSoftKeys(smallFont, 1, 0);
                        break;
                    default:
                        break;
                }
                if (gameOver3) {
                    // The panel starts closing only on a new key press, an empty message or
                    // skipChecks, and only once the stats have finished or the event failed, so it
                    // cannot be dismissed while the stats are still counting.
                    if (((keyState & ~prevKeys) != 0 || message2 == "" || skipChecks) && (statIndex == 4 || !canAfford || hasError || message2 == "" || skipChecks)) {
                        messageOpening = false;
                        panelTimer = 100;
                        messageDone = false;
                    }
                    if (!messageOpening) {
                        // slide the message panel out
                        if (panelHeight > 0) {
                            panelTimer -= frameDelta;
                            if (panelTimer <= 0) {
                                // Shrinks 4 rows per 100-unit step, so a full panel of 20 closes
                                // in five steps; the top edge is drawn at 240 minus the height.
                                panelHeight -= 4;
                                panelTimer = 100;
                            }
                            drawSideBar(240 - panelHeight);
                            return;
                        }
                        gameOver3 = false;
                        return;
                    }
                    // slide the message panel in
                    panelTimer -= frameDelta;
                    if (panelTimer <= 0) {
                        // Grows 4 rows per step up to a cap of 20; the message itself is drawn
                        // only once the panel is fully open.
                        panelHeight = (byte) Math.min(panelHeight + 4, 20);
                        panelTimer = 100;
                    }
                    drawSideBar(240 - panelHeight);
                    if (panelHeight >= 20) {
                        drawMessage();
                        return;
                    }
                }
            }
        } else {
            if (eventType == 2) {
                // Enter: every per-event flag and counter is reset. actionCode 80 marks the first
                // tick for startAnimation, and the stat and panel timers start at 300 and 100.
                statsAnimating = true;
                messageOpening = true;
                eventStarted = true;
                exitRequested = false;
                afternoonStart = false;
                statSoundPlayed = false;
                fundsChecked = false;
                hasError = false;
                eventSkipped = false;
                pendingReturn = false;
                cursorX = 0;
                actionArg = 0;
                rowOffset = 0;
                statIndex = 0;
                firstMessage = true;
                actionCode = 80;
                blinkTimer = 100L;
                panelTimer = 100;
                statTimer = 300;
                eventEndTime = 0L;
                statStep = 0;
                eventScore = 0;
                message2 = "";
                // Uses the timeScale left from the last update, because update sets it only after
                // enter.
                animTimer = (short) (12000 / (30 * timeScale));
                // Fresh arrays for each event: the stats are copied for comparison and the deltas
                // start at zero.
                savedStats = new short[4];
                answers = new short[4];
                for (byte i = 0; i < 4; i++) {
                    savedStats[i] = scores[i];
                }
                index = actionData[0];
                // When actionData[1] is 1, actionData[2] is an index into actors; event 0 reads the
                // same byte as an item and event 1 reads bytes 3 to 5 as its destination.
                if (actionData[1] == 1) {
                    currentActor = actors[actionData[2]];
                }
                if (index == 3) {
                    for (byte i = 0; i < actors.length; i++) {
                        if (actors[i].spare1 == 11) {
                            currentActor = actors[i];
                            break;
                        }
                    }
                }
                if (index == 3 || index == 27) {
                    // The remainder is -1, 0 or 1, so abs gives 0 or 1. Side 0 gives events 3 and
                    // 27 a fourth-stat effect (5 and 9) and no third; side 1 does the reverse (6
                    // and 8).
                    byte side = (byte) Math.abs(random.nextInt() % 2);
                    if (side == 0) {
                        bonusC[3] = 5;
                        bonusD[3] = 0;
                        bonusC[27] = 9;
                        bonusD[27] = 0;
                    } else {
                        bonusC[3] = 0;
                        bonusD[3] = 6;
                        bonusC[27] = 0;
                        bonusD[27] = 8;
                    }
                }
                interrupted = false;
                inEvent = true;
                redraw = true;
                // Recorded for the morning check on leave and the afternoon check in
                // startAnimation.
                eventStartTime = currentMinuteOfDay();
                failSoundPlayed = false;
                return;
            }
            if (eventType == 3) {
                // The result is applied only when the event did not end through a finished path
                // such as refused funds or travel.
                if (!exitRequested) {
                    applyEventResult();
                }
                Actor.actors[Actor.playerIndex].pop(false);
                eventActive = false;
                Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, false);
                setSpritesFlag(false);
                currentActor = null;
                savedStats = null;
                Actor.actors[Actor.playerIndex].selectSprite(0);
                inEvent = false;
                resting = false;
                if (bonusRound) {
                    // Partner flag 256 is set on leave but cleared again after event 2. skipChecks
                    // stays set after event 0.
                    audio.setFlag(256, true);
                    bonusRound = false;
                    if (index != 0) {
                        skipChecks = false;
                    }
                    if (index == 2) {
                        audio.setFlag(256, false);
                    }
                    audio = null;
                }
                // Reused here to hold the minute of the day at leave.
                eventEndTime = currentMinuteOfDay();
                // the event ran past 6:00
                if (eventEndTime >= 360L && eventStartTime < 360 && eventStartTime != 0 && index != 2) {
                    Actor.passedMorning = true;
                } else {
                    Actor.passedMorning = false;
                }
                finishEvent();
                eventEnded = true;
            }
        }
    }

    /**
     * Called on every paint while the message shows. It returns false, so no stat animation runs,
     * when the event has already run more than twice (statIndex is forced to 4 so the panel can
     * close) or when skipChecks is set.
     */
    public final boolean prepareStatChanges() {
        rowOffset = 0;
        // Event 19 flags the limit one repetition earlier than the general refusal below.
        if (index == 19 && attempts[index] >= 2) {
            Actor.eventLimitReached = true;
        }
        if (attempts[index] > 2) {
            message2 = getText(393229);
            statIndex = 4;
            return false;
        }
        if (skipChecks) {
            return false;
        }
        boolean secondShown = false;
        boolean firstShown = false;
        boolean fourthShown = false;
        boolean thirdShown = false;
        // For each marker in order, the first stat whose delta equals it is announced if its
        // effect for this event is nonzero and it was not announced yet. The break allows at most
        // one announcement per marker, and the shown flags are local, so announcements repeat on
        // each call.
        for (byte marker = 0; marker < 4; marker++) {
            for (byte stat = 0; stat < 4; stat++) {
                if (answers[stat] == guess[marker]) {
                    if (bonusA[index] != 0 && stat == 1 && !secondShown) {
                        drawStat(dialogTexts[1], 1);
                        secondShown = true;
                        break;
                    }
                    if (bonusB[index] != 0 && stat == 0 && !firstShown) {
                        drawStat(dialogTexts[0], 0);
                        firstShown = true;
                        break;
                    }
                    if (bonusC[index] != 0 && stat == 3 && !fourthShown) {
                        drawStat(dialogTexts[3], 3);
                        fourthShown = true;
                        break;
                    }
                    if (bonusD[index] != 0 && stat == 2 && !thirdShown) {
                        drawStat(dialogTexts[2], 2);
                        thirdShown = true;
                        break;
                    }
                }
            }
        }
        return true;
    }

    public final void drawMessage() {
        // An empty message skips both the box and the stat handling.
        if (message2 == "") {
            return;
        }
        fillBorderedRect(43, 120, 144, 45, 18568, 6724044);
        addRegion(43, 120, 144, 45, 2, 0);
        smallFont.drawWrapped(graphics, message2, 115, 128, 140, 50, 12, 1);
        // Soft keys appear only after animateStats has set messageDone.
        if (messageDone) {
            drawSoftKeys(smallFont, -1, 0);
        }
        if (canAfford && !hasError) {
            // On success, computeStats runs once per event, because enter sets firstMessage and
            // it is cleared here.
            if (firstMessage) {
                computeStats();
                firstMessage = false;
            }
            if (prepareStatChanges()) {
                animateStats();
            }
            return;
        }
        // A refused or aborted event plays sound 4 once instead of animating stats.
        if (!failSoundPlayed) {
            triggerSound(4, true);
            failSoundPlayed = true;
        }
    }

    // moves the current stat one step towards its target each time the timer runs out
    public final void animateStats() {
        // cursorHighlight is reset every call and set again only on the step that changes a stat,
        // so a highlight lasts one frame. Example: a target of 3 takes three 300-unit timeouts to
        // step from 0 to 3, and the fourth moves on to the next stat. When statsAnimating is
        // false, each timeout skips straight to the next stat.
        statTimer -= frameDelta;
        cursorHighlight = -10;
        if (statIndex == 4) {
            return;
        }
        short target = answers[statIndex];
        if (statTimer <= 0) {
            if (statStep < target && statsAnimating) {
                changeStat(1);
            } else if (statStep > target && statsAnimating) {
                changeStat(-1);
            } else if (statIndex < 4) {
                statIndex++;
                statStep = 0;
            }
            statTimer = 300;
            if (statIndex == 4) {
                messageDone = true;
            }
        }
    }

    /**
     * Adds amount through setStat and tracks progress in statStep, which animateStats compares
     * with the target. The first increase in an event plays the sound whose id equals the stat
     * index.
     */
    public final void changeStat(int amount) {
        setStat(statIndex, scores[statIndex] + amount);
        statStep += amount;
        cursorHighlight = statIndex;
        if (!statSoundPlayed && amount > 0) {
            triggerSound(statIndex, true);
            statSoundPlayed = true;
        }
    }

    /**
     * Example: coinTotal 20 and a cost of -30 sum to -10, so the refusal text is set, the event is
     * marked finished, the panel opens and false is returned.
     */
    public final boolean checkFunds() {
        if (skipChecks) {
            return true;
        }
        if (coinTotal + coinValues[index] < 0) {
            message2 = getText(393227);
            exitRequested = true;
            gameOver3 = true;
            return false;
        }
        return true;
    }

    /**
     * Looks up the per-event target animation, player pose and player animation by index.
     */
    public final boolean startEventAnimation() {
        return startAnimation(effectIds[index], playerPoses[index], playerAnimations[index]);
    }

    // sets up the event animation on the first tick; returns false on every later tick
    public final boolean startAnimation(int actorAnimation, int pose, int animation) {
        // Event 16 pins the player's activeSprite to 210, 185 on every call, not only the first.
        if (index == 16) {
            Actor.actors[Actor.playerIndex].activeSprite.originY = 185;
            Actor.actors[Actor.playerIndex].activeSprite.originX = 210;
        }
        if (actionCode == 80) {
            if (actorAnimation != -1) {
                // The target's cellSprites load only when they are missing.
                if (currentActor.cellSprites == null) {
                    currentActor.reload();
                }
                if (index == 27) {
                    currentActor.setFlag(32, true);
                }
                currentActor.setSequence(actorAnimation);
            }
            Actor.actors[Actor.playerIndex].selectSprite(pose);
            Actor.actors[Actor.playerIndex].activeSprite.originX = costTable[index][0];
            Actor.actors[Actor.playerIndex].activeSprite.originY = costTable[index][1];
            // The Actor position before the event is saved, then replaced with the event
            // position, so the activeSprite and the Actor agree.
            savedX = Actor.actors[Actor.playerIndex].posX;
            savedX2 = Actor.actors[Actor.playerIndex].posY;
            Actor.actors[Actor.playerIndex].posX = costTable[index][0];
            Actor.actors[Actor.playerIndex].posY = costTable[index][1];
            if (index == 14) {
                updateMenuItems(true);
            }
            // Pose 2 without flag 16 uses the animation three entries further on, as event 6 does
            // at tick 27.
            if (!Actor.actors[Actor.playerIndex].hasFlag(16) && pose == 2) {
                animation += 3;
            }
            Actor.actors[Actor.playerIndex].activeSprite.setSequence(animation);
            animating = true;
            // The end time is fixed on the first tick from the event's duration.
            eventEndTime = timeAt(0, 0, durationTable[index]);
            // A sleep started between noon and the end of the day is marked afternoon, so case 2
            // ends it at eventEndTime rather than at noon.
            if (eventStartTime < 1439 && eventStartTime > 720 && index == 2) {
                afternoonStart = true;
            }
            actionCode--;
            Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, false);
            // The partner's sprite is built to match the player's activeSprite: the tailSprite,
            // the flashSprite, or otherwise the partner's own.
            if (bonusRound) {
                if (Actor.actors[Actor.playerIndex].activeSprite == Actor.actors[Actor.playerIndex].tailSprite) {
                    overlayActor = new Sprite();
                    overlayActor.setup(5740, null, null, null, audio.colorIndex);
                } else if (Actor.actors[Actor.playerIndex].activeSprite == Actor.actors[Actor.playerIndex].flashSprite) {
                    int[] parts = {audio.hasFlag(16) ? 1049616 : 1050788, 5251484, 5252384};
                    overlayActor = new Sprite();
                    overlayActor.setup(1049372, parts, null, null, audio.colorIndex);
                } else {
                    overlayActor = audio.buildSprite();
                }
                overlayActor.setFlag(1, false);
                overlayActor.originX = bonusTable[index][0];
                overlayActor.originY = bonusTable[index][1];
                switch (index) {
                    case 4:
                    case 5:
                    case 11:
                    case 15:
                    case 16:
                    case 18:
                        overlayActor.setFlag(32, true);
                        break;
                    default:
                        break;
                }
                if (index == 2) {
                    Actor.actors[Actor.playerIndex].activeSprite.originX += 2;
                    Actor.actors[Actor.playerIndex].activeSprite.originY -= 6;
                }
                // Adjusts the shared animation to the partner's flag 16 for pose 2. Example: a
                // player without the flag has +3 applied, and a partner with it gets -3, back to
                // the base entry.
                if (audio.hasFlag(16) && !Actor.actors[Actor.playerIndex].hasFlag(16) && pose == 2) {
                    animation -= 3;
                } else if (!audio.hasFlag(16) && Actor.actors[Actor.playerIndex].hasFlag(16) && pose == 2) {
                    animation += 3;
                }
                if (index == 3) {
                    overlayActor.setSequence(7);
                } else {
                    overlayActor.setSequence(animation);
                }
                // Flag 1 is set on the partner's own activeSprite only when its index matches partnerId.
                if (audio.index == partnerId) {
                    audio.activeSprite.setFlag(1, true);
                }
            }
            // The start sound plays on the first tick only, chosen by event id; events not listed
            // play none.
            switch (index) {
                case 2:
                    triggerSound(12, true);
                    break;
                case 3:
                    triggerSound(6, true);
                    break;
                case 18:
                case 20:
                    triggerSound(7, true);
                    break;
                case 25:
                    triggerSound(8, true);
                    break;
                default:
                    break;
            }
            return true;
        }
        // Every later call only counts down, which drives the tick-keyed scripts in update.
        actionCode--;
        return false;
    }
}
