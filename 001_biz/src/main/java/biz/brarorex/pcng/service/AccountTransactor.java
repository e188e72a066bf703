package biz.brarorex.pcng.service;

import static biz.brarorex.pcng.domain.jarrah.AccountTransactionErrorEnum.ACCOUNT_ID_NOT_PROVIDED;
import static biz.brarorex.pcng.domain.jarrah.AccountTransactionErrorEnum.AUTO_CHARGE_PERSONAL_ACCOUNT;
import static biz.brarorex.pcng.domain.jarrah.AccountTransactionErrorEnum.AUTO_CHARGE_SHARED_ACCOUNT;
import static biz.brarorex.pcng.domain.jarrah.AccountTransactionErrorEnum.CANT_ACCESS_SHARED_ACCOUNT;
import static biz.brarorex.pcng.domain.jarrah.AccountTransactionErrorEnum.CANT_CHARGE_OTHER_USER_ACCOUNT;
import static biz.brarorex.pcng.domain.jarrah.AccountTransactionErrorEnum.CANT_CHARGE_PERSONAL_ACCOUNT;
import static biz.brarorex.pcng.domain.jarrah.AccountTransactionErrorEnum.INVALID_ACCOUNT_ID_GIVEN;
import static biz.brarorex.pcng.domain.jarrah.AccountTransactionErrorEnum.INVALID_TRAN_ID_GIVEN;
import static biz.brarorex.pcng.domain.jarrah.AccountTransactionErrorEnum.INVALID_TYPE_GIVEN;
import static biz.brarorex.pcng.domain.jarrah.AccountTransactionErrorEnum.INVALID_USER_ID_GIVEN;
import static biz.brarorex.pcng.domain.jarrah.AccountTransactionErrorEnum.NOT_ENOUGH_CREDIT;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintAccountSelectionMode;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.jarrah.AccountTransactionErrorEnum;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.webservices.rest.model.InternationalError;

import com.google.common.collect.ImmutableList;
import com.papercut.server.lang.service.TransactionHelper;

import java.math.BigDecimal;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Central account posting logic for charge transactions.
 */
@Service
public class AccountTransactor {

  private static final Logger LOGGER = LoggerFactory.getLogger(AccountTransactor.class);
  private final AccountManager accountManager;
  private final CreditSourceManager creditSourceManager;
  private final UserManager userManager;
  private final TransactionHelper transactionHelper;

  @Autowired
  public AccountTransactor(AccountManager accountManager, CreditSourceManager creditSourceManager, UserManager userManager,
                           TransactionHelper transactionHelper) {
    this.accountManager = accountManager;
    this.creditSourceManager = creditSourceManager;
    this.userManager = userManager;
    this.transactionHelper = transactionHelper;
  }

