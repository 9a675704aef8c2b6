// Replacement for ISC's utility module: the kinds of meta-schemas of a connection.
package kd.isc.iscb.util.connector.server;

public enum MetaType {
	TABLE, VIEW, ENTITY, ENUM, STRUCT, SERVICE, QUERY
}
