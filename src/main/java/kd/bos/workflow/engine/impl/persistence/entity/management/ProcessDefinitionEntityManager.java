package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Finds the process definitions.
 */
public interface ProcessDefinitionEntityManager extends EntityManager<ProcessDefinitionEntity> {
}
