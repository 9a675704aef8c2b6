package kd.isc.iscb.platform.core.connector;

/**
 * 连接工厂：创建某一类型的连接。工厂所在的包决定连接的许可分组。
 */
public abstract class ConnectionFactory {
}
