package com.solsatra.android.GAND.GloftPOPZ_ML;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds all game-screen state statically and paints the dialogs, the level intro and the in-game
 * HUD and touch controls.
 */
class GameEngine extends GameBase implements Updatable, Drawable2, Drawable, Runnable {

	static Sprite titleFont;
	static Sprite textFont;
	public static Sprite[] cachedFonts;
	private static Command graphics;
	public static int genID;
	public static int auxCounter;
	public static int frameCount;
	public static int cameraX;
	public static int cameraY;
	public static int hudSuppress;
	public static int selectedKey;
	public static int levelIndex;
	public static boolean gameRunning;
	public static int gameMode;
	public static int backgroundShade;
	public static Creature activeTile;
	public static Creature logoSprite;
	public static Creature toggleSprite;
	public static Creature backSprite;
	public static int drainPending;
	public static int damagePending;
	public static int transitionTimer;
	public static int bannerX;
	public static Creature progressBarSprite;
	public static int progressStage;
	public static Creature bonusTile;
	public static Creature bonusPopup;
	public static int bonusBarWidth;
	public static int popupTimer;
	public static Creature player;
	public static Creature cursorActor;
	public static Creature dialogSprite;
	private static Creature menuPanel;
	public static int dialogType;
	public static int pageIndex;
	public static int lastPage;
	static int scrollOffset;
	static int revealHeight;
	public static boolean boldText;
	public static boolean pauseRequested;
	public static int pauseTimer;
	public static int demoKey;
	public static int lastCommandCode;
	static int[] angleVelocities;
	static int[] particleValues;
	static boolean hasDialog;
	static boolean demoEnabled;
	static Sprite hudSprite = null;
	static Sprite menuSprite = null;
	static Sprite iconSprite = null;
	static Sprite itemSprite = null;
	static Sprite effectSprite = null;
	static Sprite arrowSprite = null;
	static Sprite touchPadSprite = null;
	static final int[] levelTypes = new int[]{0, 0, 4, 0, 2, 4, 2, 3, 3};
	public static int[] liveTimer = new int[5];
	static int pendingAction = 0;
	private static int editMode = 0;
	/**
	 * Rows 0 and 3 are edited at load time when IGP is unavailable.
	 */
	private static int[][] menuItemIds = new int[][]{{1, 3, 34, 28, 5, 4, 6, 7}, {12, 13, 4, 6, 0}, {10}, {2, 1, 3, 34, 28, 5, 4, 6, 7}, {29, 30, 31}, {24, 87, 80, 92, 94}, {24, 87, 94}, {46, 47}, {35, 36}};
	static int hudMode = 0;
	/**
	 * Kept as a byte, so it can hold at most 127. Starting from 52, six raises of 12 reach 124.
	 */
	public static byte maxHealth = 52;
	static int stringPack = 0;
	public static String[] labels = new String[15];
	public static int[] pagePlacement = new int[15];
	/**
	 * For a 480-wide screen this gives slideInEnd 20 and slideOutEnd 32: twelve 40 px steps for
	 * each title line.
	 */
	static final int slideInEnd = SCREEN_WIDTH / 40 + 8;
	static final int slideOutEnd = GameEngine.slideInEnd + SCREEN_WIDTH / 40;
	static int skipKey = 0;
	static int lineHeight = 18;
	public static int lastState = -1;
	public static boolean introShown = false;
	public static volatile boolean altMode = false;
	static Vector buttons = new Vector(10);
	static Vector commandQueue = new Vector(2);
	static ClickArea leftKeyArea = null;
	static ClickArea pressedArea = null;
	static ClickArea rightKeyArea = null;
	static ClickArea selectedIcon = null;
	static GameImage dPadImage = null;
	static GameImage actionPadImage = null;
	static GameImage actionPadPressedImage = null;
	static GameImage leftPadImage = null;
	static GameImage leftPadPressedImage = null;
	static final int actionPadX = SCREEN_WIDTH - 90;
	static final int leftPadX = SCREEN_WIDTH - 170;
	static int lastButtonCode = -1;
	static boolean dragged = false;
	public static boolean gameFinished = false;
	public static boolean go = false;

