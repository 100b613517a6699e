package com.solsatra.android.GAND.GloftPOPZ_ML;

/**
 * Per-frame actor logic. updateMovement runs one state-machine step, and those steps rely on the
 * ordering of bounds clamping, forced transitions and the final tile check.
 */
public class Actor implements Updatable, Layout {
    protected static int jumpStartY;
    public static boolean boundsEnabled;
    public static int minX;
    protected static int hudX;
    protected static int hudY;
    protected static int hudWidth;
    protected static int hudHeight;
    protected static int bonusCount;
    protected static int bonusLimit;
    protected static int bonusTimer;
    protected static int hudDepth;
    public static int maxX;
    public static int minY;
    public static int maxY;
    public static boolean freeFly;
    static int lastState;
    /**
     * These static fields are shared across all actors. grappled and bossSprite hold at most one
     * creature each at a time.
     */
    static boolean inputLocked = false;
    static int counterC = 0;
    static int counterD = 0;
    static int counterE = 0;
    static Creature grappled = null;
    static Creature bossSprite = null;
    static int bossBaseX = 0;
    static int bossBaseY = 0;
    static int bossPhase = 0;
    // x/y offset pairs for states 46..50
    static final int[] bossPath = {20, -37, 20, -43, 20, -49, 20, -54, 20, -57};
    static boolean frozen2 = false;
    public int animFrame;
    public int altFrameSet;
    public int[] bounds;
    public boolean frameFinished;
    public Animator animator;
    public int velX;
    public int velY;
    public int accel;
    public int accelY;
    public int posX;
    public int posY;
    public boolean facingLeft;
    public Creature attachedTo;
    protected int airTime;
    protected int wallTile;
    protected int airTime2;
    protected int ceilingTile;
    protected int tileLeft;
    protected int tileRight;
    public int kind;
    public int hitCount;
    public int health;
    public int waitTimer;
    public int attackRange;
    protected int leftPattern;
    protected int moveDirB;
    public boolean controlled;
    public int state = -1;
    public int prevState = -1;
    protected int maxXCam = 2048;
    protected int minYCam = 2048;
    protected int cameraZoom = 2048;
    protected int cameraLimit = 2048;
    protected int cameraShake = 0;

