package com.solsatra.android.GAND.GloftPOPZ_ML;

import java.io.IOException;

// Attack handling, tile and ground collision, animation frame timing and per-state actions.
/**
 * Global game state lives in the statics, and the instance fields belong to one actor.
 *
 * Per-frame actor logic. updateMovement runs one state-machine step, and those steps rely on the
 * ordering of bounds clamping, forced transitions and the final tile check.
 *
 * Game actor driven by a numbered state machine. States 0 to 25 serve control mode 0, and the same
 * behaviour plus 26 serves control mode 1. The static fields are shared by every actor.
 *
 * Static fields are shared by every Actor. One actor's update resets flags such as attacking or
 * actionReady for all of them.
 */
public class Actor implements Updatable, Layout {
    public static Graphics gameCanvas;
    public static boolean slowMotionActive;
    public static int slowdownFactor;
    public static int pendingValue;
    /**
     * Set to the attacker when a grab starts in updateAttack; read by tryGrabTarget and
     * checkPickup.
     * opponent owns the boss HUD. newSprite passes a sprite from createSprite to its caller.
     */
    public static Creature opponent;
    public static Creature newSprite;
    public static int struggleMeter;
    public static boolean frozen;
    public static int maxX;
    protected static int bounceVelX;
    protected static boolean fistMode;
    protected static boolean touchEnabled;
    protected static boolean key5held;
    protected static boolean lockKey5;
    protected static boolean nearBoss;
    protected static boolean clockOn;
    protected static int energyTotal;
    protected static boolean levelComplete;
    protected static boolean bossDefeated;
    protected static boolean cutsceneActive;
    /**
     * These static fields are shared across all actors. grappled and thrownSprite hold at most one
     * creature each at a time.
     */
    protected static boolean inputLocked;
    public static int ticksSinceHit;
    public static int tiltMeter;
    public static int callsSinceStrike;
    public static boolean continueAllowed;
    public static int arenaTop;
    protected static int arenaLeft;
    protected static int arenaRight;
    protected static int arenaBottom;
    protected static int levelTime;
    protected static int levelTimeMax;
    protected static int lastTimeDisplay;
    protected static int scrollSpeedX;
    protected static int scrollSpeedY;
    public static int checkpointId;
    public static int lastPlayerState;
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
    public static int ticksSinceShot;
    public static int secretCount;
    public static int timeBonus;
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
     * Holds the GameEngine.tickCount of the last successful isPlayerNear.
     */
    static int lastNearTick = 0;
    static boolean nearTriggered = false;
    static boolean exitTriggered = false;
    static int exitTimer = 0;
    static boolean tgtHit = false;
    static boolean shieldActive = false;
    static boolean slowMotion = false;
    static int slowFactor = 5;
    static int screenIndex = 0;
    static boolean screenOpen = false;
    static int hintX = 0;
    static int hintY = 0;
    static int hintTimer = 0;
    static int hintId = 0;
    static int hintFrame = 0;
    static Creature hintActor = null;
    static int[] hintRect = null;
    static Creature grappled = null;
    static int launchX = 0;
    static int launchY = 0;
    static int bossCounter = 0;
    static int bossTimer = 0;
    static final int[] bobOffsets = {20, -37, 20, -43, 20, -49, 20, -54, 20, -57};
    static Creature[] effectSprites = null;
    static Animator effectAnimation = null;
    public static final int[] foeHealth = {700, 700, 700};
    public static final int[] captainHealth = {2000, 2000, 2000};
    public static final int[] captainMode1Health = {2800, 2800, 2800};
    public static final int[] levelTimes4 = {1500, 1500, 1500};
    public static final int[] sorcererHealth = {1800, 3000, 4000};
    public static final int[] bruteHealth = {120, 120, 120};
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
    static Creature[] spritePool = new Creature[5];
    static int poolCount = 0;
    static int poolFree = 0;
    static int poolUsed = 0;
    static boolean poolFull = false;
    public static int selectedItem = -1;
    static Creature targetActor = null;
    protected static short[] pointTable = null;
    static int pointRowCount = 0;
    static int sorcererPhase = -1;
    static int counterB = 0;
    static int pauseCounter = 0;
    static boolean attackActive = false;
    static boolean bFreeze = false;
    static boolean censored = false;
    static Object markers = null;
    public static final int[] stateMap = {0, 2, 2, -1, 5, -1, 6, 7, -1, 8, -1, -1, 9, 10, 6, 11, 12, 13, 14, -1, -2,
            15, -1, -1, -1, -1, -1, 16, -1, 17, 3, 18, -1, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, -1, -1, 31,
            32, 33, 34, 35, -2, 36, 38, 39, 40, 41, -1, -2, 42, 43, -1, -1, -1, 44, 45, 41, 46, -2, -1, -1, 47, -1, 48,
            -1, 50, -1, -1, 51, -1, 1};

    public int animFrame;
    public int animTimer;
    public int animSpeed;
    public int[] hitBox;
    public int[] bodyBox;
    public boolean visible;
    public Animator animator;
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
    protected int touchX;
    protected int dangerLeftTop;
    protected int dangerRightTop;
    protected int dangerLeftBottom;
    protected int dangerRightBottom;
    public boolean controlled;
    protected boolean invulnerable;
    protected boolean wallLeft;
    protected boolean wallRight;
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
    protected int[] pointRow = new int[5];

