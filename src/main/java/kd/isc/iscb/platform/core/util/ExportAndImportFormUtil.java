/*
 * Offers a local file to the user for download by uploading it to the attachment file service
 * under a unique temporary path and passing the upload result to the form view; it also builds the
 * download file name from an API record.
 */
package kd.isc.iscb.platform.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.isc.iscb.util.dt.D;

/**
 * 导出文件：放到文件服务的临时目录，由页面下载
 */
public class ExportAndImportFormUtil {

	public static void download(IFormView view, String filePath, String downloadName) {
		// try-with-resources closes the stream after the upload or on failure; an IOException from
		// opening or reading is passed to D.e and what that returns is thrown.
		try (InputStream in = Files.newInputStream(Paths.get(filePath))) {
			// The random UUID folder keeps two exports with the same downloadName from landing on
			// the same path.
			String path = "/temp/" + UUID.randomUUID() + "/" + downloadName;
			view.download(FileServiceFactory.getAttachmentFileService().upload(new FileItem(downloadName, path, in)));
		} catch (IOException e) {
			throw D.e(e);
		}
	}

	/** 下载文件名：API 的名称（编码） */
	public static String getDownloadFileName(DynamicObject api) {
		// A record named "Order" with number "API001" gives "Order(API001)", with no extension
		// added.
		return api.getString("name") + "(" + api.getString("number") + ")";
	}
}
