/*
 * Reads the field lists of remote documents from integration objects (isc_metadata_schema) already
 * synchronized for a connection, without calling the remote system. Entities are matched by full
 * name and connection record; entries are loaded by the integration object's id.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 星空单据的元数据：同步到集成对象（isc_metadata_schema，所属连接 data_source_link）的字段
 * （prop_name、data_type、data_schema、is_primary_key）
 */
public class QueryCloudData {

	/** 单据（全名）的字段 */
	public static DynamicObjectCollection getEntityMeta(K3CloudProxyContext ctx, String entity) {
		DynamicObject schema = BusinessDataServiceHelper.loadSingle("isc_metadata_schema", null,
				new QFilter[] { new QFilter("full_name", "=", entity).and("data_source_link", "=",
						ctx.getConfig().getPkValue()) });
		if (schema == null) {
			// Fails with the connection number and entity name, telling the user to synchronize
			// metadata first.
			throw new IscBizException(String.format(ResManager.loadKDString("连接（%1$s）没有星空单据（%2$s）的集成对象，请先同步元数据。",
					"QueryCloudData_0", "isc-iscb-platform-core"), ctx.getConfig().getString("number"), entity));
		}
		// The properties collection of the matched schema is returned directly.
		return schema.getDynamicObjectCollection("properties");
	}

	/** 分录（其集成对象的主键）的字段 */
	public static DynamicObjectCollection getEntryMeta(K3CloudProxyContext ctx, Object schema) {
		// schema is turned into the record id by D.l and loaded directly, with no connection
		// filter.
		return BusinessDataServiceHelper.loadSingle(D.l(schema), "isc_metadata_schema")
				.getDynamicObjectCollection("properties");
	}
}
