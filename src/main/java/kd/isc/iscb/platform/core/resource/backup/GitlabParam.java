/*
 * Reads the backup repository settings from tenant properties at each call to get. Domain and
 * project id are required, and a missing one throws an IscBizException; the branch defaults to
 * master and the token may stay null, in which case requests go out without a PRIVATE-TOKEN
 * header.
 */
package kd.isc.iscb.platform.core.resource.backup;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 一键配置备份的 GitLab 仓库：租户参数 isc_gitlab_domain、isc_gitlab_project_id、isc_gitlab_branch、isc_gitlab_token
 */
public class GitlabParam {
	private final String domain;
	private final String projectId;
	private final String branch;
	private final String token;

	private GitlabParam(String domain, String projectId, String branch, String token) {
		this.domain = domain;
		this.projectId = projectId;
		this.branch = branch;
		this.token = token;
	}

	public static GitlabParam get() {
		String domain = ContextUtil.getTenantProperty("isc_gitlab_domain");
		String projectId = ContextUtil.getTenantProperty("isc_gitlab_project_id");
		if (domain == null || projectId == null) {
			throw new IscBizException(ResManager.loadKDString("未配置 GitLab（isc_gitlab_domain、isc_gitlab_project_id）。",
					"GitlabParam_0", "isc-iscb-platform-core"));
		}
		String branch = ContextUtil.getTenantProperty("isc_gitlab_branch");
		// Only a null branch falls back to master; any other value is kept as given.
		return new GitlabParam(domain, projectId, branch == null ? "master" : branch,
				ContextUtil.getTenantProperty("isc_gitlab_token"));
	}

	public String getDomain() {
		return domain;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getBranch() {
		return branch;
	}

	public String getToken() {
		return token;
	}
}
