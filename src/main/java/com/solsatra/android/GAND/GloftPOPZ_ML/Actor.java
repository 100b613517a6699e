package com.solsatra.android.GAND.GloftPOPZ_ML;

import java.io.IOException;

/**
 * Global game state lives in the statics, and the instance fields belong to one actor.
 */
public class Actor implements Updatable, Drawable {
    public static Command gameCanvas;
    public static boolean dormant;
    public static int attackTimer;
    public static int pendingValue;
    public static Creature hero;
    public static Creature cameraTarget;
    static int frameCount;
    static int invulnTimer;
    public static int fps;
    public static boolean frozen;
    public static int maxX;
    protected static int minY;
    protected static int maxY;
    protected static int cameraMode;
    protected static int helpPage;
    protected static boolean freeFly;
    protected static boolean comboActive;
    protected static boolean fistMode;
    protected static boolean debugMode;
    protected static boolean touchEnabled;
    protected static boolean bossActive;
    protected static boolean key5held;
    protected static boolean lockKey5;
    protected static boolean nearBoss;
    protected static boolean clockOn;
    protected static int comboTimer;
    protected static boolean levelComplete;
    protected static boolean bossDefeated;
    protected static boolean cutsceneActive;
    protected static boolean inputLocked;
    public static int ammoCount;
    public static int comboCount;
    public static int maxLives;
    public static boolean continueAllowed;
    public static int maxHealth;
    protected static int maxAmmo;
    protected static int maxCoins;
    protected static int maxScore;
    protected static int levelTime;
    protected static int levelTimeMax;
    protected static int lastTimeDisplay;
    protected static int scrollSpeedX;
    protected static int scrollSpeedY;
    public static int checkpointId;
    public static int coinCount;
    public static int totalScore;
    public static int bonusCount;
    public static boolean bonusActive;
    protected static int shakeTimer;
    protected static int shakeAmount;
    public static int inputFlags;
    static int inputDelay;
    public static boolean paused;
    public static int pauseTimer;
    protected static int respawnX;
    protected static int respawnY;
    protected static Creature heldPlatform;
    public static int lastCheckpoint;
    public static int saveSlot;
    public static boolean saveLoaded;
    public static int unlockedLevels;
    static int trapTimer;
    static Creature trapActor;
    static Creature doorActor;
    static int activeSprites;
    public static boolean levelStarted;
    protected static int levelIndex;
    public static int killCount;
    public static int deathCount;
    public static int secretCount;
    public static int timeBonus;
    public static int hitCount;
    protected static int fadeTimer;
    static boolean soundEnabled = true;
    public static boolean cheatsEnabled = false;
    protected static int[] tempRect = new int[4];
    static final int[] actionKeys = {90, 91, 92, 93, 177, 65568, 65568, 65568, 65568};
    static int keyIndex = 0;
    static final int[] keyMasks = {1, 2, 16388, 8, 4112, 65568, 8256, 128, 33024, 512};
    public static boolean keysLocked = false;
    static boolean keyRepeat = false;
    protected static boolean gravityEnabled = true;
    /**
     * Holds the Game.tick of the last successful isPlayerNear.
     */
    static int lastY = 0;
    static boolean nearTriggered = false;
    static boolean exitTriggered = false;
    static int exitTimer = 0;
    static boolean tgtHit = false;
    static boolean shieldActive = false;
    static boolean slowMotion = false;
    static int slowFactor = 5;
    static int screenIndex = 0;
    static boolean key6held = false;
    static int hintX = 0;
    static int hintY = 0;
    static int hintTimer = 0;
    static int hintId = 0;
    static int hintFrame = 0;
    static Creature hintActor = null;
    static int[] hintRect = null;
    static Creature grappled = null;
    static int bossBaseX = 0;
    static int bossBaseY = 0;
    static int bossCounter = 0;
    static int bossTimer = 0;
    static final int[] bobOffsets = {20, -37, 20, -43, 20, -49, 20, -54, 20, -57};
    static Creature[] effectSprites = null;
    static SpriteSheet effectAnimation = null;
    public static final int[] levelTimes1 = {700, 700, 700};
    public static final int[] levelTimes2 = {2000, 2000, 2000};
    public static final int[] levelTimes3 = {2800, 2800, 2800};
    public static final int[] levelTimes4 = {1500, 1500, 1500};
    public static final int[] levelTimes5 = {1800, 3000, 4000};
    public static final int[] levelTimes6 = {120, 120, 120};
    public static final int[] levelTimes7 = {1000, 1000, 1000};
    public static final int[] levelTimes8 = {60, 60, 60};
    public static final int[] levelTimes9 = {10, 20, 30};
    public static int difficulty = 1;
    public static int playerSlot = 0;
    public static boolean saveRequested = false;
    public static int maxFrames = 20;
    public static byte[] saveBuffer = new byte[32];
    protected static int airTimer = 0;
    static boolean anchored = false;
    static int anchorTimer = 0;
    static int anchorOffsetX = 0;
    static int anchorOffsetY = 0;
    static boolean anchorLocked = false;
    static Creature[] anchorActors = new Creature[5];
    public static int selectedItem = -1;
    static Creature targetActor = null;
    protected static short[] pathData = null;
    public static final int[] stateMap = {0, 2, 2, -1, 5, -1, 6, 7, -1, 8, -1, -1, 9, 10, 6, 11, 12, 13, 14, -1, -2,
            15, -1, -1, -1, -1, -1, 16, -1, 17, 3, 18, -1, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, -1, -1, 31,
            32, 33, 34, 35, -2, 36, 38, 39, 40, 41, -1, -2, 42, 43, -1, -1, -1, 44, 45, 41, 46, -2, -1, -1, 47, -1, 48,
            -1, 50, -1, -1, 51, -1, 1};

