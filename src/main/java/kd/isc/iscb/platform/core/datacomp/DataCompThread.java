/*
 * Runs one data-comparison execution as a background job, identified by its execution id. run
 * takes a lock keyed by that id. The thread that gets the lock loads the execution, marks it
 * starting and drives a DataCompRunner. It then writes COMPLETE, TERMINATED or FAILED to the
 * job-instance table. A thread that misses the lock tries to mark the execution waiting and, if
 * that succeeds, resubmits itself. The progress and summary methods read the runner's Counter;
 * until init has created the runner, they return empty or placeholder values.
 */
package kd.isc.iscb.platform.core.datacomp;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.datacomp.factory.DataCompFactory;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.datacomp.util.IProgressRefresher;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompThread implements Job {
    /**
     * Loaded lazily by init, so it stays null until the lock holder runs, and toString falls back
     * to the id.
     */
    private DynamicObject execution;
    private long executionId;
    private DataCompRunner runner;
    // 当前状态
    private String state = "C";
    // 任务编码
    private String number = "";
    private String title;

    public static final DataCompFactory FACTORY = new DataCompFactory();
    private String param;

    public DataCompThread(long taskId, IProgressRefresher refresher) {
        executionId = taskId;
        param = String.valueOf(executionId);
    }

    public String getId() {
        return String.valueOf(executionId);
    }

    public long getExecutionId() {
        return executionId;
    }

    public DataCompThread(long executionId, String title) {
        this.executionId = executionId;
        this.param = String.valueOf(executionId);
        this.title = title;
    }

    public DataCompThread(long executionId) {
        this(executionId, ResManager.loadKDString("数据对比", "DataCompThread_0", "isc-iscb-platform-core"));
    }

    @Override
    public String refreshProgress() {
        Counter counter = getCounter();
        if (counter != null) {
            int successCount = counter.getSuccess_count();
            int failedCount = counter.getFailed_count();
            int notExistCount = counter.getNot_exist_count();
            int completed_count = successCount + failedCount + notExistCount;
            int total_count = counter.getTotal_count();
            int count = completed_count;
            // When the param flag is set, the count shows half of completed until completed equals
            // total, and then the compensation counts are added. Example: with total 100 and
            // completed 60 the result is "30/100". With completed 100, syn total 40, syn success
            // 30 and syn error 5, it is "135/140".
            if (runner.getParam().isFlag()) {
                count = completed_count / 2;
                if (completed_count == total_count) {
                    total_count += counter.getSyn_total_count();
                    count = completed_count + counter.getSyn_err_count() + counter.getSyn_suc_count();
                }
            }
            return count + "/" + total_count;
        }
        return "";
    }

    private Counter getCounter() {
        // runner is null until init runs, so callers treat a null counter as nothing to report
        // yet.
        if (runner == null) {
            return null;
        }
        return runner.getParam().getCounter();
    }

    @Override
    public String getJobSummary() {
        Counter counter = getCounter();
        if (counter == null) {
            return "";
        }
        int srcTotal = counter.getTotal_count();
        int noExist = counter.getNot_exist_count();
        int noUpdate = counter.getNot_update_count();

        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("源单行数：%1$s; 目标单缺失行数：%2$s; 目标单未更新行数：%3$s\r\n", "DataCompThread_1", "isc-iscb-platform-core"), srcTotal, noExist, noUpdate));
        // Compensation counts are appended only when the param flag is set; the source, missing
        // and not-updated counts are always reported.
        if (runner.getParam().isFlag()) {
            int syn_total_count = counter.getSyn_total_count();
            int syn_suc_count = counter.getSyn_suc_count();
            int syn_err_count = counter.getSyn_err_count();
            sb.append(String.format(ResManager.loadKDString("补偿行数：%1$s; 补偿成功行数：%2$s; 补偿失败行数：%3$s", "DataCompThread_6", "isc-iscb-platform-core"), syn_total_count, syn_suc_count, syn_err_count));
        }
        return sb.toString();
    }

    @Override
    public Job.Progress getRealtimeProgress() {
        Counter counter = getCounter();
        if (counter == null) {
            return new Job.Progress(10000L, 0L, ResManager.loadKDString("数据对比进行中...", "DataCompThread_10", "isc-iscb-platform-core"));
        }
        int successCount = counter.getSuccess_count();
        int failedCount = counter.getFailed_count();
        int notExistCount = counter.getNot_exist_count();
        int completed_count = successCount + failedCount + notExistCount;
        int total_count = counter.getTotal_count();
        String desc = ResManager.loadKDString("数据对比进行中...", "DataCompThread_10", "isc-iscb-platform-core");
        int count = completed_count;
        if (runner.getParam().isFlag()) {
            count = completed_count / 2;
            if (completed_count == total_count) {
                desc = ResManager.loadKDString("数据补偿进行中...", "DataCompThread_11", "isc-iscb-platform-core");
                total_count += counter.getSyn_total_count();
                count = completed_count + counter.getSyn_err_count() + counter.getSyn_suc_count();
            }
        }
        // With a zero total the denominator falls back to 10000, the same value as the placeholder
        // returned before the runner exists.
        return new Job.Progress(total_count == 0 ? 10000L : total_count, count, desc);
    }

    @Override
    public String getParam() {
        return param;
    }

    @Override
    public String getTitle() {
        // Built from param (the execution id as text), not from the title field.
        return String.format(ResManager.loadKDString("数据对比_%s", "DataCompThread_16", "isc-iscb-platform-core"), param);
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public void run() {
        // Only one holder of this per-execution key runs the comparison at a time.
        // Try-with-resources releases the lock whichever branch runs.
        try (DLock lock = DLock.create("/isc/iscb/data_comp/" + executionId).fastMode()) {
            if (lock.tryLock()) {
                doDataComp();
            }
            // 加锁失败，说明在其它地方有本单据工单在执行
            else {
                delay();
            }
        }
    }

    private void setParsed(long id, String state, String remark) {
        String sql = "UPDATE t_isc_job_inst SET fstate=?, fremark=? WHERE fid=?";
        // The connection is closed in finally whether or not the update throws, and the remark is
        // cut to 255 by StringUtil.trim.
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, Arrays.asList(new Object[]{state, StringUtil.trim(remark, 255), id}), Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private void doDataComp() {
        try {
            // init must come first, because execute and errorHandle use the runner and execution
            // it loads.
            init();
            doJob();
            setParsed(executionId, "COMPLETE", ResManager.loadKDString("对比完成。。。", "DataCompThread_13", "isc-iscb-platform-core"));
        } catch (Throwable e) {
            // A cancellation only writes TERMINATED. Any other throwable writes FAILED and also
            // goes through handleUnexpectedError. In both cases the error is rethrown out of run.
            if (e instanceof TaskCancelException) {
                setParsed(executionId, "TERMINATED", ResManager.loadKDString("对比撤销。。。", "DataCompThread_14", "isc-iscb-platform-core"));
            } else {
                setParsed(executionId, "FAILED", ResManager.loadKDString("对比失败。。。", "DataCompThread_15", "isc-iscb-platform-core"));
                handleUnexpectedError(e);
            }
            throw e;
        }

    }

    private void doJob() {
        //如果没有开始执行则开始执行
        if (DataCompTaskState.setStarting(executionId, state)) {
            execute();
        }
    }

    private void delay() {
        try {
            if (setWaiting()) {// 如果设置成功，说明其它任务已完成所有未执行工单，重新拉起任务
                reschedule();
            }
        } catch (Throwable e) {
            handleUnexpectedError(e);
        }
    }

    private void handleUnexpectedError(Throwable e) {
        logger.warn("data_comp_exection_unexpected_failure. id=" + executionId + ", number=" + number, e);
        // If the synchronous state change returns false, a retry is submitted as a separate light
        // task.
        if (!DataCompTaskState.setFailed(executionId)) {
            asyncTrySetFailed(executionId, execution, e);
        }
    }


    private void execute() {
        // A DataCompTaskState that wraps the runner is submitted to the schedule manager before
        // the runner starts.
        ScheduleManager.submit(new DataCompTaskState(runner), 2);
        try {
            runner.run();
            DataCompTask.setSuccess(runner.getParam());
        } catch (Throwable error) {
            // Saves the error log and marks the execution failed through DataCompTask. The rethrow
            // then lets doDataComp write the job-instance state as well.
            errorHandle(execution, runner, error);
            throw error;
        }
    }

    private void init() {
        // This guard makes init load only once per instance, so a rescheduled rerun of this same
        // object reuses the loaded execution and runner.
        if (runner == null) {
            execution = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_comp_exe");
            number = execution.getString("number");
            runner = new DataCompRunner(execution);
        }
    }

    private void errorHandle(DynamicObject execution, DataCompRunner runner, Throwable error) {
        //记录错误日志
        DataCompTask.saveErrorLog(runner.getParam(),  error, null,
                null,null,null );

        //设置为失败
        DataCompTask.setFailed(runner.getParam(), error, true);
    }

    private static void asyncTrySetFailed(long executionId, DynamicObject execution, Throwable error) {
        ScheduleManager.submit(new LightTask() {

            @Override
            public void run() {
                DataCompTaskState.setFailed(executionId);
            }

            @Override
            public String getId() {
                return id;
            }

            // Each submitted task gets a fresh random id when the anonymous task is constructed.
            private String id = UUID.randomUUID().toString();
        }, 3);
    }

    // 延迟15s重新作为一个后台任务执行
    private void reschedule() {
        long scheduledTime = System.currentTimeMillis() + 15000L;
        JobEngine.submit(this, new Timestamp(scheduledTime));
    }

    private boolean setWaiting() {
        if (DataCompTaskState.setWaiting(executionId, state)) {
            state = "W";
            return true;
        }
        return false;
    }


    @Override
    public String toString() {
        // Shows the execution number once it has been loaded, and the raw execution id before
        // that.
        return D.s(execution == null
                ? executionId
                : execution.get("number"));
    }

    private static Log logger = LogFactory.getLog(DataCompThread.class);
}
