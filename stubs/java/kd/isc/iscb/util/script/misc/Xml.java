// Replacement for ISC's utility module: XML text to DOM, with the JDK's parser, and data to XML text.
package kd.isc.iscb.util.script.misc;

import java.io.StringReader;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import kd.isc.iscb.util.dt.D;

public class Xml {
	public static Document parse(String xml) {
		try {
			return builder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	public static Document newDocument() {
		try {
			return builder().newDocument();
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	/** Data as XML elements: a map's keys name elements, a list repeats its element, other values are text. */
	public static String json2Xml(Object data) {
		StringBuilder xml = new StringBuilder();
		if (data instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
				Collection<?> values = e.getValue() instanceof Collection ? (Collection<?>) e.getValue()
						: Collections.singletonList(e.getValue());
				for (Object value : values) {
					xml.append('<').append(e.getKey()).append('>').append(json2Xml(value)).append("</").append(e.getKey()).append('>');
				}
			}
		} else if (data != null) {
			xml.append(String.valueOf(data).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		return xml.toString();
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder();
	}
}
