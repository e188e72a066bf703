/*
 * Maps a single VARCHAR column to a fully qualified domain class name for Hibernate, storing a
 * short code such as "NET" in place of the class name. The static initializer fills two lookup
 * maps through addMapping. nullSafeGet turns a stored code into a class name, and nullSafeSet does
 * the reverse. Codes or class names missing from the maps become null.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.domain.NetUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.WebCashierOrder;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.StringType;
import org.hibernate.usertype.UserType;

public class UsageLogTypeMapperUserType implements Serializable, UserType {

    private static final int[] SQL_TYPES = new int[]{Types.VARCHAR};

    private static final Map<String, String> STRING_TO_CLASS_NAME;
    private static final Map<String, String> CLASS_NAME_TO_STRING;

    static {
        // Both maps are filled once, at class initialization, before any read or write can use
        // them.
        STRING_TO_CLASS_NAME = new HashMap<>();
        CLASS_NAME_TO_STRING = new HashMap<>();
        addMapping("PRINT", PrinterUsageLog.class.getName());
        addMapping("NET", NetUsageLog.class.getName());
        addMapping("WEB_CASHIER", WebCashierOrder.class.getName());
    }

    /**
     * Writes both directions so a code and its class name round-trip; reusing a key replaces its
     * class name in one map but leaves the old reverse entry.
     */
    protected static void addMapping(String key, String className) {
        STRING_TO_CLASS_NAME.put(key, className);
        CLASS_NAME_TO_STRING.put(className, key);
    }

    public int[] sqlTypes() {
        return SQL_TYPES;
    }

    /**
     * The entity property holds the class name as a String, not a Class object.
     */
    public Class<? extends Object> returnedClass() {
        return String.class;
    }

    public boolean equals(Object x, Object y) {
        if (x == y) {
            return true;
        } else if (x == null || y == null) {
            return false;
        }

        return x.equals(y);
    }

    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
            throws SQLException {

        // Only the first column name is read; SQL NULL returns null before any lookup.
        String stringValue = (String) StandardBasicTypes.STRING.nullSafeGet(rs, names[0], session);
        if (stringValue == null) {
            return null;
        }
        // An unrecognised code, e.g. "OTHER", gives null, just like SQL NULL.
        String className = STRING_TO_CLASS_NAME.get(stringValue);
        return className;
    }

    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws HibernateException, SQLException {

        String className = (String) value;

        if (className == null) {
            StringType.INSTANCE.nullSafeSet(st, null, index, session);

        } else {

            // A class name outside the map yields null, so the column is written as NULL.
            String stringValue = CLASS_NAME_TO_STRING.get(className);
            StandardBasicTypes.STRING.nullSafeSet(st, stringValue, index, session);
        }
    }

    public Object deepCopy(Object value) {
        if (value == null) {
            return null;
        } else {
            // Strings are immutable, so the same reference serves as the copy.
            return value;
        }
    }

    public boolean isMutable() {
        return false;
    }

    public int hashCode(Object x) {
        // Callers must pass a non-null value.
        return x.hashCode();
    }

    public Serializable disassemble(Object value) {
        return (org.apache.commons.lang.enums.Enum) value;
    }

    public Object assemble(Serializable cached, Object object) {
        return cached;
    }

    public Object replace(Object original, Object target, Object owner) {
        return original;
    }
}
