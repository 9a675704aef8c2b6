/*
 * Names the states a process instance can be in.
 */
package kd.isc.iscb.platform.core.sf.runtime;

/**
 * 流程实例的状态（t_isc_sf_proc_inst.fstate）
 */
public enum ProcessState {
	Created, Waiting, Running, Failed, Interrupted, Ignored, Terminated, Complete
}
