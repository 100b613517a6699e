package com.solsatra.android.GAND.GloftPOPZ_ML;

class GameEngine extends GameBase implements Updatable, Drawable2, Drawable, Runnable {
	public static int cameraMinX;
	public static int cameraMaxX;
	public static int cameraMinY;
	public static int cameraMaxY;
	public static int cameraEase;
	public static int lastFocusState;
	/** Offset advanced by cameraDrift on every update while the camera is not idle. */
	public static int cameraX;
	public static int cullLeft;
	public static int cullTop;
	public static boolean cameraLocked;
	public static Creature cameraFocus;
	public static int snapFrames;
	public static Creature cameraAnchor;
	/** Remaining screen-shake amplitude. */
	static int cameraY2;
	/** Axis toggle used by the alternate screen-shake path. */
	static boolean shakeVertical;
	private static GameImage backgroundImage;
	private static GameImage backdropImage;
	private static Command graphics;
	public static int gameState;
	public static int blinkCounter;
	public static boolean musicPaused;
	public static int cameraX2;
	public static int cameraY;
	public static int coinCount;
	public static int lifeCount;
	public static int cameraVelX;
	public static int cameraVelY;
	public static int itemCountA;
	public static int itemCountB;
	public static Creature[] bannerSprites;
	public static int selectedIndex;
	private static boolean dialogOpen;
	private static Sprite smallFont;
	private static Command backBuffer;
	public static int levelIndex;
	public static int cursorLimit;
	public static boolean gameRunning;
	public static boolean redrawPending;
	public static int cameraIdle;
	public static int bombCount;
	public static int canvasWidth;
	private static int levelHeight;
	static int[] angleTable;
	public static Creature player;
	public static Creature cursorActor;
	public static Creature companionActor;
	static int[] particleAngles;
	static int[] particleRadii;
	public static int cameraDrift = -2048;
	public static int[] cameraRect = new int[4];
	public static int snapMask = 2;
	public static int followMask = 4;
	public static boolean snapPending = false;
	public static int cameraDeltaX = 0;
	private static int loadSlot = 0;
	private static boolean levelLoaded = false;
	private static int difficulty = 0;
	static int lastMenuAction = 0;
	static final int[] levelTypes = {0, 0, 4, 0, 2, 4, 2, 3, 3};
	public static int[] timers = new int[5];
	public static int activeIndex = 0;
	private static int chapterIndex = 0;
	private static int[][] chapterLevels = {{1, 3, 34, 28, 5, 4, 6, 7}, {12, 13, 4, 6, 0}, {10},
			{2, 1, 3, 34, 28, 5, 4, 6, 7}, {29, 30, 31}, {24, 87, 80, 92, 94}, {24, 87, 94}, {46, 47}, {35, 36}};
	static boolean continueMode = false;
	static int gameMode = 0;
	static boolean soundOn = true;
	static int keyBase = 0;
	public static int firstItem = 0;
	private static boolean firstFrame = true;
	public static boolean cheatFlag = false;
	static byte[] saveData = new byte[512];
	public static SoundClip[] levelSprites = new SoundClip[37];
	public static boolean musicOn = true;
	public static boolean menuReady = true;
	public static int lastWarpTarget = -1;
	public static int pendingMenuId = -1;
	public static int pendingSubId = -1;
	public static boolean stopRequested = false;
	public static boolean pendingStart = false;
	public static volatile boolean altMode = false;

