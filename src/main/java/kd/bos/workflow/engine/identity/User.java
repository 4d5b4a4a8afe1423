package kd.bos.workflow.engine.identity;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A user of the platform.
 */
public interface User {

	Long getId();

	/**
	 * Multi-language; UserEntityImpl reads it from the "name" field.
	 */
	ILocaleString getName();
}
