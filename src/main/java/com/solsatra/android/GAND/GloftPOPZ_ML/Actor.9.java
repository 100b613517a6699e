package com.solsatra.android.GAND.GloftPOPZ_ML;

public class Actor implements Updatable, Drawable {

    protected static int stateFrames;
    protected static boolean actionLatched;
    protected static boolean actionReady;
    public static boolean useCursorActor;
    static int activeSprites;
    static final int[] actionCodes;
    static int throwAngle = 0;
    static int throwStartX = 0;
    static int throwStartY = 0;
    static int throwEndX = 0;
    static int throwEndY = 0;
    static int[] targetBounds = null;
    static final int[] bossPath = {20, -37, 20, -43, 20, -49, 20, -54, 20, -57};
    static Creature[] effectSprites = null;
    static boolean actionsFrozen = false;
    public int currentFrame;
    public int animFrame;
    public int[] bounds;
    public int[] altBounds;
    public int[] areaBounds;
    public boolean boundsDirty;
    public Sprite sprite;
    public Creature child;
    public int vx;
    public int vy;
    public int accelX;
    public int accelY;
    public int x;
    public int y;
    public boolean facing;
    public int drawFlags;
    public Creature attachedTo;
    protected int tileHead;
    protected int tileFeet;
    protected int tileBelowLeft;
    protected int tileBelowRight;
    protected int tileRight;
    protected int tileLeft;
    protected int tileMidLeft;
    protected int tileMidRight;
    public int parentId;
    public int kind;
    public int hitCount;
    public int health;
    public int attackCount;
    public int movePhase;
    public int controlMode;
    public int partnerId;
    protected int[] aiState;
    protected int tileTopLeft;
    protected int tileTopRight;
    protected int tileBottomLeft;
    protected int tileBottomRight;
    public boolean controlled;
    boolean attacking2;
    boolean engaged;
    boolean canRetreat;
    boolean canTurn;
    int distance;
    int hitTargetX;
    int hitTargetY;
    int attackRange2;
    public int pendingState = -1;
    public int state = -1;
    protected int cameraX = 2048;
    protected int cameraY = 2048;
    protected int cameraZoom = 2048;
    protected int cameraLimit = 2048;
    protected int cameraShake = 0;
    protected Creature grabTarget = null;
    protected int rangeScale = 10;

