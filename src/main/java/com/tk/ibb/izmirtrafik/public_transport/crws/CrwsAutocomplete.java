/*
 * Defines three CRWS lookups used for place autocompletion: a text-mask search over timetable
 * objects, a text-mask search over global list items, and a nearest-global-list-item query for a
 * coordinate pair. Each Param class contributes a path (endpoint name, plus the list id only when
 * it is non-zero) and query parameters, then turns the JSON response into its paired Result
 * through createResult, or builds one through createErrorResult when the request fails. A Result
 * takes its error from the JSON first and parses the "data" field only when isValidResult() holds.
 * Params and results both persist through ApiDataInput/ApiDataOutput, and each read constructor
 * must consume fields in exactly the order its save method writes them.
 */
package com.tk.ibb.izmirtrafik.public_transport.crws;

import com.google.common.collect.ImmutableList;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsBase.CrwsError;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsBase.CrwsParam;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsBase.CrwsResult;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsBase.ICrwsContext;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsPlaces.CrwsGlobalListItemInfo;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsPlaces.CrwsTimetableObjectInfo;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiBase.ApiCreator;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiDataIO.ApiDataInput;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiDataIO.ApiDataOutput;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskErrors.ITaskError;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskInterfaces.ITask;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.JSONUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A collection of CRWS mappings for place auto completion features.
 *
 */
public class CrwsAutocomplete {

    /**
     * Searches timetable objects by mask.
     */
    public static class CrwsSearchTimetableObjectParam extends CrwsParam {
        /**
         * Ten entries; the constructor takes maxCount exactly as passed and never falls back to
         * this value on its own.
         */
        public static final int MAX_COUNT_DEFAULT = 10;

        /**
         * Id that matches a search list (0 for none).
         */
        private final int listId;
        /**
         * Search mask
         */
        private final String mask;
        /**
         * Search mode
         */
        private final int searchMode;
        /**
         * Level of timetable info details
         */
        private final int ttInfoDetails;
        /**
         * Maximum number of entries that are to be returned
         */
        private final int maxCount;

        /**
         * Stores the values without validation; a null mask is tolerated by equals and hashCode,
         * and addQueryParams passes it to the parameter map unchanged.
         */
        public CrwsSearchTimetableObjectParam(int listId, String mask, int searchMode,
                                              int ttInfoDetails, int maxCount) {
            this.listId = listId;
            this.mask = mask;
            this.searchMode = searchMode;
            this.ttInfoDetails = ttInfoDetails;
            this.maxCount = maxCount;
        }

        public int getListId() {
            return listId;
        }

        public String getMask() {
            return mask;
        }

        public int getSearchMode() {
            return searchMode;
        }

        public int getTtInfoDetails() {
            return ttInfoDetails;
        }

