/*
 * Imports a sync export from a zip file, or a single entity from an XML string, into the database
 * over one connection. The zip path reads a serialized map of per-table row counts, then imports
 * the entity data and the attribute data in that order, each through a new DBSyncDataSaver driven
 * by DBImport.processDbImport. The running row total is handed from the first import to the
 * second, so progress continues across both. The static import helpers open their own connection,
 * report failure as false and always close the connection.
 */
package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.MessageReceiver;
import biz.brarorex.pcng.util.NullMessageReceiver;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSyncImport {
	
	private static final Logger logger = LoggerFactory.getLogger(DBSyncImport.class);
	
	/**
	 * Only these class names may be resolved while reading the counts map; any other class in the
	 * stream stops deserialization with an InvalidClassException.
	 */
	private static final Set<String> ALLOWED_COUNT_MAP_CLASSES = new HashSet<>(Arrays.asList(
			"java.util.HashMap", "java.util.LinkedHashMap", "java.util.TreeMap", "java.util.Hashtable",
			"java.lang.String", "java.lang.Integer", "java.lang.Number"));
	
	private final Connection connection;
	private final MessageReceiver statusReceiver;
	private final DBImport dbImport;
	
	public DBSyncImport(Connection connection, ServerConfig config, MessageReceiver statusReceiver) {
		this.connection = Preconditions.checkNotNull(connection);
		this.statusReceiver = Preconditions.checkNotNull(statusReceiver);
		this.dbImport = new DBImport(connection, config.getBootConfig(), statusReceiver);
	}

	public Map<String, Integer> importSyncUpdateFromZip(File zipFile
			, long fromTicks, long toTicks) throws IOException, SQLException {
		long start = System.currentTimeMillis();
		try (ZipFile zip = new ZipFile(zipFile.getCanonicalFile())) {
			Map<String, Integer> tableRowCountMap;
			try (InputStream inputStream = zip.getInputStream(new ZipEntry("db-export-counts.ser"))) {
				// ZipFile returns null for an absent entry, so each required entry is checked
				// explicitly.
				if (inputStream == null) {
					throw new DBToolException("Export zip file does not contain the counts map: db-export-counts.ser");
				}
				try (ObjectInputStream ois = new ObjectInputStream(inputStream) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// The class name is checked before super.resolveClass loads anything, so
						// classes outside the set are never loaded.
						if (!ALLOWED_COUNT_MAP_CLASSES.contains(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "Class not allowed in counts map");
						}
						return super.resolveClass(desc);
					}
				}) {
					@SuppressWarnings("unchecked")
					Map<String, Integer> map = (Map<String, Integer>) ois.readObject();
					tableRowCountMap = map;
				}
			}
			logger.debug("Starting database sync from: {}, size {} bytes, tables: {}",
					zipFile.getName(), zipFile.length(), tableRowCountMap.keySet());
			int importCurrent = 0;
			try (InputStream inputStream = zip.getInputStream(new ZipEntry("db-entity-data.xml"))) {
				if (inputStream == null) {
					throw new DBToolException("Export zip file does not contain the entry: db-entity-data.xml");
				}
				logger.debug("Import entities");
				// The value passed in is the total so far, and the returned count of rows inserted
				// plus updated is added for the next import.
				importCurrent += importSyncUpdate(inputStream, importCurrent
					, tableRowCountMap, fromTicks, toTicks);
			}
			try (InputStream inputStream = zip.getInputStream(new ZipEntry("db-attr-data.xml"))) {
				if (inputStream == null) {
					throw new DBToolException("Export zip file does not contain the entry: db-attr-data.xml");
				}
				logger.debug("Import links");
				importCurrent += importSyncUpdate(inputStream, importCurrent
					, tableRowCountMap, fromTicks, toTicks);
			}
			long duration = System.currentTimeMillis() - start;
			logger.debug("Database sync complete from file: {}. {} tables, {} rows took: {} ms",
					zipFile.getName(), tableRowCountMap.keySet().size(), importCurrent , duration);
			// The map read from the zip is returned unchanged; the imported row total is only
			// logged.
			return tableRowCountMap;
		} catch (ClassNotFoundException cnf) {
			throw new DBToolException("Export zip file is incompatible or corrupt. ", cnf);
		}
	}

	private int importSyncUpdate(InputStream inputStream
			, int importCurrent, @Nullable Map<String, Integer> tableRowCountMap
			, long fromTicks, long toTicks) throws IOException, SQLException {
		long start = System.currentTimeMillis();
		logger.debug("Importing sync update from {} to {}", fromTicks, toTicks);
		DBSyncDataSaver saver = new DBSyncDataSaver(connection
				, statusReceiver, importCurrent, tableRowCountMap, fromTicks, toTicks);
		dbImport.processDbImport(inputStream, saver);
		long duration = System.currentTimeMillis() - start;
		logger.debug("Completed database sync update. Took: {} ms.  Rows inserted={}, rows updated={}"
				, duration, saver.getInsertCount(), saver.getUpdateCount());
		// Counts rows actually written, so rows whose update or insert matched nothing are not
		// included.
		return saver.getUpdateCount() + saver.getInsertCount();
	}
	
	public boolean importEntity(String updateXml) throws IOException, SQLException {
		byte[] buf = updateXml.getBytes(Charsets.UTF_8.name());
		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
		// With no count map and zero ticks, progress shows only row counts, and a "sync" type
		// header is accepted only if it declares fromTicks 0 and toTicks 0.
		return importSyncUpdate(bais, 0, null, 0, 0) > 0;
	}
	
	/**
	 * Any exception is logged with the XML and yields false, and the connection is closed whether
	 * or not the import succeeds.
	 */
	private static boolean importXmlEntity(ServerConfig config, String entityXml, String displayName) {
		boolean success = false;
		Connection connection = null;
		try {
			connection = SchemaUtils.openConnection(config.getBootConfig());
			DBSyncImport dbImport = new DBSyncImport(connection, config, new NullMessageReceiver());
			success = dbImport.importEntity(entityXml);
		} catch (Exception e) {
			logger.error("Unable to import {} from XML: {}", new Object[] {displayName, entityXml, e});
		} finally {
			DbUtils.closeQuietly(connection);
		}
		return success;
	}
	
	public static boolean importAccount(ServerConfig config, String entityXml) {
		return importXmlEntity(config, entityXml, "account");
	}
	
	public static boolean importPrinter(ServerConfig config, String entityXml) {
		return importXmlEntity(config, entityXml, "printer/device");
	}
	
	public static boolean importUser(ServerConfig config, String entityXml) {
		return importXmlEntity(config, entityXml, "user");
	}
	
	public static boolean importUserAccount(ServerConfig config, String entityXml) {
		return importXmlEntity(config, entityXml, "user-account");
	}

}
