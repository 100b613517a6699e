package com.solsatra.android.GAND.GloftPOPZ_ML;

public class Actor implements Updatable, Layout {
    public static Creature hero;
    public static int frameCount;
    protected static int jumpStartY;
    protected static boolean actionLatched;
    protected static boolean actionReady;
    protected static boolean attacking;
    protected static boolean active;
    protected static int facingMode;
    public static int aimX;
    public static int aimY;
    public static int aimTime;
    public static int fps;
    public static boolean attacking3;
    protected static int lastSubState;
    public static boolean debugMode = false;
    protected static int[] cameraBounds = new int[4];
    protected static boolean actionHandled = true;
    static boolean inputDir = false;
    static boolean allowStageClear = false;
    public int animFrame;
    public int altFrameSet;
    public int animTimer;
    public int[] bounds;
    public boolean boundsDirty;
    public boolean airborne;
    public Creature child;
    public Creature attachment;
    public int velX;
    public int velY;
    public int accelY;
    public int accel;
    public int posX;
    public int posY;
    public boolean facingLeft;
    public int flags;
    public Creature attachedTo;
    protected int airTime;
    protected int wallTile;
    protected int airTime2;
    protected int ceilingTile;
    protected int tileRight;
    protected int tileLeft;
    protected int aheadTileLeft;
    protected int aheadTileRight;
    public int kind;
    public int drawLayer;
    public int health;
    public int hitStun;
    public int waitTimer;
    public int initialSpeed;
    public int moveTimer;
    public int attackRange;
    public int controlMode;
    public int alpha;
    public int elapsedTotal;
    public boolean controlled;
    protected boolean blocked2;
    protected int progress;
    public int prevState = -1;
    public int pendingState = -1;
    public int state = -1;
    public int maxLife = 100;
    protected Creature grabTarget = null;

