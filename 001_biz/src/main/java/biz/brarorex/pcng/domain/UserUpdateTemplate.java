/*
 * Collects the optional changes to apply to a user. Most fields start as null, false or -1, and
 * containsUpdates treats those defaults as "not given". Boxed fields can carry an explicit true,
 * false or value. The two user source types and the secondary external name also carry a separate
 * "set" flag, so a deliberate null can be told apart from an untouched field. toString prints only
 * the fields that were given and masks the PIN.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.web.util.DisableUntilPeriodEnum;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Used for bulk user updates, all configuration settings supported for a single User maintenance screen are
 * represented when bulk updating multiple users.
 */
public class UserUpdateTemplate
{
    /**
     * Counts as an update whenever it is non-null. Unlike the secondary external name it has no
     * "set" flag, so an explicit null here cannot be recorded.
     */
    private String externalUserName;

    /**
     * For the boxed Boolean fields, null means "not given" and any non-null value counts as an
     * update. So setRestriction(false) still makes containsUpdates return true.
     */
    private Boolean _restriction;
    private Boolean _useGlobalOverdraft;
    private Double _overdraft;
    private PrintAccountSelectionMode _printAccountSelectionMode;
    private Boolean _overridePrinterSettings;
    private Boolean _dontHoldJobsInReleaseStation;
    private Boolean _dontApplyPrinterFilters;
    private Boolean _applyCostAdjustmentRate;
    private Double _costAdjustmentRate;
    private Boolean _dontArchive;
    private Boolean _dontArchiveScan;
    private Boolean _autoReleaseJobs;
    private Boolean _dontCachePasswords;
    /**
     * A primitive flag, so only true counts as an update; false cannot be told apart from "not
     * given".
     */
    private boolean _changeReleaseForOthers;
    /**
     * containsUpdates does not check these two strings; of this group it looks only at
     * _changeReleaseForOthers.
     */
    private String _releaseForOtherUserNames;
    private String _releaseForOtherGroupNames;
    private Boolean _isUnauthenticated;
    private DisableUntilPeriodEnum _disablePrintingUntil;
    /**
     * Like _changeReleaseForOthers, only true counts as an update.
     */
    private boolean _resetCounts;
    private String _fullName;
    private String _email;
    /**
     * Both a null list and an empty list count as "no change"; a list with at least one entry
     * counts as an update.
     */
    @Nullable
    private List<String> _otherEmails;
    private String _department;
    private String _office;
    private String _notes;
    private String _cardNumber;
    /**
     * containsUpdates ignores this flag and its _cardNumber2 counterpart, so setting only these
     * flags gives no update.
     */
    private boolean _replaceCardNumberOnlyIfBlank;
    private String _cardNumber2;
    private boolean _replaceCardNumber2OnlyIfBlank;
    /**
     * -1 is the starting value and 0 is also accepted; containsUpdates treats both as no update.
     * Only a length above zero counts, e.g. 8 gives true, while 0 or -1 gives false.
     */
    private int _generateCardNumberLength = -1;
    private int _generateCardNumber2Length = -1;
    /**
     * toString never prints this value, only a mask when it is set.
     */
    private String _cardPIN;
    /**
     * Counts as an update when non-null, but toString leaves it out entirely.
     */
    private String _password;
    private Boolean _internal;
    private String _secondaryUserName;
    private String _homeDirectory;

    /**
     * Null is a value a caller may assign, so the companion flag records that the setter was
     * called. containsUpdates reads the flag, not the value: after setPrimaryUserSourceType(null)
     * it returns true even though the getter returns null.
     */
    @Nullable
    private UserSourceType primaryUserSourceType;
    private boolean primaryUserSourceTypeSet;
    @Nullable
    private UserSourceType secondaryUserSourceType;
    private boolean secondaryUserSourceTypeSet;

    /**
     * Uses the same value-plus-flag pairing as the source types, so an explicit null counts as an
     * update.
     */
    @Nullable
    private String secondaryExternalUserName;
    private boolean secondaryExternalUserNameSet;

