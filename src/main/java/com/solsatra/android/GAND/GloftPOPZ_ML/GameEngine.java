package com.solsatra.android.GAND.GloftPOPZ_ML;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

class GameEngine extends GameBase implements Updatable, Drawable2, Drawable, Runnable {
    static Sprite titleFont;
    static Sprite textFont;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static int cameraEase;
    public static int lastFocusState;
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
    static boolean shakeVertical;
    public static Sprite[] cachedFonts;
    private static GameImage backgroundImage;
    private static GameImage backdropImage;
    private static Random random;
    private static Command graphics;
    public static int gameState;
    public static int prevScreen;
    public static int lastGameState;
    public static int blinkCounter;
    public static long lastTickTime;
    public static long previousTickTime;
    public static boolean musicPaused;
    public static int cameraX;
    public static int cameraY;
    public static int coinCount;
    public static int bonusCount;
    public static int cullLeft;
    public static int cullTop;
    public static int cullRight;
    public static int cullBottom;
    public static int cameraOffset;
    private static GameImage gradientImage;
    public static Creature[] bannerSprites;
    public static int chapterSelection;
    private static boolean dialogOpen;
    private static GameImage splashImage;
    private static Sprite smallFont;
    private static Command backBuffer;
    public static int levelIndex;
    public static int nextLevelIndex;
    public static int unlockedLevels;
    public static boolean dirtyFlag;
    static GameImage offscreenImage;
    public static boolean cheatEnabled;
    public static byte menuCursor;
    public static int menuScroll;
    public static boolean exitRequested;
    public static boolean confirmPending;
    public static int cameraIdle;
    private static GameImage mapImage;
    public static Command mapCanvas;
    private static int[][] mapBufferTiles;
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
    public static int bombCount;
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
    public static int bulletCount;
    public static Creature[] extraTiles;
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
    public static int sortedCount;
    private static byte[] scriptBuffer;
    public static int visibleCount;
    public static byte[][][] frameData;
    public static short[] keyTable;
    public static short[] keyCodes;
    public static int[][] layerWidths;
    public static boolean layerReady;
    public static boolean cameraFollowOff;
    public static int layerIndex;
    public static int activeLayer;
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
    private static InputStream resourceStream;
    private static int currentOffset;
    private static short lastOffset;
    private static int[] blockOffsets;
    private static short entryCount;
    private static short[] blockStarts;
    private static int currentBlock;
    static int blockSize;
    private static Creature menuPanel;
    public static int itemCount;
    public static int itemSlotCount;
    public static int itemCursor;
    public static int itemScroll;
    static int scrollStart;
    static int scrollEnd;
    public static boolean scrollDone;
    public static boolean pausedFlag;
    public static int pausedCount;
    public static int shakeColor;
    static int textScroll;
    static int textLimit;
    private static int keyHeldCode;
    public static int pointerDownX;
    public static int pointerDownY;
    public static int introStep;
    public static int introTimer;
    public static String hintText;
    public static String titleText;
    static int touchState;
    static int touchX;
    static int touchY;
    static int[] particleAngles;
    static int[] particleRadii;
    static int eventCount;
    static int pointerX;
    static int pointerY;
    static boolean hasDialog;
    static boolean dragActive;
    static boolean demoEnabled;
    public static int lastActionCode;
    public static boolean collisionFound;
    static Sprite iconSprite = null;
    static Sprite arrowSprite = null;
    static Sprite menuSprite = null;
    static Sprite cursorSprite = null;
    static Sprite hudSprite = null;
    static Sprite frameSprite = null;
    static Sprite popupSprite = null;
    private static Sprite[] layerRenderers = new Sprite[3];
    static int lifeCount = 2;
    public static int tickCount = 0;
    public static final int anchorX = Drawable.LayoutAnchorX - 22;
    public static final int anchorY = Drawable.LayoutAnchorY - 22;
    public static int cameraUnset = -2048;
    public static int[] cameraRect = new int[4];
    public static int frameStep = 1;
    public static int snapMask = 2;
    public static int followMask = 4;
    public static boolean snapPending = false;
    public static int cameraDeltaX = 0;
    static int[] tileUndoStack = new int[500];
    static int tileUndoTop = -1;
    private static int labelOffset = 0;
    private static long splashStartTime = -1L;
    private static int loadSlot = 0;
    private static boolean levelLoaded = false;
    private static int difficulty = 0;
    static final int rightMargin = Drawable.LayoutWidth - 10;
    static int lastMenuAction = 0;
    private static int buttonY = (Drawable.LayoutHeight >> 1) + 6;
    private static int buttonSpacing = 150;
    static final int[] levelTypes = {0, 0, 4, 0, 2, 4, 2, 3, 3};
    static Command offscreenGraphics = null;
    public static int lastPanelX = 24 * 3 / 2;
    public static int lastPanelY = 24;
    public static int[] timers = new int[5];
    private static final int[] baseScore = {200, 300, 500};
    private static final int[] itemBonus = {50, 100, 150};
    private static final int[] fastTimeBonus = {150, 200, 300};
    private static final int[] midTimeBonus = {100, 150, 200};
    private static final int[] slowTimeBonus = {50, 100, 150};
    static int animRow = -1;
    static int animFrame = 0;
    static int animTick = 0;
    static int animFrame2 = 0;
    private static Creature[] pairedActors = new Creature[2];
    public static int activeIndex = 0;
    private static int chapterIndex = 0;
    /**
     * The sums evaluate to 34 and 28 in the first and fourth lists, and to 87, 80, 92 and 94 in
     * the sixth.
     */
    private static int[][] chapterLevels = {{1, 3, 14 * 2 + 6, 14 * 2, 5, 4, 6, 7}, {12, 13, 4, 6, 0}, {10}, {2, 1, 3, 14 * 2 + 6, 14 * 2, 5, 4, 6, 7}, {29, 30, 31}, {24, 70 + 17, 70 + 10, 70 + 22, 70 + 24}, {24, 70 + 17, 70 + 24}, {46, 47}, {35, 36}};
    private static int[] menuTitleIds = {0, -1, 3, 0, 63 + 16, 4, 4, 6, 14 * 2 + 6};
    private static int[] screenStack = new int[8];
    private static int[] chapterStack = new int[8];
    private static int[] pathYs = new int[8];
    private static int stackTop = -1;
    static boolean continueMode = false;
    static int gameMode = 0;
    static boolean soundOnFlag = true;
    /**
     * The entries evaluate to 210, 240, 130, 320, 310, 300, 330, 210, 450, 300 and 510.
     */
    static final int[] levelTimeLimitsTable = {((3 * 60) + 30), ((4 * 60)), (2 * 60) + 10, ((5 * 60) + 20), ((5 * 60) + 10), ((5 * 60)), ((5 * 60) + 30), (((3 * 60) + 30)), (7 * 60) + 30, (5 * 60), (((5 * 60) / 2) * 3) + 60};
    public static byte targetValueByte = 52;
    static byte[] levelSpriteIds = {2, 3, 4, 2, 3, 4, -1, -1, -1, 2, 3, 4, 0, 1, 4, -1, -1, -1, 0, 1, 4, 5, 6, 7, 5, 6, 7};
    static byte[] levelAnimIds = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The cache is a whole number of 24-pixel tiles wide. It has one spare column, or two when the
     * width is not a multiple of 24. 480 gives (20 + 1) * 24 = 504, and 500 gives (20 + 2) * 24 =
     * 528.
     */
    public static final int cacheWidth = ((Drawable.LayoutWidth / 24 + (Drawable.LayoutWidth % 24 > 0 ? 2 : 1)) * 24);
    public static final int cacheHeight = (Drawable.LayoutHeight + 40);
    public static int pendingLevelA = -1;
    public static int pendingLevel = -1;
    public static int lastIndexB = -1;
    public static int lastIndexC = -1;
    static int lastCameraX = -99999;
    static int lastCameraY = -99999;
    static int[] pixelBuffer = new int[Drawable.LayoutWidth * Drawable.LayoutHeight];
    static int bufferOffset = 0;
    static GameImage tileImage = null;
    static int[] tileBuffer = new int[576];
    public static int maxItems = 350;
    /**
     * These arrays are sized from maxItems when the class loads, and changing maxItems later does
     * not resize them.
     */
    public static Creature[] objects = new Creature[GameEngine.maxItems];
    public static Creature[] enemySlots = new Creature[GameEngine.maxItems];
    public static int[] freeSlots = new int[GameEngine.maxItems];
    public static int enemyIndex = 0;
    public static int maxPending = 10;
    public static Creature[] bullets = new Creature[GameEngine.maxPending];
    /**
     * Each entity takes 14 bytes: 350 * 14 = 4900.
     */
    public static byte[] entityData = new byte[GameEngine.maxItems * 14];
    public static byte[] itemFlags = new byte[GameEngine.maxItems];
    private static String[] levelPaths = {"/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13"};
    private static int[] typeFlags = new int[53];
    public static int coinsCollected = 0;
    public static int gemsCollected = 0;
    private static byte[][] paletteA = new byte[3][];
    private static byte[][] paletteB = new byte[3][];
    static long startTime = System.currentTimeMillis();
    static int count = 0;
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
    public static int firstFrame = 0;
    public static GameImage newLabelImage = null;
    private static boolean textDirty = true;
    static int textX = Drawable.LayoutWidth;
    static int scrollX = Drawable.LayoutWidth;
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
    public static int lastWarpTarget = -1;
    public static int pendingMenuId = -1;
    public static int pendingSubId = -1;
    public static boolean stopRequested = false;
    public static boolean pendingStart = false;
    public static int lastSlot = -1;
    public static int currentTrackId = -1;
    static int[] soundPriorities = new int[37];
    static boolean soundLocked = false;
    static long lastPlayTime = -1L;
    public static boolean ambientActive = false;
    public static int ambientTrack = -2;
    public static long ambientTime = -1L;
    public static int ambientIndex = 0;
    public static final byte[][] ambientSchedule = {{8, 14, 8, 14, 10, 18, 11, 28, 11, 28}, {8, 14, 10, 18, 10, 18, 11, 28, 11, 28}};
    public static String[] labels = new String[15];
    public static int[] itemFlags2 = new int[15];
    private static int[] lineBuffer = new int[Drawable.LayoutWidth * 10];
    /**
     * With a 480-pixel layout these come to 20 and 32.
     */
    static final int scrollStartFrameValue = Drawable.LayoutWidth / 40 + 8;
    static final int scrollEndFrameValue = GameEngine.scrollStartFrameValue + Drawable.LayoutWidth / 40;
    static int scrollLimit = 0;
    static int[] panelLayouts = new int[Drawable.LayoutRows * 24];
    static GameImage cachedImage = null;
    static GameImage bgImage = null;
    static int[] tileCache = null;
    static GameImage hudImage = null;
    static Command hudGraphics = null;
    static GameImage frameImage = null;
    static Command frameGraphics = null;
    static int lastFrameIndex = -1;
    static GameImage logoImage = null;
    static Command logoGraphics = null;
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
    public static boolean introShown = false;
    public static boolean helpShown = false;
    public static boolean tutorialShown = false;
    public static boolean creditsShown = false;
    private static boolean pauseRequested = false;
    private static boolean resumeRequested = false;
    public static volatile boolean altMode = false;
    static Vector buttons = new Vector<>(10);
    static Vector commandQueue = new Vector<>(2);
    static boolean eventPending = false;
    static boolean touchHandled = false;
    static ClickArea cachedElement = null;
    static ClickArea pressedElement = null;
    static ClickArea releasedElement = null;
    static ClickArea selectedElement = null;
    static long lastTouchTime = 0L;
    static GameImage padImage = null;
    static GameImage padPressedImage = null;
    static GameImage buttonAImage = null;
    static GameImage buttonAPressedImage = null;
    static GameImage buttonBImage = null;
    static GameImage buttonBPressedImage = null;
    static GameImage pauseImage = null;
    static GameImage pausePressedImage = null;
    static final int sideOffsetA = Drawable.LayoutWidth - 90;
    static final int sideOffsetB = Drawable.LayoutWidth - 170;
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
    public static boolean pressedFlag = false;

