/*
 * Tests two ways of turning an existing request description into an API draft. The first is curl
 * command text: HttpItem parses it, and CurlGenerator or IscHttpFuncGenerator write the request
 * out again as curl or as an ISC script that calls HttpAccess. The second is an OpenAPI document
 * in JSON or YAML, which SwaggerApiParser.parseMulti splits into one SwaggerModel per path
 * operation, with referenced schemas resolved into field trees. The tests need no login or seeded
 * data and share no state.
 */
package kd.isc.iscb.platform.core.api.quick;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.api.parsers.SwaggerApiParser;
import kd.isc.iscb.platform.core.api.parsers.model.Model;
import kd.isc.iscb.platform.core.api.parsers.model.SwaggerField;
import kd.isc.iscb.platform.core.api.parsers.model.SwaggerModel;
import kd.isc.iscb.util.except.IscBizException;

class ApiImportTest {
	/**
	 * The command spans lines with backslash-newline and mixes single and double quotes; one
	 * header value holds a space, and the URL carries its own query.
	 */
	private static final String CURL = "curl -X POST 'http://127.0.0.1:8080/api/orders?x=1' \\\n"
			+ "  -H 'Content-Type: application/json' -H \"X-Sign: a b\" \\\n  --data '{\"no\": \"SO-1\"}'";

	@Test
	void curlTextBecomesARequestAndCurlOrIscScriptAgain() {
		// Quoted text stays one token, so X-Sign keeps "a b", and the -X option sets the method.
		HttpItem item = new HttpItem(CURL);
		assertEquals("POST", item.getHttpMethod());
		assertEquals("http://127.0.0.1:8080/api/orders?x=1", item.getUrl());
		assertEquals("a b", item.getHeaders().get("X-Sign"));
		assertEquals("SO-1", item.getDataMap().get("no"));

		// This is a round trip: curl generated from the item parses back to equal headers and
		// body.
		String curl = new CurlGenerator().generate(item);
		HttpItem again = new HttpItem(curl);
		assertEquals(item.getHeaders(), again.getHeaders());
		assertEquals(item.getData(), again.getData());
		String script = new IscHttpFuncGenerator().generate(item);
		// The script embeds the JSON body as a literal and ends with the HttpAccess call's result.
		assertTrue(script.contains("var data = {\"no\": \"SO-1\"};"), script);
		assertTrue(script.endsWith("HttpAccess(url, httpMethod, String.FormatJson(data), \"UTF-8\", null, header).result;"), script);

		// The -F and --form options imply POST when no -X is given, and they set a multipart
		// Content-Type with a boundary.
		HttpItem form = new HttpItem("curl http://127.0.0.1/upload -F 'file=@IERP_FILE:/a/b.txt' --form k=v");
		assertEquals("POST", form.getHttpMethod());
		assertTrue(form.getHeaders().get("Content-Type").toString().startsWith("multipart/form-data; boundary="));
		// The IERP_FILE: prefix is dropped from the file path in curl output.
		assertTrue(new CurlGenerator().generate(form).contains("--form 'file=@/a/b.txt'"));
		String formScript = new IscHttpFuncGenerator().generate(form, false);
		// Passed false, the script generator keeps that prefix and lists form fields tab-indented,
		// separated by CRLF; relativePath is the URL's path without the host.
		assertTrue(formScript.contains("\t\"file\":\"@IERP_FILE:/a/b.txt\",\r\n\t\"k\":\"v\""), formScript);
		assertTrue(formScript.contains("var relativePath = \"/upload\";"), formScript);
	}

	@Test
	void theCurlTokeniserKeepsQuotedTextAndRefusesBadCommands() {
		// Three inputs are refused: text not starting with curl, a command with no URL, and a
		// header without a colon.
		assertThrows(IscBizException.class, () -> new HttpItem("wget http://h"));
		assertThrows(IscBizException.class, () -> new HttpItem("curl -H 'X: 1'"));
		assertThrows(IscBizException.class, () -> new HttpItem("curl http://h -H 'no colon'"));
		// With no -X and no data the method is GET, and -XPUT is accepted with the method attached
		// to the option.
		assertEquals("GET", new HttpItem("curl http://h").getHttpMethod());
		HttpItem put = new HttpItem("curl -XPUT http://h/x -d 'a=1'");
		assertEquals("PUT", put.getHttpMethod());
		assertEquals("http://h/x", put.getUrl());
	}

