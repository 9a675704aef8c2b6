/*
 * Holds a table layout and builds a new PdfPTable from it on each call. Columns come from the
 * widths array, then the width percentage is applied, the header cells are added and the header
 * row count is set.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external.style;

import java.util.List;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import kd.isc.iscb.platform.core.apic.ApicError;

/**
 * 表格样式：表头单元格、列宽比例、宽度百分比及表头行数
 */
public class TableStyle {
	private final List<PdfPCell> headerCells;
	private final float[] widths;
	private final int widthPercentage;
	private final int headerRows;

	public TableStyle(List<PdfPCell> headerCells, float[] widths, int widthPercentage, int headerRows) {
		this.headerCells = headerCells;
		this.widths = widths;
		this.widthPercentage = widthPercentage;
		this.headerRows = headerRows;
	}

	public PdfPTable buildElement() {
		// The column count equals widths.length, so {1,3} gives two columns taking a quarter and
		// three quarters of the table width.
		PdfPTable table = new PdfPTable(widths.length);
		try {
			table.setWidths(widths);
		} catch (DocumentException e) {
			// A setWidths failure is wrapped as the PDF writer error, so callers handle no checked
			// exception.
			throw ApicError.PDF_WRITER_ERROR.wrap(e);
		}
		table.setWidthPercentage(widthPercentage);
		for (PdfPCell cell : headerCells) {
			table.addCell(cell);
		}
		// Set after the header cells are added; headerRows counts rows of those cells, so the
		// cells must fill that many full rows.
		table.setHeaderRows(headerRows);
		return table;
	}
}
