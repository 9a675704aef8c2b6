/*
 * Tests WebAPI definitions that call a remote system through a data-source connection whose
 * server_url is the EchoServer, so each reply shows what was sent. Setup seeds the following rows:
 * connection types, links, data sources, a custom function, three WebAPIs and a privacy setting.
 * It then saves the invoke script that WebApi generates for 6301 in place of its placeholder, and
 * clears the cache before any test runs. Calls go through WebApiDispatcher.execute by API number,
 * or through the open-platform route once OpenApi has published the API. The tests share the
 * server and the seeded rows, and @AfterAll stops the server.
 */
package kd.isc.iscb.platform.core.api.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.Example;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.api.openapi.OpenApi;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.webapi.privacy.PrivacyService;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.except.IscBizException;

class WebApiTest {
	private static EchoServer echo;

	@BeforeAll
	static void seed() throws Exception {
		// The server must be up before seeding, because its URL with the chosen port is written
		// into the link rows.
		echo = new EchoServer();
		Example.login();
		// The body tree is linked by pid: order is a STRUCT whose children are no (required,
		// example SO-1) and qty (int, no example).
		String body = "\"web_req_body\": [{\"id\": 6311, \"req_b_param_name\": \"order\", \"req_b_param_type\": \"STRUCT\"},"
				+ " {\"id\": 6312, \"pid\": 6311, \"req_b_param_name\": \"no\", \"req_b_param_type\": \"string\", \"req_b_param_required\": true,"
				+ "  \"req_b_param_example\": \"SO-1\"},"
				+ " {\"id\": 6313, \"pid\": 6311, \"req_b_param_name\": \"qty\", \"req_b_param_type\": \"int\"}]";
		// Connection type 6011 has a login script returning a token of T- plus this.appKey, which
		// gives T-k1 with link 6101's appKey k1. Link 6101's privacyDomains points back at that
		// connection type. Type 6012 has no login script.
		Example.seed("{\"isc_connection_type\": [{\"id\": 6011, \"number\": \"SCM-JD\", \"name\": \"京东\","
				+ "  \"login_script_tag\": \"return {token: 'T-' + this.appKey};\"}, {\"id\": 6012, \"number\": \"MyShop\", \"name\": \"商城\"}],"
				+ "\"isc_database_link\": [{\"id\": 6101, \"number\": \"jd\", \"name\": \"京东\", \"database_type\": \"SCM-JD\","
				+ "  \"server_url\": \"" + echo.url() + "\", \"params_tag\": \"{\\\"appKey\\\": \\\"k1\\\","
				+ "  \\\"privacyDomains\\\": {\\\"entityType\\\": \\\"isc_connection_type\\\", \\\"entityPk\\\": 6011}}\"},"
				+ " {\"id\": 6102, \"number\": \"shop\", \"name\": \"商城\", \"database_type\": \"MyShop\", \"server_url\": \"" + echo.url() + "\"}],"
				+ "\"isc_data_source\": [{\"id\": 6201, \"number\": \"jd_ds\", \"dblink\": 6101}, {\"id\": 6202, \"number\": \"shop_ds\", \"dblink\": 6102}],"
				+ "\"isc_custom_function\": [{\"id\": 6401, \"number\": \"twice\", \"script_tag\": \"function(x) { return x * 2; }\"}],"
				+ "\"isc_apic_webapi\": [{\"id\": 6301, \"number\": \"order_push\", \"name\": \"推送订单\", \"enable\": \"1\", \"record_log\": true,"
				+ "  \"method\": \"POST\", \"url_path\": \"/orders\", \"group\": 6201, \"timeout\": 5000, \"need_format_result\": true,"
				+ "  \"invoke_script_tag\": \"1\","
				+ "  \"web_url_params\": [{\"url_param_name\": \"page\", \"url_param_type\": \"int\"},"
				+ "   {\"url_param_name\": \"token\", \"url_param_value\": \"$session.token\"}],"
				+ "  \"web_req_header\": [{\"req_h_param_name\": \"Content-Type\", \"req_h_param_value\": \"application/json\"},"
				+ "   {\"req_h_param_name\": \"X-Shop\", \"req_h_param_type\": \"string\"}],"
				+ body + ","
				+ "  \"web_resp_body\": [{\"id\": 6321, \"resp_b_param_name\": \"code\", \"resp_b_param_type\": \"int\"},"
				+ "   {\"id\": 6322, \"resp_b_param_name\": \"request\", \"resp_b_param_type\": \"string\"}]},"
				+ " {\"id\": 6302, \"number\": \"shop_push\", \"enable\": \"1\", \"method\": \"POST\", \"url_path\": \"/orders\", \"group\": 6202,"
				+ "  \"invoke_script_tag\": \"return HttpAccess($website + '/orders', 'GET', null, 'UTF-8', null, {}).result;\"},"
				+ " {\"id\": 6303, \"number\": \"double_it\", \"enable\": \"0\", \"group\": 6201, \"invoke_script_tag\": \"return twice($body.n);\","
				+ "  \"web_req_body\": [{\"id\": 6331, \"req_b_param_name\": \"n\", \"req_b_param_type\": \"int\"}],"
				+ "  \"resources\": [{\"res_ref\": 6401, \"res_alias\": \"twice\"}]}],"
				+ "\"isc_apic_privacy\": [{\"api\": 6301, \"privacy_info_tag\":"
				+ "  \"{\\\"fields\\\": {\\\"order\\\": {\\\"fields\\\": {\\\"no\\\": {\\\"privacy_num\\\": \\\"P2\\\"}}}}}\"}]}");
		// the designer saves the invoke script it generates
		DynamicObject api = BusinessDataServiceHelper.loadSingle(6301L, "isc_apic_webapi");
		// Record 6301 was seeded with invoke_script_tag "1", so the script built from its
		// parameter trees is stored. The cache is cleared after the update.
		api.set("invoke_script_tag", WebApi.get(6301).getInvokeScript());
		SaveServiceHelper.update(api);
		CacheableObjectManager.clearCache();
	}