	/**
	 * The document has one server, one path with get and post, and an Order schema that requires
	 * no and holds an array of inline objects.
	 */
	private static final String OPENAPI = "{\"openapi\": \"3.0.0\", \"servers\": [{\"url\": \"http://127.0.0.1:9000/api\"}],"
			+ "\"paths\": {\"/v2/orders\": {"
			+ " \"get\": {\"parameters\": [{\"name\": \"page\", \"in\": \"query\", \"schema\": {\"type\": \"integer\", \"default\": 1}},"
			+ "  {\"name\": \"size\", \"in\": \"query\", \"example\": 20, \"schema\": {\"type\": \"integer\"}},"
			+ "  {\"name\": \"X-Token\", \"in\": \"header\", \"required\": true, \"schema\": {\"type\": \"string\"}}],"
			+ "  \"responses\": {\"200\": {\"content\": {\"application/json\": {\"schema\": {\"type\": \"array\","
			+ "   \"items\": {\"$ref\": \"#/components/schemas/Order\"}}}}}}},"
			+ " \"post\": {\"requestBody\": {\"content\": {\"application/json\": {\"schema\": {\"$ref\": \"#/components/schemas/Order\"}}}}}}},"
			+ "\"components\": {\"schemas\": {\"Order\": {\"type\": \"object\", \"required\": [\"no\"], \"properties\": {"
			+ " \"no\": {\"type\": \"string\", \"example\": \"SO-1\"},"
			+ " \"lines\": {\"type\": \"array\", \"items\": {\"type\": \"object\", \"properties\": {\"qty\": {\"type\": \"integer\"}}}}}}}}}";

	@Test
	void anOpenApiDocumentInJsonOrYamlBecomesOneModelPerOperation() {
		List<Model> models = new SwaggerApiParser().parseMulti(OPENAPI);
		// Each operation under a path becomes one model, in the order get, then post.
		assertEquals(2, models.size());
		SwaggerModel get = (SwaggerModel) models.get(0);
		assertEquals("GET", get.getMethod());
		// The URL is the server URL plus the path, and for this document the number is the whole
		// path.
		assertEquals("http://127.0.0.1:9000/api/v2/orders", get.getUrl());
		assertEquals("/v2/orders", get.getNumber());
		// A query parameter's value comes from its schema default (page = 1) or, failing that,
		// from its example (size = 20).
		assertEquals("{page=1, size=20}", get.getUrlItem().getQueryParamMap().toString());
		assertTrue(get.getHeaders().get(0).isRequired());
		// The array response resolves to Order's properties, so index 0 is no and index 1 is
		// lines, whose item properties become its children.
		SwaggerField lines = get.getResponses().get(1);
		assertTrue(lines.isArray());
		assertEquals("qty", lines.getChildren().get(0).getName());
		SwaggerModel post = (SwaggerModel) models.get(1);
		// The body field no is required through Order's required list and takes its example SO-1.
		assertTrue(post.getRequestBody().get(0).isRequired());
		assertEquals("SO-1", post.getRequestBody().get(0).getExampleValue());

		String yaml = "paths:\n  /orders/find:\n    get:\n      parameters:\n        - name: q\n          in: query\n"
				+ "          schema: {type: string, default: all}\n";
		SwaggerModel find = (SwaggerModel) new SwaggerApiParser().parseMulti(yaml).get(0);
		assertEquals("http://127.0.0.1:80/orders/find", find.getUrl());
		assertEquals("find", find.getNumber());
		assertEquals("all", find.getUrlItem().getQueryParamMap().get("q"));
	}

	@Test
	void referencedSchemasBecomeTheChildrenOfTheirPropertyAndACycleEnds() {
		// Node refers to itself through parent and to User through owner, while meta is an inline
		// object with its own required list.
		String doc = "{\"paths\": {\"/nodes\": {\"post\": {\"requestBody\": {\"content\": {\"application/json\": {\"schema\":"
				+ " {\"$ref\": \"#/components/schemas/Node\"}}}}}}}, \"components\": {\"schemas\": {"
				+ "\"Node\": {\"type\": \"object\", \"properties\": {"
				+ " \"meta\": {\"type\": \"object\", \"required\": [\"name\"], \"properties\": {\"name\": {\"type\": \"string\"}}},"
				+ " \"name\": {\"type\": \"string\"}, \"parent\": {\"$ref\": \"#/components/schemas/Node\"},"
				+ " \"owner\": {\"$ref\": \"#/components/schemas/User\"}}},"
				+ "\"User\": {\"type\": \"object\", \"required\": [\"id\"], \"properties\": {\"id\": {\"type\": \"integer\"}}}}}}";
		List<SwaggerField> body = ((SwaggerModel) new SwaggerApiParser().parseMulti(doc).get(0)).getRequestBody();
		// The four properties of Node come out in declaration order: meta, name, parent and owner.
		assertEquals(4, body.size());
		// A required list applies at its own level: meta's child name is required, but the
		// top-level name is not, as Node has no required list.
		assertTrue(body.get(0).getChildren().get(0).isRequired());
		assertFalse(body.get(1).isRequired());
		assertEquals("parent", body.get(2).getName());
		// The self-reference yields a parent field with no children, so resolution stops instead
		// of recursing without end.
		assertTrue(body.get(2).getChildren().isEmpty());
		SwaggerField owner = body.get(3);
		assertEquals("owner", owner.getName());
		// The reference to User resolves normally, with id required.
		assertEquals("id", owner.getChildren().get(0).getName());
		assertTrue(owner.getChildren().get(0).isRequired());
	}
}
