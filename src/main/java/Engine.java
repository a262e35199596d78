/*
 * Runs a MIDP canvas game. A thread started on first show repaints the canvas, and each paint
 * sends numbered events to the handler of the screen at the top of a fixed-size stack of screen
 * ids. pushScreen, popScreen, resetStack and replaceScreen send events 2, 3 and 4 as screens open,
 * close or show again, and each frame sends events 0 and 1. Key flags from keyToFlag, compared
 * with those of the previous check, drive multi-tap text entry, whose timers count down by the
 * frameDelta that run measures. Static helpers read big-endian values and length-prefixed arrays
 * from resource bytes, and compute the CRC-32 that embedPayload stores.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable so that showNotify can run the game loop on its own thread.
 */
public final class Engine extends Canvas implements Runnable {

	public static boolean paused;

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
		int n = keyToFlag(c);
		return n;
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
	 * Position of the shown character within that digit's helpText entry.
	 */
	private static int keyCycleIndex;

	private static boolean upperCase;
	/**
	 * Milliseconds, counted down by frameDelta, before a pending multi-tap character is committed.
	 */
	private static long lastTime;
	/**
	 * Milliseconds, counted down by frameDelta, before the cursor blink flips.
	 */
	private static long blinkTimer3;
	/**
	 * Milliseconds between the last two repaints in run, never below 40.
	 */
	public static int frameDelta = 0;
	public static int frameNumber;

	/**
	 * When set, the next paint sends event 4 to the top screen before anything else; showNotify
	 * sets it and paint clears it.
	 */
	public static boolean hasPopup = false;

	public static boolean boardReady = false;

	// Characters cycled through by each keypad digit.
	private static String[] helpText;

	private static StringBuffer inputText;

	public Image backImage;
	public volatile boolean running2;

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
	private static final Image loadImage(int type) {
		ChunkReader cached;
		(cached = ChunkReader.createSheet(type)).prepareBuffer();
		return Image.createImage(cached.buffer, 0, cached.buffer.length);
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
		int[] r = new int[240];
		int ht = 90;
		backImage = Image.createImage(240, ht);
		Graphics gg = backImage.getGraphics();
		gg.setColor(0);
		gg.fillRect(0, 0, 240, ht);
		// Only even rows are filled, and odd rows keep the black from fillRect. src must be at
		// least 240 pixels wide and 273 rows high.
		for (int y = 0; y < ht; y += 2) {
			src.getRGB(r, 0, 240, 0, 184 + y, 240, 1);
			for (int x = 0; x < 240; ++x) {
				// Grey level from integer weights 3/10, 6/10 and 1/10; white 0xFFFFFF gives 76 +
				// 153 + 25 = 254.
				int s = r[x], g = (((s & 0xFF0000) >> 16) * 3 / 10)
						+ (((s & 0xFF00) >> 8) * 6 / 10) + ((s & 0xFF) * 1 / 10);
				// Rows 62 to 88 fade linearly: row 62 keeps 28/30 of g, and row 88 only 2/30.
				if (y > 60) g = g * (ht - y) / 30;
				// The tint scales grey by 0.2, 0.6 and 1.2, capped at 255; a g of 254 gives red
				// 50, green 152 and blue 304 capped to 255.
				int rr = g * 2 / 10;
				int gg0 = g * 6 / 10;
				if (gg0 > 255) gg0 = 255;
				int bb = g * 12 / 10;
				if (bb > 255) bb = 255;
				r[x] = ((rr << 16) & 0xFF0000) | ((gg0 << 8) & 0xFF00)
						| (bb & 0xFF);
			}
			gg.drawRGB(r, 0, 240, 0, y, 240, 1, false);
		}
	}

	public final void showNotify() {
		// The loop thread is started only on the first show; later shows reuse it.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
		hasPopup = true;
		needsRedraw = false;
		hidden = false;
		painting = false;
	}

	public final void hideNotify() {
		hidden = true;
		// Screens 10, 12 and 13 set boardReady when the canvas is hidden.
		if (screenStack[stackTop] == 10 || screenStack[stackTop] == 12
				|| screenStack[stackTop] == 13) {
			boardReady = true;
		}
		needsRedraw = true;
		clearKeys();
	}

	public final void pauseGame() {
		hideNotify();
	}

	public final void markFrameStart(int eventType) {
		long per = System.currentTimeMillis();
		// eventType indexes arrays of 100 entries, so it must be 0 to 99; paint uses slot 0.
		timestamps[eventType] = per;
	}

