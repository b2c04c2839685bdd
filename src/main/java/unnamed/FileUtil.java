/*
 * Small file helpers: copy with overwrite, recursive emptying of a folder, writing or appending
 * text, and a null-or-empty test that hands off to StringUtils.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtil {

    public static void copyFile(String source, String target) throws IOException {
        Files.copy(Paths.get(source), Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deletes everything inside the folder, sub-folders included; the folder itself stays.
     */
    public static void deleteContents(File folder) {
        File[] children = folder.listFiles();
        // listFiles gives null when the folder is not a directory or cannot be read, and then
        // nothing is deleted.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // A sub-folder is emptied first, since File.delete removes a directory only when
                // it is empty.
                deleteContents(child);
            }
            child.delete();
        }
    }

    public static void writeToFile(String path, String text, boolean append) throws IOException {
        try (Writer writer = new FileWriter(path, append)) {
            writer.write(text);
        }
    }

    public static boolean isEmpty(String value) {
        return StringUtils.isEmpty(value);
    }
}
