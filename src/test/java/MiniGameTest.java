/*
 * Drives three mini-games from the title's extras through one Emu session that all tests share.
 * The class setup runs once: it makes a quick game, marks an action done, saves, resets to the
 * title and opens the extras list. Each test picks a game by its list row, waits on Engine fields
 * for each phase, sends keys, checks score, lives or clock, and then returns to the extras. The
 * @Before wait needs that list again, so a test that stops elsewhere makes the tests after it
 * start from that screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The mini-games from the title's extras: the quiz (23), the lock dial (20) and key timing (22). */
public class MiniGameTest {
    /**
     * One emulator for every test, so each test must leave the game back on the extras list.
     */
    static Emu emu;

    @BeforeClass
    public static void boot() {
        emu = Emu.start();
        emu.toTitleList();
        emu.newQuickGame();
        // The extras are listed once a saved game has done an action.
        emu.serially(() -> {
            emu.set("Engine", "actionDone", true);
            emu.call("Engine", "saveGame", 1);
            emu.call("Engine", "resetStack", 1, true, null);
        });
        // Only after the reset has taken the stack back to the title does fire open its main list.
        emu.waitFor("the title", 5000, () -> emu.top() == 1);
        emu.key(Emu.FIRE);
        emu.waitFor("the title's main list", 5000, () -> emu.getInt("Engine", "titleState") == 2);
        // The extras row appears only because of the saved action above.
        emu.choose(2);
    }

    @Before
    public void atExtras() {
        // The plain title list also has top 1, and a non-null parentListCodes marks the extras
        // list.
        emu.waitFor("the extras list", 5000, () -> emu.top() == 1 && emu.get("Engine", "parentListCodes") != null);
    }

    int state(String field) {
        return emu.getInt("Engine", field);
    }

    /**
     * Sends one key per decimal digit, so 42 is typed as '4' then '2'.
     */
    void typeNumber(int n) {
        for (char c : String.valueOf(n).toCharArray()) {
            emu.key(c);
        }
    }

    @Test
    public void quizScoresARightAnswerNotAWrongOneAndBackReturns() {
        emu.choose(11);
        emu.waitFor("the quiz's difficulty choice", 5000, () -> emu.top() == 23 && state("miniGameState") == 1);
        emu.key('1');
        emu.waitFor("a question", 5000, () -> state("miniGameState") == 3);
        // The answer is read from the engine, so typing it is always right and roundScore goes
        // above 0.
        typeNumber(state("answer"));
        emu.waitFor("the points of a right answer", 5000, () -> state("roundScore") > 0);
        int score = state("roundScore");
        emu.waitFor("the next question", 5000, () -> state("miniGameState") == 3);
        // The answer plus one can never be right, so the quiz goes to state 6 and the score stays
        // where it was.
        typeNumber(state("answer") + 1);
        emu.waitFor("a wrong answer", 5000, () -> state("miniGameState") == 6);
        assertEquals(score, state("roundScore"));
        emu.key(Emu.SOFT_RIGHT);
        emu.waitFor("back on the extras", 5000, () -> emu.top() == 1);
        // Leaving the quiz makes this round's score the bestScore.
        assertEquals(score, state("bestScore"));
    }

    @Test
    public void lockDialScoresARepeatedPatternEndsOnAMistakeAndReturns() {
        // A pattern value of 0 to 3 is the index of its direction key, so 2 is LEFT.
        int[] dial = { Emu.RIGHT, Emu.UP, Emu.LEFT, Emu.DOWN };
        emu.choose(10);
        emu.waitFor("the lock's difficulty choice", 5000, () -> emu.top() == 20 && state("lockState") == 2);
        emu.key('1');
        emu.waitFor("the pattern taken back", 10000, () -> state("lockState") == 5);
        byte[] pattern = (byte[]) emu.get("Engine", "targetPattern");
        // Difficulty 1 starts with a 3-step pattern.
        assertEquals(3, pattern.length);
        for (byte v : pattern) {
            emu.key(dial[v]);
        }
        emu.waitFor("a right pattern", 5000, () -> state("lockState") == 6);
        // One right 3-step pattern is worth 8 points.
        assertEquals(8, state("roundScore"));
        emu.waitFor("the next, longer pattern", 10000, () -> state("lockState") == 5);
        byte first = ((byte[]) emu.get("Engine", "targetPattern"))[0];
        // Plus one mod 4 always gives another direction: a first value of 3 (DOWN) sends dial[0],
        // which is RIGHT.
        emu.key(dial[(first + 1) % 4]);
        emu.waitFor("the end of the rounds", 5000, () -> state("lockState") == 8);
        emu.key(Emu.FIRE);
        emu.waitFor("the result", 5000, () -> state("lockState") == 10);
        emu.key(Emu.FIRE);
        emu.waitFor("back on the extras", 5000, () -> emu.top() == 1);
        assertEquals(8, state("bestScore"));
    }

