package com.solsatra.android.GAND.GloftPOPZ_ML;

import java.io.IOException;
import java.util.Vector;

// Menu, chapter-select, title and intro drawing, the flag and screen-stack helpers, and the
// input handling for those screens. The other members of the class are declared elsewhere.
class GameEngine extends GameBase implements Updatable, Drawable2, Drawable, Runnable {
    static Sprite titleFont;
    static Sprite textFont;
    public static int cameraEase;
    public static int cameraX;
    public static boolean cameraLocked;
    public static Creature cameraAnchor;
    public static Sprite[] cachedFonts;
    private static GameImage backgroundImage;
    private static GameImage backdropImage;
    private static Command graphics;
    public static int gameState;
    public static int blinkCounter;
    public static boolean musicPaused;
    public static int cameraX2;
    public static int cameraY;
    public static int coinCount;
    public static int lifeCount;
    public static int cameraVelX;
    public static int cameraVelY;
    public static int selectedIndex;
    private static boolean dialogOpen;
    private static GameImage splashImage;
    private static Command backBuffer;
    public static int levelIndex;
    public static int cursorLimit;
    public static int itemIndex;
    public static int introY;
    public static int currentOffset;
    public static int ammo;
    public static int canvasWidth;
    private static byte[] tileData;
    private static int mapCols;
    private static int mapRows;
    public static Creature player;
    public static short[] keyTable;
    static int enabledFlags;
    static int keyPressedMask;
    static int lockedFlags;
    static int heldFlags;
    static int activeFlags;
    static int liveFlags;
    static int blockedFlags;
    static String language;
    public static int accountState;
    static int eventCount;
    static boolean demoEnabled;
    static Sprite buttonSprites = null;
    static Sprite buttonSheet = null;
    static Sprite badgeSheet = null;
    static int lives = 2;
    public static int snapMask = 2;
    /**
     * Holds up to 250 (value, index) pairs. tileUndoTop is the index of the last used slot, and -1
     * when empty.
     */
    static int[] tileUndoStack = new int[500];
    static int tileUndoTop = -1;
    private static long splashStartTime = -1L;
    private static int loadSlot = 0;
    private static boolean levelLoaded = false;
    /**
     * Indexed by levelIndex. Type 4 selects the bounded world and its own intro animation.
     */
    static final int[] levelTypes = {0, 0, 4, 0, 2, 4, 2, 3, 3};
    static int animRow = -1;
    static int animFrame = 0;
    static int animTick = 0;
    static int animFrame2 = 0;
    public static int activeIndex = 0;
    private static int chapterIndex = 0;
    /**
     * One row of level ids per chapterIndex. drawInfoPanel checks ids 13 and 80 from these rows.
     */
    private static int[][] chapterLevels = {{1, 3, 34, 28, 5, 4, 6, 7}, {12, 13, 4, 6, 0}, {10}, {2, 1, 3, 34, 28, 5, 4, 6, 7}, {29, 30, 31}, {24, 87, 80, 92, 94}, {24, 87, 94}, {46, 47}, {35, 36}};
    /**
     * Shared depth of 8 for screenStack, chapterStack and pathYs. stackTop -1 means empty.
     */
    private static int[] screenStack = new int[8];
    private static int[] chapterStack = new int[8];
    private static int[] pathYs = new int[8];
    private static int stackTop = -1;
    static int gameMode = 0;
    static boolean soundOn = true;
    public static int pendingLevel = -1;
    static int keyBase = 0;
    static int keyBase1 = 1;
    static int itemSet = 2;
    static int keyBase3 = 3;
    static int keyBase13 = 13;
    public static int firstItem = 0;
    /**
     * The ticker starts at the layout's horizontal extent, just off the right edge. LayoutHeight
     * serves as the horizontal size and LayoutWidth as the vertical size throughout.
     */
    static int scrollX = Drawable.LayoutHeight;
    static final int[] itemLimits = {6, 2, 2, 0, 2, 6, 2, 2};
    static byte[] saveData = new byte[512];
    public static boolean musicOn = true;
    public static boolean menuReady = true;
    public static int pendingMenuId = -1;
    public static int pendingSubId = -1;
    public static boolean pendingStart = false;
    public static boolean ambientActive = false;
    public static int ambientTrack = -2;
    public static long ambientTime = -1L;
    static GameImage cachedImage = null;
    static int firstPriority = 11;
    static int secondPriority = 12;
    public static int lastState = -1;
    public static boolean introShown = false;
    public static boolean labelsShown = false;
    private static boolean bottomLabelSet = false;
    private static boolean infoReady = false;
    public static volatile boolean altMode = false;
    static Vector buttons = new Vector(10);
    static Vector commandQueue = new Vector(2);
    static InputEvent cachedElement = null;
    static GameImage backImage = null;
    static GameImage movePadPressedImage = null;
    static GameImage actPadImage = null;
    static GameImage actPadPressedImage = null;
    static GameImage actPadLockedImage = null;
    static GameImage grdImage = null;
    static GameImage grdPressedImage = null;
    static GameImage grdLockedImage = null;
    public static boolean loadPending = false;

