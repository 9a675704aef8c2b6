/*
 * Edits an imported resource's data map in place, given its entity type.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.Map;

import kd.bos.entity.EntityType;

/**
 * 导入资源前对资源数据的预处理
 */
public interface PreHandler {
	void handle(Map<String, Object> data, EntityType entityType);
}
