/*
 * Base for jobs that run one service flow process instance. Each job carries the instance id, the
 * state it was scheduled for, a light-task flag and a mutex, and serialises them to JSON for the
 * job engine. run opens the data source connection pool and loads the runtime, skipping instances
 * that are stale or finished. It may take a distributed lock derived from pushed data, marks the
 * instance running, and calls the subclass's doJob inside a trace context, with license and signal
 * registration around it. Errors are recorded on the instance, and the pool and the omitted-log
 * note are handled at the end in every case.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.dc.DataCopyThread;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.MessageStarterParser;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.except.UneatableException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.trace.TraceTask;

public abstract class AbstractProcessJob implements Job {
    private long procInstId;
    private String title;
    /**
     * The state this job was created for; runServiceFlow proceeds only while the runtime's
     * PROCESS_STATE still has this name.
     */
    private ProcessState state;
    private boolean isLight;
    private long jobMutex;
    
    /**
     * Loaded at the start of runServiceFlow and not serialised; it stays null if loading fails,
     * which handleOmittedErrorLogs checks for.
     */
    private transient FlowRuntime runtime;

    protected AbstractProcessJob(long procInstId, String title, ProcessState state, boolean isLight, long jobMutex) {
        this.procInstId = procInstId;
        this.title = title;
        this.state = state;
        this.isLight = isLight;
        this.jobMutex = jobMutex;
    }

    /**
     * Rebuilds a job from the map written by getParam, using the same keys: "id", "state", "light"
     * and "job_mutex".
     */
    protected AbstractProcessJob(String title, Map<String, Object> params) {
        this.title = title;

        procInstId = D.l(params.get("id"));
        state = ProcessState.valueOf(D.s(params.get("state")));
        isLight = D.x(params.get("light"));
        jobMutex = D.l(params.get("job_mutex"));

    }

    @Override
    public final boolean isLightTask() {
        return isLight;
    }

    @Override
    public final long getOwnerId() {
        return procInstId;
    }

    @Override
    public String getParam() {
        // Subclass entries are filled first, and the four base keys are put afterwards, so they
        // override any subclass entry with the same name.
        Map<String, Object> params = getParamMap();
        params.put("id", procInstId);
        params.put("state", state);
        params.put("light", isLight);
        params.put("job_mutex", jobMutex);

        return Json.toString(params, true);
    }

    @Override
    public long getMutex() {
        return jobMutex;
    }

    protected Map<String, Object> getParamMap() {
        return new HashMap<String, Object>(8);
    }

    public final long getProcInstId() {
        return procInstId;
    }

    public final ProcessState getState() {
        return state;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final void run() {
        //创建连接池
        DataSourceResource.createConnectionPool();
        try {
            runServiceFlow();
        } catch(Throwable e) {
            handleError(e);
        } finally {
            // Runs even on failure, so the pool created above is released and dropped logs are
            // reported.
            DataSourceResource.disposeConnectionPool();
            handleOmittedErrorLogs();
        }
    }
    
    //由于日志最大数量限制，有可能出现一些错误的日志被丢弃的情况，在这里处理一下
    private void handleOmittedErrorLogs() {
    	if(runtime == null) return;
		
		// The omitted count is the total the runtime counted minus the flow's log_record_count
		// attribute; 1200 counted and 1000 recorded gives 200.
		int omitted = ProcessRuntime.getCurrentLogTotalCount(runtime) - D.i(runtime.getFlow().getAttribute("log_record_count"));
		if(omitted > 0) {
			ProcessRuntime.saveInfoLog(procInstId, 
					String.format(ResManager.loadKDString("由于日志最大数量限制，有%s条日志被丢弃。", "AbstractProcessJob_2", "isc-iscb-platform-core", new Object[0]), omitted));
		}
	}

	private void handleError(Throwable e) throws UneatableException {
        // The state is saved with the exception first; runtime may still be null here if loading
        // it failed.
        ProcessRuntime.saveState(procInstId, runtime, e);
        // Only UneatableException propagates to the caller; every other error is counted as a
        // failed service flow and swallowed.
        if (e instanceof UneatableException) 
        	throw (UneatableException) e;
        IscRuntimeInfo.get().incServiceFlowFailedCount();
    }

    private void runServiceFlow() {
        runtime = ProcessRuntime.loadRuntime(procInstId);
        String state = D.s(runtime.getTransientProperty("PROCESS_STATE"));

        // If the expected state no longer matches the runtime's PROCESS_STATE, the job is stale
        // and does nothing.
        if (!this.state.name().equals(state)) return;
        if (runtime.isClosed() || runtime.isTerminated()) return;

        // Flows started by pushed data are serialised on a lock key derived from that data; other
        // flows run without a lock.
        String key = getPushedDataLock();
        if(key != null) {
            doJobWithDataLock(key);
        }else {
            doJob();
        }
    }

    private void doJobWithDataLock(String key) {
        try(DLock lock = DLock.create(key).fastMode()){
            // tryLock does not wait. If another holder has the key, this job is resubmitted for
            // the next data copy schedule time, and try-with-resources closes the lock either way.
            if(lock.tryLock()) {
                doJob();
            }else {
                JobEngine.submit(this, DataCopyThread.nextScheduleTime());
            }
        }
    }

    private String getPushedDataLock() {
        FlowStarter starter = ServiceFlowParser.getStarter(runtime.getFlow());
        if(starter instanceof EventStarterParser.EventStarter){
            String varName = ((EventStarterParser.EventStarter)starter).getVarName();
            // The starter's variable holds the incoming data, and DataCopyParam derives the lock
            // key from it.
            return DataCopyParam.getPushedDataLock(runtime.get(varName));
        }else if(starter instanceof MessageStarterParser.MessageStarter) {
            String varName = ((MessageStarterParser.MessageStarter)starter).getAssignValName();
            return DataCopyParam.getPushedDataLock(runtime.get(varName));
        }else {
            return null;
        }
    }

    private void doJob() {
        // When setRunning does not succeed for this state, the job is retried 180000 ms, that is 3
        // minutes, later.
        if(ProcessRuntime.setRunning(procInstId, state)) {
            runtime.setLoggerLevel(ServiceFlowParser.getLogLevel(runtime.getFlow()));
            ScheduleManager.submit(new ProcessProgress(runtime), 13);

            long flowId = ServiceFlowParser.getServiceFlowId(runtime.getFlow());
            // The license flag is pushed for the run and popped in finally, so the push and pop
            // stay paired even when the flow throws.
            ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", flowId));

            try {
                executeServiceFlowJob(runtime);
            } finally {
                ConnectionManager.popResLicense();
            }

            // Reached only on normal completion; if the flow throws, run's handleError saves the
            // state with the exception instead.
            ProcessRuntime.saveState(procInstId, runtime);
        }else {
            JobEngine.submit(this, new Timestamp(System.currentTimeMillis() + 180000L));
        }
    }

    /**
     * 校验许可后，在跟踪上下文中执行子类实现的流程逻辑
     * */
    private void executeServiceFlowJob(FlowRuntime runtime) {
        // The license is checked before the trace context is entered and before the subclass's
        // doJob is reached.
        checkLicense(runtime);

        DynamicObject proc = ProcessRuntime.getProcessObj(runtime);
        TraceStack.run(getTraceType(), proc, new TraceTask() {
            public void run() {
                ServiceFlowEngine.checkDisableTrace(runtime);
                // The runtime id is registered with SignalManager only while doJob runs;
                // unregistration is in finally, whether doJob returns or throws.
                SignalManager.registerTask(runtime.getId());
                try {
                    doJob(runtime);
                } catch (TaskCancelException e) {
                    // On cancellation the runtime is terminated before the exception is rethrown,
                    // so the state saved by handleError includes the termination.
                    runtime.terminate();
                    throw e;
                } finally {
                    SignalManager.unregisterTask(runtime.getId());
                }
            }
        });
    }

    /**
     * 没有资源许可且引入收费的数据源时，须有集成管理（PRO_ISCB）特性许可
     * */
    public static void checkLicense(FlowRuntime runtime) {
        // The PRO_ISCB check applies only when no resource license was pushed and at least one
        // data source resource is not free.
        if (!ConnectionManager.hasResLicense() && !isDataSourceFree(runtime)) {
            IscLicenseUtil.check_PRO_ISCB_License();
        }
    }

    private static boolean isDataSourceFree(FlowRuntime runtime) {
        Flow flow = runtime.getFlow();
        // Returns false at the first data source resource that is not free; a flow with no data
        // source resources counts as free.
        for(Resource res : ServiceFlowParser.getResources(flow).values()){
            if(res instanceof DataSourceResource
                    && !((DataSourceResource)res).eval(null).isFree()) return false;
        }
        return true;
    }

    protected abstract TraceType getTraceType();

    protected abstract void doJob(FlowRuntime runtime);
}
