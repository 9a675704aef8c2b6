/*
 * Runs a compiled script as an integration API. Each call builds a variable map from the caller's
 * parameters, from every configured resource after evaluation, and from the current thread's web
 * request context, then returns the script's value. One instance per record is built by the
 * factory that the static block registers with CacheableObjectManager, and get or getByNumber
 * fetch it by id or number. Callers set the web context before invoke on the same thread and
 * remove it afterwards, or a later call on that thread still sees the old request.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.WebApiContext;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.util.script.Script;

/**
 * 集成 API（isc_apic_script）：以输入参数及引入的资源（别名）为变量执行 API 脚本，脚本的值为结果。
 * 经开放平台调用时，脚本可由变量 $webContext 读取请求（WebApiContext）。
 */
public class ScriptApiMeta extends IscApiMeta {
	/**
	 * Per-thread request slot; it is null on a thread where setWebContext was not called, and the
	 * script then sees $webContext as null.
	 */
	private static final ThreadLocal<WebApiContext> webContext = new ThreadLocal<>();

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<ScriptApiMeta>() {
			@Override
			public String entityType() {
				return "isc_apic_script";
			}

			@Override
			public ScriptApiMeta create(DynamicObject cfg) {
				return new ScriptApiMeta(cfg);
			}

			@Override
			public Class<ScriptApiMeta> target() {
				return ScriptApiMeta.class;
			}
		});
	}

	private final Script script;
	private final Map<String, Object> resources;

	private ScriptApiMeta(DynamicObject cfg) {
		super(cfg);
		// The script is compiled once here, so a change to script_tag only takes effect when the
		// cached instance is rebuilt.
		this.script = Script.compile(cfg.getString("script_tag"));
		this.resources = IscApicUtil.getResource(cfg);
	}

	public static ScriptApiMeta get(long id) {
		return CacheableObjectManager.get(ScriptApiMeta.class, id);
	}

	/** 编码对应的集成 API，不存在时为 null */
	public static ScriptApiMeta getByNumber(String number) {
		return CacheableObjectManager.getByNumber(ScriptApiMeta.class, number);
	}

	public static void setWebContext(WebApiContext ctx) {
		webContext.set(ctx);
	}

	public static void removeWebContext() {
		webContext.remove();
	}

	@Override
	public Object invoke(Map<String, Object> params) {
		// Works on a copy so the additions below never change the caller's map.
		Map<String, Object> vars = new HashMap<>(params);
		for (Map.Entry<String, Object> e : resources.entrySet()) {
			// Each value is cast to Resource and evaluated with a null argument on every call; a
			// resource alias equal to a parameter name replaces that parameter.
			vars.put(e.getKey(), ((Resource) e.getValue()).eval(null));
		}
		// Put last, so it overrides any parameter or resource also named $webContext.
		vars.put("$webContext", webContext.get());
		return script.eval(vars);
	}
}
