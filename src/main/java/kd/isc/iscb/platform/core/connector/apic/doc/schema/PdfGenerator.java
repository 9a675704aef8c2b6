package kd.isc.iscb.platform.core.connector.apic.doc.schema;

/**
 * 把 API 的文档写入 PDF
 */
public interface PdfGenerator {
	void generatePdf();
}
