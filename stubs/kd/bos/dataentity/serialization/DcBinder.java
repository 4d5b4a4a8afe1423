/*
 * Stand-in for the platform's serialization binder: names the bean class that a serialized text
 * stands for.
 */
package kd.bos.dataentity.serialization;

public class DcBinder {

	private final Class<?> rootType;

	public DcBinder(Class<?> rootType) {
		this.rootType = rootType;
	}

	public Class<?> getRootType() {
		return rootType;
	}
}
