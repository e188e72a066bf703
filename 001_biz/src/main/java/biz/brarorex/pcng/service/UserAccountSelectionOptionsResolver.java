/*
 * Turns a user's print account selection mode into the AccountSelectionOptions handed to callers.
 * resolve loads the user, asks AccountManager for the mode, then picks a shape. If neither PIN nor
 * list selection is allowed, one account is preselected: the automatic shared account when its id
 * is positive, otherwise the user's built-in personal account. Otherwise the options carry the
 * mode's three flags, plus a default shared account and a personal account where the mode allows
 * them.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountSelectionOptions;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintAccountSelectionMode;
import biz.brarorex.pcng.domain.User;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserAccountSelectionOptionsResolver {

        private static final Logger logger = LoggerFactory.getLogger(UserAccountSelectionOptionsResolver.class);
        private final AccountManager accountManager;
        private final UserManager userManager;

        @Autowired
        public UserAccountSelectionOptionsResolver(final AccountManager accountManager, final UserManager userManager) {
            this.accountManager = accountManager;
            this.userManager = userManager;
        }

        /**
         * An unknown user id raises IllegalArgumentException with no message before any account
         * lookup is made.
         */
        @Transactional
        public AccountSelectionOptions resolve(final long userId) {
            User user = Optional.ofNullable(userManager.getUserById(userId))
                    .orElseThrow(IllegalArgumentException::new);

            PrintAccountSelectionMode pasm = accountManager.resolveAccountSelectionOptions(user, null, false);
            return createAccountSelectionOptions(user, pasm);
        }

        private AccountSelectionOptions createAccountSelectionOptions(final User user,
                                                                      final PrintAccountSelectionMode pasm) {
            AccountSelectionOptions accountSelectionOptions;
            // No choice is left to the user here, so the options become a single preselected
            // account.
            if (!pasm.isSelectByPin() && !pasm.isSelectFromList()) {
                // An id of zero or less means no automatic shared account is set, so the personal
                // account is used instead.
                if (pasm.getAutoSharedAccountId() > 0) {
                    final Account autoSharedAccount = accountManager.getAccountById(pasm.getAutoSharedAccountId());
                    accountSelectionOptions = AccountSelectionOptions
                            .preselectedAccountBuilder(autoSharedAccount).accountType(PersonalOrSharedEnum.SHARED);
                } else {
                    accountSelectionOptions = AccountSelectionOptions
                            .preselectedAccountBuilder(user.getBuiltInUserAccount()).accountType(PersonalOrSharedEnum.PERSONAL);
                }
                logger.debug("User {} does not have option to select from shared accounts, creating a preselected account selection : {} ", user.getUserName(),
                        accountSelectionOptions);
            } else {
                Account defaultAccount = null;
                Account personalAccount = null;

                // A default shared account is offered only when list selection is on, the account
                // exists, and the user may charge to it; otherwise it stays null.
                if (pasm.getDefaultSharedAccountId() > 0 && pasm.isSelectFromList()) {
                    final Account acc =
                            Optional.ofNullable(accountManager.getAccountById(pasm.getDefaultSharedAccountId()))
                                    .filter(account -> accountManager.userCanChargeToAccount(user, account))
                                    .orElse(null);
                    defaultAccount = acc;
                }

                // The personal account is attached only when the mode allows charging to it,
                // leaving it null otherwise.
                if (pasm.isChargePersonal()) {
                    personalAccount = user.getBuiltInUserAccount();
                }
                accountSelectionOptions = AccountSelectionOptions
                        .accountSelectionOptionsBuilder(pasm.isChargePersonal() , pasm.isSelectFromList(),
                                pasm.isSelectByPin()).withDefaultSharedAccount(defaultAccount)
                           .withPersonalAccount(personalAccount);

                logger.debug("User {} can select from shared accounts using selection options : {}", user.getUserName(),
                        accountSelectionOptions);
            }

            return accountSelectionOptions;
        }
}
