/*
 * Stand-in for the platform's main entity type: one row of the stand-in metadata table t_bos_entitymeta
 * (number, name, app, route, main organisation property) over the entity's own table t_<number>.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.entity.property.LongProp;

public class MainEntityType extends DynamicObjectType {

	protected final DynamicObject meta;

	public MainEntityType(DynamicObject meta) {
		super(meta.getString("number"), meta.getString("dbroute") == null ? "workflow" : meta.getString("dbroute"));
		this.meta = meta;
	}

	public String getAppId() {
		return meta.getString("appid");
	}

	public String getMainOrg() {
		return meta.getString("mainorgprop");
	}

	/**
	 * The primary-key property: a long for every stand-in entity.
	 */
	public Object getPrimaryKey() {
		return new LongProp();
	}
}
