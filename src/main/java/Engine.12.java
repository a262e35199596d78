/*
 * Draws the game's screen widgets and keeps its clock, menu state and start-of-game event schedule
 * in static fields shared across the class. Game time lives in currentTime, mirrored by date and
 * calendar, and every time setter updates all three together. The formatting helpers read that
 * time through getField, where a time of 0 means the current game time. drawListDialog stores the
 * row geometry that the short drawMenu overloads and the highlight-only redraw of drawMenuItems
 * reuse, so a full draw must come first. resetGame and scheduleStartEvents seed scores, flags and
 * timed events through scheduleEvent and queueSimpleEvent.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Engine extends Canvas implements Runnable {

	public static boolean paused;

	public static int prevKeys;
	public static int keyState;
	private static long[] crcTable;
	private static long startTime=0;
	private static String versionText="0.0";
	public int memMaxWidth = 0;

	public static String[] labelsA;
	public static byte[] dataA;
	public static byte[][] colorData;
	public static byte[][] mapData2;
	public static long timer;
	private static boolean needsRedraw;
	private static boolean blinkOn2;
	private static RecordStore recordStore;
	public static short[][] costTable;
	private static int countdown;
	private static Image[] icons = new Image[4];
	public static short bestScore;
	private static byte[] menuGift;
	private static byte[] spareBytes;
	private static byte[] keysB;
	private static byte[] extraBytes;
	public static String message;

}
