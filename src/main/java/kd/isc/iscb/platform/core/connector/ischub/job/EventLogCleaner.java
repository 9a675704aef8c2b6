package kd.isc.iscb.platform.core.connector.ischub.job;

/**
 * 集成中心事件日志的日志类别
 */
public class EventLogCleaner {
}