	private static void paintCurrentState() {
		GameEngine.graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		// The full-screen touch area is registered once per state. introShown blocks re-adding it
		// each frame, and dialogType 0 leaves the bottom 46 px free for the soft keys.
		if (!introShown && !hasDialog && !dragged) {
			if (dialogType == 0)
				queueDraw(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0);
			else
				queueDraw(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT - 46, 0);
			lastState = genID;
			introShown = true;
		}
		renderFrame();
		int menuY = 0;
		switch (dialogType) {
		default:
			break;
		case 0:
		case 4:
		case 5:
			int boxY;
			if (dialogType == 4 || dialogType == 5)
				boxY = -120;
			else
				boxY = 240;
			// The box is at least 120 high. For example, text measuring 150 gives 174, and boxY
			// then moves up if needed to keep the bottom 3 px inside the screen.
			int boxH = GameEngine.textFont.measureText(labels[0], SCREEN_WIDTH) + 24;
			if (boxH < 120)
				boxH = 120;
			if (boxY + boxH > SCREEN_HEIGHT - 3)
				boxY = SCREEN_HEIGHT - 3 - boxH;
			if (dialogType == 4 || dialogType == 5) {
				// Types 4 and 5 use a fixed 480 px panel starting above the screen.
				drawPanel(0, boxY, SCREEN_WIDTH, 480);
			} else {
				drawPanel(0, boxY, SCREEN_WIDTH, boxH);
				GameEngine.hudSprite.drawAnimFrame(GameEngine.graphics, 31,
                        frameCount % GameEngine.hudSprite.getFrameCount(24),
                        SCREEN_WIDTH - 42, boxY + boxH - 25, 0, 0, 0);
			}
			if (dialogType == 4 || dialogType == 5)
				GameEngine.textFont.drawStringCentered(GameEngine.graphics,
                        labels[0], SCREEN_WIDTH / 2, boxY + 240,
                        SCREEN_WIDTH - 10, 3);
			else
				GameEngine.textFont.drawStringCentered(GameEngine.graphics,
                        labels[0], SCREEN_WIDTH / 2, boxH / 2 + boxY,
                        SCREEN_WIDTH - 10, 3);
			// Confirm or the skip key closes the box. Type 5 goes to screen 15 and the others to
			// screen 8.
			if (hasEnabledFlag(65568) || hasActiveFlag(GameEngine.skipKey)) {
				if (dialogType == 5)
					setScreen(15);
				else
					setScreen(8);
			}
			break;
		case 1:
		case 2:
		case 3:
            GameEngine.graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            int menuH = 140;
            // Placement 1 puts the panel at the bottom (SCREEN_HEIGHT - 189), while 2 and 3 put it
            // 10 px from the top. Any other value leaves it at 0.
            if (pagePlacement[pageIndex] == 1) {
                menuY = (SCREEN_HEIGHT - menuH - 40) - 9;
                menuPanel.setState(8);
            } else if (pagePlacement[pageIndex] == 2) {
                menuPanel.setState(9);
                menuY = 10;
            } else if (pagePlacement[pageIndex] == 3) {
                menuY = 10;
                menuPanel.setState(2);
            }
            drawPanel(0, menuY, SCREEN_WIDTH, menuH);
            menuPanel.posY = menuY + 0;
            menuPanel.drawAt(0, 0);
            // The bold palette carries over only when continuing a page part-way (scrollOffset >
            // 0) after the previous block ended inside a bold tag.
            if (boldText && GameEngine.scrollOffset > 0)
                GameEngine.textFont.setPalette(1);
            else
                GameEngine.textFont.setPalette(0);
            int padL = 50;
            int curW = 370;
            GameEngine.textFont.setLineSpacing(4);
            GameEngine.textFont.drawStringFull(GameEngine.graphics,
                    labels[pageIndex], padL, menuY + 4, curW, GameEngine.scrollOffset, 5,
                    GameEngine.revealHeight, 20);
            GameEngine.textFont.setLineSpacing(3);
            showDialogSticky(lookupString(stringPack, 20),
                    lookupString(stringPack, 17), false);
            // A first press completes the reveal of the current block. A press after that scrolls
            // to the next block of five rows.
            if (hasEnabledFlag(327712)) {
                boolean done = false;
                boolean reachedBottom = false;
                int fullH = GameEngine.textFont.measureWrapped(labels[pageIndex],
                        curW, GameEngine.scrollOffset, 5);
                if (GameEngine.revealHeight < fullH)
                    GameEngine.revealHeight = fullH;
                else {
                    done = true;
                    boldText = GameEngine.textFont.inBoldTag;
                }
                // Text fully revealed: scroll on by one block of five rows
                if (done) {
                    GameEngine.scrollOffset += 5;
                    int totalH = GameEngine.textFont.measureLineWidth(
                            labels[pageIndex], curW);
                    if (totalH <= 5)
                        reachedBottom = true;
                    else {
                        // maxRows is ceil(totalH / 5) - 1. For totalH 12 it is (12 + 4) / 5 - 1 =
                        // 2, so the page ends when scrollOffset reaches 15 (three rows scrolled).
                        int scrolledRows = GameEngine.scrollOffset / 5;
                        int maxRows = (totalH + 5 - 1) / 5 - 1;
                        if (scrolledRows > maxRows)
                            reachedBottom = true;
                    }
                }
                if (reachedBottom) {
                    // pageIndex never passes lastPage. Each new page starts unscrolled with a
                    // reveal height of 1.
                    if (pageIndex < lastPage)
                        pageIndex++;
                    GameEngine.scrollOffset = 0;
                    GameEngine.revealHeight = 1;
                }
            } else if (hasEnabledFlag(131072)) {
                pageIndex = lastPage;
                boldText = false;
            } else {
                int txtH = GameEngine.textFont.measureWrapped(
                        labels[pageIndex], curW, GameEngine.scrollOffset, 5);
                // The text is revealed 3 units per frame until it reaches the measured height of
                // the visible block.
                if (GameEngine.revealHeight < txtH)
                    GameEngine.revealHeight += 3;
            }
            // Reaching the last page leaves the dialog at once. The skip key reaches this by
            // jumping straight to lastPage.
            if (pageIndex == lastPage) {
                if (dialogType == 1) {
                    // levelTypes has nine entries, so levelIndex 9 is wrapped back to 0 and the
                    // level is reset before the next screen.
                    if (GameEngine.levelIndex == 9) {
                        GameEngine.levelIndex = 0;
                        resetLevel();
                        setScreen(2);
                    } else
                        setScreen(8);
                } else if (dialogType == 3)
                    setScreen(15);
                else
                    setScreen(8);
            }
            break;
		case 8:
			animateIntro();
			break;
		}
	}

