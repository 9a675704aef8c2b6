/*
 * Builds an export record for a resource package. The constructor takes the package id, record id
 * and batch number from a JSON parameter. run loads each resource listed in the package, adds it
 * and the resources it references to a dependency graph, and topologically sorts the graph,
 * rejecting cycles. It then fills the record's dependency and main entries and saves the record
 * once at the end. current, success and total feed the progress text. mainExportContent is filled
 * while resources are parsed and read when main entries are filled, so parseResource must finish
 * for every resource before updateEntries runs.
 */
package kd.isc.iscb.platform.core.resource.packages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dts.ExportDynamicObject;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscb.util.misc.Json;

public class PackagesExportJob implements Job {

    /**
     * The raw JSON is kept verbatim and returned by getParam.
     */
    private String param;
    private String title;
    private long packagesId;   // 资源包ID

    /**
     * The record id and batch number are supplied by the caller and only set on the new record
     * here.
     */
    private long exportBillid; // 资源包导出记录ID
    private String exportNumber; // 批号
    public final static JobFactory FACTORY=new PackagesExportJobFactory();
    /**
     * Holds the status text shown in progress. It is overwritten per resource, on a parse error,
     * and when entries are built.
     */
    private String current;
    private int total;
    private AtomicInteger success=new AtomicInteger(0);
    /**
     * Keyed by SolutionUtil.getFullKey(entity name, pk), the same key used when main entries look
     * the content up.
     */
    private Map<String, String> mainExportContent = new HashMap<>(16);

    public PackagesExportJob(String title, String param) {
        this.param=param;
        this.title=title;
        Map<String, Object> paramMap = Json.toObject(param);
        this.packagesId= D.l(paramMap.get("packagesId"));
        this.exportBillid = D.l(paramMap.get("billId"));
        this.exportNumber = D.s(paramMap.get("number"));
    }

