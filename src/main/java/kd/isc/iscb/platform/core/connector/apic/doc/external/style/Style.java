/*
 * Builds PDF elements in one fixed style: empty, from text with a font, or wrapping another
 * element.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external.style;

import com.lowagie.text.Element;
import com.lowagie.text.Font;

/**
 * PDF 元素的样式：按样式生成元素
 */
public interface Style {
	Element buildElement();

	/** 以字体写出文本的元素 */
	Element buildElement(String text, Font font);

	/** 包含给定元素的元素 */
	Element buildElement(Element element);
}
