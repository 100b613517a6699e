package com.solsatra.android.GAND.GloftPOPZ_ML;
import java.util.Vector;

class GameEngine extends GameBase implements Updatable, Drawable2, Drawable, Runnable {
    static Sprite primarySprite;
    private static Command graphics;
    public static int gameState;
    public static int lastGameState;
    public static int blinkCounter;
    public static long lastTickTime;
    public static long previousTickTime;
    public static boolean musicPaused;
    public static int bonusCount;
    public static int selectedIndex;
    public static boolean gameRunning;
    public static int cameraIdle;
    public static int letterboxTarget;
    public static int letterboxHeight;
    public static Creature player;
    public static Creature cursorActor;
    public static int sortedCount;
    static int keyPressedMask;
    static int heldFlags;
    static int activeFlags;
    static int blockedFlags;
    public static int accountState;
    public static int lastCommandCode;
    public static String hintText;
    public static String bottomLabel;
    static int lastMappedKey;
    static int touchX;
    static int touchY;
    static int pointerX;
    static int pointerY;
    static boolean hasDialog;
    static boolean pressedFlag;
    static boolean demoEnabled;
    public static int lastActionCode;
    static boolean collisionFound;
    static Sprite secondarySprite = null;
    static Sprite tertiarySprite = null;
    static Sprite quaternarySprite = null;
    static int lives = 2;
    public static int tickCount = 0;
    public static int[] timers = new int[5];
    public static Creature[] enemySlots = new Creature[GameEngine.maxEnemySlots];
    static int lastKeyCode = -1;
    public static int lastWarpTarget = -1;
    public static int lastSlot = -1;
    public static int lastState = -1;
    public static boolean introShown = false;
    public static boolean actionPending = false;
    public static volatile boolean altMode = false;
    static Vector buttons = new Vector<>(10);
    static Vector commandQueue = new Vector<>(2);
    static ClickArea cachedElement = null;
    static ClickArea activeButton = null;
    static ClickArea activeOverlayButton = null;
    static ClickArea pendingMenuKey = null;
    static int lastButtonCode = -1;
    static int heldButtonCode = -1;
    static boolean dragged = false;
    static ClickArea focusedButton = null;
    public static boolean loadPending = false;
    public static boolean labelsShown = false;

    // Moves the letterbox bars toward their target height in steps of at most 20 pixels, then draws them.
    private static void drawLetterbox(int arg) {
        if (GameEngine.letterboxTarget != GameEngine.letterboxHeight) {
            // With height 50 and target 0, the height goes 30, then 10, then snaps to 0 because
            // the gap is under 20.
            int delta = GameEngine.letterboxTarget - GameEngine.letterboxHeight;
            if (delta > -20 && delta < 20) {
                GameEngine.letterboxHeight = GameEngine.letterboxTarget;
            } else {
                GameEngine.letterboxHeight = (delta > 0 ? 20 : -20) + GameEngine.letterboxHeight;
            }
        }
        // The clip is reset first so a clip left by earlier drawing cannot cut the bars.
        GameEngine.graphics.setClip(0, 0, Drawable.width, Drawable.height);
        if (GameEngine.letterboxHeight > 0) {
            GameEngine.graphics.setColor(0);
            GameEngine.graphics.fillRect(0, 0, Drawable.fullWidth, GameEngine.letterboxHeight);
            GameEngine.graphics.fillRect(0, Drawable.fullHeight - GameEngine.letterboxHeight, Drawable.fullWidth, GameEngine.letterboxHeight);
        }
    }

