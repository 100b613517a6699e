package com.solsatra.android.GAND.GloftPOPZ_ML;

public class Creature extends Actor {

    /**
     * Six path values set by setParams: spline, entry point, moving state, setPhase state, then
     * the final state and speed used by clearParams. Null until setParams, and cleared again by
     * clearParams.
     */
    short[] params;

    static Creature cachedActor = null;

    /**
     * Acts only while groupId > 0. States: 0 arms, 1 plays the intro, 2 spawns one creature, 3
     * waits and then clears groupId so nothing more is spawned until it is set again.
     */
    void updateSpawn() {
        if (this.groupId > 0) {
            switch (this.state) {
                case 0:
                    setState(1);
                    break;
                case 1:
                    break;
                case 2:
                    pushTarget(attacking3);
                    if (this.groupId == 2) {
                        createSprite(34, 20, 12, 100);
                    } else if (this.controlMode == 1 || this.controlMode == 2) {
                        createSprite(27, 16, 46, 100);
                    } else if (this.controlMode == 3 || this.controlMode == 4) {
                        createSprite(53, 36, 17, 100);
                    } else if (this.controlMode == 5) {
                        createSprite(38, 24, 0, 100);
                    } else {
                        // With no matching groupId or controlMode, the state stays at 2 and the
                        // spawn is retried every frame.
                        return;
                    }
                    // The code below reads the actor just created from cameraTarget, then clears
                    // it at the end so it is not configured twice.
                    if (cameraTarget.kind == 53) {
                        // Any result other than 1 or 2 gives controlMode 0.
                        int p = GameEngine.randomInt(0, 3);
                        if (p == 1) {
                            cameraTarget.controlMode = 1;
                        } else if (p == 2) {
                            cameraTarget.controlMode = 2;
                        } else {
                            cameraTarget.controlMode = 0;
                        }
                    }
                    cameraTarget.flags &= 0xFFFFFF7F;
                    cameraTarget.flags |= 0x10;
                    cameraTarget.posX = this.posX;
                    cameraTarget.posY = this.posY;
                    cameraTarget.snapToTileRow();
                    if (GameEngine.player.posX > cameraTarget.posX) {
                        cameraTarget.facingLeft = true;
                    }

                    if (cameraTarget.kind == 34) {
                        // The health tables are indexed by levelIndex, which must be within their
                        // bounds.
                        cameraTarget.health = Actor.levelTimes2[GameEngine.levelIndex];
                        cameraTarget.controlMode = 0;
                        cameraTarget.aiState = new int[6];
                        cameraTarget.aiState[4] = 0;
                        cameraTarget.aiState[5] = 0;
                        cameraTarget.hitTargetX = 65;
                        cameraTarget.hitTargetY = 9999;
                        cameraTarget.attackRange2 = 20;
                        // spritePool must hold at least two entries; their x positions become this
                        // creature's two timers.
                        cameraTarget.initialSpeed = Actor.spritePool[0].posX;
                        cameraTarget.moveTimer = Actor.spritePool[1].posX;
                        cameraTarget.groupId = 0;
                        cameraTarget.attackRange = 100;
                    } else if (cameraTarget.kind == 27) {
                        cameraTarget.health = Actor.levelTimes1[GameEngine.levelIndex];
                        cameraTarget.controlMode = 1;
                        cameraTarget.hitTargetX = 50;
                        cameraTarget.hitTargetY = -1;
                        cameraTarget.attackRange2 = 150;
                    } else if (cameraTarget.kind == 53) {
                        cameraTarget.health = Actor.levelTimes6[GameEngine.levelIndex];
                        cameraTarget.hitTargetX = 40;
                        cameraTarget.hitTargetY = -1;
                        cameraTarget.attackRange2 = 25;
                    } else if (cameraTarget.kind == 38) {
                        cameraTarget.health = Actor.levelTimes1[GameEngine.levelIndex];
                        cameraTarget.gridX = cameraTarget.posX;
                        cameraTarget.gridY = cameraTarget.posY;
                    }
                    GameEngine.addActor(cameraTarget);
                    cameraTarget = null;
                    setState(3);
                    return;
                case 3:
                    if (resetFrameIfDone()) {
                        setState(0);
                        this.groupId = 0;
                    }
                    return;
                default:
                    return;
            }
            // Reached from states 0 and 1 only, which fall out of the switch via break.
            pushTarget(attacking3);
            this.flags &= 0xFFFFFF7F;
            if (resetFrameIfDone()) {
                setState(2);
            }
        }
    }

