/*
 * run sets the running flag, which DataCopyTaskState reads to decide whether to keep saving
 * progress. It adds an EntryTableDataDecorator only when the scheme defines entry tables and
 * registers that decorator's debug line. copyRows then streams the source rows, decorates each
 * one, and writes it through write, counting successes and failures. The finally block clears the
 * flag and closes the source connection even when copying throws. Only after that is the failure
 * count checked.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.connector.self.RetrieveData;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.e.s.EntryTableDataDecorator;
import kd.isc.iscb.platform.core.dc.e.s.SourceDataDecorator;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * 执行一次数据集成：按方案的字段映射把源对象的数据（经过滤）逐行写入目标对象，
 * 映射中标为关键字的字段用来查找已有的目标数据（找到则更新，否则新增）；
 * “分录标识.字段”映射到“目标分录.字段”，分录数据来自分录表。
 * 某行失败时记录错误日志并继续，最后有失败行则本次执行失败。
 */
public class DataCopyRunner {
	private final DataCopyParam param;
	private volatile boolean running;

	public DataCopyRunner(DynamicObject execution) {
		this.param = new DataCopyParam(execution);
	}

	public DataCopyParam getParam() {
		return param;
	}

	public boolean isRunning() {
		return running;
	}

	public void run() {
		running = true;
		try {
			List<SourceDataDecorator> decorators = param.getSourceEntryTables().isEmpty()
					? Collections.<SourceDataDecorator>emptyList()
					: Collections.<SourceDataDecorator>singletonList(new EntryTableDataDecorator());
			for (SourceDataDecorator decorator : decorators) {
				decorator.registerLine(param);
			}
			copyRows(decorators);
		} finally {
			running = false;
			param.closeSourceConnection();
		}
		// This check is reached only when copyRows completed. For example, 100 rows with 3
		// failures are all processed before the exception reports 3.
		if (param.getCounter().getFailed() > 0) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据集成（%1$s）有%2$s行数据失败，详见执行日志。",
					"DataCopyRunner_0", "isc-iscb-platform-core"), param.getExecution().getString("number"),
					param.getCounter().getFailed()));
		}
	}

	private void copyRows(List<SourceDataDecorator> decorators) {
		// Only source columns without a dot are requested from RetrieveData; "entry.field" columns
		// are filled in by the entry table decorator.
		Map<String, Object> requires = new LinkedHashMap<String, Object>();
		for (DynamicObject m : param.getScheme().getDynamicObjectCollection("mapping")) {
			String src = m.getString("src_column");
			if (src.indexOf('.') < 0) {
				requires.put(src, 1);
			}
		}
		// try-with-resources closes the reader when the loop ends, when a row is cancelled, and
		// when any other exception leaves the loop.
		try (ObjectReader<Map<String, Object>> reader = RetrieveData.get(param.getSourceEntity(), requires,
				param.getFilters(), null)) {
			for (Map<String, Object> row = reader.read(); row != null; row = reader.read()) {
				// The cancel signal is checked once per row, so a cancellation takes effect
				// between rows.
				SignalManager.checkCancelSignal();
				try {
					for (SourceDataDecorator decorator : decorators) {
						decorator.decorate(row, param);
					}
					write(row);
					param.getCounter().addSuccess();
				} catch (TaskCancelException e) {
					throw e;
				} catch (RuntimeException e) {
					param.getCounter().addFailed();
					// A failing row is counted and logged with its data, and the loop moves on to
					// the next row.
					DataCopyTask.saveErrorLog(param, e, row, null);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void write(Map<String, Object> row) {
		String entity = param.getTargetEntity();
		EntityType type = EntityMetadataCache.getDataEntityType(entity);
		// A target found through the key mappings is updated in place; otherwise a new target
		// object is created.
		DynamicObject target = findTarget(row, param.getScheme().getDynamicObjectCollection("mapping"), type);
		if (target == null) {
			target = BusinessDataServiceHelper.newDynamicObject(entity);
		}
		Map<String, List<DynamicObject>> entryMappings = new LinkedHashMap<String, List<DynamicObject>>();
		for (DynamicObject m : param.getScheme().getDynamicObjectCollection("mapping")) {
			String tar = m.getString("tar_column");
			if (tar.indexOf('.') < 0) {
				target.set(tar, RetrieveData.cast(type, tar, row.get(m.getString("src_column"))));
			} else {
				// Mappings with a dotted target are grouped by target entry name, in mapping
				// order.
				entryMappings.computeIfAbsent(head(tar), k -> new ArrayList<DynamicObject>()).add(m);
			}
		}
		for (Map.Entry<String, List<DynamicObject>> entry : entryMappings.entrySet()) {
			DynamicObjectCollection rows = target.getDynamicObjectCollection(entry.getKey());
			// Existing entry rows are cleared, so the saved entry holds exactly one row per source
			// entry row, replacing any earlier rows rather than merging with them.
			rows.clear();
			// All mappings in a group read from the source entry named in the first mapping of
			// that group.
			String srcEntry = head(entry.getValue().get(0).getString("src_column"));
			for (Map<String, Object> srcRow : (List<Map<String, Object>>) row.get(srcEntry)) {
				DynamicObject tarRow = rows.addNew();
				for (DynamicObject m : entry.getValue()) {
					// For example, tar_column "lines.qty" with src_column "detail.amount" copies
					// each detail row's amount into the qty of the new lines row. Unlike header
					// fields, these values are not cast.
					tarRow.set(tail(m.getString("tar_column")), srcRow.get(tail(m.getString("src_column"))));
				}
			}
		}
		ExecutionData.execute(entity, target, "save");
	}

	/**
	 * head("detail.amount") is "detail" and tail is "amount"; for "a.b.c", head is "a" and tail is
	 * "b.c".
	 */
	private static String head(String path) {
		return path.substring(0, path.indexOf('.'));
	}

	private static String tail(String path) {
		return path.substring(path.indexOf('.') + 1);
	}

	/**
	 * 按映射中标为关键字的字段查找目标数据；没有关键字或找不到时为 null
	 */
	public static DynamicObject findTarget(Map<String, Object> row, Iterable<DynamicObject> mapping, EntityType type) {
		// Every key mapping adds an equality condition, and the conditions are joined with AND.
		// For example, keys number and org give number = x AND org = y, using values cast to the
		// target field types.
		QFilter filter = null;
		for (DynamicObject m : mapping) {
			if (m.getBoolean("is_key")) {
				String tar = m.getString("tar_column");
				QFilter f = new QFilter(tar, "=", RetrieveData.cast(type, tar, row.get(m.getString("src_column"))));
				filter = filter == null ? f : filter.and(f);
			}
		}
		return filter == null ? null
				: BusinessDataServiceHelper.loadSingle(type.getName(), null, new QFilter[] { filter });
	}
}