	static void resetPauseFlags() {
		pauseRequested = false;
		pauseTimer = 0;
	}

	/**
	 * Only type 4 levels get particles: ten angles 0, 25, … 225 paired with random values from
	 * randomRange(20, 256).
	 */
	static void initParticles() {
		if (levelTypes[GameEngine.levelIndex] == 4) {
            angleVelocities = new int[10];
            particleValues = new int[10];
			for (int z = 0; z < 10; z++) {
                angleVelocities[z] = z * 25;
                particleValues[z] = randomRange(20, 256);
			}
		}
	}

	/**
	 * After release both arrays are null, so later readers must check before indexing.
	 */
	static void releaseParticles() {
        angleVelocities = null;
        particleValues = null;
	}

	// Two title lines slide in from opposite sides after a short flash
	private static void animateIntro() {
		GameEngine.backgroundShade = 80;
		int leftX = -SCREEN_WIDTH / 2;
		int rightX = SCREEN_WIDTH + SCREEN_WIDTH / 2;
		int bottomX;
		int topX;
		// scrollOffset serves as the frame counter here. Values 1-8 are the flash, which paints
		// white on the even frames 2, 4, 6 and 8.
		if (GameEngine.scrollOffset < 8) {
			GameEngine.scrollOffset++;
			if (GameEngine.scrollOffset % 2 < 1) {
				GameEngine.graphics.setColor(16777215);
				GameEngine.graphics.fillRect(0, 80, SCREEN_WIDTH, SCREEN_HEIGHT - 160);
			}
			bottomX = rightX;
			topX = leftX;
		} else if (GameEngine.scrollOffset < GameEngine.slideInEnd) {
			GameEngine.scrollOffset++;
			// leftX starts at -SCREEN_WIDTH / 2 and steps 40 px per frame. At slideInEnd it
			// reaches SCREEN_WIDTH / 2 when the width divides by 40.
			if (leftX < SCREEN_WIDTH / 2)
				topX = leftX + (GameEngine.scrollOffset - 8) * 40;
			else
				topX = leftX;
			bottomX = rightX;
		} else if (GameEngine.scrollOffset >= GameEngine.slideOutEnd) {
			topX = bottomX = SCREEN_WIDTH / 2;
		} else {
			leftX = SCREEN_WIDTH / 2;
			GameEngine.scrollOffset++;
			if (rightX > SCREEN_WIDTH / 2)
				bottomX = rightX - (GameEngine.scrollOffset - GameEngine.slideInEnd) * 40;
			else
				bottomX = rightX;
			topX = leftX;
		}
		GameEngine.graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		GameEngine.titleFont.drawStringAnchored(GameEngine.graphics, labels[0],
                topX, 40, 3);
		GameEngine.titleFont.drawStringAnchored(GameEngine.graphics, labels[1],
                bottomX, SCREEN_HEIGHT - 40 - 20, 3);
		// The bottom 50 px are blacked out under the soft-key label.
		GameEngine.graphics.setColor(0);
		GameEngine.graphics.fillRect(0, SCREEN_HEIGHT - 50, SCREEN_WIDTH, 50);
		showDialogSticky(lookupString(stringPack, 2), "", false);
		// Level type 4 stays in place and switches to gameMode 2 instead of changing screen, so
		// dialogSprite must exist there.
		if (hasEnabledFlag(131072)) {
			if (levelTypes[GameEngine.levelIndex] != 4) {
                GameEngine.backgroundShade = 40;
				setScreen(8);
			} else {
                GameEngine.backgroundShade = 0;
                GameEngine.gameMode = 2;
                dialogSprite.chooseAction();
				resetInput();
			}
		}
	}

	public static void clearEventQueue() {
		GameEngine.buttons.removeAllElements();
	}

	public static void clearCommandQueue() {
		GameEngine.commandQueue.removeAllElements();
	}

	/**
	 * Reading consumes the area, so a second call returns -1 until a new press is stored.
	 */
	public static int takeLeftKey() {
		int result = -1;
		if (GameEngine.leftKeyArea != null) {
			result = GameEngine.leftKeyArea.kind;
			GameEngine.leftKeyArea = null;
		}
		return result;
	}

	/**
	 * Reading consumes the area, so a second call returns -1 until a new press is stored.
	 */
	public static int takeRightKey() {
		int result = -1;
		if (GameEngine.rightKeyArea != null) {
			result = GameEngine.rightKeyArea.kind;
			GameEngine.rightKeyArea = null;
		}
		return result;
	}

