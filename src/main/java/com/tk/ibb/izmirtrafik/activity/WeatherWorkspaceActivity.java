/*
 * Shows current weather readings as drawn map markers on a styled Google map, and refreshes them
 * periodically while the screen is visible. Once the map is ready, getData starts a WeatherTask
 * that fetches a JSON response off the main thread. onPostExecute passes the result to setData,
 * which turns each of up to four readings into a marker whose icon is a bitmap built by
 * getLabeledMarkerOptions. The bitmap shows temperature, wind speed, a rotated wind icon and fog
 * or precipitation icons. The first successful user-triggered load starts polling, and each poll
 * tick calls getData(true), which replaces all markers. Paints, text bounds and the marker size
 * are created lazily, cached in fields and reused by every marker.
 */
package com.tk.ibb.izmirtrafik.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.activity.base.BaseActivityWithLocation;
import com.tk.ibb.izmirtrafik.api.IzmirApi;
import com.tk.ibb.izmirtrafik.model.MeteoObject;
import com.tk.ibb.izmirtrafik.model.WeatherObject;
import com.tk.ibb.izmirtrafik.utils.AppUtils;
import com.tk.ibb.izmirtrafik.utils.Utils;
import com.tk.ibb.izmirtrafik.utils.ViewUtils;

import java.text.NumberFormat;
import java.util.HashMap;

import retrofit.RestAdapter;
import retrofit.RetrofitError;

import timber.log.Timber;

