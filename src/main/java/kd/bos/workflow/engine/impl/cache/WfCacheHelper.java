package kd.bos.workflow.engine.impl.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine's shared in-memory marks (one JVM, so no cache server): keys of operations running now,
 * and "address" pks, the bills whose start jobs were sent but may not have started a process yet.
 * An address pk is kept for ADDRESS_TTL_MILLIS, long enough for the job executor to start the
 * process, after which the engine's tables answer for the bill.
 */
public class WfCacheHelper {

	private static final long ADDRESS_TTL_MILLIS = 60_000L;
	private static final Map<String, Boolean> EXECUTING = new ConcurrentHashMap<>();
	private static final Map<String, Long> ADDRESS_PKS = new ConcurrentHashMap<>();

	private WfCacheHelper() {
	}

	/**
	 * Takes the key: 1 when this call took it, 0 when it was already held.
	 */
	public static long putCurrentExecuteBySceneAndKey(String key) {
		return EXECUTING.putIfAbsent(key, Boolean.TRUE) == null ? 1 : 0;
	}

	public static void removeCurrentExecuteBySceneAndKey(String key) {
		EXECUTING.remove(key);
	}

	public static void putAddressPks(String entityNumber, List<String> pks) {
		long expiry = System.currentTimeMillis() + ADDRESS_TTL_MILLIS;
		for (String pk : pks) {
			ADDRESS_PKS.put(addressKey(entityNumber, pk), expiry);
		}
	}

	public static boolean existAddressPk(String entityNumber, String pk) {
		String key = addressKey(entityNumber, pk);
		Long expiry = ADDRESS_PKS.get(key);
		if (expiry != null && expiry < System.currentTimeMillis()) {
			ADDRESS_PKS.remove(key, expiry);
			return false;
		}
		return expiry != null;
	}

	/**
	 * The given pks that are in the address cache.
	 */
	public static String[] getExecutingBusinesskeysByEntityNumber(String entityNumber, List<String> pks) {
		return pks.stream().filter(pk -> existAddressPk(entityNumber, pk)).toArray(String[]::new);
	}

	private static String addressKey(String entityNumber, String pk) {
		return entityNumber + "." + pk;
	}
}
