/*
 * Runs the conversation screen on top of the game canvas. It is a state machine driven by
 * dialogState: it shows a character's lines page by page, then a wheel of gift and activity
 * options, animates the chosen item and the character's reaction, and applies the friendship
 * change. From there it can hand off to travel or to an ending. The screen stack calls
 * handleDialogScreen with an event code, and both update and draw first delegate to the screen
 * beneath, so the dialogue is layered over it. All dialogue state lives in static fields shared by
 * the open, update, draw and close events. useItem, isOptionLocked and selectedLocation read the
 * menu stack that the update step pushes and pops.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Fields are mostly static, so every screen handler reads and writes one shared copy of the game
 * state.
 */
public final class Engine extends Canvas implements Runnable {
    public static boolean paused;
    public static boolean dialFlag;
    public static int[] buffer = new int[16];
    private static int lastIndex;
    private static long startTime = 0L;
    public static byte[] defaultThresholds = {0, 30, 65, 125};
    public static byte[] primaryData;
    public static byte[] secondaryData;
    private static String[] textLines;
    private static boolean textReady;
    private static int textIndex;
    private static int textCount;
}
