/*
 * Wraps one data comparison execution record together with a new counter for that run; the
 * compensate flag is read from the record on each call.
 */
package kd.isc.iscb.platform.core.datacomp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.datacomp.param.Counter;

/**
 * 一次数据对比执行的参数：执行记录、计数以及是否补偿
 */
public class DataCompParam {
	private final DynamicObject execution;
	/**
	 * A single counter is shared by the scan and the compensation, so one run adds both kinds of
	 * counts to it.
	 */
	private final Counter counter = new Counter();

	DataCompParam(DynamicObject execution) {
		this.execution = execution;
	}

	public DynamicObject getExecution() {
		return execution;
	}

	public Counter getCounter() {
		return counter;
	}

	/** 是否对缺失或未更新的数据进行补偿 */
	public boolean isFlag() {
		return execution.getBoolean("compensate");
	}
}
