package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores the audit point instances of audit tasks.
 */
public interface AuditPointInstanceEntityManager extends EntityManager<AuditPointInstanceEntity> {
}
