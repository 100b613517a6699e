package com.solsatra.android.GAND.GloftPOPZ_ML;

public class Actor implements GameConstants, Layout {
    public static boolean dormant;
    public static int attackTimer;
    protected static int jumpStartY;
    protected static boolean bombMode;
    protected static int hudX;
    protected static int hudY;
    protected static int hudWidth;
    protected static int hudHeight;
    protected static int bonusCount;
    protected static int bonusTimer;
    protected static int leftCeilingNear;
    protected static int rightCeilingNear;
    static int lastState;
    public static boolean attacking3;
    public static int cameraMode;
    public int animFrame;
    public int altFrameSet;
    public int[] bounds;
    public int[] frameBoxes;
    public Animator animator;
    public Creature attachment;
    public int velX;
    public int velY;
    public int accelY;
    public int accel;
    public int posX;
    public int posY;
    public int originX;
    public boolean facingLeft;
    public int flags;
    public Creature attachedTo;
    protected int airTime;
    protected int wallTile;
    protected int airTime2;
    protected int ceilingTile;
    protected int tileLeft;
    protected int tileRight;
    public int kind;
    public int drawLayer;
    public int hitCount;
    public int health;
    public int waitTimer;
    public int delayTimer;
    public int initialSpeed;
    public int moveTimer;
    public int controlled;
    public int attackRange;
    public int attackCount;
    public int controlMode;
    public int partnerIndex;
    protected int collisionMask;
    protected int leftPattern;
    protected int moveDirB;
    public boolean canClimb;
    public int prevState = -1;
    public int state = -1;