	public final void markFrameEnd(int eventType) {
		long per = System.currentTimeMillis();
		frameEndTimes[eventType] = per;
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

		if (hasPopup) {
			// Event 4 goes first, so the top screen learns it is showing again before its frame
			// events.
			dispatchScreen(stackTop, screenStack[stackTop], 4, (int[]) null);
		}

		frameNumber++;

		dispatchEvents();
		updateStylusTarget();

		updateKeyState(true);

		Sprite.clearLayers();
		// Event 0 runs before this.graphics is set to the graphics of this paint, and event 1 runs
		// after it.
		dispatchScreen(stackTop, screenStack[stackTop], 0, (int[]) null);
		this.graphics = graphics;
		// If a handler opened, closed or replaced a screen during event 0, quitting is set and
		// event 1 is skipped this frame, so the new top screen first gets event 1 on the next
		// paint.
		if (quitting) {
			quitting = false;
		} else {
			dispatchScreen(stackTop, screenStack[stackTop], 1, (int[]) null);
		}

		hasPopup = false;
		markFrameEnd(0);

		if (paused2) {
			drawHitBoxes(graphics);
		}

		drawBoxes(graphics, layerA);
		drawPolyline(graphics, layerB);

		// Debug overlay: frame rate, score/frame and memory use
		if (dirty2) {
			graphics.setClip(0, 0, 240, 298);
			Font font = Font.getFont(32, 0, 8);
			graphics.setFont(font);
			fpsFrames += 1L;
			long fps;
			if (((fps = System.currentTimeMillis()) - startTime) > 1000L) {
				// fps2 is in tenths: 45 frames over 1500 ms give 45 * 10000 / 1500 = 300, shown as
				// 30.0 fps.
				long fps2 = fpsFrames * 10L * 1000L / (fps - startTime);

				versionText = ("" + (fps2 / 10L) + "." + (fps2 % 10L) + " fps");

				startTime = fps;
				fpsFrames = 0L;
			}

			int wf = font.stringWidth(versionText);
			// Box widths only grow, so a shorter text still gets a box as wide as the longest one
			// seen.
			if (fpsMaxWidth < wf) {
				fpsMaxWidth = wf;
			}
			graphics.setColor(0);
			graphics.fillRect(240 - fpsMaxWidth - 3, 0, fpsMaxWidth + 3,
					font.getHeight());
			graphics.setColor(0xff00);
			// Anchor 24 is TOP|RIGHT, which places the text against the right edge at x 240.
			graphics.drawString(versionText, 240, 0, 24);

			wf = font.stringWidth("" + score + " " + frame);
			if (count < wf) {
				count = wf;
			}
			graphics.setColor(0);
			// The shift binds after the subtractions, which centres the box on x 120, where the
			// text is drawn with TOP|HCENTER (17).
			graphics.fillRect(240 - count - 4 >> 1, 0, count + 4,
					font.getHeight());
			graphics.setColor(0xff00);
			graphics.drawString("" + score + " " + frame, 120, 0, 17);

			String memText = "" + Runtime.getRuntime().freeMemory() + "/"
					+ Runtime.getRuntime().totalMemory();
			wf = font.stringWidth(memText);
			if (memMaxWidth < wf) {
				memMaxWidth = wf;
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
		this.running2 = true;
		// Start time for the first frameDelta.
		elapsed = System.currentTimeMillis();

		while (running2) {

			// Checked on every pass, even while hidden; returning here also ends the thread.
			if (Links.exitRequested != null) {
				running2 = false;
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
				if (0 == cursor) {
					long t = System.currentTimeMillis();
					if (t - lastRepaintTime >= 66L) {

						// Raising short gaps to 40 makes the countdowns in updateInput advance at
						// least 40 ms per frame.
						frameDelta = (int) (t - elapsed);

						if (frameDelta < 40) {
							frameDelta = 40;
						}
						elapsed = t;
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
			cursor = ++cursor % 2;
		}

	}

	private final void releaseAudio() {
		ChunkReader.releaseAll();
	}

	// Forwards an event to the handler of the screen at the given stack level.
	private final void dispatchScreen(int level, int id, int event, int[] up) {

		// Levels outside 0..stackTop are ignored.
		if ((level < 0) || (level > stackTop)) {
			return;
		}

		// The handler is chosen from screenStack[level]; ids without a case do nothing.
		switch(screenStack[level]){
		case 0:	handleEvent(event, level, up); break;
		case 1:	updateScreen(event , level, up); break;
		case 2:	runScreen(event , level, up); break;
		case 3:	updateOptionsMenu(event, level, up); break;
		case 4: dispatchNameEntry(event, level, up); break;
		case 5:	handleStateScreen(event , level, up); break;
		case 6:	runInfoScreen(event , level, up); break;
		case 7:	updateGameplay(event , level, up);break;
		case 9: handleSideEvent(event, level, up); break;

		case 10: handleScreenEvent(event, level, up); break;
		case 11: updateLoadingScreen(event, level, up); break;
		case 12: handleState(event, level, up); break;
		case 13: handleBoardEvent(event, level, up); break;
		case 14: handleMenuEvent(event, level, up); break;
		case 15: dispatchListScreen(event, level, up); break;
		case 16: dispatchRowScreen(event, level, up); break;
		case 17: dispatchFriendSlots(event, level, up); break;
		case 18: updateLevelSelect(event, level, up); break;
		case 19: handleCodeInput(event, level, up); break;
		case 20: onMenuEvent(event, level, up); break;
		case 21: handleGameEvent(event, level, up); break;
		case 22: onStateEvent(event, level, up); break;

		case 23: runScreenStep(event, level, up); break;
		case 28: handleItemEvent(event, level, up); break;

		case 29: handleTimerEvent(event, level, up); break;
		case 30: handleMusicEvent(event, level, up); break;
		case 31: handleBoundsEvent(event, level, up); break;
		case 32: updateMenu(event, level, up); break;
		case 34: handleAnimEvent(event, level, up); break;
		case 38: handleEffectEvent(event, level, up); break;
		case 39: handleEndEvent(event, level, up); break;
		case 40: dispatchDialog(event, level, up); break;

		}
	}

	public final void pushScreen(int id) {
		openScreen(id, (int[]) null);
	}

	private final void openScreen(int id, int[] up) {
		// The pre-increment keeps slot 0 as the base; with 8 slots, a push when stackTop is 7
		// throws ArrayIndexOutOfBoundsException.
		screenStack[++stackTop] = id;
		dispatchScreen(stackTop, screenStack[stackTop], 2, up);
		quitting = true;
	}

	/**
	 * data chooses whether the leaving screen gets event 3; the screen exposed below then gets
	 * event 4. stackTop must be at least 1.
	 */
	private final void popScreen(boolean data) {
		if (data)
			dispatchScreen(stackTop, screenStack[stackTop], 3, (int[]) null);
		stackTop--;
		dispatchScreen(stackTop, screenStack[stackTop], 4, (int[]) null);
		quitting = true;
	}

	private final void resetStack(int id, boolean data, int[] up) {
		if (data) {
			// Screens close from the top down to level 1; level 0 gets no event 3.
			for (int a = stackTop; a >= 1; a--) {
				dispatchScreen(a, screenStack[a], 3, (int[]) null);
			}
		}

		// The new screen lands at level 1 and gets event 2.
		stackTop = 0;
		openScreen(id, up);
	}

	private final void replaceScreen(int id, boolean data, int[] up) {
		if (data)
			dispatchScreen(stackTop, screenStack[stackTop], 3, (int[]) null);
		// The replacement takes the same level, so the stack depth is unchanged.
		screenStack[stackTop] = id;
		dispatchScreen(stackTop, screenStack[stackTop], 2, up);
		quitting = true;
	}

	private final void loadResources() {

		// Resource 12 is retained only while its bytes are parsed, and is released afterwards.
		retainResource(12);
		reloadResources();

		byte[] tileData2 = getResourceBytes(12);
		// One read position is shared by every array below, so the reads must follow the layout: 6
		// int arrays for tileData, 6 for paletteIndexTables, then 8 byte arrays for colorData.
		int[] r = new int[1];

		tileData = new int[2][3][];

		for (int a = 0; a < 2; a++) {
			for (int b = 0; b < 3; b++) {
				tileData[a][b] = readIntArray(tileData2, r);
			}
		}

		paletteIndexTables = new int[2][3][];
		for (int a = 0; a < 2; a++) {
			for (int b = 0; b < 3; b++) {
				paletteIndexTables[a][b] = readIntArray(tileData2, r);
			}
		}

		colorData = new byte[8][];

		for (int a = 0; a < 8; a++) {
			colorData[a] = readByteArray(tileData2, r);
		}

		releaseResource(12);
		reloadResources();
	}

	private static byte[] itemCosts;
	private static byte[] itemValues;
	private static byte[] mapData3;
	private static byte[] paletteData;
	private static byte[] levelBounds;
	private static byte[] animData;
	private static byte[] endData;
	private static String[] labels4;

	private static String[] commands;

	private static byte[] musicData;
	private static byte[] effectData;

	private static boolean needsRedraw;

	private static boolean animating;
	private static boolean cursorBlink;
	private static boolean flagged;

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

	public int count = 0;

	public static int cursor = 0;

	// Screen ids; the active screen is at stackTop.
	private static int[] screenStack = new int[8];
	/**
	 * 0 while only the base slot is in use; the top screen is screenStack[stackTop].
	 */
	private static int stackTop = 0;

	private static long lastRepaintTime = 0L;

	/**
	 * Set whenever the stack changes; paint clears it and skips event 1 once.
	 */
	private boolean quitting = false;

	public int hitBoxCount = 0;

	public int[] hitBoxes = new int[300];

	public static int[][][] tileData;
	public static int[][][] paletteIndexTables;

	public static byte[][] colorData;

	// Time of the last frame start in milliseconds.
	public static long elapsed = 0L;

	/**
	 * Milliseconds of frame time left before run pauses for 45 ms.
	 */
	private static int frameLimit = 2000;

	private static long fpsFrames = 0L;
	private static long startTime = 0L;

	private static String versionText = "0.0";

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
		helpText = new String[12];
		helpText[0] = new String("\u00AF");
		helpText[1] = new String(".,?!1@\'-();&/*#+<=>\"");
		helpText[2] = new String("abc2\u00e4\u00e6\u00e5\u00e0\u00e2\u00e7");
		helpText[3] = new String("def");
		helpText[4] = new String("ghi");
		helpText[5] = new String("jkl");
		helpText[6] = new String("mno");
		helpText[7] = new String("pqrs");
		helpText[8] = new String("tuv");
		helpText[9] = new String("wxyz");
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
		boolean update = false;
		// Only the lowest new key counts in one call.
		int keyFlag = lowestNewKey();

		int keyIndex = 0;

		// Both countdowns run on every call, whether or not a key is new.
		lastTime -= frameDelta;
		blinkTimer3 -= frameDelta;

		// Digit flags are 1 << digit, so the index found is the digit itself; 10 means no digit
		// key.
		for (; keyIndex < 10; keyIndex++)
			if ((1 << keyIndex) == keyFlag)
				break;

		if (keyIndex < 10) {
			char d = '\0';
			// same digit again: cycle its characters
			if (keyIndex == activeKeyIndex) {
				// Pressing 2 twice gives 'a' then 'b'; after 'c', '2' and the accented letters, it
				// wraps back to 'a'.
				keyCycleIndex = keyCycleIndex + 1;
				if (keyCycleIndex >= helpText[keyIndex].length())
					keyCycleIndex = 0;
				d = helpText[activeKeyIndex].charAt(keyCycleIndex);
			} else {
				// A new character goes in only while the text is shorter than 9, which caps it at
				// 9 characters; otherwise d stays 0 and nothing is written.
				if ((helpText[keyIndex] != null) && (inputText.length() < 9)) {
					activeKeyIndex = keyIndex;
					keyCycleIndex = 0;
					d = helpText[activeKeyIndex].charAt(keyCycleIndex);
					if (inputText.length() == 0)
						cursorIndex = 0;
					System.out
							.println("Out of bound due to!!!s_pKeypadCursorIndex====>"
									+ cursorIndex);
					inputText.insert(cursorIndex, d);
					cursorIndex = cursorIndex + 1;
				}
			}
			if (d != 0) {
				// Upper case subtracts 32 only from a to z; digits and accented letters are kept
				// as they are.
				if ((upperCase) && (d >= 'a') && (d <= 'z'))
					d -= ' ';
				// Writes at cursorIndex - 1, the character just inserted or being cycled.
				inputText.setCharAt(cursorIndex - 1, d);
			}
			// Restarts the 1500 ms window in which the same digit keeps cycling.
			lastTime = 1500;
			update = true;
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
			update = true;
		}
		// # toggles upper case
		else if (keyFlag == 0x400) {
			// Returns false for this key unless the blink flips in the same call.
			upperCase = !upperCase;
		}
		// cursor left, wrapping to the end
		else if (keyFlag == 0x40000) {
			cursorIndex--;

			if (cursorIndex < 0)
				cursorIndex = inputText.length();
		}
		// cursor right, wrapping to the start
		else if (keyFlag == 0x80000) {
			cursorIndex++;

			if (cursorIndex > inputText.length())
				cursorIndex = 0;
		} else {
			// With no handled key, cycling ends once lastTime has run out, so the next press of
			// that digit inserts a new character.
			if (lastTime <= 0 && activeKeyIndex != -1) {
				activeKeyIndex = -1;
				update = true;
			}
		}
		// Flips every 500 ms of frame time and returns true so the caller sees the change.
		if (blinkTimer3 <= 0) {
			cursorBlink = !cursorBlink;
			blinkTimer3 = 500;
			update = true;
		}
		return update;
	}

	/**
	 * Created once by showNotify; the game loop runs on it.
	 */
	public Thread thread = null;

	// Shows the debug overlay in paint.
	public boolean dirty2 = false;

	// Shows the hit boxes in paint.
	public boolean paused2 = false;

	public static int[][] layerA;

	public static int[] layerB;

}
