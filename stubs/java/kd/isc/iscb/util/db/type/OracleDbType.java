// Replacement for ISC's utility module: the Oracle dialect.
package kd.isc.iscb.util.db.type;

import kd.isc.iscb.util.db.DbType;

public class OracleDbType extends DbType {
	@Override
	public String getName() {
		return "Oracle";
	}

	@Override
	public String quote(String identifier) {
		return '"' + identifier + '"';
	}
}
