/*
 * Defines one web API parameter as a recursive node that is also a DataType. A struct parameter
 * acts as its own data type and keeps its children in insertion order, so nested values recurse
 * through narrow into Util.evalParam over the children. eval first takes the value named by the
 * parameter from a context map. It then applies any fixed value or script, checks the required
 * flag and narrows the result through the data type, merging the parent context into nested maps.
 * Finally, when a privacy query is set, it converts the value. getTestValue builds mock data from
 * example values or type defaults.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.webapi.multipart.IerpFileType;
import kd.isc.iscb.platform.core.api.webapi.privacy.PrivacyQueryDto;
import kd.isc.iscb.platform.core.api.webapi.privacy.PrivacyService;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/**
 * 参数实体类
 *
 * provider参数方案有嵌套类型，嵌套层数不定，需要一个递归的数据结构，
 * 采用数据类型组合模式，数据格式+类型，描述复杂类型
 */
public class Param implements DataType, Const {
    private long id;
    private String name;
    private String desc;
    private String paramValue;
    private String type;
    private IscFieldType iscFieldType;
    private DataType dataType;
    private boolean isArray;
    private boolean isRequired;
    private boolean isComplex;
    /**
     * Compiled from paramValue when that value is a "$" variable or a "<% %>" script; otherwise it
     * stays null and paramValue is used as a constant.
     */
    private Script script;
    private String exampleValue;
    private PrivacyQueryDto privacyQueryDto;
    // 子参数，按放入的顺序存储
    private Map<String, Param> nameToChildParam;

