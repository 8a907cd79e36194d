/*
 * Builds small HTML fragments for timetable text (colors, sizes, bold, underline, images, delays,
 * vehicle and note icons) and parses them into spanned text with a tag handler of its own.
 * Fragments use span tags whose class attribute selects a custom style: the timetable icon font,
 * an absolute pixel size or a relative size in percent. fromHtmlWithCustomSpans sends that markup
 * through Html.fromHtml with CustomTagHandler, which marks where each span opens and fixes its
 * range when the tag closes. Icon glyphs are characters offset by 0xF000, rendered with a typeface
 * loaded once from assets and cached in a static field.
 */
package com.tk.ibb.izmirtrafik.public_transport.style;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.common.GlobalContext;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsEnums;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsTrains;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.Exceptions;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.ColorUtils;

import java.nio.charset.Charset;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

public class CustomHtml {

    private static final String SPAN_TAG = "span";
    private static final String SPAN_ATTR_TYPE_NAME = "class";
    private static final String SPAN_ATTR_TYPE_TT_FONT = "ttfont";
    private static final String SPAN_ATTR_TYPE_RELATIVE_SIZE = "rltsz";
    private static final String SPAN_ATTR_TYPE_SIZE = "size";
    private static final String SPAN_ATTR_SIZE_VALUE = "size";
    public static final String TAG_LINE_BREAK = "<BR />";

    public static final char HARD_SPACE = '\u00A0';

    private static Typeface ttFontTypeface;
    /**
     * Loads the font from assets on the first call and reuses the same Typeface for all later
     * calls, whatever context is passed.
     */
    public static Typeface getTtFontTypeface(final Context context) {
        if(ttFontTypeface == null) {
            ttFontTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Timetable.ttf");
        }
        return ttFontTypeface;
    }

    //U+00A0 &nbsp; (&#160;)
    public static String getHardSpaces2(int count) {
        // Every position but the last gets a no-break space and the last gets an ordinary space,
        // so count 2 gives NBSP plus space, which can still wrap after the gap; count 0 or less
        // gives an empty string.
        StringBuilder ret = new StringBuilder();
        for(int i = 0; i < count; ++i) {
            ret.append(i == count - 1 ? " " : HARD_SPACE);
        }//for i
        return ret.toString();
    }

    //html
    public static String getFontColorTag(String text, int color) {
        // With no font tag in the text, the whole text is wrapped once; otherwise each run is
        // colored on its own so existing font elements keep their colors.
        final int ind = text.indexOf("<font");
        if(ind >= 0) {
            final String fontTag = "<font color=\"" + ColorUtils.getHtmlColor(color) + "\">";
            StringBuilder ret = new StringBuilder();
            int i = 0;
            while(true) {
                int ns = text.indexOf('<', i);
                if(ns < 0) {
                    ret.append(fontTag).append(text.substring(i)).append("</font>");
                    break;
                }
                else {
                    // Plain text between tags is wrapped only when it has non-whitespace
                    // characters; a whitespace-only run is copied as it is.
                    if(i < ns && text.substring(i, ns).trim().length() > 0) {
                        ret.append(fontTag).append(text.substring(i, ns)).append("</font>");
                    }
                    else {
                        ret.append(text.substring(i, ns));
                    }
                    i = ns;
                    // A font element is copied whole, up to and including its closing tag, so its
                    // text is not recolored; any other tag is copied up to its '>'. E.g. "a<font
                    // color=x>b</font>c" becomes colored "a", the original font element, then
                    // colored "c".
                    int ne = text.substring(i).startsWith("<font") ? text.indexOf("</font>", i) : text.indexOf('>', i);
                    if(ne >= 0) {
                        ne += text.substring(i).startsWith("<font") ? "</font>".length() : 1;
                    }
                    if(ne >= 0) {
                        ret.append(text.substring(i, ne));
                        i = ne;
                    }
                    else {
                        ret.append(text.substring(i));
                        break;
                    }//else
                }//else
            }//while
            return ret.toString();
        }//if
        else {
            return "<font color=\"" + ColorUtils.getHtmlColor(color) + "\">" + text + "</font>";
        }//else
    }

    //html
    public static String getTextSizeTag(String text, int textSizePx) {
        return "<span " + SPAN_ATTR_TYPE_NAME + "=\"" + SPAN_ATTR_TYPE_SIZE + "\" " + SPAN_ATTR_SIZE_VALUE + "=\"" + textSizePx + "\">" + text + "</span>";
    }

    //html
    public static String getRelativeTextSizeTag(String text, float proportion) {
        return getRelativeTextSizeTagStart(proportion) + text + "</span>";
    }

