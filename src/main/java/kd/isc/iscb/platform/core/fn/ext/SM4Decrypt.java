package kd.isc.iscb.platform.core.fn.ext;

import kd.isc.iscb.platform.core.fn.UnprovidedFunction;

/**
 * 脚本函数：SM4 解密（只在本模块注册）
 */
public class SM4Decrypt extends UnprovidedFunction {
}
