package com.solsatra.android.GAND.GloftPOPZ_ML;

/**
 * Game actor driven by a numbered state machine. States 0 to 25 serve control mode 0, and the same
 * behaviour plus 26 serves control mode 1. The static fields are shared by every actor.
 */
public class Actor implements Updatable, Drawable {
    public static Command gameCanvas;

    public static Creature hero;

    static int lastDragX;

    static int lastDragY;

    public static boolean attacking3;

    static boolean mirrorFlag = true;

    public static final int[] durations = { 60, 60, 60 };

    public static int difficulty = 1;

    public int animFrame;

    public int altFrameSet;

    public int[] bounds;

    public int[] frameBoxes;

    public Animator animator;

    public Creature child;

    public int velX;

    public int velY;

    public int accelY;

    public int posX;

    public int posY;

    public int anchorX;

    public boolean facingLeft;

    public int flags;

    public int animIndex;

    public int kind;

    public int health;

    public int waitTimer;

    public int attackCount;

    public int controlMode;

    public int elapsedTotal;

    boolean attacking2;

    boolean engaged;

    boolean canRetreat;

    boolean canTurn;

    int distance;

    int hitTargetX;

    public int prevState = -1;

    public int pendingState = -1;

    public int state = -1;

    public int maxLife = 100;

    protected int pathX = 0;

    protected boolean flashOn = false;

    protected boolean leapUp = false;

    protected boolean chargeReady = false;

    protected boolean chargeDone = false;

    protected int animStep = 0;

    protected int curveStartX = 0;

    protected int curveStartY = 0;

    protected int curveEndX = 0;

    protected int curveEndY = 0;

    protected int curveVelocity = 0;

    protected int curveSlope = 0;

    void updateState(Creature target) {
        if (this.pathX > 0)
            this.pathX--;
        if (this.flashOn) {
            updateShot(target);
            // The shot flag clears once the shot's whole-pixel x is at or behind the point 48 px
            // from the actor on its facing side.
            if ((this.facingLeft && this.curveStartX >> 8 <= this.posX + 48) || (
                    !this.facingLeft && this.curveStartX >> 8 >= this.posX - 48))
                this.flashOn = false;
        }
        // Base duration for this tick. States 10/36 double it and 14/40 multiply it by six before
        // it reaches updateAttack. States 52/53 subtract the unscaled value from health, so 100
        // health drops to 40.
        int windup = durations[GameEngine.activeIndex];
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
                    if (this.attacking2) {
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
                    if (!this.attacking2) {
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
                    int st = this.leapUp ? 0 : 1;
                    st += 23;
                    setState(st);
                }
                break;
            case 2:
            case 28:
                this.velX = !this.facingLeft ? -1280 : 1280;
                if (this.engaged) {
                    if (this.attacking2) {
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
                windup *= 2;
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
                    // The static hero reference is cleared only when it is the target being
                    // processed.
                    if (Actor.hero == target)
                        Actor.hero = null;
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
                windup *= 6;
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
                if (isMenuKey(GameEngine.player.state) && this.distance < Drawable.CHASE_RANGE) {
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
                if (this.frameBoxes[0] != this.frameBoxes[2] && math(GameEngine.player.bounds, this.frameBoxes))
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
                    GameEngine.showDialogSticky(24, 1, false);
                if (resetFrameIfDone()) {
                    this.health -= windup;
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
                    if (Actor.hero == target)
                        Actor.hero = null;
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
        // and player. State 14 is used when the player is right beyond hitTargetX and 17 when left
        // beyond it; otherwise state 29 sits 50 px above the actor. Player x 300 and actor x 100
        // put it at 200. A child already in the matching state is only moved.
        if (this.attackCount >= difficulty) {
            if (GameEngine.player.posX - this.posX > this.hitTargetX) {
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
            } else if (this.posX - GameEngine.player.posX > this.hitTargetX) {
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
            }
        }
        updateAttack(windup, target);
    }

    /**
     * Reduced update: only idle and the hit reaction are handled, and the child simply follows the
     * actor's x.
     */
    void updateFallback(Creature target) {
        int windup = durations[GameEngine.activeIndex];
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
        updateAttack(windup, target);
    }

    /**
     * Moves the camera relative to the actor by (x, y), then draws the actor at that offset.
     */
    void handleDrag(int x, int y) {
        if (GameEngine.altMode && (GameEngine.gameState == 8 ||
                GameEngine.gameState == 21))
            if (GameEngine.levelTypes[GameEngine.levelIndex] != 4) {
                // Only kind 0 (or 13 while attacking3 is set) steers the camera. Zero positions
                // and a zero offset are ignored, and the last applied offset is remembered.
                if (((this.kind == 0 && !Actor.attacking3) || (this.kind == 13 && Actor.attacking3))
                        && this.posX != 0 && this.posY != 0 && (x != 0 || y != 0)) {
                    GameEngine.scrollCameraTo(this.posX - x, this.posY -
                            y);
                    Actor.lastDragX = x;
                    Actor.lastDragY = y;
                } else if (this.kind == 7 && (this.state == 32 || this.state == 48)) {
                    GameEngine.lockCameraTo(this.posX - x, this.posY -
                            y);
                }
            } else if (this.kind == 37) {
                if (this.posX != 0 && this.posY != 0) {
                    GameEngine.scrollCameraTo(this.posX - x, this.posY - y);
                    Actor.lastDragX = x;
                    Actor.lastDragY = y;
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
                    int depth = (this.anchorX - (GameEngine.Cam_x >> 8)) / -8;
                    int span = 20 - 250;
                    int scale = (depth - 250) * 20 * 100 / (depth * -230);
                    if (scale < 0)
                        scale = -scale;
                    this.elapsedTotal = scale;
                    // These kind multipliers change only the sprite scale, not the scaled draw
                    // position.
                    if (this.kind == 38 && GameEngine.levelTypes[GameEngine.levelIndex] == 4)
                        this.elapsedTotal = scale * 100 / 80;
                    if (this.kind == 41)
                        this.elapsedTotal = scale * 2;
                    if (this.kind == 43)
                        this.elapsedTotal = scale * 3;
                    if (this.elapsedTotal < 20 && this.kind != 43) {
                    }
                    if (this.animIndex == 7) {
                    }
                    // Positions are scaled about the cull origin. At scale 50, an actor 200 px
                    // right of cullLeft is drawn 100 px right of it.
                    int offsetX = (this.posX - GameEngine.cullLeft) * scale / 100;
                    int offsetY = scale * (this.posY - GameEngine.cullTop) / 100;
                    drawX = offsetX + GameEngine.cullLeft;
                    drawY = offsetY + GameEngine.cullTop;
                    if (this.kind == 43) {
                    }
                } else {
                    this.elapsedTotal = 100;
                }
                // maxLife doubles as the current draw scale in percent.
                this.maxLife = this.elapsedTotal;
                this.animator.scaleX = this.animator.scaleY = this.maxLife;
            } else if (this.elapsedTotal != 0 && this.elapsedTotal != this.maxLife) {
                this.maxLife = (this.elapsedTotal + this.maxLife) / 2;
                if (Math.abs(this.elapsedTotal - this.maxLife) <= 1)
                    this.maxLife = this.elapsedTotal;
                this.animator.scaleX = this.animator.scaleY = this.maxLife;
            }
            if (this.kind == 61 && this.state == 3) {
            }
            if (this.kind == 61 && this.state == 6) {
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
}
