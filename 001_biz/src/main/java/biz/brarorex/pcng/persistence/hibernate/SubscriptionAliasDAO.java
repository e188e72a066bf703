/*
 * Stores alias id and value pairs as SubscriptionAlias entities through a JPA EntityManager, and
 * reads them all back as a map keyed by alias id.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.SubscriptionAlias;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.transaction.Transactional;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Repository;

// Data access for the "SubscriptionAlias" table
@Repository
public class SubscriptionAliasDAO {
    @PersistenceContext
    private EntityManager entityManager;

    // For inserting/updating records

    @Transactional
    public void saveAlias(String aliasId, String aliasValue) {
        // merge inserts or updates, depending on whether an entity with the same identifier
        // already exists.
        entityManager.merge(new SubscriptionAlias(aliasId, aliasValue));
    }

    @Transactional
    public void deleteAlias(String aliasId) {
        entityManager.createQuery("DELETE FROM SubscriptionAlias sa WHERE sa.aliasId = :aliasId")
                .setParameter("aliasId", aliasId)
                .executeUpdate();
    }

    /**
     * Builds a new map from every row on each call; if two rows share an alias id, the one read
     * later wins. ConcurrentHashMap throws NullPointerException on a null id or value.
     */
    public ConcurrentHashMap<String, String> getAllAliases() {
        ConcurrentHashMap<String, String> aliasMap = new ConcurrentHashMap<>();
        List<SubscriptionAlias> resultList = entityManager.createQuery("FROM SubscriptionAlias", SubscriptionAlias.class).getResultList();
        resultList.forEach(subAlias -> aliasMap.put(subAlias.getAliasId(), subAlias.getAliasValue()));
        return aliasMap;
    }
}
