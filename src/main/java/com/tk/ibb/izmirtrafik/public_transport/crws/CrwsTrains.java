/*
 * Models the train-detail data returned by CRWS as nested immutable value types. Each type is
 * parsed from a JSON object, can be written back with createJSON, and is saved to and restored
 * from ApiDataIO through its save method and its CREATOR, in one fixed field order.
 * CrwsTrainDataInfo is the root: it holds a CrwsTrainInfo header, CrwsRemarksInfo and a route of
 * CrwsTrainRouteInfo stops, each with a CrwsStationInfo, and all of these carry CrwsFixedCodeInfo
 * codes. Legends are collected by walking the header and the stops into a Set of CrwsLegend, which
 * merges duplicates through equals/hashCode, and are then sorted by compareTo. The interfaces at
 * the end describe trip-detail and map queries, and the callback that turns parsed route times
 * into dated ones.
 */
package com.tk.ibb.izmirtrafik.public_transport.crws;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiBase;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiDataIO;
import com.tk.ibb.izmirtrafik.public_transport.lib.location.LocPoint;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.EqualsUtils;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.JSONUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrwsTrains {

	/**
	 * A legend entry keyed by ttText when it is non-empty, otherwise by text, together with desc.
	 * Entries with an empty ttText sort before the others and are ordered by text. Entries that
	 * have a ttText are ordered by the unsigned bytes of its Cp1250 encoding. Ties in either group
	 * are broken by desc.
	 */
	public static class CrwsLegend extends ApiBase.ApiParcelable implements Comparable<CrwsLegend> {
		private final String text;
		private final String ttText;
		private final String desc;

		public CrwsLegend(String text, String ttText, String desc) {
			this.text = text;
			this.ttText = ttText;
			this.desc = desc;
		}

		/**
		 * Reads the three strings in the same order that save writes them; the two methods must
		 * change together.
		 */
		public CrwsLegend(ApiDataIO.ApiDataInput d) {
			text = d.readString();
			ttText = d.readString();
			desc = d.readString();
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			d.write(text);
			d.write(ttText);
			d.write(desc);
		}

		public final static ApiBase.ApiCreator<CrwsLegend> CREATOR = new ApiBase.ApiCreator<CrwsTrains.CrwsLegend>() {
			@Override
			public CrwsLegend create(ApiDataIO.ApiDataInput d) {
				return new CrwsLegend(d);
			}

			@Override
			public CrwsLegend[] newArray(int size) {
				return new CrwsLegend[size];
			}
		};

		public String getText() {
			return text;
		}

		public String getTtText() {
			return ttText;
		}

		public String getDesc() {
			return desc;
		}

		/**
		 * Chooses its key the same way equals does (ttText if non-empty, else text) and mixes in
		 * desc, so objects that are equal hash alike and a HashSet merges them.
		 */
		@Override
		public int hashCode() {
			int keyHash;
			if (TextUtils.isEmpty(ttText)) {
				keyHash = EqualsUtils.hashCodeCheckNull(text) + 493;
			}
			else {
				keyHash = EqualsUtils.hashCodeCheckNull(ttText) + 493;
			}
			return keyHash * 29 + EqualsUtils.hashCodeCheckNull(desc);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof CrwsLegend)) {
				return false;
			}
			final CrwsLegend rhs = (CrwsLegend) o;
			// The key field is chosen from this object's ttText emptiness, so two legends with the
			// same non-empty ttText are equal even when their text differs.
			if (rhs == null || (TextUtils.isEmpty(ttText) ? !EqualsUtils.equalsCheckNull(text, rhs.text) : !EqualsUtils.equalsCheckNull(ttText, rhs.ttText)) || !EqualsUtils.equalsCheckNull(desc, rhs.desc)) {
				return false;
			}
			return true;
		}

		/**
		 * Lazily filled Cp1250 encoding of ttText. compareTo fills it on both operands, so sorting
		 * changes this field; save does not write it, so it is rebuilt after a restore.
		 */
		private byte[] ttTextCp1250Bytes;

		@Override
		public int compareTo(CrwsLegend another) {
			int ret;
			// Both ttTexts are empty, so compare by text; equal texts fall through to the desc
			// comparison at the end.
			if (TextUtils.isEmpty(ttText) && TextUtils.isEmpty(another.ttText)) {
				ret = text.compareTo(another.text);
				if (ret != 0) {
					return ret;
				}
			}
			else if (TextUtils.isEmpty(ttText)) {
				return -1;
			}
			else if (TextUtils.isEmpty(another.ttText)) {
				return 1;
			}
			else {
				// Encode once per object and reuse the bytes across the many comparisons a sort
				// makes.
				if (ttTextCp1250Bytes == null) {
					ttTextCp1250Bytes = ttText.getBytes(Charset.forName("Cp1250"));
				}
				if (another.ttTextCp1250Bytes == null) {
					another.ttTextCp1250Bytes = another.ttText.getBytes(Charset.forName("Cp1250"));
				}

				// Unsigned byte-wise comparison of the Cp1250 encoded texts
				final byte[] shorter;
				final byte[] longer;
				// ret holds the answer to give when this object orders first. It is -1 if this
				// object is the shorter array and 1 otherwise. A byte difference where the shorter
				// array is smaller returns ret, and the opposite case returns -ret.
				if (ttTextCp1250Bytes.length < another.ttTextCp1250Bytes.length) {
					ret = -1;
					shorter = ttTextCp1250Bytes;
					longer = another.ttTextCp1250Bytes;
				}
				else {
					ret = 1;
					shorter = another.ttTextCp1250Bytes;
					longer = ttTextCp1250Bytes;
				}
				for (int i = 0; i < shorter.length; i++) {
					// Masking with 255 makes bytes compare as 0..255; without it a byte such as
					// 0xC8 would read as -56 and sort before 0x41. Example with equal lengths:
					// this={0xC8}, another={0x41}, so ret=1 and shorter=another; 0x41<0xC8 returns
					// 1 and this sorts after.
					final int first = shorter[i] & 255;
					final int second = longer[i] & 255;
					if (first != second) {
						if (first < second) {
							return ret;
						}
						return -ret;
					}
				}
				// All shared bytes match, so the shorter text is a prefix and sorts first.
				// Example: this={0x41}, another={0x41,0x42} gives ret=-1. Equal lengths fall
				// through to desc.
				if (ttTextCp1250Bytes.length != another.ttTextCp1250Bytes.length) {
					return ret;
				}
			}

			ret = desc.compareTo(another.desc);
			return ret;
		}

		/**
		 * A Set has no order, so the legends are copied into a list, sorted by compareTo and
		 * frozen; an empty collection yields an empty list.
		 */
		public static ImmutableList<CrwsLegend> sortAndCreateList(Collection<CrwsLegend> legends) {
			final ArrayList<CrwsLegend> listLegends = new ArrayList<CrwsLegend>(legends);
			Collections.sort(listLegends);
			return ImmutableList.copyOf(listLegends);
		}
	}

	/**
	 * A remark with a numeric type and a text. An absent "type" reads as 0 through optInt.
	 */
	public static class CrwsRemarkInfo extends ApiBase.ApiParcelable {
		private final int type;
		private final String text;

		public CrwsRemarkInfo(JSONObject json) throws JSONException {
			type = json.optInt("type");
			text = JSONUtils.optStringNotNull(json,"text");
		}

		public JSONObject createJSON() throws JSONException {
			JSONObject ret = new JSONObject();
			ret.put("type", type);
			ret.put("text", text);
			return ret;
		}

		/**
		 * Field order here must match save.
		 */
		public CrwsRemarkInfo(ApiDataIO.ApiDataInput d) {
			type = d.readInt();
			text = d.readString();
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			d.write(type);
			d.write(text);
		}

		public final static ApiBase.ApiCreator<CrwsRemarkInfo> CREATOR = new ApiBase.ApiCreator<CrwsTrains.CrwsRemarkInfo>() {
			@Override
			public CrwsRemarkInfo create(ApiDataIO.ApiDataInput d) {
				return new CrwsRemarkInfo(d);
			}

			@Override
			public CrwsRemarkInfo[] newArray(int size) {
				return new CrwsRemarkInfo[size];
			}
		};

		public int getType() {
			return type;
		}

		public String getText() {
			return text;
		}
	}

	/**
	 * Pairs a train's remarks with a legend of fixed codes. Each element of both JSON arrays must
	 * be an object, because getJSONObject throws JSONException otherwise.
	 */
	public static class CrwsRemarksInfo extends ApiBase.ApiParcelable {
		private final ImmutableList<CrwsRemarkInfo> remarks;
		private final ImmutableList<CrwsFixedCodeInfo> legend;

		public CrwsRemarksInfo(JSONObject json) throws JSONException {
			{
				final ImmutableList.Builder<CrwsRemarkInfo> remarks = new ImmutableList.Builder<CrwsRemarkInfo>();
				final JSONArray jRemarks = JSONUtils.optJSONArraytNotNull(json,"remarks");
				for (int i = 0; i < jRemarks.length(); i++) {
					remarks.add(new CrwsRemarkInfo(jRemarks.getJSONObject(i)));
				}
				this.remarks = remarks.build();
			}
			{
				final ImmutableList.Builder<CrwsFixedCodeInfo> legend = new ImmutableList.Builder<CrwsFixedCodeInfo>();
				final JSONArray jLegend = JSONUtils.optJSONArraytNotNull(json,"legend");
				for (int i = 0; i < jLegend.length(); i++) {
					legend.add(new CrwsFixedCodeInfo(jLegend.getJSONObject(i)));
				}
				this.legend = legend.build();
			}
		}

		public JSONObject createJSON() throws JSONException {
			JSONObject ret = new JSONObject();

			{
				JSONArray jRemarks = new JSONArray();
				for (CrwsRemarkInfo tmp : remarks) {
					jRemarks.put(tmp.createJSON());
				}
				ret.put("remarks", jRemarks);
			}

			{
				JSONArray jLegend = new JSONArray();
				for (CrwsFixedCodeInfo tmp : legend) {
					jLegend.put(tmp.createJSON());
				}
				ret.put("legend", jLegend);
			}

			return ret;
		}

		/**
		 * Reads remarks before legend, the same order save writes them.
		 */
		public CrwsRemarksInfo(ApiDataIO.ApiDataInput d) {
			remarks = d.readImmutableList(CrwsRemarkInfo.CREATOR);
			legend = d.readImmutableList(CrwsFixedCodeInfo.CREATOR);
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			d.write(remarks, flags);
			d.write(legend, flags);
		}

		public final static ApiBase.ApiCreator<CrwsRemarksInfo> CREATOR = new ApiBase.ApiCreator<CrwsTrains.CrwsRemarksInfo>() {
			@Override
			public CrwsRemarksInfo create(ApiDataIO.ApiDataInput d) {
				return new CrwsRemarksInfo(d);
			}

			@Override
			public CrwsRemarksInfo[] newArray(int size) {
				return new CrwsRemarksInfo[size];
			}
		};

		public ImmutableList<CrwsRemarkInfo> getRemarks() {
			return remarks;
		}

		public ImmutableList<CrwsFixedCodeInfo> getLegend() {
			return legend;
		}
	}

	/**
	 * A fixed code attached to a train, station or stop, with text, ttText, desc and descExt. The
	 * JSON form carries all four strings. The cached platform flag is not persisted.
	 */
	public static class CrwsFixedCodeInfo extends ApiBase.ApiParcelable {
		private final String text;
		private final String ttText;
		private final String desc;
		private final String descExt;

		public CrwsFixedCodeInfo(ApiDataIO.ApiDataInput d) {
			text = d.readString();
			ttText = d.readString();
			desc = d.readString();
			descExt = d.readString();
		}

		public CrwsFixedCodeInfo(JSONObject json) throws JSONException {
			text = JSONUtils.optStringNotNull(json,"text");
			ttText = JSONUtils.optStringNotNull(json,"ttText");
			desc = JSONUtils.optStringNotNull(json,"desc");
			descExt = JSONUtils.optStringNotNull(json,"descExt");
		}

		public JSONObject createJSON() throws JSONException {
			JSONObject ret = new JSONObject();
			ret.put("text", text);
			ret.put("ttText", ttText);
			ret.put("desc", desc);
			ret.put("descExt", descExt);
			return ret;
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			d.write(text);
			d.write(ttText);
			d.write(desc);
			d.write(descExt);
		}

		public final static ApiBase.ApiCreator<CrwsFixedCodeInfo> CREATOR = new ApiBase.ApiCreator<CrwsTrains.CrwsFixedCodeInfo>() {
			@Override
			public CrwsFixedCodeInfo create(ApiDataIO.ApiDataInput d) {
				return new CrwsFixedCodeInfo(d);
			}

			@Override
			public CrwsFixedCodeInfo[] newArray(int size) {
				return new CrwsFixedCodeInfo[size];
			}
		};

		public String getText() {
			return text;
		}

		public String getTtText() {
			return ttText;
		}

		public String getDesc() {
			return desc;
		}

		public String getDescExt() {
			return descExt;
		}

		/**
		 * Codes whose text and ttText are both empty add nothing. descExt is not part of a legend,
		 * and a code that equals one already in the set is merged by the set.
		 */
		public void addLegends(Set<CrwsLegend> legends) {
			if (TextUtils.isEmpty(text) && TextUtils.isEmpty(ttText)) {
				return;
			}
			legends.add(new CrwsLegend(text, ttText, desc));
		}

		/**
		 * Tri-state cache for getIsPlatform: -1 means not yet computed, 0 means false, 1 means
		 * true.
		 */
		private int isPlatform = -1;

		public boolean getIsPlatform() {
			if (isPlatform == -1) {
				isPlatform = getIsPlatform(desc) ? 1 : 0;
			}
			return isPlatform == 1;
		}

		/**
		 * Lowercases desc, then requires it to be at most 20 characters and to contain one of
		 * three fixed substrings. Example: "Kolej 3" becomes "kolej 3", which has length 7 and
		 * contains "kolej", so the result is true.
		 */
		public static boolean getIsPlatform(String desc) {
			desc = desc.toLowerCase();
			return desc.length() <= 20 && (desc.contains("n\u00e1stupi\u0161t\u011b") || desc.contains("kolej") || desc.contains("stanovi\u0161t\u011b"));
		}
	}

	/**
	 * A station with its fixed codes, keys, info file name, coordinate and transport type ids.
	 */
	public static class CrwsStationInfo extends ApiBase.ApiParcelable {
		private final int station;
		private final String name;
		private final ImmutableList<CrwsFixedCodeInfo> fixedCodes;
		private final long key;
		private final long reservKey;
		private final String infoFile;
		private final LocPoint coor;
		private final ImmutableList<Integer> trTypeId;

		public CrwsStationInfo(JSONObject json) throws JSONException {
			station = json.optInt("station");
			name = JSONUtils.optStringNotNull(json,"name");
			{
				final ImmutableList.Builder<CrwsFixedCodeInfo> fixedCodes = new ImmutableList.Builder<CrwsFixedCodeInfo>();
				final JSONArray jFixedCodes = JSONUtils.optJSONArraytNotNull(json,"fixedCodes");
				for (int i = 0; i < jFixedCodes.length(); i++) {
					fixedCodes.add(new CrwsFixedCodeInfo(jFixedCodes.getJSONObject(i)));
				}
				this.fixedCodes = fixedCodes.build();
			}
			key = json.optLong("key");
			reservKey = json.optLong("reservKey");
			infoFile = JSONUtils.optStringNotNull(json,"infoFile");
			{
				// optDouble yields NaN when a key is absent; createJSON then leaves out both
				// coordinates, so a missing coordinate stays missing after a round trip.
				final double coorX = json.optDouble("coorX");
				final double coorY = json.optDouble("coorY");
				coor = new LocPoint(coorX, coorY);
			}
			{
				final ImmutableList.Builder<Integer> trTypeId = new ImmutableList.Builder<Integer>();
				final JSONArray jTrTypeId = JSONUtils.optJSONArraytNotNull(json,"trTypeId");
				for (int i = 0; i < jTrTypeId.length(); i++) {
					// getInt throws JSONException if an element cannot be read as an int.
					trTypeId.add(Integer.valueOf(jTrTypeId.getInt(i)));
				}
				this.trTypeId = trTypeId.build();
			}
		}

		public JSONObject createJSON() throws JSONException {
			JSONObject ret = new JSONObject();

			ret.put("station", station);
			ret.put("name", name);
			{
				JSONArray jFixedCodes = new JSONArray();
				for (CrwsFixedCodeInfo tmp : fixedCodes) {
					jFixedCodes.put(tmp.createJSON());
				}
				ret.put("fixedCodes", jFixedCodes);
			}
			ret.put("key", key);
			ret.put("reservKey", reservKey);
			ret.put("infoFile", infoFile);
			// coorX is written from getLatitude and coorY from getLongitude, the same order in
			// which the constructor passes them to LocPoint.
			if (!Double.isNaN(coor.getLatitude()) && !Double.isNaN(coor.getLongitude())) {
				ret.put("coorX", coor.getLatitude());
				ret.put("coorY", coor.getLongitude());
			}

			{
				final JSONArray jTrTypeId = new JSONArray();
				for (Integer tmp : trTypeId) {
					jTrTypeId.put(tmp);
				}
				ret.put("trTypeId", jTrTypeId);
			}

			return ret;
		}

		/**
		 * Field order here must match save.
		 */
		public CrwsStationInfo(ApiDataIO.ApiDataInput d) {
			station = d.readInt();
			name = d.readString();
			fixedCodes = d.readImmutableList(CrwsFixedCodeInfo.CREATOR);
			key = d.readLong();
			reservKey = d.readLong();
			infoFile = d.readString();
			coor = d.readObject(LocPoint.CREATOR);
			trTypeId = d.readIntegers();
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			d.write(station);
			d.write(name);
			d.write(fixedCodes, flags);
			d.write(key);
			d.write(reservKey);
			d.write(infoFile);
			d.write(coor, flags);
			d.writeIntegers(trTypeId);
		}

		public final static ApiBase.ApiCreator<CrwsStationInfo> CREATOR = new ApiBase.ApiCreator<CrwsTrains.CrwsStationInfo>() {
			@Override
			public CrwsStationInfo create(ApiDataIO.ApiDataInput d) {
				return new CrwsStationInfo(d);
			}

			@Override
			public CrwsStationInfo[] newArray(int size) {
				return new CrwsStationInfo[size];
			}
		};

		public int getStation() {
			return station;
		}

		public String getName() {
			return name;
		}

		public ImmutableList<CrwsFixedCodeInfo> getFixedCodes() {
			return fixedCodes;
		}

		public long getKey() {
			return key;
		}

		public long getReservKey() {
			return reservKey;
		}

		public String getInfoFile() {
			return infoFile;
		}

		public LocPoint getCoor() {
			return coor;
		}

		public ImmutableList<Integer> getTrTypeId() {
			return trTypeId;
		}

		/**
		 * Divides the key by 10 until it is below 100, leaving its two leading digits for a
		 * non-negative key. Example: 5457076 becomes 545707, 54570, 5457, 545 and then 54, so the
		 * result is true. A key already below 100 is compared as it is.
		 */
		public boolean isCzechStation() {
			// Reduce the key to its two leading digits
			long i = key;
			while (i >= 100L) {
				i /= 10L;
			}
			return i == 54L;
		}

		/**
		 * Adds only the station's own fixed codes.
		 */
		public void addLegends(Set<CrwsLegend> legends) {
			for (CrwsFixedCodeInfo f : fixedCodes) {
				f.addLegends(legends);
			}
		}
	}

	/**
	 * One stop on a train's route. Arrival and departure are optional times that the JSON
	 * constructor places on TEMP_DATE_TIME; cloneWithDates later moves them onto real days while
	 * keeping the time of day.
	 */
	public static class CrwsTrainRouteInfo extends ApiBase.ApiParcelable {
		private final CrwsStationInfo station;
		private final ImmutableList<CrwsFixedCodeInfo> fixedCodes;
		private final DateTime optArrDateTime;
		private final DateTime optDepDateTime;
		private final int arrCycle;
		private final int depCycle;
		private final int flags;
		private final String dist;
		private final ImmutableList<LocPoint> coors;

		public CrwsTrainRouteInfo(CrwsStationInfo station, ImmutableList<CrwsFixedCodeInfo> fixedCodes, DateTime optArrDateTime, DateTime optDepDateTime, int arrCycle, int depCycle, int flags, String dist, ImmutableList<LocPoint> coors) {
			this.station = station;
			this.fixedCodes = fixedCodes;
			this.optArrDateTime = optArrDateTime;
			this.optDepDateTime = optDepDateTime;
			this.arrCycle = arrCycle;
			this.depCycle = depCycle;
			this.flags = flags;
			this.dist = dist;
			this.coors = coors;
		}

		/**
		 * Shared base for the parsed times; only its time of day survives cloneWithDates.
		 */
		private final static DateTime TEMP_DATE_TIME = new DateTime(2000, 1, 1, 0, 0);

		public CrwsTrainRouteInfo(JSONObject json) throws JSONException {
			station = new CrwsStationInfo(JSONUtils.optJSONObjectNotNull(json,"station"));
			{
				final ImmutableList.Builder<CrwsFixedCodeInfo> fixedCodes = new ImmutableList.Builder<CrwsFixedCodeInfo>();
				final JSONArray jFixedCodes = JSONUtils.optJSONArraytNotNull(json,"fixedCodes");
				for (int i = 0; i < jFixedCodes.length(); i++) {
					fixedCodes.add(new CrwsFixedCodeInfo(jFixedCodes.getJSONObject(i)));
				}
				this.fixedCodes = fixedCodes.build();
			}
			final String arrTime = JSONUtils.optStringNotNull(json,"arrTime");
			final String depTime = JSONUtils.optStringNotNull(json,"depTime");
			// An empty time string gives null. Otherwise the value from CrwsUtils.decodeTime is
			// added as minutes, so 125 gives 02:05 on the base day. Values of 1440 or more roll
			// onto a following day.
			this.optArrDateTime = TextUtils.isEmpty(arrTime) ? null : TEMP_DATE_TIME.plusMinutes(CrwsUtils.decodeTime(arrTime));
			this.optDepDateTime = TextUtils.isEmpty(depTime) ? null : TEMP_DATE_TIME.plusMinutes(CrwsUtils.decodeTime(depTime));
			this.arrCycle = json.optInt("arrCycle");
			this.depCycle = json.optInt("depCycle");
			this.flags = json.optInt("flags");
			this.dist = JSONUtils.optStringNotNull(json,"dist");
			{
				final ImmutableList.Builder<LocPoint> coors = new ImmutableList.Builder<LocPoint>();
				final JSONArray jCoorsX = JSONUtils.optJSONArraytNotNull(json,"coorX");
				final JSONArray jCoorsY = JSONUtils.optJSONArraytNotNull(json,"coorY");
				// coorX and coorY are parallel arrays whose length is taken from coorX. A shorter
				// coorY makes getDouble throw JSONException, and extra coorY entries are ignored.
				for (int i = 0; i < jCoorsX.length(); i++) {
					final double x = jCoorsX.getDouble(i);
					final double y = jCoorsY.getDouble(i);
					coors.add(new LocPoint(x, y));
				}
				this.coors = coors.build();
			}
		}

		public JSONObject createJSON() throws JSONException {
			final JSONObject ret = new JSONObject();
			ret.put("station", station.createJSON());
			{
				final JSONArray jFixedCodes = new JSONArray();
				for (CrwsFixedCodeInfo tmp : fixedCodes) {
					jFixedCodes.put(tmp.createJSON());
				}
				ret.put("fixedCodes", jFixedCodes);
			}
			// Null times are left out instead of encoded.
			if (optArrDateTime != null) {
				ret.put("arrTime", CrwsUtils.encodeTime(optArrDateTime));
			}
			if (optDepDateTime != null) {
				ret.put("depTime", CrwsUtils.encodeTime(optDepDateTime));
			}
			ret.put("arrCycle", arrCycle);
			ret.put("depCycle", depCycle);
			ret.put("flags", flags);
			ret.put("dist", dist);
			{
				final JSONArray jCoorsX = new JSONArray();
				final JSONArray jCoorsY = new JSONArray();
				for (LocPoint tmp : coors) {
					// A point with a NaN component is dropped from both arrays together, so they
					// stay the same length and stay paired.
					if (!Double.isNaN(tmp.getLatitude()) && !Double.isNaN(tmp.getLongitude())) {
						jCoorsX.put(tmp.getLatitude());
						jCoorsY.put(tmp.getLongitude());
					}
				}
				ret.put("coorX", jCoorsX);
				ret.put("coorY", jCoorsY);
			}
			return ret;
		}

		public CrwsTrainRouteInfo(ApiDataIO.ApiDataInput d) {
			station = d.readObject(CrwsStationInfo.CREATOR);
			fixedCodes = d.readImmutableList(CrwsFixedCodeInfo.CREATOR);
			optArrDateTime = d.readOptDateTime();
			optDepDateTime = d.readOptDateTime();
			arrCycle = d.readInt();
			depCycle = d.readInt();
			flags = d.readInt();
			dist = d.readString();
			coors = d.readImmutableList(LocPoint.CREATOR);
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			d.write(station, flags);
			d.write(fixedCodes, flags);
			d.writeOpt(optArrDateTime);
			d.writeOpt(optDepDateTime);
			d.write(arrCycle);
			d.write(depCycle);
			d.write(this.flags);
			d.write(dist);
			d.write(coors, flags);
		}

		public final static ApiBase.ApiCreator<CrwsTrainRouteInfo> CREATOR = new ApiBase.ApiCreator<CrwsTrains.CrwsTrainRouteInfo>() {
			@Override
			public CrwsTrainRouteInfo create(ApiDataIO.ApiDataInput d) {
				return new CrwsTrainRouteInfo(d);
			}

			@Override
			public CrwsTrainRouteInfo[] newArray(int size) {
				return new CrwsTrainRouteInfo[size];
			}
		};

		public CrwsStationInfo getStation() {
			return station;
		}

		public ImmutableList<CrwsFixedCodeInfo> getFixedCodes() {
			return fixedCodes;
		}

		public DateTime getOptArrDateTime() {
			return optArrDateTime;
		}

		public DateTime getOptDepDateTime() {
			return optDepDateTime;
		}

		public int getArrCycle() {
			return arrCycle;
		}

		public int getDepCycle() {
			return depCycle;
		}

		public int getFlags() {
			return flags;
		}

		public String getDist() {
			return dist;
		}

		public ImmutableList<LocPoint> getCoors() {
			return coors;
		}

		/**
		 * Falls back to the departure time when there is no arrival; the result is null only if
		 * both times are null.
		 */
		public DateTime getArrDateTimeValid() {
			return optArrDateTime == null ? optDepDateTime : optArrDateTime;
		}

		/**
		 * Falls back to the arrival time when there is no departure.
		 */
		public DateTime getDepDateTimeValid() {
			return optDepDateTime == null ? optArrDateTime : optDepDateTime;
		}

		public void addLegends(Set<CrwsLegend> legends) {
			station.addLegends(legends);
			for (CrwsFixedCodeInfo f : fixedCodes) {
				f.addLegends(legends);
			}
		}

		/**
		 * Builds a copy whose arrival uses arrDate's year, month and day and whose departure uses
		 * depDate's, keeping hour, minute and second. Null times stay null. Example: an arrival at
		 * 23:50 with arrDate D becomes D at 23:50, and the departure can be moved to the following
		 * day on its own. All other fields are shared with the original.
		 */
		public CrwsTrainRouteInfo cloneWithDates(DateMidnight arrDate, DateMidnight depDate) {
			return new CrwsTrainRouteInfo(station, fixedCodes, optArrDateTime == null ? optArrDateTime : new DateTime(arrDate.getYear(), arrDate.getMonthOfYear(), arrDate.getDayOfMonth(), optArrDateTime.getHourOfDay(), optArrDateTime.getMinuteOfHour(), optArrDateTime.getSecondOfMinute()), optDepDateTime == null ? optDepDateTime : new DateTime(depDate.getYear(), depDate.getMonthOfYear(), depDate.getDayOfMonth(), optDepDateTime.getHourOfDay(), optDepDateTime.getMinuteOfHour(), optDepDateTime.getSecondOfMinute()), arrCycle, depCycle, flags, dist, coors);
		}
	}

	/**
	 * Header data for a train: numbers, type, flags, color, id, fixed codes and an info text.
	 * ttIndex and train are public and not final, so callers can change them after construction.
	 */
	public static class CrwsTrainInfo extends ApiBase.ApiParcelable {
		public int ttIndex;
		public int train;
		private final String num1;
		private final String num2;
		private final String type;
		private final String typeName;
		private final int flags;
		private final int color;
		private final int id;
		private final ImmutableList<CrwsFixedCodeInfo> fixedCodes;
		private final String info;

		/**
		 * Field order here must match save.
		 */
		public CrwsTrainInfo(ApiDataIO.ApiDataInput d) {
			ttIndex = d.readInt();
			train = d.readInt();
			num1 = d.readString();
			num2 = d.readString();
			type = d.readString();
			typeName = d.readString();
			flags = d.readInt();
			color = d.readInt();
			id = d.readInt();
			fixedCodes = d.readImmutableList(CrwsFixedCodeInfo.CREATOR);
			info = d.readString();
		}

		public CrwsTrainInfo(JSONObject json) throws JSONException {
			ttIndex = json.optInt("ttIndex");
			train = json.optInt("train");
			num1 = JSONUtils.optStringNotNull(json,"num1");
			num2 = JSONUtils.optStringNotNull(json,"num2");
			type = JSONUtils.optStringNotNull(json,"type");
			typeName = JSONUtils.optStringNotNull(json,"typeName");
			flags = json.optInt("flags");
			// The color is held in decoded form. createJSON encodes it back, while save and the
			// ApiDataInput constructor store the decoded value as it is.
			color = CrwsUtils.decodeColorFromCrws(json.optInt("color"));
			id = json.optInt("id");
			{
				final ImmutableList.Builder<CrwsFixedCodeInfo> fixedCodes = new ImmutableList.Builder<CrwsFixedCodeInfo>();
				final JSONArray jFixedCodes = JSONUtils.optJSONArraytNotNull(json,"fixedCodes");
				for (int i = 0; i < jFixedCodes.length(); i++) {
					fixedCodes.add(new CrwsFixedCodeInfo(jFixedCodes.getJSONObject(i)));
				}
				this.fixedCodes = fixedCodes.build();
			}
			info = JSONUtils.optStringNotNull(json,"info");
		}

		public JSONObject createJSON() throws JSONException {
			final JSONObject ret = new JSONObject();
			ret.put("ttIndex", ttIndex);
			ret.put("train", train);
			ret.put("num1", num1);
			ret.put("num2", num2);
			ret.put("type", type);
			ret.put("typeName", typeName);
			ret.put("flags", flags);
			ret.put("color", CrwsUtils.encodeColorToCrws(color));
			ret.put("id", id);
			{
				final JSONArray jFixedCodes = new JSONArray();
				for (CrwsFixedCodeInfo tmp : fixedCodes) {
					jFixedCodes.put(tmp.createJSON());
				}
				ret.put("fixedCodes", jFixedCodes);
			}
			ret.put("info", info);
			return ret;
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			d.write(ttIndex);
			d.write(train);
			d.write(num1);
			d.write(num2);
			d.write(type);
			d.write(typeName);
			d.write(this.flags);
			d.write(color);
			d.write(id);
			d.write(fixedCodes, flags);
			d.write(info);
		}

		public final static ApiBase.ApiCreator<CrwsTrainInfo> CREATOR = new ApiBase.ApiCreator<CrwsTrains.CrwsTrainInfo>() {
			@Override
			public CrwsTrainInfo create(ApiDataIO.ApiDataInput d) {
				return new CrwsTrainInfo(d);
			}

			@Override
			public CrwsTrainInfo[] newArray(int size) {
				return new CrwsTrainInfo[size];
			}
		};

		public int getTtIndex() {
			return ttIndex;
		}

		public int getTrain() {
			return train;
		}

		public String getNum1() {
			return num1;
		}

		public String getNum2() {
			return num2;
		}

		public String getType() {
			return type;
		}

		public String getTypeName() {
			return typeName;
		}

		public int getFlags() {
			return flags;
		}

		public int getColor() {
			return color;
		}

		public int getId() {
			return id;
		}

		public ImmutableList<CrwsFixedCodeInfo> getFixedCodes() {
			return fixedCodes;
		}

		public String getInfo() {
			return info;
		}

		/**
		 * Lazily built from type, num1 and num2 and not persisted. It does not depend on the
		 * mutable ttIndex or train fields.
		 */
		private String fullName;

		public String getFullName() {
			if (fullName == null) {
				fullName = CrwsUtils.generateTripName(type, num1, num2);
			}
			return fullName;
		}

		/**
		 * Returns true only for a train id of 2 to 5 with non-null station info, and only when
		 * that info's list id divided by 100000 is 2 or 3 or the id equals CrwsListId.STATIONS.
		 * Example: list id 312345 gives 3, so the result is true; 150000 gives 1, so it is false
		 * unless that value is STATIONS.
		 */
		public boolean canFilterDeparturesByLine(CrwsPlaces.CrwsGlobalListItemInfo optStationInfo) {
			if (optStationInfo == null) {
				return false;
			}
			switch (id) {
			case 2:
			case 3:
			case 4:
			case 5: {
				int i = optStationInfo.getListId() / 100000;
				return i == 2 || i == 3 || optStationInfo.getListId() == CrwsEnums.CrwsListId.STATIONS;
			}
			default:
				return false;
			}
		}

		public void addLegends(Set<CrwsLegend> legends) {
			for (CrwsFixedCodeInfo f : fixedCodes) {
				f.addLegends(legends);
			}
		}

		/**
		 * Tri-state cache for getCanBuyTicket: -1 means not yet computed, 0 means false, 1 means
		 * true.
		 */
		private int canBuyTicket = -1;

		public boolean getCanBuyTicket() {
			if (canBuyTicket < 0) {
				for (CrwsFixedCodeInfo f : fixedCodes) {
					// The result is true as soon as any fixed code's ttText equals this
					// one-character string. If no code matches, the second check stores 0.
					if (f.getTtText().equals("\u011b")) {
						canBuyTicket = 1;
						break;
					}
				}
				if (canBuyTicket < 0) {
					canBuyTicket = 0;
				}
			}
			return canBuyTicket == 1;
		}
	}

	/**
	 * Full detail of one train: header, remarks, dated route, restrictions derived from the
	 * remarks, and an optional sorted legend list.
	 */
	public static class CrwsTrainDataInfo extends ApiBase.ApiParcelable {
		private final CrwsTrainInfo info;
		private final CrwsRemarksInfo remarks;
		private final ImmutableList<CrwsTrainRouteInfo> route;
		private final ImmutableList<CrwsRestrictions.CrwsRestriction> restrictions;
		private final ImmutableList<CrwsLegend> legends;

		/**
		 * Parses in order: header, remarks, route, restrictions, then legends. The legends read
		 * this.route, so the route must be set first.
		 */
		public CrwsTrainDataInfo(JSONObject json, ICrwsTrainDataInfoCallback callback, boolean loadLegends, int optFrom, int optTo) throws JSONException {
			info = new CrwsTrainInfo(JSONUtils.optJSONObjectNotNull(json,"info"));
			remarks = new CrwsRemarksInfo(JSONUtils.optJSONObjectNotNull(json,"remarks"));
			{
				ImmutableList.Builder<CrwsTrainRouteInfo> route = new ImmutableList.Builder<CrwsTrainRouteInfo>();
				JSONArray jRoute = JSONUtils.optJSONArraytNotNull(json,"route");
				for (int i = 0; i < jRoute.length(); i++) {
					route.add(new CrwsTrainRouteInfo(jRoute.getJSONObject(i)));
				}
				// callback must not be null. The route is stored exactly as setupDates returns it,
				// so later indices refer to that list and not to the parsed one.
				this.route = callback.setupDates(route.build());
			}

			{
				ImmutableList.Builder<CrwsRestrictions.CrwsRestriction> restrictions = ImmutableList.builder();
				// A remark becomes a restriction only when createRestrictionIfCan returns
				// non-null; other remarks add nothing here.
				for (CrwsRemarkInfo r : remarks.getRemarks()) {
					CrwsRestrictions.CrwsRestriction restriction = CrwsRestrictions.CrwsRestriction.createRestrictionIfCan(r);
					if (restriction != null) {
						restrictions.add(restriction);
					}
				}
				this.restrictions = restrictions.build();
			}
			if (loadLegends) {
				final HashSet<CrwsLegend> setLegends = new HashSet<CrwsTrains.CrwsLegend>();
				// A negative optFrom means the first stop and a negative optTo means the last
				// stop. Example: with five stops and optFrom=-1, optTo=2, stops 0 to 2 are
				// included. With an empty route and both bounds negative, to is -1 and no stop is
				// visited. Passing false includes every stop in the range, not only its ends.
				addLegends(setLegends, optFrom < 0 ? 0 : optFrom, optTo < 0 ? route.size() - 1 : optTo, false);
				legends = CrwsLegend.sortAndCreateList(setLegends);
			}
			else {
				legends = ImmutableList.of();
			}
		}

		/**
		 * Writes only info, remarks and route. The JSON constructor derives restrictions from the
		 * remarks again, and rebuilds legends only when loadLegends is true.
		 */
		public JSONObject createJSON() throws JSONException {
			final JSONObject ret = new JSONObject();
			ret.put("info", info.createJSON());
			ret.put("remarks", remarks.createJSON());
			{
				final JSONArray jRoute = new JSONArray();
				for (CrwsTrainRouteInfo tmp : route) {
					jRoute.put(tmp.createJSON());
				}
				ret.put("route", jRoute);
			}
			return ret;
		}

		/**
		 * Restrictions use the named list form, paired with writeWithNames in save. Field order
		 * here must match save.
		 */
		public CrwsTrainDataInfo(ApiDataIO.ApiDataInput d) {
			info = d.readObject(CrwsTrainInfo.CREATOR);
			remarks = d.readObject(CrwsRemarksInfo.CREATOR);
			route = d.readImmutableList(CrwsTrainRouteInfo.CREATOR);
			restrictions = d.readImmutableListWithNames();
			legends = d.readImmutableList(CrwsLegend.CREATOR);
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			d.write(info, flags);
			d.write(remarks, flags);
			d.write(route, flags);
			d.writeWithNames(restrictions, flags);
			d.write(legends, flags);
		}

		public final static ApiBase.ApiCreator<CrwsTrainDataInfo> CREATOR = new ApiBase.ApiCreator<CrwsTrains.CrwsTrainDataInfo>() {
			@Override
			public CrwsTrainDataInfo create(ApiDataIO.ApiDataInput d) {
				return new CrwsTrainDataInfo(d);
			}

			@Override
			public CrwsTrainDataInfo[] newArray(int size) {
				return new CrwsTrainDataInfo[size];
			}
		};

		public CrwsTrainInfo getInfo() {
			return info;
		}

		public CrwsRemarksInfo getRemarks() {
			return remarks;
		}

		public ImmutableList<CrwsTrainRouteInfo> getRoute() {
			return route;
		}

		public ImmutableList<CrwsRestrictions.CrwsRestriction> getRestrictions() {
			return restrictions;
		}

		public ImmutableList<CrwsLegend> getLegends() {
			return legends;
		}

		/**
		 * The header's codes are always added. If legendsOnlyForFromAndTo is true, only the stops
		 * at from and to are added; otherwise every stop from from to to inclusive is. Indices
		 * outside the route make route.get throw IndexOutOfBoundsException, and from==to adds the
		 * same stop twice, which the set merges.
		 */
		public void addLegends(Set<CrwsLegend> legends, int from, int to, boolean legendsOnlyForFromAndTo) {
			info.addLegends(legends);
			if (legendsOnlyForFromAndTo) {
				route.get(from).addLegends(legends);
				route.get(to).addLegends(legends);
			}
			else {
				for (int i = from; i <= to; i++) {
					route.get(i).addLegends(legends);
				}
			}
		}
	}

	/**
	 * A trip for map display: the train detail, from and to values, a link distance and a delay
	 * query string.
	 */
	public static interface ICrwsTripForMap {
		public String getDelayQuery();

		public int getFrom();

		public int getTo();

		public int getLinkDist();

		public CrwsTrainDataInfo getTrip();
	}

	public static interface ICrwsGetJourneyForMapParam extends CrwsBase.ICrwsParam {
		public final static long TT_DETAILS_FOR_MAP = 864691128457271585L;

		public boolean getIsArr();
	}

	public static interface ICrwsGetJourneyForMapResult extends CrwsBase.ICrwsResult {
		public boolean canShowOnMap();

		public ImmutableList<ICrwsTripForMap> getTripsForMap();

		public ImmutableList<CrwsLegend> getFirstConnLegends();
	}

	/**
	 * Receives the parsed route with times on the shared base day; the list it returns becomes the
	 * stored route.
	 */
	public static interface ICrwsTrainDataInfoCallback {
		public ImmutableList<CrwsTrainRouteInfo> setupDates(ImmutableList<CrwsTrainRouteInfo> route);
	}

	public static interface ICrwsGetTripDetailParam extends CrwsBase.ICrwsParam {
		public boolean getIsArr();

		public String getDelayQuery();

		public ICrwsGetJourneyForMapParam cloneWithCoors(boolean legendsOnlyForFromAndTo);
	}

	public static interface ICrwsGetTripDetailResult extends CrwsBase.ICrwsResult {
		public ICrwsGetTripDetailParam getParam();

		public CrwsTrainDataInfo getInfo();

		public int getFrom();

		public int getTo();
	}
}