    public int[] updateBounds() {
        int[] rect;
        // Kinds 10, 15 and 32, kind 4 outside states 20 and 21, and kind 2 outside states 8 and 16
        // get the stored bounds back untouched. That array may still be null.
        if (kind != 10 && (kind != 4 || state == 20 || state == 21) && (kind != 2 || state == 8 || state == 16) && kind != 32 && kind != 15) {
            if (kind == 7) {
                // For kind 7 in control mode 1, a new world-space rect is returned and bounds
                // stays relative. In other modes the stored array is returned as it is.
                rect = controlMode == 1 && bounds != null ? new int[]{bounds[0] + x, bounds[1] + y, bounds[2] + x, bounds[3] + y} : bounds;
            }
            else {
                boundsDirty = false;
                if (bounds == null) {
                    bounds = new int[4];
                    altBounds = new int[4];
                    areaBounds = new int[4];
                }
                if (sprite != null) {
                    if (animFrame >= 0) {
                        sprite.getAnimFrameRect(bounds, state, currentFrame, 0, drawFlags, 0, 0);
                    }
                    else if (state >= 0) {
                        sprite.getAnimRect(bounds, state, drawFlags);
                    }
                    else if (currentFrame >= 0) {
                        sprite.getFrameRect(bounds, currentFrame, 0, drawFlags, 0, 0);
                    }
                    if (animFrame >= 0) {
                        sprite.getAnimFrameRect(altBounds, state, currentFrame, 1, drawFlags, 0, 0);
                    }
                    else {
                        sprite.getFrameRect(altBounds, state, 1, drawFlags, 0, 0);
                    }
                    if (kind == 6) {
                        // Kinds 6 and 14 get a fixed area box around the origin. With the default
                        // rangeScale of 10 it spans -120 to 120 across and 0 to 120 down.
                        areaBounds[0] = -rangeScale * 12;
                        areaBounds[1] = 0;
                        areaBounds[2] = rangeScale * 12;
                        areaBounds[3] = rangeScale * 12;
                    }
                    else if (kind == 14) {
                        areaBounds[0] = -rangeScale * 12;
                        areaBounds[1] = 0;
                        areaBounds[2] = rangeScale * 12;
                        areaBounds[3] = rangeScale * 12;
                    }
                    else if (kind == 18 && parentId != -1 && state != 11 && state != 10) {
                        if (state != 0 && state != 1) {
                            altBounds[0] = bounds[0];
                            // altBounds is built from the original bounds[3] before bounds[3] is
                            // tripled below. Swapping the order would put the strip at nine times
                            // the offset. With bounds[3] = 20 the strip runs from 60 to 70 and the
                            // new bottom is 60.
                            altBounds[1] = bounds[3] * 3 + 0;
                            altBounds[2] = bounds[2];
                            altBounds[3] = altBounds[1] + 10;
                            bounds[3] = bounds[3] * 3;
                        }
                        else {
                            altBounds[0] = bounds[0];
                            // In states 0 and 1 the strip sits 60 lower and the bottom 65 lower.
                            // With bounds[3] = 20 the strip is 120 to 130 and the bottom is 125.
                            altBounds[1] = bounds[3] * 3 + 60;
                            altBounds[2] = bounds[2];
                            altBounds[3] = altBounds[1] + 10;
                            bounds[3] = bounds[3] * 3 + 65;
                        }
                        areaBounds[0] = bounds[0];
                        areaBounds[1] = bounds[1];
                        areaBounds[2] = bounds[2];
                        areaBounds[3] = bounds[3];
                    }
                    else if (animFrame >= 0) {
                        for (int i = 0; i < 4; i++) {
                            areaBounds[i] = bounds[i];
                        }
                        // An all-zero rect means the frame has no box. A 60 by 100 box from
                        // -30,-80 to 30,20 is used instead, so area tests still have size.
                        if (areaBounds[0] == 0 && areaBounds[1] == 0 && areaBounds[2] == 0 && areaBounds[3] == 0) {
                            areaBounds[0] = -30;
                            areaBounds[1] = -80;
                            areaBounds[2] = 30;
                            areaBounds[3] = 20;
                        }
                    }
                    else {
                        for (int i = 0; i < 4; i++) {
                            areaBounds[i] = bounds[i];
                        }
                        if (areaBounds[0] == 0 && areaBounds[1] == 0 && areaBounds[2] == 0 && areaBounds[3] == 0) {
                            areaBounds[0] = -30;
                            areaBounds[1] = -80;
                            areaBounds[2] = 30;
                            areaBounds[3] = 20;
                        }
                    }
                }
                // All three rects are built relative to the actor's origin and only become world
                // coordinates here. hasFloorNearby and the tile probes divide these values by the
                // 24-pixel tile size, so they rely on this shift.
                bounds[0] += x;
                bounds[1] += y;
                bounds[2] += x;
                bounds[3] += y;
                altBounds[0] += x;
                altBounds[1] += y;
                altBounds[2] += x;
                altBounds[3] += y;
                areaBounds[0] += x;
                areaBounds[1] += y;
                areaBounds[2] += x;
                areaBounds[3] += y;
                rect = bounds;
            }
        }
        else {
            rect = bounds;
        }
        return rect;
    }

    protected void checkActionKeys() {
        // Transitions from actionCodes are only tried when no state is pending.
        if (pendingState != -1 || !tryTransition(actionCodes)) {
            return;
        }
    }

    /**
     * This probes the tile row 12 pixels above the top of bounds, nearest columns first. For
     * example, x = 100 tests columns 4, 3, 5, 2 and 6. It needs bounds in world coordinates from
     * updateBounds.
     */
    protected boolean hasFloorNearby() {
        int tx = x / 24;
        int ty = ((bounds[1] - 12) / 24) - 0;
        int left = tx - 1;
        int right = tx + 1;
        if (tryMoveToTile(tx, ty)) {
            return true;
        }
        if (tryMoveToTile(left, ty)) {
            return true;
        }
        if (tryMoveToTile(right, ty)) {
            return true;
        }
        if (tryMoveToTile(left - 1, ty)) {
            return true;
        }
        if (tryMoveToTile(right + 1, ty)) {
            return true;
        }
        return false;
    }

