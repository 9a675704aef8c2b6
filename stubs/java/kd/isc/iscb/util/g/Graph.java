// Replacement for ISC's utility module: a directed graph of nodes (by identity) with a topological sort.
package kd.isc.iscb.util.g;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Graph<T> {
	private final Map<T, Set<T>> successors = new IdentityHashMap<T, Set<T>>();
	private final List<T> nodes = new ArrayList<T>();

	/** Adds the node; false when it is there already. */
	public boolean addNode(T node) {
		if (successors.containsKey(node)) {
			return false;
		}
		successors.put(node, new LinkedHashSet<T>());
		nodes.add(node);
		return true;
	}

	/** The edge from comes before to. */
	public void addEdge(T from, T to) {
		addNode(from);
		addNode(to);
		successors.get(from).add(to);
	}

	public List<T> getNodes() {
		return new ArrayList<T>(nodes);
	}

	public int getNodeCount() {
		return nodes.size();
	}

	/** The nodes, each after all nodes with an edge to it; the nodes on a cycle are left out. */
	public List<T> topSort() {
		Map<T, Integer> inDegree = new IdentityHashMap<T, Integer>();
		for (T node : nodes) {
			inDegree.putIfAbsent(node, 0);
			for (T next : successors.get(node)) {
				inDegree.merge(next, 1, Integer::sum);
			}
		}
		Deque<T> ready = new ArrayDeque<T>();
		for (T node : nodes) {
			if (inDegree.get(node) == 0) {
				ready.add(node);
			}
		}
		List<T> sorted = new ArrayList<T>();
		while (!ready.isEmpty()) {
			T node = ready.poll();
			sorted.add(node);
			for (T next : successors.get(node)) {
				if (inDegree.merge(next, -1, Integer::sum) == 0) {
					ready.add(next);
				}
			}
		}
		return sorted;
	}
}
