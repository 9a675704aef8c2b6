/*
 * Base for formatters that emit a PDF table whose first row is a bold header. Subclasses supply an
 * ordered map from header label to relative column width. createTableWithHeader turns the map size
 * into the column count, the values into widths and the keys into header cells, all in the map's
 * iteration order. getTableWithHeader is the public entry that subclasses route to it.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.meta;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.Iterator;
import java.util.Map;

import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;

public abstract class AbstractPdfTableFormatter {

	/**
	 * 生成包含表头的PDF表格格式
	 * 例：
	 * 序号	 名称 	类型 	大小 	必填 	描述
	 * 1	 xxx	  xx	 10 	是	xxx
	 */
	protected PdfPTable createTableWithHeader() {
		// The map's iteration order decides the column order, and labels and widths must come out
		// in the same order to line up.
		Map<String, Float> headerInfo = this.getHeaderInfo();
		// One column per map entry, so an empty map gives a table with no columns.
		PdfPTable pdfPTable = new PdfPTable(headerInfo.size());
		// Widths are relative. With 5, 30, 14, 20 and 5 (sum 74), the first column gets 5/74,
		// about 6.8% of the page width.
		this.setWidths(pdfPTable, headerInfo);
		pdfPTable.setWidthPercentage(100); // 宽度100%填充
		Font font = DocFileUtil.getSpecificFont(12, Font.BOLD);
		for (String s : headerInfo.keySet()) {
			this.addCell(pdfPTable, font, s);
		}
		// Marks the label row as a header so iText repeats it at the top of every page the table
		// spans.
		pdfPTable.setHeaderRows(1);
		return pdfPTable;
	}

	/**
	 * Copies the map values into an array in iteration order. iText's DocumentException, thrown
	 * when the array length differs from the column count, is rethrown as the PDF writer error.
	 */
	private void setWidths(PdfPTable pdfPTable, Map<String, Float> headerInfo) {
		try {
			float[] headerWidth = new float[headerInfo.size()];
			int i = 0;
			for (Iterator<Float> iterator = headerInfo.values().iterator(); iterator.hasNext();) {
				float w = iterator.next();
				headerWidth[i++] = w;
			}
			pdfPTable.setWidths(headerWidth);
		} catch (DocumentException e) {
			throw ApicError.PDF_WRITER_ERROR.wrap(e);
		}
	}

	/**
	 * Header cells are centred both ways, with a 0.25 border and 3 padding. A null label leaves
	 * the cell empty.
	 */
	private void addCell(PdfPTable pdfPTable, Font font, String s) {
		PdfPCell cell = new PdfPCell();
		cell.setBorderWidth(0.25f); // 边框宽度0.25
		cell.setPadding(3f); // 填充3
		cell.setRowspan(1); // 占行数
		cell.setColspan(1); // 占列数
		cell.setHorizontalAlignment(Element.ALIGN_CENTER); // 水平居中对齐
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE); // 垂直居中对齐

		Phrase phrase = new Phrase();
		phrase.setFont(font);
		if (s != null) {
			phrase.add(new Chunk(s, font));
		}
		cell.setPhrase(phrase);

		pdfPTable.addCell(cell);

	}

	/**
	 * Keys become header labels and values become relative widths. The map needs a stable
	 * iteration order, since it is read once for widths and again for labels.
	 */
	protected abstract Map<String, Float> getHeaderInfo();

	public abstract PdfPTable getTableWithHeader();

}
