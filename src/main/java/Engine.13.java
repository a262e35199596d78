/*
 * Drives a game's timed story logic and holds all of its shared state in static fields: stats
 * (scores, bestScores), per-slot progress (levelCosts, counters), a table of up to 80 timed events
 * (eventData, eventTimes) and a queue of up to 40 NPC messages. runAllEvents polls the event
 * table, and runEvent dispatches each due row on its id in column 0. Handlers usually remove their
 * own row, change stats or progress, queue messages or text entries, and schedule follow-up ids,
 * so each step of the story is a chain of events. Many handlers wait on shared state before they
 * fire: currentTime, the top of screenStack, lastSelected or activeSlot, and the count of unread
 * entries. The arrays such as eventData, scores and npcPositions must be allocated before any
 * scheduling or polling call.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine extends Canvas implements Runnable {
    public static boolean paused;
    public boolean dirty = false;
    public static int[] counters2 = new int[50];
    private static boolean upperCase;
    public static int frameDelta = 0;
    public Graphics graphics;
    public static Random random = new Random();
    private static long lastRepaintTime = 0;
    public int fpsMaxWidth = 0;
    public static String[] labelsA;
    public static byte[][] colorData;
    public static String[] dayNames;
    public static String[] menuLabels;
    private static byte[] itemValues;
    private static String[] dialogTexts;
    private static String[] labels2;
    private static String[] commands;
    private static String labelText;
    public static short[] valueTable;
    public static short[][] valueTables;
    private static Image[] icons = new Image[4];
    public static boolean optionEnabled;
    private static byte[] byteTable;
    private static byte[] keysB;

}
