/*
 * Script function named "getIerpFileInfoByBillId" that returns AttachmentUtil's attachment list
 * for an entity name and a record id.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class GetIerpFileInfoByBillId implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Needs at least two arguments: the entity name, converted to a string, and the record id,
		// passed on unchanged. Fewer arguments raise an ArrayIndexOutOfBoundsException.
		String entity = D.s(args[0]);
		Object id = args[1];
		return AttachmentUtil.getAttachmentList(entity,id);
		
	}

	@Override
	public String name() {
		return "getIerpFileInfoByBillId";
	}

}
