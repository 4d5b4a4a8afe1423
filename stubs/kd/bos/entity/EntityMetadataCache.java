/*
 * Stand-in for the platform's metadata cache, read from the stand-in table t_bos_entitymeta. An entity
 * with no row there has no metadata (null). Its operations are the JSON of foperations, by key, else
 * save, submit, audit, unsubmit and unaudit.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.Operations;

public class EntityMetadataCache {

	private static final String[] DEFAULT_OPERATIONS = { "save", "submit", "audit", "unsubmit", "unaudit" };

	public static MainEntityType getDataEntityType(String number) {
		DynamicObject meta = loadMeta(number);
		if (meta == null) {
			return null;
		}
		return "basedata".equals(meta.getString("type")) ? new BasedataEntityType(meta) : new BillEntityType(meta);
	}

	public static Operations getDataEntityOperations(String number) {
		return new Operations();
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getDataEntityOperate(String number, String operation) {
		DynamicObject meta = loadMeta(number);
		if (meta == null) {
			return null;
		}
		String json = meta.getString("operations");
		if (json != null) {
			return (Map<String, Object>) JSON.parseObject(json).get(operation);
		}
		for (String op : DEFAULT_OPERATIONS) {
			if (op.equals(operation)) {
				Map<String, Object> result = new HashMap<>();
				result.put("key", op);
				return result;
			}
		}
		return null;
	}

	static DynamicObject loadMeta(String number) {
		for (Map<String, Object> row : DB.query("select * from t_bos_entitymeta where fnumber = ?", new Object[] { number })) {
			DynamicObject meta = new DynamicObject(null);
			for (Map.Entry<String, Object> e : row.entrySet()) {
				meta.set(e.getKey().substring(1), e.getValue());
			}
			return meta;
		}
		return null;
	}
}
