/*
 * Turns the published JSON design of a service flow into an executable Flow, cached per flow id
 * together with the design text it came from. getFlow is the entry point. It reparses only when
 * the stored design text differs from the cached text. parse fills a FlowBuilder with attributes,
 * variables, resources keyed by alias, and one node per design entry through the registered
 * NodeParser. The static accessors read these attributes back from a built Flow. Node parsers call
 * getResource and parseExprGetter while the flow is being parsed.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.platform.core.sf.parser.n.ApiFunctionParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataFlowInvokeParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventWaitingParser;
import kd.isc.iscb.platform.core.sf.parser.n.MessageStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.NoticeSenderParser;
import kd.isc.iscb.platform.core.sf.parser.n.TimerWaitingParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

/**
 * 由服务流程（isc_service_flow）发布的设计（script_tag，JSON）构建流程：inputs、outputs、variables 为变量名，
 * resources 为引入的资源（alias、category、id、number、name），nodes 为按执行顺序的节点（id、type、title 及节点的配置项），
 * 另有 log_level、log_record_count、disable_trace。节点类型：EventStarter、MessageStarter、ApiFunction、NoticeSender、
 * DataFlowInvoke、TimerWaiting、EventWaiting。
 */
public class ServiceFlowParser {
	public static final String STARTER = "starter";
	private static final String RESOURCES = "resources";
	private static final String SERVICE_FLOW_ID = "service_flow_id";
	/**
	 * Keyed by the design's node type string. It is filled once in the static block and only read
	 * afterwards.
	 */
	private static final Map<String, NodeParser> PARSERS = new HashMap<>();
	/**
	 * Maps each flow id to the design text that was parsed and the Flow built from it. A
	 * ConcurrentHashMap is used, so lookups and replacements from different threads do not corrupt
	 * the map.
	 */
	private static final Map<Long, Map.Entry<String, Flow>> flows = new ConcurrentHashMap<>();

	static {
		PARSERS.put("EventStarter", new EventStarterParser());
		PARSERS.put("MessageStarter", new MessageStarterParser());
		PARSERS.put("ApiFunction", new ApiFunctionParser());
		PARSERS.put("NoticeSender", new NoticeSenderParser());
		PARSERS.put("DataFlowInvoke", new DataFlowInvokeParser());
		PARSERS.put("TimerWaiting", new TimerWaitingParser());
		PARSERS.put("EventWaiting", new EventWaitingParser());
	}

	/** 已发布的流程：服务流程发布后以其 id 运行 */
	public static long findReleasedFlowId(long defineId) {
		// Only the is_released flag is checked. The definition id itself is returned as the flow
		// id.
		DynamicObject define = ServiceFlow.get(defineId);
		if (!define.getBoolean("is_released")) {
			throw new IscBizException(String.format(ResManager.loadKDString("服务流程（%s）未发布。", "ServiceFlowParser_0",
					"isc-iscb-platform-core"), define.getString("number")));
		}
		return defineId;
	}

	/** 流程按发布的设计构建一次，设计改变（再次发布）后重新构建 */
	public static Flow getFlow(long flowId) {
		DynamicObject define = ServiceFlow.get(flowId);
		String design = define.getString("script_tag");
		Map.Entry<String, Flow> parsed = flows.get(flowId);
		// Entries are compared by design text. Republishing identical text reuses the cached Flow,
		// while any change in the text triggers a fresh parse that replaces the entry.
		if (parsed == null || !Objects.equals(parsed.getKey(), design)) {
			parsed = new AbstractMap.SimpleImmutableEntry<>(design, parse(flowId, define));
			flows.put(flowId, parsed);
		}
		return parsed.getValue();
	}

