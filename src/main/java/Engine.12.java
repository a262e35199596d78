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
	public static String[] menuTexts;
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
	/**
	 * Quarter-wave sine table read by sinLookup with indexes 0 to 90, so it needs at least 91
	 * entries.
	 */
	private short[] shortTable;

	/**
	 * Moves game time forward by the offset, which is built in int arithmetic and then added to
	 * the long currentTime.
	 */
	public static final void advanceTime(int days, int hours, int minutes, int seconds) {
		date.setTime(currentTime + (
			(((days * 24) + hours) * 60 + minutes) * 60 + seconds) * 1000);
		calendar.setTime(date);
		currentTime = date.getTime();
	}

	/**
	 * Builds "day month date". dayNames is indexed by DAY_OF_WEEK minus 1, because Calendar
	 * numbers Sunday as 1. menuTexts is indexed by the 0-based MONTH, and the day of month is
	 * appended unpadded.
	 */
	public static final String formatDate(long time) {
		return new StringBuffer().append(dayNames[getField(time, 7) - 1])
			.append(" ").append(menuTexts[getField(time, 2)])
			.append(" ").append(getField(time, 5)).toString();
	}

	public final int sin(int angle) {
		return this.sinLookup((int) angle);
	}

	/**
	 * Cosine as sine shifted by 90 degrees, so both share the one table.
	 */
	public final int cos(int angle) {
		return this.sinLookup((int) (angle + 90));
	}

	// Folds the angle into 0..90 degrees and reads the quarter-wave table.
	private final int sinLookup(int angle) {
		// Each step maps the angle toward 0..90. For example, 200 goes through the angle > 180
		// branch to -sinLookup(20). The value 100 becomes sinLookup(80), and -30 becomes
		// sinLookup(330), which gives -sinLookup(150) and then -sinLookup(30).
		if (angle >= 360) {
			return this.sinLookup((int) (angle - 360));
		}
		if (angle < 0) {
			return this.sinLookup((int) (angle + 360));
		}
		if (angle > 180) {
			return -this.sinLookup((int) (angle - 180));
		}
		if (angle > 90) {
			return this.sinLookup((int) (180 - angle));
		}
		return this.shortTable[angle];
	}

	private final void drawTitleBar(String title, int y, int width, int height) {
		// A width of -1 sizes the bar to the title plus 30 pixels; the bar is always centred on x
		// = 120.
		if (width == -1) {
			width = this.textFont.textWidth((String) title) + 30;
		}
		this.fillBorderedRect((int) (120 - (width >> 1)), (int) y, (int) width, (int) height, (int) 18568, (int) 6724044);
		this.smallFont.drawStringAligned(this.graphics, (String) title, (int) 120, (int) (13 + y), (int) 12, (int) 1);
		// Registers the same rectangle as the drawn bar, with 2 and 0 as its extra arguments.
		this.addRegion((int) (120 - (width >> 1)), (int) y, (int) width, (int) height, (int) 2, (int) 0);
		System.out.println((String) "DrawRoundRectangle: 1");
	}

}