    //html
    public static String getBoldTag(String text) {
        return "<b>" + text + "</b>";
    }

    //html
    public static String getUnderlineTag(String text) {
        return "<u>" + text + "</u>";
    }

    //html
    public static String getImgTag(String name) {
        return "<img src=\"" + name + "\" />";
    }

    //html
    public static String getDelayTextHtml(Context context, int currentDelayRealForSort, String currentDelayText, boolean isDelayExpectedText) {
        // Explicit delay text wins and is shown red. Otherwise a negative delay gives no text, 0
        // gives an on-time message in green, and a positive value is put in place of "^d^". Its
        // color is green up to 5, orange from 6 to 19 and red from 20; e.g. 12 is orange.
        return !TextUtils.isEmpty(currentDelayText) ?
                CustomHtml.getFontColorTag(currentDelayText, context.getResources().getColor(R.color.red_1)) :
                (
                    currentDelayRealForSort < 0 ? "" :
                    currentDelayRealForSort == 0 ? CustomHtml.getFontColorTag(context.getString(isDelayExpectedText ? R.string.delay_expected_on_time : R.string.delay_current_on_time), context.getResources().getColor(R.color.green_1)) :
                    CustomHtml.getFontColorTag(context.getString(isDelayExpectedText ? R.string.delay_expected : R.string.delay_current).replace("^d^", String.valueOf(currentDelayRealForSort)), context.getResources().getColor(currentDelayRealForSort <= 5 ? R.color.green_1 : (currentDelayRealForSort < 20 ? R.color.orange : R.color.red_1)))
                );
    }

    //html
    public static String getCurrentDelayShortText(final Context context, final int currentDelayRealForSort, final String currentDelayText) {
        // Same precedence and color thresholds as getDelayTextHtml, but a delay of 0 gives "0"
        // plus the minute abbreviation in green, not an on-time message.
        return !TextUtils.isEmpty(currentDelayText) ?
                CustomHtml.getFontColorTag(currentDelayText, context.getResources().getColor(R.color.red_1)) :
                (
                        currentDelayRealForSort < 0 ? "" :
                                CustomHtml.getFontColorTag(String.valueOf(currentDelayRealForSort) + " " + context.getString(R.string.minute_abbrev), context.getResources().getColor(currentDelayRealForSort <= 5 ? R.color.green_1 : (currentDelayRealForSort < 20 ? R.color.orange : R.color.red_1)))
                );
    }

    //html
    public static String getTransferIconHtml() {
        return getTtFontHtmlTag(248);
    }

    //html
    public static String getVehIconHtml(Context context, int trType) {
        // A transport type with no case keeps tc at 0, so it yields an empty string rather than a
        // glyph.
        int tc = 0;
        switch (trType) {
            case CrwsEnums.CrwsTrType.TRAIN: tc = 251;
                break;
            case CrwsEnums.CrwsTrType.BUS: tc = 247;
                break;
            case CrwsEnums.CrwsTrType.TRAM: tc = 252;
                break;
            case CrwsEnums.CrwsTrType.TROL: tc = 253;
                break;
            case CrwsEnums.CrwsTrType.METRO: tc = 35;
                break;
            case CrwsEnums.CrwsTrType.SHIP: tc = 250;
                break;
            case CrwsEnums.CrwsTrType.AIR: tc = 246;
                break;
            case CrwsEnums.CrwsTrType.TAXI: tc = 122;
                break;
            case CrwsEnums.CrwsTrType.CABLEWAY: tc = 249;
                break;
        }//switch

        return tc == 0 ? "" : getTtFontHtmlTag(tc);
    }

    //html
    public static CharSequence getTripNameWithFixedCodes(Context context, String tripNameFormatted, ImmutableList<CrwsTrains.CrwsFixedCodeInfo> tripFixedCodes) {
        // With no fixed codes the name is returned as a plain string, unparsed; otherwise the
        // codes follow two spaces in the app's black and the whole string is parsed as HTML.
        return tripFixedCodes.size() == 0 ? tripNameFormatted : CustomHtml.fromHtmlWithCustomSpans(context, tripNameFormatted + CustomHtml.getHardSpaces2(2) + CustomHtml.getFontColorTag(getFixedCodesHtml(tripFixedCodes), context.getResources().getColor(R.color.colorAppBlack)));
    }

