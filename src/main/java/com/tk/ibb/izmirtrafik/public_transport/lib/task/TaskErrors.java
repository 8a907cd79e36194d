package com.tk.ibb.izmirtrafik.public_transport.lib.task;

import android.widget.Toast;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiBase;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiDataIO;

/**
 * Errors of task results. A result without an error carries {@link BaseError#ERR_OK}.
 */
public class TaskErrors {

	public interface ITaskError extends ApiBase.IApiParcelable {
		boolean isOk();

		CharSequence getMsg(TaskInterfaces.ITaskContext c);

		/**
		 * Shows {@link #getMsg} in a toast.
		 */
		void showToast(TaskInterfaces.ITaskContext c);
	}

	/**
	 * A real error: {@link #isOk()} is false.
	 */
	public static abstract class TaskError extends ApiBase.ApiParcelable implements ITaskError {

		@Override
		public boolean isOk() {
			return false;
		}

		@Override
		public void showToast(TaskInterfaces.ITaskContext c) {
			Toast.makeText(c.getAndroidContext(), getMsg(c), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The general errors, identified by their code. Reading one back yields the same constant.
	 */
	public static class BaseError extends TaskError {

		public static final BaseError ERR_OK = new BaseError(0);
		public static final BaseError ERR_UNKNOWN_ERROR = new BaseError(1);
		/**
		 * No connection, or the connection failed.
		 */
		public static final BaseError ERR_CONNECTION_ERROR = new BaseError(2);
		/**
		 * A bad status code or a reply that could not be parsed.
		 */
		public static final BaseError ERR_INVALID_DATA = new BaseError(3);
		public static final BaseError ERR_CANCELED = new BaseError(4);

		private static final BaseError[] ALL = { ERR_OK, ERR_UNKNOWN_ERROR, ERR_CONNECTION_ERROR, ERR_INVALID_DATA, ERR_CANCELED };

		public static final ApiBase.ApiCreator<BaseError> CREATOR = new ApiBase.ApiCreator<BaseError>() {
			@Override
			public BaseError create(ApiDataIO.ApiDataInput d) {
				return ALL[d.readInt()];
			}
			@Override
			public BaseError[] newArray(int size) {
				return new BaseError[size];
			}
		};

		private final int code;

		private BaseError(int code) {
			this.code = code;
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			d.write(this.code);
		}

		@Override
		public boolean isOk() {
			return this == ERR_OK;
		}

		@Override
		public CharSequence getMsg(TaskInterfaces.ITaskContext c) {
			return isOk() ? "" : c.getAndroidContext().getText(this == ERR_CONNECTION_ERROR ? R.string.err_no_internet_connection : R.string.err_unknown_error);
		}
	}
}
