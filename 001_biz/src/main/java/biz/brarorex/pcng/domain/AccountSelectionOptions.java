/*
 * Holds the account choices offered to a user, in one of two shapes. One shape has flags for which
 * kinds of account may be picked, plus optional default shared and personal accounts. The other
 * has a single preselected account and its personal-or-shared type. Instances come only from the
 * two static factories, which return small functional interfaces so callers supply the rest step
 * by step, e.g. accountSelectionOptionsBuilder(true, false,
 * true).withDefaultSharedAccount(null).withPersonalAccount(acc). Fields the chosen shape doesn't
 * set keep their defaults: false flags, empty Optionals and a null account type.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;

import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.ToStringBuilder;

public class AccountSelectionOptions {

    private boolean personalAccountAllowed;
    private boolean sharedAccountFromListAllowed;
    private boolean sharedAccountWithCodeAllowed;
    /**
     * Optional fields start empty, so these getters never return null whichever constructor ran.
     */
    private Optional<Account> defaultSharedAccount = Optional.empty();

    private Optional<Account> personalAccount = Optional.empty();
    private Optional<Account> preselectedAccount = Optional.empty();
    /**
     * Set only by the preselected-account shape. It stays null otherwise, and can be null there
     * too because accountType accepts null.
     */
    private PersonalOrSharedEnum accountType;

    private AccountSelectionOptions(boolean personalAccountAllowed, boolean sharedAccountFromListAllowed,
                                    boolean sharedAccountWithCodeAllowed, @Nullable Account defaultSharedAccount,
                                    @Nullable Account personalAccount) {
        this.personalAccountAllowed = personalAccountAllowed;
        this.sharedAccountFromListAllowed = sharedAccountFromListAllowed;
        this.sharedAccountWithCodeAllowed = sharedAccountWithCodeAllowed;

        // Nullable arguments are wrapped, so a null default shared or personal account becomes
        // Optional.empty().
        this.defaultSharedAccount = Optional.ofNullable(defaultSharedAccount);

        this.personalAccount = Optional.ofNullable(personalAccount);
    }

    /**
     * Preselected shape: the three permission flags stay false, and the default shared and
     * personal accounts stay empty.
     */
    private AccountSelectionOptions(Account preselectedAccount, PersonalOrSharedEnum accountType) {
        this.preselectedAccount = Optional.ofNullable(preselectedAccount);
        this.accountType = accountType;
    }

    public boolean isPersonalAccountAllowed() {
        return personalAccountAllowed;
    }

    public boolean isSharedAccountFromListAllowed() {
        return sharedAccountFromListAllowed;
    }

    public boolean isSharedAccountWithCodeAllowed() {
        return sharedAccountWithCodeAllowed;
    }

    public Optional<Account> getDefaultSharedAccount() {
        return defaultSharedAccount;
    }

    public Optional<Account> getPersonalAccount() {
        return personalAccount;
    }

    public Optional<Account> getPreselectedAccount() {
        return preselectedAccount;
    }

    public PersonalOrSharedEnum getAccountType() {
        return accountType;
    }

    @Override
    public String toString() {
        final ToStringBuilder accountOptionsToStringBuilder = ObjectUtils.createToStringBuilder(this)
                .append("personalAccountAllowed", personalAccountAllowed)
                .append("sharedAccountFromListAllowed", sharedAccountFromListAllowed)
                .append("sharedAccountWithCodeAllowed", sharedAccountWithCodeAllowed)
                .append("defaultSharedAccount", defaultSharedAccount)
                .append("personalAccount", personalAccount)
                .append("preselectedAccount", preselectedAccount);

        return accountOptionsToStringBuilder.toString();
    }

    public static PreselectedAccountBuilder preselectedAccountBuilder(Account preselectedAccount) {

        // Guava throws NullPointerException with this message when no account is given, so every
        // options object built from the returned builder holds a non-null preselected account.
        Preconditions.checkNotNull(preselectedAccount,
                "Could not find pre selected account for creating account selection options!");

        // The lambda implements PreselectedAccountBuilder, and each accountType call creates a new
        // options object.
        return accountType -> new AccountSelectionOptions(preselectedAccount, accountType);
    }

    public static AccountSelectionOptionsBuilder accountSelectionOptionsBuilder(boolean personalAccountAllowed,
                                                                                boolean sharedAccountFromListAllowed,
                                                                                boolean sharedAccountWithCodeAllowed) {
        // Curried lambdas. The first stage captures the three flags, the next captures the default
        // shared account, and the last builds the object. A stage can be reused, and each final
        // call yields a new instance.
        return defaultSharedAccount -> personalAccount -> new AccountSelectionOptions(personalAccountAllowed,
                sharedAccountFromListAllowed, sharedAccountWithCodeAllowed, defaultSharedAccount, personalAccount);
    }

    public interface PreselectedAccountBuilder {
        AccountSelectionOptions accountType(@Nullable PersonalOrSharedEnum accountType);
    }

    /**
     * withPersonalAccount is not marked nullable, but the constructor still turns a null personal
     * account into an empty Optional.
     */
    public interface AccountSelectionOptionsBuilder {
        PersonalAccountSelectionOptionsBuilder withDefaultSharedAccount(@Nullable Account defaultSharedAccount);
    }

    public interface PersonalAccountSelectionOptionsBuilder {
        AccountSelectionOptions withPersonalAccount(Account personalAccount);
    }
}
