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

	public static boolean enabledFlag;
	public static String[] rawStrings;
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
}
