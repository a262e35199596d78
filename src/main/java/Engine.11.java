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
	
	public static boolean running = true;
	
	/**
	 * Key bitmasks; a key counts as newly pressed when its bit is in keyState but not in prevKeys,
	 * which is the test updateState uses.
	 */
	public static int prevKeys;
	public static int keyState;
	public static int cursorX2;
	
	
	public static int[] buffer = new int[16];
	public static int elapsed2 = 0;
	public static int[] counters2 = new int[50];
	/**
	 * Passed to drawTextField as the cursor position while cursorBlink is set. On confirm, a value
	 * of 0 makes the dialog keep the stored name instead of the edited text.
	 */
	private static int cursorIndex;
	
	/**
	 * Selects the "#(ABC)" or "#(abc)" label in drawHeader, and is set to true whenever the dialog
	 * opens.
	 */
	private static boolean upperCase;
	
	
	public static long elapsed = 0;
	public static int frameDelta = 0;
	
	public boolean dirty2 = false;
	
	/**
	 * The dialog handles keys only when its own position arg equals stackTop, so only the topmost
	 * screen reacts to input.
	 */
	private static int[] screenStack = new int[8];
	public static String[] labels;
	public static int[][][] tileData;
	public static int[][][] paletteIndexTables;
	public static byte[][] rawTiles;
	private static String[] labels3;
	private static byte[] effectData;
	/**
	 * Set when the dialog closes, so the next paint call redraws the screen underneath once.
	 */
	private static boolean needsRedraw;
	private static boolean cursorBlink;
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
	private static String currentText2;
	private static boolean textReady;
	
	
	private static int menuSelection;
	private static String titleText;

	private static Sprite textFont;

	private static Sprite smallFont;

   // text entry screen: 0 = input, 1 = paint, 2 = open, 3 = close
   private final void updateState(int state, int arg, int items[]) {
       // Input state: the screen below is dispatched first with code 0 so it keeps running under
       // the dialog.
       if(state == 0) {
           dispatchScreen(arg - 1, screenStack[arg - 1], 0, items);
           
           if(arg == stackTop) {
               // A true result from updateInput ends editing. The text is stored in currentText2
               // for the next paint, but not yet in itemNames.
               if(updateInput()) {
                   currentText2 = getInputText(); // retrieving text input
                   textReady = true;
                   
                   return;
               }
               
               // Confirm keys (mask 0x208000). When the cursor is at position 0, the stored name
               // is put back into the field, so itemNames keeps its old value; otherwise the last
               // edited text is saved.
               if((keyState & ~prevKeys & 0x208000) != 0) {
                   if (cursorIndex == 0) {
       					currentText2 = itemNames[menuSelection];
       					setInputText(currentText2);
       				}
       				
       				itemNames[menuSelection] = currentText2;

                   needsRedraw = true;
                   popScreen(true);

                   return;
               }
               
               // Key 0x4000 closes the dialog without writing itemNames.
               if((keyState & ~prevKeys & 0x4000) != 0) {
                   needsRedraw = true;
                   popScreen(true);

                   return;
               }
           }
       } else if(state == 1) {
           // The screen below is repainted only once after each close request, not on every frame.
           if(needsRedraw) {
               dispatchScreen(arg - 1, screenStack[arg - 1], 1, items);
               textReady = true;
               needsRedraw = false;
          }
           
           if(textReady) {
        	   // Clip is widened to the full 240 by 298 screen because the screen below may have
        	   // left a narrower one.
        	   graphics.setClip(0, 0, 240, 298);
               drawHeader(titleText, 
            		   currentText2, upperCase ? "#(ABC)" : "#(abc)");
               graphics.setColor(0xFFFFFF);
               // Clears a 12-pixel white band at the bottom edge (y 286 to 298) before the soft
               // keys are drawn over it.
               graphics.fillRect(0, 286, 240, 12);

               drawSoftKeys(textFont, 1, 6);
           }
           
       } else if(state == 2) {
    	   	// Opening state: items[0] selects the name slot to edit.
    	   	initKeypad();
           setPaused(true);
           cursorBlink = true;
           menuSelection = items[0];
           
           // Slot 0 starts from Actor.label and takes its title from string resource 40; every
           // other slot uses labels3[5] as its title.
           if (menuSelection == 0) {
				itemNames[0] = Actor.label;
				titleText = getStringResource(40);
			} else {
				titleText = labels3[5];
			}
           
           currentText2 = itemNames[menuSelection];
           
            setInputText(currentText2);
           textReady = true;
           
           upperCase = true;
       } else if(state == 3) {
    	   // Closing state: only slot 0 is mirrored back into Actor.label.
    	   if (menuSelection == 0) {
				Actor.label = itemNames[0];
			}
           setPaused(false);
           cursorBlink = false;
       }
   }
   
	/**
	 * Draws the dialog box at 20,119 sized 205 by 50, and the text field at 25,144 that is 160
	 * wide. Passing -1 as the cursor while cursorBlink is false hides the cursor. The case label
	 * is drawn at 220,152 with smallFont.
	 */
	public final void drawHeader(String title, String text, String softKeyLabel) {
        drawButton(title, 
            20, 119, 205, 50);
        
        drawTextField(text, cursorBlink ? cursorIndex : -1,
            25, 144, 160);

        smallFont
            .drawStringAligned(graphics, softKeyLabel, 220, 152, 0, 8);
    }
}
