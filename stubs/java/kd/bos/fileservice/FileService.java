// Stand-in for the Cosmic platform's file service: files under a local folder (system property iscb.file.root).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileService {
	private final Path root;

	FileService(Path root) {
		this.root = root;
	}

	private Path resolve(String path) {
		return root.resolve(path.startsWith("/") ? path.substring(1) : path);
	}

	public InputStream getInputStream(String path) {
		try {
			return Files.newInputStream(resolve(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Saves the item's content at its path; returns the path. */
	public String upload(FileItem item) {
		try {
			Path file = resolve(item.getPath());
			Files.createDirectories(file.getParent());
			Files.copy(item.getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
			return item.getPath();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public boolean exists(String path) {
		return Files.exists(resolve(path));
	}

	static Path defaultRoot() {
		return Paths.get(System.getProperty("iscb.file.root", "target/files"));
	}
}
