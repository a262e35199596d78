/*
 * Reads packed binary resources and turns them into shared sprite sheets. Each of 21 numbered
 * resources keeps one static DataInputStream and a byte position. loadResource, skipStream and the
 * read helpers use these as a cursor that moves forward and rewinds by reopening, and
 * unpackResource can move that cursor onto an in-memory copy of the whole resource. createSheet
 * and parseHeader find a sheet inside a resource from a packed id; acquire and load decode it into
 * cell, frame and sequence tables kept in a reference-counted Hashtable. drawCell and the field
 * extractors unpack the 32-bit cell words when a Sprite paints.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class ChunkReader
{

    /**
     * Private so instances are made only by createSheet and acquire.
     */
    private ChunkReader()
    {
    }

    /**
     * Opens resource resId from its start and reads its leading header int, leaving the cursor
     * just after it. The name is a slash plus one letter counted from 'a', so resId 0 opens "/a"
     * and resId 2 opens "/c". Any stream already open is closed first, which is how skipStream
     * rewinds. A failure to open is swallowed; the read helpers then catch the failing read and
     * return 0.
     */
    public static final void loadResource(int resId)
    {
        if(streams[resId] != null)
            closeStream(resId);
        try
        {
            if(streams[resId] == null)
            {
                String filename = "/" + String.valueOf((char)(97 + resId));
                InputStream is = (new Object()).getClass().getResourceAsStream(filename);
                streams[resId] = new DataInputStream(is);
            }
            streamPositions[resId] = 0;
        }
        catch(Exception _ex) { }
        // The header keeps a length in its low 20 bits and a count in its top 12 bits;
        // unpackResource reads it back from streamHeaders.
        streamHeaders[resId] = readStreamInt(resId);
        if(resId == 0 && extraTable == null)
        {
            // Only resource 0 carries a table of count extra ints after its header, and it is read
            // once; on later reloads the table is left unread, so the cursor stops at 4 instead of
            // 4 + 4 × count.
            extraTable = new int[streamHeaders[resId] >> 20 & 0xfff];
            for(int i = 0; i < extraTable.length; i++)
                extraTable[i] = readStreamInt(resId);

        }
    }

    /**
     * Closes all 21 streams and then asks the VM to collect; dataCache and the sheet cache are
     * left untouched.
     */
    public static final void releaseAll()
    {
        for(int i = 0; i < streams.length; i++)
            closeStream(i);

        System.gc();
    }

    /**
     * The position is reset and the slot nulled even when close throws, so the next read reopens
     * the resource.
     */
    public static final void closeStream(int resId)
    {
        try
        {
            if(streams[resId] != null)
                streams[resId].close();
        }
        catch(Exception _ex) { }
        streamPositions[resId] = 0;
        streams[resId] = null;
    }

    /**
     * Copies the whole of resource resId into dataCache and serves all later reads from that copy.
     * Does nothing once the copy exists.
     */
    public static final void unpackResource(int resId)
    {
        if(dataCache[resId] != null)
            return;
        // A moved cursor or a closed stream is reset, so the cursor sits right after the header,
        // as the offset arithmetic below assumes.
        if(streamPositions[resId] != 0 || streams[resId] == null)
            loadResource(resId);
        int header = streamHeaders[resId];
        // The header's low 20 bits give the total size, header included. Reading the rest at the
        // cursor's own position keeps buffer offsets equal to file offsets: with the cursor at 4,
        // file byte 4 lands at index 4.
        dataCache[resId] = new byte[0xfffff & header];
        readStreamBytes(resId, dataCache[resId], streamPositions[resId], dataCache[resId].length - streamPositions[resId]);
        // The header, and for resource 0 the extra table, were read off the stream before the
        // copy, so they are written back at the front to make the buffer a full image of the
        // resource.
        Engine.writeInt32(dataCache[resId], 0, header);
        if(resId == 0)
        {
            for(int i = 0; i < extraTable.length; i++)
                Engine.writeInt32(dataCache[resId], 4 + (i << 2), extraTable[i]);

        }
        closeStream(resId);
        // closeStream set the position to 0, which matches this new stream over the start of the
        // buffer. Later forward reads come from memory, but a backward skipStream still calls
        // loadResource, which reopens the file.
        streams[resId] = new DataInputStream(new ByteArrayInputStream(dataCache[resId]));
    }

    /**
     * Drops only the cached array; a stream built by unpackResource keeps reading from it until
     * closed.
     */
    public static final void unloadData(int resId)
    {
        dataCache[resId] = null;
    }

    /**
     * A failed read returns 0 and leaves the position unchanged, so callers cannot tell a stored
     * zero from an error.
     */
    private static final int readStreamInt(int resId)
    {
        if(streams[resId] == null)
            loadResource(resId);
        int res = 0;
        try
        {
            res = streams[resId].readInt();
        }
        catch(Exception _ex)
        {
            return res;
        }
        streamPositions[resId] += 4;
        return res;
    }

    /**
     * Same contract as readStreamInt, for a single byte.
     */
    private static final byte readStreamByte(int resId)
    {
        if(streams[resId] == null)
            loadResource(resId);
        byte res = 0;
        try
        {
            res = streams[resId].readByte();
        }
        catch(Exception _ex)
        {
            return res;
        }
        streamPositions[resId]++;
        return res;
    }

    /**
     * Reads until length bytes arrive or the stream ends, filling buffer from pos. Bytes read
     * before the end of the stream still advance the position; an exception leaves the position
     * unchanged even if some bytes were copied.
     */
    private static final void readStreamBytes(int resId, byte buffer[], int pos, int length)
    {
        if(streams[resId] == null)
            loadResource(resId);
        int res = 0;
        try
        {
            while(res < length) 
            {
                int result;
                if((result = streams[resId].read(buffer, pos + res, length - res)) < 0)
                    break;
                res += result;
            }
        }
        catch(Exception _ex)
        {
            return;
        }
        streamPositions[resId] += res;
    }

    /**
     * offset is absolute. Going backwards reopens the resource from the start.
     */
    private static final void skipStream(int resId, int offset)
    {
        // offset is absolute. A target behind the cursor forces a reopen, which leaves the cursor
        // just past the header, and the loop then skips forward the remaining distance. Example:
        // cursor at 40 and offset 12 reopens to 4 and skips 8.
        if(streams[resId] == null || offset < streamPositions[resId])
            loadResource(resId);
        int left = offset - streamPositions[resId];
        int skipped = 0;
        try
        {
            while(skipped < left) 
            {
                int result;
                if((result = (int)streams[resId].skip(left - skipped)) < 0)
                    continue;
                skipped += result;
            }
        }
        catch(Exception _ex)
        {
            return;
        }
        streamPositions[resId] += left;
    }

    /**
     * resId packs the stream index into its top 12 bits and a byte offset into its low 20 bits:
     * 0x00300100 selects stream 3 at offset 0x100. The returned reader is positioned after that
     * sheet's header ints.
     */
    public static final ChunkReader createSheet(int resId)
    {
        ChunkReader res = new ChunkReader();
        res.parseHeader(resId >> 20 & 0xfff, resId & 0xfffff);
        return res;
    }

    /**
     * Sheets are shared by id, and every call must be matched by one unref. A non-null cellFlags is
     * changed in place. With null cellIds, defaultIds must have at least frameCells.length
     * entries.
     */
    public static final Object[] acquire(int resId, int cellIds[], byte cellFlags[], byte cellParams[], int palette)
    {
        // Returns the shared sheet at index 0 and a newly loaded SpriteFrame array at index 1. A
        // sheet is decoded only on the first request for its id; later requests only raise
        // refCount.
        Integer resKey = new Integer(resId);
        ChunkReader sheet = (ChunkReader)cache.get(resKey);
        if(sheet == null)
        {
            sheet = new ChunkReader();
            sheet.load(resId);
            cache.put(resKey, sheet);
        }
        sheet.refCount++;
        if(cellIds == null)
        {
            // Only the first frameCells.length default ids are used.
            cellIds = new int[sheet.frameCells.length];
            System.arraycopy(sheet.defaultIds, 0, cellIds, 0, cellIds.length);
        }
        // Caller flags are merged bitwise with the sheet's per-group flags, over the shorter of
        // the two lengths. With no caller flags, the sheet's own array is passed on.
        if(cellFlags == null)
            cellFlags = sheet.defaultFlags;
        else
            for(int i = 0; i < cellFlags.length && i < sheet.defaultFlags.length; i++)
                cellFlags[i] |= sheet.defaultFlags[i];

        if(cellParams == null)
            cellParams = sheet.defaultParams;
        SpriteFrame sprites[] = SpriteFrame.loadFrames(cellIds, cellFlags, cellParams, palette);
        return (new Object[] {
            sheet, sprites
        });
    }

    /**
     * Decodes the tables with direct stream reads, because prepareBuffer is never called on the
     * temporary reader. After the header ints come a skipped byte and a group count; each group
     * has a flag byte, a cell count and that many ints. A frame count follows, with a ref count
     * and ref ints per frame. Last come a sequence count and, per sequence, a length byte, a
     * control byte and the frame bytes.
     */
    private void load(int resId)
    {
        this.resId = resId;
        ChunkReader sheet = createSheet(resId);
        // The header ints double as the default cell ids; this array is null when the header count
        // is 0.
        defaultIds = sheet.headerInts;
        byte groupCount = sheet.readByteData();
        // The first byte read is overwritten unused; only the second is the group count.
        groupCount = sheet.readByteData();
        frameCells = new int[groupCount & 0xff][];
        defaultFlags = new byte[frameCells.length];
        defaultParams = new byte[8];
        for(int i = 0; i < frameCells.length; i++)
        {
            defaultFlags[i] = sheet.readByteData();
            frameCells[i] = new int[sheet.readByteData() & 0xff];
            for(int j = 0; j < frameCells[i].length; j++)
                frameCells[i][j] = sheet.readIntData();

        }

        frameRefs = new int[sheet.readByteData() & 0xff][];
        for(int i = 0; i < frameRefs.length; i++)
        {
            frameRefs[i] = new int[sheet.readByteData() & 0xff];
            for(int j = 0; j < frameRefs[i].length; j++)
                frameRefs[i][j] = sheet.readIntData();

        }

        sequences = new byte[sheet.readByteData() & 0xff][];
        for(int i = 0; i < sequences.length; i++)
        {
            // The array holds the control byte plus the frame ids, so a length byte of 3 gives 4
            // entries with frames at indexes 1 to 3. The + is applied before & 0xff.
            sequences[i] = new byte[sheet.readByteData() + 1 & 0xff];
            sequences[i][0] = sheet.readByteData();
            sheet.readBytes(sequences[i], 1, sequences[i].length - 1);
        }

    }

    /**
     * Once the sheet is removed, the next acquire for this id decodes it again from its resource.
     */
    public final void unref()
    {
        if(--refCount <= 0)
            cache.remove(new Integer(resId));
    }

    /**
     * Bits 0 to 4 of a sequence's control byte: how many extra ticks each frame stays, 0 to 31.
     */
    public final int getFrameDelay(int index)
    {
        return sequences[index][0] & 0x1f;
    }

    /**
     * Bit 6 of the control byte; when set, Sprite.advance stops on the last frame instead of
     * looping.
     */
    public final boolean holdsLastFrame(int index)
    {
        if((sequences[index][0] & 0x40) >> 6 != 0)
            return true;
        else
            return false;
    }

    /**
     * The low 3 bits of a frame ref; Sprite.paintFrame draws only refs where this equals 1.
     */
    public final int getRefFlags(int frameId, int refId)
    {
        return frameRefs[frameId][refId] & 7;
    }

    /**
     * Index 0 is the least significant byte. Index 3 uses an unsigned shift, so the result stays
     * within 0 to 255. Any other index yields 0.
     */
    public static final int extractByte(int value, int index)
    {
        switch(index)
        {
        case 0: // '\0'
            return value & 0xff;

        case 1: // '\001'
            return value >> 8 & 0xff;

        case 2: // '\002'
            return value >> 16 & 0xff;

        case 3: // '\003'
            return value >>> 24;
        }
        return 0;
    }

    /**
     * Unpacks a frame ref word. Fields 0 and 1 are signed x and y offsets (−128 to 127) from bits
     * 8-15 and 16-23. Field 2 is a group index from bits 5-7, fields 3 and 4 are the mirror bits 4
     * and 3, and field 5 is an unsigned cell index from the top byte. Other indexes yield 0.
     */
    public static final int extractField(int value, int fieldIndex)
    {
        switch(fieldIndex)
        {
        case 0: // '\0'
            return (byte)(value >> 8 & 0xff);

        case 1: // '\001'
            return (byte)(value >> 16 & 0xff);

        case 2: // '\002'
            return value >> 5 & 7;

        case 3: // '\003'
            return value >> 4 & 1;

        case 4: // '\004'
            return value >> 3 & 1;

        case 5: // '\005'
            return value >> 24 & 0xff;
        }
        return 0;
    }

    /**
     * Draws one frame ref anchored at (x, y). The group and cell fields select a cell word whose
     * bytes hold source x, source y, width and height.
     */
    public final void drawCell(SpriteFrame sprites[], int cell, Graphics g, int x, int y, byte cellParams[], int flags)
    {
        int destX = extractField(cell, 0);
        int destY = extractField(cell, 1);
        int cellId = extractField(cell, 2);
        int srcX = 0;
        int srcY = 0;
        int width = 0;
        int height = 0;
        int colorAlpha = 0;
        int spriteFlags = 0;
        boolean xorX = false;
        boolean xorY = false;
        int tableCell[] = frameCells[cellId];
        int tableCellId = extractField(cell, 5);
        int tableCellData = tableCell[tableCellId];
        width = extractByte(tableCellData, 2);
        height = extractByte(tableCellData, 3);
        boolean flipX = (flags & 1) != 0;
        boolean flipY = (flags & 2) != 0;
        // Mirroring reflects the cell about the anchor: with x 100, offset 10 and width 20, an
        // unflipped cell starts at 110 and a flipped one at 70.
        destX = flipX ? x - destX - width : x + destX;
        destY = flipY ? y - destY - height : y + destY;
        srcX = extractByte(tableCellData, 0);
        srcY = extractByte(tableCellData, 1);
        // Groups beyond the end of cellParams use palette index 0.
        byte paletteIndex = cellId < cellParams.length ? cellParams[cellId] : 0;
        xorX = flipX ^ (extractField(cell, 3) != 0);
        xorY = flipY ^ (extractField(cell, 4) != 0);
        // The + binds before ^, so the ref's own mirror bits are toggled against the caller's: a
        // ref with bit 4 set, drawn under an x-flip, ends with x clear.
        spriteFlags = flags ^ extractField(cell, 3) + (extractField(cell, 4) << 1);
        // Each group has four prebuilt frames at group × 4 + variant; bit 0 of the variant is the
        // net x mirror and bit 1 the net y mirror.
        SpriteFrame sprite = sprites[cellId * 4 + ((xorX?1:0) + (xorY?2:0))];
        sprite.draw(g, destX, destY, width, height, srcX, srcY, paletteIndex, spriteFlags);
    }

    /**
     * Moves the shared stream to the sheet's offset and reads the sheet header there.
     */
    private final void parseHeader(int sheetId, int sheetOffset)
    {
        streamIndex = sheetId;
        skipStream(streamIndex, sheetOffset);
        int header = readStreamInt(streamIndex);
        dataLength = 0xfffff & header;
        dataLength += 3;
        // Rounds the length up to a multiple of 4: 13 becomes 16.
        dataLength &= -4;
        int sheetCount = header >> 20 & 0xfff;
        // With a count of 0, headerInts keeps its earlier value, which is null on a new reader.
        if(sheetCount > 0)
        {
            headerInts = new int[sheetCount];
            for(int j = 0; j < sheetCount; j++)
                headerInts[j] = readStreamInt(streamIndex);

        }
    }

    /**
     * Must follow createSheet, since it copies the next dataLength bytes from wherever the cursor
     * stands. After this, readIntData, readByteData and readBytes read from the buffer instead of
     * the shared stream.
     */
    public final void prepareBuffer()
    {
        buffer = new byte[dataLength];
        readStreamBytes(streamIndex, buffer, 0, buffer.length);
        readPos = 0;
    }

    /**
     * Without a buffer, each read goes to the shared stream and moves the cursor that every reader
     * on the same resource uses.
     */
    public final int readIntData()
    {
        if(buffer == null)
            return readStreamInt(streamIndex);
        int res = Engine.readU32(buffer, readPos);
        readPos += 4;
        return res;
    }

    public final byte readByteData()
    {
        if(buffer == null)
            return readStreamByte(streamIndex);
        else
            return buffer[readPos++];
    }

    public final void readBytes(byte dest[], int destOffset, int len)
    {
        if(buffer == null)
        {
            readStreamBytes(streamIndex, dest, destOffset, len);
            return;
        } else
        {
            System.arraycopy(buffer, readPos, dest, destOffset, len);
            readPos += len;
            return;
        }
    }

    /**
     * One cursor per resource. The 12-bit stream part of a sheet id indexes these arrays, so it
     * must stay below 21.
     */
    private static DataInputStream streams[] = new DataInputStream[21];
    /**
     * Byte offset of each cursor, kept up to date by the read helpers; skipStream uses it to work
     * out forward distances.
     */
    private static int streamPositions[] = new int[21];
    private static int streamHeaders[] = new int[21];
    public int resId;
    public int refCount;
    public int defaultIds[];
    public byte defaultFlags[];
    public byte defaultParams[];
    public int frameCells[][];
    public int frameRefs[][];
    public byte sequences[][];
    private int streamIndex;
    public int dataLength;
    public int headerInts[];
    private int readPos;
    public byte buffer[];
    /**
     * Filled once from resource 0 and written back into its in-memory image by unpackResource.
     */
    private static int extraTable[];
    private static byte dataCache[][] = new byte[21][];
    /**
     * Decoded sheets keyed by Integer sheet id, shared through acquire and removed by unref.
     */
    private static Hashtable cache = new Hashtable(20);

}
