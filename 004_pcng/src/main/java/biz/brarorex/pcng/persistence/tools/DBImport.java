/*
 * Imports database content from an export: either a zip that holds db-data.xml plus optional
 * changelog files, or a bare XML file. importDatabaseZip checks the path, copies changelog entries
 * into a temporary directory and streams db-data.xml into the private importDatabase. That method
 * turns off auto-commit, builds a DataSaver and passes the stream to processDbImport, where a SAX
 * parser drives DBExportFileHandler, which hands the data to the saver. The connection, config and
 * status receiver are set at construction and read by every step. DBColumnDef turns one
 * column-metadata row into a name, a nullability flag, a JDBC type and a typed zero default.
 */
package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.MessageReceiver;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.SecureXmlProcessing;
import biz.brarorex.pcng.util.SystemOutMessageReceiver;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.util.io.ReplaceInvalidUnicodeReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DBImport {

    private static final Logger logger = LoggerFactory.getLogger(DBImport.class);

    private static final int INSERT_BATCH_SIZE_DEFAULT = 500;

    /**
     * Connection that every insert and the final commit go through; importDatabase switches its
     * auto-commit off before any data is written.
     */
    private Connection _connection;
    private BootConfig _config;

    /**
     * May be null; reportStatus then only logs.
     */
    private MessageReceiver _statusReceiver;

    public DBImport(Connection conn, BootConfig config, MessageReceiver statusReceiver) {
        setConnection(conn);
        setConfig(config);
        setStatusReceiver(statusReceiver);
    }

    /**
     * The four flags are passed unchanged to the DataSaver. The path is checked before the zip is
     * opened, so a missing file or a directory is reported by validateZipFile rather than by the
     * catch blocks below.
     */
    public void importDatabaseZip(String zipFileName, boolean force, boolean ignoreFKErrors,
                                  boolean ignoreMissingTables, boolean importLogs) throws IOException, SQLException, DBToolException {

        File f = new File(zipFileName);
        validateZipFile(zipFileName, f);
        try (ZipFile zipFile = new ZipFile(zipFileName)) {
            File tempChangeLogDir = null;

            // Only a zip with a "changelogs" entry gets a temporary directory; otherwise null is
            // passed on and no cleanup is done.
            if(zipFile.getEntry("changelogs") != null) {
                tempChangeLogDir = extractFiles(zipFile, f, entry -> entry.getName().contains("db.changelog"));
            }

            // Looking up by a fresh ZipEntry matches on name only, and ZipFile returns null when
            // no entry has that name, which is why the null check follows.
            try (InputStream inputStream = zipFile.getInputStream(new ZipEntry("db-data.xml"))) {
                if (inputStream == null) {
                    throw new DBToolException("Export zip file does not contain the entry: db-data.xml");
                } else {
                    logger.info("Starting database import from: {}. Size: {} bytes. Force: {}", zipFileName, f.length(), force);
                    importDatabase(inputStream, tempChangeLogDir, force, ignoreFKErrors, ignoreMissingTables, importLogs);
                }
            } finally {
                // Runs whether or not the import succeeds, so the extracted changelogs never
                // outlive this call.
                if(tempChangeLogDir != null) {
                    logger.debug("Removing temporary directory: {}", tempChangeLogDir.getAbsolutePath());
                    FileUtils.deleteDirectory(tempChangeLogDir);
                }
            }

        } catch (FileNotFoundException fnfe) {
            throw new DBToolException("The file to import \"" + zipFileName + "\" cannot be found."
                    + ((new File(zipFileName)).isDirectory() ? "\nThe path provided is a directory." : ""), fnfe);
        } catch (NoSuchFileException nsfe) {
            throw new DBToolException("The file to import \"" + nsfe.getFile()
                    + "\" cannot be found.\n"
                    + "Use double quotes if intended path contains spaces.", nsfe);
        } catch (ZipException zipException) {
            throw new DBToolException("The file to import \"" + zipFileName + "\" is either not a zip file or corrupted.", zipException);
        }
    }

    /**
     * Resolves the canonical path first, so that every later message shows the full path. The
     * directory test comes before the existence test because a directory also exists. Any failure
     * to resolve the path is logged and rethrown without its cause.
     */
    static void validateZipFile(String zipFileName, File f) {
        String fullCanonicalPath = "";
        try {
            fullCanonicalPath = f.getCanonicalPath();
        } catch (Exception e) {
            logger.error("Could not get full canonical path for given file {}. Reason: {}", zipFileName, e.getMessage());
            throw new DBToolException ("Error getting the full canonical path of the import file");
        }

        if(f.isDirectory()){
            throw new DBToolException("Import path is a directory: " + fullCanonicalPath
                    + ". Please enter the full backup file path.");
        }

        if(!f.exists()){
            throw new DBToolException("Cannot find import file: " + fullCanonicalPath);
        }

        if(!f.canRead()){
            throw new DBToolException("Cannot to read from import file. Please check file permissions. File: " + fullCanonicalPath);
        }
    }

    /**
     * Returns a fresh temporary directory holding a copy of each zip entry that passes the
     * predicate. forceDeleteOnExit also schedules removal at JVM exit, in addition to the explicit
     * delete in importDatabaseZip.
     */
    private File extractFiles(ZipFile zipFile, File file, Predicate<ZipEntry> containsText) throws IOException {
        File tempChangeLogDir = Files.createTempDirectory("changelogs").toFile();
        logger.info("Creating temp directory to extract files at: {}", tempChangeLogDir.getAbsolutePath());
        FileUtils.forceDeleteOnExit(tempChangeLogDir);

        if (tempChangeLogDir.exists()) {
            FileUtils.cleanDirectory(tempChangeLogDir);
        } else {
            if (!tempChangeLogDir.mkdir()) {
                logger.warn("Failed to create temp directory : {}", tempChangeLogDir.getAbsolutePath());
            }
        }

        // The zip is opened a second time as a zip FileSystem so that Files.copy can read entries
        // as paths. The filtering still iterates the ZipFile already open.
        try(FileSystem fileSystem = FileSystems.newFileSystem(Paths.get(file.getPath()), (ClassLoader) null)) {
            zipFile.stream()
                    .filter(containsText)
                    .forEach(entry -> copyFilesFromZip(fileSystem, tempChangeLogDir, entry));
        }
        return tempChangeLogDir;
    }

    /**
     * Entries are flattened into one directory by base name, so two entries with the same file
     * name in different folders overwrite each other, and the last one copied wins.
     */
    private void copyFilesFromZip(FileSystem fileSystem, File tempChangeLogDir, ZipEntry entry) {
        Path source = fileSystem.getPath(entry.getName());
        // FilenameUtils.getName drops the folder part, for example "changelogs/db.changelog-1.xml"
        // becomes "db.changelog-1.xml".
        Path dest = Paths.get(tempChangeLogDir + File.separator + FilenameUtils.getName(entry.getName()));
        try {
            logger.debug("Copying file {} to temp directory {}", source.getFileName(), dest.getFileName());
            Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Wrapped because the forEach lambda that calls this cannot throw a checked
            // IOException.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Entry point for a plain XML export, with no changelog directory. Every exception, checked or
     * not, is logged and rethrown as a DBToolException.
     */
    public void importDatabase(String file, boolean force, boolean ignoreFKErrors,
                               boolean ignoreMissingTables, boolean importLogs) {

        FileInputStream fin = null;
        try {
            logger.info("Starting database import from: {}. Force: {}", file, force);
            fin = new FileInputStream(file);
            importDatabase(fin, null, force, ignoreFKErrors, ignoreMissingTables, importLogs);
        } catch (Exception e) {
            // Import failures are logged and propagated to the caller
            logger.error("Database import from {} failed", file, e);
            throw new DBToolException("Database import failed: " + e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(fin);
        }
    }

    /**
     * The steps run in a fixed order: report the start, clean up sync files, disable auto-commit,
     * build the saver, then parse. Auto-commit must be off before parsing, because processDbImport
     * commits only when auto-commit is disabled.
     */
    private void importDatabase(InputStream inputStream, File tempChangeLogDir, boolean force, boolean ignoreFKErrors,
                                boolean ignoreMissingTables, boolean importLogs) throws IOException, SQLException {
        long startTime = System.currentTimeMillis();
        logger.debug("Starting database import. Force: {}", force);
        if (ignoreFKErrors) {
            logger.info("Database import is ignoring foreign key constraint errors");
        }

        this.reportStatus("starting-import");

        DBInit.cleanupSyncFiles();

        DatabaseUtils.setAutoCommit(getConnection(), false);

        int insertBatchSize = ignoreFKErrors ? 1 : INSERT_BATCH_SIZE_DEFAULT;
        // Rows are inserted one at a time when FK errors are ignored

        DataSaver saver = createDataSaver(tempChangeLogDir, force, ignoreFKErrors, ignoreMissingTables, importLogs, insertBatchSize);

        processDbImport(inputStream, saver);

        // Integer seconds, truncated: 2,999 ms gives (int) 2.999 = 2.
        int timeSecs = (int) ((System.currentTimeMillis() - startTime) / 1000.0);
        logger.info("Completed database import. Took {} seconds.", timeSecs);
        reportStatus("success2", String.valueOf(timeSecs));
    }

    /**
     * Builds the saver from this instance's connection, config and receiver. processDbImport
     * depends only on the DataSaver type it receives.
     */
    DataSaver createDataSaver(File changeLogDir, boolean force, boolean ignoreFKErrors, boolean ignoreMissingTables, boolean importLogs, int insertBatchSize) {
        return new DBImportDataSaver(getConnection(), getConfig(), changeLogDir, getStatusReceiver(),
                insertBatchSize, force, ignoreFKErrors, ignoreMissingTables, importLogs);
    }

    /**
     * The handler turns SAX events into saver calls. The commit runs only after the whole document
     * parses. endData runs in the finally block, so it runs after success, after a parse error or
     * after an SQL failure. Only SAXException is wrapped; IOException and SQLException reach the
     * caller as they are.
     */
    void processDbImport(InputStream inputStream, DataSaver saver) throws IOException, SQLException {
        DBExportFileHandler handler = new DBExportFileHandler(saver);
        SAXParser parser = createSaxParser();
        try {
            // Extra step to filter invalid xml characters
            Reader r = new ReplaceInvalidUnicodeReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), ' ');
            InputSource source = new InputSource(r);
            parser.parse(source, handler);
            // If parsing fails, this commit is skipped, and nothing in this method rolls back the
            // rows already inserted.
            DatabaseUtils.commitIfAutoCommitDisabled(getConnection());
        } catch (SAXException e) {
            throw new DBToolException("Unable to parse db export file: " + e.getMessage(), e);
        } finally {
            saver.endData();
        }
    }

    /**
     * Any failure from the factory or parser creation surfaces as a DBToolException that carries
     * the original cause.
     */
    static SAXParser createSaxParser() {

        try {
            SAXParserFactory saxParserFactory = SecureXmlProcessing.saxParserFactory();
            return saxParserFactory.newSAXParser();
        } catch (Exception e) {
            throw new DBToolException("Unable to create XML parser: " + e.getMessage(), e);
        }

    }

    /**
     * Manual runner: takes the BootConfig singleton, opens a connection and imports a fixed zip
     * path with force on, FK errors and missing tables not ignored, logs imported, and status
     * printed to standard output.
     */
    static void main(String ... args) throws Exception {
        BootConfig config = BootConfig.getInstance();

        Connection conn = SchemaUtils.openConnection(config);

        DBImport imp = new DBImport(conn, config, new SystemOutMessageReceiver());
        imp.importDatabaseZip("C:/temp/zzzzz-booger/blah-blah.zip", true, false, false, true);
    }

    /**
     * The key is prefixed with "DBImport.", for example "starting-import" becomes
     * "DBImport.starting-import". The log line is always rendered in Locale.US. The receiver gets
     * the text from the overload without a locale argument.
     */
    public void reportStatus(String key, String... args) {
        logger.info(Messages.getString(getClass(), Locale.US, "DBImport."
                + key, args));
        if (this.getStatusReceiver() != null) {
            String msg = Messages.getString(getClass(), "DBImport." + key,
                    args);
            this.getStatusReceiver().setMessage(msg);
        }
    }

    public MessageReceiver getStatusReceiver() {
        return _statusReceiver;
    }

    public void setStatusReceiver(MessageReceiver statusReceiver) {
        this._statusReceiver = statusReceiver;
    }

    public Connection getConnection() {
        return _connection;
    }

    public void setConnection(Connection connection) {
        _connection = connection;
    }

    /**
     * Built from one row whose columns are named like JDBC DatabaseMetaData.getColumns results:
     * COLUMN_NAME, NULLABLE and DATA_TYPE.
     */
    public static class DBColumnDef {

        private final String _columnName;
        private final boolean _isNullable;
        private final Object _defaultValue;
        private final int _jdbcType;

        public DBColumnDef(ResultSet columnDefRow) throws SQLException {
            _columnName = ExportFormat.normaliseColumnName(columnDefRow.getString("COLUMN_NAME"));
            int nullInt = columnDefRow.getInt("NULLABLE");
            // Only NULLABLE = 1 counts as nullable; 0 and any other value, such as 2 for unknown
            // nullability, give false.
            _isNullable = nullInt == 1 ? true : false;

            int dataType = columnDefRow.getInt("DATA_TYPE");
            _jdbcType = dataType;
            // Each default is boxed to the Java type for its JDBC type, for example INTEGER gives
            // Integer 0, BIGINT gives Long 0 and FLOAT gives Float 0. Types not listed, such as
            // DATE or BLOB, get a null default.
            switch (dataType) {
                /* Character types */
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.CLOB:
                    _defaultValue = "";
                    break;
                /* INT types */
                case Types.INTEGER:
                    _defaultValue = 0;
                    break;
                case Types.BIGINT:
                    _defaultValue = (long) 0;
                    break;
                /* Floating point / decimal types */
                case Types.FLOAT:
                    _defaultValue = (float) 0;
                    break;
                case Types.REAL:
                case Types.DOUBLE:
                case Types.DECIMAL:
                case Types.NUMERIC:
                    _defaultValue = (double) 0;
                    break;
                default:
                    _defaultValue = null;
            }
        }

        public String getColumnName() {
            return _columnName;
        }

        public boolean isNullable() {
            return _isNullable;
        }

        public Object getDefaultValue() {
            return _defaultValue;
        }

        public int getJdbcType() {
            return _jdbcType;
        }
    }

    public BootConfig getConfig() {
        return _config;
    }

    public void setConfig(BootConfig config) {
        this._config = config;
    }
}
