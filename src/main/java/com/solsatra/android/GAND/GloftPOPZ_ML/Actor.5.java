package com.solsatra.android.GAND.GloftPOPZ_ML;

public class Actor implements Updatable, Drawable {

    public Creature child;
    public int drawLayer;
    public boolean facingLeft;
    public int animFrame;
    public int animIndex;
    public int flags;
    public int altFrameSet;
    public int kind;
    public int state = -1;
    public int pendingState = -1;
    public int maxAlpha = 100;
    public int maxLife = 100;
    public int[] frameBoxes;
    public int health;
    public int toggleState;
    public int waitTimer;
    public int[] altBounds;
    public int groupId;
    public int controlMode;
    protected boolean flashOn = false;
    public int[] bounds;
    public int initialSpeed;
    public int moveTimer;
    public int accel;
    public int velY;
    public int velX;
    public int accelY;
    public int hitStun;
    public int posY;
    public int posX;
    public boolean boundsDirty;
    public int attackCount;
    static boolean bossActive = false;
    public static Creature hero;
    public static final int[] healthByDifficulty = { 1000, 1000, 1000 };
    public static Creature cameraTarget;
    protected static int jumpStartY;
    public static boolean boundsEnabled;
    public static int minX;
    public static int maxX;
    public static boolean sliding;
    public static int comboCount;
    public static boolean dragging;
    boolean attacking;
    boolean engaged;
    boolean canRetreat;
    boolean canTurn;
    int distance;
    int hitTargetX;
    int reachRange;
    public static final int[] durations = { 60, 60, 60 };
    public int attackRange;