    /**
     * Picks the next value of Actor.currentLevel (0, 1 or 2) and enters that phase's state.
     */
    public void chooseAction() {
        int next = Actor.currentLevel;
        if (GameEngine.levelModes[GameEngine.modeIndex] == 4) {
            if (Actor.currentLevel == -1) {
                next = 0;
            } else {
                // This loop ends only once randomInt returns a value different from the current
                // one.
                while (next == Actor.currentLevel) {
                    next = GameEngine.randomInt(0, 3);
                }
            }
        } else {
            // On the fifth choice, after four increments, a phase 1 or 2 ends the cycle without
            // changing currentLevel.
            if (this.controlMode == 4) {
                if (Actor.currentLevel == 1 || Actor.currentLevel == 2) {
                    this.controlMode = 0;
                    this.waitTimer = 0;
                    setState(16);
                    GameEngine.player2.setState(63);
                    return;
                }
            }

            if (Actor.currentLevel == 0) {
                next = GameEngine.randomInt(1, 3);
            } else {
                next = 0;
            }
            this.controlMode++;
            GameEngine.player2.waitTimer = 0;
            if (GameEngine.player2.state != 61 && GameEngine.player2.state != 64) {
                // Which edge value cameraMode takes depends on player2's x compared with maxAmmo +
                // maxCoins / 2.
                if (GameEngine.player2.posX <= Actor.maxAmmo + Actor.maxCoins / 2) {
                    Actor.cameraMode = Actor.maxAmmo + 30;
                } else {
                    Actor.cameraMode = Actor.maxCoins - 30;
                }
                // player2 is clamped into the visible range from cameraX to cameraX + viewWidth.
                if (GameEngine.player2.posX > GameEngine.cameraX + Layout.viewWidth) {
                    GameEngine.player2.posX = GameEngine.cameraX + Layout.viewWidth;
                } else if (GameEngine.player2.posX < GameEngine.cameraX) {
                    GameEngine.player2.posX = GameEngine.cameraX;
                }
                GameEngine.player2.posY = GameEngine.player.posY;
                GameEngine.player2.dropDown();
                GameEngine.player2.setState(64);
            }
        }
        Actor.currentLevel = next;
        if (Actor.currentLevel == 0) {
            setState(6);
            this.attackCount = 0;
        } else {
            if (Actor.currentLevel == 1) {
                setState(15);
                int targetX;
                if (GameEngine.levelModes[GameEngine.modeIndex] == 4) {
                    // In mode 4 the target is 10 pixels inside whichever screen edge is nearer.
                    targetX = this.posX <= GameEngine.screenWidth / 2 ? 10 : GameEngine.screenWidth - 10;
                } else {
                    targetX = this.posX <= Actor.maxAmmo + Actor.maxCoins / 2 ? Actor.maxAmmo : Actor.maxCoins;
                }
                // fixed-point (8 bit) speed that covers the distance in 7 steps
                this.velX = (targetX - this.posX << 8) / 7;
                this.waitTimer = 0;
            } else if (Actor.currentLevel == 2) {
                setState(9);
                this.velX = 0;
                this.attackCount = 0;
            }
        }
    }

