/*
 * License states of a connection; ConnectionInfo.isValid decides validity from each one.
 */
package kd.isc.iscb.platform.core.license.n;

/**
 * 连接的许可状态：免费、没有许可、占用许可
 */
public enum ConnectionState {
	free, no, yes
}
