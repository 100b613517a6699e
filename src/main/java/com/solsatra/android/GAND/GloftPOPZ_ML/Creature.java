/*
 * Creature turns each level record into a game object, then each frame moves that object and runs
 * the behaviour chosen by its kind number. The constructor reads the fixed record columns (kind,
 * animation, position, flags, starting state) and then kind-specific columns into shared Actor
 * fields such as initialSpeed, moveTimer, attackRange, groupId and hitCount, whose meaning changes
 * from kind to kind, and finally builds the collision boxes. stepFrame integrates 8.8 fixed-point
 * position and velocity and then calls one update method per kind, while update draws the object
 * and advances its animation. Several behaviours share static state: the shot pool activeActors,
 * hazardSprite, the point table that the route walkers read, and newSprite, which createSprite
 * fills and each caller clears after passing it to recycleObject. Most state machines move on when
 * resetFrameIfDone returns true.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

public class Creature extends Actor {
    /**
     * Fixed pool of 20 slots, created by the first kind-39 constructor. Each kind 39 takes the
     * first empty slot, and a 21st finds none and stays out of the pool. updateShip fires from a
     * slot whose flag 0x10 is clear, while updateHazard and updateAi count a slot as a live shot
     * only when flag 0x10 is set and its state is 0.
     */
    public static Creature[] activeActors;
    /**
     * Set by findHolder to the first kind-65 object in state 5 or 7 whose hitCount is 1, or to
     * null when none matches.
     */
    static Creature holder = null;
    // Nearest type-4 hazard, found by the kind-38 hazards and read by the kind-37 ship.
    static Creature hazardSprite;
    // The collectible index given to the next kind 33.
    static int nextCollectibleIndex;
    // Shared by the kind-4 trigger states 28 and 30.
    static boolean moverDetached;
    /**
     * Reset to 0 when a kind-4 trigger in state 28 launches the player and the partner's groupId
     * is not 0.
     */
    static int launchTicks;
    /**
     * Set true by a kind-4 trigger in state 30 while the player overlaps it in a launch state;
     * nothing in this class clears it.
     */
    static boolean hasTarget;
    // Draw order among objects on the same drawLayer (2 or 3).
    int layer;
    // Home position of a kind-38 flyer.
    int homeX;
    /**
     * Pairs with homeX. updateJump climbs back to this point in state 0, and updateTarget and
     * updateSpawn reset both from the position a kind 38 is placed at.
     */
    int homeY;
    /**
     * Reset to 0 when a kind-38 jumper arrives home.
     */
    int gridIndex;
    // Rope swing speed in 8.8, paired with progress as the angle.
    int swingSpeed;
    // Rope segment the player holds.
    int heldSegment;
    // Set while the player rides this platform.
    boolean playerAttached;
    // Frame on which this piece of a kind-65 stack was added.
    int addedFrame;
    // Neighbouring kind-66 block.
    Creature neighbourBlock;
    // Acceleration for the anchor of a type-4 creature; cleared after every update.
    int anchorAccel;
    /**
     * Written by updateCarry when the player lets go of a swing: the drawScale of the swing's
     * attachment, or 0 when it has none.
     */
    int savedScale;
    // Script state: an actor made by a script stays disabled until a flag command enables it.
    boolean enabled;
    boolean scripted;
    int baseState;
    int drawAlpha;
    int backAlpha;
    int frontAlpha;

    /**
     * Leaves every field at its Java default; only the record constructor reads level data.
     */
    public Creature() {
    }

    /**
     * Builds an object from one level record of shorts. Columns 0 to 3 are kind, animIndex, x and
     * y, column 5 is the starting state passed to setState at the end, and column 6 holds the
     * flags, whose bit 0 is the facing. Column 4 and columns 7 on differ by kind. Some cases
     * rewrite record[5] before setState reads it, so the caller's array is changed.
     */
    public Creature(short[] record) {
        this.kind = record[0];
        this.animIndex = record[1];
        this.posX = record[2];
        this.posY = record[3];
        // In level type 4 the y column becomes anchorX, and posY is a fixed row chosen by kind:
        // 130 for 37, 140 for 41, 50 for 61 and 70 for every other kind.
        if (GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
            this.anchorX = record[3];
            if (this.kind == 37) {
                this.posY = 130;
            } else if (this.kind == 41) {
                this.posY = 140;
            } else if (this.kind == 61) {
                this.posY = 50;
            } else {
                this.posY = 70;
                // Kinds 38 and 29 are placed record[7] pixels below the shared row of 70; for
                // example record[7] 25 gives 95.
                if ((this.kind == 38 && GameEngine.levelTypes[GameEngine.levelIndex] == 4) || this.kind == 29) {
                    this.posY += record[7];
                }
            }
        }
        // 8.8 fixed-point copies of the position: posX 100 becomes 25600. stepFrame later folds
        // any direct write to posX back into these.
        this.fixedX = this.posX << 8;
        this.fixedY = this.posY << 8;
        // facingLeft and flags bit 0 start equal, and stepFrame keeps bit 0 matched to facingLeft
        // after every step.
        this.facingLeft = (record[6] & 1) != 0;
        this.flags = record[6];
        // stateMap gives the sprite type for each kind, and -1 means no sprite. The cases below
        // that write animator.scaleX need a kind with a mapped type.
        if (stateMap[this.kind] != -1) {
            this.animator = GameEngine.getTypeSprite(stateMap[this.kind]);
        }
        if (this.animator != null) {
            this.animator.lastRendered = this.kind;
        }
        // Each case copies kind-specific columns into the shared fields. One field means different
        // things per kind: initialSpeed is a swing limit for kind 6, a key mask for kind 4 and a
        // lower travel limit for kind 47.
        switch (this.kind) {
            case 0:
                // jumpStartY takes the player's starting y.
                jumpStartY = this.posY;
                this.drawLayer = 101;
                // The player starts at full health, which is fixed at 52.
                GameEngine.maxHealth = 52;
                this.health = GameEngine.maxHealth;
                this.hitStun = 0;
                this.drawScale = 100;
                this.drawScaleX = 100;
                // drawScaleX feeds the X scale and drawScale feeds the Y scale. Both are 100 here.
                this.animator.scaleX = this.drawScaleX;
                this.animator.scaleY = this.drawScale;
                initCombat();
                // The camera is held to one screen width either side of the start x. For example,
                // x 200 with width 240 gives -40 to 440. cameraX starts at the original record y in
                // 8-bit fixed point.
                if (GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
                    boundsEnabled = true;
                    GameEngine.cameraMinX = this.posX - Layout.screenWidth;
                    GameEngine.cameraMaxX = this.posX + Layout.screenWidth;
                    GameEngine.cameraX = this.anchorX << 8;
                }
                break;
            case 1:
                // Kind 1 is the object serialize runs for; flag 0x80 is the bit that stops update
                // from drawing it.
                this.drawLayer = 300;
                this.flags |= 128;
                break;
            case 2:
                this.drawLayer = 300;
                // Kind 2 takes its group, timings and partner from record[4], columns 7 to 11 and
                // record[14]. Its box is built after the switch from record[12] and record[13].
                this.groupId = record[4];
                this.attackRange = record[7];
                this.attackCount = record[8];
                this.controlMode = record[9];
                this.initialSpeed = record[10];
                this.moveTimer = record[11];
                this.partnerIndex = record[14];
                // A partnerIndex of 0 or less leaves attachment unset here.
                if (this.partnerIndex > 0) {
                    this.attachment = GameEngine.findActorById(this.partnerIndex);
                }
                this.flags |= 128;
                // Flag 0x10 makes update draw the object even when canReach is false. It is set
                // for starting states 15 and 16 or when the partner is a kind 65.
                if (record[5] == 15 || record[5] == 16 || (this.attachment != null && this.attachment.kind == 65)) {
                    this.flags |= 16;
                }
                break;
            case 4:
                this.drawLayer = 0;
                // Kind 4 is a trigger run by updateAction, which switches on its state.
                // attackRange feeds that state's action (shake strength, text id or drift),
                // partnerIndex names a linked object and collisionMask is a second text argument.
                this.attackRange = record[11];
                this.partnerIndex = record[12];
                this.collisionMask = record[13];
                this.controlMode = record[14];
                this.direction = record[15];
                this.initialSpeed = 0;
                // Each of record[16..18] is an index into keyMasks. Out-of-range indices such as
                // -1 are skipped, and initialSpeed becomes the OR of up to three codes.
                if (record[16] >= 0 && record[16] < keyMasks.length) {
                    this.initialSpeed |= keyMasks[record[16]];
                }
                if (record[17] >= 0 && record[17] < keyMasks.length) {
                    this.initialSpeed |= keyMasks[record[17]];
                }
                if (record[18] >= 0 && record[18] < keyMasks.length) {
                    this.initialSpeed |= keyMasks[record[18]];
                }
                this.flags |= 128;
                break;
            case 6:
                // Kind 6 is a swinging rope, moved by updateSwing and drawn by drawSprite.
                this.drawLayer = 99;
                this.groupId = 0;
                this.controlMode = 0;
                // record[4] packs two switches as decimal digits: a ones digit of 1 gives
                // controlMode 1 and a tens digit of 1 gives groupId 1. For example 11 sets both
                // and 10 sets only groupId.
                if (record[4] % 10 == 1) {
                    this.controlMode = 1;
                }
                if (record[4] / 10 == 1) {
                    this.groupId = 1;
                }
                // rangeScale is the rope's segment count, each drawn 12 px long. initialSpeed
                // limits the swing angle, since updateSwing clamps progress to plus or minus
                // initialSpeed << 8.
                this.rangeScale = record[7];
                this.initialSpeed = record[8];
                if (this.initialSpeed == 0) {
                    // A swing limit of 0 in the record falls back to 80.
                    this.initialSpeed = 80;
                }
                this.moveTimer = record[10];
                // moveTimer is also the drawing scale in percent.
                this.drawScaleX = this.moveTimer;
                this.drawScale = this.moveTimer;
                this.animator.scaleX = this.drawScaleX;
                this.animator.scaleY = this.drawScale;
                break;
            case 7:
                // Kind 7 is a marker handled by attachToTarget. controlMode 1 makes it drawn from
                // the start, and its box then uses absolute record coordinates, set after the
                // switch.
                this.drawLayer = 302;
                this.initialSpeed = record[7];
                this.groupId = record[8];
                this.partnerIndex = record[11];
                this.controlMode = record[12];
                if (this.controlMode == 1) {
                    this.flags |= 16;
                }
                break;
            case 9:
                // Kind 9 runs updateState2, with its timers from record[7] to record[9] and
                // record[4], and partnerIndex from record[10].
                this.initialSpeed = record[7];
                this.moveTimer = record[8];
                this.attackRange = record[9];
                this.attackCount = record[4];
                this.drawLayer = 1;
                // Starting states 0 and 1 draw at layer 100; every other start sits at layer 1.
                if (record[5] == 0 || record[5] == 1) {
                    this.drawLayer = 100;
                }
                // State 30 is the spring state of updateState2, which passes moveTimer and
                // attackCount to the player as velocities, so they are shifted into 8.8 here: 10
                // becomes 2560.
                if (record[5] == 30) {
                    this.moveTimer <<= 8;
                    this.attackCount <<= 8;
                }
                this.partnerIndex = record[10];
                break;
            case 10:
                // Kind 10 limits the camera in updateTriggers: attackRange picks the mode and
                // attackCount is the id of an object whose idle state ends the limit. It keeps its
                // default state, because setState(record[5]) is skipped for kind 10 below.
                this.attackRange = record[13];
                this.attackCount = record[14];
                this.flags |= 16;
                break;
            case 12:
                // Kind 12 is a platform released by updateDropCountdown. attackRange 100 is its
                // countdown once it is set off, and partnerIndex names the rope that sets it off.
                this.drawLayer = 99;
                this.controlMode = record[4];
                this.drawScaleX = record[7];
                this.drawScale = this.drawScaleX;
                this.partnerIndex = record[8];
                this.attackRange = 100;
                this.hitCount = 0;
                break;
            case 13:
                this.drawLayer = 100;
                // Kind 13 starts with 150 health.
                this.health = 150;
                this.hitStun = 0;
                this.flags |= 16;
                initCombat();
                break;
            case 14:
                this.drawLayer = 100;
                // Kind 14 is the scaled swing run by updateScaledSwing and drawn by drawScaled.
                // hitCount 1 from record[11] makes a fixed chain that findScaledGrabSegment
                // accepts without any geometry test.
                this.rangeScale = record[7];
                this.initialSpeed = record[8];
                this.moveTimer = record[9];
                this.partnerIndex = record[10];
                this.hitCount = record[11];
                if (this.hitCount == 1) {
                }
                this.attackRange = 0;
                // groupId -1 asks a kind-4 trigger in state 31 to measure this swing's segment
                // count and angle from the trigger's position.
                this.groupId = -1;
                this.drawScaleX = this.moveTimer;
                this.drawScale = this.moveTimer;
                this.animator.scaleX = this.drawScaleX;
                this.animator.scaleY = this.drawScale;
                break;
            case 15:
                // Kind 15 takes record[7] as a size percentage that scales its box after the
                // switch.
                this.groupId = record[4];
                this.drawScaleX = record[7];
                this.drawScale = this.drawScaleX;
                break;
            case 16:
                this.drawLayer = 99;
                this.drawScaleX = record[7];
                this.drawScale = this.drawScaleX;
                this.partnerIndex = record[8];
                // Kind 16, run by updateAttach, counts down 50 frames once set off. Starting
                // states 0, 3, 9 and 12 give controlMode 0, and all others give 1.
                this.attackRange = 50;
                this.hitCount = 0;
                if (record[5] == 0 || record[5] == 3 || record[5] == 9 || record[5] == 12) {
                    this.controlMode = 0;
                } else {
                    this.controlMode = 1;
                }
                break;
            case 17:
                // Kind 17 runs updateWithPlayer. groupId 0 is the first step of its timed cycle;
                // initialSpeed and moveTimer are the two wait lengths and attackRange the first
                // wait.
                this.flags |= 16;
                this.drawLayer = 99;
                this.drawScaleX = record[7];
                this.drawScale = this.drawScaleX;
                this.partnerIndex = record[8];
                this.initialSpeed = record[10];
                this.moveTimer = record[11];
                this.attackRange = record[9];
                setState(0);
                this.groupId = 0;
                break;
            case 18:
                this.layer = 3;
                // Kind 18 runs updateAi2. initialSpeed takes animIndex so that pieces spawned from
                // the same object can be matched in state 9, and attackCount -1 marks that the
                // first piece has not been spawned.
                this.flags |= 16;
                this.drawLayer = 99;
                this.controlMode = 0;
                if (record[4] == 1) {
                    this.controlMode = 1;
                }
                this.groupId = 0;
                this.initialSpeed = this.animIndex;
                this.attackCount = -1;
                this.attackRange = record[7];
                this.partnerIndex = record[8];
                this.drawScaleX = record[9];
                this.drawScale = this.drawScaleX;
                break;
            case 21:
                // Kind 21 is the block pushed in interactWithPlayer. Starting states 0 and 1 give
                // initialSpeed 1 and states 4 and 5 give 2, while states 2 and 3 are moved to 4
                // with initialSpeed 2. Any other start keeps 0.
                this.initialSpeed = 0;
                if (record[5] == 0 || record[5] == 1) {
                    this.initialSpeed = 1;
                } else if (record[5] == 4 || record[5] == 5) {
                    this.initialSpeed = 2;
                } else if (record[5] == 2 || record[5] == 3) {
                    record[5] = 4;
                    this.initialSpeed = 2;
                }
                this.drawLayer = 100;
                this.layer = 2;
                break;
            case 27:
                this.flags |= 16;
                this.drawLayer = 100;
                // Kind 27 health comes from foeHealth by difficulty.
                this.health = foeHealth[GameEngine.difficulty];
                // A record[4] of 16 or more carries a part worth 16 that sets initialSpeed to 1.
                // For example 17 gives initialSpeed 1 and leaves 1, which selects controlMode 1
                // below.
                if (record[4] >= 16) {
                    this.initialSpeed = 1;
                    record[4] = (short) (record[4] - 16);
                }
                if (record[4] == 1 || record[5] >= 26) {
                    this.controlMode = 1;
                } else {
                    this.controlMode = 0;
                }
                // Mode-1 foes use the states from 26 up, so a lower starting state is moved up by
                // 26: state 3 becomes 29.
                if (this.controlMode == 1 && record[5] < 26) {
                    record[5] = (short) (record[5] + 26);
                }
                this.attackCount = 0;
                this.minGap = 50;
                this.maxGap = -1;
                this.attackReach = 150;
                initCombat();
                break;
            case 28:
                this.layer = 2;
                this.drawLayer = 0;
                break;
            case 29:
                // Kind 29 is an energy pickup run by updatePickup; pickups that start in state 0
                // or 1 add one to energyTotal.
                this.drawLayer = 103;
                if (record[5] == 0 || record[5] == 1) {
                    energyTotal++;
                }
                if (GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
                    // In level type 4 pickups are drawn at scale 1.
                    this.drawScale = 1;
                    this.drawScaleX = 1;
                    this.animator.scaleX = this.drawScaleX;
                    this.animator.scaleY = this.drawScale;
                }
                break;
            case 30:
                this.drawLayer = 0;
                // Kind 30 runs updatePatrol. Starting states 23 and 43 draw at layer 20, and state
                // 50 is drawn from the start.
                if (record[5] == 23 || record[5] == 43) {
                    this.drawLayer = 20;
                }
                if (record[5] == 50) {
                    this.flags |= 16;
                }
                this.initialSpeed = record[4];
                this.groupId = record[5];
                this.attackRange = record[7];
                this.attackCount = record[8];
                this.moveTimer = record[9];
                this.collisionMask = record[10];
                // Starting states 64 to 67 and 69 draw at layer 1, and a moveTimer of 0 or less
                // becomes 10.
                if (record[5] == 64 || record[5] == 65 || record[5] == 67 || record[5] == 66 || record[5] == 69) {
                    this.drawLayer = 1;
                    if (this.moveTimer <= 0) {
                        this.moveTimer = 10;
                    }
                    // controlMode is moveTimer plus 46, so the default 10 gives 56.
                    this.controlMode = (this.moveTimer + 17) + 20 + 9;
                }
                // The same starting states are all rewritten to 67 and start airborne with flag
                // 0x10.
                if (record[5] == 65 || record[5] == 64 || record[5] == 66 || record[5] == 69 || record[5] == 67) {
                    record[5] = 67;
                    this.airborne = true;
                    this.flags |= 16;
                }
                this.layer = 2;
                break;
            case 31:
                this.drawLayer = 1;
                break;
            case 32:
                this.flags |= 16;
                // Kind 32 is a camera zone run by updateHitZone. attackRange picks the mode and
                // initialSpeed the offset.
                this.attackRange = record[11];
                this.initialSpeed = record[12];
                // An offset of -1 means centre: half the screen width for the x modes 0 and 4,
                // half the screen height for the y modes 3 and 5.
                if ((this.attackRange == 0 || this.attackRange == 4) && this.initialSpeed == -1) {
                    this.initialSpeed = Layout.screenWidth / 2;
                }
                if ((this.attackRange == 3 || this.attackRange == 5) && this.initialSpeed == -1) {
                    this.initialSpeed = Layout.screenHeight / 2;
                }
                break;
            case 33:
                this.drawLayer = 2;
                // Kind 33 is a collectible; partnerIndex names the kind 36 it releases.
                this.partnerIndex = record[7];
                // Each kind 33 takes the next index in order of creation, and that index is its
                // bit in gemsCollected.
                this.controlMode = nextCollectibleIndex;
                nextCollectibleIndex++;
                // In game mode 1, or when its bit is already set, it starts in state 2, which
                // updateCollectible treats as already taken.
                if (GameEngine.gameMode == 1 || (GameEngine.gemsCollected & (1 << this.controlMode)) != 0) {
                    record[5] = 2;
                }
                break;
            case 34:
                this.flags |= 16;
                this.drawLayer = 100;
                // Kind 34 keeps six AI values. Mode 1 copies record[10] to record[12] into the
                // first three and sets the fourth to 1.
                this.aiState = new int[6];
                if (record[4] == 1) {
                    this.controlMode = 1;
                    this.attackCount = -1;
                    for (int i = 0; i < 3; i++) {
                        this.aiState[i] = record[i + 10];
                    }
                    this.aiState[3] = 1;
                    this.partnerIndex = record[9];
                    this.health = captainMode1Health[GameEngine.difficulty];
                } else {
                    this.controlMode = 0;
                    this.health = captainHealth[GameEngine.difficulty];
                }
                this.aiState[4] = 0;
                this.aiState[5] = 0;
                // Starting state 23 is a captain placed with 0 health and drawn at layer 101.
                if (record[5] == 23) {
                    this.drawLayer = 101;
                    this.health = 0;
                }
                this.minGap = 65;
                this.maxGap = 9999;
                this.attackReach = 20;
                // initialSpeed and moveTimer are the left and right limits: posX plus record[7],
                // and that plus record[8]. For example x 300 with record[7] -100 and record[8] 200
                // gives 200 and 400.
                this.initialSpeed = this.posX + record[7];
                this.moveTimer = (this.posX + record[7]) + record[8];
                this.groupId = 0;
                this.attackRange = 100;
                initCombat();
                break;
            case 35:
                this.drawLayer = 0;
                break;
            case 36:
                this.drawLayer = 3;
                // Kind 36 always starts in state 0, whatever the record says.
                record[5] = 0;
                break;
            case 37:
                this.drawLayer = 101;
                GameEngine.maxHealth = 52;
                this.health = GameEngine.maxHealth;
                this.hitStun = 0;
                this.drawScale = 100;
                this.drawScaleX = 100;
                this.animator.scaleX = this.drawScaleX;
                this.animator.scaleY = this.drawScale;
                // record[7] sets the scroll drift, negated into 8.8: 4 gives -1024, and 0 or less
                // gives -2048.
                if (record[7] <= 0) {
                    GameEngine.cameraDrift = -2048;
                } else {
                    GameEngine.cameraDrift = -(record[7] << 8);
                }
                break;
            case 38:
                this.drawLayer = 100;
                this.health = foeHealth[GameEngine.difficulty];
                // This branch leaves the switch early, so homeX and homeY are set only outside
                // level type 4.
                if (GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
                    this.drawScale = 1;
                    this.drawScaleX = 1;
                    this.animator.scaleX = this.drawScaleX;
                    this.animator.scaleY = this.drawScale;
                    this.controlMode = record[8];
                    // Mode-2 hazards start hidden in state 9, where updateHazard waits for the
                    // scroll to reach them.
                    if (this.controlMode == 2) {
                        record[5] = 9;
                        this.flags |= 128;
                    }
                    break;
                }
                this.homeX = this.posX;
                this.homeY = this.posY;
                break;
            case 39:
                this.drawLayer = 2;
                this.depth = 0;
                // The first kind 39 creates the shared 20-slot pool.
                if (activeActors == null) {
                    activeActors = new Creature[20];
                }
                int slot = 0;
                while (true) {
                    if (slot >= activeActors.length) {
                        break;
                    } else if (activeActors[slot] != null) {
                        slot++;
                    } else {
                        activeActors[slot] = this;
                        break;
                    }
                }
                // Clearing flag 0x10 marks the slot free, which is the test updateShip uses to
                // fire from it.
                this.flags &= -17;
                break;
            case 41:
                this.drawLayer = 100;
                this.drawScale = 1;
                this.drawScaleX = 1;
                this.animator.scaleX = this.drawScaleX;
                this.animator.scaleY = this.drawScale;
                break;
            case 42:
                this.drawLayer = 102;
                // Kind 42 runs updateMechanism; attackRange is its first countdown and
                // partnerIndex names a linked kind 42.
                this.attackRange = record[7];
                this.partnerIndex = record[8];
                // Starting states 19 to 23 and 29 are drawn from the start, on layer 3 at draw
                // layer 99.
                if ((record[5] >= 19 && record[5] <= 23) || record[5] == 29) {
                    this.drawLayer = 99;
                    this.flags |= 16;
                    this.layer = 3;
                }
                this.controlMode = record[4];
                break;
            case 44:
                this.drawLayer = 99;
                break;
            case 47:
                this.flags |= 16;
                this.drawLayer = 99;
                // Kind 47 moves between two limits in move(). groupId is the speed in 8.8,
                // record[11] pixels per step.
                this.groupId = record[11] << 8;
                this.attackRange = record[12];
                this.attackCount = 0;
                this.controlMode = record[4];
                // Modes 0 and 2 travel along x between posX plus record[7] and that plus
                // record[9]; other modes travel along y using record[8] and record[10].
                if (this.controlMode == 0 || this.controlMode == 2) {
                    this.initialSpeed = this.posX + record[7];
                    this.moveTimer = (this.posX + record[7]) + record[9];
                    this.velX = this.groupId;
                    this.velY = 0;
                } else {
                    this.initialSpeed = this.posY + record[8];
                    this.moveTimer = (this.posY + record[8]) + record[10];
                    this.velX = 0;
                    this.velY = this.groupId;
                }
                // The limits are ordered so that initialSpeed is the lower one: posX 100 with
                // record[7] 50 and record[9] -80 gives 150 and 70 before the swap and 70 and 150
                // after it.
                if (this.initialSpeed > this.moveTimer) {
                    int swap = this.initialSpeed;
                    this.initialSpeed = this.moveTimer;
                    this.moveTimer = swap;
                }
                this.hitCount = 1;
                // hitCount 1 means moving; starting state 0 begins stopped with no speed.
                if (record[5] == 0) {
                    this.hitCount = 0;
                    this.velX = 0;
                    this.velY = 0;
                }
                break;
            case 48:
                this.flags |= 16;
                this.drawLayer = 98;
                // Kind 48 alternates in patrol(): initialSpeed and moveTimer are the lengths of
                // its two states, and hitCount from record[4] switches it on.
                this.initialSpeed = record[7];
                this.moveTimer = record[8];
                this.attackRange = 0;
                this.attackCount = 0;
                this.hitCount = record[4];
                this.layer = 2;
                break;
            case 49:
                this.flags |= 16;
                this.drawLayer = 99;
                // Kind 49 moves between posY plus record[7] and that plus record[8] in bounceY, at
                // record[9] pixels per step. It starts stopped with hitCount 0.
                this.groupId = record[9] << 8;
                this.initialSpeed = this.posY + record[7];
                this.moveTimer = (this.posY + record[7]) + record[8];
                this.velX = 0;
                this.velY = this.groupId;
                this.hitCount = 0;
                break;
            case 50:
                this.flags |= 16;
                this.drawLayer = 99;
                // Kind 50 is a rotating bar run by orbit. groupId is the degrees turned per step;
                // a negative step gets 360 added once, so -10 becomes 350.
                this.groupId = record[7];
                if (this.groupId < 0) {
                    this.groupId += 360;
                }
                this.attackRange = 0;
                this.attackCount = record[8];
                // scaleY holds the bar's angle in degrees, and attackCount the frames between
                // steps.
                this.scaleY = record[9];
                this.initialSpeed = 0;
                this.hitCount = record[4];
                break;
            case 51:
                this.drawLayer = 99;
                // Kind 51 is a switch whose eight targets are object ids from record[7] to
                // record[14]; attackRange is the tile argument it uses once.
                this.aiState = new int[8];
                for (int i = 0; i < 8; i++) {
                    this.aiState[i] = record[i + 7];
                }
                this.attackRange = record[15];
                this.hitCount = 0;
                break;
            case 53:
                // controlMode is 1 for a roll of 1, 2 for a roll of 2 and 0 for any other roll;
                // record[4] of 100 overrides the roll.
                int roll = GameEngine.randomRange(0, 3);
                this.controlMode = 0;
                if (roll == 1) {
                    this.controlMode = 1;
                } else if (roll == 2) {
                    this.controlMode = 2;
                }
                if (record[4] == 100) {
                    this.controlMode = 100;
                }
                this.flags |= 16;
                this.drawLayer = 100;
                this.health = bruteHealth[GameEngine.difficulty];
                this.minGap = 40;
                this.maxGap = -1;
                this.attackReach = 25;
                initCombat();
                break;
            case 54:
                this.drawLayer = 0;
                // Kind 54 runs updateStateTimer. Starting states above 4 get groupId 1, which
                // updateStateTimer keeps in the 5 to 9 range.
                this.initialSpeed = record[7];
                this.moveTimer = record[8];
                this.collisionMask = record[9];
                if (record[5] <= 4) {
                    this.groupId = 0;
                } else {
                    this.groupId = 1;
                }
                // Starting states 1 to 4 and 6 to 9 are rewritten to 3 or 8 and start active, with
                // controlMode as the period in frames: moveTimer plus initialSpeed plus 26, so 10
                // and 20 give 56.
                if (record[5] == 1 || record[5] == 2 || record[5] == 3 || record[5] == 4 || record[5] == 6 || record[5] == 7 || record[5] == 8 || record[5] == 9) {
                    this.controlMode = ((this.moveTimer + 13) + this.initialSpeed) + 13;
                    if (record[5] <= 4) {
                        record[5] = 3;
                    } else {
                        record[5] = 8;
                    }
                    this.airborne = true;
                    this.flags |= 16;
                }
                this.layer = 2;
                break;
            case 55:
                this.drawLayer = 99;
                // Kind 55 runs updateSpawnState. attackCount -1 marks that no piece has been
                // spawned yet.
                this.attackCount = -1;
                this.attackRange = record[7];
                this.initialSpeed = 0;
                this.moveTimer = 0;
                this.partnerIndex = record[8];
                // In starting state 0, moveTimer takes animIndex and is later used as an object
                // id.
                if (record[5] == 0) {
                    this.moveTimer = this.animIndex;
                }
                this.hitCount = 0;
                break;
            case 56:
                this.layer = 2;
                this.drawLayer = 99;
                this.hitCount = 0;
                // Kind 56 is a growing chain run by updateChain. record[4] of 2 means mode 0 with
                // groupId 1, which keeps the chain from writing tiles.
                if (record[4] == 2) {
                    this.groupId = 1;
                    record[4] = 0;
                }
                this.controlMode = record[4];
                // Mode 1 starts active and already growing.
                if (this.controlMode == 1) {
                    this.flags |= 16;
                    this.hitCount = 1;
                }
                this.attackRange = record[7];
                this.attackCount = 0;
                // waitTimer holds the growth direction: 0 up, 1 right, 2 down, 3 left. Without
                // record[8] it comes from the start: states 12 and up give 1, and facing left adds
                // 2, so state 14 facing left gives 3.
                if (record[8] != 0) {
                    this.waitTimer = record[8];
                } else {
                    this.waitTimer = record[5] < 12 ? 0 : 1;
                    this.waitTimer += this.facingLeft ? 2 : 0;
                }
                // Direction 2 also sets flag 2.
                if (this.waitTimer == 2) {
                    this.flags |= 2;
                }
                break;
            case 57:
                this.drawLayer = 0;
                // Kind 57 runs updateTarget; partnerIndex names the object it releases and
                // attackRange how many times it releases it.
                this.partnerIndex = record[7];
                this.attackRange = record[8];
                this.initialSpeed = 1;
                record[5] = 0;
                this.hitCount = 0;
                this.flags |= 128;
                this.flags |= 16;
                this.controlMode = record[4];
                // controlMode is one-based here, so mode 1 fills spritePool[0].
                if (GameEngine.gameMode == 2 && this.controlMode > 0) {
                    spritePool[this.controlMode - 1] = this;
                }
                break;
            case 58:
                this.drawLayer = 0;
                break;
            case 60:
                this.drawLayer = 99;
                this.layer = 2;
                break;
            case 61:
                this.drawLayer = 100;
                // Kind 61 health comes from sorcererHealth: entry 0 in level type 4 and entry 1
                // elsewhere.
                if (GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
                    this.health = sorcererHealth[0];
                } else {
                    this.health = sorcererHealth[1];
                }
                // The arena top is the creature's own y plus record[8], and the bottom adds
                // record[10] to that.
                arenaTop = this.posY + record[8];
                // The arena spans posX plus record[7] to that plus record[9] across.
                arenaLeft = this.posX + record[7];
                arenaRight = this.posX + record[7] + record[9];
                arenaBottom = this.posY + record[8] + record[10];
                break;
            case 65:
                // Kind 65 in state 5 or 7 is a chaser run by chasePlayer. record[4] 0 gives
                // hitCount 4 and controlMode 0, which keeps chasePlayer idle; any other value
                // starts at hitCount 0 and controlMode 1.
                if (record[5] == 5 || record[5] == 7) {
                    this.drawLayer = 102;
                    this.layer = 2;
                    if (record[4] == 0) {
                        this.hitCount = 4;
                        this.controlMode = 0;
                        break;
                    }
                    this.hitCount = 0;
                    this.controlMode = 1;
                    break;
                }
                // Other kind-65 states are the root of a stack: attackRange is its length,
                // waitTimer the first delay, initialSpeed the hold time at full length and
                // moveTimer the wait before it grows again.
                this.drawLayer = 102;
                this.hitCount = 0;
                this.parent = this;
                this.attackRange = record[7];
                this.attackCount = 0;
                this.waitTimer = record[8];
                this.initialSpeed = record[9];
                this.moveTimer = record[10];
                this.flags |= 16;
                break;
            case 66:
                this.drawLayer = 99;
                this.hitCount = 0;
                break;
            case 67:
                this.flags |= 16;
                this.drawLayer = 98;
                // Kind 67 switches between states 4 and 5 by hitCount, which starts at record[4].
                this.partnerIndex = record[7];
                this.hitCount = record[4];
                this.layer = 2;
                break;
            case 68:
                this.drawLayer = 99;
                // Kind 68 runs updateFrame. States up to 2 keep the start y as the rest height in
                // groupId and record[7] as the pause there; states 3 to 5 use record[7] as a
                // countdown.
                if (record[5] <= 2) {
                    this.flags |= 16;
                    this.groupId = this.posY;
                    this.initialSpeed = record[7];
                } else if (record[5] <= 5) {
                    this.flags |= 16;
                    this.waitTimer = record[7];
                } else if (record[5] >= 11) {
                    this.flags |= 16;
                }
                break;
            case 70:
                this.drawLayer = 100;
                break;
            case 72:
                this.layer = 3;
                this.drawLayer = 102;
                // Kind 72 takes health by difficulty, its scale from record[8], and travel limits
                // from record[9] and record[11] in the same way as the captain.
                this.health = healthByDifficulty[GameEngine.difficulty];
                this.controlMode = record[7];
                this.drawScale = record[8];
                this.drawScaleX = this.drawScale;
                this.initialSpeed = this.posX + record[9];
                this.moveTimer = (this.posX + record[9]) + record[11];
                this.minGap = 60;
                this.maxGap = 9999;
                this.attackReach = 10;
                if (this.controlMode == 3) {
                }
                break;
            case 74:
                this.drawLayer = 101;
                break;
            case 76:
                this.flags |= 16;
                this.drawLayer = 300;
                // Kind 76 walks the point table in updateRoute: partnerIndex is the key of the
                // starting row, initialSpeed the start mode and groupId 0 the first phase.
                this.partnerIndex = record[7];
                this.initialSpeed = record[8];
                this.attackCount = -1;
                this.groupId = 0;
                break;
            case 79:
                this.drawLayer = 99;
                break;
            case 80:
                this.layer = 3;
                this.drawLayer = 0;
                break;
            default:
                break;
        }
        // Every kind but 10 enters the starting state from the record, including any value
        // rewritten above.
        if (this.kind != 10) {
            setState(record[5]);
        }
        // Boxes: kinds 0 and 13 and the default path use updateBounds, kind 15 scales fixed
        // offsets, kinds 7, 10, 32 and 4 use record columns, and kind 2 uses record[12] and
        // record[13] from its own position.
        if (this.kind != 0 && this.kind != 13) {
            if (this.kind == 15) {
                // Box offsets scaled by the percentage in drawScaleX
                int top;
                int height;
                int width;
                int left;
                if (this.state == 8) {
                    // All offsets are percentages of the base box and round toward zero. For
                    // example, drawScaleX 50 in state 8 gives left -193 and width 205.
                    top = this.drawScaleX * -17 / 100;
                    left = this.drawScaleX * -387 / 100;
                    width = this.drawScaleX * 410 / 100;
                    height = this.drawScaleX * 231 / 100;
                } else if (this.state == 7) {
                    top = this.drawScaleX * -19 / 100;
                    left = this.drawScaleX * -433 / 100;
                    width = this.drawScaleX * 457 / 100;
                    height = this.drawScaleX * 256 / 100;
                } else {
                    top = this.drawScaleX * -19 / 100;
                    left = this.drawScaleX * -221 / 100;
                    width = this.drawScaleX * 245 / 100;
                    height = this.drawScaleX * 146 / 100;
                }
                int bottom = height + top;
                int right = width + left;
                // footHeight is 15 percent of drawScaleX, so 7 at 50.
                int footHeight = this.drawScaleX * 15 / 100;
                if (this.bounds == null) {
                    this.bounds = new int[4];
                    this.frameBoxes = new int[4];
                    this.altBounds = new int[4];
                }
                // Flags bit 0 (facing left) mirrors the box about posX. frameBoxes becomes a
                // footHeight-wide strip at the box's left edge, or its right edge when mirrored,
                // over the bottom footHeight rows. With drawScaleX 50 in state 8 facing right,
                // bounds span posX-193 to posX+12 and frameBoxes posX-193 to posX-186.
                if ((this.flags & 1) != 0) {
                    this.bounds[0] = -right + this.posX;
                    this.bounds[2] = -left + this.posX;
                    this.frameBoxes[0] = this.bounds[2] - footHeight;
                    this.frameBoxes[2] = this.bounds[2];
                } else {
                    this.bounds[0] = left + this.posX;
                    this.bounds[2] = right + this.posX;
                    this.frameBoxes[0] = this.bounds[0];
                    this.frameBoxes[2] = this.bounds[0] + footHeight;
                }
                this.bounds[1] = this.posY + top;
                this.bounds[3] = bottom + this.posY;
                this.frameBoxes[1] = this.bounds[3] - footHeight;
                this.frameBoxes[3] = this.bounds[3];
                // altBounds starts as a copy of bounds.
                this.altBounds[0] = this.bounds[0];
                this.altBounds[1] = this.bounds[1];
                this.altBounds[2] = this.bounds[2];
                this.altBounds[3] = this.bounds[3];
            } else if (this.kind != 7 && this.kind != 10 && this.kind != 32 && this.kind != 4) {
                if (this.kind == 2) {
                    this.bounds = new int[4];
                    this.frameBoxes = new int[4];
                    this.altBounds = new int[4];
                    this.bounds[0] = this.posX;
                    this.bounds[1] = this.posY;
                    this.bounds[2] = this.bounds[0] + record[12];
                    this.bounds[3] = this.bounds[1] + record[13];
                } else {
                    updateBounds();
                }
            } else {
                // The box is offset from the position by record[7] and record[8] and sized by
                // record[9] and record[10].
                this.bounds = new int[4];
                this.frameBoxes = new int[4];
                this.altBounds = new int[4];
                this.bounds[0] = record[7] + this.posX;
                this.bounds[1] = record[8] + this.posY;
                this.bounds[2] = this.bounds[0] + record[9];
                this.bounds[3] = this.bounds[1] + record[10];
                // Kind 10 also gets a second box at its position, sized by record[11] and
                // record[12], which attackRange mode 1 of updateTriggers tests.
                if (this.kind == 10) {
                    this.frameBoxes[0] = this.posX;
                    this.frameBoxes[1] = this.posY;
                    this.frameBoxes[2] = this.frameBoxes[0] + record[11];
                    this.frameBoxes[3] = this.frameBoxes[1] + record[12];
                }
                // A mode-1 kind 7 takes record[7] and record[8] as absolute coordinates rather
                // than offsets.
                if (this.kind == 7 && this.controlMode == 1) {
                    this.bounds[0] = record[7];
                    this.bounds[1] = record[8];
                    this.bounds[2] = this.bounds[0] + record[9];
                    this.bounds[3] = this.bounds[1] + record[10];
                }
            }
        } else {
            updateBounds();
        }
    }

    /**
     * Starts a fighter (kinds 0, 13, 27, 34 and 53) with no fight under way: not engaged and no
     * delay running. Fighters made by createSprite start the same way from the field defaults.
     */
    void initCombat() {
        this.engaged = false;
        this.delayTimer = 0;
    }

    /**
     * Runs the change branch of setState again for the state already stored, for a caller that
     * wrote state directly: the animation restarts from its first frame and the bounds are
     * rebuilt on the next update.
     */
    void applyState() {
        this.animFrame = 0;
        this.altFrameSet = 0;
        this.animTimer = 0;
        this.flags &= ~0x40;
        this.boundsDirty = true;
        this.airborne = false;
    }

    /**
     * Runs a kind-55 piece. In state 0 it spawns the first follow-on piece at its leading edge, in
     * state 1 it spawns the next each time its animation ends until attackCount reaches
     * attackRange, and in state 2 it writes tile 20 along its top and bottom tile rows. While it
     * grows, the partner of the object whose id is moveTimer is kept at the leading edge, so that
     * object and its partner must exist.
     */
    private void updateSpawnState() {
        switch (this.state) {
            case 0:
                // This runs once, since attackCount moves from -1 to 0 before the spawn.
                if (this.hitCount == 1 && this.attackCount == -1) {
                    this.attackCount = 0;
                    createSprite(55, 39, 1, 99);
                    // createSprite leaves the new actor in newSprite. It is configured, added,
                    // and then the reference is cleared so it is not reused.
                    newSprite.flags |= 16;
                    newSprite.attackRange = this.attackRange;
                    newSprite.attackCount = this.attackCount;
                    newSprite.moveTimer = this.moveTimer;
                    // The leading edge is bounds[0] when facing left and bounds[2] otherwise.
                    newSprite.posX = this.facingLeft ? this.bounds[0] : this.bounds[2];
                    newSprite.facingLeft = this.facingLeft;
                    newSprite.hitCount = 1;
                    GameEngine.recycleObject(newSprite);
                    newSprite = null;
                    GameEngine.findActorById(GameEngine.findActorById(this.moveTimer).partnerIndex).posX = this.facingLeft ? this.bounds[0] : this.bounds[2];
                }
                break;
            case 1:
                if (resetFrameIfDone()) {
                    setState(2);
                    updateBounds();
                    this.attackCount++;
                    if (this.attackCount < this.attackRange) {
                        createSprite(55, 39, 1, 99);
                        newSprite.flags |= 16;
                        newSprite.attackRange = this.attackRange;
                        newSprite.attackCount = this.attackCount;
                        newSprite.moveTimer = this.moveTimer;
                        newSprite.posX = this.facingLeft ? this.bounds[0] : this.bounds[2];
                        newSprite.facingLeft = this.facingLeft;
                        newSprite.hitCount = 1;
                        GameEngine.recycleObject(newSprite);
                        newSprite = null;
                    }
                    break;
                }
                updateBounds();
                GameEngine.findActorById(GameEngine.findActorById(this.moveTimer).partnerIndex).posX = this.facingLeft ? this.bounds[0] : this.bounds[2];
                break;
            case 2:
                if (this.hitCount == 1) {
                    this.hitCount = 2;
                    this.flags &= -17;
                    int startX = this.bounds[0] / 24;
                    int startY = this.bounds[1] / 24;
                    int endX = this.bounds[2] / 24;
                    int endY = this.bounds[3] / 24;
                    if (this.facingLeft) {
                        startX--;
                    } else {
                        endX++;
                    }
                    while (startX < endX) {
                        GameEngine.setTile(startX, startY, 20);
                        GameEngine.setTile(startX, endY, 20);
                        startX++;
                    }
                }
                break;
            default:
                break;
        }
    }


    private void attachToTarget()
    {
        int[] boundsA = updateBounds();
        if (boundsA == null)
        {
            return;
        }
        Actor targetActor;

        if (attachment == null && partnerIndex != -1)
        {
            attachment = GameEngine.findActorById(partnerIndex);
        }
        if (attachment != null && attachment.kind == 33
                && attachment.state != 0)
        {
            GameEngine.removeObject(this);
            return;
        }
        if (attachment != null && attachment.kind == 0x38 && attachment.hitCount != 0)
        {
            GameEngine.removeObject(this);
            return;
        }
        if (!companionLeads)
        {
            targetActor = GameEngine.player;
        }
        else
        {
            targetActor = GameEngine.cursorActor;
        }
        if (attachment != null)
        {
            targetActor = attachment;
        }
        if (animIndex == 0x1a9)
        {
        }
        if (rectsOverlap(targetActor.bounds, boundsA))
        {
            if (attachment != null)
            {
                posX = attachment.posX;
                posY = attachment.posY + -80;
                if (attachment == GameEngine.player && (GameEngine.player.state == 0x44
                   || GameEngine.player.state == 0x76 || GameEngine.player.state == 0x77
                   || GameEngine.player.state == 0x78 || GameEngine.player.state == 0x79
                   || GameEngine.player.state == 0x7a))
                {
                    int rideOffset = 30;
                    if (GameEngine.player.facingLeft)
                    {
                        rideOffset = -30;
                    }
                    posX = rideOffset + posX;
                }
                if (attachment.child != null)
                {
                    attachment.releaseMover();
                }
            }
            attackRange = 1;
            flags = flags & -129;
            if (controlMode == 1)
            {
                bounds[0] = boundsA[0];
                bounds[1] = boundsA[1];
                bounds[2] = boundsA[2];
                bounds[3] = boundsA[3];
                controlMode = 0;
            }
        }
        if (attackRange == 1 && !rectsOverlap(targetActor.bounds, boundsA)
             && controlMode != 2)
        {
            setAttachment(null);
            GameEngine.removeObject(this);
        }
    }

    private void serialize()
    {
        if (GameEngine.levelTypes[GameEngine.levelIndex] == 4 ? anchorX < GameEngine.cameraX >> 8
            : !rectsOverlap(bounds, GameEngine.player.bounds))
        {
            return;
        }
        GameEngine.writeShort(saveBuffer, 0, (short)animIndex);
        GameEngine.writeShort(saveBuffer, 2, (short)posX);
        GameEngine.writeShort(saveBuffer, 4, (short)posY);
        GameEngine.writeShort(saveBuffer, 6, (short)anchorX);
        GameEngine.writeShort(saveBuffer, 8, (short)(GameEngine.player.facingLeft ? 1 : 0));
        GameEngine.writeShort(saveBuffer, 10, (short)GameEngine.timers[0]);
        GameEngine.writeShort(saveBuffer, 12, (short)GameEngine.timers[3]);
        GameEngine.writeShort(saveBuffer, 14, (short)(GameEngine.timers[2] / 1000));
        GameEngine.writeByte(saveBuffer, 16, (byte)GameEngine.coinsCollected);
        GameEngine.writeByte(saveBuffer, 17, (byte)GameEngine.gemsCollected);
        GameEngine.removeObject(this);
        for (int l = 0; l < GameEngine.objectCount; l++)
        {
            if (GameEngine.objects[l] != null
                && GameEngine.objects[l].startY != -98)
            {
                GameEngine.storeObject(GameEngine.objects[l], GameEngine.objects[l].startY);
            }
        }

        for (int index = 0; index < GameEngine.objectCount; index++)
        {
            if (GameEngine.itemFlags[index] == -99)
            {
                GameEngine.entityData[index * 14] = -99;
            }
        }
    }

    private void chargeAttack()
    {
        switch (state)
        {
        default:
            break;

        case 9:
        case 7:
        case 8:
            if (GameEngine.player.state == 0x44
                 || GameEngine.player.state == 0x76 || GameEngine.player.state == 0x77
                 || GameEngine.player.state == 0x78 || GameEngine.player.state == 0x79
                 || GameEngine.player.state == 0x7a)
            {
                if (rectsOverlap(GameEngine.player.bounds, frameBoxes))
                {
                    if (jumpQueued)
                    {
                        if (aimX == 0 && aimY == 0)
                        {
                            GameEngine.player.setState(21);
                            GameEngine.player.velX = facingLeft ? 0x800 : -2048;
                            return;
                        }
                        int gapX = aimX - GameEngine.player.posX;
                        if (facingLeft)
                        {
                        }
                        GameEngine.player.velX = (gapX * 256) / 14;
                        GameEngine.player.velY = ((aimY - GameEngine.player.posY) * 256) / 14;
                        GameEngine.player.alpha = aimTime;
                        GameEngine.player.targetScale = aimTime;
                        if (GameEngine.player.targetScale < GameEngine.player.drawScale)
                        {
                            GameEngine.player.setState(70);
                            return;
                        } else
                        {
                            GameEngine.player.setState(69);
                            return;
                        }
                    }
                    GameEngine.player.velX = 0;
                    GameEngine.player.velY = 0;
                    GameEngine.player.setState(180);
                    GameEngine.player.waitTimer = 0;
                    GameEngine.player.attackRange = 30;
                }
            }
            break;
        }
    }

    private void updatePickup()
    {
        Creature targetActor;
        if (!companionLeads)
        {
            targetActor = GameEngine.player;
        } else
        {
            targetActor = GameEngine.cursorActor;
        }
        switch (state)
        {
        default:
            break;

        case 0:
            if (collidesWith(targetActor))
            {
                setState(4);
                flags = flags | 0x10;
                initialSpeed = posX - GameEngine.viewX;
                moveTimer = posY - GameEngine.cameraY;
                GameEngine.playTrack(29, 1, false);
            }
            break;

        case 1:
            if (collidesWith(GameEngine.player))
            {
                accelX = GameEngine.cameraDrift;
                velX = ((GameEngine.player.posX - posX) / 4) << 8;
                velY = ((GameEngine.player.posY - posY) / 4) << 8;
                setState(2);
                GameEngine.playTrack(29, 1, false);
            }
            break;

        case 2:
            if (resetFrameIfDone())
            {
                velX = 0;
                velY = 0;
                posX = GameEngine.player.posX;
                posY = GameEngine.player.posY;
                anchorX = GameEngine.player.anchorX + 1;
                setState(3);
                // incrementCounter runs before the cap, and bonusBarWidth never ends above 100.
                GameEngine.bonusBarWidth = GameEngine.bonusBarWidth + 12;
                GameEngine.incrementCounter(3);
                if (GameEngine.bonusBarWidth > 100)
                {
                    GameEngine.bonusBarWidth = 100;
                }
                GameEngine.popupTimer = 0;
                GameEngine.bonusPopup.posX = 21;
                GameEngine.bonusPopup.posY = 71;
            }
            break;

        case 3:
            if (resetFrameIfDone())
            {
                GameEngine.removeObject(this);
            }
            break;

        case 4:
            // fly towards the energy gauge on screen
            int dx = 80 - initialSpeed;
            // The target (80, 32) is a screen offset from the camera and matches the position held
            // in state 5. dist is the Manhattan distance to it.
            int dy = 32 - moveTimer;
            int dist = Math.abs(dx) + Math.abs(dy);
            if (dist < 20)
            {
                setState(5);
            } else
            {
                // Steps 20 px per tick toward the gauge, split between the axes by their share of
                // dist; 5120 is 20 px in 8-bit fixed point. For example, dx=60, dy=-20 and dist=80
                // give steps of +15 and -5. dist is at least 20 here, so the division is safe.
                initialSpeed += ((dx * 5120) / dist) >> 8;
                moveTimer = moveTimer + (((dy * 5120) / dist) >> 8);
            }
            posX = initialSpeed + GameEngine.viewX;
            posY = moveTimer + GameEngine.cameraY;
            break;

        case 5:
            posX = GameEngine.viewX + 80;
            posY = GameEngine.cameraY + 32;
            if (resetFrameIfDone())
            {
                GameEngine.incrementCounter(3);
                GameEngine.removeObject(this);
            }
            break;
        }
    }

    private void updateHitZone()
    {
        Actor targetActor;
        if (!companionLeads)
        {
            targetActor = GameEngine.player;
        } else
        {
            targetActor = GameEngine.cursorActor;
        }
        switch (attackRange)
        {
        case 2:
        default:
            break;

        case 0:
            if (rectsOverlap(targetActor.bounds, bounds)
                 && (targetActor != GameEngine.player
                 || (GameEngine.player.state != 0x40
                 && GameEngine.player.state != 0x41 && GameEngine.player.state != 0x42)))
            {
                GameEngine.cameraTargetX = posX - initialSpeed;
                return;
            }
            break;

        case 1:
            if (rectsOverlap(GameEngine.cameraRect, bounds)
                 && bounds[0] < GameEngine.cameraRect[0]
                 && bounds[2] > GameEngine.cameraRect[2])
            {
                GameEngine.cameraLocked = true;
                GameEngine.cameraMinX = bounds[0];
                GameEngine.cameraMaxX = bounds[2];
                boundsEnabled = true;
                minX = bounds[0];
                maxX = bounds[2];
                return;
            }
            break;

        case 3:
            if (rectsOverlap(targetActor.bounds, bounds))
            {
                GameEngine.cameraTargetY = posY - initialSpeed;
                return;
            }
            break;

        case 4:
            if (rectsOverlap(targetActor.bounds, bounds))
            {
                GameEngine.cameraTargetX = targetActor.posX - initialSpeed;
                return;
            }
            break;

        case 5:
            if (rectsOverlap(targetActor.bounds, bounds))
            {
                GameEngine.cameraTargetY = targetActor.posY - initialSpeed;
                return;
            }
            break;

        case 6:
        case 7:
            if (companionLeads)
            {
                if (rectsOverlap(targetActor.bounds, bounds))
                {
                    attackRange = 7;
                    GameEngine.cameraLocked = true;
                    GameEngine.cameraMinX = bounds[0];
                    GameEngine.cameraMaxX = bounds[2];
                    GameEngine.cameraMinY = bounds[1];
                    GameEngine.cameraMaxY = bounds[3];
                    if (GameEngine.cameraMaxY - GameEngine.cameraMinY < Layout.screenHeight)
                    {
                        GameEngine.cameraMaxY = GameEngine.cameraMinY + Layout.screenHeight;
                    }
                    boundsEnabled = true;
                    minX = bounds[0];
                    maxX = bounds[2];
                    minY = bounds[1];
                    maxY = bounds[3];
                    return;
                }
            } else
            if (attackRange == 7)
            {
                flags = flags & -33;
                flags = flags & -129;
                GameEngine.cameraLocked = false;
                boundsEnabled = false;
                GameEngine.cameraMinX = GameEngine.cameraMaxX = GameEngine.cameraMinY = GameEngine.cameraMaxY = 0;
                attackRange = -1;
                return;
            }
            break;
        }
    }

    private void updateCollectible()
    {
        switch (state)
        {
        default:
            break;

        case 0:
            if (isMenuKey(GameEngine.player.state) && rectsOverlap(GameEngine.player.bounds, bounds))
            {
                pauseHeld = true;
                if (GameEngine.hasEnabledFlag(65568))
                {
                    setState(1);
                    GameEngine.player.setState(0x7b);
                }
            }
            break;

        case 1:
            if (resetFrameIfDone())
            {
                if (attachment == null && partnerIndex != -1)
                {
                    attachment = GameEngine.findActorById(partnerIndex);
                }
                if (attachment != null && attachment.kind == 36)
                {
                    attachment.posX = posX + 21;
                    attachment.posY = posY + 15;
                    attachment.velY = -1024;
                    attachment.setState(1);
                    attachment.waitTimer = 3;
                }
                setState(2);
                GameEngine.gemsCollected = GameEngine.gemsCollected | 1 << controlMode;
                GameEngine.coinsCollected = GameEngine.coinsCollected + 1;
            }
            break;
        }
    }

    private void updateTargeting()
    {
        switch (state)
        {
        default:
            break;

        case 1:
            if (resetFrameIfDone())
            {
                waitTimer--;
                if (waitTimer < 1)
                {
                    waitTimer = 1;
                }
                velX = ((((GameEngine.player.bounds[0] + GameEngine.player.bounds[2]) / 2 - posX) / waitTimer) << 8);
                velY = ((((GameEngine.player.bounds[1] + GameEngine.player.bounds[3]) / 2 - posY) / waitTimer) << 8);
                if (rectsOverlap(GameEngine.player.bounds, bounds) || waitTimer == 1)
                {
                    velX = velY = 0;
                    posX = (GameEngine.player.bounds[0] + GameEngine.player.bounds[2]) / 2;
                    posY = (GameEngine.player.bounds[1] + GameEngine.player.bounds[3]) / 2;
                    drawLayer = 200;
                    setState(3);
                    GameEngine.playSound(27);
                    return;
                }
            }
            break;

        case 3:
            if (resetFrameIfDone())
            {
                drawLayer = 3;
                GameEngine.clearEnemies();
                GameEngine.setGameState(17);
                GameEngine.removeObject(this);
                GameEngine.progressBarSprite.setState(GameEngine.progressStage);
                if (GameEngine.player.state == 0x43)
                {
                    GameEngine.player.attackRange = 1;
                    return;
                }
            }
            break;
        }
    }

    private void updateShip()
    {
        // The cheat key is checked first and returns at once, so nothing else updates on the tick
        // that switches screens.
        if (GameEngine.cheatEnabled && GameEngine.hasEnabledFlag(1024))
        {
            GameEngine.setGameState(15);
            return;
        }
        // ticksSinceShot is the fire cooldown: it counts up every tick and is reset when a shot fires.
        // Manual fire needs more than 3 ticks, auto fire more than 13.
        ticksSinceShot++;
        if (boundsEnabled)
        {
            if (minX > 0 && posX < minX)
            {
                posX = minX;
            } else
            if (maxX > 0 && posX > maxX)
            {
                posX = maxX;
            }
            if (minY > 0 && posY < minY)
            {
                posY = minY;
            } else
            if (maxY > 0 && posY > maxY)
            {
                posY = maxY;
            }
        }
        if (hitStun > 0)
        {
            hitStun = hitStun - 3;
            if (hitStun < 0)
            {
                hitStun = 0;
            }
        }
        if (health <= 0)
        {
            hitStun = 0;
            health = 0;
            setState(7);
        }
        if (GameEngine.bonusCount == 10)
        {
            accelX = GameEngine.cameraDrift * 2;
            anchorX = (GameEngine.cameraX >> 8) + -240;
        }
        if (GameEngine.bonusCount > 10)
        {
            accelX = GameEngine.cameraDrift * 2;
        } else
        {
            accelX = 0;
            anchorX = (GameEngine.cameraX >> 8) + -160;
        }
        // playingTrack is checked so track 7 is started or stopped once, not every tick.
        if (GameEngine.ammo > 0 && GameEngine.playingTrack != 7)
        {
            GameEngine.loopTrack(7);
        } else
        if (GameEngine.ammo == 0 && GameEngine.playingTrack == 7)
        {
            GameEngine.stopSound();
        }
        switch (state)
        {
        default:
            break;

        case 3:
        case 6:
            velX = velY = 0;
            if (GameEngine.hasActiveFlag(8256))
            {
                velX = 2304;
            } else
            if (GameEngine.hasActiveFlag(4112))
            {
                velX = -2304;
            }
            if (resetFrameIfDone())
            {
                setState(0);
            }
            break;

        case 4:
        case 5:
            if (resetFrameIfDone())
            {
                if (state == 5)
                {
                    facingLeft = true;
                } else
                {
                    facingLeft = false;
                }
                setState(0);
            }
            break;

        case 0:
            velY = velX = 0;
            if (GameEngine.hasActiveFlag(8256))
            {
                setState(2);
                velX = 2304;
                facingLeft = false;
            } else
            if (GameEngine.hasActiveFlag(4112))
            {
                setState(1);
                velX = -2304;
                facingLeft = false;
            }
            break;

        case 1:
            if (GameEngine.hasLiveFlag(4112) || GameEngine.inputMode == 1)
            {
                facingLeft = true;
                setState(0);
            }
            break;

        case 2:
            if (GameEngine.hasLiveFlag(8256) || GameEngine.inputMode == 1)
            {
                facingLeft = false;
                setState(0);
            }
            break;

        case 7:
            if (resetFrameIfDone())
            {
                GameEngine.setGameState(12);
            }
            break;
        }
        if (state == 0 || state == 1 || state == 2)
        {
            if (GameEngine.hasEnabledFlag(1))
            {
                if (hazardSprite != null)
                {
                    facingLeft = hazardSprite.posX - posX < 0;
                }
                setState(facingLeft ? 5 : 4);
                facingLeft = false;
            }
            // fire a shot from the first free slot, paid with energy unless in game mode 2
            if ((!GameEngine.autoFire && ticksSinceShot > 3 && (GameEngine.bonusBarWidth >= 4 || GameEngine.gameMode == 2) && GameEngine.hasEnabledFlag(65568))
                || (GameEngine.autoFire && ticksSinceShot > 13 && (GameEngine.bonusBarWidth >= 4 || GameEngine.gameMode == 2)))
            {
                ticksSinceShot = 0;
                if (GameEngine.gameMode != 2)
                {
                    GameEngine.bonusBarWidth = GameEngine.bonusBarWidth - 4;
                }
                setState(3);
                facingLeft = false;
                for (int k = 0; k < activeActors.length; k++)
                {
                    if (activeActors[k] == null
                         || (activeActors[k].flags & 0x10) != 0)
                    {
                        continue;
                    }
                    activeActors[k].flags = activeActors[k].flags | 0x10;
                    activeActors[k].flags = activeActors[k].flags & -129;
                    activeActors[k].targetScale = 100;
                    activeActors[k].posX = posX - 4;
                    activeActors[k].posY = posY - 43;
                    activeActors[k].anchorX = anchorX;
                    activeActors[k].setState(2);
                    activeActors[k].velY = 0;
                    GameEngine.playTrack(-1, 1, false);
                    break;
                }
            }
            if (!GameEngine.hasLiveFlag(33024) && !GameEngine.hasLiveFlag(16388))
            {
                if (GameEngine.hasActiveFlag(33024))
                {
                    velY = 2304;
                } else
                if (GameEngine.hasActiveFlag(16388))
                {
                    velY = -2304;
                }
            } else
            {
                velY = 0;
            }
        }
    }

    private void updateHazard()
    {
        int lag;
        switch (state)
        {
        default:
            break;

        case 0:
            // lag is how far anchorX lags the scroll position, in 8-pixel units, rounded toward
            // zero. A lag of 240 gives 30 and does not trigger; a lag of 200 gives 25 and does.
            lag = (anchorX - (GameEngine.cameraX >> 8)) / -8;
            if (lag <= 25)
            {
                anchorX = (GameEngine.cameraX >> 8) + -200;
                accelX = GameEngine.cameraDrift;
                if (controlMode == 1)
                {
                    velX = ((posX < GameEngine.player.posX) ? 0x800 : -2048);
                    initialSpeed = Math.abs((posX - GameEngine.player.posX) / 8);
                    setState(5);
                } else
                {
                    setState(4);
                }
            }
            break;

        case 3:
            if (posX < -1000 || posX > 1000)
            {
                GameEngine.removeObject(this);
            }
            break;

        case 4:
            if (resetFrameIfDone())
            {
                setState(3);
                velX = (posX < GameEngine.centerX) ? 0x800 : -2048;
                facingLeft = posX < GameEngine.centerX;
            }
            break;

        case 5:
            if (controlMode == 1)
            {
                initialSpeed = initialSpeed - 1;
                if (initialSpeed < 0)
                {
                    velX = 0;
                }
                if (initialSpeed < -10)
                {
                    velY = ((GameEngine.player.posY - posY) / 5) << 8;
                    accelX = -512;
                    setState(6);
                    if (collidesWith(GameEngine.player))
                    {
                        GameEngine.player.applyAction(44, 0, 0, this);
                    }
                }
            }
            break;

        case 6:
            if (controlMode == 1 && collidesWith(GameEngine.player))
            {
                GameEngine.player.applyAction(44, 0, 0, this);
            }
            break;

        case 8:
            if (animFrame == 1 && altFrameSet == 0)
            {
                GameEngine.playTrack(26, 1, false);
            }
            if (resetFrameIfDone())
            {
                GameEngine.incrementCounter(0);
                GameEngine.removeObject(this);
            }
            break;

        case 9:
            lag = (anchorX - (GameEngine.cameraX >> 8)) / -8;
            if (lag <= 20)
            {
                flags = flags & -129;
                accelX = GameEngine.cameraDrift;
                facingLeft = posX - GameEngine.screenWidth / 2 <= 0;
                velX = facingLeft ? 0x800 : -2048;
                if (facingLeft && posX - GameEngine.viewX > 50
                     || !facingLeft && posX - GameEngine.viewX < Layout.rightEdge)
                {
                    velX = 0;
                    setState(12);
                }
            }
            break;

        case 12:
            if (facingLeft)
            {
                posX = 50 + GameEngine.viewX;
            } else
            {
                posX = Layout.rightEdge + GameEngine.viewX;
            }
            if (resetFrameIfDone())
            {
                int dx = GameEngine.player.posX - posX;
                int dy = GameEngine.player.posY - posY;
                int distance = Math.abs(dx) + Math.abs(dy);
                velX = (5120 * dx) / distance;
                velY = (5120 * dy) / distance;
                setState(13);
            }
            break;

        case 13:
            if (GameEngine.player.state != 5 && GameEngine.player.state != 4 && rectsOverlap(bounds, GameEngine.player.bounds))
            {
                GameEngine.player.applyAction(44, 0, 0, this);
            }
            if (posX < -1000 || posX > 1000)
            {
                GameEngine.removeObject(this);
            }
            break;

        case 15:
            if (animFrame == 1 && altFrameSet == 0)
            {
                GameEngine.playTrack(26, 1, false);
            }
            if (resetFrameIfDone())
            {
                GameEngine.incrementCounter(0);
                GameEngine.removeObject(this);
            }
            break;
        }
        // hazardSprite tracks the hazard in state 12 or 13 nearest the player, ignoring any with
        // flag 0x80. updateShip() reads it to turn toward the threat. A hazard clears it when it is
        // struck or falls below the screen.
        if (state == 12 || state == 13)
        {
            if ((flags & 0x80) == 0)
            {
                if (rectsOverlap(bounds, GameEngine.player.frameBoxes))
                {
                    setState(15);
                    velX = 0;
                    if (hazardSprite == this)
                    {
                        hazardSprite = null;
                    }
                } else
                if (posY > Layout.screenHeight)
                {
                    if (hazardSprite == this)
                    {
                        hazardSprite = null;
                    }
                } else
                if (hazardSprite == null)
                {
                    hazardSprite = this;
                } else
                if (hazardSprite != this && GameEngine.approxDistance(GameEngine.player.posX - posX, GameEngine.player.posY - posY) < GameEngine.approxDistance(GameEngine.player.posX - hazardSprite.posX, GameEngine.player.posY - hazardSprite.posY))
                {
                    hazardSprite = this;
                }
            }
        }
        if (state == 8 || state == 15 || controlMode == 2)
        {
            return;
        }
        for (int index = 0; index < activeActors.length; index++)
        {
            if (activeActors[index] != null
                 && (activeActors[index].flags & 0x10) != 0 && activeActors[index].state == 0
                 && collidesWith(activeActors[index]))
            {
                accelX = GameEngine.cameraDrift;
                velX = 0;
                if (controlMode == 0)
                {
                    if (state == 3)
                    {
                        setState(15);
                    } else
                    {
                        setState(8);
                    }
                } else
                {
                    setState(8);
                }
                activeActors[index].setState(1);
                return;
            }
        }
    }

    private void updateJump()
    {
        switch (state)
        {
        default:
            break;

        case 0:
            if (posX == homeX && posY == homeY)
            {
                waitTimer = 10;
                gridIndex = 0;
                setState(1);
                break;
            }
            int step;
            int offset;
            boolean arrived;
            // Rises at most 15 px per tick, moving x by the same fraction of the horizontal gap.
            // For example, a gap of 30 across 60 to go gives an x step of 7. The last step snaps
            // exactly to (homeX, homeY).
            if (posY - homeY < 15)
            {
                step = posY - homeY;
                arrived = true;
            } else
            {
                step = 15;
                arrived = false;
            }
            if (posX == homeX || posY == homeY)
            {
                offset = 0;
            } else
            {
                offset = ((homeX - posX) * step) / (posY - homeY);
            }
            posX = posX + offset;
            posY = posY - step;
            if (arrived)
            {
                posX = homeX;
                posY = homeY;
            }
            break;

        case 1:
            if (waitTimer > 0)
            {
                waitTimer--;
            }
            if (GameEngine.player.posY - posY < 200 && GameEngine.player.posY - posY > 80 && GameEngine.player.posX - posX > -50 && GameEngine.player.posX - posX < 50 && waitTimer <= 0)
            {
                attackRange = GameEngine.player.posX;
                attackCount = GameEngine.player.posY + -50;
                homeX = posX;
                setState(2);
                break;
            }
            int approach;
            if (posX > GameEngine.player.posX)
            {
                approach = posX - GameEngine.player.posX;
                if (approach > 10)
                {
                    approach = 10;
                }
                posX = posX - approach;
            } else
            {
                int gap = GameEngine.player.posX - posX;
                if (gap > 10)
                {
                    gap = 10;
                }
                posX = gap + posX;
            }
            break;

        case 2:
            if (attackCount - posY > 70)
            {
                posY = posY + 5;
                break;
            }
            waitTimer = 10;
            moveTimer = 1;
            setState(5);
            break;

        case 4:
            if (waitTimer > 0)
            {
                waitTimer--;
            }
            if (GameEngine.player.posY - posY < 60)
            {
                clampDistance(40, -1);
            }
            if (waitTimer <= 0)
            {
                setState(0);
            }
            break;

        case 5:
            if (waitTimer > 0)
            {
                waitTimer--;
                break;
            }
            setState(6);
            break;

        case 6:
            int dropStep;
            int dropOffset;
            boolean landed;
            if (attackCount - posY < 15)
            {
                dropStep = attackCount - posY;
                landed = true;
            } else
            {
                dropStep = 15;
                landed = false;
            }
            if (attackRange == posX || attackCount == posY)
            {
                dropOffset = 0;
            } else
            {
                dropOffset = ((attackRange - posX) * dropStep) / (attackCount - posY);
            }
            posX = posX + dropOffset;
            posY = posY + dropStep;
            if (landed)
            {
                waitTimer = 20;
                if (moveTimer == 0)
                {
                    setState(0);
                    break;
                }
                setState(4);
                break;
            }
            if (moveTimer == 1 && rectsOverlap(GameEngine.player.bounds, bounds))
            {
                moveTimer = 0;
                GameEngine.player.applyAction(4, 0, 0, this);
            }
            break;

        case 7:
            if (!resetFrameIfDone())
            {
                break;
            }
            if (health > 0)
            {
                setState(0);
            } else
            {
                setState(18);
            }
            break;

        case 16:
            posX = GameEngine.player.posX;
            posY = GameEngine.player.posY + -20;
            if (resetFrameIfDone())
            {
                health = 0;
                setState(20);
                GameEngine.incrementCounter(0);
            }
            break;

        case 18:
            if (resetFrameIfDone())
            {
                setState(20);
            }
            break;
        }
        updateAttack(300, this);
    }

    private void hitPlayer()
    {
        if (collidesWith(GameEngine.player))
        {
            GameEngine.player.applyAction(44, 0, 0, this);
        }
    }

    private void updateDive()
    {
        switch (state)
        {
        default:
            break;

        case 0:
            if (GameEngine.gameMode != 0)
            {
                accelX = -3072;
            } else
            {
                accelX = GameEngine.cameraDrift + -3072;
            }
            if (anchorX < (GameEngine.cameraX >> 8) + -360)
            {
                accelX = 0;
                flags = flags & -17;
                flags = flags | 0x80;
                return;
            }
            break;

        case 1:
            if (GameEngine.gameMode == 2)
            {
                accelX = 0;
            } else
            {
                accelX = GameEngine.cameraDrift;
            }
            if (resetFrameIfDone())
            {
                flags = flags & -17;
                flags = flags | 0x80;
                return;
            }
            break;

        case 2:
            anchorX = GameEngine.player.anchorX;
            if (resetFrameIfDone())
            {
                setState(0);
                if (GameEngine.gameMode == 2)
                {
                    velY = ((hazardSprite.posY - posY) << 8) * 100 / 351;
                }
                return;
            }
            break;
        }
    }


    private void updateTarget() {
        if (GameEngine.gameMode == 2) {
            updateSpawn();
            return;
        }
        if (attachment == null && partnerIndex != -1)
            attachment = GameEngine.findActorById(partnerIndex);
        if (attachment == null) return;
        switch (this.hitCount) {
            default: {
                return;
            }
            case 0: {
                health = attachment.health;
                attackCount = attachment.state;
                attachment.flags |= 0x80;
                return;
            }
            case 1: {
                switch (this.state) {
                    default: {
                        return;
                    }
                    case 1: {
                        this.pushTarget(Actor.companionLeads);
                        this.flags &= 0xFFFFFF7F;
                        if (this.resetFrameIfDone())
                            this.setState(2);
                        return;
                    }
                    case 2: {
                        this.pushTarget(Actor.companionLeads);
                        if ((this.attackRange > 0 && attachment.isIdleState()) || this.initialSpeed == 1) {
                            if (attachment.kind == 53) {
                                final int roll = GameEngine.randomRange(0, 3);
                                if (roll == 1) {
                                    attachment.controlMode = 1;
                                }
                                else if (roll == 2) {
                                    attachment.controlMode = 2;
                                }
                                else {
                                    attachment.controlMode = 0;
                                }
                            }
                            attachment.flags &= 0xFFFFFF7F;
                            attachment.flags |= 0x10;
                            attachment.posX = this.posX;
                            attachment.posY = this.posY;
                            attachment.health = this.health;
                            attachment.setState(attackCount);
                            attachment.snapToTileRow();
                            if (attachment.kind == 53 && GameEngine.getTile(attachment.posX / 24, (attachment.posY + 12) / 24) < 12)
                                attachment.setState(17);
                            if (attachment.kind == 38) {
                                attachment.homeX = attachment.posX;
                                attachment.homeY = attachment.posY;
                            }
                            -- this.attackRange;
                            this.initialSpeed = 0;
                        }
                        if (this.attackRange <= 0)
                            this.setState(3);
                        return;
                    }
                    case 3: {
                        if (this.resetFrameIfDone())
                            this.setState(6);
                        return;
                    }
                    case 6: {
                        if (this.attackRange <= 0 && attachment.isIdleState())
                            this.setState(7);
                        return;
                    }
                    case 7: {
                        if (this.resetFrameIfDone())
                            GameEngine.removeObject(this);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Idle actors of kinds 34, 27, 53 and 38 are removed first. Kind 34 clears opponent and poolFull,
     * and the others give back one poolFree.
     */
    static void updateSpawns() {
        for (int i = 0; i < GameEngine.objectCount; i++) {
            if (GameEngine.objects[i] != null && (GameEngine.objects[i].kind == 34 || GameEngine.objects[i].kind == 27 || GameEngine.objects[i].kind == 53 || GameEngine.objects[i].kind == 38) && GameEngine.objects[i].isIdleState()) {
                if (GameEngine.objects[i].kind == 34) {
                    Actor.poolFull = false;
                    Actor.opponent = null;
                } else {
                    Actor.poolFree--;
                }
                GameEngine.removeObject(GameEngine.objects[i]);
            }
        }
        final int posX = Actor.spritePool[4].posX;
        if (!Actor.poolFull) {
            if (Actor.poolUsed >= 30) {
                if (Actor.poolFree <= 0) {
                    if (GameEngine.player.posX > posX) {
                        Actor.spritePool[0].groupId = 2;
                    } else {
                        Actor.spritePool[1].groupId = 2;
                    }
                    Actor.poolFull = true;
                    Actor.poolFree = 0;
                    Actor.poolUsed = 0;
                }
            } else if (Actor.poolCount <= 0) {
                if (Actor.poolFree < 3) {
                    // Picks repeat only if they are not back to back, since lastPick holds just the
                    // previous pick; a skipped duplicate still uses up an iteration.
                    int picksLeft = GameEngine.randomRange(0, 2) + 1;
                    int lastPick = -1;
                    for (; picksLeft > 0; picksLeft--) {
                        final int pick = GameEngine.randomRange(0, 5);
                        if (pick != lastPick) {
                            Actor.spritePool[pick].groupId = 1;
                            Actor.poolUsed++;
                            Actor.poolFree++;
                            lastPick = pick;
                        }
                    }
                    Actor.poolCount = 75;
                }
            } else {
                Actor.poolCount--;
            }
        }
    }

    private void updateStateTimer() {
        switch (this.state) {
            default: {
                break;
            }
            case 1:
            case 6: {
                this.waitTimer--;
                if (this.waitTimer < 0)
                    this.setState(2);
                break;
            }
            case 2:
            case 7: {
                this.tryAttackPlayer();
                if (this.resetFrameIfDone()) {
                    this.waitTimer = this.initialSpeed;
                    this.setState(4);
                }
                break;
            }
            case 3:
            case 8: {
                if (!this.resetFrameIfDone())
                    this.tryAttackPlayer();
                if (GameEngine.frameCount % this.controlMode == this.collisionMask) {
                    this.waitTimer = this.moveTimer;
                    this.setState(1);
                }
                break;
            }
            case 4:
            case 9: {
                this.tryAttackPlayer();
                this.waitTimer--;
                if (this.waitTimer < 0)
                    this.setState(3);
                break;
            }
        }
        // States 5 and up are the group-1 copies of states 0 to 4
        if (this.groupId == 1 && this.state < 5)
            this.state += 5;
    }

    private void tryAttackPlayer() {
        this.updateBounds();
        // callsSinceStrike is a static counter shared by every creature, so all of them together land at
        // most one hit per 31 calls.
        ++Actor.callsSinceStrike;
        Actor fighter;
        if (Actor.companionLeads) {
            fighter = GameEngine.cursorActor;
        } else {
            fighter = GameEngine.player;
        }
        if (Actor.callsSinceStrike > 30 && Actor.rectsOverlap(this.frameBoxes, fighter.bounds)) {
            Actor.callsSinceStrike = 0;
            fighter.applyAction(4, Actor.companionLeads ? 14 : 5, 0, this);
        }
    }

    private void updateAi() {
        if (this.animIndex >= 0) {
        }
        if (this.state < 2 || this.state > 5) {
            this.engaged = this.canReach();
            if (this.engaged) {
                GameEngine.gameRoot = this;
                if (this.health > 0)
                    GameEngine.ammo = 1;
            }
        }
        switch (this.state) {
            default: {
                break;
            }
            case 0: {
                // cameraX is 8.8 fixed point. With truncating division, the test holds
                // whenever anchorX is at least the scroll pixel minus 207.
                if ((this.anchorX - (GameEngine.cameraX >> 8)) / -8 <= 25) {
                    this.flags |= 0x10;
                    this.anchorX = (GameEngine.cameraX >> 8) - 200;
                    if (GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
                        GameEngine.cameraIdle = 1;
                        GameEngine.scrollOffset = 0;
                        GameEngine.labels[0] = GameEngine.lookupString(GameEngine.levelTextGroup + GameEngine.levelIndex, 2);
                        GameEngine.labels[1] = GameEngine.lookupString(GameEngine.levelTextGroup + GameEngine.levelIndex, 5);
                        break;
                    }
                    GameEngine.cameraIdle = 2;
                    this.chooseAction();
                }
                break;
            }
            case 2:
            case 3: {
                if (this.attachment != null) {
                    this.posX = this.attachment.posX;
                    this.posY = this.attachment.posY;
                }
                if (this.resetFrameIfDone()) {
                    this.velX = this.initialSpeed;
                    this.velY = this.moveTimer;
                    this.accelX = this.groupId;
                    this.attachment = null;
                    this.setState(4);
                }
                break;
            }
            case 4: {
                ++this.waitTimer;
                if (!Actor.rectsOverlap(this.bounds, GameEngine.player.bounds)) {
                    if (this.posY - GameEngine.cameraY > Layout.screenHeight) {
                        GameEngine.removeObject(this);
                    }
                    break;
                }
                this.accelX = 0;
                this.velY = 0;
                this.velX = 0;
                GameEngine.player.applyAction(44, 0, 0, this);
                this.setState(5);
                break;
            }
            case 5: {
                if (this.resetFrameIfDone() || this.posY - GameEngine.cameraY > Layout.screenHeight) {
                    GameEngine.removeObject(this);
                    break;
                }
                break;
            }
            case 6: {
                if (this.posX <= GameEngine.player.posX - 4) {
                    this.velX = 1024;
                }
                else if (this.posX >= GameEngine.player.posX + 4) {
                    this.velX = -1024;
                }
                else {
                    this.velX = 0;
                }
                if (this.animFrame == 1 && this.altFrameSet == 0) {
                    this.createSprite(61, 43, 2, this.drawLayer + 1);
                    Actor.newSprite.attackRange = 16;
                    Actor.newSprite.initialSpeed = (GameEngine.player.posX - this.posX << 8) / 16;
                    Actor.newSprite.moveTimer = (GameEngine.player.posY - this.posY << 8) / 16;
                    Actor.newSprite.groupId = (GameEngine.player.anchorX - this.anchorX << 8) / 16;
                    Actor.newSprite.waitTimer = 0;
                    Actor.newSprite.attachment = this;
                    Actor.newSprite.flags |= 0x10;
                    GameEngine.recycleObject(Actor.newSprite);
                    Actor.newSprite = null;
                }
                if (this.airborne) {
                    if (this.attackCount < 4) {
                        this.state = -1;
                        this.setState(6);
                        ++this.attackCount;
                        break;
                    }
                    this.chooseAction();
                    break;
                }
                else {
                    break;
                }
            }
            case 7: {
                if (this.waitTimer % 13 == 0) {
                    this.createSprite(61, 43, 3, this.drawLayer + 1);
                    Actor.newSprite.attackRange = 26;
                    Actor.newSprite.initialSpeed = 0;
                    Actor.newSprite.moveTimer = (GameEngine.player.posY - this.posY << 8) / 26;
                    Actor.newSprite.groupId = (GameEngine.player.anchorX - this.anchorX << 8) / 26;
                    Actor.newSprite.waitTimer = 0;
                    Actor.newSprite.flags |= 0x10;
                    GameEngine.recycleObject(Actor.newSprite);
                    Actor.newSprite = null;
                }
                ++this.waitTimer;
                int rightLimit;
                if (GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
                    rightLimit = Actor.arenaRight - 10;
                }
                else {
                    rightLimit = Actor.arenaRight;
                }
                // The right limit depends on the level type, while the left limit is always
                // arenaLeft.
                if (this.velX > 0 && this.posX >= rightLimit || this.velX < 0 && this.posX <= Actor.arenaLeft) {
                    this.chooseAction();
                }
                break;
            }
            case 8: {
                if (this.resetFrameIfDone()) {
                    this.setState(11);
                    this.attackRange = GameEngine.player.posX;
                    break;
                }
                break;
            }
            case 9: {
                if (this.resetFrameIfDone()) {
                    this.setState(8);
                    this.posX = GameEngine.player.posX;
                    break;
                }
                break;
            }
            case 10: {
                if (this.resetFrameIfDone()) {
                    this.spawnFloater();
                    this.setState(21);
                    break;
                }
                break;
            }
            case 11: {
                if (this.resetFrameIfDone()) {
                    this.setState(12);
                    this.createSprite(61, 43, 13, 99);
                    Actor.newSprite.posX = this.attackRange;
                    Actor.newSprite.posY = GameEngine.player.posY;
                    Actor.newSprite.facingLeft = (Actor.newSprite.posX <= GameEngine.player.posX);
                    this.setAttachment(Actor.newSprite);
                    Actor.newSprite = null;
                    this.waitTimer = 0;
                    break;
                }
                break;
            }
            case 12: {
                ++this.waitTimer;
                if (this.waitTimer >= 5 && this.waitTimer < 20) {
                    this.attachment.posX += (this.attachment.facingLeft ? 4 : -4);
                }
                if (Actor.containsPoint(this.attachment.posX, this.attachment.posY, GameEngine.player.bounds)) {
                    GameEngine.player.applyAction(44, 0, 0, this);
                }
                if (this.waitTimer >= 25) {
                    this.setAttachment(null);
                    int maxRepeats = 1;
                    if (GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
                        maxRepeats = 2;
                    }
                    if (this.attackCount < maxRepeats) {
                        this.setState(9);
                        ++this.attackCount;
                        break;
                    }
                    this.chooseAction();
                    break;
                }
                break;
            }
            case 15: {
                ++this.waitTimer;
                if (this.waitTimer > 7) {
                    this.setState(7);
                    this.waitTimer = 0;
                    if (this.posX - GameEngine.viewX < Layout.screenWidth / 2) {
                        this.velX = 1280;
                    }
                    else {
                        this.velX = -1280;
                    }
                    break;
                }
                break;
            }
            case 16: {
                if (Math.abs(this.posX - GameEngine.player.posX) > 40) {
                    this.velX = ((this.posX > GameEngine.player.posX) ? -3072 : 3072);
                    break;
                }
                this.velX = 0;
                break;
            }
            case 17: {
                if (this.resetFrameIfDone()) {
                    this.setState(18);
                    this.velY = 0;
                    this.posY = GameEngine.cursorActor.posY;
                    break;
                }
                break;
            }
            case 18: {
                if (this.resetFrameIfDone()) {
                    this.setState(19);
                    break;
                }
                break;
            }
            case 19: {
                ++this.waitTimer;
                if (Actor.rectsOverlap(this.bounds, GameEngine.player.frameBoxes)) {
                    this.health -= Actor.playerHitDamage[GameEngine.difficulty];
                    this.spawnSplash();
                    GameEngine.playSound(26);
                    if (this.health <= 0) {
                        GameEngine.loopTrack(0);
                        this.setState(10);
                        GameEngine.ammo = 0;
                    }
                }
                if (this.waitTimer > 150) {
                    this.waitTimer = 0;
                    this.setState(20);
                    break;
                }
                break;
            }
            case 20: {
                // Rises 20 px per update and is clamped at arenaTop before the encounter ends.
                if (this.posY > Actor.arenaTop) {
                    this.posY -= 20;
                    break;
                }
                this.posY = Actor.arenaTop;
                this.chooseAction();
                break;
            }
            case 21: {
                if (this.resetFrameIfDone()) {
                    GameEngine.removeObject(this);
                    GameEngine.cameraIdle = 0;
                    break;
                }
                break;
            }
        }
        if (GameEngine.levelTypes[GameEngine.levelIndex] != 4 || (this.state >= 2 && this.state <= 5)) {
            return;
        }
        for (int i = 0; i < Creature.activeActors.length; ++i) {
            if (Creature.activeActors[i] != null && Creature.activeActors[i].state == 0 && (Creature.activeActors[i].flags & 0x10) != 0x0 && this.collidesWith(Creature.activeActors[i])) {
                this.health -= Actor.playerHitDamage[GameEngine.difficulty];
                Creature.activeActors[i].setState(1);
                Creature.activeActors[i].anchorX = this.anchorX + 1;
                Creature.activeActors[i].velX = 0;
                Creature.activeActors[i].velY = 0;
                Creature.activeActors[i].accelX = 0;
                GameEngine.playSound(26);
                if (this.health <= 0) {
                    GameEngine.loopTrack(0);
                    this.setState(10);
                    GameEngine.ammo = 0;
                    return;
                }
                return;
            }
        }
    }

    static boolean findHolder() {
        for (int i = 0; i < GameEngine.objectCount; ++i) {
            if (GameEngine.objects[i] != null && GameEngine.objects[i].kind == 65 && (GameEngine.objects[i].state == 5 || GameEngine.objects[i].state == 7) && GameEngine.objects[i].hitCount == 1) {
                Creature.holder = GameEngine.objects[i];
                return true;
            }
        }
        Creature.holder = null;
        return false;
    }

    /**
     * Sets velocity and per-step increment toward point (destX, destY) in 8.8 fixed point. For a
     * target 30 px right and 40 px down, the distance is 50, the unit vector is (153, 204), and
     * velX becomes 153 * speed. A zero distance leaves every field at 0, which avoids dividing by
     * isqrt(0).
     */
    private void setVelocityTo(final int destX, final int destY, final int stepScale, final int speed) {
        int dirX = destX - this.posX;
        int dirY = destY - this.posY;
        final int distSq = dirX * dirX + dirY * dirY;
        this.accel = 0;
        this.accelY = 0;
        this.velY = 0;
        this.velX = 0;
        if (distSq != 0) {
            final int isqrt = isqrt(distSq);
            dirX = (dirX << 8) / isqrt;
            dirY = (dirY << 8) / isqrt;
            this.accelY = stepScale * dirX;
            this.accel = stepScale * dirY;
            this.velX = dirX * speed;
            this.velY = dirY * speed;
        }
    }

    // Draws the base frame, the segments along the current angle, then the rest straight down.
    private void drawSprite(final Graphics g) {
        final int baseX = (this.fixedX >> 8) - GameEngine.viewX;
        final int baseY = (this.fixedY >> 8) - GameEngine.cameraY;
        final int stepX = GameEngine.lookupAngle(this.progress >> 8) * 3072 >> 8;
        final int stepY = GameEngine.complementAngle(this.progress >> 8) * 3072 >> 8;
        final int frameAngle = this.progress + 23040 + 2880;
        int segX = baseX << 8;
        int segY = baseY << 8;
        int angledDrawn = this.heldSegment;
        if (stepX == 0) {
            angledDrawn = 1;
        }
        this.animator.drawFrameStack(g, 9, baseX, baseY, this.flags, 0, 0);
        final int segmentFrame = frameAngle / 5760;
        segY += 3072;
        for (int i = 1; i <= angledDrawn; segX += stepX, segY += stepY, ++i) {
            this.animator.drawFrameStack(g, segmentFrame, segX >> 8, segY >> 8, 0, 0, 0);
        }
        int hangX = segX >> 8;
        int hangY = segY >> 8;
        // Each hanging segment is 12 px below the previous one and uses frame 4, up to
        // rangeScale in total.
        for (int j = angledDrawn + 1; j <= this.rangeScale; ++j, hangY += 12) {
            this.animator.drawFrameStack(g, 4, hangX, hangY, 0, 0, 0);
        }
    }

    private void startFall(final boolean dropped) {
        if (dropped) {
            this.setState(26);
            this.velX = (this.facingLeft ? -2816 : 2816);
            this.velY = 0;
        }
        else {
            this.setState(53);
            this.velX = (this.facingLeft ? -2560 : 2560);
        }
        this.grabTarget.hitCount = 0;
        this.grabTarget.grabTarget = null;
        GameEngine.player.drawLayer = 101;
    }

    private boolean isNull(final Creature creature) {
        return creature == null;
    }

    private void updateMode() {
        switch (this.hitCount) {
            default: {
                break;
            }
            case 0: {
                if (this.state != 4) {
                    this.setState(4);
                    break;
                }
                break;
            }
            case 1: {
                if (this.state != 5) {
                    this.setState(5);
                    break;
                }
                break;
            }
        }
    }

    private void updateDropTrap() {
        switch (this.state) {
            default: {
                break;
            }
            case 0: {
                if (Actor.opponent != null && Actor.opponent.controlMode == 1 && Actor.opponent.posY > this.posY && Actor.opponent.posX < this.posX + 40 && Actor.opponent.posX > this.posX - 40) {
                    // dragging is set while the opponent is in control mode 1 and within 40 px
                    // beneath this actor; it is never cleared here.
                    Actor.dragging = true;
                }
                if (Actor.thrownSprite != null && Actor.containsPointInclusive(Actor.thrownSprite.posX, Actor.thrownSprite.posY, this.bounds)) {
                    this.flags |= 0x10;
                    Actor.thrownSprite = null;
                    this.setState(1);
                }
                break;
            }
            case 1: {
                if (this.resetFrameIfDone()) {
                    this.setState(2);
                    this.createSprite(74, 48, 3, this.drawLayer);
                    Actor.newSprite.posY += 65;
                    Actor.newSprite.velY = 1536;
                    Actor.newSprite.flags |= 0x10;
                    GameEngine.recycleObject(Actor.newSprite);
                    Actor.newSprite = null;
                }
                break;
            }
            case 2: {
                if (this.resetFrameIfDone())
                    this.setState(0);
                break;
            }
            case 3: {
                this.accel = 1536;
                this.checkAboveTile();
                if (this.controlled || Actor.rectsOverlap(Actor.opponent.bounds, this.bounds)) {
                    this.velY = 0;
                    this.setState(4);
                }
                break;
            }
            case 4: {
                if (this.resetFrameIfDone() && Actor.opponent != null && Actor.opponent.controlMode == 1 && Actor.opponent.posY > this.posY && Actor.opponent.posX < this.posX + 45 && Actor.opponent.posX > this.posX - 45) {
                    Actor.opponent.health -= Actor.healthByDifficulty[GameEngine.difficulty] / 3 + 1;
                    if (Actor.opponent.health <= 0) {
                        Actor.opponent.setState(10);
                        GameEngine.ammo = 0;
                    }
                    else {
                        Actor.opponent.setState(11);
                    }
                    // The actor removes itself after one hit; a hit happens only when its
                    // animation finishes while the opponent is in range.
                    GameEngine.player.setState(101);
                    GameEngine.removeObject(this);
                }
                break;
            }
        }
    }

    private void updateRoute() {
        if (!this.handleSpecialState()) {
            switch (this.groupId) {
                default: {
                    break;
                }
                case 0: {
                    this.partnerIndex = findRow(this.partnerIndex);
                    this.selectRoute();
                    break;
                }
                case 19: {
                    if (Actor.rectsOverlap(GameEngine.player.bounds, this.bounds)) {
                        this.setSpeed(20);
                    }
                    break;
                }
                case 20: {
                    // The target row comes from params when they are set, otherwise from the
                    // linkIndex lookup.
                    if (this.params != null || this.nextRow(this.linkIndex) != -1) {
                        if (this.resetFrameIfDone()) {
                            this.loadRow(this.nextRow(this.linkIndex));
                            if (this.pointRow[1] != this.posX) {
                                if (this.pointRow[1] >= this.posX) {
                                    this.facingLeft = true;
                                }
                                else {
                                    this.facingLeft = false;
                                }
                            }
                            this.setParams(this.linkIndex, 0, 7, 0, 1, 1, 21);
                        }
                    }
                    break;
                }
                case 21: {
                    if (this.resetFrameIfDone()) {
                        this.selectRoute();
                    }
                    break;
                }
            }
        }
    }

    private void selectRoute() {
        this.setPosition(this.partnerIndex);
        this.linkIndex = this.partnerIndex;
        switch (this.initialSpeed) {
            case 0: {
                this.setState(0);
                this.setSpeed(19);
                break;
            }
            case 1: {
                this.setSpeed(4);
                break;
            }
            case 2: {
                this.setState(0);
                this.setSpeed(20);
                break;
            }
        }
    }

    public static void updatePoints() {
        for (int rowOffset = Actor.pointRowCount * 5, i = 3; i < rowOffset; i += 5) {
            Actor.pointTable[i] = (short)findRow(Actor.pointTable[i]);
        }
    }

    private boolean handleSpecialState() {
        boolean handled = false;
        switch (this.groupId) {
            default: {
                break;
            }
            case 9: {
                this.loadRow(this.linkIndex);
                switch (this.pointRow[4]) {
                    case 1: {
                        --this.waitTimer;
                        if (this.waitTimer <= 0)
                            this.applyIndex(this.nextRow(this.linkIndex));
                        break;
                    }
                }
                handled = true;
                break;
            }
            case 8: {
                if (this.loadFrameAndTest(this.linkIndex))
                    this.setPhase(this.linkIndex);
                handled = true;
                break;
            }
            case 5: {
                if (this.resetFrameIfDone()) {}
                handled = true;
                break;
            }
            case 3:
            case 4: {
                handled = true;
                break;
            }
        }
        return handled;
    }

    // Reads five little-endian 16-bit values into the next row of pointTable.
    static int loadPoints(final byte[] data, final int offset, final int rowOffset) {
        // The row written is Actor.pointRowCount, five shorts per row, taken from ten bytes starting
        // at offset. Bytes 0x34, 0x12 give 0x1234. The returned index is the row just filled, and the
        // counter then moves on.
        for (int i = Actor.pointRowCount * 5, j = 0; j < 5; ++j) {
            Actor.pointTable[i + j] = (short)((data[(j << 1) + offset] & 0xFF | ((data[(j << 1) + offset + 1] & 0xFF) << 8)) & 0xFFFF);
        }
        return Actor.pointRowCount++;
    }

    private void drawScaled(final Graphics g) {
        if (this.animIndex == 17) {}
        final int baseX = (this.fixedX >> 8) - GameEngine.viewX;
        final int baseY = (this.fixedY >> 8) - GameEngine.cameraY;
        final int segLength = this.moveTimer * 3072 / 100;
        final int stepX = segLength * GameEngine.lookupAngle(this.progress >> 8) >> 8;
        final int stepY = segLength * GameEngine.complementAngle(this.progress >> 8) >> 8;
        final int frameAngle = this.progress + 23040 + 2880;
        int segX = baseX << 8;
        int segY = baseY << 8;
        int angledDefault = this.heldSegment;
        if (stepX == 0) {
            angledDefault = 1;
        }
        int totalSegments;
        int angledSegments;
        if (this.hitCount == 1) {
            angledSegments = (totalSegments = this.groupId);
        }
        else {
            totalSegments = this.rangeScale;
            angledSegments = angledDefault;
        }
        this.animator.scaleX = this.moveTimer;
        this.animator.scaleY = this.moveTimer;
        this.animator.drawFrameStack(g, 9, baseX, baseY, this.flags, 0, 0);
        final int segmentFrame = frameAngle / 5760;
        segY += segLength;
        // The loop does not run when angledSegments is 0 or less, so the division by
        // angledSegments inside it cannot see zero.
        for (int i = 1; i <= angledSegments; segX += stepX, segY += stepY, ++i) {
            // Scale grows linearly from moveTimer to drawScale along the segments
            final int scale = this.moveTimer + (this.drawScale - this.moveTimer) * i / angledSegments;
            this.animator.scaleX = scale;
            this.animator.scaleY = scale;
            this.animator.drawFrameStack(g, segmentFrame, segX >> 8, segY >> 8, 0, 0, 0);
        }
        final int hangX = segX >> 8;
        int hangY = segY >> 8;
        for (int j = angledSegments + 1; j <= totalSegments; ++j, hangY += segLength >> 8) {
            this.animator.drawFrameStack(g, 4, hangX, hangY, 0, 0, 0);
        }
        this.animator.scaleX = this.moveTimer;
        this.animator.scaleY = this.moveTimer;
    }

    private void placeRelativeTo(final Creature creature) {
        final int chainLength = this.heldSegment * 3072;
        final int angle = this.progress >> 8;
        final int endDx = GameEngine.lookupAngle(angle) * chainLength >> 8;
        final int endDy = chainLength * GameEngine.complementAngle(angle) >> 8;
        creature.fixedX = this.fixedX + endDx;
        creature.fixedY = endDy + this.fixedY + ((creature.bounds[3] - creature.bounds[1]) / 2 << 8);
        creature.posX = creature.fixedX >> 8;
        creature.posY = creature.fixedY >> 8;
        creature.accel = 0;
        creature.accelY = 0;
        creature.velY = 0;
        creature.velX = 0;
    }

    private boolean reachedTarget(final int destX, final int destY) {
        final int remainX = destX - ((this.posX << 8) + this.velX);
        final int remainY = destY - ((this.posY << 8) + this.velY);
        boolean overshoot;
        if (Math.abs(remainX) >= Math.abs(remainY)) {
            if ((this.velX > 0 && remainX < 0) || (this.velX < 0 && remainX > 0)) {
                overshoot = true;
            }
            else {
                overshoot = false;
            }
        }
        else if ((this.velY > 0 && remainY < 0) || (this.velY < 0 && remainY > 0)) {
            overshoot = true;
        }
        else {
            overshoot = false;
        }
        if (overshoot) {
            this.velX = destX - (this.posX << 8) - this.accelY;
            this.velY = destY - (this.posY << 8) - this.accel;
        }
        return this.posX << 8 == destX && this.posY << 8 == destY;
    }

    /**
     * Returns an even segment index where the creature meets the chain, or -1. A creature above
     * the anchor, or outside the box of rangeScale * 12 px sideways and that plus 64 px
     * downward, is rejected before any bounds are built.
     */
    private int findGrabSegment(final Creature creature) {
        if (creature.fixedY < this.fixedY) {
            return -1;
        }
        final int fullLength = this.rangeScale * 3072;
        if (creature.fixedX > this.fixedX + fullLength) {
            return -1;
        }
        if (creature.fixedX < this.fixedX - fullLength) {
            return -1;
        }
        if (creature.fixedY > this.fixedY + fullLength + 16384) {
            return -1;
        }
        final int[] testStrip = creature.updateBounds();

        if (this.facingLeft) {
            testStrip[0] = (creature.fixedX >> 8) - 24;
            testStrip[2] = creature.fixedX >> 8;
        }
        else {
            testStrip[0] = creature.fixedX >> 8;
            testStrip[2] = (creature.fixedX >> 8) + 24;
        }
        final int angledLength = this.heldSegment * 3072;
        final int angle = this.progress >> 8;
        final int endDx = angledLength * GameEngine.lookupAngle(angle) >> 8;
        final int endDy = angledLength * GameEngine.complementAngle(angle) >> 8;
        if (endDx > 0) {
            this.bounds[0] = (this.fixedX >> 8) - 4;
            this.bounds[2] = (endDx + this.fixedX >> 8) + 4;
        }
        else {
            this.bounds[0] = (endDx + this.fixedX >> 8) - 4;
            this.bounds[2] = (this.fixedX >> 8) + 4;
        }
        this.bounds[1] = this.fixedY >> 8;
        this.bounds[3] = fullLength + (endDy + this.fixedY) - angledLength >> 8;
        if (Actor.rectsOverlap(testStrip, this.bounds)) {
            // The index counts 12 px segments below a 24 px offset, clamped to
            // 0..rangeScale-2 and rounded down to even. For example, 60 px below the anchor
            // gives (15360 - 6144) / 3072 = 3, which becomes 2. With rangeScale under 2 the
            // clamp goes negative and the result is -1.
            int index = (creature.fixedY - this.fixedY - 6144) / 3072;
            if (index < 0) {
                index = 0;
            }
            if (index > this.rangeScale - 2) {
                index = this.rangeScale - 2;
            }
            return index < 0 ? -1 : index & 0xFFFE;
        }
        return -1;
    }


    /**
     * Resets statics shared by every creature together with GameEngine.player and
     * GameEngine.selectedCreature. slowdownFactor restarts at 1, not 0.
     */
    public static void resetGlobals() {
        slowMotionActive = false;
        slowdownFactor = 1;
        opponent = null;
        newSprite = null;
        invulnTimer = 0;
        pendingValue = 0;
        GameEngine.player = null;
        GameEngine.selectedCreature = null;
        struggleMeter = 0;
    }

    // Moves the given creature to the end of this one's reach along its current angle and stops it.
    private void attachAtEnd(Creature other) {
        // Reach in 8.8 fixed point: 3072 is 12 << 8, so this is rangeScale * 12 pixels scaled
        // by moveTimer percent. For example, 4 * 3072 * 50 / 100 = 6144, which is 24 pixels. The
        // multiply comes before the divide so the fraction is kept.
        int length = rangeScale * 3072 * moveTimer / 100;
        int angle = progress >> 8;
        int offsetX = GameEngine.lookupAngle(angle) * length >> 8;
        int offsetY = length * GameEngine.complementAngle(angle) >> 8;
        other.fixedX = fixedX + offsetX;
        other.fixedY = offsetY + fixedY;
        other.posX = other.fixedX >> 8;
        other.posY = other.fixedY >> 8;
        other.accel = 0;
        other.accelY = 0;
        other.velY = 0;
        other.velX = 0;
        flags |= 0x10;
    }

    /**
     * loadRow must run first, because it replaces pointRow. Columns 1 and 2 hold pixel
     * coordinates and are converted to 8.8 for the test.
     */
    private boolean loadFrameAndTest(int frameIdx) {
        loadRow(frameIdx);
        int targetX = pointRow[1] << 8;
        int targetY = pointRow[2] << 8;
        return reachedTarget(targetX, targetY);
    }

    /**
     * Returns -1 for no hit, or the even part of rangeScale. hitCount == 1 skips all
     * geometry. Otherwise the grabber must not be above this creature, must be within reach
     * horizontally, and must be no more than reach plus 64 pixels (16384 in 8.8) below it.
     */
    private int findScaledGrabSegment(Creature grabber) {
        int segment;
        if (hitCount == 1) {
            segment = rangeScale & 65534;
        } else if (grabber.fixedY < fixedY) {
            segment = -1;
        } else {
            int fullLength = (rangeScale * 3072 * moveTimer) / 100;
            if (grabber.fixedX > fixedX + fullLength) {
                segment = -1;
            } else if (grabber.fixedX < fixedX - fullLength) {
                segment = -1;
            } else if (grabber.fixedY > (fixedY + fullLength) + 16384) {
                segment = -1;
            } else {
                // The grabber's box is narrowed to 24 pixels on one side of its x. Which side
                // depends on this creature's facingLeft, not the grabber's.
                int[] testStrip = grabber.updateBounds();
                if (facingLeft) {
                    testStrip[0] = (grabber.fixedX >> 8) - 24;
                    testStrip[2] = grabber.fixedX >> 8;
                } else {
                    testStrip[0] = grabber.fixedX >> 8;
                    testStrip[2] = (grabber.fixedX >> 8) + 24;
                }
                // The swept segment uses heldSegment for its length, while the early rejects above use
                // rangeScale.
                int angledLength = (heldSegment * 3072 * moveTimer) / 100;
                int angle = progress >> 8;
                int endDx = (GameEngine.lookupAngle(angle) * angledLength) >> 8;
                int endDy = (GameEngine.complementAngle(angle) * angledLength) >> 8;
                if (endDx > 0) {
                    bounds[0] = (fixedX >> 8) - 4;
                    bounds[2] = ((endDx + fixedX) >> 8) + 4;
                } else {
                    bounds[0] = ((endDx + fixedX) >> 8) - 4;
                    bounds[2] = (fixedX >> 8) + 4;
                }
                bounds[1] = fixedY >> 8;
                bounds[3] = ((endDy + fixedY) - angledLength) + fullLength >> 8;
                if (rectsOverlap(testStrip, bounds)) {
                    segment = rangeScale & 65534;
                } else {
                    segment = -1;
                }
            }
        }
        return segment;
    }

    /**
     * Five shorts per row. pointRowCount counts filled rows, and findRow scans only those.
     */
    static void initTable(int count) {
        pointTable = new short[count * 5];
        pointRowCount = 0;
    }

    // Copies one five-entry row of the table into pointRow.
    private void loadRow(int row) {
        int start = row * 5;
        for (int k = 0; k < 5; k++) {
            pointRow[k] = pointTable[start + k];
        }
    }

    private void updateWithPlayer(Creature self) {
        if (rectsOverlap(GameEngine.player.bounds, bounds)) {
            if (GameEngine.player.attachment != this && (flags & 256) == 0) {
                GameEngine.player.setAttachment(this);
                GameEngine.updateCamera(GameEngine.snapMask);
                if (isDirectionKey(GameEngine.player.state)) {
                    if (GameEngine.player.velY >= 0 && GameEngine.player.posX > bounds[0] && GameEngine.player.posX < bounds[2]) {
                        GameEngine.player.land(false, self);
                        GameEngine.player.setState(107);
                        GameEngine.player.posX = (bounds[0] + bounds[2]) / 2;
                        GameEngine.player.posY = (bounds[1] + bounds[3]) / 2;
                    } else if (GameEngine.player.facingLeft && GameEngine.player.posX > bounds[2] || !GameEngine.player.facingLeft && GameEngine.player.posX < bounds[0]) {
                        GameEngine.player.setState(30);
                        pendingState = 107;
                        if (GameEngine.player.facingLeft) {
                            GameEngine.player.posX = bounds[2];
                        } else {
                            GameEngine.player.posX = bounds[0];
                        }
                        GameEngine.player.posY = (bounds[1] + bounds[3]) / 2;
                    }
                    GameEngine.player.accelY = 0;
                    GameEngine.player.accel = 0;
                    GameEngine.player.velX = 0;
                    GameEngine.player.velY = 0;
                }
            } else if (GameEngine.player.state == 0) {
                GameEngine.player.setState(107);
            }
        } else if (GameEngine.player.attachment == this) {
            GameEngine.player.setAttachment(null);
        }
        if (groupId == 2) {
            if (attackRange > 0) {
                attackRange--;
            } else {
                attackRange = moveTimer;
                setState(3);
                groupId = 3;
            }
        } else if (groupId == 1) {
            if (attackRange > 0) {
                attackRange--;
            } else {
                attackRange = initialSpeed;
                setState(1);
                groupId = 4;
            }
        } else if (groupId == 4) {
            if (resetFrameIfDone()) {
                setState(0);
                groupId = 2;
            }
        } else if (groupId == 3) {
            if (resetFrameIfDone()) {
                setState(2);
                groupId = 1;
            }
        } else if (groupId == 0) {
            if (attackRange > 0) {
                attackRange--;
            } else {
                attackRange = initialSpeed;
                groupId = 2;
            }
        }
        if (GameEngine.player.attachment == this && this.state != 0) {
            GameEngine.player.setAttachment(null);
        }
    }

    private static int findRow(int key) {
        int rowStart = 0;
        if (key > 0) {
            int tableEnd = pointRowCount * 5;
            int i = 0;
            while (rowStart < tableEnd) {
                if (pointTable[rowStart] == key) {
                    return i;
                }
                rowStart += 5;
                i++;
            }
            return -1;
        }
        return -1;
    }

    private void updateTriggers() {
        if (attackRange == 10 && bounds[0] == GameEngine.cameraMinX) {
            GameEngine.cameraMinX = 0;
        }
        if (attackRange == 11 && bounds[2] == GameEngine.cameraMaxX) {
            GameEngine.cameraMaxX = 0;
        }
        if (attackRange == 12 && bounds[1] == GameEngine.cameraMinY) {
            GameEngine.cameraMinY = 0;
        }
        if (attackRange == 13 && bounds[3] == GameEngine.cameraMaxY) {
            GameEngine.cameraMaxY = 0;
        }
        if (rectsOverlap(bounds, GameEngine.cameraRect)) {
            Actor player = GameEngine.player;
            if (attackRange != 1 || rectsOverlap(player.bounds, frameBoxes)) {
                switch (attackRange) {
                    case 0:
                    case 2:
                        if (rectsOverlap(player.bounds, bounds)) {
                            GameEngine.highlightObject(this);
                        } else if (GameEngine.cameraAnchor != null && !rectsOverlap(player.bounds, GameEngine.cameraAnchor.bounds)) {
                            GameEngine.unloadLevel();
                        }
                        if (rectsOverlap(player.bounds, bounds) && GameEngine.cameraAnchor != null && GameEngine.findActorById(GameEngine.cameraAnchor.attackCount) != null) {
                            if (GameEngine.findActorById(GameEngine.cameraAnchor.attackCount).isIdleState()) {
                                GameEngine.unloadLevel();
                                GameEngine.removeObject(this);
                                break;
                            }
                        }
                        break;
                    case 1:
                        if (GameEngine.cameraAnchor == null && rectsOverlap(player.bounds, frameBoxes)) {
                            GameEngine.highlightObject(this);
                        }
                        if (GameEngine.cameraAnchor != null && GameEngine.findActorById(GameEngine.cameraAnchor.attackCount).isIdleState()) {
                            GameEngine.unloadLevel();
                            GameEngine.removeObject(this);
                            break;
                        }
                        break;
                    case 3:
                        if (rectsOverlap(player.bounds, bounds)) {
                            if (frameBoxes[2] - posX != 0) {
                                // The one-shot camera target is offset from the anchor by the
                                // frameBoxes corner relative to this position. A zero offset leaves
                                // that axis unchanged.
                                GameEngine.viewOverrideX = GameEngine.cameraAnchor.posX - (frameBoxes[2] - posX);
                            }
                            if (frameBoxes[3] - posY != 0) {
                                GameEngine.viewOverrideY = GameEngine.cameraAnchor.posY - (frameBoxes[3] - posY);
                            }
                            GameEngine.removeObject(this);
                            break;
                        }
                        break;
                    case 10:
                        if (rectsOverlap(bounds, GameEngine.cameraRect)) {
                            GameEngine.cameraMinX = bounds[0];
                            break;
                        }
                        break;
                    case 11:
                        if (rectsOverlap(bounds, GameEngine.cameraRect)) {
                            GameEngine.cameraMaxX = bounds[2];
                            break;
                        }
                        break;
                    case 12:
                        if (rectsOverlap(bounds, GameEngine.cameraRect)) {
                            GameEngine.cameraMinY = bounds[1];
                            break;
                        }
                        break;
                    case 13:
                        if (rectsOverlap(bounds, GameEngine.cameraRect)) {
                            GameEngine.cameraMaxY = bounds[3];
                            break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The argument is not used. The result is column 3 of the row most recently loaded into
     * pointRow.
     */
    private int nextRow(int a) {
        return pointRow[3];
    }

    private void updateState2() {
        switch (this.state) {
            case 0:
                if (isDirectionKey(GameEngine.player.state) && rectsOverlap(GameEngine.player.bounds, bounds) && GameEngine.player.prevState != 87 && GameEngine.player.prevState != 52 && GameEngine.player.prevState != 55) {
                    GameEngine.updateCamera(GameEngine.snapMask);
                    if (attackRange != -1) {
                        heldPlatform = GameEngine.findActorById(attackRange);
                        if (heldPlatform.hitCount == 0) {
                            heldPlatform.setState(this.state + 1);
                            heldPlatform.hitCount = 1;
                            heldPlatform.flags |= 16;
                        }
                    }
                    GameEngine.player.posX = this.posX;
                    GameEngine.player.posY = this.posY;
                    GameEngine.player.velY = 0;
                    GameEngine.player.velX = 0;
                    if (moveTimer == 1) {
                        GameEngine.player.setState(50);
                    } else {
                        GameEngine.player.setState(52);
                    }
                }
                if (moveTimer == 1 && rectsOverlap(GameEngine.player.bounds, bounds)) {
                    blocked = true;
                    if (attachment == null && partnerIndex != -1) {
                        attachment = GameEngine.findActorById(partnerIndex);
                    }
                    GameEngine.cursorActor.attachment = attachment;
                }
                if (rectsOverlap(GameEngine.cursorActor.bounds, bounds) && GameEngine.cursorActor.state == 13) {
                    if (attachment == null && partnerIndex != -1) {
                        attachment = GameEngine.findActorById(partnerIndex);
                    }
                    GameEngine.cursorActor.attachment = attachment;
                }
                if (attackRange != -1 && GameEngine.findActorById(attackRange).hitCount >= 2) {
                    setState(29);
                    break;
                }
                break;
            case 1:
                if (isDirectionKey(GameEngine.player.state) && rectsOverlap(GameEngine.player.bounds, bounds)) {
                    GameEngine.player.posX = this.posX;
                    GameEngine.player.posY = this.posY;
                    GameEngine.player.velY = 0;
                    GameEngine.player.velX = 0;
                    GameEngine.player.pendingState = 127;
                    if (moveTimer == 1) {
                        GameEngine.player.setState(50);
                    } else {
                        GameEngine.player.setState(52);
                    }
                    setState(32);
                    waitTimer = 45;
                    GameEngine.updateCamera(GameEngine.snapMask);
                    if (moveTimer == 1 && rectsOverlap(GameEngine.player.bounds, bounds)) {
                        blocked = true;
                        if (attachment == null && partnerIndex != -1) {
                            attachment = GameEngine.findActorById(partnerIndex);
                        }
                        GameEngine.cursorActor.attachment = attachment;
                        break;
                    }
                }
                break;
            case 2:
                if (resetFrameIfDone()) {
                    setState(3);
                    break;
                }
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                this.posY = ((this.posY / 24) * 24) + 12;
                this.velY = 0;
                this.velX = 0;
                setState(26);
                if (this.state == 20) {
                    pushTarget(companionLeads);
                }
                if (rectsOverlap(GameEngine.player.bounds, frameBoxes)) {
                    this.velX = 0;
                    GameEngine.player.applyAction(4, 0, 0, this);
                    if (this.state != 20) {
                        setState(26);
                    }
                    break;
                }
                if (rectsOverlap(GameEngine.player.bounds, bounds) && this.velX * (this.posX - GameEngine.player.posX) <= 0) {
                }
                if (isPlayerStriking() && rectsOverlap(GameEngine.player.frameBoxes, bounds) && this.velX * (this.posX - GameEngine.player.posX) <= 0) {
                    if (this.state == 20) {
                        this.velX = GameEngine.player.facingLeft ? -1536 : 1536;
                    } else {
                        this.velX += this.velX >> 2;
                        this.velX = -this.velX;
                    }
                    setState(this.state + 1);
                    GameEngine.player.setAttachment(this);
                    break;
                }
                break;
            case 26:
                if (resetFrameIfDone()) {
                    GameEngine.player.setAttachment(null);
                    GameEngine.removeObject(this);
                    break;
                }
                break;
            case 28:
                if (GameEngine.player.state == 49) {
                    GameEngine.player.setAttachment(null);
                }
                this.flags |= 16;
                if (attackRange != -1) {
                    setAttachment(GameEngine.findActorById(attackRange));
                    if (attachment != null) {
                        groupId = GameEngine.approxDistance(Math.abs(this.posX - attachment.posX) << 8, Math.abs(this.posY - attachment.posY) << 8);
                        groupId >>= 8;
                        attackRange = -1;
                    }
                }
                if (attachment != null) {
                    // Orbit around the attached actor.
                    this.posX = attachment.posX + ((GameEngine.complementAngle(initialSpeed) * groupId) >> 8);
                    this.posY = attachment.posY + ((GameEngine.lookupAngle(initialSpeed) * groupId) >> 8);
                    initialSpeed += moveTimer;
                    if (isDirectionKey(GameEngine.player.state)) {
                        if (rectsOverlap(GameEngine.player.bounds, bounds)) {
                            if (!(this == GameEngine.player.attachment || (flags & 256) != 0)) {
                                GameEngine.player.setAttachment(this);
                                GameEngine.player.setState(94);
                                GameEngine.updateCamera(GameEngine.snapMask);
                            }
                        } else if (this == GameEngine.player.attachment) {
                            GameEngine.player.setAttachment(null);
                        }
                    }
                    if (this == GameEngine.player.attachment && GameEngine.player.state == 94) {
                        GameEngine.player.accelY = 0;
                        GameEngine.player.accel = 0;
                        GameEngine.player.velX = 0;
                        GameEngine.player.velY = 0;
                        GameEngine.player.posX = this.posX;
                        GameEngine.player.posY = this.posY;
                        return;
                    }
                    return;
                }
                return;
            case 29:
                if (resetFrameIfDone()) {
                    flags |= 128;
                    return;
                }
                return;
            case 30:
                if (isDirectionKey(GameEngine.player.state) && rectsOverlap(GameEngine.player.bounds, bounds) && GameEngine.player.state != 112 && !(GameEngine.player.state == 113 && GameEngine.player.velY < 0)) {
                    GameEngine.player.posX = this.posX;
                    GameEngine.player.posY = this.posY;
                    GameEngine.player.velY = 0;
                    GameEngine.player.velX = 0;
                    GameEngine.player.setState(112);
                    setState(31);
                    bounceVelX = this.attackCount;
                    if (moveTimer > 0) {
                        Actor.pendingBounce = -moveTimer;
                        GameEngine.player.facingLeft = true;
                        return;
                    }
                    Actor.pendingBounce = moveTimer;
                    GameEngine.player.facingLeft = false;
                    return;
                }
                return;
            case 31:
                if (resetFrameIfDone()) {
                    setState(30);
                    return;
                }
                return;
            case 32:
                if (!rectsOverlap(GameEngine.player.bounds, bounds) && GameEngine.player.state != 52) {
                    waitTimer = 1;
                }
                if (waitTimer > 1 && (this.state == 50 || GameEngine.player.state == 52 || GameEngine.player.state == 127)) {
                    waitTimer--;
                }
                if (waitTimer == 1) {
                    if (GameEngine.player.state == 52 || GameEngine.player.state == 127) {
                        GameEngine.player.setState(26);
                        GameEngine.player.posY += 50;
                        waitTimer = 0;
                    }
                    setState(2);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void interactWithPlayer(Creature self) {
        int oldPlayerX = GameEngine.player.posX;
        switch (this.state) {
            case 4:
            case 5: {
                if (GameEngine.player.state == 49) {
                    GameEngine.player.setAttachment(null);
                    this.velX = 0;
                    return;
                }
                updateBounds();
                if (this.state == 4) {
                    this.velX = 0;
                } else {
                    if (this.velX != 0 && !hasFloorAhead(this.velX < 0)) {
                        if (this.velX > 0) {
                            this.accelY = -1024;
                        } else {
                            this.accelY = 1024;
                        }
                    }
                    if (this.velX == 0) {
                        setState(4);
                        break;
                    }
                }
                if (GameEngine.player.attachedTo != this && Math.abs(GameEngine.player.posX - this.posX) < 72 && GameEngine.player.state != 49) {
                    if ((GameEngine.player.state == 17 || GameEngine.player.state == 18 || GameEngine.player.state == 19) && GameEngine.player.velX != 0 && GameEngine.player.isFacingTarget(this)
                            && GameEngine.player.posY > bounds[1] - 10 && GameEngine.player.posY < bounds[3] && !hasFloorAhead(GameEngine.player.facingLeft)) {
                        GameEngine.player.setState(175);
                        GameEngine.player.posX = GameEngine.player.facingLeft ? bounds[2] : bounds[0];
                        GameEngine.player.posY = this.posY;
                        GameEngine.player.setAttachment(this);
                        break;
                    }
                    if (Actor.isActionKey(GameEngine.player.state) && GameEngine.player.isFacingTarget(this) && GameEngine.player.posY > (bounds[1] + bounds[3]) >> 1 && Math.abs(GameEngine.player.posY - this.posY) < 24) {
                        guarding = true;
                        if (((GameEngine.hasActiveFlag(8256) && !GameEngine.player.facingLeft) || (GameEngine.hasActiveFlag(4112) && GameEngine.player.facingLeft)) && !hasFloorAhead(GameEngine.player.facingLeft)) {
                            GameEngine.player.setState(175);
                            GameEngine.player.posX = GameEngine.player.facingLeft ? bounds[2] : bounds[0];
                            GameEngine.player.setAttachment(this);
                            break;
                        }
                        if (rectsOverlap(GameEngine.player.bounds, frameBoxes)) {
                            jumpHeld = true;
                        }
                        if (!GameEngine.hasEnabledFlag(16388) && (!GameEngine.hasActiveFlag(8256) && GameEngine.player.velX <= 0 || GameEngine.player.facingLeft)
                                && (!GameEngine.hasActiveFlag(4112) && GameEngine.player.velX >= 0 || !GameEngine.player.facingLeft) || this.state != 4 || !jumpHeld) {
                            if (rectsOverlap(GameEngine.player.bounds, bounds) || GameEngine.player.attachment == this || airTimer > 0) {
                                GameEngine.player.velX = 0;
                                GameEngine.player.velY = 0;
                                if (GameEngine.player.posX - this.posX < 0) {
                                    GameEngine.player.posX = (this.posX - ((bounds[2] - bounds[0]) >> 1)) - (GameEngine.player.bounds[2] - GameEngine.player.posX);
                                } else if (GameEngine.player.posX - this.posX > 0) {
                                    GameEngine.player.posX = (this.posX + ((bounds[2] - bounds[0]) >> 1)) + (GameEngine.player.posX - GameEngine.player.bounds[0]);
                                }
                            }
                        } else {
                            GameEngine.updateCamera(GameEngine.snapMask);
                            GameEngine.player.attachedTo = this;
                            GameEngine.player.velX = 0;
                            if (Math.abs(GameEngine.player.posX - this.posX) > ((bounds[2] - bounds[0]) / 2) + 10) {
                                if (GameEngine.player.facingLeft) {
                                    GameEngine.player.posX = bounds[2] + 10;
                                } else {
                                    GameEngine.player.posX = bounds[0] - 10;
                                }
                            }
                            GameEngine.player.setState(34);
                        }
                    } else if (GameEngine.player.attachedTo == null && GameEngine.player.posY < bounds[3] && rectsOverlap(GameEngine.player.bounds, bounds)) {
                        airTimer = 0;
                        if (!isDirectionKey(GameEngine.player.state) && GameEngine.player.state != 6) {
                            if (GameEngine.player.state == 32) {
                                GameEngine.player.dropDown(2560);
                            } else if (GameEngine.player.state == 36) {
                                GameEngine.player.posX += GameEngine.player.facingLeft ? -12 : 12;
                                GameEngine.player.facingLeft = !GameEngine.player.facingLeft;
                                GameEngine.player.setState(0);
                            }
                        } else if (GameEngine.player.velY > 0 && GameEngine.player.posX > bounds[0] && GameEngine.player.posX < bounds[2]) {
                            // Landing on top of this creature.
                            GameEngine.player.posY = bounds[1] + 1;
                            GameEngine.player.velX = 0;
                            GameEngine.player.velY = 0;
                            GameEngine.player.accel = 0;
                            if (GameEngine.player.state == 27 && GameEngine.player.prevState == 55) {
                                GameEngine.player.applyAction(21, GameEngine.maxHealth, 0, this);
                                return;
                            }
                            GameEngine.player.attachedTo = this;
                            GameEngine.player.setState(29);
                            takeFallDamage(self);
                            if (GameEngine.hasActiveFlag(16388) || GameEngine.hasEnabledFlag(16388) || (GameEngine.player.facingLeft && (GameEngine.hasActiveFlag(2) || GameEngine.hasEnabledFlag(2)))
                                    || (!GameEngine.player.facingLeft && (GameEngine.hasActiveFlag(8) || GameEngine.hasEnabledFlag(8)))) {
                                GameEngine.player.setState(23);
                            }
                        } else {
                            if (GameEngine.player.posX <= this.posX && GameEngine.player.velX > 0) {
                                GameEngine.player.posX = (this.posX - ((GameEngine.player.bounds[2] - GameEngine.player.bounds[0]) / 2)) - ((bounds[2] - bounds[0]) / 2);
                                GameEngine.player.accelY = 0;
                                GameEngine.player.velX = 0;
                            } else if (GameEngine.player.posX > this.posX && GameEngine.player.velX < 0) {
                                GameEngine.player.posX = (this.posX + ((GameEngine.player.bounds[2] - GameEngine.player.bounds[0]) / 2)) + ((bounds[2] - bounds[0]) / 2);
                                GameEngine.player.accelY = 0;
                                GameEngine.player.velX = 0;
                            }
                            GameEngine.player.dropDown(2560);
                        }
                    }
                } else if (GameEngine.player.attachedTo == this && (GameEngine.player.state < 33 || GameEngine.player.state > 35) && !rectsOverlap(GameEngine.player.bounds, bounds)) {
                    GameEngine.player.attachedTo = null;
                }
                if ((GameEngine.player.posX - bounds[2] < 12 && GameEngine.player.posX - bounds[2] > 0 && GameEngine.player.facingLeft
                        || bounds[0] - GameEngine.player.posX < 12 && bounds[0] - GameEngine.player.posX > 0 && !GameEngine.player.facingLeft) && GameEngine.player.attachedTo == null
                        && GameEngine.player.posY >= bounds[1] && GameEngine.player.posY <= bounds[3] && GameEngine.player.state == 15) {
                    GameEngine.player.velX = 0;
                }
                if (attachment == null && partnerIndex != -1) {
                    attachment = GameEngine.findActorById(partnerIndex);
                }
                break;
            }
            default:
                break;
        }
        if (GameEngine.player.posX != oldPlayerX) {
        }
    }

  private void updateAction()
  {
    // Triggers test against the alternate player while companionLeads is set.
    Actor localActor = GameEngine.player;
    if (companionLeads) {
      localActor = GameEngine.cursorActor;
    }
    switch (state)
    {
    default: 
      break;
    case 5: 
      if (rectsOverlap(bounds, GameEngine.player.bounds)) {
        if ((GameEngine.hasActiveFlag(16388)) || (GameEngine.hasEnabledFlag(16388))) {
          GameEngine.player.setState(23);
        } else if (GameEngine.player.facingLeft ? GameEngine.hasActiveFlag(2) : GameEngine.hasActiveFlag(8)) {
          GameEngine.player.setState(23);
        }
      }
      break;
    case 12: 
      if (rectsOverlap(bounds, localActor.bounds))
      {
        GameEngine.startShake(attackRange, false);
        GameEngine.removeObject(this);
      }
      break;
    case 25: 
      if (rectsOverlap(localActor.bounds, bounds))
      {
        if (partnerIndex != -1)
        {
          Creature limit = GameEngine.findActorById(partnerIndex);
          if ((limit != null) && (limit.kind == 10) && (limit.attackRange != 1))
          {
            if ((limit.attackRange == 10) && (limit.bounds[0] == GameEngine.cameraMinX)) {
              GameEngine.cameraMinX = 0;
            }
            if ((limit.attackRange == 11) && (limit.bounds[2] == GameEngine.cameraMaxX)) {
              GameEngine.cameraMaxX = 0;
            }
            if ((limit.attackRange == 12) && (limit.bounds[1] == GameEngine.cameraMinY)) {
              GameEngine.cameraMinY = 0;
            }
            if ((limit.attackRange == 13) && (limit.bounds[3] == GameEngine.cameraMaxY)) {
              GameEngine.cameraMaxY = 0;
            }
            if (GameEngine.cameraAnchor != null) {
              GameEngine.cameraAnchor = null;
            }
            GameEngine.removeObject(limit);
          }
        }
        GameEngine.removeObject(this);
      }
      break;
    case 28: 
      if ((rectsOverlap(GameEngine.player.bounds, bounds)) && (GameEngine.player.state != 68) && (GameEngine.player.state != 118) && (GameEngine.player.state != 119) && (GameEngine.player.state != 120) && (GameEngine.player.state != 121) && (GameEngine.player.state != 122) && (GameEngine.player.state != 70) && (GameEngine.player.state != 69))
      {
        moverDetached = false;
        if ((attachment == null) && (partnerIndex != -1)) {
          attachment = GameEngine.findActorById(partnerIndex);
        }
        GameEngine.player.posX = posX;
        GameEngine.player.posY = posY;
        if (attachment != null)
        {
          GameEngine.player.drawScaleX = (GameEngine.player.drawScale = attachment.drawScaleX);
          GameEngine.player.accel = 0;
          GameEngine.player.posX = attachment.posX;
          GameEngine.player.posY = (attachment.posY + 3);
          GameEngine.player.facingLeft = (!attachment.facingLeft);
        }
        if (attachment.groupId == 0)
        {
          GameEngine.player.velX = (attachment.facingLeft ? -2560 : 2560);
          GameEngine.player.velY = 1328;
          GameEngine.player.setState(68);
        }
        else
        {
          GameEngine.player.velX = (attachment.facingLeft ? -2304 : 2304);
          GameEngine.player.velY = 1196;
          GameEngine.player.setState(118);
          launchTicks = 0;
          if (GameEngine.player.child == null) {
            GameEngine.player.spawnOwned(7, 7, 39, 302);
          }
          GameEngine.player.child.posY = (GameEngine.player.posY - 80);
          GameEngine.player.child.posX = (GameEngine.player.posX + (GameEngine.player.facingLeft ? -30 : 30));
          GameEngine.player.child.facingLeft = false;
        }
      }
      break;
    case 31: 
      if ((attachment == null) && (partnerIndex != -1)) {
        attachment = GameEngine.findActorById(partnerIndex);
      }
      if ((attachment != null) && (attachment.groupId == -1))
      {
        int j = attachment.posX - (posX + (bounds[2] - bounds[0]) / 2);
        int i = attachment.posY - (posY + (bounds[3] - bounds[1]));
        attachment.groupId = ((GameEngine.approxDistance(j, i) * 100 / (attachment.moveTimer * 12)));
        j = (i << 8) / GameEngine.approxDistance(j, i);
        if (j < 0) {
          i = -j;
        } else {
          i = j;
        }
        attachment.progress = (GameEngine.angleToIndex(i) << 8);
        if (attachment.posX > posX) {
          attachment.progress = (-attachment.progress);
        }
      }
      if (GameEngine.hasEnabledFlag(65568)) {}
      if ((rectsOverlap(GameEngine.player.bounds, bounds)) && (GameEngine.hasEnabledFlag(65568)) && (attachment != null))
      {
        int i = attachment.findScaledGrabSegment(GameEngine.player);
        if (i >= 0)
        {
          GameEngine.resetInput();
          attachment.heldSegment = i;
          attachment.hitCount = 3;
          attachment.grabTarget = GameEngine.player;
          GameEngine.player.grabTarget = attachment;
          GameEngine.player.drawLayer = 101;
          i = attachment.initialSpeed * 300;
          attachment.attackRange = 512;
          // Same peak prediction as in updateScaledSwing, starting from 512.
          while (i > 0)
          {
            attachment.attackRange += i;
            i -= GameEngine.complementAngle(attachment.attackRange >> 8);
          }
          attachment.attachAtEnd(GameEngine.player);
          GameEngine.player.setState(57);
        }
        GameEngine.removeObject(this);
      }
      break;
    case 20: 
      if (partnerIndex != -1)
      {
        if (attachment == null) {
          attachment = GameEngine.findActorById(partnerIndex);
        }
        if ((attachment != null) && (attachment.kind == 33) && (attachment.state != 0))
        {
          GameEngine.removeObject(this);
          break;
        }
      }
      if (GameEngine.active)
      {
        updateBounds();
        if ((rectsOverlap(localActor.bounds, bounds)) && (GameEngine.switchTimer == 0) && ((initialSpeed != 16388) || (localActor.state == 6) || (localActor.state == 152) || (localActor.state == 118) || (localActor.state == 119) || (localActor.state == 120) || (localActor.state == 121) || (localActor.state == 122)))
        {
          if (GameEngine.loadText(0, GameEngine.levelTextGroup + GameEngine.levelIndex, attackRange, -1))
          {
            GameEngine.setGameState(21);
            GameEngine.keyHeldCode = initialSpeed;
          }
          GameEngine.removeObject(this);
        }
      }
      break;
    case 21: 
      if ((rectsOverlap(localActor.bounds, bounds)) && (GameEngine.switchTimer == 0))
      {
        if (GameEngine.loadText(2, GameEngine.levelTextGroup + GameEngine.levelIndex, attackRange, collisionMask)) {
          GameEngine.setGameState(21);
        }
        GameEngine.pendingPartner = partnerIndex;
        flags |= 0x20;
        GameEngine.removeObject(this);
      }
      break;
    case 32: 
      if (rectsOverlap(bounds, localActor.bounds))
      {
        if (partnerIndex != -1)
        {
          localActor = GameEngine.findActorById(partnerIndex);
          if ((localActor != null) && (localActor.kind == 42) && (localActor.state == 0))
          {
            localActor.flags |= 0x10;
            localActor.setState(1);
          }
        }
        GameEngine.removeObject(this);
      }
      break;
    case 30: 
      if (rectsOverlap(GameEngine.player.bounds, bounds)) {
        if ((GameEngine.player.state == 68) || (GameEngine.player.state == 118) || (GameEngine.player.state == 119) || (GameEngine.player.state == 120) || (GameEngine.player.state == 121) || (GameEngine.player.state == 122))
        {
          if ((!moverDetached) && ((GameEngine.player.child == null) || (GameEngine.player.child.kind != 7) || (GameEngine.player.child.state != 29))) {
            GameEngine.player.spawnOwned(7, 7, 29, 302);
          }
          if (GameEngine.player.child != null)
          {
            GameEngine.player.child.posY = (GameEngine.player.posY - 80);
            GameEngine.player.child.posX = GameEngine.player.posX;
            GameEngine.player.child.facingLeft = false;
          }
          if ((GameEngine.player.child != null) && (moverDetached)) {
            GameEngine.player.releaseMover();
          }
          if ((attachment == null) && (partnerIndex != -1)) {
            attachment = GameEngine.findActorById(partnerIndex);
          }
          hasTarget = true;
          if (attachment == null)
          {
            aimX = 0;
            aimY = 0;
          }
          else
          {
            aimX = attachment.posX;
            aimY = attachment.posY;
            aimTime = attachment.drawScaleX;
          }
        }
        else if (GameEngine.player.child != null) {
          if (GameEngine.player.state != 180) {
            GameEngine.player.releaseMover();
          }
        }
      }
      break;
    case 33: 
      if ((GameEngine.levelTypes[GameEngine.levelIndex] == 4) && (anchorX > GameEngine.cameraX >> 8))
      {
        GameEngine.cameraDrift = (-(attackRange << 8));
        GameEngine.removeObject(this);
      }
      break;
    }
  }
  
  // Integer square root, one bit pair per step.
  static int isqrt(int value)
  {
    int rest = value;
    int root = 0;
    for (int bit = 268435456; bit != 0; bit >>= 2)
    {
      int trial = root + bit;
      root >>= 1;
      if (trial <= rest)
      {
        rest -= trial;
        root += bit;
      }
    }
    return root;
  }
  
  private void updateSwing()
  {
    if ((swingSpeed != 0) || (progress != 0))
    {
      progress += (swingSpeed << 1);
      swingSpeed -= GameEngine.complementAngle(progress >> 8) << 1;
      if ((controlMode != 0) || (hitCount != 3) || (grabTarget != GameEngine.player))
      {
        int prevSide = spriteFrame;
        spriteFrame = (progress > 0 ? 1 : -1);
        if (prevSide != spriteFrame) {
          swingSpeed -= (swingSpeed >> 3);
        }
      }
    }
    if (hitCount == 3)
    {
      if (grabTarget == GameEngine.player) {
        GameEngine.player.chooseDirection();
      }
      if (hitCount == 3)
      {
        placeRelativeTo(grabTarget);
        if (groupId == 1)
        {
          if (GameEngine.player.child == null) {
            GameEngine.player.spawnOwned(7, 7, 37, 302);
          }
          GameEngine.player.child.posY = ((GameEngine.player.bounds[1] + GameEngine.player.bounds[3]) / 2);
          GameEngine.player.child.posX = GameEngine.player.posX;
          GameEngine.player.child.facingLeft = false;
        }
      }
    }
    if (((isDirectionKey(GameEngine.player.state)) || (GameEngine.player.state == 53)) && (GameEngine.player.grabTarget != this) && (hitCount == 0))
    {
      int segment = findGrabSegment(GameEngine.player);
      if (segment >= 0)
      {
        GameEngine.resetInput();
        heldSegment = segment;
        hitCount = 3;
        grabTarget = GameEngine.player;
        GameEngine.player.grabTarget = this;
        GameEngine.player.drawLayer = 101;
        if (GameEngine.player.facingLeft)
        {
          progress -= 256;
          swingSpeed -= 512;
        }
        else
        {
          progress += 256;
          swingSpeed += 512;
        }
        if (controlMode == 0)
        {
          if (GameEngine.player.facingLeft)
          {
            progress = -768;
            swingSpeed = -1536;
          }
          else
          {
            progress = 768;
            swingSpeed = 1536;
          }
        }
        placeRelativeTo(GameEngine.player);
        if (controlMode == 1) {
          GameEngine.player.setState(65);
        }
      }
    }
    if (progress < -(initialSpeed << 8))
    {
      progress = -(initialSpeed << 8);
      swingSpeed = 0;
    }
    if (progress > initialSpeed << 8)
    {
      progress = (initialSpeed << 8);
      swingSpeed = 0;
    }
    if ((progress & 0xFFFFFF80) == 0) {
      if ((swingSpeed & 0xFFFFFF80) == 0)
      {
        swingSpeed = 0;
        progress = 0;
      }
    }
  }
  
  private void detach()
  {
    setState(24);
    velX = (facingLeft ? -2560 : 2560);
    velY = -1280;
    if (grabTarget.groupId == 1) {
      GameEngine.player.releaseMover();
    }
    grabTarget.hitCount = 0;
    grabTarget.grabTarget = null;
  }
  
  private void chooseDirection()
  {
    Creature rope = grabTarget;
    if (GameEngine.hasActiveFlag(16388)) {
      detach();
    } else if (GameEngine.hasActiveFlag(2))
    {
      facingLeft = true;
      detach();
    }
    else if (GameEngine.hasActiveFlag(8))
    {
      facingLeft = false;
      detach();
    }
    else if (rope.controlMode == 0)
    {
      facingLeft = (rope.swingSpeed < 0);
      setState(65);
    }
    else if (GameEngine.hasActiveFlag(8256))
    {
      if ((rope.progress <= 0) && (rope.swingSpeed >= 0))
      {
        if ((rope.progress > 0) || (rope.progress <= -1280)) {
          rope.progress += 512;
        } else {
          rope.progress = -1280;
        }
        rope.swingSpeed += (rope.progress + 20480) / 80 * 3 / 3;
      }
      facingLeft = (rope.swingSpeed < 0);
      setState(65);
    }
    else if (GameEngine.hasActiveFlag(4112))
    {
      if ((rope.progress >= 0) && (rope.swingSpeed <= 0))
      {
        if ((rope.progress < 0) || (rope.progress >= 1280)) {
          rope.progress -= 512;
        } else {
          rope.progress = 1280;
        }
        rope.swingSpeed -= (20480 - rope.progress) / 80 * 3 / 3;
      }
      facingLeft = (rope.swingSpeed < 0);
      setState(65);
    }
    else if (Math.abs(rope.swingSpeed) < 400)
    {
      setState(64);
    }
    else
    {
      facingLeft = (rope.swingSpeed < 0);
      setState(65);
    }
  }
  
  private void updateScaledSwing()
  {
    if ((hitCount != 1) && (hitCount != 2))
    {
      if ((this.swingSpeed != 0) || (progress != 0))
      {
        if (facingLeft)
        {
          progress -= this.swingSpeed;
          this.swingSpeed += GameEngine.complementAngle(progress >> 8);
        }
        else
        {
          progress += this.swingSpeed;
          this.swingSpeed -= GameEngine.complementAngle(progress >> 8);
        }
      }
      drawScaleX = (drawScale = moveTimer * ((this.swingSpeed + 500) * 20 / 500 + 90) / 100);
      if (swingSpeed < 0) {
        drawLayer = 98;
      } else {
        drawLayer = 100;
      }
      if (hitCount == 3)
      {
        if (grabTarget == GameEngine.player)
        {
          GameEngine.player.animator.scaleY = (GameEngine.player.animator.scaleX = drawScale);
          GameEngine.player.updateCarry();
        }
        if (hitCount == 3) {
          attachAtEnd(grabTarget);
        }
      }
      if ((isDirectionKey(GameEngine.player.state)) && (GameEngine.player.grabTarget != this) && (hitCount == 0))
      {
        int i = findScaledGrabSegment(GameEngine.player);
        if (i >= 0)
        {
          GameEngine.resetInput();
          heldSegment = i;
          hitCount = 3;
          grabTarget = GameEngine.player;
          GameEngine.player.grabTarget = this;
          GameEngine.player.drawLayer = 101;
          progress = 512;
          this.swingSpeed = (initialSpeed * 300);
          i = this.swingSpeed;
          attackRange = progress;
          while (i > 0)
          {
            attackRange += i;
            i -= GameEngine.complementAngle(attackRange >> 8);
          }
          attachAtEnd(GameEngine.player);
          GameEngine.player.setState(58);
        }
      }
      if (((progress & 0xFFFFFF80) == 0) && ((this.swingSpeed & 0xFFFFFF80) == 0))
      {
        this.swingSpeed = 0;
        progress = 0;
      }
    }
  }
  
  private void updateCarry()
  {
    if (grabTarget.swingSpeed < 0) {
      drawLayer = 98;
    } else {
      drawLayer = 101;
    }
    int frame = 0;
    if ((grabTarget.progress > 0) && (grabTarget.swingSpeed > 0))
    {
      frame = (grabTarget.progress - 1) * 2 / grabTarget.attackRange;
      if (frame > 1) {
        frame = 1;
      }
    }
    if ((grabTarget.progress > 0) && (grabTarget.swingSpeed < 0))
    {
      frame = 3 - (grabTarget.progress - 1) * 2 / grabTarget.attackRange;
      if (frame < 2) {
        frame = 2;
      }
    }
    if ((grabTarget.progress < 0) && (grabTarget.swingSpeed < 0))
    {
      frame = (-grabTarget.progress - 1) * 2 / grabTarget.attackRange + 4;
      if (frame > 5) {
        frame = 5;
      }
    }
    if ((grabTarget.progress < 0) && (grabTarget.swingSpeed > 0))
    {
      frame = 7 - (-grabTarget.progress - 1) * 2 / grabTarget.attackRange;
      if (frame < 6) {
        frame = 6;
      }
    }
    frame += 2;
    frame %= 8;
    GameEngine.player.setState(frame + 56);
    // Letting go ends any platform hold. savedScale keeps the attachment's scale for the fall, and
    // with no attachment full scale 100 is restored.
    if (GameEngine.hasActiveFlag(81956))
    {
      if (heldPlatform != null)
      {
        if (heldPlatform.hitCount < 2)
        {
          if (heldPlatform.attackRange > 0) {}
          heldPlatform.attackRange = 0;
        }
        heldPlatform = null;
      }
      if ((grabTarget.partnerIndex != -1) && (grabTarget.attachment == null)) {
        grabTarget.setAttachment(GameEngine.findActorById(grabTarget.partnerIndex));
      }
      if (grabTarget.attachment != null)
      {
        savedScale = grabTarget.attachment.drawScale;
        grabTarget.setAttachment(null);
      }
      else
      {
        savedScale = 0;
        drawScale = 100;
        animator.scaleY = (animator.scaleX = 100);
      }
      startFall(false);
    }
  }
  
  private void updateDropCountdown()
  {
    if (controlMode == 2)
    {
      switch (state)
      {
      case 10: 
        if ((animFrame == 4) && (altFrameSet == 0)) {
          GameEngine.playSound(-1);
        }
        if (resetFrameIfDone()) {
          setState(11);
        }
        break;
      }
    }
    else if (hitCount == 0)
    {
      if ((partnerIndex != -1) && (controlMode == 0) && (GameEngine.findActorById(partnerIndex).hitCount == 3))
      {
        setState(state + 1);
        hitCount = 1;
        flags |= 0x10;
        heldPlatform = this;
      }
    }
    else if (hitCount == 1)
    {
      if (attackRange > 0)
      {
        attackRange -= 1;
      }
      else
      {
        setState(state + 1);
        hitCount = 2;
        Actor linked = GameEngine.findActorById(partnerIndex);
        if (linked != null)
        {
          if (linked.grabTarget == GameEngine.player) {
            GameEngine.player.startFall(true);
          }
          linked.velY = 2560;
          linked.accel = 1536;
          linked.hitCount = 2;
        }
      }
    }
    else if (hitCount == 2)
    {
      if ((animFrame == 4) && (altFrameSet == 0)) {
        GameEngine.playSound(-1);
      }
      if (resetFrameIfDone())
      {
        setState(state + 1);
        hitCount = 3;
        flags &= 0xFFFFFFEF;
        flags |= 0x80;
        if (attachment != null)
        {
          attachment.flags &= 0xFFFFFFEF;
          attachment.flags |= 0x80;
        }
        setAttachment(null);
      }
    }
  }
  
  private void updateAttach()
  {
    if (hitCount != 3)
    {
      if (rectsOverlap(GameEngine.player.bounds, bounds))
      {
        if ((isDirectionKey(GameEngine.player.state)) && (hitCount < 2))
        {
          if ((GameEngine.player.attachment != this) && ((flags & 0x100) == 0))
          {
            GameEngine.player.setAttachment(this);
            GameEngine.resetInput();
            if ((state != 0) && (state != 3) && (state != 9) && (state != 12))
            {
              if (GameEngine.player.bounds[0] < bounds[0]) {
                GameEngine.player.posX = (bounds[0] + (GameEngine.player.bounds[2] - GameEngine.player.bounds[0]) / 2);
              }
              if (GameEngine.player.bounds[2] > bounds[2]) {
                GameEngine.player.posX = (bounds[2] - (GameEngine.player.bounds[2] - GameEngine.player.bounds[0]) / 2);
              }
            }
            else
            {
              GameEngine.player.posX = ((bounds[0] + bounds[2]) / 2);
            }
            if (GameEngine.player.bounds[3] < bounds[3]) {
              GameEngine.player.setState(44);
            } else if (GameEngine.player.velX == 0) {
              GameEngine.player.setState(37);
            } else {
              GameEngine.player.setState(128);
            }
            GameEngine.player.posY = (bounds[1] + (bounds[3] - bounds[1]) / 3);
            GameEngine.player.accelY = 0;
            GameEngine.player.accel = 0;
            GameEngine.player.velX = 0;
            GameEngine.player.velY = 0;
          }
          if ((hitCount == 0) && ((state == 3) || (state == 4) || (state == 5)))
          {
            setState(state + 3);
            hitCount = 1;
          }
        }
      }
      else if (GameEngine.player.attachment == this)
      {
        int edgeX;
        if (GameEngine.player.facingLeft) {
          edgeX = bounds[0];
        } else {
          edgeX = bounds[2];
        }
        if (Math.abs(GameEngine.player.posX - edgeX) > 72) {
          GameEngine.player.setAttachment(null);
        } else if ((GameEngine.player.velX == 0) && (GameEngine.player.posY != posY)) {
          GameEngine.player.setAttachment(null);
        }
      }
      if (hitCount == 1)
      {
        if (attackRange > 0)
        {
          attackRange -= 1;
        }
        else
        {
          setState(state + 3);
          hitCount = 2;
          if (GameEngine.player.attachment == this)
          {
            GameEngine.player.setAttachment(null);
            GameEngine.player.posY = GameEngine.player.bounds[3];
            GameEngine.player.setState(26);
          }
        }
      }
      else if (hitCount == 2)
      {
        if (resetFrameIfDone())
        {
          setState(state + 3);
          hitCount = 3;
        }
      }
    }
  }
  
  private void updateAi2()
  {
    moveTimer += 1;
    switch (state)
    {
    default: 
      if ((isDirectionKey(GameEngine.player.state)) && (rectsOverlap(GameEngine.player.bounds, bounds)) && (GameEngine.player.attachment != this) && ((flags & 0x100) == 0) && (GameEngine.getTile(GameEngine.player.posX / 24, GameEngine.player.posY / 24 + 2) < 12))
      {
        GameEngine.player.setAttachment(this);
        GameEngine.player.setState(71);
        GameEngine.resetInput();
        GameEngine.player.posX = ((bounds[0] + bounds[2]) / 2);
        GameEngine.player.accelY = 0;
        GameEngine.player.accel = 0;
        GameEngine.player.velX = 0;
        if (controlMode == 1) {
          GameEngine.player.velY = 0;
        } else {
          GameEngine.player.velY = 1536;
        }
      }
      if (GameEngine.player.attachment == this)
      {
        if (rectsOverlap(GameEngine.player.bounds, frameBoxes))
        {
          GameEngine.player.drawLayer = 101;
          GameEngine.player.setAttachment(null);
          GameEngine.player.posY += 24;
          GameEngine.player.setState(26);
        }
        if (!rectsOverlap(GameEngine.player.bounds, bounds))
        {
          GameEngine.player.drawLayer = 101;
          GameEngine.player.setAttachment(null);
        }
        if ((controlMode == 1) && (attackCount == -1))
        {
          attackCount = 0;
          createSprite(18, 14, 8, 100);
          newSprite.flags |= 0x10;
          newSprite.attackRange = attackRange;
          newSprite.initialSpeed = initialSpeed;
          newSprite.groupId = bounds[3];
          GameEngine.recycleObject(newSprite);
          newSprite = null;
        }
      }
      break;
    case 9: 
      if (attackCount < attackRange)
      {
        if ((GameEngine.player.attachment != null) && (GameEngine.player.attachment.initialSpeed == initialSpeed)) {
          attackCount += 1;
        }
        if (bounds[3] >= groupId) {
          attackCount = (attackRange + 1);
        }
        if (attackCount == attackRange)
        {
          createSprite(18, 14, 8, 100);
          newSprite.posY = bounds[3];
          newSprite.flags |= 0x10;
          newSprite.attackRange = attackRange;
          newSprite.initialSpeed = initialSpeed;
          newSprite.groupId = groupId;
          GameEngine.recycleObject(newSprite);
          newSprite = null;
        }
      }
      if (moveTimer > maxFrames) {
        if (rectsOverlap(GameEngine.player.bounds, bounds))
        {
          moveTimer = 0;
          GameEngine.player.applyAction(42, 5, 0, this);
        }
      }
      break;
    case 8: 
      if (resetFrameIfDone())
      {
        attackCount = 0;
        setState(9);
      }
      if (moveTimer > maxFrames) {
        if (rectsOverlap(GameEngine.player.bounds, bounds))
        {
          moveTimer = 0;
          GameEngine.player.applyAction(42, 5, 0, this);
        }
      }
      break;
    case 10: 
    case 11: 
      if ((attachment == null) && (partnerIndex > 0)) {
        attachment = GameEngine.findActorById(partnerIndex);
      }
      if (waitTimer != 0) {
        waitTimer += 1;
      }
      if ((GameEngine.player.posY < bounds[3]) && (isDirectionKey(GameEngine.player.state)) && (rectsOverlap(GameEngine.player.bounds, bounds)) && (waitTimer == 0))
      {
        GameEngine.player.posX = posX;
        GameEngine.player.posY = posY;
        GameEngine.player.velX = (GameEngine.player.velY = 0);
        if (attachment != null) {
          GameEngine.player.facingLeft = (attachment.posX - posX < 0);
        }
        waitTimer = 1;
        int grabState = GameEngine.randomRange(169, 171);
        if (GameEngine.player.state == 171) {
          grabState = 170;
        } else if (GameEngine.player.state == 172) {
          grabState = 169;
        }
        GameEngine.player.setState(grabState);
        GameEngine.player.attachment = this;
      }
      if ((waitTimer > attackRange) && ((GameEngine.player.state == 169) || (GameEngine.player.state == 170)))
      {
        waitTimer = -15;
        GameEngine.player.setState(26);
      }
      break;
    }
  }


    private void updateMechanism() {
        switch (state) {
            case 1:
                if (partnerIndex != -1) {
                    Actor sprite = GameEngine.findActorById(partnerIndex);
                    if (sprite != null && sprite.kind == 42 && sprite.state == 0) {
                        sprite.flags |= 0x10;
                        sprite.setState(1);
                    }
                }
                // attackRange counts frames down and is left below zero when state 2 begins, so state
                // 2's first contact passes the attackRange <= 0 test.
                if (--attackRange < 0) {
                    setState(2);
                    GameEngine.playTrack(-1, 1, false);
                }
                break;

            case 2:
                if (rectsOverlap(GameEngine.player.bounds, bounds))
                    if (controlMode == 0)
                        GameEngine.player.applyAction(42, 100, 0, this);
                    else if (attackRange <= 0) {
                        // Setting attackRange to 1 makes this contact effect fire once per activation.
                        // With controlMode 0 the stat is adjusted on every overlapping frame
                        // instead.
                        attackRange = 1;
                        GameEngine.player.applyAction(4, 0, 0, this);
                    }
                if (resetFrameIfDone()) {
                    flags &= -17;
                    setState(3);
                }
                break;

            case 3:
            case 8:
                if (controlMode == 0) {
                    pushTarget(Actor.companionLeads);
                    if (rectsOverlap(GameEngine.player.bounds, bounds)) {
                        GameEngine.player.velX = 0;
                        GameEngine.resetInput();
                    }
                    // Bounds widened by one tile on each side
                    int box[] = new int[4];
                    box[0] = bounds[0] - 24;
                    box[2] = bounds[2] + 24;
                    box[1] = bounds[1];
                    box[3] = bounds[3];
                    if (rectsOverlap(GameEngine.player.bounds, box))
                        frozen = true;
                }
                break;

            case 4:
                pushTarget(Actor.companionLeads);
                if (GameEngine.player.frameBoxes[0] != GameEngine.player.frameBoxes[2]
                        && rectsOverlap(bounds, GameEngine.player.frameBoxes))
                    setState(5);
                break;

            case 5:
                if (resetFrameIfDone())
                    setState(6);
                break;

            case 10:
            case 11:
            case 12:
                pushTarget(Actor.companionLeads);
                if (resetFrameIfDone())
                    if (state == 11)
                        setState(9);
                    else if (state == 10)
                        setState(12);
                break;

            case 14:
            case 17:
                pushTarget(Actor.companionLeads);
                break;

            case 20:
                if (attachment == null && partnerIndex != -1)
                    attachment = GameEngine.findActorById(partnerIndex);
                // ticksSinceHit is static and shared, so any actor's hit resets it to 0. No actor hits
                // again until it exceeds 30.
                if (Actor.ticksSinceHit > 30 && rectsOverlap(GameEngine.player.bounds, frameBoxes)) {
                    GameEngine.player.applyAction(4, 0, 0, this);
                    Actor.ticksSinceHit = 0;
                }
                if (resetFrameIfDone()) {
                    setState(19);
                    // createSprite leaves the new actor in newSprite. It is configured, handed
                    // off, then cleared so this actor keeps no reference.
                    createSprite(42, 28, 21, 99);
                    newSprite.posY += 12;
                    newSprite.velY = 2048;
                    newSprite.accelY = 1536;
                    newSprite.fixedX = newSprite.posX << 8;
                    newSprite.fixedY = newSprite.posY << 8;
                    // The spawned actor's attachment is its spawner. State 21 reads the spawner's
                    // own attachment, set from partnerIndex in state 20.
                    newSprite.attachment = this;
                    GameEngine.recycleObject(newSprite);
                    newSprite = null;
                }
                break;

            case 21:
                accelY = 1536;
                if (Actor.ticksSinceHit > 30 && rectsOverlap(GameEngine.player.bounds, frameBoxes)) {
                    GameEngine.player.applyAction(42, 5, 0, this);
                    Actor.ticksSinceHit = 0;
                }
                if (attachment.attachment != null) {
                    updateBounds();
                    if (bounds[3] >= attachment.attachment.posY) {
                        attachment.setState(20);
                        attachment.attachment.setState(23);
                        GameEngine.removeObject(this);
                    }
                    break;
                }
                if (posY - GameEngine.cameraY > Layout.screenHeight) {
                    attachment.setState(20);
                    GameEngine.removeObject(this);
                }
                break;

            case 22:
                if (Actor.ticksSinceHit > 30 && rectsOverlap(GameEngine.player.bounds, frameBoxes)) {
                    GameEngine.player.applyAction(42, 5, 0, this);
                    Actor.ticksSinceHit = 0;
                }
                break;

            case 23:
                if (Actor.ticksSinceHit > 30 && rectsOverlap(GameEngine.player.bounds, frameBoxes)) {
                    GameEngine.player.applyAction(42, 5, 0, this);
                    Actor.ticksSinceHit = 0;
                }
                if (resetFrameIfDone())
                    setState(22);
                break;

            case 33:
                setState(34);
                attackRange = GameEngine.randomRange(0, 8) + 25;
                spawnOwned(7, 7, 44, 302);
                child.posX = posX;
                child.posY = posY - 50;
                break;

            case 34:
                if (--attackRange < 0) {
                    child = null;
                    setState(35);
                    GameEngine.playTrack(-1, 1, false);
                }
                break;

            case 35:
            case 36:
                // attackRange is below zero once state 34 ends, so contact in state 35 triggers this
                // at once.
                if (state == 35 && attackRange <= 0)
                    if (rectsOverlap(GameEngine.player.bounds, bounds)) {
                        // Every type-42 actor with startY -98 has attackRange set to 1 before the
                        // stat change.
                        for (int i = 0; i < GameEngine.objectCount; i++)
                            if (GameEngine.objects[i] != null && GameEngine.objects[i].startY == -98
                                    && GameEngine.objects[i].kind == 42)
                                GameEngine.objects[i].attackRange = 1;

                        GameEngine.player.applyAction(4, 0, 0, this);
                    }
                if (state == 35) {
                    if (resetFrameIfDone()) {
                        setState(36);
                        // attackRange 5 with the pre-decrement keeps state 36 for six frames before
                        // removal.
                        attackRange = 5;
                    }
                } else if (--attackRange < 0)
                    GameEngine.removeObject(this);
                break;

            default:
                break;
        }
    }

    private void grabPlayer() {
        if (rectsOverlap(GameEngine.player.bounds, bounds)) {
            // Grabbing is skipped while companionLeads is set, while the player is in state 182 or
            // already held here, and whenever flag 0x100 is set.
            if (!Actor.companionLeads && GameEngine.player.state != 182 && GameEngine.player.attachment != this
                    && (flags & 0x100) == 0) {
                GameEngine.player.setAttachment(this);
                GameEngine.player.setState(135);
                GameEngine.player.posX = (bounds[0] + bounds[2]) / 2;
                GameEngine.player.posY = (bounds[1] + bounds[3]) / 2 + 10;
                GameEngine.player.velX = 0;
                GameEngine.player.velY = 0;
                GameEngine.player.accelX = 0;
                GameEngine.player.accelY = 0;
                GameEngine.player.attackRange = 0;
            }
        } else if (GameEngine.player.attachment == this)
            GameEngine.player.setAttachment(null);
    }

    private void handlePlayerContact() {
        switch (state) {
            case 0:
            case 1:
            case 3:
                if (isDirectionKey(GameEngine.player.state) && rectsOverlap(GameEngine.player.bounds, bounds)
                        && GameEngine.player.attachment != this && (flags & 0x100) == 0) {
                    // Try the hanging pose and keep it only if it still touches this object
                    int backupState = GameEngine.player.state;
                    int backupFrame = GameEngine.player.animFrame;
                    GameEngine.player.state = 164;
                    GameEngine.player.animFrame = 0;
                    GameEngine.player.updateBounds();
                    if (!rectsOverlap(bounds, GameEngine.player.bounds)) {
                        GameEngine.player.state = backupState;
                        GameEngine.player.animFrame = backupFrame;
                        GameEngine.player.updateBounds();
                        break;
                    }
                    GameEngine.player.setAttachment(this);
                    GameEngine.resetInput();
                    GameEngine.player.posX = (bounds[0] + bounds[2]) / 2;
                    if (state == 0) {
                        GameEngine.player.setState(186);
                        GameEngine.player.posY = bounds[3];
                    } else {
                        GameEngine.player.setState(165);
                    }
                    GameEngine.player.accelX = 0;
                    GameEngine.player.accelY = 0;
                    GameEngine.player.velX = 0;
                    GameEngine.player.velY = 0;
                }
                if (GameEngine.player.attachment == this && !rectsOverlap(GameEngine.player.bounds, bounds)) {
                    GameEngine.player.drawLayer = 101;
                    GameEngine.player.setAttachment(null);
                }
                break;

            case 2:
            case 4:
                if (rectsOverlap(GameEngine.player.bounds, bounds)) {
                    if (!Actor.companionLeads && GameEngine.player.state == 187 && GameEngine.player.attachment != this
                            && (flags & 0x100) == 0) {
                        GameEngine.player.setAttachment(this);
                        if (state == 2) {
                            GameEngine.player.setState(188);
                            GameEngine.player.velX = GameEngine.player.facingLeft ? -4096 : 4096;
                            GameEngine.player.posX = (bounds[0] + bounds[2]) / 2
                                    + (GameEngine.player.facingLeft ? 25 : -25);
                        } else {
                            GameEngine.player.setState(189);
                            GameEngine.player.velX = 0;
                            GameEngine.player.posX = GameEngine.player.facingLeft ? bounds[0] : bounds[2];
                        }
                        GameEngine.player.velY = 0;
                        GameEngine.player.accelX = 0;
                        GameEngine.player.accelY = 0;
                        GameEngine.player.posY = bounds[1];
                        GameEngine.player.attackRange = 0;
                    }
                } else if (GameEngine.player.attachment == this)
                    GameEngine.player.setAttachment(null);
                break;

            default:
                break;
        }
    }

    void updateActions() {
        switch (state) {
            case 0:
                // Catching is only taken up while the player's attackRange is 0.
                if (tryCatchPlayer() && GameEngine.player.attackRange == 0) {
                    GameEngine.player.setState(149);
                    setState(5);
                    GameEngine.playTrack(32, 1, false);
                }
                for (int i = 0; i < 8; i++) {
                    if (aiState == null || aiState[i] == -1)
                        continue;
                    Actor sprite = GameEngine.findActorById(aiState[i]);
                    if (sprite != null && sprite.kind == 49) {
                        sprite.hitCount = 0;
                        if (GameEngine.player.state == 149 && GameEngine.player.attachment == this)
                            sprite.hitCount = 1;
                    }
                }

                break;

            case 1:
            case 2:
                if (tryCatchPlayer()) {
                    if (state == 2) {
                        setState(3);
                        if (Actor.companionLeads)
                            GameEngine.cursorActor.setState(44);
                        else
                            GameEngine.player.setState(150);
                    } else {
                        setState(4);
                        if (Actor.companionLeads)
                            GameEngine.cursorActor.setState(45);
                        else
                            GameEngine.player.setState(151);
                    }
                    GameEngine.playSound(32);
                }
                break;

            case 3:
            case 4:
                if (resetFrameIfDone()) {
                    if (state == 3)
                        setState(1);
                    else
                        setState(2);

                    for (int i = 0; i < 8; i++) {
                        if (aiState == null || aiState[i] == -1)
                            continue;
                        Actor sprite = GameEngine.findActorById(aiState[i]);
                        if (sprite != null) {
                            switch (sprite.kind) {
                                default:
                                    if (sprite.hitCount == 0)
                                        sprite.hitCount = 1;
                                    else
                                        sprite.hitCount = 0;
                                    break;

                                case 42:
                                    switch (sprite.state) {
                                        default:
                                            break;

                                        case 0:
                                            sprite.setState(1);
                                            break;

                                        case 9:
                                            sprite.setState(10);
                                            break;

                                        case 12:
                                            sprite.setState(11);
                                            break;

                                        case 33:
                                            sprite.setState(34);
                                            break;
                                    }
                                    break;
                            }
                        } else if (attackRange >= 0) {
                            interactWithTile(aiState[i], attackRange);
                            attackRange = -1;
                        }
                    }

                    hitCount = 1;
                }
                break;

            case 5:
                if (resetFrameIfDone())
                    setState(0);
                break;

            default:
                break;
        }
    }

    /**
     * Returns true only on the frame key mask 65568 is pressed while the player overlaps this
     * actor and is standing or holding something. cursorActor is used instead while companionLeads is
     * set.
     */
    boolean tryCatchPlayer() {
        if (hitCount == 1)
            return false;
        if (state == 2)
            return false;
        Actor player;
        if (Actor.companionLeads)
            player = GameEngine.cursorActor;
        else
            player = GameEngine.player;
        if (rectsOverlap(player.bounds, bounds) && (player.controlled || player.attachedTo != null)) {
            if (player.attachment != this) {
                Actor.jumpHeld = true;
                if (GameEngine.hasEnabledFlag(65568)) {
                    player.attachment = this;
                    GameEngine.resetInput();
                    if (player.posX > posX) {
                        player.facingLeft = true;
                        player.posX = bounds[2];
                    } else {
                        player.facingLeft = false;
                        player.posX = bounds[0];
                    }
                    return true;
                }
            }
        } else if (player.attachment == this)
            player.attachment = null;
        return false;
    }

    /**
     * hitCount is this chain's stage. 0 waits for thrownSprite's position to fall inside bounds. 1
     * grows the chain. 2 is a placed segment with nothing to do. 3 converts every segment once. 4
     * lets the player hang on it.
     */
    void updateChain() {
        chain: {
            if (hitCount == 0) {
                if (Actor.thrownSprite != null
                        && containsPointInclusive(Actor.thrownSprite.posX, Actor.thrownSprite.posY, bounds)) {
                    hitCount = 1;
                    flags |= 0x10;
                    Actor.thrownSprite = null;
                }
            } else if (hitCount == 1) {
                Actor.bFreeze = true;
                switch (state) {
                    case 0:
                    case 12:
                        break;

                    case 1:
                    case 2:
                    case 3:
                    case 13:
                    case 14:
                    case 15:
                    {
                        // Growth waits for the current animation unless the owner's controlMode
                        // is 1.
                        if (!resetFrameIfDone() && parent.controlMode != 1)
                            break chain;

                        // Extend the chain one segment at a time until it reaches its length
                        Creature cur = this;
                        while (true) {
                            cur.hitCount = 2;

                            // attackCount is the segment's index from the root and attackRange is the
                            // index to stop at. Reaching it moves the root to hitCount 3, which
                            // converts the whole chain.
                            if (cur.attackCount >= cur.attackRange) {
                                parent.hitCount = 3;
                                newSprite = null;
                                break;
                            }

                            cur.updateBounds();

                            int pieceState = cur.waitTimer % 2 == 1 ? 15 : 3;
                            pieceState -= cur.attackCount % 3;
                            createSprite(56, 40, pieceState, 99);
                            newSprite.flags = cur.flags;
                            newSprite.attackRange = cur.attackRange;
                            newSprite.attackCount = cur.attackCount + 1;
                            newSprite.waitTimer = cur.waitTimer;
                            newSprite.updateBounds();

                            switch (waitTimer) {
                                case 0:
                                    newSprite.posX = cur.posX;
                                    newSprite.posY = cur.posY - (cur.bounds[3] - cur.bounds[1]);
                                    cur.linkedSprite.posY -= newSprite.bounds[3] - newSprite.bounds[1];
                                    break;

                                case 1:
                                    newSprite.posX = cur.posX + (cur.bounds[2] - cur.bounds[0]);
                                    newSprite.posY = cur.posY;
                                    cur.linkedSprite.posX += newSprite.bounds[2] - newSprite.bounds[0];
                                    break;

                                case 2:
                                    newSprite.posX = cur.posX;
                                    newSprite.posY = cur.posY + (cur.bounds[3] - cur.bounds[1]);
                                    cur.linkedSprite.posY += newSprite.bounds[3] - newSprite.bounds[1];
                                    break;

                                case 3:
                                    newSprite.posX = cur.posX - (cur.bounds[2] - cur.bounds[0]);
                                    newSprite.posY = cur.posY;
                                    cur.linkedSprite.posX -= newSprite.bounds[2] - newSprite.bounds[0];
                                    break;

                                default:
                                    break;
                            }
                            newSprite.facingLeft = cur.facingLeft;
                            newSprite.layer = cur.layer;
                            newSprite.hitCount = 1;
                            GameEngine.recycleObject(newSprite);
                            newSprite.parent = cur.parent;
                            newSprite.linkedSprite = cur.linkedSprite;
                            cur.linkedSprite = newSprite;

                            // canReach ends growth early, but an owner with controlMode 1 ignores
                            // it and grows until attackCount reaches attackRange. In that case the
                            // loop adds all segments in one frame.
                            if (cur.canReach() && cur.parent.controlMode != 1) {
                                newSprite = null;
                                break;
                            }
                            cur = newSprite;
                            newSprite = null;
                        }
                        break chain;
                    }

                    // After a reset to state 0, growth starts in the same frame only when
                    // controlMode is 1. Otherwise it waits for the state 0 animation.
                    case 11:
                    case 23:
                        setState(0);
                        if (controlMode != 1)
                            break chain;
                        break;

                    default:
                        break chain;
                }

                if (resetFrameIfDone() || controlMode == 1) {
                    // Start the chain with a middle segment and an end segment
                    setState(waitTimer % 2 == 1 ? 16 : 4);
                    hitCount = 2;
                    parent = this;
                    updateBounds();

                    int middleState = waitTimer % 2 == 1 ? 15 : 3;
                    createSprite(56, 40, middleState, 99);
                    newSprite.flags = flags;
                    newSprite.attackRange = attackRange;
                    newSprite.attackCount = attackCount + 1;
                    newSprite.waitTimer = waitTimer;

                    switch (waitTimer) {
                        case 0:
                            newSprite.posX = posX;
                            newSprite.posY = posY - (bounds[3] - bounds[1]);
                            break;

                        case 1:
                            newSprite.posX = posX + (bounds[2] - bounds[0]);
                            newSprite.posY = posY;
                            break;

                        case 2:
                            newSprite.posX = posX;
                            newSprite.posY = posY + (bounds[3] - bounds[1]);
                            break;

                        case 3:
                            newSprite.posX = posX - (bounds[2] - bounds[0]);
                            newSprite.posY = posY;
                            break;

                        default:
                            break;
                    }
                    newSprite.facingLeft = facingLeft;
                    newSprite.layer = layer;
                    newSprite.hitCount = 1;
                    GameEngine.recycleObject(newSprite);
                    int middleBox[] = newSprite.updateBounds();
                    Actor last = newSprite;
                    newSprite.parent = this;
                    linkedSprite = newSprite;
                    newSprite = null;

                    int endPieceState = waitTimer % 2 == 1 ? 17 : 5;
                    createSprite(56, 40, endPieceState, 99);
                    newSprite.flags = flags;
                    newSprite.attackRange = attackRange;
                    newSprite.attackCount = attackCount + 2;
                    newSprite.waitTimer = waitTimer;

                    switch (waitTimer) {
                        case 0:
                            newSprite.posX = posX;
                            newSprite.posY = (posY - (bounds[3] - bounds[1])) - (middleBox[3] - middleBox[1]);
                            break;

                        case 1:
                            newSprite.posX = posX + (bounds[2] - bounds[0]) + (middleBox[2] - middleBox[0]);
                            newSprite.posY = posY;
                            break;

                        case 2:
                            newSprite.posX = posX;
                            newSprite.posY = posY + (bounds[3] - bounds[1]) + (middleBox[3] - middleBox[1]);
                            break;

                        case 3:
                            newSprite.posX = (posX - (bounds[2] - bounds[0])) - (middleBox[2] - middleBox[0]);
                            newSprite.posY = posY;
                            break;

                        default:
                            break;
                    }
                    newSprite.facingLeft = facingLeft;
                    newSprite.layer = layer;
                    newSprite.hitCount = 2;
                    GameEngine.recycleObject(newSprite);
                    newSprite.parent = this;
                    newSprite.linkedSprite = null;
                    last.linkedSprite = newSprite;
                    newSprite = null;
                }
            } else if (hitCount == 3) {
                for (Actor cur = this; cur != null; cur = cur.linkedSprite) {
                    cur.flags &= -17;
                    cur.hitCount = 4;
                    cur.setState(cur.state + 5);
                    if (cur.state >= 12) {
                        cur.updateBounds();
                        int leftCol = cur.bounds[0] / 24;
                        int topRow = cur.bounds[1] / 24;
                        int rightCol = cur.bounds[2] / 24;
                        int bottomRow = cur.bounds[3] / 24;

                        // The end segment gives up its outermost column: rightCol is trimmed when
                        // waitTimer is 1, otherwise leftCol is trimmed. With columns 2 to 5 and
                        // waitTimer 1, tiles 2 to 4 are set.
                        if (cur.linkedSprite == null) {
                            if (waitTimer == 1)
                                rightCol--;
                            else
                                leftCol++;
                        }
                        // Tiles go along bottomRow only, and not at all when the owner's
                        // groupId is 1.
                        if (parent.groupId != 1) {
                            for (; leftCol <= rightCol; leftCol++)
                                GameEngine.setTile(leftCol, bottomRow, 34);
                        }
                    }
                }
            } else if (hitCount == 4) {
                switch (state) {
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    {
                        if (GameEngine.player.attachment == parent) {
                            // Release the player once no segment touches it any more
                            Actor seg = parent;
                            int touching;
                            while (true) {
                                if (seg == null) {
                                    touching = 0;
                                    break;
                                }
                                seg.updateBounds();
                                if (rectsOverlap(seg.bounds, GameEngine.player.bounds)) {
                                    touching = 1;
                                    break;
                                }
                                seg = seg.linkedSprite;
                            }
                            if (touching == 0)
                                GameEngine.player.setAttachment(null);
                            break;
                        }
                        if (!GameEngine.hasActiveFlag(16388) && !isDirectionKey(GameEngine.player.state)
                                || !rectsOverlap(bounds, GameEngine.player.bounds)
                                || GameEngine.player.attachment == parent)
                            break;
                        if (waitTimer == 0) {
                            Actor cur;
                            for (cur = this; cur.linkedSprite != null; cur = cur.linkedSprite) {
                            }

                            cur.updateBounds();
                            if (rectsOverlap(cur.bounds, GameEngine.player.bounds)) {
                                GameEngine.player.accelX = 0;
                                GameEngine.player.velX = 0;
                                int cx = (parent.bounds[0] + parent.bounds[2]) / 2;
                                if (cx >= GameEngine.player.posX) {
                                    GameEngine.player.facingLeft = false;
                                    GameEngine.player.posX = cx - 8;
                                } else if (cx < GameEngine.player.posX) {
                                    GameEngine.player.facingLeft = true;
                                    GameEngine.player.posX = cx + 8;
                                }
                                break;
                            }
                        }
                        // Try the hanging pose and keep it only if it still touches this segment
                        int backupState = GameEngine.player.state;
                        int backupFrame = GameEngine.player.animFrame;
                        GameEngine.player.state = 164;
                        GameEngine.player.animFrame = 0;
                        GameEngine.player.updateBounds();
                        if (!rectsOverlap(bounds, GameEngine.player.bounds)) {
                            GameEngine.player.state = backupState;
                            GameEngine.player.animFrame = backupFrame;
                            GameEngine.player.updateBounds();
                            break;
                        }
                        GameEngine.player.setState(164);
                        GameEngine.player.setAttachment(parent);

                        int cx = (parent.bounds[0] + parent.bounds[2]) / 2;

                        if (cx >= GameEngine.player.posX) {
                            GameEngine.player.facingLeft = false;
                            GameEngine.player.posX = cx - 8;
                        } else if (cx < GameEngine.player.posX) {
                            GameEngine.player.facingLeft = true;
                            GameEngine.player.posX = cx + 8;
                        }
                        GameEngine.player.velX = 0;
                        GameEngine.player.accelX = 0;
                        GameEngine.player.velY = 0;
                        GameEngine.player.accelY = 0;
                        break;
                    }

                    default:
                        break;
                }
            }
        }
        if (waitTimer % 2 == 1 && state < 12)
            state += 12;
    }



    /**
     * Six path values set by setParams: step scale, speed, moving state, setPhase state, then
     * the final state and speed used by clearParams. Null until setParams, and cleared again by
     * clearParams.
     */
    short[] params;


    void updateSpawn() {
        if (this.groupId > 0) {
            switch (this.state) {
                case 0:
                    setState(1);
                    break;
                case 1:
                    break;
                case 2:
                    pushTarget(companionLeads);
                    if (this.groupId == 2) {
                        createSprite(34, 20, 12, 100);
                    } else if (this.controlMode == 1 || this.controlMode == 2) {
                        createSprite(27, 16, 46, 100);
                    } else if (this.controlMode == 3 || this.controlMode == 4) {
                        createSprite(53, 36, 17, 100);
                    } else if (this.controlMode == 5) {
                        createSprite(38, 24, 0, 100);
                    } else {
                        return;
                    }
                    // The code below reads the actor just created from newSprite, then clears
                    // it at the end so it is not configured twice.
                    if (newSprite.kind == 53) {
                        int roll = GameEngine.randomRange(0, 3);
                        if (roll == 1) {
                            newSprite.controlMode = 1;
                        } else if (roll == 2) {
                            newSprite.controlMode = 2;
                        } else {
                            newSprite.controlMode = 0;
                        }
                    }
                    newSprite.flags &= 0xFFFFFF7F;
                    newSprite.flags |= 0x10;
                    newSprite.posX = this.posX;
                    newSprite.posY = this.posY;
                    newSprite.snapToTileRow();
                    if (GameEngine.player.posX > newSprite.posX) {
                        newSprite.facingLeft = true;
                    }

                    if (newSprite.kind == 34) {
                        newSprite.health = Actor.captainHealth[GameEngine.levelIndex];
                        newSprite.controlMode = 0;
                        newSprite.aiState = new int[6];
                        newSprite.aiState[4] = 0;
                        newSprite.aiState[5] = 0;
                        newSprite.minGap = 65;
                        newSprite.maxGap = 9999;
                        newSprite.attackReach = 20;
                        newSprite.initialSpeed = Actor.spritePool[0].posX;
                        newSprite.moveTimer = Actor.spritePool[1].posX;
                        newSprite.groupId = 0;
                        newSprite.attackRange = 100;
                    } else if (newSprite.kind == 27) {
                        newSprite.health = Actor.foeHealth[GameEngine.levelIndex];
                        newSprite.controlMode = 1;
                        newSprite.minGap = 50;
                        newSprite.maxGap = -1;
                        newSprite.attackReach = 150;
                    } else if (newSprite.kind == 53) {
                        newSprite.health = Actor.bruteHealth[GameEngine.levelIndex];
                        newSprite.minGap = 40;
                        newSprite.maxGap = -1;
                        newSprite.attackReach = 25;
                    } else if (newSprite.kind == 38) {
                        newSprite.health = Actor.foeHealth[GameEngine.levelIndex];
                        newSprite.homeX = newSprite.posX;
                        newSprite.homeY = newSprite.posY;
                    }
                    GameEngine.recycleObject(newSprite);
                    newSprite = null;
                    setState(3);
                    return;
                case 3:
                    if (resetFrameIfDone()) {
                        setState(0);
                        this.groupId = 0;
                    }
                    return;
                default:
                    return;
            }
            pushTarget(companionLeads);
            this.flags &= 0xFFFFFF7F;
            if (resetFrameIfDone()) {
                setState(2);
            }
        }
    }

    /**
     * Picks the next value of Actor.sorcererPhase (0, 1 or 2) and enters that phase's state.
     */
    public void chooseAction() {
        int next = Actor.sorcererPhase;
        if (GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
            if (Actor.sorcererPhase == -1) {
                next = 0;
            } else {
                while (next == Actor.sorcererPhase) {
                    next = GameEngine.randomRange(0, 3);
                }
            }
        } else {
            // On the fifth choice, after four increments, a phase 1 or 2 ends the cycle without
            // changing sorcererPhase.
            if (this.controlMode == 4) {
                if (Actor.sorcererPhase == 1 || Actor.sorcererPhase == 2) {
                    this.controlMode = 0;
                    this.waitTimer = 0;
                    setState(16);
                    GameEngine.cursorActor.setState(63);
                    return;
                }
            }

            if (Actor.sorcererPhase == 0) {
                next = GameEngine.randomRange(1, 3);
            } else {
                next = 0;
            }
            this.controlMode++;
            GameEngine.cursorActor.waitTimer = 0;
            if (GameEngine.cursorActor.state != 61 && GameEngine.cursorActor.state != 64) {
                // Which edge value companionDestX takes depends on cursorActor's x compared with arenaLeft +
                // arenaRight / 2.
                if (GameEngine.cursorActor.posX <= Actor.arenaLeft + Actor.arenaRight / 2) {
                    Actor.companionDestX = Actor.arenaLeft + 30;
                } else {
                    Actor.companionDestX = Actor.arenaRight - 30;
                }
                // cursorActor is clamped into the visible range from cameraX to cameraX + viewWidth.
                if (GameEngine.cursorActor.posX > GameEngine.viewX + Layout.viewWidth) {
                    GameEngine.cursorActor.posX = GameEngine.viewX + Layout.viewWidth;
                } else if (GameEngine.cursorActor.posX < GameEngine.viewX) {
                    GameEngine.cursorActor.posX = GameEngine.viewX;
                }
                GameEngine.cursorActor.posY = GameEngine.player.posY;
                GameEngine.cursorActor.fallToGround();
                GameEngine.cursorActor.setState(64);
            }
        }
        Actor.sorcererPhase = next;
        if (Actor.sorcererPhase == 0) {
            setState(6);
            this.attackCount = 0;
        } else {
            if (Actor.sorcererPhase == 1) {
                setState(15);
                int targetX;
                if (GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
                    targetX = this.posX <= GameEngine.screenWidth / 2 ? 10 : GameEngine.screenWidth - 10;
                } else {
                    targetX = this.posX <= Actor.arenaLeft + Actor.arenaRight / 2 ? Actor.arenaLeft : Actor.arenaRight;
                }
                // fixed-point (8 bit) speed that covers the distance in 7 steps
                this.velX = (targetX - this.posX << 8) / 7;
                this.waitTimer = 0;
            } else if (Actor.sorcererPhase == 2) {
                setState(9);
                this.velX = 0;
                this.attackCount = 0;
            }
        }
    }

    /**
     * Drives one piece of a stacked chain. parent is the root piece and linkedSprite the next
     * piece up, ending at the top piece. hitCount is the phase: 0 idle countdown, 1 growing, 2
     * shrinking, 3 holding. attackCount is a piece's place in the chain and attackRange the length
     * limit.
     */
    void updateStack() {
        // A piece added this frame has addedFrame equal to frameCounter and skips its first
        // update, so a new piece never acts in the frame it was inserted.
        if (this.addedFrame == GameEngine.frameCount) {
            return;
        }
        
        if (this.state == 5 || this.state == 7) {
            chasePlayer();
            return;
        }
        
        Creature fo = null;
        if (this.hitCount == 0) {
            if (this.waitTimer > 15) {
                this.controlMode = -1;
            } else {
                this.controlMode++;
            }
            
            if (this.waitTimer <= 0) {
                this.groupId = 0;
                this.hitCount = 1;
                this.flags |= 0x10;
            } else {
                this.waitTimer--;
            }
        }
        else if (this.hitCount == 1) {
            if (this.parent == this) {
                this.controlMode++;
            }
            
            switch (this.state) {

            case 0:
                setState(1);

                break;
            case 1:
                if (resetFrameIfDone()) {
                    setState(3);
                    this.parent = this;
                    this.hitCount = 3;
                    updateBounds();
                    createSprite(65, 44, 2, this.drawLayer);
                    newSprite.flags = this.flags;
                    newSprite.attackRange = this.attackRange;
                    newSprite.attackCount = this.attackCount + 1;
                    newSprite.posX = this.posX;
                    newSprite.posY = this.posY - (this.bounds[3] - this.bounds[1]);
                    newSprite.hitCount = 1;
                    newSprite.parent = this;
                    newSprite.waitTimer = 2;
                    newSprite.addedFrame = GameEngine.frameCount;
                    GameEngine.recycleObject(newSprite);
                    int[] firstBox = newSprite.updateBounds();
                    fo = newSprite;
                    this.linkedSprite = newSprite;
                    newSprite = null;
                    createSprite(65, 44, 4, this.drawLayer);
                    newSprite.flags = this.flags;
                    newSprite.attackRange = this.attackRange;
                    newSprite.attackCount = this.attackCount + 2;
                    newSprite.posX = this.posX;
                    newSprite.posY = this.posY - (this.bounds[3] - this.bounds[1]) - (firstBox[3] - firstBox[1]);
                    newSprite.hitCount = 3;
                    newSprite.parent = this;
                    newSprite.linkedSprite = null;
                    newSprite.waitTimer = 0;
                    newSprite.addedFrame = GameEngine.frameCount;
                    GameEngine.recycleObject(newSprite);
                    fo.linkedSprite = newSprite;
                    newSprite = null;
                }
                break;
            case 2:
                if (this.waitTimer <= 0) {
                    updateBounds();
                    if (this.attackCount >= this.attackRange) {
                        this.hitCount = 2;
                        this.waitTimer = this.parent.initialSpeed;
                    } else {
                        createSprite(65, 44, 2, this.drawLayer);
                        newSprite.flags = this.flags;
                        newSprite.attackRange = this.attackRange;
                        newSprite.attackCount = this.attackCount + 1;
                        newSprite.posX = this.posX;
                        newSprite.posY = this.posY - (this.bounds[3] - this.bounds[1]);
                        newSprite.updateBounds();
                        this.linkedSprite.posY -= (newSprite.bounds[3] - newSprite.bounds[1]);
                        newSprite.hitCount = 1;
                        newSprite.parent = this.parent;
                        newSprite.linkedSprite = this.linkedSprite;
                        newSprite.waitTimer = 2;
                        newSprite.animFrame = this.animFrame;
                        newSprite.addedFrame = GameEngine.frameCount;
                        GameEngine.recycleObject(newSprite);
                        this.linkedSprite = newSprite;
                        newSprite = null;
                        this.hitCount = 3;
                    }
                } else {
                    this.waitTimer--;
                }
                break;
            }
        }

        else if (this.hitCount == 2) {
            this.parent.controlMode = -1;
            switch (this.state) {

            case 2:

                if (this.waitTimer <= 0) {
                    updateBounds();
                    fo = this.parent;
                    // This walk from the root only ends if this piece is linked from parent;
                    // an unlinked piece would walk off the chain.
                    while (fo.linkedSprite != this) {
                        fo = fo.linkedSprite;
                    }

                    fo.hitCount = 2;
                    fo.waitTimer = 2;
                    fo.linkedSprite = this.linkedSprite;
                    fo.addedFrame = GameEngine.frameCount;
                    this.linkedSprite.posY += (this.bounds[3] - this.bounds[1]);
                    GameEngine.removeObject(this);
                } else {
                    this.waitTimer--;
                }
                break;

            case 3:
                GameEngine.removeObject(this.linkedSprite);
                setState(0);
                this.hitCount = 0;
                this.waitTimer = this.moveTimer;
                break;
            }
        }
        
        else if (this.hitCount == 3) {
            if (this.parent == this && this.controlMode != -1) {
                this.controlMode++;
            }

            switch (this.state) {
            case 3:
                if (this.waitTimer <= 0) {
                    this.parent.groupId = 0;
                } else {
                    this.waitTimer--;
                }
                break;
            }
        }

        if (this.parent != null && this.parent.hitCount != 0 && this.parent.groupId == 0) {
            fo = GameEngine.player;

            if (companionLeads) {
                fo = GameEngine.cursorActor;
            }

            updateBounds();
            if (Actor.rectsOverlap(this.bounds, fo.bounds)) {
                this.parent.groupId = 1;
                if (this.parent.hitCount == 3) {
                    this.parent.waitTimer = 12;
                }
                fo.applyAction(42, companionLeads ? 14 : 5, 0, this);
            }
        }

        // Only the root counts animation frames, and the count wraps at the length of animation 44
        // of typeSprites[7].
        if (this.parent == this && this.controlMode >= GameEngine.typeSprites[7].getFrameExtra(44)) {
            this.controlMode = 0;
        }
    }

    /**
     * Inactive while controlMode is 0. It rises 3 pixels per frame, or 6 when more than 200 below
     * the player, and stops while switchTimer is positive.
     */
    void chasePlayer() {
        if (this.controlMode == 0) {
            return;
        }
        
        if (hitCount == 0) {
            hitCount = 1;
            flags |= 0x10;
        } else if (hitCount == 1) {
            int step = 3;
            if (posY - GameEngine.player.posY > 200) {
                step = 6;
            }

            if (GameEngine.switchTimer <= 0) {
                posY -= step;
            }
        }

        updateBounds();
        if (waitTimer <= 0) {
            if(Actor.rectsOverlap(bounds, GameEngine.player.bounds)) {
                GameEngine.player.applyAction(42, 5, 0, this);
                waitTimer = 6;
            }
        } else {
            waitTimer--;
        }

        if (GameEngine.player.bounds[3] > posY) {
            GameEngine.player.setState(49);
        }
    }

    /**
     * Requires params to be set; pointRow[4] comes from loadRow.
     */
    void setPhase(int index) {
        loadRow(index);

        switch (this.pointRow[4]) {
        case 1:
            setState(this.params[3]);
            this.waitTimer = 10;
            setSpeed(9);
            break;
        default:
            applyIndex(nextRow(index));
            break;
        }
    }


    void onEvent(int eventType, int val) {
        switch (eventType) {
        case 0:
            if (val != 0) {
                this.drawLayer += val;
            }
            break;
        case 1:
            if (val == 1) {
                this.flags &= 0xFFFFFFDF;
            } else if (val == 0) {
                this.flags |= 0x20;
            } else {
                if (val == 2) {
                    this.flags |= 0x10;
                }
            }
            break;
        case 2:
            GameEngine.removeObject(this);
            break;
        default:
            break;
        }
    }

    void faceAndMove(int index, int stepScale, int speed) {
        loadRow(index);
        int targetX = this.pointRow[1];
        int targetY = this.pointRow[2];
        if (this.pointRow[1] != this.posX) {
            if (this.pointRow[1] >= this.posX) {
                this.facingLeft = true;
            } else {
                this.facingLeft = false;
            }
        }
        setVelocityTo(targetX, targetY, stepScale, speed);
    }

    void setParams(int index, int stepScale, int speed, int movingState, int phaseState, int endState, int endSpeed) {
        if (this.params == null) {
            this.params = new short[6];
        }
        this.params[0] = (short) stepScale;
        this.params[1] = (short) speed;
        this.params[2] = (short) movingState;
        this.params[3] = (short) phaseState;
        this.params[4] = (short) endState;
        this.params[5] = (short) endSpeed;
        applyIndex(index);
    }

    public void setShorts(short[] val) {
    }

    void updateBlock() {
        
        if (this.hitCount == 6 && this.state == 0) {
            updateBounds();
            int tileX = this.bounds[0] / 24;
            int tileXMax = this.bounds[2] / 24;
            for (int tileY = this.bounds[3] / 24; tileX <= tileXMax; tileX++) {
                if (GameEngine.getTile(tileX, tileY) < 12) {
                    GameEngine.setTile(tileX, tileY, 20);
                }
            }
            this.hitCount = 5;
            this.flags &= 0xFFFFFFEF;
            return;
        }
        
        switch (this.state) {
        case 0:
        case 3:
            if (this.hitCount == 0) {
                if (canGrab()) {
                    setState(2);
                }
            } else {
                if (this.hitCount == 1) {
                    if (this.waitTimer > 0) {
                        int side = 1;
                        if (GameEngine.cursorActor.facingLeft) {
                            side = -1;
                        }
                        int targetX = GameEngine.cursorActor.posX + 85 * side;
                        int targetY = GameEngine.cursorActor.posY - 75;
                        this.posX = this.posX + (targetX - this.posX) / this.waitTimer;
                        this.posY += (targetY - posY) / this.waitTimer;
                        this.waitTimer--;
                    } else {
                        this.hitCount = 2;
                    }
                    return;
                }
                if (this.hitCount == 2) {
                    int side = 1;
                    if (GameEngine.cursorActor.facingLeft) {
                        side = -1;
                    }
                    // The carry point is 85 pixels ahead of cursorActor on the side it faces and 75
                    // pixels above it.
                    this.posX = GameEngine.cursorActor.posX + 85 * side;
                    this.posY = GameEngine.cursorActor.posY - 75;
                    return;
                }
                
                if (this.hitCount == 3) {
                    if (this.posX == initialSpeed && this.posY == moveTimer) {
                        if (neighbourBlock == null) {
                            hitCount = 0;
                        } else {
                            hitCount = 5;
                            neighbourBlock.hitCount = 5;
                            updateBounds();
                            int tileX = bounds[0] / 24;
                            int tileXMax = bounds[2] / 24;
                            int tileY = bounds[3] / 24;
                            for (; tileX <= tileXMax; tileX++) {
                                if (GameEngine.getTile(tileX, tileY) < 12) {
                                    GameEngine.setTile(tileX, tileY, 20);
                                }
                            }
                        }
                        setState(0);
                        flags &= 0xFFFFFFEF;
                    } else if (this.waitTimer > 0) {
                        this.posX += (initialSpeed - this.posX) / waitTimer;
                        this.posY += (moveTimer - posY) / waitTimer;
                        this.waitTimer--;
                    } else {
                        posX = initialSpeed;
                        posY = moveTimer;
                    }
                } else {
                    if (this.hitCount == 4) {
                        if (this.waitTimer > 0) {
                            int side = 1;
                            if (GameEngine.cursorActor.facingLeft) {
                                side = -1;
                            }
                            int targetX = GameEngine.cursorActor.posX + 85 * side;
                            posX = posX + (targetX - posX) / this.waitTimer;
                            this.waitTimer--;
                        } else {
                            this.hitCount = 2;
                        }
                    }
                }
            }
            break;

        case 2:
            if (this.canGrab()) {
                if (GameEngine.hasEnabledFlag(65568)) {
                    this.hitCount = 1;
                    this.flags |= 0x10;
                    setState(3);
                    if (GameEngine.cursorActor.posX < this.posX) {
                        GameEngine.cursorActor.facingLeft = false;
                    } else {
                        GameEngine.cursorActor.facingLeft = true;
                    }
                    // The flight to the carry point lasts as long as cursorActor's animation 56.
                    this.waitTimer = GameEngine.cursorActor.animator.getFrameExtra(56);
                    Actor.startScreen(1);
                    GameEngine.cursorActor.setState(56);
                    grappled = this;
                    GameEngine.playSound(34);
                }
            } else {
                setState(0);
            }
            break;
        }
    }

    void planPath() {
        this.hitCount = 3;
        updateBounds();
        neighbourBlock = findNeighbour();
        if (neighbourBlock != null) {
            this.initialSpeed = neighbourBlock.posX;
            this.moveTimer = neighbourBlock.posY;
        } else {
            this.initialSpeed = this.posX;
            boolean onGround = false;
            int leftX = this.bounds[0];
            int rightX = this.bounds[2];
            int checkY = this.bounds[3];
            // scan down row by row until a solid tile is found under the footprint
            while (!onGround) {
                for (int px = leftX; px < rightX + 24; px += 24) {
                    if (px > rightX) {
                        px = rightX;
                    }
                    if (GameEngine.getTile(px / 24, checkY / 24) >= 12) {
                        onGround = true;
                        break;
                    }
                }

                if (!onGround) {
                    checkY += 24;
                    if (checkY - this.bounds[3] > 240) {
                        onGround = true;
                    }
                }
            }

            this.moveTimer = checkY - checkY % 24;
        }

        this.waitTimer = (this.moveTimer - this.bounds[3]) / 6;
    }

    Creature findNeighbour() {
        int[] searchBounds = new int[4];
        searchBounds[0] = this.posX - 48;
        searchBounds[2] = posX + 48;
        searchBounds[1] = posY + 0;
        searchBounds[3] = posY + 120;

        Creature found = null;
        for (int i = 0; i < GameEngine.objectCount; i++) {
            if (GameEngine.objects[i] != null
                    && GameEngine.objects[i].kind == 66
                    && GameEngine.objects[i].state == 1
                    && GameEngine.objects[i].hitCount != 5
                    && Actor.rectsOverlap(searchBounds, GameEngine.objects[i].bounds)) {
                found = GameEngine.objects[i];
                break;
            }
        }

        return found;
    }

    boolean canGrab() {
        int i;
        Creature grabbable = null;

        if (Actor.companionLeads && !Actor.inputLocked && Actor.grappled == null && Actor.isConfirmKeyExtended(GameEngine.cursorActor.state)) {
            grabbable = null;

            for (i = 0; i < GameEngine.objectCount; ++i) {
                if (GameEngine.objects[i] != null
                        && GameEngine.objects[i].kind == 66
                        && (GameEngine.objects[i].state == 0 || GameEngine.objects[i].state == 2)
                        && GameEngine.objects[i].hitCount == 0
                        && Actor.rectsOverlap(GameEngine.objects[i].frameBoxes, GameEngine.cursorActor.bounds)) {
                    grabbable = GameEngine.objects[i];
                }
            }
        }

        return grabbable == this;
    }

    /**
     * Here groupId holds a rest height. While playerAttached, this actor and the player sink 1 pixel
     * per frame, pausing initialSpeed frames at the rest height. Otherwise it rises 1 pixel per
     * frame back to the rest height.
     */
    void updateFrame() {
        Actor leader = GameEngine.player;

        if (Actor.companionLeads) {
            leader = GameEngine.cursorActor;
        }

        if (Actor.grappled != null
                && Actor.rectsOverlap(Actor.grappled.bounds, this.bounds)
                && (this.state == 3 || this.state == 4)) {
            setState(5);
            collideWith(this);
            if (this.playerAttached) {
                leader.dropDown(0);
                leader.attachedTo = null;
            }
        } else {
            switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 8:
            case 9:
            case 10:
                if (this.playerAttached) {
                    if (this.posY == this.groupId && this.waitTimer > 0) {
                        --this.waitTimer;
                    } else {
                        ++this.posY;
                        ++leader.posY;
                    }
                } else if (this.posY >= this.groupId) {
                    int step;
                    if (1 > this.posY - this.groupId) {
                        step = this.posY - this.groupId;
                    } else {
                        step = 1;
                    }
                    this.posY -= step;
                    if (step == 0) {
                        this.waitTimer = this.initialSpeed;
                    }
                }

                if (this.posY == this.groupId && this.state <= 2) {
                    setState(this.state + 8);
                } else if (this.posY != this.groupId && this.state >= 8) {
                    setState(this.state - 8);
                }
                collideWith(this);
                return;
            case 3:
                collideWith(this);
                if (this.playerAttached) {
                    setState(4);
                }
                break;
            case 4:
                collideWith(this);
                --this.waitTimer;
                if (this.waitTimer <= 0) {
                    setState(5);
                    if (this.playerAttached) {
                        leader.dropDown(0);
                        leader.attachedTo = null;
                    }
                }
                break;
            case 5:
            case 11:
                if (resetFrameIfDone()) {
                    GameEngine.removeObject(this);
                }
                break;
            case 6:
            case 7: {
                if (GameEngine.player.attachment == this && !Actor.rectsOverlap(this.bounds, GameEngine.player.bounds)) {
                    GameEngine.player.setAttachment(null);
                    break;
                }

                if (!GameEngine.hasActiveFlag(16388) && !Actor.isDirectionKey(GameEngine.player.state)
                        || !Actor.rectsOverlap(this.bounds, GameEngine.player.bounds)
                        || GameEngine.player.attachment == this) {
                    break;
                }

                // try the grab pose and keep it only if it still touches this object
                int savedState = GameEngine.player.state;
                int savedFrame = GameEngine.player.animFrame;
                GameEngine.player.state = 164;
                GameEngine.player.animFrame = 0;
                GameEngine.player.updateBounds();
                if (Actor.rectsOverlap(this.bounds, GameEngine.player.bounds)) {
                    GameEngine.player.setState(164);
                    GameEngine.player.setAttachment(this);
                    int centerX = (this.bounds[0] + this.bounds[2]) / 2;
                    if (centerX >= GameEngine.player.posX) {
                        GameEngine.player.facingLeft = false;
                        GameEngine.player.posX = centerX - 8;
                    } else {
                        GameEngine.player.facingLeft = true;
                        GameEngine.player.posX = centerX + 8;
                    }

                    GameEngine.player.velX = 0;
                    GameEngine.player.accelY = 0;
                    GameEngine.player.velY = 0;
                    GameEngine.player.accel = 0;
                } else {
                    GameEngine.player.state = savedState;
                    GameEngine.player.animFrame = savedFrame;
                    GameEngine.player.updateBounds();
                }
                break;
            }
            case 12:
                collideWith(this);
                if (this.waitTimer > 0) {
                    ++this.waitTimer;
                    if (this.waitTimer > 3) {
                        setState(11);
                        if (this.playerAttached) {
                            leader.dropDown(0);
                            leader.attachedTo = null;
                        }
                    }
                } else if (Actor.grappled != null
                        && (Actor.grappled.state == 1 || Actor.grappled.state == 11)
                        && Actor.rectsOverlap(Actor.grappled.bounds, this.bounds)) {
                    ++this.waitTimer;
                    Actor.grappled.setState(11);
                }
                break;
            }
        }
    }

    void checkTrigger() {
        Actor leader = GameEngine.player;

        if (Actor.companionLeads) {
            leader = GameEngine.cursorActor;
        }

        switch (this.state) {
        case 1:
            if (Actor.rectsOverlap(this.bounds, leader.bounds)) {
                setState(2);
            }
            break;
        case 2:
            if (resetFrameIfDone()) {
                GameEngine.removeObject(this);
            }
            break;
        case 3:
            if (Actor.rectsOverlap(this.bounds, leader.bounds)) {
                setState(4);
            }
            break;
        case 4:
            if (resetFrameIfDone()) {
                setState(5);
            }
            break;
        case 7:
            if (Actor.rectsOverlap(this.bounds, leader.bounds)) {
                setState(8);
            }
            break;
        case 8:
            if (resetFrameIfDone()) {
                setState(9);
            }
            break;
        }
    }

    void clearParams() {
        short nextState = this.params[4];
        short nextSpeed = this.params[5];
        setState(nextState);
        setSpeed(nextSpeed);
        this.params = null;
    }
    
    void applyIndex(int linkIndex) {
        if (linkIndex >= 0) {
            this.linkIndex = linkIndex;
            setState(this.params[2]);
            faceAndMove(this.linkIndex, this.params[0], this.params[1]);
            setSpeed(8);
        } else {
            clearParams();
        }
    }

    /**
     * Probes one pixel beyond the leading edge, 12 pixels above the bottom, and returns true on
     * any nonzero tile. In state 5, a left move puts the left edge on the right side of the probed
     * tile, and a right move puts the right edge on the left side of it.
     */
    public boolean hasFloorAhead(boolean forwardLeft) {
        int probeX;
        boolean blocked = false;
        if (forwardLeft) {
            probeX = this.bounds[0] - 1;
        } else {
            probeX = this.bounds[2] + 1;
        }
        
        if (GameEngine.getTile(probeX / 24, (this.bounds[3] - 12) / 24) > 0) {
            this.velX = 0;
            if (this.state == 5) {
                int newX;
                if (forwardLeft) {
                    newX = (probeX / 24 + 1) * 24 + (this.posX - this.bounds[0]);
                } else {
                    newX = probeX / 24 * 24 - 1 + (this.posX - this.bounds[2]);
                }
                this.posX = newX;
            }

           blocked = true;
        }

        return blocked;
    }
    
    void setPosition(int index) {
        loadRow(index);
        this.posX = this.pointRow[1];
        this.posY = this.pointRow[2];
    }

    void drawColumn(Graphics g) {
        int y = this.bounds[1];
        int count = 0;
        
        while (count == 0) {
            this.animator.drawFrameStack(g, 6, this.posX - GameEngine.viewX, y - GameEngine.cameraY, 0, 0, 0);
            if (y < GameEngine.cameraY || GameEngine.getTile(this.posX / 24, y / 24) >= 12) {
                ++count;
            }
            y -= 7;
        }
    }


    
    /**
     * Draws this creature and then advances its animation. Bit 0x80 of flags blocks the draw
     * call further down, and -129 is ~0x80, so "flags &= -129" clears only that bit.
     */
    public void update() {
        if (kind == 39) {
        }
        if (kind == 7 && GameEngine.switchTimer > 0) return;
        if ((flags & 0x10) != 0 || canReach()) {
            int fromX;
            int toX;
            int fromY;
            int toY;
            if (GameEngine.levelTypes[GameEngine.levelIndex] != 4) {
                if (!canReach() || kind == 2 || kind == 4 || kind == 1) {
                    if (kind == 72 && controlMode == 1) {
                    } else {
                        flags |= 0x80;
                    }
                } else {
                    flags &= -129;
                }
            }
            if (kind == 6) {
                drawSprite(gameCanvas);
            } else {
                if (kind == 14) {
                    if (canReach()) {
                        drawScaled(gameCanvas);
                        flags &= -129;
                    } else {
                        flags |= 0x80;
                    }
                } else if (kind == 12) {
                    if (canReach()) {
                        // Sets both axes from drawScale, so drawScale acts as the scale here.
                        animator.scaleX =
                            animator.scaleY = drawScale;
                        flags &= -129;
                    } else {
                        flags |= 0x80;
                    }
                } else if (kind == 49) {
                    drawColumn(gameCanvas);
                } else if (kind == 16 || kind == 15 || kind == 17 || kind == 13 || kind == 27 || kind == 34 || kind == 37 || kind == 39 || kind == 38 &&
                    GameEngine.levelTypes[GameEngine.levelIndex] == 4 || kind == 41 || kind == 29 || kind == 18) {
                    animator.scaleX =
                        animator.scaleY = drawScale;
                } else if (kind == 50) {
                } else if (kind == 9) {
                    if (state == 27) {
                        scaleY -= moveTimer;
                        if (scaleY <= 0) scaleY = 360;
                        animator.rotation = scaleY;
                    } else {
                        animator.rotation = 0;
                    }
                }
                if (kind == 72) {
                    animator.scaleX =
                        animator.scaleY = 100;
                }
                if (kind == 3)
                    if (this == GameEngine.player.child && state == 0) {
                        animator.setPalette(1);
                    } else {
                        animator.setPalette(0);
                    }
                if (kind == 37) {
                    fromY = posY + 30;
                    if (GameEngine.bonusCount >= 10) {
                        int midY = drawScale * 30 / 100;
                        if (drawScale * 16 / 100 < 1) {}
                        int curScale = drawScale;
                        int scaledY = (fromY - GameEngine.playerY) * curScale / 100 + GameEngine.playerY;
                    }
                }
                if ((flags & 0x80) == 0) {
                    draw(GameEngine.viewX, GameEngine.cameraY);
                }
                if (kind == 27 && flashOn) {
                    animator.drawSubFrame(gameCanvas, 62, animStep,
                        (curveStartX >> 8),
                        (curveStartY >> 8),
                        ((facingLeft) ? 1 : 0), GameEngine.viewX, GameEngine.cameraY);
                } else if (kind == 50) {
                    fromX = posX + (GameEngine.lookupAngle(scaleY) * 50 >> 8);
                    toX = posX - (GameEngine.lookupAngle(scaleY) * 50 >> 8);
                    fromY = posY - (GameEngine.complementAngle(scaleY) * 50 >> 8);
                    toY = posY + (GameEngine.complementAngle(scaleY) * 50 >> 8);
                    gameCanvas.setColor(9188641);
                    gameCanvas.drawLine(fromX - GameEngine.viewX, fromY - GameEngine.cameraY, toX - GameEngine.viewX, toY - GameEngine.cameraY);
                    gameCanvas.drawLine(fromX - GameEngine.viewX + 1, fromY - GameEngine.cameraY, toX - GameEngine.viewX + 1, toY - GameEngine.cameraY);
                    gameCanvas.drawLine(fromX - GameEngine.viewX, fromY - GameEngine.cameraY + 1, toX - GameEngine.viewX, toY - GameEngine.cameraY + 1);
                }
            }
            if (kind == 0 && ((state == 118 || state == 119 || state == 120 || state == 121 || state == 122) && !crouching
                    || state == 130 || inputDir)) {
                if (inputDir) {
                    GameEngine.drawGradientBar(gameCanvas, posX - GameEngine.viewX, posY - GameEngine.cameraY - 84, 25, balance);
                } else {
                    int barOffset = facingLeft ? -30 : 30;
                    int barLength = 25;
                    if (state == 130) {
                        barOffset = 0;
                        barLength = 15;
                    }
                    GameEngine.drawGradientBar(gameCanvas, posX + barOffset - GameEngine.viewX, posY - GameEngine.cameraY - 84, barLength, tiltMeter);
                }
            } else if (kind == 0 && state == 148) {
                GameEngine.drawProgressBar(gameCanvas, GameEngine.player.posX - GameEngine.viewX, GameEngine.player.posY - 40 - GameEngine.cameraY, 50, GameEngine.player.waitTimer * 50 / GameEngine.player.moveTimer, 0);
            } else if (kind == 0 && (state == 169 || state == 170)) {
                GameEngine.drawProgressBar(gameCanvas, GameEngine.player.posX - GameEngine.viewX, GameEngine.player.posY - 92 - GameEngine.cameraY, 50, GameEngine.player.attachment.waitTimer * 50 / GameEngine.player.attachment.attackRange, 0);
            } else if (kind == 0 && state == 180) {
                GameEngine.drawProgressBar(gameCanvas, GameEngine.player.posX - GameEngine.viewX, GameEngine.player.posY - 20 - GameEngine.cameraY, 50, GameEngine.player.waitTimer * 50 / GameEngine.player.attackRange, 0);
            } else if ((kind != 37 && kind != 0) || GameEngine.cursorActor == null || GameEngine.cursorActor.state != 12) {
                if (kind == 13) {
                    if (state == 61 && GameEngine.cursorActor != null) {
                        fromX = GameEngine.cursorActor.posX;
                        fromY = GameEngine.cursorActor.posY - 92;
                        if (GameEngine.frameCount % 15 == 0) waitTimer++;
                        if (waitTimer >= 10) waitTimer = 10;
                        GameEngine.drawProgressBar(gameCanvas, fromX - GameEngine.viewX, fromY - GameEngine.cameraY, 50, ((GameEngine.cursorActor.controlMode - 1) * 10 + waitTimer) * 50/40, 0);
                    }
                }
            } else {
                fromX = GameEngine.cursorActor.posX - GameEngine.viewX;
                fromY = GameEngine.cursorActor.posY + 9 - GameEngine.cameraY;
                toX = GameEngine.cursorActor.attachment.posX - GameEngine.viewX;
                toY = GameEngine.cursorActor.attachment.posY - GameEngine.cameraY;
                gameCanvas.setColor(3688696);
                gameCanvas.drawLine(fromX, fromY, toX - 4, toY);
                gameCanvas.drawLine(fromX, fromY, toX - 5, toY);
                gameCanvas.drawLine(fromX, fromY, toX + 4, toY);
                gameCanvas.drawLine(fromX, fromY, toX + 5, toY);
                gameCanvas.setColor(2739681);
                gameCanvas.drawLine(fromX, fromY, toX - 2, toY);
                gameCanvas.drawLine(fromX, fromY, toX - 3, toY);
                gameCanvas.drawLine(fromX, fromY, toX + 2, toY);
                gameCanvas.drawLine(fromX, fromY, toX + 3, toY);
                gameCanvas.setColor(14811135);
                gameCanvas.drawLine(fromX, fromY, toX - 0, toY);
                gameCanvas.drawLine(fromX, fromY, toX - 1, toY);
                gameCanvas.drawLine(fromX, fromY, toX + 1, toY);
                GameEngine.cursorActor.attachment.update();
            }
            if (kind == 37) {
                if (GameEngine.cursorActor != null) {
                }
            }
        }
        // In slow motion a creature other than kind 7 advances its animation only once every
        // slowdownFactor frames. slowdownFactor must be nonzero, because % by 0 throws.
        if (slowMotionActive && kind != 7 && GameEngine.frameCount % slowdownFactor != 0) {
        } else if (GameEngine.limitedAnimation && animator != GameEngine.mainAnimator && animator != GameEngine.typeSprites[26] && animator != GameEngine.typeSprites[29]) {
        } else if (counter > 0) {
            counter--;
            if (counter == 0) counter--;
        } else if (kind != 65 || addedFrame != GameEngine.frameCount) {
            updateFrameTimer();
        }
    }

    public void stepFrame() {
        int oldPlayerX = GameEngine.player.posX;
        // Skips the whole step for a freeFly creature unless it is kind 0 without companionLeads or
        // kind 13 with companionLeads.
        if ((companionLeads || kind != 0) && (!companionLeads || kind != 13) && freeFly)
            return;
        if (kind == 42)
            isDead = false;
        if (isDead) {
            isDead = false;
            return;
        }

            // integrate fixed-point position, velocity and acceleration
            if (slowMotionActive) {
                fixedX += (posX - (fixedX >> 8)) << 8;
                fixedY += (posY - (fixedY >> 8)) << 8;
                // In slow motion each term is divided by slowdownFactor, truncating toward zero. velX
                // 100 with slowdownFactor 3 moves 33, and anything below slowdownFactor moves nothing.
                // slowdownFactor must be nonzero.
                fixedX += velX / slowdownFactor;
                fixedY += velY / slowdownFactor;
                velX += accelY / slowdownFactor;
                velY += accel / slowdownFactor;
                accelY = 0;
                accel = 0;
                posX = (fixedX >> 8);
                posY = (fixedY >> 8);
            } else {
                fixedX += (posX - (fixedX >> 8)) << 8;
                fixedY += (posY - (fixedY >> 8)) << 8;
                fixedX += velX;
                fixedY += velY;
                velX += accelY;
                velY += accel;
                accelY = 0;
                accel = 0;
                posX = (fixedX >> 8);
                posY = (fixedY >> 8);
            }
            if (GameEngine.levelTypes[GameEngine.levelIndex] == 4 && anchorX > (GameEngine.cameraX >> 8) - 520 && anchorX < (GameEngine.cameraX >> 8) - 96) {
                offsetX += (anchorX - (offsetX >> 8)) << 8;
                offsetX += accelX;
                accelX += anchorAccel;
                anchorAccel = 0;
                anchorX = (offsetX >> 8);
            }
            switch (kind) {
                case 0:
                    inputDir = false;
                    if (companionLeads) {
                        updateSpecialState(this);
                    } else {
                        update(this);
                    }
                    allowStageClear = inputDir;
                    break;

                case 1:
                    serialize();
                    break;

                case 2:
                    updateInteraction(this);
                    break;

                case 3:
                    handleCollision(this);
                    break;

                case 4:
                    updateAction();
                    break;

                case 6:
                    updateSwing();
                    break;

                case 7:
                    attachToTarget();
                    break;

                case 9:
                    updateState2();
                    break;

                case 10:
                    updateTriggers();
                    break;

                case 12:
                    updateDropCountdown();
                    break;

                case 13:
                    if (companionLeads) {
                        updateMovement(this);
                        break;
                    }
                    updateState(this);
                    break;

                case 14:
                    updateScaledSwing();
                    break;

                case 15:
                    chargeAttack();
                    break;

                case 16:
                    updateAttach();
                    break;

                case 17:
                    updateWithPlayer(this);
                    break;

                case 18:
                    updateAi2();
                    break;

                case 21:
                    interactWithPlayer(this);
                    break;

                case 27:
                case 34:
                case 53:
                case 72:
                    updateBehavior(this);
                    break;

                case 29:
                    updatePickup();
                    break;

                case 30:
                    updatePatrol(this);
                    break;

                case 32:
                    updateHitZone();
                    break;

                case 33:
                    updateCollectible();
                    break;

                case 36:
                    updateTargeting();
                    break;

                case 37:
                    updateShip();
                    break;

                case 38:
                    if (GameEngine.levelTypes[GameEngine.levelIndex] != 4)
                    {
                        updateJump();
                        break;
                    }
                    updateHazard();
                    break;

                case 39:
                    updateDive();
                    break;

                case 41:
                    hitPlayer();
                    break;

                case 42:
                    updateMechanism();
                    break;

                case 44:
                    checkTrigger();
                    break;

                case 47:
                    move();
                    break;

                case 48:
                    patrol();
                    break;

                case 49:
                    bounceY();
                    break;

                case 50:
                    orbit();
                    break;

                case 51:
                    updateActions();
                    break;

                case 54:
                    updateStateTimer();
                    break;

                case 55:
                    updateSpawnState();
                    break;

                case 56:
                    updateChain();
                    break;

                case 57:
                    updateTarget();
                    break;

                case 61:
                    updateAi();
                    break;

                case 65:
                    updateStack();
                    break;

                case 66:
                    updateBlock();
                    break;

                case 67:
                    updateMode();
                    break;

                case 68:
                    updateFrame();
                    break;

                case 70:
                    grabPlayer();
                    break;

                case 74:
                    updateDropTrap();
                    break;

                case 75:
                    handleBump(this);
                    break;

                case 76:
                    updateRoute();
                    break;

                case 79:
                    handlePlayerContact();
                    break;

                default:
                    break;
            }

            if (boundsDirty) {
                updateBounds();
            }

            if ((facingLeft)) flags |= 1;
            else flags &= ~1;

            if (GameEngine.player.posX != oldPlayerX && this != GameEngine.player) {
            }
            if (delayTimer < 0) delayTimer = 0;
    }

    /**
     * Resolves contact between the player and this moving object: standing on top,
     * grabbing the side, or being pushed away from below.
     */
    void collideWith(Creature self) {

        // With companionLeads set, the alternate player is the one resolved against this object.
        Actor player = GameEngine.player;

        if (companionLeads)
            player = GameEngine.cursorActor;
        // Player states 30/32 (or 28 for the alternate player) are side grabs. The grab is held
        // only while attached (playerAttached) and while the player is still on the facing side of
        // posX. Otherwise nothing changes this frame.
        if ((!companionLeads && (player.state == 30 || player.state == 32)) || (companionLeads && player.state == 28)) {

            if (!playerAttached)
                return;

            if (player.facingLeft) {
                if (player.posX <= posX)
                    return;
            } else {
                if (player.posX >= posX)
                    return;
            }

            player.velX += velX;
            player.velY = velY;
            player.posY = bounds[1] + 1;
            return;
        }

        updateBounds();
        player.updateBounds();
        if (!playerAttached) {

            boolean top = false;
            boolean side = false;
            boolean bottom = false;

            int footProbe[] = { player.bounds[0], player.bounds[3] - 40, player.bounds[2], player.bounds[3] };
            if (Actor.rectsOverlap(footProbe, bounds) && (bounds[1] >= footProbe[1]) && bounds[1] <= footProbe[3])
                top = true;

            /* Side contact */
            if (!top) {
                int sideProbe[] = { player.bounds[0] - 12, player.bounds[1] - 20, player.bounds[2] + 12,
                        player.bounds[3] - 20 };
                if ((player.velX != 0 || (!companionLeads && Actor.isDirectionKey(player.state))
                        || (companionLeads && Actor.isFireKey(player.state)))
                        && Actor.rectsOverlap(sideProbe, bounds) && (bounds[1] >= sideProbe[1]) && bounds[1] <= sideProbe[3]
                        && (!player.facingLeft && player.posX < bounds[0] || player.facingLeft && player.posX > bounds[2]))
                    side = true;
            }

            /* Bottom contact */
            if (!top && !side) {
                if (Actor.rectsOverlap(player.bounds, bounds))
                    bottom = true;
            }

            if (top) {

                // Short-circuit order matters here: takeFallDamage runs only for an attackable player.
                // The player attaches unless that attack succeeded and left health at 0 or below.
                if (!player.isAttackable() || !player.takeFallDamage(self) || player.health > 0) {
                    playerAttached = true;
                    player.attachedTo = this;
                    if (player.velY != 0) {
                        if (companionLeads)
                            player.setState(19);
                        else
                            player.setState(29);
                    }
                    player.posY = bounds[1] + 1;

                    player.velX += velX; // inherit platform velocity
                    player.velY = velY;
                }

            } else if (side) {

                if (!player.isAttackable() || !player.takeFallDamage(self) || player.health > 0) {
                    playerAttached = true;
                    player.attachedTo = this;
                    if (companionLeads)
                        player.setState(28);
                    else
                        player.setState(30);
                    if ((player.facingLeft))
                        player.posX = bounds[2];
                    else
                        player.posX = bounds[0];
                    player.posY = bounds[1];
                    player.accelY = 0;

                    player.accel = 0;

                    player.velX = velX;
                    player.velY = 0;
                }

            } else if (bottom) {

                if (velY <= 0) {
                    player.velY = 0;
                    player.posY = bounds[3] + (player.posY - player.bounds[1]) + 1;
                } else {
                    if ((!player.facingLeft) && velX > 0) {
                        player.posX = bounds[0] - (player.bounds[2] - player.posX) - 1;
                        player.accelY = 0;

                        player.velX = 0;
                    } else if ((player.facingLeft) && velX < 0) {
                        player.posX = bounds[2] + (player.posX - player.bounds[0]) + 1;
                        player.accelY = 0;

                        player.velX = 0;
                    }
                }
            }
        } else if (!Actor.rectsOverlap(player.bounds, bounds)) {
            playerAttached = false;
            if (player.attachedTo == this)
                player.attachedTo = null;
        } else {
            if (player.attachedTo == null) {
                player.attachedTo = this;
                if (player.velY > 0) {
                    if (companionLeads)
                        player.setState(19);
                    else
                        player.setState(29);
                }
            }
            if (!companionLeads && player.state == 27)
                player.setState(29);
            player.posY = bounds[1] + 1;
            player.velX += velX;
            player.velY = velY;
        }
    }

    void setSpeed(int s) {
        groupId = s;
    }

    /**
     * Moves back and forth between two limits, pausing at each end.
     */
    void move() {
        updateBounds();
        if (controlMode == 2 || controlMode == 3) {
            if (Actor.rectsOverlap(GameEngine.player.bounds, frameBoxes) && GameEngine.player.posY >= bounds[1] && GameEngine.player.posY <= bounds[3]
                    && GameEngine.player.state != 32)
                hitCount = 1;
            else
                hitCount = 0;
        }

        if (hitCount != 0) {
            if (controlMode == 0 || controlMode == 2) {
                velX = groupId;
                if ((velX < 0 && posX <= initialSpeed) || (velX > 0 && posX >= moveTimer)
                        || (velX == 0 && attackCount > 0)) {
                    if (attackCount < attackRange) {
                        attackCount++;
                        velX = 0;
                    } else {
                        attackCount = 0;
                        groupId *= -1;
                        velX = groupId;
                    }
                }
            } else {
                velY = groupId;
                if ((velY < 0 && posY <= initialSpeed) || (velY > 0 && posY >= moveTimer)
                        || (velY == 0 && attackCount > 0)) {
                    if (attackCount < attackRange) {
                        attackCount++;
                        velY = 0;
                    } else {
                        attackCount = 0;
                        groupId *= -1;
                        velY = groupId;
                    }
                }
            }
            setState(1);
        } else {
            velX = 0;
            velY = 0;
            setState(0);
        }
        collideWith(this);
    }

    /**
     * Alternates between two states, rewriting the tiles around it on each switch.
     */
    void patrol() {
        switch (state) {
            case 0:
                if (attackCount != 1) {
                    attackCount = 1;
                    for (int c = this.posX / 24 - 1; c <= this.posX / 24 + 1; c++)
                        GameEngine.setTile(c, this.posY / 24, 20);
                }
                if (hitCount != 0) {
                    attackRange++;
                    if (initialSpeed < 0)
                        attackRange = initialSpeed - 1;
                    if (attackRange > initialSpeed) {
                        attackRange = 0;
                        setState(3);
                    }
                }
                break;
            case 1:
                if (attackCount != 2) {
                    attackCount = 2;
                    for (int c = this.posX / 24 - 1; c <= this.posX / 24 + 1; c++)
                        GameEngine.setTile(c, this.posY / 24, 0);
                }
                if (hitCount != 0) {
                    attackRange++;
                    if (moveTimer < 0)
                        attackRange = moveTimer - 1;
                    if (attackRange > moveTimer) {
                        attackRange = 0;
                        setState(2);
                    }
                }
                break;
            case 2:
                if (resetFrameIfDone()) {
                    attackRange = 0;
                    attackCount = 0;
                    setState(0);
                }
                break;
            case 3:
                if (resetFrameIfDone()) {
                    attackRange = 0;
                    attackCount = 0;
                    setState(1);
                }
                break;
        }
    }

    /**
     * Moves vertically between two limits while active.
     */
    void bounceY() {
        switch (state) {
            case 0:
                if (hitCount != 0) {
                    velY = groupId;
                    if (posY <= initialSpeed || posY >= moveTimer) {
                        groupId *= -1;
                        velY = groupId;
                    }
                } else {
                    velY = 0;
                }
                break;
        }
        collideWith(this);
    }

    /**
     * Turns by a fixed angle step every few frames while active.
     */
    void orbit() {
        if (hitCount != 0) {
            // The bar turns groupId degrees every attackCount + 1 active frames. Java's % keeps
            // the sign, so a negative result is brought back into 0 to 359.
            attackRange++;
            if (attackRange > attackCount) {
                attackRange = 0;
                scaleY += groupId;
                scaleY %= 360;
                if (scaleY < 0)
                    scaleY += 360;
            }
        }
        carryPlayer();
    }

    /**
     * Lets the player ride along this rotating bar and drops the player when the bar
     * gets too steep or the player slides past its end.
     */
    void carryPlayer() {
        int half = (bounds[2] - bounds[0]) / 2;
        int cx = posX;
        int cy = posY;
        int segX = (GameEngine.lookupAngle(scaleY) * half) >> 8;
        int segY = (GameEngine.complementAngle(scaleY) * half) >> 8;
        int endX = cx + ((GameEngine.lookupAngle(scaleY) * half) >> 8);
        int endY = cy - ((GameEngine.complementAngle(scaleY) * half) >> 8);

        boolean dropRider;

        int edges[] = { endX, endY, cx - segX, cy + segY };
        if (edges[0] > edges[2]) {
            int t = edges[0];
            edges[0] = edges[2];
            edges[2] = t;
        }
        if (edges[1] > edges[3]) {
            int t = edges[1];
            edges[1] = edges[3];
            edges[3] = t;
        }
        if (edges[3] - edges[1] < (bounds[3] - bounds[1]))
            edges[3] = edges[1] + (bounds[3] - bounds[1]);

        if (GameEngine.player.attachedTo != this) {
            if (Actor.rectsOverlap(GameEngine.player.bounds, edges) && Actor.isDirectionKey(GameEngine.player.state)) {
                if (isFacingSideways() && GameEngine.player.velY > 0 && GameEngine.player.bounds[3] <= edges[3] && GameEngine.player.posY <= posY + 20) {
                    GameEngine.player.attachedTo = this;
                    GameEngine.player.setState(29);
                    initialSpeed = (((GameEngine.player.posX - cx) * half) / (endX - cx));
                    if (initialSpeed > 0 && initialSpeed > half)
                        initialSpeed = half * 4 / 5;
                    if (initialSpeed < 0 && initialSpeed < -half)
                        initialSpeed = -half * 4 / 5;
                    GameEngine.player.posX = cx + (((initialSpeed * GameEngine.lookupAngle(scaleY)) >> 8));
                    GameEngine.player.posY = cy - (((initialSpeed * GameEngine.complementAngle(scaleY)) >> 8));
                    if (GameEngine.player.takeFallDamage(this)) {
                        if (GameEngine.player.health <= 0) {
                        } else {
                        }
                    }
                }
            }
        } else {
            if (!isFacingSideways()) {
                dropRider = true;
            } else {
                if (GameEngine.player.velX != 0)
                    initialSpeed = (((GameEngine.player.posX - cx) * half) / (endX - cx));
                dropRider = false;
            }
            if (GameEngine.player.state != 29) {
                if (scaleY > 30 && scaleY < 150) {
                    initialSpeed -= 3;
                } else if (scaleY > 210 && scaleY < 330) {
                    initialSpeed += 3;
                }
            }
            if ((Math.abs(initialSpeed) > half))
                dropRider = true;

            if (GameEngine.player.velY < 0 || !(Actor.isMenuKey(GameEngine.player.state) || GameEngine.player.state == 29)) {
                if (GameEngine.player.attachedTo == this)
                    GameEngine.player.attachedTo = null;
            } else {
                if (dropRider) {
                    GameEngine.player.dropDown(0);
                    if (GameEngine.player.attachedTo == this)
                        GameEngine.player.attachedTo = null;
                } else {
                    GameEngine.player.posX = cx + ((initialSpeed * GameEngine.lookupAngle(scaleY)) >> 8);
                    GameEngine.player.posY = cy - ((initialSpeed * GameEngine.complementAngle(scaleY)) >> 8);
                }
            }
        }
    }

    // false while the angle is close to vertical (90 or 270 degrees)
    boolean isFacingSideways() {
        return !((scaleY > 80 && scaleY < 100) || (scaleY > 260 && scaleY < 280));
    }
}