        /**
         * Compares all five fields, with mask compared null-safely; the getClass check means an
         * instance of a subclass never equals an instance of this class.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CrwsSearchTimetableObjectParam that = (CrwsSearchTimetableObjectParam) o;

            if (listId != that.listId) return false;
            if (searchMode != that.searchMode) return false;
            if (ttInfoDetails != that.ttInfoDetails) return false;
            if (maxCount != that.maxCount) return false;
            return mask != null ? mask.equals(that.mask) : that.mask == null;

        }

        @Override
        public int hashCode() {
            // Hashes the same five fields that equals compares, so equal params always share a
            // hash; e.g. listId 0, mask null, searchMode 1, ttInfoDetails 2, maxCount 10 gives 0,
            // 0, 1, 33, then 31*33+10 = 1033.
            int result = listId;
            result = 31 * result + (mask != null ? mask.hashCode() : 0);
            result = 31 * result + searchMode;
            result = 31 * result + ttInfoDetails;
            result = 31 * result + maxCount;
            return result;
        }

        @Override
        protected void addPathSegments(ICrwsContext context, ITask task, List<String> segments) {
            // The list id is added as a second segment only when it is non-zero, so listId 5
            // yields [timetableObjects, 5] and listId 0 yields just [timetableObjects].
            segments.add("timetableObjects");
            if (listId != 0)
                segments.add(String.valueOf(listId));
        }

        @Override
        protected void addQueryParams(ICrwsContext context, ITask task, Map<String, String> params) {
            // Integers go out as decimal strings, e.g. maxCount 10 becomes "10"; the mask is put
            // in as given.
            params.put("mask", mask);
            params.put("searchMode", String.valueOf(searchMode));
            params.put("ttInfoDetails", String.valueOf(ttInfoDetails));
            params.put("maxCount", String.valueOf(maxCount));
        }

        @Override
        protected CrwsSearchTimetableObjectResult createResult(ICrwsContext context, ITask task, JSONObject json) throws JSONException {
            return new CrwsSearchTimetableObjectResult(this, json);
        }

        @Override
        public CrwsSearchTimetableObjectResult createErrorResult(ICrwsContext context, ITask task, ITaskError error) {
            // An error result carries a null item list, so callers must check validity before
            // using getItems().
            return new CrwsSearchTimetableObjectResult(this, error, null);
        }

        /**
         * Reads listId, mask, searchMode, ttInfoDetails and maxCount in the same order save writes
         * them; reordering either side alone corrupts every field that follows.
         */
        public CrwsSearchTimetableObjectParam(ApiDataInput in) {
            this.listId = in.readInt();
            this.mask = in.readString();
            this.searchMode = in.readInt();
            this.ttInfoDetails = in.readInt();
            this.maxCount = in.readInt();
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(listId);
            out.write(mask);
            out.write(searchMode);
            out.write(ttInfoDetails);
            out.write(maxCount);
        }

        /**
         * Lets ApiDataInput rebuild this param by delegating to the read constructor; newArray
         * supplies a typed array of the requested size.
         */
        public static final ApiCreator<CrwsSearchTimetableObjectParam> CREATOR = new ApiCreator<CrwsSearchTimetableObjectParam>() {
            @Override
            public CrwsSearchTimetableObjectParam create(ApiDataInput in) {
                return new CrwsSearchTimetableObjectParam(in);
            }

            @Override
            public CrwsSearchTimetableObjectParam[] newArray(int size) {
                return new CrwsSearchTimetableObjectParam[size];
            }
        };
    }

    /**
     * Holds either an error or, for a valid response, the parsed timetable objects; items is null
     * exactly when isValidResult() is false.
     */
    public static class CrwsSearchTimetableObjectResult extends CrwsResult<CrwsSearchTimetableObjectParam> {
        private final ImmutableList<CrwsTimetableObjectInfo> items;

        public CrwsSearchTimetableObjectResult(CrwsSearchTimetableObjectParam param, ITaskError error, ImmutableList<CrwsTimetableObjectInfo> items) {
            super(param, error);
            this.items = items;
        }

        public CrwsSearchTimetableObjectResult(CrwsSearchTimetableObjectParam param, JSONObject json) throws JSONException {
            // The error is taken from the response before anything else, and the data array is
            // parsed only if the base class then reports a valid result.
            super(param, CrwsError.create(json));
            if (isValidResult()) {
                ImmutableList.Builder<CrwsTimetableObjectInfo> items = new ImmutableList.Builder<>();
                // The loop calls length() on the returned array with no null check; every element
                // must be a JSON object, because getJSONObject throws JSONException otherwise,
                // which propagates out of this constructor.
                JSONArray jItems = JSONUtils.optJSONArraytNotNull(json, "data");
                for (int i = 0; i < jItems.length(); i++)
                    items.add(new CrwsTimetableObjectInfo(jItems.getJSONObject(i)));
                this.items = items.build();
            } else {
                this.items = null;
            }
        }

        /**
         * Base state is read first, and the item list is read only when that state is valid,
         * mirroring save; an invalid result has no list in the stream.
         */
        public CrwsSearchTimetableObjectResult(ApiDataInput in) {
            super(in);
            if (isValidResult()) {
                this.items = in.readImmutableList(CrwsTimetableObjectInfo.CREATOR);
            } else {
                this.items = null;
            }
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            // The base state must be written before the list, since the reader decides from it
            // whether a list follows.
            super.save(out, flags);
            if (isValidResult()) {
                out.write(items, flags);
            }
        }

        /**
         * Null for error results; a valid response without data entries gives an empty list, not
         * null.
         */
        public ImmutableList<CrwsTimetableObjectInfo> getItems() {
            return items;
        }

