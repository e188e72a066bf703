/*
 * Serves a GET endpoint that asks UserAccountSelectionOptionsResolver for a user's account
 * selection options and turns the domain result into a JSON body. The body carries either one
 * preselected account or a block of selection options, never both:
 * createAccountSelectionOptionsResponse takes the preselected branch whenever the domain object
 * has one and builds SelectionOptions only otherwise. The nested response classes expose their
 * fields to Jackson directly, with no getters. IllegalArgumentException maps to 404 without
 * logging, and any other RuntimeException maps to 500 and is logged.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import static biz.brarorex.pcng.domain.PersonalOrSharedEnum.SHARED;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static java.util.Optional.empty;
import static java.util.Optional.ofNullable;

import biz.brarorex.pcng.domain.AccountSelectionOptions;
import biz.brarorex.pcng.service.UserAccountSelectionOptionsResolver;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Provides the account selection options applicable for a user.
 */
@RestController
@RequestMapping("/internal/users")
public class AccountSelectionOptionsController {
    private static final Logger logger = LoggerFactory.getLogger(AccountSelectionOptionsController.class);

    static final String ACCOUNT_SELECTION_PATH = "/account-selection-options";

    /**
     * Joined with the class-level "/internal/users", the full route is
     * /internal/users/{userId}/account-selection-options, and the {userId} placeholder binds by
     * name to the long userId parameter.
     */
    public static final String PATH = "/{userId}" + ACCOUNT_SELECTION_PATH;

    private final UserAccountSelectionOptionsResolver userAccountSelectionOptionsResolver;

    @Autowired
    public AccountSelectionOptionsController(final UserAccountSelectionOptionsResolver userAccountSelectionOptionsResolver) {
        this.userAccountSelectionOptionsResolver = userAccountSelectionOptionsResolver;
    }

    @JsonAutoDetect(fieldVisibility = ANY)
    @JsonInclude(NON_EMPTY)
    static class AccountSelectionOptionsResponse {
        /**
         * These empty() defaults are always replaced, because the only constructor assigns both
         * fields from its arguments.
         */
        Optional<Account> preselectedAccount = empty();

        Optional<SelectionOptions> selectionOptions = empty();

        /**
         * Private, so instances come only from the two factories below, each of which sets exactly
         * one side and leaves the other empty.
         */
        private AccountSelectionOptionsResponse(Account preselectedAccount, SelectionOptions selectionOptions) {
            this.preselectedAccount = ofNullable(preselectedAccount);
            this.selectionOptions = ofNullable(selectionOptions);
        }

        static AccountSelectionOptionsResponse preselectedAccountResponse(Account preselectedAccount) {
            return new AccountSelectionOptionsResponse(preselectedAccount, null);
        }

        static AccountSelectionOptionsResponse accountSelectionOptionsResponse(SelectionOptions selectionOptions) {
            return new AccountSelectionOptionsResponse(null, selectionOptions);
        }

        @JsonAutoDetect(fieldVisibility = ANY)
        @JsonInclude(NON_EMPTY)
        static class SelectionOptions {
            /**
             * Filled from isSharedAccountWithCodeAllowed, so this flag reports whether a shared
             * account may be chosen by code.
             */
            boolean allowPin;

            /**
             * Filled from isSharedAccountFromListAllowed, meaning shared accounts may be picked
             * from a list.
             */
            boolean allowSharedAccounts;

            boolean allowPersonalAccount;

            Optional<Account> personalAccount = empty();

            Optional<Account> defaultSharedAccount = empty();

            /**
             * The accounts may be null; they are wrapped with ofNullable so an absent account
             * becomes an empty Optional instead of a null field.
             */
            SelectionOptions(boolean allowPin, boolean allowSharedAccounts, boolean allowPersonalAccount,
                             @Nullable Account personalAccount,
                             @Nullable Account defaultSharedAccount) {
                this.allowPin = allowPin;
                this.allowSharedAccounts = allowSharedAccounts;
                this.allowPersonalAccount = allowPersonalAccount;
                this.personalAccount = ofNullable(personalAccount);
                this.defaultSharedAccount = ofNullable(defaultSharedAccount);
            }
        }

        @JsonAutoDetect(fieldVisibility = ANY)
        @JsonInclude(NON_EMPTY)
        static class Account {
            long id;

