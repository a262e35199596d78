import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the setup form rests on, run on the game's own static code without the emulator:
 * multi-tap entry.
 */
public class SetupRulesTest {
    static Class<?> engine;

    @BeforeClass
    public static void load() throws Exception {
        engine = Class.forName("Engine");
        call("initKeypad");
        set("frameDelta", 40);
    }

    /** Each case starts as the game's text entry does, with no digit cycling. */
    @Before
    public void textEntry() throws Exception {
        call("setTextEntry", true);
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : engine.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Field field(String name) throws Exception {
        Field f = engine.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    /** One frame of input with this key flag newly pressed (0 for none). */
    static void frame(int flag) throws Exception {
        set("prevKeys", 0);
        set("keyState", flag);
        call("updateInput");
    }

    @Test
    public void multiTapCyclesADigitStartsANewCharacterOnAnotherAndDeletesWithLeft() throws Exception {
        call("setInputText", "");
        frame(0x04);
        frame(0x04);
        frame(0x08);
        assertEquals("BD", call("getInputText"));
        frame(0x40000);
        assertEquals("B", call("getInputText"));
        frame(0x400);
        frame(0x04);
        assertEquals("Ba", call("getInputText"));
    }

    @Test
    public void aDigitAfterMovingTheCursorStartsANewCharacterThere() throws Exception {
        call("setInputText", "");
        frame(0x04);
        // Right past the end wraps the cursor to the start; the same digit then inserts there.
        frame(0x80000);
        frame(0x04);
        assertEquals(2, ((String) call("getInputText")).length());
    }

    @Test
    public void multiTapStopsAtNineCharacters() throws Exception {
        call("setInputText", "ABCDEFGHI");
        frame(0x10);
        assertEquals("ABCDEFGHI", call("getInputText"));
    }
}
