/*
 * Stand-in for the platform's query filter: one condition on a property, turned into a WHERE clause
 * with "?" parameters by the naming rule (property "subject" is column "fsubject").
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nested = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase(Locale.ROOT);
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		nested.add(new Object[] { "and", filter });
		return this;
	}

	public QFilter or(QFilter filter) {
		nested.add(new Object[] { "or", filter });
		return this;
	}

	/**
	 * This condition as SQL, its values appended to params.
	 */
	public String toSql(List<Object> params) {
		StringBuilder sql = new StringBuilder("(").append(condition(params));
		for (Object[] n : nested) {
			sql.append(' ').append(n[0]).append(' ').append(((QFilter) n[1]).toSql(params));
		}
		return sql.append(')').toString();
	}

	/**
	 * The filters joined with "and", or "1 = 1" when there are none.
	 */
	public static String toSql(QFilter[] filters, List<Object> params) {
		StringBuilder sql = new StringBuilder("1 = 1");
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null) {
					sql.append(" and ").append(filter.toSql(params));
				}
			}
		}
		return sql.toString();
	}

	/**
	 * The column of a property by the naming rule.
	 */
	public static String column(String property) {
		return "f" + property.trim().toLowerCase(Locale.ROOT);
	}

	private String condition(List<Object> params) {
		String column = column(property);
		if (value == null && ("=".equals(cp) || "is null".equals(cp))) {
			return column + " is null";
		}
		if (value == null && ("!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp))) {
			return column + " is not null";
		}
		if ("in".equals(cp) || "not in".equals(cp)) {
			List<Object> values = new ArrayList<>();
			if (value instanceof Collection) {
				values.addAll((Collection<?>) value);
			} else if (value != null && value.getClass().isArray()) {
				for (int i = 0; i < Array.getLength(value); i++) {
					values.add(Array.get(value, i));
				}
			} else if (value != null) {
				values.add(value);
			}
			if (values.isEmpty()) {
				return "in".equals(cp) ? "1 = 0" : "1 = 1";
			}
			StringBuilder sql = new StringBuilder(column).append(' ').append(cp).append(" (");
			for (int i = 0; i < values.size(); i++) {
				sql.append(i == 0 ? "?" : ", ?");
				params.add(values.get(i));
			}
			return sql.append(')').toString();
		}
		params.add(value);
		return column + ' ' + cp + " ?";
	}
}
