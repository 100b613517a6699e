package com.solsatra.android.GAND.GloftPOPZ_ML;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards drawing, touch and focus to its menu, which must not be null.
 */
public class GameView extends View
{
  private Screen menu;

  public GameView(Context context, Screen menu)
  {
    super(context);
    this.menu = menu;
  }

  /**
   * A null scene is ignored.
   */
  public static void pauseScene(Scene scene)
  {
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
    menu.onDraw(canvas);
  }

  public boolean onTouchEvent(MotionEvent event)
  {
    return menu.onTouchEvent(event);
  }

  public void onWindowFocusChanged(boolean hasFocus)
  {
    menu.onWindowFocusChanged(hasFocus);
  }
}