    public void handleEvent(int event, Creature activator) {
        // actionHandled stays true for every listed event. Only the default branch clears it, so
        // callers can tell that the state had no handler here.
        actionHandled = true;
        switch (event) {
            case 25:
                // Facing left puts the actor 7/8 of the screen from the left edge, and facing
                // right puts it 1/8, so most of the view lies ahead.
                GameEngine.itemCountA = facingLeft ? posX - Layout.SCREEN_WIDTH * 7 / 8 : posX - Layout.SCREEN_WIDTH / 8;
                GameEngine.cameraY = posY - Layout.SCREEN_HEIGHT / 2;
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
                // airTime2 or ceilingTile is 12 or more.
                if ((airTime2 >= 12 && wallTile >= 12 && wallTile != 23) || airTime2 >= 12 || ceilingTile >= 12) {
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
                                && attackRange != 0 && !blocked2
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
                            && attackRange != 0 && !blocked2 && (facingLeft ? tileRight == 20 : tileLeft == 20)) {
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
                if (airTime >= 20 && velY <= 0) {
                    dropDown(0);
                }
                if (velY > 0 && ((airTime2 >= 12 && wallTile >= 12 && wallTile != 23) || airTime2 >= 12 || ceilingTile >= 12)) {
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
                        GameEngine.player.velX = (aimX - GameEngine.player.posX - 0 << 8) / 14;
                        GameEngine.player.velY = (aimY - GameEngine.player.posY - 0 << 8) / 14;
                        GameEngine.player.alpha = aimTime;
                        GameEngine.player.elapsedTotal = aimTime;
                        if (GameEngine.player.elapsedTotal < GameEngine.player.maxLife) {
                            GameEngine.player.setState(70);
                            break;
                        }
                        GameEngine.player.setState(69);
                        break;
                    }
                    posX += facingLeft ? -12 : 12;
                    anchorPosition(airTime > 12 ? 14 : 0, 9);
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
                    GameEngine.itemCountA = posX - Layout.SCREEN_WIDTH * 1 / 4;
                } else {
                    GameEngine.itemCountA = posX - Layout.SCREEN_WIDTH * 3 / 4;
                }
                lastSubState = grabTarget.progress;
                resetPendingState();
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
                    GameEngine.itemCountA = posX - Layout.SCREEN_WIDTH * 3 / 4;
                    drawLayer = 102;
                } else {
                    GameEngine.itemCountA = posX - Layout.SCREEN_WIDTH * 1 / 4;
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
                    GameEngine.triggerEvent(20);
                }
                if (allowStageClear)
                    inputDir = true;
                // falls through
            case 153:
                actionReady = false;
                updateMotion();
                if (event == 153 && animFrame == 4 && altFrameSet == 0) {
                    GameEngine.playSound(18, 1, false);
                }
                if (event == 153 && animFrame == 15 && altFrameSet == 0) {
                    GameEngine.playEffect(10, false);
                }
                if (resetFrameIfDone()) {
                    // A queued 177 is dropped unless the action has been unlocked, and the actor
                    // falls back to normal control.
                    if (pendingState == 177 && !GameEngine.actionUnlocked) {
                        pendingState = -1;
                    }
                    if (pendingState != -1) {
                        GameEngine.playSound(18, 1, false);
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
                if (hero.bounds != null) {
                    spawnAt(32, (posX + hero.posX) / 2, hero.bounds[1] - 57);
                }
                // the struggle counter picks the pose of both fighters
                if (fps > 26) {
                    setState(126);
                    if (hero.kind == 27) {
                        if (hero.state != 18 && hero.state != 44)
                            hero.setState(18);
                    } else if (hero.kind == 34) {
                        hero.setState(15);
                    }
                } else if (fps < 13) {
                    setState(124);
                    if (hero.kind == 27) {
                        if (hero.state != 16 && hero.state != 42)
                            hero.setState(16);
                    } else if (hero.kind == 34) {
                        hero.setState(13);
                    }
                } else {
                    setState(125);
                    if (hero.kind == 27) {
                        if (hero.state != 17 && hero.state != 43)
                            hero.setState(17);
                    } else if (hero.kind == 34) {
                        hero.setState(14);
                    }
                }
                if (checkKeyMash(65568, 40, 6, 2)) {
                    GameEngine.playSound(18, 1, false);
                    setState(90);
                    if (hero.kind == 27) {
                        // frameCount = -1 switches tryTransition off, and it then clears
                        // pendingState on every call.
                        frameCount = -1;
                        hero.health = 0;
                        hero.setState(hero.controlMode == 1 ? 33 : 7);
                    } else if (hero.kind == 34) {
                        hero.waitTimer = 15;
                        hero.setState(5);
                    }
                    fps = -1;
                    child = null;
                    break;
                }
                // The counter reaching zero or below loses the struggle.
                if (fps <= 0) {
                    setState(129);
                    if (hero.kind == 27) {
                        if (hero.state != 22 && hero.state != 48)
                            hero.setState(22);
                    } else if (hero.kind == 34) {
                        hero.setState(11);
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
                    posX = (bounds[0] + bounds[2]) / 2 + 0;
                    posY = (bounds[3] + 0);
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
                    int test = -10240;
                    if (attackRange != 0) {
                        test = attackRange;
                        attackRange = 0;
                    }
                    velY = test;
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
                if ((airTime2 >= 12 && wallTile >= 12 && wallTile != 23) || airTime2 >= 12 || ceilingTile >= 12) {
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
        // A solid ceiling tile without a matching airTime2 moves the landing down one more row.
        if ((airTime2 < 12 && ceilingTile >= 12)) {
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
                    if (airTime2 != 34 && ceilingTile != 34) {
                        actionLatched = true;
                    }
                }
                velX = 0;
            }
            // This uses the copies taken on entry: it fires only when the actor was in 27 and had
            // come from 55 before landing.
            if (state == 27 && prevState == 55) {
                applyAction(21, GameEngine.targetValue, 0, activator);
            } else if (!hard) {
                tryAttack(activator);
            }

        }
    }


    /**
     * The 12 px inset per side means only tiles whose centres lie inside the box are written.
     * Example: x from 30 to 80 covers tiles 1 and 2 (centres 36 and 60) but not 3 (centre 84).
     * Clearing writes 0, otherwise 20.
     */
    protected void fillTiles(int[] largeFrameLayout, boolean clear) {
        int startX = (largeFrameLayout[0] + 12) / 24;
        int endX = (largeFrameLayout[2] - 12) / 24;
        int startY = (largeFrameLayout[1] + 12) / 24;
        int endY = (largeFrameLayout[3] - 12) / 24;
        for (int tx = startX; tx <= endX; tx++) {
            for (int ty = startY; ty <= endY; ty++) {
                if (clear)
                    GameEngine.setTile(tx, ty, 0);
                else
                    GameEngine.setTile(tx, ty, 20);
            }
        }
    }

    /**
     * Builds a box from offsets relative to this actor's centre and tests whether the activator's
     * centre lies in it. The result is written into the shared static cameraBounds, so any earlier
     * contents are overwritten.
     */
    protected boolean sweepAgainst(Creature activator, int leftX, int topY, int rightX, int bottomY) {
        int ox = (activator.bounds[0] + activator.bounds[2]) >> 1;
        int oy = (activator.bounds[1] + activator.bounds[3]) >> 1;
        int tx = (bounds[0] + bounds[2]) >> 1;
        int ty = (bounds[1] + bounds[3]) >> 1;
        int rx1, rx2;
        // the box is mirrored when facing right
        if (facingLeft) {
            rx1 = leftX;
            rx2 = rightX;
        } else {
            // Facing right negates and swaps the offsets. Example: leftX -40 and rightX -10 become
            // 10 to 40.
            rx1 = -rightX;
            rx2 = -leftX;
        }
        cameraBounds[0] = tx + rx1;
        cameraBounds[1] = ty + topY;
        cameraBounds[2] = tx + rx2;
        cameraBounds[3] = ty + bottomY;
        return containsPoint(ox, oy, cameraBounds);
    }

    /**
     * Checks the column dist tiles beyond the chosen side, from one row above the box top down to
     * its bottom row. It fails on any tile below 19, or on a tile 8 in the column one step back
     * toward the actor.
     */
    protected boolean isClearAhead(boolean left, int dist) {
        int ac = (left ? (bounds[0] - 1) / 24 : (bounds[2] + 1) / 24) - 0 + (left ? -dist : dist);
        for (int ar = bounds[1] / 24 - 1; ar <= bounds[3] / 24; ++ar) {
            if (GameEngine.getTile(ac, ar) < 19 || GameEngine.getTile(ac + (left ? 1 : -1), ar) == 8) {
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
    protected void addScore(int score) {
        if (GameEngine.gameMode == 0) {
            if (GameEngine.activeIndex == 1)
                score *= 2;
            else if (GameEngine.activeIndex == 2)
                score *= 100;
        }
        GameEngine.flashTimer = 20;
        if (!debugMode || this != GameEngine.player) {
            hitStun += score;
            health -= score;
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
        // The anchor id depends on who drops and from which state. A companion with attacking3 set
        // measures its fall from 12 px lower.
        if (this == GameEngine.companion) {
            anchorFlag = 25;
            if (attacking3)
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
}
