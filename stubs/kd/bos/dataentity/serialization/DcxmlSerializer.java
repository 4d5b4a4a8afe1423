/*
 * Stand-in for the platform's data-entity serializer, in JSON rather than XML. The root is a bean of
 * the binder's class, written as its read-write properties. A dynamic object is written as
 * {"entity": name, "values": {...}} and read back as a new object of that entity (ORM); a date as
 * {"$date": millis}; maps and collections as JSON objects and arrays.
 */
package kd.bos.dataentity.serialization;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class DcxmlSerializer {

	private final DcBinder binder;
	private boolean ignorePKValue;

	public DcxmlSerializer(DcBinder binder) {
		this.binder = binder;
	}

	/**
	 * With true, dynamic objects read as elements of a collection lose their primary key, so that
	 * saving them inserts new rows.
	 */
	public void setColloctionIgnorePKValue(boolean ignorePKValue) {
		this.ignorePKValue = ignorePKValue;
	}

	/**
	 * The bean as text; the stand-in takes no options.
	 */
	public String serializeToString(Object obj, Object options) {
		Map<String, Object> json = new LinkedHashMap<>();
		try {
			for (PropertyDescriptor p : properties()) {
				json.put(p.getName(), write(p.getReadMethod().invoke(obj)));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return JSON.toJSONString(json);
	}

	/**
	 * A new bean of the binder's class from the text; the stand-in takes no options.
	 */
	public Object deserializeFromString(String text, Object options) {
		Map<?, ?> json = JSON.parseObject(text);
		try {
			Object bean = binder.getRootType().getDeclaredConstructor().newInstance();
			for (PropertyDescriptor p : properties()) {
				if (json.get(p.getName()) == null) {
					continue;
				}
				Object value = read(json.get(p.getName()), false);
				if (!p.getPropertyType().isInstance(value)) {
					value = JSON.parseObject(JSON.toJSONString(value), p.getReadMethod().getGenericReturnType());
				}
				p.getWriteMethod().invoke(bean, value);
			}
			return bean;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private List<PropertyDescriptor> properties() {
		List<PropertyDescriptor> result = new ArrayList<>();
		for (PropertyDescriptor p : PropertyUtils.getPropertyDescriptors(binder.getRootType())) {
			if (p.getReadMethod() != null && p.getWriteMethod() != null) {
				result.add(p);
			}
		}
		return result;
	}

	private static Object write(Object value) {
		if (value instanceof DynamicObject) {
			DynamicObject obj = (DynamicObject) value;
			if (obj.getDataEntityType() == null) {
				// a typeless object only stands for the id it holds
				return obj.getPkValue();
			}
			Map<String, Object> json = new LinkedHashMap<>();
			json.put("entity", obj.getDataEntityType().getName());
			json.put("values", write(obj.getValues()));
			return json;
		}
		if (value instanceof Date) {
			return Collections.singletonMap("$date", ((Date) value).getTime());
		}
		if (value instanceof Map) {
			Map<String, Object> json = new LinkedHashMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				json.put(String.valueOf(e.getKey()), write(e.getValue()));
			}
			return json;
		}
		if (value instanceof Collection) {
			List<Object> json = new ArrayList<>();
			for (Object item : (Collection<?>) value) {
				json.add(write(item));
			}
			return json;
		}
		return value;
	}

	private Object read(Object json, boolean inCollection) {
		if (json instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) json;
			if (map.size() == 1 && map.containsKey("$date")) {
				return new Date(((Number) map.get("$date")).longValue());
			}
			if (map.size() == 2 && map.get("entity") instanceof String && map.get("values") instanceof Map) {
				DynamicObject obj = ORM.create().newDynamicObject((String) map.get("entity"));
				for (Map.Entry<?, ?> e : ((Map<?, ?>) map.get("values")).entrySet()) {
					obj.set(String.valueOf(e.getKey()), read(e.getValue(), false));
				}
				if (inCollection && ignorePKValue) {
					obj.getValues().remove("id");
				}
				return obj;
			}
			Map<String, Object> result = new LinkedHashMap<>();
			for (Map.Entry<?, ?> e : map.entrySet()) {
				result.put(String.valueOf(e.getKey()), read(e.getValue(), false));
			}
			return result;
		}
		if (json instanceof Collection) {
			List<Object> result = new ArrayList<>();
			for (Object item : (Collection<?>) json) {
				result.add(read(item, true));
			}
			return result;
		}
		return json;
	}
}
