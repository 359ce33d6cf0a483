package emds.epi.impl.messagestore.persistent.pagev2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileContentHelper {

	/**
	 * Used to normalize a String to a file name: every character that is
	 * neither a letter, a digit nor '.' is replaced by '_'.
	 */
	public static String normalizeName(String fileName) {
		StringBuilder builder = new StringBuilder();
		char ch;
		for (int i = 0; i < fileName.length(); i++) {
			ch = fileName.charAt(i);
			if (ch == '.' || Character.isLetterOrDigit(ch))
				builder.append(ch);
			else
				builder.append('_');
		}
		return builder.toString();
	}

	/**
	 * Takes a given filename (path+name) and returns the part after the last
	 * '/' or '\' and before the extension (if one is given).
	 */
	public static String getBaseName(String filePath) {
		int pIdx = filePath.lastIndexOf('.');
		// A dot in a directory name is no extension.
		if (pIdx < Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\')))
			pIdx = -1;
		if (pIdx < 0) {
			int sIdx = filePath.lastIndexOf('/');
			if (sIdx < 0)
				sIdx = filePath.lastIndexOf('\\');
			if (sIdx < 0)
				return filePath;
			else
				return filePath.substring(sIdx + 1);
		} else {
			// The separator is searched only before the dot. For example, "dir/file.txt" gives
			// "file".
			int sIdx = filePath.lastIndexOf('/', pIdx);
			if (sIdx < 0)
				sIdx = filePath.lastIndexOf('\\', pIdx);
			if (sIdx < 0)
				return filePath.substring(0, pIdx);
			else
				return filePath.substring(sIdx + 1, pIdx);
		}
	}

	/**
	 * Creates a File instance for a given name, but ensures the path to
	 * this file exists.
	 */
	public static File makeFileAndPath(File basePath, String fileName,
			String ending) {
		// Creates missing directories before the file is built.
		if (!basePath.exists())
			basePath.mkdirs();
		// Only the name is normalized. The ending is appended as given.
		return new File(basePath, normalizeName(fileName) + ending);
	}

	/**
	 * Pass-through hooks. Streams are currently returned unchanged.
	 */
	private static OutputStream decorateStream(OutputStream stream)
			throws IOException {
		return stream;
	}

	private static InputStream decorateStream(InputStream stream)
			throws IOException {
		return stream;
	}

	public static OutputStream createOutputEntry(File basePath,
			String identifier, String ending) throws IOException {
		return decorateStream(new FileOutputStream(makeFileAndPath(basePath,
				identifier, ending)));
	}

	/**
	 * Opens an input stream. If the entry can't be found an exception is
	 * thrown.
	 */
	public static InputStream createInputEntry(File basePath,
			String identifier, String ending) throws IOException {
		File file = makeFileAndPath(basePath, identifier, ending);
		// Checked first so the exception carries the resolved path.
		if (!file.exists())
			throw new IOException("Failed to open file: " + file.getPath()
					+ "/" + file.getName());
		return decorateStream(new FileInputStream(file));
	}
}