    public int animFrame;
    public int animTimer;
    public int animSpeed;
    public int[] hitBox;
    public int[] attackBox;
    public int[] bodyBox;
    public boolean visible;
    public boolean active;
    public SpriteSheet animator;
    public Creature child;
    public Creature parent;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int maxSpeedX;
    public int maxSpeedY;
    public int posX;
    public int posY;
    public int startX;
    public int startY;
    public boolean facingRight;
    public int fixedX;
    public int fixedY;
    public int offsetX;
    public int flipFlags;
    public Creature attachedTo;
    protected int wakeDistX;
    protected int wakeDistY;
    protected int moveTarget;
    protected int nudge;
    protected int maxDist;
    protected int flashInterval;
    protected int flashOn;
    protected int bodyTilt;
    protected int wallTile;
    protected int tileLeft;
    protected int tileRight;
    protected int aheadTileLeft;
    protected int aheadTileRight;
    public int animIndex;
    public int kind;
    public int direction;
    public int drawLayer;
    public int spriteFrame;
    public int damage;
    public int health;
    public int healthMax;
    public int hitStun;
    public boolean isDead;
    public int currentFrame;
    public int initialSpeed;
    public int groupId;
    public int attackRange;
    public int attackCooldown;
    public int controlMode;
    public int partnerIndex;
    public int waitTimer;
    protected int collisionMask;
    protected int[] pathPoints;
    public int leashX;
    public int leashY;
    public int leashRange;
    protected int scaleY;
    protected int touchX;
    protected int maxLife;
    protected int dangerLeftTop;
    protected int dangerRightTop;
    protected int dangerLeftBottom;
    protected int dangerRightBottom;
    public boolean controlled;
    protected boolean invulnerable;
    protected boolean canJump;
    protected boolean canAttack;
    protected boolean fistVisible;
    protected boolean canCollect;
    protected boolean isFlipped;
    boolean blockedLeft;
    boolean blockedRight;
    boolean blockedUp;
    boolean blockedDown;
    int blockTileLeft;
    int blockTileRight;
    int blockTileUp;
    int blockTileDown;
    boolean isSpawned;
    boolean hasChild;
    protected int shotStartX;
    protected int shotStartY;
    int shotEndX;
    int shotEndY;
    int shotTimer;
    int lifeTimer;
    protected int animStep;
    public int prevState = -1;
    public int queuedState = -1;
    public int state = -1;
    protected boolean stunned = false;
    public int zoomX = 100;
    public int zoomY = 100;
    protected int chargeTimer = 0;
    protected int limitLeft = 2048;
    protected int limitTop = 2048;
    protected int limitRight = 2048;
    protected int limitBottom = 2048;
    protected int limitMode = 0;
    protected int effectTimer = 0;
    protected boolean effectActive = false;
    protected boolean dodgeable = false;
    protected boolean returning = false;
    protected boolean hasHit = false;
    protected int effectFrame = 0;
    protected int effectX = 0;
    protected int effectY = 0;
    protected int effectRange = 0;
    protected int effectRangeY = 0;
    protected int effectSpeedX = 0;
    protected int effectSpeedY = 0;
    protected boolean effectDone = false;
    protected Creature effectOwner = null;
    protected int burstCount = 5;
    protected int burstDelay = 10;
    boolean burstActive = false;
    public int throwSpeed = 10;
    public int throwCount = 1;
    Creature leftLink = null;
    Creature rightLink = null;
    Creature upperLink = null;
    Creature lowerLink = null;
    int linkIndex = -1;
    Creature grabbedActor = null;
    protected int[] comboSteps = new int[5];

