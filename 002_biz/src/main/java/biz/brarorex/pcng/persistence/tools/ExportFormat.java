/*
 * Holds the element, attribute and zip entry names of the XML export layout, together with the
 * date pattern, and turns text values back into Java objects. parseValue chooses a conversion from
 * the class name stored in the column definition, so that name decides the Java type of each value
 * read. Dates are written through a shared thread-safe FastDateFormat and parsed through one
 * shared SimpleDateFormat under a lock. Both use the same millisecond pattern.
 */
package biz.brarorex.pcng.persistence.tools;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Collection of fields and parsing methods which depends on the XML layout
 * format.
 * 
 */
public final class ExportFormat {

    static final String EL_DATA = "data";
    static final String EL_TABLE = "table";
    static final String EL_COLUMNS = "columns";
    static final String EL_COLUMN = "column";
    static final String EL_ROW = "row";
    static final String EL_VALUE = "v";

    static final String ATTR_NAME = "name";
    static final String ATTR_ENTIRE = "entire";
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

    static final String EL_SYNC = "sync";
    /**
     * Attributes of the sync element; the Java names say TICKS while the attribute text is just
     * "from" and "to".
     */
    static final String ATTR_FROM_TICKS = "from";
    static final String ATTR_TO_TICKS = "to";

    static final String EL_ENTITY = "entity";

    public static final String ZIP_ENTRY_NAME = "db-data.xml";
    static final String ZIP_LINK_ENTRY_NAME = "db-attr-data.xml";
    public static final String ZIP_ENTITY_ENTRY_NAME = "db-entity-data.xml";
    static final String ZIP_COUNTS_MAP_NAME = "db-export-counts.ser";


    /**
     * The pattern has milliseconds but no zone field, so both formatting and parsing read the time
     * in the JVM default time zone.
     */
    private static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    /**
     * FastDateFormat instances are thread-safe, so this one is shared without locking.
     */
    private static final FastDateFormat DATA_DATE_FORMAT = FastDateFormat.getInstance(ISO_DATE_FORMAT);

    /**
     * Output keeps millisecond precision; for a Timestamp, any digits finer than a millisecond are
     * dropped.
     */
    static String formatDataDate(Date date) {
        return DATA_DATE_FORMAT.format(date);
    }

    // SimpleDateFormat is not thread-safe, so parsing is synchronized on it.
    private static final SimpleDateFormat DATA_DATE_FORMAT_PARSE =
            new SimpleDateFormat(ISO_DATE_FORMAT, Locale.US);

    /**
     * Always returns a Timestamp, so java.sql.Date and java.util.Date columns also come back as
     * Timestamp. Text that does not fit the pattern throws ParseException.
     */
    private static Timestamp parseDataDate(String str) throws ParseException {
        if (str == null) {
            return null;
        }
        synchronized (DATA_DATE_FORMAT_PARSE) {
            return new Timestamp(DATA_DATE_FORMAT_PARSE.parse(str).getTime());
        }
    }

    /**
     * The root locale keeps lowercasing independent of the default locale; under a Turkish locale,
     * for example, "ID" would otherwise become a dotless i.
     */
    static String normaliseColumnName(String column) {
        return column.toLowerCase(Locale.ROOT);
    }

    /**
     * A null value returns null before the class name is checked, so a null never fails, even for
     * an unknown class. Otherwise the value is matched by exact class name; for example,
     * "java.lang.Integer" with "42" gives Integer 42. Non-numeric text for a number type throws
     * NumberFormatException rather than ParseException.
     */
    static Object parseValue(DBExportFileHandler.ExportColumnDef columnDef, String value)
            throws ParseException {
        final String className = columnDef.getClassName();

        if (value == null) {
            return null;
        }
        if (String.class.getName().equals(className)) {
            return value;
        }
        if (Boolean.class.getName().equals(className)) {
            // Boolean.valueOf never throws: any text other than "true", in any case, becomes
            // false.
            return Boolean.valueOf(value);
        }
        if (Integer.class.getName().equals(className)) {
            return Integer.valueOf(value);
        }
        if (Long.class.getName().equals(className)) {
            return Long.valueOf(value);
        }
        if (Double.class.getName().equals(className)) {
            return Double.valueOf(value);
        }
        if (BigDecimal.class.getName().equals(className)) {
            return new BigDecimal(value);
        }
        if (Float.class.getName().equals(className)) {
            return Float.valueOf(value);
        }

        // Date types are tried only after every number type has failed to match.
        if (isDateType(columnDef)) {
            return parseDataDate(value);
        }

        // Any class name not matched above ends here, including primitive names such as "int".
        throw new DBToolException("Unknown type: " + className);
    }

    /**
     * The Oracle timestamp is matched by a string, so no Oracle driver class needs to be on the
     * classpath.
     */
    private static boolean isDateType(DBExportFileHandler.ExportColumnDef columnDef) {
        final String className = columnDef.getClassName();
        return Timestamp.class.getName().equals(className)
                || java.sql.Date.class.getName().equals(className)
                || Date.class.getName().equals(className)
                || "oracle.sql.TIMESTAMP".equals(className);
    }

    /**
     * Private so the class is used only through its static members.
     */
    private ExportFormat() {
    }
}
