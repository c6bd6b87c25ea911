/*
 * Holds one binary sprite resource and renders it: load parses frame sizes, part tables,
 * part-group boxes, animation entries, palettes and per-frame pixel data from a byte array. A
 * frame is drawn by decoding its pixels through the current palette into the shared static
 * pixelBuffer, or from Image caches built beforehand, either one Image per frame or one
 * 115-pixel-wide packed sheet per palette. Drawing goes animation entry, then part group, then
 * part, then frame, with offsets mirrored and flip bits XORed at each level. Text layout writes
 * positioned part groups into static glyph arrays that drawText then draws, so layout results are
 * shared by all instances and are overwritten by each call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteSheet {
    /**
     * Indexed by the two flip bits (1 = horizontal, 2 = vertical); vertical alone maps to mirror
     * plus 180° rotation, which equals a vertical flip, and both bits map to a plain 180°
     * rotation.
     */
    static int[] flipMap = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
    /**
     * Shared decode target for every sheet; it is not allocated here, so it must exist before any
     * decode, with at least one spare row beyond the largest frame, because the vertical flip uses
     * the space after width*height as a scratch row.
     */
    static int[] pixelBuffer;
    int frameCount;
    /**
     * Stored signed; a width of -1 (255 unsigned) marks a frame with no image data, which the
     * cache and draw paths skip.
     */
    byte[] widths;
    byte[] heights;
    byte[] partCounts;     // per-group: part count
    short[] partIndex;      // per-group: index of first part in partTable
    byte[] partData;        // per-group bounding box: [offsetX, offsetY, width, height] x (4 bytes each)
    byte[] partTable;       // per part: [frameIdx, offsetX, offsetY, flipFlags] x (4 bytes each)
    byte[] animLengths;     // per animation: entry count
    short[] animIndex;      // per animation: index of first entry in animData
    byte[] animData;        // animation entries: [partGroup, time, offsetX, offsetY, flipFlags] x 5 bytes
    int[][] palettes;       // palette array: palettes[paletteIdx][colorIdx] = argb
    int paletteCount;        // number of palettes
    int currentPalette;     // currently selected palette index
    boolean hasAlpha;        // true if any palette entry has bit 15 clear
    short pixelFormat;      // pixel data format code (10225=RLE, 22018=8-bit, 5632=4-bit, 1024=2-bit, 512=1-bit)
    byte[] pixelData;       // raw pixel data for all frames
    short[] pixelOffsets;   // byte offset into pixelData for each frame
    /**
     * Indexed [palette][frame]; when present for the current palette it takes precedence over the
     * packed image.
     */
    Image[][] frameImages;  // cached images per palette
    Image[] paletteImages;  // packed sprite-sheet images (one per palette)
    int[][] imageX;         // X position of each frame in packed image
    int[][] imageY;         // Y position of each frame in packed image
    int[] rangeStart;       // start frame index for packed image
    int[] rangeEnd;         // end frame index for packed image
    static int textWidth; // result: total width
    static int textHeight; // result: total height
    /**
     * Number of valid entries in the glyph arrays after the last layout; the arrays hold at most
     * 250.
     */
    static int glyphCount;
    static int[] glyphX = new int[250]; // glyph X positions
    static int[] glyphY = new int[250]; // glyph Y positions
    static byte[] glyphChar = new byte[250]; // glyph part-group indices
    static byte[] lineBuffer = new byte[250]; // line breaking scratch buffer
    /**
     * Maps a character byte to the part group drawn for it.
     */
    byte[] charMap;
    private int lineSpacing = 0;
    static int textStart = -1; // if >=0, layoutText begins scanning here
    static int textEnd = -1;   // if >=0, layoutText stops scanning here

    final void load(byte[] data, int pos) {
        try {
            // The first six bytes are skipped unread; every count and 16-bit value that follows is
            // little-endian, low byte first.
            pos += 2;
            pos += 4;
            this.frameCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            if (this.frameCount > 0) {
                this.widths = new byte[this.frameCount];
                this.heights = new byte[this.frameCount];
                for (int i = 0; i < this.frameCount; i++) {
                    this.widths[i] = data[pos++];
                    // A -1 width entry has no height byte; its next six bytes are skipped and its
                    // height stays 0.
                    if (this.widths[i] == -1) {
                        pos += 6; // skip 6 pad bytes
                    } else {
                        this.heights[i] = data[pos++];
                    }
                }
            }
            int count;
            if ((count = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
                // Each part is four bytes, so the table holds count << 2 bytes copied verbatim.
                this.partTable = new byte[count << 2];
                System.arraycopy(data, pos, this.partTable, 0, this.partTable.length);
                pos += this.partTable.length;
            }
            if ((count = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
                this.partCounts = new byte[count];
                this.partIndex = new short[count];
                for (int i = 0; i < count; i++) {
                    this.partCounts[i] = data[pos++];
                    pos++; // skip unused byte
                    this.partIndex[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
                // The group boxes follow all group headers as one block of four bytes per group.
                int dataSize = count << 2;
                this.partData = new byte[dataSize];
                for (int i = 0; i < dataSize; i++) {
                    this.partData[i] = data[pos++];
                }
            }
            if ((count = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
                // Animation entries are five bytes each.
                this.animData = new byte[count * 5];
                System.arraycopy(data, pos, this.animData, 0, this.animData.length);
                pos += this.animData.length;
            }
            if ((count = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
                this.animLengths = new byte[count];
                this.animIndex = new short[count];
                for (int i = 0; i < count; i++) {
                    this.animLengths[i] = data[pos++];
                    pos++; // skip unused byte
                    this.animIndex[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
            }
            // A sheet without frames stops here, with layout data but no palettes or pixels.
            if (this.frameCount <= 0) return;
            int paletteFormat = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            this.paletteCount = data[pos++] & 255;
            int palW;
            // A stored palette size of 0 means 256 entries.
            if ((palW = data[pos++] & 255) == 0) palW = 256;
            this.palettes = new int[16][];
            int pa = 0;
            while (pa < this.paletteCount) {
                this.palettes[pa] = new int[palW];
                int c;
                // Only this format is converted; for any other value each palette stays all zero,
                // which is fully transparent black.
                if (paletteFormat == 21781) {
                    for (int ci = 0; ci < palW; ci++) {
                        c = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                        int alpha = -16777216;
                        if ((c & 32768) != 32768) {
                            alpha = 0;
                            this.hasAlpha = true;
                        }
                        // Expands 5-5-5 color to 8 bits per channel by shifting each field to the
                        // top of its byte; e.g. c = 0xFFFF gives 0xFFF8F8F8, while a clear bit 15
                        // makes the entry fully transparent and sets hasAlpha.
                        this.palettes[pa][ci] = alpha | ((c & 31744) << 9) | ((c & 992) << 6) | ((c & 31) << 3);
                    }
                }
                pa++;
            }
            this.pixelFormat = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if (this.frameCount > 0) {
                // Two passes: the first walks only the length prefixes to record each frame's
                // offset and the total size, so pixelData is allocated once; the second copies the
                // bytes. Offsets are kept in a short and read back with & 0xFFFF, covering
                // 0..65535.
                this.pixelOffsets = new short[this.frameCount];
                int totalPixelBytes = 0;
                int savedPos = pos;
                int fi = 0;
                while (fi < this.frameCount) {
                    int c = (data[savedPos++] & 255) + ((data[savedPos++] & 255) << 8);
                    this.pixelOffsets[fi] = (short) totalPixelBytes;
                    totalPixelBytes += c;
                    savedPos += c;
                    fi++;
                }
                this.pixelData = new byte[totalPixelBytes];
                int pi = 0;
                while (pi < this.frameCount) {
                    int c = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                    System.arraycopy(data, pos, this.pixelData, this.pixelOffsets[pi] & 0xFFFF, c);
                    pos += c;
                    pi++;
                }
            }
        } catch (Exception exc) {}
    }

    /**
     * Draws nothing itself: it fills one of the two image caches for frames frameStart..frameEnd,
     * where -1 means the last frame; source is used only by the per-frame cache.
     */
    final void drawFrame(int paletteIdx, int frameStart, int frameEnd, int source, boolean packed) {
        if (packed) {
            this.buildImageCache(paletteIdx, frameStart, frameEnd, source);
            return;
        }
        this.cacheFrame(paletteIdx, frameStart, frameEnd, source);
    }

    private void buildImageCache(int paletteIdx, int start, int end, int source) {
        int frameIndex;
        byte frameWidth;
        byte frameHeight;
        if (this.frameCount == 0) return;
        if (end == -1) {
            end = this.frameCount - 1;
        }
        // The cache arrays are created once, sized by paletteCount, so paletteIdx must be below
        // it.
        if (this.paletteImages == null) {
            this.paletteImages = new Image[this.paletteCount];
            this.imageX = new int[this.paletteCount][];
            this.imageY = new int[this.paletteCount][];
            this.rangeStart = new int[this.paletteCount];
            this.rangeEnd = new int[this.paletteCount];
        }
        // A palette whose packed image already exists is left as is; the range given on its first
        // call fixes which frames it covers.
        if (this.paletteImages[paletteIdx] == null) {
            this.imageX[paletteIdx] = new int[end - start + 1];
            this.imageY[paletteIdx] = new int[end - start + 1];
            this.rangeStart[paletteIdx] = start;
            this.rangeEnd[paletteIdx] = end;
            // decodePixels reads palettes[currentPalette], so the target palette is selected for
            // the build and the previous one restored at the end.
            int prevPalette = this.currentPalette;
            this.currentPalette = paletteIdx;
            int cursorX = 0;
            int cursorY = 0;
            int rowHeight = 0;
            int[] sortedIndices = new int[end - start + 1];
            for (int si = 0; si < sortedIndices.length; si++) {
                sortedIndices[si] = si;
            }
            // sort frames by descending height
            for (int si = 0; si < sortedIndices.length - 1; si++) {
                // Selection sort over indices: each pass finds the tallest remaining frame and
                // swaps it into slot si.
                int frameIdx = si;
                int next = si + 1;
                while (next < sortedIndices.length) {
                    int h0 = this.heights[sortedIndices[frameIdx] + this.rangeStart[paletteIdx]];
                    int h1 = this.heights[sortedIndices[next] + this.rangeStart[paletteIdx]];
                    if (h0 < h1) {
                        frameIdx = next;
                    }
                    ++next;
                }
                if (frameIdx != si) {
                    int tmp = sortedIndices[si];
                    sortedIndices[si] = sortedIndices[frameIdx];
                    sortedIndices[frameIdx] = tmp;
                }
            }
            for (int si = 0; si < sortedIndices.length; si++) {
                frameIndex = sortedIndices[si] + this.rangeStart[paletteIdx];
                frameWidth = this.widths[frameIndex];
                frameHeight = this.heights[frameIndex];
                // Frames of zero or signed-negative size (widths of 128 and above read as negative
                // bytes) get no slot and are not copied.
                if (frameWidth <= 0 || frameHeight <= 0) continue;
                // Shelf packing into a 115-pixel-wide strip: a frame that would reach column 115
                // starts a new row below the tallest frame of the current one; e.g. widths 60, 50,
                // 10 go at x 0 and 60, then 110 + 10 = 120 puts the third at x 0 of the next row.
                if (cursorX + frameWidth >= 115) {
                    cursorY += rowHeight;
                    cursorX = 0;
                    rowHeight = 0;
                }
                this.imageX[this.currentPalette][frameIndex - this.rangeStart[paletteIdx]] = cursorX;
                this.imageY[this.currentPalette][frameIndex - this.rangeStart[paletteIdx]] = cursorY;
                cursorX += frameWidth;
                if (frameHeight <= rowHeight) continue;
                rowHeight = frameHeight;
            }
            // Image height is the last row's top plus its height; the array starts all zero, so
            // unused areas are fully transparent.
            int totalHeight = cursorY + rowHeight;
            int[] packed = new int[115 * totalHeight];
            // Pixels are copied in frame-index order using the positions found above; each decode
            // overwrites the shared pixelBuffer, so the copy must follow it directly.
            for (int i = start; i <= end; i++) {
                frameWidth = this.widths[i];
                frameHeight = this.heights[i];
                if (frameWidth <= 0 || frameHeight <= 0) continue;
                int[] pixels = this.decodePixels(i, 0);
                if (pixels == null) continue;
                for (int py = 0; py < frameHeight; py++) {
                    for (int px = 0; px < frameWidth; px++) {
                        packed[(this.imageY[this.currentPalette][i - this.rangeStart[paletteIdx]] + py) * 115 + this.imageX[this.currentPalette][i - this.rangeStart[paletteIdx]] + px] = pixels[py * frameWidth + px];
                    }
                }
            }
            // Alpha is enabled so transparent palette entries and gaps stay see-through.
            this.paletteImages[this.currentPalette] = Image.createRGBImage(packed, 115, totalHeight, true);
            this.currentPalette = prevPalette;
        }
    }

    private void cacheFrame(int paletteIdx, int start, int end, int source) {
        if (this.frameCount == 0) return;
        if (end == -1) {
            end = this.frameCount - 1;
        }
        // The outer array is sized by paletteCount and created once.
        if (this.frameImages == null) {
            this.frameImages = new Image[this.paletteCount][];
        }
        if (this.frameImages[paletteIdx] == null) {
            this.frameImages[paletteIdx] = new Image[this.frameCount];
        }
        // With a non-negative source, that palette's frame Images are reused by reference for
        // start..end, so the source palette must already be cached for that range.
        if (source >= 0) {
            for (int i = start; i <= end; i++) {
                this.frameImages[paletteIdx][i] = this.frameImages[source][i];
            }
        } else {
            boolean hasAlpha;
            int prevPalette = this.currentPalette;
            this.currentPalette = paletteIdx;
            for (int i = start; i <= end; i++) {
                // Frames already cached or marked with width -1 are skipped, so repeated calls
                // only fill gaps.
                if (this.widths[i] == -1 || this.frameImages[paletteIdx][i] != null) continue;
                int w = this.widths[i] & 255;
                int h = this.heights[i] & 255;
                if (w == 0 || h == 0) continue;
                int[] pixels = this.decodePixels(i, 0);
                if (pixels == null) continue;
                // The alpha flag is set only when some decoded pixel is not fully opaque, such as
                // a palette entry with bit 15 clear.
                hasAlpha = false;
                int pixelCount = w * h;
                for (int j = 0; j < pixelCount; j++) {
                    if ((pixels[j] & -16777216) == -16777216) continue;
                    hasAlpha = true;
                    break;
                }
                this.frameImages[paletteIdx][i] = Image.createRGBImage(pixels, w, h, hasAlpha);
            }
            this.currentPalette = prevPalette;
        }
    }

    /**
     * Builds the chosen cache for every frame of one palette and then drops the palettes and raw
     * pixels, so later draws of frames missing from the caches decode nothing and are skipped.
     */
    final void prepare(int paletteIdx, boolean packed) {
        this.drawFrame(paletteIdx, 0, -1, -1, packed);
        this.release();
    }

    final void release() {
        this.palettes = null;
        this.pixelData = null;
        this.pixelOffsets = null;
    }

    /**
     * Turns false once release has run, after which frames can no longer be decoded.
     */
    final boolean hasPixelData() {
        if (this.pixelData != null) {
            return true;
        }
        return false;
    }

    /**
     * Drops one palette's per-frame images; frameImages must already exist.
     */
    final void clearFrame(int paletteIdx) {
        this.frameImages[paletteIdx] = null;
    }

    /**
     * Caches only the frames used by one part group, one frame at a time, under the given palette.
     */
    final void cacheParts(int groupId, int paletteIdx) {
        int n = this.partCounts[groupId] & 255;
        for (int i = 0; i < n; i++) {
            int subIdx = (this.partIndex[groupId] + i) << 2;
            int frameIdx = this.partTable[subIdx] & 255;
            this.cacheFrame(paletteIdx, frameIdx, frameIdx, -1);
        }
    }

    final int getAnimLength(int animId) {
        return this.animLengths[animId] & 255;
    }

    /**
     * Spacing plus the height of the frame used by the table's first part, the same frame whose
     * width is the space advance in layoutText.
     */
    final int getLineHeight() {
        return this.lineSpacing + (this.heights[this.partTable[0]] & 255);
    }

    final int getAnimFrameTime(int animId, int entryIdx) {
        int idx = this.animIndex[animId] + entryIdx;
        // Byte 1 of the five-byte entry holds its time value.
        return this.animData[idx * 5 + 1] & 255;
    }

    /**
     * Computes one animation entry's bounding box into bbox as left, top, right, bottom; the
     * entry's own offset moves the anchor only when bit 32 of flipFlags is set, negated per
     * flipped axis, and the entry's flip bits are XORed in before the group box is placed.
     */
    final void setCoords(int[] bbox, int animId, int entryIdx, int x, int y, int flipFlags, int anchorX, int anchorY) {
        int idx = (this.animIndex[animId] + entryIdx) * 5;
        int partGroup = this.animData[idx] & 255;
        if ((flipFlags & 32) != 0) {
            if ((flipFlags & 1) != 0) {
                anchorX += this.animData[idx + 2];
            } else {
                anchorX -= this.animData[idx + 2];
            }
            if ((flipFlags & 2) != 0) {
                anchorY += this.animData[idx + 3];
            } else {
                anchorY -= this.animData[idx + 3];
            }
        }
        this.setCoords(bbox, partGroup, x, y, flipFlags ^ (this.animData[idx + 4] & 15), anchorX, anchorY);
    }

    /**
     * Mirrors the group box on a flipped axis by moving the origin by offset plus size instead of
     * minus offset. Screen coordinates carry 8 fractional bits, hence the << 8; e.g. screenX 2560
     * (10 px), offX -4, no flip: origin 4, left = 2560 - 1024 = 1536 (6 px).
     */
    private void setCoords(int[] coords, int partGroup, int screenX, int screenY, int flipFlags, int originX, int originY) {
        int idx = partGroup << 2;
        byte offX = this.partData[idx++];
        byte offY = this.partData[idx++];
        int w = this.partData[idx++] & 255;
        int h = this.partData[idx] & 255;
        if ((flipFlags & 1) != 0) {
            originX += offX + w;
        } else {
            originX -= offX;
        }
        if ((flipFlags & 2) != 0) {
            originY += offY + h;
        } else {
            originY -= offY;
        }
        coords[0] = screenX - (originX << 8);
        coords[1] = screenY - (originY << 8);
        coords[2] = coords[0] + (w << 8);
        coords[3] = coords[1] + (h << 8);
    }

    /**
     * The entry offset moves the anchor (added on a flipped axis, subtracted otherwise), the group
     * is drawn at the position minus the anchor, and the entry's flip bits are XORed onto the
     * caller's; e.g. offset 5, anchorX 0, no flip draws the group at x + 5.
     */
    final void drawAnimFrame(Graphics g, int animId, int entryIdx, int x, int y, int flipFlags, int anchorX, int anchorY) {
        int idx = (this.animIndex[animId] + entryIdx) * 5;
        int partGroup = this.animData[idx] & 255;
        if ((flipFlags & 1) != 0) {
            anchorX += this.animData[idx + 2];
        } else {
            anchorX -= this.animData[idx + 2];
        }
        if ((flipFlags & 2) != 0) {
            anchorY += this.animData[idx + 3];
        } else {
            anchorY -= this.animData[idx + 3];
        }
        this.drawAnim(g, partGroup, x - anchorX, y - anchorY, flipFlags ^ (this.animData[idx + 4] & 15), anchorX, anchorY);
    }

    /**
     * Draws every part of the group in table order, so later parts paint over earlier ones.
     */
    final void drawAnim(Graphics g, int groupId, int x, int y, int flipFlags, int anchorX, int anchorY) {
        int n = this.partCounts[groupId] & 255;
        for (int i = 0; i < n; ++i) {
            this.drawPart(g, groupId, i, x, y, flipFlags);
        }
    }

    /**
     * On a horizontal flip the part's x offset is mirrored about x and the frame width subtracted;
     * e.g. offset 3, width 10, x 50 gives 53 unflipped and 37 flipped. The part's own flip bits
     * are XORed with the caller's so flips compose; vertical works the same with heights.
     */
    private void drawPart(Graphics g, int partGroup, int subIdx, int x, int y, int flipFlags) {
        int offX;
        int idx = (this.partIndex[partGroup] + subIdx) << 2;
        int subFlip = this.partTable[idx + 3] & 255;
        int frameIdx = this.partTable[idx] & 255;
        if ((flipFlags & 1) != 0) {
            offX = x - ((this.widths[frameIdx] & 255) + this.partTable[idx + 1]);
        } else {
            offX = x + this.partTable[idx + 1];
        }
        int offY = (flipFlags & 2) != 0 ? y - ((this.heights[frameIdx] & 255) + this.partTable[idx + 2]) : y + this.partTable[idx + 2];
        this.drawPiece(g, frameIdx, offX, offY, flipFlags ^ (subFlip & 15));
    }

    private void drawPiece(Graphics g, int frameIdx, int x, int y, int flipFlags) {
        boolean usePacked = false;
        int w = this.widths[frameIdx] & 255;
        int h = this.heights[frameIdx] & 255;
        // 255 is the no-image width marker set during loading.
        if (w == 255) return;
        int srcX = 0;
        int srcY = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Frames fully outside the clip rectangle are skipped before any image lookup or decoding.
        if (x + w < clipX || y + h < clipY || x >= clipX + clipW || y >= clipY + clipH) return;
        Image drawImg = null;
        // The packed sheet is used only if built for the current palette with a frame range
        // covering this frame; the source rectangle comes from the packing positions.
        if (this.paletteImages != null && this.paletteImages[this.currentPalette] != null && this.rangeStart[this.currentPalette] <= frameIdx && frameIdx <= this.rangeEnd[this.currentPalette]) {
            drawImg = this.paletteImages[this.currentPalette];
            srcX = this.imageX[this.currentPalette][frameIdx - this.rangeStart[this.currentPalette]];
            srcY = this.imageY[this.currentPalette][frameIdx - this.rangeStart[this.currentPalette]];
            usePacked = true;
        }
        // A per-frame cache for the current palette takes precedence; a null entry in it leaves
        // drawImg null, so the frame is decoded instead.
        if (this.frameImages != null && this.frameImages[this.currentPalette] != null) {
            drawImg = this.frameImages[this.currentPalette][frameIdx];
        }
        if (drawImg == null) {
            int[] pixels = this.decodePixels(frameIdx, 0);
            if (pixels == null) return;
            // Decoded pixels are flipped in place in the shared buffer and drawn directly, with
            // alpha taken from the sheet-wide hasAlpha.
            SpriteSheet.drawRgbFlipped(g, pixels, x, y, w, h, flipFlags, hasAlpha);
            return;
        }
        // An unflipped per-frame image is drawn whole; every other case draws a region with the
        // flip transform.
        if (flipFlags == 0 && !usePacked) {
            GameCanvas.drawImage(g, drawImg, x, y, 0);
            return;
        }
        GameCanvas.drawRegion(g, drawImg, srcX, srcY, w, h, flipMap[flipFlags], x, y, 0);
    }

    /**
     * Expands one frame through palettes[currentPalette] into pixelBuffer from index offset,
     * width*height entries in row order, and returns that shared buffer, valid only until the next
     * decode; returns null once raw data or the palette is gone, and an unrecognised format
     * returns the buffer untouched.
     */
    final int[] decodePixels(int frameIdx, int offset) {
        if (this.pixelData == null || this.pixelOffsets == null) return null;
        int width = this.widths[frameIdx] & 255;
        int height = this.heights[frameIdx] & 255;
        int[] result = pixelBuffer;
        int[] palette = this.palettes[this.currentPalette];
        if (palette == null) return null;
        byte[] data = this.pixelData;
        int pos = this.pixelOffsets[frameIdx] & 0xFFFF;
        int end = offset;
        int end2 = offset + width * height;
        if (this.pixelFormat == 10225) {
            // run-length encoded: values above 127 are a run length followed by a color index
            do {
                if (end >= end2) return result;
                int i = data[pos++] & 255;
                if (i > 127) {
                    int color = palette[data[pos++] & 255];
                    // The run length is the byte minus 128; e.g. bytes 0x83 0x05 write three
                    // pixels of palette[5], while a lone 0x05 writes one.
                    int count = i - 128;
                    while (count-- > 0) {
                        result[end++] = color;
                    }
                    continue;
                }
                result[end++] = palette[i];
            } while (true);
        }
        // Packed formats hold several indices per byte, high bits first: two 4-bit indices here,
        // then four 2-bit and eight 1-bit below, each byte fully consumed per pass.
        if (this.pixelFormat == 5632) {
            while (end < end2) {
                result[end++] = palette[data[pos] >> 4 & 15];
                result[end++] = palette[data[pos] & 15];
                ++pos;
            }
            return result;
        }
        if (this.pixelFormat == 1024) {
            while (end < end2) {
                result[end++] = palette[data[pos] >> 6 & 3];
                result[end++] = palette[data[pos] >> 4 & 3];
                result[end++] = palette[data[pos] >> 2 & 3];
                result[end++] = palette[data[pos] & 3];
                ++pos;
            }
            return result;
        }
        if (this.pixelFormat == 512) {
            while (end < end2) {
                result[end++] = palette[data[pos] >> 7 & 1];
                result[end++] = palette[data[pos] >> 6 & 1];
                result[end++] = palette[data[pos] >> 5 & 1];
                result[end++] = palette[data[pos] >> 4 & 1];
                result[end++] = palette[data[pos] >> 3 & 1];
                result[end++] = palette[data[pos] >> 2 & 1];
                result[end++] = palette[data[pos] >> 1 & 1];
                result[end++] = palette[data[pos] & 1];
                ++pos;
            }
            return result;
        }
        // The remaining known format is one palette index per byte.
        if (this.pixelFormat != 22018) return result;
        while (end < end2) {
            result[end++] = palette[data[pos++] & 255];
        }
        return result;
    }

    final void setPalette(int idx) {
        // Negative indices are ignored, leaving the current palette unchanged.
        if (idx < 0) return;
        this.currentPalette = idx;
    }

    final void setLineSpacing(int spacing) {
        this.lineSpacing = spacing;
    }

    /**
     * Positions are relative to the anchor point: rows stack downward from 0 and alignment shifts
     * glyphs left or up; textWidth is the widest row and textHeight the sum of line heights.
     */
    final void layoutText(byte[] text, int alignment, int maxWidth) {
        int len = text.length;
        // For the shared button label buffer the valid length is GameCanvas.outPos, not the array
        // length.
        if (text == GameCanvas.buttonLabel) {
            len = GameCanvas.outPos;
        }
        SpriteSheet.textWidth = 0;
        SpriteSheet.textHeight = 0;
        int rowX = 0;
        // Wrapping writes newline bytes into the text, so it works on a copy in lineBuffer and the
        // caller's array stays unchanged; the text must then fit in 250 bytes.
        if (maxWidth > 0) {
            System.arraycopy(text, 0, SpriteSheet.lineBuffer, 0, len);
            text = SpriteSheet.lineBuffer;
        }
        // When non-negative, textStart and textEnd restrict layout to a slice of the text.
        int startIdx = SpriteSheet.textStart >= 0 ? textStart : 0;
        int endIdx = SpriteSheet.textEnd >= 0 ? textEnd : len;
        int count = 0;
        int countAtRowStart = 0;
        int wordStart = startIdx;
        int lastSpaceX = 0;
        int lastSpaceCount = 0;
        int lastBreakPos = wordStart;
        int i = startIdx;
        while (true) {
            if (i > endIdx) {
                SpriteSheet.glyphCount = count;
                break;
            }
            // The loop runs one step past endIdx, where a synthetic newline (10) closes the final
            // row and applies its alignment.
            int ch = endIdx == i ? 10 : text[i] & 255;
            int idx;
            // Checked before the current character, so a row breaks only once it has grown past
            // maxWidth, and only at a space not yet turned into a break. E.g. advance 12, space 6,
            // maxWidth 30, "ab cd": after c rowX is 42, so the space at index 2 becomes a newline,
            // rowX and count return to 24 and 2, dropping c, and i is rewound so the newline is
            // handled next and c is laid out again on row two.
            if (maxWidth > 0 && rowX > maxWidth && wordStart != lastBreakPos && text[wordStart] != 10) {
                // row too wide: break at the last space and lay out again from there
                rowX = lastSpaceX;
                count = lastSpaceCount;
                text[wordStart] = 10;
                lastBreakPos = wordStart;
                i = wordStart - 1;
            } else if (ch > 32) {
                idx = this.charMap[ch] & 255;
                SpriteSheet.glyphX[count] = rowX;
                SpriteSheet.glyphY[count] = SpriteSheet.textHeight;
                SpriteSheet.glyphChar[count] = (byte)idx;
                ++count;
                int subIdx = this.partIndex[idx] << 2;
                rowX += this.widths[this.partTable[subIdx] & 255] + this.partTable[1];
            } else if (ch == 32) {
                wordStart = i;
                lastSpaceX = rowX;
                lastSpaceCount = count;
                rowX += this.widths[this.partTable[0]] & 255;
            } else if (ch == 10) {
                if ((alignment & Graphics.RIGHT) != 0) {
                    // right align: shift row leftward to end at rowX
                    idx = countAtRowStart;
                    while (idx < count) {
                        SpriteSheet.glyphX[idx] -= rowX;
                        ++idx;
                    }
                } else if ((alignment & Graphics.HCENTER) != 0) {
                    // center: shift row leftward by half-width
                    idx = countAtRowStart;
                    while (idx < count) {
                        SpriteSheet.glyphX[idx] -= rowX >> 1;
                        ++idx;
                    }
                }
                if (rowX > SpriteSheet.textWidth) {
                    SpriteSheet.textWidth = rowX;
                }
                rowX = 0;
                SpriteSheet.textHeight += this.lineSpacing + (this.heights[this.partTable[0]] & 255);
                countAtRowStart = count;
                wordStart = i;
                lastSpaceX = 0;
                lastSpaceCount = count;
            }
            ++i;
        }
        // Vertical alignment uses the total height, including the line added by the closing
        // newline; bottom wins over center when both are set.
        if ((alignment & Graphics.BOTTOM) != 0) {
            // bottom align: shift all glyphs up by textHeight
            int idx = 0;
            while (idx < count) {
                SpriteSheet.glyphY[idx] -= textHeight;
                ++idx;
            }
            return;
        }
        if ((alignment & Graphics.VCENTER) == 0) return;
        // middle align: shift all glyphs up by textHeight/2
        int idx = 0;
        while (idx < count) {
            SpriteSheet.glyphY[idx] -= SpriteSheet.textHeight >> 1;
            ++idx;
        }
    }

    /**
     * The glyph arrays are static, so the layout is drawn right after it is built; each glyph is
     * its part group drawn unflipped at the anchor plus its offset.
     */
    final void drawText(Graphics graphics, byte[] text, int x, int y, int align, int maxWidth) {
        this.layoutText(text, align, maxWidth);
        for (int i = 0; i < SpriteSheet.glyphCount; i++) {
            this.drawAnim(graphics, glyphChar[i] & 255, x + glyphX[i], y + glyphY[i], 0, 0, 0);
        }
    }

    /**
     * Flips the pixel array in place, vertically then horizontally, and draws it with width as the
     * scan length.
     */
    private static void drawRgbFlipped(Graphics g, int[] rgb, int x, int y, int width, int height, int flipFlags, boolean hasAlpha) {
        int i;
        int row;
        // Swaps row i with row height-1-i through a scratch row at index width*height, so rgb
        // needs one extra row; e.g. height 4 swaps rows 0 and 3, then 1 and 2, and an odd height
        // leaves the middle row as is.
        if ((flipFlags & 2) != 0) {
            int pos = 0;
            int end = width * height;
            i = 0;
            int n = height / 2;
            while (i < n) {
                System.arraycopy(rgb, pos, rgb, end, width);
                int offset = (i + 1) * width;
                System.arraycopy(rgb, end - offset, rgb, pos, width);
                System.arraycopy(rgb, end, rgb, end - offset, width);
                pos += width;
                ++i;
            }
        }
        // Each row is reversed by swapping from both ends toward the middle; afterwards pixelIndex
        // sits at the row's middle, so adding width - mid reaches the next row's start and
        // endPixel is set to that row's last pixel.
        if ((flipFlags & 1) != 0) {
            int pixelIndex = 0;
            int endPixel = width - 1;
            int mid = width / 2;
            row = 0;
            while (row < height) {
                int col = 0;
                while (col < mid) {
                    int tmp = rgb[pixelIndex];
                    rgb[pixelIndex++] = rgb[endPixel];
                    rgb[endPixel--] = tmp;
                    ++col;
                }
                pixelIndex = pixelIndex + (width - mid);
                endPixel = pixelIndex + (width - 1);
                ++row;
            }
        }
        g.drawRGB(rgb, 0, width, x, y, width, height, hasAlpha);
    }
}
