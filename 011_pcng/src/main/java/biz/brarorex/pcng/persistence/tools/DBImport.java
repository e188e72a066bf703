/*
 * Loads an exported database dump into the database reachable through the supplied JDBC
 * connection. importDatabaseZip checks the archive, copies any changelog files into a temporary
 * directory and streams the db-data.xml entry; importDatabase(String) streams a plain file
 * instead. Both paths reach the private importDatabase, which switches the connection to manual
 * commits, picks an insert batch size and builds a DataSaver. That method then hands off to
 * processDbImport, which SAX-parses the XML into the saver, commits, and always calls endData.
 * Progress messages go to the log and, when one is set, to a MessageReceiver. DBColumnDef turns
 * one column-metadata row into a name, nullability flag, JDBC type and zero-like default.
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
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
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;

import liquibase.util.file.FilenameUtils;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Import data from DB dump file into database
 */
public class DBImport {

	private static final Logger logger = LoggerFactory.getLogger(DBImport.class);

	/**
	 * Only used when foreign key errors are not ignored; with ignoreFKErrors set, rows are written
	 * one per batch.
	 */
	private static final int INSERT_BATCH_SIZE_DEFAULT = 500;

	/**
	 * Shared by every import step. The private importDatabase turns off auto-commit on it, and
	 * processDbImport commits at the end.
	 */
	private Connection _connection;
	private BootConfig _config;
	private MessageReceiver _statusReceiver;

	/**
	 * The status receiver may be null, in which case reportStatus only logs.
	 */
	public DBImport(final Connection conn, BootConfig config, MessageReceiver statusReceiver) {
		setConnection(conn);
		setConfig(config);
		setStatusReceiver(statusReceiver);
	}

	/**
	 * Validates the file first. It then extracts changelogs only if the archive has a "changelogs"
	 * entry, and in a finally block removes the extracted directory whether the import succeeds or
	 * throws.
	 */
	public void importDatabaseZip(final String zipFileName, final boolean force, final boolean ignoreFKErrors,
				   final boolean ignoreMissingTables, final boolean importLogs) throws IOException, SQLException {
		File f = new File(zipFileName);
		// The canonical path is used only in error and log messages; the ZipFile itself is opened
		// with the name as given.
		String validZipFileName = f.getCanonicalPath();
		validateZipFile(validZipFileName, f);
		try (ZipFile zipFile = new ZipFile(zipFileName)) {
			File tempChangeLogDir = null;
			if (zipFile.getEntry("changelogs")!=null) {
				// The filter matches any entry whose name contains "db.changelog" anywhere in the
				// archive, not only those under changelogs.
				tempChangeLogDir = extractFiles(zipFile, f, ze -> ze.getName().contains("db.changelog"));
			}
			try (InputStream inputStream = zipFile.getInputStream(new ZipEntry("db-data.xml"))) {
				// Covers an archive with no db-data.xml entry, reported as a DBToolException
				// before any import work starts.
				if (inputStream==null) {
					throw new DBToolException("Export zip file does not contain the entry: db-data.xml");
				}
				logger.info("Starting database import from: {}. Size: {} bytes. Force: {}", validZipFileName, f.length(), force);
				importDatabase(inputStream, tempChangeLogDir, force, ignoreFKErrors, ignoreMissingTables, importLogs);
			} finally {
				if (tempChangeLogDir!=null) {
					logger.debug("Removing temporary directory: {}", tempChangeLogDir.getAbsolutePath());
					FileUtils.deleteDirectory(tempChangeLogDir);
				}
			}
		}
	}

	/**
	 * Checks run in a fixed order: directory first, then existence, then readability. For example,
	 * a missing path fails with "Cannot find import file".
	 */
	static void validateZipFile(final String zipFileName, final File f) {
		if (f.isDirectory()) {
			throw new DBToolException("Import path is a directory: " + zipFileName+". Please enter the full backup file path.");
		}
		if (!f.exists()) {
			throw new DBToolException("Cannot find import file: "+zipFileName);
		}
		if (!f.canRead()) {
			throw new DBToolException("Cannot to read from import file. Please check file permissions. File: "+zipFileName);
		}
	}

