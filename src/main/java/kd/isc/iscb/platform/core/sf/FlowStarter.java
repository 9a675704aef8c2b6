package kd.isc.iscb.platform.core.sf;

/**
 * 流程的启动方式（由启动节点设置）
 */
public interface FlowStarter {
}
