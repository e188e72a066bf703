/*
 * Spring repository that turns ApplicationLogDAO rows into ApplicationLogEntry domain objects and
 * back. Each method makes one DAO call. Reads map each PersistedApplicationLogEntry through
 * domainObject, and save wraps the entry with PersistedApplicationLogEntry.of before handing it to
 * the DAO.
 */
package biz.brarorex.pcng.domain.applog;

import biz.brarorex.pcng.domain.ApplicationLogFilter;
import biz.brarorex.pcng.domain.PersistedApplicationLogEntry;
import biz.brarorex.pcng.persistence.ApplicationLogDAO;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ApplicationLogEntryRepository {
    private final ApplicationLogDAO applicationLogDAO;

    @Autowired
    public ApplicationLogEntryRepository(final ApplicationLogDAO applicationLogDAO) {
        this.applicationLogDAO = applicationLogDAO;
    }

    public int count(@Nullable final ApplicationLogFilter filter) {
        // A null filter is passed through unchanged; the DAO decides what it then counts.
        return applicationLogDAO.count(filter);
    }

    public Optional<ApplicationLogEntry> findById(final long id) {
        // A missing row gives an empty Optional.
        return Optional.ofNullable(this.applicationLogDAO.findById(id)).map(PersistedApplicationLogEntry::domainObject);
    }

    public List<ApplicationLogEntry> findAll() {
        // Every filter and ordering argument is null or false and both paging values are 0, so the
        // rows returned depend on how the DAO's filteredFind treats null and zero.
        return filteredFind(null, null, null, null, null, null, false, 0, 0);
    }

    public List<ApplicationLogEntry> filteredFind(@Nullable final String onServer, @Nullable final ApplicationLogLevelEnum logLevel, @Nullable final Date minDate,
                                                  @Nullable final Date maxDate, @Nullable final String messageText, @Nullable final String orderOn, final boolean orderDescending,
                                                  final int startIndex, final int maxResults) {
        // The arguments go to the DAO unchanged; the result is a new list of domain objects in the
        // DAO's order.
        return this.applicationLogDAO.filteredFind(onServer, logLevel, minDate, maxDate, messageText, orderOn, orderDescending, startIndex, maxResults).stream()
                .map(PersistedApplicationLogEntry::domainObject)
                .collect(Collectors.toList());
    }

    public void save(final ApplicationLogEntry entry) {
        applicationLogDAO.save(PersistedApplicationLogEntry.of(entry));
    }
}
