package com.solsatra.android.GAND.GloftPOPZ_ML;

public class Creature extends Actor {

    private void updateMechanism() {
        switch (frameIndex) {
            case 1: // '\001'
                if (ai3 != -1) {
                    Actor sprite = GameEngine.getActor(ai3);
                    if (sprite != null && sprite.type == 42 && sprite.frameIndex == 0) {
                        // Bit 0x10 is set while the linked type-42 actor is active. Clearing it
                        // with -17 (~0x10) at the end of state 2 undoes this.
                        sprite.flags |= 0x10;
                        sprite.setState(1);
                    }
                }
                // counter counts frames down and is left below zero when state 2 begins, so state
                // 2's first contact passes the counter <= 0 test.
                if (--counter < 0) {
                    setState(2);
                    GameEngine.playSound(-1, 1, false);
                }
                break;

            case 2: // '\002'
                if (rectsOverlap(GameEngine.player.bounds, bounds))
                    if (controlFlags == 0)
                        GameEngine.player.adjustStat(42, 100, 0, this);
                    else if (counter <= 0) {
                        // Setting counter to 1 makes this contact effect fire once per activation.
                        // With controlFlags 0 the stat is adjusted on every overlapping frame
                        // instead.
                        counter = 1;
                        GameEngine.player.adjustStat(4, 0, 0, this);
                    }
                if (animationDone()) {
                    flags &= -17;
                    setState(3);
                }
                break;

            case 3: // '\003'
            case 8: // '\b'
                if (controlFlags == 0) {
                    setLevelY(Actor.attacking3);
                    if (rectsOverlap(GameEngine.player.bounds, bounds)) {
                        GameEngine.player.velX = 0;
                        GameEngine.resetPlayerInput();
                    }
                    // Bounds widened by one tile on each side
                    int box[] = new int[4];
                    box[0] = bounds[0] - 24;
                    box[2] = bounds[2] + 24;
                    box[1] = bounds[1];
                    box[3] = bounds[3];
                    if (rectsOverlap(GameEngine.player.bounds, box))
                        freezeTimer = true;
                }
                break;

            case 4: // '\004'
                setLevelY(Actor.attacking3);
                // Equal left and right edges mean the player has no attack box this frame.
                if (GameEngine.player.frameBoxes[0] != GameEngine.player.frameBoxes[2]
                        && rectsOverlap(bounds, GameEngine.player.frameBoxes))
                    setState(5);
                break;

            case 5: // '\005'
                if (animationDone())
                    setState(6);
                break;

            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
                setLevelY(Actor.attacking3);
                // When their animations finish, state 11 goes to 9 and 10 goes to 12, and 12
                // holds.
                if (animationDone())
                    if (frameIndex == 11)
                        setState(9);
                    else if (frameIndex == 10)
                        setState(12);
                break;

            case 14: // '\016'
            case 17: // '\021'
                setLevelY(Actor.attacking3);
                break;

            case 20: // '\024'
                if (attachment == null && ai3 != -1)
                    attachment = GameEngine.getActor(ai3);
                // ammoCount is static and shared, so any actor's hit resets it to 0. No actor hits
                // again until it exceeds 30.
                if (Actor.ammoCount > 30 && rectsOverlap(GameEngine.player.bounds, frameBoxes)) {
                    GameEngine.player.adjustStat(4, 0, 0, this);
                    Actor.ammoCount = 0;
                }
                if (animationDone()) {
                    setState(19);
                    // createSprite leaves the new actor in cameraTarget. It is configured, handed
                    // off, then cleared so this actor keeps no reference.
                    createSprite(42, 28, 21, 99);
                    cameraTarget.posY += 12;
                    cameraTarget.velY = 2048;
                    cameraTarget.accelY = 1536;
                    // Positions are copied into fixed-point with 8 fractional bits, so posX 100
                    // becomes 25600.
                    cameraTarget.fixedX = cameraTarget.posX << 8;
                    cameraTarget.fixedY = cameraTarget.posY << 8;
                    // The spawned actor's attachment is its spawner. State 21 reads the spawner's
                    // own attachment, set from ai3 in state 20.
                    cameraTarget.attachment = this;
                    GameEngine.addActor(cameraTarget);
                    cameraTarget = null;
                }
                break;

            case 21: // '\025'
                accelY = 1536;
                if (Actor.ammoCount > 30 && rectsOverlap(GameEngine.player.bounds, frameBoxes)) {
                    GameEngine.player.adjustStat(42, 5, 0, this);
                    Actor.ammoCount = 0;
                }
                // With a target set, the falling actor stops once its bottom edge reaches the
                // target's posY. It then sends the spawner to 20 and the target to 23 and removes
                // itself. Without a target it is removed once it has dropped more than a screen
                // height below cameraY.
                if (attachment.attachment != null) {
                    updateBounds();
                    if (bounds[3] >= attachment.attachment.posY) {
                        attachment.setState(20);
                        attachment.attachment.setState(23);
                        GameEngine.removeActor(this);
                    }
                    // This break skips the off-screen check, which is only for the case with no
                    // target.
                    break;
                }
                if (posY - GameEngine.cameraY > Layout.screenHeight) {
                    attachment.setState(20);
                    GameEngine.removeActor(this);
                }
                break;

            case 22: // '\026'
                if (Actor.ammoCount > 30 && rectsOverlap(GameEngine.player.bounds, frameBoxes)) {
                    GameEngine.player.adjustStat(42, 5, 0, this);
                    Actor.ammoCount = 0;
                }
                break;

            case 23: // '\027'
                if (Actor.ammoCount > 30 && rectsOverlap(GameEngine.player.bounds, frameBoxes)) {
                    GameEngine.player.adjustStat(42, 5, 0, this);
                    Actor.ammoCount = 0;
                }
                if (animationDone())
                    setState(22);
                break;

            case 33: // '!'
                setState(34);
                // The wait is 25 plus random(0, 8) frames.
                counter = GameEngine.random(0, 8) + 25;
                spawnOwned(7, 7, 44, 302);
                child.posX = posX;
                // The spawned child is placed 50 px above this actor.
                child.posY = posY - 50;
                break;

            case 34: // '"'
                if (--counter < 0) {
                    child = null;
                    setState(35);
                    GameEngine.playSound(-1, 1, false);
                }
                break;

            case 35: // '#'
            case 36: // '$'
                // counter is below zero once state 34 ends, so contact in state 35 triggers this
                // at once.
                if (frameIndex == 35 && counter <= 0)
                    if (rectsOverlap(GameEngine.player.bounds, bounds)) {
                        // Every type-42 actor with ownerId -98 has counter set to 1 before the
                        // stat change.
                        for (int i = 0; i < GameEngine.actorCount; i++)
                            if (GameEngine.actors[i] != null && GameEngine.actors[i].ownerId == -98
                                    && GameEngine.actors[i].type == 42)
                                GameEngine.actors[i].counter = 1;

                        GameEngine.player.adjustStat(4, 0, 0, this);
                    }
                if (frameIndex == 35) {
                    if (animationDone()) {
                        setState(36);
                        // counter 5 with the pre-decrement keeps state 36 for six frames before
                        // removal.
                        counter = 5;
                    }
                } else if (--counter < 0)
                    GameEngine.removeActor(this);
                break;

            default:
                break;
        }
    }

