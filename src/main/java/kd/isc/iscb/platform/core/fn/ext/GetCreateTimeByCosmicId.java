package kd.isc.iscb.platform.core.fn.ext;

import kd.isc.iscb.platform.core.fn.UnprovidedFunction;

/**
 * 脚本函数：由苍穹 id 得到创建时间（只在本模块注册）
 */
public class GetCreateTimeByCosmicId extends UnprovidedFunction {
}
