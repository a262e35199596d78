import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        // The story's messages and the new rank (30, then its quiz) that the codes bring are
        // passed on the way.
        for (int i = 0; i < 40 && emu.top() != 10; i++) {
            emu.key(emu.top() == 13 ? Emu.FIRE : emu.top() == 30 ? '5' : Emu.SOFT_RIGHT);
        }
        emu.waitFor("the room", 3000, () -> emu.top() == 10);
    }

    // The game clock's minute of the day.
    int minuteOfDay() {
        java.util.Calendar c = (java.util.Calendar) emu.get("Engine", "calendar");
        return c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE);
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
        // A code needs both its "#*#" start and its "#" end; a '*' among its digits is refused.
        for (String code : new String[] { "#*#1003055", "#*#1*0305#" }) {
            type(code);
            emu.key(Emu.FIRE);
            emu.waitFor(code + " Invalid", 3000, () -> emu.getInt("Engine", "codeStatus") == 2 && "".equals(emu.get("Engine", "codeInput")));
        }
        assertEquals(stat + 5, ((short[]) emu.get("Engine", "scores"))[2]);
        backToRoom();
    }

    @Test
    public void b_aFriendsDescriptionIsWrappedOnItsPage() {
        // The friend the screen opens on unlocked (as a talk's '#' line does): its short
        // description fits one page, so there is no next page to go down to.
        emu.serially(() -> ((byte[]) emu.get("Engine", "unlockFlags"))[emu.getInt("Engine", "friendSlot")] = 1);
        phone(2);
        emu.waitFor("friends", 3000, () -> emu.top() == 17);
        emu.waitFor("the description wrapped", 3000, () -> emu.getInt("Engine", "nextPageStart") == -1);
        emu.key(Emu.DOWN);
        assertEquals(0, emu.getInt("Engine", "undoTop"));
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
        assertEquals("AD", ((String[]) emu.get("Engine", "characterNames"))[0]);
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
        emu.waitFor("the title's main list", 5000, () -> emu.getInt("Engine", "titleState") == 2);
        emu.choose(1);
        emu.waitFor("play", 15000, () -> emu.top() == 10);
        assertEquals(saved[1], emu.getInt("Engine", "coinTotal"));
        assertEquals(saved[2], ((short[]) emu.get("Engine", "scores"))[2]);
        assertEquals(saved[0] / 86400000L, (Long) emu.get("Engine", "currentTime") / 86400000L);
        // The clock runs on: a prompt that the loading level drops does not keep it stopped.
        long time = (Long) emu.get("Engine", "currentTime");
        emu.waitFor("the clock", 10000, () -> (Long) emu.get("Engine", "currentTime") > time);
    }

    void code(String code) {
        optionsRow(4);
        emu.waitFor("the code screen", 3000, () -> emu.top() == 19);
        type(code);
        emu.key(Emu.FIRE);
        emu.waitFor("Valid", 3000, () -> emu.getInt("Engine", "codeStatus") == 1);
        backToRoom();
    }

    @Test
    public void d_sleepingIntoNoonEndsTheDayOnceAndANapAfterItLastsItsTime() {
        // The clock code moves 18 hours on, into the morning, where the game's first clock tick
        // runs the 6:00 wake-up. Then a sleep on the home's spot (activity 2, its right edge) runs
        // into noon: the day ends and the save dialog opens.
        Emu.sleep(2000);
        emu.waitFor("the room loaded", 15000, () -> emu.top() == 10 && emu.get("Engine", "roomObjects") != null);
        code("#*#700218#");
        emu.waitFor("the wake-up", 5000, () -> !(Boolean) emu.get("Engine", "wakeUpPending"));
        emu.waitFor("the room again", 15000, () -> emu.top() == 10 && emu.get("Engine", "roomObjects") != null);
        int days = emu.getInt("Engine", "daysLeft");
        emu.walkOnto(120, 108, Emu.RIGHT, 2);
        emu.confirm("the sleep", () -> emu.top() == 12 || emu.top() == 28);
        emu.waitFor("the save dialog", 20000, () -> emu.top() == 28);
        assertEquals(days - 1, emu.getInt("Engine", "daysLeft"));
        emu.key(Emu.SOFT_RIGHT);
        emu.waitFor("the room", 5000, () -> emu.top() == 10);
        Emu.sleep(1000);
        assertEquals(10, emu.top());
        assertEquals(days - 1, emu.getInt("Engine", "daysLeft"));
        // Past noon the spot is a nap: its panel shows its time, and it moves the clock by that
        // much and ends no day.
        int minutes = ((short[]) emu.get("Engine", "durationTable"))[2];
        emu.waitFor("past noon", 20000, () -> minuteOfDay() > 720);
        emu.walkOnto(120, 108, Emu.RIGHT, 2);
        emu.panelShowsDuration(2);
        long time = (Long) emu.get("Engine", "currentTime");
        emu.confirm("the nap", () -> emu.top() == 12);
        for (int i = 0; i < 60 && emu.top() != 10; i++) {
            emu.key(Emu.FIRE, 100, 400);
        }
        emu.waitFor("the room", 3000, () -> emu.top() == 10);
        long moved = ((Long) emu.get("Engine", "currentTime") - time) / 60000L;
        assertTrue("clock moved " + moved + " for " + minutes, moved >= minutes && moved <= minutes + 10);
        assertTrue(minuteOfDay() > 720);
        assertEquals(days - 1, emu.getInt("Engine", "daysLeft"));
    }

    @Test
    public void e_theEndingScrollsAndItsMessageAnsweredToQuitEndsAtTheTitle() {
        // The mode (flag 2), every stat and friendship to 125 by the codes; then the talk's
        // root 64 and its option 37.
        code("#*#4003#");
        code("#*#1111#");
        code("#*#2222#");
        emu.walkOnto(120, 100, Emu.DOWN, 0);
        emu.confirm("the conversation", () -> emu.top() == 13);
        for (int i = 0; i < 40 && emu.getInt("Engine", "dialogState") != 3; i++) {
            emu.key(Emu.FIRE);
        }
        emu.wheel(64);
        emu.wheel(37);
        emu.waitFor("the ending", 3000, () -> emu.getInt("Engine", "dialogState") == 10);
        Emu.sleep(26000);
        emu.key(Emu.FIRE);
        emu.waitFor("the room again", 15000, () -> emu.top() == 10 && emu.get("Engine", "roomObjects") != null);
        // The end-of-game message arrives; its second answer (B) quits.
        emu.waitFor("the message", 10000, () -> emu.entry(524507) >= 0);
        emu.openMessage(524507);
        emu.key(Emu.RIGHT);
        emu.key(Emu.FIRE);
        emu.waitFor("the end notice", 10000, () -> emu.top() == 40);
        // Its one command resets to the title, with more games (5) over it; back leaves that.
        emu.key(Emu.FIRE);
        emu.waitFor("more games over the title", 5000, () -> emu.top() == 5);
        emu.key(Emu.SOFT_RIGHT);
        emu.waitFor("the title", 5000, () -> emu.top() == 1);
    }
}
