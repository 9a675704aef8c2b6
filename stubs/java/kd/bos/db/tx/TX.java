// Stand-in for the Cosmic platform's transactions: hands out connections of the stand-in database.
package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.db.DB;

public class TX {
	/**
	 * Route, read-only flag and tables are ignored; the platform picks the database by route.
	 */
	public static Connection getConnection(String route, boolean readOnly, String... tables) {
		return DB.getConnection();
	}

	public static TXHandle requiresNew() {
		return new TXHandle();
	}

	public static Connection __getConnection(String route, boolean readOnly) {
		return DB.getConnection();
	}
}
