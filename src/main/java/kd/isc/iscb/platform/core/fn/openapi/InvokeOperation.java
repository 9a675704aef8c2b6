/*
 * Declares the script function invokeOperation by name; its behaviour comes from
 * UnprovidedFunction.
 */
package kd.isc.iscb.platform.core.fn.openapi;

import kd.isc.iscb.platform.core.fn.UnprovidedFunction;

/**
 * 脚本函数 OpenAPI.invokeOperation：调用开放平台的操作（只在本模块注册）
 */
public class InvokeOperation extends UnprovidedFunction {
	@Override
	public String name() {
		return "invokeOperation";
	}
}
