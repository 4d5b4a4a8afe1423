/*
 * Emptiness tests that accept null, counting a null collection as empty.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.Collection;

/**
 * Empty checks of collections.
 */
public class CollectionUtil {

	private CollectionUtil() {
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/**
	 * Negates isEmpty, so null gives false.
	 */
	public static boolean isNotEmpty(Collection<?> collection) {
		return !isEmpty(collection);
	}
}
