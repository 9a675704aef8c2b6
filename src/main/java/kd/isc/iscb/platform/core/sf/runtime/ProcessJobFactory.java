/*
 * Generic factory for process jobs. It holds a type name and a constructor reference, and restore
 * parses the stored JSON parameter into a map before passing it with the title.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Map;
import java.util.function.BiFunction;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.misc.Json;

/**
 * 一种流程任务的工厂：由标题与参数（JSON）恢复任务
 */
class ProcessJobFactory extends AbstractProcessJobFactory {
	private final String type;
	private final BiFunction<String, Map<String, Object>, Job> restorer;

	ProcessJobFactory(String type, BiFunction<String, Map<String, Object>, Job> restorer) {
		this.type = type;
		this.restorer = restorer;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public Job restore(String title, String param) {
		return restorer.apply(title, Json.<Map<String, Object>>toObject(param));
	}
}
