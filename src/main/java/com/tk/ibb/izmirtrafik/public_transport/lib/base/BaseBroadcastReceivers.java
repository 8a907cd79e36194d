package com.tk.ibb.izmirtrafik.public_transport.lib.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Broadcast receivers that screens register while they are visible.
 */
public class BaseBroadcastReceivers {

	/**
	 * Calls {@link #onMinuteChange()} on every wall-clock minute, and when the time or the time
	 * zone is set, while registered.
	 */
	public static abstract class OnMinuteChangeReceiver extends BroadcastReceiver {

		private boolean registered = false;
		/**
		 * The minute of the last tick or unregister, to tell whether a minute passed while the
		 * receiver was not registered.
		 */
		private long lastMinute = currentMinute();

		public abstract void onMinuteChange();

		/**
		 * @param callIfMinuteChanged if true, onMinuteChange is called at once when the minute
		 *            changed since the receiver was unregistered
		 */
		public void register(Context context, boolean callIfMinuteChanged) {
			if (!registered) {
				final IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
				filter.addAction(Intent.ACTION_TIME_CHANGED);
				filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
				context.registerReceiver(this, filter);
				registered = true;
				if (callIfMinuteChanged && lastMinute != currentMinute()) {
					lastMinute = currentMinute();
					onMinuteChange();
				}
			}
		}

		/**
		 * Safe to call when not registered.
		 */
		public void unregister(Context context) {
			if (registered) {
				context.unregisterReceiver(this);
				registered = false;
				lastMinute = currentMinute();
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			lastMinute = currentMinute();
			onMinuteChange();
		}

		private static long currentMinute() {
			return System.currentTimeMillis() / 60000;
		}
	}
}
