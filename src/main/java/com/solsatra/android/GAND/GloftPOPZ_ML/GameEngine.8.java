package com.solsatra.android.GAND.GloftPOPZ_ML;
import java.io.IOException;
import java.io.InputStream;

class GameEngine extends GameBase implements Updatable, Renderable, Constants, Runnable {
    static Sprite titleFont;
    static Sprite textFont;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static Creature selectedCreature;
    public static boolean tileDirty;
    public static Creature cameraFocus;
    public static Creature cameraAnchor;
    static int pendingActions;
    public static Sprite[] cachedFonts;
    private static GameGraphics graphics;
    public static int cameraVelX;
    public static int cameraVelY;
    public static int itemCountA;
    public static int itemCountB;
    public static int bonusCount;
    public static Creature[] bannerSprites;
    private static boolean levelLoaded;
    public static int levelIndex;
    public static boolean gameRunning;
    public static byte flashTimer;
    public static int cameraIdle;
    private static GameImage mapBufferImage;
    public static GameGraphics mapBuffer;
    private static int[][] mapBufferTiles;
    public static boolean mapBufferReady;
    public static int introY;
    public static Creature activeTile;
    public static int playerY;
    public static int drainPending;
    public static int ammo;
    public static int bombCount;
    public static Creature dialogSprite;
    public static int dialogStep;
    public static Creature bonusTile;
    static int[][] tileGrid;
    public static int enemyCount;
    public static Creature[] extraTiles;
    private static byte[] mapData;
    private static int mapWidth;
    private static byte[] tileData;
    static int[] angleTable;
    public static int mapTileX;
    public static int mapTileY;
    public static Creature player;
    public static Creature cursorActor;
    public static Creature companionActor;
    public static Creature gameRoot;
    public static int objectCount;
    public static int spawnCount;
    public static byte[][][] layers;
    public static short[] keyTable;
    public static short[] buttonStates;
    public static int[][] layerWidths;
    public static boolean layerReady;
    public static int layerIndex;
    public static int activeLayer;
    private static InputStream levelStream;
    private static int streamPosition;
    private static short lastOffset;
    private static int[] entryOffsets;
    private static short entryCount;
    private static short[] blockStarts;
    private static int currentBlock;
    public static int accountState;
    static boolean demoEnabled;
    static Sprite activeSprite = null;
    private static Sprite[] levelSprites = new Sprite[3];
    static int lives = 2;
    static int[] tileUndoStack = new int[500];
    static int tileUndoTop = -1;
    /**
     * One entry per level, so levelIndex must stay within 0 to 8.
     */
    static final int[] levelTypes = {0, 0, 4, 0, 2, 4, 2, 3, 3};
    public static int panelOffsetX = 36;
    public static int panelOffsetY = 24;
    public static int[] timers = new int[5];
    public static int activeIndex = 0;
    static int gameMode = 0;
    public static byte targetValue = 52;
    /**
     * Screen width is rounded up to whole 24-pixel tiles with one spare column. A width of 240
     * gives (10 + 1) * 24 = 264, and 250 gives (10 + 2) * 24 = 288.
     */
    public static final int MAPBUFF_WIDTH = (Constants.SCREEN_WIDTH / 24
            + (Constants.SCREEN_WIDTH % 24 > 0 ? 2 : 1)) * 24;
    public static final int MAPBUFF_HEIGHT = Constants.SCREEN_HEIGHT + 40;
    public static int maxObjects = 350;
    public static Creature[] objects = new Creature[GameEngine.maxObjects];
    public static Creature[] enemySlots = new Creature[GameEngine.maxObjects];
    public static int activeEnemyCount = 0;
    public static Creature[] enemies = new Creature[GameEngine.maxEnemies];
    /**
     * Each object has 14 bytes here, with its first byte at objectIndex * 14.
     */
    public static byte[] entityData = new byte[GameEngine.maxObjects * 14];
    public static byte[] itemFlags = new byte[GameEngine.maxObjects];
    private static int[] typeFlags = new int[53];
    public static int coinsCollected = 0;
    public static int gemsCollected = 0;
    private static byte[][] paletteA = new byte[3][];
    private static byte[][] paletteB = new byte[3][];
    static int firstSlot = 4;
    static int slotEnd = 13;
    public static boolean cheatFlag = false;
    static byte[] saveData = new byte[512];
    public static boolean ambientActive = false;
    public static int ambientTrack = -2;
    /**
     * Holds one 24-line band of STRIP_WIDTH pixels for drawGradientFill.
     */
    static int[] lineBuffer = new int[Constants.STRIP_WIDTH * 24];
    static GameImage overlayImage = null;
    static int iconSize = 18;
    public static boolean loadPending = false;

