/*
 * A single shared Distinctable whose distinct check answers true for every call and never reads
 * the entity type, flag map or query context it is given.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QContext;

public class DistinctChecker implements Distinctable {

	public static DistinctChecker INSTANCE = new DistinctChecker();

	private DistinctChecker() {
	}

	@Override
	public boolean distinct(IDataEntityType entityType, Map<String, Boolean> map, QContext qContext) {
		return true;
	}

}
