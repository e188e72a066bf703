/*
 * Points a print event at a shared account and decides whether the cost lands on that shared
 * account or on the user's personal account while keeping the shared account associated. update
 * loads and validates the account, then, only when asked to honour user settings, calls
 * shouldChargeToPersonal. That method reads the associated user's select-account-charge-action
 * attribute through the workflow state. Class-level @Transactional runs its public methods in
 * Spring transactions.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.domain.event.PrintEvent;

import com.google.common.base.Preconditions;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class PrintEventSharedAccountUpdater {

    private static final Logger logger = LoggerFactory.getLogger(PrintEventSharedAccountUpdater.class);
    /**
     * This value is the charge action that keeps the charge on the shared account, and it is also
     * the default when the user has none set.
     */
    private static final String CHARGE_TO_SHARED = "SHARED";

    private final UserManager userManager;
    private final AccountManager accountManager;

    @Autowired
    PrintEventSharedAccountUpdater(UserManager userManager, AccountManager accountManager) {
        this.userManager = userManager;
        this.accountManager = accountManager;
    }

    /**
     * Throws IllegalArgumentException when accountId matches no account or a non-shared one,
     * before the event is changed. When applyUserAccountSelectionSettings is false, the event is
     * always charged to the shared account.
     */
    public void update(PrintEvent printEvent, PrintWorkflowState workflowState,
                       long accountId, boolean applyUserAccountSelectionSettings) {

        // Read before the event changes, so the debug log can show both the old and the new
        // account id.
        Long oldAccountId = printEvent.getSharedAccountId();

        final Account account = accountManager.getAccountById(accountId);
        if (account == null){
            throw new IllegalArgumentException("Account not found: " + accountId);
        }
        if (!account.isSharedAccount()) {
            throw new IllegalArgumentException("Account is not a shared account");
        }

        String associatedUser = printEvent.getAssociatedUser();
        // The && short-circuits, so the user lookup, and its possible IllegalStateException,
        // happens only when the settings are applied.
        if (applyUserAccountSelectionSettings && shouldChargeToPersonal(workflowState, associatedUser)){
            printEvent.associateWithSharedChargeToPersonal(account);
        } else {
            printEvent.chargeToSharedAccount(account);
        }

        logger.debug("Updated account from '{}' to '{}'. Print event will be charged to {}. User account selection settings considered = {}. PrintEvent = {}",
                    oldAccountId,
                    accountId,
                    printEvent.getChargedTo(),
                    applyUserAccountSelectionSettings,
                    printEvent.getEventID());
    }

    public boolean shouldChargeToPersonal(PrintWorkflowState workflowState, String associatedUser) {
        // A missing attribute falls back to SHARED. For example, no attribute gives "SHARED" and
        // so false, while any other stored string gives true.
        String accountChargeAction = getUserAccountChargeAction(workflowState, associatedUser).orElse(CHARGE_TO_SHARED);
        return !CHARGE_TO_SHARED.equals(accountChargeAction);
    }

    private Optional<String> getUserAccountChargeAction(PrintWorkflowState workflowState, String associatedUser){
        User user = workflowState.fetchUser(associatedUser, userManager);
        // Fails with IllegalStateException when the workflow state yields no user for the given
        // name.
        Preconditions.checkState(user != null,
                "Associated user not found: %s", associatedUser);

        // Personal Account select action
        Attributes<UserAttribute> userAttributes = user.getAttributes();
        return userAttributes.getString("select-account-charge-action");
    }
}
