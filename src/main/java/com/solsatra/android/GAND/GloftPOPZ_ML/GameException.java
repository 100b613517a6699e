/*
 * A checked exception type with no message or state of its own.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

public class GameException extends Exception {
}
