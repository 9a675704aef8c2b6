package kd.isc.iscb.platform.core.sf.runtime.n;

import kd.isc.iscb.platform.core.job.UnprovidedJobFactory;

public class TimerWaitingJobFactory extends UnprovidedJobFactory {
	public static final TimerWaitingJobFactory INSTANCE = new TimerWaitingJobFactory();

	private TimerWaitingJobFactory() {
		super("TimerWaitingJob");
	}
}
