/*
 * Compares an object's estimated size with ISC_MAX_DATA_SIZE, read on each call; a value exactly
 * at the limit, 104857600 bytes by default, is not over.
 */
package kd.isc.iscb.platform.core.fn.ext;

import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.misc.mem.MemoryControl;
import kd.isc.iscb.util.misc.mem.ObjectSizeCalculator;

/**
 * 内存管控：值的估算大小超过数据大小的上限（ISC_MAX_DATA_SIZE）时超限
 */
public class DefaultMemoryControl extends MemoryControl {
	@Override
	public boolean isOverLimit(Object value) {
		return ObjectSizeCalculator.getObjectSize(value) > DataFileUtils.getMaxDataSize();
	}
}
