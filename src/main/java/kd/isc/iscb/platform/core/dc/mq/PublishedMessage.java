/*
 * Carries one outgoing message's bytes and charset, and writes the publish outcome for its row
 * straight to t_isc_mq_data_published by fid. Servers call setSuccess or setFailed once the send
 * result is known. Each call runs its own update on an ISCB connection.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.nio.charset.Charset;
import java.sql.Types;
import java.util.Arrays;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 要发布的消息（isc_mq_data_published）：发布结果记为 S 成功、F 失败
 */
public class PublishedMessage {
	private final long dataId;
	private final byte[] data;
	private final Charset charset;

	public PublishedMessage(long dataId, byte[] data, Charset charset) {
		this.dataId = dataId;
		this.data = data;
		this.charset = charset;
	}

	public byte[] getData() {
		return data;
	}

	public Charset getCharset() {
		return charset;
	}

	public void setSuccess() {
		// Success writes null to both stack trace columns, clearing any trace from an earlier
		// failure.
		setState("S", null);
	}

	public void setFailed(Throwable error) {
		setState("F", StringUtil.toString(error));
	}

	private void setState(String state, String stackTrace) {
		java.sql.Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn,
					"UPDATE t_isc_mq_data_published SET fstate=?, fstack_trace=?, fstack_trace_tag=? WHERE fid=?",
					Arrays.asList(state, StringUtil.trim(stackTrace, 255), stackTrace, dataId),
					Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
		} finally {
			// Closed in finally so the connection is released even when the update throws.
			DbUtil.close(cn, true);
		}
	}
}
