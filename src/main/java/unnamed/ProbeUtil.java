package unnamed;

import com.cs.core.AppConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The perf settings of the probes (conf/probe/perf.properties under the application home) and the
 * time, zip and sleep helpers the probe threads use.
 */
public class ProbeUtil {

    public static final String PERF_CONFIG_FILE = "conf" + File.separator + "probe" + File.separator + "perf.properties";

    private final Properties perfConfig = new Properties();

    public ProbeUtil() {
        File file = new File(AppConstants.APP_HOME, PERF_CONFIG_FILE);
        try (InputStream in = new FileInputStream(file)) {
            perfConfig.load(in);
        } catch (IOException ex) {
            AppLogger.trace(ex, "ProbeUtil : perf settings %s could not be read", file);
        }
    }

    public String getPerfConfigVal(String key, String defaultValue) {
        return perfConfig.getProperty(key, defaultValue).trim();
    }

    /**
     * The time in UTC, in a form that can name files and folders: 2026-12-17_18-05-00.
     */
    public static String convertTimeToUTC(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /**
     * The current time in the given zone.
     */
    public static String getTime(TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        format.setTimeZone(timeZone);
        return format.format(new Date());
    }

    /**
     * Zips every file below the folder. With includeFolderName the entries start with the
     * folder's own name, otherwise they are relative to it.
     */
    public static void zipDirectory(String zipFile, String directory, boolean includeFolderName) throws IOException {
        Path root = Paths.get(directory);
        Path base = includeFolderName ? root.getParent() : root;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(base.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }

    /**
     * Sleeps for the given milliseconds; an interrupt ends the sleep and stays set on the thread.
     */
    public static void MeghaSleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
