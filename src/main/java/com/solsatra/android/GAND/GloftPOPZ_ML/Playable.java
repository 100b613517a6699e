package com.solsatra.android.GAND.GloftPOPZ_ML;

/**
 * Marker type of the sound players.
 */
public interface Playable {
}
