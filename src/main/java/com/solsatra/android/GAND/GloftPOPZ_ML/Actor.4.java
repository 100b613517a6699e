package com.solsatra.android.GAND.GloftPOPZ_ML;

public class Actor
  implements Updatable, Layout
{

    /**
     * activeBoss owns the boss HUD. lastSpawned passes a sprite from createSprite to its caller.
     */
    public static Creature activeBoss;
    public static Creature lastSpawned;
    public static boolean frozen;
    protected static int markedY;
    public static boolean bossFightActive;
    public static boolean cursorMode;
    static boolean bossActive = false;

    // Attack duration per difficulty level.
    public static final int[] durations = new int[] {
        60, 60, 60
    };

    final static int ANIM_IDLE = 0;
    final static int ANIM_DIE = 6;
    final static int ANIM_ALERT = 10;

    public int offsetX;
    public int offsetY;
    /**
     * Left, top, right and bottom edges. attackBox uses the same layout.
     */
    public int[] bounds;
    public int[] attackBox;
    public Animator animator;
    public Creature child;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public boolean facingLeft;
    public int flags;
    protected int anchorX2;
    protected int anchorY;
    public int kind;
    public int participantKind;
    public int health;
    public int waitTimer;
    public int patrolLeft;
    public int patrolRight;
    public int targetX;
    public int currentScale;
    public int attackPattern;
    public int variant;
    public int linkedKind;
    protected int[] aiState;
    public int scaleX;
    public int scaleY;
    boolean inAttackRange;
    boolean engaged;
    boolean canChase;
    int energy;
    int flashLevel;
    public int pendingState = -1;
    public int state = -1;
    public int baseScaleX = 100;
    public int baseScaleY = 100;

    void updateBoss(Creature source)
    {
        updateHunting();
        // A state queued by pendingState takes effect on the next update, before the switch runs,
        // and is consumed once.
        if(pendingState != -1)
        {
            setState(pendingState);
            pendingState = -1;
        }
        switch(state)
        {
        case 0:
            velX = 0;
            if(engaged)
            {
                // The first engaged creature claims the boss slot and turns on the boss HUD. Later
                // ones leave it alone.
                if(Actor.activeBoss == null)
                {
                    Actor.activeBoss = source;
                    GameEngine.bossHudMode = 1;
                }
                if(--waitTimer <= 0)
                {
                    attackPattern = getMoveAnimIndex();
                    aiState[4] = 0;
                    switch(attackPattern)
                    {
                    case 0:
                        setState(2);
                        break;
                    case 1:
                        setState(17);
                        // Drop three projectiles around the player.
                        for(int i = 0; i < 3; i++)
                        {
                            createSprite(42, 28, 33, 102);
                            lastSpawned.flags |= 0x10;
                            // Three drops at -24, 0 and +24 px from the player, each with a few
                            // pixels of random jitter.
                            lastSpawned.posX = GameEngine.player.posX + (i - 1) * 24 + GameEngine.random(-2, 2);
                            lastSpawned.posY = posY;
                            lastSpawned.linkedKind = kind;
                            GameEngine.addActor(lastSpawned);
                            // lastSpawned only hands the new sprite from createSprite to this
                            // loop. Clearing it stops a stale reference from being reused.
                            lastSpawned = null;
                        }
                        break;
                    case 2:
                        currentScale = 100;
                        this.scaleY = 100;
                        waitTimer = 11;
                        setState(20);
                        break;
                    case 3:
                        if(aiState != null && aiState[aiState[3]] != -1)
                        {
                            setState(27);
                            waitTimer = 17;
                        }
                        break;
                    default:
                        break;
                    }
                }
                break;
            }
            facingLeft = GameEngine.player.facingLeft;
            break;

        case 1:
            if(currentScale > 100)
            {
                // Shrinks back toward 100 by 10 per frame.
                currentScale -= 10;
                this.scaleY = currentScale;
            }
            waitTimer = GameEngine.player.waitTimer;
            if(waitTimer <= 0)
            {
                currentScale = 100;
                this.scaleY = 100;
                waitTimer = 30;
                setState(0);
            }
            break;

        case 2:
            velX = 0;
            // Leaves state 2 only when the animation has finished or waitTimer is exactly -8.
            if(!resetFrameIfDone() && waitTimer != -8)
                break;
            waitTimer = 0;
            if(!inAttackRange)
            {
                if(engaged && canChase)
                    setState(4);
                break;
            }
            waitTimer = 0;
            setState(3);
            break;

        case 3:
            velX = 0;
            if(resetFrameIfDone())
            {
                if(waitTimer > 0)
                {
                    setState(11);
                    break;
                }
                setState(8);
                break;
            }
            // An attack box with equal left and right edges has no width and is treated as
            // inactive for this frame.
            if(attackBox[0] != attackBox[2] && rectsOverlap(GameEngine.player.bounds, attackBox))
            {
                if(GameEngine.player.state == 99 && isPlayerAheadOfMe())
                {
                    GameEngine.player.applyAction(34, 0, 0, source);
                    break;
                }
                if(GameEngine.player.state == 131)
                {
                    // waitTimer = 1 marks a landed hit, so when the animation ends the actor goes
                    // to state 11 instead of state 8.
                    waitTimer = 1;
                    GameEngine.player.applyAction(42, 5, 0, source);
                    break;
                }
                waitTimer = 1;
                // aiState[5] counts landed hits. From 3 hits on, the chase and attack states spawn
                // a child that follows the player.
                aiState[5]++;
                GameEngine.player.applyAction(4, 0, 0, source);
            }
            break;

        case 4:
            // 5120 is 20 px/frame. The sign is the reverse of the one state 16 uses for the same
            // facing.
            velX = !facingLeft ? -5120 : 5120;
            if(engaged)
            {
                if(inAttackRange)
                {
                    velX = 0;
                    setState(3);
                }
            } else
            {
                setState(0);
            }
            if(!canChase)
                setState(0);
            break;

        case 5:
            {
                child = null;
                Actor player = GameEngine.player;
                velX = 0;
                player.velX = 0;
                GameEngine.setShake(0, true);
                if(health <= 0)
                    GameEngine.bossHudMode = 0;
                if(resetFrameIfDone())
                {
                    faceTowardPlayer();
                    facingLeft = !facingLeft;
                    velX = 0;
                    if(health > 0)
                    {
                        if(--waitTimer <= 0)
                        {
                            setState(11);
                            break;
                        }
                        setState(10);
                        break;
                    }
                    setState(6);
                }
                break;
            }

        case 6:
            velX = 0;
            velY = 0;
            if(variant != 0 && offsetX == 0 && offsetY == 0)
                GameEngine.playSound(25);
            if(health <= 0)
                GameEngine.bossHudMode = 0;
            if(resetFrameIfDone())
            {
                // Clears the slot only if this creature still owns it.
                if(Actor.activeBoss == source)
                    Actor.activeBoss = null;
                spawnFloater();
                setState(7);
            }
            break;

        case 7:
            GameEngine.bossHudMode = 0;
            if(kind == 164)
            {
                GameEngine.pendingEventId = 308;
                GameEngine.hasPendingEvent = true;
                GameEngine.runEvent(GameEngine.getEvent(308));
                GameEngine.cameraLocked = false;
                bossFightActive = false;
                GameEngine.cameraShiftX = 0;
                GameEngine.cameraShiftY = 0;
            }
            break;

        case 8:
            velX = 0;
            if(resetFrameIfDone())
            {
                waitTimer = 25;
                setState(9);
                child = null;
                if(variant == 0)
                    spawnAt(32, posX, bounds[1] - 24);
            }
            break;

        case 9:
        case 10:
            velX = 0;
            if(--waitTimer <= 0)
                setState(11);
            break;

        case 11:
            child = null;
            velX = 0;
            targetX = 0;
            if(resetFrameIfDone())
            {
                setState(16);
                // Pick a spot 180 pixels to either side of the player, kept inside the patrol range.
                int attempts = 0;
                int found = 0;
                // Retries random sides until a target lands inside the patrol range, or within 36
                // px (1.5 tiles of 24) of an edge, where it is clamped. After 5000 failures it
                // takes the patrol edge on the far side of the midpoint, so the loop always ends.
                while(found == 0)
                {
                    targetX = GameEngine.player.posX + (GameEngine.random(0, 2) == 0 ? 180 : -180);
                    if(targetX > patrolLeft && targetX < patrolRight)
                    {
                        found = 1;
                        continue;
                    }
                    if(targetX < patrolLeft && targetX > patrolLeft - 36)
                    {
                        targetX = patrolLeft;
                        found = 1;
                        continue;
                    }
                    if(targetX > patrolRight && targetX < patrolRight + 36)
                    {
                        targetX = patrolRight;
                        found = 1;
                        continue;
                    }
                    if(attempts++ > 5000)
                    {
                        if(posX > (patrolLeft + patrolRight) / 2)
                            targetX = patrolLeft;
                        else
                            targetX = patrolRight;
                        found = 1;
                    }
                }
            }
            break;

        case 12:
            velX = 0;
            if(resetFrameIfDone())
                setState(0);
            break;

        case 13:
        case 14:
        case 15:
            child = null;
            velX = 0;
            if(GameEngine.player.state != 124 && GameEngine.player.state != 125 && GameEngine.player.state != 126)
                setState(0);
            break;

        case 16:
            engaged = true;
            // Arrive once the gap is no larger than one frame's step (velX >> 8 pixels), then snap
            // to targetX so the next frame cannot overshoot and turn back.
            if(Math.abs(posX - targetX) - Math.abs(velX >> 8) <= 0)
            {
                velX = 0;
                posX = targetX;
                setState(12);
                break;
            }
            if(posX < targetX)
                facingLeft = false;
            else
                facingLeft = true;
            velX = facingLeft ? -5120 : 5120;
            break;

        case 17:
            if(resetFrameIfDone())
            {
                setState(18);
                waitTimer = 30;
            }
            break;

        case 18:
            if(--waitTimer <= 0)
                setState(0);
            break;

        case 19:
            velX = 0;
            if(resetFrameIfDone())
            {
                waitTimer = 5;
                setState(1);
                break;
            }
            if(attackBox[0] != attackBox[2] && Math.abs(GameEngine.player.posY - posY) < 12)
                GameEngine.player.applyAction(43, 0, 0, source);
            break;

        case 20:
            child = null;
            if(currentScale < 150)
            {
                // Grows 4 per frame for 11 frames (100 to 144), then is snapped to exactly 150 on
                // expiry.
                currentScale += 4;
                this.scaleY = currentScale;
            }
            if(--waitTimer <= 0)
            {
                currentScale = 150;
                this.scaleY = 150;
                baseScaleY = scaleY;
                animator.scaleY = scaleY;
                animator.scaleX = scaleY;
                setState(19);
            }
            break;

        case 21:
            if(attackBox[0] != attackBox[2])
            {
                Actor linked = GameEngine.findActor(linkedKind);
                if(linked != null)
                {
                    linked.posX = attackBox[0];
                    linked.posY = attackBox[1];
                    linked.scaleY = GameEngine.player.baseScaleY;
                    linked.waitTimer = 18;
                    // Velocities are in pixels times 256. The distance to the player's centre is
                    // split over half of waitTimer (18 / 2 = 9 frames), so 90 px gives 90 / 9 =
                    // 10, or 2560. The division runs before the shift, so remainders are dropped.
                    linked.velX = ((GameEngine.player.bounds[0] + GameEngine.player.bounds[2]) / 2 - linked.posX) / (linked.waitTimer / 2) << 8;
                    linked.velY = ((GameEngine.player.bounds[1] + GameEngine.player.bounds[3]) / 2 - linked.posY) / (linked.waitTimer / 2) << 8;
                    linked.linkedKind = kind;
                    linked.setState(23);
                    linked.targetX = 0;
                }
            }
            if(resetFrameIfDone())
            {
                velX = 0;
                velY = 0;
                waitTimer = 20;
                setState(22);
            }
            break;

        case 22:
            flashLevel = 0;
            velX = 0;
            velY = 0;
            if(--waitTimer <= 0)
            {
                // targetX counts rounds here. It starts at 0, states 21 and 22 alternate, and when
                // the counter passes 3 the actor drops into state 29.
                targetX++;
                if(targetX > 3)
                {
                    targetX = 0;
                    setState(29);
                    this.scaleY = GameEngine.player.baseScaleY;
                    aiState[4] = 1;
                    break;
                }
                setState(21);
                Actor linked = GameEngine.findActor(linkedKind);
                if(linked != null)
                    linked.baseScaleY = baseScaleY;
            }
            break;

        case 23:
            waitTimer--;
            if(waitTimer > 9)
            {
                spawnAt(32, GameEngine.player.posX, GameEngine.player.posY - 85);
                child.posX = GameEngine.player.posX;
            }
            if(waitTimer == 9)
            {
                child = null;
                Actor linked = GameEngine.findActor(linkedKind);
                if(linked != null)
                {
                    this.scaleY = linked.baseScaleY;
                    // At this point waitTimer is 9, so the projectile reaches the linked actor's
                    // centre in the remaining 9 frames.
                    velX = ((linked.bounds[0] + linked.bounds[2]) / 2 - posX) / waitTimer << 8;
                    velY = ((linked.bounds[1] + linked.bounds[3]) / 2 - posY) / waitTimer << 8;
                }
            } else
            if(waitTimer == 0)
            {
                setState(28);
            }
            if(rectsOverlap(GameEngine.player.bounds, bounds) && isPlayerHurt() && isPlayerAheadOfMe())
            {
                child = null;
                Actor linked = GameEngine.findActor(linkedKind);
                if(linked.energy < 20)
                {
                    setState(33);
                } else
                {
                    facingLeft = linked.posX < posX;
                    setState(32);
                }
                this.scaleY = linked.baseScaleY;
                waitTimer = 4;
                // waitTimer is 4 here, so the return trip to the linked actor's centre takes 4
                // frames.
                velX = ((linked.bounds[0] + linked.bounds[2]) / 2 - posX) / waitTimer << 8;
                velY = ((linked.bounds[1] + linked.bounds[3]) / 2 - posY) / waitTimer << 8;
                GameEngine.playSound(19);
                break;
            }
            if(rectsOverlap(GameEngine.player.bounds, bounds))
            {
                if(GameEngine.player.state == 99)
                {
                    Actor linked = GameEngine.findActor(linkedKind);
                    GameEngine.player.facingLeft = linked.posX < GameEngine.player.posX;
                    GameEngine.player.applyAction(34, 0, 0, source);
                    break;
                }
                // targetX is a one-shot flag here, so overlapping the player applies action 4 only
                // once per throw.
                if(targetX == 0)
                {
                    targetX = 1;
                    GameEngine.player.applyAction(4, 0, 0, source);
                }
            }
            break;

        case 27:
            flashLevel = 0;
            waitTimer--;
            if(waitTimer == 12)
            {
                Actor linked = GameEngine.findActor(aiState[aiState[3]]);
                if(linked != null)
                {
                    this.scaleY = linked.baseScaleY;
                    velX = (linked.posX - posX) / 3 << 8;
                    velY = (linked.posY - posY) / 3 << 8;
                }
                break;
            }
            if(waitTimer == 9)
            {
                Actor linked = GameEngine.findActor(aiState[aiState[3]]);
                if(linked != null)
                {
                    posX = linked.posX;
                    posY = linked.posY;
                }
                velX = 0;
                velY = 0;
                animator.scaleX = animator.scaleY = linked.baseScaleY;
                this.scaleY = 100;
                scaleX = 100;
                baseScaleX = baseScaleY = linked.baseScaleY;
                break;
            }
            if(waitTimer <= 0)
            {
                waitTimer = 5;
                setState(22);
                targetX = 0;
            }
            break;

        case 29:
            flashLevel = 0;
            accelY = 1536;
            // Gravity of 1536 adds 6 px/frame each frame, and the fall speed is capped at 5120 (20
            // px/frame).
            if(velY > 5120)
                velY = 5120;
            // Tile values of 12 or more stop the fall. posY is floored to the tile row's top, so
            // 250 becomes 240.
            if(GameEngine.getTile(posX / 24, posY / 24) >= 12)
            {
                posY = posY / 24 * 24;
                snapToTileRow();
                accelY = 0;
                velY = 0;
                if(health > 0)
                {
                    flashLevel = 65;
                    setState(30);
                    break;
                }
                setState(6);
            }
            break;

        case 30:
            GameEngine.setShake(5, true);
            if(resetFrameIfDone())
            {
                GameEngine.setShake(0, true);
                // aiState[3] cycles 0, 1, 2 and picks which of aiState[0..2] holds the actor kind
                // used by pattern 3 and state 27. A slot value of -1 means that slot has no
                // target.
                aiState[3] = (aiState[3] + 1) % 3;
                setState(0);
            }
            break;

        case 31:
            flashLevel = 65;
            if(resetFrameIfDone())
            {
                setState(29);
                this.scaleY = GameEngine.player.baseScaleY;
            }
            break;

        case 32:
        case 33:
            if(--waitTimer <= 0)
            {
                Actor linked = GameEngine.findActor(linkedKind);
                if(linked != null)
                {
                    linked.setState(31);
                    // Damage is three times the difficulty's duration, so 60 * 3 = 180 at every
                    // level.
                    linked.health -= durations[GameEngine.difficulty] * 3;
                    GameEngine.playEffect(24, 1, false);
                    linked.aiState[4] = 1;
                }
                setState(28);
            }
            break;

        case 34:
            targetX = -1;
            GameEngine.setShake(0, true);
            if(resetFrameIfDone())
            {
                setState(35);
                waitTimer = 15;
            }
            break;

        case 35:
            if(health <= 0)
            {
                GameEngine.bossHudMode = 0;
                if(Actor.activeBoss == this)
                    Actor.activeBoss = null;
                setState(7);
                break;
            }
            if(--waitTimer <= 0)
                setState(36);
            break;

        case 36:
            if(resetFrameIfDone())
                setState(0);
            break;

        default:
            break;
        }
        if(engaged && (state == 3 || state == 4 || state == 2))
        {
            if(GameEngine.player.state != 99 && variant == 0 && attackPattern == 0 && aiState[5] >= 3)
            {
                spawnAt(0, GameEngine.player.posX, GameEngine.player.posY - 85);
                child.posX = GameEngine.player.posX;
            } else
            {
                child = null;
            }
        }
        updateAttack(durations[GameEngine.difficulty], source);
    }

    protected void anchorPosition(int newState, int anchorFlags)
    {
        // Records the Y position before this call moves the actor.
        if(participantKind == 13 && cursorMode && newState == 25)
            markedY = this.posY;
        // Without flag 1 the new state is set first and the bounds are refreshed, so the anchors
        // use the new frame. With flag 1 the anchors use the old bounds, and the state changes
        // afterwards.
        if((anchorFlags & 1) == 0)
        {
            setState(newState);
            updateBounds();
        }
        // Within each axis the first matching flag wins, so the order of these checks sets their
        // priority.
        if((anchorFlags & 0x800) != 0)
            posX = bounds[0];
        else
        if((anchorFlags & 0x1000) != 0)
            posX = bounds[2];
        else
        if((anchorFlags & 4) != 0)
            posX = anchorX2 - (bounds[0] + bounds[2] >> 1) + posX;
        else
        if((anchorFlags & 8) != 0)
            posX -= posX % 24 - 12;
        if((anchorFlags & 0x40) != 0)
            posY = bounds[1];
        else
        if((anchorFlags & 0x80) != 0)
            posY = bounds[3];
        else
        if((anchorFlags & 0x2000) != 0)
            posY = bounds[3] / 24 * 24 - 1;
        else
        if((anchorFlags & 0x4000) != 0)
            posY = (bounds[3] + 12) / 24 * 24 - 1;
        else
        if((anchorFlags & 0x100) != 0)
            posY = bounds[1] / 24 * 24 - 1;
        else
        if((anchorFlags & 0x200) != 0)
            posY = (bounds[1] / 24 + 1) * 24 - 1;
        else
        if((anchorFlags & 0x20) != 0)
            posY = anchorY - (bounds[1] + bounds[3] >> 1) + posY;
        else
        if((anchorFlags & 0x400) != 0)
            posY += posY - bounds[1];
        // Applied after the Y anchors, so it centres the already anchored posY in its tile row.
        if((anchorFlags & 0x10) != 0)
            posY -= posY % 24 - 12;
        if((anchorFlags & 1) != 0)
            setState(newState);
    }

    void updateSimple(Creature source)
    {
        updateHunting();
        switch(state)
        {
        case 0: // '\0'
            velX = 0;
            break;

        case 5: // '\005'
            child = null;
            if(resetFrameIfDone())
            {
                faceTowardPlayer();
                facingLeft = !facingLeft;
                velX = 0;
                setState(ANIM_IDLE);
                // Only negative health leads to death. Exactly 0 queues the alert state.
                if(health < 0)
                {
                    pendingState = ANIM_DIE;
                    break;
                }
                pendingState = ANIM_ALERT;
            }
            break;

        default:
            setState(ANIM_IDLE);
            break;
        }
        updateAttack(durations[GameEngine.difficulty], source);
    }

    // Keeps the tracked actor between minDistance and maxDistance from this one; -1 disables a bound.
    protected void clampDistance(int minDistance, int maxDistance)
    {
        if(frozen)
            return;
        Actor actor;
        if(cursorMode)
            actor = GameEngine.cursorActor;
        else
            actor = GameEngine.player;

        // While the player is in a direction-key state that is not a jump, and no boss is active,
        // the minimum bound is dropped.
        if(!cursorMode && isDirectionKey(GameEngine.player.state) && !isJumpKey(GameEngine.player.state) && !bossActive)
            minDistance = -1;

        // Corrects only an actor that is moving further into a violation. One already too close
        // but moving away is left alone. For example, with posX 100, a minimum of 30 and the actor
        // at 80 moving right, it is placed at 70 and stopped.
        if(minDistance != -1)
            if(actor.posX <= posX && posX - actor.posX < minDistance && actor.velX > 0)
            {
                actor.posX = posX - minDistance;
                actor.accelX = 0;
                actor.velX = 0;
            } else
                if(actor.posX > posX && actor.posX - posX < minDistance && actor.velX < 0)
                {
                    actor.posX = minDistance + posX;
                    actor.accelX = 0;
                    actor.velX = 0;
                }

        if(maxDistance != -1)
            if(actor.posX <= posX && posX - actor.posX > maxDistance && actor.velX < 0)
            {
                actor.posX = posX - maxDistance;
                actor.accelX = 0;
                actor.velX = 0;
            } else
                if(actor.posX > posX && actor.posX - posX > maxDistance && actor.velX > 0)
                {
                    actor.posX = posX + maxDistance;
                    actor.accelX = 0;
                    actor.velX = 0;
                }
    }
}
