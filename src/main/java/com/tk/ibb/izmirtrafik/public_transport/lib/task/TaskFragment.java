package com.tk.ibb.izmirtrafik.public_transport.lib.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

import com.tk.ibb.izmirtrafik.public_transport.lib.base.GlobalContextLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Headless, retained fragment that runs the tasks of its activity off the UI thread and delivers
 * each result on the UI thread to the activity (or to the fragment with the given tag), once that
 * is resumed. A result is delivered once; a cancelled task delivers nothing. Tasks with equal
 * serial execution keys run one at a time, across all activities. Cacheable results are kept and
 * given to a later task with an equal parameter while they are fresh.
 */
public class TaskFragment extends Fragment {

	/**
	 * An activity that runs tasks through a task fragment.
	 */
	public interface ITaskFragmentActivity {
		TaskFragment getTaskFragment();
	}

	private static final String FRAGMENT_TAG = TaskFragment.class.getName();

	private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			final Thread ret = new Thread(r, FRAGMENT_TAG);
			ret.setDaemon(true);
			return ret;
		}
	};

	/**
	 * Runs the tasks without a serial execution key.
	 */
	private static final Executor PARALLEL_EXECUTOR = Executors.newCachedThreadPool(THREAD_FACTORY);

	/**
	 * One single-thread executor per serial execution key.
	 */
	private static final HashMap<String, Executor> SERIAL_EXECUTORS = new HashMap<String, Executor>();

	private static synchronized Executor getExecutor(String serialExecutionKey) {
		if (serialExecutionKey == null) {
			return PARALLEL_EXECUTOR;
		}
		Executor ret = SERIAL_EXECUTORS.get(serialExecutionKey);
		if (ret == null) {
			ret = Executors.newSingleThreadExecutor(THREAD_FACTORY);
			SERIAL_EXECUTORS.put(serialExecutionKey, ret);
		}
		return ret;
	}

	/**
	 * Returns the activity's task fragment, adding it when the activity has none yet.
	 */
	public static TaskFragment getInstance(FragmentActivity activity) {
		final FragmentManager fm = activity.getSupportFragmentManager();
		TaskFragment ret = (TaskFragment) fm.findFragmentByTag(FRAGMENT_TAG);
		if (ret == null) {
			ret = new TaskFragment();
			fm.beginTransaction().add(ret, FRAGMENT_TAG).commitNow();
		}
		return ret;
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Running tasks and tasks whose result is not delivered yet. Used on the UI thread only.
	 */
	private final ArrayList<Task> tasks = new ArrayList<Task>();
	private final HashMap<TaskInterfaces.ITaskParam, TaskInterfaces.ITaskResult> cache = new HashMap<TaskInterfaces.ITaskParam, TaskInterfaces.ITaskResult>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		deliverResults();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		for (Task task : tasks) {
			task.canceled = true;
		}
		tasks.clear();
	}

	/**
	 * Starts a task; its result comes to onTaskCompleted(taskId, result, extras) of the listener.
	 *
	 * @param canUseCachedResult true to take a fresh cached result of an equal parameter instead
	 *            of running it again
	 * @param listenerFragmentTag the tag of the listening fragment, or null for the activity
	 */
	public void executeTask(String taskId, TaskInterfaces.ITaskParam param, Bundle extras, boolean canUseCachedResult, String listenerFragmentTag) {
		final Task task = new Task(taskId, listenerFragmentTag, param, extras);
		tasks.add(task);
		final TaskInterfaces.ITaskResult cached = canUseCachedResult ? cache.get(param) : null;
		if (cached != null && cached.canUseCachedResultNow()) {
			task.postResult(cached);
		} else {
			getExecutor(param.getSerialExecutionKey(GlobalContextLib.get())).execute(task);
		}
	}

	/**
	 * @return true while the task runs or its result waits for delivery
	 */
	public boolean containsTask(String taskId, String listenerFragmentTag) {
		for (Task task : tasks) {
			if (task.matches(taskId, listenerFragmentTag)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Cancels the task, so that its result is never delivered. Unknown tasks are ignored.
	 *
	 * @return true if a task was cancelled
	 */
	public boolean cancelTask(String taskId, String listenerFragmentTag) {
		boolean ret = false;
		for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
			final Task task = it.next();
			if (task.matches(taskId, listenerFragmentTag)) {
				task.canceled = true;
				it.remove();
				ret = true;
			}
		}
		return ret;
	}

	private void onTaskDone(Task task, TaskInterfaces.ITaskResult result) {
		if (!task.canceled) {
			task.result = result;
			if (result.isCacheableResult()) {
				cache.put(task.param, result);
			}
			deliverResults();
		}
	}

	/**
	 * Delivers the finished tasks' results while this fragment is resumed. Listeners may start or
	 * cancel tasks meanwhile.
	 */
	private void deliverResults() {
		for (Task task : new ArrayList<Task>(tasks)) {
			if (!isResumed()) {
				return;
			}
			final Object listener = task.listenerFragmentTag == null ? getActivity() : getFragmentManager().findFragmentByTag(task.listenerFragmentTag);
			if (task.result != null && !task.canceled && listener instanceof TaskInterfaces.ITaskResultListener) {
				tasks.remove(task);
				((TaskInterfaces.ITaskResultListener) listener).onTaskCompleted(task.taskId, task.result, task.extras);
			}
		}
	}

	private class Task implements TaskInterfaces.ITask, Runnable {

		private final String taskId;
		private final String listenerFragmentTag;
		private final TaskInterfaces.ITaskParam param;
		private final Bundle extras;
		private volatile boolean canceled = false;
		private TaskInterfaces.ITaskResult result;

		Task(String taskId, String listenerFragmentTag, TaskInterfaces.ITaskParam param, Bundle extras) {
			this.taskId = taskId;
			this.listenerFragmentTag = listenerFragmentTag;
			this.param = param;
			this.extras = extras;
		}

		boolean matches(String taskId, String listenerFragmentTag) {
			return this.taskId.equals(taskId) && TextUtils.equals(this.listenerFragmentTag, listenerFragmentTag);
		}

		@Override
		public boolean isCanceled() {
			return canceled;
		}

		@Override
		public void run() {
			if (canceled) {
				return;
			}
			final TaskInterfaces.ITaskContext context = GlobalContextLib.get();
			TaskInterfaces.ITaskResult ret;
			try {
				ret = param.execute(context, this);
			} catch (RuntimeException e) {
				Log.e(FRAGMENT_TAG, "Task " + taskId + " failed", e);
				ret = param.createErrorResult(context, this, TaskErrors.BaseError.ERR_UNKNOWN_ERROR);
			}
			postResult(ret);
		}

		void postResult(final TaskInterfaces.ITaskResult result) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onTaskDone(Task.this, result);
				}
			});
		}
	}
}
