/*
 * Routes events to a TriggerHandler by trigger type, using a registry that is filled once in a
 * static block. An unregistered type is rejected with an exception.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 按触发类型把本系统的事件分发给触发处理
 */
public class EventDispatcher {
	/**
	 * This map is written only in the static block, so after class loading it holds a fixed set of
	 * handlers.
	 */
	private static final Map<String, TriggerHandler> handlers = new HashMap<String, TriggerHandler>();

	static {
		handlers.put("iscx_data_flow_trigger", new DataFlowHandler());
	}

	public static Object dispatch(String triggerType, long triggerId, Collection<Map<String, Object>> values) {
		TriggerHandler handler = handlers.get(triggerType);
		if (handler == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("触发类型（%s）的事件不由本模块处理。",
					"EventDispatcher_0", "isc-iscb-platform-core"), triggerType));
		}
		// The values are copied into a new list, so the handler gets a List whatever collection
		// the caller passed.
		return handler.handle(triggerId, new ArrayList<Map<String, Object>>(values));
	}
}
