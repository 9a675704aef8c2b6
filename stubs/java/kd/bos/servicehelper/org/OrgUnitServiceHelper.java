// Stand-in for the Cosmic platform's organisation service: the stand-in host has one root organisation.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
	/** Id of the stand-in host's root organisation. */
	public static final long ROOT_ORG_ID = 100000L;

	public static Long getRootOrgId() {
		return ROOT_ORG_ID;
	}
}