        public static final ApiCreator<CrwsSearchTimetableObjectResult> CREATOR = new ApiCreator<CrwsSearchTimetableObjectResult>() {
            @Override
            public CrwsSearchTimetableObjectResult create(ApiDataInput in) {
                return new CrwsSearchTimetableObjectResult(in);
            }

            @Override
            public CrwsSearchTimetableObjectResult[] newArray(int size) {
                return new CrwsSearchTimetableObjectResult[size];
            }
        };
    }

    /**
     * Searches items from global search lists by mask.
     */
    public static class CrwsSearchGlobalListItemsParam extends CrwsParam {
        /**
         * id that matches a search list (0 for none).
         */
        private final int listId;
        /**
         * Search mask
         */
        private final String mask;

        /**
         * Maximum number of entries that are to be returned.
         */
        private final int maxCount;

        /**
         * Only listId, mask and maxCount are stored; the combId argument is not kept in any field.
         */
        public CrwsSearchGlobalListItemsParam(String combId, int listId, String mask, int maxCount) {
            this.listId = listId;
            this.mask = mask;
            this.maxCount = maxCount;
        }

        public int getListId() {
            return listId;
        }

        public String getMask() {
            return mask;
        }

        public int getMaxCount() {
            return maxCount;
        }

        /**
         * Compares listId, maxCount and a null-safe mask; as with the timetable search, the
         * getClass check rules out equality across subclasses.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CrwsSearchGlobalListItemsParam that = (CrwsSearchGlobalListItemsParam) o;

            if (listId != that.listId) return false;
            if (maxCount != that.maxCount) return false;
            return mask != null ? mask.equals(that.mask) : that.mask == null;

        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals; e.g. listId 3, mask null, maxCount 10 gives 3, then
            // 93, then 31*93+10 = 2893.
            int result = listId;
            result = 31 * result + (mask != null ? mask.hashCode() : 0);
            result = 31 * result + maxCount;
            return result;
        }

        @Override
        protected void addPathSegments(ICrwsContext context, ITask task, List<String> segments) {
            // Appends the list id only when non-zero, the same rule the other two params follow.
            segments.add("globalListItems");
            if (listId != 0)
                segments.add(String.valueOf(listId));
        }

        @Override
        protected void addQueryParams(ICrwsContext context, ITask task, Map<String, String> params) {
            // Only the mask and the limit are sent; this endpoint takes no search mode or detail
            // level.
            params.put("mask", mask);
            params.put("maxCount", String.valueOf(maxCount));
        }

        @Override
        protected CrwsSearchGlobalListItemsResult createResult(ICrwsContext context, ITask task, JSONObject json) throws JSONException {
            return new CrwsSearchGlobalListItemsResult(this, json);
        }

        @Override
        public CrwsSearchGlobalListItemsResult createErrorResult(ICrwsContext context, ITask task, ITaskError error) {
            return new CrwsSearchGlobalListItemsResult(this, error, null);
        }

        /**
         * Field order listId, mask, maxCount must stay in step with save below.
         */
        public CrwsSearchGlobalListItemsParam(ApiDataInput in) {
            this.listId = in.readInt();
            this.mask = in.readString();
            this.maxCount = in.readInt();
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            // Writes in the order the ApiDataInput constructor reads.
            out.write(listId);
            out.write(mask);
            out.write(maxCount);
        }

        public static final ApiCreator<CrwsSearchGlobalListItemsParam> CREATOR = new ApiCreator<CrwsSearchGlobalListItemsParam>() {
            @Override
            public CrwsSearchGlobalListItemsParam create(ApiDataInput in) {
                return new CrwsSearchGlobalListItemsParam(in);
            }

            @Override
            public CrwsSearchGlobalListItemsParam[] newArray(int size) {
                return new CrwsSearchGlobalListItemsParam[size];
            }
        };
    }

    /**
     * Same pattern as the timetable search result: items is null when the result is invalid and an
     * immutable list, possibly empty, when it is valid.
     */
    public static class CrwsSearchGlobalListItemsResult extends CrwsResult<CrwsSearchGlobalListItemsParam> {
        private final ImmutableList<CrwsGlobalListItemInfo> items;