    /**
     * Drives one piece of a stacked chain. spawnSprite is the root piece and targetSprite the next
     * piece up, ending at the top piece. hitCount is the phase: 0 idle countdown, 1 growing, 2
     * shrinking, 3 holding. attackCount is a piece's place in the chain and attackRange the length
     * limit.
     */
    void updateChain2() {
        // A piece added this frame has spawnIndex equal to frameCounter and skips its first
        // update, so a new piece never acts in the frame it was inserted.
        if (this.spawnIndex == GameEngine.frameCounter) {
            return;
        }
        
        if (this.state == 5 || this.state == 7) {
            chasePlayer();
            return;
        }
        
        Actor fo = null;
        if (this.hitCount == 0) {
            if (this.waitTimer > 15) {
                this.controlMode = -1;
            } else {
                this.controlMode++;
            }
            
            if (this.waitTimer <= 0) {
                this.groupId = 0;
                this.hitCount = 1;
                this.flags |= 0x10;
            } else {
                this.waitTimer--;
            }
        }
        else if (this.hitCount == 1) {
            if (this.spawnSprite == this) {
                this.controlMode++;
            }
            
            switch (this.state) {

            case 0:
                setState(1);

                break;
            case 1:
                // When the rise animation ends, the root links two pieces above it. The first gets
                // hitCount 1 and waitTimer 2 so it keeps growing. The second gets hitCount 3 and
                // is the top. The links run root, first, top, null.
                if (resetFrameIfDone()) {
                    setState(3);
                    this.spawnSprite = this;
                    this.hitCount = 3;
                    updateBounds();
                    createSprite(65, 44, 2, this.drawLayer);
                    cameraTarget.flags = this.flags;
                    cameraTarget.attackRange = this.attackRange;
                    cameraTarget.attackCount = this.attackCount + 1;
                    cameraTarget.posX = this.posX;
                    cameraTarget.posY = this.posY - (this.bounds[3] - this.bounds[1]);
                    cameraTarget.hitCount = 1;
                    cameraTarget.spawnSprite = this;
                    cameraTarget.waitTimer = 2;
                    cameraTarget.spawnIndex = GameEngine.frameCounter;
                    GameEngine.addActor(cameraTarget);
                    // The first piece's height is needed to place the top piece above it.
                    int[] bounds = cameraTarget.updateBounds();
                    fo = cameraTarget;
                    this.targetSprite = cameraTarget;
                    cameraTarget = null;
                    createSprite(65, 44, 4, this.drawLayer);
                    cameraTarget.flags = this.flags;
                    cameraTarget.attackRange = this.attackRange;
                    cameraTarget.attackCount = this.attackCount + 2;
                    cameraTarget.posX = this.posX;
                    cameraTarget.posY = this.posY - (this.bounds[3] - this.bounds[1]) - (bounds[3] - bounds[1]);
                    cameraTarget.hitCount = 3;
                    cameraTarget.spawnSprite = this;
                    cameraTarget.targetSprite = null;
                    cameraTarget.waitTimer = 0;
                    cameraTarget.spawnIndex = GameEngine.frameCounter;
                    GameEngine.addActor(cameraTarget);
                    fo.targetSprite = cameraTarget;
                    cameraTarget = null;
                }
                break;
            case 2:
                if (this.waitTimer <= 0) {
                    updateBounds();
                    // The chain stops growing once a piece's index reaches attackRange; shrinking
                    // then waits the root's initialSpeed frames.
                    if (this.attackCount >= this.attackRange) {
                        this.hitCount = 2;
                        this.waitTimer = this.spawnSprite.initialSpeed;
                    } else {
                        // A new piece is inserted directly above this one and takes over growing.
                        // This piece drops to holding, so only the newest piece ever grows.
                        createSprite(65, 44, 2, this.drawLayer);
                        cameraTarget.flags = this.flags;
                        cameraTarget.attackRange = this.attackRange;
                        cameraTarget.attackCount = this.attackCount + 1;
                        cameraTarget.posX = this.posX;
                        cameraTarget.posY = this.posY - (this.bounds[3] - this.bounds[1]);
                        cameraTarget.updateBounds();
                        // The top piece is pushed up by exactly the new piece's height, keeping
                        // the stack contiguous.
                        this.targetSprite.posY -= (cameraTarget.bounds[3] - cameraTarget.bounds[1]);
                        cameraTarget.hitCount = 1;
                        cameraTarget.spawnSprite = this.spawnSprite;
                        cameraTarget.targetSprite = this.targetSprite;
                        cameraTarget.waitTimer = 2;
                        cameraTarget.animFrame = this.animFrame;
                        cameraTarget.spawnIndex = GameEngine.frameCounter;
                        GameEngine.addActor(cameraTarget);
                        this.targetSprite = cameraTarget;
                        cameraTarget = null;
                        this.hitCount = 3;
                    }
                } else {
                    this.waitTimer--;
                }
                break;
            }
        }

        else if (this.hitCount == 2) {
            this.spawnSprite.controlMode = -1;
            switch (this.state) {

            case 2:

                if (this.waitTimer <= 0) {
                    updateBounds();
                    fo = this.spawnSprite;
                    // This walk from the root only ends if this piece is linked from spawnSprite;
                    // an unlinked piece would walk off the chain.
                    while (fo.targetSprite != this) {
                        fo = fo.targetSprite;
                    }

                    // The piece below takes over shrinking and is relinked past this one. The
                    // piece above then drops by this one's height before this one is removed.
                    fo.hitCount = 2;
                    fo.waitTimer = 2;
                    fo.targetSprite = this.targetSprite;
                    fo.spawnIndex = GameEngine.frameCounter;
                    this.targetSprite.posY += (this.bounds[3] - this.bounds[1]);
                    GameEngine.removeActor(this);
                } else {
                    this.waitTimer--;
                }
                break;

            case 3:
                // Shrinking has reached the root, which set state 3 when it started growing. Its
                // one remaining link is removed and the idle countdown restarts from moveTimer.
                GameEngine.removeActor(this.targetSprite);
                setState(0);
                this.hitCount = 0;
                this.waitTimer = this.moveTimer;
                break;
            }
        }
        
        else if (this.hitCount == 3) {
            if (this.spawnSprite == this && this.controlMode != -1) {
                this.controlMode++;
            }

            switch (this.state) {
            case 3:
                if (this.waitTimer <= 0) {
                    this.spawnSprite.groupId = 0;
                } else {
                    this.waitTimer--;
                }
                break;
            }
        }

        // Any piece touching the active player deals one hit. Setting the root's groupId to 1
        // blocks further hits until groupId is cleared again. While holding, that happens after 12
        // frames.
        if (this.spawnSprite != null && this.spawnSprite.hitCount != 0 && this.spawnSprite.groupId == 0) {
            fo = GameEngine.player;

            if (attacking3) {
                fo = GameEngine.player2;
            }

            updateBounds();
            if (Actor.rectsOverlap(this.bounds, fo.bounds)) {
                this.spawnSprite.groupId = 1;
                if (this.spawnSprite.hitCount == 3) {
                    this.spawnSprite.waitTimer = 12;
                }
                fo.applyAction(42, attacking3 ? 14 : 5, 0, this);
            }
        }

        // Only the root counts animation frames, and the count wraps at the length of animation 44
        // of spriteTable[7].
        if (this.spawnSprite == this && this.controlMode >= GameEngine.spriteTable[7].getAnimLength(44)) {
            this.controlMode = 0;
        }
    }

