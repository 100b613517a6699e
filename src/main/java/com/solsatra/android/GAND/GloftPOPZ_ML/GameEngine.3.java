package com.solsatra.android.GAND.GloftPOPZ_ML;

class GameEngine extends GameBase implements Updatable, Drawable2, Drawable, Runnable {
    static Sprite titleFont;
    static Sprite textFont;
    public static Sprite[] cachedFonts;
    private static GameImage backgroundImage;
    private static Command graphics;
    public static int gameState;
    public static int prevScreen;
    public static int blinkCounter;
    public static int cameraX2;
    public static int cameraY;
    public static int selectedIndex;
    private static boolean dialogOpen;
    public static boolean dirtyFlag;
    public static int ammo;
    public static int enemyCount;
    public static Creature player;
    public static Creature cursorActor;
    public static int objectCount;
    public static int sortedCount;
    public static byte[][][] scriptData;
    public static short[] keyTable;
    public static short[] buttonStates;
    public static int[][] layerWidths;
    static String language;
    public static boolean pausedFlag;
    public static int pausedCount;
    public static int shakeColor;
    public static int accountState;
    static boolean hasDialog;
    static boolean demoEnabled;
    static Sprite buttonSprites = null;
    static Sprite buttonSheet = null;
    static Sprite cursorSprite = null;
    static Sprite frameSprite = null;
    static Sprite achievementSprite = null;
    private static int loadSlot = 0;
    private static int difficulty = 0;
    static final int textWidth = LayoutWidth - 10;
    static int lastMenuAction = 0;
    private static int buttonY = (LayoutHeight >> 1) + 6;
    private static int buttonSpacing = 150;
    private static int chapterIndex = 0;
    private static int[][] chapterLevels = {{1, 3, 34, 28, 5, 4, 6, 7}, {12, 13, 4, 6, 0}, {10}, {2, 1, 3, 34, 28, 5, 4, 6, 7}, {29, 30, 31}, {24, 87, 80, 92, 94}, {24, 87, 94}, {46, 47}, {35, 36}};
    static int gameMode = 0;
    public static Creature[] objects = new Creature[GameEngine.objectCapacity];
    public static Creature[] enemySlots = new Creature[GameEngine.objectCapacity];
    public static Creature[] bullets = new Creature[GameEngine.bulletCapacity];
    static int keyBase = 0;
    static int keyBase1 = 1;
    static int itemSet = 2;
    static int keyBase3 = 3;
    static int firstLayer = 4;
    static int keyBase5 = 5;
    static int keyBase6 = 6;
    static int keyBase7 = 7;
    static int keyBase8 = 8;
    static int keyBase9 = 9;
    static int keyBase10 = 10;
    static int keyBase11 = 11;
    static int keyBase12 = 12;
    static int keyBase13 = 13;
    static int keyBase14 = 14;
    static byte[] saveData = new byte[512];
    public static boolean musicOn = true;
    public static boolean menuReady = true;
    static int lineHeight = 18;
    public static int lastState = -1;
    public static boolean introShown = false;
    public static volatile boolean altMode = false;
    static ClickArea activeButton = null;
    static boolean dragged = false;

