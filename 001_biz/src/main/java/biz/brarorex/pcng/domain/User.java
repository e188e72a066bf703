/*
 * Maps one user row of tbl_user as a JPA entity, carrying profile text, card numbers, print and
 * network disable state, soft-delete flags, embedded statistics and the link rows that tie the
 * user to groups, accounts and scan actions. Setters normalise or truncate most text on the way
 * in, so stored values fit their columns and compare consistently. Free-form settings, rolling
 * statistics, cached login credentials and the card PIN all live in one key/value attribute store,
 * whose backing set is the persisted UserAttribute collection and whose entries are built by
 * create. Identity, hashing and ordering all use the normalised user name alone. Some reads change
 * state: isPrintingCurrentlyDisabled clears an expired disable, and getCachedCredentials clears
 * unusable cached credentials.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.attributes.NonAuditableAttribute;
import biz.brarorex.pcng.service.attributes.NonAuditableProperty;
import biz.brarorex.pcng.service.attributes.NonModificationAuditable;
import biz.brarorex.pcng.service.attributes.NonPropagateHelper;
import biz.brarorex.pcng.service.statistics.UserPrintStats;
import biz.brarorex.pcng.util.AESEncrp;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.papercut.server.lang.NonPropagate;
import com.papercut.server.lang.SensitiveProperty;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.hibernate.type.YesNoConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * The class is both a persistent entity and the attribute factory for its own store, so each
 * UserAttribute it creates is keyed back to this user. Printing statistics, network statistics and
 * last activity are named to NonModificationAuditable, and many getters carry
 * NonAuditableProperty, so auditing sees only part of the state.
 */
@Entity
@Table(name = "tbl_user", indexes = {
    @Index(name = "ix_user_user_name", columnList = "user_name"),
    @Index(name = "ix_user_email", columnList = "email"),
    @Index(name = "ix_user_card_number", columnList = "card_number"),
    @Index(name = "ix_user_card_number2", columnList = "card_number2"),
    @Index(name = "ix_user_secondary_user_name", columnList = "secondary_user_name"),
    @Index(name = "ix_user_modified", columnList = "modified_ticks"),
})

@NonModificationAuditable(fields = {"printStatistics", "netStatistics", "lastUserActivity"})

