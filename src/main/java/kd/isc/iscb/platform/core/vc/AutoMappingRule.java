/*
 * Maps a source primary key to a target key through a shared match field. It reads the match field
 * of the source row with that id, then finds the target row whose match field holds the same
 * value; a miss in either lookup gives null.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * 自动匹配：源对象中主键为源值的数据，按匹配字段（match_field，如编码）找到目标对象中匹配字段相同的数据，结果为其主键
 */
public class AutoMappingRule extends AbstractValueConversionRule {
	public AutoMappingRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		super(cfg, src, tar);
	}

	@Override
	public Object cast(String src) {
		String field = cfg.getString("match_field");
		String srcEntity = cfg.getDynamicObject("source_data_schema").getString("full_name");
		DynamicObject source = QueryServiceHelper.queryOne(srcEntity, field,
				new QFilter[] { new QFilter("id", "=", Long.valueOf(src)) });
		if (source == null) {
			return null;
		}
		String tarEntity = cfg.getDynamicObject("target_data_schema").getString("full_name");
		DynamicObject target = QueryServiceHelper.queryOne(tarEntity, "id",
				new QFilter[] { new QFilter(field, "=", source.get(field)) });
		// Only the target id is returned; no other target fields are read.
		return target == null ? null : target.get("id");
	}
}
