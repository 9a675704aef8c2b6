/*
 * Builds an API-call node. Input parameters become fixed values or compiled expressions, and
 * outputs map result names to variable setters. Both maps, the resolved API type, the API id and
 * the caller are handed to an ApiFunctionApplication.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.api.ApiResourceType;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.ApiFunctionApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 调用内部 API 的节点：API 的类别（api_type）和 id（api_id），调用者（caller），输入参数（inputs：name 及固定值
 * value 或表达式 expr），输出参数赋给的变量（outputs：name、var）
 */
public class ApiFunctionParser implements NodeParser {
	@SuppressWarnings("unchecked")
	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		Map<String, Object> input = new LinkedHashMap<>();
		// The design must give inputs and outputs as lists of maps, and their order is kept.
		for (Map<String, Object> param : (List<Map<String, Object>>) item.get("inputs")) {
			String expr = D.s(param.get("expr"));
			// expr takes precedence over value. {name: a, expr: x+1} stores an ExprGetter, while
			// {name: a, value: 5} stores 5 as it is.
			input.put(D.s(param.get("name")), expr == null ? param.get("value")
					: ServiceFlowParser.parseExprGetter(node.getFlowBuilder(), expr));
		}
		Map<String, ExprSetter> output = new LinkedHashMap<>();
		for (Map<String, Object> param : (List<Map<String, Object>>) item.get("outputs")) {
			String var = D.s(param.get("var"));
			// When var is absent, the output name is still recorded but with a null setter.
			output.put(D.s(param.get("name")), var == null ? null : new ExprSetter(var));
		}
		// An unknown api_type makes valueOf throw IllegalArgumentException.
		ApiResourceType type = ApiResourceType.valueOf(D.s(item.get("api_type")).toUpperCase());
		node.biz(new ApiFunctionApplication(D.l(item.get("api_id")), type, input, output, D.s(item.get("caller"))));
	}
}