            Optional<String> name = empty();

            Optional<String> type = empty();

            /**
             * Set with BigDecimal.valueOf(double), which goes through Double.toString, so a
             * balance of 0.1 serialises as 0.1 rather than its long binary expansion.
             */
            BigDecimal balance;

            boolean restricted;

            private Account(long id, String name, String type, BigDecimal balance, boolean restricted) {
                this.id = id;
                this.name = ofNullable(name);
                this.type = ofNullable(type);
                this.balance = balance;
                this.restricted = restricted;
            }

            /**
             * The name is kept only when the type matches SHARED's name, ignoring case, so a
             * personal preselected account is sent with its type but no name.
             */
            static Account preselectedAccount(long id, String name, String type, double balance, boolean restricted) {
                String accountName = null;
                if (type.equalsIgnoreCase(SHARED.getName())) {
                    accountName = name;
                }
                return new Account(id, accountName, type, BigDecimal.valueOf(balance), restricted);
            }

            /**
             * A personal account carries neither a name nor a type, only id, balance and the
             * restricted flag.
             */
            static Account personalAccount(long id, double balance, boolean restricted) {
                return new Account(id, null, null, BigDecimal.valueOf(balance), restricted);
            }

            /**
             * The default shared account keeps its display name but has no type.
             */
            static Account defaultSharedAccount(long id, String name, double balance, boolean restricted) {
                return new Account(id, name, null, BigDecimal.valueOf(balance), restricted);
            }
        }
    }

    @GetMapping(path = PATH, produces = "application/json")
    public AccountSelectionOptionsResponse userAccountSelectionOptions(@PathVariable long userId) {
        logger.debug("Getting user account selection options for : {}", userId);

        // A failure inside the resolver reaches one of the exception handlers below, which choose
        // the HTTP status.
        AccountSelectionOptions selectionOptions = userAccountSelectionOptionsResolver.resolve(userId);

        return createAccountSelectionOptionsResponse(selectionOptions);
    }

    /**
     * The account type for the preselected case comes from the options object itself, not from the
     * account. Missing personal or default shared accounts are passed as null, and
     * SelectionOptions turns them into empty Optionals.
     */
    private AccountSelectionOptionsResponse createAccountSelectionOptionsResponse(AccountSelectionOptions selectionOptions) {
        return selectionOptions.getPreselectedAccount()
                .map(preselectedAccount ->
                        AccountSelectionOptionsResponse.preselectedAccountResponse(AccountSelectionOptionsResponse.Account.preselectedAccount(
                                preselectedAccount.getId(),
                                preselectedAccount.getDisplayName(),
                                selectionOptions.getAccountType().getName(),
                                preselectedAccount.getBalance(),
                                preselectedAccount.isRestricted()
                        )))
                .orElseGet(() ->
                        AccountSelectionOptionsResponse.accountSelectionOptionsResponse(new AccountSelectionOptionsResponse.SelectionOptions(
                                selectionOptions.isSharedAccountWithCodeAllowed(),
                                selectionOptions.isSharedAccountFromListAllowed(),
                                selectionOptions.isPersonalAccountAllowed(),
                                selectionOptions.getPersonalAccount()
                                        .map(account -> AccountSelectionOptionsResponse.Account.personalAccount(
                                                account.getId(),
                                                account.getBalance(),
                                                account.isRestricted()
                                        ))
                                        .orElse(null),
                                selectionOptions.getDefaultSharedAccount()
                                        .map(account -> AccountSelectionOptionsResponse.Account.defaultSharedAccount(
                                                account.getId(),
                                                account.getDisplayName(),
                                                account.getBalance(),
                                                account.isRestricted()
                                        ))
                                        .orElse(null))));
    }

    /**
     * Spring picks the handler whose exception type is closest to the thrown one, so an
     * IllegalArgumentException lands here and yields 404 rather than falling into the
     * RuntimeException handler.
     */
    @ExceptionHandler
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public void handleIllegalArguments(IllegalArgumentException e) {
        // not logging 404 exceptions
    }

    /**
     * Catches every other runtime exception, logs it with its stack trace and answers 500 with no
     * body.
     */
    @ExceptionHandler
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public void handleApplicationException(RuntimeException e) {
        logger.error("Error occurred while accessing account selection ", e);
    }
}
