/*
 * Builds an open API record's request and response rows from a service flow. The released flow for
 * the API's service_flow_id supplies its input variables as top-level request rows. The response
 * rows are an id, an "output" struct, and the flow's output variables nested under that struct.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;

/**
 * 服务流程 API 发布为开放平台 2.0 API：请求参数为流程的输入变量，返回流程实例的 id 及输出变量（output）
 */
public class OpenApiFormIscFlowApi extends OpenApiVersion2Builder {

	private static Flow flow(DynamicObject api) {
		// Each entry builder calls this again, so the request rows and the response rows come from
		// two separate flow lookups.
		return ServiceFlowParser.getFlow(ServiceFlowParser.findReleasedFlowId(api.getLong("service_flow_id")));
	}

	@Override
	protected DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api) {
		DynamicObjectCollection entries = svc.getDynamicObjectCollection("bodyentryentity");
		// Clearing first makes the rows replace, not add to, those already on the record when an
		// API is published again.
		entries.clear();
		for (Variable v : flow(api).getInputVariables()) {
			// Each variable row uses the type name "unknown", parent 0 and level 1.
			IscApiUtil.addInputField(entries, 0L, IDService.get().genLongId(), 1, new OpenApiField(v.getName(), "unknown"));
		}
		return entries;
	}

	@Override
	protected DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api) {
		DynamicObjectCollection entries = svc.getDynamicObjectCollection("respentryentity");
		entries.clear();
		IscApiUtil.addOutputField(entries, 0L, IDService.get().genLongId(), 1, new OpenApiField("id", "long"));
		// The output row's id is kept so that each output variable row can point to it as its pid
		// at level 2.
		long outputId = IDService.get().genLongId();
		IscApiUtil.addOutputField(entries, 0L, outputId, 1, new OpenApiField("output", "STRUCT"));
		for (Variable v : flow(api).getOutputVariables()) {
			IscApiUtil.addOutputField(entries, outputId, IDService.get().genLongId(), 2, new OpenApiField(v.getName(), "unknown"));
		}
		return entries;
	}
}
