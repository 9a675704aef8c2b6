package kd.isc.iscb.platform.core.datacomp;

import java.sql.Types;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据对比执行的结果：成功、失败及错误日志（isc_data_comp_log）
 */
public class DataCompTask {

	public static void setSuccess(DataCompParam param) {
		// Writes state S, the four counters, and both end and modified time. The value list and
		// type list must stay in the same order.
		Counter c = param.getCounter();
		String sql = "UPDATE t_isc_data_comp_exe SET fstate='S', ftotal_count=?, fsuccess_count=?, ffailed_count=?, fnot_exist_count=?, fend_time=?, fmodified_time=? WHERE fid=?";
		DataCompTaskState.update(sql,
				D.asList(c.getTotal_count(), c.getSuccess_count(), c.getFailed_count(), c.getNot_exist_count(),
						DataCompTaskState.now(), DataCompTaskState.now(), DataCompTaskState.id(param)),
				D.asList(Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.TIMESTAMP, Types.TIMESTAMP,
						Types.BIGINT));
	}

	/**
	 * 保存错误日志：对比的源单、目标单及数据可以为空
	 */
	public static void saveErrorLog(DataCompParam param, Throwable error, Object srcBill, Object tarBill,
			Object srcData, Object tarData) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_data_comp_log");
		log.set("execution", DataCompTaskState.id(param));
		// The message is capped at 2000 characters. The stack is stored in full.
		log.set("message", StringUtil.trim(StringUtil.getCascadeMessage(error), 2000));
		log.set("stack", StringUtil.toString(error));
		log.set("src_bill", D.s(srcBill));
		log.set("tar_bill", D.s(tarBill));
		// Null data stays null rather than being stored as JSON.
		log.set("src_data", srcData == null ? null : Json.toString(srcData));
		log.set("tar_data", tarData == null ? null : Json.toString(tarData));
		log.set("created_time", DataCompTaskState.now());
		SaveServiceHelper.save(new DynamicObject[] { log });
	}

	/**
	 * 设置执行失败；isFinal 为 true 时结束执行
	 */
	public static void setFailed(DataCompParam param, Throwable error, boolean isFinal) {
		// Final: state F with the end time set. Not final: state W with the end time cleared to
		// null, so the execution stays open. The error text is capped at 2000 characters.
		String sql = "UPDATE t_isc_data_comp_exe SET fstate=?, ferror=?, fend_time=?, fmodified_time=? WHERE fid=?";
		DataCompTaskState.update(sql,
				D.asList(isFinal ? "F" : "W", StringUtil.trim(StringUtil.getCascadeMessage(error), 2000),
						isFinal ? DataCompTaskState.now() : null, DataCompTaskState.now(), DataCompTaskState.id(param)),
				D.asList(Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT));
	}
}
