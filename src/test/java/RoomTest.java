import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The room (10): walking by keys and by touch, the room's edge, meeting a character (12), the exit
 * to the map (29 then 9) and travel to another location (11 then 10) with the clock moved on, and
 * what the room opens on top of itself (14, 30, the timed prompt).
 */
public class RoomTest {
    static Emu emu;

    @BeforeClass
    public static void boot() {
        emu = Emu.start();
        emu.toTitleList();
    }

    boolean roomReady(int location) {
        return emu.top() == 10 && emu.get("Engine", "roomObjects") != null
                && emu.getInt("Engine", "currentLocation") == location;
    }

    // Confirms page after page (at most 40 presses) until cond holds.
    void confirmUntil(String what, java.util.function.BooleanSupplier cond) {
        for (int i = 0; i < 40 && !cond.getAsBoolean(); i++) {
            emu.key(Emu.FIRE);
        }
        emu.waitFor(what, 3000, cond);
    }

    // Holds a key until cond holds (or timeoutMs passes), then releases it.
    void holdUntil(int key, long timeoutMs, java.util.function.BooleanSupplier cond) {
        emu.press(key);
        try {
            emu.waitFor("a walk", timeoutMs, cond);
        } finally {
            emu.release(key);
            Emu.sleep(200);
        }
    }