    // Moves the effect out to its range and back, hitting the player once on contact.
    private void updateEffect(Creature source) {
        effectFrame++;
        // Frames loop over animation 62, which also supplies the hit rect below.
        if (effectFrame >= animator.getFrameCount(62)) {
            effectFrame = 0;
        }
        if (returning) {
            effectX -= effectSpeedX;
            effectY -= effectSpeedY;
        } else {
            effectX += effectSpeedX;
            effectY += effectSpeedY;
            // The outward leg ends once effectX reaches effectRange on the side the actor faces.
            if (facingRight && effectX >= effectRange || !facingRight && effectX <= effectRange) {
                returning = true;
            }
        }
        if (!hasHit) {
            int[] rect = new int[4];
            animator.computeTransform(rect, 62, effectFrame, 1, flipFlags, 0, 0);
            // effectX and effectY carry 8 fractional bits, so 0x1280 shifts down to 18 whole
            // units.
            rect[0] += effectX >> 8;
            rect[1] += effectY >> 8;
            rect[2] += effectX >> 8;
            rect[3] += effectY >> 8;
            // Damage is skipped only when the effect is dodgeable, the player is in state 99 and
            // isFacingPlayer() is true. Once a hit lands, hasHit stops the overlap test on later
            // frames.
            if (rectsOverlap(Game.player.hitBox, rect)
                    && (!dodgeable || Game.player.state != 99 || !isFacingPlayer())) {
                Game.player.takeDamage(4, 0, 0, source);
                hasHit = true;
            }
        }
    }

    /**
     * Same inclusive {left, top, right, bottom} test as containsPointInclusive.
     */
    static boolean containsPoint(int x, int y, int[] bounds) {
        if (x < bounds[0] || x > bounds[2]) {
            return false;
        }
        if (y < bounds[1]) {
            return false;
        }
        if (y > bounds[3]) {
            return false;
        }
        return true;
    }

    /**
     * Rects are {left, top, right, bottom} with inclusive edges, so touching counts: {0,0,10,10}
     * and {10,5,20,15} overlap. A rect whose two corners are the same point never overlaps
     * anything. A null or short array yields false through the catch.
     */
    static boolean rectsOverlap(int[] a, int[] b) {
        boolean overlap;
        try {
            if (a[0] > b[2]) {
                overlap = false;
            } else if (a[2] < b[0]) {
                overlap = false;
            } else if (a[1] > b[3]) {
                overlap = false;
            } else if (a[3] < b[1]) {
                overlap = false;
            } else if (a[0] == a[2] && a[1] == a[3]) {
                overlap = false;
            } else overlap = b[0] != b[2] || b[1] != b[3];
        } catch (Exception ignored) {
            overlap = false;
        }
        return overlap;
    }

