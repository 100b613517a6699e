package com.solsatra.android.GAND.GloftPOPZ_ML;

public class Creature extends Actor {

    
    /**
     * Draws this creature and then advances its animation. Bit 0x80 of flags blocks the handleDrag
     * call further down, and -129 is ~0x80, so "flags &= -129" clears only that bit.
     */
    public void update() {
        if (kind == 39) {
        }
        if (kind == 7 && GameEngine.freezeTimer > 0) return;
        if ((flags & 0x10) != 0 || canReach()) {
            int _xTop;
            int _xBot;
            int _yTop;
            int _yBot;
            if (GameEngine.levelTypes[GameEngine.levelIndex] != 4) {
                if (!canReach() || kind == 2 || kind == 4 || kind == 1) {
                    // Kind 72 in control mode 1 keeps whatever 0x80 bit it already had. Every
                    // other unreachable creature, and kinds 1, 2 and 4 even when reachable, gets
                    // the bit set.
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
                        // Sets both axes from maxLife, so maxLife acts as the scale here.
                        animator.scaleX =
                            animator.scaleY = maxLife;
                        flags &= -129;
                    } else {
                        flags |= 0x80;
                    }
                } else if (kind == 49) {
                    drawColumn(gameCanvas);
                } else if (kind == 16 || kind == 15 || kind == 17 || kind == 13 || kind == 27 || kind == 34 || kind == 37 || kind == 39 || kind == 38 &&
                    GameEngine.levelTypes[GameEngine.levelIndex] == 4 || kind == 41 || kind == 29 || kind == 18) {
                    animator.scaleX =
                        animator.scaleY = maxLife;
                } else if (kind == 50) {
                } else if (kind == 9) {
                    if (state == 27) {
                        // scaleY is used as an angle in degrees here. It steps down by moveTimer
                        // each frame and wraps to 360 once it reaches 0 or below.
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
                    _yTop = posY + 30;
                    if (GameEngine.effectLevel >= 10) {
                        int _yMid = maxLife * 30 / 100;
                        if (maxLife * 16 / 100 < 1) {}
                        int _curY = maxLife;
                        int _yProg = (_yTop - GameEngine.referenceY) * _curY / 100 + GameEngine.referenceY;
                    }
                }
                if ((flags & 0x80) == 0) {
                    handleDrag(GameEngine.cameraX, GameEngine.cameraY);
                }
                if (kind == 27 && flashOn) {
                    animator.drawSubFrame(gameCanvas, 62, animStep,
                        (curveStartX >> 8),
                        (curveStartY >> 8),
                        ((facingLeft) ? 1 : 0), GameEngine.cameraX, GameEngine.cameraY);
                } else if (kind == 50) {
                    // The bar is 50 pixels each side of posX/posY. After the >> 8, a cosine of 256
                    // adds the full 50 and a cosine of 128 adds 25. Y is subtracted because screen
                    // y grows downward.
                    _xTop = posX + (GameEngine.cosFixed(scaleY) * 50 >> 8);
                    _xBot = posX - (GameEngine.cosFixed(scaleY) * 50 >> 8);
                    _yTop = posY - (GameEngine.sinFixed(scaleY) * 50 >> 8);
                    _yBot = posY + (GameEngine.sinFixed(scaleY) * 50 >> 8);
                    gameCanvas.setColor(9188641);
                    // The three one-pixel-offset lines draw the bar at roughly two pixels thick.
                    gameCanvas.drawLine(_xTop - GameEngine.cameraX, _yTop - GameEngine.cameraY, _xBot - GameEngine.cameraX, _yBot - GameEngine.cameraY);
                    gameCanvas.drawLine(_xTop - GameEngine.cameraX + 1, _yTop - GameEngine.cameraY, _xBot - GameEngine.cameraX + 1, _yBot - GameEngine.cameraY);
                    gameCanvas.drawLine(_xTop - GameEngine.cameraX, _yTop - GameEngine.cameraY + 1, _xBot - GameEngine.cameraX, _yBot - GameEngine.cameraY + 1);
                }
            }
            if (kind == 0 && ((state == 118 || state == 119 || state == 120 || state == 121 || state == 122) && !crouching
                    || state == 130 || inputDir)) {
                if (inputDir) {
                    GameEngine.drawIndicator(gameCanvas, posX - GameEngine.cameraX, posY - GameEngine.cameraY - 84, 25, counterA);
                } else {
                    int _xOff = facingLeft ? -30 : 30;
                    int _wid = 25;
                    if (state == 130) {
                        _xOff = 0;
                        _wid = 15;
                    }
                    GameEngine.drawIndicator(gameCanvas, posX + _xOff - GameEngine.cameraX, posY - GameEngine.cameraY - 84, _wid, comboCount);
                }
            } else if (kind == 0 && state == 148) {
                _yTop = GameEngine.player.posX;
                _yBot = GameEngine.player.posY - 40;
                // The bar is 50 pixels at full. With waitTimer 20 and moveTimer 40 it fills 25.
                // Integer division throws if moveTimer is 0, so it must be nonzero in state 148.
                GameEngine.drawProgressBar(gameCanvas, _yTop - GameEngine.cameraX, _yBot - GameEngine.cameraY, 50, GameEngine.player.waitTimer * 50 / GameEngine.player.moveTimer, 0);
            } else if (kind == 0 && (state == 169 || state == 170)) {
                _yTop = GameEngine.player.posX;
                _yBot = GameEngine.player.posY - 92;
                // attachment.attackRange is the divisor, so it must be nonzero in states 169 and
                // 170.
                GameEngine.drawProgressBar(gameCanvas, _yTop - GameEngine.cameraX, _yBot - GameEngine.cameraY, 50, GameEngine.player.attachment.waitTimer * 50 / GameEngine.player.attachment.attackRange, 0);
            } else if (kind == 0 && state == 180) {
                _yTop = GameEngine.player.posX;
                _yBot = GameEngine.player.posY - 20;
                GameEngine.drawProgressBar(gameCanvas, _yTop - GameEngine.cameraX, _yBot - GameEngine.cameraY, 50, GameEngine.player.waitTimer * 50 / GameEngine.player.attackRange, 0);
            } else if ((kind != 37 && kind != 0) || GameEngine.partner == null || GameEngine.partner.state != 12) {
                if (kind == 13) {
                    if (state == 61 && GameEngine.partner != null) {
                        _xTop = GameEngine.altPlayer.posX;
                        _yTop = GameEngine.altPlayer.posY - 92;
                        // waitTimer rises once every 15 frames and stops at 10. With controlMode 2
                        // and waitTimer 5 the bar value is (10 + 5) * 50 / 40 = 18 of 50, and
                        // controlMode 5 with waitTimer 10 fills it.
                        if (GameEngine.frameCount % 15 == 0) waitTimer++;
                        if (waitTimer >= 10) waitTimer = 10;
                        GameEngine.drawProgressBar(gameCanvas, _xTop - GameEngine.cameraX, _yTop - GameEngine.cameraY, 50, ((GameEngine.partner.controlMode - 1) * 10 + waitTimer) * 50/40, 0);
                    }
                }
            } else {
                // The tether runs from the partner to its attachment. The widest colour band is
                // drawn first so the narrower bands overdraw it, leaving a three-tone line that
                // fades out toward the edges.
                _xTop = GameEngine.partner.posX - GameEngine.cameraX;
                _yTop = GameEngine.partner.posY + 9 - GameEngine.cameraY;
                _xBot = GameEngine.partner.attachment.posX - GameEngine.cameraX;
                _yBot = GameEngine.partner.attachment.posY - GameEngine.cameraY;
                gameCanvas.setColor(3688696);
                gameCanvas.drawLine(_xTop, _yTop, _xBot - 4, _yBot);
                gameCanvas.drawLine(_xTop, _yTop, _xBot - 5, _yBot);
                gameCanvas.drawLine(_xTop, _yTop, _xBot + 4, _yBot);
                gameCanvas.drawLine(_xTop, _yTop, _xBot + 5, _yBot);
                gameCanvas.setColor(2739681);
                gameCanvas.drawLine(_xTop, _yTop, _xBot - 2, _yBot);
                gameCanvas.drawLine(_xTop, _yTop, _xBot - 3, _yBot);
                gameCanvas.drawLine(_xTop, _yTop, _xBot + 2, _yBot);
                gameCanvas.drawLine(_xTop, _yTop, _xBot + 3, _yBot);
                gameCanvas.setColor(14811135);
                gameCanvas.drawLine(_xTop, _yTop, _xBot - 0, _yBot);
                gameCanvas.drawLine(_xTop, _yTop, _xBot - 1, _yBot);
                gameCanvas.drawLine(_xTop, _yTop, _xBot + 1, _yBot);
                // The attachment is drawn here, after the tether, so it appears on top of the
                // lines.
                GameEngine.partner.attachment.update();
            }
            if (kind == 37) {
                if (GameEngine.partner != null) {
                }
            }
        }
        // A dormant creature other than kind 7 advances its animation only once every attackTimer
        // frames. attackTimer must be nonzero, because % by 0 throws.
        if (dormant && kind != 7 && GameEngine.frameCount % attackTimer != 0) {
        } else if (GameEngine.limitedAnimation && animator != GameEngine.mainAnimator && animator != GameEngine.animators[26] && animator != GameEngine.animators[29]) {
        } else if (counter > 0) {
            // While counter is positive the animation is frozen. When it hits 0 it is pushed to
            // -1, so the frame timer stays skipped for that frame and resumes from the next one.
            counter--;
            if (counter == 0) counter--;
        } else if (kind != 65 || spawnIndex != GameEngine.activeSpawnIndex) {
            updateFrameTimer();
        }
    }

