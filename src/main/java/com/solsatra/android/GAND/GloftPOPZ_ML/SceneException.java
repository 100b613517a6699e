/*
 * An unchecked exception with no message, which onResume catches around startGame.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

public class SceneException extends RuntimeException {
}
