// Replacement for ISC's utility module: the virtual table actions of a connector.
package kd.isc.iscb.util.connector;

public enum TableAction {
	_INSERT, _UPDATE, _SAVE, _DELETE
}
