package kd.bos.workflow.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Values the current thread carries between the steps of sending jobs.
 */
public class WfJobThreadTruck {

	/**
	 * Each thread gets its own map, made on first use.
	 */
	private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

	private WfJobThreadTruck() {
	}

	public static boolean exists(String key) {
		return VALUES.get().containsKey(key);
	}

	/**
	 * Gives null both for a missing key and for a null value; exists tells the two apart.
	 */
	public static Object get(String key) {
		return VALUES.get().get(key);
	}

	public static void put(String key, Object value) {
		VALUES.get().put(key, value);
	}

	/**
	 * Removes the value; the thread's map goes with its last value.
	 */
	public static void remove(String key) {
		Map<String, Object> values = VALUES.get();
		values.remove(key);
		// Dropping the empty map frees the thread's slot; the next use makes a fresh map.
		if (values.isEmpty()) {
			VALUES.remove();
		}
	}
}
