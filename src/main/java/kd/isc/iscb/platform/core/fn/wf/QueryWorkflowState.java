package kd.isc.iscb.platform.core.fn.wf;

import kd.isc.iscb.platform.core.fn.UnprovidedFunction;

/**
 * 脚本函数：查询工作流的状态（只在本模块注册）
 */
public class QueryWorkflowState extends UnprovidedFunction {
}