    private void grabPlayer() {
        if (rectsOverlap(GameEngine.player.bounds, bounds)) {
            // Grabbing is skipped while attacking3 is set, while the player is in state 182 or
            // already held here, and whenever flag 0x100 is set.
            if (!Actor.attacking3 && GameEngine.player.frameIndex != 182 && GameEngine.player.attachment != this
                    && (flags & 0x100) == 0) {
                GameEngine.player.setAttachment(this);
                GameEngine.player.setState(135);
                GameEngine.player.posX = (bounds[0] + bounds[2]) / 2;
                // The player is centred on bounds and placed 10 px below the vertical centre.
                GameEngine.player.posY = (bounds[1] + bounds[3]) / 2 + 10;
                GameEngine.player.velX = 0;
                GameEngine.player.velY = 0;
                GameEngine.player.accelX = 0;
                GameEngine.player.accelY = 0;
                GameEngine.player.counter = 0;
            }
        } else if (GameEngine.player.attachment == this)
            GameEngine.player.setAttachment(null);
    }

    private void handlePlayerContact() {
        switch (frameIndex) {
            case 0: /* '\0' */
            case 1: // '\001'
            case 3: // '\003'
                if (isDirectionKey(GameEngine.player.frameIndex) && rectsOverlap(GameEngine.player.bounds, bounds)
                        && GameEngine.player.attachment != this && (flags & 0x100) == 0) {
                    // Try the hanging pose and keep it only if it still touches this object
                    int backupState = GameEngine.player.frameIndex;
                    int backupFrame = GameEngine.player.animFrame;
                    GameEngine.player.frameIndex = 164;
                    GameEngine.player.animFrame = 0;
                    GameEngine.player.updateBounds();
                    if (!rectsOverlap(bounds, GameEngine.player.bounds)) {
                        GameEngine.player.frameIndex = backupState;
                        GameEngine.player.animFrame = backupFrame;
                        GameEngine.player.updateBounds();
                        break;
                    }
                    GameEngine.player.setAttachment(this);
                    GameEngine.resetPlayerInput();
                    GameEngine.player.posX = (bounds[0] + bounds[2]) / 2;
                    if (frameIndex == 0) {
                        GameEngine.player.setState(186);
                        // From state 0 the player hangs from the bottom edge, and from 1 or 3 it
                        // keeps its current height.
                        GameEngine.player.posY = bounds[3];
                    } else {
                        GameEngine.player.setState(165);
                    }
                    GameEngine.player.accelX = 0;
                    GameEngine.player.accelY = 0;
                    GameEngine.player.velX = 0;
                    GameEngine.player.velY = 0;
                }
                if (GameEngine.player.attachment == this && !rectsOverlap(GameEngine.player.bounds, bounds)) {
                    // The player's draw layer is set to 101 on release.
                    GameEngine.player.drawLayer = 101;
                    GameEngine.player.setAttachment(null);
                }
                break;

            case 2: // '\002'
            case 4: // '\004'
                if (rectsOverlap(GameEngine.player.bounds, bounds)) {
                    if (!Actor.attacking3 && GameEngine.player.frameIndex == 187 && GameEngine.player.attachment != this
                            && (flags & 0x100) == 0) {
                        GameEngine.player.setAttachment(this);
                        if (frameIndex == 2) {
                            GameEngine.player.setState(188);
                            // In state 2 the player is pushed toward its facing at 4096 and starts
                            // 25 px behind the centre. In state 4 it is held still at the edge it
                            // faces.
                            GameEngine.player.velX = GameEngine.player.facingLeft ? -4096 : 4096;
                            GameEngine.player.posX = (bounds[0] + bounds[2]) / 2
                                    + (GameEngine.player.facingLeft ? 25 : -25);
                        } else {
                            GameEngine.player.setState(189);
                            GameEngine.player.velX = 0;
                            GameEngine.player.posX = GameEngine.player.facingLeft ? bounds[0] : bounds[2];
                        }
                        GameEngine.player.velY = 0;
                        GameEngine.player.accelX = 0;
                        GameEngine.player.accelY = 0;
                        GameEngine.player.posY = bounds[1];
                        GameEngine.player.counter = 0;
                    }
                } else if (GameEngine.player.attachment == this)
                    GameEngine.player.setAttachment(null);
                break;

            default:
                break;
        }
    }

