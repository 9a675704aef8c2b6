/*
 * Cache key built from the tenant and account of a request context; equality and hash use both
 * ids, so two accounts of one tenant give different keys, and null ids are allowed.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Objects;

import kd.bos.context.RequestContext;

/**
 * 许可缓存的键：租户与账套
 */
public final class LicenseKey {
	private final String tenantId;
	private final String accountId;

	public LicenseKey(RequestContext ctx) {
		this.tenantId = ctx.getTenantId();
		this.accountId = ctx.getAccountId();
	}

	public String getTenantId() {
		return tenantId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LicenseKey && Objects.equals(tenantId, ((LicenseKey) o).tenantId)
				&& Objects.equals(accountId, ((LicenseKey) o).accountId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tenantId, accountId);
	}

	@Override
	public String toString() {
		return tenantId + "/" + accountId;
	}
}