    // Moves the effect out to its range and back, hitting the player once on contact.
    private void updateEffect(Creature source) {
        animStep++;
        // Frames loop over animation 62, which also supplies the hit rect below.
        if (animStep >= animator.getFrameExtra(62)) {
            animStep = 0;
        }
        if (chargeReady) {
            curveStartX -= curveVelocity;
            curveStartY -= curveSlope;
        } else {
            curveStartX += curveVelocity;
            curveStartY += curveSlope;
            // The outward leg ends once curveStartX reaches curveEndX on the side the actor faces.
            if (facingLeft && curveStartX >= curveEndX || !facingLeft && curveStartX <= curveEndX) {
                chargeReady = true;
            }
        }
        if (!chargeDone) {
            int[] rect = new int[4];
            animator.computeTransform(rect, 62, animStep, 1, (facingLeft ? 1 : 0), 0, 0);
            // curveStartX and curveStartY carry 8 fractional bits, so 0x1280 shifts down to 18 whole
            // units.
            rect[0] += curveStartX >> 8;
            rect[1] += curveStartY >> 8;
            rect[2] += curveStartX >> 8;
            rect[3] += curveStartY >> 8;
            // Damage is skipped only when the effect is dodgeable, the player is in state 99 and
            // isFacingPlayer() is true. Once a hit lands, chargeDone stops the overlap test on later
            // frames.
            if (rectsOverlap(GameEngine.player.bounds, rect)
                    && (!dodgeable || GameEngine.player.state != 99 || !isFacingPlayer())) {
                GameEngine.player.applyAction(4, 0, 0, source);
                chargeDone = true;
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

    protected static boolean isMenuKey(int actorState) {
        return (actorState == 0 || actorState == 1 ||
                actorState == 2 || actorState == 3 ||
                actorState == 4 || actorState == 5 ||
                actorState == 14 || actorState == 89 ||
                actorState == 114 || actorState == 115 ||
                actorState == 116 || actorState == 117 ||
                actorState == 158 || actorState == 159 ||
                actorState == 160 || actorState == 161 ||
                actorState == 162);
    }

    /**
     * Same set as isMenuKey, plus 13, 15 and 16.
     */
    protected static boolean isActionKey(int actorState) {
        return (actorState == 0 || actorState == 1 ||
                actorState == 2 || actorState == 3 ||
                actorState == 4 || actorState == 5 ||
                actorState == 13 || actorState == 14 ||
                actorState == 15 || actorState == 16 ||
                actorState == 89 || actorState == 114 ||
                actorState == 115 || actorState == 116 ||
                actorState == 117 || actorState == 158 ||
                actorState == 159 || actorState == 160 ||
                actorState == 161 || actorState == 162);
    }

    protected static boolean isNotSpecialKey(int actorState) {
        return !(actorState == 100 || actorState == 101 ||
                actorState == 192 || actorState == 193);
    }

    public static boolean hasInputFlag(int flag) {
        return (inputFlags & flag) != 0;
    }

    /**
     * slowdownFactor holds the value while slowMotionActive is set. stopSlowMotion clears
     * slowMotionActive and zeroes GameEngine.letterboxTarget.
     */
    protected static void startSlowMotion(int value) {
        slowMotionActive = true;
        slowdownFactor = value;
    }

    protected static boolean isFireKey(int actorState) {
        return (actorState == 21);
    }

    protected static boolean isConfirmKey(int actorState) {
        return (actorState == 0 || actorState == 16 ||
                actorState == 17 || actorState == 39 ||
                actorState == 40 || actorState == 41);
    }

    /**
     * Same set as isConfirmKey, plus 20.
     */
    protected static boolean isConfirmKeyExtended(int actorState) {
        return (actorState == 0 || actorState == 16 ||
                actorState == 17 || actorState == 20 ||
                actorState == 39 || actorState == 40 ||
                actorState == 41);
    }

    /**
     * The overlay state is mode + 15, so mode 0 selects 15. endScreen returns the overlay to 14
     * and clears screenOpen.
     */
    static void startScreen(int mode) {
        screenOpen = true;
        GameEngine.toggleSprite.setState(mode + 15);
    }

    protected static boolean isDirectionKey(int actorState) {
        return (actorState == 7 || actorState == 8 ||
                actorState == 9 || actorState == 10 ||
                actorState == 11 || actorState == 12 ||
                actorState == 17 || actorState == 18 ||
                actorState == 19 || actorState == 21 ||
                actorState == 23 || actorState == 24 ||
                actorState == 25 || actorState == 26 ||
                actorState == 27 || actorState == 28 ||
                actorState == 39 || actorState == 43 ||
                actorState == 45 || actorState == 54 ||
                actorState == 67 || actorState == 113 ||
                actorState == 142 || actorState == 152 ||
                actorState == 168 || actorState == 171 ||
                actorState == 172);
    }

    protected static boolean isJumpKey(int actorState) {
        return (actorState == 17 || actorState == 18 ||
                actorState == 19 || actorState == 28);
    }

    static boolean containsPointInclusive(int x, int y, int[] bounds) {
        return !(x < bounds[0] || x > bounds[2]) && !(y < bounds[1] || y > bounds[3]);
    }

    /**
     * Only opponent kinds 27 and 53 qualify, and only when alive, facing the player and outside the
     * listed states. The window is strict: under 51 units in X and under 12 in Y. A match records
     * GameEngine.tickCount in lastNearTick, and tgtHit disables the test entirely.
     */
    protected static boolean isPlayerNear() {
        if (tgtHit) {
            return false;
        }
        if (opponent == null || opponent.health <= 0 || !opponent.isFacingPlayer()) {
            return false;
        }
        if (opponent.kind != 27 && opponent.kind != 53) {
            return false;
        }
        if (opponent.kind == 27 && (
                opponent.state == 52 || opponent.state == 53 || opponent.state == 12 || opponent.state == 38 || opponent.state == 69 ||
                        opponent.state == 70 || opponent.state == 71 || opponent.state == 72 || opponent.state == 73 || opponent.state == 74 || opponent.state == 67 || opponent.state == 68 || opponent.state == 19 || ((opponent.state == 25 || opponent.state == 51) && opponent.animFrame < 6))) {
            return false;
        }
        if (opponent.kind == 53 && (
                opponent.state == 19 || opponent.state == 12 || opponent.state == 17 || opponent.state == 13 || opponent.state == 14 || opponent.state == 4 || opponent.state == 5 || opponent.state == 21 || opponent.state == 15 || opponent.state == 9)) {
            return false;
        }
        if (Math.abs(opponent.posX - GameEngine.player.posX) < 51 && Math.abs(opponent.posY - GameEngine.player.posY) < 12) {
            lastNearTick = GameEngine.tickCount;
            return true;
        }
        return false;
    }

    /**
     * Flags only accumulate here, and clearInputFlags is the one place that resets them. 0x4004 is
     * the same value as mask 16388, so each branch sets the mask it tests.
     */
    public static void updateInputFlags() {
        if (GameEngine.hasEnabledFlag(16388) || GameEngine.hasActiveFlag(16388)) {
            inputFlags |= 0x4004;
        }
        if (GameEngine.hasEnabledFlag(8) || GameEngine.hasActiveFlag(8)) {
            inputFlags |= 8;
        }
        if (GameEngine.hasEnabledFlag(2) || GameEngine.hasActiveFlag(2)) {
            inputFlags |= 2;
        }
    }

    public static void clearInputFlags() {
        inputFlags = 0;
    }

    protected static void stopSlowMotion() {
        slowMotionActive = false;
        GameEngine.letterboxTarget = 0;
    }

    /**
     * All three slots share one Animator, whose pixels are released after the palette is built.
     * Slots start unspawned with kind -1.
     */
    static void initSpritePool() throws IOException {
        effectSprites = new Creature[3];
        effectAnimation = GameEngine.loadRecord(37);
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

    protected static boolean isPlayerStriking() {
        switch (GameEngine.player.state) {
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
                            int targetX = GameEngine.player.health * 141 / 100 + 48 + GameEngine.viewX;
                            int targetY = GameEngine.cameraY + 21;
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
                        if (effectSprites[index].isPlayerClose()) {
                            effectSprites[index].setState(2);
                        }
                        if (effectSprites[index].isPlayerVeryNear()) {
                            effectSprites[index].setState(3);
                            GameEngine.playSound(29);
                        }
                        break;
                    case 1:
                        // lifeTimer counts the frames spent in state 1; once it drops below zero
                        // the pickup goes to state 4.
                        effectSprites[index].lifeTimer--;
                        if (effectSprites[index].lifeTimer < 0) {
                            effectSprites[index].setState(4);
                        }
                        if (effectSprites[index].isPlayerClose()) {
                            effectSprites[index].setState(2);
                        }
                        if (effectSprites[index].isPlayerVeryNear()) {
                            effectSprites[index].setState(3);
                            GameEngine.playSound(29);
                        }
                        break;
                    case 2:
                        int stepX;
                        int stepY;
                        // The chase step below still runs in the frame that switches to state 3.
                        if (effectSprites[index].isPlayerVeryNear()) {
                            effectSprites[index].setState(3);
                            GameEngine.playSound(29);
                        }
                        int deltaX = GameEngine.player.posX - effectSprites[index].posX;
                        // The 35 offset aims the pickup at the spot it is pinned to in state 3,
                        // player.posY - 35.
                        int deltaY = GameEngine.player.posY - (effectSprites[index].posY + 35);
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
                        effectSprites[index].posX = GameEngine.player.posX;
                        effectSprites[index].posY = GameEngine.player.posY - 35;
                        // hasChild makes the heal and the flying child happen once while it stays
                        // set. Meanwhile the pickup stays pinned 35 units above the player.
                        if (!effectSprites[index].hasChild) {
                            int healAmount;
                            // Heals a quarter of maximum health, capped at what is missing. With a
                            // maximum of 100, health 90 gains 10 and health 50 gains 25. The same
                            // amount is added to GameEngine.damagePending.
                            if (GameEngine.maxHealth / 4 > GameEngine.maxHealth - GameEngine.player.health) {
                                healAmount = GameEngine.maxHealth - GameEngine.player.health;
                            } else {
                                healAmount = GameEngine.maxHealth / 4;
                            }
                            GameEngine.player.health += healAmount;
                            GameEngine.damagePending += healAmount;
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
                            if (effectSprites[index].isPlayerClose()) {
                                effectSprites[index].setState(2);
                            }
                            if (effectSprites[index].isPlayerVeryNear()) {
                                effectSprites[index].setState(3);
                                GameEngine.playSound(29);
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
                effectSprites[index].draw(GameEngine.viewX, GameEngine.cameraY);
                // The child is hidden once its flight ends, at lifeTimer below 0. It is still
                // updated until its state 6 animation finishes.
                if (effectSprites[index].child != null && effectSprites[index].child.lifeTimer >= 0) {
                    effectSprites[index].child.draw(GameEngine.viewX, GameEngine.cameraY);
                }
            }
        }
    }

    static void endScreen() {
        screenOpen = false;
        GameEngine.toggleSprite.setState(14);
    }

    static void updateTrackedSprite() {
        if (grappled != null) {
            grappled.posX += grappled.velX;
            // Height above the launch point along the launch angle, rounded away from zero
            int deltaY = (grappled.posX - launchX) * 2 * GameEngine.complementAngle(bossCounter) / GameEngine.lookupAngle(bossCounter) * (grappled.velX < 0 ? -1 : 1);
            int offsetY;
            // Halves with rounding away from zero: 5 becomes 3, -5 becomes -3, and 4 stays 2.
            if (deltaY >= 0) {
                deltaY++;
                offsetY = deltaY / 2;
            } else {
                offsetY = (deltaY - 1) / 2;
            }
            // A positive offset gives a smaller posY than the launch point.
            grappled.posY = launchY - offsetY;
            grappled.updateFrameTimer();
            // Positions map to tiles 24 units wide. A tile value of 12 or more ends the flight,
            // and so does canReach() returning false. Clearing grappled also stops
            // paintTrackedSprite from drawing it.
            if (!grappled.canReach() || GameEngine.getTile(grappled.posX / 24, grappled.posY / 24) >= 12) {
                grappled = null;
            }
        }
    }

    static void paintTrackedSprite() {
        if (grappled != null) {
            grappled.draw(GameEngine.viewX, GameEngine.cameraY);
        }
    }
    protected static int jumpStartY;
    public static boolean boundsEnabled;
    public static int minX;
    public static int minY;
    public static int maxY;
    public static boolean freeFly;
    static int lastState;
    static int throwAngle = 0;
    static int throwStartX = 0;
    static int throwStartY = 0;
    static Creature thrownSprite = null;
    static int launchAngle = 0;
    // x/y offset pairs for states 46..50
    static final int[] throwOffsets = {20, -37, 20, -43, 20, -49, 20, -54, 20, -57};
    static boolean frozen2 = false;
    public int altFrameSet;
    /**
     * Left, top, right and bottom edges. frameBoxes uses the same layout.
     */
    public int[] bounds;
    public boolean frameFinished;
    public int accel;
    public boolean facingLeft;
    protected int airTime;
    protected int airTime2;
    protected int ceilingTile;
    public int hitCount;
    protected int wallRowsLeft;
    protected int wallRowsRight;
    protected int leftSpeed = 2048;
    protected int rightSpeed = 2048;
    protected int roomUp = 2048;
    protected int roomDown = 2048;
    protected int sinkDepth = 0;

    protected void updateMovement(Creature other) {
        // With the cheat on, flag 1024 switches screens before any movement runs.
        if (GameEngine.cheatEnabled) {
            if (GameEngine.hasEnabledFlag(1024)) {
                GameEngine.setGameState(15);
                return;
            }
        }
        // Free flight skips physics, bounds and states, moving 20 pixels per call in only one
        // direction. The priority order is left, right, up, down.
        if (freeFly) {
            velY = 0;
            velX = 0;

            if (GameEngine.hasEnabledFlag(4112) || GameEngine.hasActiveFlag(4112)) {
                posX -= 20;
            } else if (GameEngine.hasEnabledFlag(8256) || GameEngine.hasActiveFlag(8256)) {
                posX += 20;
            } else if (GameEngine.hasEnabledFlag(16388) || GameEngine.hasActiveFlag(16388)) {
                posY -= 20;
            } else if (GameEngine.hasEnabledFlag(33024) || GameEngine.hasActiveFlag(33024)) {
                posY += 20;
            }
            return;
        }
        // The initial state of -1, or any other negative value, is treated as state 0.
        if (state <= 0) {
            state = 0;
        }

        if (posX - GameEngine.player.posX > 60) {
        }
        if (GameEngine.player.posX - posX > 60) {
        }

        boolean inLine = Math.abs(posY - GameEngine.player.posY) <= 12;

        if (GameEngine.player.posY - posY < 120 && posY - GameEngine.player.posY < 120 && !inLine) {
        }

        // lastState is static, so it is shared by every Actor.
        if (lastState != state) {
            lastState = state;
        }

        // The flag passed here is true only for states up to 25.
        updatePhysics(state <= 25);

        if (boundsEnabled) {
            // A limit of 0 or less means that side is unbounded. The 12-pixel margin keeps the
            // actor's centre off the edge.
            if (minX > 0 && posX < minX + 12) {
                posX = minX + 12;
            } else if (maxX > 0 && posX > maxX - 12) {
                posX = maxX - 12;
            }
            if (minY > 0 && bounds[1] < minY) {
                // This shifts posY by however far the top of bounds sits above minY. For example,
                // bounds[1] = 90, minY = 100 and posY = 130 give posY = 140.
                posY = minY + posY - bounds[1];
            } else if (maxY > 0 && posY > maxY) {
                posY = maxY;
                if (state == 25 || state == 24) {
                    setState(8);
                }
            }
        }
        if (state != 8) {
            if (health <= 0) {
                health = 0;
                setState(8);
            }
            // Caps fall speed at 0x1400 = 5120.
            if (velY > 0x1400) {
                velY = 0x1400;
            }
            // Because of the short-circuit, health only increments on every 5th blink tick while
            // isConfirmKey(state) holds, and it is capped at 150.
            if (isConfirmKey(state) && GameEngine.blinkCounter % 5 == 0 && ++health > 150) {
                health = 150;
            }
            // The early return skips the state switch and the tile check at the end for this call.
            // States 5, 31, 44, 45, 54 and 55 are excluded, so their animations cannot be
            // interrupted this way.
            if (GameEngine.hasEnabledFlag(16398) && !inputLocked && state != 5 && state != 54 && state != 55 && state != 31 && state != 44 && state != 45) {
                if (GameEngine.hasEnabledFlag(2)) {
                    facingLeft = true;
                } else if (GameEngine.hasEnabledFlag(8)) {
                    facingLeft = false;
                }
                if (checkPlayerPickup()) {
                    setState(17);
                } else {
                    setState(42);
                    startScreen(0);
                }
                GameEngine.playSound(34);
                frozen2 = false;
                return;
            }
        }
        switch (state) {
            case 5: {
                velX = 0;
                if (!tryStartAttack()) {
                    dropDown(0);
                }
                break;
            }
            case 6:
            case 7: {
                endScreen();
                // The transition waits until resetFrameIfDone returns true. State 7 leads to 5 and
                // state 6 leads to 17.
                if (!resetFrameIfDone()) break;
                if (state == 7) {
                    setState(5);
                    break;
                }
                setState(17);
                break;
            }
            case 8: {
                accel = 0;
                velX = 0;
                accelY = 0;
                velY = 0;
                if (!resetFrameIfDone()) break;
                GameEngine.setGameState(12);
                break;
            }
            case 16:
            case 39:
            case 40:
            case 41: {
                velY = 0;
                velX = 0;
                break;
            }
            case 17: {
                tryStartAttack();
                break;
            }
            case 19: {
                velX = 0;
                accel = 0;
                velY = 0;
                accelY = 0;
                if (!resetFrameIfDone()) break;
                setState(17);
                endScreen();
                break;
            }
            case 20: {
                if (velX != 0) {
                    int pattern;
                    if (facingLeft) {
                        pattern = wallRowsLeft;
                    } else {
                        pattern = wallRowsRight;
                    }
                    // Ledge climbing is checked only against the tile on the facing side, and only
                    // for tile values 19 and above.
                    if ((facingLeft ? tileLeft : tileRight) >= 19) {
                        if (pattern == 1 && attachedTo == null) {
                            velX = 0;
                            velY = 0;
                            setState(33);
                            break;
                        }
                        if (pattern == 2 && attachedTo == null) {
                            velX = 0;
                            velY = 0;
                            setState(34);
                            break;
                        }
                        if (pattern == 3 && attachedTo == null) {
                            velX = 0;
                            velY = 0;
                            setState(35);
                            break;
                        }
                    }
                }
                tryStartAttack();
                break;
            }
            case 22: {
                velY = 0;
                velX = 0;
                if (!resetFrameIfDone()) break;
                setState(23);
                // The launch velocity is mirrored by facing direction, and negative y means
                // upward.
                velX = facingLeft ? -2304 : 2304;
                velY = -3840;
                break;
            }
            case 23: {
                accelY = 1536;
                if (animFrame == 1 && altFrameSet == 0 && state != 21) {
                    velX = facingLeft ? -2304 : 2304;
                    velY = -3840;
                }
                if (isBlockedSide() && state == 21) {
                    velX = velX > 0 ? 2560 : -2560;
                }
                // Still rising with a tile of 20 or more at the head ends the jump through dropDown.
                if (headTile >= 20 && velY < 0) {
                    dropDown(0);
                }
                if (velY > 0 && (floorTile >= 12 && wallTile >= 12 && wallTile != 23 || floorTile >= 12 || underFloorTile >= 12)) {
                    land(false, other);
                }
                if (!resetFrameIfDone()) break;
                anchorPosition(25, 36);
                updatePhysics(true);
                break;
            }
            case 24:
            case 25: {
                if (floorTile >= 12 || underFloorTile >= 12) {
                    // Landing more than 144 below jumpStartY (six 24-pixel tiles, y growing
                    // downward) goes to state 8 instead of a normal landing.
                    if (posY - jumpStartY > 144) {
                        setState(8);
                        break;
                    }
                    land(false, other);
                    break;
                }
                accelY = 1536;
                if (tryStandOnEdge(0)) {
                    accelY = 0;
                    velY = 0;
                    velX = 0;
                }
                // State 25 moves to 24 once its animation has finished. State 24 remains as it is.
                if (state == 24 || !resetFrameIfDone()) break;
                setState(24);
                break;
            }
            case 28: {
                // State 28 holds while the previous state was 30, and otherwise passes straight to
                // 29.
                if (prevState == 30) break;
                setState(29);
                break;
            }
            case 29: {
                if (!resetFrameIfDone()) break;
                posX += facingLeft ? -12 : 12;
                anchorPosition(headTile > 12 ? 5 : 17, 9);
                break;
            }
            case 31:
            case 55: {
                velX = 0;
                if (!resetFrameIfDone()) break;
                if (state == 31) {
                    setState(5);
                    break;
                }
                setState(17);
                break;
            }
            case 33:
            case 34:
            case 35: {
                if (!resetFrameIfDone()) break;
                if (attachedTo == null) {
                    // The climb height grows with the state: 33 rises 24, 34 rises 48 and 35 rises
                    // 72. These match ledge patterns 1, 2 and 3 in state 20. When attached, the
                    // actor is placed one pixel below the top of attachedTo's bounds instead.
                    posY -= (state - 33 + 1) * 24;
                } else {
                    posY = attachedTo.bounds[1] + 1;
                }
                // Steps forward by half the bounds width so the actor ends up over the ledge.
                posX += facingLeft ? -(bounds[2] - bounds[0]) / 2 : (bounds[2] - bounds[0]) / 2;
                anchorPosition(17, 9);
                break;
            }
            case 42: {
                updateSpeedLimits();
                if (GameEngine.player.state == 127) {
                    // While the player is in state 127 it rides 6 pixels above cursorActor.
                    GameEngine.player.posX = GameEngine.cursorActor.posX;
                    GameEngine.player.posY = GameEngine.cursorActor.posY - 6;
                    if (GameEngine.player.health <= 0) {
                        GameEngine.setGameState(12);
                        break;
                    }
                } else if (GameEngine.player.state == 49) {
                    GameEngine.setGameState(12);
                    break;
                }
                velX = 0;
                velY = 0;
                if (GameEngine.hasEnabledFlag(1)) {
                    velY = 0;
                    velX = 0;
                    dropDown(0);
                    endScreen();
                    break;
                }
                // sum the held directions into a horizontal and a vertical step
                int horizontal = 0;
                if (GameEngine.hasActiveFlag(4112)) {
                    ++horizontal;
                }
                if (GameEngine.hasActiveFlag(8256)) {
                    --horizontal;
                }
                int vertical = 0;
                if (GameEngine.hasActiveFlag(16388)) {
                    ++vertical;
                }
                if (GameEngine.hasActiveFlag(33024)) {
                    --vertical;
                }
                if (GameEngine.hasActiveFlag(128)) {
                    ++horizontal;
                    --vertical;
                }
                if (GameEngine.hasActiveFlag(512)) {
                    --horizontal;
                    --vertical;
                }
                if (GameEngine.hasActiveFlag(2)) {
                    ++horizontal;
                    ++vertical;
                }
                if (GameEngine.hasActiveFlag(8)) {
                    --horizontal;
                    ++vertical;
                }
                // A positive horizontal sum means left, so flag 4112 and the diagonal flags 128
                // and 2 push left. leftSpeed and rightSpeed stay at 2048: updateSpeedLimits sets
                // roomLeft and roomRight, which nothing reads.
                if (horizontal > 0) {
                    facingLeft = true;
                    velX = -leftSpeed;
                } else if (horizontal < 0) {
                    facingLeft = false;
                    velX = rightSpeed;
                }
                if (vertical > 0) {
                    velY = -roomUp;
                } else if (vertical < 0) {
                    velY = roomDown;
                    // With a zero downward limit, pressing down leaves this state for 43 instead
                    // of moving.
                    if (roomDown == 0) {
                        velX = 0;
                        setState(43);
                        break;
                    }
                }
                // With no vertical input, velY becomes -sinkDepth if that is set. Otherwise it
                // becomes a slow sink of roomDown capped at 512.
                if (velY != 0) break;
                if (sinkDepth != 0) {
                    velY = -sinkDepth;
                    break;
                }
                velY = roomDown > 512 ? 512 : roomDown;
                break;
            }
            case 43: {
                velY = 2048;
                if (!controlled && attachedTo == null) break;
                setState(17);
                endScreen();
                GameEngine.resetInput();
                break;
            }
            case 44:
            case 45: {
                velX = 0;
                if (!resetFrameIfDone()) break;
                setState(0);
                setAttachment(null);
                endScreen();
                break;
            }
            case 46:
            case 47:
            case 48:
            case 49:
            case 50: {
                if (GameEngine.hasEnabledFlag(1)) {
                    setState(17);
                    endScreen();
                } else if (GameEngine.hasEnabledFlag(65568)) {
                    setState(51);
                } else if (!GameEngine.altMode && GameEngine.hasActiveFlag(16388)
                        || GameEngine.altMode && (GameEngine.hasActiveFlag(16398) || GameEngine.hasActiveFlag(8256) && GameEngine.cursorActor.facingLeft || GameEngine.hasActiveFlag(4112) && !GameEngine.cursorActor.facingLeft)) {
                    if (throwAngle < 44) {
                        throwAngle += 2;
                        // throwAngle moves in steps of 2 between -44 and 44. That maps onto steps
                        // 0..4: -44 gives 1/18 = 0, 0 gives 45/18 = 2, and 44 gives 89/18 = 4. The
                        // clamps keep the throwOffsets index inside its five pairs even if throwAngle
                        // leaves that range.
                        int step = (throwAngle + 45) / 18;
                        if (step < 0) {
                            step = 0;
                        }
                        if (step > 4) {
                            step = 4;
                        }
                        setState(step + 46);
                        // The shift binds looser than the subtraction, so this is (state - 46) *
                        // 2, the x entry of that state's pair in throwOffsets. For example, state 48
                        // reads entries 4 and 5, giving (20, -49). The x offset is mirrored when
                        // facing left.
                        throwStartX = posX + throwOffsets[state - 46 << 1] * (facingLeft ? -1 : 1);
                        throwStartY = posY + throwOffsets[(state - 46 << 1) + 1];
                    }
                } else if ((!GameEngine.altMode && GameEngine.hasActiveFlag(33024)
                        || GameEngine.altMode && (GameEngine.hasActiveFlag(33664) || GameEngine.hasActiveFlag(8256) && !GameEngine.cursorActor.facingLeft || GameEngine.hasActiveFlag(4112) && GameEngine.cursorActor.facingLeft)) && throwAngle > -44) {
                    throwAngle -= 2;
                    int step = (throwAngle + 45) / 18;
                    if (step < 0) {
                        step = 0;
                    }
                    if (step > 4) {
                        step = 4;
                    }
                    setState(step + 46);
                    throwStartX = posX + throwOffsets[state - 46 << 1] * (facingLeft ? -1 : 1);
                    throwStartY = posY + throwOffsets[(state - 46 << 1) + 1];
                }
                updatePathTarget();
                break;
            }
            case 51: {
                // The spawn happens only on animFrame 2. The new Creature shares this actor's
                // animator and records the aim point and throwAngle at that moment.
                if (animFrame == 2) {
                    thrownSprite = new Creature();
                    thrownSprite.kind = -1;
                    thrownSprite.animator = animator;
                    thrownSprite.setState(52);
                    thrownSprite.posX = throwStartX;
                    thrownSprite.posY = throwStartY;
                    thrownSprite.velX = facingLeft ? -10 : 10;
                    launchX = throwStartX;
                    launchY = throwStartY;
                    launchAngle = throwAngle;
                }
                if (!resetFrameIfDone()) break;
                setState(65);
                break;
            }
            case 54: {
                updatePhysics(true);
                if (!controlled && attachedTo == null) {
                    dropDown(0);
                    break;
                }
                if (state == 54) {
                    velX = facingLeft ? -3840 : 3840;
                }
                // Hitting a wall, or slipping without flag 12368 held, stops the move and cancels
                // the remaining repeats.
                if ((isBlockedSide() || isSlipping() && !GameEngine.hasActiveFlag(12368)) && velX != 0) {
                    velX = 0;
                    anchorPosition(state, 4);
                    attackRange = 0;
                }
                if (!resetFrameIfDone()) break;
                // attackRange counts extra repeats of state 54. Clearing the frame fields restarts
                // the animation from its first frame.
                if (attackRange > 0) {
                    --attackRange;
                    setState(54);
                    frameFinished = false;
                    animFrame = 0;
                    altFrameSet = 0;
                    break;
                }
                velX = 0;
                // Returns to 5 if state 54 was entered from 5. From 17, a headTile above 12 still
                // sends the actor to 5.
                setState(prevState == 5 ? 5 : 17);
                if (state == 17) {
                    computeTileOffset();
                    if (headTile > 12) {
                        setState(5);
                    }
                }
                break;
            }
            case 56: {
                velX = 0;
                accel = 0;
                velY = 0;
                accelY = 0;
                if (!resetFrameIfDone()) break;
                setState(57);
                break;
            }
            case 57:
            case 59: {
                if (GameEngine.hasEnabledFlag(65568) || GameEngine.hasEnabledFlag(33024) || GameEngine.hasEnabledFlag(1)) {
                    velX = 0;
                    setState(58);
                    // States 57 to 60 dereference grappled, so it must be non-null while the actor
                    // is in them. It is set back to null on each exit path.
                    grappled.planPath();
                    break;
                }
                if (GameEngine.hasActiveFlag(4112)) {
                    if (!facingLeft) {
                        velX = 0;
                        facingLeft = true;
                        setState(60);
                        grappled.hitCount = 4;
                        // The wait length for the grappled creature comes from the frame extra of
                        // state 60.
                        grappled.waitTimer = GameEngine.cursorActor.animator.getFrameExtra(60);
                        break;
                    }
                    if (!controlled && attachedTo == null) {
                        dropDown(0);
                        grappled.planPath();
                        endScreen();
                        grappled = null;
                        break;
                    }
                    int edgeX = bounds[0] - 8;
                    // The full 2048 step is taken only when the tile beside the edge, one pixel
                    // below the feet, is solid (>= 12) and the tile at foot level is open.
                    // Otherwise the actor only moves up to the tile boundary.
                    if (GameEngine.getTile(edgeX / 24, (bounds[3] + 1) / 24) >= 12 && GameEngine.getTile(edgeX / 24, bounds[3] / 24) < 12) {
                        velX = -2048;
                    } else {
                        // The remainder binds before the shift, so this moves the left edge back
                        // to the start of its 24-pixel tile, scaled by 256. For example, bounds[0]
                        // = 50 gives 50 % 24 = 2, so velX = -512.
                        velX = -(bounds[0] % 24 << 8);
                    }
                    setState(59);
                    break;
                }
                if (GameEngine.hasActiveFlag(8256)) {
                    if (facingLeft) {
                        velX = 0;
                        facingLeft = false;
                        setState(60);
                        grappled.hitCount = 4;
                        grappled.waitTimer = GameEngine.cursorActor.animator.getFrameExtra(60);
                        break;
                    }
                    if (!controlled && attachedTo == null) {
                        dropDown(0);
                        grappled.planPath();
                        endScreen();
                        grappled = null;
                        break;
                    }
                    int edgeX = bounds[2] + 8;
                    if (GameEngine.getTile(edgeX / 24, (bounds[3] + 1) / 24) >= 12 && GameEngine.getTile(edgeX / 24, bounds[3] / 24) < 12) {
                        velX = 2048;
                    } else {
                        // The shift applies to the whole difference, so this moves the right edge
                        // up to the last pixel of its 24-pixel tile, scaled by 256. For example,
                        // bounds[2] = 70 gives 70 % 24 = 22, then 24 - 22 - 1 = 1, so velX = 256.
                        velX = 24 - bounds[2] % 24 - 1 << 8;
                    }
                    setState(59);
                    break;
                }
                velX = 0;
                setState(57);
                break;
            }
            case 58: {
                if (!resetFrameIfDone()) break;
                setState(17);
                endScreen();
                grappled = null;
                break;
            }
            case 60: {
                velX = 0;
                if (!resetFrameIfDone()) break;
                setState(57);
                break;
            }
            case 65: {
                accel = 0;
                velX = 0;
                accelY = 0;
                velY = 0;
                // State 65 holds the actor still for as long as thrownSprite is non-null.
                if (thrownSprite != null) break;
                setState(66);
                endScreen();
                break;
            }
            case 66: {
                accel = 0;
                velX = 0;
                accelY = 0;
                velY = 0;
                if (!resetFrameIfDone()) break;
                setState(17);
                break;
            }
            default: {
                if (resetFrameIfDone()) {
                    setState(17);
                }
            }
        }
        // Runs after every state handler. Reaching tile value 2, or a special tile, always stops
        // motion and forces state 8. Otherwise, tile value 6 calls applyAction once every 30 blink
        // ticks.
        if (floorTile != 2 && headTile != 2 && !isOnSpecialTile()) {
            if ((headTile == 6 || floorTile == 6 || wallTile == 6) && GameEngine.blinkCounter % 30 == 0) {
                applyAction(42, 10, 0, other);
            }
            frozen2 = false;
            return;
        }
        velY = 0;
        accelY = 0;
        setState(8);
    }

    static int lastViewX;

    static int lastViewY;

    public static boolean companionLeads;

    static boolean mirrorFlag = true;

    // The damage of one of the player's hits, per difficulty level.
    public static final int[] playerHitDamage = { 60, 60, 60 };

    public int[] frameBoxes;

    public int anchorX;

    public int flags;

    public int attackCount;

    public int targetScale;

    boolean targetInRange;

    boolean engaged;

    boolean canRetreat;

    boolean canTurn;

    int distance;

    int minGap;

    public int pendingState = -1;

    public int drawScale = 100;

    protected int pathX = 0;

    protected boolean flashOn = false;

    protected boolean leapUp = false;

    protected boolean chargeReady = false;

    protected boolean chargeDone = false;

    protected int curveStartX = 0;

    protected int curveStartY = 0;

    protected int curveEndX = 0;

    protected int curveEndY = 0;

    protected int curveVelocity = 0;

    protected int curveSlope = 0;

    void updateDefault(Creature target) {
        if (this.pathX > 0)
            this.pathX--;
        if (this.flashOn) {
            updateEffect(target);
            // The shot flag clears once the shot's whole-pixel x is at or behind the point 48 px
            // from the actor on its facing side.
            if ((this.facingLeft && this.curveStartX >> 8 <= this.posX + 48) || (
                    !this.facingLeft && this.curveStartX >> 8 >= this.posX - 48))
                this.flashOn = false;
        }
        // Base damage for this tick. States 10/36 double it and 14/40 multiply it by six before
        // it reaches updateAttack. States 52/53 subtract the unscaled value from health, so 100
        // health drops to 40.
        int hitDamage = playerHitDamage[GameEngine.activeIndex];
        // Hunting is suspended while the 52/53 sequence plays out.
        if (this.state != 52 && this.state != 53)
            updateHunting();
        // A state deferred by updateFallback takes effect here, before this tick's logic reads
        // state.
        if (this.pendingState != -1) {
            setState(this.pendingState);
            this.pendingState = -1;
        }
        switch (this.state) {
            case 0:
            case 26:
                this.velX = 0;
                if (this.engaged) {
                    if (this.targetInRange) {
                        if (this.distance <= 95) {
                            // Close targets get a short wait (5 in mode 1, 0 otherwise), distant
                            // ones 10, before state 1 decides between melee and shot.
                            this.waitTimer = (this.controlMode == 1) ? 5 : 0;
                        } else {
                            this.waitTimer = 10;
                        }
                        setState(1);
                        break;
                    }
                    // The timer counts down one per tick, and retreat starts only when it expires
                    // and retreat is allowed.
                    if (--this.waitTimer <= 0 && this.canRetreat)
                        setState(2);
                }
                break;
            case 1:
            case 27:
                this.velX = 0;
                if (--this.waitTimer <= 0) {
                    if (!this.targetInRange) {
                        if (this.engaged && this.canRetreat)
                            setState(2);
                        break;
                    }
                    // Within 95 px the actor goes to melee (63/64, then 25) instead of firing.
                    if (this.distance <= 95) {
                        setState((this.controlMode == 1) ? 64 : 63);
                        break;
                    }
                    // Aim a curved shot at the player, coordinates in 8.8 fixed point
                    this.leapUp = (GameEngine.randomRange(0, 2) == 0);
                    this.chargeReady = false;
                    this.chargeDone = false;
                    this.animStep = 0;
                    // The shift applies to the whole sum, so this is (posX ± 48) << 8. With posX
                    // 100 facing left, that gives 148 << 8 = 37888.
                    this.curveStartX = this.posX + (this.facingLeft ? 48 : -48) << 8;
                    this.curveStartY = this.posY - (this.leapUp ? 48 : 32) << 8;
                    this.curveEndX = GameEngine.player.posX + (this.facingLeft ? -
                            25 : 25) << 8;
                    this.curveEndY = this.leapUp ? (GameEngine.player.posY - 50 << 8) : (GameEngine.player.posY + 15 << 8);
                    // 1792 is 7.0 in 8.8 fixed point. The sign follows facingLeft, matching the
                    // side of the start offset.
                    this.curveVelocity = this.facingLeft ? 1792 : -1792;
                    // Vertical step per horizontal step, so the shot follows the straight line
                    // from start to end. For example, with dx = 100<<8, dy = 50<<8 and velocity
                    // 1792, the slope is 896.
                    this.curveSlope = this.curveVelocity * (this.curveEndY - this.curveStartY) / (this.curveEndX - this.curveStartX);
                    // Picks state 23 for a high shot and 24 for a low one.
                    setState(this.leapUp ? 23 : 24);
                }
                break;
            case 2:
            case 28:
                this.velX = !this.facingLeft ? -1280 : 1280;
                if (this.engaged) {
                    if (this.targetInRange) {
                        this.waitTimer = (this.controlMode == 1) ? 5 : 0;
                        setState(1);
                    }
                } else {
                    setState(0);
                }
                // This runs after the engaged branch, so a blocked retreat overrides a switch to
                // state 1.
                if (!this.canRetreat)
                    setState(0);
                break;
            case 5:
            case 6:
            case 31:
            case 32:
                this.velX = 0;
                if (resetFrameIfDone()) {
                    this.waitTimer = 10;
                    setState(1);
                }
                break;
            case 7:
            case 33:
                this.velX = !this.facingLeft ? 256 : -256;
                if (!this.canTurn)
                    this.velX = 0;
                if (resetFrameIfDone()) {
                    faceTowardPlayer();
                    // The inversion comes after faceTowardPlayer, so the final facing is the
                    // opposite of what that call leaves.
                    this.facingLeft = !this.facingLeft;
                    this.velX = 0;
                    if (this.health > 0) {
                        if (this.pathX > 0) {
                            setState((this.controlMode == 1) ? 57 : 56);
                        } else {
                            setState(0);
                        }
                        break;
                    }
                    int deathPick = GameEngine.randomRange(0, 3);
                    // Death states interleave by mode: 69 + 2·pick for mode 0 and 70 + 2·pick for
                    // mode 1. A pick of 1 gives 71 or 72.
                    setState((this.controlMode == 1) ? ((deathPick << 1) + 70) : ((deathPick << 1) + 69));
                    GameEngine.incrementCounter(0);
                    GameEngine.playSound(25);
                }
                break;
            case 8:
            case 34:
            case 55:
                // Only the mode-1 and 55 entries drop the child and reset the attack count.
                if (this.child != null && (this.state == 34 || this.state == 55)) {
                    this.child = null;
                    this.attackCount = 0;
                }
                this.engaged = true;
                this.velX = 0;
                this.velY = 0;
                if (resetFrameIfDone())
                    setState(9);
                break;
            case 9:
            case 35:
                this.velX = 0;
                this.velY = 0;
                if (resetFrameIfDone())
                    setState(10);
                break;
            case 10:
            case 36:
                hitDamage *= 2;
                break;
            case 11:
            case 37:
                if (resetFrameIfDone())
                    if (this.health > 0) {
                        setState(13);
                    } else {
                        setState(12);
                        spawnFloater();
                        GameEngine.playSound(25);
                    }
                break;
            case 12:
            case 38:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
                this.velX = 0;
                this.velY = 0;
                if (resetFrameIfDone()) {
                    updateBounds();
                    // The static opponent reference is cleared only when it is the target being
                    // processed.
                    if (Actor.opponent == target)
                        Actor.opponent = null;
                    setState(19);
                    if (shouldRetreat())
                        spawnEffect();
                }
                break;
            case 13:
            case 39:
                this.velX = 0;
                this.velY = 0;
                if (resetFrameIfDone())
                    setState(0);
                break;
            case 14:
            case 40:
                hitDamage *= 6;
                break;
            case 15:
            case 41:
                // The hit is applied only while the animation sits on frame 5 of the base frame
                // set.
                if (this.animFrame == 5 && this.altFrameSet == 0)
                    GameEngine.player.applyAction(42, 5, 0, target);
                if (resetFrameIfDone())
                    setState(0);
                break;
            case 16:
            case 17:
            case 18:
            case 42:
            case 43:
            case 44:
                this.velX = 0;
                // The actor stays in this state only while the player is in state 124, 125 or 126.
                if (GameEngine.player.state != 124 && GameEngine.player.state != 125 &&
                        GameEngine.player.state != 126)
                    setState((this.controlMode == 1) ? 64 : 63);
                break;
            case 19:
            case 45:
                this.health = 0;
                // Clears the flag bit with value 16.
                this.flags &= 0xFFFFFFEF;
                break;
            case 20:
            case 46:
                if (resetFrameIfDone())
                    setState((this.controlMode == 0) ? 0 : 26);
                break;
            case 21:
            case 47:
                // The actor chases while within CHASE_RANGE and stops to act once closer than 150.
                if (isMenuKey(GameEngine.player.state) && this.distance < Layout.CHASE_RANGE) {
                    if (this.distance < 150) {
                        this.velX = 0;
                        if (resetFrameIfDone())
                            setState((this.controlMode == 0) ? 20 : 46);
                        break;
                    }
                    this.velX = !this.facingLeft ? -2560 : 2560;
                    break;
                }
                this.velX = 0;
                break;
            case 22:
            case 48:
                if (resetFrameIfDone())
                    setState((this.controlMode == 1) ? 64 : 63);
                break;
            case 23:
            case 24:
            case 49:
            case 50:
                // The break skips resetFrameIfDone on the launch frame.
                if (this.animFrame == 2) {
                    this.flashOn = true;
                    break;
                }
                if (resetFrameIfDone()) {
                    if (this.leapUp) {
                        setState((this.controlMode == 1) ? 59 : 58);
                    } else {
                        setState((this.controlMode == 1) ? 61 : 60);
                    }
                }
                break;
            case 25:
            case 51:
                this.velX = 0;
                if (resetFrameIfDone()) {
                    this.waitTimer = 5;
                    setState(1);
                    break;
                }
                if (this.frameBoxes[0] != this.frameBoxes[2] && rectsOverlap(GameEngine.player.bounds, this.frameBoxes))
                    if (isDirectionKey(GameEngine.player.state)) {
                        GameEngine.player.applyAction(20, 0, 0, target);
                    } else if (GameEngine.player.state == 99 && isPlayerAheadOfMe()) {
                        GameEngine.player.applyAction(34, 0, 0, target);
                    } else {
                        GameEngine.player.applyAction(4, 0, 0, target);
                    } 
                break;
            case 52:
            case 53:
                this.accelY = 0;
                this.velX = 0;
                if (this.animFrame == 15 && this.altFrameSet == 0)
                    GameEngine.playTrack(24, 1, false);
                if (resetFrameIfDone()) {
                    this.health -= hitDamage;
                    this.controlMode = 0;
                    if (this.health > 0) {
                        setState(13);
                    } else {
                        setState(12);
                        GameEngine.incrementCounter(0);
                        GameEngine.playSound(25);
                    }
                }
                break;
            case 54:
                this.velX = 0;
                this.velY = 0;
                if (--this.waitTimer <= 0 && this.attackCount == difficulty) {
                    this.attackCount++;
                }
                if (resetFrameIfDone())
                    if (this.prevState == 63 || this.prevState == 64) {
                        setState((this.controlMode == 1) ? 64 : 63);
                    } else {
                        setState(0);
                    }
                break;
            case 56:
            case 57:
                if (this.pathX <= 0)
                    setState(0);
                break;
            case 58:
            case 59:
            case 60:
            case 61:
                if (!this.flashOn)
                    setState(0);
                break;
            case 63:
            case 64:
                if (resetFrameIfDone())
                    setState(25);
                break;
            case 65:
            case 66:
            case 67:
            case 68:
                if (resetFrameIfDone()) {
                    this.health = 0;
                    setState(19);
                    GameEngine.incrementCounter(0);
                    GameEngine.playSound(25);
                }
                break;
            case 75:
                if (resetFrameIfDone()) {
                    if (Actor.opponent == target)
                        Actor.opponent = null;
                    this.health = 0;
                    setState(19);
                }
                break;
        }
        // Whatever base state the switch chose is lifted into the mode-1 range. For example,
        // setState(1) becomes 27. States 26 and above are left as they are.
        if (this.controlMode == 1 && this.state < 26)
            this.state += 26;
        // Once enough attacks have landed, a marker child is kept at the midpoint between actor
        // and player. State 14 is used when the player is right beyond minGap and 17 when left
        // beyond it; otherwise state 29 sits 50 px above the actor. Player x 300 and actor x 100
        // put it at 200. A child already in the matching state is only moved.
        if (this.attackCount >= difficulty) {
            if (GameEngine.player.posX - this.posX > this.minGap) {
                if (this.child != null) {
                    if (this.child.state != 14) {
                        this.child = null;
                        spawnAt(14, (GameEngine.player.posX + this.posX) / 2, this.bounds[3] -
                                5);
                    } else {
                        this.child.posX = (GameEngine.player.posX + this.posX) / 2;
                    }
                } else {
                    spawnAt(14, (GameEngine.player.posX + this.posX) / 2, this.bounds[3] -
                            5);
                }
            } else if (this.posX - GameEngine.player.posX > this.minGap) {
                if (this.child != null) {
                    if (this.child.state != 17) {
                        this.child = null;
                        spawnAt(17, (GameEngine.player.posX + this.posX) / 2, this.bounds[3] -
                                5);
                    } else {
                        this.child.posX = (GameEngine.player.posX + this.posX) / 2;
                    }
                } else {
                    spawnAt(17, (GameEngine.player.posX + this.posX) / 2, this.bounds[3] -
                            5);
                }
            } else if (this.child != null) {
                if (this.child.state != 29) {
                    this.child = null;
                    spawnAt(29, this.posX, this.bounds[1] - 50);
                } else {
                    this.child.posX = this.posX;
                }
            } else {
                spawnAt(29, this.posX, this.bounds[1] - 50);
            }
        }
        updateAttack(hitDamage, target);
    }

    /**
     * Reduced update: only idle and the hit reaction are handled, and the child simply follows the
     * actor's x.
     */
    void updateFallback(Creature target) {
        int hitDamage = playerHitDamage[GameEngine.activeIndex];
        updateHunting();
        switch (this.state) {
            case 0:
            case 26:
                this.velX = 0;
                break;
            case 7:
            case 33:
                this.velX = 0;
                if (resetFrameIfDone()) {
                    faceTowardPlayer();
                    this.facingLeft = !this.facingLeft;
                    this.velX = 0;
                    setState(0);
                    if (this.health <= 0) {
                        int death = GameEngine.randomRange(0, 3);
                        // Death is deferred through pendingState because setState(0) above would
                        // override it. It is applied at the start of the next updateState.
                        this.pendingState = (this.controlMode == 1) ? ((death << 1) + 70) : ((death << 1) + 69);
                        // Pinning health at -1000 makes the counter increment happen once per
                        // death.
                        if (this.health > -1000) {
                            GameEngine.incrementCounter(0);
                            this.health = -1000;
                        }
                        GameEngine.playSound(25);
                    }
                }
                break;
            // Any state without fallback handling is forced back to idle.
            default:
                this.velX = 0;
                setState(0);
                break;
        }
        if (this.controlMode == 1 && this.state < 26)
            this.state += 26;
        if (this.child != null)
            this.child.posX = this.posX;
        updateAttack(hitDamage, target);
    }

    /**
     * Moves the camera relative to the actor by (x, y), then draws the actor at that offset.
     */
    void draw(int x, int y) {
        if (GameEngine.altMode && (GameEngine.gameState == 8 ||
                GameEngine.gameState == 21))
            if (GameEngine.levelTypes[GameEngine.levelIndex] != 4) {
                // Only kind 0 (or 13 while companionLeads is set) steers the camera. Zero positions
                // and a zero offset are ignored, and the last applied offset is remembered.
                if (((this.kind == 0 && !Actor.companionLeads) || (this.kind == 13 && Actor.companionLeads))
                        && this.posX != 0 && this.posY != 0 && (x != 0 || y != 0)) {
                    GameEngine.scrollCameraTo(this.posX - x, this.posY -
                            y);
                    Actor.lastViewX = x;
                    Actor.lastViewY = y;
                } else if (this.kind == 7 && (this.state == 32 || this.state == 48)) {
                    GameEngine.lockCameraTo(this.posX - x, this.posY -
                            y);
                }
            } else if (this.kind == 37) {
                if (this.posX != 0 && this.posY != 0) {
                    GameEngine.scrollCameraTo(this.posX - x, this.posY - y);
                    Actor.lastViewX = x;
                    Actor.lastViewY = y;
                }
            }
        if (this.animator != null) {
            int drawX = this.posX;
            int drawY = this.posY;
            if (GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
                if ((this.kind == 39 && this.state != 2)
                        || (this.kind == 38 && (this.state < 9 || this.state == 15) && GameEngine.levelTypes[GameEngine.levelIndex] == 4)
                        || this.kind == 41
                        || (this.kind == 29 && this.state == 1)
                        || (this.kind == 37 && GameEngine.bonusCount >= 10)
                        || this.kind == 43
                        || (this.kind == 61 && this.state == 0)) {
                    // Perspective scale in percent, from the depth relative to the camera
                    int depth = (this.anchorX - (GameEngine.cameraX >> 8)) / -8;
                    // Within 7 px of the camera the depth rounds to 0, and the nearest one, 1, is
                    // used: the scale divides by the depth.
                    if (depth == 0)
                        depth = 1;
                    int scale = (depth - 250) * 20 * 100 / (depth * -230);
                    if (scale < 0)
                        scale = -scale;
                    this.targetScale = scale;
                    // These kind multipliers change only the sprite scale, not the scaled draw
                    // position.
                    if (this.kind == 38 && GameEngine.levelTypes[GameEngine.levelIndex] == 4)
                        this.targetScale = scale * 100 / 80;
                    if (this.kind == 41)
                        this.targetScale = scale * 2;
                    if (this.kind == 43)
                        this.targetScale = scale * 3;
                    // Positions are scaled about the scale centre. At scale 50, an actor 200 px
                    // right of scaleCenterX is drawn 100 px right of it.
                    int offsetX = (this.posX - GameEngine.scaleCenterX) * scale / 100;
                    int offsetY = scale * (this.posY - GameEngine.scaleCenterY) / 100;
                    drawX = offsetX + GameEngine.scaleCenterX;
                    drawY = offsetY + GameEngine.scaleCenterY;
                } else {
                    this.targetScale = 100;
                }
                // drawScale is the current draw scale in percent.
                this.drawScale = this.targetScale;
                this.animator.scaleX = this.animator.scaleY = this.drawScale;
            } else if (this.targetScale != 0 && this.targetScale != this.drawScale) {
                this.drawScale = (this.targetScale + this.drawScale) / 2;
                if (Math.abs(this.targetScale - this.drawScale) <= 1)
                    this.drawScale = this.targetScale;
                this.animator.scaleX = this.animator.scaleY = this.drawScale;
            }
            // The draw path is chosen by which of altFrameSet, state and animFrame is non-negative
            // first. Nothing is drawn if all three are negative.
            if (this.altFrameSet >= 0) {
                // Kind 53 picks palette and animation block by control mode. Mode 1 uses block 28
                // and all others 56, and only mode 2 clears mirrorFlag.
                if (this.kind == 53) {
                    int animOff;
                    if (this.controlMode == 100) {
                        this.animator.setPalette(0);
                        mirrorFlag = true;
                        animOff = 56;
                    } else if (this.controlMode == 1) {
                        this.animator.setPalette(1);
                        mirrorFlag = true;
                        animOff = 28;
                    } else if (this.controlMode == 2) {
                        this.animator.setPalette(2);
                        mirrorFlag = false;
                        animOff = 56;
                    } else {
                        this.animator.setPalette(0);
                        mirrorFlag = true;
                        animOff = 56;
                    }
                    this.animator.drawSubFrame(gameCanvas, animOff + this.state, this.animFrame, drawX, drawY, this.flags, x, y);
                } else {
                    this.animator.drawSubFrame(gameCanvas, this.state, this.animFrame, drawX, drawY, this.flags, x, y);
                }
            } else if (this.state >= 0) {
                this.animator.drawFrameSprite(gameCanvas, this.state, drawX, drawY, this.flags);
            } else if (this.animFrame >= 0) {
                this.animator.drawFrameStack(gameCanvas, this.animFrame, drawX, drawY, this.flags, x, y);
            }
        }
    }

    static boolean bossActive = false;

    final static int ANIM_IDLE = 0;
    final static int ANIM_DIE = 6;
    final static int ANIM_ALERT = 10;

    public int offsetY;
    protected int anchorCenterX;
    protected int anchorY;
    public int targetX;
    public int currentScale;
    public int attackPattern;
    public int variant;
    protected int[] aiState;
    public int scaleX;
    public int scaleY;
    public int baseScaleX = 100;
    public int baseScaleY = 100;

    void updateBoss(Creature source)
    {
        updateHunting();
        // A state queued by pendingState takes effect on the next update, before the switch runs,
        // and is consumed once.
        if(pendingState != -1)
        {
            setState(pendingState);
            pendingState = -1;
        }
        switch(state)
        {
        case 0:
            velX = 0;
            if(engaged)
            {
                // The first engaged creature claims the boss slot and turns on the boss HUD. Later
                // ones leave it alone.
                if(Actor.opponent == null)
                {
                    Actor.opponent = source;
                    GameEngine.ammo = 1;
                }
                if(--waitTimer <= 0)
                {
                    attackPattern = getMoveAnimIndex();
                    aiState[4] = 0;
                    switch(attackPattern)
                    {
                    case 0:
                        setState(2);
                        break;
                    case 1:
                        setState(17);
                        // Drop three projectiles around the player.
                        for(int i = 0; i < 3; i++)
                        {
                            createSprite(42, 28, 33, 102);
                            newSprite.flags |= 0x10;
                            // Three drops at -24, 0 and +24 px from the player, each with a few
                            // pixels of random jitter.
                            newSprite.posX = GameEngine.player.posX + (i - 1) * 24 + GameEngine.randomRange(-2, 2);
                            newSprite.posY = posY;
                            newSprite.partnerIndex = animIndex;
                            GameEngine.recycleObject(newSprite);
                            // newSprite only hands the new sprite from createSprite to this
                            // loop. Clearing it stops a stale reference from being reused.
                            newSprite = null;
                        }
                        break;
                    case 2:
                        currentScale = 100;
                        this.scaleY = 100;
                        waitTimer = 11;
                        setState(20);
                        break;
                    case 3:
                        if(aiState != null && aiState[aiState[3]] != -1)
                        {
                            setState(27);
                            waitTimer = 17;
                        }
                        break;
                    default:
                        break;
                    }
                }
                break;
            }
            facingLeft = GameEngine.player.facingLeft;
            break;

        case 1:
            if(currentScale > 100)
            {
                // Shrinks back toward 100 by 10 per frame.
                currentScale -= 10;
                this.scaleY = currentScale;
            }
            waitTimer = GameEngine.player.waitTimer;
            if(waitTimer <= 0)
            {
                currentScale = 100;
                this.scaleY = 100;
                waitTimer = 30;
                setState(0);
            }
            break;

        case 2:
            velX = 0;
            // Leaves state 2 only when the animation has finished or waitTimer is exactly -8.
            if(!resetFrameIfDone() && waitTimer != -8)
                break;
            waitTimer = 0;
            if(!targetInRange)
            {
                if(engaged && canRetreat)
                    setState(4);
                break;
            }
            waitTimer = 0;
            setState(3);
            break;

        case 3:
            velX = 0;
            if(resetFrameIfDone())
            {
                if(waitTimer > 0)
                {
                    setState(11);
                    break;
                }
                setState(8);
                break;
            }
            // An attack box with equal left and right edges has no width and is treated as
            // inactive for this frame.
            if(frameBoxes[0] != frameBoxes[2] && rectsOverlap(GameEngine.player.bounds, frameBoxes))
            {
                if(GameEngine.player.state == 99 && isPlayerAheadOfMe())
                {
                    GameEngine.player.applyAction(34, 0, 0, source);
                    break;
                }
                if(GameEngine.player.state == 131)
                {
                    // waitTimer = 1 marks a landed hit, so when the animation ends the actor goes
                    // to state 11 instead of state 8.
                    waitTimer = 1;
                    GameEngine.player.applyAction(42, 5, 0, source);
                    break;
                }
                waitTimer = 1;
                // aiState[5] counts landed hits. From 3 hits on, the chase and attack states spawn
                // a child that follows the player.
                aiState[5]++;
                GameEngine.player.applyAction(4, 0, 0, source);
            }
            break;

        case 4:
            // 5120 is 20 px/frame. The sign is the reverse of the one state 16 uses for the same
            // facing.
            velX = !facingLeft ? -5120 : 5120;
            if(engaged)
            {
                if(targetInRange)
                {
                    velX = 0;
                    setState(3);
                }
            } else
            {
                setState(0);
            }
            if(!canRetreat)
                setState(0);
            break;

        case 5:
            {
                child = null;
                Actor player = GameEngine.player;
                velX = 0;
                player.velX = 0;
                GameEngine.startShake(0, true);
                if(health <= 0)
                    GameEngine.ammo = 0;
                if(resetFrameIfDone())
                {
                    faceTowardPlayer();
                    facingLeft = !facingLeft;
                    velX = 0;
                    if(health > 0)
                    {
                        if(--waitTimer <= 0)
                        {
                            setState(11);
                            break;
                        }
                        setState(10);
                        break;
                    }
                    setState(6);
                }
                break;
            }

        case 6:
            velX = 0;
            velY = 0;
            if(controlMode != 0 && offsetX == 0 && offsetY == 0)
                GameEngine.playSound(25);
            if(health <= 0)
                GameEngine.ammo = 0;
            if(resetFrameIfDone())
            {
                // Clears the slot only if this creature still owns it.
                if(Actor.opponent == source)
                    Actor.opponent = null;
                spawnFloater();
                setState(7);
            }
            break;

        case 7:
            GameEngine.ammo = 0;
            if(animIndex == 164)
            {
                GameEngine.activeLayer = 308;
                GameEngine.cutscenePlaying = true;
                GameEngine.startScriptGroup(GameEngine.indexOfKey(308));
                GameEngine.cameraLocked = false;
                boundsEnabled = false;
                GameEngine.viewOverrideX = 0;
                GameEngine.viewOverrideY = 0;
            }
            break;

        case 8:
            velX = 0;
            if(resetFrameIfDone())
            {
                waitTimer = 25;
                setState(9);
                child = null;
                if(controlMode == 0)
                    spawnAt(32, posX, bounds[1] - 24);
            }
            break;

        case 9:
        case 10:
            velX = 0;
            if(--waitTimer <= 0)
                setState(11);
            break;

        case 11:
            child = null;
            velX = 0;
            targetX = 0;
            if(resetFrameIfDone())
            {
                setState(16);
                // Pick a spot 180 pixels to either side of the player, kept inside the patrol range.
                int attempts = 0;
                int found = 0;
                // Retries random sides until a target lands inside the patrol range, or within 36
                // px (1.5 tiles of 24) of an edge, where it is clamped. After 5000 failures it
                // takes the patrol edge on the far side of the midpoint, so the loop always ends.
                while(found == 0)
                {
                    targetX = GameEngine.player.posX + (GameEngine.randomRange(0, 2) == 0 ? 180 : -180);
                    if(targetX > initialSpeed && targetX < moveTimer)
                    {
                        found = 1;
                        continue;
                    }
                    if(targetX < initialSpeed && targetX > initialSpeed - 36)
                    {
                        targetX = initialSpeed;
                        found = 1;
                        continue;
                    }
                    if(targetX > moveTimer && targetX < moveTimer + 36)
                    {
                        targetX = moveTimer;
                        found = 1;
                        continue;
                    }
                    if(attempts++ > 5000)
                    {
                        if(posX > (initialSpeed + moveTimer) / 2)
                            targetX = initialSpeed;
                        else
                            targetX = moveTimer;
                        found = 1;
                    }
                }
            }
            break;

        case 12:
            velX = 0;
            if(resetFrameIfDone())
                setState(0);
            break;

        case 13:
        case 14:
        case 15:
            child = null;
            velX = 0;
            if(GameEngine.player.state != 124 && GameEngine.player.state != 125 && GameEngine.player.state != 126)
                setState(0);
            break;

        case 16:
            engaged = true;
            // Arrive once the gap is no larger than one frame's step (velX >> 8 pixels), then snap
            // to targetX so the next frame cannot overshoot and turn back.
            if(Math.abs(posX - targetX) - Math.abs(velX >> 8) <= 0)
            {
                velX = 0;
                posX = targetX;
                setState(12);
                break;
            }
            if(posX < targetX)
                facingLeft = false;
            else
                facingLeft = true;
            velX = facingLeft ? -5120 : 5120;
            break;

        case 17:
            if(resetFrameIfDone())
            {
                setState(18);
                waitTimer = 30;
            }
            break;

        case 18:
            if(--waitTimer <= 0)
                setState(0);
            break;

        case 19:
            velX = 0;
            if(resetFrameIfDone())
            {
                waitTimer = 5;
                setState(1);
                break;
            }
            if(frameBoxes[0] != frameBoxes[2] && Math.abs(GameEngine.player.posY - posY) < 12)
                GameEngine.player.applyAction(43, 0, 0, source);
            break;

        case 20:
            child = null;
            if(currentScale < 150)
            {
                // Grows 4 per frame for 11 frames (100 to 144), then is snapped to exactly 150 on
                // expiry.
                currentScale += 4;
                this.scaleY = currentScale;
            }
            if(--waitTimer <= 0)
            {
                currentScale = 150;
                this.scaleY = 150;
                baseScaleY = scaleY;
                animator.scaleY = scaleY;
                animator.scaleX = scaleY;
                setState(19);
            }
            break;

        case 21:
            if(frameBoxes[0] != frameBoxes[2])
            {
                Actor linked = GameEngine.findActorById(partnerIndex);
                if(linked != null)
                {
                    linked.posX = frameBoxes[0];
                    linked.posY = frameBoxes[1];
                    linked.scaleY = GameEngine.player.baseScaleY;
                    linked.waitTimer = 18;
                    // Velocities are in pixels times 256. The distance to the player's centre is
                    // split over half of waitTimer (18 / 2 = 9 frames), so 90 px gives 90 / 9 =
                    // 10, or 2560. The division runs before the shift, so remainders are dropped.
                    linked.velX = ((GameEngine.player.bounds[0] + GameEngine.player.bounds[2]) / 2 - linked.posX) / (linked.waitTimer / 2) << 8;
                    linked.velY = ((GameEngine.player.bounds[1] + GameEngine.player.bounds[3]) / 2 - linked.posY) / (linked.waitTimer / 2) << 8;
                    linked.partnerIndex = animIndex;
                    linked.setState(23);
                    linked.targetX = 0;
                }
            }
            if(resetFrameIfDone())
            {
                velX = 0;
                velY = 0;
                waitTimer = 20;
                setState(22);
            }
            break;

        case 22:
            minGap = 0;
            velX = 0;
            velY = 0;
            if(--waitTimer <= 0)
            {
                // targetX counts rounds here. It starts at 0, states 21 and 22 alternate, and when
                // the counter passes 3 the actor drops into state 29.
                targetX++;
                if(targetX > 3)
                {
                    targetX = 0;
                    setState(29);
                    this.scaleY = GameEngine.player.baseScaleY;
                    aiState[4] = 1;
                    break;
                }
                setState(21);
                Actor linked = GameEngine.findActorById(partnerIndex);
                if(linked != null)
                    linked.baseScaleY = baseScaleY;
            }
            break;

        case 23:
            waitTimer--;
            if(waitTimer > 9)
            {
                spawnAt(32, GameEngine.player.posX, GameEngine.player.posY - 85);
                child.posX = GameEngine.player.posX;
            }
            if(waitTimer == 9)
            {
                child = null;
                Actor linked = GameEngine.findActorById(partnerIndex);
                if(linked != null)
                {
                    this.scaleY = linked.baseScaleY;
                    // At this point waitTimer is 9, so the projectile reaches the linked actor's
                    // centre in the remaining 9 frames.
                    velX = ((linked.bounds[0] + linked.bounds[2]) / 2 - posX) / waitTimer << 8;
                    velY = ((linked.bounds[1] + linked.bounds[3]) / 2 - posY) / waitTimer << 8;
                }
            } else
            if(waitTimer == 0)
            {
                setState(28);
            }
            if(rectsOverlap(GameEngine.player.bounds, bounds) && isPlayerStriking() && isPlayerAheadOfMe())
            {
                child = null;
                Actor linked = GameEngine.findActorById(partnerIndex);
                // With the linked actor gone there is nothing to return to: the throw ends.
                if(linked == null)
                {
                    setState(28);
                    break;
                }
                if(linked.distance < 20)
                {
                    setState(33);
                } else
                {
                    facingLeft = linked.posX < posX;
                    setState(32);
                }
                this.scaleY = linked.baseScaleY;
                waitTimer = 4;
                // waitTimer is 4 here, so the return trip to the linked actor's centre takes 4
                // frames.
                velX = ((linked.bounds[0] + linked.bounds[2]) / 2 - posX) / waitTimer << 8;
                velY = ((linked.bounds[1] + linked.bounds[3]) / 2 - posY) / waitTimer << 8;
                GameEngine.playSound(19);
                break;
            }
            if(rectsOverlap(GameEngine.player.bounds, bounds))
            {
                if(GameEngine.player.state == 99)
                {
                    Actor linked = GameEngine.findActorById(partnerIndex);
                    if(linked != null)
                        GameEngine.player.facingLeft = linked.posX < GameEngine.player.posX;
                    GameEngine.player.applyAction(34, 0, 0, source);
                    break;
                }
                // targetX is a one-shot flag here, so overlapping the player applies action 4 only
                // once per throw.
                if(targetX == 0)
                {
                    targetX = 1;
                    GameEngine.player.applyAction(4, 0, 0, source);
                }
            }
            break;

        case 27:
            minGap = 0;
            waitTimer--;
            if(waitTimer == 12)
            {
                Actor linked = GameEngine.findActorById(aiState[aiState[3]]);
                if(linked != null)
                {
                    this.scaleY = linked.baseScaleY;
                    velX = (linked.posX - posX) / 3 << 8;
                    velY = (linked.posY - posY) / 3 << 8;
                }
                break;
            }
            if(waitTimer == 9)
            {
                Actor linked = GameEngine.findActorById(aiState[aiState[3]]);
                if(linked != null)
                {
                    posX = linked.posX;
                    posY = linked.posY;
                    animator.scaleX = animator.scaleY = linked.baseScaleY;
                    baseScaleX = baseScaleY = linked.baseScaleY;
                }
                velX = 0;
                velY = 0;
                this.scaleY = 100;
                scaleX = 100;
                break;
            }
            if(waitTimer <= 0)
            {
                waitTimer = 5;
                setState(22);
                targetX = 0;
            }
            break;

        case 29:
            minGap = 0;
            accelY = 1536;
            // Gravity of 1536 adds 6 px/frame each frame, and the fall speed is capped at 5120 (20
            // px/frame).
            if(velY > 5120)
                velY = 5120;
            // Tile values of 12 or more stop the fall. posY is floored to the tile row's top, so
            // 250 becomes 240.
            if(GameEngine.getTile(posX / 24, posY / 24) >= 12)
            {
                posY = posY / 24 * 24;
                snapToTileRow();
                accelY = 0;
                velY = 0;
                if(health > 0)
                {
                    minGap = 65;
                    setState(30);
                    break;
                }
                setState(6);
            }
            break;

        case 30:
            GameEngine.startShake(5, true);
            if(resetFrameIfDone())
            {
                GameEngine.startShake(0, true);
                // aiState[3] cycles 0, 1, 2 and picks which of aiState[0..2] holds the actor kind
                // used by pattern 3 and state 27. A slot value of -1 means that slot has no
                // target.
                aiState[3] = (aiState[3] + 1) % 3;
                setState(0);
            }
            break;

        case 31:
            minGap = 65;
            if(resetFrameIfDone())
            {
                setState(29);
                this.scaleY = GameEngine.player.baseScaleY;
            }
            break;

        case 32:
        case 33:
            if(--waitTimer <= 0)
            {
                Actor linked = GameEngine.findActorById(partnerIndex);
                if(linked != null)
                {
                    linked.setState(31);
                    // Damage is three times the difficulty's duration, so 60 * 3 = 180 at every
                    // level.
                    linked.health -= playerHitDamage[GameEngine.difficulty] * 3;
                    GameEngine.playTrack(24, 1, false);
                    linked.aiState[4] = 1;
                }
                setState(28);
            }
            break;

        case 34:
            targetX = -1;
            GameEngine.startShake(0, true);
            if(resetFrameIfDone())
            {
                setState(35);
                waitTimer = 15;
            }
            break;

        case 35:
            if(health <= 0)
            {
                GameEngine.ammo = 0;
                if(Actor.opponent == this)
                    Actor.opponent = null;
                setState(7);
                break;
            }
            if(--waitTimer <= 0)
                setState(36);
            break;

        case 36:
            if(resetFrameIfDone())
                setState(0);
            break;

        default:
            break;
        }
        if(engaged && (state == 3 || state == 4 || state == 2))
        {
            if(GameEngine.player.state != 99 && controlMode == 0 && attackPattern == 0 && aiState[5] >= 3)
            {
                spawnAt(0, GameEngine.player.posX, GameEngine.player.posY - 85);
                child.posX = GameEngine.player.posX;
            } else
            {
                child = null;
            }
        }
        updateAttack(playerHitDamage[GameEngine.difficulty], source);
    }

    protected void anchorPosition(int newState, int anchorFlags)
    {
        // Records the Y position before this call moves the actor.
        if(kind == 13 && companionLeads && newState == 25)
            jumpStartY = this.posY;
        // Without flag 1 the new state is set first and the bounds are refreshed, so the anchors
        // use the new frame. With flag 1 the anchors use the old bounds, and the state changes
        // afterwards.
        if((anchorFlags & 1) == 0)
        {
            setState(newState);
            updateBounds();
        }
        // Within each axis the first matching flag wins, so the order of these checks sets their
        // priority.
        if((anchorFlags & 0x800) != 0)
            posX = bounds[0];
        else
        if((anchorFlags & 0x1000) != 0)
            posX = bounds[2];
        else
        if((anchorFlags & 4) != 0)
            posX = anchorCenterX - (bounds[0] + bounds[2] >> 1) + posX;
        else
        if((anchorFlags & 8) != 0)
            posX -= posX % 24 - 12;
        if((anchorFlags & 0x40) != 0)
            posY = bounds[1];
        else
        if((anchorFlags & 0x80) != 0)
            posY = bounds[3];
        else
        if((anchorFlags & 0x2000) != 0)
            posY = bounds[3] / 24 * 24 - 1;
        else
        if((anchorFlags & 0x4000) != 0)
            posY = (bounds[3] + 12) / 24 * 24 - 1;
        else
        if((anchorFlags & 0x100) != 0)
            posY = bounds[1] / 24 * 24 - 1;
        else
        if((anchorFlags & 0x200) != 0)
            posY = (bounds[1] / 24 + 1) * 24 - 1;
        else
        if((anchorFlags & 0x20) != 0)
            posY = anchorY - (bounds[1] + bounds[3] >> 1) + posY;
        else
        if((anchorFlags & 0x400) != 0)
            posY += posY - bounds[1];
        // Applied after the Y anchors, so it centres the already anchored posY in its tile row.
        if((anchorFlags & 0x10) != 0)
            posY -= posY % 24 - 12;
        if((anchorFlags & 1) != 0)
            setState(newState);
    }

    void updateSimple(Creature source)
    {
        updateHunting();
        switch(state)
        {
        case 0:
            velX = 0;
            break;

        case 5:
            child = null;
            if(resetFrameIfDone())
            {
                faceTowardPlayer();
                facingLeft = !facingLeft;
                velX = 0;
                setState(ANIM_IDLE);
                // Health of 0 or less leads to death; otherwise the alert state is queued.
                if(health <= 0)
                {
                    pendingState = ANIM_DIE;
                    break;
                }
                pendingState = ANIM_ALERT;
            }
            break;

        default:
            setState(ANIM_IDLE);
            break;
        }
        updateAttack(playerHitDamage[GameEngine.difficulty], source);
    }

    // Keeps the tracked actor between minDistance and maxDistance from this one; -1 disables a bound.
    protected void clampDistance(int minDistance, int maxDistance)
    {
        if(frozen)
            return;
        Actor actor;
        if(companionLeads)
            actor = GameEngine.cursorActor;
        else
            actor = GameEngine.player;

        // While the player is in a direction-key state that is not a jump, and no boss is active,
        // the minimum bound is dropped.
        if(!companionLeads && isDirectionKey(GameEngine.player.state) && !isJumpKey(GameEngine.player.state) && !bossActive)
            minDistance = -1;

        // Corrects only an actor that is moving further into a violation. One already too close
        // but moving away is left alone. For example, with posX 100, a minimum of 30 and the actor
        // at 80 moving right, it is placed at 70 and stopped.
        if(minDistance != -1)
            if(actor.posX <= posX && posX - actor.posX < minDistance && actor.velX > 0)
            {
                actor.posX = posX - minDistance;
                actor.accelX = 0;
                actor.velX = 0;
            } else
                if(actor.posX > posX && actor.posX - posX < minDistance && actor.velX < 0)
                {
                    actor.posX = minDistance + posX;
                    actor.accelX = 0;
                    actor.velX = 0;
                }

        if(maxDistance != -1)
            if(actor.posX <= posX && posX - actor.posX > maxDistance && actor.velX < 0)
            {
                actor.posX = posX - maxDistance;
                actor.accelX = 0;
                actor.velX = 0;
            } else
                if(actor.posX > posX && actor.posX - posX > maxDistance && actor.velX > 0)
                {
                    actor.posX = posX + maxDistance;
                    actor.accelX = 0;
                    actor.velX = 0;
                }
    }

    public int drawScaleX = 100;
    public int toggleState;
    public int[] altBounds;
    public int moveTimer;
    public boolean boundsDirty;
    public static final int[] healthByDifficulty = { 1000, 1000, 1000 };
    public static boolean dragging;

    void runStateMachine(Creature self) {
        // controlMode 0 turns the whole machine off.
        if (this.controlMode != 0) {
            if (this.controlMode == 1 || this.controlMode == 2 || this.controlMode == 3) {
                // If the actor cannot be reached, mode 2 always returns. Modes 1 and 3 go on only
                // when flag bit 16 is set.
                if (!this.canReach()
                        && (this.controlMode != 1 && this.controlMode != 3 || (this.flags & 16) == 0)) {
                    return;
                }
                GameEngine.companionActor = self;
            }
            if (this.controlMode == 1 && !Actor.companionLeads && this.canReach()) {
                GameEngine.cursorActor.setState(42);
                if (this.state == 13) {
                    this.flags |= 16;
                }
                if (Actor.rectsOverlap(this.bounds, GameEngine.player.frameBoxes)) {
                    if (this.state == 17 && this.facingLeft == !GameEngine.player.facingLeft) {
                        ++this.groupId;
                        // Setting waitTimer to attackRange ends the state 17 window on this same
                        // tick, because the state 17 case below checks waitTimer >= attackRange
                        // after incrementing it.
                        this.waitTimer = this.attackRange;
                        // Facing hit in state 17: 5 * 1000 / 100 = 50 health at every difficulty.
                        // The multiply runs first, so nothing is lost to rounding. Any other
                        // overlap costs 1000 / 100 = 10.
                        this.health -= 5 * Actor.healthByDifficulty[GameEngine.activeIndex] / 100;
                    } else {
                        this.health -= Actor.healthByDifficulty[GameEngine.activeIndex] / 100;
                    }
                    this.spawnSplash();
                    if (this.health <= 0) {
                        this.setState(10);
                        this.velX = 0;
                        GameEngine.ammo = 0;
                    }
                }
            }
            Actor leader;
            if (Actor.companionLeads) {
                leader = GameEngine.cursorActor;
            } else {
                leader = GameEngine.player;
            }
            this.attackReach = Actor.companionLeads ? 100 : 10;
            this.minGap = Actor.companionLeads ? -1 : 60;
            this.updateHunting();
            // A queued state is applied once, after updateHunting and before the switch, and then
            // cleared.
            if (this.pendingState != -1) {
                this.setState(this.pendingState);
                this.pendingState = -1;
            }
            switch (this.state) {
                case 0:
                    this.velX = 0;
                    if (this.engaged) {
                        if (this.controlMode == 1) {
                            if (Actor.opponent == null) {
                                Actor.opponent = self;
                                GameEngine.ammo = 1;
                            }
                            if (!this.targetInRange) {
                                if (this.engaged && this.canRetreat) {
                                    this.setState(1);
                                }
                            } else if (!Actor.companionLeads && this.distance < 70) {
                                if (this.groupId < 2) {
                                    this.setState(13);
                                } else {
                                    this.setState(14);
                                }
                            } else {
                                this.setState(3);
                            }
                        } else if (this.controlMode == 2 || this.controlMode == 3) {
                            this.setState(1);
                        }
                    }
                    break;
                case 1:
                    if (this.controlMode == 3) {
                        this.flags |= 16;
                        // 1792 is 7 << 8 and 1280 is 5 << 8, in the same shifted units as the
                        // throw speed in state 3.
                        this.velX = (this.facingLeft ? 1792 : -1792);
                    } else {
                        this.velX = (this.facingLeft ? 1280 : -1280);
                    }
                    if (this.controlMode == 1) {
                        if (this.engaged) {
                            if (this.targetInRange) {
                                this.velX = 0;
                                if (!Actor.companionLeads && this.distance < 70) {
                                    if (this.groupId < 2) {
                                        this.setState(13);
                                    } else {
                                        this.setState(14);
                                    }
                                } else {
                                    this.setState(3);
                                }
                            }
                        } else {
                            this.setState(0);
                        }
                    } else if (this.controlMode == 2 || this.controlMode == 3) {
                        if (Actor.rectsOverlap(this.bounds, leader.bounds)) {
                            // Equal positions take this branch, so the branch below runs only when
                            // this actor is strictly left of the helper.
                            if (this.posX >= leader.posX) {
                                leader.posX = this.bounds[0]
                                        + (leader.bounds[0] - leader.posX);
                            } else if (this.posX <= leader.posX) {
                                leader.posX = this.bounds[2]
                                        + (leader.bounds[2] - leader.posX);
                            }
                        }
                        // In these modes a positive velX goes with facingLeft. So initialSpeed
                        // serves as the lower x limit and moveTimer as the upper one. Reaching
                        // either limit sets controlMode to 0, and after that runStateMachine does
                        // nothing.
                        if ((!this.facingLeft && this.posX <= this.initialSpeed)
                                || (this.facingLeft && this.posX >= this.moveTimer)) {
                            this.velX = 0;
                            this.controlMode = 0;
                            this.setState(0);
                        }
                    }
                    break;
                case 3:
                    this.velX = 0;
                    // The throw fires only on frame 4 of the base frame set (altFrameSet 0).
                    if (this.animFrame == 4 && this.altFrameSet == 0) {
                        // creates the thrown object in newSprite
                        this.createSprite(72, 47, 4, this.drawLayer);
                        Actor.newSprite.posX += (this.facingLeft ? 50 : -50);
                        Actor.newSprite.posY -= 72;
                        // The shift binds looser than the subtraction, so this is (dx << 8) / 6.
                        // Example: dx 120 gives 30720 / 6 = 5120.
                        Actor.newSprite.initialSpeed = leader.posX - this.posX << 8;
                        Actor.newSprite.initialSpeed /= 6;
                        if (this.state == 3) {
                            Actor.newSprite.moveTimer = 0;
                        } else {
                            Actor.newSprite.moveTimer = ((leader.bounds[1] + leader.bounds[3]) / 2
                                    - this.posY << 8) / 6;
                        }
                        Actor.newSprite.facingLeft = (leader.posY < this.posY);
                        Actor.newSprite.flags |= 16;
                        Actor.newSprite.controlMode = -1;
                        Actor.newSprite.drawScaleX = Actor.newSprite.drawScale = this.drawScaleX;
                        // newSprite is cleared after being handed to the engine, so a later
                        // tick cannot touch this object again.
                        GameEngine.recycleObject(Actor.newSprite);
                        Actor.newSprite = null;
                    }
                    if (this.resetFrameIfDone()) {
                        this.setState(0);
                    }
                    break;
                case 4:
                    this.velX = this.initialSpeed;
                    this.velY = this.moveTimer;
                    // A hit on the player's frame boxes takes priority over touching the helper's
                    // bounds.
                    if (Actor.rectsOverlap(this.bounds, GameEngine.player.frameBoxes)) {
                        this.velY = 0;
                        // Stops both axes. velX takes the velY that was just zeroed.
                        this.velX = this.velY;
                        this.setState(5);
                    } else if (Actor.rectsOverlap(this.bounds, leader.bounds)) {
                        // The projectile faces along its travel: facingLeft when velX is zero or
                        // positive.
                        this.facingLeft = this.velX >= 0;
                        this.velY = 0;
                        this.velX = this.velY;
                        this.setState(5);
                        // A hit while the companion leads gives the lead back. The cursor goes to
                        // layer 100 under the player at 101, which reverses the order set when the
                        // lead passes.
                        if (Actor.companionLeads) {
                            leader.applyAction(42, 25, 0, self);
                            GameEngine.switchTimer = 33;
                            Actor.companionLeads = false;
                            GameEngine.cursorActor.drawLayer = 100;
                            GameEngine.player.drawLayer = 101;
                            GameEngine.cursorActor.setState(42);
                        } else if (GameEngine.player.state != 99 || GameEngine.player.facingLeft != this.facingLeft) {
                            leader.applyAction(42, 5, 0, self);
                        }
                    } else if (this.posX - GameEngine.viewX <= Layout.screenWidth
                            && this.posX - GameEngine.viewX >= 0
                            && this.posY - GameEngine.cameraY <= Layout.screenHeight
                            && this.posY - GameEngine.cameraY >= 0) {
                        // still on screen
                    } else {
                        GameEngine.removeObject(self);
                    }
                    break;
                case 5:
                case 12:
                    if (this.resetFrameIfDone()) {
                        GameEngine.removeObject(self);
                    }
                    break;
                case 7:
                    if (this.resetFrameIfDone()) {
                        this.setState(0);
                    }
                    break;
                case 10:
                    if (this.resetFrameIfDone()) {
                        this.spawnFloater();
                        if (Actor.companionLeads) {
                            GameEngine.switchTimer = 33;
                            Actor.companionLeads = false;
                            GameEngine.cursorActor.drawLayer = 100;
                            GameEngine.player.drawLayer = 101;
                            GameEngine.player.setState(154);
                            GameEngine.cursorActor.setState(42);
                        }
                        this.setState(12);
                        GameEngine.ammo = 0;
                    }
                    break;
                case 11:
                    if (this.controlMode == 3) {
                        this.flags |= 16;
                    }
                    if (this.resetFrameIfDone()) {
                        if (this.controlMode == 1) {
                            this.setState(0);
                            if (Actor.companionLeads) {
                                GameEngine.switchTimer = 33;
                                Actor.companionLeads = false;
                                GameEngine.cursorActor.drawLayer = 100;
                                GameEngine.player.drawLayer = 101;
                                GameEngine.player.setState(154);
                                GameEngine.cursorActor.setState(42);
                            }
                        } else {
                            this.setState(1);
                        }
                    }
                    break;
                case 13:
                case 14:
                    // Counts frames in cycles of 14. Frame 4 of each cycle plays the sound and
                    // lands the hit.
                    if (this.animFrame % 14 == 4) {
                        GameEngine.startShake(10, false);
                    }
                    // From frame 4 of a cycle on, a player less than 140 in front is pushed away 7
                    // per tick.
                    if (this.animFrame % 14 >= 4) {
                        if (this.facingLeft && GameEngine.player.posX > this.posX
                                && GameEngine.player.posX < this.posX + 140) {
                            GameEngine.player.posX += 7;
                        } else if (!this.facingLeft && GameEngine.player.posX < this.posX
                                && GameEngine.player.posX > this.posX - 140) {
                            GameEngine.player.posX -= 7;
                        }
                    }
                    if (Actor.rectsOverlap(this.frameBoxes, leader.bounds)
                            && this.animFrame % 14 == 4
                            && (GameEngine.player.state != 99 || GameEngine.player.facingLeft != this.facingLeft)) {
                        leader.applyAction(4, 10, 0, self);
                    }
                    if (this.resetFrameIfDone()) {
                        this.setState(16);
                    }
                    break;
                case 16:
                    if (this.resetFrameIfDone()) {
                        this.spawnAt(2, this.posX, this.posY - 150);
                        this.setState(17);
                        this.waitTimer = 0;
                        // groupId counts facing hits in state 17. Below 2 the window is 70 ticks.
                        // Otherwise groupId resets to 0 and the window doubles to 140.
                        if (this.groupId < 2) {
                            this.attackRange = 70;
                        } else {
                            this.groupId = 0;
                            this.attackRange = 140;
                        }
                    }
                    break;
                case 17:
                    ++this.waitTimer;
                    if (GameEngine.player.state == 193) {
                        // A kind-7 child that is not in state 5 is dropped and respawned 180
                        // above.
                        if (this.child == null || (this.child.kind == 7 && this.child.state != 5)) {
                            this.child = null;
                            this.spawnAt(5, this.posX, this.posY - 180);
                        }
                        if (GameEngine.hasEnabledFlag(65568)) {
                            this.setState(18);
                            this.velX = (this.facingLeft ? 768 : -768);
                            break;
                        }
                    }
                    if (this.waitTimer >= this.attackRange) {
                        this.velX = 0;
                        this.setState(0);
                        if (GameEngine.player.state == 193) {
                            GameEngine.player.setState(101);
                        }
                        this.child = null;
                    }
                    break;
                case 18:
                    GameEngine.player.posX = this.posX + (GameEngine.player.facingLeft ? 30 : -30);
                    if (this.child != null) {
                        this.child.posX = this.posX;
                    }
                    // Stays in state 18 only while not dragging, inside minX + 10 .. maxX - 10,
                    // with the animation still running. resetFrameIfDone comes last, so it is only
                    // called when the other three conditions hold.
                    if (!Actor.dragging && this.posX >= Actor.minX + 10 && this.posX <= Actor.maxX - 10
                            && !this.resetFrameIfDone()) {
                        break;
                    }
                    this.velX = 0;
                    // Dragging passes the lead to the companion: the cursor gets 150 health and is
                    // drawn above the player.
                    if (Actor.dragging) {
                        GameEngine.switchTimer = 33;
                        Actor.companionLeads = true;
                        GameEngine.cursorActor.health = 150;
                        Actor.jumpStartY = GameEngine.cursorActor.posY;
                        Actor.endScreen();
                        GameEngine.cursorActor.setState(42);
                        GameEngine.cursorActor.drawLayer = 101;
                        GameEngine.player.drawLayer = 100;
                        this.setState(19);
                        this.child = null;
                        this.waitTimer = 0;
                        break;
                    }
                    this.setState(17);
                    break;
                case 19:
                    ++this.waitTimer;
                    // 210 ticks after the drag, companionActor, set at the top of this method, is
                    // moved to state 11.
                    if (this.waitTimer > 210) {
                        GameEngine.companionActor.setState(11);
                        this.waitTimer = 0;
                        GameEngine.player.setState(101);
                    }
                    break;
                default:
                    break;
            }
            // dragging is cleared at the end of every mode 1 tick, so it has to be set again
            // before each tick to count.
            if (this.controlMode == 1) {
                Actor.dragging = false;
            }
        }
    }

    void tickState(Creature self) {
        if (this.state != 19) {
            this.updateHunting();
        }
        if (this.animIndex == 340 && GameEngine.levelIndex == 0) {
            if (this.health > 0 && Math.abs(this.posX - GameEngine.player.posX) < 160
                    && Math.abs(this.posY - GameEngine.player.posY) < 50) {
                GameEngine.player.spawnAt(5,
                        (GameEngine.player.bounds[0] + GameEngine.player.bounds[2]) / 2,
                        GameEngine.player.posY - 80);
            }
            if (this.health <= 0) {
                GameEngine.player.releaseMover();
            }
            if (GameEngine.player.child != null && GameEngine.player.child.kind == 7
                    && GameEngine.player.child.state == 5) {
                // The child follows the player's centre while the camera overlaps altBounds.
                // Otherwise it is parked 100 left of the view origin.
                if (Actor.rectsOverlap(GameEngine.cameraRect, this.altBounds)) {
                    GameEngine.player.child.posX = (GameEngine.player.bounds[0]
                            + GameEngine.player.bounds[2]) / 2;
                } else {
                    GameEngine.player.child.posX = GameEngine.viewX - 100;
                }
            }
        }
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 3:
                this.velX = 0;
                // Engaging only happens at groupId 0. Landing from state 17 sets groupId to 1, so
                // a freshly landed actor finishes one idle animation before it can attack or
                // retreat.
                if (this.groupId == 0 && this.engaged) {
                    if (this.targetInRange) {
                        this.setState(7);
                    } else if (this.canRetreat) {
                        this.setState(6);
                    }
                }
                if (this.resetFrameIfDone()) {
                    this.groupId = 0;
                    // Picks the next idle state from randomRange(0, 4) once the animation ends,
                    // and groupId goes back to 0.
                    this.setState(GameEngine.randomRange(0, 4));
                }
                break;
            case 4:
                if (Actor.isMenuKey(GameEngine.player.state) && this.distance < Layout.CHASE_RANGE
                        && this.facingLeft == GameEngine.player.facingLeft) {
                    // From 300 away or more it closes in at 3840 (15 << 8). Nearer, it stops and
                    // waits for the animation to end before state 5.
                    if (this.distance >= 300) {
                        this.velX = (this.facingLeft ? 3840 : -3840);
                    } else {
                        this.velX = 0;
                        if (this.resetFrameIfDone()) {
                            this.setState(5);
                        }
                    }
                } else {
                    this.velX = 0;
                }
                break;
            case 5:
                if (this.resetFrameIfDone()) {
                    this.setState(6);
                }
                break;
            case 6:
                this.velX = (this.facingLeft ? 2560 : -2560);
                if (this.engaged) {
                    if (this.targetInRange) {
                        this.setState(7);
                    }
                } else {
                    this.setState(0);
                }
                // This runs after the engaged check, so losing canRetreat sends the actor to state
                // 0 even if it switched to 7 a moment ago.
                if (!this.canRetreat) {
                    this.setState(0);
                }
                break;
            case 7:
                this.velX = 0;
                if (this.resetFrameIfDone()) {
                    // Pauses for a random 5 to 15 ticks, counted down in state 8.
                    this.waitTimer = GameEngine.randomRange(5, 15);
                    this.setState(8);
                }
                break;
            case 8:
                this.velX = 0;
                --this.waitTimer;
                if (this.waitTimer <= 0) {
                    this.setState(9);
                }
                break;
            case 9:
                this.velX = 0;
                if (this.resetFrameIfDone()) {
                    this.waitTimer = 10;
                    this.setState(10);
                } else if (this.frameBoxes[0] != this.frameBoxes[2]
                        && Actor.rectsOverlap(GameEngine.player.bounds, this.frameBoxes)) {
                    if (GameEngine.player.state == 99 && this.isPlayerAheadOfMe()) {
                        GameEngine.player.applyAction(34, 0, 0, self);
                    } else {
                        GameEngine.player.applyAction(4, 0, 0, self);
                    }
                }
                break;
            case 10:
                this.velX = 0;
                --this.waitTimer;
                if (this.waitTimer <= 0) {
                    if (this.targetInRange) {
                        this.setState(7);
                    } else if (this.engaged && this.canRetreat) {
                        this.setState(6);
                    }
                }
                break;
            case 11:
                // Here the sign convention is the reverse of states 4 and 6: not facing left moves
                // +256.
                this.velX = (!this.facingLeft ? 256 : -256);
                if (!this.canTurn) {
                    this.velX = 0;
                }
                if (this.resetFrameIfDone()) {
                    // The result of faceTowardPlayer is flipped on the next line.
                    this.faceTowardPlayer();
                    this.facingLeft = !this.facingLeft;
                    this.velX = 0;
                    if (this.health > 0) {
                        // Survivors go to state 10, and a creature with no health left goes to 12.
                        this.setState(10);
                        break;
                    }
                    this.setState(12);
                }
                break;
            case 12:
                this.velX = 0;
                this.velY = 0;
                if (this.resetFrameIfDone()) {
                    // Releases the static opponent slot if this creature held it.
                    if (Actor.opponent == self) {
                        Actor.opponent = null;
                    }
                    this.spawnFloater();
                    this.setState(15);
                    if (this.shouldRetreat()) {
                        this.spawnEffect();
                    }
                }
                break;
            case 15:
                if (Actor.opponent == self) {
                    Actor.opponent = null;
                }
                this.health = 0;
                // Clears bit 16 (0x10), the same flag that runStateMachine sets with |= 16.
                this.flags &= 0xFFFFFFEF;
                break;
            case 17:
                // Tile values of 12 and up count as ground. Until ground is found, the actor falls
                // 16 per tick.
                if (GameEngine.getTile(this.posX / 24, this.posY / 24) >= 12) {
                    // Snaps down to the tile row, e.g. posY 250 becomes 250 - 250 % 24 = 240.
                    this.posY -= this.posY % 24;
                    this.snapToTileRow();
                    this.setState(GameEngine.randomRange(0, 4));
                    this.groupId = 1;
                    break;
                }
                this.posY += 16;
                break;
            case 18:
                this.velX = 0;
                this.velY = 0;
                // Probes the bottom corner on the facing side. Example: x 100 and y 250 give tile
                // column 4, row 10.
                int cornerY = this.bounds[3];
                int cornerX = this.bounds[2];
                if (this.facingLeft) {
                    cornerX = this.bounds[0];
                }
                // Advances only when the tile under that corner is ground (12 or more) and the
                // tiles at the foot row and top row in that column are not.
                final boolean notBlocked = GameEngine.getTile(cornerX / 24, cornerY / 24 + 1) >= 12
                        && GameEngine.getTile(cornerX / 24, cornerY / 24) < 12
                        && GameEngine.getTile(cornerX / 24, this.bounds[1] / 24) < 12;
                if (notBlocked) {
                    if (this.facingLeft) {
                        this.posX -= 10;
                    } else {
                        this.posX += 10;
                    }
                }
                if (this.resetFrameIfDone()) {
                    this.setState(GameEngine.randomRange(0, 4));
                }
                break;
            case 19:
                this.accelY = 0;
                this.velX = 0;
                if (this.animFrame == 15 && this.altFrameSet == 0) {
                    GameEngine.playTrack(23, 1, false);
                }
                if (this.resetFrameIfDone()) {
                    this.faceTowardPlayer();
                    this.facingLeft = !this.facingLeft;
                    this.velX = 0;
                    this.health = 0;
                    this.setState(15);
                    GameEngine.incrementCounter(0);
                }
                break;
            case 20:
            case 21:
                if (this.resetFrameIfDone()) {
                    this.health = 0;
                    this.setState(15);
                    GameEngine.incrementCounter(0);
                    GameEngine.playTrack(23, 1, false);
                }
                break;
            case 26:
                if (this.resetFrameIfDone()) {
                    if (Actor.opponent == self) {
                        Actor.opponent = null;
                    }
                    this.health = 0;
                    this.setState(15);
                }
                break;
            case 27:
                if (this.resetFrameIfDone()) {
                    this.health = 0;
                    this.setState(15);
                }
                break;
            default:
                break;

        }
        // Attack updates are skipped while falling (17), sliding (18) and in states 13, 14, 4 and
        // 5.
        if (this.state != 17 && this.state != 13 && this.state != 14 && this.state != 4 && this.state != 5) {
            // Every entry in playerHitDamage is 60, so hitDamage = 60 * 2 / 3 + 1 = 41.
            int hitDamage = Actor.playerHitDamage[GameEngine.activeIndex] * 2 / 3 + 1;
            this.updateAttack(hitDamage, self);
        }
    }

    // ---- Player / map helpers ----

    protected boolean tryMoveToTile(int targetTileX, int gridY) {
        // Holding 2 refuses targets right of the current tile, and holding 8 refuses targets left
        // of it. The tile is posX / 24, e.g. posX 130 is tile 5.
        if (GameEngine.hasEnabledFlag(2) || GameEngine.hasActiveFlag(2) || Actor.hasInputFlag(2)) {
            if (this.posX / 24 < targetTileX) {
                return false;
            }
        }

        if (GameEngine.hasEnabledFlag(8) || GameEngine.hasActiveFlag(8) || Actor.hasInputFlag(8)) {
            if (this.posX / 24 > targetTileX) {
                return false;
            }
        }

        // If the row above is also 19 or higher, the check moves up one row.
        if (GameEngine.getTile(targetTileX, gridY - 1) >= 19) {
            --gridY;
        }

        if (GameEngine.getTile(targetTileX, gridY) >= 19) {
            // Grabbing from the left needs tiles of 10 or less in the column to the left from
            // gridY - 1 to gridY + 2. Target 5 puts posX at 120.
            if (GameEngine.getTile(targetTileX, gridY - 1) <= 10 && GameEngine.getTile(targetTileX - 1, gridY) <= 10
                    && GameEngine.getTile(targetTileX - 1, gridY - 1) <= 10
                    && GameEngine.getTile(targetTileX - 1, gridY + 1) <= 10
                    && GameEngine.getTile(targetTileX - 1, gridY + 2) <= 10) {
                this.posX = targetTileX * 24;
                this.facingLeft = false;
                return true;
            }

            // Grabbing from the right checks the right-hand column from gridY - 1 to gridY + 1,
            // then gridY + 2 after the shift. Target 5 puts posX at 144.
            if (GameEngine.getTile(targetTileX, gridY - 1) <= 10
                    && GameEngine.getTile(targetTileX + 1, gridY) <= 10
                    && GameEngine.getTile(targetTileX + 1, gridY - 1) <= 10
                    && GameEngine.getTile(targetTileX + 1, gridY + 1) <= 10) {
                gridY += 2;
                if (GameEngine.getTile(targetTileX + 1, gridY) <= 10) {
                    this.facingLeft = true;
                    this.posX = targetTileX * 24 + 24;
                    return true;
                }
            }
        }

        return false;
    }

    // ---- Interaction ----

    protected void interactWithTile(int keyCode, int mode) {
        // A key bound to a script group starts it, and mode 0 also sets cutscenePlaying. Otherwise
        // the key selects an actor to operate.
        int activeSlot = GameEngine.indexOfKey(keyCode);
        if (activeSlot > -1) {
            if (mode == 0) {
                GameEngine.cutscenePlaying = true;
            }
            GameEngine.startScriptGroup(GameEngine.indexOfKey(keyCode));
        } else {
            Actor target = GameEngine.findActorById(keyCode);
            if (target != null) {
                if (target.kind == 32) {
                    // For kind 32, attackRange works as a counter: 2 becomes 1, and 1 or 7 clears
                    // bits 0x20 and 0x80 and the camera limits. The value then becomes -1, and
                    // from -1 further calls change nothing.
                    if (target.attackRange == 1 || target.attackRange == 7) {
                        target.flags &= 0xFFFFFFDF;
                        target.flags &= 0xFFFFFF7F;
                        GameEngine.tileDirty = false;
                        Actor.boundsEnabled = false;
                        GameEngine.cameraMinX = 0;
                        GameEngine.cameraMaxX = 0;
                        target.attackRange = -1;
                    } else if (target.attackRange == 2) {
                        target.attackRange = 1;
                    }
                } else if (target.kind == 57) {
                    // Kind 57 is always set on (toggleState 1 and state 1), never toggled off.
                    target.toggleState = 1;
                    target.setState(1);
                } else if (target.toggleState == 0) {
                    target.toggleState = 1;
                } else {
                    target.toggleState = 0;
                }
            }
        }
    }

    protected void handleCollision(Creature self) {
        if (this.resetFrameIfDone()) {
            GameEngine.removeObject(self);
        }
    }

    protected void handleBump(Creature self) {
        if (this.resetFrameIfDone()) {
            GameEngine.removeObject(self);
        }
    }

    /**
     * Builds a per-kind probe box for sweepAgainst, as left, top, right and bottom offsets from
     * this actor's centre. Unknown kinds get an empty box.
     */
    protected boolean checkAttackRange(Creature chaser) {
        int boxRight = 0;
        int boxBottom = 0;
        int boxTop = 0;
        int boxLeft = 0;

        switch (this.kind) {
            case 27:
                // Integer division on the vertical gap: 47 gives 1 and passes, 48 gives 2 and
                // fails.
                if (Math.abs(this.posY - chaser.posY) / 24 > 1) {
                    return false;
                }
                boxBottom = 144;
                boxLeft = 0;
                boxTop = -50;
                boxRight = 480;
                break;
            case 34:
                if (this.controlMode == 1) {
                    if (this.state == 23 || this.state == 28 || this.state == 32 || this.state == 33) {
                        return false;
                    }
                    // For kind 34 in mode 1, the listed states always refuse, and attackCount 3
                    // accepts without testing the box.
                    if (this.attackCount == 3) {
                        return true;
                    }
                }
                if (Math.abs(this.posY - chaser.posY) / 24 > 2) {
                    return false;
                }
                boxBottom = 144;
                boxLeft = 0;
                boxTop = -70;
                boxRight = 260;
                break;
            case 53:
                if (Math.abs(this.posY - chaser.posY) / 24 > 1) {
                    return false;
                }
                boxBottom = 72;
                boxRight = 180;
                boxLeft = 0;
                boxTop = -72;
                break;
            // Kind 72 has no vertical gate.
            case 72:
                boxBottom = 300;
                boxRight = 550;
                boxTop = -300;
                boxLeft = -550;
                break;
            default:
                boxBottom = 0;
                boxRight = 0;
                boxLeft = 0;
                break;
        }
        return this.sweepAgainst(chaser, boxLeft, boxTop, boxRight, boxBottom);
    }

    // walks the tile line between both centres; true when a wall tile lies on it
    protected boolean hasClearPath(Creature chaser) {
        // Tile centres use >> 1 on the summed edges, e.g. edges 100 and 140 give 120 / 24 = tile
        // 5.
        int startTileX = (this.bounds[0] + this.bounds[2] >> 1) / 24;
        int startTileY = (this.bounds[1] + this.bounds[3] >> 1) / 24;
        int endTileX = (chaser.bounds[0] + chaser.bounds[2] >> 1) / 24;
        int endTileY = (chaser.bounds[1] + chaser.bounds[3] >> 1) / 24;
        int dx = endTileX - startTileX;
        int dy = endTileY - startTileY;
        int stepX;
        int stepY;
        if (dx < 0) {
            stepX = -1;
            dx = -dx;
        } else {
            stepX = 1;
        }
        if (dy < 0) {
            stepY = -1;
            dy = -dy;
        } else {
            stepY = 1;
        }

        int tile;
        int fraction;

        // Steps along the longer axis and carries a half-step error term. The start tile is tested
        // but the end tile is not, and equal start and end tiles return false.
        if (dx > dy) {
            fraction = dx >> 1;
            while (startTileX != endTileX) {
                tile = GameEngine.getTile(startTileX, startTileY);
                // Tiles 18 to 27 block the line.
                if (tile >= 18 && tile <= 23 || (tile >= 24 && tile <= 27)) {
                    return true;
                }
                startTileX += stepX;
                fraction += dy;
                if (fraction > dx) {
                    startTileY += stepY;
                    fraction -= dx;
                }
            }
            return false;
        }

        fraction = dy >> 1;
        while (startTileY != endTileY) {
            tile = GameEngine.getTile(startTileX, startTileY);
            if (tile >= 18 && tile <= 23 || (tile >= 24 && tile <= 27)) {
                return true;
            }
            startTileY += stepY;
            fraction += dx;
            if (fraction > dy) {
                startTileX += stepX;
                fraction -= dy;
            }
        }

        return false;
    }

    public void applyAction(int action, int posX, int posY, Creature applier) {
        // A hero (kind 0) in state 177 ignores every action.
        if (this.kind != 0 || this.state != 177) {
            // hits from these kinds leave the hero's current state alone
            boolean keepState = false;
            // Hits 4 and 20 from kinds 27, 53 and 38 are muted only while the hero is in one of
            // these states.
            if ((applier.kind == 27 || applier.kind == 53 || applier.kind == 38)
                    && this.kind == 0 && (action == 4 || action == 20)
                    && (this.state == 124 || this.state == 125 || this.state == 126
                            || this.state == 153 || this.state == 173 || this.state == 179
                            || this.state == 190 || this.state == 191))
                keepState = true;
            // Action 4 becomes 18 while the companion leads in state 42, or while it does not
            // lead and the player's state passes isDirectionKey.
            if (action == 4
                    && ((Actor.companionLeads && GameEngine.cursorActor.state == 42)
                            || (!Actor.companionLeads && Actor.isDirectionKey(GameEngine.player.state)))) {
                action = 18;
                this.velX = 0;
            }
            switch (action) {
                case 4:
                    // While the companion leads, a hit deals 5 and returns early, so no sound plays
                    // and the bounds update at the end is skipped.
                    if (Actor.companionLeads) {
                        if (this.state == 5 || this.state == 54) {
                            this.setState(7);
                        } else {
                            this.setState(6);
                        }
                        this.takeDamage(5);
                        return;
                    }
                    // With the player in state 49, action 4 does nothing, not even damage.
                    if (GameEngine.player.state == 49) {
                        return;
                    }
                    // States 14 and 15 move to 47 even when muted.
                    if (this.state != 46 && this.state != 48 && this.state != 47 && this.state != 129) {
                        if (this.state == 14 || this.state == 15) {
                            this.setState(47);
                        } else if (!keepState) {
                            this.setState(46);
                        }
                        // Kind 38 is muted above but never turns the hero.
                        if (applier.kind == 27 || applier.kind == 34 || applier.kind == 53) {
                            if (!keepState) {
                                this.facingLeft = (applier.posX < this.posX);
                            }
                            if (this.state == 46 && !keepState) {
                                this.setState(48);
                            }
                        }
                    }
                    if (!Actor.companionLeads) {
                        GameEngine.playTrack(21, 1, false);
                    }
                    // Kind 27 with flashOn deals 4 instead of 5.
                    if (applier.kind == 27 && applier.flashOn) {
                        this.takeDamage(4);
                    } else {
                        this.takeDamage(5);
                    }
                    break;
                case 18:
                    if (Actor.companionLeads) {
                        this.setState(25);
                        Actor.jumpStartY = this.posY + 12;
                        Actor.endScreen();
                    } else {
                        if (!keepState) {
                            this.setState(26);
                            Actor.bossActive = true;
                        }
                        if (!Actor.companionLeads) {
                            GameEngine.playTrack(21, 1, false);
                        }
                    }
                    this.takeDamage(5);
                    break;
                case 20:
                    if (!keepState) {
                        this.setState(26);
                        Actor.bossActive = true;
                    }
                    if (!Actor.companionLeads) {
                        GameEngine.playTrack(21, 1, false);
                    }
                    this.takeDamage(5);
                    break;
                case 21:
                    // For actions 21 and 42, posX carries the damage.
                    this.takeDamage(posX);
                    GameEngine.startShake(10, false);
                    if (!Actor.companionLeads) {
                        GameEngine.playTrack(21, 1, false);
                    }
                    break;
                case 34:
                    this.accel = 0;
                    this.velY = 0;
                    this.velX = 0;
                    GameEngine.playTrack(35, 1, false);
                    break;
                case 37:
                    this.posX = posX;
                    this.posY = posY;
                    break;
                case 42:
                    if (!Actor.companionLeads) {
                        GameEngine.playTrack(21, 1, false);
                    }
                    this.child = null;
                    this.takeDamage(posX);
                    break;
                case 43:
                    this.waitTimer = 30;
                    GameEngine.startShake(5, true);
                    GameEngine.player.setState(130);
                    GameEngine.player.clearAction();
                    GameEngine.player.velX = GameEngine.player.velY = 0;
                    Actor.tiltMeter = 0;
                    // The child is created only if missing, then always placed 80 above the
                    // player.
                    if (GameEngine.player.child == null) {
                        GameEngine.player.spawnOwned(7, 7, 39, 302);
                    }
                    GameEngine.player.child.posY = GameEngine.player.posY - 80;
                    GameEngine.player.child.posX = GameEngine.player.posX;
                    GameEngine.player.child.facingLeft = false;
                    break;
                case 44:
                    // In level mode 4, the hit is dropped while the player is in state 6 or 7 or
                    // has hitStun left.
                    if (GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
                        if (GameEngine.player.state == 7 || GameEngine.player.state == 6
                                || GameEngine.player.hitStun > 0) {
                            return;
                        }

                        this.setState(6);
                    }

                    if (!Actor.companionLeads) {
                        GameEngine.playTrack(21, 1, false);
                    }

                    this.takeDamage(5);
                    break;

                default:
                    break;
            }
            // Only reached when no branch returned early.
            if (this.boundsDirty) {
                this.updateBounds();
            }
        }
    }

    public static int frameCount;
    protected static boolean actionLatched;
    protected static boolean actionReady;
    protected static boolean attacking;
    protected static boolean active;
    protected static int facingMode;
    public static int aimX;
    public static int aimY;
    public static int aimTime;
    protected static int lastSubState;
    public static boolean debugMode = false;
    protected static int[] sweepBox = new int[4];
    protected static boolean actionHandled = true;
    static boolean inputDir = false;
    static boolean allowStageClear = false;
    public boolean airborne;
    public Creature attachment;
    public int alpha;
    protected boolean headBlocked;
    protected int progress;
    protected Creature grabTarget = null;

    public void handleEvent(int event, Creature activator) {
        // actionHandled stays true for every listed event. Only the default branch clears it, so
        // callers can tell that the state had no handler here.
        actionHandled = true;
        switch (event) {
            case 25:
                // Facing left puts the actor 7/8 of the screen from the left edge, and facing
                // right puts it 1/8, so most of the view lies ahead.
                GameEngine.viewOverrideX = facingLeft ? posX - Layout.screenWidth * 7 / 8 : posX - Layout.screenWidth / 8;
                GameEngine.cameraY = posY - Layout.screenHeight / 2;
                // falls through
            case 7:
            case 9:
            case 10:
            case 26:
            case 27:
            case 28:
            case 39:
            case 54:
            case 113:
                active = true;
                attacking = true;
                if (event == 28) {
                    updateInputFlags();
                    // facingMode 1 forces right and 2 forces left. Only mode 0 reads the keys.
                    if ((facingMode == 0 && GameEngine.hasActiveFlag(8256)) || facingMode == 1) {
                        facingLeft = false;
                        velX = 2560;
                    } else if ((facingMode == 0 && GameEngine.hasActiveFlag(4112)) || facingMode == 2) {
                        facingLeft = true;
                        velX = -2560;
                    }
                }
                // turning around in mid-air against a ledge
                if ((event == 26 || event == 27) && prevState != 167 && prevState != 168
                        && ((facingLeft && (GameEngine.hasEnabledFlag(8256) || GameEngine.hasActiveFlag(8256)))
                        || (!facingLeft && (GameEngine.hasEnabledFlag(4112) || GameEngine.hasActiveFlag(4112))))) {
                    facingLeft = !facingLeft;
                    if (tryStandOnEdge(1)) {
                        accel = 0;
                        velY = 0;
                        velX = 0;
                        attacking = false;
                        break;
                    }
                    facingLeft = !facingLeft;
                }
                // The first clause is covered by the second, so landing happens exactly when
                // floorTile or underFloorTile is 12 or more.
                if ((floorTile >= 12 && wallTile >= 12 && wallTile != 23) || floorTile >= 12 || underFloorTile >= 12) {
                    land(false, activator);
                } else {
                    if (event == 28) {
                        accel = 3328;
                    } else if (event == 113) {
                        accel = 1024;
                    } else if (event == 9) {
                        accelY = facingLeft ? 512 : -512;
                        if ((velX > 0 && facingLeft) || (velX < 0 && !facingLeft)) {
                            accelY = 0;
                            velX = 0;
                        }
                        accel = 4608;
                    } else {
                        accel = 1536;
                    }
                    if (isBlockedSide()) {
                        updatePhysics(true);
                        if (active && (event != 10 || animFrame >= 9)
                                && ((facingLeft && GameEngine.getTile((bounds[0] - 1) / 24, bounds[1] / 24) >= 12)
                                || (!facingLeft && GameEngine.getTile((bounds[2] + 1) / 24, bounds[1] / 24) >= 12))
                                && attackRange != 0 && !headBlocked
                                && ((facingLeft ? tileRight == 20 : tileLeft == 20) || (facingLeft ? tileRight == 22 : tileLeft == 22))) {
                            attackRange = 0;
                            if (event == 7 || event == 10) {
                                accel = 0;
                                accelY = 0;
                                velY = 0;
                                velX = 0;
                                // posY is set to the box bottom before the state change, so the
                                // new state starts with the feet on the ledge line.
                                posY = bounds[3];
                                setState(8);
                                updateBounds();
                                if (facingLeft) {
                                    // Snaps the box's left edge onto its tile boundary and keeps
                                    // the offset of posX inside the box. Example: bounds[0] = 100
                                    // and posX = 110 give 96 + 10 = 106.
                                    posX = (bounds[0] / 24) * 24 + (posX - bounds[0]);
                                    break;
                                }
                                // Mirror of the left case: the right edge moves to the far side of
                                // its tile. Example: bounds[2] = 130 and posX = 120 give 120 + 24
                                // - 10 = 134, so the edge lands on 144.
                                posX = (bounds[2] / 24) * 24 + 24 - (bounds[2] - posX);
                                break;
                            }
                        } else if (velX != 0) {
                            velX = velX > 0 ? 2560 : -2560;
                        }
                        // Tile 22 beside the actor plays state 10 first and queues 7. Two 20
                        // tiles, one above the top row and one at the feet row, enter 7 directly.
                        if (event != 7 && prevState != 7 && event != 10) {
                            if (facingLeft ? tileRight != 22 : tileLeft != 22) {
                                if (facingLeft ? GameEngine.getTile((bounds[0] - 1) / 24, bounds[1] / 24 - 1) == 20 && GameEngine.getTile((bounds[0] - 1) / 24, bounds[3] / 24) == 20
                                        : GameEngine.getTile((bounds[2] + 1) / 24, bounds[1] / 24 - 1) == 20 && GameEngine.getTile((bounds[2] + 1) / 24, bounds[3] / 24) == 20) {
                                    accel = 0;
                                    accelY = 0;
                                    velY = 0;
                                    velX = 0;
                                    setState(7);
                                }
                            } else {
                                accel = 0;
                                accelY = 0;
                                velY = 0;
                                velX = 0;
                                setState(10);
                                pendingState = 7;
                            }
                        }

                        if (event == 10) {
                            accel = 0;
                            accelY = 0;
                            velY = 0;
                            velX = 0;
                            // When the state 10 animation ends, the queued 7 is taken if present.
                            // Otherwise the actor stands on the ledge in state 8 with posY at the
                            // box bottom.
                            if (resetFrameIfDone()) {
                                if (pendingState == 7) {
                                    setState(pendingState);
                                    pendingState = -1;
                                } else {
                                    posY = bounds[3];
                                    setState(8);
                                    pendingState = -1;
                                }
                            }
                        }
                        updateBounds();
                        if (facingLeft)
                            posX = (bounds[0] / 24) * 24 + (posX - bounds[0]);
                        else
                            posX = (bounds[2] / 24) * 24 + 24 - (bounds[2] - posX);
                    }
                    if (event == 26 && resetFrameIfDone()) {
                        setState(27);
                    } else if (event == 7) {
                        // Coming out of 10, the slide starts slowly (velY 256, accel 85) and is
                        // capped at 2560. Any other entry starts at 2560 at once.
                        if (prevState == 10) {
                            accel = 85;
                            if (velY == 0)
                                velY = 256;
                            if (velY > 2560)
                                velY = 2560;
                        } else
                            velY = 2560;
                        if ((facingLeft ? aheadTileLeft : aheadTileRight) != 20 && (facingLeft ? aheadTileLeft : aheadTileRight) != 22) {
                            velX = 0;
                            accelY = 0;
                            dropDown(2560);
                        }
                        // Resetting jumpStartY here means the fall height that land checks is
                        // measured from this point.
                        jumpStartY = posY;
                        attacking = false;
                    }
                }
                break;
            case 12:
            case 18:
            case 23:
            case 24:
            case 171:
            case 172: {
                attacking = true;
                if (event == 18)
                    accel = 3328;
                else if (event != 171 && event != 172)
                    accel = 1536;
                else
                    accel = 0;
                if (event == 18) {
                    if ((facingMode == 0 && GameEngine.hasActiveFlag(8256)) || facingMode == 1) {
                        facingLeft = false;
                        velX = 2560;
                    } else if ((facingMode == 0 && GameEngine.hasActiveFlag(4112)) || facingMode == 2) {
                        facingLeft = true;
                        velX = -2560;
                    }
                    if (velY >= 0) {
                        setState(19);
                        accel = 3328;
                    }
                } else if (animFrame == 1 && altFrameSet == 0 && prevState != 88) {
                    if (event == 12)
                        velX = facingLeft ? -3840 : 3840;
                    else
                        velX = facingLeft ? -2304 : 2304;

                    if (event == 12)
                        velY = -2560;
                    else if (event != 171 && event != 172)
                        velY = -3840;
                }
                if (isBlockedSide()) {
                    if (active && prevState != 67
                            && ((facingLeft && GameEngine.getTile((bounds[0] - 1) / 24, bounds[1] / 24) >= 12)
                            || (!facingLeft && GameEngine.getTile((bounds[2] + 1) / 24, bounds[1] / 24) >= 12))
                            && attackRange != 0 && !headBlocked && (facingLeft ? tileRight == 20 : tileLeft == 20)) {
                        attackRange = 0;
                        accel = 0;
                        accelY = 0;
                        velY = 0;
                        velX = 0;
                        if (facingLeft)
                            posX = (bounds[0] / 24) * 24 + 1;
                        else
                            posX = (bounds[2] / 24) * 24 + 24 - 1;
                        setState(10);
                        pendingState = 8;
                        break;
                    }
                    if (event == 23) {
                        velX = 0;
                    }
                }
                // After 20 updates in the air while still rising or at rest, the actor is forced
                // to drop.
                if (headTile >= 20 && velY <= 0) {
                    dropDown(0);
                }
                if (velY > 0 && ((floorTile >= 12 && wallTile >= 12 && wallTile != 23) || floorTile >= 12 || underFloorTile >= 12)) {
                    land(false, activator);
                }
                if (resetFrameIfDone() && event != 18) {
                    if (event == 12)
                        setState(9);
                    else
                        anchorPosition(26, 36);
                    updatePhysics(true);
                }
                break;
            }
            case 32:
                velX = 0;
                if (resetFrameIfDone()) {
                    if (prevState == 180) {
                        if (aimX == 0 && aimY == 0) {
                            GameEngine.player.setState(21);
                            GameEngine.player.velX = GameEngine.player.facingLeft ? -2048 : 2048;
                            break;
                        }
                        // The shift binds looser than the minus, so this is (aimX - posX) << 8 in
                        // 8-bit fixed point, divided by 14 to reach the aim point in 14 updates.
                        // Example: a gap of 70 px gives 17920 / 14 = 1280.
                        GameEngine.player.velX = (aimX - GameEngine.player.posX << 8) / 14;
                        GameEngine.player.velY = (aimY - GameEngine.player.posY << 8) / 14;
                        GameEngine.player.alpha = aimTime;
                        GameEngine.player.targetScale = aimTime;
                        if (GameEngine.player.targetScale < GameEngine.player.drawScale) {
                            GameEngine.player.setState(70);
                            break;
                        }
                        GameEngine.player.setState(69);
                        break;
                    }
                    posX += facingLeft ? -12 : 12;
                    anchorPosition(headTile > 12 ? 14 : 0, 9);
                }
                break;
            case 36:
                if (resetFrameIfDone()) {
                    setState(30);
                }
                break;
            case 46:
            case 47:
            case 48:
                velX /= 2;
                velY = 0;
                accel = 0;
                if (child != null && (child.kind != 7 || child.state != 5)) {
                    child.facingLeft = facingLeft;
                    child.posX = posX;
                    child.posY = posY;
                }
                if (!controlled && attachedTo == null)
                    dropDown(0);
                if ((facingLeft ? tileLeft : tileRight) >= 19)
                    velX = 0;
                if (resetFrameIfDone()) {
                    child = null;
                    if (event == 47)
                        setState(14);
                    else
                        updatePlayerControl();
                }
                if (allowStageClear)
                    inputDir = true;
                break;
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63: {
                // grabTarget must be non-null in states 56 to 63. The camera offset flips
                // depending on whether the target's progress went up since the last update.
                if (lastSubState <= grabTarget.progress) {
                    GameEngine.viewOverrideX = posX - Layout.screenWidth / 4;
                } else {
                    GameEngine.viewOverrideX = posX - Layout.screenWidth * 3 / 4;
                }
                lastSubState = grabTarget.progress;
                stopSlowMotion();
                break;
            }
            case 64:
            case 65:
            case 66:
                break;
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
                if (resetFrameIfDone()) {
                    if (event == 78) {
                        // attachment is read here, so it must be set whenever state 78 finishes.
                        if (attachment.controlMode == 1)
                            setState(133);
                        else
                            setState(71);
                    } else
                        setState(event + 1);
                }
                if (event != 71 && event != 76 && event != 77 && event != 78) {
                    GameEngine.viewOverrideX = posX - Layout.screenWidth * 3 / 4;
                    drawLayer = 102;
                } else {
                    GameEngine.viewOverrideX = posX - Layout.screenWidth / 4;
                    drawLayer = 98;
                }
                if (GameEngine.hasEnabledFlag(10)) {
                    facingLeft = GameEngine.hasEnabledFlag(2);
                    setState(24);
                }
                break;
            case 90:
            case 91:
            case 92:
            case 93:
            case 177:
                accelY = 0;
                velX = 0;
                if (event == 177 && animFrame == 29 && altFrameSet == 0) {
                    GameEngine.startShake(20, false);
                }
                if (allowStageClear)
                    inputDir = true;
                // falls through
            case 153:
                actionReady = false;
                checkActionKeys();
                if (event == 153 && animFrame == 4 && altFrameSet == 0) {
                    GameEngine.playTrack(18, 1, false);
                }
                if (event == 153 && animFrame == 15 && altFrameSet == 0) {
                    GameEngine.startShake(10, false);
                }
                if (resetFrameIfDone()) {
                    // A queued 177 is dropped unless the action has been unlocked, and the actor
                    // falls back to normal control.
                    if (pendingState == 177 && !GameEngine.actionUnlocked) {
                        pendingState = -1;
                    }
                    if (pendingState != -1) {
                        GameEngine.playTrack(18, 1, false);
                        setState(pendingState);
                        pendingState = -1;
                        break;
                    }
                    updatePlayerControl();
                }
                break;
            case 124:
            case 125:
            case 126:
                if (opponent.bounds != null) {
                    spawnAt(32, (posX + opponent.posX) / 2, opponent.bounds[1] - 57);
                }
                // the struggle counter picks the pose of both fighters
                if (struggleMeter > 26) {
                    setState(126);
                    if (opponent.kind == 27) {
                        if (opponent.state != 18 && opponent.state != 44)
                            opponent.setState(18);
                    } else if (opponent.kind == 34) {
                        opponent.setState(15);
                    }
                } else if (struggleMeter < 13) {
                    setState(124);
                    if (opponent.kind == 27) {
                        if (opponent.state != 16 && opponent.state != 42)
                            opponent.setState(16);
                    } else if (opponent.kind == 34) {
                        opponent.setState(13);
                    }
                } else {
                    setState(125);
                    if (opponent.kind == 27) {
                        if (opponent.state != 17 && opponent.state != 43)
                            opponent.setState(17);
                    } else if (opponent.kind == 34) {
                        opponent.setState(14);
                    }
                }
                if (accumulateMeter(65568, 40, 6, 2)) {
                    GameEngine.playTrack(18, 1, false);
                    setState(90);
                    if (opponent.kind == 27) {
                        // frameCount = -1 switches tryTransition off, and it then clears
                        // pendingState on every call.
                        frameCount = -1;
                        opponent.health = 0;
                        opponent.setState(opponent.controlMode == 1 ? 33 : 7);
                    } else if (opponent.kind == 34) {
                        opponent.waitTimer = 15;
                        opponent.setState(5);
                    }
                    struggleMeter = -1;
                    child = null;
                    break;
                }
                // The counter reaching zero or below loses the struggle.
                if (struggleMeter <= 0) {
                    setState(129);
                    if (opponent.kind == 27) {
                        if (opponent.state != 22 && opponent.state != 48)
                            opponent.setState(22);
                    } else if (opponent.kind == 34) {
                        opponent.setState(11);
                    }
                    child = null;
                }
                break;
            case 133:
            case 134: {
                velY = 0;
                if (GameEngine.hasActiveFlag(16388))
                    velY = -1536;
                else if ((!GameEngine.altMode && GameEngine.hasActiveFlag(33024)) || (GameEngine.altMode && GameEngine.hasActiveFlag(33664)))
                    velY = 1536;
                // Climbing stops once the top edge passes the attachment's top, or the bottom edge
                // passes its bottom.
                if ((velY < 0 && bounds[1] < attachment.bounds[1]) || (velY > 0 && bounds[3] > attachment.bounds[3]))
                    velY = 0;
                if (velY == 0)
                    setState(133);
                else
                    setState(134);
                if (GameEngine.hasEnabledFlag(10)) {
                    facingLeft = GameEngine.hasEnabledFlag(2);
                    setState(24);
                }
            }
            break;
            case 135:
                if (resetFrameIfDone())
                    attackRange = 2;
                if (attackRange == 2) {
                    attackRange = 1;
                    updateBounds();
                    posX = (bounds[0] + bounds[2]) / 2;
                    posY = bounds[3];
                    setState(67);
                    velX = facingLeft ? -3584 : 3584;
                    velY = -1536;
                    accel = 256;
                }
                break;
            case 137:
            case 138:
            case 139:
            case 140:
                updateState();
                break;
            case 141:
                if (resetFrameIfDone()) {
                    // The default launch is -10240 upward. A nonzero attackRange overrides it once
                    // and is then cleared.
                    int launchVelY = -10240;
                    if (attackRange != 0) {
                        launchVelY = attackRange;
                        attackRange = 0;
                    }
                    velY = launchVelY;
                    velX = initialSpeed;
                    if (velX < 0)
                        facingLeft = true;
                    else if (velX > 0)
                        facingLeft = false;
                    setState(142);
                    jumpStartY = posY;
                    // moveTimer holds the launch x, so steering in state 142 is cut off after 144
                    // px, which is 6 tiles.
                    moveTimer = posX;
                }
                break;
            case 142:
                active = true;
                attacking = true;
                if ((floorTile >= 12 && wallTile >= 12 && wallTile != 23) || floorTile >= 12 || underFloorTile >= 12) {
                    land(false, activator);
                } else if (Math.abs(velY) <= 3072)
                    accel = 341;
                else
                    accel = 1024;
                if (initialSpeed == 0) {

                    if (GameEngine.hasActiveFlag(4114))
                        velX = -2048;
                    else if (GameEngine.hasActiveFlag(8264))
                        velX = 2048;
                    else
                        velX = 0;
                    if (Math.abs(moveTimer - posX) >= 144)
                        velX = 0;
                }
                break;
            case 144:
                if (resetFrameIfDone())
                    applyAction(42, 100, 0, activator);
                break;
            case 148: {
                if (resetFrameIfDone()) {
                }
                if (GameEngine.hasEnabledFlag(65568)) {
                    setState(141);
                    break;
                }
                waitTimer++;
                if (waitTimer > moveTimer)
                    setState(26);
                break;
            }
            case 149: {
                velX = 0;
                if (GameEngine.hasEnabledFlag(65568)) {
                    attackRange = 1;
                    break;
                }
                if (resetFrameIfDone()) {
                    if (attackRange == 1) {
                        // Calling setState with the state already current skips the reset, so the
                        // frame counters are zeroed by hand to replay state 149 while the key is
                        // held. animTimer is not reset here.
                        setState(149);
                        animFrame = 0;
                        altFrameSet = 0;
                    } else {
                        setState(0);
                        setAttachment(null);
                    }
                    attackRange = 0;
                }
                break;
            }
            case 150:
            case 151:
                velX = 0;
                if (resetFrameIfDone()) {
                    setState(0);
                    setAttachment(null);
                }
                break;
            case 176:
                accelY = 0;
                velX = 0;
                actionReady = false;
                if (resetFrameIfDone()) {
                    actionReady = true;
                    setState(14);
                }
                break;
            case 180:
                waitTimer++;
                if ((!GameEngine.altMode && GameEngine.hasActiveFlag(16388)) || (GameEngine.altMode && GameEngine.hasActiveFlag(16398))) {
                    setState(32);
                } else if (waitTimer > attackRange) {
                    posY += 70;
                    setState(26);
                }
                spawnAt(29, GameEngine.player.posX, GameEngine.player.posY - 40);
                // child is dereferenced here, so it must be set by this point.
                child.posY = posY - 40;
                if (event != 180) {
                    syncCarried();
                }
                break;
            case 188:
                if (resetFrameIfDone())
                    attackRange = 2;
                if (attackRange == 2) {
                    attackRange = 1;
                    setState(187);
                    velX = facingLeft ? -3584 : 3584;
                }
                break;
            case 189:
                if (resetFrameIfDone())
                    attackRange = 2;
                if (attackRange == 2) {
                    attackRange = 1;
                    facingLeft = !facingLeft;
                    updateBounds();
                    if (GameEngine.getTile((facingLeft ? bounds[0] : bounds[2]) / 24, bounds[3] / 24) == 22)
                        setState(10);
                    else
                        setState(11);
                    velX = 0;
                    velY = -3072;
                }
                break;
            default:
                actionHandled = false;
                break;
        }
    }

    /**
     * state and prevState are copied before any setState call, so the check near the end sees the
     * state the actor was in before landing, not the one landing just chose.
     */
    protected void land(boolean hard, Creature activator) {
        int state = this.state;
        int prevState = this.prevState;
        // Puts posY on the last pixel of the tile row under the feet. Example: bounds[3] = 119
        // gives (120 / 24) * 24 - 1 = 119.
        posY = ((bounds[3] + 1) / 24) * 24;
        posY -= 1;
        // A solid tile under the floor row without a solid floorTile moves the landing down one more row.
        if ((floorTile < 12 && underFloorTile >= 12)) {
            posY += 24;
        }
        velY = 0;
        if (kind == 13) {
            this.setState(19);
            velX = 0;
        } else {
            // It is a hard landing after a fall of 4 or more tiles (96 px) while moving at 2304 or
            // faster in the facing direction, or from state 54 or 168. attackRange = 2 is set only
            // for the fall-height case.
            if ((((posY - jumpStartY) / 24 >= 4 && (facingLeft == velX < 0) && Math.abs(velX) >= 2304)) || this.state == 54 || this.state == 168) {
                setState(15);
                velX = 0;
                if (((posY - jumpStartY) / 24 >= 4)) {
                    attackRange = 2;
                }
            } else {
                if (this.state != 18 && this.state != 28) {
                    this.setState(29);
                } else {
                    this.setState(20);
                    // The actor is lifted one tile before fallToGround settles it again.
                    posY = posY - 24;
                    fallToGround();
                    if (floorTile != 34 && underFloorTile != 34) {
                        actionLatched = true;
                    }
                }
                velX = 0;
            }
            // This uses the copies taken on entry: it fires only when the actor was in 27 and had
            // come from 55 before landing.
            if (state == 27 && prevState == 55) {
                applyAction(21, GameEngine.maxHealth, 0, activator);
            } else if (!hard) {
                takeFallDamage(activator);
            }

        }
    }

    /**
     * The 12 px inset per side means only tiles whose centres lie inside the box are written.
     * Example: x from 30 to 80 covers tiles 1 and 2 (centres 36 and 60) but not 3 (centre 84).
     * Clearing writes 0, otherwise 20.
     */
    protected void fillTiles(int[] box, boolean clear) {
        int startX = (box[0] + 12) / 24;
        int endX = (box[2] - 12) / 24;
        int startY = (box[1] + 12) / 24;
        int endY = (box[3] - 12) / 24;
        for (int tx = startX; tx <= endX; tx++) {
            for (int ty = startY; ty <= endY; ty++) {
                if (clear)
                    GameEngine.setTile(tx, ty, 0);
                else
                    GameEngine.setTile(tx, ty, 20);
            }
        }
    }

    // Keeps the carried child 40 px above this actor.
    protected void syncCarried() {
        if (child != null) {
            child.posX = posX;
            child.posY = posY - 40;
        }
    }

    // Drops a queued state change, so the next setState starts clean.
    void clearAction() {
        pendingState = -1;
    }

    /**
     * Builds a box from offsets relative to this actor's centre and tests whether the activator's
     * centre lies in it. The result is written into the shared static sweepBox, so any earlier
     * contents are overwritten.
     */
    protected boolean sweepAgainst(Creature activator, int leftOffset, int topOffset, int rightOffset, int bottomOffset) {
        int activatorX = (activator.bounds[0] + activator.bounds[2]) >> 1;
        int activatorY = (activator.bounds[1] + activator.bounds[3]) >> 1;
        int midX = (bounds[0] + bounds[2]) >> 1;
        int midY = (bounds[1] + bounds[3]) >> 1;
        int boxLeft, boxRight;
        // the box is mirrored when facing right
        if (facingLeft) {
            boxLeft = leftOffset;
            boxRight = rightOffset;
        } else {
            // Facing right negates and swaps the offsets. Example: leftOffset -40 and rightOffset
            // -10 become 10 to 40.
            boxLeft = -rightOffset;
            boxRight = -leftOffset;
        }
        sweepBox[0] = midX + boxLeft;
        sweepBox[1] = midY + topOffset;
        sweepBox[2] = midX + boxRight;
        sweepBox[3] = midY + bottomOffset;
        return containsPoint(activatorX, activatorY, sweepBox);
    }

    /**
     * Checks the column dist tiles beyond the chosen side, from one row above the box top down to
     * its bottom row. It fails on any tile below 19, or on a tile 8 in the column one step back
     * toward the actor.
     */
    protected boolean isClearAhead(boolean left, int dist) {
        int column = (left ? (bounds[0] - 1) / 24 : (bounds[2] + 1) / 24) + (left ? -dist : dist);
        for (int row = bounds[1] / 24 - 1; row <= bounds[3] / 24; ++row) {
            if (GameEngine.getTile(column, row) < 19 || GameEngine.getTile(column + (left ? 1 : -1), row) == 8) {
                return false;
            }
        }
        return true;
    }

    // the first half of the array holds states, the second half the keys that advance them
    protected boolean tryTransition(int[] aux) {
        if (frameCount >= 0) {
            // Example: a length of 7 gives arrLen 4, with states in aux[0..3] and keys in
            // aux[4..6].
            int arrLen = (aux.length + 1) / 2;
            // The scan starts at the current progress but may match a later step, not only the
            // next one.
            int i = frameCount;
            while (i < arrLen - 1) {
                if (state == aux[i] && GameEngine.hasEnabledFlag(aux[i + arrLen])) {
                    this.pendingState = aux[i + 1];
                    ++frameCount;
                    // Finishing the last step resets progress to 0 and returns false, so a
                    // completed sequence does not clear child.
                    if (frameCount >= arrLen - 1) {
                        frameCount = 0;
                        return false;
                    }
                    child = null;
                    return true;
                }
                i += 1;
            }
        } else
            this.pendingState = -1;
        return false;
    }

    protected boolean isClimbState(int state) {
        // Taken together these are states 12 to 17 and 24 to 33.
        return (state >= 14 && state <= 17) || (state >= 24 && state <= 27) || (state >= 12 && state <= 13) || (state >= 28 && state <= 33);
    }

    /**
     * The amount is applied as damage: it is added to hitStun and taken from health. It is doubled
     * or multiplied by 100 in game mode 0 for active indexes 1 and 2. With debugMode on, the
     * player is spared.
     */
    protected void takeDamage(int amount) {
        if (GameEngine.gameMode == 0) {
            if (GameEngine.activeIndex == 1)
                amount *= 2;
            else if (GameEngine.activeIndex == 2)
                amount *= 100;
        }
        GameEngine.flashTimer = 20;
        if (!debugMode || this != GameEngine.player) {
            hitStun += amount;
            health -= amount;
        }
    }

    /**
     * The per-kind side effects above the change check run even when the state does not change.
     */
    void setState(int state) {
        if (this.kind == 0) {
            if (state == 26 || state == 27 || state == 17 || state == 9 || state == 25 || state == 112) {
                jumpStartY = this.posY;
            }
            // Going from 31 to 26 moves posY down by the current box height, using the bounds of
            // the old state.
            if (state == 26 && this.state == 31) {
                posY += this.bounds[3] - this.bounds[1];
            }
        }
        if (kind == 13) {
            // A kind 13 actor in state 40 can only leave it for 41. Every other request is
            // ignored.
            if (this.state == 40 && state != 41)
                return;
            if (state == 42) {
                accelY = 0;
                velX = 0;
                accel = 0;
                velY = 0;
            }
        }
        if (kind == 42 && state == 32) {
            drawLayer = 102;
        }
        if (state != this.state) {
            // Leaving 27 keeps the older prevState, so prevState never records 27 as the state
            // left.
            if (this.state != 27)
                this.prevState = this.state;
            this.state = state;
            animFrame = 0;
            this.altFrameSet = 0;
            this.animTimer = 0;
            // Bit 0x40 of flags is cleared on every real state change, along with the animation
            // counters and the airborne flag.
            flags &= ~0x40;
            boundsDirty = true;
            airborne = false;
        }
    }

    protected void dropDown(int speed) {
        int anchorFlag;
        // The anchor id depends on who drops and from which state. A companion with companionLeads set
        // measures its fall from 12 px lower.
        if (this == GameEngine.cursorActor) {
            anchorFlag = 25;
            if (companionLeads)
                jumpStartY = posY + 12;
        }
        else if (this == GameEngine.player && state == 18)
            anchorFlag = 28;
        else if (this == GameEngine.player && (state == 43 || state == 45))
            anchorFlag = 45;
        else if (this == GameEngine.player && (state == 39))
            anchorFlag = 39;
        else
            anchorFlag = 27;
        anchorPosition(anchorFlag, 32);
        // The extra 12 px (half a tile) is applied after anchoring, and the drop then starts with
        // accel 1536.
        posY += 12;
        this.velY = speed;
        this.accel = 1536;
    }
	protected static int dragStartY;
	protected static boolean guarding;
	protected static boolean crouching;
	protected static boolean turnQueued;
	protected static boolean leapQueued;
	protected static boolean jumpQueued;
	protected static boolean bombMode;
	protected static int pendingBounce;
	public static boolean tiltingLeft;

	Creature linkedSprite = null;

	/**
	 * Probes the 24-pixel tile grid beside the leading edge of the bounds and, if the spot
	 * qualifies, snaps the actor onto it and changes state. Returns whether it snapped. With flag
	 * 0 the tile ahead is treated as 18, so the outer-column check and the extra shift further
	 * down never apply.
	 */
	protected boolean tryStandOnEdge(int flag) {
		// Example: bounds[1] = 60 gives (60 - 12) / 24 + 1 = row 3.
		int lowerRow = (bounds[1] - 12) / 24 + 1;
		int leadColumn;
		int backColumn;
		int outerColumn;
		if (facingLeft) {
			leadColumn = (bounds[0] - 12) / 24;
			backColumn = leadColumn + 1;
			outerColumn = leadColumn - 1;
		} else {
			leadColumn = (bounds[2] + 12) / 24;
			backColumn = leadColumn - 1;
			outerColumn = leadColumn + 1;
		}
		// If the first cell is below 19, the probe moves down one row before the real checks.
		if (GameEngine.getTile(leadColumn, lowerRow) < 19) {
			lowerRow++;
		}
		int hereTile = GameEngine.getTile(leadColumn, lowerRow);
		int aheadTile = GameEngine.getTile(leadColumn + (facingLeft ? -1 : 1), lowerRow);
		if (flag == 0)
			aheadTile = 18;
		boolean grabbed = !(hereTile < 19 && aheadTile < 19 || prevState == 31
				|| GameEngine.getTile(leadColumn, lowerRow - 1) > 10 || GameEngine.getTile(backColumn, lowerRow) > 10
				|| GameEngine.getTile(backColumn, lowerRow - 1) > 10
				|| GameEngine.getTile(outerColumn, lowerRow - 1) > 10 && flag != 0
				|| GameEngine.getTile(backColumn, lowerRow + 1) > 10
				|| GameEngine.getTile(backColumn, lowerRow + 2) > 10);
		if (grabbed) {
			posX = facingLeft ? leadColumn * 24 + 24 : leadColumn * 24;
			if (hereTile < 19 && aheadTile >= 19) {
				posX += facingLeft ? -24 : 24;
			}
			// One pixel above the top of the row: row 3 gives posY 71.
			posY = lowerRow * 24 - 1;
			if (kind == 13)
				setState(28);
			else
				setState(30);
		}
		return grabbed;
	}

	/**
	 * Runs one tick of the given state. Nearly every case returns; only those that break (68 and
	 * 118 to 122) reach the code after the switch. Velocities are 8.8 fixed point, so 11 * 256
	 * moves 11 pixels per tick, and velY >> 8 is the same step in pixels.
	 */
	public void onAction(int action, Creature activator) {

		switch (action) {
		case 37:
		case 38: {
			// Input is checked in priority order: the 16388 flag first, then 33024, then 12378.
			// The first match wins and returns.
			if (attachment != null && attachment.kind == 16) {

				if (GameEngine.hasActiveFlag(16388)) {
					velY = 0;
					velX = 0;
					setState(40);
					return;
				}

				if (GameEngine.hasActiveFlag(33024)) {
					accel = 0;
					velY = 0;
					velX = 0;
					setState(39);
					return;
				}

				if (GameEngine.hasActiveFlag(12378)) {
					accel = 0;
					velY = 0;
					facingLeft = GameEngine.hasActiveFlag(4114);
					if (attachment.controlMode == 1 && this.bounds[0] > attachment.bounds[0] && facingLeft) {
						velX = -11 * 256;
						setState(38);
					} else if (attachment.controlMode == 1 && this.bounds[2] < attachment.bounds[2] && !facingLeft) {
						velX = 11 * 256;
						setState(38);
					} else if (!GameEngine.altMode && GameEngine.hasActiveFlag(10)
							|| GameEngine.altMode && GameEngine.hasActiveFlag(524298)) {
						posY = (bounds[1] + bounds[3]) / 2;
						velX = facingLeft ? -12 * 256 : 12 * 256;
						velY = -4 * 256;
						accel = 256;
						setState(67);

						// Take over the partner's drawScale if the partner exists. Otherwise restore
						// the default scale and life of 100.
						if (GameEngine.findActorById(this.attachment.partnerIndex) != null) {
							targetScale = GameEngine.findActorById(this.attachment.partnerIndex).drawScale;
						} else {
							targetScale = 0;
							this.animator.scaleY = this.animator.scaleX = 100;
							drawScale = 100;
						}

					} else {

						velX = 0;
						setState(37);

					}
				} else {
					velX = 0;
					setState(37);
				}
			}

			return;
		}

		case 40: {
			if (resetFrameIfDone()) {
				setState(42);
			}

			return;
		}

		case 41:
			if (resetFrameIfDone()) {
				setState(37);
			}
			return;

		case 42:
		case 44:

			if (attachment != null && attachment.kind == 16) {
				if (GameEngine.hasActiveFlag(16388)) {
					velX = 0;
					velY = -3 * 640;
					setState(43);
					return;
				}

				if (GameEngine.hasActiveFlag(33024)) {
					accel = 0;
					velY = 0;
					velX = 0;
					setState(41);
					return;
				}
				if (!GameEngine.altMode && GameEngine.hasActiveFlag(12378)
						|| GameEngine.altMode && GameEngine.hasActiveFlag(536666)) {
					facingLeft = GameEngine.hasActiveFlag(4114);
					accel = 0;
					velY = 0;
					if (attachment.controlMode == 1 && this.bounds[0] > attachment.bounds[0] && facingLeft) {
						velX = -11 * 256;
						setState(44);
					} else if (attachment.controlMode == 1 && this.bounds[2] < attachment.bounds[2] && !facingLeft) {
						velX = 11 * 256;
						setState(44);
					} else if (!GameEngine.altMode && GameEngine.hasActiveFlag(10)
							|| GameEngine.altMode && GameEngine.hasActiveFlag(524298)) {
						posY = bounds[3] - 10;
						velX = facingLeft ? -12 * 256 : 12 * 256;
						velY = -4 * 256;
						accel = 256;
						setState(67);
						if (GameEngine.findActorById(this.attachment.partnerIndex) != null) {
							targetScale = GameEngine.findActorById(this.attachment.partnerIndex).drawScale;
						} else {
							targetScale = 0;
							this.animator.scaleY = this.animator.scaleX = 100;
							drawScale = 100;
						}
					} else {
						velX = 0;
						setState(42);
					}
				} else {
					velX = 0;
					setState(42);
				}
			}

			return;

		case 50:
			velX = velY = 0;
			if (guarding) {
				if (resetFrameIfDone()) {
					setState(85);
				}
			} else if (GameEngine.hasEnabledFlag(61780) || GameEngine.hasActiveFlag(61780))
				setState(51);
			return;

		case 51:
			velX = velY = 0;
			if (resetFrameIfDone()) {
				if (GameEngine.hasActiveFlag(61780))
					setState(52);
				else
					setState(50);
			}
			return;

		case 52: {
			velY = velX = 0;

			// turnQueued and leapQueued are static, so this latch is shared by every Actor.
			if ((prevState != 87) && (turnQueued || !GameEngine.hasEnabledFlag(81966))) {
				if (!leapQueued && prevState != 87
						&& (!facingLeft && GameEngine.hasEnabledFlag(4112) || facingLeft && GameEngine.hasEnabledFlag(8256))) {
					turnQueued = true;
					GameEngine.resetInput();
				}
			} else {
				leapQueued = true;
				if (!facingLeft && GameEngine.hasEnabledFlag(1 << 1) || facingLeft && GameEngine.hasEnabledFlag(1 << 3)) {
					turnQueued = true;
				}
			}

			int frameExtra = animator.getFrameExtra(action);
			if (leapQueued
					&& (animFrame == 8 || animFrame == 9 % frameExtra || animFrame == 10 % frameExtra || animFrame == 11 % frameExtra)) {
				leapQueued = false;
				if (turnQueued) {
					turnQueued = false;
					facingLeft = !facingLeft;
				}
				setState(53);
				dragStartY = posY;
				jumpStartY = posY;
				GameEngine.resetInput();
				if (heldPlatform != null) {
					// A held platform below hitCount 2 is reset to 1 before being released.
					if (heldPlatform.hitCount < 2) {
						heldPlatform.hitCount = 1;
						heldPlatform.attackRange = 0;
					}
					heldPlatform = null;
				}

			}
			if (turnQueued && animFrame == 0) {
				turnQueued = false;
				facingLeft = !facingLeft;
			}
			return;
		}

		case 53:
			if (wallLeft || wallRight) {
				accel = 0;
				velY = 0;
				accelY = 0;
				velX = 0;
				updateBounds();
				// snap the position to the tile grid, keeping the offset to the bounds
				if (!facingLeft) {
					// Example: bounds[0] = 100 and posX = 110 give 96 + 10 = 106.
					posX = bounds[0] / 24 * 24 + (posX - bounds[0]);
				} else {
					posX = bounds[2] / 24 * 24 + 24 - (bounds[2] - posX);
				}
			}
			if (resetFrameIfDone()) {
				updateBounds();
				posX = (bounds[0] + bounds[2]) / 2;
				posY = bounds[3];
				velX = facingLeft ? -1536 : 1536;
				velY = 768;
				setState(54);
			}
			return;

		case 55:
			// bombMode is latched if the flag is seen on any tick of this state. It is cleared
			// once the state ends.
			if (GameEngine.hasEnabledFlag(1 << 5 | 1 << 16)) {
				bombMode = true;
			}
			if (resetFrameIfDone()) {
				if (bombMode) {
					velX = 0;
					posX = GameEngine.cursorActor.posX;
					posY = GameEngine.cursorActor.posY;

					setState(88);
					GameEngine.cursorActor.setState(14);
					createSprite(3, 7, 40, 102);
				} else {
					velX /= 2;
					posX += 0;
					posY += 130;
					velY = 5120;
					setState(27);
					createSprite(3, 7, 41, 102);
				}

				bombMode = false;
				// child is read here, so it must be set by this point. The fixed-point copies are
				// kept equal to the pixel position before the object is recycled.
				newSprite.posX = child.posX;
				newSprite.posY = child.posY;
				newSprite.fixedX = newSprite.posX << 8;
				newSprite.fixedY = newSprite.posY << 8;
				GameEngine.recycleObject(newSprite);
			}
			return;

		case 67: {
			int footTile = GameEngine.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[3] / 24);
			// attackRange == 1 counts the same as the held input. gameMode 2 never takes this
			// branch.
			if ((!GameEngine.altMode && (GameEngine.hasActiveFlag(16398) || attackRange == 1)
					|| GameEngine.altMode && (GameEngine.hasActiveFlag(540686) || attackRange == 1))
					&& (footTile == 4 || footTile == 3 && facingLeft || footTile == 5 && !facingLeft
							|| this.attachment != null && this.attachment.kind == 16)
					&& GameEngine.gameMode != 2) {
				accel = 1 * 256;

				if (controlled) {
					this.setState(0);
					accel = 0;
					accelY = 0;
					velY = 0;
					velX = 0;
					attackRange = 0;
				} else {
					// Without wallLeft or wallRight the state is held and nothing changes this
					// tick.
					if (!wallLeft && !wallRight)
						return;
					dropDown(-4 * 256);
					velX /= 2;
					attackRange = 0;
				}
			} else {
				dropDown(-4 * 256);
				velX /= 2;
				attackRange = 0;
			}

			return;
		}

		case 68:
			break;

		case 69:
		case 70:
			if (animFrame >= 14) {
				velX = 0;
				velY = 0;
			}
			if (resetFrameIfDone()) {
				setState(26);
			}
			return;

		case 85:
			if (resetFrameIfDone()) {
				if (pendingState == 127) {
					setState(pendingState);
					pendingState = -1;
				} else
					setState(86);
			}
			return;

		case 86:
		case 127:
			if (GameEngine.cursorActor.state != 9 && GameEngine.cursorActor.state != 15 && GameEngine.cursorActor.state != 21
					&& GameEngine.hasEnabledFlag(1 << 5 | 1 << 16)) {
				if (GameEngine.cursorActor.state != 27) {
					setState(87);
					GameEngine.cursorActor.posX = this.posX;
					GameEngine.cursorActor.posY = this.posY;
					GameEngine.cursorActor.setState(15);
				} else {
					// Covers the gap in three ticks: a 30-pixel gap gives 30 * 256 / 3 = 2560,
					// which is 10 pixels per tick.
					GameEngine.cursorActor.velX = ((this.posX - GameEngine.cursorActor.posX) << 8) / 3;
					GameEngine.cursorActor.setState(9);

				}
			}
			return;

		case 87:

			GameEngine.cursorActor.facingLeft = facingLeft;
			velX = velY = 0;

			if (resetFrameIfDone()) {
				if (GameEngine.cursorActor.attachment == null) {
					setState(52);
				} else {
					setState(50);
				}

			}
			return;

		case 88:
			if (resetFrameIfDone()) {
				posX += facingLeft ? -90 : 90;
				posY += 52;
				// Same idea over five ticks. cursorActor.attachment must be non-null here.
				velX = ((GameEngine.cursorActor.attachment.posX - posX) << 8) / 5;
				velY = -1280;
				setState(24);
				child = null;
			}
			return;

		case 98: {
			int pixX = bounds[3];
			int pixY = facingLeft ? bounds[2] : bounds[0];
			// ground below the front foot, free space at the foot and at the top
			boolean onGround = (!(GameEngine.getTile(pixY / 24, pixX / 24 + 1) < 12
					|| GameEngine.getTile(pixY / 24, pixX / 24) >= 12 || GameEngine.getTile(
					pixY / 24, bounds[1] / 24) >= 12));
			if (onGround) {
				if (facingLeft)
					posX += 5;
				else
					posX -= 5;
			}

			velX = velY = 0;
			if (resetFrameIfDone()) {
				updatePlayerControl();
			}
			return;
		}

		case 100:
			if (resetFrameIfDone()) {
				setState(101);
			}
			return;
		case 101:
			if (resetFrameIfDone()) {
				posX += facingLeft ? -73 : 73;
				setState(0);
				facingLeft = !facingLeft;
			}
			return;

		case 107: {
			if (attachment != null && attachment.kind == 17) {
				boolean attachIt = false;
				if (GameEngine.hasEnabledFlag(10)) {
					facingLeft = GameEngine.hasEnabledFlag(2);
					facingMode = facingLeft ? 2 : 1;
					attachIt = true;
				} else {
					if (GameEngine.hasActiveFlag(16388)) {
						facingMode = facingLeft ? 2 : 1;
						attachIt = true;
					} else {
						if (facingLeft) {
							if (GameEngine.hasActiveFlag(8256))
								facingLeft = !facingLeft;
						} else {
							if (GameEngine.hasActiveFlag(4112))
								facingLeft = !facingLeft;
						}
					}
				}

				if (attachIt) {
					setState(17);
					dragStartY = posY;
					if (GameEngine.findActorById(this.attachment.partnerIndex) != null) {
						targetScale = GameEngine.findActorById(this.attachment.partnerIndex).drawScale;
					} else {
						targetScale = 0;
						this.animator.scaleY = this.animator.scaleX = 100;
						drawScale = 100;
					}
				}
				return;

			}
			updateAirState();
			return;
		}

		case 112:
			accel = 0;
			velY = 0;
			accelY = 0;
			velX = 0;
			if (resetFrameIfDone()) {
				// Example: pendingBounce = -2560 shifts posY by -10 - 31 = -41.
				posY += (pendingBounce >> 8) - 31;
				velY = pendingBounce;
				velX = bounceVelX;
				setState(113);
			}
			return;

		case 118:
		case 119:
		case 120:
		case 121:
		case 122:

			if (child != null) {
				child.posY = posY - 80;
				child.posX = posX + (facingLeft ? -30 : 30);
			}
			if (GameEngine.hasEnabledFlag(4112)) {
				tiltingLeft = true;
			} else if (GameEngine.hasEnabledFlag(8256)) {
				tiltingLeft = false;
			}

			// Moves 13 per tick. Integer division truncates toward zero, so -149 / 10 is -14, and
			// reaching -15 needs -150 or less.
			if (tiltingLeft)
				tiltMeter -= 13;
			else
				tiltMeter += 13;

			// Reaching 25 in either direction (250 in total, about 20 ticks of steady input) puts
			// the player into state 26, unless crouching.
			if (tiltMeter / 10 <= -25 || tiltMeter / 10 >= 25) {
				if (!crouching) {
					GameEngine.player.velX = 0;
					GameEngine.player.velY = 0;
					GameEngine.player.setState(26);
					return;
				}
				break;
			}
			// The bands are: 15 and up to -15 gives 120, above 15 gives 122, -14 to -5 gives 119,
			// -4 to 4 gives 121, and 5 to 15 gives 118. A value of exactly 15 falls in the 118
			// band.
			if (tiltMeter / 10 <= -15) {
				setState(120);
				break;
			} else if (tiltMeter / 10 > 15) {
				setState(122);
				break;
			} else if (tiltMeter / 10 <= -5 && tiltMeter / 10 > -15) {
				setState(119);
				break;
			} else if (tiltMeter / 10 <= 5 && tiltMeter / 10 > -5) {
				setState(121);
				break;
			} else if (tiltMeter / 10 <= 15 && tiltMeter / 10 > 5) {
				setState(118);
				break;
			}

			break;

		case 123:
			velX = velY = 0;
			if (resetFrameIfDone()) {
				setState(0);
			}
			return;

		case 128:
			velY = 0;
			velX = 0;
			if (resetFrameIfDone()) {
				setState(37);
			}
			return;

		case 130: {

			velX = velY = 0;

			int leftEdgeTile = GameEngine.getTile(bounds[0] / 24, posY / 24);
			int rightEdgeTile = GameEngine.getTile(bounds[2] / 24, posY / 24);

			if (leftEdgeTile >= 12 || rightEdgeTile >= 12) {
				accel = 0;
				velY = 0;
				// Snaps down to the top of the tile row: 100 becomes 96.
				posY -= posY % 24;
			}

			if (child != null) {
				child.posY = posY - 80;
				child.posX = posX;
			}

			if (GameEngine.hasEnabledFlag(4112)) {
				tiltingLeft = true;
			} else if (GameEngine.hasEnabledFlag(8256)) {
				tiltingLeft = false;
			}

			// Moves 8 per tick, so the threshold of 15 needs 150 in total.
			if (tiltingLeft)
				tiltMeter -= 8;
			else
				tiltMeter += 8;

			if (tiltMeter / 10 <= -15 || tiltMeter / 10 >= 15) {
				GameEngine.player.velX = 0;
				GameEngine.player.velY = 0;
				GameEngine.player.setState(131);
				waitTimer = -8;
				child = null;
				GameEngine.startShake(0, true);
				return;
			}
			// waitTimer counts down the time left. When it runs out, the hold ends and the actor
			// goes back to state 0.
			if (--waitTimer > 0)
				return;
			child = null;
			GameEngine.startShake(0, true);
			setState(0);

			return;
		}

		case 155:

			// This is true whenever floorTile >= 12 or underFloorTile >= 12. There is no break, so
			// case 155 falls through into 156.
			if ((floorTile >= 12 && wallTile >= 12 && wallTile != 23) || floorTile >= 12 || underFloorTile >= 12) {
				accel = 0;
				velY = 0;
			}
		case 156:
			if (resetFrameIfDone()) {
				updatePlayerControl();
			}
			return;
		case 158:
		case 159:
			updatePlayerControl();
			return;

		case 163:
		case 182:
			velX = velY = 0;
			return;

		case 164:
		case 165: {
			velY = 0;

			// 1536 >> 8 is 6 pixels per tick up or down.
			if (GameEngine.hasActiveFlag(16388))
				velY = -1536;
			else if (GameEngine.hasActiveFlag(33024))
				velY = 1536;

			// attachment is dereferenced without a check, so it must be set while in 164 or 165.
			int offsetX = (attachment.bounds[0] + attachment.bounds[2]) / 2;
			int padding;
			switch (attachment.kind) {
			case 68:
				padding = 8;
				break;
			case 79:
				padding = 0;
				break;
			default:
				padding = 8;
				break;
			}
			if (GameEngine.hasEnabledFlag(4112)) {
				facingLeft = false;
				GameEngine.player.posX = offsetX - padding;
			} else if (GameEngine.hasEnabledFlag(8256)) {
				facingLeft = true;
				GameEngine.player.posX = offsetX + padding;

			}

			if (attachment.kind == 68) {
				if (velY < 0 && (bounds[1] < attachment.bounds[1] + 30)) {
					velY = 0;
				} else if (velY > 0 && (bounds[1] + (velY >> 8) > attachment.bounds[3])) {
					// leaves the line by going down
					updatePlayerControl();
					GameEngine.player.setAttachment(null);
					return;
				}
			} else if (attachment.kind == 79) {
				if (velY < 0 && (bounds[1] < attachment.bounds[1] + 20)) {
					velY = 0;
					setState(186);

					int tileIdx = GameEngine.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24);
					if (tileIdx == 3) {
						facingLeft = true;
						return;
					} else if (tileIdx == 5) {
						facingLeft = false;
					}
					return;
				} else if (velY > 0 && (bounds[1] + (velY >> 8) > attachment.bounds[3])) {
					updatePlayerControl();
					GameEngine.player.setAttachment(null);
					return;
				}
			} else {
				// find the last element of the linked chain
				Actor node = this.attachment;
				Actor last = null;
				// last stays null unless the attachment has at least one linked element, so the
				// chain must have one.
				for (; node.linkedSprite != null; node = node.linkedSprite) {
					last = node.linkedSprite;
				}
				this.attachment.updateBounds();
				last.updateBounds();
				if (this.attachment.waitTimer == 2) {
					if (velY < 0 && (bounds[1] < this.attachment.bounds[3])) {
						velY = 0;

					} else if (velY > 0 && (bounds[1] + (velY >> 8) > last.bounds[3])) {
						updatePlayerControl();
						GameEngine.player.setAttachment(null);
						return;
					}
				} else if (velY < 0 && bounds[1] < last.bounds[3]) {
					velY = 0;
				} else if (velY > 0 && bounds[3] > this.attachment.bounds[3]) {
					setState(0);
					GameEngine.player.setAttachment(null);
					return;
				}

			}

			if (velY == 0) {
				setState(165);
				if (attachment.kind == 68) {
					// With no input on kind 68 the actor slides down 1.5 pixels per tick.
					velY = 384;
					if (bounds[1] + (velY >> 8) > attachment.bounds[3]) {
						// leaves the line by going down
						updatePlayerControl();
						GameEngine.player.setAttachment(null);
						return;
					}
				}
			} else
				setState(164);

			// Jump input overrides the climb result above and leaves through state 24.
			if (GameEngine.hasEnabledFlag(10)) {
				facingLeft = GameEngine.hasEnabledFlag(2);
				setState(24);
			}
			return;
		}

		case 167:

			if (GameEngine.hasActiveFlag(16388) || GameEngine.hasActiveFlag(1 << 1)
					&& (floorTile == 27 || floorTile == 26) || GameEngine.hasActiveFlag(1 << 3)
					&& (floorTile == 24 || floorTile == 25)) {
				jumpStartY = posY;
				setState(168);
			}
			// Being controlled, attached, or at a climb tile keeps the actor in place. Otherwise
			// it drops.
			if (controlled || attachedTo != null || isClimbState(floorTile))
				return;
			actionLatched = false;
			dropDown(0);
			velX = 0;
			return;

		case 168:
			if (resetFrameIfDone()) {
				setState(167);
			}
			if (floorTile >= 12 && floorTile != 24 && floorTile != 27 && floorTile != 25 && floorTile != 26) {
				this.land(false, activator);

			} else {
				if (isFlipped) {
					actionLatched = false;
					dropDown(0);
					velX = 0;
				}
			}

			return;

		case 169:
		case 170: {
			velX = velY = 0;

			if (!GameEngine.hasEnabledFlag(16388) && (!facingLeft || !GameEngine.hasEnabledFlag(16390))
					&& (facingLeft || !GameEngine.hasEnabledFlag(16396)))
				return;

			int newAnim = GameEngine.player.state == 169 ? 171 : 172;
			GameEngine.player.setState(newAnim);
			// Everything needed from attachment is read before it is cleared on the last line.
			this.attachment.waitTimer = -5;
			if (this.attachment.attachment != null) {
				alpha = targetScale = this.attachment.attachment.drawScale;
				// Reaches the partner's partner in seven ticks: a 70-pixel gap gives 2560, which
				// is 10 pixels per tick.
				velX = ((this.attachment.attachment.posX - this.attachment.posX) << 8) / 7;
				velY = ((this.attachment.attachment.posY - this.attachment.posY) << 8) / 7;
			} else {
				velX = facingLeft ? -4608 : 4608;
				velY = 0;
			}
			attachment = null;

			return;
		}

		case 173:
		case 179:
			accelY = 0;
			velX = 0;
			accel = 0;
			velY = 0;
			if (resetFrameIfDone()) {
				// bossActive is static and stays set for every Actor.
				bossActive = true;
				updatePlayerControl();
			}
			return;

		case 174: {
			if ((floorTile >= 12 && wallTile >= 12 && wallTile != 23) || floorTile >= 12 || underFloorTile >= 12) {
				accel = 0;
				velY = 0;
			}
			if (resetFrameIfDone()) {
				setState(167);
			}
		}
			return;

		case 175:
			accel = 0;
			velY = 0;
			accelY = 0;
			velX = 0;
			// The attachment is launched at frame 4. The shift and detach happen only once the
			// animation ends.
			if (animFrame == 4) {
				this.attachment.setState(5);
				this.attachment.velX = facingLeft ? -5632 : 5632;
			}
			if (resetFrameIfDone()) {
				setState(0);
				setAttachment(null);
				posX += facingLeft ? 102 : -102;
			}
			return;

		case 186: {

			int tile = GameEngine.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24);
			if (GameEngine.hasActiveFlag(10)) {
				if (GameEngine.hasActiveFlag(2))
					facingLeft = true;
				else if (GameEngine.hasActiveFlag(8))
					facingLeft = false;

				// Valid exit tiles are 4, 3 when facing left, and 5 when facing right. Any other
				// tile leaves through state 24.
				if (!(tile == 4 || tile == 3 && facingLeft || tile == 5 && !facingLeft)) {
					this.setState(24);
				} else {
					setState(187);
					posY = this.attachment.bounds[1];
					velX = facingLeft ? -3584 : 3584;
				}
				return;
			}
			if (GameEngine.hasActiveFlag(33024) && attachment.state != 0) {
				setState(164);
				velY = 1536;

			}
			return;
		}

		case 187: {

			int topTile = GameEngine.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24);
			boolean leaveTree = true;

			if (GameEngine.hasActiveFlag(10) || attackRange == 1) {
				if (topTile == 4 || topTile == 3 && facingLeft || topTile == 5 && !facingLeft) {

					leaveTree = false;

				}
			}

			// Both branches do the same thing. The first one holds only while neither wallLeft nor
			// wallRight is set.
			if (!leaveTree) {
				if (!wallLeft && !wallRight)
					return;
				dropDown(0);
				velX /= 2;
				attackRange = 0;
				jumpStartY = posY + 12;
			} else {

				dropDown(0);
				velX /= 2;
				attackRange = 0;
				jumpStartY = posY + 12;
			}

			return;
		}

		case 192:
			if (resetFrameIfDone()) {
				this.setState(193);
			}
			return;

		case 193:
			return;

		default:
			if ((action == 190 && animFrame == 4 || action == 191 && animFrame == 7) && altFrameSet == 0) {
				GameEngine.startShake(10, false);
			}

			// Short-circuit: updatePlayerControl runs only once the animation has finished.
			// dropDown runs only if it returns false.
			if (resetFrameIfDone() && !updatePlayerControl()) {
				this.dropDown(0);
			}

			if (action == 191 && allowStageClear) {
				inputDir = true;
			}
			return;
		}

		// Reached only by cases that break. Facing left subtracts seven eighths of the screen
		// width, facing right one eighth.
		GameEngine.cameraVelY = facingLeft ? posX - Layout.screenWidth * 7 / 8 : posX - Layout.screenWidth / 8;
		GameEngine.viewOverrideY = posY - Layout.screenHeight / 2;
		// jumpQueued is static. Once set here it is not cleared in this method.
		if (crouching
				&& (GameEngine.hasEnabledFlag(16398) || GameEngine.hasActiveFlag(16398)))
			jumpQueued = true;
	}
    protected static int attackPhase;
    // Tiles left and right of the actor, one to four rows below its feet
    protected static int leftBelowOne;
    protected static int rightBelowOne;
    protected static int leftBelowTwo;
    protected static int rightBelowTwo;
    protected static int leftBelowThree;
    protected static int rightBelowThree;
    protected static int leftBelowFour;
    protected static int rightBelowFour;
    /**
     * Set to 20 whenever a grab starts.
     */
    public static int grabTimer;
    protected static int lastRandomAction;
    static boolean carrying = false;
    static boolean grabPrompt = false;
    /**
     * Drift total built up in handleKeyInput; this and the fields below are shared by all actors.
     */
    static int balance = 0;
    static boolean resetDrift = false;
    /**
     * Per-frame drift step, +5 or -5.
     */
    static int driftStep = 5;
    protected int headTile;
    protected int belowHeadTile;
    protected int aboveFloorTile;
    protected int floorTile;
    protected int underFloorTile;
    protected int midLeftTile;
    protected int midRightTile;
    public int delayTimer;
    protected boolean canBeHit;
    protected int counter = 0;