	public static void updateCamera(int flags) {
		int newCameraX2;
		int newCameraY;
		boolean holderFound;
		holderFound = Creature.findHolder();
		if (cameraIdle == 0)
			cameraX += cameraDrift;
		// save the old camera position
		newCameraX2 = GameEngine.cameraY;
		newCameraY = GameEngine.cameraX2;
		// Snap flag: rebuilds the player's bounds and drops the anchor and one-shot overrides. The
		// target is then applied directly, with zero velocity, further down.
		if ((snapMask & flags) != 0) {
			player.updateBounds();
			cameraAnchor = null;
			itemCountB = 0;
			itemCountA = 0;
		}
		if (Actor.attacking3)
			GameEngine.cameraFocus = cursorActor;
		else
			GameEngine.cameraFocus = player;

		int easeLimit;
		easeLimit = 28;
		int newCameraXSnap;
		// When cameraLocked, no target is computed; only freeFly, the clamps, shake and the
		// rectangle update run.
		if (!cameraLocked) {
			if (GameEngine.cameraFocus == player
					&& (GameEngine.cameraFocus.state == 30 || GameEngine.cameraFocus.state == 31
							|| GameEngine.cameraFocus.state == 32)) {
				// newCameraXSnap forces horizontal following below, even when the focus has no X
				// velocity.
				newCameraXSnap = 1;
			} else if (GameEngine.cameraFocus == player && Actor.hero != null
					&& Actor.hero.kind == 34 && Actor.hero.health > 0
					&& Actor.hero.canReach()
					&& Actor.hero.distance <= 180) {
				newCameraXSnap = 1;
			} else if (GameEngine.cameraFocus == player
					&& (GameEngine.cameraFocus.state == 52 || GameEngine.cameraFocus.state == 53
							|| GameEngine.cameraFocus.state == 54
							|| GameEngine.cameraFocus.state == 37 || GameEngine.cameraFocus.state == 38
							|| GameEngine.cameraFocus.state == 128 || GameEngine.cameraFocus.state == 175
							|| GameEngine.cameraFocus.state == 98 || GameEngine.cameraFocus.state == 99
							|| GameEngine.cameraFocus.state == 100
							|| GameEngine.cameraFocus.state == 192 || GameEngine.cameraFocus.state == 193
							|| GameEngine.cameraFocus.state == 101
							|| (GameEngine.cameraFocus.state >= 56 && GameEngine.cameraFocus.state <= 63)
							|| GameEngine.cameraFocus.state == 65
							|| GameEngine.cameraFocus.kind == 37
							|| (GameEngine.cameraFocus.attachedTo != null
									&& GameEngine.cameraFocus.attachedTo.kind == 47))) {
				newCameraXSnap = 1;
			} else if (GameEngine.cameraFocus == cursorActor
					&& (GameEngine.cameraFocus.state == 9 || GameEngine.cameraFocus.state == 19
							|| GameEngine.cameraFocus.state == 20
							|| GameEngine.cameraFocus.state == 22 || GameEngine.cameraFocus.state == 23
							|| GameEngine.cameraFocus.state == 24
							|| GameEngine.cameraFocus.state == 25 || GameEngine.cameraFocus.state == 33
							|| GameEngine.cameraFocus.state == 34 || GameEngine.cameraFocus.state == 35)) {
				newCameraXSnap = 1;
			} else {
				newCameraXSnap = 0;
			}

			int cpyCameraX;
			int cpyCameraY;
			if (cameraAnchor != null && cameraAnchor.frameBoxes != null) {
				// Anchor modes: 0 locks both axes to an offset from the anchor's frameBoxes. Mode
				// 2 tests each axis alone. A delta of exactly 1 locks that axis without moving its
				// target, a larger delta sets the target to focus minus delta, and 0 or less
				// leaves the axis free. Mode 1 is handled later as a bounds clamp, and any other
				// value leaves both axes free.
				switch (cameraAnchor.attackRange) {
				case 0:
					coinCount = GameEngine.cameraFocus.posX
							- (cameraAnchor.frameBoxes[2] - cameraAnchor.posX);
					lifeCount = GameEngine.cameraFocus.posY
							- (cameraAnchor.frameBoxes[3] - cameraAnchor.posY);
					cpyCameraX = 1;
					cpyCameraY = 1;
					newCameraXSnap = 1;
					break;
				case 2:
					cpyCameraX = cameraAnchor.frameBoxes[2] - cameraAnchor.posX;
					cpyCameraY = cameraAnchor.frameBoxes[3] - cameraAnchor.posY;
					if (cpyCameraX == 1) {
						cpyCameraX = 1;
					} else if (cpyCameraX > 1) {
						coinCount = GameEngine.cameraFocus.posX - cpyCameraX;
						cpyCameraX = 1;
					} else {
						cpyCameraX = 0;
					}
					if (cpyCameraY == 1) {
						cpyCameraY = 1;
					} else if (cpyCameraY > 1) {
						lifeCount = GameEngine.cameraFocus.posY - cpyCameraY;
						cpyCameraY = 1;
					} else {
						cpyCameraY = 0;
					}
					break;
				default:
					cpyCameraX = 0;
					cpyCameraY = 0;
					break;
				}
			} else {
				cpyCameraX = 0;
				cpyCameraY = 0;
			}


			// While a holder exists, the vertical target is locked here and set from the holder
			// after movement.
			if (holderFound) {
				cpyCameraY = 1;
			}


			//update CameraX
			if (itemCountA != 0) {
				coinCount = itemCountA;
				itemCountA = 0;
			} else if (cpyCameraX == 0) {
				// Not locked on the anchor camera X
				if (companionActor != null && companionActor.controlMode == 1
						&& companionActor.canReach()) {
					// Frames the companion and the focus together. Positions 400 and 600 with a
					// 480-wide view give 500 - 240 = 260.
					coinCount = ((companionActor.posX + GameEngine.cameraFocus.posX) / 2)
							- Drawable.VIEW_WIDTH / 2;
				} else {
					if (GameEngine.cameraFocus == player
							&& (GameEngine.cameraFocus.state == 30 || GameEngine.cameraFocus.state == 31
									|| GameEngine.cameraFocus.state == 32
									|| (GameEngine.cameraFocus.state >= 56 && GameEngine.cameraFocus.state <= 63)
									|| (GameEngine.cameraFocus.state >= 71 && GameEngine.cameraFocus.state <= 78)
									|| (GameEngine.cameraFocus.state >= 137 && GameEngine.cameraFocus.state <= 140)
									|| GameEngine.cameraFocus.state == 142
									|| GameEngine.cameraFocus.state == 133
									|| GameEngine.cameraFocus.state == 134
									|| GameEngine.cameraFocus.state == 65
									|| GameEngine.cameraFocus.state == 37
									|| GameEngine.cameraFocus.state == 38
									|| GameEngine.cameraFocus.state == 128
									|| GameEngine.cameraFocus.state == 175 || GameEngine.cameraFocus.kind == 37)) {
						coinCount = GameEngine.cameraFocus.posX - Drawable.VIEW_WIDTH / 2;
					} else if (GameEngine.cameraFocus.attachedTo != null
							&& GameEngine.cameraFocus.attachedTo.kind == 47) {
						coinCount = GameEngine.cameraFocus.posX - Drawable.VIEW_WIDTH / 2
								+ (GameEngine.cameraFocus.facingLeft ? -Drawable.VIEW_WIDTH / 10
										: Drawable.VIEW_WIDTH / 10);
					} else if (Actor.hero != null
							&& Actor.hero.kind == 34 && Actor.hero.health > 0
							&& Actor.hero.canReach()
							&& Actor.hero.distance <= 180) {
						// Centres the midpoint of the focus and the hero; easeLimit drops from 28
						// to 14.
						coinCount = (GameEngine.cameraFocus.posX + Actor.hero.posX - Drawable.VIEW_WIDTH) / 2;
						easeLimit /= 2;
					} else if (cursorActor != null
							&& (cursorActor.state == 15 || cursorActor.state == 9
									|| cursorActor.state == 14
									|| cursorActor.state == 13
									|| cursorActor.state == 21 || cursorActor.state == 27)) {
						coinCount = (GameEngine.cameraFocus.posX + cursorActor.posX - Drawable.VIEW_WIDTH) / 2;
					} else {
						/* In other cases look ahead in the facing direction */
						coinCount = GameEngine.cameraFocus.facingLeft ? (GameEngine.cameraFocus.posX - Drawable.VIEW_WIDTH
								* 3 / 4)
								: (GameEngine.cameraFocus.posX - Drawable.VIEW_WIDTH / 4);
					}
				}
			}

			//update CameraY
			if (itemCountB != 0) {
				lifeCount = itemCountB;
				itemCountB = 0;
				// A vertical override while the player is standing gives ten frames of the faster
				// vertical ease of 7.
				if (GameEngine.cameraFocus == player && GameEngine.cameraFocus.velY == 0) {
					snapFrames = 10;
				}
			} else if (cpyCameraY == 0) {
				// Runs before the state tests below, so they read the state after this call.
				if (levelTypes[levelIndex] != 4 && !GameEngine.cameraFocus.controlled
						&& (!isCutscene() || !gameRunning)) {
					GameEngine.cameraFocus.updateBehavior();
				}
				if (GameEngine.cameraFocus.state == 52) {
					lifeCount = GameEngine.cameraFocus.posY - Drawable.VIEW_HEIGHT / 2;
				} else if (GameEngine.cameraFocus.state == 112
						|| GameEngine.cameraFocus.state == 113
						|| GameEngine.cameraFocus.state == 12
						|| (GameEngine.cameraFocus.state >= 7 && GameEngine.cameraFocus.state <= 11)
						|| (GameEngine.cameraFocus.attachedTo != null && GameEngine.cameraFocus.attachedTo.kind == 47)) {
					lifeCount = GameEngine.cameraFocus.posY - Drawable.VIEW_HEIGHT * 2 / 3;
				} else if (cursorActor != null
						&& (cursorActor.state == 15 || cursorActor.state == 9
								|| cursorActor.state == 14
								|| cursorActor.state == 13
								|| cursorActor.state == 21 || cursorActor.state == 27)) {
					lifeCount = (GameEngine.cameraFocus.posY + cursorActor.posY - Drawable.VIEW_HEIGHT) / 2;
				} else if ((GameEngine.cameraFocus.state >= 71 && GameEngine.cameraFocus.state <= 78)
						|| (GameEngine.cameraFocus.state >= 137 && GameEngine.cameraFocus.state <= 140)
						|| GameEngine.cameraFocus.state == 142
						|| GameEngine.cameraFocus.state == 133
						|| GameEngine.cameraFocus.state == 134) {
					lifeCount = GameEngine.cameraFocus.posY - Drawable.VIEW_HEIGHT / 2;
				} else if (GameEngine.cameraFocus == cursorActor
						&& GameEngine.cameraFocus.state == 42) {
					lifeCount = GameEngine.cameraFocus.posY - Drawable.VIEW_HEIGHT / 2;
				} else if (GameEngine.cameraFocus == player
						&& (GameEngine.cameraFocus.state == 164 || GameEngine.cameraFocus.state == 165)) {
					// Keeps altBounds at least 96 px from the top and bottom view edges; the 48 px
					// margin below is applied afterwards as well.
					if (GameEngine.cameraFocus.altBounds[1] < lifeCount + 96) {
						lifeCount = GameEngine.cameraFocus.altBounds[1] - 96;
					} else if (GameEngine.cameraFocus.altBounds[3] > lifeCount + Drawable.VIEW_HEIGHT
							- 96) {
						lifeCount = GameEngine.cameraFocus.altBounds[3] + 96 - Drawable.VIEW_HEIGHT;
					}
				} else if ((levelTypes[levelIndex] != 4)
						&& (GameEngine.cameraFocus.controlled || (snapMask & flags) != 0)) {
					// When no branch matches, lifeCount keeps last frame's target, because it is a
					// static field.
					lifeCount = GameEngine.cameraFocus.posY - Drawable.VIEW_Y_OFFSET;
				}

				// Every focus except cursorActor in state 42 is kept 48 px inside the top and
				// bottom view edges. For example, altBounds[1] 300 with target 280 moves the
				// target to 252.
				if (GameEngine.cameraFocus != cursorActor || GameEngine.cameraFocus.state != 42) {
					if (GameEngine.cameraFocus.altBounds[1] < lifeCount + 48) {
						lifeCount = GameEngine.cameraFocus.altBounds[1] - 48;
					} else if (GameEngine.cameraFocus.altBounds[3] > lifeCount + Drawable.VIEW_HEIGHT
							- 48) {
						lifeCount = GameEngine.cameraFocus.altBounds[3] + 48 - Drawable.VIEW_HEIGHT;
					}
				}
			}

			// keep the target inside the anchor's bounds
			if (cameraAnchor != null && cameraAnchor.bounds != null
					&& cameraAnchor.attackRange == 1) {
				int left = cameraAnchor.bounds[0];
				int top = cameraAnchor.bounds[1];
				int right = cameraAnchor.bounds[2];
				int bottom = cameraAnchor.bounds[3];
				if (coinCount < left) {
					coinCount = left;
				} else if (coinCount + Drawable.VIEW_WIDTH > right) {
					coinCount = right - Drawable.VIEW_WIDTH;
				}
				if (lifeCount < top) {
					lifeCount = top;
				} else if (lifeCount + Drawable.VIEW_HEIGHT > bottom) {
					lifeCount = bottom - Drawable.VIEW_HEIGHT;
				}
			}

			if (snapPending
					&& lastFocusState != GameEngine.cameraFocus.fixedX
					&& GameEngine.cameraFocus.fixedX < GameEngine.cameraX2
					&& GameEngine.cameraFocus.fixedX > GameEngine.cameraX2 + Drawable.VIEW_WIDTH) {
				snapPending = false;
			}

			// Ease rule: a pending snap uses the full limit. A changed focus fixedX raises the
			// ease by one per frame up to the limit. An unchanged fixedX drops it back to half the
			// limit, which is 14, or 7 after the hero branch halves it.
			if (snapPending) {
				cameraEase = easeLimit;
			} else if (lastFocusState != GameEngine.cameraFocus.fixedX) {
				if (cameraEase < easeLimit)
					cameraEase++;
			} else {
				cameraEase = easeLimit / 2;
			}

			// Applied after the ramp, so in these player states the ease is always 15.
			if (player.state == 60 || player.state == 57
					|| player.state == 58 || player.state == 59
					|| player.state == 62 || player.state == 63
					|| player.state == 56 || player.state == 61) {
				cameraEase = 15;
			}


			// Stored only after the comparison above; storing it earlier would make every frame
			// look unchanged.
			lastFocusState = GameEngine.cameraFocus.fixedX;
			if ((snapMask & flags) != 0) {
				GameEngine.cameraX2 = coinCount;
				GameEngine.cameraY = lifeCount;
				cameraVelX = 0;
				cameraVelY = 0;
				// For level type 4, cameraMaxY equal to VIEW_HEIGHT makes the limit check below
				// hold cameraY at 0 outside cutscenes and bombs. Other level types clear all four
				// limits.
				if (levelTypes[levelIndex] == 4) {
					cameraMinX = 0;
					cameraMaxX = 0;
					cameraMinY = 0;
					cameraMaxY = Drawable.VIEW_HEIGHT;
				} else {
					cameraMaxY = 0;
					cameraMaxX = 0;
					cameraMinY = 0;
					cameraMinX = 0;
				}
			} else {

				// here we handle the main CameraX
				if (GameEngine.cameraFocus.velX == 0
						&& (followMask & flags) == 0
						&& newCameraXSnap == 0
						&& !snapPending
						&& (cursorActor == null || (cursorActor.state != 15
								&& cursorActor.state != 9
								&& cursorActor.state != 14
								&& cursorActor.state != 13
								&& cursorActor.state != 21 && cursorActor.state != 27))) {
					cameraVelX = 0;
				} else {
					// Level type 4 jumps to the target in one step; other types pass through
					// clampHalf with the current ease.
					if (levelTypes[levelIndex] == 4) {
						cameraVelX = coinCount - GameEngine.cameraX2;
					} else {
					cameraVelX = clampHalf(coinCount - GameEngine.cameraX2, cameraEase);
					}
				}

				int tmpEase;
				// snapFrames counts down once per moving frame. The vertical ease is 7 while it
				// lasts and 28 afterwards.
				if (snapFrames > 0) {
					tmpEase = 7;
					snapFrames--;
				} else {
					tmpEase = 28;
				}

				// here we handle the main CameraY
				cameraVelY = clampHalf(lifeCount - GameEngine.cameraY, tmpEase);

				// finally apply cameraVel
				GameEngine.cameraX2 += cameraVelX;
				GameEngine.cameraY += cameraVelY;
			}

			// Overrides both the eased vertical position and the target.
			if (holderFound) {
				lifeCount = Creature.holder.posY - Drawable.SCREEN_HEIGHT;
				GameEngine.cameraY = lifeCount;
			}
		}

		// Centres on the focus, overriding any target; the level clamps below still apply.
		if (Actor.freeFly) {
			GameEngine.cameraX2 = GameEngine.cameraFocus.posX - Drawable.VIEW_WIDTH / 2;
			GameEngine.cameraY = GameEngine.cameraFocus.posY - Drawable.VIEW_HEIGHT / 2;
		}

		//limit the camera
		if (GameEngine.cameraX2 < 0) {
			GameEngine.cameraX2 = 0;
			cameraVelX = 0;
		} else if (GameEngine.cameraX2 > canvasWidth - Drawable.VIEW_WIDTH) {
			GameEngine.cameraX2 = canvasWidth - Drawable.VIEW_WIDTH;
			cameraVelX = 0;
		}
		if (GameEngine.cameraY < 0) {
			GameEngine.cameraY = 0;
			cameraVelY = 0;
		} else if (GameEngine.cameraY > levelHeight - Drawable.VIEW_HEIGHT) {
			GameEngine.cameraY = levelHeight - Drawable.VIEW_HEIGHT;
			cameraVelY = 0;
		}
		// Runs after the level clamp, so while bombCount is positive the camera can leave the
		// level bounds. cameraVelY is not cleared here.
		if (bombCount > 0) {
			GameEngine.cameraX2 = GameEngine.cameraFocus.posX - Drawable.VIEW_WIDTH / 2;
			GameEngine.cameraY = lifeCount;
			cameraVelX = 0;
		} else if (!isCutscene()) {
			// A limit of 0 means unset, since every check needs a positive value. These limits are
			// skipped during cutscenes.
			if (cameraMinX > 0 && GameEngine.cameraX2 < cameraMinX) {
				GameEngine.cameraX2 = cameraMinX;
				cameraVelX = 0;
			} else if (cameraMaxX > 0 && GameEngine.cameraX2 > cameraMaxX - Drawable.VIEW_WIDTH) {
				GameEngine.cameraX2 = cameraMaxX - Drawable.VIEW_WIDTH;
				cameraVelX = 0;
			}
			if (cameraMinY > 0 && GameEngine.cameraY < cameraMinY) {
				GameEngine.cameraY = cameraMinY;
				cameraVelY = 0;
			} else if (cameraMaxY > 0 && GameEngine.cameraY > cameraMaxY - Drawable.VIEW_HEIGHT) {
				GameEngine.cameraY = cameraMaxY - Drawable.VIEW_HEIGHT;
				cameraVelY = 0;
			}
		}

		// The position has already moved this frame; only the stored velocities are cleared.
		if (gameState == 21) {
			cameraVelX = 0;
			cameraVelY = 0;
		}
		// screen shake
		if (GameEngine.cameraY2 > 0) {
			if (shakeVertical) {
				GameEngine.cameraY += blinkCounter % 2 >= 1 ? GameEngine.cameraY2 : -GameEngine.cameraY2;
			} else {
				GameEngine.cameraY += ((GameEngine.cameraY2 & 1) != 0 ? -GameEngine.cameraY2 : GameEngine.cameraY2);
				GameEngine.cameraY2--;
			}
		}

		// store the visible rectangle
		cameraRect[0] = GameEngine.cameraX2;
		cameraRect[1] = GameEngine.cameraY;
		cameraRect[2] = GameEngine.cameraX2 + Drawable.VIEW_WIDTH;
		cameraRect[3] = GameEngine.cameraY + Drawable.VIEW_HEIGHT;

		// Horizontal change over this call after clamps. Shake only touches Y, so it never enters
		// here. A previous value of 100 and a new one of 108 give 8.
		cameraDeltaX = GameEngine.cameraX2 - newCameraY;

		cullLeft = GameEngine.cameraX2 + Drawable.VIEW_X_OFFSET;
		cullTop = GameEngine.cameraY + 32;
	}