    /**
     * Returns true when at least one field holds a value that counts as given. This is the only
     * check of the whole template, so a new field must be added here or it will not register as a
     * change.
     */
    public boolean containsUpdates()
    {
        // The tests differ by field type. Boxed fields and strings use a non-null test, primitive
        // flags must be true, the list must be non-empty, the generate lengths must be above zero,
        // and the three flagged fields use their "set" flag.
        return _restriction != null ||
                _printAccountSelectionMode != null ||
                _useGlobalOverdraft != null ||
                _overdraft != null ||
                _overridePrinterSettings != null ||
                _dontHoldJobsInReleaseStation != null ||
                _dontApplyPrinterFilters != null ||
                _dontArchive != null ||
                _dontArchiveScan != null ||
                _autoReleaseJobs != null ||
                _dontCachePasswords != null ||
                _applyCostAdjustmentRate != null ||
                _costAdjustmentRate != null ||
                _isUnauthenticated != null ||
                _changeReleaseForOthers ||
                _disablePrintingUntil != null ||
                _resetCounts ||
                _fullName != null ||
                _email != null ||
                _otherEmails != null && !_otherEmails.isEmpty() ||
                _department != null ||
                _office != null ||
                _notes != null ||
                _cardNumber != null ||
                _cardNumber2 != null ||
                _cardPIN != null ||
                _password != null ||
                _internal != null ||
                _generateCardNumber2Length > 0 || // allow -1 to mean default or 0 to mean don't change/set
                _generateCardNumberLength > 0 || // allow -1 to mean default or 0 to mean don't change/set
                _homeDirectory != null ||
                _secondaryUserName != null ||
                this.primaryUserSourceTypeSet ||
                this.secondaryUserSourceTypeSet ||
                this.externalUserName != null ||
                this.secondaryExternalUserNameSet;
    }

    @Nullable
    public Boolean getRestriction()
    {
        return _restriction;
    }

    /**
     * Passing null puts the field back to "not given" for containsUpdates.
     */
    public void setRestriction(final Boolean _restriction)
    {
        this._restriction = _restriction;
    }

    @Nullable
    public Double getOverdraft()
    {
        return _overdraft;
    }

    public void setOverdraft(final Double _overdraft)
    {
        this._overdraft = _overdraft;
    }

    @Nullable
    public Boolean getUseGlobalOverdraft()
    {
        return _useGlobalOverdraft;
    }

    public void setUseGlobalOverdraft(final Boolean _useGlobalOverdraft)
    {
        this._useGlobalOverdraft = _useGlobalOverdraft;
    }

    @Nullable
    public PrintAccountSelectionMode getPrintAccountSelectionMode()
    {
        return _printAccountSelectionMode;
    }

    public void setPrintAccountSelectionMode(final PrintAccountSelectionMode _printAccountSelectionMode)
    {
        this._printAccountSelectionMode = _printAccountSelectionMode;
    }

    @Nullable
    public Boolean getOverridePrinterSettings()
    {
        return _overridePrinterSettings;
    }

    public void setOverridePrinterSettings(final Boolean _overridePrinterSettings)
    {
        this._overridePrinterSettings = _overridePrinterSettings;
    }

    @Nullable
    public Boolean getDontHoldJobsInReleaseStation()
    {
        return _dontHoldJobsInReleaseStation;
    }

    public void setDontHoldJobsInReleaseStation(final Boolean _dontHoldJobsInReleaseStation)
    {
        this._dontHoldJobsInReleaseStation = _dontHoldJobsInReleaseStation;
    }

    @Nullable
    public Boolean getDontApplyPrinterFilters()
    {
        return _dontApplyPrinterFilters;
    }

    public void setDontApplyPrinterFilters(final Boolean _dontApplyPrinterFilters)
    {
        this._dontApplyPrinterFilters = _dontApplyPrinterFilters;
    }

    @Nullable
    public Boolean getApplyCostAdjustmentRate()
    {
        return _applyCostAdjustmentRate;
    }

    public void setApplyCostAdjustmentRate(final Boolean _applyCostAdjustmentRate)
    {
        this._applyCostAdjustmentRate = _applyCostAdjustmentRate;
    }

