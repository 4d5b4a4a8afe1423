package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import java.util.List;

import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Finds the enabled delegations of an assignor, by scope. A setting that is not bound to a node has
 * the node id " ", to a process the definition id 0, to a bill type the bill id " ".
 */
public interface DelegateSettingEntityManager extends EntityManager<DelegateSettingEntity> {

	/**
	 * A query of the assignor's settings that are enabled and whose dates include today.
	 */
	EntityQueryBuilder<DelegateSettingEntity> getCommonQueryBuilder(Long assignorId);

	/**
	 * Every current setting of the assignor, of all four scopes; the scoped finders add filters to
	 * this same query, so their results are subsets of this one.
	 */
	List<DelegateSettingEntity> getEnableDelegateByAssignorId(Long assignorId);

	/**
	 * The settings for one node of one process definition.
	 */
	List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndActivityId(Long assignorId, Long procDefId,
			String activityId);

	/**
	 * The settings for a whole process definition, not bound to a node.
	 */
	List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndProcDefId(Long assignorId, Long procDefId);

	/**
	 * The settings for a bill type, not bound to a process definition.
	 */
	List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndEntraBillId(Long assignorId, String entraBillId);

	/**
	 * The settings for everything: no node, no process definition, no bill type.
	 */
	List<DelegateSettingEntity> getEnableDelegateEmptyPorcAndBillByAssignorId(Long assignorId);
}