	@AfterAll
	static void stop() {
		echo.close();
	}

	private static Map<String, Object> map(String json) {
		// Values stay as parsed JSON, so "3" and "2" arrive as strings and any conversion seen
		// later is the API's.
		return JSON.parseObject(json).getInnerMap();
	}

	@Test
	void callSendsTheParametersOverItsConnectionAndFormatsTheReply() {
		// The arguments are, in order, the body, the headers and the URL parameters.
		@SuppressWarnings("unchecked")
		Map<String, Object> result = (Map<String, Object>) WebApiDispatcher.execute("order_push",
				map("{\"order\": {\"no\": \"SO-9\", \"qty\": \"3\"}}"), map("{\"X-Shop\": \"s1\"}"), map("{\"page\": \"2\"}"));

		// With need_format_result set, only the declared response fields come back, in declared
		// order. The echo's extra field is dropped, and code "0" becomes the int 0 per its
		// declared type.
		assertEquals(Arrays.asList("code", "request"), Arrays.asList(result.keySet().toArray()));
		assertEquals(0, result.get("code"));
		JSONObject request = JSON.parseObject((String) result.get("request"));
		assertEquals("POST", request.get("method"));
		assertEquals("/orders", request.get("path"));
		// The caller's page comes first, then token filled from the login session, T-k1.
		assertEquals("page=2&token=T-k1", request.get("query"));
		assertEquals("s1", request.get("shop"));
		assertEquals("application/json", request.get("contentType"));
		// The body follows the declared types, so qty "3" is sent as the number 3.
		assertEquals("{\"order\":{\"no\":\"SO-9\",\"qty\":3}}", request.get("body"));
		// Since record_log is true, the call leaves a log row with state S for the logged-in
		// caller, and its result holds the token.
		DynamicObject log = BusinessDataServiceHelper.loadSingle("isc_apic_log", "id",
				new QFilter[] { new QFilter("api", "=", 6301L) });
		assertEquals("S", log.get("state"));
		assertEquals("administrator", log.get("caller"));
		assertTrue(log.getString("result_tag").contains("T-k1"));
	}

