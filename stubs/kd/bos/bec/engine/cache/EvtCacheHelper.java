/*
 * Stand-in for the platform's event cache: event data by event number, kept in memory for the JVM.
 */
package kd.bos.bec.engine.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EvtCacheHelper {

	private static final Map<String, Map<String, String>> EVENTS = new ConcurrentHashMap<>();

	public static void addCacheEventMap(String eventNumber, Map<String, String> eventMap) {
		EVENTS.put(eventNumber, eventMap);
	}

	/**
	 * The cached data of the event, or null.
	 */
	public static Map<String, String> getCacheEventMap(String eventNumber) {
		return eventNumber == null ? null : EVENTS.get(eventNumber);
	}
}
