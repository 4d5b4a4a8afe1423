package kd.bos.workflow.engine.extitf;

/**
 * Each constant labels one kind of extension-interface call. Append new constants at the end,
 * because anything that relies on ordinal() or declaration order would shift if one were inserted
 * mid-list.
 */
public enum ExtItfCallerType {
	CONDITIONALRULE,//执行条件规则
	PARTICIPANT,//自动计算参与人接口调用
	CALCULATEPARTICIPANT,//计算参与人接口调用（二次过滤）
	LISTENER,//运行监听节点接口调用
	LISTENER_WITHDRAW,//运行监听节点接口调用-流程撤回
	OPERATION,//执行自定义操作
	OPERATION_WITHDRAW,//自定义操作撤回
	FUNCTION,//执行自定义表达式
	FUNCTION_WITHDRAW,//自定义表达式撤回
	FORMATFLOWRECORD,//流转记录处理
	FORMATFLOWRECORDS,//流转记录集合处理
	TRDPRINTFORMATRECORDS,//转换流程流转记录
	BILLSUBJECT,//处理流程主题接口
	HANDLEEVENT,//计算节点时效
	TIMECONTROL,//审批时效
	LISTENER_CANWITHDRAW,//审批撤回
	AFTERHANDLETASK,//审批任务通过/驳回后
	VALIDATION,//验证插件信息
	GETPUSHSTATUS, //获取消息中心通知状态集合
	GETPERMISSIONS, //处理流程提交按钮的权限
	CUSTOMAPPROVALRECORD,//获取自定义审批记录
	CUSTOMBUSINESS,
	AFTERSUSPENDPROCESS, //流程审批人中心挂起后插件接口
	AFTERACTIVEPROCESS, //流程审批人中心激活后插件接口
	CALALLOWVIEWCHATPROCESS, //计算用户是否允许单据查看流程跟踪的下一步流程
	FILTERAPPROVALRECORDBYAUTH,//过滤自定义审批记录中没有权限的
	EXPIREPLUGIN,//审批中心待办单据审批超时后删除接口
	GROUPNAMEFORAPPROVALRECORD//重置审批记录属性处理接口
}
