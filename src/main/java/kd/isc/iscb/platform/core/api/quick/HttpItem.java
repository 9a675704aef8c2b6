/*
 * Holds one HTTP request (url, headers, body, method, charset, timeout, multipart form items and a
 * response text) and builds it either from explicit values or by parsing a curl command string.
 * The curl constructor trims and checks the string, splits it with CurlTokenFinder and walks the
 * tokens to fill fields. It then joins --data-urlencode parts into the body, picks a default
 * method, adds a Content-Type when none is given and finally requires a URL. CurlGenerator reads
 * the result through the getters and switches to multipart output when form items exist.
 */
package kd.isc.iscb.platform.core.api.quick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.parsers.model.Model;
import kd.isc.iscb.platform.core.api.webapi.FormatType;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class HttpItem implements Model {

    private static final String SHORT_HEADER_TAG = "-H";
    private static final String LONG_HEADER_TAG = "--header";

    private static final String SHORT_BODY_TAG = "-d";

    private static final String LONG_BODY_TAG = "--data";

    private static final String SHORT_REQUEST_METHOD = "-X";
    private static final String LONG_REQUEST_METHOD = "--request";

    private static final String DATA_URLENCODE = "--data-urlencode";

    private static final String SHORT_FORM_TAG = "-F";
    private static final String LONG_FORM_TAG = "--form";

    private String url;
    /**
     * Insertion order is kept, so generated code lists headers in the order they were given or
     * parsed.
     */
    private Map<String, Object> headers = new LinkedHashMap<>();
    private String data;
    private String charset;
    private String httpMethod;
    private int timeout;
    private UrlItem urlItem;
    /**
     * Filled only while parsing a curl string; initBodyData later joins these parts into data.
     */
    private List<String> urlEncodedBodyItem = new ArrayList<>();
    /**
     * A non-empty list is what marks the body as multipart form data.
     */
    private List<FormItem> formItemList = new ArrayList<>();
    private String resp;

    public HttpItem() { }

    /**
     * data must be set before initHttpMethod, which defaults the method from it, and headers
     * before initContentType, which checks them.
     */
    public HttpItem(String url, Map<String, Object> cookies, Map<String, Object> headers, String data, String httpMethod, int timeout, String charset, String resp) {
        this.url = url;
        this.headers = getAllHeaderProperties(cookies, headers);
        this.data = data;
        initHttpMethod(httpMethod);
        initContentType();
        this.timeout = timeout;
        this.charset = charset;
        this.resp = resp;
    }

    /**
     * data stays null here, so a missing method becomes GET with no form entries and POST with
     * any; form values are converted with D.s.
     */
    public HttpItem(String url, Map<String, Object> cookies, Map<String, Object> headers, Map<String, Object> form, String method) {
        this.url = url;
        this.headers = getAllHeaderProperties(cookies, headers);
        // The form items are filled before initHttpMethod and initContentType because both read
        // formItemList.
        if (form != null && form.size() > 0) {
            for (Map.Entry<String, Object> entry : form.entrySet()) {
                formItemList.add(new FormItem(entry.getKey(), D.s(entry.getValue())));
            }
        }
        initHttpMethod(method);
        initContentType();
        this.timeout = 0;
        this.charset = "UTF-8";
    }

    public UrlItem getUrlItem(){
        // The UrlItem is built once, from the url at the first call; setUrl afterwards does not
        // rebuild it.
        if(urlItem == null){
            urlItem = new UrlItem(url);
        }
        return urlItem;
    }

    /**
     * Runs only when Util.getContentType finds no content type in headers. Form data gets a
     * multipart type with a fresh boundary; otherwise the type is derived from the body text.
     */
    private void initContentType() {
        String contentType = Util.getContentType(headers);
        if (contentType == null) {
            contentType = bodyIsFormData() ? Util.generateMultipartContentType(Util.newBoundary()) : Util.getContentTypeByBodyStr(data);
            headers.put("Content-Type", contentType);
        }
    }

    /**
     * An explicit method wins. Otherwise it is GET when there is neither a body nor form items,
     * and POST otherwise; for example, curl with only -d gives POST.
     */
    private void initHttpMethod(String httpMethod) {
        if (httpMethod != null) {
            this.httpMethod = httpMethod;
        } else {
            if (data == null && formItemList.size() == 0) {
                this.httpMethod = "GET";
            } else {
                this.httpMethod = "POST";
            }
        }
    }

    public HttpItem(String url, Map<String, Object> cookies, Map<String, Object> headers, String data, String httpMethod) {
        this(url, cookies, headers, data, httpMethod, 0, "UTF-8", null);
    }

    public HttpItem(String url, Map<String, Object> cookies, Map<String, Object> headers, String data, String httpMethod, String resp) {
        this(url, cookies, headers, data, httpMethod, 0, "UTF-8", resp);
    }

    /**
     * Cookies are merged into one "Cookie" header, put first, then all headers are copied over it.
     * Example: cookies {a=1, b=2} give "Cookie: a=1;b=2", and a "Cookie" key in headers replaces
     * that value. The result is a new LinkedHashMap.
     */
    public final Map<String, Object> getAllHeaderProperties(Map<String, Object> cookies, Map<String, Object> headers) {
        //兼容cookies
        Map<String, Object> map = new LinkedHashMap<>();
        if (cookies != null && cookies.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> e : cookies.entrySet()) {
                String name = e.getKey();
                String value = D.s(e.getValue());
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(name).append('=').append(value);
            }
            map.put("Cookie", sb.toString());
        }
        if (headers != null) {
            map.putAll(headers);
        }
        return map;
    }

    /**
     * Order matters: urlencoded parts must become data before initHttpMethod, so they count as a
     * body, and the URL check comes last.
     */
    public HttpItem(String curlString) {
        curlString = trimAndCheck(curlString);
        List<String> validStrings = new CurlTokenFinder(curlString).find();
        handleValidStrings(validStrings);
        initBodyData();
        initHttpMethod(httpMethod);
        initContentType();
        checkUrl();
    }

    private void handleValidStrings(List<String> validStrings) {
        // The index moves inside a branch to consume an option's value and again at the end of the
        // loop. A flag that is the last token makes get(++i) throw IndexOutOfBoundsException.
        // Unmatched tokens, such as "curl" itself, are skipped.
        for (int i = 0; i < validStrings.size(); ) {
            String currentStr = validStrings.get(i);
            if (currentStr.equals(SHORT_HEADER_TAG) || currentStr.equals(LONG_HEADER_TAG)) {
                currentStr = validStrings.get(++i);
                recordHeaders(currentStr);
            } else if (currentStr.equals(DATA_URLENCODE)) {
                String encodedData = validStrings.get(++i);
                urlEncodedBodyItem.add(encodedData);
            } else if (currentStr.equals(SHORT_BODY_TAG) || currentStr.startsWith(LONG_BODY_TAG)) {
                data = validStrings.get(++i);
            } else if (currentStr.startsWith("http") || currentStr.startsWith("https")) {
                url = currentStr;
            } else if (currentStr.startsWith(SHORT_REQUEST_METHOD) || currentStr.startsWith(LONG_REQUEST_METHOD)) {
                // -XPOST：方法紧跟在 -X 后
                httpMethod = currentStr.startsWith(SHORT_REQUEST_METHOD) && currentStr.length() > SHORT_REQUEST_METHOD.length()
                        ? currentStr.substring(SHORT_REQUEST_METHOD.length()) : validStrings.get(++i);
            } else if (currentStr.equals(SHORT_FORM_TAG) || currentStr.equals(LONG_FORM_TAG)) {
                currentStr = validStrings.get(++i);
                recordFormData(currentStr);
            }

            i++;
        }
    }

    /**
     * Splits at the first colon, so "Host: a:80" gives key "Host" and value from " a:80". A
     * missing colon, or one at position 0, throws; a repeated name replaces the earlier value.
     */
    private void recordHeaders(String currentStr) {
        int index = currentStr.indexOf(':');
        if (index <= 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("curl的header参数不合法:%s,应该以\":\"分割。","HttpItem_5","isc-iscb-platform-core", new Object[0]), currentStr));
        }
        headers.put(D.s(currentStr.substring(0, index)), D.s(currentStr.substring(index + 1)));
    }

    private void recordFormData(String currentStr) {
        int index = currentStr.indexOf('=');
        if (index <= 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("curl的form参数不合法:%s,应该以\"=\"分割。","HttpItem_6","isc-iscb-platform-core", new Object[0]), currentStr));
        }
        String key = D.s(currentStr.substring(0, index));
        String value = D.s(currentStr.substring(index + 1));
        formItemList.add(new FormItem(key, value));
    }

    private void initBodyData() {
        //data-urlencode的处理
        if (urlEncodedBodyItem.size() > 0) {
            // Example: parts "a=1" and "b=2" become "a=1&b=2", replacing any body set by -d.
            data = StringUtil.join(urlEncodedBodyItem, "&");
        }
    }

    private void checkUrl() {
        if (url == null) {
            throw new IscBizException(ResManager.loadKDString("curl命令字符串不合法，找不到调用的url地址。","HttpItem_2","isc-iscb-platform-core", new Object[0]));
        }
    }

    /**
     * Rejects a string that D.s turns into null, then requires the first four characters to equal
     * "curl" ignoring case, so "CURL ..." passes.
     */
    private String trimAndCheck(String curlString) {
        curlString = D.s(curlString);
        if (curlString == null) {
            throw new IscBizException(ResManager.loadKDString("传入的curl命令字符串为空。","HttpItem_3","isc-iscb-platform-core", new Object[0]));
        }
        // Strings shorter than four characters are compared whole and so always fail the check.
        String start = curlString.length() >= 4 ? curlString.substring(0, 4) : curlString;
        if (!"curl".equalsIgnoreCase(start)) {
            throw new IscBizException(ResManager.loadKDString("curl命令字符串应该以\"curl\"开头","HttpItem_4","isc-iscb-platform-core", new Object[0]));
        }
        return curlString;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHeaders(Map<String, Object> headers) {
        this.headers = headers;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public String getData() {
        return data;
    }

    /**
     * The body is parsed by the FormatType chosen from the Content-Type header; a null body
     * returns null.
     */
    public Map<String, Object> getDataMap() {
        if (data != null) {
            return FormatType.getFormatTypeByContentType(Util.getContentType(headers)).parse(data);
        }
        return null;
    }

    /**
     * Only a leading '{' counts, so a body starting with '[' or with whitespace is not treated as
     * JSON.
     */
    public boolean isJson() {
        return data != null && data.startsWith("{");
    }

    public boolean isXml() {
        return data != null && data.startsWith("<?xml");
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean bodyIsFormData() {
        return formItemList.size() > 0;
    }

    public void setFormItemList(List<FormItem> formItemList) {
        this.formItemList = formItemList;
    }

    public List<FormItem> getFormItemList() {
        // Callers get a read-only view; the list can be changed only through the constructors,
        // parsing or setFormItemList.
        return Collections.unmodifiableList(formItemList);
    }

    public String getResp() {
        return resp;
    }

    public void setResp(String resp) {
        this.resp = resp;
    }

    @Override
    public String toString() {
        // Form items and resp are left out of this text.
        return "HttpItem{" +
                "url='" + url + '\'' +
                ", headers=" + headers +
                ", data='" + data + '\'' +
                ", httpMethod='" + httpMethod + '\'' +
                ", charset='" + charset + '\'' +
                ", timeout=" + timeout +
                '}';
    }
}
