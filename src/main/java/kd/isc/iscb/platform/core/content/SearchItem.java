/*
 * Records where one keyword was found inside one resource, and turns that record into a row of
 * values for storage. A searcher creates the item and calls addLocation for each field it tests;
 * any recorded location marks the item as matched, and nothing clears that flag. values() builds
 * the row, including a short location description made by the resource type's searcher and a JSON
 * tag of all locations. It aborts with a business exception when that tag grows too long.
 */
package kd.isc.iscb.platform.core.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class SearchItem {

	/**
	 * Generated once at construction and used as the first value of the row.
	 */
	private long id = ID.genLongId();
	private ResourceType resourceType;
	private Object resourceId;
	private List<Map<String, Object>> locations;
	private boolean matched;
	private String keyword;

	public SearchItem(ResourceType resourceType, Object resourceId, String keyword) {
		this.resourceType = resourceType;
		this.resourceId = resourceId;
		this.locations = new ArrayList<>();
		this.matched = false;
		this.keyword = keyword;
	}

	public Object getResourceId() {
		return resourceId;
	}

	public String getKeyword() {
		return keyword;
	}

	public void addLocation(Map<String, Object> location) {
		locations.add(location);
		this.matched = true;
	}

	/**
	 * A plain case-sensitive substring test on the field's string form; a null value never
	 * matches. The field's display name comes from the searcher's field map, so a field missing
	 * from that map gets a null name.
	 */
	public boolean addLocation(DataRow dataRow, String fieldNumber) {
		String s = D.s(dataRow.get(fieldNumber));
		if (s != null && s.contains(keyword)) {
			Map<String, Object> location = new HashMap<>();
			location.put("fieldNumber", fieldNumber);
			location.put("fieldName", resourceType.searcher().getFieldMap().get(fieldNumber));
			addLocation(location);
			return true;
		}
		return false;
	}

	public String getLocationDesc() {
		String desc = resourceType.searcher().makeLocationDesc(locations);
		return StringUtil.trim(desc, 80);
	}

	public List<Object> values() {
		return Arrays.asList(id, resourceType.name(), resourceId, "D", getLocationDesc(), makeLocationTag(), keyword,
				RequestContext.get().getCurrUserId());
	}

	/**
	 * When the JSON passes 1000 characters, the row is not built. Instead the resource's name and
	 * number are read by id from the entity named after the resource type, and a message naming
	 * the keyword, type title, name and number is thrown.
	 */
	private String makeLocationTag() {
		String tag = Json.toString(locations);
		if (tag.length() > 1000) {
			String multi = ResManager.loadKDString(
					"根据关键词【%1$s】检索%2$s【%3$s(%4$s)】命中的位置过多，已终止检索，请重新调整关键词以使命中位置信息更精确。", "SearchItem_1",
					"isc-iscb-platform-core");
			QFilter qFilter = new QFilter("id", "=", resourceId);
			DynamicObject obj = QueryServiceHelper.queryOne(resourceType.name(), "number,name", new QFilter[] {qFilter});
			String tips = String.format(multi, keyword, resourceType.getTitle(), obj.get("name"), obj.get("number"));

			throw new IscBizException(tips);
		}
		return tag;
	}

	public boolean isMatched() {
		return matched;
	}

}
