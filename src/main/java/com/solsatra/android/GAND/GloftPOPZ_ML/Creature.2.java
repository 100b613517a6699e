package com.solsatra.android.GAND.GloftPOPZ_ML;

public class Creature extends Actor
{
    // Static fields
    public static Creature[] activeActors;

    private void attachToTarget()
    {
        // A null result means there are no bounds this tick, and nothing is done.
        int[] boundsA = updateBounds();
        if (boundsA == null)
        {
            return;
        }
        Actor targetActor;

        // partnerIndex -1 means no partner. Otherwise the partner is looked up once and kept in
        // attachment.
        if (attachment == null && partnerIndex != -1)
        {
            attachment = Engine.findActor(partnerIndex);
        }
        // The actor removes itself once its partner of kind 33 has left state 0, or its partner of
        // kind 0x38 has been hit.
        if (attachment != null && attachment.kind == 33
                && attachment.state != 0)
        {
            Engine.removeActor(this);
            return;
        }
        if (attachment != null && attachment.kind == 0x38 && attachment.hitCount != 0)
        {
            Engine.removeActor(this);
            return;
        }
        if (!attacking3)
        {
            targetActor = Engine.player;
        }
        else
        {
            targetActor = Engine.partner;
        }
        // An attachment takes precedence over the player or partner as the target.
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
                // In these player states the actor rides 30 px further in the direction the player
                // faces.
                if (attachment == Engine.player && (Engine.player.state == 0x44
                   || Engine.player.state == 0x76 || Engine.player.state == 0x77
                   || Engine.player.state == 0x78 || Engine.player.state == 0x79
                   || Engine.player.state == 0x7a))
                {
                    int k = 30;
                    if (Engine.player.facingLeft)
                    {
                        k = -30;
                    }
                    posX = k + posX;
                }
                if (attachment.child != null)
                {
                    attachment.releaseMover();
                }
            }
            // attackRange 1 records that the target has been reached. From then on, losing overlap
            // removes the actor, unless controlMode is 2.
            attackRange = 1;
            flags = flags & -129;
            // controlMode 1 copies the computed bounds once, then drops to 0 so the copy is not
            // repeated.
            if (controlMode == 1)
            {
                bounds[0] = boundsA[0];
                bounds[1] = boundsA[1];
                bounds[2] = boundsA[2];
                bounds[3] = boundsA[3];
                controlMode = 0;
            }
        }
        // Uses boundsA from the start of the tick, not the position set above.
        if (attackRange == 1 && !rectsOverlap(targetActor.bounds, boundsA)
             && controlMode != 2)
        {
            setAttachment(null);
            Engine.removeActor(this);
        }
    }

    private void serialize()
    {
        // In section type 4 nothing is saved once anchorX falls behind the scroll position.
        // Elsewhere a save needs overlap with the player. scrollPos carries 8 fractional bits,
        // hence the >> 8.
        if (Engine.sectionTypes[Engine.currentSection] == 4 ? anchorX < Engine.scrollPos >> 8
            : !rectsOverlap(bounds, Engine.player.bounds))
        {
            return;
        }
        // Record layout: shorts at offsets 0 to 14, then two bytes at 16 and 17. Values outside
        // the short or byte range wrap when cast. progress[2] is stored in thousands, so 12345 is
        // saved as 12.
        Engine.writeShort(saveBuffer, 0, (short)animIndex);
        Engine.writeShort(saveBuffer, 2, (short)posX);
        Engine.writeShort(saveBuffer, 4, (short)posY);
        Engine.writeShort(saveBuffer, 6, (short)anchorX);
        Engine.writeShort(saveBuffer, 8, (short)(Engine.player.facingLeft ? 1 : 0));
        Engine.writeShort(saveBuffer, 10, (short)Engine.progress[0]);
        Engine.writeShort(saveBuffer, 12, (short)Engine.progress[3]);
        Engine.writeShort(saveBuffer, 14, (short)(Engine.progress[2] / 1000));
        Engine.writeByte(saveBuffer, 16, (byte)Engine.collectedCount);
        Engine.writeByte(saveBuffer, 17, (byte)Engine.collectedMask);
        // The saving actor is removed before the others are restored, so it is never restored
        // itself.
        Engine.removeActor(this);
        // A startY of -98 marks an actor that is not restored. Every other actor is reset using
        // its startY.
        for (int l = 0; l < Engine.actorCount; l++)
        {
            if (Engine.actors[l] != null
                && Engine.actors[l].startY != -98)
            {
                Engine.restoreActor(Engine.actors[l], Engine.actors[l].startY);
            }
        }

        for (int index = 0; index < Engine.objectCount; index++)
        {
            if (Engine.objectStates[index] == -99)
            {
                // objectData holds 14 ints per object. Objects whose state is -99 get -99 in the
                // first slot of their record.
                Engine.objectData[index * 14] = -99;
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
            if (Engine.player.state == 0x44
                 || Engine.player.state == 0x76 || Engine.player.state == 0x77
                 || Engine.player.state == 0x78 || Engine.player.state == 0x79
                 || Engine.player.state == 0x7a)
            {
                if (rectsOverlap(Engine.player.bounds, frameBoxes))
                {
                    if (jumpQueued)
                    {
                        if (aimX == 0 && aimY == 0)
                        {
                            Engine.player.setState(21);
                            // Knock-back used when no aim point is set; (0, 0) means unset.
                            Engine.player.velX = facingLeft ? 0x800 : -2048;
                            return;
                        }
                        int i = aimX - Engine.player.posX;
                        if (facingLeft)
                        {
                        }
                        // Speed needed to reach the aim point in 14 ticks, in 8-bit fixed point.
                        // For example, a gap of 140 px gives 2560, which is 10 px per tick.
                        Engine.player.velX = ((i - 0) * 256) / 14;
                        Engine.player.velY = ((aimY - Engine.player.posY - 0) * 256) / 14;
                        Engine.player.alpha = aimTime;
                        Engine.player.elapsedTotal = aimTime;
                        if (Engine.player.elapsedTotal < Engine.player.maxLife)
                        {
                            Engine.player.setState(70);
                            return;
                        } else
                        {
                            Engine.player.setState(69);
                            return;
                        }
                    }
                    Engine.player.velX = 0;
                    Engine.player.velY = 0;
                    Engine.player.setState(180);
                    Engine.player.waitTimer = 0;
                    Engine.player.attackRange = 30;
                }
            }
            break;
        }
    }

    private void updateMovement()
    {
        Actor targetActor;
        if (!attacking3)
        {
            targetActor = Engine.player;
        } else
        {
            targetActor = Engine.partner;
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
                // initialSpeed and moveTimer hold the offset from the camera here, not a speed or
                // a timer, so the sprite keeps its screen position while the camera scrolls.
                initialSpeed = posX - Engine.cameraX;
                moveTimer = posY - Engine.cameraY;
                Engine.playSound(29, 1, false);
            }
            break;

        case 1:
            if (collidesWith(Engine.player))
            {
                accelX = Engine.scrollSpeed;
                velX = ((Engine.player.posX - posX) / 4) << 8;
                velY = ((Engine.player.posY - posY) / 4) << 8;
                setState(2);
                Engine.playSound(29, 1, false);
            }
            break;

        case 2:
            if (resetFrameIfDone())
            {
                velX = 0;
                velY = 0;
                posX = Engine.player.posX;
                posY = Engine.player.posY;
                anchorX = Engine.player.anchorX + 1;
                setState(3);
                // notifyEvent runs before the cap, and energy never ends above 100.
                Engine.energy = Engine.energy + 12;
                Engine.notifyEvent(3);
                if (Engine.energy > 100)
                {
                    Engine.energy = 100;
                }
                Engine.energyTimer = 0;
                Engine.energyIcon.posX = 21;
                Engine.energyIcon.posY = 71;
            }
            break;

        case 3:
            if (resetFrameIfDone())
            {
                Engine.removeActor(this);
            }
            break;

        case 4:
            // fly towards the energy gauge on screen
            int i = 80 - initialSpeed;
            // The target (80, 32) is a screen offset from the camera and matches the position held
            // in state 5. k is the Manhattan distance to it.
            int j = 32 - moveTimer;
            int k = Math.abs(i) + Math.abs(j);
            if (k < 20)
            {
                setState(5);
            } else
            {
                int l = initialSpeed;
                // Steps 20 px per tick toward the gauge, split between the axes by their share of
                // k; 5120 is 20 px in 8-bit fixed point. For example, i=60, j=-20 and k=80 give
                // steps of +15 and -5. k is at least 20 here, so the division is safe.
                initialSpeed = l + (((i * 5120) / k) >> 8);
                moveTimer = moveTimer + (((j * 5120) / k) >> 8);
            }
            posX = initialSpeed + Engine.cameraX;
            posY = moveTimer + Engine.cameraY;
            break;

        case 5:
            posX = Engine.cameraX + 80;
            posY = Engine.cameraY + 32;
            if (resetFrameIfDone())
            {
                Engine.notifyEvent(3);
                Engine.removeActor(this);
            }
            break;
        }
    }

    private void updateHitZone()
    {
        Actor targetActor;
        if (!attacking3)
        {
            targetActor = Engine.player;
        } else
        {
            targetActor = Engine.partner;
        }
        switch (attackRange)
        {
        case 2:
        default:
            break;

        case 0:
            if (rectsOverlap(targetActor.bounds, bounds)
                 && (targetActor != Engine.player
                 || (Engine.player.state != 0x40
                 && Engine.player.state != 0x41 && Engine.player.state != 0x42)))
            {
                // Camera x follows this zone, held initialSpeed px behind posX, except while the
                // player is in states 0x40 to 0x42.
                Engine.cameraTargetX = posX - initialSpeed;
                return;
            }
            break;

        case 1:
            // The camera locks only when the zone extends past the view on both sides.
            if (rectsOverlap(Engine.viewBounds, bounds)
                 && bounds[0] < Engine.viewBounds[0]
                 && bounds[2] > Engine.viewBounds[2])
            {
                Engine.cameraLocked = true;
                Engine.lockMinX = bounds[0];
                Engine.lockMaxX = bounds[2];
                boundsEnabled = true;
                minX = bounds[0];
                maxX = bounds[2];
                return;
            }
            break;

        case 3:
            if (rectsOverlap(targetActor.bounds, bounds))
            {
                Engine.cameraTargetY = posY - initialSpeed;
                return;
            }
            break;

        case 4:
            if (rectsOverlap(targetActor.bounds, bounds))
            {
                Engine.cameraTargetX = targetActor.posX - initialSpeed;
                return;
            }
            break;

        case 5:
            if (rectsOverlap(targetActor.bounds, bounds))
            {
                Engine.cameraTargetY = targetActor.posY - initialSpeed;
                return;
            }
            break;

        case 6:
        case 7:
            if (attacking3)
            {
                if (rectsOverlap(targetActor.bounds, bounds))
                {
                    attackRange = 7;
                    Engine.cameraLocked = true;
                    Engine.lockMinX = bounds[0];
                    Engine.lockMaxX = bounds[2];
                    Engine.lockMinY = bounds[1];
                    Engine.lockMaxY = bounds[3];
                    // The locked area is kept at least one screen high.
                    if (Engine.lockMaxY - Engine.lockMinY < Layout.screenHeight)
                    {
                        Engine.lockMaxY = Engine.lockMinY + Layout.screenHeight;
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
                Engine.cameraLocked = false;
                boundsEnabled = false;
                Engine.lockMinX = Engine.lockMaxX = Engine.lockMinY = Engine.lockMaxY = 0;
                attackRange = -1;
                return;
            }
            break;
        }
    }

    private void updateInteraction()
    {
        switch (state)
        {
        default:
            break;

        case 0:
            if (isMenuKey(Engine.player.state) && rectsOverlap(Engine.player.bounds, bounds))
            {
                pauseHeld = true;
                if (Engine.isKeyPressed(65568))
                {
                    setState(1);
                    Engine.player.setState(0x7b);
                }
            }
            break;

        case 1:
            if (resetFrameIfDone())
            {
                if (attachment == null && partnerIndex != -1)
                {
                    attachment = Engine.findActor(partnerIndex);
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
                // Java masks the shift count to 5 bits, so controlMode is taken mod 32. The save
                // slot writes the mask as a byte, so only bits 0 to 7 survive saving.
                Engine.collectedMask = Engine.collectedMask | 1 << controlMode;
                Engine.collectedCount = Engine.collectedCount + 1;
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
                int i = waitTimer;
                waitTimer = i - 1;
                if (waitTimer < 1)
                {
                    waitTimer = 1;
                }
                // Splits the remaining distance to the centre of the player's bounds over
                // waitTimer ticks. waitTimer never drops below 1, so the division is safe. For
                // example, a gap of 60 px with waitTimer 3 gives 5120, which is 20 px per tick.
                velX = ((((Engine.player.bounds[0] + Engine.player.bounds[2]) / 2 - posX) / waitTimer) << 8);
                velY = ((((Engine.player.bounds[1] + Engine.player.bounds[3]) / 2 - posY) / waitTimer) << 8);
                // On overlap, or on the last tick, the sprite snaps to the centre of the player's
                // bounds instead of relying on the last step.
                if (rectsOverlap(Engine.player.bounds, bounds) || waitTimer == 1)
                {
                    velX = velY = 0;
                    posX = (Engine.player.bounds[0] + Engine.player.bounds[2]) / 2;
                    posY = (Engine.player.bounds[1] + Engine.player.bounds[3]) / 2;
                    drawLayer = 200;
                    setState(3);
                    Engine.playJingle(27);
                    return;
                }
            }
            break;

        case 3:
            if (resetFrameIfDone())
            {
                drawLayer = 3;
                Engine.endSequence();
                Engine.setGameState(17);
                Engine.removeActor(this);
                Engine.cutsceneActor.setState(Engine.cutsceneState + 0);
                if (Engine.player.state == 0x43)
                {
                    Engine.player.attackRange = 1;
                    return;
                }
            }
            break;
        }
    }

    private void tick()
    {
        // Pause is checked first and returns at once, so nothing else updates on the tick that
        // pauses.
        if (Engine.pauseEnabled && Engine.isKeyPressed(1024))
        {
            Engine.setGameState(15);
            return;
        }
        // deathCount is the fire cooldown: it counts up every tick and is reset when a shot fires.
        // Manual fire needs more than 3 ticks, auto fire more than 13.
        deathCount++;
        if (boundsEnabled)
        {
            // A limit of 0 or less means no limit on that side. For the same reason, an edge at
            // exactly 0 cannot be enforced.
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
        // While health is at or below 0, the state is forced to 7 every tick. When that animation
        // ends, state 7 moves the game to state 12.
        if (health <= 0)
        {
            hitStun = 0;
            health = 0;
            setState(7);
        }
        if (Engine.phase == 10)
        {
            accelX = Engine.scrollSpeed * 2;
            anchorX = (Engine.scrollPos >> 8) + -240;
        }
        if (Engine.phase > 10)
        {
            accelX = Engine.scrollSpeed * 2;
        } else
        {
            accelX = 0;
            anchorX = (Engine.scrollPos >> 8) + -160;
        }
        // currentMusic is checked so track 7 is started or stopped once, not every tick.
        if (Engine.alertTimer > 0 && Engine.currentMusic != 7)
        {
            Engine.playMusic(7);
        } else
        if (Engine.alertTimer == 0 && Engine.currentMusic == 7)
        {
            Engine.stopMusic();
        }
        switch (state)
        {
        default:
            break;

        case 3:
        case 6:
            velX = velY = 0;
            if (Engine.isKeyHeld(8256))
            {
                velX = 2304;
            } else
            if (Engine.isKeyHeld(4112))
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
            // These are turn animations. The final facing is applied only after the animation
            // finishes.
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
            if (Engine.isKeyHeld(8256))
            {
                setState(2);
                velX = 2304;
                facingLeft = false;
            } else
            if (Engine.isKeyHeld(4112))
            {
                setState(1);
                velX = -2304;
                facingLeft = false;
            }
            break;

        case 1:
            if (Engine.isKeyReleased(4112) || Engine.inputMode == 1)
            {
                facingLeft = true;
                setState(0);
            }
            break;

        case 2:
            if (Engine.isKeyReleased(8256) || Engine.inputMode == 1)
            {
                facingLeft = false;
                setState(0);
            }
            break;

        case 7:
            if (resetFrameIfDone())
            {
                Engine.setGameState(12);
            }
            break;
        }
        if (state == 0 || state == 1 || state == 2)
        {
            if (Engine.isKeyPressed(1))
            {
                if (hazardSprite != null)
                {
                    facingLeft = hazardSprite.posX - posX < 0;
                }
                setState(facingLeft ? 5 : 4);
                // facingLeft is reset here, and state 5 restores it when its animation ends.
                facingLeft = false;
            }
            // fire a shot from the first free slot, paid with energy unless in game mode 2
            if ((!Engine.autoFire && deathCount > 3 && (Engine.energy >= 4 || Engine.gameMode == 2) && Engine.isKeyPressed(65568))
                || (Engine.autoFire && deathCount > 13 && (Engine.energy >= 4 || Engine.gameMode == 2)))
            {
                deathCount = 0;
                if (Engine.gameMode != 2)
                {
                    Engine.energy = Engine.energy - 4;
                }
                setState(3);
                facingLeft = false;
                // Takes the first slot whose flag 0x10 (in use) is clear. If every slot is taken,
                // no shot is placed, but the energy and state change above have already happened.
                for (int k = 0; k < activeActors.length; k++)
                {
                    if (activeActors[k] == null
                         || (activeActors[k].flags & 0x10) != 0)
                    {
                        continue;
                    }
                    activeActors[k].flags = activeActors[k].flags | 0x10;
                    // -129 is ~0x80, -33 is ~0x20 and -17 is ~0x10; each & clears that single flag
                    // bit.
                    activeActors[k].flags = activeActors[k].flags & -129;
                    activeActors[k].elapsedTotal = 100;
                    activeActors[k].posX = posX - 4;
                    activeActors[k].posY = posY - 43;
                    activeActors[k].anchorX = anchorX;
                    activeActors[k].setState(2);
                    activeActors[k].velY = 0;
                    Engine.playSound(-1, 1, false);
                    break;
                }
            }
            // Any release of a vertical key this tick stops vertical motion, even if the other key
            // is still held.
            if (!Engine.isKeyReleased(33024) && !Engine.isKeyReleased(16388))
            {
                if (Engine.isKeyHeld(33024))
                {
                    velY = 2304;
                } else
                if (Engine.isKeyHeld(16388))
                {
                    velY = -2304;
                }
            } else
            {
                velY = 0;
            }
        }
    }

    private void updateBehavior()
    {
        int i;
        switch (state)
        {
        default:
            break;

        case 0:
            // i is how far anchorX lags the scroll position, in 8-pixel units, rounded toward
            // zero. A lag of 240 gives 30 and does not trigger; a lag of 200 gives 25 and does.
            i = (anchorX - (Engine.scrollPos >> 8)) / -8;
            if (i <= 25)
            {
                anchorX = (Engine.scrollPos >> 8) + -200;
                accelX = Engine.scrollSpeed;
                if (controlMode == 1)
                {
                    velX = ((posX < Engine.player.posX) ? 0x800 : -2048);
                    // initialSpeed counts the ticks needed to close the x gap at 8 px per tick.
                    // State 5 counts it down, stops at 0, and lunges once it passes -10, about 10
                    // ticks later.
                    initialSpeed = Math.abs((posX - Engine.player.posX) / 8);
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
                Engine.removeActor(this);
            }
            break;

        case 4:
            if (resetFrameIfDone())
            {
                setState(3);
                velX = (posX < Engine.centerX) ? 0x800 : -2048;
                facingLeft = posX < Engine.centerX;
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
                    velY = ((Engine.player.posY - posY) / 5) << 8;
                    accelX = -512;
                    setState(6);
                    if (collidesWith(Engine.player))
                    {
                        Engine.player.applyAction(44, 0, 0, this);
                    }
                }
            }
            break;

        case 6:
            if (controlMode == 1 && collidesWith(Engine.player))
            {
                Engine.player.applyAction(44, 0, 0, this);
            }
            break;

        case 8:
            if (animFrame == 1 && altFrameSet == 0)
            {
                Engine.playSound(26, 1, false);
            }
            if (resetFrameIfDone())
            {
                Engine.notifyEvent(0);
                Engine.removeActor(this);
            }
            break;

        case 9:
            i = (anchorX - (Engine.scrollPos >> 8)) / -8;
            if (i <= 20)
            {
                flags = flags & -129;
                accelX = Engine.scrollSpeed;
                // Facing is chosen by which half of the screen the sprite is in. It halts once it
                // is 50 px inside the left edge or left of Layout.rightEdge.
                facingLeft = posX - Engine.screenWidth / 2 <= 0;
                velX = facingLeft ? 0x800 : -2048;
                if (facingLeft && posX - Engine.cameraX > 50
                     || !facingLeft && posX - Engine.cameraX < Layout.rightEdge)
                {
                    velX = 0;
                    setState(12);
                }
            }
            break;

        case 12:
            if (facingLeft)
            {
                posX = 50 + Engine.cameraX;
            } else
            {
                posX = Layout.rightEdge + Engine.cameraX;
            }
            if (resetFrameIfDone())
            {
                int dx = Engine.player.posX - posX;
                int dy = Engine.player.posY - posY;
                int distance = Math.abs(dx) + Math.abs(dy);
                // Aims at the player at 20 px per tick, with each axis scaled by its share of the
                // Manhattan distance. For example, dx=30 and dy=-10 give 3840 and -1280. If the
                // sprite sits exactly on the player, distance is 0 and integer division throws
                // ArithmeticException.
                velX = (5120 * dx) / distance;
                velY = (5120 * dy) / distance;
                setState(13);
            }
            break;

        case 13:
            if (Engine.player.state != 5 && Engine.player.state != 4 && rectsOverlap(bounds, Engine.player.bounds))
            {
                Engine.player.applyAction(44, 0, 0, this);
            }
            if (posX < -1000 || posX > 1000)
            {
                Engine.removeActor(this);
            }
            break;

        case 15:
            if (animFrame == 1 && altFrameSet == 0)
            {
                Engine.playSound(26, 1, false);
            }
            if (resetFrameIfDone())
            {
                Engine.notifyEvent(0);
                Engine.removeActor(this);
            }
            break;
        }
        // hazardSprite tracks the hazard in state 12 or 13 nearest the player, ignoring any with
        // flag 0x80. tick() reads it to turn toward the threat. A hazard clears it when it is
        // struck or falls below the screen.
        if (state == 12 || state == 13)
        {
            if ((flags & 0x80) == 0)
            {
                if (rectsOverlap(bounds, Engine.player.frameBoxes))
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
                if (hazardSprite != this && Engine.distance(Engine.player.posX - posX, Engine.player.posY - posY) < Engine.distance(Engine.player.posX - hazardSprite.posX, Engine.player.posY - hazardSprite.posY))
                {
                    hazardSprite = this;
                }
            }
        }
        // States 8 and 15 are already destroyed, and controlMode 2 is never hit by shots.
        if (state == 8 || state == 15 || controlMode == 2)
        {
            return;
        }
        // Only shots with flag 0x10 set that are still in state 0 count. The first one hit is
        // moved to state 1, so one shot is used up per tick.
        for (int index = 0; index < activeActors.length; index++)
        {
            if (activeActors[index] != null
                 && (activeActors[index].flags & 0x10) != 0 && activeActors[index].state == 0
                 && collidesWith(activeActors[index]))
            {
                accelX = Engine.scrollSpeed;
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
            if (posX == gridX && posY == gridY)
            {
                waitTimer = 10;
                gridIndex = 0;
                setState(1);
                break;
            }
            int i;
            int step;
            int offset;
            boolean arrived;
            // Rises at most 15 px per tick, moving x by the same fraction of the horizontal gap.
            // For example, a gap of 30 across 60 to go gives an x step of 7. The last step snaps
            // exactly to (gridX, gridY).
            if (posY - gridY < 15)
            {
                step = posY - gridY;
                arrived = true;
            } else
            {
                step = 15;
                arrived = false;
            }
            // Guards the division below when the vertical gap is 0.
            if (posX == gridX || posY == gridY)
            {
                offset = 0;
            } else
            {
                offset = ((gridX - posX) * step) / (posY - gridY);
            }
            posX = posX + offset;
            posY = posY - step;
            if (arrived)
            {
                posX = gridX;
                posY = gridY;
            }
            break;

        case 1:
            if (waitTimer > 0)
            {
                i = waitTimer;
                waitTimer = i - 1;
            }
            // Drops only when the player is 80 to 200 px below, within 50 px horizontally, and the
            // wait has run out.
            if (Engine.player.posY - posY < 200 && Engine.player.posY - posY > 80 && Engine.player.posX - posX > -50 && Engine.player.posX - posX < 50 && waitTimer <= 0)
            {
                // attackRange and attackCount are reused as the drop target: the player's x, and
                // 50 px above the player.
                attackRange = Engine.player.posX;
                attackCount = Engine.player.posY + -50;
                gridX = posX;
                setState(2);
                break;
            }
            int l;
            if (posX > Engine.player.posX)
            {
                l = posX - Engine.player.posX;
                if (l > 10)
                {
                    l = 10;
                }
                posX = posX - l;
            } else
            {
                int gap = Engine.player.posX - posX;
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
            // moveTimer 1 allows one hit during this drop. The hit clears it, and after landing
            // the sprite goes to state 0 if it hit and state 4 if it did not.
            moveTimer = 1;
            setState(5);
            break;

        case 4:
            if (waitTimer > 0)
            {
                i = waitTimer;
                waitTimer = i - 1;
            }
            if (Engine.player.posY - posY < 60)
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
                i = waitTimer;
                waitTimer = i - 1;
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
                // The check just above keeps this division away from a zero gap.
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
            if (moveTimer == 1 && rectsOverlap(Engine.player.bounds, bounds))
            {
                moveTimer = 0;
                Engine.player.applyAction(4, 0, 0, this);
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
            posX = Engine.player.posX;
            posY = Engine.player.posY + -20;
            if (resetFrameIfDone())
            {
                health = 0;
                setState(20);
                Engine.notifyEvent(0);
            }
            break;

        case 18:
            if (resetFrameIfDone())
            {
                setState(20);
            }
            break;
        }
        // Runs every tick, whatever the state.
        updateAttack(300, this);
    }

    private void hitPlayer()
    {
        if (collidesWith(Engine.player))
        {
            Engine.player.applyAction(44, 0, 0, this);
        }
    }

    private void updateDive()
    {
        switch (state)
        {
        default:
            break;

        case 0:
            if (Engine.gameMode != 0)
            {
                accelX = -3072;
            } else
            {
                accelX = Engine.scrollSpeed + -3072;
            }
            // Once the sprite is 360 px behind the scroll position, it stops, loses flag 0x10 and
            // gains 0x80.
            if (anchorX < (Engine.scrollPos >> 8) + -360)
            {
                accelX = 0;
                flags = flags & -17;
                flags = flags | 0x80;
                return;
            }
            break;

        case 1:
            if (Engine.gameMode == 2)
            {
                accelX = 0;
            } else
            {
                accelX = Engine.scrollSpeed;
            }
            if (resetFrameIfDone())
            {
                flags = flags & -17;
                flags = flags | 0x80;
                return;
            }
            break;

        case 2:
            anchorX = Engine.player.anchorX;
            if (resetFrameIfDone())
            {
                setState(0);
                if (Engine.gameMode == 2)
                {
                    // Scales the vertical gap by 100/351 in 8-bit fixed point. For example, a gap
                    // of 351 gives 25600, which is 100 px per tick.
                    velY = ((Engine.aimActor.posY - posY) << 8) * 100 / 351;
                }
                return;
            }
            break;
        }
    }
}
