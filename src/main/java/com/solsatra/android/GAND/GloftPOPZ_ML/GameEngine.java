package com.solsatra.android.GAND.GloftPOPZ_ML;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Holds all game-screen state statically and paints the dialogs, the level intro and the in-game
 * HUD and touch controls.
 *
 * Menu screen state is kept in statics. setGameState switches screens, and drawMenu renders one
 * menu page each frame.
 */
// Per-frame update and rendering of the world, the result screen and the state they share.
// Menu, title and intro drawing, the flag and screen-stack helpers, and the
// input handling for those screens.
class GameEngine extends Scene implements Updatable, SoundCallback, Layout, Runnable {
    static Animator titleFont;
    static Animator textFont;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static int cameraEase;
    public static int lastFocusFixedX;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraSpeed;
    public static Creature selectedTile;
    public static boolean cameraLocked;
    public static boolean tileDirty;
    public static Creature cameraFocus;
    public static int snapFrames;
    public static Creature cameraAnchor;
    static int shakeAmount;
	/** Set while the shake keeps its strength; otherwise it dies down by one each frame. */
    static boolean shakeSteady;
    public static Animator[] typeSprites;
    private static BitmapImage backgroundImage;
    private static BitmapImage backdropImage;
    private static Random random;
    private static Graphics graphics;
    public static int gameState;
    public static int prevScreen;
    public static int lastGameState;
    public static int blinkCounter;
    public static long lastTickTime;
    public static long previousTickTime;
    public static boolean musicPaused;
	/** Offset advanced by cameraDrift on every update while the camera is not idle. */
    public static int cameraX;
    public static int cameraY;
    public static int viewTargetX;
    public static int bonusCount;
    public static int scaleCenterX;
    public static int scaleCenterY;
    public static int cullRight;
    public static int cullBottom;
    public static int cameraOffset;
    private static BitmapImage gradientImage;
    public static Creature[] bannerSprites;
    public static int chapterSelection;
    private static boolean dialogOpen;
    private static BitmapImage splashImage;
    private static Animator smallFont;
    private static Graphics backBuffer;
    public static int levelIndex;
    public static int nextLevelIndex;
    public static int unlockedLevels;
    static BitmapImage offscreenImage;
    public static boolean cheatEnabled;
    public static byte menuCursor;
    public static int menuScroll;
    public static boolean exitRequested;
    public static boolean confirmPending;
    public static int cameraIdle;
    private static BitmapImage mapImage;
    public static Graphics mapCanvas;
    // Tile indices for levels of type 4, whose map repeats every 24 cells.
    private static int[][] mapBufferTiles;
    // Set when the whole view must be redrawn into the cache.
    public static boolean mapBufferReady;
    private static int viewTileX0;
    private static int viewTileY0;
    private static int viewTileX1;
    private static int viewTileY1;
    public static boolean viewChanged;
    public static int pixelX0;
    public static int pixelX1;
    public static int pixelY0;
    public static int pixelY1;
    public static int tileX0;
    public static int tileX1;
    public static int tileY0;
    public static int tileY1;
    public static int scrollMinX;
    public static int scrollMaxX;
    public static int scrollMinY;
    public static int scrollMaxY;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragDeltaX;
    public static int dragDeltaY;
    public static boolean levelFinished;
    public static int targetValue;
    public static int playerY;
    public static Creature activeTile;
    public static Creature logoSprite;
    public static Creature toggleSprite;
    public static Creature backSprite;
    public static int switchTimer;
    public static int ammoCount;
    public static int scoreValue;
    public static int scoreTarget;
    public static int comboCount;
    public static Creature dialogSprite;
    public static int dialogStep;
    public static Creature progressBarSprite;
    public static Creature bonusTile;
    public static int progressWidth;
    public static int progressFrame;
    static int[][] tileGrid;
    public static int scriptActorCount;
    public static Creature[] roadItems;
    private static byte[] mapData;
    private static int mapWidth;
    private static int mapHeight;
    public static int canvasWidth;
    private static int levelHeight;
    private static byte[] tileData;
    private static int mapCols;
    private static int mapRows;
    static int[] angleTable;
    public static int mapTileX;
    public static int mapTileY;
    static int layer;
    static int layerCount;
    public static Creature player;
    public static Creature gameRoot;
    public static Creature companionActor;
    public static Creature extraActor;
    public static Creature targetActor;
    public static int objectCount;
    public static int activeEnemyCount;

    // Number of entries in the draw-order list.
    public static int sortedCount;
    private static byte[] scriptBuffer;
    public static int visibleCount;
    public static byte[][][] frameData;
    public static short[] groupKeys;
    public static short[] keyCodes;
    public static int[][] scriptPositions;
    public static boolean layerReady;
    public static boolean cameraFollowOff;
    public static int layerIndex;
    public static int activeLayer = -1;
    static int keyState;
    static int keyPressedMask;
    static int keyReleasedMask;
    static int heldFlags;
    static int activeFlags;
    static int lockedFlags;
    static int blockedFlags;
    static int repeatFlags;
    static String currentText;
    private static String resourceName;
    private static InputStream packStream;
    private static int streamPosition;
    private static short lastOffset;
    private static int[] entryOffsets;
    private static short entryCount;
    private static short[] blockStarts;
    private static int currentBlock;
    static int blockSize;
    private static Creature menuPanel;
    public static int lastPage;
    public static int itemSlotCount;
    public static int itemCursor;
    public static int itemScroll;
    static int scrollStart;
    static int scrollEnd;
    public static boolean scrollDone;
    public static boolean pausedFlag;
    public static int pausedCount;
    public static int shakeColor;
    static int scrollOffset;
    static int revealHeight;
    public static int pointerDownX;
    public static int pointerDownY;
    public static int introStep;
    public static int introTimer;
    public static String titleText;
    static int touchState;
    static int touchX;
    static int touchY;
    static int[] particleAngles;
    static int[] particleRadii;
    static int eventCount;
    static int pointerX;
    static int pointerY;
    static boolean touchDown;
    static boolean dragActive;
    static boolean touchReleased;
    public static int lastActionCode;
    public static boolean collisionFound;
    static Animator iconSprite = null;
    static Animator arrowSprite = null;
    static Animator menuSprite = null;
    static Animator cursorSprite = null;
    static Animator hudSprite = null;
    static Animator frameSprite = null;
    static Animator popupSprite = null;
    static Animator maskSprite = null;
    private static Animator[] layerRenderers = new Animator[3];
    public static int tickCount = 0;
    public static final int anchorX = Layout.centerX - 22;
    public static final int anchorY = Layout.halfHeight - 22;
    public static int cameraUnset = -2048;
    public static int[] cameraRect = new int[4];
    public static int frameStep = 1;
    public static int snapMask = 2;
    public static int followMask = 4;
    public static boolean snapPending = false;
    public static int cameraDeltaX = 0;
    /**
     * Holds up to 250 (value, index) pairs. tileUndoTop is the index of the last used slot, and -1
     * when empty.
     */
    static int[] tileUndoStack = new int[500];
    static int tileUndoTop = -1;
    private static int labelOffset = 0;
    private static long splashStartTime = -1L;
    private static int loadSlot = 0;
    private static boolean levelLoaded = false;
    static int difficulty = 0;
    static final int rightMargin = Layout.screenWidth - 10;
    static int lastMenuAction = 0;
    private static int buttonY = (Layout.screenHeight >> 1) + 6;
    private static int buttonSpacing = 150;
    /**
     * Indexed by levelIndex. Type 4 selects the bounded world and its own intro animation.
     */
    /**
     * One entry per level, so levelIndex must stay within 0 to 8.
     */
    static final int[] levelTypes = {0, 0, 4, 0, 2, 4, 2, 3, 3};
    static Graphics offscreenGraphics = null;
    public static int lastBackX = 24 * 3 / 2;
    public static int lastFrontX = 24;
    public static int[] timers = new int[5];
    private static final int[] baseScore = {200, 300, 500};
    private static final int[] itemBonus = {50, 100, 150};
    private static final int[] fastTimeBonus = {150, 200, 300};
    private static final int[] midTimeBonus = {100, 150, 200};
    private static final int[] slowTimeBonus = {50, 100, 150};
    static int animRow = -1;
    static int animFrame = 0;
    static int animTick = 0;
    static int textScroll = 0;
    private static Creature[] pairedActors = new Creature[2];
    public static int activeIndex = 0;
    private static int menuIndex = 0;
    /**
     * The sums evaluate to 34 and 28 in the first and fourth lists, and to 87, 80, 92 and 94 in
     * the sixth.
     */
    /**
     * One row of level ids per menuIndex. drawInfoPanel checks ids 13 and 80 from these rows.
     */
	/**
	 * Rows 0 and 3 are edited at load time when IGP is unavailable.
	 */
  /**
   * Each row belongs to one menu number (0..8) and also lines up with menuTitleIds. drawMenu
   * compares entries against 24, 87, 94 and 28 to choose a special label, so entries keep their
   * positions when reordered.
   */
    private static int[][] menuItemIds = {{1, 3, 14 * 2 + 6, 14 * 2, 5, 4, 6, 7}, {12, 13, 4, 6, 0}, {10}, {2, 1, 3, 14 * 2 + 6, 14 * 2, 5, 4, 6, 7}, {29, 30, 31}, {24, 70 + 17, 70 + 10, 70 + 22, 70 + 24}, {24, 70 + 17, 70 + 24}, {46, 47}, {35, 36}};
  /**
   * A value of -1 means drawMenu draws no title for that menu.
   */
    private static int[] menuTitleIds = {0, -1, 3, 0, 63 + 16, 4, 4, 6, 14 * 2 + 6};
    /**
     * Shared depth of 8 for screenStack, menuStack and selectionStack. stackTop -1 means empty.
     */
    private static int[] screenStack = new int[8];
    private static int[] menuStack = new int[8];
    private static int[] selectionStack = new int[8];
    private static int stackTop = -1;
    static boolean continueMode = false;
    static int gameMode = 0;
    static boolean soundOnFlag = true;
    /**
     * The entries evaluate to 210, 240, 130, 320, 310, 300, 330, 210, 450, 300 and 510.
     */
    static final int[] levelTimeLimitsTable = {((3 * 60) + 30), ((4 * 60)), (2 * 60) + 10, ((5 * 60) + 20), ((5 * 60) + 10), ((5 * 60)), ((5 * 60) + 30), (((3 * 60) + 30)), (7 * 60) + 30, (5 * 60), (((5 * 60) / 2) * 3) + 60};
	/**
	 * Kept as a byte, so it can hold at most 127. Starting from 52, six raises of 12 reach 124.
	 */
    public static byte maxHealth = 52;
    static byte[] levelSpriteIds = {2, 3, 4, 2, 3, 4, -1, -1, -1, 2, 3, 4, 0, 1, 4, -1, -1, -1, 0, 1, 4, 5, 6, 7, 5, 6, 7};
    static byte[] levelPaletteIds = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int pendingLevelA = -1;
    public static int pendingLevel = -1;
    public static int lastIndexB = -1;
    public static int lastIndexC = -1;
    static int lastCameraX = -99999;
    static int lastCameraY = -99999;
    static int[] pixelBuffer = new int[Layout.screenWidth * Layout.screenHeight];
    static int bufferOffset = 0;
    static BitmapImage tileImage = null;
    static int[] tileBuffer = new int[576];
    public static int maxItems = 350;
    /**
     * These arrays are sized from maxItems when the class loads, and changing maxItems later does
     * not resize them.
     */
    public static Creature[] objects = new Creature[GameEngine.maxItems];
    public static Creature[] drawList = new Creature[GameEngine.maxItems];
    /**
     * Stack of indices in objects freed by removeObject; freeSlotCount is its depth.
     */
    public static int[] freeSlots = new int[GameEngine.maxItems];
    public static int freeSlotCount = 0;
    public static int maxScriptActors = 10;
    public static Creature[] scriptActors = new Creature[GameEngine.maxScriptActors];
    /**
     * Each entity takes 14 bytes: 350 * 14 = 4900.
     */
    /**
     * Each object has 14 bytes here, with its first byte at objectIndex * 14.
     */
    public static byte[] entityData = new byte[GameEngine.maxItems * 14];
    public static byte[] itemFlags = new byte[GameEngine.maxItems];
    private static String[] levelPaths = {"/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13"};
    private static int[] typeFlags = new int[53];
    public static int coinsCollected = 0;
    public static int gemsCollected = 0;
    private static byte[][] paletteA = new byte[3][];
    private static byte[][] paletteB = new byte[3][];
    // Seed for randomRange.
    static long startTime = System.currentTimeMillis();
    static int randomCalls = 0;
    static int resourcePack0 = 0;
    static int resourcePack1 = 1;
    static int resourcePack2 = 2;
    static int resourcePack3 = 3;
    // first resource pack of the levels; the level index is added to it
    static int levelPackBase = 4;
    static int resourcePack5 = 5;
    static int resourcePack6 = 6;
    static int resourcePack7 = 7;
    static int resourcePack8 = 8;
    static int resourcePack9 = 9;
    static int resourcePack10 = 10;
    static int resourcePack11 = 11;
    static int resourcePack12 = 12;
    static int resourcePack13 = 13;
    static int textPackCount = 14;
    /**
     * Seven entries per text pack: 14 * 7 = 98.
     */
    private static String[][] textTable = new String[GameEngine.textPackCount * 7][];
    static int FORMAT_PLAIN = 0;
    static int FORMAT_SECOND = 1;
    static int FORMAT_THIRD = 2;
    public static BitmapImage newLabelImage = null;
    private static boolean textDirty = true;
  /**
   * Both start at the right edge, so scrolling text enters from the right.
   */
    static int textX = Layout.screenWidth;
    /**
     * The ticker starts at the layout's horizontal extent, just off the right edge.
     */
    static int scrollX = Layout.screenWidth;
    public static boolean cheatFlag = false;
    static final int[] itemLimits = {6, 2, 2, 0, 2, 6, 2, 2};
    static byte[] saveData = new byte[512];
    static int saveLength = 0;
    static final int[][] soundMasks = {{2, 1, 1, 64}, {128, 16, 1, 512}, {64, 128, 8, 2048}};
    static int currentSound = -1;
    public static byte[][] soundData = new byte[37][];
    public static SoundPlayer[] soundPlayers = new SoundPlayer[37];
    public static boolean gameOverShown = false;
    public static boolean musicOn = true;
    public static boolean menuReady = true;
    public static SoundPlayer currentPlayer = null;
    /**
     * volatile so a change made on one thread is seen by another thread that reads it.
     */
    public static volatile int volume = 70;
    public static int playingTrack = -1;
    public static int nextTrack = -1;
    public static int repeatsLeft = -1;
    public static boolean stopRequested = false;
    public static boolean pendingStart = false;
    public static int pausedTrack = -1;
    public static int currentTrackId = -1;
    static int[] soundPriorities = new int[37];
    static boolean soundLocked = false;
    static long lastPlayTime = -1L;
    public static boolean ambientActive = false;
    public static int ambientTrack = -2;
    public static long ambientTime = -1L;
    public static int ambientIndex = 0;
    // Pairs of (sound index, length in seconds) for the two ambient tracks
    public static final byte[][] ambientSchedule = {{8, 14, 8, 14, 10, 18, 11, 28, 11, 28}, {8, 14, 10, 18, 10, 18, 11, 28, 11, 28}};
    public static String[] labels = new String[15];
    public static int[] pagePlacement = new int[15];
    /**
     * With a 480-pixel layout these come to 20 and 32.
     */
    static final int scrollStartFrameValue = Layout.screenWidth / 40 + 8;
    static final int scrollEndFrameValue = GameEngine.scrollStartFrameValue + Layout.screenWidth / 40;
    static int scrollLimit = 0;
    static BitmapImage bgImage = null;
    static int[] tileCache = null;
    static BitmapImage hudImage = null;
    static Graphics hudGraphics = null;
    static BitmapImage frameImage = null;
    static Graphics frameGraphics = null;
    static int lastFrameIndex = -1;
    static BitmapImage logoImage = null;
    static Graphics logoGraphics = null;
    static int bannerX = 0;
    static int bannerY = 0;
    static int bannerWidth = 0;
    static int bannerHeight = 0;
    static int bannerFrame = 0;
    static int bannerTimer = 0;
    static int panelX = 55;
    static int barWidth = 36;
    static int barHeight = 68;
    static int lineHeight = 18;
    static int panelY = 82;
    static int panelWidth = 111;
    static int rowHeight = 18;
    static int panelHeight = 176;
    static int iconSize = 42;
    static int slotWidth = 28;
    static int slotHeight = 28;
    static int randomSeed = 12345;
    static int dialogFrame = 11;
    static int selectFrame = 12;
    static int menuOffset = 0;
    public static int lastState = -1;
    public static boolean areasQueued = false;
    public static boolean helpShown = false;
    public static boolean tutorialShown = false;
    public static boolean creditsShown = false;
    private static boolean pauseRequested = false;
    private static boolean resumeRequested = false;
    public static volatile boolean altMode = false;
    static Vector buttons = new Vector<>(10);
    static Vector overlayAreas = new Vector<>(2);
    static boolean eventPending = false;
    static boolean touchHandled = false;
    static ClickArea touchedButton = null;
    static ClickArea pressedElement = null;
    static ClickArea releasedElement = null;
    static ClickArea selectedElement = null;
    static long lastTouchTime = 0L;
    static BitmapImage padImage = null;
    static BitmapImage padPressedImage = null;
    static BitmapImage buttonAImage = null;
    static BitmapImage buttonAPressedImage = null;
    static BitmapImage buttonBImage = null;
    static BitmapImage buttonBPressedImage = null;
    static BitmapImage pauseImage = null;
    static BitmapImage pausePressedImage = null;
    static final int sideOffsetA = Layout.screenWidth - 90;
    static final int sideOffsetB = Layout.screenWidth - 170;
    static int lastButtonCode = -1;
    static int heldButtonCode = -1;
    static final int[][] buttonLayout = {{0, 145, 60, 85, 1301, 1}, {60, 145, 50, 85, 1302, 1}, {110, 145, 100, 85, 1303, 1},
            {0, 230, 80, 40, 1304, 1}, {80, 230, 130, 40, 1306, 1}, {0, 270, 60, 50, 1307, 1},
            {60, 270, 50, 50, 1308, 1}, {110, 270, 100, 50, 1309, 1}, {GameEngine.sideOffsetA - 10, 200, 94, 94, 1305, 0},
            {GameEngine.sideOffsetB - 10, 240, 74, 74, 1300, 1}};
    static boolean buttonsVisible = true;
    static boolean dragged = false;
    static long pressTime = 0L;
    static ClickArea focusedButton = null;
    public static boolean loadPending = false;
    static int radius = 16;

    GameEngine() {
        musicPaused = false;
        // Seeded from the clock, so each run gets a different sequence.
        random = new Random(System.currentTimeMillis());
        gameState = 0;
        prevScreen = -1;
        blinkCounter = 0;
        tickCount = 0;
    }

    private static void loadStage(int stage) throws IOException {
        // Type-4 levels skip steps 0 and 2 but still run step 1. Their entries in levelSpriteIds
        // are -1 (levels 2 and 5), so step 0 must not run for them. Step 2 uses the renderers that
        // step 0 loaded.
        if (levelTypes[levelIndex] != 4 || (stage != 0 && stage != 2)) {
            if (stage == 0) {
                openPack("/15");
                // levelSpriteIds holds three ids per level, so it covers levelIndex 0 to 8,
                // matching the nine entries of levelTypes.
                layerRenderers[0] = loadRecord(levelSpriteIds[levelIndex * 3]);
                layerRenderers[1] = loadRecord(levelSpriteIds[levelIndex * 3 + 1]);
                layerRenderers[2] = loadRecord(levelSpriteIds[(levelIndex * 3) + 2]);
            } else if (stage == 1) {
                mapBufferReady = true;
                initMapBuffer();
            } else if (stage == 2) {
                byte firstPalette = levelPaletteIds[levelIndex * 3];
                layerRenderers[0].setPalette(firstPalette);
                layerRenderers[0].buildPalette(firstPalette, 0, -1, -1);
                layerRenderers[0].releasePixels();
                byte secondPalette = levelPaletteIds[(levelIndex * 3) + 1];
                layerRenderers[1].setPalette(secondPalette);
                layerRenderers[1].buildPalette(secondPalette, 0, -1, -1);
                layerRenderers[1].releasePixels();
                // The third renderer gets no setPalette call and always builds palette 0.
                layerRenderers[2].buildPalette(0, 0, -1, -1);
                layerRenderers[2].releasePixels();
            }
        }
    }

    public static void handleTap(int x, int y) {
        // The hit box is not centred. It reaches 20 pixels left and up of the point but only 18
        // right and down. It is tested against touchX and touchY, not against the given point.
        int[] hitBox = {x - 20, y - 20, x + 18, y + 18};
        if (Actor.containsPoint(touchX, touchY, hitBox)) {
            keyPressedMask |= keyToButtonMask(5);
            if (isScriptRunning() && keyPressedMask != 131072 && gameState == 8) {
                resetInput();
            }
            lastActionCode = 5;
            activeFlags |= keyPressedMask;
            heldFlags |= keyPressedMask;
        }
    }