    GameEngine() {
        musicPaused = false;
        // Seeded from the clock, so each run gets a different sequence.
        random = new Random(System.currentTimeMillis());
        gameState = 0;
        prevScreen = -1;
        blinkCounter = 0;
        tickCount = 0;
    }

    private static void loadStage(int i) throws IOException {
        // Type-4 levels skip steps 0 and 2 but still run step 1. Their entries in levelSpriteIds
        // are -1 (levels 2 and 5), so step 0 must not run for them. Step 2 uses the renderers that
        // step 0 loaded.
        if (levelTypes[levelIndex] != 4 || (i != 0 && i != 2)) {
            if (i == 0) {
                openScript("/15");
                // levelSpriteIds holds three ids per level, so it covers levelIndex 0 to 8,
                // matching the nine entries of levelTypes.
                layerRenderers[0] = loadRecord(levelSpriteIds[levelIndex * 3]);
                layerRenderers[1] = loadRecord(levelSpriteIds[levelIndex * 3 + 1]);
                layerRenderers[2] = loadRecord(levelSpriteIds[(levelIndex * 3) + 2]);
            } else if (i == 1) {
                mapBufferReady = true;
                refreshMapBuffer();
            } else if (i == 2) {
                byte animIndex = levelAnimIds[levelIndex * 3];
                layerRenderers[0].setPalette(animIndex);
                layerRenderers[0].buildPalette(animIndex, 0, -1, -1);
                layerRenderers[0].releasePixels();
                byte animIndex2 = levelAnimIds[(levelIndex * 3) + 1];
                layerRenderers[1].setPalette(animIndex2);
                layerRenderers[1].buildPalette(animIndex2, 0, -1, -1);
                layerRenderers[1].releasePixels();
                // The third renderer gets no setPalette call and always builds palette 0.
                layerRenderers[2].buildPalette(0, 0, -1, -1);
                layerRenderers[2].releasePixels();
            }
        }
    }

