/*
 * Builds and caches map marker icons. Each icon is a round background with an optional filled
 * circle and outlined ring in the given colors. The types other than normal add a start, end or
 * transfer glyph, with the background placed in the glyph's bottom-left corner.
 * createMarkerOptions looks up a key made of both colors and the type, renders a bitmap only when
 * the cache has nothing for that key, then wraps the descriptor in new MarkerOptions. setAnchor
 * sets the anchor so the circle center lands on the map coordinate. The constructor loads the
 * drawables, radii and colors once for every call to share, while the two paints have their colors
 * reset on each render.
 */
package com.tk.ibb.izmirtrafik.public_transport.style;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.CustomCollections;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.BitmapUtils;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.ViewUtils;

public class MapPinCache {

    /**
     * Type codes accepted by createMarkerOptions. NORMAL is sized by the background alone, and
     * every other type is sized by the start glyph. The FLAG variants draw their glyph without the
     * colored foreground dot that START, END and TRANSFER add.
     */
    public static final int MARKER_TYPE_NORMAL = 0;
    public static final int MARKER_TYPE_START = 1;
    public static final int MARKER_TYPE_END = 2;
    public static final int MARKER_TYPE_TRANSFER = 3;
    public static final int MARKER_TYPE_START_FLAG = 4;
    public static final int MARKER_TYPE_END_FLAG = 5;
    public static final int MARKER_TYPE_TRANSFER_FLAG = 6;

    private final Context context;
    private final Paint paintFill;
    private final Paint paintStroke;
    private final Drawable pinBg;
    private final Drawable pinStart;
    private final Drawable pinEnd;
    private final Drawable pinTransfer;
    private final int circleBgRadius;
    private final int circleMiddleRadius;
    private final int circleFgRadius;
    private final int colorStart;
    private final int colorEnd;
    private final int colorTransfer;
    /**
     * Holds rendered descriptors keyed by MapPinKey, so equal color and type triples reuse one
     * bitmap instead of drawing it again.
     */
    private final CustomCollections.CacheWeakRef<MapPinKey, BitmapDescriptor> cache = new CustomCollections.CacheWeakRef<>();

    @SuppressWarnings("deprecation")
    public MapPinCache(Context context) {
        this.context = context;

        Resources res = context.getResources();
        pinBg = BitmapUtils.getDrawableWithIntrisicBounds(context, R.drawable.map_marker_basic_circle);
        pinStart = VectorDrawableCompat.create(res, R.drawable.ic_searchconnections_map_routestart, null);
        pinEnd = VectorDrawableCompat.create(res, R.drawable.ic_searchconnections_map_routefinish, null);
        pinTransfer = VectorDrawableCompat.create(res, R.drawable.ic_searchconnections_map_routetransfer, null);

        paintFill = new Paint();
        paintFill.setColor(Color.BLACK);
        paintFill.setAntiAlias(true);
        paintFill.setStyle(Paint.Style.FILL);

        paintStroke = new Paint();
        paintStroke.setColor(Color.BLACK);
        paintStroke.setAntiAlias(true);
        paintStroke.setStyle(Paint.Style.STROKE);
        // The ring outline is 2dp wide, converted to pixels for this screen.
        paintStroke.setStrokeWidth(ViewUtils.getPixelsFromDp(context, 2.0f));

        // The radii are given in dp and cast to int, which truncates them. At density 2.0 this
        // gives 14, 7 and 6 px, and at 1.5 it gives 10, 5 and 4 px.
        float density = context.getResources().getDisplayMetrics().density;
        circleBgRadius = (int) (7 * density);
        circleMiddleRadius = (int) (3.5f * density);
        circleFgRadius = (int) (3 * density);

        colorStart = res.getColor(R.color.green_2);
        colorEnd = res.getColor(R.color.red_map_pin);
        colorTransfer = res.getColor(R.color.material_blue_grey_800);
    }

