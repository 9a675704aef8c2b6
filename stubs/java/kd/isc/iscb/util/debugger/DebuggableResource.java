// Replacement for ISC's utility module: the text being debugged, line by line.
package kd.isc.iscb.util.debugger;

public interface DebuggableResource {
	/** The line, 1-based. */
	String getLine(int line);

	int getLineCount();
}
