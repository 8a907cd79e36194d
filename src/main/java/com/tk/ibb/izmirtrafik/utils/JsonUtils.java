package com.tk.ibb.izmirtrafik.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helpers that read values from a {@link JsonObject} without throwing;
 * missing or invalid values yield a default value or null instead of an exception.
 * */
public class JsonUtils {

    /**
     * @param obj  JsonObject
     * @param name name of Json properties.
     * Returns a Json property as a {@link JsonObject} when passed Json object has the passed property.
     * If not, returns a empty JsonObject as {@link JsonObject}.
     */
    public static JsonObject optJsonObjectNotNull(JsonObject obj, String name) {

        // Never returns null. A missing field, a JSON null, a non-object value or a null obj all
        // give a new empty object.
        JsonObject res;

        try {
            if ((obj.get(name) == null) || (obj.get(name).isJsonNull()))
                res = new JsonObject();    //  Boş nesne üretecek.
            else
                res = obj.get(name).getAsJsonObject();

            if (res == null) {
                res = new JsonObject();
            }
        } catch (Exception e) {
            res = new JsonObject();
        }

        return res;

    }

    /**
     * @param obj Json object.
     * @return Set as {@link Set<Map.Entry<String, JsonElement>>} when passed Json object has pairs.
     * If not, return HashSet is empty.
     */
    public static Set<Map.Entry<String, JsonElement>> optEntrySetNotNull(JsonObject obj) {

        // A null or empty obj gives a new empty HashSet, so callers can iterate without a null
        // check.
        Set<Map.Entry<String, JsonElement>> entrySet;
        try {
            if (obj == null || obj.size() == 0) {
                entrySet = new HashSet<>();
            } else {
                entrySet = obj.entrySet();
            }
        } catch (Exception e) {
            entrySet = new HashSet<>();
        }
        return entrySet;

    }

    /**
     * @param obj  JsonObject
     * @param name name of json properties
     * Returns a Json property as a {@link JsonArray} when passed Json object has the passed property.
     * If not, returns a empty JsonArray as {@link JsonArray}.
     */
    public static JsonArray optJsonArrayNotNull(JsonObject obj, String name) {
        // JSON null is not checked separately here. getAsJsonArray throws on it, and the catch
        // returns an empty array.
        JsonArray res;
        try {
            if (obj.get(name) == null) {
                res = new JsonArray();
            } else {
                res = obj.get(name).getAsJsonArray();
                if (res == null) {
                    res = new JsonArray();
                }
            }
        } catch (Exception e) {
            res = new JsonArray();
        }
        return res;
    }

    /**
     * @param obj  Json object.
     * @param name name of json properties.
     * @return Return boolean when passed json contains property.
     * If not, return false.
     */
    public static boolean optBooleanNotNull(JsonObject obj, String name) {

        // A missing field, a null obj or a value that fails conversion all give false, so false
        // cannot be told apart from absent.
        boolean res;
        try {
            if (!obj.isJsonNull()) {
                if (obj.get(name) == null) {
                    res = false;
                } else {
                    res = obj.get(name).getAsBoolean();
                }
            } else {
                res = false;
            }
        } catch (Exception e) {
            res = false;
        }

        return res;

    }

    /**
     * @param obj  Json object.
     * @param name name of json properties.
     * @return Return string when passed json contains property.
     * If not, return empty.
     */
    public static String optStringNotNull(JsonObject obj, String name) {
        // A JSON null value throws in getAsString and ends up as "". Numbers and booleans come
        // back as their text.
        String res;
        try {
            if (!obj.isJsonNull()) {
                if (obj.get(name) == null) {
                    res = "";
                } else {
                    res = obj.get(name).getAsString();
                }
            } else {
                res = "";
            }
        } catch (Exception e) {
            res = "";
        }
        return res;
    }

