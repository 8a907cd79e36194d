/*
 * Implements the delay query against the transit service. CrwsDelayQueryParam adds the path
 * segment delays and a delayQuery parameter to the URL built by CrwsBase, and turns the JSON reply
 * into a CrwsDelayQueryResult. That result parses the body into CrwsTrainPositionInfo, which holds
 * a state, a timestamp and a list of CrwsTrainPositionCore entries, one per object in the JSON
 * info array. Each type can be built from JSON or from saved data. Each save method writes the
 * fields in exactly the order its reading constructor reads them.
 */
package com.tk.ibb.izmirtrafik.public_transport.crws;

import com.google.common.collect.ImmutableList;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiBase;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiDataIO;
import com.tk.ibb.izmirtrafik.public_transport.lib.location.LocPoint;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskErrors;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskInterfaces;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.EqualsUtils;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.JSONUtils;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrwsDelay {
	
	/**
	 * One entry of the info array. Arrival, departure and delay values are kept as the raw strings
	 * the service sent, without parsing.
	 */
	public static class CrwsTrainPositionCore extends ApiBase.ApiParcelable {
		
		public static final ApiBase.ApiCreator<CrwsTrainPositionCore> CREATOR = new ApiBase.ApiCreator<CrwsTrainPositionCore>() {
			@Override
			public CrwsTrainPositionCore create(ApiDataIO.ApiDataInput d) {
				return new CrwsTrainPositionCore(d);
			}
			@Override
			public CrwsTrainPositionCore[] newArray(int size) {
				return new CrwsTrainPositionCore[size];
			}
		};
		
		private final String requested;
		private final String number;
		private final String category;
		private final String name;
		private final boolean diversion;
		private final boolean nad;
		private final boolean extra;
		private final String direction;
		private final int directionKey;
		private final String position;
		private final int positionKey;
		private final String regularArr;
		private final String actualArr;
		private final String regularDep;
		private final String actualDep;
		private final String delay;
		private final String confirmedDelay;
		private final String comment;
		private final LocPoint coor;
		private final String desc;
		
		public CrwsTrainPositionCore(JSONObject json) throws JSONException {
			
			this.requested = JSONUtils.optStringNotNull(json, "requested");
			this.number = JSONUtils.optStringNotNull(json, "number");
			this.category = JSONUtils.optStringNotNull(json, "category");
			this.name = JSONUtils.optStringNotNull(json, "name");
			// optBoolean and optInt give false and 0 for absent keys, so a missing flag or key
			// looks the same as an explicit false or 0.
			this.diversion = json.optBoolean("diversion");
			this.nad =  json.optBoolean("nad");
			this.extra =  json.optBoolean("extra");
			this.direction = JSONUtils.optStringNotNull(json, "direction");
			this.directionKey = json.optInt("directionKey");
			this.position = JSONUtils.optStringNotNull(json, "position");
			this.positionKey = json.optInt("positionKey");
			this.regularArr = JSONUtils.optStringNotNull(json, "regularArr");
			this.actualArr = JSONUtils.optStringNotNull(json, "actualArr");
			this.regularDep = JSONUtils.optStringNotNull(json, "regularDep");
			this.actualDep = JSONUtils.optStringNotNull(json, "actualDep");
			this.delay = JSONUtils.optStringNotNull(json, "delay");
			this.confirmedDelay = JSONUtils.optStringNotNull(json, "confirmedDelay");
			this.comment = JSONUtils.optStringNotNull(json, "comment");
			
			// optDouble returns NaN for absent or non-numeric values, so an entry without
			// coordinates gets a LocPoint built from NaN.
			final double coorX = json.optDouble("coorX");
			final double coorY = json.optDouble("coorY");
			this.coor = new LocPoint(coorX, coorY);
			
			this.desc = JSONUtils.optStringNotNull(json, "desc");
		}
		
		public CrwsTrainPositionCore(ApiDataIO.ApiDataInput d) {
			// Twenty fields are read here in the same order that save writes them. Adding or
			// moving a field needs the same change in both places.
			this.requested = d.readString();
			this.number = d.readString();
			this.category = d.readString();
			this.name = d.readString();
			this.diversion = d.readBoolean();
			this.nad = d.readBoolean();
			this.extra = d.readBoolean();
			this.direction = d.readString();
			this.directionKey = d.readInt();
			this.position = d.readString();
			this.positionKey = d.readInt();
			this.regularArr = d.readString();
			this.actualArr = d.readString();
			this.regularDep = d.readString();
			this.actualDep = d.readString();
			this.delay = d.readString();
			this.confirmedDelay = d.readString();
			this.comment = d.readString();
			this.coor = d.<LocPoint>readObject(LocPoint.CREATOR);
			this.desc = d.readString();
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			d.write(this.requested);
			d.write(this.number);
			d.write(this.category);
			d.write(this.name);
			d.write(this.diversion);
			d.write(this.nad);
			d.write(this.extra);
			d.write(this.direction);
			d.write(this.directionKey);
			d.write(this.position);
			d.write(this.positionKey);
			d.write(this.regularArr);
			d.write(this.actualArr);
			d.write(this.regularDep);
			d.write(this.actualDep);
			d.write(this.delay);
			d.write(this.confirmedDelay);
			d.write(this.comment);
			// The location is written as a nested object with flags, matching
			// readObject(LocPoint.CREATOR) in the reading constructor.
			d.write(this.coor, flags);
			d.write(this.desc);
		}

		public String getRequested() {
			return this.requested;
		}

		public String getNumber() {
			return this.number;
		}

		public String getCategory() {
			return this.category;
		}

		public String getName() {
			return this.name;
		}

		public boolean getDiversion() {
			return this.diversion;
		}

		public boolean getNad() {
			return this.nad;
		}

		public boolean getExtra() {
			return this.extra;
		}

		public String getDirection() {
			return this.direction;
		}

		public int getDirectionKey() {
			return this.directionKey;
		}

		public String getPosition() {
			return this.position;
		}

		public int getPositionKey() {
			return this.positionKey;
		}

		public String getRegularArr() {
			return this.regularArr;
		}

		public String getActualArr() {
			return this.actualArr;
		}

		public String getRegularDep() {
			return this.regularDep;
		}

		public String getActualDep() {
			return this.actualDep;
		}

		public String getDelay() {
			return this.delay;
		}

		public String getConfirmedDelay() {
			return this.confirmedDelay;
		}

		public String getComment() {
			return this.comment;
		}

		public LocPoint getCoor() {
			return this.coor;
		}

		public String getDesc() {
			return this.desc;
		}
	}
	
	public static class CrwsTrainPositionInfo extends ApiBase.ApiParcelable {
		
		public static final ApiBase.ApiCreator<CrwsTrainPositionInfo> CREATOR = new ApiBase.ApiCreator<CrwsTrainPositionInfo>() {
			@Override
			public CrwsTrainPositionInfo create(ApiDataIO.ApiDataInput d) {
				return new CrwsTrainPositionInfo(d);
			}
			@Override
			public CrwsTrainPositionInfo[] newArray(int size) {
				return new CrwsTrainPositionInfo[size];
			}
		};
		
		private final int state;
		private final DateTime actualDateTime;
		private final String requested;
		private final ImmutableList<CrwsTrainPositionCore> info;
		
		public CrwsTrainPositionInfo(JSONObject json) throws JSONException {
			this.state = json.optInt("state");
			final String strActualDateTime = JSONUtils.optStringNotNull(json, "actualDateTime");
			// Decoded into a DateTime through CrwsUtils, unlike the time strings in each
			// CrwsTrainPositionCore.
			this.actualDateTime = CrwsUtils.decodeDateTimeWtSecs(strActualDateTime);
			this.requested = JSONUtils.optStringNotNull(json, "requested");
			ImmutableList.Builder<CrwsTrainPositionCore> info = new ImmutableList.Builder<CrwsTrainPositionCore>();
			// Entries keep the order of the JSON array. An element that is not a JSON object makes
			// getJSONObject throw JSONException, which aborts the whole parse.
			final JSONArray jInfo = JSONUtils.optJSONArraytNotNull(json, "info");
			for (int i = 0; i < jInfo.length(); i++) {
				info.add(new CrwsTrainPositionCore(jInfo.getJSONObject(i)));
			}
			this.info = info.build();
		}
		
		public CrwsTrainPositionInfo(ApiDataIO.ApiDataInput d) {
			this.state = d.readInt();
			this.actualDateTime = d.readDateTime();
			this.requested = d.readString();
			// The list is rebuilt with CrwsTrainPositionCore.CREATOR, mirroring the write with
			// flags in save.
			this.info = d.<CrwsTrainPositionCore>readImmutableList(CrwsTrainPositionCore.CREATOR);
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			d.write(this.state);
			d.write(this.actualDateTime);
			d.write(this.requested);
			d.write(this.info, flags);
		}

		public int getState() {
			return this.state;
		}

		public DateTime getActualDateTime() {
			return this.actualDateTime;
		}

		public String getRequested() {
			return this.requested;
		}

		public ImmutableList<CrwsTrainPositionCore> getInfo() {
			return this.info;
		}
	}
	
	/**
	 * Holds the parsed position info for a delay query, or null when the response carried an
	 * error.
	 */
	public static class CrwsDelayQueryResult extends CrwsBase.CrwsResult<CrwsDelayQueryParam> {
		
		public static final ApiBase.ApiCreator<CrwsDelayQueryResult> CREATOR = new ApiBase.ApiCreator<CrwsDelayQueryResult>() {
			@Override
			public CrwsDelayQueryResult create(ApiDataIO.ApiDataInput d) {
				return new CrwsDelayQueryResult(d);
			}
			@Override
			public CrwsDelayQueryResult[] newArray(int size) {
				return new CrwsDelayQueryResult[size];
			}
		};
		
		private final CrwsTrainPositionInfo info;
		
		public CrwsDelayQueryResult(CrwsDelayQueryParam param, TaskErrors.ITaskError err, CrwsTrainPositionInfo info) {
			super(param, err);
			this.info = info;
		}
		
		public CrwsDelayQueryResult(CrwsDelayQueryParam param, JSONObject json) throws JSONException {
			super(param, json);
			// isValidResult is checked after super has set the error from this same JSON. The info
			// fields are parsed only for results the base class counts as valid; otherwise info
			// stays null.
			if (this.isValidResult()) {
				this.info = new CrwsTrainPositionInfo(json);
			} else {
				this.info = null;
			}
		}
		
		public CrwsDelayQueryResult(ApiDataIO.ApiDataInput d) {
			super(d);
			// super(d) has already restored the error, so this check gives the same answer as it
			// did in save, and info is read exactly when it was written.
			if (this.isValidResult()) {
				this.info = d.<CrwsTrainPositionInfo>readObject(CrwsTrainPositionInfo.CREATOR);
			} else {
				this.info = null;
			}
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			super.save(d, flags);
			if (this.isValidResult()) {
				// Error results write nothing after the base fields, and the reading constructor
				// relies on that.
				d.write(this.info, flags);
			}
		}

		public CrwsTrainPositionInfo getInfo() {
			return this.info;
		}
	}
	
	public static class CrwsDelayQueryParam extends CrwsBase.CrwsParam {
		
		public static final ApiBase.ApiCreator<CrwsDelayQueryParam> CREATOR = new ApiBase.ApiCreator<CrwsDelayQueryParam>() {
			@Override
			public CrwsDelayQueryParam create(ApiDataIO.ApiDataInput d) {
				return new CrwsDelayQueryParam(d);
			}
			@Override
			public CrwsDelayQueryParam[] newArray(int size) {
				return new CrwsDelayQueryParam[size];
			}
		};
		
		/**
		 * The only input of this query; it is sent unchanged as the delayQuery URL parameter and
		 * alone decides equality.
		 */
		private final String delayQuery;

		public CrwsDelayQueryParam(final String delayQuery) {
			this.delayQuery = delayQuery;
		}
		
		public CrwsDelayQueryParam(ApiDataIO.ApiDataInput d) {
			this.delayQuery = d.readString();
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			d.write(this.delayQuery);
		}

		public String getDelayQuery() {
			return this.delayQuery;
		}

		@Override
		public int hashCode() {
			// Hashes only delayQuery, matching equals: 17 * 29 = 493 plus the hash of delayQuery
			// from EqualsUtils.
			return 17 * 29 + (EqualsUtils.hashCodeCheckNull(this.delayQuery));
		}

		@Override
		public boolean equals(Object obj) {
			boolean ret = (this == obj);
			if (!ret) {
				if (obj instanceof CrwsDelayQueryParam) {
					final CrwsDelayQueryParam lhs = this;
					final CrwsDelayQueryParam rhs = (CrwsDelayQueryParam) obj;
					// Two params are equal when EqualsUtils.equalsCheckNull finds their delayQuery
					// strings equal; objects of any other class never match.
					ret = ((lhs != null) && EqualsUtils.equalsCheckNull(lhs.delayQuery, rhs.delayQuery));
				}
			}
			return ret;
		}
		
		@Override
		protected void addPathSegments(CrwsBase.ICrwsContext c, TaskInterfaces.ITask task, List<String> pathSegments) {
			// Gives the path api/TR_Izmir/delays, because CrwsBase adds its two segments first.
			pathSegments.add("delays");
		}

		@Override
		protected void addQueryParams(CrwsBase.ICrwsContext c, TaskInterfaces.ITask task, Map<String, String> queryParams) {
			// Goes into the same map as userId and lang, after those two have been added.
			queryParams.put("delayQuery", this.delayQuery);
		}

		@Override
		protected CrwsDelayQueryResult createResult(CrwsBase.ICrwsContext c, TaskInterfaces.ITask task, JSONObject json) throws JSONException {
			// Error fields in the JSON body are handled by the result constructor, not here.
			return new CrwsDelayQueryResult(this, json);
		}

		@Override
		public CrwsDelayQueryResult createErrorResult(CrwsBase.ICrwsContext c, TaskInterfaces.ITask task, TaskErrors.ITaskError err) {
			// A failed request has no position info, so info is null.
			return new CrwsDelayQueryResult(this, err, null);
		}
	}
}
