/*
 * Provides the shared request and result plumbing for one transit web service. CrwsParam
 * subclasses supply extra path segments, query parameters and result factories. CrwsParam builds
 * the request URL, hands out one process-wide HTTP client and passes parsed JSON to the subclass.
 * CrwsResult stamps each result with a monotonic creation time that survives saving and restoring,
 * and allows a successful result to be reused for 60 seconds. CrwsError turns the service's
 * exceptionCode and exceptionMessage fields into a task error. CrwsParam methods cast the task
 * context to ICrwsContext, so the context must implement it.
 */
package com.tk.ibb.izmirtrafik.public_transport.crws;

import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;

import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiBase;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiDataIO;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskErrors;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskInterfaces;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.ws.WsBase;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.JSONUtils;
import com.tk.ibb.izmirtrafik.public_transport.lib.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class CrwsBase {
	
	/**
	 * Appended right after URL_SUFFIX by getPathSegments, so every request path starts with
	 * api/TR_Izmir.
	 */
	public static final String COMB_ID = "TR_Izmir";
	
	public static final String URL_SUFFIX = "api";
	
	// ///////////////////////////////////////////////////////////////////////////////////////////
	
	public interface ICrwsParam extends WsBase.IWsParam, ApiBase.IApiParcelable {
		/**
		 * Base URL used unless the system property crws.server.url is set; see getServerUrl.
		 */
		public static final String SERVER_URL = "http://transit-api.example/";
		/**
		 * Sent as the userId query parameter of every request built by getUri.
		 */
		public static final String USER_ID = "YOUR_USER_ID";
	}
	
	public interface ICrwsResult extends WsBase.IWsResult, ApiBase.IApiParcelable {
		public ICrwsParam getParam();
	}
	
	public interface ICrwsContext extends TaskInterfaces.ITaskContext {
		public abstract String getInstallId();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	
	public static abstract class CrwsParam extends WsBase.WsUriJsonParam implements ICrwsParam {
		
		/**
		 * Every CrwsParam subclass in this code returns this same key from getSerialExecutionKey,
		 * so they all report one common key.
		 */
		public static String SERIAL_EXECUTION_KEY = CrwsParam.class.getSimpleName();
		
		private static String userDesc = null;

		@Override
		public int describeContents() {
			return ApiBase.ApiParcelable.baseDescribeContents();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			ApiBase.ApiParcelable.baseWriteToParcel(this, dest, flags);
		}

		@Override
		public String getSerialExecutionKey(TaskInterfaces.ITaskContext context) {
			return SERIAL_EXECUTION_KEY;
		}

		/**
		 * One client shared by all CrwsParam instances in the process; getClient creates it lazily
		 * and never replaces it.
		 */
		private static HttpClient httpClient = null;

		@Override
		protected HttpClient getClient(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task, int retry) {
			// Locking on the class object makes the null check and the creation atomic, so
			// concurrent first calls still build only one client.
			synchronized (CrwsParam.class) {
				if (httpClient == null) {
					SchemeRegistry schemeRegistry = new SchemeRegistry();
					schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
					HttpParams params = new BasicHttpParams();
					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(params, "UTF-8");
					// Both timeouts come from the getTimeout() of whichever param built the client
					// first; later params with another timeout still get this same client.
					HttpConnectionParams.setConnectionTimeout(params, getTimeout());
					HttpConnectionParams.setSoTimeout(params, getTimeout());
					// This connection manager holds a single connection, which the shared client
					// reuses for every request.
					SingleClientConnManager mgr = new SingleClientConnManager(params, schemeRegistry);
					httpClient = new DefaultHttpClient(mgr, params);
				}
				return httpClient;
			}
		}

		@Override
		protected int getRetries(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task) {
			return 1;
		}

		@Override
		protected boolean canUseGzip(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task) {
			return true;
		}

		@Override
		protected boolean canCancelWhileDownloading() {
			return false;
		}

		@Override
		protected boolean isResponseCodeValid(int statusCode) {
			// Status 500 is accepted in addition to what the parent accepts, so a server error is
			// not rejected on its code alone. Error text in the JSON body is read by
			// CrwsError.create when the result is built.
			return (statusCode == 500) || super.isResponseCodeValid(statusCode);
		}

		@Override
		protected String getUri(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task) {
			// Throws ClassCastException if the task context does not implement ICrwsContext.
			final ICrwsContext c = (ICrwsContext) context;
			ArrayList<String> pathSegments = getPathSegments(c, task);
			HashMap<String, String> queryParams = new HashMap<String, String>();
			// userId and lang are put before the subclass hook, so addQueryParams could overwrite
			// either key.
			queryParams.put("userId", USER_ID);
			queryParams.put("lang", getCurrentLangId(c));
			addQueryParams(c, task, queryParams);
			// Example for the delay query "123": the base URL gains the segments api, TR_Izmir and
			// delays, then userId, lang and delayQuery=123 as query parameters. Uri.Builder
			// percent-encodes each segment and value.
			final Uri.Builder uri = Uri.parse(getServerUrl()).buildUpon();
			for (String s : pathSegments) {
				uri.appendPath(s);
			}
			// HashMap iteration order is unspecified, so the order of the query parameters in the
			// URL is not fixed.
			for (Map.Entry<String, String> param : queryParams.entrySet()) {
				uri.appendQueryParameter(param.getKey(), param.getValue());
			}
			final String ret = uri.build().toString();
			LogUtils.d(CrwsParam.class.getSimpleName(), ret);
			return ret;
		}

		@Override
		protected ICrwsResult createResult(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task, JSONObject json) throws JSONException {
			// Narrows the context type and delegates to the subclass overload; createErrorResult
			// below does the same.
			return createResult((ICrwsContext) context, task, json);
		}

		@Override
		public ICrwsResult createErrorResult(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task, TaskErrors.ITaskError err) {
			return createErrorResult((ICrwsContext) context, task, err);
		}

		protected String getServerUrl() {
			// When the system property is set, it replaces SERVER_URL for all requests.
			return System.getProperty("crws.server.url", SERVER_URL);
		}

		protected ArrayList<String> getPathSegments(ICrwsContext c, TaskInterfaces.ITask task) {
			ArrayList<String> pathSegments = new ArrayList<String>();
			pathSegments.add(URL_SUFFIX);
			pathSegments.add(COMB_ID);
			// The fixed segments come first, then the ones the subclass adds.
			addPathSegments(c, task, pathSegments);
			return pathSegments;
		}

		protected abstract void addPathSegments(ICrwsContext c, TaskInterfaces.ITask task, List<String> pathSegments);

		protected abstract void addQueryParams(ICrwsContext c, TaskInterfaces.ITask task, Map<String, String> queryParams);

		public abstract ICrwsResult createErrorResult(ICrwsContext c, TaskInterfaces.ITask task, TaskErrors.ITaskError err);

		protected abstract ICrwsResult createResult(ICrwsContext c, TaskInterfaces.ITask task, JSONObject json) throws JSONException;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	
	public static abstract class CrwsResult<T extends ICrwsParam> extends WsBase.WsResult<T> implements ICrwsResult {
		
		/**
		 * Uses the monotonic clock, so wall-clock changes do not affect cache age. It is set at
		 * creation, or restored from saved data, which keeps the creation time as wall-clock time,
		 * because the monotonic clock restarts at each boot.
		 */
		private final long elapsedRealtime;

		public CrwsResult(T param, TaskErrors.ITaskError err) {
			super(param, err);
			this.elapsedRealtime = SystemClock.elapsedRealtime(); 
		}

		public CrwsResult(T param, JSONObject json) {
			// The error comes from the JSON body itself: ERR_OK when it carries no exception
			// fields, a CrwsError otherwise.
			super(param, CrwsError.create(json));
			this.elapsedRealtime = SystemClock.elapsedRealtime();
		}
		
		public CrwsResult(ApiDataIO.ApiDataInput d) {
			// Reads param and error in the same order that save writes them; subclasses read their
			// own fields after this.
			super(d.<T>readParcelableWithName(), d.<TaskErrors.ITaskError>readParcelableWithName());
			// Converts the saved wall-clock creation time back to the monotonic clock. Example:
			// saved 1000000, wall clock now 1030000, elapsed now 50000 gives 50000 - 30000 =
			// 20000, an age of 30 s.
			this.elapsedRealtime = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - d.readLong());
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			d.writeWithName(getParam(), flags);
			d.writeWithName(getError(), flags);
			// Saves the creation time as wall-clock time, that is now minus age. Example: elapsed
			// now 50000, created at 40000, wall clock now 2000000 writes 1990000.
			d.write(System.currentTimeMillis() - (SystemClock.elapsedRealtime() - this.elapsedRealtime));
		}

		@Override
		public int describeContents() {
			return ApiBase.ApiParcelable.baseDescribeContents();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			ApiBase.ApiParcelable.baseWriteToParcel(this, dest, flags);
		}

		@Override
		public boolean isCacheableResult() {
			// Only error-free results are marked cacheable.
			return this.getError().isOk();
		}

		@Override
		public boolean canUseCachedResultNow() {
			// A result can be reused for 60 s. Math.abs guards against a saved time greater than
			// now, which happens when the wall clock was set back between saving and restoring.
			// Example: saved at 500000 ms, read back at 30000 ms gives 470000, which is too old,
			// so it is not reused.
			return (Math.abs(SystemClock.elapsedRealtime() - this.elapsedRealtime) < 60000);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////

	public static class CrwsError extends TaskErrors.TaskError {
		
		public static final ApiBase.ApiCreator<CrwsError> CREATOR = new ApiBase.ApiCreator<CrwsError>() {
			@Override
			public CrwsError create(ApiDataIO.ApiDataInput d) {
				return new CrwsError(d);
			}
			@Override
			public CrwsError[] newArray(int size) {
				return new CrwsError[size];
			}
		};
		
		public static TaskErrors.ITaskError create(final JSONObject json) {
			final String excCode = JSONUtils.optStringNotNull(json, "exceptionCode");
			final String excMsg = JSONUtils.optStringNotNull(json, "exceptionMessage");
			// A CrwsError is made when either field has text, so its id or msg can be empty.
			// TextUtils.isEmpty treats null and "" alike.
			return (TextUtils.isEmpty(excCode) && TextUtils.isEmpty(excMsg)) ? TaskErrors.BaseError.ERR_OK : new CrwsError(excCode, excMsg);
		}
		
		private final String id;
		private final String msg;
		
		public CrwsError(String id, String msg) {
			this.id = id;
			this.msg = msg;
		}
		
		public CrwsError(ApiDataIO.ApiDataInput d) {
			this.id = d.readString();
			this.msg = d.readString();
		}
		
		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			// The order, id then msg, must match the reading constructor.
			d.write(this.id);
			d.write(this.msg);
		}
		
		public String getId() {
			return this.id;
		}
		
		public String getMsg() {
			return this.msg;
		}

		@Override
		public CharSequence getMsg(TaskInterfaces.ITaskContext c) {
			// The message is parsed as HTML, so tags become formatting and entities are decoded;
			// getMsg() returns the raw text.
			return Html.fromHtml(this.msg);
		}
		
		public static boolean isCrwsError(TaskErrors.ITaskError err) {
			return err instanceof CrwsError;
		}
	}
	
	/**
	 * Maps the context's current language abbreviation to the service's numeric language id
	 * through CrwsUtils. Returns it as a decimal string, which getUri sends as the lang parameter.
	 */
	public static synchronized String getCurrentLangId(ICrwsContext c) {
		return Integer.toString(CrwsUtils.getCrwsLangId(c.getCurrentLangAbbrev()));
	}
}
