package kd.isc.iscb.platform.core.content.searcher;

/**
 * 连接器
 */
public class ConnectionTypeSearcher {
}
