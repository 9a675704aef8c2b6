/*
 * Keeps one TenantInfo per LicenseKey taken from the current request context, recording which
 * connections hold licenses. A tenant is built by loading every database link and MQ server,
 * sorting them by create time and feeding them one by one into account and group objects. Those
 * objects draw licenses from the LicenseTask of the same key. getTenant builds lazily, the refresh
 * methods rebuild and replace the entry, and clear drops all entries.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.ProxyUserPermTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;

/**
 * 缓存各租户的连接许可使用信息
 */
public class LicenseCache {

	private static final String ACCOUNT_NUMBER = "accountNumber";

	private static final String DATABASE_TYPE = "database_type";

	private static final String ACCOUNT_ID = "accountId";
	private static final String ACCOUNT_NAME = "accountName";

	private static final String IS_MQ = "isMQ";
	private static final String TYPE = "type";
	private static final String ID = "id";
	private static final String NUMBER = "number";
	private static final String NAME = "name";

	private static final String MQ_SERVER_FIELDS = "id,"
			+ "createtime,"
			+ "type,"
			+ "number,"
			+ "name,"
			+ "license_sn,"
			+ "license_info";
	
	private static final String DB_LINK_FIELDS = "id,"
			+ "createtime,"
			+ "database_type,"
			+ "number,"
			+ "name,"
			+ "ierp_proxy_user,"
			+ "has_assign_perm,"
			+ "license_sn,"
			+ "license_info";

	private static final String CREATE_TIME = "createtime";

	/**
	 * Builds on first use for the current context, without forcing the license data to be re-read.
	 */
	public static TenantInfo getTenant() {
		LicenseKey key = new LicenseKey(RequestContext.get());
		TenantInfo tenant = tenants.get(key);
		if (tenant == null) {
			tenant = createTenant(false);
			tenants.put(key, tenant);
		}
		return tenant;
	}

	/**
	 * Rebuilds and replaces the entry after re-reading license data through
	 * LicenseTask.getTask(true); refreshTenant2 rebuilds using the license data already held.
	 */
	public static TenantInfo refreshTenant() {
		LicenseKey key = new LicenseKey(RequestContext.get());
		TenantInfo tenant = createTenant(true);
		tenants.put(key, tenant);
		return tenant;
	}
	
	public static TenantInfo refreshTenant2() {
		LicenseKey key = new LicenseKey(RequestContext.get());
		TenantInfo tenant = createTenant(false);
		tenants.put(key, tenant);
		return tenant;
	}
	
	/**
	 * Runs refreshTenant2 as a light task with a fresh random id, so the caller does not wait for
	 * the connections to load.
	 */
	public static void asyncRefreshTenant() {
		final String id = UUID.randomUUID().toString();
		LightTaskManager.submit(new LightTask() {
			
			@Override
			public String getId() {
				return id;
			}
			
			@Override
			public void run() {
				refreshTenant2();
			}
			
		});
	}

	/**
	 * getTenant, refreshTenant2 and the loaders all read RequestContext.get(), so a context for
	 * the given account and tenant is created and restored before the refresh is queued.
	 */
	public static void refreshTenantForMQ(String tenant, String account) {
		RequestContext ctx = ContextUtil.createRequestContext(account, tenant);
		RequestContextCreator.restoreForMQ(ctx);
		asyncRefreshTenant();
	}
	
	public static void clear() {
		tenants.clear();
	}

	private static TenantInfo createTenant(boolean forceRefresh) {
		List<Map<String, Object>> list = loadAllConnections();
		TenantInfo tenant = new TenantInfo(LicenseTask.getTask(forceRefresh));
		// Items arrive oldest first, so earlier connections draw licenses before later ones when
		// the pool or a group budget runs out.
		for (Map<?, ?> item : list) {
			String accountId = (String) item.get(ACCOUNT_ID);
			String accountName = (String) item.get(ACCOUNT_NAME);
			AccountInfo c = tenant.getOrCreateAccount(accountId, accountName);
			// These casts rely on the keys and value types written by toMap.
			boolean isMQ = (Boolean) item.get(IS_MQ);
			String type = (String) item.get(TYPE);
			GroupInfo group = c.getOrCreateGroup(type, isMQ);
			long id = ((Long) item.get(ID));
			String number = (String) item.get(NUMBER);
			String name = (String) item.get(NAME);
			Date createTime = D.t(item.get(CREATE_TIME));
			group.addConnection(id, type, number, name, createTime);
		}
		return tenant;
	}

	private static List<Map<String, Object>> loadAllConnections() {
		List<Map<String, Object>> list = loadConnections();
		// Sorts ascending by create time across both sources. For example, links created at t=5
		// and t=2 and an MQ server created at t=3 load in the order 2, 3, 5.
		list.sort(new Comparator<Map<String, Object>>() {
		    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
		        long time1 = D.l(o1.get(CREATE_TIME));
		        long time2 = D.l(o2.get(CREATE_TIME));
		        return Long.compare(time1, time2);
		    }
		});
		return list;
	}

	/**
	 * get all connections
	 * 
	 * @return
	 */
	private static List<Map<String, Object>> loadConnections() {
		RequestContext ctx = RequestContext.get();
		Account c = AccountUtils.getAccountById(ctx.getAccountId());
		DynamicObject[] isc_database_links = BusinessDataServiceHelper.load("isc_database_link", DB_LINK_FIELDS, null);
		DynamicObject[] isc_mq_servers = BusinessDataServiceHelper.load("isc_mq_server", MQ_SERVER_FIELDS, null);
		
		// Each load also queues a ProxyUserPermTask over the same records for this account, with a
		// delay argument of 1.
		ScheduleManager.submit(new ProxyUserPermTask(isc_database_links, isc_mq_servers, ctx.getAccountId()), 1);
		
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(isc_database_links.length + isc_mq_servers.length);
		for (DynamicObject object : isc_database_links) {
			list.add(toMap(c, object, false));
		}
		for (DynamicObject object : isc_mq_servers) {
			list.add(toMap(c, object, true));
		}
		return list;
	}

	/**
	 * Flattens a record into the keys createTenant reads. MQ servers keep their type in type and
	 * database links in database_type, and every record is attributed to the current account.
	 */
	private static Map<String, Object> toMap(Account c, DynamicObject obj, boolean isMQ) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put(ID, D.l(obj.getPkValue()));
		item.put(TYPE, obj.getString(isMQ ? TYPE : DATABASE_TYPE));
		item.put(NUMBER, obj.getString(NUMBER));
		item.put(NAME, obj.getString(NAME));
		item.put(ACCOUNT_ID, c.getAccountId());
		item.put(ACCOUNT_NUMBER, c.getAccountNumber());
		item.put(ACCOUNT_NAME, c.getAccountName());
		item.put(IS_MQ, isMQ);
		item.put(CREATE_TIME, obj.get(CREATE_TIME));
		return item;
	}
	
	private static final Map<LicenseKey, TenantInfo> tenants = new ReadLockFreeMap<>();

}