    @Test
    public void walkMeetLeaveAndTravel() {
        // Quick start: new game, no setup.
        emu.choose(0);
        emu.waitFor("the full-or-quick prompt", 5000, () -> emu.getInt("Engine", "titleState") == 3);
        emu.key(Emu.DOWN);
        emu.key(Emu.FIRE);
        emu.waitFor("the setup form", 5000, () -> emu.top() == 2);
        for (int i = 0; i < 10 && emu.top() == 2; i++) {
            emu.key(Emu.FIRE);
        }
        emu.waitFor("room 0 loaded by 11", 15000, () -> roomReady(0));
        int top = emu.getInt("Engine", "stackTop");
        assertEquals(7, ((int[]) emu.get("Engine", "screenStack"))[top - 1]);
        // Spawn cell (5, 5) of a room with origin (120, 60).
        assertEquals(120, emu.pos("posX"));
        assertEquals(100, emu.pos("posY"));

        // At 12:01 the story's first timed event (7) opens the player's own message: 12, then the
        // conversation 13 over it; reading it to the end returns to the room.
        emu.waitFor("the opening talk over the room", 10000, () -> emu.top() == 13);
        confirmUntil("back in the room", () -> emu.top() == 10);

        // Walking right moves the player right.
        emu.key(Emu.RIGHT, 500, 200);
        assertTrue("walked right", emu.pos("posX") > 120);
        assertEquals(100, emu.pos("posY"));

        // The room's right corner is at x 200: the player stops short of it and stays.
        emu.key(Emu.RIGHT, 3000, 200);
        int x = emu.pos("posX");
        emu.key(Emu.RIGHT, 1000, 200);
        assertEquals("stopped by the wall", x, emu.pos("posX"));
        assertTrue("inside the room", x < 200);

        // A tap walks towards the touched cell (command 23 of the room's full-screen region).
        emu.place(120, 100);
        emu.tap(80, 100);
        emu.waitFor("a walk to the tap", 5000, () -> emu.pos("posX") < 110);

        // A character stands at (120, 130): actor 1, or actor 6 when the player's type swapped
        // their places (handleInit). Walking down towards it offers a talk (kind 0).
        emu.place(120, 100);
        holdUntil(Emu.DOWN, 3000, () -> emu.kind() == 0);
        int who = ((byte[]) emu.get("Engine", "actionData"))[2];
        assertTrue("actor " + who, who == 1 || who == 6);
        emu.confirm("the conversation", () -> emu.top() == 13);
        emu.key(Emu.SOFT_RIGHT);
        confirmUntil("back in the room", () -> emu.top() == 10);

        // A door (kind 1) on the upper left edge leads to scene 1, onto its cell (3, 3);
        // scene 1's door leads back to cell (4, 3), beside the first door.
        emu.place(120, 80);
        holdUntil(Emu.LEFT, 3000, () -> emu.kind() == 1);
        emu.confirm("the loader", () -> !roomReady(0));
        emu.waitFor("scene 1 loaded by 11", 10000, () -> roomReady(1));
        assertEquals(120, emu.pos("posX"));
        assertEquals(84, emu.pos("posY"));
        holdUntil(Emu.UP, 3000, () -> emu.kind() == 1);
        emu.confirm("the loader", () -> !roomReady(1));
        emu.waitFor("room 0 loaded again", 10000, () -> roomReady(0));
        assertEquals(112, emu.pos("posX"));
        assertEquals(88, emu.pos("posY"));

        // The exit zone covers the top corner; walking up reaches it (kind 28).
        emu.place(120, 100);
        holdUntil(Emu.UP, 3000, () -> emu.kind() == 28);
        emu.confirm("the map", () -> emu.top() != 10);
        emu.waitFor("the map (29 then 9)", 5000, () -> emu.top() == 9);
        assertEquals(0, emu.getInt("Engine", "startLocation"));

        // Pick the next location on the map and travel there.
        emu.key(Emu.RIGHT);
        emu.waitFor("a target other than here", 3000,
                () -> ((byte[]) emu.get("Engine", "mapLocationIds"))[emu.getInt("Engine", "targetIndex")] != 0);
        // A tap on another place selects it (the origin of the distances stays), and a second
        // tap on its icon travels there.
        int origin = emu.getInt("Engine", "minimapLocation");
        int k = emu.getInt("Engine", "targetIndex") == 2 ? 3 : 2;
        int[] icons = (int[]) emu.get("Engine", "iconPositions");
        // The first tap lands on the place's fixed area (41, 91 for place 3), no other's icon.
        emu.tap(k == 2 ? 128 : 41, k == 2 ? 77 : 91);
        emu.waitFor("the tapped place selected", 3000, () -> emu.getInt("Engine", "targetIndex") == k
                && !(Boolean) emu.get("Engine", "routeChanged"));
        assertEquals(origin, emu.getInt("Engine", "minimapLocation"));
        int target = ((byte[]) emu.get("Engine", "mapLocationIds"))[k];
        int minutes = emu.getInt("Engine", "travelMinutes");
        assertTrue(minutes > 0);
        long before = (Long) emu.get("Engine", "currentTime");
        emu.tap(icons[2 * k] + 10, icons[2 * k + 1] + 10);
        emu.waitFor("room " + target + " loaded by 11", 10000, () -> roomReady(target));
        long moved = ((Long) emu.get("Engine", "currentTime") - before) / 60000L;
        assertTrue("clock moved " + moved + " for " + minutes, moved >= minutes && moved <= minutes + 2);

        // '*' opens the phone menu and closes it again.
        emu.key(Emu.STAR);
        emu.waitFor("the phone menu", 3000, () -> emu.top() == 14);
        emu.key(Emu.STAR);
        emu.waitFor("back in the room", 3000, () -> emu.top() == 10);

        // A new rank (promotionPending) opens the promotion screen, which clears it when it closes.
        emu.set("Engine", "promotionPending", true);
        emu.waitFor("the promotion screen", 3000, () -> emu.top() == 30);
        emu.serially(() -> emu.call("Engine", "popScreen", true));
        emu.waitFor("back in the room", 3000, () -> emu.top() == 10);
        assertFalse((Boolean) emu.get("Engine", "promotionPending"));

        // A timed prompt stops the clock while it shows, for about 2 seconds.
        emu.serially(() -> emu.call("Engine", "showPopup", 16));
        assertTrue((Boolean) emu.get("Engine", "clockStopped"));
        emu.waitFor("the prompt to end", 5000, () -> !(Boolean) emu.get("Engine", "clockStopped"));
        assertEquals(10, emu.top());
    }
}
