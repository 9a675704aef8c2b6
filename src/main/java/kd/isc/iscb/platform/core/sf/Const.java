package kd.isc.iscb.platform.core.sf;

/**
 * 服务流程的常量
 */
public interface Const {
}
