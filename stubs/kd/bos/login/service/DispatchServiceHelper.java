/*
 * Stand-in for the platform's service dispatcher: every app is served in this JVM, so a service is
 * found by name through the workflow ServiceFactory and its method is called by reflection.
 */
package kd.bos.login.service;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.MethodUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.workflow.service.impl.ServiceFactory;

public class DispatchServiceHelper {

	private static final ErrorCode INVOKE_ERROR = new ErrorCode("invokeServiceError", "%s");

	/**
	 * Calls the method of the named service with the params. An unchecked exception of the method is
	 * rethrown as it is; any other failure is wrapped in a KDException.
	 */
	public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
		Object service = ServiceFactory.getService(serviceName);
		if (service == null) {
			throw new KDException(INVOKE_ERROR, String.format(ResManager.loadKDString("服务“%s”不存在。",
					"DispatchServiceHelper_1", "bos-wf-engine"), serviceName));
		}
		try {
			return MethodUtils.invokeMethod(service, methodName, params);
		} catch (InvocationTargetException e) {
			Throwable target = e.getTargetException();
			if (target instanceof RuntimeException) {
				throw (RuntimeException) target;
			}
			if (target instanceof Error) {
				throw (Error) target;
			}
			throw new KDException(target, INVOKE_ERROR, String.valueOf(target.getMessage()));
		} catch (ReflectiveOperationException e) {
			throw new KDException(e, INVOKE_ERROR, String.format(ResManager.loadKDString("调用服务“%1$s”的方法“%2$s”失败：%3$s",
					"DispatchServiceHelper_2", "bos-wf-engine"), serviceName, methodName, e.getMessage()));
		}
	}
}
