package com.solsatra.android.GAND.GloftPOPZ_ML;

public class Creature extends Actor {
    public static Creature[] activeActors;
    static Creature cachedActor = null;
    short[] params;

    /**
     * hitCount 0 copies health and state from the attachment; hitCount 1 walks states 1, 2, 3, 6
     * and 7, releasing the attachment and then removing this actor.
     */
    private void updateTarget() {
        if (GameEngine.playMode == 2) {
            updateAltMode();
            return;
        }
        // The attachment is looked up lazily from partnerIndex and stays null while no partner is
        // set.
        if (attachment == null && partnerIndex != -1)
            attachment = GameEngine.getActor(partnerIndex);
        if (attachment == null) return;
        final int n = this.hitCount;
        switch (n) {
            default: {
                return;
            }
            case 0: {
                health = attachment.health;
                attackCount = attachment.state;
                // Flag 0x80 is set while the attachment is held and cleared again when it is
                // released in state 2.
                attachment.flags |= 0x80;
                return;
            }
            case 1: {
                final int state5 = this.state;
                switch (state5) {
                    default: {
                        return;
                    }
                    case 1: {
                        this.pushTarget(Actor.attacking3);
                        final int flags = this.flags;
                        this.flags = (flags & 0xFFFFFF7F);
                        if (this.resetFrameIfDone())
                            this.setState(2);
                        return;
                    }
                    case 2: {
                        this.pushTarget(Actor.attacking3);
                        // initialSpeed 1 forces a single release even while the attachment is
                        // busy, and it is cleared after use.
                        if ((this.attackRange > 0 && attachment.isIdleState()) || this.initialSpeed == 1) {
                            if (attachment.kind == 53) {
                                final int n2 = GameEngine.random(0, 3);
                                if (n2 == 1) {
                                    attachment.controlMode = 1;
                                }
                                else if (n2 == 2) {
                                    attachment.controlMode = 2;
                                }
                                else {
                                    attachment.controlMode = 0;
                                }
                            }
                            attachment.flags &= 0xFFFFFF7F;
                            attachment.flags |= 0x10;
                            attachment.posX = this.posX;
                            attachment.posY = this.posY;
                            attachment.health = this.health;
                            // The attachment receives the state saved in attackCount when it was
                            // first copied.
                            attachment.setState(attackCount);
                            attachment.snapToTileRow();
                            // After snapping to its row, a kind-53 attachment whose tile below is
                            // under 12 goes to state 17 instead.
                            if (attachment.kind == 53 && GameEngine.getTile(attachment.posX / 24, (attachment.posY + 12) / 24) < 12)
                                attachment.setState(17);
                            if (attachment.kind == 38) {
                                attachment.gridX = attachment.posX;
                                attachment.gridY = attachment.posY;
                            }
                            // attackRange counts the remaining releases; at 0 the sequence moves
                            // on to state 3.
                            -- this.attackRange;
                            this.initialSpeed = 0;
                        }
                        if (this.attackRange <= 0)
                            this.setState(3);
                        return;
                    }
                    case 3: {
                        if (this.resetFrameIfDone())
                            this.setState(6);
                        return;
                    }
                    case 6: {
                        // Removal waits until the last release is done and the attachment is idle
                        // again.
                        if (this.attackRange <= 0 && attachment.isIdleState())
                            this.setState(7);
                        return;
                    }
                    case 7: {
                        if (this.resetFrameIfDone())
                            GameEngine.removeActor(this);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Idle actors of kinds 34, 27, 53 and 38 are removed first. Kind 34 clears hero and poolFull,
     * and the others give back one poolFree.
     */
    static void updateSpawns() {
        for (int i = 0; i < GameEngine.actorCount; i++) {
            if (GameEngine.actors[i] != null && (GameEngine.actors[i].kind == 34 || GameEngine.actors[i].kind == 27 || GameEngine.actors[i].kind == 53 || GameEngine.actors[i].kind == 38) && GameEngine.actors[i].isIdleState()) {
                if (GameEngine.actors[i].kind == 34) {
                    Actor.poolFull = false;
                    Actor.hero = null;
                } else {
                    Actor.poolFree--;
                }
                GameEngine.removeActor(GameEngine.actors[i]);
            }
        }
        final int posX = Actor.spritePool[4].posX;
        if (!Actor.poolFull) {
            // After 30 spawns, and once none of them is left, one of the two sprites is marked by
            // which side of sprite 4 the player is on, and the counters are reset.
            if (Actor.poolUsed >= 30) {
                if (Actor.poolFree <= 0) {
                    if (GameEngine.player.posX > posX) {
                        Actor.spritePool[0].groupId = 2;
                    } else {
                        Actor.spritePool[1].groupId = 2;
                    }
                    Actor.poolFull = true;
                    Actor.poolFree = 0;
                    Actor.poolUsed = 0;
                }
            } else if (Actor.poolCount <= 0) {
                if (Actor.poolFree < 3) {
                    // Picks repeat only if they are not back to back, since n4 holds just the
                    // previous pick; a skipped duplicate still uses up an iteration.
                    int n5 = GameEngine.random(0, 2) + 1;
                    int n4 = -1;
                    for (; n5 > 0; n5--) {
                        final int p2 = GameEngine.random(0, 5);
                        if (p2 != n4) {
                            Actor.spritePool[p2].groupId = 1;
                            Actor.poolUsed++;
                            Actor.poolFree++;
                            n4 = p2;
                        }
                    }
                    // Spawning then pauses for 75 calls.
                    Actor.poolCount = 75;
                }
            } else {
                Actor.poolCount--;
            }
        }
    }

    private void updateStateTimer() {
        final int state = this.state;
        switch (state) {
            default: {
                break;
            }
            case 1:
            case 6: {
                this.waitTimer--;
                if (this.waitTimer < 0)
                    this.setState(2);
                break;
            }
            case 2:
            case 7: {
                this.tryAttackPlayer();
                if (this.resetFrameIfDone()) {
                    this.waitTimer = this.initialSpeed;
                    this.setState(4);
                }
                break;
            }
            case 3:
            case 8: {
                if (!this.resetFrameIfDone())
                    this.tryAttackPlayer();
                // controlMode must be nonzero here, because a zero modulus throws
                // ArithmeticException. The state changes on one residue per cycle of controlMode
                // frames.
                if (GameEngine.frameCounter % this.controlMode == this.collisionMask) {
                    this.waitTimer = this.moveTimer;
                    this.setState(1);
                }
                break;
            }
            case 4:
            case 9: {
                this.tryAttackPlayer();
                this.waitTimer--;
                if (this.waitTimer < 0)
                    this.setState(3);
                break;
            }
        }
        // States 5 and up are the group-1 copies of states 0 to 4
        if (this.groupId == 1 && this.state < 5)
            this.state += 5;
    }

    private void tryAttackPlayer() {
        this.updateBounds();
        // maxLives is a static counter shared by every creature, so all of them together land at
        // most one hit per 31 calls.
        ++Actor.maxLives;
        Actor fighter;
        if (Actor.attacking3) {
            fighter = GameEngine.companion;
        } else {
            fighter = GameEngine.player;
        }
        // The counter resets only on a hit, so it keeps rising between hits.
        if (Actor.maxLives > 30 && Actor.rectsOverlap(this.frameBoxes, fighter.bounds)) {
            Actor.maxLives = 0;
            fighter.applyAction(4, Actor.attacking3 ? 14 : 5, 0, this);
        }
    }

    private void updateAi() {
        if (this.animIndex >= 0) {
        }
        // Reach is not tested while the actor is in states 2 to 5.
        if (this.state < 2 || this.state > 5) {
            this.engaged = this.canReach();
            if (this.engaged) {
                GameEngine.focusedEnemy = this;
                if (this.health > 0)
                    GameEngine.enemyBarMode = 1;
            }
        }
        final int state = this.state;
        switch (state) {
            default: {
                break;
            }
            case 0: {
                // scrollPosition is 8.8 fixed point. With truncating division, the test holds
                // whenever anchorX is at least the scroll pixel minus 207.
                if ((this.anchorX - (GameEngine.scrollPosition >> 8)) / -8 <= 25) {
                    this.flags |= 0x10;
                    this.anchorX = (GameEngine.scrollPosition >> 8) - 200;
                    if (GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
                        GameEngine.encounterState = 1;
                        GameEngine.messageIndex = 0;
                        GameEngine.messageTexts[0] = GameEngine.getText(GameEngine.textBank, 2);
                        GameEngine.messageTexts[1] = GameEngine.getText(GameEngine.textBank, 5);
                        break;
                    }
                    GameEngine.encounterState = 2;
                    this.finishEncounter();
                }
                break;
            }
            case 2:
            case 3: {
                if (this.attachment != null) {
                    this.posX = this.attachment.posX;
                    this.posY = this.attachment.posY;
                }
                if (this.resetFrameIfDone()) {
                    this.velX = this.initialSpeed;
                    this.velY = this.moveTimer;
                    this.accelX = this.groupId;
                    this.attachment = null;
                    this.setState(4);
                }
                break;
            }
            case 4: {
                ++this.waitTimer;
                if (!Actor.rectsOverlap(this.bounds, GameEngine.player.bounds)) {
                    if (this.posY - GameEngine.cameraY > Drawable.screenHeight) {
                        GameEngine.removeActor(this);
                    }
                    break;
                }
                this.accelX = 0;
                this.velY = 0;
                this.velX = 0;
                GameEngine.player.applyAction(44, 0, 0, this);
                this.setState(5);
                break;
            }
            case 5: {
                if (this.resetFrameIfDone() || this.posY - GameEngine.cameraY > Drawable.screenHeight) {
                    GameEngine.removeActor(this);
                    break;
                }
                break;
            }
            case 6: {
                if (this.posX <= GameEngine.player.posX - 4) {
                    this.velX = 1024;
                }
                else if (this.posX >= GameEngine.player.posX + 4) {
                    this.velX = -1024;
                }
                else {
                    this.velX = 0;
                }
                if (this.animFrame == 1 && this.altFrameSet == 0) {
                    // The projectile's per-step deltas are the distance divided by 16, matching
                    // attackRange 16, so it covers the full distance to the player in 16 steps.
                    this.createSprite(61, 43, 2, this.drawLayer + 1);
                    Actor.cameraTarget.attackRange = 16;
                    Actor.cameraTarget.initialSpeed = (GameEngine.player.posX - this.posX << 8) / 16;
                    Actor.cameraTarget.moveTimer = (GameEngine.player.posY - this.posY << 8) / 16;
                    Actor.cameraTarget.groupId = (GameEngine.player.anchorX - this.anchorX << 8) / 16;
                    Actor.cameraTarget.waitTimer = 0;
                    Actor.cameraTarget.attachment = this;
                    Actor.cameraTarget.flags |= 0x10;
                    GameEngine.addActor(Actor.cameraTarget);
                    Actor.cameraTarget = null;
                }
                // Four extra landings repeat state 6; after that the encounter ends.
                if (this.airborne) {
                    if (this.attackCount < 4) {
                        this.state = -1;
                        this.setState(6);
                        ++this.attackCount;
                        break;
                    }
                    this.finishEncounter();
                    break;
                }
                else {
                    break;
                }
            }
            case 7: {
                // A shot fires when waitTimer is 0 and then on every 13th update, each crossing
                // the gap in 26 steps.
                if (this.waitTimer % 13 == 0) {
                    this.createSprite(61, 43, 3, this.drawLayer + 1);
                    Actor.cameraTarget.attackRange = 26;
                    Actor.cameraTarget.initialSpeed = 0;
                    Actor.cameraTarget.moveTimer = (GameEngine.player.posY - this.posY << 8) / 26;
                    Actor.cameraTarget.groupId = (GameEngine.player.anchorX - this.anchorX << 8) / 26;
                    Actor.cameraTarget.waitTimer = 0;
                    Actor.cameraTarget.flags |= 0x10;
                    GameEngine.addActor(Actor.cameraTarget);
                    Actor.cameraTarget = null;
                }
                ++this.waitTimer;
                int n;
                if (GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
                    n = GameEngine.arenaRight - 10;
                }
                else {
                    final int maxAmmo = Actor.maxAmmo;
                    n = Actor.maxCoins;
                }
                // The right limit depends on the level type, while the left limit is always
                // maxAmmo.
                if (this.velX > 0 && this.posX >= n || this.velX < 0 && this.posX <= Actor.maxAmmo) {
                    this.finishEncounter();
                }
                break;
            }
            case 8: {
                if (this.resetFrameIfDone()) {
                    this.setState(11);
                    // The player's x is stored in attackRange so the sprite placed in state 11
                    // appears where the player was at that moment.
                    this.attackRange = GameEngine.player.posX;
                    break;
                }
                break;
            }
            case 9: {
                if (this.resetFrameIfDone()) {
                    this.setState(8);
                    this.posX = GameEngine.player.posX;
                    break;
                }
                break;
            }
            case 10: {
                if (this.resetFrameIfDone()) {
                    this.spawnFloater();
                    this.setState(21);
                    break;
                }
                break;
            }
            case 11: {
                if (this.resetFrameIfDone()) {
                    this.setState(12);
                    this.createSprite(61, 43, 13, 99);
                    Actor.cameraTarget.posX = this.attackRange;
                    Actor.cameraTarget.posY = GameEngine.player.posY;
                    Actor.cameraTarget.facingLeft = (Actor.cameraTarget.posX <= GameEngine.player.posX);
                    this.setAttachment(Actor.cameraTarget);
                    Actor.cameraTarget = null;
                    this.waitTimer = 0;
                    break;
                }
                break;
            }
            case 12: {
                ++this.waitTimer;
                // The attachment moves 4 px on each of 15 updates (waitTimer 5 to 19), 60 px in
                // all, and is released at 25.
                if (this.waitTimer >= 5 && this.waitTimer < 20) {
                    this.attachment.posX += (this.attachment.facingLeft ? 4 : -4);
                }
                if (Actor.containsPoint(this.attachment.posX, this.attachment.posY, GameEngine.player.bounds)) {
                    GameEngine.player.applyAction(44, 0, 0, this);
                }
                if (this.waitTimer >= 25) {
                    this.setAttachment(null);
                    int n3 = 1;
                    // Level type 4 allows two repeats of the 9-8-11-12 cycle; the others allow
                    // one.
                    if (GameEngine.levelTypes[GameEngine.levelIndex] == 4) {
                        n3 = 2;
                    }
                    if (this.attackCount < n3) {
                        this.setState(9);
                        ++this.attackCount;
                        break;
                    }
                    this.finishEncounter();
                    break;
                }
                break;
            }
            case 15: {
                ++this.waitTimer;
                if (this.waitTimer > 7) {
                    this.setState(7);
                    this.waitTimer = 0;
                    if (this.posX - GameEngine.cameraX < Drawable.screenWidth / 2) {
                        this.velX = 1280;
                    }
                    else {
                        this.velX = -1280;
                    }
                    break;
                }
                break;
            }
            case 16: {
                if (Math.abs(this.posX - GameEngine.player.posX) > 40) {
                    this.velX = ((this.posX > GameEngine.player.posX) ? -3072 : 3072);
                    break;
                }
                this.velX = 0;
                break;
            }
            case 17: {
                if (this.resetFrameIfDone()) {
                    this.setState(18);
                    this.velY = 0;
                    this.posY = GameEngine.companion.posY;
                    break;
                }
                break;
            }
            case 18: {
                if (this.resetFrameIfDone()) {
                    this.setState(19);
                    break;
                }
                break;
            }
            case 19: {
                ++this.waitTimer;
                if (Actor.rectsOverlap(this.bounds, GameEngine.player.frameBoxes)) {
                    // Damage is applied on every update that overlaps, not once per contact.
                    this.health -= Actor.durations[GameEngine.difficulty];
                    this.spawnSplash();
                    GameEngine.playSound(26);
                    if (this.health <= 0) {
                        GameEngine.playMusic(0);
                        this.setState(10);
                        GameEngine.enemyBarMode = 0;
                    }
                }
                if (this.waitTimer > 150) {
                    this.waitTimer = 0;
                    this.setState(20);
                    break;
                }
                break;
            }
            case 20: {
                // Rises 20 px per update and is clamped at maxHealth before the encounter ends.
                if (this.posY > Actor.maxHealth) {
                    this.posY -= 20;
                    break;
                }
                this.posY = Actor.maxHealth;
                this.finishEncounter();
                break;
            }
            case 21: {
                if (this.resetFrameIfDone()) {
                    GameEngine.removeActor(this);
                    GameEngine.encounterState = 0;
                    break;
                }
                break;
            }
        }
        // Collision with active actors applies only in level type 4 and outside states 2 to 5. At
        // most one hit is taken per update, because the loop returns at the first match.
        if (GameEngine.levelTypes[GameEngine.levelIndex] != 4 || (this.state >= 2 && this.state <= 5)) {
            return;
        }
        for (int i = 0; i < Creature.activeActors.length; ++i) {
            if (Creature.activeActors[i] != null && Creature.activeActors[i].state == 0 && (Creature.activeActors[i].flags & 0x10) != 0x0 && this.collidesWith(Creature.activeActors[i])) {
                this.health -= Actor.durations[GameEngine.difficulty];
                Creature.activeActors[i].setState(1);
                // The struck actor is set to state 1 and stopped, so it no longer passes the
                // state-0 test on later updates.
                Creature.activeActors[i].anchorX = this.anchorX + 1;
                final Creature creature = Creature.activeActors[i];
                final int n5 = 0;
                creature.velX = n5;
                Creature.activeActors[i].velY = n5;
                Creature.activeActors[i].accelX = 0;
                GameEngine.playSound(26);
                if (this.health <= 0) {
                    GameEngine.playMusic(0);
                    this.setState(10);
                    GameEngine.enemyBarMode = 0;
                    return;
                }
                return;
            }
        }
    }

    /**
     * Caches the first kind-65 actor in state 5 or 7 with hitCount 1, and clears the cache when
     * there is none.
     */
    static boolean findHolder() {
        for (int i = 0; i < GameEngine.actorCount; ++i) {
            if (GameEngine.actors[i] != null && GameEngine.actors[i].kind == 65 && (GameEngine.actors[i].state == 5 || GameEngine.actors[i].state == 7) && GameEngine.actors[i].hitCount == 1) {
                Creature.cachedActor = GameEngine.actors[i];
                return true;
            }
        }
        Creature.cachedActor = null;
        return false;
    }

    /**
     * Sets velocity and per-step increment toward point (n, n2) in 8.8 fixed point. For a target
     * 30 px right and 40 px down, the distance is 50, the unit vector is (153, 204), and velX
     * becomes 153 * n4. A zero distance leaves every field at 0, which avoids dividing by
     * isqrt(0).
     */
    private void setVelocityTo(final int n, final int n2, final int n3, final int n4) {
        int n5 = n - this.posX;
        int n6 = n2 - this.posY;
        final int n7 = n5 * n5 + n6 * n6;
        this.accel = 0;
        this.accelY = 0;
        this.velY = 0;
        this.velX = 0;
        if (n7 != 0) {
            final int isqrt = isqrt(n7);
            n5 = (n5 << 8) / isqrt;
            n6 = (n6 << 8) / isqrt;
            // The x increment goes into accelY and the y increment into accel; reachedTarget
            // subtracts them in that same pairing.
            this.accelY = n3 * n5;
            this.accel = n3 * n6;
            this.velX = n5 * n4;
            this.velY = n6 * n4;
        }
    }

    // Draws the base frame, the segments along the current angle, then the rest straight down.
    private void drawSprite(final Command command) {
        // 3072 is one 12 px segment in 8.8 fixed point, and progress is an 8.8 angle, so only its
        // whole part reaches cos and sin.
        final int n = (this.fixedX >> 8) + 0 - GameEngine.cameraX;
        final int n2 = (this.fixedY >> 8) + 0 - GameEngine.cameraY;
        final int progress = this.progress;
        final int n3 = GameEngine.cos(progress >> 8) * 3072 >> 8;
        final int n4 = GameEngine.sin(progress >> 8) * 3072 >> 8;
        // Adding 2880, half of 5760, rounds to the nearest frame step; 23040 is four steps, so the
        // frame index is offset by 4.
        final int n5 = progress + 23040 + 2880;
        final int n6 = this.maxHits;
        final int maxFramesPerHit = this.maxFramesPerHit;
        int n7 = n << 8;
        int n8 = n2 << 8;
        int n9 = n6;
        // When cos is 0 only one angled segment is drawn, and all the others hang straight down.
        if (n3 == 0) {
            n9 = 1;
        }
        this.animator.drawFrame(command, 9, n, n2, this.flags, 0, 0);
        final int n10 = n5 / 5760;
        // The first segment starts one segment length below the base frame.
        n8 += 3072;
        for (int i = 1; i <= n9; n7 += n3, n8 += n4, ++i) {
            this.animator.drawFrame(command, n10, n7 >> 8, n8 >> 8, 0, 0, 0);
        }
        int n11 = n7 >> 8;
        int n12 = n8 >> 8;
        // Each hanging segment is 12 px below the previous one and uses frame 4, up to
        // maxFramesPerHit in total.
        for (int j = n9 + 1; j <= maxFramesPerHit; ++j, n12 += 12) {
            this.animator.drawFrame(command, 4, n11, n12, 0, 0, 0);
        }
    }

    /**
     * grabTarget must be non-null here. The grab link is cleared on both sides, and the player is
     * drawn on layer 101.
     */
    private void startFall(final boolean b) {
        if (b) {
            this.setState(26);
            this.velX = (this.facingLeft ? -2816 : 2816);
            this.velY = 0;
        }
        else {
            this.setState(53);
            this.velX = (this.facingLeft ? -2560 : 2560);
        }
        this.grabTarget.hitCount = 0;
        this.grabTarget.grabTarget = null;
        GameEngine.player.drawLayer = 101;
    }

    private boolean isNull(final Creature creature) {
        return creature == null;
    }

    /**
     * hitCount 0 holds state 4 and hitCount 1 holds state 5; setState is called only when the
     * state differs.
     */
    private void updateMode() {
        final int hitCount = this.hitCount;
        switch (hitCount) {
            default: {
                break;
            }
            case 0: {
                if (this.state != 4) {
                    this.setState(4);
                    break;
                }
                break;
            }
            case 1: {
                if (this.state != 5) {
                    this.setState(5);
                    break;
                }
                break;
            }
        }
    }

    private void updateBehavior2() {
        final int state = this.state;
        switch (state) {
            default: {
                break;
            }
            case 0: {
                if (GameEngine.rival != null && GameEngine.rival.controlMode == 1 && GameEngine.rival.posY > this.posY && GameEngine.rival.posX < this.posX + 40 && GameEngine.rival.posX > this.posX - 40) {
                    // dragging is set while the rival is in control mode 1 and within 40 px
                    // beneath this actor; it is never cleared here.
                    Actor.dragging = true;
                }
                if (Actor.bossSprite != null && Actor.containsPointInclusive(Actor.bossSprite.posX, Actor.bossSprite.posY, this.bounds)) {
                    this.flags |= 0x10;
                    Actor.bossSprite = null;
                    this.setState(1);
                }
                break;
            }
            case 1: {
                if (this.resetFrameIfDone()) {
                    this.setState(2);
                    this.createSprite(74, 48, 3, this.drawLayer);
                    Actor.cameraTarget.posY += 65;
                    Actor.cameraTarget.velY = 1536;
                    Actor.cameraTarget.flags |= 0x10;
                    GameEngine.addActor(Actor.cameraTarget);
                    Actor.cameraTarget = null;
                }
                break;
            }
            case 2: {
                if (this.resetFrameIfDone())
                    this.setState(0);
                break;
            }
            case 3: {
                this.accel = 1536;
                this.checkAboveTile();
                if (this.controlled || Actor.rectsOverlap(GameEngine.rival.bounds, this.bounds)) {
                    this.velY = 0;
                    this.setState(4);
                }
                break;
            }
            case 4: {
                if (this.resetFrameIfDone() && GameEngine.rival != null && GameEngine.rival.controlMode == 1 && GameEngine.rival.posY > this.posY && GameEngine.rival.posX < this.posX + 45 && GameEngine.rival.posX > this.posX - 45) {
                    // Damage is one third of the difficulty value plus 1, so it is at least 1 for
                    // any non-negative value.
                    GameEngine.rival.health -= Actor.healthByDifficulty[GameEngine.difficulty] / 3 + 1;
                    if (GameEngine.rival.health <= 0) {
                        GameEngine.rival.setState(10);
                        GameEngine.enemyBarMode = 0;
                    }
                    else {
                        GameEngine.rival.setState(11);
                    }
                    // The actor removes itself after one hit; a hit happens only when its
                    // animation finishes while the rival is in range.
                    GameEngine.player.setState(101);
                    GameEngine.removeActor(this);
                }
                break;
            }
        }
    }

    /**
     * Groups claimed by handleSpecialState skip all route handling.
     */
    private void updateRoute() {
        if (!this.handleSpecialState()) {
            final int groupId = this.groupId;
            switch (groupId) {
                default: {
                    break;
                }
                case 0: {
                    this.partnerIndex = findRow(this.partnerIndex);
                    this.selectRoute();
                    break;
                }
                case 19: {
                    if (Actor.rectsOverlap(GameEngine.player.bounds, this.bounds)) {
                        this.setSpeed(20);
                    }
                    break;
                }
                case 20: {
                    // The target row comes from params when they are set, otherwise from the
                    // bossRow lookup.
                    if (this.params != null || this.getParam3(this.bossRow) != -1) {
                        if (this.resetFrameIfDone()) {
                            this.loadRow(this.getParam3(this.bossRow));
                            // Facing changes only when the target x differs from the current x.
                            if (this.hitTimers[1] != this.posX) {
                                if (this.hitTimers[1] >= this.posX) {
                                    this.facingLeft = true;
                                }
                                else {
                                    this.facingLeft = false;
                                }
                            }
                            this.setParams(this.bossRow, 0, 7, 0, 1, 1, 21);
                        }
                    }
                    break;
                }
                case 21: {
                    if (this.resetFrameIfDone()) {
                        this.selectRoute();
                    }
                    break;
                }
            }
        }
    }

    /**
     * initialSpeed 1 keeps the current state and changes only the speed.
     */
    private void selectRoute() {
        final int offsetX = this.partnerIndex;
        this.setPosition(offsetX);
        this.bossRow = offsetX;
        final int initialSpeed = this.initialSpeed;
        switch (initialSpeed) {
            case 0: {
                this.setState(0);
                this.setSpeed(19);
                break;
            }
            case 1: {
                this.setSpeed(4);
                break;
            }
            case 2: {
                this.setState(0);
                this.setSpeed(20);
                break;
            }
        }
    }

    public static void updatePoints() {
        // Field 3 of each five-short row is passed through findRow, for every row loaded so far.
        for (int rowOffset = Actor.rowOffset * 5, i = 3; i < rowOffset; i += 5) {
            Actor.tileData[i] = (short)findRow(Actor.tileData[i]);
        }
    }

    /**
     * Returns true for groups 3, 4, 5, 8 and 9, which updateRoute then leaves alone. Group 9
     * counts waitTimer down only when field 4 of the loaded row is 1.
     */
    private boolean handleSpecialState() {
        boolean b = false;
        final int groupId = this.groupId;
        switch (groupId) {
            default: {
                break;
            }
            case 9: {
                this.loadRow(this.bossRow);
                final int n = this.hitTimers[4];
                final int n2 = this.hitTimers[4];
                switch (n) {
                    case 1: {
                        --this.waitTimer;
                        if (this.waitTimer <= 0)
                            this.applyIndex(this.getParam3(this.bossRow));
                        break;
                    }
                }
                b = true;
                break;
            }
            case 8: {
                if (this.loadFrameAndTest(this.bossRow))
                    this.setPhase(this.bossRow);
                b = true;
                break;
            }
            case 5: {
                if (this.resetFrameIfDone()) {}
                b = true;
                break;
            }
            case 3:
            case 4: {
                b = true;
                break;
            }
        }
        return b;
    }

    // Reads five little-endian 16-bit values into the next row of tileData.
    static int loadPoints(final byte[] array, final int n, final int rowOffset) {
        // The row written is Actor.rowOffset, five shorts per row, taken from ten bytes starting
        // at n. Bytes 0x34, 0x12 give 0x1234. The returned index is the row just filled, and the
        // counter then moves on.
        for (int i = Actor.rowOffset * 5, j = 0; j < 5; ++j) {
            Actor.tileData[i + j] = (short)((array[(j << 1) + n] & 0xFF | ((array[(j << 1) + n + 1] & 0xFF) << 8)) & 0xFFFF);
        }
        return Actor.rowOffset++;
    }

    private void drawScaled(final Command command) {
        if (this.animIndex == 17) {}
        final int n = (this.fixedX >> 8) + 0 - GameEngine.cameraX;
        final int n2 = (this.fixedY >> 8) + 0 - GameEngine.cameraY;
        final int progress = this.progress;
        // Segment length is 12 px scaled by moveTimer as a percentage. moveTimer 100 gives 3072,
        // exactly the unscaled length.
        final int n3 = this.moveTimer * 3072 / 100;
        final int n4 = n3 * GameEngine.cos(progress >> 8) >> 8;
        final int n5 = n3 * GameEngine.sin(progress >> 8) >> 8;
        final int n6 = progress + 23040 + 2880;
        final int n7 = this.maxHits;
        final int maxFramesPerHit = this.maxFramesPerHit;
        int n8 = n << 8;
        int n9 = n2 << 8;
        int n10 = n7;
        if (n4 == 0) {
            n10 = 1;
        }
        int n11;
        int n12;
        // With hitCount 1, groupId replaces both the angled count and the total count, so no
        // hanging segments are drawn.
        if (this.hitCount == 1) {
            n12 = (n11 = this.groupId);
        }
        else {
            n11 = maxFramesPerHit;
            n12 = n10;
        }
        this.animator.scaleX = this.moveTimer;
        this.animator.scaleY = this.moveTimer;
        this.animator.drawFrame(command, 9, n, n2, this.flags, 0, 0);
        final int n13 = n6 / 5760;
        n9 += n3;
        // The loop does not run when n12 is 0 or less, so the division by n12 inside it cannot see
        // zero.
        for (int i = 1; i <= n12; n8 += n4, n9 += n5, ++i) {
            // Scale grows linearly from moveTimer to maxLife along the segments
            final int scale = this.moveTimer + (this.maxLife - this.moveTimer) * i / n12;
            this.animator.scaleX = scale;
            this.animator.scaleY = scale;
            this.animator.drawFrame(command, n13, n8 >> 8, n9 >> 8, 0, 0, 0);
        }
        final int n14 = n8 >> 8;
        int n15 = n9 >> 8;
        for (int j = n12 + 1; j <= n11; ++j, n15 += n3 >> 8) {
            this.animator.drawFrame(command, 4, n14, n15, 0, 0, 0);
        }
        // The scale is restored to moveTimer so that later draws through the same animator are not
        // left at the last segment's scale.
        this.animator.scaleX = this.moveTimer;
        this.animator.scaleY = this.moveTimer;
    }

    /**
     * Puts the creature at the end of the angled segments, lowered by half its bounds height, and
     * stops all its motion.
     */
    private void placeRelativeTo(final Creature creature) {
        final int n = this.maxHits * 3072;
        final int n2 = this.progress >> 8;
        final int n3 = GameEngine.cos(n2) * n >> 8;
        final int n4 = n * GameEngine.sin(n2) >> 8;
        creature.fixedX = this.fixedX + n3;
        creature.fixedY = n4 + this.fixedY + ((creature.bounds[3] - creature.bounds[1]) / 2 << 8);
        creature.posX = creature.fixedX >> 8;
        creature.posY = creature.fixedY >> 8;
        creature.accel = 0;
        creature.accelY = 0;
        creature.velY = 0;
        creature.velX = 0;
    }

    /**
     * Arguments are 8.8 fixed-point coordinates. The test runs on whichever axis has the larger
     * remaining distance, and a step counts as overshooting when the velocity sign differs from
     * the sign of what remains after it.
     */
    private boolean reachedTarget(final int n, final int n2) {
        final int n3 = n - ((this.posX << 8) + this.velX);
        final int n4 = n2 - ((this.posY << 8) + this.velY);
        boolean b;
        if (Math.abs(n3) >= Math.abs(n4)) {
            if ((this.velX > 0 && n3 < 0) || (this.velX < 0 && n3 > 0)) {
                b = true;
            }
            else {
                b = false;
            }
        }
        else if ((this.velY > 0 && n4 < 0) || (this.velY < 0 && n4 > 0)) {
            b = true;
        }
        else {
            b = false;
        }
        // On overshoot the velocity is cut so the next step lands exactly on the target, less the
        // increments set by setVelocityTo.
        if (b) {
            this.velX = n - (this.posX << 8) - this.accelY;
            this.velY = n2 - (this.posY << 8) - this.accel;
        }
        // Only an exact whole-pixel match counts as arrival, so a target with a nonzero fraction
        // below 256 never returns true.
        return this.posX << 8 == n && this.posY << 8 == n2;
    }

    /**
     * Returns an even segment index where the creature meets the chain, or -1. A creature above
     * the anchor, or outside the box of maxFramesPerHit * 12 px sideways and that plus 64 px
     * downward, is rejected before any bounds are built.
     */
    private int findRouteIndex(final Creature creature) {
        if (creature.fixedY < this.fixedY) {
            return -1;
        }
        final int n = this.maxFramesPerHit * 3072;
        if (creature.fixedX > this.fixedX + n) {
            return -1;
        }
        if (creature.fixedX < this.fixedX - n) {
            return -1;
        }
        if (creature.fixedY > this.fixedY + n + 16384) {
            return -1;
        }
        final int[] updateBounds = creature.updateBounds();

        // The creature's test strip is 24 px wide on the side the chain faces.
        if (this.facingLeft) {
            updateBounds[0] = (creature.fixedX >> 8) - 24;
            updateBounds[2] = creature.fixedX >> 8;
        }
        else {
            updateBounds[0] = creature.fixedX >> 8;
            updateBounds[2] = (creature.fixedX >> 8) + 24;
        }
        final int maxHits = this.maxHits;
        final int n2 = 3072;
        final int n3 = maxHits * n2;
        final int n4 = this.progress >> 8;
        final int n5 = n3 * GameEngine.cos(n4) >> 8;
        final int n6 = n3 * GameEngine.sin(n4) >> 8;
        // The chain's x extent runs from the anchor to the end of the angled part, padded by 4 px
        // on each side whichever way cos points.
        if (n5 > 0) {
            this.bounds[0] = (this.fixedX >> 8) - 4;
            this.bounds[2] = (n5 + this.fixedX >> 8) + 4;
        }
        else {
            this.bounds[0] = (n5 + this.fixedX >> 8) - 4;
            this.bounds[2] = (this.fixedX >> 8) + 4;
        }
        this.bounds[1] = this.fixedY >> 8;
        this.bounds[3] = n + (n6 + this.fixedY) - n3 >> 8;
        if (Actor.rectsOverlap(updateBounds, this.bounds)) {
            // The index counts 12 px segments below a 24 px offset, clamped to
            // 0..maxFramesPerHit-2 and rounded down to even. For example, 60 px below the anchor
            // gives (15360 - 6144) / 3072 = 3, which becomes 2. With maxFramesPerHit under 2 the
            // clamp goes negative and the result is -1.
            final int n7 = (creature.fixedY - this.fixedY - 6144) / 3072;
            int n8 = n7;
            if (n7 < 0) {
                n8 = 0;
            }
            int n9 = n8;
            if (n8 > this.maxFramesPerHit - 2) {
                n9 = this.maxFramesPerHit - 2;
            }
            return n9 < 0 ? -1 : n9 & 0xFFFE;
        }
        return -1;
    }
}
