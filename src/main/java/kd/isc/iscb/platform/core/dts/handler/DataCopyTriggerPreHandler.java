/*
 * PreHandler for data copy triggers whose handle body is empty, leaving data and entityType
 * untouched.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.Map;

import kd.bos.entity.EntityType;

/**
 * 导入启动方案前的预处理：本模块只注册它，不定义其处理，数据原样导入
 */
public class DataCopyTriggerPreHandler implements PreHandler {
	@Override
	public void handle(Map<String, Object> data, EntityType entityType) {
	}
}
