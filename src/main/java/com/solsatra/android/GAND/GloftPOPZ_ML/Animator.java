/*
 * Loads a sprite sheet from a little-endian byte blob and draws it. The sheet holds frames
 * (bitmaps, filled rectangles or outlined rectangles), composite frames built from placed parts,
 * animation entries that place composites, and palettes with compressed pixel data. loadFrames
 * fills the parallel arrays. Drawing runs drawSubFrame → drawFrameStack → drawTiled →
 * drawFrameSprite, which takes a bitmap from paletteCache, from a static round-robin pool per
 * slot, or from decodePixels, and hands scaling and rotation to drawPixels. The same sheet serves
 * as a bitmap font: drawWrappedText wraps text into lines and picks line ranges through the static
 * textRangeStart/textRangeEnd that drawStringAt and measureLines read. Many paths check the global
 * GameEngine level type, and type 4 clears scale and rotation and turns on per-frame output
 * caches.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

class Animator {

    /**
     * Shared scratch output of decodePixels. Every decode overwrites it, so a result must be used
     * before the next decode, and a frame's width times height must fit in its 25600 entries.
     */
    static int[] pixelBuffer = new int[25600];
    static final int screenPixels = Layout.screenWidth * Layout.screenHeight;
    /**
     * Pooled images, one array per pool slot (4 slots), indexed by poolBase + frame + palette *
     * frameCount. initPageCache sizes each array from cacheSizes.
     */
    static BitmapImage[][] cachedFrames = new BitmapImage[4][];
    /**
     * Ring of keys that currently own an image in cachedFrames, one ring per slot; -1 marks an
     * empty ring position.
     */
    static short[][] cachedKeys = new short[4][];
    /**
     * Running count of pool keys reserved in each slot by setPoolSlot; it becomes the size of the
     * slot's image array.
     */
    static int[] cacheSizes = new int[4];
    /**
     * Ring position that the next pool miss in each slot overwrites; it advances modulo
     * cacheCapacity.
     */
    static int[] cacheNext = new int[4];
    /**
     * Ring length per slot, so at most this many decoded images stay alive in a slot at once.
     */
    static int[] cacheCapacity = new int[4];
    /**
     * Frame count, read as a 16-bit value when flag bit 1 is set.
     */
    int frameCount;
    /**
     * Per-frame source offsets. They are allocated when flag bits 0x22 are set and read for bitmap
     * frames under flag 2, and drawFrameSprite uses them as the region origin inside the single
     * shared image of 0x20000000 sheets.
     */
    byte[] frameOffsetX, frameOffsetY;
    short[] frameWidths, frameHeights;
    /**
     * Frame kind: 0 bitmap, 1 outlined rectangle, 2 filled rectangle.
     */
    byte[] frameTypes;
    /**
     * ARGB colour of rectangle frames. The array is allocated on the first rectangle frame, so it
     * stays null for sheets that have only bitmaps.
     */
    int[] frameColors;
    /**
     * Number of parts per composite frame, read as unsigned.
     */
    byte[] subFrameCounts;
    /**
     * Index of each composite's first part in subFrameAttrs, counted in 4-short records.
     */
    short[] subFrameStarts;
    /**
     * Prefix sums of rectangle counts, so composite k owns rectangles subFrameOffsets[k] up to
     * subFrameOffsets[k+1]-1 in subFrameData.
     */
    short[] subFrameOffsets;
    /**
     * Rectangles as x, y, w, h: 4 bytes each, or 8 bytes (16-bit fields) when flag 0x400 is set.
     */
    byte[] subFrameData;
    /**
     * Four shorts per part: low byte of the frame index, x offset, y offset, flags byte. The flags
     * byte holds two extra index bits in 0xC0, a nested-composite bit in 0x10 and flip bits in the
     * low nibble.
     */
    short[] subFrameAttrs;
    /**
     * One byte per animation, returned unsigned by getFrameExtra.
     */
    byte[] frameExtras;
    /**
     * Index of each animation's first entry. Entries are 5 bytes each in animData.
     */
    short[] frameAnimStarts;
    /**
     * First key of this sheet inside its pool slot, set by setPoolSlot.
     */
    int poolBase;
    /**
     * Set by '{' and cleared by '}' while drawStringAt runs.
     */
    boolean highlightOn;
    byte[] animData;
    /**
     * One ARGB table per palette, each with colorCount entries; decodePixels reads the table for
     * currentPalette.
     */
    int[][] paletteTable;
    /**
     * Raw palette and alpha chunks for 0x20000000 sheets; buildPalette copies them into the
     * embedded image bytes.
     */
    byte[] paletteRecords;
    int paletteCount;
    int paletteColors;
    public int currentPalette;
    /**
     * Set by loadFrames when any 1555 palette entry has its top bit clear. It is passed on when
     * images are built from pool pixels or drawn with drawRGB.
     */
    boolean hasAlpha;
    /**
     * 32-bit section flags read first by loadFrames. Bits 1, 0x100, 0x10000, 0x1000000 and
     * 0x20000000 enable sections, and bits 2, 0x10 and 0x400 widen or add fields.
     */
    int flags;
    short compressionType;
    /**
     * Mask and shift for compression 25840: the low bitShift bits of a byte select a colour, and
     * the high bits give the run.
     */
    int bitMask;
    int bitShift;
    byte[] pixelData;
    /**
     * Start of each frame's bytes inside pixelData, filled in the first pass of loadFrames.
     */
    int[] pixelOffsets;
    /**
     * Images per palette: [palette][frame], or [palette][0] holding one whole-sheet image for
     * 0x20000000 sheets.
     */
    BitmapImage[][] paletteCache;
    /**
     * Alpha byte written into every recoloured pixel when grayscale is on.
     */
    public int tintAlpha;
    public boolean grayscale;
    /**
     * Pixels equal to this value are left unchanged by the grayscale pass; loadFrames sets it only
     * for 1555 palettes.
     */
    int transparentColor;
    /**
     * Percent scale on each axis and rotation for lookupAngle; 100 and 0 mean none.
     */
    int scaleX = 100;
    int scaleY = 100;
    int rotation = 0;
    public int lastRendered = -1;
    /**
     * Pool slot, or -1 when the sheet is not pooled. It also decides whether decodePixels applies
     * flips itself.
     */
    int poolSlot = -1;
    /**
     * lineSpacing + glyphHeight is the row stride of text; see lineHeight.
     */
    private int lineSpacing = 5;
    private int glyphHeight = 24;
    int letterSpacing = 0;
    /**
     * Right edge used for the right-aligned part of '~' lines.
     */
    final static int wrapWidth = Layout.screenWidth - 20;
    /**
     * When not -1, each glyph takes this fixed width and is centred inside it, and spaces take it
     * too.
     */
    static int charWidthOverride = -1;
    /**
     * Character window [start, end) for drawStringAt and measureLines; -1 means string start or
     * end. drawWrappedText sets both per line and resets them to -1 afterwards.
     */
    static int textRangeStart = -1;
    static int textRangeEnd = -1;
    /**
     * Outputs of measureLines: widest line and total height of the current range.
     */
    static int maxLineWidth;
    static int textHeight;
    /**
     * Source column for each destination column in drawPixels, so scaled widths must not exceed
     * 512.
     */
    static int[] rowIndexTable = new int[512];
    /**
     * Per-frame scaled pixels for levels of type 4, allocated in loadFrames only when such a level is current
     * at load time.
     */
    public int[][] cachedPixels;
    /**
     * Key and flip stored with each cachedPixels entry. After a rotated draw, the same fields hold
     * a single entry keyed by rotation angle.
     */
    public int[] cachedPixelKeys;
    public int[] cachedFlags;

    // Bilinear blend of four ARGB colours at (x, y) inside a width x height cell.
    static int blendColors(int x, int y, int width, int height, int c00, int c10, int c01, int c11) {
        // Positions are turned into 8.8 fractions of the cell: width 4 and x 1 give xRatio 16384
        // and dx = 256*16384 >> 16 = 64, a quarter.
        int xRatio = 65536 / width;
        int yRatio = 65536 / height;

        int dx = 256 * (x * xRatio) >> 16;
        int dy = 256 * (y * yRatio) >> 16;

        int inv_dx = 256 - dx;
        int inv_dy = 256 - dy;

        // The four weights add up to about 256, so a channel sum shifted right by 8 stays within
        // 0..255. For example dx 64 and dy 0 give w00 192, w10 64, w01 0, w11 0.
        int w00 = (inv_dx * inv_dy) >> 8;
        int w01 = (inv_dx * dy) >> 8;
        int w10 = (inv_dy * dx) >> 8;
        int w11 = (dx * dy) >> 8;

        // Each channel is mixed separately and repacked in its own byte position, alpha included.
        int b = ((c00 & 0xFF) * w00 + (c10 & 0xFF) * w10 + (c01 & 0xFF) * w01 + (c11 & 0xFF) * w11) >> 8;
        int g = (((c00 >> 8) & 0xFF) * w00 + ((c10 >> 8) & 0xFF) * w10 + ((c01 >> 8) & 0xFF) * w01 + ((c11 >> 8) & 0xFF) * w11) >> 8;
        int r = (((c00 >> 16) & 0xFF) * w00 + ((c10 >> 16) & 0xFF) * w10 + ((c01 >> 16) & 0xFF) * w01 + ((c11 >> 16) & 0xFF) * w11) >> 8;
        int a = (((c00 >> 24) & 0xFF) * w00 + ((c10 >> 24) & 0xFF) * w10 + ((c01 >> 24) & 0xFF) * w01 + ((c11 >> 24) & 0xFF) * w11) >> 8;

        return b | (g << 8) | (r << 16) | (a << 24);
    }

    /**
     * Builds the ring and image array for one pool slot. It must run after setPoolSlot has
     * reserved keys for every sheet in that slot, because the image array is sized from
     * cacheSizes. A negative capacity means one ring position per reserved key. The capacity must
     * be at least 1, because drawFrameSprite steps the ring modulo it.
     */
    public static void initPageCache(int page, int capacity) {
        if (capacity < 0) {
            capacity = cacheSizes[page];
        }
        cacheCapacity[page] = capacity;
        cachedKeys[page] = new short[capacity];
        int j = 0;
        // Every ring position starts empty (-1), so the first misses evict nothing.
        while (j < cachedKeys[page].length) {
            cachedKeys[page][j] = -1;
            j++;
        }
        cachedFrames[page] = new BitmapImage[cacheSizes[page]];
    }

    // Magenta becomes fully transparent; alpha below 254 lowers the colour's alpha.
    static int fadeAlpha(int color, int alpha) {
        // The test ignores the alpha byte. Any magenta becomes 0, which fadeAlpha then keeps fully
        // transparent.
        if ((color & 0xFFFFFF) == 0xFF00FF) {
            color = 0;
        }
        // 254 means unchanged. Lower values subtract 254 - alpha from the colour's own alpha,
        // clamped at 0: alpha 255 with limit 200 gives 255 - 54 = 201.
        if (alpha != 254) {
            int a = ((color >> 24) & 0xFF) - ((254 - alpha));
            color = (color & 0xFFFFFF) | ((a < 0 ? 0 : a) << 24);
        }
        return color;
    }

    /**
     * Same call with alphaLimit -1, so no character cap is applied.
     */
    int drawWrappedText(Graphics g, String text, int x, int y, int width, int lineStart, int lineEnd, int anchor, int mode) {
        return drawWrappedText(g, text, x, y, width, lineStart, lineEnd, -1, anchor, mode);
    }

    /**
     * Scans the text once to find wrap points, then draws or measures according to mode. Mode 0
     * draws every line and returns the height. Mode 2 draws lineEnd lines from lineStart and
     * returns the line count. Mode 3 returns the line count, mode 4 the widest line, mode 5 the
     * end index of the window, and any other mode the height. g may be null in modes 1, 3, 4 and 5
     * because they draw nothing. Lines break at spaces, at '^' and where width is exceeded.
     */
    int drawWrappedText(Graphics g, String text, int x, int y, int width, int lineStart, int lineEnd, int alphaLimit, int anchor, int mode) {
        int len = text.length();
        // Holds the index of the character that ends each line, for at most 200 lines.
        int[] lines = new int[200];
        int lineCount = 0;
        int totalHeight = 0;
        int maxW = 0;
        int lineW = 0;
        int breakW = 0;
        boolean truncated = false;

        for (int i = 0; i < len; i++) {
            int ch = text.charAt(i);
            ch = ch&0xffff;
            // A space is a candidate break. Its index waits in lines[lineCount] until a later
            // overflow commits it, and breakW keeps the width before the space.
            if (ch == 32) {
                truncated = false;
                lines[lineCount] = i;
                if (lineW > maxW) {
                    maxW = lineW;
                }
                breakW = lineW;
                // A space advances by letterSpacing plus the fixed cell width or the width of
                // glyph 0.
                lineW = (letterSpacing + (charWidthOverride != -1 ? charWidthOverride : getGlyphWidth(0))) + lineW;
                continue;
            }

            // '^' forces a break. The line is committed at once and the widths restart from 0.
            if (ch == 94) {
                truncated = false;
                if (lineW > maxW) {
                    maxW = lineW;
                }
                lines[lineCount++] = i;
                totalHeight += lineSpacing + glyphHeight;
                lineW = 0;
                breakW = 0;
                continue;
            }

            // Braces only switch palettes in drawStringAt, so they take no width.
            if (ch == 123 || ch == 125) {
                continue;
            }

            int frame = mapCharCode(ch);

            if (frame > subFrameCounts.length) {
                frame = 31;
            }

            // When a glyph pushes the line past width, the text after the last recorded space
            // moves to a new line. With breakW 80, letterSpacing 0 and lineW 110, the new line
            // starts 30 wide.
            lineW += (letterSpacing + (charWidthOverride != -1 ? charWidthOverride : getGlyphWidth(frame))) + getGlyphAdvance(frame);
            if (lineW > width) {
                lineW -= breakW + letterSpacing;
                lineCount++;
                totalHeight += lineSpacing + glyphHeight;
                breakW = 0;
                // truncated notes that the carried-over part alone is wider than any line so far.
                // A later space or '^' clears it, and if it is still set at the end with more than
                // one break, one line is dropped from the count.
                if (lineW > maxW) {
                    truncated = true;
                    maxW = lineW;
                    breakW = 0;
                } else {
                    breakW = 0;
                }
            }
        }

        if (truncated && lineCount > 1) {
            lineCount--;
        }

        // The last line ends at the string length. The count of lines is breaks + 1.
        int totalLines = lineCount + 1;
        lines[lineCount] = len;
        if (lineW > maxW) {
            maxW = lineW;
        }

        // No spacing follows the last line: 3 lines with spacing 5 and glyph height 24 give 29*3 -
        // 5 = 82.
        int stride = lineSpacing + glyphHeight;
        int returnHeight;

        if (mode == 2 || mode == 3) {
            // In modes 2 and 3 the height covers lineEnd lines, the window size, instead of all
            // lines.
            returnHeight = stride * lineEnd - lineSpacing;
        } else {
            returnHeight = stride * totalLines - lineSpacing;
        }

        if (mode == 0 || mode == 2) {
            // Anchor 2 centres the block vertically on y and anchor 32 puts its bottom at y. Each
            // line is then drawn from its own top.
            if ((anchor & 2) != 0) {
                y -= returnHeight >> 1;
            } else if ((anchor & 32) != 0) {
                y -= returnHeight;
            }

            if (mode == 0) {
                lineEnd = totalLines;
                lineStart = 0;
            }

            // Saved because '{' and '}' inside drawStringAt change currentPalette.
            int oldPal = currentPalette;

            // lineEnd is a count here, and the loop stops at lineStart + lineEnd or at the last
            // line, whichever comes first.
            for (int ln = lineStart; ln < (lineStart + lineEnd > totalLines ? totalLines : lineStart + lineEnd); ln++) {
                // A line is skipped when its top lies above 0 or below the screen height; only its
                // top is tested.
                if ((ln - lineStart) * stride + y < 0 || (ln - lineStart) * stride + y > Layout.screenHeight) {
                    continue;
                }

                // A line's text runs from just after the previous line's break character up to its
                // own break index, so the space or '^' itself is not drawn.
                textRangeStart = ln > 0 ? lines[ln - 1] + 1 : 0;
                textRangeEnd = lines[ln];

                // "~" splits a line into a left part and a right-aligned part
                int newlineIdx = text.indexOf("~", textRangeStart);

                // Both parts ignore x and alphaLimit. The left part starts at 20 with anchor 20,
                // and the right part ends at wrapWidth with anchor 24.
                if (newlineIdx > -1 && newlineIdx < textRangeEnd) {
                    int savedEnd = textRangeEnd;
                    textRangeEnd = newlineIdx;
                    drawString(g, text, 20, y + (ln - lineStart) * stride, 20);
                    textRangeStart = newlineIdx + 1;
                    textRangeEnd = savedEnd;
                    drawString(g, text, wrapWidth, y + (ln - lineStart) * stride, 24);
                } else {
                    // alphaLimit is a character index where drawing stops; a limit beyond this
                    // line passes -1 so the whole line is drawn. The anchor keeps bits 1, 4 and 8
                    // and adds 0x10, because vertical placement was already applied to y above.
                    int renderLimit = alphaLimit > textRangeEnd ? -1 : alphaLimit;
                    drawStringAt(g, text, x, y + (ln - lineStart) * stride, renderLimit, (anchor & 0xD) | 0x10);
                }
            }

            currentPalette = oldPal;
            // Clearing the range lets later drawString calls see whole strings again.
            textRangeStart = textRangeEnd = -1;
        }

        int result;
        if (mode == 2 || mode == 3) {
            result = totalLines;
        } else if (mode == 4) {
            result = maxW;
        } else if (mode == 5) {
            // Returns the end index of the last line inside the window, or 0 when the window holds
            // no lines.
            result = 0;
            for (int ln = lineStart; ln < (lineStart + lineEnd > totalLines ? totalLines : lineStart + lineEnd); ln++) {
                result = lines[ln];
            }
        } else {
            result = returnHeight;
        }
        return result;
    }

    /**
     * Height of text wrapped at width, measured in mode 1 without drawing.
     */
    int measureText(String text, int width) {
        return drawWrappedText(null, text, 0, 0, width, -1, -1, 20, 1);
    }

    /**
     * End index of the window of lineEnd lines starting at lineStart, measured in mode 5 without
     * drawing.
     */
    int measureWrapped(String text, int width, int lineStart, int lineEnd) {
        return drawWrappedText(null, text, 0, 0, width, lineStart, lineEnd, 20, 5);
    }

    /**
     * Draws one frame by its kind. Rectangle frames use the frame colour, and anchor bit 4 swaps
     * their width and height. Bitmaps come from paletteCache, then from the pool when poolSlot is
     * set, and otherwise are decoded and drawn from raw pixels.
     */
    void drawFrameSprite(Graphics g, int frame, int x, int y, int anchor) {
        // Frames right of the screen or with y outside -100..screenHeight are skipped. mapCanvas
        // is exempt because drawTiled draws into it with tile-relative positions.
        if (g != GameEngine.mapCanvas && (x > Layout.screenWidth || y < -100 || y > Layout.screenHeight)) {
            return;
        }
        // Frames 0..6 of typeSprites[36] are drawn only while Actor.mirrorFlag is set.
        if (this == GameEngine.typeSprites[36] && !Actor.mirrorFlag && frame < 7) {
            return;
        }
        if (frameTypes[frame] == 2) {
            int w = frameWidths[frame] & 0xffff;
            int h = frameHeights[frame] & 0xffff;
            g.setColor(frameColors[frame]);
            if ((anchor & 4) != 0) {
                g.fillRect(x, y, h, w);
            } else {
                g.fillRect(x, y, w, h);
            }
        } else if (frameTypes[frame] == 1) {
            int w = frameWidths[frame] & 0xffff;
            int h = frameHeights[frame] & 0xffff;
            g.setColor(frameColors[frame]);
            if ((anchor & 4) != 0) {
                g.drawRect(x, y, h, w);
            } else {
                g.drawRect(x, y, w, h);
            }
        } else if (frameTypes[frame] == 0) {
            BitmapImage img = null;
            int w = frameWidths[frame] & 0xffff;
            int h = frameHeights[frame] & 0xffff;
            if (w <= 0 || h <= 0) {
                return;
            }
            if (paletteCache != null && paletteCache[currentPalette] != null) {
                // 0x20000000 sheets hold one image for every frame, and the frame's region inside
                // it is chosen further down.
                img = (this.flags & 0x20000000) != 0 ? paletteCache[currentPalette][0] : paletteCache[currentPalette][frame];
            } else if (poolSlot >= 0) {
                // The pool key packs sheet, frame and palette. poolBase 100, frameCount 20,
                // palette 1 and frame 3 give key 123. On a miss, the ring position at cacheNext
                // evicts its old key's image, takes the new key and advances, and the frame is
                // decoded into a new image.
                if (cachedFrames[poolSlot][poolBase + frame + currentPalette * frameCount] == null) {
                    int key = poolBase + frame + currentPalette * frameCount;
                    int next = cacheNext[poolSlot];
                    short old = cachedKeys[poolSlot][next];
                    if (old >= 0) {
                        cachedFrames[poolSlot][old] = null;
                    }
                    cachedKeys[poolSlot][next] = (short)key;
                    cacheNext[poolSlot] = (cacheNext[poolSlot] + 1) % cacheCapacity[poolSlot];
                    // Pooled sheets are decoded unflipped, because decodePixels flips only when
                    // poolSlot is negative; the flip is applied later by drawRegion.
                    int[] px = decodePixels(frame, anchor);
                    if (px == null) {
                        return;
                    }
                    cachedFrames[poolSlot][key] = BitmapImage.createFromPixels(px, w, h, hasAlpha);
                }
                int key = poolBase + frame + currentPalette * frameCount;
                img = cachedFrames[poolSlot][key];
                // From here frame holds the pool key, and that key is what drawImage and the
                // region lookup receive.
                frame = key;
            }
            // Without an image the frame is decoded into pixelBuffer, already flipped for unpooled
            // sheets, and drawn with drawRGB.
            if (img == null) {
                int[] px = decodePixels(frame, anchor);
                // Draws only if the frame reaches into the top-left quadrant of the target, or if
                // it is scaled outside level type 4.
                if (px != null && (w + x > 0 && h + y > 0 || (GameEngine.levelIndex < 9 && GameEngine.levelTypes[GameEngine.levelIndex] != 4 && (this.scaleX != 100 || this.scaleY != 100)))) {
                    // Each channel is scaled to 70% and raised by a fixed per-channel offset, then
                    // clamped to 255: red 200 gives (14000 + 2370) / 100 = 163. Alpha is then
                    // replaced by tintAlpha. This rewrites the shared pixelBuffer in place.
                    if (this.grayscale) {
                        int mul = 70;
                        for (int j = 0; j < px.length; j++) {
                            if (px[j] == transparentColor) {
                                continue;
                            }
                            int r = ((px[j] >> 16) & 0xff) * mul + 237 * 10;
                            int gr = ((px[j] >> 8) & 0xff) * mul + 567 * 10;
                            int b = (px[j] & 0xff) * mul + 642 * 10;
                            r = r / 100;
                            gr = gr / 100;
                            b = b / 100;
                            if (r > 255) {
                                r = 255;
                            }
                            if (gr > 255) {
                                gr = 255;
                            }
                            if (b > 255) {
                                b = 255;
                            }
                            px[j] = (b & 0xff) | ((r & 0xff) << 16) | 0xff000000 | ((gr & 0xff) << 8);
                            px[j] = (px[j] & 0xffffff) | (tintAlpha << 24);
                        }
                        // The grayscale result is drawn at natural size and the method returns, so
                        // scale and rotation are not applied to it.
                        g.drawRGB(px, 0, w, x, y, w, h, hasAlpha);
                        return;
                    }
                    // In level type 4, rotation and scale are cleared on every draw. A rotated position
                    // is moved back from the centre to the top-left corner.
                    if (GameEngine.levelIndex < 9 && GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
                        if (rotation != 0) {
                            x += w >> 1;
                            y += h >> 1;
                        }
                        rotation = 0;
                        scaleX = 100;
                        scaleY = 100;
                    }
                    // Any percent scale is cleared here, so the tests that follow see 100 on both
                    // axes.
                    if (this.scaleX != 100 || this.scaleY != 100) {
                        this.scaleX = 100;
                        this.scaleY = 100;
                    }
                    if (rotation != 0) {
                        // Rotation is applied around the frame centre, with anchor 3 passed to
                        // drawPixels.
                        drawPixels(g, frame, -1, px, w, h, x + (w >> 1), y + (h >> 1), w, h, 3, anchor, 255, rotation, false);
                    } else if (this.scaleX == 100 && this.scaleY == 100) {
                        int srcOff = 0;
                        int dstX = x;
                        int dstW = w;
                        int dstH = h;
                        int dstY = y;
                        // A negative origin is clipped by skipping source rows and columns. y -3
                        // with w 10 gives srcOff 30 and 3 fewer rows, while the source stride
                        // stays w.
                        if (dstY < 0) {
                            srcOff = 0 - dstY * w;
                            dstH += dstY;
                            dstY = 0;
                        }
                        if (dstX < 0) {
                            srcOff -= dstX;
                            dstW += dstX;
                            dstX = 0;
                        }
                        // Any exception thrown by drawRGB leaves the frame undrawn without
                        // stopping the caller.
                        try {
                            g.drawRGB(px, srcOff, w, dstX, dstY, dstW, dstH, hasAlpha);
                        } catch (Exception e) {
                        }
                    } else {
                        // The percent scale is applied in 8.8 fixed point, with at least 1 pixel
                        // kept: w 40 at 150% gives (10240*150/100) >> 8 = 60.
                        int scW = (w << 8) * this.scaleX / 100 >> 8;
                        int scH = (h << 8) * this.scaleY / 100 >> 8;
                        if (scW <= 0) {
                            scW = 1;
                        }
                        if (scH <= 0) {
                            scH = 1;
                        }
                        // A uniform scale passes the percent as the cache key, and unequal axes
                        // pass -1 so nothing is cached.
                        drawPixels(g, frame, this.scaleX == scaleY ? this.scaleX : -1, px, w, h, x, y, scW, scH, 20, anchor, 255, 0, false);
                    }
                }
            } else {
                int sx = 0;
                int sy = 0;
                int sw = img.getWidth();
                int sh = img.getHeight();
                // For 0x20000000 sheets the frame is a sub-rectangle of the shared image, at its
                // frame offsets and size.
                if ((this.flags & 0x20000000) != 0) {
                    sx = frameOffsetX[frame] & 0xff;
                    sy = frameOffsetY[frame] & 0xff;
                    sw = frameWidths[frame] & 0xffff;
                    sh = frameHeights[frame] & 0xffff;
                }
                if (GameEngine.levelIndex < 9 && GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
                    if (rotation != 0) {
                        x += sw >> 1;
                        y += sh >> 1;
                    }
                    rotation = 0;
                    scaleX = 100;
                    scaleY = 100;
                }
                if (this.scaleX != 100 || this.scaleY != 100) {
                    this.scaleX = 100;
                    this.scaleY = 100;
                }
                if (rotation != 0) {
                    drawImage(g, frame, -1, img, x + (sw >> 1), y + (sh >> 1), sw, sh, 3, anchor, 255, rotation, false);
                } else {
                    if (this.scaleX == 100 && this.scaleY == 100) {
                        // Flip bits map to drawRegion transforms: bits 1 and 2 together give 3,
                        // bit 1 alone 2, bit 2 alone 1, neither 0. Anchor 0 puts the region's
                        // corner at x, y.
                        if ((anchor & 1) != 0) {
                            if ((anchor & 2) != 0) {
                                g.drawRegion(img, sx, sy, sw, sh, 3, x, y, 0);
                            } else {
                                g.drawRegion(img, sx, sy, sw, sh, 2, x, y, 0);
                            }
                        } else if ((anchor & 2) != 0) {
                            g.drawRegion(img, sx, sy, sw, sh, 1, x, y, 0);
                        } else {
                            g.drawRegion(img, sx, sy, sw, sh, 0, x, y, 0);
                        }
                        return;
                    }
                    // Same fixed-point scale as the raw-pixel path, but the image's pixels are
                    // read back through drawImage.
                    int scW = (sw << 8) * this.scaleX / 100 >> 8;
                    int scH = (sh << 8) * this.scaleY / 100 >> 8;
                    if (scW <= 0) {
                        scW = 1;
                    }
                    if (scH <= 0) {
                        scH = 1;
                    }
                    drawImage(g, frame, this.scaleX == scaleY ? this.scaleX : -1, img, x, y, scW, scH, 20, anchor, 255, 0, false);
                }
            }
        }
    }

    /**
     * Draws every part of a composite frame in order through drawTiled, so later parts land on
     * top. The count is read unsigned, up to 255.
     */
    void drawFrameStack(Graphics g, int frame, int x, int y, int flip, int offsetX, int offsetY) {
        int sub = subFrameCounts[frame];
        sub &= 0xff;
        for (int k = 0; k < sub; ++k) {
            drawTiled(g, frame, k, x, y, flip, offsetX, offsetY);
        }
    }

    void drawSubFrame(Graphics g, int frame, int sub, int x, int y, int anchor, int offsetX, int offsetY) {
        // Frames 90..93 of this sprite are drawn from frameSprite frames 0..3.
        if (this == GameEngine.typeSprites[0] && frame >= 90 && frame <= 93) {
            GameEngine.frameSprite.drawSubFrame(g, frame % 90, sub, x, y, anchor, offsetX, offsetY);
        } else {
            // Entries are 5 bytes. The frame index is byte 0 plus the top two bits of byte 4
            // shifted into bits 8 and 9: byte 0 = 0x10 with byte 4 = 0x40 gives 272.
            int i = frameAnimStarts[frame] + sub;
            i *= 5;
            int entryFrame = animData[i] & 0xff;
            entryFrame |= (animData[i + 4] & 0xc0) << 2;
            // Bytes 2 and 3 are signed offsets that the flip bits mirror. With no flip, byte 2 = 5
            // and offsetX 0, dx is -5 and the composite is drawn 5 pixels right of x. Bit 1 set
            // draws it 5 pixels left instead.
            int dx = (anchor & 1) != 0 ? (animData[i + 2] + offsetX) : (offsetX - animData[i + 2]);
            int dy = (anchor & 2) != 0 ? (animData[i + 3] + offsetY) : (offsetY - animData[i + 3]);
            // The entry's own flip nibble is XORed with the caller's, so a flipped entry inside a
            // flipped animation is drawn unflipped.
            drawFrameStack(g, entryFrame, x - dx, y - dy, anchor ^ (animData[i + 4] & 0xf), dx, dy);
        }
    }

    /**
     * Copies the image's pixels into a new array of its full size and passes them to drawPixels
     * with the caller's target size.
     */
    void drawImage(Graphics g, int frame, int cacheKey, BitmapImage img, int x, int y, int width, int height, int anchor, int flip, int alpha, int rotation, boolean smooth) {
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        int[] pixels = new int[imgW * imgH];
        img.getPixels(pixels, 0, imgW, 0, 0, imgW, imgH);
        drawPixels(g, frame, cacheKey, pixels, imgW, imgH, x, y, width, height, anchor, flip, alpha, rotation, smooth);
    }

    /**
     * With rotation 0, scales by nearest neighbour, honouring flip bits 1 (horizontal) and 2
     * (vertical). Otherwise rotates and fades. In level type 4 results may be cached per frame, keyed
     * by cacheKey and flip; cacheKey -1 turns caching off.
     */
    void drawPixels(Graphics g, int frame, int cacheKey, int[] pixels, int srcW, int srcH, int x, int y, int width, int height, int anchor, int flip, int alpha, int rotation, boolean smooth) {
        if (rotation == 0) {
            // A cached result is reused only in level type 4, and only when both the key and the
            // flip match what was stored for this frame.
            if (GameEngine.levelIndex < 9 && GameEngine.levelTypes[GameEngine.levelIndex] == 4 && cacheKey != -1
                    && cachedPixelKeys[frame] == cacheKey && cachedFlags[frame] == flip && cachedPixels[frame] != null) {
                g.drawImage(BitmapImage.createFromPixels(cachedPixels[frame], width, height, true), x, y, 0);
            } else {
                int[] scaled = new int[width * height];
                int srcIdx = 0;
                // A vertical flip writes rows bottom-up: output starts at the last row and steps
                // back one width per source row.
                int dstOff = (flip & 2) == 0 ? 0 : (height - 1) * width;
                int step = (flip & 2) == 0 ? width : -width;
                int srcStep = 0;
                // source column for every destination column
                for (int i = 0; i < width; ++i) {
                    if ((flip & 1) == 0) {
                        rowIndexTable[i] = srcIdx;
                    } else {
                        rowIndexTable[width - i - 1] = srcIdx;
                    }
                    // This column mapping works by error accumulation. srcW 4 into width 8 gives
                    // source columns 0,0,1,1,2,2,3,3, and a horizontal flip stores them right to
                    // left.
                    srcStep += srcW;
                    while (srcStep >= width) {
                        srcStep -= width;
                        ++srcIdx;
                    }
                }
                // Rows use the same accumulation, with srcRow advancing in whole source rows of
                // srcW.
                int yStep = 0;
                int srcRow = 0;
                for (int j = 0; j < height; ++j) {
                    for (int i = 0; i < width; ++i) {
                        scaled[dstOff + i] = pixels[rowIndexTable[i] + srcRow];
                    }
                    yStep += srcH;
                    while (yStep >= height) {
                        yStep -= height;
                        srcRow += srcW;
                    }
                    dstOff += step;
                }
                g.drawImage(BitmapImage.createFromPixels(scaled, width, height, true), x, y, 0);
                // In level type 4 every result is stored for its frame, even with key -1, which
                // never matches later. The cache arrays are allocated by loadFrames only if that
                // level type was active when the sheet loaded.
                if (GameEngine.levelIndex < 9 && GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
                    cachedPixelKeys[frame] = cacheKey;
                    cachedFlags[frame] = flip;
                    cachedPixels[frame] = scaled;
                }
            }
        } else if (alpha != 0) {
            int absW;
            // A negative size means the box extends left or up, so the size is made positive and
            // the origin moved.
            if (width < 0) {
                absW = -width;
                x += width;
            } else {
                absW = width;
            }
            int absH;
            if (height < 0) {
                absH = -height;
                y += height;
            } else {
                absH = height;
            }
            int cosTheta;
            int sinTheta;
            int transformedHeight;
            int transformedWidth;
            // The angle values are 8.8 fixed point. The three far corners of the w×h box are
            // rotated, and the bounding box over them and the origin, shifted back by 8 bits,
            // gives the output size.
            if (rotation != 0) {
                sinTheta = GameEngine.complementAngle(rotation);
                cosTheta = GameEngine.lookupAngle(rotation);
                int u1 = absH * cosTheta;
                int v1 = absH * sinTheta;
                int u2 = absW * sinTheta + absH * cosTheta;
                int v2 = absH * sinTheta - absW * cosTheta;
                int u3 = absW * sinTheta;
                int v3 = -absW * cosTheta;
                int u0 = Math.min(0, Math.min(u1, Math.min(u2, u3)));
                int v0 = Math.min(0, Math.min(v1, Math.min(v2, v3)));
                int u = Math.max(0, Math.max(u1, Math.max(u2, u3)));
                transformedHeight = Math.max(0, Math.max(v1, Math.max(v2, v3))) - v0 >> 8;
                transformedWidth = u - u0 >> 8;
            } else {
                cosTheta = 0;
                sinTheta = 0;
                transformedHeight = absH;
                transformedWidth = absW;
            }
            if (GameEngine.levelIndex < 9 && GameEngine.levelTypes[GameEngine.levelIndex] == 4 && rotation == 0 && cacheKey != -1
                    && cachedPixels != null && cachedPixelKeys != null && cachedFlags != null && cachedPixels[frame] != null
                    && cachedPixelKeys[frame] == cacheKey && cachedFlags[frame] == flip) {
                g.drawRGB(cachedPixels[frame], 0, transformedWidth, x, y, transformedWidth, transformedHeight, true);
            } else {
                // 255 is turned into 254, the value fadeAlpha treats as unchanged, so a full-alpha
                // draw keeps each pixel's own alpha.
                if (alpha == 255) {
                    alpha = 254;
                }
                int halfOutW = transformedWidth >> 1;
                int halfOutH = transformedHeight >> 1;
                int halfW = absW >> 1;
                int halfH = absH >> 1;
                int offsetX;
                int flipX;
                // Anchor 1 centres: x moves left by half the output width, the pivot becomes half
                // the source width, and flipX shifts rotated points back into the output. Anchors
                // 2, 8 and 0x20 do the same for vertical centre, right and bottom.
                if ((anchor & 1) != 0) {
                    x -= halfOutW;
                    offsetX = halfW;
                    flipX = halfOutW;
                } else {
                    offsetX = 0;
                    flipX = 0;
                }
                int offsetY;
                int flipY;
                if ((anchor & 2) != 0) {
                    y -= halfOutH;
                    offsetY = halfH;
                    flipY = halfOutH;
                } else {
                    offsetY = 0;
                    flipY = 0;
                }
                if ((anchor & 8) != 0) {
                    x -= transformedWidth;
                    offsetX += absW;
                    flipX += transformedWidth;
                }
                if ((anchor & 0x20) != 0) {
                    offsetY += absH;
                    y -= transformedHeight;
                    flipY += transformedHeight;
                }
                // The rotation cache is keyed only by angle. Any frame drawn at the same angle
                // while it is held reuses the stored output.
                if (rotation != 0 && cachedPixelKeys != null && cachedPixelKeys[0] == rotation && cachedPixels != null) {
                    g.drawImage(BitmapImage.createFromPixels(cachedPixels[0], transformedWidth, transformedHeight, true), x, y, 0);
                } else {
                    // Destination pixels per source pixel in 8.8. absW 60 with srcW 40 gives 384,
                    // so source columns cover blocks 1, 2, 1, 2 … wide and add up to 60.
                    int xStep = (absW << 8) / srcW;
                    int yStep = (absH << 8) / srcH;
                    int outSize = transformedWidth * transformedHeight;
                    int[] dstPixels = new int[outSize];
                    // The mapping runs forward: each source pixel, faded by fadeAlpha, fills a
                    // regionWidth × regionHeight block of the output, so every output pixel of an
                    // enlarged unrotated image is covered.
                    if (!smooth) {
                        int yAccum = 0;
                        int srcPixel01 = 0;
                        int cosRow = 0;
                        int srcPixel10 = 0;
                        int sinRow = 0;
                        int y0 = 0;
                        int srcPixel11 = 0;
                        int srcY = 0;
                        while (srcY < srcH) {
                            int rowStart = srcY * srcW;
                            int regionHeight = (yAccum + yStep >> 8) - (yAccum >> 8);
                            int srcX = 0;
                            int dstX = 0;
                            int xAccum = 0;
                            while (srcX < srcW) {
                                int color00 = fadeAlpha(pixels[srcX + rowStart], alpha);
                                if (smooth) {
                                    if (srcX + 1 + (rowStart + srcW) < pixels.length) {
                                        srcPixel10 = fadeAlpha(pixels[srcX + 1 + rowStart], alpha);
                                        srcPixel01 = fadeAlpha(pixels[rowStart + srcW + srcX], alpha);
                                        srcPixel11 = fadeAlpha(pixels[srcX + 1 + (rowStart + srcW)], alpha);
                                    } else {
                                        srcPixel11 = color00;
                                        srcPixel01 = color00;
                                        srcPixel10 = color00;
                                    }
                                }
                                int regionWidth = (xAccum + xStep >> 8) - (xAccum >> 8);
                                for (int dy = 0; dy < regionHeight; dy++) {
                                    int row;
                                    // When rotating, each block pixel is rotated around the pivot
                                    // (offsetX, offsetY) and moved by flipX and flipY into the
                                    // output.
                                    if (rotation != 0) {
                                        row = y0 + dy - offsetY;
                                        sinRow = row * sinTheta;
                                        cosRow = row * cosTheta;
                                    } else {
                                        row = (y0 + dy) * transformedWidth;
                                    }
                                    for (int dx = 0; dx < regionWidth; dx++) {
                                        int dstColor;
                                        if (smooth) {
                                            dstColor = blendColors(dx, dy, regionWidth, regionHeight, color00, srcPixel10, srcPixel01, srcPixel11);
                                        } else {
                                            dstColor = color00;
                                        }
                                        int dest;
                                        int dyPos;
                                        if (rotation != 0) {
                                            int cx = dstX + dx - offsetX;
                                            dest = (cx * sinTheta + cosRow >> 8) + flipX;
                                            dyPos = ((sinRow - cx * cosTheta >> 8) + flipY) * transformedWidth;
                                            while (dest > transformedWidth) {
                                                dest -= transformedWidth;
                                                dyPos++;
                                            }
                                            while (dest < 0) {
                                                dest += transformedWidth;
                                                dyPos--;
                                            }
                                            // Rotated positions that fall outside the output array
                                            // are dropped.
                                            if (dest + dyPos < 0 || dest + dyPos + 1 >= outSize) {
                                                continue;
                                            }
                                            dstPixels[dest + dyPos + 1] = dstColor;
                                        } else {
                                            dest = dstX + dx;
                                            dyPos = row;
                                        }
                                        dstPixels[dyPos + dest] = dstColor;
                                    }
                                }
                                srcX++;
                                dstX += regionWidth;
                                xAccum += xStep;
                            }
                            srcY++;
                            y0 = regionHeight + y0;
                            yAccum += yStep;
                        }
                    }
                    g.drawRGB(dstPixels, 0, transformedWidth, x, y, transformedWidth, transformedHeight, true);
                    // In level type 4 an unrotated result with a real key is kept for this frame.
                    if (GameEngine.levelIndex < 9 && GameEngine.levelTypes[GameEngine.levelIndex] == 4 && rotation == 0 && cacheKey != -1
                            && cachedPixels != null && cachedPixelKeys != null && cachedFlags != null) {
                        cachedPixelKeys[frame] = cacheKey;
                        cachedFlags[frame] = flip;
                        cachedPixels[frame] = dstPixels;
                    }
                    // The rotation cache shares cachedPixels and cachedPixelKeys with the
                    // per-frame cache. A new angle replaces both with one-entry arrays holding
                    // this output, and cachedFlags is left as it was.
                    if (rotation != 0) {
                        if (cachedPixelKeys != null && cachedPixelKeys[0] != rotation) {
                            cachedPixels = null;
                            cachedPixelKeys = null;
                        }
                        if (cachedPixels == null) {
                            cachedPixels = new int[1][];
                            cachedPixelKeys = new int[1];
                            cachedPixels[0] = dstPixels;
                            cachedPixelKeys[0] = rotation;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the current text range, or the whole string, with no character cap.
     */
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawStringAt(g, text, x, y, -1, anchor);
    }

    /**
     * Draws one line range glyph by glyph. Anchor bits 1, 2, 8 and 32 first measure the range
     * through measureLines so it can be centred or aligned right or bottom. '^' moves down one row
     * and back to x. '{' and '}' switch currentPalette between 1 and 0, and the switch lasts after
     * the call.
     */
    void drawStringAt(Graphics g, String text, int x, int y, int alphaLimit, int anchor) {
        if ((anchor & 0x2b) != 0) {
            measureLines(text);
            if ((anchor & 8) != 0) {
                x -= maxLineWidth;
            } else if ((anchor & 1) != 0) {
                x -= maxLineWidth >> 1;
            }
            if ((anchor & 32) != 0) {
                y -= textHeight;
            } else if ((anchor & 2) != 0) {
                y -= textHeight >> 1;
            }
        }

        // The cap works only when a range end is set: range 10..40 with alphaLimit 25 draws
        // characters 10 to 24. The static textRangeEnd is overwritten.
        if (alphaLimit > 0 && textRangeEnd > alphaLimit) {
            textRangeEnd = alphaLimit;
        }

        int start = (textRangeStart >= 0) ? textRangeStart : 0;
        int end = (textRangeEnd >= 0) ? textRangeEnd : text.length();
        int drawX = x;

        while (start < end) {
            int ch = text.charAt(start);
            ch = ch&0xffff;
            if (ch == 32) {
                drawX += letterSpacing + (charWidthOverride != -1 ? charWidthOverride : getGlyphWidth(0));
                start++;
                continue;
            }

            if (ch == 94) {
                y += lineSpacing + glyphHeight;
                drawX = x;
                start++;
                continue;
            }

            if (ch == 123) {
                currentPalette = 1;
                highlightOn = true;
                start++;
                continue;
            }

            if (ch == 125) {
                currentPalette = 0;
                highlightOn = false;
                start++;
                continue;
            }

            int frame = mapCharCode(ch);
            if (frame > subFrameCounts.length) {
                frame = 31;
            }

            // With a fixed cell, the glyph is centred in it. Cell 20 and glyph 12 shift it by 4,
            // and the advance that follows is letterSpacing + 16, so each glyph takes
            // letterSpacing + 20 in all.
            if (charWidthOverride != -1) {
                int width = getGlyphWidth(frame);
                drawX += (charWidthOverride - width) / 2;
            }

            // Each glyph is a composite frame drawn unflipped through drawFrameStack.
            drawFrameStack(g, frame, drawX, y, 0, 0, 0);

            int glyphW;
            if (charWidthOverride != -1) {
                int actualW = getGlyphWidth(frame);
                int face = charWidthOverride - (charWidthOverride - actualW) / 2;
                glyphW = letterSpacing + face + getGlyphAdvance(frame);
            } else {
                glyphW = letterSpacing + getGlyphWidth(frame) + getGlyphAdvance(frame);
            }

            drawX += glyphW;
            start++;
        }
    }

    /**
     * Measures the current text range without drawing and leaves the widest line in maxLineWidth
     * and the height in textHeight. Height starts at getBaseHeight(0) and grows by one stride per
     * '^'. Braces take no width.
     */
    void measureLines(String text) {
        maxLineWidth = 0;
        textHeight = getBaseHeight(0);
        int start = (textRangeStart >= 0) ? textRangeStart : 0;
        int end = (textRangeEnd >= 0) ? textRangeEnd : text.length();
        int lineW = 0;
        while (start < end) {
            int ch = text.charAt(start);
            ch = ch&0xffff;
            if (ch == 32) {
                lineW += letterSpacing + (charWidthOverride != -1 ? charWidthOverride : getGlyphWidth(0));
                start++;
                continue;
            }
            if (ch == 94) {
                if (lineW > maxLineWidth) {
                    maxLineWidth = lineW;
                }
                textHeight += lineSpacing + glyphHeight;
                lineW = 0;
                start++;
                continue;
            }
            if (ch == 123 || ch == 125) {
                start++;
                continue;
            }
            int frame = mapCharCode(ch);
            if (frame > subFrameCounts.length) {
                frame = 31;
            }
            int glyphW = letterSpacing + (charWidthOverride != -1 ? charWidthOverride : getGlyphWidth(frame));
            int advance = getGlyphAdvance(frame);
            lineW += glyphW + advance;
            start++;
        }
        if (lineW > maxLineWidth) {
            maxLineWidth = lineW;
        }
    }

    /**
     * Parses the sheet starting at offset. Each flag bit enables a section in a fixed order:
     * frames (1), composites (0x100), animations (0x10000), palettes and pixels (0x1000000),
     * embedded image (0x20000000). All counts and sizes are little-endian. Any exception, such as
     * data ending early, stops parsing and leaves the fields read so far.
     */
    void loadFrames(byte[] data, int offset) {
        try {
            // format version, not used
            offset += 2;
            // The 32-bit flags are built byte by byte, low byte first.
            int flagBits = data[offset++] & 0xff;
            flagBits += (data[offset++] & 0xff) << 8;
            flagBits += (data[offset++] & 0xff) << 16;
            this.flags = flagBits + ((data[offset++] & 0xff) << 24);
            if ((this.flags & 1) != 0) {
                int lo = data[offset++] & 0xff;
                this.frameCount = ((data[offset++] & 0xff) << 8) + lo;
                if (this.frameCount > 0) {
                    // The per-frame scale cache exists only for sprites loaded while a level of type 4 is
                    // active.
                    if (GameEngine.levelIndex < 9 && GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
                        this.cachedPixels = new int[this.frameCount][];
                        this.cachedPixelKeys = new int[this.frameCount];
                        this.cachedFlags = new int[this.frameCount];
                    }
                    if ((this.flags & 0x22) != 0) {
                        this.frameOffsetX = new byte[this.frameCount];
                        this.frameOffsetY = new byte[this.frameCount];
                    }
                    this.frameWidths = new short[this.frameCount];
                    this.frameHeights = new short[this.frameCount];
                    this.frameTypes = new byte[this.frameCount];
                    for (int k = 0; k < this.frameCount; k++) {
                        // A leading 255 marks an outlined rectangle and 254 a filled one, each
                        // followed by 4-byte ARGB. Any other byte marks a bitmap and is consumed.
                        if ((data[offset] & 0xff) == 255) {
                            offset++;
                            this.frameTypes[k] = 1;
                            if (this.frameColors == null) {
                                this.frameColors = new int[this.frameCount];
                            }
                            int color = data[offset++] & 0xff;
                            color += (data[offset++] & 0xff) << 8;
                            color += (data[offset++] & 0xff) << 16;
                            this.frameColors[k] = color + ((data[offset++] & 0xff) << 24);
                        } else if ((data[offset] & 0xff) == 254) {
                            offset++;
                            this.frameTypes[k] = 2;
                            if (this.frameColors == null) {
                                this.frameColors = new int[this.frameCount];
                            }
                            int color = data[offset++] & 0xff;
                            color += (data[offset++] & 0xff) << 8;
                            color += (data[offset++] & 0xff) << 16;
                            this.frameColors[k] = color + ((data[offset++] & 0xff) << 24);
                        } else {
                            offset++;
                            this.frameTypes[k] = 0;
                            // Bitmap frames carry signed x and y offset bytes only under flag 2.
                            if ((this.flags & 2) != 0) {
                                this.frameOffsetX[k] = data[offset++];
                                this.frameOffsetY[k] = data[offset++];
                            }
                        }
                        // Flag 0x10 widens frame sizes to 16 bits; otherwise they are single
                        // unsigned bytes.
                        if ((this.flags & 0x10) != 0) {
                            int w = data[offset++] & 0xff;
                            this.frameWidths[k] = (short)(w + ((data[offset++] & 0xff) << 8));
                            int h = data[offset++] & 0xff;
                            this.frameHeights[k] = (short)(((data[offset++] & 0xff) << 8) + h);
                        } else {
                            this.frameWidths[k] = (short)(data[offset++] & 0xff);
                            this.frameHeights[k] = (short)(data[offset++] & 0xff);
                        }
                    }
                }
            }
            if ((this.flags & 0x100) != 0) {
                int lo = data[offset++] & 0xff;
                int attrCount = lo + ((data[offset++] & 0xff) << 8);
                if (attrCount > 0) {
                    this.subFrameAttrs = new short[attrCount << 2];
                    for (int k = 0; k < attrCount; k++) {
                        // Part records: frame byte, x and y as signed bytes or 16-bit values under
                        // 0x400, then the flags byte.
                        this.subFrameAttrs[k * 4] = data[offset++];
                        if ((this.flags & 0x400) != 0) {
                            int sx = data[offset++] & 0xff;
                            this.subFrameAttrs[k * 4 + 1] = (short)(((data[offset++] & 0xff) << 8) + sx);
                            int sy = data[offset++] & 0xff;
                            this.subFrameAttrs[k * 4 + 2] = (short)(((data[offset++] & 0xff) << 8) + sy);
                        } else {
                            this.subFrameAttrs[k * 4 + 1] = data[offset++];
                            this.subFrameAttrs[k * 4 + 2] = data[offset++];
                        }
                        this.subFrameAttrs[k * 4 + 3] = data[offset++];
                    }
                }
                lo = data[offset++] & 0xff;
                int rectCount = lo + ((data[offset++] & 0xff) << 8);
                if (rectCount > 0) {
                    if ((this.flags & 0x400) != 0) {
                        // Rectangles are copied raw: 8 bytes each under 0x400, otherwise 4.
                        this.subFrameData = new byte[(rectCount << 2) * 2];
                        System.arraycopy(data, offset, this.subFrameData, 0, this.subFrameData.length);
                        offset += this.subFrameData.length;
                    } else {
                        this.subFrameData = new byte[rectCount << 2];
                        System.arraycopy(data, offset, this.subFrameData, 0, this.subFrameData.length);
                        offset += this.subFrameData.length;
                    }
                }
                lo = data[offset++] & 0xff;
                int count = lo + ((data[offset++] & 0xff) << 8);
                if (count > 0) {
                    this.subFrameCounts = new byte[count];
                    this.subFrameStarts = new short[count];
                    this.subFrameOffsets = new short[count + 1];
                    this.subFrameOffsets[0] = 0;
                    short rectOffset = 0;
                    // Each composite record is 5 bytes: part count, a skipped byte, a 16-bit
                    // first-part index and a rectangle count. The running sum fills
                    // subFrameOffsets, so counts 3 and 2 give offsets 0, 3, 5.
                    for (int k = 0; k < count; k++) {
                        this.subFrameCounts[k] = data[offset];
                        offset += 2;
                        int start = data[offset++] & 0xff;
                        this.subFrameStarts[k] = (short)(start + ((data[offset++] & 0xff) << 8));
                        rectOffset += data[offset++];
                        this.subFrameOffsets[k + 1] = rectOffset;
                    }
                }
            }
            if ((this.flags & 0x10000) != 0) {
                int lo = data[offset++] & 0xff;
                int animFrameCount = lo + ((data[offset++] & 0xff) << 8);
                if (animFrameCount > 0) {
                    // Animation entries are copied raw, 5 bytes each, in the layout drawSubFrame
                    // decodes.
                    this.animData = new byte[animFrameCount * 5];
                    System.arraycopy(data, offset, this.animData, 0, this.animData.length);
                    offset += this.animData.length;
                }
                lo = data[offset++] & 0xff;
                int animCount = lo + ((data[offset++] & 0xff) << 8);
                if (animCount > 0) {
                    this.frameExtras = new byte[animCount];
                    this.frameAnimStarts = new short[animCount];
                    // Each animation record is 4 bytes: extra byte, skipped byte, 16-bit
                    // first-entry index.
                    for (int k = 0; k < animCount; k++) {
                        this.frameExtras[k] = data[offset];
                        offset += 2;
                        int start = data[offset++] & 0xff;
                        this.frameAnimStarts[k] = (short)(start + ((data[offset++] & 0xff) << 8));
                    }
                }
            }
            if ((this.flags & 0x1000000) != 0) {
                int lo = data[offset++] & 0xff;
                short paletteFormat = (short)(lo + ((data[offset++] & 0xff) << 8));
                this.paletteCount = data[offset++] & 0xff;
                int colorCount = data[offset++] & 0xff;
                // A colour count byte of 0 means 256 colours.
                if (colorCount == 0) {
                    colorCount = 256;
                }
                this.paletteTable = new int[this.paletteCount][];
                for (int j = 0; j < this.paletteCount; ++j) {
                    this.paletteTable[j] = new int[colorCount];
                    // Only format 21781 fills the tables; with any other format every entry stays
                    // 0.
                    if (paletteFormat == 21781) {
                        // ARGB 1555 entries
                        for (int k = 0; k < colorCount; ++k) {
                            int packedLo = data[offset++] & 0xff;
                            int packed = packedLo + ((data[offset++] & 0xff) << 8);
                            int rgb = 0xFF000000;
                            // A clear top bit gives alpha 0 and marks the sheet as having alpha.
                            if ((packed & 0x8000) != 32768) {
                                hasAlpha = true;
                                rgb = 0;
                            }
                            // The 5-bit fields move to the top of each 8-bit channel: blue << 3,
                            // green << 6, red << 9. Packed 0xFFFF gives 0xFFF8F8F8.
                            this.paletteTable[j][k] = (packed & 0x1f) << 3 | (rgb | (packed & 0x7c00) << 9 | (packed & 0x3e0) << 6);
                        }
                        this.transparentColor = 16253176;
                    }
                }
                lo = data[offset++] & 0xff;
                this.compressionType = (short)(((data[offset++] & 0xff) << 8) + lo);
                if (this.compressionType == 25840) {
                    // bitShift becomes the number of bits needed for colorCount - 1, and bitMask
                    // covers them. 16 colours give shift 4 and mask 15, so byte 0x35 paints colour
                    // 5 four times.
                    int val = colorCount - 1;
                    this.bitMask = 1;
                    this.bitShift = 0;
                    while (val != 0) {
                        val >>= 1;
                        this.bitMask <<= 1;
                        this.bitShift++;
                    }
                    this.bitMask--;
                }
                // Two passes: the first walks the length-prefixed chunks to sum sizes and record
                // offsets, and the second copies every chunk into one buffer of that total.
                if (this.frameCount > 0) {
                    this.pixelOffsets = new int[this.frameCount];
                    int scan = offset;
                    int total = 0;
                    for (int k = 0; k < this.frameCount; k++) {
                        int size = (data[scan] & 0xff) + ((data[scan + 1] & 0xff) << 8);
                        this.pixelOffsets[k] = total;
                        total += size;
                        scan += 2 + size;
                    }
                    this.pixelData = new byte[total];
                    for (int k = 0; k < this.frameCount; k++) {
                        int sizeLo = data[offset++] & 0xff;
                        int size = sizeLo + ((data[offset++] & 0xff) << 8);
                        System.arraycopy(data, offset, this.pixelData, this.pixelOffsets[k], size);
                        offset += size;
                    }
                }
            }
            // The embedded image bytes are followed by paletteCount palette records, copied as
            // they stand.
            if ((this.flags & 0x20000000) != 0) {
                int lo = data[offset++] & 0xff;
                int size = lo + ((data[offset++] & 0xff) << 8);
                this.pixelData = new byte[size];
                System.arraycopy(data, offset, this.pixelData, 0, size);
                offset += size;
                this.paletteCount = data[offset++] & 0xff;
                this.paletteColors = data[offset++] & 0xff;
                if (this.paletteColors == 0) {
                    this.paletteColors = 256;
                }
                // Each palette record is paletteColors * 3 + 4 bytes followed by paletteColors + 4
                // bytes. paletteColors 16 gives 72 bytes per palette.
                int paletteSize = this.paletteColors * 3 + 4 + this.paletteColors + 4;
                this.paletteRecords = new byte[this.paletteCount * paletteSize];
                System.arraycopy(data, offset, this.paletteRecords, 0, this.paletteCount * paletteSize);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Writes part index of frame into sizeOut as left, top, right, bottom. A nested composite
     * (flag 0x10) is measured as its whole union box at the origin instead of by its own frame
     * size.
     */
    void computeQuad(int[] sizeOut, int frame, int index) {
        int i = subFrameStarts[frame] + index;
        i <<= 2;
        int subFlags = subFrameAttrs[i + 3] & 0xff;
        int subFrame = subFrameAttrs[i] & 0xff;
        subFrame |= (subFlags & 0xc0) << 2;
        if ((subFlags & 0x10) != 0) {
            computeBounds(sizeOut, subFrame, -1, 0, 0, 0);
        } else {
            sizeOut[0] = getSubFrameX(frame, index);
            sizeOut[1] = getSubFrameY(frame, index);
            sizeOut[2] = sizeOut[0] + getSubFrameWidth(frame, index);
            sizeOut[3] = sizeOut[1] + getSubFrameHeight(frame, index);
        }
    }

    /**
     * Writes a box as left, top, right, bottom. module >= 0 picks one stored rectangle of frame,
     * and an index past the frame's list gives an all-zero box. module -1 takes the union of all
     * parts. The box is mirrored by the flip bits and moved by -x, -y: rectangle x 2, w 10 at x 0
     * spans 2..12, or -12..-2 with flip bit 1.
     */
    void computeBounds(int[] boundsOut, int frame, int module, int flip, int x, int y) {
        if (module != -1) {
            int rect = subFrameOffsets[frame] + module;
            if (subFrameOffsets[frame + 1] <= rect) {
                boundsOut[3] = 0;
                boundsOut[2] = 0;
                boundsOut[1] = 0;
                boundsOut[0] = 0;
                return;
            }
            short subX;
            short subY;
            int subW;
            int subH;
            if ((flags & 0x400) != 0) {
                int off = rect << 3;
                subX = (short)((subFrameData[off++] & 0xff) | ((subFrameData[off++] & 0xff) << 8));
                subY = (short)((subFrameData[off++] & 0xff) | ((subFrameData[off++] & 0xff) << 8));
                subW = (subFrameData[off++] & 0xff) + ((subFrameData[off++] & 0xff) << 8);
                subH = (subFrameData[off++] & 0xff) + ((subFrameData[off++] & 0xff) << 8);
            } else {
                int off = rect << 2;
                subX = subFrameData[off++];
                subY = subFrameData[off++];
                subW = subFrameData[off++] & 0xff;
                subH = subFrameData[off++] & 0xff;
            }
            int top = (flip & 2) != 0 ? subY + subH + y : y - subY;
            boundsOut[0] = -((flip & 1) != 0 ? subX + subW + x : x - subX);
            boundsOut[1] = -top;
            boundsOut[2] = subW + boundsOut[0];
            boundsOut[3] = subH + boundsOut[1];
        } else {
            // The union starts from a zero box at the origin, so the origin always lies inside.
            // Parts spanning 2..12 and -3..4 give -3..12.
            int maxWidth = 0;
            int count = subFrameCounts[frame] & 0xff;
            int minX = 0;
            int maxHeight = 0;
            int minY = 0;
            for (int idx = 0; idx < count; idx++) {
                computeQuad(boundsOut, frame, idx);
                if (boundsOut[0] < minX) {
                    maxWidth = maxWidth + minX - boundsOut[0];
                    minX = boundsOut[0];
                }
                if (boundsOut[1] < minY) {
                    maxHeight = maxHeight + minY - boundsOut[1];
                    minY = boundsOut[1];
                }
                if (boundsOut[2] > minX + maxWidth) {
                    maxWidth = boundsOut[2] - minX;
                }
                if (boundsOut[3] > minY + maxHeight) {
                    maxHeight = boundsOut[3] - minY;
                }
            }
            int top = (flip & 2) != 0 ? minY + maxHeight + y : y - minY;
            boundsOut[0] = -((flip & 1) != 0 ? minX + maxWidth + x : x - minX);
            boundsOut[1] = -top;
            boundsOut[2] = maxWidth + boundsOut[0];
            boundsOut[3] = maxHeight + boundsOut[1];
        }
        // Outside level type 4 the box is scaled by the percent scale, matching drawTiled.
        if (GameEngine.levelIndex < 9 && GameEngine.levelTypes[GameEngine.levelIndex] != 4 && (this.scaleX != 100 || this.scaleY != 100)) {
            boundsOut[0] = boundsOut[0] * this.scaleX / 100;
            boundsOut[1] = boundsOut[1] * this.scaleY / 100;
            boundsOut[2] = boundsOut[2] * this.scaleX / 100;
            boundsOut[3] = boundsOut[3] * this.scaleY / 100;
        }
    }

    /**
     * Decodes an animation entry as drawSubFrame does and returns the bounds of its frame, or of
     * one rectangle of it, with the entry's offset and flip combined with the caller's.
     */
    void computeTransform(int[] boundsOut, int anim, int animFrame, int module, int flip, int x, int y) {
        int idx = frameAnimStarts[anim] + animFrame;
        int off = idx * 5;
        int frame = (animData[off] & 0xff) | ((animData[off + 4] & 0xc0) << 2);
        int dx = (flip & 1) != 0 ? (animData[off + 2] + x) : (x - animData[off + 2]);
        int dy = (flip & 2) != 0 ? (animData[off + 3] + y) : (y - animData[off + 3]);
        int anchor = flip ^ (animData[off + 4] & 0xf);
        computeBounds(boundsOut, frame, module, anchor, dx, dy);
    }

    /**
     * Drops raw pixels. Afterwards decodePixels returns null, so only frames already held as
     * images can still be drawn. 0x20000000 sheets also lose their palette records, which
     * buildPalette needs.
     */
    void releasePixels() {
        this.pixelData = null;
        this.pixelOffsets = null;
        if ((this.flags & 0x20000000) != 0) {
            this.paletteRecords = null;
        }
    }

    int lineHeight() {
        return lineSpacing + glyphHeight;
    }

    /**
     * Returns the number of lines that line wraps into at width offset, using mode 3.
     */
    int measureLineWidth(String line, int offset) {
        return drawWrappedText(null, line, 0, 0, offset, -1, -1, 20, 3);
    }

    /**
     * Builds the images for palette target over frames from..last (last = -1 means the last
     * frame), with per-sprite alpha rules. currentPalette is switched because decodePixels reads
     * it, and restored afterwards.
     */
    void buildPaletteFrames(int target, int from, int last) {
        int to = (last == -1) ? frameCount - 1 : last;
        if (paletteCache == null) {
            paletteCache = new BitmapImage[paletteCount][];
        }
        if (paletteCache[target] == null) {
            paletteCache[target] = new BitmapImage[frameCount];
        }
        int oldPal = currentPalette;
        currentPalette = target;
        for (int idx = from; idx <= to; idx++) {
            int w = frameWidths[idx] & 0xffff;
            int h = frameHeights[idx] & 0xffff;
            if (w <= 0 || h <= 0) {
                continue;
            }
            int[] px = decodePixels(idx, 0);
            if (px == null) {
                continue;
            }
            // For these sheets alpha becomes a quarter of r + g + b, ANDed with the existing
            // alpha: opaque white gives 765 >> 2 = 191, and black gives 0.
            if ((this == GameEngine.typeSprites[0] && idx < 36) || this == GameEngine.typeSprites[4] || (this == GameEngine.typeSprites[49] && idx < 27)) {
                for (int j = 0; j < w * h; j++) {
                    int gray = ((px[j] >> 16) & 0xff) + ((px[j] >> 8) & 0xff) + (px[j] & 0xff);
                    px[j] = ((gray >> 2) << 24 | 0xffffff) & px[j];
                }
            } else {
                // typeSprites[42] has its alpha ANDed with 0xA0.
                if (this == GameEngine.typeSprites[42]) {
                    for (int j = 0; j < w * h; j++) {
                        px[j] = 0xa0ffffff & px[j];
                    }
                } else {
                    // maskSprite alpha becomes 255 minus the channel average, ANDed with the
                    // existing alpha, so white turns fully transparent and black stays opaque.
                    if (this == GameEngine.maskSprite) {
                        for (int j = 0; j < w * h; j++) {
                            int r = ((px[j] >> 16) & 0xff);
                            int g = ((px[j] >> 8) & 0xff);
                            int b = (px[j] & 0xff);
                            int gray = r + g + b;
                            px[j] = ( (255 - (gray / 3) << 24) | 0xffffff )& px[j];
                        }
                    }
                }
            }
            // Images are always created with alpha, whatever hasAlpha says.
            paletteCache[target][idx] = BitmapImage.createFromPixels(px, w, h, true);
        }
        currentPalette = oldPal;
    }

    /**
     * Fills palette target of paletteCache. A src of 0 or more copies image references from
     * palette src, which must already be built. Otherwise each bitmap frame from..last is decoded
     * with the target palette. Frames that are not bitmaps, or have zero size, are left null.
     */
    void buildPalette(int target, int from, int last, int src) {
        int to = (last == -1) ? frameCount - 1 : last;
        if (paletteCache == null) {
            paletteCache = new BitmapImage[paletteCount][];
        }
        if ((flags & 0x1000000) != 0) {
            if (paletteCache[target] == null) {
                paletteCache[target] = new BitmapImage[frameCount];
            }
            if (src >= 0) {
                for (int idx = from; idx <= to; idx++) {
                    paletteCache[target][idx] = paletteCache[src][idx];
                }
            } else {
                int oldPal = currentPalette;
                currentPalette = target;
                for (int idx = from; idx <= to; idx++) {
                    int w = frameWidths[idx];
                    w &= 0xffff;
                    int h = frameHeights[idx];
                    h&=0xffff;
                    if (frameTypes[idx] != 0) {
                        continue;
                    }
                    if (w <= 0 || h <= 0) {
                        continue;
                    }
                    int[] px = decodePixels(idx, 0);
                    if (px == null) {
                        continue;
                    }
                    paletteCache[target][idx] = BitmapImage.createFromPixels(px, w, h, true);
                }
                currentPalette = oldPal;
            }
        }
        // The selected palette and alpha chunks are copied over the embedded image bytes at fixed
        // positions before decoding. 16 colours put 52 bytes at 41 and 20 bytes at 101. The bytes
        // keep the last palette written.
        if ((flags & 0x20000000) != 0) {
            if (paletteCache[target] == null) {
                paletteCache[target] = new BitmapImage[1];
            }
            // patch the palette chunks of the stored image with the selected palette
            int paletteChunkSize = this.paletteColors * 3 + 4, alphaChunkSize = this.paletteColors + 4;
            System.arraycopy(this.paletteRecords, (paletteChunkSize + alphaChunkSize) * target, this.pixelData, 41, paletteChunkSize);
            System.arraycopy(this.paletteRecords, (paletteChunkSize + alphaChunkSize) * target + paletteChunkSize, this.pixelData, paletteChunkSize + 41 + 8, alphaChunkSize);
            paletteCache[target][0] = BitmapImage.decodeBytes(this.pixelData, 0, this.pixelData.length);
        }
    }

    /**
     * Box of a frame at the origin, using its stored size; palette is not read.
     */
    void frameRect(int[] rectOut, int frame, int palette) {
        rectOut[0] = 0;
        rectOut[1] = 0;
        rectOut[2] = frameWidths[frame] & 0xffff;
        rectOut[3] = frameHeights[frame] & 0xffff;
    }

    /**
     * Height of the frame's union box (computeBounds with module -1).
     */
    int frameHeight(int frame) {
        int[] rect = new int[4];
        computeBounds(rect, frame, -1, 0, 0, 0);
        return rect[3] - rect[1];
    }

    void drawTiled(Graphics g, int frame, int module, int x, int y, int flip, int offsetX, int offsetY) {
        // + binds tighter than <<, so this is (first part + module) * 4, the start of the part's
        // 4-short record.
        int idx = subFrameStarts[frame] + module << 2;
        int anchor = subFrameAttrs[idx + 3] & 0xff;
        int f = (anchor & 0xc0) << 2;
        f |= subFrameAttrs[idx] & 0xff;
        int subX = subFrameAttrs[idx + 1];
        int subY = subFrameAttrs[idx + 2];
        // Outside level type 4 the part's offset is scaled by the percent scale, matching
        // computeBounds.
        if (GameEngine.levelIndex < 9 && GameEngine.levelTypes[GameEngine.levelIndex] != 4 && (this.scaleX != 100 || this.scaleY != 100)) {
            subX = subX * this.scaleX / 100;
            subY = subY * this.scaleY / 100;
        }
        // A horizontal flip mirrors the part's offset to the left of x, and a vertical flip
        // mirrors it above y.
        int dx = (flip & 1) != 0 ? x - subX : subX + x;
        int dy = (flip & 2) != 0 ? y - subY : subY + y;
        // Nested composites recurse with the combined flip. Plain frames are moved back by their
        // own size when flipped, so the mirrored frame covers the mirrored area.
        if ((anchor & 0x10) != 0) {
            drawFrameStack(g, f, dx, dy, flip ^ (anchor & 0xf), offsetX, offsetY);
        } else {
            int tileW = frameWidths[f] & 0xFFFF;
            int tileH = frameHeights[f] & 0xFFFF;
            if (GameEngine.levelIndex < 9 && GameEngine.levelTypes[GameEngine.levelIndex] != 4 && (this.scaleX != 100 || this.scaleY != 100)) {
                tileW = tileW * this.scaleX / 100;
                tileH = tileH * this.scaleY / 100;
            }
            if ((flip & 1) != 0) {
                dx -= tileW;
            }
            if ((flip & 2) != 0) {
                dy -= tileH;
            }
            // Frames up to 10 of typeSprites[21] are drawn into mapCanvas instead of g, positioned
            // with the accumulated offsets.
            if (this == GameEngine.typeSprites[21] && frame <= 10) {
                // draw into the tile buffer, split across neighbouring tiles
                int right = dx + frameWidths[f];
                int bottom = dy + frameHeights[f];
                if (dx < GameEngine.pixelX1 - offsetX && right > GameEngine.pixelX0 - offsetX && dy < GameEngine.pixelY1 - offsetY && bottom > GameEngine.pixelY0 - offsetY) {
                    // Tiles lying fully inside the view with a 16-pixel margin left and right and
                    // 24 top and bottom are skipped unless tileDirty is set.
                    boolean culled = dx >= GameEngine.pixelX0 - offsetX + 16 && right <= GameEngine.pixelX1 - offsetX - 16
                            && dy >= GameEngine.pixelY0 - offsetY + 24 && bottom <= GameEngine.pixelY1 - offsetY - 24;
                    if (!culled || GameEngine.tileDirty) {
                        // The sprite's box covers tile columns firstCol..lastCol and rows firstRow..lastRow. A box
                        // crossing a boundary is drawn again shifted by one tile width and/or
                        // height, diagonal included, under matching clips.
                        int firstCol = (dx + offsetX) / GameEngine.cacheWidth;
                        int lastCol = (right + offsetX) / GameEngine.cacheWidth;
                        int firstRow = (dy + offsetY) / GameEngine.cacheHeight;
                        int lastRow = (bottom + offsetY) / GameEngine.cacheHeight;
                        // sx and sy are the frame's position inside its first tile. A column or
                        // row before blockX0 or blockY0 moves them back one more tile.
                        int sx = dx - (GameEngine.cacheWidth * firstCol - offsetX);
                        int sy = dy - (GameEngine.cacheHeight * firstRow - offsetY);
                        if (firstCol < GameEngine.blockX0) {
                            sx -= GameEngine.cacheWidth;
                        }
                        if (firstRow < GameEngine.blockY0) {
                            sy -= GameEngine.cacheHeight;
                        }
                        GameEngine.mapCanvas.setClip((firstCol <= GameEngine.blockX0) ? GameEngine.offsetX0 : 0, (firstRow <= GameEngine.blockY0) ? GameEngine.offsetY0 : 0, (firstCol > GameEngine.blockX0) ? GameEngine.offsetX1 : GameEngine.cacheWidth, (firstRow > GameEngine.blockY0) ? GameEngine.offsetY1 : GameEngine.cacheHeight);
                        drawFrameSprite(GameEngine.mapCanvas, f, sx, sy, flip ^ (anchor & 0xf));
                        if (firstRow != lastRow && firstRow >= GameEngine.blockY0 && lastRow <= GameEngine.blockY1) {
                            GameEngine.mapCanvas.setClip((firstCol <= GameEngine.blockX0) ? GameEngine.offsetX0 : 0, 0, (firstCol > GameEngine.blockX0) ? GameEngine.offsetX1 : GameEngine.cacheWidth, GameEngine.offsetY1);
                            drawFrameSprite(GameEngine.mapCanvas, f, sx, sy - GameEngine.cacheHeight, flip ^ (anchor & 0xf));
                        }
                        if (firstCol != lastCol && firstCol >= GameEngine.blockX0 && lastCol <= GameEngine.blockX1) {
                            GameEngine.mapCanvas.setClip(0, (firstRow <= GameEngine.blockY0) ? GameEngine.offsetY0 : 0, GameEngine.offsetX1, (firstRow > GameEngine.blockY0) ? GameEngine.offsetY1 : GameEngine.cacheHeight);
                            drawFrameSprite(GameEngine.mapCanvas, f, sx - GameEngine.cacheWidth, sy, flip ^ (anchor & 0xf));
                            if (firstRow != lastRow && firstRow >= GameEngine.blockY0 && lastRow <= GameEngine.blockY1) {
                                GameEngine.mapCanvas.setClip(0, 0, GameEngine.offsetX1, GameEngine.offsetY1);
                                drawFrameSprite(GameEngine.mapCanvas, f, sx - GameEngine.cacheWidth, sy - GameEngine.cacheHeight, flip ^ (anchor & 0xf));
                            }
                        }
                        // Cleared after the first part that reaches here, so later parts go back
                        // to the cull test.
                        if (GameEngine.tileDirty) {
                            GameEngine.tileDirty = false;
                        }
                    }
                }
            } else {
                drawFrameSprite(g, f, dx, dy, flip ^ (anchor & 0xf));
            }
        }
    }

    /**
     * Wraps at the screen width and draws every line. Placement comes only from anchor.
     */
    void drawStringCentered(Graphics g, String text, int x, int y, int anchor) {
        drawWrappedText(g, text, x, y, Layout.screenWidth, -1, -1, anchor, 0);
    }

    /**
     * Wraps at width and draws every line.
     */
    void drawStringAligned(Graphics g, String text, int x, int y, int width, int anchor) {
        drawWrappedText(g, text, x, y, width, -1, -1, anchor, 0);
    }

    /**
     * Draws lineEnd lines from lineStart in mode 2, with alphaLimit as a character cap; the line
     * count it returns is dropped.
     */
    void drawStringFull(Graphics g, String text, int x, int y, int width, int lineStart, int lineEnd, int alphaLimit, int anchor) {
        int n = lineStart;
        drawWrappedText(g, text, x, y, width, n, lineEnd, alphaLimit, anchor, 2);
    }

    int getAlphaAt(int frame, int index) {
        // Byte 1 of the animation entry, unsigned.
        return animData[(frameAnimStarts[frame] + index) * 5 + 1] & 0xff;
    }

    /**
     * Part offsets as stored, without the percent scale that drawTiled applies.
     */
    int getSubFrameX(int frame, int index) {
        int idx = subFrameStarts[frame] + index << 2;
        return subFrameAttrs[idx + 1];
    }

    int getSubFrameY(int frame, int index) {
        int idx = subFrameStarts[frame] + index << 2;
        return subFrameAttrs[idx + 2];
    }

    /**
     * Width of the frame a part refers to, using the same 10-bit index drawTiled builds.
     * getGlyphWidth uses it with part 0.
     */
    int getSubFrameWidth(int frame, int index) {
        int idx = subFrameStarts[frame] + index << 2;
        int anchor = (subFrameAttrs[idx] & 0xff);
        anchor |= (subFrameAttrs[idx + 3] & 0xff & 0xc0) << 2;
        return frameWidths[anchor] & 0xffff;
    }

    int getSubFrameHeight(int frame, int index) {
        int idx = subFrameStarts[frame] + index << 2;
        int anchor = (subFrameAttrs[idx] & 0xff);
        anchor |= (subFrameAttrs[idx + 3] & 0xff & 0xc0) << 2;
        return frameHeights[anchor] & 0xffff;
    }

    /**
     * Decodes frame with currentPalette into the shared pixelBuffer and returns that buffer. It
     * returns null when pixels were released or the palette table is missing. An unknown
     * compression type leaves the buffer holding whatever was decoded before.
     */
    int[] decodePixels(int frame, int anchor) {
        if (this.pixelData == null || this.pixelOffsets == null) {
            return null;
        }
        int w = frameWidths[frame] & 0xffff;
        int h = frameHeights[frame] & 0xffff;
        int[] out = pixelBuffer;
        int[] paletteTable = this.paletteTable[currentPalette];

        if (paletteTable == null) {
            return null;
        }

        byte[] raw = this.pixelData;
        int rawOff = this.pixelOffsets[frame];

        int total = w * h;

        if (this.compressionType == 25840) {
            // run length in the high bits, palette index in the low bits
            int i = rawOff;
            int j = 0;
            // Each byte paints one colour repeat + 1 times, because the post-decrement test runs
            // once more than the value.
            while (j < total) {
                int idx = raw[i++] & 0xff;
                int color = paletteTable[this.bitMask & idx];
                int repeat = idx >> this.bitShift;
                while (repeat-- >= 0) {
                    out[j++] = color;
                }
            }
        } else if (this.compressionType == 10225) {
            // A byte above 127 repeats the next byte's colour b - 128 times: 0x83 0x05 paints
            // colour 5 three times. Other bytes are single colour indices.
            int i = rawOff;
            int j = 0;
            while (j < total) {
                int b = raw[i++] & 0xff;
                if (b > 127) {
                    int color = paletteTable[raw[i++] & 0xff];
                    int repeat = b - 128;
                    while (repeat-- > 0) {
                        out[j++] = color;
                    }
                } else {
                    out[j] = paletteTable[b];
                    j++;
                }
            }
        } else if (this.compressionType == 22258) {
            // Bytes above 127 start b - 128 literal indices; other bytes repeat the following
            // index b times, so 0x02 0x07 paints colour 7 twice.
            int i = rawOff;
            int j = 0;
            while (j < total) {
                int b = raw[i++] & 0xff;
                if (b > 127) {
                    int repeat = b - 128;
                    while (repeat-- > 0) {
                        out[j++] = paletteTable[raw[i++] & 0xff];
                    }
                } else {
                    int color = paletteTable[raw[i++] & 0xff];
                    int repeat = b;
                    while (repeat-- > 0) {
                        out[j++] = color;
                    }
                }
            }
        } else if (this.compressionType == 5632) {
            // Packed formats read from the high bits first: 4-bit pairs here, then 2-bit quads and
            // 1-bit octets below.
            int i = rawOff;
            int j = 0;
            while (j < total) {
                out[j++] = paletteTable[raw[i] >> 4 & 0xf];
                out[j++] = paletteTable[raw[i] & 0xf];
                i++;
            }
        } else if (this.compressionType == 1024) {
            int i = rawOff;
            int j = 0;
            while (j < total) {
                out[j++] = paletteTable[raw[i] >> 6 & 3];
                out[j++] = paletteTable[raw[i] >> 4 & 3];
                out[j++] = paletteTable[raw[i] >> 2 & 3];
                out[j++] = paletteTable[raw[i] & 3];
                i++;
            }
        } else if (this.compressionType == 512) {
            int i = rawOff;
            int j = 0;
            while (j < total) {
                out[j++] = paletteTable[raw[i] >> 7 & 1];
                out[j++] = paletteTable[raw[i] >> 6 & 1];
                out[j++] = paletteTable[raw[i] >> 5 & 1];
                out[j++] = paletteTable[raw[i] >> 4 & 1];
                out[j++] = paletteTable[raw[i] >> 3 & 1];
                out[j++] = paletteTable[raw[i] >> 2 & 1];
                out[j++] = paletteTable[raw[i] >> 1 & 1];
                out[j++] = paletteTable[raw[i] & 1];
                i++;
            }
        } else if (this.compressionType == 22018) {
            // One byte per pixel, used directly as a palette index.
            int i = rawOff;
            int j = 0;
            while (j < total) {
                out[j] = paletteTable[raw[i] & 0xff];
                j++;
                i++;
            }
        }

        // Only unpooled sheets are flipped here; pooled images get their flip from drawRegion.
        if (this.poolSlot < 0) {
            // flip horizontally
            if ((anchor & 1) != 0) {
                // Columns are swapped from both ends toward the middle: width 4 swaps 0 with 3 and
                // 1 with 2.
                int half = w - 1;
                for (int c = 0; c < half; c++, half--) {
                    for (int r = 0; r < total; r += w) {
                        int tmp = out[r + c];
                        out[r + c] = out[r + half];
                        out[r + half] = tmp;
                    }
                }
            }

            // flip vertically
            if ((anchor & 2) != 0) {
                // Rows are swapped the same way, with endRow moving up one row per step.
                int endRow = (h - 1) * w;
                for (int r = 0; r < endRow; r += w, endRow -= w) {
                    for (int c = 0; c < w; c++) {
                        int tmp = out[r + c];
                        out[r + c] = out[endRow + c];
                        out[endRow + c] = tmp;
                    }
                }
            }
        }
        return out;
    }

    int getFrameExtra(int frame) { return  frameExtras[frame] & 0xff; }

    /**
     * Glyphs add no extra advance beyond their width and letterSpacing.
     */
    int getGlyphAdvance(int frame) { return 0; }

    int getGlyphWidth(int frame) {
        // -1 gives frame 0's width. Any other value gives the width of the first part of that
        // glyph's composite, so spaces use composite 0's first part.
        return frame == -1 ? (frameWidths[0] & 0xffff) + 0 : getSubFrameWidth(frame, 0) + 0;
    }

    /**
     * Low byte of frame 1's height; param is not read.
     */
    int getBaseHeight(int param) { return 0xff & frameHeights[1]; }

    void setPalette(int slot) {
        this.currentPalette = slot;
    }

    /**
     * Reserves paletteCount × frameCount consecutive keys in the slot. Sheets of 2×10 and 1×5
     * frames get bases 0 and 20, and the slot size becomes 25. This must run before initPageCache
     * for the slot.
     */
    void setPoolSlot(int slot) {
        this.poolBase = cacheSizes[slot];
        cacheSizes[slot] += this.paletteCount * this.frameCount;
        this.poolSlot = slot;
    }

    void setLineSpacing(int spacing) { this.lineSpacing = spacing; }

    void setLetterSpacing(int spacing) { this.letterSpacing = spacing; }

    // Maps a character code to the glyph frame of the font.
    int mapCharCode(int code) {
        // Listed codes go to fixed frames. Codes 1040 and up map to 156 + (code - 1040), codes 191
        // and up to 91 + (code - 191), codes above 32 to code - 32, and the rest pass through. For
        // example 65 gives 33, 200 gives 100 and 1041 gives 157.
        return code == 169 ? 122
                : code == 174 ? 129
                : code == 161 ? 123
                : code == 176 ? 154
                : code == 223 ? 155
                : code == 304 || code == 305 ? 222
                : code == 286 || code == 289 ? 223
                : code == 350 || code == 351 ? 224
                : code == 260 || code == 261 ? 225
                : code == 280 || code == 281 ? 226
                : code == 262 || code == 263 ? 227
                : code == 321 || code == 322 ? 228
                : code == 323 || code == 324 ? 229
                : code == 346 || code == 347 ? 230
                : code == 377 || code == 378 ? 231
                : code == 379 || code == 380 ? 232
                : code == 268 || code == 269 ? 233
                : code == 270 || code == 271 ? 234
                : code == 282 || code == 283 ? 235
                : code == 327 || code == 328 ? 236
                : code == 344 || code == 345 ? 237
                : code == 352 || code == 353 ? 238
                : code == 356 || code == 357 ? 239
                : code == 366 || code == 367 ? 240
                : code == 221 || code == 253 ? 241
                : code == 381 || code == 382 ? 242
                : code == 1025 ? 220
                : code == 8470 ? 64
                : code >= 1040 ? code - 1040 + 156
                : code >= 191 ? code - 191 + 91
                : code > 32 ? code - 32 : code;
    }

}
