/*
 * Keeps display aliases keyed by id in a map loaded from SubscriptionAliasDAO once after
 * construction, and keeps that map in step with the database on each change. Reads go to the
 * concurrent map without locking; setAlias and deleteAlias are synchronized and write the database
 * before the map, so a failed write leaves the cached value unchanged.
 */
package biz.brarorex.pcng.service.subscriptions;

import biz.brarorex.pcng.persistence.hibernate.SubscriptionAliasDAO;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SubscriptionsAliasManager {

    private static final Logger logger = LoggerFactory.getLogger(SubscriptionsAliasManager.class);
    /**
     * The id limit applies to the id as given; the value limit applies after surrounding
     * whitespace is stripped.
     */
    private final int ALIAS_ID_MAX_LENGTH = 190;
    private final int ALIAS_VALUE_MAX_LENGTH = 255;

    private final SubscriptionAliasDAO subscriptionAliasDAO;
    private ConcurrentHashMap<String, String> aliasMap;

    @Autowired
    public SubscriptionsAliasManager(SubscriptionAliasDAO subscriptionAliasDAO) {
        this.subscriptionAliasDAO = subscriptionAliasDAO;
    }

    @PostConstruct
    public void init() {
        // Replaces the map with the DAO's full set of aliases; getAlias reads this map.
        aliasMap = subscriptionAliasDAO.getAllAliases();
    }

    /**
     * Returns null for an id with no alias.
     */
    public String getAlias(String aliasId) {
        return aliasMap.get(aliasId);
    }

    synchronized public void setAlias(String aliasId, String aliasValue) {
        // Example: "  Lobby  " becomes "Lobby"; a null value stays null and a whitespace-only one
        // becomes empty, and both are treated as a delete.
        String sanitisedAliasValue = StringUtils.strip(aliasValue);

        // The id is checked first, so an invalid id throws even when the value would have meant a
        // delete.
        if (StringUtils.isBlank(aliasId) || aliasId.length() > ALIAS_ID_MAX_LENGTH) {
            throw new IllegalArgumentException("message-display-name-error-invalid-id");
        } else if (StringUtils.isBlank(sanitisedAliasValue)) {
            deleteAlias(aliasId);
        } else if (sanitisedAliasValue.length() > ALIAS_VALUE_MAX_LENGTH) {
            throw new IllegalArgumentException("message-display-name-error-too-long");
        } else {
            try {
                // Database first: if saving throws, the map keeps its old value and the caller
                // gets a RuntimeException carrying an error key string.
                subscriptionAliasDAO.saveAlias(aliasId, sanitisedAliasValue);
                aliasMap.put(aliasId, sanitisedAliasValue);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw new RuntimeException("message-display-name-error-db");
            }
        }
    }

    /**
     * Also called from setAlias while its lock is held, which works because Java monitors are
     * reentrant; on a DAO failure the map entry stays in place.
     */
    synchronized public void deleteAlias(String aliasId) {
        try {
            subscriptionAliasDAO.deleteAlias(aliasId);
            aliasMap.remove(aliasId);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException("Failed to delete alias from database.");
        }
    }
}
