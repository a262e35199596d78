/*
 * Runs an arithmetic quiz, a scrolling key-timing game and a lock-puzzle screen on a MIDP Canvas,
 * all sharing static state and painting through the g field. A screen host drives each screen by
 * calling a handler with phase 0 to update, 1 to paint, 2 to set up and 3 to tear down, and the
 * update phase acts only while its id equals stackTop. In the timing game, updateState moves
 * gameState through intro, difficulty choice, play, hit or miss feedback, result and game over.
 * During play, advanceLanes scrolls rows that loadLevel read from a resource, checkHit judges each
 * new key press against them, and drawPlayfield paints the result. The quiz uses generateQuestion
 * to pick operands, checkKeyBits to collect typed digits, and drawKeypad and drawInput to render
 * them. Keys are bit masks, and a new press is keyState & ~prevKeys; timers count down by
 * frameDelta milliseconds.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Engine
extends Canvas
implements Runnable {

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

    public static boolean enabled;
    // Key bits of the previous frame
    public static int prevKeys;
    // Key bits of the current frame
    public static int keyState;
    public int viewState = 0;
    public int viewSubState = 0;
    public static int globalCounter = 0;
    private static long savedTime;
    // Milliseconds elapsed since the previous frame
    public static int frameDelta = 0;
    public static int pendingKey;
    /**
     * While this screen is on top, a set flag makes the update phase either pop the screen (when
     * soundOn) or push screen 14 with the same args, clear the flag and force a full repaint.
     */
    public static boolean keyConsumed = false;
    public Graphics g;
    /**
     * The update phases of both handlers act only when the id passed in equals this value.
     */
    private static int stackTop = 0;
    public static String[] textLines;
    private static byte[] rawBytes;
    private static byte[] auxBytes;
    /**
     * Milliseconds left before counter1 steps; drawPlayfield reloads it to 400, so the life icons
     * swap frames every 400 ms.
     */
    public static long blinkTimer;
    /**
     * Picks the key for kind-1 rows and its label: bit 64 and "6" when set, bit 256 and "8"
     * otherwise; it also picks the intro string of the lock screen.
     */
    public static boolean altKeys;
    private static byte[] cacheBytes;
    private static byte[] packBytes;
    private static byte[] tileBytes;
    private static byte[] mapBytes;
    private static boolean readyFlag;
    private static boolean busyFlag;
    private static byte[] levelBytes;
    private static int cursorA;
    private static int cursorB;
    private static int cursorC;
    /**
     * When set, the intro and result dialogs are skipped, the difficulty menu and scoreboard are
     * drawn, and each hit adds (difficulty + 1) * 8 to roundScore instead of scoring correctCount
     * * scores[4] at the end.
     */
    private static boolean soundOn;
    private static Sprite symbolSprite;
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
    public static boolean gameOver;
    /**
     * Receives roundScore each time a handler's update phase pops its screen.
     */
    public static short bestScore;
    private static Random random;
    private static int counter4;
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
    public static Sprite activeObject;
    /**
     * When set, the next paint clears the whole 240x298 area first; the play state leaves it clear
     * so the playfield is painted over the previous frame.
     */
    private static boolean redrawMenu;
    public static boolean answerShown;
    /**
     * Makes the result state play sound 13 once.
     */
    public static boolean firstHintShown;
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
    private static short counter1;
    /**
     * Counts hits; its parity alternates the player sequence between 16 and 17.
     */
    private static short clickCount;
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
    private static byte lives;
    private static byte correctCount;
    /**
     * Milliseconds the result state ignores confirm keys; setup loads 1000.
     */
    private static int levelTime;
    private static byte[] targetPattern;
    private static int lockState;
    private static Sprite listA;
    private static Sprite listB;
    private static Sprite textFont;
    private static Sprite smallFont;
    /**
     * Only scores[4] is read, as the points given per correct hit.
     */
    private static short[] scores;

    public final void drawKeypad()
    {
        // Frame of the quiz panel; the black fill is the keypad and equation area.
        drawCompactBox(65, 101, 105, 118, 10074060, 10074060);
        g.setColor(0);
        g.fillRect(70, 106, 96, 65);
        g.setColor(4488366);

        // Digits 1 to 9 go in a 3x3 grid, 18 px apart across and 11 px apart down; each cell gets
        // a touch region carrying that digit's key bit.
        byte nextDigit = 1;
        short dX1 = 0;
        short dY1 = 0;
        for (short row1 = 0; row1 < 3; row1++)
        {
            for (short col1 = 0; col1 < 3; col1++)
            {
                g.fillRect(74 + dX1, 174 + dY1, 11, 9);
                smallFont.drawStringAligned(g, nextDigit + "", 77 + dX1, 182 + dY1, 12, 4);
                addRegion(74 + dX1, 174 + dY1, 11, 9, 1, bitForIndex(nextDigit));
                nextDigit++;
                dX1 = (short) (dX1 + 18);
            }
            dY1 = (short) (dY1 + 11);
            dX1 = 0;
        }
        // Zero sits under the middle column: 74 + 18 = 92 across, 174 + 3 * 11 = 207 plus one
        // pixel down.
        g.fillRect(92, 208, 11, 9);
        smallFont.drawStringAligned(g, "0", 95, 216, 12, 4);
        addRegion(92, 208, 11, 9, 1, bitForIndex(0));

        // Tall enter key, with an arrow drawn down and then left, with its head at the left end.
        g.fillRect(127, 174, 22, 42);
        g.setColor(16777215);
        g.drawLine(141, 187, 141, 209);
        g.drawLine(141, 209, 132, 209);
        g.drawLine(132, 209, 135, 206);
        g.drawLine(132, 209, 135, 212);
        g.setColor(4488366);

        // Four operator cells stacked 11 px apart in the right column, labelled /, *, + and - from
        // the top.
        byte operatorIndex = 0;
        byte dY2 = 0;
        while (operatorIndex < 4)
        {
            g.fillRect(152, 174 + dY2, 11, 9);
            operatorIndex++;
            dY2 = (byte) (dY2 + 11);
        }
        smallFont.drawStringAligned(g, "/", 155, 181, 12, 4);
        smallFont.drawStringAligned(g, "*", 155, 191, 12, 4);
        smallFont.drawStringAligned(g, "+", 156, 203, 12, 4);
        smallFont.drawStringAligned(g, "-", 156, 215, 12, 4);

        drawTimer((short) 143, (short) 115, smallFont);
        drawScoreBoard(136, 169, smallFont);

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
        smallFont.drawStringAligned(g, equationParts[1], 78, 136, 12, 4);
        smallFont.drawStringAligned(g, equationParts[0], 109, 125, 12, 8);
        smallFont.drawStringAligned(g, equationParts[2], 109, 138, 12, 8);
        g.setColor(16777215);
        g.drawLine(87, 142, 109, 142);
        g.drawRect(87, 148, 22, 12);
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
                    if (difficulty != DIFF_MEDIUM)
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
        operandA = (byte) (2 + (random.nextInt() & 0x7ffffff) % max);
        operandB = (byte) (2 + (random.nextInt() & 0x7ffffff) % max);
    }

    public final void randomOperator(int max)
    {
        // Clearing the sign bit keeps the result in 0 to max - 1.
        opKind = (byte) ((random.nextInt() & Integer.MAX_VALUE) % max);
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
                smallFont.drawStringAligned(g, enteredText, 107, 158, 12, 8);
                break;
            case 1:
                // Typed digits shift left to leave room for the "?" marks at x 107: one mark at x
                // 100 for this case, and two marks at x 93 for the next.
                if (answerDigits == 2 || (answerDigits == 3 && answerKind == 2))
                {
                    smallFont.drawStringAligned(g, enteredText, 100, 158, 12, 8);
                    if (correctPhase)
                    {
                        smallFont.drawStringAligned(g, "?", 107, 158, 12, 8);
                    }
                }
                else if (answerDigits == 3 && answerKind == 1)
                {
                    smallFont.drawStringAligned(g, enteredText, 93, 158, 12, 8);
                    if (correctPhase)
                    {
                        smallFont.drawStringAligned(g, "??", 107, 158, 12, 8);
                    }
                }
                break;
        }
    }

    public final void tickTimeout()
    {
        // When tickTimer reports false the round ends: the result state starts, with 4000 ms
        // queued for the later game-over countdown.
        if (!tickTimer())
        {
            endTimer = 4000;
            gameState = 4;
        }
    }

    // Phase 0 updates, 1 paints, 2 sets up and 3 tears down the screen
    private final void onStateEvent(int phase, int screenId, int[] args)
    {
        if (phase == 0)
        {
            // updateState runs on every update, but a true result only pops the screen while it is
            // on top.
            boolean keyEvent = updateState();
            if (screenId == stackTop)
            {
                if (keyEvent)
                {
                    // The round's score is kept before the screen goes away.
                    bestScore = roundScore;
                    popScreen(true);
                }
                if (keyConsumed)
                {
                    if (soundOn)
                    {
                        popScreen(true);
                    }
                    else
                    {
                        pushScreen(14, args);
                        keyConsumed = false;
                        redrawMenu = true;
                    }
                }
            }
        }
        else if (phase == 1)
        {
            // Touch regions are set up again on each paint, so each state below registers only its
            // own.
            resetStylus();
            if (redrawMenu)
            {
                g.setColor(0);
                g.fillRect(0, 0, 240, 298);
            }
            // Only the play state skips the full clear on the next paint.
            redrawMenu = gameState != 3;
            drawSoftKeys(smallFont, gameState == 4 ? -1 : 1,
                    gameState == 4 ? 0 : -1);

            switch (gameState)
            {
                case 0:
                    drawAnswerBox(getStringResource(393217), 41, 104, 153, 100);
                    return;
                case 1:
                    // The three regions stacked 12 px apart carry the values 2, 4 and 8, one per
                    // menu line.
                    if (soundOn)
                    {
                        answerShown = true;
                        drawAnswerBox(getStringResource(393221), 41, 115, 153, 100);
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
                    if (!soundOn)
                    {
                        drawDialog(getStringResource(393248), 56, 99, 126, 100);
                        addRegion(56, 99, 126, 100, 2, 0);
                        // Shows correctCount, the red and blue row markers, the points per hit
                        // from scores[4] and their product; for example, 7 hits at 5 points shows
                        // 35.
                        textFont.drawStringAligned(g, correctCount + "", 114, 129, 12, 8);
                        g.setColor(16711680);
                        g.fillArc(120, 119, 12, 12, 0, 360);
                        g.setColor(255);
                        g.fillArc(135, 119, 12, 12, 0, 360);
                        textFont.drawStringAligned(g, "X  " + scores[4], 114, 149, 12, 8);
                        symbolSprite.paintFrame(g, 6, 125, 149, 0);
                        g.setColor(0);
                        g.drawLine(80, 154, 120, 154);
                        g.drawRect(80, 159, 40, 14);
                        textFont.drawStringAligned(g, "" + (correctCount * scores[4]), 112, 169, 12, 8);
                        return;
                    }
                    break;
                // Hit and miss feedback repaint the playfield, then cover the target circle with
                // sprite frame 0 or 1.
                case 5:
                    drawPlayfield();
                    activeObject.paintFrame(g, 0, 86, 147, 0);
                    return;
                case 6:
                    drawPlayfield();
                    activeObject.paintFrame(g, 1, 86, 147, 0);
                    return;
                case 7:
                    if (!soundOn)
                    {
                        // Without soundOn the final score is computed only here, and roundScore
                        // takes it so that the exit keeps it.
                        displayedScore = roundScore = (short) (correctCount * scores[4]);
                    }
                    if (displayedScore > 0)
                    {
                        drawGameOver(2, textFont);
                    }
                    else
                    {
                        drawGameOver(3, textFont);
                    }
                break;
            }
        }
        else if (phase == 2)
        {
            // Seeded from the clock, so every session gets a different question and pattern
            // sequence.
            random = new Random(System.currentTimeMillis());
            roundScore = 0;
            displayedScore = -1;
            lives = 3;
            counter1 = 0;
            clickCount = 0;
            bonus = 0;
            correctCount = 0;
            levelTime = 1000;
            blinkTimer = 400L;
            createOverlay();
            kaliSprite = new Sprite(3392);
            flashing = false;
            labelShown = false;
            redrawMenu = true;
            // -1 keeps the difficulty menu waiting until keyToAnswer returns a real choice.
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
            // Resources 18 and 19 hold the level data read by loadLevel; they are retained before
            // reloadResources and released in teardown.
            retainResource(18);
            retainResource(19);
            reloadResources();
            // With soundOn the intro text is skipped and play starts at the difficulty choice.
            gameState = soundOn ? (byte) 1 : (byte) 0;
            firstHintShown = false;
            answerShown = false;
        }
        else if (phase == 3)
        {
            // Teardown mirrors setup: it drops the random source, overlay, sprite and rows, then
            // restores player sprite 0 and releases the level resources.
            random = null;
            destroyOverlay();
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
                difficulty = keyToAnswer();
                if (difficulty != -1)
                {
                    gameState = 3;
                    headIndex = 0;
                    counter4 = 30000;
                    visibleCount = 1;
                    feedbackTimer = 200;
                    setDifficultyParams();
                    loadLevel();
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
                if (!firstHintShown)
                {
                    triggerSound(13, true);
                    firstHintShown = true;
                }
                // Confirm keys 0x8020 (bit 32 is digit 5) are ignored until levelTime runs out;
                // soundOn passes straight on to game over.
                levelTime -= frameDelta;
                if ((levelTime <= 0 && (keyState & ~prevKeys &
                    0x8020) != 0) || soundOn)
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
                    if (soundOn)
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
                    lives--;
                    if (lives == 0)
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
        g.setColor(4812199);
        g.fillRect(64, 110, 108, 93);
        g.setColor(18568);
        g.fillRect(65, 111, 106, 89);
        g.setColor(12124160);
        g.fillRect(70, 121, 96, 16);
        g.setColor(15534848);
        g.fillRect(70, 137, 96, 6);
        g.setColor(3342848);
        g.fillRect(70, 143, 96, 24);
        g.setColor(5832960);
        g.fillRect(70, 167, 96, 14);
        g.setColor(11928832);
        g.fillRect(70, 181, 96, 1);
        g.setColor(8717056);
        g.fillRect(70, 182, 96, 3);
        g.setColor(4812199);
        g.drawRect(70, 120, 96, 65);
        activeObject.paintFrame(g, 4, 60, 107, 0);
        g.setColor(5832960);
        g.fillArc(87, 148, 13, 12, 0, 360);
        g.setColor(15566592);
        g.drawArc(86, 147, 14, 13, 0, 360);
        drawTimer((short) 142, (short) 118, smallFont);

        if (soundOn)
        {
            drawScoreBoard(140, 196, smallFont);
        }

        // Walks visible rows from headIndex; at laneCount it wraps to 0 and trims the bound to the
        // rows left, e.g. with laneCount 20, headIndex 18 and 4 visible it draws rows 18, 19, 0
        // and 1.
        int maxRow = headIndex + visibleCount;
        short minRow = headIndex;
        String opStr = "5";
        String opStr2 = altKeys ? "6" : "8";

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
                    g.setColor(16711680);
                    label = opStr;
                    break;
                case 1:
                    g.setColor(255);
                    label = opStr2;
                    break;
                default:
                    g.setColor(16711680);
                    label = opStr;
                    break;
            }
            if (!labelShown)
            {
                smallFont.drawStringAligned(g, label, 91, 158, 12, 4);
                labelShown = true;
            }
            // Rows enter at x 156 (70 + 86) and move left past the target.
            g.fillArc(70 + laneData[j][0], 148, 12, 12, 0, 360);
        }

        labelShown = false;

        // headIndex may reach laneCount in advanceLanes; it wraps here.
        if (headIndex == laneCount)
        {
            headIndex = 0;
        }

        kaliSprite.paintFrame(g, 0, 120, 176, 0);

        // A hit shows pose frame 1 once, then switches to the other of sequences 16 and 17.
        if (flashing)
        {
            Actor.actors[Actor.playerIndex].activeSprite.frameIndex = 1;
            Actor.actors[Actor.playerIndex].activeSprite.paint(g);
            Actor.actors[Actor.playerIndex].activeSprite.setSequence(16 + (clickCount % 2));
            clickCount++;
            flashing = false;
        }
        else
        {
            Actor.actors[Actor.playerIndex].activeSprite.paint(g);
        }

        blinkTimer -= (long) frameDelta;
        if (blinkTimer <= 0L)
        {
            counter1++;
            blinkTimer = 400L;
        }

        // Lives sit 31 px apart from x 88, so three lives give 88, 119 and 150.
        byte lifeIndex = 0;
        byte lifeX = 18;

        while (lifeIndex < lives)
        {
            activeObject.paintFrame(g, 2 + (counter1 % 2), 70 + lifeX, 185, 0);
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
            spawnTimer = (short) (spawnInterval * (laneData[maxRow][2] + 1));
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

    public final void loadLevel()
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

        laneCount = (short) (byte) readU8(data, 0);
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

    private final void onMenuEvent(int event, int tag, int[] ctx)
    {
        if (event == 0)
        {
            // Same protocol as the timing game, with tickLockPuzzle deciding the exit and popping
            // the screen only when it is on top.
            boolean load = tickLockPuzzle();
            if (tag != stackTop)
            {
                return;
            }
            if (load)
            {
                bestScore = roundScore;
                popScreen(true);
            }
            if (keyConsumed)
            {
                if (soundOn)
                {
                    popScreen(true);
                }
                else
                {
                    pushScreen(14, ctx);
                    keyConsumed = false;
                    redrawMenu = true;
                }
            }
        }
        else if (event == 1)
        {
            resetStylus();
            if (redrawMenu)
            {
                g.setColor(0);
                g.fillRect(0, 0, 240, 298);
            }
            // Text, menu and end states (1, 2, 8, 9 and 10) clear the screen on the next paint;
            // dial states 3 to 7 paint over the previous frame.
            redrawMenu = lockState == 1||
                         lockState == 2||
                         lockState == 9 ||
                         lockState == 10||
                         lockState == 8;
            drawSoftKeys(smallFont, 1, -1);

            switch (lockState)
            {
                case 1:
                    drawAnswerBox(getStringResource(altKeys ? 393219 : 393218), 41, 109, 153, 100);
                    break;
                case 2:
                    if (soundOn)
                    {
                        answerShown = true;
                        drawAnswerBox(getStringResource(393221), 41, 115, 153, 100);
                        resetStylus();
                        addRegion(70, 147, 100, 11, 1, 2);
                        addRegion(70, 159, 100, 11, 1, 4);
                        addRegion(70, 171, 100, 11, 1, 8);
                    }
                break;
                case 3:
                case 4:
                    drawLockDial();
                    textFont.drawStringAligned(g, getStringResource(393252), 81, 65, 12, 4);
                    break;
                case 5:
                    drawLockDial();
                    textFont.drawStringAligned(g, getStringResource(393253), 81, 65, 12, 4);
                    break;
                case 6:
                    drawLockDial();
                    activeObject.paintFrame(g, 0, 112, 148, 0);
                    break;
                case 7:
                    drawLockDial();
                    activeObject.paintFrame(g, 1, 112, 148, 0);
                    break;
                case 8:
                    drawAnswerBox(getStringResource(393222), 59, 105, 121, 59);
                    break;
                case 9:
                    drawGameOver(3, textFont);
                    break;
                case 10:
                    drawGameOver(2, textFont);
                    break;
            }
        }
        else if (event == 2)
        {
            startGame();
            // With soundOn the intro text is skipped in favor of the menu in state 2.
            lockState = soundOn ? 2 : 1;
            listA = new Sprite();
            listA.setupSheet(716);
            listB = new Sprite();
            listB.setupSheet(716);
            redrawMenu = true;
            firstHintShown = false;
            answerShown = false;
        }
        else if (event == 3)
        {
            // Drops the pattern and both sheet sprites, so a new setup must run before painting
            // again.
            stopGame();
            targetPattern = null;
            listA = null;
            listB = null;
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
                targetPattern[i] = (byte) ((random.nextInt() & 7) % 4);
            } while (targetPattern[i] == prev);
            prev = targetPattern[i];
        }
    }
}
