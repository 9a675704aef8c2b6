/*
 * Turns Job objects into stored isc_job_inst records and routes each one to a local queue or to
 * another server. The submit path runs determineState, then createJob, then a save, then
 * enqueueJob, so a record is always stored before it is queued or announced. Cancelling, progress
 * reporting, early starts and stack-trace dumps look at local runtime state first and then at the
 * stored record or a broadcast. A static type-to-factory registry is filled from built-in job
 * types and from an optional classpath file. A second registry maps each account to its master
 * instance.
 */
package kd.isc.iscb.platform.core.job;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.lang.Lang;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.check.CheckSFBigLogsJob;
import kd.isc.iscb.platform.core.connector.ischub.job.IscEventJob;
import kd.isc.iscb.platform.core.content.job.ContentSearchJob;
import kd.isc.iscb.platform.core.datacomp.DataCompThread;
import kd.isc.iscb.platform.core.dc.DataCopyJob;
import kd.isc.iscb.platform.core.dc.DataCopyTaskJob;
import kd.isc.iscb.platform.core.dc.e.ExecutionLogRedoJob;
import kd.isc.iscb.platform.core.dc.f.e.ExportDataFileJob;
import kd.isc.iscb.platform.core.dc.f.i.ImportDataFileJob;
import kd.isc.iscb.platform.core.imp.FileResourceImportJob;
import kd.isc.iscb.platform.core.imp.FileResourceParseJob;
import kd.isc.iscb.platform.core.imp.JarResourceImportJob;
import kd.isc.iscb.platform.core.imp.MServiceImportJob;
import kd.isc.iscb.platform.core.license.ImportWhiteListFromLocalOnceJob;
import kd.isc.iscb.platform.core.log.CountFailedEventJob;
import kd.isc.iscb.platform.core.log.job.DeleteLogJob;
import kd.isc.iscb.platform.core.log.job.QueryLogJob;
import kd.isc.iscb.platform.core.meta.SyncMetaJob;
import kd.isc.iscb.platform.core.rc.job.CheckHealthJob;
import kd.isc.iscb.platform.core.resource.backup.PullJob;
import kd.isc.iscb.platform.core.resource.backup.PushJob;
import kd.isc.iscb.platform.core.resource.packages.ImportPackagesParseJob;
import kd.isc.iscb.platform.core.resource.packages.PackagesExportJob;
import kd.isc.iscb.platform.core.sf.runtime.EventWaitingJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessExecuteJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessSignalJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessTerminateJob;
import kd.isc.iscb.platform.core.sf.runtime.n.TimerWaitingJobFactory;
import kd.isc.iscb.platform.core.solution.ClearAllSolutionJob;
import kd.isc.iscb.platform.core.solution.ResourceCenterDeployJob;
import kd.isc.iscb.platform.core.solution.SolutionResourceCompareJob;
import kd.isc.iscb.platform.core.solution.SolutionResourceDeployJob;
import kd.isc.iscb.platform.core.solution.SolutionResourceImportJob;
import kd.isc.iscb.platform.core.solution.SolutionResourceUpdateJob;
import kd.isc.iscb.platform.core.solution.UpdateRefResourceJob;
import kd.isc.iscb.platform.core.solution.UpdateResourceListJob;
import kd.isc.iscb.platform.core.startjob.ApiCronJob;
import kd.isc.iscb.platform.core.startjob.FlowCronJob;
import kd.isc.iscb.platform.core.startjob.TriggerCronJob;
import kd.isc.iscb.platform.core.syndata.MapDataJob;
import kd.isc.iscb.platform.core.syndata.SyncDataJob;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.MutexTaskManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.vc.MappingResultImportJob;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.misc.Triple;
import kd.isc.iscb.util.trace.TraceTask;

public class JobEngine implements Const {

