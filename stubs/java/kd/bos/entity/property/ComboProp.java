// Stand-in for the Cosmic platform's property kinds: a drop-down list of values with labels.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComboProp extends FieldProp {
	private final Map<String, String> items = new LinkedHashMap<String, String>();

	/** value -&gt; label */
	public Map<String, String> getComboItems() {
		return items;
	}
}
