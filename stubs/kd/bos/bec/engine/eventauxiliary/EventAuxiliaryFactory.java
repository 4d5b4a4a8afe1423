/*
 * Stand-in for the platform's event helpers by event type: a "jsonEvent" (custom event) takes its
 * business key from the "businesskey" of its JSON, an "entityEvent" (bill operation) joins the keys
 * of its bills ("businesskeys") with commas.
 */
package kd.bos.bec.engine.eventauxiliary;

import java.util.Collection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;

public class EventAuxiliaryFactory {

	public static IEventAuxiliary getEventAuxiliary(String eventType) {
		if ("jsonEvent".equals(eventType)) {
			return params -> {
				String json = (String) params.get("json");
				JSONObject data = StringUtils.isNotEmpty(json) ? JSON.parseObject(json) : null;
				return data == null ? null : data.getString("businesskey");
			};
		}
		if ("entityEvent".equals(eventType)) {
			return params -> {
				Object keys = params.get("businesskeys");
				if (keys instanceof Collection) {
					StringBuilder sb = new StringBuilder();
					for (Object key : (Collection<?>) keys) {
						sb.append(sb.length() == 0 ? "" : ",").append(key);
					}
					return sb.toString();
				}
				return keys == null ? null : keys.toString();
			};
		}
		throw new IllegalArgumentException("Unknown event type: " + eventType);
	}
}
