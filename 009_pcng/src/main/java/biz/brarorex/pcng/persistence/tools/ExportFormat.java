package biz.brarorex.pcng.persistence.tools;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Database export format utilities.
 */
public final class ExportFormat {
	
	static final String EL_DATA = "data";
	static final String EL_TABLE = "table";
	static final String EL_COLUMNS = "columns";
	static final String EL_COLUMN = "column";
	static final String EL_ROW = "row";
	static final String EL_VALUE = "v";
	
	static final String ATTR_NAME = "name";
	static final String ATTR_CLASS = "class";
	static final String ATTR_NULL = "null";
	static final String ATTR_LENGTH = "length";
	static final String ATTR_TYPE_ID = "type-id";
	static final String ATTR_DB_TYPE = "db-type";
	static final String ATTR_SCHEMA_VERSION = "schema-version";
	static final String ATTR_APP_VERSION_BUILD = "app-version-build";
	static final String ATTR_APP_VERSION_MINOR = "app-version-minor";
	static final String ATTR_APP_VERSION_MAJOR = "app-version-major";
	static final String ATTR_EXPORT_TIME = "export-time";
	static final String ATTR_DB_PRODUCT_VERSION = "db-product-version";
	static final String ATTR_DB_PRODUCT_NAME = "db-product-name";
	
	/** Name of the XML export entry */
	static final String ZIP_ENTRY_NAME = "db-data.xml";
	
	/**
	 * The ISO date format that MUST be used. It includes milliseconds.
	 */
	private static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	/**
	 * FastDateFormat is thread-safe and shared without a lock. Parsing uses SimpleDateFormat,
	 * which needs the lock below.
	 */
	private static final FastDateFormat DATA_DATE_FORMAT = 
		FastDateFormat.getInstance(ISO_DATE_FORMAT);
	
	/**
	 * Formats the given date using the ISO standard.
	 * 
	 * @param date Date to format
	 * @return ISO formatted string.
	 */
    public static String formatDataDate(Date date) {
    	return DATA_DATE_FORMAT.format(date);
    }
    
	/**
	 * A fixed Locale.US keeps parsing independent of the machine's default locale.
	 */
	private static final SimpleDateFormat DATA_DATE_FORMAT_PARSE = 
		new SimpleDateFormat(ISO_DATE_FORMAT, Locale.US);
	
    /**
     * Parses the given date string using the ISO standard.
     * 
     * @param str date string in ISO format
     * @return parsed timestamp. Returns null if str is null.
     * @throws ParseException if unable to parse the given string.
     */
    public static Timestamp parseDataDate(String str) throws ParseException {
    	if (str == null) {
    		return null;
    	}
    	
    	synchronized (DATA_DATE_FORMAT_PARSE) {
        	// SimpleDateFormat is NOT thread safe
    		return new java.sql.Timestamp(DATA_DATE_FORMAT_PARSE.parse(str).getTime());
    	}
    }
    
    /**
     * Normalises a column name.
     * <P>
     * This is currently done by using all lower case.
     * 
     * @param column column to normalise
     * @return normalised name.
     */
    public static String normaliseColumnName(String column) {
    	// A null column name throws NullPointerException.
    	return column.toLowerCase();
    }    
            
    /**
     * A null value returns null before the class is checked. Class names must match the full name,
     * such as "java.lang.Integer". Bad numeric text throws NumberFormatException, not
     * ParseException.
     */
    public static Object parseValue(DBExportFileHandler.ExportColumnDef columnDef, String value) throws ParseException {    	
    	String className = columnDef.getClassName();
    	if (value == null) {
    		return null;
    	} else if (String.class.getName().equals(className)) {
    		return value;
    	} else if (Integer.class.getName().equals(className)) {
    		return Integer.valueOf(value);
    	} else if (Long.class.getName().equals(className)) {
    		return Long.valueOf(value);
    	} else if (Double.class.getName().equals(className)) {
    		return Double.valueOf(value);
    	} else if (BigDecimal.class.getName().equals(className)) {    		     		
    		return new BigDecimal(value);    		
    	} else if (Float.class.getName().equals(className)) {
    		return Float.valueOf(value);
    	} else if (isDateType(columnDef)) {
    		return parseDataDate(value);
    	} else {
    		// Any class not listed, including Boolean or byte arrays, fails the whole value.
    		throw new DBToolException("Unknown type: " + className);
    	}
    }
    
    private static boolean isDateType(DBExportFileHandler.ExportColumnDef columnDef) {
    	String className = columnDef.getClassName();
    	if (Timestamp.class.getName().equals(className)
    		|| java.sql.Date.class.getName().equals(className)
    		|| java.util.Date.class.getName().equals(className)
    		|| "oracle.sql.TIMESTAMP".equals(className))
    	{
    		return true;
    	} 
    	
    	return false;
    }
    
    private ExportFormat() {
    	// Prevent constructor for utility class
    }
}