    /**
     * Stored apart from _applyCostAdjustmentRate; containsUpdates counts either one alone as an
     * update.
     */
    @Nullable
    public Double getCostAdjustmentRate()
    {
        return _costAdjustmentRate;
    }

    @Nullable
    public Boolean getDontArchive()
    {
        return _dontArchive;
    }

    @Nullable
    public Boolean getDontArchiveScan()
    {
        return _dontArchiveScan;
    }

    public void setDontArchive(final Boolean _dontArchive)
    {
        this._dontArchive = _dontArchive;
    }

    public void setDontArchiveScan(final Boolean _dontArchiveScan)
    {
        this._dontArchiveScan = _dontArchiveScan;
    }

    @Nullable
    public Boolean getAutoReleaseJobs()
    {
        return _autoReleaseJobs;
    }

    public void setAutoReleaseJobs(final Boolean _autoReleaseJobs)
    {
        this._autoReleaseJobs = _autoReleaseJobs;
    }

    @Nullable
    public Boolean getDontCachePasswords()
    {
        return _dontCachePasswords;
    }

    public void setDontCachePasswords(final Boolean _dontCachePasswords)
    {
        this._dontCachePasswords = _dontCachePasswords;
    }

    public void setCostAdjustmentRate(final Double _costAdjustmentRate)
    {
        this._costAdjustmentRate = _costAdjustmentRate;
    }

    /**
     * Unlike most getters here this returns a primitive, so it reads false when the flag was never
     * set.
     */
    public boolean getChangeReleaseForOthers()
    {
        return _changeReleaseForOthers;
    }

    public void setChangeReleaseForOthers(final boolean _changeReleaseForOthers)
    {
        this._changeReleaseForOthers = _changeReleaseForOthers;
    }

    /**
     * This and the group-name string are read regardless of getChangeReleaseForOthers; they do not
     * make containsUpdates true by themselves.
     */
    public String getReleaseForOtherUserNames()
    {
        return _releaseForOtherUserNames;
    }

    public void setReleaseForOtherUserNames(final String _releaseForOtherUserNames)
    {
        this._releaseForOtherUserNames = _releaseForOtherUserNames;
    }

    public String getReleaseForOtherGroupNames()
    {
        return _releaseForOtherGroupNames;
    }

    public void setReleaseForOtherGroupNames(final String _releaseForOtherGroupNames)
    {
        this._releaseForOtherGroupNames = _releaseForOtherGroupNames;
    }

    @Nullable
    public Boolean getIsUnauthenticated()
    {
        return _isUnauthenticated;
    }

    public void setIsUnauthenticated(final Boolean _isUnauthenticated)
    {
        this._isUnauthenticated = _isUnauthenticated;
    }

    @Nullable
    public DisableUntilPeriodEnum getDisablePrintingUntil()
    {
        return _disablePrintingUntil;
    }

    public void setDisablePrintingUntil(final DisableUntilPeriodEnum _disablePrintingUntil)
    {
        this._disablePrintingUntil = _disablePrintingUntil;
    }

    public boolean isResetCounts()
    {
        return _resetCounts;
    }

    public void setResetCounts(final boolean _resetCounts)
    {
        this._resetCounts = _resetCounts;
    }

    @Nullable
    public String getDepartment()
    {
        return _department;
    }

    public void setDepartment(final String _department)
    {
        this._department = _department;
    }

    @Nullable
    public String getEmail()
    {
        return _email;
    }

    public void setEmail(final String email)
    {
        this._email = email;
    }

    /**
     * Returns the stored list itself, so changes made through the returned list alter this
     * template.
     */
    @Nullable
    public List<String> getOtherEmails()
    {
        return _otherEmails;
    }

    /**
     * Keeps the caller's list reference; a list emptied later then stops counting as an update.
     */
    public void setOtherEmails(final List<String> otherEmails)
    {
        this._otherEmails = otherEmails;
    }

    @Nullable
    public String getFullName()
    {
        return _fullName;
    }

    public void setFullName(final String _fullName)
    {
        this._fullName = _fullName;
    }

    @Nullable
    public String getOffice()
    {
        return _office;
    }

    public void setOffice(final String _office)
    {
        this._office = _office;
    }

