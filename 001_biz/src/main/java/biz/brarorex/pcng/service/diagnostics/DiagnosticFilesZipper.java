/*
 * Produces the diagnostic zip. It names the zip after the support id and the current time, exports
 * configuration database data to the server logs directory, zips the files under the base
 * directory that pass isFileIncluded, and then deletes the export. A failed export is logged and
 * the zip is still built without it. The prefix handed to the exporter is the same one the filter
 * accepts for .zip files.
 */
package biz.brarorex.pcng.service.diagnostics;

import biz.brarorex.pcng.persistence.tools.ConfigDBExport;
import biz.brarorex.pcng.persistence.tools.DBExport;
import biz.brarorex.pcng.service.util.FileZipper;

import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagnosticFilesZipper {
    private static final Logger logger = LoggerFactory.getLogger(DiagnosticFilesZipper.class);

    private static final String CONFIG_DB_EXPORT_PREFIX = "config-";

    private final File baseDir;
    private final String supportID;
    private final String serverLogsDir;
    private final DataSource dataSource;

    DiagnosticFilesZipper(final String supportID, final File baseDir, final String serverLogsDir, final DataSource dataSource) {
        this.baseDir = baseDir;
        this.supportID = supportID;
        this.serverLogsDir = serverLogsDir;
        this.dataSource = dataSource;
    }

    /**
     * The time fields in the name are separated by hyphens. The zip goes to java.io.tmpdir, and
     * falls back to the server logs directory only when that property is unset.
     */
    File createZip() throws IOException {
        FastDateFormat timeStampFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH-mm-ss");
        String zipFileName = "diagnostic-files." + supportID + "." + timeStampFormat.format(new Date()) + ".zip";
        String zipFileDir = Optional.ofNullable(System.getProperty("java.io.tmpdir")).orElse(serverLogsDir);
        File zipFile = new File(zipFileDir, zipFileName);
        logger.info("Creating diagnostic log file: {}", zipFile);
        Stopwatch stopwatch = Stopwatch.createStarted();

        // Exports the database config to a file in the server logs directory
        Optional<String> exportFileName = Optional.empty();
        try (Connection connection = dataSource.getConnection()) {
             logger.info("Exporting database config data...");
             // The exporter's returned path is kept only on success, so after a failure the later
             // delete touches nothing.
             exportFileName = Optional.of(createDBExporter(connection).exportDatabaseToDir(serverLogsDir));
        } catch (SQLException | IOException e) {
             logger.error("Failed to generate database export: {}", String.valueOf(e));
        }
        FileZipper.zipFiles(zipFile, baseDir, this::isFileIncluded);
        // Deletes quietly, so a missing file or a failed delete does not fail the zip.
        exportFileName.ifPresent(filename -> FileUtils.deleteQuietly(new File(filename)));

        logger.info("Created diagnostic log file. Took: {}ms. Size: {} bytes. File: {}",
            Duration.ofMillis(stopwatch.elapsed(TimeUnit.MILLISECONDS)),
            zipFile.length(),
            zipFile);

        return zipFile;
    }

    /**
     * Package-private factory for the exporter, given the config- prefix that isFileIncluded also
     * accepts.
     */
    DBExport createDBExporter(final Connection connection) {
         return new ConfigDBExport(connection, CONFIG_DB_EXPORT_PREFIX);
    }

    /**
     * A file is included when it matches any include rule and none of the exclusions. Examples:
     * server.log matches .log and is kept; jqs.conf matches .conf but is excluded by name;
     * app.log.template matches .log but is excluded by .template.
     */
    protected boolean isFileIncluded(File file) {
        String filename = file.getName();
        return (
            filename.equals("config.properties") ||
                filename.equals("connection.properties") ||
                filename.equals("server-copy.properties") ||
                filename.equals("advanced-config.properties") ||
                filename.equals("site-servers.txt") ||
                filename.equals(".install-data.dat") ||
                filename.equals("env-version") ||
                filename.equals("additional-groups.txt") ||
                filename.equals("username-aliases.txt") ||
                filename.equals("java.security") ||
                filename.startsWith("hs_err") ||
                filename.endsWith(".conf") ||
                filename.endsWith(".status") ||
                filename.endsWith(".dmp") ||
                filename.endsWith(".capabilities") ||
                filename.endsWith(".defaults") ||
                filename.equals("application.license") ||
                (filename.startsWith(CONFIG_DB_EXPORT_PREFIX) && filename.endsWith(".zip")) ||
                filename.contains(".log")
            ) &&
            !filename.equals("server.properties") &&
            !filename.equals("jqs.conf") &&
            !filename.contains(".template") &&
            !filename.equals("password-caching.properties") &&
            !filename.contains(".tmpl");
    }
}