    void runStateMachine(Creature player) {
        // controlMode 0 turns the whole machine off.
        if (this.controlMode != 0) {
            if (this.controlMode == 1 || this.controlMode == 2 || this.controlMode == 3) {
                // If the actor cannot be reached, mode 2 always returns. Modes 1 and 3 go on only
                // when flag bit 16 is set.
                if (!this.canReach()
                        && (this.controlMode != 1 && this.controlMode != 3 || (this.flags & 16) == 0)) {
                    return;
                }
                Engine.companionActor = player;
            }
            if (this.controlMode == 1 && !Actor.sliding && this.canReach()) {
                Engine.cursorActor.setState(42);
                if (this.state == 13) {
                    this.flags |= 16;
                }
                if (Actor.rectsOverlap(this.bounds, Engine.playerActor.frameBoxes)) {
                    if (this.state == 17 && this.facingLeft == !Engine.playerActor.facingLeft) {
                        ++this.groupId;
                        // Setting waitTimer to attackRange ends the state 17 window on this same
                        // tick, because the state 17 case below checks waitTimer >= attackRange
                        // after incrementing it.
                        this.waitTimer = this.attackRange;
                        // Facing hit in state 17: 5 * 1000 / 100 = 50 health at every difficulty.
                        // The multiply runs first, so nothing is lost to rounding. Any other
                        // overlap costs 1000 / 100 = 10.
                        this.health -= 5 * Actor.healthByDifficulty[Engine.activeIndex] / 100;
                    } else {
                        this.health -= Actor.healthByDifficulty[Engine.activeIndex] / 100;
                    }
                    this.spawnSplash();
                    if (this.health <= 0) {
                        this.setState(10);
                        this.velX = 0;
                        Engine.clawCount = 0;
                    }
                }
            }
            Actor sliderHelperActor;
            if (Actor.sliding) {
                sliderHelperActor = Engine.cursorActor;
            } else {
                sliderHelperActor = Engine.playerActor;
            }
            this.reachRange = Actor.sliding ? 100 : 10;
            this.hitTargetX = Actor.sliding ? -1 : 60;
            this.updateHunting();
            // A queued state is applied once, after updateHunting and before the switch, and then
            // cleared.
            if (this.pendingState != -1) {
                this.setState(this.pendingState);
                this.pendingState = -1;
            }
            switch (this.state) {
                case 0:
                    this.velX = 0;
                    if (this.engaged) {
                        if (this.controlMode == 1) {
                            if (Actor.hero == null) {
                                Actor.hero = player;
                                Engine.clawCount = 1;
                            }
                            if (!this.attacking) {
                                if (this.engaged && this.canRetreat) {
                                    this.setState(1);
                                }
                            } else if (!Actor.sliding && this.distance < 70) {
                                if (this.groupId < 2) {
                                    this.setState(13);
                                } else {
                                    this.setState(14);
                                }
                            } else {
                                this.setState(3);
                            }
                        } else if (this.controlMode == 2 || this.controlMode == 3) {
                            this.setState(1);
                        }
                    }
                    break;
                case 1:
                    if (this.controlMode == 3) {
                        this.flags |= 16;
                        // 1792 is 7 << 8 and 1280 is 5 << 8, in the same shifted units as the
                        // throw speed in state 3.
                        this.velX = (this.facingLeft ? 1792 : -1792);
                    } else {
                        this.velX = (this.facingLeft ? 1280 : -1280);
                    }
                    if (this.controlMode == 1) {
                        if (this.engaged) {
                            if (this.attacking) {
                                this.velX = 0;
                                if (!Actor.sliding && this.distance < 70) {
                                    if (this.groupId < 2) {
                                        this.setState(13);
                                    } else {
                                        this.setState(14);
                                    }
                                } else {
                                    this.setState(3);
                                }
                            }
                        } else {
                            this.setState(0);
                        }
                    } else if (this.controlMode == 2 || this.controlMode == 3) {
                        if (Actor.rectsOverlap(this.bounds, sliderHelperActor.bounds)) {
                            // Equal positions take this branch, so the branch below runs only when
                            // this actor is strictly left of the helper.
                            if (this.posX >= sliderHelperActor.posX) {
                                sliderHelperActor.posX = this.bounds[0]
                                        + (sliderHelperActor.bounds[0] - sliderHelperActor.posX);
                            } else if (this.posX <= sliderHelperActor.posX) {
                                sliderHelperActor.posX = this.bounds[2]
                                        + (sliderHelperActor.bounds[2] - sliderHelperActor.posX);
                            }
                        }
                        // In these modes a positive velX goes with facingLeft. So initialSpeed
                        // serves as the lower x limit and moveTimer as the upper one. Reaching
                        // either limit sets controlMode to 0, and after that runStateMachine does
                        // nothing.
                        if ((!this.facingLeft && this.posX <= this.initialSpeed)
                                || (this.facingLeft && this.posX >= this.moveTimer)) {
                            this.velX = 0;
                            this.controlMode = 0;
                            this.setState(0);
                        }
                    }
                    break;
                case 3:
                    this.velX = 0;
                    // The throw fires only on frame 4 of the base frame set (altFrameSet 0).
                    if (this.animFrame == 4 && this.altFrameSet == 0) {
                        // creates the thrown object in cameraTarget
                        this.createSprite(72, 47, 4, this.drawLayer);
                        Actor.cameraTarget.posX += (this.facingLeft ? 50 : -50);
                        Actor.cameraTarget.posY -= 72;
                        // The shift binds looser than the subtraction, so this is (dx << 8) / 6.
                        // Example: dx 120 gives 30720 / 6 = 5120.
                        Actor.cameraTarget.initialSpeed = sliderHelperActor.posX - this.posX << 8;
                        Actor.cameraTarget.initialSpeed /= 6;
                        if (this.state == 3) {
                            Actor.cameraTarget.moveTimer = 0;
                        } else {
                            Actor.cameraTarget.moveTimer = ((sliderHelperActor.bounds[1] + sliderHelperActor.bounds[3]) / 2
                                    - this.posY << 8) / 6;
                        }
                        Actor.cameraTarget.facingLeft = (sliderHelperActor.posY < this.posY);
                        Actor.cameraTarget.flags |= 16;
                        Actor.cameraTarget.controlMode = -1;
                        Actor.cameraTarget.maxAlpha = Actor.cameraTarget.maxLife = this.maxAlpha;
                        // cameraTarget is cleared after being handed to the engine, so a later
                        // tick cannot touch this object again.
                        Engine.addObject(Actor.cameraTarget);
                        Actor.cameraTarget = null;
                    }
                    if (this.resetFrameIfDone()) {
                        this.setState(0);
                    }
                    break;
                case 4:
                    this.velX = this.initialSpeed;
                    this.velY = this.moveTimer;
                    // A hit on the player's frame boxes takes priority over touching the helper's
                    // bounds.
                    if (Actor.rectsOverlap(this.bounds, Engine.playerActor.frameBoxes)) {
                        this.velY = 0;
                        // Stops both axes. velX takes the velY that was just zeroed.
                        this.velX = this.velY;
                        this.setState(5);
                    } else if (Actor.rectsOverlap(this.bounds, sliderHelperActor.bounds)) {
                        boolean poweredHitEnemy;
                        if (this.velX >= 0) {
                            poweredHitEnemy = true;
                        } else {
                            poweredHitEnemy = false;
                        }
                        // The projectile faces along its travel: facingLeft when velX is zero or
                        // positive.
                        this.facingLeft = poweredHitEnemy;
                        this.velY = 0;
                        this.velX = this.velY;
                        this.setState(5);
                        // A hit while sliding ends sliding. The cursor goes to layer 100 under the
                        // player at 101, which reverses the order set when sliding starts.
                        if (Actor.sliding) {
                            sliderHelperActor.applyAction(42, 25, 0, player);
                            Engine.openedChests = 33;
                            Actor.sliding = false;
                            Engine.cursorActor.drawLayer = 100;
                            Engine.playerActor.drawLayer = 101;
                            Engine.cursorActor.setState(42);
                        } else if (Engine.playerActor.state != 99 || Engine.playerActor.facingLeft != this.facingLeft) {
                            sliderHelperActor.applyAction(42, 5, 0, player);
                        }
                    } else if (this.posX - Engine.viewOriginX <= Drawable.SCREEN_WIDTH
                            && this.posX - Engine.viewOriginX >= 0
                            && this.posY - Engine.viewOriginY <= Drawable.SCREEN_HEIGHT
                            && this.posY - Engine.viewOriginY >= 0) {
                        // still on screen
                    } else {
                        Engine.removeObject(player);
                    }
                    break;
                case 5:
                case 12:
                    if (this.resetFrameIfDone()) {
                        Engine.removeObject(player);
                    }
                    break;
                case 7:
                    if (this.resetFrameIfDone()) {
                        this.setState(0);
                    }
                    break;
                case 10:
                    if (this.resetFrameIfDone()) {
                        this.spawnFloater();
                        if (Actor.sliding) {
                            Engine.openedChests = 33;
                            Actor.sliding = false;
                            Engine.cursorActor.drawLayer = 100;
                            Engine.playerActor.drawLayer = 101;
                            Engine.playerActor.setState(154);
                            Engine.cursorActor.setState(42);
                        }
                        this.setState(12);
                        Engine.clawCount = 0;
                    }
                    break;
                case 11:
                    if (this.controlMode == 3) {
                        this.flags |= 16;
                    }
                    if (this.resetFrameIfDone()) {
                        if (this.controlMode == 1) {
                            this.setState(0);
                            if (Actor.sliding) {
                                Engine.openedChests = 33;
                                Actor.sliding = false;
                                Engine.cursorActor.drawLayer = 100;
                                Engine.playerActor.drawLayer = 101;
                                Engine.playerActor.setState(154);
                                Engine.cursorActor.setState(42);
                            }
                        } else {
                            this.setState(1);
                        }
                    }
                    break;
                case 13:
                case 14:
                    // Counts frames in cycles of 14. Frame 4 of each cycle plays the sound and
                    // lands the hit.
                    if (this.animFrame % 14 == 4) {
                        Engine.setVolume(10, false);
                    }
                    // From frame 4 of a cycle on, a player less than 140 in front is pushed away 7
                    // per tick.
                    if (this.animFrame % 14 >= 4) {
                        if (this.facingLeft && Engine.playerActor.posX > this.posX
                                && Engine.playerActor.posX < this.posX + 140) {
                            Engine.playerActor.posX += 7;
                        } else if (!this.facingLeft && Engine.playerActor.posX < this.posX
                                && Engine.playerActor.posX > this.posX - 140) {
                            Engine.playerActor.posX -= 7;
                        }
                    }
                    if (Actor.rectsOverlap(this.frameBoxes, sliderHelperActor.bounds)
                            && this.animFrame % 14 == 4
                            && (Engine.playerActor.state != 99 || Engine.playerActor.facingLeft != this.facingLeft)) {
                        sliderHelperActor.applyAction(4, 10, 0, player);
                    }
                    if (this.resetFrameIfDone()) {
                        this.setState(16);
                    }
                    break;
                case 16:
                    if (this.resetFrameIfDone()) {
                        this.spawnAt(2, this.posX, this.posY - 150);
                        this.setState(17);
                        this.waitTimer = 0;
                        // groupId counts facing hits in state 17. Below 2 the window is 70 ticks.
                        // Otherwise groupId resets to 0 and the window doubles to 140.
                        if (this.groupId < 2) {
                            this.attackRange = 70;
                        } else {
                            this.groupId = 0;
                            this.attackRange = 140;
                        }
                    }
                    break;
                case 17:
                    ++this.waitTimer;
                    if (Engine.playerActor.state == 193) {
                        // A kind-7 child that is not in state 5 is dropped and respawned 180
                        // above.
                        if (this.child == null || (this.child.kind == 7 && this.child.state != 5)) {
                            this.child = null;
                            this.spawnAt(5, this.posX, this.posY - 180);
                        }
                        if (Engine.isHeld(65568)) {
                            this.setState(18);
                            this.velX = (this.facingLeft ? 768 : -768);
                            break;
                        }
                    }
                    if (this.waitTimer >= this.attackRange) {
                        this.velX = 0;
                        this.setState(0);
                        if (Engine.playerActor.state == 193) {
                            Engine.playerActor.setState(101);
                        }
                        this.child = null;
                    }
                    break;
                case 18:
                    Engine.playerActor.posX = this.posX + (Engine.playerActor.facingLeft ? 30 : -30);
                    if (this.child != null) {
                        this.child.posX = this.posX;
                    }
                    // Stays in state 18 only while not dragging, inside minX + 10 .. maxX - 10,
                    // with the animation still running. resetFrameIfDone comes last, so it is only
                    // called when the other three conditions hold.
                    if (!Actor.dragging && this.posX >= Actor.minX + 10 && this.posX <= Actor.maxX - 10
                            && !this.resetFrameIfDone()) {
                        break;
                    }
                    this.velX = 0;
                    // Dragging starts sliding: the cursor gets 150 health and is drawn above the
                    // player.
                    if (Actor.dragging) {
                        Engine.openedChests = 33;
                        Actor.sliding = true;
                        Engine.cursorActor.health = 150;
                        Actor.jumpStartY = Engine.cursorActor.posY;
                        Actor.endScreen();
                        Engine.cursorActor.setState(42);
                        Engine.cursorActor.drawLayer = 101;
                        Engine.playerActor.drawLayer = 100;
                        this.setState(19);
                        this.child = null;
                        this.waitTimer = 0;
                        break;
                    }
                    this.setState(17);
                    break;
                case 19:
                    ++this.waitTimer;
                    // 210 ticks after the drag, companionActor, set at the top of this method, is
                    // moved to state 11.
                    if (this.waitTimer > 210) {
                        Engine.companionActor.setState(11);
                        this.waitTimer = 0;
                        Engine.playerActor.setState(101);
                    }
                    break;
                default:
                    break;
            }
            // dragging is cleared at the end of every mode 1 tick, so it has to be set again
            // before each tick to count.
            if (this.controlMode == 1) {
                Actor.dragging = false;
            }
        }
    }

