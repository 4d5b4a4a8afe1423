package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores the participant links of tasks.
 */
public interface IdentityLinkEntityManager extends EntityManager<IdentityLinkEntity> {
}
