/*
 * Engine is the game canvas, and most of its state is shared statics used by loading, map queries,
 * depth sorting, room drawing and a text-entry dialog. A level is built by calling loadLevelStep
 * with rising step numbers until it returns true. Each step keeps reading levelBytes from where
 * readPos was left. The steps fill tileMap, where each cell holds an index into actors or -1, and
 * later queries such as isWalkable, findTopLayer and findInteraction read those two arrays
 * together. layoutSprites then calls sortSprites and findTopLayer to give each moving actor a
 * depth before it is inserted into layer 0.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine extends Canvas implements Runnable {
	
	public static boolean musicEnabled = true;
	public static int cursorX2;
	
	
	public static int[] buffer = new int[16];
	public static int elapsed2 = 0;
	public static int[] counters2 = new int[50];
	
	
	public static long elapsed = 0;
	public static int frameDelta = 0;
	
	public boolean dirty2 = false;
	public static String[] labels;
	public static int[][][] tileData;
	public static int[][][] paletteIndexTables;
	public static byte[][] rawTiles;
	private static byte[] effectData;
	private static int cursorX;
	private static int actionArg;
	public static short[][] bonusTable;

	
	private static boolean lastTeam;

	public Image backBuffer;
	public Sprite config;
	public static boolean waitingForInput;
	public static boolean active;
	
	public static int[] pixelBuffer;
	public static short bestScore;
	private static byte[] mapBuf1;
	private static byte[] mapBuf2;
	private static byte[] mapBuf3;
	public static Sprite activeObject;
}
