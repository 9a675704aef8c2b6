/*
 * PreHandler for data flow triggers; handle does nothing, so the data map and entity type pass
 * through unchanged.
 */
package kd.isc.iscb.platform.core.dts.handler.iscx;

import java.util.Map;

import kd.bos.entity.EntityType;
import kd.isc.iscb.platform.core.dts.handler.PreHandler;

/**
 * 导入数据流触发前的预处理：本模块只注册它，不定义其处理，数据原样导入
 */
public class DataFlowTriggerPreHandler implements PreHandler {
	@Override
	public void handle(Map<String, Object> data, EntityType entityType) {
	}
}
