/*
 * Finds target bills by asking a business plugin instead of BOTP. `createBillContext` marks the
 * context with `TYPE` and stores the relation model only when the incoming flow's relation type is
 * `"findByPlugin"`. `convert` reads that stored relation, resolves the source keys, the target
 * entity and the plugin name, and calls the plugin's `getTargetBills` through the workflow service
 * of the source entity's app. It throws when no target bill comes back.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 使用自定义插件返回目标单号
 * 
 */
public class PluginBillCalculator implements IBillCalculator {
	public static final String TYPE = "pluginBillCalculate";

	@Override
	public BillCalculatorCtx createBillContext(final ExecutionEntity execution,
			final SequenceFlow incomingFlow, 
			Map<String, Object> extraVars) {
		BillCalculatorCtx ctx = new BillCalculatorCtx();
		// A null flow or a missing relation yields an empty context with no type and no flow
		// elements.
		if (incomingFlow != null
				&& incomingFlow.getBillRelationshipModel() != null) {
			BillRelationshipModel relationModel = incomingFlow
					.getBillRelationshipModel();
			if (relationModel != null
					&& "findByPlugin".equals(relationModel
							.getRelationType())) {
				// For any other relation type, the context still gets the flow elements but no
				// type and no `relation` variable.
				ctx.setType(TYPE);

				Map<String, Object> extVars = new HashMap<String, Object>();
				extVars.put("relation", relationModel);
				ctx.setExtraVariable(extVars);
			}
			ctx.setTargetFlowElement(incomingFlow.getTargetFlowElement());
			ctx.setSrcFlowElement(incomingFlow.getSourceFlowElement());
			return ctx;
		}
		return ctx;
	}

	@Override
	public BillCalculatorResult convert(final ExecutionEntity execution,
			final BillCalculatorCtx context) {
		BillCalculatorResult result = BillCalculatorResult.createInstance(
				context, execution);
		// This relies on `createBillContext` having stored `relation`. Without it, the
		// `getTargetBillRage` call below throws.
		BillRelationshipModel relation = (BillRelationshipModel) context
				.getExtraVariable().get("relation");
		String srcEntityNumber = execution.getEntityNumber();
		List<String> srcPks = new ArrayList<String>();
		// When the context carries no source keys, the execution's own business key stands in as
		// the single source.
		if (context.getSrcPkIds() == null || context.getSrcPkIds().isEmpty()) {
			srcPks.add(execution.getBusinessKey());
		} else {
			srcPks.addAll(context.getSrcPkIds());
		}
		String plugin = null;
		String targetEntityNumber = relation.getTargetBillRage();
		// The relation's target range takes precedence. When it is empty, the entity comes from
		// the target node, either directly or, for an `AutoTask`, by resolving its entity id
		// through `MetadataDao`.
		if (WfUtils.isEmpty(targetEntityNumber) && context.getTargetFlowElement() != null) {
			FlowElement targetFlowElement = context.getTargetFlowElement();
			if (targetFlowElement instanceof IEntitySupport) {
				targetEntityNumber = ((IEntitySupport) targetFlowElement).getEntityNumber();
			} else if (targetFlowElement instanceof AutoTask) {
				targetEntityNumber = MetadataDao.getNumberById(((AutoTask) targetFlowElement).getEntityId());
			}
		}
		plugin = relation.getPlugin();
		// 从插件配置中取插件值
		if (WfUtils.isNotEmpty(plugin)) {
			// The stored plugin setting is JSON, and only its `value` field is used as the plugin
			// name passed on.
			JSONObject data = (JSONObject) JSONObject.parse(plugin);
			plugin = data.getString("value");
		}

		// The call is dispatched to the app that owns the source entity.
		String appId = EntityMetadataCache.getDataEntityType(srcEntityNumber).getAppId();
		// 调用目标插件
		Object targetBills = DispatchServiceHelper.invokeBOSServiceByAppId(appId,
				IWorkflowService.class.getSimpleName(), "invokeBizPlugin", new Object[] { plugin,
						"getTargetBills", new Object[] { srcEntityNumber, srcPks, targetEntityNumber } });

		// Only a non-empty `Set` is accepted. Any other return is ignored, which then leads to the
		// exception below. Each element is cast to `Long`, so a set of another type fails inside
		// the loop.
		if (targetBills instanceof Set && !((Set) targetBills).isEmpty()) {
			for (Long pk : (Set<Long>) targetBills) {
				result.addTargetBill(targetEntityNumber, pk);
			}
		}
		// An empty result is treated as an error, so a successful return always carries at least
		// one target bill.
		if (result.getTargetBills().isEmpty()) {
			throw new KDException(WFErrorCode.engineError(), 
					ResManager
							.loadKDString("单据计算失败，竟然没有目标单。原因%s",
									"BotpBillCalculator_6",
									"bos-wf-engine"));
		}
		
		return result;
	}
}
