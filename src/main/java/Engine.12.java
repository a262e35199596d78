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
	public int frame = 0;
	private static long[] crcTable;
	public static Random random = new Random();
	private static long startTime=0;
	private static String versionText="0.0";
	public int memMaxWidth = 0;

	public static String[] labelsA;
	public static byte[] dataA;
	public static byte[][] colorData;
	public static String[] menuTexts;
	public static String[] dayNames;
	public static byte[][] mapData2;
	public static byte[] cosData;
	private static byte[] mapData3;
	public static long timer;
	private static boolean needsRedraw;
	private static boolean clockVisible;
	private static boolean blinkOn2;
	private static RecordStore recordStore;
	private static Sprite iconPainter;
	private static Sprite progressBar;
	public static short[][] costTable;
	public static byte lives;
	public static byte dayCounter;
	private static int countdown;
	private static Image[] icons = new Image[4];
	private static byte[] unlockFlags;
	public static boolean busy;
	public static boolean active;
	public static boolean flashing3;
	public static boolean soundOn;
	private static int cursorHighlight;
	public static short bestScore;
	private static byte[] menuGift;
	private static byte[] spareBytes;
	private static byte[] keysB;
	private static byte[] extraBytes;
	private static boolean blocked;
	public static String message;
	public static Date date;
	/**
	 * Quarter-wave sine table read by sinLookup with indexes 0 to 90, so it needs at least 91
	 * entries.
	 */
	private short[] shortTable;
	private static short[] scores;
	private static short[] bestScores;
	private static short coinTotal;
	private static byte[] flags2;
	private static byte[] levelCosts;
	private static byte[] counters;
	private static byte[] eventFlagsD;
	/**
	 * Slot numbers that loadSprites assigns per World.variant; resetGame uses them as indexes into
	 * eventFlagsD and as progress slots.
	 */
	private static byte coinCount;
	private static byte secondSlot;
	private static byte thirdSlot;
	private static byte fifthSlot;
	private static byte fourthSlot;
	private static byte seventhSlot;
	private static byte eighthSlot;
	private static byte sixthSlot;
	private static byte[] itemStats;
	public static byte colIndex;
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
	 * Returns the instant days ahead at hourOfDay:minute. It adds the difference from the current
	 * HOUR_OF_DAY and MINUTE, keeping the current seconds and millis. For example, at 9:30
	 * dateTimeAt(1, 18, 0) adds one day plus 9 hours minus 30 minutes, which lands on tomorrow at
	 * 18:00.
	 */
	public static final long dateTimeAt(int days, int hourOfDay, int minute) {
		return timeAt(days, 0, 0) + toMillis(0, hourOfDay - getField((long) 0, 11), minute - getField((long) 0, 12));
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
