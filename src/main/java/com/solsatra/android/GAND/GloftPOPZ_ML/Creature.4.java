package com.solsatra.android.GAND.GloftPOPZ_ML;

public class Creature extends Actor {

    /**
     * Resets statics shared by every creature together with Game.player and Game.spawnTarget.
     * attackTimer restarts at 1, not 0.
     */
    public static void resetGlobals() {
        dormant = false;
        attackTimer = 1;
        hero = null;
        cameraTarget = null;
        invulnTimer = 0;
        pendingValue = 0;
        Game.player = null;
        Game.spawnTarget = null;
        fps = 0;
    }

    // Moves the given creature to the end of this one's reach along its current angle and stops it.
    private void attachAtEnd(Creature other) {
        // Reach in 8.8 fixed point: 3072 is 12 << 8, so this is maxFramesPerHit * 12 pixels scaled
        // by moveTimer percent. For example, 4 * 3072 * 50 / 100 = 6144, which is 24 pixels. The
        // multiply comes before the divide so the fraction is kept.
        int length = maxFramesPerHit * 3072 * moveTimer / 100;
        // progress holds the angle with 8 fractional bits. The sin and cos products below are
        // shifted right by 8, so their values are treated as having 8 fractional bits too.
        int angle = progress >> 8;
        int offsetX = Game.cos(angle) * length >> 8;
        int offsetY = length * Game.sin(angle) >> 8;
        // Fixed and pixel positions are set together so that posX and posY stay equal to fixedX
        // and fixedY >> 8.
        other.fixedX = fixedX + offsetX;
        other.fixedY = offsetY + fixedY;
        other.posX = other.fixedX >> 8;
        other.posY = other.fixedY >> 8;
        other.accel = 0;
        other.accelY = 0;
        other.velY = 0;
        other.velX = 0;
        // The 0x10 flag is set on this creature, not on other.
        flags |= 0x10;
    }

    /**
     * loadRow must run first, because it replaces hitTimers. Columns 1 and 2 hold pixel
     * coordinates and are converted to 8.8 for the test.
     */
    private boolean loadFrameAndTest(int frameIdx) {
        loadRow(frameIdx);
        int targetX = hitTimers[1] << 8;
        int targetY = hitTimers[2] << 8;
        return reachedTarget(targetX, targetY);
    }

    /**
     * Returns -1 for no hit, or the even part of maxFramesPerHit. hitCount == 1 skips all
     * geometry. Otherwise the attacker must not be above this creature, must be within reach
     * horizontally, and must be no more than reach plus 64 pixels (16384 in 8.8) below it.
     */
    private int checkHit(Creature attacker) {
        int v;
        if (hitCount == 1) {
            // Clearing bit 0 makes odd values even, so 7 becomes 6. The mask also drops anything
            // above 16 bits.
            v = maxFramesPerHit & 65534;
        } else if (attacker.fixedY < fixedY) {
            v = -1;
        } else {
            int hitPixelsY = (maxFramesPerHit * 3072 * moveTimer) / 100;
            if (attacker.fixedX > fixedX + hitPixelsY) {
                v = -1;
            } else if (attacker.fixedX < fixedX - hitPixelsY) {
                v = -1;
            } else if (attacker.fixedY > (fixedY + hitPixelsY) + 16384) {
                v = -1;
            } else {
                // The attacker's box is narrowed to 24 pixels on one side of its x. Which side
                // depends on this creature's facingLeft, not the attacker's.
                int[] bnd = attacker.updateBounds();
                if (facingLeft) {
                    bnd[0] = (attacker.fixedX >> 8) - 24;
                    bnd[2] = attacker.fixedX >> 8;
                } else {
                    bnd[0] = attacker.fixedX >> 8;
                    bnd[2] = (attacker.fixedX >> 8) + 24;
                }
                // The swept segment uses maxHits for its length, while the early rejects above use
                // maxFramesPerHit.
                int hitPixelsX = (maxHits * 3072 * moveTimer) / 100;
                int aI = progress >> 8;
                int sx = (Game.cos(aI) * hitPixelsX) >> 8;
                int sy = (Game.sin(aI) * hitPixelsX) >> 8;
                // Orders the endpoints so bounds[0] <= bounds[2] whichever way the angle points,
                // with 4 pixels of padding on each side.
                if (sx > 0) {
                    bounds[0] = (fixedX >> 8) - 4;
                    bounds[2] = ((sx + fixedX) >> 8) + 4;
                } else {
                    bounds[0] = ((sx + fixedX) >> 8) - 4;
                    bounds[2] = (fixedX >> 8) + 4;
                }
                // This overwrites this creature's own bounds as a side effect, so later overlap
                // tests this frame see the hit segment.
                bounds[1] = fixedY >> 8;
                bounds[3] = ((sy + fixedY) - hitPixelsX) + hitPixelsY >> 8;
                if (rectsOverlap(bnd, bounds)) {
                    v = maxFramesPerHit & 65534;
                } else {
                    v = -1;
                }
            }
        }
        return v;
    }

