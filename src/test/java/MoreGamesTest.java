/*
 * Opens more games from row 4 of the title list and confirms its second entry, which destroys the
 * MIDlet and stores the exit URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** More games (5): listed while not all is unlocked; a chosen entry quits towards its URL. */
public class MoreGamesTest {
    static Emu emu;

    @BeforeClass
    public static void boot() {
        emu = Emu.start();
        emu.toTitleList();
    }

    @Test
    public void choosingAnEntryMarksTheLabelSeenAndQuitsWithItsUrl() {
        emu.choose(4);
        emu.waitFor("more games", 5000, () -> emu.top() == 5);
        // A record exists once the more-games screen is showing.
        assertTrue((Boolean) emu.get("Engine", "hasRecord"));
        emu.key(Emu.DOWN);
        emu.press(Emu.FIRE);
        // A null instance means the MIDlet has been destroyed.
        emu.waitFor("the MIDlet destroyed", 5000, () -> emu.get("Engine", "instance") == null);
        assertEquals("http://127.0.0.1/ASP3", emu.get("Links", "exitUrl"));
    }
}
