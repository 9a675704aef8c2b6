/*
 * A toolkit whose isFor returns false for every object.
 */
package kd.isc.iscb.platform.core.connector.ftp.script;

import kd.isc.iscb.util.script.core.AbstractToolKit;

/**
 * 工具包：FTP 文件操作（只在本模块注册，其函数由其它模块提供）
 */
public class FtpToolKit extends AbstractToolKit {
	@Override
	public boolean isFor(Object object) {
		return false;
	}
}