	public static void processPendingAction() {
		if ((hasDialog || dragged) && GameEngine.selectedIcon != null)
			onKeyPressed(GameEngine.selectedIcon.kind, true);
		if (demoEnabled && GameEngine.lastCommandCode != -1) {
			GameEngine.go = true;
			if (GameEngine.lastCommandCode == 99) {
				addFlags(-6);
			} else if (GameEngine.lastCommandCode == 100) {
				addFlags(4);
			}
		}
	}

	public static void handleSoftKey() {
		try {
			if ((hasDialog || dragged)
					&& GameEngine.pressedArea != null) {
				// Codes 501-503 are never stored as selectedKey. In demo play they map to flags
				// 50, 56 and 53.
				if (GameEngine.pressedArea.kind != 501
						&& GameEngine.pressedArea.kind != 502
						&& GameEngine.pressedArea.kind != 503) {
                    GameEngine.selectedKey = GameEngine.pressedArea.kind;
				}
				if (GameEngine.editMode == 4 || GameEngine.editMode == 8)
                    GameEngine.pendingAction = 23;
			} else {
				if (demoEnabled && GameEngine.demoKey != -1)
					if (GameEngine.demoKey == 501 || GameEngine.demoKey == 502
							|| GameEngine.demoKey == 503) {
						if (GameEngine.demoKey == 501) {
							addFlags(50);
						} else if (GameEngine.demoKey == 502) {
							addFlags(56);
						} else if (GameEngine.demoKey == 503) {
							addFlags(53);
						}
					} else if (GameEngine.selectedKey != GameEngine.demoKey)
                        GameEngine.selectedKey = GameEngine.demoKey;
					else
						addFlags(53);
			}
		} catch (Exception _ex) {
		}
	}

	public static void handleNumericKey() {
		// Only demo keys 0-3 do anything here. Other values are ignored.
		if (demoEnabled && GameEngine.demoKey != -1)
			if (GameEngine.demoKey == 0)
				addFlags(52);
			else if (GameEngine.demoKey == 1)
				addFlags(54);
			else if (GameEngine.demoKey == 2)
				addFlags(50);
			else if (GameEngine.demoKey == 3)
				addFlags(56);
	}

	public static void handleDirectionKey() {
		if (demoEnabled && GameEngine.demoKey != -1)
			if (GameEngine.demoKey == 0)
				addFlags(52);
			else if (GameEngine.demoKey == 1)
				addFlags(54);
	}

	private static void placeholderUpdate() {
	}

	private static void loadGameData() throws IOException {
		// The cache has 53 slots, so every getCachedFont index used here (17, 26) must stay below
		// 53.
		GameEngine.cachedFonts = new Sprite[53];
		loadResources();
		loadSounds();
		DeviceInfo.init(ScreenConfig.instance, ScreenConfig.gameLoop, SCREEN_WIDTH, SCREEN_HEIGHT);
		new StringBuffer().append("   ---------->>>IGP: ").append(DeviceInfo.isIgp()).toString();
		// Without IGP support, entry 28 is removed from both menus
		if (!DeviceInfo.isIgp()) {
			// Only the first 28 is skipped by shifting every later entry down one. For example,
			// {1, 3, 34, 28, 5, 4, 6, 7} becomes {1, 3, 34, 5, 4, 6, 7}. If 28 is absent, the copy
			// simply drops the last entry.
			int[] tempids = new int[GameEngine.menuItemIds[0].length - 1];
			int offset = 0;
			for (int i = 0; i < GameEngine.menuItemIds[0].length - 1; i++) {
				if (GameEngine.menuItemIds[0][i] == 28)
					offset = 1;
				tempids[i] = GameEngine.menuItemIds[0][i + offset];
			}
			GameEngine.menuItemIds[0] = tempids;
			tempids = new int[GameEngine.menuItemIds[3].length - 1];
			offset = 0;
			for (int i = 0; i < GameEngine.menuItemIds[3].length - 1; i++) {
				if (GameEngine.menuItemIds[3][i] == 28)
					offset = 1;
				tempids[i] = GameEngine.menuItemIds[3][i + offset];
			}
			GameEngine.menuItemIds[3] = tempids;
		}
		// The comparison trims and lowercases the value, so " TRUE " counts. When the property is
		// absent, Actor.censored is left as it was.
		String CensorCur = ScreenConfig.instance.getProperty("GL-Censored");
		if (CensorCur != null) {
			Actor.censored = CensorCur.trim().toLowerCase().compareTo("true") == 0;
		}
		// The first screen is set only after fonts, sounds, device info and menus are ready.
		setScreen(1);
	}

