/*
 * Stand-in for the platform's dynamic object: property values by name, looked up case-blind, and the
 * entity type they belong to. The primary key is the property "id".
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.DynamicObjectType;

public class DynamicObject {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public Object get(String property) {
		return values.get(property.toLowerCase(Locale.ROOT));
	}

	public void set(String property, Object value) {
		values.put(property.toLowerCase(Locale.ROOT), value);
	}

	public Object getPkValue() {
		return get("id");
	}

	public String getString(String property) {
		Object value = get(property);
		return value == null ? null : value.toString();
	}

	public Long getLong(String property) {
		Object value = get(property);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id");
		}
		return value == null || value.toString().trim().isEmpty() ? null : Long.valueOf(value.toString().trim());
	}

	public int getInt(String property) {
		Object value = get(property);
		return value instanceof Number ? ((Number) value).intValue()
				: value == null || value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
	}

	public BigDecimal getBigDecimal(String property) {
		Object value = get(property);
		return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	public boolean getBoolean(String property) {
		Object value = get(property);
		return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value));
	}

	public Date getDate(String property) {
		return (Date) get(property);
	}

	/**
	 * A referenced object. A stored id stands for the object it names, which holds just that id and
	 * no type.
	 */
	public DynamicObject getDynamicObject(String property) {
		Object value = get(property);
		if (value == null || value instanceof DynamicObject) {
			return (DynamicObject) value;
		}
		DynamicObject ref = new DynamicObject(null);
		ref.values.put("id", value instanceof Number ? ((Number) value).longValue() : value);
		return ref;
	}

	/**
	 * The values held, by property name in lower case.
	 */
	public Map<String, Object> getValues() {
		return values;
	}
}
