/*
 * Finds a service-flow API record by number through the cached loader and fails with a localized
 * error naming the number when none matches.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 服务流程 API（isc_apic_by_sf）
 */
public class ServiceFlowApi {
	public static DynamicObject getByNumber(String apiNumber) {
		// Only the id field is selected, so a caller needing other fields must load the record
		// again by this id.
		DynamicObject api = BusinessDataServiceHelper.loadSingleFromCache("isc_apic_by_sf", "id",
				new QFilter[] { new QFilter("number", "=", apiNumber) });
		if (api == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("编码为%s的服务流程API不存在。", "ServiceFlowApi_0",
					"isc-iscb-platform-core"), apiNumber));
		}
		return api;
	}
}