    @Override
    public String getParam() {
        return this.param;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public String getJobSummary() {
        String s = ResManager.loadKDString("已经生成批号为：%1$s 的导出记录，打开导出记录列表或关闭此弹框直接下载", "PackagesExportJob_5",
                "isc-iscb-platform-core");
        return String.format(s, exportNumber);
    }

    @Override
    public Progress getRealtimeProgress() {
        String s = ResManager.loadKDString("主资源总数：%1$s，已处理：%2$s, 正在处理：%3$s", "PackagesExportJob_4",
                "isc-iscb-platform-core");
        String remark = String.format(s, total, success.get(), current);
        return new Progress(total, success.get(), remark);
    }

    @Override
    public long getOwnerId() {
        // The package id is the job's owner.
        return packagesId;
    }

    public long getExportBillid() {
        return exportBillid;
    }

    public String getExportNumber() {
        return exportNumber;
    }

    @Override
    public void run() {
        //加载资源包
        DynamicObject packages = BusinessDataServiceHelper.loadSingle(Long.valueOf(packagesId), "isc_res_packages");
        //生成导出记录
        DynamicObject exportObject = BusinessDataServiceHelper.newDynamicObject("isc_res_packages_export");
        // The record is saved under the caller-supplied id, not a newly generated one.
        exportObject.set("id", exportBillid);
        exportObject.set("number", exportNumber);
        exportObject.set("packages", packages);
        //遍历资源
        DynamicObjectCollection resources = packages.getDynamicObjectCollection("entryentity");
        // total counts the package's listed resources only, not the dependencies discovered later.
        total = resources.size();
        Graph<DynamicObject> g=new Graph<>();
        List<DynamicObject> mainResources = new ArrayList<>(resources.size()); // 主资源
        for (DynamicObject res : resources) {
            SignalManager.checkCancelSignal();
            try {
                // 解析主资源
                parseResource(res, mainResources, g);
            } catch (Throwable t) {
                String resNumber = res.getString("res_number");
                String resName = res.getString("res_name");
                String s = ResManager.loadKDString("解析第%1$s个资源的时候出现异常，资源是：【%2$s】【%3$s】", "PackagesExportJob_7",
                        "isc-iscb-platform-core");
                // indexOf gives a 1-based position, so a failure on the third entry reports 3. The
                // message is also kept in current so progress shows it.
                current = String.format(s, resources.indexOf(res) + 1, resNumber, resName);
                throw new IscBizException(current, t);
            }
        }
        // A sorted list shorter than the graph's node count is treated as a cycle, because nodes
        // on a cycle cannot be ordered.
        List<DynamicObject> allResources = g.topSort();// 拓扑排序
        if(allResources.size()!=g.getNodeCount()){
            Map<String, List<String>> bills = ExportDynamicObject.getCrossRefs(g, allResources);
            String s = ResManager.loadKDString("单据之间存在循环引用关系，不能导出！涉及的单据有：%s", "PackagesExportJob_2",
                    "isc-iscb-platform-core");
            throw new IscBizException(String.format(s, bills));
        }
        updateEntries(exportObject, allResources, mainResources);

        // 统计导出资源数量
        exportObject.set("res_count", mainResources.size());
        // Groups the package entries by entity display name, for example "A:2 B:1 ".
        exportObject.set("remark", classifyInfo(resources));

        // 保存导出记录
        SaveServiceHelper.save(new DynamicObject[] { exportObject });
    }

    private void parseResource(DynamicObject res, List<DynamicObject> mainResources, Graph<DynamicObject> g) {
        String resNumber = res.getString("res_number");
        String resName = res.getString("res_name");
        String s = ResManager.loadKDString("解析资源：【%1$s】【%2$s】", "PackagesExportJob_3", "isc-iscb-platform-core");
        current = String.format(s, resNumber, resName);
        String pk = res.getString("res_pk");
        String entity = res.getDynamicObject("res_type").getString("number");
        // The display name is used only in the not-found message below.
        String entityName = EntityMetadataCache.getDataEntityType(entity).getDisplayName().toString();
        Object resPK = FileResourceUtil.parseResPK(pk, entity);
        // Existence is checked first, so a missing resource fails with a message naming the
        // entity, id and number rather than failing in loadSingle.
        if(!QueryServiceHelper.exists(entity, resPK)){
            String ss = ResManager.loadKDString(
                    "实体【%1$s】【%2$s】对应的资源ID【%3$s】编码【%4$s】不存在，不能计算其引用资源，请确保资源包所选择的资源在当前环境均存在，以便计算引用资源。",
                    "PackagesExportJob_1", "isc-iscb-platform-core");
            throw new KDBizException(String.format(ss, entityName, entity, resPK, resNumber));
        }
        DynamicObject o = BusinessDataServiceHelper.loadSingle(resPK, entity);
        mainResources.add(o); // 主资源
        ExportDynamicObject.append(g, o); // 解析主资源的引用资源
        // The export text is produced now, while the object is loaded, and looked up again in
        // setMainEntryValue.
        String exportContent = ExportUtil.exportDynamicObjectToDts(o);
        mainExportContent.put(SolutionUtil.getFullKey(o.getDataEntityType().getName(), o.getPkValue()), exportContent);
        // Counted only after every step for this resource has succeeded.
        success.incrementAndGet();
    }

    // 更新导出分录信息
    private void updateEntries(DynamicObject exportObject, List<DynamicObject> allResources, List<DynamicObject> mainResources) {
        // SolutionUtil splits the sorted resources into the main objects and a map whose values
        // become the dependency entries.
        List<DynamicObject> mainObjects = SolutionUtil.getMainResources(allResources, mainResources);
        Map<String, DynamicObject> dataMap = SolutionUtil.convertToMap(allResources, mainResources);
        String s = ResManager.loadKDString("正在创建导出记录并保存，主资源：%1$s个，依赖资源：%2$s个", "PackagesExportJob_6",
                "isc-iscb-platform-core");
        current= String.format(s, mainObjects.size(), dataMap.size());

        int refIndex = 0;
        DynamicObjectCollection refEntries = exportObject.getDynamicObjectCollection("ref_resources");// 依赖资源分录
        // Both entry collections are cleared and rebuilt, with seq counting from 1.
        refEntries.clear();
        for(DynamicObject data : dataMap.values()) {
            DynamicObject item = refEntries.addNew();
            refIndex++;
            setRefEntryValue(item, data, refIndex);
        }
        int mainIndex = 0;
        DynamicObjectCollection mainEntries = exportObject.getDynamicObjectCollection("main_resources");// 主资源分录
        mainEntries.clear();
        for (DynamicObject data : mainObjects) {
            DynamicObject item = mainEntries.addNew();
            mainIndex++;
            setMainEntryValue(item, data, mainIndex);
        }
    }

    // 设置依赖资源分录值
    private void setRefEntryValue(DynamicObject item, DynamicObject data, int seq) {
        String type = data.getDynamicObjectType().getName();
        // The entry's type is resolved by looking up the object's entity name in bos_objecttype.
        item.set("ref_res_type", BusinessDataServiceHelper.loadSingleFromCache(type, "bos_objecttype"));
        item.set("ref_res_number", data.getString("number"));
        item.set("ref_res_name", data.getString("name"));
        item.set("ref_res_pk", data.getPkValue());
        item.set("ref_res_time", data.get(SolutionUtil.getTimeField(data.getDynamicObjectType().getName())));
        String content = objectToDtsContent(data);
        item.set("ref_res_content_tag", content);
        // The size is the character length of the JSON text, not a byte count.
        item.set("ref_res_size", content.length());
        item.set("seq", seq);
    }

    private void setMainEntryValue(DynamicObject item, DynamicObject data, int seq) {
        String type = data.getDynamicObjectType().getName();
        item.set("main_res_type", BusinessDataServiceHelper.loadSingleFromCache(type, "bos_objecttype"));
        item.set("main_res_number", data.getString("number"));
        item.set("main_res_name", data.getString("name"));
        item.set("main_res_pk", data.getPkValue());
        item.set("main_res_time", data.get(SolutionUtil.getTimeField(data.getDynamicObjectType().getName())));
        String content = objectToDtsContent(data);
        item.set("main_res_content_tag", content);
        // This is null for a main object whose full key was not stored during parseResource.
        item.set("main_export_content_tag", mainExportContent.get(SolutionUtil.getFullKey(data.getDataEntityType().getName(), data.getPkValue())));
        item.set("main_res_size", content.length());
        item.set("seq", seq);
    }

    // 获取资源内容表示
    private String objectToDtsContent(DynamicObject data) {
        Map<String, Object> map = DynamicObjectUtil.object2Map(data);
        // Adds the $id, $entityname and $isref keys that the import job reads, with $isref always
        // false.
        map.put("$id", data.getPkValue());
        map.put("$entityname", data.getDynamicObjectType().getName());
        map.put("$isref", false);
        return Json.toString(map);
    }

    // 资源解析统计信息
    private String classifyInfo(DynamicObjectCollection resources) {
        // Counts per entity display name. Entities that share a display name are merged into one
        // count.
        Map<String, Integer> info = new HashMap<>(16);
        for (DynamicObject res : resources) {
            String entity = res.getDynamicObject("res_type").getString("number");
            String entityName = EntityMetadataCache.getDataEntityType(entity).getDisplayName().toString();
            Integer i = info.get(entityName);
            i = (i == null) ? 1 : i + 1;
            info.put(entityName, i);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> entry : info.entrySet()) {
            // Each pair is followed by a space, so the result ends with a trailing space, and an
            // empty package yields "".
            sb.append(entry.getKey()).append(':').append(entry.getValue()).append(' ');
        }
        return sb.toString();
    }
}
