package kd.isc.iscb.platform.core.task;

/** 在轻量任务队列中执行的任务 */
public interface LightTask extends Task {
}
