/*
 * Builds requests to a connection-search web service and turns its JSON replies into immutable
 * result objects that can be serialized. Each Param type adds its URL path segments and query
 * parameters, then creates its matching Result, either from the reply JSON or from a task error.
 * Each Result parses its payload only when the base result reports it valid; otherwise its payload
 * fields stay null or zero. The search reply carries a handle and a first page of connections, and
 * the page, connection, train and description requests take a handle and connection id in their
 * paths. Each nested type writes its fields in save, reads them back in the same order in its
 * ApiDataInput constructor, and exposes a static CREATOR for that rebuild.
 */
package com.tk.ibb.izmirtrafik.public_transport.crws;

import com.google.common.collect.ImmutableList;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiBase;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiBase.ApiCreator;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiDataIO.ApiDataInput;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiDataIO.ApiDataOutput;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskErrors;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskInterfaces.ITask;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.EqualsUtils;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.JSONUtils;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.LogUtils;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.TimeAndDistanceUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder for the nested param, result and info types; it has no state of its own.
 */
public class CrwsConnections
{
	/**
	 * Request for a connection search between two places. All fields are final, and they are
	 * serialized in declaration order.
	 */
	public static class CrwsSearchConnectionsParam extends CrwsBase.CrwsParam
	{
		/**
		 * Shared default page size. This class never sends it; CrwsGetConnectionsPageParam uses it
		 * when its own maxCount is not positive.
		 */
		public static final int MAX_COUNT_DEFAULT = 6;
		
		private final CrwsPlaces.CrwsObjectName from;
		private final CrwsPlaces.CrwsObjectName to;
		/**
		 * A dateTime equal to TimeAndDistanceUtils.MIN_VALUE_DATE_TIME_UTC acts as "not set":
		 * addQueryParams then sends no dateTime key at all.
		 */
		private final DateTime dateTime;
		private final boolean isDep;
		/**
		 * maxChange and minTime are optional numbers: a negative value leaves the key out of the
		 * query, while zero or more is sent as is.
		 */
		private final int maxChange;
		private final int minTime;
		/**
		 * An empty list means no trTypeId key is sent. The list must not be null once a query is
		 * built, because addQueryParams calls size on it.
		 */
		private final ImmutableList<Integer> trTypeId;

		public CrwsSearchConnectionsParam(CrwsPlaces.CrwsObjectName from, CrwsPlaces.CrwsObjectName to, DateTime dateTime, boolean isDep, int maxChange, int minTime, ImmutableList<Integer> trTypeId)
		{
			this.from = from;
			this.to = to;
			this.dateTime = dateTime;
			this.isDep = isDep;
			this.maxChange = maxChange;
			this.minTime = minTime;
			this.trTypeId = trTypeId;
		}
		
		/**
		 * Reads fields in exactly the order save writes them. Adding, removing or reordering a
		 * field in one method without the other shifts every later read.
		 */
		public CrwsSearchConnectionsParam(ApiDataInput d)
		{
			from = d.readObject(CrwsPlaces.CrwsObjectName.CREATOR);
			to = d.readObject(CrwsPlaces.CrwsObjectName.CREATOR);
			dateTime = d.readDateTime();
			isDep = d.readBoolean();
			maxChange = d.readInt();
			minTime = d.readInt();
			trTypeId = d.readIntegers();
		}
		
		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.write(from, flags);
			d.write(to, flags);
			d.write(dateTime);
			d.write(isDep);
			d.write(maxChange);
			d.write(minTime);
			d.writeIntegers(trTypeId);
		}

		public CrwsPlaces.CrwsObjectName getFrom() { return from; }
		public CrwsPlaces.CrwsObjectName getTo() { return to; }
		public DateTime getDateTime() { return dateTime; }
		public boolean getIsDep() { return isDep; }
		public int getMaxChange() { return maxChange; }
		public int getMinTime() { return minTime; }
		public ImmutableList<Integer> getTrTypeId() { return trTypeId; }

		/**
		 * Uses getClass rather than instanceof, so an instance of a subclass never equals this
		 * type. Each ternary is a null-safe comparison in which two null fields count as equal.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			CrwsSearchConnectionsParam that = (CrwsSearchConnectionsParam) o;

			return isDep == that.isDep && maxChange == that.maxChange && minTime == that.minTime &&
			       !(from != null ? !from.equals(that.from) : that.from != null) &&
			       !(to != null ? !to.equals(that.to) : that.to != null) &&
			       !(dateTime != null ? !dateTime.equals(that.dateTime) : that.dateTime != null) &&
			       !(trTypeId != null ? !trTypeId.equals(that.trTypeId) : that.trTypeId != null);
		}

		/**
		 * Uses the same fields as equals, so equal params hash alike. With from, to, dateTime and
		 * trTypeId null, isDep true, maxChange 2 and minTime 5, the steps give 0, 0, 0, 1, 33,
		 * 1028 and then 31868.
		 */
		@Override
		public int hashCode()
		{
			int result = from != null ? from.hashCode() : 0;
			result = 31 * result + (to != null ? to.hashCode() : 0);
			result = 31 * result + (dateTime != null ? dateTime.hashCode() : 0);
			result = 31 * result + (isDep ? 1 : 0);
			result = 31 * result + maxChange;
			result = 31 * result + minTime;
			result = 31 * result + (trTypeId != null ? trTypeId.hashCode() : 0);
			return result;
		}

		@Override
		protected void addPathSegments(CrwsBase.ICrwsContext context, ITask task, List<String> segments)
		{
			// The search uses only the "connections" segment. Requests about an existing result
			// append the handle and further ids after it.
			segments.add("connections");
		}

		@Override
		protected void addQueryParams(CrwsBase.ICrwsContext context, ITask task, Map<String, String> params)
		{
			// from and to must be non-null here because getTextForCrws is called on them, even
			// though equals and hashCode accept nulls.
			params.put("from", from.getTextForCrws());
			params.put("to", to.getTextForCrws());
			// equalsCheckNull compares against the sentinel. Only a real time is encoded with
			// CrwsUtils.encodeDateTime2.
			if (!EqualsUtils.equalsCheckNull(dateTime, TimeAndDistanceUtils.MIN_VALUE_DATE_TIME_UTC))
				params.put("dateTime", CrwsUtils.encodeDateTime2(dateTime));
			// isDep is always sent, as the text "true" or "false".
			params.put("isDep", String.valueOf(isDep));
			// A maxChange of 0 is sent as "0", while -1 drops the key. minTime below follows the
			// same rule.
			if (maxChange >= 0)
				params.put("maxChange", String.valueOf(maxChange));
			if (minTime >= 0)
				params.put("minTime", String.valueOf(minTime));
			// Joins the ids with commas and no spaces. For example, [1, 5, 9] becomes "1,5,9", and
			// a single id 4 becomes "4".
			if (trTypeId.size() > 0)
			{
				StringBuilder b = new StringBuilder();
				for (Integer id : trTypeId)
				{
					if (b.length() > 0) b.append(',');
					b.append(id);
				}
				params.put("trTypeId", b.toString());
			}
		}

		/**
		 * Passes the whole reply to the result constructor, which checks validity itself before
		 * parsing the payload.
		 */
		@Override
		protected CrwsSearchConnectionsResult createResult(CrwsBase.ICrwsContext context, ITask task, JSONObject json) throws JSONException
		{
			return new CrwsSearchConnectionsResult(this, json);
		}

		/**
		 * Error results carry no info, so getInfo returns null for them.
		 */
		@Override
		public CrwsSearchConnectionsResult createErrorResult(CrwsBase.ICrwsContext context, ITask task, TaskErrors.ITaskError error)
		{
			return new CrwsSearchConnectionsResult(this, error, null);
		}

