package com.solsatra.android.GAND.GloftPOPZ_ML;

/**
 * An entry of the activity's options menu.
 */
public class OptionsMenuItem {
	public int menuId;
	private CharSequence title;

	public CharSequence getTitle() {
		return title;
	}
}
