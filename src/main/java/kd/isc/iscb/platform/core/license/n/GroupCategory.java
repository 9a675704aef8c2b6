/*
 * Sorts connections into four license categories and gives each its rules: which connection types
 * cost no license, how many tenant licenses one group may draw, and whether the group holds MQ
 * servers. getCategory picks the category from the MQ flag and the connector factory found for the
 * type. GroupInfo then consults the chosen constant through isFree and maxLicenseBudgetCount as it
 * adds connections.
 */
package kd.isc.iscb.platform.core.license.n;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.ischub.job.EventLogCleaner;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.util.misc.StringUtil;

public enum GroupCategory {

	BIZ_WEBAPI() {

		private final Log logger = LogFactory.getLog(EventLogCleaner.class);

		@Override
		public boolean isFree(String connectionType) {
			// Types starting with SCM- that are not in the fixed list are free only if the remote
			// SCM license check says so; all other types use the fixed list alone.
			if (connectionType.startsWith("SCM-")) {
				return iscFreeLicense(connectionType) || checkMalEcLicense(connectionType);
			} else {
				return iscFreeLicense(connectionType);
			}
		}

		private boolean iscFreeLicense(String connectionType) {
			return "CloudHub".equals(connectionType) || "SCM-JD".equals(connectionType)
					|| "SCM-SN".equals(connectionType) || "SCM-XY".equals(connectionType)
					|| "SCM-CG".equals(connectionType) || "SCM-DL".equals(connectionType)
					|| "TMS_KD100".equals(connectionType) || "TAXC-ZWY".equals(connectionType)
					|| "TAXC-GZTAX".equals(connectionType) || "SCM-JDPRO".equals(connectionType)
					|| "SCM-XFS".equals(connectionType);
		}

		// Any failure of the remote call is logged and treated as not free, so the connection is
		// charged a license. This includes a null result, which fails unboxing inside the try.
		private boolean checkMalEcLicense(String connectionType) {
			try {
				return (Boolean) DispatchServiceHelper.invokeBizService("scm", "mal", "MalLicenseCheckService",
						"checkMalEcLicense", new Object[] { connectionType });
			} catch (Exception e) {
				logger.warn("isc_get_malEcLicense_failed，连接类型【" + connectionType + "】，调用SCM获取许可微服务失败, 原因："
						+ StringUtil.getCascadeMessage(e), e);
				return false;
			}
		}

		@Override
		public int maxLicenseBudgetCount(GroupInfo group) {
			// Under the old license scheme a group draws at most one tenant license, so every
			// later charged connection in it shares that one; under the new scheme each charged
			// connection draws its own.
			if (group.getAccount().getTenant().isNewLicense()) {
				return Integer.MAX_VALUE;
			} else {
				return 1;
			}
		}

		@Override
		public boolean isMQ() {
			return false;
		}

	},

	BIZ_DEDICATED() {

		@Override
		public boolean isFree(String connectionType) {
			return "self".equals(connectionType) || "DummyConnector".equals(connectionType)
					|| "isc_hub".equals(connectionType) || "KDB".equals(connectionType)
					|| "CurrentDB".equals(connectionType);
		}

		@Override
		public int maxLicenseBudgetCount(GroupInfo group) {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isMQ() {
			return false;
		}

	},

	BIZ_OTHER() {

		@Override
		public boolean isFree(String connectionType) {
			return false;
		}

		@Override
		public int maxLicenseBudgetCount(GroupInfo group) {
			if (group.getAccount().getTenant().isNewLicense()) {
				return Integer.MAX_VALUE;
			} else {
				return 1;
			}
		}

		@Override
		public boolean isMQ() {
			return false;
		}

	},

	MQ_SERVER() {

		@Override
		public boolean isFree(String connectionType) {
			return "InternalRabbit".equals(connectionType);
		}

		@Override
		public int maxLicenseBudgetCount(GroupInfo group) {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isMQ() {
			return true;
		}

	};

	public abstract boolean isMQ();

	public abstract boolean isFree(String connectionType);

	/**
	 * 计算指定 GroupInfo 内最大可分的许可额度
	 * 
	 * @param group
	 * @return
	 */
	public abstract int maxLicenseBudgetCount(GroupInfo group);

	/**
	 * The MQ flag wins over the type: an MQ server is always MQ_SERVER, whatever its type.
	 */
	public static GroupCategory getCategory(String connectionType, boolean isMQ, String account) {
		if (isMQ) {
			return MQ_SERVER;
		} else {
			return getBizSystemCategory(connectionType, account);
		}
	}

	private static GroupCategory getBizSystemCategory(String connectionType, String account) {
		ConnectionFactory factory = DatabaseType.find(connectionType, account);
		if (factory == null) {
			return BIZ_OTHER;
		} else {
			String factoryPackage = factory.getClass().getPackage().getName();
			// WebApiConnectionFactory's package starts with ConnectionFactory's package, so this
			// exact-class test must come before the prefix test or web API types would fall into
			// BIZ_DEDICATED.
			if (factory.getClass() == WebApiConnectionFactory.class) {
				return BIZ_WEBAPI;
			} else if (factoryPackage.startsWith(ConnectionFactory.class.getPackage().getName())) {
				return BIZ_DEDICATED;
			} else {
				return BIZ_OTHER;
			}
		}
	}

}
