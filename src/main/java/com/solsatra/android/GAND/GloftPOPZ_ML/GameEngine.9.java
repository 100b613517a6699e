package com.solsatra.android.GAND.GloftPOPZ_ML;

class GameEngine extends GameBase implements Updatable, Drawable2, Drawable, Runnable {
    // Number of entries in the draw-order list.
    public static int sortedCount;

    public static int enemyCount;

    public static int pixelX0;
    public static int pixelY0;
    public static int pixelY1;
    public static int introY;
    public static Creature cameraAnchor;
    public static int levelIndex;
    public static Canvas2 mapCanvas;
    public static int itemIndex2;
    public static int itemCount;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] tileData;
    private static int mapCols;
    private static int mapRows;

    static Sprite titleFont;
    static int textScroll;
    static int textLimit;
    public static int blinkCounter;
    private static Canvas2 graphics;
    public static int cameraVelX;
    public static int cameraVelY;
    // Tile indices for levels of type 4, whose map repeats every 24 cells.
    private static int[][] mapBufferTiles;
    private static int viewTileX0;
    // Set when the whole view must be redrawn into the cache.
    public static boolean mapBufferReady;
    public static int screenState;
    private static int viewTileX1;
    private static int viewTileY1;
    public static boolean viewChanged;
    private static int viewTileY0;
    public static int pixelX1;
    public static int blockX0;
    public static int blockX1;
    public static int blockY0;
    public static int blockY1;
    public static int offsetX0;
    public static int offsetX1;
    public static int offsetY0;
    public static int offsetY1;
    public static int tileX0;
    public static int tileX1;
    public static int tileY0;
    public static int tileY1;
    public static int objectCount;
    public static Creature player;

    static final int[] levelTypes = {
        0, 0, 4, 0, 2,
        4, 2, 3, 3
    };
    public static int activeIndex = 0;
    private static int[][] chapterLevels = { {1, 3, 34, 28, 5, 4, 6, 7}, {12, 13, 4, 6, 0}, {10},
        {2, 1, 3, 34, 28, 5, 4, 6, 7}, {29, 30, 31}, {24, 87, 80, 92, 94}, {24, 87, 94},
        {46, 47}, {35, 36} };
    // Size of the tile cache, rounded up to whole tiles.
    public static final int cacheWidth = (Drawable.SCREEN_WIDTH / 24 + (Drawable.SCREEN_WIDTH % 24 > 0 ? 2 : 1)) * 24;
    public static final int cacheHeight = Drawable.SCREEN_HEIGHT + 40;
    public static int maxItems = 350;
    public static Creature[] objects = new Creature[GameEngine.maxItems];
    public static Creature[] enemySlots = new Creature[GameEngine.maxItems];
    /**
     * Stack of indices in objects freed by removeObject; enemyIndex is its depth.
     */
    public static int[] freeSlots = new int[GameEngine.maxItems];
    public static int enemyIndex = 0;
    public static int maxPending = 10;
    public static Creature[] bullets = new Creature[GameEngine.maxPending];
    public static byte[] itemFlags = new byte[GameEngine.maxItems];
    // Seed for randomRange.
    static long startTime = System.currentTimeMillis();
    static int count = 0;
    static int keyBase = 0;
    static int keyBase4 = 4;
    static int keyBase8 = 8;
    static int keyBase13 = 13;
    private static String[][] menuLabels = new String[GameEngine.tableSetCount * 7][];
    static byte[] saveData = new byte[512];
    public static String[] labels = new String[15];
    public static int[] itemFlags2 = new int[15];
    /**
     * Pixel source for drawPanel's strip image, which is w by 10.
     */
    private static int[] actorPool = new int[Drawable.SCREEN_WIDTH * 10];
    static GameImage bgImage = null;
    static GameImage frameImage = null;
    static int topMargin = 55;
    static int barWidth = 36;
    static int barHeight = 68;
    static int gapSize = 18;
    static int panelColor = 12345;
    public static volatile boolean altMode = false;

    public static void setTile(int x, int y, int value) {
        // Coordinates outside the map are ignored, and the value is truncated to a byte.
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            tileData[mapWidth * y + x] = (byte) value;
        }
    }

    private static void drawButton(int x, int y, int w, int h)

    {
        graphics.setClip(x, y, w, h);
        fillGradient(graphics, x, y - 18 - 1, w / 2, h, 0xAACE1800, 0xCE1800, 0);
        fillGradient(graphics, x - w / 2, y - h / 2 - 1, w / 2, h, 0xCE1800, 0xAACE1800, 0);
        fillGradient(graphics, x, y - h / 2 - 2, w / 2, 1, 0xAAE6B335, 0xE6B335, 0);
        fillGradient(graphics, x - w / 2, y - h / 2 - 2, w / 2, 1, 0xE6B335, 0xAAE6B335, 0);
        fillGradient(graphics, x, h / 2 + y - 1, w / 2, 1, 0xAAE6B335, 0xE6B335, 0);
        fillGradient(graphics, x - w / 2, h / 2 + y - 1, w / 2, 1, 0xE6B335, 0xAAE6B335, 0);
    }

    public static void handleSave(boolean write) {
        try {
            SaveFile rm = SaveFile.open("/pop.sav", true);
            // Only record 1 is used. Reading an empty store leaves saveData as it was, while
            // writing creates the record. Any exception is swallowed.
            if (rm.getRecordCount() <= 0) {
                if (!write) {
                    rm.close();
                    return;
                }
                rm.addRecord(saveData, 0, 512);
            } else {
                if (write) {
                    rm.setRecord(1, saveData, 0, 512);
                } else {
                    rm.getRecord(1, saveData, 0);
                }
            }
            rm.close();
        } catch (Exception e) {
        }
    }

    static void applyOption(int state, int select, int key, int oldState) {
        if (oldState == 1)
        {
        }
        else
        if (oldState == 2)
        {
            // Only oldState 2 acts here: states 0-2 set the intro offset, and 3 opens screen 15.
            switch(state)
            {
            case 0:
                introY = Drawable.SCREEN_HEIGHT >> 1;
                break;

            case 1:
                introY = 40;
                break;

            case 2:
                introY = 0;
                break;

            case 3:
                setScreen(15);
                break;
            }
            return;
        }
    }

    public static boolean loadText(int textIndex, int group, int key1, int key2)
    {
        // With key1 -1 nothing changes, not even screenState.
        if(key1 == -1)
        {
            return false;
        }
        GameEngine.screenState = textIndex;
        if(textIndex == 0 || textIndex == 4 || textIndex == 5 || textIndex == 7)
        {
            labels[0] = lookupString(group, key1);
        } else if(textIndex == 8) {
            labels[0] = lookupString(group, key1);
            labels[1] = lookupString(group, key2);
        } else
        {
            // Range mode reads key1..key2 inclusively and always takes at least one entry. labels
            // and itemFlags2 hold 15 entries, so the range must stay within 15: key1 3 and key2 6
            // give 4 entries.
            if(key2 < key1)
            {
                key2 = key1;
            }
            itemCount = (key2 - key1) + 1;
            // Each entry starts with a digit flag followed by its text.
            for(int i = 0; i < itemCount; i++)
            {
                String txt = lookupString(group, key1 + i);
                // Subtracting 48 turns the digit character into its value, e.g. '3' into 3; each
                // entry must be non-empty.
                itemFlags2[i] = txt.charAt(0) - 48;
                labels[i] = txt.substring(1, txt.length()).trim();
            }

            itemIndex2 = 0;
        }
        // Every successful load resets scrolling and stops the camera.
        textScroll = 0;
        textLimit = 1;
        GameEngine.cameraVelX = 0;
        cameraVelY = 0;
        return true;
    }

    public static void drawPanel(int x, int y, int w, int h) {
        if (bgImage == null) {
            // Built once from the first call's width; later calls reuse it whatever w they pass,
            // so w must not exceed SCREEN_WIDTH, the width of actorPool.
            bgImage = GameImage.createRGBImage(actorPool, w, 10, true);
        }
        if (bgImage != null) {
            // Drawn in 10-pixel strips, so an h that is not a multiple of 10 is overrun: h 25
            // fills 30 rows.
            for (int i = 0; i < h; i += 10) {
                graphics.drawImage(bgImage, x, y + i, 0);
            }
        }
        graphics.setColor(0x4DD3EA);
        graphics.drawLine(x,     y - 2, x + w,     y - 2);
        graphics.drawLine(x,     y + h + 1, x + w, y + h + 1);
        // Side borders are drawn only for panels narrower than the screen.
        if (w < Drawable.SCREEN_WIDTH) {
            graphics.drawLine(x - 2, y, x - 2, y + h);
            graphics.drawLine(x + w + 1, y, x + w + 1, y + h);
        }
        graphics.setColor(0x3274C2);
        graphics.drawLine(x,     y - 1, x + w,     y - 1);
        graphics.drawLine(x,     y + h, x + w,     y + h);
        if (w < Drawable.SCREEN_WIDTH) {
            graphics.drawLine(x - 1, y, x - 1, y + h);
            graphics.drawLine(x + w, y, x + w, y + h);
        }
    }

    public static void drawMenuFrame(int x, int y, int part1, int part2) {
        int p1Off = y - barHeight - topMargin;
        int p2h = barHeight;
        // p3h is computed before the player-state adjustments, so those move the bottom band
        // without resizing it. By default the middle band spans y - barHeight to y, and the bottom
        // band ends gapSize above the screen bottom.
        int p3h = Drawable.SCREEN_HEIGHT - topMargin - barHeight - p1Off - gapSize;
        if (player.state == 14) {
            p2h = barHeight / 2;
            p1Off = y - barHeight / 2 - topMargin;
        } else if (player.state == 37 || player.state == 38
                  || player.state == 180 || player.state == 133 || player.state == 134)
                {
            p1Off = y - topMargin;
        } else if (player.state == 52) {
            p2h = barHeight / 2;
            p1Off = y - topMargin;
        }
        if (levelTypes[levelIndex] == 4) {
            // On type-4 levels the middle band is 60 high and centred on y, and the bottom band
            // reaches the screen bottom.
            p1Off = y - 60 / 2 - topMargin;
            p3h = Drawable.SCREEN_HEIGHT - topMargin - 60 - p1Off;
            p2h = 60;
        }
        // part1 selects the top, middle or bottom band, part2 the left, centre or right piece.
        if (part1 == 0) {
            if (part2 == 0) {
                addUiElement(0, 0, x - barWidth / 2, topMargin + p1Off, panelColor, 1);
            } else if (part2 == 1) {
            	addUiElement(x - barWidth / 2, 0, barWidth, topMargin + p1Off, panelColor, 2);
            } else {
            	addUiElement(barWidth / 2 + x, 0, Drawable.SCREEN_WIDTH - x - barWidth / 2, topMargin + p1Off, panelColor, 3);
            }
        }
        if (part1 == 1) {
            if (part2 == 0) {
            	addUiElement(0, topMargin + p1Off, x - barWidth / 2, p2h, panelColor, 4);
            } else if (part2 == 1) {
                // The centre piece gets id 5 only while Actor.attacking3 is set outside type-4
                // levels; otherwise it gets 11.
                if ((Actor.attacking3) && levelTypes[levelIndex] != 4) {
                	addUiElement(x - barWidth / 2, topMargin + p1Off, barWidth, p2h, panelColor, 5);
                } else {
                	addUiElement(x - barWidth / 2, topMargin + p1Off, barWidth, p2h, panelColor, 11);
                }
            } else {
            	addUiElement(barWidth / 2 + x, topMargin + p1Off, Drawable.SCREEN_WIDTH - x - barWidth / 2, p2h, panelColor, 6);
            }
        }
        if (part1 == 2) {
            if (part2 == 0) {
            	addUiElement(0, topMargin + p1Off + p2h, x - barWidth / 2, p3h, panelColor, 7);
            } else if (part2 == 1) {
            	addUiElement(x - barWidth / 2, topMargin + p1Off + p2h, barWidth, p3h, panelColor, 8);
            } else {
            	addUiElement(x + barWidth / 2, topMargin + p1Off + p2h, Drawable.SCREEN_WIDTH - x - barWidth / 2, p3h, panelColor, 9);
            }
        }
    }

    public static void highlightObject(Creature c) {
        cameraAnchor = c;
        if (cameraAnchor.areaType == 1) {
            // Area corners are pixels and 24 px is one tile, so x 48..144 gives tiles 2 and 6.
            int x1 = cameraAnchor.area[0] / 24;
            int y1 = cameraAnchor.area[1] / 24;
            int x2 = cameraAnchor.area[2] / 24;
            int y2 = cameraAnchor.area[3] / 24;
            // Marks a two-tile-thick wall with tile 20 on each side outside the area. A vertical
            // pair is skipped when either x edge is tile 0, and a horizontal pair when either y
            // edge is.
            if (x1 != 0 && x2 != 0) {
                for (int j = y1; j < y2; j++) {
                    markTile(x1, j, 20);
                    markTile(x1 - 1, j, 20);
                    markTile(x2, j, 20);
                    markTile(x2 + 1, j, 20);
                }
            }
            if (y1 != 0 && y2 != 0) {
                for (int i = x1; i < x2; i++) {
                    markTile(i, y1, 20);
                    markTile(i, y1 - 1, 20);
                    markTile(i, y2, 20);
                    markTile(i, y2 + 1, 20);
                }
            }
        }
    }

    /**
     * Keeps enemySlots[0..sortedCount) ordered and shifts later entries up by one; sortedCount
     * must stay below maxItems. On type-4 levels the order is ascending sortDepth, and a new
     * creature goes before existing ones of equal depth. Type 41 in state 3 or higher always goes
     * to position 0. Types 37 and 61 are placed after every such type-41 entry. Other levels sort
     * by ascending layer and put a new creature after equal layers.
     */
    private static void insertSorted(Creature c) {
        int position = 0;
        if (levelTypes[levelIndex] == 4) {
            if (c.type != 41 || c.state < 3) {
                while (position < sortedCount) {
                    if (!(enemySlots[position].sortDepth < c.sortDepth
                        || (c.type == 37 || c.type == 61) && enemySlots[position].type == 41 && enemySlots[position].state >= 3)) {
                        break;
                    }
                    position++;
                }
            }
        } else {
            while (position < sortedCount) {
                if (enemySlots[position].layer > c.layer) {
                    break;
                }
                position++;
            }
        }
        for (int i = sortedCount; i > position; i--) {
            enemySlots[i] = enemySlots[i - 1];
        }
        enemySlots[position] = c;
        sortedCount++;
    }

    private static int clampHalf(int a, int b)
    {
        // a is halved, truncating toward zero, then clamped to -b..b: a 50 and b 10 give 10, a -7
        // gives -3.
        int i = a / 2;
        if(i > b)
            i = b;
        else
        if(i < -b)
            i = -b;
        return i;
    }

    public static void flipState(Creature actor)
    {
        // States are mapped 0/49, 5/47 and 32/48 toward the current mode. Any other state is left
        // as is, so repeating the call has no further effect.
        if(altMode)
        {
            switch(actor.state)
            {
            case 0:
                actor.state = 49;
                break;

            case 5:
                actor.state = 47;
                break;

            case 32:
                actor.state = 48;
                break;
            }
        } else
        {
            switch(actor.state)
            {
            case 47:
                actor.state = 5;
                break;

            case 48:
                actor.state = 32;
                break;

            case 49:
                actor.state = 0;
                break;
            }
        }
    }

    static final void drawProgress(int current, int total)
    {
        graphics.setClip(0, Drawable.PROGRESS_BAR_Y, Drawable.PROGRESS_BAR_WIDTH, Drawable.SCREEN_HEIGHT - Drawable.PROGRESS_BAR_Y);
        graphics.setColor(0x484848);
        graphics.fillRect(0, Drawable.PROGRESS_BAR_Y, Drawable.PROGRESS_BAR_WIDTH, 2);
        if(current > 0)
        {
            graphics.setColor(0xff0000);
            // total must be positive. Width 240 with current 30 of 120 fills 60 pixels and prints
            // 25%.
            graphics.fillRect(0, Drawable.PROGRESS_BAR_Y, (Drawable.PROGRESS_BAR_WIDTH * current) / total, 2);
        }
        titleFont.drawString(graphics, "" + current * 100 / total + "%", Drawable.PROGRESS_BAR_WIDTH / 2 + 0, Drawable.PROGRESS_BAR_Y + 10, 17);
    }

    private static void drawHealthBar(Creature actor)
    {
        int w = 0;
        // Types 27 and 53 get no bar; type 72 gets one only for variant 1.
        if (actor.type != 27 && actor.type != 53) {
            int x, y, h, max;
            if (actor.type == 34) {
                x = (Drawable.SCREEN_WIDTH - 200) >> 1;
                if (actor.variant == 0) {
                    max = Actor.levelTimes2[activeIndex];
                } else {
                	max = Actor.levelTimes3[activeIndex];
                }
                y = Drawable.HEALTH_BAR_Y;
                w = 200;
                h = 5;
            } else if (actor.type == 61) {
                x = (Drawable.SCREEN_WIDTH - 200) >> 1;
                if (levelTypes[levelIndex] == 4) {
                	max = Actor.levelTimes5[0];
                } else {
                	max = Actor.levelTimes5[1];
                }
                y = Drawable.SECOND_HEALTH_BAR_Y;
                w = 200;
                h = 5;
            } else if (actor.type == 72) {
                if (actor.variant != 1) {
                    return;
                }
                x = (Drawable.SCREEN_WIDTH - 200) >> 1;
                max = Actor.healthByDifficulty[activeIndex];
                y = Drawable.THIRD_HEALTH_BAR_Y;
                w = 200;
                h = 5;
            } else {
            	y = 0; max = 0; h = 0; x = 0;
            }
            GameEngine.graphics.setColor(0xffffff);
            GameEngine.graphics.drawRect(x, y, w + 1, h);
            // Green above half, blinking red below.
            if (actor.health > max >> 1) {
                GameEngine.graphics.setColor(0x00ff00);
            } else {
                GameEngine.graphics.setColor((blinkCounter % 2) == 0 ? 0xff0000 : 0xffffff);
            }
            int fillw = w * actor.health / max;
            // Any positive health shows at least one pixel. Worked example: max 100, health 40 and
            // w 200 fill 80 pixels.
            if (fillw == 0 && actor.health > 0) {
                fillw = 1;
            }
            GameEngine.graphics.fillRect(x + 1, y + 1, fillw, h - 1);
        }
    }

    private static void updateViewport(int cameraX, int cameraY) {
        mapCanvas.setClip(0, 0, cacheHeight, cacheHeight);
        if (cameraY < 0) {
            // Java integer division truncates toward zero, so a negative cameraY is moved one tile
            // lower before dividing. That gives the row above the origin: cameraY -5 becomes -29,
            // which yields row -1 instead of 0. The value is restored just below.
            cameraY -= 24;
        }
        int stripX0 = cameraX / 24;
        int x2 = (Drawable.VIEW_WIDTH + cameraX - 1) / 24;
        int y1 = cameraY / 24;
        int y2 = (Drawable.VIEW_HEIGHT + cameraY - 1) / 24;
        if (cameraY < 0) {
        	cameraY += 24;
        }
        int x1;
        if (stripX0 < 0) {
        	stripX0 = 0;
        	x1 = 0;
        } else if (stripX0 > mapCols - 1) {
        	stripX0 = mapCols - 1;
        	x1 = stripX0;
        } else {
            x1 = stripX0;
        }
        if (y1 < 0) {
            y1 = 0;
        } else if (y1 > mapRows - 1) {
        	y1 = mapRows - 1;
        }
        viewChanged = false;
        // Only the columns and rows that scrolled into view are drawn into the cache;
        // when the old and new views don't overlap, the whole view is redrawn.
        int stripX1 = x2;
        if (!mapBufferReady && (x1 != viewTileX0 || x2 != viewTileX1)) {
            if (x2 >= viewTileX0 && x1 <= viewTileX1) {
                if (x1 < viewTileX0) {
                    // After a horizontal partial draw, stripX0..stripX1 narrows to the old
                    // columns, so the row strip below does not draw the new corner cells a second
                    // time.
                    stripX0 = viewTileX0;
                    drawTileRegion(x1, y1, viewTileX0 - 1, y2);
                } else if (x2 > viewTileX1) {
                    stripX1 = viewTileX1;
                    drawTileRegion(viewTileX1 + 1, y1, x2, y2);
                }
            } else {
            	// The new columns do not overlap the previous ones, so both partial draws are
            	// skipped and the whole view is drawn once below.
            	mapBufferReady = true;
            }
            tileX0 = x1;
            tileX1 = x2;
            viewChanged = true;
        }
        // Skipped once a full redraw is pending, because that redraw covers the rows as well.
        if (!mapBufferReady && (y1 != viewTileY0 || y2 != viewTileY1)) {
            if (y2 >= viewTileY0 && y1 <= viewTileY1) {
                if (y1 < viewTileY0) {
                    drawTileRegion(stripX0, y1, stripX1, viewTileY0 - 1);
                } else if (y2 > viewTileY1) {
                    drawTileRegion(stripX0, viewTileY1 + 1, stripX1, y2);
                }
            } else {
            	mapBufferReady = true;
            }
            tileY0 = y1;
            tileY1 = y2;
            viewChanged = true;
        }
        if (mapBufferReady) {
            mapBufferReady = false;
            if (frameImage != null) {
            }
            drawTileRegion(x1, y1, x2, y2);
            tileX0 = x1;
            tileY0 = y1;
            tileX1 = x2;
            tileY1 = y2;
            viewChanged = true;
        }
        // The partial draws on the next call compare against these, so they must hold this frame's
        // range.
        viewTileX0 = x1;
        viewTileY0 = y1;
        viewTileX1 = x2;
        viewTileY1 = y2;
        drawCacheRegion(cameraX, cameraY);
        if (viewChanged) {
            pixelX0 = tileX0 << 4;
            pixelX1 = tileX1 + 1 << 4;
            pixelY0 = tileY0 << 4;
            pixelY1 = tileY1 + 1 << 4;
            // Each block index and offset splits a pixel position by the cache size: with
            // cacheWidth 264, pixelX0 320 gives block 1 and offset 56.
            blockX0 = pixelX0 / cacheWidth;
            blockX1 = pixelX1 / cacheWidth;
            blockY0 = pixelY0 / cacheHeight;
            blockY1 = pixelY1 / cacheHeight;
            offsetX0 = pixelX0 - blockX0 * cacheWidth;
            offsetX1 = pixelX1 - blockX1 * cacheWidth;
            offsetY0 = pixelY0 - blockY0 * cacheHeight;
            offsetY1 = pixelY1 - blockY1 * cacheHeight;
        }
    }

    public static void recycleObject(Creature c) {
        // -98 marks an object with no item slot, so removeObject leaves itemFlags alone for it.
        c.slot = -98;
        if (enemyIndex > 0) {
        	// The most recently freed index is reused first. When no index is free and the array
        	// is full, the object is not stored.
        	objects[freeSlots[--enemyIndex]] = c;
        } else if (objectCount < maxItems) {
            objects[objectCount++] = c;
        }
    }

    // The cache is a ring buffer: depending on whether the view wraps on x or y,
    // the copy is split into one, two or four rectangles.
    private static void drawCacheRegion(int cameraX, int cameraY) {
        // Java % keeps the sign of a negative dividend, so cacheHeight is added: cameraY -10 with
        // cacheHeight 280 becomes 270.
        if (cameraY < 0) {
            cameraY = cameraY % cacheHeight + cacheHeight;
        }
        int cacheX = cameraX % cacheWidth;
        int cacheY = cameraY % cacheHeight;
        int innerW = Drawable.VIEW_WIDTH;
        int innerH = Drawable.VIEW_HEIGHT;
        int cacheRightX = (innerW + cameraX) % cacheWidth;
        int cacheBottomY = (cameraY + innerH) % cacheHeight;
        if (cacheRightX > cacheX) {
            if (cacheBottomY > cacheY) {
                // No wrap.
            	drawCursor(cacheX, cacheY, innerW, innerH, 0, 0);
            }
            else
            {
                // Wraps vertically only.
            	drawCursor(cacheX, cacheY, innerW, innerH - cacheBottomY, 0, 0);
            	// The wrapped part is read from the top of the cache and drawn under the first
            	// part. With cacheHeight 280, cacheY 250 and a view 100 high, cacheBottomY is 70,
            	// so 30 rows come from 250 and 70 rows from 0, drawn at y 30.
            	drawCursor(cacheX, 0, innerW, cacheBottomY, 0, innerH + 0 - cacheBottomY);
            }
        } else // Wraps horizontally only.
        if (cacheBottomY > cacheY) {
        	drawCursor(cacheX, cacheY, innerW - cacheRightX, innerH, 0, 0);
        	drawCursor(0, cacheY, cacheRightX, innerH, innerW + 0 - cacheRightX, 0);
        } else // Wraps on both axes.
        {
        	drawCursor(cacheX, cacheY, innerW - cacheRightX, innerH - cacheBottomY, 0, 0);
        	drawCursor(cacheX, 0, innerW - cacheRightX, cacheBottomY, 0, innerH + 0 - cacheBottomY);
        	drawCursor(0, cacheY, cacheRightX, innerH - cacheBottomY, innerW + 0 - cacheRightX, 0);
        	drawCursor(0, 0, cacheRightX, cacheBottomY, innerW + 0 - cacheRightX, innerH + 0 - cacheBottomY);
        }
        return;
    }

    public static void removeObject(Creature c) {
        if (c != null) {
            // Objects are matched by identity, and only the first match is removed. objectCount is
            // not reduced; the entry becomes null and its index goes on the free stack.
            for (int i = 0; i < objectCount; i++) {
                if (objects[i] == c) {
                    if (c.slot != -98) {
                        itemFlags[c.slot] = -99;
                    }
                    objects[i].release();
                    objects[i] = null;
                    freeSlots[enemyIndex++] = i;
                    return;
                }
            }
        }
    }

    // Tile value at a map cell; 20 outside the map.
    public static int getTile(int tx, int ty) {
        byte b;
        if (tx >= 0 && tx < mapWidth && ty < mapHeight) {
            if (levelTypes[levelIndex] == 4) {
                // Above the map, type-4 levels read 0 and other levels read 20.
                if (ty < 0) {
                    return 0;
                }
            } else {
                if (ty < 0) {
                    return 0x14;
                }
            }

            if (levelTypes[levelIndex] == 4) {
                // Type-4 maps repeat every 24 cells in both directions through mapBufferTiles.
                int mx = tx % 24;
                int my = ty % 24;
                b = tileData[mapBufferTiles[mx][my]];
            } else {
                b = tileData[tx + mapWidth * ty];
            }
        } else {
            b = 0x14;
        }
        return b;
    }

    public static void addPending(Creature c) {
        // Creatures beyond maxPending are dropped.
        if (enemyCount < maxPending) {
        	bullets[enemyCount++] = c;
        }
    }

    /**
     * The sequence depends only on startTime and a counter that restarts every 20 calls. Calls
     * 1-10 multiply by 2..20 and calls 11-20 by 5..10. With min == max, max is returned without
     * advancing the counter.
     */
    public static int randomRange(int min, int max) {
        if (max == min) {
            return max;
        }
        int r;
        if (count++ < 10) {
            r = (int) startTime * (count << 1);
        } else {
            r = (int) startTime * (count >> 1);
            if (count == 20) {
                count = 0;
            }
        }
        if (r < 0) {
            r *= -1;
        }
        return (r % (max - min)) + min;
    }

    // Octagonal approximation of the distance to (dx, dy).
    public static int approxDistance(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int minimum;
        if (dx > dy) {
            minimum = dy;
        } else {
            minimum = dx;
        }
        // This computes max + 0.625 * min of the absolute values. dx 30, dy 40 gives 70 - 15 - 7 +
        // 3 = 51, against an exact 50.
        return dx + dy - (minimum >> 1) - (minimum >> 2) + (minimum >> 3);
    }

    // Some entries are redirected to the override table keyBase13;
    // the targets differ depending on altMode.
    static String lookupString(int group, int index) {
        // Entries 9 and 39 of keyBase are redirected in both modes.
        if (group == keyBase) {
            switch (index) {
                case 9:
                    group = keyBase13;
                    index = 0;
                    break;
                case 39:
                    group = keyBase13;
                    index = 1;
                    break;
            }
        }
        if (!altMode) {
            // The same keyBase4 entries map to 19-32 here and to 50-63 in altMode, 31 further on.
            if (group == keyBase4) {
                switch (index) {
                    case 6:
                        group = keyBase13;
                        index = 19;
                        break;
                    case 7:
                        group = keyBase13;
                        index = 20;
                        break;
                    case 10:
                        group = keyBase13;
                        index = 21;
                        break;
                    case 14:
                        group = keyBase13;
                        index = 22;
                        break;
                    case 17:
                        group = keyBase13;
                        index = 23;
                        break;
                    case 19:
                        group = keyBase13;
                        index = 24;
                        break;
                    case 20:
                        group = keyBase13;
                        index = 25;
                        break;
                    case 21:
                        group = keyBase13;
                        index = 26;
                        break;
                    case 22:
                        group = keyBase13;
                        index = 27;
                        break;
                    case 23:
                        group = keyBase13;
                        index = 28;
                        break;
                    case 26:
                        group = keyBase13;
                        index = 29;
                        break;
                    case 27:
                        group = keyBase13;
                        index = 30;
                        break;
                    case 28:
                        group = keyBase13;
                        index = 31;
                        break;
                    case 29:
                        group = keyBase13;
                        index = 32;
                        break;
                }
            } else if (group == keyBase8 && index == 7) {
                group = keyBase13;
                index = 33;
            }
        } else if (group == keyBase4) {
            switch (index) {
                case 6:
                    group = keyBase13;
                    index = 50;
                    break;
                case 7:
                    group = keyBase13;
                    index = 51;
                    break;
                case 10:
                    group = keyBase13;
                    index = 52;
                    break;
                case 14:
                    group = keyBase13;
                    index = 53;
                    break;
                case 17:
                    group = keyBase13;
                    index = 54;
                    break;
                case 19:
                    group = keyBase13;
                    index = 55;
                    break;
                case 20:
                    group = keyBase13;
                    index = 56;
                    break;
                case 21:
                    group = keyBase13;
                    index = 57;
                    break;
                case 22:
                    group = keyBase13;
                    index = 58;
                    break;
                case 23:
                    group = keyBase13;
                    index = 59;
                    break;
                case 26:
                    group = keyBase13;
                    index = 60;
                    break;
                case 27:
                    group = keyBase13;
                    index = 61;
                    break;
                case 28:
                    group = keyBase13;
                    index = 62;
                    break;
                case 29:
                    group = keyBase13;
                    index = 63;
                    break;
            }
        } else if (group == keyBase8 && index == 7) {
            group = keyBase13;
            index = 64;
        }
        return menuLabels[group][index];
    }

    private static String lookupTextId(int levelIndex, int textIndex) {
        // levelIndex here is the parameter, not the static field, and selects a row of
        // chapterLevels.
        return lookupString(keyBase, chapterLevels[levelIndex][textIndex]);
    }
}
