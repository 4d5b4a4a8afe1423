/*
 * Binds the generic manager to wf_auditpointinst and makes each entity with
 * AuditPointInstanceEntityImpl's constructor.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManagerImpl;

/**
 * The audit point instances in t_wf_auditpointinst.
 */
public class AuditPointInstanceEntityManagerImpl extends EntityManagerImpl<AuditPointInstanceEntity>
		implements AuditPointInstanceEntityManager {

	public AuditPointInstanceEntityManagerImpl() {
		super("wf_auditpointinst", AuditPointInstanceEntityImpl::new);
	}
}
