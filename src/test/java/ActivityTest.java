import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The activities of screen 12 whose spots are in rooms 2..6 (right corner: walk right from the
 * spawn; left corner: walk left), each played once to its end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivityTest {
    static Emu emu;
    static int money, stats;
    static long time;

    @BeforeClass
    public static void boot() {
        emu = Emu.start();
        emu.toRoom();
    }

    int stats() {
        short[] s = (short[]) emu.get("Engine", "scores");
        return s[0] + s[1] + s[2] + s[3];
    }

    long minutes() {
        return ((Long) emu.get("Engine", "currentTime") - time) / 60000L;
    }

    // Walks from the spawn with key onto the kind's spot and confirms until the screen is on top.
    void walkOnto(int kind, int key, int screen) {
        money = emu.getInt("Engine", "coinTotal");
        stats = stats();
        time = (Long) emu.get("Engine", "currentTime");
        emu.walkOnto(120, 100, key, kind);
        emu.confirm("screen " + screen, () -> emu.top() == screen);
    }

    // Through the exit (28) to the map (9); two taps on the room's icon travel there.
    void travel(int room) {
        walkOnto(28, Emu.UP, 9);
        byte[] ids = (byte[]) emu.get("Engine", "mapLocationIds");
        int k = 0;
        while (ids[k] != room) {
            k++;
        }
        int[] icons = (int[]) emu.get("Engine", "iconPositions");
        emu.tap(icons[2 * k] + 10, icons[2 * k + 1] + 10);
        emu.tap(icons[2 * k] + 10, icons[2 * k + 1] + 10);
        emu.waitFor("room " + room, 15000, () -> emu.top() == 10 && emu.getInt("Engine", "currentLocation") == room);
    }

    // Plays the kind to its end: its time spent, its price paid, a stat raised.
    void play(int kind, int key, boolean stays) {
        walkOnto(kind, key, 12);
        if (stays) {
            int y = emu.pos("posY");
            emu.key(Emu.UP, 500, 0);
            assertEquals("no walk away", y, emu.pos("posY"));
            assertEquals(12, emu.top());
        }
        for (int i = 0; i < 60 && emu.top() != 10; i++) {
            emu.key(Emu.FIRE, 100, 400);
        }
        emu.waitFor("the room", 3000, () -> emu.top() == 10);
        assertTrue(minutes() >= ((short[]) emu.get("Engine", "durationTable"))[kind]);
        assertEquals(money + ((short[]) emu.get("Engine", "coinValues"))[kind], emu.getInt("Engine", "coinTotal"));
        assertTrue(stats() > stats);
    }

    @Test
    public void a_kinds4and5() {
        travel(2);
        play(4, Emu.RIGHT, true);
        play(5, Emu.LEFT, true);
    }

    @Test
    public void b_kinds15and19() {
        travel(3);
        play(15, Emu.RIGHT, true);
        play(19, Emu.LEFT, true);
    }

    @Test
    public void c_kind6() {
        travel(4);
        play(6, Emu.RIGHT, false);
    }

    @Test
    public void c_kind8PicksALookAndSoftRightEndsIt() {
        walkOnto(8, Emu.LEFT, 12);
        byte hair = ((byte[]) emu.get("Actor", "spriteBytes"))[0];
        emu.waitFor("its time", 5000, () -> minutes() >= ((short[]) emu.get("Engine", "durationTable"))[8]);
        // The colour pickers' first slot takes its next option; soft right keeps the look.
        emu.key(Emu.RIGHT);
        emu.key(Emu.SOFT_RIGHT);
        emu.waitFor("the room", 3000, () -> emu.top() == 10);
        assertNotEquals(hair, ((byte[]) emu.get("Actor", "spriteBytes"))[0]);
    }

    @Test
    public void d_kinds12and22() {
        travel(5);
        play(12, Emu.RIGHT, false);
        play(22, Emu.LEFT, false);
    }

    @Test
    public void e_kinds26and27() {
        travel(6);
        play(26, Emu.RIGHT, false);
        play(27, Emu.LEFT, false);
    }
}
