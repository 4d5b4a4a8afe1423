package kd.bos.workflow.engine.impl;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * The history service: reads of finished activities and instances.
 */
public class HistoryServiceImpl extends ServiceImpl implements HistoryService {

	public HistoryServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Map<String, List<Map<String, Object>>> getActInstInfo(String businessKey,
			List<String> activityIds, boolean onlyCompleted) {
		throw new UnsupportedOperationException("not written yet");
	}
}
