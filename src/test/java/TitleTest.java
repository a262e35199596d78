/*
 * Boots one emulator to the title list and runs tests that each choose a main-list entry and check
 * the screen it opens (top 3 options, 4 help, 6 about). Each test drives that screen with keys and
 * leaves by the right soft key. Checks read and write Engine fields directly, and the options test
 * calls loadOptions to confirm that leaving saved the switched location sound.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The title list's options, help and about: each opens, works on input and returns. */
public class TitleTest {
    static Emu emu;

    @BeforeClass
    public static void boot() {
        emu = Emu.start();
        emu.toTitleList();
    }

    @Before
    public void atTitleList() {
        // Each test waits for the title on top with titleState 2, so a screen still closing after
        // the previous test cannot break the next.
        emu.waitFor("the title's main list", 5000, () -> emu.top() == 1 && emu.getInt("Engine", "titleState") == 2);
    }

    boolean flag(String name) {
        return (Boolean) emu.get("Engine", name);
    }

    @Test
    public void optionsSwitchSoundAndLocationSoundAndSpeedAndKeepThemWhenLoadedAgain() {
        emu.choose(3);
        emu.waitFor("options", 5000, () -> emu.top() == 3);
        boolean sound = flag("sfxEnabled");
        emu.key(Emu.FIRE);
        emu.waitFor("sound switched", 5000, () -> flag("sfxEnabled") != sound);
        emu.key(Emu.DOWN);
        boolean location = flag("locationSoundOn");
        emu.key(Emu.RIGHT);
        emu.waitFor("location sound switched", 5000, () -> flag("locationSoundOn") != location);
        emu.key(Emu.DOWN);
        int speed = emu.getInt("Engine", "speedLevel");
        emu.key(Emu.RIGHT);
        // Speed cycles through 1 to 6: from 6, 6 % 6 + 1 = 1; from 3 it gives 4. It is checked at
        // once, with no wait.
        assertEquals(speed % 6 + 1, emu.getInt("Engine", "speedLevel"));
        emu.key(Emu.SOFT_RIGHT);
        emu.waitFor("back on the title", 5000, () -> emu.top() == 1);
        // Leaving saved the options: the next start's loadOptions reads location sound back.
        emu.set("Engine", "locationSoundOn", location);
        emu.call("Engine", "loadOptions");
        assertEquals(!location, flag("locationSoundOn"));
    }

    @Test
    public void helpOpensOverTheTitleAndBackCloses() {
        emu.choose(5);
        emu.waitFor("help", 5000, () -> emu.top() == 4);
        emu.key(Emu.SOFT_RIGHT);
        emu.waitFor("back on the title", 5000, () -> emu.top() == 1);
    }

    @Test
    public void aboutShowsTheVersionScrollsAndBackCloses() {
        emu.choose(6);
        emu.waitFor("about", 5000, () -> emu.top() == 6);
        String[] lines = (String[]) emu.get("Engine", "helpLines");
        // The eighth help line carries the version, which must end in 1.0.0.
        assertTrue(lines[7], lines[7].endsWith(" 1.0.0"));
        // No key is pressed, so this waits up to 6 s for the text to start scrolling by itself.
        emu.waitFor("the lines scrolling", 6000, () -> emu.getInt("Engine", "helpScroll") > 0);
        emu.key(Emu.SOFT_RIGHT);
        emu.waitFor("back on the title", 5000, () -> emu.top() == 1);
    }
}