    public void updateState4() {
        int oldGX = GameEngine.player.posX;
        // Skips the whole step for a freeFly creature unless it is kind 0 without attacking3 or
        // kind 13 with attacking3.
        if ((attacking3 || kind != 0) && (!attacking3 || kind != 13) && freeFly)
            return;
        // Kind 42 never takes the isDead skip below. For every other kind, isDead skips exactly
        // one update and is cleared.
        if (kind == 42)
            isDead = false;
        if (isDead) {
            isDead = false;
            return;
        }

            // integrate fixed-point position, velocity and acceleration
            if (dormant) {
                // Folds any outside change to posX/posY into the fixed-point value and keeps the
                // 8-bit fraction. For example, fixedX 0x1280 (18.5) with posX set to 20 becomes
                // 0x1480 (20.5).
                fixedX += (posX - (fixedX >> 8)) << 8;
                fixedY += (posY - (fixedY >> 8)) << 8;
                // In slow motion each term is divided by attackTimer, truncating toward zero. velX
                // 100 with attackTimer 3 moves 33, and anything below attackTimer moves nothing.
                // attackTimer must be nonzero.
                fixedX += velX / attackTimer;
                fixedY += velY / attackTimer;
                // Position uses the old velocity before the acceleration is added. Accelerations
                // are zeroed afterwards, so anything pushing the creature must re-apply them every
                // frame.
                velX += accelY / attackTimer;
                velY += accel / attackTimer;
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
            // The anchor only integrates while it lies between 520 and 96 pixels left of the view
            // edge. It uses the same fold-in-then-integrate order as the position above.
            if (GameEngine.levelTypes[GameEngine.levelIndex] == 4 && anchorX > (GameEngine.viewEdgeFixed >> 8) - 520 && anchorX < (GameEngine.viewEdgeFixed >> 8) - 96) {
                offsetX += (anchorX - (offsetX >> 8)) << 8;
                offsetX += accelX;
                accelX += friction;
                friction = 0;
                anchorX = (offsetX >> 8);
            }
            switch (kind) {
                case 0:
                    // Cleared before the kind-0 handlers so that only this frame's handler can set
                    // it. allowStageClear then copies that result.
                    inputDir = false;
                    if (attacking3) {
                        handleEvent(this);
                    } else {
                        updateKind0(this);
                    }
                    allowStageClear = inputDir;
                    break;

                case 1:
                    updateKind1();
                    break;

                case 2:
                    updateKind2(this);
                    break;

                case 3:
                    updateKind3(this);
                    break;

                case 4:
                    updateKind4();
                    break;

                case 6:
                    updateKind6();
                    break;

                case 7:
                    updateKind7();
                    break;

                case 9:
                    updateKind9();
                    break;

                case 10:
                    updateKind10();
                    break;

                case 12:
                    updateKind12();
                    break;

                case 13:
                    if (attacking3) {
                        updateKind13Alt(this);
                        break;
                    }
                    updateKind13(this);
                    break;

                case 14:
                    updateKind14();
                    break;

                case 15:
                    updateKind15();
                    break;

                case 16:
                    updateKind16();
                    break;

                case 17:
                    updateKind17(this);
                    break;

                case 18:
                    updateKind18();
                    break;

                case 21:
                    updateKind21(this);
                    break;

                case 27:
                case 34:
                case 53:
                case 72:
                    updateKind27(this);
                    break;

                case 29:
                    updateKind29();
                    break;

                case 30:
                    updateKind30(this);
                    break;

                case 32:
                    updateKind32();
                    break;

                case 33:
                    updateKind33();
                    break;

                case 36:
                    updateKind36();
                    break;

                case 37:
                    tick();
                    break;

                case 38:
                    if (GameEngine.levelTypes[GameEngine.levelIndex] != 4)
                    {
                        updateKind38();
                        break;
                    }
                    updateKind38Alt();
                    break;

                case 39:
                    updateKind39();
                    break;

                case 41:
                    updateKind41();
                    break;

                case 42:
                    updateKind42();
                    break;

                case 44:
                    updateKind44();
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
                    updateKind51();
                    break;

                case 54:
                    updateKind54();
                    break;

                case 55:
                    updateKind55();
                    break;

                case 56:
                    updateKind56();
                    break;

                case 57:
                    updateKind57();
                    break;

                case 61:
                    updateKind61();
                    break;

                case 65:
                    updateKind65();
                    break;

                case 66:
                    updateKind66();
                    break;

                case 67:
                    updateKind67();
                    break;

                case 68:
                    updateKind68();
                    break;

                case 70:
                    updateKind70();
                    break;

                case 74:
                    updateKind74();
                    break;

                case 75:
                    updateKind75(this);
                    break;

                case 76:
                    updateKind76();
                    break;

                case 79:
                    updateKind79();
                    break;

                default:
                    break;
            }

            // Bounds are rebuilt after the kind handler, because the handler may have moved or
            // resized the creature.
            if (boundsDirty) {
                updateBounds();
            }

            // Bit 1 of flags always mirrors facingLeft after an update.
            if ((facingLeft)) flags |= 1;
            else flags &= ~1;

            if (GameEngine.player.posX != oldGX && this != GameEngine.player) {
            }
            // delayTimer never leaves an update below 0.
            if (delayTimer < 0) delayTimer = 0;
    }

    /**
     * Resolves contact between the player and this moving object: standing on top,
     * grabbing the side, or being pushed away from below.
     */
    void collideWith(Creature self) {

        // With attacking3 set, the alternate player is the one resolved against this object.
        Actor player = GameEngine.player;

        if (attacking3)
            player = GameEngine.altPlayer;
        // Player states 30/32 (or 28 for the alternate player) are side grabs. The grab is held
        // only while attached (isBlinking) and while the player is still on the facing side of
        // posX. Otherwise nothing changes this frame.
        if ((!attacking3 && (player.state == 30 || player.state == 32)) || (attacking3 && player.state == 28)) {

            if (!isBlinking)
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
            // Keeps the player one pixel below the top edge so the boxes still overlap on the next
            // check.
            player.posY = bounds[1] + 1;
            return;
        }

        updateBounds();
        player.updateBounds();
        if (!isBlinking) {

            boolean top = false;
            boolean side = false;
            boolean bottom = false;

            // This probe is the lowest 40 pixels of the player's box. Top contact needs the
            // platform's top edge to lie inside that band.
            int cdF1[] = { player.bounds[0], player.bounds[3] - 40, player.bounds[2], player.bounds[3] };
            if (Actor.Overlaps(cdF1, bounds) && (bounds[1] >= cdF1[1]) && bounds[1] <= cdF1[3])
                top = true;

            /* Side contact */
            if (!top) {
                // The side probe is 12 pixels wider on each side and 20 pixels higher than the
                // player's box. The player must be moving or holding the matching key, and the
                // platform must lie ahead of the direction faced.
                int cdF2[] = { player.bounds[0] - 12, player.bounds[1] - 20, player.bounds[2] + 12,
                        player.bounds[3] - 20 };
                if ((player.velX != 0 || (!attacking3 && Actor.isDirectionKey(player.state))
                        || (attacking3 && Actor.isFireKey(player.state)))
                        && Actor.Overlaps(cdF2, bounds) && (bounds[1] >= cdF2[1]) && bounds[1] <= cdF2[3]
                        && (!player.facingLeft && player.posX < bounds[0] || player.facingLeft && player.posX > bounds[2]))
                    side = true;
            }

            /* Bottom contact */
            if (!top && !side) {
                if (Actor.Overlaps(player.bounds, bounds))
                    bottom = true;
            }

            // Only one contact kind is applied per call, checked in the order top, side, bottom.
            if (top) {

                // Short-circuit order matters here: tryAttack runs only for an attackable player.
                // The player attaches unless that attack succeeded and left health at 0 or below.
                if (!player.isAttackable() || !player.tryAttack(self) || player.health > 0) {
                    isBlinking = true;
                    player.attachedTo = this;
                    // Only a player who is still moving vertically is switched into the landing
                    // state.
                    if (player.velY != 0) {
                        if (attacking3)
                            player.setState(19);
                        else
                            player.setState(29);
                    }
                    player.posY = bounds[1] + 1;

                    player.velX += velX; // inherit platform velocity
                    player.velY = velY;
                }

            } else if (side) {

                if (!player.isAttackable() || !player.tryAttack(self) || player.health > 0) {
                    isBlinking = true;
                    player.attachedTo = this;
                    if (attacking3)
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

                // A platform that is rising or still pushes the player out below its bottom edge,
                // keeping the player's own box offset. A falling platform only shoves the player
                // sideways, and only when it moves toward the side the player faces.
                if (velY <= 0) {
                    player.velY = 0;
                    player.posY = bounds[3] + (player.posY - player.bounds[1]) + 1;
                } else {
                    if ((!player.facingLeft) && velX > 0) {
                        player.posX = bounds[0] - (player.bounds[0] - player.posX) - 1;
                        player.accelY = 0;

                        player.velX = 0;
                    } else if ((player.facingLeft) && velX < 0) {
                        player.posX = bounds[2] + (player.posX - player.bounds[0]) + 1;
                        player.accelY = 0;

                        player.velX = 0;
                    }
                }
            }
        } else if (!Actor.Overlaps(player.bounds, bounds)) {
            isBlinking = false;
            if (player.attachedTo == this)
                player.attachedTo = null;
        } else {
            // An unattached player who overlaps is attached, and set to the landing state if
            // falling. The player is then carried: pinned to the top edge and given this object's
            // velocity.
            if (player.attachedTo == null) {
                player.attachedTo = this;
                if (player.velY > 0) {
                    if (attacking3)
                        player.setState(19);
                    else
                        player.setState(29);
                }
            }
            if (!attacking3 && player.state == 27)
                player.setState(29);
            player.posY = bounds[1] + 1;
            player.velX += velX;
            player.velY = velY;
        }
    }

    /**
     * groupId holds the signed step used by move, bounceY and orbit. Its sign is the current
     * direction.
     */
    void setSpeed(int s) {
        groupId = s;
    }

    /**
     * Moves back and forth between two limits, pausing at each end.
     */
    void move() {
        updateBounds();
        // Modes 2 and 3 run only while the player stands within the box and is not in state 32.
        // Modes 0 and 1 depend on hitCount being set from outside.
        if (controlMode == 2 || controlMode == 3) {
            if (Actor.Overlaps(GameEngine.player.bounds, frameBoxes) && GameEngine.player.posY >= bounds[1] && GameEngine.player.posY <= bounds[3]
                    && GameEngine.player.state != 32)
                hitCount = 1;
            else
                hitCount = 0;
        }

        if (hitCount != 0) {
            // Modes 0 and 2 move along x and the other modes along y. initialSpeed is the lower
            // limit and moveTimer the upper one.
            if (controlMode == 0 || controlMode == 2) {
                velX = groupId;
                // The velocity is reloaded from groupId every frame, so a stop lasts one frame
                // unless re-triggered. At a limit the object holds still for attackRange frames,
                // then reverses. With attackRange 30 it waits 30 frames.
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
        // Runs after the velocity is set, so a rider inherits this frame's velocity.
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
                    // Tiles are 24 pixels, and the three columns around the centre on its row are
                    // rewritten. posX 100 covers columns 3, 4 and 5. attackCount makes the rewrite
                    // happen only once per entry into the state.
                    for (int c = this.posX / 24 - 1; c <= this.posX / 24 + 1; c++)
                        GameEngine.setTile(c, this.posY / 24, 20);
                }
                if (hitCount != 0) {
                    attackRange++;
                    // A negative limit sets the counter below the limit, so the switch never fires
                    // and the state holds forever.
                    if (initialSpeed < 0)
                        attackRange = initialSpeed - 1;
                    // While active, the state lasts initialSpeed + 1 frames (moveTimer + 1 in
                    // state 1). Then it moves into a transition state whose animation must finish
                    // before the other state begins.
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
                    // Reverses on any frame where posY is at or beyond either limit.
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
            // the sign, so a negative step can leave scaleY between -359 and 0.
            attackRange++;
            if (attackRange > attackCount) {
                attackRange = 0;
                scaleY += groupId;
                scaleY %= 360;
            }
        }
        pushPlayer();
    }

    /**
     * Lets the player ride along this rotating bar and drops the player when the bar
     * gets too steep or the player slides past its end.
     */
    void pushPlayer() {
        // half is half the bar length. The bar runs from (cx - segX, cy + segY) to (endX, endY).
        int half = (bounds[2] - bounds[0]) / 2;
        int cx = posX;
        int cy = posY;
        int segX = (GameEngine.cosFixed(scaleY) * half) >> 8;
        int segY = (GameEngine.sinFixed(scaleY) * half) >> 8;
        int endX = cx + ((GameEngine.cosFixed(scaleY) * half) >> 8);
        int endY = cy - ((GameEngine.sinFixed(scaleY) * half) >> 8);

        boolean facing;

        // Sorts the endpoints into a box, then stretches it to at least the object's height so a
        // flat bar still has a hit area.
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
            if (Actor.Overlaps(GameEngine.player.bounds, edges) && Actor.isDirectionKey(GameEngine.player.state)) {
                // The player is caught only while falling, with the bar not near vertical, the
                // player's feet not below the box, and posY no more than 20 below the centre.
                if (isFacingSideways() && GameEngine.player.velY > 0 && GameEngine.player.bounds[3] <= edges[3] && GameEngine.player.posY <= posY + 20) {
                    GameEngine.player.attachedTo = this;
                    GameEngine.player.setState(29);
                    // initialSpeed is reused as the player's signed distance along the bar from
                    // its centre. With half 60 at angle 0, endX is cx + 60, and a player 30 to the
                    // right gives 30. A value past either end is pulled back to 4/5 of half, which
                    // is 48 here.
                    initialSpeed = (((GameEngine.player.posX - cx) * half) / (endX - cx));
                    if (initialSpeed > 0 && initialSpeed > half)
                        initialSpeed = half * 4 / 5;
                    if (initialSpeed < 0 && initialSpeed < -half)
                        initialSpeed = -half * 4 / 5;
                    GameEngine.player.posX = cx + (((initialSpeed * GameEngine.cosFixed(scaleY)) >> 8));
                    GameEngine.player.posY = cy - (((initialSpeed * GameEngine.sinFixed(scaleY)) >> 8));
                    if (GameEngine.player.tryAttack(this)) {
                        if (GameEngine.player.health <= 0) {
                        } else {
                        }
                    }
                }
            }
        } else {
            if (!isFacingSideways()) {
                facing = true;
            } else {
                if (GameEngine.player.velX != 0)
                    initialSpeed = (((GameEngine.player.posX - cx) * half) / (endX - cx));
                facing = false;
            }
            // When not in state 29 the rider slides 3 per frame downhill: toward the low end for
            // angles between 30 and 150, and the other way between 210 and 330.
            if (GameEngine.player.state != 29) {
                if (scaleY > 30 && scaleY < 150) {
                    initialSpeed -= 3;
                } else if (scaleY > 210 && scaleY < 330) {
                    initialSpeed += 3;
                }
            }
            if ((Math.abs(initialSpeed) > half))
                facing = true;

            // Moving upward, or leaving both the key states and state 29, releases the player
            // without a drop. A near-vertical bar or sliding past an end drops the player.
            if (GameEngine.player.velY < 0 || !(Actor.isMenuKey(GameEngine.player.state) || GameEngine.player.state == 29)) {
                if (GameEngine.player.attachedTo == this)
                    GameEngine.player.attachedTo = null;
            } else {
                if (facing) {
                    GameEngine.player.dropDown(0);
                    if (GameEngine.player.attachedTo == this)
                        GameEngine.player.attachedTo = null;
                } else {
                    GameEngine.player.posX = cx + ((initialSpeed * GameEngine.cosFixed(scaleY)) >> 8);
                    GameEngine.player.posY = cy - ((initialSpeed * GameEngine.sinFixed(scaleY)) >> 8);
                }
            }
        }
    }

    // false while the angle is close to vertical (90 or 270 degrees)
    boolean isFacingSideways() {
        // The limits are exclusive, so exactly 80, 100, 260 and 280 still count as sideways.
        return !((scaleY > 80 && scaleY < 100) || (scaleY > 260 && scaleY < 280));
    }
}
