/*
 * Maps a Java String column for Hibernate so that a null value and an empty string behave as one.
 * Reads turn SQL NULL into an empty string, while writes still send NULL for a null value. An
 * entity field set to null therefore comes back as an empty string after a reload. Because equals
 * and hashCode map null to an empty string first, that reload is not seen as a change.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.usertype.UserType;

/**
 * String type that treats null and blank as equal and reads NULL database
 * values back as blank strings.
 */
public class UserStringType implements UserType<String>, Serializable {
    private static final long serialVersionUID = 66947650985005922L;

    public int getSqlType() {
        return Types.VARCHAR;
    }

    public Class<String> returnedClass() {
        return String.class;
    }

    @Override
    public boolean equals(String x, String y) throws HibernateException {

        // x = null or Blank considered to be the same
        if (x == null)
            x = "";
        // Example: equals(null, "") turns both into "" and returns true.
        if (y == null)
            y = "";
        return (x.equals(y));
    }

    @Override
    public int hashCode(String x) throws HibernateException {
        // Mapping null the same way as equals keeps equal values hashing alike.
        if (x == null)
            x = "";
        return x.hashCode();
    }

    @Override
    public String nullSafeGet(ResultSet resultSet, int position,
            SharedSessionContractImplementor session, Object owner)
            throws HibernateException, SQLException {

        String result = resultSet.getString(position);
        // wasNull only reports on the column read just before, so it must follow getString.
        if (resultSet.wasNull())
            return "";
        else
            return result;
    }

    @Override
    public void nullSafeSet(PreparedStatement statement, String value, int index,
            SharedSessionContractImplementor session) throws HibernateException, SQLException {

        if (value == null) {
            statement.setNull(index, StandardBasicTypes.STRING.getSqlTypeCode());
        } else {
            statement.setString(index, value);
        }
    }

    @Override
    public String deepCopy(String value) throws HibernateException {
        // Strings are immutable, so sharing the same instance is enough for snapshots and caching.
        return value;
    }

    public boolean isMutable() {
        return false;
    }

    @Override
    public Serializable disassemble(String value) throws HibernateException {
        return value;
    }

    @Override
    public String assemble(Serializable cached, Object owner) throws HibernateException {
        // The cached value is the String handed out by disassemble, so toString returns it as is.
        return cached.toString();
    }

    @Override
    public String replace(String original, String target, Object owner)
            throws HibernateException {
        return original;
    }

}