	public static long submit(Job job) {
		// The scheduled time is the current time, so determineState yields READY and the job is
		// eligible for immediate queuing.
		return submit(job, new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * Both the creator id and the language come from the current request context, so a context
	 * must be bound to the calling thread.
	 */
	public static long submit(Job job, Timestamp scheduledTime) {
		RequestContext ctx = RequestContext.get();
		return submitJob(job, scheduledTime, D.l(ctx.getUserId()), ctx.getLang());
	}

	/**
	 * Only the language is read from the request context here; the creator is supplied by the
	 * caller.
	 */
	public static long submitX(Job job, Timestamp scheduledTime, long creator) {
		return submitJob(job, scheduledTime, creator, RequestContext.get().getLang());
	}

	/**
	 * The record is saved before enqueueJob runs, so the id handed to the loader or to another
	 * server already refers to a stored row.
	 */
	private static long submitJob(Job job, Timestamp scheduledTime, long creator, Lang lang) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		JobState state = determineState(scheduledTime, now);
		DynamicObject obj = createJob(job, scheduledTime, state, now, creator, lang);
		long jobId = saveJobWithTrace(obj);
		enqueueJob(jobId, state, job, scheduledTime);
		return jobId;
	}

	/**
	 * The id was generated in createJob, so the trace can carry it before the save happens; the
	 * save itself runs inside the NEW_JOB trace scope.
	 */
	private static long saveJobWithTrace(DynamicObject obj) {
		final long jobId = obj.getLong("id");
		final String jobTitle = obj.getString("title");

		TraceStack.run(TraceType.NEW_JOB, jobTitle, jobId, new TraceTask() {
			public void run() {
				SaveServiceHelper.save(new DynamicObject[] { obj });
			}
		});
		return jobId;
	}

	public static long[] submit(Job[] jobs) {
		return submit(jobs, new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * The whole batch shares one state and one scheduled time, is stored in a single save call,
	 * and is then queued job by job in array order.
	 */
	public static long[] submit(Job[] jobs, Timestamp scheduledTime) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		JobState state = determineState(scheduledTime, now);
		DynamicObject[] objs = createJobs(jobs, scheduledTime, state, now);
		SaveServiceHelper.save(objs);
		return enqueueJobs(objs, jobs, state, scheduledTime);
	}

	/**
	 * A 500 ms tolerance counts near-future jobs as due. A time 300 ms ahead gives READY, a time
	 * 2000 ms ahead gives CREATED, and any past time gives a negative difference and so READY.
	 */
	private static JobState determineState(Timestamp scheduledTime, Timestamp now) {
		JobState state;
		if (scheduledTime.getTime() - now.getTime() <= 500L) {
			state = JobState.READY;
		} else {
			state = JobState.CREATED;
		}
		return state;
	}

	/**
	 * When tryCancel fails, the job is handed to JobRunner.cancel. When it succeeds, the job's
	 * owner is cancelled through the factory of its type.
	 */
	public static void cancel(long jobId) {
		boolean cancelled = JobState.tryCancel(jobId);
		if (!cancelled) {
			JobRunner.cancel(jobId);
		} else {
			setTaskBillTerminated(jobId);
		}
	}

	/**
	 * The type and owner are read on a separate connection that is closed before any factory is
	 * called.
	 */
	private static void setTaskBillTerminated(long jobId) {
		String sql = "SELECT ftype, fjob_owner FROM t_isc_job_inst WHERE fid=?";
		Connection cn = TX.getConnection("ISCB", true);
		DataRow row;
		try {
			row = DbUtil.executeRow(cn, sql, D.asList(jobId), D.asList(Types.BIGINT));
		} finally {
			DbUtil.close(cn);
		}

		long jobOwner = D.l(row.get("fjob_owner"));
		// An owner of 0 means no owner is attached, so no factory cancel is made. An unregistered
		// type makes getFactory throw IllegalArgumentException.
		if (0 != jobOwner) {
			JobFactory factory = getFactory(D.s(row.get("ftype")));
			factory.cancel(jobOwner);
		}
	}

	/**
	 * Live progress from JobProgress takes priority over the stored record. The method returns
	 * null only when neither exists.
	 */
	public static Job.Progress getProgress(long jobId, boolean requiresRunningStackTrace) {
		Job.Progress progress = JobProgress.getProgress(jobId);
		if (null != progress) {
			if (requiresRunningStackTrace) {
				progress.setStackTrace(JobState.loadStackTrace(jobId));
			}
			return progress;
		}

		Map<String, Object> data = JobState.load(jobId);
		if (null == data) {
			return null;
		}
		JobState state = JobState.valueOf((String) data.get("fstate"));
		String description = generateJobDescription(jobId, data, state);
		// A FAILED job always returns its stored stack trace. A RUNNING job returns it only when
		// the caller asks; other states return null.
		String stackTrace = requiresStackTrace(requiresRunningStackTrace, state) ? D.s(data.get("fremark_tag")) : null;
		// The started time from the record is passed as the progress time.
		Timestamp scheduledTime = D.t(data.get("fstarted_time"));
		return new Job.Progress(scheduledTime, state, description, stackTrace);
	}

	private static boolean requiresStackTrace(boolean requiresRunningStackTrace, JobState state) {
		return (requiresRunningStackTrace && JobState.RUNNING == state) || JobState.FAILED == state;
	}

	private static String generateJobDescription(long jobId, Map<String, Object> data, JobState state) {
		String description;
		if (state.isWaiting()) {
			description = generateWaitingMessage(jobId);
		} else {
			description = (String) data.get("fremark");
		}
		return description;
	}

	/**
	 * A negative count means no local queue holds the task. The loader is then woken with the
	 * current time, and an empty description is returned.
	 */
	private static String generateWaitingMessage(long jobId) {
		int count = tasksBefore(jobId);
		if (count < 0) {
			JobLoader.notify(System.currentTimeMillis()); // 任务不在任何本地队列中，通知加载器
			return "";
		} else {
			// The shown number is count + 1, so a task with 2 tasks ahead of it displays 3.
			return String.format(ResManager.loadKDString("前面还有 %s 个任务正在排队，请稍候 ...",
					"JobEngine_7", "isc-iscb-platform-core"), count + 1);
		}
	}

	/**
	 * The three managers are asked in order, and the first non-negative answer wins. A negative
	 * result means none of them holds the task id.
	 */
	private static int tasksBefore(long jobId) {
		String taskId = AbstractJobProxy.taskId(jobId);
		int count = TaskManager.tasksBefore(taskId);
		if (count < 0) {
			count = LightTaskManager.tasksBefore(taskId);
		}
		if (count < 0) {
			count = MutexTaskManager.tasksBefore(taskId);
		}
		return count;
	}

	/**
	 * A job that cannot run on this server goes to the other servers whatever its state. A local
	 * READY job is queued at once, while a local CREATED job only wakes the loader at its
	 * scheduled time.
	 */
	private static void enqueueJob(long jobId, JobState state, Job job, Timestamp scheduledTime) {
		if (JobMutex.isExecutableOnThisServer(job)) {
			if (state == JobState.READY) {
				JobLoader.enqueueDirectly(jobId, job);
			} else {
				JobLoader.notify(scheduledTime.getTime());
			}
		} else {
			JobCoordinator.notifyOtherServer(job);
		}
	}

	private static DynamicObject createJob(Job job, Timestamp scheduledTime, JobState state, Timestamp now, long creator,
			Lang lang) {
		// The id is generated here rather than by the save, so callers and the trace know it in
		// advance.
		long jobId = IDService.get().genLongId();
		DynamicObject obj;
		obj = BusinessDataServiceHelper.newDynamicObject("isc_job_inst");
		obj.set("id", jobId);
		String type = job.getFactory().getType();
		obj.set("type", type);
		// Both type and type2 store the factory type.
		obj.set("type2", type);
		obj.set("state", state.name());
		String title = job.getTitle();
		// A null title is stored as "{none}", and every title is trimmed to 33 characters.
		obj.set("title", StringUtil.trim(title == null ? "{none}" : title, 33));
		String param = job.getParam();
		// A parameter of up to 127 characters is stored inline. A longer one is stored as an
		// 80-character prefix in param with the full text in param_tag, so a 200-character
		// parameter fills both fields.
		if (param.length() <= 127) {
			obj.set("param", param);
		} else {
			obj.set("param", StringUtil.trim(param, 80));
			obj.set("param_tag", param);
		}
		// The host field is this server's id trimmed to 75 characters.
		obj.set("host", StringUtil.trim(NetUtil.getServerId(), 75));
		obj.set("scheduled_time", scheduledTime);
		obj.set("creator", creator);
		obj.set("task_lang", String.valueOf(lang));
		obj.set("job_owner", job.getOwnerId());
		obj.set("created_time", now);
		obj.set("modified_time", now);
		return obj;
	}

	/**
	 * objs and jobs are parallel arrays, so index i of each describes the same job. The returned
	 * ids follow the same order.
	 */
	private static long[] enqueueJobs(DynamicObject[] objs, Job[] jobs, JobState state, Timestamp scheduledTime) {
		long[] jobIds = new long[objs.length];
		for (int i = 0; i < objs.length; i++) {
			long jobId = objs[i].getLong("id");
			jobIds[i] = jobId;

			Job job = jobs[i];
			enqueueJob(jobId, state, job, scheduledTime);
		}
		return jobIds;
	}

	private static DynamicObject[] createJobs(Job[] jobs, Timestamp scheduledTime, JobState state, Timestamp now) {
		// The request context is read once and shared by every job in the batch.
		RequestContext ctx = RequestContext.get();
		long userId = D.l(ctx.getUserId());
		Lang lang = ctx.getLang();
		DynamicObject[] objs = new DynamicObject[jobs.length];
		for (int i = 0; i < jobs.length; i++) {
			Job job = jobs[i];
			objs[i] = createJob(job, scheduledTime, state, now, userId, lang);
		}
		return objs;
	}

	/**
	 * Registry of factories keyed by their type string, filled mostly during static initialization
	 * and read on every lookup.
	 */
	private static final ReadLockFreeMap<String, JobFactory> factories = new ReadLockFreeMap<String, JobFactory>();

	/**
	 * Unlike findFactory, which returns null for an unknown type, this method throws
	 * IllegalArgumentException.
	 */
	public static JobFactory getFactory(String type) {
		JobFactory factory = factories.get(type);
		if (factory != null) {
			return factory;
		}
		throw new IllegalArgumentException(String
				.format(ResManager.loadKDString("任务类型（%s）未注册！", "JobEngine_8", "isc-iscb-platform-core"), type));
	}

	public static JobFactory findFactory(String type) {
		return factories.get(type);
	}

	public static void register(JobFactory factory) {
		String type = factory.getType();
		// Registration succeeds only when putIfAbsent yields this same factory instance. Any other
		// result, such as a different factory already held under the type, raises
		// IllegalArgumentException.
		if (factories.putIfAbsent(type, factory) != factory) {
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("任务类型（%s）已注册！", "JobEngine_9", "isc-iscb-platform-core"), type));
		}
	}

