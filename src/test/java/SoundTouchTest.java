/*
 * Drives one emulator, booted once and brought to the title list, through two tests that check
 * results by reading Engine and MusicPlayer fields. The first test confirms option rows and checks
 * that MusicPlayer.lastPlayTime moves forward while sfxEnabled is true and stays put while it is
 * false. The second test taps a list row's registered touch region twice, then taps the soft key
 * strip. Both tests end on the title (top 1), so either can run first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sounds follow the sound option; taps select and confirm rows and act as soft keys. */
public class SoundTouchTest {
    static Emu emu;

    @BeforeClass
    public static void boot() {
        emu = Emu.start();
        emu.toTitleList();
    }

    /**
     * Reads the track the music player last loaded; the first test waits for 27, which its wait
     * message calls the confirm sound.
     */
    int loadedTrack() {
        return emu.getInt("MusicPlayer", "loadedTrack");
    }

    @Test
    public void anOptionsChangePlaysItsSoundEachTimeWithSoundOnAndNoneWithSoundOff() {
        emu.choose(3);
        emu.waitFor("options", 5000, () -> emu.top() == 3);
        // Waits until no play is pending, so the title music request is handled before any option
        // changes; the wait below allows 12 s because the confirm sound follows the title music's
        // 10 s.
        emu.waitFor("the title music handled", 5000, () -> !(Boolean) emu.get("MusicPlayer", "playPending"));
        emu.key(Emu.DOWN);
        emu.key(Emu.FIRE);
        emu.waitFor("the confirm sound played, after the title music's 10 s", 12000, () -> loadedTrack() == 27);
        // Timestamp of the first sound; the 1 s sleep lets a second play show up as a later value.
        long first = (Long) emu.get("MusicPlayer", "lastPlayTime");
        Emu.sleep(1000);
        emu.key(Emu.FIRE);
        emu.waitFor("a second change's sound played too", 3000, () -> (Long) emu.get("MusicPlayer", "lastPlayTime") > first);
        // Up goes back to the sound row, so this FIRE switches sound off; the timestamp is read
        // first because switching off must play nothing.
        emu.key(Emu.UP);
        long before = (Long) emu.get("MusicPlayer", "lastPlayTime");
        emu.key(Emu.FIRE);
        emu.waitFor("sound switched off", 5000, () -> !(Boolean) emu.get("Engine", "sfxEnabled"));
        // Gives any play half a second to appear before the test asserts that the timestamp is
        // unchanged.
        Emu.sleep(500);
        assertEquals(before, emu.get("MusicPlayer", "lastPlayTime"));
        emu.key(Emu.FIRE);
        emu.waitFor("sound back on plays again", 3000, () -> (Long) emu.get("MusicPlayer", "lastPlayTime") > before);
        emu.key(Emu.SOFT_RIGHT);
        emu.waitFor("back on the title", 5000, () -> emu.top() == 1);
    }

    @Test
    public void aTapSelectsARowASecondTapConfirmsItAndTheRightSoftKeyStripGoesBack() {
        emu.waitFor("the title's main list", 5000, () -> emu.top() == 1);
        // A row other than the one the list came back to from options (the other case).
        int row = emu.getInt("Engine", "selectedIndex") == 2 ? 3 : 2;
        int[] box = rowBox(row);
        int x = box[0] + box[2] / 2;
        int y = box[1] + box[3] / 2;
        emu.tap(x, y);
        emu.waitFor("row " + row + " selected", 5000, () -> emu.getInt("Engine", "selectedIndex") == row);
        // The row's code sets the screen that confirming should open: code 3 expects top 3, 5
        // expects 4, 6 expects 6, and any other code expects -1, which fails.
        byte code = ((byte[]) emu.get("Engine", "listCodes"))[row];
        emu.tap(x, y);
        emu.waitFor("row " + row + " confirmed", 5000, () -> emu.top() != 1);
        assertEquals(code == 3 ? 3 : code == 5 ? 4 : code == 6 ? 6 : -1, emu.top());
        // This tap leaves the opened screen; the same tap on the title opens the exit prompt (top
        // 34), which FIRE closes back to the title.
        emu.tap(220, 295);
        emu.waitFor("back on the title", 5000, () -> emu.top() == 1);
        emu.tap(220, 295);
        emu.waitFor("the exit prompt", 5000, () -> emu.top() == 34);
        emu.key(Emu.FIRE);
        emu.waitFor("back on the title", 5000, () -> emu.top() == 1);
    }

    /** The touch region that the title list registered for a row: x, y, width, height. */
    int[] rowBox(int row) {
        int[] boxes = (int[]) fieldOfInstance("hitBoxes");
        int count = (Integer) fieldOfInstance("hitBoxCount");
        for (int i = 0; i < count; i++) {
            // Regions are six ints apart; the sixth int holds a kind in its low byte and the row
            // above it, and the first region of kind 8 with this row wins.
            if ((boxes[i * 6 + 5] & 0xff) == 8 && boxes[i * 6 + 5] >> 8 == row) {
                return new int[] { boxes[i * 6], boxes[i * 6 + 1], boxes[i * 6 + 2], boxes[i * 6 + 3] };
            }
        }
        throw new AssertionError("no region for row " + row);
    }

    /**
     * Reads a declared field of the object in Engine's instance field by reflection; any
     * reflection failure becomes an IllegalStateException.
     */
    Object fieldOfInstance(String name) {
        try {
            java.lang.reflect.Field f = emu.cls("Engine").getDeclaredField(name);
            f.setAccessible(true);
            return f.get(emu.get("Engine", "instance"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
