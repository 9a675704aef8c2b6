package kd.isc.iscb.platform.core.trace;

public enum TraceType {
	NEW_JOB, EXE_APIF, EXE_APIL, XMQP, XMQP2
}
