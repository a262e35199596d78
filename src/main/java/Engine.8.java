/*
 * Implements the phone game's canvas. The shown code covers the main menu, a screen for typing
 * cheat codes, the code rules that change the saved character's scores, levelCosts, coinTotal, time and
 * unlocks, and a timed arithmetic mini-game. Screen handlers share one signature (event, screen,
 * params). Event 2 sets a screen up, 0 updates it each frame, 1 paints it, 3 frees it, and the
 * main menu also takes 4 to restore its cursor. A handler reacts to keys only when its screen
 * number equals stackTop, the top of screenStack. Nearly all state is static and shared: key
 * bits, frameDelta, the redraw flags and the mini-game variables.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Engine extends Canvas implements Runnable {
    public static boolean running;
    private static int lastKey;
    private static boolean fullRepaint;
    private static long startTime;
    private static long[] timeStamps;
    private static long lastFrameTime = 0L;
    private static long elapsedTime = 0L;
    public static byte[] levelThresholds = {0, 30, 65, 125};
    public static short[] textIds = {20, 21, 22, 23, 24, 25, 26};
    public static byte[][] tables;
    private static byte[] resourceData;
    private static byte[] paletteData;
    private static byte[] frameData;
    private static byte[] offsetData;
    private static byte[] lengthData;
    private static byte[] stateData;
    private static byte[] flagData;
    private static byte[] extraData;
    private static boolean soundEnabled;
    private static int scrollOffset;
    private static int scrollLimit;
    public static short[] scores;
    public static short[][] textIndex;
    private static String[] strings;
    private static final String[] tags = {"MDPL", "ASP3", "PPTT", "LMNS", "SCDA", "MMN", "WH", "BS", "SIMULATIONS",
            "OPERATOR"};
    public static boolean soundOn;
    public static boolean vibrationOn;
}
