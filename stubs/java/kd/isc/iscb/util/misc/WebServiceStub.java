// Replacement for ISC's utility module: XML nodes as data. Elements become a map by name (a name that repeats holds
// a list), an element with text only becomes its text.
package kd.isc.iscb.util.misc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebServiceStub {
	/** The nodes' elements as a map, or their text when there are no elements; null when empty. */
	@SuppressWarnings("unchecked")
	public static Object wrap(NodeList nodes) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
				Object value = wrap(node.getChildNodes());
				Object old = map.get(name);
				if (old == null && !map.containsKey(name)) {
					map.put(name, value);
				} else if (old instanceof ArrayList) {
					((List<Object>) old).add(value);
				} else {
					List<Object> list = new ArrayList<Object>();
					list.add(old);
					list.add(value);
					map.put(name, list);
				}
			} else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(node.getNodeValue());
			}
		}
		if (!map.isEmpty()) {
			return map;
		}
		String s = text.toString().trim();
		return s.isEmpty() ? null : s;
	}
}
