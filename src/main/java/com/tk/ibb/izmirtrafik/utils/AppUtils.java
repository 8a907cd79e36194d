package com.tk.ibb.izmirtrafik.utils;

import android.content.Context;
import android.graphics.Paint;

import com.tk.ibb.izmirtrafik.R;

public class AppUtils {

    /**
     * Maps a transport type code to its vehicle icon. Codes 0, 4 and any unknown code give 0,
     * which is not a valid resource id.
     */
    public static int getVehIconResource(int trType) {
        int iconResource;
        switch (trType) {
            case 0:
                iconResource = 0;
                break;
            case 1:// TRAIN
                iconResource = R.drawable.ic_publictransport_icn_train;
                break;
            case 2: // BUS
                iconResource = R.drawable.ic_publictransport_icn_bus;
                break;
            case 3: // TRAM
                iconResource = R.drawable.ic_publictransport_icn_tram;
                break;
            case 5:
                iconResource = R.drawable.ic_publictransport_icn_metro;
                break;
            case 6:
                iconResource = R.drawable.ic_publictransport_icn_ship;
                break;
            default:
                iconResource = 0;
                break;
        }
        return iconResource;
    }

    public static Paint getMarkerPaint(int color) {
        Paint markerPaint = new Paint();
        markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        markerPaint.setAntiAlias(true);
        // Integer.MIN_VALUE means no color, the same value optIntNotNull returns for a missing
        // field. In that case the paint keeps its default color.
        if (color > Integer.MIN_VALUE) {
            markerPaint.setColor(color);
        }
        return markerPaint;
    }

    /**
     * Değer null ya da boşsa, yerine {n/a} metni döndürülür.
     * @param context the context
     * @param value the value
     * @return value, or the text of {@link R.string#string_na} if value is null or empty
     */
    public static String getStringValueOrNA(Context context, String value) {
        // An empty string counts as missing too.
        if (value == null || value.length() <= 0) {
            return context.getString(R.string.string_na);
        }
        return value;
    }
}
