package kd.isc.iscb.platform.core.fn.ext;

import kd.isc.iscb.platform.core.fn.UnprovidedFunction;

/**
 * 脚本函数：RSA 加密（只在本模块注册）
 */
public class RSA_Encrypt extends UnprovidedFunction {
}