    private static void initMapBuffer() {
        // The image is created once and reused across levels. Only the graphics context is
        // recreated when it was dropped.
        if (mapBufferImage == null) {
            new StringBuffer().append("*****MAPBUFF_WIDTH: ").append(MAPBUFF_WIDTH)
                    .append("   MAPBUFF_HEIGHT: ").append(MAPBUFF_HEIGHT)
                    .append(":::::MAPBUFF_TWIDTH: ").append(24)
                    .append("   MAPBUFF_THEIGHT: ").append(24).toString();
            mapBufferImage = GameImage.createImage(MAPBUFF_WIDTH, MAPBUFF_HEIGHT);
            mapBufferTiles = new int[24][24];
        }
        if (mapBuffer == null)
            mapBuffer = mapBufferImage.getGraphics();
        mapBufferReady = true;
    }

    public static void clearEnemies() {
        for (int i = 0; i < enemyCount; i++)
            enemies[i] = null;
        enemyCount = 0;
    }

    public static void clearObjects() {
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null) {
                objects[i].clearResources();
                objects[i] = null;
            }
        }
        objectCount = 0;
        activeEnemyCount = 0;
        player = null;
        cursorActor = null;
        cameraAnchor = null;
        restoreUndo();
    }

    private static void loadTitleFonts() throws IOException {
        openScript("/1");
        titleFont = loadRecord(0);
        titleFont.setLetterSpacing(-3);
        // Each frame's width times height must stay within 2000 pixels, or the pixel loop writes
        // past these buffers.
        int[] iArr = new int[2000];
        int[] iArr2 = new int[2000];
        titleFont.paletteCache = new GameImage[3][titleFont.frameCount];
        for (int i = 0; i < titleFont.frameCount; i++) {
            short s = titleFont.frameWidths[i];
            short s2 = titleFont.frameHeights[i];
            int[] iArr3 = titleFont.decodePixels(i, 0);
            for (int i2 = 0; i2 < s * s2; i2++) {
                // The blue channel encodes inverted alpha; rebuild an ARGB pixel
                // plus a channel-swapped variant and a grey variant.
                int i3 = (iArr3[i2] >> 16) & 0xFF;
                int i4 = (iArr3[i2] >> 8) & 0xFF;
                int i5 = iArr3[i2] & 0xFF;
                int alpha = 255 - i5;
                // The blue channel stores inverted alpha, and each colour is un-blended from it.
                // With blue 0, alpha is 255 and red becomes 255 - i3, so a stored red of 40 gives
                // 215.
                int red = 255 - (i3 + alpha - 255) * 255 / alpha;
                int green = 255 - (i4 + alpha - 255) * 255 / alpha;
                int blue = 255 - (i5 + alpha - 255) * 255 / alpha;
                if (red < 0) {
                    red = 0;
                } else if (red > 255) {
                    red = 255;
                }
                if (green < 0) {
                    green = 0;
                } else if (green > 255) {
                    green = 255;
                }
                if (blue < 0) {
                    blue = 0;
                } else if (blue > 255) {
                    blue = 255;
                }
                iArr3[i2] = alpha << 24 | red << 16 | green << 8 | blue;
                // The second variant swaps red and blue and scales green below 208 down to three
                // quarters, so green 200 becomes 150. Green 208 and above stays as it is.
                iArr[i2] = (green < 208 ? (green * 3) >> 2 : green) << 8 | (alpha << 24 | blue << 16) | red;
                int grey = (red + green + blue) / 3;
                iArr2[i2] = grey | (alpha << 24 | grey << 16 | grey << 8);
            }
            titleFont.paletteCache[0][i] = GameImage.createRGBImage(iArr3, s,
                    s2, true);
            titleFont.paletteCache[1][i] = GameImage.createRGBImage(iArr, s,
                    s2, true);
            titleFont.paletteCache[2][i] = GameImage.createRGBImage(iArr2, s,
                    s2, true);
        }
        textFont = loadRecord(1);
        textFont.buildPalette(0, 0, -1, -1);
        textFont.buildPalette(1, 0, -1, -1);
        // Both palettes are built before the decoded pixels are released.
        textFont.releasePixels();
        textFont.setLetterSpacing(-1);
        titleFont.setPoolSlot(2);
        Sprite.initPageCache(2, 30);
        // Closes the script opened at the start, since both font records have been read.
        closeLevelStream();
    }

    private static void buildTypeFlags() {
        for (int i = 0; i < 53; i++)
            typeFlags[i] = 0;

        short[] sArr = new short[20];
        for (int i = 0; i < mapData.length;) {
            // The record layout matches the one loadLevel reads, with at most 20 shorts per
            // record. The first short is the type, and types that are out of range or mapped to -1
            // are skipped.
            int numDefaults = mapData[i++];
            for (int i2 = 0; i2 < numDefaults; i2++)
                sArr[i2] = (short) ((mapData[i++] & 0xFF) + (mapData[i++] << 8));

            if (sArr[0] >= Actor.tileIndexMap.length
                    || Actor.tileIndexMap[sArr[0]] == -1) {
                continue;
            }
            typeFlags[Actor.tileIndexMap[sArr[0]]] = 1;
        }
    }

    private static void resetGame() {
        loadPending = false;
        Actor.unloadLevel();
        clearObjects();
        mapData = null;
        selectedCreature = null;
        tileGrid = (int[][]) null;
        Creature.resetGlobals();
        clearScriptData();
        unloadHud();
        clearPalettes();
        flashTimer = 0;
        pendingActions = 0;
        Actor.hero = null;
        spawnCount = 0;
        cameraAnchor = null;
        itemCountB = 0;
        itemCountA = 0;
        ammo = 0;
        Actor.frozen = false;
        activeLayer = -1;
        tileDirty = false;
        cameraMinX = 0;
        cameraMaxX = 0;
        cameraMinY = 0;
        cameraMaxY = 0;
        Actor.boundsEnabled = false;
        Actor.minX = 0;
        Actor.maxX = 0;
        Actor.minY = 0;
        Actor.maxY = 0;
        resetEffects();
        overlayImage = null;
        levelSprites[0] = null;
        levelSprites[1] = null;
        levelSprites[2] = null;
        if (activeTile != null) {
            activeTile.linked = null;
            activeTile = null;
        }
        // cachedFonts must have at least 53 entries, matching typeFlags.
        for (int i = 0; i < 53; i++) {
            if (cachedFonts[i] != null)
                cachedFonts[i] = null;
        }
        cameraVelX = 0;
        cameraVelY = 0;
        for (int i = 0; i < maxObjects; i++) {
            if (enemySlots[i] != null) {
                enemySlots[i].linked = null;
                enemySlots[i] = null;
            }
        }
        // Clears slots firstSlot up to but not including slotEnd, 4 to 12 by default.
        for (int i = firstSlot; i < slotEnd; i++)
            clearSlot(i);

        if (cameraFocus != null)
            cameraFocus.linked = null;
        cameraFocus = null;
        dialogSprite = null;
        if (bannerSprites != null) {
            for (int i = 0; i < bannerSprites.length; i++)
                bannerSprites[i] = null;
            bannerSprites = null;
        }
        Actor.markers = null;
        bonusTile = null;
        panelOffsetX = 36;
        panelOffsetY = 24;
        if (extraTiles != null) {
            for (int i = 0; i < extraTiles.length; i++)
                extraTiles[i] = null;
            extraTiles = null;
        }
        Actor.attackActive = false;
        bombCount = 0;
        bonusCount = 0;
        cameraIdle = 0;
        companionActor = null;
        Actor.currentLevel = -1;
        gameRoot = null;
    }

    static void resetPlayer() {
        if (gameMode == 2)
            targetValue = (byte) 88;
        else
            targetValue = (byte) ((coinsCollected / 3) * 12 + 52);

        dialogStep = coinsCollected % 3;
        // Requires player to be set, which loadLevel does before startLevel calls this.
        player.health = targetValue;
        playerY = 0;
        drainPending = 0;
        Actor.counterB = 0;
        Actor.inputLocked = false;
        Actor.grappled = null;
        Actor.poolCount = 0;
        Actor.poolFree = 0;
        Actor.poolUsed = 0;
        Actor.poolFull = false;
        Actor.bossActive = false;
    }

    private static void clearPalettes() {
        paletteA[0] = null;
        paletteA[1] = null;
        paletteB[0] = null;
        paletteB[1] = null;
        paletteA[2] = null;
        paletteB[2] = null;
        tileData = null;
    }

    private static void loadAngleTable() throws IOException {
        openScript("/16");
        seekEntry(0);
        angleTable = new int[256];
        for (int i = 0; i < 256; i++)
            angleTable[i] = readStreamInt();

        closeLevelStream();
    }

    private static void loadBlockData() throws IOException {
        int i;
        // The entry count is the gap between this block's start and the next one's, or lastOffset
        // for the last block. Starts of 10 and 25 give 15 entries and 16 offsets, the extra one
        // closing the last entry.
        if (currentBlock == entryCount - 1)
            i = lastOffset - blockStarts[currentBlock];
        else
            i = blockStarts[currentBlock + 1] - blockStarts[currentBlock];

        entryOffsets = new int[i + 1];
        for (int i2 = 0; i2 < i + 1; i2++)
            entryOffsets[i2] = readStreamInt();
    }

    static void closeLevelStream() throws IOException {
        if (levelStream != null) {
            levelStream.close();
            levelStream = null;
        }
        streamPosition = 0;
    }

    static int readStreamByte() throws IOException {
        int read = levelStream.read();
        // At end of stream read returns -1 and the position is left unchanged.
        if (read >= 0) {
            streamPosition++;
        }
        return read;
    }

    static int readStreamShort() throws IOException {
        // Java evaluates operands left to right, so the first byte read is the low byte. The bytes
        // 0x34, 0x12 give 0x1234.
        return readStreamByte() & 0xFF | (readStreamByte() & 0xFF) << 8;
    }

    static int readStreamInt() throws IOException {
        return readStreamByte() & 0xFF | (readStreamByte() & 0xFF) << 8
                | (readStreamByte() & 0xFF) << 16 | (readStreamByte() & 0xFF)
                << 24;
    }

    private static boolean isSaveValid() {
        if (!cheatFlag) {
            for (int i = 0; i < 9; i++) {
                // Each of the 9 level records must be non-zero, and at least one of the three
                // tables 18 bytes apart must reach it. cheatFlag skips the whole check.
                short s = readShort(saveData, 143 + i * 2);
                if (s == 0 || (readShort(saveData, 161 + i * 2) < s
                        && readShort(saveData, 179 + i * 2) < s
                        && readShort(saveData, 197 + i * 2) < s))
                    return false;
            }
            return true;
        }
        return true;
    }

    public static void resetLayers() {
        layerReady = false;
        layerIndex = -1;
        if (buttonStates != null) {
            for (int i = 0; i < buttonStates.length; i++)
                buttonStates[i] = -1;
        }
        if (keyTable != null) {
            for (int i = 0; i < keyTable.length; i++) {
                // layers and layerWidths need at least as many entries as keyTable.
                byte[][] bArr = layers[i];
                for (int j = 0; j < bArr.length; j++) {
                    byte[] bArr2 = bArr[j];
                    int[] iArr = layerWidths[i];
                    // Last two bytes of each layer hold a little-endian width.
                    int lo = bArr2[bArr2.length - 2] & 0xff;
                    int hi = (bArr2[bArr2.length - 1] & 0xff) << 8;
                    iArr[j] = hi + lo;
                }
            }
        }
    }

    public static void clearScriptData() {
        layers = (byte[][][]) null;
        keyTable = null;
        buttonStates = null;
        layerWidths = (int[][]) null;
    }

    public static boolean hasPendingButton() {
        if (layerReady) {
            // Every false result also clears gameRunning, while a true result leaves it unchanged.
            return gameRunning = false;
        }
        if (buttonStates != null) {
            for (int i = 0; i < buttonStates.length; i++) {
                if (buttonStates[i] >= 0) {
                    return true;
                }
            }
        }
        return gameRunning = false;
    }

    static int writeByte(byte[] buf, int pos, int value) {
        buf[pos] = (byte) value;
        return pos + 1;
    }

    static short readShort(byte[] buf, int pos) {
        // The result is signed, so the bytes 0xFF, 0xFF read as -1.
        return (short) ((buf[pos++] & 255) | ((buf[pos++] & 255) << 8));
    }

    static void setTileUndoable(int x, int y, int value) {
        int index = y * mapWidth + x;
        if (index < tileData.length) {
            // The old value is pushed before the index, so an undo must pop the index first and
            // the value second. Each change takes two slots, so the 500-slot stack holds 250
            // changes.
            tileUndoStack[++tileUndoTop] = tileData[index];
            tileUndoStack[++tileUndoTop] = index;
            tileData[index] = (byte) value;
        }
    }

    private static void setClipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static void drawGradientFill(GameGraphics canvas, int x, int y, int w, int h,
            int colorTop, int colorBottom, int mode) {
        int topA = (colorTop >> 24) & 0xff;
        int topR = (colorTop >> 16) & 0xff;
        int topG = (colorTop >> 8) & 0xff;
        int topB = colorTop & 0xff;
        int botA = (colorBottom >> 24) & 0xff;
        int botR = (colorBottom >> 16) & 0xff;
        int botG = (colorBottom >> 8) & 0xff;
        int botB = colorBottom & 0xff;
        canvas.setClip(x, y, w, h);
        for (int rowY = y; rowY < y + h; rowY += 24) {
            if (mode == 1) {
                // Vertical gradient: each line gets its own colour.
                for (int line = 0; line < 24; line++) {
                    int alpha = topA - (topA - botA) * (line + rowY - y) / h;
                    int red = topR - (topR - botR) * (line + rowY - y) / h;
                    int green = topG - (topG - botG) * (line + rowY - y) / h;
                    int blue = topB - (topB - botB) * (line + rowY - y) / h;
                    for (int col = 0; col < Constants.STRIP_WIDTH; col++)
                        lineBuffer[Constants.STRIP_WIDTH * line
                                + col] = (alpha & 0xff) << 24
                                        | (red & 0xff) << 16 | (green & 0xff) << 8
                                        | (blue & 0xff);
                }
            } else {
                // Horizontal gradient: build the first line, copy it down.
                for (int line = 0; line < 24; line++) {
                    if (h <= 24 || rowY + 24 <= y + h
                            || line <= rowY - y - h) {
                        if (line == 0) {
                            for (int col = 0; col < Constants.STRIP_WIDTH; col++) {
                                int alpha = topA - (topA - botA) * col / w;
                                int red = topR - (topR - botR) * col / w;
                                int green = topG - (topG - botG) * col / w;
                                int blue = topB - (topB - botB) * col / w;
                                lineBuffer[Constants.STRIP_WIDTH * line + col] = (alpha & 0xff) << 24
                                        | (red & 0xff) << 16
                                        | (green & 0xff) << 8
                                        | (blue & 0xff);
                            }
                        } else {
                            System.arraycopy(lineBuffer, 0, lineBuffer,
                                    Constants.STRIP_WIDTH * line, Constants.STRIP_WIDTH);
                        }
                    } else
                        break;
                }
            }
            // A full 24-line band is always drawn. The clip set above trims anything past y + h
            // and past x + w.
            canvas.drawRGB(lineBuffer, 0, Constants.STRIP_WIDTH,
                    x, rowY, Constants.STRIP_WIDTH, 24, true);
        }
        // The clip is restored to the whole screen, not to whatever clip the caller had before.
        canvas.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
    }

    private static void loadLevel(boolean z) {
        Actor.pauseCounter = 0;
        // Modes 1 and 2 always start with no coins and gems set to 255. Otherwise the values come
        // from the resume buffer when one is flagged, or from the save slot. Gem entries take 9
        // bytes per slot, one per level.
        if (gameMode == 1 || gameMode == 2) {
            coinsCollected = 0;
            gemsCollected = 255;
        } else if (!z || readShort(Actor.saveBuffer, 0) == 0) {
            coinsCollected = readByte(saveData, 14 + activeIndex);
            gemsCollected = readByte(saveData, 17 + levelIndex + (activeIndex * 9));
        } else {
            coinsCollected = readByte(Actor.saveBuffer, 16);
            gemsCollected = readByte(Actor.saveBuffer, 17);
        }
        Creature.activeActors = null;
        short[] sArr = new short[20];
        Creature.resetGlobals();
        if (!z) {
            for (int i = 0; i < maxObjects; i++)
                itemFlags[i] = (byte) 0;
        }
        Actor.comboTimer = 0;
        Creature.initTable(50);
        int objIndex = 0;
        int pos = 0;
        // Each record: a count byte followed by that many little-endian shorts.
        while (pos < mapData.length) {
            byte numDefaults = mapData[pos++];
            // A marker needs two bytes, so the check only runs while at least two remain.
            if (pos < mapData.length - 1) {
                short marker = (short) ((mapData[pos] & 0xff) + (mapData[pos + 1] << 8));
                if (marker == 77) {
                    Creature.readRecord(mapData, pos + 2, numDefaults);
                    // The skip is 2 + (n - 1) * 2 = 2n bytes, the same as the other markers. For a
                    // count of 3 that is 6 bytes.
                    pos += 2 + ((numDefaults - 1) << 1);
                    continue;
                }
                if (marker == 70) {
                    pos += numDefaults << 1;
                    continue;
                }
                if (marker == 28) {
                    pos += numDefaults << 1;
                    continue;
                }
                if (marker == 80) {
                    pos += numDefaults << 1;
                    continue;
                }
                if (marker == 64) {
                    pos += numDefaults << 1;
                    continue;
                }
                if (marker == 62) {
                    pos += numDefaults << 1;
                    continue;
                }
            }
            int i = 0;
            while (i < numDefaults) {
                sArr[i] = (short) ((mapData[pos++] & 0xFF)
                        + (mapData[pos++] << 8));
                i++;
            }
            short s = sArr[0];
            // Type 0 records are filtered by sArr[4]. Mode 2 keeps only those with a non-zero
            // value, and other modes drop those equal to 1.
            if (s == 0) {
                if (gameMode == 2) {
                    if (sArr[4] == 0)
                        continue;
                } else if (sArr[4] == 1)
                    continue;
            }
            // Mode 2 keeps only types 0 and 57.
            if (gameMode == 2 && s != 0 && s != 57)
                continue;
            Creature creature = null;
            try {
                creature = new Creature(sArr);
            } catch (Exception e) {}
            if (creature.kind != 0) {
                int next = objIndex + 1;
                creature.objectIndex = objIndex;
                if (!z) {
                    storeObject(creature, next - 1);
                    objIndex = next;
                } else {
                    // On resume, a first entity byte of -99 marks a removed object. objIndex still
                    // advances so later objects keep their 14-byte slot in entityData.
                    if (entityData[(next - 1) * 14] == -99) {
                        objIndex = next;
                        continue;
                    }
                    // On resume, kind 65 in state 0 is not restored from its saved slot.
                    if (creature.kind != 65 || creature.state != 0) {
                        initActor(creature, next - 1);
                    }
                    objIndex = next;
                }
            }
            creature.setShorts(sArr);
            // Kinds 0 and 37 stay out of the object table, and the first such creature becomes the
            // player.
            if (creature.kind != 0 && creature.kind != 37) {
                if (creature.kind == 13 && cursorActor == null) {
                    cursorActor = creature;
                }
                recycleObject(creature);
                objects[objectCount - 1].objectIndex = objIndex - 1;
                continue;
            }
            if (player == null)
                player = creature;
        }
        if (levelTypes[levelIndex] == 4) {}
        Creature.updatePoints();
    }

    public static void playAccountSound() {
        if (demoEnabled && accountState != -1) {
            if (accountState == 0) {
                playSound(52);
            } else if (accountState == 1) {
                playSound(54);
            } else if (accountState == 2) {
                playSound(53);
            }
        }
    }

    static int readInt(byte[] buf, int pos) {
        return (buf[pos++] & 255)
                | ((buf[pos++] & 255) << 8)
                | ((buf[pos++] & 255) << 16)
                | ((buf[pos++] & 255) << 24);
    }

    static int writeInt(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) (value & 255);
        // Masking with 255 makes the shift kind irrelevant. The returned position follows the four
        // bytes, so writes can be chained.
        buf[pos++] = (byte) ((value >>> 8) & 255);
        buf[pos++] = (byte) ((value >>> 16) & 255);
        buf[pos++] = (byte) ((value >>> 24) & 255);
        return pos;
    }

    static void setTileRaw(int x, int y, int value) {
        int index = y * mapWidth + x;
        if (index < tileData.length) {
            // This skips the undo stack, so a later undo does not revert this change.
            tileData[index] = (byte) value;
        }
    }

    private static void renderMapRegion(int startX, int startY, int endX,
            int endY) {
        mapBuffer.setClip(0, 0, MAPBUFF_WIDTH, MAPBUFF_HEIGHT);
        // The map buffer wraps around, so tile positions are taken modulo its size.
        for (int row = startY; row <= endY; row++) {
            mapTileY = row;
            // With a 264-pixel buffer, 11 tile columns wrap. Map column 13 is drawn at buffer
            // column 2, x = 48.
            int i2 = row % (MAPBUFF_HEIGHT / 24);
            for (int i3 = startX; i3 <= endX; i3++) {
                mapTileX = i3;
                int i4 = i3 % (MAPBUFF_WIDTH / 24);
                try {
                    drawTiles(mapBuffer, i4 * 24, i2 * 24, mapWidth * row + i3);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }
    }

    private static void startLevel(boolean z) {
        // Lives reset to 2 only on a fresh start of a level whose type is not 4.
        if (!z && levelTypes[levelIndex] != 4)
            lives = 2;
        loadPending = false;
        Actor.attackActive = false;
        stopSound();
        // Objects are cleared before loadLevel refills the table. On resume the palettes and level
        // file are kept.
        clearObjects();
        loadLevel(z);
        if (!z) {
            clearPalettes();
            try {
                loadLevelFile(levelIndex);
            } catch (Exception e) {}
        }
        if (z) {
            incrementCounter(1);
            if (readShort(Actor.saveBuffer, 0) != 0) {
                player.posX = readShort(Actor.saveBuffer, 2);
                player.posY = readShort(Actor.saveBuffer, 4);
                player.anchorX = readShort(Actor.saveBuffer, 6);
                player.fallToGround();
                player.setState(0);
                player.facingLeft = readShort(Actor.saveBuffer, 8) == 1;
                timers[0] = readShort(Actor.saveBuffer, 10);
                timers[3] = readShort(Actor.saveBuffer, 12);
                // The third timer is saved in seconds, so a stored 45 becomes 45000.
                timers[2] = readShort(Actor.saveBuffer, 14) * 1000;
            } else {
                resetStats();
                player.facingLeft = false;
            }
        } else {
            resetStats();
            // A fresh start clears the resume flag, so a later load reads coins and gems from the
            // save slot instead.
            writeShort(Actor.saveBuffer, 0, (short) 0);
        }
        resetPlayer();
        Actor.boundsEnabled = false;
        Actor.minX = 0;
        Actor.maxX = 0;
        Actor.minY = 0;
        Actor.maxY = 0;
        tileDirty = false;
        cameraMinX = 0;
        cameraMaxX = 0;
        cameraMinY = 0;
        cameraMaxY = 0;
        resetLayers();
        resetLevelState();
        createSprites();
        resetPauseFlags();
        flashTimer = (byte) 0;
        pendingActions = 0;
        Actor.hero = null;
        spawnCount = 0;
        cameraAnchor = null;
        itemCountB = 0;
        itemCountA = 0;
        ammo = 0;
        Actor.frozen = false;
        activeLayer = -1;
        if (bannerSprites != null) {
            for (int i = 0; i < bannerSprites.length; i++)
                bannerSprites[i] = null;
            bannerSprites = null;
        }
        Actor.markers = null;
        bonusTile = null;
        panelOffsetX = 36;
        panelOffsetY = 24;
        if (extraTiles != null) {
            for (int i = 0; i < extraTiles.length; i++)
                extraTiles[i] = null;
            extraTiles = null;
        }
        Actor.clearLevelState();
        bombCount = 0;
        bonusCount = 0;
        if (!z) {
            ambientTrack = -2;
            ambientActive = false;
        }
        introY = 0;
        cameraIdle = 0;
        companionActor = null;
        Actor.currentLevel = -1;
        gameRoot = null;
        setScreen(8);
        confirmSelection();
    }

    static int readBytes(byte[] buf, int pos, int count) throws IOException {
        int remaining = count;
        while (remaining > 0) {
            // A single read can return fewer bytes than asked for, so this loops until count bytes
            // are in buf.
            int read = levelStream.read(buf, pos, remaining);
            remaining -= read;
            pos += read;
        }
        streamPosition += count;
        return count;
    }
}
