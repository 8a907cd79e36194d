package com.tk.ibb.izmirtrafik.public_transport.style;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.StringReader;

/**
 * Turns HTML into styled text, like android.text.Html, except that the {@link TagHandler} gets
 * every tag first, together with its attributes. Tags the handler leaves alone are styled here:
 * br, p, div, b, strong, i, em, u, font (color), a (href) and img (src, through the
 * {@link ImageGetter}); any other tag only gives its text.
 */
public class Html {

	/**
	 * Supplies the picture of an img tag.
	 */
	public interface ImageGetter {
		/**
		 * @param source the src attribute
		 * @return the picture with its bounds set, or null to leave the image out
		 */
		Drawable getDrawable(String source);
	}

	/**
	 * Gets each start and end tag before the built-in handling.
	 */
	public interface TagHandler {
		/**
		 * @return true if the tag was handled, so that no built-in style is applied for it
		 */
		boolean handleStartTag(String tag, Attributes attributes, Editable output, XMLReader xmlReader);

		/**
		 * @return true if the tag was handled, so that no built-in style is applied for it
		 */
		boolean handleEndTag(String tag, Editable output, XMLReader xmlReader);
	}

	/**
	 * Built once; the schema is only read while parsing.
	 */
	private static HTMLSchema schema;

	private static synchronized HTMLSchema getSchema() {
		if (schema == null) {
			schema = new HTMLSchema();
		}
		return schema;
	}

	/**
	 * @param source the HTML; it need not be well formed
	 * @param imageGetter supplies images, or null to leave them out
	 * @param tagHandler gets the tags first, or null
	 */
	public static Spanned fromHtml(String source, ImageGetter imageGetter, TagHandler tagHandler) {
		Parser parser = new Parser();
		SpannedBuilder builder = new SpannedBuilder(parser, imageGetter, tagHandler);
		try {
			parser.setProperty(Parser.schemaProperty, getSchema());
			parser.setContentHandler(builder);
			parser.parse(new InputSource(new StringReader(source)));
		} catch (IOException | SAXException e) {
			// A string reader does not fail, and TagSoup accepts any text.
			throw new RuntimeException(e);
		}
		return builder.output;
	}

	/**
	 * Open tag in the text: a zero-width span at the tag's start that holds the span to apply
	 * when the tag closes.
	 */
	private static class Mark {
		final String tag;
		final Object span;
		/**
		 * Opening order, so that the innermost of several open tags can be told apart even when
		 * they start at the same place.
		 */
		final int order;

		Mark(String tag, Object span, int order) {
			this.tag = tag;
			this.span = span;
			this.order = order;
		}
	}

	private static class SpannedBuilder extends DefaultHandler {
		final SpannableStringBuilder output = new SpannableStringBuilder();
		private final XMLReader reader;
		private final ImageGetter imageGetter;
		private final TagHandler tagHandler;
		private int openedCount = 0;

		SpannedBuilder(XMLReader reader, ImageGetter imageGetter, TagHandler tagHandler) {
			this.reader = reader;
			this.imageGetter = imageGetter;
			this.tagHandler = tagHandler;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			if (tagHandler != null && tagHandler.handleStartTag(localName, attributes, output, reader)) {
				return;
			}
			String tag = localName.toLowerCase();
			switch (tag) {
				case "br":
					output.append('\n');
					break;
				case "p":
				case "div":
					startNewLine();
					break;
				case "b":
				case "strong":
					open(tag, new StyleSpan(Typeface.BOLD));
					break;
				case "i":
				case "em":
					open(tag, new StyleSpan(Typeface.ITALIC));
					break;
				case "u":
					open(tag, new UnderlineSpan());
					break;
				case "font":
					open(tag, parseColor(attributes.getValue("", "color")));
					break;
				case "a":
					String href = attributes.getValue("", "href");
					open(tag, href != null ? new URLSpan(href) : null);
					break;
				case "img":
					addImage(attributes.getValue("", "src"));
					break;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (tagHandler != null && tagHandler.handleEndTag(localName, output, reader)) {
				return;
			}
			String tag = localName.toLowerCase();
			switch (tag) {
				case "p":
				case "div":
					startNewLine();
					break;
				case "b":
				case "strong":
				case "i":
				case "em":
				case "u":
				case "font":
				case "a":
					close(tag);
					break;
			}
		}

		/**
		 * Runs of spaces and line ends count as one space, as in a browser, and none is added
		 * at the start of a line.
		 */
		@Override
		public void characters(char[] ch, int start, int length) {
			StringBuilder sb = new StringBuilder(length);
			for (int i = start; i < start + length; i++) {
				char c = ch[i];
				if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
					char prev;
					if (sb.length() > 0) {
						prev = sb.charAt(sb.length() - 1);
					} else if (output.length() > 0) {
						prev = output.charAt(output.length() - 1);
					} else {
						prev = '\n';
					}
					if (prev != ' ' && prev != '\n') {
						sb.append(' ');
					}
				} else {
					sb.append(c);
				}
			}
			output.append(sb);
		}

		private void startNewLine() {
			if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
				output.append('\n');
			}
		}

		private void open(String tag, Object span) {
			int len = output.length();
			output.setSpan(new Mark(tag, span, openedCount++), len, len, Spannable.SPAN_MARK_MARK);
		}

		/**
		 * Applies the span of the innermost open tag of this name over the text written since
		 * it opened. A tag that encloses no text gets no span.
		 */
		private void close(String tag) {
			Mark last = null;
			for (Mark mark : output.getSpans(0, output.length(), Mark.class)) {
				if (mark.tag.equals(tag) && (last == null || mark.order > last.order)) {
					last = mark;
				}
			}
			if (last != null) {
				int start = output.getSpanStart(last);
				int end = output.length();
				output.removeSpan(last);
				if (last.span != null && start != end) {
					output.setSpan(last.span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}

		private void addImage(String src) {
			Drawable drawable = imageGetter != null && src != null ? imageGetter.getDrawable(src) : null;
			if (drawable != null) {
				int len = output.length();
				output.append('\uFFFC');
				output.setSpan(new ImageSpan(drawable, src), len, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		/**
		 * @return the span for "#rrggbb", "#aarrggbb" or a colour name, or null for anything else
		 */
		private static ForegroundColorSpan parseColor(String color) {
			if (color == null) {
				return null;
			}
			try {
				return new ForegroundColorSpan(Color.parseColor(color.trim()));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}
}
