/*
 * Lists the database types the application accepts. Each carries a display name, a JDBC URL
 * prefix, a Hibernate dialect class name and whether it counts as internal. get resolves a
 * configured type name and byProtocol resolves a JDBC prefix; the getters expose the values for
 * each type.
 */
package biz.brarorex.pcng.persistence.tools;

import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public enum SupportedDatabases {
    DERBY("Derby", "jdbc:derby:", "org.hibernate.community.dialect.DerbyDialect", true),
    H2("H2", "jdbc:h2:", "org.hibernate.dialect.H2Dialect", true),
    SQLSERVER("SQLServer", "jdbc:sqlserver:", "org.hibernate.dialect.SQLServerDialect", false),
    POSTGRESQL("PostgreSQL", "jdbc:postgresql:", "org.hibernate.dialect.PostgreSQLDialect", false),
    MYSQL("MySQL", "jdbc:mysql:", "org.hibernate.dialect.MySQLDialect", false),
    ORACLE("Oracle", "jdbc:oracle:thin:", "org.hibernate.dialect.OracleDialect", false);

    public static final String SQL_SERVER_JTDS_PROTOCOL = "jdbc:jtds:sqlserver:";

    private final String apiName;
    private final String protocol;
    private final String dialect;
    private final boolean internal;

    public static SupportedDatabases get(final String type) throws DatabaseNotSupportedException {
        try {
            // Matches against the constant names after trimming and upper-casing, so " derby " or
            // "SqlServer" both resolve. Null or any unknown name ends in
            // DatabaseNotSupportedException.
            return valueOf(StringUtils.trimToEmpty(type).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new DatabaseNotSupportedException("'" + type + "' is not supported database type.", e);
        }
    }

    public static @Nullable SupportedDatabases byProtocol(@Nullable String protocol) {
        if (protocol == null) {
            return null;
        }

        // Only the case is normalised, and comparison is exact. "JDBC:ORACLE:THIN:" resolves to
        // ORACLE, but "jdbc:oracle:" or a full URL gives null.
        String normalized = protocol.toLowerCase(Locale.ROOT);

        if (SQL_SERVER_JTDS_PROTOCOL.equals(normalized)) {
            // The jTDS protocol is reported as SQLSERVER rather than left unmatched
            return SupportedDatabases.SQLSERVER;
        }

        // The prefixes are all distinct, so at most one constant can match.
        return Arrays.stream(values())
                .filter(d -> d.protocol.equals(normalized))
                .findAny()
                .orElse(null);
    }

    SupportedDatabases(final String apiName, final String protocol, final String dialect, final boolean internal) {
        this.apiName = apiName;
        this.protocol = protocol;
        this.dialect = dialect;
        this.internal = internal;
    }

    @Override
    @SuppressWarnings("nullness")
    public String toString() {
        // Returns the mixed-case name, for example "SQLServer" rather than the constant name
        // SQLSERVER.
        return apiName;
    }

    public String getDisplayName() {
        // Example: DERBY shows "Internal (Derby)" while MYSQL shows just "MySQL".
        return internal ? "Internal (%s)".formatted(apiName) : apiName;
    }

    public boolean isInternal() {
        return internal;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getDialect() {
        return dialect;
    }
}
