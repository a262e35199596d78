/*
 * Drives one timed activity, called an event, through four phases that handleState selects: enter,
 * update, paint and leave. Enter resets the per-event flags, copies the four stats and reads the
 * event id and target from eventData. Update advances the game clock and runs the per-event
 * script, which is keyed to the eventTicks countdown. Paint draws the lower screen and the event
 * animations, then slides the message panel in and counts stat changes up one step at a time.
 * Leave applies the result and clears the shared static state. Enter must run before update or
 * paint, because it allocates savedStats and statDeltas and sets eventId.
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
     * handleState reads actionStack[actionIndex - 1], so actionIndex is 1-based. The event's own
     * logic runs only when actionIndex equals actionStackPtr, the top level.
     */
    private static int[] actionStack = new int[8]; // scene ids, one per stack level
    private static int actionStackPtr = 0;
    /**
     * Indexed by thresholdLevel; event 0 refuses an item when the stat it depends on is below the
     * selected entry.
     */
    public static byte[] statThresholds = {0, 30, 65, 125};
    public static byte[] defaultStatThresholds = {0, 30, 65, 125};
    public static String[] labels = new String[9];
    public static String[] texts;
    public static byte[][] tables;
    private static byte[] levelData;
    private static byte[] mapData;
    private static byte[] itemStats;
    private static String[] statNames;
    public static long blinkTimer;
    private static String[] helpLines;
    private static boolean altKeys;
    private static Actor menuActor;
    private static int cursorRow;
    private static int cursorColumn;
    public static byte[] eventCounts;
    /**
     * One duration per event id, counted at 70 units per hour; used for both the clock advance and
     * eventEndTime.
     */
    public static short[] eventDurations;
    /**
     * Added to money in checkFunds; a sum below zero refuses the event.
     */
    public static short[] eventCosts;
    /**
     * A nonzero entry for an event lets prepareStatChanges announce that stat; the entries for
     * events 3 and 27 of this and the third and fourth arrays are rewritten on every enter.
     */
    public static byte[] secondStatEffects;
    public static byte[] firstStatEffects;
    public static byte[] fourthStatEffects;
    public static byte[] thirdStatEffects;
    /**
     * Indexed by event id, each entry holding x then y, written into both the player's actor and
     * the Person position when the event starts.
     */
    public static short[][] playerPositions;
    public static short[][] partnerPositions;
    public static byte daysLeft;
    public static byte thresholdLevel;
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
    private static boolean messageVisible;
    private static boolean canAfford;
    private static boolean eventAborted;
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
     * Copied from eventData[0] on enter; picks the branch in every phase.
     */
    private static byte eventId;
    private static byte panelHeight;
    private static byte statStep;
    /**
     * Set to 80 on enter and decremented on every startAnimation call; 80 marks the first tick,
     * and scripts react to the single ticks where it equals 65, 57, 35, 27, 20 or 8.
     */
    private static short eventTicks;
    private static short statTimer;
    private static short panelTimer;
    private static short animTimer;
    /**
     * Index of the stat being animated, 0 to 3; 4 means all are done and lets the message panel
     * close.
     */
    private static short statIndex;
    private static short statCounter;
    /**
     * Snapshot of stats taken on enter and cleared on leave.
     */
    private static short[] savedStats;
    private static short[] statDeltas;
    /**
     * Minute of the day when the event was entered; compared against 360 and 720 for the morning
     * and afternoon rules.
     */
    private static int eventStartTime;
    private static int highlightedStat;
    private static int savedPlayerX;
    private static int savedPlayerY;
    private static Actor targetActor;
    /**
     * Holds the game time at which the event ends once startAnimation sets it; leave overwrites it
     * with the minute of the day.
     */
    private static long eventEndTime;
    private static String message;
    private static Actor partnerActor;
    /**
     * Values matched against statDeltas in prepareStatChanges to decide which stat change is
     * announced for each marker.
     */
    private static byte[] statMarkers;
    public static boolean messageDone;
    public static boolean eventSkipped;
    public static boolean eventFinished;
    public static boolean statsAnimating;
    public static boolean eventStarted;
    public static short eventScore;
    public static byte[] playerAnimations;
    public static byte[] actorAnimations;
    public static byte[] playerPoses;
    private static Person partner;
    private static boolean failSoundPlayed;
    private static int pendingEventIndex;
    /**
     * Reallocated as a fresh 9 by 38 table whenever sleeping reaches noon and a new day starts.
     */
    private static byte[][] dailyLog;
    public static boolean eventVisible;
    public static boolean eventExit;
    public static boolean hasPartner;
    public static boolean skipChecks;
    public static Actor[] actors;
    public static byte[] eventData;
    public static int partnerId;
    public static boolean travelPending;
    public static long gameTime;
    private static Actor font;
    private static short[] stats;
    private static short money;
    private static byte[] itemFlags;
    public static byte selectedItem;

    // eventType: 0 = update, 1 = paint, 2 = enter, 3 = leave
    private final void handleState(int eventType, int actionIndex, int[] args) {
        // Update: the screen one stack level down is updated first, so the event logic runs over
        // it.
        if (eventType == 0) {
            dispatchScreen(actionIndex - 1, actionStack[actionIndex - 1], 0, args);
            setEventMode(true);
            // The clock advances only while the event runs, is affordable, is not aborted, skipped
            // or returning, and has not reached eventEndTime.
            if (!eventFinished && canAfford && !eventAborted && !eventSkipped && !pendingReturn && gameTime < eventEndTime) {
                // Events 6, 12, 18, 20 and 25 run at time scale 1 and the rest at 2. The scale
                // also sets the animation period, 12000 / (30 * timeScale): 200 at scale 2 and 400
                // at scale 1.
                switch (eventId) {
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
                advanceTime(0, 0, timeScale * (eventDurations[eventId] / 70), timeScale * (eventDurations[eventId] % 70 * 60) / 70);
            }
            // Only the top stack level runs the event script; lower levels just update underneath.
            if (actionIndex == actionStackPtr) {
                // Each case can leave through the labelled block straight to the animating check
                // below, skipping the generic ending.
                eventBlock: {
                    if (!eventFinished) {
                        eventActive = true;
                        // The funds check runs once per event, because enter clears fundsChecked.
                        if (!fundsChecked) {
                            canAfford = checkFunds();
                            fundsChecked = true;
                        }
                        if (canAfford && !eventAborted) {
                            switch (eventId) {
                                case 0:
                                    {
                                        // Example: thresholdLevel 2 selects 65, so an item whose
                                        // stat is at 40 is refused while its flag is 1. The
                                        // message id is offset by the stat index, so each stat has
                                        // its own refusal text.
                                        byte threshold = statThresholds[thresholdLevel];
                                        byte itemStat = itemStats[selectedItem];
                                        if (eventData[2] == selectedItem && stats[itemStat] < threshold && itemFlags[selectedItem] == 1) {
                                            queueMessage(524476 + itemStat, 0);
                                            showQueuedMessages();
                                            break eventBlock;
                                        }
                                        // When the item is allowed, scene 13 starts with the event
                                        // index taken from eventData[2].
                                        pendingEventIndex = eventData[2];
                                        startScene(13, args);
                                        break eventBlock;
                                    }
                                case 1:
                                    travelScene = eventData[3];
                                    // Masking with 0xff reads the byte coordinates as unsigned, so
                                    // destinations 128 to 255 do not turn negative.
                                    travelX = eventData[4] & 0xff;
                                    travelY = eventData[5] & 0xff;
                                    travelPending = true;
                                    eventFinished = true;
                                    eventVisible = false;
                                    break eventBlock;
                                case 2:
                                    {
                                        // Alone the player uses pose 3 and animation 0; with a
                                        // partner, pose 1 and animation 13.
                                        int pose = 3;
                                        int animation = 0;
                                        if (hasPartner) {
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
                                                if (hasPartner && eventTicks == 65) {
                                                    screenDark = true;
                                                }
                                                addClockTime(0, 0, 9);
                                                // sleeping on until noon ends the day
                                                if (getTimeField(0L, 11) * 60 + getTimeField(0L, 12) >= 720) {
                                                    // Pins the clock to 12:00, dropping any overshoot
                                                    // from the last increment.
                                                    setClock((short) 12, (short) 0);
                                                    endEvent();
                                                    message = "";
                                                    dayEnded = true;
                                                    screenDark = false;
                                                    Person.passedMorning = false;
                                                    newDay = true;
                                                    outdoorsAllowed = true;
                                                    // Day-end reset: the day is restarted, the log is
                                                    // cleared, one day is used up and scene 28 is
                                                    // started with {1, 0}.
                                                    startNewDay();
                                                    dailyLog = new byte[9][38];
                                                    daysLeft--;
                                                    Person.dayActive = false;
                                                    startScene(28, new int[]{1, 0});
                                                }
                                            } else {
                                                // A rest that began in the afternoon ends at
                                                // eventEndTime instead of at noon.
                                                if (hasPartner && eventTicks == 65) {
                                                    screenDark = true;
                                                }
                                                if (gameTime >= eventEndTime) {
                                                    endEvent();
                                                    screenDark = false;
                                                    message = "";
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
                                    Person.canLeave = false;
                                    break;
                                case 6:
                                    // Scripted timeline read as eventTicks counts down: tick 65
                                    // first, then 57, 35 and finally 27, which switches the
                                    // player's animation to 1 or, without flag 16, to 4.
                                    if (!startEventAnimation()) {
                                        switch (eventTicks) {
                                            case 27:
                                                {
                                                    targetActor.setAnimation(0);
                                                    Person.people[Person.current].actor.setFlag(1, false);
                                                    int animation = 1;
                                                    if (!Person.people[Person.current].hasFlag(16)) {
                                                        animation += 3;
                                                    }
                                                    Person.people[Person.current].actor.setAnimation(animation);
                                                    break;
                                                }
                                            case 35:
                                                targetActor.setAnimation(3);
                                                break;
                                            case 57:
                                                targetActor.setAnimation(2);
                                                break;
                                            case 65:
                                                targetActor.setAnimation(1);
                                                Person.people[Person.current].actor.setFlag(1, true);
                                                break;
                                            default:
                                                // The end check runs on every tick that is not a
                                                // scripted tick, so the event ends at the first free
                                                // tick past eventEndTime.
                                                if (gameTime >= eventEndTime) {
                                                    endEvent();
                                                }
                                                break;
                                        }
                                    }
                                    break eventBlock;
                                case 8:
                                    // Setup runs only on the first tick: the menu cursor is reset,
                                    // menuActor is placed at 47, 165, and the event's counter is
                                    // raised once.
                                    if (startEventAnimation()) {
                                        if (eventId == 8) {
                                            Person.people[Person.current].actor.setFlag(1, true);
                                        }
                                        animating = true;
                                        message = "";
                                        cursorRow = 0;
                                        cursorColumn = 0;
                                        menuOpen = false;
                                        eventCounts[eventId]++;
                                        menuActor.x = 47;
                                        menuActor.y = 165;
                                        menuActor.setAnimation(7);
                                    }
                                    break eventBlock;
                                case 12:
                                    // Tick 65 applies the choice with true and tick 35 with false;
                                    // after the first tick eventHandled is always set.
                                    if (!startEventAnimation()) {
                                        eventHandled = true;
                                        if (eventTicks == 65) {
                                            applyChoice(true);
                                        } else if (eventTicks == 35) {
                                            applyChoice(false);
                                        }
                                        if (gameTime >= eventEndTime) {
                                            endEvent();
                                        }
                                        break eventBlock;
                                    }
                                    // On the first tick eventHandled is set only when there is no
                                    // partner.
                                    if (!hasPartner) {
                                        eventHandled = true;
                                    }
                                    break eventBlock;
                                case 13:
                                    // Rechecked every update tick; scene 20 starts only once the
                                    // requirement check returns false and canProceed allows it.
                                    if (!checkRequirement(0) && canProceed()) {
                                        startScene(20, args);
                                    }
                                    break eventBlock;
                                case 17:
                                    if (!checkRequirement(1)) {
                                        boolean shown = false;
                                        // Every stat below 45 queues its own message, and any
                                        // message blocks scene 21. Example: stats {50, 40, 60, 30}
                                        // queue messages for stats 1 and 3.
                                        for (int stat = 0; stat < 4; stat++) {
                                            if (stats[stat] < 45) {
                                                queueMessage(524480 + stat, 0);
                                                shown = true;
                                            }
                                        }
                                        if (shown) {
                                            showQueuedMessages();
                                        } else if (canProceed()) {
                                            startScene(21, args);
                                        }
                                    }
                                    break eventBlock;
                                case 22:
                                    if (!startEventAnimation()) {
                                        // Two scripted ticks: 65 first, then 8; every other tick
                                        // checks for the end.
                                        switch (eventTicks) {
                                            case 8:
                                                targetActor.setAnimation(0);
                                                Person.people[Person.current].actor.setFlag(1, false);
                                                break;
                                            case 65:
                                                targetActor.setAnimation(2);
                                                Person.people[Person.current].actor.setFlag(1, true);
                                                break;
                                            default:
                                                if (gameTime >= eventEndTime) {
                                                    endEvent();
                                                }
                                                break;
                                        }
                                    }
                                    break eventBlock;
                                case 24:
                                    if (!checkRequirement(2) && canProceed()) {
                                        startScene(22, args);
                                    }
                                    break eventBlock;
                                case 26:
                                case 27:
                                    // Events 26 and 27 share a script; 27 uses target animations 2
                                    // and 3, while 26 uses 0 and 1.
                                    if (!startEventAnimation()) {
                                        if (eventTicks == 65) {
                                            Person.people[Person.current].actor.setFlag(1, true);
                                            if (hasPartner) {
                                                partnerActor.setFlag(1, true);
                                            }
                                            targetActor.setAnimation(eventId == 27 ? 2 : 0);
                                            break eventBlock;
                                        }
                                        if (eventTicks == 20) {
                                            targetActor.setAnimation(eventId == 27 ? 3 : 1);
                                            break eventBlock;
                                        }
                                        // At the end, flag 1 is cleared on the player and the
                                        // partner before endEvent runs.
                                        if (gameTime >= eventEndTime) {
                                            Person.people[Person.current].actor.setFlag(1, false);
                                            if (hasPartner) {
                                                partnerActor.setFlag(1, false);
                                            }
                                            endEvent();
                                        }
                                        break eventBlock;
                                    }
                                    eventHandled = true;
                                    break eventBlock;
                                case 28:
                                    eventExit = true;
                                    eventFinished = true;
                                    break eventBlock;
                                default:
                                    break eventBlock;
                            }
                            // Generic ending for the cases that break out of the switch.
                            if (!startEventAnimation() && gameTime >= eventEndTime) {
                                endEvent();
                            }
                        }
                    } else if (pendingReturn) {
                        endEvent();
                        message = "";
                        pendingReturn = false;
                    } else if (!messageVisible) {
                        if (findPendingEvent(0) != -1) {
                            pendingEventIndex = 0;
                            startScene(13, args);
                            return;
                        }
                        closeEvent(true);
                    }
                }
                // While an event animation runs, the animations are updated and the rest of the
                // update is skipped.
                if (animating) {
                    updateAnimations();
                    return;
                }
            }
        } else if (eventType == 1) {
            // Paint: the lower stack level is drawn first, then the overlays.
            dispatchScreen(actionIndex - 1, actionStack[actionIndex - 1], 1, args);
            if (screenDark) {
                // -16777216 is 0xFF000000, whose low 24 bits give black for setColor; the ellipsis
                // is drawn at the centre of the 240 by 298 area.
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 240, 298);
                font.drawString(graphics, ". . .", 112, 149, 0, 20);
            } else if (animating) {
                // The player advances one frame per period rather than per paint, while the
                // partner below advances on every paint.
                animTimer -= frameDelta;
                if (animTimer <= 0) {
                    animTimer = (short) (12000 / (30 * timeScale));
                    Person.people[Person.current].actor.nextFrame();
                }
                if (hasPartner) {
                    partnerActor.nextFrame();
                    partnerActor.paint(graphics);
                    // Event 11 also paints the type 24 actors over the partner, and event 3 paints
                    // the first type 11 actor, the same kind that enter picks as targetActor.
                    if (eventId == 11) {
                        for (byte i = 0; i < actors.length; i++) {
                            if (actors[i].type == 24) {
                                actors[i].paint(graphics);
                            }
                        }
                    }
                }
                if (eventId == 3) {
                    for (byte i = 0; i < actors.length; i++) {
                        if (actors[i].type == 11) {
                            actors[i].paint(graphics);
                            break;
                        }
                    }
                }
            }
            if (actionIndex == actionStackPtr) {
                switch (eventId) {
                    case 8:
                        setMenuState(menuOpen, !menuOpen);
                        drawMenu();
                        if (!menuOpen) {
                            updateMenuClosed();
                            // Closed menu: a new press on bit 0x8000 or 0x20 opens the menu, as
                            // does 0x100100 when cursorRow is 2 and altKeys is set; otherwise
                            // 0x4000 leaves.
                            if ((keyState & ~prevKeys & 0x8000) == 0 && (keyState & ~prevKeys & 0x20) == 0
                                    && ((keyState & ~prevKeys & 0x100100) == 0 || cursorRow != 2 || !altKeys)) {
                                if ((keyState & ~prevKeys & 0x4000) != 0) {
                                    leaveMenu();
                                }
                            } else {
                                menuOpen = true;
                            }
                        } else {
                            updateMenuOpen();
                            // Open menu: a new press on 0x8000 or 0x20 leaves; 0x4000, or 0x20004
                            // when cursorColumn is 0 and altKeys is set, closes it again.
                            if ((keyState & ~prevKeys & 0x8000) == 0 && (keyState & ~prevKeys & 0x20) == 0) {
                                if ((keyState & ~prevKeys & 0x4000) != 0 && menuOpen || (keyState & ~prevKeys & 0x20004) != 0 && cursorColumn == 0 && altKeys) {
                                    menuOpen = false;
                                }
                            } else {
                                leaveMenu();
                            }
                        }
                        // menuActor advances one frame each time 100 units of frameDelta run out.
                        blinkTimer -= (long) frameDelta;
                        if (blinkTimer <= 0L) {
                            menuActor.nextFrame();
                            blinkTimer = 100L;
                        }
                        drawSoftKeys(font, 1, 0);
                        break;
                    default:
                        break;
                }
                if (messageVisible) {
                    // The panel starts closing only on a new key press, an empty message or
                    // skipChecks, and only once the stats have finished or the event failed, so it
                    // cannot be dismissed while the stats are still counting.
                    if (((keyState & ~prevKeys) != 0 || message == "" || skipChecks) && (statIndex == 4 || !canAfford || eventAborted || message == "" || skipChecks)) {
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
                            drawMessagePanel(240 - panelHeight);
                            return;
                        }
                        messageVisible = false;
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
                    drawMessagePanel(240 - panelHeight);
                    if (panelHeight >= 20) {
                        drawMessage();
                        return;
                    }
                }
            }
        } else {
            if (eventType == 2) {
                // Enter: every per-event flag and counter is reset. eventTicks 80 marks the first
                // tick for startAnimation, and the stat and panel timers start at 300 and 100.
                statsAnimating = true;
                messageOpening = true;
                eventStarted = true;
                eventFinished = false;
                afternoonStart = false;
                statSoundPlayed = false;
                fundsChecked = false;
                eventAborted = false;
                eventSkipped = false;
                pendingReturn = false;
                cursorRow = 0;
                cursorColumn = 0;
                statCounter = 0;
                statIndex = 0;
                firstMessage = true;
                eventTicks = 80;
                blinkTimer = 100L;
                panelTimer = 100;
                statTimer = 300;
                eventEndTime = 0L;
                statStep = 0;
                eventScore = 0;
                message = "";
                // Uses the timeScale left from the last update, because update sets it only after
                // enter.
                animTimer = (short) (12000 / (30 * timeScale));
                // Fresh arrays for each event: the stats are copied for comparison and the deltas
                // start at zero.
                savedStats = new short[4];
                statDeltas = new short[4];
                for (byte i = 0; i < 4; i++) {
                    savedStats[i] = stats[i];
                }
                eventId = eventData[0];
                // When eventData[1] is 1, eventData[2] is an index into actors; event 0 reads the
                // same byte as an item and event 1 reads bytes 3 to 5 as its destination.
                if (eventData[1] == 1) {
                    targetActor = actors[eventData[2]];
                }
                if (eventId == 3) {
                    for (byte i = 0; i < actors.length; i++) {
                        if (actors[i].type == 11) {
                            targetActor = actors[i];
                            break;
                        }
                    }
                }
                if (eventId == 3 || eventId == 27) {
                    // The remainder is -1, 0 or 1, so abs gives 0 or 1. Side 0 gives events 3 and
                    // 27 a fourth-stat effect (5 and 9) and no third; side 1 does the reverse (6
                    // and 8).
                    byte side = (byte) Math.abs(random.nextInt() % 2);
                    if (side == 0) {
                        fourthStatEffects[3] = 5;
                        thirdStatEffects[3] = 0;
                        fourthStatEffects[27] = 9;
                        thirdStatEffects[27] = 0;
                    } else {
                        fourthStatEffects[3] = 0;
                        thirdStatEffects[3] = 6;
                        fourthStatEffects[27] = 0;
                        thirdStatEffects[27] = 8;
                    }
                }
                interrupted = false;
                inEvent = true;
                redraw = true;
                // Recorded for the morning check on leave and the afternoon check in
                // startAnimation.
                eventStartTime = getMinutesOfDay();
                failSoundPlayed = false;
                return;
            }
            if (eventType == 3) {
                // The result is applied only when the event did not end through a finished path
                // such as refused funds or travel.
                if (!eventFinished) {
                    applyEventResult();
                }
                Person.people[Person.current].setBusy(false);
                eventActive = false;
                Person.people[Person.current].actor.setFlag(1, false);
                setEventMode(false);
                targetActor = null;
                savedStats = null;
                Person.people[Person.current].resetPose();
                inEvent = false;
                resting = false;
                if (hasPartner) {
                    // Partner flag 256 is set on leave but cleared again after event 2. skipChecks
                    // stays set after event 0.
                    partner.setFlag(256, true);
                    hasPartner = false;
                    if (eventId != 0) {
                        skipChecks = false;
                    }
                    if (eventId == 2) {
                        partner.setFlag(256, false);
                    }
                    partner = null;
                }
                // Reused here to hold the minute of the day at leave.
                eventEndTime = getMinutesOfDay();
                // the event ran past 6:00
                if (eventEndTime >= 360L && eventStartTime < 360 && eventStartTime != 0 && eventId != 2) {
                    Person.passedMorning = true;
                } else {
                    Person.passedMorning = false;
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
        statCounter = 0;
        // Event 19 flags the limit one repetition earlier than the general refusal below.
        if (eventId == 19 && eventCounts[eventId] >= 2) {
            Person.eventLimitReached = true;
        }
        if (eventCounts[eventId] > 2) {
            message = getText(393229);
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
                if (statDeltas[stat] == statMarkers[marker]) {
                    if (secondStatEffects[eventId] != 0 && stat == 1 && !secondShown) {
                        showStatChange(statNames[1], 1);
                        secondShown = true;
                        break;
                    }
                    if (firstStatEffects[eventId] != 0 && stat == 0 && !firstShown) {
                        showStatChange(statNames[0], 0);
                        firstShown = true;
                        break;
                    }
                    if (fourthStatEffects[eventId] != 0 && stat == 3 && !fourthShown) {
                        showStatChange(statNames[3], 3);
                        fourthShown = true;
                        break;
                    }
                    if (thirdStatEffects[eventId] != 0 && stat == 2 && !thirdShown) {
                        showStatChange(statNames[2], 2);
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
        if (message == "") {
            return;
        }
        fillPanel(43, 120, 144, 45, 18568, 6724044);
        drawBorder(43, 120, 144, 45, 2, 0);
        font.drawWrappedText(graphics, message, 115, 128, 140, 50, 12, 1);
        // Soft keys appear only after animateStats has set messageDone.
        if (messageDone) {
            drawSoftKeys(font, -1, 0);
        }
        if (canAfford && !eventAborted) {
            // On success, onMessageShown runs once per event, because enter sets firstMessage and
            // it is cleared here.
            if (firstMessage) {
                onMessageShown();
                firstMessage = false;
            }
            if (prepareStatChanges()) {
                animateStats();
            }
            return;
        }
        // A refused or aborted event plays sound 4 once instead of animating stats.
        if (!failSoundPlayed) {
            playSound(4, true);
            failSoundPlayed = true;
        }
    }

    // moves the current stat one step towards its target each time the timer runs out
    public final void animateStats() {
        // highlightedStat is reset every call and set again only on the step that changes a stat,
        // so a highlight lasts one frame. Example: a target of 3 takes three 300-unit timeouts to
        // step from 0 to 3, and the fourth moves on to the next stat. When statsAnimating is
        // false, each timeout skips straight to the next stat.
        statTimer -= frameDelta;
        highlightedStat = -10;
        if (statIndex == 4) {
            return;
        }
        short target = statDeltas[statIndex];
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
        setStat(statIndex, stats[statIndex] + amount);
        statStep += amount;
        highlightedStat = statIndex;
        if (!statSoundPlayed && amount > 0) {
            playSound(statIndex, true);
            statSoundPlayed = true;
        }
    }

    /**
     * Example: money 20 and a cost of -30 sum to -10, so the refusal text is set, the event is
     * marked finished, the panel opens and false is returned.
     */
    public final boolean checkFunds() {
        if (skipChecks) {
            return true;
        }
        if (money + eventCosts[eventId] < 0) {
            message = getText(393227);
            eventFinished = true;
            messageVisible = true;
            return false;
        }
        return true;
    }

    /**
     * Looks up the per-event target animation, player pose and player animation by eventId.
     */
    public final boolean startEventAnimation() {
        return startAnimation(actorAnimations[eventId], playerPoses[eventId], playerAnimations[eventId]);
    }

    // sets up the event animation on the first tick; returns false on every later tick
    public final boolean startAnimation(int actorAnimation, int pose, int animation) {
        // Event 16 pins the player's actor to 210, 185 on every call, not only the first.
        if (eventId == 16) {
            Person.people[Person.current].actor.y = 185;
            Person.people[Person.current].actor.x = 210;
        }
        if (eventTicks == 80) {
            if (actorAnimation != -1) {
                // The target's frames load only when they are missing.
                if (targetActor.frames == null) {
                    targetActor.load();
                }
                if (eventId == 27) {
                    targetActor.setFlag(32, true);
                }
                targetActor.setAnimation(actorAnimation);
            }
            Person.people[Person.current].setPose(pose);
            Person.people[Person.current].actor.x = playerPositions[eventId][0];
            Person.people[Person.current].actor.y = playerPositions[eventId][1];
            // The Person position before the event is saved, then replaced with the event
            // position, so the actor and the Person agree.
            savedPlayerX = Person.people[Person.current].x;
            savedPlayerY = Person.people[Person.current].y;
            Person.people[Person.current].x = playerPositions[eventId][0];
            Person.people[Person.current].y = playerPositions[eventId][1];
            if (eventId == 14) {
                setAltView(true);
            }
            // Pose 2 without flag 16 uses the animation three entries further on, as event 6 does
            // at tick 27.
            if (!Person.people[Person.current].hasFlag(16) && pose == 2) {
                animation += 3;
            }
            Person.people[Person.current].actor.setAnimation(animation);
            animating = true;
            // The end time is fixed on the first tick from the event's duration.
            eventEndTime = timeAfter(0, 0, eventDurations[eventId]);
            // A sleep started between noon and the end of the day is marked afternoon, so case 2
            // ends it at eventEndTime rather than at noon.
            if (eventStartTime < 1439 && eventStartTime > 720 && eventId == 2) {
                afternoonStart = true;
            }
            eventTicks--;
            Person.people[Person.current].actor.setFlag(1, false);
            // The partner's actor is built to match the player's current actor: the standing one,
            // the sitting one, or otherwise the partner's own.
            if (hasPartner) {
                if (Person.people[Person.current].actor == Person.people[Person.current].standActor) {
                    partnerActor = new Actor();
                    partnerActor.init(5740, null, null, null, partner.palette);
                } else if (Person.people[Person.current].actor == Person.people[Person.current].sitActor) {
                    int[] parts = {partner.hasFlag(16) ? 1049616 : 1050788, 5251484, 5252384};
                    partnerActor = new Actor();
                    partnerActor.init(1049372, parts, null, null, partner.palette);
                } else {
                    partnerActor = partner.createActor();
                }
                partnerActor.setFlag(1, false);
                partnerActor.x = partnerPositions[eventId][0];
                partnerActor.y = partnerPositions[eventId][1];
                switch (eventId) {
                    case 4:
                    case 5:
                    case 11:
                    case 15:
                    case 16:
                    case 18:
                        partnerActor.setFlag(32, true);
                        break;
                    default:
                        break;
                }
                if (eventId == 2) {
                    Person.people[Person.current].actor.x += 2;
                    Person.people[Person.current].actor.y -= 6;
                }
                // Adjusts the shared animation to the partner's flag 16 for pose 2. Example: a
                // player without the flag has +3 applied, and a partner with it gets -3, back to
                // the base entry.
                if (partner.hasFlag(16) && !Person.people[Person.current].hasFlag(16) && pose == 2) {
                    animation -= 3;
                } else if (!partner.hasFlag(16) && Person.people[Person.current].hasFlag(16) && pose == 2) {
                    animation += 3;
                }
                if (eventId == 3) {
                    partnerActor.setAnimation(7);
                } else {
                    partnerActor.setAnimation(animation);
                }
                // Flag 1 is set on the partner's own actor only when its id matches partnerId.
                if (partner.getId() == partnerId) {
                    partner.actor.setFlag(1, true);
                }
            }
            // The start sound plays on the first tick only, chosen by event id; events not listed
            // play none.
            switch (eventId) {
                case 2:
                    playSound(12, true);
                    break;
                case 3:
                    playSound(6, true);
                    break;
                case 18:
                case 20:
                    playSound(7, true);
                    break;
                case 25:
                    playSound(8, true);
                    break;
                default:
                    break;
            }
            return true;
        }
        // Every later call only counts down, which drives the tick-keyed scripts in update.
        eventTicks--;
        return false;
    }
}
