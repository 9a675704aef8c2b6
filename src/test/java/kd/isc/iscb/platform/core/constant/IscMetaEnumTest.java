/*
 * Checks the operation-log properties that IscMetaEnum.getMeta picks per entity. For
 * isc_job_mutex, a save gives a description built from max_threads and scope plus the record id as
 * SCHEMAID, while a delete gives an empty description. For isc_data_copy_exec_log, NUMBER is taken
 * from the linked execution record. An entity without its own entry falls back to the record's
 * number with an empty description.
 */
package kd.isc.iscb.platform.core.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.host.Example;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class IscMetaEnumTest {
	@Test
	void operationLogPropertiesFollowTheEntityAndOperation() throws Exception {
		Example.login();
		Example.seed("{\"isc_job_mutex\": [{\"id\": 7601, \"number\": \"m1\", \"name\": \"互斥\", \"max_threads\": 2, \"scope\": \"all\"}],"
				+ "\"isc_data_copy_execution\": [{\"id\": 7602, \"number\": \"EXE-7602\"}],"
				+ "\"isc_data_copy_exec_log\": [{\"id\": 7603, \"data_copy_execution\": 7602}]}");
		DynamicObject mutex = BusinessDataServiceHelper.loadSingle(7601L, "isc_job_mutex");

		Map<String, Object> saved = IscMetaEnum.getMeta("isc_job_mutex").getProperties(mutex, new AfterOperationArgs("save"));
		assertEquals("最大线程数：2\n范围：all", saved.get(IscMetaEnum.DESC));
		assertEquals(7601L, saved.get(IscMetaEnum.SCHEMAID));
		assertEquals("", IscMetaEnum.getMeta("isc_job_mutex").getProperties(mutex, new AfterOperationArgs("delete"))
				.get(IscMetaEnum.DESC));

		Map<String, Object> log = IscMetaEnum.getMeta("isc_data_copy_exec_log").getProperties(
				BusinessDataServiceHelper.loadSingle(7603L, "isc_data_copy_exec_log"), new AfterOperationArgs("save"));
		assertEquals("EXE-7602", log.get(IscMetaEnum.NUMBER));
		assertEquals(7603L, log.get(IscMetaEnum.SCHEMAID));

		// The mutex record is passed with null arguments, and the fallback still reads its number.
		Map<String, Object> other = IscMetaEnum.getMeta("bd_material_copy").getProperties(mutex, null);
		assertEquals("m1", other.get(IscMetaEnum.NUMBER));
		assertEquals("", other.get(IscMetaEnum.DESC));
	}
}