        public CrwsSearchGlobalListItemsResult(CrwsSearchGlobalListItemsParam param, ITaskError error, ImmutableList<CrwsGlobalListItemInfo> items) {
            super(param, error);
            this.items = items;
        }

        /**
         * Elements of "data" must be JSON objects; anything else makes getJSONObject throw
         * JSONException out of this constructor.
         */
        public CrwsSearchGlobalListItemsResult(CrwsSearchGlobalListItemsParam param, JSONObject json) throws JSONException {
            super(param, CrwsError.create(json));
            if (isValidResult()) {
                ImmutableList.Builder<CrwsGlobalListItemInfo> items = new ImmutableList.Builder<>();
                JSONArray jItems = JSONUtils.optJSONArraytNotNull(json, "data");
                for (int i = 0; i < jItems.length(); i++)
                    items.add(new CrwsGlobalListItemInfo(jItems.getJSONObject(i)));
                this.items = items.build();
            } else {
                this.items = null;
            }
        }

        /**
         * The list is present in the stream only for valid results, so validity from super(in)
         * decides whether to read it.
         */
        public CrwsSearchGlobalListItemsResult(ApiDataInput in) {
            super(in);
            if (isValidResult()) {
                this.items = in.readImmutableList(CrwsGlobalListItemInfo.CREATOR);
            } else {
                this.items = null;
            }
        }

        /**
         * Base state first, then the list only when valid, matching the read constructor.
         */
        @Override
        public void save(ApiDataOutput out, int flags) {
            super.save(out, flags);
            if (isValidResult()) {
                out.write(items, flags);
            }
        }

        public ImmutableList<CrwsGlobalListItemInfo> getItems() {
            return items;
        }

        public static final ApiCreator<CrwsSearchGlobalListItemsResult> CREATOR = new ApiCreator<CrwsSearchGlobalListItemsResult>() {
            @Override
            public CrwsSearchGlobalListItemsResult create(ApiDataInput in) {
                return new CrwsSearchGlobalListItemsResult(in);
            }

            @Override
            public CrwsSearchGlobalListItemsResult[] newArray(int size) {
                return new CrwsSearchGlobalListItemsResult[size];
            }
        };
    }

    /**
     * Gets the item from a global list that is closest to a given point.
     */
    public static class CrwsPointToGlobalListItemParam extends CrwsParam {
        /**
         * Id that matches a search list (0 for none).
         */
        private final int listId;

        /**
         * X coordinate of the point
         */
        private final double coorX;
        /**
         * Y coordinate of the point
         */
        private final double coorY;

        /**
         * Coordinates are stored as given, with no range check; the listId rule for the path is
         * the same as in the other params.
         */
        public CrwsPointToGlobalListItemParam(int listId, double coorX, double coorY) {
            this.listId = listId;
            this.coorX = coorX;
            this.coorY = coorY;
        }

        public int getListId() {
            return listId;
        }

        public double getCoorX() {
            return coorX;
        }

        public double getCoorY() {
            return coorY;
        }

        @Override
        public int hashCode() {
            // Each coordinate is scaled by 1e7 and truncated to int, so coorX 1.5 contributes
            // 15000000; with listId 0 the hash goes 17, 493, then 29*493+15000000 = 15014297
            // before coorY is mixed in. Equal doubles always truncate alike, so the hash stays
            // consistent with equals.
            int hash = 17;
            hash = 29 * hash + listId;
            hash = 29 * hash + (int) (coorX * 1e7);
            hash = 29 * hash + (int) (coorY * 1e7);
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            boolean equal;
            if (this == other) {
                equal = true;
            } else if (!(other instanceof CrwsPointToGlobalListItemParam)) {
                equal = false;
            } else {
                CrwsPointToGlobalListItemParam that = (CrwsPointToGlobalListItemParam) other;
                // Coordinates are compared exactly with ==, and the instanceof test lets a
                // subclass instance compare equal, unlike the getClass checks in the other params.
                equal = that != null && listId == that.listId && coorX == that.coorX && coorY == that.coorY;
            }
            return equal;
        }

