package kd.bos.workflow.engine.impl.cache;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine's shared in-memory marks (one JVM, so no cache server): keys of operations running now,
 * and "address" pks, the bills whose start jobs were handed on but have not run yet. The job
 * executor removes a bill's address pk when its job has run.
 */
public class WfCacheHelper {

	private static final Set<String> EXECUTING = ConcurrentHashMap.newKeySet();
	private static final Set<String> ADDRESS_PKS = ConcurrentHashMap.newKeySet();

	private WfCacheHelper() {
	}

	/**
	 * Takes the key: 1 when this call took it, 0 when it was already held.
	 */
	public static long putCurrentExecuteBySceneAndKey(String key) {
		// Set.add is atomic, so of concurrent callers with the same key only one gets 1. The
		// holder must remove the key when done, or it stays taken.
		return EXECUTING.add(key) ? 1 : 0;
	}

	public static void removeCurrentExecuteBySceneAndKey(String key) {
		EXECUTING.remove(key);
	}

	public static void putAddressPks(String entityNumber, List<String> pks) {
		for (String pk : pks) {
			// Keyed as entity number, a dot, then the pk, so the same pk under two entities stays
			// apart.
			ADDRESS_PKS.add(entityNumber + "." + pk);
		}
	}

	public static void removeAddressPk(String entityNumber, String pk) {
		ADDRESS_PKS.remove(entityNumber + "." + pk);
	}

	public static boolean existAddressPk(String entityNumber, String pk) {
		return ADDRESS_PKS.contains(entityNumber + "." + pk);
	}

	/**
	 * The given pks whose start jobs have not run yet.
	 */
	public static String[] getExecutingBusinesskeysByEntityNumber(String entityNumber, List<String> pks) {
		return pks.stream().filter(pk -> existAddressPk(entityNumber, pk)).toArray(String[]::new);
	}
}