public class WeatherWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback,
        BaseActivityWithLocation.ILocationListener, WorkspaceActivity.IPollingListener {
    private static final float DEFAULT_CAMERA_ZOOM = 11f;

    /**
     * Icon sizes are multiples of msgLineHeight. For example, with a line height of 20 px the wind
     * icon is 24 px, the precipitation icon 38 px and the fog icon 26 px square.
     */
    private static final double WIND_SCALE_RATIO = 1.2;
    private static final double PREC_SCALE_RATIO = 1.9;
    private static final double FOG_SCALE_RATIO = 1.3;

    /**
     * The most recently started fetch. getData checks its status so that polls do not overlap, and
     * onStart only resumes polling once it is non-null, meaning at least one load has been
     * started.
     */
    private AsyncTask<Boolean, Void, WeatherObject> weatherTask;
    private Context mContext;
    private WeatherWorkspaceActivity mActivity;
    /**
     * Maps each marker on the map to the reading it shows. A polling refresh uses the keys to
     * remove the old markers before adding new ones.
     */
    private HashMap<Marker, MeteoObject> markersDataHashMap;
    private Typeface markerCustomFontBold;
    private Typeface markerCustomFontLight;
    private VectorDrawableCompat fogVectorDrawable;
    private Drawable windVectorDrawable;
    private VectorDrawableCompat precipitationVectorDrawable;
    private Handler mHandler;
    private Paint markerPaintTransOuterBkg;
    private Paint markerPaintTransInnerBkg;
    private Paint markerTextPaintTitle;
    private Paint markerTextPaintTitleUnit;
    private Paint markerTextPaintMsg1;
    private Paint markerTextPaintMsgUnit;
    private Paint markerTextPaintMsg2;
    private Paint markerPaintLine;
    private float markerTextTitleSize;
    private float markerTextTitleUnitSize;
    private float markerTextTitleMsgSize;
    private float markerTextTitleMsgUnitSize;
    private int ovalSizePad;
    /**
     * Set to -1 until the first marker is built. The side length is then computed once and reused,
     * so every marker bitmap has the same size as the first.
     */
    private int ovalSide = -1;
    private Rect titleTextBounds;
    private Rect titleUnitTextBounds;
    private Rect msg1TextBounds;
    private Rect msg1UnitTextBounds;

    private int innerOvalSidePadding;
    /**
     * Set to -1 until the first marker is built. It then holds the pixel height of the first wind
     * speed text and sizes every icon and text offset on later markers.
     */
    private int msgLineHeight = -1;

    public static Intent createIntent(Context context) {
        return new Intent(context, WeatherWorkspaceActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_workspace);
        initWorkspaceMap(true);

        initSwipeRefreshLayout(R.color.colorAppWeather, R.color.colorAppWeather);

        // Both point to this instance. mActivity is what initialPolling receives in setData.
        mContext = mActivity = this;

        mHandler = new Handler();

        innerOvalSidePadding = (int) getResources().getDimension(R.dimen.marker_weather_inner_oval_padding);

        markersDataHashMap = new HashMap<>();

        markerTextTitleSize = getResources().getDimension(R.dimen.text_huge_most);
        markerTextTitleUnitSize = getResources().getDimension(R.dimen.text_big);

        markerTextTitleMsgSize = getResources().getDimension(R.dimen.text_big);
        markerTextTitleMsgUnitSize = getResources().getDimension(R.dimen.text_medium);

        ovalSizePad = (int) getResources().getDimension(R.dimen.text_huger);

        markerCustomFontBold = Typeface.createFromAsset(getAssets(), "fonts/Induit_Bold.otf");
        markerCustomFontLight = Typeface.createFromAsset(getAssets(), "fonts/Induit_Light.otf");

        showWorkspaceToolbar(R.drawable.ic_back_icon_black, true, R.drawable.ic_workspace_tile_weather,
                getString(R.string.title_weather), R.color.colorAppBlack, -1,
                false, R.drawable.ic_workspace_btn_center_black, true,
                R.drawable.ic_workspace_btn_zoomout_black, true, new IWorkspaceToolbarClickListener() {

                    @Override
                    public void onInfoBtnClick() {

                    }

                    @Override
                    public void onMapMyLocBtnClick() {
                        zoomToCurrLocation(DEFAULT_CAMERA_ZOOM);
                    }

                    @Override
                    public void onMapZoomOutClick() {
                        zoomToDefaultLocation(DEFAULT_CAMERA_ZOOM);
                    }
                });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        // Data is first requested in onMapReady rather than here, because setData adds markers
        // through getMap().
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        try {
            // Customise the styling of the base map using a JSON object defined
            // in a raw resource file.
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.meteo));

        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }
        // Keeps whatever target the map currently has and changes only the zoom.
        getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(googleMap.getCameraPosition().target, DEFAULT_CAMERA_ZOOM));

        // The first load counts as user-initiated, so it shows the refresh spinner and, on
        // failure, a dialog.
        getData(false);
    }

    @Override
    public void onPollingUpdate() {
        getData(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopPolling();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polling is resumed only after a fetch has been started at least once. Before that,
        // setData starts polling itself on the first successful load.
        if (weatherTask != null) {
            startPolling();
        }
    }

    private void getData(boolean fromPolling) {
        // A user-initiated load shows the spinner and always starts a new task, even if another
        // one is still running.
        if (Utils.checkInternetConnection(mContext) && !fromPolling) {
            getSwipeRefreshLayout().setRefreshing(true);
            weatherTask = new WeatherTask().execute(false, null, null);
        } else if (Utils.checkInternetConnection(mContext) && fromPolling) {
            // A poll tick is skipped while the previous fetch is still pending or running, so slow
            // responses do not pile up requests. The three execute arguments become the varargs
            // array, and only the first element is read.
            if (weatherTask.getStatus() == AsyncTask.Status.PENDING || weatherTask.getStatus() == AsyncTask.Status.RUNNING) {
            } else {
                weatherTask = new WeatherTask().execute(true, null, null);
            }
        } else {
            // Without a connection, a poll tick is dropped silently. Only a user-initiated load
            // hides the spinner and shows the no-connection dialog.
            if (!fromPolling) {
                getSwipeRefreshLayout().setRefreshing(false);
                showDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), DIALOG_NO_DATA);
            }
        }
    }

    private void setData(WeatherObject weather, boolean fromPolling) {
        // The data counts as usable if at least one of the four readings is present. A null
        // weather object, which doInBackground returns on error or an empty response, falls
        // through to the no-data branch.
        if (weather != null && (weather.getEastObject() != null || weather.getSouthObject() != null
                || weather.getWestObject() != null || weather.getNorthObject() != null)) {
            // A poll replaces markers wholesale. Removing them from the map and clearing the map
            // of readings keeps the two in step.
            if (fromPolling) {
                for (Marker m : markersDataHashMap.keySet()) {
                    m.remove();
                }
                markersDataHashMap.clear();
            } else {
                // init polling for periodical updates, while the screen is shown; else onStart
                // starts it.
                initialPolling(mActivity);
                startPollingWhileShown();
            }

            Marker marker;

            // Each present reading gets its own marker. Absent ones are skipped, so from one to
            // four markers appear.
            if (weather.getNorthObject() != null) {
                marker = getMap().addMarker(getLabeledMarkerOptions(weather.getNorthObject()));
                markersDataHashMap.put(marker, weather.getNorthObject());
            }

            if (weather.getEastObject() != null) {
                marker = getMap().addMarker(getLabeledMarkerOptions(weather.getEastObject()));
                markersDataHashMap.put(marker, weather.getEastObject());
            }

            if (weather.getSouthObject() != null) {
                marker = getMap().addMarker(getLabeledMarkerOptions(weather.getSouthObject()));
                markersDataHashMap.put(marker, weather.getSouthObject());
            }

            if (weather.getWestObject() != null) {
                marker = getMap().addMarker(getLabeledMarkerOptions(weather.getWestObject()));
                markersDataHashMap.put(marker, weather.getWestObject());
            }

        } else {
            // Failed or empty polls keep the markers from the previous load on screen and show no
            // dialog.
            if (!fromPolling) {
                showDialog(getString(R.string.dialog_no_data_title), getString(R.string.workspace_weather_no_data), DIALOG_NO_DATA);
            }
        }

        // The spinner is hidden after a delay in every branch, including the no-data one.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getSwipeRefreshLayout().setRefreshing(false);
            }
        }, HIDE_SWIPE_REFRESH_LAYOUT_DELAY);
    }


    /**
     * Builds a square ARGB bitmap drawn around the reading's coordinates and anchored at its
     * centre. If meteo is null, the options are returned with no position or icon.
     */
    private MarkerOptions getLabeledMarkerOptions(MeteoObject meteo) {
        MarkerOptions opt = new MarkerOptions();
        if (meteo != null) {
            opt.position(new LatLng(meteo.getLat(), meteo.getLng()));

            // The background paints are shared by all markers. Only their colour changes per
            // marker, which is safe because each bitmap is drawn completely before the next marker
            // is built.
            if (markerPaintTransOuterBkg == null) {
                markerPaintTransOuterBkg = new Paint();
                markerPaintTransOuterBkg.setStyle(Paint.Style.FILL_AND_STROKE);
                markerPaintTransOuterBkg.setAntiAlias(true);
            }

            if (markerPaintTransInnerBkg == null) {
                markerPaintTransInnerBkg = new Paint();
                markerPaintTransInnerBkg.setStyle(Paint.Style.FILL_AND_STROKE);
                markerPaintTransInnerBkg.setAntiAlias(true);
            }

            int ovalInnerColor;
            int ovalOuterColor;
            String temperature;

            // Float.MIN_VALUE marks a missing reading
            if (meteo.getAirTemperature() <= 0 && meteo.getAirTemperature() != Float.MIN_VALUE) {
                ovalInnerColor = R.color.colorAppWeatherWhite;
                ovalOuterColor = R.color.colorAppWeatherWhite;
                temperature = NumberFormat.getInstance().format(meteo.getAirTemperature());
            } else if (meteo.getAirTemperature() <= 5 && meteo.getAirTemperature() != Float.MIN_VALUE) {
                ovalInnerColor = R.color.colorAppWeatherBlueDark;
                ovalOuterColor = R.color.colorAppWeatherBlueDark;
                temperature = NumberFormat.getInstance().format(meteo.getAirTemperature());
            } else if (meteo.getAirTemperature() <= 15 && meteo.getAirTemperature() != Float.MIN_VALUE) {
                ovalInnerColor = R.color.colorAppWeatherBlue;
                ovalOuterColor = R.color.colorAppWeatherBlue;
                temperature = NumberFormat.getInstance().format(meteo.getAirTemperature());
            } else if (meteo.getAirTemperature() <= 25 && meteo.getAirTemperature() != Float.MIN_VALUE) {
                ovalInnerColor = R.color.colorAppWeatherOrange;
                ovalOuterColor = R.color.colorAppWeatherOrange;
                temperature = NumberFormat.getInstance().format(meteo.getAirTemperature());
            } else if (meteo.getAirTemperature() <= 35 && meteo.getAirTemperature() != Float.MIN_VALUE) {
                ovalInnerColor = R.color.colorAppWeatherYellowDark;
                ovalOuterColor = R.color.colorAppWeatherYellowDark;
                temperature = NumberFormat.getInstance().format(meteo.getAirTemperature());
            } else if (meteo.getAirTemperature() > 35) {
                ovalInnerColor = R.color.colorAppWeatherYellow;
                ovalOuterColor = R.color.colorAppWeatherYellow;
                temperature = NumberFormat.getInstance().format(meteo.getAirTemperature());
            } else {
                ovalInnerColor = R.color.colorAppWeatherGrey;
                ovalOuterColor = R.color.colorAppWeatherGrey;
                temperature = getString(R.string.string_na);
            }

            // Both ovals start from the same band colour. The inner one is drawn more opaque (0.6)
            // than the outer ring (0.3), which creates the two-tone ring.
            ovalInnerColor = ViewUtils.makeColorTransparent(ContextCompat.getColor(mContext, ovalInnerColor), 0.6f);
            ovalOuterColor = ViewUtils.makeColorTransparent(ContextCompat.getColor(mContext, ovalOuterColor), 0.3f);

            markerPaintTransInnerBkg.setColor(ovalInnerColor);
            markerPaintTransOuterBkg.setColor(ovalOuterColor);

            if (markerTextPaintTitle == null) {
                markerTextPaintTitle = AppUtils.getMarkerPaint(Color.WHITE);
                markerTextPaintTitle.setTypeface(markerCustomFontBold);
                markerTextPaintTitle.setTextSize(markerTextTitleSize);
            }

            if (markerTextPaintTitleUnit == null) {
                markerTextPaintTitleUnit = AppUtils.getMarkerPaint(Color.WHITE);
                markerTextPaintTitleUnit.setTypeface(markerCustomFontBold);
                markerTextPaintTitleUnit.setTextSize(markerTextTitleUnitSize);
            }

            if (markerTextPaintMsg1 == null) {
                markerTextPaintMsg1 = AppUtils.getMarkerPaint(Color.WHITE);
                markerTextPaintMsg1.setTypeface(markerCustomFontBold);
                markerTextPaintMsg1.setTextSize(markerTextTitleMsgSize);
            }

            if (markerTextPaintMsgUnit == null) {
                markerTextPaintMsgUnit = AppUtils.getMarkerPaint(Color.WHITE);
                markerTextPaintMsgUnit.setTypeface(markerCustomFontLight);
                markerTextPaintMsgUnit.setTextSize(markerTextTitleMsgUnitSize);
            }

            if (markerTextPaintMsg2 == null) {
                markerTextPaintMsg2 = AppUtils.getMarkerPaint(Color.WHITE);
                markerTextPaintMsg2.setTypeface(markerCustomFontBold);
                markerTextPaintMsg2.setTextSize(markerTextTitleMsgSize);
            }

            if (markerPaintLine == null) {
                markerPaintLine = AppUtils.getMarkerPaint(Color.WHITE);
            }

            String windSpeed;
            // A missing wind speed is shown as the N/A string instead of a formatted number.
            if (Float.MIN_VALUE == meteo.getWindSpeed()) {
                windSpeed = getString(R.string.string_na);
            } else {
                windSpeed = NumberFormat.getInstance().format(meteo.getWindSpeed());
            }

            if (titleTextBounds == null) {
                titleTextBounds = new Rect();
            }
            // Measured bounds are recomputed for every marker because temperature and wind text
            // vary. They feed the centring arithmetic below.
            markerTextPaintTitle.getTextBounds(temperature, 0, temperature.length(), titleTextBounds);

            if (titleUnitTextBounds == null) {
                titleUnitTextBounds = new Rect();
            }
            markerTextPaintTitleUnit.getTextBounds(getString(R.string.workspace_weather_celsia), 0, getString(R.string.workspace_weather_celsia).length(), titleUnitTextBounds);

            if (msg1TextBounds == null) {
                msg1TextBounds = new Rect();
            }
            markerTextPaintMsg1.getTextBounds(windSpeed, 0, windSpeed.length(), msg1TextBounds);

            if (msg1UnitTextBounds == null) {
                msg1UnitTextBounds = new Rect();
            }
            markerTextPaintMsgUnit.getTextBounds(getString(R.string.workspace_weather_ms), 0,
                    getString(R.string.workspace_weather_ms).length(), msg1UnitTextBounds);

            if (msgLineHeight < 0) {
                msgLineHeight = msg1TextBounds.height();
            }

            if (ovalSide < 0) {
                ovalSide = (ovalSizePad + titleTextBounds.height() + msgLineHeight * 3) * 2;
            }

            Bitmap bmp = Bitmap.createBitmap(ovalSide, ovalSide, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);

            // draw oval
            canvas.drawOval(new RectF(0, ovalSide, ovalSide, 0), markerPaintTransOuterBkg);
            // The inner oval is inset by innerOvalSidePadding on every side, leaving the outer,
            // more transparent band visible as a ring.
            canvas.drawOval(new RectF(innerOvalSidePadding, ovalSide - innerOvalSidePadding,
                    ovalSide - innerOvalSidePadding, innerOvalSidePadding), markerPaintTransInnerBkg);
            // draw line
            canvas.drawLine(70, ovalSide / 2, ovalSide - 70, ovalSide / 2, markerPaintLine);

            // draw text title
            canvas.drawText(temperature, (ovalSide - titleTextBounds.width() - titleUnitTextBounds.width() - 10) / 2,
                    (ovalSide / 2) - 20, markerTextPaintTitle);
            // The temperature and the unit are centred together as one group with a 10 px gap. The
            // unit starts 10 px after the number. Its baseline is set so the top of the unit lines
            // up with the top of the number, 20 px above the centre line.
            canvas.drawText(getString(R.string.workspace_weather_celsia), (ovalSide - titleTextBounds.width() - titleUnitTextBounds.width() - 10) / 2 + titleTextBounds.width() + 10,
                    (ovalSide / 2) - 20 - titleTextBounds.height() + titleUnitTextBounds.height(), markerTextPaintTitleUnit);

            // The wind row is laid out as: icon slot (msgLineHeight wide), 15 px gap, speed, 10 px
            // gap, unit. The whole row is centred horizontally, and its baseline sits
            // msgLineHeight below a point 20 px under the centre line.
            int msg1Left = (ovalSide - msg1TextBounds.width() - msgLineHeight - 15 - msg1UnitTextBounds.width() - 10) / 2;
            int msg1Top = (ovalSide / 2) + 20 + msgLineHeight;

            canvas.drawText(windSpeed, msg1Left + msgLineHeight + 15,
                    msg1Top,
                    markerTextPaintMsg1);

            canvas.drawText(getString(R.string.workspace_weather_ms), msg1Left + msgLineHeight + 15 + msg1TextBounds.width() + 10,
                    (ovalSide / 2) + 14 + msg1UnitTextBounds.height(), markerTextPaintMsgUnit);

            // draw wind direction
            int windIconLeft = msg1Left;
            int windIconRight = windIconLeft + (int) (msgLineHeight * WIND_SCALE_RATIO);
            int windIconTop = (ovalSide / 2) + 20;
            int windIconBottom = windIconTop + (int) (msgLineHeight * WIND_SCALE_RATIO);
            // The icon is rotated by the reading's wind direction in degrees. The pivot is half a
            // line height from the icon's top-left corner.
            windVectorDrawable = getWindIconDrawable(meteo.getWindSpeed(), meteo.getWindDirection(), msgLineHeight / 2 + windIconLeft, msgLineHeight / 2 + windIconTop);
            windVectorDrawable.setBounds(windIconLeft, windIconTop,
                    windIconRight, windIconBottom);
            windVectorDrawable.draw(canvas);

            // draw fog or precipitation (rain, frozen, snow)
            if (meteo.isFog() && !meteo.isRain()) {
                // Fog alone is centred horizontally, 20 px below the wind row.
                int fogIconLeft = (ovalSide / 2) - ((int) (msgLineHeight * FOG_SCALE_RATIO) / 2);
                int fogIconRight = fogIconLeft + (int) (msgLineHeight * FOG_SCALE_RATIO);
                int fogIconTop = (ovalSide / 2) + 20 + msgLineHeight + 20;
                int fogIconBottom = fogIconTop + (int) (msgLineHeight * FOG_SCALE_RATIO);
                if (fogVectorDrawable == null) {
                    fogVectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.weather_weathericn_fog, null);
                }
                fogVectorDrawable.setBounds(fogIconLeft, fogIconTop,
                        fogIconRight, fogIconBottom);
                fogVectorDrawable.draw(canvas);
            } else if (!meteo.isFog() && meteo.isRain()) {
                // Precipitation alone is centred horizontally, 13 px below the wind row.
                int precIconLeft = (ovalSide / 2) - ((int) (msgLineHeight * PREC_SCALE_RATIO) / 2);
                int precIconRight = precIconLeft + (int) (msgLineHeight * PREC_SCALE_RATIO);
                int precIconTop = (ovalSide / 2) + 20 + msgLineHeight + 13;
                int precIconBottom = precIconTop + (int) (msgLineHeight * PREC_SCALE_RATIO);
                precipitationVectorDrawable = getRainIconDrawable(meteo.getPrecipitation());
                precipitationVectorDrawable.setBounds(precIconLeft, precIconTop,
                        precIconRight, precIconBottom);
                precipitationVectorDrawable.draw(canvas);
            } else if (meteo.isFog() && meteo.isRain()) {
                // With both conditions, the fog icon ends 10 px left of the centre, and the
                // precipitation icon starts 18 px after the fog icon, raised by 6 px.
                int fogIconLeft = (ovalSide / 2) - (int) (msgLineHeight * FOG_SCALE_RATIO) - 10;
                int fogIconRight = fogIconLeft + (int) (msgLineHeight * FOG_SCALE_RATIO);
                int fogIconTop = (ovalSide / 2) + 20 + msgLineHeight + 13;
                int fogIconBottom = fogIconTop + (int) (msgLineHeight * FOG_SCALE_RATIO);
                int precIconLeft = fogIconRight + 18;
                int precIconRight = precIconLeft + (int) (msgLineHeight * PREC_SCALE_RATIO);
                int precIconTop = fogIconTop - 6;
                int precIconBottom = precIconTop + (int) (msgLineHeight * PREC_SCALE_RATIO);

                if (fogVectorDrawable == null) {
                    fogVectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.weather_weathericn_fog, null);
                }
                fogVectorDrawable.setBounds(fogIconLeft, fogIconTop,
                        fogIconRight, fogIconBottom);
                fogVectorDrawable.draw(canvas);
                precipitationVectorDrawable = getRainIconDrawable(meteo.getPrecipitation());
                precipitationVectorDrawable.setBounds(precIconLeft, precIconTop,
                        precIconRight, precIconBottom);
                precipitationVectorDrawable.draw(canvas);
            }

            // The bitmap centre is placed on the coordinates, so the marker is centred on the
            // station rather than hanging above it.
            opt.icon(BitmapDescriptorFactory.fromBitmap(bmp));
            opt.anchor(0.5f, 0.5f);
        }
        return opt;
    }


    /**
     * Maps a precipitation type string to its icon. Shower and Drizzle share an icon, and any
     * unlisted value, including an empty one, gets the generic precipitation icon.
     */
    private VectorDrawableCompat getRainIconDrawable(String precipitation) {
        int iconResId;
        switch (precipitation) {
            case "Shower":
                iconResId = R.drawable.ic_weather_weathericn_drizzleshower;
                break;

            case "Drizzle":
                iconResId = R.drawable.ic_weather_weathericn_drizzleshower;
                break;

            case "ModerateRain":
                iconResId = R.drawable.ic_weather_weathericn_moderaterain;
                break;

            case "ContinuousRain":
                iconResId = R.drawable.ic_weather_weathericn_continuousrain;
                break;

            case "HeavyRain":
                iconResId = R.drawable.ic_weather_weathericn_heavyrain;
                break;

            case "ModerateFrozen":
                iconResId = R.drawable.ic_weather_weathericn_frozen;
                break;

            case "ModerateSnow":
                iconResId = R.drawable.ic_weather_weathericn_snow;
                break;

            default:
                // no precipitaion
                iconResId = R.drawable.weather_weathericn_precipitation;
                break;
        }
        return VectorDrawableCompat.create(getResources(), iconResId, null);
    }


    /**
     * Picks one of the wind icons by speed banded in whole mph, then wraps it so it draws rotated
     * by dir degrees around (pX, pY).
     */
    private Drawable getWindIconDrawable(float speed, int dir, float pX, float pY) {
        Drawable d;
        int iconResId;
        // Converts m/s to whole mph, and the bands below are in whole mph. Example: 5 m/s gives
        // 11.18, so 11 mph, which falls in 9..14 and picks windicn_3. A missing speed
        // (Float.MIN_VALUE) converts to 0 and gets windicn_0.
        double speedMiles = Math.floor(speed * 2.2369);

        if (speedMiles < 1) {
            iconResId = R.drawable.weather_windicn_0;
        } else if (speedMiles >= 1 && speedMiles <= 2) {
            iconResId = R.drawable.weather_windicn_1;
        } else if (speedMiles >= 3 && speedMiles <= 8) {
            iconResId = R.drawable.weather_windicn_2;
        } else if (speedMiles >= 9 && speedMiles <= 14) {
            iconResId = R.drawable.weather_windicn_3;
        } else if (speedMiles >= 15 && speedMiles <= 20) {
            iconResId = R.drawable.weather_windicn_4;
        } else if (speedMiles >= 21 && speedMiles <= 25) {
            iconResId = R.drawable.weather_windicn_5;
        } else if (speedMiles >= 26 && speedMiles <= 31) {
            iconResId = R.drawable.weather_windicn_6;
        } else if (speedMiles >= 32 && speedMiles <= 37) {
            iconResId = R.drawable.weather_windicn_7;
        } else if (speedMiles >= 38 && speedMiles <= 43) {
            iconResId = R.drawable.weather_windicn_8;
        } else if (speedMiles >= 44 && speedMiles <= 49) {
            iconResId = R.drawable.weather_windicn_9;
        } else if (speedMiles >= 50 && speedMiles <= 54) {
            iconResId = R.drawable.weather_windicn_10;
        } else if (speedMiles >= 55 && speedMiles <= 60) {
            iconResId = R.drawable.weather_windicn_11;
        } else if (speedMiles >= 61 && speedMiles <= 66) {
            iconResId = R.drawable.weather_windicn_12;
        } else if (speedMiles >= 67 && speedMiles <= 71) {
            iconResId = R.drawable.weather_windicn_13;
        } else if (speedMiles >= 72 && speedMiles <= 77) {
            iconResId = R.drawable.weather_windicn_14;
        } else if (speedMiles >= 78 && speedMiles <= 83) {
            iconResId = R.drawable.weather_windicn_15;
        } else if (speedMiles >= 84 && speedMiles <= 89) {
            iconResId = R.drawable.weather_windicn_16;
        } else if (speedMiles >= 119 && speedMiles <= 123) {
            iconResId = R.drawable.weather_windicn_23;
        } else {
            iconResId = R.drawable.weather_windicn_25;
        }

        d = VectorDrawableCompat.create(getResources(), iconResId, null);
        d = getRotateDrawable(d, dir, pX, pY);
        return d;
    }

    /**
     * Wraps the drawable in a single-layer LayerDrawable whose draw rotates the canvas before
     * drawing. The save/restore pair keeps the rotation from affecting anything drawn afterwards
     * on the same canvas. Bounds set on the wrapper are passed on to the layer.
     */
    private Drawable getRotateDrawable(final Drawable d, final float angle, final float pX, final float pY) {
        final Drawable[] arD = {d};
        return new LayerDrawable(arD) {
            @Override
            public void draw(Canvas canvas) {
                canvas.save();
                canvas.rotate(angle, pX, pY);
                super.draw(canvas);
                canvas.restore();
            }

        };
    }

    /**
     * The fromPolling flag travels from doInBackground to onPostExecute through a field. It is set
     * before the request, so a failed poll is still handled as a poll.
     */
    public class WeatherTask extends AsyncTask<Boolean, Void, WeatherObject> {
        /**
         * Written on the background thread in doInBackground and read on the main thread in
         * onPostExecute, which AsyncTask runs after doInBackground returns.
         */
        private boolean fromPolling;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected WeatherObject doInBackground(Boolean... fromPolling) {
            this.fromPolling = fromPolling[0];
            try {
                RestAdapter restAdapter = IzmirApi.getRestAdapter(null);
                IzmirApi.GetWeather weatherApi = restAdapter.create(IzmirApi.GetWeather.class);
                // Runs a blocking network call, which is allowed here because doInBackground runs
                // off the main thread.
                JsonObject resp = weatherApi.getWeather();

                if (resp != null) {
                    return new WeatherObject(resp);
                }
            } catch (RetrofitError e) {
                Timber.e(e);
                // Toasts must be shown on the main thread, so the error message is resolved and
                // displayed through runOnUiThread. The method then returns null, and onPostExecute
                // still calls setData.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String errorMessage = IzmirApi.resolveApiError(mContext, e);
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(WeatherObject weather) {
            setData(weather, fromPolling);
        }
    }
}