    protected boolean tryLedgeGrab() {
        if (vx > 0 && tileRight == 19 && tileFeet == 0) {
            facing = true;
            // x snaps to a tile edge. For example, x = 100 becomes 96 for tile 19 on the right, or
            // 120 for tile 19 on the left.
            x = (x / 24) * 24;
        }
        else if (vx < 0 && tileLeft == 19 && tileFeet == 0) {
            facing = false;
            x = (x / 24) * 24 + 24;
        }
        else {
            if (vx != 0 || tileFeet != 19 || !GameEngine.hasActiveFlag(33024)) {
                return false;
            }
            // When both sides are empty, the later test wins and facing ends up true.
            if (tileRight == 0) {
                facing = false;
            }
            if (tileLeft == 0) {
                facing = true;
            }
            x = (x / 24) * 24 + (facing ? 24 : 0);
        }
        // Motion is cleared before anchoring, so no leftover speed carries into the hang.
        accelY = 0;
        vy = 0;
        vx = 0;
        anchorPosition(36, 16385);
        return true;
    }

    protected boolean tryStartWallSlide() {
        if (isDirectionKey(GameEngine.player.state) && tileMidLeft == 9 && tileMidRight == 9) {
            setState(138);
            return true;
        }
        return false;
    }

    protected void updateState() {
        if (state == 138) {
            // Bounds are refreshed before setState. This means y takes the bottom of the finished
            // state 138 frame.
            if (resetFrameIfDone()) {
                updateBounds();
                facing = false;
                setState(137);
                y = bounds[3];
            }
        }
        else if (state != 139 && state != 137) {
            if (state == 140 && resetFrameIfDone()) {
                setState(0);
            }
        }
        else {
            // Speed is zeroed each frame, so a climber only moves while a direction is held.
            vx = 0;
            vy = 0;
            boolean dropOff;
            if (GameEngine.hasActiveFlag(4112)) {
                facing = true;
                // Sideways moves need all three tiles on that side to be under 12. If the head,
                // feet and mid tiles are all under 9, the actor is off the climbable tiles and
                // drops. Otherwise it moves 2816 (11 pixels).
                if (tileTopLeft < 12 && tileBottomLeft < 12 && tileMidLeft < 12) {
                    if (tileHead < 9 && tileFeet < 9 && tileMidLeft < 9) {
                        dropOff = true;
                    }
                    else {
                        vx = -2816;
                        dropOff = false;
                    }
                }
                else {
                    vx = 0;
                    dropOff = false;
                }
            }
            else if (GameEngine.hasActiveFlag(8256)) {
                facing = false;
                if (tileTopRight < 12 && tileBottomRight < 12 && tileMidRight < 12) {
                    if (tileHead < 9 && tileFeet < 9 && tileMidRight < 9) {
                        dropOff = true;
                    }
                    else {
                        vx = 2816;
                        dropOff = false;
                    }
                }
                else {
                    vx = 0;
                    dropOff = false;
                }
            }
            else {
                dropOff = false;
            }
            if (GameEngine.hasActiveFlag(16388)) {
                // tileHead 21 ends the climb. y snaps to the top of bounds[1]'s tile row; for
                // example, 100 becomes 96.
                if (tileHead == 21) {
                    setState(140);
                    y = (bounds[1] / 24) * 24;
                    return;
                }
                if (tileHead == 9) {
                    vy = -2816;
                }
                else if (tileHead < 12) {
                }
            }
            else if (GameEngine.hasActiveFlag(33024)) {
                if (tileFeet >= 12) {
                    vy = 0;
                    dropOff = true;
                }
                else if (tileMidLeft < 9 && tileMidRight < 9) {
                    dropOff = true;
                }
                else {
                    vy = 2816;
                }
            }
            // Losing tile 9 at both mid tiles always drops the actor, whatever is held.
            if ((tileMidLeft < 9 && tileMidRight < 9) || dropOff) {
                dropDown(0);
            }
            else if (vx == 0 && vy == 0) {
                setState(137);
            }
            else {
                setState(139);
            }
        }
    }

