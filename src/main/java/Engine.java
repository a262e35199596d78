/*
 * Runs a MIDP canvas game. A thread started on first show repaints the canvas, and each paint
 * sends numbered events to the handler of the screen at the top of a fixed-size stack of screen
 * ids. pushScreen, popScreen, resetStack and replaceScreen send events 2, 3 and 4 as screens open,
 * close or show again, and each frame sends events 0 and 1. Key flags from keyToFlag, compared
 * with those of the previous check, drive multi-tap text entry, whose timers count down by the
 * frameDelta that run measures. Static helpers read big-endian values and length-prefixed arrays
 * from resource bytes, and compute the CRC-32 that embedPayload stores.
 *
 * Engine is the game's MIDP canvas. This part holds the shared static state, loads data tables and
 * text from packed resources, and runs three screens: a paced loading sequence, a two-choice
 * startup prompt and the title screen with its option lists. Each screen handler takes an event
 * code (0 update, 1 paint, 2 enter, 3 leave, 4 restore) and keeps its progress in static counters
 * between calls, so the order of enter, update and paint matters. Screens move on through
 * pushScreen, replaceScreen and resetStack. A one-byte flag in the "newlabelrs" record store
 * decides whether the blinking label appears.
 *
 * Finds a path across the tile map for actor movement and draws debug overlays. findMoveDirection
 * reads shared static state (mapWidth, mapHeight, passable, tileMap, roomObjects and Actor.actors).
 * It runs a breadth-first flood fill from the source cell, then walks back from the reached goal
 * to choose the first step. A target off the map is first moved onto it by walking towards it with
 * getDirection. A target cell holding an object counts as reached at any cell bordering the
 * object's bounds. drawBoxes and drawPolyline are static helpers that outline quadrilaterals, the
 * player position and a polyline.
 *
 * Runs a new-game setup screen and a scrolling info screen on a MIDP Canvas, plus helpers that
 * build a preview sprite and load a level table resource. runNewGameScreen and runInfoScreen take an op
 * code: 0 handles input for one frame, 1 paints, 2 loads resources and resets state, 3 releases
 * them. The setup form moves setupStep through team choice, name entry, slot options, colors,
 * point distribution and a final dialog. Static fields such as selectedColors, slotColors and
 * displayColors are shared by buildPreview, the adjust methods and the colour helpers. saveSelection
 * copies the finished choices into Actor, and loadSelection reads them back.
 *
 * Runs a stack of screens, each driven by a dispatch method that takes a phase (0 input, 1 paint,
 * 2 enter, 3 leave, and in two screens 4) plus its stack index. Most screens only react to input
 * or paint when that index equals stackTop. Input comes from the static keyState and
 * prevKeys bitfields. The screens share static cursor, paging, undo and redraw fields, so each
 * enter phase resets them and each leave phase drops its sprites and buffers. loadUrlSettings
 * turns application properties into the flags that decide whether allUnlocked is set.
 *
 * Drives a stack of screens on a 240x298 canvas, where each screen handler receives an event code
 * (update, render, init, dispose, resume), its own depth in screenStack and an argument
 * array. Handlers react to keys only when their depth equals stackTop. A key counts as newly
 * pressed when keyState & ~prevKeys matches a mask. Handlers change the stack through pushScreen,
 * popScreen and replaceScreen. Nearly all state is held in static fields shared between handlers,
 * such as the selected entry, the sound flags, the speed and the game clock. Init must run before
 * update and render because it builds the strings, sprites and buffers they read, and dispose
 * clears them again.
 *
 * Drives one timed activity, called an event, through four phases that handleTimedEvent selects: enter,
 * update, paint and leave. Enter resets the per-event flags, copies the four stats and reads the
 * event id and target from actionData. Update advances the game clock and runs the per-event
 * script, which is keyed to the eventTick countdown. Paint draws the lower screen and the event
 * animations, then slides the message panel in and counts stat changes up one step at a time.
 * Leave applies the result and clears the shared static state. Enter must run before update or
 * paint, because it allocates savedStats and statDeltas and sets activityId.
 *
 * Drives the end-of-turn, stats and menu flow of an MIDP canvas through static shared state.
 * finishEvent and tickTurn close a turn: each counts an attempt for the current activityId, adds coins
 * capped at 9999 and clears the player's menu state. computeStats fills statDeltas through
 * computeBonus, and drawStat then paints one stat row per call using the shared rowOffset. Most
 * methods act on the player actor at Actor.actors[Actor.playerIndex], and on partnerSprite as well
 * when withPartner is set. pushSnapshot and popSnapshot keep pathIndex in step with the snapshots
 * stack, so each depth restores its own selection index.
 *
 * Implements the phone game's canvas. This part covers the main menu, a screen for typing
 * cheat codes, the code rules that change the saved character's scores, friendshipLevels, coinTotal, time and
 * unlocks, and a timed arithmetic mini-game. Screen handlers share one signature (event, screen,
 * params). Event 2 sets a screen up, 0 updates it each frame, 1 paints it, 3 frees it, and the
 * main menu also takes 4 to restore its cursor. A handler reacts to keys only when its screen
 * number equals stackTop, the top of screenStack. Nearly all state is static and shared: key
 * bits, frameDelta, the redraw flags and the mini-game variables.
 *
 * Runs an arithmetic quiz, a scrolling key-timing game and a lock-puzzle screen on a MIDP Canvas,
 * all sharing static state and painting through graphics. A screen host drives each screen by
 * calling a handler with phase 0 to update, 1 to paint, 2 to set up and 3 to tear down, and the
 * update phase acts only while its id equals stackTop. In the timing game, updateState moves
 * gameState through intro, difficulty choice, play, hit or miss feedback, result and game over.
 * During play, advanceLanes scrolls rows that loadLanes read from a resource, checkHit judges each
 * new key press against them, and drawPlayfield paints the result. The quiz uses generateQuestion
 * to pick operands, checkKeyBits to collect typed digits, and drawKeypad and drawInput to render
 * them. Keys are bit masks, and a new press is keyState & ~prevKeys; timers count down by
 * frameDelta milliseconds.
 *
 * Runs the game canvas as a stack of screens, where each handler gets an event code and the stack
 * depth it sits at. Event 0 reacts to newly pressed keys, 1 paints, 2 sets up the screen's state,
 * 3 clears it and 4 refreshes after a screen above it closes. Overlay dialogs call dispatchScreen
 * on the entry below them so the underlying screen keeps updating and drawing behind them.
 * Selection, redraw and phase flags live in shared static fields, so a handler's event 2 must run
 * before its events 0 and 1 rely on them. The location map loads its table over several frames,
 * then moves a blinking cursor between locations and shows the travel time to the chosen one.
 *
 * Engine is the game canvas, and most of its state is shared statics used by loading, map queries,
 * depth sorting, room drawing and a text-entry dialog. A level is built by calling loadLevelStep
 * with rising step numbers until it returns true. Each step keeps reading levelBytes from where
 * readPos was left. The steps fill tileMap, where each cell holds an index into roomObjects or -1, and
 * later queries such as isWalkable, findTopLayer and findInteraction read those two arrays
 * together. layoutSprites then calls sortSprites and findTopLayer to give each moving actor a
 * depth before it is inserted into layer 0.
 *
 * Draws the game's screen widgets and keeps its clock, menu state and start-of-game event schedule
 * in static fields shared across the class. Game time lives in currentTime, mirrored by date and
 * calendar, and every time setter updates all three together. The formatting helpers read that
 * time through getField, where a time of 0 means the current game time. drawListDialog stores the
 * row geometry that the short drawMenu overloads and the highlight-only redraw of drawMenuItems
 * reuse, so a full draw must come first. resetGame and scheduleStartEvents seed scores, flags and
 * timed events through scheduleEvent and queueSimpleEvent.
 *
 * Drives a game's timed story logic and holds all of its shared state in static fields: stats
 * (scores, bestScores), per-slot progress (friendshipLevels, counters), a table of up to 80 timed events
 * (eventData, eventTimes) and a queue of up to 40 NPC messages. runAllEvents polls the event
 * table, and runEvent dispatches each due row on its id in column 0. Handlers usually remove their
 * own row, change stats or progress, queue messages or text entries, and schedule follow-up ids,
 * so each step of the story is a chain of events. Many handlers wait on shared state before they
 * fire: currentTime, the top of screenStack, lastSelected or activeSlot, and the count of unread
 * entries. The arrays such as eventData, scores and messageSenders must be allocated before any
 * scheduling or polling call.
 *
 * Turns touch input into game input for a canvas. Pointer callbacks queue raw events, and
 * dispatchEvents replays them through handleTouch, which checks two fixed soft-key areas and a
 * table of up to 50 rectangular regions, each carrying a packed press command and a packed release
 * command. runCommand decodes a command into cursor or selection updates, state changes and calls
 * to pressKey. A tapped map point becomes a packed cell target, which updateStylusTarget, called
 * repeatedly, turns into one step of key presses at a time. resetStylus empties the region table
 * before a new set is added.
 *
 * Runs the conversation screen on top of the game canvas. It is a state machine driven by
 * dialogState: it shows a character's lines page by page, then a wheel of gift and activity
 * options, animates the chosen item and the character's reaction, and applies the friendship
 * change. From there it can hand off to travel or to an ending. The screen stack calls
 * handleDialogScreen with an event code, and both update and draw first delegate to the screen
 * beneath, so the dialogue is layered over it. All dialogue state lives in static fields shared by
 * the open, update, draw and close events. useItem, isOptionLocked and selectedLocation read the
 * menu stack that the update step pushes and pops.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Stack;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable so that showNotify can run the game loop on its own thread.
 */
public final class Engine extends Canvas implements Runnable {

	public static boolean locationSoundOn;

	// Key flags of the previous check; keys in keyState but not here are new.
	public static int prevKeys;

	// Key flags as built by keyToFlag.
	public static int keyState;

	// Maps a key code to its key flag.
	private static final int keyToFlag(int code) {
		// Each digit key's flag is 1 shifted left by the digit's value (0 gives 0x01, 9 gives
		// 0x200), and updateInput depends on this to recover the digit; codes -11, -8 and -7 share
		// one flag, and unknown codes give 0.
		switch (code) {
		case -11:     return 0x4000;
		case -8:
		case -7:      return 0x4000;
		case -6:      return 0x8000;
		case -5:      return 0x200000;
		case -4:      return 0x80000;
		case -3:      return 0x40000;
		case -2:      return 0x100000;
		case -1:      return 0x20000;
		case 35:      return 0x400;     // #
		case 42:      return 0x800;     // *
		case 48:      return 0x01;      // 0
		case 49:      return 0x02;      // 1
		case 50:      return 0x04;      // 2
		case 51:      return 0x08;      // 3
		case 52:      return 0x10;      // 4
		case 53:      return 0x20;      // 5
		case 54:      return 0x40;      // 6
		case 55:      return 0x80;      // 7
		case 56:      return 0x100;     // 8
		case 57:      return 0x200;     // 9
		default:      return 0;
		}
	}

	// Public access to keyToFlag.
	public static final int keyMask(int c) {
		return keyToFlag(c);
	}

	// Returns the lowest key flag that is held now but was not held before,
	// or 0 if there is none.
	public static final int lowestNewKey() {
		// Example: keyState 0x24 with prevKeys 0x04 leaves 0x20 as the only new bit, so the loop
		// below returns 0x20.
		if ((keyState & ~prevKeys) == 0) return 0;   // no new key

		int mask = 1;
		// Bits 0 to 24 are scanned from the lowest, so when several keys go down together only the
		// lowest flag is reported.
		for (int i = 0; i < 25; i++) {
			if ((keyState & ~prevKeys & mask) != 0) return mask;
			mask <<= 1;
		}
		return 0;
	}

	public boolean dirty = false;
	public int score = 0;
	public int frame = 0;

	public static int elapsed2 = 0;

	/**
	 * Insertion point in inputText, from 0 to its length.
	 */
	private static int cursorIndex;
	/**
	 * Digit whose characters repeated presses cycle through, or -1 when the next press starts a
	 * new character.
	 */
	private static int activeKeyIndex;
	/**
	 * Position of the shown character within that digit's keyChars entry.
	 */
	private static int keyCycleIndex;

	private static boolean upperCase;
	/**
	 * Milliseconds, counted down by frameDelta, before a pending multi-tap character is committed.
	 */
	private static long multiTapTimer;
	/**
	 * Milliseconds, counted down by frameDelta, before the cursor blink flips.
	 */
	private static long entryBlinkTimer;
	/**
	 * Milliseconds between the last two repaints in run, never below 40.
	 */
	public static int frameDelta = 0;
	public static int frameNumber;

	/**
	 * When set, the next paint sends event 4 to the top screen before anything else; showNotify
	 * sets it and paint clears it.
	 */
	public static boolean justShown = false;

	public static boolean phoneMenuPending = false;

	// Characters cycled through by each keypad digit.
	private static String[] keyChars;

	private static StringBuffer inputText;

	public Image glowImage;
	public volatile boolean loopRunning;

	/**
	 * Set for the length of paint, so a nested call returns at once.
	 */
	private volatile boolean painting;

	/**
	 * Set by hideNotify and cleared by showNotify; while it is set, paint draws nothing and run
	 * polls only every 100 ms.
	 */
	private volatile boolean hidden;

	// Big-endian readers over a byte array.
	public static final int readU8(byte[] b, int off) {
		return b[off] & 0xFF;
	}

	public static final int readU16(byte[] b, int off) {
		return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
	}

	public static final int readU32(byte[] b, int off) {
		// A first byte of 0x80 or more lands in the sign bit and makes the result negative; bytes
		// 00 00 01 02 give 258.
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16)
				| ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	// Reads a length byte and that many bytes; off[0] is the read position and is advanced.
	public static final byte[] readByteArray(byte[] b, int[] off) {
		// The length byte is unsigned, so an array holds at most 255 entries.
		byte[] r = new byte[b[off[0]++] & 0xFF];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) (b[off[0]++] & 0xFF);
		}
		return r;
	}

	// Reads a length byte and that many 16-bit values.
	public static final short[] readShortArray(byte[] b, int[] off) {
		short[] r = new short[b[off[0]++] & 0xFF];
		// off[0] moves 2 bytes per entry, so a length byte of 3 leaves it 7 bytes past its start.
		for (int i = 0; i < r.length; i++, off[0] += 2) {
			r[i] = (short) readU16(b, off[0]);
		}
		return r;
	}

	// Reads a length byte and that many 32-bit values.
	public static final int[] readIntArray(byte[] b, int[] off) {
		int[] r = new int[b[off[0]++] & 0xFF];
		// off[0] moves 4 bytes per entry, so a length byte of 2 leaves it 9 bytes past its start.
		for (int i = 0; i < r.length; i++, off[0] += 4) {
			r[i] = readU32(b, off[0]);
		}
		return r;
	}

	// Decodes n entries of stream, starting at off[0], as ISO8859_1 strings.
	public static final String[] readStringArray(byte[][] stream, int[] off, int n) {
		// Each entry of stream is one whole string, so off[0] counts entries, not bytes.
		String[] r = new String[n];
		for (int i = 0; i < r.length; i++) {
			try {
				// An entry that fails to decode is left null, and off[0] still advances by n
				// below.
				r[i] = new String(stream[off[0] + i], "ISO8859_1");
			} catch (Exception e) {
			}
		}
		off[0] += n;
		return r;
	}

	// Big-endian 32-bit store; returns the offset after the value.
	public static final int writeInt32(byte[] b, int off, int v) {
		// The byte order matches readU32, so reading the four written bytes back gives v.
		b[off] = (byte) ((v >> 24) & 0xFF);
		b[off + 1] = (byte) ((v >> 16) & 0xFF);
		b[off + 2] = (byte) ((v >> 8) & 0xFF);
		b[off + 3] = (byte) (v & 0xFF);
		return off + 4;
	}

	private static long[] crcTable;

	public static final void initCrcTable() {
		// The table is built once, by the first CRC computation or an explicit call; later calls
		// return at once.
		if (crcTable != null) return;
		crcTable = new long[256];
		for (int n = 0; n < 256; n++) {
			// Eight shift-and-xor steps per byte value give that byte's table entry.
			long c = n & 0xFFFFFFFFL;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) != 0) c = 0xEDB88320L ^ (c >> 1);
				else c >>= 1;
			}
			crcTable[n] = c & 0xFFFFFFFFL;
		}
	}

	private static final long updateCrc(long crc, byte[] b, int off, int len) {
		initCrcTable();
		for (int i = off; i < off + len; i++) {
			// The running value's low byte, xored with the next input byte, picks the entry. crc
			// stays within 32 bits and is non-negative, so the shift brings in zeros.
			crc = crcTable[((int) crc ^ b[i]) & 0xFF] ^ (crc >> 8);
		}
		return crc;
	}

	// CRC-32 (reflected polynomial 0xEDB88320).
	public static final int computeCrc(byte[] b, int off, int len) {
		// Starts from all ones and inverts at the end; for len 0 the two inversions cancel and the
		// result is 0.
		return (int) (updateCrc(0xFFFFFFFFL, b, off, len) ^ 0xFFFFFFFFL);
	}

	// Copies data to offset 41 of map, limited by the 32-bit value at offset 33,
	// and writes the CRC of bytes 37..(41+n) right after the copied data.
	public static final void embedPayload(byte[] map, byte[] data) {
		// The copy length is the smaller of the count at offset 33 and data.length. With a stored
		// 10 and 6 data bytes, bytes 41..46 take the data and the CRC over 37..46 goes to 47..50.
		// map must hold at least 45 + n bytes.
		int n = readU32(map, 33);
		if (n > data.length) n = data.length;
		System.arraycopy(data, 0, map, 41, n);
		writeInt32(map, 41 + n, computeCrc(map, 37, 4 + n));
	}

	// Creates an image from the bytes of the given resource chunk.
	private static final Image loadImage(int resId) {
		ChunkReader reader;
		(reader = ChunkReader.createSheet(resId)).prepareBuffer();
		return Image.createImage(reader.buffer, 0, reader.buffer.length);
	}

	// Clears the screen and draws the splash image.
	public final void drawSplash(int draw, int copy, int x) {
		// Graphics.setColor ignores the top byte, so this is black; the fill covers the 240 by 298
		// area that the overlay also clips to.
		gameGraphics.setColor(0xff000000);
		gameGraphics.fillRect(0, 0, 240, 298);
		// The image is decoded again on every call.
		gameGraphics.drawImage(loadImage(8388612), 0, 0, 0);
	}

	// Builds a dimmed, blue-tinted copy of rows 184..273 of src, fading out
	// towards the bottom, using every second row.
	public final void buildGlowBackground(Image src) {
		int[] rowPixels = new int[240];
		int height = 90;
		glowImage = Image.createImage(240, height);
		Graphics glow = glowImage.getGraphics();
		glow.setColor(0);
		glow.fillRect(0, 0, 240, height);
		// Only even rows are filled, and odd rows keep the black from fillRect. src must be at
		// least 240 pixels wide and 273 rows high.
		for (int y = 0; y < height; y += 2) {
			src.getRGB(rowPixels, 0, 240, 0, 184 + y, 240, 1);
			for (int x = 0; x < 240; ++x) {
				// Grey level from integer weights 3/10, 6/10 and 1/10; white 0xFFFFFF gives 76 +
				// 153 + 25 = 254.
				int pixel = rowPixels[x], grayLevel = (((pixel & 0xFF0000) >> 16) * 3 / 10)
						+ (((pixel & 0xFF00) >> 8) * 6 / 10) + ((pixel & 0xFF) * 1 / 10);
				// Rows 62 to 88 fade linearly: row 62 keeps 28/30 of grayLevel, and row 88 only 2/30.
				if (y > 60) grayLevel = grayLevel * (height - y) / 30;
				// The tint scales grey by 0.2, 0.6 and 1.2, capped at 255; a grayLevel of 254 gives red
				// 50, green 152 and blue 304 capped to 255.
				int redLevel = grayLevel * 2 / 10;
				int greenLevel = grayLevel * 6 / 10;
				if (greenLevel > 255) greenLevel = 255;
				int blueLevel = grayLevel * 12 / 10;
				if (blueLevel > 255) blueLevel = 255;
				rowPixels[x] = ((redLevel << 16) & 0xFF0000) | ((greenLevel << 8) & 0xFF00)
						| (blueLevel & 0xFF);
			}
			glow.drawRGB(rowPixels, 0, 240, 0, y, 240, 1, false);
		}
	}

	// Key flags held down now, and flags pressed since the last frame, so that a key pressed and
	// released between two frames still counts once.
	private static int heldKeys;
	private static int pendingKeys;

	/**
	 * Set while the MIDlet is paused; MusicPlayer then starts tracks with the volume at 0.
	 */
	public static boolean muted;

	public Engine() {
		instance = this;
		// The resource cache must exist before the first retainResource, and tileData before
		// screen 0 is entered.
		initResources();
		loadResources();
		eventTypes = new byte[1024];
		eventX = new int[1024];
		eventY = new int[1024];
		// Tables of the game state that the new-game and load code fill in place.
		scores = new short[5];
		bestScores = new short[5];
		friendshipLevels = new byte[9];
		counters = new byte[9];
		eventFlagsD = new byte[9];
		// Flags 0 to 3: the story's gates and the mini-games they unlock.
		storyGates = new byte[4];
		unlockFlags = new byte[8];
		doneFlags = new byte[42];
		eventData = new short[80][];
		eventTimes = new long[80];
		messageSenders = new short[40];
		messageTextIds = new short[40];
		messageParams = new short[40][];
		smsMessages = new short[30][];
		entryData = new short[30][4];
		smsTimes = new long[30];
		calendar = Calendar.getInstance();
		date = new Date();
		tempCalendar = Calendar.getInstance();
		tempDate = new Date();
		textBuffer = new StringBuffer();
		snapshots = new Stack();
		pathIndex = new int[3];
		// The game draws into 240 by 298 with the soft-key strips below, which needs the whole
		// screen.
		setFullScreenMode(true);
	}

	// Opens the boot loader at level 1, so that it gets event 2 before its first frame.
	public final void start() {
		resetStack(0, false, null);
	}

	public final void pause() {
		pauseGame();
	}

	protected final void keyPressed(int code) {
		addKeyEvent(keyToFlag(code), 1);
	}

	protected final void keyReleased(int code) {
		addKeyEvent(keyToFlag(code), 0);
	}

	// Presses (down != 0) or releases a key flag, as a key or a soft-key touch strip does.
	public static final synchronized void addKeyEvent(int flag, int down) {
		if (down != 0) {
			heldKeys |= flag;
			pendingKeys |= flag;
		} else {
			heldKeys &= ~flag;
		}
	}

	// A press of one frame: the flag shows in the next updateKeyState and is gone in the one after.
	public static final synchronized void pressKey(int flag) {
		pendingKeys |= flag;
	}

	// Starts a frame's key state; paint calls it before events 0 and 1, which both read it.
	public static final synchronized void updateKeyState(boolean full) {
		prevKeys = keyState;
		keyState = heldKeys | pendingKeys;
		pendingKeys = 0;
		newKeys = keyState & ~prevKeys;
		hasNewKeys = newKeys != 0;
	}

	// Ends a frame: the new presses are used up, while held keys stay held.
	public static final void releaseAllKeys() {
		newKeys = 0;
		hasNewKeys = false;
	}

	// Forgets every key, so that a key still down counts as new only when pressed again.
	public static final synchronized void clearKeys() {
		heldKeys = pendingKeys = keyState = prevKeys = newKeys = 0;
		hasNewKeys = false;
	}

	// Marks multi-tap text entry; entering it starts with no digit cycling.
	private static final void setTextEntry(boolean textEntry) {
		if (textEntry) {
			activeKeyIndex = -1;
			multiTapTimer = 0;
		}
	}

	public static final void triggerSound(int id, boolean play) {
		MusicPlayer.requestPlay(play, id);
	}

	public static final void stopSound() {
		MusicPlayer.requestStop(true);
	}

	public final void showNotify() {
		// The loop thread is started only on the first show; later shows reuse it.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
		justShown = true;
		needsRedraw = false;
		hidden = false;
		// Back from a pause, sounds play aloud again.
		muted = false;
		painting = false;
	}

	public final void hideNotify() {
		hidden = true;
		// Screens 10, 12 and 13 set phoneMenuPending when the canvas is hidden.
		if (screenStack[stackTop] == 10 || screenStack[stackTop] == 12
				|| screenStack[stackTop] == 13) {
			phoneMenuPending = true;
		}
		needsRedraw = true;
		clearKeys();
	}

	public final void pauseGame() {
		hideNotify();
	}

	public final void markFrameStart(int eventType) {
		// eventType indexes arrays of 100 entries, so it must be 0 to 99; paint uses slot 0.
		timestamps[eventType] = System.currentTimeMillis();
	}

	public final void markFrameEnd(int eventType) {
		frameEndTimes[eventType] = System.currentTimeMillis();
	}

	// Debug overlay listing the screen stack entries.
	public final void drawScreenStack(Graphics graphics) {
		Font font = graphics.getFont();
		graphics.setColor(0);
		graphics.fillRect(0, 20, 50, font.getHeight() * 10);
		graphics.setColor(0xffff00);
		int y = 21;
		// Entries start at level 1, skipping the base slot 0.
		for (int i = 1; i <= stackTop; i++) {
			graphics.drawString("" + i + ":" + screenStack[i], 1, y, 20);
			y += font.getHeight();
		}
	}

	// Debug overlay outlining the hit boxes (6 ints per entry).
	public final void drawHitBoxes(Graphics graphics) {
		graphics.setFont(Font.getFont(32, 0, 8));
		graphics.setColor(0xff00ff);
		// Each entry takes 6 ints, and the first four are drawn as x, y, width and height; the
		// 300-int array holds at most 50 entries.
		for (int i = 0; i < hitBoxCount; i++) {
			int j = i * 6;
			graphics.drawRect(hitBoxes[j++], hitBoxes[j++], hitBoxes[j++],
					hitBoxes[j]);
		}
	}

	public final void paint(Graphics graphics) {
		if (painting || hidden) {
			return;
		}
		markFrameStart(0);
		painting = true;

		if (justShown) {
			// Event 4 goes first, so the top screen learns it is showing again before its frame
			// events.
			dispatchScreen(stackTop, screenStack[stackTop], FN_RESUME, null);
		}

		frameNumber++;

		dispatchEvents();
		updateStylusTarget();

		updateKeyState(true);

		Sprite.clearLayers();
		// Event 0 runs before this.graphics is set to the graphics of this paint, and event 1 runs
		// after it.
		dispatchScreen(stackTop, screenStack[stackTop], FN_UPDATE, null);
		this.graphics = graphics;
		// If a handler opened, closed or replaced a screen during event 0, stackChanged is set and
		// event 1 is skipped this frame, so the new top screen first gets event 1 on the next
		// paint.
		if (stackChanged) {
			stackChanged = false;
		} else {
			dispatchScreen(stackTop, screenStack[stackTop], FN_RENDER, null);
		}

		justShown = false;
		markFrameEnd(0);

		if (showHitBoxes) {
			drawHitBoxes(graphics);
		}

		drawBoxes(graphics, debugBoxes);
		drawPolyline(graphics, debugPolyline);

		// Debug overlay: frame rate, score/frame and memory use
		if (showDebugInfo) {
			graphics.setClip(0, 0, 240, 298);
			Font font = Font.getFont(32, 0, 8);
			graphics.setFont(font);
			fpsFrames += 1L;
			long fps;
			if (((fps = System.currentTimeMillis()) - startTime) > 1000L) {
				// fpsTenths is in tenths: 45 frames over 1500 ms give 45 * 10000 / 1500 = 300, shown as
				// 30.0 fps.
				long fpsTenths = fpsFrames * 10L * 1000L / (fps - startTime);

				fpsText = ("" + (fpsTenths / 10L) + "." + (fpsTenths % 10L) + " fps");

				startTime = fps;
				fpsFrames = 0L;
			}

			int textWidth = font.stringWidth(fpsText);
			// Box widths only grow, so a shorter text still gets a box as wide as the longest one
			// seen.
			if (fpsMaxWidth < textWidth) {
				fpsMaxWidth = textWidth;
			}
			graphics.setColor(0);
			graphics.fillRect(240 - fpsMaxWidth - 3, 0, fpsMaxWidth + 3,
					font.getHeight());
			graphics.setColor(0xff00);
			// Anchor 24 is TOP|RIGHT, which places the text against the right edge at x 240.
			graphics.drawString(fpsText, 240, 0, 24);

			textWidth = font.stringWidth("" + score + " " + frame);
			if (scoreTextWidth < textWidth) {
				scoreTextWidth = textWidth;
			}
			graphics.setColor(0);
			// The shift binds after the subtractions, which centres the box on x 120, where the
			// text is drawn with TOP|HCENTER (17).
			graphics.fillRect(240 - scoreTextWidth - 4 >> 1, 0, scoreTextWidth + 4,
					font.getHeight());
			graphics.setColor(0xff00);
			graphics.drawString("" + score + " " + frame, 120, 0, 17);

			String memText = "" + Runtime.getRuntime().freeMemory() + "/"
					+ Runtime.getRuntime().totalMemory();
			textWidth = font.stringWidth(memText);
			if (memMaxWidth < textWidth) {
				memMaxWidth = textWidth;
			}
			// this.graphics was set to graphics above, so this draws on the same context.
			this.graphics.setColor(0);
			this.graphics.fillRect(0, 0, memMaxWidth + 3, font.getHeight());
			this.graphics.setColor(0xff00);
			this.graphics.drawString(memText, 0, 0, 0);

			drawScreenStack(graphics);
		}

		painting = false;
		releaseAllKeys();
	}

	// Game loop: repaints at most every 66 ms on every second pass and
	// pauses briefly about every 2 seconds of frame time.
	public final void run() {
		this.loopRunning = true;
		// Start time for the first frameDelta.
		frameStartTime = System.currentTimeMillis();

		while (loopRunning) {

			// Checked on every pass, even while hidden; returning here also ends the thread.
			if (Links.exitRequested != null) {
				loopRunning = false;
				GloftNYN.instance.destroyApp(true);
				return;
			}

			if (hidden) {

				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}

			} else {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}

				// Each pass sleeps 10 ms, so a repaint is checked about every 20 ms and sent once
				// 66 ms have passed since the last one.
				if (0 == passParity) {
					long t = System.currentTimeMillis();
					if (t - lastRepaintTime >= 66L) {

						// Raising short gaps to 40 makes the countdowns in updateInput advance at
						// least 40 ms per frame.
						frameDelta = (int) (t - frameStartTime);

						if (frameDelta < 40) {
							frameDelta = 40;
						}
						frameStartTime = t;
						this.repaint();
						// serviceRepaints blocks until the pending paint returns, so paint never
						// runs alongside the rest of this loop.
						this.serviceRepaints();
						lastRepaintTime = t;
						// Example: at 66 ms per frame, frameLimit falls from 2000 to -46 on the
						// 31st frame, then it is reset and the thread sleeps 45 ms.
						frameLimit -= frameDelta;

						if (frameLimit <= 0) {
							frameLimit = (2000);
							try {
								Thread.sleep(45);
							} catch (Exception e) {
							}
						}
					} else {
						try {
							Thread.yield();
						} catch (Exception e) {
						}
					}
				}
			}
			passParity = ++passParity % 2;
		}

	}

	private final void closeResourceStreams() {
		ChunkReader.releaseAll();
	}

	// Forwards an event to the handler of the screen at the given stack level.
	private final void dispatchScreen(int level, int id, int event, int[] args) {

		// Levels outside 0..stackTop are ignored.
		if ((level < 0) || (level > stackTop)) {
			return;
		}

		// The handler is chosen from screenStack[level]; ids without a case do nothing.
		switch(screenStack[level]){
		case 0:	handleBootScreen(event, level, args); break;
		case 1:	handleTitleScreen(event , level, args); break;
		case 2:	runNewGameScreen(event , level, args); break;
		case 3:	updateOptionsMenu(event, level, args); break;
		case 4: runPagedTextScreen(event, level, args); break;
		case 5:	runLinksScreen(event , level, args); break;
		case 6:	runInfoScreen(event , level, args); break;
		case 7:	updateGameplay(event , level, args);break;
		case 9: handleLocationMap(event, level, args); break;
		case 10: handleRoom(event, level, args); break;
		case 11: updateLoadingScreen(event, level, args); break;
		case 12: handleTimedEvent(event, level, args); break;
		case 13: handleDialogScreen(event, level, args); break;
		case 14: handleMainMenu(event, level, args); break;
		case 15: dispatchListScreen(event, level, args); break;
		case 16: dispatchRowScreen(event, level, args); break;
		case 17: dispatchFriendSlots(event, level, args); break;
		case 18: handleMessageView(event, level, args); break;
		case 19: handleCodeScreen(event, level, args); break;
		case 20: handleLockPuzzle(event, level, args); break;
		case 22: handleTimingGame(event, level, args); break;
		case 23: handleMiniGame(event, level, args); break;
		case 28: handleSaveDialog(event, level, args); break;
		case 29: loadLocations(event, level, args); break;
		case 30: handlePromotion(event, level, args); break;
		case 31: handleInit(event, level, args); break;
		case 32: handleSoundPrompt(event, level, args); break;
		case 34: handleExitMenu(event, level, args); break;
		case 38: handleNameEntry(event, level, args); break;
		case 39: handleQuitMenu(event, level, args); break;
		case 40: dispatchDialog(event, level, args); break;

		}
	}

	public final void pushScreen(int id) {
		openScreen(id, null);
	}

	private final void openScreen(int id, int[] args) {
		// The pre-increment keeps slot 0 as the base; with 8 slots, a push when stackTop is 7
		// throws ArrayIndexOutOfBoundsException.
		screenStack[++stackTop] = id;
		dispatchScreen(stackTop, screenStack[stackTop], FN_INIT, args);
		stackChanged = true;
	}

	/**
	 * sendLeave chooses whether the leaving screen gets event 3; the screen exposed below then gets
	 * event 4. stackTop must be at least 1.
	 */
	private final void popScreen(boolean sendLeave) {
		if (sendLeave)
			dispatchScreen(stackTop, screenStack[stackTop], FN_DISPOSE, null);
		stackTop--;
		dispatchScreen(stackTop, screenStack[stackTop], FN_RESUME, null);
		stackChanged = true;
	}

	private final void resetStack(int id, boolean sendLeave, int[] args) {
		if (sendLeave) {
			// Screens close from the top down to level 1; level 0 gets no event 3.
			for (int a = stackTop; a >= 1; a--) {
				dispatchScreen(a, screenStack[a], FN_DISPOSE, null);
			}
		}

		// The new screen lands at level 1 and gets event 2.
		stackTop = 0;
		openScreen(id, args);
	}

	private final void replaceScreen(int id, boolean sendLeave, int[] args) {
		if (sendLeave)
			dispatchScreen(stackTop, screenStack[stackTop], FN_DISPOSE, null);
		// The replacement takes the same level, so the stack depth is unchanged.
		screenStack[stackTop] = id;
		dispatchScreen(stackTop, screenStack[stackTop], FN_INIT, args);
		stackChanged = true;
	}

	private final void loadResources() {

		// Resource 12 is retained only while its bytes are parsed, and is released afterwards.
		retainResource(12);
		reloadResources();

		byte[] tileTableBytes = getResourceBytes(12);
		// One read position is shared by every array below, so the reads must follow the layout: 6
		// int arrays for tileData, 6 for paletteIndexTables, then 8 byte arrays for colorData.
		int[] pos = new int[1];

		tileData = new int[2][3][];

		for (int a = 0; a < 2; a++) {
			for (int b = 0; b < 3; b++) {
				tileData[a][b] = readIntArray(tileTableBytes, pos);
			}
		}

		paletteIndexTables = new int[2][3][];
		for (int a = 0; a < 2; a++) {
			for (int b = 0; b < 3; b++) {
				paletteIndexTables[a][b] = readIntArray(tileTableBytes, pos);
			}
		}

		colorData = new byte[8][];

		for (int a = 0; a < 8; a++) {
			colorData[a] = readByteArray(tileTableBytes, pos);
		}

		releaseResource(12);
		reloadResources();
	}

	private static byte[] itemCosts;
	private static byte[] itemValues;
	private static byte[] slotRoles;
	private static byte[] itemTiers;
	private static byte[] levelRequirements;
	private static byte[] messageThresholds;
	private static byte[] optionIcons;

	private static String[] commands;

	private static byte[] musicData;
	private static byte[] parentListCodes;

	private static boolean needsRedraw;

	private static boolean animating;
	private static boolean cursorBlink;
	private static boolean pushedPastEdge;

	private static String[] helpLines;

	public Graphics graphics;

	public Graphics gameGraphics;

	public static boolean busy;

	public static boolean soundOn;

	public static boolean active;

	public static boolean eventA;

	public static short bestScore;

	private static final String[] categoryCodes = { "MDPL", "ASP3", "PPTT",
			"LMNS", "SCDA", "MMN", "WH", "BS", "SIMULATIONS", "OPERATOR" };

	public int scoreTextWidth = 0;

	public static int passParity = 0;

	// Screen ids; the active screen is at stackTop.
	/**
	 * Screen ids indexed by stack depth, with stackTop as the top index. Handlers compare the
	 * depth they are given with stackTop, and level select reads screenStack[screen-1] to forward
	 * updates to the screen below.
	 */
	private static int[] screenStack = new int[8];
	/**
	 * 0 while only the base slot is in use; the top screen is screenStack[stackTop].
	 */
	private static int stackTop = 0;

	private static long lastRepaintTime = 0L;

	/**
	 * Set whenever the stack changes; paint clears it and skips event 1 once.
	 */
	private boolean stackChanged = false;

	public int hitBoxCount = 0;

	public int[] hitBoxes = new int[300];

	public static int[][][] tileData;
	public static int[][][] paletteIndexTables;

	public static byte[][] colorData;

	// Time of the last frame start in milliseconds.
	public static long frameStartTime = 0L;

	/**
	 * Milliseconds of frame time left before run pauses for 45 ms.
	 */
	private static int frameLimit = 2000;

	private static long fpsFrames = 0L;
	private static long startTime = 0L;

	private static String fpsText = "0.0";

	public int memMaxWidth = 0;
	public int fpsMaxWidth = 0;
	public long[] timestamps = new long[100];
	public long[] frameEndTimes = new long[100];

	public static int[] buffer = new int[16];

	private static final void initKeypad() {
		// Starts with no digit active and with upper case on.
		activeKeyIndex = -1;
		upperCase = true;
		// Entries 0 to 9 hold each digit's characters; entries 10 and 11 stay null.
		keyChars = new String[12];
		keyChars[0] = "\u00AF";
		keyChars[1] = ".,?!1@\'-();&/*#+<=>\"";
		keyChars[2] = "abc2\u00e4\u00e6\u00e5\u00e0\u00e2\u00e7";
		keyChars[3] = "def";
		keyChars[4] = "ghi";
		keyChars[5] = "jkl";
		keyChars[6] = "mno";
		keyChars[7] = "pqrs";
		keyChars[8] = "tuv";
		keyChars[9] = "wxyz";
		inputText = new StringBuffer(1000);
	}

	private static final void setInputText(String data) {
		inputText.setLength(0);
		inputText.append(data);
		// Puts the cursor after the last character.
		cursorIndex = inputText.length();
	}

	private static final String getInputText() {
		return inputText.toString();
	}

	// Multi-tap text entry; returns true when the text or cursor display changed.
	private static final boolean updateInput() {
		boolean changed = false;
		// Only the lowest new key counts in one call.
		int keyFlag = lowestNewKey();

		int keyIndex = 0;

		// Both countdowns run on every call, whether or not a key is new.
		multiTapTimer -= frameDelta;
		entryBlinkTimer -= frameDelta;

		// Digit flags are 1 << digit, so the index found is the digit itself; 10 means no digit
		// key.
		for (; keyIndex < 10; keyIndex++)
			if ((1 << keyIndex) == keyFlag)
				break;

		if (keyIndex < 10) {
			char ch = '\0';
			// same digit again: cycle its characters
			if (keyIndex == activeKeyIndex) {
				// Pressing 2 twice gives 'a' then 'b'; after 'c', '2' and the accented letters, it
				// wraps back to 'a'.
				keyCycleIndex = keyCycleIndex + 1;
				if (keyCycleIndex >= keyChars[keyIndex].length())
					keyCycleIndex = 0;
				ch = keyChars[activeKeyIndex].charAt(keyCycleIndex);
			} else {
				// A new character goes in only while the text is shorter than 9, which caps it at
				// 9 characters; otherwise ch stays 0 and nothing is written.
				if ((keyChars[keyIndex] != null) && (inputText.length() < 9)) {
					activeKeyIndex = keyIndex;
					keyCycleIndex = 0;
					ch = keyChars[activeKeyIndex].charAt(keyCycleIndex);
					if (inputText.length() == 0)
						cursorIndex = 0;
					System.out
							.println("Out of bound due to!!!s_pKeypadCursorIndex====>"
									+ cursorIndex);
					inputText.insert(cursorIndex, ch);
					cursorIndex = cursorIndex + 1;
				}
			}
			if (ch != 0) {
				// Upper case subtracts 32 only from a to z; digits and accented letters are kept
				// as they are.
				if ((upperCase) && (ch >= 'a') && (ch <= 'z'))
					ch -= ' ';
				// Writes at cursorIndex - 1, the character just inserted or being cycled.
				inputText.setCharAt(cursorIndex - 1, ch);
			}
			// Restarts the 1500 ms window in which the same digit keeps cycling.
			multiTapTimer = 1500;
			changed = true;
		}
		// delete the character before the cursor
		else if ((keyFlag == 0x40000
				|| keyFlag == 0x800000
				|| keyFlag == 0x400000)
				&& inputText.length() > 0) {
			// Flag 0x40000 is taken here whenever the text is non-empty, so the cursor-left branch
			// below sees that flag only for empty text.
			if (cursorIndex > 0) {
				inputText.deleteCharAt(cursorIndex - 1);
			}
			cursorIndex = Math.max(cursorIndex - 1, 0);
			// Ends any cycling, so the next digit starts a new character.
			activeKeyIndex = -1;
			changed = true;
		}
		// # toggles upper case
		else if (keyFlag == 0x400) {
			// Returns false for this key unless the blink flips in the same call.
			upperCase = !upperCase;
		}
		// cursor left, wrapping to the end
		else if (keyFlag == 0x40000) {
			cursorIndex--;
			// A move ends any cycling, so the next digit starts a new character at the cursor.
			activeKeyIndex = -1;

			if (cursorIndex < 0)
				cursorIndex = inputText.length();
		}
		// cursor right, wrapping to the start
		else if (keyFlag == 0x80000) {
			cursorIndex++;
			activeKeyIndex = -1;

			if (cursorIndex > inputText.length())
				cursorIndex = 0;
		} else {
			// With no handled key, cycling ends once multiTapTimer has run out, so the next press of
			// that digit inserts a new character.
			if (multiTapTimer <= 0 && activeKeyIndex != -1) {
				activeKeyIndex = -1;
				changed = true;
			}
		}
		// Flips every 500 ms of frame time and returns true so the caller sees the change.
		if (entryBlinkTimer <= 0) {
			cursorBlink = !cursorBlink;
			entryBlinkTimer = 500;
			changed = true;
		}
		return changed;
	}

	/**
	 * Created once by showNotify; the game loop runs on it.
	 */
	public Thread thread = null;

	// Shows the debug overlay in paint.
	public boolean showDebugInfo = false;

	// Shows the hit boxes in paint.
	public boolean showHitBoxes = false;

	public static int[][] debugBoxes;

	public static int[] debugPolyline;

	public static boolean running = true;
	// Cleared once by the boot loader, which stops any sound left playing.
	public static boolean loaderSoundOn = true;
	public static int cursorX2;
	public static int[] counters2 = new int[50];
	public static Random random = new Random();
	public static String[] labels;
	public static String[] rawStrings;
	public static String[] monthNames;
	public static byte[][] textBytes;
	public static byte[] initialFlags;
	public static String[] menuLabels;
	private static String[] dialogTexts;
	private static String[] buttonTexts;
	private static byte[] dataA2;
	private static String[] levelLabels;
	private static String[] softKeyLabels;
	public static byte[] indexMap;
	/**
	 * Countdown in milliseconds, reduced by frameDelta on each update of the loading and title
	 * screens.
	 */
	public static long timer;
	/**
	 * Highlighted row of the current list; updated by navigate and read by the paint branches.
	 */
	private static int selectedIndex;
	public static boolean selectionDone;
	/**
	 * Step of the loading sequence in handleBootScreen; entering the screen sets it to 0, and each
	 * update advances it by at most one.
	 */
	private static int bootStep;
	private static Sprite menuPanel;
	private static Sprite walkingFigure;
	private static String menuTitle;
	private static String[] menuItems;
	public static String[] optionNames;
	/**
	 * Sub-state of handleTitleScreen: 0 shows the glowing prompt, 1 opens the main list, 2 is a list,
	 * and 3 and 4 are two-choice prompts.
	 */
	private static int titleState;
	/**
	 * Action codes of the list now shown; handleTitleScreen switches on listCodes[selectedIndex].
	 */
	private static byte[] listCodes;
	private static String dialogTitle;
	private static byte[] mainListCodes;
	private static byte[] extrasCodes;
	private static boolean labelBlinkOn;
	private static boolean inputLocked;
	private static boolean hasRecord;
	private static int blinkTicks;
	private static Image labelImage;
	private static int labelY;
	private static RecordStore recordStore;
	private static String titlePrompt;
	private static String titleFooterText;
	/**
	 * Height offset of each prompt letter: 5 at the glowing letter, falling by one per tick down
	 * to 0.
	 */
	private static byte[] letterLifts;
	private static int glowIndex;
	private static int mainListRow;
	private static int lastListRow;
	private static boolean fromExtrasMenu;
	private static Sprite iconSet;
	private static byte[] colorSlotIds;
	public static short[] coinValues;
	public static short[][] bonusTable;
	public static boolean canSkip;
	private static int countdown;
	public static boolean allUnlocked = false;
	public String saveName;
	private static int savedOption;
	public static boolean initialSoundOn;
	public Image backgroundImage;
	public Sprite config;
	private static Sprite arrowIcons;
	public static byte[] actionFlags;
	public static byte[] eventPoses;
	public static byte[] effectIds;
	public static byte[] eventAnimations;
	public static byte[] frameData;
	public String[] phoneMenuLabels;
	/**
	 * Row last drawn as highlighted; -1 forces the next paint to draw the highlight.
	 */
	private static int drawnIndex;
	public static int cursorSlot;
	private short[] sineTable;
	private static Sprite textFont;
	private static Sprite smallFont;

	// Reads the data tables and text groups from resources 15, 5, 8, 9 and 16
	public final void loadLevelTables() {
		// Every resource is retained before the single reloadResources call, and all are released
		// in one batch at the end, so the data stays loaded only while this method reads it.
		retainResource(15);
		retainResource(8);
		retainResource(5);
		retainResource(9);
		retainResource(16);
		reloadResources();
		byte[] data = getResourceBytes(15);
		int[] offset = new int[1];
		// offset[0] is shared by every read and reset to 0 before each new source, so the reads
		// must keep this exact order; a value read only to move past it is discarded.
		readByteArray(data, offset);
		Engine.zoneParamCounts = readByteArray(data, offset);
		readByteArray(data, offset);
		Engine.locationLinks = new byte[7][];
		for (byte i = 0; i < 7; i++) {
			Engine.locationLinks[i] = readByteArray(data, offset);
		}
		for (byte i = 0; i < 3; i++) {
			readIntArray(data, offset);
		}
		byte[][] skipped = new byte[7][];
		for (byte i = 0; i < 7; i++) {
			skipped[i] = readByteArray(data, offset);
		}
		Engine.initialFlags = readByteArray(data, offset);
		Engine.itemCosts = readByteArray(data, offset);
		Engine.itemValues = readByteArray(data, offset);
		Engine.slotRoles = readByteArray(data, offset);
		Engine.itemTiers = readByteArray(data, offset);
		Engine.dataA2 = readByteArray(data, offset);
		Engine.messageThresholds = readByteArray(data, offset);
		Engine.levelRequirements = readByteArray(data, offset);
		Engine.indexMap = readByteArray(data, offset);
		Engine.optionIcons = readByteArray(data, offset);
		Engine.colorSlotIds = readByteArray(data, offset);
		Engine.frameData = readByteArray(data, offset);
		Engine.actionFlags = readByteArray(data, offset);
		Engine.eventPoses = readByteArray(data, offset);
		Engine.effectIds = readByteArray(data, offset);
		Engine.eventAnimations = readByteArray(data, offset);
		// From here on, textBytes serves getText.
		Engine.textBytes = (byte[][]) getResource(8);
		byte[][] rawLines = (byte[][]) getResource(5);
		Engine.rawStrings = new String[rawLines.length];
		for (int i = 0; i < rawLines.length; i++) {
			try {
				// A line that cannot be decoded becomes an empty string rather than stopping the
				// load.
				Engine.rawStrings[i] = new String(rawLines[i], "ISO8859_1");
			} catch (Exception ex) {
				Engine.rawStrings[i] = "";
			}
		}
		byte[][] textData = (byte[][]) getResource(9);
		offset[0] = 0;
		Engine.labels = readStringArray(textData, offset, 29);
		Engine.menuLabels = readStringArray(textData, offset, 65);
		Engine.monthNames = readStringArray(textData, offset, 12);
		Engine.dayNames = readStringArray(textData, offset, 7);
		readStringArray(textData, offset, 7);
		Engine.softKeyLabels = readStringArray(textData, offset, 9);
		Engine.optionNames = readStringArray(textData, offset, 18);
		this.phoneMenuLabels = readStringArray(textData, offset, 9);
		Engine.levelLabels = readStringArray(textData, offset, 7);
		Engine.buttonTexts = readStringArray(textData, offset, 4);
		Engine.dialogTexts = readStringArray(textData, offset, 4);
		// entries from 38 on show the item name with its price
		for (int i = 0; i < Engine.indexMap.length; i++) {
			// menuLabels has 65 entries, so indexMap may hold at most 27 items, and coinValues must
			// already be filled. Example: a coin value of -15 gives "Name ($30)".
			Engine.menuLabels[38 + i] = Engine.labels[Engine.indexMap[i]]
					+ " ($" + (2 * -Engine.coinValues[Engine.indexMap[i]])
					+ ")";
		}
		byte[] shortData = getResourceBytes(16);
		offset[0] = 0;
		this.sineTable = readShortArray(shortData, offset);
		releaseResource(16);
		releaseResource(15);
		releaseResource(8);
		releaseResource(5);
		releaseResource(9);
		reloadResources();
	}

	public static final String getText(int id) {
		// Only the low 16 bits choose the entry; 0x10003 reads entry 3. An index out of range or a
		// missing table throws inside the try and yields "".
		int index = id & 0xFFFF;
		try {
			return new String(textBytes[index], "ISO8859_1");
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * Loading screen: entering builds a randomised sprite, the first step slides it across, and
	 * later steps each do one loading job per update before the screen is replaced by 32.
	 */
	private final void handleBootScreen(int eventType, int screenId, int[] params) {
		if (eventType == FN_UPDATE) {
			switch (Engine.bootStep) {
				case 0 : {
					Engine.sfxEnabled = true;

					if (Engine.loaderSoundOn) {
						System.out.println("stopped sound");
						Engine.loaderSoundOn = false;
						stopSound();
					}

					// The sprite moves 5 px every 70 ms. Starting at originX -15, it needs 58
					// moves to pass 270, about four seconds at least.
					Engine.timer -= Engine.frameDelta;

					if (Engine.timer <= 0L) {
						Engine.timer = 70L;
						Engine.walkingFigure.advance();
						Engine.walkingFigure.originX += 5;

						if (Engine.walkingFigure.originX > 270) {
							++Engine.bootStep;
						}
					}

					return;
				}

				case 1 : {
					// Steps 1 to 7 spread the loading work over separate updates, one step per
					// frame, so painting can continue between them.
					initFonts();
					closeResourceStreams();
					retainResource(0);
					reloadResources();
					++Engine.bootStep;

					return;
				}

				case 2 : {
					initBitMasks();
					++Engine.bootStep;

					return;
				}

				case 3 : {
					++Engine.bootStep;

					return;
				}

				case 4 : {
					loadOptions();
					Engine.sfxEnabled = false;
					++Engine.bootStep;

					return;
				}

				case 5 : {
					Engine.walkingFigure.release();
					Engine.walkingFigure = null;
					loadTables();
					this.loadLevelTables();
					++Engine.bootStep;

					return;
				}

				case 6 : {
					++Engine.bootStep;

					return;
				}

				case 7 : {
					Engine.iconSet = new Sprite(20971524);
					Engine.menuItems = new String[2];
					Engine.menuItems[0] = getStringResource(0);
					Engine.menuItems[1] = getStringResource(1);
					++Engine.bootStep;

					return;
				}

				case 8 : {
					// Releases the panel before the screen change, and the reference is cleared so
					// later code cannot reuse it.
					Engine.menuPanel.release();
					Engine.menuPanel = null;
					this.replaceScreen(32, true, params);

					return;
				}

				default : {
					return;
				}
			}
		} else {
			if (eventType == FN_RENDER) {
				// MIDP ignores the high byte of the colour, so this is black.
				this.graphics.setColor(0xFF000000);
				this.graphics.fillRect(0, 0, 240, 298);
				Engine.menuPanel.paint(this.graphics);

				switch (Engine.bootStep) {
					case 0 : {
						this.graphics.fillRect(Engine.walkingFigure.originX,
								Engine.walkingFigure.originY - 50, 240, 100);
						Engine.walkingFigure.paint(this.graphics);
						return;
					}

					default : {
						// The bottom caption is drawn only once smallFont exists.
						if (Engine.smallFont != null) {
							Engine.smallFont.drawStringAligned(this.graphics,
									getStringResource(34), 120, 288, 0, 1);
						}

						return;
					}
				}
			} else if (eventType == FN_INIT) {
				// The off-screen image is created once and kept across later entries.
				if (this.backgroundImage == null) {
					this.backgroundImage = Image.createImage(240, 298);
					this.gameGraphics = this.backgroundImage.getGraphics();
				}

				Engine.menuPanel = new Sprite(20972436);
				closeResourceStreams();
				Engine.menuPanel.originX = 120;
				Engine.menuPanel.originY = 149;
				Engine.menuPanel.setSequence(0);
				Engine.menuPanel.advance();

				// pick one of eight variants; the first four use table 0
				int pick = Math.abs(Engine.random.nextInt()) % 8;
				// Example: pick 6 gives table 1, column 2 and last column 0, shifts 0, 1 and 0, so
				// offsets {2,1,2} and sequence 7. Pick 2 gives table 0, column 2, last column 1,
				// offsets {6,6,6} and sequence 0.
				boolean firstHalf = pick < 4;
				int column = pick;

				if (!firstHalf) {
					column -= 4;
				}

				int lastColumn;

				if (!firstHalf) {
					// Columns 2 and 3 have no third part of their own: the second table falls back
					// to column 0, and the first uses the column to its left.
					lastColumn = column != 2 && column != 3 ? column : 0;
				} else {
					lastColumn = column != 2 && column != 3 ? column : column - 1;
				}

				int table = firstHalf ? 0 : 1;
				int[] parts = {Engine.tileData[table][0][column],
						Engine.tileData[table][1][column],
						Engine.tileData[table][2][lastColumn]};
				int mirrored = firstHalf ? (pick + 4) : (pick - 4);

				int shift0 = 0;
				switch (pick) {
					case 4 : {
						shift0 = -7;
						break;
					}
					case 7 : {
						shift0 = 1;
						break;
					}
					default : {
						break;
					}
				}

				int shift1 = 0;
				switch (pick) {
					case 4 : {
						shift1 = -6;
						break;
					}
					case 5 : {
						shift1 = -5;
						break;
					}
					case 6 : {
						shift1 = 1;
						break;
					}
					case 7 : {
						shift1 = 3;
						break;
					}
					default : {
						break;
					}
				}

				int shift2 = 0;
				switch (pick) {
					case 4 : {
						shift2 = -2;
						break;
					}
					case 5 : {
						shift2 = -6;
						break;
					}
					case 7 : {
						shift2 = 1;
						break;
					}
					default : {
						break;
					}
				}

				byte[] offsets = {(byte) (mirrored - shift0),
						(byte) (mirrored - shift1), (byte) (mirrored - shift2)};
				Engine.walkingFigure = new Sprite();
				int sequence;

				switch (pick) {
					case 0 : {
						sequence = 6;
						break;
					}
					case 6 : {
						sequence = 7;
						break;
					}
					default : {
						sequence = 0;
						break;
					}
				}

				Engine.walkingFigure.setup(6268, parts, null, offsets, sequence);
				Engine.walkingFigure.setSequence(4);
				Engine.walkingFigure.originX = -15;
				Engine.selectionDone = false;
				Engine.walkingFigure.originY = 179;
				closeResourceStreams();
				// Restarts the step counter so the next update begins with the slide.
				Engine.bootStep = 0;

				return;
			} else {
				return;
			}
		}
	}

	/**
	 * Each call builds a new four-entry array, replacing any earlier masks.
	 */
	public final void initBitMasks() {
		Actor.dirMasks = null;
		Actor.dirMasks = new int[4];
		Actor.dirMasks[0] = 524352;
		Actor.dirMasks[1] = 131076;
		Actor.dirMasks[2] = 262160;
		Actor.dirMasks[3] = 1048832;
	}

	/**
	 * Startup prompt with two choices; choosing the first sets the
	 * initialSoundOn, locationSoundOn and sfxEnabled flags.
	 *
	 * @param eventType 0 updates, 1 paints, 2 enters, 3 leaves
	 */
	private final void handleSoundPrompt(int eventType, int screenId, int[] params) {
		if (eventType == FN_UPDATE) {
			// Only the screen on top of the stack reacts to input.
			if (screenId == Engine.stackTop) {
				int choice = navigate(Engine.menuItems.length);

				// The screen moves on one update after the choice, so one paint can show the
				// waiting caption first.
				if (Engine.selectionDone) {
					replaceScreen(1, true, params);
				}

				if (choice >= 0) {
					// Choosing the first item sets initialSoundOn, locationSoundOn and sfxEnabled together;
					// any other choice clears all three.
					Engine.initialSoundOn = choice == 0;
					Engine.locationSoundOn = Engine.sfxEnabled = choice == 0;
					Engine.selectionDone = true;
					this.graphics.setClip(0, 0, 240, 298);
					this.graphics.setColor(0);
					this.graphics.fillRect(220, 278, 20, 20);
					return;
				}
			}
		} else if (eventType == FN_RENDER) {
			this.graphics.setClip(0, 0, 240, 298);
			this.graphics.setColor(0);
			this.graphics.fillRect(0, 0, 240, 298);
			drawListDialog(Engine.menuTitle, Engine.menuItems,
					Engine.selectedIndex, -1, 128, -1, 0, false);
			drawSoftKeys(Engine.smallFont, -1, 0);
			Engine.needsRedraw = false;

			// drawnIndex is -1 after entering, so the first paint always draws the highlight.
			if (Engine.selectedIndex != Engine.drawnIndex) {
				drawMenu(Engine.menuItems, Engine.selectedIndex, false, false);
				Engine.drawnIndex = Engine.selectedIndex;
			}

			if (Engine.selectionDone) {
				Engine.smallFont.drawStringAligned(this.graphics,
						getStringResource(37) + "...", 120, 288, 12, 1);
			}

			return;
		} else {
			if (eventType == FN_INIT) {
				Engine.menuTitle = getStringResource(19);
				Engine.selectedIndex = 0;
				Engine.drawnIndex = -1;
				Engine.selectionDone = false;
				Engine.needsRedraw = true;

				return;
			}

			if (eventType == FN_DISPOSE) {
				saveOptions();
			}
		}
	}

	/**
	 * Title screen and the option lists that follow it.
	 *
	 * @param eventType 0 updates, 1 paints, 2 enters, 3 leaves, 4 restores
	 *            the last highlighted entry
	 */
	private final void handleTitleScreen(int eventType, int screenId, int[] params) {
		// Set on every event, so each paint starts again from the background image and the full
		// dialog.
		Engine.needsRedraw = true;

		if (eventType == FN_UPDATE) {
			if (screenId == Engine.stackTop) {
				boolean chosen = false;
				int choice;
				Engine.timer -= Engine.frameDelta;

				if (!Engine.hasRecord && !Engine.allUnlocked
						&& !Engine.inputLocked) {
					Engine.animating = true;
				}

				if (Engine.animating) {
					++Engine.blinkTicks;

					// blinkTicks cycles from 1 to 12 and the label toggles at 6 and 12, once every
					// six updates.
					if (Engine.blinkTicks == 13) {
						Engine.blinkTicks = 1;
					}

					if (Engine.blinkTicks % 6 == 0) {
						Engine.labelBlinkOn = !Engine.labelBlinkOn;
					}
				}

				switch (Engine.titleState) {
					case 1 : {
						Engine.inputLocked = false;
						// setOptions also sets titleState to 2, so the list takes over on the next
						// update.
						setOptions(Engine.mainListCodes, null, getStringResource(10));
						break;
					}

					case 3 : {
						Engine.inputLocked = true;
						this.graphics.setColor(0);
						this.graphics.fillRect(0, 0, 50, 50);

						// Back (-1) returns to the list at the row saved in mainListRow. Any choice
						// sets canSkip, true only for the first item, then opens screen 2.
						if ((choice = this.navigate(2)) == -1) {
							Engine.titleState = 2;
							Engine.selectedIndex = Engine.mainListRow;
							Engine.needsRedraw = true;
						} else if (choice >= 0) {
							Engine.canSkip = (choice == 0);
							this.openScreen(2, params);
						}
						break;
					}

					case 4 : {
						Engine.inputLocked = true;

						// A second prompt: its first item leads on to the state 3 prompt, while
						// the other item or back returns to the list.
						if ((choice = this.navigate(2)) == -1 || choice == 1) {
							Engine.titleState = 2;
							Engine.selectedIndex = Engine.mainListRow;
							Engine.needsRedraw = true;
						} else if (choice == 0) {
							Engine.needsRedraw = true;
							Engine.titleState = 3;
						}
						break;
					}

					case 0 : {
						if (Engine.timer <= 0L) {
							Engine.glowIndex++;

							// The wrap point lies 20 ticks past the last letter, which leaves a
							// pause before the glow starts again. Entering starts the cursor 8
							// ticks before the wrap.
							if (Engine.glowIndex >= Engine.letterLifts.length + 20) {
								Engine.glowIndex = 0;
							}

							for (int i = 0; i < Engine.letterLifts.length; ++i) {
								Engine.letterLifts[i] = (byte) ((i == Engine.glowIndex) ? 5
										: Math.max(Engine.letterLifts[i] - 1, 0));
							}

							// the glow moves on every 50 ms
							Engine.timer = 50L;
						}

						// Keys set now but not in the previous frame, limited to this mask, so a
						// held key counts only once.
						if ((Engine.keyState & ~Engine.prevKeys & 0x208020) != 0) {
							Engine.timer = 50L;
							Engine.labelBlinkOn = true;
							Engine.inputLocked = false;
							++Engine.titleState;
						}
						break;
					}

					case 2 : {
						Engine.inputLocked = false;

						if ((choice = this.navigate(Engine.listCodes.length)) == -1) {
							if (Engine.parentListCodes != null) {
								// a sub list is shown, so go back to the main list
								setOptions(Engine.mainListCodes, null, getStringResource(10));
							} else {
								// back key on the main list
								this.openScreen(34, params);
							}
						} else if (choice >= 0) {
							chosen = true;
							Engine.inputLocked = true;
							Engine.needsRedraw = true;
						}
						break;
					}

					default : {
						break;
					}
				}

				if (chosen) {
					// mainListRow keeps the main-list row, so a prompt can return to it.
					Engine.mainListRow = Engine.selectedIndex;

					switch (Engine.listCodes[Engine.selectedIndex]) {
						case 0 : {
							Engine.animating = false;
							// When a save exists, the prompt of state 4 comes first with its
							// second item highlighted; otherwise the state 3 prompt opens on its
							// first item.
							Engine.selectedIndex = (readSaveHeader() != null) ? 1 : 0;
							Engine.titleState = (readSaveHeader() != null) ? 4 : 3;
							break;
						}

						case 1 : {
							Engine.cursorSlot = 1;
							this.resetStack(31, true, params);
							break;
						}

						case 2 : {
							// Opens the sub list of codes 8 to 11, with the main list kept as its
							// parent for the back key.
							setOptions(Engine.extrasCodes, Engine.mainListCodes,
									Engine.optionNames[2]);
							Engine.selectedIndex = 0;
							break;
						}

						case 3 : {
							this.openScreen(3, params);
							break;
						}

						case 4 : {
							Engine.inputLocked = true;
							this.openScreen(5, params);
							break;
						}

						case 5 : {
							this.openScreen(4, params);
							break;
						}

						case 6 : {
							this.openScreen(6, params);
							break;
						}

						case 7 : {
							this.openScreen(34, params);
							break;
						}

						case 8 : {
							Engine.fromExtrasMenu = true;
							this.openScreen(22, params);
							break;
						}

						case 9 : {
							Engine.fromExtrasMenu = true;
							this.openScreen(21, params);
							break;
						}

						case 10 : {
							Engine.fromExtrasMenu = true;
							this.openScreen(20, params);
							break;
						}

						case 11 : {
							Engine.fromExtrasMenu = true;
							this.openScreen(23, params);
							break;
						}

						default : {
							break;
						}
					}
					return;
				}
			}
		} else if (eventType == FN_RESUME) {
			// lastListRow holds the last highlighted row of the list, stored while painting state 2.
			Engine.selectedIndex = Engine.lastListRow;
			Engine.needsRedraw = true;
			Engine.drawnIndex = -1;
			return;
		} else if (eventType == FN_RENDER) {
			this.graphics.setClip(0, 0, 240, 298);

			if (Engine.needsRedraw) {
				this.graphics.drawImage(this.backgroundImage, 0, 0, 0);
			}

			String[] entries;
			String title;
			switch (Engine.titleState) {
				case 0 : {
					resetStylus();
					addRegionFull(0, 0, 240, 298, 0, 0, 2, 0);
					String versionText = getStringResource(12)
							+ " "
							+ GloftNYN.instance
									.getAppProperty("MIDlet-Version");
					Engine.smallFont.drawStringAligned(this.graphics,
							Engine.titleFooterText, 2, 296, 0, 4);

					// Centres glyphs 7 px wide; a 20-letter prompt starts at 120 - 70 + 2 = 52.
					int x = 120 - Engine.titlePrompt.length() * 7 / 2 + 2;

					// draw the prompt letter by letter, the glowing one in the other font
					for (int i = 0; i < Engine.letterLifts.length; ++i) {
						((i == Engine.glowIndex) ? Engine.textFont : Engine.smallFont)
								.drawGlyphs(this.graphics, Engine.titlePrompt,
										i, 1, x + 1, 180 - Engine.letterLifts[i],
										0, 16385);
						x += 7;
					}
					break;
				}

				case 2 : {
					entries = new String[Engine.listCodes.length];
					for (int i = 0; i < Engine.listCodes.length; i++)
						entries[i] = Engine.optionNames[Engine.listCodes[i]];
					if (Engine.needsRedraw) {
						drawListDialog(Engine.dialogTitle, entries,
								Engine.selectedIndex, -1, 140, -1, 0, false);
						Engine.needsRedraw = false;
						Engine.lastListRow = Engine.selectedIndex;
					} else {
						if (Engine.drawnIndex != Engine.selectedIndex) {
							drawMenu(entries, Engine.selectedIndex);
							Engine.drawnIndex = Engine.selectedIndex;
							// Kept so that event 4 can restore this row.
							Engine.lastListRow = Engine.selectedIndex;
						}
					}
					drawSoftKeys(Engine.smallFont,
							(Engine.parentListCodes == null) ? 8 : 1, 0);
					break;
				}

				case 3 :
				case 4 : {
					title = (Engine.titleState == 3)
							? getStringResource(393231)
							: getStringResource(393232);
					entries = new String[]{getStringResource(393233),
							getStringResource(393234)};

					if (Engine.needsRedraw) {
						drawListDialog(title, entries, Engine.selectedIndex, -1,
								140, -1, 0, false);
						drawSoftKeys(Engine.smallFont, 1, 0);
						Engine.needsRedraw = false;
					} else {
						if (Engine.drawnIndex != Engine.selectedIndex) {
							drawMenu(entries, Engine.selectedIndex);
							Engine.drawnIndex = Engine.selectedIndex;
						}
					}
					break;
				}

				default : {
					break;
				}
			}

			// draw the blinking "new" label
			if (Engine.animating && Engine.labelBlinkOn && !Engine.allUnlocked) {
				// While blinking, the label is drawn on one phase and covered by a white box of
				// the same size on the other.
				this.graphics.drawImage(Engine.labelImage, 180, Engine.labelY,
						0);
			}

			if (Engine.animating && !Engine.labelBlinkOn && !Engine.allUnlocked) {
				this.graphics.setColor(0xffffff);
				this.graphics.fillRect(180, Engine.labelY, 26, 9);
				return;
			}
		} else {
			if (eventType == FN_INIT) {
				loadUrlSettings();
				Engine.savedOption = 0;
				// Reads the flag once on entering; the update reads the cached value.
				Engine.hasRecord = isRecordFlagged();
				clearKeys();
				if (Engine.arrowIcons == null) {
					Engine.arrowIcons = new Sprite(8394164);
				}
				Engine.titleState = 0;
				Engine.timer = 50L;
				Engine.animating = false;
				Engine.labelBlinkOn = false;
				Engine.inputLocked = true;
				Engine.blinkTicks = 0;
				Engine.labelImage = loadImage(7340036);

				if (readSaveHeader() != null) {
					Engine.labelY = 197;
				} else {
					Engine.labelY = 184;
				}

				Engine.needsRedraw = true;
				Engine.drawnIndex = -1;

				Image background = loadImage(2097156);

				buildGlowBackground(background);

				this.gameGraphics.drawImage(background, 0, 0, 0);
				Engine.titlePrompt = getStringResource(24);
				Engine.letterLifts = new byte[Engine.titlePrompt.length()];
				// The cursor starts 8 ticks before the wrap at length + 20, so the first glow
				// waits about 400 ms.
				Engine.glowIndex = Engine.letterLifts.length + 12;
				Engine.titleFooterText = getStringResource(26);
				retainResource(6);
				retainResource(9);
				reloadResources();
				long[] saveHeader = readSaveHeader();
				// Five entries are always present, plus one each for a save, a save whose second
				// header value is non-zero, and not everything unlocked. The writes below must
				// match this count.
				int count = 5;

				if (saveHeader != null) {
					++count;
					if (saveHeader[1] != 0L) {
						++count;
					}
				}
				if (!Engine.allUnlocked) {
					++count;
				}
				Engine.mainListCodes = new byte[count];
				int pos = 0;
				if (saveHeader != null) {
					++pos;
					Engine.mainListCodes[0] = 1;
				}
				// Example: no save and not all unlocked gives {0,4,3,5,6,7}. A save with a
				// non-zero second value and everything unlocked gives {1,0,3,2,5,6,7}.
				Engine.mainListCodes[pos++] = 0;
				if (!Engine.allUnlocked)
					Engine.mainListCodes[pos++] = 4;
				Engine.mainListCodes[pos++] = 3;
				if (saveHeader != null && saveHeader[1] != 0)
					Engine.mainListCodes[pos++] = 2;
				Engine.mainListCodes[pos++] = 5;
				Engine.mainListCodes[pos++] = 6;
				// The last entry is written without advancing pos, so pos ends at count - 1.
				Engine.mainListCodes[pos] = 7;

				if (saveHeader != null) {
					// The entry label gets the saved date appended, built from the first header
					// value.
					Engine.optionNames[1] = getStringResource(589954)
							+ " "
							+ formatMonthDay(saveHeader[0]);
				}

				Engine.extrasCodes = new byte[]{8, 9, 10,
						11};
				Engine.fromExtrasMenu = false;
				closeResourceStreams();
				clearKeys();
				triggerSound(21, true);
				return;
			} else if (eventType == FN_DISPOSE) {
				// Drops the screen's arrays and the image so they are not kept between visits.
				Engine.labelImage = null;
				Engine.recordStore = null;
				Engine.titleFooterText = null;
				Engine.titlePrompt = null;
				Engine.letterLifts = null;
				Engine.mainListCodes = null;
				Engine.listCodes = null;
				Engine.extrasCodes = null;
				releaseResource(6);
				reloadResources();
				Engine.fromExtrasMenu = false;
				closeResourceStreams();
			}
		}
	}

	/**
	 * Switches the shown list. A non-null parentOptions marks it as a sub list, and titleState 2
	 * puts handleTitleScreen into list handling with the first row highlighted.
	 */
	private static final void setOptions(byte[] options, byte[] parentOptions, String title) {
		Engine.selectedIndex = 0;
		Engine.dialogTitle = title;
		Engine.parentListCodes = parentOptions;
		Engine.listCodes = options;
		Engine.timer = 50L;
		Engine.titleState = 2;
		Engine.needsRedraw = true;
	}

	private static final String soundLabel() {
		return getStringResource(589965)
				+ " "
				+ getStringResource(Engine.sfxEnabled ? 0 : 1);
	}

	private static final String musicLabel() {
		return getStringResource(589966)
				+ " "
				+ getStringResource(Engine.locationSoundOn ? 0 : 1);
	}

	private static final boolean isRecordFlagged() {
		try {
			Engine.recordStore = RecordStore.openRecordStore("newlabelrs",
					true);
			// Reads the newest record, whose id is one below the next id. In an empty store
			// getRecord throws, so the result is false.
			byte[] record = Engine.recordStore.getRecord(Engine.recordStore
					.getNextRecordID() - 1);

			Engine.recordStore.closeRecordStore();

			// The flag counts as set only when the first byte equals 2.
			return record[0] == 2;
		} catch (Exception ex) {
			try {
				// The close is attempted on any failure and its own error is ignored, so the
				// method always returns normally.
				Engine.recordStore.closeRecordStore();
			} catch (Exception closeEx) {
				;
			}

			return false;
		}
	}

	private static final void setNewLabelRecord() {
		System.out.println("In set new label");
		try {
			// Opened without the create option, so this expects a store that isRecordFlagged has
			// already created.
			Engine.recordStore = RecordStore.openRecordStore("newlabelrs",
					false);
			byte[] record = new byte[1];
			record[0] = 2;
			// Each call appends a further record; isRecordFlagged looks only at the newest.
			Engine.recordStore.addRecord(record, 0, record.length);
			Engine.recordStore.closeRecordStore();
		} catch (Exception ex) {
			try {
				Engine.recordStore.closeRecordStore();
			} catch (Exception closeEx) {
				return;
			}
		}
	}

    public static boolean sfxEnabled = false;
    public static int loadState;
    private static Object[] resourceCache;
    private static byte[] resourceFlags;

    public static final long[] readSaveHeader() {
        try {
            RecordStore store = RecordStore.openRecordStore("NYNights1", false);
            byte[] data = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            long[] result = new long[2];
            result[0] = in.readLong();
            result[1] = in.readBoolean() ? 1L : 0L;
            store.closeRecordStore();
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    public static final void loadOptions() {
        try {
            RecordStore store = RecordStore.openRecordStore("NYNightsOptions", false);
            byte[] data = store.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            sfxEnabled = in.readBoolean();
            sfxEnabled = false;
            locationSoundOn = in.readBoolean();
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public static final void saveOptions() {
        try {
            RecordStore.deleteRecordStore("NYNightsOptions");
        } catch (Exception ex) {
        }

        try {
            RecordStore store = RecordStore.openRecordStore("NYNightsOptions", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeBoolean(sfxEnabled);
            out.writeBoolean(locationSoundOn);
            byte[] data = stream.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private static final Object getResource(int resourceId) {
        return resourceCache[resourceId];
    }

    public static final byte[] getResourceBytes(int resourceId) {
        return (byte[]) resourceCache[resourceId];
    }

    public static final String getStringResource(int resourceId) {
        try {
            byte[] data = ((byte[][]) resourceCache[resourceId >>> 16])[resourceId & '\uffff'];
            return new String(data, "ISO8859_1");
        } catch (Exception ex) {
            return "";
        }
    }

    private static final int readVarInt(DataInputStream in) {
        int value = 0;

        try {
            byte b;
            do {
                b = in.readByte();
                value = value << 7 | b & 127;
            } while (b < 0);
        } catch (Exception ex) {
        }

        return value;
    }

    public static final void initResources() {
        loadState = 1;
        resourceCache = new Object[29];
        resourceFlags = new byte[29];
    }

    public static final void retainResource(int resourceId) {
        if ((resourceFlags[resourceId] & 1) == 0) {
            resourceFlags[resourceId] = (byte) (resourceFlags[resourceId] | 1);
            
            if ((resourceFlags[resourceId] & 2) == 0) {
                ++pendingLoads;
            } else {
                --pendingUnloads;
            }

            if (loadState == 1) {
                loadState = 2;
            }
        }

    }

    public static final void releaseResource(int resourceId) {
        if ((resourceFlags[resourceId] & 1) != 0) {
            resourceFlags[resourceId] = (byte) (resourceFlags[resourceId] & ~1);
            
            if ((resourceFlags[resourceId] & 2) != 0) {
                ++pendingUnloads;
            } else {
                --pendingLoads;
            }

            if (loadState == 1) {
                loadState = 2;
            }
        }

    }

    // Drops released resources, then reads the retained ones from the "/0" resource file
    public static final void reloadResources() {
        loadState = 3;
        int resourceId = 0;
        

        while (pendingUnloads > 0) {
            if ((resourceFlags[resourceId] & 3) == 2) {
                resourceCache[resourceId] = null;
                resourceFlags[resourceId] = (byte) (resourceFlags[resourceId] & ~2);
                --pendingUnloads;
            }
            ++resourceId;
        }

        System.gc();
        loadState = 4;
        int i = 0;
        if (pendingLoads > 0) {
            try {
                DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/0"));

                while (pendingLoads > 0) {
                    int length = readVarInt(in);
                    if ((resourceFlags[i] & 3) == 1) {
                        int dataLength = length;
                        int contentType = in.readUnsignedByte();
                        --dataLength;

                        int read;
                        switch (contentType) {
                            case 3:
                                byte[][] arrays = new byte[readVarInt(in)][];

                                for (int k = 0; k < arrays.length; ++k) {
                                    byte[] buffer = new byte[readVarInt(in)];

                                    for (int pos = 0; pos < buffer.length && (read = in.read(buffer, pos, buffer.length - pos)) != -1; pos += read) {
                                    }

                                    arrays[k] = buffer;
                                }

                                resourceCache[i] = arrays;
                                break;
                            default:
                                byte[] data = new byte[dataLength];

                                for (int pos = 0; pos < data.length && (read = in.read(data, pos, data.length - pos)) != -1; pos += read) {
                                }

                                resourceCache[i] = data;
                                break;
                        }

                        resourceFlags[i] = (byte) (resourceFlags[i] | 6);
                        --pendingLoads;
                        System.gc();
                        Thread.yield();
                    } else {
                        int skippedTotal = 0;

                        while (skippedTotal < length) {
                            int skipped = (int) in.skip(length - skippedTotal);
                            if (skipped < 0) {
                                continue;
                            }
                            skippedTotal += skipped;
                        }
                    }

                    ++i;
                }

                in.close();
                System.gc();
            } catch (Exception ex) {
            }
        }

        loadState = 1;
    }

    private static int pendingLoads;
    private static int pendingUnloads;

	public static boolean hasNewKeys;

	/**
	 * Calendar months are 0-based, so 1 is added; for example March 5 gives "03/05".
	 */
	public static final String formatMonthDay(long time) {
		return new StringBuffer().append(padNumber(getField(time, 2) + 1, 2))
			.append("/").append(padNumber(getField(time, 5), 2)).toString();
	}

	public final void drawSoftKeys(Sprite sprite, int rightIndex, int leftIndex) {
		// Indexes into softKeyLabels, with -1 leaving that side empty. The left label is placed from x =
		// 3 and the right one from x = 237, both at y = 295.
		if (leftIndex != -1) {
			sprite.drawStringAligned(this.graphics, this.softKeyLabels[leftIndex], 3, 295, 0, 0);
		}
		if (rightIndex != -1) {
			sprite.drawStringAligned(this.graphics, this.softKeyLabels[rightIndex], 237, 295, 0, 8);
		}
	}

	// Title lines are separated by '|'.
	public final int drawListDialog(String title, String[] items, int selectedIndex, int x, int y, int height, int offset, boolean showArrows) {
		int titleHeight = 0;
		if (title != null) {
			titleHeight = this.countChar(title, 124) + 1;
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
		this.drawButton(null, x, y, 240 - 2 * x, height);
		this.drawFrame(x + 7, y + titleY, 240 - 2 * (x + 7), height - titleY - 8, false);
		y = y + 17;
		if (title != null) {
			this.smallFont.drawStringAligned(this.graphics, title, 120, y, 12, 1);
			y = y + 13 * titleHeight;
		}
		y = y + offset;
		// Saves the row geometry for the short drawMenu overloads and for highlight-only redraws.
		this.menuItemsX = x + 10;
		this.menuItemsY = y;
		this.menuItemsWidth = 240 - 2 * (x + 10);
		this.rowHeight = 13;
		if (items != null) {
			this.drawMenu(items, selectedIndex, this.menuItemsX, this.menuItemsY, this.menuItemsWidth, showArrows, true);
		}
		return height;
	}

	// Returns the chosen index, -1 on back, or -2 while nothing is chosen.
	public final int navigate(int itemCount) {
		// The previous and next key masks differ on screen 3. Moving needs hasNewKeys, and it wraps
		// from 0 to itemCount - 1 and back.
		int prevMask = this.screenStack[this.stackTop] != 3 ? 393236 : 131076;
		int nextMask = this.screenStack[this.stackTop] != 3 ? 1573184 : 1048832;
		if ((this.newKeys & prevMask) != 0 && hasNewKeys) {
			this.selectedIndex--;
			if (this.selectedIndex < 0) {
				this.selectedIndex = itemCount - 1;
			}
		} else if ((this.newKeys & nextMask) != 0 && hasNewKeys) {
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

	/**
	 * Creates four Sprite fonts from the same first setParam argument with second arguments 2, 1,
	 * 0 and 3. Each gets its own value in the sequence field.
	 */
	private static final void initFonts() {
		Sprite s = new Sprite();
		smallFont = s;
		s.setParam(20973524, 2);
		smallFont.sequence = 16777215;
		s = new Sprite();
		textFont = s;
		s.setParam(20973524, 1);
		textFont.sequence = 3229035;
		s = new Sprite();
		hudFont = s;
		s.setParam(20973524, 0);
		hudFont.sequence = 0;
		s = new Sprite();
		warningFont = s;
		s.setParam(20973524, 3);
		warningFont.sequence = 16711680;
	}

	public static int newKeys;

	private static int menuItemsY;

	private static int menuItemsX;

	private static int menuItemsWidth;

	private static Sprite warningFont;

	private static Sprite hudFont;

	private static int rowHeight;

	/**
	 * calendar, date and currentTime must agree; the setters change date, push it into calendar
	 * and copy its millis back to currentTime.
	 */
	public static Calendar calendar;
	/**
	 * Scratch calendar and date used by getField for explicit times, so reading another time never
	 * disturbs the game clock.
	 */
	public static Calendar tempCalendar;
	public static Date tempDate;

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
	 * Draws a filled rounded panel with an outline inset by one pixel, and centres the optional
	 * label at x + w/2 with its baseline 15 pixels down.
	 */
	private final void drawButton(String label, int x, int y, int w, int h) {
		this.graphics.setColor(18568);
		this.graphics.fillRoundRect(x, y, w, h, 19, 19);
		this.graphics.setColor(4812199);
		this.graphics.drawRoundRect(x + 1, y + 1, w - 3 - 1, h - 3 - 1, 17, 17);
		if (label != null) {
			this.smallFont.drawStringAligned(this.graphics, label, x + (w >> 1), y + 15, 0, 1);
		}
	}

	public final void drawFrame(int x, int y, int w, int h, boolean highlight) {
		// The fill colour is the same one the highlight-only path of drawMenuItems draws over an
		// old highlight, so erasing blends into this background.
		this.graphics.setColor(16777215);
		this.graphics.fillRect(x, y, w, h);
		this.graphics.setColor((highlight ? 16359170 : 4812199));
		this.graphics.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * Uses the row height saved by drawListDialog and always draws chevrons; the last argument
	 * selects a full redraw or a highlight move.
	 */
	public final void drawMenu(String[] items, int selectedIndex, int x, int y, int width, boolean showArrow, boolean force) {
		this.drawMenuItems(items, selectedIndex, x, y, width, this.rowHeight, true, showArrow, force);
	}

	/**
	 * Reuses the geometry stored by drawListDialog without forcing a redraw, so it only moves the
	 * highlight and must follow a full drawListDialog.
	 */
	public final void drawMenu(String[] items, int selectedIndex) {
		this.drawMenu(items, selectedIndex, this.menuItemsX, this.menuItemsY, this.menuItemsWidth, false, false);
	}

	public final void drawMenu(String[] items, int selectedIndex, boolean showArrow, boolean force) {
		this.drawMenu(items, selectedIndex, this.menuItemsX, this.menuItemsY, this.menuItemsWidth, showArrow, force);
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

	private static int setupStep;
	private static boolean firstTeam;
	private static int slotRow;
	private static int colorRow;
	private static int selectedRow;
	private static boolean lastTeam;
	public static int selectedId;
	private static int friendSlot;
	private static int listCursor;
	private static int rowCursor;
	private static int letterCursor;
	public static int boxFrame;
	private static boolean dragEnabled;
	private static int minimapLocation;
	private static boolean minimapDirty;
	public static byte[][] tileMap;
	public static Sprite[] roomObjects;
	public static int mapWidth;
	public static int mapHeight;
	public static byte[] eventTypes;
	public static int[] eventX;
	public static int[] eventY;
	public static int boxX;
	public static int boxY;
	public static int eventCount;
	public static int boxState;
    /**
     * Enables console dumps of actor positions, the distance grid and each step of the walk back.
     */
	public static boolean debugStylus;
	// -2004318072 marks "no target"
	public int targetPoint = -2004318072;
	/**
	 * oldPlayerX, oldPlayerY and oldTargetPoint record the player position and target of the
	 * previous step, and updateStylusTarget compares against them to detect a stalled approach.
	 */
	public int oldPlayerX;
	public int oldPlayerY;
	public int oldTargetPoint;
	public static boolean[][] passable;
	public static int mapSizeSum;
	// Column and row step of each direction code (row step + 1) * 3 + column step + 1; code 4 stays.
	public static int[] directionDeltas = {-1, -1, 0, -1, 1, -1, -1, 0, 0, 0, 1, 0, -1, 1, 0, 1, 1, 1};

	public final void pointerReleased(int x, int y) {
		// The queue holds at most 1024 events; once it is full, a release is dropped, but
		// boxFrame and boxState are still updated.
		if (eventCount < 1024) {
			eventTypes[eventCount] = 2;
			eventX[eventCount] = x;
			eventY[eventCount++] = y;
		}
		boxFrame = 0;
		boxState = 1;
	}

	public final void pointerDragged(int x, int y) {
		if (eventCount < 1024) {
			eventTypes[eventCount] = 3;
			eventX[eventCount] = x;
			eventY[eventCount++] = y;
		}
		boxX = x;
		boxY = y;
		System.out.println(new StringBuffer().append("Dragged x  ").append(x).append("  Dragged Y =")
				.append(y).toString());
		boxState = 2;
	}

	public final void dispatchEvents() {
		int count = eventCount;
		// Events are replayed in arrival order; the loop runs only over the count taken on entry.
		for (int index = 0; index < count; index++) {
			// consecutive drag events collapse into the last one
			if (eventTypes[index] != 3 || index >= count - 1 || eventTypes[index + 1] != 3)
				handleTouch(eventTypes[index], eventX[index], eventY[index]);
		}
		eventCount = 0;
	}

	public final void handleTouch(int type, int x, int y) {
		// Edges are inclusive, so each 80-by-20 soft-key area actually spans 81 by 21 pixels.
		boolean leftHit = pointInRect(x, y, 0, 285, 80, 20);
		boolean rightHit = pointInRect(x, y, 182, 285, 80, 20);
		switch (type) {
		case 1:
			if (rightHit)
				addKeyEvent(16384, 1);
			if (leftHit)
				addKeyEvent(32768, 1);
			// Regions are scanned from index 0, so the first region containing the point wins, and
			// regions added with insertRegion take priority.
			for (int i = 0; i < hitBoxCount; i++) {
				int offset = i * 6;
				if (pointInRegion(x, y, hitBoxes, offset)) {
					// On this event type the press command runs only for a region that is exactly
					// 0,0,240,298. Any other containing region still ends the scan without running
					// anything.
					if (hitBoxes[offset] == 0 && hitBoxes[offset + 1] == 0 && hitBoxes[offset + 2] == 240
							&& hitBoxes[offset + 3] == 298)
						runCommand(hitBoxes[offset + 4] & 0xff, hitBoxes[offset + 4] >> 8, x, y);
					return;
				}
			}
			break;
		case 2:
			if (rightHit)
				addKeyEvent(16384, 0);
			if (leftHit)
				addKeyEvent(32768, 0);
			for (int i = 0; i < hitBoxCount; i++) {
				int offset = i * 6;
				if (pointInRegion(x, y, hitBoxes, offset)) {
					// The low byte of the release slot selects the runCommand action, and the
					// remaining high bits become its value.
					runCommand(hitBoxes[offset + 5] & 0xff, hitBoxes[offset + 5] >> 8, x, y);
					return;
				}
			}
			break;
		case 3:
			for (int i = 0; i < hitBoxCount; i++) {
				int offset = i * 6;
				if (pointInRegion(x, y, hitBoxes, offset)) {
					runCommand(hitBoxes[offset + 4] & 0xff, hitBoxes[offset + 4] >> 8, x, y);
					return;
				}
			}
			break;
		default:
			break;
		}
	}

	public final boolean pointInRect(int x, int y, int rectX, int rectY, int width, int height) {
		if (x >= rectX && x <= rectX + width && y >= rectY && y <= rectY + height)
			return true;
		return false;
	}

	public final boolean pointInRegion(int x, int y, int[] regions, int offset) {
		// Like pointInRect, but the rectangle is read from four consecutive slots starting at
		// offset.
		if (x >= regions[offset] && x <= regions[offset] + regions[offset + 2] && y >= regions[offset + 1]
				&& y <= regions[offset + 1] + regions[offset + 3])
			return true;
		return false;
	}

	public final void resetStylus() {
		hitBoxCount = 0;
		if (debugStylus) {
			System.out.println("------------------");
			System.out.println("StylusInit");
		}
	}

	public final void addRegion(int x, int y, int width, int height, int releaseAction, int releaseValue) {
		storeRegion(x, y, width, height, 0, 0, releaseAction, releaseValue, false);
	}

	public final void addRegionFull(int x, int y, int width, int height, int pressAction, int pressValue, int releaseAction,
			int releaseValue) {
		storeRegion(x, y, width, height, pressAction, pressValue, releaseAction, releaseValue, false);
	}

	public final void insertRegion(int x, int y, int width, int height, int releaseAction, int releaseValue) {
		storeRegion(x, y, width, height, 0, 0, releaseAction, releaseValue, true);
	}

	// each region takes 6 slots: x, y, width, height, press command, release command
	public final void storeRegion(int x, int y, int width, int height, int pressAction, int pressValue, int releaseAction,
			int releaseValue, boolean insert) {
		// Fifty regions of six slots fill the 300-slot hitBoxes array, so further regions are
		// silently ignored.
		if (hitBoxCount >= 50)
			return;
		if (insert)
			System.arraycopy(hitBoxes, 0, hitBoxes, 6, hitBoxCount * 6);
		int offset = (insert ? 0 : hitBoxCount) * 6;
		hitBoxes[offset++] = x;
		hitBoxes[offset++] = y;
		hitBoxes[offset++] = width;
		hitBoxes[offset++] = height;
		// Packs action and value into one int. For example, action 8 with value 3 gives 8 | 3<<8 =
		// 776, which handleTouch later splits back into runCommand(8, 3).
		hitBoxes[offset++] = pressAction & 0xff | pressValue << 8;
		hitBoxes[offset] = releaseAction & 0xff | releaseValue << 8;
		hitBoxCount++;
		if (debugStylus) {
			System.out.println(new StringBuffer().append("StylusAdd: x:").append(x).append(" y:").append(y).append(" w:")
					.append(width).append(" h:").append(height).append(" s:").append(pressAction).append(" sp:")
					.append(pressValue).append(" c:").append(releaseAction).append(" cp:").append(releaseValue).toString());
		}
	}

	public final void pressFire() {
		pressKey(2097152);
	}

	public final void pressUp() {
		pressKey(131072);
	}

	public final void pressDown() {
		pressKey(1048576);
	}

	public final void pressLeft() {
		pressKey(262144);
	}

	public final void pressRight() {
		pressKey(524288);
	}

	public final void pressLeftSoft() {
		pressKey(32768);
	}

	public final void pressKeys(int flags) {
		pressKey(flags);
	}

	public final void runCommand(int action, int value, int x, int y) {
		switch (action) {
		case 1:
			pressKeys(value);
			break;
		case 2:
			pressFire();
			break;
		case 3:
			pressUp();
			break;
		case 4:
			pressDown();
			break;
		case 5:
			pressLeft();
			break;
		case 6:
			pressRight();
			break;
		case 7:
			selectedIndex = value;
			break;
		case 8:
			// A tap on the index that is already selected confirms it with pressFire. A tap on any
			// other index only selects it and requests a redraw.
			if (selectedIndex == value)
				pressFire();
			else {
				selectedIndex = value;
				needsRedraw = true;
			}
			break;
		case 9:
			lastTeam = firstTeam;
			setupStep = 2;
			setTextEntry(false);
			if (value == 0)
				pressLeft();
			else
				pressRight();
			pressFire();
			break;
		case 10:
			setupStep = 3;
			setTextEntry(true);
			break;
		case 11: {
			setTextEntry(false);
			setupStep = 5;
			// The low 16 bits hold the argument. Flag bit 0x100000 adds pressRight and flag bit
			// 0x200000 adds pressLeft; cases 12 and 13 decode their values the same way.
			colorRow = value & 0xffff;
			if ((value & 0x100000) != 0)
				pressRight();
			if ((value & 0x200000) != 0)
				pressLeft();
			dragEnabled = true;
			break;
		}
		case 12: {
			setTextEntry(false);
			setupStep = 4;
			slotRow = value & 0xffff;
			if ((value & 0x100000) != 0)
				pressRight();
			if ((value & 0x200000) != 0)
				pressLeft();
			dragEnabled = false;
			break;
		}
		case 13: {
			setTextEntry(false);
			setupStep = 6;
			selectedRow = value & 0xffff;
			if ((value & 0x100000) != 0)
				pressRight();
			if ((value & 0x200000) != 0)
				pressLeft();
			break;
		}
		case 14:
			listCursor = value;
			break;
		case 15:
			listCursor = value;
			pressFire();
			break;
		case 16:
			// The sign picks the key: a positive value is stored and triggers pressDown, while zero
			// or a negative value stores its negation and triggers pressUp. For example, -2
			// stores 2 and calls pressUp.
			if (value > 0) {
				listCursor = value;
				pressDown();
			} else if (value <= 0) {
				listCursor = -value;
				pressUp();
			}
			break;
		case 17:
			letterCursor = value;
			break;
		case 18:
			letterCursor = value;
			pressFire();
			break;
		case 19:
			rowCursor = value;
			break;
		case 20:
			if (value > 0) {
				rowCursor = value;
				pressDown();
			} else if (value <= 0) {
				rowCursor = -value;
				pressUp();
			}
			break;
		case 21:
			pressDown();
			friendSlot = value;
			break;
		case 22:
			pressLeftSoft();
			break;
		case 23: {
			Actor player = Actor.actors[Actor.playerIndex];
			if (Actor.reversed) {
				// mirror the tapped point around the player
				int difX = x - player.posX;
				int difY = y - player.posY;
				x = player.posX - difX;
				y = player.posY - difY;
				if (x < 0)
					x = 0;
				if (x >= 240)
					x = 239;
				if (y < 0)
					y = 0;
				if (y >= 298)
					y = 297;
			}
			targetPoint = toCellIndex(x, y);
			break;
		}
		case 24:
			targetIndex = value;
			soundOn = false;
			minimapDirty = true;
			routeChanged = true;
			if (debugStylus)
				System.out.println(new StringBuffer().append("Minimap Location: ").append(value).toString());
			break;
		case 25:
			if (targetIndex == value)
				pressFire();
			else
				targetIndex = value;
			minimapDirty = true;
			routeChanged = true;
			break;
		case 26:
			selectedId = value;
			break;
		case 27:
			if (selectedId == value)
				pressFire();
			else
				selectedId = value;
			break;
		case 28: {
			System.out.println("++++++++++++++++++++");
			int point = toCellIndex(x, y);
			// The packed cell keeps the row in the bits above 8 and the column in the low byte,
			// read as signed. For example, a low byte of 254 gives column -2.
			int posY = point >> 8;
			int posX = (point & 0xff) >= 127 ? (point & 0xff) - 256 : point & 0xff;
			System.out.print(new StringBuffer().append("point:").append(posX).append("x").append(posY).toString());
			if (posY >= 0 && posY < mapHeight && posX >= 0 && posX < mapWidth) {
				byte objectId = tileMap[posY][posX];
				System.out.print(new StringBuffer().append("   objectId:").append(objectId).toString());
				if (objectId >= 0) {
					Sprite sprite = roomObjects[objectId];
					System.out.print(new StringBuffer().append("  objectType:").append(sprite.objectKind).toString());
				}
			}
			System.out.println();
			for (int row = 0; row < mapHeight; row++) {
				for (int col = 0; col < mapWidth; col++) {
					byte b = tileMap[row][col];
					// Each cell prints as three characters: "..." for an empty cell, or the
					// occupant's objectKind value padded with leading dots.
					String string = b < 0 ? "..." : ".";
					if (b >= 0) {
						Sprite sprite = roomObjects[b];
						for (string = new StringBuffer().append(string).append(sprite.objectKind).toString(); string
								.length() < 3; string = new StringBuffer().append(".").append(string).toString()) {
							/* empty */
						}
					}
					System.out.print(string);
				}
				System.out.println();
			}
			System.out.println("     +++++");
			break;
		}
		default:
			break;
		}
	}

	public final void updateStylusTarget() {
		// The stylus target is kept only while screen 10 is on top of screenStack; on any other
		// screen it is cleared.
		if (screenStack[stackTop] != 10)
			targetPoint = -2004318072;
		else {
			if (targetPoint == -2004318072)
				return;
			int srow = targetPoint >> 8;
			int scol = (targetPoint & 0xff) >= 127 ? (targetPoint & 0xff) - 256 : targetPoint & 0xff;
			Actor player = Actor.actors[Actor.playerIndex];
			// If the target is unchanged and the player has not moved since the last call, the
			// previous step made no progress, so the target is dropped.
			if (oldTargetPoint == targetPoint && oldPlayerX == player.posX && oldPlayerY == player.posY)
				targetPoint = -2004318072;
			else {
				if (debugStylus) {
					System.out.println(new StringBuffer().append("SUT: targetPoint:Old:").append(targetPoint).append(":")
							.append(oldTargetPoint).append("   old:").append(oldPlayerX).append("x").append(oldPlayerY)
							.append("   new:").append(player.posX).append("x").append(player.posY).toString());
				}
				oldTargetPoint = targetPoint;
				oldPlayerX = player.posX;
				oldPlayerY = player.posY;
				int point = toCellIndex(player.posX, player.posY);
				int playerRow = point >> 8;
				int playerCol = (point & 0xff) >= 127 ? (point & 0xff) - 256 : point & 0xff;
				if (debugStylus) {
					System.out.println(new StringBuffer().append("currentPoint:").append(playerCol).append("x").append(playerRow)
							.append("   targetPoint:").append(scol).append("x").append(srow).toString());
				}
				if (!Actor.reversed) {
					try {
						int direction = 4;
						// Inside the map the step comes from findMoveDirection. Outside it, the
						// centre index 4 is nudged back toward the map: plus or minus 1 per
						// column, plus or minus 3 per row.
						if (playerRow >= 0 && playerRow < mapHeight && playerCol >= 0 && playerCol < mapWidth)
							direction = findMoveDirection(playerRow, playerCol, srow, scol);
						else {
							if (playerCol < 0)
								direction++;
							else if (playerCol >= mapWidth)
								direction--;
							if (playerRow < 0)
								direction += 3;
							else if (playerRow >= mapHeight)
								direction -= 3;
						}
						// With no step found, the target is cleared once the player stands on it.
						// Otherwise a single straight-line step from getDirection is taken, and
						// the target is cleared after that step.
						if (direction == 4) {
							if (playerRow == srow && playerCol == scol) {
								targetPoint = -2004318072;
								return;
							}
							direction = getDirection(playerRow, playerCol, srow, scol);
							targetPoint = -2004318072;
						}
						// directionDeltas stores two entries per direction, the column delta first
						// and the row delta second.
						int directionR = directionDeltas[direction * 2 + 1];
						int directionC = directionDeltas[direction * 2 + 0];
						if (debugStylus) {
							System.out.println(new StringBuffer().append("dir:").append(direction).append(" srow:")
									.append(directionR).append(" scol:").append(directionC).toString());
						}
						// The row and column deltas are combined into two sums, and the sign of
						// each sum chooses one key of a pair. Zero presses neither key of that
						// pair.
						int rightward = -directionR + directionC;
						int upward = -directionR - directionC;
						if (rightward > 0)
							pressRight();
						else if (rightward < 0)
							pressLeft();
						if (upward > 0)
							pressUp();
						else if (upward < 0)
							pressDown();
					} catch (Exception ex) {
						System.out.println("Stylus_UpdateTarget EXCEPTION");
						ex.printStackTrace();
					}
				} else {
					int direction = getDirection(playerRow, playerCol, srow, scol);
					int directionR = directionDeltas[direction * 2 + 1];
					int directionC = directionDeltas[direction * 2 + 0];
					if (debugStylus) {
						System.out.println(new StringBuffer().append("dir:").append(direction).append(" srow:")
								.append(directionR).append(" scol:").append(directionC).toString());
					}
					int rightward = -directionR + directionC;
					int upward = -directionR - directionC;
					// When Actor.reversed is set, the sign tests are the inverse of the branch
					// above, so every key choice is swapped.
					if (rightward < 0)
						pressRight();
					else if (rightward > 0)
						pressLeft();
					if (upward < 0)
						pressUp();
					else if (upward > 0)
						pressDown();
				}
			}
		}
	}

	/**
	 * Returns 1 shifted left by index for indexes 0 to 9, and 0 for any other index.
	 */
	public final int bitForIndex(int index) {
		switch (index) {
		case 0:
			return 001;
		case 1:
			return 002;
		case 2:
			return 004;
		case 3:
			return 010;
		case 4:
			return 020;
		case 5:
			return 040;
		case 6:
			return 0100;
		case 7:
			return 0200;
		case 8:
			return 0400;
		case 9:
			return 01000;
		default:
			return 0;
		}
	}

	public final void buildPassability() {
		passable = new boolean[mapHeight][mapWidth];
		// Stores the sum of the two dimensions, not their product.
		mapSizeSum = mapHeight + mapWidth;
		for (int i = 0; i < mapHeight; i++) {
			for (int col = 0; col < mapWidth; col++)
				passable[i][col] = isWalkable(i, col);
		}
	}

	// returns a 3x3 direction index (4 = no move) toward the target cell
	public final int getDirection(int fromRow, int fromCol, int toRow, int toCol) {
		if (fromRow == toRow && fromCol == toCol)
			return 4;
		int dRow = toRow - fromRow;
		int dCol = toCol - fromCol;
		// The quotient is the row-to-column ratio scaled by 256. A zero column difference divides
		// by 1 instead, which gives a large magnitude and forces a vertical step.
		int dir = (dRow << 16) / (dCol == 0 ? 1 : dCol << 8);
		int absDir = Math.abs(dir);
		// Below 106 the step has no row part, and above 618 it has no column part. For example,
		// dRow 1 and dCol 4 give 65536/1024 = 64, so dr is 0 and dc is 1, and the result is 1*3+2
		// = 5.
		int dr = absDir < 106 ? 0 : dRow > 0 ? 1 : -1;
		int dc = absDir > 618 ? 0 : dCol > 0 ? 1 : -1;
		// A step that would leave the map returns 4, so no move is made.
		if (fromRow + dr >= 0 && fromRow + dr < mapHeight && fromCol + dc >= 0 && fromCol + dc < mapWidth) {
			if (debugStylus)
				System.out.println(new StringBuffer().append("SFP:  drow:").append(dRow).append(" dcol:").append(dCol)
						.append(" dir:").append(dir).append(" absdir:").append(absDir).append("  dr:").append(dr)
						.append(" dc:").append(dc).toString());
			return (dr + 1) * 3 + (dc + 1);
			
		}
		return 4;
	}

    public final void pointerPressed(int x, int y) {
        if (eventCount < 1024) {
            eventTypes[eventCount] = 1;
            eventX[eventCount] = x;
            eventY[eventCount++] = y;
            boxX = x;
            boxY = y;
        }
        boxState = 0;
    }

    public static final void drawBoxes(Graphics g, int[][] boxes) {
        if (boxes == null) return;
        g.setColor(0x00FF00FF);
        // Each box is eight ints, four x,y corners; edge j joins corner j to corner j+1, and %8
        // closes the shape, e.g. j = 3 joins box[6],box[7] to box[0],box[1].
        for (int i = 0; i < boxes.length; i++) {
            int[] box = boxes[i];
            for (int j = 0; j < 4; j++) {
                g.drawLine(box[j*2], box[j*2+1],
                           box[(j*2+2)%8], box[(j*2+3)%8]);
            }
        }
        // Draw actor center
        g.setColor(0x00FF0000);
        Actor actor = Actor.actors[Actor.playerIndex];
        // A 3 by 3 pixel square centred on the player's x,y.
        g.drawRect(actor.posX - 1, actor.posY - 1, 3, 3);
    }

    public static final void drawPolyline(Graphics g, int[] p) {
        if (p == null || p.length < 4) return;
        g.setColor(0x0000FF00);

        // p holds x,y pairs and each pass joins one point to the next, e.g. six ints draw two
        // segments.
        int i = 0;
        while (i < p.length - 2) {
            g.drawLine(p[i], p[i+1], p[i+2], p[i+3]);
            i = i + 2;
        }
    }

 /**
  * One entry per categoryCodes slot, filled by loadUrlProperty; null means absent or too short,
  * and "DEL" is kept as a marker.
  */
 public static String[] urlParams = new String[10];
 /**
  * Seven gate flags written by loadUrlSettings; allUnlocked becomes true only when all seven are
  * true.
  */
 public static boolean[] flags = new boolean[7];
 public static boolean[] extraUnlocked = new boolean[4];
 public static boolean operatorMode = false;

 private static final void loadUrlProperty(String code, int slot) {
  String key = "URL-" + code;
  urlParams[slot] = ((MIDlet) GloftNYN.instance).getAppProperty(key);
  // A value shorter than 6 characters after trimming is discarded unless it is exactly "DEL". For
  // example "abc" becomes null, while "DEL" and a full address are kept.
  if (urlParams[slot] != null && urlParams[slot].trim().length() < 6 && !urlParams[slot].trim().equals("DEL")) {
   urlParams[slot] = null;
  }
 }

 private static final void loadUrlSettings() {
  try {
   for (int slot = 0; slot < categoryCodes.length; slot++) {
    loadUrlProperty(categoryCodes[slot], slot);
   }
   // Looks up the OPERATOR slot by name, which is 9 with the current array, so its position can
   // change without code edits.
   int operatorSlot = -1;
   for (int slot = 0; slot < categoryCodes.length; slot++) {
    if (categoryCodes[slot].equals("OPERATOR")) {
     operatorSlot = slot;
     break;
    }
   }
   operatorMode = isOrangeUrl(operatorSlot);
   int slot;
   // In operator mode, slots 0-2 and the operator slot need "DEL" to set their flag, while slots
   // 3-5 are set when absent or "DEL".
   if (operatorMode) {
    for (slot = 0; slot < 3; slot++) {
     flags[slot] = isDeleted(slot);
    }
    for (slot = 3; slot < 6; slot++) {
     flags[slot] = isUrlEnabled(slot);
    }
    flags[6] = isDeleted(operatorSlot);
   } else {
    for (slot = 0; slot < 6; slot++) {
     flags[slot] = isDeleted(slot);
    }
    int present = 0;
    for (int extra = 0; extra < 4; extra++) {
     extraUnlocked[extra] = isUrlEnabled(extra + 6);
     if (!extraUnlocked[extra]) {
      present++;
     }
    }
    if (present == 0) {
     flags[6] = true;
    }
   }
   // Counts flags still false; zero means every gate passed. allUnlocked is never set back to
   // false here.
   int locked = 0;
   for (int flag = 0; flag < 7; flag++) {
    if (!flags[flag]) {
     locked++;
    }
   }
   if (locked == 0) {
    allUnlocked = true;
   }
  } catch (Exception exception) {
   exception.printStackTrace();
   allUnlocked = true;
  }
 }

   public static byte[] attempts;
   public static short[] durationTable;
   public static byte[] bonusA;
   public static byte[] bonusB;
   public static byte[] bonusC;
   public static byte[] bonusD;
   public static short[][] playerPosTable;

   /**
    * Resource 10 holds one count byte, then 16 bytes per entry: two 16-bit values, four single
    * bytes, and four more 16-bit values. A count of 3 therefore needs 1 + 48 = 49 bytes. The
    * resource is retained only while it is parsed.
    */
   public static final void loadTables() {
      attempts = new byte[29];
      retainResource(10);
      reloadResources();

      final byte[] bytes = getResourceBytes(10);
      byte total = (byte) readU8(bytes, 0);
      durationTable = new short[total];
      coinValues = new short[total];
      bonusA = new byte[total];
      bonusB = new byte[total];
      bonusC = new byte[total];
      bonusD = new byte[total];
      playerPosTable = new short[total][2];
      bonusTable = new short[total][2];

      // entries follow the count byte
      for (int offset = 1, entry = 0; entry < total; entry++) {
         durationTable[entry] = (short) readU16(bytes, offset);
         offset += 2;
         coinValues[entry] = (short) readU16(bytes, offset);
         offset += 2;
         bonusA[entry] = (byte) readU8(bytes, offset++);
         bonusB[entry] = (byte) readU8(bytes, offset++);
         bonusC[entry] = (byte) readU8(bytes, offset++);
         bonusD[entry] = (byte) readU8(bytes, offset++);
         playerPosTable[entry][0] = (short) readU16(bytes, offset);
         offset += 2;
         playerPosTable[entry][1] = (short) readU16(bytes, offset);
         offset += 2;
         bonusTable[entry][0] = (short) readU16(bytes, offset);
         offset += 2;
         bonusTable[entry][1] = (short) readU16(bytes, offset);
         offset += 2;
      }
      releaseResource(10);
      reloadResources();
   }

	private static int highlightedRow;
	private static StringBuffer textBuffer;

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

	public final void drawMenuItems(String[] items, int selectedIndex, int x, int baseY, int width, int itemHeight, boolean chevron, boolean showLeftRight, boolean forceRedraw) {

		if (forceRedraw) {
			// A full redraw rebuilds every row's hit region, so regions from earlier screens are
			// cleared first.
			this.resetStylus();
			this.graphics.setColor(16359170);
			int item = 0;
			int y = baseY;
			while (item < items.length) {
				if (showLeftRight && item == selectedIndex) {
					this.arrowIcons.paintFrame(this.graphics, 60, x - 1, y + 13, 0);
					this.arrowIcons.paintFrame(this.graphics, 61, x + width - 11, y + 13, 0);
				} else if (chevron) {
					this.graphics.drawLine(x + 3, y + 2, x + 6, y + 5);
					this.graphics.drawLine(x + 6, y + 5, x + 3, y + 8);
				}
				if (item == selectedIndex) {
					this.graphics.drawRect(x + 9, y, width - 21, 10);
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
			this.highlightedRow = selectedIndex;
		} else {
			// Only moves the highlight from the previous row to the new one.
			this.graphics.setColor(0xffffff);
			// Assumes the same x, baseY, width and itemHeight as the last full draw, since it
			// erases the old rectangle by recomputing its position.
			this.graphics.drawRect(x + 9, baseY + this.highlightedRow * itemHeight, width - 21, 10);
			this.graphics.setColor(16359170);
			this.graphics.drawRect(x + 9, baseY + selectedIndex * itemHeight, width - 21, 10);
			this.highlightedRow = selectedIndex;
		}
	}

 /**
  * True only for the explicit "DEL" marker; a missing value counts as not deleted.
  */
 private static final boolean isDeleted(int slot) {
  if (urlParams[slot] != null && urlParams[slot].trim().equals("DEL")) {
   return true;
  }
  return false;
 }

 // true when the URL is missing or marked "DEL"
 private static final boolean isUrlEnabled(int slot) {
  if (urlParams[slot] != null && !urlParams[slot].trim().equals("DEL")) {
   return false;
  }
  return true;
 }

 /**
  * Case-insensitive substring test on the raw value; a null entry gives false.
  */
 private static final boolean isOrangeUrl(int slot) {
  if (urlParams[slot] != null && urlParams[slot].toLowerCase().indexOf("orange.fr") >= 0) {
   return true;
  }
  return false;
 }

    /**
     * Eight column,row pairs used to grow the flood fill and to count same-level neighbours during
     * the walk back.
     */
    public static final int[] neighbourOffsets = {-1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1};
    /**
     * Eight column,row pairs tried during the walk back; entry i pairs with directionCodes[i].
     */
    public static final int[] pathOffsets = {-1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1};
    // (row step + 1) * 3 + column step + 1 of each pathOffsets pair, so 8 - code is the reverse.
    public static final int[] directionCodes = {0, 1, 2, 3, 5, 6, 7, 8};
    /**
     * Breadth-first search over the map from the source cell towards the target cell
     * (or towards the object standing on it). Returns the direction of the first step,
     * or 4 if there is none.
     */
    public final int findMoveDirection(int srcRow, int srcCol, int dstRow, int dstCol) {
        if (srcRow == dstRow && srcCol == dstCol) {
            return 4;
        }
        int rows = mapHeight;
        int cols = mapWidth;
        // Target off the map: walk towards it as far as possible and aim for that cell
        if (dstRow < 0 || dstRow >= rows || dstCol < 0 || dstCol >= cols) {
            int row = srcRow;
            int col = srcCol;
            int dir;
            // Steps from the source until getDirection reports 4, and the last cell reached
            // replaces the target; if that is still the source, there is no move.
            while ((dir = getDirection(row, col, dstRow, dstCol)) != 4) {
                row += directionDeltas[dir * 2 + 1];
                col += directionDeltas[dir * 2 + 0];
            }
            dstRow = row;
            dstCol = col;
            if (srcRow == dstRow && srcCol == dstCol) {
                return 4;
            }
        }

        byte targetObject = tileMap[dstRow][dstCol];
        boolean targetIsObject = targetObject != -1;
        // Cell values: 0 unreached, -1 blocked by an actor, positive the wave number with the
        // source at 1; as bytes they wrap past 127.
        byte[][] distance = new byte[rows][cols];
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++)
                distance[i][j] = 0;

        Actor[] actors = Actor.actors;

        if (debugStylus) {
            System.out.println("A.pA.len:" + Actor.actors.length
                    + " a.len:" + actors.length);
        }

        // fill map with actor obstacles
        for (int i = 0; i < actors.length; i++) {
            // Cells pack the row above the low byte and the column in the low byte, with low bytes
            // of 127 and up read as negative; e.g. 0x0305 gives row 3, column 5. This first decode
            // feeds only the debug line.
            int cell = toCellIndex(actors[i].posX, actors[i].posY);
            int row = cell >> 8;
            int col = (cell & 0xff) >= 127 ? (cell & 0xff) - 256 : cell & 0xff;
            if (debugStylus)
                System.out.println("actor " + i + " at " + col + "x" + row + " IsActiveInRoom:" + actors[i].hasFlag(2) + " IsMainActor:" + (i == Actor.playerIndex));
            // Only actors with flag 2, other than the player, block: all nine cells of
            // directionDeltas, centre included. An actor standing on the destination blocks
            // nothing, so the target stays reachable.
            if (actors[i].hasFlag(2) && i != Actor.playerIndex) {
                int actorCell = toCellIndex(actors[i].posX, actors[i].posY);
                int actorRow = actorCell >> 8;
                int actorCol = (actorCell & 0xff) >= 127 ? (actorCell & 0xff) - 256 : actorCell & 0xff;
                if (debugStylus) System.out.println("fill: actor " + i + " at " + actorCol + "x" + actorRow);

                if (actorRow != dstRow || actorCol != dstCol) {
                    for (int i2 = 0; i2 < 9; i2++) {
                        int blockedCol = actorCol + directionDeltas[i2 * 2];
                        int blockedRow = actorRow + directionDeltas[i2 * 2 + 1];
                        // An actor on the map's edge blocks only the cells that are on the map.
                        if (blockedRow >= 0 && blockedRow < rows && blockedCol >= 0 && blockedCol < cols)
                            distance[blockedRow][blockedCol] = -1;
                    }
                }
            }
        }

        // Each buffer pair holds one wave of the fill as byte coordinates; e.g. a 20 by 16 map
        // gives 72 slots.
        int size = (rows + cols) * 2;
        byte[] frontRows = new byte[size];
        byte[] frontCols = new byte[size];
        byte[] nextRows = new byte[size];
        byte[] nextCols = new byte[size];
        int frontCount = 0;
        // A source inside an actor's block keeps -1 but still seeds the first wave.
        if (distance[srcRow][srcCol] == 0)
            distance[srcRow][srcCol] = 1;

        ++frontCount;
        frontRows[0] = (byte) srcRow;
        frontCols[0] = (byte) srcCol;
        int objCol = 0, objRow = 0, objWidth = 0, objHeight = 0;
        if (targetObject != -1) {
            Sprite object = Engine.roomObjects[targetObject];
            // Bounds bytes are read unsigned as column, row, width and height.
            objCol = object.footprint[0] & 0xFF;
            objRow = object.footprint[1] & 0xFF;
            objWidth = object.footprint[2] & 0xFF;
            objHeight = object.footprint[3] & 0xFF;
        }

        int goalCol = srcCol, goalRow = srcRow;
        byte step = 1;
        while (frontCount > 0) {
            int nextCount = 0;
            // step is stamped on every cell of this wave, so the first wave gets 2.
            ++step;

            for (int i = 0; i < frontCount; i++) {
                for (int i2 = 0; i2 < 8; i2++) {
                    int col = frontCols[i] + neighbourOffsets[i2 * 2];
                    int row = frontRows[i] + neighbourOffsets[i2 * 2 + 1];
                    // Only cells still at 0 are accepted, so blocked cells and cells already
                    // stamped are never overwritten.
                    if (row >= 0 && row < rows && col >= 0 && col < cols && passable[row][col] && distance[row][col] == 0) {
                        distance[row][col] = step;
                        nextRows[nextCount] = (byte) row;
                        nextCols[nextCount++] = (byte) col;
                    }
                }
            }

            frontCount = nextCount;
            if (nextCount > 0) {
                System.arraycopy(nextRows, 0, frontRows, 0, frontCount);
                System.arraycopy(nextCols, 0, frontCols, 0, frontCount);
            }

            // For an object the loop never breaks early: every wave rescans the border and
            // overwrites the goal until the frontier empties. A hit in the top or bottom scan
            // replaces one from the side scan.
            if (targetIsObject) {
                // look for a reached cell beside the left or right edge of the object
                for (int k = objRow == 0 ? 0 : -1; k <= objHeight; k++) {
                    if (objRow + k < rows) {
                        if (objCol - 1 >= 0 && distance[objRow + k][objCol - 1] > 0) {
                            goalRow = objRow + k;
                            goalCol = objCol - 1;
                            break;
                        }
                        if (objCol + objWidth < cols && distance[objRow + k][objCol + objWidth] > 0) {
                            goalRow = objRow + k;
                            goalCol = objCol + objWidth;
                            break;
                        }
                    }
                }
                // look for a reached cell beside the top or bottom edge of the object
                for (int k = objCol == 0 ? 0 : -1; k <= objWidth; k++) {
                    if (objCol + k < cols) {
                        if (objRow - 1 >= 0 && distance[objRow - 1][objCol + k] > 0) {
                            goalRow = objRow - 1;
                            goalCol = objCol + k;
                            break;
                        }
                        if (objRow + objHeight < rows && distance[objRow + objHeight][objCol + k] > 0) {
                            goalRow = objRow + objHeight;
                            goalCol = objCol + k;
                            break;
                        }
                    }
                }
                continue;
            }
            // A plain target stops the fill on the wave that first reaches it.
            if (distance[dstRow][dstCol] != 0) {
                goalRow = dstRow;
                goalCol = dstCol;
                break;
            }
        }

        // Prints "..." for unreached cells, X at the destination, T at the goal and otherwise the
        // distance, each padded to three characters.
        if (debugStylus) {
            String strS;
            System.out.print("   ");
            for (int c = 0; c < mapWidth; c++) {
                strS = "" + c;
                while (strS.length() < 3) strS = "." + strS;
                System.out.print(strS);
            }
            System.out.println();
            for (int r = 0; r < mapHeight; r++) {
                strS = " " + r;
                while (strS.length() < 3) strS = strS + " ";
                System.out.print(strS);
                for (int c = 0; c < mapWidth; c++) {
                    String cellText = distance[r][c] == 0 ? "..." : ".";
                    if (c == dstCol && r == dstRow) cellText = "X"; else if (c == goalCol && r == goalRow) cellText = "T";
                    if (distance[r][c] != 0) cellText = cellText + distance[r][c];
                    while (cellText.length() < 3) cellText = "." + cellText;
                    System.out.print(cellText);
                }
                System.out.println();
            }
        }

        // A zero here means the goal cell was never reached, so 4 is returned.
        if (distance[goalRow][goalCol] != 0) {
            int row = goalRow;
            int col = goalCol;
            int direction = 4;
            byte level = distance[row][col];
            // walk back from the goal towards the source along decreasing distances
            while (level > 1) {
                // The last step looks for level 1, so a source left at -1 by an actor block is
                // relabelled 1 to be found.
                if (--level == 1 && distance[srcRow][srcCol] == -1) distance[srcRow][srcCol] = 1;
                if (debugStylus) System.out.print("step:" + level);
                int bestCount = -1, bestRow = 0, bestCol = 0;
                // Among neighbours one level lower, it keeps the one with the most neighbours on
                // that same level; ties keep the first in pathOffsets order, e.g. counts 2 then 5
                // pick the second.
                for (int i = 0; i < 8; i++) {
                    int c = col + pathOffsets[i * 2];
                    int r = row + pathOffsets[i * 2 + 1];
                    if (r >= 0 && r < rows && c >= 0 && c < cols && distance[r][c] == level) {
                        int count = 0;
                        for (int j = 0; j < 8; j++) {
                            int nc = c + neighbourOffsets[j * 2];
                            int nr = r + neighbourOffsets[j * 2 + 1];
                            if (nr >= 0 && nr < rows && nc >= 0 && nc < cols && distance[nr][nc] == level) {
                                count++;
                            }
                        }

                        if (count > bestCount) {
                            bestCount = count;
                            bestRow = r;
                            bestCol = c;
                            // After the loop this holds the code of the final move, from the
                            // level-2 cell onto the source.
                            direction = directionCodes[i];
                            if (debugStylus) System.out.print(" " + count + ":" + bestCol + "x" + bestRow + ":" + direction);
                        }
                    }
                }

                if (debugStylus) System.out.println();

                row = bestRow;
                col = bestCol;
            }

            if (debugStylus) System.out.println("" + col + "x" + row + ":" + direction);

            // 8 - direction turns the code taken on the walk back into the step taken from the
            // source; 4, no move, maps to itself.
            return 8 - direction;
        }

        return 4;
    }

	public static int mapOriginX;
	public static int mapOriginY;

	
	// converts screen coordinates into a packed isometric cell: row in the high byte, column in the low byte
	public static final int toCellIndex(int x, int y) {
		// Worked example: dx = 32 and dy = 16 give scaledX = 1024 and scaledY = 1024, so the row
		// is 0 and the column is 2048 >> 9 = 4. The row is roughly dy/8 - dx/16 and the column
		// dx/16 + dy/8. The row keeps its sign in the high part, while the column is masked to
		// 0..255.
		int scaledX = (x - mapOriginX) << 8;
		int scaledY = (y - mapOriginY) << 8;
		scaledX >>= 3;
		scaledY >>= 2;
		
		return (scaledY - scaledX >> 1 >> 8 << 8) | (scaledX + scaledY >> 1 >> 8 & 0xff);
	}

	
   public static final boolean isWalkable(int row, int col) {
        // Cells outside the map count as blocked; a cell is open when it is empty or its object
        // lacks flag 256.
        if(row < 0 || row >= mapHeight ||
            col < 0 || col >= mapWidth) {
            return false;
        }
        
        if(tileMap[row][col] == -1 ||
            !roomObjects[tileMap[row][col]]
                .hasFlag(256)) {
            return true;
        }
        
        return false;
    }

    public static boolean stateFlag;

    public static String[] textLines;

    public static byte stateCode;

    private static char keyChar;

    /**
     * While set, the options update resets sfxEnabled to false at the start of every frame.
     */
    public static boolean forcedAmbient;

    public static Engine instance;

	public static Actor[] visibleActors;

	
	public static int visibleActorCount;

	public static byte[] actionData;

	public static boolean spritesDirty;

	public static byte[][] routeWaypoints;

	public static byte[][] routeStarts;

	public static int currentLocation;

	public static long currentTime;

	public static byte activeSlot;

    public static short[] messageTextIds;

    public static short[][] messageParams;

	
	public static byte[] zoneParamCounts;
	/**
	 * Two-bit mask of used slots, managed by allocSlot and freeSlot and cleared at step 0 of every
	 * level load.
	 */
	public static int slotBits;
	/**
	 * Pairs of (column delta, row delta) tried by findInteraction around the target cell: the cell
	 * itself, so a zone that can be walked on counts, then its eight neighbours.
	 */
	public static byte[] interactionOffsets = {0, 0, 1, 0, -1, 0, 0, 1, 0, -1, 1, 1, -1, -1, 1, -1, -1, 1};

	
	/**
	 * Returns the lowest free slot of the two and marks it used, or -1 when both are taken. For
	 * example, with slotBits 1 it returns 1 and leaves slotBits at 3; the next call then returns
	 * -1.
	 */
	public static final int allocSlot() {
		for (int i = 0; i < 2; i++) {
			if ((slotBits & (1 << i)) == 0) {
				slotBits |= (1 << i);
				return i;
			}
		}
		
		return -1;
	}

	
	public static final void freeSlot(int index) {
		// Clearing a bit that is already clear changes nothing, so freeing a slot twice does no
		// harm.
		slotBits &= ~(1 << index);
	}

    
   public static final boolean canWalkTo(int x, int y) {
		// Points off the 240 by 298 screen are rejected before any cell is computed.
		if (x >= 240 || y >= 298 || x < 0 || y < 0) {
			return false;
		}
				
		int cell;
		
		return isWalkable(
				(cell = toCellIndex(x, y)) >> 8,
				cell & 0xff
			);
	}

	
	// looks for an actor or a map object to interact with near the given point and fills actionData
	public static final void findInteraction(int x, int y) {
        int pos = toCellIndex(x, y);
        
        int cellRow = pos >> 8;
        int cellCol = pos & 0xff;
        
        actionData = null;
        
        boolean actorFound = false;
        
        // Only actors with flag 2, other than the player, and within 2 rows and 2 columns count.
        // Actors checked before the match have flag 4 cleared; those after it keep their flags.
        for (int i = 0; i < Actor.actors.length; i++) {
            Actor otherActor;
            if((otherActor =
                Actor.actors[i]) ==  
                Actor.actors[Actor.playerIndex] ||
                !otherActor.hasFlag(2)) {
                continue;
            }
            
            int actorPos = toCellIndex(otherActor.posX, otherActor.posY);
            int actorRow = actorPos >> 8;
            int actorCol = actorPos & 0xff;

            if(Math.abs(cellCol - actorCol) <= 2 &&
                Math.abs(cellRow - actorRow) <= 2) {
                actionData = new byte[] {0, 0, (byte)otherActor.index};
                
                otherActor.setFlag(4, true);
                otherActor.setFlag(128, false);
                
                actorFound = true;
                
                break;
            } else {
                otherActor.setFlag(4, false);
                continue;
            }
        }
        
        for(int i = 0; i < interactionOffsets.length; i += 2) {
            int col = cellCol + interactionOffsets[i];
            int row = cellRow + interactionOffsets[i + 1];
            byte objectIndex;
            Sprite sprite;
            
            // An area found here replaces an actor match only when its object has objectKind == 4.
            if(row >= 0 && row < mapHeight && col >= 0 && col < mapWidth
                    && (objectIndex = tileMap[row][col]) != -1
                    && (sprite = roomObjects[objectIndex]).zoneRecord != null
                    && (!actorFound || sprite.objectKind == 4)) {
                byte[] zone = sprite.zoneRecord;
                // Layout: [zone type, 1, object index, zone parameters...]. The array is sized so
                // that the zoneParamCounts[type] parameters follow the three-byte head.
                byte[] zoneAction = new byte[zoneParamCounts[zone[0]] + 3];
                zoneAction[0] = zone[0];
                zoneAction[1] = 1;
                zoneAction[2] = objectIndex; // the object that activates the area
                System.arraycopy(zone, 1, zoneAction, 3, zoneAction.length - 3);
                
                actionData = zoneAction;
                return;
            }
        }
    }

	/**
	 * Minutes since midnight of the game clock; for example 14:05 gives 14 * 60 + 5 = 845.
	 */
	public static final int currentMinuteOfDay() {
		return getField(0L, 11) * 60 + getField(0L, 12);
	}

    private static int lastSelected;
    public static String message;
    /**
     * Parallel arrays of the message queue: messageSenders holds the NPC id, messageTextIds the
     * message's text id and messageParams the optional parameters, with npcMessageCount live entries.
     */
    public static short[] messageSenders;
    public static int npcMessageCount;

    /**
     * True only while screen 13 is on top and the last selection equals the given slot; several
     * ids poll this to fire while that screen is showing a given slot.
     */
    public static final boolean isAwaiting(int slot) {
        return screenStack[stackTop] == 13 && lastSelected == slot;
    }

    /**
     * Returns the first queued message whose NPC id equals the argument, or -1 when none does.
     */
    public static final int indexOfEvent(int npcId) {
        for (int i = 0; i < Engine.npcMessageCount; ++i) {
            if (Engine.messageSenders[i] == npcId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shifts later entries down one place, keeping queue order (unlike the table removal in
     * cancelEvents). The index must be below npcMessageCount. The old last position is not
     * cleared.
     */
    public static final void removeEvent(int index) {
        int n = index + 1;
        while (n < Engine.npcMessageCount) {
            Engine.messageSenders[n - 1] = Engine.messageSenders[n];
            Engine.messageParams[n - 1] = Engine.messageParams[n];
            Engine.messageTextIds[n - 1] = Engine.messageTextIds[n++];
        }
        --Engine.npcMessageCount;
    }

    public static String[] labelsA;
    public static String[] dayNames;

    // Expands '%' placeholders and the conditional "[a:b]" / "<a:b>" sections of a text
    public static final String formatMessage(String source, int senderId, short[] params, int paramOffset) {
        StringBuffer sb = new StringBuffer();
        int literalStart = 0;
        int nestedDepth = 0;
        char closeChar = '\u0000';
        int paramIndex = paramOffset;

        for (int i = 0; i < source.length(); i++) {
            char ch;
            if ((ch = source.charAt(i)) == '[') {
                sb.append(source.substring(literalStart, i));

                int colonIndex = source.indexOf(':', i);
                if (colonIndex == -1) {
                    colonIndex = i;
                }

                i = Actor.actors[Actor.playerIndex].hasFlag(16) ? i : colonIndex;
                literalStart = i + 1;
                nestedDepth = 1;
                closeChar = ']';
                continue;
            } else if (ch == '<') {
                sb.append(source.substring(literalStart, i));

                i = Actor.actors[Actor.playerIndex].hasFlag(16) && Actor.actors[senderId].hasFlag(16)
                        ? i : source.indexOf(':', i);
                literalStart = i + 1;
                nestedDepth = 1;
                closeChar = '>';
                continue;
            } else if ((ch != ':' || nestedDepth == 0) && ch != closeChar) {
                if (ch == '%') {
                    sb.append(source.substring(literalStart, i));
                    char placeholder = source.charAt(++i);

                    switch (placeholder) {
                        case 'c':
                            sb.append(characterNames[senderId]);
                            break;
                        case 'm':
                            sb.append(Actor.label);
                            break;
                        case 'o':
                        case 'p':
                        case 'q':
                        case 'r':
                            sb.append(buttonTexts[placeholder - 'o']);
                            break;
                        case 's':
                            sb.append(buttonTexts[params[paramIndex++]]);
                            break;
                        case 'f':
                        case 'g':
                        case 'h':
                        case 'i':
                        case 'j':
                            sb.append(labelsA[placeholder - 100]);
                            break;
                        case 'l':
                            sb.append(labelsA[params[paramIndex++]]);
                            break;
                        case 'n':
                            sb.append(characterNames[params[paramIndex++]]);
                            break;
                        case 'b':
                            sb.append(buttonTexts[slotRoles[senderId]]);
                            break;
                        case 'd':
                            sb.append(params[paramIndex++]);
                            break;
                        case 'z':
                            sb.append(getText(params[paramIndex++] == 1 ? 524505 : 524506));
                            break;
                        case 't':
                            sb.append(formatTime(((params[paramIndex++] & 65535L) << 48) | ((params[paramIndex++] & 65535L) << 32) | ((params[paramIndex++] & 65535L) << 16) | (params[paramIndex++] & 65535L)));
                            break;
                        case 'D':
                            sb.append(dayNames[params[paramIndex++]]);
                            break;
                        case 'L':
                            int textId;
                            switch (params[paramIndex++]) {
                                case 1:
                                case 6:
                                    textId = 524509;
                                    break;
                                case 2:
                                case 5:
                                    textId = 524510;
                                    break;
                                case 3:
                                case 7:
                                    textId = 524511;
                                    break;
                                default:
                                    textId = 524512;
                                    break;
                            }
                            sb.append(formatMessage(getText(textId), 0, null, 0));
                            break;
                        case 'Q':
                            sb.append(getStringResource(11));
                            break;
                        case 'G':
                            sb.append("''");
                            break;
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                            sb.append(characterNames[placeholder - '0']);
                            break;
                        case '-':
                            sb.append("------------");
                            break;
                    }

                    literalStart = i + 1;
                    continue;
                } else {
                    continue;
                }
            } else {
                sb.append(source.substring(literalStart, i));
                i = source.indexOf(closeChar, i);
                literalStart = i + 1;
                nestedDepth = 0;
            }
        }

        sb.append(source.substring(literalStart, source.length()));
        return sb.toString();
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
     * Daca setarile au fost schimbate.
     */
    public static boolean settingsChanged;
    public String optionItems[];
    private static boolean menuDirty;
    private static boolean saveNeeded;
    private static byte speedLevel = 1;
    /**
     * Event codes passed as the first argument to every screen handler.
     */
    private static final int FN_UPDATE    = 0;
    private static final int FN_RENDER  = 1;
    private static final int FN_INIT      = 2;
    private static final int FN_DISPOSE        = 3;
    private static final int FN_RESUME   = 4;

    /**
     * Runs the options list: sound, location sound, speed, delete and credits. Changes are saved
     * on dispose only if something was altered.
     */
    private final void updateOptionsMenu(int event, int screen, int[] args) {
        if (event == FN_UPDATE) {


            if (screen == stackTop) {
                // Only marks that the speed changed; it is tested against 0 below and never used
                // as a direction.
                int speedChange = 0;

                int navResult;
                // navigate is given the row count, and a result of -1 pops this screen. The switch
                // below still runs in the same frame using selectedIndex.
                navResult = navigate(optionItems.length);
                if (navResult == -1) {
                    popScreen(true);
                }


                // optiuni sonor
                if (forcedAmbient){
                    System.out.println("Aici schimba starea");
                    sfxEnabled = false;
                }
                switch (selectedIndex) {
                    // On/off.
                    case 0:
                        // Select toggles sound. Switching it off stops playback, and switching it
                        // on clears forcedAmbient.
                        if ((keyState & ~prevKeys & 0x208020) != 0) {
                            settingsChanged = true;
                            sfxEnabled = !sfxEnabled;
                            if (!sfxEnabled) stopSound();
                            if (sfxEnabled) forcedAmbient = false;
                            optionItems[0] = soundLabel();
                            menuDirty  = true;
                            saveNeeded = true;
                            System.out.println("oSound si bSoundOn ="+sfxEnabled+" forced_ambient "+forcedAmbient+" si oldsoundstate "+initialSoundOn);
                            break;
                        }
                        // Left or right also toggles sound. When locationSoundOn is off, forcedAmbient is
                        // cleared first. When locationSoundOn and forcedAmbient are both set, the value in
                        // initialSoundOn replaces sfxEnabled before the toggle.
                        if ((keyState & ~prevKeys & 0xC0050) != 0) {

                            if (!locationSoundOn) forcedAmbient = false;
                            settingsChanged = true;
                            if (locationSoundOn && forcedAmbient) {
                                System.out.println("Aici schimba starea");
                                sfxEnabled = initialSoundOn;
                            }
                            sfxEnabled = !sfxEnabled;
                            if (!sfxEnabled) stopSound();
                            if (sfxEnabled) forcedAmbient = false;
                            optionItems[0] = soundLabel();
                            menuDirty  = true;
                            saveNeeded = true;
                            System.out.println("oSound si bSoundOn ="+sfxEnabled+" forced_ambient "+forcedAmbient+" si oldsoundstate "+initialSoundOn);
                        }

                        break;

                    // Sunetul locatiei.
                    case 1:
                        // This mask is the union of the select and left/right masks, so any of
                        // them toggles locationSoundOn. Turning it on while sound is off forces sfxEnabled
                        // on and sets forcedAmbient.
                        if ((keyState & ~prevKeys & 0x2C8070) != 0) {
                            settingsChanged = true;

                            forcedAmbient = false;
                            locationSoundOn = !locationSoundOn;
                            if (!sfxEnabled && locationSoundOn) {
                                System.out.println("Aici pornesc forced_ambiental");
                                forcedAmbient = true;
                                sfxEnabled = true;
                            }
                            optionItems[1] = musicLabel();
                            System.out.println("oLocationSound si bSoundOn ="+sfxEnabled+" forced_ambient "+forcedAmbient+" si oldsoundstate "+initialSoundOn);
                            menuDirty = true;

                            saveNeeded = true;
                        }
                        break;

                    // Viteza.
                    case 2:
                        // Speed cycles through 1 to 6. Right from 6 gives 7 and wraps to 1; select
                        // or left from 1 gives 0 and wraps to 6. The range keeps the gameplay tick
                        // of 3000/speedLevel between 500 and 3000 ms.
                        needsRedraw = true;
                        if ((keyState & ~prevKeys & 0x80040) != 0) {
                            settingsChanged = true;
                            speedLevel++;
                            if (speedLevel >= 7) speedLevel = 1;
                            speedChange = 1;
                        } else if ((keyState & ~prevKeys & 0x248030) != 0) {
                            settingsChanged = true;
                            speedLevel--;
                            if (speedLevel < 1) speedLevel = 6;
                            speedChange = 1;
                        }

                        if (speedChange != 0) {
                            // The label is rebuilt only when the speed actually changed this
                            // frame.
                            optionItems[2] = optionNames[15] + " X " + speedLevel  + "";
                            menuDirty      = true;
                            saveNeeded     = true;
                        }
                        break;

                    // Sterge.
                    case 3:
                        if ((keyState & ~prevKeys & 0x208020) != 0)
                            openScreen(38, new int[]{0});
                        break;

                    // Credits.
                    case 4:
                        if ((keyState & ~prevKeys & 0x208020) != 0)
                            openScreen(19, args);
                        break;
                }


                // The confirmation sound plays once per change, and only in a frame where no
                // select or left key was newly pressed. settingsChanged is cleared after it plays.
                if (menuDirty) {
                    if ((keyState & ~prevKeys & 0x248030) == 0)
                    {
                        if (settingsChanged) {
                            System.out.println("Trece tot timpul pe aici");
                            settingsChanged = false;
                            triggerSound(27, true);
                        }
                    }
                }
            }
        } else if (event == FN_RENDER) {
            // When the screen below is screen 1, the menu is drawn as a dialog over
            // backgroundImage using the small font; otherwise it is drawn as a white full page
            // with a title, a separator line and a header icon.
            if (screenStack[stackTop-1] == 1) {
                


                graphics.drawImage(backgroundImage, 0, 0, 0);


                

                drawListDialog(
                        saveName,
                        optionItems,
                        selectedIndex,
                        -1,
                        140, -1,
                        0,
                        true
                );

                drawSoftKeys(smallFont, 7, 0);



                needsRedraw = false;
            } else {
                graphics.setClip(0, 0, 240, 298);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 240, 298);

                
                
                
                drawListDialog(
                        "",
                        optionItems,
                        selectedIndex,
                        0,
                        0, 278,
                        28,
                        true
                );


                drawSoftKeys(textFont, 1, 0);


                textFont.drawStringAligned(
                        graphics,
                        saveName,
                        120, 40,
                        0, 1);

                graphics.setColor(0x336699);

                graphics.drawLine(10, 48, 230, 48);



                menuIcons.paintFrame(graphics, 3, 23, 44, 0);

                needsRedraw = false;

                // Leaves the clip set to the list area after the header has been drawn.
                graphics.setClip(10, 50, 220, 208);


            }
        } else if (event == FN_INIT) {
            saveName = optionNames[3];
            optionItems = new String[] {
                    soundLabel(),
                    musicLabel(),
                    optionNames[15] + " X " + speedLevel  + "",
                    getStringResource(40),
                    optionNames[17]};

            // Under screen 1 the last two rows, delete and credits, are dropped by copying only
            // the first entries.
            if (screenStack[stackTop-1] == 1) {
                String[] fullItems = optionItems;

                optionItems = new String[optionItems.length - 2];
                System.arraycopy(fullItems, 0, optionItems, 0, optionItems.length);
            }


            // Restores the row that was selected when the menu was last closed.
            selectedIndex = savedOption;

            // Refresh whole.
            drawnIndex  = -1;
            menuDirty      = false;
            needsRedraw    = true;
        } else if (event == FN_DISPOSE) {
            // Options are written only if a setting changed while the menu was open.
            if (saveNeeded) {
                saveOptions();
                saveNeeded = false;
            }

            savedOption = selectedIndex;
        } else if (event == FN_RESUME) {
            // Resets the redraw flags so the next render starts from a clean state.
            needsRedraw   = false;
            drawnIndex = -1;
        }
    }

 /**
  * Text of the paged text screen, joined from string resources 262144 to 262146 on enter and
  * dropped on leave.
  */
 private static String pagedText;
 /**
  * Stack of earlier text offsets for the paging screens, so going back can restore the previous
  * page start.
  */
 private static short[] undoStack;
 private static short undoTop;
 /**
  * Offset in the text where the current page starts; 0 means the first page.
  */
 private static int pageStart;
 /**
  * Offset returned by wrapText and used as the start of the next page; -1 hides the down arrow and
  * blocks paging forward.
  */
 private static int nextPageStart;

 // phase 0: input, 1: paint, 2: enter, 3: leave
 private final void runLinksScreen(int phase, int index, int[] args) {
  switch (phase) {
   case FN_UPDATE:
    int action = 0;
    // Held keys, not only new presses, are mapped to the action codes sent to Links.handleKey. The
    // first two masks are also released at once, so Links gets one step per press; 131076 is the same value as 0x20004.
    if ((keyState & 0x20004) != 0) {
     action = 21;
     addKeyEvent(131076, 0);
    } else if ((keyState & 0x100100) != 0) {
     action = 32;
     addKeyEvent(0x100100, 0);
    } else if ((keyState & 0x40010) != 0)
     action = 23;
    else if ((keyState & 0x80040) != 0)
     action = 24;
    else if ((keyState & (prevKeys ^ 0xffffffff) & 0x4000) != 0) {
     popScreen(true);
     return;
    }
    else if ((keyState & (prevKeys ^ 0xffffffff) & 0x8000) != 0 || (keyState & (
     prevKeys ^ 0xffffffff) & 0x208020) != 0) {
     System.out.println("trueL");
     action = 25;
    }
    // action stays 0 when no mask matched, and it is still forwarded.
    Links.handleKey(action);
    break;

   case FN_RENDER:
    Links.paint(graphics);
    break;

   case FN_INIT:
    Links.init("", 0);
    try {
     // hasRecord makes setNewLabelRecord run only on the first entry; any exception is swallowed,
     // so the screen still opens.
     if (!hasRecord) {
      hasRecord = true;
      setNewLabelRecord();
      animating = false;
     }
    } catch (Exception exception) {
    }
    break;
   case FN_DISPOSE:
    clearImageCache();
    break;
  }
 }

 private final void runPagedTextScreen(int phase, int index, int[] args) {
  switch (phase) {
   case FN_UPDATE:
    if (index != stackTop) {
     break;
    }
    // Back-paging pops the previous start offset; with an empty undo stack the page stays where it
    // is.
    if ((keyState & (prevKeys ^ 0xffffffff) & 0x20000) != 0 || (keyState & (prevKeys ^ 0xffffffff) & 4) != 0) {
     if (undoTop - 1 >= 0) {
      pageStart = undoStack[--undoTop];
     }
     needsRedraw = true;
    } else if ((keyState & (prevKeys ^ 0xffffffff) & 0x100000) != 0 || (keyState & (prevKeys ^ 0xffffffff) & 0x100) != 0) {
     if (nextPageStart != -1) {
      undoStack[undoTop++] = (short) pageStart;
      // Keeps undoTop at most 19, so the next write index stays inside the 20-element array.
      if (undoTop == 20) {
       undoTop--;
      }
      pageStart = nextPageStart;
     }
     needsRedraw = true;
    }
    // Closing is checked after paging, so a frame holding both a paging key and this key does
    // both.
    if ((keyState & (prevKeys ^ 0xffffffff) & 0x4000) != 0) {
     popScreen(true);
     break;
    }
    break;

   case FN_RESUME:
    needsRedraw = true;
    break;

   case FN_RENDER:
    resetStylus();
    drawHeader(-1, getStringResource(589958));
    String text = pagedText;
    // Wraps the text from pageStart into the page box; the returned offset drives both the down
    // arrow and the next forward step.
    nextPageStart = textFont.wrapText(graphics, text, pageStart, text.length(), 12, 64, 212, 220, 10, 0);
    if (nextPageStart != -1) {
     arrowIcons.paintFrame(graphics, 58, 120, 266, 0);
     addRegion(111, 255, 19, 17, 4, 0);
    }
    if (pageStart != 0) {
     arrowIcons.paintFrame(graphics, 59, 120, 62, 0);
     addRegion(111, 51, 19, 17, 3, 0);
    }
    if (menuIcons != null) {
     menuIcons.paintFrame(graphics, 4, 23, 44, 0);
    }
    drawSoftKeys(textFont, 1, -1);
    break;

   case FN_INIT:
    // The string resource is retained and reloaded before the three parts are read, then released.
    // The joined text survives in pagedText until the leave phase.
    retainResource(4);
    reloadResources();
    StringBuffer buffer = new StringBuffer();
    buffer.append(getStringResource(262144));
    buffer.append(getStringResource(262145));
    buffer.append(getStringResource(262146));
    pagedText = buffer.toString();
    releaseResource(4);
    reloadResources();
    pageStart = 0;
    undoStack = new short[20];
    undoTop = 0;
    needsRedraw = true;
    // Created once and never released by this screen, so the slot and list screens reuse the same
    // sprite.
    if (arrowIcons == null) {
     arrowIcons = new Sprite(8394164);
    }
    break;

   case FN_DISPOSE:
    pagedText = null;
    undoStack = null;
    needsRedraw = true;
    break;
  }
 }

   private static int helpScroll;
   private static int helpOffsetY;
   private static int helpTimer;

   /**
    * Info screen handler. op 0 first updates the screen beneath it, so that screen keeps running
    * underneath.
    */
   private final void runInfoScreen(final int op, final int index, final int[] screenArgs) {
      if (op == FN_UPDATE) {
         dispatchScreen(index - 1, screenStack[index - 1], FN_UPDATE, screenArgs);
         if (index == stackTop) {
            // Scrolling waits for the initial 3000 delay, then moves 2 pixels every 50 units. One
            // line of 14 pixels takes 7 steps, or 350 units. Either of the two newly pressed bits
            // skips to the next line at once.
            helpTimer -= frameDelta;
            if (helpTimer <= 0) {
               helpTimer = 50;
               helpOffsetY += 2;
               if (helpOffsetY >= 14 || (keyState & (keyState ^ prevKeys) & 0x100) != 0 || (keyState & (keyState ^ prevKeys) & 0x100000) != 0) {
                  helpOffsetY = 0;
                  helpScroll++;
               }
            }
            // The screen closes on a new 0x4000 press or once every line has scrolled past.
            if ((keyState & (keyState ^ prevKeys) & 0x4000) != 0 || helpScroll >= helpLines.length) {
               popScreen(true);
            }
         }
      } else if (op == FN_RENDER) {
         resetStylus();
         graphics.setClip(0, 0, 240, 298);
         drawHeader(-1, getStringResource(0x90087));
         graphics.setClip(0, 25, 240, 298);
         // Up to 23 lines are drawn 14 pixels apart, starting at 70 minus the scroll offset and
         // clipped below the title from y 25.
         for (int y = 70 - helpOffsetY, lineIndex = 0; lineIndex < 23 && helpScroll + lineIndex < helpLines.length; lineIndex++) {
            final String s = helpLines[lineIndex + helpScroll];
            textFont.drawStringAligned(graphics, s, 120, y, 10, 1);
            y += 14;
         }
         graphics.setColor(0x4888);
         graphics.fillRect(0, 270, 240, 28);
         drawSoftKeys(smallFont, 7, -1);
         if (menuIcons != null) {
            menuIcons.paintFrame(graphics, 5, 23, 44, 0);
         }
      } else if (op == FN_INIT) {
         // Loads resource 3 as one byte array per line, decoded as ISO8859_1. A line that fails to
         // decode becomes empty. Teardown releases the resource and drops the lines.
         retainResource(3);
         reloadResources();
         final byte[][] lineBytes = (byte[][]) getResource(3);
         helpLines = new String[lineBytes.length];
         for (int lineIndex = 0; lineIndex < lineBytes.length; lineIndex++) {
            try {
               helpLines[lineIndex] = new String(lineBytes[lineIndex], "ISO8859_1");
            } catch (Exception ex) {
               helpLines[lineIndex] = "";
            }
         }
         // append the application version to line 7
         final String s2 = helpLines[7];
         // The MIDlet-Version application property is appended after a space.
         helpLines[7] = new StringBuffer().append(s2).append(" ").append(GloftNYN.instance.getAppProperty("MIDlet-Version")).toString();
         helpScroll = 0;
         helpOffsetY = 0;
         helpTimer = 3000;
      } else if (op == FN_DISPOSE) {
         releaseResource(3);
         reloadResources();
         helpLines = null;
      }
   }

	public static boolean musicEnabled = true;
	public static boolean exitRequested;
	// Set when the exit (34) or quit (39) prompt closes without quitting; the save dialog (28) below
	// then closes too. The event's end is exitRequested.
	public static boolean dialogExit;

	private final void handleExitMenu(int event, int param, int[] var) {
		if (event == FN_UPDATE) {
			if ((keyState & ~prevKeys) != 0) {
				// sfxEnabled is forced off around navigate and then put back, so the previous
				// setting survives.
				boolean savedSfx = sfxEnabled;
				sfxEnabled = false;
				int result = navigate(2);
				sfxEnabled = savedSfx;
				switch (result) {
				case -1:
				// A result of -1 or 1 closes the dialog with dialogExit set, so a screen below
				// can react on event 4; 0 sets stackChanged, turns music off and ends the application.
				case 1:
					dialogExit = true;
					popScreen(true);
					break;
				case 0:
					stackChanged = true;
					musicEnabled = false;
					GloftNYN.instance.destroyApp(true);
					break;
				default:
					break;
				}
				return;
			}
		} else if (event == FN_RENDER) {
			// The backdrop depends on the screen below: screen 1 gets the background image and
			// screen 14 gets a white fill.
			if (screenStack[stackTop - 1] == 1) {
				graphics.drawImage(backgroundImage, 0, 0, 0);
			} else if (screenStack[stackTop - 1] == 14) {
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 240, 298);
			}
			String title = getStringResource(393230);
			if (justShown) {
				selectedIndex = 1;
			}
			drawListDialog(title, menuItems, selectedIndex, -1, -1, -1, 0, false);
			drawSoftKeys(screenStack[stackTop - 1] == 14 ? textFont : smallFont, 1, 0);
			needsRedraw = false;
			return;
		} else if (event == FN_INIT) {
			// The dialog opens with index 1 preselected, and justShown forces that
			// same index while painting.
			selectedIndex = 1;
			drawnIndex = 1;
			highlightedRow = 1;
			needsRedraw = true;
		}
	}

 private static Image[] icons = new Image[4];
 private static Image[] frameImages = new Image[7];

 /**
  * Nulls the cached images and then asks for a collection so their memory can be reclaimed before
  * the next screen loads.
  */
 private static final void clearImageCache() {
  for (int slot = 0; slot < 4; slot++) {
   icons[slot] = null;
  }
  for (int slot = 0; slot < 5; slot++) {
   frameImages[slot] = null;
  }
  System.gc();
 }


    /**
     * Clears the 240 by 298 area to white, draws a title bar with empty text and a rule at y 48,
     * then draws the title at x 120, the middle of that width, when one is given.
     */
    private final void drawHeader(int id, String title) {
        graphics.setClip(0, 0, 240, 298);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 240, 298);
        drawListDialog("", null, -1, 0, 0, 283, 0, false);
        graphics.setColor(0x336699);
        graphics.drawLine(10, 48, 230, 48);
        if (title != null)
            textFont.drawString(graphics, title, 120, 40, 0, 1);
    }

   /**
    * Redraw request. Any change sets it, the paint pass repaints the form while it is set, and the
    * slot and color handlers clear it when no key under mask 0xc000 is held.
    */
   private static boolean formDirty;
   private static String secondTeamName;
   private static String firstTeamName;
   private static Sprite previewSprite;
   private static Sprite iconSprite;
   /**
    * Points not yet assigned in step 6. scores holds the amounts given to the four rows, and
    * selectedRow (0..3) picks the row being changed.
    */
   private static int remainingPoints;
   /**
    * Auto-repeat delay for a held key, counted down by frameDelta and reset to 500 after each
    * accepted press.
    */
   private static int repeatTimer;
   private static boolean forceRedraw;
   private static short[] scores;
   private static short coinTotal;

   /**
    * Setup screen handler. op 0 updates only when target equals stackTop. Every exception is
    * caught and printed, so a failure skips the rest of that frame instead of leaving the screen.
    */
   private final void runNewGameScreen(final int op, final int target, final int[] screenArgs) {
      try {
         if (op == FN_UPDATE) {
            if (target == stackTop) {
               // timer drives the preview animation: the sprite advances one frame each time timer
               // runs out, and timer is then reset to 100.
               timer -= frameDelta;

               // default to drawing stuff
               formDirty = true;
               if (timer <= 0L) {
                  // next animation frame
                  previewSprite.advance();
                  timer = 100L;
               }

               switch (setupStep) {
                  case 0:
                     // States 0 and 1 exist only to spend one frame each. Without canSkip, the
                     // form jumps straight to the final dialog.
                     setupStep = setupStep + 1;
                     formDirty = true;
                     if (!canSkip) {
                        setupStep = 7;
                     }
                     break;
                  case 1:
                     setupStep = setupStep + 1;
                     formDirty = true;
                     break;
                  case 2:
                     // In step 2 the two masks set the team to firstTeam true or false. The
                     // forward check below rebuilds the preview when the team has changed.
                     if ((keyState & (keyState ^ prevKeys) & 0x40010) != 0) {
                        firstTeam = true;
                        formDirty = true;
                     } else if ((keyState & (keyState ^ prevKeys) & 0x80040) != 0) {
                        firstTeam = false;
                        formDirty = true;
                     }
                     break;
                  case 3:
                     // player name entry
                     try {
                        // The name being edited is copied from the input text only when
                        // updateInput reports a change.
                        if (Engine.updateInput()) {
                           if (firstTeam) {
                              firstTeamName = Engine.getInputText();
                           } else {
                              secondTeamName = Engine.getInputText();
                           }
                           formDirty = true;
                        }
                     } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("Exception in kNewGame_State_PlayerName").append(ex).toString());
                        ex.printStackTrace();
                     }
                     break;
                  case 4:
                     formDirty = true;
                     adjustPaletteSlot();
                     break;
                  case 5:
                     formDirty = true;
                     adjustColorSlot();
                     break;
                  case 6:
                     // distribute the remaining points
                     // (back is left to the backward check below, which lands on 5 and resets)
                     // With no key held, auto-repeat is disarmed and the 500 delay is restored, so
                     // the next press acts at once.
                     if (keyState == 0) {
                        forceRedraw = false;
                        repeatTimer = 500;
                        Engine.clearKeys();
                     } else if ((keyState & (keyState ^ prevKeys) & 0x20004) != 0) {
                        selectedRow = Math.max(selectedRow - 1, 0);
                        repeatTimer = 500;
                        formDirty = true;
                     } else if ((keyState & (keyState ^ prevKeys) & 0x100100) != 0) {
                        selectedRow = Math.min(selectedRow + 1, 3);
                        repeatTimer = 500;
                        formDirty = true;
                     }

                     // The two masks add or remove one point on selectedRow. adjustTokens repeats
                     // the step while its key stays held.
                     adjustTokens(524352, 1);
                     adjustTokens(262160, -1);

                     // The points step can be confirmed only after every point has been assigned.
                     if (remainingPoints == 0 && (keyState & (keyState ^ prevKeys) & 0x208020) != 0) {
                        setupStep = 7;
                        formDirty = true;
                        coinTotal = 150;
                     }
                     break;
                  case 7:
                     // game starts if fire button is pressed
                     if ((keyState & (keyState ^ prevKeys) & 0x208020) != 0) {
                        // A negative countdown means fire only steps the dialog forward. At zero
                        // or above, fire finishes setup: without canSkip it assigns 5 to each row
                        // and 150 coins, then saves the selection and resets the stack with screen
                        // 31.
                        if (countdown < 0) {
                           countdown++;
                           formDirty = true;
                        } else {
                           if (!canSkip) {
                              scores[0] = 5;
                              scores[1] = 5;
                              scores[2] = 5;
                              scores[3] = 5;
                              coinTotal = 150;
                           }
                           saveSelection();
                           cursorSlot = -1;
                           resetStack(31, true, screenArgs);
                        }
                     }
                     break;
                  default:
                     break;
               }

               // go forward
               if ((((keyState & (keyState ^ prevKeys) & 0x208020) != 0
                       && setupStep != 3)
                       || ((keyState & (keyState ^ prevKeys) & 0x208000) != 0 && setupStep == 3)
                       || (
                       setupStep == 3 && (keyState & (keyState ^ prevKeys) & 0x100000) != 0)
                       || ((keyState & (keyState ^ prevKeys) & 0x100100)
                       != 0 && (
                       setupStep == 2
                               || setupStep == 4 && slotRow == 2 && pushedPastEdge
                               || setupStep == 5 && colorRow == 3 && pushedPastEdge
               ))
               ) && setupStep < 6 && setupStep > 1) {
                  formDirty = true;
                  // The preview is rebuilt only when leaving step 2 with a team other than the one
                  // it was built for.
                  if (setupStep == 2 && lastTeam != firstTeam) {
                     buildPreview();
                  }
                  lastTeam = firstTeam;

                  setupStep = setupStep + 1;
                  setTextEntry(setupStep == 3);
                  cursorBlink = setupStep == 3;
                  // Entering step 3 or 4 with cursorIndex at 0 replaces the team's name with its
                  // default string resource. Otherwise, entering step 3 reloads the stored name
                  // into the input.
                  if (((setupStep == 3 && cursorIndex == 0) || (setupStep == 4 && cursorIndex == 0))) {
                     if (firstTeam) {
                        firstTeamName = Engine.getStringResource(0x70000);
                        Engine.setInputText(firstTeamName);
                     } else {
                        secondTeamName = Engine.getStringResource(0x70001);
                        Engine.setInputText(secondTeamName);
                     }
                  } else if (setupStep == 3) {
                     Engine.setInputText(firstTeam ? firstTeamName : secondTeamName);
                  }
               } else if (((keyState & (keyState ^ prevKeys) & 0x4000) != 0
                       || setupStep == 3 && (keyState & (keyState ^ prevKeys) & 0x20000) != 0
                       || (keyState & (keyState ^ prevKeys) & 0x20004) != 0 && (
                       setupStep == 4
                               && slotRow == 0 && pushedPastEdge || setupStep == 5 && colorRow == 0 && pushedPastEdge)
               )
                       && setupStep >= 2
               // or go backward
               ) {
                  if (canSkip) {
                     formDirty = true;
                     setupStep = setupStep - 1;
                     setTextEntry(setupStep == 3);
                     cursorBlink = setupStep == 3;
                     // Dropping below step 2 leaves the screen. Landing on 5 after going back from
                     // the points step resets both cursors and restarts at state 1, which passes
                     // on to step 2 in the next frame. Landing on 6 after going back from the
                     // dialog moves selectedRow and, while countdown is positive, returns to step
                     // 7 with countdown one lower.
                     if (setupStep < 2) {
                        popScreen(true);
                     } else if (setupStep == 3) {
                        Engine.setInputText(firstTeam ? firstTeamName : secondTeamName);
                     } else if (setupStep == 5) {
                        slotRow = 0;
                        colorRow = 0;
                        setupStep = 1;
                        selectedRow = 0;
                     } else if (setupStep == 6) {
                        selectedRow--;
                        if (countdown > 0) {
                           countdown--;
                           setupStep++;
                        }
                     }
                  } else if (setupStep == 7) {
                     if (countdown > 0) {
                        countdown--;
                        formDirty = true;
                     } else {
                        popScreen(true);
                     }
                  }
               }

               // justShown is consumed here and only forces a redraw.
               if (justShown) {
                  justShown = false;
                  formDirty = true;
               }
            }
         } else if (op == FN_RENDER) {
            if (formDirty) {
               resetStylus();
            }
            graphics.setClip(0, 0, 240, 298);

            // Step 1 clears the form area to white. Step 7 draws the dialog once and then clears
            // formDirty, so it is not redrawn until an input step sets formDirty again.
            switch (setupStep) {
               case 1:
                  graphics.setColor(0xffffff);
                  graphics.fillRect(0, 0, 240, 298);
                  break;
               case 7:
                  if (formDirty) {
                     if (backgroundImage != null) {
                        graphics.drawImage(backgroundImage, 0, 0, 0);
                     }

                     drawDialog(this.getStringResource(0x70008), 0, 0, 240, 298);

                     // The dialog text id is 0x70009 plus countdown. For example, countdown 2
                     // shows resource 0x7000B.
                     textFont.drawWrapped(graphics, this.getStringResource(0x70009 + countdown), 13, 27, 219, 298, 12, 0);
                     drawSoftKeys(smallFont, 1, 0);

                     graphics.setColor(0xffffff);
                     // Five white vertical lines at the right edge, each i pixels further in and
                     // 2*i pixels lower at the top.
                     for (int i = 0; i < 5; i++) {
                        graphics.drawLine(240 - i, 298 + i * 2 - 10, 240 - i, 298);
                     }
                     formDirty = false;
                  }
                  break;
               default:
                  break;
            }
            // Steps up to 6 repaint the whole form. addRegion registers touch areas with ids 9 to
            // 13. For the arrow regions the argument is the row index ORed with 0x200000 for the
            // left arrow or 0x100000 for the right arrow.
            if (formDirty && setupStep <= 6) {
               drawButton(null, 0, 0, 240, 298);
               drawSoftKeys(smallFont, 1, 0);

               smallFont.drawStringAligned(graphics, this.getStringResource(0x70002), 232, 15, 0, 8);

               // team choice
               drawFrame(8, 20, 224, 18, setupStep == 2);
               // drawCheckbox returns a width that positions the second checkbox after the first.
               final int firstBoxWidth = drawCheckbox(this.getStringResource(0x70006), 14, 24, firstTeam, setupStep == 2);
               drawCheckbox(this.getStringResource(0x70007), 8 + firstBoxWidth + 15, 24, !firstTeam, setupStep == 2);
               drawLabel(this.getStringResource(9), setupStep == 2, 192, 26, 38);
               addRegion(8, 20, 56, 17, 9, 0);
               addRegion(68, 20, 56, 17, 9, 1);
               graphics.setColor(0x4888);
               graphics.fillRect(8, 42, 224, 11);
               smallFont.drawStringAligned(graphics, new StringBuffer().append(this.getStringResource(0x70005)).append(upperCase ? " (#ABC)" : " (#abc)").toString(), 232, 52, 0, 8);

               // player name field
               drawFrame(8, 56, 224, 30, setupStep == 3);
               drawTextField(firstTeam ? firstTeamName : secondTeamName, setupStep == 3 && cursorBlink ? cursorIndex : -1, 12, 60, 216);
               drawLabel(this.getStringResource(9), setupStep == 3, 192, 74, 38);
               addRegion(8, 56, 224, 30, 10, 0);

               // color pickers
               smallFont.drawStringAligned(graphics, this.getStringResource(0x70003), 232, 100, 0, 8);
               drawColorPickers(setupStep == 5, setupStep == 4);

               // point distribution
               smallFont.drawStringAligned(graphics, this.getStringResource(0x70004), 232, 202, 0, 8);
               drawFrame(8, 208, 224, 79, setupStep == 6);
               textFont.drawStringAligned(graphics, new StringBuffer().append(this.getStringResource(0x6001F)).append(remainingPoints).toString(), 120, 220, 0, 1);
               for (int j = 0; j < 4; j++) {
                  // Rows are 15 pixels apart starting at j=0. For example, row 2 puts its label
                  // baseline at 250 + 30 - 15 = 265.
                  textFont.drawStringAligned(graphics, buttonTexts[0 + j], 40, 250 + j * 15 - 15, 0, 0);
                  iconSprite.paintFrame(graphics, 8 + j, 90, 252 + j * 15 - 15, 0);
                  drawSideArrows(selectedRow == j, 110, 240 + j * 15 - 15, 30);
                  addRegion(110, 240 + j * 15 - 15, 6, 13, 13, 0x200000 | j);
                  addRegion(140, 240 + j * 15 - 15, 6, 13, 13, 0x100000 | j);
                  textFont.drawStringAligned(graphics, new StringBuffer().append("").append(scores[j]).toString(), 129, 250 + j * 15 - 15, 0, 1);
               }
               // formDirty stays set after this repaint, so steps up to 6 repaint every frame while
               // an input handler keeps it set.
               formDirty = true;
            }
            if (setupStep != 7) {
               drawPreview();
            }
         } else if (op == FN_INIT) {
            // Setup loads resource 7, chooses a random team, resets both names to their defaults
            // and builds the preview. countdown starts at 20 and setupStep at 0.
            retainResource(7);
            reloadResources();
            final Random r = new Random();

            firstTeam = (r.nextInt() & 1) == 1;
            lastTeam = firstTeam;
            firstTeamName = this.getStringResource(0x70000);
            secondTeamName = this.getStringResource(0x70001);
            initKeypad();
            buildPreview();
            iconSprite = new Sprite(20971524);
            countdown = 20;
            setupStep = 0;
            timer = 500L;
            for (byte x = 0; x < 5; x = (byte) (x + 1)) {
               scores[x] = 0;
            }
            // The points step hands out as many points as the quick setup gives (4 x 5).
            remainingPoints = 20;
         } else if (op == FN_DISPOSE) {
            // Teardown releases the icon sprite and resource 7.
            iconSprite.release();
            iconSprite = null;
            releaseResource(7);
            Engine.reloadResources();
         }
      } catch (Exception ex) {
         System.out.println("NewGame Exception" + ex);
      }
   }

	private static boolean inTimer;
	private static boolean dayOver;
	private static boolean clockVisible;
	public static boolean nightCheckArmed;
	public static int locationToLoad;
	private static byte[][] itemUseCounts;
	private static int initStep;
	private static int scheduledEventCount;
	private static byte[] doneFlags;
	public static int entryCount;

	/**
	 * Starts a new or loaded game over five updates, one initStep each, and then replaces itself
	 * with screen 7.
	 */
	private final void handleInit(int event, int param, int[] var) {
		if (event == FN_UPDATE) {
			switch (initStep) {
			case 0:
				entryCount = 0;
				npcMessageCount = 0;
				inTimer = false;
				scheduledEventCount = 0;
				// Step 0 clears the 42 done flags and gives a fresh 9 by 38 itemUseCounts before any data
				// is loaded.
				for (int i = 0; i < 42; i++) {
					doneFlags[i] = 0;
				}
				itemUseCounts = new byte[9][38];
				initStep++;
				break;
			case 1:
				// A cursorSlot of -1 builds a new game; any other value is the slot to load. If
				// loading throws, the step is left unchanged and is tried again on the next
				// update.
				if (cursorSlot == -1) {
					loadStrings();
					resetCalendar();
					loadCharacterData();
					resetGame();
					initLevelData();
					locationToLoad = 0;
					eventA = true;
					nightCheckArmed = true;
				} else {
					try {
						loadGame(cursorSlot);
						locationToLoad = currentLocation;
						loadCharacterData();
					} catch (Exception ioexception) {
						return;
					}
				}
				initStep++;
				break;
			case 2:
				clockVisible = true;
				dayOver = false;
				Actor.loadAll(11, 2);
				initStep++;
				break;
			case 3:
				// When Actor.playerCharacter is 1, four pairs of actors exchange their weekly schedules before
				// saved state is restored.
				if (Actor.playerCharacter == 1) {
					Actor.actors[1].swapSchedules(Actor.actors[6]);
					Actor.actors[4].swapSchedules(Actor.actors[8]);
					Actor.actors[3].swapSchedules(Actor.actors[7]);
					Actor.actors[2].swapSchedules(Actor.actors[5]);
				}
				if (cursorSlot != -1) {
					loadSelection();
				}
				initStep++;
				break;
			case 4:
				replaceScreen(7, true, var);
				break;
			default:
				break;
			}
			return;
		} else if (event == FN_RENDER) {
			resetStylus();
			graphics.setClip(0, 0, 240, 298);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 298);
			smallFont.drawStringAligned(graphics, getStringResource(34), 120, 149, 0, 1);
			return;
		} else if (event == FN_INIT) {
			initStep = 0;
			return;
		} else if (event == FN_DISPOSE) {
			savedOption = 0;
		}
	}

    public Image smallBox;
    public Image bigBox;
    public Image mediumBox;
    private static Sprite lockedIcons;
    private static boolean clockStopped;
    private static boolean wakeUpPending;
    private static boolean clockFlashing;
    private static Sprite smsIndicator;
    /**
     * Milliseconds until the clock visibility toggles again; it is reset to 50 after each toggle.
     */
    private static int flashTimer;
    /**
     * Remaining flashing time in milliseconds; at or below zero the flashing stops with the clock
     * left visible.
     */
    private static int flashLength;
    public static int hintTimer;
    public static boolean morningCheckArmed;
    public static boolean flashing3;
    public static boolean forceClockTick;
    /**
     * Game clock in minutes of the day, recomputed on each tick; for example 4:30 gives 270.
     */
    public int clockMinutes;
    /**
     * Clip rectangle applied before drawing backgroundImage; gameplay init sets it to the full
     * 240x298 area.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    /**
     * Milliseconds left until the next game clock tick.
     */
    public int clockTickTimer;
    public static boolean introShown;

    /**
     * Runs the game clock while the board is idle, applying hour-based events, and draws the
     * background and the box animation.
     */
    private final void updateGameplay(int event, int screen, int[] args) {
        if (event == FN_UPDATE) {
            if (!phoneMenuPending) {
                if (!clockStopped) {
                    // The clock counts down by the frame time. Once it goes below zero a tick
                    // fires and the next one is scheduled 3000/speedLevel ms later, for example
                    // 1000 ms at speed 3.
                    clockTickTimer -= frameDelta;
                    if (clockFlashing) {
                        // While flashing, clock visibility flips every 50 ms until flashLength
                        // runs out.
                        if (flashTimer <= 0) {
                            clockVisible = !clockVisible;
                            flashTimer   = 50;
                        } else {
                            flashTimer -= frameDelta;
                        }

                        flashLength -= frameDelta;
                        if (flashLength <= 0) {
                            clockFlashing = false;
                            clockVisible = true;
                        }
                    }


                    // forceClockTick forces an immediate tick; it is cleared after this block.
                    if (clockTickTimer < 0 || forceClockTick) {
                        clockTickTimer += 3000 / speedLevel;
                        advanceClock(0, 0, 1);

                        // Combines the two fields as first*60+second into minutes of the day for
                        // the hour windows below. Values 4 and 30 give 270, which falls inside
                        // both the 2:00 and 4:00 windows.
                        clockMinutes  = getField(0L, 11)
                                * 60 + getField(0L, 12);




                        // From 2:00 to 12:00 lateHours is set and the player shows sequence 0.
                        // The sprite is selected first when it is missing, so the sequence check
                        // has one.
                        if (clockMinutes >= 2 * 60 && clockMinutes < 12 * 60) {
                            Actor.lateHours = true;
                            if (Actor.actors[Actor.playerIndex].statusSprite == null)
                                Actor.actors[Actor.playerIndex].selectSprite(4);
                            if (Actor.actors[Actor.playerIndex].statusSprite.sequence != 0) {
                                Actor.actors[Actor.playerIndex].statusSprite.setSequence(0);
                            }
                        }
                        // From 4:00 to 12:00 with morningCheckArmed set, stat 0 drops by one and the day
                        // ends through clockStopped and dayOver. A sound plays and hintTimer starts
                        // at 2000. Clearing morningCheckArmed makes this happen only once.
                        if (clockMinutes >= 4 * 60 && clockMinutes  < 12 * 60 && morningCheckArmed) {
                            setStat(0, scores[0]-1);
                            morningCheckArmed = false;

                            dayOver = true;
                            clockStopped = true;
                            setSpritesFlag(true);
                            Actor.interactionLocked = true;
                            triggerSound(5, true);
                            hintTimer  = 2000;
                        }
                        // From 6:00 to 12:00, if wakeUpPending is still set and no event ended the
                        // day, the level data is rebuilt, locationToLoad returns to 0 and this screen is
                        // replaced by screen 10.
                        if (clockMinutes >= 6*60 && clockMinutes < 12 * 60 && wakeUpPending && !dayOver) {
                            wakeUpPending = false;
                            Actor.lateHours = false;
                            initLevelData();
                            locationToLoad = 0;
                            replaceScreen(10, true, args);
                            introShown = true;
                        }
                        // From 20:00 to 23:00 eveningHours is set. The next branch covers the span
                        // across midnight, 1380 or more or up to and including 120, where stat 1
                        // drops by two and the day ends as in the 4:00 case.
                        if (clockMinutes >= 20*60 && clockMinutes < 23 * 60 && nightCheckArmed) {
                            Actor.eveningHours = true;
                            if (Actor.actors[Actor.playerIndex].statusSprite == null)
                                Actor.actors[Actor.playerIndex].selectSprite(4);
                            if (Actor.actors[Actor.playerIndex].statusSprite.sequence != 1) {
                                Actor.actors[Actor.playerIndex].statusSprite.setSequence(1);
                            }
                        } else if ((clockMinutes >= 23*60 || clockMinutes <= 2*60) && nightCheckArmed) {

                            setStat(1, scores[1]-2);
                            nightCheckArmed = false;

                            dayOver = true;
                            clockStopped = true;
                            setSpritesFlag(true);
                            Actor.interactionLocked = true;
                            triggerSound(5, true);

                            hintTimer  = 2000;
                        } else if (!dayOver) Actor.eveningHours = false;

                        // Whenever Actor.reversed is set, the player is kept on sequence 2,
                        // regardless of the hour.
                        if (Actor.reversed) {
                            if (Actor.actors[Actor.playerIndex].statusSprite == null)
                                Actor.actors[Actor.playerIndex].selectSprite(4);
                            if (Actor.actors[Actor.playerIndex].statusSprite.sequence != 2) {
                                Actor.actors[Actor.playerIndex].statusSprite.setSequence(2);
                            }
                        }
                    }

                    forceClockTick = false;
                }

                // Whenever this screen is at the top of the stack, screen 10 is pushed above it.
                if (screen == stackTop) {
                    openScreen(10, args);
                }
            } else {

                // Once phoneMenuPending is set, screen 14 is pushed unless it is already on top, and the
                // flag is cleared so this happens once per request.
                if (screenStack[stackTop] != 14) openScreen(14, args);

                phoneMenuPending = false;
            }
        } else if (event  == FN_RENDER) {

            if (backgroundImage != null) {
                // Anchor 20 is Graphics.TOP|LEFT, and the clip comes from the rectangle set in
                // init.
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.drawImage(
                        backgroundImage,
                        0, 0,
                        20
                );


            }
            try {
                // The box images are loaded on first render and then kept. A failed load is
                // printed and rendering continues, leaving any image that failed to load null.
                if (smallBox == null) {
                    smallBox = Image.createImage("/small-box");
                }
                if (bigBox == null) {
                    bigBox = Image.createImage("/big-box");
                }
                if (mediumBox == null) {
                    mediumBox = Image.createImage("/medium-box");
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            // boxState 0 loops the big, medium and small frames by boxFrame, 2 holds the big
            // frame, and 1 plays the three frames once. Anchor 3 is HCENTER|VCENTER around boxX,
            // boxY.
            graphics.setColor(0, 90, 109);
            if (boxState == 0) {

                if (boxFrame == 0)
                    graphics.drawImage
                            (
                                    bigBox,
                                    boxX,
                                    boxY,
                                    3
                            );
                if (boxFrame == 1)
                    graphics.drawImage
                            (
                                    mediumBox,
                                    boxX,
                                    boxY,
                                    3
                            );
                if (boxFrame == 2) {
                    graphics.drawImage
                            (
                                    smallBox,
                                    boxX,
                                    boxY,
                                    3
                            );
                    // Setting -1 lets the increment below bring boxFrame back to 0, restarting
                    // the loop.
                    boxFrame = -1;
                }
                boxFrame++;
            }
            if (boxState == 2)
                graphics.drawImage
                        (
                                bigBox,
                                boxX,
                                boxY,
                                3
                        );
            if (boxState == 1) {
                if (boxFrame == 0)
                    graphics.drawImage
                            (
                                    bigBox,
                                    boxX,
                                    boxY,
                                    3
                            );
                if (boxFrame == 1)
                    graphics.drawImage
                            (
                                    mediumBox,
                                    boxX,
                                    boxY,
                                    3
                            );
                if (boxFrame == 2){
                    graphics.drawImage
                            (
                                    smallBox,
                                    boxX,
                                    boxY,
                                    3
                            );
                    // Ends the one-shot sequence; after the increment below, boxFrame is left at
                    // 3.
                    boxState = -1;
                }
                boxFrame++;
            }


        } else if (event == FN_INIT) {
            // Init creates the locked-icon, SMS-indicator and config sprites, closes the resource
            // streams and retains resource 6, which dispose releases again.
            lockedIcons = new Sprite(
                    8394164,
                    null,
                    null,
                    new byte[] {1, 0}
            );

            wakeUpPending = true;

            smsIndicator  = new Sprite(6180);

            config = new Sprite(904);

            closeResourceStreams();

            retainResource(6);
            reloadResources();

            // Places the SMS indicator at x 214 on the bottom edge of the 298-pixel area.
            smsIndicator.originX = 214;
            smsIndicator.originY = 298;
            smsIndicator.setSequence(0);

            config.setSequence(1);

            // Starts with the background clip covering the full screen.
            clipX = 0;
            clipY = 0;
            clipWidth = 240;
            clipHeight = 298;

            clockFlashing = false;
            flashing3 = false;

        } else if (event == FN_DISPOSE) {
            // Releases sprites and resource 6, then reloads resources so the release takes effect.
            releaseObjects();

            arrowIcons.release();
            arrowIcons = null;

            lockedIcons.release();
            lockedIcons = null;

            releaseResource(6);
            reloadResources();
        }
    }

    private static short[] bestScores;

    /**
     * Clamps the value to 0..999 (for example 1200 becomes 999 and -5 becomes 0), then raises
     * bestScores[index] if the new value is higher, so the best score never falls.
     */
    public static final void setStat(int index, int value) {
        scores[index] = (short) Math.min(Math.max(value, 0), 999);
        bestScores[index] = (short) Math.max(scores[index], bestScores[index]);
    }

	
	/**
	 * Resource 2 is held only while its byte arrays are decoded as ISO8859_1; a name that fails to
	 * decode becomes an empty string.
	 */
	public static final void loadStrings() {
		retainResource(2);
		reloadResources();
		byte[][] names = (byte[][]) getResource(2);
		for (int i = 0; i < names.length; i++) {
			try {
				characterNames[i] = new String(names[i], "ISO8859_1");
			} catch (Exception e) {
				characterNames[i] = "";
			}
		}
		releaseResource(2);
		reloadResources();
	}

	
	/**
	 * Frees the map objects and the per-level route tables, and frees every actor except the
	 * player so it carries over to the next level.
	 */
	private final void releaseObjects() {
        if(roomObjects != null) {
            for(int i = 0; i < roomObjects.length; i++) {
                if(roomObjects[i] != null) {
                    roomObjects[i].release();
                }
                
                roomObjects[i] = null;
            }
        }
		
        roomObjects = null;
        routeStarts =
            routeWaypoints = null;
        
        for(int i = 0; i < Actor.actors.length; i++) {
            Actor actor;
            if ((actor = Actor.actors[i]) == Actor.actors[Actor.playerIndex]) continue;
            
            actor.releaseAll();
        }
		
        actionData = null;
    }

	
		// Starts the next day: re-arms the game clock's once-a-day checks (the morning stat drop and
	// the night's end), lifts the night's hold on the characters and clears Actor.interactionLocked.
	public static final void startNewDay() {
		morningCheckArmed = true;
		nightCheckArmed = true;
		dayOver = false;
		clockStopped = false;
		Actor.interactionLocked = false;
		setSpritesFlag(false);
	}

	/**
	 * Only actors with flag 2 are changed.
	 */
	public static final void setSpritesFlag(boolean flag) {
		for (int i = 0; i < Actor.actors.length; i++) {
			if (Actor.actors[i].hasFlag(2)) {
				Actor.actors[i].setFlag(32, flag);
			}
		}
	}

	public static final void resetCalendar() {
		// Puts the shared calendar on a fixed day, then calls setTimeOfDay with 12 and 0.
		calendar.set(Calendar.YEAR, 2004);
		calendar.set(Calendar.MONTH, Calendar.JULY);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		Engine.setTimeOfDay((short) 12, (short) 0);
	}

	public static byte daysLeft;
	public static byte dayCounter;
	private static byte[] unlockFlags;
	public static Date date;
	private static byte[] storyGates;
	private static byte[] friendshipLevels;
	private static byte[] counters;
	private static byte[] eventFlagsD;
	/**
	 * Slot numbers that loadCharacterData assigns per Actor.playerCharacter; resetGame uses them as indexes into
	 * eventFlagsD and as progress slots.
	 */
	private static byte firstSlot;
	private static byte secondSlot;
	private static byte thirdSlot;
	private static byte fifthSlot;
	private static byte fourthSlot;
	private static byte seventhSlot;
	private static byte eighthSlot;
	private static byte sixthSlot;
	private static byte[] itemRequirements;
	private static boolean actionDone;

	/**
	 * Sets game time to the current time plus the offset, then resyncs calendar and currentTime
	 * from date.
	 */
	public static final void advanceClock(int days, int hours, int minutes) {
		date.setTime(timeAt(days, hours, minutes));
		calendar.setTime(date);
		currentTime = date.getTime();
	}

	/**
	 * A titled panel with a framed content area inset 7 pixels at the sides, 20 at the top and 13
	 * at the bottom (h - 20 - 13 = h - 33).
	 */
	private final void drawDialog(String title, int x, int y, int w, int h) {
		this.drawButton(title, x, y, w, h);
		this.drawFrame(x + 7, y + 20, w - 14, h - 33, false);
	}

	/**
	 * A width of 0 sizes the label to its text plus 9 pixels, and an x of -1 centres it on the
	 * 240-pixel-wide screen; the bar is always 11 pixels high.
	 */
	private final void drawLabel(String text, boolean highlight, int x, int y, int width) {
		if (width == 0) {
			width = this.textFont.textWidth(text) + 9;
		}
		if (x == -1) {
			x = (240 - width) / 2;
		}
		this.graphics.setColor((highlight ? 16359170 : 10074060));
		this.graphics.fillRect(x, y, width, 11);
		this.smallFont.drawStringAligned(this.graphics, text, x + (width >> 1), y + 9, 0, 1);
	}

	/**
	 * Draws the mark and text and returns the horizontal space used, 13 pixels plus the text
	 * width, so callers can lay out the next box after it.
	 */
	private final int drawCheckbox(String s, int x, int y, boolean checked, boolean highlight) {
		this.graphics.setColor(18568);
		if (checked) {
			this.graphics.fillArc(x + 2, y + 2, 5, 5, 0, 0x168);
			if (highlight) {
				this.graphics.setColor(16359170);
			}
			this.graphics.drawRect(x, y, 8, 8);
		} else {
			this.graphics.drawArc(x + 2, y + 2, 3, 3, 0, 0x168);
		}
		this.textFont.drawStringAligned(this.graphics, s, 13 + x, 8 + y, 0, 0);
		return 13 + this.textFont.textWidth(s);
	}

	private final void drawTextField(String text, int cursorPos, int x, int y, int width) {
		this.graphics.setColor(10074060);
		this.graphics.fillRect(x, y, width, 11);
		this.textFont.drawStringAligned(this.graphics, text, x + 5, y + 9, 0, 0);
		// A negative cursorPos hides the cursor; otherwise it sits after the width of the first
		// cursorPos characters, measured from the 4-pixel text inset.
		if (cursorPos >= 0) {
			int cursorX = x + (4 + this.textFont.textWidthRange(text, 0, cursorPos));
			this.graphics.setColor(16359170);
			this.graphics.drawLine(cursorX, y + 11 - 2, cursorX, y + 1);
		}
	}

	/**
	 * Draws two 13-pixel-high arrowheads centred 6 pixels below y. The left one grows from a point
	 * at x over 7 columns, and the right one shrinks from x + width over x + width .. x + width +
	 * 6.
	 */
	private final void drawSideArrows(boolean highlight, int x, int y, int width) {
		y = y + 6;
		this.graphics.setColor((highlight ? 16359170 : 10074060));
		int col = 0;
		while (col < 7) {
			this.graphics.drawLine(x, y - col, x, y + col);
			col++;
			x++;
		}
		// After the first loop x has already moved 7 pixels, so this places the right arrowhead's
		// base exactly width pixels from the start.
		x = x + (width - 7);
		int w = 7;
		while (--w >= 0) {
			this.graphics.drawLine(x, y - w, x, y + w);
			x++;
		}
	}

	public static final void loadCharacterData() {
		// Each pair of slots swaps when Actor.playerCharacter is not 0: 1 and 6, 4 and 8, 7 and 3, 2 and
		// 5.
		firstSlot = (byte) (Actor.playerCharacter == 0 ? 1 : 6);
		secondSlot = (byte) (Actor.playerCharacter == 0 ? 6 : 1);
		thirdSlot = (byte) (Actor.playerCharacter == 0 ? 4 : 8);
		fourthSlot = (byte) (Actor.playerCharacter == 0 ? 8 : 4);
		fifthSlot = (byte) (Actor.playerCharacter == 0 ? 7 : 3);
		sixthSlot = (byte) (Actor.playerCharacter == 0 ? 3 : 7);
		seventhSlot = (byte) (Actor.playerCharacter == 0 ? 2 : 5);
		eighthSlot = (byte) (Actor.playerCharacter == 0 ? 5 : 2);
		// Resource 13 is retained and reloaded before its bytes are read into itemRequirements, then
		// released and the set reloaded again.
		retainResource(13);
		reloadResources();
		itemRequirements = getResourceBytes(13);
		releaseResource(13);
		reloadResources();
	}

	public static final void resetGame() {
		daysLeft = 40;
		busy = true;
		dayCounter = 1;
		activeSlot = 0;
		actionDone = false;
		Actor.freezeEnd = 0;
		Actor.freezeStart = 0;
		byte i = 1;
		// Slots 1 to 8 are cleared; index 0 of counters is left as it was.
		while (i < 9) {
			counters[i] = 0;
			setFriendship(i, 0);
			i++;
		}
		i = 0;
		while (i < 8) {
			unlockFlags[i] = 0;
			i++;
		}
		// Only firstSlot starts with friendship, at its friendship level plus 10.
		setFriendship(firstSlot, friendshipLevels[firstSlot] + 10);
		coinTotal = 150;
		// The best scores start as a copy of the current scores.
		System.arraycopy(scores, 0, bestScores, 0, scores.length);
		short j = 1;
		while (j < 9) {
			scheduleEvent(0, currentTime, new short[]{-2, j, 0});
			j++;
		}
		scheduleEvent(8, currentTime, new short[]{-2, -1, 12});
		// Events 7 and 32 fire at today's 12:01, and the others are scheduled for the current
		// time.
		scheduleEvent(7, dateTimeAt(0, 12, 1), new short[]{12, 0});
		scheduleEvent(32, dateTimeAt(0, 12, 1), new short[]{-1, -1});
		scheduleEvent(39, currentTime, new short[]{-1, -1});
		scheduleEvent(40, currentTime, new short[]{-1, -1});
		scheduleEvent(41, currentTime, new short[]{-1, -1});
		scheduleEvent(42, currentTime, new short[]{-1, -1});
		scheduleEvent(43, currentTime, new short[]{-1, -1});
		// storyGates is refilled from initialFlags for storyGates.length entries, so initialFlags must be at least
		// that long; entry 0 is then cleared.
		System.arraycopy(initialFlags, 0, storyGates, 0, storyGates.length);
		storyGates[0] = 0;
		// Because loadCharacterData swaps the slot pairs by variant, the same four named slots start at
		// 0 and the other four at 1 in either variant.
		eventFlagsD[secondSlot] = 0;
		eventFlagsD[fourthSlot] = 0;
		eventFlagsD[fifthSlot] = 0;
		eventFlagsD[eighthSlot] = 0;
		eventFlagsD[firstSlot] = 1;
		eventFlagsD[thirdSlot] = 1;
		eventFlagsD[sixthSlot] = 1;
		eventFlagsD[seventhSlot] = 1;
		if (Actor.playerCharacter == 0) {
			queueSimpleEvent(524453, 4);
			queueSimpleEvent(524452, 3);
			queueSimpleEvent(524451, 2);
		} else {
			queueSimpleEvent(524457, 8);
			queueSimpleEvent(524456, 7);
			queueSimpleEvent(524454, 5);
		}
		queueSimpleEvent(524475, thirdSlot);
		queueSimpleEvent(524475, sixthSlot);
		queueSimpleEvent(524475, seventhSlot);
		short[] prices = new short[]{100, 50, 100, 100, 20, 500, 200, 75, 50, 25, 15, 30};
		// Each priced event lands on a different day between 1 and 39.
		short[] usedDays = new short[40];
		j = 0;
		// randomRange(39) yields days 1..39 and usedDays marks used days, so the retry loop always
		// ends while there are no more than 39 prices; here there are 12.
		while (j < prices.length) {
			int idx = randomRange(39);
			while (usedDays[idx] != 0) {
				idx = randomRange(39);
			}
			usedDays[idx] = 1;
			// The id is 524484 + j masked to its low 16 bits, since + binds tighter than &. The
			// hour is 1..23 and the minute 1..59, because randomRange never returns 0.
			scheduleEvent(44, timeAt(idx, randomRange(23), randomRange(59)), new short[]{(short) (524484 + j & 0xffff), -1, prices[j]});
			j++;
		}
		j = 1;
		while (j < 9) {
			// One event 45 is scheduled now for each slot from 1 to 8.
			scheduleEvent(45, currentTime, new short[]{-1, j});
			j++;
		}
	}

   private static int[] selectedColors;
   /**
    * Four color indices kept in 0..7. Entries 0, 2 and 3 belong to slots 0, 1 and 2, and entry 1
    * applies to the whole sprite and to the border swatch.
    */
   private static byte[] slotColors;
   /**
    * One RGB swatch per color row, laid out like slotColors.
    */
   private static int[]  displayColors;

   /**
    * Draws the slot and color frame. The left column has four color rows, each with a swatch from
    * displayColors and arrows for touch id 11. The right side has three slot rows with arrows for
    * touch id 12. Only the row under colorRow or slotRow gets highlighted side arrows, and only
    * when its step is active.
    */
   public final void drawColorPickers(final boolean colorActive, final boolean slotActive) {

      // draw selection frame
      drawFrame(8, 105, 224, 85, colorActive || slotActive);

      drawLabel(this.getStringResource(9), slotActive, 30, 178, 38);

      drawLabel(this.getStringResource(9), colorActive, 171, 178, 38);

      int colorRowY = 110;
      for (int i = 0; i < 4; i++) {
         // color swatch
         graphics.setColor(displayColors[i]);
         graphics.fillRect(122, colorRowY + 2, 9, 9);

         graphics.setColor(0x99B7CC);
         graphics.drawRect(120, colorRowY, 12, 12);
         graphics.drawLine(112, colorRowY + 6, 50, colorRowY + 6);

         drawSideArrows(colorActive && i == colorRow, 112, colorRowY, 22);
         addRegion(112, colorRowY, 6, 13, 11, i | 0x200000);
         addRegion(134, colorRowY, 6, 13, 11, i | 0x100000);
         colorRowY += 16;
      }

      int slotRowY = 118;
      for (int i = 0; i < 3; i++) {
         drawSideArrows(slotActive && i == slotRow, 24, slotRowY, 39);
         addRegion(24, slotRowY, 6, 13, 12, i | 0x200000);
         addRegion(63, slotRowY, 6, 13, 12, i | 0x100000);
         slotRowY += 16;
      }
   }

   /**
    * Builds a fresh preview sprite for the current team using default option indices and colors.
    * It passes every color entry except entry 1 to Sprite.setup, then positions the sprite and
    * fills the swatches.
    */
   public static final void buildPreview() {
      selectedColors = new int[3];
      selectedColors[0] = firstTeam ? 4 : 4;
      selectedColors[1] = firstTeam ? 4 : 4;
      selectedColors[2] = firstTeam ? 1 : 0;
      final int teamOptions[][] = tileData[firstTeam ? 0 : 1];

      // default slot colors
      slotColors = new byte[4];
      slotColors[0] = 4;
      slotColors[1] = 1;
      slotColors[2] = (byte) (firstTeam ? 7 : 1);
      slotColors[3] = (byte) (firstTeam ? 4 : 2);

      previewSprite = new Sprite();
      final int[] blankBitmaps = {
         teamOptions[0][selectedColors[0]], teamOptions[1][selectedColors[1]],
         teamOptions[2][selectedColors[2]]
      };
      // The sprite takes the three per-slot colors in slot order, which is slotColors 0, 2 and 3.
      // Entry 1 is applied whole-sprite by adjustColorSlot.
      final byte[] blankSlotColors = {slotColors[0], slotColors[2], slotColors[3]};
      previewSprite.setup(
         6268, blankBitmaps,
         null, blankSlotColors,
         0);
      finishPreviewSetup();
   }

   // adjust the active palette slot
   public final void adjustPaletteSlot() {
      // slotOptions is the option list for the slot under slotRow. Options that repeat an earlier
      // value are skipped when cycling.
      final int slotOptions[] = tileData[firstTeam ? 0 : 1][slotRow];
      int changed = 0;
      if ((keyState & (keyState ^ prevKeys) & 0x20004) != 0) {
         // move the cursor up
         pushedPastEdge = false;
         if (slotRow == 0) {
            // The flag records that up was pressed while already at row 0. runNewGameScreen's
            // backward check reads it in the same frame.
            pushedPastEdge = true;
         }
         slotRow = Math.max(slotRow - 1, 0);
      } else if ((keyState & (keyState ^ prevKeys) & 0x100100) != 0) {
         // move the cursor down
         pushedPastEdge = false;
         if (slotRow == 2) {
            pushedPastEdge = true;
         }
         slotRow = Math.min(++slotRow, 2);
      } else if ((keyState & (keyState ^ prevKeys) & 0x40010) != 0) {
         // cycle backward through slot options
         selectedColors[slotRow]--;

         // wrap around, skipping duplicate values
         if (selectedColors[slotRow] < 0) {
            selectedColors[slotRow] = slotOptions.length - 1;
            // Wrapping backward starts at the last option and steps down past runs of equal
            // neighbours. For example, options {5,7,9,9} wrap to index 2.
            while (slotOptions[selectedColors[slotRow]] == slotOptions[selectedColors[slotRow] - 1]) {
               selectedColors[slotRow]--;
            }
         }
         changed = 1;
      } else if ((keyState & (keyState ^ prevKeys) & 0x80040) != 0) {
         // cycle forward through slot options
         selectedColors[slotRow]++;
         if (selectedColors[slotRow] < slotOptions.length) {
            // Cycling forward returns to option 0 as soon as the new value already appeared at a
            // lower index. For example, options {5,7,5} go from index 1 to 0 instead of 2.
            for (int j = 0; j < selectedColors[slotRow]; j++) {
               // a repeated value wraps back to the start
               if (slotOptions[(selectedColors[slotRow])] == slotOptions[j]) {
                  selectedColors[slotRow] = 0;
                  break;
               }
            }
         } else {
            // wrap around
            selectedColors[slotRow] = 0;
         }
         changed = 1;
      } else if ((keyState & 0xc000) == 0) {
         // stop rendering unless there's player action
         formDirty = false;
      }
      // The new option is applied to the sprite cell with the whole-sprite color from
      // slotColors[1], and then the swatch is refreshed.
      if (changed != 0) {
         previewSprite.setCell(slotRow, slotOptions[selectedColors[slotRow]], slotColors[1]);
         updateSlotColor(slotRow);
      }
   }

   // adjust the selected slot color
   public final void adjustColorSlot() {
      // Handles step 5. Up and down move colorRow across the four color rows, and the other
      // two masks cycle the row's color through 0..7 with wraparound.
      boolean changed_color = false;

      System.out.println("CheckPlayerColor");
      if ((keyState & (keyState ^ prevKeys) & 0x20004) != 0) {
         // move the cursor up
         pushedPastEdge = false;
         // At row 0 or 3 the flag is set whichever direction is pressed. runNewGameScreen leaves the step
         // only for up at row 0 or down at row 3.
         if (colorRow == 0 || colorRow == 3) {
            pushedPastEdge = true;
         }
         colorRow = Math.max(colorRow - 1, 0);
      } else if ((keyState & (keyState ^ prevKeys) & 0x100100) != 0) {
         // move the cursor down
         pushedPastEdge = false;
         if (colorRow == 0 || colorRow == 3) {
            pushedPastEdge = true;
         }
         colorRow = Math.min(colorRow + 1, 3);
      } else if ((keyState & (keyState ^ prevKeys) & 0x40010) != 0) {
         // decrement the current color
         slotColors[colorRow]--;
         if (slotColors[colorRow] < 0) {
            slotColors[colorRow] = 7;
         }
         changed_color = true;

         System.out.println("CheckPlayerColor: leftKey: changed_color:" + true);
      } else if ((keyState & (keyState ^ prevKeys) & 0x80040) != 0) {
         // increment the current color
         slotColors[colorRow]++;
         if (slotColors[colorRow] >= 8) {
            slotColors[colorRow] = 0;
         }
         changed_color = true;
         System.out.println("CheckPlayerColor: leftKey: changed_color:" + true);
      } else if ((keyState & 0xc000) == 0) {
         // stop rendering unless there's player action
         formDirty = false;
      }

      // changed color slot, so update sprite
      if (changed_color) {
         // Row 1 recolors the whole sprite and the border swatch. Rows 0, 2 and 3 recolor one cell
         // and map back to slots 0, 1 and 2 for updateSlotColor.
         if (colorRow == 1) {
            previewSprite.updateAll(slotColors[1]);
            updateBorderColor();
         } else {
            previewSprite.updateCell(colorSlotIds[colorRow], slotColors[colorRow], slotColors[1]);
            updateSlotColor(colorRow < 1 ? colorRow : colorRow - 1);
         }
      }
   }

   // store the current choices in Actor
   public final void saveSelection() {
      // Actor keeps the option indices, the resolved tileData and paletteIndexTables values, and
      // the three per-slot colors. The whole-sprite color goes in playerPalette, and playerCharacter is 0 for
      // firstTeam.
      Actor.spriteBytes = new byte[]{(byte) selectedColors[0], (byte) selectedColors[1], (byte) selectedColors[2]};

      Actor.normalFrames = new int[]{tileData[firstTeam ? 0 : 1][0][selectedColors[0]], tileData[firstTeam ? 0 : 1][1][selectedColors[1]], tileData[firstTeam ? 0 : 1][2][selectedColors[2]]};

      // The fourth side frame is a constant that follows the three per-slot values.
      Actor.sideFrames = new int[]{paletteIndexTables[firstTeam ? 0 : 1][0][selectedColors[0]], paletteIndexTables[firstTeam ? 0 : 1][1][selectedColors[1]], paletteIndexTables[firstTeam ? 0 : 1][2][selectedColors[2]], 5251484};

      Actor.partColors = new byte[]{slotColors[0], slotColors[2], slotColors[3]};
      Actor.playerPalette = slotColors[1];
      Actor.playerCharacter = firstTeam ? 0 : 1;
      Actor.label = firstTeam ? firstTeamName : secondTeamName;
   }

   public static final void initLevelData() {
      attempts = new byte[29];
   }

   /**
    * Clears the area behind the preview and paints the sprite at the origin set in
    * finishPreviewSetup.
    */
   public final void drawPreview() {
      graphics.setColor(0x99B7CC);
      graphics.fillRect(32, 111, 30, 57);

      previewSprite.paint(graphics);
   }

   // move points between the selected stat and the remaining pool, repeating while the key is held
   public final void adjustTokens(final int keyMask, final int countDelta) {
      // Runs only while a key in keyMask is held. A new press acts at once. Once repeatTimer runs
      // out, forceRedraw makes every frame act until the key is released.
      if ((keyState & keyMask) != 0) {
         repeatTimer -= frameDelta;
         if (repeatTimer <= 0) {
            forceRedraw = true;
         }
         if ((keyState & (keyState ^ prevKeys) & keyMask) != 0 || forceRedraw) {
            // With 3 points left and a +1 step on a row holding 5, the row becomes 6 and 3 becomes
            // 2. A step that would push the row below zero instead puts the whole pool into that
            // row and empties the pool. When the pool cannot cover the step, the row's value goes
            // back to the pool and the row is set to 0.
            if (remainingPoints - countDelta >= 0) {
               if (scores[selectedRow] + countDelta >= 0) {
                  scores[selectedRow] += countDelta;
                  remainingPoints -= countDelta;
               } else {
                  scores[selectedRow] = (short) remainingPoints;
                  remainingPoints = 0;
               }
               repeatTimer = 500;
            } else {
               remainingPoints = scores[selectedRow];
               scores[selectedRow] = 0;
            }
            // draw something new
            formDirty = true;
         }
      }
   }

    public static int currentSlot;
    public static boolean endingShown;
    private static short[][] eventData;
    private static long[] eventTimes;
    private static byte changeMultiplier = 1;
    public static byte failCount;
    public static byte colIndex;
    private static boolean tutorialDone;
    public static short[][] smsMessages;
    public static short[][] entryData;
    public static long[] smsTimes;

    public static final void loadGame(int slot) throws Exception {
        RecordStore store = RecordStore.openRecordStore("NYNights" + slot, false);
        byte[] data = store.getRecord(1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        currentTime = in.readLong();
        date.setTime(currentTime);
        calendar.setTime(date);
        actionDone = in.readBoolean();
        endingShown = in.readBoolean();
        currentLocation = in.readInt();
        changeMultiplier = in.readByte();
        speedLevel = in.readByte();
        daysLeft = in.readByte();
        dayCounter = in.readByte();
        activeSlot = in.readByte();
        failCount = in.readByte();
        colIndex = in.readByte();
        saveNeeded = in.readBoolean();
        morningCheckArmed = in.readBoolean();
        tutorialDone = in.readBoolean();
        in.read(unlockFlags);

        for (int i = 0; i < characterNames.length; i++) {
            characterNames[i] = in.readUTF();
        }

        Actor.spriteBytes = new byte[3];
        in.read(Actor.spriteBytes);
        Actor.normalFrames = new int[3];
        Actor.sideFrames = new int[4];
        Actor.partColors = new byte[3];
        in.read(Actor.partColors);
        Actor.playerPalette = in.readInt();
        Actor.playerCharacter = in.readInt();
        Actor.label = in.readUTF();
        Actor.normalFrames = new int[]{tileData[Actor.playerCharacter][0][Actor.spriteBytes[0]], tileData[Actor.playerCharacter][1][Actor.spriteBytes[1]], tileData[Actor.playerCharacter][2][Actor.spriteBytes[2]]};
        Actor.sideFrames = new int[]{paletteIndexTables[Actor.playerCharacter][0][Actor.spriteBytes[0]], paletteIndexTables[Actor.playerCharacter][1][Actor.spriteBytes[1]], paletteIndexTables[Actor.playerCharacter][2][Actor.spriteBytes[2]], 0x50219C};
        Actor.freezeStart = in.readLong();
        Actor.freezeEnd = in.readLong();

        readShorts(in, scores);
        readShorts(in, bestScores);
        coinTotal = in.readShort();
        in.read(storyGates);
        in.read(friendshipLevels);
        in.read(counters);
        in.read(eventFlagsD);
        in.read(attempts);

        for (int i = 0; i < itemUseCounts.length; i++) {
            in.read(itemUseCounts[i]);
        }

        scheduledEventCount = in.readInt();
        readLongs(in, eventTimes);

        for (int i = 0; i < eventData.length; i++) {
            eventData[i] = readNullableShorts(in);
        }

        in.read(doneFlags);

        for (int i = 0; i < smsMessages.length; i++) {
            smsMessages[i] = readNullableShorts(in);
        }

        for (int i = 0; i < entryData.length; i++) {
            readShorts(in, entryData[i]);
        }

        readLongs(in, smsTimes);
        entryCount = in.readInt();
        readShorts(in, messageSenders);
        readShorts(in, messageTextIds);

        for (int i = 0; i < messageParams.length; i++) {
            messageParams[i] = readNullableShorts(in);
        }

        npcMessageCount = in.readInt();
        store.closeRecordStore();
    }

   /**
    * The reverse of saveSelection. It reads the team, option indices and colors back from Actor,
    * reuses the player's existing sprite instead of building one, and clears both names.
    */
   public static final void loadSelection() {
      firstTeam = Actor.playerCharacter == 0;
      secondTeamName = "";
      firstTeamName = "";

      previewSprite = Actor.actors[Actor.playerIndex].activeSprite;
      selectedColors = new int[3];
      selectedColors[0] = Actor.spriteBytes[0];
      selectedColors[1] = Actor.spriteBytes[1];
      selectedColors[2] = Actor.spriteBytes[2];

      slotColors = new byte[4];
      slotColors[0] = Actor.partColors[0];
      slotColors[1] = (byte) Actor.playerPalette;
      slotColors[2] = Actor.partColors[1];
      slotColors[3] = Actor.partColors[2];
      finishPreviewSetup();
   }

   /**
    * Must run after selectedColors, slotColors and previewSprite are set, because the swatch updates
    * read all three.
    */
   public static final void finishPreviewSetup() {
      previewSprite.originX = 47;
      previewSprite.originY = 21 + 144;
      previewSprite.setSequence(7);
      displayColors = new int[4];
      updateSlotColor(0);
      updateSlotColor(1);
      updateSlotColor(2);
      updateBorderColor();
   }

   // update the display color of one of the slots
   public static final void updateSlotColor(final int slotIndex) {
      // The chosen option's sheet header lists one color entry per color index. The slot's stored
      // color, minus one, picks which entry's sheet supplies the RGB bytes.
      final int optionSheet = tileData[firstTeam ? 0 : 1][slotIndex][selectedColors[slotIndex]];
      final ChunkReader defReader = ChunkReader.createSheet(optionSheet);
      defReader.prepareBuffer();
      final int[] colorSheets = defReader.headerInts;
      int colorEntry = slotColors[slotIndex < 1 ? slotIndex : slotIndex + 1];
      // Color 0 maps to entry 7. For slot 0 it instead shows the fixed swatch 0xa0 and reads
      // nothing.
      if (--colorEntry < 0) {
         colorEntry = 7;
         if (slotIndex == 0) {
            displayColors[0] = 0xa0;
            return;
         }
      }
      final int colorSheet = colorSheets[colorEntry];
      final ChunkReader colorReader = ChunkReader.createSheet(colorSheet);
      colorReader.prepareBuffer();
      final byte[] colorBytes = colorReader.buffer;
      int colorOffset = 0;
      switch (slotIndex) {
         default:
            break;

         case 0:
            colorOffset = 13;
            break;

         case 1:
            colorOffset = 10;
            break;

         case 2:
            colorOffset = 13;
            break;
      }
      // Each color occupies three bytes, so slots 0 and 2 read at byte 39 and slot 1 at byte 30.
      // Bytes 0x12, 0x34, 0x56 combine to 0x123456.
      colorOffset *= 3;
      // Slot 0 writes swatch 0, and slots 1 and 2 write swatches 2 and 3, leaving swatch 1 to
      // updateBorderColor.
      int index = slotIndex < 1 ? slotIndex : slotIndex + 1;
      displayColors[index] = ((colorBytes[colorOffset] & 0xff) << 16) + ((colorBytes[colorOffset + 1] & 0xff) << 8) + (colorBytes[colorOffset + 2] & 0xff);
   }

   // update the display color of the board border
   public static final void updateBorderColor() {
      final byte[] defColors = colorData[slotColors[1]];
      final int offset = 0;
      displayColors[1] = ((defColors[offset + 3] & 0xff) << 16) | ((defColors[offset + 4] & 0xff) << 8) | defColors[offset + 5] & 0xff;
   }

    /**
     * Clamps the value to 0..125 and keeps counters[slot] as the highest value seen. While
     * storyGates[2] is 0, any requested value above 94 pins both arrays at 94; the test uses the raw
     * argument, so setFriendship(3, 200) also ends at 94. The counters value is forced down as well,
     * even if it was higher before. scores[4] is then rebuilt as the integer average of slots 1 to
     * 8, with slot 0 left out: eight slots at 50 give 400 / 8 = 50.
     */
    public static final void setFriendship(int slot, int value) {
        friendshipLevels[slot] = (byte) Math.min(Math.max(value, 0), 125);
        counters[slot] = (byte) Math.max(friendshipLevels[slot], counters[slot]);
        if (value > 94 && storyGates[2] == 0) {
            counters[slot] = friendshipLevels[slot] = 94;
        }
        int total = 0;
        for (int slot2 = 1; slot2 < 9; slot2++) {
            total += friendshipLevels[slot2];
        }
        scores[4] = (short) (total / 8);
        bestScores[4] = (short) Math.max(scores[4], bestScores[4]);
    }

    /**
     * Queues a message with no parameters.
     */
    public static final void queueSimpleEvent(int eventType, int npcId) {
        queueEvent(eventType, npcId, (short[])null);
    }

    /**
     * Appends a row unless 80 rows are live, in which case the call is dropped without notice.
     * Parameters are copied one place to the right so the id sits in column 0; scheduleEvent(12,
     * t, {-1, -1, 5}) stores {12, -1, -1, 5}, which runEvent reads as textId -1, slot -1, event[3]
     * 5. runEvent reads columns 1 and 2 of every row, so callers pass at least two parameters.
     */
    public static final void scheduleEvent(int eventType, long timestamp, short[] params) {
        if (scheduledEventCount >= 80) {
            return;
        }
        if (params != null) {
            eventData[scheduledEventCount] = new short[params.length + 1];
            System.arraycopy(params, 0, eventData[scheduledEventCount],
                             1, params.length);
        }
        else {
            eventData[scheduledEventCount] = new short[1];
        }
        eventData[scheduledEventCount][0] = (short) eventType;
        eventTimes[scheduledEventCount] = timestamp;
        ++scheduledEventCount;
    }

    public static final void readShorts(DataInputStream in, short[] values) throws Exception {
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readShort();
        }
    }

    public static final void readLongs(DataInputStream in, long[] values) throws Exception {
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readLong();
        }
    }

    public static final short[] readNullableShorts(DataInputStream in) throws Exception {
        int length = in.readInt();
        if (length == -1) {
            return null;
        } else {
            short[] values = new short[length];
            readShorts(in, values);
            return values;
        }
    }

	/**
	 * Absolute time that lies the given offset after the current game time.
	 */
	public static final long timeAt(int days, int hours, int minutes) {
		return currentTime + toMillis(days, hours, minutes);
	}

	/**
	 * Returns the instant days ahead at hourOfDay:minute. It adds the difference from the current
	 * HOUR_OF_DAY and MINUTE, keeping the current seconds and millis. For example, at 9:30
	 * dateTimeAt(1, 18, 0) adds one day plus 9 hours minus 30 minutes, which lands on tomorrow at
	 * 18:00.
	 */
	public static final long dateTimeAt(int days, int hourOfDay, int minute) {
		return timeAt(days, 0, 0) + toMillis(0, hourOfDay - getField(0L, 11), minute - getField(0L, 12));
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
		calendar.set(11, hourOfDay);
		calendar.set(12, minute);
		calendar.set(13, 0);
		calendar.set(14, 0);
		date = calendar.getTime();
		currentTime = date.getTime();
	}

	/**
	 * Widens every term to long before multiplying, so large day counts do not wrap; for example 1
	 * day, 2 hours and 30 minutes gives 95,400,000 ms.
	 */
	public static final long toMillis(int days, int hours, int minutes) {
		return (((long) days * 24 + hours) * 60 + minutes) * 60 * 1000;
	}

    /**
     * Appends to the message queue, dropping the call without notice once 40 entries are held.
     * npcId is narrowed to a byte first, so values outside -128..127 wrap (200 becomes -56).
     * params is stored as given, by reference.
     */
    public static final void queueEvent(int eventType, int npcId, short[] params) {
        if (npcMessageCount >= 40) {
            return;
        }
        Engine.messageSenders[Engine.npcMessageCount]  = (byte) npcId;
        Engine.messageTextIds[Engine.npcMessageCount] = (short) eventType;
        Engine.messageParams[Engine.npcMessageCount]   = params;
        ++Engine.npcMessageCount;
    }

    private static String saveLog;

    public static final void saveGame(int slot) throws Exception {
        saveLog = "";
        saveLog += "[Save Game]|";
        saveLog += ("Removing old save game...|");
        while (true) {
            boolean removed = false;

            try {
                RecordStore.deleteRecordStore("NYNights" + slot);
                removed = true;
            } catch (Exception ex) {
                saveLog += ("NO RECORDSTORE TO DELETE|");
            }

            if (!removed) {
                saveLog += ("open recordstore...|");
                RecordStore store = RecordStore.openRecordStore("NYNights" + slot, true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream(3000);
                DataOutputStream out = new DataOutputStream(stream);
                saveLog += ("General infos...|");
                out.writeLong(currentTime);
                out.writeBoolean(actionDone);
                out.writeBoolean(endingShown);
                out.writeInt(currentLocation);
                out.writeByte(changeMultiplier);
                out.writeByte(speedLevel);
                out.writeByte(daysLeft);
                out.writeByte(dayCounter);
                out.writeByte(activeSlot);
                out.writeByte(failCount);
                out.writeByte(colIndex);
                out.writeBoolean(saveNeeded);
                out.writeBoolean(morningCheckArmed);
                out.writeBoolean(tutorialDone);
                out.write(unlockFlags);
                saveLog += ("NPC Names...|");

                int i;
                for (i = 0; i < characterNames.length; ++i) {
                    out.writeUTF(characterNames[i]);
                }

                saveLog += ("Player infos...|");
                out.write(Actor.spriteBytes);
                out.write(Actor.partColors);
                out.writeInt(Actor.playerPalette);
                out.writeInt(Actor.playerCharacter);
                out.writeUTF(Actor.label);
                out.writeLong(Actor.freezeStart);
                out.writeLong(Actor.freezeEnd);
                saveLog += ("Stats...|");
                writeShorts(out, scores);
                writeShorts(out, bestScores);
                out.writeShort(coinTotal);
                out.write(storyGates);
                out.write(friendshipLevels);
                out.write(counters);
                out.write(eventFlagsD);
                out.write(attempts);

                for (i = 0; i < itemUseCounts.length; ++i) {
                    out.write(itemUseCounts[i]);
                }

                saveLog += ("Triggers...|");
                out.writeInt(scheduledEventCount);
                writeLongs(out, eventTimes);

                for (i = 0; i < eventData.length; ++i) {
                    writeNullableShorts(out, eventData[i]);
                }

                out.write(doneFlags);
                saveLog += ("SMS...|");

                for (i = 0; i < smsMessages.length; ++i) {
                    writeNullableShorts(out, smsMessages[i]);
                }

                for (i = 0; i < entryData.length; ++i) {
                    writeShorts(out, entryData[i]);
                }

                writeLongs(out, smsTimes);
                out.writeInt(entryCount);
                saveLog += ("NPC Messages...|");
                writeShorts(out, messageSenders);
                writeShorts(out, messageTextIds);

                for (i = 0; i < messageParams.length; ++i) {
                    writeNullableShorts(out, messageParams[i]);
                }

                out.writeInt(npcMessageCount);
                saveLog += ("toByteArray...|");
                byte[] data = stream.toByteArray();
                saveLog += ("Adding record...(" + data.length + " bytes)|");
                store.addRecord(data, 0, data.length);
                saveLog += ("Closing recordstore...|");
                store.closeRecordStore();
                saveLog += ("Saving done.|");
                return;
            }
        }
    }

    public static final void writeShorts(DataOutputStream out, short[] values) throws Exception {
        for (int i = 0; i < values.length; ++i) {
            out.writeShort(values[i]);
        }
    }

    public static final void writeLongs(DataOutputStream out, long[] values) throws Exception {
        for (int i = 0; i < values.length; ++i) {
            out.writeLong(values[i]);
        }
    }

    public static final void writeNullableShorts(DataOutputStream out, short[] values) throws Exception {
        if (values == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(values.length);
            writeShorts(out, values);
        }
    }

 public static String[] characterNames = new String[9];

    public static boolean skipIntro;
    public static int stepCounter;
    /**
     * Loading progress: phases 0 and 1 each last one frame, phase 2 runs load steps and phase 3
     * ends the screen.
     */
    public static int loadPhase;
    /**
     * Spawn tile coordinates, turned into the player's pixel position when the loading screen is
     * disposed.
     */
    public static int spawnX;
    public static int spawnY;
    public static int[] pixelBuffer;
    public static boolean chosen;
    private static boolean blocked;

    /**
     * Loads a level across several frames while drawing a progress bar or an intro text, and
     * places the player at the spawn tile when it closes.
     */
    private final void updateLoadingScreen(int event, int screen, int[] args) {
        if (event == FN_UPDATE) {
            // The timer counts down every frame, even when this screen is not on top.
            timer -= frameDelta;

            if (screen == stackTop) {
                switch (loadPhase) {
                    case 0:
                        loadPhase++;
                        break;

                    case 1:
                        loadPhase++;
                        break;

                    case 2:
                        try {
                            // stepCounter grows on every call, whether the step finishes or
                            // throws. An exception leaves loadPhase at 2, so the next frame tries
                            // the next step.
                            if (loadLevelStep(locationToLoad, stepCounter++)) loadPhase++;
                        } catch (Exception exception) {
                        }
                        break;
                }




                pixelBuffer[500000] = -11163000;
                // Phase 3 means loading has finished, so the screen pops itself.
                if (loadPhase == 3) {
                    popScreen(true);
                }
            }
        } else if (event == FN_RENDER) {
            resetStylus();

            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 240, 298);

            // Progress is shown when no intro is pending or its 2000 ms timer has run out;
            // otherwise the intro text is shown.
            if (!introShown || timer <= 0) {

                graphics.setColor(0x496DA7);
                // The step total is roomObjects.length + 3, or 25 while roomObjects is null. The x value 120
                // - 50 = 70 centres a width of 100 on the 240-pixel screen.
                int totalSteps = roomObjects != null ? roomObjects.length + 3 : 25;
                drawProgress(
                        stepCounter, totalSteps,
                        getStringResource(37),
                        240/2-100/2, 164);
            }
            else if (introShown)
            {
                // Picks string 34 or 36 depending on skipIntro and sets flag 1 on the player's
                // active sprite.
                int strID = skipIntro ? 34 : 36;
                smallFont.drawStringAligned(
                        graphics,
                        getStringResource(strID),
                        240/2, 149, 0, 1);
                Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, true);

            }
        } else if (event == FN_INIT) {
            // A 524288-int buffer (2 MiB) exists only while this screen is open; dispose sets it
            // back to null.
            pixelBuffer = new int[524288];


            releaseObjects();

            // Clears flag 256 on every actor except the player.
            for (int i = 0; i < Actor.actors.length; i++) {
                if (i != Actor.playerIndex) {
                    Actor.actors[i].setFlag(256, false);
                }
            }

            // When leaving location 4 for another location, reversed is cleared and the player's sprite
            // is set to sequence 3.
            if (currentLocation == 4) {
                if (locationToLoad!=4) {
                    Actor.reversed = false;
                    if (Actor.actors[Actor.playerIndex].statusSprite != null)
                        Actor.actors[Actor.playerIndex].statusSprite.setSequence(3);
                }

            }


            closeResourceStreams();

            // Resources 3, 0 and 5 are unpacked here and unloaded again in dispose.
            ChunkReader.unpackResource(3);

            ChunkReader.unpackResource(0);
            ChunkReader.unpackResource(5);

            // Resets the load counters so every opening starts from step 0.
            loadPhase = 0;
            stepCounter    = 0;
            blocked = false;
            dayOver = false;
            if (introShown) {
                timer = 2000;
            }
        } else if (event == FN_DISPOSE) {
            pixelBuffer = null;

            chosen = true;


            // Converts the spawn tile into pixels: each x step moves 8 left and 4 down, each y
            // step 8 right and 4 down. For spawnX 2 and spawnY 5 this gives originX + 24 and
            // originY + 28.
            Actor.actors[Actor.playerIndex].posX = mapOriginX
                    - (spawnX << 3)
                    + (spawnY << 3);
            Actor.actors[Actor.playerIndex].posY = mapOriginY
                    + (spawnX << 2)
                    + (spawnY << 2);

            ChunkReader.unloadData(3);

            ChunkReader.unloadData(0);
            ChunkReader.unloadData(5);
            closeResourceStreams();

        }
    }

	
	/**
	 * Level resource ids indexed by the whichLevel argument of loadLevelStep, which allows levels
	 * 0 to 6.
	 */
	public static short[] levelResourceIds = new short[] {0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a};
	
	private static boolean finished;
	private static Actor partnerActor;
	
	
	public static boolean withPartner;
	private static boolean popupShown;
	
	/**
	 * One shared slot, so a second saveClip before restoreClip overwrites the first saved clip.
	 */
	public static int savedClipX;
	public static int savedClipY;
	public static int savedClipW;
	public static int savedClipH;
	public static byte[] levelBytes;
	
	/**
	 * Read cursor into levelBytes that carries over between loadLevelStep calls, so the steps must
	 * run in order without gaps.
	 */
	public static int readPos;
	public static boolean keepSpawnPoint;
	
	
	private static boolean soundPlayed;
	/**
	 * For each room surface, drawRoom uses the image when it is non-null and otherwise uses the
	 * colour value in surfaceColors.
	 */
	private static int[] surfaceColors = new int[5];
	
	private static Image[] surfaceImages = new Image[3];

	
	
	
	/**
	 * Saves the current clip on the given graphics context
	 */
	public static final void saveClip(Graphics gr) {
		savedClipX = gr.getClipX();
		savedClipY = gr.getClipY();
		savedClipW = gr.getClipWidth();
		savedClipH = gr.getClipHeight();
	}

	
	/**
	 * Restores the clip saved earlier on the given graphics context.
	 */
	public static final void restoreClip(Graphics gr) {
		gr.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}

	
	// loads a level in steps: 0 = header, 1 = room surfaces, 2 = room drawing,
	// 3.. = one map object per step, then the routes; returns true when done
	private final boolean loadLevelStep(int whichLevel, int step) {
        // Header layout: width, height, origin x, origin y, then two spawn bytes, with y read
        // before x.
        if (step == 0) {
            currentLocation = whichLevel;
            slotBits = 0;
            
            retainResource(levelResourceIds[whichLevel]);
            reloadResources();
            levelBytes = getResourceBytes(levelResourceIds[whichLevel]);
            releaseResource(levelResourceIds[whichLevel]);
            readPos = 0;
            
            mapWidth = levelBytes[readPos++] & 0xff; // width in tiles
            mapHeight = levelBytes[readPos++] & 0xff; // height in tiles
            mapOriginX = levelBytes[readPos++] & 0xff; // map origin on screen
            mapOriginY = levelBytes[readPos++] & 0xff;
            
            // After the intro, or when skipIntro is set, the spawn point is fixed at 5,5 and the
            // two stored bytes are skipped. skipIntro only lasts for one load.
            if (introShown || skipIntro) {
                spawnY = 5;
                spawnX = 5;
                readPos += 2;
                skipIntro = false;
            } else {
            	// keepSpawnPoint keeps the current spawn point but still moves past its two bytes, and
            	// it is cleared after one use.
            	if (!keepSpawnPoint) {
            		spawnY = levelBytes[readPos++] & 0xff;
            		spawnX = levelBytes[readPos++] & 0xff;
            	} else {
            		readPos += 2;
            	}
            	
            	keepSpawnPoint = false;
            }
        } else if (step == 1) {
            byte flag;
            // Three surface records, each a flag byte plus a 4-byte value. Flag 0 stores the value
            // as a colour; any other flag loads an image from it. readPos moves 4 in both cases.
            for(int i = 0; i < 3; i++) {
                if((flag = (byte)readU8(levelBytes, readPos++)) == 0) {
                    surfaceColors[i] =
                        readU32(levelBytes, readPos);
                    surfaceImages[i] = null;
                } else {
                	surfaceImages[i] = loadImage(readU32(levelBytes, readPos));
                }
                
                readPos += 4;
            }
            
            tileMap =
                new byte[mapHeight][mapWidth];
            
            for(int i = 0; i < tileMap.length; i++) {
                for(int i0 = 0; i0 < tileMap[i].length; i0++) {
                    tileMap[i][i0] = -1;
                }
            }
        } else if (step == 2) {
        	// Subtracting 72 (64 + 2 + 6) cancels the 72 that drawRoom and fillFloor add for
        	// the floor, so the floor lines up with mapOriginY.
        	drawRoom(gameGraphics, mapOriginX, mapOriginY - 64 - 2 - 6, mapHeight, mapWidth);
        	roomObjects = new Sprite[readU8(levelBytes, readPos++)]; // sprites used by level
        } else if (step >= 3 && step < 3 + roomObjects.length) {
        	int i;
            roomObjects[i = step - 3] = new Sprite();
            Sprite sprite;
            
            readPos = (sprite = roomObjects[i])
                .readState(levelBytes, readPos);
            // Objects sit 16 depth units apart, starting at 16 (index 0 gets 16 and index 2 gets
            // 48), which leaves room for actor depths in between.
            sprite.depth = (i << 4) + 16;
            
            // A non-zero mode paints the object's frame straight into the background and sets flag
            // 512, with flags 32 and 64 turned into the flip value 1 and 2. Mode 1 also sets flag
            // 1 and releases the sprite.
            byte mode = levelBytes[readPos++];
            sprite.setFlag(512, mode != 0);
            
            if(mode != 0) {
                int frame = levelBytes[readPos++] & 0xff;
                
                sprite.paintFrame(gameGraphics, frame, sprite.originX, sprite.originY,
                		(sprite.hasFlag(32) ? 1 : 0) +
                		(sprite.hasFlag(64) ? 2 : 0));
                
                if (mode == 1) {
        			sprite.setFlag(1, true);
        			sprite.release();
        		}
            }
           
            sprite.objectKind = levelBytes[readPos++];
            sprite.markerOffsetX = levelBytes[readPos++];
            sprite.markerOffsetY = levelBytes[readPos++];
            
            byte zoneFlag;
            // Optional zone record: a type byte followed by zoneParamCounts[type] bytes, stored with the
            // type at index 0.
            if ((zoneFlag = levelBytes[readPos++]) != 0) {
                byte[] zoneData;
                byte zoneType = levelBytes[readPos++];
                (zoneData = new byte[1 + zoneParamCounts[zoneType]])[0] = zoneType;
                for(int i0 = 1; i0 < zoneData.length; i0++) {
                    zoneData[i0] = levelBytes[readPos++];
                }
                
                sprite.zoneRecord = zoneData;
            }
            
            sprite.setFlag(256, readU8(levelBytes, readPos++) != 0); // blocks walking
            
            sprite.footprint = new byte[4];
            sprite.footprint[0] = levelBytes[readPos++];
            sprite.footprint[1] = levelBytes[readPos++];
            sprite.footprint[2] = levelBytes[readPos++];
            sprite.footprint[3] = levelBytes[readPos++];
            
            // Footprint bytes are unsigned. Every covered cell gets this object's index, so a
            // later object overwrites an earlier one where they overlap.
            int x = sprite.footprint[0] & 0xff;
            int y = sprite.footprint[1] & 0xff;
            int w = sprite.footprint[2] & 0xff;
            int h = sprite.footprint[3] & 0xff;
            
            // marks the cells covered by this object
            for(int i0 = 0; i0 < h; i0++) {
                for(int i1 = 0; i1 < w; i1++) {
                    tileMap
                        [y + i0][x + i1] =
                            (byte)i;
                }
            }
        } else {
            // Final step, reading the routes: a count, then for each route a signed size byte, one
            // start-index byte (routeStarts) and size * 3 waypoint bytes (routeWaypoints).
            byte count;
            routeWaypoints = new byte[count = (byte)readU8(levelBytes, readPos++)][];
            
            routeStarts = new byte[count][1];
                
            for(int i = 0; i < count; i++) {
                short size = (byte)readU8(levelBytes, readPos++);
                for(int i0 = 0; i0 < 1; i0++) {
                    routeStarts
                        [i][i0] = (byte)readU8(levelBytes, readPos++);
                }
                
                routeWaypoints[i] = new byte[size * 3];
                for(int i0 = 0; i0 < routeWaypoints[i].length; i0++) {
                    routeWaypoints[i][i0] =
                        (byte)readU8(levelBytes, readPos++);
                }
            }
            
            releaseResource(levelResourceIds[whichLevel]);
            reloadResources();
            
            visibleActors = new Actor[Actor.actors.length];
            for(int i = 0; i < Actor.actors.length; i++) {
                Actor routedActor = Actor.actors[i];
                
                // Routes go out round-robin with i % count; for example, with 2 routes actor 3
                // gets route 1. The player is skipped, at location 3 only actor 1 gets a route,
                // and count > 0 avoids a division by zero.
                if ((currentLocation != 3 || i == 1) && count > 0) {
                	if (Actor.actors[Actor.playerIndex] != routedActor) {
                		routedActor.setRoute(i % count);
                	}
                }
            }
            
            // Forces layoutSprites to lay out again and lets the location sound play once for this
            // level. A timed prompt still up is dropped, and with it the clock's stop (clockStopped).
            spritesDirty = true;
            soundPlayed = false;
            if (popupShown) {
                clockStopped = false;
            }
            popupShown = false; 
            
            for(int i = 0; i < Actor.actors.length; i++) {
            	Actor.actors[i].stackTop = 0;
            	Actor.actors[i].setState(2);
            }
            
            if (withPartner) {
            	partnerActor.setFlag(256, true);
            	partnerActor.update();
            }
            
            // The level bytes are dropped once parsed; buildPassability then works from the
            // finished tileMap.
            levelBytes = null;
            
            buildPassability();
            
            return true;
        }
		
        return false;
    }

	/**
	 * Actors are placed front-most first, because sortSprites orders them by falling posY. Objects
	 * painted into the background (flag 512) are not inserted.
	 */
	private final void layoutSprites() {
        runAllEvents();
        sortSprites();
        
        for(int i = 0; i < roomObjects.length; i++) {
        	Sprite sprite; 
        	
            if((sprite = roomObjects[i]) == null) continue;
             
            if(!sprite.hasFlag(512)) {
                sprite.insertIntoLayer(0);
            }
        }
        
        // Starts one above the depth findTopLayer returns when nothing blocks. With 3 objects that
        // is (4 << 4) + 16 + 1 = 81, against an empty result of 80; the first actor (i = 0) then
        // gets 80 - 1 - 0 = 79.
        int z = (roomObjects.length + 1 << 4) + 16 + 1;
 
        for(int i = 0; i < visibleActorCount; i++) { // for each moving character
        	Actor sprite;
        	
        	int layer = findTopLayer((sprite = visibleActors[i]).posX, 2 + sprite.posY) - 1 - i;
        	
        	// each actor stays below the one placed before it
        	sprite.activeSprite.depth = z < layer ? z - 1 : layer;
        	z = sprite.activeSprite.depth;
            
            // At location 4, the player is dropped 20 depth units while its origin is at x 201 to
            // 213 and y below 153.
            if (sprite == Actor.actors[Actor.playerIndex] && currentLocation == 4
            			&& Actor.actors[Actor.playerIndex].activeSprite.originX < 214 
            			&& Actor.actors[Actor.playerIndex].activeSprite.originY < 153
            			&& Actor.actors[Actor.playerIndex].activeSprite.originX > 200) {
            	sprite.activeSprite.depth -= 20;
            }
            
            // While the player uses its alternate sprite, the action type in actionData[0] adjusts
            // its depth. Cases that also raise z let the actors placed after it go higher as well,
            // and case 11 pins the depth to 0.
            if (sprite == Actor.actors[Actor.playerIndex] && sprite.isAltSprite()) {
            	switch (actionData[0]) {
            	case 0:
            		if (finished) {
            			sprite.activeSprite.depth++;
            			z++;
            		}
            		break;
            	case 3:
            		sprite.activeSprite.depth += withPartner ? 5 : 1;
            		z += withPartner ? 5 : 1;
            		break;
            	case 4:
            		sprite.activeSprite.depth += 20;
            		break;
            	case 5:
            	case 14:
				case 15:
				case 19:
					sprite.activeSprite.depth += 25;
					z += 25;
					break;
				case 11:
					sprite.activeSprite.depth = 0;
					break;
				case 20:
				case 24:
				case 25:
					sprite.activeSprite.depth += 20;
					z += 20;
					break;
				default:
					break;
            	}
            }
            
            sprite.activeSprite.insertIntoLayer(0);
        }
		
        spritesDirty = false;
        
        // The location sound plays at most once per level load, only without a partner along and
        // while locationSoundOn is set; location 1 has no sound.
        if (!soundPlayed) {
        	soundPlayed = true;
        
        	if (!withPartner && locationSoundOn) {
        		System.out.println();
        		System.out.println("about to play sound for location " + currentLocation);
	        	switch (currentLocation) {
	        	case 0:
	        		triggerSound(14, true);
	        		break;
	        	case 2:
	        		triggerSound(15, true);
	        		break;
	        	case 3:
	        		triggerSound(16, true);
	        		break;
	        	case 4:
	        		triggerSound(18, true);
	        		break;
	        	case 5:
	        		triggerSound(17, true);
	        		break;
	        	case 6:
	        		triggerSound(19, true);
	        		break;
	        	default:
	        		break;
	        	}
        	}
        }
    }

	
	// collects the visible actors and sorts them by descending posY
	public static final void sortSprites() {
        // visibleActorCount only grows through the Actor.update calls below, which are expected to add
        // entries to visibleActors.
        visibleActorCount = 0;
        
        for(int i = 0; i < Actor.actors.length; i++) {
        	Actor.actors[i].update();
        }
        
        // Selection sort by descending posY, so posY values 10, 30, 20 end up in the order 30, 20,
        // 10.
        for(int i = 0; i < visibleActorCount; i++) {
            int highest = i;
            for(int i0 = i + 1; i0 < visibleActorCount; i0++) {
                if(visibleActors[i0].posY >
                    visibleActors[highest].posY) {
                    highest = i0;
                }
            }
        
            Actor sprite = visibleActors[i];
            visibleActors[i] =
                    visibleActors[highest];
            visibleActors[highest] = sprite;
        }
    }

	
	// walks diagonally through up to four cells and returns the depth just in front of the first blocking object
	public static final int findTopLayer(int x, int y) {
		// The high part is the row and the low byte the column.
		int pos = toCellIndex(x, y);
		
		int cellRow = pos >> 8;
		int cellCol = pos & 0xff;
		
		byte maxLayer = -1;
		
		// Each step moves one cell further on both axes and checks that cell plus its neighbours
		// one row and one column back. Objects that are painted in (flag 512) or do not block (no
		// flag 256) are ignored, and the search stops at the first step that finds a blocker.
		for (int i = 0; i < 4 && maxLayer == -1; i++) {
			cellRow++;
			cellCol++;
			
			byte layer = cellRow >= 0 && cellRow < mapHeight && cellCol >= 0 && cellCol < mapWidth ?
					tileMap[cellRow][cellCol] : -1;
			
			if (layer != -1 && (roomObjects[layer].hasFlag(512) || !roomObjects[layer].hasFlag(256))) {
				layer = -1;
			}
			
			byte tmpLayer = cellRow - 1 >= 0 && cellRow - 1 < mapHeight && cellCol >= 0 && cellCol < mapWidth ?
					tileMap[cellRow - 1][cellCol] : -1;
			
			tmpLayer = layer >= tmpLayer ? layer : tmpLayer;
			
			if (tmpLayer != -1 && (roomObjects[tmpLayer].hasFlag(512) || !roomObjects[tmpLayer].hasFlag(256))) {
				tmpLayer = -1;
			}
			
			byte sideLayer = cellRow >= 0 && cellRow < mapHeight && cellCol - 1 >= 0 && cellCol - 1 < mapWidth ?
					tileMap[cellRow][cellCol - 1] : -1;
			
			maxLayer = tmpLayer >= sideLayer ? tmpLayer : sideLayer;
			
			if (maxLayer != -1 && (roomObjects[maxLayer].hasFlag(512) || !roomObjects[maxLayer].hasFlag(256))) {
				maxLayer = -1;
			}
		}
		
		// Returns the blocker's own depth, for example 48 for object 2; with no blocker it returns
		// the depth just past the last object.
		return maxLayer == -1 ? (roomObjects.length + 1 << 4) + 16 : (maxLayer << 4) + 16;
	}

	
	// draws a slanted strip as 2 pixel wide columns
	private static final void fillColorStrip(Graphics gr, int color, int depth, int cornerX, int cornerY, int lineSize, boolean rightSide, boolean flipSlope) {
		// Each 2-pixel column moves 1 pixel vertically, matching the 2:1 slope of the grid. For
		// the left side the strip starts (lineSize >> 1) - 1 lower and climbs, so with lineSize 10
		// its 5 columns go from cornerY + 4 up to cornerY and meet the right-side strip at the
		// corner.
		int step = flipSlope ? -1 : 1;
		
		int minX;
		int maxX;
		
		if (!rightSide) {
			minX = cornerX - lineSize + 2;
			maxX = cornerX + 2;
			cornerY += (lineSize >> 1) - 1;
			step = -step;
		} else {
			minX = cornerX;
			maxX = cornerX + lineSize;
		}
		
		gr.setColor(color);

		for (int col = minX; col < maxX; col += 2) {
			gr.fillRect(col, cornerY, 2, depth);
			cornerY += step;
		} 
	}

	
	// tiles an image along a slanted strip
	private static final void tileImageStrip(Graphics gr, Image image, int stripHeight, int cornerX, int cornerY, int lineSize, boolean rightSide, boolean flipSlope) {
		int minX;
		int maxX;
		if (!rightSide) {
			minX = cornerX - lineSize + 2;
			maxX = cornerX + 2;
		} else {
			minX = cornerX;
			maxX = cornerX + lineSize;
		}
		
		int imageWidth = image.getWidth();
		// Tiles overlap vertically by half the image width minus one, so stacked slanted images
		// leave no gaps.
		int tileHeight = image.getHeight() - imageWidth / 2 + 1;
		int stepY = (flipSlope ? -imageWidth : imageWidth) / 2;
		
		if (!rightSide) {
			cornerY += (lineSize >> 1) - (imageWidth >> 1);
			stepY = -stepY;
		}
		
		saveClip(gr);
		// Clipped to the strip's width so the last column of tiles cannot spill past its end; the
		// caller's clip is put back afterwards.
		gr.setClip(minX, 0, lineSize, 298);
		for (int col = minX; col < maxX; col += imageWidth) {
			for (int row = cornerY, maxY = row + stripHeight; row < maxY; row += tileHeight) {
				gr.drawImage(image, col, row, 0);
			}
			cornerY += stepY;
		}
		restoreClip(gr);
	}

	
	public static final void tileImageArea(Graphics gr, Image image, int x, int y, int w, int h) {
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		
		// No clip is set, so the last row and column are drawn whole and may extend past w and h.
		for (int row = y; row < y + h; row += imageHeight) {
			for (int col = x; col < x + w; col += imageWidth) {
				gr.drawImage(image, col, row, 0);
			}
		}
	}

	
	// draws the room: floor, walls and their edges
	private static final void drawRoom(Graphics gr, int cornerX, int cornerY, int rows, int cols) {
		final int tileSize = 16;
		
		// Each map side spans half a tile per cell: rows * 8 pixels on one side and cols * 8 on
		// the other.
		final int width = rows * tileSize / 2;
		final int height = cols * tileSize / 2;
		
		// Painted back to front: clear and background, floor, black bands, top trims, the two
		// 64-pixel-high surfaces, edge lines, then the corner posts. A later strip covers an
		// earlier one where they overlap.
		gr.setColor(0x000000);
		gr.fillRect(0, 0, 240, 298);
		gr.drawImage(instance.glowImage, 0, 0, 0);

		if (surfaceImages[0] != null) {
			tileImageArea(gr, surfaceImages[0], cornerX - width, cornerY + 6 + 64 + 2,
				width + height, (width + height) / 2);
		} else {
			fillFloor(gr, surfaceColors[0], cornerX, cornerY, width, height);
		}
		
		fillColorStrip(gr, 0, height, cornerX - width - 6, cornerY + 6 + 64 + width / 2, 6 + height, true, false);
		fillColorStrip(gr, 0, width, cornerX + height + 6 - 2, cornerY + 6 + 64 + height / 2, 6 + width, false, false);
		
		fillColorStrip(gr, surfaceColors[4], 6, cornerX, cornerY, height + 6, true, false);
		fillColorStrip(gr, surfaceColors[4], 6, cornerX - 2, cornerY, width + 6, false, false);
		
		if (surfaceImages[2] != null) {
			tileImageStrip(gr, surfaceImages[2], 64, cornerX, cornerY + 6, height, true, false);
		} else {
			fillWallStrip(gr, surfaceColors[2], cornerX, cornerY, height, true);
		}	
		
		if (surfaceImages[1] != null) {
			tileImageStrip(gr, surfaceImages[1], 64, cornerX - 2, cornerY + 6, width, false, false);
		} else {
			fillWallStrip(gr, surfaceColors[1], cornerX, cornerY, width, false);
		}
		
		fillColorStrip(gr, 0x808080, 2, cornerX, cornerY + 6 + 64, height, true, false);
		fillColorStrip(gr, 0x404040, 2, cornerX - 2, cornerY + 6 + 64, width, false, false);
		
		fillColorStrip(gr, 0x808080, 6, cornerX - width - 6, cornerY + 6 + 64 + width / 2, 6 + height, true, false);
		fillColorStrip(gr, 0x404040, 6, cornerX + height + 6 - 2, cornerY + 6 + 64 + height / 2, 6 + width, false, false);
		
		fillColorStrip(gr, surfaceColors[4], 66, cornerX - width - 6, cornerY + 4 + width / 2, 6, true, false);
		fillColorStrip(gr, surfaceColors[4], 66, cornerX + height, cornerY + 6 + height / 2, 6, true, true);
	}

	
	private static final void fillFloor(Graphics gr, int color, int x, int y, int w, int h) {
		gr.setColor(color);
		// The floor colour as a plain rectangle (w + h) wide and half that high, 72 pixels below
		// the corner, where the floor image would otherwise go.
		gr.fillRect(x - w, y + 72, w + h, (w + h) / 2);
	}

	public static byte[][] locationLinks;
	private static Random miniGameRandom;
	public static boolean promotionShown;
	private static boolean targetHighlighted;
	private static String popupText;
	private static int popupTimer;
	private static int highlightedTarget;
	private static boolean popupSeen;
	public static String timeText;
	public static String moneyText;
	private static int targetIndex;
	private static byte[] mapLocationIds;
	private static int[] itemAmounts;
	private static String[] locationNames;
	private static int travelMinutes;
	private static String routeText;
	private static boolean mapDirty;
	private static Image[] mapIcons;
	private static boolean routeChanged;
	/**
	 * Pairs of x and y pixel positions, one pair per map icon, read as iconPositions[i * 2] and
	 * iconPositions[i * 2 + 1] for the six icons.
	 */
	public static final int[] iconPositions = {170, 214, 184, 110, 114, 100, 26, 38, 26, 116, 26, 214};
	public static int frameCount;
	public static int loadStep;
	public static byte[] loadData;
	public static int itemCount;
	public static int startLocation;
	public static boolean promotionPending;
	/**
	 * Set when the room is entered; its first update then opens loader 11 for level locationToLoad.
	 */
	private static boolean levelPending;
	/**
	 * Left by screen 12 for the room: event 1 (a door) sets travelPending with the location and the
	 * cell to stand on there, and event 28 (an exit) sets exitToMap.
	 */
	public static boolean travelPending;
	public static int travelLocation;
	public static int travelX;
	public static int travelY;
	public static boolean exitToMap;

	/**
	 * Reads actionData as [0] action kind, [1] target type (0 means an actor, anything else a
	 * sprite), [2] target index and [3] string index for kind 1. It places the config marker on
	 * the target, draws the caption panel and registers the panel and the marker as touch regions.
	 */
	private final void drawActionPanel(Graphics g, int mode) {
		byte target = actionData[2];
		String text = "";
		if (actionData[1] == 0) {
			Actor actor = Actor.actors[target];
			switch (actionData[0]) {
			case 0:
				text = characterNames[actionData[2]];
				break;
			default:
				break;
			}
			// For an actor the marker sits at the actor's screen x and 45 pixels above it.
			config.originX = actor.posX + 0;
			config.originY = actor.posY - 45;
		} else {
			// A sprite index past the end of roomObjects falls back to sprite 0 for positioning.
			if (target >= roomObjects.length) {
				target = 0;
			}
			Sprite sprite = roomObjects[target];
			switch (actionData[0]) {
			case 1:
				text = rawStrings[actionData[3]];
				break;
			default:
				break;
			}
			config.originX = sprite.originX + sprite.markerOffsetX;
			config.originY = sprite.originY + sprite.markerOffsetY;
		}
		config.advance();
		config.paint(g);
		if (text.length() > 0) {
			// long texts are moved to a second line
			int width = textFont.textWidth(new StringBuffer().append(labels[actionData[0]]).append(" ").append(text).toString());
			// The width is measured on the label, a space and the text together, so a caption of
			// 130 pixels gets the "|" prefix and one of 100 pixels gets a plain space.
			text = new StringBuffer().append(width > 125 ? "|" : " ").append(text).toString();
		}
		fillBorderedRect(0, 0, 139, 38, 18568, 6724044);
		smallFont.drawStringAligned(graphics, new StringBuffer().append(labels[actionData[0]]).append(text).toString(), 70, 16, 12, 1);
		addRegion(0, 0, 139, 38, 2, 0);
		addRegion(config.originX - 1, config.originY - 16 + 3, 18, 15, 2, 0);
		// Leaving a kind-1 action undoes the highlight once: targetHighlighted guards it, the remembered
		// sprite returns to sequence 0 and the player actor to sprite 0.
		if (actionData[0] != 1 && targetHighlighted) {
			roomObjects[highlightedTarget].setSequence(0);
			Actor.actors[Actor.playerIndex].selectSprite(0);
			targetHighlighted = false;
		}
		// Kind 1 highlights an idle target (status 0) with sequence 1 and records it in
		// highlightedTarget so the reset above knows which sprite to restore; other kinds show the time
		// and cost looked up by kind.
		if (actionData[0] == 1) {
			if (roomObjects[target].sequence == 0) {
				if (!targetHighlighted) {
					targetHighlighted = true;
					roomObjects[target].setSequence(1);
				} else {
					roomObjects[target].setSequence(1);
				}
				highlightedTarget = target;
			}
		} else {
			drawTimeAndCost(durationTable[actionData[0]], coinValues[actionData[0]]);
		}
		drawSoftKeys(smallFont, -1, 0);
	}

	// Draws a duration in minutes as hours and minutes, and a cost
	public final void drawTimeAndCost(short minutes, short cost) {
		// For example 125 minutes gives 2 and 5, printed as "02h05", and 630 gives "10h30"; hours
		// are padded only to two digits, and a zero duration draws no time at all.
		int hours = minutes / 60;
		int mins = minutes % 60;
		if (hours != 0 || mins != 0) {
			if (hours < 10 && mins < 10) {
				timeText = new StringBuffer().append("0").append(hours).append("h0").append(mins).toString();
			} else if (hours < 10) {
				timeText = new StringBuffer().append("0").append(hours).append("h").append(mins).toString();
			} else if (mins < 10) {
				timeText = new StringBuffer().append(hours).append("h0").append(mins).toString();
			} else {
				timeText = new StringBuffer().append(hours).append("h").append(mins).toString();
			}
			// For action kind 2 the time is blanked when getField(0L, 11) is below 12, but an
			// empty string is still drawn.
			timeText = actionData[0] == 2 && getField(0L, 11) < 12 ? "" : timeText;
			if (actionData[0] == 0) {
				timeText = new StringBuffer().append(timeText).append(getStringResource(393254)).toString();
			}
			textFont.drawStringAligned(graphics, timeText, 15, 32, 12, 4);
		}
		// A positive cost is shown as "???"; a negative one is printed as its magnitude padded to
		// three digits, so -7 gives "007", -45 gives "045" and -250 gives "250".
		if (cost != 0) {
			if (cost > 0) {
				moneyText = "???";
			} else if (Math.abs(cost) < 10) {
				moneyText = new StringBuffer().append("00").append(Math.abs(cost)).toString();
			} else if (Math.abs(cost) < 100) {
				moneyText = new StringBuffer().append("0").append(Math.abs(cost)).toString();
			} else {
				moneyText = new StringBuffer().append("").append(Math.abs(cost)).toString();
			}
			iconSet.paintFrame(graphics, 7, 112, 34, 0);
			textFont.drawStringAligned(graphics, moneyText, 93, 32, 12, 4);
		}
	}

	/**
	 * An id of -1 means no popup. Otherwise it arms the timed prompt with the wrapped text, a
	 * timer of 2000 and popupSeen cleared.
	 */
	private static final void showPopup(int textId) {
		if (textId == -1) {
			return;
		}
		popupShown = true;
		popupTimer = 2000;
		popupText = formatMessage(getText(textId), 0, null, 0);
		clockStopped = true;
		popupSeen = false;
	}

	/**
	 * Draws the message, icon frame icon + 2 and "label: - amount" in one box. Stylus state is
	 * reset before the box is added, so the box is registered after the earlier touch state has
	 * been cleared.
	 */
	public final void drawResultBox(int icon, String label, int amount, String message) {
		fillBorderedRect(43, 60, 144, 45, 18568, 6724044);
		smallFont.drawWrapped(graphics, message, 115, 60, 140, 50, 12, 1);
		iconSet.paintFrame(graphics, icon + 2, 78, 91, 0);
		textFont.drawStringAligned(graphics, new StringBuffer().append(label).append(": - ").append(amount).toString(), 93, 89, 12, 4);
		targetPoint = -2004318072;
		resetStylus();
		addRegion(43, 60, 144, 45, 2, 0);
	}

	/**
	 * Screen 10, the room: the walking view over screen 7, which runs the clock and draws the
	 * background that loadLevelStep painted the room into. The first update after entry opens loader
	 * 11 for level locationToLoad; waiting for the update lets a caller set introShown after
	 * replaceScreen(10), as updateGameplay does at 6:00, before the loader's entry reads it. Every
	 * update lays out the actors, which also walks the player by the keys and, on confirm next to a
	 * character or a zone (actionData), makes the player's actor open screen 12. On top, the room
	 * acts on what the screens above it left: a door, an exit, a new rank, the end of the game, and
	 * '*' for the phone menu.
	 */
	private final void handleRoom(int event, int level, int[] args) {
		if (event == FN_UPDATE) {
			// The clock runs only while the room passes its update down.
			dispatchScreen(level - 1, screenStack[level - 1], FN_UPDATE, args);
			if (level == stackTop) {
				if (levelPending) {
					levelPending = false;
					pushScreen(11);
					return;
				}
				if (travelPending) {
					// keepSpawnPoint keeps the door's cell instead of the level's own spawn point.
					travelPending = false;
					locationToLoad = travelLocation;
					spawnX = travelX;
					spawnY = travelY;
					keepSpawnPoint = true;
					pushScreen(11);
					return;
				}
				if (exitToMap) {
					// The map counts its travel times from the location being left.
					exitToMap = false;
					startLocation = currentLocation;
					replaceScreen(29, true, args);
					return;
				}
				// handlePromotion clears promotionPending when it closes.
				if (promotionPending) {
					pushScreen(30);
					return;
				}
				// Set by the end-of-game choice once the ending has been shown.
				if (exitAfterDraw) {
					exitAfterDraw = false;
					pushScreen(40);
					return;
				}
				if ((keyState & ~prevKeys & 0x800) != 0) {
					pushScreen(14);
					return;
				}
			}
			layoutSprites();
		} else if (event == FN_RENDER) {
			dispatchScreen(level - 1, screenStack[level - 1], FN_RENDER, args);
			Sprite.tickAll();
			Sprite.paintLayer(graphics, 0);
			if (level == stackTop) {
				resetStylus();
				if (actionData != null) {
					drawActionPanel(graphics, 0);
				}
				drawOverlay(hudFont);
				if (popupShown) {
					// A prompt from showPopup stays up for popupTimer ms with the clock
					// stopped (clockStopped); then play goes on.
					fillBorderedRect(43, 60, 144, 45, 18568, 6724044);
					smallFont.drawWrapped(graphics, popupText, 115, 60, 140, 50, 12, 1);
					popupTimer -= frameDelta;
					if (popupTimer <= 0) {
						popupShown = false;
						clockStopped = false;
					}
				}
				// Added last, so the panel's regions win; handleTouch runs a press command only for
				// this exact full-screen region, and command 23 walks to the touched cell.
				addRegionFull(0, 0, 240, 298, 23, 0, 0, 0);
			}
		} else if (event == FN_INIT) {
			levelPending = true;
		}
	}

	/**
	 * Drives the location map: the cursor follows neighbour links from locationLinks, the route box
	 * shows the target's name and travel minutes, confirming a location replaces this screen with
	 * screen 10, and another key pushes screen 14.
	 */
	private final void handleLocationMap(int event, int level, int[] args) {
		if (event == FN_UPDATE) {
			dispatchScreen(level - 1, screenStack[level - 1], FN_UPDATE, args);
			if (level == stackTop) {
				int i = targetIndex;
				// The cursor moves by location id, and the new id is mapped back to a table index.
				targetIndex = findLocationIndex(nextLocation(mapLocationIds[targetIndex]));
				if (targetIndex != i) {
					routeChanged = true;
				}
				if (routeChanged && targetIndex != -1) {
					// locationCoords packs x in the high byte and y in the low byte. The minutes are
					// the grid distance divided by 3, so going from (10,30) to (40,10) gives 30 +
					// 20 = 50 and then 16 minutes.
					int dx = (locationCoords[targetIndex] >> 8 & 0xFF) - (locationCoords[minimapLocation] >> 8 & 0xFF);
					int dy = (locationCoords[targetIndex] & 0xFF) - (locationCoords[minimapLocation] & 0xFF);
					int dist = Math.abs(dx) + Math.abs(dy);
					travelMinutes = dist / 3;
					routeText = new StringBuffer().append(locationNames[targetIndex]).append("|").append(travelMinutes).append(" min").toString();
					if (routeChanged) {
						routeChanged = false;
						mapDirty = true;
					}
				}
				// Confirming stores the chosen location id in locationToLoad and passes travelMinutes to
				// advanceClock before leaving the map.
				if ((targetIndex != -1) && ((keyState & ~prevKeys & 0x208020) != 0)) {
					locationToLoad = mapLocationIds[targetIndex];
					advanceClock(0, 0, travelMinutes);
					replaceScreen(10, true, args);
					return;
				}
				if ((keyState & ~prevKeys & 0x4800) != 0) {
					openScreen(14, args);
					mapDirty = true;
					return;
				}
			}
		} else if (event == FN_RESUME) {
			mapDirty = true;
			return;
		} else if (event == FN_RENDER) {
			resetStylus();
			frameCount++;
			mapDirty = true;
			graphics.setClip(0, 0, 240, 298);
			graphics.drawImage(backgroundImage, 0, 0, 20);
			if (!mapDirty) {
				soundOn = false;
			}
			for (int i = 0; i < 6; i++) {
				// the selected icon blinks
				if (i != targetIndex || (frameCount & 0x1) != 0) {
					graphics.drawImage(mapIcons[i], iconPositions[i * 2], iconPositions[i * 2 + 1], 0);
				}
				// Each icon gets a touch box 36 pixels square starting 4 pixels up and left of it,
				// and the fixed rectangles below are extra touch areas for the same six indices.
				addRegionFull(iconPositions[i * 2] - 4, iconPositions[i * 2 + 1] - 4, 36, 36, 24, i, 25, i);
			}
			addRegionFull(165, 254, 47, 16, 24, 0, 25, 0);
			addRegionFull(170, 154, 61, 30, 24, 1, 25, 1);
			addRegionFull(98, 62, 61, 30, 24, 2, 25, 2);
			addRegionFull(11, 76, 61, 30, 24, 3, 25, 3);
			addRegionFull(11, 154, 61, 30, 24, 4, 25, 4);
			addRegionFull(19, 263, 50, 30, 24, 5, 25, 5);
			Sprite spr = hudFont;
			drawOverlay(spr, true, true, true, true);
			if (targetIndex != -1) {
				if (mapDirty) {
					if (routeText == null) {
						routeText = "";
					}
					fillBorderedRect(1, 1, 239, 31, 18568, 6724044);
					smallFont.drawStringAligned(graphics, routeText, 50, 16, 12, 1);
					addRegion(1, 1, 239, 31, 2, 0);
				}
				drawOverlay(spr, true, false, true, true);
				drawSoftKeys(spr, -1, 0);
			} else {
				drawOverlay(spr, true, true, true, true);
			}
			mapDirty = false;
			return;
		} else if (event == FN_INIT) {
			// Entry restarts the blink counter and puts the cursor on the start location's entry;
			// routeChanged forces the route text to be built on the first update.
			frameCount = 0;
			if (locationSoundOn) {
				triggerSound(20, true);
			}
			targetIndex = findLocationIndex(startLocation);
			routeChanged = true;
			return;
		} else if (event == FN_DISPOSE) {
			// Clears the per-visit map data; loadLocations must run again before the map is shown next
			// time.
			itemAmounts = null;
			routeText = null;
			mapIcons = null;
			clockStopped = false;
			miniGameRandom = null;
		}
	}

	/**
	 * Loads the location table from resource 17, one step per update. Step 0 reads the count and
	 * allocates the arrays, steps 1 to itemCount each read one 11-byte record, and the last step
	 * loads six icons and replaces this screen with screen 9.
	 */
	private final void loadLocations(int event, int level, int[] args) {
		if (event == FN_UPDATE) {
			if (loadStep != -1) {
				if (loadStep == 0) {
					clockStopped = true;
					drawSplash(0, 0, 0);
					retainResource(17);
					reloadResources();
					loadData = getResourceBytes(17);
					readPos = 0;
					// The first byte of the resource gives the number of records, and it sizes all
					// four parallel arrays.
					itemCount = loadData[readPos++];
					mapLocationIds = new byte[itemCount];
					itemAmounts = new int[itemCount];
					locationCoords = new short[itemCount];
					locationNames = new String[itemCount];
					targetIndex = -1;
					mapDirty = true;
				} else if (loadStep >= 1 && loadStep <= itemCount) {
					int index = loadStep - 1;
					mapLocationIds[index] = loadData[readPos++];

					// Each record holds a 1-byte id, a 4-byte name index whose low 16 bits select
					// from rawStrings, a 4-byte amount and a 2-byte packed position.
					int nameIndex = readU32(loadData, readPos);
					readPos += 4;
					locationNames[index] = rawStrings[nameIndex & 0xffff];
					itemAmounts[index] = readU32(loadData, readPos);
					readPos += 4;
					locationCoords[index] = (short) readU16(loadData, readPos);
					readPos += 2;
					// The record that matches startLocation becomes the origin for the distances
					// shown on the map.
					if (mapLocationIds[index] == startLocation) {
						minimapLocation = index;
					}
				} else {
					config.setSequence(0);
					mapIcons = new Image[6];
					mapIcons[0] = loadImage(8392376);
					mapIcons[1] = loadImage(8392664);
					mapIcons[2] = loadImage(8392980);
					mapIcons[3] = loadImage(8393272);
					mapIcons[4] = loadImage(8393556);
					mapIcons[5] = loadImage(8393860);
					int index = 0;
					clearKeys();
					replaceScreen(9, true, args);
				}
			}
			loadStep++;
			return;
		} else if (event == FN_RENDER) {
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, 240, 298);
			graphics.setColor(4812199);
			// With 6 records the steps run 0 to 7, so progress is drawn out of 8; itemCount is set
			// to 6 on entry so the bar has a total before the real count is read.
			drawProgress(loadStep + 1, itemCount + 2, getStringResource(37), 70, 164);
			return;
		} else if (event == FN_INIT) {
			releaseObjects();
			// Starting at -1 makes the first update an idle frame, and loadStep only reaches 0
			// after it.
			loadStep = -1;
			itemCount = 6;
			if (startLocation == 1) {
				startLocation = 0;
				return;
			}
		} else if (event == FN_DISPOSE) {
			closeResourceStreams();
		}
	}

	/**
	 * Shows the score summary while the player sprite plays sequence 20, and the confirm key moves
	 * on to screen 23.
	 */
	private final void handlePromotion(int event, int level, int[] args) {
		if (event == FN_UPDATE) {
			if (level == stackTop) {
				promotionShown = true;
				if ((keyState & ~prevKeys & 0x8020) != 0) {
					replaceScreen(23, true, args);
					return;
				}
			}
		} else if (event == FN_RESUME) {
			needsRedraw = true;
			return;
		} else if (event == FN_RENDER) {
			if (level == stackTop) {
				resetStylus();
				graphics.setClip(0, 0, 240, 298);
				graphics.setColor(4812199);
				graphics.fillRect(0, 0, 240, 298);
				Actor.actors[Actor.playerIndex].activeSprite.advance();
				smallFont.drawStringAligned(graphics, getStringResource(393236), 120, 104, 12, 1);
				// The second line's resource is offset by scores[4] / 12, so a value of 30 selects
				// the entry two past 393236.
				smallFont.drawStringAligned(graphics, getStringResource(393236 + scores[4] / 12), 120, 135, 0x00, 1);
				int t = 0;
				int y = 158;
				// Copies bestScores into scores[0..3] before drawing each row with its label, icon
				// frame 2 + t and value, with rows 20 pixels apart starting at y 158.
				while (t < 4) {
					scores[t] = bestScores[t];
					smallFont.drawStringAligned(graphics, new StringBuffer().append(dialogTexts[0 + t]).append(":").toString(), 67, y, 0, 4);
					iconSet.paintFrame(graphics, 2 + t, 122, y + 2, 0);
					smallFont.drawStringAligned(graphics, new StringBuffer().append("").append(scores[t]).toString(), 182, y, 0, 8);
					t++;
					y += 20;
				}
				drawSoftKeys(smallFont, -1, 0);
				return;
			}
		} else if (event == FN_INIT) {
			// Entry switches the player to sprite 1 at (63,162), and event 3 restores sprite 0 and
			// clears promotionPending and promotionShown.
			Actor.actors[Actor.playerIndex].selectSprite(1);
			Actor.actors[Actor.playerIndex].activeSprite.setPosition(63, 162);
			Actor.actors[Actor.playerIndex].activeSprite.setSequence(20);
			return;
		} else if (event == FN_DISPOSE) {
			Actor.actors[Actor.playerIndex].selectSprite(0);
			promotionPending = false;
			promotionShown = false;
		}
	}

	private static int highlightedStat;

	private final void drawOverlay(Sprite font) {
		this.drawOverlay(font, true, true, true, true);
	}

	public final void drawOverlay(Sprite font, boolean showClock, boolean showDate, boolean showMoney, boolean showSmsIndicator) {
		Graphics g = this.graphics;
		// The clock uses the 12-hour HOUR and MINUTE fields. The AM/PM icon frame is chosen from
		// AM_PM, whose value 0 means AM, with a different frame pair for hudFont and
		// smallFont.
		if (showClock && this.clockVisible) {
			font.drawString(g, this.padNumber(this.getField(0L, 10), 2), 208, 12, 6, 24);
			font.drawStringAligned(g, ":", 210, 12, 6, 24);
			font.drawString(g, this.padNumber(this.getField(0L, 12), 2), 222, 12, 6, 24);
			int iconFrame = 0;
			if (font == this.hudFont) {
				if (this.getField(0L, 9) == 0) {
					iconFrame = 19;
				} else {
					iconFrame = 20;
				}
			} else if (font == this.smallFont) {
				if (this.getField(0L, 9) == 0) {
					iconFrame = 17;
				} else {
					iconFrame = 18;
				}
			}
			this.iconSet.paintFrame(g, iconFrame, 222, 12, 0);
		}
		if (showDate) {
			System.out.println(new StringBuffer().append("in Display date").append(this.soundOn).toString());
			// The date is drawn only while soundOn is false.
			if (!this.soundOn) {
				font.drawStringAligned(g, this.dayNames[this.getField(0L, 7) - 1], 2, 12, 0, 20);
				font.drawStringAligned(g, this.formatMonthDay(0L), 2, 25, 0, 20);
			}
		}
		if (showMoney && this.clockVisible) {
			this.iconSet.paintFrame(g, 13, 197, 25, 0);
			font.drawStringAligned(g, this.padNumber(this.coinTotal), 230, 24, 0, 24);
		}
		// The SMS indicator is drawn only when not active and not on screen 3. Screen 9 always shows
		// sequence 0.
		if (showSmsIndicator && !this.active) {
			if (this.screenStack[this.stackTop] != 3) {
				if (this.screenStack[this.stackTop] != 9) {
					if (Actor.actors[Actor.playerIndex].activeSprite == Actor.actors[Actor.playerIndex].sideSprite
						|| this.blocked) {
						this.smsIndicator.setSequence(0);
					} else if (this.countUnreadSms() != 0 && this.smsIndicator.sequence == 0
						&& !this.flashing3) {
						this.smsIndicator.setSequence(1);
						this.triggerSound(22, true);
					} else if (this.countUnreadSms() == 0 && this.smsIndicator.sequence == 1) {
						this.smsIndicator.setSequence(0);
					}
				} else {
					this.smsIndicator.setSequence(0);
				}
				// Painted and advanced on every call, so the current sequence animates once per
				// overlay draw.
				this.smsIndicator.paint(this.graphics);
				this.smsIndicator.advance();
			}
		}
	}

	private final void drawSideBar(int x) {
		this.graphics.setColor(18568);
		// Two discs at the top and bottom cap a filled column between them, with two rule lines
		// near each end.
		this.graphics.fillArc(x, 26, 20, 20, 0, 0x168);
		this.graphics.fillArc(x, 156, 20, 20, 0, 0x168);
		this.graphics.drawRect(x, 36, 19, 130);
		this.graphics.setColor(6724044);
		this.graphics.fillRect(x + 1, 37, 18, 129);
		this.graphics.setColor(4812199);
		this.graphics.drawLine(x + 2, 33, x + 20 - 3, 33);
		this.graphics.drawLine(x + 1, 35, x + 20 - 2, 35);
		this.graphics.drawLine(x + 1, 0xa7, x + 20 - 2, 0xa7);
		this.graphics.drawLine(x + 2, 169, x + 20 - 3, 169);
		int y = 54;
		int i = 0;
		while (i < 5) {
			// Draws five rows 24 pixels apart from y = 54. The row equal to highlightedStat uses
			// frame highlightedStat + 2, shifted 2 pixels left, and the others use frame 8 + i.
			if (this.highlightedStat + 8 == 8 + i) {
				this.iconSet.paintFrame(this.graphics, this.highlightedStat + 2, x + 3, y, 0);
			} else {
				this.iconSet.paintFrame(this.graphics, 8 + i, x + 5, y, 0);
			}
			if (this.scores[i] == 999 && this.bestScores[i] == 999) {
				this.smallFont.drawStringAligned(this.graphics, "999", x + 10, y + 8, 0, 1);
			} else {
				this.smallFont.drawStringAligned(this.graphics, new StringBuffer().append("").append(this.scores[i]).toString(), x + 10, y + 8, 0, 1);
			}
			this.drawSoftKeys(this.smallFont, -1, -1);
			i++;
			y += 24;
		}
	}

 public static boolean suppressInput = false;

 private final void dispatchDialog(int phase, int index, int[] args) {
  switch (phase) {
   case FN_UPDATE:
    // Ignores frames where no new key went down, so a held key does not retrigger navigate.
    if ((keyState & (prevKeys ^ 0xffffffff)) == 0) {
     break;
    }
    // Clears suppressInput only for the navigate call and then restores it, so this dialog can
    // navigate even while input is otherwise suppressed.
    boolean savedSuppress = suppressInput;
    suppressInput = false;
    int result = navigate(1);
    suppressInput = savedSuppress;
    // A result of 0 resets the stack to screen 1 and pushes screen 5 on top unless everything is
    // unlocked.
    if (result != 0) {
     break;
    }
    resetStack(1, true, args);
    if (!allUnlocked) {
     openScreen(5, args);
    }
    break;

   case FN_RENDER:
    // The backdrop depends on the screen id at stackTop - 1: id 1 draws the background image, and
    // id 14 fills white and later picks textFont instead of smallFont.
    if (screenStack[stackTop - 1] == 1) {
     graphics.drawImage(backgroundImage, 0, 0, 0);
    } else if (screenStack[stackTop - 1] == 14) {
     graphics.setColor(0xffffff);
     graphics.fillRect(0, 0, 240, 298);
    }
    String title = getStringResource(590014);
    // When the canvas is shown again, the highlight is forced to the first command.
    if (justShown) {
     selectedIndex = 0;
    }
    drawListDialog(title, commands, selectedIndex, -1, -1, -1, 0, false);
    drawSoftKeys(screenStack[stackTop - 1] == 14 ? textFont : smallFont, -1, 0);
    needsRedraw = false;
    break;

   case FN_INIT:
    selectedIndex = 0;
    drawnIndex = 0;
    highlightedRow = 0;
    needsRedraw = true;
    commands = new String[] { getStringResource(29) };
    break;

   case FN_DISPOSE:
    commands = null;
    break;
  }
 }

	private static short[] locationCoords;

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
				this.graphics.fillRect(x + 5 * i, y, 4, 4);
				--segments;
			} else {
				this.graphics.drawRect(x + 5 * i, y, 3, 3);
			}
			++i;
		}
		if (label != null) {
			this.smallFont.drawStringAligned(this.graphics, new StringBuffer().append(label).append(": ").append(filled).append("%").toString(), x, y + 12, 12, 4);
		}
	}

	/**
	 * Draws the outer rounded rectangle and then the inner colour inset 3 pixels on every side
	 * with a slightly smaller corner arc, which leaves a 3-pixel border.
	 */
	public final void fillBorderedRect(int x, int y, int w, int h, int outlineColor, int innerColor) {
		this.graphics.setColor(outlineColor);
		this.graphics.fillRoundRect(x, y, w, h, 19, 19);
		this.graphics.setColor(innerColor);
		int i = 3;
		this.graphics.fillRoundRect(x + 3, y + 3, w - i * 2, h - i * 2, 16, 16);
	}

    public static final int countUnreadSms() {
        int count = 0;
        for (int i = 0; i < entryCount; i++) {
            if (entryData[i][0] == 0) {
                count++;
            }
        }
        return count;
    }

	
	private static final void fillWallStrip(Graphics gr, int color, int x, int y, int span, boolean rightSide) {
		// Same placement as the image surfaces in drawRoom: 2 pixels left of the corner, 6 down
		// and 64 high.
		fillColorStrip(gr, color, 64, x - 2, y + 6, span, rightSide, false);
	}

    /**
     * Walks from the last row down. Rows that handlers append during this pass land at indices at
     * or above the starting count, so they first run on the next call.
     */
    public static final void runAllEvents() {
        int n = scheduledEventCount;
        while (--n >= 0) {
            runEvent(n);
        }
    }

	// Follows the location table in the direction of the newly pressed key
	public final byte nextLocation(byte location) {
		byte next = location;
		// Only keys pressed this frame count, since bits held in prevKeys are masked out. The
		// masks are tested in order, so if two directions arrive together the earlier one wins.
		// With no new key the location comes back unchanged.
		if ((keyState & ~prevKeys) != 0) {
			if ((keyState & ~prevKeys & 0x40010) != 0) {
				next = locationLinks[location][0];
			} else if ((keyState & ~prevKeys & 0x20004) != 0) {
				next = locationLinks[location][1];
			} else if ((keyState & ~prevKeys & 0x80040) != 0) {
				next = locationLinks[location][2];
			} else if ((keyState & ~prevKeys & 0x100100) != 0) {
				next = locationLinks[location][3];
			}
		}
		return next;
	}

	/**
	 * A linear search; an id that matches no entry returns index 0, so callers land on the first
	 * location.
	 */
	private final int findLocationIndex(int id) {
		for (int i = 0; i < mapLocationIds.length; i++) {
			if (mapLocationIds[i] == id) {
				return i;
			}
		}
		return 0;
	}

    // Four-digit, zero-padded number
    private final String padNumber(int value) {
        String s;
        // Prefixes four zeros and keeps the last four characters: 42 becomes "000042" and then
        // "0042"; 12345 keeps only "2345".
        return (s = "0000" + value).substring(s.length() - 4);
    }

    /**
     * Together with the next three tables, indexed by dayCounter (0 to 3); for example, day 1
     * gives threshold 30, statObjectives 0 and slotObjectives 3.
     */
    public static byte[] breakpoints = {0, 30, 65, 125};
    public static byte[] defaultThresholds = {0, 30, 65, 125};
    public static byte[] statObjectives = {0, 0, 1, 2};
    public static byte[] slotObjectives = {0, 3, 4, 5};
    private static Sprite menuPanel2;
    private static int phase;
    public static boolean isLocked;
    private static int bannerTimer;
    private static boolean armed;
    private static boolean exitAfterDraw;
    /**
     * Handles one row of the event table. It returns at once if the table is empty or the row's
     * time has not come. Otherwise it switches on the id, with event[1] as a text or message id,
     * event[2] as a slot and event[3] on as further parameters. A handler that completes calls
     * removeTriggerAt. A handler whose condition is unmet leaves its row in place, so the next
     * poll tests it again.
     */
    public static final void runEvent(int index) {
        if (scheduledEventCount == 0) {
            return;
        }
        // keep a reference: removeTriggerAt() may move another entry into this index
        short[] event = eventData[index];
        short eventId = event[0];
        short textId = event[1];
        short slot = event[2];
        // A row whose time is still ahead is left untouched.
        if (currentTime < eventTimes[index]) {
            return;
        }
        // While blocked is set, every id except 0 and 39 to 43 is held back; the listed ids fall
        // through and run as usual.
        switch (eventId) {
            default:
            if (blocked) {
                return;
            }
            break;
            case 0:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                break;
        }
        switch (eventId) {
            case 0:
                // event[3] is a step index into messageThresholds. The byte at that step is the threshold
                // that both the slot's progress and the stat mapped to the slot must reach while
                // the slot is awaited. On success the row queues message `step` and re-arms itself
                // immediately for step + 1. The chain stops after the last step of messageThresholds.
                short step = event[3];
                byte requiredProgress = messageThresholds[step];
                int read = friendshipLevels[slot];
                if (read >= requiredProgress && scores[slotRoles[slot]] >= requiredProgress && isAwaiting(slot)) {
                    removeTriggerAt(index);
                    queueSimpleEvent(step, slot);
                    if (step < messageThresholds.length - 1) {
                        // The {-2, slot, step + 1} layout puts the next step back in column 3,
                        // where this case reads it.
                        scheduleEvent(0, currentTime, new short[] {-2, slot, (short) (step + 1)});
                    }
                }
                break;
            case 2:
                // Waits until no unread entries remain, then marks objective 0 and shows textId
                // unless it is -1.
                if (countUnreadSms() == 0) {
                    removeTriggerAt(index);
                    doneFlags[0] = 1;
                    if (textId != -1) {
                        showPopup(textId & 0xFFFF);
                    }
                }
                break;
            case 3:
                if (countUnreadSms() == 0) {
                    removeTriggerAt(index);
                    // Fourteen ones are passed as the data for the new entry or scheduled message.
                    short[] fill = new short[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                    // Texts with at least two characters of code 92 become a stored entry through
                    // addSmsEntry; others are scheduled as a message.
                    if (instance.countChar(Engine.getText(textId), 92) >= 2) {
                        Engine.addSmsEntry(textId, firstSlot, textId, -1, fill);
                    }
                    else {
                        Engine.addSmsWithParams(textId, firstSlot, fill);
                    }
                    // Chains to the next text id (textId + 1) until id 216 is reached, so
                    // consecutive texts are released one at a time, each after the unread count
                    // drops to zero.
                    if (textId < 216) {
                        Engine.scheduleEvent(3, Engine.currentTime, (new short[] {(short) (textId + 1), firstSlot}));
                    }
                }
                break;
            case 5:
                // This row never removes itself. Every poll with no unread entries sets storyGates[2],
                // which lifts the 94 cap in setFriendship, and adds 1 to the progress of each slot 1
                // to 8, until 125 is reached.
                if (countUnreadSms() == 0) {
                    Engine.storyGates[2] = 1;
                    for (int a = 1; a < 9; a++) {
                        Engine.setFriendship(a, Engine.friendshipLevels[a] + 1);
                    }
                }
                break;
            case 6:
                // Fires once, when due, passing its text and slot straight to addSms.
                removeTriggerAt(index);
                Engine.addSms(textId, slot);
                break;
            case 7:
                removeTriggerAt(index);
                // Raises the sprite flag, queues the message and sets actionData (a talk) before
                // putting the player actor into state 3.
                setSpritesFlag(true);
                queueSimpleEvent(textId, slot);
                Engine.actionData = (new byte[] {0, 0, 0});
                Actor.actors[Actor.playerIndex].setState(3);
                break;
            case 8:
                // A recurring check that is never removed: event[3] holds the next progress
                // milestone, and the loop edits that value in place in the stored row. Once
                // scores[4] reaches it, a promotion is requested and the milestone is raised past the
                // current score in steps of 14 while the average is 96..106, 15 at 110 or more,
                // and 12 otherwise (107..109 included). For example, average 50 with milestone 40
                // gives 52 after one step. Every step is positive, so the loop always ends.
                if (scores[4] >= event[3]) {
                    Engine.promotionPending = true;
                    while (scores[4] - event[3] >= 0) {
                        if (scores[4] >= 96 && scores[4] < 107) {
                            event[3] += 14;
                        }
                        else {
                            event[3] +=  (scores[4] >= 110 ? 15 : 12);
                        }
                    }
                }
                break;
            case 9:
                removeTriggerAt(index);
                // The text id is offset by dayCounter; the new entry is appended, so its index is
                // entryCount - 1, which id 10 then watches.
                Engine.addSmsEntry(524314 + Engine.dayCounter - 1, Engine.firstSlot, 524316, -1, null);
                Engine.scheduleEvent(10, Engine.currentTime, (new short[] {-2, -1, (short) (Engine.entryCount - 1)}));
                break;
            case 10:
                // Waits until the player has made a choice on the entry, then hands the choice to
                // id 11 in column 3.
                short choice = Engine.entryData[event[3]][2];
                if (choice != -1) {
                    removeTriggerAt(index);
                    Engine.scheduleEvent(11, Engine.currentTime, (new short[] {-1, -1, choice}));
                }
                break;
            case 11:
                removeTriggerAt(index);
                int choiceTextId;
                if (Engine.dayCounter == 3) {
                    // Because + binds tighter than &, the sum is computed first and then masked to
                    // its low 16 bits; day 3 uses a different base text id.
                    choiceTextId = 524321 + event[3] & 65535;
                }
                else {
                    choiceTextId = 524317 + event[3] & 65535;
                }
                // The message is windowed by the day's statObjectives value and carries the day's
                // breakpoint as data.
                Engine.replaceThreadSms(choiceTextId, Engine.firstSlot, statObjectives[Engine.dayCounter], (new short[] {
                                        breakpoints[Engine.dayCounter]}));
                // Arms the banner and restarts its timer from zero.
                Engine.armed = true;
                Engine.bannerTimer = 0;
                // Id 12 gets the choice in column 3 and uses it as the stat index to test.
                Engine.scheduleEvent(12, Engine.currentTime, (new short[] {-1, -1, event[3]}));
                // Six reminders follow, at successive timeAt offsets. Each row is {30, text, -1,
                // objective index, choice, breakpoint}, so id 30 reads the objective index from
                // column 3 and forwards the choice and breakpoint as data. They stay silent once
                // doneFlags for that index is set.
                Engine.scheduleEvent(30, Engine.timeAt(0, 12, 0), (new short[] {
                                        37, -1, statObjectives[Engine.dayCounter],
                                        event[3],
                                        breakpoints[Engine.dayCounter]}));
                Engine.scheduleEvent(30, Engine.timeAt(1, 0, 0), (new short[] {
                                        37, -1, statObjectives[Engine.dayCounter],
                                        event[3],
                                        breakpoints[Engine.dayCounter]}));
                Engine.scheduleEvent(30, Engine.timeAt(1, 12, 0), (new short[] {
                                        38, -1, statObjectives[Engine.dayCounter],
                                        event[3],
                                        breakpoints[Engine.dayCounter]}));
                Engine.scheduleEvent(30, Engine.timeAt(2, 0, 0), (new short[] {
                                        38, -1, statObjectives[Engine.dayCounter],
                                        event[3],
                                        breakpoints[Engine.dayCounter]}));
                Engine.scheduleEvent(30, Engine.timeAt(2, 12, 0), (new short[] {
                                        39, -1, statObjectives[Engine.dayCounter],
                                        event[3],
                                        breakpoints[Engine.dayCounter]}));
                Engine.scheduleEvent(30, Engine.timeAt(3, 0, 0), (new short[] {
                                        39, -1, statObjectives[Engine.dayCounter],
                                        event[3],
                                        breakpoints[Engine.dayCounter]}));
                // Id 31 only removes itself when its time arrives.
                Engine.scheduleEvent(31, Engine.timeAt(4, 0, 0), (new short[] {43, -1, statObjectives[Engine.dayCounter]}));
                break;
            case 12:
                short second = event[3];
                // The stat chosen in id 11 must reach the day's threshold; the slot whose role
                // matches that stat then becomes activeSlot.
                if (scores[second] >= defaultThresholds[Engine.dayCounter]) {
                    removeTriggerAt(index);
                    Engine.activeSlot = (byte) findSlot(second);
                    // Marking this objective makes the reminders scheduled by id 11 drop
                    // themselves without output.
                    Engine.doneFlags[statObjectives[Engine.dayCounter]] = 1;
                    if (524328 + Engine.dayCounter - 1 != -1) {
                        Engine.showPopup(524328 + Engine.dayCounter - 1 & 0xFFFF);
                    }
                    if (Engine.eventFlagsD[Engine.activeSlot] != 1) {
                        Engine.eventFlagsD[Engine.activeSlot] = 1;
                        Engine.queueSimpleEvent(524450 + Engine.activeSlot - 1, Engine.activeSlot);
                        Engine.queueSimpleEvent(524475, Engine.activeSlot);
                    }
                    // Schedules the follow-up message for the chosen slot, windowed by the day's
                    // slotObjectives, then queues id 14 to watch that slot's progress, along with a
                    // second set of reminders on the slotObjectives objective and a closing id 31.
                    Engine.replaceThreadSms(524332 + Engine.dayCounter - 1, Engine.firstSlot, slotObjectives[Engine.dayCounter], (new short[] {
                                        Engine.activeSlot,
                                        Engine.activeSlot, Engine.activeSlot,
                                        defaultThresholds[Engine.dayCounter],
                                        Engine.activeSlot}));
                    Engine.scheduleEvent(14, Engine.currentTime, (new short[] {-1, -1, Engine.activeSlot}));
                    Engine.scheduleEvent(30, Engine.timeAt(0, 12, 0), (new short[] {
                                        47, -1, slotObjectives[Engine.dayCounter],
                                        Engine.activeSlot,
                                        defaultThresholds[Engine.dayCounter]}));
                    Engine.scheduleEvent(30, Engine.timeAt(1, 0, 0), (new short[] {
                                        47, -1, slotObjectives[Engine.dayCounter],
                                        Engine.activeSlot,
                                        defaultThresholds[Engine.dayCounter]}));
                    Engine.scheduleEvent(30, Engine.timeAt(1, 12, 0), (new short[] {
                                        48, -1, slotObjectives[Engine.dayCounter],
                                        Engine.activeSlot,
                                        defaultThresholds[Engine.dayCounter]}));
                    Engine.scheduleEvent(30, Engine.timeAt(2, 0, 0), (new short[] {
                                        48, -1, slotObjectives[Engine.dayCounter],
                                        Engine.activeSlot,
                                        defaultThresholds[Engine.dayCounter]}));
                    Engine.scheduleEvent(30, Engine.timeAt(2, 12, 0), (new short[] {
                                        49, -1, slotObjectives[Engine.dayCounter],
                                        Engine.activeSlot,
                                        defaultThresholds[Engine.dayCounter]}));
                    Engine.scheduleEvent(30, Engine.timeAt(3, 0, 0), (new short[] {
                                        49, -1, slotObjectives[Engine.dayCounter],
                                        Engine.activeSlot,
                                        defaultThresholds[Engine.dayCounter]}));
                    Engine.scheduleEvent(31, Engine.timeAt(4, 0, 0), (new short[] {51, -1, slotObjectives[Engine.dayCounter]}));
                }
                break;
            case 14:
                short watchedSlot = event[3];
                // Needs the slot's progress at the day's threshold and no unread entries; it then
                // closes the day's slot objective and resets the miss counter and column index
                // used by id 24.
                if (friendshipLevels[watchedSlot] >= defaultThresholds[Engine.dayCounter] && countUnreadSms() == 0) {
                    removeTriggerAt(index);
                    Engine.doneFlags[slotObjectives[Engine.dayCounter]] = 1;
                    Engine.showPopup(50);
                    Engine.failCount = 0;
                    Engine.colIndex = 0;
                    // Schedules id 26 only on days 0 to 2, since the per-day tables end at index
                    // 3.
                    if (Engine.dayCounter < 3) {
                        Engine.scheduleEvent(26, Engine.timeAt(0, 0, 2), (new short[] {-1, -1}));
                    }
                }
                break;
            case 17:
                removeTriggerAt(index);
                // event[2] carries the slot that id 22 passed in.
                Engine.replaceThreadSms(524341, slot, 6, null);
                Engine.scheduleEvent(18, Engine.currentTime, (new short[] {-1, -1}));
                break;
            case 18:
                // Completes when stats 0 to 3 are all at least 45 and nothing is unread; it then
                // advances dayCounter and restarts the cycle through id 9.
                if (scores[1] >= 45 && scores[3] >= 45 && scores[2] >= 45 && scores[0] >= 45 && countUnreadSms() == 0) {
                    removeTriggerAt(index);
                    Engine.doneFlags[6] = 1;
                    Engine.showPopup(54);
                    Engine.storyGates[1] = 1;
                    Engine.dayCounter++;
                    Engine.scheduleEvent(9, Engine.timeAt(0, 0, 10), (new short[] {-1, -1}));
                }
                break;
            case 19:
                removeTriggerAt(index);
                Engine.replaceThreadSms(524343, slot, 7, null);
                Engine.scheduleEvent(20, Engine.currentTime, (new short[] {-1, -1}));
                break;
            case 20:
                boolean allReached = true;
                // Completes only when every slot 1 to 8 has progress of at least 48.
                for (int a2 = 1; a2 < 9; a2++) {
                    if (Engine.friendshipLevels[a2] < 48) {
                        allReached = false;
                        break;
                    }
                }
                if (allReached && countUnreadSms() == 0) {
                    removeTriggerAt(index);
                    Engine.doneFlags[7] = 1;
                    Engine.showPopup(56);
                    Engine.storyGates[2] = 1;
                    Engine.dayCounter++;
                    Engine.scheduleEvent(9, Engine.timeAt(0, 0, 10), (new short[] {-1, -1}));
                }
                break;
            case 21:
                removeTriggerAt(index);
                // Day 1 and later days use different base text ids, offset by activeSlot.
                int smsTextId = (dayCounter == 1 ? 524402 : 524426) + activeSlot - 1;
                Engine.addSmsEntry(smsTextId, activeSlot, 524409, -1, null);
                Engine.scheduleEvent(22, Engine.currentTime, (new short[] {-2, -1, (short) (Engine.entryCount - 1)}));
                break;
            case 22:
                // After a choice, picks one of two text bases by choice and day, fires it for
                // activeSlot and lowers that slot's progress by 20 (setFriendship stops it at 0). Id
                // 17 or 19 follows on day 1 or day 2.
                short choice2 = Engine.entryData[event[3]][2];
                if (choice2 != -1) {
                    removeTriggerAt(index);
                    int target;
                    switch (dayCounter) {
                        case 1:
                            target = choice2 == 0 ? 524410 : 524418;
                            break;
                        default:
                            target = choice2 == 0 ? 524434 : 524442;
                            break;
                    }
                    Engine.addSms(target + Engine.activeSlot - 1, Engine.activeSlot);
                    Engine.setFriendship(Engine.activeSlot, Engine.friendshipLevels[Engine.activeSlot] - 20);
                    if (Engine.dayCounter == 1) {
                        Engine.scheduleEvent(17, Engine.currentTime, (new short[] {-1, Engine.activeSlot}));
                    }
                    else if (Engine.dayCounter == 2) {
                        Engine.scheduleEvent(19, Engine.currentTime, (new short[] {-1, Engine.activeSlot}));
                    }
                }
                break;
            case 23:
                removeTriggerAt(index);
                // Schedules text id event[3] + 1 for activeSlot, with column 8 (the required
                // score) as data.
                Engine.addSmsWithParams(event[3] + 1, Engine.activeSlot, (new short[] {event[8]}));
                break;
            case 24:
                // Columns used here: 3 base text id, 4 stat index, 5 window and objective index, 6
                // location, 7 extra parameter, 8 required score. Being at the location flags the
                // active slot's actor with 256 on every poll.
                if (Engine.currentLocation == event[6]) {
                    Actor.actors[Engine.activeSlot].setFlag(256, true);
                }
                // First miss path: still awaiting later than toMillis(0,0,30) after the due time.
                // This check comes first, so the toMillis(0,5,0) path below runs only when the
                // cursor slot is not being awaited.
                if (Engine.currentTime > Engine.eventTimes[index] + toMillis(0, 0, 30) && Engine.isAwaitingCursor()) {
                    removeTriggerAt(index);
                    ++Engine.failCount;
                    // After two misses, unless colIndex is already 2, the attempt is dropped:
                    // colIndex advances, the miss count resets and id 26 is scheduled one
                    // dateOffset step later. Otherwise the attempt is retried.
                    if (Engine.failCount >= 2 && Engine.colIndex != 2) {
                        ++Engine.colIndex;
                        Engine.failCount = 0;
                        Engine.scheduleEvent(26, Engine.dateOffset(0, 1), (new short[] {-1, -1}));
                    }
                    else {
                        // The retry queues text event[3] + 5. The 64-bit dateTimeAt value is split
                        // into four 16-bit shorts, highest first, and followed by a required score
                        // raised to the current stat plus 10 and by dayOfWeek. Id 25 then re-arms
                        // the attempt with the same columns and the new target.
                        Engine.queueTimedEvent(event[3] + 5, Engine.activeSlot,
                            event[5], (new short[] {
                                (short) (Engine.dateTimeAt(1, 18, 0) >>> 48 & 65535L),
                                (short) (Engine.dateTimeAt(1, 18, 0) >>> 32 & 65535L),
                                (short) (Engine.dateTimeAt(1, 18, 0) >>> 16 & 65535L),
                                (short) (Engine.dateTimeAt(1, 18, 0) & 65535L),
                                (short) (Engine.scores[event[4]] + 10),
                                Engine.dayOfWeek()}));
                        Engine.scheduleEvent(25, Engine.currentTime, (new short[] {
                                                    -1, -1,
                                                        event[3], event[4], event[5],
                                                        event[6],
                                                        event[7], (short) (Engine.scores[event[4]] + 10)}));
                    }
                }
                else if (Engine.currentTime > Engine.eventTimes[index] + toMillis(0, 5, 0)) {
                    removeTriggerAt(index);
                    ++Engine.failCount;
                    if (Engine.failCount >= 2 && Engine.colIndex != 2) {
                        ++Engine.colIndex;
                        Engine.failCount = 0;
                        Engine.scheduleEvent(26, Engine.dateOffset(0, 1), (new short[] {-1, -1}));
                    }
                    else {
                        // The timeout branch schedules text event[3] + 4 instead of queuing it,
                        // with the same packed data and the same re-arm through id 25.
                        Engine.replaceThreadSms(event[3] + 4, Engine.activeSlot,
                            event[5], (new short[] {
                                (short) (Engine.dateTimeAt(1, 18, 0) >>> 48 & 65535L),
                                (short) (Engine.dateTimeAt(1, 18, 0) >>> 32 & 65535L),
                                (short) (Engine.dateTimeAt(1, 18, 0) >>> 16 & 65535L),
                                (short) (Engine.dateTimeAt(1, 18, 0) & 65535L),
                                (short) (Engine.scores[event[4]] + 10),
                                Engine.dayOfWeek()}));
                        Engine.scheduleEvent(25, Engine.currentTime, (new short[] {
                                                    -1, -1,
                                                        event[3], event[4], event[5],
                                                        event[6],
                                                        event[7], (short) (Engine.scores[event[4]] + 10)}));
                    }
                }
                else if (Engine.currentLocation == event[6] && Engine.isAwaitingCursor()) {
                    removeTriggerAt(index);
                    // Success needs the stat to reach the required score. It marks the objective,
                    // queues the +2 text and message 524345 with column 7, schedules text +6
                    // through id 27 and sets isLocked.
                    if (Engine.scores[event[4]] >= event[8]) {
                        Engine.doneFlags[event[5]] = 1;
                        Engine.queueSimpleEvent(event[3] + 2, Engine.activeSlot);
                        Engine.queueEvent(524345, Engine.activeSlot,
                                          new short[] {event[7]});
                        Engine.scheduleEvent(27, Engine.timeAt(0, 0, 15), (new short[] {
                                                    (short) (event[3] + 6), -1}));
                        Engine.isLocked = true;
                        // Only the first success of day 1 also schedules id 6 with text 52.
                        if (Engine.dayCounter == 1 && Engine.colIndex == 0) {
                            Engine.scheduleEvent(6, Engine.dateOffset(0, 30), (new short[] {
                                                        52, Engine.activeSlot}));
                        }
                        ++Engine.colIndex;
                        // After the third success (colIndex past 2), id 21 starts the choice step
                        // and both Actor freeze times are cleared; otherwise the miss count resets
                        // and id 26 follows.
                        if (Engine.colIndex > 2) {
                            Engine.scheduleEvent(21, Engine.dateOffset(0, 30), (new short[] {-1, -1}));
                            Actor.freezeEnd = 0L;
                            Actor.freezeStart = 0L;
                        }
                        else {
                            Engine.failCount = 0;
                            Engine.scheduleEvent(26, Engine.dateOffset(0, 1), (new short[] {-1, -1}));
                        }
                    }
                    else {
                        ++Engine.failCount;
                        if (Engine.failCount >= 2 && Engine.colIndex != 2) {
                            // Before giving up on this attempt, removes the most recent entry
                            // whose column 3 is not -1.
                            for (int a3 = Engine.entryCount - 1; a3 >= 0; --a3) {
                                if (Engine.entryData[a3][3] != -1) {
                                    Engine.removeSmsAt(a3);
                                    break;
                                }
                            }
                            ++Engine.colIndex;
                            Engine.failCount = 0;
                            Engine.scheduleEvent(26, Engine.dateOffset(0, 1), (new short[] {-1, -1}));
                        }
                        else {
                            // An arrival below the required score retries with text event[3] + 3
                            // and a target of the current stat plus 10.
                            Engine.queueTimedEvent(event[3] + 3, Engine.activeSlot,
                                event[5], (new short[] {
                                    (short) (Engine.dateTimeAt(1, 18, 0) >>> 48 & 65535L),
                                    (short) (Engine.dateTimeAt(1, 18, 0) >>> 32 & 65535L),
                                    (short) (Engine.dateTimeAt(1, 18, 0) >>> 16 & 65535L),
                                    (short) (Engine.dateTimeAt(1, 18, 0) & 65535L),
                                    (short) (Engine.scores[event[4]] + 10),
                                    Engine.dayOfWeek()}));
                            Engine.scheduleEvent(25, Engine.currentTime, (new short[] {
                                                        -1, -1,
                                                            event[3], event[4], event[5],
                                                            event[6],
                                                            event[7], (short) (Engine.scores[event[4]] + 10)}));
                        }
                    }
                }
                break;
            case 25:
                removeTriggerAt(index);
                // Re-arms the attempt as an id 24 row at dateTimeAt(1,18,0) and an id 23 row at
                // dateTimeAt(1,14,0), both carrying columns 3 to 8 unchanged, then calls
                // setFreezeWindow.
                Engine.scheduleEvent(24, Engine.dateTimeAt(1, 18, 0), (new short[] {
                                            -1, -1,
                                                event[3], event[4], event[5], event[6],
                                                event[7], event[8]}));
                Engine.scheduleEvent(23, Engine.dateTimeAt(1, 14, 0), (new short[] {
                                            -1, -1,
                                                event[3], event[4], event[5], event[6],
                                                event[7], event[8]}));
                Engine.setFreezeWindow();
                break;
            case 26:
                removeTriggerAt(index);
                Engine.scheduleStartEvents();
                break;
            case 27:
                // When the cursor slot is awaited, the text is queued. Once the row is more than
                // toMillis(0,2,0) past due, it is triggered instead. Either way the slot gains 10
                // progress.
                if (isAwaitingCursor()) {
                    removeTriggerAt(index);
                    Engine.queueSimpleEvent(textId, Engine.activeSlot);
                    Engine.setFriendship(Engine.activeSlot, Engine.friendshipLevels[Engine.activeSlot] + 10);
                }
                else if (Engine.currentTime > Engine.eventTimes[index] + toMillis(0, 2, 0)) {
                    removeTriggerAt(index);
                    Engine.addSms(textId, Engine.activeSlot);
                    Engine.setFriendship(Engine.activeSlot, Engine.friendshipLevels[Engine.activeSlot] + 10);
                }
                break;
            case 30:
                int objectiveIndex = event[3];
                // Reminders wait while screen 13 is on top, and are dropped without output if
                // their objective, in column 3, is already done; columns 4 on are forwarded as the
                // message data.
                if (screenStack[stackTop] != 13) {
                    removeTriggerAt(index);
                    if (doneFlags[objectiveIndex] == 0) {
                        short[] array = new short[event.length - 4];
                        System.arraycopy(event, 4, array, 0, array.length);
                        Engine.addSmsWithParams(textId, Engine.firstSlot, array);
                    }
                }
                break;
            case 31:
                removeTriggerAt(index);
                break;
            case 32:
                removeTriggerAt(index);
                // Starts a chain: id 33 waits until the firstSlot actor is scheduled at the current location, and a
                // reminder on objective 12 is set for dateTimeAt(1,12,0).
                Engine.replaceThreadSms(524302, Engine.firstSlot, 12, null);
                Engine.scheduleEvent(33, Engine.currentTime, (new short[] {-1, -1}));
                Engine.scheduleEvent(30, Engine.dateTimeAt(1, 12, 0), (new short[] {15, -1, 12}));
                break;
            case 33:
                if (Actor.actors[Engine.firstSlot].isScheduledAt(Engine.currentLocation)) {
                    removeTriggerAt(index);
                    doneFlags[12] = 1;
                    showPopup(16);
                }
                break;
            case 34:
                // Needs firstSlot's friendship level at 28 or more; it then closes objective 13, sets
                // storyGates[0] and moves on to id 35.
                if (friendshipLevels[Engine.firstSlot] >= 28) {
                    removeTriggerAt(index);
                    queueSimpleEvent(21, Engine.firstSlot);
                    doneFlags[13] = 1;
                    showPopup(20);
                    storyGates[0] = 1;
                    scheduleEvent(35, Engine.currentTime, (new short[] {-1, -1}));
                }
                break;
            case 35:
                // Waits until screen 12 is on top running event 13, then restarts the cycle
                // through id 9.
                if (screenStack[stackTop] == 12) {
                    if (Engine.activityId == 13) {
                        removeTriggerAt(index);
                        scheduleEvent(9, currentTime, (new short[] {-1, -1}));
                    }
                }
                break;
            case 39:
                if (isAwaiting(firstSlot)) {
                    removeTriggerAt(index);
                    // Message choice depends on whether daysLeft is exactly 40; message 524475
                    // follows in both cases.
                    queueSimpleEvent((daysLeft == 40 ? 524305 : 524306), firstSlot);
                    queueSimpleEvent(524475, firstSlot);
                }
                break;
            case 40:
                // Fires once coinTotal is below 50, adding a second message when firstSlot's
                // progress is at most 28.
                if (coinTotal < 50) {
                    removeTriggerAt(index);
                    queueSimpleEvent(524311, 0);
                    if (friendshipLevels[Engine.firstSlot] <= 28) {
                        queueSimpleEvent(524313, 0);
                    }
                }
                break;
            case 41:
                // Needs firstSlot awaited, dialogState 6 and reactionSprite at 38; id 622 needs
                // sequence 39 and uses lastSelected as the NPC.
                if (Engine.isAwaiting(Engine.firstSlot) && Engine.dialogState == 6 && Engine.reactionSprite.sequence == 38) {
                    removeTriggerAt(index);
                    Engine.queueTimedEvent(524307, Engine.firstSlot, 13, null);
                    Engine.scheduleEvent(34, Engine.currentTime, (new short[] {-1, -1}));
                }
                break;
            case 42:
                if (dialogState == 6 && reactionSprite.sequence == 39) {
                    removeTriggerAt(index);
                    queueSimpleEvent(22, lastSelected);
                }
                break;
            case 43:
                // Fires only with 12 on top, exitRequested set and the event (activityId) not among the
                // listed values.
                if (screenStack[stackTop] == 12 && Engine.activityId != 2 && Engine.activityId != 28 && Engine.activityId != 0 && Engine.activityId != 13 &&
                        Engine.activityId != 17 && Engine.activityId != 24 && Engine.activityId != 7 && Engine.activityId != 8 && Engine.activityId != 1 && exitRequested) {
                    removeTriggerAt(index);
                    queueSimpleEvent(524301, 0);
                }
                break;
            case 44:
                // Column 3 is read before the row is removed, then added to coinTotal, which is
                // capped at 9999.
                short coinAmount = event[3];
                removeTriggerAt(index);
                addSms(textId, firstSlot);
                coinTotal = (short) (coinTotal + coinAmount);
                if (coinTotal > 9999) {
                    coinTotal = 9999;
                }
                break;
            case 45:
                // Once the stat mapped to the slot reaches 30, queues the slot's two one-shot
                // messages if eventFlagsD has not yet marked them.
                if (scores[slotRoles[slot]] >= 30) {
                    removeTriggerAt(index);
                    if (eventFlagsD[slot] != 1) {
                        eventFlagsD[slot] = 1;
                        queueSimpleEvent(524450 + slot - 1, slot);
                        queueSimpleEvent(524475, slot);
                    }
                }
                break;
            case 48:
                // Prints the choice, then waits for it. Choice 1 sets exitAfterDraw. Pending
                // reminders and ids 12 and 14 are cancelled. Active entries with a set column 3
                // whose column 0 is not 2 are removed, walking down the active positions from
                // countActiveSms - 1 to 0 and removing the entry at each position. Any
                // exception from saveGame(1) is caught and ignored, so the row still completes.
                short winChoice = entryData[event[3]][2];
                System.out.println(new StringBuffer().append("Win_Game_Input:").append(winChoice).toString());
                if (winChoice != -1) {
                    removeTriggerAt(index);
                    if (winChoice == 1) {
                        exitAfterDraw = true;
                    }
                    cancelEvents(30);
                    cancelEvents(12);
                    cancelEvents(14);
                    for (int a4 = countActiveSms() - 1; a4 >= 0; --a4) {
                        int entry = getSmsIndexAt(a4);
                        if (entryData[entry][3] != -1 && entryData[entry][0] != 2) {
                            removeSmsAt(entry);
                        }
                    }
                    try {
                        saveGame(1);
                    }
                    catch (Exception ex) {}
                }
                break;
            default:
                break;
        }
    }

    public static final void removeTriggerAt(int i) {
        eventData[i] = eventData[--scheduledEventCount];
        eventTimes[i] = eventTimes[scheduledEventCount];
    }

    public static final void addSms(int msgId, int senderId) {
        addSmsEntry(msgId, senderId, -1, -1, null);
    }

    public static final void addSmsWithParams(int msgId, int senderId, short[] params) {
        addSmsEntry(msgId, senderId, -1, -1, params);
    }

    public static final void replaceThreadSms(int msgId, int senderId, int threadId, short[] params) {
        removeSmsByThread(threadId);
        addSmsEntry(msgId, senderId, -1, threadId, params);
    }

    public static final void addSmsEntry(int msgId, int senderId, int status, int threadId, short[] params) {
        if (entryCount >= 30) {
            removeSmsAt(0);
        }

        int cur = entryCount;
        int len = (params == null) ? 0 : params.length;

        smsMessages[cur] = new short[len + 2];
        if (len != 0) {
            System.arraycopy(params, 0, smsMessages[cur], 2, len);
        }

        smsMessages[cur][0] = (short) (msgId & 65535);
        smsMessages[cur][1] = (short) senderId;
        entryData[cur][0] = 0;
        entryData[cur][1] = (short) (status & 65535);
        entryData[cur][2] = -1;
        entryData[cur][3] = (short) threadId;
        smsTimes[cur] = currentTime;
        entryCount++;
    }

    public static final void removeSmsByThread(int threadId) {
        for (int i = entryCount - 1; i >= 0; i--) {
            if (entryData[i][3] != -1 && entryData[i][3] == threadId) {
                removeSmsAt(i);
            }
        }
    }

    public static final void removeSmsAt(int index) {
        for (int i = index + 1; i < entryCount; i++) {
            smsMessages[i - 1] = smsMessages[i];
            entryData[i - 1] = entryData[i];
            smsTimes[i - 1] = smsTimes[i];
        }
        entryData[entryCount - 1] = new short[4];
        entryCount--;
    }

    public static final int getSmsIndexAt(int index) {
        int visibleCount = 0;
        for (int i = entryCount - 1; i >= 0; i--) {
            if (entryData[i][3] != -1) {
                if (visibleCount == index) {
                    return i;
                }
                visibleCount++;
            }
        }
        return visibleCount;
    }

    public static final int countActiveSms() {
        int count = 0;
        for (int i = 0; i < entryCount; i++) {
            if (entryData[i][3] != -1) {
                count++;
            }
        }
        return count;
    }

    public static final void markSmsRead(int index) {
        byte threadType = doneFlags[entryData[index][3]];
        switch (threadType) {
            case 1:
                entryData[index][0] = 2;
                break;
            case 2:
                entryData[index][0] = 2;
                break;
        }
    }

	public static short[][] taskTable;
	public static short[][][] taskLayout;

	public static final void scheduleStartEvents() {
		byte slot = slotRoles[activeSlot];
		// dayCounter starts at 1, so dayCounter - 1 selects this day's layout; slot comes from
		// slotRoles for the active slot, and colIndex picks the column.
		short[] entry = taskTable[taskLayout[dayCounter - 1][slot][colIndex]];
		short textId = entry[0];
		short statIndex = entry[1];
		// Each day shifts the threadId by 8, so day 2 adds 8 to entry[2].
		short threadId = (short) (entry[2] + (dayCounter - 1) * 8);
		short locationId = entry[3];
		short mapIdx = entry[4];
		// The requiredScore is 10 above the current score of the entry's statIndex.
		short requiredScore = (short) (scores[statIndex] + 10);
		// The event time is split into four 16-bit words, most significant first.
		replaceThreadSms(textId, activeSlot, threadId, new short[]{(short) (dateTimeAt(1, 18, 0) >>> 48 & 0xffffL), (short) (dateTimeAt(1, 18, 0) >>> 32 & 0xffffL), (short) (dateTimeAt(1, 18, 0) >>> 16 & 0xffffL), (short) (dateTimeAt(1, 18, 0) & 0xffffL), requiredScore, dayOfWeek()});
		// Event 24 falls at tomorrow 18:00 and event 23 at tomorrow 14:00, and both carry the same
		// entry data and requiredScore.
		scheduleEvent(24, dateTimeAt(1, 18, 0), new short[]{-1, -1, textId, statIndex, threadId, locationId, mapIdx, requiredScore});
		scheduleEvent(23, dateTimeAt(1, 14, 0), new short[]{-1, -1, textId, statIndex, threadId, locationId, mapIdx, requiredScore});
		setFreezeWindow();
	}

	public static final void setFreezeWindow() {
		// The freeze window runs from tomorrow at 18:00 to 5 hours later, 23:00.
		Actor.freezeStart = dateTimeAt(1, 18, 0);
		Actor.freezeEnd = dateTimeAt(1, 18, 0) + toMillis(0, 5, 0);
	}

	public static final short dayOfWeek() {
		// A 0-based weekday of tomorrow at 18:00, with 0 meaning Sunday, because Calendar's
		// DAY_OF_WEEK starts at 1.
		return (short) (getField(dateTimeAt(1, 18, 0), 7) - 1);
	}

	public static final long dateOffset(int hours, int minutes) {
		int hourOfDay = getField(0L, 11);
		long offset = toMillis(0, hours, minutes);
		// Before noon the base is today at 12:00, and from noon on it is tomorrow at 12:00. For
		// example, at 15:00 dateOffset(2, 0) gives tomorrow at 14:00.
		if (hourOfDay >= 0 && hourOfDay < 12) {
			return dateTimeAt(0, 12, 0) + offset;
		}
		return dateTimeAt(1, 12, 0) + offset;
	}

    /**
     * Scans four consecutive slots, starting at 5 when the player actor has flag 16 and at 1
     * otherwise, and returns the first whose slotRoles entry equals roleId. A return of 0 means no
     * match, and callers such as id 12 store it as activeSlot unchanged.
     */
    private static final short findSlot(int roleId) {
        short checked = 0;
        short slot = (short) (Actor.actors[Actor.playerIndex].hasFlag(16) ? 5 : 1);
        while (checked < 4) {
            if (slotRoles[slot] == roleId) {
                return slot;
            }
            checked++;
            slot++;
        }
        return 0;
    }

    /**
     * Same test as isAwaiting, but against activeSlot, the slot chosen by id 12.
     */
    private static final boolean isAwaitingCursor() {
        return screenStack[stackTop] == 13 && lastSelected == activeSlot;
    }

    /**
     * Removes every row with the given id by moving the last row into the freed index. The scan
     * runs downward, so the row moved in comes from an index already checked and known not to
     * match; no row is skipped.
     */
    public static final void cancelEvents(int eventId) {
        int i = scheduledEventCount;
        while (--i >= 0) {
            if (eventData[i][0] == eventId) {
                eventData[i] = eventData[--scheduledEventCount];
                eventTimes[i] = eventTimes[scheduledEventCount];
            }
        }
    }

    /**
     * Queues the message and also schedules it. The entry that scheduling appended (index
     * entryCount - 1) has its column 0 changed from 0 to 1, so entryCount must be at least one
     * after the call.
     */
    public static final void queueTimedEvent(int eventId, int senderId, int threadId, short[] data) {
        queueEvent(eventId, senderId, data);
        Engine.replaceThreadSms(eventId, senderId, threadId, data);
        if (entryData[entryCount - 1][0] == 0) {
            entryData[entryCount - 1][0] = 1;
        }
    }

    public static long menuTimer;
    private static boolean redraw;
    private static int lastMenuIndex;
    private static byte[] mainMenuIds;
    private static int selectedMenuRow;
    private static String[] mainMenuLabels;
    public static Sprite menuIcons;
    private static String codeInput;
    private static boolean codeDirty;
    private static int[] codeDigits;
    /**
     * 0 shows the typed input, 1 shows "Valid", 2 shows "Invalid"; any further key edit resets it
     * to 0.
     */
    private static int codeStatus;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static byte rank;
    private static byte mood;
    private static boolean cheatsUsed;

    /**
     * Main menu handler; for event 0 it only reacts while the menu is the top screen, and a
     * confirmed row opens the screen mapped from that row's item id.
     */
    private final void handleMainMenu(int event, int screen, int[] params) {
        redraw = true;
        if (event == FN_UPDATE) {
            if (screen == stackTop) {
                menuTimer -= frameDelta;
                boolean confirmed = false;
                int key;
                // The menu closes when navigate returns -1 or when the 0x800 key is newly
                // pressed; any other result of 0 or more confirms the current row.
                if ((key = navigate(mainMenuIds.length)) != -1 && (keyState & ~prevKeys & 0x800) == 0) {
                    if (key >= 0) confirmed = true;
                } else popScreen(true);
                // Copied every frame, so selectedMenuRow always holds the row that was highlighted
                // when an item was confirmed.
                selectedMenuRow = selectedIndex;
                if (confirmed) {
                    // Switches on the item id stored in the row, not on the row number, so
                    // reordering mainMenuIds in event 2 keeps each item opening the same screen.
                    switch (mainMenuIds[selectedIndex]) {
                        case 0:
                            openScreen(15, new int[] {
                                0
                            });
                            break;

                        case 1:
                            openScreen(16, new int[] {
                                1
                            });
                            break;

                        case 2:
                            openScreen(17, params);
                            break;

                        case 3:
                            openScreen(3, params);
                            break;

                        case 4:
                            openScreen(4, params);
                            break;

                        case 5:
                            openScreen(6, params);
                            break;

                        case 6:
                            openScreen(28, new int[] {
                                1, 1
                            });
                            break;

                        case 7:
                            openScreen(39, params);
                            break;

                        case 8:
                            openScreen(34, params);
                            break;

                        default:
                            break;
                    }
                }
            }
        } else
        if (event == FN_RESUME) {
            // Restores the cursor saved by paintMainMenu and forces a full repaint when the menu
            // becomes the top screen again.
            redraw = true;
            selectedIndex = lastMenuIndex;
        } else
        if (event == FN_RENDER) {
            paintMainMenu();
        } else
        if (event == FN_INIT) {
            selectedIndex = 0;
            // phoneMenuLabels must be filled before this event, because each label is looked up by item
            // id in the loop below.
            mainMenuIds = (new byte[] {
                0, 1, 2, 3, 4,
                5, 6, 7, 8
            });
            mainMenuLabels = new String[mainMenuIds.length];
            for (int k = 0; k < mainMenuIds.length; k++) mainMenuLabels[k] = phoneMenuLabels[mainMenuIds[k]];

            redraw = true;
            // -1 never equals a row index, so the first paint always draws the highlight.
            drawnIndex = -1;
            menuTimer = 100L;
            menuIcons = new Sprite(0x100004);
        } else
        if (event == FN_DISPOSE) {
            mainMenuIds = null;
            // The sprite loaded in event 2 is freed here, so events 2 and 3 must be paired.
            menuIcons.release();
            menuIcons = null;
        }
    }

    /**
     * Paints in two layers. A full repaint runs only when redraw is set, while the highlight is
     * redrawn whenever selectedIndex differs from the last drawn row, so moving the cursor does not
     * repaint the whole menu.
     */
    public final void paintMainMenu() {
        if (redraw) {
            graphics.setClip(0, 0, 240, 298);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 240, 298);
            drawListDialog(getText(20), null, -1, 0, 0, 283, 20, false);
            // The list origin and width are also stored in listX, listY and listWidth, which
            // drawMenu may rely on together with rowHeight.
            drawMenuItems(mainMenuLabels, selectedIndex, 21, 44, 120, 17, false, false, true);
            listX = 21; listY = 44; listWidth = 120;
            drawSoftKeys(textFont, 1, 0);
            textFont.drawString(graphics, formatDate(0L), 10, 34, 0, 4);
            smallFont.drawString(graphics, formatTime(0L), 228, 10, 0, 8);
            iconSet.paintFrame(graphics,
            		getField(0L, 9) == 0 ? 17 : 18, 228, 10, 0);

            iconSet.paintFrame(graphics, 13, 202, 21, 0);
            // Money is drawn through padNumber, so values above 9999 would lose leading digits;
            // applyCode caps it at 9999.
            smallFont.drawString(graphics, padNumber(coinTotal), 235, 20, 0, 24);
            drawSideBar(220);

            // Icons start at y 56 and step by 17, the same row height passed to drawMenuItems, so icon
            // i lines up with label i.
            for (int i = 0, y = 56; i < mainMenuLabels.length; y += 17) {
                menuIcons.paintFrame(graphics, i, 11, y, 0);
                i++;
            }

            redraw = false;
        }

        if (mainMenuLabels != null && selectedIndex != drawnIndex) {
        	rowHeight = 17;
            drawMenu(mainMenuLabels, selectedIndex);
            drawnIndex = selectedIndex;
            // Saved so that event 4 in handleMainMenu can put the cursor back on the same row.
            lastMenuIndex = selectedIndex;
        }
    }

    /**
     * Overlay for typing a code of at most 15 characters made of digits, '#' and '*'. Event 0
     * edits the text or applies it, and event 1 repaints the screen beneath before drawing the
     * entry box over it.
     */
    private final void handleCodeScreen(int event, int screen, int[] params) {
        if (event == FN_UPDATE) {
            if (screen == stackTop) {
                // Applying always clears the typed text, so codeStatus alone tells the player
                // whether the code was accepted.
                if ((keyState & ~prevKeys & 0x208000) != 0) {
                    applyCode();
                    codeInput = "";
                    codeDirty = true;
                } else
                if ((keyState & ~prevKeys & 0x4000) != 0) {
                    popScreen(true);
                } else
                if ((keyState & ~prevKeys) != 0 && (codeInput.length() < 15 || (keyState & ~prevKeys & 0x240000) != 0)) {
                    // Deletion wins over the other keys pressed in the same frame and does nothing
                    // on empty input.
                    if ((keyState & ~prevKeys & 0x240000) != 0 && codeInput.length() > 0)
                        codeInput = codeInput.substring(0, codeInput.length() - 1);
                    else
                    if ((keyState & ~prevKeys & 0x400) != 0)
                        codeInput += "#";
                    else
                    if ((keyState & ~prevKeys & 0x800) != 0)
                        codeInput += "*";
                    else
                    if (getPressedDigit() != -1) codeInput += getPressedDigit();
                    // Set even when the key added nothing, which makes event 1 repaint and clears
                    // any Valid or Invalid message.
                    codeDirty = true;
                    codeStatus = 0;
                }
            }
        } else
        if (event == FN_RENDER) {
            if (codeDirty || redraw) {
                if (redraw) {
                    // Repaints the screen one level down with event 1, so the code box is drawn
                    // over the current background rather than a blank screen.
                    dispatchScreen(screen - 1, screenStack[screen - 1], FN_RENDER, params);
                    redraw = false;
                }
                graphics.setClip(0, 0, 240, 298);

                String s;
                switch (codeStatus) {
                    case 1:
                        s = "Valid";
                        break;
                    case 2:
                        s = "Invalid";
                        break;
                    default:
                        s = codeInput;
                        break;
                }

                drawHeader(getText(39), s, "");
                // Clears the 12-pixel strip at the bottom before the soft keys are drawn over it.
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 286, 240, 12);
                drawSoftKeys(textFont, 1, 6);
                codeDirty = false;
            }
        } else
        if (event == FN_INIT) {
            codeInput = "";
            codeDirty = true;
            // The key state is reset when the screen opens, so a key still held from the menu is
            // not taken as input.
            clearKeys();
            inputLocked = false;
            codeStatus = 0;
        }
    }

    // Codes have the form #*#<digits>#; codeStatus becomes 1 when accepted, 2 when rejected
    public final void applyCode() {
        // Starts as accepted; each path that rejects the code sets it to 2.
        codeStatus = 1;
        if (codeInput.length() < 8) {
            codeStatus = 2;
            return;
        }
        if (!codeInput.substring(0, 3).equals("#*#") || !codeInput.substring(codeInput.length() - 1, codeInput.length()).equals("#")) {
            codeStatus = 2;
            return;
        }
        // The digits between the three-character prefix and the final character are parsed one by
        // one. For "#*#100305#" (10 characters) this gives [1,0,0,3,0,5]. A '#' or '*' in that
        // range makes Integer.parseInt throw NumberFormatException.
        codeDigits = new int[codeInput.length() - 4];
        try {
            for (byte pos = 3; pos < codeInput.length() - 1; pos++) {
                codeDigits[pos - 3] = Integer.parseInt(codeInput.substring(pos, pos + 1));
            }
        } catch (NumberFormatException ex) {
            codeStatus = 2;
            return;
        }
        // This exact code is checked before the digit rules and sends a fixed series of commands
        // for the current currentTime and firstSlot.
        if (codeInput.equals("#*#1492#")) {
            scheduleEvent(3, currentTime, new short[]{0, firstSlot});
            scheduleEvent(2, currentTime, new short[]{56, -1});
            scheduleEvent(2, currentTime, new short[]{54, -1});
            scheduleEvent(2, currentTime, new short[]{50, -1});
            scheduleEvent(2, currentTime, new short[]{42, -1});
            scheduleEvent(2, currentTime, new short[]{41, -1});
            scheduleEvent(2, currentTime, new short[]{40, -1});
            scheduleEvent(2, currentTime, new short[]{20, -1});
            scheduleEvent(5, currentTime, new short[]{-1, -1});
            return;
        }
        // The first digit picks the rule. Most rules then need digits 1 and 2 to be zero and digit
        // 3 to be positive (see isValidCode), with digits 4 onward as the amount.
        switch (codeDigits[0]) {
            case 1:
                if (isValidCode(codeDigits[3] < 5 && codeInput.length() == 10)) {
                    // Adds a two-digit amount to the stat picked by digit 3, counted from 1. For
                    // [1,0,0,3,0,5] this is setStat(2, scores[2] + 5).
                    setStat(codeDigits[3] - 1, scores[codeDigits[3] - 1] + (codeDigits[4] * 10 + codeDigits[5]));
                    return;
                }
                // The triple-one form adds 125 to each of the four scores.
                if (codeDigits[1] == 1 && codeDigits[2] == 1 && codeDigits[3] == 1) {
                    for (int i = 0; i < 4; i++) {
                        setStat(i, scores[i] + 125);
                    }
                    break;
                }
                codeStatus = 2;
                return;
            case 2:
                if (isValidCode(codeDigits[3] < 9) && codeInput.length() == 10) {
                    // Adds a two-digit amount to the skill picked by digit 3; unlike scores, the
                    // index is used as is, so skill 0 cannot be reached.
                    setFriendship(codeDigits[3], friendshipLevels[codeDigits[3]] + (codeDigits[4] * 10 + codeDigits[5]));
                    return;
                }
                if (codeDigits[1] == 2 && codeDigits[2] == 2 && codeDigits[3] == 2) {
                    for (int i = 1; i < 9; i++) {
                        setFriendship(i, friendshipLevels[i] + 125);
                    }
                    break;
                }
                codeStatus = 2;
                return;
            case 3:
                return;
            case 4:
                if (isValidCode(codeDigits[3] <= 4)) {
                    // Opens story gate digit 3, counted from 1, so digits 1 to 4 map to
                    // storyGates[0] to [3].
                    storyGates[codeDigits[3] - 1] = 1;
                    return;
                }
                codeStatus = 2;
                return;
            case 5:
                if (isValidCode(codeDigits[3] < 6)) {
                    rank = (byte) codeDigits[3];
                    return;
                }
                codeStatus = 2;
                return;
            case 6:
                if (isValidCode(codeDigits[3] < 3) && codeInput.length() == 11) {
                    // Digit 3 picks the sign (1 adds, anything else subtracts) and digits 4 to 6
                    // give a three-digit amount. An 11-character code with digits [6,0,0,1,2,5,0]
                    // adds 250. The result is then clamped to the range 0 to 9999.
                    coinTotal += (codeDigits[3] == 1 ? 1 : -1) * (codeDigits[4] * 100 + codeDigits[5] * 10 + codeDigits[6]);
                    if (coinTotal > 9999) {
                        coinTotal = 9999;
                    }
                    if (coinTotal < 0) {
                        coinTotal = 0;
                        return;
                    }
                    break;
                }
                codeStatus = 2;
                return;
            case 7:
                if (isValidCode(codeDigits[3] < 4) && codeInput.length() == 10) {
                    if (codeDigits[3] == 1 && codeDigits[4] <= 5) {
                        // Sub-rule 1 needs digit 4 to be at most 5, so the two-digit value passed
                        // is at most 59.
                        advanceClock(0, 0, codeDigits[4] * 10 + codeDigits[5]);
                        return;
                    }
                    if (codeDigits[3] == 2 && codeDigits[4] * 10 + codeDigits[5] <= 23) {
                        int day = getField(0L, 5);
                        int minutes = currentMinuteOfDay();
                        // Sub-rule 2 passes a two-digit value of at most 23 as the middle
                        // argument. The date field and currentMinuteOfDay are read before and after, so
                        // the check below can see whether the step crossed 720.
                        advanceClock(0, codeDigits[4] * 10 + codeDigits[5], 0);
                        // 720 minutes: noon
                        if (day != getField(0L, 5) && currentMinuteOfDay() > 720 || currentMinuteOfDay() > 720 && minutes < 720) {
                            // daysLeft drops by one when the step ends past 720 either on a new
                            // day or after starting below 720.
                            daysLeft--;
                            return;
                        }
                        break;
                    }
                    if (codeDigits[3] == 3) {
                        // Sub-rule 3 moves the clock a day at a time and calls startNewDay after
                        // each step, so per-day updates are not skipped. daysLeft then drops by
                        // the same count.
                        for (int i = 0; i < codeDigits[4] * 10 + codeDigits[5]; i++) {
                            advanceClock(1, 0, 0);
                            startNewDay();
                        }
                        daysLeft -= codeDigits[4] * 10 + codeDigits[5];
                        return;
                    }
                    break;
                }
                codeStatus = 2;
                return;
            case 8:
                if (isValidCode(codeDigits[3] < 6)) {
                    mood = (byte) codeDigits[3];
                    return;
                }
                codeStatus = 2;
                return;
            case 9:
                // The triple-nine form sets all four storyGates, adds 125 to every stat and to
                // friendshipLevels 1 to 8, marks items 1 to 8 as owned and unlocked, and sets cheatsUsed.
                if (codeDigits[1] == 9 && codeDigits[2] == 9 && codeDigits[3] == 9) {
                    for (int i = 0; i < 4; i++) {
                        storyGates[i] = 1;
                    }
                    for (int i = 0; i < 4; i++) {
                        setStat(i, scores[i] + 125);
                    }
                    for (int i = 1; i < 9; i++) {
                        setFriendship(i, friendshipLevels[i] + 125);
                        counters[i] = 1;
                        unlockFlags[i - 1] = 1;
                    }
                    cheatsUsed = true;
                    return;
                }
                codeStatus = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when digits 1 and 2 are zero, digit 3 is positive and the rule's own
     * condition holds. It reads codeDigits, so applyCode must fill them first.
     */
    public final boolean isValidCode(boolean condition) {
        if (codeDigits[1] == 0 && codeDigits[2] == 0 && codeDigits[3] > 0 && condition) {
            return true;
        }
        return false;
    }

    // Returns the digit whose key bit alone is set, or -1
    public final byte getPressedDigit() {
        // Shifting by one and doubling bit before each compare means digit i matches when
        // keyState equals 1 << i. For keyState == 4, keys is 8 and matches on i == 2. Two keys
        // held together match no digit.
        int keys = keyState << 1;
        int bit = 1;
        byte digit = -1;
        for (byte i = 0; i < 10; i++) {
            bit *= 2;
            if (keys == bit) {
                digit = i;
                break;
            }
        }
        return digit;
    }

 private static Sprite listSprite;
 private static boolean headerDirty;
 private static int lastPageIndex;
 private static int listCount;
 private static boolean filteredView;
 private static int lastRowPage;
 private static int rowCount;
 private static int viewedEntry;
 private static int previousIndex;

 private final void dispatchFriendSlots(int phase, int index, int[] args) {
  switch (phase) {
   case FN_UPDATE:
    // let the screen below handle input first
    dispatchScreen(index - 1, screenStack[index - 1], FN_UPDATE, args);
    if (index != stackTop) {
     break;
    }
    if ((keyState & (prevKeys ^ 0xffffffff)) == 0) {
     break;
    }
    // Moves through slots 0-7 with wraparound (0 left goes to 7, 7 right goes to 0) and restarts
    // paging of the description.
    if ((keyState & (prevKeys ^ 0xffffffff) & 0x40010) != 0) {
     friendSlot = friendSlot - 1 < 0 ? 7 : friendSlot - 1;
     undoTop = 0;
     pageStart = 0;
    } else if ((keyState & (prevKeys ^ 0xffffffff) & 0x80040) != 0) {
     friendSlot = friendSlot + 1 < 8 ? friendSlot + 1 : 0;
     undoTop = 0;
     pageStart = 0;
    } else if ((keyState & (prevKeys ^ 0xffffffff) & 0x20004) != 0) {
     if (undoTop - 1 >= 0) {
      pageStart = undoStack[--undoTop];
     }
    } else if ((keyState & (prevKeys ^ 0xffffffff) & 0x100100) != 0) {
     if (nextPageStart != -1) {
      undoStack[undoTop++] = (short) pageStart;
      // Same cap as the help screen, but for a 10-element stack: undoTop stays at most 9.
      if (undoTop == 10) {
       undoTop--;
      }
      pageStart = nextPageStart;
     }
    } else if ((keyState & (prevKeys ^ 0xffffffff) & 0x208000) != 0 && unlockFlags[friendSlot] != 0) {
     int[] target = { friendSlot + 1 };
     openScreen(38, target);
     triggerSound(27, true);
    } else if ((keyState & (prevKeys ^ 0xffffffff) & 0x4000) != 0) {
     if (lastSelected != 0) {
      popScreen(true);
     } else {
      popScreen(true);
     }
    }
    needsRedraw = true;
    break;

   case FN_RENDER:
    if (!needsRedraw) {
     break;
    }
    resetStylus();
    graphics.setClip(0, 0, 240, 298);
    drawHeader(-1, getStringResource(589973));
    needsRedraw = true;
    int slot = 0;
    int x = 8;
    // Eight 20-pixel cells start at x = 8, so slot 3 sits at x = 68. Locked cells show a filled
    // box with "?" and get no touch region.
    while (slot < 8) {
     if (unlockFlags[slot] != 0) {
      arrowIcons.paintFrame(graphics, 45 + slot, x + 10, 66, 0);
      if (slot == friendSlot) {
       addRegion(x, 56, 20, 20, 22, slot);
      } else {
       System.out.println("Friendship select  " + slot);
       addRegion(x, 56, 20, 20, 21, slot);
       try {
        Thread.sleep(20L);
       } catch (Exception exception) {
       }
       needsRedraw = true;
      }
     } else {
      graphics.setColor(0x3399cc);
      graphics.fillRect(x, 56, 20, 20);
      textFont.drawStringAligned(graphics, "?", x + 10, 69, 0, 1);
     }
     graphics.setColor(0x4888);
     graphics.drawRect(x, 56, 19, 19);
     slot++;
     x += 20;
    }
    graphics.setColor(0xf99f02);
    // Double orange outline around the chosen cell: for slot 2 the inner rectangle is at x = 48
    // and the outer one at x = 47.
    graphics.drawRect(friendSlot * 20 + 8, 56, 19, 19);
    graphics.drawRect(friendSlot * 20 + 8 - 1, 55, 21, 21);
    // The detail panel, price row and paging arrows appear only for an unlocked slot; the name
    // comes from characterNames[slot + 1].
    if (unlockFlags[friendSlot] != 0) {
     graphics.setColor(0x4a6da5);
     graphics.fillRect(12, 79, 112, 25);
     smallFont.drawStringAligned(graphics, characterNames[friendSlot + 1], 14, 87, 0, 0);
     drawFriendshipRow(13, 90, friendSlot + 1);
     String description = formatMessage(getStringResource(65536 + friendSlot), 0, null, 0);
     // As on the help screen, the returned offset drives the down arrow and the next page.
     nextPageStart = textFont.wrapText(graphics, description, pageStart, description.length(), 12, 116, 212, 150, 10, 0);
     if (nextPageStart != -1) {
      arrowIcons.paintFrame(graphics, 58, 120, 278, 0);
     }
     if (pageStart != 0) {
      arrowIcons.paintFrame(graphics, 59, 120, 114, 0);
     }
    }
    // The right soft key is offered only when the chosen slot can be opened.
    drawSoftKeys(textFont, 1, unlockFlags[friendSlot] != 0 ? 5 : -1);
    if (menuIcons != null) {
     menuIcons.paintFrame(graphics, 2, 23, 44, 0);
    }
    needsRedraw = false;
    break;

   case FN_INIT:
    needsRedraw = true;
    pageStart = 0;
    undoStack = new short[10];
    undoTop = 0;
    selectedIndex = 1;
    // The resource stays retained while the screen is open and is released in the leave phase.
    retainResource(1);
    reloadResources();
    break;

   case FN_DISPOSE:
    undoStack = null;
    releaseResource(1);
    reloadResources();
    break;
  }
 }

 private final void dispatchListScreen(int phase, int index, int[] args) {
  switch (phase) {
   case FN_UPDATE:
    if (index != stackTop) {
     break;
    }
    // Forward and back masks wrap listCursor within 0 to listCount - 1.
    if ((keyState & (prevKeys ^ 0xffffffff) & 0x180140) != 0) {
     listCursor = listCursor + 1 < listCount ? listCursor + 1 : 0;
     break;
    }
    if ((keyState & (prevKeys ^ 0xffffffff) & 0x60014) != 0) {
     listCursor = listCursor - 1 < 0 ? listCount - 1 : listCursor - 1;
     break;
    }
    if ((keyState & (prevKeys ^ 0xffffffff) & 0x4000) != 0) {
     popScreen(true);
     break;
    }
    // Opening an entry needs a new press of the select mask and a non-empty list; screen 18 gets
    // the same args.
    if ((keyState & (prevKeys ^ 0xffffffff) & 0x208020) == 0 || listCount <= 0) {
     break;
    }
    needsRedraw = true;
    triggerSound(27, true);
    openScreen(18, args);
    break;

   case FN_RESUME:
    headerDirty = true;
    needsRedraw = true;
    // Example: listCursor 9 with listCount 15 gives 9 - 14 = -5.
    drawnIndex = listCursor - 7 * (listCount / 7);
    break;

   case FN_RENDER:
    if (justShown) {
     justShown = false;
     headerDirty = true;
    }
    if (headerDirty) {
     refreshHeader();
     headerDirty = false;
    }
    if (index != stackTop) {
     break;
    }
    resetStylus();
    int page;
    // Seven rows per page; the header is redrawn when the page changes or a redraw is pending.
    if ((page = listCursor / 7) != lastPageIndex || needsRedraw) {
     refreshHeader();
     lastPageIndex = page;
     needsRedraw = true;
    }
    int rowY = 52;
    // Rounds up: 15 entries give 2 full pages plus 1, so 3 pages, and page 2 shows positions 14 to
    // 14.
    int pageCount = listCount / 7;
    if (pageCount * 7 < listCount) {
     pageCount++;
    }
    int first = page * 7;
    int last = first + 7;
    if (last > listCount) {
     last = listCount;
    }
    for (int pos = first; pos < last; pos++) {
     // In filtered mode, positions go through getSmsIndexAt; otherwise the last entry comes first
     // (position 0 is entry entryCount - 1).
     int entry = filteredView ? getSmsIndexAt(pos) : entryCount - 1 - pos;
     // Entries whose field 3 is not -1 are passed to markSmsRead as they are drawn.
     if (entryData[entry][3] != -1) {
      markSmsRead(entry);
     }
     listSprite.paintFrame(graphics, entryData[entry][0], 13, rowY - 2, 0);
     addRegionFull(13, rowY - 3, 151, 17, 14, pos, 15, pos);
     graphics.setColor(pos == listCursor ? 0xf99f02 : 0xffffff);
     graphics.drawRect(33, rowY - -1, 130, 11);
     String label = "" + characterNames[smsMessages[entry][1]] + "";
     textFont.drawStringAligned(graphics, label, 35, rowY + 10, 0, 0);
     label = formatMonthDay(smsTimes[entry]);
     textFont.drawStringAligned(graphics, label, 130, rowY + 10, 0, 0);
     if (pageCount > 1) {
      arrowIcons.paintFrame(graphics, 58, 156, 268, 0);
      arrowIcons.paintFrame(graphics, 59, 174, 268, 0);
      addRegion(147, 257, 19, 17, 16, last - 1);
      addRegion(165, 257, 19, 17, 16, -first);
     }
     rowY += 17;
    }
    if (pageCount > 0) {
     String pageLabel = "" + getStringResource(2) + " " + (page + 1) + "/" + pageCount;
     textFont.drawStringAligned(graphics, pageLabel, 120, 269, 0, 1);
    } else if (listCount == 0) {
     textFont.drawStringAligned(graphics, getStringResource(6), 120, 149, 0, 1);
    }
    menuIcons.paintFrame(graphics, 0, 23, 44, 0);
    drawSoftKeys(textFont, 1, 0);
    break;

   case FN_INIT:
    // A non-zero args[0] switches to the filtered view, whose length comes from countActiveSms.
    filteredView = args[0] != 0;
    listCount = filteredView ? countActiveSms() : entryCount;
    listCursor = 0;
    drawnIndex = 0;
    headerDirty = true;
    // Starts on the first entry whose type is 0, converted to display order: with 10 entries,
    // entry 3 becomes position 6.
    for (int i = 0; i < entryCount; i++) {
     if (entryData[i][0] == 0) {
      listCursor = entryCount - 1 - i;
      break;
     }
    }
    viewedEntry = listCursor;
    // Each list screen creates its own sprite on entry and releases it on leave, which is why the
    // shared field is reset to null.
    listSprite = new Sprite(1052096);
    needsRedraw = true;
    break;

   case FN_DISPOSE:
    listSprite.release();
    listSprite = null;
    break;
  }
 }

 private final void dispatchRowScreen(int phase, int index, int[] args) {
  switch (phase) {
   case FN_UPDATE:
    if (index != stackTop) {
     break;
    }
    if ((keyState & (prevKeys ^ 0xffffffff) & 0x100100) != 0) {
     rowCursor = rowCursor + 1 < rowCount ? rowCursor + 1 : 0;
     break;
    }
    if ((keyState & (prevKeys ^ 0xffffffff) & 0x20004) != 0) {
     rowCursor = rowCursor - 1 < 0 ? rowCount - 1 : rowCursor - 1;
     break;
    }
    if ((keyState & (prevKeys ^ 0xffffffff) & 0x4000) != 0) {
     popScreen(true);
     break;
    }
    break;

   case FN_RENDER:
    if (index != stackTop) {
     break;
    }
    resetStylus();
    int page;
    // Three rows per page, each 40 pixels tall starting at y = 50; the header is repainted on
    // every paint as well.
    if ((page = rowCursor / 3) != lastRowPage) {
     refreshRowScreenHeader();
     lastRowPage = page;
     needsRedraw = true;
    }
    refreshRowScreenHeader();
    int rowY = 50;
    // Same rounding as the list screen: 7 rows give 3 pages.
    int pageCount = rowCount / 3;
    if (pageCount * 3 < rowCount) {
     pageCount++;
    }
    int first = page * 3;
    int last = first + 3;
    if (last > rowCount) {
     last = rowCount;
    }
    for (int pos = first; pos < last; pos++) {
     // This screen always uses the filtered order, unlike the list screen.
     int entry = getSmsIndexAt(pos);
     if (entryData[entry][3] != -1) {
      markSmsRead(entry);
     }
     graphics.setColor(0x336699);
     graphics.drawRect(17, rowY + 4, 15, 14);
     // Entries of type 2 get an extra marker drawn inside the small box.
     if (entryData[entry][0] == 2) {
      listSprite.paintFrame(graphics, 3, 13, rowY + 4, 0);
     }
     graphics.setColor(pos == rowCursor ? 0xf99f02 : 0xffffff);
     graphics.drawRect(35, rowY, 190, 39);
     addRegion(17, rowY, 208, 40, 19, pos);
     String separator = getStringResource(11);
     String message = formatMessage(getText(smsMessages[entry][0]), smsMessages[entry][1], smsMessages[entry], 2);
     int found;
     // show only the text after the separator
     if ((found = message.indexOf(separator)) != -1) {
      // Skips the separator plus one more character; for a one-character separator at index 5, the
      // text starts at 7. Messages without the separator show no body.
      int start = found + (separator.length() + 1);
      textFont.wrapText(graphics, message, start, message.length(), 37, rowY, 182, 40, 9, 0);
     }
     if (pageCount > 1) {
      arrowIcons.paintFrame(graphics, 58, 156, 268, 0);
      arrowIcons.paintFrame(graphics, 59, 174, 268, 0);
      addRegion(147, 257, 19, 17, 20, last - 1);
      addRegion(165, 257, 19, 17, 20, -first);
     }
     rowY += 40;
    }
    if (pageCount > 0) {
     String pageLabel = "" + getStringResource(2) + " " + (page + 1) + "/" + pageCount;
     textFont.drawStringAligned(graphics, pageLabel, 120, 269, 0, 1);
    } else if (rowCount == 0) {
     textFont.drawStringAligned(graphics, getStringResource(7), 120, 149, 0, 1);
    }
    menuIcons.paintFrame(graphics, 1, 23, 44, 0);
    drawSoftKeys(textFont, 1, -1);
    needsRedraw = false;
    break;

   case FN_INIT:
    // Row count and starting cursor are worked out the same way as in the list screen's enter
    // phase.
    rowCount = countActiveSms();
    rowCursor = 0;
    drawnIndex = 0;
    for (int i = 0; i < entryCount; i++) {
     if (entryData[i][0] == 0) {
      rowCursor = entryCount - 1 - i;
      break;
     }
    }
    listSprite = new Sprite(1052096);
    needsRedraw = true;
    break;

   case FN_DISPOSE:
    listSprite.release();
    listSprite = null;
    // Leaving restores the selection saved in previousIndex for the screen underneath.
    selectedIndex = previousIndex;
    needsRedraw = true;
    break;
  }
 }

    private static String messageBody;
    private static String senderName;
    private static String messageDate;
    private static boolean inLetterSelect;
    private static int letterCount;
    /**
     * Holds up to ten earlier values of messagePageStart. Confirm pushes onto it and delete pops from
     * it, while pageStackCount counts the slots in use.
     */
    private static short pageStartStack[];
    private static short pageStackCount;
    /**
     * Position in messageBody where wrapText starts drawing the current page; 0 is the first page
     * and hides the back arrow.
     */
    private static int messagePageStart;
    /**
     * Result of wrapText from the last render. The value -1 is treated as the text having reached
     * its end: it hides the forward arrow, makes confirm do nothing and enables letter selection.
     */
    private static int messageNextPageStart;

    /**
     * Shows one entry page by page and, for entries that still need an answer, lets the player
     * pick a letter. Only the top of the stack reacts to keys, while the screen below keeps
     * getting its updates first.
     */
    private final void handleMessageView(int event, int screen, int[] args) {
        if (event == FN_UPDATE) {
            // Ne atribuim procesul camerei predecesor.
            dispatchScreen(
                    screen-1,
                    screenStack[screen-1],
                    FN_UPDATE, args);

            // Eficientizare: butoanele de selectie pot fi schimbate
            // numai atunci cand procesul viewer este la nivelul superior al
            // stivei.
            if (screen == stackTop) {


                // Marked every frame while on top, so the page is redrawn even without input.
                needsRedraw = true;

                // Delete.
                if ((keyState & ~prevKeys & 0x20004) != 0) {
                    // Goes back to the previous page start; with pageStackCount at 0 nothing changes.
                    // The newly-pressed test keeps only bits absent last frame: prevKeys 0x4 and
                    // keyState 0x20004 leave 0x20000, which matches the mask.
                    if (pageStackCount-1 >= 0)
                        messagePageStart = pageStartStack[--pageStackCount];

                    needsRedraw = true;
                    return;
                }

                // Confirma.
                if ((keyState & ~prevKeys & 0x100100) != 0) {
                    // messageNextPageStart comes from the previous render; -1 means no further page, so
                    // confirm only triggers a redraw.
                    if (messageNextPageStart != -1) {
                        // Saves the current page start before advancing, so delete can return to
                        // it.
                        pageStartStack[pageStackCount++] = (short) messagePageStart;
                        // Caps the count inside the array. At count 9 a push writes slot 9 and the
                        // count becomes 10, then drops back to 9. The next push overwrites slot 9
                        // again, so only the newest entry is replaced.
                        if (pageStackCount == 10) pageStackCount--;

                        messagePageStart = messageNextPageStart;
                    }

                    needsRedraw = true;
                    return;
                }

                if (inLetterSelect) {
                    // Selectarea literei.
                    if (messageNextPageStart == -1) {
                        // Start, fire.
                        if ((keyState & ~prevKeys & 0x208020) != 0) {
                            // Stores the chosen letter index (0 for A) in column 2 as the answer;
                            // FN_INIT checks that column for -1 to decide whether letter selection
                            // is offered.
                            entryData[viewedEntry][2] = (short) (letterCursor+0);

                            inLetterSelect = false;
                            // Three pops close this screen and the two screens beneath it in the
                            // same frame.
                            popScreen(true);
                            popScreen(true);
                            popScreen(true);

                            return;
                        }

                        // Stanga.
                        if ((keyState & ~prevKeys & 0x40010) != 0) {
                            letterCursor--;
                            // Wraps around: with letterCount 3, moving left from 0 selects 2.
                            if (letterCursor < 0) letterCursor = letterCount-1;

                            needsRedraw = true;
                            return;
                        }

                        // Dreapta.
                        if ((keyState & ~prevKeys & 0x80040) != 0) {
                            letterCursor++;
                            // Moving right from the last letter wraps back to 0.
                            if (letterCursor >= letterCount) letterCursor = 0;

                            needsRedraw = true;
                            return;
                        }
                    }
                } else {
                    // Select.
                    if ((keyState & ~prevKeys & 0x208020) != 0) {
                        // Without letter selection, select closes this screen and the two beneath
                        // it, as after an answer.
                        popScreen(true);
                        popScreen(true);
                        popScreen(true);
                        return;
                    }

                    // Exit.
                    if ((keyState & ~prevKeys & 0x4000) != 0) {
                        // Back closes only this screen, returning to the one directly below.
                        popScreen(true);
                        return;
                    }
                }
            }
        }
        else if (event == FN_RENDER) {
            resetStylus();
            
            refreshHeader();

            // Clips to the full screen area before drawing the type icon taken from column 1, the
            // type name, the date and the white separator line.
            graphics.setClip(0, 0, 240, 298);

            // Mostra icon.
            arrowIcons.paintFrame(
                    graphics,
                    45 + smsMessages[viewedEntry][1] - 1,
                    20,
                    36, 0
            );

            // Mostra tipul.
            textFont.drawStringAligned(
                    graphics,
                    senderName,
                    14, 59, 12, 0);

            // Mostra data.
            textFont.drawStringAligned(
                    graphics,
                    messageDate,
                    227, 59, 0, 8);

            // Linie alba.
            graphics.setColor(0xFFFFFF);
            graphics.drawLine(14, 63, 226, 63);

            // Draws the message body from messagePageStart in the area below the line. The returned value,
            // stopping position or -1, decides the arrows now and how confirm, delete and letter
            // selection act on the next update.
            messageNextPageStart = textFont.wrapText(
                    graphics,
                    messageBody, messagePageStart, messageBody.length(),
                    14, 65,
                    202, 220,
                    9, 0);



            // Deseneaza sagetile pentru undo si add.
            if (messageNextPageStart != -1) arrowIcons.paintFrame(graphics, 58, 120, 266, 0);
            // The forward arrow appears only when more text remains, the back arrow only when not
            // on the first page.
            if (messagePageStart != 0) arrowIcons.paintFrame(graphics, 59, 120, 63, 0);

            // Afiseaza literele.
            if (inLetterSelect && messageNextPageStart == -1) {
                // Chenarul care contine literele.
                int boxWidth  = letterCount*16;
                // Each letter takes 16 pixels, centred on x 120. With 4 letters the box spans 88
                // to 152 and the first letter is drawn at x 97.
                graphics.setColor(0x336699);
                graphics.drawRect(120-boxWidth/2, 248, boxWidth, 16);

                graphics.setColor(0xF99F02);

                int lx = 120-boxWidth/2 + 9;
                for (int i = 0; i < letterCount; i++) {
                    textFont.drawStringAligned(
                            graphics,
                            "" + ((char) (i + 65)),
                            lx, 248+11, 0, 1
                    );

                    // Outlines the letter under letterCursor using the same rectangle that is
                    // passed to addRegionFull below.
                    if (i == letterCursor) {
                        graphics.drawRect(lx-6, 250, 10, 12);
                    }

                    // Passes the highlight rectangle together with the letter index i.
                    addRegionFull(lx - 6, 250, 10, 12, 17, i, 18, i);


                    lx += 16;
                }

                // Arrows.
                arrowIcons.paintFrame(graphics, 60, 120-boxWidth/2-11, 263, 0);
                // Arrows are placed just outside the left and right edges of the letter box.
                arrowIcons.paintFrame(graphics, 61, 120+boxWidth/2+2, 263, 0);
            }

            // The soft key labels differ between letter selection and plain reading.
            if (inLetterSelect)
                drawSoftKeys(textFont, -1, 3);
            else
                drawSoftKeys(textFont, 1, 2);

        } else if (event == FN_INIT) {
            // With filteredView the entry comes from getSmsIndexAt. Otherwise entries are counted
            // from the end, so with entryCount 5 a listCursor of 1 gives index 3.
            if (filteredView)
                viewedEntry = getSmsIndexAt(listCursor);
            else viewedEntry = entryCount - 1 - listCursor;

            messageBody  = formatMessage(getText(smsMessages[viewedEntry][0]), smsMessages[viewedEntry][1], smsMessages[viewedEntry], 2);
            senderName  = characterNames[smsMessages[viewedEntry][1]] + "";
            messageDate  = formatMonthDay(smsTimes[viewedEntry]);

            // A 0 in column 0 is raised to 1 when the entry is opened, so the change only happens
            // on the first opening.
            if (entryData[viewedEntry][0] == 0) entryData[viewedEntry][0] = 1;

            needsRedraw = true;

            // Every opening starts on the first page with a fresh ten-slot undo stack.
            messagePageStart   = 0;

            pageStartStack = new short[10];
            pageStackCount  = 0;

            // Select mode?
            if (entryData[viewedEntry][1] != -1 && entryData[viewedEntry][2] == -1) {
                // Letter selection applies only when column 1 is set and column 2 is still -1. The
                // letter count equals the number of backslashes in the message body, offering letters
                // from A onward.
                inLetterSelect = true;
                letterCursor = 0;
                letterCount = countChar(messageBody, '\\');

            }
        } else if (event == FN_DISPOSE) {
            // Releases the strings and the undo stack built in FN_INIT.
            messageDate  = null;
            senderName  = null;
            messageBody = null;

            pageStartStack     = null;
        }
    }

	private static String editedName;
	private static boolean textReady;
	
	
	private static int nameSlot;
	private static String titleText;

   // text entry screen: 0 = input, 1 = paint, 2 = open, 3 = close
   private final void handleNameEntry(int state, int level, int params[]) {
       // Input state: the screen below is dispatched first with code 0 so it keeps running under
       // the dialog.
       if(state == FN_UPDATE) {
           dispatchScreen(level - 1, screenStack[level - 1], FN_UPDATE, params);
           
           if(level == stackTop) {
               // A true result from updateInput ends editing. The text is stored in editedName
               // for the next paint, but not yet in characterNames.
               if(updateInput()) {
                   editedName = getInputText(); // retrieving text input
                   textReady = true;
                   
                   return;
               }
               
               // Confirm keys (mask 0x208000). When the cursor is at position 0, the stored name
               // is put back into the field, so characterNames keeps its old value; otherwise the last
               // edited text is saved.
               if((keyState & ~prevKeys & 0x208000) != 0) {
                   if (cursorIndex == 0) {
       					editedName = characterNames[nameSlot];
       					setInputText(editedName);
       				}
       				
       				characterNames[nameSlot] = editedName;

                   needsRedraw = true;
                   popScreen(true);

                   return;
               }
               
               // Key 0x4000 closes the dialog without writing characterNames.
               if((keyState & ~prevKeys & 0x4000) != 0) {
                   needsRedraw = true;
                   popScreen(true);

                   return;
               }
           }
       } else if(state == FN_RENDER) {
           // The screen below is repainted only once after each close request, not on every frame.
           if(needsRedraw) {
               dispatchScreen(level - 1, screenStack[level - 1], FN_RENDER, params);
               textReady = true;
               needsRedraw = false;
          }
           
           if(textReady) {
        	   // Clip is widened to the full 240 by 298 screen because the screen below may have
        	   // left a narrower one.
        	   graphics.setClip(0, 0, 240, 298);
               drawHeader(titleText, 
            		   editedName, upperCase ? "#(ABC)" : "#(abc)");
               graphics.setColor(0xFFFFFF);
               // Clears a 12-pixel white band at the bottom edge (y 286 to 298) before the soft
               // keys are drawn over it.
               graphics.fillRect(0, 286, 240, 12);

               drawSoftKeys(textFont, 1, 6);
           }
           
       } else if(state == FN_INIT) {
    	   	// Opening state: params[0] selects the name slot to edit.
    	   	initKeypad();
           setTextEntry(true);
           cursorBlink = true;
           nameSlot = params[0];
           
           // Slot 0 starts from Actor.label and takes its title from string resource 40; every
           // other slot uses softKeyLabels[5] as its title.
           if (nameSlot == 0) {
				characterNames[0] = Actor.label;
				titleText = getStringResource(40);
			} else {
				titleText = softKeyLabels[5];
			}
           
           editedName = characterNames[nameSlot];
           
            setInputText(editedName);
           textReady = true;
           
           upperCase = true;
       } else if(state == FN_DISPOSE) {
    	   // Closing state: only slot 0 is mirrored back into Actor.label.
    	   if (nameSlot == 0) {
				Actor.label = characterNames[0];
			}
           setTextEntry(false);
           cursorBlink = false;
       }
   }

	private static int subState;
	private static boolean saveSoundPlayed;
	public static int saveSlot;
	public static int phaseTimer;
	private static String[] choiceLabels;

	// Set when the save dialog goes on to the exit prompt (save and quit).
	private static boolean quitAfterSave;

	/**
	 * Runs the save prompt in phases: 0 is the menu, 1 writes the save, 2 reports success and 3
	 * shows the failure log. Each phase after 0 waits on phaseTimer, which drops by frameDelta on
	 * every update.
	 */
	private final void handleSaveDialog(int event, int level, int[] params) {
		if (event == FN_UPDATE) {
			if (level == stackTop) {
				phaseTimer -= frameDelta;
				switch (phase) {
				case 0:
					if (needsRedraw) {
						dispatchScreen(level - 1, screenStack[level - 1], FN_UPDATE, params);
					}
					// A navigate result of -1 or 2 cancels and pops the dialog, 0 or 1 moves on to
					// the save phase, and any other value keeps the menu waiting.
					switch (navigate(3)) {
					case -1:
					case 2:
						popScreen(true);
						return;
					case 0:
					case 1:
						phase++;
						return;
					default:
						return;
					}
				case 1:
					needsRedraw = true;
					if (screenStack[stackTop - 1] != 14) {
						dispatchScreen(level - 1, screenStack[level - 1], FN_UPDATE, params);
					}
					try {
						saveGame(saveSlot);
						phase++;
					} catch (Exception ex) {
						// On failure the exception text from its last '.' onward is appended to
						// saveLog with a "|" separator, then the failure phase starts; both
						// outcomes wait 2500 before going on.
						String msg = ex.toString();
						saveLog = new StringBuffer().append(saveLog).append(msg.substring(msg.lastIndexOf(46))).append("|").toString();
						phase = 3;
					}
					phaseTimer = 2500;
					saveSoundPlayed = false;
					break;
				// No break here: the success sound plays once, guarded by saveSoundPlayed, and control
				// falls into the phase 3 timer check.
				case 2:
					if (!saveSoundPlayed) {
						triggerSound(10, true);
						saveSoundPlayed = true;
					}
				case 3:
					if (phaseTimer <= 0) {
						// The failure phase also needs the 0x4000 key to be newly pressed after
						// the timer runs out, while success closes on its own.
						if (phase == 3 && (keyState & ~prevKeys & 0x4000) == 0) {
							return;
						}
						// After a save, menu index 1 pushes screen 34 and sets quitAfterSave, which
						// stops the success message from being drawn again; any other index pops
						// the dialog.
						if (selectedIndex == 1) {
							quitAfterSave = true;
							openScreen(34, params);
						} else {
							popScreen(true);
						}
					}
					break;
				default:
					break;
				}
				return;
			}
		} else if (event == FN_RESUME) {
			// When the screen above closes, this dialog pops itself if an exit was requested or
			// the save already finished.
			if (dialogExit || phase == 3 || phase == 2) {
				popScreen(true);
				return;
			}
		} else {
			if (event == FN_RENDER) {
				if (needsRedraw) {
					resetStylus();
				}
				switch (phase) {
				case 0:
					if (needsRedraw) {
						dispatchScreen(level - 1, screenStack[level - 1], FN_RENDER, params);
						// The title depends on the sign of daysLeft: -3 gives resource 32, a space
						// and "3", while 3 gives "3" followed by resource 33.
						drawListDialog(daysLeft < 0 ? new StringBuffer().append(getStringResource(32)).append(" ").append(-daysLeft).toString()
								: new StringBuffer().append(daysLeft).append(getStringResource(33)).toString(), choiceLabels, selectedIndex, -1, -1, -1,
								0, false);
						drawSoftKeys(smallFont, -1, 0);
						needsRedraw = false;
						break;
					}
					// Once the full dialog is drawn, only the menu is repainted, and only when the
					// selection moved away from drawnIndex.
					if (selectedIndex != drawnIndex) {
						drawMenu(choiceLabels, selectedIndex);
						drawnIndex = selectedIndex;
					}
					break;
				case 2:
					if (!quitAfterSave && needsRedraw) {
						if (screenStack[stackTop - 1] != 14) {
							dispatchScreen(level - 1, screenStack[level - 1], FN_RENDER, params);
						}
						justShown = false;
						fillBorderedRect(45, 132, 150, 35, 18568, 6724044);
						smallFont.drawStringAligned(graphics, getStringResource(30), 120, 147, 12, 1);
						needsRedraw = false;
						System.out.println("DrawRoundRectangle: 15");
					}
					break;
				case 3:
					if (needsRedraw) {
						if (screenStack[stackTop - 1] != 14) {
							dispatchScreen(level - 1, screenStack[level - 1], FN_RENDER, params);
						}
						drawTitleBar(getStringResource(31), 132, 150, 35);
						needsRedraw = false;
					}
					// The failure phase covers the whole 240x298 screen in black and writes the
					// accumulated saveLog over it every frame.
					graphics.setColor(0x0);
					graphics.fillRect(0, 0, 240, 298);
					smallFont.drawWrapped(graphics, saveLog, 0, 0, 240, 298, 10, 0);
					break;
				default:
					break;
				}
				return;
			}
			if (event == FN_INIT) {
				choiceLabels = new String[]{
						getStringResource(27),
						getStringResource(28),
						getStringResource(29)
					};
				// The caller passes the save slot in params[0] and the starting phase in params[1], so a
				// caller can skip the menu by starting at phase 1.
				saveSlot = params[0];
				phase = params[1];
				selectedIndex = 0;
				quitAfterSave = (dialogExit = false);
				needsRedraw = true;
				drawnIndex = selectedIndex;
				closeResourceStreams();
			}
		}
	}

	private final void handleQuitMenu(int event, int level, int[] params) {
		if (event == FN_UPDATE) {
			if ((keyState & ~prevKeys) != 0) {
				boolean savedSfx = sfxEnabled;
				sfxEnabled = false;
				int result = navigate(2);
				sfxEnabled = savedSfx;
				switch (result) {
				case -1:
				case 1:
					dialogExit = true;
					popScreen(true);
					break;
				case 0:
					// Choosing 0 switches to screen 1 and bumps subState, while -1 or 1 closes the
					// dialog as the exit menu does.
					resetStack(1, true, params);
					subState++;
					break;
				default:
					break;
				}
				return;
			}
		} else if (event == FN_RENDER) {
			if (screenStack[stackTop - 1] == 1) {
				graphics.drawImage(backgroundImage, 0, 0, 0);
			} else if (screenStack[stackTop - 1] == 14) {
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 240, 298);
			}
			String title = getStringResource(393256);
			if (justShown) {
				selectedIndex = 1;
			}
			drawListDialog(title, menuItems, selectedIndex, -1, -1, -1, 0, false);
			drawSoftKeys(screenStack[stackTop - 1] == 14 ? textFont : smallFont, 1, 0);
			needsRedraw = false;
			return;
		} else if (event == FN_INIT) {
			selectedIndex = 1;
			// Unlike the exit menu, entering this dialog also zeroes mainListRow and lastListRow.
			mainListRow = 0;
			lastListRow = 0;
			drawnIndex = 1;
			highlightedRow = 1;
			needsRedraw = true;
		}
	}

 /**
  * Draws a bar for friendshipLevels[slot] out of 125 and the text "level/125", so a level of 80 reads
  * "80/125".
  */
 public final void drawFriendshipRow(int x, int y, int slot) {
  graphics.setColor(0xffffff);
  drawProgress(friendshipLevels[slot], 125, null, x, y);
  String label = String.valueOf(friendshipLevels[slot]) + "/" + 125;
  smallFont.drawStringAligned(graphics, label, x, y + 12, 0, 4);
  label = formatMessage(levelLabels[levelOf(slot)], slot, null, 0);
  // A three-digit friendship level makes the number wider, so the level label moves from x + 38 to x + 41.
  smallFont.drawStringAligned(graphics, label, friendshipLevels[slot] > 99 ? x + 41 : x + 38, y + 12, 0, 4);
 }

 private final void refreshHeader() {
  drawHeader(-1, getStringResource(3));
  drawStatusBar();
 }

 private final void refreshRowScreenHeader() {
  drawHeader(-1, getStringResource(4));
  drawStatusBar();
 }

	/**
	 * Builds "day month date". dayNames is indexed by DAY_OF_WEEK minus 1, because Calendar
	 * numbers Sunday as 1. monthNames is indexed by the 0-based MONTH, and the day of month is
	 * appended unpadded.
	 */
	public static final String formatDate(long time) {
		return new StringBuffer().append(dayNames[getField(time, 7) - 1])
			.append(" ").append(monthNames[getField(time, 2)])
			.append(" ").append(getField(time, 5)).toString();
	}

	private final void drawTitleBar(String title, int y, int width, int height) {
		// A width of -1 sizes the bar to the title plus 30 pixels; the bar is always centred on x
		// = 120.
		if (width == -1) {
			width = this.textFont.textWidth(title) + 30;
		}
		this.fillBorderedRect(120 - (width >> 1), y, width, height, 18568, 6724044);
		this.smallFont.drawStringAligned(this.graphics, title, 120, 13 + y, 12, 1);
		// Registers the same rectangle as the drawn bar, with 2 and 0 as its extra arguments.
		this.addRegion(120 - (width >> 1), y, width, height, 2, 0);
		System.out.println("DrawRoundRectangle: 1");
	}

 /**
  * Top bar with date, time and an icon picked from frame 17 or 18 by getField(0L, 9).
  */
 private final void drawStatusBar() {
  String label = formatMonthDay(0L);
  smallFont.drawStringAligned(graphics, label, 120, 16, 0, 1);
  label = formatTime(0L);
  smallFont.drawStringAligned(graphics, label, 224, 16, 0, 8);
  iconSet.paintFrame(graphics, getField(0L, 9) == 0 ? 17 : 18, 225, 16, 0);
 }

    /**
     * Counts how many entries of levelRequirements the slot's progress reaches and subtracts one, so
     * with ascending bounds it returns the index of the highest bound reached, or -1 when progress
     * is below all of them; with bounds 0, 30, 65 and progress 40 the result is 1.
     */
    private static final int levelOf(int slot) {
        int level = -1;
        for (int n = 0; n < levelRequirements.length; n++) {
            if (friendshipLevels[slot] >= levelRequirements[n]) {
                level++;
            }
        }
        return level;
    }

   
	/**
	 * Draws the dialog box at 20,119 sized 205 by 50, and the text field at 25,144 that is 160
	 * wide. Passing -1 as the cursor while cursorBlink is false hides the cursor. The case label
	 * is drawn at 220,152 with smallFont.
	 */
	public final void drawHeader(String title, String text, String caseLabel) {
        drawButton(title, 
            20, 119, 205, 50);
        
        drawTextField(text, cursorBlink ? cursorIndex : -1,
            25, 144, 160);

        smallFont
            .drawStringAligned(graphics, caseLabel, 220, 152, 0, 8);
    }

    /**
     * Operator codes held in opKind; randomOperator(2) only yields the first two, so easy
     * questions are always addition or subtraction.
     */
    private static final byte OP_ADD = 0;
    private static final byte OP_SUB = 1;
    private static final byte OP_MUL = 2;
    private static final byte OP_DIV = 3;
    /**
     * Difficulty codes held in difficulty, which setup sets to -1 until a choice is made; they
     * pick operand ranges, operators, scroll speed, row spacing and which level resource loads.
     */
    private static final byte DIFF_EASY = 0;
    private static final byte DIFF_MEDIUM = 1;
    private static final byte DIFF_HARD = 2;
    /**
     * While this screen is on top, a set flag makes the update phase either pop the screen (when
     * fromExtrasMenu) or push screen 14 with the same args, clear the flag and force a full repaint.
     */
    public static boolean menuRequested = false;
    /**
     * Milliseconds left before lifeBlinkCount steps; drawPlayfield reloads it to 400, so the life icons
     * swap frames every 400 ms.
     */
    public static long blinkTimer;
    /**
     * Picks the key for kind-1 rows and its label: bit 64 and "6" when set, bit 256 and "8"
     * otherwise; it also picks the intro string of the lock screen.
     */
    public static boolean altKeys;
    public static boolean gameOver;
    /**
     * Number of rows currently on screen, counted from headIndex around the ring of laneCount
     * rows.
     */
    private static byte visibleCount;
    private static short headIndex;
    /**
     * One byte[4] per row: [0] x offset counting down from 86, [1] kind (0 red, 1 blue), [2] gap
     * multiplier before the next row appears, [3] 1 once the row was hit, which hides it.
     */
    private static byte[][] laneData;
    /**
     * Counts down by scrollSpeed per update, not by time; reaching zero reveals the next row.
     */
    private static short spawnTimer;
    private static short scrollSpeed;
    private static byte difficulty;
    /**
     * Milliseconds the hit or miss states 5 and 6 last before play resumes; reloaded to 200.
     */
    private static short feedbackTimer;
    /**
     * Milliseconds before the game-over state 7 exits on its own; set to 4000 on entering the
     * result state 4, which does not consume it.
     */
    private static short endTimer;
    private static short laneCount;
    /**
     * 0 intro, 1 difficulty choice, 3 playing, 4 result, 5 hit feedback, 6 miss feedback, 7 game
     * over.
     */
    private static byte gameState;
    private static short roundScore;
    /**
     * Starts at -1 in setup; state 7 chooses its game-over variant by whether it is above zero.
     */
    private static short displayedScore;
    private static short bonus;
    public static Sprite miniGameSprite;
    /**
     * When set, the next paint clears the whole 240x298 area first; the play state leaves it clear
     * so the playfield is painted over the previous frame.
     */
    private static boolean clearOnPaint;
    public static boolean answerShown;
    /**
     * Makes the result state play sound 13 once.
     */
    public static boolean resultSoundPlayed;
    private static byte operandA;
    private static byte operandB;
    private static byte opKind;
    private static short answer;
    private static byte answerDigits;
    private static byte answerKind;
    private static String enteredText;
    /**
     * [0] holds operandA, [1] the operator character after a space, [2] operandB, drawn stacked as
     * a column sum.
     */
    private static String[] equationParts;
    private static String digitMarks;
    private static char opChar;
    /**
     * When set, the next drawKeypad generates a fresh question before drawing it.
     */
    private static boolean correctDismissed;
    /**
     * Set by checkKeyBits for any value that is not a digit bit; cleared by every drawKeypad.
     */
    private static boolean inputWrong;
    private static boolean confirmPressed;
    /**
     * While set, drawInput pads the typed answer with "?" marks for the digits still missing.
     */
    private static boolean correctPhase;
    /**
     * Steps every 400 ms; its parity picks life icon frame 2 or 3.
     */
    private static short lifeBlinkCount;
    /**
     * Counts hits; its parity alternates the player sequence between 16 and 17.
     */
    private static short hitPoseCount;
    private static Sprite kaliSprite;
    private static boolean flashing;
    /**
     * Limits the drawn key label to the first unhit visible row in each paint.
     */
    private static boolean labelShown;
    /**
     * Multiplied by (gap + 1) of a row to give the spawnTimer load before that row appears.
     */
    private static byte spawnInterval;
    private static byte miniGameLives;
    private static byte correctCount;
    /**
     * Milliseconds the result state ignores confirm keys; setup loads 1000.
     */
    private static int resultKeyDelay;
    private static byte[] targetPattern;
    private static int lockState;
    private static Sprite dialSprite;
    private static Sprite dialLitSprite;

    public final void drawKeypad()
    {
        // Frame of the quiz panel; the black fill is the keypad and equation area.
        fillBorderedRect(65, 101, 105, 118, 10074060, 10074060);
        graphics.setColor(0);
        graphics.fillRect(70, 106, 96, 65);
        graphics.setColor(4488366);

        // Digits 1 to 9 go in a 3x3 grid, 18 px apart across and 11 px apart down; each cell gets
        // a touch region carrying that digit's key bit.
        byte nextDigit = 1;
        short offsetX = 0;
        short offsetY = 0;
        for (short row = 0; row < 3; row++)
        {
            for (short col = 0; col < 3; col++)
            {
                graphics.fillRect(74 + offsetX, 174 + offsetY, 11, 9);
                smallFont.drawStringAligned(graphics, nextDigit + "", 77 + offsetX, 182 + offsetY, 12, 4);
                addRegion(74 + offsetX, 174 + offsetY, 11, 9, 1, bitForIndex(nextDigit));
                nextDigit++;
                offsetX = (short) (offsetX + 18);
            }
            offsetY = (short) (offsetY + 11);
            offsetX = 0;
        }
        // Zero sits under the middle column: 74 + 18 = 92 across, 174 + 3 * 11 = 207 plus one
        // pixel down.
        graphics.fillRect(92, 208, 11, 9);
        smallFont.drawStringAligned(graphics, "0", 95, 216, 12, 4);
        addRegion(92, 208, 11, 9, 1, bitForIndex(0));

        // Tall enter key, with an arrow drawn down and then left, with its head at the left end.
        graphics.fillRect(127, 174, 22, 42);
        graphics.setColor(16777215);
        graphics.drawLine(141, 187, 141, 209);
        graphics.drawLine(141, 209, 132, 209);
        graphics.drawLine(132, 209, 135, 206);
        graphics.drawLine(132, 209, 135, 212);
        graphics.setColor(4488366);

        // Four operator cells stacked 11 px apart in the right column, labelled /, *, + and - from
        // the top.
        byte operatorIndex = 0;
        byte opOffsetY = 0;
        while (operatorIndex < 4)
        {
            graphics.fillRect(152, 174 + opOffsetY, 11, 9);
            operatorIndex++;
            opOffsetY = (byte) (opOffsetY + 11);
        }
        smallFont.drawStringAligned(graphics, "/", 155, 181, 12, 4);
        smallFont.drawStringAligned(graphics, "*", 155, 191, 12, 4);
        smallFont.drawStringAligned(graphics, "+", 156, 203, 12, 4);
        smallFont.drawStringAligned(graphics, "-", 156, 215, 12, 4);

        drawTimer((short) 143, (short) 115, smallFont);
        drawScore(136, 169, smallFont);

        // A new question is generated here before painting, so the equation below already shows
        // it.
        if (correctDismissed)
        {
            generateQuestion();
            correctDismissed = false;
        }

        inputWrong = false;
        // Operator on the left, operandA above operandB right-aligned at x 109, then the sum bar
        // and the answer box.
        smallFont.drawStringAligned(graphics, equationParts[1], 78, 136, 12, 4);
        smallFont.drawStringAligned(graphics, equationParts[0], 109, 125, 12, 8);
        smallFont.drawStringAligned(graphics, equationParts[2], 109, 138, 12, 8);
        graphics.setColor(16777215);
        graphics.drawLine(87, 142, 109, 142);
        graphics.drawRect(87, 148, 22, 12);
    }

    /**
     * Returns 1 for any value below 10, zero and negatives included, 2 for 10 to 99 and 3
     * otherwise, and leaves that many "?" marks in digitMarks; for example, 56 gives 2 and "??".
     */
    public final int digitCount(int value)
    {
        if (value < 10)
        {
            digitMarks = "?";
            return 1;
        }
        if (value > 9 && value < 100)
        {
            digitMarks = "??";
            return 2;
        }
        digitMarks = "???";
        return 3;
    }

    public final void generateQuestion()
    {
        // randomOperands(n) yields 2 to n + 1, so easy and medium use 2 to 11 and hard uses 2 to
        // 101.
        switch (difficulty)
        {
            case DIFF_EASY:
                randomOperands(10);
                randomOperator(2);
                break;
            case DIFF_MEDIUM:
                randomOperands(10);
                randomOperator(4);
                break;
            case DIFF_HARD:
                randomOperands(100);
                randomOperator(4);
                break;
        }

        switch (opKind)
        {
            case OP_ADD:
                answer = (short) (operandA + operandB);
                opChar = '+';
                break;
            // Rerolls until operandA exceeds operandB, so the difference is at least 1.
            case OP_SUB:
                while (operandA <= operandB)
                {
                    if (difficulty != DIFF_HARD)
                    {
                        randomOperands(10);
                    }
                    else
                    {
                        randomOperands(100);
                    }
                }
                answer = (short) (operandA - operandB);
                opChar = '-';
                break;
            // Rerolls with a bound of 12 until both operands are 12 or less, so products run from
            // 4 to 144; for example, 7 * 12 = 84.
            case OP_MUL:
                while (operandA > 12 || operandB > 12)
                {
                    randomOperands(12);
                }
                answer = (short) (operandA * operandB);
                opChar = '*';
                break;
            // operandB is never below 2, so % cannot divide by zero; rerolls until the division is
            // exact and the operands differ, giving quotients of at least 2, for example 18 / 6 =
            // 3.
            case OP_DIV:
                while (operandA % operandB != 0 || operandA == operandB)
                {
                    if (difficulty != DIFF_HARD)
                    {
                        randomOperands(10);
                    }
                    else
                    {
                        randomOperands(100);
                    }
                }
                answer = (short) (operandA / operandB);
                opChar = '/';
                break;
        }

        equationParts[0] = operandA + "";
        equationParts[1] = " " + opChar;
        equationParts[2] = operandB + "";
        // answerDigits is at most 3; the largest answers are 202 from a hard sum and 144 from a
        // product.
        answerDigits = (byte) digitCount(answer);
    }

    public final void randomOperands(int max)
    {
        // The mask clears the sign bit, so the remainder is 0 to max - 1 and each operand is 2 to
        // max + 1.
        operandA = (byte) (2 + (miniGameRandom.nextInt() & 0x7ffffff) % max);
        operandB = (byte) (2 + (miniGameRandom.nextInt() & 0x7ffffff) % max);
    }

    public final void randomOperator(int max)
    {
        // Clearing the sign bit keeps the result in 0 to max - 1.
        opKind = (byte) ((miniGameRandom.nextInt() & Integer.MAX_VALUE) % max);
    }

    public final void checkKeyBits()
    {
        int key = lowestNewKey();
        int shiftedKey = key << 1;
        int mask = 1;

        switch (key)
        {
            // This key resets roundScore and nothing else.
            case 16384:
                roundScore = 0;
                return;
            case 262144:
            case 4194304:
            case 8388608:
                confirmPressed = true;
                return;
            default:
            {
                // Digit keys are the single bits 1 << digit
                int digit;
                // mask doubles before each test, so digit d matches when key << 1 equals 2^(d +
                // 1), i.e. key is 1 << d; for example, key 8 matches at digit 3 and appends "3" to
                // enteredText.
                for (digit = 0; digit < 10; digit++)
                {
                    mask *= 2;
                    if (shiftedKey == mask)
                    {
                        enteredText += digit;
                        break;
                    }
                }

                // The loop ran out, so key was not a single digit bit; a key value of 0 lands here
                // too.
                if (digit == 10)
                {
                    inputWrong = true;
                }
                return;
            }
        }
    }

    public final void drawInput(int qKind)
    {
        // Kind 1 draws nothing for one-digit answers or for three-digit answers whose answerKind
        // is neither 1 nor 2.
        switch (qKind)
        {
            case 0:
                smallFont.drawStringAligned(graphics, enteredText, 107, 158, 12, 8);
                break;
            case 1:
                // Typed digits shift left to leave room for the "?" marks at x 107: one mark at x
                // 100 for this case, and two marks at x 93 for the next.
                if (answerDigits == 2 || (answerDigits == 3 && answerKind == 2))
                {
                    smallFont.drawStringAligned(graphics, enteredText, 100, 158, 12, 8);
                    if (correctPhase)
                    {
                        smallFont.drawStringAligned(graphics, "?", 107, 158, 12, 8);
                    }
                }
                else if (answerDigits == 3 && answerKind == 1)
                {
                    smallFont.drawStringAligned(graphics, enteredText, 93, 158, 12, 8);
                    if (correctPhase)
                    {
                        smallFont.drawStringAligned(graphics, "??", 107, 158, 12, 8);
                    }
                }
                break;
        }
    }

    public final void tickTimeout()
    {
        // When updateTimer reports false the round ends: the result state starts, with 4000 ms
        // queued for the later game-over countdown.
        if (!updateTimer())
        {
            endTimer = 4000;
            gameState = 4;
        }
    }

    // Phase 0 updates, 1 paints, 2 sets up and 3 tears down the screen
    private final void handleTimingGame(int event, int screenId, int[] args)
    {
        if (event == FN_UPDATE)
        {
            // updateState runs on every update, but a true result only pops the screen while it is
            // on top.
            boolean done = updateState();
            if (screenId == stackTop)
            {
                if (done)
                {
                    // The round's score is kept before the screen goes away.
                    bestScore = roundScore;
                    popScreen(true);
                }
                if (menuRequested)
                {
                    if (fromExtrasMenu)
                    {
                        popScreen(true);
                    }
                    else
                    {
                        openScreen(14, args);
                        menuRequested = false;
                        clearOnPaint = true;
                    }
                }
            }
        }
        else if (event == FN_RENDER)
        {
            // Touch regions are set up again on each paint, so each state below registers only its
            // own.
            resetStylus();
            if (clearOnPaint)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 298);
            }
            // Only the play state skips the full clear on the next paint.
            clearOnPaint = gameState != 3;
            drawSoftKeys(smallFont, gameState == 4 ? -1 : 1,
                    gameState == 4 ? 0 : -1);

            switch (gameState)
            {
                case 0:
                    drawMessageBox(getStringResource(393217), 41, 104, 153, 100);
                    return;
                case 1:
                    // The three regions stacked 12 px apart carry the values 2, 4 and 8, one per
                    // menu line.
                    if (fromExtrasMenu)
                    {
                        answerShown = true;
                        drawMessageBox(getStringResource(393221), 41, 115, 153, 100);
                        resetStylus();
                        addRegion(70, 147, 100, 11, 1, 2);
                        addRegion(70, 159, 100, 11, 1, 4);
                        addRegion(70, 171, 100, 11, 1, 8);
                    }
                    break;
                case 3:
                    drawPlayfield();
                    return;
                case 4:
                    if (!fromExtrasMenu)
                    {
                        drawDialog(getStringResource(393248), 56, 99, 126, 100);
                        addRegion(56, 99, 126, 100, 2, 0);
                        // Shows correctCount, the red and blue row markers, the points per hit
                        // from scores[4] and their product; for example, 7 hits at 5 points shows
                        // 35.
                        textFont.drawStringAligned(graphics, correctCount + "", 114, 129, 12, 8);
                        graphics.setColor(16711680);
                        graphics.fillArc(120, 119, 12, 12, 0, 360);
                        graphics.setColor(255);
                        graphics.fillArc(135, 119, 12, 12, 0, 360);
                        textFont.drawStringAligned(graphics, "X  " + scores[4], 114, 149, 12, 8);
                        iconSet.paintFrame(graphics, 6, 125, 149, 0);
                        graphics.setColor(0);
                        graphics.drawLine(80, 154, 120, 154);
                        graphics.drawRect(80, 159, 40, 14);
                        textFont.drawStringAligned(graphics, "" + (correctCount * scores[4]), 112, 169, 12, 8);
                        return;
                    }
                    break;
                // Hit and miss feedback repaint the playfield, then cover the target circle with
                // sprite frame 0 or 1.
                case 5:
                    drawPlayfield();
                    miniGameSprite.paintFrame(graphics, 0, 86, 147, 0);
                    return;
                case 6:
                    drawPlayfield();
                    miniGameSprite.paintFrame(graphics, 1, 86, 147, 0);
                    return;
                case 7:
                    if (!fromExtrasMenu)
                    {
                        // Without fromExtrasMenu the final score is computed only here, and roundScore
                        // takes it so that the exit keeps it.
                        displayedScore = roundScore = (short) (correctCount * scores[4]);
                    }
                    if (displayedScore > 0)
                    {
                        drawMiniGameMessage(2, textFont);
                    }
                    else
                    {
                        drawMiniGameMessage(3, textFont);
                    }
                break;
            }
        }
        else if (event == FN_INIT)
        {
            // Seeded from the clock, so every session gets a different question and pattern
            // sequence.
            miniGameRandom = new Random(System.currentTimeMillis());
            roundScore = 0;
            displayedScore = -1;
            miniGameLives = 3;
            lifeBlinkCount = 0;
            hitPoseCount = 0;
            bonus = 0;
            correctCount = 0;
            resultKeyDelay = 1000;
            blinkTimer = 400L;
            loadMiniGameSprite();
            kaliSprite = new Sprite(3392);
            flashing = false;
            labelShown = false;
            clearOnPaint = true;
            // -1 keeps the difficulty menu waiting until readDifficulty returns a real choice.
            difficulty = -1;
            // Actors are loaded only once; later sessions reuse them.
            if (Actor.actors == null)
            {
                Actor.loadAll(11, 2);
            }
            Actor.actors[Actor.playerIndex].selectSprite(1);
            Actor.actors[Actor.playerIndex].activeSprite.originX = 103;
            Actor.actors[Actor.playerIndex].activeSprite.originY = 125;
            Actor.actors[Actor.playerIndex].activeSprite.setSequence(17);
            // Resources 18 and 19 hold the level data read by loadLanes; they are retained before
            // reloadResources and released in teardown.
            retainResource(18);
            retainResource(19);
            reloadResources();
            // With fromExtrasMenu the intro text is skipped and play starts at the difficulty choice.
            gameState = fromExtrasMenu ? (byte) 1 : (byte) 0;
            resultSoundPlayed = false;
            answerShown = false;
        }
        else if (event == FN_DISPOSE)
        {
            // Teardown mirrors setup: it drops the miniGameRandom source, overlay, sprite and rows, then
            // restores player sprite 0 and releases the level resources.
            miniGameRandom = null;
            releaseMiniGameSprite();
            kaliSprite.release();
            kaliSprite = null;
            laneData = null;
            Actor.actors[Actor.playerIndex].selectSprite(0);
            releaseResource(18);
            releaseResource(19);
            reloadResources();
        }
    }

    public final boolean updateState()
    {
        // keyState & ~prevKeys holds the keys pressed in this frame only
        if ((keyState & ~prevKeys & 16384) != 0 && gameState != 4)
        {
            if (gameState < 3)
            {
                gameOver = false;
            }
            return true;
        }
        switch (gameState)
        {
            case 0:
                if ((keyState & ~prevKeys) != 0)
                {
                    gameState = 1;
                }
                break;
            case 1:
                difficulty = readDifficulty();
                if (difficulty != -1)
                {
                    gameState = 3;
                    headIndex = 0;
                    timeLeft = 30000;
                    visibleCount = 1;
                    feedbackTimer = 200;
                    setDifficultyParams();
                    loadLanes();
                }
                break;
            case 3:
                tickTimeout();
                advanceLanes();
                // Any new key press during play is judged, but only while at least one row is
                // visible.
                if ((keyState & ~prevKeys) != 0 &&
                    visibleCount > 0)
                {
                    checkHit();
                }
                break;
            case 4:
                if (!resultSoundPlayed)
                {
                    triggerSound(13, true);
                    resultSoundPlayed = true;
                }
                // Confirm keys 0x8020 (bit 32 is digit 5) are ignored until resultKeyDelay runs out;
                // fromExtrasMenu passes straight on to game over.
                resultKeyDelay -= frameDelta;
                if ((resultKeyDelay <= 0 && (keyState & ~prevKeys &
                    0x8020) != 0) || fromExtrasMenu)
                {
                    gameState = 7;
                }
                break;
            case 5:
                tickTimeout();
                advanceLanes();
                // Rows keep scrolling and the clock keeps running during the 200 ms feedback.
                feedbackTimer = (short) (feedbackTimer - frameDelta);
                if (feedbackTimer <= 0)
                {
                    gameState = 3;
                    feedbackTimer = 200;
                    if (fromExtrasMenu)
                    {
                        // Gives 8, 16 or 24 points for easy, medium or hard.
                        roundScore += (difficulty + 1) * 8;
                    }
                    correctCount++;
                }
                break;
            case 6:
                tickTimeout();
                advanceLanes();
                feedbackTimer = (short) (feedbackTimer - frameDelta);
                if (feedbackTimer <= 0)
                {
                    gameState = 3;
                    feedbackTimer = 200;
                    // Losing the third life ends the round exactly as a timeout does.
                    miniGameLives--;
                    if (miniGameLives == 0)
                    {
                        endTimer = 4000;
                        gameState = 4;
                    }
                }
                break;
            case 7:
                // Game over lasts up to 4000 ms; clearing keys stops the press that ended it from
                // reaching the next screen.
                endTimer = (short) (endTimer - frameDelta);
                if (endTimer <= 0 || (keyState & ~prevKeys &
                    0x4000) != 0)
                {
                    clearKeys();
                    laneData = null;
                    return true;
                }
                break;
        }

        return false;
    }

    public final void drawPlayfield()
    {
        // Framed, banded backdrop; the hit target is the ringed circle at x 87.
        graphics.setColor(4812199);
        graphics.fillRect(64, 110, 108, 93);
        graphics.setColor(18568);
        graphics.fillRect(65, 111, 106, 89);
        graphics.setColor(12124160);
        graphics.fillRect(70, 121, 96, 16);
        graphics.setColor(15534848);
        graphics.fillRect(70, 137, 96, 6);
        graphics.setColor(3342848);
        graphics.fillRect(70, 143, 96, 24);
        graphics.setColor(5832960);
        graphics.fillRect(70, 167, 96, 14);
        graphics.setColor(11928832);
        graphics.fillRect(70, 181, 96, 1);
        graphics.setColor(8717056);
        graphics.fillRect(70, 182, 96, 3);
        graphics.setColor(4812199);
        graphics.drawRect(70, 120, 96, 65);
        miniGameSprite.paintFrame(graphics, 4, 60, 107, 0);
        graphics.setColor(5832960);
        graphics.fillArc(87, 148, 13, 12, 0, 360);
        graphics.setColor(15566592);
        graphics.drawArc(86, 147, 14, 13, 0, 360);
        drawTimer((short) 142, (short) 118, smallFont);

        if (fromExtrasMenu)
        {
            drawScore(140, 196, smallFont);
        }

        // Walks visible rows from headIndex; at laneCount it wraps to 0 and trims the bound to the
        // rows left, e.g. with laneCount 20, headIndex 18 and 4 visible it draws rows 18, 19, 0
        // and 1.
        int maxRow = headIndex + visibleCount;
        short minRow = headIndex;
        String redLabel = "5";
        String blueLabel = altKeys ? "6" : "8";

        for (int j = minRow; j < maxRow; j++)
        {
            // The lanes form a ring buffer
            if (j == laneCount)
            {
                j = 0;
                maxRow = visibleCount - (laneCount - minRow);
            }
            // Rows already hit stay hidden until they are recycled.
            if (laneData[j][3] != 0)
            {
                continue;
            }
            String label;
            // Kind 0 is red and labelled "5" for key bit 32; kind 1 is blue and labelled with its
            // own key; any other kind is drawn as kind 0.
            switch (laneData[j][1])
            {
                case 0:
                    graphics.setColor(16711680);
                    label = redLabel;
                    break;
                case 1:
                    graphics.setColor(255);
                    label = blueLabel;
                    break;
                default:
                    graphics.setColor(16711680);
                    label = redLabel;
                    break;
            }
            if (!labelShown)
            {
                smallFont.drawStringAligned(graphics, label, 91, 158, 12, 4);
                labelShown = true;
            }
            // Rows enter at x 156 (70 + 86) and move left past the target.
            graphics.fillArc(70 + laneData[j][0], 148, 12, 12, 0, 360);
        }

        labelShown = false;

        // headIndex may reach laneCount in advanceLanes; it wraps here.
        if (headIndex == laneCount)
        {
            headIndex = 0;
        }

        kaliSprite.paintFrame(graphics, 0, 120, 176, 0);

        // A hit shows pose frame 1 once, then switches to the other of sequences 16 and 17.
        if (flashing)
        {
            Actor.actors[Actor.playerIndex].activeSprite.frameIndex = 1;
            Actor.actors[Actor.playerIndex].activeSprite.paint(graphics);
            Actor.actors[Actor.playerIndex].activeSprite.setSequence(16 + (hitPoseCount % 2));
            hitPoseCount++;
            flashing = false;
        }
        else
        {
            Actor.actors[Actor.playerIndex].activeSprite.paint(graphics);
        }

        blinkTimer -= frameDelta;
        if (blinkTimer <= 0L)
        {
            lifeBlinkCount++;
            blinkTimer = 400L;
        }

        // Lives sit 31 px apart from x 88, so three miniGameLives give 88, 119 and 150.
        byte lifeIndex = 0;
        byte lifeX = 18;

        while (lifeIndex < miniGameLives)
        {
            miniGameSprite.paintFrame(graphics, 2 + (lifeBlinkCount % 2), 70 + lifeX, 185, 0);
            lifeIndex++;
            lifeX += 31;
        }
    }

    public final void advanceLanes()
    {
        short maxRow = (short) (headIndex + visibleCount);
        short minRow = headIndex;

        // spawnTimer counts update calls, not milliseconds: for easy with gap 1 it loads 30 * 2 =
        // 60 and, at 2 per call, reveals the next row 30 updates later.
        spawnTimer = (short) (spawnTimer - scrollSpeed);

        if (spawnTimer <= 0)
        {
            // The gap of the next row to appear (index headIndex + visibleCount) sets the wait
            // after it; maxRow was taken earlier, so the new row only starts moving on the next
            // call.
            spawnTimer = (short) (spawnInterval * (laneData[maxRow % laneCount][2] + 1));
            visibleCount++;
        }

        for (short j = minRow; j < maxRow; j++)
        {
            if (j == laneCount)
            {
                j = 0;
                maxRow = (short) (visibleCount - (laneCount - minRow));
            }

            // A row reaching the left edge leaves the ring: it is rewound to 86 and unmarked for
            // reuse, and the head advances.
            if (laneData[j][0] <= 0)
            {
                laneData[j][0] = 86;

                if (laneData[j][3] == 1)
                {
                    laneData[j][3] = 0;
                }

                visibleCount--;
                headIndex++;
            }
            else
            {
                laneData[j][0] = (byte) (laneData[j][0] - scrollSpeed);
            }
        }
    }

    public final void loadLanes()
    {
        // Easy uses resource 19 and medium and hard share 18; the data is a count byte followed by
        // one kind byte and one gap byte per row.
        byte[] data = null;

        switch (difficulty)
        {
            case DIFF_EASY:
                data = getResourceBytes(19);
                break;
            case DIFF_MEDIUM:
            case DIFF_HARD:
                data = getResourceBytes(18);
                break;
        }

        // For example, bytes 3, 0,1, 1,0, 0,2 give three rows: red with gap 1, blue with gap 0,
        // red with gap 2.
        int j = 0;
        short offset = 1;

        laneCount = (byte) readU8(data, 0);
        laneData = new byte[laneCount][];

        while (j < laneCount)
        {
            laneData[j] = new byte[4];
            laneData[j][0] = 86;
            laneData[j][1] = (byte) readU8(data, offset++);
            laneData[j][2] = (byte) readU8(data, offset++);
            laneData[j][3] = 0;
            j++;
        }

        // The first wait comes from row 0's gap.
        spawnTimer = (short) (spawnInterval * (laneData[0][2] + 1));
    }

    public final void checkHit()
    {
        short i;

        // The oldest visible row decides the press, and only if its x offset is 6 to 22, i.e.
        // screen x 76 to 92 around the target.
        for (i = headIndex; i < headIndex + visibleCount; i++)
        {
            if (i == laneCount)
            {
                i = 0;
            }

            // Past the wrap the visible rows end at headIndex + visibleCount - laneCount.
            if (i == headIndex + visibleCount - laneCount)
            {
                break;
            }

            // A row already hit is hidden and is not hit again.
            if (laneData[i][3] == 1)
            {
                continue;
            }

            if (laneData[i][0] <= 22 && laneData[i][0] >= 6)
            {
                // Digit 5 (bit 32) hits a red row; the kind-1 key hits a blue row; any other press
                // while a row is in the window is a miss.
                if ((keyState & ~prevKeys & 32) != 0 && laneData[i][1] == 0)
                {
                    triggerSound(31, true);
                }
                else
                {
                    if ((keyState & ~prevKeys & (altKeys ? 64 : 256)) == 0 || laneData[i][1] != 1)
                    {
                        triggerSound(29, true);
                        gameState = 6;
                        return;
                    }
                    triggerSound(33, true);
                }

                // Marking the row hides it; play enters the hit state and the player pose flashes.
                laneData[i][3] = 1;
                gameState = 5;
                flashing = true;
                return;
            }
        }

        // A press with no row in the window also counts as a miss.
        gameState = 6;
        triggerSound(29, true);
    }

    public final void setDifficultyParams()
    {
        switch (difficulty)
        {
            case DIFF_EASY:
                spawnInterval = 30;
                scrollSpeed = 2;
                break;
            case DIFF_MEDIUM:
                spawnInterval = 20;
                scrollSpeed = 3;
                break;
            case DIFF_HARD:
                spawnInterval = 12;
                scrollSpeed = 4;
                break;
            // With no valid difficulty only scrollSpeed is set; spawnInterval keeps its previous
            // value.
            default:
                scrollSpeed = 3;
                break;
        }
    }

    private final void handleLockPuzzle(int event, int stackLevel, int[] ctx)
    {
        if (event == FN_UPDATE)
        {
            // Same protocol as the timing game, with tickLockPuzzle deciding the exit and popping
            // the screen only when it is on top.
            boolean puzzleDone = tickLockPuzzle();
            if (stackLevel != stackTop)
            {
                return;
            }
            if (puzzleDone)
            {
                bestScore = roundScore;
                popScreen(true);
            }
            if (menuRequested)
            {
                if (fromExtrasMenu)
                {
                    popScreen(true);
                }
                else
                {
                    openScreen(14, ctx);
                    menuRequested = false;
                    clearOnPaint = true;
                }
            }
        }
        else if (event == FN_RENDER)
        {
            resetStylus();
            if (clearOnPaint)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 298);
            }
            // Text, menu and end states (1, 2, 8, 9 and 10) clear the screen on the next paint;
            // dial states 3 to 7 paint over the previous frame.
            clearOnPaint = lockState == 1||
                         lockState == 2||
                         lockState == 9 ||
                         lockState == 10||
                         lockState == 8;
            drawSoftKeys(smallFont, 1, -1);

            switch (lockState)
            {
                case 1:
                    drawMessageBox(getStringResource(altKeys ? 393219 : 393218), 41, 109, 153, 100);
                    break;
                case 2:
                    if (fromExtrasMenu)
                    {
                        answerShown = true;
                        drawMessageBox(getStringResource(393221), 41, 115, 153, 100);
                        resetStylus();
                        addRegion(70, 147, 100, 11, 1, 2);
                        addRegion(70, 159, 100, 11, 1, 4);
                        addRegion(70, 171, 100, 11, 1, 8);
                    }
                break;
                case 3:
                case 4:
                    drawLockDial();
                    textFont.drawStringAligned(graphics, getStringResource(393252), 81, 65, 12, 4);
                    break;
                case 5:
                    drawLockDial();
                    textFont.drawStringAligned(graphics, getStringResource(393253), 81, 65, 12, 4);
                    break;
                case 6:
                    drawLockDial();
                    miniGameSprite.paintFrame(graphics, 0, 112, 148, 0);
                    break;
                case 7:
                    drawLockDial();
                    miniGameSprite.paintFrame(graphics, 1, 112, 148, 0);
                    break;
                case 8:
                    drawMessageBox(getStringResource(393222), 59, 105, 121, 59);
                    break;
                case 9:
                    drawMiniGameMessage(3, textFont);
                    break;
                case 10:
                    drawMiniGameMessage(2, textFont);
                    break;
            }
        }
        else if (event == FN_INIT)
        {
            startMiniGame();
            // With fromExtrasMenu the intro text is skipped in favor of the menu in state 2.
            lockState = fromExtrasMenu ? 2 : 1;
            dialSprite = new Sprite();
            dialSprite.setupSheet(716);
            dialLitSprite = new Sprite();
            dialLitSprite.setupSheet(716);
            clearOnPaint = true;
            resultSoundPlayed = false;
            answerShown = false;
        }
        else if (event == FN_DISPOSE)
        {
            // Drops the pattern and both sheet sprites, so a new setup must run before painting
            // again.
            stopMiniGame();
            targetPattern = null;
            dialSprite = null;
            dialLitSprite = null;
        }
    }

    // Lock puzzle steps: the pattern value or pattern place being shown or taken, the milliseconds
    // left in a timed state, and the dial button lit last (-1 for none).
    private static int lockIndex;
    private static int lockTimer;
    private static int lockLit;

    /**
     * Lock puzzle update. lockState 1 is the intro, 2 the difficulty choice, 3 shows one value of
     * targetPattern on the dial and 4 the pause after it, 5 takes the pattern back by direction
     * keys (values 0 to 3 in Actor.dirMasks order), 6 and 7 show a right or a wrong pattern, 8
     * ends the rounds, and 9 and 10 show the result. Each right pattern scores like a hit of the
     * timing game and the next one is one value longer. Returns true when the screen should close.
     */
    private final boolean tickLockPuzzle() {
        if ((keyState & ~prevKeys & 0x4000) != 0 && lockState < 9) {
            return true;
        }
        lockTimer -= frameDelta;
        switch (lockState) {
            case 1:
                if ((keyState & ~prevKeys) != 0) {
                    lockState = 2;
                }
                break;
            case 2:
                difficulty = readDifficulty();
                if (difficulty != -1) {
                    roundScore = 0;
                    targetPattern = new byte[3 + difficulty];
                    showLockPattern();
                }
                break;
            case 3:
                if (lockTimer <= 0) {
                    lockState = 4;
                    lockTimer = 250;
                    lockLit = -1;
                }
                break;
            case 4:
                if (lockTimer <= 0) {
                    if (++lockIndex < targetPattern.length) {
                        lockState = 3;
                        lockTimer = 600;
                        lockLit = targetPattern[lockIndex];
                    } else {
                        lockState = 5;
                        lockIndex = 0;
                    }
                }
                break;
            case 5:
                for (int i = 0; i < 4; i++) {
                    if ((keyState & ~prevKeys & Actor.dirMasks[i]) != 0) {
                        lockLit = i;
                        lockTimer = 1000;
                        if (targetPattern[lockIndex] != i) {
                            lockState = 7;
                            triggerSound(29, true);
                        } else if (++lockIndex == targetPattern.length) {
                            lockState = 6;
                            roundScore += (difficulty + 1) * 8;
                            triggerSound(30, true);
                        }
                        break;
                    }
                }
                break;
            case 6:
                if (lockTimer <= 0) {
                    if (targetPattern.length < 8) {
                        targetPattern = new byte[targetPattern.length + 1];
                        showLockPattern();
                    } else {
                        lockState = 8;
                        lockTimer = 2000;
                    }
                }
                break;
            case 7:
                if (lockTimer <= 0) {
                    lockState = 8;
                    lockTimer = 2000;
                }
                break;
            case 8:
                if (lockTimer <= 0 || (keyState & ~prevKeys & 0x208020) != 0) {
                    lockState = roundScore > 0 ? 10 : 9;
                    lockTimer = 4000;
                    triggerSound(13, true);
                }
                break;
            default:
                // The result closes after 4000 ms or on a key; clearing keys keeps that key from
                // reaching the next screen.
                if (lockTimer <= 0 || (keyState & ~prevKeys & 0x20c020) != 0) {
                    clearKeys();
                    return true;
                }
                break;
        }
        return false;
    }

    // Starts a round: a new pattern, shown from its first value.
    private final void showLockPattern() {
        randomizePattern();
        lockIndex = 0;
        lockState = 3;
        lockTimer = 600;
        lockLit = targetPattern[0];
    }

    // The dial: dialSprite's four buttons around the centre in Actor.dirMasks order (right, up, left,
    // down), and over the lit one dialLitSprite's lit frame.
    private final void drawLockDial() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 298);
        for (int i = 0; i < 4; i++) {
            int x = i == 0 ? 144 : i == 2 ? 80 : 112;
            int y = i == 1 ? 108 : i == 3 ? 172 : 140;
            dialSprite.paintFrame(graphics, i, x, y, 0);
            if (i == lockLit) {
                dialLitSprite.paintFrame(graphics, 4 + i, x, y, 0);
            }
        }
    }

    // Fills the pattern with values 0..3, never repeating the previous one
    private static final void randomizePattern()
    {
        // prev starts at -1, which no roll can equal, so the first slot takes any value; the mask
        // and modulo give 0 to 3, e.g. 2, 0, 3, 0.
        byte prev = -1;
        for (int i = 0; i < targetPattern.length; i++)
        {
            do
            {
                targetPattern[i] = (byte) ((miniGameRandom.nextInt() & 7) % 4);
            } while (targetPattern[i] == prev);
            prev = targetPattern[i];
        }
    }

    private static long timerNow;
    private static long previousTime;
    /**
     * Milliseconds left in a mini-game round; set to 30000 when answering starts and reduced only
     * by updateTimer.
     */
    private static int timeLeft;
    private static short resultTimer;
    /**
     * Also selects what event 1 paints, so changing a state number means updating both
     * updateMiniGame and handleMiniGame.
     */
    private static byte miniGameState;
    private static String bonusText;
    private static short scoreTickTimer;
    private static boolean miniGameRedraw;
    public static boolean hideSoftKeys;
    public static boolean endSoundPlayed;
    private static byte digitCount;
    // Blinks where the answer goes while no digit is typed, the mark that drawInput uses.
    private static String cursorText = "?";
    private static boolean newQuestion;
    private static boolean cursorVisible;
    private static boolean rewardGiven;
    private static int cursorBlinkTimer;

    /**
     * Draws the end-of-round or bonus box on a fixed panel at (56, 89, 126, 100). Type 2 shows the
     * roundScore, type 3 shows a failure text, and type 5 appends bonusText without drawing soft keys.
     */
    private final void drawMiniGameMessage(int type, Sprite textFont) {
        switch (type) {
            case 2:
                System.out.println(" kMiniGame_kInstructionsForGameOverGood");
                // A negative roundScore is clamped to 0 here before it is shown, so the panel never
                // prints a negative number.
                if (roundScore < 0) {
                    roundScore = 0;
                }
                drawDialog(getText(393248), 56, 89, 126, 100);
                textFont.drawString(graphics, getText(393223), 120, 129, 12, 1);
                textFont.drawString(graphics, "" + roundScore, 107, 161, 12, 1);
                iconSet.paintFrame(graphics, 7, 127, 175, 0);
                addRegion(56, 89, 126, 100, 2, 0);
                drawSoftKeys(smallFont, 1, 0);
                return;
            case 3:
                {
                    System.out.println("kMiniGame_kInstructionsForGameOverBad");
                    drawDialog(getText(393248), 56, 89, 126, 100);
                    // The failure text depends on whether screen 23 is the top screen.
                    int textId = screenStack[stackTop] == 23 ? 393226 : 393224;
                    textFont.drawString(graphics, getText(textId), 120, 129, 12, 1);
                    addRegion(56, 89, 126, 100, 2, 0);
                    drawSoftKeys(smallFont, 1, 0);
                    return;
                }
            case 5:
                System.out.println("kMiniGame_kInstructionsForBonus");
                drawDialog(getText(393248), 56, 89, 126, 100);
                textFont.drawString(graphics, getText(393223), 120, 129, 12, 1);
                textFont.drawString(graphics, getText(393225) + bonusText, 120, 161, 12, 1);
                addRegion(56, 89, 126, 100, 2, 0);
                break;
            default:
                break;
        }
    }

    // Counts the displayed roundScore one step per tick towards the real roundScore
    private final void drawScore(int x, int y, Sprite digits) {
        // Moves at most one point per tick. The timer is reset to 1, so with frameDelta of 1 or
        // more the count steps every frame; a gap of 40 points takes 40 frames.
        scoreTickTimer -= frameDelta;
        if (scoreTickTimer <= 0) {
            if (displayedScore < roundScore) {
                displayedScore++;
            } else if (displayedScore > roundScore) {
                displayedScore--;
                // If counting down goes below zero, both the shown and the real roundScore are pinned
                // at 0.
                if (displayedScore < 0) {
                    displayedScore = 0;
                    roundScore = 0;
                }
            }
            scoreTickTimer = 1;
        }
        if (displayedScore > 999) {
            displayedScore = 999;
        }
        // Keeps the last three characters: 7 draws as "007"; the clamp above keeps the value at
        // 999 or less so it always fits.
        String s = "000" + displayedScore;
        digits.drawGlyphs(graphics, s, s.length() - 3, 3, x + 11, y - 1, 0, 0);
        iconSet.paintFrame(graphics, 13, x, y, 0);
    }

    private final void startMiniGame() {
        stopSound();
        // A fresh time-seeded Random is made each time a game starts; stopMiniGame drops it again.
        miniGameRandom = new Random(System.currentTimeMillis());
        roundScore = 0;
        // -1 makes drawScore count up to 0 on its first tick.
        displayedScore = -1;
        scoreTickTimer = 0;
        loadMiniGameSprite();
    }

    private final void stopMiniGame() {
        miniGameRandom = null;
        releaseMiniGameSprite();
    }

    // Returns false once the time is up; gaps of a second or more are not counted
    public final boolean updateTimer() {
        // The gap between two calls is subtracted from timeLeft. Going from 5000 to 5016 takes off
        // 16 ms. A gap of 1000 ms or more counts as 0, so the first call after a pause does not
        // consume the round.
        previousTime = timerNow;
        timerNow = System.currentTimeMillis();
        long elapsed;
        if ((elapsed = timerNow - previousTime) >= 1000L) {
            elapsed = 0L;
        }
        timeLeft = (int) (timeLeft - elapsed);
        if (timeLeft <= 0) {
            timeLeft = 0;
            return false;
        }
        return true;
    }

    public final void drawTimer(short x, short y, Sprite digits) {
        // Assumes under a minute is left, which holds for the 30000 set when answering starts: 7
        // seconds draws "0:07" and 25 draws "0:25".
        short seconds = (short) (timeLeft / 1000);
        digits.drawString(graphics, "0:" + (seconds < 10 ? "0" : "") + seconds, x, y, 12, 20);
    }

    /**
     * Paired with releaseMiniGameSprite; startMiniGame and stopMiniGame call them in turn.
     */
    public final void loadMiniGameSprite() {
        miniGameSprite = new Sprite(6896);
    }

    public final void releaseMiniGameSprite() {
        miniGameSprite.release();
        miniGameSprite = null;
    }

    /**
     * Without fromExtrasMenu the level is always 1. Otherwise only an exact key state of 2, 4 or
     * 8 picks level 0, 1 or 2, and anything else gives -1, which keeps the game waiting in state
     * 1.
     */
    private static final byte readDifficulty() {
        if (!fromExtrasMenu) {
            return DIFF_MEDIUM;
        }
        switch (keyState) {
            case 2:
                return DIFF_EASY;
            case 4:
                return DIFF_MEDIUM;
            case 8:
                return DIFF_HARD;
            default:
                return -1;
        }
    }

    /**
     * Draws a framed panel with wrapped text and soft keys.
     */
    public final void drawMessageBox(String text, int x, int y, int width, int height) {
        drawDialog(getText(393248), x, y, width, height);
        addRegion(x, y, width, height, 2, 0);
        textFont.drawWrapped(graphics, text, x, y, width - 20, 80, 12, 65537);
        textFont.drawWrapped(graphics, text, 118, 132, width - 20, 80, 12, 1);
        // On screen 23 without fromExtrasMenu the soft keys are always shown; elsewhere
        // hideSoftKeys can hide them.
        if (screenStack[stackTop] == 23 && !fromExtrasMenu) {
            drawSoftKeys(smallFont, 1, 0);
            return;
        }
        drawSoftKeys(smallFont, 1, hideSoftKeys ? -1 : 0);
    }

    /**
     * Mini-game screen handler. Event 0 runs the game logic and the cursor blink every frame, but
     * closing and opening the menu happen only while this screen is on top.
     */
    private final void handleMiniGame(int event, int screen, int[] params) {
        if (event == FN_UPDATE) {
            boolean finished = updateMiniGame();
            // Toggles the answer cursor every 50 units of frameDelta.
            if (cursorBlinkTimer <= 0) {
                cursorVisible = !cursorVisible;
                cursorBlinkTimer = 50;
            } else {
                cursorBlinkTimer -= frameDelta;
            }
            if (screen == stackTop) {
                if (finished) {
                    // The final roundScore is kept in bestScore before the screen closes, so it is
                    // still available after event 3 frees the game.
                    bestScore = roundScore;
                    popScreen(true);
                }
                if (menuRequested) {
                    // With fromExtrasMenu a menu request closes the game; otherwise it opens
                    // screen 14 over it and clears the request.
                    if (fromExtrasMenu) {
                        popScreen(true);
                        return;
                    }
                    openScreen(14, params);
                    menuRequested = false;
                    miniGameRedraw = true;
                }
            }
        } else
        if (event == FN_RENDER) {
            resetStylus();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 298);
            // State 3 is the only state that does not ask for another full redraw.
            miniGameRedraw = miniGameState != 3;
            drawSoftKeys(smallFont, 1, -1);
            switch (miniGameState) {
                case 0:
                    drawMessageBox(getText(393216), 41, 115, 153, 100);
                    return;
                case 1:
                    if (fromExtrasMenu) {
                        hideSoftKeys = true;
                        drawMessageBox(getText(393221), 41, 115, 153, 100);
                        resetStylus();
                        // The three choice frames pass 2, 4 and 8, the same key states that
                        // readDifficulty turns into levels 0, 1 and 2.
                        addRegion(70, 147, 100, 11, 1, 2);
                        addRegion(70, 159, 100, 11, 1, 4);
                        addRegion(70, 171, 100, 11, 1, 8);
                        return;
                    }
                    break;
                case 3:
                    drawKeypad();
                    inputWrong = false;
                    // With no input yet, the blinking cursor text takes the place of the answer;
                    // once digits are typed they are drawn instead.
                    if (enteredText == "" && cursorVisible) {
                        smallFont.drawString(graphics, cursorText, 107, 158, 12, 8);
                        return;
                    }
                    drawInput(1);
                    return;
                case 4:
                    if (displayedScore > 0) {
                        drawMiniGameMessage(2, textFont);
                        return;
                    }
                    drawMiniGameMessage(3, textFont);
                    return;
                case 5:
                    drawKeypad();
                    drawInput(0);
                    // Right and wrong answers show frame 0 or 1 of the mini-game sprite at the
                    // same spot.
                    miniGameSprite.paintFrame(graphics, 0, 135, 129, 0);
                    return;
                case 6:
                    drawKeypad();
                    drawInput(0);
                    miniGameSprite.paintFrame(graphics, 1, 135, 129, 0);
                    return;
                default:
                    return;
            }
        } else
        if (event == FN_INIT) {
            startMiniGame();
            equationParts = new String[3];
            // Without fromExtrasMenu play starts at state 0, which waits for any key; state 1
            // then picks level 1 at once through readDifficulty.
            miniGameState = fromExtrasMenu ? (byte) 1 : (byte) 0;
            cursorVisible = true;
            miniGameRedraw = true;
            cursorBlinkTimer = 50;
            difficulty = -1;
            rewardGiven = false;
            digitCount = 0;
            endSoundPlayed = false;
            hideSoftKeys = false;
        } else
        if (event == FN_DISPOSE) {
            stopMiniGame();
            equationParts = null;
        }
    }

    // Once the time is up the quiz ends: its game-over state 4 waits 4000 ms for the result.
    public final void tickQuizTimer() {
        if (!updateTimer()) {
            endTimer = 4000;
            miniGameState = 4;
        }
    }

    // States: 0 intro, 1 difficulty choice, 3 answering, 4 game over, 5 right answer, 6 wrong answer
    public final boolean updateMiniGame() {
        // The 0x4000 key ends the game from any state; before the answering states it also clears
        // gameOver.
        if ((keyState & ~prevKeys & 0x4000) != 0) {
            if (miniGameState < 3) {
                gameOver = false;
            }
            return true;
        }
        switch (miniGameState) {
            case 0:
                if ((keyState & ~prevKeys) != 0) {
                    miniGameState = 1;
                }
                break;
            case 1:
                difficulty = readDifficulty();
                if (difficulty != -1) {
                    inputWrong = false;
                    confirmPressed = false;
                    newQuestion = true;
                    enteredText = "";
                    roundScore = 0;
                    displayedScore = -1;
                    scoreTickTimer = 0;
                    // Each round gets 30000 ms on the timer and a 1000-unit pause to show each
                    // result.
                    timeLeft = 30000;
                    resultTimer = 1000;
                    miniGameState = 3;
                    generateQuestion();
                }
                break;
            case 3:
                tickQuizTimer();
                if ((keyState & ~prevKeys) != 0) {
                    // Each fresh key is counted as a digit first and then taken back if
                    // checkKeyBits blocked it or it was a delete.
                    digitCount++;
                    checkKeyBits();
                    if (inputWrong) {
                        digitCount--;
                        break;
                    }
                    if (confirmPressed && enteredText == "") {
                        digitCount = 0;
                        confirmPressed = false;
                        break;
                    }
                    if (confirmPressed) {
                        // Delete handles answers of one or two characters, trimming the last one
                        // and setting digitCount to match.
                        if (enteredText.length() == 1) {
                            enteredText = "";
                            digitCount = 0;
                        } else if (enteredText.length() == 2) {
                            enteredText = "" + enteredText.charAt(0);
                            digitCount = 1;
                        }
                        confirmPressed = false;
                        break;
                    }
                    // The answer is checked as soon as answerDigits digits are typed. For an
                    // answer of 12 with answerDigits 2, typing 1 then 2 compares 12 and moves to
                    // state 5.
                    if (digitCount == answerDigits) {
                        if (answer == Integer.valueOf(enteredText).intValue()) {
                            rewardGiven = false;
                            miniGameState = 5;
                            triggerSound(30, true);
                        } else {
                            miniGameState = 6;
                            triggerSound(29, true);
                        }
                        digitCount = 0;
                    }
                }
                break;
            case 4:
                if (!endSoundPlayed) {
                    triggerSound(13, true);
                    endSoundPlayed = true;
                }
                // Waits for endTimer to run out or for the 0x4000 key, then starts a new round and
                // reports the game as finished.
                endTimer -= frameDelta;
                if (endTimer > 0 && (keyState & ~prevKeys & 0x4000) == 0) {
                    break;
                }
                generateQuestion();
                return true;
            case 5:
                tickQuizTimer();
                // rewardGiven makes sure one right answer adds points only once, even though state
                // 5 lasts many frames: 5, 20 or 30 for levels 0, 1 and 2.
                if (!rewardGiven) {
                    switch (difficulty) {
                        case DIFF_EASY:
                            roundScore += 5;
                            break;
                        case DIFF_MEDIUM:
                            roundScore += 20;
                            break;
                        case DIFF_HARD:
                            roundScore += 30;
                            break;
                        default:
                            break;
                    }
                    rewardGiven = true;
                }
                resultTimer -= frameDelta;
                // After the result pause a new question is made and answering starts again with
                // empty input.
                if (resultTimer <= 0) {
                    generateQuestion();
                    resultTimer = 1000;
                    miniGameState = 3;
                    enteredText = "";
                    newQuestion = true;
                }
                break;
            case 6:
                tickQuizTimer();
                resultTimer -= frameDelta;
                if (resultTimer <= 0) {
                    generateQuestion();
                    resultTimer = 1000;
                    miniGameState = 3;
                    enteredText = "";
                }
                break;
            default:
                break;
        }
        return false;
    }

    private static String[] messages;
    private static boolean eventActive;
    private static boolean dayEnded;
    private static boolean interrupted;
    public static boolean inEvent;
    public static boolean newDay;
    public static boolean outdoorsAllowed;
    public static boolean resting;
    public static boolean eventEnded;
    private static int timeScale = 1;
    private static boolean messagePanelShown;
    private static boolean canAfford;
    private static boolean hasError;
    private static boolean menuOpen;
    private static boolean afternoonStart;
    private static boolean eventHandled;
    private static boolean fundsChecked;
    private static boolean messageOpening;
    private static boolean statSoundPlayed;
    private static boolean screenDark;
    private static boolean firstMessage;
    private static boolean pendingReturn;
    /**
     * Copied from actionData[0] on enter; picks the branch in every phase.
     */
    private static byte activityId;
    private static byte panelHeight;
    private static byte statStep;
    /**
     * Set to 80 on enter and decremented on every startAnimation call; 80 marks the first tick,
     * and scripts react to the single ticks where it equals 65, 57, 35, 27, 20 or 8.
     */
    private static short eventTick;
    private static short statTimer;
    private static short panelTimer;
    private static short animTimer;
    /**
     * Index of the stat being animated, 0 to 3; 4 means all are done and lets the message panel
     * close.
     */
    private static short statIndex;
    private static short rowOffset;
    /**
     * Snapshot of scores taken on enter and cleared on leave.
     */
    private static short[] savedStats;
    private static short[] statDeltas;
    /**
     * Minute of the day when the event was entered; compared against 360 and 720 for the morning
     * and afternoon rules.
     */
    private static int eventStartTime;
    private static int savedX;
    private static int savedY;
    private static Sprite currentActor;
    /**
     * Holds the game time at which the event ends once startAnimation sets it; leave overwrites it
     * with the minute of the day.
     */
    private static long eventEndTime;
    private static String panelMessage;
    private static Sprite partnerSprite;
    /**
     * Values matched against statDeltas in drawStatChanges to decide which stat change is
     * announced for each marker.
     */
    private static byte[] sortedDeltas;
    public static boolean messageDone;
    public static boolean eventSkipped;
    public static boolean statsAnimating;
    public static boolean eventStarted;
    public static short eventScore;
    private static boolean failSoundPlayed;
    public static boolean eventVisible;
    public static boolean skipChecks;
    public static int partnerId;

    // eventType: 0 = update, 1 = paint, 2 = enter, 3 = leave
    private final void handleTimedEvent(int eventType, int stackLevel, int[] args) {
        // Update: the screen one stack level down is updated first, so the event logic runs over
        // it.
        if (eventType == FN_UPDATE) {
            dispatchScreen(stackLevel - 1, screenStack[stackLevel - 1], FN_UPDATE, args);
            setSpritesFlag(true);
            // The clock advances only while the event runs, is affordable, is not aborted, skipped
            // or returning, and has not reached eventEndTime.
            if (!exitRequested && canAfford && !hasError && !eventSkipped && !pendingReturn && currentTime < eventEndTime) {
                // Events 6, 12, 18, 20 and 25 run at time scale 1 and the rest at 2. The scale
                // also sets the animation period, 12000 / (30 * timeScale): 200 at scale 2 and 400
                // at scale 1.
                switch (activityId) {
                    case 6:
                    case 12:
                    case 18:
                    case 20:
                    case 25:
                        timeScale = 1;
                        break;
                    default:
                        timeScale = 2;
                        break;
                }
                // durations count 70 units per hour
                advanceTime(0, 0, timeScale * (durationTable[activityId] / 70), timeScale * (durationTable[activityId] % 70 * 60) / 70);
            }
            // Only the top stack level runs the event script; lower levels just update underneath.
            if (stackLevel == stackTop) {
                // Each case can leave through the labelled block straight to the animating check
                // below, skipping the generic ending.
                eventBlock: {
                    if (!exitRequested) {
                        eventActive = true;
                        // The funds check runs once per event, because enter clears fundsChecked.
                        if (!fundsChecked) {
                            canAfford = checkFunds();
                            fundsChecked = true;
                        }
                        if (canAfford && !hasError) {
                            switch (activityId) {
                                case 0:
                                    {
                                        // Example: dayCounter 2 selects 65, so an item whose
                                        // stat is at 40 is refused while its flag is 1. The
                                        // message id is offset by the stat index, so each stat has
                                        // its own refusal text.
                                        byte threshold = breakpoints[dayCounter];
                                        byte itemStat = slotRoles[firstSlot];
                                        if (actionData[2] == firstSlot && scores[itemStat] < threshold && eventFlagsD[firstSlot] == 1) {
                                            queueSimpleEvent(524476 + itemStat, 0);
                                            lastSelected = 0;
                                            openScreen(13, args);
                                            break eventBlock;
                                        }
                                        // When the item is allowed, scene 13 starts with the event
                                        // index taken from actionData[2].
                                        lastSelected = actionData[2];
                                        openScreen(13, args);
                                        break eventBlock;
                                    }
                                case 1:
                                    travelLocation = actionData[3];
                                    // Masking with 0xff reads the byte coordinates as unsigned, so
                                    // destinations 128 to 255 do not turn negative.
                                    travelX = actionData[4] & 0xff;
                                    travelY = actionData[5] & 0xff;
                                    travelPending = true;
                                    exitRequested = true;
                                    eventVisible = false;
                                    break eventBlock;
                                case 2:
                                    {
                                        // Alone the player uses pose 3 and animation 0; with a
                                        // partner, pose 1 and animation 13.
                                        int pose = 3;
                                        int animation = 0;
                                        if (withPartner) {
                                            pose = 1;
                                            animation = 13;
                                        }
                                        // startAnimation returns true only on the first tick, so
                                        // the rest logic runs from the second tick on.
                                        if (!startAnimation(-1, pose, animation)) {
                                            if (!afternoonStart) {
                                                resting = true;
                                                // Tick 65 is fifteen ticks after the start; with a
                                                // partner the screen then goes dark.
                                                if (withPartner && eventTick == 65) {
                                                    screenDark = true;
                                                }
                                                advanceClock(0, 0, 9);
                                                // sleeping on until noon ends the day
                                                if (getField(0L, 11) * 60 + getField(0L, 12) >= 720) {
                                                    // Pins the clock to 12:00, dropping any overshoot
                                                    // from the last increment.
                                                    setTimeOfDay((short) 12, (short) 0);
                                                    finishEvent();
                                                    panelMessage = "";
                                                    dayEnded = true;
                                                    screenDark = false;
                                                    Actor.passedMorning = false;
                                                    newDay = true;
                                                    outdoorsAllowed = true;
                                                    // Day-end reset: the day is restarted, the log is
                                                    // cleared, one day is used up and scene 28 is
                                                    // started with {1, 0}.
                                                    startNewDay();
                                                    itemUseCounts = new byte[9][38];
                                                    daysLeft--;
                                                    Actor.dayActive = false;
                                                    openScreen(28, new int[]{1, 0});
                                                }
                                            } else {
                                                // A rest that began in the afternoon ends at
                                                // eventEndTime instead of at noon.
                                                if (withPartner && eventTick == 65) {
                                                    screenDark = true;
                                                }
                                                if (currentTime >= eventEndTime) {
                                                    finishEvent();
                                                    screenDark = false;
                                                    panelMessage = "";
                                                }
                                            }
                                        }
                                        break eventBlock;
                                    }
                                // These events have no script of their own and fall through to the
                                // generic ending after the switch.
                                case 3:
                                case 7:
                                case 9:
                                case 10:
                                case 11:
                                case 14:
                                case 16:
                                case 18:
                                case 20:
                                case 21:
                                case 23:
                                case 25:
                                    break;
                                case 4:
                                case 5:
                                case 15:
                                case 19:
                                    // These events also block leaving before falling through to
                                    // the generic ending.
                                    outdoorsAllowed = false;
                                    Actor.canLeave = false;
                                    break;
                                case 6:
                                    // Scripted timeline read as eventTick counts down: tick 65
                                    // first, then 57, 35 and finally 27, which switches the
                                    // player's animation to 1 or, without flag 16, to 4.
                                    if (!startEventAnimation()) {
                                        switch (eventTick) {
                                            case 27:
                                                {
                                                    currentActor.setSequence(0);
                                                    Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, false);
                                                    int animation = 1;
                                                    if (!Actor.actors[Actor.playerIndex].hasFlag(16)) {
                                                        animation += 3;
                                                    }
                                                    Actor.actors[Actor.playerIndex].activeSprite.setSequence(animation);
                                                    break;
                                                }
                                            case 35:
                                                currentActor.setSequence(3);
                                                break;
                                            case 57:
                                                currentActor.setSequence(2);
                                                break;
                                            case 65:
                                                currentActor.setSequence(1);
                                                Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, true);
                                                break;
                                            default:
                                                // The end check runs on every tick that is not a
                                                // scripted tick, so the event ends at the first free
                                                // tick past eventEndTime.
                                                if (currentTime >= eventEndTime) {
                                                    finishEvent();
                                                }
                                                break;
                                        }
                                    }
                                    break eventBlock;
                                case 8:
                                    // Setup runs only on the first tick: the menu cursor is reset,
                                    // previewSprite is placed at 47, 165, and the event's counter is
                                    // raised once.
                                    if (startEventAnimation()) {
                                        if (activityId == 8) {
                                            Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, true);
                                        }
                                        animating = true;
                                        panelMessage = "";
                                        slotRow = 0;
                                        colorRow = 0;
                                        menuOpen = false;
                                        attempts[activityId]++;
                                        previewSprite.originX = 47;
                                        previewSprite.originY = 165;
                                        previewSprite.setSequence(7);
                                    }
                                    break eventBlock;
                                case 12:
                                    // Tick 65 applies the choice with true and tick 35 with false;
                                    // after the first tick eventHandled is always set.
                                    if (!startEventAnimation()) {
                                        eventHandled = true;
                                        if (eventTick == 65) {
                                            setPlayersHidden(true);
                                        } else if (eventTick == 35) {
                                            setPlayersHidden(false);
                                        }
                                        if (currentTime >= eventEndTime) {
                                            finishEvent();
                                        }
                                        break eventBlock;
                                    }
                                    // On the first tick eventHandled is set only when there is no
                                    // partner.
                                    if (!withPartner) {
                                        eventHandled = true;
                                    }
                                    break eventBlock;
                                case 13:
                                    // Rechecked every update tick; scene 20 starts only once the
                                    // requirement check returns false and tickTurn allows it.
                                    if (!validateSlot(0) && tickTurn()) {
                                        openScreen(20, args);
                                    }
                                    break eventBlock;
                                case 17:
                                    if (!validateSlot(1)) {
                                        boolean shown = false;
                                        // Every stat below 45 queues its own message, and any
                                        // message blocks scene 21. Example: scores {50, 40, 60, 30}
                                        // queue messages for stats 1 and 3.
                                        for (int stat = 0; stat < 4; stat++) {
                                            if (scores[stat] < 45) {
                                                queueSimpleEvent(524480 + stat, 0);
                                                shown = true;
                                            }
                                        }
                                        if (shown) {
                                            lastSelected = 0;
                                            openScreen(13, args);
                                        } else if (tickTurn()) {
                                            openScreen(21, args);
                                        }
                                    }
                                    break eventBlock;
                                case 22:
                                    if (!startEventAnimation()) {
                                        // Two scripted ticks: 65 first, then 8; every other tick
                                        // checks for the end.
                                        switch (eventTick) {
                                            case 8:
                                                currentActor.setSequence(0);
                                                Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, false);
                                                break;
                                            case 65:
                                                currentActor.setSequence(2);
                                                Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, true);
                                                break;
                                            default:
                                                if (currentTime >= eventEndTime) {
                                                    finishEvent();
                                                }
                                                break;
                                        }
                                    }
                                    break eventBlock;
                                case 24:
                                    if (!validateSlot(2) && tickTurn()) {
                                        openScreen(22, args);
                                    }
                                    break eventBlock;
                                case 26:
                                case 27:
                                    // Events 26 and 27 share a script; 27 uses target animations 2
                                    // and 3, while 26 uses 0 and 1.
                                    if (!startEventAnimation()) {
                                        if (eventTick == 65) {
                                            Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, true);
                                            if (withPartner) {
                                                partnerSprite.setFlag(1, true);
                                            }
                                            currentActor.setSequence(activityId == 27 ? 2 : 0);
                                            break eventBlock;
                                        }
                                        if (eventTick == 20) {
                                            currentActor.setSequence(activityId == 27 ? 3 : 1);
                                            break eventBlock;
                                        }
                                        // At the end, flag 1 is cleared on the player and the
                                        // partner before finishEvent runs.
                                        if (currentTime >= eventEndTime) {
                                            Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, false);
                                            if (withPartner) {
                                                partnerSprite.setFlag(1, false);
                                            }
                                            finishEvent();
                                        }
                                        break eventBlock;
                                    }
                                    eventHandled = true;
                                    break eventBlock;
                                case 28:
                                    exitToMap = true;
                                    exitRequested = true;
                                    break eventBlock;
                                default:
                                    break eventBlock;
                            }
                            // Generic ending for the cases that break out of the switch.
                            if (!startEventAnimation() && currentTime >= eventEndTime) {
                                finishEvent();
                            }
                        }
                    } else if (pendingReturn) {
                        finishEvent();
                        panelMessage = "";
                        pendingReturn = false;
                    } else if (!messagePanelShown) {
                        if (indexOfEvent(0) != -1) {
                            lastSelected = 0;
                            openScreen(13, args);
                            return;
                        }
                        popScreen(true);
                    }
                }
                // While an event animation runs, the animations are updated and the rest of the
                // update is skipped.
                if (animating) {
                    advanceEventActor();
                    return;
                }
            }
        } else if (eventType == FN_RENDER) {
            // Paint: the lower stack level is drawn first, then the overlays.
            dispatchScreen(stackLevel - 1, screenStack[stackLevel - 1], FN_RENDER, args);
            if (screenDark) {
                // -16777216 is 0xFF000000, whose low 24 bits give black for setColor; the ellipsis
                // is drawn at the centre of the 240 by 298 area.
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 240, 298);
                smallFont.drawStringAligned(graphics, ". . .", 112, 149, 0, 20);
            } else if (animating) {
                // The player advances one frame per period rather than per paint, while the
                // partner below advances on every paint.
                animTimer -= frameDelta;
                if (animTimer <= 0) {
                    animTimer = (short) (12000 / (30 * timeScale));
                    Actor.actors[Actor.playerIndex].activeSprite.advance();
                }
                if (withPartner) {
                    partnerSprite.advance();
                    partnerSprite.paint(graphics);
                    // Event 11 also paints the objectKind 24 objects over the partner, and event 3 paints
                    // the first objectKind 11 object, the same kind that enter picks as currentActor.
                    if (activityId == 11) {
                        for (byte i = 0; i < roomObjects.length; i++) {
                            if (roomObjects[i].objectKind == 24) {
                                roomObjects[i].paint(graphics);
                            }
                        }
                    }
                }
                if (activityId == 3) {
                    for (byte i = 0; i < roomObjects.length; i++) {
                        if (roomObjects[i].objectKind == 11) {
                            roomObjects[i].paint(graphics);
                            break;
                        }
                    }
                }
            }
            if (stackLevel == stackTop) {
                switch (activityId) {
                    case 8:
                        drawColorPickers(menuOpen, !menuOpen);
                        drawPreview();
                        if (!menuOpen) {
                            adjustPaletteSlot();
                            // Closed menu: a new press on bit 0x8000 or 0x20 opens the menu, as
                            // does 0x100100 when slotRow is 2 and pushedPastEdge is set; otherwise
                            // 0x4000 leaves.
                            if ((keyState & ~prevKeys & 0x8000) == 0 && (keyState & ~prevKeys & 0x20) == 0
                                    && ((keyState & ~prevKeys & 0x100100) == 0 || slotRow != 2 || !pushedPastEdge)) {
                                if ((keyState & ~prevKeys & 0x4000) != 0) {
                                    resetScene();
                                }
                            } else {
                                menuOpen = true;
                            }
                        } else {
                            adjustColorSlot();
                            // Open menu: a new press on 0x8000 or 0x20 leaves; 0x4000, or 0x20004
                            // when colorRow is 0 and pushedPastEdge is set, closes it again.
                            if ((keyState & ~prevKeys & 0x8000) == 0 && (keyState & ~prevKeys & 0x20) == 0) {
                                if ((keyState & ~prevKeys & 0x4000) != 0 && menuOpen || (keyState & ~prevKeys & 0x20004) != 0 && colorRow == 0 && pushedPastEdge) {
                                    menuOpen = false;
                                }
                            } else {
                                resetScene();
                            }
                        }
                        // previewSprite advances one frame each time 100 units of frameDelta run out.
                        blinkTimer -= frameDelta;
                        if (blinkTimer <= 0L) {
                            previewSprite.advance();
                            blinkTimer = 100L;
                        }
                        drawSoftKeys(smallFont, 1, 0);
                        break;
                    default:
                        break;
                }
                if (messagePanelShown) {
                    // The panel starts closing only on a new key press, an empty message or
                    // skipChecks, and only once the stats have finished or the event failed, so it
                    // cannot be dismissed while the stats are still counting.
                    if (((keyState & ~prevKeys) != 0 || panelMessage == "" || skipChecks) && (statIndex == 4 || !canAfford || hasError || panelMessage == "" || skipChecks)) {
                        messageOpening = false;
                        panelTimer = 100;
                        messageDone = false;
                    }
                    if (!messageOpening) {
                        // slide the message panel out
                        if (panelHeight > 0) {
                            panelTimer -= frameDelta;
                            if (panelTimer <= 0) {
                                // Shrinks 4 rows per 100-unit step, so a full panel of 20 closes
                                // in five steps; the top edge is drawn at 240 minus the height.
                                panelHeight -= 4;
                                panelTimer = 100;
                            }
                            drawSideBar(240 - panelHeight);
                            return;
                        }
                        messagePanelShown = false;
                        return;
                    }
                    // slide the message panel in
                    panelTimer -= frameDelta;
                    if (panelTimer <= 0) {
                        // Grows 4 rows per step up to a cap of 20; the message itself is drawn
                        // only once the panel is fully open.
                        panelHeight = (byte) Math.min(panelHeight + 4, 20);
                        panelTimer = 100;
                    }
                    drawSideBar(240 - panelHeight);
                    if (panelHeight >= 20) {
                        drawMessage();
                        return;
                    }
                }
            }
        } else {
            if (eventType == FN_INIT) {
                // Enter: every per-event flag and counter is reset. eventTick 80 marks the first
                // tick for startAnimation, and the stat and panel timers start at 300 and 100.
                statsAnimating = true;
                messageOpening = true;
                eventStarted = true;
                exitRequested = false;
                afternoonStart = false;
                statSoundPlayed = false;
                fundsChecked = false;
                hasError = false;
                eventSkipped = false;
                pendingReturn = false;
                slotRow = 0;
                colorRow = 0;
                rowOffset = 0;
                statIndex = 0;
                firstMessage = true;
                eventTick = 80;
                blinkTimer = 100L;
                panelTimer = 100;
                statTimer = 300;
                eventEndTime = 0L;
                statStep = 0;
                eventScore = 0;
                panelMessage = "";
                // Uses the timeScale left from the last update, because update sets it only after
                // enter.
                animTimer = (short) (12000 / (30 * timeScale));
                // Fresh arrays for each event: the stats are copied for comparison and the deltas
                // start at zero.
                savedStats = new short[4];
                statDeltas = new short[4];
                for (byte i = 0; i < 4; i++) {
                    savedStats[i] = scores[i];
                }
                activityId = actionData[0];
                // When actionData[1] is 1, actionData[2] is an index into roomObjects; event 0 reads the
                // same byte as an item and event 1 reads bytes 3 to 5 as its destination.
                if (actionData[1] == 1) {
                    currentActor = roomObjects[actionData[2]];
                }
                if (activityId == 3) {
                    for (byte i = 0; i < roomObjects.length; i++) {
                        if (roomObjects[i].objectKind == 11) {
                            currentActor = roomObjects[i];
                            break;
                        }
                    }
                }
                if (activityId == 3 || activityId == 27) {
                    // The remainder is -1, 0 or 1, so abs gives 0 or 1. Side 0 gives events 3 and
                    // 27 a fourth-stat effect (5 and 9) and no third; side 1 does the reverse (6
                    // and 8).
                    byte side = (byte) Math.abs(random.nextInt() % 2);
                    if (side == 0) {
                        bonusC[3] = 5;
                        bonusD[3] = 0;
                        bonusC[27] = 9;
                        bonusD[27] = 0;
                    } else {
                        bonusC[3] = 0;
                        bonusD[3] = 6;
                        bonusC[27] = 0;
                        bonusD[27] = 8;
                    }
                }
                interrupted = false;
                inEvent = true;
                redraw = true;
                // Recorded for the morning check on leave and the afternoon check in
                // startAnimation.
                eventStartTime = currentMinuteOfDay();
                failSoundPlayed = false;
                return;
            }
            if (eventType == FN_DISPOSE) {
                // The result is applied only when the event did not end through a finished path
                // such as refused funds or travel.
                if (!exitRequested) {
                    finishEvent();
                }
                Actor.actors[Actor.playerIndex].pop(false);
                eventActive = false;
                Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, false);
                setSpritesFlag(false);
                currentActor = null;
                savedStats = null;
                Actor.actors[Actor.playerIndex].selectSprite(0);
                inEvent = false;
                resting = false;
                if (withPartner) {
                    // Partner flag 256 is set on leave but cleared again after event 2. skipChecks
                    // stays set after event 0.
                    partnerActor.setFlag(256, true);
                    withPartner = false;
                    if (activityId != 0) {
                        skipChecks = false;
                    }
                    if (activityId == 2) {
                        partnerActor.setFlag(256, false);
                    }
                    partnerActor = null;
                }
                // Reused here to hold the minute of the day at leave.
                eventEndTime = currentMinuteOfDay();
                // the event ran past 6:00
                if (eventEndTime >= 360L && eventStartTime < 360 && eventStartTime != 0 && activityId != 2) {
                    Actor.passedMorning = true;
                } else {
                    Actor.passedMorning = false;
                }
                eventEnded = true;
            }
        }
    }

    /**
     * Called on every paint while the message shows. It returns false, so no stat animation runs,
     * when the event has already run more than twice (statIndex is forced to 4 so the panel can
     * close) or when skipChecks is set.
     */
    public final boolean drawStatChanges() {
        rowOffset = 0;
        // Event 19 flags the limit one repetition earlier than the general refusal below.
        if (activityId == 19 && attempts[activityId] >= 2) {
            Actor.eventLimitReached = true;
        }
        if (attempts[activityId] > 2) {
            panelMessage = getText(393229);
            statIndex = 4;
            return false;
        }
        if (skipChecks) {
            return false;
        }
        boolean secondShown = false;
        boolean firstShown = false;
        boolean fourthShown = false;
        boolean thirdShown = false;
        // For each marker in order, the first stat whose delta equals it is announced if its
        // effect for this event is nonzero and it was not announced yet. The break allows at most
        // one announcement per marker, and the shown flags are local, so announcements repeat on
        // each call.
        for (byte marker = 0; marker < 4; marker++) {
            for (byte stat = 0; stat < 4; stat++) {
                if (statDeltas[stat] == sortedDeltas[marker]) {
                    if (bonusA[activityId] != 0 && stat == 1 && !secondShown) {
                        drawStat(dialogTexts[1], 1);
                        secondShown = true;
                        break;
                    }
                    if (bonusB[activityId] != 0 && stat == 0 && !firstShown) {
                        drawStat(dialogTexts[0], 0);
                        firstShown = true;
                        break;
                    }
                    if (bonusC[activityId] != 0 && stat == 3 && !fourthShown) {
                        drawStat(dialogTexts[3], 3);
                        fourthShown = true;
                        break;
                    }
                    if (bonusD[activityId] != 0 && stat == 2 && !thirdShown) {
                        drawStat(dialogTexts[2], 2);
                        thirdShown = true;
                        break;
                    }
                }
            }
        }
        return true;
    }

    public final void drawMessage() {
        // An empty message skips both the box and the stat handling.
        if (panelMessage == "") {
            return;
        }
        fillBorderedRect(43, 120, 144, 45, 18568, 6724044);
        addRegion(43, 120, 144, 45, 2, 0);
        smallFont.drawWrapped(graphics, panelMessage, 115, 128, 140, 50, 12, 1);
        // Soft keys appear only after animateStats has set messageDone.
        if (messageDone) {
            drawSoftKeys(smallFont, -1, 0);
        }
        if (canAfford && !hasError) {
            // On success, computeStats runs once per event, because enter sets firstMessage and
            // it is cleared here.
            if (firstMessage) {
                computeStats();
                firstMessage = false;
            }
            if (drawStatChanges()) {
                animateStats();
            }
            return;
        }
        // A refused or aborted event plays sound 4 once instead of animating stats.
        if (!failSoundPlayed) {
            triggerSound(4, true);
            failSoundPlayed = true;
        }
    }

    // moves the current stat one step towards its target each time the timer runs out
    public final void animateStats() {
        // highlightedStat is reset every call and set again only on the step that changes a stat,
        // so a highlight lasts one frame. Example: a target of 3 takes three 300-unit timeouts to
        // step from 0 to 3, and the fourth moves on to the next stat. When statsAnimating is
        // false, each timeout skips straight to the next stat.
        statTimer -= frameDelta;
        highlightedStat = -10;
        if (statIndex == 4) {
            return;
        }
        short target = statDeltas[statIndex];
        if (statTimer <= 0) {
            if (statStep < target && statsAnimating) {
                changeStat(1);
            } else if (statStep > target && statsAnimating) {
                changeStat(-1);
            } else if (statIndex < 4) {
                statIndex++;
                statStep = 0;
            }
            statTimer = 300;
            if (statIndex == 4) {
                messageDone = true;
            }
        }
    }

    /**
     * Adds amount through setStat and tracks progress in statStep, which animateStats compares
     * with the target. The first increase in an event plays the sound whose id equals the stat
     * index.
     */
    public final void changeStat(int amount) {
        setStat(statIndex, scores[statIndex] + amount);
        statStep += amount;
        highlightedStat = statIndex;
        if (!statSoundPlayed && amount > 0) {
            triggerSound(statIndex, true);
            statSoundPlayed = true;
        }
    }

    /**
     * Example: coinTotal 20 and a cost of -30 sum to -10, so the refusal text is set, the event is
     * marked finished, the panel opens and false is returned.
     */
    public final boolean checkFunds() {
        if (skipChecks) {
            return true;
        }
        if (coinTotal + coinValues[activityId] < 0) {
            panelMessage = getText(393227);
            exitRequested = true;
            messagePanelShown = true;
            return false;
        }
        return true;
    }

    /**
     * Looks up the per-event target animation, player pose and player animation by activityId.
     */
    public final boolean startEventAnimation() {
        return startAnimation(effectIds[activityId], eventPoses[activityId], eventAnimations[activityId]);
    }

    // sets up the event animation on the first tick; returns false on every later tick
    public final boolean startAnimation(int actorAnimation, int pose, int animation) {
        // Event 16 pins the player's activeSprite to 210, 185 on every call, not only the first.
        if (activityId == 16) {
            Actor.actors[Actor.playerIndex].activeSprite.originY = 185;
            Actor.actors[Actor.playerIndex].activeSprite.originX = 210;
        }
        if (eventTick == 80) {
            if (actorAnimation != -1) {
                // The target's cellSprites load only when they are missing.
                if (currentActor.cellSprites == null) {
                    currentActor.reload();
                }
                if (activityId == 27) {
                    currentActor.setFlag(32, true);
                }
                currentActor.setSequence(actorAnimation);
            }
            Actor.actors[Actor.playerIndex].selectSprite(pose);
            Actor.actors[Actor.playerIndex].activeSprite.originX = playerPosTable[activityId][0];
            Actor.actors[Actor.playerIndex].activeSprite.originY = playerPosTable[activityId][1];
            // The Actor position before the event is saved, then replaced with the event
            // position, so the activeSprite and the Actor agree.
            savedX = Actor.actors[Actor.playerIndex].posX;
            savedY = Actor.actors[Actor.playerIndex].posY;
            Actor.actors[Actor.playerIndex].posX = playerPosTable[activityId][0];
            Actor.actors[Actor.playerIndex].posY = playerPosTable[activityId][1];
            if (activityId == 14) {
                setKind52Hidden(true);
            }
            // Pose 2 without flag 16 uses the animation three entries further on, as event 6 does
            // at tick 27.
            if (!Actor.actors[Actor.playerIndex].hasFlag(16) && pose == 2) {
                animation += 3;
            }
            Actor.actors[Actor.playerIndex].activeSprite.setSequence(animation);
            animating = true;
            // The end time is fixed on the first tick from the event's duration.
            eventEndTime = timeAt(0, 0, durationTable[activityId]);
            // A sleep started between noon and the end of the day is marked afternoon, so case 2
            // ends it at eventEndTime rather than at noon.
            if (eventStartTime < 1439 && eventStartTime > 720 && activityId == 2) {
                afternoonStart = true;
            }
            eventTick--;
            Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, false);
            // The partner's sprite is built to match the player's activeSprite: the tailSprite,
            // the flashSprite, or otherwise the partner's own.
            if (withPartner) {
                if (Actor.actors[Actor.playerIndex].activeSprite == Actor.actors[Actor.playerIndex].tailSprite) {
                    partnerSprite = new Sprite();
                    partnerSprite.setup(5740, null, null, null, partnerActor.colorIndex);
                } else if (Actor.actors[Actor.playerIndex].activeSprite == Actor.actors[Actor.playerIndex].flashSprite) {
                    int[] parts = {partnerActor.hasFlag(16) ? 1049616 : 1050788, 5251484, 5252384};
                    partnerSprite = new Sprite();
                    partnerSprite.setup(1049372, parts, null, null, partnerActor.colorIndex);
                } else {
                    partnerSprite = partnerActor.buildSprite();
                }
                partnerSprite.setFlag(1, false);
                partnerSprite.originX = bonusTable[activityId][0];
                partnerSprite.originY = bonusTable[activityId][1];
                switch (activityId) {
                    case 4:
                    case 5:
                    case 11:
                    case 15:
                    case 16:
                    case 18:
                        partnerSprite.setFlag(32, true);
                        break;
                    default:
                        break;
                }
                if (activityId == 2) {
                    Actor.actors[Actor.playerIndex].activeSprite.originX += 2;
                    Actor.actors[Actor.playerIndex].activeSprite.originY -= 6;
                }
                // Adjusts the shared animation to the partner's flag 16 for pose 2. Example: a
                // player without the flag has +3 applied, and a partner with it gets -3, back to
                // the base entry.
                if (partnerActor.hasFlag(16) && !Actor.actors[Actor.playerIndex].hasFlag(16) && pose == 2) {
                    animation -= 3;
                } else if (!partnerActor.hasFlag(16) && Actor.actors[Actor.playerIndex].hasFlag(16) && pose == 2) {
                    animation += 3;
                }
                if (activityId == 3) {
                    partnerSprite.setSequence(7);
                } else {
                    partnerSprite.setSequence(animation);
                }
                // Flag 1 is set on the partner's own activeSprite only when its index matches partnerId.
                if (partnerActor.index == partnerId) {
                    partnerActor.activeSprite.setFlag(1, true);
                }
            }
            // The start sound plays on the first tick only, chosen by event id; events not listed
            // play none.
            switch (activityId) {
                case 2:
                    triggerSound(12, true);
                    break;
                case 3:
                    triggerSound(6, true);
                    break;
                case 18:
                case 20:
                    triggerSound(7, true);
                    break;
                case 25:
                    triggerSound(8, true);
                    break;
                default:
                    break;
            }
            return true;
        }
        // Every later call only counts down, which drives the tick-keyed scripts in update.
        eventTick--;
        return false;
    }

    private static boolean playing;
    private static boolean overlayOpen;
    public static boolean compact;
    private static byte activeCount;
    private static Stack snapshots;
    private static String[] optionLabels;
    /**
     * pushSnapshot writes here at the current stack depth before pushing, so the depth must stay
     * below this array's length.
     */
    private static int[] pathIndex;
    private static int arrowCount;

    public final void finishEvent() {
        exitRequested = true;
        restorePlayer();
        messagePanelShown = true;
        playing = false;
        overlayOpen = false;
        introShown = false;
        panelMessage = " ";
        // The attempt is counted even when the level is locked or finished and no coins are
        // awarded.
        attempts[activityId]++;
        if (!isLocked && !finished) {
            // The award doubles withPartner: with a coin value of 30 it adds 60, and the
            // total is capped at 9999.
            coinTotal += (withPartner ? 2 : 1) * coinValues[activityId];
            if (coinTotal > 9999) {
                coinTotal = 9999;
            }
        }
        if ((activityId == 13 || activityId == 17 || activityId == 24) && !compact) {
            panelMessage = getStringResource(393224);
            bestScore = 0;
        }
        if (activityId == 14) {
            setKind52Hidden(false);
        }
        clockFlashing = true;
        flashTimer = 50;
        flashLength = 2000;
        // withPartner: partnerSprite is released and its reference cleared. The partner actor's
        // flag 1 is cleared only when partnerActor.locationNow() equals currentLocation.
        if (withPartner) {
            partnerSprite.release();
            partnerSprite = null;
            if (partnerActor.locationNow() == currentLocation) {
                partnerActor.activeSprite.setFlag(1, false);
            }
        }
    }

    /**
     * Returns true and records an error only when storyGates[q] is zero; q must be a valid index into
     * storyGates.
     */
    public final boolean validateSlot(int q) {
        if (storyGates[q] == 0) {
            exitRequested = true;
            messagePanelShown = true;
            panelMessage = getStringResource(393228);
            hasError = true;
            return true;
        }
        return false;
    }

    public final boolean tickTurn() {
        // At exactly 80 eventTick drops to 79 and the call returns true, so the next call, unless
        // eventTick is set back to 80, takes the ending path.
        if (eventTick == 80) {
            --eventTick;
            // The mini-game opens now: the ending path charges its time unless the game clears
            // gameOver by being left before play starts.
            gameOver = true;
            return true;
        }
        exitRequested = true;
        messagePanelShown = true;
        panelMessage = "";
        attempts[activityId]++;
        coinTotal += bestScore;
        if (coinTotal > 9999) {
            coinTotal = 9999;
        }
        if (gameOver) {
            // The duration is split by 60 into quotient and remainder: 135 gives 2 and 15.
            advanceClock(0, durationTable[activityId] / 60, durationTable[activityId] % 60);
        }
        // Set true above but always false when this method returns.
        messagePanelShown = false;
        return false;
    }

    public final void setPlayersHidden(boolean hidden) {
        Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, hidden);
        if (withPartner) {
            partnerSprite.setFlag(1, hidden);
        }
        if (hidden) {
            currentActor.setSequence(2);
        } else {
            applyLayout(Actor.actors[Actor.playerIndex], Actor.actors[Actor.playerIndex].activeSprite);
            if (withPartner) {
                applyLayout(partnerActor, partnerSprite);
            }
            currentActor.setSequence(0);
        }
    }

    public final void advanceEventActor() {
        if (currentActor == null || currentActor.sheet == null) {
            return;
        }
        currentActor.advance();
        if (overlayOpen) {
            currentActor.setFlag(1, false);
            currentActor.insertIntoLayer(0);
        }
    }

    public final void applyLayout(Actor owner, Sprite sprite) {
        int sequenceId = 1;
        // Sequence 1 when the actor has flag 16; otherwise the three increments give sequence 4.
        if (!owner.hasFlag(16)) {
            ++sequenceId;
            ++sequenceId;
            ++sequenceId;
        }
        sprite.setSequence(sequenceId);
    }

    public final void resetScene() {
        // normalSprite is replaced first so that activeSprite then refers to the same previewSprite.
        Actor.actors[Actor.playerIndex].normalSprite = previewSprite;
        Actor.actors[Actor.playerIndex].activeSprite = Actor.actors[Actor.playerIndex].normalSprite;
        eventTick = 0;
        exitRequested = true;
        messagePanelShown = true;
        Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, false);
        Actor.actors[Actor.playerIndex].selectSprite(0);
        saveSelection();
        Actor.actors[Actor.playerIndex].sideSprite.setup(3896, Actor.sideFrames, null, Actor.partColors, Actor.playerPalette);
        restorePlayer();
    }

    public final void computeStats() {
        // Each computeBonus call overwrites bestScore, so afterwards it holds the raw value for
        // bonusD, the last call.
        statDeltas[1] = computeBonus(bonusA[activityId], 1);
        statDeltas[0] = computeBonus(bonusB[activityId], 0);
        statDeltas[3] = computeBonus(bonusC[activityId], 3);
        statDeltas[2] = computeBonus(bonusD[activityId], 2);
        sortedDeltas = new byte[4];
        activeCount = 0;
        for (byte i = 0; i < 4; ++i) {
            // The short is narrowed to a byte; activeCount counts the nonzero entries.
            sortedDeltas[i] = (byte) statDeltas[i];
            if (sortedDeltas[i] != 0) {
                ++activeCount;
            }
        }
        // Orders sortedDeltas in descending order: statDeltas {0, 4, -2, 6} give sortedDeltas {6, 4, 0, -2} and an
        // activeCount of 3.
        for (byte i = 0; i < 3; ++i) {
            for (byte j = (byte) (i + 1); j < 4; ++j) {
                if (sortedDeltas[i] < sortedDeltas[j]) {
                    byte b = sortedDeltas[i];
                    sortedDeltas[i] = sortedDeltas[j];
                    sortedDeltas[j] = b;
                }
            }
        }
    }

    public final short computeBonus(byte count, int slot) {
        bestScore = 0;
        // Adds 2 per step until the current stat plus bestScore reaches the maximum, then 1 per
        // step: with current 8, max 10 and count 3, the steps are 2, 1 and 1, giving 4.
        if (count > 0) {
            for (int k = 0; k < count; ++k) {
                int step = 2;
                if (scores[slot] + bestScore >= bestScores[slot]) {
                    step = 1;
                }
                bestScore += step;
            }
        } else if (count < 0) {
            // A negative count is taken as it is, with no per-step rule.
            bestScore += count;
        }
        // A locked level returns 0 but still leaves the raw value in bestScore.
        if (!isLocked) {
            return (short) (bestScore * changeMultiplier * (withPartner ? 2 : 1));
        }
        return 0;
    }

    public final void drawStat(String label, int statSlot) {
        // With a single active stat the row uses fixed positions; otherwise rowOffset 0 puts the
        // icon at 139 and the text at 136, and the next row sits 15 lower.
        int y = (activeCount == 1) ? 146 : 143 + rowOffset - 4;
        iconSet.paintFrame(graphics, statSlot + 2, 78, y, 0);
        String text;
        // When not compact the text always shows a gain of zero, whatever statDeltas holds.
        if (!compact) {
            text = new StringBuffer().append(label).append(": + 0").toString();
        } else {
            text = new StringBuffer().append(label).append((statDeltas[statSlot] > 0) ? ": + " : ": - ").append(Math.abs(statDeltas[statSlot])).toString();
        }
        int textY = (activeCount == 1) ? 143 : 143 + rowOffset - 7;
        textFont.drawStringAligned(graphics, text, 93, textY, 12, 4);
        rowOffset += 15;
    }

    public final void beginGame() {
        startAnimation(-1, 1, 22);
        Actor.actors[Actor.playerIndex].activeSprite.setPosition(Actor.actors[Actor.playerIndex].normalSprite.originX, Actor.actors[Actor.playerIndex].normalSprite.originY);
        lastSelected = 0;
        // arrowCount is set to firstSlot; finished then stops finishEvent from awarding
        // coins.
        arrowCount = firstSlot;
        instance.pushScreen(13);
        finished = true;
    }

    public final void restorePlayer() {
        byte effect;
        // An effect id of -1 means the level has no effect sequence to set.
        if (screenStack[stackTop] != 14 && (effect = effectIds[activityId]) != -1) {
            currentActor.setSequence(effect);
        }
        Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, false);
        Actor.actors[Actor.playerIndex].activeSprite.setFlag(32, false);
        Actor.actors[Actor.playerIndex].selectSprite(0);
        // Restores the saved position even when no effect was applied.
        Actor.actors[Actor.playerIndex].posX = savedX;
        Actor.actors[Actor.playerIndex].posY = savedY;
        Actor.actors[Actor.playerIndex].activeSprite.setSequence(3);
    }

    public static final void setKind52Hidden(boolean hidden) {
        for (byte i = 0; i < roomObjects.length; ++i) {
            // Only room objects whose objectKind is 52 are switched.
            if (roomObjects[i].objectKind == 52) {
                roomObjects[i].setFlag(1, hidden);
            }
        }
    }

    public final void setLabels(String[] labels) {
        optionLabels = labels;
        // New labels start at depth zero; selectedIndex itself is left unchanged.
        snapshots.removeAllElements();
    }

    // Remembers the current selection so it can be restored when this level is popped.
    public final void pushSnapshot(byte[] state) {
        pathIndex[snapshots.size()] = selectedIndex;
        selectedIndex = 0;
        snapshots.push(state);
    }

    public final void popSnapshot() {
        // Popping an empty stack leaves selectedIndex unchanged.
        if (!snapshots.isEmpty()) {
            selectedIndex = pathIndex[snapshots.size() - 1];
            snapshots.pop();
        }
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

    public static byte eventState;
    private static boolean dialogActive;
    private static boolean endingActive;
    public static boolean dialogOpen;
    private static byte[] rootMenu;
    private static byte[] firstCategory;
    private static byte[] secondCategory;
    private static byte[] thirdCategory;
    private static byte[] fourthCategory;
    private static byte[] fifthCategory;
    private static byte[] travelCategory;
    private static byte[] finalCategory;
    /**
     * Sub-menus opened by options 28 to 33, indexed by option - 28; selectedLocation pairs each
     * one with locationIds at the same index.
     */
    private static byte[][] locationMenus;
    private static Sprite wheelSprite;
    private static Sprite reactionSprite;
    private static Sprite portraitSprite;
    /**
     * 0 fetches a line, 1 pages through it, 3 runs the option wheel, 4 pushes or pops a menu, 5
     * and 6 animate an item and the reaction, 8 and 11 leave for travel, 9 sets up the ending and
     * 10 runs it.
     */
    private static int dialogState;
    private static byte[] nextMenu;
    /**
     * Counts down by frameDelta on every update; each state sets its own length, such as 50 before
     * text accepts input and 2000 for item and reaction animations.
     */
    private static int dialogTimer;
    private static int scrollTimer;
    private static int scrollY;
    private static int friendshipBlinkTimer;
    private static boolean showFriendship;
    private static boolean endingReady;
    private static short pendingFriendship;
    private static int travelTarget;
    private static String dialogueLine;
    private static String levelText;
    private static String endingText;
    /**
     * Start of the page shown from dialogueLine; nextTextOffset is where the last draw stopped, -1
     * when the rest fit, and textHistory keeps earlier page starts for paging back.
     */
    private static int textOffset;
    private static int nextTextOffset;
    private static short[] textHistory;
    private static short historyDepth;
    private static boolean closeAfterText;
    private static int speaker;
    private static int savedSelection;
    public static byte[] locationIds;
    public static boolean replayMode;
    private static boolean dialogSuspended;
    private static int menuDelay;

    // Dialogue screen: event 0 updates, 1 draws, 2 opens, 3 closes, 4 restores the selection.
    private final void handleDialogScreen(int event, int depth, int[] screenData) {
        if (event == FN_UPDATE) {
            // Updates the screen beneath first so it keeps running under the dialogue; the rest
            // only runs when this handler is the top of the stack.
            dispatchScreen(depth - 1, screenStack[depth - 1], FN_UPDATE, screenData);
            if (depth == stackTop) {
                // A fresh press of this key opens screen 14 over the dialogue, unless screen 38 is
                // on top.
                if ((keyState & ~prevKeys & 0x800) != 0 && screenStack[stackTop] != 38) {
                    openScreen(14, screenData);
                }
                dialogTimer -= frameDelta;
                // States 1, 3 and 10 set needsRedraw themselves when input changes something, and
                // state 10 is drawn every frame anyway; all other states animate and are redrawn
                // each frame.
                if (dialogState != 3 && dialogState != 1 && dialogState != 10) {
                    needsRedraw = true;
                }
                states: switch (dialogState) {
                    case 0:
                        // The first talk with a character who is not yet marked introduced raises
                        // an event; the id is offset by the character, so character 1 uses the
                        // base id.
                        if (lastSelected != 0 && eventFlagsD[lastSelected] != 1) {
                            queueSimpleEvent(524467 + lastSelected - 1, lastSelected);
                        }
                        // A null line means the script is used up; the wheel follows, or for
                        // character 0 the dialogue closes.
                        dialogueLine = Actor.actors[lastSelected].takeEventMessage();
                        if (dialogueLine != null) {
                            // ">>>" travels to a location, "@" closes after the text, "#" opens screen 17
                            if (dialogueLine.startsWith(">>>")) {
                                // The digits after the prefix become the travel target, so ">>>3"
                                // gives 3; locationToLoad keeps the current area, and state 11 leaves
                                // for the travel screen on the next update.
                                travelTarget = Integer.parseInt(dialogueLine.substring(3));
                                locationToLoad = currentLocation;
                                dialogState = 11;
                                break;
                            }
                            if (dialogueLine.startsWith("@")) {
                                // Strips the marker so the line is shown normally; closeAfterText
                                // makes its last page close the dialogue instead of returning to
                                // state 0.
                                dialogueLine = dialogueLine.substring(1, dialogueLine.length());
                                closeAfterText = true;
                            } else if (dialogueLine.startsWith("#")) {
                                // Flags the character under a zero-based index and opens screen
                                // 17; returning here skips the text setup, so the line is not
                                // shown now.
                                friendSlot = lastSelected - 1;
                                unlockFlags[friendSlot] = 1;
                                needsRedraw = true;
                                openScreen(17, screenData);
                                return;
                            }
                            // Each new line starts at its first page with an empty history, and
                            // the 50 delay keeps a held key from skipping it at once.
                            historyDepth = 0;
                            textOffset = 0;
                            dialogTimer = 50;
                            dialogState = 1;
                            break;
                        }
                        if (lastSelected == 0) {
                            exitRequested = true;
                            popScreen(true);
                            break;
                        }
                        // With no more lines the option wheel opens.
                        dialogState = 3;
                        break;
                    case 1:
                        if (dialogTimer <= 0) {
                            // A press of one of these keys moves forward: to the next page, or
                            // from the last page back to state 0 for the next line, or out of the
                            // dialogue when the line was marked with @.
                            if ((keyState & ~prevKeys & 0x308120) != 0) {
                                if (nextTextOffset == -1) {
                                    if (closeAfterText) {
                                        closeAfterText = false;
                                        exitRequested = true;
                                        popScreen(true);
                                        stackChanged = false;
                                        return;
                                    }
                                    dialogState--;
                                } else {
                                    // Pushes the page just read; at depth 10 the depth is held at
                                    // 9, so the newest page keeps overwriting the last slot
                                    // instead of running past the array of 10.
                                    textHistory[historyDepth++] = (short) textOffset;
                                    if (historyDepth == 10) {
                                        historyDepth--;
                                    }
                                    textOffset = nextTextOffset;
                                    dialogTimer = 50;
                                }
                                needsRedraw = true;
                                break;
                            }
                            // These keys go back one page when the history holds one, and restart
                            // the 50 delay.
                            if ((keyState & ~prevKeys & 0x24004) != 0) {
                                if (historyDepth - 1 >= 0) {
                                    textOffset = textHistory[--historyDepth];
                                    dialogTimer = 50;
                                }
                                needsRedraw = true;
                            }
                        }
                        break;
                    case 3:
                        {
                            int minutes;
                            // between 6:00 and 12:00 the dialogue closes
                            if ((minutes = getField(0L, Calendar.HOUR_OF_DAY) * 60 + getField(0L, Calendar.MINUTE)) >= 360 && minutes < 720) {
                                exitRequested = true;
                                popScreen(true);
                            }
                            int previousSelection = selectedIndex;
                            // A non-negative result is taken as a confirmed choice; savedSelection
                            // copies the position every frame so event 4 can restore it.
                            int chosen = navigate(((byte[]) snapshots.peek()).length);
                            savedSelection = selectedIndex;
                            if (previousSelection != selectedIndex) {
                                needsRedraw = true;
                            }
                            if (chosen >= 0) {
                                // A locked option only plays sound 29; nothing else changes.
                                if (!isOptionLocked(selectedIndex)) {
                                    if (((byte[]) snapshots.peek())[selectedIndex] >= 57
                                            && ((byte[]) snapshots.peek())[selectedIndex] <= 64) {
                                        triggerSound(27, true);
                                    }
                                    menuDelay = 0;
                                    // Category and location options open a sub-menu through state
                                    // 4 and leave the switch; every other option, and option 37
                                    // when the ending is not reached, falls through to being used
                                    // as an item.
                                    switch (((byte[]) snapshots.peek())[selectedIndex]) {
                                        case 28:
                                        case 29:
                                        case 30:
                                        case 31:
                                        case 32:
                                        case 33:
                                            // Option 28 opens locationMenus[0] and option 33 opens
                                            // locationMenus[5].
                                            nextMenu = locationMenus[((byte[]) snapshots.peek())[selectedIndex] - 28];
                                            dialogState++;
                                            break states;
                                        case 37:
                                            // Option 37 leads to the ending only when friendship
                                            // and the favoured stat are both at 125, the top of
                                            // the scale shown in the header.
                                            if (friendshipLevels[lastSelected] >= 125
                                                    && scores[slotRoles[lastSelected]] >= 125) {
                                                dialogState = 9;
                                                break states;
                                            }
                                            break;
                                        case 57:
                                            // 57 is the last entry of every menu; a null nextMenu
                                            // makes state 4 step back one level, or close the
                                            // dialogue at the root.
                                            nextMenu = null;
                                            dialogState++;
                                            break states;
                                        case 58:
                                            nextMenu = firstCategory;
                                            dialogState++;
                                            break states;
                                        case 59:
                                            nextMenu = secondCategory;
                                            dialogState++;
                                            break states;
                                        case 60:
                                            nextMenu = thirdCategory;
                                            dialogState++;
                                            break states;
                                        case 61:
                                            nextMenu = fourthCategory;
                                            dialogState++;
                                            break states;
                                        case 62:
                                            nextMenu = fifthCategory;
                                            dialogState++;
                                            break states;
                                        case 63:
                                            nextMenu = travelCategory;
                                            dialogState++;
                                            break states;
                                        case 64:
                                            nextMenu = finalCategory;
                                            dialogState++;
                                            break states;
                                        default:
                                            break;
                                    }
                                    // Item use: the chosen item's icon floats for 2000 before
                                    // useItem is applied in state 5.
                                    dialogTimer = 2000;
                                    arrowIcons.setSequence(optionIcons[((byte[]) snapshots.peek())[selectedIndex]]);
                                    dialogState = 5;
                                    triggerSound(23, true);
                                    break;
                                }
                                triggerSound(29, true);
                                break;
                            }
                            // This key backs out the same way option 57 does.
                            if ((keyState & ~prevKeys & 0x4000) != 0) {
                                nextMenu = null;
                                dialogState++;
                            }
                            break;
                        }
                    case 4:
                        if (nextMenu != null) {
                            pushSnapshot(nextMenu);
                            dialogState = 3;
                        } else if (snapshots.size() <= 1) {
                            exitRequested = true;
                            popScreen(true);
                            stackChanged = false;
                        } else {
                            popSnapshot();
                            dialogState = 3;
                        }
                        needsRedraw = true;
                        break;
                    case 5:
                        arrowIcons.advance();
                        if (dialogTimer <= 0) {
                            int result;
                            // The result picks the reaction: -100 for an item the character is
                            // tired of, positive for a gain, negative for a loss and zero for no
                            // change, each with its own animation and sound.
                            if ((result = useItem(lastSelected, ((byte[]) snapshots.peek())[selectedIndex])) == -100) {
                                reactionSprite.setSequence(41);
                                triggerSound(26, true);
                            } else if (result > 0) {
                                reactionSprite.setSequence(38);
                                triggerSound(24, true);
                            } else if (result < 0) {
                                reactionSprite.setSequence(39);
                                triggerSound(25, true);
                            } else {
                                reactionSprite.setSequence(40);
                                triggerSound(26, true);
                            }
                            dialogTimer = 2000;
                            dialogState++;
                        }
                        break;
                    case 6:
                        reactionSprite.advance();
                        friendshipBlinkTimer -= frameDelta;
                        // While the pending value differs from the stored one, the header number
                        // blinks every 250 until the change is applied.
                        if (friendshipBlinkTimer <= 0 && pendingFriendship != friendshipLevels[lastSelected]) {
                            showFriendship = !showFriendship;
                            friendshipBlinkTimer = 250;
                        }
                        if (dialogTimer <= 0) {
                            int previousLevel = levelOf(lastSelected);
                            // Without progress flag 2, friendship stops at 94; a pending 96
                            // becomes 94 and an event is raised instead.
                            if (pendingFriendship > 94 && storyGates[2] == 0) {
                                pendingFriendship = 94;
                                queueSimpleEvent(524496, lastSelected);
                            }
                            setFriendship(lastSelected, pendingFriendship);
                            refreshLevelText();
                            showFriendship = true;
                            // A location option (38 to 56) leads to travel only when the reaction
                            // was the positive one, animation 38; otherwise state 0 fetches the
                            // next line.
                            if (((byte[]) snapshots.peek())[selectedIndex] >= 38
                                    && ((byte[]) snapshots.peek())[selectedIndex] < 57
                                    && reactionSprite.sequence == 38) {
                                travelTarget = ((byte[]) snapshots.peek())[selectedIndex] - 38;
                                locationToLoad = selectedLocation();
                                dialogState = 8;
                            } else {
                                dialogState = 0;
                            }
                            int newLevel = levelOf(lastSelected);
                            
                            // The requirement of the root category being browsed, checked against
                            // the new values to decide whether the wheel falls back to the root
                            // menu.
                            byte requirement = levelRequirements[rootMenu[pathIndex[snapshots.size() - 1]] - 58];
                            // back to the root menu when the current category is no longer reachable
                            if (newLevel < previousLevel && friendshipLevels[lastSelected] < requirement
                                    || scores[slotRoles[lastSelected]] < requirement) {
                                snapshots.removeAllElements();
                                pushSnapshot(rootMenu);
                            }
                        }
                        break;
                    case 8:
                    case 11:
                        // Both travel exits tear the dialogue down before switching to screen 11,
                        // and leave withPartner and the companion set for that screen to read.
                        resetDialogue();
                        exitRequested = true;
                        popScreen(true);
                        replaceScreen(11, true, screenData);
                        withPartner = true;
                        partnerActor = Actor.actors[lastSelected];
                        break;
                    case 9:
                        Actor.actors[Actor.playerIndex].sideSprite.setPosition(110, 209);
                        Actor.actors[Actor.playerIndex].sideSprite.setSequence(19);
                        portraitSprite = Actor.actors[lastSelected].buildSprite();
                        portraitSprite.setPosition(100, 207);
                        portraitSprite.setSequence(18);
                        // A first, non-replay ending shows the scrolling text for 25000 before it
                        // can be dismissed; otherwise the timer is already 0, so the draw step
                        // allows dismissal at once.
                        dialogTimer = !endingShown && !replayMode ? 25000 : 0;
                        endingActive = true;
                        endingText = formatMessage(getText(524497 + lastSelected - 1), 0, null, 0);
                        scrollTimer = 300;
                        // The text starts at y 288, below the bottom of its clip band, and rises
                        // into view.
                        scrollY = 288;
                        triggerSound(21, true);
                        dialogState++;
                        break;
                    case 10:
                        scrollTimer -= frameDelta;
                        if (scrollTimer <= 0) {
                            // Every 300 of elapsed frame time the text rises 2 pixels.
                            scrollY -= 2;
                            scrollTimer = 300;
                        }
                        if (endingReady && (keyState & ~prevKeys & 0x208020) != 0) {
                            // Only the first ending outside replay mode is logged; repeats and
                            // replays skip it.
                            if (!endingShown && !replayMode) {
                                endingShown = true;
                                eventState = 0;
                                addSmsEntry(524507, firstSlot, 524507, -1,
                                        new short[]{lastSelected == activeSlot ? (short) 1 : (short) 0});
                                scheduleEvent(48, currentTime, new short[]{-2, -1, (short) (entryCount - 1)});
                            }
                            // The portrait is created for each ending, so it is released here.
                            portraitSprite.release();
                            portraitSprite = null;
                            endingActive = false;
                            resetDialogue();
                            exitRequested = true;
                            popScreen(true);
                            replaceScreen(11, true, screenData);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else {
            if (event == FN_RESUME) {
                needsRedraw = true;
                // savedSelection was copied after every navigation in state 3, so this puts the
                // wheel back where it was.
                selectedIndex = savedSelection;
                return;
            }
            if (event == FN_RENDER) {
                // Drawing is skipped when nothing changed, except in the ending, which animates
                // every frame.
                if (!needsRedraw && dialogState != 10) {
                    return;
                }
                dispatchScreen(depth - 1, screenStack[depth - 1], FN_RENDER, screenData);
                // Character 0 has no header; the others show a name, icon frame 45 + character - 1
                // and, unless blinking off, friendship out of 125 with the level text.
                if (lastSelected != 0) {
                    graphics.setColor(4812199);
                    graphics.fillRect(1, 1, 139, 23);
                    graphics.setColor(16777215);
                    graphics.drawRect(0, 0, 140, 24);
                    smallFont.drawString(graphics, characterNames[lastSelected], 21, 9, 0, 4);
                    arrowIcons.paintFrame(graphics, 45 + lastSelected - 1, 11, 13, 0);
                    if (showFriendship) {
                        graphics.setColor(16777215);
                        drawProgress(friendshipLevels[lastSelected], 125, null, 22, 11);
                        smallFont.drawString(graphics,
                                new StringBuffer().append(String.valueOf(friendshipLevels[lastSelected])).append("/")
                                        .append(125).toString(),
                                22, 23, 0, 4);
                        // Three-digit values push the level text 3 pixels to the right.
                        smallFont.drawString(graphics, levelText, friendshipLevels[lastSelected] > 99 ? 63 : 60, 23, 0, 4);
                    }
                }
                switch (dialogState) {
                    case 0:
                    case 8:
                    case 11:
                        break;
                    case 1:
                        {
                            resetStylus();
                            int textWidth = 234;
                            int textX = 0;
                            graphics.setColor(16777215);
                            graphics.fillRoundRect(1, 240, 238, 46, 12, 12);
                            addRegion(1, 240, 238, 46, 2, 0);
                            // A speaker icon takes 22 pixels from the left of the text area,
                            // leaving 212 of the 234.
                            if (speaker > 0) {
                                arrowIcons.paintFrame(graphics, 45 + speaker - 1, 14, 254, 0);
                                textX += 22;
                                textWidth -= 22;
                            }
                            // Draws from textOffset as much as fits in the box and returns where
                            // the next page starts, or -1; state 1 reads this on the next key
                            // press, so a page must be drawn before it can advance.
                            nextTextOffset = textFont.wrapText(graphics, dialogueLine, textOffset, dialogueLine.length(),
                                    textX + 4, 242, textWidth - 2, 41, 10, 0);
                            // Arrow icons and touch regions appear only where a next or a previous
                            // page exists.
                            if (nextTextOffset != -1) {
                                arrowIcons.paintFrame(graphics, 58, 120, 298, 0);
                                addRegion(110, 288, 18, 19, 4, 0);
                            }
                            if (textOffset > 0) {
                                arrowIcons.paintFrame(graphics, 59, 120, 235, 0);
                                addRegion(110, 225, 18, 19, 3, 0);
                            }
                            drawSoftKeys(smallFont, -1, 0);
                            break;
                        }
                    case 5:
                    case 6:
                        {
                            Actor actor = dialogState == 5 ? Actor.actors[Actor.playerIndex] : Actor.actors[lastSelected];
                            Sprite sprite = dialogState == 5 ? arrowIcons : reactionSprite;
                            // The bubble's x is kept between 20 and 220 so it stays on screen; the
                            // player's bubble shows in state 5 and the character's in state 6.
                            int x = Math.max(20, Math.min(actor.activeSprite.originX, 220));
                            actor.activeSprite.originX = Math.max(20, Math.min(actor.activeSprite.originX, 220));
                            int y = actor.activeSprite.originY - 55;
                            if (nextMenu == thirdCategory && dialogState == 5) {
                                y -= 2;
                            }
                            arrowIcons.paintFrame(graphics, 37, x, y, 0);
                            sprite.originX = x;
                            sprite.originY = actor.activeSprite.originY - 70;
                            sprite.paint(graphics);
                            break;
                        }
                    case 10:
                        // The ending covers the area above the soft keys; the scrolling text is
                        // clipped to the band from y 158 to 283 and is drawn only for a first,
                        // non-replay ending.
                        graphics.setClip(0, 0, 240, 298);
                        graphics.setColor(3158064);
                        graphics.fillRect(0, 0, 240, 298);
                        if (!endingShown && !replayMode) {
                            graphics.setClip(0, 158, 240, 125);
                            smallFont.drawWrapped(graphics, endingText, 5, scrollY, 235, 200, 12, 4);
                            graphics.setClip(0, 0, 240, 298);
                        }
                        portraitSprite.advance();
                        portraitSprite.paint(graphics);
                        Actor.actors[Actor.playerIndex].sideSprite.advance();
                        Actor.actors[Actor.playerIndex].sideSprite.paint(graphics);
                        // Once the timer runs out the soft keys appear and the text restarts from
                        // the bottom, and a further 25000 passes before the next restart.
                        if (dialogTimer <= 0) {
                            endingReady = true;
                            scrollTimer = 300;
                            scrollY = 288;
                            dialogTimer = 25000;
                        }
                        if (endingReady) {
                            drawSoftKeys(smallFont, -1, 0);
                        }
                        break;
                    default:
                        {
                            // options laid out on a circle around the wheel
                            byte[] options = (byte[]) snapshots.peek();
                            // The options share the circle evenly, so 8 options give a step of 45.
                            // Index i sits at angle 90 + (selectedIndex - i) * step, which keeps
                            // the selected option at 90 degrees: with selectedIndex 2, index 0 is
                            // at 180 and index 2 at 90.
                            int step = 360 / options.length;
                            int angle = 90 + selectedIndex * step;
                            int index = 0;
                            wheelSprite.paint(graphics);
                            addRegion(98, 106, 10, 14, 6, 0);
                            addRegion(132, 106, 10, 14, 5, 0);
                            try {
                                int slot = 0;
                                while (slot < options.length) {
                                    Sprite icon = arrowIcons;
                                    if (isOptionLocked(index)) {
                                        (icon = lockedIcons).sequence = arrowIcons.sequence;
                                    }
                                    // Radius 45 around (120, 159); the products are shifted right
                                    // by 14 bits to scale the cos and sin results to pixels.
                                    icon.setPosition(120 + (45 * cos(angle) >> 14), 159 - (45 * sin(angle) >> 14));
                                    icon.sequence = optionIcons[options[index]];
                                    icon.frameIndex = 0;
                                    icon.paint(graphics);
                                    // Only unlocked options get a touch region, which carries
                                    // their slot number.
                                    if (!isOptionLocked(index)) {
                                        addRegion(icon.originX - 10 - 4, icon.originY - 10 - 3, 28, 26, 8, slot);
                                    }
                                    slot++;
                                    angle -= step;
                                    index++;
                                }
                            } catch (Exception ignored) {}
                            drawTitleBar(optionLabels[options[selectedIndex]], 76, -1, 20);
                            drawSoftKeys(smallFont, 1, 0);
                            break;
                        }
                }
                needsRedraw = false;
                return;
            }
            if (event == FN_INIT) {
                // Opening always starts from state 0, the character's next line.
                dialogState = 0;
                savedSelection = 0;
                // The menu tables are built once and reused, since the menu checks compare these
                // arrays by identity.
                if (rootMenu == null) {
                    rootMenu = new byte[]{58, 59, 60, 61, 62, 63, 64, 57};
                    firstCategory = new byte[]{0, 1, 2, 3, 4, 5, 6, 57};
                    secondCategory = new byte[]{7, 8, 9, 57};
                    thirdCategory = new byte[]{10, 12, 16, 14, 13, 11, 17, 15, 57};
                    fourthCategory = new byte[]{18, 19, 20, 57};
                    fifthCategory = new byte[]{21, 22, 23, 24, 25, 26, 27, 57};
                    travelCategory = new byte[]{28, 29, 30, 31, 33, 57};
                    finalCategory = new byte[]{34, 35, 36, 37, 57};
                    locationMenus = new byte[][]{{38, 39, 40, 41, 57}, {42, 43, 44, 57}, {45, 46, 47, 57},
                            {48, 49, 50, 57}, {57}, {54, 55, 56, 57}};
                    locationIds = new byte[]{0, 2, 3, 4, 5, 6};
                }
                // The sprites are created on the first open only.
                if (reactionSprite == null) {
                    wheelSprite = new Sprite(8394164);
                    wheelSprite.setSequence(52);
                    wheelSprite.setPosition(120, 120);
                    reactionSprite = new Sprite(8394164);
                    ensureIconSprites();
                }
                // Menu labels 10 to 17 take character names in this fixed order before the labels
                // are applied.
                menuLabels[10] = characterNames[1];
                menuLabels[11] = characterNames[6];
                menuLabels[12] = characterNames[2];
                menuLabels[13] = characterNames[5];
                menuLabels[14] = characterNames[4];
                menuLabels[15] = characterNames[8];
                menuLabels[16] = characterNames[3];
                menuLabels[17] = characterNames[7];
                setLabels(menuLabels);
                pushSnapshot(rootMenu);
                selectedIndex = 0;
                showFriendship = true;
                showFriendship = true;
                // The level text is computed now so the header is ready for the first draw.
                refreshLevelText();
                if (lastSelected != 0) {
                    Actor.actors[Actor.playerIndex].faceToward(Actor.actors[lastSelected]);
                }
                dialogActive = true;
                dialogSuspended = false;
                dialogOpen = true;
                endingReady = false;
                // Each conversation gets a fresh page history, which event 3 drops.
                textHistory = new short[10];
                needsRedraw = true;
                menuDelay = 0;
                return;
            }
            if (event == FN_DISPOSE) {
                // Closing clears the header text, player flag 128 and the speaker, so the next
                // conversation starts without them.
                levelText = null;
                Actor.actors[Actor.playerIndex].setFlag(128, false);
                dialogActive = false;
                dialogOpen = false;
                textHistory = null;
                speaker = 0;
            }
        }
    }

    /**
     * Sets the header's level text from the label for the current character's level, so it has to
     * run again whenever friendship changes, as state 6 does.
     */
    private static final void refreshLevelText() {
        levelText = formatMessage(levelLabels[levelOf(lastSelected)], lastSelected, null, 0);
    }

    /**
     * Makes sure the two icon sprites of the conversation exist. arrowIcons is sheet 8394164: it
     * holds the item icons as sequences (optionIcons per option), the faces at frames 45 + character
     * - 1, the speech bubble at frame 37 and the page arrows at 58 and 59. lockedIcons is the same
     * sheet with palette variant 1 on cell 0, which the wheel uses for locked options. The title
     * (event 2) and the game clock's init normally create both already, and the game clock's
     * dispose releases both, so this only fills a gap and never replaces a live sprite.
     * handleDialogScreen calls it once, on the first open, right after creating the wheel and
     * reaction sprites on the same sheet.
     */
    private static final void ensureIconSprites() {
        if (arrowIcons == null) {
            arrowIcons = new Sprite(8394164);
        }
        if (lockedIcons == null) {
            lockedIcons = new Sprite(8394164, null, null, new byte[]{1, 0});
        }
    }

    /**
     * Drops the conversation's wheel and text state before the dialogue hands off to travel
     * (states 8 and 11) or leaves after the ending (state 10). The leave event 3 that follows
     * clears the header text, player flag 128, the page history and the speaker; this clears what
     * event 3 leaves behind, so the screens that follow see no leftover wheel: the menu stack,
     * the pending sub-menu, the state, the cursor that navigate shares with the other list
     * screens, the saved selection and the paging position. lastSelected is kept, because state 8
     * reads it after this call to pick the companion.
     */
    private static final void resetDialogue() {
        snapshots.removeAllElements();
        nextMenu = null;
        dialogState = 0;
        selectedIndex = 0;
        savedSelection = 0;
        closeAfterText = false;
        textOffset = 0;
        historyDepth = 0;
    }


    // Gives an item to a character and returns the friendship change, or -100 when the character is tired of it.
    private static final int useItem(int character, int item) {
        System.out.println(new StringBuffer().append("DialogUseItem: character:").append(character).append(" item:")
                .append(item).toString());
        // Location options 38 to 56 are charged as the option that opened their menu: location 0
        // maps to item 28, and location 3 to 28 + 3 - 1 = 30.
        if (item >= 38 && item <= 56) {
            byte location = selectedLocation();
            item = 28 + location + (location == 0 ? 0 : -1);
            System.out.println(new StringBuffer().append("DialogueUseItem: location:").append(location).append(" item:")
                    .append(item).toString());
        } else {
            advanceClock(0, 0, 15);
        }
        // Money and the use count change before the outcome is known, even when the gift lowers
        // friendship.
        coinTotal -= itemCosts[item];
        itemUseCounts[character][item]++;
        byte currentFriendship = friendshipLevels[character];
        // Two bytes per item and 38 items per character, character 1 first: for character 3 and
        // item 5 the pair sits at 2 * 76 + 10 = 162 and 163.
        int minFriendship = itemRequirements[(character - 1) * 38 * 2 + item * 2 + 0];
        int minStat = itemRequirements[(character - 1) * 38 * 2 + item * 2 + 1];
        // 127 marks a requirement that cannot be met; 999 is beyond any byte value, so the success
        // branch below can never pass for it.
        if (minFriendship == 127) {
            minFriendship = 999;
        }
        if (minStat == 127) {
            minStat = 999;
        }
        System.out.println(new StringBuffer().append("DialogueUseItem: minimum_friendship:").append(minFriendship)
                .append(" minimum_stat:").append(minStat).toString());
        short stat = scores[slotRoles[character]];
        int change = 0;
        // Item 20 always lowers friendship by its power and resets the mood.
        if (item == 20) {
            change = -itemValues[item];
            counters[lastSelected] = 0;
        } else if (currentFriendship >= minFriendship && stat >= minStat) {
            // Meeting both minima gains (3 * power - 1) * multiplier, so power 2 with multiplier 1
            // gives 5.
            change = (3 * itemValues[item] - 1) * changeMultiplier;
            byte itemRequirement = levelRequirements[itemTiers[item]];
            byte reached = 0;
            // reached ends as the last of the seven thresholds that both friendship and the stat
            // meet; an item whose tier threshold is below it gains only 2 * multiplier.
            for (int i = 0; i < 7; i++) {
                if (friendshipLevels[lastSelected] >= levelRequirements[i] && stat >= levelRequirements[i]) {
                    reached = levelRequirements[i];
                }
            }
            if (itemRequirement < reached) {
                change = 2 * changeMultiplier;
            }
        } else if (currentFriendship < minFriendship && stat < minStat) {
            if (currentFriendship < minFriendship && stat < minStat) {
                byte tier;
                switch (tier = itemTiers[item]) {
                    case 0:
                        change = -1;
                        break;
                    case 1:
                        change = -2;
                        break;
                    case 2:
                        change = -3;
                        break;
                    case 4:
                        change = -4;
                        break;
                    case 5:
                        change = -5;
                        break;
                    case 6:
                        change = -5;
                        break;
                    default:
                        break;
                }
                change *= changeMultiplier;
                if (tier == 3) {
                    change = -itemValues[item];
                }
            }
        } else {
            change = 0;
        }
        int exhausted = 0;
        // Repeats dampen gifts: from the fourth use on the change is -1, and a third use that
        // would have gained gives 0 and returns -100.
        if (itemUseCounts[character][item] >= 4) {
            change = -1;
        } else if (itemUseCounts[character][item] >= 3 && change > 0) {
            change = 0;
            exhausted = 1;
        }
        // The new value is held back until state 6 ends, and it never drops below 0.
        pendingFriendship = (short) Math.max(currentFriendship + change, 0);
        if (exhausted != 0) {
            return -100;
        }
        return change;
    }

    // An option is locked when friendship, stat or money is too low for it.
    private static final boolean isOptionLocked(int index) {
        byte[] options;
        // Option 57 is never locked.
        if ((options = (byte[]) snapshots.peek())[index] != 57) {
            if (options == rootMenu) {
                // Root option 58 + i needs friendship and the favoured stat to be at least
                // levelRequirements[i].
                byte requirement = levelRequirements[options[index] - 58];
                if (friendshipLevels[lastSelected] < requirement || scores[slotRoles[lastSelected]] < requirement) {
                    return true;
                }
            } else {
                if (options == travelCategory) {
                    return false;
                }
                // Inside a location menu, the money check uses that location's cost, looked up
                // through indexMap at option - 38.
                if (snapshots.contains(travelCategory)) {
                    if (coinTotal < -2 * coinValues[indexMap[((byte[]) snapshots.peek())[index] - 38]]) {
                        return true;
                    }
                    return false;
                }
                if (options == fifthCategory) {
                    if (coinTotal < itemCosts[fifthCategory[index]]) {
                        return true;
                    }
                    return false;
                }
                // Other menus lock an option when money is below the item's cost.
                if (coinTotal < itemCosts[options[index]]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds which location menu is on top by identity and returns its location id, or -1 when the
     * top is none of them; the loop bound is travelCategory's length, 6, which matches the 6
     * location menus.
     */
    private static final byte selectedLocation() {
        byte[] current = (byte[]) snapshots.peek();
        for (int i = 0; i < travelCategory.length; i++) {
            if (locationMenus[i] == current) {
                return locationIds[i];
            }
        }
        return -1;
    }

	public final int sin(int angle) {
		return this.sinLookup(angle);
	}

	/**
	 * Cosine as sine shifted by 90 degrees, so both share the one table.
	 */
	public final int cos(int angle) {
		return this.sinLookup(angle + 90);
	}

	// Folds the angle into 0..90 degrees and reads the quarter-wave table.
	private final int sinLookup(int angle) {
		// Each step maps the angle toward 0..90. For example, 200 goes through the angle > 180
		// branch to -sinLookup(20). The value 100 becomes sinLookup(80), and -30 becomes
		// sinLookup(330), which gives -sinLookup(150) and then -sinLookup(30).
		if (angle >= 360) {
			return this.sinLookup(angle - 360);
		}
		if (angle < 0) {
			return this.sinLookup(angle + 360);
		}
		if (angle > 180) {
			return -this.sinLookup(angle - 180);
		}
		if (angle > 90) {
			return this.sinLookup(180 - angle);
		}
		return this.sineTable[angle];
	}

   public static int tickCount = 0;
   private static String[] labels4;
   private static boolean blinkOn2;

 public static int cursorY;
 public static int repeatTimer2;
 private static int maxFrameMs = 2000;
 public static byte[] modeOrder = { 0, 0, 1, 2 };

    public static boolean waitingForInput;

    public static boolean gameStarted;
    public static int[] keyCodes = new int[16];
    public boolean isPaused = false;
    private static long lastTick;
    private static long[] tickHistory;
    public Thread gameThread = null;
    public boolean isSystemPaused = false;
    public static String[] texts;
    public static byte[][] tables;
    private static byte[] mapData;
    private static final String[] sectionNames = {"MDPL", "ASP3", "PPTT", "LMNS", "SCDA", "MMN", "WH", "BS", "SIMULATIONS",
            "OPERATOR"};
    public static boolean hudVisible;
    public static boolean menuVisible;

    public int timestampPointer = 0;

    private static int lastKey;
    private static boolean fullRepaint;
    private static long[] timeStamps;
    private static long lastFrameTime = 0L;
    private static long elapsedTime = 0L;
    public static byte[] levelThresholds = {0, 30, 65, 125};
    public static short[] textIds = {20, 21, 22, 23, 24, 25, 26};
    private static byte[] resourceData;
    private static byte[] offsetData;
    private static byte[] lengthData;
    private static byte[] stateData;
    private static byte[] flagData;
    private static byte[] extraData;
    private static boolean soundEnabled;
    private static int scrollOffset;
    private static int scrollLimit;
    public static short[][] textIndex;
    private static String[] strings;
    private static final String[] tags = {"MDPL", "ASP3", "PPTT", "LMNS", "SCDA", "MMN", "WH", "BS", "SIMULATIONS",
            "OPERATOR"};
    public static boolean vibrationOn;

    public static boolean enabled;
    public int viewState = 0;
    public int viewSubState = 0;
    public static int globalCounter = 0;
    private static long savedTime;
    public static int pendingKey;
    private static byte[] rawBytes;
    private static byte[] auxBytes;
    private static byte[] cacheBytes;
    private static byte[] packBytes;
    private static byte[] tileBytes;
    private static byte[] mapBytes;
    private static boolean readyFlag;
    private static boolean busyFlag;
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

	private static byte[] mapBuf1;
	private static byte[] mapBuf3;
	private static byte[] menuGift;

	public static byte[][] rawTiles;
	private static byte[] mapBuf2;

	private static byte[] keysB;

    public static short[] valueTable;
    public static short[][] valueTables;
    private static byte[] byteTable;

    private boolean loading = false;
    public static short[][] stageGatingTable;

	public static boolean enabledFlag;
	public static int[][][] dataTables;
	private static boolean firstFlag;
	private static boolean secondFlag;
	private static boolean thirdFlag;
	private static boolean fourthFlag;
	private static boolean fifthFlag;
	private static boolean sixthFlag;
	private static boolean seventhFlag;
	private static boolean eighthFlag;
	private static String messageText;
	public static byte modeValue;
	public static boolean ninthFlag;
	private static Stack objectStack;
	private static char lastChar;

    private static int lastIndex;
    public static byte[] primaryData;
    public static byte[] secondaryData;
    private static int textCount;

}
