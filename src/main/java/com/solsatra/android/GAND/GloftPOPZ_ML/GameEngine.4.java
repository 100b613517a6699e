package com.solsatra.android.GAND.GloftPOPZ_ML;

// Per-frame update and rendering of the world, the result screen and the state they share.
class GameEngine extends GameBase implements Updatable, Drawable2, Drawable, Runnable {
   static Sprite titleFont;
   public static int cameraX;
   public static Sprite[] cachedFonts;
   private static GameImage backgroundImage;
   private static Command graphics;
   public static int gameState;
   public static int blinkCounter;
   public static int cameraX2;
   public static int cameraY;
   public static int bonusCount;
   private static GameImage gradientImage;
   public static Creature[] bannerSprites;
   public static int selectedIndex;
   private static Sprite smallFont;
   public static int levelIndex;
   public static boolean gameRunning;
   static GameImage offscreenImage;
   public static byte flashTimer;
   public static int cameraOffset;
   public static boolean dirtyFlag;
   public static boolean cheatEnabled;
   public static int cameraIdle;
   public static int bombCount;
   public static Creature[] extraTiles;
   public static int canvasWidth;
   private static int mapCols;
   public static Creature player;
   public static Creature gameRoot;
   public static int objectCount;
   public static int activeEnemyCount;
   public static boolean cameraFollowOff;
   public static int screenState;
   static int pointerX;
   static int pointerY;
   static boolean demoEnabled;
   static Sprite buttonSprites = null;
   public static int frameStep = 1;
   static final int[] levelTypes = new int[]{0, 0, 4, 0, 2, 4, 2, 3, 3};
   static Command offscreenGraphics = null;
   public static int lastPanelX = 36;
   public static int lastPanelY = 24;
   public static int[] timers = new int[5];
   private static final int[] baseScore = new int[]{200, 300, 500};
   private static final int[] unitBonus = new int[]{50, 100, 150};
   private static final int[] fastTimeBonus = new int[]{150, 200, 300};
   private static final int[] midTimeBonus = new int[]{100, 150, 200};
   private static final int[] slowTimeBonus = new int[]{50, 100, 150};
   public static int activeIndex = 0;
   static int gameMode = 0;
   static boolean soundOn = true;
   static final int[] levelTimeLimits = new int[]{210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510};
   static int lastCameraX = -99999;
   static int lastCameraY = -99999;
   public static Creature[] objects = new Creature[GameEngine.maxObjects];
   public static int coinsCollected = 0;
   public static int gemsCollected = 0;
   static int keyBase = 0;
   static byte[] saveData = new byte[512];
   static int lineHeight = 18;
   public static boolean exitRequested2 = false;

   private static void updateWorld() {
      // The target search is skipped while the current target has type 34, or while a target
      // exists and the player cursor is 124, 125 or 126. Otherwise both targets are cleared and
      // picked again from scratch.
      if ((Actor.hero == null || Actor.hero.type != 34) && (Actor.hero == null || player.cursor != 124 && player.cursor != 125 && player.cursor != 126)) {
         Actor.hero = null;
         Actor.cloudSprite = null;

         for(int i = 0; i < objectCount; ++i) {
            if (((Actor.cloudSprite == null ? 1 : 0) & (levelTypes[levelIndex] != 4 ? 1 : 0)) != 0 && objects[i] != null && objects[i].type == 38 && objects[i].canReach()) {
               Actor.cloudSprite = objects[i];
            }

            // Pick the nearest reachable enemy in front of the player
            if (objects[i] != null && (objects[i].type == 27 || objects[i].type == 53) && objects[i].canReach() && objects[i].posY < player.posY + 100 && objects[i].posY > player.posY - 20 && objects[i].isPlayerAheadOfMe()) {
               if (Actor.hero == null) {
                  Actor.hero = objects[i];
               } else {
                  // Both distances are refreshed before comparing, and on a tie the earlier object
                  // in the array stays the target.
                  Actor.hero.updatePlayerDistance();
                  objects[i].updatePlayerDistance();
                  if (objects[i].distance < Actor.hero.distance) {
                     Actor.hero = objects[i];
                  }
               }
            }
         }
      }

      player.updateState4();
      if (player.attachment != null) {
         player.attachment.updateState4();
      }

      if (player.child != null) {
         player.child.updateState4();
      }

      for(int i = 0; i < objectCount; ++i) {
         if (objects[i] != null) {
            if (objects[i] != null && objects[i].type == 39) {
            }

            // && binds tighter than ||: an object updates when flag 256 is clear and either it is
            // below depth 2 with flag 32 clear, or it has flag 16. Type 15 always updates
            // regardless of flags.
            if (objects[i] != null && (objects[i].flags & 256) == 0 && (objects[i].depth < 2 && (objects[i].flags & 32) == 0 || (objects[i].flags & 16) != 0) || objects[i] != null && objects[i].type == 15) {
               objects[i].updateState4();
               if (objects[i] != null && objects[i].child != null) {
                  objects[i].child.updateState4();
               }
            }
         }
      }
   }

