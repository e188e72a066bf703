package biz.brarorex.pcng.release.paystation;

import biz.brarorex.pcng.util.ApplicationException;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.Log4JLogger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Various util methods. 
 */
public final class CreditSourceUtils {
	
	//Via slf4j
	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(CreditSourceUtils.class);	
	private static final String FQCN = CreditSourceUtils.class.getCanonicalName() + ".";
	
	/**
	 * Static helpers only; never instantiated.
	 */
	private CreditSourceUtils() {		
	}	
	
	/**
	 * Loads the configuration file from the given directory, falling back to the matching
	 * "src/conf/extensions" directory when the file is not readable there.
	 * 
	 * @param directory base directory the configuration file should exist in
	 * @param fileName simple file name
	 * @return Properties instance containing the configuration properties
	 */
	public static Properties parseConfigFile(String directory, String fileName) {
		
		String fullFilePath = null;
			
		File f = new File(directory, fileName);

		if(f.exists() && f.canRead()) {
			fullFilePath = f.getAbsolutePath();
		} else { //running locally
			// Fallback for a development checkout: every "extensions" in the path is replaced, so
			// "/app/extensions" becomes "/app/src/conf/extensions". It is tried only when the
			// primary file is missing or unreadable.
			File devFile = new File(directory.replace("extensions", "src/conf/extensions"), fileName);
			if(devFile.exists() && devFile.canRead()) {
				fullFilePath = devFile.getAbsolutePath();
			}
		}
		
		// The error names the primary path, not the fallback.
		if(fullFilePath == null) {
			logger.warn("Pay station config file not found at directory: " + directory + ", file: " + fileName);
			throw new ApplicationException("Cannot find the pay station configuration file.  " +
										   "Pay station functionality will be disabled.  " +
										   "Check that the config file exists and can be read: " + f);
		}

		Properties prop = new Properties();
		FileInputStream fin = null;

		try {
			logger.debug("Reading configuration from file: " + fullFilePath);
			fin = new FileInputStream(fullFilePath);
			prop.load(fin);
			
		} catch (Exception e) {
			logger.error("Unable to read config file: " + fullFilePath, e);
			throw new ApplicationException("Unable to read from configuration file '"+fullFilePath, e);
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception ioe) {}
			}
		}
		
		return prop;
	}

	/**
	 * If apacheLogger is the Log4J implementation use slf4j
	 * else just use apacheLogger.
	 * 
	 * @param apacheLogger
	 * @param msg to log
	 */
	public static void logInfo(Log apacheLogger, String msg) {
		// Log4J-backed loggers are routed to this class's slf4j logger, so the record carries this
		// class's name, not the caller's.
		if( apacheLogger instanceof Log4JLogger ) {
			logger.info(msg);
		} else {
			apacheLogger.info(msg);
		}

		// Every message also goes to the event log, whichever logger wrote it.
		Logger.getInstance().logEvent(msg);
	}

	/**
	 * If apacheLogger is the Log4J implementation use slf4j
	 * else just use apacheLogger.
	 * 
	 * @param apacheLogger
	 * @param msg to log
	 */	
	public static void logWarn(Log apacheLogger, String msg, Throwable t) {

		if( apacheLogger instanceof Log4JLogger ) {
			logger.warn(msg, t);
		} else {
			apacheLogger.warn(msg, t);
		}

		StringBuilder sb = new StringBuilder();
		sb.append("WARNING: ");
		sb.append(msg);
		if(t != null) {
			sb.append(t.getMessage());
		}		
		
		Logger.getInstance().logEvent(sb.toString());
	}	
	
	/**
	 * If apacheLogger is the Log4J implementation use slf4j
	 * else just use apacheLogger.
	 * 
	 * @param apacheLogger
	 * @param msg to log
	 */
	public static void logError(Log apacheLogger, String msg, Throwable t) {

		if( apacheLogger instanceof Log4JLogger ) {
			logger.error(msg, t);
		} else {
			apacheLogger.error(msg, t);
		}

		StringBuilder sb = new StringBuilder();
		sb.append("ERROR: ");
		sb.append(msg);
		if(t != null) {
			sb.append(t.getMessage());
		}		
		
		Logger.getInstance().logEvent(sb.toString());
	}	
	
	/**
	 * If apacheLogger is the Log4J implementation use slf4j
	 * else just use apacheLogger.
	 * 
	 * @param apacheLogger
	 * @param msg to log
	 */
	public static void logDebug(Log apacheLogger, String msg, Throwable t) {

		// The debug level of the caller's logger gates both writes, even when the record goes to
		// the slf4j logger, so the event log gets no debug entry when it is disabled.
		if(apacheLogger.isDebugEnabled()) {
			
			if( apacheLogger instanceof Log4JLogger ) {
				logger.debug(msg, t);
			} else {
				apacheLogger.debug(msg, t);
			}

			StringBuilder sb = new StringBuilder();
			sb.append("DEBUG: ");
			sb.append(msg);
			if(t != null) {
				sb.append(t.getMessage());
			}		
	
			Logger.getInstance().logEvent(sb.toString());
		}
	}	
}