    //html
    public static CharSequence getStationNameWithFixedCodes(Context context, String stationNameFormatted, ImmutableList<CrwsTrains.CrwsFixedCodeInfo> stationFixedCodes, ImmutableList<CrwsTrains.CrwsFixedCodeInfo> stopFixedCodes) {
        // Station codes keep their own colors, while stop codes are colored grey and come after
        // one space; a list whose codes have no text or font text adds nothing.
        if(stationFixedCodes.size() == 0 && stopFixedCodes.size() == 0) {
            return stationNameFormatted;
        }
        else {
            String stationFixedCodesText = getFixedCodesHtml(stationFixedCodes);
            String stopFixedCodesText = getFixedCodesHtml(stopFixedCodes);
            StringBuilder ret = new StringBuilder(stationNameFormatted);
            if(stationFixedCodesText.length() > 0) {
                ret.append(CustomHtml.getHardSpaces2(2)).append(stationFixedCodesText);
            }//if
            if(stopFixedCodesText.length() > 0) {
                ret.append(" ").append(CustomHtml.getFontColorTag(stopFixedCodesText, context.getResources().getColor(R.color.colorAppGrey)));
            }//if
            return CustomHtml.fromHtmlWithCustomSpans(context, ret.toString());
        }//else
    }

    /**
     * Each code uses its font text when present, turned into icon glyphs, or else its plain text;
     * platform codes are colored green. noteTagsState tracks whether the icon-font spans are open,
     * so consecutive font codes share one pair of spans.
     */
    public static String getFixedCodesHtml(ImmutableList<CrwsTrains.CrwsFixedCodeInfo> fixedCodes) {
        if(fixedCodes.size() == 0) {
            return "";
        }
        else {
            StringBuilder ret = new StringBuilder();
            int noteTagsState = NOTE_TAGS_STATE_NONE;
            for(CrwsTrains.CrwsFixedCodeInfo fc : fixedCodes) {
                // Separators are added before the state change, so the spaces stay outside any
                // icon-font span that opens next.
                if(ret.length() > 0 && ret.charAt(ret.length() - 1) != ' ') {
                    ret.append(' ');
                }
                String htmlText = "";
                if (!TextUtils.isEmpty(fc.getTtText())) {
                    if(ret.length() > 0) {
                        ret.append(' ');
                    }
                    noteTagsState = setupNoteInnerTags(ret, noteTagsState, NOTE_TAGS_STATE_IN_TT_FONT);
                    htmlText = getTtFontCharsFromCrwsTtText(fc.getTtText());
                } else if (!TextUtils.isEmpty(fc.getText())) {
                    if(ret.length() > 0) {
                        ret.append(' ');
                    }
                    noteTagsState = setupNoteInnerTags(ret, noteTagsState, NOTE_TAGS_STATE_IN_TEXT);
                    htmlText = fc.getText();
                }
                if(htmlText.length() > 0) {
                    ret.append(getColoredHtmlIfIsPlatform(htmlText, fc.getIsPlatform()));
                }
            }//for fc
            // The last switch to NONE closes the spans if the last code used the icon font,
            // keeping the tags balanced.
            setupNoteInnerTags(ret, noteTagsState, NOTE_TAGS_STATE_NONE);
            return ret.toString();
        }//else
    }

    public static String getColoredHtmlIfIsPlatform(String htmlText, boolean isPlatform) {
        // Takes its resources from the global application context, not from a caller's context.
        return isPlatform ? CustomHtml.getFontColorTag(htmlText, GlobalContext.get().getAndroidContext().getResources().getColor(R.color.green_1)) : htmlText;
    }


    public static String getTtFontHtmlTagFromCrwsTtText(String ttText) {
        return getTtFontHtmlTag(getTtFontCharsFromCrwsTtText(ttText));
    }

    private static String getTtFontCharsFromCrwsTtText(String ttText) {
        // Each character is encoded as a Cp1250 byte, and the unsigned byte value picks the glyph;
        // e.g. byte 0x41 becomes U+F041.
        byte[] bytes = ttText.getBytes(Charset.forName("Cp1250"));
        StringBuilder ret = new StringBuilder(bytes.length);
        for(int i = 0; i < bytes.length; ++i) {
            // Masking with 0xFF keeps bytes above 127 from turning into negative offsets.
            ret.append(getTtFontChar(bytes[i] & 0xFF));
        }//for i
        return ret.toString();
    }

    private static char getTtFontChar(int code) {
        // Places every glyph code in the 0xF000 block that the timetable font is drawn with.
        return (char)(0xF000 + code);
    }

    private static String getTtFontHtmlTag(int code) {
        return getTtFontHtmlTag(Character.toString(getTtFontChar(code)));
    }

    private static String getTtFontHtmlTag(String text) {
        return "<span " + SPAN_ATTR_TYPE_NAME + "=\"" + SPAN_ATTR_TYPE_TT_FONT + "\">" + text + "</span>";
    }

