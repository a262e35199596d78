/*
 * Finds a path across the tile map for actor movement and draws debug overlays. findMoveDirection
 * reads shared static state (mapWidth, mapHeight, passable, objectMap, objects and Actor.actors).
 * It runs a breadth-first flood fill from the source cell, then walks back from the reached goal
 * to choose the first step. A target off the map is first moved onto it by walking towards it with
 * getDirection. A target cell holding an object counts as reached at any cell bordering the
 * object's bounds. drawBoxes and drawPolyline are static helpers that outline quadrilaterals, the
 * player position and a polyline.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean stateFlag;
    public Graphics graphics;
    public static String[] textLines;
    public static byte stateCode;
    private static char keyChar;
    /** Object index per map cell, -1 where the cell holds no object. */
    public static byte[][] objectMap;
    public static MapObject[] objects;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean[][] passable;
    /**
     * Nine column,row pairs indexed by direction code 0..8, column first; code 4 is the no-move
     * code, since getDirection returning 4 ends the walk below.
     */
    public static int[] directionDeltas;
    /**
     * Eight column,row pairs used to grow the flood fill and to count same-level neighbours during
     * the walk back.
     */
    public static final int[] neighbourOffsets;
    /**
     * Eight column,row pairs tried during the walk back; entry i pairs with directionCodes[i].
     */
    public static final int[] pathOffsets;
    public static final int[] directionCodes;
    /**
     * Enables console dumps of actor positions, the distance grid and each step of the walk back.
     */
    public static boolean debugEnabled;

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

        byte targetObject = objectMap[dstRow][dstCol];
        boolean targetIsObject = targetObject != -1;
        // Cell values: 0 unreached, -1 blocked by an actor, positive the wave number with the
        // source at 1; as bytes they wrap past 127.
        byte[][] distance = new byte[rows][cols];
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++)
                distance[i][j] = 0;

        Actor[] actors = Actor.actors;

        if (debugEnabled) {
            System.out.println("A.pA.len:" + Actor.actors.length
                    + " a.len:" + actors.length);
        }

        // fill map with actor obstacles
        for (int i = 0; i < actors.length; i++) {
            // Cells pack the row above the low byte and the column in the low byte, with low bytes
            // of 127 and up read as negative; e.g. 0x0305 gives row 3, column 5. This first decode
            // feeds only the debug line.
            int cell = toCellIndex(actors[i].x, actors[i].y);
            int row = cell >> 8;
            int col = (cell & 0xff) >= 127 ? (cell & 0xff) - 256 : cell & 0xff;
            if (debugEnabled)
                System.out.println("actor " + i + " at " + col + "x" + row + " IsActiveInRoom:" + actors[i].hasFlag(2) + " IsMainActor:" + (i == Actor.playerIndex));
            // Only actors with flag 2, other than the player, block: all nine cells of
            // directionDeltas, centre included. An actor standing on the destination blocks
            // nothing, so the target stays reachable.
            if (actors[i].hasFlag(2) && i != Actor.playerIndex) {
                int actorCell = toCellIndex(actors[i].x, actors[i].y);
                int actorRow = actorCell >> 8;
                int actorCol = (actorCell & 0xff) >= 127 ? (actorCell & 0xff) - 256 : actorCell & 0xff;
                if (debugEnabled) System.out.println("fill: actor " + i + " at " + actorCol + "x" + actorRow);

                if (actorRow != dstRow || actorCol != dstCol) {
                    for (int i2 = 0; i2 < 9; i2++) {
                        int blockedCol = actorCol + directionDeltas[i2 * 2];
                        distance[actorRow + directionDeltas[i2 * 2 + 1]][blockedCol] = -1;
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
            MapObject object = objects[targetObject];
            // Bounds bytes are read unsigned as column, row, width and height.
            objCol = object.bounds[0] & 0xFF;
            objRow = object.bounds[1] & 0xFF;
            objWidth = object.bounds[2] & 0xFF;
            objHeight = object.bounds[3] & 0xFF;
        }

        int goalCol = 0, goalRow = 0;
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
                        if (objCol - 1 >= 0 && distance[objRow + k][objCol - 1] != 0) {
                            goalRow = objRow + k;
                            goalCol = objCol - 1;
                            break;
                        }
                        if (objCol + objWidth < cols && distance[objRow + k][objCol + objWidth] != 0) {
                            goalRow = objRow + k;
                            goalCol = objCol + objWidth;
                            break;
                        }
                    }
                }
                // look for a reached cell beside the top or bottom edge of the object
                for (int k = objCol == 0 ? 0 : -1; k <= objWidth; k++) {
                    if (objCol + k < cols) {
                        if (objRow - 1 >= 0 && distance[objRow - 1][objCol + k] != 0) {
                            goalRow = objRow - 1;
                            goalCol = objCol + k;
                            break;
                        }
                        if (objRow + objHeight < rows && distance[objRow + objHeight][objCol + k] != 0) {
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
        if (debugEnabled) {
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
                if (debugEnabled) System.out.print("step:" + level);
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
                            if (debugEnabled) System.out.print(" " + count + ":" + bestCol + "x" + bestRow + ":" + direction);
                        }
                    }
                }

                if (debugEnabled) System.out.println();

                row = bestRow;
                col = bestCol;
            }

            if (debugEnabled) System.out.println("" + col + "x" + row + ":" + direction);

            // 8 - direction turns the code taken on the walk back into the step taken from the
            // source; 4, no move, maps to itself.
            return 8 - direction;
        }

        return 4;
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
        g.drawRect(actor.x - 1, actor.y - 1, 3, 3);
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
}
