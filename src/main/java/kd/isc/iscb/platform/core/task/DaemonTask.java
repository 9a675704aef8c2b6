package kd.isc.iscb.platform.core.task;

/** 在调度线程中直接执行的短小的周期任务 */
public interface DaemonTask extends Task {
}
