/*
 * Declares the create, find, store, delete and count operations that each entity manager offers
 * for entities of type T, by id or by ORM query filters.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Creates, finds, stores and deletes the entities of one table.
 */
public interface EntityManager<T extends Entity> {

	T create();

	T findById(Long id);

	List<T> findByQueryFilters(QFilter[] filters);

	List<T> findByQueryFilters(QFilter[] filters, String orderBy);

	void insert(T entity);

	void update(T entity);

	void delete(T entity);

	void deleteByFilters(QFilter[] filters);

	long countByFilter(String field, QFilter[] filters, boolean distinct);
}
