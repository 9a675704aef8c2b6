// Stand-in for the Cosmic platform's operation types: the standard operations of the stand-in, all of entities.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OperationTypeCache {
	private static final List<String> TYPES = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete");
	private final List<OperationType> opTypes = new ArrayList<OperationType>();

	public static OperationTypeCache loadAll() {
		OperationTypeCache cache = new OperationTypeCache();
		for (String type : TYPES) {
			cache.opTypes.add(new OperationType(type));
		}
		return cache;
	}

	public List<OperationType> getOpTypes() {
		return opTypes;
	}

	public static boolean isEntityOperation(String type) {
		return TYPES.contains(type);
	}
}
