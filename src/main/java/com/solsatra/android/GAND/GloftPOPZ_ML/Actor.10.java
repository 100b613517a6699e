package com.solsatra.android.GAND.GloftPOPZ_ML;

public class Actor implements Updatable, Layout {
    public static Creature cameraTarget;
    public static boolean frozen;
    public static int fps;
    public static boolean attacking3;
    public int[] bounds;
    public int[] altBounds;
    public Animator animator;
    public Creature child;
    public Creature attachment;
    public int velX;
    public int accelY;
    public int posX;
    public int posY;
    public int anchorX;
    public boolean facingLeft;
    protected int anchorX2;
    protected int anchorY;
    protected int airTime;
    protected int airTime2;
    protected int tileLeft;
    protected int tileRight;
    public int kind;
    protected int leftPattern;
    protected int moveDirB;
    protected boolean blocked2;
    protected boolean canJump;
    protected boolean canAttack;
    protected boolean canBeHit;
    protected boolean canCollect;
    protected boolean isFlipped;
    public int state = -1;
    public int maxLife = 100;
    public int depth = 10;

    public void spawnSplash() {
        // Two sprites, in states 4 and 0, are placed at the centre of the player's frame box.
        // Nothing is spawned while attacking3 is set or the player has no frame box.
        if (!attacking3 && GameEngine.player.frameBoxes != null) {
            createSprite(75, 49, 4, 201);
            cameraTarget.flags |= 16;
            cameraTarget.posX = (GameEngine.player.frameBoxes[0] + GameEngine.player.frameBoxes[2]) / 2;
            cameraTarget.posY = (GameEngine.player.frameBoxes[1] + GameEngine.player.frameBoxes[3]) / 2;
            cameraTarget.facingLeft = GameEngine.player.posX > this.posX;
            GameEngine.recycleObject(cameraTarget);
            cameraTarget = null;
            createSprite(75, 49, 0, 201);
            cameraTarget.flags |= 16;
            cameraTarget.posX = (GameEngine.player.frameBoxes[0] + GameEngine.player.frameBoxes[2]) / 2;
            cameraTarget.posY = (GameEngine.player.frameBoxes[1] + GameEngine.player.frameBoxes[3]) / 2;
            cameraTarget.facingLeft = (attacking3 ? GameEngine.cursorActor : GameEngine.player).posX > this.posX;
            GameEngine.recycleObject(cameraTarget);
            cameraTarget = null;
        }
    }

    public void spawnFloater() {
        createSprite(75, 49, GameEngine.randomRange(0, 2) == 0 ? 2 : 3, 201);
        cameraTarget.flags |= 16;
        // This uses the facing copied from this actor, so the 4 px shift is applied before the
        // facing is reassigned below.
        cameraTarget.posX += cameraTarget.facingLeft ? -4 : 4;
        cameraTarget.posY -= 20;
        cameraTarget.facingLeft = (attacking3 ? GameEngine.cursorActor : GameEngine.player).posX > this.posX;
        GameEngine.recycleObject(cameraTarget);
        cameraTarget = null;
    }

    public boolean canReach() {
        boolean z;
        if (GameEngine.levelTypes[GameEngine.levelIndex] != 4 || this.kind == 37) {
            // Depth is the distance from the view centre, measured in half-view units
            int x = this.posX - (GameEngine.cameraX2 + Layout.halfWidth);
            int y = this.posY - (GameEngine.cameraY + Layout.halfHeight);
            if (y < 0) {
                y = -y;
            }
            if (x < 0) {
                x = -x;
            }
            this.depth = (y / Layout.halfHeight) + (x / Layout.halfWidth);
            updateBounds();
            if (this.kind == 7) {
                // A kind 7 actor with no bounds always counts as reachable.
                z = this.bounds == null ? true : rectsOverlap(attacking3 ? GameEngine.cursorActor.bounds : GameEngine.player.bounds, this.bounds);
            } else {
                z = this.kind == 64 ? rectsOverlap(GameEngine.cameraRect, this.bounds) : rectsOverlap(GameEngine.cameraRect, this.altBounds);
            }
        } else if (this.anchorX <= (GameEngine.cameraX >> 8) - 520 || this.anchorX >= (GameEngine.cameraX >> 8) - 96) {
            z = false;
        } else {
            if (this.animator != null) {
                this.animator.scaleX = this.animator.scaleY = this.maxLife;
            }
            updateBounds();
            this.depth = 0;
            z = true;
        }
        return z;
    }

