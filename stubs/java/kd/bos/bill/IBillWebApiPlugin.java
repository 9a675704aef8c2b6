// Stand-in for the Cosmic platform's web-API plug-in: the host calls it for a custom service of the open platform.
package kd.bos.bill;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;

public interface IBillWebApiPlugin {
	ApiResult doCustomService(WebApiContext ctx);

	String getVersion();
}
