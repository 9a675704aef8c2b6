/*
 * Runs platform operations (delete, save or any named operation) on entity data, one object or a
 * batch at a time, and turns batch outcomes into per-row Response objects. The operation paths
 * build an OperateOption, either through initOperation or directly, carrying a connector flag plus
 * per-operation variables, then call OperationServiceHelper. Batch paths pass the OperationResult
 * to getResponses, which relies on organizeResult to index success flags and error text by primary
 * key and by bill number. The special operation name _ENTITY_SAVE skips this pipeline and saves
 * through SaveServiceHelper. All logging is switched by the entity_op_monitor_log app parameter,
 * which is read on each check.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

public class ExecutionData {
    /**
     * Option variable recording whether the call runs on a connector thread; initOperation sets it
     * before any caller-supplied variables.
     */
    private static final String PARAM_CONNECTOR = "connector";
    private final static Log LOGGER = LogFactory.getLog(ExecutionData.class);

    /**
     * 批量删除数据
     */
    public static List<Response> batchDelete(String entity, List<Object> ids) {
        return batchDelete(entity, ids, Collections.emptyMap());
    }

    /**
     * 批量删除数据
     */
    public static List<Response> batchDelete(String entity, List<Object> ids, Map<String, Object> targetActionParams) {
        // No ids means no service call and an empty response list.
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }
        try {
            long begin = System.currentTimeMillis();
            OperateOption option = initOperation(targetActionParams, "delete");
            OperationResult result = OperationServiceHelper.executeOperate("delete", entity, ids.toArray(), option);
            // Deletes have no objects to read a bill number from, so each pair keeps only the id
            // and getResponses matches outcomes by primary key.
            ArrayList<Pair<String, Object>> bills = new ArrayList<>(ids.size());

            for (Object id : ids) {
                bills.add(new Pair<String, Object>("", id));
            }
            if (recordLogs()) {
                LOGGER.info(String.format("实体%s执行批量删除操作成功，数据行数：%d，待删除的ID列表为%s", entity, ids.size(), Json.toString(ids)) + ".耗时："
                        + (System.currentTimeMillis() - begin) + "ms.");
            }
            return getResponses(bills, SaveDataType.DELETE, result);
        } catch (Exception e) {
            if (recordLogs()) {
                LOGGER.warn(String.format("实体%s执行批量删除操作失败，数据行数：%d，待删除的ID列表为%s", entity, ids.size(), Json.toString(ids)));
            }
            throw e;
        }

    }

    public static void delete(String entity, Object id) {
        delete(entity, id, Collections.emptyMap());
    }

    /**
     * 删除数据
     */
    public static void delete(String entity, Object id, Map<String, Object> targetActionParams) {
        long begin = System.currentTimeMillis();
        try {
            OperateOption option = initOperation(targetActionParams, "delete");
            OperationResult operateResult = OperationServiceHelper.executeOperate("delete", entity, new Object[]{id}, option);
            CommonUtil.check(operateResult);
            if (recordLogs()) {
                LOGGER.info("调用实体" + entity + "删除操作后，ID：" + id + "，success:" + operateResult.isSuccess() + ".耗时："
                        + (System.currentTimeMillis() - begin) + "ms.");
            }
        } catch (Exception e) {
            if (recordLogs()) {
                LOGGER.warn("调用实体" + entity + "删除操作失败，ID：" + id);
            }
            throw e;
        }
    }

    public static List<Response> batchExecute(String entity, List<DynamicObject> objects, SaveDataType type, String operation) {
        return batchExecute(entity, objects, type, operation, Collections.emptyMap());
    }

    /**
     * 批量执行数据操作
     */
    public static List<Response> batchExecute(String entity, List<DynamicObject> objects, SaveDataType type, String operation, Map<String, Object> targetActionParams) {
        if (CollectionUtils.isEmpty(objects)) {
            return new ArrayList<>();
        }
        try {
            long begin = System.currentTimeMillis();
            // _ENTITY_SAVE bypasses initOperation and OperationServiceHelper entirely;
            // targetActionParams and type are ignored, and every returned row is reported as a
            // SAVE success.
            if ("_ENTITY_SAVE".equals(operation)) {
                return batchSaveDynamicObjects(objects);
            }
            OperateOption option = initOperation(targetActionParams, operation);
            return doBatchOperations(entity, objects, type, operation, begin, option);
        } catch (Exception e) {
            if (recordLogs()) {
                LOGGER.warn("调用实体" + entity + "批量操作" + operation + "后出错");
            }
            throw e;
        }
    }

    /**
     * Saves directly and builds one success Response per object returned by SaveServiceHelper,
     * keyed by its primary key; this path produces no per-row error responses.
     */
    private static List<Response> batchSaveDynamicObjects(List<DynamicObject> objects) {
        Object[] result = SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        List<Response> responses = new ArrayList<Response>(result.length);
        for (Object o : result) {
            responses.add(new Response(D.s(((DynamicObject) o).getPkValue()), SaveDataType.SAVE, null));
        }
        return responses;
    }

    private static List<Response> doBatchOperations(String entity, List<DynamicObject> objects, SaveDataType type, String operation, long begin, OperateOption option) {
        // The presized array lets toArray fill it in place; parseOperation turns _INSERT and
        // _UPDATE into save before the call.
        DynamicObject[] dynamicObjects = new DynamicObject[objects.size()];
        OperationResult result = OperationServiceHelper.executeOperate(parseOperation(operation), entity, objects.toArray(dynamicObjects), option);
        if (recordLogs()) {
            LOGGER.info("调用实体" + entity + "批量操作" + operation + "后，success：" + result.isSuccess() + ".耗时："
                    + (System.currentTimeMillis() - begin) + "ms.");
        }
        return getResponseByObjects(objects, type, result);
    }

    private static List<Response> getResponseByObjects(List<DynamicObject> objects, SaveDataType type, OperationResult result) {
        List<Pair<String, Object>> bills = new ArrayList<Pair<String, Object>>(objects.size());
        // The field is resolved once from the first object's type, so all objects are treated as
        // one entity type; the empty check in batchExecute keeps get(0) valid.
        String numberProperty = getNumberPropertyName(objects);
        for (DynamicObject o : objects) {
            String number = o.getString(numberProperty);
            Object id = o.getPkValue();
            bills.add(new Pair<String, Object>(number, id));
        }
        return getResponses(bills, type, result);
    }

    /**
     * Picks the field whose value serves as the bill number when matching error messages: number
     * first, then billno, otherwise the primary key name. An entity with both number and billno
     * therefore uses number.
     */
    private static String getNumberPropertyName(List<DynamicObject> objects) {
        DataEntityPropertyCollection properties = objects.get(0).getDataEntityType().getProperties();
        String numberProperty;
        if (properties.containsKey("number")) {
            numberProperty = "number";
        } else if (properties.containsKey("billno")) {
            numberProperty = "billno";
        } else {
            // 没有编码字段时使用主键
            numberProperty = objects.get(0).getDataEntityType().getPrimaryKey().getName();
        }
        return numberProperty;
    }

    /**
     * Produces one Response per bill, in input order. A row counts as successful only when
     * organizeResult mapped its id to Boolean.TRUE; any other value, whether collected error text
     * or nothing, goes to handleError.
     */
    private static List<Response> getResponses(List<Pair<String, Object>> bills, SaveDataType type, OperationResult result) {
        Map<String, Object> resultMap = organizeResult(result);
        List<Response> responses = new ArrayList<Response>(bills.size());
        for (Pair<String, Object> item : bills) {
            String id = D.s(item.getValue());
            Object state = resultMap.get(id);
            if (Boolean.TRUE.equals(state)) {
                responses.add(new Response(id, type, null));
                continue;
            }
            handleError(resultMap, responses, item, id, state);
        }
        return responses;
    }

    /**
     * Falls back to a generic localized message when neither the id nor the bill number matched an
     * error, so every failed row still gets a reason.
     */
    private static void handleError(Map<String, Object> resultMap, List<Response> responses, Pair<String, Object> item, String id, Object state) {
        String error = compositeErrorMessage(resultMap, item, state);
        if (error != null) {
            responses.add(new Response(id, error));
        } else {
            String unknownError = ResManager.loadKDString("错误原因未知，批量接口返回的错误信息无法与单据建立关联，请单独执行本行数据获取详细错误信息。", "ExecutionData_9", "isc-iscb-platform-core");
            responses.add(new Response(id, unknownError));
        }
    }

    /**
     * Merges the error indexed by primary key (state) with the one indexed by bill number. If
     * there is only a bill error, it is used as is. If both exist and the id text does not contain
     * the bill text, they are joined under the id and number. If the bill text is already inside
     * the id text, because one message was indexed under both keys, only the id text is wrapped.
     * If there is only an id error, it is returned unwrapped.
     */
    private static String compositeErrorMessage(Map<String, Object> resultMap, Pair<String, Object> item, Object state) {
        String id = D.s(item.getValue());
        String billno = (String) item.getKey();

        String error = toString(state);
        String billno_error = toString(resultMap.get(billno));

        if (billno_error != null) {
            if (error == null) {
                error = billno_error;
            } else if (!error.contains(billno_error)){
                error = String.format(ResManager.loadKDString("单据ID[%1$s]，编码[%2$s]执行业务出错，原因如下：%3$s；%4$s", "ExecutionData_24", "isc-iscb-platform-core"), id, billno, error, billno_error);
            } else {
                error = String.format(ResManager.loadKDString("单据ID[%1$s]执行业务出错，原因如下：%2$s", "ExecutionData_25", "isc-iscb-platform-core"), id, error);
            }
        }
        return error;
    }

    /**
     * Preserves null, so a missing map entry stays null instead of becoming "null".
     */
    private static String toString(Object s){
        if(s == null){
            return null;
        }
        return s.toString();
    }

    /**
     * Builds a map from each key to either a StringBuilder of accumulated messages or
     * Boolean.TRUE. Each error is filed under its primary key unless that key is null or "0". When
     * the message has text before its first colon, it is also filed under that prefix as a bill
     * number: "BILL-001: amount required" goes under "BILL-001".
     */
    private static Map<String, Object> organizeResult(OperationResult result) {
        Map<String, Object> errorMap = new HashMap<>(16);

        List<IOperateInfo> errorOrValidateInfo = result.getAllErrorOrValidateInfo();
        for (IOperateInfo info : errorOrValidateInfo) {
            String message = info.getMessage();
            String pk = D.s(info.getPkValue());
            if (pk != null && !"0".equals(pk)) {
                addErrorMessage(errorMap, pk, message);
            }
            int i = message.indexOf(':');
            if (i > 0) {
                String number = message.substring(0, i);
                addErrorMessage(errorMap, number, message);
            }
        }
        // Success ids are written last, so an id reported as both failed and successful ends up as
        // TRUE and is treated as a success.
        for (Object id : result.getSuccessPkIds()) {
            String s = D.s(id);
            errorMap.put(s, Boolean.TRUE);
        }

        return errorMap;
    }

    /**
     * Returns true when the trimmed text ends in . ! ; or their full-width forms; blank text
     * returns false.
     */
    private static boolean isEndExpr(String str) {
        String s = str.trim();
        if (s.length() == 0) {
            return false;
        }
        char c = s.charAt(s.length() - 1);
        switch (c) {
            case '.': // .
            case '!': // !
            case ';': // ;
            case '。': // 。
            case '！': // ！
            case '；': // ；
                return true;
        }
        return false;
    }

    /**
     * Every message is stored with a leading CRLF. When appending to an existing entry, a ';' is
     * added first unless the text already ends in terminal punctuation: "\r\nQty missing" plus
     * "Price missing" becomes "\r\nQty missing;\r\nPrice missing".
     */
    private static void addErrorMessage(Map<String, Object> errorMap, String key, String message) {

        StringBuilder description = (StringBuilder) errorMap.get(key);
        if (description != null) {
            if (!isEndExpr(description.toString())) {
                description.append(';');
            }
            description.append("\r\n").append(message);
        } else {
            description = new StringBuilder();
            description.append("\r\n").append(message);
            errorMap.put(key, description);
        }
    }

    /**
     * Single-object counterpart of batchExecute: _ENTITY_SAVE saves directly and returns the saved
     * object's primary key, while other operations run through doOperations with the caller's
     * variables.
     */
    public static Object execute(String entity, DynamicObject object, String operation, Map<String, Object> targetActionParams) {
        if ("_ENTITY_SAVE".equals(operation)) {
            Object[] result = SaveServiceHelper.save(new DynamicObject[]{object});
            Object id = ((DynamicObject) result[0]).getPkValue();
            if (recordLogs()) {
                LOGGER.info("调用实体的数据库保存操作后，ID是：" + id);
            }
            return id;
        }
        OperateOption option = initOperation(targetActionParams, operation);
        return doOperations(entity, object, operation, option);
    }

    /**
     * Expects targetActionParams to map an operation name to a map of variable names and string
     * values; entries for other operations are ignored. A value of the wrong shape raises a
     * ClassCastException, which is rewrapped as an IscBizException with a format hint.
     */
    private static OperateOption initOperation(Map<String, Object> targetActionParams, String operation) {
        try {
            Map<String, String> map;
            if (targetActionParams != null && targetActionParams.get(operation) != null) {
                map = (Map<String, String>) targetActionParams.get(operation);
            } else {
                map = Collections.emptyMap();
            }
            OperateOption option = OperateOption.create();
            // The caller's entries are applied after this flag.
            option.setVariableValue(PARAM_CONNECTOR, String.valueOf(Util.isConnectorThread()));
            for (Map.Entry<String, String> entry : map.entrySet()) {
                option.setVariableValue(entry.getKey(), entry.getValue());
            }
            return option;
        } catch (Exception e) {
            throw new IscBizException(ResManager.loadKDString("操作传送的值格式不正确，应为{\"操作\"：[\"key\":\"value\"]}形式", "ExecutionData_14", "isc-iscb-platform-core"), e);
        }

    }

    /**
     * 根据操作对数据库进行更新操作
     */
    public static Object execute(String entity, DynamicObject object, String operation) {
        // This overload takes no variables and does not intercept _ENTITY_SAVE; it sets only the
        // connector flag.
        OperateOption option = OperateOption.create();
        option.setVariableValue(PARAM_CONNECTOR, String.valueOf(Util.isConnectorThread()));
        return doOperations(entity, object, operation, option);
    }

    /**
     * Runs one operation and returns the first success primary key, or null when the result is
     * unsuccessful or lists no success ids. Exceptions are logged with their stack trace and
     * rethrown.
     */
    private static Object doOperations(String entity, DynamicObject object, String operation, OperateOption option) {
        try {
            long begin = System.currentTimeMillis();
            OperationResult operateResult = OperationServiceHelper.executeOperate(parseOperation(operation), entity, new DynamicObject[]{object}, option);
            CommonUtil.check(operateResult);
            Object id = null;
            List<Object> successPkIds = operateResult.getSuccessPkIds();
            if (operateResult.isSuccess() && !CollectionUtils.isEmpty(successPkIds)) {
                id = successPkIds.get(0);
            }
            if (recordLogs()) {
                LOGGER.info("调用实体" + entity + "操作" + operation + "后，ID：" + object.get("id") + "，success:" + operateResult.isSuccess() + "，result_succ_pk：" + id + ".耗时："
                        + (System.currentTimeMillis() - begin) + "ms.");
            }
            return id;
        } catch (Exception e) {
            if (recordLogs()) {
                LOGGER.warn("调用实体" + entity + "操作" + operation + "出错", e);
            }
            throw e;
        }
    }

    /**
     * 以数据对象自身的实体名执行操作
     */
    public static Object execute(DynamicObject object, String operation) {
        // Uses the object's own entity name and routes through the overload without variables.
        return execute(object.getDataEntityType().getName(), object, operation);
    }

    /**
     * The caller supplies the complete option, so no connector flag is added here.
     */
    public static Object execute(DynamicObject object, String operation, OperateOption option) {
        return doOperations(object.getDataEntityType().getName(), object, operation, option);
    }

    /**
     * Maps the table actions _INSERT and _UPDATE to the platform save operation; any other name,
     * including custom operations, passes through unchanged.
     */
    private static String parseOperation(String operation) {
        if (operation.equals(TableAction._INSERT.name())) {
            return "save";
        } else if (operation.equals(TableAction._UPDATE.name())) {
            return "save";
        }
        return operation;
    }

    /**
     * Reads the parameter on every call. Any Throwable is logged and treated as logging disabled,
     * so a parameter problem does not fail the operation itself.
     */
    private static boolean recordLogs() {
        try {
            return D.x(SystemParamServiceHelper.loadAppParameterFromCache(AppParameterServiceHelper.getAppParam(), "entity_op_monitor_log"));
        } catch (Throwable t) {
            LOGGER.error("获取集成云参数entity_op_monitor_log失败", t);
            return false;
        }
    }
}
