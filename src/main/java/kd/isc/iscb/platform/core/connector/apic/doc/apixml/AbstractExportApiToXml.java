/*
 * Exports an API description as a Word document by filling a shared info map with localized
 * labels, basic request data and flattened parameter tables. It then renders an XML template
 * resource with that map, writes the result to a temporary .xml file and sends it to the user as a
 * ".doc" download. Subclasses choose the template through getFileName, decide which parameters and
 * metadata feed setTable, build the per-field ApiToXmlPropStruct entries and add sample content.
 * Calls run export, then setInfo (setBasic, then the input and output tables), then exportApiWord,
 * so every entry has to be in info before the template is translated. APIs that ApiUtil reports as
 * version 2 are rejected in the constructor.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.api.ApiUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.FileUtil;
import kd.isc.iscb.util.script.core.Reference;

public abstract class AbstractExportApiToXml extends AbstractFormPlugin implements Const {

    /**
     * Not assigned in this class; setBasic reads the URL, method and content type from it, so a
     * subclass must set it before export runs.
     */
    protected ApiInfo apiInfo;
    protected DynamicObject api;
    /**
     * Template data holding label strings plus the "input_table" and "output_table" row lists;
     * nothing in this class clears it, so rows from an earlier export on the same instance remain.
     */
    protected Map<String, Object> info;

    public AbstractExportApiToXml(DynamicObject api) {
        this.info = new HashMap<String, Object>(32);

        // Checked before the api field is assigned, so a rejected API never yields a usable
        // exporter.
        if (ApiUtil.isVersion2Api(api)) {
            throw new IscBizException(
                ResManager.loadKDString("发布到开放平台2.0版本的API暂不支持导出WORD文档，如有需要可导出PDF文档。",
                    "AbstractExportApiToXml_0", "isc-iscb-platform-core", new Object[0]));
        }

        this.api = api;
    }

    /**
     * The file name is a classpath resource holding the XML template that readXml loads.
     */
    public void export(IFormView view) {
        String fileName = getFileName();
        export(view,fileName);
    }

    private void export(IFormView view, String filename) {
        // Data must be gathered first because getWordFile translates the template from the info
        // map.
        setInfo();
        exportApiWord(view,filename);
    }

    protected void setInfo() {
        setBasic();
        setInputAndOutput();
    }

    protected void setBasic() {
        // When auth_required is set, e.g. ".../api/x" becomes ".../api/x?caller={{caller}}"; the
        // braces are written literally for the document reader to replace.
        String url = apiInfo.getNewUrl(api);
        if (api.getBoolean("auth_required")) {
            url += "?caller={{caller}}";
        }

        // The remaining keys are labels the template refers to by name, so renaming a key here
        // needs the same change in every template.
        info.put("title", api.getString("name"));
        info.put("url", url);
        info.put("call_method", apiInfo.getMethod());
        info.put("content_format", apiInfo.getContentType());

        info.put("getToken", ResManager.loadKDString("获取token详见：", "AbstractExportApiToXml_4", "isc-iscb-platform-core", new Object[0]));
        info.put("params", ResManager.loadKDString("参数", "AbstractExportApiToXml_5", "isc-iscb-platform-core", new Object[0]));
        info.put("seq", ResManager.loadKDString("序号", "AbstractExportApiToXml_6", "isc-iscb-platform-core", new Object[0]));
        info.put("fieldName", ResManager.loadKDString("字段名", "AbstractExportApiToXml_7", "isc-iscb-platform-core", new Object[0]));
        info.put("fieldType", ResManager.loadKDString("数据类型", "AbstractExportApiToXml_8", "isc-iscb-platform-core", new Object[0]));
        info.put("fieldDesc", ResManager.loadKDString("字段描述", "AbstractExportApiToXml_9", "isc-iscb-platform-core", new Object[0]));
        info.put("fieldOutput", ResManager.loadKDString("输出：", "AbstractExportApiToXml_10", "isc-iscb-platform-core", new Object[0]));
        info.put("fieldPK", ResManager.loadKDString("主键", "AbstractExportApiToXml_11", "isc-iscb-platform-core", new Object[0]));
        info.put("fieldOpType", ResManager.loadKDString("操作类型", "AbstractExportApiToXml_12", "isc-iscb-platform-core", new Object[0]));
        info.put("fieldError", ResManager.loadKDString("错误信息", "AbstractExportApiToXml_13", "isc-iscb-platform-core", new Object[0]));

        info.put("inputExampleDesc", ResManager.loadKDString("输入样例：", "AbstractExportApiToXml_14", "isc-iscb-platform-core", new Object[0]));
        info.put("outputExampleDesc", ResManager.loadKDString("输出样例：", "AbstractExportApiToXml_15", "isc-iscb-platform-core", new Object[0]));
        info.put("errorExampleDesc", ResManager.loadKDString("失败样例：", "AbstractExportApiToXml_16", "isc-iscb-platform-core", new Object[0]));

        info.put("headDesc", ResManager.loadKDString("请求头", "AbstractExportApiToXml_17", "isc-iscb-platform-core", new Object[0]));
        info.put("inputTitle", ResManager.loadKDString("输入", "AbstractExportApiToXml_18", "isc-iscb-platform-core", new Object[0]));
        info.put("arrayTitle", ResManager.loadKDString("数组", "AbstractExportApiToXml_19", "isc-iscb-platform-core", new Object[0]));
        info.put("requiredTitle", ResManager.loadKDString("必填", "AbstractExportApiToXml_20", "isc-iscb-platform-core", new Object[0]));
        info.put("defaultDesc", ResManager.loadKDString("默认值", "AbstractExportApiToXml_21", "isc-iscb-platform-core", new Object[0]));
        info.put("resultUrl", ResManager.loadKDString("结果查询URL：", "AbstractExportApiToXml_22", "isc-iscb-platform-core", new Object[0]));
        info.put("inputDesc", ResManager.loadKDString("（备注：输入的集成对象是map结构，分录是list结构，集成对象内输入参数可按实际需求填写）", "AbstractExportApiToXml_23", "isc-iscb-platform-core", new Object[0]));
        info.put("normalDesc", ResManager.loadKDString("描述", "AbstractExportApiToXml_24", "isc-iscb-platform-core", new Object[0]));

        info.put("chaxunshurujieguo", ResManager.loadKDString("查询结果输入", "AbstractExportApiToXml_25", "isc-iscb-platform-core", new Object[0]));
        info.put("chaxunrizhihangshu", ResManager.loadKDString("查询日志行数", "AbstractExportApiToXml_26", "isc-iscb-platform-core", new Object[0]));
        info.put("chaxunjieguoshuchu", ResManager.loadKDString("查询结果输出", "AbstractExportApiToXml_27", "isc-iscb-platform-core", new Object[0]));
        info.put("jieguochaxun", ResManager.loadKDString("结果查询", "AbstractExportApiToXml_28", "isc-iscb-platform-core", new Object[0]));

        info.put("outputDesc", ResManager.loadKDString("（备注：若输出集成对象，部分属性列在服务流程中未赋值可能为空）", "AbstractExportApiToXml_29", "isc-iscb-platform-core", new Object[0]));
        info.put("paramsEntry", ResManager.loadKDString("参数分录", "AbstractExportApiToXml_30", "isc-iscb-platform-core", new Object[0]));
        info.put("fieldTitle", ResManager.loadKDString("标题", "AbstractExportApiToXml_31", "isc-iscb-platform-core", new Object[0]));
        info.put("houxuanjian", ResManager.loadKDString("候选键", "AbstractExportApiToXml_32", "isc-iscb-platform-core", new Object[0]));
        info.put("fanhuijieguoziduanshuoming", ResManager.loadKDString("返回结果字段说明：", "AbstractExportApiToXml_33", "isc-iscb-platform-core", new Object[0]));
        info.put("meijujiegou", ResManager.loadKDString("枚举类型数据结构：", "AbstractExportApiToXml_34", "isc-iscb-platform-core", new Object[0]));
        info.put("beizhu", ResManager.loadKDString("备注", "AbstractExportApiToXml_35", "isc-iscb-platform-core", new Object[0]));
    }

    private void setInputAndOutput() {
        setInputTable();
        setOutputTable();
    }

    /**
     * 输入字段
     *
     * @param parentName
     * @param requires
     * @param apiStruct
     * @param index
     * @param deep
     * @return
     */
    protected int setInputColum(String parentName, Map<String, Object> requires,
        Map<String, ApiToXmlPropStruct> apiStruct, int index, int deep) {

        // 表格格式化使用
        int line = 0;

        // 数据填写
        for (Map.Entry<String, Object> entry : requires.entrySet()) {

            // Keys are flattened to dotted paths, e.g. key "id" under parent "entry" becomes
            // "entry.id", and that path is the lookup key into apiStruct.
            String s = parentName == null ? entry.getKey() : parentName + '.' + entry.getKey();

            // A field with no struct entry still gets a row, built from its path alone.
            ApiToXmlPropStruct apiToXmlPropStruct =
                apiStruct.get(s) == null ? new ApiToXmlPropStruct(s, null, null) : apiStruct.get(s);

            if (entry.getValue() instanceof Integer && ApiToXmlUtil.isRef(apiToXmlPropStruct.getDataType())) {
                apiToXmlPropStruct.setRefDesc();
            }

            // index is a running row number over the whole tree: it is raised before each row and
            // the nested call returns the last number used, so {a, b:{c, d}, e} numbers a=1, b=2,
            // c=3, d=4, e=5 in depth-first order.
            index++;
            // line counts siblings from 0 within the current map and size is that map's entry
            // count; both start over at each nesting level.
            setInput(apiToXmlPropStruct, index, deep, line++, requires.size());

            if (entry.getValue() instanceof Map) {
                // deep is raised for the children and lowered afterwards; without the decrement,
                // later siblings would be laid out one level too deep.
                index = setInputColum(s, (Map<String, Object>)entry.getValue(), apiStruct, index, ++deep);
                deep--;
            }
        }

        // Returning the last index lets the caller continue numbering after the nested rows.
        return index;
    }

    /**
     * 输出字段
     *
     * @param parentName
     * @param requires
     * @param apiStruct
     * @param index
     * @param deep
     * @return
     */
    protected int setOutputColum(String parentName, Map<String, Object> requires,
        Map<String, ApiToXmlPropStruct> apiStruct, int index, int deep) {

        // 表格格式化使用
        int line = 0;

        // 数据填写
        for (Map.Entry<String, Object> entry : requires.entrySet()) {

            // Same traversal as setInputColum, numbering rows depth-first, but rows are written
            // through setOutput into "output_table".
            String s = parentName == null ? entry.getKey() : parentName + '.' + entry.getKey();

            ApiToXmlPropStruct apiToXmlPropStruct =
                apiStruct.get(s) == null ? new ApiToXmlPropStruct(s, null, null) : apiStruct.get(s);

            if (entry.getValue() instanceof Integer && ApiToXmlUtil.isRef(apiToXmlPropStruct.getDataType())) {
                apiToXmlPropStruct.setRefDesc();
            }

            index++;
            setOutput(apiToXmlPropStruct, index, deep, line++, requires.size());

            if (entry.getValue() instanceof Map) {
                // Child rows are numbered after their parent and deep is restored for later
                // siblings, as in the input traversal.
                index = setOutputColum(s, (Map<String, Object>)entry.getValue(), apiStruct, index, ++deep);
                deep--;
            }
        }

        return index;
    }

    protected void setInput(ApiToXmlPropStruct prop, int index, int deep, int line, int size) {

        // The list is created on the first row and stored back into info at the end; later calls
        // append to the same list.
        List<Object> input = (List)info.get("input_table");
        if (input == null) {
            input = new ArrayList<Object>(8);
        }

        Map<String, Object> item = new HashMap<String, Object>(7);

        item.put("index", index);
        // The displayed field combines a depth prefix and a tab marker from ApiToXmlUtil with the
        // formatted property name.
        item.put("field", ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size)
            + ApiToXmlUtil.formatName(null, prop.getName()));
        item.put("dataType", ApiToXmlUtil.translateType(prop.getDataType()));
        item.put("desc", ApiToXmlUtil.formatDesc(prop.getDesc()));
        // isArray and need are stored as localized yes or no strings, not booleans.
        item.put("isArray", prop.isArray() ? ResManager.loadKDString("是", "AbstractExportApiToXml_1", "isc-iscb-platform-core", new Object[0])
            : ResManager.loadKDString("否", "AbstractExportApiToXml_2", "isc-iscb-platform-core", new Object[0]));
        item.put("need", prop.isRequired() ? ResManager.loadKDString("是", "AbstractExportApiToXml_1", "isc-iscb-platform-core", new Object[0])
            : ResManager.loadKDString("否", "AbstractExportApiToXml_2", "isc-iscb-platform-core", new Object[0]));
        // The default value is stored as is, without formatting.
        item.put("defaultValue", prop.getDefaultValue());

        input.add(item);
        info.put("input_table", input);
    }

    protected void setOutput(ApiToXmlPropStruct prop, int index, int deep, int line, int size) {

        // Output rows carry the same keys as input rows except "need" and "defaultValue".
        List<Object> output = (List)info.get("output_table");
        if (output == null) {
            output = new ArrayList<Object>(8);
        }

        Map<String, Object> item = new HashMap<String, Object>(7);

        item.put("index", index);
        item.put("field", ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size)
            + ApiToXmlUtil.formatName(null, prop.getName()));
        item.put("dataType", ApiToXmlUtil.translateType(prop.getDataType()));
        item.put("desc", ApiToXmlUtil.formatDesc(prop.getDesc()));
        item.put("isArray", prop.isArray() ? ResManager.loadKDString("是", "AbstractExportApiToXml_1", "isc-iscb-platform-core", new Object[0])
            : ResManager.loadKDString("否", "AbstractExportApiToXml_2", "isc-iscb-platform-core", new Object[0]));
        output.add(item);

        info.put("output_table", output);
    }

    protected void setTable(DynamicObjectCollection params, String field, DynamicObject meta, boolean isInput) {

        // Order matters: setApiStruct fills supplier through the subclass hook, and existPuts then
        // reads that list when merging the fields of meta.
        List<DynamicObject> supplier = new ArrayList<DynamicObject>();
        // 1 API字段信息
        Map<String, ApiToXmlPropStruct> apiStruct = setApiStruct(params, isInput, supplier);
        // 2 子集合并
        Map<String, Object> requires = ApiToXmlUtil.existPuts(meta, field, supplier);
        // 3 赋值
        if (isInput) {
            // Starting from index 0 at depth 0 makes the first row number 1.
            setInputColum(null, requires, apiStruct, 0, 0);
            setSample(requires, "inputSample", meta, isInput);
        } else {
            setOutputColum(null, requires, apiStruct, 0, 0);
            setSample(requires, "outputSample", meta, isInput);
        }
    }

    private Map<String, ApiToXmlPropStruct> setApiStruct(DynamicObjectCollection puts, boolean isInput,
        List<DynamicObject> supplier) {
        Map<String, ApiToXmlPropStruct> apiStruct = new HashMap<String, ApiToXmlPropStruct>(puts.size());

        if (isInput) {
            setInputApiStruct(puts, apiStruct, supplier);
        } else {
            setOutputApiStruct(puts, apiStruct, supplier);
        }
        return apiStruct;
    }

    private void exportApiWord(IFormView view, String fileName) {
        File file = getWordFile(fileName);
        // The saved file holds rendered XML, but the download is named after the API with a ".doc"
        // extension.
        ExportAndImportFormUtil.download(view,file.getAbsolutePath(), ExportAndImportFormUtil.getDownloadFileName(api) + ".doc");
    }

    private File getWordFile(String fileName) {

        String xml = readXml(fileName);

        HashMap<String, Object> ctx = new HashMap<String, Object>(1);
        // The template context declares "info" as a reference, and the data map binds that name to
        // an escaped copy of the info map.
        ctx.put("info", Reference.create("info"));
        Format format = Format.parse(xml, ctx);

        Map<String, Object> data = new HashMap<String, Object>(1);
        data.put("info", ApiToXmlUtil.escape(info));

        xml = format.translate(data);

        return outputXml(xml);
    }

    private String readXml(String fileName) {
        // Resolved through the class loader, so the name is a path from the classpath root; a
        // missing resource raises a localized error.
        InputStream in = getClass().getClassLoader().getResourceAsStream(fileName);
        if (in == null) {
            throw new IscBizException(ResManager.loadKDString("未找到资源文件！", "AbstractExportApiToXml_3", "isc-iscb-platform-core", new Object[0]));
        }

        String xml;
        try {
            xml = FileUtil.read(in);
        } finally {
            // The stream is closed in finally, even when reading fails.
            DbUtil.close(in);
        }
        return xml;
    }

    private File outputXml(String content) {
        // Written to a new random file under the user's "api_doc" folder.
        File file = DocFileUtil.newTempXmlFile();
        OutputStream out = null;
        try {
            out = Files.newOutputStream(file.toPath());
            // Encoded as UTF-8; an IOException is wrapped as an output-writer error, and the
            // stream is closed in finally on both paths.
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            throw CommonError.OUTPUT_WRITER_FAILURE.wrap(e);
        } finally {
            DbUtil.close(out);
        }
    }

    /**
     * 获取 doc 文件名称
     *
     * @return
     */
    protected abstract String getFileName();

    /**
     * Called from setInfo right after setBasic; setTable with isInput true is the shown way to add
     * input rows.
     */
    protected abstract void setInputTable();

    /**
     * Called right after setInputTable; setTable with isInput false fills "output_table".
     */
    protected abstract void setOutputTable();

    /**
     * Called by setTable before existPuts; it fills apiStruct keyed by dotted field path, and the
     * supplier entries it adds are passed on to ApiToXmlUtil.existPuts.
     */
    protected abstract void setInputApiStruct(DynamicObjectCollection puts,
        Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier);

    protected abstract void setOutputApiStruct(DynamicObjectCollection puts,
        Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier);

    /**
     * Called by setTable after the rows are built, with sampleName "inputSample" or "outputSample"
     * and the merged field map.
     */
    protected abstract void setSample(Map<String, Object> requires, String sampleName, DynamicObject meta,
        boolean isInput);
}
