/*
 * Logs at debug level how long one use of a resource took, tagged with the resource's entity name
 * and primary key.
 */
package kd.isc.iscb.platform.core.consume;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 资源的耗时记录
 */
public class IscConsumeInfo {
	private static final Log LOGGER = LogFactory.getLog(IscConsumeInfo.class);

	/** 记录一次资源使用的耗时（从 startMillis 到现在） */
	public static void recordOnce(long startMillis, DynamicObject resource, String title) {
		// The check skips building the message when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(title + "（" + resource.getDataEntityType().getName() + "#" + resource.getPkValue() + "）耗时"
					+ (System.currentTimeMillis() - startMillis) + "ms");
		}
	}
}
