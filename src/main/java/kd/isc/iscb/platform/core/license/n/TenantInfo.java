/*
 * Holds one tenant's license state, built once from a LicenseTask. The constructor copies the
 * task's key, file type, version, flags, mode and counts, and derives the deadline and main
 * version. Expiry checks compare the current time with that deadline on every call. Product labels
 * are MultiLangEnumBridge values, translated each time a getter is called. Accounts are kept by id
 * in insertion order and created lazily through getOrCreateAccount. deductLicense moves licenses
 * from the unused count to the used count.
 */
package kd.isc.iscb.platform.core.license.n;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.isc.iscb.util.dt.D;

public class TenantInfo {
	private LicenseKey key;
	private String groupNumber;
	private MultiLangEnumBridge groupName;
	private MultiLangEnumBridge calcType;
	private String fileType;
	private MultiLangEnumBridge region;
	private String expiredDate;
	private String licenseVersion;
	private int licenseMainVersion;
	private int totalLicenseCount;
	private int usedLicenseCount;
	private int unusedLicenseCount;
	private long deadline;
	private boolean iscx_enabled;
	private int resourceLicenseCount;
	private boolean iscb_enabled;
	private int mode;

	private Map<String, AccountInfo> accounts = new LinkedHashMap<String, AccountInfo>();

	TenantInfo(LicenseTask task) {
		this.key = task.getKey();

		// 产品编号
		this.groupNumber = "PRO_ISC";
		// 产品名称
		this.groupName = new MultiLangEnumBridge("集成服务云分组", "TenantInfo_0",
				"isc-iscb-platform-core");

		this.calcType = new MultiLangEnumBridge("特性", "TenantInfo_1",
				"isc-iscb-platform-core");

		this.expiredDate = task.getExpiredDate();
		// The deadline is the parsed expiry date plus nine days minus one millisecond. If D.t
		// yields midnight of day X, the deadline is the last millisecond of day X+8.
		this.deadline = D.t(this.expiredDate).getTime() + 9 * 86400000L - 1;
		this.fileType = task.getFileType();
		this.region = new MultiLangEnumBridge("集成服务云", "TenantInfo_2", "isc-iscb-platform-core");

		this.licenseVersion = task.getVersion();

		this.iscx_enabled = task.iscxEnabled();
		this.iscb_enabled = task.iscbEnabled();

		this.mode = task.getLicenseMode();
		this.resourceLicenseCount = task.getResourceLicenseCount();
		// The main version is the integer part of the version as D.n reads it; "4.2" would give 4
		// if D.n parses it as a number. Any parse failure falls back to 3, which isNewLicense
		// treats as old.
		try {
			this.licenseMainVersion = D.n(this.licenseVersion).intValue();
		} catch (Exception e) {
			this.licenseMainVersion = 3;
		}

		// Every license starts unused, so total equals unused and used is zero.
		this.totalLicenseCount = this.unusedLicenseCount = task.getLicenseCount();
		this.usedLicenseCount = 0;
	}

	public boolean iscxEnabled() {
		return iscx_enabled;
	}

	public boolean iscbEnabled() {
		return iscb_enabled;
	}

	public int getLicenseMode() {
		return mode;
	}

	public int getLicenseMainVersion() {
		return this.licenseMainVersion;
	}

	/**
	 * The deadline millisecond itself still counts as valid; isExpired is the exact complement.
	 */
	public boolean isLicenseValid() {
		return System.currentTimeMillis() <= this.deadline;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() > this.deadline;
	}

	/**
	 * Returns -1 once the unused count reaches zero. Otherwise it moves one license to used and
	 * returns the new used count; the first call returns 1.
	 */
	int deductLicense() {
		if (this.unusedLicenseCount == 0) {
			return -1;
		}
		--this.unusedLicenseCount;
		++this.usedLicenseCount;
		return usedLicenseCount;
	}

	/**
	 * An existing account is returned as is, and the name passed in is ignored for it.
	 */
	AccountInfo getOrCreateAccount(String accountId, String name) {
		AccountInfo account = this.accounts.get(accountId);
		if (account == null) {
			account = new AccountInfo(this, accountId, name);
			this.accounts.put(accountId, account);
		}
		return account;
	}

	public AccountInfo getAccount(String accountId) {
		return this.accounts.get(accountId);
	}

	/**
	 * Returns null when the current request's account was never created here.
	 */
	public AccountInfo getCurrentAccount() {
		String accountId = RequestContext.get().getAccountId();
		return getAccount(accountId);
	}

	public LicenseKey getKey() {
		return this.key;
	}

	public String getId() {
		return this.key.getTenantId();
	}

	public String getGroupNumber() {
		return this.groupNumber;
	}

	public String getGroupName() {
		return this.groupName.loadKDString();
	}

	public String getFileType() {
		return this.fileType;
	}

	public String getCalcType() {
		return this.calcType.loadKDString();
	}

	public String getRegion() {
		return this.region.loadKDString();
	}

	public long getDeadline() {
		return this.deadline;
	}

	public String getExpiredDate() {
		return this.expiredDate;
	}

	public String getLicenseVersion() {
		return this.licenseVersion;
	}

	public int getTotalLicenseCount() {
		return this.totalLicenseCount;
	}

	public int getUsedLicenseCount() {
		return this.usedLicenseCount;
	}

	public int getUnusedLicenseCount() {
		return this.unusedLicenseCount;
	}

	/**
	 * A read-only view that still reflects accounts added later.
	 */
	public Map<String, AccountInfo> getAccounts() {
		return Collections.unmodifiableMap(this.accounts);
	}

	/**
	 * Only a main version above 3 counts as new, so the fallback value 3 does not.
	 */
	public boolean isNewLicense() {
		return licenseMainVersion > 3;
	}

	/**
	 * Checks the total count, not the unused count, so a fully used license still counts as valid
	 * until it expires.
	 */
	public boolean hasValidLicense() {
		return getTotalLicenseCount() > 0 && !isExpired();
	}

	public int getResourceLicenseCount() {
		return this.resourceLicenseCount;
	}

	public Timestamp getStartTime() {
		return START_TIME;
	}

	/**
	 * Set when the class loads, so every TenantInfo returns the same start time.
	 */
	private static final Timestamp START_TIME = new Timestamp(System.currentTimeMillis());
}