	/**
	 * Every sprite here draws from hudSprite, so hudSprite must be loaded first.
	 */
	private static void createSprites() {
		GameEngine.activeTile = null;
		GameEngine.activeTile = new Creature();
		GameEngine.activeTile.sprite = GameEngine.hudSprite;
		GameEngine.activeTile.setState(7);
		GameEngine.activeTile.posX = 0;
		GameEngine.activeTile.posY = 0;
		GameEngine.logoSprite = null;
		GameEngine.logoSprite = new Creature();
		GameEngine.logoSprite.sprite = GameEngine.hudSprite;
		GameEngine.logoSprite.setState(8);
		GameEngine.logoSprite.posX = LOGO_X;
		GameEngine.logoSprite.posY = LOGO_Y;
		GameEngine.toggleSprite = null;
		GameEngine.toggleSprite = new Creature();
		GameEngine.toggleSprite.sprite = GameEngine.hudSprite;
		GameEngine.toggleSprite.setState(14);
		GameEngine.toggleSprite.posX = TOGGLE_X + 100;
		GameEngine.toggleSprite.posY = TOGGLE_Y;
		// Outside altMode the toggle is anchored to the screen bottom rather than TOGGLE_Y.
		if (!altMode)
            GameEngine.toggleSprite.posY = SCREEN_HEIGHT - 42 - 195;
		GameEngine.backSprite = null;
		GameEngine.backSprite = new Creature();
		GameEngine.backSprite.sprite = GameEngine.hudSprite;
		GameEngine.backSprite.setState(13);
		GameEngine.backSprite.posX = BACK_X;
		GameEngine.backSprite.posY = BACK_Y;
		if (!altMode)
            GameEngine.backSprite.posY = SCREEN_HEIGHT - 61 - 195;
		createDialogSprite();
		// Clearing these makes paintProgressBar build them again on next use.
		GameEngine.bonusTile = null;
		GameEngine.bonusPopup = null;
	}

