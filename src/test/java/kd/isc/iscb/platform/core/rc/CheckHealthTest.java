/*
 * Runs CheckHealthJob through Jobs.run with two app parameters supplied as system properties, then
 * checks that the report it leaves in the progress description has one line per reported switch.
 */
package kd.isc.iscb.platform.core.rc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Example;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.job.Jobs;

class CheckHealthTest {
	@Test
	void healthCheckReportsEachSwitchFromTheAppParameters() throws Exception {
		Example.login();
		System.setProperty("iscb.enable_control", "yes");
		System.setProperty("iscb.event_push_type", "polling");
		try {
			Job.Progress progress = Jobs.run("CheckHealthJob", "health", "");

			assertEquals(JobState.COMPLETE, progress.getState(), progress.getDescription());
			String report = progress.getDescription();
			assertTrue(report.contains("enable_control[NoSuggestion]：“仅启用的资源才允许执行”开关已开启"), report);
			assertTrue(report.contains("“集成云业务调用全链路追溯”开关已关闭"), report);
			assertTrue(report.contains("苍穹事件推送方式为【轮询】"), report);
			// Report lines are separated by CRLF; four lines are expected in total.
			assertEquals(4, report.split("\r\n").length, report);
		} finally {
			System.clearProperty("iscb.enable_control");
			System.clearProperty("iscb.event_push_type");
		}
	}
}
