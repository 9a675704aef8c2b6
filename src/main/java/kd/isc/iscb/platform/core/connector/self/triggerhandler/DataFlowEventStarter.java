/*
 * Declares the operations a data-flow trigger implementation provides: start a trigger with mapped
 * arguments, and look up its event-trigger information. Four further operations (parameter
 * definition, stream creation, state query and execution) have default bodies that only throw. An
 * implementation that overrides just the two abstract methods therefore fails on those four calls
 * rather than silently doing nothing.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.util.bean.EachTriggerInfo;

/**
 * 数据流事件触发
 */
public interface DataFlowEventStarter {
	// 启动数据流事件触发
	long[] start(long dataFlowTriggerId, List<Map<String, Object>> mappingArgs);
	// 找到一条数据流事件触发信息
	EachTriggerInfo findEventTriggerInfo(long dbLinkId, long dataFlowTriggerId);
	// 获取数据流的参数定义
	default IscApiParam getParam(long dataFlowTriggerId) {
		// The message is loaded through ResManager under key DataFlowHandler_0 and names the
		// implementation class. The exception reaches whoever called the static wrapper in
		// DataFlowHandler.
		throw new UnsupportedOperationException(ResManager.loadKDString("找不到数据流事件触发处理类kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl", "DataFlowHandler_0", "isc-iscb-platform-core"));
	}
	// 根据数据流触发Id创建数据流
	default DynamicObject createDataStream(long dataFlowTriggerId, Map<String, Object> params) {
		// Throws the same localized UnsupportedOperationException unless overridden, so creating a
		// stream fails when no implementation supplies it.
		throw new UnsupportedOperationException(ResManager.loadKDString("找不到数据流事件触发处理类kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl", "DataFlowHandler_0", "isc-iscb-platform-core"));
	}
	// 查询数据流的执行状态
	default Map<String, Object> getDataFlowState(DynamicObject info) {
		throw new UnsupportedOperationException(ResManager.loadKDString("找不到数据流事件触发处理类kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl", "DataFlowHandler_0", "isc-iscb-platform-core"));
	}
	// 执行一条数据流实例
	default Map<String, Object> executeDataStream(DynamicObject info) {
		throw new UnsupportedOperationException(ResManager.loadKDString("找不到数据流事件触发处理类kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl", "DataFlowHandler_0", "isc-iscb-platform-core"));
	}
}
