/*
 * Stand-in for the platform's JSON serialization, on fastjson. A dynamic object is written as the map
 * of its values.
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {

	public static String toJsonString(Object obj) {
		if (obj instanceof DynamicObject) {
			return JSON.toJSONString(((DynamicObject) obj).getValues());
		}
		return JSON.toJSONString(obj);
	}

	public static <T> T fromJsonString(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}
}
