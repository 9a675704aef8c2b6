/*
 * Supports reading an entry table of the source. getSelectedFields builds an ordered,
 * de-duplicated set of column names to read. checkRelations then confirms that each of those
 * columns exists in the table schema and raises IscBizException for the first one that does not.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 源端取数 SQL 的辅助：分录表要读取的字段及其校验
 */
public class SQLUtil {

	/**
	 * 分录表要读取的字段：主键、关联主表的字段，以及映射中用到的“分录标识.字段”
	 */
	public static Set<String> getSelectedFields(Schema table, String entryKey, DataCopyProvider provider) {
		Set<String> fields = new LinkedHashSet<String>();
		// A table without a primary key contributes no key column.
		if (table.getPrimaryKeyName() != null) {
			fields.add(table.getPrimaryKeyName());
		}
		// The master field is lower-cased, while the primary key name is added as the schema
		// reports it.
		fields.add(provider.getSourceEntryTables().get(entryKey).getB().toLowerCase());
		String prefix = entryKey + ".";
		for (DynamicObject m : provider.getScheme().getDynamicObjectCollection("mapping")) {
			String src = m.getString("src_column");
			if (src.startsWith(prefix)) {
				// For example, with entryKey "detail" and mappings "detail.Amount" and "number",
				// the result is {primary key, master field, "amount"}. The LinkedHashSet drops a
				// mapped column that repeats the master field.
				fields.add(src.substring(prefix.length()).toLowerCase());
			}
		}
		return fields;
	}

	/**
	 * 要读取的字段都必须是表中的字段
	 */
	public static void checkRelations(DataCopyProvider provider, Set<String> fields, String entryKey, String kind,
			String kindTitle) {
		// The schema comes from the cached entry tables of the provider, under the same entry key.
		Schema table = provider.getSourceEntryTables().get(entryKey).getA();
		for (String field : fields) {
			if (table.getField(field) == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("%1$s“%2$s”（%3$s：%4$s）中没有字段“%5$s”。",
						"SQLUtil_0", "isc-iscb-platform-core"), kindTitle, entryKey, kind, table.getName(), field));
			}
		}
	}
}
