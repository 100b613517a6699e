/*
 * Wraps an Android Bitmap whose width and height are fixed at construction. The bitmap can be
 * built blank, from an ARGB pixel array, from encoded bytes or from a resource stream. getGraphics
 * hands out one shared Graphics over a Canvas on the bitmap and resets the canvas state on each
 * call.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.InputStream;

public class BitmapImage
{
  public final int width;
  public final int height;
  public Bitmap bitmap;
  private Graphics graphics;
  private int saveCount;

  public BitmapImage(Bitmap source)
  {
    bitmap = source;
    width = source.getWidth();
    height = source.getHeight();
  }

  public static BitmapImage create(int w, int h)
  {
    // RGB_565 has no alpha channel, and Android returns this bitmap mutable, so getGraphics works
    // on it.
    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
    return new BitmapImage(bmp);
  }

  public static BitmapImage createFromPixels(int[] pixels, int w, int h, boolean hasAlpha)
  {
    Bitmap.Config config;
    if (hasAlpha)
      config = Bitmap.Config.ARGB_4444; else
      config = Bitmap.Config.RGB_565;
    // Bitmaps built from a pixel array are immutable, so getGraphics throws for them; RGB_565
    // drops any alpha in the pixels.
    Bitmap bmp = Bitmap.createBitmap(pixels, w, h, config);
    return new BitmapImage(bmp);
  }

  public static BitmapImage decodeBytes(byte[] data, int offset, int length)
  {
    Bitmap bmp = BitmapFactory.decodeByteArray(data, offset, length);
    return new BitmapImage(bmp);
  }

  public static BitmapImage loadResource(String path)
  {
    InputStream stream = GameContext.getResourceAsStream(path);
    Bitmap bmp = BitmapFactory.decodeStream(stream);
    try
    {
      stream.close();
    }
    catch (Exception e) {}
    return new BitmapImage(bmp);
  }

  public void getPixels(int[] pixels, int offset, int stride, int x, int y, int w, int h)
  {
    bitmap.getPixels(pixels, offset, stride, x, y, w, h);
  }

  public Graphics getGraphics()
  {
    if (!bitmap.isMutable())
      throw new IllegalStateException();
    
    if (graphics == null)
    {
      graphics = new Graphics(new Canvas(this.bitmap));
      saveCount = this.graphics.canvas.save();
    }
    else {
      // Later calls restore the canvas to the count saved last time, undoing any clips and
      // transforms a previous caller left, then save again.
      if(saveCount > 0)
        graphics.canvas.restoreToCount(saveCount);
      saveCount =  graphics.canvas.save();
    }
    return graphics;
  }

  public int getHeight() {
    return this.height;
  }

  public int getWidth() {
    return this.width;
  }

  public boolean isMutable() {
    return this.bitmap.isMutable();
  }
}
