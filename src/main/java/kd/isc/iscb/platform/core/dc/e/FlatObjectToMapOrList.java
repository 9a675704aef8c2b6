package kd.isc.iscb.platform.core.dc.e;

import kd.isc.iscb.platform.core.fn.UnprovidedFunction;

/**
 * 脚本函数：把扁平对象转为映射或列表（只在本模块注册）
 */
public class FlatObjectToMapOrList extends UnprovidedFunction {
}
