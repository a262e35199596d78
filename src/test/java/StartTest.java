/*
 * Boots a fresh emulator and checks that toTitleList ends with one screen on the Engine stack, the
 * title (1), whose shown list is the same array as mainListCodes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: boot loader (0), sound prompt (32), title (1) and its main list. */
public class StartTest {
    static Emu emu;

    @BeforeClass
    public static void boot() {
        emu = Emu.start();
    }

    @Test
    public void keysLeadFromTheBootLoaderThroughTheSoundPromptToTheTitleList() {
        emu.toTitleList();
        assertEquals(1, emu.getInt("Engine", "stackTop"));
        assertEquals(1, emu.top());
        assertEquals(emu.get("Engine", "mainListCodes"), emu.get("Engine", "listCodes"));
    }
}
