/*
 * Tests publishing integration APIs to the open platform and routing calls to them. After logging
 * in, the @BeforeAll hook seeds the following: two script APIs (7101 with openapi_version 2, and
 * 7102 without), one released service flow, and one API backed by that flow. Each test loads a
 * configuration record by id, publishes it with OpenApi.buildOpenApiAndSave, and reads the
 * published row back with OpenApi.getOpenApi. The published number is the API number behind a
 * prefix for the API's kind, as script_cube, sf_echo and mservice_stock show. Version-2 APIs land
 * in openapi_customapi and route through OpenApiVersion2Dispatcher, while 7102 lands in
 * openapi_apilist. The tests share the seeded rows.
 */
package kd.isc.iscb.platform.core.api.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.Example;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.ApiInfo;
import kd.isc.iscb.platform.core.api.ApiType;
import kd.isc.iscb.platform.core.api.OpenApiVersion2Dispatcher;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

class OpenApiTest {

	@BeforeAll
	static void seed() throws Exception {
		Example.login();
		// One required int input n and one int output named value, spliced into both script
		// records so they differ only in version and number.
		String inputs = "\"inputs\": [{\"input_field\": \"n\", \"input_data_type\": \"int\", \"required\": true, \"input_description\": \"数\"}],"
				+ " \"outputs\": [{\"output_field\": \"value\", \"output_data_type\": \"int\"}]";
		// The flow's script_tag is itself JSON text, hence the double escaping; it declares a
		// variable a as both input and output, and record 7121 refers to the flow by its id 7111.
		Example.seed("{\"isc_apic_script\": [{\"id\": 7101, \"number\": \"cube\", \"name\": \"立方\", \"enable\": \"1\", \"openapi_version\": \"2\","
				+ "  \"script_tag\": \"n * n * n\", " + inputs + "},"
				+ " {\"id\": 7102, \"number\": \"cube1\", \"name\": \"立方1\", \"enable\": \"1\", \"script_tag\": \"n * n * n\", " + inputs + "}],"
				+ "\"isc_service_flow\": [{\"id\": 7111, \"number\": \"echo_flow\", \"is_released\": true,"
				+ "  \"script_tag\": \"{\\\"inputs\\\": [\\\"a\\\"], \\\"outputs\\\": [\\\"a\\\"]}\"}],"
				+ "\"isc_apic_by_sf\": [{\"id\": 7121, \"number\": \"echo\", \"name\": \"回声\", \"enable\": \"1\", \"openapi_version\": \"2\", \"service_flow\": 7111}]}");
	}

	/**
	 * Loads the configuration record with its full entries, as OpenApi needs them to build
	 * parameters.
	 */
	private static DynamicObject api(long id, String entity) {
		return BusinessDataServiceHelper.loadSingle(id, entity);
	}

	/**
	 * Looks a published service up by its published number in the given target entity; the
	 * version-1 test relies on a null result once the API is unpublished.
	 */
	private static DynamicObject published(String number, String entity) {
		return OpenApi.getOpenApi(number, entity);
	}

	@Test
	void aVersion2ApiIsPublishedWithItsParametersRoutedAndDisabled() throws Exception {
		new OpenApi(api(7101, "isc_apic_script")).buildOpenApiAndSave();
		DynamicObject svc = published("script_cube", "openapi_customapi");
		// The route URL is /v2/iscb/route/ followed by the published number, not the API's own
		// number.
		assertEquals("/v2/iscb/route/script_cube", svc.getString("urlformat"));
		assertEquals("kd.isc.iscb.platform.core.api.OpenApiVersion2Dispatcher", svc.getString("classname"));
		DynamicObject n = svc.getDynamicObjectCollection("bodyentryentity").get(0);
		assertEquals("n", n.getString("paramname"));
		// The declared data type int is expected as the paramtype Integer, and required true is
		// expected as must "1".
		assertEquals("Integer", n.getString("paramtype"));
		assertEquals("1", n.getString("must"));
		assertEquals("value", svc.getDynamicObjectCollection("respentryentity").get(0).getString("respparamname"));

		// With n = 3 the script n * n * n gives 27, returned under the declared output name, so
		// the data prints as {value=27}.
		ApiResult routed = (ApiResult) Example.route("script_cube", null, JSON.parseObject("{\"n\": 3}").getInnerMap());
		assertEquals("{value=27}", routed.getData().toString());
		// An unknown number comes back as an ApiResult with error code 404 rather than as an
		// exception.
		assertEquals("404", OpenApiVersion2Dispatcher.route("nope_cube", null, new HashMap<>()).getErrorCode());

		new OpenApi(api(7101, "isc_apic_script")).buildOpenApiAndSave(); // republished: the same row
		// The count must stay at 1, so a second publish updates the existing row instead of
		// inserting another.
		assertEquals(1, BusinessDataServiceHelper.load("openapi_customapi", "id",
				new QFilter[] { new QFilter("number", "=", "script_cube") }).length);
		// A version-2 API is kept on disable with status D, and the route then answers with text
		// instead of an ApiResult.
		new OpenApi(api(7101, "isc_apic_script")).disable();
		assertEquals("D", published("script_cube", "openapi_customapi").getString("status"));
		assertTrue(Example.route("script_cube", null, new HashMap<>()).toString().startsWith("no published API"));
	}

