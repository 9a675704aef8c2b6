/*
 * Maps a stored job type to code that rebuilds Job objects; cancel does nothing unless overridden.
 */
package kd.isc.iscb.platform.core.job;

public interface JobFactory {

	/** 任务类型，保存在 t_isc_job_inst.ftype */
	String getType();

	Job restore(String title, String param);

	/** 撤消任务时通知任务的所有者 */
	default void cancel(long ownerId) {
	}
}
