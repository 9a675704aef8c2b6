/*
 * Compiles script text with the util Script compiler, passing the given map of named functions.
 */
package kd.isc.iscb.platform.core;

import java.util.Map;

import kd.isc.iscb.util.script.Script;

/**
 * 集成脚本：以注册的函数编译，functions 中的同名函数优先
 */
public class IscScript {
	public static Script compile(String text, Map<String, Object> functions) {
		return Script.compile(text, functions);
	}
}
