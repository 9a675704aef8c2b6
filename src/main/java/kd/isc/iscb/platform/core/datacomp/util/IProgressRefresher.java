package kd.isc.iscb.platform.core.datacomp.util;

/**
 * 数据对比进度的接收方
 */
public interface IProgressRefresher {
}
