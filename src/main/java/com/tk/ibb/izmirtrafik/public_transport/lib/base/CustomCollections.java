package com.tk.ibb.izmirtrafik.public_transport.lib.base;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Collections not found in java.util.
 */
public class CustomCollections {

	/**
	 * A cache whose values are held weakly: an entry disappears once its value is reclaimed.
	 * Keys are compared with equals and hashCode.
	 */
	public static class CacheWeakRef<K, V> {

		private final HashMap<K, WeakReference<V>> map = new HashMap<K, WeakReference<V>>();

		/**
		 * @return the value, or null when the key is missing or its value was reclaimed
		 */
		public synchronized V get(K key) {
			final WeakReference<V> ref = map.get(key);
			final V ret = ref == null ? null : ref.get();
			if (ref != null && ret == null) {
				map.remove(key);
			}
			return ret;
		}

		public synchronized void put(K key, V value) {
			map.put(key, new WeakReference<V>(value));
		}
	}
}
