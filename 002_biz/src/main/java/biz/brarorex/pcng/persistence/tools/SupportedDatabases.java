/*
 * Maps a database type name, case-insensitively and ignoring surrounding whitespace, to one of six
 * canonical spellings, or throws `DatabaseNotSupportedException`. The supported names live in an
 * immutable set that the stream scans for a match.
 */
package biz.brarorex.pcng.persistence.tools;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;

public class SupportedDatabases {

    public static final String INTERNAL = "Internal";
    public static final String DERBY = "Derby";
    public static final String SQL_SERVER = "SQLServer";
    public static final String POSTGRESQL = "PostgreSQL";
    public static final String MYSQL = "MySQL";
    public static final String ORACLE = "Oracle";

    private static final Set<String> supportedDatabases = ImmutableSet.of(
            INTERNAL,
            DERBY,
            SQL_SERVER,
            POSTGRESQL,
            MYSQL,
            ORACLE
    );

    /**
     * Example: " postgresql " matches PostgreSQL and returns "PostgreSQL". Null trims to "" and
     * matches nothing, so it throws, and the exception message quotes the type as it was passed
     * in.
     */
    public static String normalize(final String type) throws DatabaseNotSupportedException {
        return supportedDatabases
                .stream()
                .filter(s -> s.equalsIgnoreCase(StringUtils.trimToEmpty(type)))
                .findFirst()
                .orElseThrow(databaseNotSupported(type));
    }

    /**
     * A supplier is returned so that `orElseThrow` creates the exception only when nothing
     * matches.
     */
    private static Supplier<DatabaseNotSupportedException> databaseNotSupported(final String type) {
        return () -> new DatabaseNotSupportedException("'" + type + "' is not supported database type.");
    }
}