    /**
     * Five shorts per row. rowOffset counts filled rows, and findRow scans only those.
     */
    static void initTable(int count) {
        tileData = new short[count * 5];
        rowOffset = 0;
    }

    // Copies one five-entry row of the table into hitTimers.
    private void loadRow(int row) {
        // No range check: row must be below the count passed to initTable.
        int start = row * 5;
        for (int k = 0; k < 5; k++) {
            hitTimers[k] = tileData[start + k];
        }
    }

    /**
     * groupId is a phase counter and attackRange its frame countdown. Phase 0 waits initialSpeed
     * frames and then cycles 2 -> 3 -> 1 -> 4 -> 2. Phase 2 waits in state 0, phase 3 plays the
     * animation into state 2, phase 1 waits moveTimer frames, and phase 4 plays the animation back
     * to state 0.
     */
    private void updateWithPlayer(Creature attacker) {
        if (rectsOverlap(Game.player.bounds, bounds)) {
            // Flag 256 stops the player from attaching even while overlapping.
            if (Game.player.attachment != this && (flags & 256) == 0) {
                Game.player.setAttachment(this);
                Game.updateCamera();
                if (isDirectionKey(Game.player.state)) {
                    if (Game.player.velY >= 0 && Game.player.posX > bounds[0] && Game.player.posX < bounds[2]) {
                        Game.player.land(false, attacker);
                        Game.player.setState(107);
                        // The player is centred on this creature's box.
                        Game.player.posX = (bounds[0] + bounds[2]) / 2;
                        Game.player.posY = (bounds[1] + bounds[3]) / 2;
                    } else if (Game.player.facingLeft && Game.player.posX > bounds[2] || !Game.player.facingLeft && Game.player.posX < bounds[0]) {
                        Game.player.setState(30);
                        pendingState = 107;
                        if (Game.player.facingLeft) {
                            Game.player.posX = bounds[2];
                        } else {
                            Game.player.posX = bounds[0];
                        }
                        Game.player.posY = (bounds[1] + bounds[3]) / 2;
                    }
                    // Motion is zeroed whenever the player attaches in a direction state, even if
                    // neither placement branch matched.
                    Game.player.accelY = 0;
                    Game.player.accel = 0;
                    Game.player.velX = 0;
                    Game.player.velY = 0;
                }
            } else if (Game.player.state == 0) {
                Game.player.setState(107);
            }
        } else if (Game.player.attachment == this) {
            Game.player.setAttachment(null);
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
        // Only state 0 carries the player. Any other state drops the attachment after the phase
        // update.
        if (Game.player.attachment == this && this.state != 0) {
            Game.player.setAttachment(null);
        }
    }

    /**
     * Returns the row index, not the array offset, of the first filled row whose column 0 equals
     * key. Keys <= 0 and absent keys give -1. With duplicate keys, the earliest row wins.
     */
    private static int findRow(int key) {
        int rowStart = 0;
        if (key > 0) {
            int n = rowOffset * 5;
            int i = 0;
            while (rowStart < n) {
                if (tileData[rowStart] == key) {
                    return i;
                }
                rowStart += 5;
                i++;
            }
            return -1;
        }
        return -1;
    }

    /**
     * attackRange holds the trigger type here. Types 10 to 13 first release the scroll limit they
     * own, then set it again only while still in view. This order lets a trigger that leaves the
     * view free its edge.
     */
    private void updateTriggers() {
        if (attackRange == 10 && bounds[0] == Game.scrollLimitLeft) {
            Game.scrollLimitLeft = 0;
        }
        if (attackRange == 11 && bounds[2] == Game.scrollLimitRight) {
            Game.scrollLimitRight = 0;
        }
        if (attackRange == 12 && bounds[1] == Game.scrollLimitTop) {
            Game.scrollLimitTop = 0;
        }
        if (attackRange == 13 && bounds[3] == Game.scrollLimitBottom) {
            Game.scrollLimitBottom = 0;
        }
        if (rectsOverlap(bounds, Game.viewRect)) {
            Actor p = Game.player;
            // Type 1 additionally needs the player inside frameBoxes.
            if (attackRange != 1 || rectsOverlap(p.bounds, frameBoxes)) {
                switch (attackRange) {
                    case 0:
                    case 2:
                        if (rectsOverlap(p.bounds, bounds)) {
                            Game.attachTo(this);
                        } else if (Game.target != null && !rectsOverlap(p.bounds, Game.target.bounds)) {
                            Game.releaseTarget();
                        }
                        if (rectsOverlap(p.bounds, bounds) && Game.target != null && Game.getActor(Game.target.attackCount) != null) {
                            if (isBlockedSide(Game.getActor(Game.target.attackCount))) {
                                Game.releaseTarget();
                                Game.clearTarget(this);
                                break;
                            }
                        }
                        break;
                    case 1:
                        if (Game.target == null && rectsOverlap(p.bounds, frameBoxes)) {
                            Game.attachTo(this);
                        }
                        if (Game.target != null && isBlockedSide(Game.getActor(Game.target.attackCount))) {
                            Game.releaseTarget();
                            Game.clearTarget(this);
                            break;
                        }
                        break;
                    case 3:
                        if (rectsOverlap(p.bounds, bounds)) {
                            if (frameBoxes[2] - posX != 0) {
                                // The checkpoint is offset from the anchor by the frameBoxes
                                // corner relative to this position. A zero offset leaves that axis
                                // unchanged.
                                Game.checkpointX = Game.anchor.posX - (frameBoxes[2] - posX);
                            }
                            if (frameBoxes[3] - posY != 0) {
                                Game.checkpointY = Game.anchor.posY - (frameBoxes[3] - posY);
                            }
                            Game.clearTarget(this);
                            break;
                        }
                        break;
                    case 10:
                        if (rectsOverlap(bounds, Game.viewRect)) {
                            Game.scrollLimitLeft = bounds[0];
                            break;
                        }
                        break;
                    case 11:
                        if (rectsOverlap(bounds, Game.viewRect)) {
                            Game.scrollLimitRight = bounds[2];
                            break;
                        }
                        break;
                    case 12:
                        if (rectsOverlap(bounds, Game.viewRect)) {
                            Game.scrollLimitTop = bounds[1];
                            break;
                        }
                        break;
                    case 13:
                        if (rectsOverlap(bounds, Game.viewRect)) {
                            Game.scrollLimitBottom = bounds[3];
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
     * hitTimers.
     */
    private int getParam3(int a) {
        return hitTimers[3];
    }

    private void updateState2() {
        switch (this.state) {
            case 0:
                if (isDirectionKey(Game.player.state) && rectsOverlap(Game.player.bounds, bounds) && Game.player.prevState != 87 && Game.player.prevState != 52 && Game.player.prevState != 55) {
                    Game.updateCamera();
                    // attackRange is the index of a linked actor, or -1 for none. The linked actor
                    // is started only once, while its hitCount is still 0.
                    if (attackRange != -1) {
                        heldPlatform = Game.getActor(attackRange);
                        if (heldPlatform.hitCount == 0) {
                            heldPlatform.setState(this.state + 1);
                            heldPlatform.hitCount = 1;
                            heldPlatform.flags |= 16;
                        }
                    }
                    Game.player.posX = this.posX;
                    Game.player.posY = this.posY;
                    Game.player.velY = 0;
                    Game.player.velX = 0;
                    // moveTimer == 1 chooses player state 50; any other value gives 52.
                    if (moveTimer == 1) {
                        Game.player.setState(50);
                    } else {
                        Game.player.setState(52);
                    }
                }
                if (moveTimer == 1 && rectsOverlap(Game.player.bounds, bounds)) {
                    blocked = true;
                    if (attachment == null && partnerIndex != -1) {
                        attachment = Game.getActor(partnerIndex);
                    }
                    Game.partner.attachment = attachment;
                }
                if (rectsOverlap(Game.partner.bounds, bounds) && Game.partner.state == 13) {
                    if (attachment == null && partnerIndex != -1) {
                        attachment = Game.getActor(partnerIndex);
                    }
                    Game.partner.attachment = attachment;
                }
                // Once the linked actor's hitCount reaches 2, this creature moves to state 29,
                // whose finished animation sets flag 128.
                if (attackRange != -1 && Game.getActor(attackRange).hitCount >= 2) {
                    setState(29);
                    break;
                }
                break;
            case 1:
                if (isDirectionKey(Game.player.state) && rectsOverlap(Game.player.bounds, bounds)) {
                    Game.player.posX = this.posX;
                    Game.player.posY = this.posY;
                    Game.player.velY = 0;
                    Game.player.velX = 0;
                    Game.player.pendingState = 127;
                    if (moveTimer == 1) {
                        Game.player.setState(50);
                    } else {
                        Game.player.setState(52);
                    }
                    setState(32);
                    // Gives the hold countdown used in state 32.
                    waitTimer = 45;
                    Game.updateCamera();
                    if (moveTimer == 1 && rectsOverlap(Game.player.bounds, bounds)) {
                        blocked = true;
                        if (attachment == null && partnerIndex != -1) {
                            attachment = Game.getActor(partnerIndex);
                        }
                        Game.partner.attachment = attachment;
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
                // Snaps posY to the middle of its 24-pixel row: 50 becomes 48 + 12 = 60. Integer
                // division truncates toward zero, so negative values round up instead.
                this.posY = ((this.posY / 24) * 24) + 12;
                this.velY = 0;
                this.velX = 0;
                setState(26);
                if (this.state == 20) {
                    loadRow(attacking3);
                }
                if (rectsOverlap(Game.player.bounds, frameBoxes)) {
                    this.velX = 0;
                    Game.player.applyAction(4, 0, 0, this);
                    if (this.state != 20) {
                        setState(26);
                    }
                    break;
                }
                if (rectsOverlap(Game.player.bounds, bounds) && this.velX * (this.posX - Game.player.posX) <= 0) {
                }
                // velX * (posX - player.posX) <= 0 holds when this creature is still or moving
                // toward the player.
                if (isPlayerHurt() && rectsOverlap(Game.player.frameBoxes, bounds) && this.velX * (this.posX - Game.player.posX) <= 0) {
                    if (this.state == 20) {
                        // 1536 is 6 pixels per frame in 8.8. Any other state grows the speed by a
                        // quarter and reverses it: 1024 becomes 1280, then -1280.
                        this.velX = Game.player.facingLeft ? -1536 : 1536;
                    } else {
                        this.velX += this.velX >> 2;
                        this.velX = -this.velX;
                    }
                    setState(this.state + 1);
                    Game.player.setAttachment(this);
                    break;
                }
                break;
            case 26:
                if (resetFrameIfDone()) {
                    Game.player.setAttachment(null);
                    Game.clearTarget(this);
                    break;
                }
                break;
            case 28:
                if (Game.player.state == 49) {
                    Game.player.setAttachment(null);
                }
                this.flags |= 16;
                if (attackRange != -1) {
                    setAttachment(Game.getActor(attackRange));
                    if (attachment != null) {
                        // Distance is measured in 8.8 and shifted back to pixels. groupId then
                        // serves as the orbit radius, and attackRange is set to -1 so this runs
                        // only once.
                        groupId = Game.approxDistance(Math.abs(this.posX - attachment.posX) << 8, Math.abs(this.posY - attachment.posY) << 8);
                        groupId >>= 8;
                        attackRange = -1;
                    }
                }
                if (attachment != null) {
                    // Orbit around the attached actor.
                    this.posX = attachment.posX + ((Game.sin(initialSpeed) * groupId) >> 8);
                    this.posY = attachment.posY + ((Game.cos(initialSpeed) * groupId) >> 8);
                    initialSpeed += moveTimer;
                    if (isDirectionKey(Game.player.state)) {
                        if (rectsOverlap(Game.player.bounds, bounds)) {
                            if (!(this == Game.player.attachment || (flags & 256) != 0)) {
                                Game.player.setAttachment(this);
                                Game.player.setState(94);
                                Game.updateCamera();
                            }
                        } else if (this == Game.player.attachment) {
                            Game.player.setAttachment(null);
                        }
                    }
                    if (this == Game.player.attachment && Game.player.state == 94) {
                        Game.player.accelY = 0;
                        Game.player.accel = 0;
                        Game.player.velX = 0;
                        Game.player.velY = 0;
                        Game.player.posX = this.posX;
                        Game.player.posY = this.posY;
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
                if (isDirectionKey(Game.player.state) && rectsOverlap(Game.player.bounds, bounds) && Game.player.state != 112 && !(Game.player.state == 113 && Game.player.velY < 0)) {
                    Game.player.posX = this.posX;
                    Game.player.posY = this.posY;
                    Game.player.velY = 0;
                    Game.player.velX = 0;
                    Game.player.setState(112);
                    setState(31);
                    curveStartX = this.attackCount;
                    // pendingBounce always ends up as -|moveTimer|. Only the sign of moveTimer
                    // matters here, and it chooses which way the player faces.
                    if (moveTimer > 0) {
                        Actor.pendingBounce = -moveTimer;
                        Game.player.facingLeft = true;
                        return;
                    }
                    Actor.pendingBounce = moveTimer;
                    Game.player.facingLeft = false;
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
                // Leaving the box outside player state 52 forces the countdown to its last step.
                if (!rectsOverlap(Game.player.bounds, bounds) && Game.player.state != 52) {
                    waitTimer = 1;
                }
                if (waitTimer > 1 && (this.state == 50 || Game.player.state == 52 || Game.player.state == 127)) {
                    waitTimer--;
                }
                if (waitTimer == 1) {
                    // A player still held is released and moved 50 pixels down before this
                    // creature returns to state 2.
                    if (Game.player.state == 52 || Game.player.state == 127) {
                        Game.player.setState(26);
                        Game.player.posY += 50;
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

    private void interactWithPlayer(Creature interactor) {
        int oldPlayerX = Game.player.posX;
        switch (this.state) {
            case 4:
            case 5: {
                // Player state 49 always detaches the player and stops this creature.
                if (Game.player.state == 49) {
                    Game.player.setAttachment(null);
                    this.velX = 0;
                    return;
                }
                updateBounds();
                if (this.state == 4) {
                    this.velX = 0;
                } else {
                    // A moving creature with no floor ahead gets accelY opposite to its velX. Once
                    // velX reaches 0 it drops back to state 4.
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
                // Interaction needs the player within 72 pixels horizontally and not already
                // attached to this creature.
                if (Game.player.attachedTo != this && Math.abs(Game.player.posX - this.posX) < 72 && Game.player.state != 49) {
                    if ((Game.player.state == 17 || Game.player.state == 18 || Game.player.state == 19) && Game.player.velX != 0 && Game.player.isFacingTarget(this)
                            && Game.player.posY > bounds[1] - 10 && Game.player.posY < bounds[3] && !hasFloorAhead(Game.player.facingLeft)) {
                        Game.player.setState(175);
                        Game.player.posX = Game.player.facingLeft ? bounds[2] : bounds[0];
                        Game.player.posY = this.posY;
                        Game.player.setAttachment(this);
                        break;
                    }
                    // Push or pull needs the action key, the player facing this creature, the
                    // player in the lower half of its box, and the player within 24 pixels
                    // vertically.
                    if (Actor.isActionKey(Game.player.state) && Game.player.isFacingTarget(this) && Game.player.posY > (bounds[1] + bounds[3]) >> 1 && Math.abs(Game.player.posY - this.posY) < 24) {
                        guarding = true;
                        if (((Game.isHeld(8256) && !Game.player.facingLeft) || (Game.isHeld(4112) && Game.player.facingLeft)) && !hasFloorAhead(Game.player.facingLeft)) {
                            Game.player.setState(175);
                            Game.player.posX = Game.player.facingLeft ? bounds[2] : bounds[0];
                            Game.player.setAttachment(this);
                            break;
                        }
                        if (rectsOverlap(Game.player.bounds, frameBoxes)) {
                            jumpHeld = true;
                        }
                        if (!Game.wasPressed(16388) && (!Game.isHeld(8256) && Game.player.velX <= 0 || Game.player.facingLeft)
                                && (!Game.isHeld(4112) && Game.player.velX >= 0 || !Game.player.facingLeft) || this.state != 4 || !jumpHeld) {
                            if (rectsOverlap(Game.player.bounds, bounds) || Game.player.attachment == this || airTimer > 0) {
                                Game.player.velX = 0;
                                Game.player.velY = 0;
                                if (Game.player.posX - this.posX < 0) {
                                    // Pushes the player out so its box edge meets this creature's
                                    // half-width on the side the player is on.
                                    Game.player.posX = (this.posX - ((bounds[2] - bounds[0]) >> 1)) - (Game.player.bounds[2] - Game.player.posX);
                                } else if (Game.player.posX - this.posX > 0) {
                                    Game.player.posX = (this.posX + ((bounds[2] - bounds[0]) >> 1)) + (Game.player.posX - Game.player.bounds[0]);
                                }
                            }
                        } else {
                            Game.updateCamera();
                            Game.player.attachedTo = this;
                            Game.player.velX = 0;
                            // A player more than half the width plus 10 pixels away is pulled in
                            // to 10 pixels outside the facing edge.
                            if (Math.abs(Game.player.posX - this.posX) > ((bounds[2] - bounds[0]) / 2) + 10) {
                                if (Game.player.facingLeft) {
                                    Game.player.posX = bounds[2] + 10;
                                } else {
                                    Game.player.posX = bounds[0] - 10;
                                }
                            }
                            Game.player.setState(34);
                        }
                    } else if (Game.player.attachedTo == null && Game.player.posY < bounds[3] && rectsOverlap(Game.player.bounds, bounds)) {
                        airTimer = 0;
                        if (!isDirectionKey(Game.player.state) && Game.player.state != 6) {
                            if (Game.player.state == 32) {
                                Game.player.dropDown(2560);
                            } else if (Game.player.state == 36) {
                                Game.player.posX += Game.player.facingLeft ? -12 : 12;
                                Game.player.facingLeft = !Game.player.facingLeft;
                                Game.player.setState(0);
                            }
                        } else if (Game.player.velY > 0 && Game.player.posX > bounds[0] && Game.player.posX < bounds[2]) {
                            // Landing on top of this creature.
                            Game.player.posY = bounds[1] + 1;
                            Game.player.velX = 0;
                            Game.player.velY = 0;
                            Game.player.accel = 0;
                            // Player state 27 entered from 55 applies an action instead of
                            // attaching.
                            if (Game.player.state == 27 && Game.player.prevState == 55) {
                                Game.player.applyAction(21, Game.eventParam, 0, this);
                                return;
                            }
                            Game.player.attachedTo = this;
                            Game.player.setState(29);
                            tryAttack(interactor);
                            if (Game.isHeld(16388) || Game.wasPressed(16388) || (Game.player.facingLeft && (Game.isHeld(2) || Game.wasPressed(2)))
                                    || (!Game.player.facingLeft && (Game.isHeld(8) || Game.wasPressed(8)))) {
                                Game.player.setState(23);
                            }
                        } else {
                            // Side contact stops a player moving inward and places it just outside
                            // the box.
                            if (Game.player.posX <= this.posX && Game.player.velX > 0) {
                                Game.player.posX = (this.posX - ((Game.player.bounds[2] - Game.player.bounds[0]) / 2)) - ((bounds[2] - bounds[0]) / 2);
                                Game.player.accelY = 0;
                                Game.player.velX = 0;
                            } else if (Game.player.posX > this.posX && Game.player.velX < 0) {
                                Game.player.posX = (this.posX + ((Game.player.bounds[2] - Game.player.bounds[0]) / 2)) + ((bounds[2] - bounds[0]) / 2);
                                Game.player.accelY = 0;
                                Game.player.velX = 0;
                            }
                            Game.player.dropDown(2560);
                        }
                    }
                } else if (Game.player.attachedTo == this && (Game.player.state < 33 || Game.player.state > 35) && !rectsOverlap(Game.player.bounds, bounds)) {
                    Game.player.attachedTo = null;
                }
                // A player in state 15 within 12 pixels of the edge it faces, and not attached, is
                // stopped horizontally.
                if ((Game.player.posX - bounds[2] < 12 && Game.player.posX - bounds[2] > 0 && Game.player.facingLeft
                        || bounds[0] - Game.player.posX < 12 && bounds[0] - Game.player.posX > 0 && !Game.player.facingLeft) && Game.player.attachedTo == null
                        && Game.player.posY >= bounds[1] && Game.player.posY <= bounds[3] && Game.player.state == 15) {
                    Game.player.velX = 0;
                }
                // The partner actor is looked up lazily the first time and then kept.
                if (attachment == null && partnerIndex != -1) {
                    attachment = Game.getActor(partnerIndex);
                }
                break;
            }
            default:
                break;
        }
        if (Game.player.posX != oldPlayerX) {
        }
    }
}
