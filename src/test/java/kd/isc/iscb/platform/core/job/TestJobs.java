/*
 * Defines the TEST_WAIT job used by the job tests. WaitJobFactory restores a WaitJob from a title
 * and a JSON param. WaitJob reads ms, owner and mutex from that param. run loops until ms has
 * passed, checking the cancel signal and counting a loop every 10 ms, and refreshProgress reports
 * that count as loop n.
 */
package kd.isc.iscb.platform.core.job;

import java.util.Map;

import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/** Jobs registered through iscb/job_factory.properties of the test class path. */
public class TestJobs {

	/** Waits param.ms milliseconds, checking the cancel signal; param.owner and param.mutex as given. */
	public static class WaitJob implements Job {
		private final String title;
		private final String param;
		private final Map<String, Object> map;
		/**
		 * volatile because run increments it on the job's thread while refreshProgress reads it
		 * from another.
		 */
		private volatile int loops;

		WaitJob(String title, String param) {
			this.title = title;
			this.param = param;
			// The param is parsed once here and read again by getOwnerId, getMutex and run.
			this.map = Json.toObject(param);
		}

		public String getParam() {
			return param;
		}

		public String getTitle() {
			return title;
		}

		public JobFactory getFactory() {
			return JobEngine.getFactory("TEST_WAIT");
		}

		public long getOwnerId() {
			return D.l(map.get("owner"));
		}

		public long getMutex() {
			return D.l(map.get("mutex"));
		}

		public String refreshProgress() {
			return "loop " + loops;
		}

		public void run() {
			// With ms 0 the end is the current time, so the loop body never runs and the job
			// completes at once.
			long end = System.currentTimeMillis() + D.l(map.get("ms"));
			while (System.currentTimeMillis() < end) {
				// Checked on each pass, which is how a cancel reaches this job between its 10 ms
				// sleeps.
				SignalManager.checkCancelSignal();
				loops++;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw D.e(e);
				}
			}
		}
	}

	public static class WaitJobFactory implements JobFactory {
		public String getType() {
			return "TEST_WAIT";
		}

		public Job restore(String title, String param) {
			return new WaitJob(title, param);
		}
	}
}