    /**
     * @param obj  Json object.
     * @param name name of json properties.
     * @return Return integer when passed json contains property.
     * If not, return minimum integer value.
     */
    public static int optIntNotNull(JsonObject obj, String name) {
        // Integer.MIN_VALUE marks an absent or unconvertible value. Callers must test for it
        // before using the number, as getMarkerPaint does.
        int res;
        try {
            if (!obj.isJsonNull()) {
                if (obj.get(name) == null) {
                    res = Integer.MIN_VALUE;
                } else {
                    res = obj.get(name).getAsInt();
                }
            } else {
                res = Integer.MIN_VALUE;
            }

        } catch (Exception e) {
            res = Integer.MIN_VALUE;
        }

        return res;

    }


    /**
     * @param obj  Json object.
     * @param name name of json properties.
     * @return Return long when passed json contains property.
     * If not, return minimum long value.
     */
    public static long optLongNotNull(JsonObject obj, String name) {
        // Long.MIN_VALUE marks an absent or unconvertible value, so test for it before use.
        long res;
        try {
            if (!obj.isJsonNull()) {
                if (obj.get(name) == null) {
                    res = Long.MIN_VALUE;
                } else {
                    res = obj.get(name).getAsLong();
                }
            } else {
                res = Long.MIN_VALUE;
            }

        } catch (Exception e) {
            res = Long.MIN_VALUE;
        }

        return res;

    }

    /**
     * @param obj  Json object.
     * @param name name of json properties.
     * @return Return float when passed json contains property.
     * If not, return minimum float value.
     */
    public static float optFloatNotNull(JsonObject obj, String name) {
        // The sentinel is Float.MIN_VALUE, the smallest positive float (about 1.4e-45). Compare
        // against that exact constant.
        float res;
        try {
            if (!obj.isJsonNull()) {
                if (obj.get(name) == null) {
                    res = Float.MIN_VALUE;
                } else {
                    res = obj.get(name).getAsFloat();
                }
            } else {
                res = Float.MIN_VALUE;
            }
        } catch (Exception e) {
            res = Float.MIN_VALUE;
        }
        return res;
    }

    /**
     * @param obj  Json object.
     * @param name name of json properties.
     * @return Return double when passed json contains property.
     * If not, return minimum double value.
     */
    public static double optDoubleNotNull(JsonObject obj, String name) {
        // The sentinel is Double.MIN_VALUE, the smallest positive double (about 4.9e-324). Compare
        // against that exact constant.
        double res;
        try {
            if (!obj.isJsonNull()) {
                if (obj.get(name) == null) {
                    res = Double.MIN_VALUE;
                } else {
                    res = obj.get(name).getAsDouble();
                }
            } else {
                res = Double.MIN_VALUE;
            }

        } catch (Exception e) {
            res = Double.MIN_VALUE;
        }

        return res;
    }

    /**
     * Nullable form of optStringNotNull. It returns null for a missing field, a JSON null, a null
     * json or any conversion error.
     */
    public static String getString(JsonObject json, String name) {

        String res = null;
        try {
            if (!json.isJsonNull()) {
                if (json.get(name) == null) {
                    res = null;
                } else {
                    res = json.get(name).getAsString();
                }
            }
        } catch (Exception e) {
        }
        return res;

    }

    /**
     * Returns a boxed Boolean so that absence (null) can be told apart from false.
     */
    public static Boolean getBoolean(JsonObject json, String name) {

        Boolean res = null;
        try {
            if (!json.isJsonNull()) {
                if (json.get(name) == null) {
                    res = null;
                } else {
                    res = json.get(name).getAsBoolean();
                }
            }
        } catch (Exception e) {
        }
        return res;

    }

    /**
     * Returns null for a missing field, a JSON null, a non-object value or a null json.
     */
    public static JsonObject getJsonObject(JsonObject json, String name) {
        JsonObject res = null;
        try {
            if ((json.get(name) == null) || (json.get(name).isJsonNull())) {
                res = null;
            } else {
                res = json.get(name).getAsJsonObject();
            }
        } catch (Exception e) {
            res = null;
        }
        return res;
    }

}
