/*
 * An empty marker interface; SoundPlayer's callback methods accept it and do nothing.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

public abstract interface SoundCallback
{
}
