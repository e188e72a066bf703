/*
 * Stores and looks up application properties through a JPA EntityManager, using the property name
 * as the key passed to find. Prefix lookup and prefix delete both turn each prefix into a LIKE
 * pattern that matches names starting with it.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.ApplicationProperty;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.hibernate.envers.query.criteria.MatchMode;
import org.springframework.stereotype.Repository;

@Repository
public class ApplicationPropertyDAO {

    @PersistenceContext
    private EntityManager entityManager;

    public void save(final ApplicationProperty applicationProperty) {
        entityManager.persist(applicationProperty);
    }

    public boolean propertyExists(final String propertyName) {
        // This is an exact match on the name, so a longer name that starts with
        // propertyName does not count.
        return findByName(propertyName) != null;
    }

    @Nullable
    public ApplicationProperty findByName(final String propertyName) {
        // Looks up by primary key and returns null when no property has exactly this name.
        return entityManager.find(ApplicationProperty.class, propertyName);
    }

    /**
     * MatchMode.START turns, for example, "print." into "print.%"; any % or _ already in the
     * prefix also acts as a wildcard.
     */
    public List<ApplicationProperty> findAllByNamePrefix(final String propertyNamePrefix) {
        return entityManager.createQuery(
                "FROM ApplicationProperty ap WHERE ap.propertyName LIKE :name",
                ApplicationProperty.class
            )
                .setParameter("name", MatchMode.START.toMatchString(propertyNamePrefix))
                .getResultList();
    }

    /**
     * Runs one bulk DELETE per prefix, in order, and deletes nothing when no prefixes are given.
     * JPA bulk deletes bypass the persistence context, so entities already loaded there are not
     * updated by this call.
     */
    public void deleteAllByNamePrefix(final String... propertyNamePrefix) {
        Arrays
            .stream(propertyNamePrefix)
            .forEach(
                name -> entityManager.createQuery(
                    "DELETE FROM ApplicationProperty ap WHERE ap.propertyName LIKE :name"
                )
                        .setParameter("name", MatchMode.START.toMatchString(name))
                        .executeUpdate()
            );
    }
}
