package org.hibernate.community.dialect;

/**
 * Stand-in: SupportedDatabases names the Derby dialect by its Hibernate 7 place (community
 * dialects); the Hibernate 6 line this program runs on still has it in the core, which this hands on to.
 */
public class DerbyDialect extends org.hibernate.dialect.DerbyDialect {
}
