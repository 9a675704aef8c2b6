/*
 * Resolves a proxy user identifier to a user record from bos_user and builds a RequestContext that
 * runs as that user, while keeping the caller's account, tenant, trace id, tenant code and user
 * agent. Lookups go through get, which picks a query depending on whether the identifier looks
 * like an integer, and through loadUserInfo, which flattens the record into a map. The
 * createRequestContext overload that takes an identifier caches that map in a static LocalCache
 * keyed by account, tenant and identifier, and clearCollection empties that shared cache.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.platform.core.util.DataTypeEqualsUtil;
import kd.isc.iscb.util.data.LocalCache;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Triple;

public class ProxyUserUtil {
    /**
     * Shared by all callers. Keying by account and tenant keeps the same identifier in two tenants
     * from sharing an entry.
     */
    private static final LocalCache<Triple<String, String, String>, Map<String, Object>> USER_CACHE = new LocalCache<>(1000);

    /**
     * Besides the fields copied by loadUserInfo, phone and username are selected because the
     * lookups filter on them, and the entry fields supply the department.
     */
    public static final String SELECTED_FIELDS = "id,name,number,username,usertype,phone,useropenid,entryentity.ispartjob,entryentity.dpt_id";

    public static final String USER_TYPE = "usertype";

    public static final String USER_OPENID = "useropenid";

    public static final String NAME = "name";

    public static final String IS_PART_JOB ="ispartjob";
    public static final String DPT_ID = "dpt_id";

    public static final String ENTRYENTITY = "entryentity";

    public static RequestContext createRequestContext(RequestContext ctx, String proxy_user) {
        return createRequestContext(ctx, proxy_user, ctx.getLang());
    }

    public static RequestContext createRequestContext(RequestContext ctx, String proxy_user, Lang lang) {
        String accountId = ctx.getAccountId();
        String tenantId = ctx.getTenantId();
        Triple<String, String, String> key = new Triple<>(accountId, tenantId, proxy_user);
        Map<String, Object> user = USER_CACHE.get(key);
        // On a cache miss, get either returns a user or throws, so the cache never stores null.
        if (user == null) {
            user = get(proxy_user);
            USER_CACHE.put(key, user);
        }
        return createRequestContext(ctx, user, lang);
    }

    public static RequestContext createRequestContext(Map<String, Object> user) {
        RequestContext current = RequestContext.get();
        return createRequestContext(current, user, current.getLang());
    }

    /**
     * The department is optional: orgId is set only when loadUserInfo found an entry not flagged
     * part-time.
     */
    public static RequestContext createRequestContext(RequestContext current, Map<String, Object> user, Lang lang) {
        String accountId = current.getAccountId();
        String tenantId = current.getTenantId();
        String userId = D.s(user.get("id"));
        RequestContext rc = ContextUtil.createRequestContext(accountId, tenantId, userId, D.s(user.get(NAME)));
        rc.setTraceId(current.getTraceId());
        rc.setTenantCode(current.getTenantCode());
        rc.setUserAgent(current.getUserAgent());
        rc.setUserType(D.s(user.get(USER_TYPE)));
        rc.setUserOpenId(D.s(user.get(USER_OPENID)));
        // uid 取代理用户的 userId
        rc.setUid(String.valueOf(userId));
        rc.setLang(lang);
        Object dpt_id = user.get(DPT_ID);
        if (dpt_id != null) {
            rc.setOrgId(D.l(dpt_id));
        }
        return rc;
    }

    public static Map<String, Object> loadUserInfo(DynamicObject info) {
        Map<String, Object> user = new HashMap<>();
        user.put("id", info.getPkValue());
        user.put(NAME, info.getString(NAME));
        user.put(USER_TYPE, info.getString(USER_TYPE));
        user.put(USER_OPENID, info.getString(USER_OPENID));
        // Each entry not flagged part-time overwrites dpt_id, so with two main-job entries the
        // later one wins; with none, the key is absent.
        for (DynamicObject entry : info.getDynamicObjectCollection(ENTRYENTITY)) {
            if (!entry.getBoolean(IS_PART_JOB)) {
                user.put("dpt_id", entry.getLong("dpt_id"));
            }
        }
        return user;
    }

    public static Map<String, Object> get(String proxy_user) {
        DynamicObject user;
        // Integer-looking identifiers may match an id, a number or a phone; any other text is
        // matched against number or username.
        if (DataTypeEqualsUtil.isMatchType(proxy_user, "integer")) {
            user = getByInteger(proxy_user);
        } else {
            user = getByString(proxy_user);
        }
        if (user != null) {
            return loadUserInfo(user);
        }
        // Reached only from the integer path, because getByString throws instead of returning
        // null.
        throw new IscBizException(String.format(ResManager.loadKDString("未找到代理用户%s!", "ProxyUserUtil_4", "isc-iscb-platform-core"), proxy_user));
    }

    private static DynamicObject getByInteger(String proxy_user) {
        QFilter filter = new QFilter("id", "=", D.l(proxy_user))
                .or(new QFilter("number", "=", proxy_user))
                .or(new QFilter("phone", "=", proxy_user));
        return BusinessDataServiceHelper.loadSingle("bos_user", SELECTED_FIELDS, new QFilter[]{filter});
    }

    private static DynamicObject getByString(String proxy_user) {
        QFilter filter = new QFilter("number", "=", proxy_user)
                .or(new QFilter("username", "=", proxy_user));
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", SELECTED_FIELDS, new QFilter[]{filter});
        // Exactly one match is required; zero matches and several matches raise separate errors
        // naming the identifier.
        if (users.length == 1) {
            return users[0];
        } else if (users.length == 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("根据工号或用户名: %s,没有找到代理用户。", "ProxyUserUtil_5", "isc-iscb-platform-core"), proxy_user));
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("根据工号或用户名: %s,找到多个代理用户。", "ProxyUserUtil_6", "isc-iscb-platform-core"), proxy_user));
        }
    }

    /**
     * An instance method that clears the static cache shared by every instance.
     */
    public void clearCollection() {
        USER_CACHE.clear();
    }
}
