/*
 * Builds table cells whose border width, padding, row and column span and alignment all come from
 * the values fixed at construction. Each buildElement overload starts from the bare configured
 * cell and then leaves it empty, fills it with a text phrase, or adds a given element to it.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external.style;

import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;

public class CellStyle implements Style {
	/** 表格水平排列方式 **/
	private int horizontalAlign;

	/** 表格垂直排列方式 */
	private int verticalAlign;

	/** 表格边框宽度 */
	private float borderWidth;

	/** 填白距离 */
	private float padding;

	/** 跨行数 */
	private int rowSpan;

	/** 跨列数 */
	private int colSpan;

	/**
	 * The two alignment arguments go straight to the cell's setters, so they are expected to be
	 * Element.ALIGN_* constants.
	 */
	public CellStyle(int horizontalAlign, int verticalAlign, float borderWidth, float padding, int rowSpan, int colSpan) {
		this.horizontalAlign = horizontalAlign;
		this.verticalAlign = verticalAlign;
		this.borderWidth = borderWidth;
		this.padding = padding;
		this.rowSpan = rowSpan;
		this.colSpan = colSpan;
	}

	public PdfPCell buildElement() {
		PdfPCell cell = new PdfPCell();
		cell.setBorderWidth(borderWidth);
		cell.setPadding(padding);
		cell.setRowspan(rowSpan);
		cell.setColspan(colSpan);
		cell.setHorizontalAlignment(horizontalAlign);
		cell.setVerticalAlignment(verticalAlign);

		return cell;
	}

	/**
	 * Null content still gives a cell, holding an empty phrase that carries the font.
	 */
	public PdfPCell buildElement(String content, Font font) {
		PdfPCell cell = buildElement();
		Phrase phrase = new Phrase();
		phrase.setFont(font);
		if (content != null) {
			phrase.add(new Chunk(content, font));
		}
		cell.setPhrase(phrase);

		return cell;
	}

	/**
	 * The element goes into the cell's content list instead of being set as its phrase.
	 */
	public PdfPCell buildElement(Element element) {
		PdfPCell cell = buildElement();
		cell.addElement(element);

		return cell;
	}
}
