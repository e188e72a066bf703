/*
 * Provides persistence for top-up cards on top of HibernateDAOBase, with single-card lookups, save
 * and delete, and filtered searches. filteredFind and filteredCount share one query builder,
 * doFilteredQuery, which writes the FROM, join and WHERE parts from a TopUpCardFilter and differs
 * only in the select clause. The count query therefore matches exactly the rows the list query can
 * page through. getPersistentClass supplies the entity name used in that generated FROM clause.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.TopUpCard;
import biz.brarorex.pcng.domain.TopUpCardFilter;
import biz.brarorex.pcng.persistence.TopUpCardDAO;
import biz.brarorex.pcng.util.DateTimeUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TopUpCardHibernateDAO extends HibernateDAOBase implements
        TopUpCardDAO {

    @SuppressWarnings("unchecked")
    public TopUpCard getCard(String cardNumber) {
        String hql = "from TopUpCard c where c.cardNumber = :cardNumber";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("cardNumber", cardNumber); 
        // The card number is bound as a named parameter, and the resulting list is reduced to one
        // card by getSingleObject.
        List l = this.findQuery("from TopUpCard c where c.cardNumber = :cardNumber", params, 0, 0);
        return (TopUpCard) this.getSingleObject(l);
    }

    @SuppressWarnings("unchecked")
    public TopUpCard getCardById(long id) {
        return (TopUpCard) getObjectById(id);
    }

    @SuppressWarnings("unchecked")
    public void deleteCard(TopUpCard card) {
        this.deleteObject(card);
    }

    @SuppressWarnings("unchecked")
    public void saveCard(TopUpCard card) {
        this.saveObject(card);
    }

    /**
     * Builds the HQL as select clause, FROM with a join, optional WHERE, then optional ORDER BY,
     * and collects the named parameters in params alongside.
     */
    private List doFilteredQuery(
            String selectClause, TopUpCardFilter filter, 
            int startIndex, int maxResults, 
            String sortField, boolean sortDescending) {
        StringBuilder hql = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();
        
        hql.append(selectClause);
        hql.append(" FROM ");
        hql.append(this.getPersistentClass().getName());
        hql.append(" c ");
        // An outer join keeps cards that have no user, so unused cards still match when no user
        // condition is set.
        hql.append(" LEFT OUTER JOIN c.usedByUser u ");

        StringBuilder where = new StringBuilder();
        
        // A null filter adds no WHERE clause, so every card matches.
        if (filter != null) {
            if (StringUtils.isNotBlank(filter.getLikeUsedByUser())) {
                appendWhereClause(where, "u.userName LIKE :user");
                // The user pattern is lower-cased while card number and batch ID are upper-cased
                // before binding.
                params.put("user", filter.getLikeUsedByUser().toLowerCase());
            }
            if (StringUtils.isNotBlank(filter.getLikeCardNumber())) {
                appendWhereClause(where, "c.cardNumber LIKE :cardNumber");
                params.put("cardNumber", filter.getLikeCardNumber().toUpperCase());
            }
            if (StringUtils.isNotBlank(filter.getBatchID())) {
                appendWhereClause(where, "c.batchID = :batchID");
                params.put("batchID", filter.getBatchID().toUpperCase());
            }
            if (filter.getMinDateUsed() != null) {
                appendWhereClause(where, "c.dateUsed >= :minDate");
                // Both date bounds go through DateTimeUtils before binding, and each bound is
                // applied only when it is set.
                params.put("minDate", DateTimeUtils.truncateTime(filter.getMinDateUsed()));
            }
            if (filter.getMaxDateUsed() != null) {
                appendWhereClause(where, "c.dateUsed <= :maxDate");
                params.put("maxDate", DateTimeUtils.getLastSecondOfDay(filter.getMaxDateUsed()));
            }         
            // getUsed is tri-state: null leaves usage unconstrained, true keeps cards with a user,
            // false keeps cards without one.
            if (filter.getUsed() != null) {
                if (filter.getUsed()) {
                    appendWhereClause(where, "c.usedByUser is not null");
                } else {
                    appendWhereClause(where, "c.usedByUser is null");
                }
            }
            if (filter.getExpired() != null) {
                
                if (filter.getExpired()) {
                    appendWhereClause(where, "c.expiryDate < :currentDay");
                    // TODO should this be the user's current day versus the server current day
                    //      to make it consistent with usage date.
                    params.put("currentDay", new Date());
                }
                else {
                    // Expiry is compared with the server clock at query time, so a card that
                    // expires later today counts as not expired.
                    appendWhereClause(where, "c.expiryDate >= :currentDay");
                    params.put("currentDay", new Date());
                }
            }
            
            hql.append(where);
        }
        if (StringUtils.isNotEmpty(sortField)) {
            // The usedByUser sort key maps to the joined user's userName, while any other key is
            // applied to the card alias as given.
            if (sortField.equalsIgnoreCase("usedByUser")) {
                hql.append(this.buildOrderClause("u", "userName", sortDescending));
            } else {
                hql.append(this.buildOrderClause("c", sortField, sortDescending));
            }
        }
        return this.findQuery(hql.toString(), params, startIndex, maxResults);

    }

    @SuppressWarnings("unchecked")
    public List<TopUpCard> filteredFind(TopUpCardFilter filter,
            String orderOn, boolean orderDecending, int startIndex,
            int maxResults) {
        // Selecting c returns card entities rather than card and user pairs, even though the query
        // joins the user.
        return this.doFilteredQuery("select c", filter, startIndex, maxResults, orderOn, orderDecending);
    }

    public int filteredCount(TopUpCardFilter filter) {
        // Passes no sort field, so no ORDER BY is appended to the count query.
        return this.getCountResultFromList(this.doFilteredQuery("select count(*)", filter, 0, 0, null, false));
    }

    @SuppressWarnings("unchecked")
    public List<String> getBatchIDs () { 
        // Lists each distinct batch ID across all cards, with no filter applied.
        return this.findQuery("select distinct c.batchID from TopUpCard c");
    }

    public Class<TopUpCard> getPersistentClass() {
        return TopUpCard.class;
    }

}