    protected static boolean isMenuKey(int keyCode) {
        return (keyCode == 0 || keyCode == 1 ||
                keyCode == 2 || keyCode == 3 ||
                keyCode == 4 || keyCode == 5 ||
                keyCode == 14 || keyCode == 89 ||
                keyCode == 114 || keyCode == 115 ||
                keyCode == 116 || keyCode == 117 ||
                keyCode == 158 || keyCode == 159 ||
                keyCode == 160 || keyCode == 161 ||
                keyCode == 162);
    }

    /**
     * Same set as isMenuKey, plus 13, 15 and 16.
     */
    protected static boolean isActionKey(int keyCode) {
        return (keyCode == 0 || keyCode == 1 ||
                keyCode == 2 || keyCode == 3 ||
                keyCode == 4 || keyCode == 5 ||
                keyCode == 13 || keyCode == 14 ||
                keyCode == 15 || keyCode == 16 ||
                keyCode == 89 || keyCode == 114 ||
                keyCode == 115 || keyCode == 116 ||
                keyCode == 117 || keyCode == 158 ||
                keyCode == 159 || keyCode == 160 ||
                keyCode == 161 || keyCode == 162);
    }

    protected static boolean isNotSpecialKey(int keyCode) {
        return !(keyCode == 100 || keyCode == 101 ||
                keyCode == 192 || keyCode == 193);
    }

    public static boolean hasInputFlag(int flag) {
        return (inputFlags & flag) != 0;
    }

    /**
     * attackTimer holds the value while dormant is set. resetPendingState clears dormant and
     * zeroes Game.introY.
     */
    protected static void requestState(int value) {
        dormant = true;
        attackTimer = value;
    }

    protected static boolean isFireKey(int keyCode) {
        return (keyCode == 21);
    }

    protected static boolean isConfirmKey(int keyCode) {
        return (keyCode == 0 || keyCode == 16 ||
                keyCode == 17 || keyCode == 39 ||
                keyCode == 40 || keyCode == 41);
    }

    /**
     * Same set as isConfirmKey, plus 20.
     */
    protected static boolean isConfirmKeyExtended(int keyCode) {
        return (keyCode == 0 || keyCode == 16 ||
                keyCode == 17 || keyCode == 20 ||
                keyCode == 39 || keyCode == 40 ||
                keyCode == 41);
    }

    /**
     * The overlay state is mode + 15, so mode 0 selects 15. endScreen returns the overlay to 14
     * and clears key6held.
     */
    static void startScreen(int mode) {
        key6held = true;
        Game.overlay.setState(mode + 15);
    }

    protected static boolean isDirectionKey(int keyCode) {
        return (keyCode == 7 || keyCode == 8 ||
                keyCode == 9 || keyCode == 10 ||
                keyCode == 11 || keyCode == 12 ||
                keyCode == 17 || keyCode == 18 ||
                keyCode == 19 || keyCode == 21 ||
                keyCode == 23 || keyCode == 24 ||
                keyCode == 25 || keyCode == 26 ||
                keyCode == 27 || keyCode == 28 ||
                keyCode == 39 || keyCode == 43 ||
                keyCode == 45 || keyCode == 54 ||
                keyCode == 67 || keyCode == 113 ||
                keyCode == 142 || keyCode == 152 ||
                keyCode == 168 || keyCode == 171 ||
                keyCode == 172);
    }

    protected static boolean isJumpKey(int keyCode) {
        return (keyCode == 17 || keyCode == 18 ||
                keyCode == 19 || keyCode == 28);
    }

    static boolean containsPointInclusive(int x, int y, int[] bounds) {
        return !(x < bounds[0] || x > bounds[2]) && !(y < bounds[1] || y > bounds[3]);
    }

