/*
 * Drives a stack of screens on a 240x298 canvas, where each screen handler receives an event code
 * (update, render, init, dispose, init-render), its own depth in screenStack and an argument
 * array. Handlers react to keys only when their depth equals stackTop. A key counts as newly
 * pressed when keyState & ~prevKeys matches a mask. Handlers change the stack through pushScreen,
 * popScreen and replaceScreen. Nearly all state is held in static fields shared between handlers,
 * such as the selected entry, the sound flags, the speed and the game clock. Init must run before
 * update and render because it builds the strings, sprites and buffers they read, and dispose
 * clears them again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine extends Canvas implements Runnable {

    public static boolean running = true;
    public static int cursorX2;
    public static int counters2[] = new int[50];

    private static int activeKeyIndex;
    private volatile boolean hidden;

    private static long startTime = 0;

    private static String versionText   = "0.0";

    public boolean paused2 = false;

    public int memMaxWidth = 0;
    /**
     * Screen ids indexed by stack depth, with stackTop as the top index. Handlers compare the
     * depth they are given with stackTop, and level select reads screenStack[screen-1] to forward
     * updates to the screen below.
     */
    private static int screenStack[] = new int[8];

    public static byte[] defaultThresholds = {
            0,   30,  65,  125
    };
    public static String itemNames[] = new String[9];
    public static String[] dayNames;
    public static byte mapData2[][];
    private static int lastPage;
    public static String optionNames[];
    private static boolean blinkOn2;
    private static String labelText;
    private static int cursorX;
    public static short costTable[][];
    public static short bonusTable[][];
    private static boolean forceRedraw;
    public static boolean waitingForInput;
    public static short itemData[][];
    public static short entryData[][];


}
