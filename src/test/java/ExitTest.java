/*
 * Opens the exit prompt from the title list twice, by soft right and by the list's entry 7, and
 * checks both of its answers.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The exit prompt (34): back on the title list opens it, No returns, Yes ends the MIDlet. */
public class ExitTest {
    static Emu emu;

    @BeforeClass
    public static void boot() {
        emu = Emu.start();
        emu.toTitleList();
    }

    @Test
    public void noReturnsToTheTitleAndYesEndsTheGame() {
        emu.key(Emu.SOFT_RIGHT);
        emu.waitFor("the exit prompt", 5000, () -> emu.top() == 34);
        // The prompt opens with its cursor on index 1, so FIRE alone answers No.
        assertEquals(1, emu.getInt("Engine", "selectedIndex"));
        emu.key(Emu.FIRE);
        emu.waitFor("back on the title", 5000, () -> emu.top() == 1);
        emu.choose(7);
        emu.waitFor("the exit prompt", 5000, () -> emu.top() == 34);
        emu.key(Emu.UP);
        emu.press(Emu.FIRE);
        // A null instance field is taken as the MIDlet's end.
        emu.waitFor("the MIDlet destroyed", 5000, () -> emu.get("Engine", "instance") == null);
    }
}
