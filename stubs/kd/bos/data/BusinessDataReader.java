/*
 * Stand-in for the platform's business data reader. Referenced objects are stored as ids here, so
 * filling references means completing the objects themselves: an object with a primary key that
 * lacks some property of its type gets the missing values from its row. Complete objects are left
 * as they are.
 */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {

	public static void loadRefence(Object[] objs, IDataEntityType type) {
		for (Object o : objs) {
			if (!(o instanceof DynamicObject)) {
				continue;
			}
			DynamicObject obj = (DynamicObject) o;
			DynamicObjectType objType = obj.getDataEntityType();
			if (obj.getPkValue() == null || objType == null
					|| obj.getValues().keySet().containsAll(objType.getProperties())) {
				continue;
			}
			for (DynamicObject row : ORM.create().query(objType.getName(), "*",
					new QFilter[] { new QFilter("id", "=", obj.getPkValue()) })) {
				row.getValues().forEach((name, value) -> obj.getValues().putIfAbsent(name, value));
			}
		}
	}
}
