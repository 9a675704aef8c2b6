/*
 * Exposes one shared ServiceFlowProcess identifier for scripts; all its behaviour comes from the
 * base function class.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import kd.isc.iscb.platform.core.fn.UnprovidedFunction;
import kd.isc.iscb.util.script.core.Identifier;

/**
 * 脚本函数 ServiceFlowProcess（只在本模块注册）
 */
public class ServiceFlowProcess extends UnprovidedFunction {
	public static final Identifier SERVICE_FLOW_PROCESS = new ServiceFlowProcess();
}
