/*
 * Converts an OperationResult into a JSON-ready map for the JsonSerializer framework: getType
 * names the handled class and toJson builds the map.
 */
package kd.isc.iscb.platform.core.fn.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.isc.iscb.util.misc.JsonSerializer;

/**
 * 操作结果写为 JSON：success、成功的主键（successPkIds）及错误信息（errors）
 */
public class OperationResultSerializer extends JsonSerializer<OperationResult> {
	@Override
	public Class<OperationResult> getType() {
		return OperationResult.class;
	}

	@Override
	public Object toJson(OperationResult value) {
		// Only the message text of each error or validation info is kept; an operation with none
		// gives an empty list rather than a missing key.
		List<String> errors = new ArrayList<>();
		for (IOperateInfo info : value.getAllErrorOrValidateInfo()) {
			errors.add(info.getMessage());
		}
		// LinkedHashMap keeps the keys in the order success, successPkIds, errors in the written
		// JSON.
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("success", value.isSuccess());
		map.put("successPkIds", value.getSuccessPkIds());
		map.put("errors", errors);
		return map;
	}
}
