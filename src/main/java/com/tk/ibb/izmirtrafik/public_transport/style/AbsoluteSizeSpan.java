package com.tk.ibb.izmirtrafik.public_transport.style;

// class AbsoluteSizeSpan similar to android.text.style.AbsoluteSizeSpan, but additionally implement IHtmlTagSpan
class AbsoluteSizeSpan
extends android.text.style.AbsoluteSizeSpan
implements IHtmlTagSpan {

	/**
	 * Sets the text size in pixels exactly like the platform span, but is also typed as
	 * IHtmlTagSpan.
	 */
	AbsoluteSizeSpan(int size) {
		super(size);
	}
}
