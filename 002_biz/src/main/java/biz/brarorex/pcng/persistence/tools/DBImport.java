/*
 * Loads a database from an export into a JDBC connection. importDatabaseZip checks the zip path
 * and copies any changelog entries into a temporary directory. It then streams db-data.xml into
 * the private importDatabase. That method turns off autocommit, picks the insert batch size,
 * builds a DBImportDataSaver and calls processDbImport. processDbImport drives DBExportFileHandler
 * through a SAX parse and commits once the parse succeeds. The temporary directory is deleted
 * afterwards. The String overload reads a plain export file with no changelog directory.
 * DBColumnDef turns a column metadata row into a name, nullability, JDBC type and a per-type
 * default value.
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DBImport {
    private static final Logger logger = LoggerFactory.getLogger(DBImport.class);

    /**
     * Rows per insert batch when foreign key errors are not ignored.
     */
    private static final int INSERT_BATCH_SIZE_DEFAULT = 500;

    private Connection _connection;

    private BootConfig _config;

    private MessageReceiver _statusReceiver;

    /**
     * Connection, configuration and status receiver are held for the whole import. The receiver
     * may be null, in which case reportStatus only logs.
     */
    public DBImport(Connection conn, BootConfig config, MessageReceiver statusReceiver) {
        setConnection(conn);
        setConfig(config);
        setStatusReceiver(statusReceiver);
    }

    /**
     * Imports from a zip, wrapping missing-file and bad-zip errors from opening it in
     * DBToolException.
     */
    public void importDatabaseZip(String zipFileName, boolean force, boolean ignoreFKErrors,
            boolean ignoreMissingTables, boolean importLogs) throws IOException, SQLException, DBToolException {
        try (ZipFile zipFile = new ZipFile(zipFileName)) {
            File f = new File(zipFileName);
            // The ZipFile constructor above runs first, so errors opening the archive come from it
            // before these path checks.
            validateZipFile(zipFileName, f);
            File tempChangeLogDir = null;
            if (zipFile.getEntry("changelogs") != null) {
                // Every entry whose name contains "db.changelog" is copied, not only those under
                // changelogs.
                tempChangeLogDir = extractFiles(zipFile, f, ze ->
                        ze.getName().contains("db.changelog"));
            }
            // A null resource is allowed in try-with-resources and is simply not closed, so the
            // null check inside still works.
            try (InputStream inputStream = zipFile.getInputStream(new ZipEntry("db-data.xml"))) {
                if (inputStream == null) {
                    throw new DBToolException("Export zip file does not contain the entry: db-data.xml");
                }
                logger.info("Starting database import from: {}. Size: {} bytes. Force: {}",
                        new Object[]{zipFileName, f.length(), force});
                importDatabase(inputStream, tempChangeLogDir, force, ignoreFKErrors, ignoreMissingTables, importLogs);
            } finally {
                // Runs on success and failure alike, so the extracted changelogs never outlive the
                // import call.
                if (tempChangeLogDir != null) {
                    logger.debug("Removing temporary directory: {}", tempChangeLogDir.getAbsolutePath());
                    FileUtils.deleteDirectory(tempChangeLogDir);
                }
            }
        } catch (FileNotFoundException fnfe) {
            throw new DBToolException("The file to import \"" + zipFileName
                    + "\" cannot be found."
                    + (new File(zipFileName).isDirectory()
                    ? "\nThe path provided is a directory." : ""), fnfe);
        } catch (NoSuchFileException nsfe) {
            throw new DBToolException("The file to import \"" + nsfe.getFile()
                    + "\" cannot be found.\nUse double quotes if intended path contains spaces.", nsfe);
        } catch (ZipException ze) {
            throw new DBToolException("The file to import \"" + zipFileName
                    + "\" is either not a zip file or corrupted.", ze);
        }
    }

    /**
     * Checks run in order: canonical path, directory, existence, readability. The first failing
     * check throws DBToolException.
     */
    static void validateZipFile(final String zipFileName, final File f) {
        String fullCanonicalPath = "";
        try {
            fullCanonicalPath = f.getCanonicalPath();
        } catch (Exception e) {
            logger.error("Could not get full canonical path for given file {}. Reason: {}", zipFileName, e.getMessage());
            throw new DBToolException("Error getting the full canonical path of the import file");
        }
        if (f.isDirectory()) {
            throw new DBToolException("Import path is a directory: " + fullCanonicalPath + ". Please enter the full backup file path.");
        } else if (!f.exists()) {
            throw new DBToolException("Cannot find import file: " + fullCanonicalPath);
        } else if (!f.canRead()) {
            throw new DBToolException("Cannot to read from import file. Please check file permissions. File: " + fullCanonicalPath);
        }
    }

    private File extractFiles(ZipFile zipFile, File file, Predicate<ZipEntry> containsText) throws IOException {
        // createTempDirectory already creates the directory, so the exists branch normally runs
        // and only empties it.
        File tempChangeLogDir = Files.createTempDirectory("changelogs").toFile();
        logger.info("Creating temp directory to extract files at: {}", tempChangeLogDir.getAbsolutePath());
        // Schedules deletion at JVM exit as a fallback to the explicit delete in
        // importDatabaseZip.
        FileUtils.forceDeleteOnExit(tempChangeLogDir);
        if (tempChangeLogDir.exists()) {
            FileUtils.cleanDirectory(tempChangeLogDir);
        } else {
            if (!tempChangeLogDir.mkdir()) {
                logger.warn("Failed to create temp directory : {}", tempChangeLogDir.getAbsolutePath());
            }
        }

        // Opens the archive a second time as an NIO file system so entries can be copied with
        // Files.copy. The ZipFile is used only to list entries. The ClassLoader cast picks that
        // newFileSystem overload.
        try (FileSystem fileSystem = FileSystems.newFileSystem(Paths.get(file.getPath()), (ClassLoader) null)) {
            zipFile.stream().filter(containsText)
                    .forEach(ze -> copyFilesFromZip(fileSystem, tempChangeLogDir, ze));
        }

        return tempChangeLogDir;
    }

    private void copyFilesFromZip(FileSystem fileSystem, File tempChangeLogDir, ZipEntry ze) {
        Path source = fileSystem.getPath(ze.getName());
        // Directory parts of the entry name are dropped. Two entries with the same file name in
        // different folders end up as one file, and the later copy replaces the earlier.
        Path dest = Paths.get(tempChangeLogDir + File.separator + FilenameUtils.getName(ze.getName()));
        try {
            logger.debug("Copying file {} to temp directory {}", source.getFileName(), dest.getFileName());
            Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // The forEach lambda cannot throw IOException, so it is rethrown unchecked and escapes
            // extractFiles as UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }


    /**
     * Imports from a plain export file with no changelog directory. Any failure, including a
     * missing file, becomes a DBToolException carrying the cause's message.
     */
    public void importDatabase(String file, boolean force, boolean ignoreFKErrors, boolean ignoreMissingTables,
            boolean importLogs) {
        FileInputStream fin = null;
        try {
            logger.info("Starting database import from: {}. Force: {}", file, force);
            fin = new FileInputStream(file);
            importDatabase(fin, null, force, ignoreFKErrors, ignoreMissingTables, importLogs);
        } catch (Exception e) {
            throw new DBToolException("Database import from \"" + file + "\" failed: " + e.getMessage(), e);
        } finally {
            // Closes the stream on every path, even when opening it failed and fin is still null.
            IOUtils.closeQuietly(fin);
        }
    }

    private void importDatabase(InputStream inputStream, File tempChangeLogDir, boolean force, boolean ignoreFKErrors,
            boolean ignoreMissingTables, boolean importLogs) throws IOException, SQLException {
        long startTime = System.currentTimeMillis();
        logger.debug("Starting database import. Force: {}", force);
        if (ignoreFKErrors) {
            logger.info("Database import is ignoring foreign key constraint errors");
        }
        reportStatus("starting-import");

        DBInit.cleanupSyncFiles();

        // With autocommit off, all inserted rows are committed together at the end of
        // processDbImport.
        DatabaseUtils.setAutoCommit(getConnection(), false);

        // With ignoreFKErrors, the saver gets a batch size of 1 instead of 500.
        int insertBatchSize = (ignoreFKErrors ? 1 : INSERT_BATCH_SIZE_DEFAULT);

        final DataSaver saver = createDataSaver(tempChangeLogDir, force, ignoreFKErrors, ignoreMissingTables,
                importLogs, insertBatchSize);

        processDbImport(inputStream, saver);

        // Elapsed time is truncated to whole seconds, e.g. 2.7 s is reported as 2.
        int timeSecs = (int) ((System.currentTimeMillis() - startTime) / 1000.0);
        logger.info("Completed database import. Took {} seconds.", timeSecs);
        reportStatus("success2", String.valueOf(timeSecs));
    }

    /**
     * Package-private and overridable, so a subclass can return a different DataSaver.
     */
    DataSaver createDataSaver(File changeLogDir, boolean force, boolean ignoreFKErrors, boolean ignoreMissingTables,
            boolean importLogs, int insertBatchSize) {
        return new DBImportDataSaver(getConnection(), getConfig(), changeLogDir, getStatusReceiver(), insertBatchSize,
                force, ignoreFKErrors, ignoreMissingTables, importLogs);
    }

    /**
     * Commits only after the whole document parses. SAXException becomes DBToolException, while
     * IOException and SQLException pass through unchanged. The reader is not closed here; the
     * caller owns the stream.
     */
    void processDbImport(final InputStream inputStream, final DataSaver saver) throws IOException, SQLException {
        DBExportFileHandler handler = new DBExportFileHandler(saver);

        SAXParser parser = createSaxParser();
        try {
            Reader r = new ReplaceInvalidUnicodeReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), ' ');
            InputSource source = new InputSource(r);
            parser.parse(source, handler);

            DatabaseUtils.commitIfAutoCommitDisabled(getConnection());

        } catch (SAXException e) {
            throw new DBToolException("Unable to parse db export file: " + e.getMessage(), e);

        } finally {
            // Runs even when parsing fails. On a normal import the handler has already called
            // endData when the root element closed, so endData is called twice.
            saver.endData();
        }
    }

    /**
     * Builds a parser from SecureXmlProcessing's factory, wrapping any configuration failure in
     * DBToolException.
     */
    static SAXParser createSaxParser() {
        SAXParser parser;
        try {
            parser = SecureXmlProcessing.saxParserFactory().newSAXParser();
        } catch (Exception e) {
            throw new DBToolException("Unable to create XML parser: " + e.getMessage(), e);
        }
        return parser;
    }

    /**
     * Opens a connection from the boot configuration and runs a zip import. It uses force and
     * importLogs set, ignoreFKErrors and ignoreMissingTables cleared, and prints status to
     * standard output.
     */
    public static void main(String[] args) throws Exception {
        BootConfig config = BootConfig.getInstance();
        Connection conn = SchemaUtils.openConnection(config);
        DBImport imp = new DBImport(conn, config, new SystemOutMessageReceiver());
        imp.importDatabaseZip("C:/temp/zzzzz-booger/blah-blah.zip", true, false, false, true);
    }

    /**
     * Keys are prefixed with "DBImport.", e.g. "starting-import" looks up
     * "DBImport.starting-import". The log always gets the US English text, while the receiver gets
     * the text for the default locale.
     */
    public void reportStatus(String key, String... args) {
        logger.info(Messages.getString(getClass(), Locale.US, "DBImport." + key, args));

        if (getStatusReceiver() != null) {
            String msg = Messages.getString(getClass(), "DBImport." + key, args);
            getStatusReceiver().setMessage(msg);
        }
    }

    public MessageReceiver getStatusReceiver() {
        return _statusReceiver;
    }

    public void setStatusReceiver(MessageReceiver statusReceiver) {
        _statusReceiver = statusReceiver;
    }

    public Connection getConnection() {
        return _connection;
    }

    public void setConnection(Connection connection) {
        _connection = connection;
    }

    /**
     * Holds the column details needed when filling in values, read from a row of JDBC column
     * metadata.
     */
    public static class DBColumnDef {
        private final String _columnName;
        private final boolean _isNullable;
        private final Object _defaultValue;
        private final int _jdbcType;

        public DBColumnDef(ResultSet columnDefRow) throws SQLException {
            _columnName = ExportFormat.normaliseColumnName(columnDefRow.getString("COLUMN_NAME"));
            int nullInt = columnDefRow.getInt("NULLABLE");
            // Only columnNullable counts as nullable, so columnNullableUnknown is treated as not
            // nullable.
            _isNullable = (nullInt == ResultSetMetaData.columnNullable);
            int dataType = columnDefRow.getInt("DATA_TYPE");
            _jdbcType = dataType;
            // Text types default to "", INTEGER to 0, BIGINT to 0L, FLOAT to 0.0f and DOUBLE,
            // DECIMAL, NUMERIC and REAL to 0.0. Every other type, such as DATE or SMALLINT, gets
            // null.
            switch (dataType) {
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.CLOB:
                    _defaultValue = "";
                    break;

                case Types.INTEGER:
                    _defaultValue = 0;
                    break;

                case Types.BIGINT:
                    _defaultValue = 0L;
                    break;

                case Types.FLOAT:
                    _defaultValue = 0.0f;
                    break;

                case Types.DOUBLE:
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.REAL:
                    _defaultValue = 0.0;
                    break;

                default: {
                    _defaultValue = null;
                }
                break;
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
        _config = config;
    }
}