	/**
	 * Maps each account id to the instance id of its master.
	 */
	private static final ReadLockFreeMap<String, String> masters = new ReadLockFreeMap<String, String>();

	public static boolean isMaster() {
		String accountId = RequestContext.get().getAccountId(); // 数据中心隔离
		String master = masters.get(accountId);
		// When the account has no recorded master, every instance counts as master.
		return master == null || TaskManager.getInstanceId().equals(master);
	}

	public static void setMaster(String master) {
		String accountId = RequestContext.get().getAccountId(); // 数据中心隔离
		masters.put(accountId, master);
	}

	/**
	 * Returns a copy in a new LinkedHashMap, so changing the result leaves the registry untouched.
	 */
	public static Map<String, String> getMasters() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.putAll(masters);
		return map;
	}

	public static boolean startImmediately(long jobId) {
		boolean ready;
		// The job is restored and started only when setReady succeeds. The same boolean is
		// returned, so false means nothing was started.
		if (ready = JobState.setReady(jobId, true)) {
			Triple<Job, String, Lang> triple = JobLoader.restore(jobId);
			Job job = triple.getA();
			if (JobMutex.isExecutableOnThisServer(job)) {
				String creator = triple.getB();
				Lang lang = triple.getC();
				JobLoader.enqueueDirectly(jobId, job, JobCoordinator.createContext(creator, lang));
			} else {
				RequestContext ctx = RequestContext.get();
				// The broadcast carries the tenant, account, user id, user name and job id, so the
				// receiving server can act for the same caller.
				BroadcastService.broadcastMessageWithApp("iscb", JobCoordinator.class.getName(),
						"mqSstartImmediately", new Object[] { ctx.getTenantId(), ctx.getAccountId(), ctx.getUserId(),
								ctx.getUserName(), jobId });
			}
		}
		return ready;
	}

	// initialize static members
	static {
		// These calls sit outside the try block below, so a duplicate type among them throws
		// during class initialization.
		register(JarResourceImportJob.FACTORY); // 导入 JAR 资源
		register(DataCopyTaskJob.FACTORY); // 数据同步子任务
		register(MapDataJob.FACTORY); // Map 数据
		register(ProcessExecuteJob.FACTORY); // 执行流程
		register(ProcessTerminateJob.FACTORY); // 终止流程
		register(SyncMetaJob.FACTORY); // 同步元数据
		register(SyncDataJob.FACTORY); // 同步数据
		register(TimerWaitingJobFactory.INSTANCE); // 定时等待
		register(DataCompThread.FACTORY);// 数据比对
		register(DataCopyJob.FACTORY);// 数据同步
		register(ImportDataFileJob.FACTORY); // 导入数据文件
		register(ExportDataFileJob.FACTORY); // 导出数据文件
		register(ExecutionLogRedoJob.FACTORY); // 单据执行日志执行失败重试
		register(FileResourceParseJob.FACTORY); // 资源文件 解析导入任务
		register(FileResourceImportJob.FACTORY); // 资源文件 真实导入工作
		register(CheckSFBigLogsJob.FACTORY); // 检查流程大日志
		register(IscEventJob.FACTORY); // 事件消息
		register(SolutionResourceImportJob.FACTORY); // 解决方案资源导入
		register(UpdateRefResourceJob.FACTORY); // 更新引用资源
		register(SolutionResourceCompareJob.FACTORY);// 方案资源升级差异化处理 比较两个资源是否相同
		register(SolutionResourceUpdateJob.FACTORY);// 解决方案资源更新
		register(CheckHealthJob.FACTORY);// 集成服务管理平台健康管理
		register(SolutionResourceDeployJob.FACTORY); // 解决方案资源部署
		register(EventWaitingJob.FACTORY); // 事件等待
		register(ProcessSignalJob.FACTORY); // 处理信号
		register(FlowCronJob.FACTORY); // 定时启动流程
		register(TriggerCronJob.FACTORY); // 定时启动触发器
		register(ApiCronJob.FACTORY); // 定时调用API
		register(CountFailedEventJob.FACTORY); // 统计事件入库失败的事件
		register(MappingResultImportJob.FACTORY); // 映射结果导入
		register(ResourceCenterDeployJob.FACTORY); // 资源中心
		register(UpdateResourceListJob.FACTORY); // 更新资源列表
		register(QueryLogJob.FACTORY); // 日志查询
		register(DeleteLogJob.FACTORY); // 日志删除
		register(MServiceImportJob.FACTORY); // 微服务导入
		register(ClearAllSolutionJob.FACTORY); // 清除全部解决方案资源
		register(ImportPackagesParseJob.FACTORY); // 导入全量资源包
		register(PackagesExportJob.FACTORY); // 导出资源包
		register(ContentSearchJob.FACTORY); // 接口内容搜索
		register(PushJob.FACTORY); // 推送一键配置文件
		register(PullJob.FACTORY); // 拉取一键配置文件
		register(ImportWhiteListFromLocalOnceJob.FACTORY);//从本地白名单文件导入数据
		
		// 通过读取classpath根下的iscb/job_factory.properties文件
		// 可以注册外部工厂类列表
		// 文件中格式为:JobFactory=kd.isc.ExampleJobFactory
		try {
			// The file is optional. When it is missing, the stream is null and only the built-in
			// factories stay registered.
			InputStream in = JobEngine.class.getClassLoader().getResourceAsStream("iscb/job_factory.properties");
			try {
				if (in != null) {
					Properties properties = new Properties();
					properties.load(in);
					registerExternalFactories(properties);
				}
			} finally {
				DbUtil.close(in);
			}
		} catch (Throwable e) {
			LogFactory.getLog(JobEngine.class)
					.warn(ResManager.loadKDString("后台任务引擎初始化失败。", "JobEngine_10", "isc-iscb-platform-core"), e);
		}
	}

	public static void notify(long scheduledTime) {
		JobLoader.notify(scheduledTime);
	}

	public static boolean resetFailedJob(long jobId) {
		return JobState.resetFailedJob(jobId);
	}

	public static void dropJobByOwnerId(long ownerId) {
		JobState.dropJobByOwnerId(ownerId);
	}

	public static boolean dropNoRunningJobByOwnerId(long ownerId) {
		return JobState.dropNoRunningJobByOwnerId(ownerId);
	}

	public static boolean existsJobWithOwnerId(long ownerId) {
		return JobState.existsJobWithOwnerId(ownerId);
	}

	public static boolean existsRunningJobWithOwnerId(long ownerId) {
		return JobState.existsRunningJobWithOwnerId(ownerId);
	}

	public static List<JobInfo> getJobsWithOwnerId(long ownerId) {
		return JobState.getJobsWithOwnerId(ownerId);
	}

	public static List<JobInfo> getCreatedJobsWithOwnerId(long ownerId) {
		return JobState.getCreatedJobsWithOwnerId(ownerId);
	}

	public static List<JobInfo> getAllJobsWithOwnerId(long ownerId) {
		return JobState.getAllJobsWithOwnerId(ownerId);
	}

	/**
	 * When this server holds no progress for the job, the dump request is broadcast so the server
	 * running it can answer.
	 */
	public static void dumpStackTrace(long jobId) {
		boolean dumped = JobProgress.dumpStackTrace(jobId);
		if (!dumped) {
			BroadcastService.broadcastMessageWithApp("iscb", JobProgress.class.getName(), "dumpStackTrace",
					new Object[] { jobId });
		}
	}

	/**
	 * Calling this forces the class to initialize, which runs the static registration block once.
	 */
	static void init() {
		// do nothing
	}

	private static void registerExternalFactories(Properties properties) {
		// Only the property values are used as class names; the keys are ignored.
		for (Object value : properties.values()) {
			String className = D.s(value);
			// Values that D.s turns into null are skipped.
			if (className != null) {
				try {
					JobFactory factory = ReflectionUtil.newInstance(className);
					register(factory);
				} catch (Throwable e) {
					LogFactory.getLog(JobEngine.class).warn(String.format(ResManager.loadKDString(
							"后台任务引擎注册工厂类失败，工厂类是：%s", "JobEngine_11", "isc-iscb-platform-core"), className), e);
				}
			}
		}
	}

}
