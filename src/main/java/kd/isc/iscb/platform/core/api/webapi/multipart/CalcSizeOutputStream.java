/*
 * Wraps an output stream and keeps a running count of the bytes passed through it, throwing a
 * business exception once the count goes past the configured maximum data size.
 */
package kd.isc.iscb.platform.core.api.webapi.multipart;

import java.io.IOException;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.except.IscBizException;

public class CalcSizeOutputStream extends OutputStream {
	private OutputStream out;
	private long size;
	private long maxSize = DataFileUtils.getMaxDataSize();

	public CalcSizeOutputStream(OutputStream out) {
		this.out = out;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		checkMaxSize(1);
	}

	@Override
	public void write(byte[] b) throws IOException {
		out.write(b);
		checkMaxSize(b.length);
	}

	/**
	 * The bytes are written before this check runs, so the chunk that crosses the limit still
	 * reaches the wrapped stream before the exception is thrown.
	 */
	private void checkMaxSize(int length) {
		size += length;
		if(size > maxSize) {
			throw new IscBizException(String.format(ResManager.loadKDString("报文的大小超出限制（%s字节），此措施是为了限制报文大小以降低系统OOM的风险。建议解决办法：调整业务处理避免发送超大报文，或联系管理员调整JVM系统参数 ISC_MAX_DATA_SIZE （单位：字节）提高上限。", "CalcSizeOutputStream_1", "isc-iscb-platform-core", new Object[0]), maxSize));
		}
	}
}
