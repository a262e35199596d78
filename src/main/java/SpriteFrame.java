/*
 * Loads sprite sheet resources into shared, reference-counted frames and draws clipped, optionally
 * mirrored regions of them. loadFrames reads each resource once, either patching an embedded PNG
 * into an Image or keeping 4-bit pixel indices with one or more ARGB palettes, and stores the
 * result in the static cache under a makeKey value. Every slot filled by loadFrames adds one
 * reference, and release drops one; the last release frees the data and evicts the cache entry.
 * draw renders through drawRegion for images or through the shared scratch buffer and drawRGB for
 * indexed frames.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame {
  /**
   * Maps Integer keys from makeKey to live frames, so repeated loads of the same id, variant and
   * palette share one instance until released.
   */
  private static Hashtable cache;
  
  static {
    cache = new Hashtable(20);
  }
  
  private int width;
  
  private int height;
  
  public int key;
  
  /**
   * Shared ARGB staging buffer for drawRGB, created on first load of an indexed frame and reused
   * by every draw; a drawn region must fit in its 1024 entries.
   */
  private static int[] scratch;
  
  /**
   * Counts slots handed out by loadFrames, not distinct callers.
   */
  private int refCount;
  
  /**
   * 0 means a decoded Image drawn with drawRegion; 2 means packedPixels plus palettes; 1 reads
   * pixels as full ARGB values.
   */
  private int format;
  
  private Image image;
  
  private int[] pixels;
  
  private int[][] palettes;
  
  private byte[] packedPixels;
  
  private SpriteFrame(int key) {
    this.key = key;
    this.format = 2;
  }
  
  public static final SpriteFrame[] loadFrames(int[] ids, byte[] masks, byte[] variants, int palette) {
    // Four slots per id, one per direction at index i * 4 + dir; directions not selected by the
    // mask stay null.
    SpriteFrame[] frames = new SpriteFrame[ids.length * 4];
    for (int i = 0; i < ids.length; i++) {
      int resourceId = ids[i];
      // Any exception while loading one id abandons its remaining directions, leaving their slots
      // null, and continues with the next id.
      try {
        // Without a mask entry only direction 0 (bit 0) is loaded; without a variant entry the
        // base palette is used.
        byte mask = (masks != null && i < masks.length) ? masks[i] : 1;
        byte variant = (variants != null && i < variants.length) ? variants[i] : 0;
        byte[] data = null;
        int[] palOffsets = null;
        int dir;
        for (dir = 0; dir < 4; dir++) {
          if ((mask & (1 << dir)) != 0) {
            // The direction does not enter the key, so all directions of one id, variant and
            // palette resolve to the same cached frame, each adding a reference.
            int key = makeKey(resourceId, dir, variant, palette);
            Integer keyObj = new Integer(key);
            SpriteFrame frame = (SpriteFrame)cache.get(keyObj);
            if (frame == null) {
              frame = new SpriteFrame(key);
              // The sheet is read at most once per id and reused by later directions that miss the
              // cache.
              if (data == null) {
                ChunkReader reader = ChunkReader.createSheet(resourceId);
                palOffsets = reader.headerInts;
                reader.prepareBuffer();
                data = reader.buffer;
              } 
              // Byte 2 is the 'N' of a PNG signature: the data is a whole PNG image
              if (data[2] == 78) {
                frame.format = 0;
                // A nonzero variant embeds the sheet named by headerInts[variant - 1] into the PNG
                // bytes before decoding.
                if (variant != 0) {
                  ChunkReader patchReader = ChunkReader.createSheet(palOffsets[variant - 1]);
                  patchReader.prepareBuffer();
                  Engine.embedPayload(data, patchReader.buffer);
                } 
                if (palette != 15)
                  System.arraycopy(Engine.colorData[palette], 0, data, 44, (Engine.colorData[palette]).length); 
                // After the 8-byte signature and the 25-byte IHDR chunk, offset 33 holds the next
                // chunk's length; its CRC, covering type and data from offset 37, is recomputed so
                // the patched bytes decode.
                int paletteCount = Engine.readU32(data, 33);
                Engine.writeInt32(data, 41 + paletteCount, Engine.computeCrc(data, 37, paletteCount + 4));
                frame.image = Image.createImage(data, 0, data.length);
                frame.width = frame.image.getWidth();
                frame.height = frame.image.getHeight();
              } else {
                int pixelOffset;
                int palettesLoaded;
                int transparentIndex = 0;
                // Width and height are stored minus one, giving 1 to 256 pixels per side.
                int width = 1 + (data[0] & 0xFF);
                int height = 1 + (data[1] & 0xFF);
                frame.width = width;
                frame.height = height;
                int bpp = data[2] & 0xFF;
                switch (frame.format) {
                  case 1:
                    frame.pixels = new int[width * height + width];
                    break;
                  case 2:
                    // Two 4-bit pixels per byte, rounded up: 3x3 keeps 5 bytes for 9 pixels.
                    frame.packedPixels = new byte[(width * height + 1) / 2];
                    break;
                }
                transparentIndex = data[3] & 0xFF;
                int colorCount = (data[4] & 0xFF) + 1;
                // Pixel data follows the 5-byte header and the RGB palette
                pixelOffset = 5 + colorCount * 3;
                if (palOffsets == null) {
                  palettesLoaded = 1;
                } else {
                  palettesLoaded = 1 + palOffsets.length;
                } 
                for (int j = 0; j < palettesLoaded; j++) {
                  if (frame.format == 2 || variant == j) {
                    byte[] pixelData;
                    int offset;
                    if (j == 0) {
                      // Offset 8 is palette entry 1 (5 + 3), so the recolour leaves entry 0 as
                      // stored; palette 15 keeps the stored colours.
                      if (palette != 15)
                        System.arraycopy(Engine.colorData[palette], 0, data, 8, (Engine.colorData[palette]).length); 
                      pixelData = data;
                      offset = 5;
                    } else {
                      // Variant palette sheets hold bare RGB triples from offset 0; the recolour
                      // again starts at entry 1 (offset 3).
                      ChunkReader reader = ChunkReader.createSheet(palOffsets[j - 1]);
                      reader.prepareBuffer();
                      if (palette != 15)
                        System.arraycopy(Engine.colorData[palette], 0, reader.buffer, 3, (Engine.colorData[palette]).length); 
                      pixelData = reader.buffer;
                      offset = 0;
                    } 
                    if (frame.format == 1 || frame.format == 2) {
                      if (scratch == null)
                        scratch = new int[1024]; 
                      if (frame.palettes == null)
                        frame.palettes = new int[9][]; 
                      frame.palettes[j] = new int[colorCount];
                      int currentOffset = offset;
                      for (int k = 0; k < (frame.palettes[j]).length; k++) {
                        frame.palettes[j][k] = 0xFF000000 | (pixelData[currentOffset + 0] & 0xFF) << 16 | (pixelData[currentOffset + 1] & 0xFF) << 8 | (pixelData[currentOffset + 2] & 0xFF) << 0;
                        currentOffset += 3;
                      } 
                      // Clearing the alpha byte makes this entry transparent when drawRGB
                      // processes alpha.
                      if (transparentIndex < (frame.palettes[j]).length)
                        frame.palettes[j][transparentIndex] = frame.palettes[j][transparentIndex] & 0xFFFFFF; 
                    } 
                  } 
                } 
                int pixelCount = width * height;
                switch (frame.format) {
                  case 1:
                    for (int j = 0; j < pixelCount; j += 2) {
                      try {
                        int v0, v1;
                        if (bpp == 8) {
                          v0 = data[pixelOffset + j + 0] & 0xFF;
                          v1 = data[pixelOffset + j + 1] & 0xFF;
                        } else {
                          v0 = (data[pixelOffset + (j >> 1)] & 0xF0) >> 4;
                          v1 = (data[pixelOffset + (j >> 1)] & 0xF) >> 0;
                        } 
                        frame.pixels[j + 0] = frame.palettes[variant][v0];
                        frame.pixels[j + 1] = frame.palettes[variant][v1];
                      } catch (ArrayIndexOutOfBoundsException e) {}
                    } 
                    break;
                  case 2:
                    // Indices are kept packed as stored; draw decodes them with whichever palette
                    // the caller picks.
                    System.arraycopy(data, pixelOffset, frame.packedPixels, 0, (pixelCount + 1) / 2);
                    break;
                } 
              } 
              cache.put(keyObj, frame);
            } 
            frame.refCount++;
            frames[i * 4 + dir] = frame;
          } 
        } 
      } catch (Exception e) {}
    } 
    return frames;
  }
  
  public final int hashCode() {
    return this.key;
  }
  
  public final void release() {
    // Once the count reaches zero the frame is unusable: its data is nulled and a later loadFrames
    // builds a fresh instance.
    if (--this.refCount <= 0) {
      this.image = null;
      this.packedPixels = null;
      this.pixels = null;
      this.palettes = null;
      cache.remove(new Integer(this.key));
    } 
  }
  
  // Packs resource id bits, variant and palette into one cache key
  public static final int makeKey(int resourceId, int angle, int variant, int palette) {
    // Resource id bits 2 to 17 go to bits 0 to 15, bits 20 to 25 to bits 16 to 21, variant to bits
    // 24 to 27, palette to 28 to 31. Example: id 0x00100008, variant 1, palette 15 gives 2 |
    // 0x10000 | 0x01000000 | 0xF0000000 = 0xF1010002.
    return resourceId >>> 2 & 0xFFFF | (resourceId >>> 20 & 0x3F) << 16 | 0x0 | (variant & 0xF) << 24 | (palette & 0xF) << 28;
  }
  
  /**
   * Bit 0 of flipFlags mirrors horizontally, bit 1 vertically; transform maps these onto drawRegion
   * transforms.
   */
  public final void draw(Graphics g, int x, int y, int w, int h, int srcX, int srcY, int paletteIndex, int flipFlags) {
    // With Sprite transform constants, 2 is TRANS_MIRROR, 1 is TRANS_MIRROR_ROT180 (vertical flip)
    // and both together give 3, TRANS_ROT180.
    int transform = (flipFlags & 0x1) != 0 ? 2 : 0;
    transform += ((flipFlags & 0x2) != 0) ? 1 : 0;
    // Columns left of the screen are cut. Unmirrored, the source start moves right: x = -3, w =
    // 10, srcX = 0 becomes x = 0, w = 7, srcX = 3. Mirrored, the cut columns come from the
    // source's right end, so srcX stays.
    if (x < 0) {
      w += x;
      if (w <= 0)
        return; 
      if ((flipFlags & 0x1) == 0)
        srcX -= x; 
      x = 0;
    } 
    if (y < 0) {
      h += y;
      if (h <= 0)
        return; 
      if ((flipFlags & 0x2) == 0)
        srcY -= y; 
      y = 0;
    } 
    // Source columns past the frame edge are trimmed; when mirrored, those columns would have been
    // the leftmost on screen, so x moves right by the excess.
    if (srcX + w > this.width) {
      if ((flipFlags & 0x1) != 0)
        x += srcX + w - this.width; 
      w = this.width - srcX;
    } 
    if (srcY + h > this.height) {
      if ((flipFlags & 0x2) != 0)
        y += srcY + h - this.height; 
      h = this.height - srcY;
    } 
    if (w < 0 || h < 0)
      return; 
    switch (this.format) {
      case 1:
        if ((flipFlags & 0x0) != 0) {
          g.drawRGB(this.pixels, this.width * srcY + srcX, this.width, x, y, w, h, true);
        } else if ((flipFlags & 0x1) != 0) {
          int offset = 0;
          int rowStart = this.width * srcY + srcX;
          for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++)
              scratch[offset++] = this.pixels[rowStart + w - col - 1]; 
            rowStart += this.width;
          } 
          g.drawRGB(scratch, 0, w, x, y, w, h, true);
        } 
        return;
      case 2:
        {
          int offset = 0;
          // p is a pixel index into the row-major image; pixel n lives in byte n >> 1.
          int p = srcX + srcY * this.width;
          int[] palette = this.palettes[paletteIndex];
          if (flipFlags == 0) {
            for (int row = 0; row < h; row++) {
              for (int col = 0; col < w; col++) {
                // Odd pixels sit in the low nibble, even pixels in the high nibble.
                if (((p + col) & 0x1) != 0) {
                  scratch[offset++] = palette[(this.packedPixels[p + col >> 1] & 0xF) >> 0];
                } else {
                  scratch[offset++] = palette[(this.packedPixels[p + col >> 1] & 0xF0) >> 4];
                } 
              } 
              p += this.width;
            } 
          } else if ((flipFlags & 0x1) != 0) {
            // Columns are read right to left, so each row lands mirrored in scratch.
            for (int row = 0; row < h; row++) {
              int col = w;
              while (--col >= 0) {
                if (((p + col) & 0x1) != 0) {
                  scratch[offset++] = palette[(this.packedPixels[p + col >> 1] & 0xF) >> 0];
                  continue;
                } 
                scratch[offset++] = palette[(this.packedPixels[p + col >> 1] & 0xF0) >> 4];
              } 
              p += this.width;
            } 
          } 
          // w * h must not exceed the scratch length.
          g.drawRGB(scratch, 0, w, x, y, w, h, true);
          return;
        } 
    } 
    // Anchor 20 is TOP | LEFT.
    g.drawRegion(this.image, srcX, srcY, w, h, transform, x, y, 20);
  }
}
