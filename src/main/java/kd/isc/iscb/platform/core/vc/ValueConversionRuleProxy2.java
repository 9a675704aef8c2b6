/*
 * Wraps a value conversion rule so that its results are cached per source and target dblink pair,
 * and so that a failed lookup can run a data copy task to fetch the missing record and then retry.
 * cast checks the app cache through get2, falls back to the wrapped rule, runs doDataCopy when the
 * config has a data_copy_trigger, and stores the outcome through save2, with NULL_CONSTANT
 * standing for an empty result. doDataCopy filters on the source schema's primary key and requires
 * the task to copy exactly one row. The remaining interface methods delegate to the wrapped rule.
 */
package kd.isc.iscb.platform.core.vc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.meta.MetaUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ValueConversionRuleProxy2 implements ValueConversionRule {
	/**
	 * Stored in place of a null result, since save2 ignores null values.
	 */
	private static final String NULL_CONSTANT = "NULL_CONSTANT";
	private ValueConversionRule rule;
	/**
	 * The dblink ids form part of the cache key and pick the data sources used for the data copy.
	 */
	private long srcDblinkID;
	private long tarDblinkID;

	ValueConversionRuleProxy2(ValueConversionRule rule, long srcDblinkID, long tarDblinkID) {
		this.rule = rule;
		this.srcDblinkID = srcDblinkID;
		this.tarDblinkID = tarDblinkID;
	}

	@Override
	public DynamicObject getRuleConfig() {
		return this.rule.getRuleConfig();
	}

	@Override
	public ConnectionWrapper getSourceConnection() {
		return this.rule.getSourceConnection();
	}

	@Override
	public ConnectionWrapper getTargetConnection() {
		return this.rule.getTargetConnection();
	}

	@Override
	public Object cast(String src) {

		if (src == null)
			return null;
		// A hit returns the cached String straight away, without calling the wrapped rule.
		Object tar = ValueConversionCacheManage.get2(rule, src, srcDblinkID, tarDblinkID);
		// A cached NULL_CONSTANT counts as a miss, so empty results are converted again on every
		// call.
		if (tar == null || tar.equals(NULL_CONSTANT)) {
			tar = this.rule.cast(src);
			// 当转换结果为空且有数据交换时，出发数据集成，后再转换
			if (tar == null) {
				// Without a data_copy_trigger entry, a null result is simply cached as
				// NULL_CONSTANT and returned as null.
				if (this.rule.getRuleConfig().get("data_copy_trigger") != null) {
					String execution = doDataCopy(src);
					// Retries once after copying; a result that is still null throws and names the
					// execution number.
					tar = this.rule.cast(src);
					if (tar == null)
						throw new IscBizException(
								String.format(
										ResManager.loadKDString(
												"数据集成执行结果（%s）从源系统同步了1行数据到目标系统，但值转换规则执行结果仍然为空，请检查该启动方案与值转换规则是否匹配。",
												"ValueConversionRuleProxy_6", "isc-iscb-platform-core",
												new Object[0]),
										execution));
				}
			}

			// tar can only be null here when no trigger is configured, because the trigger path
			// throws otherwise.
			ValueConversionCacheManage.save2(this.rule, src, tar == null ? NULL_CONSTANT : tar, srcDblinkID, tarDblinkID);
		}
		return tar;
	}

	private String doDataCopy(String src) {

		// The key is resolved first so that a schema without a single-field key fails before any
		// task is created.
		String pk = getSourcePrimaryKey();

		Map<String, Object> data = prepareDataCopyFilter(src, pk);

		long id = D.l(this.rule.getRuleConfig().get("data_copy_trigger_id"));

		DynamicObject trigger = DataCopyTrigger.get(id);
		
		// The data sources come from this proxy's dblinks, not the rule's configured sources, so
		// the copy runs between the systems actually connected.
		DataSource srcDataSource = DataSource.getOneByDbLink(srcDblinkID);
		DataSource tarDataSource = DataSource.getOneByDbLink(tarDblinkID);
		
		DynamicObject execution = DataCopyTask.create(trigger, null, null, null, data, DataCopyTask.InitType.AUTO_COM, srcDataSource.getNumber(), tarDataSource.getNumber());
		int count = DataCopyTask.execute(execution);
		// Exactly one copied row is accepted; 0 or 2 rows throw with the execution number and the
		// count.
		if (count == 1) {
			return execution.getString("number");
		}
		throw new IscBizException(
				String.format(ResManager.loadKDString("数据集成执行结果（%1$s）的总行数是%2$s行，不符合自动数据集成的要求。",
						"ValueConversionRuleProxy_7", "isc-iscb-platform-core", new Object[0]), execution.get("number"),
						count));
	}

	/**
	 * Builds a single condition such as column "id" = "A", with empty brackets and link, and marks
	 * it active through $is_filter.
	 */
	private Map<String, Object> prepareDataCopyFilter(String src, String pk) {
		List<Map<String, Object>> filterList = new ArrayList<Map<String, Object>>(1);
		Map<String, Object> filter = new HashMap<>(6);
		filter.put("filter_left_bracket", "");
		filter.put("filter_column", pk);
		filter.put("filter_compare", "=");
		filter.put("filter_value", src);
		filter.put("filter_right_bracket", "");
		filter.put("filter_link", "");
		filterList.add(filter);

		Map<String, Object> data = new HashMap<>(2);
		data.put("$is_filter", Boolean.TRUE);
		data.put("$filter_items", filterList);
		return data;
	}

	/**
	 * The schema comes from source_data_schema_id; a null key from MetaUtil is reported as an
	 * object without a single-field primary key.
	 */
	private String getSourcePrimaryKey() {
		long id = D.l(this.rule.getRuleConfig().get("source_data_schema_id"));
		DynamicObject meta = MetaDataSchema.get(id);
		String pk = MetaUtil.getPrimaryKey(meta);
		if (pk == null) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("集成对象（%s）不是单字段主键，不支持值转换规则的自动数据集成。",
							"ValueConversionRuleProxy_8", "isc-iscb-platform-core", new Object[0]),
					meta.get("full_name")));
		}
		return pk;
	}

	@Override
	public boolean useDbCache() {
		return this.rule.useDbCache();
	}

	@Override
	public boolean useRedisCache() {
		return this.rule.useRedisCache();
	}
}