    void tickState(Creature player) {
        if (this.state != 19) {
            this.updateHunting();
        }
        if (this.animIndex == 340 && Engine.levelIndex == 0) {
            if (this.health > 0 && Math.abs(this.posX - Engine.playerActor.posX) < 160
                    && Math.abs(this.posY - Engine.playerActor.posY) < 50) {
                Engine.playerActor.spawnAt(5,
                        (Engine.playerActor.bounds[0] + Engine.playerActor.bounds[2]) / 2,
                        Engine.playerActor.posY - 80);
            }
            if (this.health <= 0) {
                Engine.playerActor.releaseMover();
            }
            if (Engine.playerActor.child != null && Engine.playerActor.child.kind == 7
                    && Engine.playerActor.child.state == 5) {
                // The child follows the player's centre while the camera overlaps altBounds.
                // Otherwise it is parked 100 left of the view origin.
                if (Actor.rectsOverlap(Engine.cameraPos, this.altBounds)) {
                    Engine.playerActor.child.posX = (Engine.playerActor.bounds[0]
                            + Engine.playerActor.bounds[2]) / 2;
                } else {
                    Engine.playerActor.child.posX = Engine.viewOriginX - 100;
                }
            }
        }
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 3:
                this.velX = 0;
                // Engaging only happens at groupId 0. Landing from state 17 sets groupId to 1, so
                // a freshly landed actor finishes one idle animation before it can attack or
                // retreat.
                if (this.groupId == 0 && this.engaged) {
                    if (this.attacking) {
                        this.setState(7);
                    } else if (this.canRetreat) {
                        this.setState(6);
                    }
                }
                if (this.resetFrameIfDone()) {
                    this.groupId = 0;
                    // Picks the next idle state from randomRange(0, 4) once the animation ends,
                    // and groupId goes back to 0.
                    this.setState(Engine.randomRange(0, 4) + 0);
                }
                break;
            case 4:
                if (Actor.isMenuKey(Engine.playerActor.state) && this.distance < Drawable.CHASE_RANGE
                        && this.facingLeft == Engine.playerActor.facingLeft) {
                    // From 300 away or more it closes in at 3840 (15 << 8). Nearer, it stops and
                    // waits for the animation to end before state 5.
                    if (this.distance >= 300) {
                        this.velX = (this.facingLeft ? 3840 : -3840);
                    } else {
                        this.velX = 0;
                        if (this.resetFrameIfDone()) {
                            this.setState(5);
                        }
                    }
                } else {
                    this.velX = 0;
                }
                break;
            case 5:
                if (this.resetFrameIfDone()) {
                    this.setState(6);
                }
                break;
            case 6:
                this.velX = (this.facingLeft ? 2560 : -2560);
                if (this.engaged) {
                    if (this.attacking) {
                        this.setState(7);
                    }
                } else {
                    this.setState(0);
                }
                // This runs after the engaged check, so losing canRetreat sends the actor to state
                // 0 even if it switched to 7 a moment ago.
                if (!this.canRetreat) {
                    this.setState(0);
                }
                break;
            case 7:
                this.velX = 0;
                if (this.resetFrameIfDone()) {
                    // Pauses for a random 5 to 15 ticks, counted down in state 8.
                    this.waitTimer = Engine.randomRange(5, 15);
                    this.setState(8);
                }
                break;
            case 8:
                this.velX = 0;
                --this.waitTimer;
                if (this.waitTimer <= 0) {
                    this.setState(9);
                }
                break;
            case 9:
                this.velX = 0;
                if (this.resetFrameIfDone()) {
                    this.waitTimer = 10;
                    this.setState(10);
                } else if (this.frameBoxes[0] != this.frameBoxes[2]
                        && Actor.rectsOverlap(Engine.playerActor.bounds, this.frameBoxes)) {
                    if (Engine.playerActor.state == 99 && this.isPlayerAheadOfMe()) {
                        Engine.playerActor.applyAction(34, 0, 0, player);
                    } else {
                        Engine.playerActor.applyAction(4, 0, 0, player);
                    }
                }
                break;
            case 10:
                this.velX = 0;
                --this.waitTimer;
                if (this.waitTimer <= 0) {
                    if (this.attacking) {
                        this.setState(7);
                    } else if (this.engaged && this.canRetreat) {
                        this.setState(6);
                    }
                }
                break;
            case 11:
                // Here the sign convention is the reverse of states 4 and 6: not facing left moves
                // +256.
                this.velX = (!this.facingLeft ? 256 : -256);
                if (!this.canTurn) {
                    this.velX = 0;
                }
                if (this.resetFrameIfDone()) {
                    // The result of faceTowardPlayer is flipped on the next line.
                    this.faceTowardPlayer();
                    this.facingLeft = !this.facingLeft;
                    this.velX = 0;
                    if (this.health > 0) {
                        // Survivors go to state 10, and a creature with no health left goes to 12.
                        this.setState(10);
                        break;
                    }
                    this.setState(12);
                }
                break;
            case 12:
                this.velX = 0;
                this.velY = 0;
                if (this.resetFrameIfDone()) {
                    // Releases the static hero slot if this creature held it.
                    if (Actor.hero == player) {
                        Actor.hero = null;
                    }
                    this.spawnFloater();
                    this.setState(15);
                    if (this.shouldRetreat()) {
                        this.spawnEffect();
                    }
                }
                break;
            case 15:
                if (Actor.hero == player) {
                    Actor.hero = null;
                }
                this.health = 0;
                // Clears bit 16 (0x10), the same flag that runStateMachine sets with |= 16.
                this.flags &= 0xFFFFFFEF;
                break;
            case 17:
                // Tile values of 12 and up count as ground. Until ground is found, the actor falls
                // 16 per tick.
                if (Engine.getTile(this.posX / 24, this.posY / 24) >= 12) {
                    // Snaps down to the tile row, e.g. posY 250 becomes 250 - 250 % 24 = 240.
                    this.posY -= this.posY % 24;
                    this.snapToTileRow();
                    this.setState(Engine.randomRange(0, 4) + 0);
                    this.groupId = 1;
                    break;
                }
                this.posY += 16;
                break;
            case 18:
                this.velX = 0;
                this.velY = 0;
                // Probes the bottom corner on the facing side. Example: x 100 and y 250 give tile
                // column 4, row 10.
                int attackBoxY = this.bounds[3];
                int attackBoxX = this.bounds[2];
                if (this.facingLeft) {
                    attackBoxX = this.bounds[0];
                }
                // Advances only when the tile under that corner is ground (12 or more) and the
                // tiles at the foot row and top row in that column are not.
                final boolean notBlocked = Engine.getTile(attackBoxX / 24, attackBoxY / 24 + 1) >= 12
                        && Engine.getTile(attackBoxX / 24, attackBoxY / 24) < 12
                        && Engine.getTile(attackBoxX / 24, this.bounds[1] / 24) < 12;
                if (notBlocked) {
                    if (this.facingLeft) {
                        this.posX -= 10;
                    } else {
                        this.posX += 10;
                    }
                }
                if (this.resetFrameIfDone()) {
                    this.setState(Engine.randomRange(0, 4) + 0);
                }
                break;
            case 19:
                this.accelY = 0;
                this.velX = 0;
                if (this.animFrame == 15 && this.altFrameSet == 0) {
                    Engine.playTrack(23, 1, false);
                }
                if (this.resetFrameIfDone()) {
                    this.faceTowardPlayer();
                    this.facingLeft = !this.facingLeft;
                    this.velX = 0;
                    this.health = 0;
                    this.setState(15);
                    Engine.incrementCounter(0);
                }
                break;
            case 20:
            case 21:
                if (this.resetFrameIfDone()) {
                    this.health = 0;
                    this.setState(15);
                    Engine.incrementCounter(0);
                    Engine.playTrack(23, 1, false);
                }
                break;
            case 26:
                if (this.resetFrameIfDone()) {
                    if (Actor.hero == player) {
                        Actor.hero = null;
                    }
                    this.health = 0;
                    this.setState(15);
                }
                break;
            case 27:
                if (this.resetFrameIfDone()) {
                    this.health = 0;
                    this.setState(15);
                }
                break;
            default:
                break;

        }
        // Attack updates are skipped while falling (17), sliding (18) and in states 13, 14, 4 and
        // 5.
        if (this.state != 17 && this.state != 13 && this.state != 14 && this.state != 4 && this.state != 5) {
            // Every entry in durations is 60, so dura = 60 * 2 / 3 + 1 = 41.
            int dura = Actor.durations[Engine.activeIndex] * 2 / 3 + 1;
            this.updateAttack(dura, player);
        }
    }

    // ---- Player / map helpers ----

    protected boolean tryMoveToTile(int targetTileX, int gridY) {
        // Holding 2 refuses targets right of the current tile, and holding 8 refuses targets left
        // of it. The tile is posX / 24, e.g. posX 130 is tile 5.
        if (Engine.isHeld(2) || Engine.hasActiveFlag(2) || Actor.hasInputFlag(2)) {
            if (this.posX / 24 < targetTileX) {
                return false;
            }
        }

        if (Engine.isHeld(8) || Engine.hasActiveFlag(8) || Actor.hasInputFlag(8)) {
            if (this.posX / 24 > targetTileX) {
                return false;
            }
        }

        // If the row above is also 19 or higher, the check moves up one row.
        if (Engine.getTile(targetTileX, gridY - 1) >= 19) {
            --gridY;
        }

        if (Engine.getTile(targetTileX, gridY) >= 19) {
            // Grabbing from the left needs tiles of 10 or less in the column to the left from
            // gridY - 1 to gridY + 2. Target 5 puts posX at 120.
            if (Engine.getTile(targetTileX, gridY - 1) <= 10 && Engine.getTile(targetTileX - 1, gridY) <= 10
                    && Engine.getTile(targetTileX - 1, gridY - 1) <= 10
                    && Engine.getTile(targetTileX - 1, gridY + 1) <= 10
                    && Engine.getTile(targetTileX - 1, gridY + 2) <= 10) {
                this.posX = targetTileX * 24;
                this.facingLeft = false;
                return true;
            }

            // Grabbing from the right checks the right-hand column from gridY - 1 to gridY + 1,
            // then gridY + 2 after the shift. Target 5 puts posX at 144.
            if (Engine.getTile(targetTileX, gridY - 1) <= 10
                    && Engine.getTile(targetTileX + 1, gridY) <= 10
                    && Engine.getTile(targetTileX + 1, gridY - 1) <= 10
                    && Engine.getTile(targetTileX + 1, gridY + 1) <= 10) {
                gridY += 2;
                if (Engine.getTile(targetTileX + 1, gridY) <= 10) {
                    this.facingLeft = true;
                    this.posX = targetTileX * 24 + 24;
                    return true;
                }
            }
        }

        return false;
    }

    // ---- Interaction ----

    protected void interactWithTile(int keyCode, int mode) {
        // A key bound to a slot releases that button, and mode 0 also sets gameRunning. Otherwise
        // the key selects an actor to operate.
        int activeSlot = Engine.indexOfKey(keyCode);
        if (activeSlot > -1) {
            if (mode == 0) {
                Engine.gameRunning = true;
            }
            Engine.releaseButton(Engine.indexOfKey(keyCode));
        } else {
            Actor target = Engine.findActor(keyCode);
            if (target != null) {
                if (target.kind == 32) {
                    // For kind 32, attackRange works as a counter: 2 becomes 1, and 1 or 7 clears
                    // bits 0x20 and 0x80 and the camera limits. The value then becomes -1, and
                    // from -1 further calls change nothing.
                    if (target.attackRange == 1 || target.attackRange == 7) {
                        target.flags &= 0xFFFFFFDF;
                        target.flags &= 0xFFFFFF7F;
                        Engine.tileDirty = false;
                        Actor.boundsEnabled = false;
                        Engine.cameraMinX = 0;
                        Engine.cameraMaxX = 0;
                        target.attackRange = -1;
                    } else if (target.attackRange == 2) {
                        target.attackRange = 1;
                    }
                } else if (target.kind == 57) {
                    // Kind 57 is always set on (toggleState 1 and state 1), never toggled off.
                    target.toggleState = 1;
                    target.setState(1);
                } else if (target.toggleState == 0) {
                    target.toggleState = 1;
                } else {
                    target.toggleState = 0;
                }
            }
        }
    }

    protected void handleCollision(Creature player) {
        if (this.resetFrameIfDone()) {
            Engine.removeObject(player);
        }
    }

    protected void handleBump(Creature player) {
        if (this.animIndex == -1) {
        }
        if (this.resetFrameIfDone()) {
            Engine.removeObject(player);
        }
    }

    /**
     * Builds a per-kind probe box for sweepAgainst. Note the argument order: oy, then ox, w and h.
     * Unknown kinds get an empty box.
     */
    protected boolean checkAttackRange(Creature chaser) {
        int w = 0;
        int h = 0;
        int ox = 0;
        int oy = 0;

        switch (this.kind) {
            case 27:
                // Integer division on the vertical gap: 47 gives 1 and passes, 48 gives 2 and
                // fails.
                if (Math.abs(this.posY - chaser.posY) / 24 > 1) {
                    return false;
                }
                h = 144;
                oy = 0;
                ox = -50;
                w = 480;
                break;
            case 34:
                if (this.controlMode == 1) {
                    if (this.state == 23 || this.state == 28 || this.state == 32 || this.state == 33) {
                        return false;
                    }
                    // For kind 34 in mode 1, the listed states always refuse, and attackCount 3
                    // accepts without testing the box.
                    if (this.attackCount == 3) {
                        return true;
                    }
                }
                if (Math.abs(this.posY - chaser.posY) / 24 > 2) {
                    return false;
                }
                h = 144;
                oy = 0;
                ox = -70;
                w = 260;
                break;
            case 53:
                if (Math.abs(this.posY - chaser.posY) / 24 > 1) {
                    return false;
                }
                h = 72;
                w = 180;
                oy = 0;
                ox = -72;
                break;
            // Kind 72 has no vertical gate.
            case 72:
                h = 300;
                w = 550;
                ox = -300;
                oy = -550;
                break;
            default:
                h = 0;
                w = 0;
                oy = 0;
                break;
        }
        return this.sweepAgainst(chaser, oy, ox, w, h);
    }

    // walks the tile line between both centres; true when a wall tile lies on it
    protected boolean hasClearPath(Creature chaser) {
        // Tile centres use >> 1 on the summed edges, e.g. edges 100 and 140 give 120 / 24 = tile
        // 5.
        int startTileX = (this.bounds[0] + this.bounds[2] >> 1) / 24;
        int startTileY = (this.bounds[1] + this.bounds[3] >> 1) / 24;
        int endTileX = (chaser.bounds[0] + chaser.bounds[2] >> 1) / 24;
        int endTileY = (chaser.bounds[1] + chaser.bounds[3] >> 1) / 24;
        int dx = endTileX - startTileX;
        int dy = endTileY - startTileY;
        int stepX;
        int stepY;
        if (dx < 0) {
            stepX = -1;
            dx = -dx;
        } else {
            stepX = 1;
        }
        if (dy < 0) {
            stepY = -1;
            dy = -dy;
        } else {
            stepY = 1;
        }

        int tile;
        int fraction;

        // Steps along the longer axis and carries a half-step error term. The start tile is tested
        // but the end tile is not, and equal start and end tiles return false.
        if (dx > dy) {
            fraction = dx >> 1;
            while (startTileX != endTileX) {
                tile = Engine.getTile(startTileX, startTileY);
                // Tiles 18 to 27 block the line.
                if (tile >= 18 && tile <= 23 || (tile >= 24 && tile <= 27)) {
                    return true;
                }
                startTileX += stepX;
                fraction += dy;
                if (fraction > dx) {
                    startTileY += stepY;
                    fraction -= dx;
                }
            }
            return false;
        }

        fraction = dy >> 1;
        while (startTileY != endTileY) {
            tile = Engine.getTile(startTileX, startTileY);
            if (tile >= 18 && tile <= 23 || (tile >= 24 && tile <= 27)) {
                return true;
            }
            startTileY += stepY;
            fraction += dx;
            if (fraction > dy) {
                startTileX += stepX;
                fraction -= dy;
            }
        }

        return false;
    }

    public void applyAction(int action, int posX, int posY, Creature applier) {
        // A hero (kind 0) in state 177 ignores every action.
        if (this.kind != 0 || this.state != 177) {
            // hits from these kinds leave the hero's current state alone
            boolean applicationIsMuted = false;
            // Hits 4 and 20 from kinds 27, 53 and 38 are muted only while the hero is in one of
            // these states.
            if ((applier.kind == 27 || applier.kind == 53 || applier.kind == 38)
                    && this.kind == 0 && (action == 4 || action == 20)
                    && (this.state == 124 || this.state == 125 || this.state == 126
                            || this.state == 153 || this.state == 173 || this.state == 179
                            || this.state == 190 || this.state == 191))
                applicationIsMuted = true;
            // Action 4 becomes 18 while sliding with the cursor in state 42, or when not sliding
            // and the player's state passes isDirectionKey.
            if (action == 4
                    && ((Actor.sliding && Engine.cursorActor.state == 42)
                            || (!Actor.sliding && Actor.isDirectionKey(Engine.playerActor.state)))) {
                action = 18;
                this.velX = 0;
            }
            switch (action) {
                case 4:
                    // While sliding, a hit scores 5 and returns early, so no sound plays and the
                    // bounds update at the end is skipped.
                    if (Actor.sliding) {
                        if (this.state == 5 || this.state == 54) {
                            this.setState(7);
                        } else {
                            this.setState(6);
                        }
                        this.addScore(5);
                        return;
                    }
                    // With the player in state 49, action 4 does nothing, including scoring.
                    if (Engine.playerActor.state == 49) {
                        return;
                    }
                    // States 14 and 15 move to 47 even when muted.
                    if (this.state != 46 && this.state != 48 && this.state != 47 && this.state != 129) {
                        if (this.state == 14 || this.state == 15) {
                            this.setState(47);
                        } else if (!applicationIsMuted) {
                            this.setState(46);
                        }
                        // Kind 38 is muted above but never turns the hero.
                        if (applier.kind == 27 || applier.kind == 34 || applier.kind == 53) {
                            if (!applicationIsMuted) {
                                this.facingLeft = (applier.posX < this.posX);
                            }
                            if (this.state == 46 && !applicationIsMuted) {
                                this.setState(48);
                            }
                        }
                    }
                    if (!Actor.sliding) {
                        Engine.playTrack(21, 1, false);
                    }
                    // Kind 27 with flashOn scores 4 instead of 5.
                    if (applier.kind == 27 && applier.flashOn) {
                        this.addScore(4);
                    } else {
                        this.addScore(5);
                    }
                    break;
                case 18:
                    if (Actor.sliding) {
                        this.setState(25);
                        Actor.jumpStartY = this.posY + 12;
                        Actor.endScreen();
                    } else {
                        if (!applicationIsMuted) {
                            this.setState(26);
                            Actor.bossActive = true;
                        }
                        if (!Actor.sliding) {
                            Engine.playTrack(21, 1, false);
                        }
                    }
                    this.addScore(5);
                    break;
                case 20:
                    if (!applicationIsMuted) {
                        this.setState(26);
                        Actor.bossActive = true;
                    }
                    if (!Actor.sliding) {
                        Engine.playTrack(21, 1, false);
                    }
                    this.addScore(5);
                    break;
                case 21:
                    // For actions 21 and 42, posX carries the score amount.
                    this.addScore(posX);
                    Engine.setVolume(10, false);
                    if (!Actor.sliding) {
                        Engine.playTrack(21, 1, false);
                    }
                    break;
                case 34:
                    this.accel = 0;
                    this.velY = 0;
                    this.velX = 0;
                    Engine.playTrack(35, 1, false);
                    break;
                case 37:
                    this.posX = posX;
                    this.posY = posY;
                    break;
                case 42:
                    if (!Actor.sliding) {
                        Engine.playTrack(21, 1, false);
                    }
                    this.child = null;
                    this.addScore(posX);
                    break;
                case 43:
                    this.waitTimer = 30;
                    Engine.setVolume(5, true);
                    Engine.playerActor.setState(130);
                    Engine.playerActor.clearActions();
                    Engine.playerActor.velX = Engine.playerActor.velY = 0;
                    Actor.comboCount = 0;
                    // The child is created only if missing, then always placed 80 above the
                    // player.
                    if (Engine.playerActor.child == null) {
                        Engine.playerActor.spawnOwned(7, 7, 39, 302);
                    }
                    Engine.playerActor.child.posY = Engine.playerActor.posY - 80;
                    Engine.playerActor.child.posX = Engine.playerActor.posX;
                    Engine.playerActor.child.facingLeft = false;
                    break;
                case 44:
                    // In level mode 4, the hit is dropped while the player is in state 6 or 7 or
                    // has hitStun left.
                    if (Engine.levelModes[Engine.levelIndex] == 4) {
                        if (Engine.playerActor.state == 7 || Engine.playerActor.state == 6
                                || Engine.playerActor.hitStun > 0) {
                            return;
                        }

                        this.setState(6);
                    }

                    if (!Actor.sliding) {
                        Engine.playTrack(21, 1, false);
                    }

                    this.addScore(5);
                    break;

                default:
                    break;
            }
            // Only reached when no branch returned early.
            if (this.boundsDirty) {
                this.updateBounds();
            }
        }
    }

}
