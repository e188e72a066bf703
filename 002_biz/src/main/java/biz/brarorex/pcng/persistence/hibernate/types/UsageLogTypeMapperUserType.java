/*
 * Translates between short type codes stored in a single VARCHAR column and fully qualified domain
 * class names, so a mapped property holds a class name as a String while the database holds a code
 * such as "NET". A static initializer fills two maps together through addMapping, so that each is
 * the inverse of the other. nullSafeGet reads the column and looks the code up in the forward map,
 * and nullSafeSet looks the class name up in the reverse map before binding it. Values are treated
 * as immutable Strings, so copy, assemble and replace hand back the instance they are given.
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
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.StringType;
import org.hibernate.usertype.UserType;

/**
 * Hibernate user type that handles looking up the specific UsageLog class from a type string. 
 */
@SuppressWarnings("deprecation")
public class UsageLogTypeMapperUserType implements Serializable, UserType {

    /**
     * One VARCHAR column per mapped property, matching the single name read in nullSafeGet.
     */
    private static final int[] SQL_TYPES = new int[] {
        Types.VARCHAR
    };
    
    /**
     * Forward lookup from stored code to class name, used when reading rows.
     */
    private static final Map<String, String> STRING_TO_CLASS_NAME = new HashMap<>();

    /**
     * Reverse lookup from class name to stored code, used when writing rows.
     */
    private static final Map<String, String> CLASS_NAME_TO_STRING = new HashMap<>();

    static { // initialize the static mappings
        addMapping("PRINT", PrinterUsageLog.class.getName()); //$NON-NLS-1$
        addMapping("NET", NetUsageLog.class.getName()); //$NON-NLS-1$
        addMapping("WEB_CASHIER", WebCashierOrder.class.getName()); //$NON-NLS-1$
    }
    
    /**
     * Reusing a code for another class replaces the forward entry, but the earlier class name
     * stays in the reverse map and still writes that code.
     */
    protected static void addMapping(String value, String className) {

        STRING_TO_CLASS_NAME.put(value, className);
        CLASS_NAME_TO_STRING.put(className, value);
    }

    public UsageLogTypeMapperUserType() {

        super();
    }

    public int[] sqlTypes() {

        return SQL_TYPES;
    }

    public Class<? extends Object> returnedClass() {

        return String.class;
    }

    /**
     * Two nulls are equal through the identity check; one null against a non-null is not.
     */
    public boolean equals(Object x, Object y) {

        if (x == y) {
            return true;
        }
        if (x == null || y == null) {
            return false;
        }
        return x.equals(y);
    }

    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {

        // Only the first column name is read, matching the single entry in SQL_TYPES.
        String stringValue = (String) StandardBasicTypes.STRING.nullSafeGet(rs, names[0]);
        if (stringValue == null) {
            return null;
        }
        // A code with no mapping comes back as null, just like a SQL NULL column.
        return STRING_TO_CLASS_NAME.get(stringValue);
    }

    public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
        
        String className = (String) value;
        if (className == null) {
            StringType.INSTANCE.nullSafeSet(st, null, index);
            return;
        }
        // A class name that was never registered gets null here and is bound as SQL NULL.
        String stringValue = CLASS_NAME_TO_STRING.get(className);

        StandardBasicTypes.STRING.nullSafeSet(st, stringValue, index);
    }

    public Object deepCopy(Object value) {

        if (value == null) {
            return null;
        }
        // we are immutable, so we can return the same instance
        return value;
    }

    /**
     * Returning false lets deepCopy hand back the same reference instead of a copy.
     */
    public boolean isMutable() {

        return false;
    }

    public int hashCode(Object x) {

        return x.hashCode();
    }

    public Serializable disassemble(Object value) {

        return (Serializable) ((org.apache.commons.lang.enums.Enum) value);
    }

    public Object assemble(Serializable cached, Object owner) {

        // we are immutable, so this should be fine
        return cached;
    }

    public Object replace(Object original, Object target, Object owner) {

        // we are immutable, so this should be fine
        return original;
    }
}