    public static void handleTap(int i, int i2) {
        // The hit box is not centred. It reaches 20 pixels left and up of the point but only 18
        // right and down. It is tested against touchX and touchY, not against the given point.
        int[] iArr = {i - 20, i2 - 20, i + 18, i2 + 18};
        if (Actor.containsPoint(touchX, touchY, iArr)) {
            keyPressedMask |= keyToButtonMask(5);
            if (canInteract() && keyPressedMask != 131072 && gameState == 8) {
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

    public static void updateInputOverlay(int i, int i2) {
        if (!loadPending && gameState == 8) {
            boolean z = false;
            if (hasDialog && !demoEnabled && levelTypes[levelIndex] != 4) {
                // In states 42 and 44 the attachment's control mode decides. Mode 1 needs the
                // player to overhang the attachment on the side it faces. Mode 0 always allows the
                // action. Without an attachment it is never allowed.
                if (player.state == 42 || player.state == 44) {
                    if (player.attachment != null) {
                        if (player.attachment.controlMode == 1) {
                            if (player.bounds[0] > player.attachment.bounds[0] && player.facingLeft) {
                                z = true;
                            } else if (player.bounds[2] < player.attachment.bounds[2] && !player.facingLeft) {
                                z = true;
                            }
                        } else if (player.attachment.controlMode == 0) {
                            z = true;
                        }
                    }
                } else {
                    // Both tiles lie on the player's top edge, one at each side. The tap action is
                    // allowed when both are type 4, or when either is type 3 or 5.
                    int tile = getTile(player.bounds[0] / 24, player.bounds[1] / 24);
                    int tile2 = getTile(player.bounds[2] / 24, player.bounds[1] / 24);
                    if ((tile == 4 && tile2 == 4) || tile == 3 || tile2 == 3 || tile == 5 || tile2 == 5) {
                        z = true;
                    }
                }
                if (z) {
                    // The camera offset is added to the touch point to get world pixels before
                    // dividing by the 24-pixel tile size.
                    int tile3 = getTile((touchX + cameraX) / 24, (touchY + cameraY) / 24);
                    if (tile3 == 4 || tile3 == 3 || tile3 == 5) {
                        // Facing only changes when the touch lies left of the player's left edge
                        // or right of its right edge. A touch inside the player's span keeps the
                        // current facing.
                        if (touchX + cameraX < player.bounds[0]) {
                            player.facingLeft = true;
                        } else if (touchX + cameraX > player.bounds[2]) {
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
            if (hasDialog && !demoEnabled) {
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
            // Clearing at 200 bounds the event queue, and the counter is reset with it.
            if (eventCount >= 200) {
                clearEventQueue();
                eventCount = 0;
            }
            drawMenuFrame(i, i2, 0, 0);
            drawMenuFrame(i, i2, 0, 1);
            drawMenuFrame(i, i2, 0, 2);
            drawMenuFrame(i, i2, 1, 0);
            drawMenuFrame(i, i2, 1, 1);
            drawMenuFrame(i, i2, 1, 2);
            drawMenuFrame(i, i2, 2, 0);
            drawMenuFrame(i, i2, 2, 1);
            drawMenuFrame(i, i2, 2, 2);
            if (altMode) {
                if (levelTypes[levelIndex] == 4 && cameraIdle != 2) {
                    // These y positions are measured from the layout bottom. (LayoutHeight - 320)
                    // + 222 is LayoutHeight - 98, and + 262 is LayoutHeight - 58, so the buttons
                    // keep the same distance from the bottom on any height.
                    addUiElement(425, (Drawable.LayoutHeight - 320) + 222, 50, 50, selectFrame, 13);
                } else if (Actor.attacking3 && toggleSprite.posX == Drawable.LayoutCenterX && toggleSprite.posY == Drawable.LayoutCenterY) {
                    addUiElement(385, (Drawable.LayoutHeight - 320) + 262, 44, 44, selectFrame, 12);
                    addUiElement(428, (Drawable.LayoutHeight - 320) + 222, 44, 44, selectFrame, 13);
                }
            }
        }
    }

    public static Creature findPoolActor(int targetId) {
        // bullets has maxPending (10) slots, so bulletCount must stay at or below 10.
        for (int i = 0; i < bulletCount; i++) {
            if (bullets[i] != null && bullets[i].animIndex == targetId) {
                return bullets[i];
            }
        }
        return null;
    }

    private static void loadLevelData(int i) throws IOException {
        openScript(levelPaths[i]);
        // Block 0 becomes the map data and block 13 the level scripts.
        byte[] loadBlock = readBlock(0);
        byte[] loadBlock2 = readBlock(13);
        refreshMapBuffer();
        // mapData is set only after refreshMapBuffer, so that refresh still sees whatever mapData
        // held before this call.
        mapData = loadBlock;
        loadScripts(loadBlock2);
    }

    /**
     * Runs one loading step per call and returns true only for a step above 87. Every other step
     * returns false, including a step whose exception is swallowed, so a failed step looks the
     * same as a finished one.
     */
    private static boolean loadAsset(int i) {
        try {
            if (i == 11) {
                loadResource(levelPackBase + levelIndex);
            } else if (i == 12) {
                loadMenuAssets();
            } else if (i == 13) {
                loadLevelTables(levelIndex);
            } else if (i < 18) {
                // Steps 14 to 17 map to loadStage 0 to 3, and stage 3 does nothing there.
                loadStage(i - 14);
            } else if (i == 18) {
                loadLevelData(levelIndex);
            } else if (i == 19) {
                openScript("/3");
                initHud();
                try {
                    if (frameSprite == null) {
                        frameSprite = loadRecord(1);
                        frameSprite.buildPalette(0, 0, -1, -1);
                        frameSprite.releasePixels();
                    }
                } catch (Exception ignored) {
                }
            } else if (i < 73) {
                // Steps 20 to 72 load sprite type i - 20, giving types 0 to 52. Type 37 sets up
                // the sprite pool instead of loading a record.
                int i2 = i - 20;
                if (i2 == 37) {
                    Actor.initSpritePool();
                } else if (typeFlags[i2] == 1 || gameMode == 2) {
                    // In game mode 2 only types 0, 7, 16, 20, 24, 28, 36 and 41 are loaded,
                    // whatever typeFlags says. In other modes a type loads only when its flag is
                    // 1.
                    if (gameMode != 2 || i2 == 0 || i2 == 20 || i2 == 16 || i2 == 36 || i2 == 24 || i2 == 41 || i2 == 28 || i2 == 7) {
                        cachedFonts[i2] = loadRecord(i2);
                        if (i2 == 0) {
                            cachedFonts[i2].buildPaletteFrames(0, 0, 36);
                            cachedFonts[i2].buildPalette(0, 36, -1, -1);
                            cachedFonts[i2].releasePixels();
                        } else if (i2 == 42) {
                            cachedFonts[i2].buildPaletteFrames(0, 0, -1);
                            cachedFonts[i2].releasePixels();
                        } else if (!(i2 == 28 || i2 == 8 || i2 == 29 || i2 == 26 || i2 == 4 || i2 == 49)) {
                            if (i2 == 52) {
                                return false;
                            }
                            for (int i3 = 0; i3 < cachedFonts[i2].paletteCount; i3++) {
                                cachedFonts[i2].buildPalette(i3, 0, -1, -1);
                            }
                            cachedFonts[i2].releasePixels();
                        }
                    } else {
                        return false;
                    }
                }
            } else if (i != 73 && i != 74 && i != 75) {
                if (i == 76) {
                    cachedFonts[26] = loadRecord(26);
                    cachedFonts[26].buildPalette(0, 0, -1, -1);
                    cachedFonts[26].releasePixels();
                } else if (i == 77) {
                    if (levelTypes[levelIndex] == 4) {
                        cachedFonts[29] = loadRecord(29);
                        cachedFonts[29].buildPalette(0, 0, -1, -1);
                        cachedFonts[29].releasePixels();
                    }
                } else if (i != 78 && i != 79) {
                    if (i == 80) {
                        refreshMapBuffer();
                    } else if (i == 82) {
                        // Each of these steps skips a slot that was never loaded, so typeFlags or
                        // game mode may leave it null.
                        if (cachedFonts[8] != null) {
                            cachedFonts[8].buildPalette(0, 0, -1, -1);
                            cachedFonts[8].releasePixels();
                        }
                    } else if (i == 83) {
                        if (cachedFonts[52] != null) {
                            cachedFonts[52].buildPalette(0, 0, -1, -1);
                            cachedFonts[52].releasePixels();
                        }
                        if (cachedFonts[44] != null) {
                            cachedFonts[44].buildPalette(0, 0, -1, -1);
                            cachedFonts[44].releasePixels();
                        }
                    } else if (i == 84) {
                        if (cachedFonts[28] != null) {
                            cachedFonts[28].buildPalette(0, 0, -1, -1);
                            cachedFonts[28].releasePixels();
                        }
                    } else if (i == 85) {
                        if (levelTypes[levelIndex] != 4) {
                        }
                    } else if (i == 86) {
                        if (levelTypes[levelIndex] == 4) {
                            initParticles();
                        }
                    } else if (i == 87) {
                        applyFlag(false);
                    } else if (i > 87) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private static byte[] loadSizedBlock(int i) throws IOException {
        byte[] block = readBlock(i);
        // The width and height are read from the entry right after the block, and every call
        // overwrites mapWidth and mapHeight. Only the last call before they are used decides the
        // level size.
        seekEntry(i + 1);
        mapWidth = readInt();
        mapHeight = readInt();
        return block;
    }

    private static byte[] loadBlock(int i) throws IOException {
        return readBlock(i);
    }

    private static void loadLevelTables(int i) throws IOException {
        openScript(levelPaths[i]);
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
        if (levelTypes[i] == 4) {
            // Type-4 levels ignore the map width and use a fixed 504 pixels, which is 21 tiles of
            // 24.
            canvasWidth = 504;
        }
        levelHeight = mapHeight * 24;
        // This refresh runs before the -1 entries below are turned into 0, and before the undo
        // stack is emptied.
        refreshMapBuffer();
        for (int i2 = 0; i2 < tileData.length; i2++) {
            if (tileData[i2] == -1) {
                tileData[i2] = 0;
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
}
