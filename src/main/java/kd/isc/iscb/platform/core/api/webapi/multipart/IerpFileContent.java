/*
 * Represents an attachment in the platform's attachment file service, identified by its URL, and
 * copies its bytes into a caller's output stream. The file name is cut from the URL at
 * construction, which fails on a null URL. The attachment is opened only when writeToOutput runs,
 * after an existence check. The copy stops with an exception once it passes the configured maximum
 * file size.
 */
package kd.isc.iscb.platform.core.api.webapi.multipart;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class IerpFileContent {
	private String fileUrl;
	private String fileName;
	private long maxFileSize = DataFileUtils.getMaxFileSize();

	public IerpFileContent(String fileUrl) {
		this.fileUrl = fileUrl;
		this.fileName = getFileName(fileUrl);
	}

	public String getFileName() {
		return fileName;
	}

	private InputStream getInputStream() {
		// Existence is checked first, so a missing file gets the same localized message as a
		// failure to open it.
		boolean exists = FileServiceFactory.getAttachmentFileService().exists(fileUrl);
		if (!exists) {
			throw new IscBizException(getErrorMsg());
		}

		try {
			return FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl);
		} catch (Throwable e) {
			throw new IscBizException(getErrorMsg(), e);
		}
	}

	private String getErrorMsg() {
		String formatStr = ResManager.loadKDString("获取苍穹附件流失败，URL：%1$s", "IerpFileContent_1",
				"isc-iscb-platform-core", new Object[0]);
		return String.format(formatStr, fileUrl);
	}

	public void writeToOutput(OutputStream out) {
		try (InputStream in = new BufferedInputStream(getInputStream())) {
			copyStream(in, out);
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	/**
	 * The limit is checked after each chunk of up to 8192 bytes is written, so up to one chunk
	 * past the limit can reach the output before the exception.
	 */
	private void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		int count = 0;
		while ((len = in.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
			count += len;
			if (count > maxFileSize) {
				throw new IscBizException(String.format(ResManager.loadKDString("单个文件大小超出限制（%s字节），此措施是为了限制文件大小以降低系统OOM的风险。建议解决办法：调整业务处理避免读取超大文件，或联系管理员调整JVM系统参数 ISC_MAX_FILE_SIZE （单位：字节）提高上限。","IerpFileContent_2","isc-iscb-platform-core", new Object[0]),maxFileSize));
			}
		}
	}

	// 从附件url中截取文件名
	private String getFileName(String fileUrl) {
		// One trailing slash or backslash is dropped before searching, so "a/b/c.txt/" yields
		// "c.txt" and "a/b/c.txt" also yields "c.txt".
		String s = D.s(fileUrl);
		if (s == null) {
			throw new UnsupportedOperationException("ierp file url cannot be null");
		}
		int length = fileUrl.length();
		if (isFileSeparator(fileUrl.charAt(length - 1))) {
			length--;
		}
		int begin = findFileNameBegin(fileUrl, length);
		return fileUrl.substring(begin, length);
	}

	/**
	 * Scans backwards from length - 1 for the last separator; begin stays 0 when none is found, so
	 * "c.txt" is returned whole.
	 */
	private int findFileNameBegin(String fileUrl, int length) {
		int begin = 0;
		for (int i = length - 1; i > -1; i--) {
			char c = fileUrl.charAt(i);
			if (isFileSeparator(c)) {
				begin = i + 1;
				break;
			}
		}
		return begin;
	}

	/**
	 * Both forward slashes and backslashes count, so Windows-style paths split the same way.
	 */
	private static boolean isFileSeparator(char c) {
		return '/' == c || '\\' == c;
	}
}
