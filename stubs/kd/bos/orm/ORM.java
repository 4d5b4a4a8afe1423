/*
 * Stand-in for the platform's object-relational mapping, by one naming rule and no mapping files:
 * entity "wf_task" is table "t_wf_task", property "subject" is column "fsubject", and "id" is "fid", a
 * BIGINT primary key. Multi-language texts, maps and lists are stored as JSON, booleans as '1' or '0'.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class ORM {

	private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

	public static ORM create() {
		return new ORM();
	}

	public long genLongId(String entityName) {
		Object id = DB.query("select next value for seq_bos_id as id", null).get(0).get("id");
		return ((Number) id).longValue();
	}

	/**
	 * The type of an entity: its metadata where the platform has some, else its table.
	 */
	public static DynamicObjectType getType(String entityName) {
		String name = entityName.toLowerCase(Locale.ROOT);
		return TYPES.computeIfAbsent(name, n -> {
			DynamicObjectType type = EntityMetadataCache.getDataEntityType(n);
			return type != null ? type : new DynamicObjectType(n, "workflow");
		});
	}

	public DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(getType(entityName));
	}

	public DynamicObjectCollection query(String entityName, String fields, QFilter[] filters) {
		return query(entityName, fields, filters, null, 0, -1);
	}

	public DynamicObjectCollection query(String entityName, String fields, QFilter[] filters, String orderBy) {
		return query(entityName, fields, filters, orderBy, 0, -1);
	}

	/**
	 * Rows start to start + limit - 1 in the given order; a negative limit takes them all.
	 */
	public DynamicObjectCollection query(String entityName, String fields, QFilter[] filters, String orderBy,
			int start, int limit) {
		DynamicObjectType type = getType(entityName);
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("select ").append(columns(fields)).append(" from t_").append(type.getName())
				.append(" where ").append(QFilter.toSql(filters, params));
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			sql.append(" order by ").append(orderBy(orderBy));
		}
		if (limit >= 0) {
			sql.append(" limit ").append(limit).append(" offset ").append(Math.max(start, 0));
		}
		DynamicObjectCollection result = new DynamicObjectCollection();
		for (Map<String, Object> row : DB.query(sql.toString(), params.toArray())) {
			DynamicObject obj = new DynamicObject(type);
			for (Map.Entry<String, Object> e : row.entrySet()) {
				obj.set(e.getKey().substring(1), e.getValue());
			}
			result.add(obj);
		}
		return result;
	}

	public long count(String entityName, QFilter[] filters) {
		List<Object> params = new ArrayList<>();
		String sql = "select count(1) as cnt from t_" + getType(entityName).getName() + " where " + QFilter.toSql(filters, params);
		return ((Number) DB.query(sql, params.toArray()).get(0).get("cnt")).longValue();
	}

	/**
	 * Inserts the object as a new row, giving it an id first when it has none.
	 */
	public void insert(DynamicObject obj) {
		if (obj.getPkValue() == null) {
			obj.set("id", genLongId(obj.getDataEntityType().getName()));
		}
		List<Object> params = new ArrayList<>();
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (String property : obj.getDataEntityType().getProperties()) {
			if (obj.getValues().containsKey(property)) {
				cols.append(cols.length() == 0 ? "" : ", ").append(QFilter.column(property));
				marks.append(marks.length() == 0 ? "?" : ", ?");
				params.add(toColumnValue(obj.get(property)));
			}
		}
		DB.execute("insert into t_" + obj.getDataEntityType().getName() + " (" + cols + ") values (" + marks + ")", params.toArray());
	}

	/**
	 * Writes the values the object holds into its row.
	 */
	public void update(DynamicObject obj) {
		List<Object> params = new ArrayList<>();
		StringBuilder sets = new StringBuilder();
		for (String property : obj.getDataEntityType().getProperties()) {
			if (!"id".equals(property) && obj.getValues().containsKey(property)) {
				sets.append(sets.length() == 0 ? "" : ", ").append(QFilter.column(property)).append(" = ?");
				params.add(toColumnValue(obj.get(property)));
			}
		}
		if (sets.length() > 0) {
			params.add(obj.getPkValue());
			DB.execute("update t_" + obj.getDataEntityType().getName() + " set " + sets + " where fid = ?", params.toArray());
		}
	}

	public int delete(String entityName, QFilter[] filters) {
		List<Object> params = new ArrayList<>();
		return DB.execute("delete from t_" + getType(entityName).getName() + " where " + QFilter.toSql(filters, params), params.toArray());
	}

	private static Object toColumnValue(Object value) {
		if (value instanceof Map || value instanceof List) {
			return SerializationUtils.toJsonString(value);
		}
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		}
		return value;
	}

	private static String columns(String fields) {
		if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
			return "*";
		}
		StringBuilder sql = new StringBuilder();
		for (String field : fields.split(",")) {
			if (!field.trim().isEmpty()) {
				sql.append(sql.length() == 0 ? "" : ", ").append(QFilter.column(field));
			}
		}
		return sql.toString();
	}

	private static String orderBy(String orderBy) {
		StringBuilder sql = new StringBuilder();
		for (String part : orderBy.split(",")) {
			String[] words = part.trim().split("\\s+", 2);
			sql.append(sql.length() == 0 ? "" : ", ").append(QFilter.column(words[0]));
			if (words.length > 1) {
				sql.append(' ').append(words[1]);
			}
		}
		return sql.toString();
	}
}
