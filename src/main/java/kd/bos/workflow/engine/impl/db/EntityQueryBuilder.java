/*
 * Filters pile up in call order through chained addFilter calls; getFilters copies them into a new
 * array, so later additions do not change an array already returned.
 */
package kd.bos.workflow.engine.impl.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects the filters of an entity query.
 */
public class EntityQueryBuilder<T> {

	private final List<QFilter> filters = new ArrayList<>();

	public EntityQueryBuilder<T> addFilter(String property, String cp, Object value) {
		filters.add(new QFilter(property, cp, value));
		return this;
	}

	public QFilter[] getFilters() {
		return filters.toArray(new QFilter[0]);
	}
}
