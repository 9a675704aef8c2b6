/*
 * Holds one parsed API operation: URL, HTTP method, and lists of query, header, request body and
 * response fields. The six-argument constructor builds a UrlItem from the URL and merges into it
 * every query parameter that has a default or example value, then derives number and name from the
 * resulting path. The no-argument constructor leaves everything null, and the setters change only
 * their own field, so urlItem, number and name keep the values derived at construction.
 */
package kd.isc.iscb.platform.core.api.parsers.model;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.api.quick.UrlItem;

public class SwaggerModel implements Model {

    private String url;
    private String method;
    private List<SwaggerField> urlParams;
    private List<SwaggerField> headers;
    private List<SwaggerField> requestBody;
    private List<SwaggerField> responses;

    private String number;
    private String name;

    private UrlItem urlItem;

    public SwaggerModel() {

    }
    
    /**
     * Wraps the URL in a UrlItem and adds known query parameter values to it.
     */
    private UrlItem parseUrl(String url, List<SwaggerField> urlParams) {
        UrlItem urlItem = new UrlItem(url);
        mergeUrlParams(urlItem, urlParams);
        return urlItem;
    }

    /**
     * Puts each parameter into the map getQueryParamMap returns; a default wins over an example,
     * parameters with neither are left out, and put replaces an entry of the same name.
     */
    private void mergeUrlParams(UrlItem urlItem, List<SwaggerField> urlParams) {
        if (urlParams != null) {
            Map<String, Object> queryParamMap = urlItem.getQueryParamMap();
            for (SwaggerField urlParam : urlParams) {
                String name = urlParam.getName();
                Object value = urlParam.getDefaultValue();
                if (value == null) {
                    value = urlParam.getExampleValue();
                }
                if (value != null) {
                    queryParamMap.put(name, value);
                }
            }
        }
    }
    
    public SwaggerModel(String url, String method, List<SwaggerField> urlParams, List<SwaggerField> headers,
            List<SwaggerField> requestBody, List<SwaggerField> responses) {
        this.url = url;
        this.method = method;
        this.urlParams = urlParams;
        this.headers = headers;
        this.requestBody = requestBody;
        this.responses = responses;

        // urlItem must be built before setNumberAndName, which reads its path.
        this.urlItem = parseUrl(url, urlParams);
        setNumberAndName();
    }

    /**
     * E.g. path /api/v2/users/list gives /v2/users/list, and /pets/{id} gives {id}; the match is
     * textual, so /api/v21/x gives /v21/x, and a path ending in / gives an empty string.
     */
    private void setNumberAndName() {
        // path中存在“/v2”时，取从第一个“/v2”开始到末尾的内容作为number和name；否则取最后一个“/”之后的内容
        String path = urlItem.getPath();
        int i = path.indexOf("/v2");
        if (i >= 0) {
            String number = path.substring(i);
            this.number = number;
            this.name = number;
        } else {
            // Without any slash, number and name stay null.
            i = path.lastIndexOf('/');
            if (i >= 0) {
                String number = path.substring(i + 1);
                this.number = number;
                this.name = number;
            }
        }
    }
    
    public String getUrl() {
        return url;
    }

    public List<SwaggerField> getUrlParams() {
        return urlParams;
    }

    public void setUrlParams(List<SwaggerField> urlParams) {
        this.urlParams = urlParams;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UrlItem getUrlItem() {
        return urlItem;
    }

    /**
     * Replacing urlItem does not recompute number or name.
     */
    public void setUrlItem(UrlItem urlItem) {
        this.urlItem = urlItem;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public List<SwaggerField> getHeaders() {
        return headers;
    }

    public void setHeaders(List<SwaggerField> headers) {
        this.headers = headers;
    }

    public List<SwaggerField> getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(List<SwaggerField> requestBody) {
        this.requestBody = requestBody;
    }

    public List<SwaggerField> getResponses() {
        return responses;
    }

    public void setResponses(List<SwaggerField> responses) {
        this.responses = responses;
    }
}
