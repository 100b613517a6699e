package com.solsatra.android.GAND.GloftPOPZ_ML;

/**
 * Marker interface of the game's updatable classes (GameEngine, Actor), holding the one constant
 * read through it: the X of the 80x50 pause touch area in the top-right corner.
 */
public interface Updatable
{
  public static final int MENU_TOUCH_X = Layout.rightX90;
}
