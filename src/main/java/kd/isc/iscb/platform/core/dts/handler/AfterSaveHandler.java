/*
 * Callback given an imported resource once it has been saved.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入资源保存后的处理
 */
public interface AfterSaveHandler {
	void handle(DynamicObject o);
}