    /**
     * Inactive while controlMode is 0. It rises 3 pixels per frame, or 6 when more than 200 below
     * the player, and stops while lockTimer is positive.
     */
    void chasePlayer() {
        if (this.controlMode == 0) {
            return;
        }
        
        if (hitCount == 0) {
            hitCount = 1;
            flags |= 0x10;
        } else if (hitCount == 1) {
            int step = 3;
            if (posY - GameEngine.player.posY > 200) {
                step = 6;
            }

            if (GameEngine.lockTimer <= 0) {
                posY -= step;
            }
        }

        updateBounds();
        if (waitTimer <= 0) {
            if(Actor.rectsOverlap(bounds, GameEngine.player.bounds)) {
                GameEngine.player.applyAction(42, 5, 0, this);
                // A hit is followed by a 6-frame pause before the next one.
                waitTimer = 6;
            }
        } else {
            waitTimer--;
        }

        if (GameEngine.player.bounds[3] > posY) {
            GameEngine.player.setState(49);
        }
    }

    /**
     * Requires params to be set; hitTimers[4] comes from loadRow.
     */
    void setPhase(int index) {
        loadRow(index);

        switch (this.hitTimers[4]) {
        case 1:
            setState(this.params[3]);
            this.waitTimer = 10;
            setSpeed(9);
            break;
        default:
            applyIndex(getParam3(index));
            break;
        }
    }


    void onEvent(int eventType, int val) {
        switch (eventType) {
        case 0:
            if (val != 0) {
                this.drawLayer += val;
            }
            break;
        case 1:
            // Values other than 0, 1 and 2 leave the flags unchanged.
            if (val == 1) {
                this.flags &= 0xFFFFFFDF;
            } else if (val == 0) {
                this.flags |= 0x20;
            } else {
                if (val == 2) {
                    this.flags |= 0x10;
                }
            }
            break;
        case 2:
            GameEngine.removeActor(this);
            break;
        default:
            break;
        }
    }

