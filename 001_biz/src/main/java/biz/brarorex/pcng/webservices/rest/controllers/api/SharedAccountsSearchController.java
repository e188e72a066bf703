/*
 * Exposes internal JSON endpoints that list the shared accounts a user can reach, either by
 * searching with a term and a result cap or by looking one up from its full PIN. Both paths turn
 * each domain Account into the same SharedAccount view and leave out accounts that are currently
 * disabled. A lookup that finds nothing ends in an IllegalArgumentException, which the local
 * handler turns into a 404. Any other runtime failure is logged and becomes a 500.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.UserManager;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/internal/users")
public class SharedAccountsSearchController {

    private static final Logger logger = LoggerFactory.getLogger(SharedAccountsSearchController.class);
    public static final String SHARED_ACCOUNTS_PATH = "/{userId}/shared-accounts";
    public static final String SHARED_ACCOUNTS_USING_PIN_PATH = "/{userId}/shared-accounts/{pin}";
    /**
     * Upper bound applied to the caller's limit before the account search runs, whatever value was
     * sent.
     */
    final static int MAX_LIMIT = 100;
    final static String DEFAULT_LIMIT = "10";
    final static String SEARCH_TERM_PARAM = "search-term";
    final static String LIMIT_PARAM = "limit";

    private final AccountManager accountManager;
    private final CreditSourceManager creditSourceManager;
    private final UserManager userManager;

    @Autowired
    public SharedAccountsSearchController(
        final AccountManager accountManager,
        final CreditSourceManager creditSourceManager,
        final UserManager userManager) {
        this.accountManager = accountManager;
        this.creditSourceManager = creditSourceManager;
        this.userManager = userManager;
    }

    /**
     * JSON view of one account, serialised straight from its fields. Null or empty values, such as
     * a missing name, are left out of the output.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    static class SharedAccount {

        long id;
        String name;
        BigDecimal balance;
        boolean restricted;

        public SharedAccount(long id, String name, BigDecimal balance, boolean restricted) {
            this.id = id;
            this.name = name;
            this.balance = balance;
            this.restricted = restricted;
        }
    }

    /**
     * @param userId the id of the user whose shared accounts are searched
     * @param searchTerm the search term, defaults to all ("")
     * @param limit - the max number of results to return. defaults to 10, maximum 100
     * @return the list of enabled shared accounts accessible to the user
     */
    @GetMapping(path = SHARED_ACCOUNTS_PATH,
            produces =  "application/json")
    public List<SharedAccount> searchSharedAccounts(@PathVariable long userId,
        @RequestParam(name = SEARCH_TERM_PARAM, required = false, defaultValue = "") final String searchTerm,
        @RequestParam(name = LIMIT_PARAM, required = false, defaultValue = DEFAULT_LIMIT) Integer limit) {
        logger.debug("Shared account search for userId {} with searchTerm: {}, results: {}",
            userId, searchTerm, limit);
        // Caps the requested count: limit=250 becomes 100, while limit=5 stays 5.
        limit = Math.min(limit, MAX_LIMIT);
        // The search's result is copied into a new list, so the filtering in
        // convertToSharedAccountList works on a list owned by this method.
        List<Account> accountList =
            new ArrayList<>(accountManager.getSharedAccountsForUser(userId, searchTerm, limit));
        return convertToSharedAccountList(accountList);
    }

    @GetMapping(path = SHARED_ACCOUNTS_USING_PIN_PATH, produces = "application/json")
    public SharedAccount searchSharedAccountsUsingPin(@PathVariable long userId, @PathVariable String pin) {
        logger.debug("Shared account search for userId {} with pin: {}", userId, pin);
        // An unknown userId ends the request here as a 404, before any PIN lookup.
        User user = Optional.ofNullable(userManager.getUserById(userId)).orElseThrow(IllegalArgumentException::new);
        Account account =
            Optional.ofNullable(creditSourceManager.getSharedAccountByFullPin(pin, user))
                .orElseThrow(IllegalArgumentException::new);
        // A disabled account gets the same 404 as a missing one, so the caller cannot tell the two
        // apart.
        if (account.isCurrentlyDisabled()) {
            logger.debug("Shared account {} is currently disabled.", account.getDisplayName());
            throw new IllegalArgumentException();
        }

        return new SharedAccount(account.getId(), account.getDisplayName(),
            BigDecimal.valueOf(account.getBalance()), account.isRestricted());
    }

    /**
     * Drops accounts that are currently disabled and maps the rest to SharedAccount. Because of
     * this, the result can hold fewer entries than the limit passed to the search.
     */
    private List<SharedAccount> convertToSharedAccountList(final List<Account> accountList) {
        if (accountList.isEmpty()) return Collections.emptyList();
        return accountList.stream()
            .filter(account -> !account.isCurrentlyDisabled())
            .map(account ->
            new SharedAccount(account.getId(), account.getDisplayName(),
                BigDecimal.valueOf(account.getBalance()), account.isRestricted()))
            .collect(Collectors.toList());
    }

    /**
     * Spring picks the most specific matching handler, so IllegalArgumentException comes here
     * rather than to the RuntimeException handler and yields an empty 404.
     */
    @ExceptionHandler
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public void handleIllegalArguments(IllegalArgumentException e) {
        // NOP
    }

    /**
     * Catches every other RuntimeException raised by this controller's endpoints, logs it with its
     * stack trace and replies with an empty 500.
     */
    @ExceptionHandler
    @ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
    public void handleApplicationException(RuntimeException e) {
        logger.error("Error occurred while accessing shared accounts ", e);
    }

}
