/*
 * Drives the end-of-turn, stats and menu flow of an MIDP canvas through static shared state.
 * startLevel and tickTurn close a turn: each counts an attempt for the current index, adds coins
 * capped at 9999 and clears the player's menu state. computeStats fills answers through
 * computeBonus, and drawStat then paints one stat row per call using the shared rowOffset. Most
 * methods act on the player actor at Actor.actors[Actor.playerIndex], and on overlayActor as well
 * when bonusRound is set. pushSnapshot and popSnapshot keep pathIndex in step with the snapshots
 * stack, so each depth restores its own selection index.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Engine extends Canvas implements Runnable {
    public static boolean paused;
    private static long lastTime;
    public Thread thread = null;
    public long[] timestamps = new long[100];
    public int timestampPointer = 0;
    private static byte[] itemCosts;
    private static byte[] itemValues;
    private static byte[] mapData3;
    public static short[][] bonusTable;
    public static boolean skipIntro;
    public static boolean waitingForInput;
    public static boolean resetDone;
}