	@Test
	void theHostCallsThePublishedApiThroughItsRoute() throws Exception {
		new OpenApi(BusinessDataServiceHelper.loadSingle(6301L, "isc_apic_webapi")).buildOpenApiAndSave();
		DynamicObject svc = OpenApi.getOpenApi("webapi_order_push", "openapi_customapi");
		// Published parameters group the three kinds under roots queryParam, head and body at
		// level 1. The parameters sit at level 2, and the children of order at level 3.
		assertEquals("queryParam/1,page/2,head/1,X-Shop/2,body/1,order/2,no/3,qty/3", svc.getDynamicObjectCollection("bodyentryentity")
				.stream().map(r -> r.getString("paramname") + "/" + r.getString("body_level")).collect(Collectors.joining(",")));
		assertEquals("code,request", svc.getDynamicObjectCollection("respentryentity").stream()
				.map(r -> r.getString("respparamname")).collect(Collectors.joining(",")));

		// Through the route, the inputs come wrapped in those same three roots.
		ApiResult result = (ApiResult) Example.route("webapi_order_push", null,
				map("{\"body\": {\"order\": {\"no\": \"SO-7\"}}, \"head\": {\"X-Shop\": \"s2\"}, \"queryParam\": {\"page\": 1}}"));
		assertTrue(result.getSuccess(), result.getMessage());
		assertTrue(((Map<?, ?>) result.getData()).get("request").toString().contains("SO-7"));
	}

	@Test
	void aChargedConnectionIsRefusedByItsLicence() {
		// API 6302 uses link 6102, whose connection type is refused; the test checks for the
		// expected refusal text in the message.
		IscBizException e = assertThrows(IscBizException.class, () -> WebApiDispatcher.execute("shop_push", new HashMap<>()));
		assertTrue(e.getMessage().contains("没有许可"), e.getMessage());
	}

	@Test
	void theApiScriptCallsItsCustomFunctionsAndAnUnenabledApiIsRefusedUnderControl() {
		// The API is not enabled but still runs while control is off, and twice(7) through its
		// resource alias returns the long 14.
		assertEquals(14L, WebApiDispatcher.execute("double_it", map("{\"n\": 7}")));
		// Once iscb.enable_control is set, the unenabled API is refused. The property is cleared
		// in finally so other tests run with control off.
		System.setProperty("iscb.enable_control", "yes");
		try {
			assertThrows(IscBizException.class, () -> WebApiDispatcher.execute("double_it", map("{\"n\": 7}")));
		} finally {
			System.clearProperty("iscb.enable_control");
		}
		assertThrows(IscBizException.class, () -> WebApiDispatcher.execute("no_such_api", new HashMap<>()));
	}

	@Test
	void theInvokeScriptIsGeneratedFromTheParameterTrees() {
		WebApi api = WebApi.get(6301);
		// The URL script joins $website, url_path and every URL parameter. Caller values read from
		// $urlParam, and fixed values are inserted as written.
		assertEquals("var url = $$(\"#{$website}/orders?page=#{$urlParam.page}&token=#{$session.token}\");\n", api.getUrlScript());
		String script = api.getInvokeScript();
		// Fixed headers become literals, and caller headers read from $head by name. The request's
		// timeout of 5000 is passed as the last HttpAccess argument.
		assertTrue(script.contains("var head = {\n    \"Content-Type\":\"application/json\",\n    \"X-Shop\":$head.\"X-Shop\"\n};"), script);
		assertTrue(script.contains("var dataStr = String.FormatJson($body);"), script);
		assertTrue(script.contains("return HttpAccess(url, \"POST\", dataStr, \"UTF-8\", null, head, 5000).result;"), script);
		DynamicObject cfg = BusinessDataServiceHelper.loadSingle(6301L, "isc_apic_webapi");
		Param order = new WebReqBody(cfg.getDynamicObjectCollection("web_req_body")).getNameToParam().get("order");
		// Children are kept under their parent in declared order.
		assertEquals(Arrays.asList("no", "qty"), Arrays.asList(order.getNameToChildParam().keySet().toArray()));
		// A URL parameter without a fixed value gets no script.
		assertTrue(new WebUrlParam(cfg.getDynamicObjectCollection("web_url_params")).getNameToParam().get("page").getScript() == null);
		// The body example uses each field's example where given, so no is SO-1; int qty has none
		// and shows 0.
		assertEquals("{order={no=SO-1, qty=0}}", api.getBodyExample().toString());
	}

