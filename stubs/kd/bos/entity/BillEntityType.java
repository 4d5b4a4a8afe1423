/*
 * Stand-in for the platform's bill type: a main entity type with a bill-number property.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.MainOrgProp;

public class BillEntityType extends MainEntityType {

	public BillEntityType(DynamicObject meta) {
		super(meta);
	}

	public String getBillNo() {
		return meta.getString("billnoprop");
	}

	/**
	 * The property of that name: the main organisation is a MainOrgProp, any other a plain name.
	 */
	public Object getProperty(String name) {
		if (name != null && name.equalsIgnoreCase(getMainOrg())) {
			return new MainOrgProp(meta.getString("orgfunc"));
		}
		return getProperties().contains(String.valueOf(name).toLowerCase()) ? name : null;
	}
}
