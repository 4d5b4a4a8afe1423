/*
 * Implements each operation against the one ORM entity name given at construction and uses the
 * supplier to make entity instances. Queries load all fields and wrap each row by putting the
 * loaded dynamic object into a fresh entity. Inserts and updates pass the entity's own object to
 * ORM, and deletes go by filter.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * The generic entity manager: reads and writes an entity's table through ORM by the naming rule. Its
 * entities extend AbstractEntity.
 */
public class EntityManagerImpl<T extends Entity> implements EntityManager<T> {

	protected final String entityName;
	private final Supplier<? extends T> factory;

	public EntityManagerImpl(String entityName, Supplier<? extends T> factory) {
		this.entityName = entityName;
		this.factory = factory;
	}

	public String getEntityName() {
		return entityName;
	}

	/**
	 * A new entity, its id already drawn.
	 */
	@Override
	public T create() {
		T entity = factory.get();
		// The id comes from ORM's long id generator for this entity, so it is already set before
		// insert.
		entity.setId(ORM.create().genLongId(entityName));
		return entity;
	}

	@Override
	public T findById(Long id) {
		if (id == null) {
			return null;
		}
		List<T> entities = findByQueryFilters(new QFilter[] { new QFilter("id", "=", id) });
		// A null id and an id with no matching row both give null; otherwise the first row is
		// used.
		return entities.isEmpty() ? null : entities.get(0);
	}

	@Override
	public List<T> findByQueryFilters(QFilter[] filters) {
		return findByQueryFilters(filters, null);
	}

	@Override
	public List<T> findByQueryFilters(QFilter[] filters, String orderBy) {
		List<T> entities = new ArrayList<>();
		for (DynamicObject obj : ORM.create().query(entityName, "*", filters, orderBy)) {
			entities.add(wrap(obj));
		}
		return entities;
	}

	@Override
	public void insert(T entity) {
		ORM.create().insert(entity.getDynamicObject());
	}

	@Override
	public void update(T entity) {
		ORM.create().update(entity.getDynamicObject());
	}

	@Override
	public void delete(T entity) {
		// Deletes by an id filter rather than by object, so only the id of the given entity
		// matters.
		deleteByFilters(new QFilter[] { new QFilter("id", "=", entity.getId()) });
	}

	@Override
	public void deleteByFilters(QFilter[] filters) {
		ORM.create().delete(entityName, filters);
	}

	@Override
	public long countByFilter(String field, QFilter[] filters, boolean distinct) {
		return ORM.create().count(entityName, filters);
	}

	/**
	 * The entity over a loaded object.
	 */
	public T wrap(DynamicObject obj) {
		T entity = factory.get();
		((AbstractEntity) entity).setDynamicObject(obj);
		return entity;
	}
}
