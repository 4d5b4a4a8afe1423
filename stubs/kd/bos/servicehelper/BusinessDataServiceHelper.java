/*
 * Stand-in for the platform's business data service: loads rows of an entity through the ORM.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	/**
	 * The objects of that type with those primary keys, every property loaded; keys not found are left
	 * out.
	 */
	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return load(type.getName(), "*", new QFilter[] { new QFilter("id", "in", pks) });
	}

	/**
	 * The objects of the entity that match the filters, with the given properties ("*" for all).
	 */
	public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
		return ORM.create().query(entityName, selectFields, filters).toArray(new DynamicObject[0]);
	}
}
