/*
 * Loads a service flow definition by id from the business-data cache. When none exists it throws a
 * localized IscBizException naming the id, so callers never receive null.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 服务流程（isc_service_flow）的定义
 */
public class ServiceFlow {
	public static DynamicObject get(long defineId) {
		DynamicObject flow = BusinessDataServiceHelper.loadSingleFromCache(defineId, "isc_service_flow");
		if (flow == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("服务流程（%s）不存在。", "ServiceFlow_0",
					"isc-iscb-platform-core"), defineId));
		}
		return flow;
	}
}
