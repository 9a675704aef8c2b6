/*
 * Base for background jobs that work on one imported resource document, keeping its id and title;
 * the id as a decimal string is the param a factory restores the job from.
 */
package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.platform.core.job.Job;

/**
 * 资源文件导入单据的后台任务，参数为导入单据的ID
 */
public abstract class AbstractFileResourceJob implements Job {
	private final long id;
	private final String title;

	protected AbstractFileResourceJob(long id, String title) {
		this.id = id;
		this.title = title;
	}

	public long getId() {
		return id;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getParam() {
		return String.valueOf(id);
	}
}
