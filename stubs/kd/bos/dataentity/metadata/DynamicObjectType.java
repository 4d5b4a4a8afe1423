/*
 * Stand-in for the platform's dynamic entity type: the entity's name, its database route and its
 * properties, which are the columns of its table without the leading "f" (fid is id).
 */
package kd.bos.dataentity.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.db.DB;

public class DynamicObjectType implements IDataEntityType {

	private final String name;
	private final String dbRouteKey;
	private final List<String> properties = new ArrayList<>();

	public DynamicObjectType(String name, String dbRouteKey) {
		this.name = name;
		this.dbRouteKey = dbRouteKey;
		for (String column : DB.getColumns("t_" + name)) {
			properties.add(column.substring(1).toLowerCase(Locale.ROOT));
		}
	}

	@Override
	public String getName() {
		return name;
	}

	public String getDBRouteKey() {
		return dbRouteKey;
	}

	public List<String> getProperties() {
		return properties;
	}
}
