package com.tk.ibb.izmirtrafik.public_transport.lib.task;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Task types shared by all screens.
 */
public class TaskCommon {

	/**
	 * Runs several parameters one after another in one task. Its result holds their results in the
	 * same order; each keeps its own validity.
	 */
	public static class BatchTaskParam implements TaskInterfaces.ITaskParam {

		private final ImmutableList<TaskInterfaces.ITaskParam> params;

		public BatchTaskParam(List<? extends TaskInterfaces.ITaskParam> params) {
			this.params = ImmutableList.copyOf(params);
		}

		/**
		 * The batch takes the key of its first parameter that has one, so it does not run
		 * alongside other tasks with that key.
		 */
		@Override
		public String getSerialExecutionKey(TaskInterfaces.ITaskContext context) {
			for (TaskInterfaces.ITaskParam param : params) {
				final String key = param.getSerialExecutionKey(context);
				if (key != null) {
					return key;
				}
			}
			return null;
		}

		@Override
		public TaskInterfaces.ITaskResult execute(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task) {
			final ImmutableList.Builder<TaskInterfaces.ITaskResult> results = ImmutableList.builder();
			for (TaskInterfaces.ITaskParam param : params) {
				if (task.isCanceled()) {
					return createErrorResult(context, task, TaskErrors.BaseError.ERR_CANCELED);
				}
				results.add(param.execute(context, task));
			}
			return new BatchTaskResult(results.build(), TaskErrors.BaseError.ERR_OK);
		}

		@Override
		public TaskInterfaces.ITaskResult createErrorResult(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task, TaskErrors.ITaskError err) {
			return new BatchTaskResult(ImmutableList.<TaskInterfaces.ITaskResult>of(), err);
		}
	}

	/**
	 * The results of a {@link BatchTaskParam}. It is valid when all its parameters ran; it is not
	 * cached.
	 */
	public static class BatchTaskResult implements TaskInterfaces.ITaskResult {

		private final ImmutableList<TaskInterfaces.ITaskResult> results;
		private final TaskErrors.ITaskError error;

		public BatchTaskResult(ImmutableList<TaskInterfaces.ITaskResult> results, TaskErrors.ITaskError error) {
			this.results = results;
			this.error = error;
		}

		public ImmutableList<TaskInterfaces.ITaskResult> getResults() {
			return results;
		}

		@Override
		public boolean isValidResult() {
			return error.isOk();
		}

		@Override
		public TaskErrors.ITaskError getError() {
			return error;
		}

		@Override
		public boolean isCacheableResult() {
			return false;
		}

		@Override
		public boolean canUseCachedResultNow() {
			return false;
		}
	}
}
