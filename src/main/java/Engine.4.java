/*
 * Runs a stack of screens, each driven by a dispatch method that takes a phase (0 input, 1 paint,
 * 2 enter, 3 leave, and in two screens 4) plus its stack index. Most screens only react to input
 * or paint when that index equals stackTop. Input comes from the static keyState and
 * prevKeys bitfields. The screens share static cursor, paging, undo and redraw fields, so each
 * enter phase resets them and each leave phase drops its sprites and buffers. loadUrlSettings
 * turns application properties into the flags that decide whether allUnlocked is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Engine extends Canvas implements Runnable {
 public static boolean paused;
 public static int cursorY;
 public static int repeatTimer2;
 public boolean dirty = false;
 public static int elapsed2 = 0;
 private static String[] helpText;
 public static int frameDelta = 0;
 private static int maxFrameMs = 2000;
 private static long startTime = 0L;
 public static byte[] modeOrder = { 0, 0, 1, 2 };
 public static String[] menuLabels;
 private static int lastPage;
 private static int subState;
 private static boolean blinkOn2;
 private static int blinkTicks;
 private static String labelText;
 public static short[][] bonusTable;
 private static String[] helpLines;
 public static boolean soundOn;
 public static boolean active;

}
