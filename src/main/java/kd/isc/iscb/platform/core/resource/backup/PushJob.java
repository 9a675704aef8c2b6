/*
 * Backs up every resource listed on an isc_res_backup_task record: each one is exported to a DTS
 * string and posted through GitlabNetUtil, then the push target and the user remark are saved on
 * the task. run wraps innerRun with status writes to t_iscb_backup_task: B before the work, C
 * after success, and A on any failure, which is rethrown. The loop writes total, success and
 * current, and getRealtimeProgress and getJobSummary read them to report progress.
 */
package kd.isc.iscb.platform.core.resource.backup;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.resource.packages.ExportUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class PushJob implements Job {

    private String param;
    private String title;
    private long taskId;
    private String userRemark;

    public static final JobFactory FACTORY = new PushJobFactory();

    /**
     * Holds a readable description of the current step. It stays null until the first resource is
     * parsed.
     */
    private String current;
    private int total;
    /**
     * Counts resources posted so far. A failure does not reset it, so the summary shows how many
     * were posted before the error.
     */
    private AtomicInteger success = new AtomicInteger(0);

    /**
     * param must be a JSON object with taskId, which is used as the owner id and as the task to
     * load. Its optional remark goes into every commit message and is saved back on the task.
     */
    public PushJob(String title, String param) {
        this.param = param;
        this.title = title;
        Map<String, Object> paramMap = (Map<String, Object>) Json.toObject(param);
        this.taskId = D.l(paramMap.get("taskId"));
        this.userRemark = D.s(paramMap.get("remark"));
    }

    @Override
    public String getParam() {
        return param;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public long getOwnerId() {
        return taskId;
    }

    @Override
    public String getJobSummary() {
        String s = ResManager.loadKDString("已成功备份%s个资源到云端", "PushJob_1", "isc-iscb-platform-core");
        return String.format(s, success.get());
    }

    @Override
    public Progress getRealtimeProgress() {
        String s = ResManager.loadKDString("总共需要备份：%1$s个，已备份：%2$s个, %3$s", "PushJob_8", "isc-iscb-platform-core");
        // Before innerRun sets total, this reports 0 of 0, and current is formatted as "null".
        String remark = String.format(s, total, success.get(), current);
        return new Progress(total, success.get(), remark);
    }

    @Override
    public void run() {
        try {
            // Status B is written first through its own connection, so it is recorded before any
            // resource is touched.
            setStatus(BillStatus.B);
            innerRun();
            setStatus(BillStatus.C);
        } catch (Throwable t) {
            // Any Throwable, including the cancel signal, sets status A and is rethrown with the
            // cascaded message of the whole cause chain.
            setStatus(BillStatus.A);
            String s = ResManager.loadKDString("备份失败了，原因：%s", "PushJob_9", "isc-iscb-platform-core");
            throw new IscBizException(String.format(s, StringUtil.getCascadeMessage(t)), t);
        }
    }

    private void innerRun() {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "isc_res_backup_task");
        DynamicObjectCollection resources = task.getDynamicObjectCollection("entryentity");
        total = resources.size();
        for (DynamicObject res : resources) {
            // Cancellation is checked once per resource, so it takes effect between resources and
            // not during an export or upload.
            SignalManager.checkCancelSignal();
            String resNumber = res.getString("res_number");
            String resName = res.getString("res_name");
            String pk = res.getString("res_pk");
            String entity = res.getDynamicObject("res_type").getString("number");
            String entityName = EntityMetadataCache.getDataEntityType(entity).getDisplayName().toString();
            // res_pk is stored as text and parsed into the key type of the target entity.
            Object resPK = FileResourceUtil.parseResPK(pk, entity);
            // A single missing resource aborts the whole job, and the resources after it are not
            // pushed.
            if (!QueryServiceHelper.exists(entity, resPK)) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "实体【%1$s】【%2$s】对应的资源ID【%3$s】编码【%4$s】不存在，不能计算其引用资源，请确保资源包所选择的资源在当前环境均存在，以便计算引用资源。", "PushJob_2", "isc-iscb-platform-core"),
                        entityName, entity, resPK, resNumber));
            }
            DynamicObject object = BusinessDataServiceHelper.loadSingle(resPK, entity);
            // current changes before the export and again before the upload, so progress shows
            // which phase is slow.
            current = String.format(ResManager.loadKDString("正在解析：【%1$s】【%2$s】", "PushJob_6", "isc-iscb-platform-core"), resNumber, resName);
            String dts = ExportUtil.exportDynamicObjectToDts(object);
            current = String.format(ResManager.loadKDString("正在备份：【%1$s】【%2$s】", "PushJob_7", "isc-iscb-platform-core"), resNumber, resName);
            // The raw pk string, not the parsed resPK, identifies the file in the push.
            GitlabNetUtil.postFile(entity, pk, dts, getCommitRemark(entity, pk));
            success.incrementAndGet();
        }
        // Reached only after every resource is pushed. For example, domain d, project p and branch
        // b give "URL:[d] Project:[p] Branch:[b]".
        GitlabParam param = GitlabParam.get();
        String url = "URL:[" + param.getDomain() + "] Project:[" + param.getProjectId() + "] Branch:[" + param.getBranch() + ']';
        task.set("push_url", url);
        task.set("remark", userRemark);
        SaveServiceHelper.update(task);
    }

    private String getCommitRemark(String entityNumber, String pk) {
        // Reloads the resource a second time, this time by the raw pk string, to read its number
        // and name for the commit message.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
        Map<String, Object> message = new HashMap<>(4);
        message.put("number", getResNumber(object));
        message.put("name", getResName(object));
        message.put("pk", pk);
        message.put("author", RequestContext.get().getUserName());
        message.put("remark", userRemark);
        message.put("$entityname", entityNumber);
        return Json.toString(message, true);
    }

    private String getResName(DynamicObject object) {
        // Entities without a name property get the localized placeholder, so getString is never
        // called on an absent field.
        IDataEntityProperty property = object.getDataEntityType().getProperties().get("name");
        if (property == null) {
            return ResManager.loadKDString("(无)", "PushJob_10", "isc-iscb-platform-core");
        }
        return object.getString("name");
    }

    private String getResNumber(DynamicObject object) {
        IDataEntityProperty property = object.getDataEntityType().getProperties().get("number");
        if (property == null) {
            return ResManager.loadKDString("(无)", "PushJob_10", "isc-iscb-platform-core");
        }
        return object.getString("number");
    }

    private void setStatus(BillStatus status) {
        // Updates the table through a separate ISCB connection. The finally block closes it
        // whether or not the update succeeds.
        Connection cn = TX.__getConnection("ISCB", false);
        String sql = "UPDATE t_iscb_backup_task set fbillstatus=? where fid=?";
        List<Object> values = Arrays.asList(status.name(), this.taskId);
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.BIGINT);
        try {
            DbUtil.executeUpdate(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * setStatus stores the constant name (A, B or C) in fbillstatus. getDescription returns the
     * localized label: draft, backing up or backed up.
     */
    public static enum BillStatus {
        A {
            @Override
            public String getDescription() {
                return new MultiLangEnumBridge("暂存", "PushJob_3", "isc-iscb-platform-core").loadKDString();
            }
        },
        B {
            @Override
            public String getDescription() {
                return new MultiLangEnumBridge("备份中", "PushJob_4", "isc-iscb-platform-core").loadKDString();
            }
        },
        C {
            @Override
            public String getDescription() {
                return new MultiLangEnumBridge("备份成功", "PushJob_5", "isc-iscb-platform-core").loadKDString();
            }
        };

        public abstract String getDescription();
    }
}