    protected boolean checkPathClear(boolean leftSide, int dx) {
        if (leftSide) {
            dx = 0 - dx;
            // Converts the offset into a tile column past the box edge: a right edge of 47 with dx
            // 1 gives column 48 / 24 + 1 = 3.
            dx += ((bounds[0] - 1) / 24);
        } else {
            dx += 0;
            dx += ((bounds[2] + 1) / 24);
        }
        // Scans from one row above the top tile row down to the bottom row; any tile of 19 or more
        // blocks the path.
        for (int y = bounds[1] / 24 - 1; y <= bounds[3] / 24; y++) {
            if (GameEngine.getTile(dx, y) < 19) {
                continue;
            }
            return false;
        }
        return true;
    }

    // Only the horizontal extents are compared.
    boolean intersects(int[] boxA, int[] boxB) {
        // Missing boxes never intersect, and an array too short for the indices lands in the catch
        // and returns false.
        if (boxA == null || boxB == null) {
            return false;
        }
        try {
            if (kind == 29) {
                // Boxes that only touch, with one's left edge equal to the other's right edge,
                // count as overlapping.
                if (boxA[0] > boxB[2]) {
                    return false;
                }
                if (boxA[2] < boxB[0]) {
                    return false;
                }
            } else {
                if (boxA[0] > boxB[2]) {
                    return false;
                }
                if (boxA[2] < boxB[0]) {
                    return false;
                }
            }
        } catch (final Exception e) {
            return false;
        }
        return true;
    }

