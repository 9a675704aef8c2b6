package kd.isc.iscb.platform.core.fn.ext;

import kd.isc.iscb.platform.core.fn.UnprovidedFunction;

/**
 * 脚本函数：以另一个上下文执行（只在本模块注册）
 */
public class WithContext extends UnprovidedFunction {
}
