/*
 * A runnable with an id that the queues use to keep one entry per id.
 */
package kd.isc.iscb.platform.core.task;

public interface Task extends Runnable {

	/** 同一标识的任务在队列中只保留一个 */
	String getId();

	default boolean isJob() {
		return false;
	}
}
