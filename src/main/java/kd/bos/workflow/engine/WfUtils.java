package kd.bos.workflow.engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.identity.UserEntityImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Small helpers of the engine: empty checks, texts, and reading bills and users.
 */
public class WfUtils {

	private WfUtils() {
	}

	/**
	 * The bill with all its fields, or null.
	 */
	public static DynamicObject findBusinessObject(String businessKey, String entityNumber) {
		return findBusinessObject(businessKey, entityNumber, null);
	}

	/**
	 * The bill (or basedata) of that id, with the given fields (all when empty), or null. A bill read
	 * with all its fields is kept in the open command context under "findbizobj_entity.pk" and served
	 * from there until the command ends or a caller removes it.
	 */
	public static DynamicObject findBusinessObject(String businessKey, String entityNumber, String fields) {
		// Blank key or entity: null, with no query and no caching.
		if (isEmpty(businessKey) || isEmpty(entityNumber)) {
			return null;
		}
		CommandContext commandContext = Context.getCommandContext();
		// For example, entity "ent" and key "42" give "findbizobj_ent.42". The key is used
		// untrimmed, so " 42" and "42" are cached apart.
		String cacheKey = String.format("findbizobj_%s.%s", entityNumber, businessKey);
		// A cache hit is returned whatever fields were asked for.
		if (commandContext != null && commandContext.getCachedDynamicObj().get(cacheKey) != null) {
			return (DynamicObject) commandContext.getCachedDynamicObj().get(cacheKey);
		}
		// A numeric key is queried as a Long: " 42 " gives 42L, while "A42" stays text. A number
		// beyond the range of long matches the pattern, but Long.valueOf throws
		// NumberFormatException.
		Object pk = businessKey.trim().matches("-?\\d+") ? Long.valueOf(businessKey.trim()) : businessKey;
		QFilter[] filters = { new QFilter("id", "=", pk) };
		List<DynamicObject> objs = ORM.create().query(entityNumber, fields, filters);
		DynamicObject obj = objs.isEmpty() ? null : objs.get(0);
		// Only all-field reads are cached, so a later all-field caller never gets a partial bill.
		// A key that finds nothing is queried again on every call.
		if (obj != null && commandContext != null && isEmpty(fields)) {
			commandContext.getCachedDynamicObj().put(cacheKey, obj);
		}
		return obj;
	}

	/**
	 * The user of that id (entity bos_user), or null.
	 */
	public static User findUserById(long userId) {
		QFilter[] filters = { new QFilter("id", "=", userId) };
		List<DynamicObject> objs = ORM.create().query("bos_user", null, filters);
		if (objs.isEmpty()) {
			return null;
		}
		UserEntityImpl user = new UserEntityImpl();
		user.setDynamicObject(objs.get(0));
		return user;
	}

	/**
	 * The user's name in every language it has, or null when there is no such user.
	 */
	public static ILocaleString findUserName(Long userId) {
		// Null is checked here because findUserById takes a primitive long, and unboxing null
		// would throw.
		User user = userId == null ? null : findUserById(userId);
		return user == null ? null : user.getName();
	}

	/**
	 * What tasks show of a bill type: "billType" ("bill" or "basedata") and "entityName" (a
	 * LocaleString). Empty when the entity type is unknown. The names come from the metadata table
	 * that EntityMetadataCache reads, as the cache does not expose them.
	 */
	public static Map<String, Object> getEntityProperties(String entityNumber, String businessKey) {
		Map<String, Object> properties = new HashMap<>();
		// Only the first matching row is used. An unknown entity leaves the map empty.
		List<Map<String, Object>> rows = DB.query("select ftype, fname from t_bos_entitymeta where fnumber = ?",
				new Object[] { entityNumber });
		if (!rows.isEmpty()) {
			Object type = rows.get(0).get("ftype");
			Object name = rows.get(0).get("fname");
			// A null type is taken as "bill".
			properties.put("billType", type == null ? "bill" : type.toString());
			if (name != null) {
				properties.put("entityName", toLocaleString(name));
			}
		}
		return properties;
	}

