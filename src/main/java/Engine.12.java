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

	public static int prevKeys, keyState, lastPressedKey;
	public static boolean dialFlag;
	public int frame = 0;
	private static long[] crcTable;
	public Graphics graphics;
	public static Random random = new Random();
	private static long startTime=0;
	private static String versionText="0.0";
	public int memMaxWidth = 0;

	/**
	 * Stack of screen ids; the active screen is always read as screenStack[stackTop], and
	 * navigate, drawMenuItems and drawOverlay change their behaviour when it holds 3, 9 or 14.
	 */
	private static int[] screenStack = new int[8];
	private static int stackTop = 0;

	public static String[] labelsA, optionNames;
	public static byte[] dataA;
	public static byte[][] colorData;
	public static String[] menuTexts, dayNames;
	public static byte[][] mapData2;
	public static byte[] cosData;
	private static byte[] mapData3;
	private static String[] labels3;
	public static long timer;
	/**
	 * selectedIndex is the cursor that navigate moves and returns. dialogDepth holds the row last
	 * highlighted by drawMenuItems. labelX, labelY2, labelWidth and rowHeight are the menu
	 * geometry saved by drawListDialog.
	 */
	private static int selectedIndex, dialogDepth, labelX, labelY2, labelWidth, rowHeight;
	private static boolean needsRedraw, clockVisible;
	private static boolean blinkOn2;
	private static RecordStore recordStore;
	private static Sprite iconPainter, textFont, buttonPanel, smallFont, warningFont, arrowIcons, progressBar;
	public static short[][] costTable;
	public static byte lives;
	public static byte dayCounter;
	private static int countdown;
	private static Image[] icons = new Image[4];
	private static byte[] unlockFlags;
	public static boolean busy, active, flashing3, soundOn;
	private static int cursorHighlight;
	public static short bestScore;
	private static byte[] menuGift;
	private static byte[] spareBytes;
	private static byte[] keysB;
	private static byte[] extraBytes;
	private static boolean blocked;
	public static String message;
	/**
	 * calendar, date and currentTime must agree; the setters change date, push it into calendar
	 * and copy its millis back to currentTime.
	 */
	public static Calendar calendar;
	public static Date date;
	public static long currentTime;

	/**
	 * Scratch calendar and date used by getField for explicit times, so reading another time never
	 * disturbs the game clock.
	 */
	public static Calendar tempCalendar;
	public static Date tempDate;
	private static StringBuffer textBuffer;
	/**
	 * Quarter-wave sine table read by sinLookup with indexes 0 to 90, so it needs at least 91
	 * entries.
	 */
	private short[] shortTable;
	private static short[] scores, bestScores;
	private static short coinTotal;
	private static byte[] flags2, levelCosts, counters, eventFlagsD;
	/**
	 * Slot numbers that loadSprites assigns per World.variant; resetGame uses them as indexes into
	 * eventFlagsD and as progress slots.
	 */
	private static byte coinCount, secondSlot, thirdSlot, fifthSlot, fourthSlot, seventhSlot, eighthSlot, sixthSlot;
	private static byte[] itemStats;
	public static byte activeSlot, colIndex;
	private static boolean actionDone;
	public static short[][] shapeTable;
	public static short[][][] shapeLayout;

	/**
	 * Sets game time to the current time plus the offset, then resyncs calendar and currentTime
	 * from date.
	 */
	public static final void setDate(int days, int hours, int minutes) {
		date.setTime(timeAt(days, hours, minutes));
		calendar.setTime(date);
		currentTime = date.getTime();
	}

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
	 * Widens every term to long before multiplying, so large day counts do not wrap; for example 1
	 * day, 2 hours and 30 minutes gives 95,400,000 ms.
	 */
	public static final long toMillis(int days, int hours, int minutes) {
		return (((long) days * 24 + (long) hours) * 60 + (long) minutes) * 60 * 1000;
	}

	/**
	 * Absolute time that lies the given offset after the current game time.
	 */
	public static final long timeAt(int days, int hours, int minutes) {
		return currentTime + toMillis(days, hours, minutes);
	}

	// Reads a Calendar field of the given time, or of the current game time when time is 0;
	// on the current game time hour 0 of the 12-hour clock reads as 12.
	public static final int getField(long time, int field) {
		if (time != 0) {
			tempDate.setTime(time);
			tempCalendar.setTime(tempDate);
			return tempCalendar.get(field);
		}
		int value = calendar.get(field);
		if (field == 10 && value == 0) {
			return 12;
		}
		return value;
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

	/**
	 * Reads the 12-hour HOUR field and MINUTE. For the current game time midnight shows as
	 * "12:mm". For an explicit time it shows as "00:mm", because only the time-0 path remaps hour
	 * 0.
	 */
	public static final String formatTime(long time) {
		return new StringBuffer().append(padNumber(getField(time, 10), 2))
			.append(":").append(padNumber(getField(time, 12), 2)).toString();
	}

	/**
	 * Calendar months are 0-based, so 1 is added; for example March 5 gives "03/05".
	 */
	public static final String formatMonthDay(long time) {
		return new StringBuffer().append(padNumber(getField(time, 2) + 1, 2))
			.append("/").append(padNumber(getField(time, 5), 2)).toString();
	}

	/**
	 * Returns the instant days ahead at hourOfDay:minute. It adds the difference from the current
	 * HOUR_OF_DAY and MINUTE, keeping the current seconds and millis. For example, at 9:30
	 * dateTimeAt(1, 18, 0) adds one day plus 9 hours minus 30 minutes, which lands on tomorrow at
	 * 18:00.
	 */
	public static final long dateTimeAt(int days, int hourOfDay, int minute) {
		return timeAt(days, 0, 0) + toMillis(0, hourOfDay - getField((long) 0, 11), minute - getField((long) 0, 12));
	}

	/**
	 * Minutes since midnight of the game clock; for example 14:05 gives 14 * 60 + 5 = 845.
	 */
	public static final int currentMinuteOfDay() {
		return getField((long) 0, 11) * 60 + getField((long) 0, 12);
	}

	// Left-pads the number with zeros to the given width.
	private static final String padNumber(int value, int width) {
		// Works in the shared static textBuffer, so the result is taken with toString before the
		// buffer is reused.
		textBuffer.setLength(0);
		textBuffer.append("000000000000");
		textBuffer.append(value);
		// Keeps only the last width characters. For example, 7 with width 2 becomes "000000000000"
		// + "7", and deleting the first 11 characters leaves "07". A value with more digits than
		// width loses its leading digits, so 123 with width 2 gives "23".
		textBuffer.delete(0, textBuffer.length() - width);
		return textBuffer.toString();
	}

	/**
	 * Returns a value from 1 to bound inclusive, not from 0. The remainder of nextInt lies between
	 * -(bound-1) and bound-1, and abs folds it into 0..bound-1 before the +1. With bound 39 the
	 * result is 1..39.
	 */
	public static final int randomRange(int bound) {
		return Math.abs(random.nextInt() % bound) + 1;
	}

	/**
	 * Sets HOUR_OF_DAY and MINUTE on the current date and clears SECOND and MILLISECOND. It then
	 * takes date from the calendar, so the time moves within the same day.
	 */
	public static final void setTimeOfDay(short hourOfDay, short minute) {
		calendar.set((int) 11, (int) hourOfDay);
		calendar.set((int) 12, (int) minute);
		calendar.set((int) 13, (int) 0);
		calendar.set((int) 14, (int) 0);
		date = calendar.getTime();
		currentTime = date.getTime();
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

	/**
	 * Draws a filled rounded panel with an outline inset by one pixel, and centres the optional
	 * label at x + w/2 with its baseline 15 pixels down.
	 */
	private final void drawButton(String label, int x, int y, int w, int h) {
		this.graphics.setColor((int) 18568);
		this.graphics.fillRoundRect((int) x, (int) y, (int) w, (int) h, (int) 19, (int) 19);
		this.graphics.setColor((int) 4812199);
		this.graphics.drawRoundRect((int) (x + 1), (int) (y + 1), (int) (w - 3 - 1), (int) (h - 3 - 1), (int) 17, (int) 17);
		if (label != null) {
			this.smallFont.drawStringAligned(this.graphics, (String) label, (int) (x + (w >> 1)), (int) (y + 15), (int) 0, (int) 1);
		}
	}

	/**
	 * A titled panel with a framed content area inset 7 pixels at the sides, 20 at the top and 13
	 * at the bottom (h - 20 - 13 = h - 33).
	 */
	private final void drawDialog(String title, int x, int y, int w, int h) {
		this.drawButton((String) title, (int) x, (int) y, (int) w, (int) h);
		this.drawFrame((int) (x + 7), (int) (y + 20), (int) (w - 14), (int) (h - 33), (boolean) false);
	}

	/**
	 * A width of 0 sizes the label to its text plus 9 pixels, and an x of -1 centres it on the
	 * 240-pixel-wide screen; the bar is always 11 pixels high.
	 */
	private final void drawLabel(String text, boolean highlight, int x, int y, int width) {
		if (width == 0) {
			width = this.textFont.textWidth((String) text) + 9;
		}
		if (x == -1) {
			x = (240 - width) / 2;
		}
		this.graphics.setColor((highlight ? 16359170 : 10074060));
		this.graphics.fillRect((int) x, (int) y, (int) width, (int) 11);
		this.smallFont.drawStringAligned(this.graphics, (String) text, (int) (x + (width >> 1)), (int) (y + 9), (int) 0, (int) 1);
	}

	/**
	 * Draws the mark and text and returns the horizontal space used, 13 pixels plus the text
	 * width, so callers can lay out the next box after it.
	 */
	private final int drawCheckbox(String s, int x, int y, boolean checked, boolean halftone) {
		this.graphics.setColor((int) 18568);
		if (checked) {
			this.graphics.fillArc((int) (x + 2), (int) (y + 2), (int) 5, (int) 5, (int) 0, (int) 0x168);
			if (halftone) {
				this.graphics.setColor((int) 16359170);
			}
			this.graphics.drawRect((int) x, (int) y, (int) 8, (int) 8);
		} else {
			this.graphics.drawArc((int) (x + 2), (int) (y + 2), (int) 3, (int) 3, (int) 0, (int) 0x168);
		}
		this.textFont.drawStringAligned(this.graphics, (String) s, (int) (13 + x), (int) (8 + y), (int) 0, (int) 0);
		return 13 + this.textFont.textWidth((String) s);
	}

	private final void drawTextField(String text, int cursorPos, int x, int y, int width) {
		this.graphics.setColor(10074060);
		this.graphics.fillRect((int) x, (int) y, (int) width, (int) 11);
		this.textFont.drawStringAligned(this.graphics, (String) text, (int) (x + 5), (int) (y + 9), (int) 0, (int) 0);
		// A negative cursorPos hides the cursor; otherwise it sits after the width of the first
		// cursorPos characters, measured from the 4-pixel text inset.
		if (cursorPos >= 0) {
			int cursorX = x + (4 + this.textFont.textWidthRange((String) text, (int) 0, (int) cursorPos));
			this.graphics.setColor((int) 16359170);
			this.graphics.drawLine((int) cursorX, (int) (y + 11 - 2), (int) cursorX, (int) (y + 1));
		}
	}

	/**
	 * Draws two 13-pixel-high arrowheads centred 6 pixels below y. The left one grows from a point
	 * at x over 7 columns, and the right one shrinks from x + width over x + width .. x + width +
	 * 6.
	 */
	private final void drawScrollBar(boolean highlight, int x, int y, int width) {
		y = y + 6;
		this.graphics.setColor((highlight ? 16359170 : 10074060));
		int col = 0;
		while (col < 7) {
			this.graphics.drawLine((int) x, (int) (y - col), (int) x, (int) (y + col));
			col++;
			x++;
		}
		// After the first loop x has already moved 7 pixels, so this places the right arrowhead's
		// base exactly width pixels from the start.
		x = x + (width - 7);
		int w = 7;
		while (--w >= 0) {
			this.graphics.drawLine((int) x, (int) (y - w), (int) x, (int) (y + w));
			x++;
		}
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

	public final void drawProgress(int value, int max, String label, int x, int y) {
		// Draws 20 boxes 5 pixels apart and fills 1 + percent / 5 of them. For example, value 3 of
		// max 10 gives 30 percent and 7 filled boxes. Any value above zero fills at least one box,
		// and value 0 fills none. max must be non-zero, because the integer division would
		// otherwise throw.
		int filled = value * 100 / max;
		int segments = 1 + filled / 5;
		if (segments == 1 && value == 0) {
			segments = 0;
		}
		int i = 0;
		while (i < 20) {
			if (segments != 0) {
				this.graphics.fillRect((int) (x + 5 * i), (int) y, (int) 4, (int) 4);
				--segments;
			} else {
				this.graphics.drawRect((int) (x + 5 * i), (int) y, (int) 3, (int) 3);
			}
			++i;
		}
		if (label != null) {
			this.smallFont.drawStringAligned(this.graphics, new StringBuffer().append((String) label).append((String) ": ").append((int) filled).append((String) "%").toString(), (int) x, (int) (y + 12), (int) 12, (int) 4);
		}
	}

	public final void drawSoftKeys(Sprite sprite, int rightIndex, int leftIndex) {
		// Indexes into labels3, with -1 leaving that side empty. The left label is placed from x =
		// 3 and the right one from x = 237, both at y = 295.
		if (leftIndex != -1) {
			sprite.drawStringAligned(this.graphics, (String) this.labels3[leftIndex], (int) 3, (int) 295, (int) 0, (int) 0);
		}
		if (rightIndex != -1) {
			sprite.drawStringAligned(this.graphics, (String) this.labels3[rightIndex], (int) 237, (int) 295, (int) 0, (int) 8);
		}
	}

	/**
	 * Draws the outer rounded rectangle and then the inner colour inset 3 pixels on every side
	 * with a slightly smaller corner arc, which leaves a 3-pixel border.
	 */
	public final void fillBorderedRect(int x, int y, int w, int h, int outlineColor, int innerColor) {
		this.graphics.setColor((int) outlineColor);
		this.graphics.fillRoundRect((int) x, (int) y, (int) w, (int) h, (int) 19, (int) 19);
		this.graphics.setColor((int) innerColor);
		int i = 3;
		this.graphics.fillRoundRect((int) (x + 3), (int) (y + 3), (int) (w - i * 2), (int) (h - i * 2), (int) 16, (int) 16);
	}

	public final void drawFrame(int x, int y, int w, int h, boolean highlight) {
		// The fill colour is the same one the highlight-only path of drawMenuItems draws over an
		// old highlight, so erasing blends into this background.
		this.graphics.setColor((int) 16777215);
		this.graphics.fillRect((int) x, (int) y, (int) w, (int) h);
		this.graphics.setColor((highlight ? 16359170 : 4812199));
		this.graphics.drawRect((int) x, (int) y, (int) (w - 1), (int) (h - 1));
	}

	/**
	 * Uses the row height saved by drawListDialog and always draws chevrons; the last argument
	 * selects a full redraw or a highlight move.
	 */
	public final void drawMenu(String[] items, int selectedIndex, int x, int y, int width, boolean showArrow, boolean force) {
		this.drawMenuItems((String[])items, (int)selectedIndex, (int)x, (int)y, (int)width, (int)this.rowHeight, true, (boolean)showArrow, (boolean)force);
	}

	public final void drawMenuItems(String[] items, int selectedIndex, int x, int baseY, int width, int itemHeight, boolean chevron, boolean showLeftRight, boolean forceRedraw) {

		if (forceRedraw) {
			// A full redraw rebuilds every row's hit region, so regions from earlier screens are
			// cleared first.
			this.clearRegions();
			this.graphics.setColor((int)16359170);
			int item = 0;
			int y = baseY;
			while (item < items.length) {
				if (showLeftRight && item == selectedIndex) {
					this.arrowIcons.paintFrame((Graphics)this.graphics, (int)60, (int)(x - 1), (int)(y + 13), (int)0);
					this.arrowIcons.paintFrame((Graphics)this.graphics, (int)61, (int)(x + width - 11), (int)(y + 13), (int)0);
				} else if (chevron) {
					this.graphics.drawLine((int)(x + 3), (int)(y + 2), (int)(x + 6), (int)(y + 5));
					this.graphics.drawLine((int)(x + 6), (int)(y + 5), (int)(x + 3), (int)(y + 8));
				}
				if (item == selectedIndex) {
					this.graphics.drawRect((int)(x + 9), (int)y, (int)(width - 21), (int)10);
				}
				// The row whose text equals optionNames[4] is drawn in warningFont instead of
				// textFont.
				if (!(items[item].equals(this.optionNames[4]))) {
					this.textFont.drawStringAligned(this.graphics, items[item], x + 11, y + 9, 0, 0);
				} else {
					this.warningFont.drawStringAligned(this.graphics, items[item], x + 11, y + 9, 0, 0);
				}
				int inset = 0;
				// On screen 14 each row's hit region is widened 10 pixels to the left.
				if (14 == this.screenStack[this.stackTop]) {
					inset = 10;
				}
				this.addRegionFull(x - inset, y - (itemHeight - 10) + 1, width - 21 + 9 + inset, itemHeight, 7, item, 8, item);
				item++;
				y += itemHeight;
			}
			// Remembers the highlighted row so a later highlight-only call can erase it.
			this.dialogDepth = selectedIndex;
		} else {
			// Only moves the highlight from the previous row to the new one.
			this.graphics.setColor((int)0xffffff);
			// Assumes the same x, baseY, width and itemHeight as the last full draw, since it
			// erases the old rectangle by recomputing its position.
			this.graphics.drawRect((int)(x + 9), (int)(baseY + this.dialogDepth * itemHeight), (int)(width - 21), (int)10);
			this.graphics.setColor((int)16359170);
			this.graphics.drawRect((int)(x + 9), (int)(baseY + selectedIndex * itemHeight), (int)(width - 21), (int)10);
			this.dialogDepth = selectedIndex;
		}
	}

	/**
	 * Reuses the geometry stored by drawListDialog without forcing a redraw, so it only moves the
	 * highlight and must follow a full drawListDialog.
	 */
	public final void drawMenu(String[] items, int selectedIndex) {
		this.drawMenu((String[])items, (int)selectedIndex, (int)this.labelX, (int)this.labelY2, (int)this.labelWidth, (boolean)false, (boolean)false);
	}

	public final void drawMenu(String[] items, int selectedIndex, boolean showArrow, boolean twoColumns) {
		this.drawMenu((String[])items, (int)selectedIndex, (int)this.labelX, (int)this.labelY2, (int)this.labelWidth, (boolean)showArrow, (boolean)twoColumns);
	}

	public final int countChar(String str, int charCode) {
		int count = 0;
		int i = 0;
		while (i < str.length()) {
			if (str.charAt(i) == charCode) {
				count++;
			}
			i++;
		}
		return count;
	}

	// Title lines are separated by '|'.
	public final int drawListDialog(String title, String[] items, int selectedIndex, int x, int y, int height, int offset, boolean vertical) {
		int titleHeight = 0;
		if (title != null) {
			titleHeight = this.countChar((String) title, (int) 124) + 1;
		}
		int titleY = titleHeight * 12 + 10;
		if (height < 0) {
			// For example, 3 items and a one-line title give titleY = 22 and height 3 * 12 + 22 +
			// 25 = 83.
			height = items.length * 12 + titleY + 25;
		}
		if (x < 0) {
			x = 5;
		}
		if (y < 0) {
			// Shift binds looser than minus, so this is (298 - height) / 2; with height 83 it
			// gives 107, centring the panel vertically.
			y = 298 - height >> 1;
		}
		this.drawButton(null, (int) x, (int) y, (int) (240 - 2 * x), (int) height);
		this.drawFrame((int) (x + 7), (int) (y + titleY), (int) (240 - 2 * (x + 7)), (int) (height - titleY - 8), (boolean) false);
		y = y + 17;
		if (title != null) {
			this.smallFont.drawStringAligned(this.graphics, (String) title, (int) 120, (int) y, (int) 12, (int) 1);
			y = y + 13 * titleHeight;
		}
		y = y + offset;
		// Saves the row geometry for the short drawMenu overloads and for highlight-only redraws.
		this.labelX = x + 10;
		this.labelY2 = y;
		this.labelWidth = 240 - 2 * (x + 10);
		this.rowHeight = 13;
		if (items != null) {
			this.drawMenu((String[]) items, (int) selectedIndex, (int) this.labelX, (int) this.labelY2, (int) this.labelWidth, (boolean) vertical, (boolean) true);
		}
		return height;
	}

	// Returns the chosen index, -1 on back, or -2 while nothing is chosen.
	public final int navigate(int itemCount) {
		// The previous and next key masks differ on screen 3. Moving needs dialFlag, and it wraps
		// from 0 to itemCount - 1 and back.
		int prevMask = this.screenStack[this.stackTop] != 3 ? 393236 : 131076;
		int nextMask = this.screenStack[this.stackTop] != 3 ? 1573184 : 1048832;
		if ((this.lastPressedKey & prevMask) != 0 && dialFlag) {
			this.selectedIndex--;
			if (this.selectedIndex < 0) {
				this.selectedIndex = itemCount - 1;
			}
		} else if ((this.lastPressedKey & nextMask) != 0 && dialFlag) {
			this.selectedIndex++;
			if (this.selectedIndex >= itemCount) {
				this.selectedIndex = 0;
			}
		} else if ((this.keyState & ~this.prevKeys & 0x208020) != 0) {
			return this.selectedIndex;
		} else if ((this.keyState & ~this.prevKeys & 16384) != 0) {
			return -1;
		} else {
			return -2;
		}
		// A move also returns -2, so the caller redraws the highlight and waits for a confirm.
		return -2;
	}

	private final void drawOverlay(Sprite font) {
		this.drawOverlay((Sprite) font, (boolean) true, (boolean) true, (boolean) true, (boolean) true);
	}

	public final void drawOverlay(Sprite font, boolean showClock, boolean showDate, boolean showMoney, boolean showProgress) {
		Graphics g = this.graphics;
		// The clock uses the 12-hour HOUR and MINUTE fields. The AM/PM icon frame is chosen from
		// AM_PM, whose value 0 means AM, with a different frame pair for buttonPanel and
		// smallFont.
		if (showClock && this.clockVisible) {
			font.drawString((Graphics) g, (String) this.padNumber((int) this.getField((long) 0, (int) 10), (int) 2), (int) 208, (int) 12, (int) 6, (int) 24);
			font.drawStringAligned(g, (String) ":", (int) 210, (int) 12, (int) 6, (int) 24);
			font.drawString((Graphics) g, (String) this.padNumber((int) this.getField((long) 0, (int) 12), (int) 2), (int) 222, (int) 12, (int) 6, (int) 24);
			int iconFrame = 0;
			if (font == this.buttonPanel) {
				if (this.getField((long) 0, (int) 9) == 0) {
					iconFrame = 19;
				} else {
					iconFrame = 20;
				}
			} else if (font == this.smallFont) {
				if (this.getField((long) 0, (int) 9) == 0) {
					iconFrame = 17;
				} else {
					iconFrame = 18;
				}
			}
			this.iconPainter.paintFrame((Graphics) g, (int) iconFrame, (int) 222, (int) 12, (int) 0);
		}
		if (showDate) {
			System.out.println((String) new StringBuffer().append((String) "in Display date").append((boolean) this.soundOn).toString());
			// The date is drawn only while soundOn is false.
			if (!this.soundOn) {
				font.drawStringAligned(g, (String) this.dayNames[this.getField((long) 0, (int) 7) - 1], (int) 2, (int) 12, (int) 0, (int) 20);
				font.drawStringAligned(g, (String) this.formatMonthDay((long) 0), (int) 2, (int) 25, (int) 0, (int) 20);
			}
		}
		if (showMoney && this.clockVisible) {
			this.iconPainter.paintFrame((Graphics) g, (int) 13, (int) 197, (int) 25, (int) 0);
			font.drawStringAligned(g, (String) this.formatCode((short) this.coinTotal), (int) 230, (int) 24, (int) 0, (int) 24);
		}
		// Progress is drawn only when not active and not on screen 3. Screen 9 always shows
		// sequence 0.
		if (showProgress && !this.active) {
			if (this.screenStack[this.stackTop] != 3) {
				if (this.screenStack[this.stackTop] != 9) {
					if (World.actors[World.playerIndex].activeSprite == World.actors[World.playerIndex].sideSprite
						|| this.blocked) {
						this.progressBar.setSequence((int) 0);
					} else if (this.countUnreadSms() != 0 && this.progressBar.sequence == 0
						&& !this.flashing3) {
						this.progressBar.setSequence((int) 1);
						this.triggerSound((int) 22, (boolean) true);
					} else if (this.countUnreadSms() == 0 && this.progressBar.sequence == 1) {
						this.progressBar.setSequence((int) 0);
					}
				} else {
					this.progressBar.setSequence((int) 0);
				}
				// Painted and advanced on every call, so the current sequence animates once per
				// overlay draw.
				this.progressBar.paint((Graphics) this.graphics);
				this.progressBar.advance();
			}
		}
	}

	private final void drawSideBar(int x) {
		this.graphics.setColor((int) 18568);
		// Two discs at the top and bottom cap a filled column between them, with two rule lines
		// near each end.
		this.graphics.fillArc((int) x, (int) 26, (int) 20, (int) 20, (int) 0, (int) 0x168);
		this.graphics.fillArc((int) x, (int) 156, (int) 20, (int) 20, (int) 0, (int) 0x168);
		this.graphics.drawRect((int) x, (int) 36, (int) 19, (int) 130);
		this.graphics.setColor((int) 6724044);
		this.graphics.fillRect((int) (x + 1), (int) 37, (int) 18, (int) 129);
		this.graphics.setColor((int) 4812199);
		this.graphics.drawLine((int) (x + 2), (int) 33, (int) (x + 20 - 3), (int) 33);
		this.graphics.drawLine((int) (x + 1), (int) 35, (int) (x + 20 - 2), (int) 35);
		this.graphics.drawLine((int) (x + 1), (int) 0xa7, (int) (x + 20 - 2), (int) 0xa7);
		this.graphics.drawLine((int) (x + 2), (int) 169, (int) (x + 20 - 3), (int) 169);
		int y = 54;
		int i = 0;
		while (i < 5) {
			// Draws five rows 24 pixels apart from y = 54. The row equal to cursorHighlight uses
			// frame cursorHighlight + 2, shifted 2 pixels left, and the others use frame 8 + i.
			if (this.cursorHighlight + 8 == 8 + i) {
				this.iconPainter.paintFrame((Graphics) this.graphics, (int) (this.cursorHighlight + 2), (int) (x + 3), (int) y, (int) 0);
			} else {
				this.iconPainter.paintFrame((Graphics) this.graphics, (int) (8 + i), (int) (x + 5), (int) y, (int) 0);
			}
			if (this.scores[i] == 999 && this.bestScores[i] == 999) {
				this.smallFont.drawStringAligned(this.graphics, "999", (int) (x + 10), (int) (y + 8), (int) 0, (int) 1);
			} else {
				this.smallFont.drawStringAligned(this.graphics, new StringBuffer().append((String) "").append((int) this.scores[i]).toString(), (int) (x + 10), (int) (y + 8), (int) 0, (int) 1);
			}
			this.drawSoftKeys(this.smallFont, (int) -1, (int) -1);
			i++;
			y += 24;
		}
	}

	/**
	 * Creates four Sprite fonts from the same first setParam argument with second arguments 2, 1,
	 * 0 and 3. Each gets its own value in the sequence field.
	 */
	private static final void initFonts() {
		Sprite s = new Sprite();
		smallFont = s;
		s.setParam((int) 20973524, (int) 2);
		smallFont.sequence = 16777215;
		s = new Sprite();
		textFont = s;
		s.setParam((int) 20973524, (int) 1);
		textFont.sequence = 3229035;
		s = new Sprite();
		buttonPanel = s;
		s.setParam((int) 20973524, (int) 0);
		buttonPanel.sequence = 0;
		s = new Sprite();
		warningFont = s;
		s.setParam((int) 20973524, (int) 3);
		warningFont.sequence = 16711680;
	}

	public static final void loadSprites() {
		// Each pair of slots swaps when World.variant is not 0: 1 and 6, 4 and 8, 7 and 3, 2 and
		// 5.
		coinCount = (byte) (World.variant == 0 ? 1 : 6);
		secondSlot = (byte) (World.variant == 0 ? 6 : 1);
		thirdSlot = (byte) (World.variant == 0 ? 4 : 8);
		fourthSlot = (byte) (World.variant == 0 ? 8 : 4);
		fifthSlot = (byte) (World.variant == 0 ? 7 : 3);
		sixthSlot = (byte) (World.variant == 0 ? 3 : 7);
		seventhSlot = (byte) (World.variant == 0 ? 2 : 5);
		eighthSlot = (byte) (World.variant == 0 ? 5 : 2);
		// Resource 13 is retained and reloaded before its bytes are read into itemStats, then
		// released and the set reloaded again.
		retainResource((int) 13);
		reloadResources();
		itemStats = (byte[]) getResourceBytes((int) 13);
		releaseResource((int) 13);
		reloadResources();
	}

	public static final void scheduleStartEvents() {
		byte slot = mapData3[activeSlot];
		// dayCounter starts at 1, so dayCounter - 1 selects this day's layout; slot comes from
		// mapData3 for the active slot, and colIndex picks the column.
		short[] entry = shapeTable[shapeLayout[dayCounter - 1][slot][colIndex]];
		short subtype = entry[0];
		short category = entry[1];
		// Each day shifts the index by 8, so day 2 adds 8 to entry[2].
		short index = (short) (entry[2] + (dayCounter - 1) * 8);
		short type = entry[3];
		short mapIdx = entry[4];
		// The cost is 10 above the current score of the entry's category.
		short cost = (short) (scores[category] + 10);
		// The event time is split into four 16-bit words, most significant first.
		scheduleEventWithTarget(subtype, activeSlot, index, (short[]) new short[]{(short) (int) (dateTimeAt((int) 1, (int) 18, (int) 0) >>> 48 & 0xffffL), (short) (int) (dateTimeAt((int) 1, (int) 18, (int) 0) >>> 32 & 0xffffL), (short) (int) (dateTimeAt((int) 1, (int) 18, (int) 0) >>> 16 & 0xffffL), (short) (int) (dateTimeAt((int) 1, (int) 18, (int) 0) & 0xffffL), cost, dayOfWeek()});
		// Event 24 falls at tomorrow 18:00 and event 23 at tomorrow 14:00, and both carry the same
		// entry data and cost.
		scheduleEvent(24, (long) dateTimeAt((int) 1, (int) 18, (int) 0), (short[]) new short[]{-1, -1, subtype, category, index, type, mapIdx, cost});
		scheduleEvent(23, (long) dateTimeAt((int) 1, (int) 14, (int) 0), (short[]) new short[]{-1, -1, subtype, category, index, type, mapIdx, cost});
		setupTimers();
	}

	public static final void setupTimers() {
		// The freeze window runs from tomorrow at 18:00 to 5 hours later, 23:00.
		World.freezeStart = dateTimeAt((int) 1, (int) 18, (int) 0);
		World.freezeEnd = dateTimeAt((int) 1, (int) 18, (int) 0) + toMillis((int) 0, (int) 5, (int) 0);
	}

	public static final short dayOfWeek() {
		// A 0-based weekday of tomorrow at 18:00, with 0 meaning Sunday, because Calendar's
		// DAY_OF_WEEK starts at 1.
		return (short) (getField((long) dateTimeAt((int) 1, (int) 18, (int) 0), (int) 7) - 1);
	}

	public static final long dateOffset(int hours, int minutes) {
		int hourOfDay = getField((long) 0, (int) 11);
		long offset = toMillis((int) 0, (int) hours, (int) minutes);
		// Before noon the base is today at 12:00, and from noon on it is tomorrow at 12:00. For
		// example, at 15:00 dateOffset(2, 0) gives tomorrow at 14:00.
		if (hourOfDay >= 0 && hourOfDay < 12) {
			return dateTimeAt((int) 0, (int) 12, (int) 0) + offset;
		}
		return dateTimeAt((int) 1, (int) 12, (int) 0) + offset;
	}

	public static final void resetGame() {
		lives = 40;
		busy = true;
		dayCounter = 1;
		activeSlot = 0;
		actionDone = false;
		World.freezeEnd = 0;
		World.freezeStart = 0;
		byte i = 1;
		// Slots 1 to 8 are cleared; index 0 of counters is left as it was.
		while (i < 9) {
			counters[i] = 0;
			setProgress(i, 0);
			i++;
		}
		i = 0;
		while (i < 8) {
			unlockFlags[i] = 0;
			i++;
		}
		// Only the coinCount slot starts with progress, at its level cost plus 10.
		setProgress(coinCount, levelCosts[coinCount] + 10);
		coinTotal = 150;
		// The best scores start as a copy of the current scores.
		System.arraycopy((Object) scores, (int) 0, (Object) bestScores, (int) 0, (int) scores.length);
		short j = 1;
		while (j < 9) {
			scheduleEvent(0, (long) currentTime, (short[]) new short[]{-2, (short) j, 0});
			j++;
		}
		scheduleEvent(8, (long) currentTime, (short[]) new short[]{-2, -1, 12});
		// Events 7 and 32 fire at today's 12:01, and the others are scheduled for the current
		// time.
		scheduleEvent(7, (long) dateTimeAt((int) 0, (int) 12, (int) 1), (short[]) new short[]{12, 0});
		scheduleEvent(32, (long) dateTimeAt((int) 0, (int) 12, (int) 1), (short[]) new short[]{-1, -1});
		scheduleEvent(39, (long) currentTime, (short[]) new short[]{-1, -1});
		scheduleEvent(40, (long) currentTime, (short[]) new short[]{-1, -1});
		scheduleEvent(41, (long) currentTime, (short[]) new short[]{-1, -1});
		scheduleEvent(42, (long) currentTime, (short[]) new short[]{-1, -1});
		scheduleEvent(43, (long) currentTime, (short[]) new short[]{-1, -1});
		// flags2 is refilled from cosData for flags2.length entries, so cosData must be at least
		// that long; entry 0 is then cleared.
		System.arraycopy((Object) cosData, (int) 0, (Object) flags2, (int) 0, (int) flags2.length);
		flags2[0] = 0;
		// Because loadSprites swaps the slot pairs by variant, the same four named slots start at
		// 0 and the other four at 1 in either variant.
		eventFlagsD[secondSlot] = 0;
		eventFlagsD[fourthSlot] = 0;
		eventFlagsD[fifthSlot] = 0;
		eventFlagsD[eighthSlot] = 0;
		eventFlagsD[coinCount] = 1;
		eventFlagsD[thirdSlot] = 1;
		eventFlagsD[sixthSlot] = 1;
		eventFlagsD[seventhSlot] = 1;
		if (World.variant == 0) {
			queueSimpleEvent((int) 524453, (int) 4);
			queueSimpleEvent((int) 524452, (int) 3);
			queueSimpleEvent((int) 524451, (int) 2);
		} else {
			queueSimpleEvent((int) 524457, (int) 8);
			queueSimpleEvent((int) 524456, (int) 7);
			queueSimpleEvent((int) 524454, (int) 5);
		}
		queueSimpleEvent((int) 524475, (int) thirdSlot);
		queueSimpleEvent((int) 524475, (int) sixthSlot);
		queueSimpleEvent((int) 524475, (int) seventhSlot);
		short[] prices = new short[]{100, 50, 100, 100, 20, 500, 200, 75, 50, 25, 15, 30};
		// Each priced event lands on a different day between 1 and 39.
		short[] count = new short[40];
		j = 0;
		// randomRange(39) yields days 1..39 and count marks used days, so the retry loop always
		// ends while there are no more than 39 prices; here there are 12.
		while (j < prices.length) {
			int idx = randomRange((int) 39);
			while (count[idx] != 0) {
				idx = randomRange((int) 39);
			}
			count[idx] = 1;
			// The id is 524484 + j masked to its low 16 bits, since + binds tighter than &. The
			// hour is 1..23 and the minute 1..59, because randomRange never returns 0.
			scheduleEvent(44, (long) timeAt((int) idx, (int) randomRange((int) 23), (int) randomRange((int) 59)), (short[]) new short[]{(short) (524484 + j & 0xffff), -1, prices[j]});
			j++;
		}
		j = 1;
		while (j < 9) {
			// One event 45 is scheduled now for each slot from 1 to 8.
			scheduleEvent(45, (long) currentTime, (short[]) new short[]{-1, j});
			j++;
		}
	}

}