	@SuppressWarnings("unchecked")
	private static Flow parse(long flowId, DynamicObject define) {
		// The design text is read again from script_tag on the same define object whose text
		// getFlow compared.
		Map<String, Object> design = Json.toObject(define.getString("script_tag"));
		FlowBuilder builder = new FlowBuilder(flowId, define.getString("name"));
		// Stored so that getServiceFlowId can recover the definition id from a built Flow, for
		// example when ProcessRuntime.create fills the instance's flow field.
		builder.setAttribute(SERVICE_FLOW_ID, flowId);
		builder.setAttribute("flow_number", define.getString("number"));
		// These settings are copied as raw design values and may be null. Readers such as
		// getLogLevel and ProcessRuntime.getCurrentLogTotalCount interpret them.
		for (String name : new String[] { "log_level", "log_record_count", "disable_trace" }) {
			builder.setAttribute(name, design.get(name));
		}
		// list() treats a missing key as an empty list, so a design without inputs builds a flow
		// that has none.
		for (Object name : list(design, "inputs")) {
			builder.input((String) name);
		}
		for (Object name : list(design, "outputs")) {
			builder.output((String) name);
		}
		for (Object name : list(design, "variables")) {
			builder.variable((String) name);
		}
		Map<String, Resource> resources = new LinkedHashMap<>();
		// The category is upper-cased to match a ResourceCategory constant, so isc_data_source
		// becomes ISC_DATA_SOURCE. An unknown category makes valueOf throw
		// IllegalArgumentException. A repeated alias replaces the earlier entry.
		for (Object item : list(design, RESOURCES)) {
			Map<String, Object> res = (Map<String, Object>) item;
			resources.put(D.s(res.get("alias")), ResourceCategory.valueOf(D.s(res.get("category")).toUpperCase())
					.create(D.l(res.get("id")), D.s(res.get("number")), D.s(res.get("name"))));
		}
		// The resource map is set on the builder before any node is parsed, because node parsers
		// look resources up through getResource.
		builder.setAttribute(RESOURCES, resources);
		for (Object item : list(design, "nodes")) {
			Map<String, Object> node = (Map<String, Object>) item;
			// An unregistered type stops the whole parse, with a message naming the flow number,
			// the node title and the type.
			NodeParser parser = PARSERS.get(D.s(node.get("type")));
			if (parser == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("服务流程（%1$s）的节点（%2$s）类型（%3$s）不支持。",
						"ServiceFlowParser_1", "isc-iscb-platform-core"), define.getString("number"), node.get("title"), node.get("type")));
			}
			// Nodes are added in design order. Each parser receives the raw node map and reads its
			// own options from it.
			parser.parse(builder.node(D.s(node.get("id")), D.s(node.get("title"))), node);
		}
		return builder.build();
	}

	private static List<?> list(Map<String, Object> design, String key) {
		Object value = design.get(key);
		// A non-null value that is not a List fails here with ClassCastException.
		return value == null ? Collections.emptyList() : (List<?>) value;
	}

	public static long getServiceFlowId(Flow flow) {
		return D.l(flow.getAttribute(SERVICE_FLOW_ID));
	}

	public static Object getLogLevel(Flow flow) {
		return flow.getAttribute("log_level");
	}

	public static FlowStarter getStarter(Flow flow) {
		// Returns null when no starter node set the attribute. EventStarterParser and
		// MessageStarterParser both set it, so a later starter overwrites an earlier one.
		return (FlowStarter) flow.getAttribute(STARTER);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Resource> getResources(Flow flow) {
		return (Map<String, Resource>) flow.getAttribute(RESOURCES);
	}

	/** 流程引入的资源，没有引入时抛出异常 */
	@SuppressWarnings("unchecked")
	public static Resource getResource(FlowBuilder builder, String alias, String nodeTitle) {
		// Works only after parse has stored the resource map on the builder.
		Resource res = ((Map<String, Resource>) builder.getAttribute(RESOURCES)).get(alias);
		if (res == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("节点（%1$s）使用的资源（%2$s）没有引入。",
					"ServiceFlowParser_2", "isc-iscb-platform-core"), nodeTitle, alias));
		}
		return res;
	}

	/** 以流程变量计算的表达式 */
	public static ExprGetter parseExprGetter(FlowBuilder builder, String expr) {
		// The builder is not consulted. The expression is compiled on its own and kept together
		// with its source text, which toString returns.
		return new ExprGetter(expr, Script.compile(expr));
	}
}
