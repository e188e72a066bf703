/*
 * Checks that buildOrderClause turns sort fields and their descending flags into an ORDER BY
 * suffix, and that it rejects a field holding anything beyond a property path or LOWER() of one.
 */
package biz.brarorex.pcng.persistence.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The ORDER BY clause the DAOs' filtered queries sort with (the group DAO sorts on LOWER(g.groupName) by default). */
class HibernateDAOBaseTest {

    @Test
    void sortFieldsArePropertyPathsOrALowerCasedPath() {
        assertEquals(" order by LOWER(g.groupName) asc",
                HibernateDAOBase.buildOrderClause(null, new String[] {"LOWER(g.groupName)"}, new boolean[] {false}));
        // With alias "g", the bare property gets the "g." prefix, and a true flag gives desc.
        assertEquals(" order by g.schedulePeriod desc",
                HibernateDAOBase.buildOrderClause("g", new String[] {"schedulePeriod"}, new boolean[] {true}));
        // A field that carries its own direction and a second column must throw instead of being
        // pasted into the query.
        assertThrows(IllegalArgumentException.class,
                () -> HibernateDAOBase.buildOrderClause(null, new String[] {"LOWER(name) desc, x"}, new boolean[] {false}));
        // A semicolon inside a field is refused as well.
        assertThrows(IllegalArgumentException.class,
                () -> HibernateDAOBase.buildOrderClause(null, new String[] {"name;x"}, new boolean[] {false}));
    }
}