  /**
   * Charges an amount to a specified account on behalf of a user.
   *
   * <p>If `accountId` is not given the account will be automatically resolved based on the user's
   * print account selection options
   *
   * @param userId         the id of the user to post the charge on behalf of
   * @param accountId      account id to charge to by default personal account for the user
   * @param amount         amount to charge
   * @param comment        (optional) comment to be added to the transaction
   * @param type           the transaction type, only JARRAH_PRINT_ORDER is accepted
   * @param transactedById the id of the user performing the transaction
   * @return a PostChargeResponse containing details about the transaction
   */
  @Transactional
  public PostChargeResponse postCharge(long userId,
                                       @Nullable Long accountId,
                                       BigDecimal amount,
                                       @Nullable String comment,
                                       AccountTransactionType type,
                                       long transactedById) {
    // only JarrahPrint order transactions are supported
    if (!AccountTransactionType.JARRAH_PRINT_ORDER.equals(type)) {
      // Any other type is rejected before any user lookup or lock, and the message names both the
      // given type and the accepted one.
      return PostChargeResponse.fail(createInternationalTransactionError(INVALID_TYPE_GIVEN, type.getName(), AccountTransactionType.JARRAH_PRINT_ORDER.getName()));
    }

    // The transacting user only has to exist. Its name, not the charged user's, is set as the
    // thread's USER while the balance is adjusted.
    Optional<String> transactedByUser = userManager.getUserNameFromUserId(transactedById);
    if (transactedByUser.isEmpty()) {
      return PostChargeResponse.fail(createInternationalTransactionError(INVALID_TRAN_ID_GIVEN, transactedById));
    }

    // The charged user is checked after the transacting user, so when both ids are bad the
    // response reports the transacted-by id.
    User user = userManager.getUserById(userId);
    if (user == null) {
      return PostChargeResponse.fail(createInternationalTransactionError(INVALID_USER_ID_GIVEN, userId));
    }

    PrintAccountSelectionMode printAccountSelectionMode = accountManager.resolveAccountSelectionOptions(user, null, false);
    // May be null, either for an explicit id that finds no account or for no id with no rule to
    // pick one. Validation below turns each case into its own error.
    Account account = resolveAccount(accountId, user, printAccountSelectionMode);
    Optional<InternationalError> error = validateAccountSelection(account, accountId, user, printAccountSelectionMode);

    if (error.isPresent()) {
      return PostChargeResponse.fail(error.get());
    }

    // Force to personal if user is forced by admin UI preference to personal account for charging
    // In this scenario, any potential selection of a shared account is ignored.
    if (PersonalOrSharedEnum.PERSONAL.equals(printAccountSelectionMode.getAccountChargeAction()) &&
          account != user.getBuiltInUserAccount()) {
      // This override runs after validation, so the replaced account has still passed the access
      // and mode checks.
      LOGGER.debug("Changing account to charge to personal from {}", account.getId());
      account = user.getBuiltInUserAccount();
    }

    LOGGER.debug("Resolved account for user {} and account id {} to account id {}", user.getUserName(), accountId, account.getId());

    // Only the id crosses into the new transaction. The account is reloaded there, so the cap
    // check does not use the entity loaded in the outer transaction.
    final long chargeAccountId = account.getId();

    // Posting a charge is essentially an adjustBalance() call. Synchronize for the whole block
    // of a balance check plus the call to adjustBalance(). This ensure that the check for a cap
    // is non-racy.
    Optional<Long> transactionId = ServiceLocks.runWithModifyAccountLock(user.getUserName(), account, () ->
        transactionHelper.runInNewTransaction(() -> {
          Account chargeAccount = accountManager.getAccountById(chargeAccountId);
          if (chargeAccount == null) {
            // Throwing instead of returning empty keeps a missing account from being reported as
            // not enough credit.
            throw new IllegalArgumentException("Failed to resolve the account");
          }

          // The charge is a negative adjustment. An amount of 12.50 is checked and posted as
          // -12.5, with the BigDecimal narrowed to double for both calls.
          if (!accountManager.allowBalanceAdjustment(ImmutableList.of(chargeAccount), -amount.doubleValue())) {
            // Empty means the cap check refused the charge. Nothing is posted and the caller gets
            // NOT_ENOUGH_CREDIT.
            return Optional.empty();
          }

          try {
            // This is set only around adjustBalance and cleared in finally, so a reused thread
            // never carries this name into later work, even when the adjustment throws.
            ThreadDetails.setValue("USER", transactedByUser.get());

            return Optional.of(
                creditSourceManager.adjustBalance(chargeAccount, -amount.doubleValue(), type, comment)
            );
          } finally {
            ThreadDetails.removeValue("USER");
          }
        }));

    // success receives the Optional itself, not the unwrapped id.
    return transactionId.isPresent() ?
        PostChargeResponse.success(transactionId) :
        PostChargeResponse.notEnoughCredit(createInternationalTransactionError(NOT_ENOUGH_CREDIT));
  }

