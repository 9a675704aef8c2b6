package kd.isc.iscb.platform.core.api.openapi.v2;

/**
 * 集成方案API发布为开放平台 2.0 API：参数取自其输入、输出参数
 */
public class OpenApiFormIscDCSchemaApi extends OpenApiFromIscScriptApi {
}
