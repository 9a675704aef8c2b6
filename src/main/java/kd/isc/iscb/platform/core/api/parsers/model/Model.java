package kd.isc.iscb.platform.core.api.parsers.model;

/**
 * 由 API 定义（OpenAPI 文档、curl 命令）解析得到的接口模型
 */
public interface Model {
}
