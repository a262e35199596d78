/*
 * Turns touch input into game input for a canvas. Pointer callbacks queue raw events, and
 * dispatchEvents replays them through handleTouch, which checks two fixed soft-key areas and a
 * table of up to 50 rectangular regions, each carrying a packed press command and a packed release
 * command. runCommand decodes a command into cursor or selection updates, state changes and calls
 * to pressKey. A tapped map point becomes a packed cell target, which updateStylusTarget, called
 * repeatedly, turns into one step of key presses at a time. resetStylus empties the region table
 * before a new set is added.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;

public final class Engine extends Canvas implements Runnable {

	public final void pointerReleased(int x, int y) {
		// The queue holds at most 1024 events; once it is full, a release is dropped, but
		// clickCount and boxState are still updated.
		if (eventCount < 1024) {
			eventTypes[eventCount] = 2;
			eventX[eventCount] = x;
			eventY[eventCount++] = y;
		}
		clickCount = 0;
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
		if (bonusEnabled) {
			System.out.println("------------------");
			System.out.println("StylusInit");
		}
	}

	public final void addRegion(int x, int y, int width, int height, int playerDy, int playerDyHigh) {
		storeRegion(x, y, width, height, 0, 0, playerDy, playerDyHigh, false);
	}

	public final void addRegionFull(int x, int y, int width, int height, int playerDx, int playerDxHigh, int playerDy,
			int playerDyHigh) {
		storeRegion(x, y, width, height, playerDx, playerDxHigh, playerDy, playerDyHigh, false);
	}

	public final void insertRegion(int x, int y, int width, int height, int playerDy, int playerDyHigh) {
		storeRegion(x, y, width, height, 0, 0, playerDy, playerDyHigh, true);
	}

	// each region takes 6 slots: x, y, width, height, press command, release command
	public final void storeRegion(int x, int y, int width, int height, int playerDx, int playerDxHigh, int playerDy,
			int playerDyHigh, boolean insert) {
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
		hitBoxes[offset++] = playerDx & 0xff | playerDxHigh << 8;
		hitBoxes[offset] = playerDy & 0xff | playerDyHigh << 8;
		hitBoxCount++;
		if (bonusEnabled) {
			System.out.println(new StringBuffer().append("StylusAdd: x:").append(x).append(" y:").append(y).append(" w:")
					.append(width).append(" h:").append(height).append(" s:").append(playerDx).append(" sp:")
					.append(playerDxHigh).append(" c:").append(playerDy).append(" cp:").append(playerDyHigh).toString());
		}
	}

	public final void setBit21() {
		pressKey(2097152);
	}

	public final void setBit17() {
		pressKey(131072);
	}

	public final void setBit20() {
		pressKey(1048576);
	}

	public final void setBit18() {
		pressKey(262144);
	}

	public final void setBit19() {
		pressKey(524288);
	}

	public final void setBit15() {
		pressKey(32768);
	}

	public final void applyFlags(int flags) {
		pressKey(flags);
	}

	public final void runCommand(int action, int value, int x, int y) {
		switch (action) {
		case 1:
			applyFlags(value);
			break;
		case 2:
			setBit21();
			break;
		case 3:
			setBit17();
			break;
		case 4:
			setBit20();
			break;
		case 5:
			setBit18();
			break;
		case 6:
			setBit19();
			break;
		case 7:
			selectedIndex = value;
			break;
		case 8:
			// A tap on the index that is already selected confirms it with setBit21. A tap on any
			// other index only selects it and requests a redraw.
			if (selectedIndex == value)
				setBit21();
			else {
				selectedIndex = value;
				needsRedraw = true;
			}
			break;
		case 9:
			lastTeam = autoTarget;
			actionState = 2;
			setPaused(false);
			if (value == 0)
				setBit18();
			else
				setBit19();
			setBit21();
			break;
		case 10:
			actionState = 3;
			setPaused(true);
			break;
		case 11: {
			setPaused(false);
			actionState = 5;
			// The low 16 bits hold the argument. Flag bit 0x100000 adds setBit19 and flag bit
			// 0x200000 adds setBit18; cases 12 and 13 decode their values the same way.
			actionArg = value & 0xffff;
			if ((value & 0x100000) != 0)
				setBit19();
			if ((value & 0x200000) != 0)
				setBit18();
			dragEnabled = true;
			break;
		}
		case 12: {
			setPaused(false);
			actionState = 4;
			cursorX = value & 0xffff;
			if ((value & 0x100000) != 0)
				setBit19();
			if ((value & 0x200000) != 0)
				setBit18();
			dragEnabled = false;
			break;
		}
		case 13: {
			setPaused(false);
			actionState = 6;
			selectedRow = value & 0xffff;
			if ((value & 0x100000) != 0)
				setBit19();
			if ((value & 0x200000) != 0)
				setBit18();
			break;
		}
		case 14:
			actionRange = value;
			break;
		case 15:
			actionRange = value;
			setBit21();
			break;
		case 16:
			// The sign picks the key: a positive value is stored and triggers setBit20, while zero
			// or a negative value stores its negation and triggers setBit17. For example, -2
			// stores 2 and presses the setBit17 key.
			if (value > 0) {
				actionRange = value;
				setBit20();
			} else if (value <= 0) {
				actionRange = -value;
				setBit17();
			}
			break;
		case 17:
			letterCursor = value;
			break;
		case 18:
			letterCursor = value;
			setBit21();
			break;
		case 19:
			rowCursor = value;
			break;
		case 20:
			if (value > 0) {
				rowCursor = value;
				setBit20();
			} else if (value <= 0) {
				rowCursor = -value;
				setBit17();
			}
			break;
		case 21:
			setBit20();
			delayTicks = value;
			break;
		case 22:
			setBit15();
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
			minimapLocation = value;
			soundOn = false;
			minimapDirty = true;
			if (bonusEnabled)
				System.out.println(new StringBuffer().append("Minimap Location: ").append(value).toString());
			break;
		case 25:
			if (minimapLocation == value)
				setBit21();
			else
				minimapLocation = value;
			minimapDirty = true;
			break;
		case 26:
			selectedId = value;
			break;
		case 27:
			if (selectedId == value)
				setBit21();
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
					Sprite sprite = actors[objectId];
					System.out.print(new StringBuffer().append("  objectType:").append(sprite.spare1).toString());
				}
			}
			System.out.println();
			for (int row = 0; row < mapHeight; row++) {
				for (int col = 0; col < mapWidth; col++) {
					byte b = tileMap[row][col];
					// Each cell prints as three characters: "..." for an empty cell, or the
					// occupant's spare1 value padded with leading dots.
					String string = b < 0 ? "..." : ".";
					if (b >= 0) {
						Sprite sprite = actors[b];
						for (string = new StringBuffer().append(string).append(sprite.spare1).toString(); string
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
				if (bonusEnabled) {
					System.out.println(new StringBuffer().append("SUT: targetPoint:Old:").append(targetPoint).append(":")
							.append(oldTargetPoint).append("   old:").append(oldPlayerX).append("x").append(oldPlayerY)
							.append("   new:").append(player.posX).append("x").append(player.posY).toString());
				}
				oldTargetPoint = targetPoint;
				oldPlayerX = player.posX;
				oldPlayerY = player.posY;
				int point = toCellIndex(player.posX, player.posY);
				int prow = point >> 8;
				int pcol = (point & 0xff) >= 127 ? (point & 0xff) - 256 : point & 0xff;
				if (bonusEnabled) {
					System.out.println(new StringBuffer().append("currentPoint:").append(pcol).append("x").append(prow)
							.append("   targetPoint:").append(scol).append("x").append(srow).toString());
				}
				if (!Actor.reversed) {
					try {
						int direction = 4;
						// Inside the map the step comes from findMoveDirection. Outside it, the
						// centre index 4 is nudged back toward the map: plus or minus 1 per
						// column, plus or minus 3 per row.
						if (prow >= 0 && prow < mapHeight && pcol >= 0 && pcol < mapWidth)
							direction = findMoveDirection(prow, pcol, srow, scol);
						else {
							if (pcol < 0)
								direction++;
							else if (pcol >= mapWidth)
								direction--;
							if (prow < 0)
								direction += 3;
							else if (prow >= mapHeight)
								direction -= 3;
						}
						// With no step found, the target is cleared once the player stands on it.
						// Otherwise a single straight-line step from getDirection is taken, and
						// the target is cleared after that step.
						if (direction == 4) {
							if (prow == srow && pcol == scol) {
								targetPoint = -2004318072;
								return;
							}
							direction = getDirection(prow, pcol, srow, scol);
							targetPoint = -2004318072;
						}
						// directionDeltas stores two entries per direction, the column delta first
						// and the row delta second.
						int directionR = directionDeltas[direction * 2 + 1];
						int directionC = directionDeltas[direction * 2 + 0];
						if (bonusEnabled) {
							System.out.println(new StringBuffer().append("dir:").append(direction).append(" srow:")
									.append(directionR).append(" scol:").append(directionC).toString());
						}
						// The row and column deltas are combined into two sums, and the sign of
						// each sum chooses one key of a pair. Zero presses neither key of that
						// pair.
						int dif0 = -directionR + directionC;
						int dif1 = -directionR - directionC;
						if (dif0 > 0)
							setBit19();
						else if (dif0 < 0)
							setBit18();
						if (dif1 > 0)
							setBit17();
						else if (dif1 < 0)
							setBit20();
					} catch (Exception ex) {
						System.out.println("Stylus_UpdateTarget EXCEPTION");
						ex.printStackTrace();
					}
				} else {
					int direction = getDirection(prow, pcol, srow, scol);
					int directionR = directionDeltas[direction * 2 + 1];
					int directionC = directionDeltas[direction * 2 + 0];
					if (bonusEnabled) {
						System.out.println(new StringBuffer().append("dir:").append(direction).append(" srow:")
								.append(directionR).append(" scol:").append(directionC).toString());
					}
					int dif0 = -directionR + directionC;
					int dif1 = -directionR - directionC;
					// When Actor.reversed is set, the sign tests are the inverse of the branch
					// above, so every key choice is swapped.
					if (dif0 < 0)
						setBit19();
					else if (dif0 > 0)
						setBit18();
					if (dif1 < 0)
						setBit17();
					else if (dif1 > 0)
						setBit20();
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
		mapArea = mapHeight + mapWidth;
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
			if (bonusEnabled)
				System.out.println(new StringBuffer().append("SFP:  drow:").append(dRow).append(" dcol:").append(dCol)
						.append(" dir:").append(dir).append(" absdir:").append(absDir).append("  dr:").append(dr)
						.append(" dc:").append(dc).toString());
			int result = (dr + 1) * 3 + (dc + 1);
			return result;
		}
		return 4;
	}

	public static boolean enabledFlag;
	private static int[] screenStack = new int[8];
	private static int stackTop = 0;
	public static String[] stringTable;
	public static int[][][] dataTables;
	private static int selectedIndex;
	private static boolean needsRedraw;
	private static boolean firstFlag;
	private static boolean secondFlag;
	private static boolean thirdFlag;
	private static boolean fourthFlag;
	private static boolean fifthFlag;
	private static boolean sixthFlag;
	private static int actionState;
	private static boolean seventhFlag;
	private static boolean autoTarget;
	private static boolean eighthFlag;
	private static String messageText;
	private static int cursorX;
	private static int actionArg;
	public static byte modeValue;
	private static int selectedRow;
	private static boolean lastTeam;
	public static int selectedId;
	private static int delayTicks;
	private static int actionRange;
	private static int rowCursor;
	private static int letterCursor;
	public static boolean soundOn;
	public static boolean ninthFlag;
	public static int clickCount;
	private static boolean dragEnabled;
	private static Stack objectStack;
	private static char lastChar;
	private static int minimapLocation;
	private static boolean minimapDirty;
	public static byte[][] tileMap;
	public static Sprite[] actors;
	public static int mapWidth;
	public static int mapHeight;
	public static byte[] eventTypes;
	public static int[] eventX;
	public static int[] eventY;
	public static int boxX;
	public static int boxY;
	public static int eventCount;
	public static int boxState;
	public static boolean bonusEnabled;
	/**
	 * Fifty regions of six slots each, laid out as storeRegion writes them.
	 */
	public int[] hitBoxes = new int[300];
	public int hitBoxCount = 0;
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
	public static int mapArea;
	public static int[] directionDeltas;
}
