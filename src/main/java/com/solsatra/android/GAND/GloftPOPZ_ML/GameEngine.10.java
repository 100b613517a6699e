package com.solsatra.android.GAND.GloftPOPZ_ML;

/**
 * Menu screen state is kept in statics. setGameState switches screens, and drawMenu renders one
 * menu page each frame.
 */
class GameEngine extends GameBase
  implements Updatable, Drawable2, Layout, Runnable
{
  static Sprite buttonSprites = null;
  static Sprite titleFont;
  static Sprite textFont;
  static Graphics offscreenGraphics = null;
  static int animFrame2 = 0;
  public static int activeIndex = 0;
  private static int chapterIndex = 0;
  /**
   * Each row belongs to one menu number (0..8) and also lines up with menuTitleIds. drawMenu
   * compares entries against 24, 87, 94 and 28 to choose a special label, so entries keep their
   * positions when reordered.
   */
  private static int[][] chapterLevels = { { 1, 3, 34, 28, 5, 4, 6, 7 }, { 12, 13, 4, 6, 0 }, { 10 }, { 2, 1, 3, 34, 28, 5, 4, 6, 7 }, { 29, 30, 31 }, { 24, 87, 80, 92, 94 }, { 24, 87, 94 }, { 46, 47 }, { 35, 36 } };
  /**
   * A value of -1 means drawMenu draws no title for that menu.
   */
  private static int[] menuTitleIds = { 0, -1, 3, 0, 79, 4, 4, 6, 34 };
  static int gameMode = 0;
  static boolean soundOn = true;
  /**
   * These are indexed by selectedIndex in game mode 1, so that index must stay below 11 there.
   */
  static final int[] levelTimeLimits = { 210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510 };
  private static GameImage backgroundImage;
  static int lastCameraX = -99999;
  static int lastCameraY = -99999;
  static int keyBase = 0;
  static int keyBase1 = 1;
  static int itemSet = 2;
  private static String[][] menuLabels = new String[stringGroupCount * 7][];
  public static int firstItem = 0;
  public static GameImage newLabelImage = null;
  private static boolean firstFrame = true;
  private static GameImage backdropImage;
  private static Graphics graphics;
  /**
   * Both start at the right edge, so scrolling text enters from the right.
   */
  static int textX = LayoutWidth;
  static int scrollX = LayoutWidth;
  public static int gameState;
  public static boolean cheatFlag = false;
  static byte[] saveData = new byte[512];
  public static boolean menuReady = true;
  public static int prevScreen;
  public static int lastGameState;
  public static boolean ambientActive = false;
  public static int blinkCounter;
  private static GameImage gradientImage;
  public static GameObject[] bannerSprites;
  public static int selectedIndex;
  private static Graphics backBuffer;
  public static int cursorLimit;
  public static boolean overlay;
  public static Graphics mapCanvas;
  public static boolean exitRequested;
  public static int visibleCount;
  private static int scrollLimit;
  public static String hintText;
  public static String bottomLabel;
  static boolean hasDialog;
  static int keyHeldCode = 0;
  static GameImage cachedImage = null;
  public static int lastState = -1;
  public static boolean introShown = false;
  public static boolean itemDrawn = false;
  public static volatile boolean altMode = false;
  static InputEvent activeButton = null;
  static boolean dragged = false;

  public static void setGameState(int newState)
  {
    clearTouchAreas();
    resetInput();
    hintText = null;
    bottomLabel = null;
    if (newState == 21)
      keyHeldCode = 0;
    if ((newState == 9) || (newState == 2))
    {
      offscreenGraphics = null;
      mapCanvas = null;
      lastCameraX = -1;
      lastCameraY = -1;
    }
    if (newState == 9)
    {
      animFrame2 = 93;
      stopMusic();
    }
    else if ((newState == 12) || (newState == 13))
    {
      stopMusic();
      ambientActive = false;
      playMusic(5, 1);
    }
    else if (newState == 15)
    {
      stopMusic();
      ambientActive = false;
      playMusic(6, 1);
    }
    else if (((newState == 8) || (newState == 21)) && (gameState == 9))
    {
      exitRequested = true;
      suspendGame();
    }
    else if ((newState == 8) && (prevScreen == 17))
    {
      newState = 17;
    }
    if ((newState == 6) || (newState == 20))
      scrollLimit = LayoutHeight - 40;
    if (newState == 6)
    {
      // put the installed version in place of the "X.X.X" marker
      String about = lookupString(keyBase1, 0);
      String version = GameMidlet.instance.getProperty("MIDlet-Version");
      // If the marker is missing, the label stays as it is. The +5 skips the five-character
      // marker: "v X.X.X b" with version "1.2" becomes "v  1.2 b".
      int markerIndex = about.indexOf("X.X.X");
      if (markerIndex != -1)
      {
        String[] labels = menuLabels[keyBase1];
        labels[0] = about.substring(0, markerIndex) + " " + version + about.substring(markerIndex + 5);
      }
    }
    if (newState == 2)
    {
      // The byte at offset 5 picks which save byte to test. A value of 1..8 there selects chapter
      // row 3, which is row 0 with an extra leading entry 2.
      if ((readByte(saveData, readByte(saveData, 5) + 11) != 0) && (readByte(saveData, readByte(saveData, 5) + 11) < 9))
        chapterIndex = 3;
      else
        chapterIndex = 0;
      selectedIndex = 0;
      firstItem = 0;
      // Music restarts only when coming from a screen outside this list, so moving between these
      // screens keeps the current track.
      switch (gameState)
      {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 18:
      case 19:
      case 20:
      case 30:
        break;
      default:
        stopMusic();
        ambientActive = false;
        playMusic(0, 1);
      }
    }
    if ((newState == 14) || (newState == 7))
    {
      ambientActive = false;
      stopMusic();
    }
    if (newState == 14)
    {
      chapterIndex = 1;
      selectedIndex = 0;
      firstItem = 0;
    }
    if (newState == 9)
    {
      freeMenuResources();
      backdropImage = null;
      backgroundImage = null;
      backBuffer = null;
      cachedImage = null;
    }
    // overlay is recomputed on every call, so only the listed states leave it set.
    overlay = false;
    if ((newState == 21) || (newState == 13) || (newState == 12) || (newState == 17) || (newState == 16))
      overlay = true;
    // Keys survive only when leaving state 21 while keyHeldCode is still held. Entering 21 zeroes
    // keyHeldCode above.
    if ((gameState != 21) || (!isKeyHeld(keyHeldCode)))
      clearKeys();
    // Restarting the counter puts the arrow blink (blinkCounter % 10 < 5) back on frame 0.
    blinkCounter = 0;
    prevScreen = gameState;
    lastGameState = gameState;
    gameState = newState;
  }

  /**
   * Menu 2 draws one detail box for selectedIndex with up/down arrows. Other menus draw rows 54 px
   * apart starting at firstItem. Touch areas are queued once per screen while introShown is false.
   * Soft-key labels are set at the end.
   */
  private static void drawMenu(int menu, int labelX)
  {
    if (menuTitleIds[menu] != -1)
    {
      titleFont.setPalette(1);
      titleFont.drawString(graphics, lookupString(keyBase, menuTitleIds[menu]), LayoutWidth / 2, 10, 17);
    }
    int count;
    if (menu == 2)
      count = cursorLimit;
    else
      count = chapterLevels[menu].length;
    // When the feature is off, menus 0 and 3 hide their last entry.
    if (((menu == 0) || (menu == 3)) && (!DeviceInfo.isFeatureEnabled()))
      count--;
    // With 5 items, this is LayoutHeight / 2 - 120 + 15. List menus 0, 3, 1 and 5 replace this
    // value further down.
    int top = LayoutHeight / 2 - count * 48 / 2 + 15;
    if (menu == 2)
      top += 20;
    if (menu == 2)
    {
      int rows;
      if (gameMode == 1)
        rows = 4;
      else
        rows = 2;
      // With 4 rows this gives 174 high, boxTop 103. With 2 rows it gives 114 high, boxTop 133.
      int boxHeight = 48 + rows * 30 + 6;
      int boxTop = 190 - boxHeight / 2;
      int rowsAbove = (boxTop - 70) / 48;
      int rowsBelow = (310 - (boxTop + boxHeight)) / 48;
      if (selectedIndex < rowsAbove);
      if (cursorLimit - selectedIndex - 1 < rowsBelow);
      drawSmallBorder(boxTop);
      String title = lookupTextId(menu, 0) + " " + (selectedIndex + 1);
      // A zero save byte at selectedIndex + 116 greys the title. The same test, with cheatFlag
      // clear, empties the right soft key below.
      if ((gameMode == 1) && (readByte(saveData, selectedIndex + 116) == 0))
        titleFont.setPalette(2);
      else
        titleFont.setPalette(1);
      titleFont.drawString(graphics, title, labelX, boxTop, 3);
      if (((hasDialog) || (dragged)) && (activeButton != null) && (activeButton.kind == 503))
      {
        drawGradientRect(graphics, LayoutWidth / 2 - 160, boxTop + 19, 160, rows * 30 + 14, 13506560, -1429334016, 0);
        drawGradientRect(graphics, LayoutWidth / 2, boxTop + 19, 160, rows * 30 + 14, -1429334016, 13506560, 0);
      }
      if (gameMode == 1)
      {
        textFont.setPalette(0);
        // Label index: 0..3 map to themselves, 4 maps to 5, and 5 or more map to index + 2.
        // Entries 4 and 6 of itemSet are never shown here.
        if (selectedIndex < 4)
          textFont.drawString(graphics, lookupString(itemSet, 0 + selectedIndex), LayoutWidth / 2, boxTop + 48 - 9, 3);
        else if (selectedIndex == 4)
          textFont.drawString(graphics, lookupString(itemSet, 0 + selectedIndex + 1), LayoutWidth / 2, boxTop + 48 - 9, 3);
        else
          textFont.drawString(graphics, lookupString(itemSet, 0 + selectedIndex + 2), LayoutWidth / 2, boxTop + 48 - 9, 3);
        textFont.setPalette(1);
        if (readByte(saveData, selectedIndex + 116) == 0)
          textFont.drawString(graphics, lookupString(keyBase, 86), LayoutWidth / 2, boxTop + 48 + 30 - 9, 3);
        else
          textFont.drawString(graphics, lookupString(keyBase, 82 + (readShort(saveData, selectedIndex * 2 + 125) > 0 ? 0 : 1)), LayoutWidth / 2, boxTop + 48 + 30 - 9, 3);
        textFont.setPalette(0);
        textFont.drawString(graphics, lookupString(keyBase, 84), 160, boxTop + 48 + 60 - 9, 3);
        textFont.drawString(graphics, formatTime(levelTimeLimits[selectedIndex]), 360, boxTop + 48 + 60 - 9, 3);
        textFont.drawString(graphics, lookupString(keyBase, 85), 160, boxTop + 48 + 90 - 9, 3);
        textFont.drawString(graphics, formatTime(readShort(saveData, selectedIndex * 2 + 125)), 360, boxTop + 48 + 90 - 9, 3);
      }
      else
      {
        textFont.setPalette(0);
        if (selectedIndex < 4)
          textFont.drawString(graphics, lookupString(itemSet, 0 + selectedIndex), LayoutWidth / 2, boxTop + 48 - 9, 3);
        else if (selectedIndex == 4)
          textFont.drawString(graphics, lookupString(itemSet, 0 + selectedIndex + 1), LayoutWidth / 2, boxTop + 48 - 9, 3);
        else
          textFont.drawString(graphics, lookupString(itemSet, 0 + selectedIndex + 2), LayoutWidth / 2, boxTop + 48 - 9, 3);
        textFont.setPalette(1);
        textFont.drawString(graphics, lookupString(keyBase, 82 + (selectedIndex < readByte(saveData, activeIndex + 8) ? 0 : 1)), 160, boxTop + 48 + 30 - 9, 3);
        // The divisor must be above zero, otherwise percent is 0. Integer division truncates: 45
        // of 60 gives 75. Each activeIndex owns 9 shorts starting at offset 161.
        int percent = (selectedIndex < readByte(saveData, activeIndex + 8)) && (readShort(saveData, selectedIndex * 2 + 143) > 0) ? (readShort(saveData, activeIndex * 9 * 2 + 161 + selectedIndex * 2) * 100 / readShort(saveData, selectedIndex * 2 + 143)) : 0;
        textFont.setPalette(0);
        textFont.drawString(graphics, percent + "%", LayoutWidth - 62 + 10 - 40, boxTop + 48 + 30 - 9, 6);
        buttonSprites.drawSubFrame(graphics, 10, 0, LayoutWidth - 62 - 40, boxTop + 48 + 30 - 9 + 1, 0, 0, 0);
      }
      drawGradientRect(graphics, LayoutWidth / 2, boxTop + rows * 30 + 33, 160, 1, -1427721419, 15119157, 0);
      drawGradientRect(graphics, LayoutWidth / 2 - 160, boxTop + rows * 30 + 33, 160, 1, 15119157, -1427721419, 0);
      // Arrows appear only when there are entries above or below the selection.
      if (selectedIndex > 0)
        buttonSprites.drawSubFrame(graphics, 25, blinkCounter % 10 < 5 ? 0 : 1, LayoutWidth / 2, boxTop - 48 + 9, 0, 0, 0);
      if (selectedIndex < cursorLimit - 1)
        buttonSprites.drawSubFrame(graphics, 26, blinkCounter % 10 < 5 ? 0 : 1, LayoutWidth / 2, boxTop + boxHeight - 9, 0, 0, 0);
      if (!introShown)
      {
        // Kinds 501 and 502 are the arrow areas. Kind 503 is the box area highlighted above.
        queueDraw(LayoutWidth / 2 - 70, boxTop - 48 - 12 - 50, 140, 80, 501);
        queueDraw(LayoutWidth / 2 - 70, boxTop + boxHeight + 12 - 30, 140, 80, 502);
        queueDraw(100, boxTop - 20, LayoutWidth - 200, boxHeight, 503);
        introShown = true;
      }
    }
    else
    {
      if ((menu == 0) || (menu == 3) || (menu == 1) || (menu == 5))
      {
        String header = lookupTextId(menu, 0);
        titleFont.measureLines(header);
        top = menuItemsTop + Sprite.textHeight - 4;
        if ((menu == 0) || (menu == 3))
        {
          // Menus 0 and 3 paint the panel into backBuffer only while firstFrame is set. firstFrame
          // is cleared after the rows for chapters 0 and 3.
          if (firstFrame)
            buttonSprites.drawFrameStack(backBuffer, 41, menuPanelX, menuPanelY, 0, 0, 0);
        }
        else
          buttonSprites.drawFrameStack(graphics, 41, menuPanelX, menuPanelY, 0, 0, 0);
        buttonSprites.drawSubFrame(graphics, 25, blinkCounter % 10 < 5 ? 0 : 1, LayoutWidth / 2, menuPanelY - 10, 0, 0, 0);
        buttonSprites.drawSubFrame(graphics, 26, blinkCounter % 10 < 5 ? 0 : 1, LayoutWidth / 2, menuPanelY + 190 + 10, 0, 0, 0);
      }
      // List menus show 3 rows at a time and scroll through firstItem. Other menus show every row
      // from item 0.
      if ((menu == 0) || (menu == 3) || (menu == 1) || (menu == 5))
      {
        visibleCount = 3;
      }
      else
      {
        visibleCount = chapterLevels[menu].length;
        firstItem = 0;
      }
      int row = 0;
      for (int item = firstItem; item < firstItem + visibleCount; item++)
      {
        if (((hasDialog) || (dragged)) && (activeButton != null) && (item == activeButton.kind))
          drawSmallBorder(row * 54 + top);
        row++;
      }
      row = 0;
      for (int item = firstItem; item < firstItem + visibleCount; item++)
      {
        String itemLabel = lookupTextId(menu, item);
        titleFont.measureLines(itemLabel);
        itemDrawn = false;
        if (!introShown)
        {
          if ((menu == 0) || (menu == 3) || (menu == 1) || (menu == 5))
          {
            queueDraw(LayoutWidth / 2 - 50, menuPanelY - 10 - 50, 100, 80, 501);
            queueDraw(LayoutWidth / 2 - 50, menuPanelY + 190 + 10 - 30, 100, 80, 502);
          }
          // The touch kind is the item index, matching the activeButton.kind tests.
          queueDraw(menuItemX, top - Sprite.textHeight + 4 + row * 54, 320, 46, item);
          lastState = gameState;
          if (item == firstItem + visibleCount - 1)
            introShown = true;
        }
        if (((hasDialog) || (dragged)) && (activeButton != null) && (item == activeButton.kind))
          drawSmallBorder(row * 54 + top);
        if ((menu == 0) || (menu == 3))
        {
          if (firstFrame)
            buttonSprites.drawFrameStack(backBuffer, 42, menuItemX, top - Sprite.textHeight + 4 + row * 54, 0, 0, 0);
        }
        else
          buttonSprites.drawFrameStack(graphics, 42, menuItemX, top - Sprite.textHeight + 4 + row * 54, 0, 0, 0);
        String text = lookupTextId(menu, item);
        if ((DeviceInfo.isFeatureEnabled()) && (chapterLevels[menu][item] == 28))
        {
          if (DeviceInfo.getFeatureMode() == 1)
            text = lookupString(keyBase, 91);
          else if (DeviceInfo.getFeatureMode() == 0)
            text = lookupString(keyBase, 90);
        }
        if (((menu == 0) || (menu == 3)) && (DeviceInfo.isFeatureEnabled()) && (chapterLevels[menu][item] == 28))
        {
          titleFont.setPalette(1);
          if (isFlagUnset(0))
          {
            // The image is loaded once. After a failed load it stays null and is retried on the
            // next frame.
            if (newLabelImage == null)
              try
              {
                newLabelImage = GameImage.createImage("/new_label.png");
              }
              catch (Exception ignored)
              {
              }
            DeviceInfo.drawImage(graphics, newLabelImage, LayoutWidth - 80, row * 54 + top - Sprite.textHeight / 2 + 8, 0);
          }
        }
        else if (menu == 8)
        {
          if ((item == 1) && (!isBonusUnlocked()))
            titleFont.setPalette(2);
          else
            titleFont.setPalette(selectedIndex == item ? 1 : 0);
        }
        else if (menu == 4)
        {
          if ((item > 0) && (readByte(saveData, item + 6 - 1) == 0))
            titleFont.setPalette(2);
          else
            titleFont.setPalette(selectedIndex == item ? 1 : 0);
        }
        else
          titleFont.setPalette(selectedIndex == item ? 1 : 0);
        // Entry 24 follows menuReady and 87 follows soundOn. Entry 94 uses the reverse string
        // pairing for altMode.
        if (chapterLevels[menu][item] == 24)
          titleFont.drawString(graphics, text + " : " + (menuReady ? lookupString(keyBase, 22) : lookupString(keyBase, 23)), labelX, row * 54 + top, 3);
        else if (chapterLevels[menu][item] == 87)
          titleFont.drawString(graphics, text + " : " + (soundOn ? lookupString(keyBase, 22) : lookupString(keyBase, 23)), labelX, row * 54 + top, 3);
        else if (chapterLevels[menu][item] == 94)
          titleFont.drawString(graphics, text + " : " + (altMode ? lookupString(keyBase, 23) : lookupString(keyBase, 22)), labelX, row * 54 + top, 3);
        else if (chapterLevels[menu][item] == 28)
        {
          // Marquee row: textX moves 2 px per drawn frame inside a 200x22 clip, and wraps to
          // LayoutWidth below 0. The full clip is restored afterwards.
          graphics.setClip(LayoutWidth / 2 - 100, row * 54 + top - 11, 200, 22);
          textFont.setPalette(0);
          if (selectedIndex == item)
          {
            if (DeviceInfo.getFeatureMode() == 1)
            {
              titleFont.drawString(graphics, text, labelX, row * 54 + top, 3);
            }
            else
            {
              textX -= 2;
              titleFont.drawString(graphics, text, textX, row * 54 + top, 3);
            }
          }
          else
          {
            if (DeviceInfo.getFeatureMode() == 1)
            {
              textFont.drawString(graphics, text, labelX, row * 54 + top - 4, 3);
            }
            else
            {
              textX -= 2;
              textFont.drawString(graphics, text, textX, row * 54 + top - 4, 3);
            }
          }
          if (textX < 0)
            textX = LayoutWidth;
          graphics.setClip(0, 0, LayoutWidth, LayoutHeight);
        }
        else if (Sprite.maxLineWidth > 270)
        {
          graphics.setClip(LayoutWidth / 2 - 100, row * 54 + top - Sprite.textHeight, 200, 2 * Sprite.textHeight);
          titleFont.drawString(graphics, text, scrollX - 4, row * 54 + top, 3);
          graphics.setClip(0, 0, LayoutWidth, LayoutHeight);
        }
        else
        {
          titleFont.drawString(graphics, text, labelX, row * 54 + top, 3);
        }
        row++;
      }
      if ((chapterIndex == 0) || (chapterIndex == 3))
        firstFrame = false;
      if (scrollX < -80)
        scrollX = LayoutWidth + 80;
      else
        scrollX -= 4;
      if (menu == 8)
      {
        if ((selectedIndex == 1) && (isBonusUnlocked()));
        else
        {
          textFont.setPalette(0);
          String description = lookupString(keyBase, 37 + selectedIndex);
          // A result below 2 draws the text centred in one piece. Otherwise it scrolls up through
          // a 50 px clip, 1 px per frame, only while taller than the clip, and restarts once past
          // its height + 50.
          if (textFont.measureLineWidth(description, LayoutWidth) < 2)
          {
            textFont.drawStringCentered(graphics, description, LayoutWidth / 2, 270, LayoutWidth - 10, 3);
          }
          else
          {
            graphics.setClip(0, 220, LayoutWidth, 50);
            int drawnHeight = textFont.drawWrappedText(graphics, description, LayoutWidth / 2, 270 - animFrame2, LayoutWidth - 10, -1, -1, 17, 0);
            if (drawnHeight > 50)
              animFrame2 += 1;
            if ((animFrame2 > textFont.measureText(description, LayoutWidth - 10) + 50) && (drawnHeight > 50))
              animFrame2 = 0;
            graphics.setClip(0, 0, LayoutWidth, LayoutHeight);
          }
        }
      }
      else if ((menu == 4) && (selectedIndex > 0) && (readByte(saveData, selectedIndex + 6 - 1) == 0))
      {
        textFont.setPalette(0);
        // The lock flag for entry n is the save byte at n + 5. Its message is string 32 + n - 1.
        String lockedText = lookupString(keyBase, 32 + selectedIndex - 1);
        if (textFont.measureLineWidth(lockedText, LayoutWidth) < 2)
        {
          textFont.drawStringCentered(graphics, lockedText, LayoutWidth / 2, 252, LayoutWidth - 10, 3);
        }
        else
        {
          graphics.setClip(0, 245, LayoutWidth, 25);
          int drawnHeight = textFont.drawWrappedText(graphics, lockedText, LayoutWidth / 2, 270 - animFrame2, LayoutWidth - 10, -1, -1, 17, 0);
          if (drawnHeight > 25)
            animFrame2 += 1;
          if ((animFrame2 > textFont.measureText(lockedText, LayoutWidth - 10) + 25) && (drawnHeight > 25))
            animFrame2 = 0;
          graphics.setClip(0, 0, LayoutWidth, LayoutHeight);
        }
      }
    }
    // The right soft-key label is "" when the selected entry is locked and null otherwise.
    if (menu == 4)
    {
      if ((selectedIndex > 0) && (readByte(saveData, selectedIndex + 6 - 1) == 0))
        showDialog(lookupString(keyBase, 18), "");
      else
        showDialog(lookupString(keyBase, 18), null);
    }
    else if (menu == 8)
    {
      if ((selectedIndex == 1) && (!isBonusUnlocked()))
        showDialog(lookupString(keyBase, 18), "");
      else
        showDialog(lookupString(keyBase, 18), null);
    }
    else if (menu == 2)
    {
      if ((gameMode == 1) && (readByte(saveData, selectedIndex + 116) == 0) && (!cheatFlag))
        showDialog(lookupString(keyBase, 18), "");
      else
        showDialog(lookupString(keyBase, 18), lookupString(keyBase, 88));
    }
    else if ((menu == 5) || (menu == 6))
    {
      if (selectedIndex < 2)
      {
        showDialog(lookupString(keyBase, 18), null);
      }
      else
      {
        showDialog(lookupString(keyBase, 18), null);
      }
    }
    else
      showDialog(menu == 1 ? lookupString(keyBase, 18) : (menu == 7) || (menu == 5) || (menu == 6) ? lookupString(keyBase, 18) : "", null);
  }
}
