package kd.isc.iscb.platform.core.fn.wf;

import kd.isc.iscb.platform.core.fn.UnprovidedFunction;

/**
 * 脚本函数：发起工作流（只在本模块注册）
 */
public class InitiateWorkflow extends UnprovidedFunction {
}
