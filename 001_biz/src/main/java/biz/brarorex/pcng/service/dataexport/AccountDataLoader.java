/*
 * Loads Account records for data export by asking the injected AccountDAO for accounts modified
 * between the given from and to dates.
 */
package biz.brarorex.pcng.service.dataexport;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.persistence.AccountDAO;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AccountDataLoader implements DataLoader<Account> {

    private static final Logger logger = LoggerFactory.getLogger(AccountDataLoader.class);

    private final AccountDAO accountDAO;

    /**
     * Spring injects the DAO through this constructor, and the final field fixes it for the
     * loader's lifetime.
     */
    @Autowired
    public AccountDataLoader(AccountDAO dao) {
        accountDAO = dao;
    }

    @Override
    public List<Account> loadData(@Nonnull Date from, @Nonnull Date to) {
        logger.debug("Data Export: Get Printers data in day {} from Database", from);
        return accountDAO.getAccountsByModifiedDate(from, to);
    }
}
