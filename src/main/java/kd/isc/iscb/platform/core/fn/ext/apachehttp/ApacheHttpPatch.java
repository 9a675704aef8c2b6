package kd.isc.iscb.platform.core.fn.ext.apachehttp;

import kd.isc.iscb.platform.core.fn.UnprovidedFunction;

/**
 * 脚本函数：以 HTTP PATCH 方法访问（只在本模块注册）
 */
public class ApacheHttpPatch extends UnprovidedFunction {
}
