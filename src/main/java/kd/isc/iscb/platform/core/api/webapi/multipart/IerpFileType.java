/*
 * Singleton data type for attachment parameters: narrow passes null through and accepts only
 * strings, making sure each carries the "@IERP_FILE:" prefix. For example, "/a/b.txt" becomes
 * "@IERP_FILE:/a/b.txt", and an already prefixed value is kept as is. Any other type raises
 * UnsupportedOperationException with the value and its class, as forSave always does; forJson
 * returns its argument.
 */
package kd.isc.iscb.platform.core.api.webapi.multipart;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;

public class IerpFileType implements DataType {
	private IerpFileType() {
	}

	public static final IerpFileType INSTANCE = new IerpFileType();

	@Override
	public Object narrow(Object outerValue) {
		if (outerValue == null) {
			return null;
		}
		if (outerValue instanceof String) {
			String s = D.s(outerValue);
			if (s.startsWith("@IERP_FILE:")) {
				return s;
			} else {
				return "@IERP_FILE:" + s;
			}
		} else {
			String formatStr = ResManager.loadKDString(
					"苍穹附件类型的参数只支持String赋值,且格式应为/path/to/file （附件路径）,当前传入的值为：%1$s ，类型为：%2$s。",
					"IerpFileType_1", "isc-iscb-platform-core", new Object[0]);
			String message = String.format(formatStr, outerValue, outerValue.getClass().getName());
			throw new UnsupportedOperationException(message);
		}
	}

	@Override
	public Object forSave(Object innerValue) {
		throw new UnsupportedOperationException();
	}

	public Object forJson(Object object) {
		return object;
	}
}
