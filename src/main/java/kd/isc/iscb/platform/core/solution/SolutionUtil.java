/*
 * Supports importing solutions from the resource center into local data. Resource lists are split
 * by full key (entity name plus primary key) into main resources and dependent ones. Paged
 * category and domain downloads feed each row to ImportDynamicObject. A solution is saved by
 * importing its referenced and main resource records first, then the solution record itself;
 * isOmitted and uploadLogo let a caller skip unchanged solutions and store the logo locally before
 * that save.
 */
package kd.isc.iscb.platform.core.solution;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class SolutionUtil {

	/**
	 * 所有资源（已排序）中的主资源，保持排序
	 */
	public static List<DynamicObject> getMainResources(List<DynamicObject> all, List<DynamicObject> main) {
		// Membership is by full key, not object identity, so a main resource matches any object in
		// all with the same entity and primary key.
		Set<String> keys = keys(main);
		List<DynamicObject> list = new ArrayList<DynamicObject>();
		// Iterating all rather than main keeps the order of all; main objects absent from all are
		// dropped.
		for (DynamicObject o : all) {
			if (keys.contains(getFullKey(o))) {
				list.add(o);
			}
		}
		return list;
	}

	/**
	 * 所有资源（已排序）中的依赖资源：完整标识 -&gt; 资源
	 */
	public static Map<String, DynamicObject> convertToMap(List<DynamicObject> all, List<DynamicObject> main) {
		Set<String> keys = keys(main);
		// LinkedHashMap keeps the order of all; for duplicate full keys the later object replaces
		// the earlier one but keeps its position.
		Map<String, DynamicObject> map = new LinkedHashMap<String, DynamicObject>();
		for (DynamicObject o : all) {
			String key = getFullKey(o);
			if (!keys.contains(key)) {
				map.put(key, o);
			}
		}
		return map;
	}

	public static String getFullKey(String entity, Object pk) {
		// e.g. entity isc_solution_category with pk 100 gives isc_solution_category#100.
		return entity + "#" + pk;
	}

	private static String getFullKey(DynamicObject o) {
		return getFullKey(o.getDataEntityType().getName(), o.getPkValue());
	}

	private static Set<String> keys(List<DynamicObject> objects) {
		Set<String> keys = new HashSet<String>();
		for (DynamicObject o : objects) {
			keys.add(getFullKey(o));
		}
		return keys;
	}

	/**
	 * 资源的时间字段
	 */
	public static String getTimeField(String entity) {
		// Two entities use their own time column; every other entity uses modifytime.
		switch (entity) {
		case "isc_apic_permission":
			return "created_time";
		case "iscx_resource_ext":
			return "extended_time";
		default:
			return "modifytime";
		}
	}

	/**
	 * 从资源中心更新解决方案分类
	 */
	public static void updateSolutionCategory() {
		importPages("kapi/v2/kdec/iscb/isc_solution_category/query_category_list", "isc_solution_category");
	}

	/**
	 * 从资源中心更新解决方案领域
	 */
	public static void updateSolutionDomain() {
		importPages("kapi/v2/kdec/iscb/isc_solution_domain/query_domain_list", "isc_solution_domain");
	}

	private static void importPages(String api, String entity) {
		Map<String, Object> param = new HashMap<String, Object>(2);
		param.put("pageSize", PublicResourceUtil.DEFAULT_PAGE_SIZE);
		// Pages are requested from 1 upward until a page comes back empty; the same map is reused
		// and only pageNo changes.
		for (int pageNo = 1;; pageNo++) {
			param.put("pageNo", pageNo);
			List<Map<String, Object>> rows = PublicResourceUtil.queryListByGet(api, param);
			if (rows.isEmpty()) {
				return;
			}
			for (Map<String, Object> row : rows) {
				// Tags each row with its target entity so the import knows where to store it.
				row.put("$entityname", entity);
				ImportDynamicObject.executeImport(row);
			}
		}
	}

	/**
	 * 本地方案和云端一致（修改时间相同），不需要更新
	 */
	public static boolean isOmitted(Map<String, Object> solution) {
		// Both times must be present and equal; a missing cloud time, or a solution not yet stored
		// locally, means it is not omitted.
		Timestamp cloudTime = D.t(solution.get("modifytime"));
		DynamicObject local = QueryServiceHelper.queryOne("isc_solution_center_m", "modifytime",
				new QFilter[] { new QFilter("id", "=", D.l(solution.get("id"))) });
		return cloudTime != null && local != null && cloudTime.equals(D.t(local.get("modifytime")));
	}

	/**
	 * 把云端的方案图标保存到本地文件服务，方案的 logo 改为本地路径
	 */
	public static void uploadLogo(Map<String, Object> solution) {
		String logo = D.s(solution.get("logo"));
		// Only values starting with http are fetched; a null or non-http logo is left as is.
		if (logo == null || !logo.startsWith("http")) {
			return;
		}
		// The file name is the text after the last slash, e.g. a/b/logo.png gives logo.png.
		String name = logo.substring(logo.lastIndexOf('/') + 1);
		try (InputStream in = new URL(logo).openStream()) {
			String path = "/isc/solution/" + solution.get("id") + "/" + name;
			// The logo entry is replaced by what the attachment file service returns for the
			// upload.
			solution.put("logo", FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, in)));
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	/**
	 * 保存方案的引用资源、主资源（资源内容为 dts 文本），再保存方案本身
	 */
	@SuppressWarnings("unchecked")
	public static void saveSolutionAndResource(Map<String, Object> solution) {
		// Referenced resources are imported before main ones, and both before the solution record.
		importResources((List<Map<String, Object>>) solution.get("ref_resources"), "ref_res_");
		importResources((List<Map<String, Object>>) solution.get("main_resources"), "main_res_");
		// $id carries the solution id as a long for the import.
		solution.put("$id", D.l(solution.get("id")));
		solution.put("$entityname", "isc_solution_center_m");
		ImportDynamicObject.executeImport(solution);
	}

	private static void importResources(List<Map<String, Object>> resources, String prefix) {
		if (resources == null) {
			return;
		}
		for (Map<String, Object> res : resources) {
			// Each item produced by toList from the content text is parsed as one JSON record; the
			// prefix selects the ref_res_ or main_res_ columns.
			for (String line : ImportDynamicObject.toList(D.s(res.get(prefix + "content_tag")))) {
				Map<String, Object> record = Json.toObject(line);
				// putIfAbsent keeps an entity name already in the record and falls back to the
				// resource's type_id only when none is set.
				record.putIfAbsent("$entityname", res.get(prefix + "type_id"));
				ImportDynamicObject.executeImport(record);
			}
		}
	}
}
