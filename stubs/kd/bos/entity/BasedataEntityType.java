/*
 * Stand-in for the platform's basedata type: a main entity type with number and name properties.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class BasedataEntityType extends MainEntityType {

	public BasedataEntityType(DynamicObject meta) {
		super(meta);
	}

	public String getNumberProperty() {
		return meta.getString("numberprop");
	}

	public String getNameProperty() {
		return meta.getString("nameprop");
	}
}
