/*
 * Animates one instance of a shared ChunkReader sheet and, when that sheet holds a font, draws
 * text with it. setup acquires the sheet and its per-group SpriteFrame variants; release must undo
 * that before a sprite is dropped or set up again. advance steps the current sequence once per
 * tick, and paint draws the current frame through ChunkReader.drawCell. A bit field can hide the
 * sprite or freeze its frame, and it reports waiting and end of sequence. Five static
 * depth-ordered linked lists let tickAll and paintLayer drive every sprite added with
 * insertIntoLayer.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{

    public Sprite()
    {
    }

    public Sprite(int sheetId)
    {
        setupSheet(sheetId);
    }

    public Sprite(int sheetId, int cellIds[], byte cellFlags[], byte cellParams[])
    {
        setupDefault(sheetId, cellIds, cellFlags, cellParams);
    }

    /**
     * setup clears flags, so they are saved and put back around it.
     */
    public final void reload()
    {
        int savedFlags = flags;
        setup(sheetId, cellIds, cellFlags, cellParams, 15);
        flags = savedFlags;
    }

    /**
     * release runs first, so if this sprite held the only reference to the same sheet, the sheet
     * leaves the cache and acquire decodes it again.
     */
    public final void setup(int sheetId, int cellIds[], byte cellFlags[], byte cellParams[], int palette)
    {
        release();
        this.sheetId = sheetId;
        Object res[] = ChunkReader.acquire(sheetId, cellIds, cellFlags, cellParams, palette);
        sheet = (ChunkReader)res[0];
        cellSprites = (SpriteFrame[])res[1];
        // The arrays are kept, not copied, and acquire may have ORed the sheet's flags into
        // cellFlags. When an argument is null, the sheet's own default array is stored instead, so
        // setCell and updateCell then write into an array that every sprite on that sheet shares.
        this.cellIds = cellIds;
        this.cellFlags = cellFlags;
        this.cellParams = cellParams;
        if(this.cellIds == null)
            this.cellIds = sheet.defaultIds;
        if(this.cellFlags == null)
            this.cellFlags = sheet.defaultFlags;
        if(this.cellParams == null)
            this.cellParams = sheet.defaultParams;
        // A fresh setup starts at sequence 0 and frame 0, with every flag clear and no pending
        // delay.
        sequence = 0;
        frameIndex = 0;
        flags = 0;
        frameTimer = 0;
    }

    public final void setupDefault(int sheetId, int cellIds[], byte cellFlags[], byte cellParams[])
    {
        setup(sheetId, cellIds, cellFlags, cellParams, 15);
    }

    public final void setupSheet(int sheetId)
    {
        setup(sheetId, null, null, null, 15);
    }

    /**
     * Sets the sprite up from a serialized record at pos and returns the offset just past it. The
     * record holds a count byte and that many param bytes, a 4-byte sheet id, signed 16-bit x and
     * y, an x-flip byte, a y-flip byte, then a sequence byte. A failing read is swallowed and the
     * offset reached so far is returned.
     */
    public final int readState(byte data[], int pos)
    {
        try
        {
            int cellsCount = data[pos++] & 0xff;
            byte cellParamsOverride[] = cellsCount != 0 ? new byte[cellsCount] : null;
            for(int i = 0; i < cellsCount; i++)
                cellParamsOverride[i] = data[pos++];

            int newSheetId = Engine.readU32(data, pos);
            pos += 4;
            int newOriginX = (short) Engine.readU16(data, pos);
            pos += 2;
            int newOriginY = (short) Engine.readU16(data, pos);
            pos += 2;
            boolean flipX = data[pos++] != 0;
            boolean flipY = data[pos++] != 0;
            byte flipMasks[] = new byte[8];
            // All eight groups get 1 shifted by the flip variant: x-flip alone gives 2, both flips
            // give 8.
            for(int i = 0; i < flipMasks.length; i++)
                flipMasks[i] = (byte)(1 << (flipX?1:0) + (flipY?2:0));

            setupDefault(newSheetId, null, flipMasks, cellParamsOverride);
            // Origin and mirror flags are applied after setupDefault because setup clears them.
            originX = newOriginX;
            originY = newOriginY;
            setFlag(32, flipX);
            setFlag(64, flipY);
            setSequence(data[pos++]);
        }
        catch(Exception _ex) { }
        return pos;
    }

    /**
     * Keeps the default ids and flags and overrides only the first group's param byte.
     */
    public final void setParam(int sheetId, int param)
    {
        cellParams = new byte[] {
            (byte)param
        };
        setupDefault(sheetId, null, null, cellParams);
    }

    /**
     * Changes one group's id and rebuilds only that group's four variants.
     */
    public final void setCell(int cellIndex, int cellId, int palette)
    {
        cellIds[cellIndex] = cellId;
        updateCell(cellIndex, cellParams[cellIndex], palette);
    }

    /**
     * Frees the group's four existing variants, builds new ones from its current id, flag and
     * param, and copies the first four returned frames into place. Any exception is swallowed and
     * leaves the array as it stands.
     */
    public final void updateCell(int cellIndex, int cellParam, int palette)
    {
        SpriteFrame newSprites[] = null;
        try
        {
            cellParams[cellIndex] = (byte)cellParam;
            newSprites = null;
            for(int i = 0; i < 4; i++)
            {
                SpriteFrame sprite;
                if((sprite = cellSprites[cellIndex * 4 + i]) != null)
                    sprite.release();
            }

            newSprites = SpriteFrame.loadFrames(new int[] {
                cellIds[cellIndex]
            }, new byte[] {
                cellFlags[cellIndex]
            }, new byte[] {
                cellParams[cellIndex]
            }, palette);
            System.arraycopy(newSprites, 0, cellSprites, cellIndex * 4, 4);
        }
        catch(Exception _ex) { }
    }

    public final void updateAll(int palette)
    {
        // Only groups 0 to 2 are rebuilt, so cellParams needs at least three entries.
        for(int i = 0; i < 3; i++)
            updateCell(i, cellParams[i], palette);

    }

    /**
     * Must run before a sprite is discarded, since the sheet stays cached until every acquire has
     * a matching unref.
     */
    public final void release()
    {
        if(sheet != null)
        {
            sheet.unref();
            sheet = null;
        }
        if(cellSprites != null)
        {
            for(int i = 0; i < cellSprites.length; i++)
                if(cellSprites[i] != null)
                    cellSprites[i].release();

            cellSprites = null;
        }
    }

    public final void paint(Graphics g)
    {
        if(sheet == null)
            return;
        // Flag 1 hides the sprite without stopping its animation.
        if(!hasFlag(1))
        {
            int transform = (hasFlag(32)?1:0) + (hasFlag(64)?2:0);
            // The +1 skips the sequence's control byte; flags 32 and 64 become the x and y bits of
            // the transform passed to drawCell.
            paintFrame(g, sheet.sequences[sequence][frameIndex + 1], originX, originY, transform);
        }
    }

    public final void paintFrame(Graphics g, int frameId, int x, int y, int transform)
    {
        // Refs are walked from last to first, so the first ref is painted last and ends up on top;
        // refs whose low bits are not 1 are skipped.
        for(int i = sheet.frameRefs[frameId].length; --i >= 0;)
            if(sheet.getRefFlags(frameId, i) == 1)
                sheet.drawCell(cellSprites, sheet.frameRefs[frameId][i], g, x, y, cellParams, transform);

    }

    /**
     * Called once per tick. A frame with delay d stays for d + 1 calls: the call that enters it
     * reloads the timer to d, and the next d calls only count down with flag 2 set. While flag 8
     * is set, frameIndex never moves and only the end and wait flags are updated.
     */
    public final void advance()
    {
        if(!hasFlag(8))
        {
            if(frameTimer > 0)
            {
                frameTimer--;
                setFlag(2, true);
                return;
            }
            frameIndex++;
            frameTimer = sheet.getFrameDelay(sequence);
            setFlag(2, false);
            // Index 0 holds the control byte, so three frames give length 4, and frameIndex 3
            // means the end has been passed. A holding sequence steps back to its last frame;
            // otherwise it restarts at frame 0. Flag 4 is set in both cases and stays set until
            // resetSequence clears it.
            if(frameIndex >= sheet.sequences[sequence].length - 1)
            {
                if(sheet.holdsLastFrame(sequence))
                {
                    frameIndex--;
                    setFlag(2, true);
                } else
                {
                    resetSequence();
                }
                setFlag(4, true);
            }
        } else
        if(frameTimer <= 0)
        {
            if(frameIndex < sheet.sequences[sequence].length - 1)
                return;
            setFlag(4, true);
        } else
        {
            setFlag(2, true);
        }
    }

    /**
     * mask may set or clear several bits at once.
     */
    public final void setFlag(int mask, boolean value)
    {
        if(value)
            flags |= mask;
        else
            flags &= ~mask;
    }

    /**
     * True only when every bit of mask is set, so hasFlag(0) is always true.
     */
    public final boolean hasFlag(int mask)
    {
        if((flags & mask) == mask)
            return true;
        else
            return false;
    }

    /**
     * Restarts at frame 0 with the sequence's full delay and clears the wait and end flags.
     */
    public final void resetSequence()
    {
        frameIndex = 0;
        frameTimer = sheet.getFrameDelay(sequence);
        setFlag(2, false);
        setFlag(4, false);
    }

    public final void setSequence(int newSequence)
    {
        // Ignored until setup has given the sprite a sheet.
        if(sheet == null)
            return;
        sequence = newSequence;
        resetSequence();
    }

    public final void setPosition(int x, int y)
    {
        originX = x;
        originY = y;
    }

    /**
     * Only the heads are cleared; sprites keep their old nextInLayer links until insertIntoLayer
     * overwrites them.
     */
    public static final void clearLayers()
    {
        for(int i = 0; i < layerHeads.length; i++)
            layerHeads[i] = null;

    }

    /**
     * Advances every sprite in all five layers, hidden ones included.
     */
    public static final void tickAll()
    {
        for(int i = 0; i < layerHeads.length; i++)
        {
            for(Sprite sp = layerHeads[i]; sp != null; sp = sp.nextInLayer)
                sp.advance();

        }

    }

    /**
     * Paints in list order, so lower depths are drawn first and higher depths end up on top.
     */
    public static final void paintLayer(Graphics g, int layer)
    {
        for(Sprite sp = layerHeads[layer]; sp != null; sp = sp.nextInLayer)
            sp.paint(g);

    }

    // Each layer is a linked list kept ordered by depth.
    public final void insertIntoLayer(int layer)
    {
        // Ties are placed differently depending on list size. With one sprite in the layer, an
        // equal-depth newcomer goes in front of it; with two or more, it goes after every sprite
        // of equal depth. For depths [3, 5], inserting 5 gives [3, 5, new].
        Sprite current = layerHeads[layer];
        if(current == null)
        {
            nextInLayer = null;
            layerHeads[layer] = this;
            return;
        }
        if(current.nextInLayer == null)
        {
            if(depth <= current.depth)
            {
                nextInLayer = current;
                layerHeads[layer] = this;
            } else
            {
                nextInLayer = null;
                current.nextInLayer = this;
            }
            return;
        }
        Sprite previous = null;
        for(; current != null && depth >= current.depth; current = current.nextInLayer)
            previous = current;

        nextInLayer = current;
        if(previous == null)
            layerHeads[layer] = this;
        else
            previous.nextInLayer = this;
    }

    /**
     * Draws text at a fixed pitch of charWidth per character, each glyph centered in its slot;
     * flag 8 right-aligns and flag 1 centers the whole string on x. Example: "abc" with charWidth
     * 6 at x 50 and no flags puts glyph centers at 53, 59 and 65.
     */
    public final void drawString(Graphics g, String text, int x, int y, int charWidth, int flags)
    {
        int width = text.length() * charWidth;
        if((flags & 8) != 0)
            x -= width;
        else
        if((flags & 1) != 0)
            x -= width >> 1;
        x += charWidth >> 1;
        int i = 0;
        for(int pos = x; i < text.length(); pos += charWidth)
        {
            drawGlyphs(g, text, i, 1, pos, y, 0, 1);
            i++;
        }

    }

    public final void drawStringAligned(Graphics g, String text, int x, int y, int lineHeight, int flags)
    {
        drawGlyphs(g, text, 0, text.length(), x, y, lineHeight, flags);
    }

    /**
     * Character c is drawn with frame c − 33, so '!' is frame 0. '\\' is dropped, char 164 toggles
     * bold, '_' toggles underline and '|' starts a new line aligned on its own width. Spaces and
     * characters with no frame advance 4 pixels, and every glyph adds a 1-pixel gap. Bold draws
     * the glyph twice, 1 pixel apart, and widens it by one.
     */
    public final void drawGlyphs(Graphics g, String text, int offset, int length, int x, int y, int lineHeight, int flags)
    {
        if(length == 0)
            return;
        int end = Math.min(offset + length, text.length());
        int penX = x;
        int penY = y;
        boolean boldOn = (flags & 0x4000) != 0;
        // Bold toggles before offset are replayed, so a substring drawn by wrapText continues in
        // the bold state its earlier text left.
        for(int i = 0; i < offset; i++)
            if(text.charAt(i) == '\244')
                boldOn = !boldOn;
        // measureText stops at the first '|', so alignment uses the first line's width.
        int textWidth = measureText(text, offset, length, boldOn);
        boolean underline = false;
        if((flags & 8) != 0)
            penX -= textWidth;
        else
        if((flags & 1) != 0)
            penX -= textWidth >> 1;

        for(int i = offset; i < end; i++)
        {
            char c = text.charAt(i);
            int charWidth = 0;
            switch(c)
            {
            case 92: // '\\'
                continue;

            case 164: // '\244'
                boldOn = !boldOn;
                continue;

            case 95: // '_'
                underline = !underline;
                continue;

            case 124: // '|'
                int lineWidth = measureText(text, i + 1, end - i - 1, boldOn);
                if((flags & 8) != 0)
                    penX = x - lineWidth;
                else
                if((flags & 1) != 0)
                    penX = x - (lineWidth >> 1);
                else
                    penX = x;
                penY += lineHeight;
                continue;

            case 32: // ' '
                charWidth = 4;
                break;

            default:
                if(c - 33 < sheet.frameRefs.length && c >= '!')
                {
                    charWidth = charWidth(c);
                    paintFrame(g, c - 33, penX, penY, 0);
                    if(boldOn)
                    {
                        paintFrame(g, c - 33, penX + 1, penY, 0);
                        charWidth++;
                    }
                } else
                {
                    charWidth = 4;
                }
                break;
            }
            if(underline)
            {
                int oldColor = g.getColor();
                // The underline color comes from the sequence field.
                g.setColor(sequence);
                g.drawLine(penX, penY + 1, penX + charWidth, penY + 1);
                g.setColor(oldColor);
            }
            penX += charWidth + 1;
        }

    }

    public final int drawWrapped(Graphics g, String text, int x, int y, int maxWidth, int maxHeight, int lineHeight, int flags)
    {
        return wrapText(g, text, 0, text.length(), x, y, maxWidth, maxHeight, lineHeight, flags);
    }

    // Returns the line count when only measuring, otherwise the offset where
    // output stopped, or -1 when the whole text was handled.
    public final int wrapText(Graphics g, String text, int offset, int length, int x, int y, int maxLineWidth, int maxHeight, int lineHeight, int flags)
    {
        // Word widths are summed per character. A space adds the word to lineWidth, '|' ends the
        // line and '/' ends both the line and the page. When the current word would overflow
        // maxLineWidth, the line is drawn up to the last space and the partial word carries over.
        // Flag 0x10000 only counts lines and draws nothing.
        int end = Math.min(text.length(), offset + length);
        int drawOffset = offset;
        int textOffset = 0;
        int lineWidth = 0;
        int wordWidth = 0;
        int numLines = 0;
        int spaceWidth = 0;
        // Lines are drawn at baselines starting one lineHeight below y. With y 0, lineHeight 10
        // and maxHeight 30, the second line moves lineY to 30, so output stops after two lines.
        int lineY = y + lineHeight;
        int maxY = y + maxHeight;
        boolean pageBreak = false;
        boolean calcOnly = (flags & 0x10000) != 0;
        boolean boldOn = (flags & 0x4000) != 0;

        for(int i = offset; i < end; i++)
        {
            boolean wordFinished = false;
            boolean skipDraw = (4 & flags & 8) != 0;
            char c = text.charAt(i);
            switch(c)
            {
            default:
                wordWidth += charWidth(c) + 1;
                if(boldOn)
                    wordWidth++;
                break;

            case 124: // '|'
                wordFinished = true;
                textOffset = i;
                wordWidth = 0;
                skipDraw = false;
                break;

            case 32: // ' '
                textOffset = i;
                spaceWidth = 4;
                lineWidth += wordWidth + spaceWidth + 1;
                wordWidth = 0;
                break;

            case 47: // '/'
                wordFinished = true;
                textOffset = i;
                wordWidth = 0;
                skipDraw = false;
                pageBreak = true;
                break;

            case 92: // '\\'
            case 95: // '_'
                break;

            case 164: // '\244'
                boldOn = !boldOn;
                break;
            }
            if(lineWidth + wordWidth > maxLineWidth)
                wordFinished = true;
            if(i == end - 1)
            {
                textOffset = i + 1;
                wordFinished = true;
                skipDraw = false;
            }
            if(wordFinished)
            {
                numLines++;
                if(!skipDraw && textOffset - drawOffset > 0 && !calcOnly)
                    drawGlyphs(g, text, drawOffset, textOffset - drawOffset, x, lineY, 0, flags);
                // drawOffset moves past the delimiter, so the space, '|' or '/' that ended a line
                // is never drawn.
                drawOffset = textOffset + 1;
                lineY += lineHeight;
                lineWidth = 0;
                if(lineY >= maxY || pageBreak)
                    if(calcOnly)
                        return numLines;
                    else
                    if(drawOffset < end)
                        return drawOffset;
                    else
                        return -1;
            }
        }

        if(calcOnly)
            return numLines;
        else
            return -1;
    }

    public final int charWidth(int index)
    {
        // A glyph's width is the width byte of the cell behind its frame's last ref. Characters
        // before '!', past the end of the font, or with empty frames count as 4.
        if(index < 33 || index - 33 >= sheet.frameRefs.length)
            return 4;
        if(sheet.frameRefs[index - 33].length == 0)
        {
            return 4;
        } else
        {
            int charRef = sheet.frameRefs[index - 33][sheet.frameRefs[index - 33].length - 1];
            int cellRef = ChunkReader.extractField(charRef, 2);
            int tableCellRef = sheet.frameCells[cellRef][ChunkReader.extractField(charRef, 5)];
            return ChunkReader.extractByte(tableCellRef, 2);
        }
    }

    public final int textWidth(String text)
    {
        return textWidthRange(text, 0, text.length());
    }

    public final int textWidthRange(String text, int offset, int length)
    {
        return measureText(text, offset, length, false);
    }

    public final int measureText(String text, int offset, int length, boolean boldOn)
    {
        // Uses the same spacing as drawGlyphs: a space counts 5 (4 plus the gap), each glyph its
        // width plus 1, and 1 more while bold. Stops at the first '|' and returns that line's
        // width.
        int end = Math.min(text.length(), offset + length);
        int width = 0;
        for(int i = offset; i < end; i++)
            switch(text.charAt(i))
            {
            case 124: // '|'
                return width;

            case 32: // ' '
                width += 5;
                break;

            case 164: // '\244'
                boldOn = !boldOn;
                break;

            case 92: // '\\'
            case 95: // '_'
                break;

            default:
                width += charWidth(text.charAt(i)) + 1;
                if(boldOn)
                    width++;
                break;
            }

        return width;
    }

    public int sheetId;
    public int originX;
    public int originY;
    /**
     * Sort key within a layer list; higher values paint later.
     */
    public int depth;
    private Sprite nextInLayer;
    public ChunkReader sheet;
    public int sequence;
    public int frameIndex;
    /**
     * Bit field read through hasFlag: 1 hides, 2 marks a frame still waiting, 4 marks the end of a
     * sequence, 8 freezes frame stepping, and 32 and 64 mirror in x and y.
     */
    private int flags;
    /**
     * Ticks left before advance moves to the next frame.
     */
    private int frameTimer;
    public int cellIds[];
    public byte cellFlags[];
    public byte cellParams[];
    public SpriteFrame cellSprites[];
    /**
     * Heads of the five layer lists, indexed by the layer argument of insertIntoLayer and
     * paintLayer.
     */
    private static Sprite layerHeads[] = new Sprite[5];
    public int objectKind;
    public int markerOffsetX;
    public int markerOffsetY;
    public byte footprint[];
    public byte zoneRecord[];
}
