/*
 * Sends solution-package statistics and queries to one cloud API and reads back its JSON replies.
 * Most public methods put an "id" and other fields into a map and pass it with a command name to
 * uploadSolutionApi. buildCommonParam adds the command, tenant, account and timestamp and nests
 * everything under "content". getServerUrl points every such call at the same statistics endpoint,
 * and sendHttRequest POSTs the body as JSON. uploadSolutionApi and getCloudSolution turn errorCode
 * 400 or 401 into an authentication error and -1 into a request failure. queryCloudSolutionList
 * instead posts the raw params to a path the caller gives and reads the rows through getResult.
 */
package kd.isc.iscb.platform.core.imp;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.HttpConnectionDecorator;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.Script;

/**
 * 集成服务云-方案包统计信息上传。方案包部署时，将部署信息上传到资源中心
 * 另有下载、点击、反馈、点赞、点赞统计
 */
public class SolutionSyncCloudUtil {
    private static final Log LOGGER = LogFactory.getLog(SolutionSyncCloudUtil.class);
    /**
     * A relative path that is joined onto server_url; every command-based call goes to this one
     * endpoint and differs only in the "command" field of the body.
     */
    private static final String UPLOAD_SOLUTION_STATISTICS = "kapi/v2/kdec/kdec_eip_resource/kdec_eip_resource/uploadSolutionStatistics";
    /**
     * 上传部署的统计数据
     */
    private static final String DEPLOYSTATISTICS = "deployStatistics";
    /**
     * 上传下载的统计信息
     */
    private static final String DOWNLOADSTATISTICS = "downloadStatistics";
    /**
     * 上传点击的统计信息
     */
    private static final String CLICKSTATISTICS = "clickStatistics";
    /**
     * 上传使用反馈数据
     */
    private static final String FEEDBACK = "feedback";
    /**
     * 上传点赞数据
     */
    private static final String ENJOY = "enjoy";
    /**
     * 获取点赞数
     */
    private static final String GET_ENJOY_COUNT = "getEnjoyCount";
    /**
     * 获取云端数据
     */
    private static final String GET_CLOUD_SOLUTION = "getCloudSolution";
    /**
     * 获取当前用户是否点赞方案包
     */
    private static final String GET_USER_ENJOY = "getUserEnjoy";
    /**
     * 检验云端API可用性
     */
    private static final String CHECKAPI = "checkApi";


    /**
     * 上传部署统计信息
     *
     * @param id      部署id
     * @param success 成功的数量
     * @param failed  失败的数量
     * @param omitted 被忽略的数量
     * @param status  状态
     */
    public static void uploadSolutionDeployInfo(long id, int success, int failed, int omitted, String status) {
        // 根据部署ID获取方案包id
        try {
            // The result is 0 when the deployment row is missing, is not a solution-center import,
            // or has no positive fres_id, and then nothing is sent.
            long solutionId = getSolutionId(id);
            if (solutionId > 0) {
                Map<String, Object> appInfo = PublicResourceUtil.getAppInfo();
                String url = getServerUrl(appInfo);
                // The map returned here is already wrapped under "content", so it goes straight to
                // sendHttRequest; the reply is ignored and uploadSolutionApi's errorCode checks
                // are not applied.
                Map<String, Object> params = buildUploadSolutionDeployParam(solutionId, success, failed, omitted, status);
                sendHttRequest(appInfo, url, params);
            }
        } catch (Throwable e) {
            // Any failure here, whether from the database, the network or building the request, is
            // only logged, so the caller never sees an exception from the statistics upload.
            LOGGER.warn("上传云端方案包部署统计接口失败,部署ID：" + id, e);
        }
    }

    /**
     * 上传方案包的下载统计数据
     *
     * @param solutionIds 方案包的id集合
     */
    public static void uploadSolutionDownLoadInfo(List<Long> solutionIds) {
        // Unlike the click upload, errors from this call are not caught and reach the caller.
        HashMap<String, Object> params = new HashMap<>();
        params.put("ids", solutionIds);
        uploadSolutionApi(params, DOWNLOADSTATISTICS);
    }

