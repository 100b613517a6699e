/*
 * Screen-relative positions and sizes as int constants, all derived from GameActivity's screen
 * width and height by integer arithmetic. A right shift by one halves and rounds down, so an odd
 * width loses its half pixel: 569 >> 1 is 284. The examples below use the default 569 by 320;
 * after detection the width may instead be 480 or 427.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

/**
 * These values are computed once, when Layout is first used, from GameActivity at that moment.
 * Later changes to GameActivity are not seen.
 */
public abstract interface Layout
{
  // screen
  public static final int screenWidth         = GameActivity.screenWidth;
  public static final int screenHeight        = GameActivity.screenHeight;

  // full
  public static final int fullWidth           = screenWidth;
  public static final int fullHeight          = screenHeight;

  // content
  public static final int contentWidth        = fullWidth - 0;
  public static final int contentHeight       = fullHeight - 0;

  public static final int halfContentWidth     = contentWidth >> 1;
  public static final int halfContentHeight    = contentHeight >> 1;

  /**
   * Thirty below the vertical centre: 160 + 30 = 190 at height 320.
   */
  public static final int lowerHalfY = (contentHeight >> 1) + 30;
  

	public static final int footerY = screenHeight - 40;
	
	//centru de ecran X
	public static final int centerX = screenWidth / 2;
	
	public static final int bottomY = screenHeight - 20;
  
	//creez un panel in mijloc
	public static final int panelLeftX = (screenWidth - 180) >> 1;
	public static final int panelTopY = (screenHeight - 210) >> 1;
	/**
	 * At 569 by 320, panelLeftX is (569 - 180) >> 1 = 194 and panelTopY is (320 - 210) >> 1 = 55,
	 * so the inner points are 284 and 100.
	 */
	public static final int panelLeftInnerX = panelLeftX + 90;
	public static final int panelTopInnerY = panelTopY + 45;

	public static final int maxWidth = screenWidth;
	//pozitionare centrala texturi
	public static final int centeredX = (screenWidth - maxWidth) >> 1;
	/**
	 * Top of a 120-tall area centred vertically: (320 - 120) >> 1 = 100.
	 */
	public static final int centeredTopY = (screenHeight - 120) >> 1;

	//centru relativ
	public static final int halfHeightOffset = (screenHeight >> 1) - 30;
	public static final int halfHeight = screenHeight >> 1;

	public static final int contentWidthRef = contentWidth;
	public static final int contentBottomY = fullHeight - 40;

	public static final int rightX50 =screenWidth - 50;
	public static final int rightX20 =screenWidth - 20;
	public static final int rightX20I =rightX20 +3;
	
	public static final int bottom15 =screenHeight - 15;
	public static final int toggleSpriteX =screenWidth - 60;
	public static final int bottom15I =screenHeight - 15;
	
	public static final int bottom15II =screenHeight - 15;
	public static final int bottom15III =screenHeight - 15;
	
	/**
	 * At 569 by 320, logoSpriteX is 284 - 24 = 260 and logoSpriteY is 160 - 80 = 80.
	 */
	public static final int logoSpriteX =screenWidth /2 -24;
	
	public static final int logoSpriteY =screenHeight /2 -80;
	public static final int halfHeightMINUS80I =screenHeight /2 -80;
	
	/**
	 * The integer division comes first: 569 / 2 = 284, so bannerStartX is 464 and menuPanelX is
	 * 74.
	 */
	public static final int bannerStartX =screenWidth /2 + 180;
	public static final int menuPanelX =screenWidth /2 - 210;
	
	public static final int screenWidthI =screenWidth;
	public static final int backSpriteX =screenWidth -43;
	
	public static final int backSpriteY =screenHeight -70;
	public static final int rightX90 =screenWidth -90;
	public static final int bottom100 =screenHeight -100;
	
	public static final int halfWidth =screenWidth >>1;
	public static final int halfContentWidthII =contentWidth>> 1;
	public static final int halfContentHeightMNS30 =(contentHeight >> 1) -30;
	
	public static final int halfContentWidthIII =contentWidth>> 1;
	public static final int screenHeightII =screenHeight;
	public static final int screenWidthII =screenWidth;
	public static final int screenHeightIII =screenHeight;
	
	/**
	 * A quarter of the way down, less ten: 320 / 4 - 10 = 70.
	 */
	public static final int menuTopY =screenHeight /4 -10;
	public static final int halfContentWidthIIII =contentWidth /2;
	/**
	 * Dividing before multiplying rounds down to whole eighths: (320 / 8) * 7 = 280, and
	 * sevenEightsMINUS50 below is 230.
	 */
	public static final int loadingBarY = (screenHeight /8) * 7;
	
	public static final int screenWidthIII =screenWidth;
	public static final int halfHeightMNS15 =screenHeight /2 -15;
	public static final int rightX5 =screenWidth -5;
	
	/**
	 * Lies 20 past the bottom edge, as offScreenRightX lies 30 and Modal 10 past the right edge,
	 * outside the visible area.
	 */
	public static final int belowScreenY =screenHeight +20;
	public static final int sevenEightsMINUS50 =loadingBarY -50;
	
	public static final int offScreenRightX =screenWidth +30;
	public static final int screenWidthIIII =screenWidth;
	
	public static final int screenHeightIIII =screenHeight;
	/**
	 * Multiplying and dividing by 1 leaves these equal to screenWidth and screenHeight.
	 */
	public static final int MandW =(screenWidthIIII*1)/1;
	public static final int MandH =(screenHeightIIII*1)/1;
	
	public static final int Modal =screenWidth +10;
	public static final int centeredT =screenWidth /2 -15;
	
	public static final int screenWidthIIIIII =screenWidth;
	public static final int halfLeftX =halfContentWidth;
	public static final int rightYY =contentHeight;
	
	public static final int figureRestY =screenHeight -25;
	/**
	 * At height 320, figureRestY is 295 and this is 300.
	 */
	public static final int bottomIIIIII =figureRestY +5;
	public static final int screenWidthOne_Third =screenWidth /3;
	public static final int rightX50I =screenWidth -50;
	public static final int centerXII =screenWidth /2;
	public static final int halfHeightMNS20I =screenHeight /2 -20;
	public static final int screenWidthIIIIIII =screenWidth;
	
	// names the actors and creatures read
	public static final int viewWidth = screenWidth;
	public static final int CHASE_RANGE = screenWidth;
	/**
	 * Same value as rightX50: 519 at width 569.
	 */
	public static final int rightEdge = rightX50;
	/**
	 * Left edge of the 320-wide menu rows, centred: 80 for width 480.
	 */
	public static final int menuItemX = (screenWidth - 320) >> 1;

}