	/**
	 * A stored multi-language text (JSON, or a plain text for every language) as a LocaleString.
	 */
	public static LocaleString toLocaleString(Object value) {
		if (value == null || value instanceof LocaleString) {
			// Null stays null, and a LocaleString is returned as it is.
			return (LocaleString) value;
		}
		String text = value.toString();
		// Any text starting with "{" is read as JSON; leading blanks are not skipped. Any other
		// text goes into the LocaleString(String) constructor.
		return text.startsWith("{") ? SerializationUtils.fromJsonString(text, LocaleString.class) : new LocaleString(text);
	}

	public static String getExceptionStacktrace(Throwable e) {
		if (e == null) {
			// Null gives "", so callers can log the result without a check.
			return "";
		}
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * The text in every supported language.
	 */
	public static ILocaleString getMultiLangValue(String value) {
		LocaleString text = new LocaleString();
		for (Lang lang : getSupportLangs()) {
			// The same value is put in every language, null included.
			text.put(lang.name(), value);
		}
		return text;
	}

	public static List<Lang> getSupportLangs() {
		// Every Lang constant. The list is fixed-size, so add and remove throw.
		return Arrays.asList(Lang.values());
	}

	/**
	 * Null, or no language holds a non-blank text.
	 */
	public static boolean isEmpty(ILocaleString value) {
		// A LocaleString with no entries counts as empty, as allMatch on an empty stream is true.
		return value == null || value.values().stream().allMatch(WfUtils::isEmpty);
	}

	/**
	 * Null or 0, which stands for "none" in id fields.
	 */
	public static boolean isEmpty(Long value) {
		return value == null || value == 0L;
	}

	/**
	 * Null or blank.
	 */
	public static boolean isEmpty(String value) {
		// Whitespace-only text counts as empty.
		return value == null || value.trim().isEmpty();
	}

	public static boolean isEmptyForCollection(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmptyForMap(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/**
	 * Null, or blank as text.
	 */
	public static boolean isEmptyString(Object value) {
		// Judged by toString, so any object whose text is blank counts as empty.
		return value == null || isEmpty(value.toString());
	}

	public static boolean isNotEmpty(ILocaleString value) {
		return !isEmpty(value);
	}

	public static boolean isNotEmpty(Long value) {
		return !isEmpty(value);
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	public static boolean isNotEmptyForArrays(Object[] array) {
		return array != null && array.length > 0;
	}

	public static boolean isNotEmptyForCollection(Collection<?> collection) {
		return !isEmptyForCollection(collection);
	}

	public static boolean isNotEmptyForMap(Map<?, ?> map) {
		return !isEmptyForMap(map);
	}

	public static boolean isNotEmptyString(Object value) {
		return !isEmptyString(value);
	}

	public static boolean isNullObject(Object value) {
		return value == null;
	}

	/**
	 * The elements joined by the separator; "" for none.
	 */
	public static String listToString(Collection<?> collection, String separator) {
		if (collection == null) {
			return "";
		}
		// Null elements become "null": [1, null] with "," gives "1,null". An empty collection
		// gives "".
		return collection.stream().map(String::valueOf).collect(Collectors.joining(separator));
	}

	/**
	 * The map as text, for logs.
	 */
	public static String mapToStr(Map<?, ?> map) {
		// A null map gives "null".
		return String.valueOf(map);
	}

	/**
	 * The id as callers pass it on to the engine. Ids here are plain database ids, never encoded
	 * (for example by a tenant or archive prefix), so there is nothing to undo.
	 */
	public static Long normalizeId(Long id) {
		return id;
	}

	public static Date now() {
		return new Date();
	}

	/**
	 * Removes the key from the map and returns its value; null when the map is null.
	 */
	public static Object pop(Map<String, Object> map, String key) {
		// Mutates the caller's map: the key is gone afterwards.
		return map == null ? null : map.remove(key);
	}

	/**
	 * The first end characters of the text, the suffix (if any) added when the text was cut. A text
	 * no longer than end is returned as it is.
	 */
	public static String substring(String str, int end, String suffix) {
		// ("abcdef", 3, "...") gives "abc...", so the result can be up to end plus the suffix
		// length long. ("abc", 3, "...") is returned unchanged. A negative end throws
		// StringIndexOutOfBoundsException.
		if (str == null || str.length() <= end) {
			return str;
		}
		return suffix == null ? str.substring(0, end) : str.substring(0, end) + suffix;
	}
}
