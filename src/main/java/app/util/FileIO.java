package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * File helpers.
 */
public class FileIO {
    /** Returns the whole content of a file. */
    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /** Returns the whole content of the file at a path. */
    public static byte[] readFile(String path) throws IOException {
        return readBytes(new File(path));
    }

    /** Copies one file; false when it fails. */
    public static boolean copy(File src, File dst) {
        return copyFile(src, dst, new byte[65536]);
    }

    /** Copies one file through the given buffer; false when it fails. */
    public static boolean copyFile(File src, File dst, byte[] buffer) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException x) {
            return false;
        }
    }

    /** Deletes everything inside a folder, keeping the folder; a missing folder is left alone. */
    public static void cleanDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory() && !Files.isSymbolicLink(children[i].toPath())) {
                    cleanDir(children[i]);
                }
                children[i].delete();
            }
        }
    }
}
