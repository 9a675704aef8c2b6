/*
 * Labels the kind of work a trace frame records; SIG_PROC, TER_PROC and WAIT_PROC tag the signal,
 * terminate and timer process jobs.
 */
package kd.isc.iscb.platform.core.trace;

public enum TraceType {
	NEW_JOB, EXE_APIF, EXE_APIL, XMQP, XMQP2, EXE_PROC, SIG_PROC, TER_PROC, WAIT_PROC
}
