/*
 * Maps a commons-lang type-safe enum to a nullable VARCHAR column for Hibernate. Writing stores
 * the constant's name, and reading passes the stored name to the subclass's getEnumFromString. The
 * constants are treated as immutable, so copying, caching and merging all hand back the same
 * instance rather than a copy.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.apache.commons.lang.enums.Enum;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Stores a commons-lang type-safe enum as its name in a VARCHAR column. Subclasses name the enum
 * class and turn a stored name back into its constant.
 */
public abstract class CommonsEnumUserType<T extends Enum> implements UserType<T>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public abstract Class<T> returnedClass();

    /**
     * @return the constant with the given stored name
     */
    public abstract T getEnumFromString(String givenEnumValue);

    @Override
    public int getSqlType() {
        return Types.VARCHAR;
    }

    @Override
    public boolean equals(T x, T y) throws HibernateException {
        return Objects.equals(x, y);
    }

    @Override
    public int hashCode(T x) throws HibernateException {
        return Objects.hashCode(x);
    }

    @Override
    public T nullSafeGet(ResultSet resultSet, int position,
            SharedSessionContractImplementor session, Object owner)
            throws HibernateException, SQLException {
        // JDBC reports SQL NULL only through wasNull after a getter, so the read must come first;
        // a stored "A" becomes getEnumFromString("A"), while a NULL becomes null without calling
        // the subclass.
        String name = resultSet.getString(position);
        return resultSet.wasNull() ? null : getEnumFromString(name);
    }

    @Override
    public void nullSafeSet(PreparedStatement statement, T value, int index,
            SharedSessionContractImplementor session) throws HibernateException, SQLException {
        if (value == null) {
            // The null is typed, so the driver knows the column type even though there is no
            // value.
            statement.setNull(index, Types.VARCHAR);
        } else {
            statement.setString(index, value.getName());
        }
    }

    @Override
    public T deepCopy(T value) throws HibernateException {
        // The constants are immutable singletons.
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public Serializable disassemble(T value) throws HibernateException {
        // The constant itself is the cached form; commons-lang enums are Serializable.
        return value;
    }

    @Override
    public T assemble(Serializable cached, Object owner) throws HibernateException {
        // The cast goes through returnedClass, so a cached value of another type fails with
        // ClassCastException.
        return returnedClass().cast(cached);
    }

    @Override
    public T replace(T original, T target, Object owner) throws HibernateException {
        // An immutable target has nothing to merge into, so the incoming constant is kept.
        return original;
    }
}
