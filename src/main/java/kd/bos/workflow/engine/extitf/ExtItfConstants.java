/*
 * Holds the shared string keys, JSON format templates and callback method names used for the
 * workflow's reserved extension interfaces. The templates are plain `String.format` patterns built
 * from the key constants, so renaming a key constant changes the JSON those templates produce. The
 * method-name constants are plain strings, and each one must match the name of the method that
 * will be invoked on a plugin.
 */
package kd.bos.workflow.engine.extitf;

/**
 * 预留接口常量
 */
public final class ExtItfConstants {
	
	/**
	 * The private constructor keeps this constants holder from being instantiated.
	 */
	private ExtItfConstants(){
		
	}
	
	public static final String ABBREVIATION = "extitf";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String VALUE = "value";
	public static final String NUMBER = "number";
	public static final String PARAMS = "params";
	public static final String CLAZZ = "class";
	public static final String MICROSERVICE = "microservice";
	public static final String OPERATION_FORWARD = "forward";
	public static final String OPERATION_FORWARD_NAME = "forward_name";
	public static final String OPERATION_WITHDRAW = "withdraw";
	public static final String OPERATION_WITHDRAW_NAME = "withdraw_name";
	/**
	 * The `value` placeholder is not quoted, so the caller must pass a ready JSON value. For
	 * example, formatting with `"class"` and `"\"a.B\""` yields `{"type":"class", "value":"a.B"}`.
	 */
	public static final String TEMPLATE_COMMON = "{\"" + TYPE + "\":\"%s\", \"" + VALUE + "\":%s}";
	/**
	 * `microservice` is likewise unquoted, so it needs a JSON literal such as `true` or a quoted
	 * string.
	 */
	public static final String TEMPLATE_PLUGIN_MICROSERVICE = "{\"" + TYPE + "\":\"%s\", \"" + MICROSERVICE + "\":%s, \"" + VALUE + "\":%s}";
	public static final String TEMPLATE_PLUGIN_MICROSERVICE_PARAMS = "{\"" + TYPE + "\":\"%s\", \"" + MICROSERVICE + "\":%s, \"" + VALUE + "\":%s, \"" + PARAMS + "\":%s}";
	public static final String TEMPLATE_PLUGIN_PARAMS = "{\"" + TYPE + "\":\"%s\", \"" + VALUE + "\":%s, \"" + PARAMS + "\":%s}";
	/**
	 * This shared fragment closes a key, opens a quoted `%s` value and adds the comma that
	 * separates it from the next key.
	 */
	private static final String OPERATION_SUFFIX = "\":\"%s\", ";
	/**
	 * Formats to `{"forward":"%s", "forward_name":"%s", "withdraw":"%s", "withdraw_name":"%s"}`,
	 * which takes four string arguments in that order, each one quoted.
	 */
	public static final String TEMPLATE_OPERATION_VALUE = "{\"" + OPERATION_FORWARD + OPERATION_SUFFIX +
            "\"" + OPERATION_FORWARD_NAME + OPERATION_SUFFIX + "\"" + OPERATION_WITHDRAW + OPERATION_SUFFIX +
            "\"" + OPERATION_WITHDRAW_NAME + "\":\"%s\"}";
	

	//解析参与人方法调用
	public static final String METHOD_PARTICIPANT_PARSER = "calcUserIds";
	//计算参与人方法调用
	public static final String METHOD_CALCULATE_PARTICIPANT = "filterParticipant";
	//解析条件规则
	public static final String METHOD_CONDITION_PARSER = "hasTrueCondition";
	//运行监听节点
	public static final String METHOD_LISTENER = "notify";
	//运行监听节点-流程撤回
	public static final String METHOD_LISTENER_WITHDRAW = "notifyByWithdraw";
	//格式化流程记录
	public static final String METHOD_FORMAT_FLOWRECORD = "formatFlowRecord";
	//格式化流程记录集合
	public static final String METHOD_FORMAT_FLOWRECORDS = "formatFlowRecords";
	//格式化打印流程记录集合
	public static final String METHOD_FORMAT_TRD_PRINTRECORDS = "formatTrdPrintRecords";
	//处理流程主题
	public static final String METHOD_SUBJECT_PARSE = "parseBillSubject";
	//时间处理
	public static final String METHOD_TIME_CONTROL = "getExpireTime";
	//审批撤回
	public static final String METHOD_LISTENER_CANWITHDRAW = "canWithdraw";
	//审批任务通过/驳回后
	public static final String METHOD_LISTENER_AFTERTASK = "afterHandleTask";
	//自定义业务
	public static final String METHOD_LISTENER_CUSTOMBUSINESS = "getJointAuditResult";
	//获取自定义审批记录
	public static final String METHOD_CUSTOMAPPROVALRECORD = "getCustomApprovalRecordGroup";
	//消息中心-获取通知状态
	public static final String METHOD_GETPUSHSTATUS = "getPushStatusInfo";
	//处理流程提交按钮的权限
	public static final String METHOD_GETPERMISSIONS = "getBillPermissions";
	//流程挂起后插件
	public static final String METHOD_AFTERSUSPENDPROCESS = "afterSuspendProcess";
	//流程激活后插件
	public static final String METHOD_AFTERACTIVEPROCESS = "afterActiveProcess";
	//插件类型
	public static final String PLUGIN = "class";
	/**
	 * `PLUGIN` above holds the same string `"class"` as `CLAZZ`, so a type of `"class"` matches
	 * either constant.
	 */
	public static final String SCRIPT = "script";//脚本(mvel)
	public static final String OPERATION = "operation";
	public static final String FUNCTION = "function";//公式
	
	//验证插件
	public static final String METHOD_VALIDATE = "validate";
	//计算用户是否允许查看下一步流程
	public static final String METHOD_CALALLOWVIEWCHATPROCESS = "hasViewFlowChartPermProcessInstance";
	//过滤自定义审批记录中没有权限的
	public static final String METHOD_FILTERAPPROVALRECORDBYAUTH = "filterApprovalRecordByAuth";
	
	public static final String METHOD_EXPIREPLUGIN = "expirePluin";
	
	//存储在数据库中的参数值
	public static final String EXTITF_PARAMETER_VALUE = "extItf_parameter_value";
	
	public static final String ENTRANCEFLAG = "entranceFlag";
	
	//参数值
	public static final String PLUGINPARAMS = "pluginParams";
	
	public static final String HIDEPARAMETERCONFIG = "hideParameterConfig";
	
	//参数类型
	public static final String PARAMSTYPE_STRING = "String";
	/**
	 * These type names are compared as strings, so the exact case matters.
	 */
	public static final String PARAMSTYPE_LONG = "Long";
	public static final String PARAMSTYPE_BIGDECIMAL = "BigDecimal";
	public static final String PARAMSTYPE_BOOLEAN = "Boolean";
	
	public static final String METHOD_GROUPNAMEFORAPPROVALRECORD = "resetYZJGroupProperty";
	
}