    void faceAndMove(int index, int splineIndex, int entryPoint) {
        loadRow(index);
        int targetX = this.hitTimers[1];
        int targetY = this.hitTimers[2];
        // Facing stays as it is when the target x equals posX.
        if (this.hitTimers[1] != this.posX) {
            if (this.hitTimers[1] >= this.posX) {
                this.facingLeft = true;
            } else {
                this.facingLeft = false;
            }
        }
        setVelocityTo(targetX, targetY, splineIndex, entryPoint);
    }

    void setParams(int index, int a, int b, int c, int firstState, int secondState, int maxSpeed) {
        if (this.params == null) {
            this.params = new short[6];
        }
        // The casts keep only the low 16 bits, so values outside the short range wrap.
        this.params[0] = (short) a;
        this.params[1] = (short) b;
        this.params[2] = (short) c;
        this.params[3] = (short) firstState;
        this.params[4] = (short) secondState;
        this.params[5] = (short) maxSpeed;
        applyIndex(index);
    }

    public void setShorts(short[] val) {
    }

    /**
     * hitCount is the carry phase: 0 idle, 1 flying to the carry point, 2 carried, 3 falling to
     * its planned spot, 4 realigning horizontally, 5 placed, 6 placed from the start.
     */
    void updateMovement2() {
        
        if (this.hitCount == 6 && this.state == 0) {
            updateBounds();
            // Tiles are 24 pixels. Every tile under the bottom edge whose value is below 12
            // becomes tile 20. For example, bounds 30..70 stamp columns 1 and 2.
            int tileX = this.bounds[0] / 24;
            int tileXMax = this.bounds[2] / 24;
            for (int tileY = this.bounds[3] / 24; tileX <= tileXMax; tileX++) {
                if (GameEngine.tileAt(tileX, tileY) < 12) {
                    GameEngine.setTile(tileX, tileY, 20);
                }
            }
            this.hitCount = 5;
            this.flags &= 0xFFFFFFEF;
            return;
        }
        
        switch (this.state) {
        case 0:
        case 3:
            if (this.hitCount == 0) {
                if (canGrab()) {
                    setState(2);
                }
            } else {
                if (this.hitCount == 1) {
                    if (this.waitTimer > 0) {
                        int side = 1;
                        if (GameEngine.player2.facingLeft) {
                            side = -1;
                        }
                        int targetX = GameEngine.player2.posX + 85 * side;
                        int targetY = GameEngine.player2.posY - 75;
                        // The remaining distance is split over the remaining frames, so the last
                        // step with waitTimer 1 covers the rest exactly. For example, 50 pixels
                        // over 3 frames moves 16, then 17, then 17.
                        this.posX = this.posX + (targetX - this.posX) / this.waitTimer;
                        this.posY += (targetY - posY) / this.waitTimer;
                        this.waitTimer--;
                    } else {
                        this.hitCount = 2;
                    }
                    return;
                }
                if (this.hitCount == 2) {
                    int side = 1;
                    if (GameEngine.player2.facingLeft) {
                        side = -1;
                    }
                    // The carry point is 85 pixels ahead of player2 on the side it faces and 75
                    // pixels above it.
                    this.posX = GameEngine.player2.posX + 85 * side;
                    this.posY = GameEngine.player2.posY - 75;
                    return;
                }
                
                if (this.hitCount == 3) {
                    // Arrival requires exact equality. The snap below guarantees it on the frame
                    // after the timer runs out.
                    if (this.posX == initialSpeed && this.posY == moveTimer) {
                        if (hitSprite == null) {
                            hitCount = 0;
                        } else {
                            hitCount = 5;
                            hitSprite.hitCount = 5;
                            updateBounds();
                            int tileX = bounds[0] / 24;
                            int tileXMax = bounds[2] / 24;
                            int tileY = bounds[3] / 24;
                            for (; tileX <= tileXMax; tileX++) {
                                if (GameEngine.tileAt(tileX, tileY) < 12) {
                                    GameEngine.setTile(tileX, tileY, 20);
                                }
                            }
                        }
                        setState(0);
                        flags &= 0xFFFFFFEF;
                    } else if (this.waitTimer > 0) {
                        this.posX += (initialSpeed - this.posX) / waitTimer;
                        this.posY += (moveTimer - posY) / waitTimer;
                        this.waitTimer--;
                    } else {
                        posX = initialSpeed;
                        posY = moveTimer;
                    }
                } else {
                    if (this.hitCount == 4) {
                        if (this.waitTimer > 0) {
                            int side = 1;
                            if (GameEngine.player2.facingLeft) {
                                side = -1;
                            }
                            int targetX = GameEngine.player2.posX + 85 * side;
                            posX = posX + (targetX - posX) / this.waitTimer;
                            this.waitTimer--;
                        } else {
                            this.hitCount = 2;
                        }
                    }
                }
            }
            break;

        case 2:
            if (this.canGrab()) {
                if (GameEngine.isKeyPressed(65568)) {
                    this.hitCount = 1;
                    this.flags |= 0x10;
                    setState(3);
                    if (GameEngine.player2.posX < this.posX) {
                        GameEngine.player2.facingLeft = false;
                    } else {
                        GameEngine.player2.facingLeft = true;
                    }
                    // The flight to the carry point lasts as long as player2's animation 56.
                    this.waitTimer = GameEngine.player2.animator.getAnimLength(56);
                    Actor.startScreen(1);
                    GameEngine.player2.setState(56);
                    // Once grappled is set, canGrab returns false for every creature until it is
                    // cleared again.
                    grappled = this;
                    GameEngine.playSound(34);
                }
            } else {
                setState(0);
            }
            break;
        }
    }

