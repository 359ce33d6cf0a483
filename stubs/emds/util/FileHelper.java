// Stand-in for the server platform's class emds.util.FileHelper.
package emds.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Files named after an identifier plus an ending inside a base folder. Characters that cannot
 * be part of a file name (path separators, NUL) are replaced by '_'.
 */
public final class FileHelper {

    private FileHelper() {
    }

    /**
     * Opens (creating or truncating) the file for identifier + ending below baseDirectory.
     * @param distribute sub-folder to put the file in, or null for baseDirectory itself
     */
    public static OutputStream createOuputEntry(File baseDirectory, String identifier, String ending,
            String distribute) throws IOException {
        File file = makeFileAndPath(baseDirectory, identifier, ending, distribute);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            throw new IOException("cannot create directory " + parent);
        }
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    /**
     * The file for identifier + ending below baseDirectory (in the sub-folder distribute when it
     * is not null); the folder is created when missing.
     */
    public static File makeFileAndPath(File baseDirectory, String identifier, String ending, String distribute) {
        File directory = baseDirectory;
        if (distribute != null && !distribute.isEmpty()) {
            directory = new File(baseDirectory, sanitize(distribute));
        }
        directory.mkdirs();
        return new File(directory, sanitize(identifier) + (ending != null ? sanitize(ending) : ""));
    }

    private static String sanitize(String name) {
        StringBuilder builder = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            builder.append(c == '/' || c == '\\' || c == 0 ? '_' : c);
        }
        return builder.toString();
    }
}