	/**
	 * The index uses 48 entries per row: column 5, row 2 gives 101.
	 */
	private static void scheduleFrame(int column, int row) {
		drawSmallBorder(row * 48 + column);
	}

	private static void loadLevelTiles(int palette) {
		try {
			openPack("/1");
			if (Drawable.SCREEN_WIDTH == 427) {
				smallFont = loadSprite(2);
			} else if (Drawable.SCREEN_WIDTH == 480) {
				smallFont = loadSprite(3);
			} else if (Drawable.SCREEN_WIDTH == 569) {
				smallFont = loadSprite(4);
			}
			smallFont.buildImages(palette, 0, -1, -1);
			backgroundImage = GameImage.create(Drawable.SCREEN_WIDTH, Drawable.SCREEN_HEIGHT);
			backBuffer = backgroundImage.getGraphics();
			int width = smallFont.images[palette][0].getWidth();
			int height = smallFont.images[palette][0].getHeight();
			int length = smallFont.images[palette].length;
			// tile the frames into the background image
			for (int i = 0; i < smallFont.images[palette].length; i++) {
				if (Drawable.SCREEN_WIDTH == 569) {
					backBuffer.drawRegion(smallFont.images[palette][i], 0, 0, width, height, 0, i % 4 * width,
							i / 4 * height, 0);
				} else {
					backBuffer.drawRegion(smallFont.images[palette][i], 0, 0, width, height, 0, i % 3 * width,
							i / 3 * height, 0);
				}
			}
			smallFont = loadSprite(5);
			smallFont.buildImages(0, 0, -1, -1);
			backdropImage = smallFont.images[0][0];
			smallFont.images[0][0] = null;
			smallFont = null;
			closePack();
		} catch (Exception e1) {}
	}

