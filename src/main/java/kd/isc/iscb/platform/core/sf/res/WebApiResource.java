/*
 * Exposes an imported web API to scripts as a native function. Each call dispatches a request to
 * the API with body, header and query parameter maps taken from the function's arguments.
 */
package kd.isc.iscb.platform.core.sf.res;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 引入的 WebAPI：在脚本中为函数 api(body[, head[, queryParam]])
 */
public class WebApiResource extends Resource {

	public WebApiResource(ResourceCategory category, long id, String name, String title) {
		super(category, id, name, title);
	}

	@Override
	public NativeFunction eval(ScriptContext ctx) {
		return new NativeFunction() {
			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				// The API definition is fetched by id on each call, not when eval builds the
				// function.
				return WebApiDispatcher.execute(WebApi.get(getId()), arg(args, 0), arg(args, 1), arg(args, 2));
			}

			@Override
			public String name() {
				return WebApiResource.this.name();
			}
		};
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> arg(Object[] args, int index) {
		// Missing or non-map arguments become empty maps, so api(body) sends empty header and
		// query maps.
		return args.length > index && args[index] instanceof Map ? (Map<String, Object>) args[index] : new HashMap<>();
	}
}
