package kd.isc.iscb.platform.core.dc;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.params.Callback;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据集成执行结果（isc_data_copy_execution）：创建、执行、成功、失败、重新调度及执行日志
 */
public class DataCopyTask {
	/**
	 * Log messages are trimmed to 290 characters. Longer text is also kept whole in message_tag.
	 */
	static final int MESSAGE_LENGTH = 290;

	/** 执行结果的发起方式 */
	public enum InitType {
		/** 自动补偿：值转换规则找不到目标值、数据对比发现缺失或未更新的数据时 */
		AUTO_COM,
		/** 由启动方案 API 发起 */
		API
	}

	public static String trim(String s) {
		return StringUtil.trim(s, MESSAGE_LENGTH);
	}

	/**
	 * 创建执行结果：启动方案的集成方案，data 为过滤条件（$is_filter、$filter_items）或推送的数据；
	 * callback 为结束时通知的 Callback 实现类名，jobMutexId 为后台任务互斥（空时取启动方案的），number 为空时自动编号
	 */
	public static DynamicObject create(DynamicObject trigger, Object callback, Object jobMutexId, Object number,
			Map<String, Object> data, InitType initType, String srcDataSource, String tarDataSource) {
		DynamicObject execution = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_execution");
		long id = IDService.get().genLongId();
		execution.set("id", id);
		// Default number is the trigger number, "_" and the new id, e.g. "T01_12345".
		execution.set("number", number == null ? trigger.getString("number") + "_" + id : D.s(number));
		// A new execution starts in state C with execute_count 0.
		execution.set("state", "C");
		execution.set("execute_count", 0);
		// A null jobMutexId falls back to the trigger's job_mutex.
		execution.set("job_mutex", jobMutexId == null ? trigger.getLong("job_mutex") : D.l(jobMutexId));
		execution.set("data_copy_trigger", trigger.getPkValue());
		execution.set("data_copy_schama", trigger.getLong("data_copy_id"));
		execution.set("data_tag", data == null ? null : Json.toString(data));
		execution.set("init_type", initType.name());
		execution.set("src_data_source", srcDataSource);
		execution.set("tar_data_source", tarDataSource);
		execution.set("callback", D.s(callback));
		execution.set("modified_time", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { execution });
		// Reloaded after save, so the caller gets the stored form.
		return BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_execution");
	}

	/**
	 * 在当前线程执行，返回处理的总行数；执行失败时抛出其错误
	 */
	public static int execute(DynamicObject execution) {
		long id = execution.getLong("id");
		// Runs synchronously on this thread. The outcome is read back from the database because
		// finish writes state by SQL, not into the object passed in.
		new DataCopyThread(id, true).run();
		DynamicObject result = BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_execution");
		// Any state but S, including a failure waiting for retry, is thrown with the number and
		// the stored error.
		if (!"S".equals(result.getString("state"))) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据集成（%1$s）执行失败：%2$s",
					"DataCopyTask_0", "isc-iscb-platform-core"), result.getString("number"), result.getString("error")));
		}
		return result.getInt("total_count");
	}

	public static Callback getCallback(DynamicObject execution) {
		String className = D.s(execution.get("callback"));
		// No callback class gives null. Otherwise each call creates a new instance by reflection.
		return className == null ? null : ReflectionUtil.<Callback>newInstance(className);
	}

	public static void setSuccess(DataCopyParam param, Callback callback) {
		// The row is updated before the callback, so the reloaded execution it receives already
		// holds the final state and counters.
		finish(param, "S", null, true);
		if (callback != null) {
			callback.onSuccess(reload(param));
		}
	}

	/**
	 * 设置执行失败；isFinal 为 false 时等待重试
	 */
	public static void setFailed(DataCopyParam param, Throwable error, Callback callback, boolean isFinal) {
		// State is F either way. isFinal false leaves the end time null.
		finish(param, "F", StringUtil.trim(StringUtil.getCascadeMessage(error), 2000), isFinal);
		if (callback != null) {
			// The callback runs on every failure, final or not.
			callback.onFailure(reload(param), error);
		}
	}

	private static void finish(DataCopyParam param, String state, String error, boolean end) {
		Counter c = param.getCounter();
		Timestamp now = DataCopyTaskState.now();
		DataCopyTaskState.update(
				"UPDATE t_isc_data_copy_execution SET fstate=?, ferror=?, ftotal_count=?, fsuccess_count=?, ffailed_count=?,"
						+ " fend_time=?, fmodified_time=? WHERE fid=?",
				D.asList(state, error, c.getTotal(), c.getSuccess(), c.getFailed(), end ? now : null, now,
						param.getExecution().getPkValue()),
				D.asList(Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.TIMESTAMP,
						Types.TIMESTAMP, Types.BIGINT));
	}

	private static DynamicObject reload(DataCopyParam param) {
		return BusinessDataServiceHelper.loadSingle(param.getExecution().getPkValue(), "isc_data_copy_execution");
	}

	/**
	 * 执行日志：错误及出错的源数据、目标数据
	 */
	public static void saveErrorLog(DataCopyParam param, Throwable error, Object srcData, Object tarData) {
		DynamicObject execution = param.getExecution();
		String s = StringUtil.toString(error);
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_exec_log");
		log.set("data_copy_execution", execution.getPkValue());
		log.set("data_copy_trigger", execution.get("data_copy_trigger"));
		log.set("data_copy_schema", execution.get("data_copy_schama"));
		log.set("server_id", NetUtil.getServerId());
		log.set("created_time", DataCopyTaskState.now());
		log.set("message", trim(s));
		// message_tag is filled only when the text is longer than 290 characters, and then holds
		// the full text.
		log.set("message_tag", s.length() > MESSAGE_LENGTH ? s : null);
		log.set("state", "F");
		log.set("src_data", srcData == null ? null : Json.toString(srcData));
		log.set("tar_data", tarData == null ? null : Json.toString(tarData));
		OperationServiceHelper.executeOperate("save", "isc_data_copy_exec_log", new DynamicObject[] { log },
				OperateOption.create());
	}

	/** 在指定时间再次执行 */
	public static void reschedule(DynamicObject execution, Timestamp scheduleTime) {
		JobEngine.submit(new DataCopyJob(execution.getString("number"), false, execution.getLong("id"), false,
				execution.getLong("job_mutex_id")), scheduleTime);
	}
}
