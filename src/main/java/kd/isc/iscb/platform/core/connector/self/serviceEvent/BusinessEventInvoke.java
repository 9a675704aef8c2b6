package kd.isc.iscb.platform.core.connector.self.serviceEvent;

import kd.isc.iscb.platform.core.fn.UnprovidedFunction;

/**
 * 脚本函数：调用苍穹的业务事件（只在本模块注册）
 */
public class BusinessEventInvoke extends UnprovidedFunction {
}