	private static void paintTransition() {
		// Any positive hudSuppress hides the whole HUD for the frame.
		if (GameEngine.hudSuppress >= 1)
			return;
        GameEngine.graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int animOffset = 0;
        boolean renderCursor;
        if (GameEngine.transitionTimer > 0) {
            if (!introShown
                    || GameEngine.transitionTimer == 33) {
                clearEventQueue();
                queueDraw(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 808);
                GameEngine.lastState = GameEngine.genID;
            }
            if (GameEngine.transitionTimer == 33) {
                GameEngine.gameFinished = true;
                GameEngine.bannerX = BANNER_START_X;
            }
            // The timer counts down from 33 but holds at 7, so the banner waits there until the
            // confirm check below sets it to 6. From 6 it runs down to 0.
            if (GameEngine.transitionTimer != 7)
                GameEngine.transitionTimer--;
            if (Actor.attacking3) {
                GameEngine.logoSprite.setState(9);
                // Between timers 33 and 8 the toggle moves 4 px per frame, 104 px over the 26
                // frames.
                if (GameEngine.transitionTimer > 7)
                    GameEngine.toggleSprite.posX -= 4;
            } else {
                GameEngine.logoSprite.setState(8);
                if (GameEngine.transitionTimer > 7)
                    GameEngine.toggleSprite.posX += 4;
            }
			int panDY;
			// The panel is placed 160 px above whichever actor is active, in screen coordinates.
			// Anything above 15 is snapped to PANEL_MIN_Y.
			if (Actor.attacking3)
                panDY = cursorActor.posY;
			else
				panDY = player.posY;
            panDY -= 160;
            panDY = panDY - GameEngine.cameraY;
			if (panDY < 15)
                panDY = PANEL_MIN_Y;
            drawPanel(0, panDY, PANEL_WIDTH, 60);
			if (GameEngine.transitionTimer > 26 || GameEngine.transitionTimer < 7)
                GameEngine.bannerX -= 30;
            GameEngine.titleFont.drawString(
                    GameEngine.graphics,
                    lookupString(
                            stringPack,
                            Actor.attacking3 ? 77 : 78),
                    GameEngine.bannerX, panDY + 23, 17);
            if (GameEngine.transitionTimer <= 26 && GameEngine.transitionTimer >= 7
                    && GameEngine.frameCount % 10 < 5)
                GameEngine.titleFont.drawStringCentered(GameEngine.graphics,
                        lookupString(stringPack, 39), SCREEN_WIDTH / 2,
                        220, SCREEN_WIDTH, 17);
            if (GameEngine.transitionTimer == 20) {
                if (Actor.attacking3)
                    GameEngine.activeTile.setState(12);
                else
                    GameEngine.activeTile.setState(7);
            }
            // The HUD offset rises and falls around timer 20: at 30 it is -15, at 21 it is -60, at
            // 20 it is -65, at 8 it is -5, and from 7 down it is 0.
            if (GameEngine.transitionTimer > 20)
                animOffset = (GameEngine.transitionTimer - 33) * 5;
            else if (GameEngine.transitionTimer > 7)
                animOffset = (GameEngine.transitionTimer - 7) * -5;
			// Confirming is accepted only while the timer is between 7 and 27. Setting it to 6
			// lets the countdown finish, and the banner slides out at 30 px per frame.
			if (GameEngine.transitionTimer < 28
                    && GameEngine.transitionTimer > 6
                    && (hasEnabledFlag(65568) || demoEnabled
                    && GameEngine.demoKey == 808)) {
                demoEnabled = false;
                GameEngine.gameFinished = false;
                introShown = false;
                GameEngine.transitionTimer = 6;
				if (Actor.attacking3)
                    GameEngine.activeTile.setState(12);
				else
                    GameEngine.activeTile.setState(7);
			}
            // The shown bar flips at timer 20, the same frame the active tile changes state.
            renderCursor = !Actor.attacking3;
            if (!(GameEngine.transitionTimer >= 20))
                renderCursor = !renderCursor;
        } else {
            renderCursor = Actor.attacking3;
			if (Actor.attacking3) {
                GameEngine.toggleSprite.posX = TOGGLE_X;
                GameEngine.toggleSprite.posY = TOGGLE_Y;
				if (!altMode)
                    GameEngine.toggleSprite.posY = SCREEN_HEIGHT - 42 - 195;
			} else {
                GameEngine.toggleSprite.posX = TOGGLE_X + 100;
                GameEngine.toggleSprite.posY = TOGGLE_Y;
				if (!altMode)
                    GameEngine.toggleSprite.posY = SCREEN_HEIGHT - 42 - 195;
			}
		}
        GameEngine.activeTile.posY += animOffset;
        GameEngine.activeTile.drawAt(0, 0);
        GameEngine.activeTile.updateFrameTimer();
        GameEngine.activeTile.posY -= animOffset;
        GameEngine.toggleSprite.drawAt(0, 0);
        GameEngine.toggleSprite.updateFrameTimer();
		if (renderCursor) {
			GameEngine.graphics.setColor(15289387);
			// The cursor bar scales by 71/150, so 150 health gives 71 px.
			GameEngine.graphics.fillRect(45, animOffset + 20,
                    cursorActor.health * 71 / 150, 1);
			GameEngine.graphics.setColor(16751710);
			GameEngine.graphics.fillRect(45, animOffset + 20 + 1,
                    cursorActor.health * 71 / 150, 1);
			GameEngine.graphics.setColor(9188641);
			GameEngine.graphics.fillRect(45, animOffset + 20 + 2,
                    cursorActor.health * 71 / 150, 1);
			GameEngine.graphics.setColor(14896935);
			GameEngine.graphics.fillRect(45, animOffset + 20 + 3,
                    cursorActor.health * 71 / 150, 1);
		} else {
            // The extra frame appears only after a raise above the base 52. Its x uses the larger
            // of maxHealth - drainPending and maxHealth - 12, scaled by 141/100.
            if (GameEngine.maxHealth > 52)
                GameEngine.hudSprite.drawSubFrame(GameEngine.graphics, 12,
                        (GameEngine.maxHealth - GameEngine.drainPending > GameEngine.maxHealth - 12
                                ? GameEngine.maxHealth - GameEngine.drainPending
                                : GameEngine.maxHealth - 12) * 141 / 100 + 25,
                        animOffset + 15, 0, 0, 0);
            GameEngine.graphics.setColor(16744576);
            // Bars scale health by 141/100, so 52 health gives 73 px.
            GameEngine.graphics.fillRect(48, animOffset + 21,
                    (player.health + player.hitStun) * 141 / 100, 4);
			// A pending drain takes priority over pending damage. Each one shrinks by one unit per
			// frame drawn.
			if (GameEngine.drainPending > 0) {
				GameEngine.graphics.setColor(15289387);
				GameEngine.graphics.fillRect(48, animOffset + 21,
                        (GameEngine.maxHealth - GameEngine.drainPending) * 141 / 100, 1);
				GameEngine.graphics.setColor(16751710);
				GameEngine.graphics.fillRect(48, animOffset + 21 + 1,
                        (GameEngine.maxHealth - GameEngine.drainPending) * 141 / 100, 1);
				GameEngine.graphics.setColor(9188641);
				GameEngine.graphics.fillRect(48, animOffset + 21 + 2,
                        (GameEngine.maxHealth - GameEngine.drainPending) * 141 / 100, 1);
				GameEngine.graphics.setColor(14896935);
				GameEngine.graphics.fillRect(48, animOffset + 21 + 3,
                        (GameEngine.maxHealth - GameEngine.drainPending) * 141 / 100, 1);
                GameEngine.drainPending--;
            } else if (GameEngine.damagePending > 0) {
                GameEngine.graphics.setColor(15289387);
                GameEngine.graphics.fillRect(48, animOffset + 21,
                        (player.health - GameEngine.damagePending) * 141 / 100, 1);
                GameEngine.graphics.setColor(16751710);
                GameEngine.graphics.fillRect(48, animOffset + 21 + 1,
                        (player.health - GameEngine.damagePending) * 141 / 100, 1);
                GameEngine.graphics.setColor(9188641);
                GameEngine.graphics.fillRect(48, animOffset + 21 + 2,
                        (player.health - GameEngine.damagePending) * 141 / 100, 1);
                GameEngine.graphics.setColor(14896935);
                GameEngine.graphics.fillRect(48, animOffset + 21 + 3,
                        (player.health - GameEngine.damagePending) * 141 / 100, 1);
                GameEngine.damagePending--;
            } else {
                GameEngine.graphics.setColor(15289387);
                GameEngine.graphics.fillRect(48, animOffset + 21,
                        player.health * 141 / 100, 1);
                GameEngine.graphics.setColor(16751710);
                GameEngine.graphics.fillRect(48, animOffset + 21 + 1,
                        player.health * 141 / 100, 1);
                GameEngine.graphics.setColor(9188641);
                GameEngine.graphics.fillRect(48, animOffset + 21 + 2,
                        player.health * 141 / 100, 1);
                GameEngine.graphics.setColor(14896935);
                GameEngine.graphics.fillRect(48, animOffset + 21 + 3,
                        player.health * 141 / 100, 1);
			}
		}
		paintProgressBar();
		if (genID == 8) {
			if (!altMode) {
				if (genID == 8
						&& (!isBusy() || !gameRunning)
						&& (genID != 21 || dialogType != 2)
						&& !GameEngine.gameFinished) {
					// Touch areas, including the 80x50 pause area with code 808, are added only
					// once per state.
					if (!introShown) {
						for (int i = 0; i < GameEngine.menuEntries.length; i++) {
							queueDraw(
                                    GameEngine.menuEntries[i][0],
                                    GameEngine.menuEntries[i][1],
                                    GameEngine.menuEntries[i][2],
                                    GameEngine.menuEntries[i][3],
                                    GameEngine.menuEntries[i][4]);
						}
						addOverlay(PAUSE_BUTTON_X, 0, 80, 50, 808);
						lastState = genID;
						introShown = true;
					}
                    if (GameEngine.pressedArea != null)
                        GameEngine.lastButtonCode = GameEngine.pressedArea.kind;
                    if (GameEngine.leftPadImage != null)
                        GameEngine.graphics.drawImage(GameEngine.leftPadImage, GameEngine.leftPadX,
                                250, 0);
                    if (GameEngine.actionPadImage != null)
                        GameEngine.graphics.drawImage(GameEngine.actionPadImage,
                                GameEngine.actionPadX, 210, 0);
                    if (GameEngine.dPadImage != null)
                        GameEngine.graphics.drawImage(GameEngine.dPadImage, 20, 185, 0);
                    // Highlight the touch control that is currently pressed
                    if (GameEngine.lastButtonCode != -1)
						for (int i = 0; i < GameEngine.menuEntries.length; i++) {
							// The last two entries are not highlighted as d-pad sub-frames. Code
							// 1305 is also forwarded to the game loop as a press followed by a
							// release.
							if (i < GameEngine.menuEntries.length - 2
									&& GameEngine.lastButtonCode == GameEngine.menuEntries[i][4])
                                GameEngine.touchPadSprite.drawSubFrame(GameEngine.graphics, i, 20, 185, 0,
                                        0, 0);
							else if (GameEngine.lastButtonCode == 1305) {
								ScreenConfig.gameLoop.onKeyPressed(1305);
								ScreenConfig.gameLoop.onKeyReleased(1305);
                                GameEngine.graphics.drawImage(GameEngine.actionPadPressedImage, GameEngine.actionPadX
                                        - 8, 205, 0);
							} else if (GameEngine.lastButtonCode == 1300)
                                GameEngine.graphics.drawImage(GameEngine.leftPadPressedImage,
                                        GameEngine.leftPadX, 250, 0);
						}

					// Frame 49 is the pressed pause icon and 48 the normal one.
					if ((hasDialog || dragged) && GameEngine.selectedIcon != null
							&& GameEngine.selectedIcon.kind == 808)
                        GameEngine.hudSprite
                                .drawSubFrame(GameEngine.graphics,
                                        49, PAUSE_BUTTON_X + 15,
                                        15, 0, 0, 0);
					else
                        GameEngine.hudSprite
                                .drawSubFrame(GameEngine.graphics,
                                        48, PAUSE_BUTTON_X + 15,
                                        15, 0, 0, 0);
                    // Clearing the code means a highlight lasts a single frame unless the press is
                    // seen again.
                    if (GameEngine.lastButtonCode != -1)
                        GameEngine.lastButtonCode = -1;
				}
			} else if (genID == 8
					&& (!isBusy() || !gameRunning)
					&& (genID != 21 || dialogType != 2)
					&& !GameEngine.gameFinished) {
				if (!introShown) {
					addOverlay(PAUSE_BUTTON_X, 0, 80, 50, 808);
					lastState = genID;
					introShown = true;
				}
				if ((hasDialog || dragged) && GameEngine.selectedIcon != null
						&& GameEngine.selectedIcon.kind == 808)
                    GameEngine.hudSprite.drawSubFrame(GameEngine.graphics, 49,
                            PAUSE_BUTTON_X + 15, 15,
                            0, 0, 0);
				else
                    GameEngine.hudSprite.drawSubFrame(GameEngine.graphics, 48,
                            PAUSE_BUTTON_X + 15, 15,
                            0, 0, 0);
			}
		}
		// The timer value is drawn unless hudMode is 2.
		if (hudMode != 2) {
            GameEngine.graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			GameEngine.titleFont.drawString(GameEngine.graphics,
                    String.valueOf(liveTimer[3]),
                    85, animOffset + 25, 20);
		}
		if (GameEngine.levelTypes[GameEngine.levelIndex] == 4)
			if (GameEngine.dialogSprite == null) {
				if (!altMode)
                    GameEngine.backSprite.posY = SCREEN_HEIGHT - 61 - 195;
				else
                    GameEngine.backSprite.posY = BACK_Y;
                GameEngine.backSprite.drawAt(0, 0);
                GameEngine.backSprite.updateFrameTimer();
			}
	}

