package com.solsatra.android.GAND.GloftPOPZ_ML;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class GameEngine extends GameBase implements Updatable, Drawable2, Layout, Runnable {
    static Sprite titleFont;
    public static boolean cameraLocked;
    static int pendingActions;
    static boolean shakeVertical;
    public static Sprite[] cachedFonts;
    private static Graphics backBuffer;
    public static int gameState;
    public static int selectedIndex;
    private static boolean dialogOpen;
    private static Graphics highlightBuffer;
    public static int slotOffset;
    public static int cursorLimit;
    public static boolean gameRunning;
    private static BitmapImage cursorImage;
    public static int introY;
    private static int mapWidth;
    static int[] angleTable;
    public static int mapTileX;
    public static int mapTileY;
    static int layer;
    static int layerCount;
    public static Creature cursorActor;
    public static Creature player;
    private static byte[] chunkBuffer;
    public static int visibleCount;
    public static short[] buttonStates;
    public static boolean actionPending;
    public static int targetButton;
    public static int activeLayer;
    static String language;
    private static String resourceName;
    private static InputStream levelStream;
    private static int currentOffset2;
    private static int[] entryOffsets;
    private static short entryCount;
    private static short[] blockStarts;
    private static int currentBlock;
    static int currentLength;
    public static int lastGameState;
    public static int lastMode;
    public static String lastBottomLabel;
    public static String lastTopLabel;
    static Sprite buttonSprites = null;
    private static Sprite[] layerRenderers = new Sprite[3];
    private static int labelOffset = 0;
    private static boolean levelLoaded = false;
    static int animFrame2 = 0;
    private static int chapterIndex = 0;
    private static int[][] chapterLevels = {{1, 3, 34, 28, 5, 4, 6, 7}, {12, 13, 4, 6, 0}, {10}, {2, 1, 3, 34, 28, 5, 4, 6, 7}, {29, 30, 31}, {24, 87, 80, 92, 94}, {24, 87, 94}, {46, 47}, {35, 36}};
    private static int[] chapterStack = new int[8];
    private static int[] pathYs = new int[8];
    public static byte[] entityData = new byte[GameEngine.maxItems * 14];
    private static byte[][] paletteA = new byte[3][];
    private static byte[][] paletteB = new byte[3][];
    static int keyBase3 = 3;
    static int firstLayer = 4;
    private static String[][] menuLabels = new String[GameEngine.textTableCount * 7][];
    static int FORMAT_PLAIN = 0;
    static int FORMAT_COMMA = 1;
    static int FORMAT_DOT = 2;
    public static int firstItem = 0;
    public static Playable[] levelSprites = new Playable[37];
    public static boolean musicOn = true;
    public static Playable currentPlayer = null;
    public static int currentTrackId = -1;
    static int[] lineBuffer = new int[Layout.lineCount * 24];
    static BitmapImage cachedImage = null;
    public static boolean introShown = false;
    public static boolean labelsShown = false;
    private static boolean bottomLabelSet = false;
    private static boolean infoReady = false;
    static Vector buttons = new Vector<>(10);
    static ClickArea cachedElement = null;

    public static int angleToIndex(int value) {
        if (value > 256 || value < 0) {
            return -1;
        }
        for (int index = 0 ; index < 64 ; index++) {
            // angleTable is read as descending: the match is the first slot whose value is at or
            // above the input while the next slot is at or below it. The table needs at least 65
            // entries because index + 1 reaches 64.
            if (angleTable[index] >= value && 
                angleTable[index + 1] <= value) {
                // Slots count from 1, so the result runs 1..90. A match at slot 31 gives 32 and
                // 90*32/64 = 45. Inputs inside 0..256 that fall in no bracket return -1.
                index++;
                return (90 * index) / 64;
            }
        }
        return -1;
    }

    public static int complementAngle(int value) {
        return cosine(90 - value);
    }

    static Sprite loadRecord(int index) throws IOException {
        Sprite sprite = new Sprite();
        sprite.load(readRecord(index), 0);
        return sprite;
    }

    public static Sprite getCachedFont(int index) {
        return cachedFonts[index];
    }

    private static void loadResource(int index) throws IOException {
        openPack("/14");
        byte[] data = readRecord(index);
        closePack();
        loadStrings(index, data);
    }

    private static void clearSlot(int index) {
        clearStrings(index);
    }

    static void clearStrings(int index) {
        menuLabels[index] = null;
    }

    static int seekEntry(int index) throws IOException {
        // Find block that contains index element
        int block;
        // Picks the last block whose first entry is at or before index, so blockStarts must be
        // ascending.
        for (block = entryCount-1; block >= 0; block--) {
            if (blockStarts[block] <= index)
                break;
        }
        if (currentBlock != block) {
            currentBlock = block;
            closePack();
            // Block 0 is the bare resource name and starts with a header of two ints plus one int
            // per entry. The header is read through before the position is reset, so entry offsets
            // are taken from past it.
            if (currentBlock == 0) {
                levelStream = openResource(resourceName.getClass(), resourceName);
                readPackInt();
                readPackInt();
                for (int i = 0; i < entryCount; i++)
                    readPackInt();
            } else {
                // Later blocks are separate resources named with the block number appended, e.g.
                // name "lvl" and block 2 open "lvl_2".
                levelStream = openResource(resourceName.getClass(), new StringBuffer().append(resourceName).append("_").append(currentBlock).toString());
            }
            resetReadPosition();
        } else {
            if (levelStream == null) {
                if (currentBlock == 0)
                    levelStream = openResource(resourceName.getClass(), resourceName);
                else 
                    levelStream = openResource(resourceName.getClass(), new StringBuffer().append(resourceName).append("_").append(currentBlock).toString());
            }
        }

        // Offsets are stored per block, so the global index becomes an index within the current
        // block.
        index -= blockStarts[currentBlock];
        int entryOfs = entryOffsets[index];
        // entryOffsets holds one more value than there are entries so the last entry has an end.
        // The byte count is one less than the gap: offsets 10 and 25 give 14.
        int entryLen = entryOffsets[index+1] - entryOffsets[index] - 1;

        seekTo(entryOfs);
        currentLength = readLength();
        return entryLen;
    }

    static byte[] readRecord(int index) throws IOException {
        byte[] dst;

        int entryLen = seekEntry(index);
        // Equal neighbouring offsets give -1, and that entry reads as null rather than an empty
        // array.
        if (entryLen < 0) {
            dst = null;
        } else {
            dst = new byte[entryLen];
            readBytes(dst, 0, dst.length);
        }

        return dst;
    }

    static void seekTo(int ofs) throws IOException {
        if (currentOffset2 == ofs)
            return;

        // The stream only reads forward, so going back reopens the block's resource and skips from
        // its start. In that case ofs is used as an absolute count.
        if (currentOffset2 > ofs) {
            closePack();
            if (currentBlock == 0)
                levelStream = openResource(resourceName.getClass(), resourceName);
            else
                levelStream = openResource(resourceName.getClass(),
                                           new StringBuffer().append(resourceName).append("_").append(currentBlock).toString());
        } else {
            // Moving forward skips only the distance from the current position.
            ofs -= currentOffset2;
        }
        skipBytes(ofs);
    }

    static void skipBytes(int howMuch) throws IOException {
        if (howMuch == 0)
            return;
        
        if (chunkBuffer == null)
            chunkBuffer = new byte[256];
        
        // Skipping reads through a 256-byte scratch buffer created on first use. 600 bytes become
        // reads of 256, 256 and 88; zero or negative counts read nothing.
        while (howMuch > 256) {
            readBytes(chunkBuffer, 0, 256);
            howMuch -= 256;
        }
        if (howMuch > 0)
            readBytes(chunkBuffer, 0, howMuch);
    }

    private static String formatTime(int seconds) {
        String result;
        // Zero is shown as an unset time rather than 00:00.
        if (seconds == 0) {
            result = "--:--";
        } else {
            // Minutes are not capped at 59: 125 gives "02:05" and 6000 gives "100:00".
            int minutes = seconds / 60;
            seconds %= 60;
            result = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
        }
        return result;
    }

    private static void moveSelection(int count) {
        if (count > 0) {
            if (isKeyDown(16388)) {
                if (chapterIndex == 2 && selectedIndex <= 0) {
                    return;
                } else {
                    if (chapterIndex == 4) {
                        animFrame2 = 95;
                    }
                    // Stepping back adds count - 1 and takes the remainder, so 0 wraps to the last
                    // item. For count 8, item 0 becomes 7.
                    selectedIndex += count-1;
                    selectedIndex %= count;
                    // In chapters 0 and 3, level 28 is stepped over once unless extras are
                    // enabled. count must not exceed the length of the chapter's chapterLevels
                    // row.
                    if ((chapterIndex == 0 || chapterIndex == 3) && !Options.isExtraEnabled() && chapterLevels[chapterIndex][selectedIndex] == 28) {
                        selectedIndex += count-1;
                        selectedIndex %= count;
                    }
                    // Wrapping onto the last item scrolls the window so it ends on that item.
                    if (selectedIndex == count - 1) {
                        firstItem = count - visibleCount;
                        GameEngine.introShown = false;
                    }
                    // Keeps the selection inside the visible window of visibleCount rows starting
                    // at firstItem.
                    if (selectedIndex < firstItem) {
                        firstItem = selectedIndex;
                        GameEngine.introShown = false;
                    }
                    playSound(36);
                }
            } else if (isKeyDown(33024)) {
                // Chapter 2 stops at cursorLimit - 1 instead of wrapping, just as it stops at 0
                // going back.
                if (chapterIndex == 2 && selectedIndex >= cursorLimit - 1) {
                    return;
                } else {
                    if (chapterIndex == 4) {
                        animFrame2 = 95;
                    }
                    selectedIndex++;
                    selectedIndex %= count;
                    if ((chapterIndex == 0 || chapterIndex == 3) && !Options.isExtraEnabled() && chapterLevels[chapterIndex][selectedIndex] == 28) {
                        selectedIndex++;
                        selectedIndex %= count;
                    }
                    // Wrapping to the first item scrolls the window back to the top.
                    if (selectedIndex == 0) {
                        firstItem = 0;
                        GameEngine.introShown = false;
                    }
                    // Scrolls just far enough that the selection becomes the bottom visible row.
                    if (selectedIndex > firstItem + visibleCount - 1) {
                        firstItem = selectedIndex - visibleCount + 1;
                        GameEngine.introShown = false;
                    }
                    playSound(36);
                }
            }
        }
    }

    private static void drawSmallBorder(int y) {
        // The band is 36 pixels tall, centred on y, and 320 wide as two 160-pixel halves meeting
        // at screen centre. The halves use the same colours swapped, so the fade mirrors around
        // the centre. The 1-pixel lines above and below frame it.
        fillGradient(GameEngine.backBuffer, Layout.screenWidth / 2, y - 18 - 1, 320 / 2, 36, -1429334016, 13506560, 0);
        fillGradient(GameEngine.backBuffer, Layout.screenWidth / 2 - (320 / 2), y - 18 - 1, 320 / 2, 36, 13506560, -1429334016, 0);
        fillGradient(GameEngine.backBuffer, Layout.screenWidth / 2, y - 18 - 2, 320 / 2, 1, -1427721419, 15119157, 0);
        fillGradient(GameEngine.backBuffer, Layout.screenWidth / 2 - (320 / 2), y - 18 - 2, 320 / 2, 1, 15119157, -1427721419, 0);
        fillGradient(GameEngine.backBuffer, Layout.screenWidth / 2, y + 18 - 1, 320 / 2, 1, -1427721419, 15119157, 0);
        fillGradient(GameEngine.backBuffer, Layout.screenWidth / 2 - (320 / 2), y + 18 - 1, 320 / 2, 1, 15119157, -1427721419, 0);
    }

    private static void drawLargeBorder(int y) {
        // Same layout as the small border with a 72-pixel band.
        fillGradient(GameEngine.backBuffer, Layout.screenWidth / 2, y - 36 - 1, 320 / 2, 72, -1429334016, 13506560, 0);
        fillGradient(GameEngine.backBuffer, Layout.screenWidth / 2 - (320 / 2), y - 36 - 1, 320 / 2, 72, 13506560, -1429334016, 0);
        fillGradient(GameEngine.backBuffer, Layout.screenWidth / 2, y - 36 - 2, 320 / 2, 1, -1427721419, 15119157, 0);
        fillGradient(GameEngine.backBuffer, Layout.screenWidth / 2 - (320 / 2), y - 36 - 2, 320 / 2, 1, 15119157, -1427721419, 0);
        fillGradient(GameEngine.backBuffer, Layout.screenWidth / 2, y + 36 - 1, 320 / 2, 1, -1427721419, 15119157, 0);
        fillGradient(GameEngine.backBuffer, Layout.screenWidth / 2 - (320 / 2), y + 36 - 1, 320 / 2, 1, 15119157, -1427721419, 0);
    }

    public static void releaseButton(int button) {
        if(GameEngine.gameRunning) {
            // During play, releasing a button also stops all motion of both cursorActor and
            // player.
            GameEngine.cameraLocked = true;
            GameEngine.introY = 40;
            
            resetControls();
            cursorActor.accelY = 0;
            cursorActor.velX = 0;
            cursorActor.accel = 0;
            cursorActor.velY = 0;
            player.accelY = 0;
            player.velX = 0;
            player.accel = 0;
            player.velY = 0;
        }

        buttonStates[button] = 0;
        // Releasing any button other than the awaited one marks targetButton as -2. handleMessage
        // then turns the next button request into -1 instead of a lookup.
        if(targetButton >= 0 && button != targetButton) {
            targetButton = -2;
        }
        Actor.fps = 0;
    }

    public static void resetButton(int key) {
        buttonStates[key] = -2;
        boolean locked = true;
        // The camera unlocks only when no entry is 0 or above, i.e. every button is back at -2.
        for(int i = 0; i < buttonStates.length; i++) {
            if(buttonStates[i] >= 0) {
                locked = false;
            }
        }

        if(locked) {
            GameEngine.cameraLocked = false;
            GameEngine.introY = 0;
        }

        updateButtons();
        // activeLayer 308 is consumed once: it is cleared to -1 before the state change.
        if(GameEngine.activeLayer == 308) {
            GameEngine.activeLayer = -1;
            setGameState(15);
        }
    }

    // Message arguments are little-endian shorts following msgPos
    static int handleMessage(int key, byte[] msg, int msgPos, int player, int targetPlayer) {
        int result = getMessageSize(key);
        // The size is returned even when the message is skipped, so the caller can step past
        // messages meant for other players.
        if (player != targetPlayer) {
            return result;
        }

        switch(key) {
            case 100 : {
                // Each argument is two bytes, low byte first, read as signed: bytes 0x34, 0x12
                // give 0x1234.
                short x = (short) ((msg[msgPos] & 0xFF) + ((msg[msgPos + 1] & 0xFF) << 8));
                msgPos += 2;
                short y = (short) ((msg[msgPos] & 0xFF) + ((msg[msgPos + 1] & 0xFF) << 8));
                msgPos += 2;
                short z = (short) ((msg[msgPos] & 0xFF) + ((msg[msgPos + 1] & 0xFF) << 8));
                msgPos += 2;
                getEntity(x).moveTo(y, z);
                break;
            }
            
            case 101 : {
                int v = (short) ((msg[msgPos] & 0xFF) + ((msg[msgPos + 1] & 0xFF) << 8));
                msgPos += 2;
                if(targetButton != -2) targetButton = indexOfButton(v);
                else targetButton = -1;
                break;
            }
            
            case 102 : {
                int v = (short) ((msg[msgPos] & 0xFF) + ((msg[msgPos + 1] & 0xFF) << 8));
                msgPos += 2;
                // Negative values stop all sounds, 0..17 are music ids and 18 or above are sound
                // ids.
                if(v < 0) stopAllSounds();
                else if(v < 18) playMusic(v);
                else playSound(v);
                break;
            }

            case 103 : {
                stopAllSounds();
                break;
            }
            
            case 104 : {
                int value = (short) ((msg[msgPos] & 0xFF) + ((msg[msgPos + 1] & 0xFF) << 8));
                msgPos += 2;
                setVolume(value, true);
                break;
            }
            
            case 105 : {
                int v1 = (short) ((msg[msgPos] & 0xFF) + ((msg[msgPos + 1] & 0xFF) << 8));
                msgPos += 2;
                int v2 = (short) ((msg[msgPos] & 0xFF) + ((msg[msgPos + 1] & 0xFF) << 8));
                msgPos += 2;
                int v3 = (short) ((msg[msgPos] & 0xFF) + ((msg[msgPos + 1] & 0xFF) << 8));
                msgPos += 2;
                // The first argument picks which slot group checkSlot tests. A hit clears
                // actionPending and moves to state 21.
                if(v1 == 1) {
                    if (checkSlot(8, GameEngine.keyBase3, v2, v3)) {
                        GameEngine.actionPending = false;
                        setGameState(21);
                    }
                } else {
                    if (checkSlot(2, firstLayer + slotOffset, v2, v3)) {
                        GameEngine.actionPending = false;
                        setGameState(21);
                    }
                }
                break;
            }
        }

        return result;
    }

    // Writes a little-endian short and returns the position after it
    static int writeShort(byte[] dst, int dstOfs, short src) {
        // Only the low 16 bits are written; src 0x1234 stores 0x34 then 0x12.
        dst[dstOfs++] = (byte) src;
        dst[dstOfs++] = (byte) (src>>>8);
        return dstOfs;
    }

    public static final InputStream openResource(Class clazz, String name) {
        // clazz is not used; the lookup goes by name only.
        return ResourceLoader.getResourceAsStream(name);
    }

    public static String formatCount(long number) {
        boolean plus = number >= 0;
        number = Math.abs(number);
        String result = String.valueOf(number);
        int delim = FORMAT_PLAIN;
        boolean delimInThousands = false;
        // EN groups with commas; DE, GE, IT, BR, PT-BR and TR with dots; the rest with spaces. SP,
        // FR, RU and CZ group only numbers of five or more digits.
        if (language.equals("EN")) {
            delimInThousands = false;
            delim = FORMAT_COMMA;
        } else if (language.equals("DE") ||
                   language.equals("GE") ||
                   language.equals("IT")) {
            delimInThousands = false;
            delim = FORMAT_DOT;
        } else if (language.equals("SP")) {
            delimInThousands = true;
        } else if (language.equals("FR")) {
            delimInThousands = true;
        } else if (language.equals("PT")) {
        } else if (language.equals("PL")) {
            delimInThousands = false;
        } else if (language.equals("BR") ||
                   language.equals("PT-BR")) {
            delimInThousands = false;
            delim = FORMAT_DOT;
        } else if (language.equals("RU")) {
            delimInThousands = true;
        } else if (language.equals("TR")) {
            delimInThousands = false;
            delim = FORMAT_DOT;
        } else if (language.equals("CZ")) {
            delimInThousands = true;
        }
        // Under the five-digit rule, "1234" stays ungrouped and 12345 becomes "12 345". English
        // 1234567 becomes "1,234,567".
        if (!delimInThousands || result.length() >= 5) {
            int pos = result.length();
            String text = "";
            // Groups of three are taken from the right. The leftmost group may be shorter, and a
            // separator is added before every group but the last.
            for (; pos > 0; pos -= 3) {
                String delimString = " ";
                if (delim == FORMAT_DOT) {
                    delimString = ".";
                } else if (delim == FORMAT_COMMA) {
                    delimString = ",";
                }
                if (!delimInThousands || (delimInThousands && result.length() >= 5)) {
                    if (pos != result.length()) {
                        text = new StringBuffer().append(delimString).append(text).toString();
                    }
                    text = new StringBuffer().append(result.substring(pos - 3 < 0 ? 0 : pos - 3, pos)).append(text).toString();
                }
            }
            result = text;
        }
        // Negative numbers get "- " with a space, e.g. -1500 in English reads "- 1,500".
        if (!plus) {
            result = new StringBuffer().append("- ").append(result).toString();
        }
        return result;
    }

    public static void queueDraw(int x, int y, int w, int h, int action) {
        ClickArea elem = new ClickArea(x, y, w, h, action);
        buttons.addElement(elem);
        // The cached lookup is dropped so the new area is seen.
        cachedElement = null;
    }

    private static void drawCursor(int offsetX, int offsetY, int w, int h, int x, int y) {
        // The clip shows only a w by h window at (x, y), and the image is shifted by the offset so
        // the wanted cell lands in it.
        clipArea(x, y, w, h);
        backBuffer.drawImage(cursorImage, x - offsetX, y - offsetY, 0);
    }

    public static void dispatchAction(int param1, int param2, int param3,
                                   int param4, int action, boolean now) {
        // The state and chapter are recorded before the area changes, whether it is cleared or
        // registered.
        lastGameState = gameState;
        lastMode = chapterIndex;
        if (now) {
            clearArea(action);
        } else {
            registerArea(param1, param2, param3, param4, action);
        }
        // Clearing or registering action 100 marks the labels as shown, which stops showDialogFull
        // from registering them again.
        if (action == 100) {
            labelsShown = true;
        }
    }

    public static void playTrack(int trackId, int loops, boolean force) {
        if (musicOn && trackId >= 0) {
            if (levelSprites[trackId] != null) {
                try {
                    // A track that is already current and in state 400 is left running, not
                    // restarted.
                    if (trackId == GameEngine.currentTrackId && levelSprites[trackId].getState() == 400) {
                        return;
                    }
                } catch (Exception exc) {}
                try {
                    currentPlayer = levelSprites[trackId];
                    // Checking 100 before 200 lets a player realized here also be prefetched in
                    // the same call.
                    if (currentPlayer.getState() == 100) {
                        currentPlayer.realize();
                    }
                    if (currentPlayer.getState() == 200) {
                        currentPlayer.prefetch();
                    }
                    // If any step throws, the failure is ignored and currentTrackId keeps its old
                    // value.
                    levelSprites[trackId].start();
                    GameEngine.currentTrackId = trackId;
                } catch (Exception exc2) {}
            }
        }
    }

    static void setVolume(int volume, boolean increase) {
        GameEngine.shakeVertical = increase;
        // Only the magnitude is stored; the sign of volume is dropped.
        pendingActions = Math.abs(volume);
    }

    static void loadStrings(int index, byte[] data) {
        if (data != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dataIS = new DataInputStream(bais);
                DataInputStream stringIS = null;
                // Layout: a 4-byte little-endian count, then count 2-byte little-endian lengths,
                // then the string bytes back to back.
                int count = dataIS.read() & 0x000000FF | ((dataIS.read() & 0x000000FF) << 8) | ((dataIS.read() & 0x000000FF) << 16) | ((dataIS.read() & 0x000000FF) << 24);
                short[] stringLength = new short[count];
                for (int i = 0; i < count; i++) {
                    stringLength[i] = (short) ((dataIS.read() & 0x00FF) | ((dataIS.read() & 0x00FF) << 8));
                }
                // The table is assigned before the strings are read. Any exception leaves the
                // remaining slots null, and a length above 32767 reads as negative and throws.
                menuLabels[index] = new String[count];
                for (int i = 0; i < count; i++) {
                    short len = stringLength[i];
                    byte[] stringBuffer = new byte[len];
                    byte[] stringBuffer_aux = new byte[len + 2];
                    dataIS.read(stringBuffer, 0, len);
                    // Prefix the bytes with their length so readUTF can decode them
                    stringBuffer_aux[0] = (byte) (stringBuffer.length >> 8);
                    stringBuffer_aux[1] = (byte) (stringBuffer.length);
                    System.arraycopy(stringBuffer, 0, stringBuffer_aux, 2, stringBuffer.length);
                    bais = new ByteArrayInputStream(stringBuffer_aux);
                    stringIS = new DataInputStream(bais);
                    menuLabels[index][i] = stringIS.readUTF();
                }
                dataIS.close();
                bais.close();
                stringIS.close();
            } catch (Exception e) {}
        }
    }

    private static void drawTiles(Graphics g, int x, int y, int id) {
        GameEngine.layer = 2;
        layerCount = 3;
        // Layers are drawn in the order 2, 0, 1.
        for (int i = 0, l = GameEngine.layer; i < layerCount; i++, l = (l + 1) % layerCount) {
            if (id < 0 || id >= paletteA[l].length) {
                gameState = 11;
            }
            // The top layer is left out where this cell and all its neighbours have a tile on a lower layer
            try {
                // The neighbour tests use mapTileX and mapTileY, so they must point at the cell id
                // describes. On the bottom row the lookups below the cell run past the array, and
                // the caught exception lets the top-layer tile be drawn.
                if (l == 2
                        && ((paletteA[0][id] & 0xFF) != 255 || (paletteA[1][id] & 0xFF) != 255)
                        && (mapTileX <= 0 || mapTileY <= 0
                                || (paletteA[0][(mapTileX - 1) + ((mapTileY - 1) * mapWidth)] & 0xFF) != 255
                                || (paletteA[1][(mapTileX - 1) + ((mapTileY - 1) * mapWidth)] & 0xFF) != 255)
                        && (mapTileY <= 0
                                || (paletteA[0][mapTileX + ((mapTileY - 1) * mapWidth)] & 0xFF) != 255
                                || (paletteA[1][mapTileX + ((mapTileY - 1) * mapWidth)] & 0xFF) != 255)
                        && (mapTileY <= 0
                                || (paletteA[0][(mapTileX + 1) + ((mapTileY - 1) * mapWidth)] & 0xFF) != 255
                                || (paletteA[1][(mapTileX + 1) + ((mapTileY - 1) * mapWidth)] & 0xFF) != 255)
                        && (mapTileX <= 0
                                || (paletteA[0][(mapTileX - 1) + (mapTileY * mapWidth)] & 0xFF) != 255
                                || (paletteA[1][(mapTileX - 1) + (mapTileY * mapWidth)] & 0xFF) != 255)
                        && ((paletteA[0][(mapTileX + 1) + (mapTileY * mapWidth)] & 0xFF) != 255
                                || (paletteA[1][(mapTileX + 1) + (mapTileY * mapWidth)] & 0xFF) != 255)
                        && (mapTileX <= 0
                                || (paletteA[0][(mapTileX - 1) + ((mapTileY + 1) * mapWidth)] & 0xFF) != 255
                                || (paletteA[1][(mapTileX - 1) + ((mapTileY + 1) * mapWidth)] & 0xFF) != 255)
                        && ((paletteA[0][mapTileX + ((mapTileY + 1) * mapWidth)] & 0xFF) != 255
                                || (paletteA[1][mapTileX + ((mapTileY + 1) * mapWidth)] & 0xFF) != 255)
                        && ((paletteA[0][(mapTileX + 1) + ((mapTileY + 1) * mapWidth)] & 0xFF) != 255
                                || (paletteA[1][(mapTileX + 1) + ((mapTileY + 1) * mapWidth)] & 0xFF) != 255)) {
                    continue;
                }
            } catch (Exception e) {}
            // 255 marks an empty cell on that layer.
            if ((paletteA[l][id] & 0xFF) == 255) {
                continue;
            }
            int t = paletteA[l][id] & 0xFF;
            int f = 0;
            // Two flag bits per tile, four tiles per byte
            int tf = paletteB[l][id >> 2] & 0xFF;
            // The first tile of each byte sits in the top two bits. For id 6 the byte is 1 and the
            // shift is (3 - 2) * 2 = 2.
            tf >>= (3 - (id & 3)) << 1;
            tf &= 3;
            if (tf != 0) {
                if ((tf & 1) != 0) {
                    f |= 1;
                }
                if ((tf & 2) != 0) {
                    f |= 2;
                }
            }
            layerRenderers[(l)].paintFrame(g, t, x, y, f);
        }
    }

    static void drawHighlight(Graphics g, int x, int y, int w, int h, int color) {
        // Runs only in state 2 with chapter 0 or 3, or in state 9.
        if (gameState != 2 || (chapterIndex != 0 && chapterIndex != 3)) {
            if (gameState != 9) {
                return;
            }
        }
        // The strip is built once from color. Later calls ignore color until cachedImage is
        // cleared.
        if (cachedImage == null) {
            for (int i = 0; i < lineBuffer.length; i++) {
                lineBuffer[i] = color;
            }
            cachedImage = BitmapImage.createRGBImage(lineBuffer, Layout.lineCount, 24, true);
            levelLoaded = true;
        }
        // levelLoaded is set only when the image is built, so drawing happens only on that call.
        if (!(cachedImage == null || !levelLoaded)) {
            levelLoaded = false;
            GameEngine.highlightBuffer.setClip(x, y, w, h);
            // The clip area is covered by 24-pixel-tall copies of the strip stacked down from y.
            for (int i = y; i < y + h; i += 24) {
                GameEngine.highlightBuffer.drawImage(cachedImage, x, i, 0);
            }
            if (GameEngine.highlightBuffer != null) {
                buttonSprites.paintAnimFrame(GameEngine.highlightBuffer, 17, 0, 0, 0, 0, 0, 0);
                buttonSprites.paintAnimFrame(GameEngine.highlightBuffer, 17, 0, 240, 0, 0, 0, 0);
            }
        }
    }

    public static void storeObject(Creature obj, int idx) {
        // This changes the creature's own state, not only the saved copy.
        if (obj.kind == 42 && obj.state == 19) {
            obj.setState(20);
        }
        // Each record is 14 bytes: state, frame, x and y as 16-bit values, then variant and flags
        // at 6 and 10. State and frame keep 8 bits, x and y 16. idx must be below maxItems.
        entityData[(idx * 14) + 1] = (byte) obj.frame;
        entityData[idx * 14] = (byte) obj.state;
        writeShort(entityData, (idx * 14 + 2), (short) obj.x);
        writeShort(entityData, (idx * 14 + 4), (short) obj.y);
        // Kind 66, variant 5 in state 0 is saved as variant 6 with flag bit 16 set.
        if (obj.kind == 66 && obj.variant == 5 && obj.state == 0) {
            writeInt(entityData, (idx * 14 + 6), 6);
            writeInt(entityData, (idx * 14 + 10), obj.flags | 16);
        } else {
            writeInt(entityData, (idx * 14 + 6), obj.variant);
            writeInt(entityData, (idx * 14 + 10), obj.flags);
        }
    }

    private static void showDialog(String topLabel, String bottomLabel) {
        showDialogSticky(topLabel, bottomLabel, true);
    }

    private static void showDialogSticky(String topLabel, String bottomLabel, boolean animateIn) {
        showDialogFull(topLabel, bottomLabel, animateIn, false);
    }

    private static void showDialogFull(String topLabel, String bottomLabel, boolean animateIn, boolean force) {
        // Nothing is drawn while dialogOpen is set unless force is given.
        if(!GameEngine.dialogOpen || force) {
            titleFont.selectVariant(0);
            if(bottomLabel != null && bottomLabel != "") {
                if(animateIn) {
                    buttonSprites.paintAnimFrame(GameEngine.backBuffer, 18, 0, 0, Layout.screenHeight, 0, 0, 0);
                }

                titleFont.prepareText(bottomLabel);
                GameEngine.labelOffset = 6;
                GameEngine.backBuffer.setClip(0, Layout.screenHeight - buttonSprites.frameHeight(42), Layout.screenWidth, 46);
                // The bottom label is drawn at the left edge and the top label at the right.
                buttonSprites.paintFrameAt(GameEngine.backBuffer, 42, Sprite.labelWidth - 320 + 34, Layout.screenHeight - buttonSprites.frameHeight(42), 0, 0, 0);
                titleFont.drawString(GameEngine.backBuffer, bottomLabel, GameEngine.labelOffset, Layout.screenHeight + 1 - 10, 36);
                GameEngine.infoReady = true;
            }

            if(topLabel != null && topLabel != "") {
                if(animateIn) {
                    buttonSprites.paintAnimFrame(GameEngine.backBuffer, 19, 0, Layout.screenWidth, Layout.screenHeight, 0, 0, 0);
                }

                titleFont.prepareText(topLabel);
                GameEngine.labelOffset = -6;
                buttonSprites.paintFrameAt(GameEngine.backBuffer, 42, Layout.screenWidth - Sprite.labelWidth - 34, Layout.screenHeight - buttonSprites.frameHeight(42), 0, 0, 0);
                titleFont.drawString(GameEngine.backBuffer, topLabel, Layout.screenWidth + GameEngine.labelOffset, Layout.screenHeight + 1 - 10, 40);
                GameEngine.bottomLabelSet = true;
            }

            // Labels are compared by reference, so a new String with the same text still counts as
            // a change.
            if(GameEngine.lastBottomLabel != bottomLabel || GameEngine.lastTopLabel != topLabel) {
                GameEngine.lastBottomLabel = bottomLabel;
                GameEngine.lastTopLabel = topLabel;
                labelsShown = false;
            }

            // Touch areas are set up again only after a label change. An empty label clears its
            // area, and 100 is always dispatched, which sets labelsShown.
            if(!labelsShown) {
                if(bottomLabel == null || bottomLabel == "") {
                    GameEngine.dispatchAction(0, 0, 0, 0, 99, true);
                } else {
                    GameEngine.dispatchAction(
                        bottomLabel.length() * titleFont.glyphWidths[0] - 320 + 34, 
                        Layout.screenHeight - buttonSprites.frameHeight(42), 
                        320, 46, 99, false);
                }

                if(topLabel == null || topLabel == "") {
                    GameEngine.dispatchAction(0,0,0,0,100, true);
                } else {
                    GameEngine.dispatchAction(
                        Layout.screenWidth - topLabel.length() * titleFont.glyphWidths[0] - 34, 
                        Layout.screenHeight - buttonSprites.frameHeight(42), 
                        320, 46, 100, false);
                }
            }
        }
    }
}
