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

	/**
	 * Read by drawFigure to reach backImage, so it must be set before any level is drawn.
	 */
	public static Engine instance;
	
	public static boolean musicEnabled = true;
	
	public static boolean running = true;
	public static boolean paused;
	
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
	
	public Graphics graphics;
	
	public boolean dirty2 = false;
	
	/**
	 * The dialog handles keys only when its own position arg equals stackTop, so only the topmost
	 * screen reacts to input.
	 */
	private static int[] screenStack = new int[8];
	private static int stackTop = 0;
	
	/**
	 * Level resource ids indexed by the whichLevel argument of loadLevelStep, which allows levels
	 * 0 to 6.
	 */
	public static short[] frameIds = new short[] {0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a};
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
	
	public Graphics gameGraphics;
	public Sprite config;
	
	public static boolean skipIntro;
	public static boolean waitingForInput;
	public static boolean active;
	public static int spawnX;
	public static int spawnY;
	
	public static int[] pixelBuffer;
	
	private static boolean finished;
	public static short bestScore;
	private static Actor audio;
	private static byte[] mapBuf1;
	private static byte[] mapBuf2;
	private static byte[] mapBuf3;
	public static Sprite activeObject;
	
	
	public static boolean bonusRound;
	private static boolean animating2;
	public static boolean introShown;
	private static String currentText2;
	private static boolean textReady;
	
	
	private static int menuSelection;
	private static String titleText;
	
	/**
	 * One shared slot, so a second saveClip before restoreClip overwrites the first saved clip.
	 */
	public static int savedClipX;
	public static int savedClipY;
	public static int savedClipW;
	public static int savedClipH;
	public static byte[] levelBytes;
	
	/**
	 * Read cursor into levelBytes that carries over between loadLevelStep calls, so the steps must
	 * run in order without gaps.
	 */
	public static int readPos;
	public static boolean skipHeader;
	
	
	private static boolean soundPlayed;
	/**
	 * For each room surface, drawFigure uses the image when it is non-null and otherwise uses the
	 * colour value in iconIds.
	 */
	private static int[] iconIds;
	
	private static Image[] iconImages;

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

	
	
	
	/**
	 * Saves the current clip on the given graphics context
	 */
	public static final void saveClip(Graphics gr) {
		savedClipX = gr.getClipX();
		savedClipY = gr.getClipY();
		savedClipW = gr.getClipWidth();
		savedClipH = gr.getClipHeight();
	}
	
	/**
	 * Restores the clip saved earlier on the given graphics context.
	 */
	public static final void restoreClip(Graphics gr) {
		gr.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}
	
	// loads a level in steps: 0 = header, 1 = room surfaces, 2 = room drawing,
	// 3.. = one map object per step, then the routes; returns true when done
	private final boolean loadLevelStep(int whichLevel, int step) {
        // Header layout: width, height, origin x, origin y, then two spawn bytes, with y read
        // before x.
        if (step == 0) {
            currentLocation = whichLevel;
            slotBits = 0;
            
            retainResource(frameIds[whichLevel]);
            reloadResources();
            levelBytes = (byte[]) getResourceBytes(frameIds[whichLevel]);
            releaseResource(frameIds[whichLevel]);
            readPos = 0;
            
            mapWidth = levelBytes[readPos++] & 0xff; // width in tiles
            mapHeight = levelBytes[readPos++] & 0xff; // height in tiles
            mapOriginX = levelBytes[readPos++] & 0xff; // map origin on screen
            mapOriginY = levelBytes[readPos++] & 0xff;
            
            // After the intro, or when skipIntro is set, the spawn point is fixed at 5,5 and the
            // two stored bytes are skipped. skipIntro only lasts for one load.
            if (introShown || skipIntro) {
                spawnY = 5;
                spawnX = 5;
                readPos += 2;
                skipIntro = false;
            } else {
            	// skipHeader keeps the current spawn point but still moves past its two bytes, and
            	// it is cleared after one use.
            	if (!skipHeader) {
            		spawnY = levelBytes[readPos++] & 0xff;
            		spawnX = levelBytes[readPos++] & 0xff;
            	} else {
            		readPos += 2;
            	}
            	
            	skipHeader = false;
            }
        } else if (step == 1) {
            byte flag;
            // Three surface records, each a flag byte plus a 4-byte value. Flag 0 stores the value
            // as a colour; any other flag loads an image from it. readPos moves 4 in both cases.
            for(int i = 0; i < 3; i++) {
                if((flag = (byte)readU8(levelBytes, readPos++)) == 0) {
                    iconIds[i] =
                        readU32(levelBytes, readPos);
                    iconImages[i] = null;
                } else {
                	iconImages[i] = loadImage(readU32(levelBytes, readPos));
                }
                
                readPos += 4;
            }
            
            tileMap =
                new byte[mapHeight][mapWidth];
            
            for(int i = 0; i < tileMap.length; i++) {
                for(int i0 = 0; i0 < tileMap[i].length; i0++) {
                    tileMap[i][i0] = -1;
                }
            }
        } else if (step == 2) {
        	// Subtracting 72 (64 + 2 + 6) cancels the 72 that drawFigure and fillRowBlock add for
        	// the floor, so the floor lines up with mapOriginY.
        	drawFigure(gameGraphics, mapOriginX, mapOriginY - 64 - 2 - 6, mapHeight, mapWidth);
        	actors = new Sprite[readU8(levelBytes, readPos++)]; // sprites used by level
        } else if (step >= 3 && step < 3 + actors.length) {
        	int i;
            actors[i = step - 3] = new Sprite();
            Sprite sprite;
            
            readPos = (sprite = actors[i])
                .readState(levelBytes, readPos);
            // Objects sit 16 depth units apart, starting at 16 (index 0 gets 16 and index 2 gets
            // 48), which leaves room for actor depths in between.
            sprite.depth = (i << 4) + 16;
            
            // A non-zero mode paints the object's frame straight into the background and sets flag
            // 512, with flags 32 and 64 turned into the flip value 1 and 2. Mode 1 also sets flag
            // 1 and releases the sprite.
            byte mode = levelBytes[readPos++];
            sprite.setFlag(512, mode != 0);
            
            if(mode != 0) {
                int frame = levelBytes[readPos++] & 0xff;
                
                sprite.paintFrame(gameGraphics, frame, sprite.originX, sprite.originY,
                		(sprite.hasFlag(32) ? 1 : 0) +
                		(sprite.hasFlag(64) ? 2 : 0));
                
                if (mode == 1) {
        			sprite.setFlag(1, true);
        			sprite.release();
        		}
            }
           
            sprite.spare1 = levelBytes[readPos++];
            sprite.spare2 = levelBytes[readPos++];
            sprite.spare3 = levelBytes[readPos++];
            
            byte nr5;
            // Optional zone record: a type byte followed by dataA[type] bytes, stored with the
            // type at index 0.
            if ((nr5 = levelBytes[readPos++]) != 0) {
                byte[] nr6;
                byte zoneType = levelBytes[readPos++];
                (nr6 = new byte[1 + dataA[zoneType]])[0] = zoneType;
                for(int i0 = 1; i0 < nr6.length; i0++) {
                    nr6[i0] = levelBytes[readPos++];
                }
                
                sprite.spare5 = nr6;
            }
            
            sprite.setFlag(256, readU8(levelBytes, readPos++) != 0); // blocks walking
            
            sprite.spare4 = new byte[4];
            sprite.spare4[0] = levelBytes[readPos++];
            sprite.spare4[1] = levelBytes[readPos++];
            sprite.spare4[2] = levelBytes[readPos++];
            sprite.spare4[3] = levelBytes[readPos++];
            
            // Footprint bytes are unsigned. Every covered cell gets this object's index, so a
            // later object overwrites an earlier one where they overlap.
            int x = sprite.spare4[0] & 0xff;
            int y = sprite.spare4[1] & 0xff;
            int w = sprite.spare4[2] & 0xff;
            int h = sprite.spare4[3] & 0xff;
            
            // marks the cells covered by this object
            for(int i0 = 0; i0 < h; i0++) {
                for(int i1 = 0; i1 < w; i1++) {
                    tileMap
                        [y + i0][x + i1] =
                            (byte)i;
                }
            }
        } else {
            // Final step, reading the routes: a count, then for each route a signed size byte, one
            // attribute byte and size * 3 data bytes.
            byte count;
            tileSprites = new byte[count = (byte)readU8(levelBytes, readPos++)][];
            
            tileAttrs = new byte[count][1];
                
            for(int i = 0; i < count; i++) {
                short size = (short)((byte)readU8(levelBytes, readPos++));
                for(int i0 = 0; i0 < 1; i0++) {
                    tileAttrs
                        [i][i0] = (byte)readU8(levelBytes, readPos++);
                }
                
                tileSprites[i] = new byte[size * 3];
                for(int i0 = 0; i0 < tileSprites[i].length; i0++) {
                    tileSprites[i][i0] =
                        (byte)readU8(levelBytes, readPos++);
                }
            }
            
            releaseResource(frameIds[whichLevel]);
            reloadResources();
            
            sprites = new Actor[Actor.actors.length];
            for(int i = 0; i < Actor.actors.length; i++) {
                Actor sprite0 = Actor.actors[i];
                
                // Routes go out round-robin with i % count; for example, with 2 routes actor 3
                // gets route 1. The player is skipped, at location 3 only actor 1 gets a route,
                // and count > 0 avoids a division by zero.
                if ((currentLocation != 3 || i == 1) && count > 0) {
                	if (Actor.actors[Actor.playerIndex] != sprite0) {
                		sprite0.setRoute(i % count);
                	}
                }
            }
            
            // Forces layoutSprites to lay out again and lets the location sound play once for this
            // level.
            spritesDirty = true;
            soundPlayed = false;
            animating2 = false; 
            
            for(int i = 0; i < Actor.actors.length; i++) {
            	Actor.actors[i].stackTop = 0;
            	Actor.actors[i].setState(2);
            }
            
            if (bonusRound) {
            	audio.setFlag(256, true);
            	audio.update();
            }
            
            // The level bytes are dropped once parsed; buildPassability then works from the
            // finished tileMap.
            levelBytes = null;
            
            buildPassability();
            
            return true;
        }
		
        return false;
    }

	/**
	 * Actors are placed front-most first, because sortSprites orders them by falling posY. Objects
	 * painted into the background (flag 512) are not inserted.
	 */
	private final void layoutSprites() {
        runAllEvents();
        sortSprites();
        
        for(int i = 0; i < actors.length; i++) {
        	Sprite sprite; 
        	
            if((sprite = actors[i]) == null) continue;
             
            if(!sprite.hasFlag(512)) {
                sprite.insertIntoLayer(0);
            }
        }
        
        // Starts one above the depth findTopLayer returns when nothing blocks. With 3 objects that
        // is (4 << 4) + 16 + 1 = 81, against an empty result of 80; the first actor (i = 0) then
        // gets 80 - 1 - 0 = 79.
        int z = (actors.length + 1 << 4) + 16 + 1;
 
        for(int i = 0; i < spriteCount; i++) { // for each moving character
        	Actor sprite;
        	
        	int layer = findTopLayer((sprite = sprites[i]).posX, 2 + sprite.posY) - 1 - i;
        	
        	// each actor stays below the one placed before it
        	sprite.activeSprite.depth = z < layer ? z - 1 : layer;
        	z = sprite.activeSprite.depth;
            
            // At location 4, the player is dropped 20 depth units while its origin is at x 201 to
            // 213 and y below 153.
            if (sprite == Actor.actors[Actor.playerIndex] && currentLocation == 4
            			&& Actor.actors[Actor.playerIndex].activeSprite.originX < 214 
            			&& Actor.actors[Actor.playerIndex].activeSprite.originY < 153
            			&& Actor.actors[Actor.playerIndex].activeSprite.originX > 200) {
            	sprite.activeSprite.depth -= 20;
            }
            
            // While the player uses its alternate sprite, the action type in actionData[0] adjusts
            // its depth. Cases that also raise z let the actors placed after it go higher as well,
            // and case 11 pins the depth to 0.
            if (sprite == Actor.actors[Actor.playerIndex] && sprite.isAltSprite()) {
            	switch (actionData[0]) {
            	case 0:
            		if (finished) {
            			sprite.activeSprite.depth++;
            			z++;
            		}
            		break;
            	case 3:
            		sprite.activeSprite.depth += bonusRound ? 5 : 1;
            		z += bonusRound ? 5 : 1;
            		break;
            	case 4:
            		sprite.activeSprite.depth += 20;
            		break;
            	case 5:
            	case 14:
				case 15:
				case 19:
					sprite.activeSprite.depth += 25;
					z += 25;
					break;
				case 11:
					sprite.activeSprite.depth = 0;
					break;
				case 20:
				case 24:
				case 25:
					sprite.activeSprite.depth += 20;
					z += 20;
					break;
				default:
					break;
            	}
            }
            
            sprite.activeSprite.insertIntoLayer(0);
        }
		
        spritesDirty = false;
        
        // The location sound plays at most once per level load, only outside a bonus round and
        // while paused is set; location 1 has no sound.
        if (!soundPlayed) {
        	soundPlayed = true;
        
        	if (!bonusRound && paused) {
        		System.out.println();
        		System.out.println("about to play sound for location " + currentLocation);
	        	switch (currentLocation) {
	        	case 0:
	        		triggerSound(14, true);
	        		break;
	        	case 2:
	        		triggerSound(15, true);
	        		break;
	        	case 3:
	        		triggerSound(16, true);
	        		break;
	        	case 4:
	        		triggerSound(18, true);
	        		break;
	        	case 5:
	        		triggerSound(17, true);
	        		break;
	        	case 6:
	        		triggerSound(19, true);
	        		break;
	        	default:
	        		break;
	        	}
        	}
        }
    }
	
	// collects the visible actors and sorts them by descending posY
	public static final void sortSprites() {
        // spriteCount only grows through the Actor.update calls below, which are expected to add
        // entries to sprites.
        spriteCount = 0;
        
        for(int i = 0; i < Actor.actors.length; i++) {
        	Actor.actors[i].update();
        }
        
        // Selection sort by descending posY, so posY values 10, 30, 20 end up in the order 30, 20,
        // 10.
        for(int i = 0; i < spriteCount; i++) {
            int highest = i;
            for(int i0 = i + 1; i0 < spriteCount; i0++) {
                if(sprites[i0].posY >
                    sprites[highest].posY) {
                    highest = i0;
                }
            }
        
            Actor sprite = sprites[i];
            sprites[i] =
                    sprites[highest];
            sprites[highest] = sprite;
        }
    }
	
	// walks diagonally through up to four cells and returns the depth just in front of the first blocking object
	public static final int findTopLayer(int x, int y) {
		// The high part is a row and the low byte a column, whatever the variable names say.
		int pos = toCellIndex(x, y);
		
		int cellX = pos >> 8;
		int cellY = pos & 0xff;
		
		byte maxLayer = -1;
		
		// Each step moves one cell further on both axes and checks that cell plus its neighbours
		// one row and one column back. Objects that are painted in (flag 512) or do not block (no
		// flag 256) are ignored, and the search stops at the first step that finds a blocker.
		for (int i = 0; i < 4 && maxLayer == -1; i++) {
			cellX++;
			cellY++;
			
			byte layer = cellX >= 0 && cellX < mapHeight && cellY >= 0 && cellY < mapWidth ?
					tileMap[cellX][cellY] : (byte) -1;
			
			if (layer != -1 && (actors[layer].hasFlag(512) || !actors[layer].hasFlag(256))) {
				layer = -1;
			}
			
			byte tmpLayer = cellX - 1 >= 0 && cellX - 1 < mapHeight && cellY >= 0 && cellY < mapWidth ?
					tileMap[cellX - 1][cellY] : (byte) -1;
			
			tmpLayer = layer >= tmpLayer ? layer : tmpLayer;
			
			if (tmpLayer != -1 && (actors[tmpLayer].hasFlag(512) || !actors[tmpLayer].hasFlag(256))) {
				tmpLayer = -1;
			}
			
			byte sideLayer = cellX >= 0 && cellX < mapHeight && cellY - 1 >= 0 && cellY - 1 < mapWidth ?
					tileMap[cellX][cellY - 1] : (byte) -1;
			
			maxLayer = tmpLayer >= sideLayer ? tmpLayer : sideLayer;
			
			if (maxLayer != -1 && (actors[maxLayer].hasFlag(512) || !actors[maxLayer].hasFlag(256))) {
				maxLayer = -1;
			}
		}
		
		// Returns the blocker's own depth, for example 48 for object 2; with no blocker it returns
		// the depth just past the last object.
		return maxLayer == -1 ? (actors.length + 1 << 4) + 16 : (maxLayer << 4) + 16;
	}
	
	// draws a slanted strip as 2 pixel wide columns
	private static final void fillColorStrip(Graphics gr, int color, int depth, int cornerX, int cornerY, int lineSize, boolean rightSide, boolean flipSlope) {
		// Each 2-pixel column moves 1 pixel vertically, matching the 2:1 slope of the grid. For
		// the left side the strip starts (lineSize >> 1) - 1 lower and climbs, so with lineSize 10
		// its 5 columns go from cornerY + 4 up to cornerY and meet the right-side strip at the
		// corner.
		int step = flipSlope ? -1 : 1;
		
		int minX;
		int maxX;
		
		if (!rightSide) {
			minX = cornerX - lineSize + 2;
			maxX = cornerX + 2;
			cornerY += (lineSize >> 1) - 1;
			step = -step;
		} else {
			minX = cornerX;
			maxX = cornerX + lineSize;
		}
		
		gr.setColor(color);

		for (int col = minX; col < maxX; col += 2) {
			gr.fillRect(col, cornerY, 2, depth);
			cornerY += step;
		} 
	}
	
	// tiles an image along a slanted strip
	private static final void tileImageStrip(Graphics gr, Image image, int stripHeight, int cornerX, int cornerY, int lineSize, boolean rightSide, boolean flipSlope) {
		int minX;
		int maxX;
		if (!rightSide) {
			minX = cornerX - lineSize + 2;
			maxX = cornerX + 2;
		} else {
			minX = cornerX;
			maxX = cornerX + lineSize;
		}
		
		int imageWidth = image.getWidth();
		// Tiles overlap vertically by half the image width minus one, so stacked slanted images
		// leave no gaps.
		int tileHeight = image.getHeight() - imageWidth / 2 + 1;
		int stepY = (flipSlope ? -imageWidth : imageWidth) / 2;
		
		if (!rightSide) {
			cornerY += (lineSize >> 1) - (imageWidth >> 1);
			stepY = -stepY;
		}
		
		saveClip(gr);
		// Clipped to the strip's width so the last column of tiles cannot spill past its end; the
		// caller's clip is put back afterwards.
		gr.setClip(minX, 0, lineSize, 298);
		for (int col = minX; col < maxX; col += imageWidth) {
			for (int row = cornerY, maxY = row + stripHeight; row < maxY; row += tileHeight) {
				gr.drawImage(image, col, row, 0);
			}
			cornerY += stepY;
		}
		restoreClip(gr);
	}
	
	public static final void tileImageArea(Graphics gr, Image image, int x, int y, int w, int h) {
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		
		// No clip is set, so the last row and column are drawn whole and may extend past w and h.
		for (int row = y; row < y + h; row += imageHeight) {
			for (int col = x; col < x + w; col += imageWidth) {
				gr.drawImage(image, col, row, 0);
			}
		}
	}
	
	// draws the room: floor, walls and their edges
	private static final void drawFigure(Graphics gr, int cornerX, int cornerY, int rows, int cols) {
		final int tileSize = 16;
		
		// Each map side spans half a tile per cell: rows * 8 pixels on one side and cols * 8 on
		// the other.
		final int width = rows * tileSize / 2;
		final int height = cols * tileSize / 2;
		
		// Painted back to front: clear and background, floor, black bands, top trims, the two
		// 64-pixel-high surfaces, edge lines, then the corner posts. A later strip covers an
		// earlier one where they overlap.
		gr.setColor(0x000000);
		gr.fillRect(0, 0, 240, 298);
		gr.drawImage(instance.backImage, 0, 0, 0);

		if (iconImages[0] != null) {
			tileImageArea(gr, iconImages[0], cornerX - width, cornerY + 6 + 64 + 2,
				width + height, (width + height) / 2);
		} else {
			fillRowBlock(gr, iconIds[0], cornerX, cornerY, width, height);
		}
		
		fillColorStrip(gr, 0, height, cornerX - width - 6, cornerY + 6 + 64 + width / 2, 6 + height, true, false);
		fillColorStrip(gr, 0, width, cornerX + height + 6 - 2, cornerY + 6 + 64 + height / 2, 6 + width, false, false);
		
		fillColorStrip(gr, iconIds[4], 6, cornerX, cornerY, height + 6, true, false);
		fillColorStrip(gr, iconIds[4], 6, cornerX - 2, cornerY, width + 6, false, false);
		
		if (iconImages[2] != null) {
			tileImageStrip(gr, iconImages[2], 64, cornerX, cornerY + 6, height, true, false);
		} else {
			fillStripSimple(gr, iconIds[2], cornerX, cornerY, height, true);
		}	
		
		if (iconImages[1] != null) {
			tileImageStrip(gr, iconImages[1], 64, cornerX - 2, cornerY + 6, width, false, false);
		} else {
			fillStripSimple(gr, iconIds[1], cornerX, cornerY, width, false);
		}
		
		fillColorStrip(gr, 0x808080, 2, cornerX, cornerY + 6 + 64, height, true, false);
		fillColorStrip(gr, 0x404040, 2, cornerX - 2, cornerY + 6 + 64, width, false, false);
		
		fillColorStrip(gr, 0x808080, 6, cornerX - width - 6, cornerY + 6 + 64 + width / 2, 6 + height, true, false);
		fillColorStrip(gr, 0x404040, 6, cornerX + height + 6 - 2, cornerY + 6 + 64 + height / 2, 6 + width, false, false);
		
		fillColorStrip(gr, iconIds[4], 66, cornerX - width - 6, cornerY + 4 + width / 2, 6, true, false);
		fillColorStrip(gr, iconIds[4], 66, cornerX + height, cornerY + 6 + height / 2, 6, true, true);
	}
	
	private static final void fillRowBlock(Graphics gr, int color, int x, int y, int w, int h) {
		gr.setColor(color);
		// The floor colour as a plain rectangle (w + h) wide and half that high, 72 pixels below
		// the corner, where the floor image would otherwise go.
		gr.fillRect(x - w, y + 72, w + h, (w + h) / 2);
	}
	
	private static final void fillStripSimple(Graphics gr, int color, int x, int y, int span, boolean forward) {
		// Same placement as the image surfaces in drawFigure: 2 pixels left of the corner, 6 down
		// and 64 high.
		fillColorStrip(gr, color, 64, x - 2, y + 6, span, forward, false);
	}
}