  /**
   * An explicit id always wins. Next comes the personal account in personal-only mode, then the
   * auto shared account when its id is positive. Otherwise the result is null.
   */
  private Account resolveAccount(@Nullable Long accountId, User user, PrintAccountSelectionMode printAccountSelectionMode) {
    Account account;

    if (accountId != null) {
      account = accountManager.getAccountById(accountId);
    } else if (printAccountSelectionMode.canOnlyChargeToPersonal()) {
      account = user.getBuiltInUserAccount();
      LOGGER.debug("Account to charge resolved to personal account id {}", account.getId());
    } else if (printAccountSelectionMode.getAutoSharedAccountId() > 0) {
      account = accountManager.getAccountById(printAccountSelectionMode.getAutoSharedAccountId());
      LOGGER.debug("Account to charge resolved to auto shared account id {}", printAccountSelectionMode.getAutoSharedAccountId());
    } else {
      return null;
    }

    return account;
  }

  /**
   * Checks run in a fixed order and the first failure is returned. Empty means the account may be
   * charged.
   */
  private Optional<InternationalError> validateAccountSelection(@Nullable Account account, @Nullable Long accountId, User user, PrintAccountSelectionMode printAccountSelectionMode) {
    if (account == null && accountId == null) {
      return Optional.of(createInternationalTransactionError(ACCOUNT_ID_NOT_PROVIDED));
    }

    // Account is null here only when an id was given, so isDeleted is never called on null. A
    // deleted account gets the unknown-id error, with a null id if it was auto-resolved.
    if ((account == null && accountId != null) || account.isDeleted()) {
      return Optional.of(createInternationalTransactionError(INVALID_ACCOUNT_ID_GIVEN, accountId));
    }

    // From here accountId is the resolved account's id, so the mode checks below also cover
    // accounts that were picked automatically.
    accountId = account.getId();

    // Then confirm that the user can access the shared account
    if (account.isSharedAccount() && !accountManager.userCanChargeToAccount(user, account)) {
      return Optional.of(createInternationalTransactionError(CANT_ACCESS_SHARED_ACCOUNT, user.getUserName(), account.getId()));
    }

    // Double check that an attempt is not made to charge to another user's personal
    // account
    if (account.isAnyUserPersonalAccount() && account.getId() != user.getBuiltInUserAccount().getId()) {
      // This blocks another user's personal account even when it was requested by id.
      return Optional.of(createInternationalTransactionError(CANT_CHARGE_OTHER_USER_ACCOUNT, accountId));
    }

    // now check to ensure the account is allowed to be charged as determined by the
    // users account selection mode ie default personal, default shared or prompt
    long builtInUserAccountId = user.getBuiltInUserAccount().getId();

    // Personal-only mode accepts nothing but the user's built-in account.
    if (printAccountSelectionMode.canOnlyChargeToPersonal() && accountId != builtInUserAccountId) {
      return Optional.of(createInternationalTransactionError(AUTO_CHARGE_PERSONAL_ACCOUNT, accountId));
    }

    // In auto-shared mode only the configured shared account is accepted, however it was chosen.
    if (PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT.equals(printAccountSelectionMode.getMode()) && account.getId() != printAccountSelectionMode.getAutoSharedAccountId()) {
      return Optional.of(createInternationalTransactionError(AUTO_CHARGE_SHARED_ACCOUNT, printAccountSelectionMode.getAutoSharedAccountId(), accountId));
    }

    if (!printAccountSelectionMode.isChargePersonal() && accountId == builtInUserAccountId) {
      return Optional.of(createInternationalTransactionError(CANT_CHARGE_PERSONAL_ACCOUNT));
    }

    return Optional.empty();
  }

  private InternationalError createInternationalTransactionError(AccountTransactionErrorEnum error, Object... params) {
    // The enum supplies the code and a format string, and params fill its placeholders in order,
    // e.g. INVALID_USER_ID_GIVEN with 42.
    return new InternationalError(error.getCode(), String.format(error.getMsg(), params));
  }
}