	private static void createDialogSprite() {
        GameEngine.progressBarSprite = new Creature();
        GameEngine.progressBarSprite.sprite = getCachedFont(26);
	}

	private static void updateDialogSprite() {
        // The position is in world coordinates, so adding the camera offset keeps the sprite at
        // screen centre.
        GameEngine.progressBarSprite.posX = SCREEN_WIDTH / 2 + GameEngine.cameraX;
        GameEngine.progressBarSprite.posY = SCREEN_HEIGHT / 2 + GameEngine.cameraY;
        GameEngine.progressBarSprite.update();
        // Animation states chain on completion. States 0-2 go to progressStage + 6 and advance the
        // stage. States 6-8 go to progressStage + 3, and states 3-5 then leave to screen 8. For
        // example, state 0 at stage 0 leads to 6, then 4, then screen 8.
        switch (GameEngine.progressBarSprite.state) {
		case 0:
		case 1:
		case 2:
			if (GameEngine.progressBarSprite.resetFrameIfDone()) {
                GameEngine.progressBarSprite.setState(GameEngine.progressStage + 6);
                GameEngine.progressStage++;
			}
			break;

		case 3:
		case 4:
		case 5:
			if (GameEngine.progressBarSprite.resetFrameIfDone())
				setScreen(8);
			break;

		case 6:
		case 7:
		case 8:
			if (GameEngine.progressBarSprite.resetFrameIfDone())
				if (GameEngine.progressStage == 3) {
					// Raise the maximum health and let the bar fill up to it
					GameEngine.maxHealth += 12;
                    GameEngine.drainPending = GameEngine.maxHealth
                            - player.health;
                    GameEngine.progressStage = 88;
				} else if (GameEngine.progressStage == 88) {
					GameEngine.graphics.setColor(16305415);
                    GameEngine.graphics.fillRoundRect(
                            GameEngine.progressBarSprite.bounds[0] - GameEngine.cameraX,
                            GameEngine.progressBarSprite.bounds[1] - GameEngine.cameraY,
                            (GameEngine.maxHealth - GameEngine.drainPending)
                                    * 141 / 100 + 46, 23);
					GameEngine.graphics.setColor(15963916);
                    GameEngine.graphics.fillRoundRect(
                            GameEngine.progressBarSprite.bounds[0] - 1 - GameEngine.cameraX,
                            GameEngine.progressBarSprite.bounds[1] - GameEngine.cameraY,
                            (GameEngine.maxHealth - GameEngine.drainPending)
                                    * 141 / 100 + 45, 23);
                    GameEngine.graphics.fillRoundRect(
                            GameEngine.progressBarSprite.bounds[0] + 1 - GameEngine.cameraX,
                            GameEngine.progressBarSprite.bounds[1] - GameEngine.cameraY,
                            (GameEngine.maxHealth - GameEngine.drainPending)
                                    * 141 / 100 + 47, 23);
					if (GameEngine.drainPending <= 0) {
						player.health = GameEngine.maxHealth;
                        GameEngine.progressStage = 0;
					}
				} else {
                    GameEngine.progressBarSprite.setState(GameEngine.progressStage + 3);
				}
			break;

		default:
			break;
		}
	}