    /**
     * 上传单个方案包的点击信息
     *
     * @param solutionId 方案包id
     */
    public static void uploadSolutionClickInfo(long solutionId) {
        // Failures are logged and swallowed, so recording a click never breaks the caller.
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("id", solutionId);
            uploadSolutionApi(params, CLICKSTATISTICS);
        } catch (Throwable e) {
            LOGGER.warn("上传云端方案包点击统计接口失败,方案ID：" + solutionId, e);
        }
    }

    /**
     * 上传 使用反馈的结果数据
     *
     * @param params 上传的数据
     */
    public static void uploadSolutionFeedBackInfo(long solutionId, Map<String, Object> params) {
        // The caller's map is changed in place: it gets the id here, and buildCommonParam later
        // adds the command, tenant, account and timestamp to it.
        params.put("id", solutionId);
        uploadSolutionApi(params, FEEDBACK);
    }

    /**
     * 上传点赞结果
     * @param params 上传的数据
     * @return 返回调用接口返回的数据
     */
    public static Map uploadSolutionEnjoy(long solutionId, Map<String, Object> params) {
        params.put("id", solutionId);
        return uploadSolutionApi(params, ENJOY);
    }

    /**
     * 获取云数据库中的点赞数
     * @return 返回调用接口返回的数据
     */
    public static Map getEnjoyCount(long solutionId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", solutionId);
        return uploadSolutionApi(params, GET_ENJOY_COUNT);
    }


    /**
     * Resolves the app info and URL, wraps params with the common fields, posts them and parses
     * the reply text. Authentication and request errors in the reply become IscBizException; any
     * other reply, including a null parse result, is returned as it is.
     */
    public static Map uploadSolutionApi(Map<String, Object> params, String command) {
        Map<String, Object> appInfo = PublicResourceUtil.getAppInfo();
        String url = getServerUrl(appInfo);
        Map<String, Object> param = buildCommonParam(params, command);
        String result = sendHttRequest(appInfo, url, param);
        Map<String, Object> res = (Map<String, Object>) Script.parseJson(result);
        // 400、401 视为认证失败
        if (res != null && ("400".equals(D.s(res.get("errorCode"))) || "401".equals(D.s(res.get("errorCode"))))) {
            throw new IscBizException(
                    ResManager.loadKDString("认证信息不正确，请通过【集成服务云】→【资源中心】→【应用密钥申请】申请公共资源云资源访问权限", "SolutionSyncCloudUtil_13", "isc-iscb-platform-core"));
        }
        // The message the server sends is placed into the localized error text.
        if (res != null && "-1".equals(D.s(res.get("errorCode")))) {
            throw new IscBizException(String.format(ResManager.loadKDString("云端API请求失败，%s", "SolutionSyncCloudUtil_12", "isc-iscb-platform-core"), D.s(res.get("message"))));
        }
        return res;
    }

    /**
     * Unlike the command calls, the caller's api path is joined onto server_url directly. The
     * params are sent as they are, without the "content" wrapper or the common fields, and
     * getResult extracts the rows.
     */
    public static List<Map<String, Object>> queryCloudSolutionList(String api, Map<String, Object> params) {
        Map<String, Object> appInfo = PublicResourceUtil.getAppInfo();
        String serverUrl = D.s(appInfo.get("server_url"));
        // A slash is added only when it is missing, so both "abc" and "abc/" joined with "x/y"
        // give "abc/x/y".
        serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        String url = serverUrl + api;
        // The headers are derived from the app info and from the same map that is serialized as
        // the body.
        Map<String, Object> headers = PublicResourceUtil.getHeaders(appInfo, params);
        headers.put("Accept", "application/json");
        HttpConnectionDecorator decorator = new HttpConnectionDecorator(new HashMap<>(), headers);
        byte[] body = JSON.toJSONString(params).getBytes(StandardCharsets.UTF_8);
        InputStream in = NetUtil.httpAccess(url, "POST", body, "application/json", decorator, NetUtil.TIMEOUT);
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        return getResult(reader);
    }

    /**
     * Shared POST helper: it returns the raw response text and does not check the reply itself.
     */
    public static String sendHttRequest(Map<String, Object> appInfo, String url, Map<String, Object> param) {
        Map<String, Object> headers = PublicResourceUtil.getHeaders(appInfo, param);
        headers.put("Accept", "application/json");
        HttpConnectionDecorator decorator = new HttpConnectionDecorator(new HashMap<>(), headers);
        byte[] body = JSON.toJSONString(param).getBytes(StandardCharsets.UTF_8);
        InputStream in = NetUtil.httpAccess(url, "POST", body, "application/json", decorator, NetUtil.TIMEOUT);
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        return NetUtil.readText(reader);
    }


    /**
     * 构建要上传的部署的数据,包含部署数据和公共参数
     */
    private static Map<String, Object> buildUploadSolutionDeployParam(long solutionId, int success, int failed, int omitted, String status) {
        Map<String, Object> params = new HashMap<>();
        params.put("status", status);
        params.put("successCount", success);
        params.put("failedCount", failed);
        params.put("omittedCount", omitted);
        // The package id goes into the same content map as the counts and status.
        params.put("id", solutionId);
        // 部署统计标识
        return buildCommonParam(params, DEPLOYSTATISTICS);
    }

    /**
     * 构建公共参数,包含命令、租户、账套和时间戳
     *
     * @param command 要执行的命令
     */
    private static Map<String, Object> buildCommonParam(Map<String, Object> params, String command) {
        // Tenant and account come from the request context of the calling thread, so one must be
        // set up before any upload.
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        params.put("command", command);
        params.put("tenantId", tenantId);
        params.put("accountId", accountId);
        params.put("timestamp", System.currentTimeMillis());
        // The fields sit one level down, so the body looks like
        // {"content":{"command":...,"id":...,"tenantId":...}}.
        Map<String, Object> data = new HashMap<>();
        data.put("content", params);
        return data;
    }


    /**
     * Maps a deployment (import header) id to the id of the resource it imported, or returns 0
     * when there is none.
     */
    private static long getSolutionId(long id) {
        Connection conn = TX.getConnection("ISCB", false);
        try {
            // The LIKE pattern keeps only rows whose fres_type ends with
            // "(isc_solution_center_m)"; imports of other kinds find no row and give 0.
            String sql = "SELECT fres_id FROM t_iscb_dts_imp_header WHERE fid = ? and fres_type like '%(isc_solution_center_m)'";
            List<Object> params = Collections.<Object>singletonList(id);
            List<Integer> types = Collections.singletonList(Types.BIGINT);
            DataRow row = DbUtil.executeRow(conn, sql, params, types);

            if (row == null || D.l(row.get("fres_id")) <= 0) {
                return 0;
            }
            return D.l(row.get("fres_id"));
        } finally {
            // The connection is closed in finally, whether the query succeeds or throws.
            DbUtil.close(conn, false);
        }
    }

    private static String getServerUrl(Map<String, Object> appInfo) {
        String serverUrl = D.s(appInfo.get("server_url"));
        serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        return serverUrl + UPLOAD_SOLUTION_STATISTICS;
    }

    /**
     * Unlike uploadSolutionApi, only the command and the timestamp are added, with no tenant or
     * account, and they are added to the caller's own queryParam map. The reply then goes through
     * the same 400/401 and -1 checks.
     */
    public static Map getCloudSolution(Map<String, Object> queryParam) {
        Map<String, Object> appInfo = PublicResourceUtil.getAppInfo();
        String url = getServerUrl(appInfo);
        queryParam.put("command", GET_CLOUD_SOLUTION);
        queryParam.put("timestamp", System.currentTimeMillis());

        Map<String, Object> param = new HashMap<>();
        param.put("content", queryParam);
        String result = sendHttRequest(appInfo, url, param);
        Map<String, Object> res = (Map<String, Object>) Script.parseJson(result);
        // 400、401 视为认证失败
        if (res != null && ("400".equals(D.s(res.get("errorCode"))) || "401".equals(D.s(res.get("errorCode"))))) {
            throw new IscBizException(
                    ResManager.loadKDString("认证信息不正确，请通过【集成服务云】→【资源中心】→【应用密钥申请】申请公共资源云资源访问权限", "SolutionSyncCloudUtil_13", "isc-iscb-platform-core"));
        }
        if (res != null && "-1".equals(D.s(res.get("errorCode")))) {
            throw new IscBizException(String.format(ResManager.loadKDString("云端API请求失败，%s", "SolutionSyncCloudUtil_12", "isc-iscb-platform-core"), D.s(res.get("message"))));
        }
        return res;
    }

    /**
     * 判断当前用户有没有点赞
     *
     * @return true为已点赞 false为未点赞
     */
    public static boolean getCurrentUserEnjoy(long solutionId) {
        HashMap<String, Object> params = new HashMap<>();
        // The current user's id is sent as enjoyId so the server can answer for this user and this
        // package.
        params.put("enjoyId", RequestContext.get().getCurrUserId());
        params.put("id", solutionId);
        Map map = uploadSolutionApi(params, GET_USER_ENJOY);
        // A null reply counts as not enjoyed; otherwise the answer is taken from the reply's
        // "data" field.
        return map==null?false:D.x(map.get("data"));
    }

    /**
     * Reads the whole reply and rejects it unless "status" is true, putting the full reply map
     * into the error text. It expects "data" to be a map that holds a "rows" list.
     */
    private static List<Map<String, Object>> getResult(Reader reader) {
        try {
            String result = NetUtil.readText(reader);
            Map<String, Object> res = (Map<String, Object>) Script.parseJson(result);
            if (!D.x(res.get("status"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("校验获取的云端数据失败，原因是:%s", "SolutionSyncCloudUtil_11", "isc-iscb-platform-core"), res));
            }
            return (List<Map<String, Object>>) ((Map<String, Object>) res.get("data")).get("rows");

        } finally {
            // The reader is closed in finally, whether parsing succeeds or fails.
            DbUtil.close(reader);
        }
    }

    /**
     * 检测云端API是否可用
     * @param solutionId 方案包id
     * @return true为可用
     */
    public static boolean checkCloudApi(long solutionId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", solutionId);
        Map map = uploadSolutionApi(params, CHECKAPI);
        // A null reply counts as unavailable; otherwise the answer comes from "data". The 400/401
        // and -1 error codes throw before this point.
        return map==null?false:D.x(map.get("data"));
    }
}
