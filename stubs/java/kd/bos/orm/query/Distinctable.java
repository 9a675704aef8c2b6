// Stand-in for the Cosmic platform's choice of a distinct query.
package kd.bos.orm.query;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface Distinctable {
	boolean distinct(IDataEntityType entityType, Map<String, Boolean> map, QContext qContext);
}
