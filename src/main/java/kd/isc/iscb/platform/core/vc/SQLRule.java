/*
 * Converts a value by running the rule's SQL on the target connection with the source as its only
 * parameter.
 */
package kd.isc.iscb.platform.core.vc;

import java.sql.Types;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * SQL：在目标系统执行规则的 SQL（参数 ? 为源值），结果为第一行第一列
 */
public class SQLRule extends AbstractValueConversionRule {
	public SQLRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		super(cfg, src, tar);
	}

	@Override
	public Object cast(String src) {
		try (ObjectReader<DataRow> reader = getTargetConnection().executeQuery(cfg.getString("sql"),
				Collections.<Object>singletonList(src), Collections.singletonList(Types.VARCHAR))) {
			DataRow row = reader.read();
			// Only the first row is read and its first value taken in the order DataRow gives; an
			// empty result gives null, and try-with-resources closes the reader either way.
			return row == null ? null : row.values().iterator().next();
		}
	}
}
