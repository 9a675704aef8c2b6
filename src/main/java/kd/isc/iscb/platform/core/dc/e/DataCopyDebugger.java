/*
 * Registers named debug points for an execution and logs the rows that pass through them.
 * registerLine stores a title under a key in the parameter's debug lines. trap logs a row only
 * when debug logging is on and the provider is a DataCopyParam, prefixing the execution number and
 * the registered title.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.util.misc.Json;

/**
 * 数据集成的调试行：执行过程中的各个环节（如分录表读取）登记为调试行，调试日志打开时记录经过该行的数据
 */
public class DataCopyDebugger {
	private static final Log LOGGER = LogFactory.getLog(DataCopyDebugger.class);

	public static void registerLine(DataCopyParam param, String lineKey, String title) {
		param.getDebugLines().put(lineKey, title);
	}

	public static void trap(DataCopyProvider provider, String lineKey, Map<String, Object> data, Object extra) {
		// Providers other than DataCopyParam are skipped. A key that was never registered is
		// logged with the title null.
		if (LOGGER.isDebugEnabled() && provider instanceof DataCopyParam) {
			DataCopyParam param = (DataCopyParam) provider;
			LOGGER.debug(param.getExecution().getString("number") + " " + param.getDebugLines().get(lineKey) + ": "
					+ Json.toString(data) + (extra == null ? "" : " " + extra));
		}
	}
}
