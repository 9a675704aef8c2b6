/*
 * Imports whitelist records that ship as .dts entries inside the archive holding the platform's
 * Stub.class resource. run opens that archive, and doImporting walks its entries and splits each
 * matching file into JSON records. Each record is pre-checked, then either imported or skipped.
 * The shared counters, total and progress fields feed getRealtimeProgress and getJobSummary while
 * the job runs. A failed record does not stop the loop; once every entry is done, any failures are
 * raised together as one exception built from the summary and the collected messages, and the zip
 * is closed on every path.
 */
package kd.isc.iscb.platform.core.license;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.ClassInfo;
import kd.isc.iscb.util.script.misc.log.Logger;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

public class ImportWhiteListFromLocalOnceJob implements Job {
    public static final ImportWhiteListFromLocalOnceJobFactory FACTORY = new ImportWhiteListFromLocalOnceJobFactory();
    private String title;
    private String param;
    /**
     * Compared with the full entry path by startsWith, so entries in any subfolder below this
     * prefix match as well.
     */
    private final String _package = "isc/iscb/whitelist";//的资源白名单

    /**
     * Written by the importing thread and read by progress callers, which is why these fields are
     * volatile or atomic.
     */
    private transient volatile String progress;
    private volatile int total;
    private AtomicInteger failedCount = new AtomicInteger(0);
    private AtomicInteger succeedCount = new AtomicInteger(0);
    private AtomicInteger omittedCount = new AtomicInteger(0);

    public ImportWhiteListFromLocalOnceJob(String title, String param) {
        this.title = title;
        this.param = param;
    }

    public String getParam() {
        return param;
    }

    public String getTitle() {
        return title;
    }

    public JobFactory getFactory() {
        return FACTORY;
    }

    public String refreshProgress() {
        return progress;
    }

    public Progress getRealtimeProgress() {
        return new Progress(total, getCompleted(), progress);
    }

    /**
     * Failed records are left out, so progress can stop short of total: with total 10, 7 imported,
     * 1 omitted and 2 failed, completed is 8.
     */
    private int getCompleted() {
        return succeedCount.get() + omittedCount.get();
    }

    public String getJobSummary() {
        // The second line, with the failure count, appears only when at least one record failed.
        if (failedCount.get() > 0) {
            return String.format(ResManager.loadKDString("总共%1$s个白名单，成功导入%2$s个，忽略%3$s个。", "ImportWhiteListFromLocalOnceJob_2", "isc-iscb-platform-core"), total, succeedCount.get(), omittedCount.get())
                    + '\n' + String.format(ResManager.loadKDString("导入失败%s个。", "ImportWhiteListFromLocalOnceJob_3", "isc-iscb-platform-core"), failedCount.get()) + '\n';
        }
        return String.format(ResManager.loadKDString("总共%1$s个白名单，成功导入%2$s个，忽略%3$s个。", "ImportWhiteListFromLocalOnceJob_2", "isc-iscb-platform-core"), total, succeedCount.get(), omittedCount.get()) + '\n';
    }

    public void run() {
        try {
            // Stub.class serves only as a marker: its URL is passed to ClassInfo.getZipFile to get
            // the archive whose entries are scanned.
            URL resource = getClass().getClassLoader().getResource("kd/isc/iscb/platform/res/Stub.class");
            // If the marker resource is absent, the assertion fails with this deployment message
            // before any archive is opened.
            Assert.notNull(resource, ResManager.loadKDString("集成云包isc-iscb-platform-res未找到Stub.class文件，请检查包是否部署正确。", "ImportWhiteListFromLocalOnceJob_1", "isc-iscb-platform-core"));
            String url = resource.toString();
            ZipFile zip = ClassInfo.getZipFile(url);
            try {
                List<String> exceptions = doImporting(zip);
                // Record failures are only collected during the loop; the error is raised here,
                // after every entry has been processed.
                if (failedCount.get() > 0)
                    throw new IscBizException(buildErrorMessage(exceptions));
            } finally {
                zip.close();
            }
        } catch (Exception e) {
            // Every exception, including the IscBizException built above, goes through D.e, and
            // its result is thrown.
            throw D.e(e);
        }
    }

    public String buildErrorMessage(List<String> exceptions) {
        StringBuilder sb = new StringBuilder();
        sb.append(getJobSummary());
        for (String exception : exceptions) sb.append(exception).append('\n');
        // The summary and failure lines are cut to 255 characters by StringUtil.trim, so later
        // messages may be lost.
        return StringUtil.trim(sb.toString(), 255);
    }

    private List<String> doImporting(ZipFile zip) throws IOException {
        Enumeration<? extends ZipEntry> it = zip.entries();
        List<String> exceptions = new ArrayList<String>();
        while (it.hasMoreElements()) {
            ZipEntry e = it.nextElement();
            String name = e.getName();
            if (isRequiredResource(name)) {
                // Cancellation is checked once per matching file, not once per record, so a large
                // file runs to its end.
                SignalManager.checkCancelSignal();
                String dtsFileContent = NetUtil.readText(zip.getInputStream(e));
                List<String> dtsList = ImportDynamicObject.toList(dtsFileContent);
                // total grows as each file is read, so the denominator shown in progress can rise
                // during the run.
                total += dtsList.size();
                for (String dts : dtsList) {
                    try {
                        Map<String, Object> map = (Map<String, Object>) Json.toObject(dts);
                        // The record's "name" value is shown in the progress text, with the
                        // completed count over the running total.
                        progress = String.format(ResManager.loadKDString("（%1$s/%2$s）正在导入：%3$s", "ImportWhiteListFromLocalOnceJob_4", "isc-iscb-platform-core"), getCompleted(), total, map.get("name"));
                        // When the pre-check returns false, the record is counted as omitted and
                        // is not imported.
                        if (IscWhiteListUtil.importPreCheckData(map)) {
                            ImportDynamicObject.executeImport(map);
                            succeedCount.incrementAndGet();
						}else{
							omittedCount.incrementAndGet();
						}
					} catch (IscBizException ex) {
						// Each message is numbered with the new failure count, so the third
						// failure is stored as "3、" followed by its cascaded message.
						exceptions.add(failedCount.incrementAndGet() + "、" + StringUtil.getCascadeMessage(ex));
						Logger logger = LoggerFactory.REF.get().getLogger(ImportWhiteListFromLocalOnceJob.class);
						logger.warn("imported dts failed," + StringUtil.getCascadeMessage(ex), ex);
					}
				}
            }
        }
        return exceptions;
    }

    private boolean isRequiredResource(String name) {
        // An entry needs both the .dts suffix and the whitelist prefix.
        return name.endsWith(".dts") && name.startsWith(_package);
    }
}
