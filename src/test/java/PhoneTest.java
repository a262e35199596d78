import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The phone menu (14) in play: codes (19), renaming (38), saving (28), quitting (39), Continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneTest {
    static Emu emu;

    @BeforeClass
    public static void boot() {
        emu = Emu.start();
        emu.toRoom();
    }

    /** Opens the phone menu from the room and confirms the row of this menu id. */
    void phone(int id) {
        emu.key(Emu.STAR);
        emu.waitFor("the phone menu", 3000, () -> emu.top() == 14);
        for (int i = 0; i < 9 && emu.getInt("Engine", "selectedIndex") != id; i++) {
            emu.key(Emu.DOWN);
        }
        emu.key(Emu.FIRE);
    }

    /** Options over the phone menu, then the row of this index. */
    void optionsRow(int row) {
        phone(3);
        emu.waitFor("options", 3000, () -> emu.top() == 3);
        for (int i = 0; i < 5 && emu.getInt("Engine", "selectedIndex") != row; i++) {
            emu.key(Emu.DOWN);
        }
        emu.key(Emu.FIRE);
    }

    void backToRoom() {
        for (int i = 0; i < 4 && emu.top() != 10; i++) {
            emu.key(Emu.SOFT_RIGHT);
        }
        emu.waitFor("the room", 3000, () -> emu.top() == 10);
    }

    void type(String keys) {
        for (char c : keys.toCharArray()) {
            emu.key(c);
        }
    }

    @Test
    public void a_aValidCodeIsAppliedAndAnInvalidOneRefused() {
        optionsRow(4);
        emu.waitFor("the code screen", 3000, () -> emu.top() == 19);
        int stat = ((short[]) emu.get("Engine", "scores"))[2];
        type("#*#100305#");
        emu.key(Emu.FIRE);
        emu.waitFor("Valid", 3000, () -> emu.getInt("Engine", "codeStatus") == 1);
        assertEquals(stat + 5, ((short[]) emu.get("Engine", "scores"))[2]);
        type("#*#1234#");
        emu.key(Emu.FIRE);
        emu.waitFor("Invalid", 3000, () -> emu.getInt("Engine", "codeStatus") == 2);
        backToRoom();
    }

    @Test
    public void b_renamingThePlayerShowsTheNewName() {
        optionsRow(3);
        emu.waitFor("the name dialog", 3000, () -> emu.top() == 38);
        for (int i = 0; i < 12 && ((String) emu.call("Engine", "getInputText")).length() > 0; i++) {
            emu.key(Emu.LEFT);
        }
        type("23");
        emu.key(Emu.FIRE);
        emu.waitFor("options again", 3000, () -> emu.top() == 3);
        assertEquals("AD", emu.get("Actor", "label"));
        assertEquals("AD", ((String[]) emu.get("Engine", "itemNames"))[0]);
        backToRoom();
    }

    @Test
    public void c_aSavedGameComesBackByContinueAfterQuittingToTheTitle() {
        phone(6);
        emu.waitFor("the save dialog", 3000, () -> emu.top() == 28);
        emu.waitFor("saved, back on the phone menu", 6000, () -> emu.top() == 14);
        long[] saved = new long[3];
        emu.serially(() -> {
            saved[0] = (Long) emu.get("Engine", "currentTime");
            saved[1] = emu.getInt("Engine", "coinTotal");
            saved[2] = ((short[]) emu.get("Engine", "scores"))[2];
            emu.set("Engine", "coinTotal", (short) (saved[1] + 40));
            ((short[]) emu.get("Engine", "scores"))[2] += 7;
        });
        for (int i = 0; i < 9 && emu.getInt("Engine", "selectedIndex") != 7; i++) {
            emu.key(Emu.DOWN);
        }
        emu.key(Emu.FIRE);
        emu.waitFor("the quit prompt", 3000, () -> emu.top() == 39);
        emu.key(Emu.UP);
        emu.key(Emu.FIRE);
        emu.waitFor("the title", 5000, () -> emu.top() == 1 && emu.getInt("Engine", "stackTop") == 1);
        emu.key(Emu.FIRE);
        emu.waitFor("the title's main list", 5000, () -> emu.getInt("Engine", "retryCount") == 2);
        emu.choose(1);
        emu.waitFor("play", 15000, () -> emu.top() == 10);
        assertEquals(saved[1], emu.getInt("Engine", "coinTotal"));
        assertEquals(saved[2], ((short[]) emu.get("Engine", "scores"))[2]);
        assertEquals(saved[0] / 86400000L, (Long) emu.get("Engine", "currentTime") / 86400000L);
    }

    @Test
    public void d_sleepingIntoNoonEndsTheDayOnce() {
        // A sleep (event 2) started at 11:50 runs into noon: the day ends and the save dialog opens.
        Emu.sleep(2000);
        emu.waitFor("the room loaded", 15000, () -> emu.top() == 10 && emu.get("Engine", "actors") != null);
        emu.serially(() -> {
            emu.call("Engine", "setTimeOfDay", (short) 11, (short) 50);
            emu.set("Engine", "actionData", new byte[] { 2, 0, 0 });
            try {
                emu.player().getClass().getMethod("setState", int.class).invoke(emu.player(), 3);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        emu.waitFor("the save dialog", 10000, () -> emu.top() == 28);
        int days = emu.getInt("Engine", "lives");
        emu.key(Emu.SOFT_RIGHT);
        emu.waitFor("the room", 5000, () -> emu.top() == 10);
        Emu.sleep(1000);
        assertEquals(10, emu.top());
        assertEquals(days, emu.getInt("Engine", "lives"));
    }
}