    /**
     * Only hero kinds 27 and 53 qualify, and only when alive, facing the player and outside the
     * listed states. The window is strict: under 51 units in X and under 12 in Y. A match records
     * Game.tick in lastY, and tgtHit disables the test entirely.
     */
    protected static boolean isPlayerNear() {
        if (tgtHit) {
            return false;
        }
        if (hero == null || hero.health <= 0 || !hero.isFacingPlayer()) {
            return false;
        }
        if (hero.kind != 27 && hero.kind != 53) {
            return false;
        }
        if (hero.kind == 27 && (
                hero.state == 52 || hero.state == 53 || hero.state == 12 || hero.state == 38 || hero.state == 69 ||
                        hero.state == 70 || hero.state == 71 || hero.state == 72 || hero.state == 73 || hero.state == 74 || hero.state == 67 || hero.state == 68 || hero.state == 19 || ((hero.state == 25 || hero.state == 51) && hero.animFrame < 6))) {
            return false;
        }
        if (hero.kind == 53 && (
                hero.state == 19 || hero.state == 12 || hero.state == 17 || hero.state == 13 || hero.state == 14 || hero.state == 4 || hero.state == 5 || hero.state == 21 || hero.state == 15 || hero.state == 9)) {
            return false;
        }
        if (Math.abs(hero.posX - Game.player.posX) < 51 && Math.abs(hero.posY - Game.player.posY) < 12) {
            lastY = Game.tick;
            return true;
        }
        return false;
    }

    /**
     * Flags only accumulate here, and clearInputFlags is the one place that resets them. 0x4004 is
     * the same value as mask 16388, so each branch sets the mask it tests.
     */
    public static void updateInputFlags() {
        if (Game.wasKeyPressed(16388) || Game.isKeyDown(16388)) {
            inputFlags |= 0x4004;
        }
        if (Game.wasKeyPressed(8) || Game.isKeyDown(8)) {
            inputFlags |= 8;
        }
        if (Game.wasKeyPressed(2) || Game.isKeyDown(2)) {
            inputFlags |= 2;
        }
    }

    public static void clearInputFlags() {
        inputFlags = 0;
    }

    protected static void resetPendingState() {
        dormant = false;
        Game.introY = 0;
    }

    /**
     * All three slots share one SpriteSheet, whose pixels are released after the palette is built.
     * Slots start unspawned with kind -1.
     */
    static void initSpritePool() throws IOException {
        effectSprites = new Creature[3];
        effectAnimation = Game.loadSprite(37);
        effectAnimation.buildPalette(0, 0, -1, -1);
        effectAnimation.releasePixels();
        for (int index = 0; index < effectSprites.length; index++) {
            effectSprites[index] = new Creature();
            effectSprites[index].kind = -1;
            effectSprites[index].animator = effectAnimation;
            effectSprites[index].isSpawned = false;
        }
        activeSprites = 0;
    }

    static void resetSpritePool() {
        // Does nothing before initSpritePool. Each slot goes back to state 0, unspawned.
        if (effectSprites != null) {
            for (int index = 0; index < effectSprites.length; index++) {
                effectSprites[index].kind = -1;
                effectSprites[index].state = 0;
                effectSprites[index].isSpawned = false;
            }
            activeSprites = 0;
        }
    }

    protected static boolean isPlayerHurt() {
        switch (Game.player.state) {
            case 90:
            case 91:
            case 92:
            case 93:
            case 176:
            case 177:
            case 179:
                return true;
        }
        return false;
    }

    static void releaseSpritePool() {
        effectSprites = null;
        effectAnimation = null;
    }

