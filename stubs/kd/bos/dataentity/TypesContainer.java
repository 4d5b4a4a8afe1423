/*
 * Stand-in for the platform's type container: creates classes by name, or keeps one instance each.
 */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {

	private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

	public static Object createInstance(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(className, e);
		}
	}

	public static Object getOrRegisterSingletonInstance(String className) {
		return SINGLETONS.computeIfAbsent(className, TypesContainer::createInstance);
	}
}
