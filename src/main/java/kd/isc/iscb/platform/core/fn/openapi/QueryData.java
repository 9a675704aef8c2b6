/*
 * Declares the script function queryData by name; everything else comes from UnprovidedFunction.
 */
package kd.isc.iscb.platform.core.fn.openapi;

import kd.isc.iscb.platform.core.fn.UnprovidedFunction;

/**
 * 脚本函数 OpenAPI.queryData：经开放平台查询数据（只在本模块注册）
 */
public class QueryData extends UnprovidedFunction {
	@Override
	public String name() {
		return "queryData";
	}
}
