package kd.isc.iscb.platform.core.api.openapi.v2;

/**
 * 外部系统API发布为开放平台 2.0 API：参数取自其输入、输出参数
 */
public class OpenApiFormIscExternalApi extends OpenApiFromIscScriptApi {
}
