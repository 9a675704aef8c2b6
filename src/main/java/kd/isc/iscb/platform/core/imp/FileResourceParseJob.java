/*
 * Background job that reads the files attached to an import record and checks each one against the
 * record's chosen main resource type. Every JSON line of a matching file is written as a READY row
 * in the reference or main resource table. run loads the target entity and lists the attachments.
 * It then preloads the keys of rows already saved for this import, so they are not inserted twice,
 * and parses file by file, checking for a cancel signal before each file and each line. Counters
 * and the current file name feed the progress methods, and a detailed summary is stored when
 * parsing ends.
 */
package kd.isc.iscb.platform.core.imp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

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
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.MultiLangUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 解析资源文件，保存资源数据
 */
public final class FileResourceParseJob extends AbstractFileResourceJob {
    public static final JobFactory FACTORY = new FileResourceParseJobFactory();

    /**
     * Entity name of the chosen main resource type; it is set at the start of run and read by
     * isValid and getDetailedSummary.
     */
    private String mainResEntity;

    public FileResourceParseJob(long id, String name) {
        super(id, name);
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public String refreshProgress() {
        // Omitted files never add to the first number, so a run that skips one file out of three
        // ends at 2/3.
        return completed_files + "/" + total_files;
    }

    @Override
    public String getJobSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("解析 %1$s 个文件，有效文件：%2$s个", "FileResourceParseJob_0", "isc-iscb-platform-core"), total_files, completed_files));
        // The omitted count is appended only when at least one file was skipped.
        if (!omitted_file_names.isEmpty()) {
            sb.append('，').append(String.format(ResManager.loadKDString("忽略文件：%s个。", "FileResourceParseJob_3", "isc-iscb-platform-core"), omitted_files));
        }
        return sb.toString();
    }

    private String getDetailedSummary() {
        // Reads the display name of mainResEntity, so this must only run after run has loaded that
        // entity.
        String mainResEntityName = EntityMetadataCache.getDataEntityType(mainResEntity).getDisplayName().getLocaleValue();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("解析 %1$s 个文件，有效文件：%2$s个", "FileResourceParseJob_0", "isc-iscb-platform-core"), total_files, completed_files));
        if (omitted_file_names.isEmpty()) {
            sb.append('。');
        } else {
            String importFileResNames = getImportFileResNames();
            String tips = String.format(ResManager.loadKDString("忽略文件：%1$s个。忽略原因：文件类型不属于%2$s文件类型，请在%3$s资源列表界面导入。", "FileResourceParseJob_4", "isc-iscb-platform-core"), omitted_files, mainResEntityName, importFileResNames);
            sb.append('，').append(tips);
            // The omitted file names follow in the order they were met, one bullet per line,
            // separated from the counts by blank lines.
            sb.append("\r\n\r\n\r\n")
                    .append(ResManager.loadKDString("忽略的文件是：", "FileResourceParseJob_11", "isc-iscb-platform-core"))
                    .append("\r\n● ")
                    .append(StringUtil.join(omitted_file_names, "\r\n● "));
        }
        return sb.toString();
    }

    /**
     * Joins the distinct main type names of skipped files in first-seen order, as kept by the
     * LinkedHashSet.
     */
    private String getImportFileResNames() {
        // 导致文件被忽略的资源(可导入的资源)
        // 这里只返回它们的资源名
        return String.join(",", omitted_file_res_names);
    }

    @Override
    public Job.Progress getRealtimeProgress() {
        int current_count = this.current_count.get(); // 当前文件的总数量
        int completed_files = this.completed_files.get();  // 已完成解析的文件数量
        // A negative count is the -1 that readDtsFile sets before a file's content is read, so the
        // description shows the 1-based index of the file being read; after resetProgress it shows
        // lines parsed against lines in the file, e.g. "a.dat(3/10) ...".
        if (current_count < 0) {
            return new Job.Progress(total_files, completed_files, String.format(ResManager.loadKDString("读取第%s个文件...", "FileResourceParseJob_12", "isc-iscb-platform-core"), completed_files + 1));
        }
        String description = current_file + "(" + current_completed + "/" + current_count + ") ...";
        return new Job.Progress(total_files, completed_files, description);
    }


    /**
     * 用来统计资源文件数量
     */
    private int total_files = 0;

    /**
     * 已完成解析的文件数量
     */
    private AtomicInteger completed_files = new AtomicInteger(0);

    /**
     * 主资源类型和用户选择的不一致的文件数
     */
    private AtomicInteger omitted_files = new AtomicInteger(0);

    /**
     * 被忽略的文件名
     */
    private List<String> omitted_file_names = new ArrayList<>(); // 需要按顺序

    /**
     * 可导入的文件资源名称
     */
    private Set<String> omitted_file_res_names = new LinkedHashSet<>();

    /**
     * 当前文件名
     */
    private volatile String current_file;

    /**
     * 当前文件中的资源元素总数(-1表示还没开始)
     */
    private AtomicInteger current_count = new AtomicInteger(-1);

    /**
     * 当前文件已解析的元素数
     */
    private AtomicInteger current_completed = new AtomicInteger(0);

    /**
     * 缓存实体标题，避免重复读取
     */
    private Map<String, String> entities = new HashMap<>(32);

    /**
     * 已导入引用资源 格式: "文件资源的id@实体名称"
     * 重复的资源消息只执行一次
     */
    private HashSet<String> ref_imported = new HashSet<>(256);

    /**
     * 已导入主资源 格式: "文件资源的id@实体名称"
     * 重复的资源消息只执行一次
     */
    private HashSet<String> main_imported = new HashSet<>(256);

    @Override
    public void run() {
        long id = getId();
        try {
            // The main entity must be known before parsing, because isValid compares each file
            // against it.
            mainResEntity = loadMainResEntity();
            List<Map<String, Object>> files = AttachmentUtil.getAttachmentList("isc_dts_imp", id);
            SignalManager.checkCancelSignal();
            total_files = files.size();

            // Preloading the keys of rows saved earlier for this import makes a re-run skip
            // resources already stored.
            loadParsedResources();
            parseResourceFiles(files);

            FileResourceUtil.setParsed(id, getDetailedSummary());
        } catch (Exception e) {
            // Any exception marks the import failed before it is rethrown through D.e.
            FileResourceUtil.setFailed(id);
            throw D.e(e);
        }
    }

    /**
     * 加载导入的目标资源
     */
    private String loadMainResEntity() {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            String sql = "SELECT fres_type FROM t_iscb_dts_imp_header WHERE fid=?";
            Object value = DbUtil.executeScalar(cn, sql, Collections.singletonList(getId()), Collections.singletonList(Types.BIGINT));
            String entityTitle = D.s(value);
            // An import header without a type falls back to isc_metadata_schema; otherwise the
            // stored title is mapped back to an entity name.
            if (entityTitle == null) {
                return "isc_metadata_schema";
            }
            return FileResourceUtil.getEntityName(entityTitle);
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * 加载已经存在的资源消息
     */
    private void loadParsedResources() {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            loadParsedResources(cn, "T_ISCB_DTS_IMP_RRS2", ref_imported);
            loadParsedResources(cn, "T_ISCB_DTS_IMP_MRS2", main_imported);
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * 加载已经存在的资源消息
     */
    private void loadParsedResources(Connection cn, String table, HashSet<String> imported) {
        // ftype holds the entity title written by the save methods, so keys built here match those
        // built in saveResourceData.
        String sql = "SELECT fres_pk,ftype FROM " + table + " WHERE fid=?";
        for (DataRow row : DbUtil.executeList(cn, sql, Collections.singletonList(getId()), Collections.singletonList(Types.BIGINT))) {
            Object entityTitle = row.get("ftype");
            Object resPk = row.get("fres_pk");
            imported.add(generateResKey(entityTitle, resPk));
        }
    }

    /**
     * 逐个文件进行解析
     */
    private void parseResourceFiles(List<Map<String, Object>> files) {
        for (Map<String, Object> file : files) {
            SignalManager.checkCancelSignal();

            String[] jsons = readDtsFile(file);
            String fileName = getFileName(file);

            // resetProgress runs before the validity check, so skipped files also appear briefly
            // in the realtime progress.
            resetProgress(jsons, fileName); //进度反馈

            if (isValid(jsons)) {
                parseResourceFile(jsons, fileName);
                completed_files.incrementAndGet();
            } else {
                // getMainEntityName throws when the file has no main record, which aborts the
                // whole run through run's catch block.
                omitted_file_res_names.add(getMainEntityName(jsons));
                omitted_file_names.add(fileName);
                omitted_files.incrementAndGet();
            }
        }
    }

    private String getMainEntityName(String[] jsons) {
        // Scans from the last line backwards and returns the display name of the first record not
        // flagged $isref; lines that parse to null are skipped.
        for (int i = jsons.length - 1; i >= 0; i--) {
            String json = jsons[i];
            Map<String, Object> data = (Map<String, Object>) Json.toObject(json);
            if (data == null) continue;
            //是否主资源
            boolean isMainRes = !D.x(data.get("$isref"));
            if (isMainRes) {
                return EntityMetadataCache.getDataEntityType(D.s(data.get("$entityname"))).getDisplayName().getLocaleValue();
            }
        }
        throw new IscBizException("The file is illegal and the main resource type was not recognized");
    }

    private boolean isValid(String[] jsons) {
        // Accepts the file if any main record, searched from the end, has exactly the chosen
        // entity name; a file with no main record, or whose main records are all of another type,
        // is rejected.
        for (int i = jsons.length - 1; i >= 0; i--) {
            String json = jsons[i];
            Map<String, Object> data = (Map<String, Object>) Json.toObject(json);
            if (data == null) continue;
            String realEntity = (String) data.get("$entityname");
            //是否主资源
            boolean isMainRes = !D.x(data.get("$isref"));
            if (isMainRes && mainResEntity.equals(realEntity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 读取文件资源的一条消息数据
     */
    private void parseResourceFile(String[] jsons, String file) {
        for (String json : jsons) {
            SignalManager.checkCancelSignal();

            // The counter advances for every line, including lines that parse to null, so it
            // reaches the file's line count when the loop ends.
            current_completed.incrementAndGet();// 进度反馈
            Map<String, Object> data = (Map<String, Object>) Json.toObject(json);
            if (data != null) {
                saveResourceData(data, file);
            }
        }
    }

    private void saveResourceData(Map<String, Object> data, String file) {
        boolean isRef = D.x(data.get("$isref"));
        // The flag is read first and then reset, so the stored content is always marked as main
        // while the row still goes to the table matching its original flag.
        data.put("$isref", false); //信息保存时无需保存是否主资源，都默认当主资源保存
        String json = Json.toString(data);
        // The file name is cut by StringUtil.trim with a limit of 50 before being stored in FFILE.
        file = StringUtil.trim(file, 50);

        // Keys and FTYPE use the entity title rather than the entity name, matching the ftype
        // values that loadParsedResources reads back.
        String entityTitle = innerGetEntityTitle(D.s(data.get("$entityname"))); //可能是来源实体
        Object resPk = data.get("id");
        if (isRef) { // 引用资源
            // Set.add returns false for a key already seen in this run or stored earlier, so each
            // pk@title pair is inserted at most once per import.
            if (ref_imported.add(generateResKey(entityTitle, resPk))) { // 尝试
                saveRefResource(json, data, entityTitle, file);
            }
        } else {
            if (main_imported.add(generateResKey(entityTitle, resPk))) { // 尝试
                saveMainResource(json, data, entityTitle, file);
            }
        }
    }

    private String generateResKey(Object entityTitle, Object resPk) {
        // Example: pk 123 and title X give "123@X"; a null pk yields "null@X".
        return resPk + "@" + entityTitle;
    }

    /**
     * 保存主资源消息
     */
    private void saveMainResource(String json, Map<String, Object> data, String entityTitle, String file) {
        // The key was added just before this call, so seq counts main rows for this import
        // including preloaded ones; with 3 rows loaded earlier, the first new row gets 4.
        int seq = main_imported.size();
        long entryId = IDService.get().genLongId();
        String name = getResName(data);
        String number = getNumber(data);
        String resPk = D.s(data.get("id"));
        String entity = D.s(data.get("$entityname")); //可能是来源实体
        // The local timestamp comes from the resource's current record in this system and resTime
        // from the same field in the file; both are stored side by side.
        Timestamp localTime = getLocalTime(entity, resPk);
        Timestamp resTime = D.t(data.get(getTimeField(entity)));
        // Main resources are recorded with operation UPDATE and reference resources with INSERT,
        // both in state READY.
        String operation = "UPDATE";
        String state = "READY";
        String sourceTrace = D.s(data.get("source_trace"));
        // A missing source trace is stored as a single space rather than null.
        sourceTrace = sourceTrace == null ? " " : sourceTrace;

        String sql = "INSERT INTO T_ISCB_DTS_IMP_MRS2(FID,FENTRYID, FSEQ, FOPERATION,"
                + "FNAME,FNUMBER,FRES_TIME,FLOCAL_TIME,FSTATE,"
                + "         FCONTENT,FRES_PK, FTYPE, FFILE, FSOURCE_TRACE)"
                + "VALUES(?,?,?,?,"
                + "    ?,?,?,?,?,"
                + "    ?,?,?,?,?)";
        // The type list must stay in the same order as the column list and the values; each insert
        // opens and closes its own connection.
        List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
        List<Object> values = Arrays.asList(getId(), entryId, seq, operation,
                name, number, resTime, localTime, state,
                json, resPk, entityTitle, file, sourceTrace);
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private String getNumber(Map<String, Object> data) {
        String number = D.s(data.get("number"));
        return number == null ? ResManager.loadKDString("(无)", "FileResourceParseJob_9", "isc-iscb-platform-core") : number;
    }

    private Timestamp getLocalTime(String entity, String pk) {
        String field = getTimeField(entity);

        // The query runs only when the entity declares the time field; otherwise, or when no row
        // has this pk, null is returned.
        boolean hasField = EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey(field);
        DynamicObject obj = null;
        if (hasField) {
            // The pk string from the file is passed through FileResourceUtil.parseResPK before
            // being used in the id filter.
            Object id = FileResourceUtil.parseResPK(pk, entity);
            obj = QueryServiceHelper.queryOne(entity, field, new QFilter[]{new QFilter("id", "=", id)});
        }
        return obj == null ? null : D.t(obj.get(field));
    }

    private String getTimeField(String entity) {
        // Chooses the field that carries the resource's timestamp: created_time for
        // isc_apic_permission, extended_time for iscx_resource_ext, and modifytime for any other
        // entity.
        switch (entity) {
            case "isc_apic_permission":
                // 授权管理实体用“创建时间”
                return "created_time";
            case "iscx_resource_ext":
                return "extended_time";
            default:
                return "modifytime";
        }
    }

    private void saveRefResource(String json, Map<String, Object> data, String entityTitle, String file) {
        // As in saveMainResource, seq counts reference keys including the preloaded ones.
        int seq = ref_imported.size();
        long entryId = IDService.get().genLongId();
        String name = getResName(data);
        String number = getNumber(data);
        String resPk = D.s(data.get("id"));
        String entity = D.s(data.get("$entityname")); //可能是来源实体
        Timestamp localTime = getLocalTime(entity, resPk); // 不一定成功
        Timestamp resTime = D.t(data.get(getTimeField(entity)));
        String operation = "INSERT";
        String state = "READY";
        String sourceTrace = D.s(data.get("source_trace"));
        sourceTrace = sourceTrace == null ? " " : sourceTrace;

        // The column order differs from the main table, with FTYPE before FRES_TIME, so the types
        // and values below follow that order.
        String sql = "INSERT INTO T_ISCB_DTS_IMP_RRS2(FID,FENTRYID, FSEQ, FOPERATION,"
                + "FNAME,FNUMBER,FTYPE,FRES_TIME,    "
                + "FLOCAL_TIME,FSTATE,FCONTENT,FRES_PK, FFILE, FSOURCE_TRACE)"
                + "VALUES(?,?,?,?, "
                + "    ?,?,?,?,"
                + "    ?,?,?,?,?,?)";
        List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP,
                Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
        List<Object> values = Arrays.asList(getId(), entryId, seq, operation,
                name, number, entityTitle, resTime,
                localTime, state, json, resPk, file, sourceTrace);
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * 获取资源名称
     */
    private String getResName(Map<String, Object> data) {
        String s = MultiLangUtil.getMultiLangValue(data.get("name"));
        // Falls back to a localized placeholder when MultiLangUtil yields no name.
        return s == null ? ResManager.loadKDString("(无)", "FileResourceParseJob_9", "isc-iscb-platform-core") : s;
    }

    /**
     * 推算源头类型的名称
     */
    private String innerGetEntityTitle(String entity) {
        // Titles are cached per entity for the life of the job, so repeated lines do not query
        // metadata again.
        String title = entities.get(entity);
        if (title == null) {
            title = FileResourceUtil.getEntityTitle(entity);
            entities.put(entity, title);
        }
        return title;
    }

    private void resetProgress(String[] jsons, String file) {
        // Called once per file; together with the -1 set in readDtsFile, this lets
        // getRealtimeProgress tell reading apart from parsing.
        current_file = file;
        current_count.set(jsons.length);
        current_completed.set(0);
    }

    private String getFileName(Map<String, Object> file) {
        // Example: name "res" and type "dat" give "res.dat".
        return file.get("name") + "." + file.get("type");
    }

    private String[] readDtsFile(Map<String, Object> file) {
        current_count.set(-1);
        // dat attachments are decrypted into UTF-8 text and other types are read as plain text;
        // both are split into one JSON message per line.
        if ("dat".equals(D.s(file.get("type")))) {
            byte[] contentBytes = readContentBytes(file);
            String content = verifyEncryptedContent(contentBytes, D.s(file.get("name")));
            // String.split drops trailing empty strings, so a final newline adds no extra line.
            return content.split("\\n");
        }
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String content = NetUtil.readText(fileService.getInputStream((String) file.get("srcUrl")));
        return content.split("\\n");
    }

    private String verifyEncryptedContent(byte[] contentBytes, String filename) {
        try {
            // A decryption failure is rethrown as a business exception naming the file, which
            // fails the job.
            return new String(Cipher.decrypt(contentBytes, Cipher.DEFAULT_KEY), StandardCharsets.UTF_8);
        } catch (Exception e) {
            String tips = ResManager.loadKDString("此文件（%s）的内容不合法", "FileResourceParseJob_10", "isc-iscb-platform-core");
            throw new IscBizException(String.format(tips, filename), e);
        }
    }

    private byte[] readContentBytes(Map<String, Object> file) {
        // The 4 MB value is only the initial buffer capacity; larger files still grow the buffer
        // as bytes are copied one at a time.
        final int BATCH_SIZE = 4 * 1024 * 1024;
        BufferedInputStream in = new BufferedInputStream(FileServiceFactory.getAttachmentFileService().getInputStream(D.s(file.get("srcUrl"))));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(BATCH_SIZE);
        try {
            int b;
            while ((b = in.read()) > -1) buffer.write(b);
            return buffer.toByteArray();
        } catch (IOException e) {
            // Read errors are wrapped as an input reader failure, and both streams are closed
            // either way.
            throw CommonError.INPUT_READER_FAILURE.wrap(e);
        } finally {
            DbUtil.close(in);
            DbUtil.close(buffer);
        }
    }


}