    private static void drawMainMenu2() {
        if (!introShown) {
            queueDraw(0, 0, Drawable.LayoutHeight, Drawable.LayoutWidth, 0);
            lastState = gameState;
            introShown = true;
        }
        if (backgroundImage == null) {
            loadLevelTiles(0);
            levelLoaded = true;
            drawHighlight(backBuffer, 0, 0, Drawable.LayoutHeight, Drawable.LayoutWidth, -1342177280);
            buttonSprites.drawSubFrame(backBuffer, 17, 0, 0, 0, 0, 0, 0);
            buttonSprites.drawSubFrame(backBuffer, 17, 0, 240, 0, 0, 0, 0);
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        // Timeline by blinkCounter: up to 88 the progress bar fills, 91 to 102 the figure slides
        // in, and from 103 it idles. Past 103 the prompt is shown 5 frames and hidden 5 frames.
        if (blinkCounter <= 88) {
            drawProgress(blinkCounter, 88);
        } else if (blinkCounter > 103 && blinkCounter % 10 < 5) {
            titleFont.drawStringCentered(graphics, lookupString(keyBase, 9), Drawable.LayoutHeight / 2, Drawable.menuY - 14, 17);
        }
        graphics.setClip(0, 0, Drawable.LayoutHeight, Drawable.LayoutWidth);
        if (blinkCounter < 91) {
            animRow = -1;
            animFrame = 0;
            animTick = 0;
        } else if (blinkCounter < 103) {
            if (levelTypes[levelIndex] == 4) {
                int x = Drawable.LayoutHeight / 2;
                // Linear slide over 12 frames. At blinkCounter 97, y is halfway between
                // introStartY and introEndY.
                int y = Drawable.introStartY - (Drawable.introStartY - Drawable.introEndY) * (blinkCounter - 91) / 12;
                // animTick counts frames within one animation frame until it reaches the value
                // from getAlphaAt. The row restarts once animFrame reaches getFrameExtra, and
                // animRow -1 forces a fresh start.
                if (animRow == -1 || animFrame >= cachedFonts[23].getFrameExtra(animRow)) {
                    animRow = 0;
                    animFrame = 0;
                    animTick = 0;
                }
                cachedFonts[23].drawSubFrame(graphics, animRow, animFrame, x, y, 0, 0, 0);
                animTick++;
                if (animTick >= cachedFonts[23].getAlphaAt(animRow, animFrame)) {
                    animFrame++;
                    animTick = 0;
                }
            } else {
                int x = Drawable.introStartX - (Drawable.introStartX - Drawable.LayoutHeight / 2) * (blinkCounter - 91) / 12;
                int y = Drawable.menuY;
                if (animRow == -1 || animFrame >= cachedFonts[0].getFrameExtra(animRow)) {
                    animRow = 2;
                    animFrame = 0;
                    animTick = 0;
                }
                cachedFonts[0].drawSubFrame(graphics, animRow, animFrame, x, y, 1, 0, 0);
                animTick++;
                if (animTick >= cachedFonts[0].getAlphaAt(animRow, animFrame)) {
                    animFrame++;
                    animTick = 0;
                }
                // Clearing the row on the last slide frame makes the idle branch pick a new random
                // row on frame 103.
                if (blinkCounter == 102) {
                    animRow = -1;
                    animFrame = 0;
                    animTick = 0;
                }
            }
        } else if (levelTypes[levelIndex] == 4) {
            if (animRow == -1 || animFrame >= cachedFonts[23].getFrameExtra(animRow)) {
                animRow = 0;
                animFrame = 0;
                animTick = 0;
            }
            cachedFonts[23].drawSubFrame(graphics, animRow, animFrame, Drawable.LayoutHeight / 2, Drawable.introEndY, 0, 0, 0);
            animTick++;
            if (animTick >= cachedFonts[23].getAlphaAt(animRow, animFrame)) {
                animFrame++;
                animTick = 0;
            }
        } else {
            if (animRow == -1 || animFrame >= cachedFonts[0].getFrameExtra(animRow)) {
                // Each time an idle animation ends, the next row is drawn at random with an offset
                // of 160.
                animRow = randomRange(0, 3) + 160;
                animFrame = 0;
                animTick = 0;
            }
            cachedFonts[0].drawSubFrame(graphics, animRow, animFrame, Drawable.LayoutHeight / 2, Drawable.menuY - 15, 1, 0, 0);
            animTick++;
            if (animTick >= cachedFonts[0].getAlphaAt(animRow, animFrame)) {
                animFrame++;
                animTick = 0;
            }
        }
        if (gameMode == 2) {
            titleFont.setPalette(0);
            titleFont.drawString(graphics, lookupString(keyBase, 36), Drawable.LayoutHeight / 2, 13, 17);
            graphics.setClip(0, 95, Drawable.LayoutHeight, 95);
            textFont.setPalette(0);
            String text = lookupString(itemSet, 22);
            // In this mode the scroll also waits until the progress bar has finished, which
            // happens at frame 88.
            int a1 = textFont.drawWrappedText(graphics, text, Drawable.LayoutHeight / 2, 190 - animFrame2, Drawable.LayoutHeight - 10, -1, -1, 17, 0);
            if (blinkCounter > 88 && a1 > 95) {
                animFrame2++;
            }
            if (animFrame2 > textFont.measureText(text, Drawable.LayoutHeight - 10) + 95) {
                animFrame2 = 0;
            }
            graphics.setClip(0, 0, Drawable.LayoutHeight, Drawable.LayoutWidth);
        } else {
            titleFont.setPalette(0);
            titleFont.drawString(graphics, new StringBuffer().append(lookupString(keyBase, 10)).append(" ").append(levelIndex + 1).toString(), Drawable.LayoutHeight / 2, 3, 17);
            // Title strings skip index 4: levels 0 to 3 use 0 to 3, level 4 uses 5, and level 5
            // and up use levelIndex + 2. The descriptions below use the same shift from 11, so
            // level 5 reads string 18.
            if (levelIndex < 4) {
                titleFont.drawString(graphics, lookupString(itemSet, levelIndex + 0), Drawable.LayoutHeight / 2, 23, 17);
            } else if (levelIndex == 4) {
                titleFont.drawString(graphics, lookupString(itemSet, levelIndex + 0 + 1), Drawable.LayoutHeight / 2, 23, 17);
            } else {
                titleFont.drawString(graphics, lookupString(itemSet, levelIndex + 0 + 2), Drawable.LayoutHeight / 2, 23, 17);
            }
            if (gameMode == 0) {
                graphics.setClip(20, 55, Drawable.LayoutHeight - 40, 30);
                textFont.setPalette(1);
                // French takes a space before the colon.
                textFont.drawString(graphics, new StringBuffer().append(lookupString(keyBase, 79)).append(language.equals("FR") ? " : " : ": ").append(lookupString(keyBase, activeIndex + 29)).toString(), scrollX - 4, 62, 20);
            }
            // The ticker moves 4 px per frame, and below -300 it re-enters 300 px past the right
            // edge.
            if (scrollX < -300) {
                scrollX = Drawable.LayoutHeight + 300;
            } else {
                scrollX -= 4;
            }
            graphics.setClip(0, 95, Drawable.LayoutHeight, 95);
            textFont.setPalette(0);
            String text;
            if (levelIndex < 4) {
                text = lookupString(itemSet, levelIndex + 11);
            } else if (levelIndex == 4) {
                text = lookupString(itemSet, levelIndex + 11 + 1);
            } else {
                text = lookupString(itemSet, levelIndex + 11 + 2);
            }
            // The description scrolls only when its drawn height exceeds the 95 px window. The
            // offset returns to 0 after the text height plus 95, once it has fully left the
            // window.
            if (textFont.drawWrappedText(graphics, text, Drawable.LayoutHeight / 2, 190 - animFrame2, Drawable.LayoutHeight - 10, -1, -1, 17, 0) > 95) {
                animFrame2++;
            }
            if (animFrame2 > textFont.measureText(text, Drawable.LayoutHeight - 10) + 95) {
                animFrame2 = 0;
            }
            // Restores the full-screen clip so later drawing this frame is not cut to the text
            // window.
            graphics.setClip(0, 0, Drawable.LayoutHeight, Drawable.LayoutWidth);
        }
    }

    // Draws the level intro and, once confirmed, frees the menu images and starts the level.
    private static void updateMainMenu2() {
        drawMainMenu2();
        // Confirm counts only after frame 103, once the intro has settled, unless demo mode with
        // accountState 0 auto-starts. 65568 is the 65536 and 32 bits, the ones flagForCode gives
        // for codes 23 and 53.
        if (canEnter(blinkCounter) && (hasEnabledFlag(65568) && blinkCounter > 103 || demoEnabled && accountState == 0)) {
            // Releasing these makes drawMainMenu2 and drawTitle reload them through loadLevelTiles
            // the next time a menu is shown.
            backBuffer = null;
            backgroundImage = null;
            cachedImage = null;
            writeShort(World.levelData, 0, (short) 0);
            resetSession();
            ambientTrack = -2;
            ambientActive = false;
            resetLevelState();
            createSprites();
            resetPauseFlags();
            currentOffset = Drawable.startOffset;
            introY = 0;
            // Each pad set loads only while its first image is null. If an image in a set fails,
            // the later ones in that set stay null, and the whole set is tried again on the next
            // start.
            if (backImage == null) {
                try {
                    backImage = GameImage.createImage("/mov_pad.png");
                    movePadPressedImage = GameImage.createImage("/mov_pad_lkd.png");
                } catch (Exception ex) {}
            }
            if (actPadImage == null) {
                try {
                    actPadImage = GameImage.createImage("/act_pad.png");
                    actPadPressedImage = GameImage.createImage("/act_pad_psd.png");
                    actPadLockedImage = GameImage.createImage("/act_pad_lkd.png");
                } catch (Exception ex) {}
            }
            if (grdImage == null) {
                try {
                    grdImage = GameImage.createImage("/grd.png");
                    grdPressedImage = GameImage.createImage("/grd_psd.png");
                    grdLockedImage = GameImage.createImage("/grd_lkd.png");
                } catch (Exception ex) {}
            }
            if (levelTypes[levelIndex] != 4) {
                mapCols = Drawable.LayoutHeight;
                mapRows = Drawable.LayoutWidth;
            }
            lives = 2;
            setScreen(8);
        }
    }

    private static void drawChapterSelect() {
        graphics.setClip(0, 0, Drawable.LayoutHeight, Drawable.LayoutWidth);
        if (backgroundImage == null) {
            loadLevelTiles(0);
        }
        drawHighlight(backBuffer, 0, 0, Drawable.LayoutHeight, Drawable.LayoutWidth, -1342177280);
        graphics.drawImage(backgroundImage, 0, 0, 0);

        titleFont.setPalette(0);
        drawMenu(chapterIndex, Drawable.LayoutHeight / 2);
        titleFont.setPalette(0);
        if (dialogOpen) {
            drawInfoPanel();
        } else {
            // Chapter 2 lists one level, so its cursor range comes from cursorLimit instead of the
            // row length.
            moveSelection(chapterIndex == 2 ? cursorLimit : chapterLevels[chapterIndex].length);
        }

        handleKeyInput(chapterIndex);
        handleSoftKey();
    }

    /**
     * Saves state, chapter and selection in parallel arrays of depth 8. A ninth nested push throws
     * ArrayIndexOutOfBoundsException. Clearing introShown makes the next screen queue its
     * full-screen redraw again.
     */
    public static void pushScreen() {
        stackTop++;
        screenStack[stackTop] = gameState;
        chapterStack[stackTop] = chapterIndex;
        pathYs[stackTop] = selectedIndex;
        selectedIndex = 0;
        firstItem = 0;
        selectedIndex = 0;
        introShown = false;
        clearEventQueue();
    }

    /**
     * Expects a matching pushScreen; on an empty stack (stackTop -1) this throws. It also resets
     * blinkCounter to 0, so the restored screen's timed sequence starts from its first frame.
     */
    public static void popScreen() {
        gameState = screenStack[stackTop];
        chapterIndex = chapterStack[stackTop];
        selectedIndex = pathYs[stackTop];
        firstItem = 0;
        selectedIndex = 0;
        stackTop--;
        blinkCounter = 0;
        introShown = false;
        clearEventQueue();
    }

    /**
     * Returns the first matching slot, or -1 if none matches.
     */
    public static int indexOfKey(int key) {
        int i;
        for (i = 0; i < keyTable.length; i++) {
            if (keyTable[i] == key) {
                return i;
            }
        }
        i = -1;
        return i;
    }

    /**
     * Valid indexes are 100 to 107. Anything else throws.
     */
    static int getItemLimit(int index) {
        return itemLimits[index - 100];
    }

    /**
     * The flag is a byte offset into the 512-byte save block, 0 to 511.
     */
    public static boolean isFlagUnset(int flag) {
        return readByte(saveData, flag) == 0;
    }

    /**
     * Writes through to storage at once, so a set flag survives a crash.
     */
    public static void setFlag(int flag) {
        writeByte(saveData, flag, 1);
        handleSave(true);
    }

    /**
     * Maps an input code to one bit. Codes 1301 to 1309 share bits with other codes, e.g. 1301 and
     * 49 both give 2, and 1308 and 20 both give 32768. Codes 48 and 1300 keep the initial 1, and
     * any unlisted code gives 0, so addFlags then adds nothing.
     */
    private static int flagForCode(int code) {
        int flags = 1;
        switch (code) {
            case -6:
                flags = 262144;
                break;
            case 4:
                flags = 131072;
                break;
            case 19:
                flags = 16384;
                break;
            case 20:
                flags = 32768;
                break;
            case 21:
                flags = 4096;
                break;
            case 22:
                flags = 8192;
                break;
            case 23:
                flags = 65536;
                break;
            case 35:
                flags = 1024;
                break;
            case 42:
                flags = 2048;
                break;
            case 48:
            case 1300:
                break;
            case 49:
                flags = 2;
                break;
            case 50:
                flags = 4;
                break;
            case 51:
                flags = 8;
                break;
            case 52:
                flags = 16;
                break;
            case 53:
                flags = 32;
                break;
            case 54:
                flags = 64;
                break;
            case 55:
                flags = 128;
                break;
            case 56:
                flags = 256;
                break;
            case 57:
                flags = 512;
                break;
            case 82:
                flags = 1048576;
                break;
            case 1301:
                flags = 2;
                break;
            case 1302:
                flags = 16384;
                break;
            case 1303:
                flags = 8;
                break;
            case 1304:
                flags = 4096;
                break;
            case 1305:
                flags = 32;
                break;
            case 1306:
                flags = 8192;
                break;
            case 1307:
                flags = 128;
                break;
            case 1308:
                flags = 32768;
                break;
            case 1309:
                flags = 512;
                break;
            case 1048576:
                flags = 1048576;
                break;
            default:
                flags = 0;
                break;
        }
        return flags;
    }

    /**
     * The whole accumulated keyPressedMask, not only the new bit, is ORed into activeFlags and
     * heldFlags. A bit cleared there reappears on the next call unless keyPressedMask is cleared
     * too.
     */
    public static void addFlags(int code) {
        keyPressedMask |= flagForCode(code);
        activeFlags |= keyPressedMask;
        heldFlags |= keyPressedMask;
    }

    public static boolean hasActiveFlag(int mask) {
        return (activeFlags & mask) != 0;
    }

    public static boolean hasEnabledFlag(int mask) {
        return (enabledFlags & mask) != 0;
    }

    public static boolean hasLiveFlag(int mask) {
        return (liveFlags & mask) != 0;
    }

    /**
     * Drops the bits from all seven flag sets at once. Clearing only some sets would let addFlags
     * or a later check bring the input back.
     */
    public static void clearFlags(int mask) {
        heldFlags &= ~mask;
        activeFlags &= ~mask;
        enabledFlags &= ~mask;
        liveFlags &= ~mask;
        keyPressedMask &= ~mask;
        blockedFlags &= ~mask;
        lockedFlags &= ~mask;
    }

    public static void requestScreen(int screen) {
        queueJump(screen, -1);
    }

    public static void playSound(int track) {
        playTrack(track, 1, true);
    }

    /**
     * Stamps ambientTime so the transition's start time is recorded.
     */
    public static void queueTransition(int screen) {
        queueJump(screen, 1);
        ambientTime = System.currentTimeMillis();
    }

    static void drawBanner(int textId) {
        String text = lookupString(keyBase3, textId);
        // measureLineWidth is used here as a line count. Two lines at 12 px give a banner 34 px
        // tall, with two 1 px rules drawn just above it.
        int height = textFont.measureLineWidth(text, Drawable.LayoutHeight - 40) * textFont.lineHeight() + 10;
        drawHighlight(graphics, 0, Drawable.LayoutWidth - height, Drawable.LayoutHeight, height, Integer.MIN_VALUE);
        textFont.setPalette(0);
        textFont.drawStringAligned(graphics, text, Drawable.LayoutHeight / 2, Drawable.LayoutWidth - height / 2, Drawable.LayoutHeight - 40, 3);
        graphics.setColor(3306690);
        graphics.fillRect(0, Drawable.LayoutWidth - height - 2, Drawable.LayoutHeight, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, Drawable.LayoutWidth - height - 1, Drawable.LayoutHeight, 1);
    }

    public static int keyToButtonMask(int key) {
        int mask;
        // On screen 21 or while a load is pending, every key maps to 32. Otherwise unlisted keys
        // give -1, which has every bit set. Keys 7 and 4 both give 16, and 9 and 6 both give 64.
        if (gameState != 21 && !loadPending) {
            switch (key) {
                case 1:
                    mask = 2;
                    break;
                case 2:
                case 12:
                case 50:
                case 1102:
                    mask = 4;
                    break;
                case 3:
                case 1103:
                    mask = 8;
                    break;
                case 4:
                case 51:
                case 1104:
                    mask = 16;
                    break;
                case 5:
                case 54:
                case 1105:
                    mask = 32;
                    break;
                case 6:
                case 52:
                case 1106:
                    mask = 64;
                    break;
                case 7:
                    mask = 16;
                    break;
                case 8:
                case 53:
                case 1108:
                    mask = 256;
                    break;
                case 9:
                    mask = 64;
                    break;
                case 11:
                case 13:
                case 55:
                    mask = 1;
                    break;
                case 14:
                    mask = 524288;
                    break;
                default:
                    mask = -1;
                    break;
            }
        } else {
            mask = 32;
        }
        return mask;
    }

    /**
     * Removes only the most recently added entry of that kind, not every one.
     */
    public static void removeOverlay(int kind) {
        for (int i = commandQueue.size() - 1; i >= 0; i--) {
            if (((InputEvent) commandQueue.elementAt(i)).kind == kind) {
                commandQueue.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Paused music only stops the sound. Ammo left sends the player to screen 7 before any
     * level-specific path.
     */
    public static void confirmSelection() {
        if (musicPaused) {
            stopSound();
        } else if (ammo > 0) {
            requestScreen(7);
        } else {
            pendingMenuId = -1;
            stopSound();
            switch (levelIndex) {
                case 0:
                    // -2 means no ambient track has started since the last level start. Only that
                    // first confirm on level 0 runs the timed transition to screen 1.
                    if (ambientTrack == -2) {
                        queueTransition(1);
                        ambientTrack = 1;
                        ambientActive = true;
                        break;
                    }
                    ambientTrack = 1;
                    ambientActive = true;
                    pendingStart = true;
                    pendingSubId = 1;
                    break;
                case 1:
                case 3:
                    ambientTrack = 1;
                    ambientActive = true;
                    pendingStart = true;
                    pendingSubId = 1;
                    break;
                case 2:
                case 5:
                    requestScreen(2);
                    break;
                case 4:
                case 6:
                    ambientTrack = 1;
                    ambientActive = true;
                    pendingStart = true;
                    pendingSubId = 1;
                    break;
                default:
                    requestScreen(3);
                    break;
            }
        }
    }

    private static void resetLevelState() {
        // Type 4 levels get fixed world bounds 384 wide around the canvas centre, e.g. canvasWidth
        // 320 gives minX -32 and maxX 352. The camera holds 8.8 fixed point, so anchorX 100
        // becomes 25600.
        if (levelTypes[levelIndex] == 4) {
            World.boundsEnabled = true;
            World.minX = canvasWidth / 2 - 192;
            World.maxX = canvasWidth / 2 + 192;
            World.minY = 90;
            World.maxY = 190;
            cameraX = player.anchorX << 8;
        }
        cameraY = 0;
        cameraX2 = 0;
        lifeCount = 0;
        coinCount = 0;
        cameraVelY = 0;
        cameraVelX = 0;
        cameraLocked = false;
        pendingLevel = -1;
        itemIndex = 0;
        cameraEase = 0;
        // Runs after every camera field is zeroed, so the camera is placed from a clean state.
        updateCamera(snapMask);
    }

    public static void unloadLevel() {
        // cameraAnchor must be non-null here. Tile changes are undone only for an anchor whose
        // attackRange is 1.
        if (cameraAnchor.attackRange == 1) {
            restoreUndo();
        }
        cameraAnchor = null;
    }

    /**
     * Entries are pushed in pairs, the old byte value first and then its tile index, so popping
     * yields the index before the value. A top of -1 means empty. Undo runs newest first, so a
     * tile changed twice ends with its oldest value.
     */
    static void restoreUndo() {
        while (tileUndoTop > 0) {
            int index = tileUndoStack[tileUndoTop--];
            tileData[index] = (byte) tileUndoStack[tileUndoTop--];
        }
    }

    /**
     * Runs each frame while the dialog is open. It clears pending events and sets lastState to
     * -100, so the first frame after closing redraws in full.
     */
    private static void drawInfoPanel() {
        clearEventQueue();
        lastState = -100;
        introShown = false;
        bottomLabelSet = true;
        infoReady = true;
        if (labelsShown) {
            clearCommandQueue();
            labelsShown = false;
        }
        String text = lookupString(keyBase, 14);
        // Level ids 13 and 80 get their own prompt text, and all other levels use string 14.
        if (chapterLevels[chapterIndex][selectedIndex] == 13) {
            text = lookupString(keyBase, 27);
        } else if (chapterLevels[chapterIndex][selectedIndex] == 80) {
            text = lookupString(keyBase, 44);
        }
        int lines = titleFont.measureLineWidth(text, Drawable.LayoutHeight - 10);
        // Text over two lines grows the box by the extra lines and shifts it up by half of that to
        // stay centred. With 4 lines at 12 px, h is 24, so the box moves up 12 px and is 144 tall.
        if (lines > 2) {
            int h = (lines - 2) * titleFont.lineHeight();
            graphics.setClip(Drawable.boxX, Drawable.boxY - h / 2 - 1, Drawable.boxWidth, h + 120);
            graphics.setColor(0);
            graphics.fillRect(Drawable.boxX, Drawable.boxY - h / 2 - 1, Drawable.boxWidth - 1, h + 119);
            graphics.setColor(16777215);
            graphics.drawRect(Drawable.boxX, Drawable.boxY - h / 2 - 1, Drawable.boxWidth - 1, h + 119);
        } else {
            graphics.setClip(Drawable.boxX, Drawable.boxY, Drawable.boxWidth, 120);
            graphics.setColor(0);
            graphics.fillRect(Drawable.boxX, Drawable.boxY, Drawable.boxWidth - 1, 119);
            graphics.setColor(16777215);
            graphics.drawRect(Drawable.boxX, Drawable.boxY, Drawable.boxWidth - 1, 119);
        }
        titleFont.drawStringAligned(graphics, text, Drawable.boxX + Drawable.boxWidth / 2, Drawable.boxY + 60, Drawable.LayoutHeight - 10, 3);
        graphics.setClip(0, Drawable.LayoutWidth - 40, Drawable.LayoutHeight, 40);
        showDialogFull(lookupString(keyBase, 16), lookupString(keyBase, 15), true, true);
    }

    /**
     * Loading is spread over frames so each frame stays short. 1 reads the save, 16 loads strings,
     * 31 opens sprites, 37 loads assets, 38 builds palettes and 40 creates the root actor. The
     * order matters, since language needs the strings loaded at 16 and frame 38 needs the sprites
     * from 31.
     */
    private static void updateLogo() throws IOException {
        try {
            if (splashImage == null) {
                splashImage = GameImage.createImage("/logo.png");
            }
        } catch (Exception ex) {}
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, Drawable.LayoutHeight, Drawable.LayoutWidth);
        graphics.drawImage(splashImage, Drawable.LayoutHeight / 2, Drawable.LayoutWidth / 2, 3);
        if (splashStartTime == -1L) {
            splashStartTime = System.currentTimeMillis();
        }
        if (blinkCounter == 1) {
            handleSave(false);
            // Save byte 3 is 0 when sound is on.
            soundOn = readByte(saveData, 3) == 0;
            startTitleMusic();
        } else if (blinkCounter == 16) {
            loadResource(keyBase3);
            loadResource(keyBase);
            loadResource(keyBase1);
            loadResource(itemSet);
            loadResource(keyBase13);
            language = lookupString(keyBase, 89);
        } else if (blinkCounter == 31) {
            openScript("/2");
            buttonSprites = loadRecord(0);
            badgeSheet = loadRecord(5);
            // The palette is built before the pixel data is released. Swapping these two would
            // leave nothing to build from.
            badgeSheet.buildPalette(0, 0, -1, -1);
            badgeSheet.releasePixels();
        } else if (blinkCounter == 35 || blinkCounter == 36) {
            // no-op
        } else if (blinkCounter == 37) {
            loadAllAssets();
        } else if (blinkCounter == 38) {
            buttonSprites.buildPalette(0, 0, -1, -1);
            buttonSprites.releasePixels();
        } else if (blinkCounter == 39) {
            // no-op
        } else if (blinkCounter == 40) {
            initRootActor();
        } else if (blinkCounter >= 50 && System.currentTimeMillis() - splashStartTime > 4000L) {
            if (readByte(saveData, 4) == 1) {
                altMode = true;
            } else {
                altMode = false;
            }
            splashImage = null;
            // Save byte 2 is 0 when no slot has been saved. Otherwise it holds the slot number
            // plus one, so 1 selects slot 0.
            if (readByte(saveData, 2) == 0) {
                setScreen(28);
            } else {
                loadSlot = readByte(saveData, 2) - 1;
                initLanguage();
                setScreen(26);
            }
        }
    }

    private static void drawIntro() {
        graphics.setClip(0, 0, Drawable.LayoutHeight, Drawable.LayoutWidth);
        try {
            if (splashImage == null) {
                splashImage = GameImage.createImage("/u.png");
            }
        } catch (Exception ex) {}
        graphics.setColor(0);
        graphics.fillRect(0, 0, Drawable.LayoutHeight, Drawable.LayoutWidth);
        // Three captions of 80 frames each. At frame 240 the intro releases its image and moves to
        // screen 18.
        if (blinkCounter < 80) {
            graphics.drawImage(splashImage, Drawable.LayoutHeight / 2, Drawable.LayoutWidth / 3, 3);
            textFont.drawStringCentered(graphics, lookupString(keyBase, 40), Drawable.LayoutHeight / 2, Drawable.LayoutWidth * 3 / 4, 3);
        } else if (blinkCounter < 160) {
            textFont.drawStringCentered(graphics, lookupString(keyBase, 41), Drawable.LayoutHeight / 2, Drawable.LayoutWidth / 2, 3);
        } else if (blinkCounter < 240) {
            textFont.drawStringCentered(graphics, lookupString(keyBase, 42), Drawable.LayoutHeight / 2, Drawable.LayoutWidth / 2, 3);
        } else {
            musicOn = true;
            menuReady = true;
            setScreen(18);
            queueJump(0, 1);
            splashImage = null;
        }
    }

    private static void drawTitle() {
        if (!introShown) {
            queueDraw(0, 0, Drawable.LayoutHeight, Drawable.LayoutWidth, 0);
            lastState = gameState;
            introShown = true;
        }
        graphics.setClip(0, 0, Drawable.LayoutHeight, Drawable.LayoutWidth);
        if (backgroundImage == null) {
            loadLevelTiles(0);
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        graphics.drawImage(backdropImage, Drawable.LayoutHeight / 2, 15, 17);
        // Czech uses a different header call with a smaller offset, 8 instead of 22.
        if (language.equals("CZ")) {
            scheduleFrame(Drawable.LayoutWidth / 2 + 8, 0);
        } else {
            drawLargeBorder(Drawable.LayoutWidth / 2 + 22);
        }
        titleFont.setPalette(1);
        if (blinkCounter % 10 < 5) {
            titleFont.drawStringCentered(graphics, lookupString(keyBase, 9), Drawable.LayoutHeight / 2, Drawable.LayoutWidth / 2, 17);
        }
        textFont.drawStringCentered(graphics, lookupString(keyBase, 43), Drawable.LayoutHeight / 2, Drawable.LayoutWidth - 45, 3);
        // Same confirm test as the level intro but without the frame gate, so the title can be
        // left on its first frame.
        if (hasEnabledFlag(65568) || demoEnabled && accountState == 0) {
            setScreen(2);
        }
    }

    static byte readByte(byte[] bytes, int index) {
        return bytes[index];
    }

    /**
     * Adds to the end of the list and drops cachedElement, since the list has changed.
     */
    public static void addOverlay(int x, int y, int w, int h, int kind) {
        InputEvent event = new InputEvent(x, y, w, h, kind);
        commandQueue.addElement(event);
        cachedElement = null;
    }

    /**
     * Kinds are unique: a new element with an existing kind replaces the old one in place and
     * keeps its position. With [A,B,C], a priority 11 or 12 element E ends as [A,B,C,E], after the
     * previous last element. Any other priority goes to the front. eventCount rises even on a
     * replace.
     */
    public static void addUiElement(int x, int y, int w, int h, int priority, int kind) {
        try {
            eventCount++;
            InputEvent event = new InputEvent(x, y, w, h, kind, priority);
            if (buttons.size() > 0) {
                for (int i = buttons.size() - 1; i >= 0; i--) {
                    if (((InputEvent) buttons.elementAt(i)).kind == kind) {
                        buttons.setElementAt(event, i);
                        return;
                    }
                }
            }
            if (buttons.size() == 0) {
                buttons.addElement(event);
            } else if (priority == firstPriority || priority == secondPriority) {
                InputEvent last = (InputEvent) buttons.lastElement();
                buttons.setElementAt(event, buttons.size() - 1);
                buttons.insertElementAt(last, buttons.size() - 1);
            } else {
                buttons.insertElementAt(event, 0);
            }
            cachedElement = null;
        } catch (Exception ex) {
            new StringBuffer().append("Excep ##@@@@@@@@^^^^^*&&&&&& ").append(ex).toString();
        }
    }

    public static void drawScrollButton(int kind, boolean show) {
        if (show) {
            for (int i = commandQueue.size() - 1; i >= 0; i--) {
                InputEvent event = (InputEvent) commandQueue.elementAt(i);
                if (event.kind == kind && kind == 99) {
                    // The shift binds after the addition, so this is (x + 320) >> 1. With x = 0
                    // the button is centred at 160 and is 320 wide.
                    drawButton(event.x + 320 >> 1, Drawable.LayoutWidth - (buttonSprites.getBaseHeight(42) >> 1), event.x + 320, 38);
                    return;
                }
                if (event.kind == kind && kind == 100) {
                    // Centres the button between event.x and the right edge, e.g. x = 100 on a
                    // 320-wide layout gives centre 210 and width 220. Only kinds 99 and 100 draw
                    // anything.
                    drawButton(event.x + (Drawable.LayoutHeight - event.x >> 1), Drawable.LayoutWidth - (buttonSprites.getBaseHeight(42) >> 1), Drawable.LayoutHeight - event.x, 38);
                    return;
                }
            }
            return;
        }
    }
}
