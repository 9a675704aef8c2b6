/*
 * Resolves a caller number to a registered isc_apic_caller record and keeps only that record's id.
 */
package kd.isc.iscb.platform.core.apic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 登记的 API 调用者（isc_apic_caller）
 */
public class IscApiCaller {
	private final long id;

	private IscApiCaller(long id) {
		this.id = id;
	}

	/** 编码对应的调用者，未登记时为 null */
	public static IscApiCaller get(String callerNumber) {
		// A null number returns null without running a query. Otherwise the lookup uses the cached
		// single-record load, filtered by number.
		DynamicObject caller = callerNumber == null ? null : BusinessDataServiceHelper.loadSingleFromCache("isc_apic_caller", "id",
				new QFilter[] { new QFilter("number", "=", callerNumber) });
		return caller == null ? null : new IscApiCaller(caller.getLong("id"));
	}

	public long getId() {
		return id;
	}
}