    void updateActions() {
        switch (frameIndex) {
            case 0: /* '\0' */
                // Catching is only taken up while the player's counter is 0.
                if (tryCatchPlayer() && GameEngine.player.counter == 0) {
                    GameEngine.player.setState(149);
                    setState(5);
                    GameEngine.playSound(32, 1, false);
                }
                // Up to eight linked ids are checked. Linked type-49 actors have hitCount 1 only
                // while the player is in state 149 and held here, and 0 otherwise.
                for (int i = 0; i < 8; i++) {
                    if (aiState == null || aiState[i] == -1)
                        continue;
                    Actor sprite = GameEngine.getActor(aiState[i]);
                    if (sprite != null && sprite.type == 49) {
                        sprite.hitCount = 0;
                        if (GameEngine.player.frameIndex == 149 && GameEngine.player.attachment == this)
                            sprite.hitCount = 1;
                    }
                }

                break;

            case 1: // '\001'
            case 2: // '\002'
                if (tryCatchPlayer()) {
                    if (frameIndex == 2) {
                        setState(3);
                        if (Actor.attacking3)
                            GameEngine.altPlayer.setState(44);
                        else
                            GameEngine.player.setState(150);
                    } else {
                        setState(4);
                        if (Actor.attacking3)
                            GameEngine.altPlayer.setState(45);
                        else
                            GameEngine.player.setState(151);
                    }
                    GameEngine.playSoundEffect(32);
                }
                break;

            case 3: // '\003'
            case 4: // '\004'
                if (animationDone()) {
                    if (frameIndex == 3)
                        setState(1);
                    else
                        setState(2);

                    // Once the animation finishes, every linked actor is toggled. Type 42 advances
                    // 0->1, 9->10, 12->11 and 33->34, and any other type flips hitCount between 0
                    // and 1.
                    for (int i = 0; i < 8; i++) {
                        if (aiState == null || aiState[i] == -1)
                            continue;
                        Actor sprite = GameEngine.getActor(aiState[i]);
                        if (sprite != null) {
                            switch (sprite.type) {
                                default:
                                    if (sprite.hitCount == 0)
                                        sprite.hitCount = 1;
                                    else
                                        sprite.hitCount = 0;
                                    break;

                                case 42:
                                    switch (sprite.frameIndex) {
                                        default:
                                            break;

                                        case 0: /* '\0' */
                                            sprite.setState(1);
                                            break;

                                        case 9: /* '\t' */
                                            sprite.setState(10);
                                            break;

                                        case 12: /* '\f' */
                                            sprite.setState(11);
                                            break;

                                        case 33: /* '!' */
                                            sprite.setState(34);
                                            break;
                                    }
                                    break;
                            }
                        } else if (counter >= 0) {
                            interactWithTile(aiState[i], counter);
                            counter = -1;
                        }
                    }

                    // hitCount 1 makes tryCatchPlayer return false from now on, so this catch
                    // works once.
                    hitCount = 1;
                }
                break;

            case 5: // '\005'
                if (animationDone())
                    setState(0);
                break;

            default:
                break;
        }
    }

