/*
 * Gives data copy code the source side it reads from: schema record, scheme, primary key, entry
 * tables and connection, as passed to SourceDataDecorator.decorate.
 */
package kd.isc.iscb.platform.core.dc.meta;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.misc.Triple;

/**
 * 数据集成的源端：源对象、主键、分录表及源系统连接
 */
public interface DataCopyProvider {
	/** 源对象的单字段主键，没有单字段主键时为 null */
	String getSourcePrimaryKey();

	DynamicObject getSourceSchema();

	/** 数据集成方案，其中 mapping 为字段映射 */
	DynamicObject getScheme();

	/** 分录标识 -&gt; (分录表, 关联主表的字段, 排序) */
	Map<String, Triple<Schema, String, String>> getSourceEntryTables();

	ConnectionWrapper getSourceConnection();
}