    protected void pushTarget(boolean cursor) {
        // frozen is cleared on every call. Only a kind 42 pusher sets it again.
        frozen = false;
        Actor target;
        if (cursor) {
            target = GameEngine.cursorActor;
        } else {
            target = GameEngine.player;
            if (target.state == 177) {
                return;
            }
        }
        if (rectsOverlap(target.bounds, this.bounds)) {
            // The target is pushed back only when it moves toward this actor or stands still. It
            // is placed 10 px beyond half this actor's width.
            if (target.posX <= this.posX && target.velX >= 0) {
                target.posX = (this.posX - 10) - ((this.bounds[2] - this.bounds[0]) / 2);
                target.accelY = 0;
                target.velX = 0;
                if (this.kind == 42) {
                    frozen = true;
                }
            } else if (target.posX > this.posX && target.velX <= 0) {
                target.posX = this.posX + 10 + ((this.bounds[2] - this.bounds[0]) / 2);
                target.accelY = 0;
                target.velX = 0;
                if (this.kind == 42) {
                    frozen = true;
                }
            }
        }
    }

    public void spawnAt(int id, int x, int y) {
        // A call does nothing while a child exists.
        if (this.child == null) {
            spawnOwned(7, 7, id, 302);
            this.child.posX = x;
            this.child.posY = y;
            this.child.facingLeft = false;
        }
    }

    // Probes the tile columns just left and right of the bounds for walls and,
    // when asked to, snaps the position back out of the wall that was hit.
    public void updatePhysics(boolean output) {
        this.canBeHit = true;
        this.isFlipped = false;
        int offset = computeTileOffset();
        int left = this.bounds[0] - 1;
        int right = this.bounds[2] + 1;
        int top = this.bounds[1];
        int bottom = this.bounds[3] - 12;
        if (this.state == 2) {
            bottom -= 12;
        }
        this.canJump = false;
        this.canAttack = false;
        this.blocked2 = false;
        this.tileLeft = 0;
        this.tileRight = 0;
        if (output) {
            if (this.canCollect) {
                if (this.airTime2 >= 10) {
                    this.posY -= offset;
                } else if (this.airTime >= 12 && this.airTime != 23) {
                    this.blocked2 = true;
                    this.posY += 25 - (top % 24);
                }
            }
            updateBounds();
            left = this.bounds[0] - 1;
            right = this.bounds[2] + 1;
            top = this.bounds[1];
            bottom = this.bounds[3] - 12;
        }
        int topLeft = GameEngine.getTile(left / 24, (top / 24) - 1);
        int topRight = GameEngine.getTile(right / 24, (top / 24) - 1);
        for (int tileY = top / 24; tileY <= bottom / 24; tileY++) {
            int leftTile = GameEngine.getTile(left / 24, tileY);
            // Only a higher tile id replaces the one already kept, so tileLeft is the largest id
            // seen on the left.
            if (leftTile > this.tileLeft) {
                this.tileLeft = leftTile;
                // Ids 18 to 23 and 8 count as wall. The count runs from the hit row down to the
                // bottom row, inclusive. It starts one row higher when the tile above the top is
                // also wall. Example: bottom row 4 and hit row 3 give 2.
                if ((this.tileLeft >= 18 && this.tileLeft <= 23) || this.tileLeft == 8) {
                    if (topLeft < 18 || topLeft > 23) {
                        this.leftPattern = (bottom / 24 - tileY) + 1;
                    } else {
                        this.leftPattern = (bottom / 24 - ((top / 24) - 1)) + 1;
                    }
                    this.canJump = true;
                }
            }
            int rightTile = GameEngine.getTile(right / 24, tileY);
            if (rightTile > this.tileRight) {
                this.tileRight = rightTile;
                if ((this.tileRight >= 18 && this.tileRight <= 23) || this.tileRight == 8) {
                    if (topRight < 18 || topRight > 23) {
                        this.moveDirB = (bottom / 24 - tileY) + 1;
                    } else {
                        this.moveDirB = (bottom / 24 - ((top / 24) - 1)) + 1;
                    }
                    this.canAttack = true;
                }
            }
            // The scan stops at the first row where either side finds a wall.
            if (this.canJump || this.canAttack) {
                break;
            }
        }
        if (output && this.canBeHit) {
            // A wall on both sides or on neither side clears both flags and moves nothing.
            if (this.canJump == this.canAttack) {
                this.canAttack = false;
                this.canJump = false;
            } else if (this.velX <= 0) {
                if (this.canJump) {
                    // Adding 24 keeps the modulo non-negative. For example left 50 gives 74 % 24 =
                    // 2, so posX moves right by 21.
                    this.posX += 24 - ((left + 24) % 24) - 1;
                    computeTileOffset();
                } else {
                    // For example right 77 gives 77 % 24 = 5, so posX moves left by 5.
                    this.posX -= right % 24;
                    computeTileOffset();
                }
            } else if (this.canAttack) {
                this.posX -= right % 24;
                computeTileOffset();
            } else {
                this.posX += 24 - ((left + 24) % 24) - 1;
                computeTileOffset();
            }
        }
        updateBounds();
        this.anchorX2 = (this.bounds[0] + this.bounds[2]) >> 1;
        this.anchorY = (this.bounds[1] + this.bounds[3]) >> 1;
    }