    /**
     * Plans the fall target into initialSpeed and moveTimer. The target is a matching neighbour's
     * position, or otherwise the same x on the first solid row below.
     */
    void planPath() {
        this.hitCount = 3;
        updateBounds();
        hitSprite = findNeighbour();
        if (hitSprite != null) {
            this.initialSpeed = hitSprite.posX;
            this.moveTimer = hitSprite.posY;
        } else {
            this.initialSpeed = this.posX;
            boolean onGround = false;
            int leftX = this.bounds[0];
            int rightX = this.bounds[2];
            int checkY = this.bounds[3];
            // scan down row by row until a solid tile is found under the footprint
            while (!onGround) {
                // Probes every 24 pixels across the footprint. The last probe is clamped to rightX
                // so the right edge is always checked.
                for (int px = leftX; px < rightX + 24; px += 24) {
                    if (px > rightX) {
                        px = rightX;
                    }
                    if (GameEngine.tileAt(px / 24, checkY / 24) >= 12) {
                        onGround = true;
                        break;
                    }
                }

                if (!onGround) {
                    checkY += 24;
                    // The search gives up more than 240 pixels below the bottom edge.
                    if (checkY - this.bounds[3] > 240) {
                        onGround = true;
                    }
                }
            }

            // Rounds down to a tile boundary. For example, checkY 172 gives 168, and a bottom edge
            // at 100 then gives waitTimer (168 - 100) / 6 = 11.
            this.moveTimer = checkY - checkY % 24;
        }

        // A neighbour above or level with the bottom edge gives a timer of 0 or less, which makes
        // the fall snap at once.
        this.waitTimer = (this.moveTimer - this.bounds[3]) / 6;
    }

    /**
     * The search box spans 48 pixels either side and from posY to 120 below it. The first match in
     * actor order wins, and a piece already at hitCount 5 is skipped.
     */
    Creature findNeighbour() {
        int[] searchBounds = new int[4];
        searchBounds[0] = this.posX - 48;
        searchBounds[2] = posX + 48;
        searchBounds[1] = posY + 0;
        searchBounds[3] = posY + 120;

        Creature found = null;
        for (int i = 0; i < GameEngine.actorCount; i++) {
            if (GameEngine.actors[i] != null
                    && GameEngine.actors[i].kind == 66
                    && GameEngine.actors[i].state == 1
                    && GameEngine.actors[i].hitCount != 5
                    && Actor.rectsOverlap(searchBounds, GameEngine.actors[i].bounds)) {
                found = GameEngine.actors[i];
                break;
            }
        }

        return found;
    }

    boolean canGrab() {
        int i;
        Creature grabbable = null;

        if (Actor.attacking3 && !Actor.inputLocked && Actor.grappled == null && Actor.isConfirmKeyExtended(GameEngine.player2.state)) {
            grabbable = null;

            for (i = 0; i < GameEngine.actorCount; ++i) {
                if (GameEngine.actors[i] != null
                        && GameEngine.actors[i].kind == 66
                        && (GameEngine.actors[i].state == 0 || GameEngine.actors[i].state == 2)
                        && GameEngine.actors[i].hitCount == 0
                        && Actor.rectsOverlap(GameEngine.actors[i].frameBoxes, GameEngine.player2.bounds)) {
                    // The last matching actor in the list is kept, so at most one creature returns
                    // true.
                    grabbable = GameEngine.actors[i];
                }
            }
        }

        return grabbable == this;
    }

