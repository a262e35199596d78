import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet jar as a player would, through MicroEmulator's Headless (no window,
 * in-memory RMS, the 240x320 "large" device), and lets a test press keys and read the game's
 * static fields. The game's classes live in MicroEmulator's MIDlet class loader, not in the
 * test's: reach them only through {@link #cls}, {@link #get} and {@link #set}.
 * MicroEmulator is one per JVM: call {@link #start()} once per test class (surefire forks a
 * fresh JVM for each class).
 */
public final class Emu {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int STAR = '*', POUND = '#';
    public static final String DEVICE = "org/microemu/device/large/device.xml";

    private static Emu running;

    private final MIDlet midlet;

    private Emu(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the jar named by system property midlet.jar (set by the pom). */
    public static Emu start() {
        return start(System.getProperty("midlet.jar", "target/GloftNYN.jar"));
    }

    public static synchronized Emu start(String jar) {
        if (running != null) {
            throw new IllegalStateException("MicroEmulator already started in this JVM");
        }
        if (!new File(jar).isFile()) {
            throw new IllegalStateException("no MIDlet jar " + jar + " (run mvn package first)");
        }
        System.setProperty("java.awt.headless", "true");
        // Loads the jar into a fresh MIDletClassLoader and runs startApp() on this thread.
        Headless.main(new String[] { "--device", DEVICE, "--rms", "memory", jar });
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || m.getClass().getName().startsWith("org.microemu.")) {
            throw new IllegalStateException("MIDlet did not start (see the log above): " + m);
        }
        running = new Emu(m);
        // Display.setCurrent is carried out on MicroEmulator's event thread, a little later.
        running.waitFor("the MIDlet's first Displayable", 10000, () -> running.currentOrNull() != null);
        return running;
    }

    public MIDlet midlet() {
        return midlet;
    }

    /** The MIDlet class loader: the game's classes and resources as the game sees them. */
    public ClassLoader loader() {
        return midlet.getClass().getClassLoader();
    }