    protected void updateMovement(Creature other) {
        // With the cheat on, flag 1024 switches screens before any movement runs.
        if (GameEngine.cheatEnabled) {
            if (GameEngine.hasEnabledFlag(1024)) {
                GameEngine.setScreen(15);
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
            if (facingLeft && hudX < 12 && hudWidth < 12 && bonusCount < 12 && bonusTimer < 12 || facingLeft || hudY >= 12 || hudHeight >= 12 || bonusLimit >= 12 || hudDepth < 12) {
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
                GameEngine.setScreen(12);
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
                        pattern = leftPattern;
                    } else {
                        pattern = moveDirB;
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
                // Still rising after 20 or more units of airTime ends the jump through dropDown.
                if (airTime >= 20 && velY < 0) {
                    dropDown(0);
                }
                if (velY > 0 && (airTime2 >= 12 && wallTile >= 12 && wallTile != 23 || airTime2 >= 12 || ceilingTile >= 12)) {
                    land(false, other);
                }
                if (!resetFrameIfDone()) break;
                anchorPosition(25, 36);
                updatePhysics(true);
                break;
            }
            case 24:
            case 25: {
                if (airTime2 >= 12 || ceilingTile >= 12) {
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
                anchorPosition(airTime > 12 ? 5 : 17, 9);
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
                    GameEngine.player.posX = GameEngine.cursorActor.posX + 0;
                    GameEngine.player.posY = GameEngine.cursorActor.posY - 6;
                    if (GameEngine.player.health <= 0) {
                        GameEngine.setScreen(12);
                        break;
                    }
                } else if (GameEngine.player.state == 49) {
                    GameEngine.setScreen(12);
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
                // and 2 push left. Left speed comes from maxXCam and right speed from minYCam.
                if (horizontal > 0) {
                    facingLeft = true;
                    velX = -maxXCam;
                } else if (horizontal < 0) {
                    facingLeft = false;
                    velX = minYCam;
                }
                if (vertical > 0) {
                    velY = -cameraZoom;
                } else if (vertical < 0) {
                    velY = cameraLimit;
                    // With a zero downward limit, pressing down leaves this state for 43 instead
                    // of moving.
                    if (cameraLimit == 0) {
                        velX = 0;
                        setState(43);
                        break;
                    }
                }
                // With no vertical input, velY becomes -cameraShake if that is set. Otherwise it
                // becomes a slow sink of cameraLimit capped at 512.
                if (velY != 0) break;
                if (cameraShake != 0) {
                    velY = -cameraShake;
                    break;
                }
                velY = cameraLimit > 512 ? 512 : cameraLimit;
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
                    if (counterC < 44) {
                        counterC += 2;
                        // counterC moves in steps of 2 between -44 and 44. That maps onto steps
                        // 0..4: -44 gives 1/18 = 0, 0 gives 45/18 = 2, and 44 gives 89/18 = 4. The
                        // clamps keep the bossPath index inside its five pairs even if counterC
                        // leaves that range.
                        int step = (counterC + 45) / 18;
                        if (step < 0) {
                            step = 0;
                        }
                        if (step > 4) {
                            step = 4;
                        }
                        setState(step + 46);
                        // The shift binds looser than the subtraction, so this is (state - 46) *
                        // 2, the x entry of that state's pair in bossPath. For example, state 48
                        // reads entries 4 and 5, giving (20, -49). The x offset is mirrored when
                        // facing left.
                        counterD = posX + bossPath[state - 46 << 1] * (facingLeft ? -1 : 1);
                        counterE = posY + bossPath[(state - 46 << 1) + 1];
                    }
                } else if ((!GameEngine.altMode && GameEngine.hasActiveFlag(33024)
                        || GameEngine.altMode && (GameEngine.hasActiveFlag(33664) || GameEngine.hasActiveFlag(8256) && !GameEngine.cursorActor.facingLeft || GameEngine.hasActiveFlag(4112) && GameEngine.cursorActor.facingLeft)) && counterC > -44) {
                    counterC -= 2;
                    int step = (counterC + 45) / 18;
                    if (step < 0) {
                        step = 0;
                    }
                    if (step > 4) {
                        step = 4;
                    }
                    setState(step + 46);
                    counterD = posX + bossPath[state - 46 << 1] * (facingLeft ? -1 : 1);
                    counterE = posY + bossPath[(state - 46 << 1) + 1];
                }
                updatePathTarget();
                break;
            }
            case 51: {
                // The spawn happens only on animFrame 2. The new Creature shares this actor's
                // animator and records the aim point and counterC at that moment.
                if (animFrame == 2) {
                    bossSprite = new Creature();
                    bossSprite.kind = -1;
                    bossSprite.animator = animator;
                    bossSprite.setState(52);
                    bossSprite.posX = counterD;
                    bossSprite.posY = counterE;
                    bossSprite.velX = facingLeft ? -10 : 10;
                    bossBaseX = counterD;
                    bossBaseY = counterE;
                    bossPhase = counterC;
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
                // Returns to 5 if state 54 was entered from 5. From 17, an airTime above 12 still
                // sends the actor to 5.
                setState(prevState == 5 ? 5 : 17);
                if (state == 17) {
                    computeTileOffset();
                    if (airTime > 12) {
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
                // State 65 holds the actor still for as long as bossSprite is non-null.
                if (bossSprite != null) break;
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
        if (airTime2 != 2 && airTime != 2 && !isOnSpecialTile()) {
            if ((airTime == 6 || airTime2 == 6 || wallTile == 6) && GameEngine.blinkCounter % 30 == 0) {
                applyAction(42, 10, 0, other);
            }
            frozen2 = false;
            return;
        }
        velY = 0;
        accelY = 0;
        setState(8);
    }
}
