/*
 * Supplements a source row after it is read: registerLine receives the copy parameters, and
 * decorate adds to a row map using the source provider.
 */
package kd.isc.iscb.platform.core.dc.e.s;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;

/**
 * 读取源数据后对源数据的补充（如分录表）
 */
public interface SourceDataDecorator {
	void registerLine(DataCopyParam param);

	void decorate(Map<String, Object> data, DataCopyProvider provider);
}