    public MarkerOptions createMarkerOptions(int primaryColor, int secondaryColor, int markerType) {
        MapPinKey key = new MapPinKey(primaryColor, secondaryColor, markerType);

        // A null result means no descriptor is held for this key, so the bitmap is rendered and
        // stored again.
        BitmapDescriptor bitmapDescriptor = cache.get(key);
        if (bitmapDescriptor == null) {
            float circleX, circleY;
            int width, height;
            // For NORMAL the circle sits at the bitmap center. For other types the bitmap takes
            // the glyph's size and the circle is centered on the background in the bottom-left
            // corner: a 20x20 background on a 40x60 glyph puts it at (10, 50).
            if (markerType == MARKER_TYPE_NORMAL) {
                width = pinBg.getIntrinsicWidth();
                height = pinBg.getIntrinsicHeight();

                circleX = width / 2.0f;
                circleY = height / 2.0f;
            } else {
                width = pinStart.getIntrinsicWidth();
                height = pinStart.getIntrinsicHeight();

                circleX = pinBg.getIntrinsicWidth() / 2.0f;
                circleY = height - (pinBg.getIntrinsicHeight() / 2.0f);
            }
            // An ARGB_8888 bitmap starts fully transparent, so only the drawn shapes show on the
            // map.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);

            if (markerType == MARKER_TYPE_NORMAL) {
                pinBg.draw(canvas);
            } else {
                if (markerType == MARKER_TYPE_START_FLAG || markerType == MARKER_TYPE_END_FLAG || markerType == MARKER_TYPE_TRANSFER_FLAG) {
                    canvas.save();
                    // Shifts the background down by the height difference so it lines up with
                    // circleY. save and restore keep that shift from moving the glyph drawn later.
                    canvas.translate(0, pinStart.getIntrinsicHeight() - pinBg.getIntrinsicHeight());

                    pinBg.draw(canvas);

                    canvas.restore();

                } else {
                    canvas.save();
                    canvas.translate(0, pinStart.getIntrinsicHeight() - pinBg.getIntrinsicHeight());

                    pinBg.draw(canvas);

                    canvas.restore();
                }
            }

            // A primary color of 0 (fully transparent) or white skips the filled circle and leaves
            // the plain background showing.
            if ((primaryColor != 0) && (primaryColor != Color.WHITE)) {
                paintFill.setColor(primaryColor);
                canvas.drawCircle(circleX, circleY, circleBgRadius, paintFill);
            }

            // The ring is drawn after the fill so it sits on top of it. A secondary color of 0
            // skips the ring.
            if (secondaryColor != 0) {
                paintStroke.setColor(secondaryColor);
                canvas.drawCircle(circleX, circleY, circleMiddleRadius, paintStroke);
            }
            // For START, END and TRANSFER the fixed-color dot is drawn before the glyph, so the
            // glyph paints over it. The FLAG types draw only the glyph.
            if (markerType != MARKER_TYPE_NORMAL) {
                if (markerType == MARKER_TYPE_START) {
                    paintFill.setColor(colorStart);
                    canvas.drawCircle(circleX, circleY, circleFgRadius, paintFill);
                }
                if (markerType == MARKER_TYPE_START || markerType == MARKER_TYPE_START_FLAG) {
                    pinStart.draw(canvas);
                }
                if (markerType == MARKER_TYPE_END) {
                    paintFill.setColor(colorEnd);
                    canvas.drawCircle(circleX, circleY, circleFgRadius, paintFill);
                }
                if (markerType == MARKER_TYPE_END || markerType == MARKER_TYPE_END_FLAG) {
                    pinEnd.draw(canvas);
                }
                if (markerType == MARKER_TYPE_TRANSFER) {
                    paintFill.setColor(colorTransfer);
                    canvas.drawCircle(circleX, circleY, circleFgRadius, paintFill);
                }
                if (markerType == MARKER_TYPE_TRANSFER || markerType == MARKER_TYPE_TRANSFER_FLAG) {
                    pinTransfer.draw(canvas);
                }
            }
            // The descriptor is stored before use, so the next call with the same colors and type
            // skips rendering.
            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bmp);
            cache.put(key, bitmapDescriptor);
        }

        // Each call returns fresh MarkerOptions, so callers can change them without touching other
        // markers that share the cached icon.
        MarkerOptions ret = new MarkerOptions();
        ret.icon(bitmapDescriptor);
        setAnchor(ret, markerType);
        return ret;
    }

    /**
     * The anchor is the circle center as a fraction of the icon size, so the circle, not the
     * glyph, sits on the coordinate. A 20x20 background on a 40x60 glyph gives (0.25, about 0.83).
     */
    private void setAnchor(MarkerOptions m, int markerType) {
        if (markerType == MARKER_TYPE_NORMAL) {
            m.anchor(0.5f, 0.5f);
        } else {
            float x = pinBg.getIntrinsicWidth() / 2.0f;
            float y = pinStart.getIntrinsicHeight() - (pinBg.getIntrinsicHeight() / 2.0f);
            float w = pinStart.getIntrinsicWidth();
            float h = pinStart.getIntrinsicHeight();
            m.anchor(x / w, y / h);
        }
    }

    /**
     * Cache key made of the two colors and the type. hashCode weights them by 29 squared, 29 and
     * 1, plus a constant; overflow just wraps. For example, (1, 2, 3) gives 841 + 58 + 3 + 414613
     * = 415515.
     */
    private static class MapPinKey {
        public final int primaryColor;
        public final int secondaryColor;
        public final int markerType;

        public MapPinKey(int primaryColor, int secondaryColor, int markerType) {
            this.primaryColor = primaryColor;
            this.secondaryColor = secondaryColor;
            this.markerType = markerType;
        }

        @Override
        public int hashCode() {
            return  primaryColor * (29 * 29) +
                    secondaryColor * 29 +
                    markerType + (493 * 29 * 29);
        }

        @Override
        public boolean equals(Object o) {
            // Equal only when all three fields match, the same fields hashCode uses.
            return this == o ||
                (o instanceof MapPinKey) &&
                (o != null) &&
                (this.primaryColor == ((MapPinKey)o).primaryColor) &&
                (this.secondaryColor == ((MapPinKey)o).secondaryColor) &&
                (this.markerType == ((MapPinKey)o).markerType);
        }
    }
}
