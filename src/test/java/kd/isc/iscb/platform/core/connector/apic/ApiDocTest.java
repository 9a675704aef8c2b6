package kd.isc.iscb.platform.core.connector.apic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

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
import kd.isc.iscb.platform.core.connector.apic.doc.meta.QueryInputParamFormatter;
import kd.isc.iscb.platform.core.connector.apic.doc.microservice.MicroServiceApiDocGenerator;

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
		File file = DocFileUtil.newTempFile();
		assertTrue(file.getParentFile().getPath().endsWith("api_doc"));
		Document pdf = new Document();
		try (OutputStream out = new FileOutputStream(file)) {
			PdfWriter.getInstance(pdf, out);
			pdf.open();
			new MicroServiceApiDocGenerator(pdf, BusinessDataServiceHelper.loadSingle(7901L, "isc_apic_mservice"),
					new ApiInfo("http://127.0.0.1:8080/ierp", "POST", "application/json")).generatePdf();
			pdf.close();
		}

		PdfReader reader = new PdfReader(file.getPath());
		String text = new PdfTextExtractor(reader).getTextFromPage(1).replace(" ", "");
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
		assertEquals(5, table.getNumberOfColumns());
		assertEquals(1, table.getHeaderRows());
		PdfPTable header = (PdfPTable) DocFileUtil.getRequestHeaderTable(12, 12);
		assertEquals(3, header.getNumberOfColumns());
		assertEquals(3, header.size());
	}
}
