package com.tk.ibb.izmirtrafik.public_transport.lib.task.ws;

import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskErrors;
import com.tk.ibb.izmirtrafik.public_transport.lib.task.TaskInterfaces;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web service tasks: a GET of a URI whose reply is a JSON object.
 */
public class WsBase {

	public interface IWsParam extends TaskInterfaces.ITaskParam {
	}

	public interface IWsResult extends TaskInterfaces.ITaskResult {
	}

	///////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Gets {@link #getUri} with the client from {@link #getClient} and turns the JSON object of
	 * the reply into a result with {@link #createResult}. Failures give
	 * {@link #createErrorResult} with a {@link TaskErrors.BaseError}; it never throws.
	 */
	public static abstract class WsUriJsonParam implements IWsParam {

		/**
		 * @return the connection and read timeout in milliseconds
		 */
		protected int getTimeout() {
			return 20000;
		}

		/**
		 * @param retry the attempt, counted from 0
		 */
		protected abstract HttpClient getClient(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task, int retry);

		/**
		 * @return the number of attempts made before a connection error is reported
		 */
		protected int getRetries(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task) {
			return 1;
		}

		/**
		 * @return true to ask for a gzip reply
		 */
		protected boolean canUseGzip(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task) {
			return true;
		}

		/**
		 * @return true to abort the download as soon as the task is cancelled; otherwise the reply
		 *         is read to its end and then dropped
		 */
		protected boolean canCancelWhileDownloading() {
			return true;
		}

		/**
		 * @return true when a reply with this status code carries a JSON object to parse
		 */
		protected boolean isResponseCodeValid(int statusCode) {
			return statusCode >= 200 && statusCode < 300;
		}

		protected abstract String getUri(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task);

		protected abstract IWsResult createResult(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task, JSONObject json) throws JSONException;

		@Override
		public TaskInterfaces.ITaskResult execute(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task) {
			final int retries = getRetries(context, task);
			for (int retry = 0; ; retry++) {
				final HttpGet get = new HttpGet(getUri(context, task));
				if (canUseGzip(context, task)) {
					get.addHeader("Accept-Encoding", "gzip");
				}
				try {
					final HttpResponse response = getClient(context, task, retry).execute(get);
					final HttpEntity entity = response.getEntity();
					if (!isResponseCodeValid(response.getStatusLine().getStatusCode())) {
						// The entity is consumed so that the connection is free for the next request.
						EntityUtils.consume(entity);
						return createErrorResult(context, task, TaskErrors.BaseError.ERR_INVALID_DATA);
					}
					InputStream in = entity.getContent();
					final Header encoding = entity.getContentEncoding();
					if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
						in = new GZIPInputStream(in);
					}
					final ByteArrayOutputStream body = new ByteArrayOutputStream();
					final byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) != -1; ) {
						if (task.isCanceled() && canCancelWhileDownloading()) {
							get.abort();
							return createErrorResult(context, task, TaskErrors.BaseError.ERR_CANCELED);
						}
						body.write(buf, 0, n);
					}
					in.close();
					return createResult(context, task, new JSONObject(body.toString("UTF-8")));
				} catch (IOException e) {
					// Aborting releases the connection of a failed request.
					get.abort();
					if (retry + 1 >= retries) {
						return createErrorResult(context, task, TaskErrors.BaseError.ERR_CONNECTION_ERROR);
					}
				} catch (JSONException e) {
					return createErrorResult(context, task, TaskErrors.BaseError.ERR_INVALID_DATA);
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * A result that keeps its parameter and its error; it is valid when the error is OK.
	 */
	public static abstract class WsResult<TParam extends IWsParam> implements IWsResult {

		private final TParam param;
		private final TaskErrors.ITaskError error;

		public WsResult(TParam param, TaskErrors.ITaskError error) {
			this.param = param;
			this.error = error;
		}

		public TParam getParam() {
			return param;
		}

		@Override
		public TaskErrors.ITaskError getError() {
			return error;
		}

		@Override
		public boolean isValidResult() {
			return error.isOk();
		}
	}
}