	/**
	 * Creates a fresh temp directory and registers it for deletion on JVM exit. It then mounts the
	 * zip as a zip file system and copies each entry that passes the filter into the directory.
	 */
	private File extractFiles(final ZipFile zipFile, final File file, Predicate<ZipEntry> containsText) throws IOException {
		File tempChangeLogDir = Files.createTempDirectory("changelogs").toFile();
		logger.info("Creating temp directory to extract files at: {}", tempChangeLogDir.getAbsolutePath());
        FileUtils.forceDeleteOnExit(tempChangeLogDir);
		if (tempChangeLogDir.exists()) {
			FileUtils.cleanDirectory(tempChangeLogDir);
		} else if (!tempChangeLogDir.mkdir()) {
			logger.warn("Failed to create temp directory : {}", tempChangeLogDir.getAbsolutePath());
		}

        // The zip file system is opened with a null class loader and closed by try-with-resources
        // once copying finishes.
        try (FileSystem fileSystem = FileSystems.newFileSystem(Paths.get(file.getPath()), (ClassLoader) null)) {
			zipFile.stream()
					.filter(containsText)
					.forEach(ze -> copyFilesFromZip(fileSystem, tempChangeLogDir, ze));
		}
		return tempChangeLogDir;
	}

	/**
	 * Flattens paths: only the base name is kept, so changelogs/a/db.changelog-1.xml becomes
	 * tempdir/db.changelog-1.xml. Entries with the same base name overwrite each other because of
	 * REPLACE_EXISTING.
	 */
	private void copyFilesFromZip(final FileSystem fileSystem, final File tempChangeLogDir, final ZipEntry ze) {
		Path source = fileSystem.getPath(ze.getName());
		Path dest = Paths.get(tempChangeLogDir + File.separator + FilenameUtils.getName(ze.getName()));
		try {
			logger.debug("Copying file {} to temp directory {}", source.getFileName(), dest.getFileName());
			Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// Rethrown unchecked because this runs inside a stream forEach lambda, which cannot
			// throw IOException.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Import database from dump file
	 * 
	 * @param file
	 *            File to import
	 * @param force
	 *            If true then it will keep going even if it encounters errors.
	 * @throws IOException
	 * @throws SQLException
	 */
	public void importDatabase(String file, boolean force, boolean ignoreFKErrors, boolean ignoreMissingTables, boolean importLogs) throws IOException, SQLException {
		// Any failure, including IO and SQL errors, is rethrown as a DBToolException whose message
		// names the file. The stream is closed quietly afterwards.
		FileInputStream fin = null;
		try {
			logger.info("Starting database import from: {}. Force: {}", file, force);
			fin = new FileInputStream(file);
			importDatabase(fin, null, force, ignoreFKErrors, ignoreMissingTables, importLogs);
		} catch (Exception e) {
			throw new DBToolException("Database import from \"" + file + "\" failed: " + e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(fin);
		}
	}

	/**
	 * tempChangeLogDir is null when the source is a plain file or a zip without changelogs. It is
	 * passed straight to the DataSaver.
	 */
	private void importDatabase(InputStream inputStream, File tempChangeLogDir, boolean force, boolean ignoreFKErrors, boolean ignoreMissingTables, boolean importLogs) throws IOException, SQLException {
		long startTime = System.currentTimeMillis();

		logger.debug("Starting database import. Force: {}", force);

		if (ignoreFKErrors) {
			logger.info("Database import is ignoring foreign key constraint errors");
		}

		reportStatus("starting-import");

		DBInit.cleanupSyncFiles();

		// Use manual transaction controls
		DatabaseUtils.setAutoCommit(getConnection(), false);

		// With ignoreFKErrors true each insert forms its own batch of 1; otherwise 500 rows are
		// batched.
		int insertBatchSize = 1;
		if (!ignoreFKErrors) {
			insertBatchSize = INSERT_BATCH_SIZE_DEFAULT;
		}

		// Instantiate data saver
		DataSaver saver = createDataSaver(tempChangeLogDir, force, ignoreFKErrors, ignoreMissingTables, importLogs, insertBatchSize);

		// ### Main import
		processDbImport(inputStream, saver);

		// For example, 12345 ms gives 12.345, which logs as "12 seconds"; 1234567 ms logs as
		// "1,235".
		double timeSecs = ((double) (System.currentTimeMillis() - startTime) / 1000);
		logger.info(String.format("Completed database import. Took %,.0f seconds.", timeSecs));
		reportStatus("success2", String.format("%,.0f", timeSecs));
	}

	/**
	 * Package-private and not final, so the DataSaver construction can be replaced without
	 * changing the import flow.
	 */
	DataSaver createDataSaver(File changeLogDir, boolean force, boolean ignoreFKErrors, boolean ignoreMissingTables, boolean importLogs, int insertBatchSize) {
        return new DBImportDataSaver(getConnection(), getConfig(), changeLogDir, getStatusReceiver(), insertBatchSize, force, ignoreFKErrors, ignoreMissingTables, importLogs);
	}

	void processDbImport(InputStream inputStream, DataSaver saver) throws IOException, SQLException {
	    // Start the parser
        DBExportFileHandler handler = new DBExportFileHandler(saver);
        SAXParser parser = createSaxParser();
        try {
			// Decodes the stream as UTF-8 and substitutes a space for invalid Unicode characters
			// before the parser sees them.
			Reader r = new ReplaceInvalidUnicodeReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), ' ');
			InputSource source = new InputSource(r);

            parser.parse(source, handler);

            // Commit the last insert statement
            DatabaseUtils.commitIfAutoCommitDisabled(getConnection());

        } catch (SAXException e) {
        	// Only SAX errors are wrapped here; IOException and SQLException propagate unchanged.
        	// endData still runs in the finally block either way.
        	throw new DBToolException("Unable to parse db export file: "+e.getMessage(), e);
        } finally {
            // Close the saver
            saver.endData();
        }
    }

    /**
     * Any failure building the parser, checked or not, becomes a DBToolException.
     */
    static SAXParser createSaxParser() {
		try {
			return SecureXmlProcessing.saxParserFactory().newSAXParser();
		} catch (Exception e) {
            throw new DBToolException("Unable to create XML parser: "+e.getMessage(), e);
		}
	}

	/**
	 * Runs a zip import from a fixed path with force on, foreign key errors not ignored, missing
	 * tables not ignored and logs imported.
	 */
	public static void main(String[] args) throws Exception {
		BootConfig config = BootConfig.getInstance();
		Connection conn = SchemaUtils.openConnection(config);

		DBImport imp = new DBImport(conn, config, new SystemOutMessageReceiver());
		imp.importDatabaseZip("C:/temp/zzzzz-booger/blah-blah.zip", true, false, false, true);
	}

	/**
	 * Report status to console logger. If applicable, send localised message to DB UI
	 * 
	 * @param key
	 *            Message properties key
	 * @param args
	 *            Optional arguments
	 */
	public void reportStatus(String key, String... args) {
		// Always to console
		logger.info(Messages.getString(getClass(), Locale.US, "DBImport." + key, args));

		// Keys get a "DBImport." prefix; for example, "success2" with a seconds argument is looked
		// up as DBImport.success2, once in US English for the log and once in the default locale
		// for the receiver.
		if (getStatusReceiver() != null) {
			// Resource bundle will default to Locale based on JVM properties (should be set by UI)
			String msg = Messages.getString(getClass(), "DBImport." + key, args);
			getStatusReceiver().setMessage(msg);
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
		this._connection = connection;
	}

	/**
	 * Built from one row of JDBC column metadata. It reads only the COLUMN_NAME, NULLABLE and
	 * DATA_TYPE columns.
	 */
	public static class DBColumnDef {
		private final String _columnName;
		private final boolean _isNullable;
		private final Object _defaultValue;
		private final int _jdbcType;

		public DBColumnDef(ResultSet columnDefRow) throws SQLException {
			_columnName = ExportFormat.normaliseColumnName(columnDefRow.getString("COLUMN_NAME"));
			int nullInt = columnDefRow.getInt("NULLABLE");
			// JDBC reports 1 for a nullable column; 0 (no nulls) and 2 (unknown) both yield false.
			_isNullable = (nullInt == 1);
			int dataType = columnDefRow.getInt("DATA_TYPE");
			_jdbcType = dataType;

			// Set default value
			Object def = null;
			// BIGINT gives 0L and INTEGER gives 0. The character types give "". FLOAT gives a
			// Float zero, while DECIMAL, NUMERIC, DOUBLE and REAL give a Double zero. Any other
			// type, such as dates or SMALLINT, leaves the default null.
			switch (dataType) {
			case Types.BIGINT:
				def = 0L;
				break;
			case Types.INTEGER:
				def = 0;
				break;
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.CLOB:
				def = "";
				break;
			case Types.DECIMAL:
				def = Double.valueOf(0);
				break;
			case Types.NUMERIC:
				def = Double.valueOf(0);
				break;
			case Types.FLOAT:
				def = Float.valueOf(0);
				break;
			case Types.DOUBLE:
				def = Double.valueOf(0);
				break;
			case Types.REAL:
				def = Double.valueOf(0);
				break;
			}
			_defaultValue = def;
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
