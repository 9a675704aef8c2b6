/*
 * Builds a server for one broker type from its isc_mq_server record; MessageQueueManager chooses
 * the factory by the record's type.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一种消息服务的连接工厂
 */
public interface MessageQueueServerFactory {
	MessageQueueServer create(DynamicObject cfg);

	/** 是否支持自定义参数 */
	boolean supportCustomParam();

	/** 发布主题的自定义参数的默认值 */
	default Map<String, Object> getDefaultConfig() {
		// Factories that take no custom parameters can keep this empty default.
		return Collections.emptyMap();
	}
}