    @Override
    protected void onKeyPressed(int keyCode) {
        GameEngine.lastKeyCode = keyCode;
        // Key 7 and the digit codes 48 to 57 are recorded in lastKeyCode but never set any flags.
        if (keyCode != 7 && (keyCode < 48 || keyCode > 57)) {
            GameEngine.keyPressedMask |= GameEngine.flagForCode(keyCode);
            // In state 8, while the player is in state 177 or bonusCount is at least 1, a press is
            // not added to the active or held flags; clearFlags runs instead with the complement
            // of 131072.
            if ((GameEngine.gameState != 8 || GameEngine.player == null || GameEngine.player.state != 177) && (GameEngine.gameState != 8 || GameEngine.bonusCount < 1)) {
                GameEngine.activeFlags |= GameEngine.keyPressedMask;
                GameEngine.heldFlags |= GameEngine.keyPressedMask;
            } else {
                GameEngine.clearFlags(-131073);
            }
        }
    }

    @Override
    protected void onKeyReleased(int keyCode) {
        // The last action's mask is blocked along with the released key, so a touch-mapped action
        // ends with it.
        GameEngine.blockedFlags |= GameEngine.keyToButtonMask(GameEngine.lastActionCode);
        GameEngine.blockedFlags |= GameEngine.flagForCode(keyCode);
        GameEngine.heldFlags &= ~GameEngine.blockedFlags;
    }

    @Override
    protected void onPause() {
        GameEngine.stopSound();
        // The guard makes a second pause without a resume do only the first stopSound.
        if (!GameEngine.musicPaused) {
            GameEngine.musicPaused = true;
            GameEngine.lastSlot = -1;
            // lastSlot ends up holding lastWarpTarget; onResume queues a jump when it is 0.
            int savedWarpTarget = GameEngine.lastWarpTarget;
            GameEngine.stopSound();
            GameEngine.lastSlot = savedWarpTarget;
            // A touch button still held is released so its action does not stay on through the
            // pause.
            if (GameEngine.heldButtonCode != -1) {
                this.onKeyReleased(GameEngine.heldButtonCode);
                GameEngine.heldButtonCode = -1;
                GameEngine.resetInput();
            }

            GameEngine.activeButton = null;
        }
    }

    @Override
    protected void onResume() {
        if (GameEngine.musicPaused) {
            if (GameEngine.gameState != 9) {
            }

            if (GameEngine.gameState != 1 && GameEngine.gameState != 9 && GameEngine.gameState != 15 && GameEngine.gameState != 26) {
                GameEngine.blinkCounter = 0;
            }

            if (GameEngine.gameState == 8 && (!GameEngine.isInGame() || !GameEngine.gameRunning) && GameEngine.lives == 0 && GameEngine.cameraIdle != 1 && GameEngine.bonusCount < 1) {
                GameEngine.selectedIndex = 0;
                // lastSlot is saved around setScreen so the check below sees the value from before
                // the screen change.
                int savedSlot = GameEngine.lastSlot;
                GameEngine.setScreen(14);
                GameEngine.lastSlot = savedSlot;
            }
            else if (GameEngine.isInGame() && GameEngine.gameRunning) {
                GameEngine.confirmSelection();
            }

            // Restarting the tick clock here keeps run() from seeing the whole pause as one long
            // frame.
            GameEngine.lastTickTime = System.currentTimeMillis();
            GameEngine.musicPaused = false;
            // The jump is queued once; resetting lastSlot to -1 keeps a later resume from queuing
            // it again.
            if (GameEngine.lastSlot == 0) {
                GameEngine.queueJump(0, 1);
                GameEngine.lastSlot = -1;
            }

            GameEngine.resetInput();
        }
    }