   private static void updateSpecialEntities() {
      for(int i = 0; i < objectCount; ++i) {
         if (objects[i] != null && objects[i] != null && (objects[i].flags & 256) == 0 && (objects[i].depth < 2 && (objects[i].flags & 32) == 0 || (objects[i].flags & 16) != 0)) {
            if (objects[i].type == 30 || objects[i].type == 47 || objects[i].type == 50 || objects[i].type == 55 || objects[i].type == 56 || objects[i].type == 65 || objects[i].type == 66 || objects[i].type == 2 && objects[i].attachment != null && objects[i].attachment.type == 65 || objects[i].type == 29 || objects[i].type == 57 || objects[i].type == 3 || objects[i].type == 68 && objects[i].cursor == 5 || objects[i].type == 53 && (objects[i].cursor == 26 || objects[i].cursor == 12 || objects[i].cursor == 19 || objects[i].cursor == 20 || objects[i].cursor == 21 || objects[i].cursor == 27)) {
               // Type 65 is frozen while camera following is off.
               if (objects[i].type == 65 && cameraFollowOff) {
                  continue;
               }

               objects[i].updateState4();
            }

            // Dying enemies and type 75 are updated even when they match none of the types above.
            if (objects[i] != null && ((objects[i].type == 53 || objects[i].type == 27) && objects[i].health <= 0 || objects[i].type == 75)) {
               objects[i].updateState4();
            }
         }
      }

      Actor.updateSprites();
   }

   private static void updateFrame() {
      try {
         if (cheatEnabled && hasEnabledFlag(2048)) {
            if (gameRoot != null && gameRoot.canReach()) {
               // The cheat cycles currentLevel through 0, 1 and 2.
               Actor.currentLevel++;
               if (Actor.currentLevel > 2) {
                  Actor.currentLevel = 0;
               }
            } else {
               Actor.freeFly = !Actor.freeFly;
            }
         }

         // Both values are rebuilt from scratch every frame by the scan below.
         activeEnemyCount = 0;
         dirtyFlag = false;

         for(int i = 0; i < objectCount; ++i) {
            if (objects[i] != null) {
               Actor actor = objects[i];
               if (actor != null) {
                  if (actor.canAttackPlayer() && player.cursor == 93) {
                     dirtyFlag = true;
                     if (actor.delayTimer == 0) {
                        // Only a zero delayTimer is set to -1, so a running delay is left alone.
                        actor.delayTimer = -1;
                     }
                  }

                  if ((actor.type == 27 || actor.type == 34) && actor.engaged && actor.health > 0) {
                     ++activeEnemyCount;
                  }
               }
            }
         }

         if (gameMode == 2) {
            Creature.updateSpawns();
         }

         if (hasPendingEvent()) {
            updateScripts();
         }

         // The full world update runs only with gameRunning off, no bombs and cameraIdle not 1;
         // otherwise only the special entities move.
         if (!gameRunning && bombCount == 0 && cameraIdle != 1) {
            updateWorld();
            Actor.updateTrackedSprite();
            ++Actor.ammoCount;
            // timers[2] is in milliseconds and is truncated to whole seconds. With the 130 second
            // limit of level index 2, 130999 ms does not trigger but 131000 ms does.
            if (gameMode == 1 && timers[2] / 1000 > levelTimeLimits[levelIndex]) {
               setScreen(12);
            }
         } else {
            updateSpecialEntities();
         }

         Actor.updateSprites();
         if (cameraFollowOff) {
            // Queued script events are drained while camera following is off. The flag is then
            // cleared and input is reset.
            while(hasPendingEvent() && cameraFollowOff) {
               updateScripts();
               updateSpecialEntities();
            }

            cameraFollowOff = false;
            resetInput();
         }

         updateRoadItems();
         updateCamera(frameStep);
         renderFrame();
         if (cameraIdle == 1) {
            animateIntro();
         }

         if (bonusCount >= 1) {
            // Slide the player towards the horizontal centre
            if (Math.abs(player.posX - canvasWidth / 2) > 5) {
               player.posX += (canvasWidth / 2 - player.posX) / 2;
            }

            ++bonusCount;
            // The screen changes on the frame bonusCount reaches 50, and the return skips the menu
            // check below.
            if (bonusCount >= 50) {
               setScreen(15);
               return;
            }
         }

         if ((hasEnabledFlag(1048576) || hasEnabledFlag(131072)) && !gameRunning && cameraIdle != 1 && bonusCount < 1 && !exitRequested2
               || hasEnabledFlag(1048576) && demoEnabled && pointerX > Updatable.MENU_TOUCH_X && pointerY > 0 && pointerX < Updatable.MENU_TOUCH_X + 80 && pointerY < 50 && !gameRunning && cameraIdle != 1 && bonusCount < 1) {
            selectedIndex = 0;
            setScreen(14);
         }
      } catch (Exception ignored) {
      }

   }

