// Replacement for ISC's utility module: what a write did to a row.
package kd.isc.iscb.util.connector;

public enum SaveDataType {
	SAVE, INSERT, UPDATE, DELETE, NOP
}
