/*
 * Drives the end-of-turn, stats and menu flow of an MIDP canvas through static shared state.
 * startLevel and tickTurn close a turn: each counts an attempt for the current index, adds coins
 * capped at 9999 and clears the player's menu state. computeStats fills answers through
 * computeBonus, and drawStat then paints one stat row per call using the shared rowOffset. Most
 * methods act on the player actor at Actor.actors[Actor.playerIndex], and on overlayActor as well
 * when bonusRound is set. pushSnapshot and popSnapshot keep pathIndex in step with the snapshots
 * stack, so each depth restores its own selection index.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Engine extends Canvas implements Runnable {
    public static boolean paused;
    private static long lastTime;
    public Graphics graphics;
    public Thread thread = null;
    public long[] timestamps = new long[100];
    public int timestampPointer = 0;
    /**
     * Only the entry at stackTop is read here: resetMenuState skips the level's effect sequence
     * when that entry is 14.
     */
    private static int[] screenStack = new int[8];
    private static int stackTop = 0;
    private static byte[] itemCosts;
    private static byte[] itemValues;
    private static byte[] mapData3;
    private static int selectedIndex;
    private static Sprite iconSet;
    private static Sprite blankPanel;
    public static byte[] attempts;
    public static short[] durationTable;
    public static short[] coinValues;
    public static byte[] bonusA;
    public static byte[] bonusB;
    public static byte[] bonusC;
    public static byte[] bonusD;
    public static short[][] bonusTable;
    private static boolean flashing2;
    private static int flashTimer;
    private static int flashLength;
    public static boolean skipIntro;
    public static boolean waitingForInput;
    public static boolean active;
    public static boolean resetDone;
    private static boolean gameOver3;
    private static boolean hasError;
    private static boolean playing;
    private static boolean overlayOpen;
    private static boolean finished;
    private static byte index;
    private static short actionCode;
    private static short rowOffset;
    /**
     * Indexed by slot: computeStats stores bonusB in slot 0, bonusA in 1, bonusD in 2 and bonusC
     * in 3.
     */
    private static short[] answers;
    private static int savedX;
    private static int savedX2;
    private static Sprite currentActor;
    private static String message2;
    private static Sprite overlayActor;
    private static byte[] guess;
    public static boolean exitRequested;
    public static boolean compact;
    public static boolean gameOver;
    public static short bestScore;
    public static byte[] effectIds;
    private static byte activeCount;
    private static Actor audio;
    private static Stack snapshots;
    private static String[] labels5;
    /**
     * pushSnapshot writes here at the current stack depth before pushing, so the depth must stay
     * below this array's length.
     */
    private static int[] pathIndex;
    private static int lastSelected;
    private static int arrowCount;
    public static boolean bonusRound;
    public static boolean isLocked;
    public static boolean introShown;
    public static Sprite[] actors;
    public static int currentLocation;
    private static Sprite textFont;
    private static short[] scores;
    private static short[] bestScores;
    private static short coinTotal;
    private static byte difficulty2;
    private static byte[] flags2;
    private static byte coinCount;

    public final void startLevel() {
        exitRequested = true;
        resetMenuState();
        gameOver3 = true;
        playing = false;
        overlayOpen = false;
        introShown = false;
        message2 = " ";
        // The attempt is counted even when the level is locked or finished and no coins are
        // awarded.
        attempts[index]++;
        if (!isLocked && !finished) {
            // The award doubles in a bonus round: with a coin value of 30 it adds 60, and the
            // total is capped at 9999.
            coinTotal += (bonusRound ? 2 : 1) * coinValues[index];
            if (coinTotal > 9999) {
                coinTotal = 9999;
            }
        }
        if ((index == 13 || index == 17 || index == 24) && !compact) {
            message2 = getStringResource(393224);
            bestScore = 0;
        }
        if (index == 14) {
            updateMenuItems(false);
        }
        flashing2 = true;
        flashTimer = 50;
        flashLength = 2000;
        // In a bonus round the overlay actor is released and its reference cleared. The player's
        // flag 1 is cleared only when audio's current code equals currentLocation.
        if (bonusRound) {
            overlayActor.release();
            overlayActor = null;
            if (audio.currentCode() == currentLocation) {
                audio.activeSprite.setFlag(1, false);
            }
        }
    }

    /**
     * Returns true and records an error only when flags2[q] is zero; q must be a valid index into
     * flags2.
     */
    public final boolean validateSlot(int q) {
        if (flags2[q] == 0) {
            exitRequested = true;
            gameOver3 = true;
            message2 = getStringResource(393228);
            hasError = true;
            return true;
        }
        return false;
    }

    public final boolean tickTurn() {
        // At exactly 80 the code drops to 79 and the call returns true, so the next call, unless
        // actionCode is set back to 80, takes the ending path.
        if (actionCode == 80) {
            --actionCode;
            return true;
        }
        exitRequested = true;
        gameOver3 = true;
        message2 = "";
        attempts[index]++;
        coinTotal += bestScore;
        if (coinTotal > 9999) {
            coinTotal = 9999;
        }
        if (gameOver) {
            // The duration is split by 60 into quotient and remainder: 135 gives 2 and 15.
            setDate(0, durationTable[index] / 60, durationTable[index] % 60);
        }
        // Set true above but always false when this method returns.
        gameOver3 = false;
        return false;
    }

    public final void setMenuActive(boolean flag) {
        Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, flag);
        if (bonusRound) {
            overlayActor.setFlag(1, flag);
        }
        if (flag) {
            currentActor.setSequence(2);
        } else {
            applyLayout(Actor.actors[Actor.playerIndex], Actor.actors[Actor.playerIndex].activeSprite);
            if (bonusRound) {
                applyLayout(audio, overlayActor);
            }
            currentActor.setSequence(0);
        }
    }

    public final void refreshMenu() {
        if (currentActor == null || currentActor.sheet == null) {
            return;
        }
        currentActor.advance();
        if (overlayOpen) {
            currentActor.setFlag(1, false);
            currentActor.insertIntoLayer(0);
        }
    }

    public final void applyLayout(Actor lf, Sprite la) {
        int i = 1;
        // Sequence 1 when the actor has flag 16; otherwise the three increments give sequence 4.
        if (!lf.hasFlag(16)) {
            ++i;
            ++i;
            ++i;
        }
        la.setSequence(i);
    }

    public final void resetScene() {
        // normalSprite is replaced first so that activeSprite then refers to the same blank panel.
        Actor.actors[Actor.playerIndex].normalSprite = blankPanel;
        Actor.actors[Actor.playerIndex].activeSprite = Actor.actors[Actor.playerIndex].normalSprite;
        actionCode = 0;
        exitRequested = true;
        gameOver3 = true;
        Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, false);
        Actor.actors[Actor.playerIndex].selectSprite(0);
        saveSelection();
        Actor.actors[Actor.playerIndex].sideSprite.setup(3896, Actor.sideFrames, null, Actor.sidePalette, Actor.layer);
        resetMenuState();
    }

    public final void computeStats() {
        // Each computeBonus call overwrites bestScore, so afterwards it holds the raw value for
        // bonusD, the last call.
        answers[1] = computeBonus(bonusA[index], 1);
        answers[0] = computeBonus(bonusB[index], 0);
        answers[3] = computeBonus(bonusC[index], 3);
        answers[2] = computeBonus(bonusD[index], 2);
        guess = new byte[4];
        activeCount = 0;
        for (byte i = 0; i < 4; ++i) {
            // The short is narrowed to a byte; activeCount counts the nonzero entries.
            guess[i] = (byte) answers[i];
            if (guess[i] != 0) {
                ++activeCount;
            }
        }
        // Orders guess in descending order: answers {0, 4, -2, 6} give guess {6, 4, 0, -2} and an
        // activeCount of 3.
        for (byte i = 0; i < 3; ++i) {
            for (byte j = (byte) (i + 1); j < 4; ++j) {
                if (guess[i] < guess[j]) {
                    byte b = guess[i];
                    guess[i] = guess[j];
                    guess[j] = b;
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
            return (short) (bestScore * difficulty2 * (bonusRound ? 2 : 1));
        }
        return 0;
    }

    public final void drawStat(String label, int row) {
        // With a single active stat the row uses fixed positions; otherwise rowOffset 0 puts the
        // icon at 139 and the text at 136, and the next row sits 15 lower.
        int y = (activeCount == 1) ? 146 : 143 + rowOffset - 4;
        iconSet.paintFrame(graphics, row + 2, 78, y, 0);
        String text;
        // When not compact the text always shows a gain of zero, whatever answers holds.
        if (!compact) {
            text = new StringBuffer().append(label).append(": + 0").toString();
        } else {
            text = new StringBuffer().append(label).append((answers[row] > 0) ? ": + " : ": - ").append(Math.abs(answers[row])).toString();
        }
        int textY = (activeCount == 1) ? 143 : 143 + rowOffset - 7;
        textFont.drawStringAligned(graphics, text, 93, textY, 12, 4);
        rowOffset += 15;
    }

    public final void beginGame() {
        beginAction(-1, 1, 22);
        Actor.actors[Actor.playerIndex].activeSprite.setPosition(Actor.actors[Actor.playerIndex].normalSprite.originX, Actor.actors[Actor.playerIndex].normalSprite.originY);
        lastSelected = 0;
        // The arrow count starts from the coin count; finished then stops startLevel from awarding
        // coins.
        arrowCount = coinCount;
        instance.setScreen(13);
        finished = true;
    }

    public final void resetMenuState() {
        byte effect;
        // An effect id of -1 means the level has no effect sequence to set.
        if (screenStack[stackTop] != 14 && (effect = effectIds[index]) != -1) {
            currentActor.setSequence(effect);
        }
        Actor.actors[Actor.playerIndex].activeSprite.setFlag(1, false);
        Actor.actors[Actor.playerIndex].activeSprite.setFlag(32, false);
        Actor.actors[Actor.playerIndex].selectSprite(0);
        // Restores the saved position even when no effect was applied.
        Actor.actors[Actor.playerIndex].posX = savedX;
        Actor.actors[Actor.playerIndex].posY = savedX2;
        Actor.actors[Actor.playerIndex].activeSprite.setSequence(3);
    }

    public static final void updateMenuItems(boolean flag) {
        for (byte i = 0; i < actors.length; ++i) {
            // Only actors whose spare1 is 52 are switched.
            if (actors[i].spare1 == 52) {
                actors[i].setFlag(1, flag);
            }
        }
    }

    public final void setLabels(String[] labels) {
        labels5 = labels;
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
}
