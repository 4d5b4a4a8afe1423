/*
 * Builds every lookup on one base query: the assignor's enabled settings in force today. Each
 * scope then adds equality filters, with a single space for an unbound node or bill and 0 for an
 * unbound process definition. The matching rows are loaded through findByQueryFilters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManagerImpl;

/**
 * The delegations in t_wf_delegatesetting.
 */
public class DelegateSettingEntityManagerImpl extends EntityManagerImpl<DelegateSettingEntity>
		implements DelegateSettingEntityManager {

	/**
	 * The single-space marker stored for an unbound node id or bill id.
	 */
	private static final String NONE = " ";

	public DelegateSettingEntityManagerImpl() {
		super("wf_delegatesetting", DelegateSettingEntityImpl::new);
	}

	/**
	 * Dates count by day: a setting starts on its start day and ends after its end day.
	 */
	@Override
	public EntityQueryBuilder<DelegateSettingEntity> getCommonQueryBuilder(Long assignorId) {
		// Day bounds are midnights in the server's default time zone. For a day D, a setting
		// qualifies if it starts before midnight of D+1 and ends at or after midnight of D. So a
		// setting that starts late on D, or ends at 00:00 of D, is still in force for all of D.
		LocalDate today = LocalDate.now();
		ZoneId zone = ZoneId.systemDefault();
		return new EntityQueryBuilder<DelegateSettingEntity>().addFilter("assignorid", "=", assignorId)
				.addFilter("enable", "=", "1")
				.addFilter("startdate", "<", Date.from(today.plusDays(1).atStartOfDay(zone).toInstant()))
				.addFilter("enddate", ">=", Date.from(today.atStartOfDay(zone).toInstant()));
	}

	@Override
	public List<DelegateSettingEntity> getEnableDelegateByAssignorId(Long assignorId) {
		return findByQueryFilters(getCommonQueryBuilder(assignorId).getFilters());
	}

	@Override
	public List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndActivityId(Long assignorId, Long procDefId,
			String activityId) {
		return findByQueryFilters(getCommonQueryBuilder(assignorId).addFilter("processdefinitionid", "=", procDefId)
				.addFilter("delegatenodeid", "=", activityId).getFilters());
	}

	@Override
	public List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndProcDefId(Long assignorId, Long procDefId) {
		return findByQueryFilters(getCommonQueryBuilder(assignorId).addFilter("processdefinitionid", "=", procDefId)
				.addFilter("delegatenodeid", "=", NONE).getFilters());
	}

	@Override
	public List<DelegateSettingEntity> getEnableDelegateByAssignorIdAndEntraBillId(Long assignorId, String entraBillId) {
		// Bill scope requires definition 0 but puts no filter on the node id.
		return findByQueryFilters(getCommonQueryBuilder(assignorId).addFilter("entrabillid", "=", entraBillId)
				.addFilter("processdefinitionid", "=", 0L).getFilters());
	}

	@Override
	public List<DelegateSettingEntity> getEnableDelegateEmptyPorcAndBillByAssignorId(Long assignorId) {
		// All three scope columns must hold their unbound markers.
		return findByQueryFilters(getCommonQueryBuilder(assignorId).addFilter("delegatenodeid", "=", NONE)
				.addFilter("processdefinitionid", "=", 0L).addFilter("entrabillid", "=", NONE).getFilters());
	}
}
