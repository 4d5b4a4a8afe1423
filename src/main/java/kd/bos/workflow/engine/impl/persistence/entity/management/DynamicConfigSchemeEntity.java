package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A dynamic configuration scheme of a process definition; callers read its stored values.
 */
public interface DynamicConfigSchemeEntity extends Entity {
}
