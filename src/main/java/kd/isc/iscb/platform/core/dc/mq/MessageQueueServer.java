/*
 * Publishes a message's bytes to a named topic; the shown implementations report the outcome on
 * the message rather than by throwing.
 */
package kd.isc.iscb.platform.core.dc.mq;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 消息服务（isc_mq_server）：发布消息到主题，发布结果记在消息上
 */
public interface MessageQueueServer {
	DynamicObject getConfig();

	void publish(String topic, PublishedMessage msg);

	/** customConfig：发布主题的自定义参数（JSON） */
	void publish(String topic, PublishedMessage msg, String customConfig);
}
