/*
 * Tests the script API and data copy trigger API dispatchers end to end against seeded data. seed
 * creates four script APIs: greet, with inputs, a default and outputs; an unpublished draft; a
 * disabled off; and square, which uses a custom function resource. It also creates two callers and
 * a grant of greet to crm only. Each test logs in again, calls an API through call or
 * DcTriggerApiDispatcher.handle, and then checks the result, error codes, messages, and the log
 * and statistic records that were written.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.exception.KDBizException;
import kd.bos.host.Example;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;

class ApiDispatcherTest {

	@BeforeAll
	static void seed() throws Exception {
		Example.login();
		// In greet, name is required, times defaults to "2" and is typed int, and title is
		// optional. record_log and auth_required make calls logged and caller-checked.
		Example.seed("{\"isc_apic_script\": [{\"id\": 6501, \"number\": \"greet\", \"enable\": \"1\", \"record_log\": true,"
				+ "  \"auth_required\": true, \"omit_empty_params\": true,"
				+ "  \"script_tag\": \"return {text: 'Hello ' + name + (typeof title == 'undefined' ? '' : ' ' + title), times: times};\","
				+ "  \"inputs\": [{\"input_field\": \"name\", \"input_data_type\": \"string\", \"required\": true},"
				+ "   {\"input_field\": \"times\", \"input_data_type\": \"int\", \"default_value\": \"2\"},"
				+ "   {\"input_field\": \"title\", \"input_data_type\": \"string\"}],"
				+ "  \"outputs\": [{\"output_field\": \"text\", \"output_data_type\": \"string\"}, {\"output_field\": \"times\", \"output_data_type\": \"int\"}]},"
				+ " {\"id\": 6502, \"number\": \"draft\", \"enable\": \"1\", \"not_publish\": true, \"script_tag\": \"1\"},"
				+ " {\"id\": 6503, \"number\": \"off\", \"enable\": \"0\", \"script_tag\": \"1\"},"
				+ " {\"id\": 6504, \"number\": \"square\", \"enable\": \"1\", \"script_tag\": \"sq(n)\","
				+ "  \"resources\": [{\"res_category\": \"isc_custom_function\", \"res_ref\": 6701, \"res_alias\": \"sq\"}],"
				+ "  \"inputs\": [{\"input_field\": \"n\", \"input_data_type\": \"int\"}], \"outputs\": [{\"output_field\": \"value\"}]}],"
				+ "\"isc_custom_function\": [{\"id\": 6701, \"number\": \"sq\", \"script_tag\": \"function(x) { return x * x; }\"}],"
				+ "\"isc_apic_caller\": [{\"id\": 6601, \"number\": \"crm\"}, {\"id\": 6602, \"number\": \"erp\"}],"
				+ "\"isc_apic_permission\": [{\"type\": \"isc_apic_script\", \"api\": 6501, \"caller\": 6601}]}");
	}

	@BeforeEach
	void login() {
		// Logs in again before each test so that every test runs in a logged-in context.
		Example.login();
	}

	/**
	 * Builds a WebApiContext whose path ends with the API number, with the caller as a query
	 * parameter and the parsed JSON body as the parameters.
	 */
	private static ApiResult call(String number, String caller, String body) {
		Map<String, Object> query = new HashMap<>();
		query.put("caller", caller);
		return new ScriptApiDispatcher().doCustomService(new WebApiContext("/kapi/app/iscb/" + number, query,
				JSON.parseObject(body).getInnerMap()));
	}

	@Test
	void aScriptApiRunsWithDefaultsForItsGrantedCallerAndIsLogged() {
		// title is an empty string, and omit_empty_params drops it, so the script sees it as
		// undefined. The text is "Hello " + "Ann" + "" = "Hello Ann", and the absent times takes
		// its default 2.
		ApiResult result = call("greet", "crm", "{\"name\": \"Ann\", \"title\": \"\"}");

		assertTrue(result.getSuccess(), result.getMessage());
		assertEquals("{text=Hello Ann, times=2}", result.getData().toString());
		DynamicObject log = BusinessDataServiceHelper.loadSingle("isc_apic_log", "id",
				new QFilter[] { new QFilter("api", "=", 6501L).and("state", "=", "S") });
		assertEquals("crm", log.get("caller"));
		// The logged parameters show times as the number 2, so the default "2" was converted to
		// int before the script ran.
		assertTrue(log.getString("params_tag").contains("\"times\":2"), log.getString("params_tag"));
		assertTrue(log.getString("result_tag").contains("Hello Ann"), log.getString("result_tag"));
		// A successful call also leaves an invoke statistics row for the API.
		assertTrue(QueryServiceHelper.exists("isc_apic_invoke_stat", new QFilter[] { new QFilter("api", "=", 6501L) }));
		// a single output is returned under its name; the custom function is a resource of the API
		assertEquals("{value=49}", call("square", null, "{\"n\": 7}").getData().toString());
		// Called directly with positional arguments, the API returns the bare value, 7 * 7 = 49.
		assertEquals(49, ((Number) IscApicUtil.invoke(ScriptApiMeta.getByNumber("square"), new Object[] { 7 }, null)).intValue());
	}

	@Test
	void callersWithoutAGrantUnknownUnpublishedAndDisabledApisAreRefused() {
		// erp is a registered caller without a grant for greet, while nobody is not registered at
		// all, so the two refusals carry different messages.
		assertTrue(call("greet", "erp", "{\"name\": \"Ann\"}").getMessage().contains("没有API授权"));
		assertTrue(call("greet", "nobody", "{\"name\": \"Ann\"}").getMessage().contains("未注册"));
		assertFalse(call("greet", "crm", "{}").getSuccess()); // name is required
		// An unknown API number gives error code 404 rather than a message.
		assertEquals("404", call("missing", "crm", "{}").getErrorCode());
		assertTrue(call("draft", null, "{}").getMessage().contains("未发布"));
		assertTrue(call("off", null, "{}").getMessage().contains("未启用"));
		// The refused erp call was still logged, with state F.
		assertEquals("F", BusinessDataServiceHelper.load("isc_apic_log", "id,state",
				new QFilter[] { new QFilter("api", "=", 6501L).and("caller", "=", "erp") })[0].getString("state"));
		// square declares one input, so passing two positional arguments throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> IscApicUtil.invoke(ScriptApiMeta.getByNumber("square"), new Object[] { 1, 2 }, null));
	}

	@Test
	void theApiPermissionIsCheckedWhenSwitchedOnAndAuditedWhenOff() {
		// The system property turns the API permission check on; the logged-in user has no execute
		// permission yet, so the call is refused with 403.
		System.setProperty("iscb.isc_api_check_perm", "1");
		try {
			ApiResult refused = call("square", null, "{\"n\": 2}");
			assertEquals("403", refused.getErrorCode());
			assertTrue(refused.getMessage().contains("administrator"), refused.getMessage());
			// Grants user 1 the execute permission item on isc_apic_script, after which the same
			// call passes.
			Example.seed("{\"perm_user_item\": [{\"user\": 1, \"app\": \"TV3/VDJ86RC\", \"entity\": \"isc_apic_script\","
					+ " \"permitem\": \"" + UserPermissionUtil.API_EXECUTE_PERMITEM + "\"}]}");
			assertTrue(call("square", null, "{\"n\": 2}").getSuccess());
		} catch (Exception e) {
			// seed throws checked exceptions, which are wrapped as an AssertionError to fail the
			// test.
			throw new AssertionError(e);
		} finally {
			// The property is cleared in finally so that later tests never run with the check
			// switched on.
			System.clearProperty("iscb.isc_api_check_perm");
		}
		// With the check switched off the call runs unchecked. The assertion below expects a
		// permission log row of type isc_apic_script to exist afterwards.
		System.setProperty("iscb.isc_api_check_perm", "0");
		try {
			call("square", null, "{\"n\": 2}");
		} finally {
			System.clearProperty("iscb.isc_api_check_perm");
		}
		assertTrue(QueryServiceHelper.exists("isc_api_perm_log", new QFilter[] { new QFilter("type", "=", "isc_apic_script") }));
	}

	@Test
	void aDataCopyTriggerApiExecutesFilteredAndStartsPushedCopies() throws Exception {
		// Seeds two materials, a source and a target schema, a data copy keyed on number that also
		// copies name, and one trigger. Three trigger APIs use it: copy_now executes synchronously
		// and requires number, copy_pushed pushes data, and copy_off is disabled.
		Example.seed("{\"bd_material\": [{\"id\": 6701, \"number\": \"A1\", \"name\": \"垫片\"}, {\"id\": 6702, \"number\": \"A2\", \"name\": \"弹簧\"}],"
				+ "\"isc_metadata_schema\": [{\"id\": 6711, \"full_name\": \"bd_material\"}, {\"id\": 6712, \"full_name\": \"bd_material_copy\"}],"
				+ "\"isc_data_copy\": [{\"id\": 6721, \"number\": \"DCA\", \"source_schema\": 6711, \"target_schema\": 6712,"
				+ "  \"mapping\": [{\"tar_column\": \"number\", \"src_column\": \"number\", \"is_key\": true}, {\"tar_column\": \"name\", \"src_column\": \"name\"}]}],"
				+ "\"isc_data_copy_trigger\": [{\"id\": 6731, \"number\": \"TA\", \"data_copy\": 6721}],"
				+ "\"isc_apic_by_dc_trigger\": [{\"id\": 6741, \"number\": \"copy_now\", \"enable\": \"1\", \"execution_type\": \"EXECUTE\","
				+ "  \"syn\": true, \"trigger\": 6731, \"inputs\": [{\"input_field\": \"number\", \"input_data_type\": \"string\", \"required\": true}]},"
				+ " {\"id\": 6742, \"number\": \"copy_pushed\", \"enable\": \"1\", \"execution_type\": \"PUSH\", \"trigger\": 6731},"
				+ " {\"id\": 6743, \"number\": \"copy_off\", \"enable\": \"0\", \"execution_type\": \"PUSH\", \"trigger\": 6731}]}");
		Map<String, Object> query = new HashMap<>();
		// The apiNumber query parameter selects which trigger API the dispatcher runs.
		query.put("apiNumber", "copy_now");
		ApiResult executed = new DcTriggerApiDispatcher().doCustomService(new WebApiContext("/app/iscb/DcTriggerApiDispatcher",
				query, JSON.parseObject("{\"number\": \"A1\"}").getInnerMap()));

		assertTrue(executed.getSuccess(), executed.getMessage());
		assertEquals("S", ((Map<?, ?>) executed.getData()).get("state"));
		// The number filter matches only A1, so the synchronous run reports one row copied and A1
		// appears in the target.
		assertEquals(1, ((Map<?, ?>) executed.getData()).get("total_count"));
		assertNotNull(BusinessDataServiceHelper.loadSingle("bd_material_copy", "id", new QFilter[] { new QFilter("number", "=", "A1") }));
		assertFalse(DcTriggerApiDispatcher.handle("copy_now", null, new HashMap<>()).getSuccess()); // number is required
		// The dispatcher is expected to be registered as an open API service numbered
		// DcTriggerApiDispatcher.
		assertNotNull(BusinessDataServiceHelper.loadSingle("open_apiservice", "id",
				new QFilter[] { new QFilter("number", "=", "DcTriggerApiDispatcher") }));

		// A PUSH call returns a list of execution ids; the pushed row 6702 is material A2.
		ApiResult pushed = DcTriggerApiDispatcher.handle("copy_pushed", null, JSON.parseObject("{\"data\": [{\"id\": 6702}]}").getInnerMap());
		long executionId = (Long) ((List<?>) pushed.getData()).get(0);
		DynamicObject execution = null;
		// Polls up to 250 times at 20 ms intervals, about five seconds, until the asynchronous
		// execution reaches state S.
		for (int i = 0; i < 250 && (execution == null || !"S".equals(execution.getString("state"))); i++) {
			Thread.sleep(20);
			execution = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_copy_execution");
		}
		assertEquals("S", execution.getString("state"));
		assertNotNull(BusinessDataServiceHelper.loadSingle("bd_material_copy", "id", new QFilter[] { new QFilter("number", "=", "A2") }));
		// A disabled trigger API throws KDBizException instead of returning a failed result.
		assertThrows(KDBizException.class, () -> DcTriggerApiDispatcher.handle("copy_off", null, new HashMap<>()));
	}
}
