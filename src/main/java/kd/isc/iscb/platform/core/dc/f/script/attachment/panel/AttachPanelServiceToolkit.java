/*
 * Registers an attachment panel toolkit whose isFor returns false for every object, so it matches
 * nothing.
 */
package kd.isc.iscb.platform.core.dc.f.script.attachment.panel;

import kd.isc.iscb.util.script.core.AbstractToolKit;

/**
 * 工具包：附件面板的操作（只在本模块注册，其函数由其它模块提供）
 */
public class AttachPanelServiceToolkit extends AbstractToolKit {
	@Override
	public boolean isFor(Object object) {
		return false;
	}
}
