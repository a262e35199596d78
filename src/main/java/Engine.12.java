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
	private static long startTime=0;
	private static String versionText="0.0";
	public int memMaxWidth = 0;

	public static String[] labelsA;
	public static byte[] dataA;
	public static byte[][] colorData;
	public static String[] menuTexts;
	public static String[] dayNames;
	public static byte[][] mapData2;
	private static byte[] mapData3;
	public static long timer;
	private static boolean needsRedraw;
	private static boolean clockVisible;
	private static boolean blinkOn2;
	private static RecordStore recordStore;
	private static Sprite iconPainter;
	private static Sprite progressBar;
	public static short[][] costTable;
	private static int countdown;
	private static Image[] icons = new Image[4];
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
	/**
	 * Quarter-wave sine table read by sinLookup with indexes 0 to 90, so it needs at least 91
	 * entries.
	 */
	private short[] shortTable;
	public static byte colIndex;
	public static short[][] shapeTable;
	public static short[][][] shapeLayout;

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
					if (Actor.actors[Actor.playerIndex].activeSprite == Actor.actors[Actor.playerIndex].sideSprite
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
		Actor.freezeStart = dateTimeAt((int) 1, (int) 18, (int) 0);
		Actor.freezeEnd = dateTimeAt((int) 1, (int) 18, (int) 0) + toMillis((int) 0, (int) 5, (int) 0);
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

}
