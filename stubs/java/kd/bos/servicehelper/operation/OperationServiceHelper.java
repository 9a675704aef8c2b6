// Stand-in for the Cosmic platform's operation service: the standard operations of a bill on the stand-in database.
// save checks that the number (or billno) is filled and saves; submit, unsubmit, audit and unaudit move billstatus
// (A draft, B submitted, C audited) where the entity has one; delete removes rows that are not audited. A row that
// fails gets the message "number: text" with its key; the others go on.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
	public static OperationResult executeOperate(String operation, String entity, Object[] ids, OperateOption option) {
		List<DynamicObject> objects = new ArrayList<DynamicObject>();
		OperationResult result = new OperationResult();
		for (Object id : ids) {
			DynamicObject o = BusinessDataServiceHelper.loadSingle(entity, null, new QFilter[] { new QFilter("id", "=", id) });
			if (o == null) {
				result.addError(id, "数据不存在或已删除。");
			} else {
				objects.add(o);
			}
		}
		return execute(operation, entity, objects.toArray(new DynamicObject[0]), result);
	}

	public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects,
			OperateOption option) {
		return execute(operation, entity, objects, new OperationResult());
	}

	private static OperationResult execute(String operation, String entity, DynamicObject[] objects,
			OperationResult result) {
		boolean known = EntityMetadataCache.getDataEntityOperate(entity).stream()
				.anyMatch(op -> operation.equals(op.get("key")));
		for (DynamicObject o : objects) {
			String error = known ? run(operation, entity, o) : "操作“" + operation + "”不存在。";
			if (error == null) {
				result.getSuccessPkIds().add(o.getPkValue());
			} else {
				result.addError(o.getPkValue(), number(o) + ": " + error);
			}
		}
		return result;
	}

	private static String run(String operation, String entity, DynamicObject o) {
		boolean hasStatus = o.containsProperty("billstatus");
		String status = hasStatus ? o.getString("billstatus") : null;
		switch (operation) {
		case "save":
			if (number(o) == null || number(o).trim().isEmpty()) {
				return "编码不能为空。";
			}
			if (hasStatus && (status == null || status.isEmpty())) {
				o.set("billstatus", "A");
			}
			break;
		case "submit":
			return move(o, hasStatus, "A", "B", "只有暂存的单据才能提交。");
		case "unsubmit":
			return move(o, hasStatus, "B", "A", "只有已提交的单据才能撤销。");
		case "audit":
			return move(o, hasStatus, "B", "C", "只有已提交的单据才能审核。");
		case "unaudit":
			return move(o, hasStatus, "C", "A", "只有已审核的单据才能反审核。");
		case "delete":
			if ("C".equals(status)) {
				return "已审核的单据不能删除。";
			}
			ORM.create().delete(entity, new QFilter[] { new QFilter("id", "=", o.getPkValue()) });
			return null;
		default:
		}
		SaveServiceHelper.save(new DynamicObject[] { o });
		return null;
	}

	private static String move(DynamicObject o, boolean hasStatus, String from, String to, String error) {
		if (hasStatus) {
			if (!from.equals(o.getString("billstatus"))) {
				return error;
			}
			o.set("billstatus", to);
			SaveServiceHelper.save(new DynamicObject[] { o });
		}
		return null;
	}

	private static String number(DynamicObject o) {
		return o.containsProperty("number") ? o.getString("number")
				: o.containsProperty("billno") ? o.getString("billno") : String.valueOf(o.getPkValue());
	}
}
