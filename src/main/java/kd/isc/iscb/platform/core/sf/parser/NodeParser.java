/*
 * Contract that ServiceFlowParser uses to turn one design node map into the node being built.
 */
package kd.isc.iscb.platform.core.sf.parser;

import java.util.Map;

import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 流程节点的解析器：按节点的配置项构建节点
 */
public interface NodeParser {
	void parse(NodeBuilder node, Map<String, Object> item);
}
