/*
 * Stores and changes the lifecycle state of background job instances, which are rows of
 * t_isc_job_inst. Each constant reports whether it is final and whether it is still waiting to
 * run. The static helpers write state changes as UPDATEs, and most of them limit the WHERE clause
 * to the expected current state. Their boolean result then tells the caller whether its change
 * took effect or another one got there first. Each database helper opens its own "ISCB" connection
 * and closes it in finally. The usual path is setReady, then setRunning, setProgress, and then
 * setComplete, setFailedOnRunning or resetReady; tryCancel and resetInterruptedJobs handle jobs
 * that never started or were left stalled.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public enum JobState {

    /**
     * CREATED, WAITING and READY are the not-yet-started states: not final, but waiting.
     */
    CREATED {
        @Override
        public boolean isFinal() {
            return false;
        }

        @Override
        public boolean isWaiting() {
            return true;
        }

    },
    WAITING {
        @Override
        public boolean isFinal() {
            return false;
        }

        @Override
        public boolean isWaiting() {
            return true;
        }

    },
    READY {

        @Override
        public boolean isFinal() {
            return false;
        }

        @Override
        public boolean isWaiting() {
            return true;
        }

    },
    /**
     * RUNNING is the only state that is neither final nor waiting.
     */
    RUNNING {

        @Override
        public boolean isFinal() {
            return false;
        }

        @Override
        public boolean isWaiting() {
            return false;
        }

    },
    /**
     * FAILED, COMPLETE and TERMINATED are final states; of these, only FAILED can be moved back to
     * CREATED, through resetFailedJob.
     */
    FAILED {

        @Override
        public boolean isFinal() {
            return true;
        }

        @Override
        public boolean isWaiting() {
            return false;
        }

    },
    COMPLETE {

        @Override
        public boolean isFinal() {
            return true;
        }

        @Override
        public boolean isWaiting() {
            return false;
        }

    },
    TERMINATED {

        @Override
        public boolean isFinal() {
            return true;
        }

        @Override
        public boolean isWaiting() {
            return false;
        }

    };

    @SuppressWarnings("unused")
	private static final int TWO_DAY=24*60*60*1000*2;
	private static Log logger = LogFactory.getLog(JobState.class);

    /**
     * True only for FAILED, COMPLETE and TERMINATED.
     */
    public abstract boolean isFinal();

    /**
     * True only for CREATED, WAITING and READY.
     */
    public abstract boolean isWaiting();

    /**
     * Succeeds only while the job has not started yet. It returns false if the row is RUNNING,
     * already final or missing, so the caller learns whether the cancel happened before any runner
     * claimed the job.
     */
    static boolean tryCancel(long jobId) {
    	String sql = "UPDATE t_isc_job_inst SET fstate='TERMINATED',fmodified_time=?,fhost=? WHERE fid=? AND fstate IN('READY','CREATED','WAITING')";
    	Timestamp now = new Timestamp(System.currentTimeMillis());
    	// The server id is cut to at most 75 characters before it is written to fhost.
    	String host = StringUtil.trim(NetUtil.getServerId(), 75);
    	return executeSql(sql, Arrays.<Object>asList(now, host, jobId), Arrays.asList(Types.TIMESTAMP, Types.VARCHAR, Types.BIGINT));
    }

    /**
     * Writes whatever the row's current state is. A TaskCancelException is recorded as TERMINATED,
     * and any other throwable as FAILED.
     */
    static void setFailed(long jobId, Throwable e) {
    	// Only the message is cut to 666 characters; the full stack trace goes into fremark_tag.
    	String message = StringUtil.trim(StringUtil.getCascadeMessage(e), 666);
    	String stackTrace = StringUtil.toString(e);
    	Timestamp now = new Timestamp(System.currentTimeMillis());
    	String host = StringUtil.trim(NetUtil.getServerId(), 75);
    	String state = e instanceof TaskCancelException ? TERMINATED.name() : FAILED.name();
    	String sql = "UPDATE t_isc_job_inst SET fstate=?, fremark=?,fremark_tag=? ,fmodified_time=?,fend_time=?,fhost=? WHERE fid=?";
    	try {
    		executeSql(sql, Arrays.<Object>asList(state, message, stackTrace, now, now, host, jobId), Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR, Types.BIGINT));
    	} catch (Exception err) {
    		executeSql(sql, Arrays.<Object>asList(state, message, null, now, now, host, jobId), Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR, Types.BIGINT));
    		logger.info("更新后台任务状态失败，但重试后更新成功。", err);
    	}
    }

    /**
     * Same as setFailed, but it applies only while the row is still RUNNING. It returns false if
     * the job was meanwhile cancelled, completed or reset by resetInterruptedJobs.
     */
    static boolean setFailedOnRunning(long jobId, Throwable e) {
    	String message = StringUtil.trim(StringUtil.getCascadeMessage(e), 666);
    	String stackTrace = StringUtil.toString(e);
    	Timestamp now = new Timestamp(System.currentTimeMillis());
    	String host = StringUtil.trim(NetUtil.getServerId(), 75);
    	String state = e instanceof TaskCancelException ? TERMINATED.name() : FAILED.name();
    	String expected= RUNNING.name();
    	String sql = "UPDATE t_isc_job_inst SET fstate=?, fremark=?,fremark_tag=? ,fmodified_time=?,fend_time=?,fhost=? WHERE fid=? AND fstate=?";
    	try {
    		return executeSql(sql, Arrays.<Object>asList(state, message, stackTrace, now, now, host, jobId, expected), Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR, Types.BIGINT, Types.VARCHAR));
    	} catch (Exception err) {
    		boolean b = executeSql(sql, Arrays.<Object>asList(state, message, null, now, now, host, jobId, expected), Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR, Types.BIGINT, Types.VARCHAR));
    		logger.info("更新后台任务状态失败，但重试后更新成功。", err);
    		return b;
    	}
    }

    /**
     * Replaces fremark_tag only; it checks no state and does not touch fmodified_time.
     */
    static void saveStackTrace(long jobId, String stackTrace) {
    	String sql = "UPDATE t_isc_job_inst SET fremark_tag=? WHERE fid=?";
    	executeSql(sql, Arrays.<Object>asList(stackTrace, jobId), Arrays.asList(Types.VARCHAR, Types.BIGINT));
    }

    /**
     * Returns a single row of state, remark, stack trace and start time; loadStackTrace treats a
     * null result as no such job.
     */
    static Map<String, Object> load(long jobId) {
    	String sql = "SELECT fstate, fremark, fremark_tag,fstarted_time FROM t_isc_job_inst WHERE fid=?";
    	Connection cn = TX.getConnection("ISCB", false);
    	try {
    		return DbUtil.executeRow(cn, sql, Collections.<Object>singletonList(jobId), Collections.singletonList(Types.BIGINT));
    	} finally {
    		DbUtil.close(cn, false);
    	}
    }

    static String loadStackTrace(long jobId) {
    	Map<String, Object> data = load(jobId);
    	return data == null ? null : D.s(data.get("fremark_tag"));
    }

    /**
     * Has no state condition. It clears any stored stack trace and uses the job summary as the
     * final remark.
     */
    static void setComplete(long jobId, Job job) {
    	String remark = getRemark(job);
    	String sql = "UPDATE t_isc_job_inst SET fremark=?,fremark_tag = null, fstate='COMPLETE',fmodified_time=?,fend_time=? WHERE fid=?";
    	Timestamp now = new Timestamp(System.currentTimeMillis());
    	executeSql(sql, Arrays.<Object>asList(remark, now, now, jobId), Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT));
    }

    @SuppressWarnings("deprecation")
	private static String getRemark(Job job) {
        String remark = job.getJobSummary();
        if (remark == null) {
            remark = " ";
        } else {
            remark = StringUtil.trim(remark, 666);
        }
        return remark;
    }

    /**
     * This is the claim step. Because the UPDATE only matches CREATED, WAITING or READY, only one
     * caller can move a given job to RUNNING and see true. It clears fend_time left from an
     * earlier run.
     */
    static boolean setRunning(long jobId) {
    	String sql = "UPDATE t_isc_job_inst SET fstate='RUNNING',fstarted_time=?,fmodified_time=?,fhost=?, fend_time=null WHERE fid=? AND fstate IN('READY','CREATED','WAITING')";
    	Timestamp now = new Timestamp(System.currentTimeMillis());
    	String host = StringUtil.trim(NetUtil.getServerId(), 75);
    	return executeSql(sql, Arrays.<Object>asList(now, now, host, jobId), Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR, Types.BIGINT));
    }

    /**
     * Returns true when at least one row changed. That covers single-row updates and also
     * owner-wide deletes that remove several rows.
     */
    private final static boolean executeSql(String sql, List<Object> params, List<Integer> types) {
    	Connection cn = TX.getConnection("ISCB", false);
    	try {
    		int affected = DbUtil.executeUpdate(cn, sql, params, types);
    		return affected >= 1;
    	} finally {
    		DbUtil.close(cn, true);
    	}
    }

    public static boolean setReady(long jobId) {
    	return setReady(jobId, false);
    }

    /**
     * With force, a row that is already READY also matches, so its fmodified_time is refreshed and
     * true is returned. Without force, the same row gives false.
     */
    static boolean setReady(long jobId, boolean force) {
    	String sql = force ? "UPDATE t_isc_job_inst SET fstate='READY', fmodified_time=? WHERE fstate IN('CREATED','WAITING','READY') AND fid=?"
    			: "UPDATE t_isc_job_inst SET fstate='READY', fmodified_time=? WHERE fstate  IN('CREATED','WAITING') AND fid=?";
    	Timestamp now = new Timestamp(System.currentTimeMillis());
    	return executeSql(sql, Arrays.<Object>asList(now, jobId), Arrays.asList(Types.TIMESTAMP, Types.BIGINT));
    }

    /**
     * Puts a job back to READY for a later run, whatever its current state. It also stores the
     * job's current summary and parameter.
     */
    static void resetReady(long jobId, Job job, int seconds) {
    	String remark = getRemark(job);
    	String param = job.getParam();
    	String param_tag = null;
    	// A parameter longer than 127 characters is split: fparam_tag keeps the full text and
    	// fparam keeps the first 80 characters. A 200-character parameter therefore gives an
    	// 80-character fparam and a 200-character fparam_tag; a parameter of 127 characters or
    	// fewer leaves fparam_tag null.
    	if (param.length() > 127) {
    		param_tag = param;
    		param = StringUtil.trim(param, 80);
    	}
    	// The delay is at least 100 ms. seconds=5 schedules 5000 ms ahead, while seconds=0 or a
    	// negative value schedules 100 ms ahead.
    	Timestamp delay = new Timestamp(System.currentTimeMillis() + Math.max(seconds * 1000, 100));
    	String sql = "UPDATE t_isc_job_inst SET fremark=?, fparam=?, fparam_tag=?, fstate='READY',fscheduled_time=?, fmodified_time=?, fend_time=? WHERE fid=?";
    	Timestamp now = new Timestamp(System.currentTimeMillis());
    	executeSql(sql, Arrays.<Object>asList(remark, param, param_tag, delay, now, now, jobId), Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT));
    }

    static void delete(long jobId) {
        String sql = "DELETE FROM t_isc_job_inst WHERE fid=?";
        executeSql(sql, Collections.<Object>singletonList(jobId), Collections.singletonList(Types.BIGINT));
    }

    /**
     * The state condition stops a late progress report from overwriting the remark of a job that
     * has already finished or been reset.
     */
    static void setProgress(long jobId, String progress) {
        if (progress == null) {
            progress = " ";
        } else {
            progress = StringUtil.trim(progress, 666);
        }
        String sql = "UPDATE t_isc_job_inst SET fremark=?, fmodified_time=? WHERE fid=? AND fstate='RUNNING'";
        Timestamp now = new Timestamp(System.currentTimeMillis());
        executeSql(sql, Arrays.<Object>asList(progress, now, jobId), Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT));
    }

    /**
     * 将修改时间在两天内、十分钟之前的执行中任务重置为创建状态
     */
    static boolean resetInterruptedJobs() {
    	long now = System.currentTimeMillis();
    	// The window runs from 48 hours ago (172,800,000 ms) to 10 minutes ago. At 12:00, for
    	// example, RUNNING rows last modified between 12:00 two days earlier and 11:50 today go
    	// back to CREATED. Jobs still reporting progress have a newer fmodified_time and are left
    	// alone, as are rows idle for more than 48 hours.
    	Timestamp timeout_low = new Timestamp(now - 48 * 60 * 60 * 1000);
    	Timestamp timeout_high = new Timestamp(now - (long)10 * 60 * 1000);
    	String sql = "UPDATE t_isc_job_inst SET fstate='CREATED',fmodified_time=? WHERE fstate='RUNNING' and fmodified_time >=? and fmodified_time<=? ";
    	List<Object> params = Arrays.<Object>asList(new Timestamp(now),timeout_low,timeout_high);
    	List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.TIMESTAMP);
    	return executeSql(sql, params, types);

    }

    /**
     * 尝试重新执行失败的后台任务
     */
    static boolean resetFailedJob(long id) {
    	// A result of 0 from findJobOwnerId is taken to mean no owner. If the owner still has any
    	// CREATED, WAITING, READY or RUNNING job, the retry is refused so that no second active
    	// job is added for it.
    	long jobOwnerId = findJobOwnerId(id);
        if (jobOwnerId != 0L && getJobsWithOwnerId(jobOwnerId).size() > 0) {
        	return false;
        }
    	long now = System.currentTimeMillis();
    	// Only a FAILED row is reset; TERMINATED and COMPLETE rows stay as they are, and the
    	// method returns false for them.
    	String sql = "UPDATE t_isc_job_inst SET fstate='CREATED',fmodified_time=? WHERE fstate='FAILED' and fid = ?";
    	List<Object> params = Arrays.<Object>asList(new Timestamp(now),id);
    	List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.BIGINT);
    	return executeSql(sql, params, types);
    }

    static void dropJobByOwnerId(long ownerId) {
        String sql = "DELETE FROM t_isc_job_inst WHERE fjob_owner = ?";
    	List<Object> params = Collections.<Object>singletonList(ownerId);
    	List<Integer> types = Collections.singletonList(Types.BIGINT);
    	executeSql(sql, params, types);
    }

    /**
     * Deletes only jobs that have not started; RUNNING rows and final rows for the owner remain.
     */
    static boolean dropNoRunningJobByOwnerId(long ownerId) {
        String sql = "DELETE FROM t_isc_job_inst WHERE fjob_owner = ? AND  fstate IN('CREATED','WAITING','READY') ";
    	List<Object> params = Collections.<Object>singletonList(ownerId);
    	List<Integer> types = Collections.singletonList(Types.BIGINT);
    	return executeSql(sql, params, types);
    }


    /**
     * Counts every non-final job of the owner, RUNNING included.
     */
    static boolean existsJobWithOwnerId(long ownerId) {
        String sql = "SELECT COUNT(*) FROM t_isc_job_inst WHERE fjob_owner = ? AND  fstate IN('CREATED','WAITING','READY','RUNNING')";
        List<Object> params = Collections.<Object>singletonList(ownerId);
    	List<Integer> types = Collections.singletonList(Types.BIGINT);
    	Connection cn = TX.getConnection("ISCB", false);
    	try {
    		int affected = D.i(DbUtil.executeScalar(cn, sql, params, types));
    		return affected > 0;
    	} finally {
    		DbUtil.close(cn, true);
    	}
    }
    
    /**
     * Unlike existsJobWithOwnerId, this counts only RUNNING rows, so it ignores jobs that are
     * queued but have not started.
     */
    static boolean existsRunningJobWithOwnerId(long ownerId) {
        String sql = "SELECT COUNT(*) FROM t_isc_job_inst WHERE fjob_owner = ? AND  fstate = 'RUNNING'";
        List<Object> params = Collections.<Object>singletonList(ownerId);
    	List<Integer> types = Collections.singletonList(Types.BIGINT);
    	Connection cn = TX.getConnection("ISCB", false);
    	try {
    		int affected = D.i(DbUtil.executeScalar(cn, sql, params, types));
    		return affected > 0;
    	} finally {
    		DbUtil.close(cn, true);
    	}
    }
    
    /**
     * Includes final jobs, newest end time first.
     */
    public static List<JobInfo> getAllJobsWithOwnerId(long ownerId) {
        String sql = "SELECT fid,fstate,ftype,ftitle FROM t_isc_job_inst WHERE fjob_owner = ?  ORDER BY fend_time DESC";
        return getJobs(ownerId, sql);
    }

    /**
     * Limited to non-final states; resetFailedJob uses it to decide whether an owner is still
     * busy.
     */
    public static List<JobInfo> getJobsWithOwnerId(long ownerId) {
        String sql = "SELECT fid,fstate,ftype,ftitle FROM t_isc_job_inst WHERE fjob_owner = ? AND  fstate IN('CREATED','WAITING','READY','RUNNING') ORDER BY fend_time DESC";
        return getJobs(ownerId, sql);
    }

    public static List<JobInfo> getCreatedJobsWithOwnerId(long ownerId) {
        String sql = "SELECT fid,fstate,ftype,ftitle FROM t_isc_job_inst WHERE fjob_owner = ? AND  fstate = 'CREATED'";
        return getJobs(ownerId, sql);
    }
    
    /**
     * Each row becomes a JobInfo. JobState.valueOf throws IllegalArgumentException if fstate holds
     * a name that is not one of these constants, and the factory is looked up from ftype.
     */
    private static List<JobInfo> getJobs(long ownerId, String sql) {
        List<Object> params = Collections.<Object>singletonList(ownerId);
    	List<Integer> types = Collections.singletonList(Types.BIGINT);
    	Connection cn = TX.getConnection("ISCB", false);
    	try {
    		List<JobInfo> jobs = new ArrayList<>(1);
    		for (DataRow row : DbUtil.executeList(cn, sql, params, types)) {
    			long id = D.l(row.get("fid"));
    			JobState state = JobState.valueOf((String) row.get("fstate"));
    			JobFactory factory = JobEngine.getFactory((String) row.get("ftype"));
    			String title = (String) row.get("ftitle");
    			jobs.add(new JobInfo(id, state, title, factory));
    		}
    		return jobs;
    	} finally {
    		DbUtil.close(cn, true);
    	}
    }

	/**
	 * Returns the fjob_owner of one job through D.l; resetFailedJob reads 0 as no owner.
	 */
	private static long findJobOwnerId(long id) {
		List<Object> params = Collections.<Object>singletonList(id);
		List<Integer> types = Collections.singletonList(Types.BIGINT);
		Connection cn = TX.getConnection("ISCB", false);
    	try {
    		Object o = DbUtil.executeScalar(cn, "SELECT fjob_owner FROM t_isc_job_inst WHERE fid = ?", params, types);
            return D.l(o);
    	} finally {
    		DbUtil.close(cn, true);
    	}
	}

	
	/**
	 * Compares fscheduled_time for exact equality and counts only jobs that have not started. The
	 * result is true when a pending job for this owner already exists at that exact time.
	 */
	public static boolean existsNextJob(long ownerId,Timestamp scheduledTime) {
        String sql = "SELECT COUNT(*) FROM t_isc_job_inst  WHERE fjob_owner = ? AND fscheduled_time = ? AND fstate IN('CREATED','WAITING','READY')";
        List<Object> params = D.asList(ownerId,scheduledTime);
        List<Integer> types = D.asList(Types.BIGINT,Types.TIMESTAMP);
        Connection cn = TX.getConnection("ISCB", false);
        try {
        	 int count = D.i(DbUtil.executeScalar(cn, sql, params, types));
             return count > 0;
        } finally {
               DbUtil.close(cn, true);
          }
	}
}