    @Test
    public void keyTimingCountsAPressWithNoRowAsAMissAndRunsItsWholeClockToTheResult() {
        emu.choose(8);
        emu.waitFor("the timing game's difficulty choice", 5000, () -> emu.top() == 22 && state("gameState") == 1);
        emu.key('2');
        emu.waitFor("play", 5000, () -> state("gameState") == 3);
        // Difficulty 2 starts play with 3 lives, and a press with no row in the window costs one.
        assertEquals(3, state("miniGameLives"));
        emu.key('0');
        emu.waitFor("a life lost", 5000, () -> state("miniGameLives") == 2);
        // The rows are a ring: about 22 s in, the rows on screen run past the last back to the
        // first. A press there, with no row near the target, is one more miss.
        boolean[] pressed = new boolean[1];
        // Each poll checks whether the visible rows run past the last lane: head 20, 5 rows and 22
        // lanes show lanes 20, 21, 0, 1 and 2.
        emu.waitFor("the rows wrapping, none near the target", 30000, () -> {
            emu.serially(() -> {
                int head = state("headIndex"), rows = state("visibleCount"), count = state("laneCount");
                byte[][] lanes = (byte[][]) emu.get("Engine", "laneData");
                boolean clear = state("gameState") == 3 && head + rows > count;
                for (int i = head; i < head + rows && clear; i++) {
                    // Any row whose first byte is 28 or less is near the target and ends the
                    // check.
                    clear = lanes[i % count][0] > 28;
                }
                if (clear) {
                    emu.press('0');
                    pressed[0] = true;
                }
            });
            // The one-element array lets the lambda record that the key went down.
            return pressed[0];
        });
        // The key is held for 100 ms, then released.
        Emu.sleep(100);
        emu.release('0');
        emu.waitFor("a second life lost", 5000, () -> state("miniGameLives") == 1);
        // The clock runs out after its 30 s: the result (4), then game over (7).
        emu.waitFor("the result", 30000, () -> state("gameState") == 4 || state("gameState") == 7);
        // timeLeft at 0 shows that the clock ran out, and a life count of 1 shows that no other
        // miss came.
        assertEquals(0, state("timeLeft"));
        assertEquals(1, state("miniGameLives"));
        emu.key(Emu.SOFT_RIGHT);
        emu.waitFor("back on the extras", 5000, () -> emu.top() == 1);
        assertTrue(state("correctCount") == 0);
    }

    @Test
    public void quizEndsWhenItsTimeRunsOut() {
        emu.choose(11);
        emu.waitFor("the quiz's difficulty choice", 5000, () -> emu.top() == 23 && state("miniGameState") == 1);
        emu.key('1');
        emu.waitFor("a question", 5000, () -> state("miniGameState") == 3);
        // A short clock makes the quiz end by time alone, with no answer typed.
        emu.set("Engine", "timeLeft", 300);
        emu.waitFor("the quiz's end", 5000, () -> state("miniGameState") == 4);
        emu.waitFor("back on the extras", 8000, () -> emu.top() == 1);
    }

    @Test
    public void keyTimingRunsItsClockAndAHitOnARedRowScores() {
        emu.choose(8);
        emu.waitFor("the timing game's difficulty choice", 5000, () -> emu.top() == 22 && state("gameState") == 1);
        emu.key('2');
        emu.waitFor("play", 5000, () -> state("gameState") == 3);
        Emu.sleep(500);
        assertEquals(3, state("gameState"));
        // Half a second into play, more than 20000 is still left on the clock.
        assertTrue(state("timeLeft") > 20000);
        hitARedRow(emu);
        // The row hit is hidden: a second press on it, with no other row near, is a miss.
        emu.key('5');
        emu.waitFor("a life lost", 5000, () -> state("miniGameLives") == 2 && state("gameState") == 3);
        // The miss costs a life but leaves the hit count at 1.
        assertEquals(1, state("correctCount"));
        emu.key(Emu.SOFT_RIGHT);
        emu.waitFor("back on the extras", 5000, () -> emu.top() == 1);
        assertTrue(state("bestScore") > 0);
    }

    /** Holds the oldest row, red, in the hit window and hits it with 5; play goes on. */
    static void hitARedRow(Emu emu) {
        // A scroll speed of 0 stops the rows. The oldest row then goes to position 14 with kind 0,
        // the red row the 5 key hits.
        emu.serially(() -> {
            emu.set("Engine", "scrollSpeed", (short) 0);
            byte[] row = ((byte[][]) emu.get("Engine", "laneData"))[emu.getInt("Engine", "headIndex")];
            row[0] = 14;
            row[1] = 0;
        });
        emu.key('5');
        emu.waitFor("a hit, and play on", 5000, () -> emu.getInt("Engine", "correctCount") == 1
                && emu.getInt("Engine", "gameState") == 3);
    }
}