    /**
     * Runs the pickup slots' state machine. effectSprites must have been set by initSpritePool,
     * and not cleared by releaseSpritePool, before this or paintSprites runs.
     */
    static void updateSprites() {
        for (int index = 0; index < effectSprites.length; index++) {
            if (effectSprites[index].isSpawned) {
                effectSprites[index].updateFrameTimer();
                if (effectSprites[index].child != null) {
                    effectSprites[index].child.updateFrameTimer();
                    if (effectSprites[index].child.state == 5) {
                        effectSprites[index].child.lifeTimer--;
                        if (effectSprites[index].child.lifeTimer >= 0) {
                            // Fly towards the health bar
                            int targetX = Game.player.health * 141 / 100 + 48 + Game.cameraX;
                            int targetY = Game.cameraY + 21;
                            // Each frame closes 1/(lifeTimer+1) of the remaining gap, so the step
                            // taken at lifeTimer 0 lands exactly on the target. Starting from
                            // lifeTimer 8, the flight takes 8 frames. The target X follows current
                            // health: health 50 gives 70 + 48 = 118 units right of cameraX.
                            effectSprites[index].child.posX += (targetX - effectSprites[index].child.posX) / (effectSprites[index].child.lifeTimer + 1);
                            effectSprites[index].child.posY += (targetY - effectSprites[index].child.posY) / (effectSprites[index].child.lifeTimer + 1);
                        } else {
                            effectSprites[index].child.setState(6);
                        }
                    }
                }
                switch (effectSprites[index].state) {
                    // Later checks override earlier ones. "Very near" wins over "near", and both
                    // win over the end of the animation.
                    case 0:
                        if (effectSprites[index].resetFrameIfDone()) {
                            effectSprites[index].setState(1);
                        }
                        if (effectSprites[index].isPlayerNear2()) {
                            effectSprites[index].setState(2);
                        }
                        if (effectSprites[index].isPlayerVeryNear()) {
                            effectSprites[index].setState(3);
                            Game.playSound(29);
                        }
                        break;
                    case 1:
                        // lifeTimer counts the frames spent in state 1; once it drops below zero
                        // the pickup goes to state 4.
                        effectSprites[index].lifeTimer--;
                        if (effectSprites[index].lifeTimer < 0) {
                            effectSprites[index].setState(4);
                        }
                        if (effectSprites[index].isPlayerNear2()) {
                            effectSprites[index].setState(2);
                        }
                        if (effectSprites[index].isPlayerVeryNear()) {
                            effectSprites[index].setState(3);
                            Game.playSound(29);
                        }
                        break;
                    case 2:
                        int stepX;
                        int stepY;
                        // The chase step below still runs in the frame that switches to state 3.
                        if (effectSprites[index].isPlayerVeryNear()) {
                            effectSprites[index].setState(3);
                            Game.playSound(29);
                        }
                        int deltaX = Game.player.posX - effectSprites[index].posX;
                        // The 35 offset aims the pickup at the spot it is pinned to in state 3,
                        // player.posY - 35.
                        int deltaY = Game.player.posY - (effectSprites[index].posY + 35);
                        if (deltaX > 0) {
                            // Moves at most 20 units along X and scales the Y step to stay on the
                            // line to the target. deltaX 50 and deltaY -25 give steps of 20 and
                            // -10. With deltaX 0 the pickup does not move at all.
                            stepX = Math.min(deltaX, 20);
                        } else if (deltaX < 0) {
                            stepX = -Math.min(-deltaX, 20);
                        } else {
                            stepX = 0;
                        }
                        if (deltaX != 0) {
                            stepY = deltaY * stepX / deltaX;
                        } else {
                            stepY = 0;
                        }
                        effectSprites[index].posX += stepX;
                        effectSprites[index].posY += stepY;
                        break;
                    case 3:
                    case 7:
                        effectSprites[index].posX = Game.player.posX;
                        effectSprites[index].posY = Game.player.posY - 35;
                        // hasChild makes the heal and the flying child happen once while it stays
                        // set. Meanwhile the pickup stays pinned 35 units above the player.
                        if (!effectSprites[index].hasChild) {
                            int healAmount;
                            // Heals a quarter of maximum health, capped at what is missing. With a
                            // maximum of 100, health 90 gains 10 and health 50 gains 25. The same
                            // amount is added to Game.healthRestored.
                            if (Game.maxPlayerHealth / 4 > Game.maxPlayerHealth - Game.player.health) {
                                healAmount = Game.maxPlayerHealth - Game.player.health;
                            } else {
                                healAmount = Game.maxPlayerHealth / 4;
                            }
                            Game.player.health += healAmount;
                            Game.healthRestored += healAmount;
                            effectSprites[index].hasChild = true;
                            effectSprites[index].child = new Creature();
                            effectSprites[index].child.kind = -1;
                            effectSprites[index].child.animator = effectAnimation;
                            effectSprites[index].child.setState(5);
                            effectSprites[index].child.posX = effectSprites[index].posX;
                            effectSprites[index].child.posY = effectSprites[index].posY;
                            effectSprites[index].child.lifeTimer = 8;
                        }
                        if (effectSprites[index].state == 3 && effectSprites[index].resetFrameIfDone()) {
                            effectSprites[index].setState(7);
                        }
                        // The slot is freed only once the pickup is in state 7 and the child has
                        // finished its state 6 animation. activeSprites counts spawned slots and
                        // drops here and in state 4.
                        if (effectSprites[index].state == 7 && effectSprites[index].child.state == 6 && effectSprites[index].child.resetFrameIfDone()) {
                            effectSprites[index].isSpawned = false;
                            activeSprites--;
                            effectSprites[index].child = null;
                        }
                        break;
                    case 4:
                        // Until the state 4 animation ends, the player can still catch the pickup.
                        // When it ends, the slot is freed without healing.
                        if (!effectSprites[index].resetFrameIfDone()) {
                            if (effectSprites[index].isPlayerNear2()) {
                                effectSprites[index].setState(2);
                            }
                            if (effectSprites[index].isPlayerVeryNear()) {
                                effectSprites[index].setState(3);
                                Game.playSound(29);
                            }
                        } else {
                            effectSprites[index].isSpawned = false;
                            activeSprites--;
                        }
                        break;
                }
            }
        }
    }

