/*
 * Holds form fields, a charset and a boundary, and serializes them as a multipart body through
 * MultipartOutputStream, turning each value into a string first. toByteArray runs write into an
 * in-memory buffer, and toString decodes those bytes with the same charset.
 */
package kd.isc.iscb.platform.core.api.webapi.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class MultipartBody {
	private final Map<String, Object> form;
	private final String charset;
	private final String boundary;
	
	public MultipartBody(Map<String, Object> form,String charset,String boundary) {
		this.form = form;
		this.charset = charset;
		this.boundary = boundary;
	}

	public void write(OutputStream out) {
		// Closing the multipart stream at the end of this block writes the final boundary, so a
		// null or empty form still produces that terminating line.
		try (MultipartOutputStream stream = new MultipartOutputStream(out, charset, boundary)) {
			if (form != null && form.size() > 0) {
				for (Map.Entry<String, Object> entry : form.entrySet()) {
					String fieldName = entry.getKey();
					Object value = entry.getValue();
					stream.write(fieldName, D.s(value));
				}
			}
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	public byte[] toByteArray() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			write(out);
			return out.toByteArray();
		} finally {
			DbUtil.close(out);
		}
	}

	@Override
	public String toString() {
		try {
			return new String(toByteArray(), charset);
		} catch (UnsupportedEncodingException e) {
			throw D.e(e);
		}
	}
}
