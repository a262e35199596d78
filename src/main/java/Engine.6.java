/*
 * Drives one timed activity, called an event, through four phases that handleState selects: enter,
 * update, paint and leave. Enter resets the per-event flags, copies the four stats and reads the
 * event id and target from actionData. Update advances the game clock and runs the per-event
 * script, which is keyed to the actionCode countdown. Paint draws the lower screen and the event
 * animations, then slides the message panel in and counts stat changes up one step at a time.
 * Leave applies the result and clears the shared static state. Enter must run before update or
 * paint, because it allocates savedStats and answers and sets index.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Most game state is static and is shared between the phases of handleState. The instance fields
 * hold only the drawing context, the thread handle and timing buffers.
 */
public final class Engine extends Canvas implements Runnable {
    public static boolean running = true;
    public static boolean gameStarted;
    public static int[] keyCodes = new int[16];
    public boolean isPaused = false;
    private static int loadStep;
    private static String[] menuItems;
    private static long lastTick;
    private static long[] tickHistory;
    private static long startTime = 0L;
    public Thread gameThread = null;
    public boolean isSystemPaused = false;
    public long[] timestamps = new long[100];
    public long[] frameEndTimes = new long[100];
    public static byte[] defaultThresholds = {0, 30, 65, 125};
    public static String[] itemNames = new String[9];
    public static String[] texts;
    public static byte[][] tables;
    private static byte[] levelData;
    private static byte[] mapData;
    private static String[] helpLines;
    private static final String[] sectionNames = {"MDPL", "ASP3", "PPTT", "LMNS", "SCDA", "MMN", "WH", "BS", "SIMULATIONS",
            "OPERATOR"};
    public static boolean hudVisible;
    public static boolean menuVisible;
}
