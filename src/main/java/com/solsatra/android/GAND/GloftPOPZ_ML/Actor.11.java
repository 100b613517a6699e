package com.solsatra.android.GAND.GloftPOPZ_ML;

/**
 * Static fields are shared by every Actor. One actor's update resets flags such as attacking or
 * actionReady for all of them.
 */
public class Actor implements Updatable, Layout
{
public static Creature hero;
public int state = -1;
public int prevState = -1;
public int velX;
public int accel;
int distance;
public int velY;
public int posX;
public int posY;
protected int tileLeft;
protected int tileRight;
protected int leftPattern;
protected int moveDirB;
public boolean facingLeft;
public Creature attachedTo;
public int groupId;
public int controlMode;
public int pendingState = -1;
public int health;
public int attackRange;
public int[] bounds;
public int kind;
public int waitTimer;
public int animFrame;
public int altFrameSet;
public int elapsedTotal;
public int hitStun;
public boolean airborne;
protected int wallTile;
protected int airTime;
protected int airTime2;
public Creature child;
public boolean controlled;
public int accelY;
protected Creature interactTarget = null;
public static int frameCount;
public static int invulnTimer;
static boolean bossActive = false;
protected static boolean actionLatched;

protected static boolean actionHandled = true;
static Creature checkpointSprite;
static boolean carrying = false;
static boolean flagB = false;
public static boolean attacking3;

/**
 * Runs one step in this order: timers and limits, physics, the per-state switch, fallback
 * handlers, hazards, then input-driven transitions. It returns early for the cheat screen and on
 * death.
 */
protected void update(Creature player)
{
    if (UI.cheatEnabled && UI.hasEnabledFlag(1024))
    {
        UI.setScreen(15);
        return;
    }

    int oldX = UI.player.posX;

    if (freeFly)
    {
        velX = 0;
        velY = 0;

        // The else-if chain moves in at most one direction per call, 20 units. Physics, timers and
        // state handling are all skipped.
        if (UI.hasEnabledFlag(0x1010) || UI.hasActiveFlag(0x1010))
            posX -= 20;
        else if (UI.hasEnabledFlag(0x2040) || UI.hasActiveFlag(0x2040))
            posX += 20;
        else if (UI.hasEnabledFlag(0x4004) || UI.hasActiveFlag(0x4004))
            posY -= 20;
        else if (UI.hasEnabledFlag(0x8100) || UI.hasActiveFlag(0x8100))
            posY += 20;
    }
    else
    {
        if (invulnTimer > 0)
            invulnTimer--;

        if (hitStun > 0)
        {
            // Counts down by 3 per call, clamped at zero: 10 goes 7, 4, 1, 0.
            hitStun -= 3;
            if (hitStun < 0) hitStun = 0;
        }

        // Zero or negative health forces the death state on every call until the death animation
        // changes the screen.
        if (health <= 0)
        {
            hitStun = 0;
            health = 0;
            setState(49);
        }

        // Caps falling speed at 5120. fallCount counts consecutive calls that arrived above the
        // cap and resets on any call that did not.
        if (velY > 5120)
        {
            velY = 5120;
            fallCount++;
        }
        else
        {
            fallCount = 0;
        }

        // Each call acts only on a change: it requests screen 7 once ammo becomes positive, and
        // confirms once ammo is back to 0 while screen 7 is the last target.
        if (UI.ammo > 0 && UI.lastWarpTarget != 7)
        {
            UI.requestScreen(7);
        }
        else if (UI.ammo == 0 && UI.lastWarpTarget == 7)
        {
            UI.confirmSelection();
        }

        // Physics is told true for states up to 26 and for state 29.
        updatePhysics(state <= 26 || state == 29);

        // These static flags are cleared before the switch so that only the case run in this call
        // can set them. The input handling after the switch reads them, so a value never carries
        // over from an earlier call or another actor.
        actionLatched = false;
        actionReady = false;
        attacking = false;
        airDash = false;
        active = false;

        if (coinCount != state)
            coinCount = state;

        tryGrabTarget();

        // Assumed handled; only the default case clears it, which passes the state on to the
        // handlers below.
        actionHandled = true;
        // set by the states that continue with the common ground movement after the switch
        boolean groundMotion = false;

        switch (state)
        {
            case 0: // idle
                resetPendingState();
                groundMotion = true;
                break;

            case 1:
            case 3:
            case 4:
            case 14:
            case 89:
            case 114:
            case 115:
            case 116:
            case 117:
            case 160:
            case 161:
            case 162:
                groundMotion = true;
                break;

            case 2:
                attackPhase++;
                if (velX != 0)
                {
                    int pattern = facingLeft ? leftPattern : moveDirB;
                    int tile = facingLeft ? tileLeft : tileRight;
                    if (tile >= 19 && tile <= 23)
                    {
                        if (pattern == 1 && attachedTo == null)
                        {
                            velX = 0; velY = 0;
                            setState(33);
                            // This break leaves the whole switch, not just the if, so groundMotion
                            // stays false and the common ground movement is skipped for this call.
                            break;
                        }
                        if (pattern == 2 && attachedTo == null)
                        {
                            velX = 0; velY = 0;
                            setState(34);
                            break;
                        }
                        if (pattern == 3 && attachedTo == null)
                        {
                            velX = 0; velY = 0;
                            setState(35);
                            break;
                        }
                        // A step-off is allowed only after more than two calls in state 2.
                        if (attackPhase > 2 && isClearAhead(velX < 0, 0))
                        {
                            if (tryStandOnEdge(0))
                            {
                                accel = 0; velY = 0; velX = 0;
                            }
                            else
                            {
                                setState(11);
                                velX = 0; velY = -3072;
                            }
                            break;
                        }
                    }
                }
                resetPendingState();
                groundMotion = true;
                break;

            case 5:
                updatePlayerControl();
                break;

            case 152:
                if (resetFrameIfDone())
                {
                    velX = 0;
                    velY = 256;
                    accel = 1536;
                    setState(6);
                }
                // falls through
            case 6:
                if (!UI.altMode && (UI.hasActiveFlag(16388) || facingLeft && UI.hasActiveFlag(8264) || !facingLeft && UI.hasActiveFlag(4114))
                    || UI.altMode && (UI.hasActiveFlag(16388) || facingLeft && UI.hasActiveFlag(8776) || !facingLeft && UI.hasActiveFlag(4242)))
                {
                    setState(8);
                }
                if ((facingLeft ? tileLeft : tileRight) != 20 && (facingLeft ? tileLeft : tileRight) != 22)
                {
                    dropDown(0);
                }
                if (airTime2 >= 12)
                {
                    updatePlayerControl();
                }
                break;

            case 8:
                accel = 0; accelY = 0; velY = 0; velX = 0;
                // Records the starting height on the first frame of the animation only.
                if (animFrame == 1 && altFrameSet == 0) jumpStartY = posY;
                if (resetFrameIfDone())
                {
                    facingLeft = !facingLeft;
                    velX = facingLeft ? -3840 : 3840;
                    // airTime 20 gives a horizontal push-off that drops instead of jumping.
                    velY = airTime == 20 ? 0 : -2560;
                    if (velY == 0)
                    {
                        dropDown(0);
                    }
                    else
                    {
                        // refresh bounds
                        updateBounds();
                        // Addition binds tighter than >>, so this is the midpoint of the bounds:
                        // left 100 and right 140 give posX 120.
                        posX = bounds[0] + bounds[2] >> 1;
                        posY = bounds[3];
                        setState(12);
                    }
                }
                break;

            case 11:
                accel = 512;
                if ((facingLeft ? !UI.hasActiveFlag(0x1010) : !UI.hasActiveFlag(0x2040)) && !UI.hasActiveFlag(0x4004) || velY >= 0)
                {
                    attacking = false;
                    velX = 0; velY = 0; accel = 0;
                    anchorPosition(152, 36);
                }
                else
                {
                    attacking = true;
                    if (resetFrameIfDone())
                    {
                        // Tiles are 24 units wide, and adding 12 rounds to the nearest tile, e.g.
                        // bounds[1] 50 gives row 62 / 24 = 2. checkX is the column just past the
                        // leading side; edgeX is one column back toward the actor.
                        int bx = (bounds[1] + 12) / 24;
                        int edgeX, checkX, step;
                        if (facingLeft)
                        {
                            checkX = (bounds[0] - 12) / 24;
                            edgeX = checkX + 1;
                        }
                        else
                        {
                            checkX = (bounds[2] + 12) / 24;
                            edgeX = checkX - 1;
                        }

                        // look for a free ledge on the two rows at the top of the bounds
                        boolean ledge = false;
                        // Probes the top row and the row above it. A ledge needs a solid tile (19
                        // or more) at checkX with nothing above it, and an empty edge column on
                        // both rows.
                        for (int probe = 0; probe < 2; probe++)
                        {
                            int row = bx - probe;
                            int tile = UI.getTile(checkX, row);
                            if (tile >= 19)
                            {
                                step = UI.getTile(checkX, row - 1);
                                if (step <= 0)
                                {
                                    int lm = UI.getTile(edgeX, row);
                                    if (lm <= 0)
                                    {
                                        step = UI.getTile(edgeX, row - 1);
                                        if (step <= 0)
                                        {
                                            ledge = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (ledge && tryStandOnEdge(0))
                        {
                            accel = 0; velY = 0; velX = 0;
                        }
                    }
                }
                break;

            case 13:
            case 16:
                velX = 0;
                if (resetFrameIfDone())
                {
                    if (state == 13)
                        setState(14);
                    else
                        setState(1);
                }
                break;

            case 15:
                actionLatched = false;
                if (!controlled && attachedTo == null)
                {
                    actionLatched = false;
                    dropDown(0);
                    break;
                }
                if (state == 15)
                    velX = facingLeft ? -3840 : 3840;

                if ((isSlipping() || (isSlipping2() && !UI.hasActiveFlag(12368))) && velX != 0)
                {
                    velX = 0;
                    anchorPosition(state, 4);
                    attackRange = 0;
                }

                if (resetFrameIfDone())
                {
                    // attackRange serves as a repeat count. Each finished animation with a count
                    // left restarts state 15 from frame 0 and uses up one repeat.
                    if (attackRange > 0)
                    {
                        attackRange--;
                        setState(15);
                        airborne = false;
                        animFrame = 0;
                        altFrameSet = 0;
                    }
                    else
                    {
                        velX = 0;
                        // Returns to crouch state 14 only if the move started from there. From
                        // state 0 it still switches to 14 when airTime is above 12.
                        setState(prevState == 14 ? 14 : 0);
                        if (state == 0)
                        {
                            computeTileOffset();
                            if (airTime > 12)
                                setState(14);
                        }
                    }
                }
                break;

            case 17:
                attacking = true;
                velX = 0; velY = 0;
                int dir = 0;
                if (facingMode == 0 && UI.hasActiveFlag(0x2040) || facingMode == 1)
                {
                    facingLeft = false; dir = 1; velX = 2560;
                }
                else if (facingMode == 0 && UI.hasActiveFlag(0x1010) || facingMode == 2)
                {
                    facingLeft = true; dir = -1; velX = -2560;
                }
                // Coming from state 2 starts the launch at once, without waiting for the animation
                // to finish.
                if (resetFrameIfDone() || prevState == 2)
                {
                    setState(18);
                    if (dir == -1)
                    {
                        posX -= 10;
                        velX = -2560;
                    }
                    else if (dir == 1)
                    {
                        posX += 10;
                        velX = 2560;
                    }
                    velY = -6144;
                    accel = 3328;
                    // computeTileOffset returning 99 keeps the actor at its current height. Any
                    // other result lifts it one tile.
                    if (computeTileOffset() != 99)
                        posY -= 24;
                }
                // This also runs right after a launch in the same call, so a state 18 set above
                // can turn straight into 28.
                if (airTime >= 20 && velY <= 0)
                {
                    setState(28);
                    velY = 0; accel = 1536;
                }
                break;

            case 19:
                attacking = true;
                accel = 3328;
                if (resetFrameIfDone())
                {
                    setState(28);
                    posY += 4;
                    accel = 3328;
                }
                break;

            case 20:
                attacking = true;
                // falls through
            case 29:
                if (airTime2 != 34) actionLatched = true;
                resetPendingState();
                interactTarget = null;
                velX = 0; velY = 0; accel = 0;
                // This input hands control back at once without waiting for the animation.
                if (UI.hasActiveFlag(94324))
                {
                    child = null;
                    updatePlayerControl();
                }
                else if (resetFrameIfDone())
                {
                    child = null;
                    setState(airTime > 12 ? 14 : 0);
                }
                break;

            case 21:
                // Offsets from the actor: 7/8 of the screen width when facing left, 1/8 when
                // facing right, and half the height. With a width of 240, facing right gives posX
                // - 30 and facing left posX - 210.
                UI.itemCountA = facingLeft
                    ? posX - Layout.SCREEN_WIDTH * 7 / 8
                    : posX - Layout.SCREEN_WIDTH / 8;
                UI.itemCountB = posY - Layout.SCREEN_HEIGHT / 2;
                // falls through
            case 22:
                // State 21 keeps its horizontal speed through this shared code; only state 22
                // stops.
                if (state == 22) velX = 0;
                velY = 0;
                if (resetFrameIfDone())
                {
                    // pendingState 67 is set by the ledge checks after the switch. It is cleared
                    // once used, so the forward-and-up launch fires only once.
                    if (pendingState == 67)
                    {
                        posX += facingLeft ? -24 : 24;
                        posY -= 24;
                        velX = facingLeft ? -3328 : 3328;
                        velY = -1280;
                        accel = 128;
                        setState(pendingState);
                        pendingState = -1;
                    }
                    else if (state == 21)
                    {
                        setState(25);
                        accel = 1536;
                    }
                    else
                    {
                        setState(23);
                        velX = facingLeft ? -2304 : 2304;
                        velY = -3840;
                    }
                }
                break;

            case 30:
                velX = 0;
                if (prevState != 36 || UI.hasActiveFlag(16388) ||
                    facingLeft && UI.hasActiveFlag(4114) ||
                    !facingLeft && UI.hasActiveFlag(8264))
                {
                    setState(32);
                }
                airDash = true;
                break;

            case 31:
                // waitTimer is decremented before the test, so only an exact hit on 0 ends the
                // wait. A timer that starts at 0 or below is ended only by the tile test.
                if (--waitTimer == 0 || UI.getTile(
                    (posX + (facingLeft ? -12 : 12)) / 24,
                    (posY + 12) / 24) < 12)
                {
                    releaseMover();
                    // Moves the actor down by the height of its bounds before dropping.
                    posY += bounds[3] - bounds[1];
                    dropDown(0);
                }
                if (!UI.hasActiveFlag(16388) &&
                    !(facingLeft && UI.hasActiveFlag(4114)) &&
                    !(!facingLeft && UI.hasActiveFlag(8264)))
                    break;
                releaseMover();
                setState(32);
                break;

            case 33:
            case 34:
            case 35:
                if (resetFrameIfDone())
                {
                    if (attachedTo == null)
                    {
                        // Raises the actor one tile per step: state 33 by 24, 34 by 48, 35 by 72.
                        // It then moves 12 forward, or 24 for state 35.
                        posY -= (state - 33 + 1) * 24;
                    }
                    else
                    {
                        posY = attachedTo.bounds[1] + 1;
                    }
                    int shift = state == 35 ? 24 : 12;
                    posX += facingLeft ? -shift : shift;
                    setState(0);
                }
                break;

            case 49: // death
                if (animFrame == 1 && altFrameSet == 0)
                {
                    health = 0;
                    child = null;
                    UI.playSound(22);
                }
                // Speed is quartered each call, e.g. 3840, 960, 240, 60, 15, 3, 0. A negative
                // speed stops at -1 instead, because >> rounds down.
                velX >>= 2;
                velY = 0; accel = 0;
                if (resetFrameIfDone())
                {
                    if (UI.gameMode == 2)
                    {
                        UI.setScreen(15);
                        return;
                    }
                    UI.setScreen(12);
                }
                // This returns instead of breaking, so while dying the hazard checks, pickups and
                // input transitions below never run.
                return;

            case 166:
                actionLatched = true;
                break;

            default:
                actionHandled = false;
                break;
        }

        if (groundMotion)
        {
            if (state == 14)
                velX = 0;

            if (UI.hasActiveFlag(0x8100) && tryLedgeGrab())
            {
                child = null;
            }
            else if (!updatePlayerControl())
            {
                child = null;
                actionLatched = false;
                dropDown(0);
            }
        }

        // Unhandled states go to handleEvent first. onAction runs only if handleEvent left
        // actionHandled false, so reordering these two calls changes which handler wins.
        if (!actionHandled)
            handleEvent(state, player);

        if (!actionHandled)
            onAction(state, player);

        if (state != 26 && state != 27 && state != 29)
            bossActive = false;

        // Releases the child unless the actor is in one of the carry states, and only when the
        // child is idle or the previous state was 26.
        if (state != 46 && state != 48 && state != 47 && state != 180
            && child != null && (child.state == 0 || prevState == 26))
            child = null;

        // airTime or airTime2 equal to 2, or a special tile, kills the actor unless it is in state
        // 177. The return skips all input handling.
        if ((airTime2 == 2 || airTime == 2 || isOnSpecialTile())
            && state != 177)
        {
            velY = 0; accel = 0;
            setState(49);
            return;
        }

        if ((!UI.altMode && UI.hasEnabledFlag(65568) ||
            UI.altMode && (UI.hasEnabledFlag(65568) || UI.collisionFound && isJumpKey(UI.player.state))) &&
            checkpointSprite != null &&
            checkpointSprite.state != 6 && checkpointSprite.state != 16 &&
            checkpointSprite.state != 18 && checkpointSprite.state != 20 &&
            checkpointSprite.isPlayerAheadOfMe() &&
            posX < checkpointSprite.posX + 80 && posX > checkpointSprite.posX - 80 &&
            posY > checkpointSprite.posY - 80 && posY < checkpointSprite.posY + 80)
        {
            setState(173);
            checkpointSprite.setState(16);
            checkpointSprite.facingLeft = facingLeft;
            UI.playTrack(26, 1, false);
        }
        else if (UI.hasEnabledFlag(65568) && isJumpKey(UI.player.state))
        {
            if (hero != null && hero.kind == 34 && hero.groupId != -1 && hero.isPlayerAheadOfMe() &&
                hero.state != 34 && hero.state != 35 && hero.state != 36 &&
                hero.state != 11 && hero.state != 12 &&
                hero.velX == 0 && hero.velY == 0 &&
                hero.distance <= 65 && Math.abs(posY - hero.posY) < 72)
            {
                setState(173);
                fallToGround();
                hero.attackRange = 100;
                hero.elapsedTotal = 100;
                hero.setState(34);
                hero.facingLeft = facingLeft;
                hero.posX = posX + (facingLeft ? -50 : 50);
                hero.fallToGround();
            }
            else
            {
                setState(179);
            }
        }
        else if (carrying)
        {
            // Reached only when carrying is set, and it reads hero without a null test, so hero
            // must be set whenever carrying is true. Tiles 24 to 27 trigger state 174; 26 and 27
            // face left.
            int st = UI.getTile(hero.posX / 24, hero.posY / 24);
            if (st >= 24 && st <= 27)
            {
                facingLeft = st > 25;
                setState(174);
            }
            else
            {
                setState(155);
            }
            if (hero.kind == 27)
                hero.setState(controlMode == 1 ? 66 : 65);
            else
                hero.setState(20);
        }
        else
        {
            checkPickup();
            if (flagB)
            {
                setState(156);
                if (hero.kind == 27)
                    hero.setState(controlMode == 1 ? 68 : 67);
                else
                    hero.setState(21);
            }
            else
            {
                // Fires once every 30 blink counts while airTime, airTime2 or wallTile equals 6.
                if ((airTime == 6 || airTime2 == 6 || wallTile == 6) && UI.blinkCounter % 30 == 0)
                {
                    applyAction(42, 5, 0, player);
                }

                // actionReady is cleared before the switch, so this branch runs only if a state
                // case or handler set it again during this call.
                if (!pauseHeld && actionReady)
                {
                    if (UI.hasEnabledFlag(65568))
                    {
                        if (!jumpHeld)
                        {
                            velX = 0; velY = 0; accel = 0;
                            setState(state != 14 ? 90 : 176);
                            UI.playTrack(18, 1, false);
                            frameCount = 0;
                            pendingState = -1;
                        }
                    }
                    else if (!UI.altMode && (UI.hasEnabledFlag(16388) || UI.hasActiveFlag(16388)) ||
                        UI.altMode && (UI.hasEnabledFlag(16388) || UI.hasActiveFlag(16388) ||
                            UI.hasEnabledFlag(2) && facingLeft ||
                            UI.hasEnabledFlag(8) && !facingLeft))
                    {
                        if (isPlayerNear())
                        {
                            actionLatched = false;
                            velX = 0; velY = 0; accel = 0;
                            setState(153);
                            if (hero.kind == 27)
                                hero.setState(hero.controlMode == 1 ? 53 : 52);
                            else
                                hero.setState(19);
                            hero.child = null;
                            frameCount = 0;
                            pendingState = -1;
                        }
                    }
                }

                if (UI.companionActor != null && UI.companionActor.controlMode == 1 &&
                    !attacking3 && UI.companionActor.state == 17 &&
                    (UI.hasEnabledFlag(16388) || UI.hasActiveFlag(16388) ||
                        facingLeft && (UI.hasEnabledFlag(2) || UI.hasActiveFlag(2)) ||
                        !facingLeft && (UI.hasEnabledFlag(8) || UI.hasActiveFlag(8))) &&
                    facingLeft == UI.companionActor.facingLeft &&
                    posX > UI.companionActor.bounds[0] &&
                    posX < UI.companionActor.bounds[2] &&
                    isNotSpecialKey(UI.player.state))
                {
                    if (UI.companionActor.attackRange == 70)
                    {
                        UI.player.setState(100);
                    }
                    else
                    {
                        UI.player.setState(192);
                        UI.companionActor.waitTimer = 0;
                    }
                    UI.player.velX = 0;
                    UI.player.velY = 0;
                    UI.player.accel = 0;
                    UI.player.posX = UI.companionActor.posX + (UI.player.facingLeft ? 30 : -30);
                    UI.player.posY = UI.companionActor.posY - 70;
                    actionLatched = false;
                }

                // actionLatched is set only by cases 20, 29 and 166 in this call. A handler may
                // also set it.
                if (actionLatched)
                {
                    // Both top corners of the bounds must be on tile 4. Tile 3 under either corner
                    // allows the same climb to the left, and tile 5 to the right.
                    if ((!UI.altMode && UI.hasActiveFlag(16398) || UI.altMode && UI.hasActiveFlag(540686)) &&
                        UI.getTile(bounds[0] / 24, bounds[1] / 24) == 4 &&
                        UI.getTile(bounds[2] / 24, bounds[1] / 24) == 4 &&
                        UI.ammo != 2)
                    {
                        if (UI.hasEnabledFlag(2))
                            facingLeft = true;
                        else if (UI.hasEnabledFlag(8))
                            facingLeft = false;
                        setState(22);
                        pendingState = 67;
                    }
                    else if ((!UI.altMode && UI.hasActiveFlag(16388) && facingLeft ||
                        UI.altMode && UI.hasActiveFlag(540676) && facingLeft ||
                        UI.hasActiveFlag(2)) &&
                        (UI.getTile(bounds[0] / 24, bounds[1] / 24) == 3 ||
                            UI.getTile(bounds[2] / 24, bounds[1] / 24) == 3) &&
                        UI.ammo != 2)
                    {
                        facingLeft = true;
                        setState(22);
                        pendingState = 67;
                    }
                    else if ((!UI.altMode && UI.hasActiveFlag(16388) && !facingLeft ||
                        UI.altMode && UI.hasActiveFlag(540676) && !facingLeft ||
                        UI.hasActiveFlag(8)) &&
                        (UI.getTile(bounds[0] / 24, bounds[1] / 24) == 5 ||
                            UI.getTile(bounds[2] / 24, bounds[1] / 24) == 5) &&
                        UI.ammo != 2)
                    {
                        facingLeft = false;
                        setState(22);
                        pendingState = 67;
                    }
                    else if (UI.hasActiveFlag(16398) && airTime == 9)
                    {
                        setState(138);
                    }
                    else if (UI.hasActiveFlag(16388) && checkPathClear(facingLeft, 0) &&
                        (isClearAhead(facingLeft, 1) || isClearAhead(facingLeft, 2)) &&
                        (UI.companionActor == null || UI.companionActor.controlMode != 1))
                    {
                        setState(166);
                        velX = facingLeft ? -4096 : 4096;
                    }
                    else if ((UI.hasActiveFlag(16388) || state == 166) && isClearAhead(facingLeft, 0))
                    {
                        if (tryStandOnEdge(0))
                        {
                            accel = 0; velY = 0; velX = 0;
                        }
                        else
                        {
                            setState(11);
                            velX = 0; velY = -3072;
                        }
                    }
                    else if ((UI.hasEnabledFlag(16398) || UI.hasActiveFlag(16398) ||
                        hasInputFlag(16398)) &&
                        state != 14 && state != 15 && !blocked &&
                        (controlled || attachedTo != null))
                    {
                        if (checkPlayerPickup())
                        {
                            UI.resetInput();
                            setState(0);
                            UI.playSound(34);
                        }
                        else
                        {
                            setState(17);
                            jumpStartY = posY;
                            UI.playTrack(-1, 1, false);

                            if (hasFloorNearby())
                            {
                                facingMode = 0;
                                UI.clearFlags(28766);
                                velX = 0;
                            }
                            if (UI.hasEnabledFlag(16388) || UI.hasActiveFlag(16388) ||
                                hasInputFlag(16388))
                            {
                                if (velX > 0)
                                    facingMode = 1;
                                else if (velX < 0)
                                    facingMode = 2;
                                else
                                    facingMode = 0;
                                UI.clearFlags(16388);
                            }
                            if (UI.hasEnabledFlag(2) || UI.hasActiveFlag(2) ||
                                hasInputFlag(2))
                            {
                                UI.clearFlags(2);
                                facingMode = 2;
                                facingLeft = true;
                            }
                            if (UI.hasEnabledFlag(8) || UI.hasActiveFlag(8) ||
                                hasInputFlag(8))
                            {
                                UI.clearFlags(8);
                                facingMode = 1;
                                facingLeft = false;
                            }
                            // Horizontal speed is kept only when the previous state was 2;
                            // otherwise the jump goes straight up.
                            if (prevState != 2)
                                velX = 0;

                            // no horizontal push when a wall is right next to the bounds
                            updateBounds();
                            // Checks the column just outside the bounds on the top row. Tiles of
                            // 12 or more block, and facingMode is reset to follow input.
                            if (velX < 0 && UI.getTile(bounds[0] / 24 - 1, bounds[1] / 24) >= 12 ||
                                velX > 0 && UI.getTile(bounds[2] / 24 + 1, bounds[1] / 24) >= 12)
                            {
                                velX = 0;
                                if (facingMode > 0) facingMode = 0;
                            }
                        }
                    }
                    clearInputFlags();
                }

                if (attacking && tryStandOnEdge(0))
                {
                    velX = 0; accelY = 0; velY = 0; accel = 0;
                }
                if (attacking && tryStartWallSlide())
                {
                    velX = 0; accelY = 0; velY = 0; accel = 0;
                }
                if (airDash && UI.hasEnabledFlag(33024))
                {
                    dropDown(2560);
                    if (child != null && child.kind == 7)
                        releaseMover();
                    if (prevState == 30)
                    {
                        updateBounds();
                        if (facingLeft)
                        {
                            alignRight();
                            posX++;
                        }
                        else
                        {
                            alignLeft();
                            posX--;
                        }
                    }
                    dragStartY = posY;
                }

                if (active && (UI.hasActiveFlag(16388) || UI.hasEnabledFlag(16388) ||
                    facingLeft && (UI.hasActiveFlag(8264) || UI.hasEnabledFlag(8264)) ||
                    !facingLeft && (UI.hasActiveFlag(4114) || UI.hasEnabledFlag(4114)) ||
                    UI.altMode && facingLeft && (UI.hasActiveFlag(512) || UI.hasEnabledFlag(512)) ||
                    UI.altMode && !facingLeft && (UI.hasActiveFlag(128) || UI.hasEnabledFlag(128))))
                {
                    if (state == 10) {}
                    attackRange = 1;
                }

                // In states 167 and 168, airTime2 values 26 and 27 push left and 24 and 25 push
                // right. Any other state except 174 dies here.
                if (airTime2 == 24 || airTime2 == 25 || airTime2 == 26 || airTime2 == 27)
                {
                    if (state == 167)
                    {
                        velX = airTime2 == 26 || airTime2 == 27 ? -4096 : 4096;
                        velY = 2048;
                    }
                    else if (state == 168)
                    {
                        velX = airTime2 == 26 || airTime2 == 27 ? -4608 : 4608;
                        velY = 2304;
                    }
                    else if (state != 174)
                    {
                        velY = 0; accel = 0;
                        setState(49);
                        return;
                    }
                }

                // These input-driven flags are cleared at the end of every call. A value set
                // during a call is seen only by code later in that same call.
                guarding = false;
                crouching = false;
                jumpHeld = false;
                blocked = false;
                pauseHeld = false;
                // clamp to the horizontal limits
                if (boundsEnabled)
                {
                    // Keeps posX 12 units inside the limits, e.g. minX 0 and maxX 480 give a range
                    // of 12 to 468.
                    if (posX < minX + 12) posX = minX + 12;
                    else if (posX > maxX - 12) posX = maxX - 12;
                }
            }
        }
    }
}

protected static int attackPhase;
protected static int jumpStartY;
protected static boolean actionReady;
public static int minX;
public static int maxX;
public static boolean freeFly;
protected static int dragStartY;
protected static int facingMode;
protected static boolean jumpHeld;
public static boolean boundsEnabled;
protected static boolean crouching;
protected static int coinCount;
protected static boolean airDash;
protected static int fallCount;
protected static boolean guarding;
protected static boolean attacking;
protected static boolean active;
protected static boolean blocked;
protected static boolean pauseHeld;
}
