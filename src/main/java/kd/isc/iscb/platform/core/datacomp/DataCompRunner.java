package kd.isc.iscb.platform.core.datacomp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 执行一次数据对比。对比引擎（读取源单与目标单并比较）不由本模块提供。
 */
public class DataCompRunner {
	private final DataCompParam param;

	public DataCompRunner(DynamicObject execution) {
		this.param = new DataCompParam(execution);
	}

	public DataCompParam getParam() {
		return param;
	}

	public void run() {
		throw new IscBizException(String.format(ResManager.loadKDString("数据对比引擎不由本模块提供，无法执行数据对比（%s）。",
				"DataCompRunner_0", "isc-iscb-platform-core"), param.getExecution().getString("number")));
	}
}
