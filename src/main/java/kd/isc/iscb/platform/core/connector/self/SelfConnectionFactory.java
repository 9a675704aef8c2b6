package kd.isc.iscb.platform.core.connector.self;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 本系统（苍穹）连接
 */
public class SelfConnectionFactory {

	/**
	 * 调用苍穹的业务微服务：xapi://云.应用.服务.方法
	 */
	public static Object invokeService(String uri, Object... args) {
		if (!uri.startsWith("xapi://")) {
			throw new IscBizException("Invalid service: " + uri);
		}
		String[] parts = uri.substring("xapi://".length()).split("\\.");
		if (parts.length != 4) {
			throw new IscBizException("Invalid service: " + uri);
		}
		return DispatchServiceHelper.invokeBizService(parts[0], parts[1], parts[2], parts[3], args);
	}
}
