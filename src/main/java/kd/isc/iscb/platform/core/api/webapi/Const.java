/*
 * Declares the string keys that name the stored fields of a web API definition: its header fields,
 * the groups of URL parameters, request headers, request body and response body with their per-row
 * columns, the linked resources, and the keys used to show privacy data. Param implements the
 * interface so it can use these keys without qualification; it reads PRIVACY_DOMAINS_NUM from the
 * evaluation context.
 */
package kd.isc.iscb.platform.core.api.webapi;

/**
 * web api存储
 */
public interface Const {
    String ID = "id";
    String NUMBER = "number";
    String NAME = "name";
    String OMIT_EMPTY_PARAMS = "omit_empty_params";
    String NEED_FORMAT_RESULT = "need_format_result";
    String GROUP = "group";
    String GROUP_ID = "group_id";
    String CREATOR = "creator";
    String TIMEOUT = "timeout";
    String CHARSET = "charset";
    String METHOD = "method";
    String URL_PREFIX = "url_prefix";
    String CONN_TYPE = "conn_type";
    String URL_PATH = "url_path";
    String INVOKE_SCRIPT_TAG = "invoke_script_tag";
    String SCRIPT_MODE = "script_mode";
    String IS_MULTIPART = "is_multipart";
    String PID = "pid";
    String SEQ = "seq";

    // 入参-url参数
    String WEB_URL_PARAMS = "web_url_params";
    /**
     * Columns for one URL parameter row, grouped under WEB_URL_PARAMS; the header, body and
     * response groups below follow the same name, value, type, description and required pattern.
     */
    String URL_PARAM_NAME = "url_param_name";
    String URL_PARAM_VALUE = "url_param_value";
    String URL_PARAM_TYPE = "url_param_type";
    String URL_PARAM_DESC = "url_param_desc";
    String URL_PARAM_REQUIRED = "url_param_required";
    String URL_PARAM_IS_ARRAY = "url_param_is_array";

    // 入参-请求头
    String WEB_REQ_HEADER = "web_req_header";
    String REQ_H_PARAM_NAME = "req_h_param_name";
    String REQ_H_PARAM_VALUE = "req_h_param_value";
    String REQ_H_PARAM_TYPE = "req_h_param_type";
    String REQ_H_PARAM_DESC = "req_h_param_desc";
    String REQ_H_PARAM_REQUIRED = "req_h_param_required";

    // 入参-请求体
    String WEB_REQ_BODY = "web_req_body";
    String REQ_B_PARAM_NAME = "req_b_param_name";
    String REQ_B_PARAM_VALUE = "req_b_param_value";
    String REQ_B_PARAM_TYPE = "req_b_param_type";
    String REQ_B_PARAM_DESC = "req_b_param_desc";
    /**
     * Request and response body rows also carry array and example columns, which Param uses as
     * isArray and exampleValue.
     */
    String REQ_B_PARAM_IS_ARRAY = "req_b_param_is_array";
    String REQ_B_PARAM_REQUIRED = "req_b_param_required";
    String REQ_B_PARAM_EXAMPLE = "req_b_param_example";

    // 出参-响应体
    String WEB_RESP_BODY = "web_resp_body";
    String RESP_B_PARAM_NAME = "resp_b_param_name";
    String RESP_B_PARAM_VALUE = "resp_b_param_value";
    String RESP_B_PARAM_TYPE = "resp_b_param_type";
    String RESP_B_PARAM_DESC = "resp_b_param_desc";
    String RESP_B_PARAM_IS_ARRAY = "resp_b_param_is_array";
    String RESP_B_PARAM_REQUIRED = "resp_b_param_required";
    String RESP_B_PARAM_EXAMPLE = "resp_b_param_example";

    // 关联资源 res_reference + res_alias
    String RESOURCE = "resources";
    String RES_REF = "res_ref";
    /**
     * Built from RES_REF, so the key is "res_ref.id" and renaming RES_REF changes it as well.
     */
    String RES_REF_ID = RES_REF +".id";
    String RES_ALIAS = "res_alias";

    // 隐私数据 ui 展示
    String IS_PRI = "isPri";
    String PRIVACY_DOMAINS = "privacyDomains";
    String ENTITY_TYPE = "entityType";
    String ENTITY_PK = "entityPk";
    String PRIVACY_NUM = "privacy_num";
    String PRIVACY_ID = "privacy_id";
    String PRIVACY_NAME = "privacy_name";

    /**
     * Unlike the keys above, this one is looked up in a call context. Param.eval reads it there
     * and, when it is present, passes its string form to the privacy conversion as the target.
     */
    String PRIVACY_DOMAINS_NUM = "$privacyDomainsNum";
}