	@Test
	void aVersion1ApiIsPublishedThroughItsDispatcherAndUnpublished() {
		// Without openapi_version, the URL uses the API's own number under /app/iscb/, and the
		// call is carried by ScriptApiDispatcher named in the plugin field.
		new OpenApi(api(7102, "isc_apic_script")).buildOpenApiAndSave();
		DynamicObject svc = published("script_cube1", "openapi_apilist");
		assertEquals("/app/iscb/cube1", svc.getString("urlformat"));
		assertTrue(svc.getString("plugin").contains("kd.isc.iscb.platform.core.api.ScriptApiDispatcher"));
		new OpenApi(api(7102, "isc_apic_script")).disable();
		// Unlike version 2, disabling a version-1 API leaves no published row.
		assertNull(published("script_cube1", "openapi_apilist"));
	}

	@Test
	void aFlowApiIsPublishedWithTheFlowsVariables() {
		new OpenApi(api(7121, "isc_apic_by_sf")).buildOpenApiAndSave();
		DynamicObjectCollection resp = published("sf_echo", "openapi_customapi").getDynamicObjectCollection("respentryentity");
		// The response entries are id, then output, then the flow's output variable a.
		assertEquals("id,output,a", resp.stream().map(r -> r.getString("respparamname")).reduce((x, y) -> x + "," + y).get());
		// Variable a hangs under output through its pid, so the flow's variables form a tree below
		// output.
		assertEquals(resp.get(1).getLong("id"), resp.get(2).getLong("pid"));
	}

	@Test
	void theRouteHandsEachApiKindToItsDispatcher() throws Exception {
		// A value-conversion API is routed here without being published; its route number is vc_
		// followed by the API number.
		Example.seed("{\"isc_value_conver_rule\": [{\"id\": 7131, \"number\": \"unit\", \"rule_type\": \"mapping\","
				+ "  \"mapping_results\": [{\"src_value\": \"PCS\", \"tar_value\": \"个\"}]}],"
				+ "\"isc_apic_by_vc\": [{\"id\": 7132, \"number\": \"unit_api\", \"vc_rule\": 7131}],"
				+ "\"isc_apic_mservice\": [{\"id\": 7133, \"number\": \"stock\", \"cloudid\": \"scm\", \"appid\": \"im\","
				+ "  \"service_name\": \"StockService\", \"method\": \"query\", \"openapi_version\": \"2\","
				+ "  \"inputs\": [{\"input_field\": \"sku\"}]}]}");
		// The rule maps the source value PCS to its target value, which becomes the result data.
		assertEquals("个", OpenApiVersion2Dispatcher.route("vc_unit_api", null, JSON.parseObject("{\"value\": \"PCS\"}")).getData());
		new OpenApi(api(7133, "isc_apic_mservice")).buildOpenApiAndSave();
		assertEquals("sku", published("mservice_stock", "openapi_customapi").getDynamicObjectCollection("bodyentryentity").get(0)
				.getString("paramname"));
		ApiResult mservice = OpenApiVersion2Dispatcher.route("mservice_stock", null, JSON.parseObject("{\"sku\": \"A\"}"));
		// Only the message is checked, and it must name the service as
		// cloudid.appid.service_name.method.
		assertTrue(mservice.getMessage().contains("scm.im.StockService.query"), mservice.getMessage());
		// For the kinds with prefixes meta_, dc_ and ex_, the route answers 501. A known prefix
		// with no matching record, as below, gives 404 instead.
		for (String unprovided : new String[] { "meta_x", "dc_x", "ex_x" }) {
			assertEquals("501", OpenApiVersion2Dispatcher.route(unprovided, null, new HashMap<>()).getErrorCode());
		}
		assertEquals("404", OpenApiVersion2Dispatcher.route("vc_missing", null, new HashMap<>()).getErrorCode());
	}

	@Test
	void apiKindsGiveScriptFunctions() {
		// The API type is chosen by entity name, and it turns API 7101 into a script function;
		// compiled as cube, cube(2) evaluates 2 * 2 * 2 = 8.
		Map<String, Object> functions = Collections.singletonMap("cube", ApiType.getType("isc_apic_script").generateFunc(new ApiInfo(7101, null)));
		assertEquals(8, ((Number) Script.compile("cube(2)", functions).eval()).intValue());
		// The generated function takes the API's number, cube, as its name.
		assertEquals("cube", ApiType.INTERNAL.generateFunc(new ApiInfo(7101, null)).name());
		// An entity name that matches no API type throws instead of returning null.
		assertThrows(IscBizException.class, () -> ApiType.getType("isc_nothing"));
	}
}
