/*
 * Imports a resource package upload: the job's first attachment is opened as a zip, every line of
 * each ".dts" entry is taken as one JSON record, and each record becomes a row in either the
 * main-resource table or the dependency-resource table under this job's id. The counters
 * main_imported and ref_imported are bumped once per saved record and feed both the live progress
 * and the final summary. total is only known after the zip has been read. On any exception the
 * record is marked failed and the exception is rethrown; otherwise it is marked parsed with the
 * summary text.
 */
package kd.isc.iscb.platform.core.resource.packages;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.imp.AbstractFileResourceJob;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.MultiLangUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class ImportPackagesParseJob extends AbstractFileResourceJob {
    public final static JobFactory FACTORY = new ImportPackagesParseJobFactory();
    /**
     * Caches each entity's title so FileResourceUtil.getEntityTitle is called once per distinct
     * entity across all records.
     */
    private Map<String, String> entities = new HashMap<>(32); // 保存实体名称<编码, 中文名称>
    /**
     * Each counter is incremented just before its save, so the value read inside the save method
     * is the row's 1-based sequence within its own table.
     */
    private AtomicInteger ref_imported = new AtomicInteger(0);
    private AtomicInteger main_imported = new AtomicInteger(0);
    /**
     * Stays 0 until parseResourceFile has read every line, so progress polled while the zip is
     * still being read shows 0 of 0.
     */
    private int total;

    public ImportPackagesParseJob(long id, String title) {
        super(id, title);
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public String getJobSummary() {
        return getDetailedSummary();
    }

    private String getDetailedSummary() {
        int num = main_imported.get() + ref_imported.get();
        String s = ResManager.loadKDString("共解析资源%1$s个。主资源%2$s，依赖资源%3$s个", "ImportPackagesParseJob_3",
                "isc-iscb-platform-core");
        return String.format(s, num, main_imported.get(), ref_imported.get());
    }

    @Override
    public Job.Progress getRealtimeProgress() {
        int num = main_imported.get() + ref_imported.get();
        String s = ResManager.loadKDString("共有资源%1$s个，已解析%2$s个。", "ImportPackagesParseJob_4",
                "isc-iscb-platform-core");
        String tips = String.format(s, total, num);
        return new Job.Progress(total, num, tips);
    }

    @Override
    public void run() {
        long id = getId();
        try {
            // Only the first attachment is parsed. An empty list makes get(0) throw, which lands
            // in the catch below and marks the job failed.
            List<Map<String, Object>> files = AttachmentUtil.getAttachmentList("isc_dts_imp_packages", id);
            SignalManager.checkCancelSignal();
            parseResourceFile(files.get(0));
            // The summary is built after every record is saved, so the counts in it are final.
            FileResourceUtil.setParsed(id, getDetailedSummary());
        } catch (Exception e) {
            FileResourceUtil.setFailed(id);
            // setFailed runs before the rethrow, so the record shows the failure even though the
            // exception still propagates.
            throw D.e(e);
        }
    }

    private void parseResourceFile(Map<String, Object> file) {
        List<String> jsons = readDtsFile(file);
        // This is reached when the zip has no ".dts" entry or its ".dts" entries contain no lines.
        if (jsons.isEmpty()) {
            String s = ResManager.loadKDString("压缩文件中获取的内容为空，无法加载，请确保集成资源zip包完整。", "ImportPackagesParseJob_1",
                    "isc-iscb-platform-core");
            throw new IscBizException(s);
        }
        String fileName = getFileName(file);
        // total counts every line, but lines for which Json.toObject returns null are skipped and
        // never counted. Progress can therefore finish below total, for example 9 of 10.
        total = jsons.size();
        for (String json : jsons) {
            // Cancellation is checked between records, so a cancel stops before the next insert
            // and leaves earlier rows in place.
            SignalManager.checkCancelSignal();
            Map<String, Object> data = Json.toObject(json);
            if (data != null) {
                saveResourceData(data, fileName);
            }
        }
    }

    // 保存解析的资源
    private void saveResourceData(Map<String, Object> data, String file) {
        // The original flag is read first because it picks the table. The stored JSON then always
        // carries $isref false, whichever table it goes to.
        boolean isRef = D.x(data.get("$isref"));
        data.put("$isref", false);
        String json = Json.toString(data);
        // The file name is passed through StringUtil.trim with a limit of 50 before it is written
        // to FFILE.
        file = StringUtil.trim(file, 50);
        String entityTitle = innerGetEntityTitle(D.s(data.get("$entityname")));
        //如果集成平台的资源和依赖资源，先不过滤。
        if(!"isc_res_packages".equals(data.get("$entityname")) && !isRef){ // 主资源
            main_imported.getAndIncrement();
            saveMainResource(json, data, entityTitle, file);
        }else { // 依赖资源
            ref_imported.getAndIncrement();
            saveRefResource(json, data, entityTitle, file);
        }
    }

    // 获取资源类型汉意
    private String innerGetEntityTitle(String entity) {
        // A null title is never a cache hit, so an entity whose lookup returns null is looked up
        // again for each of its records.
        String title = entities.get(entity);
        if (title == null) {
            title = FileResourceUtil.getEntityTitle(entity);
            entities.put(entity, title);
        }
        return title;
    }

    // 保存主资源
    private void saveMainResource(String json, Map<String, Object> data, String entityTitle, String file) {
        // Read after saveResourceData's increment, so the first main resource gets seq 1.
        int seq = main_imported.get();
        //分录id
        long entryId = IDService.get().genLongId();
        String name = getResName(data); // 多语资源无名称为 "(无)"
        String number = getNumber(data);
        String resPk = D.s(data.get("id"));
        String entity = D.s(data.get("$entityname"));
        // localTime is the same resource's timestamp in this environment, or null if it is absent.
        // resTime is the timestamp carried in the package. Both are stored on the row.
        Timestamp localTime = getLocalTime(entity, resPk);
        Timestamp resTime = D.t(data.get(getTimeField(entity)));
        // Main rows are always written with UPDATE and dependency rows with INSERT. Both start in
        // state READY.
        String operation = "UPDATE";
        String state = "READY";  //未执行
        String sourceTrace = D.s(data.get("source_trace"));
        // A missing source_trace is stored as a single space, not null.
        sourceTrace = sourceTrace == null ? " " : sourceTrace;
        //            --日志Id   --分录id   --序号  --1 操作UPDATE  --2 名称  3 编码   4 时间   --5 本地时间           --数据状态
        String sql = "INSERT INTO T_ISCB_DTS_IMP_MRS2(FID,FENTRYID, FSEQ, FOPERATION,FNAME,FNUMBER,FRES_TIME,FLOCAL_TIME,FSTATE," +
                //-- 6 资源完整内容   -- 7 主键ID   --8 资源类型 --9 文件名 --10 资源轨迹
                "         FCONTENT,FRES_PK, FTYPE, FFILE, FSOURCE_TRACE)" +
                "VALUES(?,?,?,?,    ?,?,?,?,?,    ?,?,?,?,?)";
        // The 14 types must line up one-to-one with the 14 placeholders and the 14 values.
        // Reordering one list without the others binds values to the wrong columns.
        List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
        List<Object> values = Arrays.<Object> asList(getId(), entryId, seq, operation, name, number, resTime, localTime,
                state, json, resPk, entityTitle, file, sourceTrace);
        // A new connection is opened for every record and closed in finally, even when the insert
        // throws.
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    // 保存依赖资源
    private void saveRefResource(String json, Map<String, Object> data, String entityTitle, String file) {
        // Read after saveResourceData's increment, so the first dependency row gets seq 1,
        // independent of the main-row count.
        int seq = ref_imported.get();
        //分录id
        long entryId = IDService.get().genLongId();
        String name = getResName(data); // 多语资源无名称为 "(无)"
        String number = getNumber(data);
        String resPk = D.s(data.get("id"));
        String entity = D.s(data.get("$entityname"));
        Timestamp localTime = getLocalTime(entity, resPk);
        Timestamp resTime = D.t(data.get(getTimeField(entity)));
        String operation = "INSERT";
        String state = "READY";  //未执行
        String sourceTrace = D.s(data.get("source_trace"));
        sourceTrace = sourceTrace == null ? " " : sourceTrace;
        //            --日志Id   --分录id   --序号  --1 操作INSERT  --2 名称  3 编码  --4 类型  --5 时间   --6 本地时间           --数据状态
        String sql = "INSERT INTO T_ISCB_DTS_IMP_RRS2(FID,FENTRYID, FSEQ, FOPERATION,FNAME,FNUMBER,FTYPE,FRES_TIME,    " +
                //-- 7 资源完整内容   -- 8 主键ID   --9 文件名 --10 资源轨迹
                "FLOCAL_TIME,FSTATE,FCONTENT,FRES_PK, FFILE, FSOURCE_TRACE)" +
                "VALUES(?,?,?,?,     ?,?,?,?,    ?,?,?,?,?,?)";
        // Unlike the main table, FTYPE comes before FRES_TIME here, so the type and value lists
        // follow that column order.
        List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR);
        List<Object> values = Arrays.<Object> asList(getId(), entryId, seq, operation, name, number, entityTitle, resTime,
                localTime, state, json, resPk, file, sourceTrace);
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    // 获取资源名称
    private String getResName(Map<String, Object> data) {
        // A record with no usable multilingual name is stored under the localized "(无)" text, and
        // the same applies to a missing number below.
        String s = MultiLangUtil.getMultiLangValue(data.get("name"));
        return s == null ? ResManager.loadKDString("(无)", "ImportPackagesParseJob_2", "isc-iscb-platform-core") : s;
    }

    // 获取资源编码
    private String getNumber(Map<String, Object> data) {
        String number = D.s(data.get("number"));
        return number == null ? ResManager.loadKDString("(无)", "ImportPackagesParseJob_2", "isc-iscb-platform-core") : number;
    }

    // 获取资源包文件名称
    private String getFileName(Map<String, Object> file) {
        // For example, name "pkg" and type "zip" give "pkg.zip".
        return file.get("name") + "." + file.get("type");
    }

    // 获取本地时间
    private Timestamp getLocalTime(String entity, String pk) {
        // The query runs only when the entity type declares the time field. Otherwise, or when no
        // row matches the id, the result is null.
        String field = getTimeField(entity);
        boolean hasField = EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey(field);
        DynamicObject obj = null;
        if (hasField) {
            Object id = FileResourceUtil.parseResPK(pk, entity);
            //根据id查询
            obj = QueryServiceHelper.queryOne(entity, field, new QFilter[] {new QFilter("id", "=", id)});
        }
        return obj == null ? null : D.t(obj.get(field));
    }

    // 获取修改时间字段
    private String getTimeField(String entity) {
        // For example, isc_apic_permission uses created_time, iscx_resource_ext uses
        // extended_time, and every other entity uses modifytime. The same field is read from the
        // package data and from the local row.
        switch(entity) {
        case "isc_apic_permission":
            return "created_time";
        case "iscx_resource_ext":
            return "extended_time";
        default:
            return "modifytime";
        }
    }

    private List<String> readDtsFile(Map<String, Object> file) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        List<String> dts = new ArrayList<>();
        ZipInputStream in = null;
        try {
            InputStream inputStream = fileService.getInputStream((String)file.get("srcUrl"));
            in = new ZipInputStream(inputStream);
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // The test runs on the full entry path, so ".dts" files in sub-folders are
                // included and all other entries are skipped.
                if (!entry.isDirectory()) {
                    String name = entry.getName();
                    if (name.endsWith(".dts")) {
                        // ZipInputStream reports end-of-stream at the end of the current entry, so
                        // each call reads exactly one entry. The reader is not closed, which keeps
                        // the zip stream usable for getNextEntry.
                        dts.addAll(parseDtsFile(in));
                    }
                }
            }
        } catch (Exception e) {
            // Any read failure, including a non-zip file, is wrapped as IscBizException, and run
            // then marks the job failed.
            throw new IscBizException(e);
        } finally {
            DbUtil.close(in);
        }
        return dts;
    }

    private List<String> parseDtsFile(InputStream input) throws Exception {
        List<String> dts = new ArrayList<>();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new BufferedInputStream(input, 32 * 1024), StandardCharsets.UTF_8));
        for (String s = reader.readLine(); s != null; s = reader.readLine()) {
            dts.add(s);
        }
        return dts;
    }
}
