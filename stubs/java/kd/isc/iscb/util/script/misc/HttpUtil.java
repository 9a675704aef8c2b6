// Replacement for ISC's utility module: the HTTP call of scripts, HttpAccess(url, method, data, charset, cookies,
// headers[, timeout]), and the map that script HTTP functions return: {code, cookies, headers, result}.
package kd.isc.iscb.util.script.misc;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.HttpConnectionDecorator;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

public class HttpUtil {
	public static final NativeFunction HTTP_ACCESS = new NativeFunction() {
		@Override
		public String name() {
			return "HttpAccess";
		}

		@Override
		public Object call(ScriptContext ctx, Object[] args) {
			String charset = args.length > 3 && args[3] != null ? D.s(args[3]) : "UTF-8";
			Map<String, Object> cookies = HttpHeaderUtil.copyHeaders(args, 4);
			Map<String, Object> headers = HttpHeaderUtil.copyHeaders(args, 5);
			int timeout = args.length > 6 && args[6] != null ? D.i(args[6]) : NetUtil.TIMEOUT;
			String data = args.length > 2 && args[2] != null ? String.valueOf(args[2]) : null;
			HttpConnectionDecorator decorator = new HttpConnectionDecorator(cookies, headers);
			InputStream in = NetUtil.httpAccess(D.s(args[0]), D.s(args[1]).toUpperCase(),
					data == null ? null : data.getBytes(Charset.forName(charset)), null, decorator, timeout);
			String result = NetUtil.readText(new InputStreamReader(in, Charset.forName(charset)));
			return compositeReturns(decorator.getResponseCode(), cookies, headers, result);
		}
	};

	public static Object compositeReturns(int code, Map<String, Object> cookies, Map<String, Object> headers, String result) {
		Map<String, Object> returns = new LinkedHashMap<String, Object>(4);
		returns.put("code", code);
		returns.put("cookies", cookies);
		returns.put("headers", headers);
		returns.put("result", result);
		return returns;
	}
}
