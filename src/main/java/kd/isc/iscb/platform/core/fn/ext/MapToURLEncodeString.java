/*
 * Encodes the first argument, which must be a Map, with Util.encode; a null map yields an empty
 * string, and any other type throws ClassCastException.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import java.util.Map;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 MapToURLEncodeString：映射转为 URL 编码的文本 k=v&amp;k2=v2（列表的值重复其键）
 */
public class MapToURLEncodeString implements NativeFunction {
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) args[0];
		return data == null ? "" : Util.encode(data);
	}

	@Override
	public String name() {
		return "MapToURLEncodeString";
	}
}
