import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The conversation's wheel (13) and the story's timed events. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogTest {
    static Emu emu;

    @BeforeClass
    public static void boot() {
        emu = Emu.start();
        emu.toRoom();
    }

    byte[] action() {
        return (byte[]) emu.get("Engine", "actionData");
    }

    @Test
    public void a0_aRefusedTalkShowsItsMessageAndLeavesThePlayerFree() {
        // With the favoured stat below the day's threshold the special character refuses.
        emu.serially(() -> ((short[]) emu.get("Engine", "scores"))[((byte[]) emu.get("Engine", "slotRoles"))[emu.getInt("Engine", "firstSlot")]] = 0);
        emu.place(120, 100);
        emu.press(Emu.DOWN);
        emu.waitFor("a character to talk to", 3000, () -> action() != null && action()[0] == 0 && action()[2] != 0);
        emu.release(Emu.DOWN);
        int x = emu.pos("posX"), y = emu.pos("posY");
        emu.confirm("the refusal", () -> emu.top() == 13);
        emu.waitFor("the refusal, read as the player's own message", 3000, () -> emu.getInt("Engine", "lastSelected") == 0);
        for (int i = 0; i < 40 && emu.top() != 10; i++) {
            emu.key(Emu.FIRE);
        }
        emu.waitFor("the room", 3000, () -> emu.top() == 10);
        assertEquals(x, emu.pos("posX"));
        assertEquals(y, emu.pos("posY"));
        emu.key(Emu.UP, 500, 200);
        assertTrue("walks again", emu.pos("posY") < y);
    }

    @Test
    public void a_aGiftInTheWheelCostsItsMoneyAndRaisesFriendship() {
        // The character stands below the player's starting cell. The story's special character
        // talks only once the stat it favours reaches the day's threshold (30 on day 1).
        emu.serially(() -> {
            byte stat = ((byte[]) emu.get("Engine", "slotRoles"))[emu.getInt("Engine", "firstSlot")];
            ((short[]) emu.get("Engine", "scores"))[stat] = 30;
        });
        emu.place(120, 100);
        emu.press(Emu.DOWN);
        emu.waitFor("a character to talk to", 3000, () -> action() != null && action()[0] == 0 && action()[2] != 0);
        emu.release(Emu.DOWN);
        int who = action()[2];
        emu.confirm("the conversation", () -> emu.top() == 13);
        for (int i = 0; i < 40 && emu.getInt("Engine", "dialogState") != 3; i++) {
            emu.key(Emu.FIRE);
        }
        emu.waitFor("the wheel", 3000, () -> emu.getInt("Engine", "dialogState") == 3);
        int money = emu.getInt("Engine", "coinTotal");
        int friendship = ((byte[]) emu.get("Engine", "friendshipLevels"))[who];
        // The root's first option opens the first gifts; its first gift is given.
        emu.key(Emu.FIRE);
        emu.waitFor("the gifts", 3000, () -> emu.getInt("Engine", "dialogState") == 3
                && ((byte[]) ((java.util.Stack<?>) emu.get("Engine", "snapshots")).peek())[0] == 0);
        emu.key(Emu.FIRE);
        emu.waitFor("the gift's price paid", 5000, () -> emu.getInt("Engine", "coinTotal") == money - 5);
        emu.waitFor("friendship raised", 5000, () -> ((byte[]) emu.get("Engine", "friendshipLevels"))[who] > friendship);
        // The reaction may bring new lines (story event 41): they are read, then the wheel left.
        for (int i = 0; i < 20 && emu.top() != 10; i++) {
            emu.key(emu.getInt("Engine", "dialogState") == 1 ? Emu.FIRE : Emu.SOFT_RIGHT);
        }
        emu.waitFor("the room", 3000, () -> emu.top() == 10);
    }

    @Test
    public void b_aScheduledEventFiresAtItsTimeAndLeavesItsMessageInTheInbox() {
        int entries = emu.getInt("Engine", "entryCount");
        long[] due = new long[1];
        emu.serially(() -> {
            due[0] = (Long) emu.get("Engine", "currentTime") + 2 * 60000L;
            emu.call("Engine", "scheduleEvent", 6, due[0], new short[] { 5, 1 });
        });
        Emu.sleep(500);
        assertEquals(entries, emu.getInt("Engine", "entryCount"));
        emu.waitFor("the message", 20000, () -> emu.getInt("Engine", "entryCount") == entries + 1);
        assertTrue((Long) emu.get("Engine", "currentTime") >= due[0]);
        short[] message = ((short[][]) emu.get("Engine", "smsMessages"))[entries];
        assertEquals(5, message[0]);
        assertEquals(1, message[1]);
        emu.key(Emu.STAR);
        emu.waitFor("the phone menu", 3000, () -> emu.top() == 14);
        emu.key(Emu.FIRE);
        emu.waitFor("the inbox", 3000, () -> emu.top() == 15);
    }

    @Test
    public void c_anActivitySpendsItsTimeAndMoneyAndRaisesItsStat() {
        for (int i = 0; i < 3 && emu.top() != 10; i++) {
            emu.key(Emu.SOFT_RIGHT);
        }
        emu.waitFor("the room", 3000, () -> emu.top() == 10);
        // Activity 7 (one hour, costs 5, stat 0 + 4) has its spot in room 0's right corner.
        emu.walkOnto(120, 100, Emu.RIGHT, 7);
        int money = emu.getInt("Engine", "coinTotal");
        int stat = ((short[]) emu.get("Engine", "scores"))[0];
        long time = (Long) emu.get("Engine", "currentTime");
        emu.confirm("the activity", () -> emu.top() == 12);
        for (int i = 0; i < 60 && emu.top() != 10; i++) {
            emu.key(Emu.FIRE, 100, 400);
        }
        emu.waitFor("the room", 3000, () -> emu.top() == 10);
        assertEquals(money - 5, emu.getInt("Engine", "coinTotal"));
        assertTrue(((short[]) emu.get("Engine", "scores"))[0] > stat);
        assertTrue((Long) emu.get("Engine", "currentTime") - time >= 60 * 60000L);
    }

    @Test
    public void c_bThePositiveReactionToTheGiftSentTheQuestionMessage() {
        // Story event 41 fired in the gift's positive reaction (a_): message 524307 is in the inbox.
        assertTrue(emu.entry(524307) >= 0);
        // With friendship at 28, event 34 unlocks the lock dial's activity and waits for it (35).
        emu.serially(() -> ((byte[]) emu.get("Engine", "friendshipLevels"))[emu.getInt("Engine", "firstSlot")] = 30);
        emu.waitFor("event 34", 5000, () -> ((byte[]) emu.get("Engine", "storyGates"))[0] == 1);
    }

    @Test
    public void d_theStorysLockDialOpensFromItsActivityAndPaysItsScore() {
        int[] dial = { Emu.RIGHT, Emu.UP, Emu.LEFT, Emu.DOWN };
        int money = emu.getInt("Engine", "coinTotal");
        long time = (Long) emu.get("Engine", "currentTime");
        // Activity 13 opens the lock dial (20) once the story has unlocked it (flag 0).
        openActivity(0, 120, 100, Emu.LEFT, 13, 20);
        emu.key(Emu.FIRE);
        // In the story the difficulty is 1, so the first pattern has four values.
        emu.waitFor("the pattern taken back", 10000, () -> emu.getInt("Engine", "lockState") == 5);
        for (byte v : (byte[]) emu.get("Engine", "targetPattern")) {
            emu.key(dial[v]);
        }
        emu.waitFor("a right pattern", 5000, () -> emu.getInt("Engine", "lockState") == 6);
        emu.key(Emu.SOFT_RIGHT);
        for (int i = 0; i < 20 && emu.top() != 10; i++) {
            emu.key(Emu.FIRE, 100, 400);
        }
        emu.waitFor("the room", 3000, () -> emu.top() == 10);
        assertEquals(16, emu.getInt("Engine", "bestScore"));
        assertEquals(money + 16, emu.getInt("Engine", "coinTotal"));
        // Played through, it charges the activity's duration in minutes.
        assertTrue((Long) emu.get("Engine", "currentTime") - time >= ((short[]) emu.get("Engine", "durationTable"))[13] * 60000L);
    }

    @Test
    public void e_theQuestionIsAnsweredInTheReaderAndItsFollowUpArrives() {
        // The lock dial's activity (d_) let event 35 go on to 9: the question (524314 on day 1).
        int question = 524314 + emu.getInt("Engine", "dayCounter") - 1;
        emu.waitFor("the question", 5000, () -> emu.entry(question) >= 0);
        emu.openMessage(question);
        // Letter A answers; events 10 and 11 then send the follow-up for answer 0 (524317).
        emu.key(Emu.FIRE);
        emu.waitFor("the room", 3000, () -> emu.top() == 10);
        emu.waitFor("the follow-up", 5000, () -> emu.entry(524317) >= 0);
    }

    @Test
    public void e_theStorysKeyTimingGameOpensFromItsActivityAndPaysItsScore() {
        int money = emu.getInt("Engine", "coinTotal");
        long time = (Long) emu.get("Engine", "currentTime");
        // Activity 24 opens the key-timing game (22) once the story has unlocked it (flag 2).
        openActivity(2, 144, 100, Emu.UP, 24, 22);
        emu.key(Emu.FIRE);
        emu.waitFor("play", 5000, () -> emu.getInt("Engine", "gameState") == 3);
        MiniGameTest.hitARedRow(emu);
        // Three misses end the round as its clock would.
        for (int i = 0; i < 10 && emu.getInt("Engine", "gameState") != 4; i++) {
            emu.key('0', 100, 400);
        }
        // The result panel shows the hits times the points per hit; 5 goes on.
        emu.waitFor("the result", 5000, () -> emu.getInt("Engine", "gameState") == 4);
        for (int i = 0; i < 20 && emu.top() != 10; i++) {
            emu.key(emu.top() == 22 ? '5' : Emu.FIRE, 100, 400);
        }
        emu.waitFor("the room", 3000, () -> emu.top() == 10);
        int payout = ((short[]) emu.get("Engine", "scores"))[4];
        assertEquals(payout, emu.getInt("Engine", "bestScore"));
        assertEquals(money + payout, emu.getInt("Engine", "coinTotal"));
        // Played through, it charges the activity's duration in minutes (tickTurn reads gameOver).
        assertTrue((Boolean) emu.get("Engine", "gameOver"));
        assertTrue((Long) emu.get("Engine", "currentTime") - time >= ((short[]) emu.get("Engine", "durationTable"))[24] * 60000L);
        // Left at its intro, it charges nothing.
        openActivity(2, 144, 100, Emu.UP, 24, 22);
        for (int i = 0; i < 20 && emu.top() != 10; i++) {
            emu.key(emu.top() == 22 ? Emu.SOFT_RIGHT : Emu.FIRE, 100, 400);
        }
        emu.waitFor("the room", 3000, () -> emu.top() == 10);
        assertFalse((Boolean) emu.get("Engine", "gameOver"));
        assertEquals(money + payout, emu.getInt("Engine", "coinTotal"));
    }

    @Test
    public void f_anAcceptedInvitationTravelsToItsPlace() {
        emu.place(120, 100);
        emu.press(Emu.DOWN);
        emu.waitFor("a character to talk to", 3000, () -> action() != null && action()[0] == 0 && action()[2] != 0);
        emu.release(Emu.DOWN);
        int who = action()[2];
        emu.serially(() -> {
            ((byte[]) emu.get("Engine", "friendshipLevels"))[who] = 100;
            ((short[]) emu.get("Engine", "scores"))[((byte[]) emu.get("Engine", "slotRoles"))[who]] = 100;
        });
        emu.confirm("the conversation", () -> emu.top() == 13);
        for (int i = 0; i < 40 && emu.getInt("Engine", "dialogState") != 3; i++) {
            emu.key(Emu.FIRE);
        }
        // Root 63 (places), then 29: the second place's invitations (location 2); 42 invites there.
        emu.wheel(63);
        emu.wheel(29);
        emu.wheel(42);
        emu.waitFor("the loader (11)", 10000, () -> emu.top() == 11);
        emu.waitFor("location 2 loaded, with the companion", 15000, () -> emu.top() == 10
                && emu.getInt("Engine", "currentLocation") == 2 && emu.get("Engine", "partnerActor") != null);
    }

    // Unlocks the story flag, walks from (x, y) with key onto the activity's spot and confirms
    // until its screen is on top.
    void openActivity(int flag, int x, int y, int key, int activity, int screen) {
        emu.serially(() -> ((byte[]) emu.get("Engine", "storyGates"))[flag] = 1);
        emu.walkOnto(x, y, key, activity);
        emu.panelShowsDuration(activity);
        emu.confirm("screen " + screen, () -> emu.top() == screen);
    }
}
