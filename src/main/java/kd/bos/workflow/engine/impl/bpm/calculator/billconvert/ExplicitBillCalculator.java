/*
 * Base for bill calculators that work out which target bills follow from the source bills of a
 * workflow execution. `convert` first looks up existing targets in the BOTP relation table. It
 * then decides whether the node can close without generating new bills. Only when it can't does it
 * call `convertRestBills`, which does nothing in this class and so only converts where a subclass
 * overrides it. `doBotpConversion` pushes source bills through BOTP and then saves, and optionally
 * submits and audits, the generated bills through `doOperation`. `doOperation` throws on any
 * partial failure.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;

public abstract class ExplicitBillCalculator implements IBillCalculator {	
	protected Log logger = LogFactory.getLog(this.getClass().getName());
	
	/**
	 * 先尝试从botp关系表中找目标单据
	 * 
	 * @param sourceBills
	 * @param execution
	 * @param context
	 * @param result
	 */
	protected void tryFindTargetBillBySource(Long[] sourceBills,ExecutionEntity execution,
			BillCalculatorCtx context, BillCalculatorResult result) {
		// 从botp关系表中获取目标单据
		Map<String, HashSet<Long>> tgtBillMap = BFTrackerServiceHelper
				.findTargetBills(execution.getEntityNumber(), sourceBills);
		// Only primary keys found under the entity number configured as the target are added.
		// Bills of other entity types linked to the same sources are ignored.
		if (!tgtBillMap.isEmpty()) {
			String targetEntityNumber = context.getTagEntityNumber();
			for (Map.Entry<String, HashSet<Long>> entry : tgtBillMap.entrySet()) {
				String foundEntityNumber = entry.getKey();
				for (Long pk : entry.getValue()) {
					if (foundEntityNumber.equals(targetEntityNumber)) {
						result.addTargetBill(foundEntityNumber, pk);
					}
				}
			}
		}
	}
	
	/**
	 * 入口
	 */
	@Override
	public BillCalculatorResult convert(final ExecutionEntity execution,
			final BillCalculatorCtx context) {
		BillCalculatorResult result = BillCalculatorResult.createInstance(
				context, execution);
		
		//分支跺单时，设置剩余未处理单据生成的目标单
		Object generateTarget = context.getExtraVariable()
				.get("enableGenerateTarget");
		// A missing flag counts as `false`. A non-Boolean value would fail the cast.
		boolean enableGenerateTarget =  (generateTarget==null?false:(Boolean)generateTarget);
		// With the flag set, the relation lookup and the close check are both skipped, and the
		// remaining bills are converted directly.
		if(enableGenerateTarget){
			this.convertRestBills(result, execution, context);
			return result;
		}
		// botp关系表中已有目标单时，不再转换 (the relation table holds long pks only)
		if (EntityMetadataCache.getDataEntityType(context.getSrcEntityNumber()).getPrimaryKey() instanceof LongProp) {
			Long[] billIds = new Long[context.getSrcPkIds().size()];
			int i = 0;
			for (String sp : context.getSrcPkIds()) {
				billIds[i++] = Long.valueOf(sp);
			}
			this.tryFindTargetBillBySource(billIds, execution,
					context,result);
		}
		// 隐式转换能够关闭节点的情况下不再生成目标单
		BillRelationshipModel convInfo = (BillRelationshipModel)context.getExtraVariable()
			.get("conversionInfo");
		//获取单据关闭配置
		BillCloseConfig billCloseConfig = (BillCloseConfig)context.getExtraVariable()
				.get("billCloseConfig");
		logger.info(result.toString());
		// The close check only matters when targets already exist. With no targets found, the flow
		// always falls through to conversion.
		if (result.getTargetBills() != null && !result.getTargetBills().isEmpty()) {
			boolean canClose = canCloseTask(execution, convInfo, billCloseConfig);
			// With more than one source bill, each child execution whose business key is one of
			// the source keys and whose parent is a bill execution must also pass. For example,
			// with sources `{"1","2"}`, if the child for `"2"` fails, the loop stops and
			// conversion proceeds.
			if (canClose && context.getSrcPkIds().size() > 1) {
				// 多张上游单据，需要判断所有单据的执行流，防止其中某个不符合
				List<ExecutionEntity> children = Context
						.getCommandContext().getExecutionEntityManager().findChildExecutionsByProcessInstanceId(execution.getProcessInstanceId());
				if (children != null) {
					for (ExecutionEntity e : children) {
						if (context.getSrcPkIds().contains(e.getBusinessKey())
								&& e.getParent() != null
								&& e.getParent().isBillExecution()) {
							canClose = canCloseTask(e, convInfo, billCloseConfig);
							if(!canClose){
								break;
							}
						}
					}
				}
			}
			// Returning here leaves the result holding only the targets found in the relation
			// table.
			if (canClose) {// 能关闭任务，不进行botp转换了
				logger.debug("隐式转换能够直接离开");
				return result;
			}
		}
		// 转换botp单据
		this.convertRestBills(result, execution, context);
		return result;
	}

	private boolean canCloseTask(final ExecutionEntity execution,
			BillRelationshipModel convInfo, BillCloseConfig billCloseConfig) {
		//如果存在单据关闭规则，以其为准，否则按原来的处理方式
		if (billCloseConfig != null) {
			// A close configuration that has no condition falls back to the `BizFlowUtil` check
			// below.
			ConditionalRuleEntity closeCondition = billCloseConfig.getBillCloseCondition();
			if (closeCondition != null) {
				// The label passed to the condition evaluation includes the current activity id,
				// so each node's evaluation is named separately.
				return ConditionUtil.hasTrueCondition(closeCondition, execution, 
						String.format("bizFlow-billCloseCondition-%s", execution.getActivityId()));
			}
		}
		return BizFlowUtil.canCloseTask(execution, convInfo);
	}
	
	/**
	 *执行botp转换
	 */
	public void convertRestBills(BillCalculatorResult result,
			final ExecutionEntity execution, final BillCalculatorCtx context) {
	}
	 
	/**
	 * 直接botp转换
	 * 
	 * @param context
	 *            计算上下文
	 * @param result
	 *            结果集
	 * @param aggregationPkCols
	 *            原单主键
	 * @param execution
	 *            执行流
	 */
	protected void doBotpConversion(final BillCalculatorCtx context,
			final BillCalculatorResult result,
			Collection<String> aggregationPkCols, final ExecutionEntity execution) {
		final String srcEntityNumber = context.getSrcEntityNumber();
		final String targetEntityNumber = context.getTagEntityNumber();
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(srcEntityNumber);
		pushArgs.setTargetEntityNumber(targetEntityNumber);
		pushArgs.setHasRight(true);
		List<ListSelectedRow> rows = new ArrayList<ListSelectedRow>(aggregationPkCols.size());
		ListSelectedRow row;
		// For long keys each string is parsed with `Long.valueOf`, so a non-numeric key throws
		// before the push.
		boolean isLongPk = EntityMetadataCache.getDataEntityType(srcEntityNumber)
				.getPrimaryKey() instanceof LongProp;
		for (String pk : aggregationPkCols) {
			if (isLongPk)
				row = new ListSelectedRow(Long.valueOf(pk), true);
			else
				row = new ListSelectedRow(pk, true);
			rows.add(row);
			//清除发起转换数据的缓存，防止读取到旧数据
			String cacheKey = String.format("findbizobj_%s.%s", srcEntityNumber, row);
			Context.getCommandContext().getCachedDynamicObj().remove(cacheKey);
		}
		pushArgs.setSelectedRows(rows);
		BillRelationshipModel convInfo = (BillRelationshipModel)context.getExtraVariable()
				.get("conversionInfo");
		// `conversionInfo` must be present, or this line throws. `"automatch"` adds no rule id and
		// leaves rule choice to the push. Any other value is used as the BOTP rule id.
		if(!"automatch".equals(convInfo.getConversionMethod())){
			pushArgs.getRuleIds().add(convInfo.getConversionMethod());
		}
		result.logInfo(String.format("开始执行botp单据转化，原单[%1$s]Pks[%2$s]，目标单[%3$s]",
				srcEntityNumber,
				WfUtils.listToString(aggregationPkCols, ","), targetEntityNumber));
		ConvertOperationResult convResult = ConvertServiceHelper.push(pushArgs);
		MainEntityType targetMainType = EntityMetadataCache
				.getDataEntityType(convResult.getTargetEntityNumber());
		
		//直接加载全字段数据
		List<DynamicObject> targetBillObjList = convResult.loadTargetDataObjects(
				new IRefrencedataProvider(){
					@Override
					public void fillReferenceData(Object[] objs,
							IDataEntityType dType) {
						BusinessDataReader.loadRefence(objs, dType);
					}
					
				}, targetMainType, true);
		result.logInfo(String.format("botp单据转化完成，生成目标单[%s]个，准备执行提交。",targetBillObjList.size()));
		// 执行提交动作
		if (!targetBillObjList.isEmpty()) {
			DynamicObject[] targetBillObjs = targetBillObjList
					.toArray(new DynamicObject[targetBillObjList.size()]);
			// The entity number for every later operation comes from the first generated bill's
			// type.
			String entityNumber = targetBillObjs[0].getDataEntityType()
					.getName();
			Operations targetOperations = EntityMetadataCache
					.getDataEntityOperations(convResult.getTargetEntityNumber());
			String opKey = context.getAfterOperation();
			// Saving always comes first and works on the bill objects. Submit and audit then work
			// on primary keys.
			OperationResult opRet = doOperation(entityNumber, targetBillObjs,
					targetOperations.getSave(), null);
			// The comparison ignores case, and each step uses only the keys the previous step
			// reported as successful. For example, an opKey of `"Audit"` runs save, submit and
			// audit. Any opKey other than submit or audit only saves.
			boolean isSubmit = "submit".equalsIgnoreCase(opKey)
					|| "audit".equalsIgnoreCase(opKey);
			if (isSubmit) {
				if (opRet != null
						&& WfUtils.isNotEmptyForCollection(opRet.getSuccessPkIds())) {
					opRet = doOperation(entityNumber, null,
							targetOperations.getSubmit(), opRet.getSuccessPkIds().toArray());
					// 继续执行其他动作
					boolean isAudit = "audit".equalsIgnoreCase(opKey);
					if (isAudit) {
						if (opRet != null && WfUtils.isNotEmptyForCollection(opRet.getSuccessPkIds())) {
							opRet = doOperation(entityNumber, null,
									targetOperations.getAudit(), opRet.getSuccessPkIds().toArray());
						}
					}
				}
			}
			result.logInfo(String.format("执行操作[%s]完毕。",opKey));
			// `doOperation` throws on any failed bill, so every bill recorded here passed each
			// step that ran. Each one is tagged with the configured opKey.
			for (DynamicObject d : targetBillObjList) {
				result.addTargetBill(entityNumber, d.getPkValue());
				result.addTargetBillOperation(d.getPkValue(), opKey);
			}
			result.setScuess(true);
			result.setConversionType("autoBotpConversion");

		} else {
			
			KDBizException e = new KDBizException(WFErrorCode.billCalculateError(),
					String.format(ResManager.loadKDString(
							"单据BOTP转化失败，原因：%s",
							"BotpBillCalculator_4",
							"bos-wf-engine")
							, convResult.getMessage()));
			logger.warn(result.getLogInfo());
			// `result.getLogInfo()` is logged before throwing, so the conversion trace survives
			// the failure.
			throw ExceptionUtil.createBotpCalcExeption(e, execution, context); 
		}
	}
	
	/**
	 * 执行单据操作
	 * 
	 * @param entityNumber
	 * @param targetBillObjs
	 * @param opKey
	 * @param ids
	 * @return 操作结果
	 */
	private OperationResult doOperation(String entityNumber, DynamicObject[] targetBillObjs,
			String opKey, Object[] ids) {
		// These options go to every operation. They mark the call as coming from the workflow,
		// turn on the permission check and set the named flags for mutex, interaction and
		// warnings.
		OperateOption options = OperateOption.create();
		options.setVariableValue("WF", "TRUE");
		options.setVariableValue("ishasright", String.valueOf(true)); // 启用权限校验
		options.setVariableValue("mutex_ignoremodify", "true");
		options.setVariableValue("ignoreinteraction", String.valueOf(true));
		options.setVariableValue("ignorewarn", String.valueOf(true));
		
		OperationResult ret = null;
		int length = 0;
		// Exactly one of `targetBillObjs` or `ids` should be non-null. With both null,
		// `ids.length` throws.
		if (targetBillObjs != null) {
			ret = OperationServiceHelper.executeOperate(opKey, entityNumber, targetBillObjs,
					options);
			length = targetBillObjs.length;
		} else {
			ret = OperationServiceHelper.executeOperate(opKey, entityNumber, ids, options);
			length = ids.length;
		}
			
		// A partial success counts as failure. For example, with 3 bills and only 2 successful
		// keys, all error and validation messages are joined, one `title:message` per line, and
		// thrown. A null result is returned as null, and the callers then skip the later steps.
		if (ret != null
				&& (!ret.isSuccess() || length != ret.getSuccessPkIds().size())) {
			StringBuilder errorMessages = new StringBuilder();
			List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
			if (errs != null && !errs.isEmpty()) {
				for (IOperateInfo info : errs) {
					errorMessages.append("\n").append(info.getTitle()).append(":")
							.append(info.getMessage());
				}
			}
			
			WFBizOperationException bizErr = new WFBizOperationException(null, WFErrorCode.businessBizOperationError(),
					errorMessages.toString());
			bizErr.setOperationResult(ret);
			throw bizErr;
		}
		return ret;
	}
}