    public boolean checkSpriteCollision() {
        try {
            GameEngine.collisionFound = false;
            // Only the first sortedCount entries of enemySlots are scanned, and the first match
            // ends the scan.
            for (int i = 0; i < GameEngine.sortedCount; ++i) {
                if ((GameEngine.enemySlots[i].kind == 27) || (GameEngine.enemySlots[i].kind == 53) || (GameEngine.enemySlots[i].kind == 34) || (GameEngine.enemySlots[i].kind == 61) || (GameEngine.enemySlots[i].kind == 72)) {
                    if (GameEngine.enemySlots[i].distance > GameEngine.enemySlots[i].attackRange2) {
                        continue;
                    }

                    // A hit needs the player to face the enemy: it is skipped when the player is
                    // left of it while facing left, or right of it while facing right. Equal posX
                    // always passes this test.
                    if (GameEngine.player.posX < GameEngine.enemySlots[i].posX && GameEngine.player.facingLeft || (GameEngine.player.posX > GameEngine.enemySlots[i].posX) && !GameEngine.player.facingLeft || !Actor.containsPoint(GameEngine.touchX + Actor.lastDragX, GameEngine.touchY + Actor.lastDragY, GameEngine.enemySlots[i].bounds)) {
                        continue;
                    }

                    GameEngine.keyPressedMask |= GameEngine.keyToButtonMask(5);
                    if (GameEngine.isInGame() && GameEngine.keyPressedMask != 131072 && GameEngine.gameState == 8) {
                        GameEngine.resetInput();
                    }

                    GameEngine.lastActionCode = 5;
                    GameEngine.activeFlags |= GameEngine.keyPressedMask;
                    GameEngine.heldFlags |= GameEngine.keyPressedMask;
                    GameEngine.collisionFound = true;
                    return true;
                }

                if (GameEngine.enemySlots[i].kind == 38) {
                    if (Math.abs(GameEngine.enemySlots[i].posX - GameEngine.player.posX) >= 80 || !Actor.containsPoint(GameEngine.touchX + Actor.lastDragX, GameEngine.touchY + Actor.lastDragY, GameEngine.enemySlots[i].bounds)) {
                        continue;
                    }

                    GameEngine.collisionFound = true;
                    // A touched kind 38 sets collisionFound but returns false, so the caller still
                    // goes on to press the touched button's own mapping.
                    return false;
                }

                if (GameEngine.enemySlots[i].kind != 51 && GameEngine.enemySlots[i].kind != 33) {
                    continue;
                }

                // Kinds 51 and 33 are measured against cursorActor while Actor.attacking3 is set,
                // otherwise against the player.
                Actor target = Actor.attacking3 ? GameEngine.cursorActor : GameEngine.player;
                int enemyX = GameEngine.enemySlots[i].posX;
                if (GameEngine.enemySlots[i].kind == 33) {
                    if (GameEngine.enemySlots[i].state == 2) {
                        continue;
                    }

                    // Kind 33 is measured 11 pixels right of its posX, so with posX 100 the
                    // 42-pixel test uses 111.
                    enemyX += 11;
                }
                else if (GameEngine.enemySlots[i].state == 2) {
                    continue;
                }

                if ((Math.abs(enemyX - target.posX) >= 42) || !Actor.containsPoint(GameEngine.touchX + Actor.lastDragX, GameEngine.touchY + Actor.lastDragY, GameEngine.enemySlots[i].bounds)) {
                    continue;
                }

                GameEngine.keyPressedMask |= GameEngine.keyToButtonMask(5);
                if (GameEngine.isInGame() && GameEngine.keyPressedMask != 131072 && GameEngine.gameState == 8) {
                    GameEngine.resetInput();
                }

                GameEngine.lastActionCode = 5;
                GameEngine.activeFlags |= GameEngine.keyPressedMask;
                GameEngine.heldFlags |= GameEngine.keyPressedMask;
                GameEngine.collisionFound = true;
                return true;
            }
        }
        catch(Exception ignored) {
        }

        return GameEngine.collisionFound;
    }

