/*
 * Runs the game canvas as a stack of screens, where each handler gets an event code and the stack
 * depth it sits at. Event 0 reacts to newly pressed keys, 1 paints, 2 sets up the screen's state,
 * 3 clears it and 4 refreshes after a screen above it closes. Overlay dialogs call dispatchScreen
 * on the entry below them so the underlying screen keeps updating and drawing behind them.
 * Selection, redraw and phase flags live in shared static fields, so a handler's event 2 must run
 * before its events 0 and 1 rely on them. The location map loads its table over several frames,
 * then moves a blinking cursor between locations and shows the travel time to the chosen one.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine extends Canvas implements Runnable {
	private static int activeKeyIndex;
	public static long elapsed = 0L;
	private static long startTime = 0L;
	public boolean paused2 = false;

	public static String[] labels, rawStrings, itemNames = new String[9];
	private static byte[] itemValues;
	private static byte[] mapData3;
	private static byte[] paletteData;
	private static byte[] levelBounds;
	private static byte[] animData;
	private static byte[] endData;
	private static byte[] musicData;
	private static boolean blinkOn2;
	private static int cursorX;
	public static short[][] bonusTable;
	private static final String[] categoryCodes = {
			"MDPL", "ASP3", "PPTT", "LMNS", "SCDA", "MMN", "WH", "BS", "SIMULATIONS", "OPERATOR"
		};
	public static boolean busy;
	public static short bestScore;
	private static byte[] mapBuf1;
	private static byte[] mapBuf3;
	private static byte[] menuGift;
	private static byte[] mapData;

}
