package kd.isc.iscb.platform.core.fn.ext;

import kd.isc.iscb.platform.core.fn.UnprovidedFunction;

/**
 * 脚本函数：解析 HTML（只在本模块注册）
 */
public class ParseJsoup extends UnprovidedFunction {
}
