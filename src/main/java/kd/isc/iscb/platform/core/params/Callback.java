/*
 * Receives the outcome of a data integration execution record, with the error on failure.
 */
package kd.isc.iscb.platform.core.params;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据集成执行结束时的通知（如等待执行结果的流程或API），由执行记录的 callback 字段（实现类名）给出
 */
public interface Callback {
	void onSuccess(DynamicObject execution);

	void onFailure(DynamicObject execution, Throwable error);
}