    /**
     * States for setupNoteInnerTags: NONE means no spans open, IN_TEXT means plain text with no
     * spans, and IN_TT_FONT means a relative-size span and an icon-font span are open.
     */
    private static final int NOTE_TAGS_STATE_NONE = 0;
    private static final int NOTE_TAGS_STATE_IN_TT_FONT = 1;
    private static final int NOTE_TAGS_STATE_IN_TEXT = 2;

    private static int setupNoteInnerTags(StringBuilder html, int oldState, int newState) {
        // Equal states change nothing, so repeated font codes do not reopen spans.
        if(oldState != newState) {
            // Leaving the icon-font state closes two spans, the font span and the 110% size span,
            // in the reverse order they were opened.
            if(oldState == NOTE_TAGS_STATE_IN_TT_FONT) {
                html.append("</span>").append("</span>");
            }
            switch (newState) {
                case NOTE_TAGS_STATE_NONE:
                case NOTE_TAGS_STATE_IN_TEXT:
                    break;
                case NOTE_TAGS_STATE_IN_TT_FONT: {
                    html.append(getRelativeTextSizeTagStart(1.10f))
                            .append("<span ").append(SPAN_ATTR_TYPE_NAME).append("=\"").append(SPAN_ATTR_TYPE_TT_FONT).append("\">");
                    break;
                }
                default: throw new Exceptions.NotImplementedException();
            }
        }//if
        // Returns the new state so the caller can keep it for its next call.
        return newState;
    }

    private static String getRelativeTextSizeTagStart(float proportion) {
        // The proportion is stored as a whole percent, truncated; 1.10 becomes "110", which the
        // handler divides by 100 back to 1.1.
        return "<span " + SPAN_ATTR_TYPE_NAME + "=\"" + SPAN_ATTR_TYPE_RELATIVE_SIZE + "\" " + SPAN_ATTR_SIZE_VALUE + "=\"" + ((int)(proportion * 100f)) + "\">";
    }

    public static Spanned fromHtmlWithCustomSpans(Context context, String source) {
        return fromHtmlWithCustomSpans(context, source, null);
    }

    public static Spanned fromHtmlWithCustomSpans(Context context, String source, Html.ImageGetter imageGetter) {
        return fromHtmlWithCustomSpans(context, source, imageGetter, null);
    }

    public static Spanned fromHtmlWithCustomSpans(Context context, String source, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        // Newlines are turned into break tags so that line breaks in the source survive parsing.
        String src = source.indexOf('\n') >= 0 ? source.replace("\n", TAG_LINE_BREAK) : source;
        // A new handler is made on each call because it keeps the state of one parse; the result
        // is copied into an immutable SpannedString.
        return SpannedString.valueOf(Html.fromHtml(src, imageGetter, new CustomTagHandler(context, tagHandler)));
    }

    /**
     * Handles the custom span classes and passes every other tag to the optional handler the
     * caller gave.
     */
    private static class CustomTagHandler implements Html.TagHandler {

        private final Context context;
        private final Html.TagHandler providedTagHandler;
        /**
         * Holds one entry for each open span tag, and null for span classes not handled here, so
         * every end tag pops the entry of its own start tag.
         */
        private final Stack<IHtmlTagSpan> spansStack = new Stack<IHtmlTagSpan>();

        public CustomTagHandler(Context context, Html.TagHandler providedTagHandler) {
            this.context = context;
            this.providedTagHandler = providedTagHandler;
        }

        @Override
        public boolean handleStartTag(String tag, Attributes attributes, Editable output, XMLReader xmlReader) {
            boolean ret;
            if(tag.equalsIgnoreCase(SPAN_TAG)) {
                String spanType = attributes.getValue("", SPAN_ATTR_TYPE_NAME);
                if(SPAN_ATTR_TYPE_TT_FONT.equalsIgnoreCase(spanType)) {
                    spansStack.push(processTtFontStart(output));
                    ret = true;
                }
                else if(SPAN_ATTR_TYPE_SIZE.equalsIgnoreCase(spanType)) {
                    spansStack.push(processSizeStart(output, attributes));
                    ret = true;
                }
                else if(SPAN_ATTR_TYPE_RELATIVE_SIZE.equalsIgnoreCase(spanType)) {
                    spansStack.push(processRelativeSizeStart(output, attributes));
                    ret = true;
                }
                else {
                    // Pushing null keeps the stack in step with end tags for spans this handler
                    // does not style.
                    spansStack.push(null);
                    ret = providedTagHandler != null && providedTagHandler.handleStartTag(tag, attributes, output, xmlReader);
                }
            }//if
            else {
                // Non-span tags never touch the stack, and count as unhandled when no caller
                // handler exists.
                ret = providedTagHandler != null && providedTagHandler.handleStartTag(tag, attributes, output, xmlReader);
            }//else
            return ret;
        }