	@Test
	void anExampleRequestIsCapturedWithoutBeingSent() {
		HttpItem item = WebApi.get(6301).generateHttpItemByExampleData();
		// The request is built from example data without being sent. page has no example and stays
		// empty, while token is still resolved through the login, giving T-k1.
		assertEquals(echo.url() + "/orders?page=&token=T-k1", item.getUrl());
		assertEquals("{\"order\":{\"no\":\"SO-1\",\"qty\":0}}", item.getData());
		assertEquals("POST", item.getHttpMethod());
		// the designer's test tool: its form's parameters and a body text
		DynamicObject form = BusinessDataServiceHelper.newDynamicObject("isc_apic_webapi");
		form.getDynamicObjectCollection("web_url_params").addNew().set("url_param_name", "page");
		HttpItem test = new WebApi("PUT", "http://127.0.0.1:1/orders", form).generateTestHttpItem("{\"order\": {}}");
		assertEquals("http://127.0.0.1:1/orders?page=", test.getUrl());
		assertEquals("{\"order\": {}}", test.getData());
		assertEquals("PUT", test.getHttpMethod());
		form.set("is_multipart", true);
		HttpItem upload = new WebApi("POST", "/upload", form).generateTestHttpItem(null);
		assertEquals("http://127.0.0.1:8080/upload?page=", upload.getUrl());

		// A script's HttpAccess call is read back into a request: the cookie map becomes a Cookie
		// header, and a plain string body gets the URL-encoded Content-Type. An unparsable script
		// throws.
		HttpItem fromScript = Util.generateHttpItemFromIscScript(
				"var r = HttpAccess('http://127.0.0.1:1/a?x=1', 'PUT', 'k=v', 'UTF-8', {sid: 's'}, {}); r.result;");
		assertEquals("PUT", fromScript.getHttpMethod());
		assertEquals("sid=s", fromScript.getHeaders().get("Cookie"));
		assertEquals("application/x-www-form-urlencoded", fromScript.getHeaders().get("Content-Type"));
		assertThrows(IscBizException.class, () -> Util.generateHttpItemFromIscScript("var ("));
	}

	@Test
	void payloadsAreParsedByTheirContentTypeAndValueTypesInferred() {
		// A charset suffix still means JSON, octet-stream falls to URLENCODE, and a null type
		// gives DEFAULT.
		assertEquals(FormatType.JSON, FormatType.getFormatTypeByContentType("application/json;charset=UTF-8"));
		assertEquals(FormatType.URLENCODE, FormatType.getFormatTypeByContentType("application/octet-stream"));
		assertEquals(FormatType.DEFAULT, FormatType.getFormatTypeByContentType(null));
		// Repeated XML elements become a list under one key.
		assertEquals("{a=1, b=[x, y]}", FormatType.XML.parse("<?xml version=\"1.0\"?><r><a>1</a><b>x</b><b>y</b></r>").toString());
		// Empty segments from && are skipped, each pair splits at its first equals sign so b keeps
		// x=y, and a bare key gets an empty value.
		assertEquals("{a=1, b=x=y, debug=}", Util.initUrlParamMap("a=1&&b=x=y&debug").toString());
		// A JSON array yields its first object's map (k = 1), while an array without objects gives
		// null.
		assertEquals(1, Util.getDataMap("[{\"k\": 1}, {\"k\": 2}]").get("k"));
		assertNull(Util.getDataMap("[1]"));
		assertEquals(IscFieldType.LONG, Util.getIscFieldTypeFromValue(1L));
		assertEquals(IscFieldType.UNKNOWN, Util.getIscFieldTypeFromValue(new Object()));
	}

	@Test
	void thePrivacyHookConvertsMarkedFieldsForTheConnectionsDomain() {
		// The current hook is kept, and one is installed that masks only fields marked P2 with the
		// country it receives. The saved hook is put back in finally.
		PrivacyService identity = (PrivacyService) PrivacyService.INSTANCE.get();
		PrivacyService.INSTANCE.set((dto, value, country) -> "P2".equals(dto.getPrivacyNum()) ? "***@" + country : value);
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) WebApiDispatcher.execute("order_push",
					map("{\"order\": {\"no\": \"SO-9\"}}"), map("{\"X-Shop\": \"s1\"}"), map("{}"));
			// The marked field no is replaced using the connection type's number as the country,
			// and the absent qty is sent as null.
			assertEquals("{\"order\":{\"no\":\"***@SCM-JD\",\"qty\":null}}", JSON.parseObject((String) result.get("request")).get("body"));
		} finally {
			PrivacyService.INSTANCE.set(identity);
		}
		assertTrue(Util.isDebugMode()); // no environment set: a development server
	}
}
