/*
 * Writes multipart/form-data parts into a wrapper that counts bytes against the data size limit.
 * Each field gets a boundary line, then either a file part copied from an attachment or a plain
 * text part, then CRLF; close appends the final boundary. Strings are encoded with the given
 * charset, and a failure in any field is rethrown with the field name.
 */
package kd.isc.iscb.platform.core.api.webapi.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.quick.FormItem;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class MultipartOutputStream extends OutputStream {

	private final OutputStream out;
	private final String charset;
	private final String boundary;

	private static final String CRLF = "\r\n";
	private static final String CONTENT_DISPOSITION_TEMPLATE = "Content-Disposition: form-data; name=\"%s\"\r\n";
	private static final String CONTENT_DISPOSITION_FILE_TEMPLATE = "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\nContent-Type: application/octet-stream\r\n";


	public MultipartOutputStream(OutputStream out, String charset, String boundary) {
		this.out = new CalcSizeOutputStream(out);
		this.charset = charset;
		this.boundary = boundary;
	}

	public void write(String fieldName, String value) {
		try {
			innerWrite(fieldName, value);
		} catch (Exception e) {
			String formatStr = ResManager.loadKDString("处理multipart body字段【%1$s】出错，异常信息：", "MultipartOutputStream_1",
					"isc-iscb-platform-core", new Object[0]);
			String message = String.format(formatStr, fieldName);
			throw new IscBizException(message, e);
		}
	}

	private void innerWrite(String fieldName, String value) {
		writeBeginLine();
		// FormItem decides from the value whether the field refers to a file; for a file, the path
		// it yields is read through IerpFileContent.
		FormItem formItem = new FormItem(fieldName, value);
		if (formItem.isFile()) {
			writeIerpFileContent(fieldName, new IerpFileContent(formItem.getFilePath()));
		} else {
			writeStringValue(fieldName, value);
		}
		write(CRLF);
	}

	private void writeIerpFileContent(String fieldName, IerpFileContent fileContent) {
		write(String.format(CONTENT_DISPOSITION_FILE_TEMPLATE, fieldName, fileContent.getFileName()));
		// The header template already ends in CRLF, so this second CRLF makes the blank line that
		// separates the part headers from the content.
		write(CRLF);
		// File bytes are written back through this stream's own write methods, so they reach the
		// counting wrapper and count toward the body limit together with the headers.
		fileContent.writeToOutput(this);
	}

	private void writeStringValue(String fieldName, Object value) {
		write(String.format(CONTENT_DISPOSITION_TEMPLATE, fieldName));
		write(CRLF);
		// A null value gives a part with an empty body.
		String s = (value != null) ? value.toString() : "";
		write(s);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		out.write(b);
	}

	private void writeBeginLine() {
		write("--", boundary, CRLF);
	}

	/**
	 * A new writer is made on each call and flushed before returning, so the encoded text is in
	 * the wrapped stream before any raw bytes that follow. Null elements are skipped; for example,
	 * write("--", "xyz", CRLF) emits "--xyz\r\n".
	 */
	public void write(String... strs) {
		try {
			OutputStreamWriter osw = new OutputStreamWriter(out, charset);
			for (String str : strs) {
				if (str != null) {
					osw.write(str);
				}
			}
			osw.flush();
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	@Override
	public void close() throws IOException {
		// "--" before and after the boundary marks the end of the whole body.
		write("--", boundary, "--", CRLF);
		DbUtil.close(out);
	}
}
