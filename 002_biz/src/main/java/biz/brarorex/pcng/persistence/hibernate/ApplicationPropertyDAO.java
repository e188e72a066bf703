/*
 * Stores and looks up ApplicationProperty rows through the session bound to the current context of
 * the SessionFactory, so each call needs such a session to be open. Lookups by name use the
 * primary key. Prefix lookups and deletes turn the given text into a LIKE pattern that matches any
 * name starting with it.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.ApplicationProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.MatchMode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ApplicationPropertyDAO {

    private final SessionFactory sessionFactory;

    @Autowired
    public ApplicationPropertyDAO(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void save(ApplicationProperty applicationProperty) {
        sessionFactory.getCurrentSession().save(applicationProperty);
    }

    public boolean propertyExists(String propertyName) {
        // Counts as existing when any stored name starts with the given text, so "a.b" gives true
        // even if only "a.b.c" is stored; this is a prefix test, not the exact-key check of
        // findByName.
        return !findAllByNamePrefix(propertyName).isEmpty();
    }

    @Nullable
    public ApplicationProperty findByName(String propertyName) {
        return sessionFactory.getCurrentSession().find(ApplicationProperty.class, propertyName);
    }

    public List<ApplicationProperty> findAllByNamePrefix(String propertyNamePrefix) {
        return sessionFactory.getCurrentSession().
                createQuery("FROM ApplicationProperty ap WHERE ap.propertyName LIKE :name",
                        ApplicationProperty.class).
                setParameter("name", MatchMode.START.toMatchString(propertyNamePrefix)).list();
    }

    public void deleteAllByNamePrefix(String... propertyNamePrefix) {
        // Runs one bulk HQL delete per prefix, each in its own executeUpdate; with no arguments
        // nothing is deleted.
        Arrays.stream(propertyNamePrefix).forEach(name -> sessionFactory.getCurrentSession().
                createQuery("DELETE FROM ApplicationProperty ap WHERE ap.propertyName LIKE :name").setParameter("name",
                        MatchMode.START.toMatchString(name)).executeUpdate());
    }
}
