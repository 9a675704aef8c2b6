// Stand-in for the Cosmic platform's licence check result.
package kd.bos.license.api;

public class LicenseCheckResult {
	private final boolean hasLicense;

	public LicenseCheckResult(boolean hasLicense) {
		this.hasLicense = hasLicense;
	}

	public boolean getHasLicense() {
		return hasLicense;
	}
}
