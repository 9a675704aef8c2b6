/*
 * Builds paragraphs that share one spacing-after value and one alignment, either empty or holding
 * a single text chunk in a given font. Wrapping an existing element is not supported.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external.style;

import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;

public class ParagraphStyle implements Style {

	/** 段落后间距 */
	private float spacingAfter;

	/** 段落排列 */
	private int align;

	/**
	 * The align value is handed to Paragraph.setAlignment, so it is expected to be an
	 * Element.ALIGN_* constant.
	 */
	public ParagraphStyle(float spacingAfter, int align) {
		this.spacingAfter = spacingAfter;
		this.align = align;
	}

	/** 构建段落 */
	public Paragraph buildElement() {
		Paragraph paragraph = new Paragraph();
		paragraph.setSpacingAfter(spacingAfter);
		paragraph.setAlignment(align);

		return paragraph;
	}

	/** 构建带文本的段落 */
	public Element buildElement(String content, Font font) {
		// The font is set on the paragraph even when content is null, which then yields an empty
		// paragraph.
		Paragraph paragraph = buildElement();
		paragraph.setFont(font);
		if (content != null) {
			paragraph.add(new Chunk(content, font));
		}

		return paragraph;
	}

	/**
	 * Calling this always throws, so callers needing to wrap an element must use another style.
	 */
	@Override
	public Element buildElement(Element element) {
		throw new UnsupportedOperationException();
	}
}
