/*
 * Runs an arithmetic quiz, a scrolling key-timing game and a lock-puzzle screen on a MIDP Canvas,
 * all sharing static state and painting through the g field. A screen host drives each screen by
 * calling a handler with phase 0 to update, 1 to paint, 2 to set up and 3 to tear down, and the
 * update phase acts only while its id equals stackTop. In the timing game, updateState moves
 * gameState through intro, difficulty choice, play, hit or miss feedback, result and game over.
 * During play, advanceLanes scrolls rows that loadLevel read from a resource, checkHit judges each
 * new key press against them, and drawPlayfield paints the result. The quiz uses generateQuestion
 * to pick operands, checkKeyBits to collect typed digits, and drawKeypad and drawInput to render
 * them. Keys are bit masks, and a new press is keyState & ~prevKeys; timers count down by
 * frameDelta milliseconds.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Engine
extends Canvas
implements Runnable {

    public static boolean enabled;
    public int viewState = 0;
    public int viewSubState = 0;
    public static int globalCounter = 0;
    private static long savedTime;
    public static int pendingKey;
    public static String[] textLines;
    private static byte[] rawBytes;
    private static byte[] auxBytes;
    private static byte[] cacheBytes;
    private static byte[] packBytes;
    private static byte[] tileBytes;
    private static byte[] mapBytes;
    private static boolean readyFlag;
    private static boolean busyFlag;
    private static byte[] levelBytes;
    private static int cursorA;
    private static int cursorB;
    private static int cursorC;
    private static int selection;
    private static String statusText;
    private static byte[] tableBytes;
    private static byte[] extraBytes;
    public static short[] frameTable;
    public static short[][] frameSets;
    private static byte[] spareBytes;
    public static boolean optionEnabled;
    public static boolean optionActive;
    private static byte[] bufferBytes;
}