    private DisplayAccess display() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess(midlet);
        DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
        if (da == null) {
            throw new IllegalStateException("MIDlet has no Display yet");
        }
        return da;
    }

    private Displayable currentOrNull() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess(midlet);
        DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
        return da == null ? null : da.getCurrent();
    }

    /** The Displayable on screen (the game's Canvas), or null. */
    public Displayable current() {
        return display().getCurrent();
    }

    // ---- input: queued on MicroEmulator's event thread, like the device keypad ----

    public void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    public void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Press, hold holdMs, release, then pause afterMs. */
    public void key(int keyCode, long holdMs, long afterMs) {
        press(keyCode);
        sleep(holdMs);
        release(keyCode);
        sleep(afterMs);
    }

    /** A key tap with a 100 ms hold and 200 ms after: enough for a game tick to see it. */
    public void key(int keyCode) {
        key(keyCode, 100, 200);
    }

    public void tap(int x, int y) {
        display().pointerPressed(x, y);
        sleep(100);
        display().pointerReleased(x, y);
        sleep(200);
    }

    // ---- waiting ----

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Polls every 20 ms; fails the test with what after timeoutMs. */
    public void waitFor(String what, long timeoutMs, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
            }
            sleep(20);
        }
    }

    // ---- the game's static fields, by reflection on the MIDlet loader's classes ----

    public Class<?> cls(String name) {
        try {
            return Class.forName(name, true, loader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    private Field field(String className, String fieldName) {
        for (Class<?> c = cls(className); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + className + "." + fieldName);
    }

    /** Static field value (boxed for primitives; arrays as they are, e.g. int[]). */
    public Object get(String className, String fieldName) {
        try {
            return field(className, fieldName).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getInt(String className, String fieldName) {
        return ((Number) get(className, fieldName)).intValue();
    }

    public void set(String className, String fieldName, Object value) {
        try {
            field(className, fieldName).set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- screen ----

    /** A copy of the last frame MicroEmulator painted (full device screen), or null before any. */
    public BufferedImage screen() {
        display().serviceRepaints();
        Object img = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        if (img == null) {
            return null;
        }
        java.awt.Image src = ((J2SEMutableImage) img).getImage();
        BufferedImage copy = new BufferedImage(src.getWidth(null), src.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /**
     * Calls the game's method of that name and argument count: a static one, or else an instance
     * method on the class's static field instance.
     */
    public Object call(String className, String methodName, Object... args) {
        try {
            for (java.lang.reflect.Method m : cls(className).getDeclaredMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    boolean isStatic = java.lang.reflect.Modifier.isStatic(m.getModifiers());
                    return m.invoke(isStatic ? null : get(className, "instance"), args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no method " + className + "." + methodName);
    }

    /** Runs r on MicroEmulator's event thread, between two of the game's paints, and waits. */
    public void serially(Runnable r) {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- the game's screens ----

    /** The id of the screen on top of the game's screen stack. */
    public int top() {
        return ((int[]) get("Engine", "screenStack"))[getInt("Engine", "stackTop")];
    }

    /** From the start: answers the sound prompt with its first choice and opens the title list. */
    public void toTitleList() {
        waitFor("the sound prompt", 30000, () -> top() == 32);
        key(FIRE);
        waitFor("the title", 10000, () -> top() == 1);
        key(FIRE);
        waitFor("the title's main list", 10000, () -> getInt("Engine", "titleState") == 2);
    }

    /** Moves the title list's cursor to the entry with this code and confirms it. */
    public void choose(int code) {
        byte[] entries = (byte[]) get("Engine", "listCodes");
        int row = 0;
        while (entries[row] != code) {
            row++;
        }
        for (int i = 0; i < 20 && getInt("Engine", "selectedIndex") != row; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** From the title list: a new game with the quick setup, up to play (the room on top). */
    public void newQuickGame() {
        choose(0);
        waitFor("the full-or-quick prompt", 5000, () -> getInt("Engine", "titleState") == 3);
        key(DOWN);
        key(FIRE);
        waitFor("the setup form", 5000, () -> top() == 2);
        for (int i = 0; i < 10 && top() == 2; i++) {
            key(FIRE);
        }
        waitFor("play", 15000, () -> top() == 10);
    }

    /** From the start: a quick new game, the opening talk read out, and the room on top. */
    public void toRoom() {
        toTitleList();
        newQuickGame();
        waitFor("the opening talk", 15000, () -> top() == 13);
        for (int i = 0; i < 40 && top() != 10; i++) {
            key(FIRE);
        }
        waitFor("the room", 3000, () -> top() == 10);
    }

    /** The player's Actor. */
    public Object player() {
        return ((Object[]) get("Actor", "actors"))[getInt("Actor", "playerIndex")];
    }

    /** A position field (posX, posY) of the player's Actor. */
    public int pos(String name) {
        try {
            return player().getClass().getField(name).getInt(player());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The kind of the spot or talk the player stands by (actionData[0]), or -1. */
    public int kind() {
        byte[] a = (byte[]) get("Engine", "actionData");
        return a == null ? -1 : a[0];
    }

    /**
     * Puts the player at (x, y) and walks with key until a spot of this kind is at hand; a spot
     * of the kind still at hand from before the placing does not count.
     */
    public void walkOnto(int x, int y, int key, int kind) {
        place(x, y);
        waitFor("off kind " + kind + "'s spot", 3000, () -> kind() != kind);
        press(key);
        waitFor("kind " + kind + "'s spot", 5000, () -> kind() == kind);
        release(key);
    }

    /** Waits for the panel of the spot at hand to show this activity's duration ("01h00" for 60). */
    public void panelShowsDuration(int activity) {
        int minutes = ((short[]) get("Engine", "durationTable"))[activity];
        waitFor("activity " + activity + "'s time on the panel", 3000,
                () -> String.format("%02dh%02d", minutes / 60, minutes % 60).equals(get("Engine", "timeText")));
    }

    /**
     * Confirms until cond holds: a press a second apart, at most three, since on a busy machine
     * one press can fall between two frames and never show as newly pressed.
     */
    public void confirm(String what, BooleanSupplier cond) {
        for (int i = 0; i < 3 && !cond.getAsBoolean(); i++) {
            key(FIRE, 100, 1000);
        }
        waitFor(what, 5000, cond);
    }

    /** Puts the player at a screen position, between two frames. */
    public void place(int x, int y) {
        serially(() -> {
            try {
                player().getClass().getField("posX").setInt(player(), x);
                player().getClass().getField("posY").setInt(player(), y);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    // ---- the conversation's wheel and the inbox ----

    private byte[] menu() {
        return (byte[]) ((java.util.Stack<?>) get("Engine", "snapshots")).peek();
    }

    /** Turns the wheel to this option of the menu on top and confirms it. */
    public void wheel(int option) {
        waitFor("option " + option, 3000, () -> getInt("Engine", "dialogState") == 3
                && new String(menu(), java.nio.charset.StandardCharsets.ISO_8859_1).indexOf(option) >= 0);
        for (int i = 0; i < 10 && menu()[getInt("Engine", "selectedIndex")] != option; i++) {
            key(RIGHT);
        }
        key(FIRE);
    }

    /** The inbox entry whose message id is (msgId & 0xFFFF), or -1. */
    public int entry(int msgId) {
        for (int i = getInt("Engine", "entryCount") - 1; i >= 0; i--) {
            if (((short[][]) get("Engine", "smsMessages"))[i][0] == (short) (msgId & 0xFFFF)) {
                return i;
            }
        }
        return -1;
    }

    /** From the room: the phone menu, the inbox, its row of this message and the reader (18). */
    public void openMessage(int msgId) {
        key(STAR);
        waitFor("the phone menu", 3000, () -> top() == 14);
        key(FIRE);
        waitFor("the inbox", 3000, () -> top() == 15);
        for (int i = 0; i < 30 && getInt("Engine", "listCursor") != getInt("Engine", "entryCount") - 1 - entry(msgId); i++) {
            key(DOWN);
        }
        key(FIRE);
        waitFor("the reader", 3000, () -> top() == 18);
    }
}
