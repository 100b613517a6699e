/*
 * A View whose draw, touch and focus callbacks go to one Screen, plus a static helper that pauses
 * a scene.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards drawing, touch and focus to its screen, which must not be null.
 */
public class GameView extends View
{
  private Screen screen;

  public GameView(Context context, Screen screen)
  {
    super(context);
    this.screen = screen;
  }

  public static void pauseScene(Scene scene)
  {
    // A null scene is skipped without pausing anything.
    if (scene == null)
    {
      if (GameContext.debug)
      {
      }
    }
    else
      scene.pause();
  }

  protected void onDraw(Canvas canvas)
  {
    screen.onDraw(canvas);
  }

  public boolean onTouchEvent(MotionEvent event)
  {
    // The screen's return value tells Android whether the touch was consumed.
    return screen.onTouchEvent(event);
  }

  public void onWindowFocusChanged(boolean hasFocus)
  {
    screen.onWindowFocusChanged(hasFocus);
  }
}
