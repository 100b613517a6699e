package com.solsatra.android.GAND.GloftPOPZ_ML;

public class Creature
  extends Actor
{
  private void updateAction()
  {
    // Triggers test against the alternate player while attacking3 is set.
    Actor localActor = engine.player;
    if (attacking3) {
      localActor = engine.altPlayer;
    }
    switch (state)
    {
    default: 
      break;
    case 5: 
      if (rectsOverlap(bounds, engine.player.bounds)) {
        if ((engine.isKeyHeld(16388)) || (engine.isKeyPressed(16388))) {
          engine.player.setState(23);
        } else if (engine.player.facingLeft ? engine.isKeyHeld(2) : engine.isKeyHeld(8)) {
          engine.player.setState(23);
        }
      }
      break;
    case 12: 
      if (rectsOverlap(bounds, localActor.bounds))
      {
        engine.activateTrigger(attackRange, false);
        engine.retire(this);
      }
      break;
    case 25: 
      if (rectsOverlap(localActor.bounds, bounds))
      {
        if (attachIndex != -1)
        {
          Creature limit = engine.getActor(attachIndex);
          if ((limit != null) && (limit.kind == 10) && (limit.attackRange != 1))
          {
            // A screen limit is cleared only if it still equals this limit actor's edge, so a
            // limit set by another actor is kept. attackRange 10 to 13 selects the left, right,
            // top or bottom edge.
            if ((limit.attackRange == 10) && (limit.bounds[0] == engine.limitLeft)) {
              engine.limitLeft = 0;
            }
            if ((limit.attackRange == 11) && (limit.bounds[2] == engine.limitRight)) {
              engine.limitRight = 0;
            }
            if ((limit.attackRange == 12) && (limit.bounds[1] == engine.limitTop)) {
              engine.limitTop = 0;
            }
            if ((limit.attackRange == 13) && (limit.bounds[3] == engine.limitBottom)) {
              engine.limitBottom = 0;
            }
            if (engine.activeLimit != null) {
              engine.activeLimit = null;
            }
            engine.retire(limit);
          }
        }
        engine.retire(this);
      }
      break;
    case 28: 
      // Skips this while the player is already in one of the launch states.
      if ((rectsOverlap(engine.player.bounds, bounds)) && (engine.player.state != 68) && (engine.player.state != 118) && (engine.player.state != 119) && (engine.player.state != 120) && (engine.player.state != 121) && (engine.player.state != 122) && (engine.player.state != 70) && (engine.player.state != 69))
      {
        moverDetached = false;
        if ((attachment == null) && (attachIndex != -1)) {
          attachment = engine.getActor(attachIndex);
        }
        engine.player.posX = posX;
        engine.player.posY = posY;
        if (attachment != null)
        {
          // Player scale and carry values are taken from the attachment.
          engine.player.maxAlpha = (engine.player.maxLife = attachment.maxAlpha);
          engine.player.accel = 0;
          engine.player.posX = attachment.posX;
          engine.player.posY = (attachment.posY + 3);
          engine.player.facingLeft = (!attachment.facingLeft);
        }
        if (attachment.groupId == 0)
        {
          engine.player.velX = (attachment.facingLeft ? -2560 : 2560);
          engine.player.velY = 1328;
          engine.player.setState(68);
        }
        else
        {
          engine.player.velX = (attachment.facingLeft ? -2304 : 2304);
          engine.player.velY = 1196;
          engine.player.setState(118);
          launchTicks = 0;
          if (engine.player.child == null) {
            engine.player.spawnOwned(7, 7, 39, 302);
          }
          // Keeps the spawned child 80 units above the player and 30 ahead.
          engine.player.child.posY = (engine.player.posY - 80);
          engine.player.child.posX = (engine.player.posX + (engine.player.facingLeft ? -30 : 30));
          engine.player.child.facingLeft = false;
        }
      }
      break;
    case 31: 
      if ((attachment == null) && (attachIndex != -1)) {
        attachment = engine.getActor(attachIndex);
      }
      if ((attachment != null) && (attachment.groupId == -1))
      {
        // Offset from this creature's bottom centre to the attachment.
        int j = attachment.posX - (posX + (bounds[2] - bounds[0]) / 2);
        int i = attachment.posY - (posY + (bounds[3] - bounds[1]));
        // groupId is reused to hold the flight time: distance*100/(moveTimer*12). This runs only
        // while groupId is -1, and the assignment replaces that marker.
        attachment.groupId = ((engine.hypot(j, i) * 100 / (attachment.moveTimer * 12)));
        // Vertical share of the direction in 8.8 fixed point. Its absolute value indexes the speed
        // table.
        j = (i << 8) / engine.hypot(j, i);
        if (j < 0) {
          i = -j;
        } else {
          i = j;
        }
        attachment.progress = (engine.lookupSpeed(i) << 8);
        if (attachment.posX > posX) {
          attachment.progress = (-attachment.progress);
        }
      }
      if (engine.isKeyPressed(65568)) {}
      if ((rectsOverlap(engine.player.bounds, bounds)) && (engine.isKeyPressed(65568)) && (attachment != null))
      {
        int i = attachment.checkHit(engine.player);
        if (i >= 0)
        {
          engine.clearPending();
          attachment.maxHits = i;
          attachment.hitCount = 3;
          attachment.grabTarget = engine.player;
          engine.player.grabTarget = attachment;
          engine.player.drawLayer = 101;
          i = attachment.initialSpeed * 300;
          attachment.attackRange = 512;
          // Same peak prediction as in updateMovement3, starting from 512.
          while (i > 0)
          {
            attachment.attackRange += i;
            i -= engine.lookupFriction(attachment.attackRange >> 8);
          }
          attachment.launchAt(engine.player);
          engine.player.setState(57);
        }
        engine.retire(this);
      }
      break;
    case 20: 
      if (attachIndex != -1)
      {
        if (attachment == null) {
          attachment = engine.getActor(attachIndex);
        }
        if ((attachment != null) && (attachment.kind == 33) && (attachment.state != 0))
        {
          engine.retire(this);
          break;
        }
      }
      if (engine.active)
      {
        updateBounds();
        // When initialSpeed is 16388, this triggers only while the player is in the listed states.
        if ((rectsOverlap(localActor.bounds, bounds)) && (engine.freezeTimer == 0) && ((initialSpeed != 16388) || (localActor.state == 6) || (localActor.state == 152) || (localActor.state == 118) || (localActor.state == 119) || (localActor.state == 120) || (localActor.state == 121) || (localActor.state == 122)))
        {
          if (engine.tryReserve(0, engine.baseX + engine.currentSlot, attackRange, -1))
          {
            engine.queueEvent(21);
            engine.pendingSpeed = initialSpeed;
          }
          // Retired even if nothing was reserved, so it fires at most once.
          engine.retire(this);
        }
      }
      break;
    case 21: 
      if ((rectsOverlap(localActor.bounds, bounds)) && (engine.freezeTimer == 0))
      {
        if (engine.tryReserve(2, engine.baseX + engine.currentSlot, attackRange, collisionMask)) {
          engine.queueEvent(21);
        }
        // pendingPartner is set whether or not the reservation succeeded.
        engine.pendingPartner = attachIndex;
        flags |= 0x20;
        engine.retire(this);
      }
      break;
    case 32: 
      if (rectsOverlap(bounds, localActor.bounds))
      {
        if (attachIndex != -1)
        {
          localActor = engine.getActor(attachIndex);
          if ((localActor != null) && (localActor.kind == 42) && (localActor.state == 0))
          {
            localActor.flags |= 0x10;
            localActor.setState(1);
          }
        }
        engine.retire(this);
      }
      break;
    case 30: 
      if (rectsOverlap(engine.player.bounds, bounds)) {
        if ((engine.player.state == 68) || (engine.player.state == 118) || (engine.player.state == 119) || (engine.player.state == 120) || (engine.player.state == 121) || (engine.player.state == 122))
        {
          if ((!moverDetached) && ((engine.player.child == null) || (engine.player.child.kind != 7) || (engine.player.child.state != 29))) {
            engine.player.spawnOwned(7, 7, 29, 302);
          }
          if (engine.player.child != null)
          {
            engine.player.child.posY = (engine.player.posY - 80);
            engine.player.child.posX = engine.player.posX;
            engine.player.child.facingLeft = false;
          }
          if ((engine.player.child != null) && (moverDetached)) {
            engine.player.releaseMover();
          }
          if ((attachment == null) && (attachIndex != -1)) {
            attachment = engine.getActor(attachIndex);
          }
          hasTarget = true;
          if (attachment == null)
          {
            targetX = 0;
            targetY = 0;
          }
          else
          {
            targetX = attachment.posX;
            targetY = attachment.posY;
            targetAlpha = attachment.maxAlpha;
          }
        }
        else if (engine.player.child != null) {
          if (engine.player.state != 180) {
            engine.player.releaseMover();
          }
        }
      }
      break;
    case 33: 
      // cameraX is 8.8 fixed point, so it is shifted down before comparing with anchorX.
      if ((engine.slotTypes[engine.currentSlot] == 4) && (anchorX > engine.cameraX >> 8))
      {
        engine.pendingVelocity = (-(attackRange << 8));
        engine.retire(this);
      }
      break;
    }
  }
  
  // Integer square root, one bit pair per step.
  static int isqrt(int value)
  {
    int j = value;
    int i = 0;
    for (int bit = 268435456; bit != 0; bit >>= 2)
    {
      int k = i + bit;
      i >>= 1;
      if (k <= j)
      {
        j -= k;
        i += bit;
      }
    }
    return i;
  }
  
  private void updateVelocity()
  {
    if ((spriteScale != 0) || (progress != 0))
    {
      progress += (spriteScale << 1);
      spriteScale -= engine.lookupFriction(progress >> 8) << 1;
      // Each time the swing crosses the centre, speed loses one eighth. A controlMode 0 swing held
      // by the player is exempt.
      if ((controlMode != 0) || (hitCount != 3) || (grabTarget != engine.player))
      {
        int i = spriteFrame;
        spriteFrame = (progress > 0 ? 1 : -1);
        if (i != spriteFrame) {
          spriteScale -= (spriteScale >> 3);
        }
      }
    }
    if (hitCount == 3)
    {
      if (grabTarget == engine.player) {
        engine.player.chooseDirection();
      }
      // Checked again because chooseDirection can call detach, which sets this creature's hitCount
      // to 0 and ends the grab within this same tick.
      if (hitCount == 3)
      {
        placeRelativeTo(grabTarget);
        if (groupId == 1)
        {
          if (engine.player.child == null) {
            engine.player.spawnOwned(7, 7, 37, 302);
          }
          engine.player.child.posY = ((engine.player.bounds[1] + engine.player.bounds[3]) / 2);
          engine.player.child.posX = engine.player.posX;
          engine.player.child.facingLeft = false;
        }
      }
    }
    if (((isDirectionKey(engine.player.state)) || (engine.player.state == 53)) && (engine.player.grabTarget != this) && (hitCount == 0))
    {
      int i = findRouteIndex(engine.player);
      if (i >= 0)
      {
        engine.clearPending();
        maxHits = i;
        hitCount = 3;
        grabTarget = engine.player;
        engine.player.grabTarget = this;
        engine.player.drawLayer = 101;
        if (engine.player.facingLeft)
        {
          progress -= 256;
          spriteScale -= 512;
        }
        else
        {
          progress += 256;
          spriteScale += 512;
        }
        if (controlMode == 0)
        {
          if (engine.player.facingLeft)
          {
            progress = -768;
            spriteScale = -1536;
          }
          else
          {
            progress = 768;
            spriteScale = 1536;
          }
        }
        placeRelativeTo(engine.player);
        if (controlMode == 1) {
          engine.player.setState(65);
        }
      }
    }
    // Clamps the swing to plus or minus initialSpeed<<8 and stops it at the ends.
    if (progress < -(initialSpeed << 8))
    {
      progress = -(initialSpeed << 8);
      spriteScale = 0;
    }
    if (progress > initialSpeed << 8)
    {
      progress = (initialSpeed << 8);
      spriteScale = 0;
    }
    // Only values 0 to 127 pass this mask. Any negative value keeps its high bits, so a small
    // negative swing is not snapped to rest here.
    if ((progress & 0xFFFFFF80) == 0) {
      if ((spriteScale & 0xFFFFFF80) == 0)
      {
        spriteScale = 0;
        progress = 0;
      }
    }
  }
  
  private void detach()
  {
    setState(24);
    velX = (facingLeft ? -2560 : 2560);
    velY = -1280;
    if (grabTarget.groupId == 1) {
      engine.player.releaseMover();
    }
    // Clears both ends of the grab link, so neither side still points at the other.
    grabTarget.hitCount = 0;
    grabTarget.grabTarget = null;
  }
  
  private void chooseDirection()
  {
    Actor localActor = grabTarget;
    // Key checks run in priority order. A jump or direction press lets go before any swing input
    // is read.
    if (engine.isKeyHeld(16388)) {
      detach();
    } else if (engine.isKeyHeld(2))
    {
      facingLeft = true;
      detach();
    }
    else if (engine.isKeyHeld(8))
    {
      facingLeft = false;
      detach();
    }
    else if (localActor.controlMode == 0)
    {
      facingLeft = (localActor.spriteScale < 0);
      setState(65);
    }
    else if (engine.isKeyHeld(8256))
    {
      if ((localActor.progress <= 0) && (localActor.spriteScale >= 0))
      {
        // A push against the swing snaps a small backswing to -1280. A larger one is only moved
        // 512 toward the centre.
        if ((localActor.progress > 0) || (localActor.progress <= -1280)) {
          localActor.progress += 512;
        } else {
          localActor.progress = -1280;
        }
        // With progress at -1280 this adds (19200)/80 = 240. The push is weaker the further back
        // the swing already is.
        localActor.spriteScale += (localActor.progress + 20480) / 80 * 3 / 3;
      }
      facingLeft = (localActor.spriteScale < 0);
      setState(65);
    }
    else if (engine.isKeyHeld(4112))
    {
      if ((localActor.progress >= 0) && (localActor.spriteScale <= 0))
      {
        if ((localActor.progress < 0) || (localActor.progress >= 1280)) {
          localActor.progress -= 512;
        } else {
          localActor.progress = 1280;
        }
        localActor.spriteScale -= (20480 - localActor.progress) / 80 * 3 / 3;
      }
      facingLeft = (localActor.spriteScale < 0);
      setState(65);
    }
    else if (Math.abs(localActor.spriteScale) < 400)
    {
      setState(64);
    }
    else
    {
      facingLeft = (localActor.spriteScale < 0);
      setState(65);
    }
  }
  
  private void updateMovement3()
  {
    if ((hitCount != 1) && (hitCount != 2))
    {
      if ((this.spriteScale != 0) || (progress != 0))
      {
        if (facingLeft)
        {
          progress -= this.spriteScale;
          this.spriteScale += engine.lookupFriction(progress >> 8);
        }
        else
        {
          progress += this.spriteScale;
          this.spriteScale -= engine.lookupFriction(progress >> 8);
        }
      }
      // Scale follows the swing speed. With moveTimer 100, speed 0 gives 100*110/100 = 110, and
      // speed -500 gives 90.
      maxAlpha = (maxLife = moveTimer * ((this.spriteScale + 500) * 20 / 500 + 90) / 100);
      // A negative speed draws this behind the player, who is on layer 101.
      if (spriteScale < 0) {
        drawLayer = 98;
      } else {
        drawLayer = 100;
      }
      if (hitCount == 3)
      {
        if (grabTarget == engine.player)
        {
          engine.player.animator.scaleY = (engine.player.animator.scaleX = maxLife);
          engine.player.updateCarry();
        }
        if (hitCount == 3) {
          launchAt(grabTarget);
        }
      }
      if ((isDirectionKey(engine.player.state)) && (engine.player.grabTarget != this) && (hitCount == 0))
      {
        int i = checkHit(engine.player);
        if (i >= 0)
        {
          engine.clearPending();
          maxHits = i;
          hitCount = 3;
          grabTarget = engine.player;
          engine.player.grabTarget = this;
          engine.player.drawLayer = 101;
          progress = 512;
          this.spriteScale = (initialSpeed * 300);
          i = this.spriteScale;
          attackRange = progress;
          // Simulates the swing ahead of time: speed is added to position and friction at that
          // position is taken off until speed runs out. attackRange ends as the peak position, and
          // updateCarry divides by it. It starts at 512, so it is never zero.
          while (i > 0)
          {
            attackRange += i;
            i -= engine.lookupFriction(attackRange >> 8);
          }
          launchAt(engine.player);
          engine.player.setState(58);
        }
      }
      if (((progress & 0xFFFFFF80) == 0) && ((this.spriteScale & 0xFFFFFF80) == 0))
      {
        this.spriteScale = 0;
        progress = 0;
      }
    }
  }
  
  private void updateCarry()
  {
    if (grabTarget.spriteScale < 0) {
      drawLayer = 98;
    } else {
      drawLayer = 101;
    }
    int i = 0;
    if ((grabTarget.progress > 0) && (grabTarget.spriteScale > 0))
    {
      // Maps the swing phase to a frame from 0 to 7, each quarter split in two. With attackRange
      // 2048, progress 1025 and a rising speed, (1024*2)/2048 = 1, so the frame is 1. It becomes 3
      // after the shift below, which gives state 59.
      i = (grabTarget.progress - 1) * 2 / grabTarget.attackRange;
      if (i > 1) {
        i = 1;
      }
    }
    if ((grabTarget.progress > 0) && (grabTarget.spriteScale < 0))
    {
      i = 3 - (grabTarget.progress - 1) * 2 / grabTarget.attackRange;
      if (i < 2) {
        i = 2;
      }
    }
    if ((grabTarget.progress < 0) && (grabTarget.spriteScale < 0))
    {
      i = (-grabTarget.progress - 1) * 2 / grabTarget.attackRange + 4;
      if (i > 5) {
        i = 5;
      }
    }
    if ((grabTarget.progress < 0) && (grabTarget.spriteScale > 0))
    {
      i = 7 - (-grabTarget.progress - 1) * 2 / grabTarget.attackRange;
      if (i < 6) {
        i = 6;
      }
    }
    // Shifts the frame by two and wraps it modulo 8, so states 56 to 63 line up with the animation
    // order.
    i += 2;
    i %= 8;
    engine.player.setState(i + 56);
    // Letting go ends any platform hold. savedLife keeps the attachment's scale for the fall, and
    // with no attachment full scale 100 is restored.
    if (engine.isKeyHeld(81956))
    {
      if (heldPlatform != null)
      {
        if (heldPlatform.hitCount < 2)
        {
          if (heldPlatform.attackRange > 0) {}
          heldPlatform.attackRange = 0;
        }
        heldPlatform = null;
      }
      if ((grabTarget.attachIndex != -1) && (grabTarget.attachment == null)) {
        grabTarget.setAttachment(engine.getActor(grabTarget.attachIndex));
      }
      if (grabTarget.attachment != null)
      {
        savedLife = grabTarget.attachment.maxLife;
        grabTarget.setAttachment(null);
      }
      else
      {
        savedLife = 0;
        maxLife = 100;
        animator.scaleY = (animator.scaleX = 100);
      }
      startFall(false);
    }
  }
  
  private void updateStateTimer2()
  {
    if (controlMode == 2)
    {
      switch (state)
      {
      case 10: 
        if ((animFrame == 4) && (altFrameSet == 0)) {
          engine.setSound(-1);
        }
        if (resetFrameIfDone()) {
          setState(11);
        }
        break;
      }
    }
    else if (hitCount == 0)
    {
      // Starts the drop once the linked actor is grabbed, which is its hitCount 3.
      if ((attachIndex != -1) && (controlMode == 0) && (engine.getActor(attachIndex).hitCount == 3))
      {
        setState(state + 1);
        hitCount = 1;
        flags |= 0x10;
        heldPlatform = this;
      }
    }
    else if (hitCount == 1)
    {
      // hitCount runs through phases 0 to 3. Phase 1 waits attackRange ticks, phase 2 drops the
      // linked actor, and phase 3 is final.
      if (attackRange > 0)
      {
        attackRange -= 1;
      }
      else
      {
        setState(state + 1);
        hitCount = 2;
        Actor localActor = engine.getActor(attachIndex);
        if (localActor != null)
        {
          if (localActor.grabTarget == engine.player) {
            engine.player.startFall(true);
          }
          // Sets the linked actor falling and marks it as dropped too.
          localActor.velY = 2560;
          localActor.accel = 1536;
          localActor.hitCount = 2;
        }
      }
    }
    else if (hitCount == 2)
    {
      if ((animFrame == 4) && (altFrameSet == 0)) {
        engine.setSound(-1);
      }
      int i = state;
      if (resetFrameIfDone())
      {
        i++;
        setState(i);
        hitCount = 3;
        // Clears flag 0x10 and sets 0x80 on both this creature and its attachment before the link
        // is cut.
        flags &= 0xFFFFFFEF;
        flags |= 0x80;
        if (attachment != null)
        {
          attachment.flags &= 0xFFFFFFEF;
          attachment.flags |= 0x80;
        }
        setAttachment(null);
      }
    }
  }
  
  private void updateAttach()
  {
    if (hitCount != 3)
    {
      if (rectsOverlap(engine.player.bounds, bounds))
      {
        if ((isDirectionKey(engine.player.state)) && (hitCount < 2))
        {
          if ((engine.player.attachment != this) && ((flags & 0x100) == 0))
          {
            engine.player.setAttachment(this);
            engine.clearPending();
            if ((state != 0) && (state != 3) && (state != 9) && (state != 12))
            {
              // Keeps the player's box inside this one horizontally, except in the listed states,
              // where the player is centred instead.
              if (engine.player.bounds[0] < bounds[0]) {
                engine.player.posX = (bounds[0] + (engine.player.bounds[2] - engine.player.bounds[0]) / 2);
              }
              if (engine.player.bounds[2] > bounds[2]) {
                engine.player.posX = (bounds[2] - (engine.player.bounds[2] - engine.player.bounds[0]) / 2);
              }
            }
            else
            {
              engine.player.posX = ((bounds[0] + bounds[2]) / 2);
            }
            if (engine.player.bounds[3] < bounds[3]) {
              engine.player.setState(44);
            } else if (engine.player.velX == 0) {
              engine.player.setState(37);
            } else {
              engine.player.setState(128);
            }
            // The player hangs a third of the way down. For bounds 100 to 160 that gives posY 120.
            engine.player.posY = (bounds[1] + (bounds[3] - bounds[1]) / 3);
            engine.player.accelY = 0;
            engine.player.accel = 0;
            engine.player.velX = 0;
            engine.player.velY = 0;
          }
          if ((hitCount == 0) && ((state == 3) || (state == 4) || (state == 5)))
          {
            setState(state + 3);
            hitCount = 1;
          }
        }
      }
      else if (engine.player.attachment == this)
      {
        int i;
        if (engine.player.facingLeft) {
          i = bounds[0];
        } else {
          i = bounds[2];
        }
        // Lets go once the player is more than 72 units from the edge being faced.
        if (Math.abs(engine.player.posX - i) > 72) {
          engine.player.setAttachment(null);
        } else if ((engine.player.velX == 0) && (engine.player.posY != posY)) {
          engine.player.setAttachment(null);
        }
      }
      if (hitCount == 1)
      {
        if (attackRange > 0)
        {
          attackRange -= 1;
        }
        else
        {
          // Each phase moves the animation on by three states.
          setState(state + 3);
          hitCount = 2;
          if (engine.player.attachment == this)
          {
            engine.player.setAttachment(null);
            engine.player.posY = engine.player.bounds[3];
            engine.player.setState(26);
          }
        }
      }
      else if (hitCount == 2)
      {
        int i = state;
        if (resetFrameIfDone())
        {
          i += 3;
          setState(i);
          hitCount = 3;
        }
      }
    }
  }
  
  private void updateAi2()
  {
    moveTimer += 1;
    switch (state)
    {
    default: 
      // The tile lookup uses a 24-unit grid and checks two cells below the player.
      if ((isDirectionKey(engine.player.state)) && (rectsOverlap(engine.player.bounds, bounds)) && (engine.player.attachment != this) && ((flags & 0x100) == 0) && (engine.tileAt(engine.player.posX / 24, engine.player.posY / 24 + 2) < 12))
      {
        engine.player.setAttachment(this);
        engine.player.setState(71);
        engine.clearPending();
        engine.player.posX = ((bounds[0] + bounds[2]) / 2);
        engine.player.accelY = 0;
        engine.player.accel = 0;
        engine.player.velX = 0;
        if (controlMode == 1) {
          engine.player.velY = 0;
        } else {
          // Only controlMode 1 holds the player still. Any other mode starts a downward pull.
          engine.player.velY = 1536;
        }
      }
      if (engine.player.attachment == this)
      {
        if (rectsOverlap(engine.player.bounds, frameBoxes))
        {
          engine.player.drawLayer = 101;
          engine.player.setAttachment(null);
          engine.player.posY += 24;
          engine.player.setState(26);
        }
        if (!rectsOverlap(engine.player.bounds, bounds))
        {
          engine.player.drawLayer = 101;
          engine.player.setAttachment(null);
        }
        // -1 marks that the follow-up sprite has not been made, so it is created only once.
        if ((controlMode == 1) && (attackCount == -1))
        {
          attackCount = 0;
          createSprite(18, 14, 8, 100);
          cameraTarget.flags |= 0x10;
          cameraTarget.attackRange = attackRange;
          cameraTarget.initialSpeed = initialSpeed;
          cameraTarget.groupId = bounds[3];
          engine.registerActor(cameraTarget);
          cameraTarget = null;
        }
      }
      break;
    case 9: 
      if (attackCount < attackRange)
      {
        if ((engine.player.attachment != null) && (engine.player.attachment.linkId == initialSpeed)) {
          attackCount += 1;
        }
        // Pushing attackCount past attackRange skips the spawn below for good.
        if (bounds[3] >= groupId) {
          attackCount = (attackRange + 1);
        }
        if (attackCount == attackRange)
        {
          createSprite(18, 14, 8, 100);
          cameraTarget.posY = bounds[3];
          cameraTarget.flags |= 0x10;
          cameraTarget.attackRange = attackRange;
          cameraTarget.initialSpeed = initialSpeed;
          cameraTarget.groupId = groupId;
          engine.registerActor(cameraTarget);
          cameraTarget = null;
        }
      }
      // moveTimer limits how often the player is hit to once every maxFrames ticks.
      if (moveTimer > maxFrames) {
        if (rectsOverlap(engine.player.bounds, bounds))
        {
          moveTimer = 0;
          engine.player.applyAction(42, 5, 0, this);
        }
      }
      break;
    case 8: 
      if (resetFrameIfDone())
      {
        attackCount = 0;
        setState(9);
      }
      if (moveTimer > maxFrames) {
        if (rectsOverlap(engine.player.bounds, bounds))
        {
          moveTimer = 0;
          engine.player.applyAction(42, 5, 0, this);
        }
      }
      break;
    case 10: 
    case 11: 
      if ((attachment == null) && (attachIndex > 0)) {
        attachment = engine.getActor(attachIndex);
      }
      // waitTimer advances only once a grab has started, and it stops when it reaches 0.
      if (waitTimer != 0) {
        waitTimer += 1;
      }
      if ((engine.player.posY < bounds[3]) && (isDirectionKey(engine.player.state)) && (rectsOverlap(engine.player.bounds, bounds)) && (waitTimer == 0))
      {
        engine.player.posX = posX;
        engine.player.posY = posY;
        engine.player.velX = (engine.player.velY = 0);
        if (attachment != null) {
          engine.player.facingLeft = (attachment.posX - posX < 0);
        }
        waitTimer = 1;
        // Two grabs in a row alternate between states 169 and 170.
        int j = engine.randomRange(169, 171);
        if (engine.player.state == 171) {
          j = 170;
        } else if (engine.player.state == 172) {
          j = 169;
        }
        engine.player.setState(j);
        engine.player.attachment = this;
      }
      if ((waitTimer > attackRange) && ((engine.player.state == 169) || (engine.player.state == 170)))
      {
        // The negative value gives a cool-down. waitTimer counts up from -15 and stops at 0, so
        // the player cannot grab again for 15 ticks.
        waitTimer = -15;
        engine.player.setState(26);
      }
      break;
    }
  }
}
