// Replacement for ISC's utility module: a database dialect (its name and how it quotes identifiers).
package kd.isc.iscb.util.db;

public abstract class DbType {
	public abstract String getName();

	public abstract String quote(String identifier);
}