        @Override
        protected void addPathSegments(ICrwsContext context, ITask task, List<String> segments) {
            // Appends the list id only when non-zero.
            segments.add("pointToGlobalListItem");
            if (listId != 0)
                segments.add(String.valueOf(listId));
        }

        @Override
        protected void addQueryParams(ICrwsContext context, ITask task, Map<String, String> params) {
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, and
            // six decimals are sent, e.g. 1.23456789 becomes "1.234568". Params that differ only
            // beyond the sixth decimal therefore send the same query but still compare unequal.
            params.put("coorX", String.format(Locale.ENGLISH, "%.06f", coorX));
            params.put("coorY", String.format(Locale.ENGLISH, "%.06f", coorY));
        }

        @Override
        protected CrwsPointToGlobalListItemResult createResult(ICrwsContext context, ITask task, JSONObject json) throws JSONException {
            return new CrwsPointToGlobalListItemResult(this, json);
        }

        @Override
        public CrwsPointToGlobalListItemResult createErrorResult(ICrwsContext context, ITask task, ITaskError error) {
            // The error result carries a null item.
            return new CrwsPointToGlobalListItemResult(this, error, null);
        }

        /**
         * Reads listId, then coorX, then coorY, the order save uses.
         */
        public CrwsPointToGlobalListItemParam(ApiDataInput in) {
            this.listId = in.readInt();
            this.coorX = in.readDouble();
            this.coorY = in.readDouble();
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            // Must stay in the order the ApiDataInput constructor reads.
            out.write(listId);
            out.write(coorX);
            out.write(coorY);
        }

        public static final ApiCreator<CrwsPointToGlobalListItemParam> CREATOR = new ApiCreator<CrwsPointToGlobalListItemParam>() {
            @Override
            public CrwsPointToGlobalListItemParam create(ApiDataInput in) {
                return new CrwsPointToGlobalListItemParam(in);
            }

            @Override
            public CrwsPointToGlobalListItemParam[] newArray(int size) {
                return new CrwsPointToGlobalListItemParam[size];
            }
        };
    }

    /**
     * Holds at most one global list item; it is null for an error result and can also be null for
     * a valid one.
     */
    public static class CrwsPointToGlobalListItemResult extends CrwsResult<CrwsPointToGlobalListItemParam> {
        private final CrwsGlobalListItemInfo item;

        public CrwsPointToGlobalListItemResult(CrwsPointToGlobalListItemParam param, ITaskError error, CrwsGlobalListItemInfo item) {
            super(param, error);
            this.item = item;
        }

        public CrwsPointToGlobalListItemResult(CrwsPointToGlobalListItemParam param, JSONObject json) throws JSONException {
            super(param, CrwsError.create(json));
            if (isValidResult()) {
                // optJSONObject yields null when "data" is missing or is not an object, so a valid
                // response without a data object produces a valid result with a null item.
                JSONObject jItem = json.optJSONObject("data");
                if (jItem != null) {
                    this.item = new CrwsGlobalListItemInfo(jItem);
                } else {
                    this.item = null;
                }
            } else {
                this.item = null;
            }
        }

        /**
         * The item is read only when the base state read by super(in) is valid, mirroring save.
         */
        public CrwsPointToGlobalListItemResult(ApiDataInput in) {
            super(in);
            if (isValidResult()) {
                this.item = in.readObject(CrwsGlobalListItemInfo.CREATOR);
            } else {
                this.item = null;
            }
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            super.save(out, flags);
            if (isValidResult()) {
                // Written only for valid results, after the base state, so the read constructor
                // can use the same validity test to decide whether an item follows.
                out.write(item, flags);
            }
        }

        /**
         * Check isValidResult() first; even then the item may be null when the response carried no
         * data object.
         */
        public CrwsGlobalListItemInfo getItem() {
            return item;
        }

        public static final ApiCreator<CrwsPointToGlobalListItemResult> CREATOR = new ApiCreator<CrwsPointToGlobalListItemResult>() {
            @Override
            public CrwsPointToGlobalListItemResult create(ApiDataInput in) {
                return new CrwsPointToGlobalListItemResult(in);
            }

            @Override
            public CrwsPointToGlobalListItemResult[] newArray(int size) {
                return new CrwsPointToGlobalListItemResult[size];
            }
        };
    }
}