    protected void updateSpecialState(Creature creature) {
        switch (this.state) {
            case 27:
                updatePhysics(true);
                // This holds whenever airTime2 >= 12 or ceilingTile >= 12. The wallTile clause can
                // only pass when airTime2 already does.
                if (this.airTime2 >= 12 && this.wallTile >= 12 && this.wallTile != 23 || this.airTime2 >= 12 || this.ceilingTile >= 12) {
                    // Resets the fall reference before landing, so later height checks in
                    // tryAttack measure from here.
                    Actor.jumpStartY = this.posY;
                    land(false, creature);
                    break;
                }
                this.accel = 1536;
                break;
            case 29:
                if (resetFrameIfDone()) {
                    setState(0);
                    GameEngine.bombCount = 33;
                    Actor.attacking3 = false;
                    GameEngine.gameRunning = true;
                    GameEngine.releaseButton(GameEngine.indexOfKey(249));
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

    public boolean tryAttack(Creature creature) {
        // Height fallen since jumpStartY, in 24-pixel tiles. It is negative when the actor is
        // above the start point.
        int relHeight = (this.posY - jumpStartY) / 24;
        boolean attacked = false;
        int score;
        if (relHeight >= 6) {
            if (relHeight >= 11) {
                score = GameEngine.targetValue;
            } else {
                // scale linearly between one sixth and seven tenths of the target value
                int low = GameEngine.targetValue / 6;
                int high = GameEngine.targetValue * 7 / 10;
                // Integer interpolation across heights 6 to 10. With targetValue 600, low is 100
                // and high is 420, so height 6 gives 100, 8 gives 260 and 10 gives 420. Heights
                // below 6 give no action and return false.
                score = (relHeight - 6) * (high - low) / 4 + low;
            }
            applyAction(21, score, 0, creature);
            attacked = true;
        }
        return attacked;
    }

    protected void updateInteraction(Creature creature) {
        switch (this.state) {
            case 3:
                if (Actor.dormant) {
                    this.waitTimer--;
                    if (this.waitTimer <= 0) {
                        Actor.resetPendingState();
                        this.flags |= 32;
                        GameEngine.removeObject(creature);
                    }
                } else if (rectsOverlap(GameEngine.player.bounds, this.bounds)) {
                    Actor.requestState(this.attackCount);
                    if (Actor.attackTimer <= 0) {
                        Actor.attackTimer = 1;
                    }
                    this.waitTimer = this.attackRange / 40;
                }
                return;
            case 4:
                // cameraX carries 8 fractional bits, so the shift compares it in whole pixels.
                if ((GameEngine.player.state != 49 && rectsOverlap(GameEngine.player.bounds, this.bounds)) || GameEngine.levelTypes[GameEngine.levelIndex] == 4 && this.originX > GameEngine.cameraX >> 8) {
                    if (GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
                        GameEngine.introY = 40;
                        GameEngine.bonusCount = 1;
                        GameEngine.removeObject(creature);
                        return;
                    }
                    GameEngine.setScreen(15);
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
                    if (this.attachment.isAttackable() && this.attachment.tryAttack(creature)) {
                        return;
                    }
                    Actor.endScreen();
                    activateTarget(this.controlMode, this.attackRange);
                    GameEngine.removeObject(creature);
                    return;
                }
                return;
            case 11:
                GameEngine.setScreen(12);
                return;
            case 15:
                // Here a partnerIndex of 0 or less means no partner. The fire condition is an
                // absent or idle attachment.
                if (this.attachment == null && this.partnerIndex > 0) {
                    this.attachment = GameEngine.findObject(this.partnerIndex);
                }
                if (this.attachment != null) {
                }
                if (this.attachment == null || this.attachment.isIdleState()) {
                    activateTarget(this.controlMode, this.attackRange);
                    GameEngine.removeObject(creature);
                    return;
                }
                return;
            case 16:
                if (this.attachment == null && this.partnerIndex != -1) {
                    this.attachment = GameEngine.findObject(this.partnerIndex);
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
                            Actor.attacking3 = true;
                            GameEngine.cursorActor.health = 150;
                            Actor.jumpStartY = GameEngine.cursorActor.posY;
                            Actor.endScreen();
                            if (GameEngine.cursorActor.state == 42 && rectsOverlap(GameEngine.cursorActor.bounds, this.bounds)) {
                                GameEngine.player.setState(127);
                                GameEngine.player.posX = GameEngine.cursorActor.posX + 0;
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
                            Actor.attacking3 = false;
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
                        GameEngine.bombCount = 33;
                        GameEngine.introY = 0;
                        activateTarget(controlMode, attackRange);
                        GameEngine.removeObject(creature);
                        return;
                    }
                    return;
                }
                return;
            case 17:
                if (this.attachment == null && this.partnerIndex != -1) {
                    this.attachment = GameEngine.findObject(this.partnerIndex);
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
                    Actor linked = GameEngine.findObject(controlMode);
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
                updateState2(creature);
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

    protected boolean canSeeTarget(Creature player) {
        // Only kind 72 or an actor without a clear path proceeds. Overlap counts only while the
        // player is not hurt.
        if (this.kind == 72 || !hasClearPath(player)) {
            if (this.health <= 0) {
                return false;
            }
            Math.abs(this.posX - player.posX);
            if (checkAttackRange(player) || (rectsOverlap(player.bounds, this.bounds) && !isPlayerHurt())) {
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
                // Strikes cursorActor when attacking3 is set, with 14 instead of 5.
                Actor obj = Actor.attacking3 ? GameEngine.cursorActor : GameEngine.player;
                if (Actor.rectsOverlap(this.frameBoxes, obj.bounds)) {
                    obj.applyAction(42, Actor.attacking3 ? 14 : 5, 0, creature);
                }
                // With controlled 66 the trap stays in this strike state. Otherwise it cycles 64,
                // 65, 67, 69 and back to 64.
                if (this.controlled != 66 && resetFrameIfDone()) {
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
        int rightOffset;
        // Both offsets need a gap over 60 px. rightOffset is set when this actor is right of the
        // player.
        if (this.posX - GameEngine.player.posX > 60) {
            rightOffset = 1;
        } else {
            rightOffset = 0;
        }
        int leftOffset;
        if (GameEngine.player.posX - this.posX > 60) {
            leftOffset = 1;
        } else {
            leftOffset = 0;
        }
        int sameRow;
        if (Math.abs(this.posY - GameEngine.player.posY) <= 12) {
            sameRow = 1;
        } else {
            sameRow = 0;
        }
        int dirIndex;
        // dirIndex 1 means within 120 px vertically but not on the same 12-px row.
        if (GameEngine.player.posY - this.posY < 120 && this.posY - GameEngine.player.posY < 120 && sameRow == 0) {
            dirIndex = 1;
        } else {
            dirIndex = 0;
        }
        if (Actor.lastState != this.state) {
            Actor.lastState = this.state;
        }
        // Physics runs with true only for states up to 25.
        updatePhysics(this.state <= 25);
        // The target is treated as unreachable vertically when every value on the facing side is
        // below 12.
        if (this.facingLeft && Actor.hudX < 12 && Actor.hudWidth < 12 && Actor.bonusCount < 12 && Actor.leftCeilingNear < 12
                || !this.facingLeft && Actor.hudY < 12 && Actor.hudHeight < 12 && Actor.bonusTimer < 12 && Actor.rightCeilingNear < 12) {
            dirIndex = 0;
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
                if (dirIndex == 0 && (rightOffset == 0 && leftOffset == 0 || sameRow == 0) || Math.abs(this.posX - GameEngine.player.posX) <= 20) {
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
                if (!this.canClimb && this.attachedTo == null) {
                    if (this.facingLeft && (Actor.hudX >= 12 || Actor.hudWidth >= 12 || Actor.bonusCount >= 12 || Actor.leftCeilingNear >= 12)
                            || !this.facingLeft && (Actor.hudY >= 12 || Actor.hudHeight >= 12 || Actor.bonusTimer >= 12 || Actor.rightCeilingNear >= 12)) {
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
                        moveDir = this.leftPattern;
                    } else {
                        moveDir = this.moveDirB;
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
                if (dirIndex == 0 && (rightOffset == 0 && leftOffset == 0 || sameRow == 0)) {
                    if (dirIndex != 0 && (sameRow == 0 || Math.abs(this.posX - GameEngine.player.posX) > 20)) {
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
                // Rising for 20 or more ticks of airTime aborts the leap.
                if (this.airTime >= 20 && this.velY < 0) {
                    dropDown(0);
                }
                // Only lands while falling.
                if (this.velY > 0 && (this.airTime2 >= 12 && this.wallTile >= 12 && this.wallTile != 23 || this.airTime2 >= 12 || this.ceilingTile >= 12)) {
                    land(false, creature);
                }
                if (resetFrameIfDone()) {
                    anchorPosition(25, 36);
                    updatePhysics(true);
                }
                return;
            case 24:
            case 25:
                // Lands as soon as airTime2 or ceilingTile reaches 12. An edge foothold stops all
                // motion.
                if (this.airTime2 < 12 && this.ceilingTile < 12) {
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
                    // More than 12 of airTime picks anchor 5, otherwise 17.
                    anchorPosition(this.airTime > 12 ? 5 : 17, 9);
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
                    // Outside cameraY to cameraY + LayoutWidth + 50, it snaps to 5 px above
                    // cameraY.
                    if (this.posY < GameEngine.cameraY || this.posY > GameEngine.cameraY + Layout.LayoutWidth + 50) {
                        this.posY = GameEngine.cameraY - 5;
                    }
                    // Hovers 15 px behind and 50 px above the player at 8 px per tick on each
                    // axis, with a 10-px dead zone.
                    int dest1 = GameEngine.player.posX + (GameEngine.player.facingLeft ? 15 : -15);
                    int dest2 = GameEngine.player.posY - 50;
                    this.velY = 0;
                    this.velX = 0;
                    if (Math.abs(this.posX - dest1) > 10) {
                        this.velX = this.posX > dest1 ? -2048 : 2048;
                    }
                    if (Math.abs(this.posY - dest2) > 10) {
                        this.velY = this.posY > dest2 ? -2048 : 2048;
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
                // cameraMode is used here as the destination x. The actor snaps once within 16 px.
                this.facingLeft = Actor.cameraMode <= this.posX;
                this.velX = this.facingLeft ? -4096 : 4096;
                if (Math.abs(Actor.cameraMode - this.posX) <= 16) {
                    this.posX = Actor.cameraMode;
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
