/*
 * Represents a data source as its number and connection id. One instance per record is built by
 * the factory registered in the static block and cached in CacheableObjectManager. Lookups go by
 * id, by number or by connection; the connection lookup queries for a matching record and returns
 * that record's cached instance.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 数据源（isc_data_source）：编码及其业务系统连接，按单据缓存
 */
public class DataSource {
	private static final String ENTITY = "isc_data_source";

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<DataSource>() {
			@Override
			public String entityType() {
				return ENTITY;
			}

			@Override
			public DataSource create(DynamicObject cfg) {
				// Number and connection id are copied at creation, so later edits to the record
				// are not seen until the cache is cleared.
				return new DataSource(cfg.getString("number"), cfg.getLong("dblink_id"));
			}

			@Override
			public Class<DataSource> target() {
				return DataSource.class;
			}
		});
	}

	private final String number;
	private final long dbLinkId;

	private DataSource(String number, long dbLinkId) {
		this.number = number;
		this.dbLinkId = dbLinkId;
	}

	public static DataSource get(long id) {
		return CacheableObjectManager.get(DataSource.class, id);
	}

	public static DataSource get(String number) {
		return CacheableObjectManager.getByNumber(DataSource.class, number);
	}

	/** 业务系统连接的（第一个）数据源 */
	public static DataSource getOneByDbLink(long dbLinkId) {
		// No ordering is applied, so with several data sources on one connection the query decides
		// which one is returned.
		DynamicObject cfg = BusinessDataServiceHelper.loadSingle(ENTITY, "id",
				new QFilter[] { new QFilter("dblink", "=", dbLinkId) });
		if (cfg == null) {
			// Unlike get(String), which returns null for an unknown number, a connection with no
			// data source fails here.
			throw new IscBizException(String.format("No data source of the connection %s.", dbLinkId));
		}
		return get(cfg.getLong("id"));
	}

	public String getNumber() {
		return number;
	}

	public long getDbLinkId() {
		return dbLinkId;
	}

	/**
	 * Returns the same value as getDbLinkId.
	 */
	public long getDbLink() {
		return dbLinkId;
	}
}
