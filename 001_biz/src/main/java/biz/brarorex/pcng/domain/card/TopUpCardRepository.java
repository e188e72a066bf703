/*
 * Spring repository connecting TopUpCardDAO to the TopUpCard domain model. Every read maps
 * PersistedTopUpCard rows through domainObject into new lists or an Optional. save and delete wrap
 * the card with PersistedTopUpCard.of before passing it to the DAO. Filtering, sorting and paging
 * arguments are handed to the DAO unchanged.
 */
package biz.brarorex.pcng.domain.card;

import biz.brarorex.pcng.domain.PersistedTopUpCard;
import biz.brarorex.pcng.domain.TopUpCardFilter;
import biz.brarorex.pcng.persistence.TopUpCardDAO;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class TopUpCardRepository {
    private final TopUpCardDAO topUpCardDAO;

    @Autowired
    public TopUpCardRepository(final TopUpCardDAO topUpCardDAO) {
        this.topUpCardDAO = topUpCardDAO;
    }

    public int count(@Nullable final TopUpCardFilter filter) {
        return topUpCardDAO.count(filter);
    }

    public Optional<TopUpCard> getCard(final String cardNumber) {
        // A card number with no row gives an empty Optional rather than null.
        return Optional.ofNullable(topUpCardDAO.getCard(cardNumber))
                .map(PersistedTopUpCard::domainObject);
    }

    public List<TopUpCard> filteredFind(final TopUpCardFilter filter, final String orderOn, final boolean orderDecending, final int startIndex, final int maxResults) {
        return topUpCardDAO.filteredFind(filter, orderOn, orderDecending, startIndex, maxResults).stream()
                .map(PersistedTopUpCard::domainObject)
                .collect(Collectors.toList());
    }

    public List<String> getBatchIDs() {
        // Returned straight from the DAO with no mapping, since batch IDs are plain strings.
        return topUpCardDAO.getBatchIDs();
    }

    public void save(final TopUpCard topUpCard) {
        topUpCardDAO.save(PersistedTopUpCard.of(topUpCard));
    }

    public void delete(final TopUpCard topUpCard) {
        // As in save, the card goes through PersistedTopUpCard.of before the DAO deletes it.
        topUpCardDAO.delete(PersistedTopUpCard.of(topUpCard));
    }

    public List<TopUpCard> findAll() {
        return topUpCardDAO.findAll().stream()
                .map(PersistedTopUpCard::domainObject)
                .collect(Collectors.toList());
    }

    public List<TopUpCard> findAll(final int startIndex, final int maxResults) {
        // The paging values pass through unchanged; the DAO decides what they mean, including for
        // zero.
        return topUpCardDAO.findAll(startIndex, maxResults).stream()
                .map(PersistedTopUpCard::domainObject)
                .collect(Collectors.toList());
    }

    public List<TopUpCard> findAll(final int startIndex, final int maxResults, @Nullable final String sortField, final boolean sortDescending) {
        // A null sortField is allowed and passed through; the DAO decides the order it then uses.
        return topUpCardDAO.findAll(startIndex, maxResults, sortField, sortDescending).stream()
                .map(PersistedTopUpCard::domainObject)
                .collect(Collectors.toList());
    }

    public Optional<TopUpCard> findById(final long id) {
        // A missing id gives an empty Optional.
        return Optional.ofNullable(topUpCardDAO.findById(id))
                .map(PersistedTopUpCard::domainObject);
    }
}
