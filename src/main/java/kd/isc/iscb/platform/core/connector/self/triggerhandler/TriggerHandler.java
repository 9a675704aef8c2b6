/*
 * Contract for handling the data rows of an event under one trigger configuration.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;

/**
 * 事件触发的处理：按触发配置处理事件的数据行
 */
public interface TriggerHandler {
	Object handle(long configId, List<?> args);
}
