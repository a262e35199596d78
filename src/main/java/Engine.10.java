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
	public int targetPoint = -2004318072;
	public static boolean paused;
	private static int activeKeyIndex;
	public static long elapsed = 0L;
	public static int frameDelta = 0;
	private static long startTime = 0L;
	public boolean paused2 = false;
	public int count = 0;

	public static String[] labels, stringTable, mapNameStrings = new String[9];
	public static byte[][] mapData2;
	private static byte[] itemValues;
	private static byte[] mapData3;
	private static String[] dialogTexts;
	private static byte[] paletteData;
	private static byte[] levelBounds;
	private static byte[] animData;
	private static byte[] endData;
	private static int subState;
	private static byte[] musicData;
	private static boolean blinkOn2;
	private static int cursorB;
	private static int cursorC;
	private static Sprite iconSet;
	private static int cursorX;
	public static short[] durationTable;
	public static short[] coinValues;
	public static short[][] bonusTable;
	public static byte lives;
	private static final String[] categoryCodes = {
			"MDPL", "ASP3", "PPTT", "LMNS", "SCDA", "MMN", "WH", "BS", "SIMULATIONS", "OPERATOR"
		};
	public Sprite config;
	private static boolean gameOver2;
	public static boolean busy;
	public static boolean soundOn;
	private static boolean scored;
	public static short bestScore;
	private static byte[] mapBuf1;
	private static byte[] mapBuf3;
	private static byte[] menuGift;
	private static byte[] mapData;
	private static Random random2;
	public static boolean helpShown;
	private static boolean blinkOn;
	private static boolean animating2;
	private static String promptText;
	private static int timedMenuTimer;
	private static int selectedSlot;
	private static boolean timedMenuSeen;
	public static String timeText;
	public static String moneyText;
	public static int stateId;
	public static int phase;
	public static int phaseTimer;
	private static boolean confirmed;
	private static String[] choiceLabels;
	private static int minimapLocation;
	private static int targetIndex;
	private static byte[] itemIds;
	private static int[] itemAmounts;
	private static short[] itemCosts;
	private static String[] shopItemNames;
	private static int travelMinutes;
	private static String routeText;
	private static boolean mapDirty;
	private static Image[] mapIcons;
	private static boolean routeChanged;
	/**
	 * Pairs of x and y pixel positions, one pair per map icon, read as iconPositions[i * 2] and
	 * iconPositions[i * 2 + 1] for the six icons.
	 */
	public static final int[] iconPositions;

	public static int frameCount;
	public static int loadStep;
	public static byte[] loadData;
	public static int readPos;
	public static int itemCount;
	public static byte[] actionData;
	public static int startLocation;
	private static Sprite buttonPanel;
	private static short[] scores;
	private static short[] bestScores;
	public static boolean hintRequested;
	private static String saveLog;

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
				text = mapNameStrings[actionData[2]];
				break;
			default:
				break;
			}
			// For an actor the marker sits at the actor's screen x and 45 pixels above it.
			config.posX = actor.screenX + 0;
			config.posY = actor.screenY - 45;
		} else {
			// A sprite index past the end of actors falls back to sprite 0 for positioning.
			if (target >= actors.length) {
				target = 0;
			}
			Sprite sprite = actors[target];
			switch (actionData[0]) {
			case 1:
				text = stringTable[actionData[3]];
				break;
			default:
				break;
			}
			config.posX = sprite.posX + sprite.offsetX;
			config.posY = sprite.posY + sprite.offsetY;
		}
		config.advance();
		config.paint(g);
		if (text.length() > 0) {
			// long texts are moved to a second line
			int width = textFont.stringWidth(new StringBuffer().append(labels[actionData[0]]).append(" ").append(text).toString());
			// The width is measured on the label, a space and the text together, so a caption of
			// 130 pixels gets the "|" prefix and one of 100 pixels gets a plain space.
			text = new StringBuffer().append(width > 125 ? "|" : " ").append(text).toString();
		}
		fillBorderedRect(0, 0, 139, 38, 18568, 6724044);
		smallFont.drawStringAligned(graphics, new StringBuffer().append(labels[actionData[0]]).append(text).toString(), 70, 16, 12, 1);
		addTouchRegion(0, 0, 139, 38, 2, 0);
		addTouchRegion(config.posX - 1, config.posY - 16 + 3, 18, 15, 2, 0);
		// Leaving a kind-1 action undoes the highlight once: blinkOn guards it, the remembered
		// sprite returns to sequence 0 and the player actor to sprite 0.
		if (actionData[0] != 1 && blinkOn) {
			actors[selectedSlot].setSequence(0);
			Actor.actors[Actor.playerIndex].selectSprite(0);
			blinkOn = false;
		}
		// Kind 1 highlights an idle target (status 0) with sequence 1 and records it in
		// selectedSlot so the reset above knows which sprite to restore; other kinds show the time
		// and cost looked up by kind.
		if (actionData[0] == 1) {
			if (actors[actionData[2]].status == 0) {
				if (!blinkOn) {
					blinkOn = true;
					actors[target].setSequence(1);
				} else {
					actors[target].setSequence(1);
				}
				selectedSlot = target;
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
			// For action kind 2 the time is blanked when getTimeField(0L, 11) is below 12, but an
			// empty string is still drawn.
			timeText = actionData[0] == 2 && getTimeField(0L, 11) < 12 ? "" : timeText;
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
	 * timer of 2000 and timedMenuSeen cleared.
	 */
	private static final void showPopup(int textId) {
		if (textId == -1) {
			return;
		}
		animating2 = true;
		timedMenuTimer = 2000;
		promptText = wrapText(loadString(textId), 0, null, 0);
		gameOver2 = true;
		timedMenuSeen = false;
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

	// Follows the location table in the direction of the newly pressed key
	public final byte nextLocation(byte location) {
		byte next = location;
		// Only keys pressed this frame count, since bits held in prevKeys are masked out. The
		// masks are tested in order, so if two directions arrive together the earlier one wins.
		// With no new key the location comes back unchanged.
		if ((keyState & ~prevKeys) != 0) {
			if ((keyState & ~prevKeys & 0x40010) != 0) {
				next = mapData2[location][0];
			} else if ((keyState & ~prevKeys & 0x20004) != 0) {
				next = mapData2[location][1];
			} else if ((keyState & ~prevKeys & 0x80040) != 0) {
				next = mapData2[location][2];
			} else if ((keyState & ~prevKeys & 0x100100) != 0) {
				next = mapData2[location][3];
			}
		}
		return next;
	}

	/**
	 * Runs the save prompt in phases: 0 is the menu, 1 writes the save, 2 reports success and 3
	 * shows the failure log. Each phase after 0 waits on phaseTimer, which drops by frameDelta on
	 * every update.
	 */
	private final void showScreenCap(int event, int param, int[] var) {
		if (event == 0) {
			if (param == stackTop) {
				phaseTimer -= frameDelta;
				switch (phase) {
				case 0:
					if (needsRedraw) {
						dispatchScreen(param - 1, screenStack[param - 1], 0, var);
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
						dispatchScreen(param - 1, screenStack[param - 1], 0, var);
					}
					try {
						saveGame(stateId);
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
					scored = false;
					break;
				// No break here: the success sound plays once, guarded by scored, and control
				// falls into the phase 3 timer check.
				case 2:
					if (!scored) {
						triggerSound(10, true);
						scored = true;
					}
				case 3:
					if (phaseTimer <= 0) {
						// The failure phase also needs the 0x4000 key to be newly pressed after
						// the timer runs out, while success closes on its own.
						if (phase == 3 && (keyState & ~prevKeys & 0x4000) == 0) {
							return;
						}
						// After a save, menu index 1 pushes screen 34 and sets confirmed, which
						// stops the success message from being drawn again; any other index pops
						// the dialog.
						if (selectedIndex == 1) {
							confirmed = true;
							pushScreen(34, var);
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
		} else if (event == 4) {
			// When the screen above closes, this dialog pops itself if an exit was requested or
			// the save already finished.
			if (exitRequested || phase == 3 || phase == 2) {
				popScreen(true);
				return;
			}
		} else {
			if (event == 1) {
				if (needsRedraw) {
					resetStylus();
				}
				switch (phase) {
				case 0:
					if (needsRedraw) {
						dispatchScreen(param - 1, screenStack[param - 1], 1, var);
						// The title depends on the sign of lives: -3 gives resource 32, a space
						// and "3", while 3 gives "3" followed by resource 33.
						drawListDialog(lives < 0 ? new StringBuffer().append(getStringResource(32)).append(" ").append(-lives).toString()
								: new StringBuffer().append(lives).append(getStringResource(33)).toString(), choiceLabels, selectedIndex, -1, -1, -1,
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
					if (!confirmed && needsRedraw) {
						if (screenStack[stackTop - 1] != 14) {
							dispatchScreen(param - 1, screenStack[param - 1], 1, var);
						}
						hasPopup = false;
						fillBorderedRect(45, 132, 150, 35, 18568, 6724044);
						smallFont.drawStringAligned(graphics, getStringResource(30), 120, 147, 12, 1);
						needsRedraw = false;
						System.out.println("DrawRoundRectangle: 15");
					}
					break;
				case 3:
					if (needsRedraw) {
						if (screenStack[stackTop - 1] != 14) {
							dispatchScreen(param - 1, screenStack[param - 1], 1, var);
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
			if (event == 2) {
				choiceLabels = new String[]{
						getStringResource(27),
						getStringResource(28),
						getStringResource(29)
					};
				// The caller passes the save slot in var[0] and the starting phase in var[1], so a
				// caller can skip the menu by starting at phase 1.
				stateId = var[0];
				phase = var[1];
				selectedIndex = 0;
				confirmed = (exitRequested = false);
				needsRedraw = true;
				drawnIndex = selectedIndex;
				releaseAudio();
			}
		}
	}

	/**
	 * Drives the location map: the cursor follows neighbour links from mapData2, the route box
	 * shows the target's name and travel minutes, confirming a location replaces this screen with
	 * screen 10, and another key pushes screen 14.
	 */
	private final void shopMap(int event, int param, int[] var) {
		if (event == 0) {
			dispatchScreen(param - 1, screenStack[param - 1], 0, var);
			if (param == stackTop) {
				int i = targetIndex;
				// The cursor moves by location id, and the new id is mapped back to a table index.
				targetIndex = findItemIndex(nextLocation(itemIds[targetIndex]));
				if (targetIndex != i) {
					routeChanged = true;
				}
				if (routeChanged && targetIndex != -1) {
					// itemCosts packs x in the high byte and y in the low byte. The minutes are
					// the grid distance divided by 3, so going from (10,30) to (40,10) gives 30 +
					// 20 = 50 and then 16 minutes.
					int dx = (itemCosts[targetIndex] >> 8 & 0xFF) - (itemCosts[minimapLocation] >> 8 & 0xFF);
					int dy = (itemCosts[targetIndex] & 0xFF) - (itemCosts[minimapLocation] & 0xFF);
					int dist = Math.abs(dx) + Math.abs(dy);
					travelMinutes = dist / 3;
					routeText = new StringBuffer().append(shopItemNames[targetIndex]).append("|").append(travelMinutes).append(" min").toString();
					if (routeChanged) {
						routeChanged = false;
						mapDirty = true;
					}
				}
				// Confirming stores the chosen location id in gameDay and passes travelMinutes to
				// insertRegion before leaving the map.
				if ((targetIndex != -1) && ((keyState & ~prevKeys & 0x208020) != 0)) {
					gameDay = itemIds[targetIndex];
					insertRegion(0, 0, travelMinutes);
					replaceScreen(10, true, var);
					return;
				}
				if ((keyState & ~prevKeys & 0x4800) != 0) {
					pushScreen(14, var);
					mapDirty = true;
					return;
				}
			}
		} else if (event == 4) {
			mapDirty = true;
			return;
		} else if (event == 1) {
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
			Sprite spr = buttonPanel;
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
		} else if (event == 2) {
			// Entry restarts the blink counter and puts the cursor on the start location's entry;
			// routeChanged forces the route text to be built on the first update.
			frameCount = 0;
			if (paused) {
				triggerSound(20, true);
			}
			targetIndex = findItemIndex(startLocation);
			routeChanged = true;
			return;
		} else if (event == 3) {
			// Clears the per-visit map data; loadItems must run again before the map is shown next
			// time.
			itemAmounts = null;
			routeText = null;
			mapIcons = null;
			gameOver2 = false;
			random2 = null;
		}
	}

	/**
	 * A linear search; an id that matches no entry returns index 0, so callers land on the first
	 * location.
	 */
	private final int findItemIndex(int id) {
		for (int i = 0; i < itemIds.length; i++) {
			if (itemIds[i] == id) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Loads the location table from resource 17, one step per update. Step 0 reads the count and
	 * allocates the arrays, steps 1 to itemCount each read one 11-byte record, and the last step
	 * loads six icons and replaces this screen with screen 9.
	 */
	private final void loadItems(int event, int param, int[] var) {
		if (event == 0) {
			if (loadStep != -1) {
				if (loadStep == 0) {
					gameOver2 = true;
					setParam(0, 0, 0);
					retainResource(17);
					reloadResources();
					loadData = getResourceBytes(17);
					readPos = 0;
					// The first byte of the resource gives the number of records, and it sizes all
					// four parallel arrays.
					itemCount = loadData[readPos++];
					itemIds = new byte[itemCount];
					itemAmounts = new int[itemCount];
					itemCosts = new short[itemCount];
					shopItemNames = new String[itemCount];
					targetIndex = -1;
					mapDirty = true;
				} else if (loadStep >= 1 && loadStep <= itemCount) {
					int index = loadStep - 1;
					itemIds[index] = loadData[readPos++];

					// Each record holds a 1-byte id, a 4-byte name index whose low 16 bits select
					// from stringTable, a 4-byte amount and a 2-byte packed position.
					int nameIndex = readU32(loadData, readPos);
					readPos += 4;
					shopItemNames[index] = stringTable[nameIndex & 0xffff];
					itemAmounts[index] = readU32(loadData, readPos);
					readPos += 4;
					itemCosts[index] = (short) readU16(loadData, readPos);
					readPos += 2;
					// The record that matches startLocation becomes the origin for the distances
					// shown on the map.
					if (itemIds[index] == startLocation) {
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
					replaceScreen(9, true, var);
				}
			}
			loadStep++;
			return;
		} else if (event == 1) {
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, 240, 298);
			graphics.setColor(4812199);
			// With 6 records the steps run 0 to 7, so progress is drawn out of 8; itemCount is set
			// to 6 on entry so the bar has a total before the real count is read.
			drawProgress(loadStep + 1, itemCount + 2, getStringResource(37), 70, 164);
			return;
		} else if (event == 2) {
			releaseObjects();
			// Starting at -1 makes the first update an idle frame, and loadStep only reaches 0
			// after it.
			loadStep = -1;
			itemCount = 6;
			if (startLocation == 1) {
				startLocation = 0;
				return;
			}
		} else if (event == 3) {
			releaseAudio();
		}
	}

	private final void handleRetryMenu(int event, int param, int[] var) {
		if (event == 0) {
			if ((keyState & ~prevKeys) != 0) {
				boolean t = sfxEnabled;
				sfxEnabled = false;
				int result = navigate(2);
				sfxEnabled = t;
				switch (result) {
				case -1:
				case 1:
					exitRequested = true;
					popScreen(true);
					break;
				case 0:
					// Choosing 0 switches to screen 1 and bumps subState, while -1 or 1 closes the
					// dialog as the exit menu does.
					switchScreen(1, true, var);
					subState++;
					break;
				default:
					break;
				}
				return;
			}
		} else if (event == 1) {
			if (screenStack[stackTop - 1] == 1) {
				graphics.drawImage(backgroundImage, 0, 0, 0);
			} else if (screenStack[stackTop - 1] == 14) {
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 240, 298);
			}
			String title = getStringResource(393256);
			if (hasPopup) {
				selectedIndex = 1;
			}
			drawListDialog(title, menuItems, selectedIndex, -1, -1, -1, 0, false);
			drawSoftKeys(screenStack[stackTop - 1] == 14 ? textFont : smallFont, 1, 0);
			needsRedraw = false;
			return;
		} else if (event == 2) {
			selectedIndex = 1;
			// Unlike the exit menu, entering this dialog also zeroes cursorB and cursorC.
			cursorB = 0;
			cursorC = 0;
			drawnIndex = 1;
			dialogDepth = 1;
			needsRedraw = true;
		}
	}

	/**
	 * Shows the score summary while the player sprite plays sequence 20, and the confirm key moves
	 * on to screen 23.
	 */
	private final void handleHelp(int event, int param, int[] var) {
		if (event == 0) {
			if (param == stackTop) {
				helpShown = true;
				if ((keyState & ~prevKeys & 0x8020) != 0) {
					replaceScreen(23, true, var);
					return;
				}
			}
		} else if (event == 4) {
			needsRedraw = true;
			return;
		} else if (event == 1) {
			if (param == stackTop) {
				resetStylus();
				graphics.setClip(0, 0, 240, 298);
				graphics.setColor(4812199);
				graphics.fillRect(0, 0, 240, 298);
				Actor.actors[Actor.playerIndex].sprite.advance();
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
		} else if (event == 2) {
			// Entry switches the player to sprite 1 at (63,162), and event 3 restores sprite 0 and
			// clears the help flags.
			Actor.actors[Actor.playerIndex].selectSprite(1);
			Actor.actors[Actor.playerIndex].sprite.setPosition(63, 162);
			Actor.actors[Actor.playerIndex].sprite.setSequence(20);
			return;
		} else if (event == 3) {
			Actor.actors[Actor.playerIndex].selectSprite(0);
			hintRequested = false;
			helpShown = false;
		}
	}

}