   private static void renderFrame() {
      if (offscreenImage == null || offscreenGraphics == null) {
         offscreenImage = GameImage.createImage(Drawable.SCREEN_WIDTH, Drawable.SCREEN_HEIGHT);
         offscreenGraphics = offscreenImage.createGraphics();
      }

      // The background is drawn into the offscreen buffer first
      Command screenGraphics = graphics;
      graphics = offscreenGraphics;
      // This maps the camera range onto the background overhang. With mapCols 600, screen width
      // 480, canvasWidth 960 and cameraX2 240, the offset is -120 * 240 / 480 = -60.
      cameraOffset = -(mapCols - Drawable.SCREEN_WIDTH) * cameraX2 / (canvasWidth - Drawable.SCREEN_WIDTH);
      if (levelTypes[levelIndex] == 4) {
         // For level type 4 the width is rounded down to a multiple of 24 and halved, then
         // scrolled at a third of the camera speed; mapCols 500 gives -240 - cameraX2 / 3.
         cameraOffset = -(mapCols / 24 * 24) / 2 - cameraX2 / 3;
      }

      if (levelTypes[levelIndex] != 4) {
         graphics.setClip(0, 0, Drawable.SCREEN_WIDTH, Drawable.SCREEN_HEIGHT);
         // The -99999 start values make the first frame always rebuild the viewport. After that it
         // is rebuilt only when the camera moves.
         if (lastCameraX != cameraX2 || lastCameraY != cameraY) {
            lastCameraX = cameraX2;
            lastCameraY = cameraY;
            updateViewport(cameraX2, cameraY);
         }
      }

      drawNeedles();
      // The screen graphics must be restored before the buffer is copied and the world is drawn
      // over it.
      graphics = screenGraphics;
      graphics.drawImage(offscreenImage, 0, 0, 0);
      drawScrollingCars();
      drawSparkles(Drawable.SPARKLE_X, Drawable.SPARKLE_Y);
      renderWorld();
      if (Actor.inputDir) {
         drawBanner(0);
      }

      Actor.paintSprites();
      Actor.paintTrackedSprite();
      // The HUD and timer are hidden while a script event is pending during play, and when
      // gameState is 21 with screenState 2.
      if ((!hasPendingEvent() || !gameRunning) && (gameState != 21 || screenState != 2)) {
         paintTransition();
         if (gameMode == 1) {
            // A remaining time of zero or less is shown as "00 : 00".
            String remaining = levelTimeLimits[levelIndex] - timers[2] / 1000 > 0 ? formatTime(levelTimeLimits[levelIndex] - timers[2] / 1000) : "00 : 00";
            titleFont.setPalette(0);
            titleFont.drawString(graphics, remaining, 200, 30, 3);
         }
      }

      drawLetterbox(-1);
      if (hasPendingEvent() && gameRunning) {
         showDialogSticky(lookupString(keyBase, 20), "", false);
      }

      if (flashTimer > 0) {
         drawFlash();
         --flashTimer;
      }
   }