        @Override
        public boolean handleEndTag(String tag, Editable output, XMLReader xmlReader) {
            boolean ret;
            if(tag.equalsIgnoreCase(SPAN_TAG)) {
                // Span tags nest, so the top of the stack belongs to the span now closing.
                IHtmlTagSpan spanTag = spansStack.pop();
                if (spanTag instanceof CustomTypefaceSpan) {
                    processTtFontEnd(output);
                    ret = true;
                }
                else if (spanTag instanceof AbsoluteSizeSpan) {
                    processSizeEnd(output);
                    ret = true;
                }
                else if (spanTag instanceof RelativeSizeSpan) {
                    processRelativeSizeEnd(output);
                    ret = true;
                }
                else {
                    if (spanTag != null) {
                        throw new RuntimeException();
                    }
                    ret = providedTagHandler != null && providedTagHandler.handleEndTag(tag, output, xmlReader);
                }
            }//if
            else {
                ret = providedTagHandler != null && providedTagHandler.handleEndTag(tag, output, xmlReader);
            }//else
            return ret;
        }

        /**
         * Opens the span as a zero-length SPAN_MARK_MARK marker at the current end; the end
         * handler looks for that flag to find spans still open.
         */
        private CustomTypefaceSpan processTtFontStart(Editable output) {
            int len = output.length();
            CustomTypefaceSpan span = new CustomTypefaceSpan("sans-serif", CustomHtml.getTtFontTypeface(context));
            output.setSpan(span, len, len, Spannable.SPAN_MARK_MARK);
            return span;
        }

        /**
         * Finds the newest still-open marker, removes it, and sets it again over the text added
         * since, as EXCLUSIVE_EXCLUSIVE so it no longer counts as open and no longer grows.
         */
        private void processTtFontEnd(Editable output) {
            int len = output.length();
            Object span = getLast(output, CustomTypefaceSpan.class);
            int startPt = output.getSpanStart(span);
            output.removeSpan(span);
            // A span that wrapped no text is dropped instead of being set over an empty range.
            if (startPt != len) {
                output.setSpan(span, startPt, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        private AbsoluteSizeSpan processSizeStart(Editable output, Attributes attributes) {
            int len = output.length();
            // A missing or non-integer size attribute makes parseInt throw NumberFormatException.
            AbsoluteSizeSpan span = new AbsoluteSizeSpan(Integer.parseInt(attributes.getValue("", SPAN_ATTR_SIZE_VALUE)));
            output.setSpan(span, len, len, Spannable.SPAN_MARK_MARK);
            return span;
        }

        private void processSizeEnd(Editable output) {
            int len = output.length();
            Object span = getLast(output, AbsoluteSizeSpan.class);
            int startPt = output.getSpanStart(span);
            output.removeSpan(span);
            if (startPt != len) {
                output.setSpan(span, startPt, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        private RelativeSizeSpan processRelativeSizeStart(Editable output, Attributes attributes) {
            int len = output.length();
            // The attribute holds a percentage, so "110" becomes a factor of 1.1.
            RelativeSizeSpan span = new RelativeSizeSpan(Integer.parseInt(attributes.getValue("", SPAN_ATTR_SIZE_VALUE)) / 100f);
            output.setSpan(span, len, len, Spannable.SPAN_MARK_MARK);
            return span;
        }

        private void processRelativeSizeEnd(Editable output) {
            int len = output.length();
            Object span = getLast(output, RelativeSizeSpan.class);
            int startPt = output.getSpanStart(span);
            output.removeSpan(span);
            if (startPt != len) {
                output.setSpan(span, startPt, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        /**
         * Scans the spans of the given kind from the array's end and returns the first one still
         * flagged SPAN_MARK_MARK, so the most recent open span closes before any outer span of the
         * same kind; it returns null when none is open.
         */
        private Object getLast(Editable text, Class kind) {
            Object[] objs = text.getSpans(0, text.length(), kind);
            if (objs.length == 0) {
                return null;
            } else {
                for(int i = objs.length; i > 0; --i) {
                    if (text.getSpanFlags(objs[i-1]) == Spannable.SPAN_MARK_MARK) {
                        return objs[i-1];
                    }
                }//for i
                return null;
            }//else
        }
    }

}
