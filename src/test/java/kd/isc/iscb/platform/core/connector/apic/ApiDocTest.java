/*
 * Tests the documentation generated for microservice APIs in two formats. For a PDF,
 * MicroServiceApiDocGenerator writes into an open com.lowagie Document, and the test reads page 1
 * back as text. For Word, MicroServiceApiToXml fills a template and hands out the URL of the
 * written file, which the test reads as XML. Each document test logs in and seeds its own
 * isc_apic_mservice rows. The test in the middle only checks the shapes of the parameter tables.
 */
package kd.isc.iscb.platform.core.connector.apic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import kd.bos.host.Example;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.MicroServiceApiToXml;
import kd.isc.iscb.platform.core.connector.apic.doc.meta.QueryInputParamFormatter;
import kd.isc.iscb.platform.core.connector.apic.doc.microservice.MicroServiceApiDocGenerator;
import kd.isc.iscb.util.except.IscBizException;

class ApiDocTest {
	@Test
	void microServiceApiDocumentHasItsSectionsInAPdf() throws Exception {
		Example.login();
		Example.seed("{\"isc_apic_mservice\": [{\"id\": 7901, \"number\": \"ms_order\", \"name\": \"查询销售订单\","
				+ " \"auth_required\": true, \"service_type\": \"biz\", \"cloudid\": \"scm\", \"appid\": \"sm\","
				+ " \"service_name\": \"OrderService\", \"method\": \"query\", \"remark\": \"按单号查询\", \"openapi_version\": \"2\","
				+ " \"namespace\": \"isc\", \"wsinputparam\": \"req\", \"wsoutputparam\": \"resp\","
				+ " \"inputs\": [{\"input_field\": \"billno\", \"input_data_type\": \"string\", \"input_description\": \"单号\"}],"
				+ " \"outputs\": [{\"output_field\": \"amount\", \"output_data_type\": \"decimal\", \"output_description\": \"金额\"}]}]}");
		// The temporary file is created in a directory named api_doc.
		File file = DocFileUtil.newTempFile();
		assertTrue(file.getParentFile().getPath().endsWith("api_doc"));
		Document pdf = new Document();
		try (OutputStream out = new FileOutputStream(file)) {
			// The writer is attached before open, the generator adds content to the open document,
			// and close runs before the file is read back.
			PdfWriter.getInstance(pdf, out);
			pdf.open();
			new MicroServiceApiDocGenerator(pdf, BusinessDataServiceHelper.loadSingle(7901L, "isc_apic_mservice"),
					new ApiInfo("http://127.0.0.1:8080/ierp", "POST", "application/json")).generatePdf();
			pdf.close();
		}

		PdfReader reader = new PdfReader(file.getPath());
		// Spaces are removed from the extracted text, so the expected strings are matched without
		// spaces.
		String text = new PdfTextExtractor(reader).getTextFromPage(1).replace(" ", "");
		// The call URL is the base address, then /kapi/app/, then the namespace, then /, then the
		// API number, with a caller query. openapi_version 2 is shown as 2.0, and data types
		// appear as labels instead of names.
		for (String expected : new String[] { "查询销售订单", "API调用:http://127.0.0.1:8080/ierp/kapi/app/isc/ms_order?caller={{caller}}",
				"POST", "access_token", "微服务类型：业务", "服务名称（serviceName）：OrderService", "开放平台版本：2.0", "命名空间：isc",
				"输入：", "billno", "字符串", "单号", "输出:", "amount", "数值", "金额" }) {
			assertTrue(text.contains(expected), expected + " in " + text);
		}
		reader.close();
	}

	@Test
	void queryParameterTableHasItsHeader() {
		PdfPTable table = QueryInputParamFormatter.INSTANCE.getTableWithHeader();
		// The query-parameter table has five columns with one header row, and the request-header
		// table has three columns and three rows.
		assertEquals(5, table.getNumberOfColumns());
		assertEquals(1, table.getHeaderRows());
		PdfPTable header = (PdfPTable) DocFileUtil.getRequestHeaderTable(12, 12);
		assertEquals(3, header.getNumberOfColumns());
		assertEquals(3, header.size());
	}

	@Test
	void wordDocumentIsFilledFromTheTemplateAndDownloaded() throws Exception {
		Example.login();
		// In record 7902, version 1, org is typed by entity and org.number is a dotted child with
		// a required flag and a default. Record 7903 is version 2.
		Example.seed("{\"isc_apic_mservice\": [{\"id\": 7902, \"number\": \"ms_stock\", \"name\": \"库存&查询\", \"openapi_version\": \"1\","
				+ " \"inputs\": [{\"input_field\": \"org\", \"input_data_type\": \"entity:bos_org\", \"input_description\": \"组织\"},"
				+ "  {\"input_field\": \"org.number\", \"input_data_type\": \"string\", \"input_description\": \"编码 <必填>\","
				+ "   \"required\": true, \"default_value\": \"01\"}],"
				+ " \"outputs\": [{\"output_field\": \"qty\", \"output_data_type\": \"int\", \"output_is_array\": true}]},"
				+ " {\"id\": 7903, \"number\": \"ms_v2\", \"name\": \"二代\", \"openapi_version\": \"2\"}]}");
		List<String> urls = new ArrayList<String>();

		// Export passes the URL of each written file to the consumer, and exactly one file is
		// expected.
		new MicroServiceApiToXml(BusinessDataServiceHelper.loadSingle(7902L, "isc_apic_mservice"),
				new ApiInfo("http://127.0.0.1/ierp/", "POST", "application/json")).export(urls::add);

		assertEquals(1, urls.size());
		// The file name is the API name followed by its number in brackets, with .doc; the & stays
		// raw in the name but is escaped inside the XML.
		assertTrue(urls.get(0).endsWith("/库存&查询(ms_stock).doc"), urls.get(0));
		// The returned URL is resolved under target/files to read the written file.
		String xml = new String(Files.readAllBytes(Paths.get("target/files" + urls.get(0))), StandardCharsets.UTF_8);
		// The base URL's trailing slash is not doubled before kapi. The dotted child is drawn as
		// └─number under its parent, with description, flags and default 01 in following cells,
		// and the array output is marked in its last cell.
		for (String expected : new String[] { "<w:t>库存&amp;查询</w:t>", "URL: http://127.0.0.1/ierp/kapi/app/isc/ms_stock<",
				"<w:t>1</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>org</w:t>", "集成对象(bos_org)",
				"└─number", "编码 &lt;必填&gt;</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>否</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>是</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>01<",
				"整数</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t></w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>是<" }) {
			assertTrue(xml.contains(expected), expected + " in " + xml);
		}
		// A version-2 record is refused when the exporter is built, before any export, and the
		// message mentions 2.0.
		IscBizException refused = assertThrows(IscBizException.class, () -> new MicroServiceApiToXml(
				BusinessDataServiceHelper.loadSingle(7903L, "isc_apic_mservice"), null));
		assertTrue(refused.getMessage().contains("2.0"));
	}
}