    public Param(long id, String name, String desc, String type, boolean isArray, boolean isRequired, String exampleValue, String paramValue) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        initType(type, isArray);
        initValue(paramValue);
        this.isRequired = isRequired;
        this.exampleValue = exampleValue;
    }

    /**
     * 根据上下文计算参数值并按参数类型转换，必要时进行隐私数据转换
     *
     * @return Object 转换后的参数值
     */
	public Object eval(Map<String, Object> orignalCtx) {
        // check runs outside the try, so fixed-value and required-field errors propagate as
        // thrown; only narrowing and privacy failures are wrapped below.
        final Object value = check(orignalCtx);
        try {
            Object returnValue = narrowValueWithCtx(orignalCtx, value);
            if (privacyQueryDto == null) {
                return returnValue;
            }
            // No conversion happens unless the context holds a non-null value under
            // "$privacyDomainsNum".
            Object tarCtx = orignalCtx.get(PRIVACY_DOMAINS_NUM);
            String tarCountry = D.s(tarCtx);
            if (tarCountry == null) {
                return returnValue;
            }
            return PrivacyService.INSTANCE.get().convertValue(privacyQueryDto, returnValue, tarCountry);
        } catch (Exception e) {
            throw new IscBizException(String.format(ResManager.loadKDString("参数 %1$s(%2$s) 类型转换失败，请检查参数类型定义或传入参数是否有误。", "Util_37", "isc-iscb-platform-core"), getDesc(), getName()), e);
        }
    }

    private Object check(Map<String, Object> orignalCtx) {
        // The fixed value or script is applied before the null check, so a fixed value also
        // satisfies the required flag.
        Object value = orignalCtx.get(name);
        value = checkFixValue(value, orignalCtx);
        checkNotNull(value);
        return value;
    }

    private Object narrowValueWithCtx(Map<String, Object> orignalCtx, Object value) {
        if (isComplex() && isArray()) {
            return handleEntryType(orignalCtx, value);
        }
        // A complex value that is not a map, such as null, falls through to narrow, which rejects
        // non-maps and checks the required flag for null.
        if (isComplex() && value instanceof  Map) {
            Map<String, Object> mergeCtx = mergeContext((Map<String, Object>) value, orignalCtx);
            return getDataType().narrow(mergeCtx);
        }
        return getDataType().narrow(value);
    }

    /**
     * 处理复杂类型的入参
     */
    private Object handleEntryType(Map<String, Object> orignalCtx, Object value) {
        if (value instanceof List) {
            List<Map<String, Object>> listVal = (List<Map<String, Object>>) value;
            List<Map<String, Object>> newListCtx = new ArrayList<>(listVal.size());
            for (Map<String, Object> o : listVal) {
                Map<String, Object> mergeCtx = mergeContext(o, orignalCtx);
                newListCtx.add(mergeCtx);
            }
            return getDataType().narrow(newListCtx);
        }
        if (value instanceof Map) {
            // A single map is wrapped as a one-element list, so {a:1} becomes [{a:1, plus the
            // parent context keys}] before the list type narrows it.
            List<Map<String, Object>> list = new ArrayList<>(1);
            Map<String, Object> mergeCtx = mergeContext((Map<String, Object>) value, orignalCtx);
            list.add(mergeCtx);
            return getDataType().narrow(list);
        }
        // 其它类型按照基础类型处理
        return getDataType().narrow(value);
    }

    /**
     * 合并上下文数据，orignalCtx的兜底参数同样需要放入
     */
    private Map<String, Object> mergeContext(Map<String, Object> value, Map<String, Object> orignalCtx) {
        // Keys in the nested value win, and parent keys only fill gaps: value {x:1} with context
        // {x:2, y:3} gives {x:1, y:3}. Copying leaves both input maps unchanged.
        Map<String, Object> mergeCtx = new HashMap<>(value);
        if (orignalCtx != null) {
            for (Map.Entry<String, Object> entry : orignalCtx.entrySet()) {
                if (!mergeCtx.containsKey(entry.getKey())) {
                    mergeCtx.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return mergeCtx;
    }

    /**
     * 判断参数是否符合必填定义
     *
     * @param value 参数值
     */
    private void checkNotNull(Object value) {
        if (isRequired() && value == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("字段（%s）设置了必填，不允许为null", "Util_27", "isc-iscb-platform-core"), name));
        }
    }

    /**
     * 判断是否传入不需要再传的参数
     *
     * @param value 参数值
     * @return 校验后的值
     */
    private Object checkFixValue(Object value, Map<String, Object> ctx) {
        Object eval = innerEval(ctx);
        // A fixed value whose result is empty according to Util.isEmpty is ignored, and the
        // caller's value is used instead.
        if (!Util.isEmpty(eval)) {
            if (value != null) {
                throw new IscBizException(String.format(ResManager.loadKDString("WebAPI的参数%s已经设置了固定赋值，不允许再传入动态参数", "Util_29", "isc-iscb-platform-core"), name));
            }
            value = eval;
        }
        return value;
    }

    /**
     * 执行参数的固定表达式获取值
     *
     * @return 参数表达式计算的结果
     */
    public Object innerEval(Map<String, Object> ctx) {
        // 存在固定赋值的脚本
        if (script != null) {
            // The script sees the whole context map, so "$name" style values resolve against the
            // caller's data.
            return script.eval(ctx);
        }
        // 普通赋值
        return paramValue;
    }

    /**
     * 生成参数的模拟数据
     */
    public Object getTestValue() {
        // Array parameters mock as a one-element list holding a single sample.
        if (isArray) {
            List<Object> ret = new ArrayList<>();
            ret.add(innerGetTestValue());
            return ret;
        }
        return innerGetTestValue();
    }

    private Object innerGetTestValue() {
        if (isComplex) {
            return handleStruct();
        }
        return handleBaseType();
    }

    /**
     * 基础类型数据Mock
     */
    private Object handleBaseType() {
        // todo mock值是否需要考虑参数类型进行转换? 此处未转换
        if (Util.isEmpty(exampleValue)) {
            return getDefaultValue(type);
        }
        return exampleValue;
    }

    /**
     * 复杂参数类型Mock
     */
    private Object handleStruct() {
        Set<Map.Entry<String, Param>> entries = nameToChildParam.entrySet();
        LinkedHashMap<String, Object> example = new LinkedHashMap<>(entries.size());
        for (Map.Entry<String, Param> entry : entries) {
            Param param = entry.getValue();
            // Children with a fixed value are left out of the mock, because eval rejects caller
            // input for them.
            if (param.getParamValue() == null) {
                example.put(entry.getKey(), param.getTestValue());
            }
        }
        return example;
    }

    /**
     * 获取类型的模拟值
     * 如果不是基础类型，返回null
     */
    private Object getDefaultValue(String type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case "string": return "";
            case "int":
            // Both "int" and "long" mock as an Integer zero.
            case "long": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "datetime": return "1970-01-01 00:00:00";
            case "boolean": return Boolean.FALSE;
            case "double": return 0.0;
            default: return null;
        }
    }

    /**
     * 初始化type、iscFieldType、isComplex、dataType
     */
    private void initType(String type, boolean isArray) {
        this.type = type;
        this.iscFieldType = IscFieldType.getIscTypeByTypeName(type);
        // Struct parameters use this object as their data type and get the ordered child map here,
        // so handleStruct and narrow can rely on it being non-null.
        this.isComplex = IscFieldType.STRUCT == iscFieldType;
        if (isComplex) {
            this.dataType = this;
            this.nameToChildParam = new LinkedHashMap<>();
        } else if (iscFieldType == IscFieldType.IERP_FILE) {
            this.dataType = IerpFileType.INSTANCE;
        } else {
            this.dataType = DataTypes.get(type);
        }
        this.isArray = isArray;
        if (isArray) {
            // The array wrap comes last, so it applies to struct, file and basic types alike.
            this.dataType = DataTypes.listType(dataType);
        }
    }

    /**
     * 初始化需要进行脚本解析的变量
     */
    private void initValue(String paramValue) {
        this.paramValue = paramValue;
        if (paramValue != null) {
            // The "$" test runs first and compiles the whole value. A "<% %>" value is compiled
            // without its delimiters, and any other text stays a plain constant.
            if (isVariable(paramValue)) {
                this.script = Script.compileSimpleScript(paramValue);
            } else if(isSimpleScript(paramValue)) {
                String scriptStr = getSimpleScriptStr(paramValue);
                this.script = Script.compileSimpleScript(scriptStr);
            }
        }
    }


    /**
     * 获取简单脚本的内容
     */
    private String getSimpleScriptStr(String paramValue){
        // 去掉首尾<% %>，得到脚本内容
        int start = paramValue.indexOf("<%");
        int end = paramValue.lastIndexOf("%>");
        // For "<%a+1%>", start is 0 and end is 5, giving the script "a+1".
        return paramValue.substring(start + 2, end);
    }

    /**
     * 判断是否为简单脚本
     */
    private boolean isSimpleScript(String paramValue) {
        return paramValue.startsWith("<%") && paramValue.endsWith("%>");
    }

    /**
     * 判断参数是否是变量
     */
    private boolean isVariable(String paramValue) {
        return paramValue.startsWith("$");
    }

    public void addChildParam(Param param) {
        if (nameToChildParam == null) {
            nameToChildParam = new LinkedHashMap<>();
        }
        // A duplicate name replaces the earlier child but keeps its original position in the map.
        this.nameToChildParam.put(param.getName(), param);
    }

    public String getParamValue() {
        return paramValue;
    }

    public String getType() {
        return type;
    }

    public Script getScript() {
        return script;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public IscFieldType getIscFieldType() {
        return iscFieldType;
    }

    public boolean isArray() {
        return isArray;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public boolean isComplex() {
        return isComplex;
    }

    public Map<String, Param> getNameToChildParam() {
        return nameToChildParam;
    }

    public String getExampleValue() {
        return exampleValue;
    }

    @Override
    public Object narrow(Object outerValue) {
        if (outerValue == null) {
            if (isRequired) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("字段（%s）设置了必填，不允许为null", "Param_3", "isc-iscb-platform-core"), name));
            }
            return null;
        }
        if (!(outerValue instanceof Map)) {
            throw new IscBizException(String.format(ResManager.loadKDString("字段（%1$s）传入的参数类型应该为map，但当前传入的字段类型为：%2$s", "Param_4", "isc-iscb-platform-core"), name, outerValue.getClass()));
        }
        final Map<String, Object> map = (Map<String, Object>) outerValue;
        return Util.evalParam(nameToChildParam, map, false);
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public Object forSave(Object innerValue) {
        throw new UnsupportedOperationException();
    }

    public Object forJson(Object object){
        return object;
    }

    /**
     * Once set, eval converts the narrowed value for the target taken from the context.
     */
    public void setPrivacyQueryDto(PrivacyQueryDto privacyQueryDto) {
        this.privacyQueryDto = privacyQueryDto;
    }
}