    /**
     * Any existing child is dropped without being recycled before the new sprite replaces it.
     */
    public void spawnOwned(int kind, int anim, int state, int layer) {
        if (this.child != null) {
            this.child = null;
        }
        createSprite(kind, anim, state, layer);
        this.child = cameraTarget;
        cameraTarget = null;
    }

    /**
     * The new sprite is left in the static cameraTarget. Callers must take it from there and set
     * cameraTarget back to null.
     */
    public void createSprite(int kind, int anim, int state, int layer) {
        cameraTarget = new Creature();
        cameraTarget.animIndex = -1;
        cameraTarget.depth = 0;
        cameraTarget.kind = kind;
        cameraTarget.animator = GameEngine.getCachedFont(anim);
        cameraTarget.setState(state);
        cameraTarget.drawLayer = layer;
        cameraTarget.posX = this.posX;
        cameraTarget.posY = this.posY;
        cameraTarget.anchorX = this.anchorX + 1;
        cameraTarget.facingLeft = this.facingLeft;
        cameraTarget.updateBounds();
    }

    void setAttachment(Creature a) {
        if (this.attachment != null) {
            // Clearing with -257 removes only bit 256 and leaves the other flags as they were.
            this.attachment.flags &= -257;
            this.attachment = null;
        }
        if (a != null) {
            this.attachment = a;
            this.attachment.flags |= 256;
        }
    }

    /**
     * The shared static meter is clamped to 0..max. For example, at 95 with max 100, a charge of
     * 10 fills it and returns true.
     */
    protected boolean accumulateMeter(int flag, int max, int charge, int decay) {
        if (GameEngine.hasEnabledFlag(flag)) {
            fps += charge;
        } else {
            fps -= decay;
        }
        if (fps < 0) {
            fps = 0;
        }
        if (fps > max) {
            fps = max;
        }
        return fps >= max;
    }

    boolean collidesWith(Creature other) {
        if (other == null) {
            return false;
        }
        // On type 4 levels, objects too far apart along anchorX never collide. Kind 29 gets twice
        // the reach.
        if (GameEngine.levelTypes[GameEngine.levelIndex] == 4 && Math.abs(this.anchorX - other.anchorX) > ((-GameEngine.cameraDrift) >> 8) * 1 && this.kind != 29) {
            return false;
        }
        if (GameEngine.levelTypes[GameEngine.levelIndex] == 4 && Math.abs(this.anchorX - other.anchorX) > ((-GameEngine.cameraDrift) >> 8) * 2 && this.kind == 29) {
            return false;
        }
        if (this.kind == 38 && other.kind == 39 && GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
            return intersects(this.bounds, other.bounds);
        }
        if (this.kind == 29 && other.kind == 37) {
            return intersects(this.bounds, other.bounds);
        }
        return rectsOverlap(this.bounds, other.bounds);
    }
}