public class User extends AuditableBase
        implements com.papercut.server.lang.User, Comparable<User>, AuditableEntity,
        AttributeBase.AttributeFactory<UserAttribute> {

    private static final Logger logger = LoggerFactory.getLogger(User.class);

    // Setters cut text to these limits with StringUtils.left. The notes, department, office and
    // card number columns declare matching lengths, so truncated values fit those columns instead
    // of failing on insert.
    private static final int MAX_FULL_NAME_LENGTH = 255;
    private static final int MAX_NOTES_LENGTH = 2000;
    private static final int MAX_DEPARTMENT_NAME_LENGTH = 200;
    private static final int MAX_OFFICE_NAME_LENGTH = 200;
    public static final int MAX_CARD_NUMBER_LENGTH = 100;
    public static final int MAX_USERNAME_LENGTH = 255;
    // AESEncrp uses this key in the reversible PIN mode, both in setCardPin and in
    // getDecryptedCardPin. Changing it would leave PINs already stored in that mode undecryptable,
    // and they would stop matching.
    private static final String CARD_PIN_KEY = "PLACEHOLDER_KEY0";

    private static final long serialVersionUID = -4470393312406762229L;
    // Built once when the class loads, with the cost taken from server config at that moment.
    // BCrypt stores the cost inside each hash, so hashes written under an older strength still
    // verify through matches.
    private static final BCryptPasswordEncoder cardPinEncoder = new BCryptPasswordEncoder(
        ServerConfig.getInstance().getUserCardPinHashEncodeStrength());

    // Gathered once from this class by NonPropagateHelper. create marks an attribute as
    // propagating only when its key is absent from this set.
    private static final Set<String> NONPROPAGATE_KEYS = NonPropagateHelper.getNonPropagateKeys(User.class);

    private String _userName;
    private String _externalUserName;
    // Text fields start as empty strings rather than null, so a freshly constructed user returns
    // "" from these getters until they are set.
    private String _fullName = "";
    private String _email = "";
    // Starts as the immutable empty set, so adding to it before setEmailAddresses installs a real
    // set throws UnsupportedOperationException.
    private Set<UserEmailAddress> _emailAddresses = Collections.emptySet();
    private String _notes = "";
    private String _office = "";
    private String _department = "";
    private String _cardNumber;
    private String _cardNumber2;
    private boolean _disabledPrinting;
    // When printing is disabled, a null value here means the disable has no end time.
    // isPrintingCurrentlyDisabled relies on that reading.
    private Date _disabledPrintingUntil;
    private boolean _disabledNet;
    private Date _disabledNetUntil;
    private boolean _internal;
    private Date _lastUserActivity;
    // The link sets start as mutable HashSets, so a new, unsaved user can take links at once, for
    // example through addAccount.
    private Set<UserGroupLink> _groupLinks = new HashSet<>();
    private Set<UserAccountLink> _accountLinks = new HashSet<>();
    private Set<ScanActionUserLink> _scanActionLinks = new HashSet<>();
    private PrintStatistics _printStatistics = new PrintStatistics();
    private NetStatistics _netStatistics = new NetStatistics();
    // Final and bound to this user. Only its backing set is swapped, through setUserAttributes, so
    // callers holding getAttributes keep a valid reference.
    private final UserAttributes _attributes = new UserAttributes(this);
    private boolean _deleted;
    private Date _deletedDate;
    private String _secondaryUserName;
    private String _homeDirectory = "";
    // Both source types are optional and are stored as enum names in 30-character columns.
    @Nullable
    private UserSourceType primaryUserSourceType;
    @Nullable
    private UserSourceType secondaryUserSourceType;
    @Nullable
    private String secondaryExternalUserName;

    // Length limit that setAdminLimitAccessToSharedAccountIds passes to setLongString.
    public static final int ATTRIB_MAX_LENGTH = 1000;
    // These constants are the keys of the attribute store. The NonPropagate and
    // NonAuditableAttribute annotations on some of them are read reflectively, for example by
    // NonPropagateHelper when building NONPROPAGATE_KEYS.
    public static final String ATTRIB_PRINT_ACCOUNT_SELECTION_MODE = "print-account-selection-mode";
    public static final String ATTRIB_CAN_CHARGE_PRINTING_TO_PERSONAL_ACCOUNT = "can-charge-printing-to-personal-account";
    public static final String ATTRIB_CAN_CHARGE_PRINTING_TO_OTHER_USERS = "can-charge-printing-to-other-users";
    public static final String ATTRIB_CAN_CHARGE_PRINTING_TO_ACCOUNT_WITH_PIN = "can-charge-printing-to-account-with-pin";
    public static final String ATTRIB_CAN_CHARGE_PRINTING_TO_ACCOUNT_FROM_LIST = "can-charge-printing-to-account-from-list";
    public static final String ATTRIB_AUTO_CHARGE_SHARED_ACCOUNT_ID = "auto-charge-shared-account-id";
    public static final String ATTRIB_DEFAULT_SHARED_ACCOUNT_ID = "default-shared-account-id";
    public static final String ATTRIB_SELECT_ACCOUNT_CHARGE_ACTION = "select-account-charge-action";
    public static final String ATTRIB_OVERRIDE_PRINTER_LEVEL_SETTINGS = "override-printer-level-settings";
    public static final String ATTRIB_DONT_HOLD_JOBS_IN_RELEASE_STATION = "dont-hold-jobs-in-release-station";
    public static final String ATTRIB_DONT_APPLY_PRINTER_FILTERS_RULES = "dont-apply-printer-filter-rules";
    public static final String ATTRIB_APPLY_PRINTER_COST_ADJUSTMENT_RATE = "apply-printer-cost-adjustment-rate";
    public static final String ATTRIB_PRINTER_COST_ADJUSTMENT_RATE_PERCENT = "printer-cost-adjustment-rate-percent";
    public static final String ATTRIB_DONT_ARCHIVE = "dont-archive";
    public static final String ATTRIB_DONT_ARCHIVE_SCAN = "dont-archive-scan";
    public static final String ATTRIB_DONT_CACHE_PASSWORDS = "dont-cache-passwords";
    public static final String ATTRIB_AUTO_RELEASE_JOBS = "auto-release-jobs";
    public static final String ATTRIB_ADMIN_ACCESS_RIGHTS = "admin-access-rights";
    public static final String ATTRIB_ADMIN_LIMIT_USER_ACCESS_TO_GROUP = "admin-limit-user-access-to-group";
    public static final String ATTRIB_ADMIN_LIMIT_ACCESS_TO_PRINTERS = "admin-limit-access-to-printers";
    public static final String ATTRIB_ADMIN_LIMIT_ACCESS_TO_DEVICES = "admin-limit-access-to-devices";
    public static final String ATTRIB_POPUP_PREFERRED_ACCOUNTS = "popup-preferred-accounts";
    @NonPropagate
    @NonAuditableAttribute
    public static final String ATTRIB_POPUP_RECENTLY_USED_ACCOUNTS = "popup-recently-used-accounts";
    @NonPropagate
    @NonAuditableAttribute
    public static final String ATTRIB_CLIENT_AUTH_COOKIE_HASH = "client-auth-cookie-hash";
    public static final String ATTRIB_UNAUTHENTICATED = "unauthenticated";
    // Private, so the PIN attribute is reached only through the card PIN methods below, which
    // handle hashing or encryption.
    @SensitiveProperty
    private static final String ATTRIB_CARD_PIN = "card-pin";
    @NonPropagate
    public static final String ATTRIB_NUM_TIMES_USER_CHANGED_CARD_NUMBER_TODAY = "num-times-user-changed-card-number-today";
    @NonPropagate
    public static final String ATTRIB_USER_CHANGE_CARD_NUMBER_TIME = "user-change-card-number-time";
    @SensitiveProperty
    public static final String ATTRIB_INTERNAL_PASSWORD = "internal-password";
    @NonPropagate
    @NonAuditableAttribute
    public static final String ATTRIB_STAT_ROLLING_MONTH_SHEETS = "stats.rolling-month.sheets";
    @NonPropagate
    @NonAuditableAttribute
    public static final String ATTRIB_STAT_ROLLING_WEEK_SHEETS = "stats.rolling-week.sheets";
    @NonPropagate
    @NonAuditableAttribute
    public static final String ATTRIB_STAT_ROLLING_MONTH_PAGES = "stats.rolling-month.pages";
    @NonPropagate
    @NonAuditableAttribute
    public static final String ATTRIB_STAT_ROLLING_WEEK_PAGES = "stats.rolling-week.pages";
    @NonPropagate
    @NonAuditableAttribute
    public static final String ATTRIB_STAT_ROLLING_MONTH_COSTS = "stats.rolling-month.costs";
    @NonPropagate
    public static final String ATTRIB_STAT_REFUND_REQUESTS_APPROVED = "stats.refund-requests.approved";
    @NonPropagate
    public static final String ATTRIB_STAT_REFUND_REQUESTS_REJECTED = "stats.refund-requests.rejected";
    public static final String ATTRIB_RELEASE_JOBS_FROM_OTHER_USERS = "release.jobs-from-other-users";
    public static final String ATTRIB_RELEASE_JOBS_FROM_OTHER_GROUPS = "release.jobs-from-other-groups";
    @NonAuditableAttribute(isArray = true)
    public static final String ATTRIB_RECENT_USED_RELEASE_PRINTERS = "stats.recently-released-from-printers";
    public static final String ATTRIB_RELEASE_JOBS_PENDING_FILTER = "release.jobs-pending-filter";
    public static final String ATTRIB_SHOW_UPSELL_WINDOW = "close-upsell-window";
    @NonPropagate
    public static final String ATTRIB_CACHED_AUTH_USERNAME = "cached-auth-username";
    @NonPropagate
    public static final String ATTRIB_CACHED_AUTH_TOKEN = "cached-auth-token";
    @NonPropagate
    public static final String ATTRIB_CACHED_AUTH_TOKEN_IV = "cached-auth-token-iv";
    @NonPropagate
    public static final String ATTRIB_JOB_LIST_VIEW_PREFERENCE = "job-list.view-preference";
    // Values expected under ATTRIB_JOB_LIST_VIEW_PREFERENCE.
    public static final String JOB_LIST_VIEW_DETAILS = "DETAILS";
    public static final String JOB_LIST_VIEW_THUMBNAILS = "THUMBNAILS";
    public static final String JOB_LIST_VIEW_HYBRID = "HYBRID";
    public static final String ATTRIB_RELEASE_MANAGER_LIMIT_ACCESS_TO_USER_GROUPS = "release-manager-limit-access-to-user-groups";
    public static final String ATTRIB_RELEASE_MANAGER_LIMIT_ACCESS_TO_PRINTER_GROUPS = "release-manager-limit-access-to-printer-groups";
    public static final String ATTRIB_ADMIN_LIMIT_USER_ACCESS_TO_SHARED_ACCOUNT = "admin-limit-user-access-to-shared-accounts";
    public static final String ATTRIB_USER_DEFAULT_LOCALE = "user-default-locale";
    public static final String ATTRIB_LAST_TOKEN_REVOCATION_DETAILS = "last-token-revocation-details";

    public User() {
    }

    // The user name is normalised but the external name is kept exactly as given, so the two can
    // differ when normalisation alters the text.
    public User(String userName) {
        setUserName(userName);
        setExternalUserName(userName);
    }

    @Override
    public UserAttribute create(String key, String value) {
        // The third argument is the propagate flag. It is false for keys annotated NonPropagate,
        // such as the cached-auth keys, and true for any other key, including keys never declared
        // here.
        UserAttribute attribute = new UserAttribute(key, value, !NONPROPAGATE_KEYS.contains(key));
        // The composite key ties the attribute row to this user, which matches the mappedBy
        // "key.user" on getUserAttributes.
        attribute.setKey(new UserAttributeKey(this, key));
        return attribute;
    }

    @Id
    @Column(name = "user_id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "table-sequence-generator")
    @TableGenerator(
            name = "table-sequence-generator",
            table = "tbl_sequences",
            pkColumnName = "sequence_name",
            pkColumnValue = "tbl_user",
            valueColumnName = "sequence_next_hi_value",
            initialValue = 1000,
            allocationSize = 1000
    )
    @NonAuditableProperty(propertyName = "id")
    @Override
    public long getId() {
        // The table generator reserves ids in blocks of 1000 from the tbl_user row of
        // tbl_sequences, starting at 1000. Ids are therefore unique but can leave gaps, for
        // example when a block is only partly used.
        return super.getId();
    }

    @NonAuditableProperty(propertyName = "userName")
    @Column(nullable = false)
    @Override
    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        // equals, hashCode and compareTo all read this normalised value. Two raw names that
        // normalise to the same text therefore make equal users.
        _userName = UserUtils.normaliseUsername(userName);
    }

    @Column(nullable = false)
    @NonAuditableProperty(propertyName = "externalUserName")
    public String getExternalUserName() {
        return _externalUserName;
    }

    public void setExternalUserName(String externalUserName) {
        _externalUserName = externalUserName;
    }

    @Override
    public String getFullName() {
        return _fullName;
    }

    public void setFullName(String fullName) {
        // Truncation to 255 characters; a null argument stays null because StringUtils.left
        // returns null for null.
        _fullName = StringUtils.left(fullName, MAX_FULL_NAME_LENGTH);
    }

    @Override
    public String getEmail() {
        return _email;
    }

    public void setEmail(String email) throws IllegalArgumentException {
        // The signature declares IllegalArgumentException, so an address that
        // WebUtils.normalizeEmail rejects leaves the previous email unchanged.
        _email = WebUtils.normalizeEmail(email);
    }

    @Column(length = MAX_NOTES_LENGTH)
    public String getNotes() {
        return _notes;
    }

    public void setNotes(String notes) {
        // Truncated to 2000 characters to match the column length declared on the getter.
        _notes = StringUtils.left(notes, MAX_NOTES_LENGTH);
    }

    @Embedded
    @NonAuditableProperty(propertyName = "printStatistics")
    public PrintStatistics getPrintStatistics() {
        // Embedded, so its fields are columns of tbl_user rather than a separate table. Replacing
        // the object replaces all of those values at once.
        return _printStatistics;
    }

    public void setPrintStatistics(PrintStatistics printStatistics) {
        _printStatistics = printStatistics;
    }

    @Column(nullable = false)
    @Convert(converter = YesNoConverter.class)
    public boolean isDeleted() {
        // YesNoConverter stores the flag as a Y/N character column, as for the other boolean
        // columns here.
        return _deleted;
    }

    public void setDeleted(boolean deleted) {
        _deleted = deleted;
    }

    @NonAuditableProperty(propertyName = "deletedDate")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDeletedDate() {
        return _deletedDate;
    }

    public void setDeletedDate(Date deletedDate) {
        _deletedDate = deletedDate;
    }

    @Override
    @Column(nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreatedDate() {
        // The audit getters are overridden only to attach non-null column mappings to the values
        // inherited from AuditableBase.
        return super.getCreatedDate();
    }

    @Override
    @Column(nullable = false)
    public String getCreatedBy() {
        return super.getCreatedBy();
    }

    @Override
    @Column(nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getModifiedDate() {
        return super.getModifiedDate();
    }

    @Override
    @Column(nullable = false)
    public String getModifiedBy() {
        return super.getModifiedBy();
    }

    @Column(length = MAX_DEPARTMENT_NAME_LENGTH)
    public String getDepartment() {
        return _department;
    }

    public void setDepartment(String department) {
        _department = StringUtils.left(department, MAX_DEPARTMENT_NAME_LENGTH);
    }

    @Column(length = MAX_OFFICE_NAME_LENGTH)
    public String getOffice() {
        return _office;
    }

    public void setOffice(String office) {
        _office = StringUtils.left(office, MAX_OFFICE_NAME_LENGTH);
    }

    @Column(length = MAX_CARD_NUMBER_LENGTH)
    @Nullable
    public String getCardNumber() {
        return _cardNumber;
    }

    public void setCardNumber(@Nullable String cardNumber) {
        // Null clears the card number. Any other value is trimmed, lower-cased and cut to 100
        // characters, so "  AB12 " is stored as "ab12". A whitespace-only value becomes "" rather
        // than null.
        if (cardNumber == null) {
            _cardNumber = null;
        } else {
            // we want lower case card number.
            _cardNumber = StringUtils.left(StringUtils.lowerCase(StringUtils.trimToEmpty(cardNumber)), MAX_CARD_NUMBER_LENGTH);
        }
    }

    @Column(nullable = false)
    @Convert(converter = YesNoConverter.class)
    public boolean isDisabledPrinting() {
        return _disabledPrinting;
    }

    public void setDisabledPrinting(boolean disabled) {
        _disabledPrinting = disabled;
    }

    @Nullable
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDisabledPrintingUntil() {
        return _disabledPrintingUntil;
    }

    public void setDisabledPrintingUntil(@Nullable Date disabledUntil) {
        _disabledPrintingUntil = disabledUntil;
    }

    // Set disabledPrinting flag. Set disabledPrintingUntil to a date at this point in time plus number
	// of mins of disableMins.  If disableMins is < 0 then clear disabledPrintingUntil.
    // If disable mins if 0 then nothing to do
    public void disablePrinting(int disableMins) {
        // Zero changes nothing, including a disable already in force. A negative count disables
        // with no end. For 30, the end is set to now plus 30 minutes.
        if (disableMins == 0) {
            return;
        }
        setDisabledPrinting(true);
        if (disableMins < 0) {
            setDisabledPrintingUntil(null);
        } else {
            // Calendar adds the minutes in the default time zone, which rolls over hour and day
            // boundaries correctly.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.MINUTE, disableMins);
            setDisabledPrintingUntil(cal.getTime());
        }
    }

    @NonAuditableProperty(propertyName = "netStatistics")
    @Embedded
    public NetStatistics getNetStatistics() {
        return _netStatistics;
    }

    @Transient
    public boolean isPrintingCurrentlyDisabled() {
        // Returns the effective state rather than the stored flag, and may change the stored state
        // while doing so.
        if (!isDisabledPrinting()) {
            return false;
        }

        // No limit, permanentally disabled
        if (getDisabledPrintingUntil() == null) {
            return true;
        }

        // An end time equal to now is not before now, so the user is still reported as disabled at
        // that instant.
        if (getDisabledPrintingUntil().before(new Date())) {
            // The expired disable is cleared as a side effect of this read, with ThreadDetails
            // holding "[system]" under USER while the reset runs. Callers must expect that a read
            // can leave the entity modified.
            ThreadDetails.runWithValue("USER", "[system]", () -> {
                setDisabledPrinting(false);
                setDisabledPrintingUntil(null);
            });

            return false;
        } else {
            return true;
        }
    }

    @Transient
    public boolean isPersonalBalanceVisibleToUser() {
        Attributes<UserAttribute> attr = getAttributes();
        boolean chargePersonalWhenSharedSelected = "PERSONAL".equals(attr.getString(
                ATTRIB_SELECT_ACCOUNT_CHARGE_ACTION).orElse("SHARED"));
        boolean isVisible = true;
        if (chargePersonalWhenSharedSelected) {
            isVisible = true;
        } else {
            PrintAccountSelectionModeEnum selectionMode = attr.getEnum(ATTRIB_PRINT_ACCOUNT_SELECTION_MODE,
                    PrintAccountSelectionModeEnum.class, PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
            if (selectionMode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP
                    || selectionMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP) {

                if (!attr.getBoolean(ATTRIB_CAN_CHARGE_PRINTING_TO_PERSONAL_ACCOUNT, true)) {
                    isVisible = false;
                }
            } else if (selectionMode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {
                isVisible = false;
            }
        }

        return isVisible;
    }

    public void setNetStatistics(NetStatistics netStatistics) {
        _netStatistics = netStatistics;
    }

    @Column(nullable = false)
    @Convert(converter = YesNoConverter.class)
    @NonAuditableProperty(propertyName = "disabledNet")
    public boolean isDisabledNet() {
        // Unlike the printing flag, the network disable has no getter that checks or clears an
        // expired end time.
        return _disabledNet;
    }

    public void setDisabledNet(boolean disabled) {
        _disabledNet = disabled;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getDisabledNetUntil() {
        return _disabledNetUntil;
    }

    @NonAuditableProperty(propertyName = "disabledNetUntil")
    public void setDisabledNetUntil(Date disabledUntil) {
        _disabledNetUntil = disabledUntil;
    }

    /**
     * flag indicating whether User is "internal"
     */
    @Column(nullable = false)
    @Convert(converter = YesNoConverter.class)
    @NonAuditableProperty(propertyName = "internal")
    public boolean isInternal() {
        return _internal;
    }

    public void setInternal(boolean internal) {
        _internal = internal;
    }

    @NonAuditableProperty(propertyName = "lastUserActivity")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastUserActivity() {
        return _lastUserActivity;
    }

    public void setLastUserActivity(Date lastUserActivity) {
        _lastUserActivity = lastUserActivity;
    }

    // With orphanRemoval and cascade ALL, a link removed from this set is deleted on flush and a
    // link added is persisted with the user. The setter is package-private, so other code changes
    // the set's contents rather than replacing it.
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "user", orphanRemoval = true, cascade = CascadeType.ALL)
    @NonAuditableProperty(propertyName = "groupLinks")
    public Set<UserGroupLink> getGroupLinks() {
        return _groupLinks;
    }

    void setGroupLinks(Set<UserGroupLink> groups) {
        _groupLinks = groups;
    }

    @OneToMany(fetch = FetchType.LAZY, mappedBy = "user", orphanRemoval = true, cascade = CascadeType.ALL)
    @NonAuditableProperty(propertyName = "accountLinks")
    public Set<UserAccountLink> getAccountLinks() {
        return _accountLinks;
    }

    void setAccountLinks(Set<UserAccountLink> accounts) {
        _accountLinks = accounts;
    }

    @OneToMany(fetch = FetchType.LAZY, mappedBy = "user", orphanRemoval = true, cascade = CascadeType.ALL)
    public Set<ScanActionUserLink> getScanActionLinks() {
        return _scanActionLinks;
    }

    public void setScanActionLinks(Set<ScanActionUserLink> scanActionLinks) {
        _scanActionLinks = scanActionLinks;
    }

    // Builds a new list from the lazy link set and skips links whose account is soft-deleted.
    // Changing the returned list does not change the links.
    @Transient
    public List<Account> getAccounts() {
        Set<UserAccountLink> accLinks = getAccountLinks();
        List<Account> l = new ArrayList<>(accLinks.size());
        for (UserAccountLink link : accLinks) {
            Account account = link.getAccount();
            if (!account.isDeleted()) {
                l.add(account);
            }
        }
        return l;
    }

    @Transient
    public List<ScanAction> getScanActions() {
        Set<ScanActionUserLink> scanActions = getScanActionLinks();
        List<ScanAction> l = new ArrayList<>(scanActions.size());
        for (ScanActionUserLink link : scanActions) {
            ScanAction scanAction = link.getScanAction();
            if (!scanAction.isDeleted()) {
                l.add(scanAction);
            }
        }
        return l;
    }

    @Transient
    public List<Group> getGroups() {
        Set<UserGroupLink> grpLinks = getGroupLinks();
        List<Group> l = new ArrayList<>(grpLinks.size());
        l.addAll(grpLinks.stream().map(UserGroupLink::getGroup).toList());
        return l;
    }

    // Both sides of the link are updated, so the in-memory graph matches what will be saved.
    // Cascade then persists the new link with the user.
    public void addAccount(Account account) {
        if (account == null) {
            throw new IllegalArgumentException("Cannot add a null account");
        }
        UserAccountLink link = new UserAccountLink(this, account);
        getAccountLinks().add(link);
        account.getUserLinks().add(link);
    }

    @Transient
    @Nullable
    public Account getBuiltInUserAccount() {
        for (UserAccountLink link : getAccountLinks()) {
            if (link.getAccount().getAccountType().isBuiltInUserAccount()) {
                return link.getAccount();
            }
        }

        logger.debug("User '{}' does not have a user account", getUserName());
        return null;
    }

    @Transient
    public boolean hasAccount(Account account) {
        // Checks the filtered list, so a linked but soft-deleted account reports false. Matching
        // relies on Account.equals.
        return getAccounts().contains(account);
    }

    // Removes shared-account links through the iterator, which avoids
    // ConcurrentModificationException, and orphanRemoval deletes the rows on flush. Only the user
    // side is changed; each Account's own user-link set is left as it was.
    public void removeAllSharedAccountLinks(ConfigManager cm) {
        boolean anyRemoved = false;
        Iterator<UserAccountLink> iter = getAccountLinks().iterator();
        while (iter.hasNext()) {
            UserAccountLink userAccountLink = iter.next();
            if (userAccountLink.getAccount().isSharedAccount()) {
                iter.remove();
                anyRemoved = true;
            }
        }

        if (anyRemoved) {
            // The removal time is written to config only when at least one link was removed.
            cm.setLong("system.link-row-remove-ticks.user-account", System.currentTimeMillis());
        }
    }

    @OneToMany(fetch = FetchType.LAZY, mappedBy = "key.user", orphanRemoval = true, cascade = CascadeType.ALL)
    @NonAuditableProperty(propertyName = "userAttributes")
    public Set<UserAttribute> getUserAttributes() {
        // Hands JPA the same set the attribute map reads and writes, so attribute changes made
        // through getAttributes are what gets persisted.
        return _attributes.getMap().getBackingSet();
    }

    public void setUserAttributes(final Set<UserAttribute> userAttributes) {
        _attributes.getMap().setBackingSet(userAttributes);
    }

    @Transient
    public Attributes<UserAttribute> getAttributes() {
        return _attributes;
    }

    @Column(name = "card_number2", length = MAX_CARD_NUMBER_LENGTH)
    @Nullable
    public String getCardNumber2() {
        return _cardNumber2;
    }

    // Same normalisation as setCardNumber: null clears it, other values are trimmed, lower-cased
    // and cut to 100 characters.
    public void setCardNumber2(@Nullable String cardNumber) {
        if (cardNumber == null) {
            _cardNumber2 = null;
        } else {
            // we want lower case card number.
            _cardNumber2 = StringUtils.left(StringUtils.lowerCase(StringUtils.trimToEmpty(cardNumber)), MAX_CARD_NUMBER_LENGTH);
        }
    }

    @OneToMany(fetch = FetchType.LAZY, mappedBy = "user", orphanRemoval = true, cascade = CascadeType.ALL)
    @NonAuditableProperty(propertyName = "emailAddresses")
    public Set<UserEmailAddress> getEmailAddresses() {
        return _emailAddresses;
    }

    public void setEmailAddresses(Set<UserEmailAddress> emailAddresses) {
        _emailAddresses = emailAddresses;
    }

    public void setSecondaryUserName(String secondaryUserName) {
        // Normalised the same way as the primary user name.
        _secondaryUserName = UserUtils.normaliseUsername(secondaryUserName);
    }

    // optional alternate user name.
    public String getSecondaryUserName() {
        return _secondaryUserName;
    }

    @Override
    @Column(nullable = false)
    public long getModifiedTicks() {
        return super.getModifiedTicks();
    }

    @Override
    @Nullable
    public String getHomeDirectory() {
        return _homeDirectory;
    }

    public void setHomeDirectory(String homeDirectory) {
        // The value passes through UserUtils.normaliseUserHomeDirectory. The field starts as "",
        // while the getter is marked Nullable.
        _homeDirectory = UserUtils.normaliseUserHomeDirectory(homeDirectory);
    }

    // Adds a job's pages, sheets and cost to the user's rolling print statistics, timestamped now.
    public void recordRollingJobStatistics(int totalPages, int totalSheets, double cost) {
        final long now = new Date().getTime();
        updateRollingJobStatistics(totalPages, totalSheets, cost, now);
    }

    public void updateRollingJobStatistics(int totalPages, int totalSheets, double totalCost, long timeStamp) {
        // UserPrintStats wraps the attribute store, so the rolling totals are read from and
        // written back to this user's attributes. The timestamp is passed in, so callers can
        // record past jobs at their own time.
        final UserPrintStats userPrintStats = new UserPrintStats(getAttributes());
        userPrintStats.updateStats(totalPages, totalSheets, totalCost, timeStamp);
    }

    // Keeps the recently used release printers as an attribute array, most recent first. If the
    // stored ids are 7, 3, 9, 2 and printer 9 is used with the default maximum of 4, the set
    // becomes 9, 7, 3, 2. Using a new printer 5 gives 5, 7, 3, 9 and drops 2.
    public void addPrinterToRecentlyUsedReleasePrinters(Printer recentPrinter, ConfigManager configManger) {
        Attributes<UserAttribute> attr = getAttributes();
        final Set<String> newPrinterIds = Sets.newLinkedHashSet();
        newPrinterIds.add(String.valueOf(recentPrinter.getId()));
        // A missing attribute yields the empty default array, so the new printer becomes the only
        // entry.
        String[] attrRecentReleasedPrinters = attr.getStringArray(ATTRIB_RECENT_USED_RELEASE_PRINTERS,
                new String[0]);

        // add values to the current set
        // Missing value/empty is not unusual here
        Optional.of(attrRecentReleasedPrinters).ifPresent(attrs -> newPrinterIds.addAll(Lists.newArrayList(attrs)));

        // no need to worry about duplicates as final list of LinkedHashSet<String>
        final String[] toStore = newPrinterIds.stream().limit(
                configManger.getInteger("mobile-release.max-recent-printers", 4))
                .toArray(String[]::new);

        // store the most recent printer ids, limited to the configured maximum
        attr.setStringArray(ATTRIB_RECENT_USED_RELEASE_PRINTERS, toStore);
    }

    // Encrypts the password with AES in CBC mode under the caller's key and a fresh random 16-byte
    // IV for each call. The ciphertext and IV are stored Base64-encoded in separate attributes.
    // The key length must be one AES accepts, or init throws. On a security exception the username
    // attribute has already been written, while the token and IV keep their previous values. This
    // method does not consult isPasswordCachingEnabled.
    public void cacheCredentials(byte[] cacheKey, String authUsername, String password) {
        try {
            logger.debug("Cache credentials for user: {}", authUsername);
            getAttributes().setString(ATTRIB_CACHED_AUTH_USERNAME, authUsername);

            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(iv);

            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cacheKey, "AES"), new IvParameterSpec(iv));

            getAttributes().setString(ATTRIB_CACHED_AUTH_TOKEN,
                    new String(Base64.encodeBase64(aes.doFinal(password.getBytes(Charsets.UTF_8)))));
            // The IV must be kept because decryption in getCachedCredentials needs the same IV
            // used here.
            getAttributes().setString(ATTRIB_CACHED_AUTH_TOKEN_IV, new String(Base64.encodeBase64(iv)));
        } catch (GeneralSecurityException ex) {
            logger.error("Error caching user credentials for user '{}': {}", authUsername, ex, ex);
        }
    }

    @Nullable
    @Transient
    public String[] getCachedCredentials(byte[] cacheKey) {
        if (!isPasswordCachingEnabled()) {
            logger.debug("Credential caching is not enabled for user: {}", getUserName());
            return null;
        }

        try {
            String authUsername = getAttributes().getString(ATTRIB_CACHED_AUTH_USERNAME).orElse(getUserName());
            String encryptedPasswordBase64 = getAttributes().getString(ATTRIB_CACHED_AUTH_TOKEN).orElse(null);
            String ivBase64 = getAttributes().getString(ATTRIB_CACHED_AUTH_TOKEN_IV).orElse(null);

            // A missing or non-Base64 token or IV clears all three cached attributes before
            // returning null, so the next call finds nothing stored.
            if (encryptedPasswordBase64 == null || !Base64.isArrayByteBase64(
                encryptedPasswordBase64.getBytes(Charsets.UTF_8)) || ivBase64 == null
                    || !Base64.isArrayByteBase64(ivBase64.getBytes(Charsets.UTF_8))) {

                logger.debug("No cached credentials stored for user: {}.", getUserName());
                clearCachedCredentials();
                return null;
            }

            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cacheKey, "AES"),
                    new IvParameterSpec(Base64.decodeBase64(ivBase64.getBytes(Charsets.UTF_8))));

            final String password = new String(aes.doFinal(
                    Base64.decodeBase64(encryptedPasswordBase64.getBytes(Charsets.UTF_8))), Charsets.UTF_8);

            logger.debug("Retrieved cached credentials for user: {}", getUserName());
            return new String[] {authUsername, password};
        } catch (GeneralSecurityException ex) {
            logger.error("Error getting cached credentials for user: {}: {}", getUserName(), ex, ex);
            clearCachedCredentials();
            return null;
        }
    }

    @Transient
    public boolean isPasswordCachingEnabled() {
        // Caching is on unless dont-cache-passwords is explicitly true.
        return !(getAttributes().getBoolean(ATTRIB_DONT_CACHE_PASSWORDS, false));
    }

    public void clearCachedCredentials() {
        logger.debug("clearCachedCredentials: {}", getUserName());
        getAttributes().remove(ATTRIB_CACHED_AUTH_USERNAME);
        getAttributes().remove(ATTRIB_CACHED_AUTH_TOKEN);
        getAttributes().remove(ATTRIB_CACHED_AUTH_TOKEN_IV);
    }

    @Override
    public String toString() {
        ToStringBuilder tsb = createToStringBuilder()
                .append("id", getId())
                .append("userName", _userName)
                .append("fullName", _fullName)
                .append("cardId", _cardNumber)
                .append("cardId2", _cardNumber2)
                .append("created", getCreatedDate())
                .append("createdBy", getCreatedBy());
        // The deleted flag appears in the text only when true.
        if (_deleted) {
            tsb.append("deleted", _deleted);
        }
        return tsb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only the user name, so two unsaved users with the same normalised name are
        // equal even if every other field differs. This keeps equals consistent with hashCode and
        // compareTo.
        if (obj instanceof User) {
            User u = (User) obj;
            if (this == obj) {
                return true;
            }
            return new EqualsBuilder()
                    .append(_userName, u.getUserName())
                    .isEquals();
        }
        return false;
    }

    @Override
    public int hashCode() {
        final int seed1 = 93;
        final int seed2 = 135;
        // HashCodeBuilder requires both seeds to be odd and non-zero; 93 and 135 are. The hash
        // depends on the mutable user name, so renaming a user held in a hash set leaves it filed
        // under the old hash.
        return new HashCodeBuilder(seed1, seed2)
                .append(_userName)
                .toHashCode();
    }

    @Override
    public int compareTo(User rhs) {
        // A null argument makes this user compare as smaller, which places nulls after users.
        // Otherwise ordering is by user name, and CompareToBuilder places a null user name before
        // any non-null one.
        if (rhs == null) {
            return -1;
        }
        return new CompareToBuilder()
                .append(_userName, rhs.getUserName())
                .toComparison();
    }

    public static String toString(List<User> users) {
        // Joins user names with ", "; an empty list gives "".
        StringBuilder sb = new StringBuilder();
        for (User u : users) {
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(u.getUserName());
        }
        return sb.toString();
    }

    @Override
    @Transient
    public String getFriendlyName() {
        return getUserName();
    }

    @Override
    @Transient
    public String getTypeName() {
        return getTypeName(User.class);
    }

    /**
     * Event published when user's email address is assigned
     */
    public static class EmailAssignedEvent {
        /**
         * Both values are fixed at construction and only read afterwards.
         */
        private final String _username;
        private final String _email;

        public EmailAssignedEvent(
                String username,
                String email
        ) {
            _username = username;
            _email = email;
        }

        public String getUsername() {
            return _username;
        }

        public String getEmail() {
            return _email;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("username", _username)
                    .append("email", _email)
                    .toString();
        }
    }

    // Stores the PIN hashed or encrypted depending on server config; an empty PIN clears it.
    public void setCardPin(final String cardPin) {
        // The storage mode is read from server config at write time. In hash mode the PIN is
        // BCrypt-hashed. Otherwise it is AES-encrypted with CARD_PIN_KEY, and an encryption
        // failure is logged and leaves encode null, so the stored PIN is cleared.
        String encode = null;
        if (StringUtils.isNotEmpty(cardPin)) {
            if (ServerConfig.getInstance().isUserCardPinHashEncode()) {
                encode = cardPinEncoder.encode(cardPin);
            } else {
                try {
                    encode = AESEncrp.encrypt(cardPin, CARD_PIN_KEY);
                } catch (Exception e) {
                    logger.error("Unable to encrypt cardPin", e);
                }
            }
        }

        getAttributes().setString(ATTRIB_CARD_PIN, encode);
    }

    @Transient
    public boolean isCardPin() {
        // A blank stored value counts as no PIN.
        return StringUtils.isNotBlank(getAttributes().getString(ATTRIB_CARD_PIN).orElse(null));
    }

    @Transient
    public boolean isCardPinMatch(@Nullable final String cardPin) {
        return isCardPinMatch(cardPin, getAttributes().getString(ATTRIB_CARD_PIN).orElse(null));
    }

    @Transient
    public static boolean isCardPinMatch(@Nullable final String cardPin, @Nullable final String encode) {
        // When both values are blank, the result is a match (no PIN set and none entered). When
        // only one is blank, it is not. The mode is read at match time, so a PIN stored under the
        // other mode does not match: BCrypt rejects an encrypted string, and decrypting a hash
        // fails to null.
        if (StringUtils.isNotBlank(cardPin) && StringUtils.isNotBlank(encode)) {
            if (ServerConfig.getInstance().isUserCardPinHashEncode()) {
                return cardPinEncoder.matches(cardPin, encode);
            } else {
                return cardPin.equals(getDecryptedCardPin(encode));
            }
        } else {
            return StringUtils.isBlank(cardPin) && StringUtils.isBlank(encode);
        }
    }

    /**
     * The card PIN as stored: hashed or encrypted, as setCardPin wrote it; null if none is set.
     */
    @Nullable
    @Transient
    public String getCardPin() {
        return getAttributes().getString(ATTRIB_CARD_PIN).orElse(null);
    }

    @Nullable
    @Deprecated
    @Transient
    public String getDecryptedCardPin() {
        // Only meaningful when PINs are stored encrypted. With a hashed PIN, decryption fails and
        // null is returned.
        return getDecryptedCardPin(getAttributes().getString(ATTRIB_CARD_PIN).orElse(null));
    }

    private static String getDecryptedCardPin(@Nullable final String encryptedPin) {
        try {
            // Null or empty input returns null without calling AESEncrp. Decrypt failures are
            // logged and also give null.
            if (encryptedPin == null || encryptedPin.isEmpty()) {
                return null;
            }
            return AESEncrp.decrypt(encryptedPin, CARD_PIN_KEY);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            logger.error("Unable to decrypt cardPin", e);
            return null;
        }
    }

    @Transient
    public String getDisplayName() {
        // User name "u1" with full name "Lab One" gives "u1 - Lab One". With a blank full name,
        // only "u1" is returned.
        return StringUtils.isNotBlank(getFullName()) ? getUserName() + " - " + getFullName() : getUserName();
    }

    public void setAdminLimitAccessToSharedAccountIds(Set<Long> ids) {
        // The ids are stored comma-joined in set iteration order, so {3, 17} may be stored as
        // "3,17". setLongString receives ATTRIB_MAX_LENGTH as its limit.
        getAttributes().setLongString(ATTRIB_ADMIN_LIMIT_USER_ACCESS_TO_SHARED_ACCOUNT,
                StringUtils.join(ids, ","), ATTRIB_MAX_LENGTH);
    }

    @Transient
    public Set<Long> getAdminLimitAccessToSharedAccountIds() {
        // A blank or missing attribute gives an empty immutable set. Otherwise the string is
        // parsed into longs, and duplicates collapse in the ImmutableSet.
        String limitedSharedAccounts = getAttributes().getLongString(ATTRIB_ADMIN_LIMIT_USER_ACCESS_TO_SHARED_ACCOUNT, "");
        return StringUtils.isNotBlank(limitedSharedAccounts)
                ? ImmutableSet.copyOf(StringDataUtils.stringToListOfLongs(limitedSharedAccounts)) :
                ImmutableSet.of();
    }

    @Nullable
    @Enumerated(EnumType.STRING)
    @Column(length = 30)
    public UserSourceType getPrimaryUserSourceType() {
        return primaryUserSourceType;
    }

    public void setPrimaryUserSourceType(@Nullable UserSourceType primaryUserSourceType) {
        this.primaryUserSourceType = primaryUserSourceType;
    }

    @Nullable
    @Enumerated(EnumType.STRING)
    @Column(length = 30)
    public UserSourceType getSecondaryUserSourceType() {
        return secondaryUserSourceType;
    }

    public void setSecondaryUserSourceType(@Nullable UserSourceType secondaryUserSourceType) {
        this.secondaryUserSourceType = secondaryUserSourceType;
    }

    @NonAuditableProperty(propertyName = "secondaryExternalUserName")
    @Nullable
    public String getSecondaryExternalUserName() {
        return secondaryExternalUserName;
    }

    public void setSecondaryExternalUserName(@Nullable final String secondaryExternalUserName) {
        this.secondaryExternalUserName = secondaryExternalUserName;
    }

    // Copies profile fields into a UserDetails. Attributes, links, statistics and the card PIN are
    // not copied. Reading getEmailAddresses touches a lazy collection, so the entity must still be
    // attached or already loaded.
    public UserDetails toUserDetails() {
        UserDetails userDetails = new UserDetails(getId(), getUserName(), isInternal());
        userDetails.setFullName(getFullName());
        userDetails.setExternalUserName(getExternalUserName());
        userDetails.setSecondaryExternalUserName(getSecondaryExternalUserName());
        userDetails.setSecondaryUserName(getSecondaryUserName());
        userDetails.setCardNumber(getCardNumber());
        userDetails.setCardNumber2(getCardNumber2());
        userDetails.setHomeDirectory(getHomeDirectory());
        userDetails.setOffice(getOffice());
        userDetails.setDepartment(getDepartment());
        userDetails.setNotes(getNotes());
        userDetails.setEmail(getEmail());
        // The primary email is set above, and each extra address is added as an other email in set
        // iteration order.
        getEmailAddresses().stream().map(UserEmailAddress::getEmailAddress)
                .forEach(userDetails::addOtherEmail);
        return userDetails;
    }

}
