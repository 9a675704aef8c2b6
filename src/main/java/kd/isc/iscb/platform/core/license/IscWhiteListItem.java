/*
 * Wraps one isc_white_list row read from cache for a resource type and key. isValid recomputes the
 * entry's state through IscWhiteListUtil, saves it when it differs from the loaded state, and
 * answers from the recomputed state.
 */
package kd.isc.iscb.platform.core.license;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 资源的白名单（isc_white_list）
 */
public class IscWhiteListItem {
	private final long id;
	private final String type;
	private final long spk;
	private final String hash;
	private final String sign;
	private final String state;

	private IscWhiteListItem(DynamicObject o) {
		this.id = o.getLong("id");
		this.type = o.getString("type");
		// spk is stored as text; a value that is not a whole number makes parseLong throw here.
		this.spk = Long.parseLong(o.getString("spk"));
		this.hash = o.getString("hash");
		this.sign = o.getString("sign");
		this.state = o.getString("state");
	}

	/**
	 * 资源的白名单，没有时为 null
	 */
	public static IscWhiteListItem get(String type, long id) {
		DynamicObject o = BusinessDataServiceHelper.loadSingleFromCache("isc_white_list", "id,type,spk,hash,sign,state",
				new QFilter[] { new QFilter("type", "=", type).and("spk", "=", String.valueOf(id)) });
		return o == null ? null : new IscWhiteListItem(o);
	}

	public boolean isValid() {
		return isValid(null);
	}

	/**
	 * 重新巡检白名单状态，状态变化时保存；巡检出错视为无效
	 */
	public boolean isValid(DynamicObject res) {
		String current;
		try {
			current = IscWhiteListUtil.getState(type, spk, hash, sign, res);
		} catch (Throwable e) {
			LogFactory.getLog(IscWhiteListItem.class).warn("white list " + id + " of " + type + "/" + spk + " is invalid.", e);
			current = IscWhiteListState.INVALID.name();
		}
		// Only a change is written, so a repeated check with the same result causes no update.
		if (!current.equals(state)) {
			IscWhiteListUtil.updateState(id, current);
		}
		return IscWhiteListUtil.isValid(current);
	}
}