    protected boolean checkPlayerPickup() {
        Actor player;
        if (useCursorActor) {
            player = GameEngine.cursorActor;
        }
        else {
            player = GameEngine.player;
        }
        for (int i = 0; i < GameEngine.sortedCount; i++) {
            Actor npc = GameEngine.enemySlots[i];
            if (npc.kind != 67) {
                continue;
            }
            // This needs a kind 67 actor with a partner id and hitCount 1. hitCount is cleared on
            // use, so one hit gives one trip.
            if (rectsOverlap(player.bounds, npc.bounds) && (player.controlled || player.attachedTo != null) && npc.partnerId != -1 && npc.hitCount == 1) {
                Actor partner = GameEngine.findActorById(npc.partnerId);
                if (partner != null && partner.kind == 67) {
                    npc.hitCount = 0;
                    npc.setState(4);
                    player.x = partner.x;
                    player.y = partner.y;
                    player.vx = 0;
                    player.vy = 0;
                    player.accelX = 0;
                    player.accelY = 0;
                    // The camera recentres so the player sits mid-screen horizontally at the new
                    // spot.
                    GameEngine.cameraX2 = player.x - Drawable.SCREEN_WIDTH / 2;
                    GameEngine.cameraY = player.y - Drawable.CAMERA_OFFSET_Y;
                }
                // This returns true on any qualifying overlap, even when the partner is missing or
                // not kind 67. In that case nothing moves.
                return true;
            }
        }
        return false;
    }

    protected boolean updatePlayerControl() {
        grabTarget = null;
        attackCount = 0;
        updateBounds();
        boolean v5;
        // When tile 34 is both at the feet and 3 pixels below, control goes to handleKeyInput.
        if (tileFeet == 34 && GameEngine.getTile(x / 24, (bounds[3] + 3) / 24) == 34) {
            v5 = handleKeyInput();
        }
        else {
            actionLatched = true;
            actionReady = true;
            if (state == 14) {
                actionLatched = false;
                if (GameEngine.hasActiveFlag(4112)) {
                    if (facing) {
                        setState(15);
                        // Holding for under 4 frames gives 2816 (11 pixels), and longer gives 3840
                        // (15). A blocked or slipping actor gets 0. Pressing away only turns the
                        // actor round.
                        vx = (!isBlockedSide() && !isSlipping() ? -(GameEngine.holdFrames < 4 ? 2816 : 3840) : 0);
                    }
                    else {
                        facing = true;
                    }
                }
                else if (GameEngine.hasActiveFlag(8256)) {
                    if (!facing) {
                        setState(15);
                        vx = (!isBlockedSide() && !isSlipping() ? (GameEngine.holdFrames < 4 ? 2816 : 3840) : 0);
                    }
                    else {
                        facing = false;
                    }
                }
                // Up is 16388 normally and 16398 in altMode. Without it, state 14 handling ends
                // here.
                if ((!GameEngine.altMode && !GameEngine.hasActiveFlag(16388)) ||
                        (GameEngine.altMode && !GameEngine.hasActiveFlag(16398))) {
                    return controlled || attachedTo != null;
                }
            }

            if (state == 5) {
                vx = 0;
                if (resetFrameIfDone()) {
                    facing = !facing;
                    updateSpeed();
                }
                v5 = true;
            }
            else {
                if (GameEngine.hasActiveFlag(33024)) {
                    if (vx != 0 && attachedTo == null) {
                        setState(15);
                        return true;
                    }
                }
                else {
                    if (GameEngine.hasActiveFlag(1) && (controlled || attachedTo != null)) {
                        vx = 0;
                        vy = 0;
                        setState(99);
                        return true;
                    }
                    if (GameEngine.hasActiveFlag(8256)) {
                        if (!facing) {
                            return updateSpeed();
                        }
                        if (state == 2) {
                            vx = 0;
                            setState(5);
                            return true;
                        }
                        facing = false;
                    }
                    else if (GameEngine.hasActiveFlag(4112)) {
                        if (facing) {
                            return updateSpeed();
                        }
                        if (state == 2) {
                            vx = 0;
                            setState(5);
                            return true;
                        }
                        facing = true;
                    }
                    else if ((state == 2 && stateFrames >= 8 || state == 3) && (state != 3 || !resetFrameIfDone())) {
                        setState(3);
                        vx = 0;
                        return true;
                    }
                }
                v5 = updateAirState();
            }
        }
        return v5;
    }

