/*
 * An IOException subtype with a no-argument and a message-taking constructor.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

import java.io.IOException;

public class BrowserException  extends IOException
{
  public BrowserException()
  {
  }

  public BrowserException(String message)
  {
  }
}
