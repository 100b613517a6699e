/*
 * Describes a font as face, style and size codes and applies it to a Paint. A table built once
 * holds eight typefaces, indexed by the bold and italic bits plus a monospace bit. For each
 * typeface it also records the style bits the typeface lacks, which applyTo fakes. One shared
 * Paint measures each style's height and baseline.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

import android.graphics.Paint;
import android.graphics.Typeface;

public class TextStyle
{
	static Paint paint;
	
	/**
	 * Indexed by size >> 3: size 0 gives 14, 8 gives 11 and 16 gives 18.
	 */
	private static float[] SIZES = new float[]{ 14.0F, 11.0F, 18.0F};
	private byte style;
	private byte face;
	private byte size;
	private byte height;
	private byte baseline;
	private static TextStyle DEFAULT = null;
	private static Typeface[] typefaces;
	private static byte[] styleFlags;

	static {

		typefaces = new Typeface[8];
		styleFlags = new byte[8];

		for (int style = 0; style < typefaces.length; style++) {

			String name = null;
                       	if ((style & 4) != 0) {
				name = "monospace";
			}
			
			typefaces[style] = Typeface.create(name, style & 3);
			// style bits the typeface cannot render itself are faked on the paint
			final int fakeStyle = style & 3 & ~typefaces[style].getStyle();
			styleFlags[style] = (byte) fakeStyle;
		}
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	private TextStyle(int newFace, int newStyle, int newSize)
	{
		face = (byte) newFace;
		style = (byte) newStyle;
		size = (byte) newSize;
		// Locked because applyTo rewrites the shared Paint before it is measured.
		synchronized (paint) {
			int top, bottom;

			Paint p = getPaint();

			top = Math.round(p.ascent());

			bottom = Math.round(p.descent());

			height = (byte) (bottom - top);
			baseline = (byte) (-top);
		}
	}

	public static TextStyle getDefault()
	{
		return defaultStyle();
	}

	private static TextStyle defaultStyle()
	{
		if (DEFAULT == null) {
			DEFAULT = new TextStyle(0, 0, 0);
		}
		return DEFAULT;
	}

	private Paint getPaint()
	{
		return applyTo(paint);
	}

	public static TextStyle getInstance(int face, int style, int size)
	{
		// Only faces 0, 32 and 64, styles 0, 1, 2 and 4, and sizes 0, 8 and 16 pass. All zeros
		// return the shared default; any other accepted combination returns a new object.
		if ((face == 32) || (face == 64) || (face == 0)) {
		    if ((style == 1) || (style == 2) || (style == 0) || (style == 4)) {
		        if ((size == 16) || (size == 8) || (size == 0)) {
		            if ((face == 0) && (style == 0) && (size == 0))
		                return defaultStyle();
		            else
		                return new TextStyle(face, style, size);
		        } else
		            throw new IllegalArgumentException();
		    } else
		        throw new IllegalArgumentException();
		} else
		    throw new IllegalArgumentException();
    }

	public Paint applyTo(Paint target)
	{
		// Face 32 adds bit 4 for monospace, so face 32 with style 1 gives index 5, monospace bold.
		// Style 4 and face 64 add nothing to the index.
		int i = style & 0x3 | (face & 0x20) >> 3;
		byte flags = styleFlags[i];
		target.setTypeface(typefaces[i]);
		target.setTextSize(SIZES[(size >> 3)]);
		target.setFakeBoldText((flags & 0x1) != 0);
		target.setTextSkewX((flags & 0x2) == 0 ? 0.0F : 0.25F);
    
		return target;
	}

	public int getHeight()
	{
		return height;
	}
}
