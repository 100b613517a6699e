package com.solsatra.android.GAND.GloftPOPZ_ML;

/**
 * A level object or character built from one short record. Record slots 0 to 3 hold kind,
 * animation index, x and y, slot 5 holds the starting state and slot 6 holds flags. The other
 * slots mean different things for each kind, and many fields here, such as initialSpeed, moveTimer
 * and groupId, are reused per kind for unrelated values.
 */
public class Creature extends Actor {
    public static Creature[] activeActors;
    static Creature cachedActor = null;
    short[] params;

    public Creature() {
    }

    /**
     * The constructor may rewrite record[4] and record[5] before setState reads them, so the
     * caller's array is changed by building a creature from it.
     */
    public Creature(short[] record) {
        this.kind = record[0];
        this.animIndex = record[1];
        this.posX = record[2];
        this.posY = record[3];
        // On level type 4 the record's y is kept in anchorX and posY is replaced by a fixed row
        // for the kind.
        if (GameEngine.levelTypes[GameEngine.currentLevel] == 4) {
            this.anchorX = record[3];
            if (this.kind == 37) {
                this.posY = 130;
            } else if (this.kind == 41) {
                this.posY = 140;
            } else if (this.kind == 61) {
                this.posY = 50;
            } else {
                this.posY = 70;
                // For these kinds record[7] is an offset from row 70. For example, record[7] = 15
                // puts the creature at y 85.
                if ((this.kind == 38 && GameEngine.levelTypes[GameEngine.currentLevel] == 4) || this.kind == 29) {
                    this.posY += record[7];
                }
            }
        }
        // Fixed-point copies with 8 fractional bits, so x 100 becomes 25600. This must run after
        // the posY overrides above so both coordinates agree.
        this.fixedX = this.posX << 8;
        this.fixedY = this.posY << 8;
        boolean z = false;
        // Bit 1 of record[6] sets facing. flags keeps the whole value, so (flags & 1) mirrors
        // facingLeft, and the bounds code below relies on that.
        if ((record[6] & 1) != 0) {
            z = true;
        }
        this.facingLeft = z;
        this.flags = record[6];
        // A map entry of -1 leaves animator null. Kinds that set animator scale below dereference
        // it, so their entry must not be -1.
        if (tileIndexMap[this.kind] != -1) {
            this.animator = GameEngine.loadAnimator(tileIndexMap[this.kind]);
        }
        if (this.animator != null) {
            this.animator.ownerKind = this.kind;
        }
        switch (this.kind) {
            case 0:
                playerStartY = this.posY;
                this.drawLayer = 101;
                GameEngine.startHealth = 52;
                this.health = GameEngine.startHealth;
                this.hitStun = 0;
                this.maxLife = 100;
                this.maxAlpha = 100;
                // maxAlpha feeds the X scale and maxLife feeds the Y scale. Both are 100 here.
                this.animator.scalePercentX = this.maxAlpha;
                this.animator.scalePercentY = this.maxLife;
                initCombat();
                // The camera is held to one screen width either side of the start x. For example,
                // x 200 with width 240 gives -40 to 440. scrollOrigin is the original record y in
                // 8-bit fixed point.
                if (GameEngine.levelTypes[GameEngine.currentLevel] == 4) {
                    cameraBounded = true;
                    cameraMinX = this.posX - Layout.screenWidth;
                    cameraMaxX = this.posX + Layout.screenWidth;
                    GameEngine.scrollOrigin = this.anchorX << 8;
                }
                break;
            case 1:
                this.drawLayer = 300;
                this.flags |= 128;
                break;
            case 2:
                this.drawLayer = 300;
                this.groupId = record[4];
                this.attackRange = record[7];
                this.attackCount = record[8];
                this.controlMode = record[9];
                this.initialSpeed = record[10];
                this.moveTimer = record[11];
                this.partnerIndex = record[14];
                // A partner index of zero or less means no partner, and attachment stays null. The
                // check below tests attachment for null before reading its kind.
                if (this.partnerIndex > 0) {
                    this.attachment = GameEngine.findActor(this.partnerIndex);
                }
                this.flags |= 128;
                if (record[5] == 15 || record[5] == 16 || (this.attachment != null && this.attachment.kind == 65)) {
                    this.flags |= 16;
                }
                break;
            case 4:
                this.drawLayer = 0;
                this.attackRange = record[11];
                this.partnerIndex = record[12];
                this.collisionMask = record[13];
                this.controlMode = record[14];
                this.direction = record[15];
                this.initialSpeed = 0;
                // Each of record[16..18] is an index into keyCodesB. Out-of-range indices such as
                // -1 are skipped, and initialSpeed becomes the OR of up to three codes.
                if (record[16] >= 0 && record[16] < keyCodesB.length) {
                    this.initialSpeed |= keyCodesB[record[16]];
                }
                if (record[17] >= 0 && record[17] < keyCodesB.length) {
                    this.initialSpeed |= keyCodesB[record[17]];
                }
                if (record[18] >= 0 && record[18] < keyCodesB.length) {
                    this.initialSpeed |= keyCodesB[record[18]];
                }
                this.flags |= 128;
                break;
            case 6:
                this.drawLayer = 99;
                this.groupId = 0;
                this.controlMode = 0;
                // record[4] packs two decimal digits. A ones digit of 1 sets controlMode 1, and a
                // tens digit of 1 sets groupId 1. So 11 sets both, 10 sets only groupId, and 21
                // sets only controlMode.
                if (record[4] % 10 == 1) {
                    this.controlMode = 1;
                }
                if (record[4] / 10 == 1) {
                    this.groupId = 1;
                }
                this.maxFramesPerHit = record[7];
                this.initialSpeed = record[8];
                // A zero speed in the record falls back to 80.
                if (this.initialSpeed == 0) {
                    this.initialSpeed = 80;
                }
                this.moveTimer = record[10];
                // record[10] is both the timer value and the scale percent for both axes.
                this.maxAlpha = this.moveTimer;
                this.maxLife = this.moveTimer;
                this.animator.scalePercentX = this.maxAlpha;
                this.animator.scalePercentY = this.maxLife;
                break;
            case 7:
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
                this.initialSpeed = record[7];
                this.moveTimer = record[8];
                this.attackRange = record[9];
                this.attackCount = record[4];
                this.drawLayer = 1;
                if (record[5] == 0 || record[5] == 1) {
                    this.drawLayer = 100;
                }
                // In state 30 these counts become 8-bit fixed point, so 3 becomes 768.
                if (record[5] == 30) {
                    this.moveTimer <<= 8;
                    this.attackCount <<= 8;
                }
                this.partnerIndex = record[10];
                break;
            case 10:
                this.attackRange = record[13];
                this.attackCount = record[14];
                this.flags |= 16;
                break;
            case 12:
                this.drawLayer = 99;
                this.controlMode = record[4];
                this.maxAlpha = record[7];
                this.maxLife = this.maxAlpha;
                this.partnerIndex = record[8];
                this.attackRange = 100;
                this.hitCount = 0;
                break;
            case 13:
                this.drawLayer = 100;
                this.health = 150;
                this.hitStun = 0;
                this.flags |= 16;
                initCombat();
                break;
            case 14:
                this.drawLayer = 100;
                this.maxFramesPerHit = record[7];
                this.initialSpeed = record[8];
                this.moveTimer = record[9];
                this.partnerIndex = record[10];
                this.hitCount = record[11];
                if (this.hitCount == 1) {
                }
                this.attackRange = 0;
                this.groupId = -1;
                this.maxAlpha = this.moveTimer;
                this.maxLife = this.moveTimer;
                this.animator.scalePercentX = this.maxAlpha;
                this.animator.scalePercentY = this.maxLife;
                break;
            case 15:
                this.groupId = record[4];
                this.maxAlpha = record[7];
                this.maxLife = this.maxAlpha;
                break;
            case 16:
                this.drawLayer = 99;
                this.maxAlpha = record[7];
                this.maxLife = this.maxAlpha;
                this.partnerIndex = record[8];
                this.attackRange = 50;
                this.hitCount = 0;
                if (record[5] == 0 || record[5] == 3 || record[5] == 9 || record[5] == 12) {
                    this.controlMode = 0;
                } else {
                    this.controlMode = 1;
                }
                break;
            case 17:
                this.flags |= 16;
                this.drawLayer = 99;
                this.maxAlpha = record[7];
                this.maxLife = this.maxAlpha;
                this.partnerIndex = record[8];
                this.initialSpeed = record[10];
                this.moveTimer = record[11];
                this.attackRange = record[9];
                setState(0);
                this.groupId = 0;
                break;
            case 18:
                this.layer = 3;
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
                this.maxAlpha = record[9];
                this.maxLife = this.maxAlpha;
                break;
            case 21:
                this.initialSpeed = 0;
                // States 2 and 3 are rewritten to 4 in the record, so setState after the switch
                // starts this kind in state 4.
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
                this.health = healthForKind27[GameEngine.difficulty];
                // A value of 16 or more in record[4] carries an extra flag. For example, 17 sets
                // initialSpeed 1 and leaves 1, which then selects controlMode 1.
                if (record[4] >= 16) {
                    this.initialSpeed = 1;
                    record[4] = (short) (record[4] - 16);
                }
                if (record[4] == 1 || record[5] >= 26) {
                    this.controlMode = 1;
                } else {
                    this.controlMode = 0;
                }
                if (this.controlMode == 1 && record[5] < 26) {
                    this.state += 26;
                }
                this.attackCount = 0;
                this.hitTargetX = 50;
                this.hitTargetY = -1;
                this.attackRange2 = 150;
                initCombat();
                break;
            case 28:
                this.layer = 2;
                this.drawLayer = 0;
                break;
            case 29:
                this.drawLayer = 103;
                if (record[5] == 0 || record[5] == 1) {
                    kind29Count++;
                }
                if (GameEngine.levelTypes[GameEngine.currentLevel] == 4) {
                    this.maxLife = 1;
                    this.maxAlpha = 1;
                    this.animator.scalePercentX = this.maxAlpha;
                    this.animator.scalePercentY = this.maxLife;
                }
                break;
            case 30:
                this.drawLayer = 0;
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
                // For these states a non-positive moveTimer defaults to 10, and controlMode is
                // moveTimer + 46. For example, moveTimer 10 gives 56.
                if (record[5] == 64 || record[5] == 65 || record[5] == 67 || record[5] == 66 || record[5] == 69) {
                    this.drawLayer = 1;
                    if (this.moveTimer <= 0) {
                        this.moveTimer = 10;
                    }
                    this.controlMode = (this.moveTimer + 17) + 20 + 9;
                }
                // These states all start as state 67 and are airborne.
                if (record[5] == 65 || record[5] == 64 || record[5] == 65 || record[5] == 69 || record[5] == 67) {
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
                this.attackRange = record[11];
                this.initialSpeed = record[12];
                // A speed of -1 means half the screen. Axis modes 0 and 4 use the width, and 3 and
                // 5 use the height.
                if ((this.attackRange == 0 || this.attackRange == 4) && this.initialSpeed == -1) {
                    this.initialSpeed = Layout.screenWidth / 2;
                }
                if ((this.attackRange == 3 || this.attackRange == 5) && this.initialSpeed == -1) {
                    this.initialSpeed = Layout.screenHeight / 2;
                }
                break;
            case 33:
                this.drawLayer = 2;
                this.partnerIndex = record[7];
                // Each kind-33 creature takes the next sequential index and tests that bit of
                // collectedMask. Java uses only the low five bits of an int shift count, so
                // indices past 31 reuse earlier bits.
                this.controlMode = nextCollectibleIndex;
                nextCollectibleIndex++;
                // In game mode 1, or once collected, the creature starts in state 2.
                if (GameEngine.gameMode == 1 || (GameEngine.collectedMask & (1 << this.controlMode)) != 0) {
                    record[5] = 2;
                }
                break;
            case 34:
                this.flags |= 16;
                this.drawLayer = 100;
                this.aiState = new int[6];
                if (record[4] == 1) {
                    this.controlMode = 1;
                    this.attackCount = -1;
                    // Copies record[10..12] into aiState[0..2].
                    for (int i = 0; i < 3; i++) {
                        this.aiState[i] = record[i + 10];
                    }
                    this.aiState[3] = 1;
                    this.partnerIndex = record[9];
                    this.health = healthForKind34Armed[GameEngine.difficulty];
                } else {
                    this.controlMode = 0;
                    this.health = healthForKind34[GameEngine.difficulty];
                }
                this.aiState[4] = 0;
                this.aiState[5] = 0;
                // State 23 starts with zero health regardless of difficulty.
                if (record[5] == 23) {
                    this.drawLayer = 101;
                    this.health = 0;
                }
                this.hitTargetX = 65;
                this.hitTargetY = 9999;
                this.attackRange2 = 20;
                // Patrol span on x. The start is posX + record[7] and the end adds record[8]. For
                // example, posX 100, -20 and 60 give 80 to 140.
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
                record[5] = 0;
                break;
            case 37:
                this.drawLayer = 101;
                GameEngine.startHealth = 52;
                this.health = GameEngine.startHealth;
                this.hitStun = 0;
                this.maxLife = 100;
                this.maxAlpha = 100;
                this.animator.scalePercentX = this.maxAlpha;
                this.animator.scalePercentY = this.maxLife;
                // Scroll speed is negative and in 8-bit fixed point. A non-positive record[7]
                // gives -2048, which is -8 whole units, and 5 gives -1280.
                if (record[7] <= 0) {
                    GameEngine.scrollSpeed = -2048;
                } else {
                    GameEngine.scrollSpeed = -(record[7] << 8);
                }
                break;
            case 38:
                this.drawLayer = 100;
                this.health = healthForKind27[GameEngine.difficulty];
                // This branch leaves the switch early, so gridX and gridY are set only outside
                // level type 4.
                if (GameEngine.levelTypes[GameEngine.currentLevel] == 4) {
                    this.maxLife = 1;
                    this.maxAlpha = 1;
                    this.animator.scalePercentX = this.maxAlpha;
                    this.animator.scalePercentY = this.maxLife;
                    this.controlMode = record[8];
                    if (this.controlMode == 2) {
                        record[5] = 9;
                        this.flags |= 128;
                    }
                    break;
                }
                this.gridX = this.posX;
                this.gridY = this.posY;
                break;
            case 39:
                this.drawLayer = 2;
                this.depth = 0;
                // The shared table is created once with 20 slots. The creature takes the first
                // empty slot and is not registered when all slots are full.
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
                // -17 clears only bit 16 of flags.
                this.flags &= -17;
                break;
            case 41:
                this.drawLayer = 100;
                this.maxLife = 1;
                this.maxAlpha = 1;
                this.animator.scalePercentX = this.maxAlpha;
                this.animator.scalePercentY = this.maxLife;
                break;
            case 42:
                this.drawLayer = 102;
                this.attackRange = record[7];
                this.partnerIndex = record[8];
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
                // groupId holds the speed in 8-bit fixed point. Modes 0 and 2 move along x, and
                // other modes move along y.
                this.groupId = record[11] << 8;
                this.attackRange = record[12];
                this.attackCount = 0;
                this.controlMode = record[4];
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
                // The swap keeps initialSpeed as the lower bound. For example, posX 100 with
                // offsets 50 and -80 gives 150 and 70, which become 70 to 150.
                if (this.initialSpeed > this.moveTimer) {
                    int swap = this.initialSpeed;
                    this.initialSpeed = this.moveTimer;
                    this.moveTimer = swap;
                }
                this.hitCount = 1;
                // State 0 starts at rest with no velocity.
                if (record[5] == 0) {
                    this.hitCount = 0;
                    this.velX = 0;
                    this.velY = 0;
                }
                break;
            case 48:
                this.flags |= 16;
                this.drawLayer = 98;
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
                this.groupId = record[7];
                // Normalises an angle from -360..-1 into 0..359. Values at or below -361 stay
                // negative.
                if (this.groupId < 0) {
                    this.groupId += 360;
                }
                this.attackRange = 0;
                this.attackCount = record[8];
                this.scaleY = record[9];
                this.initialSpeed = 0;
                this.hitCount = record[4];
                break;
            case 51:
                this.drawLayer = 99;
                this.aiState = new int[8];
                // Copies record[7..14] into aiState[0..7].
                for (int i = 0; i < 8; i++) {
                    this.aiState[i] = record[i + 7];
                }
                this.attackRange = record[15];
                this.hitCount = 0;
                break;
            case 53:
                int roll = GameEngine.random(0, 3);
                this.controlMode = 0;
                // Any roll other than 1 or 2 leaves controlMode 0. A record[4] of 100 overrides
                // the roll.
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
                this.health = healthForKind53[GameEngine.difficulty];
                this.hitTargetX = 40;
                this.hitTargetY = -1;
                this.attackRange2 = 25;
                initCombat();
                break;
            case 54:
                this.drawLayer = 0;
                this.initialSpeed = record[7];
                this.moveTimer = record[8];
                this.collisionMask = record[9];
                if (record[5] <= 4) {
                    this.groupId = 0;
                } else {
                    this.groupId = 1;
                }
                // For these states controlMode is moveTimer + initialSpeed + 26, so 5 and 8 give
                // 39. States up to 4 collapse to 3, and the others collapse to 8.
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
                this.attackCount = -1;
                this.attackRange = record[7];
                this.initialSpeed = 0;
                this.moveTimer = 0;
                this.partnerIndex = record[8];
                if (record[5] == 0) {
                    this.moveTimer = this.animIndex;
                }
                this.hitCount = 0;
                break;
            case 56:
                this.layer = 2;
                this.drawLayer = 99;
                this.hitCount = 0;
                // A value of 2 becomes mode 0 with groupId 1.
                if (record[4] == 2) {
                    this.groupId = 1;
                    record[4] = 0;
                }
                this.controlMode = record[4];
                if (this.controlMode == 1) {
                    this.flags |= 16;
                    this.hitCount = 1;
                }
                this.attackRange = record[7];
                this.attackCount = 0;
                // A non-zero record[8] wins. Otherwise the value is 0 or 1 by state below or from
                // 12, plus 2 when facing left, giving 0 to 3. Only the value 2 sets flags bit 2.
                if (record[8] != 0) {
                    this.waitTimer = record[8];
                } else {
                    this.waitTimer = record[5] < 12 ? 0 : 1;
                    this.waitTimer += this.facingLeft ? 2 : 0;
                }
                if (this.waitTimer == 2) {
                    this.flags |= 2;
                }
                break;
            case 57:
                this.drawLayer = 0;
                this.partnerIndex = record[7];
                this.attackRange = record[8];
                this.initialSpeed = 1;
                record[5] = 0;
                this.hitCount = 0;
                this.flags |= 128;
                this.flags |= 16;
                this.controlMode = record[4];
                // controlMode is one-based here, so mode 1 fills linkedActors[0].
                if (GameEngine.gameMode == 2 && this.controlMode > 0) {
                    linkedActors[this.controlMode - 1] = this;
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
                if (GameEngine.levelTypes[GameEngine.currentLevel] == 4) {
                    this.health = healthForKind61[0];
                } else {
                    this.health = healthForKind61[1];
                }
                // The arena top is the creature's own y without record[8], while the bottom adds
                // both record[8] and record[10].
                arenaTop = this.posY;
                arenaLeft = this.posX + record[7];
                arenaRight = this.posX + record[7] + record[9];
                arenaBottom = this.posY + record[8] + record[10];
                break;
            case 65:
                // States 5 and 7 leave the switch early and skip the spawner setup below.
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
                this.drawLayer = 102;
                this.hitCount = 0;
                this.spawnSprite = this;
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
                this.partnerIndex = record[7];
                this.hitCount = record[4];
                this.layer = 2;
                break;
            case 68:
                this.drawLayer = 99;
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
                this.health = healthForKind72[GameEngine.difficulty];
                this.controlMode = record[7];
                this.maxLife = record[8];
                this.maxAlpha = this.maxLife;
                this.initialSpeed = this.posX + record[9];
                this.moveTimer = (this.posX + record[9]) + record[11];
                this.hitTargetX = 60;
                this.hitTargetY = 9999;
                this.attackRange2 = 10;
                if (this.controlMode == 3) {
                }
                break;
            case 74:
                this.drawLayer = 101;
                break;
            case 76:
                this.flags |= 16;
                this.drawLayer = 300;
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
        // Kind 10 keeps its default state. Every other kind enters record[5] only after the
        // switch, so the record rewrites above take effect here.
        if (this.kind != 10) {
            setState(record[5]);
        }
        // Bounds depend on kind. Kinds 0 and 13 use character bounds, 15 gets a scaled box, 4, 7,
        // 10 and 32 use offsets from the record, 2 uses a size from the record, and the rest use
        // updateBounds.
        if (this.kind != 0 && this.kind != 13) {
            if (this.kind == 15) {
                // Box offsets scaled by the percentage in maxAlpha
                int top;
                int height;
                int width;
                int left;
                if (this.state == 8) {
                    // All offsets are percentages of the base box and round toward zero. For
                    // example, maxAlpha 50 in state 8 gives left -193 and width 205.
                    top = this.maxAlpha * -17 / 100;
                    left = this.maxAlpha * -387 / 100;
                    width = this.maxAlpha * 410 / 100;
                    height = this.maxAlpha * 231 / 100;
                } else if (this.state == 7) {
                    top = this.maxAlpha * -19 / 100;
                    left = this.maxAlpha * -433 / 100;
                    width = this.maxAlpha * 457 / 100;
                    height = this.maxAlpha * 256 / 100;
                } else {
                    top = this.maxAlpha * -19 / 100;
                    left = this.maxAlpha * -221 / 100;
                    width = this.maxAlpha * 245 / 100;
                    height = this.maxAlpha * 146 / 100;
                }
                int bottom = height + top;
                int right = width + left;
                int footHeight = this.maxAlpha * 15 / 100;
                // The arrays are allocated once and reused if bounds already exist.
                if (this.bounds == null) {
                    this.bounds = new int[4];
                    this.secondaryBounds = new int[4];
                    this.savedBounds = new int[4];
                }
                // When mirrored, the x extents are negated and swapped. The foot strip sits at the
                // right edge when mirrored and at the left edge otherwise, footHeight wide.
                if ((this.flags & 1) != 0) {
                    this.bounds[0] = -right + this.posX;
                    this.bounds[2] = -left + this.posX;
                    this.secondaryBounds[0] = this.bounds[2] - footHeight;
                    this.secondaryBounds[2] = this.bounds[2];
                } else {
                    this.bounds[0] = left + this.posX;
                    this.bounds[2] = right + this.posX;
                    this.secondaryBounds[0] = this.bounds[0];
                    this.secondaryBounds[2] = this.bounds[0] + footHeight;
                }
                this.bounds[1] = this.posY + top;
                this.bounds[3] = bottom + this.posY;
                // The foot strip is the bottom footHeight rows of the box.
                this.secondaryBounds[1] = this.bounds[3] - footHeight;
                this.secondaryBounds[3] = this.bounds[3];
                // Keeps an untouched copy of the initial box.
                this.savedBounds[0] = this.bounds[0];
                this.savedBounds[1] = this.bounds[1];
                this.savedBounds[2] = this.bounds[2];
                this.savedBounds[3] = this.bounds[3];
            } else if (this.kind != 7 && this.kind != 10 && this.kind != 32 && this.kind != 4) {
                if (this.kind == 2) {
                    this.bounds = new int[4];
                    this.secondaryBounds = new int[4];
                    this.savedBounds = new int[4];
                    this.bounds[0] = this.posX;
                    this.bounds[1] = this.posY;
                    this.bounds[2] = this.bounds[0] + record[12];
                    this.bounds[3] = this.bounds[1] + record[13];
                } else {
                    updateBounds();
                }
            } else {
                this.bounds = new int[4];
                this.secondaryBounds = new int[4];
                this.savedBounds = new int[4];
                this.bounds[0] = record[7] + this.posX;
                this.bounds[1] = record[8] + this.posY;
                this.bounds[2] = this.bounds[0] + record[9];
                this.bounds[3] = this.bounds[1] + record[10];
                // For kind 10, the second box starts at the creature's position and uses
                // record[11] and record[12] as width and height.
                if (this.kind == 10) {
                    this.secondaryBounds[0] = this.posX;
                    this.secondaryBounds[1] = this.posY;
                    this.secondaryBounds[2] = this.secondaryBounds[0] + record[11];
                    this.secondaryBounds[3] = this.secondaryBounds[1] + record[12];
                }
                // In mode 1, kind 7 treats record[7] and record[8] as absolute coordinates rather
                // than offsets from its position.
                if (this.kind == 7 && this.controlMode == 1) {
                    this.bounds[0] = record[7];
                    this.bounds[1] = record[8];
                    this.bounds[2] = this.bounds[0] + record[9];
                    this.bounds[3] = this.bounds[1] + record[10];
                }
            }
        } else {
            updateCharacterBounds();
        }
    }

    /**
     * Drives a spawner through states 0 to 2. It launches a chain of kind-55 actors at the front
     * edge, then writes tiles over its box.
     */
    private void updateSpawnState() {
        switch (this.state) {
            case 0:
                // The spawner fires here only while attackCount is -1. Setting it to 0 first makes
                // this a single spawn.
                if (this.hitCount == 1 && this.attackCount == -1) {
                    this.attackCount = 0;
                    spawnActor(55, 39, 1, 99);
                    // spawnActor leaves the new actor in spawnedActor. It is configured, added,
                    // and then the reference is cleared so it is not reused.
                    spawnedActor.flags |= 16;
                    spawnedActor.attackRange = this.attackRange;
                    spawnedActor.attackCount = this.attackCount;
                    spawnedActor.moveTimer = this.moveTimer;
                    spawnedActor.posX = this.facingLeft ? this.bounds[0] : this.bounds[2];
                    spawnedActor.facingLeft = this.facingLeft;
                    spawnedActor.hitCount = 1;
                    GameEngine.addActor(spawnedActor);
                    spawnedActor = null;
                    // moveTimer names an actor whose partner is moved to the front edge. Both
                    // lookups must find an actor, or this throws.
                    GameEngine.findActor(GameEngine.findActor(this.moveTimer).partnerIndex).posX = this.facingLeft ? this.bounds[0] : this.bounds[2];
                }
                break;
            case 1:
                // Each time the animation finishes, one more actor is spawned until attackCount
                // reaches attackRange. For example, attackRange 3 allows spawns at counts 1 and 2.
                if (isAnimationFinished()) {
                    setState(2);
                    updateBounds();
                    this.attackCount++;
                    if (this.attackCount < this.attackRange) {
                        spawnActor(55, 39, 1, 99);
                        spawnedActor.flags |= 16;
                        spawnedActor.attackRange = this.attackRange;
                        spawnedActor.attackCount = this.attackCount;
                        spawnedActor.moveTimer = this.moveTimer;
                        spawnedActor.posX = this.facingLeft ? this.bounds[0] : this.bounds[2];
                        spawnedActor.facingLeft = this.facingLeft;
                        spawnedActor.hitCount = 1;
                        GameEngine.addActor(spawnedActor);
                        spawnedActor = null;
                    }
                    break;
                }
                updateBounds();
                GameEngine.findActor(GameEngine.findActor(this.moveTimer).partnerIndex).posX = this.facingLeft ? this.bounds[0] : this.bounds[2];
                break;
            case 2:
                // Setting hitCount to 2 makes the tile write run once.
                if (this.hitCount == 1) {
                    this.hitCount = 2;
                    this.flags &= -17;
                    // Tiles are 24 pixels, so x 100 maps to column 4. The span widens by one
                    // column on the facing side.
                    int startX = this.bounds[0] / 24;
                    int startY = this.bounds[1] / 24;
                    int endX = this.bounds[2] / 24;
                    int endY = this.bounds[3] / 24;
                    if (this.facingLeft) {
                        startX--;
                    } else {
                        endX++;
                    }
                    // Only the top and bottom tile rows are written, and column endX itself is
                    // excluded.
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
}