    protected boolean updateAirState() {
        boolean v2;
        vx = 0;
        vy = 0;
        if (controlled || attachedTo != null) {
            // A tile above 12 overhead forces state 14. The actor leaves it only when the tile
            // above the top is 12 or less and up is held.
            if (tileHead > 12) {
                setState(14);
            }
            if (state == 14) {
                if (GameEngine.getTile(x / 24, bounds[1] / 24 - 1) <= 12 && ((!GameEngine.altMode && GameEngine.hasActiveFlag(16388)) || (GameEngine.altMode && GameEngine.hasActiveFlag(16398)))) {
                    setState(16);
                    GameEngine.resetInput();
                }
            }
            else if (GameEngine.hasActiveFlag(33024)) {
                setState(13);
            }
            else if (GameEngine.blinkCounter % 40 == 0) {
                pickRandomAction();
            }
            else if (!isSpecialAnim() || resetFrameIfDone()) {
                setState(0);
            }

            v2 = true;
        }
        else {
            // Without control or an attachment, the actor drops, both action flags clear, and the
            // method returns false.
            dropDown(0);
            actionLatched = false;
            actionReady = false;
            v2 = false;
        }
        return v2;
    }

    protected boolean isSpecialAnim() {
        boolean v2;
        if (state != 160 && state != 161 && state != 162) {
            v2 = false;
        }
        else {
            v2 = true;
        }
        return v2;
    }

    /**
     * This uses the first free slot, placed 35 pixels above y with a lifetime of 100. If every
     * slot is spawned, nothing happens and activeSprites is unchanged.
     */
    void spawnEffect() {
        for (int i = 0; i < effectSprites.length; i++) {
            if (effectSprites[i].isSpawned) {
                continue;
            }
            effectSprites[i].isSpawned = true;
            effectSprites[i].hasChild = false;
            effectSprites[i].posX = x;
            effectSprites[i].posY = y - 35;
            effectSprites[i].setState(0);
            effectSprites[i].lifeTimer = 100;
            ++activeSprites;
            break;
        }
    }

    /**
     * Distance is measured to a point 35 pixels below y, not to y itself.
     */
    boolean isPlayerNear2() {
        return GameEngine.approxDistance(GameEngine.player.x - x, GameEngine.player.y - (y + 35)) < 50;
    }

    boolean isPlayerVeryNear() {
        return GameEngine.approxDistance(GameEngine.player.x - x, GameEngine.player.y - (y + 35)) < 15;
    }

    protected void faceTowardPlayer() {
        facing = (useCursorActor ? GameEngine.cursorActor : GameEngine.player).x < x;
    }

    boolean isPlayerAheadOfMe() {
        return (GameEngine.player.x <= x && !GameEngine.player.facing) || (GameEngine.player.x >= x && GameEngine.player.facing);

    }

    boolean isPlayerAheadOfFacing() {
        return (GameEngine.player.x <= x && !facing) || (GameEngine.player.x >= x && facing);
    }

    void updateHunting() {
        int offset = computeTileOffset();
        // The climb offset is applied before bounds are rebuilt, so the distance and tile checks
        // see the new y.
        if (isClimbState(tileFeet)) {
            y -= offset;
        }
        updateBounds();
        updatePlayerDistance();
        engaged = canSeeTarget(useCursorActor ? GameEngine.cursorActor : GameEngine.player);
        if (engaged) {
            // Kind 72 keeps its facing in control modes 2 and 3 and in states 13 and 16 to 19.
            if (kind != 72 || (controlMode != 2 && controlMode != 3 && state != 16 && state != 18 && state != 17 && state != 19 && state != 13)) {
                faceTowardPlayer();
                // After this inversion, facing is true when the target is at or right of x.
                facing = !facing;
            }
            clampDistance(hitTargetX, hitTargetY);
        }

        if (health <= 0) {
            child = null;
        }

        if (kind == 72) {
            // Kind 72 attacks within attackRange2 or anywhere from 70 to 140.
            attacking2 = engaged && (distance <= attackRange2 || (distance <= 140 && distance >= 70));
        }
        else {
            // Other kinds attack from 95 out to attackRange2, or at 35 or closer. If attackRange2
            // is under 95, only the close band applies.
            attacking2 = engaged && ((distance <= attackRange2 && distance >= 95) || distance <= 35);
        }

        int bottom = bounds[3];
        int retreatX;
        int advanceX;
        if (facing) {
            retreatX = bounds[2];
            advanceX = bounds[0];
        }
        else {
            retreatX = bounds[0];
            advanceX = bounds[2];
        }
        this.canRetreat = GameEngine.getTile(retreatX / 24, bottom / 24 + 1) >= 12;
        // canTurn needs solid ground below the leading edge and open tiles at that edge from foot
        // to head.
        this.canTurn = GameEngine.getTile(advanceX / 24, bottom / 24 + 1) >= 12 && GameEngine.getTile(advanceX / 24, bottom / 24) < 12 && GameEngine.getTile(advanceX / 24, bounds[1] / 24) < 12;
    }