   private static void drawFlash() {
      if (gradientImage == null) {
         // Horizontal fade from opaque red to transparent red
         int startColor = -3866624;
         int endColor = 12910592;
         // The & 255 masks drop the sign bits that >> shifts in from a negative colour.
         int startA = startColor >> 24 & 255;
         int startR = startColor >> 16 & 255;
         int startG = startColor >> 8 & 255;
         int startB = startColor & 255;
         int endA = endColor >> 24 & 255;
         int endR = endColor >> 16 & 255;
         int endG = endColor >> 8 & 255;
         int endB = endColor & 255;
         int[] pixels = new int[Drawable.DISPLAY_HEIGHT * 20];

         for(int row = 0; row < Drawable.DISPLAY_HEIGHT; ++row) {
            if (row == 0) {
               for(int col = 0; col < 20; ++col) {
                  // Column 10 gets alpha 255 + (-255 * 10) / 20 = 128, since division truncates
                  // toward zero.
                  int a = startA + (endA - startA) * col / 20;
                  int r = startR + (endR - startR) * col / 20;
                  int g = startG + (endG - startG) * col / 20;
                  int b = startB + (endB - startB) * col / 20;
                  pixels[row * 20 + col] = (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255;
               }
            } else {
               // Every row equals the first, so it is copied rather than recomputed.
               System.arraycopy(pixels, 0, pixels, row * 20, 20);
            }
         }

         gradientImage = GameImage.createFromPixels(pixels, 20, Drawable.DISPLAY_HEIGHT, true);
      }

      // At flashTimer 20 both strips are fully in view. As it counts down to 0, the left strip at
      // flashTimer - 20 slides off to the left and the right strip at DISPLAY_WIDTH - flashTimer
      // slides off to the right.
      graphics.drawRegion(gradientImage, 0, 0, 20, Drawable.DISPLAY_HEIGHT, 0, flashTimer - 20, 0, 0);
      graphics.drawRegion(gradientImage, 0, 0, 20, Drawable.DISPLAY_HEIGHT, 2, Drawable.DISPLAY_WIDTH - flashTimer, 0, 0);
   }

   static void drawNeedles() {
      if (levelTypes[levelIndex] == 4) {
         Sprite panel = cachedFonts[29];
         cachedFonts[29].scaleY = 100;
         panel.scaleX = 100;
         // With the player at the right edge of the canvas the offset is -18 (and -12 for Y); at
         // the centre it is 0.
         int offsetX = (player.posX - canvasWidth / 2) * -18 / (canvasWidth / 2);
         int offsetY = (player.posX - canvasWidth / 2) * -12 / (canvasWidth / 2);
         // While the player stays within the canvas, 36 and 24 lie outside the ±18 and ±12 range,
         // so the first call does the full repaint.
         if (lastPanelX == 36 && lastPanelY == 24) {
            graphics.setColor(6517877);
            graphics.fillRect(0, 37, Drawable.SCREEN_WIDTH, Drawable.SCREEN_HEIGHT - 37);
            cachedFonts[29].drawFrameStack(graphics, 1, offsetX, 37, 0, 0, 0);
            cachedFonts[29].drawFrameStack(graphics, 2, offsetX, 37, 0, 0, 0);
            lastPanelX = offsetX;
            lastPanelY = offsetY;
         } else if (offsetX != lastPanelX || offsetY != lastPanelY) {
            graphics.setColor(6517877);
            // Later calls repaint only a 5-pixel band below y 37.
            graphics.fillRect(0, 37, Drawable.SCREEN_WIDTH, 5);
            cachedFonts[29].drawFrameStack(graphics, 1, offsetX, 37, 0, 0, 0);
            cachedFonts[29].drawFrameStack(graphics, 2, offsetY, 37, 0, 0, 0);
            lastPanelX = offsetX;
            lastPanelY = offsetY;
         }
      }

   }

   static void drawScrollingCars() {
      if (levelTypes[levelIndex] == 4) {
         if (bannerSprites == null) {
            bannerSprites = new Creature[2];

            for(int i = 0; i < bannerSprites.length; ++i) {
               bannerSprites[i] = new Creature();
               bannerSprites[i].animator = getCachedFont(29);
               bannerSprites[i].type = 43;
               bannerSprites[i].setState(0);
               // - i * -520 / 2 adds 260 per index, so the second banner starts 260 units further
               // on than the first.
               bannerSprites[i].anchorX = (cameraX >> 8) - 520 + randomRange(-6, 0) - i * -520 / 2;
               bannerSprites[i].posX = randomRange(0, canvasWidth);
               bannerSprites[i].posY = 140;
            }
         }

         graphics.setClip(0, 37, Drawable.SCREEN_WIDTH, Drawable.SCREEN_HEIGHT - 37);

         for(int i = 0; i < bannerSprites.length; ++i) {
            if (bannerSprites[i].anchorX > (cameraX >> 8) - 96) {
               bannerSprites[i].anchorX = (cameraX >> 8) - 520 + randomRange(-6, 0);
               bannerSprites[i].posX = randomRange(0, canvasWidth / 2);
               bannerSprites[i].posY = 140;
            }

            bannerSprites[i].handleDrag(cameraX2, cameraY);
            // Narrow sprites are repeated on both sides to fill the width
            if (bannerSprites[i].elapsedTotal < 300) {
               int baseX = bannerSprites[i].posX;

               // With elapsedTotal 100, copies are drawn at 1, 2 and 3 spacings to each side.
               for(int copy = 1; copy < 300 / bannerSprites[i].elapsedTotal + 1; ++copy) {
                  bannerSprites[i].posX = baseX + copy * Drawable.REPEAT_SPACING;
                  bannerSprites[i].handleDrag(cameraX2, cameraY);
                  bannerSprites[i].posX = baseX - copy * Drawable.REPEAT_SPACING;
                  bannerSprites[i].handleDrag(cameraX2, cameraY);
               }

               // The real position is restored after the copies are drawn.
               bannerSprites[i].posX = baseX;
            }
         }

      }
   }

   public static void updateRoadItems() {
      if (levelTypes[levelIndex] == 4) {
         if (extraTiles == null) {
            extraTiles = new Creature[20];
            // Items are chained backwards from the player's anchorX, each 24 to 72 units behind
            // the last.
            int nextY = player.anchorX;

            for(int i = 0; i < extraTiles.length; ++i) {
               nextY -= randomRange(24, 72);
               extraTiles[i] = new Creature();
               extraTiles[i].animIndex = -1;
               extraTiles[i].depth = 0;
               extraTiles[i].type = 41;
               extraTiles[i].animator = getCachedFont(27);
               extraTiles[i].setState(randomRange(6, 8));
               extraTiles[i].drawLayer = 0;
               if (randomRange(0, 2) == 0) {
                  extraTiles[i].posX = randomRange(-144, 0);
               } else {
                  extraTiles[i].posX = randomRange(288, 432);
               }

               extraTiles[i].posY = 140;
               extraTiles[i].anchorX = nextY;
               recycleObject(extraTiles[i]);
            }
         }

         // Move one item that scrolled out of view behind the previous one
         for(int i = 0; i < extraTiles.length; ++i) {
            if (extraTiles[i].anchorX > (cameraX >> 8) - 96) {
               // Index 0 follows the last item, so the chain wraps around.
               int previous = i - 1;
               if (previous < 0) {
                  previous = extraTiles.length - 1;
               }

               extraTiles[i].setState(randomRange(6, 8));
               if (randomRange(0, 2) == 0) {
                  extraTiles[i].posX = randomRange(-144, 0);
               } else {
                  extraTiles[i].posX = randomRange(288, 432);
               }

               extraTiles[i].anchorX = extraTiles[previous].anchorX - randomRange(24, 72);
               // At most one item is recycled per frame.
               return;
            }
         }

      }
   }

   public static void resetStats() {
      for(int i = 0; i < 5; ++i) {
         timers[i] = 0;
      }

   }

   private static void drawResultScreen() {
      // Records are written only on the frame where blinkCounter is 1, so each result screen saves
      // once.
      if (blinkCounter == 1) {
         prepareResults();
         // With activeIndex 1, four of timers[0], two of timers[3] and 200 seconds, the score is
         // 300 + 400 + 200 + 150 = 1050.
         int score = baseScore[activeIndex] + timers[0] * unitBonus[activeIndex] + timers[3] * unitBonus[activeIndex];
         int seconds = timers[2] / 1000;
         // Under 180 seconds earns the fast bonus, under 300 the mid one and under 600 the slow
         // one; 600 or more earns nothing.
         score += seconds < 180 ? fastTimeBonus[activeIndex] : (seconds < 300 ? midTimeBonus[activeIndex] : (seconds < 600 ? slowTimeBonus[activeIndex] : 0));
         if (gameMode == 2) {
            // Survival records sit at offsets 215 and 217, and a higher value is better for both.
            short bestTime = readShort(saveData, 215);
            short bestCount = readShort(saveData, 217);
            int time = timers[2] / 1000;
            int count = timers[0];
            if (time > bestTime) {
               // The short cast keeps only the low 16 bits of larger values.
               writeShort(saveData, 215, (short)time);
            }

            if (count > bestCount) {
               writeShort(saveData, 217, (short)count);
            }
         } else if (gameMode == 1) {
            if (score > readShort(saveData, levelIndex * 2 + 98)) {
               writeShort(saveData, levelIndex * 2 + 98, (short)score);
            }

            int time = timers[2] / 1000;
            // A run that went over the limit is recorded as exactly the limit.
            if (time > levelTimeLimits[levelIndex]) {
               time = levelTimeLimits[levelIndex];
            }

            short bestTime = readShort(saveData, levelIndex * 2 + 125);
            // A stored 0 means there is no best time yet, so the first finish always records.
            if (bestTime == 0 || time < bestTime) {
               writeShort(saveData, levelIndex * 2 + 125, (short)time);
            }
         } else {
            // Story scores keep nine two-byte slots per difficulty from offset 44; activeIndex 1
            // at level 3 uses 44 + 18 + 6 = 68.
            if (score > readShort(saveData, activeIndex * 9 * 2 + 44 + levelIndex * 2)) {
               writeShort(saveData, activeIndex * 9 * 2 + 44 + levelIndex * 2, (short)score);
            }

            writeShort(saveData, levelIndex * 2 + 143, (short)Actor.comboTimer);
            int collected = timers[3];
            if (collected > readShort(saveData, activeIndex * 9 * 2 + 161 + levelIndex * 2)) {
               writeShort(saveData, activeIndex * 9 * 2 + 161 + levelIndex * 2, (short)collected);
            }

            // The level is flagged when at least 80 percent were collected; 8 of 10 gives 80 and
            // sets it.
            if (collected * 100 / Actor.comboTimer >= 80) {
               writeByte(saveData, levelIndex + 116, 1);
            }

            writeByte(saveData, activeIndex + 14, (byte)coinsCollected);
            writeByte(saveData, activeIndex * 9 + 17 + levelIndex, (byte)gemsCollected);
            // levelIndex is advanced before the progress bytes are written, so slot activeIndex +
            // 11 holds the next level to play. The later levelIndex < 9 checks also see the
            // advanced value.
            ++levelIndex;
            writeByte(saveData, 5, activeIndex);
            writeByte(saveData, activeIndex + 11, levelIndex);
            if (readByte(saveData, activeIndex + 8) < levelIndex) {
               writeByte(saveData, activeIndex + 8, levelIndex);
            }

            // Finishing the last level unlocks the next difficulty
            if (levelIndex >= 9) {
               if (activeIndex == 0) {
                  writeByte(saveData, 6, 1);
               } else if (activeIndex == 1) {
                  writeByte(saveData, 7, 1);
               }
            }

            handleSave(true);
         }
      }

      if (backgroundImage == null) {
         loadLevelTiles(0);
      }

      graphics.drawImage(backgroundImage, 0, 0, 0);
      drawHighlight(graphics, 0, 0, Drawable.SCREEN_WIDTH, Drawable.SCREEN_HEIGHT, -1342177280);
      buttonSprites.drawFrameFull(graphics, 17, 0, 0, 0, 0, 0, 0);
      buttonSprites.drawFrameFull(graphics, 17, 0, 240, 0, 0, 0, 0);
      if (gameMode == 2) {
         titleFont.setPalette(0);
         int count = timers[0];
         int total = 0;
         // Rows appear one per ten counts of blinkCounter.
         if (blinkCounter > 0) {
            titleFont.drawString(graphics, lookupString(keyBase, 70), 15, 105, 6);
            titleFont.drawString(graphics, "" + count, Drawable.SCREEN_WIDTH - 15, 105, 10);
            total += count * unitBonus[0];
         }

         if (blinkCounter > 10) {
            titleFont.drawString(graphics, lookupString(keyBase, 73), 15, 140, 6);
            int seconds = timers[2] / 1000;
            // The survival total always uses unitBonus[0]; 12 of timers[0] and 95 seconds give 600
            // + 950 = 1550, shown with the time "1:35".
            total += seconds * 10;
            int minutes = seconds / 60;
            int restSeconds = seconds % 60;
            String time = minutes + ":";
            // Seconds are padded to two digits, so 65 seconds reads "1:05".
            if (restSeconds < 10) {
               time = time + "0";
            }

            titleFont.drawString(graphics, time + restSeconds, Drawable.SCREEN_WIDTH - 15 + 1, 140, 10);
         }

         titleFont.drawString(graphics, lookupString(keyBase, 75), 15, 245, 6);
         titleFont.drawString(graphics, "" + formatCount((long)total), Drawable.SCREEN_WIDTH - 15, 245, 10);
      } else {
         titleFont.setPalette(0);

         // Row labels appear one after another as the counter runs
         for(int row = 0; row < 4; ++row) {
            if (blinkCounter > row * 10) {
               titleFont.drawString(graphics, lookupString(keyBase, row + 70), 15, row * 35 + 70, 6);
            }
         }

         // The running total uses the same formula as the saved score and matches it once
         // blinkCounter passes 30. timers[1] is shown but never scored.
         int total = baseScore[activeIndex];
         int count = timers[0];
         int value;
         if (blinkCounter > 0) {
            titleFont.drawString(graphics, "" + count, Drawable.SCREEN_WIDTH - 15, 70, 10);
            total += unitBonus[activeIndex] * count;
         }

         if (blinkCounter > 10) {
            value = timers[1];
            titleFont.drawString(graphics, "" + value, Drawable.SCREEN_WIDTH - 15, 105, 10);
         }

         if (blinkCounter > 20) {
            value = timers[3];
            titleFont.drawString(graphics, "" + value + "/" + Actor.comboTimer, Drawable.SCREEN_WIDTH - 15, 140, 10);
            total += unitBonus[activeIndex] * value;
         }

         if (blinkCounter > 30) {
            int seconds = timers[2] / 1000;
            total += seconds < 180 ? fastTimeBonus[activeIndex] : (seconds < 300 ? midTimeBonus[activeIndex] : (seconds < 600 ? slowTimeBonus[activeIndex] : 0));
            int minutes = seconds / 60;
            int restSeconds = seconds % 60;
            String time = minutes + ":";
            if (restSeconds < 10) {
               time = time + "0";
            }

            titleFont.drawString(graphics, time + restSeconds, Drawable.SCREEN_WIDTH - 15 + 1, 175, 10);
         }

         titleFont.drawString(graphics, lookupString(keyBase, 75), 15, 70 + 175, 6);
         titleFont.drawString(graphics, "" + formatCount((long)total), Drawable.SCREEN_WIDTH - 15, 70 + 175, 10);
      }

      // The second option is offered only in story mode while levels remain, and levelIndex has
      // already been advanced at this point.
      if (gameMode != 1 && gameMode != 2 && (gameMode != 0 || levelIndex < 9)) {
         showDialog(lookupString(keyBase, 76), lookupString(keyBase, 17));
      } else {
         showDialog(lookupString(keyBase, 76), "");
      }

      if (gameMode != 1 && gameMode != 2) {
         // Confirm moves on only while levels remain, and back resets the menu selection.
         if (hasEnabledFlag(327712)) {
            if (levelIndex < 9) {
               setScreen(9);
            }
         } else if (hasEnabledFlag(131072)) {
            selectedIndex = 0;
            setScreen(2);
         }
      } else if (hasEnabledFlag(131072)) {
         setScreen(2);
      }

   }
}
