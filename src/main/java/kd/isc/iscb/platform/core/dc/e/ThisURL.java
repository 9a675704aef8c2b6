package kd.isc.iscb.platform.core.dc.e;

import kd.isc.iscb.platform.core.fn.UnprovidedFunction;

/**
 * 脚本函数：本节点的访问地址（只在本模块注册）
 */
public class ThisURL extends UnprovidedFunction {
}