    static void paintSprites() {
        for (int index = 0; index < effectSprites.length; index++) {
            if (effectSprites[index].isSpawned) {
                effectSprites[index].handleDrag(Game.cameraX, Game.cameraY);
                // The child is hidden once its flight ends, at lifeTimer below 0. It is still
                // updated until its state 6 animation finishes.
                if (effectSprites[index].child != null && effectSprites[index].child.lifeTimer >= 0) {
                    effectSprites[index].child.handleDrag(Game.cameraX, Game.cameraY);
                }
            }
        }
    }

    static void endScreen() {
        key6held = false;
        Game.overlay.setState(14);
    }

    static void updateTrackedSprite() {
        if (grappled != null) {
            grappled.posX += grappled.velX;
            // Height above the launch point along the launch angle, rounded away from zero
            int deltaY = (grappled.posX - bossBaseX) * 2 * Game.sin(bossCounter) / Game.cos(bossCounter) * (grappled.velX < 0 ? -1 : 1);
            int offsetY;
            // Halves with rounding away from zero: 5 becomes 3, -5 becomes -3, and 4 stays 2.
            if (deltaY >= 0) {
                deltaY++;
                offsetY = deltaY / 2;
            } else {
                offsetY = (deltaY - 1) / 2;
            }
            // A positive offset gives a smaller posY than the launch point.
            grappled.posY = bossBaseY - offsetY;
            grappled.updateFrameTimer();
            // Positions map to tiles 24 units wide. A tile value of 12 or more ends the flight,
            // and so does canReach() returning false. Clearing grappled also stops
            // paintTrackedSprite from drawing it.
            if (!grappled.canReach() || Game.getTile(grappled.posX / 24, grappled.posY / 24) >= 12) {
                grappled = null;
            }
        }
    }

    static void paintTrackedSprite() {
        if (grappled != null) {
            grappled.handleDrag(Game.cameraX, Game.cameraY);
        }
    }
}