    public static void loadScripts(byte[] data) {
        if (data == null) {
            return;
        }
        // The first byte is the group count. Each group then has a 2-byte little-endian key, a
        // 1-byte script count and 2 more bytes that are skipped.
        short groupCount = (short) data[0];
        scriptData = new byte[groupCount][][];
        keyTable = new short[groupCount];
        layerWidths = new int[groupCount][];
        // Reading starts at byte 1, just past the group count.
        int i = 0 + 1;
        int i2 = 0;
        while (i2 < groupCount) {
            // Little-endian: the low byte comes first, so bytes 0x34, 0x12 give 0x1234.
            keyTable[i2] = (short) ((data[i] & 255) + ((data[i + 1] & 255) << 8));
            i += 2;
            byte scriptCount = data[i];
            scriptData[i2] = new byte[scriptCount][];
            layerWidths[i2] = new int[scriptCount];
            // Steps over the script count byte and the two unused bytes that follow it.
            i = (i + 1) + 2;
            int j = 0;
            while (j < scriptCount) {
                int scriptStart = i;
                byte actionId = data[i];
                // skip the action id and the byte after it
                i += 2;
                int i3;
                // Action ids 2 and 3 carry 2 extra header bytes before the frame count. Every
                // other id carries none.
                switch (actionId) {
                    case 2:
                        i3 = i;
                        i3++;
                        i = i3 + 1;
                        break;
                    case 3:
                        i3 = i;
                        i3++;
                        i = i3 + 1;
                        break;
                }
                // The frame count is a 16-bit little-endian value, read the same way as the group
                // key.
                short frameCount = (short) ((data[i] & 255) + ((data[i + 1] & 255) << 8));
                i += 2;
                // i3 marks where frame data starts. i3 - scriptStart is the header length that
                // gets stored per script.
                i3 = i;
                int cursor = i;
                // Each frame is 2 skipped bytes, then an element count byte, then that many opcode
                // entries.
                for (int level = 0; level < frameCount; level++) {
                    cursor += 2;
                    byte elementCount = data[cursor];
                    cursor++;
                    for (int elem = 0; elem < elementCount; elem++) {
                        byte opCode = data[cursor];
                        cursor++;
                        // Opcodes of 100 and above get their operand length from getItemLimit.
                        // Lower opcodes use the fixed sizes below, and any opcode not listed has
                        // no operand bytes.
                        if (opCode >= 100) {
                            cursor += getItemLimit(opCode);
                        } else {
                            switch (opCode) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    cursor += 2;
                                    cursor += 2;
                                    break;
                                case 22:
                                    cursor += 2;
                                    break;
                                case 23:
                                case 24:
                                case 43:
                                case 44:
                                    cursor += 4;
                                    break;
                                case 25:
                                    cursor += 2;
                                    break;
                                case 32:
                                case 42:
                                    cursor++;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Operand bytes are 34 -> 4, 35 -> 6 and 36 -> 8.
                                    cursor += ((((opCode - 34) % 3) + 1) << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // Operand bytes are 37 -> 2, 38 -> 4 and 39 -> 6, because
                                    // (opCode - 34) % 3 wraps back to 0 at 37.
                                    cursor += ((((opCode - 34) % 3) + 1) << 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // bufferSize covers the whole script from its action id to the end of its last
                // frame.
                int bufferSize = cursor - scriptStart;
                scriptData[i2][j] = new byte[(bufferSize + 2)];
                // The copy gets 2 spare bytes, which hold this header length as a little-endian
                // trailer. This lets later readers find where the frame data starts.
                layerWidths[i2][j] = i3 - scriptStart;
                System.arraycopy(data, scriptStart, scriptData[i2][j], 0, bufferSize);
                scriptData[i2][j][bufferSize] = (byte) (layerWidths[i2][j] & 255);
                scriptData[i2][j][bufferSize + 1] = (byte) ((layerWidths[i2][j] >> 8) & 255);
                j++;
                i = cursor;
            }
            i2++;
        }
        // There is one button state per script group. It is allocated only after every group has
        // been parsed.
        buttonStates = new short[groupCount];
        buildCaches();
    }

    private static void drawTitleScreen() {
        graphics.setClipRect(0, 0, LayoutWidth, LayoutHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, LayoutWidth, LayoutHeight);
        titleFont.drawString(graphics, lookupString(keyBase, 21), LayoutWidth / 2, LayoutHeight / 2, 3);
        showDialog(lookupString(keyBase, 16), lookupString(keyBase, 15));
        // 131072 continues with music off. 262144 turns music on and starts track 0. Both lead to
        // screen 18.
        if (hasEnabledFlag(131072)) {
            musicOn = false;
            menuReady = false;
            setScreen(18);
        } else if (hasEnabledFlag(262144)) {
            musicOn = true;
            menuReady = true;
            setScreen(18);
            playTrack(0, 1);
        }
    }

    private static void drawEmptyScreen() {
    }

    private static void drawPauseScreen() {
        graphics.setColor(0);//Draw pause menu background
        graphics.fillRect(0, 0, LayoutWidth, LayoutHeight);
        //Draw title centered
        titleFont.setPalette(1);
        titleFont.drawString(graphics, lookupString(keyBase, 45), LayoutWidth / 2, LayoutHeight / 4, 3);
        titleFont.setPalette(0);
        titleFont.drawMultiline(graphics, lookupString(keyBase, 27), LayoutWidth / 2, LayoutHeight / 2, 3);
        showDialog(lookupString(keyBase, 16), lookupString(keyBase, 15));
        if (hasEnabledFlag(131072)) {
            resumeGame();
            setScreen(2);
        } else if (hasEnabledFlag(262144)) {
            // Game mode 1 restarts with startGame(false). Every other mode passes true.
            if (gameMode == 1) {
                startGame(false);
            } else {
                startGame(true);
            }
        }
    }

    private static void drawOptionsScreen() {
        int i;
        // The touch areas are queued only once per visit. introShown stays set until something
        // else clears it, so redraws do not queue duplicates.
        if (!introShown) {
            i = (LayoutHeight / 2) - 67;
            i += 30;
            queueDraw((LayoutWidth / 2) - 180 - 40, 52, 60, 60, 0);
            queueDraw((LayoutWidth / 2) + 180, 52, 60, 60, 1);
            queueDraw((LayoutWidth / 2) - 30, i - 30, 60, 60, 2);
            queueDraw((LayoutWidth / 2) - 30, ((i + 135) + 10) - 30, 60, 60, 3);
            lastState = gameState;
            introShown = true;
        }
        graphics.setClipRect(0, 0, LayoutWidth, LayoutHeight);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawHighlight(graphics, 0, 0, LayoutWidth, LayoutHeight, -1342177280);
        //draw title centered
        titleFont.setPalette(1);
        titleFont.drawString(graphics, lookupString(keyBase, 5), LayoutWidth / 2, 10, 17);
        titleFont.setPalette(0);
        // Difficulties 3 and 4 have their own heading strings. Difficulties 0 to 2 use strings 29
        // to 31.
        if (difficulty == 3) {
            titleFont.drawString(graphics, lookupString(keyBase, 35), LayoutWidth / 2, 82, 3);
        } else if (difficulty == 4) {
            titleFont.drawString(graphics, lookupString(keyBase, 36), LayoutWidth / 2, 82, 3);
        } else {
            titleFont.drawWrapped(graphics, lookupString(keyBase, difficulty + 29), LayoutWidth / 2, 82, 540, 3);
        }
        //Draw the blinking left and right arrows
        buttonSprites.drawSubFrame(graphics, 27, (blinkCounter % 10 < 5) ? 0 : 1, (LayoutWidth / 2) - 180, 80, 0, 0, 0);
        buttonSprites.drawSubFrame(graphics, 28, (blinkCounter % 10 < 5) ? 0 : 1, (LayoutWidth / 2) + 180, 80, 0, 0, 0);
        //Draw high scores for the selected difficulty and page
        if (difficulty == 4) {
            // Difficulty 4 shows a best time, stored as seconds at save offset 215 and printed as
            // m:ss. For example, 125 prints as "2:05".
            short bestTime = readShort(saveData, 215);
            String timeText = bestTime / 60 + ":";
            int seconds = bestTime % 60;
            if (seconds < 10) {
                timeText += "0";
            }
            timeText += seconds;
            titleFont.drawString(graphics, lookupString(keyBase, 73), 3, 150, 20);
            titleFont.drawString(graphics, timeText, LayoutWidth - 3, 150, 24);

            titleFont.drawString(graphics, lookupString(keyBase, 70), 3, 150 + 27, 20);
            titleFont.drawString(graphics, "" + readShort(saveData, 217), LayoutWidth - 3, 150 + 27, 24);

        } else {
            // Each difficulty keeps 9 scores of 2 bytes each, starting at save offset 44. Five
            // rows are visible, and selectedIndex runs 0 to 4, so the last row reaches score 9.
            i = (LayoutHeight / 2) - 67;
            i += 30;
            int i2 = (i + 135) + 10;
            int topScoreOffset = 44;
            for (int i3 = 0; i3 < 5; i3++) {
                titleFont.drawString(graphics, lookupTextId(2, 0) + " " + ((selectedIndex + i3) + 1), 18, (i3 * 27) + i, 20);
                // Example: difficulty 2, selectedIndex 1, row 0 reads offset 44 + 2 + 36 = 82.
                titleFont.drawString(graphics, formatCount(readShort(saveData, topScoreOffset + ((selectedIndex + i3) * 2) + ((difficulty) * 9 * 2))), LayoutWidth - 18, (i3 * 27) + i, 24);
            }
            //Draw up and down arrows if there are more scores to show
            if (selectedIndex > 0) {
                buttonSprites.drawSubFrame(graphics, 25, (blinkCounter % 10 < 5) ? 0 : 1, LayoutWidth / 2, i, 0, 0, 0);
            }
            // The down arrow shows only while scrolling can still move, which stops at
            // selectedIndex 4.
            if (selectedIndex < 4) {
                buttonSprites.drawSubFrame(graphics, 26, (blinkCounter % 10 < 5) ? 0 : 1, LayoutWidth / 2, i2, 0, 0, 0);
            }
        }
        showDialog(lookupString(keyBase, 18), "");
        //Handle keyboard input
        if (hasEnabledFlag(16388)) {
            if (selectedIndex > 0
                    && difficulty < 4) {
                selectedIndex--;
            }
        } else if (hasEnabledFlag(33024)) {
            if (selectedIndex < 4
                    && difficulty < 4) {
                selectedIndex++;
            }
        } else if (hasEnabledFlag(8256)) {
            // Difficulty cycles through 0 to 4 in both directions.
            difficulty++;
            if (difficulty > 4) {
                difficulty = 0;
            }
        } else if (hasEnabledFlag(4112)) {
            difficulty--;
            if (difficulty < 0) {
                difficulty = 4;
            }
        } else if (hasEnabledFlag(131072)) {
            popScreen();
        }
        handleScoreInput();
    }

    private static void drawTextScreen() {
        if (!introShown) {
            queueDraw(130, 210, 110, 100, 0);
            queueDraw(245, 210, 110, 100, 1);
            lastState = gameState;
            introShown = true;
        }
        int count;
        // The first menu action has 13 pages and the other has 8. The page index wraps within that
        // count.
        if (lastMenuAction == 0) {
            count = 13;
        } else {
            count = 8;
        }
        String text;
        // altMode picks a second set of string ids. Pages 2 and up of the second action come from
        // the same ids in both sets.
        if (!altMode) {
            if (lastMenuAction == 0) {
                text = lookupString(keyBase13, selectedIndex + 2);
            } else {
                if (selectedIndex == 0 || selectedIndex == 1) {
                    text = lookupString(keyBase13, selectedIndex + 17);
                } else {
                    text = lookupString(keyBase, selectedIndex + 61);
                }
            }
        } else {
            if (lastMenuAction == 0) {
                text = lookupString(keyBase13, selectedIndex + 34);
            } else {
                if (selectedIndex == 0 || selectedIndex == 1) {
                    text = lookupString(keyBase13, selectedIndex + 48);
                } else {
                    text = lookupString(keyBase, selectedIndex + 61);
                }
            }
        }
        graphics.setClipRect(0, 0, LayoutWidth, LayoutHeight);
        // Coming from screen 14, or with no background loaded, the page is drawn on plain black.
        if (prevScreen == 14 || backgroundImage == null) {
            graphics.setColor(0);//Clear to black
            graphics.fillRect(0, 0, LayoutWidth, LayoutHeight);
        } else {
            graphics.drawImage(backgroundImage, 0, 0, 0);
            drawHighlight(graphics, 0, 0, LayoutWidth, LayoutHeight, -1342177280);
        }
        //TITLE
        titleFont.setPalette(1);//Draw title centered
        titleFont.drawString(graphics, lookupString(keyBase, 6), LayoutWidth / 2, 10, 17);

        int lineCount = textFont.countLines(text, textWidth);
        // The text block is centred vertically, with one extra line counted for the page title.
        // For example, line height 20, 3 lines and height 320 give 160 - 40 = 120.
        int posy = LayoutHeight / 2 - (lineCount + 1) * textFont.lineHeight() / 2;
        // The band is the body height plus 31 px for the title and padding.
        int h = lineCount * textFont.lineHeight() + 31;
        drawHighlight(graphics, 0, posy - 5, LayoutWidth, h, Integer.MIN_VALUE);
        graphics.setColor(3306690);
        // Two-pixel separator lines sit above and below the title row and at the bottom edge of
        // the band. Each is a dark line paired with a light one.
        graphics.fillRect(0, posy - 5 - 2, LayoutWidth, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, posy - 5 - 1, LayoutWidth, 1);
        graphics.setColor(3306690);
        graphics.fillRect(0, posy - 5 + 28, LayoutWidth, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, posy - 5 + 29, LayoutWidth, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, (posy + h) - 10 + 5, LayoutWidth, 1);
        graphics.setColor(3306690);
        graphics.fillRect(0, (posy + h) - 10 + 6, LayoutWidth, 1);
        //Text Page Title
        posy -= 1;
        textFont.setPalette(1);
        // Title and body are both centred on the screen width, and the body starts 32 px below the
        // title.
        textFont.drawMultiline(graphics, lookupString(keyBase, lastMenuAction == 0 ? 46 : 47), LayoutWidth >> 1, posy, 17);
        posy += 32;
        //Text Page Body
        textFont.setPalette(0);
        textFont.drawWrapped(graphics, text, LayoutWidth >> 1, posy, textWidth, 17);

        //Text Page Page text
        textFont.drawMultiline(graphics, "" + (selectedIndex + 1) + "/" + count, LayoutWidth >> 1, footerY - (textFont.lineHeight() >> 1), 17);
        //Text Page Navigation buttons
        buttonSprites.drawSubFrame(graphics, 27, (blinkCounter % 10 < 5) ? 0 : 1, (LayoutWidth / 2) - 35, footerY, 0, 0, 0);
        buttonSprites.drawSubFrame(graphics, 28, (blinkCounter % 10 < 5) ? 0 : 1, (LayoutWidth / 2) + 35, footerY, 0, 0, 0);
        showDialog(lookupString(keyBase, 18), "");
        if (hasEnabledFlag(131072)) {
            popScreen();
        } else if (hasEnabledFlag(4112)) {
            // Page turning wraps around. Going back from page 0 lands on the last page.
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = count - 1;
            }
        } else if (hasEnabledFlag(8256)) {
            selectedIndex++;
            if (selectedIndex >= count) {
                selectedIndex = 0;
            }
        }
        handleDirectionKey();
    }

    private static void drawMainMenu() {
        //Init screen entity positions
        if (!introShown) {
            // These are the touch areas for the left arrow, the right arrow and the wide centre
            // button (index 2).
            queueDraw((LayoutWidth / 2) - buttonSpacing - 70, buttonY - 50, 100, 100, 0);
            queueDraw((LayoutWidth / 2) + buttonSpacing - 20, buttonY - 50, 100, 100, 1);
            queueDraw((LayoutWidth / 2) - buttonSpacing + 30, buttonY - 50, (buttonSpacing * 2) - 50, 100, 2);
            lastState = gameState;
            introShown = true;
        }
        graphics.setClipRect(0, 0, LayoutWidth, LayoutHeight);
        if (backgroundImage == null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, LayoutWidth, LayoutHeight);
        } else {
            graphics.drawImage(backgroundImage, 0, 0, 0);
            drawHighlight(graphics, 0, 0, LayoutWidth, LayoutHeight, -1342177280);
        }
        //Draw title centered
        titleFont.setPalette(1);
        titleFont.drawString(graphics, lookupString(keyBase, 92), LayoutWidth / 2, 10, 17);
        int margin = 30;
        int posy = (LayoutHeight >> 2) + margin;
        int tx = (LayoutHeight >> 2);
        graphics.setColor(3306690);
        graphics.fillRect(0, posy + 23, LayoutWidth, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, posy + 24, LayoutWidth, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, (posy + tx) + 5, LayoutWidth, 1);
        graphics.setColor(3306690);
        graphics.fillRect(0, (posy + tx) + 6, LayoutWidth, 1);
        posy += 42;
        titleFont.setPalette(0);
        //Draw main menu options centered
        titleFont.drawWrapped(graphics, lookupString(keyBase, 93), LayoutWidth >> 1, posy, textWidth, 17);
        //Draw arrows to indicate selection
        buttonSprites.drawSubFrame(graphics, 27, (blinkCounter % 10 < 5) ? 0 : 1, (LayoutWidth / 2) - buttonSpacing, buttonY, 0, 0, 0);
        buttonSprites.drawSubFrame(graphics, 28, (blinkCounter % 10 < 5) ? 0 : 1, (LayoutWidth / 2) + buttonSpacing, buttonY, 0, 0, 0);
        // The centre label is redrawn in the highlight palette while the centre button is pressed
        // or dragged over.
        if ((hasDialog || dragged) && activeButton != null && activeButton.kind == 2) {
            drawSmallBorder((LayoutHeight >> 1) + 6);
            titleFont.setPalette(1);
            titleFont.drawWrapped(graphics, lookupString(keyBase, 93), LayoutWidth >> 1, posy, textWidth, 17);
        }

        drawBadges();
        //Handle key input
        if (hasEnabledFlag(327712)) {
            // Save byte 2 holds the chosen language plus 1, so 0 means no language has been chosen
            // yet. The first choice goes on to screen 26, and later choices return to the previous
            // screen.
            if (readByte(saveData, 2) == 0) {
                writeByte(saveData, 2, loadSlot + 1);
                handleSave(true);
                setScreen(26);
            } else {
                writeByte(saveData, 2, loadSlot + 1);
                handleSave(true);
                popScreen();
            }
        } else if (hasEnabledFlag(4112)) {
            // The language slot wraps through 0 to 6. Resources are reloaded on every step so the
            // preview text changes straight away.
            loadSlot--;
            if (loadSlot < 0) {
                loadSlot = 6;
            }
            initLanguage();
        } else if (hasEnabledFlag(8256)) {
            loadSlot++;
            if (loadSlot >= 7) {
                loadSlot = 0;
            }
            initLanguage();
        }
    }

    public static void initLanguage() {
        // Each language owns 14 consecutive resource ids. For example, slot 2 uses ids 28 to 41,
        // and keyBase13 is 41. With slot 0 these match the field defaults 0 to 13.
        keyBase = (loadSlot) * keyBase14;
        keyBase1 = keyBase + 1;
        itemSet = keyBase1 + 1;
        keyBase3 = itemSet + 1;
        firstLayer = keyBase3 + 1;
        keyBase5 = firstLayer + 1;
        keyBase6 = keyBase5 + 1;
        keyBase7 = keyBase6 + 1;
        keyBase8 = keyBase7 + 1;
        keyBase9 = keyBase8 + 1;
        keyBase10 = keyBase9 + 1;
        keyBase11 = keyBase10 + 1;
        keyBase12 = keyBase11 + 1;
        keyBase13 = keyBase12 + 1;
        // If a load throws, the exception is caught here, and the key fields keep the new slot's
        // ids.
        try {
            loadResource(keyBase3);
            loadResource(keyBase);
            loadResource(keyBase1);
            loadResource(itemSet);
            loadResource(keyBase13);
            language = lookupString(keyBase, 89);
            new StringBuffer().append("-------------------->>>s_strLanguage: ").append(language).toString();
        } catch (Exception e) {
        }
    }

    public static void drawLoadingScreen() {
        graphics.setClipRect(0, 0, LayoutWidth, LayoutHeight);
        graphics.setColor(0);//Clear background
        graphics.fillRect(0, 0, LayoutWidth, LayoutHeight);
        titleFont.drawMultiline(graphics, lookupString(keyBase, 69), LayoutWidth / 2, LayoutHeight / 2, 3);
        showDialog("", lookupString(keyBase, 17));
        // If the message box is ready, it opens on screen 7 for the current language. Otherwise
        // play returns to screen 2.
        if (hasEnabledFlag(327712)) {
            if (MessageBox.isReady()) {
                setScreen(7);
                MessageBox.show(lookupString(keyBase, 26) + "...", loadSlot);
            } else {
                setScreen(2);
            }
        }
    }

    private static void handleSystemInput() {
        int key = 0;
        // Only one key is passed per frame. The checks run in priority order, and no match passes
        // 0.
        if (hasEnabledFlag(16388)) {
            key = 21;
        } else if (hasEnabledFlag(33024)) {
            key = 32;
        } else if (hasEnabledFlag(4112)) {
            key = 23;
        } else if (hasEnabledFlag(8256)) {
            key = 24;
        } else if (hasEnabledFlag(131072)) {
            key = 26;
        } else if (hasEnabledFlag(327712)) {
            key = 25;
        }
        // Once the message box reports it is finished, play returns to screen 2 if it was opened
        // from screen 27, and otherwise to the previous screen.
        if (MessageBox.handleKey(key)) {
            if (prevScreen == 27) {
                setScreen(2);
            } else {
                popScreen();
            }
        } else {
            MessageBox.paint(graphics);
        }
    }

    private static void drawGameScreen() {
        int chapterSize;
        stopSound();
        graphics.setClipRect(0, 0, LayoutWidth, LayoutHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, LayoutWidth, LayoutHeight);
        //draw background
        buttonSprites.drawSubFrame(graphics, 17, 0, 0, 0, 0, 0, 0);
        // The background frame is drawn twice, at x 0 and x 240, to cover both halves of the
        // screen.
        buttonSprites.drawSubFrame(graphics, 17, 0, 240, 0, 0, 0, 0);
        //draw chapter selection
        titleFont.setPalette(0);
        drawMenu(chapterIndex, menuY);
        if (dialogOpen) {
            drawInfoPanel();
        }
        // Any held key resets the blink timer, so the arrows stay visible while input is active.
        if (hasHeldKeys() || (demoEnabled && accountState != -1)) {
            blinkCounter = 0;
        }
        if (!dialogOpen) {
            // Chapter rows have different lengths, so selection is bounded by the current row's
            // level count.
            chapterSize = chapterLevels[chapterIndex].length;
            moveSelection(chapterSize);
        }
        handleKeyInput(chapterIndex);
        handleSoftKey();
    }

    private static void renderWorld() {
        int i;
        int[] region;
        setClip(0, 0, viewWidth, viewHeight);
        // The draw list is rebuilt from scratch every frame. insertSorted fills enemySlots and
        // advances sortedCount.
        sortedCount = 0;
        for (i = 0; i < objectCount; i++) {
            if (objects[i] != null) {
                Creature weapon = objects[i];
                if (weapon.kind == 39) {

                }
                // An object is listed if it can be reached, or if it has flag 16 or flag 256 set.
                // Flag 128 hides bullets and the player.
                if (weapon.canReach() || (weapon.flags & 16) != 0 || (weapon.flags & 256) != 0) {
                    insertSorted(weapon);
                }
            }
        }
        if (hasTargets()) {
            for (i = 0; i < enemyCount; i++) {
                if (bullets[i] != null) {
                    Creature bullet = bullets[i];
                    if (bullet.canReach() && (bullet.flags & 128) == 0) {
                        insertSorted(bullet);
                    }
                }
            }
        }

        if ((player.flags & 128) == 0) {
            insertSorted(player);
        }

        // While the fade runs, only entries with drawLayer above -1 are drawn here. The rest are
        // drawn after the overlay so they appear on top of it.
        for (i = 0; i < sortedCount; i++) {
            if (!pausedFlag || enemySlots[i].drawLayer > -1) {
                Creature enemy = enemySlots[i];
                if (enemy.kind == 7) {
                    flipState(enemy);
                }
                if (enemy.child != null && enemy.child.kind == 7) {
                    flipState(enemy.child);
                }
                enemy.update();
                if (enemy.child != null && enemy.child.canReach() && (enemy.child.flags & 128) == 0) {
                    enemy.child.update();
                }
            }
        }
        Actor target = player;
        if (Actor.attacking3) {
            target = cursorActor;
        }
        for (i = 0; i < objectCount; i++) {
            // For kind 65 objects this shows a marker at the bottom of the screen. It appears when
            // the target is above the object but within the object's total frame height.
            if (objects[i] != null && objects[i] != null && objects[i].kind == 65 && objects[i].spawnSprite == objects[i] && objects[i].controlMode != -1 && target.posY < objects[i].posY && !objects[i].canReach()) {
                region = new int[4];
                objects[i].animator.computeTransform(region, 3, 0, 0, 0, 0, 0);
                // Height is frame 3, plus frame 2 repeated attackRange times, plus frame 4. For
                // example, 10 + 8 * 3 + 6 = 40.
                int ty = 0 + (region[3] - region[1]);
                objects[i].animator.computeTransform(region, 2, 0, 0, 0, 0, 0);
                ty += (region[3] - region[1]) * objects[i].attackRange;
                objects[i].animator.computeTransform(region, 4, 0, 0, 0, 0, 0);
                ty += region[3] - region[1];
                if (target.posY > objects[i].posY - ty) {
                    cachedFonts[7].drawSubFrame(graphics, 44, objects[i].controlMode, objects[i].posX - cameraX2, LayoutHeight - 20, 0, 0, 0);
                }
            }
        }
        if (cursorActor != null && cursorActor.state >= 46 && cursorActor.state <= 50) {
            graphics.setColor(16777215);
            graphics.drawLine(Actor.counterD - cameraX2, Actor.counterE - cameraY, Actor.counterF - cameraX2, Actor.counterG - cameraY);
            // Dots are placed 8 px from the start and then every 16 px, heading toward the end
            // point.
            boolean goingLeft = Actor.counterF - Actor.counterD <= 0;
            int xpos = Actor.counterD + (goingLeft ? -1 : 1) * 8;
            // draw the aiming trajectory dots along the line
            while (!goingLeft && xpos < Actor.counterF || goingLeft && xpos > Actor.counterF) {
                // The y offset is dx * sin / cos, computed at double size and multiplied before
                // dividing so integer precision is kept.
                int ylow = (xpos - Actor.counterD) * 2 * sinOf(Actor.counterC) / cosOf(Actor.counterC) * (goingLeft ? -1 : 1);
                // Halving with a plus or minus 1 first rounds half away from zero. For example, 17
                // becomes 8 and -17 becomes -8.
                ylow = ylow >= 0 ? (ylow + 1) / 2 : (ylow - 1) / 2;
                int ylow2 = Actor.counterE - ylow;
                cursorActor.animator.drawSubFrame(graphics, 53, Actor.bossCounter, xpos - cameraX2, ylow2 - cameraY, 0, 0, 0);
                xpos += (goingLeft ? -1 : 1) * 16;
            }
            // The dot animation frame advances once per drawn frame and wraps at the frame count
            // of animation 53.
            Actor.bossCounter++;
            if (Actor.bossCounter >= cursorActor.animator.getFrameExtra(53)) {
                Actor.bossCounter = 0;
            }

        }
        if (pausedFlag) {
            // The fade value goes in the top byte as alpha. pausedCount 5 gives 127 << 24 |
            // shakeColor. Positive counts fade in and hold fully opaque at 0. Negative counts fade
            // out, and the fade ends when the count reaches 0.
            int alpha = (pausedCount >= 0 ? 10 - pausedCount : -pausedCount) * 255 / 10 * 16777216 | shakeColor;
            drawHighlight(graphics, 0, 0, viewWidth, viewHeight, alpha);
            if (pausedCount > 0) {
                pausedCount--;
            } else if (pausedCount < 0) {
                pausedCount++;
                if (pausedCount == 0) {
                    pausedFlag = false;
                }
            }
            for (i = 0; i < sortedCount; i++) {
                // The player and kinds 27, 53 and 34 are drawn above the fade overlay whatever
                // their layer.
                if (enemySlots[i].drawLayer <= -1 || enemySlots[i] == player || enemySlots[i].kind == 27 || enemySlots[i].kind == 53 || enemySlots[i].kind == 34) {
                    Creature entity = enemySlots[i];
                    entity.update();
                    if (entity.child != null && entity.child.canReach() && (entity.child.flags & 128) == 0) {
                        entity.child.update();
                    }
                }
            }
        }
        for (i = 0; i < objectCount; i++) {
            if (objects[i] != null) {
                Creature creature = objects[i];
                if (creature == null) {
                    continue;
                }
                // Kinds 27, 53, 61 and 72, and kind 34 in mode 1, get a health bar only while
                // engaged and alive.
                if ((creature.kind == 27 || creature.kind == 53 || (creature.kind == 34 && creature.controlMode == 1) || creature.kind == 61 || creature.kind == 72) && creature.engaged && creature.health > 0) {
                    drawHealthBar(creature);
                } else {
                    if (creature.kind == 34) {
                        if (creature.controlMode == 0
                                && ammo > 0
                                && creature.health > 0) {
                            drawHealthBar(creature);
                        } else if (creature.controlMode == 1
                                && ammo > 0
                                && creature.health > 0
                                && creature.partnerIndex > 0) {
                            drawHealthBar(creature);
                        }
                    }
                }
            }
        }
        // The cast bar shows only when there are no targets, and is centred between the player and
        // the hero if there is one.
        if (Actor.castProgress > 0) {
            if (!hasTargets()) {
                int castBarY;
                int startX;
                if (Actor.hero != null) {
                    startX = (player.posX + Actor.hero.posX) / 2;
                    // The bar sits 22 px above bounds[1] of whichever actor anchors it.
                    castBarY = Actor.hero.bounds[1] - 22;
                } else if (player.attachment != null) {
                    startX = player.attachment.posX;
                    castBarY = player.attachment.bounds[1] - 22;
                } else {
                    startX = player.posX;
                    castBarY = player.bounds[1] - 22;
                }
                drawProgressBar(graphics, startX - cameraX2, castBarY - cameraY, 40, Actor.castProgress, 0);
            }
        }
    }

}