    @Override
    public void render(Command graphics) {
        // Runs once per state change: the event queue is emptied and introShown is cleared for the
        // new state.
        if (GameEngine.lastState != GameEngine.gameState) {
            GameEngine.clearEventQueue();
            GameEngine.lastState = GameEngine.gameState;
            GameEngine.introShown = false;
        }

        // Both soft keys are taken before any state is drawn, so each screen sees this frame's
        // values.
        GameEngine.accountState = GameEngine.takeLeftKey();
        GameEngine.lastCommandCode = GameEngine.takeRightKey();
        try {
            // The graphics object is only kept for this frame and is set back to null below.
            GameEngine.graphics = graphics;
            Actor.gameCanvas = graphics;
            ++GameEngine.blinkCounter;
            ++GameEngine.tickCount;
            switch(GameEngine.gameState) {
                case 0: {
                    GameEngine.loadGameData();
                    break;
                }
                case 1: {
                    this.updateLogo();
                    break;
                }
                case 2: {
                    GameEngine.drawChapterSelect();
                    break;
                }
                case 4: {
                    GameEngine.drawOptionsScreen();
                    break;
                }
                case 5: {
                    GameEngine.drawTextScreen();
                    break;
                }
                case 6: 
                case 20: {
                    GameEngine.renderScreen();
                    break;
                }
                case 7: {
                    GameEngine.handleSystemInput();
                    break;
                }
                case 8: {
                    // While lives is positive, input is reset before updateFrame and lives drops
                    // by one per frame, so from its initial 2 the first two frames of state 8
                    // ignore input.
                    if(GameEngine.lives > 0) {
                        GameEngine.resetInput();
                    }

                    GameEngine.updateFrame();
                    if(GameEngine.lives > 0) {
                        --GameEngine.lives;
                    }

                    break;
                }
                case 9: {
                    GameEngine.enterGame();
                    break;
                }
                case 10: {
                    GameEngine.placeholderUpdate();
                    break;
                }
                case 12: 
                case 13: {
                    GameEngine.drawPauseScreen();
                    break;
                }
                case 14: {
                    GameEngine.drawGameScreen();
                    break;
                }
                case 15: {
                    GameEngine.drawResultScreen();
                    break;
                }
                case 17: {
                    GameEngine.renderFrame();
                    GameEngine.updateDialogSprite();
                    break;
                }
                case 18: {
                    GameEngine.drawTitle();
                    break;
                }
                case 21: {
                    GameEngine.paintCurrentState();
                    break;
                }
                case 23: {
                    GameEngine.drawTitleScreen();
                    break;
                }
                case 24: {
                    GameEngine.renderScreen();
                    break;
                }
                case 26: {
                    GameEngine.drawIntro();
                    break;
                }
                case 27: {
                    GameEngine.drawLoadingScreen();
                    break;
                }
                case 28: {
                    this.drawMainMenu();
                    break;
                }
                case 30: {
                    GameEngine.drawEmptyScreen();
                    break;
                }
            }

            GameEngine.labelsShown = false;
            if(GameEngine.actionPending) {
                GameEngine.processPendingAction();
            }

            // Hint and bottom labels are dropped once per state change, and only while no game is
            // running.
            if(GameEngine.lastGameState != GameEngine.gameState && ((GameEngine.hintText != null) || (GameEngine.bottomLabel != null)) && (!GameEngine.isInGame() || !GameEngine.gameRunning)) {
                GameEngine.lastGameState = GameEngine.gameState;
                GameEngine.bottomLabel = null;
                GameEngine.hintText = null;
            }

            // An exception before this point skips advanceInputFrame and the start of the next
            // GameLoopThread.
            GameEngine.graphics = null;
            GameEngine.advanceInputFrame();
            new GameLoopThread(this).start();
        }
        catch(Exception _e) {
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(10);
        // State 11 shuts down and does not post this again, which ends the loop.
        if(GameEngine.gameState == 11) {
            GameActivity.instance.shutdown(true);
        }
        else {
            if(!GameEngine.musicPaused) {
                GameEngine.previousTickTime = GameEngine.lastTickTime;
                GameEngine.lastTickTime = System.currentTimeMillis();
                // Only forward steps under 3000 ms are added, so a pause, a stall or a clock
                // change adds nothing. Ticks at 1000 and 1040 add 40 to timers[2].
                if(GameEngine.gameState == 8 && !GameEngine.isInGame() && (GameEngine.lastTickTime > GameEngine.previousTickTime) && ((GameEngine.lastTickTime - GameEngine.previousTickTime) < 3000)) {
                    GameEngine.timers[2] += (int)(GameEngine.lastTickTime - GameEngine.previousTickTime);
                }

                drawCacheRegion(0, 0, Drawable.width, Drawable.height);

                try {
                    Thread.sleep(5);
                }
                catch(Exception _e) {
                }
            }

            // Posting happens even while paused, so the loop keeps running without drawing until
            // resume.
            GameActivity.sessionManager.post(this);
        }
    }

    @Override
    protected void onPointerPressed(int px, int py) {
        DeviceInfo.onTouchDown(px, py);
        GameEngine.demoEnabled = false;
        GameEngine.hasDialog = true;
        GameEngine.touchX = px;
        GameEngine.touchY = py;

        int index;
        // Areas are scanned from last to first, so the one added latest wins where areas overlap.
        for(index = GameEngine.commandQueue.size() - 1; index >= 0; --index) {
            ClickArea k1 = (ClickArea)GameEngine.commandQueue.elementAt(index);
            // Overlay areas 99 and 100 only respond while their text is non-empty, and 808 only in
            // state 8. A press only remembers the area; the release acts on it.
            if(k1.contains(px, py) && ((k1.kind == 99 && GameEngine.hintText != null && (!GameEngine.hintText.equals("")) || k1.kind == 100 && GameEngine.bottomLabel != null && (!GameEngine.bottomLabel.equals(""))) || GameEngine.gameState == 8 && k1.kind == 808)) {
                GameEngine.pendingMenuKey = k1;
                return;
            }
        }

        if(!GameEngine.altMode) {
            for(index = GameEngine.buttons.size() - 1; index >= 0; --index) {
                ClickArea k1 = (ClickArea)GameEngine.buttons.elementAt(index);
                if(k1.contains(px, py)) {
                    GameEngine.cachedElement = k1;
                    GameEngine.activeButton = k1;
                    GameEngine.focusedButton = k1;
                    if(GameEngine.gameState == 8 && (!GameEngine.isInGame() || !GameEngine.gameRunning)) {
                        if(!GameEngine.loadPending) {
                            for(int i = 0; i < GameEngine.actionTable.length; ++i) {
                                // Kind 53 only records lastButtonCode and sends no key press.
                                if(k1.kind == GameEngine.actionTable[i][4] && k1.kind == 53) {
                                    GameEngine.lastButtonCode = k1.kind;
                                    return;
                                }

                                if(k1.kind == GameEngine.actionTable[i][4] && k1.kind != 53) {
                                    GameEngine.lastButtonCode = k1.kind;
                                    // A different held button is released first; pressing the same
                                    // held button again does nothing, which keeps drags over it
                                    // from repeating the press.
                                    if(GameEngine.heldButtonCode != -1 && GameEngine.heldButtonCode != GameEngine.lastButtonCode) {
                                        this.onKeyReleased(GameEngine.heldButtonCode);
                                        GameEngine.heldButtonCode = -1;
                                    }
                                    else if(GameEngine.heldButtonCode != -1 && GameEngine.heldButtonCode == GameEngine.lastButtonCode) {
                                        return;
                                    }

                                    this.onKeyPressed(k1.kind);
                                    // A zero in column 5 releases the button at once instead of keeping it held
                                    if(GameEngine.actionTable[i][5] == 0) {
                                        this.onKeyReleased(k1.kind);
                                        return;
                                    }

                                    GameEngine.heldButtonCode = k1.kind;
                                    return;
                                }
                            }
                        }
                    }

                    return;
                }
            }

            return;
        }

        // In alternate mode, drags are ignored except in states 2, 3, 14 and 28.
        if(!((GameEngine.gameState == 2 || GameEngine.gameState == 14 || GameEngine.gameState == 3 || GameEngine.gameState == 28 ? true : false)) && GameEngine.dragged) {
            return;
        }

        for(index = GameEngine.buttons.size() - 1; index >= 0; --index) {
            ClickArea k1 = (ClickArea)GameEngine.buttons.elementAt(index);
            if(k1.contains(px, py)) {
                GameEngine.cachedElement = k1;
                GameEngine.activeButton = k1;
                GameEngine.focusedButton = k1;
                if(!(GameEngine.gameState == 8 && k1.kind == 808)) {
                    if(!(GameEngine.gameState == 8 || GameEngine.gameState == 16)) {
                        return;
                    }

                    if(GameEngine.loadPending) {
                        return;
                    }

                    // A touch on a nearby enemy becomes action 5 and replaces the button's own
                    // mapping.
                    if(this.checkSpriteCollision()) {
                        return;
                    }

                    int buttonMask = GameEngine.keyToButtonMask(k1.kind);
                    GameEngine.keyPressedMask |= buttonMask;
                    GameEngine.lastMappedKey = buttonMask;
                    GameEngine.lastActionCode = k1.kind;
                    GameEngine.activeFlags |= GameEngine.keyPressedMask;
                    GameEngine.heldFlags |= GameEngine.keyPressedMask;
                    return;
                }

                return;
            }
        }
    }

    @Override
    protected void onPointerDragged(int px, int py) {
        DeviceInfo.onTouchMove(px, py);
        GameEngine.dragged = true;
        // A drag cancels the current buttons, then redoes the press at the new point so a control
        // under the finger is picked again.
        GameEngine.activeButton = null;
        GameEngine.pendingMenuKey = null;
        this.onPointerPressed(px, py);
    }

    @Override
    protected void onPointerReleased(int px, int py) {
        // The held touch button is released before the touch-up is recorded.
        if(GameEngine.heldButtonCode != -1) {
            this.onKeyReleased(GameEngine.heldButtonCode);
            GameEngine.heldButtonCode = -1;
        }

        DeviceInfo.onTouchUp(px, py);
        GameEngine.pressedFlag = true;
        GameEngine.dragged = false;
        GameEngine.hasDialog = false;
        // Every active flag is cleared on release, not only the ones this touch set.
        GameEngine.activeFlags = 0;
        GameEngine.blockedFlags |= GameEngine.keyToButtonMask(GameEngine.lastActionCode);
        GameEngine.heldFlags &= ~GameEngine.blockedFlags;
        GameEngine.demoEnabled = true;
        GameEngine.pointerX = px;
        GameEngine.pointerY = py;

        int index;
        for(index = GameEngine.commandQueue.size() - 1; index >= 0; --index) {
            ClickArea k1 = (ClickArea)GameEngine.commandQueue.elementAt(index);
            // Only the first area under the release point acts, whatever was under the press.
            if(!k1.contains(px, py)) {
                continue;
            }

            if(GameEngine.gameState == 8 && k1.kind == 808) {
                GameEngine.addFlags(1048576);
            }
            else if(k1.kind == 99 && GameEngine.hintText != null && (!GameEngine.hintText.equals("")) || k1.kind == 100 && GameEngine.bottomLabel != null && (!GameEngine.bottomLabel.equals(""))) {
                GameEngine.activeOverlayButton = k1;
                GameEngine.focusedButton = k1;
            }

            break;
        }


        for(index = GameEngine.buttons.size() - 1; index >= 0; --index) {
            ClickArea k1 = (ClickArea)GameEngine.buttons.elementAt(index);
            if(k1.contains(px, py)) {
                GameEngine.cachedElement = k1;
                GameEngine.focusedButton = k1;
                // In state 21 buttons act on release rather than on press.
                if(GameEngine.gameState == 21) {
                    int buttonMask = GameEngine.keyToButtonMask(k1.kind);
                    GameEngine.keyPressedMask |= buttonMask;
                    GameEngine.lastMappedKey = buttonMask;
                    GameEngine.lastActionCode = k1.kind;
                    GameEngine.activeFlags |= GameEngine.keyPressedMask;
                    GameEngine.heldFlags |= GameEngine.keyPressedMask;
                }

                break;
            }
        }

        GameEngine.activeButton = null;
        GameEngine.pendingMenuKey = null;
    }
}