    void updatePlayerDistance() {
        Actor player = useCursorActor ? GameEngine.cursorActor : GameEngine.player;
        int dx = x - player.x;
        // distance is the gap between the facing edges and goes negative when the boxes overlap.
        // For example, edges at 100 and 80 give 20.
        if (dx > 0) {
            distance = bounds[0] - player.bounds[2];
        }
        else if (dx < 0) {
            distance = player.bounds[0] - bounds[2];
        }
        else {
            distance = 0;
        }
    }

    protected boolean tryStartAttack() {
        boolean v6;
        // While actions are frozen, all motion is stopped and true is returned.
        if (actionsFrozen) {
            accelX = 0;
            vx = 0;
            accelY = 0;
            vy = 0;
            v6 = true;
        }
        else if (GameEngine.wasKeyPressed(1) && (state != 5 || GameEngine.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) <= 12)) {
            GameEngine.playSound(34);
            accelX = 0;
            vx = 0;
            accelY = 0;
            vy = 0;
            setState(48);
            startScreen(1);
            throwAngle = 0;
            // This reads the pair at index state - 46, with x mirrored by facing. If state is
            // already 48 here, that is the third pair, (20, -49).
            throwStartX = x + (bossPath[(state - 46) << 1] * (facing ? -1 : 1));
            throwStartY = y + bossPath[((state - 46) << 1) + 1];
            updatePathTarget();
            v6 = true;
        }
        else {
            if (state == 5) {
                if (GameEngine.hasActiveFlag(4112)) {
                    if (facing) {
                        setState(54);
                        vx = (!isBlockedSide() && !isSlipping() ? -(GameEngine.holdFrames < 4 ? 2816 : 3840) : 0);
                    }
                    else {
                        facing = true;
                    }
                }
                else if (GameEngine.hasActiveFlag(8256)) {
                    if (!facing) {
                        setState(54);
                        vx = (!isBlockedSide() && !isSlipping() ? (GameEngine.holdFrames < 4 ? 2816 : 3840) : 0);
                    }
                    else {
                        facing = false;
                    }
                }

                // State 5 without up held returns here, so the checks below are skipped.
                if (!GameEngine.hasActiveFlag(16388)) {
                    v6 = this.controlled || attachedTo != null;
                    return v6;
                }
            }

            if (GameEngine.hasActiveFlag(8256)) {
                if (!facing) {
                    return tryStartJump();
                }
                facing = false;
            }
            else if (GameEngine.hasActiveFlag(4112)) {
                if (facing) {
                    return tryStartJump();
                }
                facing = true;
            }
            v6 = updateStandAttack();
        }
        return v6;
    }

    protected boolean updateStandAttack() {
        boolean v2;
        vx = 0;
        vy = 0;
        if (controlled || attachedTo != null) {
            if (state == 5) {
                if (GameEngine.getTile((bounds[0] + bounds[2]) / 2 / 24, bounds[1] / 24 - 1) > 12 || (!GameEngine.hasActiveFlag(16388))) {
                }
                else {
                    setState(55);
                    GameEngine.resetInput();
                }
            }
            else if (GameEngine.hasActiveFlag(33024)) {
                setState(31);
            }
            else {
                setState(17);
            }
            v2 = true;
        }
        else {
            dropDown(0);
            v2 = false;
        }

        return v2;
    }

    protected boolean tryStartJump() {
        boolean v5;
        vy = 0;
        if (!controlled) {
            checkAboveTile();
        }

        if (controlled || attachedTo != null) {
            // A tile of 10 or more at head height sends the actor to state 31 and returns false,
            // without calling dropDown.
            if (GameEngine.getTile(x / 24, bounds[1] / 24) >= 10) {
                setState(31);
                return false;
            }

            setState(20);
            // Slope tiles 24 to 27 use their own speeds: 2048 (8 pixels) on 24 and 25, 4608 (18
            // pixels) on 26 and 27, with the sign set by facing.
            if (tileFeet == 25 || tileFeet == 24 || tileFeet == 26 || tileFeet == 27) {
                if (facing) {
                    if (tileFeet == 25 || tileFeet == 24) {
                        vx = -2048;
                    }
                    else {
                        vx = -4608;
                    }
                }
                else if (tileFeet == 26 || tileFeet == 27) {
                    vx = 2048;
                }
                else {
                    vx = 4608;
                }
            }
            else if (facing) {
                // A tile from 18 to 23 under the leading side cuts the jump from 4096 to 2560,
                // which is 16 to 10 pixels.
                vx = (tileBelowLeft < 18 || tileBelowLeft > 23 ? -4096 : -2560);
            }
            else {
                vx = ((tileBelowRight >= 18 && tileBelowRight <= 23) ? 2560 : 4096);
            }

            if (tileFeet != 14 && tileFeet != 15 && tileFeet != 24 && tileFeet != 25) {
                if (tileFeet == 17 || tileFeet == 16 || tileFeet == 27 || tileFeet == 26) {
                    // This parses as (-vx) >> 1. The arithmetic shift rounds toward negative
                    // infinity, so vx = 4095 gives -2048.
                    vy = -vx >> 1;
                }
                else if (tileFeet == 12) {
                    vy = vx;
                }
                else if (tileFeet == 13) {
                    vy = -vx;
                }
                else if (tileFeet != 28 && tileFeet != 29 && tileFeet != 30) {
                    if (tileFeet == 33 || tileFeet == 32 || tileFeet == 31) {
                        vy = -vx / 3;
                    }
                }
                else {
                    vy = vx / 3;
                }
            }
            else {
                vy = vx >> 1;
            }

            // Only zero or downward vertical speed survives. On tile 14, vx = -4096 gives vy =
            // -2048, which is cleared, while vx = 4096 keeps 2048.
            if (vy < 0) {
                vy = 0;
            }

            v5 = true;
        }
        else {
            dropDown(0);
            v5 = false;
        }

        return v5;
    }

    // Works out how far (8.8 fixed point) the actor may move in each direction before reaching a solid tile.
    protected void updateSpeedLimits() {
        // Each limit starts at 2048 (8 pixels) and is only ever lowered below.
        cameraX = 2048;
        cameraY = 2048;
        cameraZoom = 2048;
        cameraLimit = 2048;
        cameraShake = 0;
        int left = this.bounds[0];
        int right = this.bounds[2];
        int top = this.bounds[1];
        int bottom = this.y;
        boolean rightOpen = true;
        boolean leftOpen = true;
        // The side scan covers every tile row from the top of bounds down to y, not down to
        // bounds[3].
        for (int tileRow = top / 24; tileRow <= bottom / 24; tileRow++) {
            if (GameEngine.getTile(left / 24 - 1, tileRow) >= 12) {
                leftOpen = false;
            }
            if (GameEngine.getTile(right / 24 + 1, tileRow) >= 12) {
                rightOpen = false;
            }
        }
        boolean headClear = GameEngine.getTile(left / 24, top / 24 - 0) < 12 && GameEngine.getTile(right / 24, top / 24 - 0) < 12;
        // Tile 8 blocks movement even though its value is under the solid threshold of 12.
        boolean canMoveLeft = leftOpen && GameEngine.getTile(left / 24 - 1, top / 24) != 8 && GameEngine.getTile(left / 24 - 1, bottom / 24) != 8;
        boolean canMoveRight = rightOpen && GameEngine.getTile(right / 24 + 1, top / 24) != 8 && GameEngine.getTile(right / 24 + 1, bottom / 24) != 8;
        boolean canMoveUp = headClear && GameEngine.getTile(left / 24, top / 24 - 0) != 8 && GameEngine.getTile(right / 24, top / 24 - 0) != 8;

        int column = this.x / 24;
        int row = (this.bounds[3] + 1) / 24;
        boolean canFall;
        // Falling needs both rows below the row under the feet to be under 10.
        if (GameEngine.getTile(column, row + 1) < 10) {
            row += 2;
            canFall = GameEngine.getTile(column, row) < 10;
        }
        else {
            canFall = false;
        }

        if (!canMoveLeft) {
            // The left limit is how far the left edge sits into its tile. For example, left = 100
            // gives 4 pixels, or 1024.
            this.cameraX = (left % 24) << 8;
            if (this.cameraX > 2048) {
                this.cameraX = 2048;
            }
        }

        if (!canMoveRight) {
            // The right limit is the room left in the edge's tile. For example, right = 100 gives
            // 19 pixels, which is capped to 2048.
            this.cameraY = (23 - right % 24) << 8;
            if (this.cameraY > 2048) {
                this.cameraY = 2048;
            }
        }

        if (!canMoveUp) {
            this.cameraZoom = 0;
        }

        // While the player is in state 127, upward movement is capped at 768 (3 pixels).
        if (GameEngine.player.state == 127 && this.cameraZoom > 768) {
            this.cameraZoom = 768;
        }

        if (!canFall) {
            this.cameraLimit = (23 - bottom % 24) << 8;
            if (this.cameraLimit > 2048) {
                this.cameraLimit = 2048;
            }
        }

        // When the actor stands on a solid tile with head room, this holds y's depth into its tile
        // plus one. For example, y = 100 gives 5 pixels, or 1280.
        if ((GameEngine.getTile(left / 24, bottom / 24 + 1) >= 12 || GameEngine.getTile(right / 24, bottom / 24 + 1) >= 12) && canMoveUp) {
            this.cameraShake = 2048;
            if (this.cameraShake > (bottom % 24 + 1) << 8) {
                this.cameraShake = (bottom % 24 + 1) << 8;
            }
        }
    }

    /**
     * This keeps the bounds of the first reachable object of kind 56 or 74, or null if there is
     * none.
     */
    void findNearbyPlatform() {
        targetBounds = null;
        for (int i = 0; i < GameEngine.objectCount; i++) {
            if (GameEngine.objects[i] == null) {
                continue;

            }
            if (GameEngine.objects[i].kind != 56 && GameEngine.objects[i].kind != 74) {
                continue;

            }
            if (GameEngine.objects[i].canReach()) {
                targetBounds = GameEngine.objects[i].updateBounds();
                break;

            }
        }

    }

    // Follows the throw line from its start until it leaves the screen or meets a solid tile or platform.
    void updatePathTarget() {
        findNearbyPlatform();
        int dir = facing ? -1 : 1;
        int testX = throwStartX;
        while (true) {
            int rise = (testX - throwStartX) * 2 * GameEngine.complementAngle(throwAngle) / GameEngine.angleDivisor(throwAngle) * dir;
            int halfRise;
            if (rise >= 0) {
                rise++;
                // Both branches round the half away from zero, which keeps the path symmetric for
                // both facings. A rise of 3 gives 2, and a rise of -3 gives -2.
                halfRise = rise / 2;
            }
            else {
                halfRise = (rise - 1) / 2;
            }
            int testY = throwStartY - halfRise;
            // The walk stops at the screen span, at a tile of 12 or more, or inside the reachable
            // platform. A start that is already off screen stops on the first step.
            if (testX < GameEngine.cameraX2 || testX > GameEngine.cameraX2 + Drawable.SCREEN_WIDTH || GameEngine.getTile(testX / 24, testY / 24) >= 12 || (targetBounds != null && containsPointInclusive(testX, testY, targetBounds))) {
                // The end is stepped back one pixel, so it lies on the last open position.
                throwEndX = testX - dir;
                throwEndY = throwStartY - dir * ((throwEndX - throwStartX) * GameEngine.complementAngle(throwAngle) / GameEngine.angleDivisor(throwAngle));
                return;
            }
            testX += dir;
        }
    }

    int getMoveAnimIndex() {
        switch (controlMode) {
            case 0:
                switch (movePhase) {
                    case 0:
                        return 1;
                    case 1:
                        return 0;
                    default:
                        return 1;
                }
            case 1:
                switch (movePhase) {
                    case 0:
                        // Control mode 1 reads aiState[4], so aiState needs at least five entries
                        // in that mode. Any other mode gives 1.
                        return aiState[4] == 1 ? 3 : 1;
                    case 1:
                        return aiState[4] == 1 ? 3 : 0;
                    case 2:
                        return 1;
                    case 3:
                        return aiState[4] == 1 ? 2 : 3;
                    default:
                        return 1;
                }
            default:
                break;
        }
        return 1;
    }

    static {
        actionCodes = new int[]{90, 91, 92, 93, 177, 65568, 65568, 65568, 65568};
    }

}
