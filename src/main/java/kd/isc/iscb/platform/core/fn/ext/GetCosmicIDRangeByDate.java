package kd.isc.iscb.platform.core.fn.ext;

import kd.isc.iscb.platform.core.fn.UnprovidedFunction;

/**
 * 脚本函数：按日期得到苍穹 id 的范围（只在本模块注册）
 */
public class GetCosmicIDRangeByDate extends UnprovidedFunction {
}
