package kd.isc.iscb.platform.core.api.openapi;

/**
 * 发布到开放平台的 API 的常量
 */
public interface OpenApiConstFields {
}
