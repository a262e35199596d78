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
	public static int frameDelta = 0;
	private static long startTime = 0L;
	public boolean paused2 = false;

	public static String[] labels, rawStrings, itemNames = new String[9];
	private static byte[] itemValues;
	private static byte[] mapData3;
	private static byte[] paletteData;
	private static byte[] levelBounds;
	private static byte[] animData;
	private static byte[] endData;
	private static int subState;
	private static byte[] musicData;
	private static boolean blinkOn2;
	private static int cursorB;
	private static int cursorC;
	private static int cursorX;
	public static short[][] bonusTable;
	public static byte lives;
	private static final String[] categoryCodes = {
			"MDPL", "ASP3", "PPTT", "LMNS", "SCDA", "MMN", "WH", "BS", "SIMULATIONS", "OPERATOR"
		};
	public static boolean busy;
	private static boolean scored;
	public static short bestScore;
	private static byte[] mapBuf1;
	private static byte[] mapBuf3;
	private static byte[] menuGift;
	private static byte[] mapData;
	public static int stateId;
	public static int phase;
	public static int phaseTimer;
	private static boolean confirmed;
	private static String[] choiceLabels;
	private static String saveLog;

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

}
