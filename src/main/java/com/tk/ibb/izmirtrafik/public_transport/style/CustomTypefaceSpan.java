package com.tk.ibb.izmirtrafik.public_transport.style;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws the covered text in a given {@link Typeface}, such as a font loaded from the assets,
 * which the platform TypefaceSpan (a family name only) cannot do before API 28.
 */
class CustomTypefaceSpan
extends TypefaceSpan
implements IHtmlTagSpan {

	private final Typeface typeface;

	/**
	 * @param family the family name kept by the platform span; the typeface is what is drawn
	 * @param typeface the typeface to draw with
	 */
	CustomTypefaceSpan(String family, Typeface typeface) {
		super(family);
		this.typeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		applyTypeface(ds, typeface);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		applyTypeface(paint, typeface);
	}

	/**
	 * Bold or italic text that the new typeface lacks is faked, so that styles from enclosing tags
	 * are kept.
	 */
	private static void applyTypeface(Paint paint, Typeface typeface) {
		Typeface old = paint.getTypeface();
		int oldStyle = old != null ? old.getStyle() : Typeface.NORMAL;
		int fake = oldStyle & ~typeface.getStyle();
		if ((fake & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}
		if ((fake & Typeface.ITALIC) != 0) {
			paint.setTextSkewX(-0.25f);
		}
		paint.setTypeface(typeface);
	}
}
