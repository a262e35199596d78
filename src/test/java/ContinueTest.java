/*
 * Saves a quick new game, then changes its clock, money and place so that only a real restore can
 * bring them back; the title's Continue entry (code 1) must then load the saved values.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Continue: a saved game comes back with its date, money and place through 31, the clock and the room. */
public class ContinueTest {
    static Emu emu;

    @BeforeClass
    public static void boot() {
        emu = Emu.start();
        emu.toTitleList();
    }

    @Test
    public void continueRestoresTheSavedDateMoneyAndPlace() {
        emu.newQuickGame();
        long[] saved = new long[2];
        emu.serially(() -> {
            emu.call("Engine", "saveGame", 1);
            saved[0] = (Long) emu.get("Engine", "currentTime");
            saved[1] = emu.getInt("Engine", "coinTotal");
            // A day ahead and 25 more coins, set on the event thread between frames, so no game
            // tick sees half the change.
            emu.set("Engine", "currentTime", saved[0] + 86400000L);
            emu.set("Engine", "coinTotal", (short) (saved[1] + 25));
            emu.set("Engine", "locationToLoad", 2);
            emu.set("Engine", "currentLocation", 2);
        });
        long date = saved[0];
        int money = (int) saved[1];
        emu.serially(() -> emu.call("Engine", "resetStack", 1, true, null));
        emu.waitFor("the title", 5000, () -> emu.top() == 1);
        emu.key(Emu.FIRE);
        emu.waitFor("the title's main list", 5000, () -> emu.getInt("Engine", "titleState") == 2);
        emu.choose(1);
        emu.waitFor("play", 15000, () -> emu.top() == 10);
        assertEquals(money, emu.getInt("Engine", "coinTotal"));
        // locationToLoad was set to 2, so reaching location 0 shows that the saved place was
        // loaded.
        emu.waitFor("the saved place, 0, loaded", 10000, () -> emu.getInt("Engine", "currentLocation") == 0);
        // Only whole days are compared, since the clock keeps running between the save and this
        // check.
        assertEquals(date / 86400000L, (Long) emu.get("Engine", "currentTime") / 86400000L);
    }
}
