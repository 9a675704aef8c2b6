/*
 * Loads custom functions by id into a concurrent cache, compiling each on first use; nothing in
 * this class removes entries, so an edited script is not recompiled for a cached id.
 */
package kd.isc.iscb.platform.core.fn;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 自定义函数（isc_custom_function），按 id 缓存
 */
public class ScriptFunctionManager {
	private static final Map<Long, ScriptFunction> functions = new ConcurrentHashMap<>();

	public static ScriptFunction getFunction(long id) {
		return functions.computeIfAbsent(id, key -> {
			DynamicObject cfg = BusinessDataServiceHelper.loadSingle(key, "isc_custom_function");
			// A missing record throws, and computeIfAbsent stores nothing, so a later call loads
			// it again.
			if (cfg == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("自定义函数（%s）不存在。",
						"ScriptFunctionManager_0", "isc-iscb-platform-core"), key));
			}
			return new ScriptFunction(cfg.getString("number"), cfg.getString("script_tag"));
		});
	}
}
