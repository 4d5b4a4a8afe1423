/*
 * Keeps one dynamic object per entity and reads and writes its properties by name. Subclasses add
 * typed accessors that call the protected helpers here. The constructor builds an empty object of
 * the named entity through ORM, and setDynamicObject swaps in a loaded one, which is how a manager
 * wraps query results.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfUtils;

/**
 * Base of the entities: every accessor reads or writes the dynamic object. Multi-language texts are
 * stored as JSON, booleans as '1' or '0'.
 */
public abstract class AbstractEntity implements Entity {

	protected DynamicObject dynamicObject;

	protected AbstractEntity(String entityName) {
		this.dynamicObject = ORM.create().newDynamicObject(entityName);
	}

	@Override
	public DynamicObject getDynamicObject() {
		return dynamicObject;
	}

	public void setDynamicObject(DynamicObject dynamicObject) {
		this.dynamicObject = dynamicObject;
	}

	@Override
	public Long getId() {
		return getLong("id");
	}

	@Override
	public void setId(Long id) {
		set("id", id);
	}

	protected Object get(String property) {
		return dynamicObject.get(property);
	}

	protected void set(String property, Object value) {
		dynamicObject.set(property, value);
	}

	protected String getString(String property) {
		return dynamicObject.getString(property);
	}

	protected Long getLong(String property) {
		return dynamicObject.getLong(property);
	}

	protected int getInt(String property) {
		return dynamicObject.getInt(property);
	}

	protected boolean getBoolean(String property) {
		return dynamicObject.getBoolean(property);
	}

	/**
	 * A boolean that may be unset: null when the property holds nothing.
	 */
	protected Boolean getBooleanObject(String property) {
		// Checks the raw value first, so an unset property comes back as null instead of going
		// through getBoolean.
		return get(property) == null ? null : getBoolean(property);
	}

	protected Date getDate(String property) {
		return dynamicObject.getDate(property);
	}

	protected ILocaleString getLocaleString(String property) {
		Object value = get(property);
		// A value already held as an ILocaleString is returned as is; anything else is converted
		// by WfUtils.toLocaleString.
		return value instanceof ILocaleString ? (ILocaleString) value : WfUtils.toLocaleString(value);
	}
}
