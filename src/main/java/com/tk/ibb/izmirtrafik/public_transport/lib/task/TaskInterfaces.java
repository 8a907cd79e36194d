package com.tk.ibb.izmirtrafik.public_transport.lib.task;

import android.content.Context;
import android.os.Bundle;

/**
 * The types of a background task: its parameter, which does the work, the running task, the
 * context it runs with, its result and the listener the result is delivered to.
 */
public class TaskInterfaces {

	/**
	 * One running task.
	 */
	public interface ITask {
		/**
		 * @return true once the task was cancelled; its result will not be delivered
		 */
		boolean isCanceled();
	}

	/**
	 * The context every task runs with (the global context).
	 */
	public interface ITaskContext {
		Context getAndroidContext();

		String getCurrentLangAbbrev();
	}

	/**
	 * The parameter of a task. It does the work in {@link #execute}, on a background thread.
	 * Parameters are compared with equals and hashCode to find cached results.
	 */
	public interface ITaskParam {
		/**
		 * Tasks whose keys are equal run one at a time, in the order they were started. A null key
		 * means the task may run alongside any other.
		 */
		String getSerialExecutionKey(ITaskContext context);

		/**
		 * Does the work. It returns an error result rather than throwing.
		 */
		ITaskResult execute(ITaskContext context, ITask task);

		ITaskResult createErrorResult(ITaskContext context, ITask task, TaskErrors.ITaskError err);
	}

	public interface ITaskResult {
		/**
		 * @return true when the error is OK
		 */
		boolean isValidResult();

		TaskErrors.ITaskError getError();

		/**
		 * @return true when this result may be kept and given to a later task with an equal
		 *         parameter
		 */
		boolean isCacheableResult();

		/**
		 * @return true while a kept result is still fresh enough to be given out
		 */
		boolean canUseCachedResultNow();
	}

	/**
	 * Receives task results on the UI thread.
	 */
	public interface ITaskResultListener {
		void onTaskCompleted(String taskId, ITaskResult result, Bundle extras);
	}
}
