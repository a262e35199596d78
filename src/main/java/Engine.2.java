/*
 * Engine is the game's MIDP canvas. This part holds the shared static state, loads data tables and
 * text from packed resources, and runs three screens: a paced loading sequence, a two-choice
 * startup prompt and the title screen with its option lists. Each screen handler takes an event
 * code (0 update, 1 paint, 2 enter, 3 leave, 4 restore) and keeps its progress in static counters
 * between calls, so the order of enter, update and paint matters. Screens move on through
 * pushScreen, replaceScreen and resetStack. A one-byte flag in the "newlabelrs" record store
 * decides whether the blinking label appears.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Engine extends Canvas implements Runnable {

	public static boolean running = true;
	public static boolean suppressInput = false;
	public static boolean paused;
	public static int prevKeys;
	public static int keyState;
	public static int cursorX2;
	public boolean dirty = false;
	public static int[] counters2 = new int[50];
	private static StringBuffer inputText;
	private static int activeKeyIndex;
	public Image backImage;
	private volatile boolean painting;
	private volatile boolean hidden;
	public static long elapsed = 0L;
	public static int frameDelta = 0;
	public Graphics graphics;
	public static Random random = new Random();
	private static int frameLimit = 2000;
	private static long startTime = 0L;
	public static int cursor = 0;
	private static int stackTop = 0;
	public static String[] itemNames;
	public static String[] rawStrings;
	public static byte[] headerTable;
	public static int[][][] tileData;
	public static String[] sectionLabels;
	public static String[] statusLabels;
	public static byte[][] textBytes;
	public static byte[][] layerTables;
	public static byte[] flagTable;
	public static String[] menuTexts;
	private static byte[] dataX;
	private static byte[] dataY;
	private static byte[] dataZ;
	private static String[] dialogTexts;
	private static String[] buttonTexts;
	public static byte[] itemCategory;
	private static byte[] dataA2;
	private static byte[] dataB;
	private static String[] labels2;
	private static byte[] dataC;
	private static String[] labels3;
	public static byte[] indexMap;
	private static byte[] dataD;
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
	 * Step of the loading sequence in handleEvent; entering the screen sets it to 0, and each
	 * update advances it by at most one.
	 */
	private static int lastPage;
	private static Sprite menuPanel;
	private static Sprite gamePanel;
	private static String menuTitle;
	private static String[] menuItems;
	public static String[] optionNames;
	/**
	 * Sub-state of updateScreen: 0 shows the glowing prompt, 1 opens the main list, 2 is a list,
	 * and 3 and 4 are two-choice prompts.
	 */
	private static int retryCount;
	/**
	 * Action codes of the list now shown; updateScreen switches on dataE[selectedIndex].
	 */
	private static byte[] dataE;
	/**
	 * Non-null only while a sub list is shown; holds the parent list that the back key returns to.
	 */
	private static byte[] effectData;
	private static String dialogTitle;
	private static byte[] levelData;
	private static byte[] menuCodes2;
	private static boolean needsRedraw;
	private static boolean animating;
	private static boolean menuChanged;
	private static boolean inputLocked;
	private static boolean hasRecord;
	private static int blinkTicks;
	private static Image labelImage;
	private static int labelY;
	private static RecordStore recordStore;
	private static String loadingText;
	private static String versionText2;
	/**
	 * Height offset of each prompt letter: 5 at the glowing letter, falling by one per tick down
	 * to 0.
	 */
	private static byte[] progress;
	private static int cursorA;
	private static int cursorB;
	private static int cursorC;
	private static boolean hardMode;
	private static Sprite iconSet;
	private static byte[] colorSlotIds;
	public static short[] coinValues;
	public static short[][] bonusTable;
	public static boolean canSkip;
	private static int countdown;
	public static boolean allUnlocked = false;
	public String saveName;
	private static int savedOption;
	public static boolean confirmed;
	public Image backgroundImage;
	public Graphics gameGraphics;
	public Sprite config;
	private static Sprite arrowIcons;
	public static boolean soundOn;
	public static boolean active;
	public static short bestScore;
	public static byte[] actionFlags;
	public static byte[] colorData2;
	public static byte[] effectIds;
	public static byte[] animData2;
	public static byte[] frameData;
	public String[] menuLabels2;
	/**
	 * Row last drawn as highlighted; -1 forces the next paint to draw the highlight.
	 */
	private static int drawnIndex;
	public static int cursorSlot;
	private short[] shortTable;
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
		byte[] data = loadResourceBytes(15);
		int[] offset = new int[1];
		// offset[0] is shared by every read and reset to 0 before each new source, so the reads
		// must keep this exact order; a value read only to move past it is discarded.
		readBytes(data, offset);
		Engine.headerTable = readBytes(data, offset);
		readBytes(data, offset);
		Engine.layerTables = new byte[7][];
		for (byte i = 0; i < 7; i++) {
			Engine.layerTables[i] = readBytes(data, offset);
		}
		for (byte i = 0; i < 3; i++) {
			readInts(data, offset);
		}
		byte[][] skipped = new byte[7][];
		for (byte i = 0; i < 7; i++) {
			skipped[i] = readBytes(data, offset);
		}
		Engine.flagTable = readBytes(data, offset);
		Engine.dataX = readBytes(data, offset);
		Engine.dataY = readBytes(data, offset);
		Engine.dataZ = readBytes(data, offset);
		Engine.itemCategory = readBytes(data, offset);
		Engine.dataA2 = readBytes(data, offset);
		Engine.dataC = readBytes(data, offset);
		Engine.dataB = readBytes(data, offset);
		Engine.indexMap = readBytes(data, offset);
		Engine.dataD = readBytes(data, offset);
		Engine.colorSlotIds = readBytes(data, offset);
		Engine.frameData = readBytes(data, offset);
		Engine.actionFlags = readBytes(data, offset);
		Engine.colorData2 = readBytes(data, offset);
		Engine.effectIds = readBytes(data, offset);
		Engine.animData2 = readBytes(data, offset);
		// From here on, textBytes serves getText.
		Engine.textBytes = (byte[][]) loadResourceObject(8);
		byte[][] rawLines = (byte[][]) loadResourceObject(5);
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
		byte[][] textData = (byte[][]) loadResourceObject(9);
		offset[0] = 0;
		Engine.itemNames = readStrings(textData, offset, 29);
		Engine.menuTexts = readStrings(textData, offset, 65);
		Engine.sectionLabels = readStrings(textData, offset, 12);
		Engine.statusLabels = readStrings(textData, offset, 7);
		readStrings(textData, offset, 7);
		Engine.labels3 = readStrings(textData, offset, 9);
		Engine.optionNames = readStrings(textData, offset, 18);
		this.menuLabels2 = readStrings(textData, offset, 9);
		Engine.labels2 = readStrings(textData, offset, 6);
		Engine.buttonTexts = readStrings(textData, offset, 4);
		Engine.dialogTexts = readStrings(textData, offset, 4);
		// entries from 38 on show the item name with its price
		for (int i = 0; i < Engine.indexMap.length; i++) {
			// menuTexts has 65 entries, so indexMap may hold at most 27 items, and coinValues must
			// already be filled. Example: a coin value of -15 gives "Name ($30)".
			Engine.menuTexts[38 + i] = Engine.itemNames[Engine.indexMap[i]]
					+ " ($" + (2 * -Engine.coinValues[Engine.indexMap[i]])
					+ ")";
		}
		byte[] shortData = loadResourceBytes(16);
		offset[0] = 0;
		this.shortTable = readShorts(shortData, offset);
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
	private final void handleEvent(int eventType, int screenId, int[] params) {
		if (eventType == 0) {
			switch (Engine.lastPage) {
				case 0 : {
					Engine.suppressInput = true;

					if (Engine.running) {
						System.out.println("stopped sound");
						Engine.running = false;
					}

					// The sprite moves 5 px every 70 ms. Starting at originX -15, it needs 58
					// moves to pass 270, about four seconds at least.
					Engine.timer -= Engine.frameDelta;

					if (Engine.timer <= 0L) {
						Engine.timer = 70L;
						Engine.gamePanel.advance();
						Engine.gamePanel.originX += 5;

						if (Engine.gamePanel.originX > 270) {
							++Engine.lastPage;
						}
					}

					return;
				}

				case 1 : {
					// Steps 1 to 7 spread the loading work over separate updates, one step per
					// frame, so painting can continue between them.
					initFonts();
					releaseAudio();
					retainResource(0);
					reloadResources();
					++Engine.lastPage;

					return;
				}

				case 2 : {
					initBitMasks();
					++Engine.lastPage;

					return;
				}

				case 3 : {
					++Engine.lastPage;

					return;
				}

				case 4 : {
					loadOptions();
					Engine.suppressInput = false;
					++Engine.lastPage;

					return;
				}

				case 5 : {
					Engine.gamePanel.release();
					Engine.gamePanel = null;
					loadTables();
					this.loadLevelTables();
					++Engine.lastPage;

					return;
				}

				case 6 : {
					++Engine.lastPage;

					return;
				}

				case 7 : {
					Engine.iconSet = new Sprite(20971524);
					Engine.menuItems = new String[2];
					Engine.menuItems[0] = getStringResource(0);
					Engine.menuItems[1] = getStringResource(1);
					++Engine.lastPage;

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
			if (eventType == 1) {
				// MIDP ignores the high byte of the colour, so this is black.
				this.graphics.setColor(0xFF000000);
				this.graphics.fillRect(0, 0, 240, 298);
				Engine.menuPanel.paint(this.graphics);

				switch (Engine.lastPage) {
					case 0 : {
						this.graphics.fillRect(Engine.gamePanel.originX,
								Engine.gamePanel.originY - 50, 240, 100);
						Engine.gamePanel.paint(this.graphics);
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
			} else if (eventType == 2) {
				// The off-screen image is created once and kept across later entries.
				if (this.backgroundImage == null) {
					this.backgroundImage = Image.createImage(240, 298);
					this.gameGraphics = this.backgroundImage.getGraphics();
				}

				Engine.menuPanel = new Sprite(20972436);
				releaseAudio();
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
				Engine.gamePanel = new Sprite();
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

				Engine.gamePanel.setup(6268, parts, null, offsets, sequence);
				Engine.gamePanel.setSequence(4);
				Engine.gamePanel.originX = -15;
				Engine.selectionDone = false;
				Engine.gamePanel.originY = 179;
				releaseAudio();
				// Restarts the step counter so the next update begins with the slide.
				Engine.lastPage = 0;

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
	 * confirmed, paused and suppressInput flags.
	 *
	 * @param eventType 0 updates, 1 paints, 2 enters, 3 leaves
	 */
	private final void updateMenu(int eventType, int screenId, int[] params) {
		if (eventType == 0) {
			// Only the screen on top of the stack reacts to input.
			if (screenId == Engine.stackTop) {
				int choice = navigate(Engine.menuItems.length);

				// The screen moves on one update after the choice, so one paint can show the
				// waiting caption first.
				if (Engine.selectionDone) {
					replaceScreen(1, true, params);
				}

				if (choice >= 0) {
					// Choosing the first item sets confirmed, paused and suppressInput together;
					// any other choice clears all three.
					Engine.confirmed = choice == 0;
					Engine.paused = Engine.suppressInput = choice == 0;
					Engine.selectionDone = true;
					this.graphics.setClip(0, 0, 240, 298);
					this.graphics.setColor(0);
					this.graphics.fillRect(220, 278, 20, 20);
					return;
				}
			}
		} else if (eventType == 1) {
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
			if (eventType == 2) {
				Engine.menuTitle = getStringResource(19);
				Engine.selectedIndex = 0;
				Engine.drawnIndex = -1;
				Engine.selectionDone = false;
				Engine.needsRedraw = true;

				return;
			}

			if (eventType == 3) {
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
	private final void updateScreen(int eventType, int screenId, int[] params) {
		// Set on every event, so each paint starts again from the background image and the full
		// dialog.
		Engine.needsRedraw = true;

		if (eventType == 0) {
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
						Engine.menuChanged = !Engine.menuChanged;
					}
				}

				switch (Engine.retryCount) {
					case 1 : {
						Engine.inputLocked = false;
						// setOptions also sets retryCount to 2, so the list takes over on the next
						// update.
						setOptions(Engine.levelData, null, getStringResource(10));
						break;
					}

					case 3 : {
						Engine.inputLocked = true;
						this.graphics.setColor(0);
						this.graphics.fillRect(0, 0, 50, 50);

						// Back (-1) returns to the list at the row saved in cursorB. Any choice
						// sets canSkip, true only for the first item, then opens screen 2.
						if ((choice = this.navigate(2)) == -1) {
							Engine.retryCount = 2;
							Engine.selectedIndex = Engine.cursorB;
							Engine.needsRedraw = true;
						} else if (choice >= 0) {
							Engine.canSkip = (choice == 0);
							this.pushScreen(2, params);
						}
						break;
					}

					case 4 : {
						Engine.inputLocked = true;

						// A second prompt: its first item leads on to the state 3 prompt, while
						// the other item or back returns to the list.
						if ((choice = this.navigate(2)) == -1 || choice == 1) {
							Engine.retryCount = 2;
							Engine.selectedIndex = Engine.cursorB;
							Engine.needsRedraw = true;
						} else if (choice == 0) {
							Engine.needsRedraw = true;
							Engine.retryCount = 3;
						}
						break;
					}

					case 0 : {
						if (Engine.timer <= 0L) {
							Engine.cursorA++;

							// The wrap point lies 20 ticks past the last letter, which leaves a
							// pause before the glow starts again. Entering starts the cursor 8
							// ticks before the wrap.
							if (Engine.cursorA >= Engine.progress.length + 20) {
								Engine.cursorA = 0;
							}

							for (int i = 0; i < Engine.progress.length; ++i) {
								Engine.progress[i] = (byte) ((i == Engine.cursorA) ? 5
										: Math.max(Engine.progress[i] - 1, 0));
							}

							// the glow moves on every 50 ms
							Engine.timer = 50L;
						}

						// Keys set now but not in the previous frame, limited to this mask, so a
						// held key counts only once.
						if ((Engine.keyState & ~Engine.prevKeys & 0x208020) != 0) {
							Engine.timer = 50L;
							Engine.menuChanged = true;
							Engine.inputLocked = false;
							++Engine.retryCount;
						}
						break;
					}

					case 2 : {
						Engine.inputLocked = false;

						if ((choice = this.navigate(Engine.dataE.length)) == -1) {
							if (Engine.effectData != null) {
								// a sub list is shown, so go back to the main list
								setOptions(Engine.levelData, null, getStringResource(10));
							} else {
								// back key on the main list
								this.pushScreen(34, params);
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
					// cursorB keeps the main-list row, so a prompt can return to it.
					Engine.cursorB = Engine.selectedIndex;

					switch (Engine.dataE[Engine.selectedIndex]) {
						case 0 : {
							Engine.animating = false;
							// When a save exists, the prompt of state 4 comes first with its
							// second item highlighted; otherwise the state 3 prompt opens on its
							// first item.
							Engine.selectedIndex = (readSaveHeader() != null) ? 1 : 0;
							Engine.retryCount = (readSaveHeader() != null) ? 4 : 3;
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
							setOptions(Engine.menuCodes2, Engine.levelData,
									Engine.optionNames[2]);
							Engine.selectedIndex = 0;
							break;
						}

						case 3 : {
							this.pushScreen(3, params);
							break;
						}

						case 4 : {
							Engine.inputLocked = true;
							this.pushScreen(5, params);
							break;
						}

						case 5 : {
							this.pushScreen(4, params);
							break;
						}

						case 6 : {
							this.pushScreen(6, params);
							break;
						}

						case 7 : {
							this.pushScreen(34, params);
							break;
						}

						case 8 : {
							Engine.hardMode = true;
							this.pushScreen(22, params);
							break;
						}

						case 9 : {
							Engine.hardMode = true;
							this.pushScreen(21, params);
							break;
						}

						case 10 : {
							Engine.hardMode = true;
							this.pushScreen(20, params);
							break;
						}

						case 11 : {
							Engine.hardMode = true;
							this.pushScreen(23, params);
							break;
						}

						default : {
							break;
						}
					}
					return;
				}
			}
		} else if (eventType == 4) {
			// cursorC holds the last highlighted row of the list, stored while painting state 2.
			Engine.selectedIndex = Engine.cursorC;
			Engine.needsRedraw = true;
			Engine.drawnIndex = -1;
			return;
		} else if (eventType == 1) {
			this.graphics.setClip(0, 0, 240, 298);

			if (Engine.needsRedraw) {
				this.graphics.drawImage(this.backgroundImage, 0, 0, 0);
			}

			String[] entries;
			String title;
			switch (Engine.retryCount) {
				case 0 : {
					resetStylus();
					addRegionFull(0, 0, 240, 298, 0, 0, 2, 0);
					String versionText = getStringResource(12)
							+ " "
							+ ((MIDlet) GloftNYN.instance)
									.getAppProperty("MIDlet-Version");
					Engine.smallFont.drawStringAligned(this.graphics,
							Engine.versionText2, 2, 296, 0, 4);

					// Centres glyphs 7 px wide; a 20-letter prompt starts at 120 - 70 + 2 = 52.
					int x = 120 - Engine.loadingText.length() * 7 / 2 + 2;

					// draw the prompt letter by letter, the glowing one in the other font
					for (int i = 0; i < Engine.progress.length; ++i) {
						((i == Engine.cursorA) ? Engine.textFont : Engine.smallFont)
								.drawGlyphs(this.graphics, Engine.loadingText,
										i, 1, x + 1, 180 - Engine.progress[i],
										0, 16385);
						x += 7;
					}
					break;
				}

				case 2 : {
					entries = new String[Engine.dataE.length];
					for (int i = 0; i < Engine.dataE.length; i++)
						entries[i] = Engine.optionNames[Engine.dataE[i]];
					if (Engine.needsRedraw) {
						drawListDialog(Engine.dialogTitle, entries,
								Engine.selectedIndex, -1, 140, -1, 0, false);
						Engine.needsRedraw = false;
					} else {
						if (Engine.drawnIndex != Engine.selectedIndex) {
							redrawMenuSelection(entries, Engine.selectedIndex);
							Engine.drawnIndex = Engine.selectedIndex;
							// Kept so that event 4 can restore this row.
							Engine.cursorC = Engine.selectedIndex;
						}
					}
					drawSoftKeys(Engine.smallFont,
							(Engine.effectData == null) ? 8 : 1, 0);
					break;
				}

				case 3 :
				case 4 : {
					title = (Engine.retryCount == 3)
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
							redrawMenuSelection(entries, Engine.selectedIndex);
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
			if (Engine.animating && Engine.menuChanged && !Engine.allUnlocked) {
				// While blinking, the label is drawn on one phase and covered by a white box of
				// the same size on the other.
				this.graphics.drawImage(Engine.labelImage, 180, Engine.labelY,
						0);
			}

			if (Engine.animating && !Engine.menuChanged && !Engine.allUnlocked) {
				this.graphics.setColor(0xffffff);
				this.graphics.fillRect(180, Engine.labelY, 26, 9);
				return;
			}
		} else {
			if (eventType == 2) {
				loadUrlSettings();
				Engine.savedOption = 0;
				// Reads the flag once on entering; the update reads the cached value.
				Engine.hasRecord = isRecordFlagged();
				clearKeys();
				if (Engine.arrowIcons == null) {
					Engine.arrowIcons = new Sprite(8394164);
				}
				Engine.retryCount = 0;
				Engine.timer = 50L;
				Engine.animating = false;
				Engine.menuChanged = false;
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
				Engine.loadingText = getStringResource(24);
				Engine.progress = new byte[Engine.loadingText.length()];
				// The cursor starts 8 ticks before the wrap at length + 20, so the first glow
				// waits about 400 ms.
				Engine.cursorA = Engine.progress.length + 12;
				Engine.versionText2 = getStringResource(26);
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
				Engine.levelData = new byte[count];
				int pos = 0;
				if (saveHeader != null) {
					++pos;
					Engine.levelData[0] = (byte) 1;
				}
				// Example: no save and not all unlocked gives {0,4,3,5,6,7}. A save with a
				// non-zero second value and everything unlocked gives {1,0,3,2,5,6,7}.
				Engine.levelData[pos++] = (byte) 0;
				if (!Engine.allUnlocked)
					Engine.levelData[pos++] = (byte) 4;
				Engine.levelData[pos++] = (byte) 3;
				if (saveHeader != null && saveHeader[1] != 0)
					Engine.levelData[pos++] = (byte) 2;
				Engine.levelData[pos++] = (byte) 5;
				Engine.levelData[pos++] = (byte) 6;
				// The last entry is written without advancing pos, so pos ends at count - 1.
				Engine.levelData[pos] = (byte) 7;

				if (saveHeader != null) {
					// The entry label gets the saved date appended, built from the first header
					// value.
					Engine.optionNames[1] = getStringResource(589954)
							+ " "
							+ formatMonthDay(saveHeader[0]);
				}

				Engine.menuCodes2 = new byte[]{(byte) 8, (byte) 9, (byte) 10,
						(byte) 11};
				Engine.hardMode = false;
				releaseAudio();
				clearKeys();
				triggerSound(21, true);
				return;
			} else if (eventType == 3) {
				// Drops the screen's arrays and the image so they are not kept between visits.
				Engine.labelImage = null;
				Engine.recordStore = null;
				Engine.versionText2 = null;
				Engine.loadingText = null;
				Engine.progress = null;
				Engine.levelData = null;
				Engine.dataE = null;
				Engine.menuCodes2 = null;
				releaseResource(6);
				reloadResources();
				Engine.hardMode = false;
				releaseAudio();
			}
		}
	}

	/**
	 * Switches the shown list. A non-null parentOptions marks it as a sub list, and retryCount 2
	 * puts updateScreen into list handling with the first row highlighted.
	 */
	private static final void setOptions(byte[] options, byte[] parentOptions, String title) {
		Engine.selectedIndex = 0;
		Engine.dialogTitle = title;
		Engine.effectData = parentOptions;
		Engine.dataE = options;
		Engine.timer = 50L;
		Engine.retryCount = 2;
		Engine.needsRedraw = true;
	}

	private static final String soundLabel() {
		return getStringResource(589965)
				+ " "
				+ getStringResource(Engine.suppressInput ? 0 : 1);
	}

	private static final String musicLabel() {
		return getStringResource(589966)
				+ " "
				+ getStringResource(Engine.paused ? 0 : 1);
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
			record[0] = (byte) 2;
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

}
