package kd.isc.iscb.platform.core.dc.f.script.a;

import kd.isc.iscb.platform.core.fn.UnprovidedFunction;

/**
 * 脚本函数：写 CSV 文件（只在本模块注册）
 */
public class WriteCSVFnc extends UnprovidedFunction {
}