	public static void queueJump(int menuId, int subUiState) {
		// menuId must be below 37, the array length, and needs a clip loaded. A request for
		// lastWarpTarget is ignored, as is any request while menuReady is false.
		if (menuReady && menuId >= 0 && levelSprites[menuId] != null
				&& menuId != lastWarpTarget) {
			pendingMenuId = menuId;
			pendingSubId = subUiState;
			stopRequested = true;
			pendingStart = true;
		}
	}

	/**
	 * timerIdx must be 0 to 4.
	 */
	public static void incrementCounter(int timerIdx) {
		timers[timerIdx]++;
	}

	static void drawSparkles(int x, int y) {
		if (levelTypes[levelIndex] == 4) {
			graphics.setClip(0, 0, Drawable.VIEW_WIDTH, Drawable.VIEW_HEIGHT);
			graphics.setColor(0xffffff);

			// particleRadii and particleAngles need at least 10 entries.
			for (int i = 0; i < 10; i++) {
				// The growth factor is cameraDrift*32/-2048, which is 32 at the default drift, so
				// each call adds an eighth: radius 64 grows by 8. A drift of 0 freezes the
				// sparkles, and a positive drift shrinks them.
				int tmp = ((particleRadii[i] * ((cameraDrift * 32) / -2048)) >> 8);
				particleRadii[i] += tmp;

				if (particleRadii[i] >= 256) {
					particleRadii[i] = randomRange(20, 128);
				}

				int radiusTmp;
				// Scales the radius by 140/256, so 128 becomes 70.
				radiusTmp = ((particleRadii[i] * 140) >> 8);

				// polar to screen coordinates
				int ang = particleAngles[i];
				// Angles wrap at 256 steps. Index 64 - ang sits a quarter of that range away and
				// supplies the Y term.
				int sparkleX = x + ((angleTable[ang & 0xFF] * radiusTmp) >> 8);
				int sparkleY = y - ((radiusTmp * angleTable[(64 - ang) & 0xFF]) >> 8);

				int sparkleSize;
				// Size grows by one pixel per 64 of radius and is never below 1; a radius of 200
				// gives 3.
				sparkleSize = particleRadii[i] / 64;
				if (sparkleSize < 1) {
					sparkleSize = 1;
				}

				graphics.fillRect(sparkleX, sparkleY, sparkleSize, sparkleSize);
			}

		}

	}

