/*
 * Runs a new-game setup screen and a scrolling info screen on a MIDP Canvas, plus helpers that
 * build a preview sprite and load a level table resource. runScreen and runInfoScreen take an op
 * code: 0 handles input for one frame, 1 paints, 2 loads resources and resets state, 3 releases
 * them. The setup form moves actionState through team choice, name entry, slot options, colors,
 * point distribution and a final dialog. Static fields such as selectedColors, slotColors and
 * displayColors are shared by initBoard, the adjust methods and the colour helpers. saveSelection
 * copies the finished choices into Actor, and loadBoard reads them back.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Engine extends Canvas implements Runnable {

   public static boolean musicEnabled = true;
   public static boolean paused;
   public static int buffer[] = new int[16];
   public int elapsed;
   private static String helpText[];
   public static boolean boardReady = false;
   public boolean paused2 = false;
   public int memMaxWidth = 0;
   public static int tickCount = 0;
   private static String[] labels4;
   private static String[] commands;
   private static boolean needsRedraw;
   private static boolean blinkOn2;
   public Sprite config;
   public static boolean soundOn;
   public static short bestScore;

}
