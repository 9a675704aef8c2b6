package kd.isc.iscb.platform.core.connector.k3cloud.attachment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.fileservice.FileServiceFactory;
import kd.isc.iscb.platform.core.connector.k3cloud.CheckResult;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 把源数据的附件（保存数据模型中的 $file_list：name、type、srcUrl）上传到星空单据
 */
public class K3CloudAttachmentUtil {

	@SuppressWarnings("unchecked")
	public static void bindAttachment(K3CloudProxyContext ctx, String entity, Object id, Map<String, Object> saveBody) {
		// With no Model or no $file_list, nothing is uploaded. An empty list likewise sends no
		// request.
		Map<String, Object> model = (Map<String, Object>) saveBody.get("Model");
		List<Map<String, Object>> files = model == null ? null : (List<Map<String, Object>>) model.get("$file_list");
		if (files == null) {
			return;
		}
		// The service name is appended directly to the remote URL.
		String url = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.AttachmentUpLoad.common.kdsvc";
		for (Map<String, Object> file : files) {
			Map<String, Object> param = new LinkedHashMap<String, Object>();
			// When type has text the file name is "name.type", e.g. "a" and "pdf" give "a.pdf".
			// Otherwise the name is used alone.
			param.put("FileName", D.s(file.get("type")) == null ? file.get("name") : file.get("name") + "." + file.get("type"));
			param.put("FormId", entity);
			// Each file is sent whole in one request, with IsLast true.
			param.put("IsLast", true);
			param.put("InterId", id);
			// The whole file is read into memory and Base64-encoded, which is about a third larger
			// than the file.
			param.put("SendByte", Base64.getEncoder().encodeToString(read(D.s(file.get("srcUrl")))));
			List<Object> params = Arrays.<Object>asList(param);
			Object response = NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params),
					CookieCache.get(ctx.getConfig()));
			// Each response is checked before the next file is sent.
			new CheckResult(ctx, params, url).check(response);
		}
	}

	private static byte[] read(String path) {
		// try-with-resources closes the stream. An IOException is rethrown through D.e.
		try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw D.e(e);
		}
	}
}