	private static void paintProgressBar() {
		// Drawn only for type 4 levels while no dialog sprite exists.
		if (GameEngine.levelTypes[GameEngine.levelIndex] != 4
				|| GameEngine.dialogSprite != null) {
		} else {
			// altMode forces the bar to 100, which fills the 101-wide outline. Otherwise it starts
			// at 50.
			if (altMode)
                GameEngine.bonusBarWidth = 100;
            if (GameEngine.bonusTile == null) {
                GameEngine.bonusTile = new Creature();
                GameEngine.bonusTile.sprite = GameEngine.hudSprite;
                GameEngine.bonusTile.setState(0);
                GameEngine.bonusTile.posX = 32;
                GameEngine.bonusTile.posY = 75;
                GameEngine.bonusBarWidth = 50;
			}
            if (GameEngine.bonusPopup == null) {
                GameEngine.bonusPopup = new Creature();
                GameEngine.bonusPopup.sprite = getCachedFont(17);
                GameEngine.bonusPopup.setState(3);
			}
            GameEngine.graphics.setClip(0, 0, SCREEN_WIDTH,
                    SCREEN_HEIGHT);
            GameEngine.bonusTile.drawAt(0, 0);
            GameEngine.bonusTile.updateFrameTimer();
            GameEngine.graphics.setColor(16711680);
            GameEngine.graphics.fillRect(35, 71, GameEngine.bonusBarWidth, 3);
            GameEngine.graphics.setColor(16777215);
            GameEngine.graphics.drawRect(34, 70, 101, 4);
            GameEngine.bonusPopup.drawAt(0, 0);
            GameEngine.bonusPopup.updateFrameTimer();
            GameEngine.popupTimer++;
            // After six frames the popup is moved off screen
            if (GameEngine.popupTimer >= 6)
                GameEngine.bonusPopup.posY = SCREEN_WIDTH * 2;
		}
	}

	private static void placeholderInit() {

	}

}
