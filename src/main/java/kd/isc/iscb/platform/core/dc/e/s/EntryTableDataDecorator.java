/*
 * Fills a source record with the rows of its entry tables before the record is copied. For each
 * configured entry table, decorate builds a parameterised SELECT with generateSelect, runs it on
 * the source connection with the record's primary key value as the only parameter, and stores the
 * rows as a list under the entry's key. toList reads the rows into maps and stops with an error
 * once their combined size passes a tenant limit.
 */
package kd.isc.iscb.platform.core.dc.e.s;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.DataCopyDebugger;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.misc.Triple;

public class EntryTableDataDecorator implements SourceDataDecorator {

	@Override
	public void registerLine(DataCopyParam dataCopyParam) {
		// Registers the debug point that decorate later traps on, so both must use the same
		// "entries_table_read" key.
		DataCopyDebugger.registerLine(dataCopyParam, "entries_table_read", ResManager.loadKDString("分录表读取", "EntryTableDataDecorator_1", "isc-iscb-platform-core", new Object[0]));
	}

	@Override
	public void decorate(Map<String, Object> data, DataCopyProvider param) {
		DataCopyDebugger.trap(param, "entries_table_read", data, null);
		// A null key means the source object has no single-field primary key, so there is no one
		// value to match entry rows against.
		String pk = param.getSourcePrimaryKey();
		if (pk == null)
			throw new IscBizException(String.format(ResManager.loadKDString("“%1$s（%2$s）”源对象没有单字段主键，不支持分录表取数特性。", "EntryTableDataDecorator_5", "isc-iscb-platform-core", new Object[0]), param.getSourceSchema().get("name"), param.getSourceSchema().get("number")));
		Object id = data.get(pk);
		if (id == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("“%1$s（%2$s）”源数据没有提供主键字段值，请选择源对象的主键字段“%3$s”。", "EntryTableDataDecorator_6", "isc-iscb-platform-core", new Object[0]), param.getSourceSchema().get("name"), param.getSourceSchema().get("number"), pk));
		}
		// In each triple, A is the entry table schema, B names the field in that table that holds
		// the parent key, and C is an optional ORDER BY expression.
		for (Map.Entry<String, Triple<Schema, String, String>> e : param.getSourceEntryTables().entrySet()) {
			Triple<Schema, String, String> p = e.getValue();
			Column master_field = p.getA().getField(p.getB());
			// The parent id is converted using the entry table's master field, so the parameter
			// and its SQL type match the WHERE column.
			Object master = master_field.toSqlParam(id);
			String sql = generateSelect(e, param);
			ObjectReader<DataRow> reader = param.getSourceConnection().executeQuery(sql, Collections.singletonList(master), Collections.singletonList(master_field.getSqlType()));
			List<?> entries = toList(reader, p.getA(), master_field, master);
			// A non-null previous value means the data already had a property with this entry's
			// name, which is reported as a duplicate.
			Object old = data.put(e.getKey(), entries);
			if (old != null) {
				throw new IscBizException(
						String.format(ResManager.loadKDString("源数据属性名（%s）重复。", "EntryTableDataDecorator_7", "isc-iscb-platform-core", new Object[0]), e.getKey()));
			}
		}
	}

	/**
	 * The "$id" property copies each row's primary key, and the reader is closed in finally
	 * whether reading ends normally or by the size error.
	 */
	private static List<Map<String, Object>> toList(ObjectReader<DataRow> reader, Schema schema, Column master_field, Object master) {
		try {
			String pk = schema.getPrimaryKeyName();
			List<Map<String, Object>> list = new ArrayList<>();
			int totalBytes = 0;
			int maxEntryRecordSize = getMaxEntryRecordSize();
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				Map<String, Object> item = row.toMap();
				item.put("$id", item.get(pk));

				// The size is summed and checked after every row. With the default 20,000,000
				// limit and rows of 1,000,000 bytes each, the 21st row brings the total to
				// 21,000,000 and throws before it is added.
				totalBytes += DbUtil.getObjectSize(item);
				// 检查长度以防超大内存溢出
				checkTotalBytes(totalBytes, schema, maxEntryRecordSize, master_field, master);

				list.add(item);
			}
			return list;
		} finally {
			reader.close();
		}
	}

	private static void checkTotalBytes(long totalBytes, Schema schema, int maxEntryRecordSize, Column master_field, Object master) {
		if (totalBytes > maxEntryRecordSize) {
			String tips = String.format(ResManager.loadKDString("根据字段%1$s（值：%2$s）关联查询分录表“%3$s”的结果集超过了限制（字节数：%4$s），请调整业务实现以减少查询数据量，或联系管理员调整租户参数“ISC_ENTRY_QUERY_MAX_SIZE”提高上限。", "EntryTableDataDecorator_11", "isc-iscb-platform-core", new Object[0]), master_field, master, schema.getName(), maxEntryRecordSize);
			throw new IscBizException(tips);
		}

	}

	private static int getMaxEntryRecordSize() {
		// A zero or negative tenant value falls back to the built-in limit of 20,000,000 bytes.
		int maxSize = D.i(ContextUtil.getTenantProperty("ISC_ENTRY_QUERY_MAX_SIZE"));
		if (maxSize <= 0) {
			return 20 * 1000 * 1000;
		}
		return maxSize;
	}

	/**
	 * Produces "SELECT f1,f2 FROM <quoted table> WHERE <master column>=? ORDER BY <C>", leaving
	 * out ORDER BY when C is null. The single placeholder matches the single parameter that
	 * decorate passes.
	 */
	private String generateSelect(Map.Entry<String, Triple<Schema, String, String>> e, DataCopyProvider param) {
		Triple<Schema, String, String> p = e.getValue();
		Schema table = p.getA();
		Set<String> fieldSet = SQLUtil.getSelectedFields(table, e.getKey(), param);
		// Field relations are checked before any SQL is built, so an invalid selection fails
		// without a query being run.
		SQLUtil.checkRelations(param, fieldSet, e.getKey(), "entry_table", ResManager.loadKDString("分录", "EntryTableDataDecorator_4", "isc-iscb-platform-core", new Object[0]));
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append(StringUtil.join(fieldSet, ","));
		sql.append(" FROM ").append(table.getQuotedName());
		String master = table.getField(p.getB()).getBinding();
		sql.append(" WHERE ").append(master).append("=?");
		if (p.getC() != null) {
			sql.append(" ORDER BY ").append(p.getC());
		}
		return sql.toString();
	}

}