    /**
     * Returns true only on the frame key mask 65568 is pressed while the player overlaps this
     * actor and is standing or holding something. altPlayer is used instead while attacking3 is
     * set.
     */
    boolean tryCatchPlayer() {
        if (hitCount == 1)
            return false;
        if (frameIndex == 2)
            return false;
        Actor player;
        if (Actor.attacking3)
            player = GameEngine.altPlayer;
        else
            player = GameEngine.player;
        if (rectsOverlap(player.bounds, bounds) && (player.standing || player.heldObject != null)) {
            if (player.attachment != this) {
                // jumpHeld is set on every overlapping frame that has not yet caught the player.
                Actor.jumpHeld = true;
                if (GameEngine.isKeyPressed(65568)) {
                    player.attachment = this;
                    GameEngine.resetPlayerInput();
                    // The player is placed at the near edge and turned to face this actor.
                    if (player.posX > posX) {
                        player.facingLeft = true;
                        player.posX = bounds[2];
                    } else {
                        player.facingLeft = false;
                        player.posX = bounds[0];
                    }
                    return true;
                }
            }
        } else if (player.attachment == this)
            player.attachment = null;
        return false;
    }

    /**
     * hitCount is this chain's stage. 0 waits for bossSprite's position to fall inside bounds. 1
     * grows the chain. 2 is a placed segment with nothing to do. 3 converts every segment once. 4
     * lets the player hang on it.
     */
    void updateChain() {
        chain: {
            if (hitCount == 0) {
                if (Actor.bossSprite != null
                        && containsPointInclusive(Actor.bossSprite.posX, Actor.bossSprite.posY, bounds)) {
                    hitCount = 1;
                    flags |= 0x10;
                    Actor.bossSprite = null;
                }
            } else if (hitCount == 1) {
                // bFreeze is set on every frame of growth.
                Actor.bFreeze = true;
                switch (frameIndex) {
                    case 0: /* '\0' */
                    case 12: /* '\f' */
                        break;

                    case 1: // '\001'
                    case 2: // '\002'
                    case 3: // '\003'
                    case 13: // '\r'
                    case 14: // '\016'
                    case 15: // '\017'
                    {
                        // Growth waits for the current animation unless the owner's controlFlags
                        // is 1.
                        if (!animationDone() && owner.controlFlags != 1)
                            break chain;

                        // Extend the chain one segment at a time until it reaches its length
                        Actor cur = this;
                        while (true) {
                            cur.hitCount = 2;

                            // attackCount is the segment's index from the root and counter is the
                            // index to stop at. Reaching it moves the root to hitCount 3, which
                            // converts the whole chain.
                            if (cur.attackCount >= cur.counter) {
                                owner.hitCount = 3;
                                cameraTarget = null;
                                break;
                            }

                            cur.updateBounds();

                            // Segment states cycle through three values by index. With waitTimer 1
                            // and attackCount 4 this gives 15 - 1 = 14, so odd waitTimer uses 15,
                            // 14, 13 and even uses 3, 2, 1.
                            int ss = cur.waitTimer % 2 == 1 ? 15 : 3;
                            ss -= cur.attackCount % 3;
                            createSprite(56, 40, ss, 99);
                            cameraTarget.flags = cur.flags;
                            cameraTarget.counter = cur.counter;
                            cameraTarget.attackCount = cur.attackCount + 1;
                            cameraTarget.waitTimer = cur.waitTimer;
                            cameraTarget.updateBounds();

                            switch (waitTimer) {
                                case 0: // '\0'
                                    cameraTarget.posX = cur.posX;
                                    cameraTarget.posY = cur.posY - (cur.bounds[3] - cur.bounds[1]);
                                    // The new segment is spliced in after cur, so the end segment
                                    // (cur.linkedSprite) is pushed outward by the new segment's
                                    // own size to make room.
                                    cur.linkedSprite.posY -= cameraTarget.bounds[3] - cameraTarget.bounds[1];
                                    break;

                                case 1: // '\001'
                                    cameraTarget.posX = cur.posX + (cur.bounds[2] - cur.bounds[0]);
                                    cameraTarget.posY = cur.posY;
                                    cur.linkedSprite.posX += cameraTarget.bounds[2] - cameraTarget.bounds[0];
                                    break;

                                case 2: // '\002'
                                    cameraTarget.posX = cur.posX;
                                    cameraTarget.posY = cur.posY + (cur.bounds[3] - cur.bounds[1]);
                                    cur.linkedSprite.posY += cameraTarget.bounds[3] - cameraTarget.bounds[1];
                                    break;

                                case 3: // '\003'
                                    cameraTarget.posX = cur.posX - (cur.bounds[2] - cur.bounds[0]);
                                    cameraTarget.posY = cur.posY;
                                    cur.linkedSprite.posX -= cameraTarget.bounds[2] - cameraTarget.bounds[0];
                                    break;

                                default:
                                    break;
                            }
                            cameraTarget.facingLeft = cur.facingLeft;
                            cameraTarget.layer = cur.layer;
                            cameraTarget.hitCount = 1;
                            GameEngine.addActor(cameraTarget);
                            // The new segment takes cur's old successor, which keeps root -> ...
                            // -> end linked with the end piece always last.
                            cameraTarget.owner = cur.owner;
                            cameraTarget.linkedSprite = cur.linkedSprite;
                            cur.linkedSprite = cameraTarget;

                            // canReach ends growth early, but an owner with controlFlags 1 ignores
                            // it and grows until attackCount reaches counter. In that case the
                            // loop adds all segments in one frame.
                            if (cur.canReach() && cur.owner.controlFlags != 1) {
                                cameraTarget = null;
                                break;
                            }
                            cur = cameraTarget;
                            cameraTarget = null;
                        }
                        break chain;
                    }

                    // After a reset to state 0, growth starts in the same frame only when
                    // controlFlags is 1. Otherwise it waits for the state 0 animation.
                    case 11: /* '\013' */
                    case 23: /* '\027' */
                        setState(0);
                        if (controlFlags != 1)
                            break chain;
                        break;

                    default:
                        break chain;
                }

                // The chain starts as root (state 4 or 16), one middle segment at attackCount + 1,
                // and an end segment at attackCount + 2. For example with waitTimer 1 and a root
                // and middle each 24 wide, the middle sits at posX + 24 and the end at posX + 48.
                if (animationDone() || controlFlags == 1) {
                    // Start the chain with a middle segment and an end segment
                    setState(waitTimer % 2 == 1 ? 16 : 4);
                    hitCount = 2;
                    owner = this;
                    updateBounds();

                    int mss = waitTimer % 2 == 1 ? 15 : 3;
                    createSprite(56, 40, mss, 99);
                    cameraTarget.flags = flags;
                    cameraTarget.counter = counter;
                    cameraTarget.attackCount = attackCount + 1;
                    cameraTarget.waitTimer = waitTimer;

                    switch (waitTimer) {
                        case 0: // '\0'
                            cameraTarget.posX = posX;
                            cameraTarget.posY = posY - (bounds[3] - bounds[1]);
                            break;

                        case 1: // '\001'
                            cameraTarget.posX = posX + (bounds[2] - bounds[0]);
                            cameraTarget.posY = posY;
                            break;

                        case 2: // '\002'
                            cameraTarget.posX = posX;
                            cameraTarget.posY = posY + (bounds[3] - bounds[1]);
                            break;

                        case 3: // '\003'
                            cameraTarget.posX = posX - (bounds[2] - bounds[0]);
                            cameraTarget.posY = posY;
                            break;

                        default:
                            break;
                    }
                    cameraTarget.facingLeft = facingLeft;
                    cameraTarget.layer = layer;
                    cameraTarget.hitCount = 1;
                    GameEngine.addActor(cameraTarget);
                    // The middle segment's size is read from its freshly computed bounds so the
                    // end segment can be placed just past it.
                    int box2[] = cameraTarget.updateBounds();
                    Actor last = cameraTarget;
                    cameraTarget.owner = this;
                    linkedSprite = cameraTarget;
                    cameraTarget = null;

                    int lss = waitTimer % 2 == 1 ? 17 : 5;
                    createSprite(56, 40, lss, 99);
                    cameraTarget.flags = flags;
                    cameraTarget.counter = counter;
                    cameraTarget.attackCount = attackCount + 2;
                    cameraTarget.waitTimer = waitTimer;

                    switch (waitTimer) {
                        case 0: // '\0'
                            cameraTarget.posX = posX;
                            cameraTarget.posY = (posY - (bounds[3] - bounds[1])) - (box2[3] - box2[1]);
                            break;

                        case 1: // '\001'
                            cameraTarget.posX = posX + (bounds[2] - bounds[0]) + (box2[2] - box2[0]);
                            cameraTarget.posY = posY;
                            break;

                        case 2: // '\002'
                            cameraTarget.posX = posX;
                            cameraTarget.posY = posY + (bounds[3] - bounds[1]) + (box2[3] - box2[1]);
                            break;

                        case 3: // '\003'
                            cameraTarget.posX = (posX - (bounds[2] - bounds[0])) - (box2[2] - box2[0]);
                            cameraTarget.posY = posY;
                            break;

                        default:
                            break;
                    }
                    cameraTarget.facingLeft = facingLeft;
                    cameraTarget.layer = layer;
                    cameraTarget.hitCount = 2;
                    GameEngine.addActor(cameraTarget);
                    cameraTarget.owner = this;
                    cameraTarget.linkedSprite = null;
                    // The list is root -> middle -> end, and only the end piece has a null
                    // linkedSprite.
                    last.linkedSprite = cameraTarget;
                    cameraTarget = null;
                }
            } else if (hitCount == 3) {
                for (Actor cur = this; cur != null; cur = cur.linkedSprite) {
                    cur.flags &= -17;
                    cur.hitCount = 4;
                    // Every segment moves five states on, so state 3 becomes 8 and 15 becomes 20.
                    // Only states 12 and up, which come from odd waitTimer, write tiles.
                    cur.setState(cur.frameIndex + 5);
                    if (cur.frameIndex >= 12) {
                        cur.updateBounds();
                        // Bounds are turned into tile columns and rows of 24 pixels. For example x
                        // from 48 to 120 covers columns 2 to 5.
                        int x0 = cur.bounds[0] / 24;
                        int y0 = cur.bounds[1] / 24;
                        int x1 = cur.bounds[2] / 24;
                        int y1 = cur.bounds[3] / 24;

                        // The end segment gives up its outermost column: x1 is trimmed when
                        // waitTimer is 1, otherwise x0 is trimmed. With columns 2 to 5 and
                        // waitTimer 1, tiles 2 to 4 are set.
                        if (cur.linkedSprite == null) {
                            if (waitTimer == 1)
                                x1--;
                            else
                                x0++;
                        }
                        // Tiles go along the bottom row (y1) only, and not at all when the owner's
                        // groupId is 1.
                        if (owner.groupId != 1) {
                            for (; x0 <= x1; x0++)
                                GameEngine.setTile(x0, y1, 34);
                        }
                    }
                }
            } else if (hitCount == 4) {
                switch (frameIndex) {
                    case 6: // '\006'
                    case 7: // '\007'
                    case 8: // '\b'
                    case 9: // '\t'
                    case 10: // '\n'
                    {
                        // While the player hangs on this chain, it is released only when no
                        // segment from the owner down overlaps the player.
                        if (GameEngine.player.attachment == owner) {
                            // Release the player once no segment touches it any more
                            Actor seg = owner;
                            int touching;
                            while (true) {
                                if (seg == null) {
                                    touching = 0;
                                    break;
                                }
                                seg.updateBounds();
                                if (rectsOverlap(seg.bounds, GameEngine.player.bounds)) {
                                    touching = 1;
                                    break;
                                }
                                seg = seg.linkedSprite;
                            }
                            if (touching == 0)
                                GameEngine.player.setAttachment(null);
                            break;
                        }
                        // Hanging needs key mask 16388 held or a direction-key state, contact with
                        // this segment, and the player not already on this chain.
                        if (!GameEngine.isKeyDown(16388) && !isDirectionKey(GameEngine.player.frameIndex)
                                || !rectsOverlap(bounds, GameEngine.player.bounds)
                                || GameEngine.player.attachment == owner)
                            break;
                        // With waitTimer 0, touching the last segment stops the player beside the
                        // owner's centre, 8 px to one side and facing it, without hanging.
                        if (waitTimer == 0) {
                            Actor cur;
                            for (cur = this; cur.linkedSprite != null; cur = cur.linkedSprite) {
                            }

                            cur.updateBounds();
                            if (rectsOverlap(cur.bounds, GameEngine.player.bounds)) {
                                GameEngine.player.accelX = 0;
                                GameEngine.player.velX = 0;
                                int cx = (owner.bounds[0] + owner.bounds[2]) / 2;
                                if (cx >= GameEngine.player.posX) {
                                    GameEngine.player.facingLeft = false;
                                    GameEngine.player.posX = cx - 8;
                                } else if (cx < GameEngine.player.posX) {
                                    GameEngine.player.facingLeft = true;
                                    GameEngine.player.posX = cx + 8;
                                }
                                break;
                            }
                        }
                        // Try the hanging pose and keep it only if it still touches this segment
                        int backupState = GameEngine.player.frameIndex;
                        int backupFrame = GameEngine.player.animFrame;
                        GameEngine.player.frameIndex = 164;
                        GameEngine.player.animFrame = 0;
                        GameEngine.player.updateBounds();
                        if (!rectsOverlap(bounds, GameEngine.player.bounds)) {
                            GameEngine.player.frameIndex = backupState;
                            GameEngine.player.animFrame = backupFrame;
                            GameEngine.player.updateBounds();
                            break;
                        }
                        GameEngine.player.setState(164);
                        GameEngine.player.setAttachment(owner);

                        // The player is centred 8 px to the side of the owner's centre, facing it,
                        // whichever segment was touched.
                        int cx = (owner.bounds[0] + owner.bounds[2]) / 2;

                        if (cx >= GameEngine.player.posX) {
                            GameEngine.player.facingLeft = false;
                            GameEngine.player.posX = cx - 8;
                        } else if (cx < GameEngine.player.posX) {
                            GameEngine.player.facingLeft = true;
                            GameEngine.player.posX = cx + 8;
                        }
                        GameEngine.player.velX = 0;
                        GameEngine.player.accelX = 0;
                        GameEngine.player.velY = 0;
                        GameEngine.player.accelY = 0;
                        break;
                    }

                    default:
                        break;
                }
            }
        }
        // Odd waitTimer selects the second set of states, 12 higher, on every call. For example
        // state 4 is shown as 16. Any setState below 12 made above is shifted here before the next
        // frame.
        if (waitTimer % 2 == 1 && frameIndex < 12)
            frameIndex += 12;
    }

}
