package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.task.TaskQuery;
import kd.bos.workflow.exception.WFException;

/**
 * Runs its filters on the task entity manager.
 */
public class TaskQueryImpl implements TaskQuery {

	private final List<QFilter> filters = new ArrayList<>();

	@Override
	public TaskQuery addFilter(String property, Object value) {
		// Only equality is supported, and each call adds one more filter.
		filters.add(new QFilter(property, "=", value));
		return this;
	}

	/**
	 * The matching task entity, null when none matches; more than one match is an error.
	 */
	@Override
	public Object singleResult() {
		// The configuration comes from the current context, not from a constructor.
		List<?> tasks = Context.getProcessEngineConfiguration().getTaskEntityManager()
				.findByQueryFilters(filters.toArray(new QFilter[0]));
		if (tasks.isEmpty()) {
			return null;
		}
		// More than one match throws rather than choosing one, so the filters must identify a
		// single task.
		if (tasks.size() > 1) {
			throw new WFException(String.format(ResManager.loadKDString("查询到%s个任务，预期最多1个。",
					"TaskQueryImpl_1", "bos-wf-engine"), tasks.size()));
		}
		return tasks.get(0);
	}
}
