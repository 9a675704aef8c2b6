// Stand-in for the Cosmic platform's request context: the caller's ids and language, bound to the thread.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<RequestContext>();

	private String accountId;
	private String tenantId;
	private String tenantCode;
	private String userId;
	private String userName;
	private String userType;
	private String userOpenId;
	private String uid;
	private String traceId;
	private String userAgent;
	private long orgId;
	private Lang lang = Lang.zh_CN;

	/** The thread's context; a thread without one gets an empty context. */
	public static RequestContext get() {
		RequestContext ctx = CURRENT.get();
		if (ctx == null) {
			ctx = new RequestContext();
			CURRENT.set(ctx);
		}
		return ctx;
	}

	public static void set(RequestContext ctx) {
		CURRENT.set(ctx);
	}

	public RequestContext copy() {
		RequestContext ctx = new RequestContext();
		ctx.accountId = accountId;
		ctx.tenantId = tenantId;
		ctx.tenantCode = tenantCode;
		ctx.userId = userId;
		ctx.userName = userName;
		ctx.userType = userType;
		ctx.userOpenId = userOpenId;
		ctx.uid = uid;
		ctx.traceId = traceId;
		ctx.userAgent = userAgent;
		ctx.orgId = orgId;
		ctx.lang = lang;
		return ctx;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getTenantCode() {
		return tenantCode;
	}

	public void setTenantCode(String tenantCode) {
		this.tenantCode = tenantCode;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public long getCurrUserId() {
		return userId == null || userId.isEmpty() ? 0 : Long.parseLong(userId);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getUserOpenId() {
		return userOpenId;
	}

	public void setUserOpenId(String userOpenId) {
		this.userOpenId = userOpenId;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public Lang getLang() {
		return lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}
}
