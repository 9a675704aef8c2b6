// Replacement for ISC's utility module: the SQL Server dialect.
package kd.isc.iscb.util.db.type;

import kd.isc.iscb.util.db.DbType;

public class SqlServerDbType extends DbType {
	@Override
	public String getName() {
		return "SQLServer";
	}

	@Override
	public String quote(String identifier) {
		return '[' + identifier + ']';
	}
}
