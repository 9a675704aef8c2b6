package kd.isc.iscb.platform.core.api.quick;

/**
 * 由 HTTP 请求生成代码（curl 命令、集成脚本）
 */
public interface CodeGenerator {
    String generate(HttpItem httpItem);
}