    public static Creature findActorById(int targetId) {
        // The player is checked before the objects, so it wins when it shares an id with an
        // object. Only the first objectCount slots are scanned and null slots are skipped. Null
        // means no match.
        if (player != null && player.animIndex == targetId) {
            return player;
        }
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null && objects[i].animIndex == targetId) {
                return objects[i];
            }
        }
        return null;
    }

    public static void updateInputOverlay(int x, int y) {
        if (!loadPending && gameState == 8) {
            boolean tapAllowed = false;
            if (touchDown && !touchReleased && levelTypes[levelIndex] != 4) {
                // In states 42 and 44 the attachment's control mode decides. Mode 1 needs the
                // player to overhang the attachment on the side it faces. Mode 0 always allows the
                // action. Without an attachment it is never allowed.
                if (player.state == 42 || player.state == 44) {
                    if (player.attachment != null) {
                        if (player.attachment.controlMode == 1) {
                            if (player.bounds[0] > player.attachment.bounds[0] && player.facingLeft) {
                                tapAllowed = true;
                            } else if (player.bounds[2] < player.attachment.bounds[2] && !player.facingLeft) {
                                tapAllowed = true;
                            }
                        } else if (player.attachment.controlMode == 0) {
                            tapAllowed = true;
                        }
                    }
                } else {
                    // Both tiles lie on the player's top edge, one at each side. The tap action is
                    // allowed when both are type 4, or when either is type 3 or 5.
                    int leftTile = getTile(player.bounds[0] / 24, player.bounds[1] / 24);
                    int rightTile = getTile(player.bounds[2] / 24, player.bounds[1] / 24);
                    if ((leftTile == 4 && rightTile == 4) || leftTile == 3 || rightTile == 3 || leftTile == 5 || rightTile == 5) {
                        tapAllowed = true;
                    }
                }
                if (tapAllowed) {
                    // The camera offset is added to the touch point to get world pixels before
                    // dividing by the 24-pixel tile size.
                    int touchedTile = getTile((touchX + viewX) / 24, (touchY + cameraY) / 24);
                    if (touchedTile == 4 || touchedTile == 3 || touchedTile == 5) {
                        // Facing only changes when the touch lies left of the player's left edge
                        // or right of its right edge. A touch inside the player's span keeps the
                        // current facing.
                        if (touchX + viewX < player.bounds[0]) {
                            player.facingLeft = true;
                        } else if (touchX + viewX > player.bounds[2]) {
                            player.facingLeft = false;
                        }
                        resetInput();
                        lastActionCode = 14;
                        keyPressedMask |= keyToButtonMask(14);
                        activeFlags |= keyPressedMask;
                        heldFlags |= keyPressedMask;
                    }
                }
            }
            // touch marker: grows while touched, shrinks after release
            if (touchDown && !touchReleased) {
                if (!collisionFound) {
                    graphics.setColor(5100522);
                } else {
                    graphics.setColor(16711680);
                }
                // Four arcs with radii one apart draw a ring about four pixels thick.
                graphics.drawArc(touchX - (radius / 2), touchY - (radius / 2), radius, radius, 0, 360);
                graphics.drawArc(touchX - ((radius - 1) / 2), touchY - ((radius - 1) / 2), radius - 1, radius - 1, 0, 360);
                graphics.drawArc(touchX - ((radius - 2) / 2), touchY - ((radius - 2) / 2), radius - 2, radius - 2, 0, 360);
                graphics.drawArc(touchX - ((radius - 3) / 2), touchY - ((radius - 3) / 2), radius - 3, radius - 3, 0, 360);
                // The radius grows by 2 per frame while below 21, so from 16 it reaches 22 and
                // stays there: 16, 18, 20, 22.
                if (radius < 21) {
                    radius += 2;
                }
            } else if (radius >= 16) {
                if (!collisionFound) {
                    graphics.setColor(5100522);
                } else {
                    graphics.setColor(16711680);
                }
                graphics.drawArc(touchX - (radius / 2), touchY - (radius / 2), radius, radius, 0, 360);
                graphics.drawArc(touchX - ((radius - 1) / 2), touchY - ((radius - 1) / 2), radius - 1, radius - 1, 0, 360);
                graphics.drawArc(touchX - ((radius - 2) / 2), touchY - ((radius - 2) / 2), radius - 2, radius - 2, 0, 360);
                graphics.drawArc(touchX - ((radius - 3) / 2), touchY - ((radius - 3) / 2), radius - 3, radius - 3, 0, 360);
                radius -= 2;
            }
            // Clearing at 200 bounds the list of buttons, and the counter is reset with it.
            if (eventCount >= 200) {
                clearButtons();
                eventCount = 0;
            }
            addTouchGridCell(x, y, 0, 0);
            addTouchGridCell(x, y, 0, 1);
            addTouchGridCell(x, y, 0, 2);
            addTouchGridCell(x, y, 1, 0);
            addTouchGridCell(x, y, 1, 1);
            addTouchGridCell(x, y, 1, 2);
            addTouchGridCell(x, y, 2, 0);
            addTouchGridCell(x, y, 2, 1);
            addTouchGridCell(x, y, 2, 2);
            if (altMode) {
                if (levelTypes[levelIndex] == 4 && cameraIdle != 2) {
                    // These y positions are measured from the layout bottom. (screenHeight - 320)
                    // + 222 is screenHeight - 98, and + 262 is screenHeight - 58, so the buttons
                    // keep the same distance from the bottom on any height.
                    addUiElement(425, (Layout.screenHeight - 320) + 222, 50, 50, selectFrame, 13);
                } else if (Actor.companionLeads && toggleSprite.posX == Layout.toggleSpriteX && toggleSprite.posY == Layout.bottom15I) {
                    addUiElement(385, (Layout.screenHeight - 320) + 262, 44, 44, selectFrame, 12);
                    addUiElement(428, (Layout.screenHeight - 320) + 222, 44, 44, selectFrame, 13);
                }
            }
        }
    }

    public static Creature findScriptActor(int targetId) {
        // scriptActors has maxScriptActors (10) slots, so scriptActorCount must stay at or below 10.
        for (int i = 0; i < scriptActorCount; i++) {
            if (scriptActors[i] != null && scriptActors[i].animIndex == targetId) {
                return scriptActors[i];
            }
        }
        return null;
    }

    private static void loadLevelData(int level) throws IOException {
        openPack(levelPaths[level]);
        // Block 0 becomes the map data and block 13 the level scripts.
        byte[] mapBlock = readRecord(0);
        byte[] scriptBlock = readRecord(13);
        initMapBuffer();
        // mapData is set only after initMapBuffer, so that refresh still sees whatever mapData
        // held before this call.
        mapData = mapBlock;
        loadScripts(scriptBlock);
    }

    /**
     * Runs one loading step per call and returns true only for a step above 87. Every other step
     * returns false, including a step whose exception is swallowed, so a failed step looks the
     * same as a finished one.
     */
    private static boolean loadAsset(int step) {
        try {
            if (step == 11) {
                loadTextGroup(levelTextGroup + levelIndex);
            } else if (step == 12) {
                loadMenuAssets();
            } else if (step == 13) {
                loadLevelTables(levelIndex);
            } else if (step < 18) {
                // Steps 14 to 17 map to loadStage 0 to 3, and stage 3 does nothing there.
                loadStage(step - 14);
            } else if (step == 18) {
                loadLevelData(levelIndex);
            } else if (step == 19) {
                openPack("/3");
                buildTypeFlags();
                try {
                    if (frameSprite == null) {
                        frameSprite = loadRecord(1);
                        frameSprite.buildPalette(0, 0, -1, -1);
                        frameSprite.releasePixels();
                    }
                } catch (Exception ignored) {
                }
            } else if (step < 73) {
                // Steps 20 to 72 load sprite type step - 20, giving types 0 to 52. Type 37 sets up
                // the sprite pool instead of loading a record.
                int type = step - 20;
                if (type == 37) {
                    Actor.initSpritePool();
                } else if (typeFlags[type] == 1 || gameMode == 2) {
                    // In game mode 2 only types 0, 7, 16, 20, 24, 28, 36 and 41 are loaded,
                    // whatever typeFlags says. In other modes a type loads only when its flag is
                    // 1.
                    if (gameMode != 2 || type == 0 || type == 20 || type == 16 || type == 36 || type == 24 || type == 41 || type == 28 || type == 7) {
                        typeSprites[type] = loadRecord(type);
                        if (type == 0) {
                            typeSprites[type].buildPaletteFrames(0, 0, 36);
                            typeSprites[type].buildPalette(0, 36, -1, -1);
                            typeSprites[type].releasePixels();
                        } else if (type == 42) {
                            typeSprites[type].buildPaletteFrames(0, 0, -1);
                            typeSprites[type].releasePixels();
                        } else if (!(type == 28 || type == 8 || type == 29 || type == 26 || type == 4 || type == 49)) {
                            if (type == 52) {
                                return false;
                            }
                            for (int palette = 0; palette < typeSprites[type].paletteCount; palette++) {
                                typeSprites[type].buildPalette(palette, 0, -1, -1);
                            }
                            typeSprites[type].releasePixels();
                        }
                    } else {
                        return false;
                    }
                }
            } else if (step != 73 && step != 74 && step != 75) {
                if (step == 76) {
                    typeSprites[26] = loadRecord(26);
                    typeSprites[26].buildPalette(0, 0, -1, -1);
                    typeSprites[26].releasePixels();
                } else if (step == 77) {
                    if (levelTypes[levelIndex] == 4) {
                        typeSprites[29] = loadRecord(29);
                        typeSprites[29].buildPalette(0, 0, -1, -1);
                        typeSprites[29].releasePixels();
                    }
                } else if (step != 78 && step != 79) {
                    if (step == 80) {
                        initMapBuffer();
                    } else if (step == 82) {
                        // Each of these steps skips a slot that was never loaded, so typeFlags or
                        // game mode may leave it null.
                        if (typeSprites[8] != null) {
                            typeSprites[8].buildPalette(0, 0, -1, -1);
                            typeSprites[8].releasePixels();
                        }
                    } else if (step == 83) {
                        if (typeSprites[52] != null) {
                            typeSprites[52].buildPalette(0, 0, -1, -1);
                            typeSprites[52].releasePixels();
                        }
                        if (typeSprites[44] != null) {
                            typeSprites[44].buildPalette(0, 0, -1, -1);
                            typeSprites[44].releasePixels();
                        }
                    } else if (step == 84) {
                        if (typeSprites[28] != null) {
                            typeSprites[28].buildPalette(0, 0, -1, -1);
                            typeSprites[28].releasePixels();
                        }
                    } else if (step == 85) {
                        if (levelTypes[levelIndex] != 4) {
                        }
                    } else if (step == 86) {
                        if (levelTypes[levelIndex] == 4) {
                            initParticles();
                        }
                    } else if (step == 87) {
                        clearObjects();
                        loadLevel(false);
                        resetPlayer();
                    } else if (step > 87) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private static byte[] loadSizedBlock(int entry) throws IOException {
        byte[] block = readRecord(entry);
        // The width and height are read from the entry right after the block, and every call
        // overwrites mapWidth and mapHeight. Only the last call before they are used decides the
        // level size.
        seekEntry(entry + 1);
        mapWidth = readStreamInt();
        mapHeight = readStreamInt();
        return block;
    }

    private static byte[] loadBlock(int entry) throws IOException {
        return readRecord(entry);
    }

    private static void loadLevelTables(int level) throws IOException {
        openPack(levelPaths[level]);
        tileData = loadSizedBlock(1);
        paletteA[0] = loadSizedBlock(4);
        paletteB[0] = loadBlock(6);
        paletteA[1] = loadSizedBlock(7);
        paletteB[1] = loadBlock(9);
        paletteA[2] = loadSizedBlock(10);
        paletteB[2] = loadBlock(12);
        // mapWidth and mapHeight here come from the last loadSizedBlock call (block 10, size entry
        // 11), not from the tile block read first. Reordering the calls above changes the level
        // size. A 30-tile-wide map gives 30 * 24 = 720 pixels.
        canvasWidth = mapWidth * 24;
        if (levelTypes[level] == 4) {
            // Type-4 levels ignore the map width and use a fixed 504 pixels, which is 21 tiles of
            // 24.
            canvasWidth = 504;
        }
        levelHeight = mapHeight * 24;
        // This refresh runs before the -1 entries below are turned into 0, and before the undo
        // stack is emptied.
        initMapBuffer();
        for (int i = 0; i < tileData.length; i++) {
            if (tileData[i] == -1) {
                tileData[i] = 0;
            }
        }
        // -1 marks the undo stack as empty, so the next push goes to index 0.
        tileUndoTop = -1;
    }

    // maps degrees onto the 256-entry angle table
    public static int lookupAngle(int degrees) {
        // A negative angle is brought into range by adding 360, so -90 becomes 270.
        while (degrees < 0) {
            degrees += 360;
        }
        // Multiplying before dividing keeps the index precise: 270 gives 270 * 256 / 360 = 192,
        // and 359 gives 255, so the index stays within 0 to 255.
        return angleTable[(degrees % 360) * 256 / 360];
    }
	/** Remaining screen-shake amplitude. */
    static int shakeStrength;
    public static int selectedIndex;
    public static int cursorLimit;
    public static boolean cutscenePlaying;
    public static int introY;
    public static Creature cursorActor;
    private static byte[] chunkBuffer;
    public static short[] groupFrames;
    public static int awaitedGroup;
    static String language;
    static int currentLength;
    public static int lastMenuIndex;
    public static String lastLeftLabel;
    public static String lastRightLabel;
    static Animator buttonSprites = null;
    static int sharedTextGroup = 3;
    static int levelTextGroup = 4;
    static int FORMAT_COMMA = 1;
    static int FORMAT_DOT = 2;
    public static int firstItem = 0;
    static BitmapImage cachedImage = null;
    public static boolean labelsShown = false;
    private static boolean rightLabelDrawn = false;
    private static boolean leftLabelDrawn = false;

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
        return lookupAngle(90 - value);
    }

    static Animator loadRecord(int index) throws IOException {
        Animator sprite = new Animator();
        sprite.loadFrames(readRecord(index), 0);
        return sprite;
    }

    public static Animator getTypeSprite(int index) {
        return typeSprites[index];
    }

    private static void loadTextGroup(int index) throws IOException {
        openPack("/14");
        byte[] data = readRecord(index);
        closePack();
        loadStrings(index, data);
    }

    private static void clearSlot(int index) {
        clearStrings(index);
    }

    static void clearStrings(int index) {
        textTable[index] = null;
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
            // Block 0 is the bare resource name and starts with a header of two shorts plus one short
            // per block. The header is read through, then the block's offset table.
            if (currentBlock == 0) {
                packStream = openResource(resourceName.getClass(), resourceName);
                readStreamShort();
                readStreamShort();
                for (int i = 0; i < entryCount; i++)
                    readStreamShort();
            } else {
                // Later blocks are separate resources named with the block number appended, e.g.
                // name "lvl" and block 2 open "lvl_2".
                packStream = openResource(resourceName.getClass(), new StringBuffer().append(resourceName).append("_").append(currentBlock).toString());
            }
            loadBlockData();
        } else {
            if (packStream == null) {
                if (currentBlock == 0)
                    packStream = openResource(resourceName.getClass(), resourceName);
                else 
                    packStream = openResource(resourceName.getClass(), new StringBuffer().append(resourceName).append("_").append(currentBlock).toString());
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
        currentLength = readStreamByte();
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
        if (streamPosition == ofs)
            return;

        // The stream only reads forward, so going back reopens the block's resource and skips from
        // its start. In that case ofs is used as an absolute count.
        if (streamPosition > ofs) {
            closePack();
            if (currentBlock == 0)
                packStream = openResource(resourceName.getClass(), resourceName);
            else
                packStream = openResource(resourceName.getClass(),
                                           new StringBuffer().append(resourceName).append("_").append(currentBlock).toString());
        } else {
            // Moving forward skips only the distance from the current position.
            ofs -= streamPosition;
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
            if (hasEnabledFlag(16388)) {
                if (menuIndex == 2 && selectedIndex <= 0) {
                    return;
                } else {
                    if (menuIndex == 4) {
                        textScroll = 95;
                    }
                    // Stepping back adds count - 1 and takes the remainder, so 0 wraps to the last
                    // item. For count 8, item 0 becomes 7.
                    selectedIndex += count-1;
                    selectedIndex %= count;
                    // In menus 0 and 3, entry 28 is stepped over once unless extras are
                    // enabled. count must not exceed the length of the menu's menuItemIds
                    // row.
                    if ((menuIndex == 0 || menuIndex == 3) && !DeviceInfo.isFeatureEnabled() && menuItemIds[menuIndex][selectedIndex] == 28) {
                        selectedIndex += count-1;
                        selectedIndex %= count;
                    }
                    // Wrapping onto the last item scrolls the window so it ends on that item.
                    if (selectedIndex == count - 1) {
                        firstItem = count - visibleCount;
                        GameEngine.areasQueued = false;
                    }
                    // Keeps the selection inside the visible window of visibleCount rows starting
                    // at firstItem.
                    if (selectedIndex < firstItem) {
                        firstItem = selectedIndex;
                        GameEngine.areasQueued = false;
                    }
                    playSound(36);
                }
            } else if (hasEnabledFlag(33024)) {
                // Menu 2 stops at cursorLimit - 1 instead of wrapping, just as it stops at 0
                // going back.
                if (menuIndex == 2 && selectedIndex >= cursorLimit - 1) {
                    return;
                } else {
                    if (menuIndex == 4) {
                        textScroll = 95;
                    }
                    selectedIndex++;
                    selectedIndex %= count;
                    if ((menuIndex == 0 || menuIndex == 3) && !DeviceInfo.isFeatureEnabled() && menuItemIds[menuIndex][selectedIndex] == 28) {
                        selectedIndex++;
                        selectedIndex %= count;
                    }
                    // Wrapping to the first item scrolls the window back to the top.
                    if (selectedIndex == 0) {
                        firstItem = 0;
                        GameEngine.areasQueued = false;
                    }
                    // Scrolls just far enough that the selection becomes the bottom visible row.
                    if (selectedIndex > firstItem + visibleCount - 1) {
                        firstItem = selectedIndex - visibleCount + 1;
                        GameEngine.areasQueued = false;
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
        drawGradientFill(GameEngine.graphics, Layout.screenWidth / 2, y - 18 - 1, 320 / 2, 36, -1429334016, 13506560, 0);
        drawGradientFill(GameEngine.graphics, Layout.screenWidth / 2 - (320 / 2), y - 18 - 1, 320 / 2, 36, 13506560, -1429334016, 0);
        drawGradientFill(GameEngine.graphics, Layout.screenWidth / 2, y - 18 - 2, 320 / 2, 1, -1427721419, 15119157, 0);
        drawGradientFill(GameEngine.graphics, Layout.screenWidth / 2 - (320 / 2), y - 18 - 2, 320 / 2, 1, 15119157, -1427721419, 0);
        drawGradientFill(GameEngine.graphics, Layout.screenWidth / 2, y + 18 - 1, 320 / 2, 1, -1427721419, 15119157, 0);
        drawGradientFill(GameEngine.graphics, Layout.screenWidth / 2 - (320 / 2), y + 18 - 1, 320 / 2, 1, 15119157, -1427721419, 0);
    }

    private static void drawLargeBorder(int y) {
        // Same layout as the small border with a 72-pixel band.
        drawGradientFill(GameEngine.graphics, Layout.screenWidth / 2, y - 36 - 1, 320 / 2, 72, -1429334016, 13506560, 0);
        drawGradientFill(GameEngine.graphics, Layout.screenWidth / 2 - (320 / 2), y - 36 - 1, 320 / 2, 72, 13506560, -1429334016, 0);
        drawGradientFill(GameEngine.graphics, Layout.screenWidth / 2, y - 36 - 2, 320 / 2, 1, -1427721419, 15119157, 0);
        drawGradientFill(GameEngine.graphics, Layout.screenWidth / 2 - (320 / 2), y - 36 - 2, 320 / 2, 1, 15119157, -1427721419, 0);
        drawGradientFill(GameEngine.graphics, Layout.screenWidth / 2, y + 36 - 1, 320 / 2, 1, -1427721419, 15119157, 0);
        drawGradientFill(GameEngine.graphics, Layout.screenWidth / 2 - (320 / 2), y + 36 - 1, 320 / 2, 1, 15119157, -1427721419, 0);
    }

    public static void startScriptGroup(int group) {
        if(GameEngine.cutscenePlaying) {
            // During play, starting a group also stops all motion of both cursorActor and
            // player.
            GameEngine.cameraLocked = true;
            GameEngine.letterboxTarget = 40;
            
            resetInput();
            cursorActor.accelY = 0;
            cursorActor.velX = 0;
            cursorActor.accel = 0;
            cursorActor.velY = 0;
            player.accelY = 0;
            player.velX = 0;
            player.accel = 0;
            player.velY = 0;
        }

        groupFrames[group] = 0;
        // Starting any group other than the awaited one marks awaitedGroup as -2. handleMessage
        // then turns the next group request into -1 instead of a lookup.
        if(awaitedGroup >= 0 && group != awaitedGroup) {
            awaitedGroup = -2;
        }
        Actor.struggleMeter = 0;
    }

    public static void stopScriptGroup(int group) {
        groupFrames[group] = -2;
        boolean locked = true;
        // The camera unlocks only when no entry is 0 or above, i.e. every group is back at -2.
        for(int i = 0; i < groupFrames.length; i++) {
            if(groupFrames[i] >= 0) {
                locked = false;
            }
        }

        if(locked) {
            GameEngine.cameraLocked = false;
            GameEngine.letterboxTarget = 0;
        }

        isScriptRunning();
        // activeLayer 308 is consumed once: it is cleared to -1 before the state change.
        if(GameEngine.activeLayer == 308) {
            GameEngine.activeLayer = -1;
            setGameState(15);
        }
    }

    // Message arguments are little-endian shorts following msgPos
    static int handleMessage(int op, byte[] msg, int msgPos, int frame, int blockFrame) {
        int result = getMessageSize(op);
        // The size is returned even when the message is skipped, so the caller can step past
        // messages of blocks meant for another frame.
        if (frame != blockFrame) {
            return result;
        }

        switch(op) {
            case 100 : {
                // Each argument is two bytes, low byte first, read as signed: bytes 0x34, 0x12
                // give 0x1234.
                short actorId = (short) ((msg[msgPos] & 0xFF) + ((msg[msgPos + 1] & 0xFF) << 8));
                msgPos += 2;
                short eventType = (short) ((msg[msgPos] & 0xFF) + ((msg[msgPos + 1] & 0xFF) << 8));
                msgPos += 2;
                short eventValue = (short) ((msg[msgPos] & 0xFF) + ((msg[msgPos + 1] & 0xFF) << 8));
                msgPos += 2;
                findActorById(actorId).onEvent(eventType, eventValue);
                break;
            }
            
            case 101 : {
                int v = (short) ((msg[msgPos] & 0xFF) + ((msg[msgPos + 1] & 0xFF) << 8));
                msgPos += 2;
                if(awaitedGroup != -2) awaitedGroup = indexOfKey(v);
                else awaitedGroup = -1;
                break;
            }
            
            case 102 : {
                int v = (short) ((msg[msgPos] & 0xFF) + ((msg[msgPos + 1] & 0xFF) << 8));
                msgPos += 2;
                // Negative values stop all sounds, 0..17 are music ids and 18 or above are sound
                // ids.
                if(v < 0) stopSound();
                else if(v < 18) loopTrack(v);
                else playSound(v);
                break;
            }

            case 103 : {
                stopSound();
                break;
            }
            
            case 104 : {
                int value = (short) ((msg[msgPos] & 0xFF) + ((msg[msgPos + 1] & 0xFF) << 8));
                msgPos += 2;
                startShake(value, true);
                break;
            }
            
            case 105 : {
                int textSource = (short) ((msg[msgPos] & 0xFF) + ((msg[msgPos + 1] & 0xFF) << 8));
                msgPos += 2;
                int firstText = (short) ((msg[msgPos] & 0xFF) + ((msg[msgPos + 1] & 0xFF) << 8));
                msgPos += 2;
                int lastText = (short) ((msg[msgPos] & 0xFF) + ((msg[msgPos + 1] & 0xFF) << 8));
                msgPos += 2;
                // The first argument picks which slot group loadText tests. A hit clears
                // actionPending and moves to state 21.
                if(textSource == 1) {
                    if (loadText(8, GameEngine.sharedTextGroup, firstText, lastText)) {
                        GameEngine.actionPending = false;
                        setGameState(21);
                    }
                } else {
                    if (loadText(2, levelTextGroup + levelIndex, firstText, lastText)) {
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
        return GameContext.getResourceAsStream(name);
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

    public static void addTouchArea(int x, int y, int w, int h, int action) {
        ClickArea elem = new ClickArea(x, y, w, h, action);
        buttons.addElement(elem);
        // touchedButton is dropped, since the list has changed.
        touchedButton = null;
    }

    private static void drawCursor(int offsetX, int offsetY, int w, int h, int x, int y) {
        // The clip shows only a w by h window at (x, y), and the image is shifted by the offset so
        // the wanted cell lands in it.
        setClipRect(x, y, w, h);
        graphics.drawImage(mapImage, x - offsetX, y - offsetY, 0);
    }

    public static void setOverlay(int x, int y, int w,
                                  int h, int kind, boolean remove) {
        // The state and menu are recorded before the area changes, whether it is cleared or
        // registered.
        lastGameState = gameState;
        lastMenuIndex = menuIndex;
        if (remove) {
            removeOverlay(kind);
        } else {
            addOverlay(x, y, w, h, kind);
        }
        // Clearing or registering kind 100 marks the labels as shown, which stops showSoftKeysFull
        // from registering them again.
        if (kind == 100) {
            labelsShown = true;
        }
    }

    public static void playTrack(int trackId, int loops, boolean force) {
        if (musicOn && trackId >= 0) {
            if (soundPlayers[trackId] != null) {
                try {
                    // A track that is already current and in state 400 is left running, not
                    // restarted.
                    if (trackId == GameEngine.currentTrackId && soundPlayers[trackId].getState() == 400) {
                        return;
                    }
                } catch (Exception exc) {}
                try {
                    currentPlayer = soundPlayers[trackId];
                    // Checking 100 before 200 lets a player realized here also be prefetched in
                    // the same call.
                    if (currentPlayer.getState() == 100) {
                        currentPlayer.prepare();
                    }
                    if (currentPlayer.getState() == 200) {
                        currentPlayer.prepare();
                    }
                    // If any step throws, the failure is ignored and currentTrackId keeps its old
                    // value.
                    soundPlayers[trackId].start();
                    GameEngine.currentTrackId = trackId;
                } catch (Exception exc) {}
            }
        }
    }

    static void startShake(int strength, boolean steady) {
        GameEngine.shakeSteady = steady;
        // Only the magnitude is stored; the sign of strength is dropped.
        shakeStrength = Math.abs(strength);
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
                textTable[index] = new String[count];
                for (int i = 0; i < count; i++) {
                    short len = stringLength[i];
                    byte[] stringBytes = new byte[len];
                    byte[] utfBytes = new byte[len + 2];
                    dataIS.read(stringBytes, 0, len);
                    // Prefix the bytes with their length so readUTF can decode them
                    utfBytes[0] = (byte) (stringBytes.length >> 8);
                    utfBytes[1] = (byte) (stringBytes.length);
                    System.arraycopy(stringBytes, 0, utfBytes, 2, stringBytes.length);
                    bais = new ByteArrayInputStream(utfBytes);
                    stringIS = new DataInputStream(bais);
                    textTable[index][i] = stringIS.readUTF();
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
                return;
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
            int frame = paletteA[l][id] & 0xFF;
            int transform = 0;
            // Two flag bits per tile, four tiles per byte
            int tileFlags = paletteB[l][id >> 2] & 0xFF;
            // The first tile of each byte sits in the top two bits. For id 6 the byte is 1 and the
            // shift is (3 - 2) * 2 = 2.
            tileFlags >>= (3 - (id & 3)) << 1;
            tileFlags &= 3;
            if (tileFlags != 0) {
                if ((tileFlags & 1) != 0) {
                    transform |= 1;
                }
                if ((tileFlags & 2) != 0) {
                    transform |= 2;
                }
            }
            layerRenderers[l].drawFrameSprite(g, frame, x, y, transform);
        }
    }

    static void drawHighlight(Graphics g, int x, int y, int w, int h, int color) {
        // Runs only in state 2 with menu 0 or 3, or in state 9.
        if (gameState != 2 || (menuIndex != 0 && menuIndex != 3)) {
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
            cachedImage = BitmapImage.createFromPixels(lineBuffer, Layout.screenWidth, 24, true);
            levelLoaded = true;
        }
        // levelLoaded is set only when the image is built, so drawing happens only on that call.
        if (!(cachedImage == null || !levelLoaded)) {
            levelLoaded = false;
            GameEngine.backBuffer.setClip(x, y, w, h);
            // The clip area is covered by 24-pixel-tall copies of the strip stacked down from y.
            for (int i = y; i < y + h; i += 24) {
                GameEngine.backBuffer.drawImage(cachedImage, x, i, 0);
            }
            if (GameEngine.backBuffer != null) {
                buttonSprites.drawSubFrame(GameEngine.backBuffer, 17, 0, 0, 0, 0, 0, 0);
                buttonSprites.drawSubFrame(GameEngine.backBuffer, 17, 0, 240, 0, 0, 0, 0);
            }
        }
    }

    public static void storeObject(Creature obj, int idx) {
        // This changes the creature's own state, not only the saved copy.
        if (obj.kind == 42 && obj.state == 19) {
            obj.setState(20);
        }
        // Each record is 14 bytes as initActor reads it: kind, variant, x and y as 16-bit values,
        // then state and flags at 6 and 10. Kind and variant keep 8 bits, x and y 16. idx must be
        // below maxItems.
        entityData[(idx * 14) + 1] = (byte) obj.variant;
        entityData[idx * 14] = (byte) obj.kind;
        writeShort(entityData, (idx * 14 + 2), (short) obj.posX);
        writeShort(entityData, (idx * 14 + 4), (short) obj.posY);
        // Kind 66, variant 5 in state 0 is saved in state 6 with flag bit 16 set.
        if (obj.kind == 66 && obj.variant == 5 && obj.state == 0) {
            writeInt(entityData, (idx * 14 + 6), 6);
            writeInt(entityData, (idx * 14 + 10), obj.flags | 16);
        } else {
            writeInt(entityData, (idx * 14 + 6), obj.state);
            writeInt(entityData, (idx * 14 + 10), obj.flags);
        }
    }

    private static void showSoftKeys(String rightLabel, String leftLabel) {
        showSoftKeysSticky(rightLabel, leftLabel, true);
    }

    private static void showSoftKeysSticky(String rightLabel, String leftLabel, boolean animateIn) {
        showSoftKeysFull(rightLabel, leftLabel, animateIn, false);
    }

    private static void showSoftKeysFull(String rightLabel, String leftLabel, boolean animateIn, boolean force) {
        // Nothing is drawn while dialogOpen is set unless force is given.
        if(!GameEngine.dialogOpen || force) {
            titleFont.setPalette(0);
            if(leftLabel != null && leftLabel != "") {
                if(animateIn) {
                    buttonSprites.drawSubFrame(GameEngine.graphics, 18, 0, 0, Layout.screenHeight, 0, 0, 0);
                }

                titleFont.measureLines(leftLabel);
                GameEngine.labelOffset = 6;
                GameEngine.graphics.setClip(0, Layout.screenHeight - buttonSprites.frameHeight(42), Layout.screenWidth, 46);
                // The left label is drawn at the left edge and the right label at the right.
                buttonSprites.drawFrameStack(GameEngine.graphics, 42, Animator.maxLineWidth - 320 + 34, Layout.screenHeight - buttonSprites.frameHeight(42), 0, 0, 0);
                titleFont.drawString(GameEngine.graphics, leftLabel, GameEngine.labelOffset, Layout.screenHeight + 1 - 10, 36);
                GameEngine.leftLabelDrawn = true;
            }

            if(rightLabel != null && rightLabel != "") {
                if(animateIn) {
                    buttonSprites.drawSubFrame(GameEngine.graphics, 19, 0, Layout.screenWidth, Layout.screenHeight, 0, 0, 0);
                }

                titleFont.measureLines(rightLabel);
                GameEngine.labelOffset = -6;
                buttonSprites.drawFrameStack(GameEngine.graphics, 42, Layout.screenWidth - Animator.maxLineWidth - 34, Layout.screenHeight - buttonSprites.frameHeight(42), 0, 0, 0);
                titleFont.drawString(GameEngine.graphics, rightLabel, Layout.screenWidth + GameEngine.labelOffset, Layout.screenHeight + 1 - 10, 40);
                GameEngine.rightLabelDrawn = true;
            }

            // Labels are compared by reference, so a new String with the same text still counts as
            // a change.
            if(GameEngine.lastLeftLabel != leftLabel || GameEngine.lastRightLabel != rightLabel) {
                GameEngine.lastLeftLabel = leftLabel;
                GameEngine.lastRightLabel = rightLabel;
                labelsShown = false;
            }

            // Touch areas are set up again only after a label change. An empty label clears its
            // area, and 100 is always dispatched, which sets labelsShown.
            if(!labelsShown) {
                if(leftLabel == null || leftLabel == "") {
                    GameEngine.setOverlay(0, 0, 0, 0, 99, true);
                } else {
                    GameEngine.setOverlay(
                        leftLabel.length() * titleFont.getGlyphWidth(0) - 320 + 34, 
                        Layout.screenHeight - buttonSprites.frameHeight(42), 
                        320, 46, 99, false);
                }

                if(rightLabel == null || rightLabel == "") {
                    GameEngine.setOverlay(0,0,0,0,100, true);
                } else {
                    GameEngine.setOverlay(
                        Layout.screenWidth - rightLabel.length() * titleFont.getGlyphWidth(0) - 34, 
                        Layout.screenHeight - buttonSprites.frameHeight(42), 
                        320, 46, 100, false);
                }
            }
        }
    }
    public static int viewX;
    public static int ammo;
    public static int inputMode;
    public static boolean autoFire;
    public static boolean active;
    public static int pendingPartner;
    public static boolean actionUnlocked;
    public static byte[][][] scriptData;
    public static int touchedKind;
    static Animator buttonSheet = null;
    static Animator achievementSprite = null;
    static final int textWidth = screenWidth - 10;
    static int menuTextGroup = 0;
    static int aboutTextGroup = 1;
    static int levelInfoTextGroup = 2;
    static int level1TextGroup = 5;
    static int level2TextGroup = 6;
    static int level3TextGroup = 7;
    static int level4TextGroup = 8;
    static int level5TextGroup = 9;
    static int level6TextGroup = 10;
    static int level7TextGroup = 11;
    static int level8TextGroup = 12;
    static int helpTextGroup = 13;
    static int groupsPerLanguage = 14;
    static ClickArea activeButton = null;

    public static void loadScripts(byte[] data) {
        if (data == null) {
            return;
        }
        // The first byte is the group count. Each group then has a 2-byte little-endian key, a
        // 1-byte script count and 2 more bytes that are skipped.
        short groupCount = data[0];
        scriptData = new byte[groupCount][][];
        groupKeys = new short[groupCount];
        scriptPositions = new int[groupCount][];
        // Reading starts at byte 1, just past the group count.
        int i = 1;
        int group = 0;
        while (group < groupCount) {
            // Little-endian: the low byte comes first, so bytes 0x34, 0x12 give 0x1234.
            groupKeys[group] = (short) ((data[i] & 255) + ((data[i + 1] & 255) << 8));
            i += 2;
            byte scriptCount = data[i];
            scriptData[group] = new byte[scriptCount][];
            scriptPositions[group] = new int[scriptCount];
            // Steps over the script count byte and the two unused bytes that follow it.
            i = (i + 1) + 2;
            int j = 0;
            while (j < scriptCount) {
                int scriptStart = i;
                byte actionId = data[i];
                // skip the action id and the byte after it
                i += 2;
                int framesStart;
                // Action ids 2 and 3 carry 2 extra header bytes before the frame count. Every
                // other id carries none.
                switch (actionId) {
                    case 2:
                        i += 2;
                        break;
                    case 3:
                        i += 2;
                        break;
                }
                // The frame count is a 16-bit little-endian value, read the same way as the group
                // key.
                short frameCount = (short) ((data[i] & 255) + ((data[i + 1] & 255) << 8));
                i += 2;
                // framesStart marks where frame data starts. framesStart - scriptStart is the header length that
                // gets stored per script.
                framesStart = i;
                int cursor = i;
                // Each frame is 2 skipped bytes, then an element count byte, then that many opcode
                // entries.
                for (int level = 0; level < frameCount; level++) {
                    cursor += 2;
                    byte elementCount = data[cursor];
                    cursor++;
                    for (int elem = 0; elem < elementCount; elem++) {
                        byte opCode = data[cursor];
                        cursor++;
                        // Opcodes of 100 and above get their operand length from getItemLimit.
                        // Lower opcodes use the fixed sizes below, and any opcode not listed has
                        // no operand bytes.
                        if (opCode >= 100) {
                            cursor += getItemLimit(opCode);
                        } else {
                            switch (opCode) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    cursor += 2;
                                    cursor += 2;
                                    break;
                                case 22:
                                    cursor += 2;
                                    break;
                                case 23:
                                case 24:
                                case 43:
                                case 44:
                                    cursor += 4;
                                    break;
                                case 25:
                                    cursor += 2;
                                    break;
                                case 32:
                                case 42:
                                    cursor++;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Operand bytes are 34 -> 4, 35 -> 6 and 36 -> 8.
                                    cursor += ((((opCode - 34) % 3) + 1) << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // Operand bytes are 37 -> 2, 38 -> 4 and 39 -> 6, because
                                    // (opCode - 34) % 3 wraps back to 0 at 37.
                                    cursor += ((((opCode - 34) % 3) + 1) << 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // bufferSize covers the whole script from its action id to the end of its last
                // frame.
                int bufferSize = cursor - scriptStart;
                scriptData[group][j] = new byte[(bufferSize + 2)];
                // The copy gets 2 spare bytes, which hold this header length as a little-endian
                // trailer. This lets later readers find where the frame data starts.
                scriptPositions[group][j] = framesStart - scriptStart;
                System.arraycopy(data, scriptStart, scriptData[group][j], 0, bufferSize);
                scriptData[group][j][bufferSize] = (byte) (scriptPositions[group][j] & 255);
                scriptData[group][j][bufferSize + 1] = (byte) ((scriptPositions[group][j] >> 8) & 255);
                j++;
                i = cursor;
            }
            group++;
        }
        // There is one button state per script group. It is allocated only after every group has
        // been parsed.
        groupFrames = new short[groupCount];
        resetScriptGroups();
    }

    private static void drawTitleScreen() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        titleFont.drawString(graphics, lookupString(menuTextGroup, 21), screenWidth / 2, screenHeight / 2, 3);
        showSoftKeys(lookupString(menuTextGroup, 16), lookupString(menuTextGroup, 15));
        // 131072 continues with music off. 262144 turns music on and starts track 0. Both lead to
        // screen 18.
        if (hasEnabledFlag(131072)) {
            musicOn = false;
            menuReady = false;
            setGameState(18);
        } else if (hasEnabledFlag(262144)) {
            musicOn = true;
            menuReady = true;
            setGameState(18);
            queueTrack(0, 1);
        }
    }

    private static void drawEmptyScreen() {
    }

    private static void drawPauseScreen() {
        graphics.setColor(0);//Draw pause menu background
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        //Draw title centered
        titleFont.setPalette(1);
        titleFont.drawString(graphics, lookupString(menuTextGroup, 45), screenWidth / 2, screenHeight / 4, 3);
        titleFont.setPalette(0);
        titleFont.drawStringCentered(graphics, lookupString(menuTextGroup, 27), screenWidth / 2, screenHeight / 2, 3);
        showSoftKeys(lookupString(menuTextGroup, 16), lookupString(menuTextGroup, 15));
        if (hasEnabledFlag(131072)) {
            resetGame();
            setGameState(2);
        } else if (hasEnabledFlag(262144)) {
            // Game mode 1 restarts with startLevel(false). Every other mode passes true.
            if (gameMode == 1) {
                startLevel(false);
            } else {
                startLevel(true);
            }
        }
    }

    private static void drawOptionsScreen() {
        int topY;
        // The touch areas are queued only once per visit. areasQueued stays set until something
        // else clears it, so redraws do not queue duplicates.
        if (!areasQueued) {
            topY = (screenHeight / 2) - 67;
            topY += 30;
            addTouchArea((screenWidth / 2) - 180 - 40, 52, 60, 60, 0);
            addTouchArea((screenWidth / 2) + 180, 52, 60, 60, 1);
            addTouchArea((screenWidth / 2) - 30, topY - 30, 60, 60, 2);
            addTouchArea((screenWidth / 2) - 30, ((topY + 135) + 10) - 30, 60, 60, 3);
            lastState = gameState;
            areasQueued = true;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawHighlight(graphics, 0, 0, screenWidth, screenHeight, -1342177280);
        //draw title centered
        titleFont.setPalette(1);
        titleFont.drawString(graphics, lookupString(menuTextGroup, 5), screenWidth / 2, 10, 17);
        titleFont.setPalette(0);
        // Difficulties 3 and 4 have their own heading strings. Difficulties 0 to 2 use strings 29
        // to 31.
        if (difficulty == 3) {
            titleFont.drawString(graphics, lookupString(menuTextGroup, 35), screenWidth / 2, 82, 3);
        } else if (difficulty == 4) {
            titleFont.drawString(graphics, lookupString(menuTextGroup, 36), screenWidth / 2, 82, 3);
        } else {
            titleFont.drawStringAligned(graphics, lookupString(menuTextGroup, difficulty + 29), screenWidth / 2, 82, 540, 3);
        }
        //Draw the blinking left and right arrows
        buttonSprites.drawSubFrame(graphics, 27, (blinkCounter % 10 < 5) ? 0 : 1, (screenWidth / 2) - 180, 80, 0, 0, 0);
        buttonSprites.drawSubFrame(graphics, 28, (blinkCounter % 10 < 5) ? 0 : 1, (screenWidth / 2) + 180, 80, 0, 0, 0);
        //Draw high scores for the selected difficulty and page
        if (difficulty == 4) {
            // Difficulty 4 shows a best time, stored as seconds at save offset 215 and printed as
            // m:ss. For example, 125 prints as "2:05".
            short bestTime = readShort(saveData, 215);
            String timeText = bestTime / 60 + ":";
            int seconds = bestTime % 60;
            if (seconds < 10) {
                timeText += "0";
            }
            timeText += seconds;
            titleFont.drawString(graphics, lookupString(menuTextGroup, 73), 3, 150, 20);
            titleFont.drawString(graphics, timeText, screenWidth - 3, 150, 24);

            titleFont.drawString(graphics, lookupString(menuTextGroup, 70), 3, 150 + 27, 20);
            titleFont.drawString(graphics, "" + readShort(saveData, 217), screenWidth - 3, 150 + 27, 24);

        } else {
            // Each difficulty keeps 9 scores of 2 bytes each, starting at save offset 44. Five
            // rows are visible, and selectedIndex runs 0 to 4, so the last row reaches score 9.
            topY = (screenHeight / 2) - 67;
            topY += 30;
            int bottomY = (topY + 135) + 10;
            int topScoreOffset = 44;
            for (int row = 0; row < 5; row++) {
                titleFont.drawString(graphics, lookupTextId(2, 0) + " " + ((selectedIndex + row) + 1), 18, (row * 27) + topY, 20);
                // Example: difficulty 2, selectedIndex 1, row 0 reads offset 44 + 2 + 36 = 82.
                titleFont.drawString(graphics, formatCount(readShort(saveData, topScoreOffset + ((selectedIndex + row) * 2) + ((difficulty) * 9 * 2))), screenWidth - 18, (row * 27) + topY, 24);
            }
            //Draw up and down arrows if there are more scores to show
            if (selectedIndex > 0) {
                buttonSprites.drawSubFrame(graphics, 25, (blinkCounter % 10 < 5) ? 0 : 1, screenWidth / 2, topY, 0, 0, 0);
            }
            // The down arrow shows only while scrolling can still move, which stops at
            // selectedIndex 4.
            if (selectedIndex < 4) {
                buttonSprites.drawSubFrame(graphics, 26, (blinkCounter % 10 < 5) ? 0 : 1, screenWidth / 2, bottomY, 0, 0, 0);
            }
        }
        showSoftKeys(lookupString(menuTextGroup, 18), "");
        //Handle keyboard input
        if (hasEnabledFlag(16388)) {
            if (selectedIndex > 0
                    && difficulty < 4) {
                selectedIndex--;
            }
        } else if (hasEnabledFlag(33024)) {
            if (selectedIndex < 4
                    && difficulty < 4) {
                selectedIndex++;
            }
        } else if (hasEnabledFlag(8256)) {
            // Difficulty cycles through 0 to 4 in both directions.
            difficulty++;
            if (difficulty > 4) {
                difficulty = 0;
            }
        } else if (hasEnabledFlag(4112)) {
            difficulty--;
            if (difficulty < 0) {
                difficulty = 4;
            }
        } else if (hasEnabledFlag(131072)) {
            popScreen();
        }
        handleNumericKey();
    }

    private static void drawTextScreen() {
        if (!areasQueued) {
            addTouchArea(130, 210, 110, 100, 0);
            addTouchArea(245, 210, 110, 100, 1);
            lastState = gameState;
            areasQueued = true;
        }
        int count;
        // The first menu action has 13 pages and the other has 8. The page index wraps within that
        // count.
        if (lastMenuAction == 0) {
            count = 13;
        } else {
            count = 8;
        }
        String text;
        // altMode picks a second set of string ids. Pages 2 and up of the second action come from
        // the same ids in both sets.
        if (!altMode) {
            if (lastMenuAction == 0) {
                text = lookupString(helpTextGroup, selectedIndex + 2);
            } else {
                if (selectedIndex == 0 || selectedIndex == 1) {
                    text = lookupString(helpTextGroup, selectedIndex + 17);
                } else {
                    text = lookupString(menuTextGroup, selectedIndex + 61);
                }
            }
        } else {
            if (lastMenuAction == 0) {
                text = lookupString(helpTextGroup, selectedIndex + 34);
            } else {
                if (selectedIndex == 0 || selectedIndex == 1) {
                    text = lookupString(helpTextGroup, selectedIndex + 48);
                } else {
                    text = lookupString(menuTextGroup, selectedIndex + 61);
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Coming from screen 14, or with no background loaded, the page is drawn on plain black.
        if (prevScreen == 14 || backgroundImage == null) {
            graphics.setColor(0);//Clear to black
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            graphics.drawImage(backgroundImage, 0, 0, 0);
            drawHighlight(graphics, 0, 0, screenWidth, screenHeight, -1342177280);
        }
        //TITLE
        titleFont.setPalette(1);//Draw title centered
        titleFont.drawString(graphics, lookupString(menuTextGroup, 6), screenWidth / 2, 10, 17);

        int lineCount = textFont.measureLineWidth(text, textWidth);
        // The text block is centred vertically, with one extra line counted for the page title.
        // For example, line height 20, 3 lines and height 320 give 160 - 40 = 120.
        int posy = screenHeight / 2 - (lineCount + 1) * textFont.lineHeight() / 2;
        // The band is the body height plus 31 px for the title and padding.
        int h = lineCount * textFont.lineHeight() + 31;
        drawHighlight(graphics, 0, posy - 5, screenWidth, h, Integer.MIN_VALUE);
        graphics.setColor(3306690);
        // Two-pixel separator lines sit above and below the title row and at the bottom edge of
        // the band. Each is a dark line paired with a light one.
        graphics.fillRect(0, posy - 5 - 2, screenWidth, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, posy - 5 - 1, screenWidth, 1);
        graphics.setColor(3306690);
        graphics.fillRect(0, posy - 5 + 28, screenWidth, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, posy - 5 + 29, screenWidth, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, (posy + h) - 10 + 5, screenWidth, 1);
        graphics.setColor(3306690);
        graphics.fillRect(0, (posy + h) - 10 + 6, screenWidth, 1);
        //Text Page Title
        posy -= 1;
        textFont.setPalette(1);
        // Title and body are both centred on the screen width, and the body starts 32 px below the
        // title.
        textFont.drawStringCentered(graphics, lookupString(menuTextGroup, lastMenuAction == 0 ? 46 : 47), screenWidth >> 1, posy, 17);
        posy += 32;
        //Text Page Body
        textFont.setPalette(0);
        textFont.drawStringAligned(graphics, text, screenWidth >> 1, posy, textWidth, 17);

        //Text Page Page text
        textFont.drawStringCentered(graphics, "" + (selectedIndex + 1) + "/" + count, screenWidth >> 1, footerY - (textFont.lineHeight() >> 1), 17);
        //Text Page Navigation buttons
        buttonSprites.drawSubFrame(graphics, 27, (blinkCounter % 10 < 5) ? 0 : 1, (screenWidth / 2) - 35, footerY, 0, 0, 0);
        buttonSprites.drawSubFrame(graphics, 28, (blinkCounter % 10 < 5) ? 0 : 1, (screenWidth / 2) + 35, footerY, 0, 0, 0);
        showSoftKeys(lookupString(menuTextGroup, 18), "");
        if (hasEnabledFlag(131072)) {
            popScreen();
        } else if (hasEnabledFlag(4112)) {
            // Page turning wraps around. Going back from page 0 lands on the last page.
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = count - 1;
            }
        } else if (hasEnabledFlag(8256)) {
            selectedIndex++;
            if (selectedIndex >= count) {
                selectedIndex = 0;
            }
        }
        handleDirectionKey();
    }

    private static void drawMainMenu() {
        //Init screen entity positions
        if (!areasQueued) {
            // These are the touch areas for the left arrow, the right arrow and the wide centre
            // button (index 2).
            addTouchArea((screenWidth / 2) - buttonSpacing - 70, buttonY - 50, 100, 100, 0);
            addTouchArea((screenWidth / 2) + buttonSpacing - 20, buttonY - 50, 100, 100, 1);
            addTouchArea((screenWidth / 2) - buttonSpacing + 30, buttonY - 50, (buttonSpacing * 2) - 50, 100, 2);
            lastState = gameState;
            areasQueued = true;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (backgroundImage == null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            graphics.drawImage(backgroundImage, 0, 0, 0);
            drawHighlight(graphics, 0, 0, screenWidth, screenHeight, -1342177280);
        }
        //Draw title centered
        titleFont.setPalette(1);
        titleFont.drawString(graphics, lookupString(menuTextGroup, 92), screenWidth / 2, 10, 17);
        int margin = 30;
        int posy = (screenHeight >> 2) + margin;
        int tx = (screenHeight >> 2);
        graphics.setColor(3306690);
        graphics.fillRect(0, posy + 23, screenWidth, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, posy + 24, screenWidth, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, (posy + tx) + 5, screenWidth, 1);
        graphics.setColor(3306690);
        graphics.fillRect(0, (posy + tx) + 6, screenWidth, 1);
        posy += 42;
        titleFont.setPalette(0);
        //Draw main menu options centered
        titleFont.drawStringAligned(graphics, lookupString(menuTextGroup, 93), screenWidth >> 1, posy, textWidth, 17);
        //Draw arrows to indicate selection
        buttonSprites.drawSubFrame(graphics, 27, (blinkCounter % 10 < 5) ? 0 : 1, (screenWidth / 2) - buttonSpacing, buttonY, 0, 0, 0);
        buttonSprites.drawSubFrame(graphics, 28, (blinkCounter % 10 < 5) ? 0 : 1, (screenWidth / 2) + buttonSpacing, buttonY, 0, 0, 0);
        // The centre label is redrawn in the highlight palette while the centre button is pressed
        // or dragged over.
        if ((touchDown || dragged) && activeButton != null && activeButton.kind == 2) {
            drawSmallBorder((screenHeight >> 1) + 6);
            titleFont.setPalette(1);
            titleFont.drawStringAligned(graphics, lookupString(menuTextGroup, 93), screenWidth >> 1, posy, textWidth, 17);
        }

        handleTouchedKind();
        //Handle key input
        if (hasEnabledFlag(327712)) {
            // Save byte 2 holds the chosen language plus 1, so 0 means no language has been chosen
            // yet. The first choice goes on to screen 26, and later choices return to the previous
            // screen.
            if (readByte(saveData, 2) == 0) {
                writeByte(saveData, 2, loadSlot + 1);
                handleSave(true);
                setGameState(26);
            } else {
                writeByte(saveData, 2, loadSlot + 1);
                handleSave(true);
                popScreen();
            }
        } else if (hasEnabledFlag(4112)) {
            // The language slot wraps through 0 to 6. Resources are reloaded on every step so the
            // preview text changes straight away.
            loadSlot--;
            if (loadSlot < 0) {
                loadSlot = 6;
            }
            initLanguage();
        } else if (hasEnabledFlag(8256)) {
            loadSlot++;
            if (loadSlot >= 7) {
                loadSlot = 0;
            }
            initLanguage();
        }
    }

    public static void initLanguage() {
        // Each language owns 14 consecutive resource ids. For example, slot 2 uses ids 28 to 41,
        // and helpTextGroup is 41. With slot 0 these match the field defaults 0 to 13.
        menuTextGroup = (loadSlot) * groupsPerLanguage;
        aboutTextGroup = menuTextGroup + 1;
        levelInfoTextGroup = aboutTextGroup + 1;
        sharedTextGroup = levelInfoTextGroup + 1;
        levelTextGroup = sharedTextGroup + 1;
        level1TextGroup = levelTextGroup + 1;
        level2TextGroup = level1TextGroup + 1;
        level3TextGroup = level2TextGroup + 1;
        level4TextGroup = level3TextGroup + 1;
        level5TextGroup = level4TextGroup + 1;
        level6TextGroup = level5TextGroup + 1;
        level7TextGroup = level6TextGroup + 1;
        level8TextGroup = level7TextGroup + 1;
        helpTextGroup = level8TextGroup + 1;
        // If a load throws, the exception is caught here, and the key fields keep the new slot's
        // ids.
        try {
            loadTextGroup(sharedTextGroup);
            loadTextGroup(menuTextGroup);
            loadTextGroup(aboutTextGroup);
            loadTextGroup(levelInfoTextGroup);
            loadTextGroup(helpTextGroup);
            language = lookupString(menuTextGroup, 89);
            new StringBuffer().append("-------------------->>>s_strLanguage: ").append(language).toString();
        } catch (Exception e) {
        }
    }

    public static void drawLoadingScreen() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);//Clear background
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        titleFont.drawStringCentered(graphics, lookupString(menuTextGroup, 69), screenWidth / 2, screenHeight / 2, 3);
        showSoftKeys("", lookupString(menuTextGroup, 17));
        // If the message box is ready, it opens on screen 7 for the current language. Otherwise
        // play returns to screen 2.
        if (hasEnabledFlag(327712)) {
            if (MessageBox.isReady()) {
                setGameState(7);
                MessageBox.show(lookupString(menuTextGroup, 26) + "...", loadSlot);
            } else {
                setGameState(2);
            }
        }
    }

    private static void handleSystemInput() {
        int key = 0;
        // Only one key is passed per frame. The checks run in priority order, and no match passes
        // 0.
        if (hasEnabledFlag(16388)) {
            key = 21;
        } else if (hasEnabledFlag(33024)) {
            key = 32;
        } else if (hasEnabledFlag(4112)) {
            key = 23;
        } else if (hasEnabledFlag(8256)) {
            key = 24;
        } else if (hasEnabledFlag(131072)) {
            key = 26;
        } else if (hasEnabledFlag(327712)) {
            key = 25;
        }
        // Once the message box reports it is finished, play returns to screen 2 if it was opened
        // from screen 27, and otherwise to the previous screen.
        if (MessageBox.handleKey(key)) {
            if (prevScreen == 27) {
                setGameState(2);
            } else {
                popScreen();
            }
        } else {
            MessageBox.paint(graphics);
        }
    }

    private static void drawGameScreen() {
        int itemCount;
        stopSound();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        //draw background
        buttonSprites.drawSubFrame(graphics, 17, 0, 0, 0, 0, 0, 0);
        // The background frame is drawn twice, at x 0 and x 240, to cover both halves of the
        // screen.
        buttonSprites.drawSubFrame(graphics, 17, 0, 240, 0, 0, 0, 0);
        //draw the menu
        titleFont.setPalette(0);
        drawMenu(menuIndex, centerX);
        if (dialogOpen) {
            drawInfoPanel();
        }
        // Any held key resets the blink timer, so the arrows stay visible while input is active.
        if (hasHeldKeys() || (touchReleased && touchedKind != -1)) {
            blinkCounter = 0;
        }
        if (!dialogOpen) {
            // Menu rows have different lengths, so selection is bounded by the current row's
            // entry count.
            itemCount = menuItemIds[menuIndex].length;
            moveSelection(itemCount);
        }
        handleKeyInput(menuIndex);
        handleSoftKey();
    }

    private static void renderWorld() {
        int i;
        int[] region;
        setClipRect(0, 0, screenWidth, screenHeight);
        // The draw list is rebuilt from scratch every frame. insertSorted fills drawList and
        // advances sortedCount.
        sortedCount = 0;
        for (i = 0; i < objectCount; i++) {
            if (objects[i] != null) {
                Creature object = objects[i];
                if (object.kind == 39) {

                }
                // An object is listed if it can be reached, or if it has flag 16 or flag 256 set.
                // Flag 128 hides a script actor.
                if (object.canReach() || (object.flags & 16) != 0 || (object.flags & 256) != 0) {
                    insertSorted(object);
                }
            }
        }
        if (isScriptRunning()) {
            for (i = 0; i < scriptActorCount; i++) {
                if (scriptActors[i] != null) {
                    Creature actor = scriptActors[i];
                    if (actor.canReach() && (actor.flags & 128) == 0) {
                        insertSorted(actor);
                    }
                }
            }
        }

        if ((player.flags & 128) == 0) {
            insertSorted(player);
        }

        // While the fade runs, only entries with drawLayer above -1 are drawn here. The rest are
        // drawn after the overlay so they appear on top of it.
        for (i = 0; i < sortedCount; i++) {
            if (!pausedFlag || drawList[i].drawLayer > -1) {
                Creature enemy = drawList[i];
                if (enemy.kind == 7) {
                    flipState(enemy);
                }
                if (enemy.child != null && enemy.child.kind == 7) {
                    flipState(enemy.child);
                }
                enemy.update();
                if (enemy.child != null && enemy.child.canReach() && (enemy.child.flags & 128) == 0) {
                    enemy.child.update();
                }
            }
        }
        Actor target = player;
        if (Actor.companionLeads) {
            target = cursorActor;
        }
        for (i = 0; i < objectCount; i++) {
            // For kind 65 objects this shows a marker at the bottom of the screen. It appears when
            // the target is above the object but within the object's total frame height.
            if (objects[i] != null && objects[i] != null && objects[i].kind == 65 && objects[i].parent == objects[i] && objects[i].controlMode != -1 && target.posY < objects[i].posY && !objects[i].canReach()) {
                region = new int[4];
                objects[i].animator.computeTransform(region, 3, 0, 0, 0, 0, 0);
                // Height is frame 3, plus frame 2 repeated attackRange times, plus frame 4. For
                // example, 10 + 8 * 3 + 6 = 40.
                int ty = 0 + (region[3] - region[1]);
                objects[i].animator.computeTransform(region, 2, 0, 0, 0, 0, 0);
                ty += (region[3] - region[1]) * objects[i].attackRange;
                objects[i].animator.computeTransform(region, 4, 0, 0, 0, 0, 0);
                ty += region[3] - region[1];
                if (target.posY > objects[i].posY - ty) {
                    typeSprites[7].drawSubFrame(graphics, 44, objects[i].controlMode, objects[i].posX - viewX, screenHeight - 20, 0, 0, 0);
                }
            }
        }
        if (cursorActor != null && cursorActor.state >= 46 && cursorActor.state <= 50) {
            graphics.setColor(16777215);
            graphics.drawLine(Actor.throwStartX - viewX, Actor.throwStartY - cameraY, Actor.throwEndX - viewX, Actor.throwEndY - cameraY);
            // Dots are placed 8 px from the start and then every 16 px, heading toward the end
            // point.
            boolean goingLeft = Actor.throwEndX - Actor.throwStartX <= 0;
            int xpos = Actor.throwStartX + (goingLeft ? -1 : 1) * 8;
            // draw the aiming trajectory dots along the line
            while (!goingLeft && xpos < Actor.throwEndX || goingLeft && xpos > Actor.throwEndX) {
                // The y offset is dx * sin / cos, computed at double size and multiplied before
                // dividing so integer precision is kept.
                int ylow = (xpos - Actor.throwStartX) * 2 * complementAngle(Actor.throwAngle) / lookupAngle(Actor.throwAngle) * (goingLeft ? -1 : 1);
                // Halving with a plus or minus 1 first rounds half away from zero. For example, 17
                // becomes 8 and -17 becomes -8.
                ylow = ylow >= 0 ? (ylow + 1) / 2 : (ylow - 1) / 2;
                int dotY = Actor.throwStartY - ylow;
                cursorActor.animator.drawSubFrame(graphics, 53, Actor.bossCounter, xpos - viewX, dotY - cameraY, 0, 0, 0);
                xpos += (goingLeft ? -1 : 1) * 16;
            }
            // The dot animation frame advances once per drawn frame and wraps at the frame count
            // of animation 53.
            Actor.bossCounter++;
            if (Actor.bossCounter >= cursorActor.animator.getFrameExtra(53)) {
                Actor.bossCounter = 0;
            }

        }
        if (pausedFlag) {
            // The fade value goes in the top byte as alpha. pausedCount 5 gives 127 << 24 |
            // shakeColor. Positive counts fade in and hold fully opaque at 0. Negative counts fade
            // out, and the fade ends when the count reaches 0.
            int alpha = (pausedCount >= 0 ? 10 - pausedCount : -pausedCount) * 255 / 10 * 16777216 | shakeColor;
            drawHighlight(graphics, 0, 0, screenWidth, screenHeight, alpha);
            if (pausedCount > 0) {
                pausedCount--;
            } else if (pausedCount < 0) {
                pausedCount++;
                if (pausedCount == 0) {
                    pausedFlag = false;
                }
            }
            for (i = 0; i < sortedCount; i++) {
                // The player and kinds 27, 53 and 34 are drawn above the fade overlay whatever
                // their layer.
                if (drawList[i].drawLayer <= -1 || drawList[i] == player || drawList[i].kind == 27 || drawList[i].kind == 53 || drawList[i].kind == 34) {
                    Creature entity = drawList[i];
                    entity.update();
                    if (entity.child != null && entity.child.canReach() && (entity.child.flags & 128) == 0) {
                        entity.child.update();
                    }
                }
            }
        }
        for (i = 0; i < objectCount; i++) {
            if (objects[i] != null) {
                Creature creature = objects[i];
                if (creature == null) {
                    continue;
                }
                // Kinds 27, 53, 61 and 72, and kind 34 in mode 1, get a health bar only while
                // engaged and alive.
                if ((creature.kind == 27 || creature.kind == 53 || (creature.kind == 34 && creature.controlMode == 1) || creature.kind == 61 || creature.kind == 72) && creature.engaged && creature.health > 0) {
                    drawHealthBar(creature);
                } else {
                    if (creature.kind == 34) {
                        if (creature.controlMode == 0
                                && ammo > 0
                                && creature.health > 0) {
                            drawHealthBar(creature);
                        } else if (creature.controlMode == 1
                                && ammo > 0
                                && creature.health > 0
                                && creature.partnerIndex > 0) {
                            drawHealthBar(creature);
                        }
                    }
                }
            }
        }
        // The cast bar shows only when there are no targets, and is centred between the player and
        // the opponent if there is one.
        if (Actor.struggleMeter > 0) {
            if (!isScriptRunning()) {
                int castBarY;
                int startX;
                if (Actor.opponent != null) {
                    startX = (player.posX + Actor.opponent.posX) / 2;
                    // The bar sits 22 px above bounds[1] of whichever actor anchors it.
                    castBarY = Actor.opponent.bounds[1] - 22;
                } else if (player.attachment != null) {
                    startX = player.attachment.posX;
                    castBarY = player.attachment.bounds[1] - 22;
                } else {
                    startX = player.posX;
                    castBarY = player.bounds[1] - 22;
                }
                drawProgressBar(graphics, startX - viewX, castBarY - cameraY, 40, Actor.struggleMeter, 0);
            }
        }
    }
   public static byte flashTimer;
   public static int screenState;
   private static final int[] unitBonus = new int[]{50, 100, 150};
   static boolean soundOn = true;
  /**
   * These are indexed by selectedIndex in game mode 1, so that index must stay below 11 there.
   */
   static final int[] levelTimeLimits = new int[]{210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510};
   public static boolean exitRequested2 = false;

   private static void updateWorld() {
      // The target search is skipped while the current target has type 34, or while a target
      // exists and the player cursor is 124, 125 or 126. Otherwise both targets are cleared and
      // picked again from scratch.
      if ((Actor.opponent == null || Actor.opponent.kind != 34) && (Actor.opponent == null || player.state != 124 && player.state != 125 && player.state != 126)) {
         Actor.opponent = null;
         Actor.bird = null;

         for(int i = 0; i < objectCount; ++i) {
            if (Actor.bird == null && levelTypes[levelIndex] != 4 && objects[i] != null && objects[i].kind == 38 && objects[i].canReach()) {
               Actor.bird = objects[i];
            }

            // Pick the nearest reachable enemy in front of the player
            if (objects[i] != null && (objects[i].kind == 27 || objects[i].kind == 53) && objects[i].canReach() && objects[i].posY < player.posY + 100 && objects[i].posY > player.posY - 20 && objects[i].isPlayerAheadOfMe()) {
               if (Actor.opponent == null) {
                  Actor.opponent = objects[i];
               } else {
                  // Both distances are refreshed before comparing, and on a tie the earlier object
                  // in the array stays the target.
                  Actor.opponent.updatePlayerDistance();
                  objects[i].updatePlayerDistance();
                  if (objects[i].distance < Actor.opponent.distance) {
                     Actor.opponent = objects[i];
                  }
               }
            }
         }
      }

      player.stepFrame();
      if (player.attachment != null) {
         player.attachment.stepFrame();
      }

      if (player.child != null) {
         player.child.stepFrame();
      }

      for(int i = 0; i < objectCount; ++i) {
         if (objects[i] != null) {
            if (objects[i] != null && objects[i].kind == 39) {
            }

            // && binds tighter than ||: an object updates when flag 256 is clear and either it is
            // below depth 2 with flag 32 clear, or it has flag 16. Type 15 always updates
            // regardless of flags.
            if (objects[i] != null && (objects[i].flags & 256) == 0 && (objects[i].depth < 2 && (objects[i].flags & 32) == 0 || (objects[i].flags & 16) != 0) || objects[i] != null && objects[i].kind == 15) {
               objects[i].stepFrame();
               if (objects[i] != null && objects[i].child != null) {
                  objects[i].child.stepFrame();
               }
            }
         }
      }
   }

   private static void updateSpecialEntities() {
      for(int i = 0; i < objectCount; ++i) {
         if (objects[i] != null && objects[i] != null && (objects[i].flags & 256) == 0 && (objects[i].depth < 2 && (objects[i].flags & 32) == 0 || (objects[i].flags & 16) != 0)) {
            if (objects[i].kind == 30 || objects[i].kind == 47 || objects[i].kind == 50 || objects[i].kind == 55 || objects[i].kind == 56 || objects[i].kind == 65 || objects[i].kind == 66 || objects[i].kind == 2 && objects[i].attachment != null && objects[i].attachment.kind == 65 || objects[i].kind == 29 || objects[i].kind == 57 || objects[i].kind == 3 || objects[i].kind == 68 && objects[i].state == 5 || objects[i].kind == 53 && (objects[i].state == 26 || objects[i].state == 12 || objects[i].state == 19 || objects[i].state == 20 || objects[i].state == 21 || objects[i].state == 27)) {
               // Type 65 is frozen while camera following is off.
               if (objects[i].kind == 65 && cameraFollowOff) {
                  continue;
               }

               objects[i].stepFrame();
            }

            // Dying enemies and type 75 are updated even when they match none of the types above.
            if (objects[i] != null && ((objects[i].kind == 53 || objects[i].kind == 27) && objects[i].health <= 0 || objects[i].kind == 75)) {
               objects[i].stepFrame();
            }
         }
      }

      Actor.updateSprites();
   }

   private static void updateFrame() {
      try {
         if (cheatEnabled && hasEnabledFlag(2048)) {
            if (gameRoot != null && gameRoot.canReach()) {
               // The cheat cycles sorcererPhase through 0, 1 and 2.
               Actor.sorcererPhase++;
               if (Actor.sorcererPhase > 2) {
                  Actor.sorcererPhase = 0;
               }
            } else {
               Actor.freeFly = !Actor.freeFly;
            }
         }

         // Both values are rebuilt from scratch every frame by the scan below.
         activeEnemyCount = 0;
         actionUnlocked = false;

         for(int i = 0; i < objectCount; ++i) {
            if (objects[i] != null) {
               Actor actor = objects[i];
               if (actor != null) {
                  if (actor.canAttackPlayer() && player.state == 93) {
                     actionUnlocked = true;
                     if (actor.delayTimer == 0) {
                        // Only a zero delayTimer is set to -1, so a running delay is left alone.
                        actor.delayTimer = -1;
                     }
                  }

                  if ((actor.kind == 27 || actor.kind == 34) && actor.engaged && actor.health > 0) {
                     ++activeEnemyCount;
                  }
               }
            }
         }

         if (gameMode == 2) {
            Creature.updateSpawns();
         }

         if (isScriptRunning()) {
            updateScripts();
         }

         // The full world update runs only with cutscenePlaying off, no bombs and cameraIdle not 1;
         // otherwise only the special entities move.
         if (!cutscenePlaying && switchTimer == 0 && cameraIdle != 1) {
            updateWorld();
            Actor.updateTrackedSprite();
            ++Actor.ticksSinceHit;
            // timers[2] is in milliseconds and is truncated to whole seconds. With the 130 second
            // limit of level index 2, 130999 ms does not trigger but 131000 ms does.
            if (gameMode == 1 && timers[2] / 1000 > levelTimeLimits[levelIndex]) {
               setGameState(12);
            }
         } else {
            updateSpecialEntities();
         }

         Actor.updateSprites();
         if (cameraFollowOff) {
            // Queued script events are drained while camera following is off. The flag is then
            // cleared and input is reset.
            while(isScriptRunning() && cameraFollowOff) {
               updateScripts();
               updateSpecialEntities();
            }

            cameraFollowOff = false;
            resetInput();
         }

         updateRoadItems();
         updateCamera(frameStep);
         renderFrame();
         if (cameraIdle == 1) {
            animateIntro();
         }

         if (bonusCount >= 1) {
            // Slide the player towards the horizontal centre
            if (Math.abs(player.posX - canvasWidth / 2) > 5) {
               player.posX += (canvasWidth / 2 - player.posX) / 2;
            }

            ++bonusCount;
            // The screen changes on the frame bonusCount reaches 50, and the return skips the menu
            // check below.
            if (bonusCount >= 50) {
               setGameState(15);
               return;
            }
         }

         if ((hasEnabledFlag(1048576) || hasEnabledFlag(131072)) && !cutscenePlaying && cameraIdle != 1 && bonusCount < 1 && !exitRequested2
               || hasEnabledFlag(1048576) && touchReleased && pointerX > Updatable.MENU_TOUCH_X && pointerY > 0 && pointerX < Updatable.MENU_TOUCH_X + 80 && pointerY < 50 && !cutscenePlaying && cameraIdle != 1 && bonusCount < 1) {
            selectedIndex = 0;
            setGameState(14);
         }
      } catch (Exception ignored) {
      }

   }

   private static void renderFrame() {
      if (offscreenImage == null || offscreenGraphics == null) {
         offscreenImage = BitmapImage.create(Layout.screenWidth, Layout.screenHeight);
         offscreenGraphics = offscreenImage.getGraphics();
      }

      // The background is drawn into the offscreen buffer first
      Graphics screenGraphics = graphics;
      graphics = offscreenGraphics;
      // This maps the camera range onto the background overhang. With mapCols 600, screen width
      // 480, canvasWidth 960 and viewX 240, the offset is -120 * 240 / 480 = -60.
      cameraOffset = -(mapCols - Layout.screenWidth) * viewX / (canvasWidth - Layout.screenWidth);
      if (levelTypes[levelIndex] == 4) {
         // For level type 4 the width is rounded down to a multiple of 24 and halved, then
         // scrolled at a third of the camera speed; mapCols 500 gives -240 - viewX / 3.
         cameraOffset = -(mapCols / 24 * 24) / 2 - viewX / 3;
      }

      if (levelTypes[levelIndex] != 4) {
         graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
         // The -99999 start values make the first frame always rebuild the viewport. After that it
         // is rebuilt only when the camera moves.
         if (lastCameraX != viewX || lastCameraY != cameraY) {
            lastCameraX = viewX;
            lastCameraY = cameraY;
            updateViewport(viewX, cameraY);
         }
      }

      drawNeedles();
      // The screen graphics must be restored before the buffer is copied and the world is drawn
      // over it.
      graphics = screenGraphics;
      graphics.drawImage(offscreenImage, 0, 0, 0);
      drawScrollingCars();
      drawSparkles(Layout.centerX, Layout.halfHeight);
      renderWorld();
      if (Actor.inputDir) {
         drawBanner(0);
      }

      Actor.paintSprites();
      Actor.paintTrackedSprite();
      // The HUD and timer are hidden while a script event is pending during play, and when
      // gameState is 21 with screenState 2.
      if ((!isScriptRunning() || !cutscenePlaying) && (gameState != 21 || screenState != 2)) {
         paintHud();
         if (gameMode == 1) {
            // A remaining time of zero or less is shown as "00 : 00".
            String remaining = levelTimeLimits[levelIndex] - timers[2] / 1000 > 0 ? formatTime(levelTimeLimits[levelIndex] - timers[2] / 1000) : "00 : 00";
            titleFont.setPalette(0);
            titleFont.drawString(graphics, remaining, 200, 30, 3);
         }
      }

      drawLetterbox(-1);
      if (isScriptRunning() && cutscenePlaying) {
         showSoftKeysSticky(lookupString(menuTextGroup, 20), "", false);
      }

      if (flashTimer > 0) {
         drawFlash();
         --flashTimer;
      }
   }

   private static void drawFlash() {
      if (gradientImage == null) {
         // Horizontal fade from opaque red to transparent red
         int startColor = -3866624;
         int endColor = 12910592;
         // The & 255 masks drop the sign bits that >> shifts in from a negative colour.
         int startA = startColor >> 24 & 255;
         int startR = startColor >> 16 & 255;
         int startG = startColor >> 8 & 255;
         int startB = startColor & 255;
         int endA = endColor >> 24 & 255;
         int endR = endColor >> 16 & 255;
         int endG = endColor >> 8 & 255;
         int endB = endColor & 255;
         int[] pixels = new int[Layout.screenHeight * 20];

         for(int row = 0; row < Layout.screenHeight; ++row) {
            if (row == 0) {
               for(int col = 0; col < 20; ++col) {
                  // Column 10 gets alpha 255 + (-255 * 10) / 20 = 128, since division truncates
                  // toward zero.
                  int a = startA + (endA - startA) * col / 20;
                  int r = startR + (endR - startR) * col / 20;
                  int g = startG + (endG - startG) * col / 20;
                  int b = startB + (endB - startB) * col / 20;
                  pixels[row * 20 + col] = (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255;
               }
            } else {
               // Every row equals the first, so it is copied rather than recomputed.
               System.arraycopy(pixels, 0, pixels, row * 20, 20);
            }
         }

         gradientImage = BitmapImage.createFromPixels(pixels, 20, Layout.screenHeight, true);
      }

      // At flashTimer 20 both strips are fully in view. As it counts down to 0, the left strip at
      // flashTimer - 20 slides off to the left and the right strip at screenWidth - flashTimer
      // slides off to the right.
      graphics.drawRegion(gradientImage, 0, 0, 20, Layout.screenHeight, 0, flashTimer - 20, 0, 0);
      graphics.drawRegion(gradientImage, 0, 0, 20, Layout.screenHeight, 2, Layout.screenWidth - flashTimer, 0, 0);
   }

   static void drawNeedles() {
      if (levelTypes[levelIndex] == 4) {
         typeSprites[29].scaleY = 100;
         typeSprites[29].scaleX = 100;
         // With the player at the right edge of the canvas the back offset is -18 and the front
         // -12; at the centre both are 0.
         int backX = (player.posX - canvasWidth / 2) * -18 / (canvasWidth / 2);
         int frontX = (player.posX - canvasWidth / 2) * -12 / (canvasWidth / 2);
         // While the player stays within the canvas, 36 and 24 lie outside the ±18 and ±12 range,
         // so the first call does the full repaint.
         if (lastBackX == 36 && lastFrontX == 24) {
            graphics.setColor(6517877);
            graphics.fillRect(0, 37, Layout.screenWidth, Layout.screenHeight - 37);
            typeSprites[29].drawFrameStack(graphics, 1, backX, 37, 0, 0, 0);
            typeSprites[29].drawFrameStack(graphics, 2, frontX, 37, 0, 0, 0);
            lastBackX = backX;
            lastFrontX = frontX;
         } else if (backX != lastBackX || frontX != lastFrontX) {
            graphics.setColor(6517877);
            // Later calls repaint only a 5-pixel band below y 37.
            graphics.fillRect(0, 37, Layout.screenWidth, 5);
            typeSprites[29].drawFrameStack(graphics, 1, backX, 37, 0, 0, 0);
            typeSprites[29].drawFrameStack(graphics, 2, frontX, 37, 0, 0, 0);
            lastBackX = backX;
            lastFrontX = frontX;
         }
      }

   }

   static void drawScrollingCars() {
      if (levelTypes[levelIndex] == 4) {
         if (bannerSprites == null) {
            bannerSprites = new Creature[2];

            for(int i = 0; i < bannerSprites.length; ++i) {
               bannerSprites[i] = new Creature();
               bannerSprites[i].animator = getTypeSprite(29);
               bannerSprites[i].kind = 43;
               bannerSprites[i].setState(0);
               // - i * -520 / 2 adds 260 per index, so the second banner starts 260 units further
               // on than the first.
               bannerSprites[i].anchorX = (cameraX >> 8) - 520 + randomRange(-6, 0) - i * -520 / 2;
               bannerSprites[i].posX = randomRange(0, canvasWidth);
               bannerSprites[i].posY = 140;
            }
         }

         graphics.setClip(0, 37, Layout.screenWidth, Layout.screenHeight - 37);

         for(int i = 0; i < bannerSprites.length; ++i) {
            if (bannerSprites[i].anchorX > (cameraX >> 8) - 96) {
               bannerSprites[i].anchorX = (cameraX >> 8) - 520 + randomRange(-6, 0);
               bannerSprites[i].posX = randomRange(0, canvasWidth / 2);
               bannerSprites[i].posY = 140;
            }

            bannerSprites[i].draw(viewX, cameraY);
            // Narrow sprites are repeated on both sides to fill the width
            if (bannerSprites[i].targetScale < 300) {
               int baseX = bannerSprites[i].posX;

               // With targetScale 100, copies are drawn at 1, 2 and 3 spacings to each side.
               for(int copy = 1; copy < 300 / bannerSprites[i].targetScale + 1; ++copy) {
                  bannerSprites[i].posX = baseX + copy * Layout.screenWidth;
                  bannerSprites[i].draw(viewX, cameraY);
                  bannerSprites[i].posX = baseX - copy * Layout.screenWidth;
                  bannerSprites[i].draw(viewX, cameraY);
               }

               // The real position is restored after the copies are drawn.
               bannerSprites[i].posX = baseX;
            }
         }

      }
   }

   public static void updateRoadItems() {
      if (levelTypes[levelIndex] == 4) {
         if (roadItems == null) {
            roadItems = new Creature[20];
            // Items are chained backwards from the player's anchorX, each 24 to 72 units behind
            // the last.
            int nextAnchorX = player.anchorX;

            for(int i = 0; i < roadItems.length; ++i) {
               nextAnchorX -= randomRange(24, 72);
               roadItems[i] = new Creature();
               roadItems[i].animIndex = -1;
               roadItems[i].depth = 0;
               roadItems[i].kind = 41;
               roadItems[i].animator = getTypeSprite(27);
               roadItems[i].setState(randomRange(6, 8));
               roadItems[i].drawLayer = 0;
               if (randomRange(0, 2) == 0) {
                  roadItems[i].posX = randomRange(-144, 0);
               } else {
                  roadItems[i].posX = randomRange(288, 432);
               }

               roadItems[i].posY = 140;
               roadItems[i].anchorX = nextAnchorX;
               recycleObject(roadItems[i]);
            }
         }

         // Move one item that scrolled out of view behind the previous one
         for(int i = 0; i < roadItems.length; ++i) {
            if (roadItems[i].anchorX > (cameraX >> 8) - 96) {
               // Index 0 follows the last item, so the chain wraps around.
               int previous = i - 1;
               if (previous < 0) {
                  previous = roadItems.length - 1;
               }

               roadItems[i].setState(randomRange(6, 8));
               if (randomRange(0, 2) == 0) {
                  roadItems[i].posX = randomRange(-144, 0);
               } else {
                  roadItems[i].posX = randomRange(288, 432);
               }

               roadItems[i].anchorX = roadItems[previous].anchorX - randomRange(24, 72);
               // At most one item is recycled per frame.
               return;
            }
         }

      }
   }

   public static void resetStats() {
      for(int i = 0; i < 5; ++i) {
         timers[i] = 0;
      }

   }

   private static void drawResultScreen() {
      // Records are written only on the frame where blinkCounter is 1, so each result screen saves
      // once.
      if (blinkCounter == 1) {
         prepareResults();
         // With activeIndex 1, four of timers[0], two of timers[3] and 200 seconds, the score is
         // 300 + 400 + 200 + 150 = 1050.
         int score = baseScore[activeIndex] + timers[0] * unitBonus[activeIndex] + timers[3] * unitBonus[activeIndex];
         int seconds = timers[2] / 1000;
         // Under 180 seconds earns the fast bonus, under 300 the mid one and under 600 the slow
         // one; 600 or more earns nothing.
         score += seconds < 180 ? fastTimeBonus[activeIndex] : (seconds < 300 ? midTimeBonus[activeIndex] : (seconds < 600 ? slowTimeBonus[activeIndex] : 0));
         if (gameMode == 2) {
            // Survival records sit at offsets 215 and 217, and a higher value is better for both.
            short bestTime = readShort(saveData, 215);
            short bestCount = readShort(saveData, 217);
            int time = timers[2] / 1000;
            int count = timers[0];
            if (time > bestTime) {
               // The short cast keeps only the low 16 bits of larger values.
               writeShort(saveData, 215, (short)time);
            }

            if (count > bestCount) {
               writeShort(saveData, 217, (short)count);
            }
         } else if (gameMode == 1) {
            if (score > readShort(saveData, levelIndex * 2 + 98)) {
               writeShort(saveData, levelIndex * 2 + 98, (short)score);
            }

            int time = timers[2] / 1000;
            // A run that went over the limit is recorded as exactly the limit.
            if (time > levelTimeLimits[levelIndex]) {
               time = levelTimeLimits[levelIndex];
            }

            short bestTime = readShort(saveData, levelIndex * 2 + 125);
            // A stored 0 means there is no best time yet, so the first finish always records.
            if (bestTime == 0 || time < bestTime) {
               writeShort(saveData, levelIndex * 2 + 125, (short)time);
            }
         } else {
            // Story scores keep nine two-byte slots per difficulty from offset 44; activeIndex 1
            // at level 3 uses 44 + 18 + 6 = 68.
            if (score > readShort(saveData, activeIndex * 9 * 2 + 44 + levelIndex * 2)) {
               writeShort(saveData, activeIndex * 9 * 2 + 44 + levelIndex * 2, (short)score);
            }

            writeShort(saveData, levelIndex * 2 + 143, (short)Actor.energyTotal);
            int collected = timers[3];
            if (collected > readShort(saveData, activeIndex * 9 * 2 + 161 + levelIndex * 2)) {
               writeShort(saveData, activeIndex * 9 * 2 + 161 + levelIndex * 2, (short)collected);
            }

            // The level is flagged when at least 80 percent were collected; 8 of 10 gives 80 and
            // sets it.
            if (collected * 100 / Actor.energyTotal >= 80) {
               writeByte(saveData, levelIndex + 116, 1);
            }

            writeByte(saveData, activeIndex + 14, (byte)coinsCollected);
            writeByte(saveData, activeIndex * 9 + 17 + levelIndex, (byte)gemsCollected);
            // levelIndex is advanced before the progress bytes are written, so slot activeIndex +
            // 11 holds the next level to play. The later levelIndex < 9 checks also see the
            // advanced value.
            ++levelIndex;
            writeByte(saveData, 5, activeIndex);
            writeByte(saveData, activeIndex + 11, levelIndex);
            if (readByte(saveData, activeIndex + 8) < levelIndex) {
               writeByte(saveData, activeIndex + 8, levelIndex);
            }

            // Finishing the last level unlocks the next difficulty
            if (levelIndex >= 9) {
               if (activeIndex == 0) {
                  writeByte(saveData, 6, 1);
               } else if (activeIndex == 1) {
                  writeByte(saveData, 7, 1);
               }
            }

            handleSave(true);
         }
      }

      if (backgroundImage == null) {
         loadLevelTiles(0);
      }

      graphics.drawImage(backgroundImage, 0, 0, 0);
      drawHighlight(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight, -1342177280);
      buttonSprites.drawSubFrame(graphics, 17, 0, 0, 0, 0, 0, 0);
      buttonSprites.drawSubFrame(graphics, 17, 0, 240, 0, 0, 0, 0);
      if (gameMode == 2) {
         titleFont.setPalette(0);
         int count = timers[0];
         int total = 0;
         // Rows appear one per ten counts of blinkCounter.
         if (blinkCounter > 0) {
            titleFont.drawString(graphics, lookupString(menuTextGroup, 70), 15, 105, 6);
            titleFont.drawString(graphics, "" + count, Layout.screenWidth - 15, 105, 10);
            total += count * unitBonus[0];
         }

         if (blinkCounter > 10) {
            titleFont.drawString(graphics, lookupString(menuTextGroup, 73), 15, 140, 6);
            int seconds = timers[2] / 1000;
            // The survival total always uses unitBonus[0]; 12 of timers[0] and 95 seconds give 600
            // + 950 = 1550, shown with the time "1:35".
            total += seconds * 10;
            int minutes = seconds / 60;
            int restSeconds = seconds % 60;
            String time = minutes + ":";
            // Seconds are padded to two digits, so 65 seconds reads "1:05".
            if (restSeconds < 10) {
               time = time + "0";
            }

            titleFont.drawString(graphics, time + restSeconds, Layout.screenWidth - 15 + 1, 140, 10);
         }

         titleFont.drawString(graphics, lookupString(menuTextGroup, 75), 15, 245, 6);
         titleFont.drawString(graphics, "" + formatCount(total), Layout.screenWidth - 15, 245, 10);
      } else {
         titleFont.setPalette(0);

         // Row labels appear one after another as the counter runs
         for(int row = 0; row < 4; ++row) {
            if (blinkCounter > row * 10) {
               titleFont.drawString(graphics, lookupString(menuTextGroup, row + 70), 15, row * 35 + 70, 6);
            }
         }

         // The running total uses the same formula as the saved score and matches it once
         // blinkCounter passes 30. timers[1] is shown but never scored.
         int total = baseScore[activeIndex];
         int count = timers[0];
         int value;
         if (blinkCounter > 0) {
            titleFont.drawString(graphics, "" + count, Layout.screenWidth - 15, 70, 10);
            total += unitBonus[activeIndex] * count;
         }

         if (blinkCounter > 10) {
            value = timers[1];
            titleFont.drawString(graphics, "" + value, Layout.screenWidth - 15, 105, 10);
         }

         if (blinkCounter > 20) {
            value = timers[3];
            titleFont.drawString(graphics, "" + value + "/" + Actor.energyTotal, Layout.screenWidth - 15, 140, 10);
            total += unitBonus[activeIndex] * value;
         }

         if (blinkCounter > 30) {
            int seconds = timers[2] / 1000;
            total += seconds < 180 ? fastTimeBonus[activeIndex] : (seconds < 300 ? midTimeBonus[activeIndex] : (seconds < 600 ? slowTimeBonus[activeIndex] : 0));
            int minutes = seconds / 60;
            int restSeconds = seconds % 60;
            String time = minutes + ":";
            if (restSeconds < 10) {
               time = time + "0";
            }

            titleFont.drawString(graphics, time + restSeconds, Layout.screenWidth - 15 + 1, 175, 10);
         }

         titleFont.drawString(graphics, lookupString(menuTextGroup, 75), 15, 70 + 175, 6);
         titleFont.drawString(graphics, "" + formatCount(total), Layout.screenWidth - 15, 70 + 175, 10);
      }

      // The second option is offered only in story mode while levels remain, and levelIndex has
      // already been advanced at this point.
      if (gameMode != 1 && gameMode != 2 && (gameMode != 0 || levelIndex < 9)) {
         showSoftKeys(lookupString(menuTextGroup, 76), lookupString(menuTextGroup, 17));
      } else {
         showSoftKeys(lookupString(menuTextGroup, 76), "");
      }

      if (gameMode != 1 && gameMode != 2) {
         // Confirm moves on only while levels remain, and back resets the menu selection.
         if (hasEnabledFlag(327712)) {
            if (levelIndex < 9) {
               setGameState(9);
            }
         } else if (hasEnabledFlag(131072)) {
            selectedIndex = 0;
            setGameState(2);
         }
      } else if (hasEnabledFlag(131072)) {
         setGameState(2);
      }

   }
    public static int viewTargetY;
    public static int cameraVelX;
    public static int cameraVelY;
    public static int itemIndex;
    public static int currentOffset;
    static int enabledFlags;
    static int liveFlags;
    static Animator badgeSheet = null;
    static int lives = 2;
    static int firstPriority = 11;
    static int secondPriority = 12;
    static BitmapImage backImage = null;
    static BitmapImage movePadPressedImage = null;
    static BitmapImage actPadImage = null;
    static BitmapImage actPadPressedImage = null;
    static BitmapImage actPadLockedImage = null;
    static BitmapImage grdImage = null;
    static BitmapImage grdPressedImage = null;
    static BitmapImage grdLockedImage = null;

    private static void drawLevelIntro() {
        if (!areasQueued) {
            addTouchArea(0, 0, Layout.screenWidth, Layout.screenHeight, 0);
            lastState = gameState;
            areasQueued = true;
        }
        if (backgroundImage == null) {
            loadLevelTiles(0);
            levelLoaded = true;
            drawHighlight(backBuffer, 0, 0, Layout.screenWidth, Layout.screenHeight, -1342177280);
            buttonSprites.drawSubFrame(backBuffer, 17, 0, 0, 0, 0, 0, 0);
            buttonSprites.drawSubFrame(backBuffer, 17, 0, 240, 0, 0, 0, 0);
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        // Timeline by blinkCounter: up to 88 the progress bar fills, 91 to 102 the figure slides
        // in, and from 103 it idles. Past 103 the prompt is shown 5 frames and hidden 5 frames.
        if (blinkCounter <= 88) {
            drawProgress(blinkCounter, 88);
        } else if (blinkCounter > 103 && blinkCounter % 10 < 5) {
            titleFont.drawStringCentered(graphics, lookupString(menuTextGroup, 9), Layout.screenWidth / 2, Layout.bottomY - 14, 17);
        }
        graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
        if (blinkCounter < 91) {
            animRow = -1;
            animFrame = 0;
            animTick = 0;
        } else if (blinkCounter < 103) {
            if (levelTypes[levelIndex] == 4) {
                int x = Layout.screenWidth / 2;
                // Linear slide over 12 frames. At blinkCounter 97, y is halfway between
                // belowScreenY and figureRestY.
                int y = Layout.belowScreenY - (Layout.belowScreenY - Layout.figureRestY) * (blinkCounter - 91) / 12;
                // animTick counts frames within one animation frame until it reaches the value
                // from getAlphaAt. The row restarts once animFrame reaches getFrameExtra, and
                // animRow -1 forces a fresh start.
                if (animRow == -1 || animFrame >= typeSprites[23].getFrameExtra(animRow)) {
                    animRow = 0;
                    animFrame = 0;
                    animTick = 0;
                }
                typeSprites[23].drawSubFrame(graphics, animRow, animFrame, x, y, 0, 0, 0);
                animTick++;
                if (animTick >= typeSprites[23].getAlphaAt(animRow, animFrame)) {
                    animFrame++;
                    animTick = 0;
                }
            } else {
                int x = Layout.offScreenRightX - (Layout.offScreenRightX - Layout.screenWidth / 2) * (blinkCounter - 91) / 12;
                int y = Layout.bottomY;
                if (animRow == -1 || animFrame >= typeSprites[0].getFrameExtra(animRow)) {
                    animRow = 2;
                    animFrame = 0;
                    animTick = 0;
                }
                typeSprites[0].drawSubFrame(graphics, animRow, animFrame, x, y, 1, 0, 0);
                animTick++;
                if (animTick >= typeSprites[0].getAlphaAt(animRow, animFrame)) {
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
            if (animRow == -1 || animFrame >= typeSprites[23].getFrameExtra(animRow)) {
                animRow = 0;
                animFrame = 0;
                animTick = 0;
            }
            typeSprites[23].drawSubFrame(graphics, animRow, animFrame, Layout.screenWidth / 2, Layout.figureRestY, 0, 0, 0);
            animTick++;
            if (animTick >= typeSprites[23].getAlphaAt(animRow, animFrame)) {
                animFrame++;
                animTick = 0;
            }
        } else {
            if (animRow == -1 || animFrame >= typeSprites[0].getFrameExtra(animRow)) {
                // Each time an idle animation ends, the next row is drawn at random with an offset
                // of 160.
                animRow = randomRange(0, 3) + 160;
                animFrame = 0;
                animTick = 0;
            }
            typeSprites[0].drawSubFrame(graphics, animRow, animFrame, Layout.screenWidth / 2, Layout.bottomY - 15, 1, 0, 0);
            animTick++;
            if (animTick >= typeSprites[0].getAlphaAt(animRow, animFrame)) {
                animFrame++;
                animTick = 0;
            }
        }
        if (gameMode == 2) {
            titleFont.setPalette(0);
            titleFont.drawString(graphics, lookupString(menuTextGroup, 36), Layout.screenWidth / 2, 13, 17);
            graphics.setClip(0, 95, Layout.screenWidth, 95);
            textFont.setPalette(0);
            String text = lookupString(levelInfoTextGroup, 22);
            // In this mode the scroll also waits until the progress bar has finished, which
            // happens at frame 88.
            int textHeight = textFont.drawWrappedText(graphics, text, Layout.screenWidth / 2, 190 - textScroll, Layout.screenWidth - 10, -1, -1, 17, 0);
            if (blinkCounter > 88 && textHeight > 95) {
                textScroll++;
            }
            if (textScroll > textFont.measureText(text, Layout.screenWidth - 10) + 95) {
                textScroll = 0;
            }
            graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
        } else {
            titleFont.setPalette(0);
            titleFont.drawString(graphics, new StringBuffer().append(lookupString(menuTextGroup, 10)).append(" ").append(levelIndex + 1).toString(), Layout.screenWidth / 2, 3, 17);
            // Title strings skip index 4: levels 0 to 3 use 0 to 3, level 4 uses 5, and level 5
            // and up use levelIndex + 2. The descriptions below use the same shift from 11, so
            // level 5 reads string 18.
            if (levelIndex < 4) {
                titleFont.drawString(graphics, lookupString(levelInfoTextGroup, levelIndex + 0), Layout.screenWidth / 2, 23, 17);
            } else if (levelIndex == 4) {
                titleFont.drawString(graphics, lookupString(levelInfoTextGroup, levelIndex + 0 + 1), Layout.screenWidth / 2, 23, 17);
            } else {
                titleFont.drawString(graphics, lookupString(levelInfoTextGroup, levelIndex + 0 + 2), Layout.screenWidth / 2, 23, 17);
            }
            if (gameMode == 0) {
                graphics.setClip(20, 55, Layout.screenWidth - 40, 30);
                textFont.setPalette(1);
                // French takes a space before the colon.
                textFont.drawString(graphics, new StringBuffer().append(lookupString(menuTextGroup, 79)).append(language.equals("FR") ? " : " : ": ").append(lookupString(menuTextGroup, activeIndex + 29)).toString(), scrollX - 4, 62, 20);
            }
            // The ticker moves 4 px per frame, and below -300 it re-enters 300 px past the right
            // edge.
            if (scrollX < -300) {
                scrollX = Layout.screenWidth + 300;
            } else {
                scrollX -= 4;
            }
            graphics.setClip(0, 95, Layout.screenWidth, 95);
            textFont.setPalette(0);
            String text;
            if (levelIndex < 4) {
                text = lookupString(levelInfoTextGroup, levelIndex + 11);
            } else if (levelIndex == 4) {
                text = lookupString(levelInfoTextGroup, levelIndex + 11 + 1);
            } else {
                text = lookupString(levelInfoTextGroup, levelIndex + 11 + 2);
            }
            // The description scrolls only when its drawn height exceeds the 95 px window. The
            // offset returns to 0 after the text height plus 95, once it has fully left the
            // window.
            if (textFont.drawWrappedText(graphics, text, Layout.screenWidth / 2, 190 - textScroll, Layout.screenWidth - 10, -1, -1, 17, 0) > 95) {
                textScroll++;
            }
            if (textScroll > textFont.measureText(text, Layout.screenWidth - 10) + 95) {
                textScroll = 0;
            }
            // Restores the full-screen clip so later drawing this frame is not cut to the text
            // window.
            graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
        }
    }

    // Draws the level intro and, once confirmed, frees the menu images and starts the level.
    private static void updateLevelIntro() {
        drawLevelIntro();
        // Confirm counts only after frame 103, once the intro has settled, unless a released touch
        // on touchedKind 0 starts it. 65568 is the 65536 and 32 bits, the ones flagForCode gives
        // for codes 23 and 53.
        if (loadAsset(blinkCounter) && (hasEnabledFlag(65568) && blinkCounter > 103 || touchReleased && touchedKind == 0)) {
            // Releasing these makes drawLevelIntro and drawTitle reload them through loadLevelTiles
            // the next time a menu is shown.
            backBuffer = null;
            backgroundImage = null;
            cachedImage = null;
            writeShort(Actor.saveBuffer, 0, (short) 0);
            resetStats();
            bonusCount = 0;
            Actor.boundsEnabled = false;
            ambientTrack = -2;
            ambientActive = false;
            resetLevelState();
            createSprites();
            resetPauseFlags();
            currentOffset = Layout.centeredX;
            letterboxTarget = 0;
            // Each pad set loads only while its first image is null. If an image in a set fails,
            // the later ones in that set stay null, and the whole set is tried again on the next
            // start.
            if (backImage == null) {
                try {
                    backImage = BitmapImage.loadResource("/mov_pad.png");
                    movePadPressedImage = BitmapImage.loadResource("/mov_pad_lkd.png");
                } catch (Exception ex) {}
            }
            if (actPadImage == null) {
                try {
                    actPadImage = BitmapImage.loadResource("/act_pad.png");
                    actPadPressedImage = BitmapImage.loadResource("/act_pad_psd.png");
                    actPadLockedImage = BitmapImage.loadResource("/act_pad_lkd.png");
                } catch (Exception ex) {}
            }
            if (grdImage == null) {
                try {
                    grdImage = BitmapImage.loadResource("/grd.png");
                    grdPressedImage = BitmapImage.loadResource("/grd_psd.png");
                    grdLockedImage = BitmapImage.loadResource("/grd_lkd.png");
                } catch (Exception ex) {}
            }
            if (levelTypes[levelIndex] != 4) {
                mapCols = Layout.screenWidth;
                mapRows = Layout.screenHeight;
            }
            lives = 2;
            setGameState(8);
        }
    }

    private static void drawMenuScreen() {
        graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
        if (backgroundImage == null) {
            loadLevelTiles(0);
        }
        drawHighlight(backBuffer, 0, 0, Layout.screenWidth, Layout.screenHeight, -1342177280);
        graphics.drawImage(backgroundImage, 0, 0, 0);

        titleFont.setPalette(0);
        drawMenu(menuIndex, Layout.screenWidth / 2);
        titleFont.setPalette(0);
        if (dialogOpen) {
            drawInfoPanel();
        } else {
            // Menu 2 lists one entry, so its cursor range comes from cursorLimit instead of the
            // row length.
            moveSelection(menuIndex == 2 ? cursorLimit : menuItemIds[menuIndex].length);
        }

        handleKeyInput(menuIndex);
        handleSoftKey();
    }

    /**
     * Saves state, menu and selection in parallel arrays of depth 8. A ninth nested push throws
     * ArrayIndexOutOfBoundsException. Clearing areasQueued makes the next screen queue its
     * full-screen redraw again.
     */
    public static void pushScreen() {
        stackTop++;
        screenStack[stackTop] = gameState;
        menuStack[stackTop] = menuIndex;
        selectionStack[stackTop] = selectedIndex;
        selectedIndex = 0;
        firstItem = 0;
        selectedIndex = 0;
        areasQueued = false;
        clearButtons();
    }

    /**
     * Expects a matching pushScreen; on an empty stack (stackTop -1) this throws. It also resets
     * blinkCounter to 0, so the restored screen's timed sequence starts from its first frame.
     */
    public static void popScreen() {
        gameState = screenStack[stackTop];
        menuIndex = menuStack[stackTop];
        selectedIndex = selectionStack[stackTop];
        firstItem = 0;
        selectedIndex = 0;
        stackTop--;
        blinkCounter = 0;
        areasQueued = false;
        clearButtons();
    }

    /**
     * Returns the first matching slot, or -1 if none matches.
     */
    public static int indexOfKey(int key) {
        for (int i = 0; i < groupKeys.length; i++) {
            if (groupKeys[i] == key) {
                return i;
            }
        }
        return -1;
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

    public static void loopTrack(int track) {
        queueTrack(track, -1);
    }

    public static void playSound(int track) {
        playTrack(track, 1, true);
    }

    /**
     * Stamps ambientTime so the transition's start time is recorded.
     */
    public static void queueTransition(int track) {
        queueTrack(track, 1);
        ambientTime = System.currentTimeMillis();
    }

    static void drawBanner(int textId) {
        String text = lookupString(sharedTextGroup, textId);
        // measureLineWidth is used here as a line count. Two lines at 12 px give a banner 34 px
        // tall, with two 1 px rules drawn just above it.
        int height = textFont.measureLineWidth(text, Layout.screenWidth - 40) * textFont.lineHeight() + 10;
        drawHighlight(graphics, 0, Layout.screenHeight - height, Layout.screenWidth, height, Integer.MIN_VALUE);
        textFont.setPalette(0);
        textFont.drawStringAligned(graphics, text, Layout.screenWidth / 2, Layout.screenHeight - height / 2, Layout.screenWidth - 40, 3);
        graphics.setColor(3306690);
        graphics.fillRect(0, Layout.screenHeight - height - 2, Layout.screenWidth, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, Layout.screenHeight - height - 1, Layout.screenWidth, 1);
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
        for (int i = overlayAreas.size() - 1; i >= 0; i--) {
            if (((ClickArea) overlayAreas.elementAt(i)).kind == kind) {
                overlayAreas.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Paused music only stops the sound. Ammo left loops track 7 before any
     * level-specific path.
     */
    public static void playLevelMusic() {
        if (musicPaused) {
            stopSound();
        } else if (ammo > 0) {
            loopTrack(7);
        } else {
            nextTrack = -1;
            stopSound();
            switch (levelIndex) {
                case 0:
                    // -2 means no ambient track has started since the last level start. Only that
                    // first confirm on level 0 plays track 1 once through queueTransition.
                    if (ambientTrack == -2) {
                        queueTransition(1);
                        ambientTrack = 1;
                        ambientActive = true;
                        break;
                    }
                    ambientTrack = 1;
                    ambientActive = true;
                    pendingStart = true;
                    repeatsLeft = 1;
                    break;
                case 1:
                case 3:
                    ambientTrack = 1;
                    ambientActive = true;
                    pendingStart = true;
                    repeatsLeft = 1;
                    break;
                case 2:
                case 5:
                    loopTrack(2);
                    break;
                case 4:
                case 6:
                    ambientTrack = 1;
                    ambientActive = true;
                    pendingStart = true;
                    repeatsLeft = 1;
                    break;
                default:
                    loopTrack(3);
                    break;
            }
        }
    }

    private static void resetLevelState() {
        // Type 4 levels get fixed world bounds 384 wide around the canvas centre, e.g. canvasWidth
        // 320 gives minX -32 and maxX 352. The camera holds 8.8 fixed point, so anchorX 100
        // becomes 25600.
        if (levelTypes[levelIndex] == 4) {
            Actor.boundsEnabled = true;
            Actor.minX = canvasWidth / 2 - 192;
            Actor.maxX = canvasWidth / 2 + 192;
            Actor.minY = 90;
            Actor.maxY = 190;
            cameraX = player.anchorX << 8;
            // The roadside banners and items are placed again ahead of this camera
            // (drawScrollingCars, updateRoadItems), not left where an earlier runner level's
            // camera ended.
            bannerSprites = null;
            roadItems = null;
        }
        cameraY = 0;
        viewX = 0;
        viewTargetY = 0;
        viewTargetX = 0;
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
        clearButtons();
        lastState = -100;
        areasQueued = false;
        rightLabelDrawn = true;
        leftLabelDrawn = true;
        if (labelsShown) {
            clearOverlayAreas();
            labelsShown = false;
        }
        String text = lookupString(menuTextGroup, 14);
        // Entry ids 13 and 80 get their own prompt text, and all other entries use string 14.
        if (menuItemIds[menuIndex][selectedIndex] == 13) {
            text = lookupString(menuTextGroup, 27);
        } else if (menuItemIds[menuIndex][selectedIndex] == 80) {
            text = lookupString(menuTextGroup, 44);
        }
        int lines = titleFont.measureLineWidth(text, Layout.screenWidth - 10);
        // Text over two lines grows the box by the extra lines and shifts it up by half of that to
        // stay centred. With 4 lines at 12 px, h is 24, so the box moves up 12 px and is 144 tall.
        if (lines > 2) {
            int h = (lines - 2) * titleFont.lineHeight();
            graphics.setClip(Layout.centeredX, Layout.centeredTopY - h / 2 - 1, Layout.maxWidth, h + 120);
            graphics.setColor(0);
            graphics.fillRect(Layout.centeredX, Layout.centeredTopY - h / 2 - 1, Layout.maxWidth - 1, h + 119);
            graphics.setColor(16777215);
            graphics.drawRect(Layout.centeredX, Layout.centeredTopY - h / 2 - 1, Layout.maxWidth - 1, h + 119);
        } else {
            graphics.setClip(Layout.centeredX, Layout.centeredTopY, Layout.maxWidth, 120);
            graphics.setColor(0);
            graphics.fillRect(Layout.centeredX, Layout.centeredTopY, Layout.maxWidth - 1, 119);
            graphics.setColor(16777215);
            graphics.drawRect(Layout.centeredX, Layout.centeredTopY, Layout.maxWidth - 1, 119);
        }
        titleFont.drawStringAligned(graphics, text, Layout.centeredX + Layout.maxWidth / 2, Layout.centeredTopY + 60, Layout.screenWidth - 10, 3);
        graphics.setClip(0, Layout.screenHeight - 40, Layout.screenWidth, 40);
        showSoftKeysFull(lookupString(menuTextGroup, 16), lookupString(menuTextGroup, 15), true, true);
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
                splashImage = BitmapImage.loadResource("/logo.png");
            }
        } catch (Exception ex) {}
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
        graphics.drawImage(splashImage, Layout.screenWidth / 2, Layout.screenHeight / 2, 3);
        if (splashStartTime == -1L) {
            splashStartTime = System.currentTimeMillis();
        }
        if (blinkCounter == 1) {
            handleSave(false);
            // Save byte 3 is 0 when sound is on.
            soundOn = readByte(saveData, 3) == 0;
            queueTrack(0, 1);
        } else if (blinkCounter == 16) {
            loadTextGroup(sharedTextGroup);
            loadTextGroup(menuTextGroup);
            loadTextGroup(aboutTextGroup);
            loadTextGroup(levelInfoTextGroup);
            loadTextGroup(helpTextGroup);
            language = lookupString(menuTextGroup, 89);
        } else if (blinkCounter == 31) {
            openPack("/2");
            buttonSprites = loadRecord(0);
            badgeSheet = loadRecord(5);
            // The palette is built before the pixel data is released. Swapping these two would
            // leave nothing to build from.
            badgeSheet.buildPalette(0, 0, -1, -1);
            badgeSheet.releasePixels();
        } else if (blinkCounter == 35 || blinkCounter == 36) {
            // no-op
        } else if (blinkCounter == 37) {
            loadAngleTable();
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
                setGameState(28);
            } else {
                loadSlot = readByte(saveData, 2) - 1;
                initLanguage();
                setGameState(26);
            }
        }
    }

    private static void drawIntro() {
        graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
        try {
            if (splashImage == null) {
                splashImage = BitmapImage.loadResource("/u.png");
            }
        } catch (Exception ex) {}
        graphics.setColor(0);
        graphics.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
        // Three captions of 80 frames each. At frame 240 the intro releases its image and moves to
        // screen 18.
        if (blinkCounter < 80) {
            graphics.drawImage(splashImage, Layout.screenWidth / 2, Layout.screenHeight / 3, 3);
            textFont.drawStringCentered(graphics, lookupString(menuTextGroup, 40), Layout.screenWidth / 2, Layout.screenHeight * 3 / 4, 3);
        } else if (blinkCounter < 160) {
            textFont.drawStringCentered(graphics, lookupString(menuTextGroup, 41), Layout.screenWidth / 2, Layout.screenHeight / 2, 3);
        } else if (blinkCounter < 240) {
            textFont.drawStringCentered(graphics, lookupString(menuTextGroup, 42), Layout.screenWidth / 2, Layout.screenHeight / 2, 3);
        } else {
            musicOn = true;
            menuReady = true;
            setGameState(18);
            queueTrack(0, 1);
            splashImage = null;
        }
    }

    private static void drawTitle() {
        if (!areasQueued) {
            addTouchArea(0, 0, Layout.screenWidth, Layout.screenHeight, 0);
            lastState = gameState;
            areasQueued = true;
        }
        graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
        if (backgroundImage == null) {
            loadLevelTiles(0);
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        graphics.drawImage(backdropImage, Layout.screenWidth / 2, 15, 17);
        // Czech uses a different header call with a smaller offset, 8 instead of 22.
        if (language.equals("CZ")) {
            scheduleFrame(Layout.screenHeight / 2 + 8, 0);
        } else {
            drawLargeBorder(Layout.screenHeight / 2 + 22);
        }
        titleFont.setPalette(1);
        if (blinkCounter % 10 < 5) {
            titleFont.drawStringCentered(graphics, lookupString(menuTextGroup, 9), Layout.screenWidth / 2, Layout.screenHeight / 2, 17);
        }
        textFont.drawStringCentered(graphics, lookupString(menuTextGroup, 43), Layout.screenWidth / 2, Layout.screenHeight - 45, 3);
        // Same confirm test as the level intro but without the frame gate, so the title can be
        // left on its first frame.
        if (hasEnabledFlag(65568) || touchReleased && touchedKind == 0) {
            setGameState(2);
        }
    }

    static byte readByte(byte[] bytes, int index) {
        return bytes[index];
    }

    /**
     * Adds to the end of the list and drops touchedButton, since the list has changed.
     */
    public static void addOverlay(int x, int y, int w, int h, int kind) {
        ClickArea event = new ClickArea(x, y, w, h, kind);
        overlayAreas.addElement(event);
        touchedButton = null;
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
            ClickArea event = new ClickArea(x, y, w, h, kind, priority);
            if (buttons.size() > 0) {
                for (int i = buttons.size() - 1; i >= 0; i--) {
                    if (((ClickArea) buttons.elementAt(i)).kind == kind) {
                        buttons.setElementAt(event, i);
                        return;
                    }
                }
            }
            if (buttons.size() == 0) {
                buttons.addElement(event);
            } else if (priority == firstPriority || priority == secondPriority) {
                ClickArea last = (ClickArea) buttons.lastElement();
                buttons.setElementAt(event, buttons.size() - 1);
                buttons.insertElementAt(last, buttons.size() - 1);
            } else {
                buttons.insertElementAt(event, 0);
            }
            touchedButton = null;
        } catch (Exception ex) {
            new StringBuffer().append("Excep ##@@@@@@@@^^^^^*&&&&&& ").append(ex).toString();
        }
    }

    public static void drawScrollButton(int kind, boolean show) {
        if (show) {
            for (int i = overlayAreas.size() - 1; i >= 0; i--) {
                ClickArea event = (ClickArea) overlayAreas.elementAt(i);
                if (event.kind == kind && kind == 99) {
                    // The shift binds after the addition, so this is (x + 320) >> 1. With x = 0
                    // the button is centred at 160 and is 320 wide.
                    drawButton(event.x + 320 >> 1, Layout.screenHeight - (buttonSprites.getBaseHeight(42) >> 1), event.x + 320, 38);
                    return;
                }
                if (event.kind == kind && kind == 100) {
                    // Centres the button between event.x and the right edge, e.g. x = 100 on a
                    // 320-wide layout gives centre 210 and width 220. Only kinds 99 and 100 draw
                    // anything.
                    drawButton(event.x + (Layout.screenWidth - event.x >> 1), Layout.screenHeight - (buttonSprites.getBaseHeight(42) >> 1), Layout.screenWidth - event.x, 38);
                    return;
                }
            }
            return;
        }
    }
    public static boolean stateFlag;
    static int holdFrames;
    static int lastHeldKeys;
    static int heldFrameCount;
    static Animator panelSprite = null;
    static boolean dirtyFlag = true;
    static int[] slotDelays = new int[37];
    static boolean slotDelaysSet = false;
    /**
     * Pixel source for drawPanel's strip image, which is w by 10.
     */
    private static int[] panelPixels = new int[screenWidth * 10];

    static void drawGradientBar(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(0x550A0A);
		// The background spans 2w+2 pixels centred on x. If w is 0 the loop is skipped, so there
		// is no division by zero.
		g.fillRect(x - w - 1, y - 1, w * 2 + 2, 9);
		for(int i = 0; i < w; i++)
		{
			// Colour runs from (236,21,0) at i = 0 toward white. For example, i = w/2 gives about
			// (245,133,121), with each strip 2 pixels narrower and centred.
			g.setColor(((236 + i * 19 / w) << 16) + ((21 + i * 225 / w) << 8) + (0 + i * 243 / w));
			g.fillRect(x - w + i, y, w * 2 - i * 2, 7);
		}
        
		g.setColor(0x552E00);
		// The marker sits h/10 pixels from the centre, e.g. h = 50 puts it 5 pixels right.
		g.fillRect(h / 10 + x - 2, y - 3, 5, 13);
		g.setColor(0xFFFF8A);
		g.fillRect(h / 10 + x - 1, y - 2, 3, 11);
		g.setColor(0xFFFFFF);
		g.fillRect(h / 10 + x - 0, y - 1, 1, 9);
	}

	static void drawProgressBar(Graphics g, int x, int y, int w, int h, int orientation)
	{
		// Reset clip to the full screen
		g.setClip(0, 0, screenWidth, screenHeight);

		// Draw the percent bar
		if(h > w - 1)
			h = w - 1;
		// Orientation 1 is vertical and fills upward from the bottom edge. Otherwise the bar is
		// horizontal and fills from the left.
		if(orientation == 1)
		{
			// white around with red progress
			g.setColor(0xFFFFFF);
			g.drawRect(x, y - w / 2, 5, w);
			g.setColor(0xFF0000);
			g.fillRect(x + 1, w / 2 + y - h, 4, h);
		}
		else
		{
			// white around with red progress
			g.setColor(0xFFFFFF);
			g.drawRect(x - w / 2, y, w, 5);
			g.setColor(0xFF0000);
			g.fillRect(x - w / 2 + 1, y + 1, h, 4);
		}
	}

    
    public static void initActor(Creature creature, int typeIndex)
    {
        // Records are 14 bytes: kind, variant, 16-bit X at +2, 16-bit Y at +4, 32-bit state at +6,
        // 32-bit flags at +10.
        creature.posX = readShort(entityData, typeIndex * 14 + 2);
        creature.posY = readShort(entityData, typeIndex * 14 + 4);
        creature.state = readInt(entityData, typeIndex * 14 + 6);
        creature.flags = readInt(entityData, typeIndex * 14 + 10);
        // Type 56 in state 4 is rewritten to state 1 with flag 0x10. In that case kind and variant
        // are not copied.
        if(creature.kind == 56 && creature.state == 4)
        {
            creature.state = 1;
            creature.baseState = 1;
            creature.flags |= 0x10;
            creature.applyState();
        }
        else
        {
            creature.kind = entityData[typeIndex * 14];
            creature.variant = entityData[typeIndex * 14 + 1];
        }
    }
    
    // Opens a packed resource and reads its offset table
    static void openPack(String resourceName) throws IOException
    {
        // Check if right resource loaded
        if(GameEngine.resourceName == null || resourceName.compareTo(GameEngine.resourceName) != 0)
        {
            // Close previous resource
            if(packStream != null)
                closePack();
            // Load new resource
            GameEngine.resourceName = resourceName;
            packStream = openResource(resourceName.getClass(), resourceName);
            // Header: a last offset, an entry count, then one block start per entry, each read
            // with readStreamShort.
            lastOffset = (short)readStreamShort();
            entryCount = (short)readStreamShort();     
            blockStarts = new short[entryCount];
            for(int i = 0; i < entryCount; i++)
                blockStarts[i] = (short)readStreamShort();
            currentBlock = 0;
            loadBlockData();
        }
    }
    
    // Advances every running script by one frame
    public static void updateScripts()
    {
        if(!layerReady)
        {
            cameraVelX = 0;
            cameraVelY = 0;
            // This is checked before the groups run, so the restart decision at the end of this
            // frame already sees it.
            if(hasEnabledFlag(0x20000))
                cameraFollowOff = true;
            Creature optionTarget = null;

            // Process scripts execution
            for(int group = 0; group < groupKeys.length; group++)
            {
                // Groups with a negative frame are skipped entirely.
                if(groupFrames[group] < 0)
                    continue;

                int allDone = 1; // 1 - every script of the group finished, 0 - not
                byte[][] groupScripts = scriptData[group];
                short frame = groupFrames[group];
                // The counter is bumped first, but frame keeps the value for this pass, so every
                // comparison below uses the frame being executed.
                groupFrames[group] = (short)(frame + 1);
                for(int scriptIndex = 0; scriptIndex < groupScripts.length; scriptIndex++)
                {
                    Creature context = null;
                    byte[] command = groupScripts[scriptIndex];
                    // The last two bytes of a script are its restart offset and are never executed
                    // as commands.
                    if(scriptPositions[group][scriptIndex] < command.length - 2)
                    {
                        int p = 0;
                        byte op = command[p++];
                        p++; // second header byte is not used here
                        switch(op)
                        {
                            case 2:
                            {
                                int objectId = (command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8);
                                context = findActorById(objectId);
                                break;
                            }
                            case 3:
                            {
                                // The cast makes an alias above 0x7FFF negative, and this also
                                // affects the packed key.
                                short objectAlias = (short)((command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8));
                                // The key packs alias << 16, group << 8 and script index, e.g.
                                // alias 5, group 2, script 3 gives 0x50203. Keys stay distinct
                                // only while group and script index are below 256.
                                int key = (objectAlias << 16) + (group << 8) + scriptIndex;
                                context = findScriptActor(key);
                                // No actor owns this key yet, so spawn one. It stays disabled
                                // until a flag command sets bit 0, and lastActor is cleared so the
                                // actor is not picked up twice.
                                if(context == null)
                                {
                                    player.createSprite(0, objectAlias, 0, 200);
                                    context = Actor.newSprite;
                                    Actor.newSprite = null;
                                    context.animIndex = key;
                                    context.enabled = false;

                                    addScriptActor(context);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        if(context != null)
                            context.scripted = true;
                        p = scriptPositions[group][scriptIndex];

                        short alphaTarget = 0;
                        // Block layout: 16-bit little-endian frame number, one count byte, then
                        // that many commands.
                        short blockFrame = (short)((command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8));
                        p += 2;
                        byte commandCount = command[p++];
                        int newY = 0;
                        short moveEnd = -1;
                        short alphaEnd = -1;
                        int newX = 0;
                        for(int i = 0; i < commandCount; i++)
                        {
                            byte bOp = command[p++];
                            // Opcodes from 100 up are handled elsewhere, and the return value is
                            // the number of operand bytes consumed.
                            if(bOp >= 100)
                            {
                                p += handleMessage(bOp, command, p, frame, blockFrame);
                                continue;
                            }
                            switch(bOp)
                            {
                                // positions
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                {
                                    short argX = (short)((command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8));
                                    p += 2;
                                    short argY = (short)((command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8));
                                    p += 2;
                                    // The target is captured on every frame up to blockFrame, so
                                    // the interpolation below keeps aiming at it.
                                    if(frame <= blockFrame)
                                    {
                                        if(bOp == 21)
                                        {
                                            // For op 21 a negative coordinate keeps the actor's
                                            // current value on that axis.
                                            if(argX < 0)
                                                newX = context.posX;
                                            else
                                                newX = argX;
                                            if(argY < 0)
                                                newY = context.posY;
                                            else
                                                newY = argY;
                                        }
                                        else
                                        {
                                            newY = argY;
                                            newX = argX;
                                        }
                                        if(bOp == 12)
                                        {
                                            // Op 12 coordinates are shifted by the view offset
                                            // before use.
                                            newX -= Layout.halfWidth;
                                            newY -= Layout.halfHeight;
                                        }
                                        if(bOp == 11 || bOp == 12)
                                        {
                                            // Ops 11 and 12 are clamped so a whole tile stays
                                            // inside the canvas and level.
                                            if(newX < 0)
                                                newX = 0;
                                            else if(newX > canvasWidth - Layout.screenWidth)
                                                newX = canvasWidth - Layout.screenWidth;
                                            if(newY < 0)
                                                newY = 0;
                                            else if(newY > levelHeight - Layout.screenHeight)
                                                newY = levelHeight - Layout.screenHeight;
                                        }
                                        moveEnd = blockFrame;
                                    }
                                    // An op-3 actor with a frame-0 block is placed directly
                                    // instead of moving there.
                                    if(op == 3 && frame == 0 && blockFrame == 0)
                                    {
                                        context.posX = argX;
                                        context.posY = argY;
                                        continue;
                                    }
                                    break;
                                }

                                // animation
                                case 22:
                                case 32:
                                case 42:
                                    if(blockFrame <= frame)
                                    {
                                        int anim = command[p];
                                        if(bOp == 22)
                                            anim = (short)((command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8));
                                        // A single signed byte is mapped back to 0-255, e.g. -56
                                        // becomes 200.
                                        if(anim < 0)
                                            anim += 256;
                                        if(context == cursorActor) {}
                                        context.setState(anim);
                                    }
                                    if(bOp == 22)
                                    {
                                        p += 2;
                                        continue;
                                    }
                                    p += 1;
                                    continue;

                                // Set some bits
                                case 23:
                                case 43:
                                    if(blockFrame <= frame)
                                    {
                                        // Four operand bytes are always consumed. The flags change
                                        // only once the block's frame has been reached, and
                                        // enabled then mirrors bit 0 of the result.
                                        context.flags = (command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8)
                                                + ((command[p + 2] & 0xFF) << 16) + ((command[p + 3] & 0xFF) << 24)
                                                | context.flags;
                                        context.enabled = (context.flags & 1) != 0;
                                    }
                                    p += 4;
                                    continue;

                                // Clear some bits
                                case 24:
                                case 44:
                                    if(blockFrame <= frame)
                                    {
                                        // Same layout as the set case, but the bits are cleared.
                                        // Enabled again follows bit 0.
                                        context.flags = ~((command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8)
                                                + ((command[p + 2] & 0xFF) << 16) + ((command[p + 3] & 0xFF) << 24))
                                                & context.flags;
                                        context.enabled = (context.flags & 1) != 0;
                                    }
                                    p += 4;
                                    continue;

                                // alpha
                                case 25:
                                {
                                    short target = (short)((command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8));
                                    p += 2;
                                    // The alpha target is captured only up to the block's frame,
                                    // the same as a position target.
                                    if(frame <= blockFrame)
                                    {
                                        alphaEnd = blockFrame;
                                        alphaTarget = target;
                                        continue;
                                    }
                                    break;
                                }

                                case 34:
                                case 35:
                                case 36:
                                {
                                    int targetId = (command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8);
                                    p += 2;
                                    optionTarget = findActorById(targetId);
                                }
                                // falls through
                                case 37:
                                case 38:
                                case 39:
                                {
                                    // 34 and 37 read one argument, 35 and 38 read two, 36 and 39
                                    // read three.
                                    int argCount = (bOp - 34) % 3 + 1;
                                    int arg3 = -1;
                                    int arg1;
                                    if(argCount >= 1)
                                    {
                                        arg1 = (command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8);
                                        p += 2;
                                    }
                                    else
                                        arg1 = -1;
                                    int arg2;
                                    if(argCount >= 2)
                                    {
                                        arg2 = (command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8);
                                        p += 2;
                                    }
                                    else
                                        arg2 = -1;
                                    if(argCount >= 3)
                                    {
                                        arg3 = (command[p] & 0xFF) + ((command[p + 1] & 0xFF) << 8);
                                        p += 2;
                                    }
                                    if(optionTarget != null)
                                    {
                                        optionTarget = null;
                                        continue;
                                    }
                                    // Equality makes the option run exactly once, on the frame the
                                    // block fires.
                                    if(blockFrame == frame)
                                        applyOption(arg1, arg2, arg3, argCount);
                                    continue;
                                }
                                default:
                                    break;
                            }
                        }

                        // Mark current offset for the next frame
                        if(blockFrame == frame)
                            scriptPositions[group][scriptIndex] = p;
                        else if(blockFrame < frame)
                            scriptPositions[group][scriptIndex] = p;
                        // A script counts as finished when only its two trailing restart bytes are
                        // left. A finished op-3 script removes the actor it spawned.
                        if(scriptPositions[group][scriptIndex] < command.length - 2)
                            allDone = 0;
                        else if(op == 3)
                            removeObject(context);
                        // Adjust given position
                        if(moveEnd >= 0)
                        {
                            if(op == 1)
                            {
                                // Each frame covers the remaining distance divided by the
                                // remaining frames, e.g. target 100, camera 40, moveEnd 10, frame
                                // 7 gives 60 / 4 = 15. On the last frame the divisor is 1, so the
                                // camera lands exactly on the target.
                                cameraVelX = (newX - cameraX) / (moveEnd - frame + 1);
                                cameraX += cameraVelX;
                                cameraVelY = (newY - cameraY) / (moveEnd - frame + 1);
                                cameraY += cameraVelY;
                            }
                            else if(context != null)
                            {
                                // Same stepping as the camera. moveEnd is only set while frame <=
                                // blockFrame, so the divisor is at least 1.
                                context.posX += (newX - context.posX) / (moveEnd - frame + 1);
                                context.posY += (newY - context.posY) / (moveEnd - frame + 1);
                                if(context.animIndex == 101) {}
                                context.updateBounds();
                            }
                        }
                        // Adjust given alpha
                        if(alphaEnd >= 0 && context != null)
                        {
                            // Alpha eases toward its target the same way. Sprite, front and back
                            // alphas all get the same value so they stay in step.
                            context.alpha += (alphaTarget - context.alpha) / (alphaEnd - frame + 1);
                            Animator anim = context.animator;
                            int alpha = context.alpha;
                            context.drawAlpha = alpha;
                            anim.tintAlpha = alpha;
                            anim.tintAlpha = alpha;
                            context.backAlpha = alpha;
                            context.frontAlpha = alpha;
                            context.updateBounds();
                        }
                    }
                }

                if(allDone != 0)
                {
                    // Rewinding happens only when a layer is active and camera follow is off.
                    // Otherwise the group stays stopped.
                    stopScriptGroup(group);
                    if(activeLayer >= 0 && !cameraFollowOff)
                    {
                        startScriptGroup(activeLayer);
                        byte[][] scripts = scriptData[group];
                        // The restart offset is stored in the last two bytes of every script
                        for(int i = 0; i < scripts.length; i++)
                        {
                            byte[] script = scripts[i];
                            int[] positions = scriptPositions[group];
                            // The restart offset is little-endian, e.g. trailing bytes 0x34, 0x12
                            // give offset 0x1234.
                            int scriptLow = script[script.length - 2] & 0xFF;
                            positions[i] = ((script[script.length - 1] & 0xFF) << 8) + scriptLow;
                        }
                    }
                }
            }
        }
    }
    
	
    public static void resetSeed()
	{
		// Only the first two save bytes survive. All 512 bytes are cleared before they are written
		// back and saved.
		byte seed1 = readByte(saveData, 0);
		byte seed2 = readByte(saveData, 1);
		saveData = new byte[512];
		writeByte(saveData, 0, seed1);
		writeByte(saveData, 1, seed2);
		handleSave(true);
		dirtyFlag = true;
	}
    
    // Buttons stuff
    public static void advanceInputFrame()
    {
        // The old pressed set is recorded before being replaced, and heldFrameCount restarts at 0
        // then becomes 1 below.
        if(enabledFlags != 0)
        {
            lastHeldKeys = enabledFlags;
            heldFrameCount = 0;
        }
        heldFrameCount++;
        // A change in the held set resets the count to -1. If keys are still held it becomes 0 on
        // this frame, so holdFrames counts frames with an unchanged set.
        if(activeFlags != heldFlags)
            holdFrames = -1;
        if(activeFlags != 0)
            holdFrames++;
        // Pending masks are promoted to the current frame. Pressed and blocked are one-frame, but
        // heldFlags is kept.
        activeFlags = heldFlags;
        enabledFlags = keyPressedMask;
        liveFlags = blockedFlags;
        keyPressedMask = 0;
        blockedFlags = 0;
    }

    public static boolean hasHeldKeys()
    {
        // True when any key was pressed in the frame that was just promoted.
        return enabledFlags != 0;
    }
    
    public static void resetInput()
    {
        heldFlags = 0;
        activeFlags = 0;
        enabledFlags = 0;
        liveFlags = 0;
        keyPressedMask = 0;
        blockedFlags = 0;
        lockedFlags = 0;
        Actor.clearInputFlags();
    }
    
    private static void renderScreen()
    {
    	graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if(gameState == 6 && backgroundImage != null)
        {
            graphics.drawImage(backgroundImage, 0, 0, 0);
            drawGradientFill(graphics, 0, 0, screenWidth, screenHeight, 0xB0000000, 0xB0000000, 1);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight - 40);
        
       	String introString;
       	if(gameState == 6) 
       	{
       		// addTouchArea runs only on the first entry into state 6.
       		if(!areasQueued)
       		{
       			addTouchArea(0, 0, screenWidth, screenHeight - 40, 5);
		        lastState = gameState;
		        areasQueued = true;
       		}
       		introString = lookupString(aboutTextGroup, 0);
       	}
       	else
       		introString = "222";
        if(gameState == 24)
        	textFont.drawStringCentered(graphics, introString, screenWidth >> 1, (screenHeight) >> 1, 3); 
        else
        {
            graphics.setClip(0, 60, screenWidth, screenHeight - 80 - 30);
            //Scroll the text
            textFont.drawStringCentered(graphics, introString, screenWidth >> 1, scrollLimit, 17); 
            // The text rises 3 pixels per frame and restarts at the bottom once its last line is
            // more than 6 pixels above the top.
            scrollLimit -= 3;
            if(textFont.measureText(introString, screenWidth) + scrollLimit < -6)
            	scrollLimit = (screenHeight - 40);
        }
        
        graphics.setClip(0, 0, screenWidth, screenHeight);  
        //Draw the dialog box and buttons
        showSoftKeys(gameState == 24 ? "" : lookupString(menuTextGroup, 18), gameState == 6 ? "" : lookupString(menuTextGroup, 17));
        if(hasEnabledFlag(0x40000) && gameState == 20)
        {
        	setGameState(9);
		}
        else if(hasEnabledFlag(0x50020) && gameState == 24)
		{
			setGameState(27);
		}
        else if(!hasActiveFlag(0x10020) && touchedKind != 5 && !hasActiveFlag(0x4004))
        {
            if(hasActiveFlag(0x8100))
            {
            	// Holding these keys scrolls 5 extra pixels per frame.
            	scrollLimit -= 5;
            }
            else if(hasEnabledFlag(0x20000) && gameState != 24)
            {
                popScreen();   
            }
        }
    }
    
    public static void loadSounds()
    {
        try
        {
            // All 37 entries come from one packed resource. On an exception the remaining entries
            // stay null, and decoding still runs.
            openPack("/17");

            for(int i = 0; i < 37; i++)
            {
                soundData[i] = readRecord(i);
            }

            closePack();
        }
        catch(Exception e)
        {

        }
        decodeSounds();
    }
    public static void decodeSounds()
    {
        for(int i = 0; i < soundData.length; i ++ )
        {
            try
            {
                // The format is chosen from the header: "RIFF" is WAV, "MThd" is MIDI, and
                // anything else is treated as AMR.
                if(soundData[i] != null && soundData[i].length > 0)
                {
                	if(soundData[i][0]=='R'&&soundData[i][1]=='I'&&soundData[i][2]=='F'&&soundData[i][3]=='F'){
                		soundPlayers[i] = GameAudioFactory.createPlayer(new ByteArrayInputStream(soundData[i]),"audio/x-wav");
                	}else{
                		if(soundData[i][0]=='M'&&soundData[i][1]=='T'&&soundData[i][2]=='h'&&soundData[i][3]=='d'){
                			soundPlayers[i] = GameAudioFactory.createPlayer(new ByteArrayInputStream(soundData[i]),"audio/midi");
                		}else{
                			soundPlayers[i] = GameAudioFactory.createPlayer(new ByteArrayInputStream(soundData[i]),"audio/amr");
                		}
                	}
                    soundPlayers[i].prepare();
                    soundPlayers[i].addCallback(GameActivity.gameLoop);
                    // Raw bytes are dropped only after the player is set up. A failed entry keeps
                    // its bytes and the loop goes on.
                    soundData[i] = null;
                }
            }
            catch(Exception e)
            {
            }
        }
    }
    public static void stopSound()
    {
        if(playingTrack >= 0)
        {
            try
            {

                // The listener is removed first. The slot is cleared even when stopping throws, so
                // the next call does not retry it.
                soundPlayers[playingTrack].removeCallback(GameActivity.gameLoop);
                if(soundPlayers[playingTrack].getState() == 400)
                {
                    soundPlayers[playingTrack].stop();
                }
                if(soundPlayers[playingTrack].getState() == 300)
                {
                    soundPlayers[playingTrack].release();
                }
                playingTrack = -1;
            }
            catch(Exception e)
            {
                playingTrack = -1;
            }
        }
        if(musicPaused)
            pausedTrack = -1;
    }
    public static void updateSound()
    {
        if(musicPaused)
        {
            stopSound();
            return;
        }
        if(!slotDelaysSet)
        {
            // Slots 4, 7, 2 and 3 replay after these delays in milliseconds. They are set once.
            slotDelays[4] = 2000;
            slotDelays[7] = 2000;
            slotDelays[2] = 3000;
            slotDelays[3] = 2000;
            slotDelaysSet = true;
        }
        if((playingTrack == 4 || playingTrack == 7 || playingTrack == 2 || playingTrack == 3) && playingTrack >= 0
                && System.currentTimeMillis() - lastPlayTime > slotDelays[playingTrack])
        {
            pendingStart = true;
        }
        if(ambientActive)
        {
            updateAmbientSound();
        }
        if(pendingStart)
        {
            pendingStart = false;
            if(playingTrack == 4)
            {
                playLevelMusic();
            }
            if(stopRequested)
            {
                stopRequested = false;
                stopSound();
            }
            boolean canPlay;
            // Only slots below 18 repeat. repeatsLeft -1 repeats without limit, a value above 1
            // is counted down, and 0 or 1 stops playback.
            if(playingTrack >= 0 && playingTrack < 18)
            {
                if(repeatsLeft == -1)
                {
                    nextTrack = playingTrack;
                    canPlay = true;
                }
                else if(repeatsLeft > 1)
                {
                    repeatsLeft--;
                    nextTrack = playingTrack;
                    canPlay = true;
                }
                else
                {
                    nextTrack = -1;
                    canPlay = false;
                }
            }
            else
            {
                canPlay = false;
            }
            if(nextTrack >= 0 && (canPlay || nextTrack != playingTrack))
            {
                try
                {
                	  soundPlayers[nextTrack].prepare();
                      soundPlayers[nextTrack].addCallback(GameActivity.gameLoop);
                      soundPlayers[nextTrack].prepare();
                      currentPlayer = soundPlayers[nextTrack];
                      if(currentPlayer.getState() == 100)
                      {
                          currentPlayer.prepare();
                      }
                      if(currentPlayer.getState() == 200)
                      {
                          currentPlayer.prepare();
                      }
                      soundPlayers[nextTrack].start();
                      lastPlayTime = System.currentTimeMillis();
                      playingTrack = nextTrack;
                      nextTrack = -1;
                }
                catch(Exception e)
                {

                }
            }
        }
    }
    public static void updateAmbientSound()
    {
        // Ambient switching waits while one of the timed repeating slots is playing.
        if(menuReady && playingTrack != 4 && playingTrack != 7 && playingTrack != 2 && playingTrack != 3)
        {
        	long ts = System.currentTimeMillis();
        	boolean force = false;
        	// While slot 1 plays, the ambient sound switches after 6 seconds. Setting the track to
        	// 1 makes the toggle below pick track 0.
        	if(playingTrack == 1)
            {
                if(ts - ambientTime <= 6000)
                    return;
                ambientTrack = 1;
                force = true;
            }
            // A negative track means ambient is not started. Otherwise it waits the entry's length
            // plus 2 seconds, e.g. the 28-second entry waits 30000 ms.
            if(ambientTrack < 0 || !force && ts - ambientTime <= ambientSchedule[ambientTrack][ambientIndex * 2 + 1] * 1000 + 2000)
                return;
            stopSound();
            ambientTime = ts;
            // The two schedules alternate, and the pair index picks one sound and its length.
            ambientTrack = (ambientTrack + 1) % 2;
            ambientIndex = randomRange(0, 5);
            nextTrack = ambientSchedule[ambientTrack][ambientIndex * 2];
            if(nextTrack >= 0)
            {
                try
                {
                    soundPlayers[nextTrack].prepare();
                    soundPlayers[nextTrack].addCallback(GameActivity.gameLoop);
                    soundPlayers[nextTrack].prepare();
                    currentPlayer = soundPlayers[nextTrack];
                    if(currentPlayer.getState() == 100)
                    {
                        currentPlayer.prepare();
                    }
                    if(currentPlayer.getState() == 200)
                    {
                        currentPlayer.prepare();
                    }
                    soundPlayers[nextTrack].start();
                    playingTrack = nextTrack;
                    nextTrack = -1;
                }
                catch(Exception e)
                {
                }
            }
        }
    }

    public static void initRootActor()
    {
        menuPanel = new Creature();
        menuPanel.animator = panelSprite;
        menuPanel.posX = 0;
        for(int i = 0; i < panelPixels.length; i++)
            panelPixels[i] = -1073741824;
    }
	public static int auxCounter;
	public static int frameCount;
	public static int backgroundShade;
	public static int drainPending;
	public static int damagePending;
	public static int progressStage;
	public static Creature bonusPopup;
	public static int bonusBarWidth;
	public static int popupTimer;
	public static int pageIndex;
	public static boolean boldText;
	public static int pauseTimer;
	public static int releasedOverlayKind;
	static Animator itemSprite = null;
	static Animator effectSprite = null;
	static Animator touchPadSprite = null;
	static int pendingAction = 0;
	private static int editMode = 0;
	static int hudMode = 0;
	/**
	 * For a 480-wide screen this gives slideInEnd 20 and slideOutEnd 32: twelve 40 px steps for
	 * each title line.
	 */
	static final int slideInEnd = screenWidth / 40 + 8;
	static final int slideOutEnd = GameEngine.slideInEnd + screenWidth / 40;
	static int skipKey = 0;
	static ClickArea releasedOverlay = null;
	static ClickArea pressedOverlay = null;
	static final int actionPadX = screenWidth - 90;
	static final int leftPadX = screenWidth - 170;
	public static boolean gameFinished = false;
	public static boolean go = false;

	private static void paintCurrentState() {
		GameEngine.graphics.setClip(0, 0, screenWidth, screenHeight);
		// The full-screen touch area is registered once per state. areasQueued blocks re-adding it
		// each frame, and screenState 0 leaves the bottom 46 px free for the soft keys.
		if (!areasQueued && !touchDown && !dragged) {
			if (screenState == 0)
				addTouchArea(0, 0, screenWidth, screenHeight, 0);
			else
				addTouchArea(0, 0, screenWidth, screenHeight - 46, 0);
			lastState = gameState;
			areasQueued = true;
		}
		renderFrame();
		int menuY = 0;
		switch (screenState) {
		default:
			break;
		case 0:
		case 4:
		case 5:
			int boxY;
			if (screenState == 4 || screenState == 5)
				boxY = -120;
			else
				boxY = 240;
			// The box is at least 120 high. For example, text measuring 150 gives 174, and boxY
			// then moves up if needed to keep the bottom 3 px inside the screen.
			int boxH = GameEngine.textFont.measureText(labels[0], screenWidth) + 24;
			if (boxH < 120)
				boxH = 120;
			if (boxY + boxH > screenHeight - 3)
				boxY = screenHeight - 3 - boxH;
			if (screenState == 4 || screenState == 5) {
				// Types 4 and 5 use a fixed 480 px panel starting above the screen.
				drawPanel(0, boxY, screenWidth, 480);
			} else {
				drawPanel(0, boxY, screenWidth, boxH);
				GameEngine.hudSprite.drawSubFrame(GameEngine.graphics, 31,
                        frameCount % GameEngine.hudSprite.getFrameExtra(24),
                        screenWidth - 42, boxY + boxH - 25, 0, 0, 0);
			}
			if (screenState == 4 || screenState == 5)
				GameEngine.textFont.drawStringAligned(GameEngine.graphics,
                        labels[0], screenWidth / 2, boxY + 240,
                        screenWidth - 10, 3);
			else
				GameEngine.textFont.drawStringAligned(GameEngine.graphics,
                        labels[0], screenWidth / 2, boxH / 2 + boxY,
                        screenWidth - 10, 3);
			// Confirm or the skip key closes the box. Type 5 goes to screen 15 and the others to
			// screen 8.
			if (hasEnabledFlag(65568) || hasActiveFlag(GameEngine.skipKey)) {
				if (screenState == 5)
					setGameState(15);
				else
					setGameState(8);
			}
			break;
		case 1:
		case 2:
		case 3:
            GameEngine.graphics.setClip(0, 0, screenWidth, screenHeight);
            int menuH = 140;
            // Placement 1 puts the panel at the bottom (screenHeight - 189), while 2 and 3 put it
            // 10 px from the top. Any other value leaves it at 0.
            if (pagePlacement[pageIndex] == 1) {
                menuY = (screenHeight - menuH - 40) - 9;
                menuPanel.setState(8);
            } else if (pagePlacement[pageIndex] == 2) {
                menuPanel.setState(9);
                menuY = 10;
            } else if (pagePlacement[pageIndex] == 3) {
                menuY = 10;
                menuPanel.setState(2);
            }
            drawPanel(0, menuY, screenWidth, menuH);
            menuPanel.posY = menuY;
            menuPanel.draw(0, 0);
            // The bold palette carries over only when continuing a page part-way (scrollOffset >
            // 0) after the previous block ended inside a bold tag.
            if (boldText && GameEngine.scrollOffset > 0)
                GameEngine.textFont.setPalette(1);
            else
                GameEngine.textFont.setPalette(0);
            int padL = 50;
            int curW = 370;
            GameEngine.textFont.setLineSpacing(4);
            GameEngine.textFont.drawStringFull(GameEngine.graphics,
                    labels[pageIndex], padL, menuY + 4, curW, GameEngine.scrollOffset, 5,
                    GameEngine.revealHeight, 20);
            GameEngine.textFont.setLineSpacing(3);
            showSoftKeysSticky(lookupString(menuTextGroup, 20),
                    lookupString(menuTextGroup, 17), false);
            // A first press completes the reveal of the current block. A press after that scrolls
            // to the next block of five rows.
            if (hasEnabledFlag(327712)) {
                boolean done = false;
                boolean reachedBottom = false;
                int fullH = GameEngine.textFont.measureWrapped(labels[pageIndex],
                        curW, GameEngine.scrollOffset, 5);
                if (GameEngine.revealHeight < fullH)
                    GameEngine.revealHeight = fullH;
                else {
                    done = true;
                    boldText = GameEngine.textFont.highlightOn;
                }
                // Text fully revealed: scroll on by one block of five rows
                if (done) {
                    GameEngine.scrollOffset += 5;
                    int totalH = GameEngine.textFont.measureLineWidth(
                            labels[pageIndex], curW);
                    if (totalH <= 5)
                        reachedBottom = true;
                    else {
                        // maxRows is ceil(totalH / 5) - 1. For totalH 12 it is (12 + 4) / 5 - 1 =
                        // 2, so the page ends when scrollOffset reaches 15 (three rows scrolled).
                        int scrolledRows = GameEngine.scrollOffset / 5;
                        int maxRows = (totalH + 5 - 1) / 5 - 1;
                        if (scrolledRows > maxRows)
                            reachedBottom = true;
                    }
                }
                if (reachedBottom) {
                    // pageIndex never passes lastPage. Each new page starts unscrolled with a
                    // reveal height of 1.
                    if (pageIndex < lastPage)
                        pageIndex++;
                    GameEngine.scrollOffset = 0;
                    GameEngine.revealHeight = 1;
                }
            } else if (hasEnabledFlag(131072)) {
                pageIndex = lastPage;
                boldText = false;
            } else {
                int txtH = GameEngine.textFont.measureWrapped(
                        labels[pageIndex], curW, GameEngine.scrollOffset, 5);
                // The text is revealed 3 units per frame until it reaches the measured height of
                // the visible block.
                if (GameEngine.revealHeight < txtH)
                    GameEngine.revealHeight += 3;
            }
            // Reaching the last page leaves the dialog at once. The skip key reaches this by
            // jumping straight to lastPage.
            if (pageIndex == lastPage) {
                if (screenState == 1) {
                    // levelTypes has nine entries, so levelIndex 9 is wrapped back to 0 and the
                    // level is reset before the next screen.
                    if (GameEngine.levelIndex == 9) {
                        GameEngine.levelIndex = 0;
                        resetGame();
                        setGameState(2);
                    } else
                        setGameState(8);
                } else if (screenState == 3)
                    setGameState(15);
                else
                    setGameState(8);
            }
            break;
		case 8:
			animateIntro();
			break;
		}
	}

	static void resetPauseFlags() {
		pauseRequested = false;
		pauseTimer = 0;
	}

	/**
	 * Only type 4 levels get particles: ten angles 0, 25, … 225 paired with random values from
	 * randomRange(20, 256).
	 */
	static void initParticles() {
		if (levelTypes[GameEngine.levelIndex] == 4) {
            particleAngles = new int[10];
            particleRadii = new int[10];
			for (int i = 0; i < 10; i++) {
                particleAngles[i] = i * 25;
                particleRadii[i] = randomRange(20, 256);
			}
		}
	}

	/**
	 * After release both arrays are null, so later readers must check before indexing.
	 */
	static void releaseParticles() {
        particleAngles = null;
        particleRadii = null;
	}

	// Two title lines slide in from opposite sides after a short flash
	private static void animateIntro() {
		GameEngine.backgroundShade = 80;
		int leftX = -screenWidth / 2;
		int rightX = screenWidth + screenWidth / 2;
		int bottomX;
		int topX;
		// scrollOffset serves as the frame counter here. Values 1-8 are the flash, which paints
		// white on the even frames 2, 4, 6 and 8.
		if (GameEngine.scrollOffset < 8) {
			GameEngine.scrollOffset++;
			if (GameEngine.scrollOffset % 2 < 1) {
				GameEngine.graphics.setColor(16777215);
				GameEngine.graphics.fillRect(0, 80, screenWidth, screenHeight - 160);
			}
			bottomX = rightX;
			topX = leftX;
		} else if (GameEngine.scrollOffset < GameEngine.slideInEnd) {
			GameEngine.scrollOffset++;
			// leftX starts at -screenWidth / 2 and steps 40 px per frame. At slideInEnd it
			// reaches screenWidth / 2 when the width divides by 40.
			if (leftX < screenWidth / 2)
				topX = leftX + (GameEngine.scrollOffset - 8) * 40;
			else
				topX = leftX;
			bottomX = rightX;
		} else if (GameEngine.scrollOffset >= GameEngine.slideOutEnd) {
			topX = bottomX = screenWidth / 2;
		} else {
			leftX = screenWidth / 2;
			GameEngine.scrollOffset++;
			if (rightX > screenWidth / 2)
				bottomX = rightX - (GameEngine.scrollOffset - GameEngine.slideInEnd) * 40;
			else
				bottomX = rightX;
			topX = leftX;
		}
		GameEngine.graphics.setClip(0, 0, screenWidth, screenHeight);
		GameEngine.titleFont.drawStringCentered(GameEngine.graphics, labels[0],
                topX, 40, 3);
		GameEngine.titleFont.drawStringCentered(GameEngine.graphics, labels[1],
                bottomX, screenHeight - 40 - 20, 3);
		// The bottom 50 px are blacked out under the soft-key label.
		GameEngine.graphics.setColor(0);
		GameEngine.graphics.fillRect(0, screenHeight - 50, screenWidth, 50);
		showSoftKeysSticky(lookupString(menuTextGroup, 2), "", false);
		// Level type 4 stays in place and switches to gameMode 2 instead of changing screen, so
		// dialogSprite must exist there.
		if (hasEnabledFlag(131072)) {
			if (levelTypes[GameEngine.levelIndex] != 4) {
                GameEngine.backgroundShade = 40;
				setGameState(8);
			} else {
                GameEngine.backgroundShade = 0;
                GameEngine.gameMode = 2;
                dialogSprite.chooseAction();
				resetInput();
			}
		}
	}

	public static void clearButtons() {
		GameEngine.buttons.removeAllElements();
	}

	public static void clearOverlayAreas() {
		GameEngine.overlayAreas.removeAllElements();
	}

	/**
	 * Reading consumes the area, so a second call returns -1 until a new press is stored.
	 */
	public static int takeTouchedKind() {
		int result = -1;
		if (GameEngine.touchedButton != null) {
			result = GameEngine.touchedButton.kind;
			GameEngine.touchedButton = null;
		}
		return result;
	}

	/**
	 * Reading consumes the area, so a second call returns -1 until a new press is stored.
	 */
	public static int takeReleasedOverlayKind() {
		int result = -1;
		if (GameEngine.releasedOverlay != null) {
			result = GameEngine.releasedOverlay.kind;
			GameEngine.releasedOverlay = null;
		}
		return result;
	}

	public static void processPendingAction() {
		if ((touchDown || dragged) && GameEngine.pressedOverlay != null)
			addFlags(GameEngine.pressedOverlay.kind);
		if (touchReleased && GameEngine.releasedOverlayKind != -1) {
			GameEngine.go = true;
			if (GameEngine.releasedOverlayKind == 99) {
				addFlags(-6);
			} else if (GameEngine.releasedOverlayKind == 100) {
				addFlags(4);
			}
		}
	}

	public static void handleSoftKey() {
		try {
			if ((touchDown || dragged)
					&& GameEngine.activeButton != null) {
				// Codes 501-503 are never stored as selectedIndex. After a touch release they map to flags
				// 50, 56 and 53.
				if (GameEngine.activeButton.kind != 501
						&& GameEngine.activeButton.kind != 502
						&& GameEngine.activeButton.kind != 503) {
                    GameEngine.selectedIndex = GameEngine.activeButton.kind;
				}
				if (GameEngine.editMode == 4 || GameEngine.editMode == 8)
                    GameEngine.pendingAction = 23;
			} else {
				if (touchReleased && GameEngine.touchedKind != -1)
					if (GameEngine.touchedKind == 501 || GameEngine.touchedKind == 502
							|| GameEngine.touchedKind == 503) {
						if (GameEngine.touchedKind == 501) {
							addFlags(50);
						} else if (GameEngine.touchedKind == 502) {
							addFlags(56);
						} else if (GameEngine.touchedKind == 503) {
							addFlags(53);
						}
					} else if (GameEngine.selectedIndex != GameEngine.touchedKind)
                        GameEngine.selectedIndex = GameEngine.touchedKind;
					else
						addFlags(53);
			}
		} catch (Exception ex) {
		}
	}

	public static void handleNumericKey() {
		// Only touched kinds 0-3 do anything here. Other values are ignored.
		if (touchReleased && GameEngine.touchedKind != -1)
			if (GameEngine.touchedKind == 0)
				addFlags(52);
			else if (GameEngine.touchedKind == 1)
				addFlags(54);
			else if (GameEngine.touchedKind == 2)
				addFlags(50);
			else if (GameEngine.touchedKind == 3)
				addFlags(56);
	}

	public static void handleDirectionKey() {
		if (touchReleased && GameEngine.touchedKind != -1)
			if (GameEngine.touchedKind == 0)
				addFlags(52);
			else if (GameEngine.touchedKind == 1)
				addFlags(54);
	}

	private static void placeholderUpdate() {
	}

	private static void loadGameData() throws IOException {
		// The cache has 53 slots, so every getTypeSprite index used here (17, 26) must stay below
		// 53.
		GameEngine.typeSprites = new Animator[53];
		loadTitleFonts();
		loadSounds();
		DeviceInfo.init(GameActivity.instance, GameActivity.gameLoop, screenWidth, screenHeight);
		new StringBuffer().append("   ---------->>>IGP: ").append(DeviceInfo.isIgp()).toString();
		// Without IGP support, entry 28 is removed from both menus
		if (!DeviceInfo.isIgp()) {
			// Only the first 28 is skipped by shifting every later entry down one. For example,
			// {1, 3, 34, 28, 5, 4, 6, 7} becomes {1, 3, 34, 5, 4, 6, 7}. If 28 is absent, the copy
			// simply drops the last entry.
			int[] levels = new int[GameEngine.menuItemIds[0].length - 1];
			int offset = 0;
			for (int i = 0; i < GameEngine.menuItemIds[0].length - 1; i++) {
				if (GameEngine.menuItemIds[0][i] == 28)
					offset = 1;
				levels[i] = GameEngine.menuItemIds[0][i + offset];
			}
			GameEngine.menuItemIds[0] = levels;
			levels = new int[GameEngine.menuItemIds[3].length - 1];
			offset = 0;
			for (int i = 0; i < GameEngine.menuItemIds[3].length - 1; i++) {
				if (GameEngine.menuItemIds[3][i] == 28)
					offset = 1;
				levels[i] = GameEngine.menuItemIds[3][i + offset];
			}
			GameEngine.menuItemIds[3] = levels;
		}
		// The comparison trims and lowercases the value, so " TRUE " counts. When the property is
		// absent, Actor.censored is left as it was.
		String censoredText = GameActivity.instance.getResourceString("GL-Censored");
		if (censoredText != null) {
			Actor.censored = censoredText.trim().toLowerCase().compareTo("true") == 0;
		}
		// The first screen is set only after fonts, sounds, device info and menus are ready.
		setGameState(1);
	}

	/**
	 * Every sprite here draws from hudSprite, so hudSprite must be loaded first.
	 */
	private static void createSprites() {
		GameEngine.activeTile = null;
		GameEngine.activeTile = new Creature();
		GameEngine.activeTile.animator = GameEngine.hudSprite;
		GameEngine.activeTile.setState(7);
		GameEngine.activeTile.posX = 0;
		GameEngine.activeTile.posY = 0;
		GameEngine.logoSprite = null;
		GameEngine.logoSprite = new Creature();
		GameEngine.logoSprite.animator = GameEngine.hudSprite;
		GameEngine.logoSprite.setState(8);
		GameEngine.logoSprite.posX = logoSpriteX;
		GameEngine.logoSprite.posY = logoSpriteY;
		GameEngine.toggleSprite = null;
		GameEngine.toggleSprite = new Creature();
		GameEngine.toggleSprite.animator = GameEngine.hudSprite;
		GameEngine.toggleSprite.setState(14);
		GameEngine.toggleSprite.posX = toggleSpriteX + 100;
		GameEngine.toggleSprite.posY = bottom15I;
		// Outside altMode the toggle is anchored to the screen bottom rather than bottom15I.
		if (!altMode)
            GameEngine.toggleSprite.posY = screenHeight - 42 - 195;
		GameEngine.backSprite = null;
		GameEngine.backSprite = new Creature();
		GameEngine.backSprite.animator = GameEngine.hudSprite;
		GameEngine.backSprite.setState(13);
		GameEngine.backSprite.posX = backSpriteX;
		GameEngine.backSprite.posY = backSpriteY;
		if (!altMode)
            GameEngine.backSprite.posY = screenHeight - 61 - 195;
		createDialogSprite();
		// Clearing these makes paintProgressBar build them again on next use.
		GameEngine.bonusTile = null;
		GameEngine.bonusPopup = null;
	}

	private static void paintHud() {
		// Any positive bonusCount (the runner level's finish) hides the whole HUD for the frame.
		if (GameEngine.bonusCount >= 1)
			return;
        GameEngine.graphics.setClip(0, 0, screenWidth, screenHeight);
        int animOffset = 0;
        boolean renderCursor;
        if (GameEngine.switchTimer > 0) {
            if (!areasQueued
                    || GameEngine.switchTimer == 33) {
                clearButtons();
                addTouchArea(0, 0, screenWidth, screenHeight, 808);
                GameEngine.lastState = GameEngine.gameState;
            }
            if (GameEngine.switchTimer == 33) {
                GameEngine.gameFinished = true;
                GameEngine.bannerX = bannerStartX;
            }
            // The timer counts down from 33 but holds at 7, so the banner waits there until the
            // confirm check below sets it to 6. From 6 it runs down to 0.
            if (GameEngine.switchTimer != 7)
                GameEngine.switchTimer--;
            if (Actor.companionLeads) {
                GameEngine.logoSprite.setState(9);
                // Between timers 33 and 8 the toggle moves 4 px per frame, 104 px over the 26
                // frames.
                if (GameEngine.switchTimer > 7)
                    GameEngine.toggleSprite.posX -= 4;
            } else {
                GameEngine.logoSprite.setState(8);
                if (GameEngine.switchTimer > 7)
                    GameEngine.toggleSprite.posX += 4;
            }
			int panDY;
			// The panel is placed 160 px above whichever actor is active, in screen coordinates.
			// Anything above 15 is snapped to halfHeightOffset.
			if (Actor.companionLeads)
                panDY = cursorActor.posY;
			else
				panDY = player.posY;
            panDY -= 160;
            panDY = panDY - GameEngine.cameraY;
			if (panDY < 15)
                panDY = halfHeightOffset;
            drawPanel(0, panDY, screenWidth, 60);
			if (GameEngine.switchTimer > 26 || GameEngine.switchTimer < 7)
                GameEngine.bannerX -= 30;
            GameEngine.titleFont.drawString(
                    GameEngine.graphics,
                    lookupString(
                            menuTextGroup,
                            Actor.companionLeads ? 77 : 78),
                    GameEngine.bannerX, panDY + 23, 17);
            if (GameEngine.switchTimer <= 26 && GameEngine.switchTimer >= 7
                    && GameEngine.frameCount % 10 < 5)
                GameEngine.titleFont.drawStringAligned(GameEngine.graphics,
                        lookupString(menuTextGroup, 39), screenWidth / 2,
                        220, screenWidth, 17);
            if (GameEngine.switchTimer == 20) {
                if (Actor.companionLeads)
                    GameEngine.activeTile.setState(12);
                else
                    GameEngine.activeTile.setState(7);
            }
            // The HUD offset rises and falls around timer 20: at 30 it is -15, at 21 it is -60, at
            // 20 it is -65, at 8 it is -5, and from 7 down it is 0.
            if (GameEngine.switchTimer > 20)
                animOffset = (GameEngine.switchTimer - 33) * 5;
            else if (GameEngine.switchTimer > 7)
                animOffset = (GameEngine.switchTimer - 7) * -5;
			// Confirming is accepted only while the timer is between 7 and 27. Setting it to 6
			// lets the countdown finish, and the banner slides out at 30 px per frame.
			if (GameEngine.switchTimer < 28
                    && GameEngine.switchTimer > 6
                    && (hasEnabledFlag(65568) || touchReleased
                    && GameEngine.touchedKind == 808)) {
                touchReleased = false;
                GameEngine.gameFinished = false;
                areasQueued = false;
                GameEngine.switchTimer = 6;
				if (Actor.companionLeads)
                    GameEngine.activeTile.setState(12);
				else
                    GameEngine.activeTile.setState(7);
			}
            // The shown bar flips at timer 20, the same frame the active tile changes state.
            renderCursor = !Actor.companionLeads;
            if (!(GameEngine.switchTimer >= 20))
                renderCursor = !renderCursor;
        } else {
            renderCursor = Actor.companionLeads;
			if (Actor.companionLeads) {
                GameEngine.toggleSprite.posX = toggleSpriteX;
                GameEngine.toggleSprite.posY = bottom15I;
				if (!altMode)
                    GameEngine.toggleSprite.posY = screenHeight - 42 - 195;
			} else {
                GameEngine.toggleSprite.posX = toggleSpriteX + 100;
                GameEngine.toggleSprite.posY = bottom15I;
				if (!altMode)
                    GameEngine.toggleSprite.posY = screenHeight - 42 - 195;
			}
		}
        GameEngine.activeTile.posY += animOffset;
        GameEngine.activeTile.draw(0, 0);
        GameEngine.activeTile.updateFrameTimer();
        GameEngine.activeTile.posY -= animOffset;
        GameEngine.toggleSprite.draw(0, 0);
        GameEngine.toggleSprite.updateFrameTimer();
		if (renderCursor) {
			GameEngine.graphics.setColor(15289387);
			// The cursor bar scales by 71/150, so 150 health gives 71 px.
			GameEngine.graphics.fillRect(45, animOffset + 20,
                    cursorActor.health * 71 / 150, 1);
			GameEngine.graphics.setColor(16751710);
			GameEngine.graphics.fillRect(45, animOffset + 20 + 1,
                    cursorActor.health * 71 / 150, 1);
			GameEngine.graphics.setColor(9188641);
			GameEngine.graphics.fillRect(45, animOffset + 20 + 2,
                    cursorActor.health * 71 / 150, 1);
			GameEngine.graphics.setColor(14896935);
			GameEngine.graphics.fillRect(45, animOffset + 20 + 3,
                    cursorActor.health * 71 / 150, 1);
		} else {
            // The extra frame appears only after a raise above the base 52. Its x uses the larger
            // of maxHealth - drainPending and maxHealth - 12, scaled by 141/100.
            if (GameEngine.maxHealth > 52)
                GameEngine.hudSprite.drawFrameStack(GameEngine.graphics, 12,
                        (GameEngine.maxHealth - GameEngine.drainPending > GameEngine.maxHealth - 12
                                ? GameEngine.maxHealth - GameEngine.drainPending
                                : GameEngine.maxHealth - 12) * 141 / 100 + 25,
                        animOffset + 15, 0, 0, 0);
            GameEngine.graphics.setColor(16744576);
            // Bars scale health by 141/100, so 52 health gives 73 px.
            GameEngine.graphics.fillRect(48, animOffset + 21,
                    (player.health + player.hitStun) * 141 / 100, 4);
			// A pending drain takes priority over pending damage. Each one shrinks by one unit per
			// frame drawn.
			if (GameEngine.drainPending > 0) {
				GameEngine.graphics.setColor(15289387);
				GameEngine.graphics.fillRect(48, animOffset + 21,
                        (GameEngine.maxHealth - GameEngine.drainPending) * 141 / 100, 1);
				GameEngine.graphics.setColor(16751710);
				GameEngine.graphics.fillRect(48, animOffset + 21 + 1,
                        (GameEngine.maxHealth - GameEngine.drainPending) * 141 / 100, 1);
				GameEngine.graphics.setColor(9188641);
				GameEngine.graphics.fillRect(48, animOffset + 21 + 2,
                        (GameEngine.maxHealth - GameEngine.drainPending) * 141 / 100, 1);
				GameEngine.graphics.setColor(14896935);
				GameEngine.graphics.fillRect(48, animOffset + 21 + 3,
                        (GameEngine.maxHealth - GameEngine.drainPending) * 141 / 100, 1);
                GameEngine.drainPending--;
            } else if (GameEngine.damagePending > 0) {
                GameEngine.graphics.setColor(15289387);
                GameEngine.graphics.fillRect(48, animOffset + 21,
                        (player.health - GameEngine.damagePending) * 141 / 100, 1);
                GameEngine.graphics.setColor(16751710);
                GameEngine.graphics.fillRect(48, animOffset + 21 + 1,
                        (player.health - GameEngine.damagePending) * 141 / 100, 1);
                GameEngine.graphics.setColor(9188641);
                GameEngine.graphics.fillRect(48, animOffset + 21 + 2,
                        (player.health - GameEngine.damagePending) * 141 / 100, 1);
                GameEngine.graphics.setColor(14896935);
                GameEngine.graphics.fillRect(48, animOffset + 21 + 3,
                        (player.health - GameEngine.damagePending) * 141 / 100, 1);
                GameEngine.damagePending--;
            } else {
                GameEngine.graphics.setColor(15289387);
                GameEngine.graphics.fillRect(48, animOffset + 21,
                        player.health * 141 / 100, 1);
                GameEngine.graphics.setColor(16751710);
                GameEngine.graphics.fillRect(48, animOffset + 21 + 1,
                        player.health * 141 / 100, 1);
                GameEngine.graphics.setColor(9188641);
                GameEngine.graphics.fillRect(48, animOffset + 21 + 2,
                        player.health * 141 / 100, 1);
                GameEngine.graphics.setColor(14896935);
                GameEngine.graphics.fillRect(48, animOffset + 21 + 3,
                        player.health * 141 / 100, 1);
			}
		}
		paintProgressBar();
		if (gameState == 8) {
			if (!altMode) {
				if (gameState == 8
						&& (!isScriptRunning() || !cutscenePlaying)
						&& (gameState != 21 || screenState != 2)
						&& !GameEngine.gameFinished) {
					// Touch areas, including the 80x50 pause area with code 808, are added only
					// once per state.
					if (!areasQueued) {
						for (int i = 0; i < GameEngine.buttonLayout.length; i++) {
							addTouchArea(
                                    GameEngine.buttonLayout[i][0],
                                    GameEngine.buttonLayout[i][1],
                                    GameEngine.buttonLayout[i][2],
                                    GameEngine.buttonLayout[i][3],
                                    GameEngine.buttonLayout[i][4]);
						}
						addOverlay(MENU_TOUCH_X, 0, 80, 50, 808);
						lastState = gameState;
						areasQueued = true;
					}
                    if (GameEngine.activeButton != null)
                        GameEngine.lastButtonCode = GameEngine.activeButton.kind;
                    if (GameEngine.grdImage != null)
                        GameEngine.graphics.drawImage(GameEngine.grdImage, GameEngine.leftPadX,
                                250, 0);
                    if (GameEngine.actPadImage != null)
                        GameEngine.graphics.drawImage(GameEngine.actPadImage,
                                GameEngine.actionPadX, 210, 0);
                    if (GameEngine.backImage != null)
                        GameEngine.graphics.drawImage(GameEngine.backImage, 20, 185, 0);
                    // Highlight the touch control that is currently pressed
                    if (GameEngine.lastButtonCode != -1)
						for (int i = 0; i < GameEngine.buttonLayout.length; i++) {
							// The last two entries are not highlighted as d-pad sub-frames. Code
							// 1305 is also forwarded to the game loop as a press followed by a
							// release.
							if (i < GameEngine.buttonLayout.length - 2
									&& GameEngine.lastButtonCode == GameEngine.buttonLayout[i][4])
                                GameEngine.touchPadSprite.drawFrameStack(GameEngine.graphics, i, 20, 185, 0,
                                        0, 0);
							else if (GameEngine.lastButtonCode == 1305) {
								GameActivity.gameLoop.onKeyPressed(1305);
								GameActivity.gameLoop.onKeyReleased(1305);
                                GameEngine.graphics.drawImage(GameEngine.actPadPressedImage, GameEngine.actionPadX
                                        - 8, 205, 0);
							} else if (GameEngine.lastButtonCode == 1300)
                                GameEngine.graphics.drawImage(GameEngine.grdPressedImage,
                                        GameEngine.leftPadX, 250, 0);
						}

					// Frame 49 is the pressed pause icon and 48 the normal one.
					if ((touchDown || dragged) && GameEngine.pressedOverlay != null
							&& GameEngine.pressedOverlay.kind == 808)
                        GameEngine.hudSprite
                                .drawFrameStack(GameEngine.graphics,
                                        49, MENU_TOUCH_X + 15,
                                        15, 0, 0, 0);
					else
                        GameEngine.hudSprite
                                .drawFrameStack(GameEngine.graphics,
                                        48, MENU_TOUCH_X + 15,
                                        15, 0, 0, 0);
                    // Clearing the code means a highlight lasts a single frame unless the press is
                    // seen again.
                    if (GameEngine.lastButtonCode != -1)
                        GameEngine.lastButtonCode = -1;
				}
			} else if (gameState == 8
					&& (!isScriptRunning() || !cutscenePlaying)
					&& (gameState != 21 || screenState != 2)
					&& !GameEngine.gameFinished) {
				// the touch grid around the player's place on the screen
				updateInputOverlay(player.posX - viewX, player.posY - cameraY);
				if (!areasQueued) {
					addOverlay(MENU_TOUCH_X, 0, 80, 50, 808);
					lastState = gameState;
					areasQueued = true;
				}
				if ((touchDown || dragged) && GameEngine.pressedOverlay != null
						&& GameEngine.pressedOverlay.kind == 808)
                    GameEngine.hudSprite.drawFrameStack(GameEngine.graphics, 49,
                            MENU_TOUCH_X + 15, 15,
                            0, 0, 0);
				else
                    GameEngine.hudSprite.drawFrameStack(GameEngine.graphics, 48,
                            MENU_TOUCH_X + 15, 15,
                            0, 0, 0);
			}
		}
		// The timer value is drawn unless hudMode is 2.
		if (hudMode != 2) {
            GameEngine.graphics.setClip(0, 0, screenWidth, screenHeight);
			GameEngine.titleFont.drawString(GameEngine.graphics,
                    String.valueOf(timers[3]),
                    85, animOffset + 25, 20);
		}
		if (GameEngine.levelTypes[GameEngine.levelIndex] == 4)
			if (GameEngine.dialogSprite == null) {
				if (!altMode)
                    GameEngine.backSprite.posY = screenHeight - 61 - 195;
				else
                    GameEngine.backSprite.posY = backSpriteY;
                GameEngine.backSprite.draw(0, 0);
                GameEngine.backSprite.updateFrameTimer();
			}
	}

	private static void createDialogSprite() {
        GameEngine.progressBarSprite = new Creature();
        GameEngine.progressBarSprite.animator = getTypeSprite(26);
	}

	private static void updateDialogSprite() {
        // The position is in world coordinates, so adding the camera offset keeps the sprite at
        // screen centre.
        GameEngine.progressBarSprite.posX = screenWidth / 2 + GameEngine.cameraX;
        GameEngine.progressBarSprite.posY = screenHeight / 2 + GameEngine.cameraY;
        GameEngine.progressBarSprite.update();
        // Animation states chain on completion. States 0-2 go to progressStage + 6 and advance the
        // stage. States 6-8 go to progressStage + 3, and states 3-5 then leave to screen 8. For
        // example, state 0 at stage 0 leads to 6, then 4, then screen 8.
        switch (GameEngine.progressBarSprite.state) {
		case 0:
		case 1:
		case 2:
			if (GameEngine.progressBarSprite.resetFrameIfDone()) {
                GameEngine.progressBarSprite.setState(GameEngine.progressStage + 6);
                GameEngine.progressStage++;
			}
			break;

		case 3:
		case 4:
		case 5:
			if (GameEngine.progressBarSprite.resetFrameIfDone())
				setGameState(8);
			break;

		case 6:
		case 7:
		case 8:
			if (GameEngine.progressBarSprite.resetFrameIfDone())
				if (GameEngine.progressStage == 3) {
					// Raise the maximum health and let the bar fill up to it
					GameEngine.maxHealth += 12;
                    GameEngine.drainPending = GameEngine.maxHealth
                            - player.health;
                    GameEngine.progressStage = 88;
				} else if (GameEngine.progressStage == 88) {
					GameEngine.graphics.setColor(16305415);
                    GameEngine.graphics.fillRect(
                            GameEngine.progressBarSprite.bounds[0] - GameEngine.cameraX,
                            GameEngine.progressBarSprite.bounds[1] - GameEngine.cameraY,
                            (GameEngine.maxHealth - GameEngine.drainPending)
                                    * 141 / 100 + 46, 23);
					GameEngine.graphics.setColor(15963916);
                    GameEngine.graphics.fillRect(
                            GameEngine.progressBarSprite.bounds[0] - 1 - GameEngine.cameraX,
                            GameEngine.progressBarSprite.bounds[1] - GameEngine.cameraY,
                            (GameEngine.maxHealth - GameEngine.drainPending)
                                    * 141 / 100 + 45, 23);
                    GameEngine.graphics.fillRect(
                            GameEngine.progressBarSprite.bounds[0] + 1 - GameEngine.cameraX,
                            GameEngine.progressBarSprite.bounds[1] - GameEngine.cameraY,
                            (GameEngine.maxHealth - GameEngine.drainPending)
                                    * 141 / 100 + 47, 23);
					if (GameEngine.drainPending <= 0) {
						player.health = GameEngine.maxHealth;
                        GameEngine.progressStage = 0;
					}
				} else {
                    GameEngine.progressBarSprite.setState(GameEngine.progressStage + 3);
				}
			break;

		default:
			break;
		}
	}

	private static void paintProgressBar() {
		// Drawn only for type 4 levels while no dialog sprite exists.
		if (GameEngine.levelTypes[GameEngine.levelIndex] != 4
				|| GameEngine.dialogSprite != null) {
		} else {
			// altMode forces the bar to 100, which fills the 101-wide outline. Otherwise it starts
			// at 50.
			if (altMode)
                GameEngine.bonusBarWidth = 100;
            if (GameEngine.bonusTile == null) {
                GameEngine.bonusTile = new Creature();
                GameEngine.bonusTile.animator = GameEngine.hudSprite;
                GameEngine.bonusTile.setState(0);
                GameEngine.bonusTile.posX = 32;
                GameEngine.bonusTile.posY = 75;
                GameEngine.bonusBarWidth = 50;
			}
            if (GameEngine.bonusPopup == null) {
                GameEngine.bonusPopup = new Creature();
                GameEngine.bonusPopup.animator = getTypeSprite(17);
                GameEngine.bonusPopup.setState(3);
			}
            GameEngine.graphics.setClip(0, 0, screenWidth,
                    screenHeight);
            GameEngine.bonusTile.draw(0, 0);
            GameEngine.bonusTile.updateFrameTimer();
            GameEngine.graphics.setColor(16711680);
            GameEngine.graphics.fillRect(35, 71, GameEngine.bonusBarWidth, 3);
            GameEngine.graphics.setColor(16777215);
            GameEngine.graphics.drawRect(34, 70, 101, 4);
            GameEngine.bonusPopup.draw(0, 0);
            GameEngine.bonusPopup.updateFrameTimer();
            GameEngine.popupTimer++;
            // After six frames the popup is moved off screen
            if (GameEngine.popupTimer >= 6)
                GameEngine.bonusPopup.posY = screenWidth * 2;
		}
	}

	private static void placeholderInit() {

	}
    public static Creature selectedCreature;
    public static int viewOverrideX;
    public static int viewOverrideY;
    public static int spawnCount;
    static Animator activeSprite = null;
    public static int panelOffsetX = 36;
    public static int panelOffsetY = 24;
    public static Creature[] enemies = new Creature[GameEngine.maxItems];
    static int firstSlot = 4;
    static int slotEnd = 13;
    /**
     * Holds one 24-line band of screenWidth pixels for drawGradientFill.
     */
    static int[] lineBuffer = new int[Layout.screenWidth * 24];
    static BitmapImage overlayImage = null;

    private static void initMapBuffer() {
        // The image is created once and reused across levels. Only the graphics context is
        // recreated when it was dropped.
        if (mapImage == null) {
            new StringBuffer().append("*****MAPBUFF_WIDTH: ").append(cacheWidth)
                    .append("   MAPBUFF_HEIGHT: ").append(cacheHeight)
                    .append(":::::MAPBUFF_TWIDTH: ").append(24)
                    .append("   MAPBUFF_THEIGHT: ").append(24).toString();
            mapImage = BitmapImage.create(cacheWidth, cacheHeight);
            mapBufferTiles = new int[24][24];
        }
        if (mapCanvas == null)
            mapCanvas = mapImage.getGraphics();
        mapBufferReady = true;
    }

    public static void clearEnemies() {
        for (int i = 0; i < scriptActorCount; i++)
            enemies[i] = null;
        scriptActorCount = 0;
    }

    public static void clearObjects() {
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null) {
                objects[i].clearResources();
                objects[i] = null;
            }
        }
        objectCount = 0;
        freeSlotCount = 0;
        player = null;
        cursorActor = null;
        cameraAnchor = null;
        restoreUndo();
    }

    private static void loadTitleFonts() throws IOException {
        openPack("/1");
        titleFont = loadRecord(0);
        titleFont.setLetterSpacing(-3);
        // Each frame's width times height must stay within 2000 pixels, or the pixel loop writes
        // past these buffers.
        int[] swappedPixels = new int[2000];
        int[] greyPixels = new int[2000];
        titleFont.paletteCache = new BitmapImage[3][titleFont.frameCount];
        for (int i = 0; i < titleFont.frameCount; i++) {
            short width = titleFont.frameWidths[i];
            short height = titleFont.frameHeights[i];
            int[] pixels = titleFont.decodePixels(i, 0);
            for (int j = 0; j < width * height; j++) {
                // The blue channel encodes inverted alpha; rebuild an ARGB pixel
                // plus a channel-swapped variant and a grey variant.
                int storedRed = (pixels[j] >> 16) & 0xFF;
                int storedGreen = (pixels[j] >> 8) & 0xFF;
                int storedBlue = pixels[j] & 0xFF;
                int alpha = 255 - storedBlue;
                // The blue channel stores inverted alpha, and each colour is un-blended from it.
                // With blue 0, alpha is 255 and red becomes 255 - storedRed, so a stored red of 40 gives
                // 215.
                int red = 255 - (storedRed + alpha - 255) * 255 / alpha;
                int green = 255 - (storedGreen + alpha - 255) * 255 / alpha;
                int blue = 255 - (storedBlue + alpha - 255) * 255 / alpha;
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
                pixels[j] = alpha << 24 | red << 16 | green << 8 | blue;
                // The second variant swaps red and blue and scales green below 208 down to three
                // quarters, so green 200 becomes 150. Green 208 and above stays as it is.
                swappedPixels[j] = (green < 208 ? (green * 3) >> 2 : green) << 8 | (alpha << 24 | blue << 16) | red;
                int grey = (red + green + blue) / 3;
                greyPixels[j] = grey | (alpha << 24 | grey << 16 | grey << 8);
            }
            titleFont.paletteCache[0][i] = BitmapImage.createFromPixels(pixels, width,
                    height, true);
            titleFont.paletteCache[1][i] = BitmapImage.createFromPixels(swappedPixels, width,
                    height, true);
            titleFont.paletteCache[2][i] = BitmapImage.createFromPixels(greyPixels, width,
                    height, true);
        }
        textFont = loadRecord(1);
        textFont.buildPalette(0, 0, -1, -1);
        textFont.buildPalette(1, 0, -1, -1);
        // Both palettes are built before the decoded pixels are released.
        textFont.releasePixels();
        textFont.setLetterSpacing(-1);
        titleFont.setPoolSlot(2);
        Animator.initPageCache(2, 30);
        // Closes the pack opened at the start, since both font records have been read.
        closePack();
    }

    private static void buildTypeFlags() {
        for (int i = 0; i < 53; i++)
            typeFlags[i] = 0;

        short[] record = new short[20];
        for (int i = 0; i < mapData.length;) {
            // The record layout matches the one loadLevel reads, with at most 20 shorts per
            // record. The first short is the type, and types that are out of range or mapped to -1
            // are skipped.
            int shortCount = mapData[i++];
            for (int j = 0; j < shortCount; j++)
                record[j] = (short) ((mapData[i++] & 0xFF) + (mapData[i++] << 8));

            if (record[0] >= Actor.stateMap.length
                    || Actor.stateMap[record[0]] == -1) {
                continue;
            }
            typeFlags[Actor.stateMap[record[0]]] = 1;
        }
        // The hit splash (kind 75, Actor.spawnFloater) comes from every fight, not from a record.
        typeFlags[49] = 1;
    }

    private static void resetGame() {
        loadPending = false;
        Actor.releaseSpritePool();
        clearObjects();
        mapData = null;
        selectedCreature = null;
        tileGrid = null;
        Creature.resetGlobals();
        clearScriptData();
        unloadHud();
        clearPalettes();
        flashTimer = 0;
        shakeStrength = 0;
        Actor.opponent = null;
        spawnCount = 0;
        cameraAnchor = null;
        viewOverrideY = 0;
        viewOverrideX = 0;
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
        releaseParticles();
        overlayImage = null;
        layerRenderers[0] = null;
        layerRenderers[1] = null;
        layerRenderers[2] = null;
        if (activeTile != null) {
            activeTile.linkedSprite = null;
            activeTile = null;
        }
        // typeSprites must have at least 53 entries, matching typeFlags.
        for (int i = 0; i < 53; i++) {
            if (typeSprites[i] != null)
                typeSprites[i] = null;
        }
        cameraVelX = 0;
        cameraVelY = 0;
        for (int i = 0; i < maxItems; i++) {
            if (drawList[i] != null) {
                drawList[i].linkedSprite = null;
                drawList[i] = null;
            }
        }
        // Clears slots firstSlot up to but not including slotEnd, 4 to 12 by default.
        for (int i = firstSlot; i < slotEnd; i++)
            clearSlot(i);

        if (cameraFocus != null)
            cameraFocus.linkedSprite = null;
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
        if (roadItems != null) {
            for (int i = 0; i < roadItems.length; i++)
                roadItems[i] = null;
            roadItems = null;
        }
        Actor.attackActive = false;
        switchTimer = 0;
        bonusCount = 0;
        cameraIdle = 0;
        companionActor = null;
        Actor.sorcererPhase = -1;
        gameRoot = null;
    }

    static void resetPlayer() {
        if (gameMode == 2)
            maxHealth = 88;
        else
            maxHealth = (byte) ((coinsCollected / 3) * 12 + 52);

        progressStage = coinsCollected % 3;
        // Requires player to be set, which loadLevel does before startLevel and the last loading
        // step (87) call this.
        player.health = maxHealth;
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
        openPack("/16");
        seekEntry(0);
        angleTable = new int[256];
        for (int i = 0; i < 256; i++)
            angleTable[i] = readStreamInt();

        closePack();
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
        for (int j = 0; j < i + 1; j++)
            entryOffsets[j] = readStreamInt();
    }

    static void closePack() throws IOException {
        if (packStream != null) {
            packStream.close();
            packStream = null;
        }
        streamPosition = 0;
    }

    static int readStreamByte() throws IOException {
        int read = packStream.read();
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
                short levelTotal = readShort(saveData, 143 + i * 2);
                if (levelTotal == 0 || (readShort(saveData, 161 + i * 2) < levelTotal
                        && readShort(saveData, 179 + i * 2) < levelTotal
                        && readShort(saveData, 197 + i * 2) < levelTotal))
                    return false;
            }
            return true;
        }
        return true;
    }

    public static void resetScriptGroups() {
        layerReady = false;
        layerIndex = -1;
        if (groupFrames != null) {
            for (int i = 0; i < groupFrames.length; i++)
                groupFrames[i] = -1;
        }
        if (groupKeys != null) {
            for (int i = 0; i < groupKeys.length; i++) {
                // scriptData and scriptPositions need at least as many entries as groupKeys.
                byte[][] scripts = scriptData[i];
                for (int j = 0; j < scripts.length; j++) {
                    byte[] script = scripts[j];
                    int[] positions = scriptPositions[i];
                    // The last two bytes of each script hold its little-endian restart offset.
                    int lo = script[script.length - 2] & 0xff;
                    int hi = (script[script.length - 1] & 0xff) << 8;
                    positions[j] = hi + lo;
                }
            }
        }
    }

    public static void clearScriptData() {
        scriptData = null;
        groupKeys = null;
        groupFrames = null;
        scriptPositions = null;
    }

    public static boolean isScriptRunning() {
        if (layerReady) {
            // Every false result also clears cutscenePlaying, while a true result leaves it unchanged.
            return cutscenePlaying = false;
        }
        if (groupFrames != null) {
            for (int i = 0; i < groupFrames.length; i++) {
                if (groupFrames[i] >= 0) {
                    return true;
                }
            }
        }
        return cutscenePlaying = false;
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

    static void drawGradientFill(Graphics canvas, int x, int y, int w, int h,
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
                    for (int col = 0; col < Layout.screenWidth; col++)
                        lineBuffer[Layout.screenWidth * line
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
                            for (int col = 0; col < Layout.screenWidth; col++) {
                                int alpha = topA - (topA - botA) * col / w;
                                int red = topR - (topR - botR) * col / w;
                                int green = topG - (topG - botG) * col / w;
                                int blue = topB - (topB - botB) * col / w;
                                lineBuffer[Layout.screenWidth * line + col] = (alpha & 0xff) << 24
                                        | (red & 0xff) << 16
                                        | (green & 0xff) << 8
                                        | (blue & 0xff);
                            }
                        } else {
                            System.arraycopy(lineBuffer, 0, lineBuffer,
                                    Layout.screenWidth * line, Layout.screenWidth);
                        }
                    } else
                        break;
                }
            }
            // A full 24-line band is always drawn. The clip set above trims anything past y + h
            // and past x + w.
            canvas.drawRGB(lineBuffer, 0, Layout.screenWidth,
                    x, rowY, Layout.screenWidth, 24, true);
        }
        // The clip is restored to the whole screen, not to whatever clip the caller had before.
        canvas.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
    }

    private static void loadLevel(boolean resume) {
        Actor.pauseCounter = 0;
        // Modes 1 and 2 always start with no coins and gems set to 255. Otherwise the values come
        // from the resume buffer when one is flagged, or from the save slot. Gem entries take 9
        // bytes per slot, one per level.
        if (gameMode == 1 || gameMode == 2) {
            coinsCollected = 0;
            gemsCollected = 255;
        } else if (!resume || readShort(Actor.saveBuffer, 0) == 0) {
            coinsCollected = readByte(saveData, 14 + activeIndex);
            gemsCollected = readByte(saveData, 17 + levelIndex + (activeIndex * 9));
        } else {
            coinsCollected = readByte(Actor.saveBuffer, 16);
            gemsCollected = readByte(Actor.saveBuffer, 17);
        }
        Creature.activeActors = null;
        short[] record = new short[20];
        Creature.resetGlobals();
        if (!resume) {
            for (int i = 0; i < maxItems; i++)
                itemFlags[i] = 0;
        }
        Actor.energyTotal = 0;
        Creature.initTable(50);
        int objIndex = 0;
        int pos = 0;
        // Each record: a count byte followed by that many little-endian shorts.
        while (pos < mapData.length) {
            byte shortCount = mapData[pos++];
            // A marker needs two bytes, so the check only runs while at least two remain.
            if (pos < mapData.length - 1) {
                short marker = (short) ((mapData[pos] & 0xff) + (mapData[pos + 1] << 8));
                if (marker == 77) {
                    Creature.loadPoints(mapData, pos + 2, shortCount);
                    // The skip is 2 + (n - 1) * 2 = 2n bytes, the same as the other markers. For a
                    // count of 3 that is 6 bytes.
                    pos += 2 + ((shortCount - 1) << 1);
                    continue;
                }
                if (marker == 70) {
                    pos += shortCount << 1;
                    continue;
                }
                if (marker == 28) {
                    pos += shortCount << 1;
                    continue;
                }
                if (marker == 80) {
                    pos += shortCount << 1;
                    continue;
                }
                if (marker == 64) {
                    pos += shortCount << 1;
                    continue;
                }
                if (marker == 62) {
                    pos += shortCount << 1;
                    continue;
                }
            }
            int i = 0;
            while (i < shortCount) {
                record[i] = (short) ((mapData[pos++] & 0xFF)
                        + (mapData[pos++] << 8));
                i++;
            }
            short type = record[0];
            // Type 0 records are filtered by record[4]. Mode 2 keeps only those with a non-zero
            // value, and other modes drop those equal to 1.
            if (type == 0) {
                if (gameMode == 2) {
                    if (record[4] == 0)
                        continue;
                } else if (record[4] == 1)
                    continue;
            }
            // Mode 2 keeps only types 0 and 57.
            if (gameMode == 2 && type != 0 && type != 57)
                continue;
            Creature creature = null;
            try {
                creature = new Creature(record);
            } catch (Exception e) {}
            if (creature.kind != 0) {
                int next = objIndex + 1;
                creature.startY = objIndex;
                if (!resume) {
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
            creature.setShorts(record);
            // Kinds 0 and 37 stay out of the object table, and the first such creature becomes the
            // player.
            if (creature.kind != 0 && creature.kind != 37) {
                if (creature.kind == 13 && cursorActor == null) {
                    cursorActor = creature;
                }
                recycleObject(creature);
                objects[objectCount - 1].startY = objIndex - 1;
                continue;
            }
            if (player == null)
                player = creature;
        }
        if (levelTypes[levelIndex] == 4) {}
        Creature.updatePoints();
    }

    public static void handleTouchedKind() {
        if (touchReleased && touchedKind != -1) {
            if (touchedKind == 0) {
                addFlags(52);
            } else if (touchedKind == 1) {
                addFlags(54);
            } else if (touchedKind == 2) {
                addFlags(53);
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
        mapCanvas.setClip(0, 0, cacheWidth, cacheHeight);
        // The map buffer wraps around, so tile positions are taken modulo its size.
        for (int row = startY; row <= endY; row++) {
            mapTileY = row;
            // With a 264-pixel buffer, 11 tile columns wrap. Map column 13 is drawn at buffer
            // column 2, x = 48.
            int bufferRow = row % (cacheHeight / 24);
            for (int column = startX; column <= endX; column++) {
                mapTileX = column;
                int bufferColumn = column % (cacheWidth / 24);
                try {
                    drawTiles(mapCanvas, bufferColumn * 24, bufferRow * 24, mapWidth * row + column);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }
    }

    private static void startLevel(boolean resume) {
        // Lives reset to 2 only on a fresh start of a level whose type is not 4.
        if (!resume && levelTypes[levelIndex] != 4)
            lives = 2;
        loadPending = false;
        Actor.attackActive = false;
        stopSound();
        // Objects are cleared before loadLevel refills the table. On resume the palettes and level
        // file are kept.
        clearObjects();
        loadLevel(resume);
        if (!resume) {
            clearPalettes();
            try {
                loadLevelTables(levelIndex);
            } catch (Exception e) {}
        }
        if (resume) {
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
        resetScriptGroups();
        resetLevelState();
        createSprites();
        resetPauseFlags();
        flashTimer = 0;
        shakeStrength = 0;
        Actor.opponent = null;
        spawnCount = 0;
        cameraAnchor = null;
        viewOverrideY = 0;
        viewOverrideX = 0;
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
        if (roadItems != null) {
            for (int i = 0; i < roadItems.length; i++)
                roadItems[i] = null;
            roadItems = null;
        }
        Actor.resetSpritePool();
        switchTimer = 0;
        bonusCount = 0;
        if (!resume) {
            ambientTrack = -2;
            ambientActive = false;
        }
        letterboxTarget = 0;
        cameraIdle = 0;
        companionActor = null;
        Actor.sorcererPhase = -1;
        gameRoot = null;
        setGameState(8);
        playLevelMusic();
    }

    static int readBytes(byte[] buf, int pos, int count) throws IOException {
        int remaining = count;
        while (remaining > 0) {
            // A single read can return fewer bytes than asked for, so this loops until count bytes
            // are in buf.
            int read = packStream.read(buf, pos, remaining);
            remaining -= read;
            pos += read;
        }
        streamPosition += count;
        return count;
    }
    public static int blockX0;
    public static int blockX1;
    public static int blockY0;
    public static int blockY1;
    public static int offsetX0;
    public static int offsetX1;
    public static int offsetY0;
    public static int offsetY1;
    /**
     * The cache is a whole number of 24-pixel tiles wide. It has one spare column, or two when the
     * width is not a multiple of 24. 480 gives (20 + 1) * 24 = 504, and 500 gives (20 + 2) * 24 =
     * 528.
     */
    /**
     * Screen width is rounded up to whole 24-pixel tiles with one spare column. A width of 240
     * gives (10 + 1) * 24 = 264, and 250 gives (10 + 2) * 24 = 288.
     */
    // Size of the tile cache, rounded up to whole tiles.
    public static final int cacheWidth = (Layout.screenWidth / 24 + (Layout.screenWidth % 24 > 0 ? 2 : 1)) * 24;
    public static final int cacheHeight = Layout.screenHeight + 40;
    static int keyBase4 = 4;
    static int topMargin = 55;
    static int gapSize = 18;
    static int panelColor = 12345;

    public static void setTile(int x, int y, int value) {
        // Coordinates outside the map are ignored, and the value is truncated to a byte.
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            tileData[mapWidth * y + x] = (byte) value;
        }
    }

    private static void drawButton(int x, int y, int w, int h)

    {
        graphics.setClip(x, y, w, h);
        drawGradientFill(graphics, x, y - 18 - 1, w / 2, h, 0xAACE1800, 0xCE1800, 0);
        drawGradientFill(graphics, x - w / 2, y - h / 2 - 1, w / 2, h, 0xCE1800, 0xAACE1800, 0);
        drawGradientFill(graphics, x, y - h / 2 - 2, w / 2, 1, 0xAAE6B335, 0xE6B335, 0);
        drawGradientFill(graphics, x - w / 2, y - h / 2 - 2, w / 2, 1, 0xE6B335, 0xAAE6B335, 0);
        drawGradientFill(graphics, x, h / 2 + y - 1, w / 2, 1, 0xAAE6B335, 0xE6B335, 0);
        drawGradientFill(graphics, x - w / 2, h / 2 + y - 1, w / 2, 1, 0xE6B335, 0xAAE6B335, 0);
    }

    public static void handleSave(boolean write) {
        try {
            SaveFile store = SaveFile.open("/pop.sav", true);
            // Only record 1 is used. Reading an empty store leaves saveData as it was, while
            // writing creates the record. Any exception is swallowed.
            if (store.getRecordCount() <= 0) {
                if (!write) {
                    store.close();
                    return;
                }
                store.addRecord(saveData, 0, 512);
            } else {
                if (write) {
                    store.setRecord(1, saveData, 0, 512);
                } else {
                    store.getRecord(1, saveData, 0);
                }
            }
            store.close();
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
            // Only oldState 2 acts here: states 0-2 set the letterbox bars (half the screen, 40,
            // none), and 3 opens screen 15.
            switch(state)
            {
            case 0:
                letterboxTarget = Layout.screenHeight >> 1;
                break;

            case 1:
                letterboxTarget = 40;
                break;

            case 2:
                letterboxTarget = 0;
                break;

            case 3:
                setGameState(15);
                break;
            }
            return;
        }
    }

    public static boolean loadText(int mode, int group, int firstIndex, int lastIndex)
    {
        // With firstIndex -1 nothing changes, not even screenState.
        if(firstIndex == -1)
        {
            return false;
        }
        GameEngine.screenState = mode;
        if(mode == 0 || mode == 4 || mode == 5 || mode == 7)
        {
            labels[0] = lookupString(group, firstIndex);
        } else if(mode == 8) {
            labels[0] = lookupString(group, firstIndex);
            labels[1] = lookupString(group, lastIndex);
        } else
        {
            // Range mode reads firstIndex..lastIndex inclusively and always takes at least one entry. labels
            // and pagePlacement hold 15 entries, so the range must stay within 15: firstIndex 3 and lastIndex 6
            // give 4 entries.
            if(lastIndex < firstIndex)
            {
                lastIndex = firstIndex;
            }
            lastPage = (lastIndex - firstIndex) + 1;
            // Each entry starts with a digit flag followed by its text.
            for(int i = 0; i < lastPage; i++)
            {
                String txt = lookupString(group, firstIndex + i);
                // Subtracting 48 turns the digit character into its value, e.g. '3' into 3; each
                // entry must be non-empty.
                pagePlacement[i] = txt.charAt(0) - 48;
                labels[i] = txt.substring(1, txt.length()).trim();
            }

            pageIndex = 0;
        }
        // Every successful load resets scrolling and stops the camera.
        scrollOffset = 0;
        revealHeight = 1;
        GameEngine.cameraVelX = 0;
        cameraVelY = 0;
        return true;
    }

    public static void drawPanel(int x, int y, int w, int h) {
        if (bgImage == null) {
            // Built once from the first call's width; later calls reuse it whatever w they pass,
            // so w must not exceed screenWidth, the width of panelPixels.
            bgImage = BitmapImage.createFromPixels(panelPixels, w, 10, true);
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
        if (w < Layout.screenWidth) {
            graphics.drawLine(x - 2, y, x - 2, y + h);
            graphics.drawLine(x + w + 1, y, x + w + 1, y + h);
        }
        graphics.setColor(0x3274C2);
        graphics.drawLine(x,     y - 1, x + w,     y - 1);
        graphics.drawLine(x,     y + h, x + w,     y + h);
        if (w < Layout.screenWidth) {
            graphics.drawLine(x - 1, y, x - 1, y + h);
            graphics.drawLine(x + w, y, x + w, y + h);
        }
    }

    public static void addTouchGridCell(int x, int y, int row, int column) {
        int middleOffset = y - barHeight - topMargin;
        int middleHeight = barHeight;
        // bottomHeight is computed before the player-state adjustments, so those move the bottom band
        // without resizing it. By default the middle band spans y - barHeight to y, and the bottom
        // band ends gapSize above the screen bottom.
        int bottomHeight = Layout.screenHeight - topMargin - barHeight - middleOffset - gapSize;
        if (player.state == 14) {
            middleHeight = barHeight / 2;
            middleOffset = y - barHeight / 2 - topMargin;
        } else if (player.state == 37 || player.state == 38
                  || player.state == 180 || player.state == 133 || player.state == 134)
                {
            middleOffset = y - topMargin;
        } else if (player.state == 52) {
            middleHeight = barHeight / 2;
            middleOffset = y - topMargin;
        }
        if (levelTypes[levelIndex] == 4) {
            // On type-4 levels the middle band is 60 high and centred on y, and the bottom band
            // reaches the screen bottom.
            middleOffset = y - 60 / 2 - topMargin;
            bottomHeight = Layout.screenHeight - topMargin - 60 - middleOffset;
            middleHeight = 60;
        }
        // row selects the top, middle or bottom band, column the left, centre or right piece.
        if (row == 0) {
            if (column == 0) {
                addUiElement(0, 0, x - barWidth / 2, topMargin + middleOffset, panelColor, 1);
            } else if (column == 1) {
            	addUiElement(x - barWidth / 2, 0, barWidth, topMargin + middleOffset, panelColor, 2);
            } else {
            	addUiElement(barWidth / 2 + x, 0, Layout.screenWidth - x - barWidth / 2, topMargin + middleOffset, panelColor, 3);
            }
        }
        if (row == 1) {
            if (column == 0) {
            	addUiElement(0, topMargin + middleOffset, x - barWidth / 2, middleHeight, panelColor, 4);
            } else if (column == 1) {
                // The centre piece gets id 5 only while Actor.companionLeads is set outside type-4
                // levels; otherwise it gets 11.
                if ((Actor.companionLeads) && levelTypes[levelIndex] != 4) {
                	addUiElement(x - barWidth / 2, topMargin + middleOffset, barWidth, middleHeight, panelColor, 5);
                } else {
                	addUiElement(x - barWidth / 2, topMargin + middleOffset, barWidth, middleHeight, panelColor, 11);
                }
            } else {
            	addUiElement(barWidth / 2 + x, topMargin + middleOffset, Layout.screenWidth - x - barWidth / 2, middleHeight, panelColor, 6);
            }
        }
        if (row == 2) {
            if (column == 0) {
            	addUiElement(0, topMargin + middleOffset + middleHeight, x - barWidth / 2, bottomHeight, panelColor, 7);
            } else if (column == 1) {
            	addUiElement(x - barWidth / 2, topMargin + middleOffset + middleHeight, barWidth, bottomHeight, panelColor, 8);
            } else {
            	addUiElement(x + barWidth / 2, topMargin + middleOffset + middleHeight, Layout.screenWidth - x - barWidth / 2, bottomHeight, panelColor, 9);
            }
        }
    }

    public static void highlightObject(Creature c) {
        cameraAnchor = c;
        if (cameraAnchor.attackRange == 1) {
            // Area corners are pixels and 24 px is one tile, so x 48..144 gives tiles 2 and 6.
            int x1 = cameraAnchor.frameBoxes[0] / 24;
            int y1 = cameraAnchor.frameBoxes[1] / 24;
            int x2 = cameraAnchor.frameBoxes[2] / 24;
            int y2 = cameraAnchor.frameBoxes[3] / 24;
            // Marks a two-tile-thick wall with tile 20 on each side outside the area. A vertical
            // pair is skipped when either x edge is tile 0, and a horizontal pair when either y
            // edge is.
            if (x1 != 0 && x2 != 0) {
                for (int j = y1; j < y2; j++) {
                    setTile(x1, j, 20);
                    setTile(x1 - 1, j, 20);
                    setTile(x2, j, 20);
                    setTile(x2 + 1, j, 20);
                }
            }
            if (y1 != 0 && y2 != 0) {
                for (int i = x1; i < x2; i++) {
                    setTile(i, y1, 20);
                    setTile(i, y1 - 1, 20);
                    setTile(i, y2, 20);
                    setTile(i, y2 + 1, 20);
                }
            }
        }
    }

    /**
     * Keeps drawList[0..sortedCount) ordered and shifts later entries up by one; sortedCount
     * must stay below maxItems. On type-4 levels the order is ascending anchorX, and a new
     * creature goes before existing ones of equal depth. Type 41 in state 3 or higher always goes
     * to position 0. Types 37 and 61 are placed after every such type-41 entry. Other levels sort
     * by ascending layer and put a new creature after equal layers.
     */
    private static void insertSorted(Creature c) {
        int position = 0;
        if (levelTypes[levelIndex] == 4) {
            if (c.kind != 41 || c.state < 3) {
                while (position < sortedCount) {
                    if (!(drawList[position].anchorX < c.anchorX
                        || (c.kind == 37 || c.kind == 61) && drawList[position].kind == 41 && drawList[position].state >= 3)) {
                        break;
                    }
                    position++;
                }
            }
        } else {
            while (position < sortedCount) {
                if (drawList[position].layer > c.layer) {
                    break;
                }
                position++;
            }
        }
        for (int i = sortedCount; i > position; i--) {
            drawList[i] = drawList[i - 1];
        }
        drawList[position] = c;
        sortedCount++;
    }

    private static int clampHalf(int value, int limit)
    {
        // value is halved, truncating toward zero, then clamped to -limit..limit: value 50 and limit
        // 10 give 10, value -7 gives -3.
        int half = value / 2;
        if(half > limit)
            half = limit;
        else
        if(half < -limit)
            half = -limit;
        return half;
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
        graphics.setClip(0, Layout.loadingBarY, Layout.screenWidth, Layout.screenHeight - Layout.loadingBarY);
        graphics.setColor(0x484848);
        graphics.fillRect(0, Layout.loadingBarY, Layout.screenWidth, 2);
        if(current > 0)
        {
            graphics.setColor(0xff0000);
            // total must be positive. Width 240 with current 30 of 120 fills 60 pixels and prints
            // 25%.
            graphics.fillRect(0, Layout.loadingBarY, (Layout.screenWidth * current) / total, 2);
        }
        titleFont.drawString(graphics, "" + current * 100 / total + "%", Layout.screenWidth / 2 + 0, Layout.loadingBarY + 10, 17);
    }

    private static void drawHealthBar(Creature actor)
    {
        int w = 0;
        // Types 27 and 53 get no bar; type 72 gets one only in control mode 1.
        if (actor.kind != 27 && actor.kind != 53) {
            int x, y, h, max;
            if (actor.kind == 34) {
                x = (Layout.screenWidth - 200) >> 1;
                if (actor.controlMode == 0) {
                    max = Actor.captainHealth[activeIndex];
                } else {
                	max = Actor.captainMode1Health[activeIndex];
                }
                y = Layout.bottom15I;
                w = 200;
                h = 5;
            } else if (actor.kind == 61) {
                x = (Layout.screenWidth - 200) >> 1;
                if (levelTypes[levelIndex] == 4) {
                	max = Actor.sorcererHealth[0];
                } else {
                	max = Actor.sorcererHealth[1];
                }
                y = Layout.bottom15II;
                w = 200;
                h = 5;
            } else if (actor.kind == 72) {
                if (actor.controlMode != 1) {
                    return;
                }
                x = (Layout.screenWidth - 200) >> 1;
                max = Actor.healthByDifficulty[activeIndex];
                y = Layout.bottom15III;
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
        int x2 = (Layout.screenWidth + cameraX - 1) / 24;
        int y1 = cameraY / 24;
        int y2 = (Layout.screenHeight + cameraY - 1) / 24;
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
                    renderMapRegion(x1, y1, viewTileX0 - 1, y2);
                } else if (x2 > viewTileX1) {
                    stripX1 = viewTileX1;
                    renderMapRegion(viewTileX1 + 1, y1, x2, y2);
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
                    renderMapRegion(stripX0, y1, stripX1, viewTileY0 - 1);
                } else if (y2 > viewTileY1) {
                    renderMapRegion(stripX0, viewTileY1 + 1, stripX1, y2);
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
            renderMapRegion(x1, y1, x2, y2);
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
        c.startY = -98;
        if (freeSlotCount > 0) {
        	// The most recently freed index is reused first. When no index is free and the array
        	// is full, the object is not stored.
        	objects[freeSlots[--freeSlotCount]] = c;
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
        int innerW = Layout.screenWidth;
        int innerH = Layout.screenHeight;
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
                    if (c.startY != -98) {
                        itemFlags[c.startY] = -99;
                    }
                    objects[i].clearResources();
                    objects[i] = null;
                    freeSlots[freeSlotCount++] = i;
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

    public static void addScriptActor(Creature c) {
        // Creatures beyond maxScriptActors are dropped.
        if (scriptActorCount < maxScriptActors) {
        	scriptActors[scriptActorCount++] = c;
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
        if (randomCalls++ < 10) {
            r = (int) startTime * (randomCalls << 1);
        } else {
            r = (int) startTime * (randomCalls >> 1);
            if (randomCalls == 20) {
                randomCalls = 0;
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

    // Some entries are redirected to the override table helpTextGroup;
    // the targets differ depending on altMode.
    static String lookupString(int group, int index) {
        // Entries 9 and 39 of menuTextGroup are redirected in both modes.
        if (group == menuTextGroup) {
            switch (index) {
                case 9:
                    group = helpTextGroup;
                    index = 0;
                    break;
                case 39:
                    group = helpTextGroup;
                    index = 1;
                    break;
            }
        }
        if (!altMode) {
            // The same keyBase4 entries map to 19-32 here and to 50-63 in altMode, 31 further on.
            if (group == keyBase4) {
                switch (index) {
                    case 6:
                        group = helpTextGroup;
                        index = 19;
                        break;
                    case 7:
                        group = helpTextGroup;
                        index = 20;
                        break;
                    case 10:
                        group = helpTextGroup;
                        index = 21;
                        break;
                    case 14:
                        group = helpTextGroup;
                        index = 22;
                        break;
                    case 17:
                        group = helpTextGroup;
                        index = 23;
                        break;
                    case 19:
                        group = helpTextGroup;
                        index = 24;
                        break;
                    case 20:
                        group = helpTextGroup;
                        index = 25;
                        break;
                    case 21:
                        group = helpTextGroup;
                        index = 26;
                        break;
                    case 22:
                        group = helpTextGroup;
                        index = 27;
                        break;
                    case 23:
                        group = helpTextGroup;
                        index = 28;
                        break;
                    case 26:
                        group = helpTextGroup;
                        index = 29;
                        break;
                    case 27:
                        group = helpTextGroup;
                        index = 30;
                        break;
                    case 28:
                        group = helpTextGroup;
                        index = 31;
                        break;
                    case 29:
                        group = helpTextGroup;
                        index = 32;
                        break;
                }
            } else if (group == level4TextGroup && index == 7) {
                group = helpTextGroup;
                index = 33;
            }
        } else if (group == keyBase4) {
            switch (index) {
                case 6:
                    group = helpTextGroup;
                    index = 50;
                    break;
                case 7:
                    group = helpTextGroup;
                    index = 51;
                    break;
                case 10:
                    group = helpTextGroup;
                    index = 52;
                    break;
                case 14:
                    group = helpTextGroup;
                    index = 53;
                    break;
                case 17:
                    group = helpTextGroup;
                    index = 54;
                    break;
                case 19:
                    group = helpTextGroup;
                    index = 55;
                    break;
                case 20:
                    group = helpTextGroup;
                    index = 56;
                    break;
                case 21:
                    group = helpTextGroup;
                    index = 57;
                    break;
                case 22:
                    group = helpTextGroup;
                    index = 58;
                    break;
                case 23:
                    group = helpTextGroup;
                    index = 59;
                    break;
                case 26:
                    group = helpTextGroup;
                    index = 60;
                    break;
                case 27:
                    group = helpTextGroup;
                    index = 61;
                    break;
                case 28:
                    group = helpTextGroup;
                    index = 62;
                    break;
                case 29:
                    group = helpTextGroup;
                    index = 63;
                    break;
            }
        } else if (group == level4TextGroup && index == 7) {
            group = helpTextGroup;
            index = 64;
        }
        return textTable[group][index];
    }

    private static String lookupTextId(int menu, int item) {
        // menu selects a row of menuItemIds.
        return lookupString(menuTextGroup, menuItemIds[menu][item]);
    }
  private static boolean firstFrame = true;
  public static boolean overlay;
  static int keyHeldCode = 0;
  public static boolean itemDrawn = false;

  public static void setGameState(int newState)
  {
    clearButtons();
    resetInput();
    lastLeftLabel = null;
    lastRightLabel = null;
    if (newState == 21)
      keyHeldCode = 0;
    if ((newState == 9) || (newState == 2))
    {
      offscreenGraphics = null;
      mapCanvas = null;
      lastCameraX = -1;
      lastCameraY = -1;
    }
    if (newState == 9)
    {
      textScroll = 93;
      stopSound();
    }
    else if ((newState == 12) || (newState == 13))
    {
      stopSound();
      ambientActive = false;
      queueTrack(5, 1);
    }
    else if (newState == 15)
    {
      stopSound();
      ambientActive = false;
      queueTrack(6, 1);
    }
    else if (((newState == 8) || (newState == 21)) && (gameState == 9))
    {
      exitRequested = true;
      resetPauseFlags();
    }
    else if ((newState == 8) && (prevScreen == 17))
    {
      newState = 17;
    }
    if ((newState == 6) || (newState == 20))
      scrollLimit = screenHeight - 40;
    if (newState == 6)
    {
      // put the installed version in place of the "X.X.X" marker
      String about = lookupString(aboutTextGroup, 0);
      String version = GameActivity.instance.getResourceString("MIDlet-Version");
      // If the marker is missing, the label stays as it is. The +5 skips the five-character
      // marker: "v X.X.X b" with version "1.2" becomes "v  1.2 b".
      int markerIndex = about.indexOf("X.X.X");
      if (markerIndex != -1)
      {
        String[] aboutLines = textTable[aboutTextGroup];
        aboutLines[0] = about.substring(0, markerIndex) + " " + version + about.substring(markerIndex + 5);
      }
    }
    if (newState == 2)
    {
      // The byte at offset 5 picks which save byte to test. A value of 1..8 there selects menu
      // row 3, which is row 0 with an extra leading entry 2.
      if ((readByte(saveData, readByte(saveData, 5) + 11) != 0) && (readByte(saveData, readByte(saveData, 5) + 11) < 9))
        menuIndex = 3;
      else
        menuIndex = 0;
      selectedIndex = 0;
      firstItem = 0;
      // Music restarts only when coming from a screen outside this list, so moving between these
      // screens keeps the current track.
      switch (gameState)
      {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 18:
      case 19:
      case 20:
      case 30:
        break;
      default:
        stopSound();
        ambientActive = false;
        queueTrack(0, 1);
      }
    }
    if ((newState == 14) || (newState == 7))
    {
      ambientActive = false;
      stopSound();
    }
    if (newState == 14)
    {
      menuIndex = 1;
      selectedIndex = 0;
      firstItem = 0;
    }
    if (newState == 9)
    {
      freeMenuResources();
      backdropImage = null;
      backgroundImage = null;
      backBuffer = null;
      cachedImage = null;
    }
    // overlay is recomputed on every call, so only the listed states leave it set.
    overlay = false;
    if ((newState == 21) || (newState == 13) || (newState == 12) || (newState == 17) || (newState == 16))
      overlay = true;
    // Keys survive only when leaving state 21 while keyHeldCode is still held. Entering 21 zeroes
    // keyHeldCode above.
    if ((gameState != 21) || (!hasActiveFlag(keyHeldCode)))
      resetInput();
    // Restarting the counter puts the arrow blink (blinkCounter % 10 < 5) back on frame 0.
    blinkCounter = 0;
    prevScreen = gameState;
    lastGameState = gameState;
    gameState = newState;
  }

  /**
   * Menu 2 draws one detail box for selectedIndex with up/down arrows. Other menus draw rows 54 px
   * apart starting at firstItem. Touch areas are queued once per screen while areasQueued is false.
   * Soft-key labels are set at the end.
   */
  private static void drawMenu(int menu, int labelX)
  {
    if (menuTitleIds[menu] != -1)
    {
      titleFont.setPalette(1);
      titleFont.drawString(graphics, lookupString(menuTextGroup, menuTitleIds[menu]), screenWidth / 2, 10, 17);
    }
    int count;
    if (menu == 2)
      count = cursorLimit;
    else
      count = menuItemIds[menu].length;
    // When the feature is off, menus 0 and 3 hide their last entry.
    if (((menu == 0) || (menu == 3)) && (!DeviceInfo.isFeatureEnabled()))
      count--;
    // With 5 items, this is screenHeight / 2 - 120 + 15. List menus 0, 3, 1 and 5 replace this
    // value further down.
    int top = screenHeight / 2 - count * 48 / 2 + 15;
    if (menu == 2)
      top += 20;
    if (menu == 2)
    {
      int rows;
      if (gameMode == 1)
        rows = 4;
      else
        rows = 2;
      // With 4 rows this gives 174 high, boxTop 103. With 2 rows it gives 114 high, boxTop 133.
      int boxHeight = 48 + rows * 30 + 6;
      int boxTop = 190 - boxHeight / 2;
      int rowsAbove = (boxTop - 70) / 48;
      int rowsBelow = (310 - (boxTop + boxHeight)) / 48;
      if (selectedIndex < rowsAbove);
      if (cursorLimit - selectedIndex - 1 < rowsBelow);
      drawSmallBorder(boxTop);
      String title = lookupTextId(menu, 0) + " " + (selectedIndex + 1);
      // A zero save byte at selectedIndex + 116 greys the title. The same test, with cheatFlag
      // clear, empties the right soft key below.
      if ((gameMode == 1) && (readByte(saveData, selectedIndex + 116) == 0))
        titleFont.setPalette(2);
      else
        titleFont.setPalette(1);
      titleFont.drawString(graphics, title, labelX, boxTop, 3);
      if (((touchDown) || (dragged)) && (activeButton != null) && (activeButton.kind == 503))
      {
        drawGradientFill(graphics, screenWidth / 2 - 160, boxTop + 19, 160, rows * 30 + 14, 13506560, -1429334016, 0);
        drawGradientFill(graphics, screenWidth / 2, boxTop + 19, 160, rows * 30 + 14, -1429334016, 13506560, 0);
      }
      if (gameMode == 1)
      {
        textFont.setPalette(0);
        // Label index: 0..3 map to themselves, 4 maps to 5, and 5 or more map to index + 2.
        // Entries 4 and 6 of levelInfoTextGroup are never shown here.
        if (selectedIndex < 4)
          textFont.drawString(graphics, lookupString(levelInfoTextGroup, 0 + selectedIndex), screenWidth / 2, boxTop + 48 - 9, 3);
        else if (selectedIndex == 4)
          textFont.drawString(graphics, lookupString(levelInfoTextGroup, 0 + selectedIndex + 1), screenWidth / 2, boxTop + 48 - 9, 3);
        else
          textFont.drawString(graphics, lookupString(levelInfoTextGroup, 0 + selectedIndex + 2), screenWidth / 2, boxTop + 48 - 9, 3);
        textFont.setPalette(1);
        if (readByte(saveData, selectedIndex + 116) == 0)
          textFont.drawString(graphics, lookupString(menuTextGroup, 86), screenWidth / 2, boxTop + 48 + 30 - 9, 3);
        else
          textFont.drawString(graphics, lookupString(menuTextGroup, 82 + (readShort(saveData, selectedIndex * 2 + 125) > 0 ? 0 : 1)), screenWidth / 2, boxTop + 48 + 30 - 9, 3);
        textFont.setPalette(0);
        textFont.drawString(graphics, lookupString(menuTextGroup, 84), 160, boxTop + 48 + 60 - 9, 3);
        textFont.drawString(graphics, formatTime(levelTimeLimits[selectedIndex]), 360, boxTop + 48 + 60 - 9, 3);
        textFont.drawString(graphics, lookupString(menuTextGroup, 85), 160, boxTop + 48 + 90 - 9, 3);
        textFont.drawString(graphics, formatTime(readShort(saveData, selectedIndex * 2 + 125)), 360, boxTop + 48 + 90 - 9, 3);
      }
      else
      {
        textFont.setPalette(0);
        if (selectedIndex < 4)
          textFont.drawString(graphics, lookupString(levelInfoTextGroup, 0 + selectedIndex), screenWidth / 2, boxTop + 48 - 9, 3);
        else if (selectedIndex == 4)
          textFont.drawString(graphics, lookupString(levelInfoTextGroup, 0 + selectedIndex + 1), screenWidth / 2, boxTop + 48 - 9, 3);
        else
          textFont.drawString(graphics, lookupString(levelInfoTextGroup, 0 + selectedIndex + 2), screenWidth / 2, boxTop + 48 - 9, 3);
        textFont.setPalette(1);
        textFont.drawString(graphics, lookupString(menuTextGroup, 82 + (selectedIndex < readByte(saveData, activeIndex + 8) ? 0 : 1)), 160, boxTop + 48 + 30 - 9, 3);
        // The divisor must be above zero, otherwise percent is 0. Integer division truncates: 45
        // of 60 gives 75. Each activeIndex owns 9 shorts starting at offset 161.
        int percent = (selectedIndex < readByte(saveData, activeIndex + 8)) && (readShort(saveData, selectedIndex * 2 + 143) > 0) ? (readShort(saveData, activeIndex * 9 * 2 + 161 + selectedIndex * 2) * 100 / readShort(saveData, selectedIndex * 2 + 143)) : 0;
        textFont.setPalette(0);
        textFont.drawString(graphics, percent + "%", screenWidth - 62 + 10 - 40, boxTop + 48 + 30 - 9, 6);
        buttonSprites.drawSubFrame(graphics, 10, 0, screenWidth - 62 - 40, boxTop + 48 + 30 - 9 + 1, 0, 0, 0);
      }
      drawGradientFill(graphics, screenWidth / 2, boxTop + rows * 30 + 33, 160, 1, -1427721419, 15119157, 0);
      drawGradientFill(graphics, screenWidth / 2 - 160, boxTop + rows * 30 + 33, 160, 1, 15119157, -1427721419, 0);
      // Arrows appear only when there are entries above or below the selection.
      if (selectedIndex > 0)
        buttonSprites.drawSubFrame(graphics, 25, blinkCounter % 10 < 5 ? 0 : 1, screenWidth / 2, boxTop - 48 + 9, 0, 0, 0);
      if (selectedIndex < cursorLimit - 1)
        buttonSprites.drawSubFrame(graphics, 26, blinkCounter % 10 < 5 ? 0 : 1, screenWidth / 2, boxTop + boxHeight - 9, 0, 0, 0);
      if (!areasQueued)
      {
        // Kinds 501 and 502 are the arrow areas. Kind 503 is the box area highlighted above.
        addTouchArea(screenWidth / 2 - 70, boxTop - 48 - 12 - 50, 140, 80, 501);
        addTouchArea(screenWidth / 2 - 70, boxTop + boxHeight + 12 - 30, 140, 80, 502);
        addTouchArea(100, boxTop - 20, screenWidth - 200, boxHeight, 503);
        areasQueued = true;
      }
    }
    else
    {
      if ((menu == 0) || (menu == 3) || (menu == 1) || (menu == 5))
      {
        String header = lookupTextId(menu, 0);
        titleFont.measureLines(header);
        top = menuTopY + Animator.textHeight - 4;
        if ((menu == 0) || (menu == 3))
        {
          // Menus 0 and 3 paint the panel into backBuffer only while firstFrame is set. firstFrame
          // is cleared after the rows for menus 0 and 3.
          if (firstFrame)
            buttonSprites.drawFrameStack(backBuffer, 41, menuPanelX, panelTopY, 0, 0, 0);
        }
        else
          buttonSprites.drawFrameStack(graphics, 41, menuPanelX, panelTopY, 0, 0, 0);
        buttonSprites.drawSubFrame(graphics, 25, blinkCounter % 10 < 5 ? 0 : 1, screenWidth / 2, panelTopY - 10, 0, 0, 0);
        buttonSprites.drawSubFrame(graphics, 26, blinkCounter % 10 < 5 ? 0 : 1, screenWidth / 2, panelTopY + 190 + 10, 0, 0, 0);
      }
      // List menus show 3 rows at a time and scroll through firstItem. Other menus show every row
      // from item 0.
      if ((menu == 0) || (menu == 3) || (menu == 1) || (menu == 5))
      {
        visibleCount = 3;
      }
      else
      {
        visibleCount = menuItemIds[menu].length;
        firstItem = 0;
      }
      int row = 0;
      for (int item = firstItem; item < firstItem + visibleCount; item++)
      {
        if (((touchDown) || (dragged)) && (activeButton != null) && (item == activeButton.kind))
          drawSmallBorder(row * 54 + top);
        row++;
      }
      row = 0;
      for (int item = firstItem; item < firstItem + visibleCount; item++)
      {
        String itemLabel = lookupTextId(menu, item);
        titleFont.measureLines(itemLabel);
        itemDrawn = false;
        if (!areasQueued)
        {
          if ((menu == 0) || (menu == 3) || (menu == 1) || (menu == 5))
          {
            addTouchArea(screenWidth / 2 - 50, panelTopY - 10 - 50, 100, 80, 501);
            addTouchArea(screenWidth / 2 - 50, panelTopY + 190 + 10 - 30, 100, 80, 502);
          }
          // The touch kind is the item index, matching the activeButton.kind tests.
          addTouchArea(menuItemX, top - Animator.textHeight + 4 + row * 54, 320, 46, item);
          lastState = gameState;
          if (item == firstItem + visibleCount - 1)
            areasQueued = true;
        }
        if (((touchDown) || (dragged)) && (activeButton != null) && (item == activeButton.kind))
          drawSmallBorder(row * 54 + top);
        if ((menu == 0) || (menu == 3))
        {
          if (firstFrame)
            buttonSprites.drawFrameStack(backBuffer, 42, menuItemX, top - Animator.textHeight + 4 + row * 54, 0, 0, 0);
        }
        else
          buttonSprites.drawFrameStack(graphics, 42, menuItemX, top - Animator.textHeight + 4 + row * 54, 0, 0, 0);
        String text = lookupTextId(menu, item);
        if ((DeviceInfo.isFeatureEnabled()) && (menuItemIds[menu][item] == 28))
        {
          if (DeviceInfo.getFeatureMode() == 1)
            text = lookupString(menuTextGroup, 91);
          else if (DeviceInfo.getFeatureMode() == 0)
            text = lookupString(menuTextGroup, 90);
        }
        if (((menu == 0) || (menu == 3)) && (DeviceInfo.isFeatureEnabled()) && (menuItemIds[menu][item] == 28))
        {
          titleFont.setPalette(1);
          if (isFlagUnset(0))
          {
            // The image is loaded once. After a failed load it stays null and is retried on the
            // next frame.
            if (newLabelImage == null)
              try
              {
                newLabelImage = BitmapImage.loadResource("/new_label.png");
              }
              catch (Exception ignored)
              {
              }
            DeviceInfo.drawImage(graphics, newLabelImage, screenWidth - 80, row * 54 + top - Animator.textHeight / 2 + 8, 0);
          }
        }
        else if (menu == 8)
        {
          if ((item == 1) && (!isSaveValid()))
            titleFont.setPalette(2);
          else
            titleFont.setPalette(selectedIndex == item ? 1 : 0);
        }
        else if (menu == 4)
        {
          if ((item > 0) && (readByte(saveData, item + 6 - 1) == 0))
            titleFont.setPalette(2);
          else
            titleFont.setPalette(selectedIndex == item ? 1 : 0);
        }
        else
          titleFont.setPalette(selectedIndex == item ? 1 : 0);
        // Entry 24 follows menuReady and 87 follows soundOn. Entry 94 uses the reverse string
        // pairing for altMode.
        if (menuItemIds[menu][item] == 24)
          titleFont.drawString(graphics, text + " : " + (menuReady ? lookupString(menuTextGroup, 22) : lookupString(menuTextGroup, 23)), labelX, row * 54 + top, 3);
        else if (menuItemIds[menu][item] == 87)
          titleFont.drawString(graphics, text + " : " + (soundOn ? lookupString(menuTextGroup, 22) : lookupString(menuTextGroup, 23)), labelX, row * 54 + top, 3);
        else if (menuItemIds[menu][item] == 94)
          titleFont.drawString(graphics, text + " : " + (altMode ? lookupString(menuTextGroup, 23) : lookupString(menuTextGroup, 22)), labelX, row * 54 + top, 3);
        else if (menuItemIds[menu][item] == 28)
        {
          // Marquee row: textX moves 2 px per drawn frame inside a 200x22 clip, and wraps to
          // screenWidth below 0. The full clip is restored afterwards.
          graphics.setClip(screenWidth / 2 - 100, row * 54 + top - 11, 200, 22);
          textFont.setPalette(0);
          if (selectedIndex == item)
          {
            if (DeviceInfo.getFeatureMode() == 1)
            {
              titleFont.drawString(graphics, text, labelX, row * 54 + top, 3);
            }
            else
            {
              textX -= 2;
              titleFont.drawString(graphics, text, textX, row * 54 + top, 3);
            }
          }
          else
          {
            if (DeviceInfo.getFeatureMode() == 1)
            {
              textFont.drawString(graphics, text, labelX, row * 54 + top - 4, 3);
            }
            else
            {
              textX -= 2;
              textFont.drawString(graphics, text, textX, row * 54 + top - 4, 3);
            }
          }
          if (textX < 0)
            textX = screenWidth;
          graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        else if (Animator.maxLineWidth > 270)
        {
          graphics.setClip(screenWidth / 2 - 100, row * 54 + top - Animator.textHeight, 200, 2 * Animator.textHeight);
          titleFont.drawString(graphics, text, scrollX - 4, row * 54 + top, 3);
          graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        else
        {
          titleFont.drawString(graphics, text, labelX, row * 54 + top, 3);
        }
        row++;
      }
      if ((menuIndex == 0) || (menuIndex == 3))
        firstFrame = false;
      if (scrollX < -80)
        scrollX = screenWidth + 80;
      else
        scrollX -= 4;
      if (menu == 8)
      {
        if ((selectedIndex == 1) && (isSaveValid()));
        else
        {
          textFont.setPalette(0);
          String description = lookupString(menuTextGroup, 37 + selectedIndex);
          // A result below 2 draws the text centred in one piece. Otherwise it scrolls up through
          // a 50 px clip, 1 px per frame, only while taller than the clip, and restarts once past
          // its height + 50.
          if (textFont.measureLineWidth(description, screenWidth) < 2)
          {
            textFont.drawStringAligned(graphics, description, screenWidth / 2, 270, screenWidth - 10, 3);
          }
          else
          {
            graphics.setClip(0, 220, screenWidth, 50);
            int drawnHeight = textFont.drawWrappedText(graphics, description, screenWidth / 2, 270 - textScroll, screenWidth - 10, -1, -1, 17, 0);
            if (drawnHeight > 50)
              textScroll += 1;
            if ((textScroll > textFont.measureText(description, screenWidth - 10) + 50) && (drawnHeight > 50))
              textScroll = 0;
            graphics.setClip(0, 0, screenWidth, screenHeight);
          }
        }
      }
      else if ((menu == 4) && (selectedIndex > 0) && (readByte(saveData, selectedIndex + 6 - 1) == 0))
      {
        textFont.setPalette(0);
        // The lock flag for entry n is the save byte at n + 5. Its message is string 32 + n - 1.
        String lockedText = lookupString(menuTextGroup, 32 + selectedIndex - 1);
        if (textFont.measureLineWidth(lockedText, screenWidth) < 2)
        {
          textFont.drawStringAligned(graphics, lockedText, screenWidth / 2, 252, screenWidth - 10, 3);
        }
        else
        {
          graphics.setClip(0, 245, screenWidth, 25);
          int drawnHeight = textFont.drawWrappedText(graphics, lockedText, screenWidth / 2, 270 - textScroll, screenWidth - 10, -1, -1, 17, 0);
          if (drawnHeight > 25)
            textScroll += 1;
          if ((textScroll > textFont.measureText(lockedText, screenWidth - 10) + 25) && (drawnHeight > 25))
            textScroll = 0;
          graphics.setClip(0, 0, screenWidth, screenHeight);
        }
      }
    }
    // The right soft-key label is "" when the selected entry is locked and null otherwise.
    if (menu == 4)
    {
      if ((selectedIndex > 0) && (readByte(saveData, selectedIndex + 6 - 1) == 0))
        showSoftKeys(lookupString(menuTextGroup, 18), "");
      else
        showSoftKeys(lookupString(menuTextGroup, 18), null);
    }
    else if (menu == 8)
    {
      if ((selectedIndex == 1) && (!isSaveValid()))
        showSoftKeys(lookupString(menuTextGroup, 18), "");
      else
        showSoftKeys(lookupString(menuTextGroup, 18), null);
    }
    else if (menu == 2)
    {
      if ((gameMode == 1) && (readByte(saveData, selectedIndex + 116) == 0) && (!cheatFlag))
        showSoftKeys(lookupString(menuTextGroup, 18), "");
      else
        showSoftKeys(lookupString(menuTextGroup, 18), lookupString(menuTextGroup, 88));
    }
    else if ((menu == 5) || (menu == 6))
    {
      if (selectedIndex < 2)
      {
        showSoftKeys(lookupString(menuTextGroup, 18), null);
      }
      else
      {
        showSoftKeys(lookupString(menuTextGroup, 18), null);
      }
    }
    else
      showSoftKeys(menu == 1 ? lookupString(menuTextGroup, 18) : (menu == 7) || (menu == 5) || (menu == 6) ? lookupString(menuTextGroup, 18) : "", null);
  }
	public static boolean redrawPending;
	public static int cameraDrift = -2048;

	public static void updateCamera(int flags) {
		int oldViewX;
		boolean holderFound;
		holderFound = Creature.findHolder();
		if (cameraIdle == 0)
			cameraX += cameraDrift;
		// save the old camera position
		oldViewX = GameEngine.viewX;
		// Snap flag: rebuilds the player's bounds and drops the anchor and one-shot overrides. The
		// target is then applied directly, with zero velocity, further down.
		if ((snapMask & flags) != 0) {
			player.updateBounds();
			cameraAnchor = null;
			viewOverrideY = 0;
			viewOverrideX = 0;
		}
		if (Actor.companionLeads)
			GameEngine.cameraFocus = cursorActor;
		else
			GameEngine.cameraFocus = player;

		int easeLimit;
		easeLimit = 28;
		int forceFollowX;
		// When cameraLocked, no target is computed; only freeFly, the clamps, shake and the
		// rectangle update run.
		if (!cameraLocked) {
			if (GameEngine.cameraFocus == player
					&& (GameEngine.cameraFocus.state == 30 || GameEngine.cameraFocus.state == 31
							|| GameEngine.cameraFocus.state == 32)) {
				// forceFollowX forces horizontal following below, even when the focus has no X
				// velocity.
				forceFollowX = 1;
			} else if (GameEngine.cameraFocus == player && Actor.opponent != null
					&& Actor.opponent.kind == 34 && Actor.opponent.health > 0
					&& Actor.opponent.canReach()
					&& Actor.opponent.distance <= 180) {
				forceFollowX = 1;
			} else if (GameEngine.cameraFocus == player
					&& (GameEngine.cameraFocus.state == 52 || GameEngine.cameraFocus.state == 53
							|| GameEngine.cameraFocus.state == 54
							|| GameEngine.cameraFocus.state == 37 || GameEngine.cameraFocus.state == 38
							|| GameEngine.cameraFocus.state == 128 || GameEngine.cameraFocus.state == 175
							|| GameEngine.cameraFocus.state == 98 || GameEngine.cameraFocus.state == 99
							|| GameEngine.cameraFocus.state == 100
							|| GameEngine.cameraFocus.state == 192 || GameEngine.cameraFocus.state == 193
							|| GameEngine.cameraFocus.state == 101
							|| (GameEngine.cameraFocus.state >= 56 && GameEngine.cameraFocus.state <= 63)
							|| GameEngine.cameraFocus.state == 65
							|| GameEngine.cameraFocus.kind == 37
							|| (GameEngine.cameraFocus.attachedTo != null
									&& GameEngine.cameraFocus.attachedTo.kind == 47))) {
				forceFollowX = 1;
			} else if (GameEngine.cameraFocus == cursorActor
					&& (GameEngine.cameraFocus.state == 9 || GameEngine.cameraFocus.state == 19
							|| GameEngine.cameraFocus.state == 20
							|| GameEngine.cameraFocus.state == 22 || GameEngine.cameraFocus.state == 23
							|| GameEngine.cameraFocus.state == 24
							|| GameEngine.cameraFocus.state == 25 || GameEngine.cameraFocus.state == 33
							|| GameEngine.cameraFocus.state == 34 || GameEngine.cameraFocus.state == 35)) {
				forceFollowX = 1;
			} else {
				forceFollowX = 0;
			}

			int lockX;
			int lockY;
			if (cameraAnchor != null && cameraAnchor.frameBoxes != null) {
				// Anchor modes: 0 locks both axes to an offset from the anchor's frameBoxes. Mode
				// 2 tests each axis alone. A delta of exactly 1 locks that axis without moving its
				// target, a larger delta sets the target to focus minus delta, and 0 or less
				// leaves the axis free. Mode 1 is handled later as a bounds clamp, and any other
				// value leaves both axes free.
				switch (cameraAnchor.attackRange) {
				case 0:
					viewTargetX = GameEngine.cameraFocus.posX
							- (cameraAnchor.frameBoxes[2] - cameraAnchor.posX);
					viewTargetY = GameEngine.cameraFocus.posY
							- (cameraAnchor.frameBoxes[3] - cameraAnchor.posY);
					lockX = 1;
					lockY = 1;
					forceFollowX = 1;
					break;
				case 2:
					lockX = cameraAnchor.frameBoxes[2] - cameraAnchor.posX;
					lockY = cameraAnchor.frameBoxes[3] - cameraAnchor.posY;
					if (lockX == 1) {
						lockX = 1;
					} else if (lockX > 1) {
						viewTargetX = GameEngine.cameraFocus.posX - lockX;
						lockX = 1;
					} else {
						lockX = 0;
					}
					if (lockY == 1) {
						lockY = 1;
					} else if (lockY > 1) {
						viewTargetY = GameEngine.cameraFocus.posY - lockY;
						lockY = 1;
					} else {
						lockY = 0;
					}
					break;
				default:
					lockX = 0;
					lockY = 0;
					break;
				}
			} else {
				lockX = 0;
				lockY = 0;
			}


			// While a holder exists, the vertical target is locked here and set from the holder
			// after movement.
			if (holderFound) {
				lockY = 1;
			}


			//update CameraX
			if (viewOverrideX != 0) {
				viewTargetX = viewOverrideX;
				viewOverrideX = 0;
			} else if (lockX == 0) {
				// Not locked on the anchor camera X
				if (companionActor != null && companionActor.controlMode == 1
						&& companionActor.canReach()) {
					// Frames the companion and the focus together. Positions 400 and 600 with a
					// 480-wide view give 500 - 240 = 260.
					viewTargetX = ((companionActor.posX + GameEngine.cameraFocus.posX) / 2)
							- Layout.screenWidth / 2;
				} else {
					if (GameEngine.cameraFocus == player
							&& (GameEngine.cameraFocus.state == 30 || GameEngine.cameraFocus.state == 31
									|| GameEngine.cameraFocus.state == 32
									|| (GameEngine.cameraFocus.state >= 56 && GameEngine.cameraFocus.state <= 63)
									|| (GameEngine.cameraFocus.state >= 71 && GameEngine.cameraFocus.state <= 78)
									|| (GameEngine.cameraFocus.state >= 137 && GameEngine.cameraFocus.state <= 140)
									|| GameEngine.cameraFocus.state == 142
									|| GameEngine.cameraFocus.state == 133
									|| GameEngine.cameraFocus.state == 134
									|| GameEngine.cameraFocus.state == 65
									|| GameEngine.cameraFocus.state == 37
									|| GameEngine.cameraFocus.state == 38
									|| GameEngine.cameraFocus.state == 128
									|| GameEngine.cameraFocus.state == 175 || GameEngine.cameraFocus.kind == 37)) {
						viewTargetX = GameEngine.cameraFocus.posX - Layout.screenWidth / 2;
					} else if (GameEngine.cameraFocus.attachedTo != null
							&& GameEngine.cameraFocus.attachedTo.kind == 47) {
						viewTargetX = GameEngine.cameraFocus.posX - Layout.screenWidth / 2
								+ (GameEngine.cameraFocus.facingLeft ? -Layout.screenWidth / 10
										: Layout.screenWidth / 10);
					} else if (Actor.opponent != null
							&& Actor.opponent.kind == 34 && Actor.opponent.health > 0
							&& Actor.opponent.canReach()
							&& Actor.opponent.distance <= 180) {
						// Centres the midpoint of the focus and the opponent; easeLimit drops from 28
						// to 14.
						viewTargetX = (GameEngine.cameraFocus.posX + Actor.opponent.posX - Layout.screenWidth) / 2;
						easeLimit /= 2;
					} else if (cursorActor != null
							&& (cursorActor.state == 15 || cursorActor.state == 9
									|| cursorActor.state == 14
									|| cursorActor.state == 13
									|| cursorActor.state == 21 || cursorActor.state == 27)) {
						viewTargetX = (GameEngine.cameraFocus.posX + cursorActor.posX - Layout.screenWidth) / 2;
					} else {
						/* In other cases look ahead in the facing direction */
						viewTargetX = GameEngine.cameraFocus.facingLeft ? (GameEngine.cameraFocus.posX - Layout.screenWidth
								* 3 / 4)
								: (GameEngine.cameraFocus.posX - Layout.screenWidth / 4);
					}
				}
			}

			//update CameraY
			if (viewOverrideY != 0) {
				viewTargetY = viewOverrideY;
				viewOverrideY = 0;
				// A vertical override while the player is standing gives ten frames of the faster
				// vertical ease of 7.
				if (GameEngine.cameraFocus == player && GameEngine.cameraFocus.velY == 0) {
					snapFrames = 10;
				}
			} else if (lockY == 0) {
				// Runs before the state tests below, so they read the state after this call.
				if (levelTypes[levelIndex] != 4 && !GameEngine.cameraFocus.controlled
						&& (!isScriptRunning() || !cutscenePlaying)) {
					GameEngine.cameraFocus.checkAboveTile();
				}
				if (GameEngine.cameraFocus.state == 52) {
					viewTargetY = GameEngine.cameraFocus.posY - Layout.screenHeight / 2;
				} else if (GameEngine.cameraFocus.state == 112
						|| GameEngine.cameraFocus.state == 113
						|| GameEngine.cameraFocus.state == 12
						|| (GameEngine.cameraFocus.state >= 7 && GameEngine.cameraFocus.state <= 11)
						|| (GameEngine.cameraFocus.attachedTo != null && GameEngine.cameraFocus.attachedTo.kind == 47)) {
					viewTargetY = GameEngine.cameraFocus.posY - Layout.screenHeight * 2 / 3;
				} else if (cursorActor != null
						&& (cursorActor.state == 15 || cursorActor.state == 9
								|| cursorActor.state == 14
								|| cursorActor.state == 13
								|| cursorActor.state == 21 || cursorActor.state == 27)) {
					viewTargetY = (GameEngine.cameraFocus.posY + cursorActor.posY - Layout.screenHeight) / 2;
				} else if ((GameEngine.cameraFocus.state >= 71 && GameEngine.cameraFocus.state <= 78)
						|| (GameEngine.cameraFocus.state >= 137 && GameEngine.cameraFocus.state <= 140)
						|| GameEngine.cameraFocus.state == 142
						|| GameEngine.cameraFocus.state == 133
						|| GameEngine.cameraFocus.state == 134) {
					viewTargetY = GameEngine.cameraFocus.posY - Layout.screenHeight / 2;
				} else if (GameEngine.cameraFocus == cursorActor
						&& GameEngine.cameraFocus.state == 42) {
					viewTargetY = GameEngine.cameraFocus.posY - Layout.screenHeight / 2;
				} else if (GameEngine.cameraFocus == player
						&& (GameEngine.cameraFocus.state == 164 || GameEngine.cameraFocus.state == 165)) {
					// Keeps altBounds at least 96 px from the top and bottom view edges; the 48 px
					// margin below is applied afterwards as well.
					if (GameEngine.cameraFocus.altBounds[1] < viewTargetY + 96) {
						viewTargetY = GameEngine.cameraFocus.altBounds[1] - 96;
					} else if (GameEngine.cameraFocus.altBounds[3] > viewTargetY + Layout.screenHeight
							- 96) {
						viewTargetY = GameEngine.cameraFocus.altBounds[3] + 96 - Layout.screenHeight;
					}
				} else if ((levelTypes[levelIndex] != 4)
						&& (GameEngine.cameraFocus.controlled || (snapMask & flags) != 0)) {
					// When no branch matches, viewTargetY keeps last frame's target, because it is a
					// static field.
					viewTargetY = GameEngine.cameraFocus.posY - Layout.lowerHalfY;
				}

				// Every focus except cursorActor in state 42 is kept 48 px inside the top and
				// bottom view edges. For example, altBounds[1] 300 with target 280 moves the
				// target to 252.
				if (GameEngine.cameraFocus != cursorActor || GameEngine.cameraFocus.state != 42) {
					if (GameEngine.cameraFocus.altBounds[1] < viewTargetY + 48) {
						viewTargetY = GameEngine.cameraFocus.altBounds[1] - 48;
					} else if (GameEngine.cameraFocus.altBounds[3] > viewTargetY + Layout.screenHeight
							- 48) {
						viewTargetY = GameEngine.cameraFocus.altBounds[3] + 48 - Layout.screenHeight;
					}
				}
			}

			// keep the target inside the anchor's bounds
			if (cameraAnchor != null && cameraAnchor.bounds != null
					&& cameraAnchor.attackRange == 1) {
				int left = cameraAnchor.bounds[0];
				int top = cameraAnchor.bounds[1];
				int right = cameraAnchor.bounds[2];
				int bottom = cameraAnchor.bounds[3];
				if (viewTargetX < left) {
					viewTargetX = left;
				} else if (viewTargetX + Layout.screenWidth > right) {
					viewTargetX = right - Layout.screenWidth;
				}
				if (viewTargetY < top) {
					viewTargetY = top;
				} else if (viewTargetY + Layout.screenHeight > bottom) {
					viewTargetY = bottom - Layout.screenHeight;
				}
			}

			if (snapPending
					&& lastFocusFixedX != GameEngine.cameraFocus.fixedX
					&& GameEngine.cameraFocus.fixedX < GameEngine.viewX
					&& GameEngine.cameraFocus.fixedX > GameEngine.viewX + Layout.screenWidth) {
				snapPending = false;
			}

			// Ease rule: a pending snap uses the full limit. A changed focus fixedX raises the
			// ease by one per frame up to the limit. An unchanged fixedX drops it back to half the
			// limit, which is 14, or 7 after the opponent branch halves it.
			if (snapPending) {
				cameraEase = easeLimit;
			} else if (lastFocusFixedX != GameEngine.cameraFocus.fixedX) {
				if (cameraEase < easeLimit)
					cameraEase++;
			} else {
				cameraEase = easeLimit / 2;
			}

			// Applied after the ramp, so in these player states the ease is always 15.
			if (player.state == 60 || player.state == 57
					|| player.state == 58 || player.state == 59
					|| player.state == 62 || player.state == 63
					|| player.state == 56 || player.state == 61) {
				cameraEase = 15;
			}


			// Stored only after the comparison above; storing it earlier would make every frame
			// look unchanged.
			lastFocusFixedX = GameEngine.cameraFocus.fixedX;
			if ((snapMask & flags) != 0) {
				GameEngine.viewX = viewTargetX;
				GameEngine.cameraY = viewTargetY;
				cameraVelX = 0;
				cameraVelY = 0;
				// For level type 4, cameraMaxY equal to screenHeight makes the limit check below
				// hold cameraY at 0 outside cutscenes and bombs. Other level types clear all four
				// limits.
				if (levelTypes[levelIndex] == 4) {
					cameraMinX = 0;
					cameraMaxX = 0;
					cameraMinY = 0;
					cameraMaxY = Layout.screenHeight;
				} else {
					cameraMaxY = 0;
					cameraMaxX = 0;
					cameraMinY = 0;
					cameraMinX = 0;
				}
			} else {

				// here we handle the main CameraX
				if (GameEngine.cameraFocus.velX == 0
						&& (followMask & flags) == 0
						&& forceFollowX == 0
						&& !snapPending
						&& (cursorActor == null || (cursorActor.state != 15
								&& cursorActor.state != 9
								&& cursorActor.state != 14
								&& cursorActor.state != 13
								&& cursorActor.state != 21 && cursorActor.state != 27))) {
					cameraVelX = 0;
				} else {
					// Level type 4 jumps to the target in one step; other types pass through
					// clampHalf with the current ease.
					if (levelTypes[levelIndex] == 4) {
						cameraVelX = viewTargetX - GameEngine.viewX;
					} else {
					cameraVelX = clampHalf(viewTargetX - GameEngine.viewX, cameraEase);
					}
				}

				int easeY;
				// snapFrames counts down once per moving frame. The vertical ease is 7 while it
				// lasts and 28 afterwards.
				if (snapFrames > 0) {
					easeY = 7;
					snapFrames--;
				} else {
					easeY = 28;
				}

				// here we handle the main CameraY
				cameraVelY = clampHalf(viewTargetY - GameEngine.cameraY, easeY);

				// finally apply cameraVel
				GameEngine.viewX += cameraVelX;
				GameEngine.cameraY += cameraVelY;
			}

			// Overrides both the eased vertical position and the target.
			if (holderFound) {
				viewTargetY = Creature.holder.posY - Layout.screenHeight;
				GameEngine.cameraY = viewTargetY;
			}
		}

		// Centres on the focus, overriding any target; the level clamps below still apply.
		if (Actor.freeFly) {
			GameEngine.viewX = GameEngine.cameraFocus.posX - Layout.screenWidth / 2;
			GameEngine.cameraY = GameEngine.cameraFocus.posY - Layout.screenHeight / 2;
		}

		//limit the camera
		if (GameEngine.viewX < 0) {
			GameEngine.viewX = 0;
			cameraVelX = 0;
		} else if (GameEngine.viewX > canvasWidth - Layout.screenWidth) {
			GameEngine.viewX = canvasWidth - Layout.screenWidth;
			cameraVelX = 0;
		}
		if (GameEngine.cameraY < 0) {
			GameEngine.cameraY = 0;
			cameraVelY = 0;
		} else if (GameEngine.cameraY > levelHeight - Layout.screenHeight) {
			GameEngine.cameraY = levelHeight - Layout.screenHeight;
			cameraVelY = 0;
		}
		// Runs after the level clamp, so while switchTimer is positive the camera can leave the
		// level bounds. cameraVelY is not cleared here.
		if (switchTimer > 0) {
			GameEngine.viewX = GameEngine.cameraFocus.posX - Layout.screenWidth / 2;
			GameEngine.cameraY = viewTargetY;
			cameraVelX = 0;
		} else if (!isScriptRunning()) {
			// A limit of 0 means unset, since every check needs a positive value. These limits are
			// skipped during cutscenes.
			if (cameraMinX > 0 && GameEngine.viewX < cameraMinX) {
				GameEngine.viewX = cameraMinX;
				cameraVelX = 0;
			} else if (cameraMaxX > 0 && GameEngine.viewX > cameraMaxX - Layout.screenWidth) {
				GameEngine.viewX = cameraMaxX - Layout.screenWidth;
				cameraVelX = 0;
			}
			if (cameraMinY > 0 && GameEngine.cameraY < cameraMinY) {
				GameEngine.cameraY = cameraMinY;
				cameraVelY = 0;
			} else if (cameraMaxY > 0 && GameEngine.cameraY > cameraMaxY - Layout.screenHeight) {
				GameEngine.cameraY = cameraMaxY - Layout.screenHeight;
				cameraVelY = 0;
			}
		}

		// The position has already moved this frame; only the stored velocities are cleared.
		if (gameState == 21) {
			cameraVelX = 0;
			cameraVelY = 0;
		}
		// screen shake
		if (GameEngine.shakeStrength > 0) {
			if (shakeSteady) {
				GameEngine.cameraY += blinkCounter % 2 >= 1 ? GameEngine.shakeStrength : -GameEngine.shakeStrength;
			} else {
				GameEngine.cameraY += ((GameEngine.shakeStrength & 1) != 0 ? -GameEngine.shakeStrength : GameEngine.shakeStrength);
				GameEngine.shakeStrength--;
			}
		}

		// store the visible rectangle
		cameraRect[0] = GameEngine.viewX;
		cameraRect[1] = GameEngine.cameraY;
		cameraRect[2] = GameEngine.viewX + Layout.screenWidth;
		cameraRect[3] = GameEngine.cameraY + Layout.screenHeight;

		// Horizontal change over this call after clamps. Shake only touches Y, so it never enters
		// here. A previous value of 100 and a new one of 108 give 8.
		cameraDeltaX = GameEngine.viewX - oldViewX;

		scaleCenterX = GameEngine.viewX + Layout.halfWidth;
		scaleCenterY = GameEngine.cameraY + 32;
	}

	/**
	 * The index uses 48 entries per row: column 5, row 2 gives 101.
	 */
	private static void scheduleFrame(int column, int row) {
		drawSmallBorder(row * 48 + column);
	}

	private static void loadLevelTiles(int palette) {
		try {
			openPack("/1");
			if (Layout.screenWidth == 427) {
				smallFont = loadRecord(2);
			} else if (Layout.screenWidth == 480) {
				smallFont = loadRecord(3);
			} else if (Layout.screenWidth == 569) {
				smallFont = loadRecord(4);
			}
			smallFont.buildPalette(palette, 0, -1, -1);
			backgroundImage = BitmapImage.create(Layout.screenWidth, Layout.screenHeight);
			backBuffer = backgroundImage.getGraphics();
			int width = smallFont.paletteCache[palette][0].getWidth();
			int height = smallFont.paletteCache[palette][0].getHeight();
			int length = smallFont.paletteCache[palette].length;
			// tile the frames into the background image
			for (int i = 0; i < smallFont.paletteCache[palette].length; i++) {
				if (Layout.screenWidth == 569) {
					backBuffer.drawRegion(smallFont.paletteCache[palette][i], 0, 0, width, height, 0, i % 4 * width,
							i / 4 * height, 0);
				} else {
					backBuffer.drawRegion(smallFont.paletteCache[palette][i], 0, 0, width, height, 0, i % 3 * width,
							i / 3 * height, 0);
				}
			}
			smallFont = loadRecord(5);
			smallFont.buildPalette(0, 0, -1, -1);
			backdropImage = smallFont.paletteCache[0][0];
			smallFont.paletteCache[0][0] = null;
			smallFont = null;
			closePack();
		} catch (Exception e) {}
	}

	public static void queueTrack(int track, int repeats) {
		// track must be below 37, the array length, and needs a clip loaded. A request for
		// playingTrack is ignored, as is any request while menuReady is false.
		if (menuReady && track >= 0 && soundPlayers[track] != null
				&& track != playingTrack) {
			nextTrack = track;
			repeatsLeft = repeats;
			stopRequested = true;
			pendingStart = true;
		}
	}

	/**
	 * timerIdx must be 0 to 4.
	 */
	public static void incrementCounter(int timerIdx) {
		timers[timerIdx]++;
	}

	static void drawSparkles(int x, int y) {
		if (levelTypes[levelIndex] == 4) {
			graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
			graphics.setColor(0xffffff);

			// particleRadii and particleAngles need at least 10 entries.
			for (int i = 0; i < 10; i++) {
				// The growth factor is cameraDrift*32/-2048, which is 32 at the default drift, so
				// each call adds an eighth: radius 64 grows by 8. A drift of 0 freezes the
				// sparkles, and a positive drift shrinks them.
				int tmp = ((particleRadii[i] * ((cameraDrift * 32) / -2048)) >> 8);
				particleRadii[i] += tmp;

				if (particleRadii[i] >= 256) {
					particleRadii[i] = randomRange(20, 128);
				}

				int radiusTmp;
				// Scales the radius by 140/256, so 128 becomes 70.
				radiusTmp = ((particleRadii[i] * 140) >> 8);

				// polar to screen coordinates
				int ang = particleAngles[i];
				// Angles wrap at 256 steps. Index 64 - ang sits a quarter of that range away and
				// supplies the Y term.
				int sparkleX = x + ((angleTable[ang & 0xFF] * radiusTmp) >> 8);
				int sparkleY = y - ((radiusTmp * angleTable[(64 - ang) & 0xFF]) >> 8);

				int sparkleSize;
				// Size grows by one pixel per 64 of radius and is never below 1; a radius of 200
				// gives 3.
				sparkleSize = particleRadii[i] / 64;
				if (sparkleSize < 1) {
					sparkleSize = 1;
				}

				graphics.fillRect(sparkleX, sparkleY, sparkleSize, sparkleSize);
			}

		}

	}

	private static void handleKeyInput(int menu) {
		int disabledValue = 0;
		if (dialogOpen) {
			if (hasEnabledFlag(131072)) {
				dialogOpen = false;
				blinkCounter = 0;
			} else if (hasEnabledFlag(262144)) {
				playSound(19);
				dialogOpen = false;
				if (menuItemIds[menu][GameEngine.selectedIndex] == 8) {
					gameState = 11;
				} else if (menuItemIds[menu][GameEngine.selectedIndex] == 13) {
					startLevel(false);
				} else if (menuItemIds[menu][GameEngine.selectedIndex] == 0) {
					resetGame();
					setGameState(2);
				} else if (menuItemIds[menu][GameEngine.selectedIndex] == 80) {
					resetSeed();
				} else if (menuItemIds[menu][GameEngine.selectedIndex] == 29
						|| menuItemIds[menu][GameEngine.selectedIndex] == 30
						|| menuItemIds[menu][GameEngine.selectedIndex] == 31) {
					popScreen();
					writeByte(saveData, activeIndex + 8, 0);
					writeByte(saveData, activeIndex + 11, 0);
					writeByte(saveData, activeIndex + 14, 0);

					// Wipes the chosen slot's records: bytes activeIndex+8, +11 and +14, nine
					// bytes from activeIndex*9+17 and nine shorts from activeIndex*18+161. For
					// slot 1 that is bytes 9, 12 and 15, bytes 26 to 34 and shorts at 179 to 195.
					for (int level = 0; level < 9; ++level) {
						writeByte(saveData, activeIndex * 9 + 17 + level, 0);
						writeShort(saveData, activeIndex * 9 * 2 + 161 + level * 2, (short) 0);
					}

					handleSave(true);
					showLevelIntro(0);
				}
			}
		} else if (hasEnabledFlag(131072)) {
			/* Cancel/Back */
			if (menu == 2 || menu == 7 || menu == 5 || menu == 6 || menu == 4
					|| menu == 8) {
				popScreen();
				if (menu == 5) {
					// Byte 5 holds the active slot, as case 2 also reads it. Back from menu 5
					// returns to menu 3 when that slot's byte at +11 is 1 to 8, and to menu
					// 0 otherwise.
					if (readByte(saveData, readByte(saveData, 5) + 11) != 0
							&& readByte(saveData, readByte(saveData, 5) + 11) < 9) {
						menuIndex = 3;
					} else {
						menuIndex = 0;
					}
				}
			} else if (menu == 1) {
				resetGame();
				setGameState(2);
			}

			// Checked after the branch above, so back on menu 0 or 3 exits the app.
			if (menu == 0 || menu == 3) {
				GameActivity.instance.exitProcess();
			}
		} else if (menu == 1 && hasEnabledFlag(1048576)) {
			if (menu == 2 || menu == 7 || menu == 5 || menu == 6 || menu == 4
					|| menu == 8) {
				popScreen();
				if (menu == 5) {
					if (readByte(saveData, readByte(saveData, 5) + 11) != 0
							&& readByte(saveData, readByte(saveData, 5) + 11) < 9) {
						menuIndex = 3;
					} else {
						menuIndex = 0;
					}
				}
			} else if (menu == 1) {
				setGameState(8);
				playLevelMusic();
			}
		} else if (hasEnabledFlag(327712)) {
			if (menu == 2) {
				// In gameMode 1, a level starts only if its byte at 116 + index is nonzero, unless
				// cheatFlag is set.
				if (gameMode != 1 || readByte(saveData, GameEngine.selectedIndex + 116) != 0 || cheatFlag) {
					playSound(19);
					int level = GameEngine.selectedIndex;
					popScreen();
					popScreen();
					showLevelIntro(level);
				}
			} else {
				// On state 2 in menu 0 or 3, the background is rebuilt before the action.
				// backBuffer is reassigned inside loadLevelTiles before drawHighlight uses it.
				if (gameState == 2 && (menuIndex == 0 || menuIndex == 3)) {
					backgroundImage = null;
					backBuffer = null;
					levelLoaded = true;
					firstFrame = true;
					loadLevelTiles(0);
					drawHighlight(backBuffer, 0, 0, Layout.screenWidth, Layout.screenHeight, -1342177280);
				}

				// Switches on the selected entry's id from menuItemIds, not on its position.
				switch (menuItemIds[menu][GameEngine.selectedIndex]) {
				case 0:
					dialogOpen = true;
					break;
				case 1:
					pushScreen();
					GameEngine.selectedIndex = 0;
					firstItem = 0;
					menuIndex = 4;
					gameMode = 0;
					continueMode = false;
					break;
				case 2:
					gameMode = 0;
					activeIndex = readByte(saveData, 5);
					showLevelIntro(readByte(saveData, activeIndex + 11));
					break;
				case 3:
					gameMode = 0;
					pushScreen();
					GameEngine.selectedIndex = 0;
					menuIndex = 4;
					continueMode = true;
					break;
				case 4:
					pushScreen();
					GameEngine.selectedIndex = 0;
					menuIndex = gameState == 14 ? 6 : 5;
					break;
				case 5:
					pushScreen();
					setGameState(4);
					GameEngine.selectedIndex = 0;
					difficulty = 0;
					break;
				case 6:
					pushScreen();
					GameEngine.selectedIndex = 0;
					menuIndex = 7;
					break;
				case 7:
					pushScreen();
					setGameState(6);
					break;
				case 8:
					dialogOpen = true;
					break;
				case 12:
					setGameState(8);
					playLevelMusic();
					break;
				case 13:
					dialogOpen = true;
					break;
				case 24:
					// menuReady and musicOn always flip together. Turning them off clears
					// playingTrack, so the next queueTrack to the same target is not ignored.
					menuReady = !menuReady;
					musicOn = !musicOn;
					blinkCounter = 0;
					if (!menuReady) {
						stopSound();
						playingTrack = -1;
					} else if (gameState == 2) {
						// Relies on menuReady having just been set true, which queueTrack requires.
						queueTrack(0, 1);
					} else {
						playTrack(36, 1, false);
					}
					break;
				case 28:
					if (MessageBox.canShow()) {
						setFlag(0);
						pushScreen();
						setGameState(7);
						MessageBox.show(lookupString(menuTextGroup, 26) + "...", loadSlot);
					}
					break;
				case 29:
				case 30:
				case 31:
					activeIndex = GameEngine.selectedIndex;
					// Slots 1 and 2 open only if bytes 6 and 7 are nonzero. The return also skips
					// the closing sound.
					if (activeIndex == 1 && readByte(saveData, 6) == 0 ||
							activeIndex == 2 && readByte(saveData, 7) == 0) {
						return;
					}
					if (continueMode) {
						if (cheatFlag) {
							cursorLimit = 9;
						} else {
							// Slot progress plus one, capped at 9; cheatFlag unlocks all 9.
							cursorLimit = readByte(saveData, activeIndex + 8) + 1;
							if (cursorLimit > 9) cursorLimit = 9;
						}
						pushScreen();
						GameEngine.selectedIndex = 0;
						menuIndex = 2;
					} else {
						// A slot with progress opens the confirm dialog, whose 29 to 31 branch
						// wipes the slot before starting level 0.
						if (readByte(saveData, activeIndex + 8) > 0) {
							dialogOpen = true;
						} else {
							popScreen();
							showLevelIntro(0);
						}
					}
					break;
				case 34:
					pushScreen();
					GameEngine.selectedIndex = 0;
					menuIndex = 8;
					break;
				case 35:
					gameMode = 1;
					cursorLimit = 9;
					pushScreen();
					GameEngine.selectedIndex = 0;
					menuIndex = 2;
					break;
				case 36:
					gameMode = 2;
					if (isSaveValid()) {
						popScreen();
						showLevelIntro(0);
						break;
					}
					// gameMode stays 2 when the mode is unavailable, and the closing sound is
					// skipped.
					return;
				case 46:
				case 47:
					lastMenuAction = GameEngine.selectedIndex;
					pushScreen();
					setGameState(5);
					GameEngine.selectedIndex = 0;
					break;
				case 80:
					dialogOpen = true;
					break;
				case 87: /* Sound */
					soundOn = !soundOn;
					blinkCounter = 0;
					// Byte 3 stores 1 when sound is off and 0 when it is on. Byte 4 below stores 1
					// while altMode is on.
					writeByte(saveData, 3, (byte) (!soundOn ? 1
							: disabledValue));
					handleSave(true);
					break;
				case 92:
					pushScreen();
					setGameState(28);
					break;
				case 94: /* ALT MODE SWITCH */
					altMode = !altMode;
					blinkCounter = 0;
					writeByte(saveData, 4, (byte) (altMode ? 1 : disabledValue));
					handleSave(true);
					break;
				default:
					break;
				}

				playSound(19);
			}
		}
	}

	/**
	 * Clears both cached images before switching to screen 9. levelIndex indexes levelTypes, so it
	 * must be 0 to 8.
	 */
	static void showLevelIntro(int levelIndex) {
		backdropImage = null;
		backgroundImage = null;
		GameEngine.levelIndex = levelIndex;
		setGameState(9);
	}
    static Animator primarySprite;
    // While limitedAnimation is set, only mainAnimator and typeSprites[26] and [29] advance their
    // frames (Creature's frame timer). Nothing sets it yet.
    static boolean limitedAnimation;
    static Animator mainAnimator;
    public static int letterboxTarget;
    public static int letterboxHeight;
    static int lastMappedKey;
    static Animator secondarySprite = null;
    static Animator tertiarySprite = null;
    static Animator quaternarySprite = null;
    static int lastKeyCode = -1;
    public static boolean actionPending = false;

    // Moves the letterbox bars toward their target height in steps of at most 20 pixels, then draws them.
    private static void drawLetterbox(int arg) {
        if (GameEngine.letterboxTarget != GameEngine.letterboxHeight) {
            // With height 50 and target 0, the height goes 30, then 10, then snaps to 0 because
            // the gap is under 20.
            int delta = GameEngine.letterboxTarget - GameEngine.letterboxHeight;
            if (delta > -20 && delta < 20) {
                GameEngine.letterboxHeight = GameEngine.letterboxTarget;
            } else {
                GameEngine.letterboxHeight = (delta > 0 ? 20 : -20) + GameEngine.letterboxHeight;
            }
        }
        // The clip is reset first so a clip left by earlier drawing cannot cut the bars.
        GameEngine.graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
        if (GameEngine.letterboxHeight > 0) {
            GameEngine.graphics.setColor(0);
            GameEngine.graphics.fillRect(0, 0, Layout.fullWidth, GameEngine.letterboxHeight);
            GameEngine.graphics.fillRect(0, Layout.fullHeight - GameEngine.letterboxHeight, Layout.fullWidth, GameEngine.letterboxHeight);
        }
    }

    @Override
    protected void onKeyPressed(int keyCode) {
        GameEngine.lastKeyCode = keyCode;
        // Key 7 and the digit codes 48 to 57 are recorded in lastKeyCode but never set any flags.
        if (keyCode != 7 && (keyCode < 48 || keyCode > 57)) {
            GameEngine.keyPressedMask |= GameEngine.flagForCode(keyCode);
            // In state 8, while the player is in state 177 or bonusCount is at least 1, a press is
            // not added to the active or held flags; clearFlags runs instead with the complement
            // of 131072.
            if ((GameEngine.gameState != 8 || GameEngine.player == null || GameEngine.player.state != 177) && (GameEngine.gameState != 8 || GameEngine.bonusCount < 1)) {
                GameEngine.activeFlags |= GameEngine.keyPressedMask;
                GameEngine.heldFlags |= GameEngine.keyPressedMask;
            } else {
                GameEngine.clearFlags(-131073);
            }
        }
    }

    @Override
    protected void onKeyReleased(int keyCode) {
        // The last action's mask is blocked along with the released key, so a touch-mapped action
        // ends with it.
        GameEngine.blockedFlags |= GameEngine.keyToButtonMask(GameEngine.lastActionCode);
        GameEngine.blockedFlags |= GameEngine.flagForCode(keyCode);
        GameEngine.heldFlags &= ~GameEngine.blockedFlags;
    }

    @Override
    protected void onPause() {
        GameEngine.stopSound();
        // The guard makes a second pause without a resume do only the first stopSound.
        if (!GameEngine.musicPaused) {
            GameEngine.musicPaused = true;
            GameEngine.pausedTrack = -1;
            // pausedTrack ends up holding playingTrack; onResume queues track 0 again when it is 0.
            int track = GameEngine.playingTrack;
            GameEngine.stopSound();
            GameEngine.pausedTrack = track;
            // A touch button still held is released so its action does not stay on through the
            // pause.
            if (GameEngine.heldButtonCode != -1) {
                this.onKeyReleased(GameEngine.heldButtonCode);
                GameEngine.heldButtonCode = -1;
                GameEngine.resetInput();
            }

            GameEngine.activeButton = null;
        }
    }

    @Override
    protected void onResume() {
        if (GameEngine.musicPaused) {
            if (GameEngine.gameState != 9) {
            }

            if (GameEngine.gameState != 1 && GameEngine.gameState != 9 && GameEngine.gameState != 15 && GameEngine.gameState != 26) {
                GameEngine.blinkCounter = 0;
            }

            if (GameEngine.gameState == 8 && (!GameEngine.isScriptRunning() || !GameEngine.cutscenePlaying) && GameEngine.lives == 0 && GameEngine.cameraIdle != 1 && GameEngine.bonusCount < 1) {
                GameEngine.selectedIndex = 0;
                // pausedTrack is saved around setGameState so the check below sees the value from before
                // the screen change.
                int savedPausedTrack = GameEngine.pausedTrack;
                GameEngine.setGameState(14);
                GameEngine.pausedTrack = savedPausedTrack;
            }
            else if (GameEngine.isScriptRunning() && GameEngine.cutscenePlaying) {
                GameEngine.playLevelMusic();
            }

            // Restarting the tick clock here keeps run() from seeing the whole pause as one long
            // frame.
            GameEngine.lastTickTime = System.currentTimeMillis();
            GameEngine.musicPaused = false;
            // Track 0 is queued once; resetting pausedTrack to -1 keeps a later resume from queuing
            // it again.
            if (GameEngine.pausedTrack == 0) {
                GameEngine.queueTrack(0, 1);
                GameEngine.pausedTrack = -1;
            }

            GameEngine.resetInput();
        }
    }

    public boolean checkSpriteCollision() {
        try {
            GameEngine.collisionFound = false;
            // Only the first sortedCount entries of drawList are scanned, and the first match
            // ends the scan.
            for (int i = 0; i < GameEngine.sortedCount; ++i) {
                if ((GameEngine.drawList[i].kind == 27) || (GameEngine.drawList[i].kind == 53) || (GameEngine.drawList[i].kind == 34) || (GameEngine.drawList[i].kind == 61) || (GameEngine.drawList[i].kind == 72)) {
                    if (GameEngine.drawList[i].distance > GameEngine.drawList[i].attackReach) {
                        continue;
                    }

                    // A hit needs the player to face the enemy: it is skipped when the player is
                    // left of it while facing left, or right of it while facing right. Equal posX
                    // always passes this test.
                    if (GameEngine.player.posX < GameEngine.drawList[i].posX && GameEngine.player.facingLeft || (GameEngine.player.posX > GameEngine.drawList[i].posX) && !GameEngine.player.facingLeft || !Actor.containsPoint(GameEngine.touchX + Actor.lastViewX, GameEngine.touchY + Actor.lastViewY, GameEngine.drawList[i].bounds)) {
                        continue;
                    }

                    GameEngine.keyPressedMask |= GameEngine.keyToButtonMask(5);
                    if (GameEngine.isScriptRunning() && GameEngine.keyPressedMask != 131072 && GameEngine.gameState == 8) {
                        GameEngine.resetInput();
                    }

                    GameEngine.lastActionCode = 5;
                    GameEngine.activeFlags |= GameEngine.keyPressedMask;
                    GameEngine.heldFlags |= GameEngine.keyPressedMask;
                    GameEngine.collisionFound = true;
                    return true;
                }

                if (GameEngine.drawList[i].kind == 38) {
                    if (Math.abs(GameEngine.drawList[i].posX - GameEngine.player.posX) >= 80 || !Actor.containsPoint(GameEngine.touchX + Actor.lastViewX, GameEngine.touchY + Actor.lastViewY, GameEngine.drawList[i].bounds)) {
                        continue;
                    }

                    GameEngine.collisionFound = true;
                    // A touched kind 38 sets collisionFound but returns false, so the caller still
                    // goes on to press the touched button's own mapping.
                    return false;
                }

                if (GameEngine.drawList[i].kind != 51 && GameEngine.drawList[i].kind != 33) {
                    continue;
                }

                // Kinds 51 and 33 are measured against cursorActor while Actor.companionLeads is set,
                // otherwise against the player.
                Actor target = Actor.companionLeads ? GameEngine.cursorActor : GameEngine.player;
                int enemyX = GameEngine.drawList[i].posX;
                if (GameEngine.drawList[i].kind == 33) {
                    if (GameEngine.drawList[i].state == 2) {
                        continue;
                    }

                    // Kind 33 is measured 11 pixels right of its posX, so with posX 100 the
                    // 42-pixel test uses 111.
                    enemyX += 11;
                }
                else if (GameEngine.drawList[i].state == 2) {
                    continue;
                }

                if ((Math.abs(enemyX - target.posX) >= 42) || !Actor.containsPoint(GameEngine.touchX + Actor.lastViewX, GameEngine.touchY + Actor.lastViewY, GameEngine.drawList[i].bounds)) {
                    continue;
                }

                GameEngine.keyPressedMask |= GameEngine.keyToButtonMask(5);
                if (GameEngine.isScriptRunning() && GameEngine.keyPressedMask != 131072 && GameEngine.gameState == 8) {
                    GameEngine.resetInput();
                }

                GameEngine.lastActionCode = 5;
                GameEngine.activeFlags |= GameEngine.keyPressedMask;
                GameEngine.heldFlags |= GameEngine.keyPressedMask;
                GameEngine.collisionFound = true;
                return true;
            }
        }
        catch(Exception ignored) {
        }

        return GameEngine.collisionFound;
    }

    @Override
    public void render(Graphics graphics) {
        // Runs once per state change: the buttons are cleared and areasQueued is cleared for the
        // new state.
        if (GameEngine.lastState != GameEngine.gameState) {
            GameEngine.clearButtons();
            GameEngine.lastState = GameEngine.gameState;
            GameEngine.areasQueued = false;
        }

        // Both soft keys are taken before any state is drawn, so each screen sees this frame's
        // values.
        GameEngine.touchedKind = GameEngine.takeTouchedKind();
        GameEngine.releasedOverlayKind = GameEngine.takeReleasedOverlayKind();
        try {
            // The graphics object is only kept for this frame and is set back to null below.
            GameEngine.graphics = graphics;
            Actor.gameCanvas = graphics;
            ++GameEngine.blinkCounter;
            ++GameEngine.tickCount;
            switch(GameEngine.gameState) {
                case 0: {
                    GameEngine.loadGameData();
                    break;
                }
                case 1: {
                    this.updateLogo();
                    break;
                }
                case 2: {
                    GameEngine.drawMenuScreen();
                    break;
                }
                case 4: {
                    GameEngine.drawOptionsScreen();
                    break;
                }
                case 5: {
                    GameEngine.drawTextScreen();
                    break;
                }
                case 6: 
                case 20: {
                    GameEngine.renderScreen();
                    break;
                }
                case 7: {
                    GameEngine.handleSystemInput();
                    break;
                }
                case 8: {
                    // While lives is positive, input is reset before updateFrame and lives drops
                    // by one per frame, so from its initial 2 the first two frames of state 8
                    // ignore input.
                    if(GameEngine.lives > 0) {
                        GameEngine.resetInput();
                    }

                    GameEngine.updateFrame();
                    if(GameEngine.lives > 0) {
                        --GameEngine.lives;
                    }

                    break;
                }
                case 9: {
                    GameEngine.updateLevelIntro();
                    break;
                }
                case 10: {
                    GameEngine.placeholderUpdate();
                    break;
                }
                case 12: 
                case 13: {
                    GameEngine.drawPauseScreen();
                    break;
                }
                case 14: {
                    GameEngine.drawGameScreen();
                    break;
                }
                case 15: {
                    GameEngine.drawResultScreen();
                    break;
                }
                case 17: {
                    GameEngine.renderFrame();
                    GameEngine.updateDialogSprite();
                    break;
                }
                case 18: {
                    GameEngine.drawTitle();
                    break;
                }
                case 21: {
                    GameEngine.paintCurrentState();
                    break;
                }
                case 23: {
                    GameEngine.drawTitleScreen();
                    break;
                }
                case 24: {
                    GameEngine.renderScreen();
                    break;
                }
                case 26: {
                    GameEngine.drawIntro();
                    break;
                }
                case 27: {
                    GameEngine.drawLoadingScreen();
                    break;
                }
                case 28: {
                    this.drawMainMenu();
                    break;
                }
                case 30: {
                    GameEngine.drawEmptyScreen();
                    break;
                }
            }

            GameEngine.go = false;
            if(GameEngine.actionPending) {
                GameEngine.processPendingAction();
            }

            // The soft-key labels are dropped once per state change, and only while no game is
            // running.
            if(GameEngine.lastGameState != GameEngine.gameState && ((GameEngine.lastLeftLabel != null) || (GameEngine.lastRightLabel != null)) && (!GameEngine.isScriptRunning() || !GameEngine.cutscenePlaying)) {
                GameEngine.lastGameState = GameEngine.gameState;
                GameEngine.lastRightLabel = null;
                GameEngine.lastLeftLabel = null;
            }

            // An exception before this point skips advanceInputFrame and the start of the next
            // GameLoopThread.
            GameEngine.graphics = null;
            GameEngine.advanceInputFrame();
            new GameLoopThread(this).start();
        }
        catch(Exception e) {
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(10);
        // State 11 shuts down and does not post this again, which ends the loop.
        if(GameEngine.gameState == 11) {
            GameActivity.instance.shutdown(true);
        }
        else {
            if(!GameEngine.musicPaused) {
                GameEngine.previousTickTime = GameEngine.lastTickTime;
                GameEngine.lastTickTime = System.currentTimeMillis();
                // Only forward steps under 3000 ms are added, so a pause, a stall or a clock
                // change adds nothing. Ticks at 1000 and 1040 add 40 to timers[2].
                if(GameEngine.gameState == 8 && !GameEngine.isScriptRunning() && (GameEngine.lastTickTime > GameEngine.previousTickTime) && ((GameEngine.lastTickTime - GameEngine.previousTickTime) < 3000)) {
                    GameEngine.timers[2] += (int)(GameEngine.lastTickTime - GameEngine.previousTickTime);
                }

                drawCacheRegion(0, 0, Layout.screenWidth, Layout.screenHeight);

                try {
                    Thread.sleep(5);
                }
                catch(Exception e) {
                }
            }

            // Posting happens even while paused, so the loop keeps running without drawing until
            // resume.
            GameActivity.menuManager.postRunnable(this);
        }
    }

    @Override
    protected void onPointerPressed(int px, int py) {
        DeviceInfo.onTouchDown(px, py);
        GameEngine.touchReleased = false;
        GameEngine.touchDown = true;
        GameEngine.touchX = px;
        GameEngine.touchY = py;

        int index;
        // Areas are scanned from last to first, so the one added latest wins where areas overlap.
        for(index = GameEngine.overlayAreas.size() - 1; index >= 0; --index) {
            ClickArea area = (ClickArea)GameEngine.overlayAreas.elementAt(index);
            // Overlay areas 99 and 100 only respond while their text is non-empty, and 808 only in
            // state 8. A press only remembers the area; the release acts on it.
            if(area.contains(px, py) && ((area.kind == 99 && GameEngine.lastLeftLabel != null && (!GameEngine.lastLeftLabel.equals("")) || area.kind == 100 && GameEngine.lastRightLabel != null && (!GameEngine.lastRightLabel.equals(""))) || GameEngine.gameState == 8 && area.kind == 808)) {
                GameEngine.pressedOverlay = area;
                return;
            }
        }

        if(!GameEngine.altMode) {
            for(index = GameEngine.buttons.size() - 1; index >= 0; --index) {
                ClickArea area = (ClickArea)GameEngine.buttons.elementAt(index);
                if(area.contains(px, py)) {
                    GameEngine.touchedButton = area;
                    GameEngine.activeButton = area;
                    GameEngine.focusedButton = area;
                    if(GameEngine.gameState == 8 && (!GameEngine.isScriptRunning() || !GameEngine.cutscenePlaying)) {
                        if(!GameEngine.loadPending) {
                            for(int i = 0; i < GameEngine.buttonLayout.length; ++i) {
                                // Kind 53 only records lastButtonCode and sends no key press.
                                if(area.kind == GameEngine.buttonLayout[i][4] && area.kind == 53) {
                                    GameEngine.lastButtonCode = area.kind;
                                    return;
                                }

                                if(area.kind == GameEngine.buttonLayout[i][4] && area.kind != 53) {
                                    GameEngine.lastButtonCode = area.kind;
                                    // A different held button is released first; pressing the same
                                    // held button again does nothing, which keeps drags over it
                                    // from repeating the press.
                                    if(GameEngine.heldButtonCode != -1 && GameEngine.heldButtonCode != GameEngine.lastButtonCode) {
                                        this.onKeyReleased(GameEngine.heldButtonCode);
                                        GameEngine.heldButtonCode = -1;
                                    }
                                    else if(GameEngine.heldButtonCode != -1 && GameEngine.heldButtonCode == GameEngine.lastButtonCode) {
                                        return;
                                    }

                                    this.onKeyPressed(area.kind);
                                    // A zero in column 5 releases the button at once instead of keeping it held
                                    if(GameEngine.buttonLayout[i][5] == 0) {
                                        this.onKeyReleased(area.kind);
                                        return;
                                    }

                                    GameEngine.heldButtonCode = area.kind;
                                    return;
                                }
                            }
                        }
                    }

                    return;
                }
            }

            return;
        }

        // In alternate mode, drags are ignored except in states 2, 3, 14 and 28.
        if(!(GameEngine.gameState == 2 || GameEngine.gameState == 14 || GameEngine.gameState == 3 || GameEngine.gameState == 28) && GameEngine.dragged) {
            return;
        }

        for(index = GameEngine.buttons.size() - 1; index >= 0; --index) {
            ClickArea area = (ClickArea)GameEngine.buttons.elementAt(index);
            if(area.contains(px, py)) {
                GameEngine.touchedButton = area;
                GameEngine.activeButton = area;
                GameEngine.focusedButton = area;
                if(!(GameEngine.gameState == 8 && area.kind == 808)) {
                    if(!(GameEngine.gameState == 8 || GameEngine.gameState == 16)) {
                        return;
                    }

                    if(GameEngine.loadPending) {
                        return;
                    }

                    // A touch on a nearby enemy becomes action 5 and replaces the button's own
                    // mapping.
                    if(this.checkSpriteCollision()) {
                        return;
                    }

                    int buttonMask = GameEngine.keyToButtonMask(area.kind);
                    GameEngine.keyPressedMask |= buttonMask;
                    GameEngine.lastMappedKey = buttonMask;
                    GameEngine.lastActionCode = area.kind;
                    GameEngine.activeFlags |= GameEngine.keyPressedMask;
                    GameEngine.heldFlags |= GameEngine.keyPressedMask;
                    return;
                }

                return;
            }
        }
    }

    @Override
    protected void onPointerDragged(int px, int py) {
        DeviceInfo.onTouchMove(px, py);
        GameEngine.dragged = true;
        // A drag cancels the current buttons, then redoes the press at the new point so a control
        // under the finger is picked again.
        GameEngine.activeButton = null;
        GameEngine.pressedOverlay = null;
        this.onPointerPressed(px, py);
    }

    @Override
    protected void onPointerReleased(int px, int py) {
        // The held touch button is released before the touch-up is recorded.
        if(GameEngine.heldButtonCode != -1) {
            this.onKeyReleased(GameEngine.heldButtonCode);
            GameEngine.heldButtonCode = -1;
        }

        DeviceInfo.onTouchUp(px, py);
        GameEngine.actionPending = true;
        GameEngine.dragged = false;
        GameEngine.touchDown = false;
        // Every active flag is cleared on release, not only the ones this touch set.
        GameEngine.activeFlags = 0;
        GameEngine.blockedFlags |= GameEngine.keyToButtonMask(GameEngine.lastActionCode);
        GameEngine.heldFlags &= ~GameEngine.blockedFlags;
        GameEngine.touchReleased = true;
        GameEngine.pointerX = px;
        GameEngine.pointerY = py;

        int index;
        for(index = GameEngine.overlayAreas.size() - 1; index >= 0; --index) {
            ClickArea area = (ClickArea)GameEngine.overlayAreas.elementAt(index);
            // Only the first area under the release point acts, whatever was under the press.
            if(!area.contains(px, py)) {
                continue;
            }

            if(GameEngine.gameState == 8 && area.kind == 808) {
                GameEngine.addFlags(1048576);
            }
            else if(area.kind == 99 && GameEngine.lastLeftLabel != null && (!GameEngine.lastLeftLabel.equals("")) || area.kind == 100 && GameEngine.lastRightLabel != null && (!GameEngine.lastRightLabel.equals(""))) {
                GameEngine.releasedOverlay = area;
                GameEngine.focusedButton = area;
            }

            break;
        }


        for(index = GameEngine.buttons.size() - 1; index >= 0; --index) {
            ClickArea area = (ClickArea)GameEngine.buttons.elementAt(index);
            if(area.contains(px, py)) {
                GameEngine.touchedButton = area;
                GameEngine.focusedButton = area;
                // In state 21 buttons act on release rather than on press.
                if(GameEngine.gameState == 21) {
                    int buttonMask = GameEngine.keyToButtonMask(area.kind);
                    GameEngine.keyPressedMask |= buttonMask;
                    GameEngine.lastMappedKey = buttonMask;
                    GameEngine.lastActionCode = area.kind;
                    GameEngine.activeFlags |= GameEngine.keyPressedMask;
                    GameEngine.heldFlags |= GameEngine.keyPressedMask;
                }

                break;
            }
        }

        GameEngine.activeButton = null;
        GameEngine.pressedOverlay = null;
    }

    // Operand bytes that follow a script message opcode: two for each short argument.
    static int getMessageSize(int key) {
        switch (key) {
            case 100 :
            case 105 :
                return 6;
            case 103 :
                return 0;
            default :
                return 2;
        }
    }

    // The HUD sprite and the move pad's pressed cells come from the menu pack, entries 1 and 2
    // (entries 0 and 5 are read at boot).
    private static void loadMenuAssets() throws IOException {
        openPack("/2");
        hudSprite = loadRecord(1);
        touchPadSprite = loadRecord(2);
    }

    private static void unloadHud() {
        hudSprite = null;
    }

    // The highlight strip is rebuilt on the next menu that draws it.
    private static void freeMenuResources() {
        cachedImage = null;
    }

    // The result screen reads timers[], which the level keeps up to date, so nothing is left to
    // gather here.
    private static void prepareResults() {
    }

    // Called on shutdown: the frame loop stops drawing, as it does while paused.
    static void setStopped(boolean stopped) {
        musicPaused = stopped;
    }

    // Camera target of an actor that steers the view; lockCameraTo also stops the camera's own
    // targeting.
    static void scrollCameraTo(int x, int y) {
        cameraTargetX = x;
        cameraTargetY = y;
    }

    static void lockCameraTo(int x, int y) {
        scrollCameraTo(x, y);
        cameraLocked = true;
    }
}



