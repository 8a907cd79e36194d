/*
 * Persists transport-search settings (origin, destination, time, departure flag, vehicle filter,
 * transfer time, direct-only flag, search mode), a travel-time object, a dashboard timestamp and
 * the last chosen bus line in the app's default SharedPreferences. Objects and the vehicle set are
 * turned into JSON with Gson and stored as strings, while primitives use the typed put and get
 * calls. Each getter supplies its own default for a key that was never written. The preferences
 * and the Gson instance are static and created lazily, so every caller shares them.
 */
package com.tk.ibb.izmirtrafik.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.tk.ibb.izmirtrafik.model.TravelTimeFromObject;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsPlaces;

import java.util.Arrays;
import java.util.HashSet;

public class SharedPreferencesManager {

    /**
     * Preference keys; renaming one makes values saved under the old key unreadable, and the
     * matching getter then returns its default.
     */
    private static final String PREFS_LAST_DASHBOARD_DATA_TIME = "last_dashboard_data_time";
    private static final String PREFS_TRANSPORT_FROM = "transport_from";
    private static final String PREFS_TRANSPORT_TO = "transport_to";
    private static final String PREFS_TRANSPORT_SEARCH_TIME_IN_MILLIS = "transport_search_time_in_millis";
    private static final String PREFS_TRANSPORT_IS_DEPARTURE = "transport_is_departure";
    private static final String PREFS_TRANSPORT_VEHICLES = "transport_vehicles";
    private static final String PREFS_TRANSPORT_MIN_TIME_FOR_TRANSFER = "transport_min_time_for_transfer";
    private static final String PREFS_TRANSPORT_ONLY_DIRECT_CONN = "transport_only_direct_conn";
    private static final String PREFS_TRAVEL_TIME = "travel_time";
    private static final String PREFS_SEARCH_BY = "search_by";
    private static final String PREFS_BUS_LINE = "last_selected_bus_line";

    private Context context;
    /**
     * Process-wide instance from getInstance; the Context it was built with stays in use, and the
     * Context passed on later calls is ignored.
     */
    private static SharedPreferencesManager manager;
    /**
     * Static and filled on first use, so even instances made through the public constructor read
     * and write the same file, opened with whichever context first reached getPreferences.
     */
    private static SharedPreferences preferences;
    private static Gson gson;

    public static SharedPreferencesManager getInstance(Context context) {
        if (manager == null) {
            manager = new SharedPreferencesManager(context);
        }
        return manager;
    }

    public SharedPreferencesManager(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return preferences;
    }

    private Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    /**
     * Stores the place as Gson JSON; getFrom reads it back into a new object built from that JSON.
     */
    public void saveFrom(CrwsPlaces.CrwsObjectName from) {
        String fromGson = getGson().toJson(from);
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PREFS_TRANSPORT_FROM, fromGson);
        editor.apply();
    }

    public CrwsPlaces.CrwsObjectName getFrom() {
        String fromString = getPreferences().getString(PREFS_TRANSPORT_FROM, "");
        return getGson().fromJson(fromString, CrwsPlaces.CrwsObjectName.class);
    }

    public void saveTo(CrwsPlaces.CrwsObjectName to) {
        String toGson = getGson().toJson(to);
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PREFS_TRANSPORT_TO, toGson);
        editor.apply();
    }

    public CrwsPlaces.CrwsObjectName getTo() {
        String toString = getPreferences().getString(PREFS_TRANSPORT_TO, "");
        return getGson().fromJson(toString, CrwsPlaces.CrwsObjectName.class);
    }

    public void saveSearchTimeInMillis(long millis) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(PREFS_TRANSPORT_SEARCH_TIME_IN_MILLIS, millis);
        editor.apply();
    }

    public long getSearchTimeInMillis() {
        return getPreferences().getLong(PREFS_TRANSPORT_SEARCH_TIME_IN_MILLIS, 0L);
    }

    public void saveIsDeparture(boolean isDeparture) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(PREFS_TRANSPORT_IS_DEPARTURE, isDeparture);
        editor.apply();
    }

    /**
     * Defaults to true when the flag was never saved.
     */
    public boolean getIsDeparture() {
        return getPreferences().getBoolean(PREFS_TRANSPORT_IS_DEPARTURE, true);
    }

    public void saveTransportVehicles(HashSet<Integer> vehicles) {
        String vehiclesGson = getGson().toJson(vehicles);
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PREFS_TRANSPORT_VEHICLES, vehiclesGson);
        editor.apply();
    }

    /**
     * Reads the JSON array written by saveTransportVehicles: a saved set {1, 3} is stored as
     * "[1,3]" and comes back as a HashSet holding 1 and 3, while with nothing saved the "[]"
     * default yields an empty set.
     */
    public HashSet getTransportVehicles() {
        String vehiclesString = getPreferences().getString(PREFS_TRANSPORT_VEHICLES, "[]");
        Integer[] vehicleIds = getGson().fromJson(vehiclesString, Integer[].class);
        return new HashSet<>(Arrays.asList(vehicleIds));
    }

    public void saveOnlyDirectConn(boolean onlyDirect) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(PREFS_TRANSPORT_ONLY_DIRECT_CONN, onlyDirect);
        editor.apply();
    }

    public boolean getOnlyDirectConn() {
        return getPreferences().getBoolean(PREFS_TRANSPORT_ONLY_DIRECT_CONN, false);
    }

    public void saveMtft(int minTimeForTransfer) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(PREFS_TRANSPORT_MIN_TIME_FOR_TRANSFER, minTimeForTransfer);
        editor.apply();
    }

    /**
     * -1 marks a transfer time that was never saved.
     */
    public int getMtft() {
        return getPreferences().getInt(PREFS_TRANSPORT_MIN_TIME_FOR_TRANSFER, -1);
    }

    public void saveSearchBy(int searchBy) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(PREFS_SEARCH_BY, searchBy);
        editor.apply();
    }

    public int getSearchBy() {
        return getPreferences().getInt(PREFS_SEARCH_BY, 0);
    }

    public void saveTravelTimeObject(TravelTimeFromObject time) {
        String timeGson = getGson().toJson(time);
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PREFS_TRAVEL_TIME, timeGson);
        editor.apply();
    }

    public TravelTimeFromObject getTravelTimeObject() {
        String timeString = getPreferences().getString(PREFS_TRAVEL_TIME, "");
        // An empty stored string is checked first, so a missing travel-time object returns null
        // without calling Gson.
        return (!timeString.isEmpty()) ? getGson().fromJson(timeString, TravelTimeFromObject.class) : null;
    }

    public long getSavedLastDashboardDataTime() {
        return getPreferences().getLong(PREFS_LAST_DASHBOARD_DATA_TIME, 0L);
    }

    public void saveLastDashboardDataTime(long millis) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(PREFS_LAST_DASHBOARD_DATA_TIME, millis);
        editor.apply();
    }

    public void saveLastSelectedBusLine(String line) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PREFS_BUS_LINE, line);
        // commit writes synchronously and returns a success flag, which is not used here; the
        // other setters use apply, which updates memory at once and writes to disk in the
        // background.
        editor.commit();
    }

    public String getLastSelectedBusLine() {
        // null when no line has been saved.
        return getPreferences().getString(PREFS_BUS_LINE, null);
    }
}
