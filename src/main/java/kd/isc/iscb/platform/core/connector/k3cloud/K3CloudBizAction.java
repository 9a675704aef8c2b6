/*
 * Pushes one source record into a remote form service over HTTP. It first resolves the target's
 * primary key with the bill-query endpoint, then deletes, inserts or updates the record and runs
 * follow-up operations such as submit, audit or unaudit. doBizAction normalizes the action list,
 * and the first action chooses the delete path or the save path. The save path picks insert or
 * update depending on whether queryPrimaryKey finds an existing id. Save payloads come from entity
 * field metadata, with per-field setters filling a "Model" map that is then wrapped with the
 * creator and any extra save parameters. Primary-key names and types are cached per entity in two
 * static concurrent maps, and the creator id is cached in the connection config, so repeated calls
 * skip those lookups.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.k3cloud.attachment.K3CloudAttachmentUtil;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudDataTypeParser;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudSetter;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class K3CloudBizAction {
	/**
	 * Parameter names of the bill-query request body; each query here sends exactly these three
	 * keys in a single-element list.
	 */
	private static final String PARAM_FILTER_STRING = "FilterString";
	private static final String PARAM_FIELD_KEYS = "FieldKeys";
	private static final String PARAM_FORM_ID = "FormId";
	private static final Log log = LogFactory.getLog(K3CloudBizAction.class);

	/**
	 * Only the first action chooses the path. A first action equal to the _DELETE enum name, or
	 * "Delete" in any case, goes to deleteCloudAction, and the remaining actions are not run.
	 * Anything else goes to bizCloudAction, which runs the whole list in order.
	 */
	public static Response doBizAction(K3CloudProxyContext ctx, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams, String proxy_user) {

		// adjustActions throws on a null or empty list, so get(0) below always has an element to
		// read.
		List<String> actionList = adjustActions(entity, actions);
		String firstAction = actionList.get(0);
		if (firstAction.equals(TableAction._DELETE.name()) || firstAction.equalsIgnoreCase("Delete")) {
			return deleteCloudAction(ctx, entity, data, judgeFields);
		} else {
			// 必须是先【保存】后续的【提交】、【审核】等才有可调用的意义
			return bizCloudAction(ctx, entity, data, judgeFields, actionList, targetActionParams);
		}

	}

	/**
	 * Returns a copy of the list, so the caller's list is never changed. Only the first element is
	 * rewritten: [_SAVE, Submit] becomes [save, Submit], because doActions matches save by the
	 * text "save" rather than by the enum name.
	 */
	private static List<String> adjustActions(String entity, List<String> actions) {
		if (CollectionUtils.isEmpty(actions)) {
			throw new IscBizException(String.format(ResManager.loadKDString("实体%s未指定操作!", "K3CloudBizAction_27", "isc-iscb-platform-core", new Object[0]), entity));
		}
		List<String> actionList = new ArrayList<>(actions);
		String firstAction = actionList.get(0);
		if (firstAction.equals(TableAction._SAVE.name())) {
			actionList.set(0, "save");// save 大小写要敏感
		}
		return actionList;
	}

	/**
	 * The looked-up id decides the case. With no id, a list containing _UPDATE gives NOP and
	 * writes a reason into data under $reason; otherwise the record is inserted. With an id, a
	 * list containing _INSERT gives NOP; otherwise the record is updated under that id. A list
	 * holding only "save" therefore acts as an upsert.
	 */
	private static Response bizCloudAction(K3CloudProxyContext ctx, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
		String id = queryPrimaryKey(ctx, entity, judgeFields, data);

		if (null == id) {// 如果目标系统中数据没有则直接插入
			if (actions.contains(TableAction._UPDATE.name())) { // 如果是更新
				data.put("$reason", ResManager.loadKDString("待修改的数据在目标中不存在，故忽略。", "K3CloudBizAction_50",  "isc-iscb-platform-core", new Object[0]));
				return new Response(null, SaveDataType.NOP, null);
			}
			return insertCloudData(ctx, entity, data, judgeFields, actions, targetActionParams);
		}

		if (actions.contains(TableAction._INSERT.name())) {// 如果是插入
			data.put("$reason", ResManager.loadKDString("待插入的数据在目标中已存在，故忽略。", "K3CloudBizAction_51",  "isc-iscb-platform-core", new Object[0]));
			return new Response(null, SaveDataType.NOP, null);
		}

		return updateCloudData(ctx, entity, data, id, judgeFields, actions, targetActionParams);
	}

	/**
	 * Runs the actions in list order and threads the id through them. A save-like action posts the
	 * payload, takes the id from the save response and binds attachments using paras.get(1), the
	 * wrapper map. Submit, Audit and UnAudit then use that id and replace it with the one their
	 * response returns. paras must be [entity, wrapper map]. Example: [save, Submit, Audit] on
	 * insert starts with a null id, save yields an id, and each later step checks the status
	 * before acting.
	 */
	public static Object doActions(K3CloudProxyContext ctx, List<String> actions, String entity, List<Object> paras, Object id) {
		for (String action : actions) {
			if (action.equalsIgnoreCase("save") || action.equals(TableAction._INSERT.name()) || action.equals(TableAction._UPDATE.name())) { // 保存处理
				id = doSaveData(ctx, paras);
				K3CloudAttachmentUtil.bindAttachment(ctx, entity, id, (Map<String, Object>) paras.get(1));
			} else if (action.equalsIgnoreCase("Submit")) { // 提交处理
				id = doSubmit(ctx, entity, id);
			} else if (action.equalsIgnoreCase("Audit")) {// 审核处理
				id = doAudit(ctx, entity, id);
			} else if (action.equalsIgnoreCase("UnAudit")) {// 反审核处理
				id = doUnaudit(ctx, entity, id);
			} else {
				// Unknown operations fail, and the message carries a script example showing how to
				// call the operation through a service flow instead.
				String mes = getPushScriptExample();
				throw new UnsupportedOperationException(String.format(ResManager.loadKDString("暂不支持调用星空单据的操作：【%s】,可通过服务流程使用脚本的方式调用该操作。\n", "K3CloudBizAction_28", "isc-iscb-platform-core", new Object[0]), action) + mes);
			}
		}
		return id;
	}

	/**
	 * Builds the help text from three localized lines plus a fixed script snippet. The snippet
	 * shows a Push call with an empty JSON body template and the $service function, with the
	 * localized lines added as inline remarks.
	 */
	public static String getPushScriptExample() {
		String mes1 = ResManager.loadKDString("如调用费用申请单ER_ExpenseRequest下推操作的示例\n", "K3CloudBizAction_43", "isc-iscb-platform-core", new Object[0]);
		String mes2 = ResManager.loadKDString("#data标识是固定的,列表中的可变参数需要参考星空WebApi的代码调用示例", "K3CloudBizAction_44", "isc-iscb-platform-core", new Object[0]);
		String mes3 = ResManager.loadKDString("cn是服务流程的流程属性引入的星空企业版数据源别名", "K3CloudBizAction_45", "isc-iscb-platform-core", new Object[0]);
		return mes1 + "var action=\"Push\";\n" + "var data={\n" + "		\"Ids\":\"\",\n" + "		\"Numbers\":[\n" + "\n" + "		],\n" + "		\"EntryIds\":\"\",\n" + "		\"RuleId\":\"\",\n"
				+ "		\"TargetBillTypeId\":\"\",\n" + "		\"TargetOrgId\":0 ,\n" + "		\"TargetFormId\":\"\",\n" + "		\"IsEnableDefaultRule\":\"false\",\n"
				+ "		\"IsDraftWhenSaveFail\":\"false\",\n" + "		\"CustomParams\":\n" + "			{\n" + "\n" + "			}\n" + "	};\n" + "var params={\"#data\"://" + mes2 + "\n" + "[\n"
				+ "  \"ER_ExpenseRequest\",\n" + "   String.FormatJson(data)\n" + "]};\n" + "var res= $service(cn,action, params).result;//" + mes3;
	}

	/**
	 * Reads the current document status first and calls UnAudit only when the status is null or
	 * not "D", compared case-insensitively. Otherwise the id is returned unchanged.
	 * checkRepeatOperation throws on a null id, so UnAudit needs an id from an earlier save or
	 * lookup.
	 */
	private static Object doUnaudit(K3CloudProxyContext ctx, String entity, Object id) {
		String state = checkRepeatOperation(ctx, entity, id);

		// 重复反审核的话不作任何操作
		if (null == state || !state.equalsIgnoreCase("D")) {
			id = doAction(ctx, entity, id, "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.UnAudit.common.kdsvc");
		}
		return id;
	}

	/**
	 * Same pattern as doUnaudit, but the Audit call is skipped when the status is "C".
	 */
	private static Object doAudit(K3CloudProxyContext ctx, String entity, Object id) {
		String state = checkRepeatOperation(ctx, entity, id);

		// 重复审核的话不作任何操作
		if (null == state || !state.equalsIgnoreCase("C")) {
			id = doAction(ctx, entity, id, "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Audit.common.kdsvc");
		}
		return id;
	}

	/**
	 * && binds tighter than ||, so the condition reads: null, or neither B nor C. Example: status
	 * "A" submits, while "b" or "C" skips the call.
	 */
	private static Object doSubmit(K3CloudProxyContext ctx, String entity, Object id) {
		String state = checkRepeatOperation(ctx, entity, id);

		// 已提交或者已审核的重复提交的话不作任何操作
		if (null == state || !state.equalsIgnoreCase("B") && !state.equalsIgnoreCase("C")) {
			id = doAction(ctx, entity, id, "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Submit.common.kdsvc");
		}
		return id;
	}

	/**
	 * Posts [entity, wrapper] to the Save endpoint with the connection's cached cookie.
	 * CheckResult.check validates the response and returns it, and the id is then read from its
	 * Result map. The casts assume the checked response is a map holding a "Result" map.
	 */
	private static Object doSaveData(K3CloudProxyContext ctx, List<Object> paras) {
		String url = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Save.common.kdsvc";
		Map<String, Object> updateResponse = (Map<String, Object>) NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(paras), CookieCache.get(ctx.getConfig()));
		CheckResult checkResult = new CheckResult(ctx, paras, url);
		updateResponse = (Map<String, Object>) checkResult.check(updateResponse);
		return ((Map<String, Object>) updateResponse.get("Result")).get("Id");
	}

	/**
	 * Generic operation on a single document. It sends [entity, {Ids: id}] to the remote URL plus
	 * the given endpoint suffix, checks the response, and returns the first success entity's Id
	 * through getResultId. A null id throws before any request is made.
	 */
	public static Object doAction(K3CloudProxyContext ctx, String entity, Object id, String api) {
		if (null == id) {
			throw new IscBizException(String.format(ResManager.loadKDString("单据：%1$sid = %2$s,请根据候选键确认该单据是否已同步到星空系统", "K3CloudBizAction_29", "isc-iscb-platform-core", new Object[0]), entity, id));
		}
		String url = ctx.getRemoteURL() + api;
		List<Object> params = new ArrayList<Object>(2);
		Map<String, Object> param = new HashMap<String, Object>(1);
		param.put("Ids", id);
		params.add(entity);
		params.add(param);
		Map<String, Object> result = null;
		try {
			result = (Map<String, Object>) NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));
			CheckResult checkResult = new CheckResult(ctx, params, url);
			result = (Map<String, Object>) checkResult.check(result);
		} catch (Exception e) {
			log.warn("调用实体" + entity + "操作" + api + "出错", e);
			// The exception is logged with the entity and endpoint for context, then rethrown
			// unchanged, so callers still see the original failure.
			throw e;
		}
		return getResultId(result);
	}

	// 检查单据的状态是否与要操作的状态重复
	private static String checkRepeatOperation(K3CloudProxyContext ctx, String entity, Object id) {
		// Queries only FDocumentStatus for the row whose primary key equals id, using the cached
		// key name and quoting chosen by key type. Returns the first column of the first row as a
		// string.
		if (id == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("检查单据：【%s】的单据状态时，单据id为空。问题排查：", "K3CloudBizAction_38", "isc-iscb-platform-core", new Object[0]), entity) + "\n" + ResManager.loadKDString("1、请确认集成方案->目标数据处理->操作列表中是否按照先后顺序先配置了【保存】操作。", "K3CloudBizAction_39", "isc-iscb-platform-core", new Object[0]) + "\n"
					+ String.format(ResManager.loadKDString("2、请确认单据：【%s】的保存接口是否会默认返回单据Id信息。", "K3CloudBizAction_40", "isc-iscb-platform-core", new Object[0]), entity));
		}
		String url = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";
		Pair<String, String> fieldKeyInfo = getFieldKeyInfo(ctx, entity);
		String fieldKey = fieldKeyInfo.getA();
		Map<String, Object> param = new HashMap<String, Object>(3);
		param.put(PARAM_FORM_ID, entity);
		param.put(PARAM_FIELD_KEYS, "FDocumentStatus"); // 只取出状态字段
		// Example: key FID with a non-string type and id 100 gives "FID = 100". A key of type
		// "string" with id A'1 gives "FBillNo = 'A''1'".
		param.put(PARAM_FILTER_STRING, fieldKey + " = " + buildFilterValue(fieldKeyInfo, id));
		List<Object> params = Collections.singletonList(param);
		Object response = NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));
		CheckResult checkResult = new CheckResult(ctx, params, url);
		// The checked response is a list of rows of columns. Because FieldKeys asks only for the
		// status, column 0 holds it. No rows is an error that reports both the request and the raw
		// response.
		List<List<Object>> result = (List<List<Object>>) checkResult.check(response);
		if (result.isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("根据参数：%1$s,调用星空【单据查询接口】,结果是：%2$s", "K3CloudBizAction_31", "isc-iscb-platform-core", new Object[0]), params, response));
		} else {
			return D.s(result.get(0).get(0));
		}
	}

	/**
	 * Walks Result, then ResponseStatus, then SuccessEntitys, and returns the Id of the first
	 * entry. It expects every level to be present and the list to hold at least one entry.
	 */
	public static Object getResultId(Map<String, Object> result) {
		Map<String, Object> re = (Map<String, Object>) result.get("Result");
		Map<String, Object> responseStatus = (Map<String, Object>) re.get("ResponseStatus");
		List<Object> successEntitys = (List<Object>) responseStatus.get("SuccessEntitys");
		Map<String, Object> o = (Map<String, Object>) successEntitys.get(0);
		return o.get("Id");

	}

	/**
	 * 处理更新云之星空的数据
	 * @param ctx
	 * @param entity
	 * @param data
	 * @param id
	 * @param judgeFields
	 * @param actions
	 * @param targetActionParams
	 * @return
	 */
	public static Response updateCloudData(K3CloudProxyContext ctx, String entity, Map<String, Object> data, String id, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
		// The payload is built with the looked-up id, so Model carries the primary key. The
		// returned Response uses that looked-up id, not the id returned by doActions.
		List<Object> params = new ArrayList<Object>(2);
		Map<String, Object> updateData = getUpdateData(ctx, data, entity, judgeFields, id, targetActionParams);
		params.add(entity);
		params.add(updateData);
		// The same list object sent to the service is stored in data, so later script steps see
		// exactly the request that was issued.
		data.put("$K3CloudBizData", params); // 放到执行脚本中使用
		doActions(ctx, actions, entity, params, id);
		return new Response(id, SaveDataType.UPDATE, null);
	}

	/**
	 * 处理插入数据到星空
	 * @param ctx
	 * @param entity
	 * @param data
	 * @param judgeFields
	 * @param actions
	 * @param targetActionParams
	 * @return
	 */
	public static Response insertCloudData(K3CloudProxyContext ctx, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
		List<Object> params = new ArrayList<Object>(2);
		Map<String, Object> insertData = getInsertData(ctx, data, entity, judgeFields, targetActionParams);
		params.add(entity);
		params.add(insertData);
		data.put("$K3CloudBizData", params);
		// insertdata 中不能包含 pk 类似物料 FMaterialId 不需要此字段 设置为true 进行处理

		Object id = doActions(ctx, actions, entity, params, null);
		return new Response(D.s(id), SaveDataType.INSERT, null);
	}

	/**
	 * Builds the payload in two stages: field mapping with isInsert false and the existing id,
	 * then wrapping into the request body.
	 */
	private static Map<String, Object> getUpdateData(K3CloudProxyContext ctx, Map<String, Object> data, String entity, Map<String, List<String>> judgeFields, String id, Map<String, Object> targetActionParams) {
		// 此方法只取出业务上配置了的字段
		Map<String, Object> updateModelData = getModelData(ctx, data, entity, judgeFields, id, Boolean.FALSE);
		// 从服务流程的目标对象脚本中取出的额外配置 $OPERS
		return getModelData(ctx, updateModelData, targetActionParams);
	}

	/**
	 * Builds an ordered request body. Any map found under targetActionParams "Save" is copied
	 * first, then Creator, IsDeleteEntry and Model are written, so those three override same-named
	 * Save parameters. targetActionParams must not be null.
	 */
	private static Map<String, Object> getModelData(K3CloudProxyContext ctx, Map<String, Object> modelData, Map<String, Object> targetActionParams) {
		Map<String, Object> data = new LinkedHashMap<String, Object>(12);
		Object saveParams = targetActionParams.get("Save");
		if (saveParams instanceof Map) {
			data.putAll((Map<String, Object>) saveParams);
		}
		data.put("Creator", getCreator(ctx));// 通过连接配置中的 user 获取FUSERID
		// IsDeleteEntry is removed from the model map before Model is stored, so it is sent only
		// at wrapper level and never as a field.
		data.put("IsDeleteEntry", D.x(modelData.remove("IsDeleteEntry")));
		data.put("Model", modelData);
		return data;
	}

	private static Map<String, Object> getInsertData(K3CloudProxyContext ctx, Map<String, Object> data, String entity, Map<String, List<String>> judgeFields, Map<String, Object> targetActionParams) {
		// 此方法只取出业务上配置了的字段
		Map<String, Object> insertModelData = getModelData(ctx, data, entity, judgeFields, null, Boolean.TRUE);
		// 从服务流程的目标对象脚本中取出的额外配置 $OPERS
		return getModelData(ctx, insertModelData, targetActionParams);
	}

	/**
	 * The creator is cached as a property of the connection config looked up by the config's
	 * primary key. On a miss it is queried once from the user form and then stored for later calls
	 * on the same connection.
	 */
	public static Object getCreator(K3CloudProxyContext ctx) {
		String property = "Creator";
		ConnectionConfig connectionConfig = ConnectionConfig.getConnectionConfig(D.l(ctx.getConfig().getPkValue()));
		Object creator = connectionConfig.getProperty(property);
		if (creator == null) {
			creator = getCreatorFromXK(ctx);
			connectionConfig.setProperty(property, creator);
		}
		return creator;
	}

	/**
	 * Looks up FUserID in SEC_User where FName equals the connection's "user" value with single
	 * quotes doubled. Exactly one row is required; zero or several rows throw, and the message
	 * shows the filter used.
	 */
	private static Object getCreatorFromXK(K3CloudProxyContext ctx) {
		String url = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";
		StringBuilder fname = new StringBuilder();
		fname.append("FName = ").append('\'').append(escapeQuote(ctx.getConfig().get("user"))).append('\'');
		Map<String, Object> param = new HashMap<String, Object>(3);
		param.put(PARAM_FORM_ID, "SEC_User");
		param.put(PARAM_FIELD_KEYS, "FUserID");
		param.put(PARAM_FILTER_STRING, fname);
		List<Map<String, Object>> params = Collections.singletonList(param);
		List<List<Integer>> createrResponse = (List<List<Integer>>) NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));
		int size = createrResponse.size();
		if (size > 1) {
			throw new IscBizException(String.format(ResManager.loadKDString("根据【连接配置】中【金蝶云·星空】的【登录用户】:%1$s,找到(%2$s)条用户信息。", "K3CloudBizAction_32", "isc-iscb-platform-core", new Object[0]), fname, size));
		} else if (size < 1) {
			throw new IscBizException(String.format(ResManager.loadKDString("请确认【连接配置】中【金蝶云·星空】的【登录用户】:%s,是否存在星空系统的用户表中。", "K3CloudBizAction_33", "isc-iscb-platform-core", new Object[0]), fname));
		} else {
			return createrResponse.get(0).get(0);
		}
	}

	/**
	 * Field metadata is fetched on every call here, not cached. A LinkedHashMap keeps the model
	 * fields in the order the source data iterates.
	 */
	private static Map<String, Object> getModelData(K3CloudProxyContext ctx, Map<String, Object> data, String entity, Map<String, List<String>> judgeFields, String id, Boolean isInsert) {
		Map<String, Object> modelDataMap = new LinkedHashMap<String, Object>();
		// 1.根据'实体名称'从远端获取该单据的主键和字段类型,封装到'map'中。
		Map<Object, List<Object>> metaData = getEntityMetaDate(ctx, entity);
		// 2.将 '[map]字段名-字段类型'分别与'源端数据字段'绑定,封装到'新的数据源(modelDataMap)'中
		return getModelData(ctx, metaData, data, judgeFields, modelDataMap, id, isInsert);
	}

	/***
	 * dataTypeMap : 实体模型的字段结构 key为标识，值为list 顺序为 字段类型，数据实体（子实体、分录）， 是否主键 data : 源对象 judgeFields:
	 * 候选键 modelDataMap : 目标实体对象结构 key为标识，值为源对象的值 id : 云之星空对应实体的主键 isInsert : true 插入； false
	 * 修改
	 * 
	 */
	public static Map<String, Object> getModelData(K3CloudProxyContext ctx, Map<Object, List<Object>> dataTypeMap, Map<String, Object> data, Map<String, List<String>> judgeFields, Map<String, Object> modelDataMap, String id, Boolean isInsert) {
		// 获取'实体模型主键标识'
		String fieldKey = getPrimaryKey(dataTypeMap);
		// On update the model's primary-key field gets the looked-up id, and the loop skips any
		// source value under that key so the target's id wins.
		if (null != id) { // 如果是更新 将主键对应的值存入
			modelDataMap.put(fieldKey, id);
		}
		// pk records whether the source supplied a $pk value. It decides below whether the
		// primary-key field is stripped on insert.
		String pk = D.s(data.get("$pk"));
		for (Map.Entry<String, Object> cloudDataMap : data.entrySet()) {
			String cloudDataKey = cloudDataMap.getKey();
			if (null != id && cloudDataKey.equals(fieldKey)) {
				continue; // 如果是更新时则主键不需要赋值 如果不是更新 且为主键字段则需要判断是否需要移除该主键
			}
			// Keys starting with $ or # bypass metadata and setters and are copied into the model
			// verbatim.
			if (cloudDataKey.startsWith("$") || cloudDataKey.startsWith("#") ) {
				modelDataMap.put(cloudDataKey, cloudDataMap.getValue());
			} else {
				// 当前字段的字段名在dataTypeMap是否存在
				K3CloudSetter setter = K3CloudDataTypeParser.getSetter(ctx, data, dataTypeMap, judgeFields, cloudDataKey, isInsert);
				// The setter is chosen per key by K3CloudDataTypeParser from the metadata, judge
				// fields and insert flag. Any failure while setting a value is rethrown with the
				// field name, the value and the cause message.
				try {
					setter.setObjValue(modelDataMap, cloudDataMap);
				} catch (Exception e) {
					throw new IscBizException(String.format(ResManager.loadKDString("字段（%1$s）赋值（%2$s）出错，原因：%3$s", "K3CloudBizAction_34", "isc-iscb-platform-core", new Object[0]), cloudDataKey, cloudDataMap.getValue(), e.getMessage()), e);
				}
				// 如果插入的这 主键的值没有对应上 需要移除
				if (isInsert && pk == null) {
					modelDataMap.remove(fieldKey);
				}
			}
		}
		return modelDataMap;
	}

	/**
	 * Maps an entity name or an entry schema to its primary-key field name; getFieldKey and
	 * getPrimaryKeyBySchema share this map. Entries are filled lazily and stay until clean runs.
	 * The second map holds (key field, key data type) pairs per entity.
	 */
	private static Map<String, String> primaryKeyCacheMap = new ConcurrentHashMap<String, String>(200);
	private static Map<String, Pair<String, String>> primaryKeyTypeCacheMap = new ConcurrentHashMap<String, Pair<String, String>>(200);

	/**
	 * Empties both caches, so the next lookup re-reads metadata from the remote service.
	 */
	private void clean() {
		primaryKeyCacheMap.clear();
		primaryKeyTypeCacheMap.clear();
	}

	/**
	 * Only a key type exactly equal to "string" is quoted and escaped; values of any other type
	 * are concatenated into the filter as they are.
	 */
	private static Object buildFilterValue(Pair<String, String> info, Object fieldValue) {
		if ("string".equals(info.getB())) {
			return "'" + escapeQuote(fieldValue) + "'";
		}
		return fieldValue;

	}

	// 过滤条件中的字符串值需转义单引号
	private static String escapeQuote(Object value) {
		// Doubles each single quote, so O'Brien becomes O''Brien; a null value becomes the text
		// "null".
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * 获取某个实体的主键
	 * 线程并联安全的
	 * @param ctx
	 * @param entity
	 * @return 主键对应的字段id
	 */
	public static String getFieldKey(K3CloudProxyContext ctx, String entity) {
		// The check-then-put is not atomic, so two threads may both fetch metadata for the same
		// entity, but both store the same key name.
		String pk = primaryKeyCacheMap.get(entity);
		if (pk == null) {
			Map<Object, List<Object>> metaDataToMap = getEntityMetaDate(ctx, entity);
			pk = getPrimaryKey(metaDataToMap);
			primaryKeyCacheMap.put(entity, pk);
		}
		return pk;
	}

	/**
	 * 获取某个实体的主键和类型
	 * 
	 * 
	 * @param ctx
	 * @param entity
	 * @return 主键对应的字段id和类型
	 */
	public static Pair<String, String> getFieldKeyInfo(K3CloudProxyContext ctx, String entity) {
		// If no field is flagged as primary key, pkInfo is empty and both halves of the pair come
		// from D.s(null).
		Pair<String, String> pair = primaryKeyTypeCacheMap.get(entity);
		if (pair == null) {
			Map<Object, List<Object>> metaDataToMap = getEntityMetaDate(ctx, entity);
			Map<String, Object> pkInfo = getPrimaryKeyInfo(metaDataToMap);
			pair = new Pair<String, String>(D.s(pkInfo.get("pk")), D.s(pkInfo.get("pk_type")));
			primaryKeyTypeCacheMap.put(entity, pair);
			return pair;
		}
		return pair;
	}

	/**
	 * 根据分录对应id获取分录的主键id
	 * @param ctx
	 * @param schema
	 * @return
	 */
	public static String getPrimaryKeyBySchema(K3CloudProxyContext ctx, String schema) {
		// Uses the same cache as getFieldKey, but keyed by schema and filled from entry metadata
		// instead of entity metadata.
		String pk = primaryKeyCacheMap.get(schema);
		if (pk == null) {
			Map<Object, List<Object>> entityEntryMetaDataToMap = getEntryMetaDate(ctx, schema);
			pk = getPrimaryKey(entityEntryMetaDataToMap);
			primaryKeyCacheMap.put(schema, pk);
		}
		return pk;
	}

	/**
	 * 根据分录的数据模型获取所属单据的全名
	 * @param ctx
	 * @param schema
	 * @return
	 */
	public static String getFullNameBySchema(K3CloudProxyContext ctx, String schema) {
		// Returns the root entity's full_name up to the first dot: "A.B.C" gives "A", and a name
		// without a dot is returned whole. An empty schema throws before any query is made.
		if (StringUtil.isEmpty(schema)) {
			throw new IscBizException(String.format(ResManager.loadKDString("分录的数据模型是：%s", "K3CloudBizAction_35", "isc-iscb-platform-core", new Object[0]), schema));
		}
		DynamicObjectCollection entryMeta = QueryCloudData.getEntryMeta(ctx, schema);
		DynamicObject rootEntity = entryMeta.getRootEntity();
		String fullName = rootEntity.getString("full_name");
		String[] split = fullName.split("\\.");
		String entityFullName = null;
		if (split.length > 0) {
			entityFullName = split[0];
		}
		return entityFullName;
	}

	/**
	 * Rejects an empty name, then loads the form's field metadata and converts it with
	 * getDataType.
	 */
	public static Map<Object, List<Object>> getEntityMetaDate(K3CloudProxyContext ctx, String entity) {
		if (StringUtil.isEmpty(entity)) {
			throw new IscBizException(ResManager.loadKDString("单据的全名是空。", "K3CloudBizAction_22", "isc-iscb-platform-core", new Object[0]));
		}
		// 获取该单据的主键和字段类型
		DynamicObjectCollection metaData = QueryCloudData.getEntityMeta(ctx, entity);
		return getDataType(metaData);
	}

	/**
	 * Same as getEntityMetaDate, but for an entry schema loaded through the entry metadata query.
	 */
	public static Map<Object, List<Object>> getEntryMetaDate(K3CloudProxyContext ctx, Object schema) {
		if (ObjectUtils.isEmpty(schema)) {
			throw new IscBizException(String.format(ResManager.loadKDString("分录的数据模型是：%s", "K3CloudBizAction_35", "isc-iscb-platform-core", new Object[0]), schema));
		}
		// 获取该单据的主键和字段类型
		DynamicObjectCollection metaData = QueryCloudData.getEntryMeta(ctx, schema);
		return getDataType(metaData);
	}

	/**
	 * Maps each prop_name to [data_type, data_schema, is_primary_key]; getPrimaryKey and
	 * getPrimaryKeyInfo read these by index. A repeated prop_name keeps the later row. HashMap
	 * iteration order is unspecified.
	 */
	private static Map<Object, List<Object>> getDataType(DynamicObjectCollection metaData) {
		Map<Object, List<Object>> entryDataTypeMap = new HashMap<Object, List<Object>>(metaData.size());
		for (DynamicObject field : metaData) {
			List<Object> entryDataTypeList = new ArrayList<Object>(3);
			String prop_name = field.getString("prop_name");
			String data_type = field.getString("data_type");
			String data_schema = field.getString("data_schema");
			Boolean is_primary_key = field.getBoolean("is_primary_key");
			entryDataTypeMap.put(prop_name, entryDataTypeList);
			entryDataTypeList.add(data_type);
			entryDataTypeList.add(data_schema);
			entryDataTypeList.add(is_primary_key);
		}
		return entryDataTypeMap;
	}

	/**
	 * Returns the first field flagged as primary key in HashMap iteration order, or null when none
	 * is flagged.
	 */
	public static String getPrimaryKey(Map<Object, List<Object>> dataTypeMap) {
		for (Map.Entry<Object, List<Object>> m : dataTypeMap.entrySet()) {
			// 判断是否为主键
			Boolean isPrimaryKey = (Boolean) m.getValue().get(2);
			if (isPrimaryKey) {
				return m.getKey().toString();
			}
		}
		return null;
	}

	/**
	 * 获取主键的类型
	 * @param dataTypeMap
	 * @return
	 */
	private static Map<String, Object> getPrimaryKeyInfo(Map<Object, List<Object>> dataTypeMap) {
		// Returns an empty map when no key is flagged. pk_type is index 0, the data type that
		// buildFilterValue compares with "string".
		Map<String, Object> map = new HashMap<String, Object>(2);
		for (Map.Entry<Object, List<Object>> m : dataTypeMap.entrySet()) {
			// 判断是否为主键
			Boolean isPrimaryKey = (Boolean) m.getValue().get(2);
			if (isPrimaryKey) {
				map.put("pk", m.getKey().toString());
				map.put("pk_type", D.s(m.getValue().get(0)));
				return map;
			}
		}
		return map;
	}

	/**
	 * 处理删除数据的方法
	 * @param ctx
	 * @param entity
	 * @param data
	 * @param judgeFields
	 * @return
	 */
	private static Response deleteCloudAction(K3CloudProxyContext ctx, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields) {
		// A record missing from the target counts as success with NOP and a reason. Otherwise the
		// found id is deleted and returned with DELETE.
		String id = queryPrimaryKey(ctx, entity, judgeFields, data);
		if (null == id) {
			// 如果id为空则不处理 视为成功
			data.put("$reason", ResManager.loadKDString("待删除的数据在目标中不存在，故忽略。", "K3CloudBizAction_52", "isc-iscb-platform-core", new Object[0]));
			return new Response(id, SaveDataType.NOP, null);
		}
		doAction(ctx, entity, id, "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Delete.common.kdsvc");
		return new Response(id, SaveDataType.DELETE, null);
	}

	/**
	 * 先根据主键去查是否有数据 如果主键没有数据 再根据候选键去查
	 * @param ctx
	 * @param entity
	 * @param judgeFields
	 * @param data
	 * @return
	 */
	private static String queryPrimaryKey(K3CloudProxyContext ctx, String entity, Map<String, List<String>> judgeFields, Map<String, Object> data) {
		// Runs two lookups against the same bill-query endpoint: first by the primary-key value
		// present in the source, then by candidate keys.
		String url = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";
		Pair<String, String> fieldKeyInfo = getFieldKeyInfo(ctx, entity);
		String fieldKey = fieldKeyInfo.getA();
		// The source value is read under the target's primary-key field name. Only a non-empty
		// value triggers the id lookup.
		Object fieldValue = data.get(fieldKey);
		if (!ObjectUtils.isEmpty(fieldValue)) {
			List<Map<String, Object>> paramsById = getParamsById(fieldKeyInfo, entity, fieldKey, fieldValue, judgeFields);
			List<List<Object>> objects = getObjects(ctx, url, paramsById);
			// A hit by id returns at once. A miss falls through to the candidate-key query, while
			// more than one row throws.
			String id = getPrimaryKeyFromResponse(judgeFields, objects, entity);
			if (null != id) {
				return id;
			}
		}

		// The fallback requests only the key field, so column 0 of a single matching row is the
		// id.
		Object params = getParams(ctx, entity, judgeFields, data, fieldKey);
		List<List<Object>> objects = getObjects(ctx, url, params);
		return getPrimaryKeyFromResponse(judgeFields, objects, entity);
	}

	/**
	 * Filters by the primary key and requests the key plus the candidate keys, keeping the key
	 * first so getPrimaryKeyFromList reads it from column 0.
	 */
	private static List<Map<String, Object>> getParamsById(Pair<String, String> fieldKeyInfo, String entity, String fieldKey, Object fieldValue, Map<String, List<String>> judgeFields) {
		Map<String, Object> param = new HashMap<String, Object>(3);
		param.put(PARAM_FORM_ID, entity);
		param.put(PARAM_FIELD_KEYS, getFieldKeys(entity, fieldKey, judgeFields));
		param.put(PARAM_FILTER_STRING, fieldKey + " = " + buildFilterValue(fieldKeyInfo, fieldValue));
		return Collections.singletonList(param);
	}

	/**
	 * Example: fieldKey FID with candidate keys [FBillNo, FID] gives "FID,FBillNo"; the key is
	 * never listed twice. An empty "$" list throws.
	 */
	private static Object getFieldKeys(String entity, String fieldKey, Map<String, List<String>> judgeFields) {
		List<String> fields = judgeFields.get("$");
		int size = fields.size();
		if (size < 1) {
			// 请配置该单据的候选键
			throw new IscBizException(String.format(ResManager.loadKDString("实体%s的候选键字段不存在!", "K3CloudBizAction_36", "isc-iscb-platform-core", new Object[0]), entity));
		}
		StringBuilder stringBuilder = new StringBuilder();
		if (fieldKey != null) {
			stringBuilder.append(fieldKey); // 主键在第一列：getPrimaryKeyFromList 取第一列
		}
		for (int i = 0; i < size; i++) {
			String field = fields.get(i);
			if (!field.equals(fieldKey)) {
				stringBuilder.append(stringBuilder.length() == 0 ? "" : ",").append(field);
			}
		}
		return stringBuilder;
	}

	/**
	 * Returns the raw response cast to rows, without passing it through CheckResult.
	 */
	private static List<List<Object>> getObjects(K3CloudProxyContext ctx, String url, Object params) {
		return (List<List<Object>>) NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));
	}

	/**
	 * 根据候选键 取出来的返回值 返回主键
	 * @param judgeFields
	 * @param objects
	 * @param entity
	 * @return
	 */
	private static String getPrimaryKeyFromResponse(Map<String, List<String>> judgeFields, List<List<Object>> objects, String entity) {
		// Zero rows gives null, meaning not found. One row gives its first column as a string.
		// More rows throw and name the candidate keys.
		int size = objects.size();
		if (size < 1) {
			return null;
		} else if (size == 1) {
			return getPrimaryKeyFromList(objects);
		} else {
			throw new IscBizException(String.format(ResManager.loadKDString("实体 %1$s根据候选键%2$s查询到多条记录!", "K3CloudBizAction_37", "isc-iscb-platform-core", new Object[0]), entity, String.join(",", judgeFields.get("$"))));
		}
	}

	private static String getPrimaryKeyFromList(List<List<Object>> objects) {
		List<Object> firstRow = objects.get(0);
		Object id = firstRow.get(0);
		return D.s(id);
	}

	/**
	 * FieldKeys is only the primary-key field, so the response rows hold just the id.
	 */
	public static Object getParams(K3CloudProxyContext ctx, String entity, Map<String, List<String>> judgeFields, Map<String, Object> data, String fieldKey) {
		// [{"FormId":"SAL_SaleOrder"
		// ,"FieldKeys":"FBillNo,FID","FilterString":"FBillNo=76","OrderString":"","TopRowCount":0,"StartRow":0,"Limit":0}]
		Object filter = getFilter(ctx, data, entity, judgeFields);
		Map<String, Object> param = new HashMap<String, Object>(3);
		param.put(PARAM_FORM_ID, entity);
		param.put(PARAM_FIELD_KEYS, fieldKey);
		param.put(PARAM_FILTER_STRING, filter);
		return Collections.singletonList(param);
	}

	/***
	 * 从源数据 data 中根据 候选键取出对应的值 获取关联的条件输出
	 * @param ctx
	 * @param data
	 * @param entity
	 * @param judgeFields
	 * @return
	 */
	private static Object getFilter(K3CloudProxyContext ctx, Map<String, Object> data, String entity, Map<String, List<String>> judgeFields) {
		// Joins the candidate keys with AND and quotes every value regardless of type. Example:
		// keys [FBillNo, FOrgId] with values SO'1 and 100 give "FBillNo='SO''1' AND FOrgId='100'".
		// A missing value becomes 'null'.
		List<String> fields = judgeFields.get("$");
		if (fields == null || fields.isEmpty()) {
			// 请配置该单据的候选键
			throw new IscBizException(String.format(ResManager.loadKDString("实体%s的候选键字段不存在!", "K3CloudBizAction_36", "isc-iscb-platform-core", new Object[0]), entity));
		}
		StringBuilder fieldParam = new StringBuilder();
		for (int i = 0; i < fields.size(); i++) {
			String field = fields.get(i);
			Object fieldValue = data.get(field);
			if (i < fields.size() - 1) {
				fieldParam.append(field).append('=').append('\'').append(escapeQuote(getFieldValue(ctx, fieldValue))).append('\'').append(" AND ");
			} else {
				fieldParam.append(field).append('=').append('\'').append(escapeQuote(getFieldValue(ctx, fieldValue))).append('\'');
			}
		}
		return fieldParam;
	}

	/**
	 * A non-empty map value is replaced by its entry under the connection's "icid" setting; other
	 * values are returned as they are. Example: with icid set to FNumber, {FNumber: X, FName: Y}
	 * gives X.
	 */
	public static Object getFieldValue(K3CloudProxyContext ctx, Object fieldValue) {
		Object o = fieldValue;
		if (!ObjectUtils.isEmpty(fieldValue) && fieldValue instanceof Map) {
			Map<String, Object> m = (Map<String, Object>) fieldValue;
			Object icid = ctx.getConfig().get("icid");
			o = m.get(icid);
		}
		return o;
	}

}
