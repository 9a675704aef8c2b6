/*
 * Lets this module restore jobs of a type it knows only by name: restore returns a job that keeps
 * its title and param, but running it throws an IscBizException naming the type. Several job
 * classes here expose such a factory as FACTORY.
 */
package kd.isc.iscb.platform.core.job;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/** 只在本模块注册的任务类型：任务的执行逻辑由其它模块提供 */
public class UnprovidedJobFactory implements JobFactory {
	private final String type;

	public UnprovidedJobFactory(String type) {
		this.type = type;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public Job restore(final String title, final String param) {
		return new Job() {
			@Override
			public String getParam() {
				return param;
			}

			@Override
			public String getTitle() {
				return title;
			}

			@Override
			public JobFactory getFactory() {
				return UnprovidedJobFactory.this;
			}

			@Override
			public void run() {
				throw new IscBizException(String.format(ResManager.loadKDString("任务类型（%s）不由本模块提供。",
						"UnprovidedJobFactory_0", "isc-iscb-platform-core"), type));
			}
		};
	}
}