	private static void handleKeyInput(int menu) {
		int disabledValue = 0;
		if (dialogOpen) {
			if (isKeyPressed(131072)) {
				dialogOpen = false;
				blinkCounter = 0;
			} else if (isKeyPressed(262144)) {
				playSoundEffect(19);
				dialogOpen = false;
				if (chapterLevels[menu][GameEngine.selectedIndex] == 8) {
					gameState = 11;
				} else if (chapterLevels[menu][GameEngine.selectedIndex] == 13) {
					quit(false);
				} else if (chapterLevels[menu][GameEngine.selectedIndex] == 0) {
					endSession();
					setScreen(2);
				} else if (chapterLevels[menu][GameEngine.selectedIndex] == 80) {
					resetSeed();
				} else if (chapterLevels[menu][GameEngine.selectedIndex] == 29
						|| chapterLevels[menu][GameEngine.selectedIndex] == 30
						|| chapterLevels[menu][GameEngine.selectedIndex] == 31) {
					popScreen();
					writeByte(saveData, activeIndex + 8, 0);
					writeByte(saveData, activeIndex + 11, 0);
					writeByte(saveData, activeIndex + 14, 0);

					// Wipes the chosen slot's records: bytes activeIndex+8, +11 and +14, nine
					// bytes from activeIndex*9+17 and nine shorts from activeIndex*18+161. For
					// slot 1 that is bytes 9, 12 and 15, bytes 26 to 34 and shorts at 179 to 195.
					for (int var2 = 0; var2 < 9; ++var2) {
						writeByte(saveData, activeIndex * 9 + 17 + var2, 0);
						writeShort(saveData, activeIndex * 9 * 2 + 161 + var2 * 2, (short) 0);
					}

					handleSave(true);
					setScreen2(0);
				}
			}
		} else if (isKeyPressed(131072)) {
			/* Cancel/Back */
			if (menu == 2 || menu == 7 || menu == 5 || menu == 6 || menu == 4
					|| menu == 8) {
				popScreen();
				if (menu == 5) {
					// Byte 5 holds the active slot, as case 2 also reads it. Back from menu 5
					// returns to chapter 3 when that slot's byte at +11 is 1 to 8, and to chapter
					// 0 otherwise.
					if (readByte(saveData, readByte(saveData, 5) + 11) != 0
							&& readByte(saveData, readByte(saveData, 5) + 11) < 9) {
						chapterIndex = 3;
					} else {
						chapterIndex = 0;
					}
				}
			} else if (menu == 1) {
				endSession();
				setScreen(2);
			}

			// Checked after the branch above, so back on menu 0 or 3 exits the app.
			if (menu == 0 || menu == 3) {
				GameActivity.instance.exit();
			}
		} else if (menu == 1 && isKeyPressed(1048576)) {
			if (menu == 2 || menu == 7 || menu == 5 || menu == 6 || menu == 4
					|| menu == 8) {
				popScreen();
				if (menu == 5) {
					if (readByte(saveData, readByte(saveData, 5) + 11) != 0
							&& readByte(saveData, readByte(saveData, 5) + 11) < 9) {
						chapterIndex = 3;
					} else {
						chapterIndex = 0;
					}
				}
			} else if (menu == 1) {
				setScreen(8);
				confirmSelection();
			}
		} else if (isKeyPressed(327712)) {
			if (menu == 2) {
				// In gameMode 1, a level starts only if its byte at 116 + index is nonzero, unless
				// cheatFlag is set.
				if (gameMode != 1 || readByte(saveData, GameEngine.selectedIndex + 116) != 0 || cheatFlag) {
					playSoundEffect(19);
					int level = GameEngine.selectedIndex;
					popScreen();
					popScreen();
					setScreen2(level);
				}
			} else {
				// On state 2 in chapter 0 or 3, the background is rebuilt before the action.
				// backBuffer is reassigned inside loadLevelTiles before drawHighlight uses it.
				if (gameState == 2 && (chapterIndex == 0 || chapterIndex == 3)) {
					backgroundImage = null;
					backBuffer = null;
					levelLoaded = true;
					firstFrame = true;
					loadLevelTiles(0);
					drawHighlight(backBuffer, 0, 0, Drawable.SCREEN_WIDTH, Drawable.SCREEN_HEIGHT, -1342177280);
				}

				// Switches on the selected entry's id from chapterLevels, not on its position.
				switch (chapterLevels[menu][GameEngine.selectedIndex]) {
				case 0:
					dialogOpen = true;
					break;
				case 1:
					pushScreen();
					GameEngine.selectedIndex = 0;
					firstItem = 0;
					chapterIndex = 4;
					gameMode = 0;
					continueMode = false;
					break;
				case 2:
					gameMode = 0;
					activeIndex = readByte(saveData, 5);
					setScreen2(readByte(saveData, activeIndex + 11));
					break;
				case 3:
					gameMode = 0;
					pushScreen();
					GameEngine.selectedIndex = 0;
					chapterIndex = 4;
					continueMode = true;
					break;
				case 4:
					pushScreen();
					GameEngine.selectedIndex = 0;
					chapterIndex = gameState == 14 ? 6 : 5;
					break;
				case 5:
					pushScreen();
					setScreen(4);
					GameEngine.selectedIndex = 0;
					difficulty = 0;
					break;
				case 6:
					pushScreen();
					GameEngine.selectedIndex = 0;
					chapterIndex = 7;
					break;
				case 7:
					pushScreen();
					setScreen(6);
					break;
				case 8:
					dialogOpen = true;
					break;
				case 12:
					setScreen(8);
					confirmSelection();
					break;
				case 13:
					dialogOpen = true;
					break;
				case 24:
					// menuReady and musicOn always flip together. Turning them off clears
					// lastWarpTarget, so the next queueJump to the same target is not ignored.
					menuReady = !menuReady;
					musicOn = !musicOn;
					blinkCounter = 0;
					if (!menuReady) {
						stopSound();
						lastWarpTarget = -1;
					} else if (gameState == 2) {
						// Relies on menuReady having just been set true, which queueJump requires.
						queueJump(0, 1);
					} else {
						playTrack(36, 1, false);
					}
					break;
				case 28:
					if (MessageBox.canShow()) {
						setFlag(0);
						pushScreen();
						setScreen(7);
						MessageBox.show(lookupString(keyBase, 26) + "...", loadSlot);
					}
					break;
				case 29:
				case 30:
				case 31:
					activeIndex = GameEngine.selectedIndex;
					// Slots 1 and 2 open only if bytes 6 and 7 are nonzero. The return also skips
					// the closing sound.
					if (activeIndex == 1 && readByte(saveData, 6) == 0 ||
							activeIndex == 2 && readByte(saveData, 7) == 0) {
						return;
					}
					if (continueMode) {
						if (cheatFlag) {
							cursorLimit = 9;
						} else {
							// Slot progress plus one, capped at 9; cheatFlag unlocks all 9.
							cursorLimit = readByte(saveData, activeIndex + 8) + 1;
							if (cursorLimit > 9) cursorLimit = 9;
						}
						pushScreen();
						GameEngine.selectedIndex = 0;
						chapterIndex = 2;
					} else {
						// A slot with progress opens the confirm dialog, whose 29 to 31 branch
						// wipes the slot before starting level 0.
						if (readByte(saveData, activeIndex + 8) > 0) {
							dialogOpen = true;
						} else {
							popScreen();
							setScreen2(0);
						}
					}
					break;
				case 34:
					pushScreen();
					GameEngine.selectedIndex = 0;
					chapterIndex = 8;
					break;
				case 35:
					gameMode = 1;
					cursorLimit = 9;
					pushScreen();
					GameEngine.selectedIndex = 0;
					chapterIndex = 2;
					break;
				case 36:
					gameMode = 2;
					if (checkModeAvailable()) {
						popScreen();
						setScreen2(0);
						break;
					}
					// gameMode stays 2 when the mode is unavailable, and the closing sound is
					// skipped.
					return;
				case 46:
				case 47:
					lastMenuAction = GameEngine.selectedIndex;
					pushScreen();
					setScreen(5);
					GameEngine.selectedIndex = 0;
					break;
				case 80:
					dialogOpen = true;
					break;
				case 87: /* Sound */
					soundOn = !soundOn;
					blinkCounter = 0;
					// Byte 3 stores 1 when sound is off and 0 when it is on. Byte 4 below stores 1
					// while altMode is on.
					writeByte(saveData, 3, (byte) (!soundOn ? 1
							: disabledValue));
					handleSave(true);
					break;
				case 92:
					pushScreen();
					setScreen(28);
					break;
				case 94: /* ALT MODE SWITCH */
					altMode = !altMode;
					blinkCounter = 0;
					writeByte(saveData, 4, (byte) (altMode ? 1 : disabledValue));
					handleSave(true);
					break;
				default:
					break;
				}

				playSoundEffect(19);
			}
		}
	}

	/**
	 * Clears both cached images before switching to screen 9. levelIndex indexes levelTypes, so it
	 * must be 0 to 8.
	 */
	static void setScreen2(int levelIndex) {
		backdropImage = null;
		backgroundImage = null;
		GameEngine.levelIndex = levelIndex;
		setScreen(9);
	}
}