    @Nullable
    public String getNotes()
    {
        return _notes;
    }

    public void setNotes(final String _notes)
    {
        this._notes = _notes;
    }

    @Nullable
    public String getCardNumber()
    {
        return _cardNumber;
    }

    public void setCardNumber(final String _cardNumber)
    {
        this._cardNumber = _cardNumber;
    }

    @Nullable
    public String getCardNumber2()
    {
        return _cardNumber2;
    }

    public void setCardNumber2(final String cardNumber)
    {
        this._cardNumber2 = cardNumber;
    }

    /**
     * Declared final along with setCardPIN, getInternal and setInternal, so subclasses cannot
     * override them.
     */
    @Nullable
    public final String getCardPIN()
    {
        return _cardPIN;
    }

    public final void setCardPIN(final String _cardPIN)
    {
        this._cardPIN = _cardPIN;
    }

    @Nullable
    public String getPassword()
    {
        return _password;
    }

    public void setPassword(final String _password)
    {
        this._password = _password;
    }

    @Nullable
    public final Boolean getInternal()
    {
        return _internal;
    }

    public final void setInternal(final Boolean _internal)
    {
        this._internal = _internal;
    }

    /**
     * A modifier for _cardNumber. It has no effect on containsUpdates and is not printed by
     * toString.
     */
    public boolean isReplaceCardNumberOnlyIfBlank()
    {
        return _replaceCardNumberOnlyIfBlank;
    }

    public void setReplaceCardNumberOnlyIfBlank(final boolean _replaceCardNumberOnlyIfBlank)
    {
        this._replaceCardNumberOnlyIfBlank = _replaceCardNumberOnlyIfBlank;
    }

    public boolean isReplaceCardNumber2OnlyIfBlank()
    {
        return _replaceCardNumber2OnlyIfBlank;
    }

    public void setReplaceCardNumber2OnlyIfBlank(final boolean _replaceCardNumber2OnlyIfBlank)
    {
        this._replaceCardNumber2OnlyIfBlank = _replaceCardNumber2OnlyIfBlank;
    }

    public void setSecondaryUserName(final String _secondaryUserName)
    {
        this._secondaryUserName = _secondaryUserName;
    }

    @Nullable
    public String getSecondaryUserName()
    {
        return _secondaryUserName;
    }

    @Nullable
    public String getHomeDirectory()
    {
        return _homeDirectory;
    }

    public void setHomeDirectory(final String home)
    {
        this._homeDirectory = home;
    }

