/*
 * Builds a dependency graph of resources for export: append adds a resource and, recursively,
 * every isc_ or iscx_ record it references, with an edge from each referenced node to its
 * referrer. Nodes are matched by entity name and primary key, not by object identity. A caller
 * sorts the graph, and getCrossRefs then lists the nodes the sorted list lacks.
 */
package kd.isc.iscb.platform.core.dts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.isc.iscb.util.g.Graph;

/**
 * 导出资源时计算资源之间的引用关系：被引用的集成资源排在引用它的资源之前
 */
public class ExportDynamicObject {

	/**
	 * 把资源及其（递归）引用的集成资源加入图中
	 */
	public static void append(Graph<DynamicObject> g, DynamicObject o) {
		// An already present resource is skipped whole, so appending the same record twice adds
		// nothing.
		if (find(g, o) == null) {
			g.addNode(o);
			appendRefs(g, o, o);
		}
	}

	private static void appendRefs(Graph<DynamicObject> g, DynamicObject owner, DynamicObject o) {
		for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
			DynamicProperty property = (DynamicProperty) p;
			if (property.isEntry()) {
				for (DynamicObject row : o.getDynamicObjectCollection(property.getName())) {
					// Entry rows keep the outer owner, so a reference inside a row becomes an edge
					// to the resource, not to the row.
					appendRefs(g, owner, row);
				}
			} else if (property.isRef()) {
				DynamicObject ref = o.getDynamicObject(property.getName());
				if (ref != null && isResource(ref.getDataEntityType().getName())) {
					DynamicObject node = find(g, ref);
					if (node == null) {
						node = ref;
						g.addNode(node);
						// Only a newly added node is walked; an existing node is not revisited,
						// which stops the recursion on cycles such as A to B to A.
						appendRefs(g, node, node);
					}
					// A resource referring to itself gets no self-loop edge.
					if (node != owner) {
						g.addEdge(node, owner);
					}
				}
			}
		}
	}

	private static boolean isResource(String entity) {
		return entity.startsWith("isc_") || entity.startsWith("iscx_");
	}

	private static DynamicObject find(Graph<DynamicObject> g, DynamicObject o) {
		String entity = o.getDataEntityType().getName();
		for (DynamicObject node : g.getNodes()) {
			if (node.getDataEntityType().getName().equals(entity)
					&& String.valueOf(node.getPkValue()).equals(String.valueOf(o.getPkValue()))) {
				return node;
			}
		}
		return null;
	}

	/**
	 * 循环引用的资源：实体 -&gt; 编码（无编码时为主键）
	 */
	public static Map<String, List<String>> getCrossRefs(Graph<DynamicObject> g, List<DynamicObject> sorted) {
		Map<String, List<String>> refs = new LinkedHashMap<String, List<String>>();
		for (DynamicObject node : g.getNodes()) {
			if (!sorted.contains(node)) {
				String entity = node.getDataEntityType().getName();
				// Example: two isc_x records referring to each other and absent from sorted give
				// isc_x mapped to both their numbers; a record without a number property
				// contributes its key.
				Object number = node.containsProperty("number") ? node.get("number") : node.getPkValue();
				refs.computeIfAbsent(entity, k -> new ArrayList<String>()).add(String.valueOf(number));
			}
		}
		return refs;
	}
}
