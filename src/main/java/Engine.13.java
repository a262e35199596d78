/*
 * Drives a game's timed story logic and holds all of its shared state in static fields: stats
 * (scores, bestScores), per-slot progress (levelCosts, counters), a table of up to 80 timed events
 * (eventData, eventTimes) and a queue of up to 40 NPC messages. runAllEvents polls the event
 * table, and runEvent dispatches each due row on its id in column 0. Handlers usually remove their
 * own row, change stats or progress, queue messages or text entries, and schedule follow-up ids,
 * so each step of the story is a chain of events. Many handlers wait on shared state before they
 * fire: currentTime, the top of screenStack, lastSelected or activeSlot, and the count of unread
 * entries. The arrays such as eventData, scores and npcPositions must be allocated before any
 * scheduling or polling call.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine extends Canvas implements Runnable {
    /**
     * Used by runEvent id 3 to reach the instance method countChar.
     */
    public static Engine instance;
    public static boolean paused;
    public boolean dirty = false;
    public static int[] counters2 = new int[50];
    private static boolean upperCase;
    public static int frameDelta = 0;
    public Graphics graphics;
    public static Random random = new Random();
    private static long lastRepaintTime = 0;
    public int fpsMaxWidth = 0;
    public int count = 0;
    public static int cursor = 0;
    /**
     * Together with the next three tables, indexed by dayCounter (0 to 3); for example, day 1
     * gives threshold 30, modes 0 and slotOffset 3.
     */
    public static byte[] breakpoints = {0, 30, 65, 125};
    public static byte[] defaultThresholds = {0, 30, 65, 125};
    public static byte[] modes = {0, 0, 1, 2};
    public static byte[] slotOffset = {0, 3, 4, 5};
    public static String[] labelsA;
    public static byte[][] colorData;
    public static String[] dayNames;
    public static String[] menuLabels;
    private static byte[] itemValues;
    private static byte[] mapData3;
    private static String[] dialogTexts;
    private static byte[] levelBounds;
    private static String[] labels2;
    private static byte[] animData;
    public static long timer;
    private static String[] commands;
    private static String labelText;
    public static short[] valueTable;
    public static short[][] valueTables;
    /**
     * Compared against 40 by id 39 to choose between two message ids.
     */
    public static byte lives;
    /**
     * Indexes the four per-day tables above and picks text ids in ids 11, 12, 21 and 22; ids 18
     * and 20 increment it, so it must stay at 3 or below while those tables are read.
     */
    public static byte dayCounter;
    private static Image[] icons = new Image[4];
    public static boolean[] flags = new boolean[7];
    public static boolean optionEnabled;
    private static byte stateCode;
    public static boolean exitRequested;
    private static byte[] byteTable;
    private static byte[] keysB;
    private static Sprite menuPanel2;
    private static int phase;
    public static boolean isLocked;
    private static boolean blocked;
    private static int bannerTimer;
    private static boolean armed;
    private static boolean exitAfterDraw;
    /**
     * Set to three zero bytes by id 7.
     */
    public static byte[] pendingAction;
    public static int currentLocation;
    /**
     * A row in the event table runs only once currentTime reaches its entry in eventTimes.
     */
    public static long currentTime;
    /**
     * Holds 1 for each objective index that is done; id 30 reminders check it and drop themselves
     * without output once their index is set.
     */
    private static byte[] doneFlags;
    /**
     * Accumulated by id 44 and capped at 9999; id 40 tests it against 50.
     */
    private static short coinTotal;
    /**
     * One-shot marks per slot, so ids 12 and 45 queue the slot's pair of messages only the first
     * time.
     */
    private static byte[] eventFlagsD;
    private static byte coinCount;
    public static boolean hintRequested;
    public static byte activeSlot;
    public static byte failCount;
    public static byte colIndex;
    /**
     * Rows read elsewhere as text entries: column 2 holds the player's choice (-1 until chosen),
     * and columns 0 and 3 are tested when entries are marked or removed.
     */
    public static short[][] entryData;
    public static int entryCount;

    /**
     * Counts how many entries of levelBounds the slot's progress reaches and subtracts one, so
     * with ascending bounds it returns the index of the highest bound reached, or -1 when progress
     * is below all of them; with bounds 0, 30, 65 and progress 40 the result is 1.
     */
    private static final int levelOf(int slot) {
        int levelOf = -1;
        for (int n = 0; n < levelBounds.length; n++) {
            if (levelCosts[slot] >= levelBounds[n]) {
                levelOf++;
            }
        }
        return levelOf;
    }

    /**
     * Scans four consecutive slots, starting at 5 when the player actor has flag 16 and at 1
     * otherwise, and returns the first whose mapData3 entry equals roleId. A return of 0 means no
     * match, and callers such as id 12 store it as activeSlot unchanged.
     */
    private static final short findSlot(int roleId) {
        short checked = 0;
        short slot = (short) (Actor.actors[Actor.playerIndex].hasFlag(16) ? 5 : 1);
        while (checked < 4) {
            if (mapData3[slot] == roleId) {
                return slot;
            }
            checked++;
            slot++;
        }
        return 0;
    }

    /**
     * Same test as isAwaiting, but against activeSlot, the slot chosen by id 12.
     */
    private static final boolean isAwaitingCursor() {
        return screenStack[stackTop] == 13 && lastSelected == activeSlot;
    }

    /**
     * Handles one row of the event table. It returns at once if the table is empty or the row's
     * time has not come. Otherwise it switches on the id, with event[1] as a text or message id,
     * event[2] as a slot and event[3] on as further parameters. A handler that completes calls
     * removeTriggerAt. A handler whose condition is unmet leaves its row in place, so the next
     * poll tests it again.
     */
    public static final void runEvent(int index) {
        if (eventCountA == 0) {
            return;
        }
        // keep a reference: removeTriggerAt() may move another entry into this index
        short[] event = eventData[index];
        short eventId = event[0];
        short short1 = event[1];
        short slot = event[2];
        // A row whose time is still ahead is left untouched.
        if (currentTime < eventTimes[index]) {
            return;
        }
        // While blocked is set, every id except 0 and 39 to 43 is held back; the listed ids fall
        // through and run as usual.
        switch (eventId) {
            default:
            if (blocked) {
                return;
            }
            break;
            case 0:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                break;
        }
        switch (eventId) {
            case 0:
                // event[3] is a step index into animData. The byte at that step is the threshold
                // that both the slot's progress and the stat mapped to the slot must reach while
                // the slot is awaited. On success the row queues message `step` and re-arms itself
                // immediately for step + 1. The chain stops after the last step of animData.
                short step = event[3];
                byte npcId = animData[step];
                int read = levelCosts[slot];
                if (read >= npcId && scores[mapData3[slot]] >= npcId && isAwaiting(slot)) {
                    removeTriggerAt(index);
                    queueSimpleEvent((short) (0 + step), slot);
                    if (step < animData.length - 1) {
                        // The {-2, slot, step + 1} layout puts the next step back in column 3,
                        // where this case reads it.
                        scheduleEvent(0, currentTime, new short[] {-2, slot, (short) (step + 1)});
                    }
                }
                break;
            case 2:
                // Waits until no unread entries remain, then marks objective 0 and shows short1
                // unless it is -1.
                if (countUnreadSms() == 0) {
                    removeTriggerAt(index);
                    doneFlags[0] = 1;
                    if (short1 != -1) {
                        showMessage((int) (short1 & 0xFFFF));
                    }
                }
                break;
            case 3:
                if (countUnreadSms() == 0) {
                    removeTriggerAt(index);
                    // Fourteen ones are passed as the data for the new entry or scheduled message.
                    short[] fill = new short[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                    // Texts with at least two characters of code 92 become a stored entry through
                    // addSmsEntry; others are scheduled as a message.
                    if (instance.countChar(Engine.getText(short1), 92) >= 2) {
                        Engine.addSmsEntry((int) short1, (int) coinCount, (int) short1, -1, fill);
                    }
                    else {
                        Engine.scheduleEventWithData((int) short1, (int) coinCount, fill);
                    }
                    // Chains to the next text id (short1 + 1) until id 216 is reached, so
                    // consecutive texts are released one at a time, each after the unread count
                    // drops to zero.
                    if (short1 < 216) {
                        Engine.scheduleEvent(3, Engine.currentTime, (new short[] {(short) ((short) short1 + 1), (short) coinCount}));
                    }
                }
                break;
            case 5:
                // This row never removes itself. Every poll with no unread entries sets flags2[2],
                // which lifts the 94 cap in setProgress, and adds 1 to the progress of each slot 1
                // to 8, until 125 is reached.
                if (countUnreadSms() == 0) {
                    Engine.flags2[2] = 1;
                    for (int a = 1; a < 9; a = (short) (a + 1)) {
                        Engine.setProgress((int) a, (int) (Engine.levelCosts[a] + 1));
                    }
                }
                break;
            case 6:
                // Fires once, when due, passing its text and slot straight to triggerEvent.
                removeTriggerAt(index);
                Engine.triggerEvent((int) short1, (int) slot);
                break;
            case 7:
                removeTriggerAt(index);
                // Raises the sprite flag, queues the message and clears pendingAction before
                // putting the player actor into state 3.
                setSpritesFlag(true);
                queueSimpleEvent((int) short1, (int) slot);
                Engine.pendingAction = (new byte[] {0, 0, 0});
                Actor.actors[Actor.playerIndex].setState(3);
                break;
            case 8:
                // A recurring check that is never removed: event[3] holds the next progress
                // milestone, and the loop edits that value in place in the stored row. Once
                // scores[4] reaches it, a hint is requested and the milestone is raised past the
                // current score in steps of 14 while the average is 96..106, 15 at 110 or more,
                // and 12 otherwise (107..109 included). For example, average 50 with milestone 40
                // gives 52 after one step. Every step is positive, so the loop always ends.
                if (scores[4] >= event[3]) {
                    Engine.hintRequested = true;
                    while (scores[4] - event[3] >= 0) {
                        if (scores[4] >= 96 && scores[4] < 107) {
                            event[3] += 14;
                        }
                        else {
                            event[3] +=  (scores[4] >= 110 ? 15 : 12);
                        }
                    }
                }
                break;
            case 9:
                removeTriggerAt(index);
                // The text id is offset by dayCounter; the new entry is appended, so its index is
                // entryCount - 1, which id 10 then watches.
                Engine.addSmsEntry(524314 + Engine.dayCounter - 1, (int) Engine.coinCount, 524316, -1, (short[]) null);
                Engine.scheduleEvent(10, Engine.currentTime, (new short[] {-2, -1, (short) (Engine.entryCount - 1)}));
                break;
            case 10:
                // Waits until the player has made a choice on the entry, then hands the choice to
                // id 11 in column 3.
                short choice = Engine.entryData[event[3]][2];
                if (choice != -1) {
                    removeTriggerAt(index);
                    Engine.scheduleEvent(11, Engine.currentTime, (new short[] {-1, -1, choice}));
                }
                break;
            case 11:
                removeTriggerAt(index);
                int n;
                if (Engine.dayCounter == 3) {
                    // Because + binds tighter than &, the sum is computed first and then masked to
                    // its low 16 bits; day 3 uses a different base text id.
                    n = 524321 + (int) event[3] & 65535;
                }
                else {
                    n = 524317 + (int) event[3] & 65535;
                }
                // The message is windowed by the day's modes value and carries the day's
                // breakpoint as data.
                Engine.scheduleEventWithTarget(n, (int) Engine.coinCount, (int) modes[Engine.dayCounter], (new short[] {
                                        (short) breakpoints[Engine.dayCounter]}));
                // Arms the banner and restarts its timer from zero.
                Engine.armed = true;
                Engine.bannerTimer = 0;
                // Id 12 gets the choice in column 3 and uses it as the stat index to test.
                Engine.scheduleEvent(12, Engine.currentTime, (new short[] {-1, -1, (short) event[3]}));
                // Six reminders follow, at successive timeAt offsets. Each row is {30, text, -1,
                // objective index, choice, breakpoint}, so id 30 reads the objective index from
                // column 3 and forwards the choice and breakpoint as data. They stay silent once
                // doneFlags for that index is set.
                Engine.scheduleEvent(30, Engine.timeAt(0, 12, 0), (new short[] {
                                        (short)37, -1, (short) modes[Engine.dayCounter],
                                        (short) event[3],
                                        (short) breakpoints[Engine.dayCounter]}));
                Engine.scheduleEvent(30, Engine.timeAt(1, 0, 0), (new short[] {
                                        (short)37, -1, (short) modes[Engine.dayCounter],
                                        (short) event[3],
                                        (short) breakpoints[Engine.dayCounter]}));
                Engine.scheduleEvent(30, Engine.timeAt(1, 12, 0), (new short[] {
                                        (short)38, -1, (short) modes[Engine.dayCounter],
                                        (short) event[3],
                                        (short) breakpoints[Engine.dayCounter]}));
                Engine.scheduleEvent(30, Engine.timeAt(2, 0, 0), (new short[] {
                                        (short)38, -1, (short) modes[Engine.dayCounter],
                                        (short) event[3],
                                        (short) breakpoints[Engine.dayCounter]}));
                Engine.scheduleEvent(30, Engine.timeAt(2, 12, 0), (new short[] {
                                        (short)39, -1, (short) modes[Engine.dayCounter],
                                        (short) event[3],
                                        (short) breakpoints[Engine.dayCounter]}));
                Engine.scheduleEvent(30, Engine.timeAt(3, 0, 0), (new short[] {
                                        (short)39, -1, (short) modes[Engine.dayCounter],
                                        (short) event[3],
                                        (short) breakpoints[Engine.dayCounter]}));
                // Id 31 only removes itself when its time arrives.
                Engine.scheduleEvent(31, Engine.timeAt(4, 0, 0), (new short[] {43, -1, (short) modes[Engine.dayCounter]}));
                break;
            case 12:
                short second = event[3];
                // The stat chosen in id 11 must reach the day's threshold; the slot whose role
                // matches that stat then becomes activeSlot.
                if (scores[second] >= defaultThresholds[Engine.dayCounter]) {
                    removeTriggerAt(index);
                    Engine.activeSlot = (byte) findSlot(second);
                    // Marking this objective makes the reminders scheduled by id 11 drop
                    // themselves without output.
                    Engine.doneFlags[modes[Engine.dayCounter]] = 1;
                    if (524328 + Engine.dayCounter - 1 != -1) {
                        Engine.showMessage((int) (524328 + Engine.dayCounter - 1 & 0xFFFF));
                    }
                    if (Engine.eventFlagsD[Engine.activeSlot] != 1) {
                        Engine.eventFlagsD[Engine.activeSlot] = 1;
                        Engine.queueSimpleEvent(524450 + (int) Engine.activeSlot - 1, (int) Engine.activeSlot);
                        Engine.queueSimpleEvent(524475, (int) Engine.activeSlot);
                    }
                    // Schedules the follow-up message for the chosen slot, windowed by the day's
                    // slotOffset, then queues id 14 to watch that slot's progress, along with a
                    // second set of reminders on the slotOffset objective and a closing id 31.
                    Engine.scheduleEventWithTarget(524332 + Engine.dayCounter - 1, (int) Engine.coinCount, (int) slotOffset[Engine.dayCounter], (new short[] {
                                        (short) Engine.activeSlot,
                                        (short) Engine.activeSlot, (short) Engine.activeSlot,
                                        (short) defaultThresholds[Engine.dayCounter],
                                        (short) Engine.activeSlot}));
                    Engine.scheduleEvent(14, Engine.currentTime, (new short[] {-1, -1, (short) Engine.activeSlot}));
                    Engine.scheduleEvent(30, Engine.timeAt(0, 12, 0), (new short[] {
                                        (short)47, -1, (short) slotOffset[Engine.dayCounter],
                                        (short) Engine.activeSlot,
                                        (short) defaultThresholds[Engine.dayCounter]}));
                    Engine.scheduleEvent(30, Engine.timeAt(1, 0, 0), (new short[] {
                                        (short)47, -1, (short) slotOffset[Engine.dayCounter],
                                        (short) Engine.activeSlot,
                                        (short) defaultThresholds[Engine.dayCounter]}));
                    Engine.scheduleEvent(30, Engine.timeAt(1, 12, 0), (new short[] {
                                        (short)48, -1, (short) slotOffset[Engine.dayCounter],
                                        (short) Engine.activeSlot,
                                        (short) defaultThresholds[Engine.dayCounter]}));
                    Engine.scheduleEvent(30, Engine.timeAt(2, 0, 0), (new short[] {
                                        (short)48, -1, (short) slotOffset[Engine.dayCounter],
                                        (short) Engine.activeSlot,
                                        (short) defaultThresholds[Engine.dayCounter]}));
                    Engine.scheduleEvent(30, Engine.timeAt(2, 12, 0), (new short[] {
                                        (short)49, -1, (short) slotOffset[Engine.dayCounter],
                                        (short) Engine.activeSlot,
                                        (short) defaultThresholds[Engine.dayCounter]}));
                    Engine.scheduleEvent(30, Engine.timeAt(3, 0, 0), (new short[] {
                                        (short)49, -1, (short) slotOffset[Engine.dayCounter],
                                        (short) Engine.activeSlot,
                                        (short) defaultThresholds[Engine.dayCounter]}));
                    Engine.scheduleEvent(31, Engine.timeAt(4, 0, 0), (new short[] {51, -1, (short) slotOffset[Engine.dayCounter]}));
                }
                break;
            case 14:
                short short6 = event[3];
                // Needs the slot's progress at the day's threshold and no unread entries; it then
                // closes the day's slot objective and resets the miss counter and column index
                // used by id 24.
                if (levelCosts[short6] >= defaultThresholds[Engine.dayCounter] && countUnreadSms() == 0) {
                    removeTriggerAt(index);
                    Engine.doneFlags[slotOffset[Engine.dayCounter]] = 1;
                    Engine.showMessage(50);
                    Engine.failCount = 0;
                    Engine.colIndex = 0;
                    // Schedules id 26 only on days 0 to 2, since the per-day tables end at index
                    // 3.
                    if (Engine.dayCounter < 3) {
                        Engine.scheduleEvent(26, Engine.timeAt(0, 0, 2), (new short[] {-1, -1}));
                    }
                }
                break;
            case 17:
                removeTriggerAt(index);
                // event[2] carries the slot that id 22 passed in.
                Engine.scheduleEventWithTarget(524341, (int) slot, 6, (short[]) null);
                Engine.scheduleEvent(18, Engine.currentTime, (new short[] {-1, -1}));
                break;
            case 18:
                // Completes when stats 0 to 3 are all at least 45 and nothing is unread; it then
                // advances dayCounter and restarts the cycle through id 9.
                if (scores[1] >= 45 && scores[3] >= 45 && scores[2] >= 45 && scores[0] >= 45 && countUnreadSms() == 0) {
                    removeTriggerAt(index);
                    Engine.doneFlags[6] = 1;
                    Engine.showMessage(54);
                    Engine.flags2[1] = 1;
                    Engine.dayCounter++;
                    Engine.scheduleEvent(9, Engine.timeAt(0, 0, 10), (new short[] {-1, -1}));
                }
                break;
            case 19:
                removeTriggerAt(index);
                Engine.scheduleEventWithTarget(524343, (int) slot, 7, (short[]) null);
                Engine.scheduleEvent(20, Engine.currentTime, (new short[] {-1, -1}));
                break;
            case 20:
                boolean b = true;
                // Completes only when every slot 1 to 8 has progress of at least 48.
                for (int a2 = 1; a2 < 9; a2 = (short) (a2 + 1)) {
                    if (Engine.levelCosts[a2] < 48) {
                        b = false;
                        break;
                    }
                }
                if (b && countUnreadSms() == 0) {
                    removeTriggerAt(index);
                    Engine.doneFlags[7] = 1;
                    Engine.showMessage(56);
                    Engine.flags2[2] = 1;
                    Engine.dayCounter++;
                    Engine.scheduleEvent(9, Engine.timeAt(0, 0, 10), (new short[] {-1, -1}));
                }
                break;
            case 21:
                removeTriggerAt(index);
                // Day 1 and later days use different base text ids, offset by activeSlot.
                int n2 = (dayCounter == 1 ? 524402 : 524426) + (int) activeSlot - 1;
                Engine.addSmsEntry(n2, (int) activeSlot, 524409, -1, (short[]) null);
                Engine.scheduleEvent(22, Engine.currentTime, (new short[] {-2, -1, (short) (Engine.entryCount - 1)}));
                break;
            case 22:
                // After a choice, picks one of two text bases by choice and day, fires it for
                // activeSlot and lowers that slot's progress by 20 (setProgress stops it at 0). Id
                // 17 or 19 follows on day 1 or day 2.
                short choice2 = Engine.entryData[event[3]][2];
                if (choice2 != -1) {
                    removeTriggerAt(index);
                    int target;
                    switch (dayCounter) {
                        case 1:
                            target = choice2 == 0 ? 524410 : 524418;
                            break;
                        default:
                            target = choice2 == 0 ? 524434 : 524442;
                            break;
                    }
                    Engine.triggerEvent(target + Engine.activeSlot - 1, (int) Engine.activeSlot);
                    Engine.setProgress(Engine.activeSlot, (int) (Engine.levelCosts[Engine.activeSlot] - 20));
                    if (Engine.dayCounter == 1) {
                        Engine.scheduleEvent(17, Engine.currentTime, (new short[] {-1, Engine.activeSlot}));
                    }
                    else if (Engine.dayCounter == 2) {
                        Engine.scheduleEvent(19, Engine.currentTime, (new short[] {-1, Engine.activeSlot}));
                    }
                }
                break;
            case 23:
                removeTriggerAt(index);
                // Schedules text id event[3] + 1 for activeSlot, with column 8 (the required
                // score) as data.
                Engine.scheduleEventWithData((int) event[3] + 1, (int) Engine.activeSlot, (new short[] {(short) event[8]}));
                break;
            case 24:
                // Columns used here: 3 base text id, 4 stat index, 5 window and objective index, 6
                // location, 7 extra parameter, 8 required score. Being at the location flags the
                // active slot's actor with 256 on every poll.
                if (Engine.currentLocation == event[6]) {
                    Actor.actors[Engine.activeSlot].setFlag(256, true);
                }
                // First miss path: still awaiting later than toMillis(0,0,30) after the due time.
                // This check comes first, so the toMillis(0,5,0) path below runs only when the
                // cursor slot is not being awaited.
                if (Engine.currentTime > Engine.eventTimes[index] + toMillis(0, 0, 30) && Engine.isAwaitingCursor()) {
                    removeTriggerAt(index);
                    ++Engine.failCount;
                    // After two misses, unless colIndex is already 2, the attempt is dropped:
                    // colIndex advances, the miss count resets and id 26 is scheduled one
                    // dateOffset step later. Otherwise the attempt is retried.
                    if (Engine.failCount >= 2 && Engine.colIndex != 2) {
                        byte colIndex = (byte) Engine.colIndex;
                        Engine.colIndex = (byte) (colIndex + 1);
                        Engine.failCount = 0;
                        Engine.scheduleEvent(26, Engine.dateOffset(0, 1), (new short[] {-1, -1}));
                    }
                    else {
                        // The retry queues text event[3] + 5. The 64-bit dateTimeAt value is split
                        // into four 16-bit shorts, highest first, and followed by a required score
                        // raised to the current stat plus 10 and by dayOfWeek. Id 25 then re-arms
                        // the attempt with the same columns and the new target.
                        Engine.queueTimedEvent((int) event[3] + 5, (int) Engine.activeSlot,
                            (int) event[5], (short[]) (new short[] {
                                (short) (Engine.dateTimeAt(1, 18, 0) >>> 48 & 65535L),
                                (short) (Engine.dateTimeAt(1, 18, 0) >>> 32 & 65535L),
                                (short) (Engine.dateTimeAt(1, 18, 0) >>> 16 & 65535L),
                                (short) (Engine.dateTimeAt(1, 18, 0) & 65535L),
                                (short) (Engine.scores[event[4]] + 10),
                                Engine.dayOfWeek()}));
                        Engine.scheduleEvent(25, Engine.currentTime, (new short[] {
                                                    -1, -1,
                                                        event[3], event[4], event[5],
                                                        event[6],
                                                        event[7], (short) (Engine.scores[event[4]] + 10)}));
                    }
                }
                else if (Engine.currentTime > Engine.eventTimes[index] + toMillis(0, 5, 0)) {
                    removeTriggerAt(index);
                    ++Engine.failCount;
                    if (Engine.failCount >= 2 && Engine.colIndex != 2) {
                        byte colIndex2 = (byte) Engine.colIndex;
                        Engine.colIndex = (byte) (colIndex2 + 1);
                        Engine.failCount = 0;
                        Engine.scheduleEvent(26, Engine.dateOffset(0, 1), (new short[] {-1, -1}));
                    }
                    else {
                        // The timeout branch schedules text event[3] + 4 instead of queuing it,
                        // with the same packed data and the same re-arm through id 25.
                        Engine.scheduleEventWithTarget((int) event[3] + 4, (int) Engine.activeSlot,
                            (int) event[5], (short[]) (new short[] {
                                (short) (Engine.dateTimeAt(1, 18, 0) >>> 48 & 65535L),
                                (short) (Engine.dateTimeAt(1, 18, 0) >>> 32 & 65535L),
                                (short) (Engine.dateTimeAt(1, 18, 0) >>> 16 & 65535L),
                                (short) (Engine.dateTimeAt(1, 18, 0) & 65535L),
                                (short) (Engine.scores[event[4]] + 10),
                                Engine.dayOfWeek()}));
                        Engine.scheduleEvent(25, Engine.currentTime, (new short[] {
                                                    -1, -1,
                                                        event[3], event[4], event[5],
                                                        event[6],
                                                        event[7], (short) (Engine.scores[event[4]] + 10)}));
                    }
                }
                else if (Engine.currentLocation == event[6] && Engine.isAwaitingCursor()) {
                    removeTriggerAt(index);
                    // Success needs the stat to reach the required score. It marks the objective,
                    // queues the +2 text and message 524345 with column 7, schedules text +6
                    // through id 27 and sets isLocked.
                    if (Engine.scores[event[4]] >= event[8]) {
                        Engine.doneFlags[event[5]] = 1;
                        Engine.queueSimpleEvent((int) event[3] + 2, (int) Engine.activeSlot);
                        Engine.queueEvent(524345, (int) Engine.activeSlot,
                                          (short[]) new short[] {event[7]});
                        Engine.scheduleEvent(27, Engine.timeAt(0, 0, 15), (new short[] {
                                                    (short) ((int) event[3] + 6), -1}));
                        Engine.isLocked = true;
                        // Only the first success of day 1 also schedules id 6 with text 52.
                        if (Engine.dayCounter == 1 && Engine.colIndex == 0) {
                            Engine.scheduleEvent(6, Engine.dateOffset(0, 30), (new short[] {
                                                        52, (short) Engine.activeSlot}));
                        }
                        byte colIndex3 = (byte) Engine.colIndex;
                        Engine.colIndex = (byte) (colIndex3 + 1);
                        // After the third success (colIndex past 2), id 21 starts the choice step
                        // and both Actor freeze times are cleared; otherwise the miss count resets
                        // and id 26 follows.
                        if (Engine.colIndex > 2) {
                            Engine.scheduleEvent(21, Engine.dateOffset(0, 30), (new short[] {-1, -1}));
                            Actor.freezeEnd = 0L;
                            Actor.freezeStart = 0L;
                        }
                        else {
                            Engine.failCount = 0;
                            Engine.scheduleEvent(26, Engine.dateOffset(0, 1), (new short[] {-1, -1}));
                        }
                    }
                    else {
                        ++Engine.failCount;
                        if (Engine.failCount >= 2 && Engine.colIndex != 2) {
                            // Before giving up on this attempt, removes the most recent entry
                            // whose column 3 is not -1.
                            for (int a3 = Engine.entryCount - 1; a3 >= 0; --a3) {
                                if (Engine.entryData[a3][3] != -1) {
                                    Engine.removeSmsAt(a3);
                                    break;
                                }
                            }
                            byte colIndex4 = (byte) Engine.colIndex;
                            Engine.colIndex = (byte) (colIndex4 + 1);
                            Engine.failCount = 0;
                            Engine.scheduleEvent(26, Engine.dateOffset(0, 1), (new short[] {-1, -1}));
                        }
                        else {
                            // An arrival below the required score retries with text event[3] + 3
                            // and a target of the current stat plus 10.
                            Engine.queueTimedEvent((int) event[3] + 3, (int) Engine.activeSlot,
                                (int) event[5], (short[]) (new short[] {
                                    (short) (Engine.dateTimeAt(1, 18, 0) >>> 48 & 65535L),
                                    (short) (Engine.dateTimeAt(1, 18, 0) >>> 32 & 65535L),
                                    (short) (Engine.dateTimeAt(1, 18, 0) >>> 16 & 65535L),
                                    (short) (Engine.dateTimeAt(1, 18, 0) & 65535L),
                                    (short) (Engine.scores[event[4]] + 10),
                                    Engine.dayOfWeek()}));
                            Engine.scheduleEvent(25, Engine.currentTime, (new short[] {
                                                        -1, -1,
                                                            event[3], event[4], event[5],
                                                            event[6],
                                                            event[7], (short) (Engine.scores[event[4]] + 10)}));
                        }
                    }
                }
                break;
            case 25:
                removeTriggerAt(index);
                // Re-arms the attempt as an id 24 row at dateTimeAt(1,18,0) and an id 23 row at
                // dateTimeAt(1,14,0), both carrying columns 3 to 8 unchanged, then calls
                // setupTimers.
                Engine.scheduleEvent(24, Engine.dateTimeAt(1, 18, 0), (new short[] {
                                            -1, -1,
                                                event[3], event[4], event[5], event[6],
                                                event[7], event[8]}));
                Engine.scheduleEvent(23, Engine.dateTimeAt(1, 14, 0), (new short[] {
                                            -1, -1,
                                                event[3], event[4], event[5], event[6],
                                                event[7], event[8]}));
                Engine.setupTimers();
                break;
            case 26:
                removeTriggerAt(index);
                Engine.resetPending();
                break;
            case 27:
                // When the cursor slot is awaited, the text is queued. Once the row is more than
                // toMillis(0,2,0) past due, it is triggered instead. Either way the slot gains 10
                // progress.
                if (isAwaitingCursor()) {
                    removeTriggerAt(index);
                    Engine.queueSimpleEvent((int) short1, (int) Engine.activeSlot);
                    Engine.setProgress(Engine.activeSlot, (int) (Engine.levelCosts[Engine.activeSlot] + 10));
                }
                else if (Engine.currentTime > Engine.eventTimes[index] + toMillis(0, 2, 0)) {
                    removeTriggerAt(index);
                    Engine.triggerEvent((int) short1, (int) Engine.activeSlot);
                    Engine.setProgress(Engine.activeSlot, (int) (Engine.levelCosts[Engine.activeSlot] + 10));
                }
                break;
            case 30:
                int second2 = event[3];
                // Reminders wait while screen 13 is on top, and are dropped without output if
                // their objective, in column 3, is already done; columns 4 on are forwarded as the
                // message data.
                if (screenStack[stackTop] != 13) {
                    removeTriggerAt(index);
                    if (doneFlags[second2] == 0) {
                        short[] array = new short[event.length - 4];
                        System.arraycopy(event, 4, (short[]) array, 0, array.length);
                        Engine.scheduleEventWithData((int) short1, (int) Engine.coinCount, (short[]) array);
                    }
                }
                break;
            case 31:
                removeTriggerAt(index);
                break;
            case 32:
                removeTriggerAt(index);
                // Starts a chain: id 33 waits for the player to reach the coin actor's tile, and a
                // reminder on objective 12 is set for dateTimeAt(1,12,0).
                Engine.scheduleEventWithTarget(524302, (int) Engine.coinCount, 12, (short[]) null);
                Engine.scheduleEvent(33, Engine.currentTime, (new short[] {-1, -1}));
                Engine.scheduleEvent(30, Engine.dateTimeAt(1, 12, 0), (new short[] {15, -1, 12}));
                break;
            case 33:
                if (Actor.actors[Engine.coinCount].matchesTile(Engine.currentLocation)) {
                    removeTriggerAt(index);
                    doneFlags[12] = 1;
                    showMessage(16);
                }
                break;
            case 34:
                // Needs the coin slot's progress at 28 or more; it then closes objective 13, sets
                // flags2[0] and moves on to id 35.
                if (levelCosts[Engine.coinCount] >= 28) {
                    removeTriggerAt(index);
                    queueSimpleEvent(21, (int) Engine.coinCount);
                    doneFlags[13] = 1;
                    showMessage(20);
                    flags2[0] = (byte) 1;
                    scheduleEvent(35, Engine.currentTime, (new short[] {-1, -1}));
                }
                break;
            case 35:
                // Waits until screen 12 is on top while stateCode is 13, then restarts the cycle
                // through id 9.
                if (screenStack[stackTop] == 12) {
                    if (stateCode == 13) {
                        removeTriggerAt(index);
                        scheduleEvent(9, currentTime, (new short[] {-1, -1}));
                    }
                }
                break;
            case 39:
                if (isAwaiting(coinCount)) {
                    removeTriggerAt(index);
                    // Message choice depends on whether lives is exactly 40; message 524475
                    // follows in both cases.
                    queueSimpleEvent((lives == 40 ? 524305 : 524306), (int) coinCount);
                    queueSimpleEvent(524475, (int) coinCount);
                }
                break;
            case 40:
                // Fires once coinTotal is below 50, adding a second message when the coin slot's
                // progress is at most 28.
                if (coinTotal < 50) {
                    removeTriggerAt(index);
                    queueSimpleEvent(524311, 0);
                    if (levelCosts[Engine.coinCount] <= 28) {
                        queueSimpleEvent(524313, 0);
                    }
                }
                break;
            case 41:
                // Needs the coin slot awaited, phase 6 and menuPanel2 at sequence 38; id 622 needs
                // sequence 39 and uses lastSelected as the NPC.
                if (Engine.isAwaiting(Engine.coinCount) && Engine.phase == 6 && Engine.menuPanel2.sequence == 38) {
                    removeTriggerAt(index);
                    Engine.queueTimedEvent(524307, (int) Engine.coinCount, 13, (short[]) null);
                    Engine.scheduleEvent(34, Engine.currentTime, (new short[] {-1, -1}));
                }
                break;
            case 42:
                if (phase == 6 && menuPanel2.sequence == 39) {
                    removeTriggerAt(index);
                    queueSimpleEvent(22, (int) lastSelected);
                }
                break;
            case 43:
                // Fires only with screen 12 on top, exitRequested set and stateCode outside the
                // listed values.
                if (screenStack[stackTop] == 12 && stateCode != 2 && stateCode != 28 && stateCode != 0 && stateCode != 13 &&
                        stateCode != 17 && stateCode != 24 && stateCode != 7 && stateCode != 8 && stateCode != 1 && exitRequested) {
                    removeTriggerAt(index);
                    queueSimpleEvent(524301, 0);
                }
                break;
            case 44:
                // Column 3 is read before the row is removed, then added to coinTotal, which is
                // capped at 9999.
                short short2 = event[3];
                removeTriggerAt(index);
                triggerEvent((int) short1, (int) coinCount);
                coinTotal = (short) (coinTotal + short2);
                if (coinTotal > 9999) {
                    coinTotal = 9999;
                }
                break;
            case 45:
                // Once the stat mapped to the slot reaches 30, queues the slot's two one-shot
                // messages if eventFlagsD has not yet marked them.
                if (scores[mapData3[slot]] >= 30) {
                    removeTriggerAt(index);
                    if (eventFlagsD[slot] != 1) {
                        eventFlagsD[slot] = 1;
                        queueSimpleEvent(524450 + (int) slot - 1, (int) slot);
                        queueSimpleEvent(524475, (int) slot);
                    }
                }
                break;
            case 48:
                // Prints the choice, then waits for it. Choice 1 sets exitAfterDraw. Pending
                // reminders and ids 12 and 14 are cancelled. Active entries with a set column 3
                // whose column 0 is not 2 are removed, walking down from countActiveSms to 1. Any
                // exception from saveGame(1) is caught and ignored, so the row still completes.
                short event9 = entryData[event[3]][2];
                System.out.println(new StringBuffer().append("Win_Game_Input:").append((int) event9).toString());
                if (event9 != -1) {
                    removeTriggerAt(index);
                    if (event9 == 1) {
                        exitAfterDraw = true;
                    }
                    cancelEvents(30);
                    cancelEvents(12);
                    cancelEvents(14);
                    for (int a4 = countActiveSms(); a4 > 0; --a4) {
                        if ((int) entryData[getSmsIndexAt(a4)][3] != -1 && (int) entryData[getSmsIndexAt(a4)][0] != 2) {
                            removeSmsAt(a4);
                        }
                    }
                    try {
                        saveGame(1);
                    }
                    catch (Exception ex) {}
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes every row with the given id by moving the last row into the freed index. The scan
     * runs downward, so the row moved in comes from an index already checked and known not to
     * match; no row is skipped.
     */
    public static final void cancelEvents(int eventId) {
        int i = eventCountA;
        while (--i >= 0) {
            if (eventData[i][0] == eventId) {
                eventData[i] = eventData[--eventCountA];
                eventTimes[i] = eventTimes[eventCountA];
            }
        }
    }

    /**
     * Walks from the last row down. Rows that handlers append during this pass land at indices at
     * or above the starting count, so they first run on the next call.
     */
    public static final void runAllEvents() {
        int n = eventCountA;
        while (--n >= 0) {
            runEvent(n);
        }
    }

    /**
     * Queues the message and also schedules it. The entry that scheduling appended (index
     * entryCount - 1) has its column 0 changed from 0 to 1, so entryCount must be at least one
     * after the call.
     */
    public static final void queueTimedEvent(int eventId, int type, int window, short[] data) {
        queueEvent(eventId, type, data);
        Engine.scheduleEventWithTarget(eventId, type, window, data);
        if (entryData[entryCount - 1][0] == 0) {
            entryData[entryCount - 1][0] = 1;
        }
    }

}
