package com.solsatra.android.GAND.GloftPOPZ_ML;

// Attack handling, tile and ground collision, animation frame timing and per-state actions.
// Members used here and declared in other parts of the class:
//   static boolean rectsOverlap(int[] boxA, int[] boxB)
//   protected static boolean isDirectionKey(int key)
//   protected static boolean isJumpKey(int key)
//   protected static boolean isPlayerHurt()
//   protected boolean isClimbState(int tile)
//   void setState(int state)
//   protected void dropDown(int velY)
//   public int[] updateBounds()
//   void spawnEffect()
//   public void spawnSplash()
//   public void updatePhysics(boolean flag)
public class Actor implements Updatable, Layout {
    /**
     * Set to the attacker when a grab starts in updateAttack; read by tryGrabTarget and
     * checkPickup.
     */
    public static Creature hero;
    protected static int attackPhase;
    protected static boolean actionLatched;
    protected static boolean actionReady;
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
    static int activeSprites;
    static boolean bossActive = false;
    static boolean carrying = false;
    static boolean grabPrompt = false;
    /**
     * Drift total built up in handleKeyInput; this and the fields below are shared by all actors.
     */
    static int balance = 0;
    static boolean inputDir = false;
    static boolean allowStageClear = false;
    static boolean resetDrift = false;
    /**
     * Per-frame drift step, +5 or -5.
     */
    static int maxStage = 5;
    public static int difficulty = 1;
    protected static int airTimer = 0;
    public int animFrame;
    public int altFrameSet;
    public int animTimer;
    public int[] bounds;
    public int[] frameBoxes;
    public int[] altBounds;
    public boolean airborne;
    public Animator animator;
    public Creature child;
    public int velX;
    public int velY;
    public int accelY;
    public int posX;
    public int posY;
    public boolean facingLeft;
    public int fixedX;
    public int fixedY;
    public int flags;
    public Creature attachedTo;
    protected int headTile;
    protected int belowHeadTile;
    protected int aboveFloorTile;
    protected int floorTile;
    protected int underFloorTile;
    protected int tileLeft;
    protected int tileRight;
    protected int aheadTileLeft;
    protected int aheadTileRight;
    protected int midLeftTile;
    protected int midRightTile;
    public int kind;
    public int health;
    public int waitTimer;
    public int delayTimer;
    public int variant;
    public int attackRange;
    public int attackCount;
    public int controlMode;
    protected int[] aiState;
    public int elapsedTotal;
    protected int dangerLeftTop;
    protected int dangerRightTop;
    protected int dangerLeftBottom;
    protected int dangerRightBottom;
    protected int wallTile;
    public boolean controlled;
    protected boolean canJump;
    protected boolean canAttack;
    protected boolean canBeHit;
    protected boolean canCollect;
    protected boolean isFlipped;
    boolean engaged;
    public int state = -1;
    protected int counter = 0;
    protected int pathX = 0;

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
            if (engine.getTile(dx, y) < 19) {
                continue;
            }
            return false;
        }
        return true;
    }

    // Only the horizontal extents are compared.
    boolean intersects(int[] box1, int[] box2) {
        // Missing boxes never intersect, and an array too short for the indices lands in the catch
        // and returns false.
        if (box1 == null || box2 == null) {
            return false;
        }
        try {
            if (kind == 29) {
                // Boxes that only touch, with one's left edge equal to the other's right edge,
                // count as overlapping.
                if (box1[0] > box2[2]) {
                    return false;
                }
                if (box1[2] < box2[0]) {
                    return false;
                }
            } else {
                if (box1[0] > box2[2]) {
                    return false;
                }
                if (box1[2] < box2[0]) {
                    return false;
                }
            }
        } catch (final Exception e) {
            return false;
        }
        return true;
    }

    protected boolean updateAttack(int damageAmount, Creature attacker) {
        if (isPlayerHurt() || kind == 38 || (kind == 34 && state == 34)) {
            if (health > 0 || delayTimer > 0) {
                // A player frame box with equal left and right edges has no width and never counts
                // as a hit.
                if (engine.player.frameBoxes[0] == engine.player.frameBoxes[2]) {
                    return false;
                }
                if (rectsOverlap(bounds, engine.player.frameBoxes)) {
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
                                && engine.player.state != 179
                                && engine.getTile(
                                                posX / 24 + (facingLeft ? -2 : 2),
                                                posY / 24 + 1)
                                        < 12) {
                            if (controlMode == 1) {}
                            setState(75);
                            engine.player.setState(190);
                        } else if (state != 56 && state != 57) {
                            if (state != 33 && state != 7) {
                                if (state != 25 && state != 51 || animFrame >= 6) {
                                    // With controlMode 1, if the player faces the same way, the
                                    // hit is refunded and counted in attackCount instead.
                                    if (controlMode == 1
                                            && engine.player.facingLeft == facingLeft
                                            && (state != 51 || animFrame < 6)) {
                                        health += damageAmount;
                                        setState(54);
                                        attackCount++;
                                        engine.player.setState(98);
                                        engine.playSound(35);
                                    } else if (health <= 0
                                            && engine.player.state != 177
                                            && Math.abs(posY - engine.player.posY) <= 5) {
                                        health += damageAmount;
                                        setState(17);
                                        updateBounds();
                                        engine.player.setState(125);
                                        engine.player.updateBounds();
                                        hero = attacker;
                                        if (engine.player.facingLeft) {
                                            // Puts the player's box flush against this actor's
                                            // box: with actor right edge 200, player posX 150 and
                                            // left edge 140, posX becomes 210 and the left edge
                                            // lands on 200.
                                            engine.player.posX =
                                                    bounds[2] + (engine.player.posX - engine.player.bounds[0]);
                                        } else {
                                            engine.player.posX =
                                                    bounds[0] - (engine.player.bounds[2] - engine.player.posX);
                                        }
                                        grabTimer = 20;
                                        engine.playSound(19);
                                    } else {
                                        if (state == 25 || state == 51) {
                                            // Hits taken during states 25 and 51 set pathX, and
                                            // pathX must fall to 0 or below before the controlMode
                                            // 1 refund further down can happen.
                                            pathX = 36;
                                        }
                                        setState(controlMode == 1 ? 33 : 7);
                                        engine.playTrack(24, 1, false);
                                    }
                                } else {
                                    health += damageAmount;
                                }
                            } else if (pathX <= 0 && controlMode == 1) {
                                health += damageAmount;
                                setState(54);
                                attackCount++;
                                engine.player.setState(98);
                                engine.playSound(35);
                            } else if (health <= 0
                                    && engine.player.state != 177
                                    && Math.abs(posY - engine.player.posY) <= 5) {
                                health += damageAmount;
                                setState(17);
                                updateBounds();
                                engine.player.setState(125);
                                engine.player.updateBounds();
                                hero = attacker;
                                if (engine.player.facingLeft) {
                                    engine.player.posX =
                                            bounds[2] + (engine.player.posX - engine.player.bounds[0]);
                                } else {
                                    engine.player.posX =
                                            bounds[0] - (engine.player.bounds[2] - engine.player.posX);
                                }
                                grabTimer = 20;
                                engine.playSound(19);
                            } else {
                                animFrame = 0;
                                altFrameSet = 0;
                                animTimer = 0;
                                engine.playTrack(24, 1, false);
                            }
                        } else if (health <= 0
                                && engine.player.state != 177
                                && Math.abs(posY - engine.player.posY) <= 5) {
                            health += damageAmount;
                            setState(17);
                            updateBounds();
                            engine.player.setState(125);
                            engine.player.updateBounds();
                            hero = attacker;
                            if (engine.player.facingLeft) {
                                engine.player.posX =
                                        bounds[2] + (engine.player.posX - engine.player.bounds[0]);
                            } else {
                                engine.player.posX =
                                        bounds[0] - (engine.player.bounds[2] - engine.player.posX);
                            }
                            grabTimer = 20;
                            engine.playSound(19);
                        } else {
                            setState(controlMode == 1 ? 33 : 7);
                            engine.playTrack(24, 1, false);
                        }
                    } else if (kind == 34) {
                        if (state == 9) {
                            if (controlMode == 1) {
                                setState(5);
                                engine.playTrack(24, 1, false);
                                aiState[4] = 1;
                            } else {
                                health += damageAmount;
                                engine.player.setState(125);
                                setState(14);
                                grabTimer = 20;
                                engine.playSound(19);
                            }
                        } else if (state == 10) {
                            setState(5);
                            engine.playTrack(24, 1, false);
                            aiState[4] = 1;
                        } else if (state != 18 && state != 0 && state != 2 && state != 30 && state != 20 && state != 19 && state != 35) {
                            if (state == 34) {
                                engine.playTrack(24, 1, false);
                            } else {
                                health += damageAmount;
                            }
                        } else {
                            attackRange = 100;
                            elapsedTotal = 100;
                            setState(5);
                            engine.playTrack(24, 1, false);
                            waitTimer = 15;
                            aiState[4] = 1;
                        }
                        if (health <= 0) {
                            // A kind-34 kill also clears engine.ammo.
                            engine.ammo = 0;
                            if (shouldRetreat()) {
                                spawnEffect();
                            }
                        }
                    } else if (kind == 53) {
                        // Kind 53 refunds one random hit, only once, because attackCount is set to
                        // 1.
                        if (engine.randomRange(0, 4) <= 0
                                && state != 9
                                && attackCount == 0) {
                            health += damageAmount;
                            setState(18);
                            attackCount = 1;
                        } else {
                            if (health > 0) {
                                setState(11);
                            } else if (health <= 0
                                    && engine.player.state != 179
                                    && engine.getTile(
                                                    posX / 24 + (facingLeft ? -2 : 2), posY / 24 + 1)
                                            < 12) {
                                setState(26);
                                posX =
                                        engine.player.posX
                                                + (engine.player.facingLeft ? -55 : 55);
                                engine.player.setState(190);
                            } else if (engine.blinkCounter % 2 != 0
                                    && engine.getTile(
                                                    posX / 24 + (facingLeft ? 4 : -4), posY / 24 + 1)
                                            >= 12) {
                                setState(27);
                                posX = engine.player.posX;
                                posY = engine.player.posY;
                                engine.player.setState(191);
                            } else {
                                setState(12);
                            }
                            engine.playTrack(23, 1, false);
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
                            engine.incrementCounter(0);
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
        int action = engine.randomRange(160, 163);
        // The new pick is never the same as the previous one.
        while (action == lastRandomAction) {
            action = engine.randomRange(160, 163);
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
        if (engine.getTile(posX / 24, bounds[1] / 24) >= 10) {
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
                && ((facingLeft && aheadTileLeft < 12 && !canJump)
                        || (!facingLeft && aheadTileRight < 12 && !canAttack))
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
                || hero == null || (hero.kind != 27 && hero.kind != 53)
                || hero.health <= 0) {
            return;
        }
        updateBounds();
        int centerX = (bounds[0] + bounds[2]) / 2;
        int bottomAlt = bounds[3];
        hero.updatePlayerDistance();
        if (hero.posX < centerX + 32 && hero.posX > centerX - 32 && bottomAlt > hero.posY - 55) {
            // The carry only starts while falling, and then places this actor 20 pixels above the
            // hero with no horizontal speed.
            if (velY > 0 && isDirectionKey(engine.player.state)
                    && !isJumpKey(engine.player.state)) {
                accelY = 0;
                velX = 0;
                posX = hero.posX;
                posY = hero.posY - 20;
                carrying = true;
            }
        }
    }

    protected void checkPickup() {
        grabPrompt = false;
        if (state == 155 || state == 156 || state == 174 || hero == null
                || (hero.kind != 27 && hero.kind != 53)
                || hero.health <= 0) {
            return;
        }
        hero.updatePlayerDistance();
        // The prompt also needs actionReady, which handleKeyInput sets and updateSpeed clears when
        // there is no support.
        if (hero.distance < 45 && hero.isPlayerAheadOfMe()
                && !hero.isPlayerAheadOfFacing()
                && engine.hasEnabledFlag(65568) && actionReady) {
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
        if (engine.hasActiveFlag(4112)) {
            velX = -768;
            setState(158);
            facingLeft = true;
            // Each fresh press draws a drift of +5 or -5 that builds up every frame the key stays
            // held; 50 held frames reach the limit.
            if (resetDrift) {
                maxStage = engine.randomRange(0, 2) > 0 ? 5 : -5;
                resetDrift = false;
            }
            balance += maxStage;
        } else if (engine.hasActiveFlag(8256)) {
            velX = 768;
            setState(158);
            facingLeft = false;
            if (resetDrift) {
                maxStage = engine.randomRange(0, 2) > 0 ? 5 : -5;
                resetDrift = false;
            }
            balance += maxStage;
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
            engine.player.velX = 0;
            engine.player.velY = 0;
            // Past the limit the player loses all speed and drops one tile into state 26.
            engine.player.posY += 24;
            engine.player.setState(26);
        }
        return true;
    }

    protected boolean isOnSlope() {
        return (floorTile >= 12 && floorTile <= 17)
                || (floorTile >= 28 && floorTile <= 33);
    }

    protected boolean isOnSpecialTile() {
        return engine.getTile(posX / 24, posY / 24) == 2;
    }

    protected int computeTileOffset() {
        // Keeps the floor tile from before this call, for the slope-change check below.
        wallTile = floorTile;
        boolean prevSlope = this == engine.player ? isOnSlope() : false;
        updateBounds();
        int adjust = snapToGround();
        updateBounds();
        int edgeY = bounds[1];
        int edgeBottom = bounds[3] + 1;
        controlled = false;
        canCollect = velY != 0 || velX != 0;
        int tileX = posX / 24;
        headTile = engine.getTile(tileX, edgeY / 24);
        belowHeadTile = engine.getTile(tileX, edgeY / 24 + 1);
        floorTile = engine.getTile(tileX, edgeBottom / 24);
        aboveFloorTile = engine.getTile(tileX, edgeBottom / 24 - 1);
        underFloorTile = engine.getTile(tileX, edgeBottom / 24 + 1);
        aheadTileLeft = engine.getTile(tileX - 1, edgeBottom / 24);
        aheadTileRight = engine.getTile(tileX + 1, edgeBottom / 24);
        midLeftTile = engine.getTile(bounds[0] / 24, (bounds[1] + bounds[3]) / 2 / 24);
        midRightTile = engine.getTile(bounds[2] / 24, (bounds[1] + bounds[3]) / 2 / 24);
        dangerLeftTop = engine.getTile(bounds[0] / 24, bounds[1] / 24);
        dangerRightTop = engine.getTile(bounds[2] / 24, bounds[1] / 24);
        dangerLeftBottom = engine.getTile(bounds[0] / 24, bounds[3] / 24);
        dangerRightBottom = engine.getTile(bounds[2] / 24, bounds[3] / 24);
        // Only the player gets this: if it stood on a slope and the floor tile changed, it is
        // snapped to a tile row and every probe runs again from there.
        if (this == engine.player && prevSlope && floorTile != wallTile) {
            snapToTileRow();
            adjust = computeTileOffset();
        } else {
            // Kind 13 also fills the shared statics with tiles four rows deep on each side, so the
            // values belong to whichever kind-13 actor ran last.
            if (kind == 13) {
                leftBelowOne = engine.getTile(tileX - 1, edgeBottom / 24 + 1);
                rightBelowOne = engine.getTile(tileX + 1, edgeBottom / 24 + 1);
                leftBelowTwo = engine.getTile(tileX - 1, edgeBottom / 24 + 2);
                rightBelowTwo = engine.getTile(tileX + 1, edgeBottom / 24 + 2);
                leftBelowThree = engine.getTile(tileX - 1, edgeBottom / 24 + 3);
                rightBelowThree = engine.getTile(tileX + 1, edgeBottom / 24 + 3);
                leftBelowFour = engine.getTile(tileX - 1, edgeBottom / 24 + 4);
                rightBelowFour = engine.getTile(tileX + 1, edgeBottom / 24 + 4);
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
        if (engine.getTile(posX / 24, edgeBottom / 24) >= 10) {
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
                && ((facingLeft && aheadTileLeft < 12 && !canJump)
                        || (!facingLeft && aheadTileRight < 12 && !canAttack))) {
            return true;
        }
        return false;
    }

    protected boolean isBlockedSide() {
        // Movement direction wins; facing decides only when velX is 0.
        if (velX < 0) {
            return canJump;
        }
        if (velX > 0) {
            return canAttack;
        }
        if (facingLeft) {
            return canJump;
        }
        return canAttack;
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
        // pushed out of a solid tile.
        if (kind == 0 && isDirectionKey(state)) {
            if (velY <= 0
                    && (engine.getTile(posX / 24, bounds[1] / 24) >= 12
                            || engine.getTile(posX / 24, (bounds[1] - 12) / 24) >= 12)) {
                alignToFloor();
                result = 99;
            }
            int leftBottomTile =
                    engine.getTile(bounds[0] / 24, bounds[3] / 24);
            int rightBottomTile =
                    engine.getTile(bounds[2] / 24, bounds[3] / 24);
            int leftTopTile = engine.getTile(bounds[0] / 24, bounds[1] / 24);
            int rightTopTile = engine.getTile(bounds[2] / 24, bounds[1] / 24);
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
        // the tile at the top edge is below 12.
        int dy = posY - bounds[1];
        while (engine.getTile(posX / 24, (posY - dy) / 24) < 12) {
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
            if (variant == 1) {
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
        if (engine.gameMode == 2) {
            return kind == 34;
        } else {
            // Outside game mode 2: with targetValue 100 and one active sprite, this is health + 25
            // <= 75, so health at most 50.
            return activeSprites < 3
                    && engine.player.health
                                    + activeSprites
                                            * engine.targetValue
                                            / 4
                            <= engine.targetValue * 3 / 4;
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
                if (engine.approxDistance(
                                posX - engine.player.posX, posY - engine.player.posY)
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
                if (engine.approxDistance(
                                posX - engine.player.posX, posY - engine.player.posY)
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
        if (engine.levelTypes[engine.levelIndex] == 4) {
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
}