    protected boolean updateAttack(int damageAmount, Creature attacker) {
        if (isPlayerStriking() || kind == 38 || (kind == 34 && state == 34)) {
            if (health > 0 || delayTimer > 0) {
                // A player frame box with equal left and right edges has no width and never counts
                // as a hit.
                if (GameEngine.player.frameBoxes[0] == GameEngine.player.frameBoxes[2]) {
                    return false;
                }
                if (rectsOverlap(bounds, GameEngine.player.frameBoxes)) {
                    // Several branches add the damage back to cancel the hit. Only a net loss
                    // against this value runs the clean-up block at the end.
                    final int oldHealth = health;
                    if (health > 0) {
                        health -= damageAmount;
                    }
                    // With delayTimer running the damage still applies, but the method returns
                    // here and skips the clean-up block.
                    if (delayTimer > 0) {
                        if (kind == 27) {
                            setState(controlMode == 1 ? 33 : 7);
                        } else if (kind == 34) {
                            setState(5);
                        }
                        return true;
                    }
                    if (kind == 27) {
                        // A killing blow gives state 75 only while the player is not in 179 and
                        // the tile two columns ahead, one row down, is below 12.
                        if (health <= 0
                                && GameEngine.player.state != 179
                                && GameEngine.getTile(
                                                posX / 24 + (facingLeft ? -2 : 2),
                                                posY / 24 + 1)
                                        < 12) {
                            setState(75);
                            GameEngine.player.setState(190);
                        } else if (state != 56 && state != 57) {
                            if (state != 33 && state != 7) {
                                if (state != 25 && state != 51 || animFrame >= 6) {
                                    // With controlMode 1, if the player faces the same way, the
                                    // hit is refunded and counted in attackCount instead.
                                    if (controlMode == 1
                                            && GameEngine.player.facingLeft == facingLeft
                                            && (state != 51 || animFrame < 6)) {
                                        health += damageAmount;
                                        setState(54);
                                        attackCount++;
                                        GameEngine.player.setState(98);
                                        GameEngine.playSound(35);
                                    } else if (health <= 0
                                            && GameEngine.player.state != 177
                                            && Math.abs(posY - GameEngine.player.posY) <= 5) {
                                        health += damageAmount;
                                        setState(17);
                                        updateBounds();
                                        GameEngine.player.setState(125);
                                        GameEngine.player.updateBounds();
                                        opponent = attacker;
                                        if (GameEngine.player.facingLeft) {
                                            // Puts the player's box flush against this actor's
                                            // box: with actor right edge 200, player posX 150 and
                                            // left edge 140, posX becomes 210 and the left edge
                                            // lands on 200.
                                            GameEngine.player.posX =
                                                    bounds[2] + (GameEngine.player.posX - GameEngine.player.bounds[0]);
                                        } else {
                                            GameEngine.player.posX =
                                                    bounds[0] - (GameEngine.player.bounds[2] - GameEngine.player.posX);
                                        }
                                        grabTimer = 20;
                                        GameEngine.playSound(19);
                                    } else {
                                        if (state == 25 || state == 51) {
                                            // Hits taken during states 25 and 51 set pathX, and
                                            // pathX must fall to 0 or below before the controlMode
                                            // 1 refund further down can happen.
                                            pathX = 36;
                                        }
                                        setState(controlMode == 1 ? 33 : 7);
                                        GameEngine.playTrack(24, 1, false);
                                    }
                                } else {
                                    health += damageAmount;
                                }
                            } else if (pathX <= 0 && controlMode == 1) {
                                health += damageAmount;
                                setState(54);
                                attackCount++;
                                GameEngine.player.setState(98);
                                GameEngine.playSound(35);
                            } else if (health <= 0
                                    && GameEngine.player.state != 177
                                    && Math.abs(posY - GameEngine.player.posY) <= 5) {
                                health += damageAmount;
                                setState(17);
                                updateBounds();
                                GameEngine.player.setState(125);
                                GameEngine.player.updateBounds();
                                opponent = attacker;
                                if (GameEngine.player.facingLeft) {
                                    GameEngine.player.posX =
                                            bounds[2] + (GameEngine.player.posX - GameEngine.player.bounds[0]);
                                } else {
                                    GameEngine.player.posX =
                                            bounds[0] - (GameEngine.player.bounds[2] - GameEngine.player.posX);
                                }
                                grabTimer = 20;
                                GameEngine.playSound(19);
                            } else {
                                animFrame = 0;
                                altFrameSet = 0;
                                animTimer = 0;
                                GameEngine.playTrack(24, 1, false);
                            }
                        } else if (health <= 0
                                && GameEngine.player.state != 177
                                && Math.abs(posY - GameEngine.player.posY) <= 5) {
                            health += damageAmount;
                            setState(17);
                            updateBounds();
                            GameEngine.player.setState(125);
                            GameEngine.player.updateBounds();
                            opponent = attacker;
                            if (GameEngine.player.facingLeft) {
                                GameEngine.player.posX =
                                        bounds[2] + (GameEngine.player.posX - GameEngine.player.bounds[0]);
                            } else {
                                GameEngine.player.posX =
                                        bounds[0] - (GameEngine.player.bounds[2] - GameEngine.player.posX);
                            }
                            grabTimer = 20;
                            GameEngine.playSound(19);
                        } else {
                            setState(controlMode == 1 ? 33 : 7);
                            GameEngine.playTrack(24, 1, false);
                        }
                    } else if (kind == 34) {
                        if (state == 9) {
                            if (controlMode == 1) {
                                setState(5);
                                GameEngine.playTrack(24, 1, false);
                                aiState[4] = 1;
                            } else {
                                health += damageAmount;
                                GameEngine.player.setState(125);
                                setState(14);
                                grabTimer = 20;
                                GameEngine.playSound(19);
                            }
                        } else if (state == 10) {
                            setState(5);
                            GameEngine.playTrack(24, 1, false);
                            aiState[4] = 1;
                        } else if (state != 18 && state != 0 && state != 2 && state != 30 && state != 20 && state != 19 && state != 35) {
                            if (state == 34) {
                                GameEngine.playTrack(24, 1, false);
                            } else {
                                health += damageAmount;
                            }
                        } else {
                            attackRange = 100;
                            targetScale = 100;
                            setState(5);
                            GameEngine.playTrack(24, 1, false);
                            waitTimer = 15;
                            aiState[4] = 1;
                        }
                        if (health <= 0) {
                            // A kind-34 kill also clears engine.ammo.
                            GameEngine.ammo = 0;
                            if (shouldRetreat()) {
                                spawnEffect();
                            }
                        }
                    } else if (kind == 53) {
                        // Kind 53 refunds one random hit, only once, because attackCount is set to
                        // 1.
                        if (GameEngine.randomRange(0, 4) <= 0
                                && state != 9
                                && attackCount == 0) {
                            health += damageAmount;
                            setState(18);
                            attackCount = 1;
                        } else {
                            if (health > 0) {
                                setState(11);
                            } else if (health <= 0
                                    && GameEngine.player.state != 179
                                    && GameEngine.getTile(
                                                    posX / 24 + (facingLeft ? -2 : 2), posY / 24 + 1)
                                            < 12) {
                                setState(26);
                                posX =
                                        GameEngine.player.posX
                                                + (GameEngine.player.facingLeft ? -55 : 55);
                                GameEngine.player.setState(190);
                            } else if (GameEngine.blinkCounter % 2 != 0
                                    && GameEngine.getTile(
                                                    posX / 24 + (facingLeft ? 4 : -4), posY / 24 + 1)
                                            >= 12) {
                                setState(27);
                                posX = GameEngine.player.posX;
                                posY = GameEngine.player.posY;
                                GameEngine.player.setState(191);
                            } else {
                                setState(12);
                            }
                            GameEngine.playTrack(23, 1, false);
                        }
                    } else if (kind == 38) {
                        // Kind 38 ignores hits in states 16 and 6: the damage is refunded and the
                        // hit is reported as missed.
                        if (state == 16) {
                            health += damageAmount;
                            return false;
                        }
                        if (state == 6) {
                            health += damageAmount;
                            return false;
                        }
                        if (state == 7) {
                            animFrame = 0;
                            altFrameSet = 0;
                            animTimer = 0;
                        } else {
                            setState(7);
                        }
                    }
                    if (oldHealth > health) {
                        child = null;
                        // attackCount starts over once it passes the difficulty value.
                        if (kind == 27 && attackCount > difficulty) {
                            attackCount = 0;
                        }
                        if (health <= 0) {
                            // A killed actor loses the damage a second time, ending at least
                            // damageAmount below zero.
                            health -= damageAmount;
                            GameEngine.incrementCounter(0);
                        }
                        if (kind == 27 || kind == 53 || kind == 34) {
                            spawnSplash();
                        }
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    protected void pickRandomAction() {
        int action = GameEngine.randomRange(160, 163);
        // The new pick is never the same as the previous one.
        while (action == lastRandomAction) {
            action = GameEngine.randomRange(160, 163);
        }
        lastRandomAction = action;
        setState(lastRandomAction);
    }

    protected boolean updateSpeed() {
        // velY starts at 0 each call, so flat ground and every early return leave no vertical
        // speed.
        velY = 0;
        if (!controlled && attachedTo == null) {
            dropDown(0);
            actionLatched = false;
            actionReady = false;
            return false;
        }
        // A solid tile (10 or more) at the head column stops the move with state 13.
        if (GameEngine.getTile(posX / 24, bounds[1] / 24) >= 10) {
            setState(13);
            return false;
        }
        // While airTimer runs, speed and state are left as they are.
        if (airTimer > 0) {
            return true;
        }
        if (floorTile > 18
                && floorTile <= 23
                && ((facingLeft && tileLeft == 8)
                        || (!facingLeft && tileRight == 8))) {
            setState(0);
            velX = 0;
        } else if (floorTile > 18
                && floorTile <= 23
                && ((facingLeft && aheadTileLeft < 12 && !wallLeft)
                        || (!facingLeft && aheadTileRight < 12 && !wallRight))
                && attachedTo == null) {
            // Floor tiles 19 to 23 with an open tile ahead and the matching side flag unset start
            // state 4 at a fixed speed of 2816.
            setState(4);
            velX = facingLeft ? -2816 : 2816;
        } else if (state != 14 && state != 15) {
            if (state != 2) {
                attackPhase = 0;
            }
            setState(2);
            // Floor tiles 24 to 27 give 2048 or 4608, depending on facing; other floors give 4096,
            // or 2560 when the side tile is 18 to 23.
            if (floorTile == 25 || floorTile == 24 || floorTile == 26
                    || floorTile == 27) {
                if (facingLeft) {
                    if (floorTile == 25 || floorTile == 24) {
                        velX = -2048;
                    } else {
                        velX = -4608;
                    }
                } else if (floorTile == 26 || floorTile == 27) {
                    velX = 2048;
                } else {
                    velX = 4608;
                }
            } else {
                if (facingLeft) {
                    velX = tileLeft >= 18 && tileLeft <= 23 ? -2560
                            : -4096;
                } else {
                    velX = tileRight >= 18 && tileRight <= 23 ? 2560
                            : 4096;
                }
            }
        }
        // Vertical speed follows the slope: tiles 14, 15, 24 and 25 take half of velX, 12 and 13
        // all of it, 28 to 33 a third (4096 gives 1365).
        if (floorTile == 14 || floorTile == 15
                || floorTile == 24 || floorTile == 25) {
            velY = velX >> 1;
        } else {
            if (floorTile == 17 || floorTile == 16
                    || floorTile == 27 || floorTile == 26) {
                velY = -velX >> 1;
            } else {
                if (floorTile == 12) {
                    velY = velX;
                } else {
                    if (floorTile == 13) {
                        velY = -velX;
                    } else {
                        if (floorTile == 28 || floorTile == 29
                                || floorTile == 30) {
                            velY = velX / 3;
                        } else if (floorTile == 33
                                || floorTile == 32
                                || floorTile == 31) {
                            velY = -velX / 3;
                        }
                    }
                }
            }
        }
        // Only downward speed is kept; upward results are cleared to 0.
        if (velY < 0) {
            velY = 0;
        }
        return true;
    }

    protected void tryGrabTarget() {
        carrying = false;
        if (state == 155 || state == 156 || state == 174 || bossActive
                || opponent == null || (opponent.kind != 27 && opponent.kind != 53)
                || opponent.health <= 0) {
            return;
        }
        updateBounds();
        int midX = (bounds[0] + bounds[2]) / 2;
        int bottom = bounds[3];
        opponent.updatePlayerDistance();
        if (opponent.posX < midX + 32 && opponent.posX > midX - 32 && bottom > opponent.posY - 55) {
            // The carry only starts while falling, and then places this actor 20 pixels above the
            // opponent with no horizontal speed.
            if (velY > 0 && isDirectionKey(GameEngine.player.state)
                    && !isJumpKey(GameEngine.player.state)) {
                accelY = 0;
                velX = 0;
                posX = opponent.posX;
                posY = opponent.posY - 20;
                carrying = true;
            }
        }
    }

    protected void checkPickup() {
        grabPrompt = false;
        if (state == 155 || state == 156 || state == 174 || opponent == null
                || (opponent.kind != 27 && opponent.kind != 53)
                || opponent.health <= 0) {
            return;
        }
        opponent.updatePlayerDistance();
        // The prompt also needs actionReady, which handleKeyInput sets and updateSpeed clears when
        // there is no support.
        if (opponent.distance < 45 && opponent.isPlayerAheadOfMe()
                && !opponent.isPlayerAheadOfFacing()
                && GameEngine.hasEnabledFlag(65568) && actionReady) {
            grabPrompt = true;
        }
    }

    protected boolean handleKeyInput() {
        actionLatched = false;
        actionReady = true;
        inputDir = true;
        if (inputDir != allowStageClear) {
            balance = 0;
            resetDrift = true;
        }
        if (GameEngine.hasActiveFlag(4112)) {
            velX = -768;
            setState(158);
            facingLeft = true;
            // Each fresh press draws a drift of +5 or -5 that builds up every frame the key stays
            // held; 50 held frames reach the limit.
            if (resetDrift) {
                driftStep = GameEngine.randomRange(0, 2) > 0 ? 5 : -5;
                resetDrift = false;
            }
            balance += driftStep;
        } else if (GameEngine.hasActiveFlag(8256)) {
            velX = 768;
            setState(158);
            facingLeft = false;
            if (resetDrift) {
                driftStep = GameEngine.randomRange(0, 2) > 0 ? 5 : -5;
                resetDrift = false;
            }
            balance += driftStep;
        } else {
            setState(159);
            velX = 0;
            // With no direction held, balance eases 5 per call toward zero and snaps to 0 inside
            // plus or minus 5.
            if (balance > 5) {
                balance -= 5;
            } else if (balance < -5) {
                balance += 5;
            } else {
                balance = 0;
            }
            resetDrift = true;
        }
        // Integer division makes the limit plus or minus 250: -259 / 10 = -25 triggers, -249 / 10
        // = -24 does not.
        if (balance / 10 <= -25 || balance / 10 >= 25) {
            GameEngine.player.velX = 0;
            GameEngine.player.velY = 0;
            // Past the limit the player loses all speed and drops one tile into state 26.
            GameEngine.player.posY += 24;
            GameEngine.player.setState(26);
        }
        return true;
    }

    protected boolean isOnSlope() {
        return (floorTile >= 12 && floorTile <= 17)
                || (floorTile >= 28 && floorTile <= 33);
    }

    protected boolean isOnSpecialTile() {
        return GameEngine.getTile(posX / 24, posY / 24) == 2;
    }

    protected int computeTileOffset() {
        // Keeps the floor tile from before this call, for the slope-change check below.
        wallTile = floorTile;
        boolean prevSlope = this == GameEngine.player ? isOnSlope() : false;
        updateBounds();
        int adjust = snapToGround();
        updateBounds();
        int edgeY = bounds[1];
        int edgeBottom = bounds[3] + 1;
        controlled = false;
        canCollect = velY != 0 || velX != 0;
        int tileX = posX / 24;
        headTile = GameEngine.getTile(tileX, edgeY / 24);
        belowHeadTile = GameEngine.getTile(tileX, edgeY / 24 + 1);
        floorTile = GameEngine.getTile(tileX, edgeBottom / 24);
        aboveFloorTile = GameEngine.getTile(tileX, edgeBottom / 24 - 1);
        underFloorTile = GameEngine.getTile(tileX, edgeBottom / 24 + 1);
        aheadTileLeft = GameEngine.getTile(tileX - 1, edgeBottom / 24);
        aheadTileRight = GameEngine.getTile(tileX + 1, edgeBottom / 24);
        midLeftTile = GameEngine.getTile(bounds[0] / 24, (bounds[1] + bounds[3]) / 2 / 24);
        midRightTile = GameEngine.getTile(bounds[2] / 24, (bounds[1] + bounds[3]) / 2 / 24);
        dangerLeftTop = GameEngine.getTile(bounds[0] / 24, bounds[1] / 24);
        dangerRightTop = GameEngine.getTile(bounds[2] / 24, bounds[1] / 24);
        dangerLeftBottom = GameEngine.getTile(bounds[0] / 24, bounds[3] / 24);
        dangerRightBottom = GameEngine.getTile(bounds[2] / 24, bounds[3] / 24);
        // Only the player gets this: if it stood on a slope and the floor tile changed, it is
        // snapped to a tile row and every probe runs again from there.
        if (this == GameEngine.player && prevSlope && floorTile != wallTile) {
            snapToTileRow();
            adjust = computeTileOffset();
        } else {
            // Kind 13 also fills the shared statics with tiles four rows deep on each side, so the
            // values belong to whichever kind-13 actor ran last.
            if (kind == 13) {
                leftBelowOne = GameEngine.getTile(tileX - 1, edgeBottom / 24 + 1);
                rightBelowOne = GameEngine.getTile(tileX + 1, edgeBottom / 24 + 1);
                leftBelowTwo = GameEngine.getTile(tileX - 1, edgeBottom / 24 + 2);
                rightBelowTwo = GameEngine.getTile(tileX + 1, edgeBottom / 24 + 2);
                leftBelowThree = GameEngine.getTile(tileX - 1, edgeBottom / 24 + 3);
                rightBelowThree = GameEngine.getTile(tileX + 1, edgeBottom / 24 + 3);
                leftBelowFour = GameEngine.getTile(tileX - 1, edgeBottom / 24 + 4);
                rightBelowFour = GameEngine.getTile(tileX + 1, edgeBottom / 24 + 4);
            }
            if (floorTile >= 10) {
                // Depth the feet sit inside the floor tile, in pixels: a bottom edge at pixel 50
                // gives 51 % 24 = 3. The slope branches below subtract the surface height at posX
                // from it.
                adjust = edgeBottom % 24;
                if (headTile >= 12 && belowHeadTile >= 12) {
                    canCollect = false;
                } else if (aboveFloorTile >= 10 && aboveFloorTile != 34) {
                    adjust += 24;
                    underFloorTile = floorTile;
                    floorTile = aboveFloorTile;
                    canBeHit = false;
                }
                controlled = true;
                if (floorTile >= 14 && floorTile <= 17 || floorTile >= 24 && floorTile <= 27) {
                    // Half-height slopes rise 12 pixels per tile, so step is half the column
                    // offset: posX % 24 = 10 gives 5. Tiles 15/25 add 12 for the upper half; 16/26
                    // and 17/27 run the other way.
                    int step = posX % 24 >> 1;
                    if (floorTile != 14 && floorTile != 24) {
                        if (floorTile != 15 && floorTile != 25) {
                            if (floorTile != 16 && floorTile != 26) {
                                if (floorTile == 17 || floorTile == 27) {
                                    adjust -= 12 - step;
                                }
                            } else {
                                adjust -= 12 - step + 12;
                            }
                        } else {
                            step += 12;
                            adjust -= step;
                        }
                    } else {
                        adjust -= step;
                    }
                    canBeHit = false;
                    canCollect = true;
                } else if (floorTile == 12) {
                    // Full 45-degree tile: the surface height equals the column offset.
                    adjust -= posX % 24;
                    canBeHit = false;
                    canCollect = true;
                } else if (floorTile == 13) {
                    adjust -= 24 - posX % 24;
                    canBeHit = false;
                    canCollect = true;
                } else if (floorTile >= 28 && floorTile <= 33) {
                    // Third-height slopes rise 8 pixels per tile over three tiles (28 to 30 one
                    // way, 31 to 33 the other): posX % 24 = 18 gives step 6, so tile 29 subtracts
                    // 14.
                    int step = posX % 24 / 3;
                    if (floorTile == 28) {
                        adjust -= step;
                    }
                    if (floorTile == 29) {
                        step += 8;
                        adjust -= step;
                    } else if (floorTile == 30) {
                        step += 16;
                        adjust -= step;
                    } else if (floorTile == 31) {
                        adjust -= 24 - step;
                    } else if (floorTile == 32) {
                        adjust -= 16 - step;
                    } else if (floorTile == 33) {
                        adjust -= 8 - step;
                    }
                    canBeHit = false;
                    canCollect = true;
                }
            }
        }
        return adjust;
    }

    public void checkAboveTile() {
        updateBounds();
        int edgeBottom = bounds[3] + 1;
        controlled = false;
        if (GameEngine.getTile(posX / 24, edgeBottom / 24) >= 10) {
            controlled = true;
        }
    }

    protected boolean isSlipping() {
        if (isClimbState(floorTile)) {
            return false;
        }
        // Slips on floor tiles above 18 when the tile ahead is open and the side flag for that
        // direction is unset.
        if (floorTile > 18
                && ((facingLeft && aheadTileLeft < 12 && !wallLeft)
                        || (!facingLeft && aheadTileRight < 12 && !wallRight))) {
            return true;
        }
        return false;
    }

    protected boolean isBlockedSide() {
        // Movement direction wins; facing decides only when velX is 0.
        if (velX < 0) {
            return wallLeft;
        }
        if (velX > 0) {
            return wallRight;
        }
        if (facingLeft) {
            return wallLeft;
        }
        return wallRight;
    }

    public boolean isAttackable() {
        switch (kind) {
            case 0:
                switch (state) {
                    case 7:
                    case 9:
                    case 10:
                    case 12:
                    case 18:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 39:
                    case 54:
                    case 113:
                    case 142:
                    case 168:
                    case 171:
                    case 172:
                        return true;
                    default:
                        return false;
                }
            case 13:
                switch (state) {
                    case 8:
                    case 23:
                    case 24:
                    case 25:
                        return true;
                    default:
                        return false;
                }
        }
        return false;
    }

    int snapToGround() {
        int result = 0;
        // Only kind 0 in a direction state gets corrected here. A return of 99 means the head was
        // in a solid tile or within 12 px under one, and in the latter case was raised to meet it.
        if (kind == 0 && isDirectionKey(state)) {
            if (velY <= 0
                    && (GameEngine.getTile(posX / 24, bounds[1] / 24) >= 12
                            || GameEngine.getTile(posX / 24, (bounds[1] - 12) / 24) >= 12)) {
                alignToFloor();
                result = 99;
            }
            int leftBottomTile =
                    GameEngine.getTile(bounds[0] / 24, bounds[3] / 24);
            int rightBottomTile =
                    GameEngine.getTile(bounds[2] / 24, bounds[3] / 24);
            int leftTopTile = GameEngine.getTile(bounds[0] / 24, bounds[1] / 24);
            int rightTopTile = GameEngine.getTile(bounds[2] / 24, bounds[1] / 24);
            // A blocking tile (18 to 23, or 8) on the left edge with the right edge free, while
            // not moving right, pushes the actor right; the next check mirrors it.
            if (velX <= 0
                    && (((leftBottomTile >= 18 && leftBottomTile <= 23)
                                    || leftBottomTile == 8)
                            && rightBottomTile < 12
                            || ((leftTopTile >= 18 && leftTopTile <= 23)
                                            || leftTopTile == 8)
                                    && rightTopTile < 12)) {
                alignRight();
            } else {
                if (velX >= 0
                        && (((rightBottomTile >= 18 && rightBottomTile <= 23)
                                        || rightBottomTile == 8)
                                && leftBottomTile < 12
                                || ((rightTopTile >= 18 && rightTopTile <= 23)
                                                || rightTopTile == 8)
                                        && leftTopTile < 12)) {
                    alignLeft();
                }
            }
        }
        return result;
    }

    void alignRight() {
        isFlipped = true;
        // Worked example: posX 100 and left edge 90 give cells 0 and a shift of 24 - 18 = 6, so
        // posX becomes 106 and the left edge 96, a tile boundary.
        int cells = (this.posX - bounds[0]) / 24;
        int posX = this.posX;
        // push the left edge out to the next tile boundary
        this.posX = cells * 24 + (24 - bounds[0] % 24) + posX;
        fixedX = this.posX << 8;
    }

    void alignLeft() {
        isFlipped = true;
        // Worked example: posX 100 and right edge 110 give cells 0 and a shift of 14 + 1 = 15, so
        // posX becomes 85 and the right edge 95, the last pixel of its tile.
        int cells = (bounds[2] - posX) / 24;
        // pull the right edge back to the previous tile boundary
        posX -= cells * 24 + (bounds[2] % 24 + 1);
        fixedX = posX << 8;
    }

    void alignToFloor() {
        // The top edge keeps its offset from posY while posY moves up one pixel at a time, until
        // the tile at the top edge is 12 or more: the head meets the underside of the tile above.
        int dy = posY - bounds[1];
        while (GameEngine.getTile(posX / 24, (posY - dy) / 24) < 12) {
            posY--;
        }
        fixedY = posY << 8;
    }

    void snapToTileRow() {
        // Rounds to the nearest tile row and sets posY to that row's last pixel: 37 gives 47 and
        // 30 gives 23.
        posY = ((posY + 12) / 24) * 24 - 1;
        fixedY = posY << 8;
    }

    protected boolean isIdleState() {
        // A running delayTimer always means not idle. Kinds without a case fall back to flag bit
        // 0x20.
        if (delayTimer > 0) {
            return false;
        }
        if (kind == 27) {
            if (initialSpeed == 1) {
                return health <= 0;
            }
            return state == 19 || state == 45;
        }
        if (kind == 34) {
            return health <= 0 && controlMode != 1 || state == 7;
        }
        if (kind == 61) {
            return state == 21;
        }
        if (kind == 72) {
            return state == 12;
        }
        if (kind == 53) {
            return health <= 0 && state == 15;
        }
        if (kind == 38) {
            return health <= 0 && state == 20;
        }
        if (kind == 42) {
            return state == 6;
        }
        if (kind == 57) {
            return state == 7;
        }
        return (flags & 0x20) != 0;
    }

    public void releaseMover() {
        if (child != null) {
            child.clearResources();
            child = null;
        }
    }

    boolean shouldRetreat() {
        if (GameEngine.gameMode == 2) {
            return kind == 34;
        } else {
            // Outside game mode 2: with maxHealth 100 and one active sprite, this is health + 25
            // <= 75, so health at most 50.
            return activeSprites < 3
                    && GameEngine.player.health
                                    + activeSprites
                                            * GameEngine.maxHealth
                                            / 4
                            <= GameEngine.maxHealth * 3 / 4;
        }
    }

    void clearResources() {
        // After this, bounds is null, so methods that index bounds must not run for this actor.
        bounds = null;
        frameBoxes = null;
        altBounds = null;
        child = null;
        aiState = null;
    }

    boolean resetFrameIfDone() {
        if (airborne) {
            animFrame = animator.getFrameExtra(state) - 1;
        }
        return airborne;
    }

    void updateFrameTimer() {
        // A negative altFrameSet, flag 0x40 or a missing animator freezes the animation.
        if ((flags & 0x40) != 0 || animator == null || altFrameSet < 0) {
            return;
        }
        final int delay = animator.getAlphaAt(state, animFrame);
        // A frame delay of 0 holds the current frame for good. Otherwise altFrameSet counts calls
        // in the frame, and a delay of 3 advances every third call.
        if (delay != 0) {
            altFrameSet++;
            animTimer++;
            if (delay <= altFrameSet) {
                altFrameSet = 0;
                animFrame++;
                if (animFrame >= animator.getFrameExtra(state)) {
                    animFrame = 0;
                    resetTimer();
                    // airborne marks that the cycle wrapped; resetFrameIfDone then pins animFrame
                    // to the last frame.
                    airborne = true;
                }
            }
        }
    }

    public boolean canAttackPlayer() {
        if ((kind == 27 || kind == 34) && engaged && health > 0) {
            if (kind == 27) {
                if (GameEngine.approxDistance(
                                posX - GameEngine.player.posX, posY - GameEngine.player.posY)
                                < 100
                        && (state == 56
                                || state == 57
                                || state == 33
                                || state == 7
                                || state == 26
                                || state == 0)) {
                    return true;
                }
            } else if (kind == 34) {
                if (GameEngine.approxDistance(
                                posX - GameEngine.player.posX, posY - GameEngine.player.posY)
                                < 100
                        && (state == 9 || state == 10 || state == 18 || state == 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void resetTimer() {
        counter = 0;
    }

    public void fallToGround() {
        // Level type 4 skips this. Elsewhere the actor drops 24 pixels at a time until a physics
        // probe reports support, then snaps to that row.
        if (GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
            return;
        }
        while (true) {
            velY = 1;
            updatePhysics(true);
            velY = 0;
            if (controlled) {
                break;
            }
            posY += 24;
        }
        snapToTileRow();
    }

    public static boolean useCursorActor;
    static final int[] actionCodes;
    static int throwEndX = 0;
    static int throwEndY = 0;
    static int[] targetBounds = null;
    static boolean actionsFrozen = false;
    int maxGap;
    int attackReach;
    protected int roomLeft = 2048;
    protected int roomRight = 2048;
    protected int rangeScale = 10;

    public int[] updateBounds() {
        int[] rect;
        // Kinds 10, 15 and 32, kind 4 outside states 20 and 21, and kind 2 outside states 8 and 16
        // get the stored bounds back untouched. That array may still be null.
        if (kind != 10 && (kind != 4 || state == 20 || state == 21) && (kind != 2 || state == 8 || state == 16) && kind != 32 && kind != 15) {
            if (kind == 7) {
                // For kind 7 in control mode 1, a new world-space rect is returned and bounds
                // stays relative. In other modes the stored array is returned as it is.
                rect = controlMode == 1 && bounds != null ? new int[]{bounds[0] + posX, bounds[1] + posY, bounds[2] + posX, bounds[3] + posY} : bounds;
            }
            else {
                boundsDirty = false;
                if (bounds == null) {
                    bounds = new int[4];
                    frameBoxes = new int[4];
                    altBounds = new int[4];
                }
                if (animator != null) {
                    if (altFrameSet >= 0) {
                        animator.computeTransform(bounds, state, animFrame, 0, flags, 0, 0);
                    }
                    else if (state >= 0) {
                        animator.frameRect(bounds, state, flags);
                    }
                    else if (animFrame >= 0) {
                        animator.computeBounds(bounds, animFrame, 0, flags, 0, 0);
                    }
                    if (altFrameSet >= 0) {
                        animator.computeTransform(frameBoxes, state, animFrame, 1, flags, 0, 0);
                    }
                    else {
                        animator.computeBounds(frameBoxes, state, 1, flags, 0, 0);
                    }
                    if (kind == 6) {
                        // Kinds 6 and 14 get a fixed area box around the origin. With the default
                        // rangeScale of 10 it spans -120 to 120 across and 0 to 120 down.
                        altBounds[0] = -rangeScale * 12;
                        altBounds[1] = 0;
                        altBounds[2] = rangeScale * 12;
                        altBounds[3] = rangeScale * 12;
                    }
                    else if (kind == 14) {
                        altBounds[0] = -rangeScale * 12;
                        altBounds[1] = 0;
                        altBounds[2] = rangeScale * 12;
                        altBounds[3] = rangeScale * 12;
                    }
                    else if (kind == 18 && animIndex != -1 && state != 11 && state != 10) {
                        if (state != 0 && state != 1) {
                            frameBoxes[0] = bounds[0];
                            // frameBoxes is built from the original bounds[3] before bounds[3] is
                            // tripled below. Swapping the order would put the strip at nine times
                            // the offset. With bounds[3] = 20 the strip runs from 60 to 70 and the
                            // new bottom is 60.
                            frameBoxes[1] = bounds[3] * 3;
                            frameBoxes[2] = bounds[2];
                            frameBoxes[3] = frameBoxes[1] + 10;
                            bounds[3] = bounds[3] * 3;
                        }
                        else {
                            frameBoxes[0] = bounds[0];
                            // In states 0 and 1 the strip sits 60 lower and the bottom 65 lower.
                            // With bounds[3] = 20 the strip is 120 to 130 and the bottom is 125.
                            frameBoxes[1] = bounds[3] * 3 + 60;
                            frameBoxes[2] = bounds[2];
                            frameBoxes[3] = frameBoxes[1] + 10;
                            bounds[3] = bounds[3] * 3 + 65;
                        }
                        altBounds[0] = bounds[0];
                        altBounds[1] = bounds[1];
                        altBounds[2] = bounds[2];
                        altBounds[3] = bounds[3];
                    }
                    else if (altFrameSet >= 0) {
                        for (int i = 0; i < 4; i++) {
                            altBounds[i] = bounds[i];
                        }
                        // An all-zero rect means the frame has no box. A 60 by 100 box from
                        // -30,-80 to 30,20 is used instead, so area tests still have size.
                        if (altBounds[0] == 0 && altBounds[1] == 0 && altBounds[2] == 0 && altBounds[3] == 0) {
                            altBounds[0] = -30;
                            altBounds[1] = -80;
                            altBounds[2] = 30;
                            altBounds[3] = 20;
                        }
                    }
                    else {
                        for (int i = 0; i < 4; i++) {
                            altBounds[i] = bounds[i];
                        }
                        if (altBounds[0] == 0 && altBounds[1] == 0 && altBounds[2] == 0 && altBounds[3] == 0) {
                            altBounds[0] = -30;
                            altBounds[1] = -80;
                            altBounds[2] = 30;
                            altBounds[3] = 20;
                        }
                    }
                }
                // All three rects are built relative to the actor's origin and only become world
                // coordinates here. hasFloorNearby and the tile probes divide these values by the
                // 24-pixel tile size, so they rely on this shift.
                bounds[0] += posX;
                bounds[1] += posY;
                bounds[2] += posX;
                bounds[3] += posY;
                frameBoxes[0] += posX;
                frameBoxes[1] += posY;
                frameBoxes[2] += posX;
                frameBoxes[3] += posY;
                altBounds[0] += posX;
                altBounds[1] += posY;
                altBounds[2] += posX;
                altBounds[3] += posY;
                rect = bounds;
            }
        }
        else {
            rect = bounds;
        }
        return rect;
    }

    protected void checkActionKeys() {
        // Transitions from actionCodes are only tried when no state is pending.
        if (pendingState != -1 || !tryTransition(actionCodes)) {
            return;
        }
    }

    /**
     * This probes the tile row 12 pixels above the top of bounds, nearest columns first. For
     * example, x = 100 tests columns 4, 3, 5, 2 and 6. It needs bounds in world coordinates from
     * updateBounds.
     */
    protected boolean hasFloorNearby() {
        int tx = posX / 24;
        int ty = (bounds[1] - 12) / 24;
        int left = tx - 1;
        int right = tx + 1;
        if (tryMoveToTile(tx, ty)) {
            return true;
        }
        if (tryMoveToTile(left, ty)) {
            return true;
        }
        if (tryMoveToTile(right, ty)) {
            return true;
        }
        if (tryMoveToTile(left - 1, ty)) {
            return true;
        }
        if (tryMoveToTile(right + 1, ty)) {
            return true;
        }
        return false;
    }

    protected boolean tryLedgeGrab() {
        if (velX > 0 && tileRight == 19 && floorTile == 0) {
            facingLeft = true;
            // x snaps to a tile edge. For example, x = 100 becomes 96 for tile 19 on the right, or
            // 120 for tile 19 on the left.
            posX = (posX / 24) * 24;
        }
        else if (velX < 0 && tileLeft == 19 && floorTile == 0) {
            facingLeft = false;
            posX = (posX / 24) * 24 + 24;
        }
        else {
            if (velX != 0 || floorTile != 19 || !GameEngine.hasActiveFlag(33024)) {
                return false;
            }
            // When both sides are empty, the later test wins and facing ends up true.
            if (tileRight == 0) {
                facingLeft = false;
            }
            if (tileLeft == 0) {
                facingLeft = true;
            }
            posX = (posX / 24) * 24 + (facingLeft ? 24 : 0);
        }
        // Motion is cleared before anchoring, so no leftover speed carries into the hang.
        accelY = 0;
        velY = 0;
        velX = 0;
        anchorPosition(36, 16385);
        return true;
    }

    protected boolean tryStartWallSlide() {
        if (isDirectionKey(GameEngine.player.state) && midLeftTile == 9 && midRightTile == 9) {
            setState(138);
            return true;
        }
        return false;
    }

    protected void updateState() {
        if (state == 138) {
            // Bounds are refreshed before setState. This means y takes the bottom of the finished
            // state 138 frame.
            if (resetFrameIfDone()) {
                updateBounds();
                facingLeft = false;
                setState(137);
                posY = bounds[3];
            }
        }
        else if (state != 139 && state != 137) {
            if (state == 140 && resetFrameIfDone()) {
                setState(0);
            }
        }
        else {
            // Speed is zeroed each frame, so a climber only moves while a direction is held.
            velX = 0;
            velY = 0;
            boolean dropOff;
            if (GameEngine.hasActiveFlag(4112)) {
                facingLeft = true;
                // Sideways moves need all three tiles on that side to be under 12. If the head,
                // feet and mid tiles are all under 9, the actor is off the climbable tiles and
                // drops. Otherwise it moves 2816 (11 pixels).
                if (dangerLeftTop < 12 && dangerLeftBottom < 12 && midLeftTile < 12) {
                    if (headTile < 9 && floorTile < 9 && midLeftTile < 9) {
                        dropOff = true;
                    }
                    else {
                        velX = -2816;
                        dropOff = false;
                    }
                }
                else {
                    velX = 0;
                    dropOff = false;
                }
            }
            else if (GameEngine.hasActiveFlag(8256)) {
                facingLeft = false;
                if (dangerRightTop < 12 && dangerRightBottom < 12 && midRightTile < 12) {
                    if (headTile < 9 && floorTile < 9 && midRightTile < 9) {
                        dropOff = true;
                    }
                    else {
                        velX = 2816;
                        dropOff = false;
                    }
                }
                else {
                    velX = 0;
                    dropOff = false;
                }
            }
            else {
                dropOff = false;
            }
            if (GameEngine.hasActiveFlag(16388)) {
                // tileHead 21 ends the climb. y snaps to the top of bounds[1]'s tile row; for
                // example, 100 becomes 96.
                if (headTile == 21) {
                    setState(140);
                    posY = (bounds[1] / 24) * 24;
                    return;
                }
                if (headTile == 9) {
                    velY = -2816;
                }
            }
            else if (GameEngine.hasActiveFlag(33024)) {
                if (floorTile >= 12) {
                    velY = 0;
                    dropOff = true;
                }
                else if (midLeftTile < 9 && midRightTile < 9) {
                    dropOff = true;
                }
                else {
                    velY = 2816;
                }
            }
            // Losing tile 9 at both mid tiles always drops the actor, whatever is held.
            if ((midLeftTile < 9 && midRightTile < 9) || dropOff) {
                dropDown(0);
            }
            else if (velX == 0 && velY == 0) {
                setState(137);
            }
            else {
                setState(139);
            }
        }
    }

    protected boolean checkPlayerPickup() {
        Actor player;
        if (companionLeads) {
            player = GameEngine.cursorActor;
        }
        else {
            player = GameEngine.player;
        }
        for (int i = 0; i < GameEngine.sortedCount; i++) {
            Actor npc = GameEngine.drawList[i];
            if (npc.kind != 67) {
                continue;
            }
            // This needs a kind 67 actor with a partner id and hitCount 1. hitCount is cleared on
            // use, so one hit gives one trip.
            if (rectsOverlap(player.bounds, npc.bounds) && (player.controlled || player.attachedTo != null) && npc.partnerIndex != -1 && npc.hitCount == 1) {
                Actor partner = GameEngine.findActorById(npc.partnerIndex);
                if (partner != null && partner.kind == 67) {
                    npc.hitCount = 0;
                    npc.setState(4);
                    player.posX = partner.posX;
                    player.posY = partner.posY;
                    player.velX = 0;
                    player.velY = 0;
                    player.accelX = 0;
                    player.accelY = 0;
                    // The camera recentres so the player sits mid-screen horizontally at the new
                    // spot.
                    GameEngine.viewX = player.posX - Layout.screenWidth / 2;
                    GameEngine.cameraY = player.posY - Layout.halfHeight;
                }
                // This returns true on any qualifying overlap, even when the partner is missing or
                // not kind 67. In that case nothing moves.
                return true;
            }
        }
        return false;
    }

    protected boolean updatePlayerControl() {
        grabTarget = null;
        attackCount = 0;
        updateBounds();
        boolean holding;
        // When tile 34 is both at the feet and 3 pixels below, control goes to handleKeyInput.
        if (floorTile == 34 && GameEngine.getTile(posX / 24, (bounds[3] + 3) / 24) == 34) {
            holding = handleKeyInput();
        }
        else {
            actionLatched = true;
            actionReady = true;
            if (state == 14) {
                actionLatched = false;
                if (GameEngine.hasActiveFlag(4112)) {
                    if (facingLeft) {
                        setState(15);
                        // Holding for under 4 frames gives 2816 (11 pixels), and longer gives 3840
                        // (15). A blocked or slipping actor gets 0. Pressing away only turns the
                        // actor round.
                        velX = (!isBlockedSide() && !isSlipping() ? -(GameEngine.holdFrames < 4 ? 2816 : 3840) : 0);
                    }
                    else {
                        facingLeft = true;
                    }
                }
                else if (GameEngine.hasActiveFlag(8256)) {
                    if (!facingLeft) {
                        setState(15);
                        velX = (!isBlockedSide() && !isSlipping() ? (GameEngine.holdFrames < 4 ? 2816 : 3840) : 0);
                    }
                    else {
                        facingLeft = false;
                    }
                }
                // Up is 16388 normally and 16398 in altMode. Without it, state 14 handling ends
                // here.
                if ((!GameEngine.altMode && !GameEngine.hasActiveFlag(16388)) ||
                        (GameEngine.altMode && !GameEngine.hasActiveFlag(16398))) {
                    return controlled || attachedTo != null;
                }
            }

            if (state == 5) {
                velX = 0;
                if (resetFrameIfDone()) {
                    facingLeft = !facingLeft;
                    updateSpeed();
                }
                holding = true;
            }
            else {
                if (GameEngine.hasActiveFlag(33024)) {
                    if (velX != 0 && attachedTo == null) {
                        setState(15);
                        return true;
                    }
                }
                else {
                    if (GameEngine.hasActiveFlag(1) && (controlled || attachedTo != null)) {
                        velX = 0;
                        velY = 0;
                        setState(99);
                        return true;
                    }
                    if (GameEngine.hasActiveFlag(8256)) {
                        if (!facingLeft) {
                            return updateSpeed();
                        }
                        if (state == 2) {
                            velX = 0;
                            setState(5);
                            return true;
                        }
                        facingLeft = false;
                    }
                    else if (GameEngine.hasActiveFlag(4112)) {
                        if (facingLeft) {
                            return updateSpeed();
                        }
                        if (state == 2) {
                            velX = 0;
                            setState(5);
                            return true;
                        }
                        facingLeft = true;
                    }
                    else if ((state == 2 && attackPhase >= 8 || state == 3) && (state != 3 || !resetFrameIfDone())) {
                        setState(3);
                        velX = 0;
                        return true;
                    }
                }
                holding = updateAirState();
            }
        }
        return holding;
    }

    protected boolean updateAirState() {
        boolean holding;
        velX = 0;
        velY = 0;
        if (controlled || attachedTo != null) {
            // A tile above 12 overhead forces state 14. The actor leaves it only when the tile
            // above the top is 12 or less and up is held.
            if (headTile > 12) {
                setState(14);
            }
            if (state == 14) {
                if (GameEngine.getTile(posX / 24, bounds[1] / 24 - 1) <= 12 && ((!GameEngine.altMode && GameEngine.hasActiveFlag(16388)) || (GameEngine.altMode && GameEngine.hasActiveFlag(16398)))) {
                    setState(16);
                    GameEngine.resetInput();
                }
            }
            else if (GameEngine.hasActiveFlag(33024)) {
                setState(13);
            }
            else if (GameEngine.blinkCounter % 40 == 0) {
                pickRandomAction();
            }
            else if (!isSpecialAnim() || resetFrameIfDone()) {
                setState(0);
            }

            holding = true;
        }
        else {
            // Without control or an attachment, the actor drops, both action flags clear, and the
            // method returns false.
            dropDown(0);
            actionLatched = false;
            actionReady = false;
            holding = false;
        }
        return holding;
    }

    protected boolean isSpecialAnim() {
        return state == 160 || state == 161 || state == 162;
    }

    /**
     * This uses the first free slot, placed 35 pixels above y with a lifetime of 100. If every
     * slot is spawned, nothing happens and activeSprites is unchanged.
     */
    void spawnEffect() {
        for (int i = 0; i < effectSprites.length; i++) {
            if (effectSprites[i].isSpawned) {
                continue;
            }
            effectSprites[i].isSpawned = true;
            effectSprites[i].hasChild = false;
            effectSprites[i].posX = posX;
            effectSprites[i].posY = posY - 35;
            effectSprites[i].setState(0);
            effectSprites[i].lifeTimer = 100;
            ++activeSprites;
            break;
        }
    }

    /**
     * Distance is measured to a point 35 pixels below y, not to y itself.
     */
    boolean isPlayerClose() {
        return GameEngine.approxDistance(GameEngine.player.posX - posX, GameEngine.player.posY - (posY + 35)) < 50;
    }

    boolean isPlayerVeryNear() {
        return GameEngine.approxDistance(GameEngine.player.posX - posX, GameEngine.player.posY - (posY + 35)) < 15;
    }

    protected void faceTowardPlayer() {
        facingLeft = (companionLeads ? GameEngine.cursorActor : GameEngine.player).posX < posX;
    }

    boolean isPlayerAheadOfMe() {
        return (GameEngine.player.posX <= posX && !GameEngine.player.facingLeft) || (GameEngine.player.posX >= posX && GameEngine.player.facingLeft);

    }

    boolean isPlayerAheadOfFacing() {
        return (GameEngine.player.posX <= posX && !facingLeft) || (GameEngine.player.posX >= posX && facingLeft);
    }

    void updateHunting() {
        int offset = computeTileOffset();
        // The climb offset is applied before bounds are rebuilt, so the distance and tile checks
        // see the new y.
        if (isClimbState(floorTile)) {
            posY -= offset;
        }
        updateBounds();
        updatePlayerDistance();
        engaged = canSeeTarget(companionLeads ? GameEngine.cursorActor : GameEngine.player);
        if (engaged) {
            // Kind 72 keeps its facing in control modes 2 and 3 and in states 13 and 16 to 19.
            if (kind != 72 || (controlMode != 2 && controlMode != 3 && state != 16 && state != 18 && state != 17 && state != 19 && state != 13)) {
                faceTowardPlayer();
                // After this inversion, facing is true when the target is at or right of x.
                facingLeft = !facingLeft;
            }
            clampDistance(minGap, maxGap);
        }

        if (health <= 0) {
            child = null;
        }

        if (kind == 72) {
            // Kind 72 attacks within attackReach or anywhere from 70 to 140.
            targetInRange = engaged && (distance <= attackReach || (distance <= 140 && distance >= 70));
        }
        else {
            // Other kinds attack from 95 out to attackReach, or at 35 or closer. If attackReach
            // is under 95, only the close band applies.
            targetInRange = engaged && ((distance <= attackReach && distance >= 95) || distance <= 35);
        }

        int bottom = bounds[3];
        int retreatX;
        int advanceX;
        if (facingLeft) {
            retreatX = bounds[2];
            advanceX = bounds[0];
        }
        else {
            retreatX = bounds[0];
            advanceX = bounds[2];
        }
        this.canRetreat = GameEngine.getTile(retreatX / 24, bottom / 24 + 1) >= 12;
        // canTurn needs solid ground below the leading edge and open tiles at that edge from foot
        // to head.
        this.canTurn = GameEngine.getTile(advanceX / 24, bottom / 24 + 1) >= 12 && GameEngine.getTile(advanceX / 24, bottom / 24) < 12 && GameEngine.getTile(advanceX / 24, bounds[1] / 24) < 12;
    }

    void updatePlayerDistance() {
        Actor player = companionLeads ? GameEngine.cursorActor : GameEngine.player;
        int dx = posX - player.posX;
        // distance is the gap between the facing edges and goes negative when the boxes overlap.
        // For example, edges at 100 and 80 give 20.
        if (dx > 0) {
            distance = bounds[0] - player.bounds[2];
        }
        else if (dx < 0) {
            distance = player.bounds[0] - bounds[2];
        }
        else {
            distance = 0;
        }
    }

    protected boolean tryStartAttack() {
        boolean holding;
        // While actions are frozen, all motion is stopped and true is returned.
        if (actionsFrozen) {
            accelX = 0;
            velX = 0;
            accelY = 0;
            velY = 0;
            holding = true;
        }
        else if (GameEngine.hasEnabledFlag(1) && (state != 5 || GameEngine.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12)) {
            GameEngine.playSound(34);
            accelX = 0;
            velX = 0;
            accelY = 0;
            velY = 0;
            setState(48);
            startScreen(1);
            throwAngle = 0;
            // This reads the pair at index state - 46, with x mirrored by facing. If state is
            // already 48 here, that is the third pair, (20, -49).
            throwStartX = posX + (throwOffsets[(state - 46) << 1] * (facingLeft ? -1 : 1));
            throwStartY = posY + throwOffsets[((state - 46) << 1) + 1];
            updatePathTarget();
            holding = true;
        }
        else {
            if (state == 5) {
                if (GameEngine.hasActiveFlag(4112)) {
                    if (facingLeft) {
                        setState(54);
                        velX = (!isBlockedSide() && !isSlipping() ? -(GameEngine.holdFrames < 4 ? 2816 : 3840) : 0);
                    }
                    else {
                        facingLeft = true;
                    }
                }
                else if (GameEngine.hasActiveFlag(8256)) {
                    if (!facingLeft) {
                        setState(54);
                        velX = (!isBlockedSide() && !isSlipping() ? (GameEngine.holdFrames < 4 ? 2816 : 3840) : 0);
                    }
                    else {
                        facingLeft = false;
                    }
                }

                // State 5 without up held returns here, so the checks below are skipped.
                if (!GameEngine.hasActiveFlag(16388)) {
                    return this.controlled || attachedTo != null;
                }
            }

            if (GameEngine.hasActiveFlag(8256)) {
                if (!facingLeft) {
                    return tryStartJump();
                }
                facingLeft = false;
            }
            else if (GameEngine.hasActiveFlag(4112)) {
                if (facingLeft) {
                    return tryStartJump();
                }
                facingLeft = true;
            }
            holding = updateStandAttack();
        }
        return holding;
    }

    protected boolean updateStandAttack() {
        boolean holding;
        velX = 0;
        velY = 0;
        if (controlled || attachedTo != null) {
            if (state == 5) {
                if (GameEngine.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) > 12 || (!GameEngine.hasActiveFlag(16388))) {
                }
                else {
                    setState(55);
                    GameEngine.resetInput();
                }
            }
            else if (GameEngine.hasActiveFlag(33024)) {
                setState(31);
            }
            else {
                setState(17);
            }
            holding = true;
        }
        else {
            dropDown(0);
            holding = false;
        }

        return holding;
    }

    protected boolean tryStartJump() {
        boolean holding;
        velY = 0;
        if (!controlled) {
            checkAboveTile();
        }

        if (controlled || attachedTo != null) {
            // A tile of 10 or more at head height sends the actor to state 31 and returns false,
            // without calling dropDown.
            if (GameEngine.getTile(posX / 24, bounds[1] / 24) >= 10) {
                setState(31);
                return false;
            }

            setState(20);
            // Slope tiles 24 to 27 use their own speeds: 2048 (8 pixels) on 24 and 25, 4608 (18
            // pixels) on 26 and 27, with the sign set by facing.
            if (floorTile == 25 || floorTile == 24 || floorTile == 26 || floorTile == 27) {
                if (facingLeft) {
                    if (floorTile == 25 || floorTile == 24) {
                        velX = -2048;
                    }
                    else {
                        velX = -4608;
                    }
                }
                else if (floorTile == 26 || floorTile == 27) {
                    velX = 2048;
                }
                else {
                    velX = 4608;
                }
            }
            else if (facingLeft) {
                // A tile from 18 to 23 under the leading side cuts the jump from 4096 to 2560,
                // which is 16 to 10 pixels.
                velX = (aheadTileLeft < 18 || aheadTileLeft > 23 ? -4096 : -2560);
            }
            else {
                velX = ((aheadTileRight >= 18 && aheadTileRight <= 23) ? 2560 : 4096);
            }

            if (floorTile != 14 && floorTile != 15 && floorTile != 24 && floorTile != 25) {
                if (floorTile == 17 || floorTile == 16 || floorTile == 27 || floorTile == 26) {
                    // This parses as (-vx) >> 1. The arithmetic shift rounds toward negative
                    // infinity, so vx = 4095 gives -2048.
                    velY = -velX >> 1;
                }
                else if (floorTile == 12) {
                    velY = velX;
                }
                else if (floorTile == 13) {
                    velY = -velX;
                }
                else if (floorTile != 28 && floorTile != 29 && floorTile != 30) {
                    if (floorTile == 33 || floorTile == 32 || floorTile == 31) {
                        velY = -velX / 3;
                    }
                }
                else {
                    velY = velX / 3;
                }
            }
            else {
                velY = velX >> 1;
            }

            // Only zero or downward vertical speed survives. On tile 14, vx = -4096 gives vy =
            // -2048, which is cleared, while vx = 4096 keeps 2048.
            if (velY < 0) {
                velY = 0;
            }

            holding = true;
        }
        else {
            dropDown(0);
            holding = false;
        }

        return holding;
    }

    // Works out how far (8.8 fixed point) the actor may move in each direction before reaching a solid tile.
    protected void updateSpeedLimits() {
        // Each limit starts at 2048 (8 pixels) and is only ever lowered below.
        roomLeft = 2048;
        roomRight = 2048;
        roomUp = 2048;
        roomDown = 2048;
        sinkDepth = 0;
        int left = this.bounds[0];
        int right = this.bounds[2];
        int top = this.bounds[1];
        int bottom = this.posY;
        boolean rightOpen = true;
        boolean leftOpen = true;
        // The side scan covers every tile row from the top of bounds down to y, not down to
        // bounds[3].
        for (int tileRow = top / 24; tileRow <= bottom / 24; tileRow++) {
            if (GameEngine.getTile(left / 24 - 1, tileRow) >= 12) {
                leftOpen = false;
            }
            if (GameEngine.getTile(right / 24 + 1, tileRow) >= 12) {
                rightOpen = false;
            }
        }
        boolean headClear = GameEngine.getTile(left / 24, top / 24) < 12 && GameEngine.getTile(right / 24, top / 24) < 12;
        // Tile 8 blocks movement even though its value is under the solid threshold of 12.
        boolean canMoveLeft = leftOpen && GameEngine.getTile(left / 24 - 1, top / 24) != 8 && GameEngine.getTile(left / 24 - 1, bottom / 24) != 8;
        boolean canMoveRight = rightOpen && GameEngine.getTile(right / 24 + 1, top / 24) != 8 && GameEngine.getTile(right / 24 + 1, bottom / 24) != 8;
        boolean canMoveUp = headClear && GameEngine.getTile(left / 24, top / 24) != 8 && GameEngine.getTile(right / 24, top / 24) != 8;

        int column = this.posX / 24;
        int row = (this.bounds[3] + 1) / 24;
        boolean canFall;
        // Falling needs both rows below the row under the feet to be under 10.
        if (GameEngine.getTile(column, row + 1) < 10) {
            row += 2;
            canFall = GameEngine.getTile(column, row) < 10;
        }
        else {
            canFall = false;
        }

        if (!canMoveLeft) {
            // The left limit is how far the left edge sits into its tile. For example, left = 100
            // gives 4 pixels, or 1024.
            this.roomLeft = (left % 24) << 8;
            if (this.roomLeft > 2048) {
                this.roomLeft = 2048;
            }
        }

        if (!canMoveRight) {
            // The right limit is the room left in the edge's tile. For example, right = 100 gives
            // 19 pixels, which is capped to 2048.
            this.roomRight = (23 - right % 24) << 8;
            if (this.roomRight > 2048) {
                this.roomRight = 2048;
            }
        }

        if (!canMoveUp) {
            this.roomUp = 0;
        }

        // While the player is in state 127, upward movement is capped at 768 (3 pixels).
        if (GameEngine.player.state == 127 && this.roomUp > 768) {
            this.roomUp = 768;
        }

        if (!canFall) {
            this.roomDown = (23 - bottom % 24) << 8;
            if (this.roomDown > 2048) {
                this.roomDown = 2048;
            }
        }

        // When the actor stands on a solid tile with head room, this holds y's depth into its tile
        // plus one. For example, y = 100 gives 5 pixels, or 1280.
        if ((GameEngine.getTile(left / 24, bottom / 24 + 1) >= 12 || GameEngine.getTile(right / 24, bottom / 24 + 1) >= 12) && canMoveUp) {
            this.sinkDepth = 2048;
            if (this.sinkDepth > (bottom % 24 + 1) << 8) {
                this.sinkDepth = (bottom % 24 + 1) << 8;
            }
        }
    }

    /**
     * This keeps the bounds of the first reachable object of kind 56 or 74, or null if there is
     * none.
     */
    void findNearbyPlatform() {
        targetBounds = null;
        for (int i = 0; i < GameEngine.objectCount; i++) {
            if (GameEngine.objects[i] == null) {
                continue;

            }
            if (GameEngine.objects[i].kind != 56 && GameEngine.objects[i].kind != 74) {
                continue;

            }
            if (GameEngine.objects[i].canReach()) {
                targetBounds = GameEngine.objects[i].updateBounds();
                break;

            }
        }

    }

    // Follows the throw line from its start until it leaves the screen or meets a solid tile or platform.
    void updatePathTarget() {
        findNearbyPlatform();
        int dir = facingLeft ? -1 : 1;
        int testX = throwStartX;
        while (true) {
            int rise = (testX - throwStartX) * 2 * GameEngine.complementAngle(throwAngle) / GameEngine.lookupAngle(throwAngle) * dir;
            int halfRise;
            if (rise >= 0) {
                rise++;
                // Both branches round the half away from zero, which keeps the path symmetric for
                // both facings. A rise of 3 gives 2, and a rise of -3 gives -2.
                halfRise = rise / 2;
            }
            else {
                halfRise = (rise - 1) / 2;
            }
            int testY = throwStartY - halfRise;
            // The walk stops at the screen span, at a tile of 12 or more, or inside the reachable
            // platform. A start that is already off screen stops on the first step.
            if (testX < GameEngine.viewX || testX > GameEngine.viewX + Layout.screenWidth || GameEngine.getTile(testX / 24, testY / 24) >= 12 || (targetBounds != null && containsPointInclusive(testX, testY, targetBounds))) {
                // The end is stepped back one pixel, so it lies on the last open position.
                throwEndX = testX - dir;
                throwEndY = throwStartY - dir * ((throwEndX - throwStartX) * GameEngine.complementAngle(throwAngle) / GameEngine.lookupAngle(throwAngle));
                return;
            }
            testX += dir;
        }
    }

    int getMoveAnimIndex() {
        switch (controlMode) {
            case 0:
                switch (attackPattern) {
                    case 0:
                        return 1;
                    case 1:
                        return 0;
                    default:
                        return 1;
                }
            case 1:
                switch (attackPattern) {
                    case 0:
                        // Control mode 1 reads aiState[4], so aiState needs at least five entries
                        // in that mode. Any other mode gives 1.
                        return aiState[4] == 1 ? 3 : 1;
                    case 1:
                        return aiState[4] == 1 ? 3 : 0;
                    case 2:
                        return 1;
                    case 3:
                        return aiState[4] == 1 ? 2 : 3;
                    default:
                        return 1;
                }
            default:
                break;
        }
        return 1;
    }

    static {
        actionCodes = new int[]{90, 91, 92, 93, 177, 65568, 65568, 65568, 65568};
    }

    public int depth = 10;

    public void spawnSplash() {
        // Two sprites, in states 4 and 0, are placed at the centre of the player's frame box.
        // Nothing is spawned while companionLeads is set or the player has no frame box.
        if (!companionLeads && GameEngine.player.frameBoxes != null) {
            createSprite(75, 49, 4, 201);
            newSprite.flags |= 16;
            newSprite.posX = (GameEngine.player.frameBoxes[0] + GameEngine.player.frameBoxes[2]) / 2;
            newSprite.posY = (GameEngine.player.frameBoxes[1] + GameEngine.player.frameBoxes[3]) / 2;
            newSprite.facingLeft = GameEngine.player.posX > this.posX;
            GameEngine.recycleObject(newSprite);
            newSprite = null;
            createSprite(75, 49, 0, 201);
            newSprite.flags |= 16;
            newSprite.posX = (GameEngine.player.frameBoxes[0] + GameEngine.player.frameBoxes[2]) / 2;
            newSprite.posY = (GameEngine.player.frameBoxes[1] + GameEngine.player.frameBoxes[3]) / 2;
            newSprite.facingLeft = (companionLeads ? GameEngine.cursorActor : GameEngine.player).posX > this.posX;
            GameEngine.recycleObject(newSprite);
            newSprite = null;
        }
    }

    public void spawnFloater() {
        createSprite(75, 49, GameEngine.randomRange(0, 2) == 0 ? 2 : 3, 201);
        newSprite.flags |= 16;
        // This uses the facing copied from this actor, so the 4 px shift is applied before the
        // facing is reassigned below.
        newSprite.posX += newSprite.facingLeft ? -4 : 4;
        newSprite.posY -= 20;
        newSprite.facingLeft = (companionLeads ? GameEngine.cursorActor : GameEngine.player).posX > this.posX;
        GameEngine.recycleObject(newSprite);
        newSprite = null;
    }

    public boolean canReach() {
        boolean reachable;
        if (GameEngine.levelTypes[GameEngine.levelIndex] != 4 || this.kind == 37) {
            // Depth is the distance from the view centre, measured in half-view units
            int x = this.posX - (GameEngine.viewX + Layout.halfWidth);
            int y = this.posY - (GameEngine.cameraY + Layout.halfHeight);
            if (y < 0) {
                y = -y;
            }
            if (x < 0) {
                x = -x;
            }
            this.depth = (y / Layout.halfHeight) + (x / Layout.halfWidth);
            updateBounds();
            if (this.kind == 7) {
                // A kind 7 actor with no bounds always counts as reachable.
                reachable = this.bounds == null ? true : rectsOverlap(companionLeads ? GameEngine.cursorActor.bounds : GameEngine.player.bounds, this.bounds);
            } else {
                reachable = this.kind == 64 ? rectsOverlap(GameEngine.cameraRect, this.bounds) : rectsOverlap(GameEngine.cameraRect, this.altBounds);
            }
        } else if (this.anchorX <= (GameEngine.cameraX >> 8) - 520 || this.anchorX >= (GameEngine.cameraX >> 8) - 96) {
            reachable = false;
        } else {
            if (this.animator != null) {
                this.animator.scaleX = this.animator.scaleY = this.drawScale;
            }
            updateBounds();
            this.depth = 0;
            reachable = true;
        }
        return reachable;
    }

    protected void pushTarget(boolean cursor) {
        // frozen is cleared on every call. Only a kind 42 pusher sets it again.
        frozen = false;
        Actor target;
        if (cursor) {
            target = GameEngine.cursorActor;
        } else {
            target = GameEngine.player;
            if (target.state == 177) {
                return;
            }
        }
        if (rectsOverlap(target.bounds, this.bounds)) {
            // The target is pushed back only when it moves toward this actor or stands still. It
            // is placed 10 px beyond half this actor's width.
            if (target.posX <= this.posX && target.velX >= 0) {
                target.posX = (this.posX - 10) - ((this.bounds[2] - this.bounds[0]) / 2);
                target.accelY = 0;
                target.velX = 0;
                if (this.kind == 42) {
                    frozen = true;
                }
            } else if (target.posX > this.posX && target.velX <= 0) {
                target.posX = this.posX + 10 + ((this.bounds[2] - this.bounds[0]) / 2);
                target.accelY = 0;
                target.velX = 0;
                if (this.kind == 42) {
                    frozen = true;
                }
            }
        }
    }

    public void spawnAt(int id, int x, int y) {
        // A call does nothing while a child exists.
        if (this.child == null) {
            spawnOwned(7, 7, id, 302);
            this.child.posX = x;
            this.child.posY = y;
            this.child.facingLeft = false;
        }
    }

    // Probes the tile columns just left and right of the bounds for walls and,
    // when asked to, snaps the position back out of the wall that was hit.
    public void updatePhysics(boolean output) {
        this.canBeHit = true;
        this.isFlipped = false;
        int offset = computeTileOffset();
        int left = this.bounds[0] - 1;
        int right = this.bounds[2] + 1;
        int top = this.bounds[1];
        int bottom = this.bounds[3] - 12;
        if (this.state == 2) {
            bottom -= 12;
        }
        this.wallLeft = false;
        this.wallRight = false;
        this.headBlocked = false;
        this.tileLeft = 0;
        this.tileRight = 0;
        if (output) {
            if (this.canCollect) {
                if (this.floorTile >= 10) {
                    this.posY -= offset;
                } else if (this.headTile >= 12 && this.headTile != 23) {
                    this.headBlocked = true;
                    this.posY += 25 - (top % 24);
                }
            }
            updateBounds();
            left = this.bounds[0] - 1;
            right = this.bounds[2] + 1;
            top = this.bounds[1];
            bottom = this.bounds[3] - 12;
        }
        int topLeft = GameEngine.getTile(left / 24, (top / 24) - 1);
        int topRight = GameEngine.getTile(right / 24, (top / 24) - 1);
        for (int tileY = top / 24; tileY <= bottom / 24; tileY++) {
            int leftTile = GameEngine.getTile(left / 24, tileY);
            // Only a higher tile id replaces the one already kept, so tileLeft is the largest id
            // seen on the left.
            if (leftTile > this.tileLeft) {
                this.tileLeft = leftTile;
                // Ids 18 to 23 and 8 count as wall. The count runs from the hit row down to the
                // bottom row, inclusive. It starts one row higher when the tile above the top is
                // also wall. Example: bottom row 4 and hit row 3 give 2.
                if ((this.tileLeft >= 18 && this.tileLeft <= 23) || this.tileLeft == 8) {
                    if (topLeft < 18 || topLeft > 23) {
                        this.wallRowsLeft = (bottom / 24 - tileY) + 1;
                    } else {
                        this.wallRowsLeft = (bottom / 24 - ((top / 24) - 1)) + 1;
                    }
                    this.wallLeft = true;
                }
            }
            int rightTile = GameEngine.getTile(right / 24, tileY);
            if (rightTile > this.tileRight) {
                this.tileRight = rightTile;
                if ((this.tileRight >= 18 && this.tileRight <= 23) || this.tileRight == 8) {
                    if (topRight < 18 || topRight > 23) {
                        this.wallRowsRight = (bottom / 24 - tileY) + 1;
                    } else {
                        this.wallRowsRight = (bottom / 24 - ((top / 24) - 1)) + 1;
                    }
                    this.wallRight = true;
                }
            }
            // The scan stops at the first row where either side finds a wall.
            if (this.wallLeft || this.wallRight) {
                break;
            }
        }
        if (output && this.canBeHit) {
            // A wall on both sides or on neither side clears both flags and moves nothing.
            if (this.wallLeft == this.wallRight) {
                this.wallRight = false;
                this.wallLeft = false;
            } else if (this.velX <= 0) {
                if (this.wallLeft) {
                    // Adding 24 keeps the modulo non-negative. For example left 50 gives 74 % 24 =
                    // 2, so posX moves right by 21.
                    this.posX += 24 - ((left + 24) % 24) - 1;
                    computeTileOffset();
                } else {
                    // For example right 77 gives 77 % 24 = 5, so posX moves left by 5.
                    this.posX -= right % 24;
                    computeTileOffset();
                }
            } else if (this.wallRight) {
                this.posX -= right % 24;
                computeTileOffset();
            } else {
                this.posX += 24 - ((left + 24) % 24) - 1;
                computeTileOffset();
            }
        }
        updateBounds();
        this.anchorCenterX = (this.bounds[0] + this.bounds[2]) >> 1;
        this.anchorY = (this.bounds[1] + this.bounds[3]) >> 1;
    }

    /**
     * Any existing child is dropped without being recycled before the new sprite replaces it.
     */
    public void spawnOwned(int kind, int anim, int state, int layer) {
        if (this.child != null) {
            this.child = null;
        }
        createSprite(kind, anim, state, layer);
        this.child = newSprite;
        newSprite = null;
    }

    /**
     * The new sprite is left in the static newSprite. Callers must take it from there and set
     * newSprite back to null.
     */
    public void createSprite(int kind, int anim, int state, int layer) {
        newSprite = new Creature();
        newSprite.animIndex = -1;
        newSprite.depth = 0;
        newSprite.kind = kind;
        newSprite.animator = GameEngine.getTypeSprite(anim);
        newSprite.setState(state);
        newSprite.drawLayer = layer;
        newSprite.posX = this.posX;
        newSprite.posY = this.posY;
        newSprite.anchorX = this.anchorX + 1;
        newSprite.facingLeft = this.facingLeft;
        newSprite.updateBounds();
    }

    void setAttachment(Creature a) {
        if (this.attachment != null) {
            // Clearing with -257 removes only bit 256 and leaves the other flags as they were.
            this.attachment.flags &= -257;
            this.attachment = null;
        }
        if (a != null) {
            this.attachment = a;
            this.attachment.flags |= 256;
        }
    }

    /**
     * The shared static meter is clamped to 0..max. For example, at 95 with max 100, a charge of
     * 10 fills it and returns true.
     */
    protected boolean accumulateMeter(int flag, int max, int charge, int decay) {
        if (GameEngine.hasEnabledFlag(flag)) {
            struggleMeter += charge;
        } else {
            struggleMeter -= decay;
        }
        if (struggleMeter < 0) {
            struggleMeter = 0;
        }
        if (struggleMeter > max) {
            struggleMeter = max;
        }
        return struggleMeter >= max;
    }

    boolean collidesWith(Creature other) {
        if (other == null) {
            return false;
        }
        // On type 4 levels, objects too far apart along anchorX never collide. Kind 29 gets twice
        // the reach.
        if (GameEngine.levelTypes[GameEngine.levelIndex] == 4 && Math.abs(this.anchorX - other.anchorX) > ((-GameEngine.cameraDrift) >> 8) && this.kind != 29) {
            return false;
        }
        if (GameEngine.levelTypes[GameEngine.levelIndex] == 4 && Math.abs(this.anchorX - other.anchorX) > ((-GameEngine.cameraDrift) >> 8) * 2 && this.kind == 29) {
            return false;
        }
        if (this.kind == 38 && other.kind == 39 && GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
            return intersects(this.bounds, other.bounds);
        }
        if (this.kind == 29 && other.kind == 37) {
            return intersects(this.bounds, other.bounds);
        }
        return rectsOverlap(this.bounds, other.bounds);
    }
protected Creature interactTarget = null;
public static int invulnTimer;

static Creature bird;
static boolean flagB = false;

/**
 * Runs one step in this order: timers and limits, physics, the per-state switch, fallback
 * handlers, hazards, then input-driven transitions. It returns early for the cheat screen and on
 * death.
 */
protected void update(Creature self)
{
    if (GameEngine.cheatEnabled && GameEngine.hasEnabledFlag(1024))
    {
        GameEngine.setGameState(15);
        return;
    }

    int oldX = GameEngine.player.posX;

    if (freeFly)
    {
        velX = 0;
        velY = 0;

        // The else-if chain moves in at most one direction per call, 20 units. Physics, timers and
        // state handling are all skipped.
        if (GameEngine.hasEnabledFlag(0x1010) || GameEngine.hasActiveFlag(0x1010))
            posX -= 20;
        else if (GameEngine.hasEnabledFlag(0x2040) || GameEngine.hasActiveFlag(0x2040))
            posX += 20;
        else if (GameEngine.hasEnabledFlag(0x4004) || GameEngine.hasActiveFlag(0x4004))
            posY -= 20;
        else if (GameEngine.hasEnabledFlag(0x8100) || GameEngine.hasActiveFlag(0x8100))
            posY += 20;
    }
    else
    {
        if (invulnTimer > 0)
            invulnTimer--;

        if (hitStun > 0)
        {
            // Counts down by 3 per call, clamped at zero: 10 goes 7, 4, 1, 0.
            hitStun -= 3;
            if (hitStun < 0) hitStun = 0;
        }

        // Zero or negative health forces the death state on every call until the death animation
        // changes the screen.
        if (health <= 0)
        {
            hitStun = 0;
            health = 0;
            setState(49);
        }

        // Caps falling speed at 5120. fallCount counts consecutive calls that arrived above the
        // cap and resets on any call that did not.
        if (velY > 5120)
        {
            velY = 5120;
            fallCount++;
        }
        else
        {
            fallCount = 0;
        }

        // Each call acts only on a change: it requests screen 7 once ammo becomes positive, and
        // confirms once ammo is back to 0 while screen 7 is the last target.
        if (GameEngine.ammo > 0 && GameEngine.playingTrack != 7)
        {
            GameEngine.loopTrack(7);
        }
        else if (GameEngine.ammo == 0 && GameEngine.playingTrack == 7)
        {
            GameEngine.playLevelMusic();
        }

        // Physics is told true for states up to 26 and for state 29.
        updatePhysics(state <= 26 || state == 29);

        // These static flags are cleared before the switch so that only the case run in this call
        // can set them. The input handling after the switch reads them, so a value never carries
        // over from an earlier call or another actor.
        actionLatched = false;
        actionReady = false;
        attacking = false;
        airDash = false;
        active = false;

        if (lastPlayerState != state)
            lastPlayerState = state;

        tryGrabTarget();

        // Assumed handled; only the default case clears it, which passes the state on to the
        // handlers below.
        actionHandled = true;
        // set by the states that continue with the common ground movement after the switch
        boolean groundMotion = false;

        switch (state)
        {
            case 0: // idle
                stopSlowMotion();
                groundMotion = true;
                break;

            case 1:
            case 3:
            case 4:
            case 14:
            case 89:
            case 114:
            case 115:
            case 116:
            case 117:
            case 160:
            case 161:
            case 162:
                groundMotion = true;
                break;

            case 2:
                attackPhase++;
                if (velX != 0)
                {
                    int pattern = facingLeft ? wallRowsLeft : wallRowsRight;
                    int tile = facingLeft ? tileLeft : tileRight;
                    if (tile >= 19 && tile <= 23)
                    {
                        if (pattern == 1 && attachedTo == null)
                        {
                            velX = 0; velY = 0;
                            setState(33);
                            // This break leaves the whole switch, not just the if, so groundMotion
                            // stays false and the common ground movement is skipped for this call.
                            break;
                        }
                        if (pattern == 2 && attachedTo == null)
                        {
                            velX = 0; velY = 0;
                            setState(34);
                            break;
                        }
                        if (pattern == 3 && attachedTo == null)
                        {
                            velX = 0; velY = 0;
                            setState(35);
                            break;
                        }
                        // A step-off is allowed only after more than two calls in state 2.
                        if (attackPhase > 2 && isClearAhead(velX < 0, 0))
                        {
                            if (tryStandOnEdge(0))
                            {
                                accel = 0; velY = 0; velX = 0;
                            }
                            else
                            {
                                setState(11);
                                velX = 0; velY = -3072;
                            }
                            break;
                        }
                    }
                }
                stopSlowMotion();
                groundMotion = true;
                break;

            case 5:
                updatePlayerControl();
                break;

            case 152:
                if (resetFrameIfDone())
                {
                    velX = 0;
                    velY = 256;
                    accel = 1536;
                    setState(6);
                }
                // falls through
            case 6:
                if (!GameEngine.altMode && (GameEngine.hasActiveFlag(16388) || facingLeft && GameEngine.hasActiveFlag(8264) || !facingLeft && GameEngine.hasActiveFlag(4114))
                    || GameEngine.altMode && (GameEngine.hasActiveFlag(16388) || facingLeft && GameEngine.hasActiveFlag(8776) || !facingLeft && GameEngine.hasActiveFlag(4242)))
                {
                    setState(8);
                }
                if ((facingLeft ? tileLeft : tileRight) != 20 && (facingLeft ? tileLeft : tileRight) != 22)
                {
                    dropDown(0);
                }
                if (floorTile >= 12)
                {
                    updatePlayerControl();
                }
                break;

            case 8:
                accel = 0; accelY = 0; velY = 0; velX = 0;
                // Records the starting height on the first frame of the animation only.
                if (animFrame == 1 && altFrameSet == 0) jumpStartY = posY;
                if (resetFrameIfDone())
                {
                    facingLeft = !facingLeft;
                    velX = facingLeft ? -3840 : 3840;
                    // headTile 20 gives a horizontal push-off that drops instead of jumping.
                    velY = headTile == 20 ? 0 : -2560;
                    if (velY == 0)
                    {
                        dropDown(0);
                    }
                    else
                    {
                        // refresh bounds
                        updateBounds();
                        // Addition binds tighter than >>, so this is the midpoint of the bounds:
                        // left 100 and right 140 give posX 120.
                        posX = bounds[0] + bounds[2] >> 1;
                        posY = bounds[3];
                        setState(12);
                    }
                }
                break;

            case 11:
                accel = 512;
                if ((facingLeft ? !GameEngine.hasActiveFlag(0x1010) : !GameEngine.hasActiveFlag(0x2040)) && !GameEngine.hasActiveFlag(0x4004) || velY >= 0)
                {
                    attacking = false;
                    velX = 0; velY = 0; accel = 0;
                    anchorPosition(152, 36);
                }
                else
                {
                    attacking = true;
                    if (resetFrameIfDone())
                    {
                        // Tiles are 24 units wide, and adding 12 rounds to the nearest tile, e.g.
                        // bounds[1] 50 gives row 62 / 24 = 2. checkX is the column just past the
                        // leading side; edgeX is one column back toward the actor.
                        int topRow = (bounds[1] + 12) / 24;
                        int edgeX, checkX, step;
                        if (facingLeft)
                        {
                            checkX = (bounds[0] - 12) / 24;
                            edgeX = checkX + 1;
                        }
                        else
                        {
                            checkX = (bounds[2] + 12) / 24;
                            edgeX = checkX - 1;
                        }

                        // look for a free ledge on the two rows at the top of the bounds
                        boolean ledge = false;
                        // Probes the top row and the row above it. A ledge needs a solid tile (19
                        // or more) at checkX with nothing above it, and an empty edge column on
                        // both rows.
                        for (int probe = 0; probe < 2; probe++)
                        {
                            int row = topRow - probe;
                            int tile = GameEngine.getTile(checkX, row);
                            if (tile >= 19)
                            {
                                step = GameEngine.getTile(checkX, row - 1);
                                if (step <= 0)
                                {
                                    int edgeTile = GameEngine.getTile(edgeX, row);
                                    if (edgeTile <= 0)
                                    {
                                        step = GameEngine.getTile(edgeX, row - 1);
                                        if (step <= 0)
                                        {
                                            ledge = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (ledge && tryStandOnEdge(0))
                        {
                            accel = 0; velY = 0; velX = 0;
                        }
                    }
                }
                break;

            case 13:
            case 16:
                velX = 0;
                if (resetFrameIfDone())
                {
                    if (state == 13)
                        setState(14);
                    else
                        setState(1);
                }
                break;

            case 15:
                actionLatched = false;
                if (!controlled && attachedTo == null)
                {
                    actionLatched = false;
                    dropDown(0);
                    break;
                }
                if (state == 15)
                    velX = facingLeft ? -3840 : 3840;

                if ((isBlockedSide() || (isSlipping() && !GameEngine.hasActiveFlag(12368))) && velX != 0)
                {
                    velX = 0;
                    anchorPosition(state, 4);
                    attackRange = 0;
                }

                if (resetFrameIfDone())
                {
                    // attackRange serves as a repeat count. Each finished animation with a count
                    // left restarts state 15 from frame 0 and uses up one repeat.
                    if (attackRange > 0)
                    {
                        attackRange--;
                        setState(15);
                        airborne = false;
                        animFrame = 0;
                        altFrameSet = 0;
                    }
                    else
                    {
                        velX = 0;
                        // Returns to crouch state 14 only if the move started from there. From
                        // state 0 it still switches to 14 when headTile is above 12.
                        setState(prevState == 14 ? 14 : 0);
                        if (state == 0)
                        {
                            computeTileOffset();
                            if (headTile > 12)
                                setState(14);
                        }
                    }
                }
                break;

            case 17:
                attacking = true;
                velX = 0; velY = 0;
                int dir = 0;
                if (facingMode == 0 && GameEngine.hasActiveFlag(0x2040) || facingMode == 1)
                {
                    facingLeft = false; dir = 1; velX = 2560;
                }
                else if (facingMode == 0 && GameEngine.hasActiveFlag(0x1010) || facingMode == 2)
                {
                    facingLeft = true; dir = -1; velX = -2560;
                }
                // Coming from state 2 starts the launch at once, without waiting for the animation
                // to finish.
                if (resetFrameIfDone() || prevState == 2)
                {
                    setState(18);
                    if (dir == -1)
                    {
                        posX -= 10;
                        velX = -2560;
                    }
                    else if (dir == 1)
                    {
                        posX += 10;
                        velX = 2560;
                    }
                    velY = -6144;
                    accel = 3328;
                    // computeTileOffset returning 99 keeps the actor at its current height. Any
                    // other result lifts it one tile.
                    if (computeTileOffset() != 99)
                        posY -= 24;
                }
                // This also runs right after a launch in the same call, so a state 18 set above
                // can turn straight into 28.
                if (headTile >= 20 && velY <= 0)
                {
                    setState(28);
                    velY = 0; accel = 1536;
                }
                break;

            case 19:
                attacking = true;
                accel = 3328;
                if (resetFrameIfDone())
                {
                    setState(28);
                    posY += 4;
                    accel = 3328;
                }
                break;

            case 20:
                attacking = true;
                // falls through
            case 29:
                if (floorTile != 34) actionLatched = true;
                stopSlowMotion();
                interactTarget = null;
                velX = 0; velY = 0; accel = 0;
                // This input hands control back at once without waiting for the animation.
                if (GameEngine.hasActiveFlag(94324))
                {
                    child = null;
                    updatePlayerControl();
                }
                else if (resetFrameIfDone())
                {
                    child = null;
                    setState(headTile > 12 ? 14 : 0);
                }
                break;

            case 21:
                // Offsets from the actor: 7/8 of the screen width when facing left, 1/8 when
                // facing right, and half the height. With a width of 240, facing right gives posX
                // - 30 and facing left posX - 210.
                GameEngine.viewOverrideX = facingLeft
                    ? posX - Layout.screenWidth * 7 / 8
                    : posX - Layout.screenWidth / 8;
                GameEngine.viewOverrideY = posY - Layout.screenHeight / 2;
                // falls through
            case 22:
                // State 21 keeps its horizontal speed through this shared code; only state 22
                // stops.
                if (state == 22) velX = 0;
                velY = 0;
                if (resetFrameIfDone())
                {
                    // pendingState 67 is set by the ledge checks after the switch. It is cleared
                    // once used, so the forward-and-up launch fires only once.
                    if (pendingState == 67)
                    {
                        posX += facingLeft ? -24 : 24;
                        posY -= 24;
                        velX = facingLeft ? -3328 : 3328;
                        velY = -1280;
                        accel = 128;
                        setState(pendingState);
                        pendingState = -1;
                    }
                    else if (state == 21)
                    {
                        setState(25);
                        accel = 1536;
                    }
                    else
                    {
                        setState(23);
                        velX = facingLeft ? -2304 : 2304;
                        velY = -3840;
                    }
                }
                break;

            case 30:
                velX = 0;
                if (prevState != 36 || GameEngine.hasActiveFlag(16388) ||
                    facingLeft && GameEngine.hasActiveFlag(4114) ||
                    !facingLeft && GameEngine.hasActiveFlag(8264))
                {
                    setState(32);
                }
                airDash = true;
                break;

            case 31:
                // waitTimer is decremented before the test, so only an exact hit on 0 ends the
                // wait. A timer that starts at 0 or below is ended only by the tile test.
                if (--waitTimer == 0 || GameEngine.getTile(
                    (posX + (facingLeft ? -12 : 12)) / 24,
                    (posY + 12) / 24) < 12)
                {
                    releaseMover();
                    // Moves the actor down by the height of its bounds before dropping.
                    posY += bounds[3] - bounds[1];
                    dropDown(0);
                }
                if (!GameEngine.hasActiveFlag(16388) &&
                    !(facingLeft && GameEngine.hasActiveFlag(4114)) &&
                    !(!facingLeft && GameEngine.hasActiveFlag(8264)))
                    break;
                releaseMover();
                setState(32);
                break;

            case 33:
            case 34:
            case 35:
                if (resetFrameIfDone())
                {
                    if (attachedTo == null)
                    {
                        // Raises the actor one tile per step: state 33 by 24, 34 by 48, 35 by 72.
                        // It then moves 12 forward, or 24 for state 35.
                        posY -= (state - 33 + 1) * 24;
                    }
                    else
                    {
                        posY = attachedTo.bounds[1] + 1;
                    }
                    int shift = state == 35 ? 24 : 12;
                    posX += facingLeft ? -shift : shift;
                    setState(0);
                }
                break;

            case 49: // death
                if (animFrame == 1 && altFrameSet == 0)
                {
                    health = 0;
                    child = null;
                    GameEngine.playSound(22);
                }
                // Speed is quartered each call, e.g. 3840, 960, 240, 60, 15, 3, 0. A negative
                // speed stops at -1 instead, because >> rounds down.
                velX >>= 2;
                velY = 0; accel = 0;
                if (resetFrameIfDone())
                {
                    if (GameEngine.gameMode == 2)
                    {
                        GameEngine.setGameState(15);
                        return;
                    }
                    GameEngine.setGameState(12);
                }
                // This returns instead of breaking, so while dying the hazard checks, pickups and
                // input transitions below never run.
                return;

            case 166:
                actionLatched = true;
                break;

            default:
                actionHandled = false;
                break;
        }

        if (groundMotion)
        {
            if (state == 14)
                velX = 0;

            if (GameEngine.hasActiveFlag(0x8100) && tryLedgeGrab())
            {
                child = null;
            }
            else if (!updatePlayerControl())
            {
                child = null;
                actionLatched = false;
                dropDown(0);
            }
        }

        // Unhandled states go to handleEvent first. onAction runs only if handleEvent left
        // actionHandled false, so reordering these two calls changes which handler wins.
        if (!actionHandled)
            handleEvent(state, self);

        if (!actionHandled)
            onAction(state, self);

        if (state != 26 && state != 27 && state != 29)
            bossActive = false;

        // Releases the child unless the actor is in one of the carry states, and only when the
        // child is idle or the previous state was 26.
        if (state != 46 && state != 48 && state != 47 && state != 180
            && child != null && (child.state == 0 || prevState == 26))
            child = null;

        // headTile or floorTile equal to 2, or a special tile, kills the actor unless it is in state
        // 177. The return skips all input handling.
        if ((floorTile == 2 || headTile == 2 || isOnSpecialTile())
            && state != 177)
        {
            velY = 0; accel = 0;
            setState(49);
            return;
        }

        if ((!GameEngine.altMode && GameEngine.hasEnabledFlag(65568) ||
            GameEngine.altMode && (GameEngine.hasEnabledFlag(65568) || GameEngine.collisionFound && isJumpKey(GameEngine.player.state))) &&
            bird != null &&
            bird.state != 6 && bird.state != 16 &&
            bird.state != 18 && bird.state != 20 &&
            bird.isPlayerAheadOfMe() &&
            posX < bird.posX + 80 && posX > bird.posX - 80 &&
            posY > bird.posY - 80 && posY < bird.posY + 80)
        {
            setState(173);
            bird.setState(16);
            bird.facingLeft = facingLeft;
            GameEngine.playTrack(26, 1, false);
        }
        else if (GameEngine.hasEnabledFlag(65568) && isJumpKey(GameEngine.player.state))
        {
            if (opponent != null && opponent.kind == 34 && opponent.groupId != -1 && opponent.isPlayerAheadOfMe() &&
                opponent.state != 34 && opponent.state != 35 && opponent.state != 36 &&
                opponent.state != 11 && opponent.state != 12 &&
                opponent.velX == 0 && opponent.velY == 0 &&
                opponent.distance <= 65 && Math.abs(posY - opponent.posY) < 72)
            {
                setState(173);
                fallToGround();
                opponent.attackRange = 100;
                opponent.targetScale = 100;
                opponent.setState(34);
                opponent.facingLeft = facingLeft;
                opponent.posX = posX + (facingLeft ? -50 : 50);
                opponent.fallToGround();
            }
            else
            {
                setState(179);
            }
        }
        else if (carrying)
        {
            // Reached only when carrying is set, and it reads opponent without a null test, so opponent
            // must be set whenever carrying is true. Tiles 24 to 27 trigger state 174; 26 and 27
            // face left.
            int opponentTile = GameEngine.getTile(opponent.posX / 24, opponent.posY / 24);
            if (opponentTile >= 24 && opponentTile <= 27)
            {
                facingLeft = opponentTile > 25;
                setState(174);
            }
            else
            {
                setState(155);
            }
            if (opponent.kind == 27)
                opponent.setState(controlMode == 1 ? 66 : 65);
            else
                opponent.setState(20);
        }
        else
        {
            checkPickup();
            if (flagB)
            {
                setState(156);
                if (opponent.kind == 27)
                    opponent.setState(controlMode == 1 ? 68 : 67);
                else
                    opponent.setState(21);
            }
            else
            {
                // Fires once every 30 blink counts while headTile, floorTile or wallTile equals 6.
                if ((headTile == 6 || floorTile == 6 || wallTile == 6) && GameEngine.blinkCounter % 30 == 0)
                {
                    applyAction(42, 5, 0, self);
                }

                // actionReady is cleared before the switch, so this branch runs only if a state
                // case or handler set it again during this call.
                if (!pauseHeld && actionReady)
                {
                    if (GameEngine.hasEnabledFlag(65568))
                    {
                        if (!jumpHeld)
                        {
                            velX = 0; velY = 0; accel = 0;
                            setState(state != 14 ? 90 : 176);
                            GameEngine.playTrack(18, 1, false);
                            frameCount = 0;
                            pendingState = -1;
                        }
                    }
                    else if (!GameEngine.altMode && (GameEngine.hasEnabledFlag(16388) || GameEngine.hasActiveFlag(16388)) ||
                        GameEngine.altMode && (GameEngine.hasEnabledFlag(16388) || GameEngine.hasActiveFlag(16388) ||
                            GameEngine.hasEnabledFlag(2) && facingLeft ||
                            GameEngine.hasEnabledFlag(8) && !facingLeft))
                    {
                        if (isPlayerNear())
                        {
                            actionLatched = false;
                            velX = 0; velY = 0; accel = 0;
                            setState(153);
                            if (opponent.kind == 27)
                                opponent.setState(opponent.controlMode == 1 ? 53 : 52);
                            else
                                opponent.setState(19);
                            opponent.child = null;
                            frameCount = 0;
                            pendingState = -1;
                        }
                    }
                }

                if (GameEngine.companionActor != null && GameEngine.companionActor.controlMode == 1 &&
                    !companionLeads && GameEngine.companionActor.state == 17 &&
                    (GameEngine.hasEnabledFlag(16388) || GameEngine.hasActiveFlag(16388) ||
                        facingLeft && (GameEngine.hasEnabledFlag(2) || GameEngine.hasActiveFlag(2)) ||
                        !facingLeft && (GameEngine.hasEnabledFlag(8) || GameEngine.hasActiveFlag(8))) &&
                    facingLeft == GameEngine.companionActor.facingLeft &&
                    posX > GameEngine.companionActor.bounds[0] &&
                    posX < GameEngine.companionActor.bounds[2] &&
                    isNotSpecialKey(GameEngine.player.state))
                {
                    if (GameEngine.companionActor.attackRange == 70)
                    {
                        GameEngine.player.setState(100);
                    }
                    else
                    {
                        GameEngine.player.setState(192);
                        GameEngine.companionActor.waitTimer = 0;
                    }
                    GameEngine.player.velX = 0;
                    GameEngine.player.velY = 0;
                    GameEngine.player.accel = 0;
                    GameEngine.player.posX = GameEngine.companionActor.posX + (GameEngine.player.facingLeft ? 30 : -30);
                    GameEngine.player.posY = GameEngine.companionActor.posY - 70;
                    actionLatched = false;
                }

                // actionLatched is set only by cases 20, 29 and 166 in this call. A handler may
                // also set it.
                if (actionLatched)
                {
                    // Both top corners of the bounds must be on tile 4. Tile 3 under either corner
                    // allows the same climb to the left, and tile 5 to the right.
                    if ((!GameEngine.altMode && GameEngine.hasActiveFlag(16398) || GameEngine.altMode && GameEngine.hasActiveFlag(540686)) &&
                        GameEngine.getTile(bounds[0] / 24, bounds[1] / 24) == 4 &&
                        GameEngine.getTile(bounds[2] / 24, bounds[1] / 24) == 4 &&
                        GameEngine.ammo != 2)
                    {
                        if (GameEngine.hasEnabledFlag(2))
                            facingLeft = true;
                        else if (GameEngine.hasEnabledFlag(8))
                            facingLeft = false;
                        setState(22);
                        pendingState = 67;
                    }
                    else if ((!GameEngine.altMode && GameEngine.hasActiveFlag(16388) && facingLeft ||
                        GameEngine.altMode && GameEngine.hasActiveFlag(540676) && facingLeft ||
                        GameEngine.hasActiveFlag(2)) &&
                        (GameEngine.getTile(bounds[0] / 24, bounds[1] / 24) == 3 ||
                            GameEngine.getTile(bounds[2] / 24, bounds[1] / 24) == 3) &&
                        GameEngine.ammo != 2)
                    {
                        facingLeft = true;
                        setState(22);
                        pendingState = 67;
                    }
                    else if ((!GameEngine.altMode && GameEngine.hasActiveFlag(16388) && !facingLeft ||
                        GameEngine.altMode && GameEngine.hasActiveFlag(540676) && !facingLeft ||
                        GameEngine.hasActiveFlag(8)) &&
                        (GameEngine.getTile(bounds[0] / 24, bounds[1] / 24) == 5 ||
                            GameEngine.getTile(bounds[2] / 24, bounds[1] / 24) == 5) &&
                        GameEngine.ammo != 2)
                    {
                        facingLeft = false;
                        setState(22);
                        pendingState = 67;
                    }
                    else if (GameEngine.hasActiveFlag(16398) && headTile == 9)
                    {
                        setState(138);
                    }
                    else if (GameEngine.hasActiveFlag(16388) && checkPathClear(facingLeft, 0) &&
                        (isClearAhead(facingLeft, 1) || isClearAhead(facingLeft, 2)) &&
                        (GameEngine.companionActor == null || GameEngine.companionActor.controlMode != 1))
                    {
                        setState(166);
                        velX = facingLeft ? -4096 : 4096;
                    }
                    else if ((GameEngine.hasActiveFlag(16388) || state == 166) && isClearAhead(facingLeft, 0))
                    {
                        if (tryStandOnEdge(0))
                        {
                            accel = 0; velY = 0; velX = 0;
                        }
                        else
                        {
                            setState(11);
                            velX = 0; velY = -3072;
                        }
                    }
                    else if ((GameEngine.hasEnabledFlag(16398) || GameEngine.hasActiveFlag(16398) ||
                        hasInputFlag(16398)) &&
                        state != 14 && state != 15 && !blocked &&
                        (controlled || attachedTo != null))
                    {
                        if (checkPlayerPickup())
                        {
                            GameEngine.resetInput();
                            setState(0);
                            GameEngine.playSound(34);
                        }
                        else
                        {
                            setState(17);
                            jumpStartY = posY;
                            GameEngine.playTrack(-1, 1, false);

                            if (hasFloorNearby())
                            {
                                facingMode = 0;
                                GameEngine.clearFlags(28766);
                                velX = 0;
                            }
                            if (GameEngine.hasEnabledFlag(16388) || GameEngine.hasActiveFlag(16388) ||
                                hasInputFlag(16388))
                            {
                                if (velX > 0)
                                    facingMode = 1;
                                else if (velX < 0)
                                    facingMode = 2;
                                else
                                    facingMode = 0;
                                GameEngine.clearFlags(16388);
                            }
                            if (GameEngine.hasEnabledFlag(2) || GameEngine.hasActiveFlag(2) ||
                                hasInputFlag(2))
                            {
                                GameEngine.clearFlags(2);
                                facingMode = 2;
                                facingLeft = true;
                            }
                            if (GameEngine.hasEnabledFlag(8) || GameEngine.hasActiveFlag(8) ||
                                hasInputFlag(8))
                            {
                                GameEngine.clearFlags(8);
                                facingMode = 1;
                                facingLeft = false;
                            }
                            // Horizontal speed is kept only when the previous state was 2;
                            // otherwise the jump goes straight up.
                            if (prevState != 2)
                                velX = 0;

                            // no horizontal push when a wall is right next to the bounds
                            updateBounds();
                            // Checks the column just outside the bounds on the top row. Tiles of
                            // 12 or more block, and facingMode is reset to follow input.
                            if (velX < 0 && GameEngine.getTile(bounds[0] / 24 - 1, bounds[1] / 24) >= 12 ||
                                velX > 0 && GameEngine.getTile(bounds[2] / 24 + 1, bounds[1] / 24) >= 12)
                            {
                                velX = 0;
                                if (facingMode > 0) facingMode = 0;
                            }
                        }
                    }
                    clearInputFlags();
                }

                if (attacking && tryStandOnEdge(0))
                {
                    velX = 0; accelY = 0; velY = 0; accel = 0;
                }
                if (attacking && tryStartWallSlide())
                {
                    velX = 0; accelY = 0; velY = 0; accel = 0;
                }
                if (airDash && GameEngine.hasEnabledFlag(33024))
                {
                    dropDown(2560);
                    if (child != null && child.kind == 7)
                        releaseMover();
                    if (prevState == 30)
                    {
                        updateBounds();
                        if (facingLeft)
                        {
                            alignRight();
                            posX++;
                        }
                        else
                        {
                            alignLeft();
                            posX--;
                        }
                    }
                    dragStartY = posY;
                }

                if (active && (GameEngine.hasActiveFlag(16388) || GameEngine.hasEnabledFlag(16388) ||
                    facingLeft && (GameEngine.hasActiveFlag(8264) || GameEngine.hasEnabledFlag(8264)) ||
                    !facingLeft && (GameEngine.hasActiveFlag(4114) || GameEngine.hasEnabledFlag(4114)) ||
                    GameEngine.altMode && facingLeft && (GameEngine.hasActiveFlag(512) || GameEngine.hasEnabledFlag(512)) ||
                    GameEngine.altMode && !facingLeft && (GameEngine.hasActiveFlag(128) || GameEngine.hasEnabledFlag(128))))
                {
                    attackRange = 1;
                }

                // In states 167 and 168, floorTile values 26 and 27 push left and 24 and 25 push
                // right. Any other state except 174 dies here.
                if (floorTile == 24 || floorTile == 25 || floorTile == 26 || floorTile == 27)
                {
                    if (state == 167)
                    {
                        velX = floorTile == 26 || floorTile == 27 ? -4096 : 4096;
                        velY = 2048;
                    }
                    else if (state == 168)
                    {
                        velX = floorTile == 26 || floorTile == 27 ? -4608 : 4608;
                        velY = 2304;
                    }
                    else if (state != 174)
                    {
                        velY = 0; accel = 0;
                        setState(49);
                        return;
                    }
                }

                // These input-driven flags are cleared at the end of every call. A value set
                // during a call is seen only by code later in that same call.
                guarding = false;
                crouching = false;
                jumpHeld = false;
                blocked = false;
                pauseHeld = false;
                // clamp to the horizontal limits
                if (boundsEnabled)
                {
                    // Keeps posX 12 units inside the limits, e.g. minX 0 and maxX 480 give a range
                    // of 12 to 468.
                    if (posX < minX + 12) posX = minX + 12;
                    else if (posX > maxX - 12) posX = maxX - 12;
                }
            }
        }
    }
}

protected static boolean jumpHeld;
protected static boolean airDash;
protected static int fallCount;
protected static boolean blocked;
protected static boolean pauseHeld;
    public static int companionDestX;

    protected void updateSpecialState(Creature creature) {
        switch (this.state) {
            case 27:
                updatePhysics(true);
                // This holds whenever floorTile >= 12 or underFloorTile >= 12. The wallTile clause can
                // only pass when floorTile already does.
                if (this.floorTile >= 12 && this.wallTile >= 12 && this.wallTile != 23 || this.floorTile >= 12 || this.underFloorTile >= 12) {
                    // Resets the fall reference before landing, so later height checks in
                    // takeFallDamage measure from here.
                    Actor.jumpStartY = this.posY;
                    land(false, creature);
                    break;
                }
                this.accel = 1536;
                break;
            case 29:
                if (resetFrameIfDone()) {
                    setState(0);
                    GameEngine.switchTimer = 33;
                    Actor.companionLeads = false;
                    GameEngine.cutscenePlaying = true;
                    GameEngine.startScriptGroup(GameEngine.indexOfKey(249));
                }
                break;
            case 101:
                if (resetFrameIfDone()) {
                    this.posX += this.facingLeft ? -73 : 73;
                    setState(0);
                    this.facingLeft = !this.facingLeft;
                }
                break;
            case 127:
                // Holds the player while cursorActor stays in state 42. State 127 is entered with
                // the player 6 px above cursorActor.
                if (GameEngine.cursorActor.state != 42) {
                    this.posY += 63;
                    setState(27);
                }
                break;
            case 154:
                this.velY = 0;
                this.velX = 0;
                break;
            default:
                break;
        }
    }

    public boolean takeFallDamage(Creature creature) {
        // Height fallen since jumpStartY, in 24-pixel tiles. It is negative when the actor is
        // above the start point.
        int relHeight = (this.posY - jumpStartY) / 24;
        boolean hurt = false;
        int fallDamage;
        if (relHeight >= 6) {
            if (relHeight >= 11) {
                fallDamage = GameEngine.maxHealth;
            } else {
                // scale linearly between one sixth and seven tenths of the hero's full health
                int low = GameEngine.maxHealth / 6;
                int high = GameEngine.maxHealth * 7 / 10;
                // Integer interpolation across heights 6 to 10. With maxHealth 600, low is 100
                // and high is 420, so height 6 gives 100, 8 gives 260 and 10 gives 420. Heights
                // below 6 give no action and return false.
                fallDamage = (relHeight - 6) * (high - low) / 4 + low;
            }
            applyAction(21, fallDamage, 0, creature);
            hurt = true;
        }
        return hurt;
    }

    protected void updateInteraction(Creature creature) {
        switch (this.state) {
            case 3:
                if (Actor.slowMotionActive) {
                    this.waitTimer--;
                    if (this.waitTimer <= 0) {
                        Actor.stopSlowMotion();
                        this.flags |= 32;
                        GameEngine.removeObject(creature);
                    }
                } else if (rectsOverlap(GameEngine.player.bounds, this.bounds)) {
                    Actor.startSlowMotion(this.attackCount);
                    if (Actor.slowdownFactor <= 0) {
                        Actor.slowdownFactor = 1;
                    }
                    this.waitTimer = this.attackRange / 40;
                }
                return;
            case 4:
                // cameraX carries 8 fractional bits, so the shift compares it in whole pixels.
                if ((GameEngine.player.state != 49 && rectsOverlap(GameEngine.player.bounds, this.bounds)) || GameEngine.levelTypes[GameEngine.levelIndex] == 4 && this.anchorX > GameEngine.cameraX >> 8) {
                    if (GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
                        GameEngine.letterboxTarget = 40;
                        GameEngine.bonusCount = 1;
                        GameEngine.removeObject(creature);
                        return;
                    }
                    GameEngine.setGameState(15);
                    return;
                }
                return;
            case 8:
            case 18:
                // With no attachment the player is the one tested. It is assigned once and kept.
                if (this.attachment == null) {
                    this.attachment = GameEngine.player;
                }
                // Kind 56 only counts in states 9 or 21, and kind 66 only at hitCount 5.
                if (rectsOverlap(this.attachment.bounds, this.bounds) && (this.attachment.kind != 56 || this.attachment.state == 9 || this.attachment.state == 21) && (this.attachment.kind != 66 || this.attachment.hitCount == 5)) {
                    if (this.attachment.kind == 65 && (this.attachment.state == 5 || this.attachment.state == 7) && this.attachment.hitCount == 1) {
                        this.attachment.hitCount = 4;
                    }
                    // If the attached actor takes the fall action, the trigger is kept and checked
                    // again next frame. Otherwise it fires once and is removed.
                    if (this.attachment.isAttackable() && this.attachment.takeFallDamage(creature)) {
                        return;
                    }
                    Actor.endScreen();
                    interactWithTile(this.controlMode, this.attackRange);
                    GameEngine.removeObject(creature);
                    return;
                }
                return;
            case 11:
                GameEngine.setGameState(12);
                return;
            case 15:
                // Here a partnerIndex of 0 or less means no partner. The fire condition is an
                // absent or idle attachment.
                if (this.attachment == null && this.partnerIndex > 0) {
                    this.attachment = GameEngine.findActorById(this.partnerIndex);
                }
                if (this.attachment == null || this.attachment.isIdleState()) {
                    interactWithTile(this.controlMode, this.attackRange);
                    GameEngine.removeObject(creature);
                    return;
                }
                return;
            case 16:
                if (this.attachment == null && this.partnerIndex != -1) {
                    this.attachment = GameEngine.findActorById(this.partnerIndex);
                }
                // When it falls back to the player, the overlap test only runs from the next
                // frame.
                if (this.attachment == null) {
                    this.attachment = GameEngine.player;
                } else {
                    updateBounds();
                    if (rectsOverlap(this.attachment.bounds, this.bounds) && (this.attachment.kind != 56 || this.attachment.state == 9 || this.attachment.state == 21) && (this.attachment.kind != 66 || this.attachment.hitCount == 5)) {
                        // Kind 0 gives the cursorActor the lead. Any other kind gives it to the
                        // player, and the two swap drawLayer values 100 and 101.
                        if (this.attachment.kind == 0) {
                            Actor.companionLeads = true;
                            GameEngine.cursorActor.health = 150;
                            Actor.jumpStartY = GameEngine.cursorActor.posY;
                            Actor.endScreen();
                            if (GameEngine.cursorActor.state == 42 && rectsOverlap(GameEngine.cursorActor.bounds, this.bounds)) {
                                GameEngine.player.setState(127);
                                GameEngine.player.posX = GameEngine.cursorActor.posX;
                                GameEngine.player.posY = GameEngine.cursorActor.posY - 6;
                            } else {
                                GameEngine.cursorActor.clearAction();
                                GameEngine.cursorActor.setState(17);
                                if (GameEngine.player.state != 182) {
                                    GameEngine.cursorActor.drawLayer = 101;
                                    GameEngine.player.drawLayer = 100;
                                    if (attackCount == 0) {
                                        GameEngine.player.setState(154);
                                    } else {
                                        GameEngine.player.setState(0);
                                    }
                                }
                            }
                        } else {
                            Actor.companionLeads = false;
                            GameEngine.cursorActor.drawLayer = 100;
                            GameEngine.player.drawLayer = 101;
                            GameEngine.player.setState(154);
                            if (attackCount == 0) {
                                GameEngine.cursorActor.setState(41);
                            } else {
                                GameEngine.cursorActor.setState(17);
                            }
                        }
                        // Freezes the attached actor so it does not carry momentum into the new
                        // state.
                        this.attachment.accel = 0;
                        this.attachment.accelY = 0;
                        this.attachment.velY = 0;
                        this.attachment.velX = 0;
                        GameEngine.switchTimer = 33;
                        GameEngine.letterboxTarget = 0;
                        interactWithTile(controlMode, attackRange);
                        GameEngine.removeObject(creature);
                        return;
                    }
                    return;
                }
                return;
            case 17:
                if (this.attachment == null && this.partnerIndex != -1) {
                    this.attachment = GameEngine.findActorById(this.partnerIndex);
                }
                if (this.attachment == null) {
                    this.attachment = GameEngine.player;
                }
                if (rectsOverlap(this.attachment.bounds, this.bounds) && (this.attachment.kind != 56 || this.attachment.state == 9 || this.attachment.state == 21) && (this.attachment.kind != 66 || this.attachment.hitCount == 5)) {
                    // A kind 65 in state 5 or 7 with hitCount 1 is only marked and consumes the
                    // trigger without moving the linked object.
                    if (this.attachment.kind == 65 && (this.attachment.state == 5 || this.attachment.state == 7) && this.attachment.hitCount == 1) {
                        this.attachment.hitCount = 4;
                        GameEngine.removeObject(creature);
                        return;
                    }
                    // controlMode is used as the object id to look up.
                    Actor linked = GameEngine.findActorById(controlMode);
                    if (linked != null) {
                        linked.accel = 0;
                        linked.accelY = 0;
                        linked.velY = 0;
                        linked.velX = 0;
                        // The pair (0, 1) means "keep the current position". A negative
                        // initialSpeed leaves the state unchanged.
                        if (!(this.attackRange == 0 && this.attackCount == 1)) {
                            linked.posX = this.attackRange;
                            linked.posY = this.attackCount;
                        }
                        if (this.initialSpeed >= 0) {
                            linked.setState(this.initialSpeed);
                        }
                    }
                    GameEngine.removeObject(creature);
                    return;
                }
                return;
            default:
                return;
        }
    }

    protected void updateBehavior(Creature creature) {
        updateBounds();
        // Arms a 37-tick delay once, while the player is in state 177. A delay of 0 or more is not
        // re-armed here.
        if (this.delayTimer < 0 && GameEngine.player.state == 177) {
            this.delayTimer = 37;
        }
        switch (this.kind) {
            case 27:
                if (this.delayTimer > 0) {
                    this.delayTimer--;
                    updateFallback(creature);
                    return;
                }
                updateDefault(creature);
                return;
            case 34:
                if (this.delayTimer > 0) {
                    this.delayTimer--;
                    updateSimple(creature);
                    return;
                }
                updateBoss(creature);
                return;
            case 53:
                tickState(creature);
                return;
            case 72:
                // Kind 72 does nothing at all while delayed.
                if (this.delayTimer > 0) {
                    this.delayTimer--;
                    return;
                } else {
                    runStateMachine(creature);
                    return;
                }
            default:
                return;
        }
    }

    protected boolean isFacingTarget(Creature player) {
        // A target at the same posX counts as being on the right.
        return (player.posX < this.posX) == this.facingLeft;
    }

    protected boolean isFacingPlayer() {
        return isFacingTarget(GameEngine.player);
    }

    protected boolean canSeeTarget(Creature player) {
        // Only kind 72 or an actor without a clear path proceeds. Overlap counts only while the
        // player is not hurt.
        if (this.kind == 72 || !hasClearPath(player)) {
            if (this.health <= 0) {
                return false;
            }
            Math.abs(this.posX - player.posX);
            if (checkAttackRange(player) || (rectsOverlap(player.bounds, this.bounds) && !isPlayerStriking())) {
                return true;
            }
            return false;
        }
        return false;
    }

    protected void updatePatrol(Creature creature) {
        switch (this.state) {
            case 31:
                // Tile writes happen on exact frames, so they run once per animation pass.
                if (this.animFrame == 0 && this.altFrameSet == 0) {
                    updateBounds();
                    fillTiles(this.bounds, false);
                }
                // Raises the top edge one tile when the tile under it is above 12.
                if (GameEngine.getTile(this.posX / 24, this.bounds[1] / 24) > 12) {
                    this.bounds[1] -= 24;
                }
                if (rectsOverlap(GameEngine.player.bounds, this.bounds)) {
                    setState(32);
                    this.waitTimer = this.moveTimer;
                    return;
                }
                return;
            case 32:
                this.waitTimer--;
                // The countdown must expire before the animation end is checked.
                if (this.waitTimer >= 0 || !resetFrameIfDone()) {
                    return;
                }
                setState(33);
                return;
            case 33:
                // Falls through to case 71 on purpose.
                if (this.animFrame == 1 && this.altFrameSet == 0) {
                    fillTiles(this.bounds, true);
                }
            case 71:
                if (!resetFrameIfDone()) {
                }
                return;
            case 64:
                if (resetFrameIfDone()) {
                    setState(65);
                }
                return;
            case 65:
            case 66:
                updateBounds();
                // Strikes cursorActor when companionLeads is set, with 14 instead of 5.
                Actor obj = Actor.companionLeads ? GameEngine.cursorActor : GameEngine.player;
                if (Actor.rectsOverlap(this.frameBoxes, obj.bounds)) {
                    obj.applyAction(42, Actor.companionLeads ? 14 : 5, 0, creature);
                }
                // With controlled 66 the trap stays in this strike state. Otherwise it cycles 64,
                // 65, 67, 69 and back to 64.
                if (this.state != 66 && resetFrameIfDone()) {
                    setState(67);
                    return;
                }
                return;
            case 67:
                resetFrameIfDone();
                // Staggers traps sharing blinkCounter. With controlMode 4 and collisionMask 1, it
                // fires on counts 1, 5, 9 and so on. controlMode must not be 0.
                if (GameEngine.blinkCounter % this.controlMode == this.collisionMask) {
                    this.waitTimer = this.moveTimer;
                    setState(69);
                    return;
                }
                return;
            case 69:
                this.waitTimer--;
                if (this.waitTimer < 0) {
                    setState(64);
                }
                return;
            case 70:
                if (resetFrameIfDone()) {
                    GameEngine.removeObject(creature);
                    return;
                }
                return;
            default:
                return;
        }
    }

    protected void updateState(Creature creature) {
        if (this.state <= 0) {
            this.state = 0;
        }
        int farRight;
        // Both need a gap over 60 px. farRight is set when this actor is right of the
        // player.
        if (this.posX - GameEngine.player.posX > 60) {
            farRight = 1;
        } else {
            farRight = 0;
        }
        int farLeft;
        if (GameEngine.player.posX - this.posX > 60) {
            farLeft = 1;
        } else {
            farLeft = 0;
        }
        int sameRow;
        if (Math.abs(this.posY - GameEngine.player.posY) <= 12) {
            sameRow = 1;
        } else {
            sameRow = 0;
        }
        int nearOtherRow;
        // nearOtherRow 1 means within 120 px vertically but not on the same 12-px row.
        if (GameEngine.player.posY - this.posY < 120 && this.posY - GameEngine.player.posY < 120 && sameRow == 0) {
            nearOtherRow = 1;
        } else {
            nearOtherRow = 0;
        }
        if (Actor.lastState != this.state) {
            Actor.lastState = this.state;
        }
        // Physics runs with true only for states up to 25.
        updatePhysics(this.state <= 25);
        // The target is treated as unreachable vertically when every value on the facing side is
        // below 12.
        if (this.facingLeft && Actor.leftBelowOne < 12 && Actor.leftBelowTwo < 12 && Actor.leftBelowThree < 12 && Actor.leftBelowFour < 12
                || !this.facingLeft && Actor.rightBelowOne < 12 && Actor.rightBelowTwo < 12 && Actor.rightBelowThree < 12 && Actor.rightBelowFour < 12) {
            nearOtherRow = 0;
        }
        switch (this.state) {
            case 9:
                if (this.animFrame >= 3) {
                    this.velX = 0;
                }
                // On the last frame this actor snaps onto the player and hands it state 87.
                if (this.animFrame >= this.animator.getFrameExtra(this.state) - 1) {
                    this.velX = 0;
                    this.posX = GameEngine.player.posX;
                    this.posY = GameEngine.player.posY;
                    GameEngine.player.setState(87);
                    setState(15);
                }
                return;
            case 13:
                if (resetFrameIfDone()) {
                }
                return;
            case 14:
                if (resetFrameIfDone()) {
                    setState(27);
                }
                return;
            case 15:
                if (resetFrameIfDone()) {
                    if (this.attachment != null) {
                        this.posX += this.facingLeft ? -90 : 90;
                        this.posY += 52;
                        // Shifting happens after subtraction, so this is (dx << 8) / 8. It covers
                        // the gap in 8 ticks: dx 80 gives 2560, which is 10 px per tick.
                        this.velX = (this.attachment.posX - this.posX << 8) / 8;
                        this.velY = 0;
                    } else {
                        this.posX += this.facingLeft ? -90 : 90;
                        this.posY += 52;
                        this.velX = this.facingLeft ? -1024 : 1024;
                        this.velY = -1280;
                    }
                    setState(21);
                }
                return;
            case 16:
            case 39:
            case 40:
            case 41:
                this.velY = 0;
                this.velX = 0;
                return;
            case 17:
                this.velY = 0;
                this.velX = 0;
                this.facingLeft = GameEngine.player.posX <= this.posX;
                // Idle stays put within 20 px, or without a vertical or horizontal reason to move.
                // Chasing is 4096, which is 16 px per tick.
                if (nearOtherRow == 0 && (farRight == 0 && farLeft == 0 || sameRow == 0) || Math.abs(this.posX - GameEngine.player.posX) <= 20) {
                    return;
                }
                setState(20);
                this.velX = this.facingLeft ? -4096 : 4096;
                return;
            case 19:
                this.velX = 0;
                this.velY = 0;
                this.accel = 0;
                if (resetFrameIfDone()) {
                    setState(17);
                }
                return;
            case 20:
                this.facingLeft = GameEngine.player.posX <= this.posX;
                this.velX = this.facingLeft ? -4096 : 4096;
                // Doubles speed beyond 120 px.
                if (Math.abs(this.posX - GameEngine.player.posX) > 120) {
                    this.velX *= 2;
                }
                // Without climbing or a carrier, any side value of 12 or more halves speed and
                // drops. Within 5 tiles the actor leaps, and farther out it gives up to state 16.
                if (!this.controlled && this.attachedTo == null) {
                    if (this.facingLeft && (Actor.leftBelowOne >= 12 || Actor.leftBelowTwo >= 12 || Actor.leftBelowThree >= 12 || Actor.leftBelowFour >= 12)
                            || !this.facingLeft && (Actor.rightBelowOne >= 12 || Actor.rightBelowTwo >= 12 || Actor.rightBelowThree >= 12 || Actor.rightBelowFour >= 12)) {
                        this.velX /= 2;
                        dropDown(0);
                        return;
                    }
                    if (Math.abs(this.posX - GameEngine.player.posX) / 24 < 5) {
                        setState(22);
                        return;
                    }
                    this.velX = 0;
                    setState(16);
                    return;
                }
                if (this.velX != 0) {
                    int moveDir;
                    if (this.facingLeft) {
                        moveDir = this.wallRowsLeft;
                    } else {
                        moveDir = this.wallRowsRight;
                    }
                    // a high obstacle ahead: climb it by its pattern
                    if ((this.facingLeft ? this.tileLeft : this.tileRight) >= 19) {
                        if (moveDir == 1 && this.attachedTo == null) {
                            this.velX = 0;
                            this.velY = 0;
                            setState(33);
                            return;
                        }
                        if (moveDir == 2 && this.attachedTo == null) {
                            this.velX = 0;
                            this.velY = 0;
                            setState(34);
                            return;
                        }
                        if (moveDir == 3 && this.attachedTo == null) {
                            this.velX = 0;
                            this.velY = 0;
                            setState(35);
                            return;
                        }
                        if (moveDir == 4 && this.attachedTo == null) {
                            setState(22);
                            return;
                        }
                    }
                }
                if (nearOtherRow == 0 && (farRight == 0 && farLeft == 0 || sameRow == 0)) {
                    if (nearOtherRow != 0 && (sameRow == 0 || Math.abs(this.posX - GameEngine.player.posX) > 20)) {
                        return;
                    }
                    this.velX = 0;
                    setState(17);
                    return;
                }
                // Keeps chasing but stops at 20 px or less.
                setState(20);
                if (Math.abs(this.posX - GameEngine.player.posX) <= 20) {
                    this.velX = 0;
                    setState(17);
                }
                return;
            case 21:
                if (resetFrameIfDone()) {
                    if (this.attachment != null) {
                        this.posX = this.attachment.posX;
                        this.posY = this.attachment.posY;
                        this.velX = 0;
                        setState(13);
                        GameEngine.player.setState(55);
                        Actor.jumpStartY = GameEngine.player.posY;
                        GameEngine.player.spawnAt(32, this.posX, GameEngine.player.posY - 30);
                        Actor.bombMode = false;
                        // Sends the player toward a point 41 px behind this actor over 14 ticks.
                        // Facing right with dx 100, that is 59 px, and 59*256/14 gives 1079.
                        GameEngine.player.velX = (this.posX - GameEngine.player.posX - (this.facingLeft ? -41 : 41) << 8) / 14;
                        return;
                    }
                    dropDown(0);
                }
                return;
            case 22:
                this.velY = 0;
                this.velX = 0;
                if (resetFrameIfDone()) {
                    setState(23);
                    // A leap of 9 px forward and 15 px up per tick.
                    this.velX = this.facingLeft ? -2304 : 2304;
                    this.velY = -3840;
                }
                return;
            case 23:
                this.accel = 1536;
                if (this.animFrame == 1 && this.altFrameSet == 0 && this.state != 21) {
                    this.velX = this.facingLeft ? -2304 : 2304;
                    this.velY = -3840;
                }
                // Against a wall, keeps 2560 in the current direction. A velX of 0 turns negative.
                if (isBlockedSide() && (this.state == 23 || this.state == 21)) {
                    this.velX = this.velX > 0 ? 2560 : -2560;
                }
                // Rising with a tile of 20 or more at the head aborts the leap.
                if (this.headTile >= 20 && this.velY < 0) {
                    dropDown(0);
                }
                // Only lands while falling.
                if (this.velY > 0 && (this.floorTile >= 12 && this.wallTile >= 12 && this.wallTile != 23 || this.floorTile >= 12 || this.underFloorTile >= 12)) {
                    land(false, creature);
                }
                if (resetFrameIfDone()) {
                    anchorPosition(25, 36);
                    updatePhysics(true);
                }
                return;
            case 24:
            case 25:
                // Lands as soon as floorTile or underFloorTile reaches 12. An edge foothold stops all
                // motion.
                if (this.floorTile < 12 && this.underFloorTile < 12) {
                    this.accel = 1536;
                    if (tryStandOnEdge(0)) {
                        this.accel = 0;
                        this.velY = 0;
                        this.velX = 0;
                    }
                    if (this.state != 24 && resetFrameIfDone()) {
                        setState(24);
                    }
                    return;
                }
                land(false, creature);
                return;
            case 27:
                if (resetFrameIfDone()) {
                }
                return;
            case 28:
                // Proceeds unless the previous state was 30.
                if (this.prevState != 30) {
                    setState(29);
                }
                return;
            case 29:
                if (resetFrameIfDone()) {
                    this.posX += this.facingLeft ? -12 : 12;
                    // A headTile above 12 picks anchor 5, otherwise 17.
                    anchorPosition(this.headTile > 12 ? 5 : 17, 9);
                }
                return;
            case 32:
                return;
            case 33:
            case 34:
            case 35:
                if (resetFrameIfDone()) {
                    if (this.attachedTo == null) {
                        // States 33, 34 and 35 climb 1, 2 and 3 tiles: 24, 48 and 72 px.
                        this.posY -= (this.state - 33 + 1) * 24;
                    } else {
                        // On a carrier, stands 1 px below its top edge instead of climbing a fixed
                        // height.
                        this.posY = this.attachedTo.bounds[1] + 1;
                    }
                    // Steps forward half the bounds width.
                    this.posX += !this.facingLeft ? (this.bounds[2] - this.bounds[0]) / 2 : -(this.bounds[2] - this.bounds[0]) / 2;
                    anchorPosition(17, 9);
                }
                return;
            case 42:
                if (GameEngine.companionActor != null && GameEngine.companionActor.controlMode == 1 && GameEngine.companionActor.canReach()) {
                    // Outside cameraY to cameraY + screenHeight + 50, it snaps to 5 px above
                    // cameraY.
                    if (this.posY < GameEngine.cameraY || this.posY > GameEngine.cameraY + Layout.screenHeight + 50) {
                        this.posY = GameEngine.cameraY - 5;
                    }
                    // Hovers 15 px behind and 50 px above the player at 8 px per tick on each
                    // axis, with a 10-px dead zone.
                    int destX = GameEngine.player.posX + (GameEngine.player.facingLeft ? 15 : -15);
                    int destY = GameEngine.player.posY - 50;
                    this.velY = 0;
                    this.velX = 0;
                    if (Math.abs(this.posX - destX) > 10) {
                        this.velX = this.posX > destX ? -2048 : 2048;
                    }
                    if (Math.abs(this.posY - destY) > 10) {
                        this.velY = this.posY > destY ? -2048 : 2048;
                    }
                }
                return;
            case 61:
                this.facingLeft = GameEngine.gameRoot.posX <= this.posX;
                return;
            case 62:
                this.facingLeft = GameEngine.gameRoot.posX <= this.posX;
                if (resetFrameIfDone()) {
                }
                return;
            case 63:
                this.facingLeft = GameEngine.gameRoot.posX <= this.posX;
                this.velX = this.facingLeft ? -4096 : 4096;
                // Stops 55 px from gameRoot. With the player within 40 px, gameRoot is pulled to
                // the player's height over 12 ticks.
                if (Math.abs(GameEngine.gameRoot.posX - this.posX) <= 55) {
                    this.velX = 0;
                    if (Math.abs(GameEngine.gameRoot.posX - GameEngine.player.posX) <= 40) {
                        setState(62);
                        GameEngine.gameRoot.setState(17);
                        GameEngine.gameRoot.velX = 0;
                        GameEngine.gameRoot.velY = (GameEngine.player.posY - GameEngine.gameRoot.posY << 8) / 12;
                    }
                }
                return;
            case 64:
                // The companion walks to companionDestX. The actor snaps once within 16 px.
                this.facingLeft = Actor.companionDestX <= this.posX;
                this.velX = this.facingLeft ? -4096 : 4096;
                if (Math.abs(Actor.companionDestX - this.posX) <= 16) {
                    this.posX = Actor.companionDestX;
                    this.velX = 0;
                    setState(61);
                }
                return;
            default:
                // Any other state returns to idle 17 when its animation ends.
                if (resetFrameIfDone()) {
                    setState(17);
                }
                return;
        }
    }
}
