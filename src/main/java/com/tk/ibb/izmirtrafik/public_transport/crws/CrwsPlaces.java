/*
 * Holds the place data exchanged with the timetable service: a name the user entered or confirmed,
 * a list item, a timetable object and an object-lookup result. Each type can be rebuilt from a
 * stream through its CREATOR and written back with save, and the stream constructor reads fields
 * in exactly the order save writes them. Every type except CrwsObjectName can also be built from
 * JSON. CrwsObjectsInfo nests a list of CrwsGlobalListItemInfo and one CrwsTimetableObjectInfo,
 * which itself nests a CrwsGlobalListItemInfo, and their stream I/O goes through those nested
 * CREATORs. CrwsTimetableObjectInfo reads a shorter item-only layout when the stored class version
 * is at most LEGACY_VERSION_1.
 */
package com.tk.ibb.izmirtrafik.public_transport.crws;

import com.google.common.collect.ImmutableList;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiBase;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiDataIO;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrwsPlaces {

    /**
     * A mutable place name with a confirmation flag, coordinates and a fromCrws flag;
     * getTextForCrws turns it into the text sent in a request.
     */
    public static class CrwsObjectName extends ApiBase.ApiParcelable {
        /**
         * Empty name, zero coordinates and fromCrws true; because the name is empty, the
         * constructor would store it as unconfirmed even if false were passed.
         */
        public static final CrwsObjectName DEFAULT = new CrwsObjectName("", true, 0, 0, true);
        /**
         * Rebuilds a name from stream data through the stream constructor; newArray supplies typed
         * arrays of the requested size.
         */
        public static final ApiBase.ApiCreator<CrwsObjectName> CREATOR = new ApiBase.ApiCreator<CrwsObjectName>() {
            public CrwsObjectName create(ApiDataIO.ApiDataInput d) {
                return new CrwsObjectName(d);
            }

            public CrwsObjectName[] newArray(int size) {
                return new CrwsObjectName[size];
            }
        };
        private String name;
        private boolean isUnconfirmed;
        private double latitude;
        private double longitude;
        private boolean fromCrws;

        public CrwsObjectName(String name, boolean isUnconfirmed, double latitude, double longitude, boolean fromCrws) {
            this.name = name;
            // An empty name is always stored as unconfirmed: ("", false, ...) yields isUnconfirmed
            // true, so getTextForCrws never sends a bare "!". A null name throws
            // NullPointerException here, and setName and setUnconfirmed do not reapply this rule.
            this.isUnconfirmed = name.length() <= 0 || isUnconfirmed;
            this.latitude = latitude;
            this.longitude = longitude;
            this.fromCrws = fromCrws;
        }

        /**
         * Takes the confirmation flag exactly as stored, without the empty-name rule, so a saved
         * object reads back with its fields unchanged.
         */
        public CrwsObjectName(ApiDataIO.ApiDataInput d) {
            this.name = d.readString();
            this.isUnconfirmed = d.readBoolean();
            this.latitude = d.readDouble();
            this.longitude = d.readDouble();
            this.fromCrws = d.readBoolean();
        }

        /**
         * Write order must stay in step with the stream constructor above; adding a field means
         * changing both.
         */
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            d.write(name);
            d.write(isUnconfirmed);
            d.write(latitude);
            d.write(longitude);
            d.write(fromCrws);
        }

        public String getName() {
            return name;
        }

        public boolean getIsUnconfirmed() {
            return isUnconfirmed;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public boolean isFromCrws() {
            return fromCrws;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setUnconfirmed(boolean unconfirmed) {
            isUnconfirmed = unconfirmed;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public void setFromCrws(boolean fromCrws) {
            this.fromCrws = fromCrws;
        }

        /**
         * Compares all five fields; Double.compare treats NaN as equal to NaN but 0.0 as different
         * from -0.0, so names at (0.0, 0.0) and (-0.0, 0.0) are not equal.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CrwsObjectName that = (CrwsObjectName) o;

            if (isUnconfirmed != that.isUnconfirmed) return false;
            if (Double.compare(that.latitude, latitude) != 0) return false;
            if (Double.compare(that.longitude, longitude) != 0) return false;
            if (fromCrws != that.fromCrws) return false;
            return name != null ? name.equals(that.name) : that.name == null;

        }

        /**
         * Mixes the same five fields with multiplier 31; each double's bit pattern is folded by
         * XOR of its high and low 32 bits, which agrees with the Double.compare rules used in
         * equals.
         */
        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (isUnconfirmed ? 1 : 0);
            long temp;
            temp = Double.doubleToLongBits(latitude);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(longitude);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            result = 31 * result + (fromCrws ? 1 : 0);
            return result;
        }

        // location tags are sent without '#', confirmed names get a '!' prefix
        public String getTextForCrws() {
            // replace removes every '#', not only the leading one, so "#loc:a#b" becomes "loc:ab".
            // Otherwise a confirmed "Square" is sent as "!Square", and an unconfirmed name goes
            // unchanged.
            return name.startsWith(CrwsEnums.locTag)
                    ? name.replace("#", "")
                    : ((isUnconfirmed ? "" : "!") + name);
        }
    }

    /**
     * An immutable entry of a service list: list id, item number, name and an X/Y coordinate pair.
     */
    public static class CrwsGlobalListItemInfo extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<CrwsGlobalListItemInfo> CREATOR = new ApiBase.ApiCreator<CrwsGlobalListItemInfo>() {
            public CrwsGlobalListItemInfo create(ApiDataIO.ApiDataInput d) {
                return new CrwsGlobalListItemInfo(d);
            }

            public CrwsGlobalListItemInfo[] newArray(int size) {
                return new CrwsGlobalListItemInfo[size];
            }
        };
        private final int listId;
        private final int item;
        private final String name;
        private final double coorX;
        private final double coorY;

        public CrwsGlobalListItemInfo(int listId, int item, String name, double coorX, double coorY) {
            this.listId = listId;
            this.item = item;
            this.name = name;
            this.coorX = coorX;
            this.coorY = coorY;
        }

        /**
         * optInt gives 0 for a missing listId or item, and optDouble gives NaN for a missing or
         * non-numeric coordinate, which is why hasValidCoords checks for NaN.
         */
        public CrwsGlobalListItemInfo(JSONObject json) throws JSONException {
            this.listId = json.optInt("listId");
            this.item = json.optInt("item");
            this.name = JSONUtils.optStringNotNull(json, "name");
            this.coorX = json.optDouble("coorX");
            this.coorY = json.optDouble("coorY");
        }

        /**
         * Reads in the order save writes: two ints, the name, then the two coordinates.
         */
        public CrwsGlobalListItemInfo(ApiDataIO.ApiDataInput d) {
            this.listId = d.readInt();
            this.item = d.readInt();
            this.name = d.readString();
            this.coorX = d.readDouble();
            this.coorY = d.readDouble();
        }

        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            d.write(listId);
            d.write(item);
            d.write(name);
            d.write(coorX);
            d.write(coorY);
        }

        public int getListId() {
            return listId;
        }

        public int getItem() {
            return item;
        }

        public String getName() {
            return name;
        }

        public double getCoorX() {
            return coorX;
        }

        public double getCoorY() {
            return coorY;
        }

        /**
         * Both coordinates must be numbers and must not both be zero: (0, 5) counts as valid,
         * while (0, 0) and (NaN, 5) do not. This is looser than CrwsTimetableObjectInfo.hasCoor,
         * which rejects either coordinate being zero.
         */
        public boolean hasValidCoords() {
            return !(Double.isNaN(coorX) || Double.isNaN(coorY)) && !(coorX == 0 && coorY == 0);
        }
    }

    /**
     * A timetable object: the list item it refers to plus line text, a list of type ids, a station
     * count, coordinates, state, region, a region-needed flag, type and category text.
     */
    public static class CrwsTimetableObjectInfo extends ApiBase.ApiParcelable {

        public static final ApiBase.ApiCreator<CrwsTimetableObjectInfo> CREATOR = new ApiBase.ApiCreator<CrwsTimetableObjectInfo>() {
            public CrwsTimetableObjectInfo create(ApiDataIO.ApiDataInput d) {
                return new CrwsTimetableObjectInfo(d);
            }

            public CrwsTimetableObjectInfo[] newArray(int size) {
                return new CrwsTimetableObjectInfo[size];
            }
        };
        /**
         * Stored data whose class version is at or below this value holds only the item; see the
         * stream constructor.
         */
        public static final int LEGACY_VERSION_1 = 1;
        private final ImmutableList<Integer> trTypeId;
        private final CrwsGlobalListItemInfo item;
        private final String lines;
        private final int stCount;
        private final double coorX;
        private final double coorY;
        private final String state;
        private final String region;
        private final boolean regionNeeded;
        private final String type;
        private final String trCategory;

        public CrwsTimetableObjectInfo(CrwsGlobalListItemInfo item, String lines, ImmutableList<Integer> trTypeId, int stCount,
                                       double coorX, double coorY, String state, String region, boolean regionNeeded, String type, String trCategory) {
            this.item = item;
            this.lines = lines;
            this.trTypeId = trTypeId;
            this.stCount = stCount;
            this.coorX = coorX;
            this.coorY = coorY;
            this.state = state;
            this.region = region;
            this.regionNeeded = regionNeeded;
            this.type = type;
            this.trCategory = trCategory;
        }

        /**
         * The item comes from the nested "item" object, and the "trTypeId" array is copied element
         * by element into an immutable list; getInt throws JSONException if an element is not a
         * number. Missing coordinates become NaN, and missing stCount or regionNeeded become 0 or
         * false.
         */
        public CrwsTimetableObjectInfo(JSONObject json) throws JSONException {
            this.item = new CrwsGlobalListItemInfo(JSONUtils.optJSONObjectNotNull(json, "item"));
            this.lines = JSONUtils.optStringNotNull(json, "lines");
            ImmutableList.Builder<Integer> trTypeId = new ImmutableList.Builder<>();

            JSONArray jTrTypeId = JSONUtils.optJSONArraytNotNull(json, "trTypeId");
            for (int i = 0; i < jTrTypeId.length(); i++) trTypeId.add(jTrTypeId.getInt(i));
            this.trTypeId = trTypeId.build();

            this.stCount = json.optInt("stCount");
            this.coorX = json.optDouble("coorX");
            this.coorY = json.optDouble("coorY");
            this.state = JSONUtils.optStringNotNull(json, "state");
            this.region = JSONUtils.optStringNotNull(json, "region");
            this.regionNeeded = json.optBoolean("regionNeeded");
            this.type = JSONUtils.optStringNotNull(json, "type");
            this.trCategory = JSONUtils.optStringNotNull(json, "trCategory");
        }

        public CrwsTimetableObjectInfo(ApiDataIO.ApiDataInput d) {
            this.item = d.readObject(CrwsGlobalListItemInfo.CREATOR);
            // Legacy data holds only the item, so the remaining fields get empty or zero defaults
            // and nothing more is read; reading further would consume bytes that belong to the
            // next value in the stream. Legacy objects therefore get coordinates of 0 and hasCoor
            // returns false for them.
            if (d.getClassVersion(CrwsTimetableObjectInfo.class.getName()) <= LEGACY_VERSION_1) {
                this.lines = "";
                this.trTypeId = ImmutableList.of();
                this.stCount = 0;
                this.coorX = 0;
                this.coorY = 0;
                this.state = "";
                this.region = "";
                this.regionNeeded = false;
                this.type = "";
                this.trCategory = "";
            } else {
                // Newer layout: each readOpt call pairs with the writeOpt call at the same
                // position in save, so the two methods must change together.
                this.lines = d.readOptString();
                this.trTypeId = d.readOptIntegers();
                this.stCount = d.readInt();
                this.coorX = d.readDouble();
                this.coorY = d.readDouble();
                this.state = d.readOptString();
                this.region = d.readOptString();
                this.regionNeeded = d.readBoolean();
                this.type = d.readOptString();
                this.trCategory = d.readOptString();
            }
        }

        /**
         * Always writes the full layout: the item first, then the fields in the order read by the
         * non-legacy branch of the stream constructor.
         */
        @Override
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            d.write(item, flags);
            d.writeOpt(lines);
            d.writeOptIntegers(trTypeId);
            d.write(stCount);
            d.write(coorX);
            d.write(coorY);
            d.writeOpt(state);
            d.writeOpt(region);
            d.write(regionNeeded);
            d.writeOpt(type);
            d.writeOpt(trCategory);
        }

        public CrwsGlobalListItemInfo getItem() {
            return item;
        }

        public String getLines() {
            return lines;
        }

        public ImmutableList<Integer> getTrTypeId() {
            return trTypeId;
        }

        public int getStCount() {
            return stCount;
        }

        public double getCoorX() {
            return coorX;
        }

        public double getCoorY() {
            return coorY;
        }

        public boolean isRegionNeeded() {
            return regionNeeded;
        }

        public String getType() {
            return type;
        }

        public String getTrCategory() {
            return trCategory;
        }

        /**
         * True only when each coordinate is nonzero and not NaN: (0, 5) gives false here even
         * though hasValidCoords accepts it.
         */
        public boolean hasCoor() {
            return getCoorX() != 0.0 && !Double.isNaN(getCoorX()) && getCoorY() != 0.0 && !Double.isNaN(getCoorY());
        }

        /**
         * An address needs usable coordinates and an item whose list id equals CrwsListId.ADDRESS
         * (8); an address-list item at (0, 0) does not count.
         */
        public boolean isAddress() {
            return hasCoor() && item.getListId() == CrwsEnums.CrwsListId.ADDRESS;
        }
    }

    /**
     * The result of an object lookup: a list of mask items, the matched timetable object and an
     * integer status.
     */
    public static class CrwsObjectsInfo extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<CrwsObjectsInfo> CREATOR = new ApiBase.ApiCreator<CrwsObjectsInfo>() {
            public CrwsObjectsInfo create(ApiDataIO.ApiDataInput d) {
                return new CrwsObjectsInfo(d);
            }

            public CrwsObjectsInfo[] newArray(int size) {
                return new CrwsObjectsInfo[size];
            }
        };
        private final ImmutableList<CrwsGlobalListItemInfo> masks;
        private final CrwsTimetableObjectInfo timetableObject;
        private final int status;

        /**
         * Each element of "masks" is parsed into a CrwsGlobalListItemInfo in array order, the
         * nested "timetableObject" goes through the timetable JSON constructor, and optInt gives a
         * status of 0 when it is absent.
         */
        public CrwsObjectsInfo(JSONObject json) throws JSONException {
            ImmutableList.Builder<CrwsGlobalListItemInfo> masks = new ImmutableList.Builder<>();
            JSONArray jMasks = JSONUtils.optJSONArraytNotNull(json, "masks");

            for (int i = 0; i < jMasks.length(); i++)
                masks.add(new CrwsGlobalListItemInfo(jMasks.getJSONObject(i)));

            this.masks = masks.build();
            this.timetableObject = new CrwsTimetableObjectInfo(JSONUtils.optJSONObjectNotNull(json, "timetableObject"));
            this.status = json.optInt("status");
        }

        /**
         * The nested objects are read through their own CREATORs, so the legacy version check in
         * CrwsTimetableObjectInfo applies to the timetable object read here.
         */
        public CrwsObjectsInfo(ApiDataIO.ApiDataInput d) {
            this.masks = d.readImmutableList(CrwsGlobalListItemInfo.CREATOR);
            this.timetableObject = d.readObject(CrwsTimetableObjectInfo.CREATOR);
            this.status = d.readInt();
        }

        /**
         * Passes flags on to the nested list and object writes; the order masks, timetable object,
         * status matches the stream constructor.
         */
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            d.write(masks, flags);
            d.write(timetableObject, flags);
            d.write(status);
        }

        public ImmutableList<CrwsGlobalListItemInfo> getMasks() {
            return masks;
        }

        public CrwsTimetableObjectInfo getTimetableObject() {
            return timetableObject;
        }

        public int getStatus() {
            return status;
        }
    }
}