    /**
     * Here groupId holds a rest height. While isBlinking, this actor and the player sink 1 pixel
     * per frame, pausing initialSpeed frames at the rest height. Otherwise it rises 1 pixel per
     * frame back to the rest height.
     */
    void updateFrame() {
        Actor fo = GameEngine.player;

        if (Actor.attacking3) {
            fo = GameEngine.player2;
        }

        if (GameEngine.grabbed != null
                && Actor.rectsOverlap(GameEngine.grabbed.bounds, this.bounds)
                && (this.state == 3 || this.state == 4)) {
            setState(5);
            collideWith(this);
            if (this.isBlinking) {
                fo.setMountState(0);
                fo.attachedTo = null;
            }
        } else {
            switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 8:
            case 9:
            case 10:
                if (this.isBlinking) {
                    if (this.posY == this.groupId && this.waitTimer > 0) {
                        --this.waitTimer;
                    } else {
                        ++this.posY;
                        ++fo.posY;
                    }
                } else if (this.posY >= this.groupId) {
                    int step;
                    if (1 > this.posY - this.groupId) {
                        step = this.posY - this.groupId;
                    } else {
                        step = 1;
                    }
                    this.posY -= step;
                    if (step == 0) {
                        this.waitTimer = this.initialSpeed;
                    }
                }

                // States 0 to 2 switch to 8 to 10 while at the rest height and back once it
                // leaves.
                if (this.posY == this.groupId && this.state <= 2) {
                    setState(this.state + 8);
                } else if (this.posY != this.groupId && this.state >= 8) {
                    setState(this.state - 8);
                }
                collideWith(this);
                return;
            case 3:
                collideWith(this);
                if (this.isBlinking) {
                    setState(4);
                }
                break;
            case 4:
                collideWith(this);
                --this.waitTimer;
                if (this.waitTimer <= 0) {
                    setState(5);
                    if (this.isBlinking) {
                        fo.setMountState(0);
                        fo.attachedTo = null;
                    }
                }
                break;
            case 5:
            case 11:
                if (resetFrameIfDone()) {
                    GameEngine.removeActor(this);
                }
                break;
            case 6:
            case 7: {
                if (GameEngine.player.attachment == this && !Actor.rectsOverlap(this.bounds, GameEngine.player.bounds)) {
                    GameEngine.player.setAttachment(null);
                    break;
                }

                // && binds tighter than ||. The grab is skipped without key 16388 or a direction
                // state, without overlap, or when already attached.
                if (!GameEngine.isKeyDown(16388) && !Actor.isDirectionKey(GameEngine.player.state)
                        || !Actor.rectsOverlap(this.bounds, GameEngine.player.bounds)
                        || GameEngine.player.attachment == this) {
                    break;
                }

                // try the grab pose and keep it only if it still touches this object
                int savedState = GameEngine.player.state;
                int savedFrame = GameEngine.player.animFrame;
                // The state is written directly rather than through setState, so the trial pose
                // can be undone exactly below.
                GameEngine.player.state = 164;
                GameEngine.player.animFrame = 0;
                GameEngine.player.updateBounds();
                if (Actor.rectsOverlap(this.bounds, GameEngine.player.bounds)) {
                    GameEngine.player.setState(164);
                    GameEngine.player.setAttachment(this);
                    // The player is put 8 pixels to the side of this object's centre, facing it.
                    int centerX = (this.bounds[0] + this.bounds[2]) / 2;
                    if (centerX >= GameEngine.player.posX) {
                        GameEngine.player.facingLeft = false;
                        GameEngine.player.posX = centerX - 8;
                    } else {
                        GameEngine.player.facingLeft = true;
                        GameEngine.player.posX = centerX + 8;
                    }

                    GameEngine.player.velX = 0;
                    GameEngine.player.accelY = 0;
                    GameEngine.player.velY = 0;
                    GameEngine.player.accel = 0;
                } else {
                    GameEngine.player.state = savedState;
                    GameEngine.player.animFrame = savedFrame;
                    GameEngine.player.updateBounds();
                }
                break;
            }
            case 12:
                collideWith(this);
                // Once started, waitTimer counts up, and after three more frames the state becomes
                // 11.
                if (this.waitTimer > 0) {
                    ++this.waitTimer;
                    if (this.waitTimer > 3) {
                        setState(11);
                        if (this.isBlinking) {
                            fo.setMountState(0);
                            fo.attachedTo = null;
                        }
                    }
                } else if (GameEngine.grabbed != null
                        && (GameEngine.grabbed.state == 1 || GameEngine.grabbed.state == 11)
                        && Actor.rectsOverlap(GameEngine.grabbed.bounds, this.bounds)) {
                    ++this.waitTimer;
                    GameEngine.grabbed.setState(11);
                }
                break;
            }
        }
    }

    void checkTrigger() {
        Actor fo = GameEngine.player;

        if (Actor.attacking3) {
            fo = GameEngine.player2;
        }

        // State pairs: 1 to 2 removes the actor; 3, 4, 5 and 7, 8, 9 stop at the last state.
        switch (this.state) {
        case 1:
            if (Actor.rectsOverlap(this.bounds, fo.bounds)) {
                setState(2);
            }
            break;
        case 2:
            if (resetFrameIfDone()) {
                GameEngine.removeActor(this);
            }
            break;
        case 3:
            if (Actor.rectsOverlap(this.bounds, fo.bounds)) {
                setState(4);
            }
            break;
        case 4:
            if (resetFrameIfDone()) {
                setState(5);
            }
            break;
        case 7:
            if (Actor.rectsOverlap(this.bounds, fo.bounds)) {
                setState(8);
            }
            break;
        case 8:
            if (resetFrameIfDone()) {
                setState(9);
            }
            break;
        }
    }

    /**
     * After this, params is null, so applyIndex, setPhase and clearParams need another setParams
     * first.
     */
    void clearParams() {
        short nextState = this.params[4];
        short nextSpeed = this.params[5];
        setState(nextState);
        setSpeed(nextSpeed);
        this.params = null;
    }
    
    void applyIndex(int pathRow) {
        // A negative row ends the path and applies the final state and speed.
        if (pathRow >= 0) {
            this.pathRow = pathRow;
            setState(this.params[2]);
            faceAndMove(this.pathRow, this.params[0], this.params[1]);
            setSpeed(8);
        } else {
            clearParams();
        }
    }

    /**
     * Probes one pixel beyond the leading edge, 12 pixels above the bottom, and returns true on
     * any nonzero tile. In state 5, a left move puts the left edge on the right side of the probed
     * tile, and a right move puts the right edge at one tile before the probed one.
     */
    public boolean hasFloorAhead(boolean forwardLeft) {
        int probeX;
        boolean blocked = false;
        if (forwardLeft) {
            probeX = this.bounds[0] - 1;
        } else {
            probeX = this.bounds[2] + 1;
        }
        
        if (GameEngine.tileAt(probeX / 24, (this.bounds[3] - 12) / 24) > 0) {
            this.velX = 0;
            if (this.state == 5) {
                int newX;
                if (forwardLeft) {
                    newX = (probeX / 24 + 1) * 24 + (this.posX - this.bounds[0]);
                } else {
                    newX = (probeX / 24 - 1) * 24 + (this.posX - this.bounds[2]);
                }
                this.posX = newX;
            }

           blocked = true;
        }

        return blocked;
    }
    
    void setPosition(int index) {
        loadRow(index);
        int rowX = this.hitTimers[1];
        int rowY = this.hitTimers[2];
        this.posX = rowX;
        this.posY = rowY;
    }

    void drawColumn(Command g) {
        int y = this.bounds[1];
        int count = 0;
        
        // Draws upward in 7-pixel steps. The test comes after drawing, so the piece past the
        // camera top or on a solid tile is still drawn. For example, bounds[1] 100 and cameraY 80
        // draw at 100, 93, 86 and 79.
        while (count == 0) {
            this.animator.drawFrame(g, 6, this.posX - GameEngine.cameraX, y - GameEngine.cameraY, 0, 0, 0);
            if (y < GameEngine.cameraY || GameEngine.tileAt(this.posX / 24, y / 24) >= 12) {
                ++count;
            }
            y -= 7;
        }
    }
}
