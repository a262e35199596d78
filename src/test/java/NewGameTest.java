import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game: the overwrite and setup prompts, the setup form (2), then 31, the clock (7) and the room. */
public class NewGameTest {
    static Emu emu;

    @BeforeClass
    public static void boot() {
        emu = Emu.start();
        emu.toTitleList();
    }

    int step() {
        return emu.getInt("Engine", "setupStep");
    }

    @Test
    public void aNewGameWithATypedNameReachesPlayWithThatName() {
        emu.choose(0);
        // Until the random side is the second one (back goes to the prompt); then the player
        // picks the first one.
        for (int i = 0; i < 20 && (i == 0 || (Boolean) emu.get("Engine", "firstTeam")); i++) {
            if (i > 0) {
                emu.key(Emu.SOFT_RIGHT);
            }
            emu.waitFor("the full-or-quick prompt", 5000, () -> emu.top() == 1 && emu.getInt("Engine", "titleState") == 3);
            emu.key(Emu.FIRE);
            emu.waitFor("the setup form's side step", 5000, () -> emu.top() == 2 && step() == 2);
        }
        emu.key(Emu.LEFT);
        emu.key(Emu.FIRE);
        emu.waitFor("the name step", 5000, () -> step() == 3);
        // The preview and its colours are the picked side's.
        assertEquals(7, ((byte[]) emu.get("Engine", "slotColors"))[2]);
        while (((String) emu.call("Engine", "getInputText")).length() > 0) {
            emu.key(Emu.LEFT);
        }
        emu.key('2');
        emu.key('3');
        emu.key('3');
        assertEquals("AE", emu.call("Engine", "getInputText"));
        emu.key(Emu.FIRE);
        emu.waitFor("the outfit step", 5000, () -> step() == 4);
        emu.key(Emu.FIRE);
        emu.waitFor("the colour step", 5000, () -> step() == 5);
        // Left and right cycle the row's colour through 0..7 and wrap around.
        int colour = ((byte[]) emu.get("Engine", "slotColors"))[0];
        emu.key(Emu.LEFT);
        assertEquals((colour + 7) % 8, ((byte[]) emu.get("Engine", "slotColors"))[0]);
        emu.key(Emu.RIGHT);
        emu.key(Emu.RIGHT);
        assertEquals((colour + 1) % 8, ((byte[]) emu.get("Engine", "slotColors"))[0]);
        emu.key(Emu.FIRE);
        emu.waitFor("the points step", 5000, () -> step() == 6);
        // The step hands out the quick setup's 20 points and moves on only once all are given.
        assertEquals(20, emu.getInt("Engine", "remainingPoints"));
        emu.key(Emu.FIRE);
        assertEquals(6, step());
        // Back from the points step resets the form's cursors and goes on at the side step.
        emu.key(Emu.SOFT_RIGHT);
        emu.waitFor("the side step again", 5000, () -> step() == 2);
        for (int i = 0; i < 12 && step() != 6; i++) {
            emu.key(Emu.FIRE);
        }
        emu.waitFor("the points step again", 5000, () -> step() == 6);
        for (int i = 0; i < 20; i++) {
            emu.key(Emu.RIGHT, 100, 100);
        }
        emu.key(Emu.FIRE);
        emu.waitFor("the intro pages", 5000, () -> step() == 7);
        for (int i = 0; i < 10 && emu.top() == 2; i++) {
            emu.key(Emu.FIRE);
        }
        emu.waitFor("play: the room over the clock", 15000, () -> emu.top() == 10);
        int top = emu.getInt("Engine", "stackTop");
        assertEquals(7, ((int[]) emu.get("Engine", "screenStack"))[top - 1]);
        assertEquals("AE", emu.get("Actor", "label"));
        assertEquals(20, ((short[]) emu.get("Engine", "scores"))[0]);
    }
}