		/**
		 * Factory passed to ApiDataInput.readObject and readImmutableList so that containing types
		 * can rebuild this param from a stream.
		 */
		public static final ApiCreator<CrwsSearchConnectionsParam> CREATOR = new ApiCreator<CrwsSearchConnectionsParam>()
		{
			@Override
			public CrwsSearchConnectionsParam create(ApiDataInput d)
			{
				return new CrwsSearchConnectionsParam(d);
			}

			@Override
			public CrwsSearchConnectionsParam[] newArray(int length)
			{
				return new CrwsSearchConnectionsParam[length];
			}
		};
		
	}
	
	/**
	 * Result of a search. info is non-null only when isValidResult is true, so callers must check
	 * validity before using getInfo.
	 */
	public static class CrwsSearchConnectionsResult extends CrwsBase.CrwsResult<CrwsSearchConnectionsParam>
	{
		private final CrwsSearchConnectionInfo info;

		public CrwsSearchConnectionsResult(CrwsSearchConnectionsParam param, TaskErrors.ITaskError error, CrwsSearchConnectionInfo info)
		{
			super(param, error);
			this.info = info;
		}
		
		/**
		 * super parses the base status from the JSON first. That status decides whether the search
		 * payload is read from the same object.
		 */
		public CrwsSearchConnectionsResult(CrwsSearchConnectionsParam param, JSONObject json) throws JSONException
		{
			super(param, json);
			
			if (isValidResult())
			{
				this.info = new CrwsSearchConnectionInfo(json);
			}
			else
			{
				this.info = null;
			}
		}
		
		/**
		 * The base fields must be read first, because isValidResult decides whether an info object
		 * follows in the stream, matching the condition in save.
		 */
		public CrwsSearchConnectionsResult(ApiDataInput d)
		{
			super(d);
			if (isValidResult())
				info = d.readObject(CrwsSearchConnectionInfo.CREATOR);
			else
				info = null;
		}
		
		/**
		 * Writes info only for valid results. The reading constructor skips it under the same
		 * condition, so the two stay aligned.
		 */
		@Override
		public void save(ApiDataOutput d, int flags)
		{
			super.save(d, flags);
			if (isValidResult())
				d.write(info, flags);
		}

		public CrwsSearchConnectionInfo getInfo() { return info; }

		public static final ApiCreator<CrwsSearchConnectionsResult> CREATOR = new ApiCreator<CrwsSearchConnectionsResult>()
		{
			@Override
			public CrwsSearchConnectionsResult create(ApiDataInput d)
			{
				return new CrwsSearchConnectionsResult(d);
			}

			@Override
			public CrwsSearchConnectionsResult[] newArray(int length)
			{
				return new CrwsSearchConnectionsResult[length];
			}
		};
		
	}
	
	/**
	 * Requests a page of connections around connection connId within the search identified by
	 * handle.
	 */
	public static class CrwsGetConnectionsPageParam extends CrwsBase.CrwsParam
	{
		private final int handle;
		private final int connId;
		/**
		 * Expected to be one of MODE_UPDATE, MODE_SEARCH_PREV or MODE_SEARCH_NEXT. Any other value
		 * sends neither listedConnCount nor prevConn.
		 */
		private final int mode;
		private final int maxCount;
		
		public CrwsGetConnectionsPageParam(int handle, int connId, int mode, int maxCount)
		{
			this.handle = handle;
			this.connId = connId;
			this.mode = mode;
			this.maxCount = maxCount;
		}
		
		public CrwsGetConnectionsPageParam(ApiDataInput d)
		{
			this.handle = d.readInt();
			this.connId = d.readInt();
			this.mode = d.readInt();
			this.maxCount = d.readInt();
		}

		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.write(handle);
			d.write(connId);
			d.write(mode);
			d.write(maxCount);
		}
		
		public int getHandle() { return handle; }
		public int getConnId() { return connId; }
		public int getMode() { return mode; }
		public int getMaxCount() { return maxCount; }

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			CrwsGetConnectionsPageParam that = (CrwsGetConnectionsPageParam) o;

			return handle == that.handle && connId == that.connId && mode == that.mode && maxCount == that.maxCount;

		}

		/**
		 * Combines all four ints with multiplier 31. For handle 3, connId 4, mode 2 and maxCount
		 * 6, the steps give 3, 97, 3009 and 93285.
		 */
		@Override
		public int hashCode()
		{
			int result = handle;
			result = 31 * result + connId;
			result = 31 * result + mode;
			result = 31 * result + maxCount;
			return result;
		}

		public static final int MODE_UPDATE = 0;
		public static final int MODE_SEARCH_PREV = 1;
		public static final int MODE_SEARCH_NEXT = 2;
		
		@Override
		protected void addPathSegments(CrwsBase.ICrwsContext context, ITask task, List<String> segments)
		{
			// Path is "connections" followed by the handle. For handle 7 the segments are
			// "connections" and "7".
			segments.add("connections");
			segments.add(String.valueOf(handle));
		}

		@Override
		protected void addQueryParams(CrwsBase.ICrwsContext context, ITask task, Map<String, String> params)
		{
			params.put("connId", String.valueOf(connId));
			// MODE_UPDATE asks for one listed connection, MODE_SEARCH_PREV sends prevConn "true"
			// and MODE_SEARCH_NEXT sends prevConn "false". connId is sent in every mode.
			switch (mode)
			{
				case MODE_UPDATE:
					params.put("listedConnCount", "1");
					break;
				case MODE_SEARCH_PREV:
					params.put("prevConn", "true");
					break;
				case MODE_SEARCH_NEXT:
					params.put("prevConn", "false");
					break;
			}
			// A maxCount of zero or below falls back to MAX_COUNT_DEFAULT, so 10 is sent as "10",
			// while 0 and -1 are sent as "6".
			params.put("maxCount", String.valueOf(maxCount > 0 ? maxCount : CrwsSearchConnectionsParam.MAX_COUNT_DEFAULT));
			// remMask is always SELL_DATA_CONN, the same remark type that CrwsConnectionInfo scans
			// for to set buyTicketType and getBuyTicketLink.
			params.put("remMask", String.valueOf(CrwsEnums.CrwsRemMask.SELL_DATA_CONN));
		}
		
		@Override
		protected CrwsGetConnectionsPageResult createResult(CrwsBase.ICrwsContext context, ITask task, JSONObject json) throws JSONException
		{
			return new CrwsGetConnectionsPageResult(this, json);
		}

		@Override
		public CrwsGetConnectionsPageResult createErrorResult(CrwsBase.ICrwsContext context, ITask task, TaskErrors.ITaskError error)
		{
			return new CrwsGetConnectionsPageResult(this, error, null);
		}
		
		public static final ApiCreator<CrwsGetConnectionsPageParam> CREATOR = new ApiCreator<CrwsGetConnectionsPageParam>()
		{
			@Override
			public CrwsGetConnectionsPageParam create(ApiDataInput d)
			{
				return new CrwsGetConnectionsPageParam(d);
			}

			@Override
			public CrwsGetConnectionsPageParam[] newArray(int length)
			{
				return new CrwsGetConnectionsPageParam[length];
			}
		};
		
	}
	
	/**
	 * Result of a page request. info is null whenever the result is not valid.
	 */
	public static class CrwsGetConnectionsPageResult extends CrwsBase.CrwsResult<CrwsGetConnectionsPageParam>
	{
		private final CrwsConnectionListInfo info;
		private ImmutableList<CrwsTrains.ICrwsTripForMap> tripsForMap;
		
		public CrwsGetConnectionsPageResult(CrwsGetConnectionsPageParam param, TaskErrors.ITaskError error, CrwsConnectionListInfo info)
		{
			super(param, error);
			this.info = info;
		}
		
		/**
		 * Parses the reply object itself as the connection list. A search reply, by contrast,
		 * nests the list under "connInfo".
		 */
		public CrwsGetConnectionsPageResult(CrwsGetConnectionsPageParam param, JSONObject json) throws JSONException
		{
			super(param, json);

			if (isValidResult())
			{
				this.info = new CrwsConnectionListInfo(json);
			}
			else
			{
				this.info = null;
			}
		}
		
		/**
		 * Reads base state, then info only if valid, mirroring save.
		 */
		public CrwsGetConnectionsPageResult(ApiDataInput d)
		{
			super(d);
			if (isValidResult())
				info = d.readObject(CrwsConnectionListInfo.CREATOR);
			else
				info = null;
		}
		
		@Override
		public void save(ApiDataOutput d, int flags)
		{
			super.save(d, flags);
			if (isValidResult())
				d.write(info, flags);
		}

		public CrwsConnectionListInfo getInfo() { return info; }
		
		public static final ApiCreator<CrwsGetConnectionsPageResult> CREATOR = new ApiCreator<CrwsGetConnectionsPageResult>()
		{
			@Override
			public CrwsGetConnectionsPageResult create(ApiDataInput d)
			{
				return new CrwsGetConnectionsPageResult(d);
			}

			@Override
			public CrwsGetConnectionsPageResult[] newArray(int length)
			{
				return new CrwsGetConnectionsPageResult[length];
			}
		};

	}

	/**
	 * Requests one connection by handle and connId. As a journey-for-map param it reports isArr,
	 * and withCoors selects map detail.
	 */
	public static class CrwsGetConnectionParam extends CrwsBase.CrwsParam
			implements CrwsTrains.ICrwsGetJourneyForMapParam
	{
		private final int handle;
		private final int connId;
		private final boolean isArr;
		/**
		 * withCoors switches both remMask and ttDetails in addQueryParams and is part of equality,
		 * so otherwise equal requests with and without coordinates differ.
		 */
		private final boolean withCoors;

		public CrwsGetConnectionParam(int handle, int connId, boolean isArr, boolean withCoors)
		{
			this.handle = handle;
			this.connId = connId;
			this.isArr = isArr;
			this.withCoors = withCoors;
		}

		public CrwsGetConnectionParam(ApiDataInput d)
		{
			this.handle = d.readInt();
			this.connId = d.readInt();
			this.isArr = d.readBoolean();
			this.withCoors = d.readBoolean();
		}

		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.write(handle);
			d.write(connId);
			d.write(isArr);
			d.write(withCoors);
		}

		public int getHandle() { return handle; }
		public int getConnId() { return connId; }
		@Override
		public boolean getIsArr() { return isArr; }
		public boolean getWithCoors() { return withCoors; }

		/**
		 * Compares all four fields. It uses instanceof, unlike the getClass check in
		 * CrwsSearchConnectionsParam.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof CrwsGetConnectionParam)) return false;

			CrwsGetConnectionParam that = (CrwsGetConnectionParam) o;

			return handle == that.handle
					&& connId == that.connId
					&& isArr == that.isArr
					&& withCoors == that.withCoors;

		}

		/**
		 * Starts at 17 and uses multiplier 29. For handle 5, connId 2, isArr true and withCoors
		 * false, the steps give 498, 14444, 418877 and 12147433.
		 */
		@Override
		public int hashCode()
		{
			int result = 17;
			result = 29 * result + handle;
			result = 29 * result + connId;
			result = 29 * result + (isArr ? 1 : 0);
			result = 29 * result + (withCoors ? 1 : 0);
			return result;
		}

		@Override
		protected void addPathSegments(CrwsBase.ICrwsContext context, ITask task, List<String> segments)
		{
			// For handle 5 and connId 2, the segments are "connections", "5" and "2".
			segments.add("connections");
			segments.add(String.valueOf(handle));
			segments.add(String.valueOf(connId));
		}

		@Override
		protected void addQueryParams(CrwsBase.ICrwsContext context, ITask task, Map<String, String> params)
		{
			// remMask is 0 when coordinates are requested and SELL_DATA_CONN otherwise. ttDetails
			// is sent only together with coordinates.
			params.put("remMask", String.valueOf(withCoors ? 0 : CrwsEnums.CrwsRemMask.SELL_DATA_CONN));
			if (withCoors)
			{
				params.put("ttDetails", String.valueOf(TT_DETAILS_FOR_MAP));
			}
		}

		@Override
		protected CrwsGetConnectionResult createResult(CrwsBase.ICrwsContext context, ITask task, JSONObject json) throws JSONException
		{
			return new CrwsGetConnectionResult(this, json);
		}

		@Override
		public CrwsGetConnectionResult createErrorResult(CrwsBase.ICrwsContext context, ITask task, TaskErrors.ITaskError error)
		{
			return new CrwsGetConnectionResult(this, error, null);
		}

		public static final ApiCreator<CrwsGetConnectionParam> CREATOR = new ApiCreator<CrwsGetConnectionParam>()
		{
			@Override
			public CrwsGetConnectionParam create(ApiDataInput d)
			{
				return new CrwsGetConnectionParam(d);
			}

			@Override
			public CrwsGetConnectionParam[] newArray(int length)
			{
				return new CrwsGetConnectionParam[length];
			}
		};

	}

	/**
	 * Result for a single connection, which also serves map display through
	 * ICrwsGetJourneyForMapResult. tripsForMap is a lazily built cache that save does not write,
	 * so a restored result rebuilds it.
	 */
	public static class CrwsGetConnectionResult extends CrwsBase.CrwsResult<CrwsGetConnectionParam>
			implements CrwsTrains.ICrwsGetJourneyForMapResult
	{
		private final CrwsConnectionInfo info;
		private ImmutableList<CrwsTrains.ICrwsTripForMap> tripsForMap;

		public CrwsGetConnectionResult(CrwsGetConnectionParam param, TaskErrors.ITaskError error, CrwsConnectionInfo info)
		{
			super(param, error);
			this.info = info;
		}

		public CrwsGetConnectionResult(CrwsGetConnectionParam param, JSONObject json) throws JSONException
		{
			super(param, json);

			if (isValidResult())
			{
				// Parses the reply object as one connection with legends loaded, which is what
				// getFirstConnLegends later returns.
				this.info = new CrwsConnectionInfo(json, true);
			}
			else
			{
				this.info = null;
			}
		}

		public CrwsGetConnectionResult(ApiDataInput d)
		{
			super(d);
			if (isValidResult())
				info = d.readObject(CrwsConnectionInfo.CREATOR);
			else
				info = null;
		}

		@Override
		public void save(ApiDataOutput d, int flags)
		{
			super.save(d, flags);
			if (isValidResult())
				d.write(info, flags);
		}

		public CrwsConnectionInfo getInfo() { return info; }


		/**
		 * Needs a valid result: info is null otherwise, and this call would then throw a
		 * NullPointerException.
		 */
		@Override
		public ImmutableList<CrwsTrains.CrwsLegend> getFirstConnLegends() { return info.getLegends(); }
		
		@Override
		public boolean canShowOnMap()
		{
			// Check if connection coordinates are valid.
			for (CrwsConnectionTrainInfo t : info.getTrains())
			{
				// Checks only the stops each train actually uses, from getFrom through getTo
				// inclusive. A train with from 2 and to 4 checks stops 2, 3 and 4. The method
				// returns false at the first invalid coordinate, and true when there are no
				// trains.
				for (int i = t.getFrom(); i <= t.getTo(); i++)
				{
					if (!t.getTrainData().getRoute().get(i).getStation().getCoor().isValid())
						return false;
				}
			}

			return true;
		}


		/**
		 * Each CrwsConnectionTrainInfo is itself an ICrwsTripForMap, so the list holds the trains
		 * in connection order. It is built on the first call and the same list is returned
		 * afterwards.
		 */
		@Override
		public ImmutableList<CrwsTrains.ICrwsTripForMap> getTripsForMap()
		{
			if (tripsForMap == null)
			{
				ImmutableList.Builder<CrwsTrains.ICrwsTripForMap> ret = ImmutableList.builder();
				for (CrwsConnectionTrainInfo t : info.getTrains())
				{
					ret.add(t);
				}
				tripsForMap = ret.build();
			}
			return tripsForMap;
		}

		public static final ApiCreator<CrwsGetConnectionResult> CREATOR = new ApiCreator<CrwsGetConnectionResult>()
		{
			@Override
			public CrwsGetConnectionResult create(ApiDataInput d)
			{
				return new CrwsGetConnectionResult(d);
			}

			@Override
			public CrwsGetConnectionResult[] newArray(int length)
			{
				return new CrwsGetConnectionResult[length];
			}
		};

	}
	
	/**
	 * Requests one train of a connection, at position index, for trip detail and for map display.
	 * delayQuery is carried along for the map wrapper.
	 */
	public static class CrwsGetConnectionTrainParam extends CrwsBase.CrwsParam
			implements CrwsTrains.ICrwsGetTripDetailParam, CrwsTrains.ICrwsGetJourneyForMapParam
	{
		private final int handle;
		private final int connId;
		private final int index;
		private final String delayQuery;
		private final boolean withCoors;
		
		public CrwsGetConnectionTrainParam(int handle, int connId, int index, String delayQuery, boolean withCoors)
		{
			this.handle = handle;
			this.connId = connId;
			this.index = index;
			this.delayQuery = delayQuery;
			this.withCoors = withCoors;
		}
		
		public CrwsGetConnectionTrainParam(ApiDataInput d)
		{
			this.handle = d.readInt();
			this.connId = d.readInt();
			this.index = d.readInt();
			this.delayQuery = d.readString();
			this.withCoors = d.readBoolean();
		}
		
		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.write(handle);
			d.write(connId);
			d.write(index);
			d.write(delayQuery);
			d.write(withCoors);
		}
		
		public int getHandle() { return handle; }
		public int getConnId() { return connId; }
		public int getIndex() { return index; }
		@Override
		public String getDelayQuery() { return delayQuery; }
		/**
		 * Always false for a single train, whatever the request.
		 */
		@Override
		public boolean getIsArr() { return false; }
		public boolean getWithCoors() { return withCoors; }

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof CrwsGetConnectionTrainParam)) return false;

			CrwsGetConnectionTrainParam that = (CrwsGetConnectionTrainParam) o;

			return handle == that.handle && connId == that.connId && index == that.index &&
			       !(delayQuery != null ? !delayQuery.equals(that.delayQuery) : that.delayQuery != null) &&
					(withCoors == that.withCoors);

		}

		@Override
		public int hashCode()
		{
			int result = 17;
			result = 29 * result + handle;
			result = 29 * result + connId;
			result = 29 * result + index;
			result = 29 * result + EqualsUtils.hashCodeCheckNull(delayQuery);
			result = 29 * result + (withCoors ? 1 : 0);
			return result;
		}

		@Override
		protected void addPathSegments(CrwsBase.ICrwsContext context, ITask task, List<String> segments)
		{
			// For handle 5, connId 2 and index 0, the segments are "connections", "5", "2" and
			// "0".
			segments.add("connections");
			segments.add(String.valueOf(handle));
			segments.add(String.valueOf(connId));
			segments.add(String.valueOf(index));
		}
		
		@Override
		protected void addQueryParams(CrwsBase.ICrwsContext context, ITask task, Map<String, String> params)
		{
			// Only ttDetails depends on withCoors; no remMask is sent, unlike
			// CrwsGetConnectionParam.
			if (withCoors)
			{
				params.put("ttDetails", String.valueOf(TT_DETAILS_FOR_MAP));
			}
		}

		@Override
		protected CrwsGetConnectionTrainResult createResult(CrwsBase.ICrwsContext context, ITask task, JSONObject json) throws JSONException
		{
			return new CrwsGetConnectionTrainResult(this, json);
		}

		@Override
		public CrwsGetConnectionTrainResult createErrorResult(CrwsBase.ICrwsContext context, ITask task, TaskErrors.ITaskError error)
		{
			return new CrwsGetConnectionTrainResult(this, error, null);
		}
		
		/**
		 * Returns a new param with every field equal to this one except withCoors. The receiver
		 * itself is not changed.
		 */
		@Override
		public CrwsGetConnectionTrainParam cloneWithCoors(boolean withCoors)
		{
			return new CrwsGetConnectionTrainParam(handle, connId, index, delayQuery, withCoors);
		}

		public static final ApiCreator<CrwsGetConnectionTrainParam> CREATOR = new ApiCreator<CrwsGetConnectionTrainParam>()
		{
			@Override
			public CrwsGetConnectionTrainParam create(ApiDataInput d)
			{
				return new CrwsGetConnectionTrainParam(d);
			}

			@Override
			public CrwsGetConnectionTrainParam[] newArray(int length)
			{
				return new CrwsGetConnectionTrainParam[length];
			}
		};

	}
	
	/**
	 * Result of a train request. infos holds every entry of the reply's "data" array, but the
	 * trip-detail and map accessors use only the first entry.
	 */
	public static class CrwsGetConnectionTrainResult extends CrwsBase.CrwsResult<CrwsGetConnectionTrainParam>
			implements CrwsTrains.ICrwsGetTripDetailResult, CrwsTrains.ICrwsGetJourneyForMapResult
	{
		private final ImmutableList<CrwsConnectionTrainInfo> infos;
		private ImmutableList<CrwsTrains.ICrwsTripForMap> tripsForMap;
		
		public CrwsGetConnectionTrainResult(CrwsGetConnectionTrainParam param, TaskErrors.ITaskError error, ImmutableList<CrwsConnectionTrainInfo> infos)
		{
			super(param, error);
			this.infos = infos;
		}
		
		public CrwsGetConnectionTrainResult(CrwsGetConnectionTrainParam param, JSONObject json) throws JSONException
		{
			super(param, json);
			
			if (isValidResult())
			{
				// Each entry is parsed with legends loaded, so getFirstConnLegends reads them from
				// the first train's data.
				ImmutableList.Builder<CrwsConnectionTrainInfo> infos = new ImmutableList.Builder<CrwsConnectionTrainInfo>();
				JSONArray jInfos = JSONUtils.optJSONArraytNotNull(json, "data");
				for (int i = 0; i < jInfos.length(); i++)
				{
					infos.add(new CrwsConnectionTrainInfo(jInfos.getJSONObject(i), true));
				}
				this.infos = infos.build();
			}
			else
			{
				this.infos = null;
			}
		}
		
		public CrwsGetConnectionTrainResult(ApiDataInput d)
		{
			super(d);
			if (isValidResult())
				infos = d.readImmutableList(CrwsConnectionTrainInfo.CREATOR);
			else
				infos = null;
		}
		
		@Override
		public void save(ApiDataOutput d, int flags)
		{
			super.save(d, flags);
			if (isValidResult())
				d.write(infos, flags);
		}

		public ImmutableList<CrwsConnectionTrainInfo> getInfos() { return infos; }
		/**
		 * getInfo, getFrom and getTo read element 0. They throw if infos is null (an invalid
		 * result) or empty.
		 */
		@Override
		public CrwsTrains.CrwsTrainDataInfo getInfo() { return infos.get(0).getTrainData(); }
		@Override
		public int getFrom() { return infos.get(0).getFrom(); }
		@Override
		public int getTo() { return infos.get(0).getTo(); }

		@Override
		public ImmutableList<CrwsTrains.CrwsLegend> getFirstConnLegends() { return getInfo().getLegends(); }

		/**
		 * Checks every stop of the route, not only from through to as CrwsGetConnectionResult
		 * does. It calls getInfo on each pass, so it also needs a valid, non-empty result.
		 */
		@Override
		public boolean canShowOnMap()
		{
			for (int i = 0; i < getInfo().getRoute().size(); i++)
				if (!getInfo().getRoute().get(i).getStation().getCoor().isValid())
					return false;

			return true;
		}

		@Override
		public ImmutableList<CrwsTrains.ICrwsTripForMap> getTripsForMap()
		{
			// The wrapper is created once and cached. Its getTrip, getFrom and getTo forward to
			// this result when called, linkDist is fixed at 0, and delayQuery comes from the
			// request param, not from the parsed train.
			if (tripsForMap == null)
			{
				CrwsTrains.ICrwsTripForMap wrapper = new CrwsTrains.ICrwsTripForMap()
				{
					@Override
					public CrwsTrains.CrwsTrainDataInfo getTrip() { return getInfo(); }
					@Override
					public int getFrom() { return CrwsGetConnectionTrainResult.this.getFrom(); }
					@Override
					public int getTo() { return CrwsGetConnectionTrainResult.this.getTo(); }
					@Override
					public int getLinkDist() { return 0; }
					@Override
					public String getDelayQuery() { return getParam().getDelayQuery(); }
				};

				tripsForMap = ImmutableList.of(wrapper);
			}
			return tripsForMap;
		}

		public static final ApiCreator<CrwsGetConnectionTrainResult> CREATOR = new ApiCreator<CrwsGetConnectionTrainResult>()
		{
			@Override
			public CrwsGetConnectionTrainResult create(ApiDataInput d)
			{
				return new CrwsGetConnectionTrainResult(d);
			}

			@Override
			public CrwsGetConnectionTrainResult[] newArray(int length)
			{
				return new CrwsGetConnectionTrainResult[length];
			}
		};

	}
	
	/**
	 * Requests the description of one connection. combId prefixes the path and no query parameters
	 * are sent.
	 */
	public static class CrwsGetConnectionAuxDescParam extends CrwsBase.CrwsParam
	{
		private final String combId;
		private final int handle;
		private final int connId;

		public CrwsGetConnectionAuxDescParam(String combId, int handle, int connId)
		{
			this.combId = combId;
			this.handle = handle;
			this.connId = connId;
		}

		public CrwsGetConnectionAuxDescParam(ApiDataInput d)
		{
			this.combId = d.readString();
			this.handle = d.readInt();
			this.connId = d.readInt();
		}

		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.write(combId);
			d.write(handle);
			d.write(connId);
		}

		public String getCombId() { return combId; }
		public int getHandle() { return handle; }
		public int getConnId() { return connId; }

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof CrwsGetConnectionAuxDescParam)) return false;

			CrwsGetConnectionAuxDescParam that = (CrwsGetConnectionAuxDescParam) o;

			return !(combId != null ? !combId.equals(that.combId) : that.combId != null) &&
			       handle == that.handle && connId == that.connId;
		}

		@Override
		public int hashCode()
		{
			int result = 17;
			result = 29 * result + EqualsUtils.hashCodeCheckNull(combId);
			result = 29 * result + handle;
			result = 29 * result + connId;
			return result;
		}

		@Override
		protected void addPathSegments(CrwsBase.ICrwsContext context, ITask task, List<String> segments)
		{
			// combId comes before "connections". For combId "X", handle 12 and connId 3, the
			// segments are "X", "connections", "12", "3" and "desc".
			segments.add(combId);
			segments.add("connections");
			segments.add(String.valueOf(handle));
			segments.add(String.valueOf(connId));
			segments.add("desc");
		}

		/**
		 * No query parameters; the path alone selects the description.
		 */
		@Override
		protected void addQueryParams(CrwsBase.ICrwsContext context, ITask task, Map<String, String> params)
		{
		}

		@Override
		protected CrwsGetConnectionAuxDescResult createResult(CrwsBase.ICrwsContext context, ITask task, JSONObject json) throws JSONException
		{
			return new CrwsGetConnectionAuxDescResult(this, json);
		}

		@Override
		public CrwsGetConnectionAuxDescResult createErrorResult(CrwsBase.ICrwsContext context, ITask task, TaskErrors.ITaskError error)
		{
			return new CrwsGetConnectionAuxDescResult(this, error, null);
		}

		public static final ApiCreator<CrwsGetConnectionAuxDescParam> CREATOR = new ApiCreator<CrwsGetConnectionAuxDescParam>()
		{
			@Override
			public CrwsGetConnectionAuxDescParam create(ApiDataInput d)
			{
				return new CrwsGetConnectionAuxDescParam(d);
			}

			@Override
			public CrwsGetConnectionAuxDescParam[] newArray(int length)
			{
				return new CrwsGetConnectionAuxDescParam[length];
			}
		};

	}
	
	/**
	 * Result holding the description text read from the reply's "data" key. It is null when the
	 * result is not valid.
	 */
	public static class CrwsGetConnectionAuxDescResult extends CrwsBase.CrwsResult<CrwsGetConnectionAuxDescParam>
	{
		private final String auxDesc;

		public CrwsGetConnectionAuxDescResult(CrwsGetConnectionAuxDescParam param, TaskErrors.ITaskError error, String auxDesc)
		{
			super(param, error);
			this.auxDesc = auxDesc;
		}

		public CrwsGetConnectionAuxDescResult(CrwsGetConnectionAuxDescParam param, JSONObject json) throws JSONException
		{
			super(param, json);

			if (isValidResult())
			{
				this.auxDesc = JSONUtils.optStringNotNull(json, "data");
			}
			else
			{
				this.auxDesc = null;
			}

		}

		/**
		 * Reads base state first; the string follows only for a valid result, matching save.
		 */
		public CrwsGetConnectionAuxDescResult(ApiDataInput d)
		{
			super(d);
			if (isValidResult())
				auxDesc = d.readString();
			else
				auxDesc = null;
		}

		@Override
		public void save(ApiDataOutput d, int flags)
		{
			super.save(d, flags);
			if (isValidResult())
				d.write(auxDesc);
		}

		public String getAuxDesc() { return auxDesc; }

		public static final ApiCreator<CrwsGetConnectionAuxDescResult> CREATOR = new ApiCreator<CrwsGetConnectionAuxDescResult>()
		{
			@Override
			public CrwsGetConnectionAuxDescResult create(ApiDataInput d)
			{
				return new CrwsGetConnectionAuxDescResult(d);
			}

			@Override
			public CrwsGetConnectionAuxDescResult[] newArray(int length)
			{
				return new CrwsGetConnectionAuxDescResult[length];
			}
		};

	}
	
	/**
	 * Sends a description string to the path combId, "connections", "desc". The reply is read as a
	 * connection list together with a numeric handle.
	 */
	public static class CrwsMapConnectionAuxDescParam extends CrwsBase.CrwsParam
	{
		private final String combId;
		private final String desc;

		public CrwsMapConnectionAuxDescParam(String combId, String desc)
		{
			this.combId = combId;
			this.desc = desc;
		}

		public CrwsMapConnectionAuxDescParam(ApiDataInput d)
		{
			this.combId = d.readString();
			this.desc = d.readString();
		}

		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.write(combId);
			d.write(desc);
		}

		public String getCombId() { return combId; }
		public String getDesc() { return desc; }

		/**
		 * Uses the same two fields as equals through the null-safe helpers, so equal params hash
		 * alike.
		 */
		@Override
		public int hashCode()
		{
			int result = 17;
			result = 29 * result + EqualsUtils.hashCodeCheckNull(combId);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(desc);
			return result;
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			else if (!(o instanceof CrwsMapConnectionAuxDescParam))
			{
				return false;
			}
			else
			{
				CrwsMapConnectionAuxDescParam rhs = (CrwsMapConnectionAuxDescParam) o;
				return rhs != null
						&& EqualsUtils.equalsCheckNull(this.combId, rhs.combId)
						&& EqualsUtils.equalsCheckNull(this.desc, rhs.desc)
						;
			}
		}
		
		@Override
		protected void addPathSegments(CrwsBase.ICrwsContext context, ITask task, List<String> segments)
		{
			// For combId "X", the segments are "X", "connections" and "desc".
			segments.add(combId);
			segments.add("connections");
			segments.add("desc");
		}
		
		@Override
		protected void addQueryParams(CrwsBase.ICrwsContext context, ITask task, Map<String, String> params)
		{
			// desc is sent unchanged, and remMask and destHandle are both fixed at "0".
			params.put("desc", desc);
			params.put("remMask", String.valueOf(0));
			params.put("destHandle", "0");
		}
		
		@Override
		protected CrwsMapConnectionAuxDescResult createResult(CrwsBase.ICrwsContext context, ITask task, JSONObject json) throws JSONException
		{
			return new CrwsMapConnectionAuxDescResult(this, json);
		}
		
		@Override
		public CrwsMapConnectionAuxDescResult createErrorResult(CrwsBase.ICrwsContext context, ITask task, TaskErrors.ITaskError error)
		{
			// An error result has no list and a handle of 0.
			return new CrwsMapConnectionAuxDescResult(this, error, null, 0);
		}
		
		public static final ApiCreator<CrwsMapConnectionAuxDescParam> CREATOR = new ApiCreator<CrwsMapConnectionAuxDescParam>()
		{
			@Override
			public CrwsMapConnectionAuxDescParam create(ApiDataInput d)
			{
				return new CrwsMapConnectionAuxDescParam(d);
			}
			
			@Override
			public CrwsMapConnectionAuxDescParam[] newArray(int length)
			{
				return new CrwsMapConnectionAuxDescParam[length];
			}
		};
	}
	
	/**
	 * Result holding a connection list together with a handle taken from the list's destCity text.
	 */
	public static class CrwsMapConnectionAuxDescResult extends CrwsBase.CrwsResult<CrwsMapConnectionAuxDescParam>
	{
		private final CrwsConnectionListInfo info;
		private final int handle;
		
		public CrwsMapConnectionAuxDescResult(CrwsMapConnectionAuxDescParam param,
		                                      TaskErrors.ITaskError error,
		                                      CrwsConnectionListInfo info,
		                                      int handle)
		{
			super(param, error);
			this.info = info;
			this.handle = handle;
		}
		
		public CrwsMapConnectionAuxDescResult(CrwsMapConnectionAuxDescParam param, JSONObject json) throws JSONException
		{
			super(param, json);
			
			// Logs the full reply at debug level before the validity check, so invalid replies are
			// logged too.
			LogUtils.d(CrwsMapConnectionAuxDescResult.class.getSimpleName(), json.toString());
			if (isValidResult())
			{
				info = new CrwsConnectionListInfo(json);
				// destCity must be a decimal integer: "42" gives handle 42. Any other text makes
				// Integer.parseInt throw NumberFormatException, which is not a JSONException and
				// propagates out of this constructor.
				handle = Integer.parseInt(info.getDestCity());
				LogUtils.d(CrwsMapConnectionAuxDescResult.class.getSimpleName(),
				           "handle: " + handle);
			}
			else
			{
				info = null;
				handle = 0;
			}
		}
		
		public CrwsMapConnectionAuxDescResult(ApiDataInput d)
		{
			super(d);
			// handle is read after info, in the same order save writes them. Invalid results read
			// neither.
			if (isValidResult()) {
				info = d.readObject(CrwsConnectionListInfo.CREATOR);
				handle = d.readInt();
			} else {
				info = null;
				handle = 0;
			}
		}
		
		@Override
		public void save(ApiDataOutput d, int flags)
		{
			super.save(d, flags);
			if (isValidResult()) {
				d.write(info, flags);
				d.write(handle);
			}
		}
		
		public CrwsConnectionListInfo getInfo() { return info; }
		public int getHandle() { return handle; }
		
		public static final ApiCreator<CrwsMapConnectionAuxDescResult> CREATOR =
				new ApiCreator<CrwsMapConnectionAuxDescResult>()
				{
					@Override
					public CrwsMapConnectionAuxDescResult create(ApiDataInput d)
					{
						return new CrwsMapConnectionAuxDescResult(d);
					}
					
					@Override
					public CrwsMapConnectionAuxDescResult[] newArray(int length)
					{
						return new CrwsMapConnectionAuxDescResult[length];
					}
				};
		
	}

	/**
	 * Payload of a search reply: the resolved from, to and via objects, a handle, and the first
	 * page of connections under connInfo.
	 */
	public static class CrwsSearchConnectionInfo extends ApiBase.ApiParcelable
	{
		private final String combId;
		private final int result;
		private final int handle;
		private final ImmutableList<CrwsPlaces.CrwsObjectsInfo> fromObjects;
		private final ImmutableList<CrwsPlaces.CrwsObjectsInfo> toObjects;
		private final ImmutableList<CrwsPlaces.CrwsObjectsInfo> viaObjects;
		private final CrwsConnectionListInfo connInfo;
		
		public CrwsSearchConnectionInfo(JSONObject json) throws JSONException
		{
			this.combId = JSONUtils.optStringNotNull(json, "combId");
			// optInt returns 0 when the key is missing or not a number, so result and handle
			// default to 0.
			this.result = json.optInt("result");
			this.handle = json.optInt("handle");
			ImmutableList.Builder<CrwsPlaces.CrwsObjectsInfo> fromObjects = new ImmutableList.Builder<CrwsPlaces.CrwsObjectsInfo>();
			// fromObjects, toObjects and viaObjects are parsed the same way, and each keeps the
			// order of its JSON array.
			JSONArray jFromObjects = JSONUtils.optJSONArraytNotNull(json, "fromObjects");
			for (int i = 0; i < jFromObjects.length(); i++) {
				fromObjects.add(new CrwsPlaces.CrwsObjectsInfo(jFromObjects.getJSONObject(i)));
			}
			this.fromObjects = fromObjects.build();
			ImmutableList.Builder<CrwsPlaces.CrwsObjectsInfo> toObjects = new ImmutableList.Builder<CrwsPlaces.CrwsObjectsInfo>();
			JSONArray jToObjects = JSONUtils.optJSONArraytNotNull(json, "toObjects");
			for (int i = 0; i < jToObjects.length(); i++) {
				toObjects.add(new CrwsPlaces.CrwsObjectsInfo(jToObjects.getJSONObject(i)));
			}
			this.toObjects = toObjects.build();
			ImmutableList.Builder<CrwsPlaces.CrwsObjectsInfo> viaObjects = new ImmutableList.Builder<CrwsPlaces.CrwsObjectsInfo>();
			JSONArray jViaObjects = JSONUtils.optJSONArraytNotNull(json, "viaObjects");
			for (int i = 0; i < jViaObjects.length(); i++) {
				viaObjects.add(new CrwsPlaces.CrwsObjectsInfo(jViaObjects.getJSONObject(i)));
			}
			this.viaObjects = viaObjects.build();
			// The connection list is read from the nested "connInfo" object, not from the top
			// level of the reply.
			this.connInfo = new CrwsConnectionListInfo(JSONUtils.optJSONObjectNotNull(json, "connInfo"));
		}
		
		public CrwsSearchConnectionInfo(ApiDataInput d)
		{
			this.combId = d.readString();
			this.result = d.readInt();
			this.handle = d.readInt();
			this.fromObjects = d.readImmutableList(CrwsPlaces.CrwsObjectsInfo.CREATOR);
			this.toObjects = d.readImmutableList(CrwsPlaces.CrwsObjectsInfo.CREATOR);
			this.viaObjects = d.readImmutableList(CrwsPlaces.CrwsObjectsInfo.CREATOR);
			this.connInfo = d.readObject(CrwsConnectionListInfo.CREATOR);
		}

		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.write(combId);
			d.write(result);
			d.write(handle);
			d.write(fromObjects, flags);
			d.write(toObjects, flags);
			d.write(viaObjects, flags);
			d.write(connInfo, flags);
		}
		
		public int getResult() { return result; }
		public int getHandle() { return handle; }
		public ImmutableList<CrwsPlaces.CrwsObjectsInfo> getFromObjects() { return fromObjects; }
		public ImmutableList<CrwsPlaces.CrwsObjectsInfo> getToObjects() { return toObjects; }
		public ImmutableList<CrwsPlaces.CrwsObjectsInfo> getViaObjects() { return viaObjects; }
		public CrwsConnectionListInfo getConnInfo() { return connInfo; }
		
		public static final ApiCreator<CrwsSearchConnectionInfo> CREATOR =
				new ApiCreator<CrwsSearchConnectionInfo>()
				{
					@Override
					public CrwsSearchConnectionInfo create(ApiDataInput d)
					{
						return new CrwsSearchConnectionInfo(d);
					}

					@Override
					public CrwsSearchConnectionInfo[] newArray(int size)
					{
						return new CrwsSearchConnectionInfo[size];
					}
				};
	}

	/**
	 * One page of connections, with flags that say whether earlier or later pages can be
	 * requested, plus the page's legend codes.
	 */
	public static class CrwsConnectionListInfo extends ApiBase.ApiParcelable
	{
		private final boolean allowPrev;
		private final boolean allowNext;
		private final String destCity;
		private final ImmutableList<CrwsConnectionInfo> connections;
		private final ImmutableList<CrwsTrains.CrwsFixedCodeInfo> legend;
		
		/**
		 * Used by clone, which passes in lists that already exist instead of parsing them.
		 */
		public CrwsConnectionListInfo(boolean allowPrev,
		                              boolean allowNext,
		                              String destCity,
		                              ImmutableList<CrwsConnectionInfo> connections,
		                              ImmutableList<CrwsTrains.CrwsFixedCodeInfo> legend)
		{
			this.allowPrev = allowPrev;
			this.allowNext = allowNext;
			this.destCity = destCity;
			this.connections = connections;
			this.legend = legend;
		}
		
		public CrwsConnectionListInfo(JSONObject json) throws JSONException
		{
			// optBoolean returns false when a key is missing, so a reply without these keys allows
			// no further paging.
			this.allowPrev = json.optBoolean("allowPrev");
			this.allowNext = json.optBoolean("allowNext");
			this.destCity = JSONUtils.optStringNotNull(json, "destCity");
			ImmutableList.Builder<CrwsConnectionInfo> connections = new ImmutableList.Builder<CrwsConnectionInfo>();
			JSONArray jConnections = JSONUtils.optJSONArraytNotNull(json, "connections");
			for (int i = 0; i < jConnections.length(); i++) {
				// Each connection is parsed with legends loaded, so its getLegends list is filled.
				connections.add(new CrwsConnectionInfo(jConnections.getJSONObject(i), true));
			}
			this.connections = connections.build();
			ImmutableList.Builder<CrwsTrains.CrwsFixedCodeInfo> legend = new ImmutableList.Builder<CrwsTrains.CrwsFixedCodeInfo>();
			JSONArray jLegend = JSONUtils.optJSONArraytNotNull(json, "legend");
			for (int i = 0; i < jLegend.length(); i++) {
				legend.add(new CrwsTrains.CrwsFixedCodeInfo(jLegend.getJSONObject(i)));
			}
			this.legend = legend.build();
		}
		
		public CrwsConnectionListInfo(ApiDataInput d)
		{
			this.allowPrev = d.readBoolean();
			this.allowNext = d.readBoolean();
			this.destCity = d.readString();
			this.connections = d.readImmutableList(CrwsConnectionInfo.CREATOR);
			this.legend = d.readImmutableList(CrwsTrains.CrwsFixedCodeInfo.CREATOR);
		}

		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.write(allowPrev);
			d.write(allowNext);
			d.write(destCity);
			d.write(connections, flags);
			d.write(legend, flags);
		}

		public boolean getAllowPrev() { return allowPrev; }
		public boolean getAllowNext() { return allowNext; }
		public String getDestCity() { return destCity; }
		public ImmutableList<CrwsConnectionInfo> getConnections() { return connections; }
		public ImmutableList<CrwsTrains.CrwsFixedCodeInfo> getLegend() { return legend; }
		
		/**
		 * Adds the legends of the page's fixed codes first and then those of each connection.
		 * Because the target is a Set, a legend shared by several sources appears once.
		 */
		public void addLegends(Set<CrwsTrains.CrwsLegend> legends)
		{
			for (CrwsTrains.CrwsFixedCodeInfo f : legend) f.addLegends(legends);
			for (CrwsConnectionInfo c : connections) c.addLegends(legends);
		}
		
		public static final ApiCreator<CrwsConnectionListInfo> CREATOR =
				new ApiCreator<CrwsConnectionListInfo>()
				{
					@Override
					public CrwsConnectionListInfo create(ApiDataInput d)
					{
						return new CrwsConnectionListInfo(d);
					}
					
					@Override
					public CrwsConnectionListInfo[] newArray(int size)
					{
						return new CrwsConnectionListInfo[size];
					}
				};

		/**
		 * Returns a new list info with new paging flags. It shares destCity, connections and
		 * legend with this one; nothing is copied.
		 */
		public CrwsConnectionListInfo clone(boolean allowPrev, boolean allowNext)
		{
			return new CrwsConnectionListInfo(allowPrev, allowNext, destCity, connections, legend);
		}
	}

	/**
	 * One connection: its trains, prices, remarks, the restrictions and legends derived from them,
	 * and whether tickets can be bought.
	 */
	public static class CrwsConnectionInfo extends ApiBase.ApiParcelable
	{
		/**
		 * Values of buyTicketType: no ticket sale, sale for the whole journey, or sale for only
		 * part of it.
		 */
		public static final int BUY_TICKET_NONE = 0;
		public static final int BUY_TICKET_FULL_JOURNEY = 1;
		public static final int BUY_TICKET_PART_JOURNEY = 2;

		private final int id;
		private final String combId;
		private final String distance;
		private final String timeLength;
		private final String price;
		private final ImmutableList<CrwsPriceInfo> prices;
		private final CrwsTrains.CrwsRemarksInfo remarks;
		private final ImmutableList<CrwsConnectionTrainInfo> trains;
		private final ImmutableList<CrwsRestrictions.CrwsRestriction> restrictions;
		private final ImmutableList<CrwsTrains.CrwsLegend> legends;
		/**
		 * Derived in the JSON constructor from remarks and trains; it is never read from JSON.
		 */
		private final int buyTicketType;

		public CrwsConnectionInfo(JSONObject json, boolean loadLegends) throws JSONException
		{
			combId = JSONUtils.optStringNotNull(json, "combId");
			id = json.optInt("id");
			distance = JSONUtils.optStringNotNull(json, "distance");
			timeLength = JSONUtils.optStringNotNull(json, "timeLength");
			price = JSONUtils.optStringNotNull(json, "price");
			ImmutableList.Builder<CrwsPriceInfo> prices = new ImmutableList.Builder<CrwsPriceInfo>();
			JSONArray jPrices = JSONUtils.optJSONArraytNotNull(json, "prices");
			for (int i = 0; i < jPrices.length(); i++) {
				prices.add(new CrwsPriceInfo(jPrices.getJSONObject(i)));
			}
			this.prices = prices.build();
			remarks = new CrwsTrains.CrwsRemarksInfo(JSONUtils.optJSONObjectNotNull(json, "remarks"));
			ImmutableList.Builder<CrwsConnectionTrainInfo> trains = new ImmutableList.Builder<CrwsConnectionTrainInfo>();
			JSONArray jTrains = JSONUtils.optJSONArraytNotNull(json, "trains");
			for (int i = 0; i < jTrains.length(); i++) {
				// Trains are parsed without legends; the connection-level legends are collected
				// once below.
				trains.add(new CrwsConnectionTrainInfo(jTrains.getJSONObject(i), false));
			}
			this.trains = trains.build();
			ImmutableList.Builder<CrwsRestrictions.CrwsRestriction> restrictions = ImmutableList.builder();
			// Set when any remark has the SELL_DATA_CONN type. Those remarks are then skipped, so
			// they never become restrictions.
			boolean canBuyTicket = false;
			for (CrwsTrains.CrwsRemarkInfo r : remarks.getRemarks())
			{
				// remark type 0x00800000 carries the ticket link
				if (r.getType() == CrwsEnums.CrwsRemMask.SELL_DATA_CONN)
				{
					canBuyTicket = true;
					continue;
				}
				// Remarks that createRestrictionIfCan cannot map return null and are dropped. The
				// rest keep their remark order.
				CrwsRestrictions.CrwsRestriction restriction = CrwsRestrictions.CrwsRestriction.createRestrictionIfCan(r);
				if (restriction != null)
				{
					restrictions.add(restriction);
				}
			}
			this.restrictions = restrictions.build();
			// Must run after this.trains is assigned, because addLegends reads it. The HashSet
			// removes duplicates before sortAndCreateList orders them.
			if (loadLegends)
			{
				HashSet<CrwsTrains.CrwsLegend> setLegends = new HashSet<CrwsTrains.CrwsLegend>();
				addLegends(setLegends);
				this.legends = CrwsTrains.CrwsLegend.sortAndCreateList(setLegends);
			}
			else
			{
				this.legends = ImmutableList.of();
			}

			// With a sale remark and three trains, where the second train's getCanBuyTicket is
			// false, the loop stops there and the type is BUY_TICKET_PART_JOURNEY. If every train
			// allows it, the type is BUY_TICKET_FULL_JOURNEY; with no sale remark it is
			// BUY_TICKET_NONE.
			if (canBuyTicket)
			{
				boolean partOnly = false;
				for (CrwsConnectionTrainInfo t : this.trains)
				{
					if (!t.getTrainData().getInfo().getCanBuyTicket())
					{
						partOnly = true;
						break;
					}
				}
				this.buyTicketType = partOnly ? BUY_TICKET_PART_JOURNEY : BUY_TICKET_FULL_JOURNEY;
			}
			else
			{
				this.buyTicketType = BUY_TICKET_NONE;
			}
		}

		/**
		 * Writes only the keys the JSON constructor reads. restrictions, legends and buyTicketType
		 * are left out because that constructor derives them again from remarks and trains.
		 */
		public JSONObject createJSON() throws JSONException
		{
			JSONObject ret = new JSONObject();
			ret.put("combId", combId);
			ret.put("id", id);
			ret.put("distance", distance);
			ret.put("timeLength", timeLength);
			ret.put("price", price);
			JSONArray jPrices = new JSONArray();
			for (CrwsPriceInfo tmp : prices) {
				jPrices.put(tmp.createJSON());
			}
			ret.put("prices", jPrices);
			ret.put("remarks", remarks.createJSON());
			JSONArray jTrains = new JSONArray();
			for (CrwsConnectionTrainInfo tmp : trains) {
				jTrains.put(tmp.createJSON());
			}
			ret.put("trains", jTrains);
			return ret;
		}
		
		/**
		 * Reads the derived fields straight from the stream instead of recomputing them.
		 * restrictions uses the named-list reader that pairs with writeWithNames in save.
		 */
		public CrwsConnectionInfo(ApiDataInput d)
		{
			this.combId = d.readString();
			this.id = d.readInt();
			this.distance = d.readString();
			this.timeLength = d.readString();
			this.price = d.readString();
			this.prices = d.readImmutableList(CrwsPriceInfo.CREATOR);
			this.remarks = d.readObject(CrwsTrains.CrwsRemarksInfo.CREATOR);
			this.trains = d.readImmutableList(CrwsConnectionTrainInfo.CREATOR);
			this.restrictions = d.readImmutableListWithNames();
			this.legends = d.readImmutableList(CrwsTrains.CrwsLegend.CREATOR);
			this.buyTicketType = d.readInt();
		}
		
		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.write(combId);
			d.write(id);
			d.write(distance);
			d.write(timeLength);
			d.write(price);
			d.write(prices, flags);
			d.write(remarks, flags);
			d.write(trains, flags);
			d.writeWithNames(restrictions, flags);
			d.write(legends, flags);
			d.write(buyTicketType);
		}

		public int getId() { return id; }
		public String getDistance() { return distance; }
		public String getTimeLength() { return timeLength; }
		public String getPrice() { return price; }
		public ImmutableList<CrwsPriceInfo> getPrices() { return prices; }
		public CrwsTrains.CrwsRemarksInfo getRemarks() { return remarks; }
		public ImmutableList<CrwsConnectionTrainInfo> getTrains() { return trains; }
		public ImmutableList<CrwsRestrictions.CrwsRestriction> getRestrictions() { return restrictions; }
		public ImmutableList<CrwsTrains.CrwsLegend> getLegends() { return legends; }
		public int getBuyTicketType() { return buyTicketType; }

		/**
		 * These four accessors use the first train for departure and the last for arrival. They
		 * throw when trains is empty.
		 */
		public DateTime getDepDateTime() { return trains.get(0).getDateTime1(); }
		public DateTime getArrDateTime() { return trains.get(trains.size()-1).getDateTime2(); }
		public CrwsTrains.CrwsTrainRouteInfo getDepStop() { return trains.get(0).getDepStop(); }
		public CrwsTrains.CrwsTrainRouteInfo getArrStop() { return trains.get(trains.size()-1).getArrStop(); }

		/**
		 * Passes true as legendsOnlyForFromAndTo, with each train's own from and to.
		 */
		public void addLegends(Set<CrwsTrains.CrwsLegend> legends)
		{
			for (CrwsConnectionTrainInfo trainInfo : trains)
			{
				trainInfo.addLegends(legends, true);
			}
		}
		
		public static final ApiCreator<CrwsConnectionInfo> CREATOR =
				new ApiCreator<CrwsConnectionInfo>()
				{
					@Override
					public CrwsConnectionInfo create(ApiDataInput d)
					{
						return new CrwsConnectionInfo(d);
					}
					
					@Override
					public CrwsConnectionInfo[] newArray(int size)
					{
						return new CrwsConnectionInfo[size];
					}
				};

		/**
		 * Returns the text after the first '|' of the first SELL_DATA_CONN remark. For "a|b|c" it
		 * returns "b", for text without a '|' it returns "", and it also returns "" when no such
		 * remark exists.
		 */
		public String getBuyTicketLink()
		{
			for (CrwsTrains.CrwsRemarkInfo remarkInfo : remarks.getRemarks())
				if (remarkInfo.getType() == CrwsEnums.CrwsRemMask.SELL_DATA_CONN)
				{
					String[] tmp = remarkInfo.getText().split("\\|");
					return tmp.length > 1 ? tmp[1] : "";
				}
			return "";
		}
	}

	/**
	 * One train within a connection: the train's full data, the boarding and leaving stop indices
	 * from and to within its route, and this leg's times, distance and delay values.
	 */
	public static class CrwsConnectionTrainInfo extends ApiBase.ApiParcelable
			implements CrwsTrains.ICrwsTripForMap
	{
		private final CrwsTrains.CrwsTrainDataInfo trainData;
		/**
		 * from and to index into trainData's route; getDepStop, getArrStop and the map checks rely
		 * on them being inside it.
		 */
		private final int from;
		private final int to;
		private final DateTime dateTime1;
		private final DateTime dateTime2;
		private final int linkDist;
		private final String distance;
		private final String timeLength;
		private final int delay;
		private final String delayText;
		private final boolean fromTable;
		private final String delayQuery;
		private final boolean hasPreReservation;

		public CrwsConnectionTrainInfo(JSONObject json, boolean loadLegends) throws JSONException
		{
			from = json.optInt("from");
			to = json.optInt("to");
			// getString makes dateTime1 and dateTime2 required: a missing key throws
			// JSONException. Every other key here is optional.
			dateTime1 = CrwsUtils.decodeDateTime(json.getString("dateTime1"));
			dateTime2 = CrwsUtils.decodeDateTime(json.getString("dateTime2"));
			linkDist = json.optInt("linkDist");
			distance = JSONUtils.optStringNotNull(json, "distance");
			timeLength = JSONUtils.optStringNotNull(json, "timeLength");
			delay = json.optInt("delay");
			delayText = JSONUtils.optStringNotNull(json, "delayText");
			fromTable = json.optBoolean("fromTable");
			delayQuery = JSONUtils.optStringNotNull(json, "delayQuery");
			hasPreReservation = json.optBoolean("hasPreReservation");
			// Built last because the callback reads from and dateTime1, which must already be
			// assigned if trainData calls setupDates while it is being built.
			trainData = new CrwsTrains.CrwsTrainDataInfo(JSONUtils.optJSONObjectNotNull(json, "trainData"),
			                                             new CrwsTrains.ICrwsTrainDataInfoCallback()
			                                             {
				                                             @Override
				                                             public ImmutableList<CrwsTrains.CrwsTrainRouteInfo> setupDates(ImmutableList<CrwsTrains.CrwsTrainRouteInfo> route)
				                                             {
					                                             // Dates each stop relative to the cycle of the
					                                             // boarding stop. If the boarding stop has depCycle 2
					                                             // and dateTime1 falls on day D, a stop with arrCycle
					                                             // 3 gets day D plus 1, cycle 2 gets D and cycle 1
					                                             // gets D minus 1.
					                                             int fromDepCycle = route.get(from).getDepCycle();
					                                             DateMidnight fromDepDate = dateTime1.toDateMidnight();
					                                             ImmutableList.Builder<CrwsTrains.CrwsTrainRouteInfo> ret =
							                                             ImmutableList.builder();
					                                             for (CrwsTrains.CrwsTrainRouteInfo r : route)
					                                             {
						                                             ret.add(r.cloneWithDates(
								                                             r.getArrCycle() == fromDepCycle ? fromDepDate : fromDepDate
										                                             .plusDays(r.getArrCycle() - fromDepCycle),
								                                             r.getDepCycle() == fromDepCycle ? fromDepDate : fromDepDate
										                                             .plusDays(r.getDepCycle() - fromDepCycle)));
					                                             }
					                                             return ret.build();
				                                             }
			                                             }, loadLegends, -1, -1);
		}

		/**
		 * Uses the same keys the JSON constructor reads, with CrwsUtils.encodeDateTime for the two
		 * times, so the output can be parsed back by that constructor.
		 */
		public JSONObject createJSON() throws JSONException
		{
			JSONObject ret = new JSONObject();
			ret.put("trainData", trainData.createJSON());
			ret.put("from", from);
			ret.put("to", to);
			ret.put("dateTime1", CrwsUtils.encodeDateTime(dateTime1));
			ret.put("dateTime2", CrwsUtils.encodeDateTime(dateTime2));
			ret.put("linkDist", linkDist);
			ret.put("distance", distance);
			ret.put("timeLength", timeLength);
			ret.put("delay", delay);
			ret.put("delayText", delayText);
			ret.put("fromTable", fromTable);
			ret.put("delayQuery", delayQuery);
			ret.put("hasPreReservation", hasPreReservation);
			return ret;
		}

		/**
		 * trainData is read first here, unlike in the JSON constructor, because this order must
		 * match save rather than JSON parsing.
		 */
		public CrwsConnectionTrainInfo(ApiDataInput d)
		{
			this.trainData = d.readObject(CrwsTrains.CrwsTrainDataInfo.CREATOR);
			this.from = d.readInt();
			this.to = d.readInt();
			this.dateTime1 = d.readDateTime();
			this.dateTime2 = d.readDateTime();
			this.linkDist = d.readInt();
			this.distance = d.readString();
			this.timeLength = d.readString();
			this.delay = d.readInt();
			this.delayText = d.readString();
			this.fromTable = d.readBoolean();
			this.delayQuery = d.readString();
			this.hasPreReservation = d.readBoolean();
		}

		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.write(trainData, flags);
			d.write(from);
			d.write(to);
			d.write(dateTime1);
			d.write(dateTime2);
			d.write(linkDist);
			d.write(distance);
			d.write(timeLength);
			d.write(delay);
			d.write(delayText);
			d.write(fromTable);
			d.write(delayQuery);
			d.write(hasPreReservation);
		}

		public CrwsTrains.CrwsTrainDataInfo getTrainData() { return trainData; }
		@Override
		public int getFrom() { return from; }
		@Override
		public int getTo() { return to; }
		public DateTime getDateTime1() { return dateTime1; }
		public DateTime getDateTime2() { return dateTime2; }
		@Override
		public int getLinkDist() { return linkDist; }
		public String getDistance() { return distance; }
		public String getTimeLength() { return timeLength; }
		public int getDelay() { return delay; }
		public String getDelayText() { return delayText; }
		public boolean getFromTable() { return fromTable; }
		
		@Override
		public String getDelayQuery() {
			return delayQuery;
		}

		public boolean getHasPreReservation() { return hasPreReservation; }
		
		/**
		 * Stops at indices from and to of the route; these throw if either index lies outside the
		 * route.
		 */
		public CrwsTrains.CrwsTrainRouteInfo getDepStop() { return trainData.getRoute().get(from); }
		public CrwsTrains.CrwsTrainRouteInfo getArrStop() { return trainData.getRoute().get(to); }
		
		@Override
		public CrwsTrains.CrwsTrainDataInfo getTrip()
		{
			return getTrainData();
		}
		
		/**
		 * Delegates to trainData, limited to this leg's from and to indices.
		 */
		public void addLegends(Set<CrwsTrains.CrwsLegend> legends, boolean legendsOnlyForFromAndTo)
		{
			trainData.addLegends(legends, from, to, legendsOnlyForFromAndTo);
		}
		
		public static final ApiCreator<CrwsConnectionTrainInfo> CREATOR =
				new ApiCreator<CrwsConnectionTrainInfo>()
				{
					@Override
					public CrwsConnectionTrainInfo create(ApiDataInput d)
					{
						return new CrwsConnectionTrainInfo(d);
					}
					
					@Override
					public CrwsConnectionTrainInfo[] newArray(int size)
					{
						return new CrwsConnectionTrainInfo[size];
					}
				};
	}

	/**
	 * One price for a connection, with a reduction, a status, a price text and per-section
	 * breakdowns.
	 */
	public static class CrwsPriceInfo extends ApiBase.ApiParcelable
	{
		private final int reduction;
		private final int status;
		private final String price;
		private final ImmutableList<CrwsSectionPriceInfo> sections;

		public CrwsPriceInfo(JSONObject json) throws JSONException
		{
			this.reduction = json.optInt("reduction");
			this.status = json.optInt("status");
			this.price = JSONUtils.optStringNotNull(json, "price");
			ImmutableList.Builder<CrwsSectionPriceInfo> sections = new ImmutableList.Builder<CrwsSectionPriceInfo>();
			JSONArray jSections = JSONUtils.optJSONArraytNotNull(json, "sections");
			for (int i = 0; i < jSections.length(); i++) {
				sections.add(new CrwsSectionPriceInfo(jSections.getJSONObject(i)));
			}
			this.sections = sections.build();
		}

		/**
		 * Writes the same keys the JSON constructor reads, with sections in their list order.
		 */
		public JSONObject createJSON() throws JSONException
		{
			JSONObject ret = new JSONObject();
			ret.put("reduction", reduction);
			ret.put("status", status);
			ret.put("price", price);
			JSONArray jSections = new JSONArray();
			for (CrwsSectionPriceInfo tmp : sections) {
				jSections.put(tmp.createJSON());
			}
			ret.put("sections", jSections);
			return ret;
		}
		
		public CrwsPriceInfo(ApiDataInput d)
		{
			this.reduction = d.readInt();
			this.status = d.readInt();
			this.price = d.readString();
			this.sections = d.readImmutableList(CrwsSectionPriceInfo.CREATOR);
		}

		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.write(reduction);
			d.write(status);
			d.write(price);
			d.write(sections, flags);
		}

		public int getReduction() { return reduction; }
		public int getStatus() { return status; }
		public String getPrice() { return price; }
		public ImmutableList<CrwsSectionPriceInfo> getSections() { return sections; }
		
		public static final ApiCreator<CrwsPriceInfo> CREATOR =
				new ApiCreator<CrwsPriceInfo>()
				{
					@Override
					public CrwsPriceInfo create(ApiDataInput d)
					{
						return new CrwsPriceInfo(d);
					}

					@Override
					public CrwsPriceInfo[] newArray(int size)
					{
						return new CrwsPriceInfo[size];
					}
				};

	}

	/**
	 * Price data for a section between two station texts, split into subsection prices.
	 */
	public static class CrwsSectionPriceInfo extends ApiBase.ApiParcelable
	{
		private final String station1;
		private final String station2;
		private final ImmutableList<CrwsSubsectionPriceInfo> prices;
		
		public CrwsSectionPriceInfo(JSONObject json) throws JSONException
		{
			this.station1 = JSONUtils.optStringNotNull(json, "station1");
			this.station2 = JSONUtils.optStringNotNull(json, "station2");
			ImmutableList.Builder<CrwsSubsectionPriceInfo> prices = new ImmutableList.Builder<CrwsSubsectionPriceInfo>();
			JSONArray jPrices = JSONUtils.optJSONArraytNotNull(json, "prices");
			for (int i = 0; i < jPrices.length(); i++) {
				prices.add(new CrwsSubsectionPriceInfo(jPrices.getJSONObject(i)));
			}
			this.prices = prices.build();
		}

		/**
		 * Writes the same keys the JSON constructor reads, keeping the order of prices.
		 */
		public JSONObject createJSON() throws JSONException
		{
			JSONObject ret = new JSONObject();
			ret.put("station1", station1);
			ret.put("station2", station2);
			JSONArray jPrices = new JSONArray();
			for (CrwsSubsectionPriceInfo tmp : prices) {
				jPrices.put(tmp.createJSON());
			}
			ret.put("prices", jPrices);
			return ret;
		}
		
		public CrwsSectionPriceInfo(ApiDataInput d)
		{
			this.station1 = d.readString();
			this.station2 = d.readString();
			this.prices = d.readImmutableList(CrwsSubsectionPriceInfo.CREATOR);
		}

		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.write(station1);
			d.write(station2);
			d.write(prices, flags);
		}

		public String getStation1() { return station1; }
		public String getStation2() { return station2; }
		public ImmutableList<CrwsSubsectionPriceInfo> getPrices() { return prices; }
		
		public static final ApiCreator<CrwsSectionPriceInfo> CREATOR = new ApiCreator<CrwsSectionPriceInfo>()
		{
			@Override
			public CrwsSectionPriceInfo create(ApiDataInput d)
			{
				return new CrwsSectionPriceInfo(d);
			}
			
			@Override
			public CrwsSectionPriceInfo[] newArray(int size)
			{
				return new CrwsSectionPriceInfo[size];
			}
		};

	}

	/**
	 * Three price texts for one subsection; each is parsed, written and serialized under its own
	 * name.
	 */
	public static class CrwsSubsectionPriceInfo extends ApiBase.ApiParcelable
	{
		private final String price;
		private final String priceDest;
		private final String priceInfo;

		public CrwsSubsectionPriceInfo(JSONObject json) throws JSONException
		{
			this.price = JSONUtils.optStringNotNull(json, "price");
			this.priceDest = JSONUtils.optStringNotNull(json, "priceDest");
			this.priceInfo = JSONUtils.optStringNotNull(json, "priceInfo");
		}

		public JSONObject createJSON() throws JSONException
		{
			JSONObject ret = new JSONObject();
			ret.put("price", price);
			ret.put("priceDest", priceDest);
			ret.put("priceInfo", priceInfo);
			return ret;
		}

		public CrwsSubsectionPriceInfo(ApiDataInput d)
		{
			this.price = d.readString();
			this.priceDest = d.readString();
			this.priceInfo = d.readString();

		}

		@Override
		public void save(ApiDataOutput d, int flags)
		{
			d.write(price);
			d.write(priceDest);
			d.write(priceInfo);

		}

		public String getPrice() { return price; }
		public String getPriceDest() { return priceDest; }
		public String getPriceInfo() { return priceInfo; }

		public static final ApiCreator<CrwsSubsectionPriceInfo> CREATOR = new ApiCreator<CrwsSubsectionPriceInfo>()
		{
			@Override
			public CrwsSubsectionPriceInfo create(ApiDataInput d)
			{
				return new CrwsSubsectionPriceInfo(d);
			}

			@Override
			public CrwsSubsectionPriceInfo[] newArray(int size)
			{
				return new CrwsSubsectionPriceInfo[size];
			}
		};

	}
	
}