    /**
     * Starts from the shared builder and appends each given field in a fixed order through
     * addToStringIfNotNull. Absent fields leave no trace, so the output lists only what the
     * template will change.
     */
    @Override
    public String toString()
    {
        final ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this);
        addToStringIfNotNull(tsb, "restriction", _restriction);
        addToStringIfNotNull(tsb, "useGlobalOverdraft", _useGlobalOverdraft);
        addToStringIfNotNull(tsb, "overdraft", _overdraft);
        addToStringIfNotNull(tsb, "printAccountSelectionMode", _printAccountSelectionMode);
        addToStringIfNotNull(tsb, "overridePrinterSettings", _overridePrinterSettings);
        addToStringIfNotNull(tsb, "dontHoldJobsInReleaseStation", _dontHoldJobsInReleaseStation);
        addToStringIfNotNull(tsb, "dontApplyPrinterFilters", _dontApplyPrinterFilters);
        addToStringIfNotNull(tsb, "applyCostAdjustmentRate", _applyCostAdjustmentRate);
        addToStringIfNotNull(tsb, "costAdjustmentRate", _costAdjustmentRate);
        addToStringIfNotNull(tsb, "isUnauthenticated", _isUnauthenticated);
        addToStringIfNotNull(tsb, "disablePrintingUntil", _disablePrintingUntil);
        // Appended only when true, matching how containsUpdates treats this primitive flag.
        if (_resetCounts)
        {
            tsb.append("resetCounts", _resetCounts);
        }
        addToStringIfNotNull(tsb, "fullName", _fullName);
        addToStringIfNotNull(tsb, "email", _email);
        // StringUtils.join returns null for a null list, so the entry is skipped. An empty list
        // joins to "", which is non-null and prints as an empty value. For example, a list of "a"
        // and "b" prints as "a,b".
        addToStringIfNotNull(tsb, "otherEmails", StringUtils.join(_otherEmails, ","));
        addToStringIfNotNull(tsb, "department", _department);
        addToStringIfNotNull(tsb, "office", _office);
        addToStringIfNotNull(tsb, "notes", _notes);
        addToStringIfNotNull(tsb, "cardNumber", _cardNumber);
        addToStringIfNotNull(tsb, "cardNumber2", _cardNumber2);
        // The PIN is swapped for a fixed mask before it reaches the builder, so only its presence
        // shows in the output.
        addToStringIfNotNull(tsb, "cardPIN", _cardPIN == null ? null : "****");
        addToStringIfNotNull(tsb, "internal", _internal);
        addToStringIfNotNull(tsb, "secondaryusername", _secondaryUserName);
        addToStringIfNotNull(tsb, "homeDirectory", _homeDirectory);
        return tsb.toString();
    }

    /**
     * Drops null values so that "not given" fields do not appear in the output.
     */
    private void addToStringIfNotNull(final ToStringBuilder tsb, final String name, final Object value)
    {
        if (value != null)
        {
            tsb.append(name, value);
        }
    }

    /**
     * No range check is made. Any value of zero or below, not just -1 and 0, reads as no update in
     * containsUpdates.
     */
    public void setGenerateCardNumberLength(final int _generateCardNumberLength)
    {
        this._generateCardNumberLength = _generateCardNumberLength;
    }

    public int getGenerateCardNumberLength()
    {
        return _generateCardNumberLength;
    }

    public void setGenerateCardNumber2Length(final int _generateCardNumber2Length)
    {
        this._generateCardNumber2Length = _generateCardNumber2Length;
    }

    public int getGenerateCardNumber2Length()
    {
        return _generateCardNumber2Length;
    }

    /**
     * Tells whether a null from getPrimaryUserSourceType was set on purpose or never given.
     */
    public boolean isPrimaryUserSourceTypeSet()
    {
        return primaryUserSourceTypeSet;
    }

    @Nullable
    public UserSourceType getPrimaryUserSourceType()
    {
        return primaryUserSourceType;
    }

    /**
     * Raises the flag even for null. No method lowers it again, so once called the template always
     * counts as containing updates.
     */
    public void setPrimaryUserSourceType(@Nullable final UserSourceType primaryUserSourceType)
    {
        this.primaryUserSourceType = primaryUserSourceType;
        this.primaryUserSourceTypeSet = true;
    }

    public boolean isSecondaryUserSourceTypeSet()
    {
        return secondaryUserSourceTypeSet;
    }

    @Nullable
    public UserSourceType getSecondaryUserSourceType()
    {
        return secondaryUserSourceType;
    }

    /**
     * Same pairing as setPrimaryUserSourceType: the value may be null and the flag stays raised
     * afterwards.
     */
    public void setSecondaryUserSourceType(@Nullable final UserSourceType secondaryUserSourceType)
    {
        this.secondaryUserSourceType = secondaryUserSourceType;
        this.secondaryUserSourceTypeSet = true;
    }

    @Nullable
    public String getExternalUserName()
    {
        return externalUserName;
    }

    /**
     * Only a non-null name counts as an update; an explicit null here looks the same as never
     * calling this setter.
     */
    public void setExternalUserName(final String externalUserName)
    {
        this.externalUserName = externalUserName;
    }

    /**
     * Lets a caller tell a deliberate null from an absent value for the secondary external name.
     */
    public boolean isSecondaryExternalUserNameSet()
    {
        return secondaryExternalUserNameSet;
    }

    @Nullable
    public String getSecondaryExternalUserName()
    {
        return secondaryExternalUserName;
    }

    /**
     * Records the value and raises the flag, so even a null argument makes containsUpdates return
     * true.
     */
    public void setSecondaryExternalUserName(@Nullable final String secondaryExternalUserName)
    {
        this.secondaryExternalUserName = secondaryExternalUserName;
        this.secondaryExternalUserNameSet = true;
    }
}
