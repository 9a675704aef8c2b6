/*
 * Script function sendMultipart that sends a multipart/form-data body to a connection's website
 * and returns the response. call builds the URL from the connection wrapper's $website and an
 * optional relative path. It copies cookies and headers from the script arguments and encodes the
 * field map into bytes with the chosen charset. The bytes go out through NetUtil with a decorator
 * that carries the cookies and headers. The response text is decoded with the same charset and
 * combined by HttpUtil.compositeReturns with the response code, cookies and headers.
 */
package kd.isc.iscb.platform.core.fn.ext.http;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.platform.core.api.webapi.multipart.MultipartBody;
import kd.isc.iscb.platform.core.connector.webapi.HttpConnectionWrapper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.HttpConnectionDecorator;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.misc.HttpHeaderUtil;
import kd.isc.iscb.util.script.misc.HttpUtil;

public class SendMultipart implements NativeFunction {
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // 0: Connection
        // 1: url (相对路径)
        // 2: method
        // 3: multiPartBody 是一个 multipart/form-data 的格式数据
        // 4: charset
        // 5: cookies
        // 6: headers
        // 7: timeout (可选)
        String url = mergeUrl(args); // url支持相对路径
        String method = getMethod(args[2]);
        Map<String, Object> cookies = HttpHeaderUtil.copyHeaders(args, 5);
        Map<String, Object> headers = HttpHeaderUtil.copyHeaders(args, 6);
        // A boundary already present in the supplied headers is kept, so the body matches a
        // Content-Type the caller set; otherwise a fresh boundary and matching Content-Type header
        // are added.
        String boundary = Util.findBoundaryInHeaders(headers);
        if (boundary == null) {
            boundary = Util.newBoundary();
            headers.put("Content-Type", Util.generateMultipartContentType(boundary));
        }
        MultipartBody multipartBody = new MultipartBody((Map<String, Object>) args[3], getCharset(args[4]), boundary);
        byte[] body = multipartBody.toByteArray();
        HttpConnectionDecorator decorator = new HttpConnectionDecorator(cookies, headers);
        InputStream inputStream = NetUtil.httpAccess(url, method, body, null, decorator, getTimeOut(args));
        // The response is decoded with the same charset argument used to encode the request body,
        // falling back to utf-8.
        Reader reader = new InputStreamReader(inputStream, Charset.forName(getCharset(args[4])));
        try {
            String result = NetUtil.readText(reader);
            return HttpUtil.compositeReturns(decorator.getResponseCode(), cookies, headers, result);
        } finally {
            DbUtil.close(reader);
        }
    }

    private String mergeUrl(Object[] args) {// url支持相对路径
        HttpConnectionWrapper cn = (HttpConnectionWrapper) args[0];
        String website = D.s(cn.get("$website"));
        String relativePath = D.s(args[1]);// 相对路径支持
        if (relativePath != null) {
            if (relativePath.startsWith("/")) {
                return website + relativePath;
            }
            return website + "/" + relativePath;
        }
        return website;
    }


    private String getMethod(Object arg) {
        String s = D.s(arg);
        // A null method argument defaults to POST.
        return s != null ? s : "POST";
    }

    private String getCharset(Object arg) {
        String s = D.s(arg);
        return s != null ? s : "utf-8";
    }

    private int getTimeOut(Object[] args) {
        // The default comes from the net_timeout system property, or 300000 when it is unset; the
        // eighth argument is honoured only when exactly eight are passed.
        int timeout = D.i(System.getProperty("net_timeout", "300000"));
        if (args.length == 8) {
            int define = D.i(args[7]);
            if (define > 0) {
                // Example with the default 300000: a requested 1000000 gives min(1000000, 900000)
                // = 900000, while zero or negative requests keep the default.
                timeout = Math.min(define, 3 * timeout);// 最长等待时间不超过默认超时的3倍
            }
        }
        return timeout;
    }

    @Override
    public String name() {
        return "sendMultipart";
    }
}
