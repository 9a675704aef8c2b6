/*
 * Dispatcher for external-system APIs stored under the entity isc_apic_for_external_api.
 * Validation always returns the result of IntegrateApiSupport.unprovided for that entity, and a
 * schema lookup throws UnsupportedOperationException.
 */
package kd.isc.iscb.platform.core.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.isc.iscb.platform.core.apic.IscApiMeta;

/**
 * 外部系统 API（isc_apic_for_external_api）的转发器：其执行由其它模块提供
 */
public class ExternalApiDispatcher extends AbstractApiDispatcher {
	public static final ExternalApiDispatcher INSTANCE = new ExternalApiDispatcher();

	@Override
	protected String getEntityNumber() {
		return "isc_apic_for_external_api";
	}

	@Override
	protected IscApiMeta getIscApiSchema(String apiNumber) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected ApiResult validateData(String apiNumber, DynamicObject metaApi) {
		return IntegrateApiSupport.unprovided(getEntityNumber());
	}
}
