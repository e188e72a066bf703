/*
 * Turns report data into display text for report templates: money, counts, percentages, dates,
 * account, user and printer names, print-cost model summaries, print-log attribute lists,
 * environmental figures and paper area or length. An instance is built once per report through
 * createInstance and keeps the report definition, locale, model, export type and three service
 * objects, which the methods reach through the getters at the end of the class. Templates may call
 * the methods in any order. Many formatters turn a null input into an empty string, and localized
 * labels come from Messages keyed by this class and the report locale. Configuration switches such
 * as PIN visibility, custom printer fields and the default length unit are read from ConfigManager
 * on every call, while user account names are loaded once and then reused.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.NetUsageLog;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.TopUpCard;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.printer.LinearPrintCostModel;
import biz.brarorex.pcng.domain.printer.PaperAreaPrintCostModel;
import biz.brarorex.pcng.domain.printer.PaperSizeCategoryPrintCostModel;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.domain.printer.PaperSizeIndividualPrintCostModel;
import biz.brarorex.pcng.domain.printer.PrintCostModel;
import biz.brarorex.pcng.domain.printer.PrintCostModificationTypeEnum;
import biz.brarorex.pcng.domain.printer.PrintEventFilter;
import biz.brarorex.pcng.domain.printer.SimplePrintCostModel;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.util.CustomContent;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Helper methods used from JasperReports templates to format report values
 * for a given locale and configuration.
 */
public final class ReportHelper {

    // Default header image location under this URL
    private static final String IMAGE_URL = "http://127.0.0.1";
    
    /**
     * Folder and file names that getHeaderImage and getImage join into image paths; the custom
     * folder replaces the standard location whenever CustomContent reports that the file exists.
     */
    private static final String CUSTOM_FILE_FOLDER = "custom";
    private static final String STANDARD_FILE_FOLDER = "images";
    private static final String HEADER_IMG = "report-header.png";

    /**
     * Required; the constructor rejects a null definition, so getReportId and
     * getJasperTemplateName can dereference it without a check.
     */
    private final ReportDefinition _reportDef;
    private final Locale _locale;
    private final ReportModel _reportModel;
    private final ReportExportType _exportType;
    private final ConfigManager _configManager;
    private final CreditUtilities _creditUtilities;
    private final UserAccountConfigManager _userAccountConfigManager;
    /**
     * Starts null and is filled by getUserAccountNameMap on its first call, then reused for the
     * life of this helper; volatile so that a map assigned on one thread is visible to others.
     */
    private volatile Map<AccountTypeEnum, String> _userAccountNameMap;

    /**
     * Creates a new instance.
     * 
     * @param reportDef
     *            report definition with metadata
     * @param configManager
     *            configuration manager option access
     * @param creditUtilities
     *            credit utilities for formatting costs
     * @param userAccountConfigManager
     *            user account config manager instance
     * @param reportModel
     *            report model instance
     * @param exportType
     *            export file type
     * @param locale
     *            export locale
     */
    public static ReportHelper createInstance(ReportDefinition reportDef, ConfigManager configManager,
            CreditUtilities creditUtilities, UserAccountConfigManager userAccountConfigManager, ReportModel reportModel,
            ReportExportType exportType, Locale locale) {
        // Only delegates, passing the arguments in the constructor's own order; validation and the
        // locale fallback happen in the constructor.
        ReportHelper helper = new ReportHelper(reportDef, locale, reportModel, exportType, configManager,
                creditUtilities, userAccountConfigManager);

        return helper;
    }

    private ReportHelper(ReportDefinition reportDef, Locale locale, ReportModel reportModel,
            ReportExportType exportType, ConfigManager configManager, CreditUtilities creditUtilities,
            UserAccountConfigManager userAccountConfigManager) {

        // Guava throws NullPointerException with this message, so a helper never exists without a
        // definition.
        Preconditions.checkNotNull(reportDef, "Report definition cannot be null");
        _reportDef = reportDef;

        // The fallback is fixed at construction time, so getLocale never returns null even if the
        // caller passed none.
        _locale = locale == null ? Locale.getDefault() : locale;

        // The model, export type and service objects are stored unchecked; a null here only fails
        // later, when a method that uses it is called, for example reportPeriod dereferencing the
        // model.
        _reportModel = reportModel;

        _exportType = exportType;
        _configManager = configManager;

        _creditUtilities = creditUtilities;
        _userAccountConfigManager = userAccountConfigManager;

    }

    /**
     * Returns obj itself when it is non-null, otherwise the supplied replacement, whatever its
     * type.
     */
    public Object ifNull(Object obj, Object nullValue) {
        return (obj == null) ? nullValue : obj;
    }

    /**
     * Same as ifNull with an empty string as the replacement, so a template field shows nothing
     * instead of the text null.
     */
    public Object blankIfNull(Object obj) {
        return this.ifNull(obj, "");
    }

    /**
     * A blank subName marks a parent account when choosing the PIN format. The name is built by
     * Account.makeDisplayName, and the PIN is appended in parentheses only when PINs are visible
     * and the formatted PIN is not blank, e.g. a display name with PIN text 100 becomes that name
     * followed by " (100)". Only a null parentName gives an empty string.
     */
    public String formatAccountName(String parentName, String subName, String parentPin, String subPin) {

        if (parentName == null) {
            return "";
        }

        String formattedName = Account.makeDisplayName(parentName, subName, getLocale());
        // formatPin already returns an empty string when PINs are hidden, and the check below
        // reads the same setting again, so the PIN suffix appears only when the setting is on at
        // both reads.
        final String fullPin = formatPin(StringUtils.isBlank(subName), parentPin, subPin);
        if (isPinVisible() && StringUtils.isNotBlank(fullPin)) {
            return formattedName + " (" + fullPin + ")";
        }

        return formattedName;
    }

    /**
     * Builds the map from each configured account type to its name. When multiple user accounts
     * are disabled, built-in user account types map to an empty name, which makes
     * formatAccountTypeName print the plain USER label and formatUserAccountTypeName use its
     * localized built-in label.
     */
    private Map<AccountTypeEnum, String> getUserAccountNameMap() {

        if (_userAccountNameMap == null) {
            boolean multiAccountsEnabled = _userAccountConfigManager.isMultipleAccountsEnabled();
            List<UserAccountConfigManager.UserAccountConfig> uacs = _userAccountConfigManager.getConfiguredAccounts();
            // Sized from the number of configured accounts, since each one adds exactly one entry.
            HashMap<AccountTypeEnum, String> m = Maps.newHashMapWithExpectedSize(uacs.size());
            for (UserAccountConfigManager.UserAccountConfig uac : uacs) {
                if (uac.getAccountType().isBuiltInUserAccount() && !multiAccountsEnabled) {
                    m.put(uac.getAccountType(), "");
                } else {
                    m.put(uac.getAccountType(), uac.getName());
                }
            }
            // The finished map is wrapped before being published through the volatile field;
            // nothing in this class modifies it afterwards.
            _userAccountNameMap = Collections.synchronizedMap(m);
        }

        return _userAccountNameMap;
    }

    /**
     * Shared account types show their enum name. User account types show USER, plus the configured
     * name in parentheses when that name is not blank, e.g. a type configured as Quota gives "USER
     * (Quota)". A type missing from the map, or mapped to an empty name, falls back to USER; any
     * other type, and null, gives an empty string.
     */
    public String formatAccountTypeName(AccountTypeEnum accountType) {
        if (accountType == null) {
            return "";
        }

        if (accountType.isSharedAccount()) {
            return accountType.getName();
        } else if (accountType.isUserAccount()) {
            Map<AccountTypeEnum, String> m = getUserAccountNameMap();
            String acctName = m.get(accountType);
            if (StringUtils.isBlank(acctName)) {
                // fall back to a generic "USER" label if no name for this account type
                return "USER";
            } else {
                return "USER (" + acctName + ")";
            }
        } else {
            return "";
        }
    }

    /**
     * For user account types, returns the configured name, except that a built-in type with a
     * blank or missing name gets the localized built-in label. A non-built-in type missing from
     * the map returns null; non-user types and null return an empty string.
     */
    public String formatUserAccountTypeName(AccountTypeEnum accountType) {
        if (accountType == null) {
            return "";
        }

        if (accountType.isUserAccount()) {
            Map<AccountTypeEnum, String> m = getUserAccountNameMap();
            String acctName = m.get(accountType);

            if (accountType.isBuiltInUserAccount() && StringUtils.isBlank(acctName)) {
                return Messages.getString(getClass(), getLocale(), "ReportHelper.user-built-in-account");
            } else {
                return acctName;
            }
        } else {
            return "";
        }
    }

    /**
     * Returns a Boolean that is true only for text with at least one non-whitespace character;
     * null, empty and whitespace-only text all give false.
     */
    public Boolean isTextVisible(String text) {
        return StringUtils.isNotBlank(text);
    }

    /**
     * Same output as the string overload, but the parent or sub account decision comes from
     * Account.isParentAccount instead of a blank sub name; a null account gives an empty string.
     */
    public String formatAccountName(Account account) {

        if (account == null) {
            return "";
        }

        String formattedName = Account.makeDisplayName(account.getParentName(), account.getSubName(), getLocale());
        final String fullPin = formatPin(account.isParentAccount(), account.getParentPin(), account.getSubPin());

        if (isPinVisible() && StringUtils.isNotBlank(fullPin)) {
            return formattedName + " (" + fullPin + ")";
        }

        return formattedName;
    }

    /**
     * Uses the sub name when it has non-whitespace text, otherwise the parent name, which is
     * returned as given even if null.
     */
    public String formatAccountShortName(String parentName, String subName) {
        return StringUtils.isBlank(subName) ? parentName : subName;
    }

    /**
     * Returns an empty string whenever PINs are hidden, so callers never show a PIN against the
     * configuration; otherwise Account.formatFullPin builds the text from both PINs.
     */
    public String formatPin(boolean isParent, String parentPin, String subPin) {
        if (isPinVisible()) {
            return Account.formatFullPin(isParent, parentPin, subPin);
        } else {
            return "";
        }
    }

    /**
     * String variant for templates that only have the sub name: a blank sub name is treated as a
     * parent account, then the same rule as the boolean overload applies.
     */
    public String formatPin(String subName, String parentPin, String subPin) {
        if (isPinVisible()) {
            return Account.formatFullPin(StringUtils.isBlank(subName), parentPin, subPin);
        } else {
            return "";
        }
    }

    /**
     * Get list of groups as string delimited.
     * 
     * @param a
     *            {@link Account}
     * @return list of groups
     */
    public String formatGroupNameList(final Account a) {
        // Every '|' in the group list text becomes ", ", e.g. "Staff|Admin" turns into "Staff,
        // Admin".
        String groupList = a.getGroupNameList(a.getGroups(), getLocale());
        groupList = groupList.replace("|", ", ");
        return groupList;
    }

    /**
     * Get list of users as string delimited.
     * 
     * @param a
     *            {@link Account}
     * @return list of users
     */
    public String formatUserList(final Account a) {
        // Same separator rewrite as formatGroupNameList, applied to the user name list of the
        // account.
        String userList = a.getUserNameList(a.getUsers());
        userList = userList.replace("|", ", ");
        return userList;
    }

    /**
     * Null gives an empty string; any other Number is widened to double and formatted by
     * CreditUtilities for the report locale. The CSV variants below use the CreditUtilities CSV
     * formatters for export columns.
     */
    public String formatBalance(Number value) {
        if (value == null) {
            return "";
        }
        return getCreditUtilities().formatBalance(value.doubleValue(), getLocale());
    }

    public String formatBalanceCSV(Number value) {
        if (value == null) {
            return "";
        }
        return getCreditUtilities().formatBalanceCSV(value.doubleValue(), getLocale());
    }

    /**
     * Also used inside formatPrintCostModel for the per-page discount, surplus and per-size cost
     * amounts.
     */
    public String formatCost(Number value) {
        if (value == null) {
            return "";
        }
        return getCreditUtilities().formatCost(value.doubleValue(), getLocale());
    }

    public String formatCostCSV(Number value) {
        if (value == null) {
            return "";
        }
        return getCreditUtilities().formatCostCSV(value.doubleValue(), getLocale());
    }

    /**
     * Number.intValue drops any fraction toward zero before formatting, so 12.9 is shown as 12.
     */
    public String formatInteger(Number value) {
        if (value == null) {
            return "";
        }
        return Formatter.formatInteger(value.intValue(), getLocale());
    }

    /**
     * The value is divided by total through calcPercent, e.g. 25 of 200 pages gives 0.125, which
     * Formatter.formatPercentage renders with two fraction digits for the locale.
     */
    public String formatPercentage(Number value, Integer total) {
        if (value == null) {
            return "";
        }
        return Formatter.formatPercentage(calcPercent(value.doubleValue(), total), 2, getLocale());
    }

    /**
     * The value is passed to the formatter unchanged and shown with no fraction digits, unlike
     * formatPercentage, which divides by a total first.
     */
    public String formatTonerPercentage(double value) {
        return Formatter.formatPercentage(value, 0, getLocale());
    }

    /**
     * Grayscale share is the non-color remainder over the total, e.g. 4 color pages out of 10
     * gives (10 - 4) / 10 = 0.6; either argument null gives an empty string.
     */
    public String formatGrayScalePagesPercentage(Number colorPages, Integer totalPages) {
        if (colorPages != null && totalPages != null) {
            return Formatter.formatPercentage(calcPercent((totalPages - colorPages.doubleValue()), totalPages), 2,
                    getLocale());
        } else {
            return "";
        }
    }

    /**
     * Zero over zero returns 0.0 instead of NaN, so an empty period shows a zero percentage; a
     * non-zero numerator over zero follows double division and yields infinity.
     */
    private double calcPercent(double numerator, double denom) {
        if (numerator == 0.0 && denom == 0.0) {
            return 0.0;
        }
        return numerator / denom;
    }

    /**
     * Integer count of grayscale pages as total minus color, e.g. 10 and 4 give 6; either argument
     * null gives an empty string.
     */
    public String formatGrayScalePages(Integer colorPages, Integer totalPages) {
        if (colorPages != null && totalPages != null) {
            return Formatter.formatInteger(totalPages - colorPages, getLocale());
        } else {
            return "";
        }
    }

    public String formatMegabytes(Number mb) {
        if (mb == null) {
            return "";
        }
        return Formatter.formatMegabytes(mb.doubleValue(), getLocale());
    }

    /**
     * The argument must implement LocalizedEnum; any other type throws ClassCastException and null
     * throws NullPointerException.
     */
    public String formatLocalizedEnum(Object localizedEnum) {
        return ((LocalizedEnum) localizedEnum).getLocalizedName(getLocale());
    }

    /**
     * Uses the paper size's display name, which does not depend on the report locale.
     */
    public String formatPaperSize(Object paperSizeEnum) {
        return ((PaperSizeEnum) paperSizeEnum).getDisplayName();
    }

    /**
     * Null gives an empty string; otherwise the caller chooses the number of fraction digits.
     */
    public String formatDouble(final Number value, final int fractionDigits) {
        if (value == null) {
            return "";
        }
        return Formatter.formatNumber(value.doubleValue(), fractionDigits, getLocale());
    }

    /**
     * Localized standard date; formatISODate below ignores the locale, and formatDateTime adds the
     * time of day.
     */
    public String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        return Formatter.formatStandardDate(date, getLocale());
    }

    public String formatISODate(Date date) {
        if (date == null) {
            return "";
        }
        return Formatter.formatISODate(date);
    }

    public String formatDateTime(Date date) {
        if (date == null) {
            return "";
        }
        return Formatter.formatStandardDateTime(date, getLocale());
    }

    /**
     * Has no null check of its own, so a null date is passed straight to Formatter.
     */
    public String formatISODateAndTime(Date date) {
        return Formatter.formatISODateAndTime(date);
    }

    public String formatHours(Number hours) {
        if (hours == null) {
            return "";
        }
        return Formatter.formatHours(hours.doubleValue(), getLocale());
    }

    public String formatBoolean(Boolean bool) {
        if (bool == null) {
            return "";
        }
        return Formatter.formatBooleanYesNo(bool, getLocale());
    }

    /**
     * Fixed Y or N for CSV exports, independent of the locale, unlike formatBoolean.
     */
    public String formatBooleanCSV(Boolean bool) {
        if (bool == null) {
            return "";
        }
        return bool ? "Y" : "N";
    }

    /**
     * True picks the duplex label and false the simplex label from Messages; null gives an empty
     * string.
     */
    public String formatDuplex(Boolean duplex) {
        if (duplex == null) {
            return "";
        }
        if (duplex) {
            return Messages.getString(getClass(), getLocale(), "duplex");
        } else {
            return Messages.getString(getClass(), getLocale(), "simplex");
        }
    }

    /**
     * Same pattern as formatDuplex, with the grayscale and non-grayscale labels.
     */
    public String formatGrayscale(Boolean grayscale) {
        if (grayscale == null) {
            return "";
        }
        if (grayscale) {
            return Messages.getString(getClass(), getLocale(), "gray-scale");
        } else {
            return Messages.getString(getClass(), getLocale(), "not-grayscale");
        }
    }

    /**
     * Casting null is allowed in Java, so the null check after the cast still covers a missing
     * printer; a printer without a cost model also gives an empty string.
     */
    public String printerPageCost(Object printer) {
        Printer p = (Printer) printer;
        if (p != null && p.getCostModel() != null) {
            return p.getCostModel().getPageCostDisplay(getLocale(), getCreditUtilities());
        } else {
            return "";
        }
    }

    /**
     * Shows the page cost summary of a cost model given directly; null gives an empty string.
     */
    public String devicePageCost(Object costModel) {
        PrintCostModel cm = (PrintCostModel) costModel;
        if (cm == null) {
            return "";
        }
        return cm.getPageCostDisplay(getLocale(), getCreditUtilities());
    }

    /**
     * Builds a multi-line description of a print cost model by testing its concrete class, in the
     * order below; a model of any other class gives an empty string. Percentage settings are
     * divided by 100 before formatting, so a stored 20 becomes 0.2 and is shown as a whole
     * percentage. Each discount or surplus line ends with a newline except the final duplex line,
     * so the text has no trailing break when a duplex discount is set.
     */
    public String formatPrintCostModel(Object costModel) {
        if (costModel == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();

        // Simple models have no modifiers, so only the paper cost label and page cost display are
        // written.
        if (costModel instanceof SimplePrintCostModel) {

            SimplePrintCostModel cm = (SimplePrintCostModel) costModel;
            sb.append(Messages.getString(getClass(), getLocale(), "paper-cost"));
            sb.append(cm.getPageCostDisplay(getLocale(), getCreditUtilities()));

        } else if (costModel instanceof PaperAreaPrintCostModel) {

            // Paper area models add a grayscale line and then a duplex line; for each,
            // PERCENT_LESS formats a percentage followed by the less label, LESS_PER_PAGE formats
            // a cost followed by the less-per-page label, and any other type adds no line.
            PaperAreaPrintCostModel cm = (PaperAreaPrintCostModel) costModel;
            sb.append(Messages.getString(getClass(), getLocale(), "paper-cost"));
            sb.append(cm.getPageCostDisplay(getLocale(), getCreditUtilities()));
            sb.append("\n");

            if (cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
                sb.append(Messages.getString(getClass(), getLocale(), "grayscale-discount"));
                sb.append(Formatter.formatPercentage(cm.getGrayScaleDiscount() / 100, 0, getLocale()));
                sb.append(" ");
                sb.append(Messages.getString(getClass(), getLocale(), "less"));
                sb.append("\n");
            } else if (cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.LESS_PER_PAGE) {
                sb.append(Messages.getString(getClass(), getLocale(), "grayscale-discount"));
                sb.append(formatCost(cm.getGrayScaleDiscount()));
                sb.append(" ");
                sb.append(Messages.getString(getClass(), getLocale(), "less-per-page"));
                sb.append("\n");
            }

            // Duplex is tested with LESS_PER_PAGE first and grayscale with PERCENT_LESS first, but
            // as the two checks exclude each other the result does not depend on that order.
            if (cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.LESS_PER_PAGE) {
                sb.append(Messages.getString(getClass(), getLocale(), "duplex-discount"));
                sb.append(formatCost(cm.getDuplexDiscount()));
                sb.append(" ");
                sb.append(Messages.getString(getClass(), getLocale(), "less-per-page"));
            } else if (cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
                sb.append(Messages.getString(getClass(), getLocale(), "duplex-discount"));
                sb.append(Formatter.formatPercentage(cm.getDuplexDiscount() / 100, 0, getLocale()));
                sb.append(" ");
                sb.append(Messages.getString(getClass(), getLocale(), "less"));
            }

        } else if (costModel instanceof LinearPrintCostModel) {

            // Linear models produce exactly the same layout as paper area models: paper cost, then
            // an optional grayscale line, then an optional duplex line.
            LinearPrintCostModel cm = (LinearPrintCostModel) costModel;
            sb.append(Messages.getString(getClass(), getLocale(), "paper-cost"));
            sb.append(cm.getPageCostDisplay(getLocale(), getCreditUtilities()));
            sb.append("\n");

            if (cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
                sb.append(Messages.getString(getClass(), getLocale(), "grayscale-discount"));
                sb.append(Formatter.formatPercentage(cm.getGrayScaleDiscount() / 100, 0, getLocale()));
                sb.append(" ");
                sb.append(Messages.getString(getClass(), getLocale(), "less"));
                sb.append("\n");
            } else if (cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.LESS_PER_PAGE) {
                sb.append(Messages.getString(getClass(), getLocale(), "grayscale-discount"));
                sb.append(formatCost(cm.getGrayScaleDiscount()));
                sb.append(" ");
                sb.append(Messages.getString(getClass(), getLocale(), "less-per-page"));
                sb.append("\n");
            }

            if (cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.LESS_PER_PAGE) {
                sb.append(Messages.getString(getClass(), getLocale(), "duplex-discount"));
                sb.append(formatCost(cm.getDuplexDiscount()));
                sb.append(" ");
                sb.append(Messages.getString(getClass(), getLocale(), "less-per-page"));
            } else if (cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
                sb.append(Messages.getString(getClass(), getLocale(), "duplex-discount"));
                sb.append(Formatter.formatPercentage(cm.getDuplexDiscount() / 100, 0, getLocale()));
                sb.append(" ");
                sb.append(Messages.getString(getClass(), getLocale(), "less"));
            }

        } else if (costModel instanceof PaperSizeCategoryPrintCostModel) {

            PaperSizeCategoryPrintCostModel cm = (PaperSizeCategoryPrintCostModel) costModel;
            sb.append(Messages.getString(getClass(), getLocale(), "paper-cost"));
            sb.append(cm.getPageCostDisplay(getLocale(), getCreditUtilities()));
            sb.append("\n");

            // Size category models add surcharges before discounts: large surplus, very large
            // surplus, grayscale, then duplex. Surpluses use PERCENT_EXTRA with the extra label or
            // EXTRA_PER_PAGE with the extra-per-page label.
            if (cm.getLargeSurplusType() == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
                sb.append(Messages.getString(getClass(), getLocale(), "large-paper-surplus"));
                sb.append(Formatter.formatPercentage(cm.getLargeSurplus() / 100, 0, getLocale()));
                sb.append(" ");
                sb.append(Messages.getString(getClass(), getLocale(), "extra"));
                sb.append("\n");
            } else if (cm.getLargeSurplusType() == PrintCostModificationTypeEnum.EXTRA_PER_PAGE) {
                sb.append(Messages.getString(getClass(), getLocale(), "large-paper-surplus"));
                sb.append(formatCost(cm.getLargeSurplus()));
                sb.append(" ");
                sb.append(Messages.getString(getClass(), getLocale(), "extra-per-page"));
                sb.append("\n");
            }

            if (cm.getVeryLargeSurplusType() == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
                sb.append(Messages.getString(getClass(), getLocale(), "very-large-paper-surplus"));
                sb.append(Formatter.formatPercentage(cm.getVeryLargeSurplus() / 100, 0, getLocale()));
                sb.append(" ");
                sb.append(Messages.getString(getClass(), getLocale(), "extra"));
                sb.append("\n");
            } else if (cm.getVeryLargeSurplusType() == PrintCostModificationTypeEnum.EXTRA_PER_PAGE) {
                sb.append(Messages.getString(getClass(), getLocale(), "very-large-paper-surplus"));
                sb.append(formatCost(cm.getVeryLargeSurplus()));
                sb.append(" ");
                sb.append(Messages.getString(getClass(), getLocale(), "extra-per-page"));
                sb.append("\n");
            }

            if (cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
                sb.append(Messages.getString(getClass(), getLocale(), "grayscale-discount"));
                sb.append(Formatter.formatPercentage(cm.getGrayScaleDiscount() / 100, 0, getLocale()));
                sb.append(" ");
                sb.append(Messages.getString(getClass(), getLocale(), "less"));
                sb.append("\n");
            } else if (cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.LESS_PER_PAGE) {
                sb.append(Messages.getString(getClass(), getLocale(), "grayscale-discount"));
                sb.append(formatCost(cm.getGrayScaleDiscount()));
                sb.append(" ");
                sb.append(Messages.getString(getClass(), getLocale(), "less-per-page"));
                sb.append("\n");
            }

            if (cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.LESS_PER_PAGE) {
                sb.append(Messages.getString(getClass(), getLocale(), "duplex-discount"));
                sb.append(formatCost(cm.getDuplexDiscount()));
                sb.append(" ");
                sb.append(Messages.getString(getClass(), getLocale(), "less-per-page"));
            } else if (cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
                sb.append(Messages.getString(getClass(), getLocale(), "duplex-discount"));
                sb.append(Formatter.formatPercentage(cm.getDuplexDiscount() / 100, 0, getLocale()));
                sb.append(" ");
                sb.append(Messages.getString(getClass(), getLocale(), "less"));
            }

        } else if (costModel instanceof PaperSizeIndividualPrintCostModel) {

            // Individual paper size models have no general paper cost line: an optional duplex
            // discount followed by a blank line, then one line per paper size with its own costs,
            // then a final line with the default costs for all other sizes.
            PaperSizeIndividualPrintCostModel cm = (PaperSizeIndividualPrintCostModel) costModel;

            if (cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.LESS_PER_PAGE) {
                sb.append(Messages.getString(getClass(), getLocale(), "duplex-discount"));
                sb.append(formatCost(cm.getDuplexDiscount()));
                sb.append(" ");
                sb.append(Messages.getString(getClass(), getLocale(), "less-per-page"));
                sb.append("\n");
                sb.append("\n");
            } else if (cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
                sb.append(Messages.getString(getClass(), getLocale(), "duplex-discount"));
                sb.append(Formatter.formatPercentage(cm.getDuplexDiscount() / 100, 0, getLocale()));
                sb.append(" ");
                sb.append(Messages.getString(getClass(), getLocale(), "less"));
                sb.append("\n");
                sb.append("\n");
            }
            // Entries are written in the iteration order of the map returned by
            // getPaperSizeCostSettings; entries marked to use the default costs are skipped
            // because the final other-cost line already covers them.
            for (Map.Entry<String, PaperSizeIndividualPrintCostModel.PaperSizeCostSetting> e : cm
                    .getPaperSizeCostSettings().entrySet()) {
                if (!e.getValue().isUseDefault()) {
                    sb.append(e.getValue().getPaperSize().getDisplayName());
                    sb.append(":  ");
                    sb.append(Messages.getString(getClass(), getLocale(), "grayscale-cost"));
                    sb.append(" ");
                    sb.append(formatCost(e.getValue().getGrayScaleCost()));
                    sb.append(", ");
                    sb.append(Messages.getString(getClass(), getLocale(), "color-cost"));
                    sb.append(" ");
                    sb.append(formatCost(e.getValue().getColorCost()));
                    sb.append("\n");
                }
            }
            // Written for every individual model, so the text always ends with the default
            // grayscale and color costs, e.g. "<other-cost label>:  <grayscale-cost label> 0.10,
            // <color-cost label> 0.50".
            sb.append(Messages.getString(getClass(), getLocale(), "other-cost"));
            sb.append(":  ");
            sb.append(Messages.getString(getClass(), getLocale(), "grayscale-cost"));
            sb.append(" ");
            sb.append(formatCost(cm.getDefaultGrayScaleCost()));
            sb.append(", ");
            sb.append(Messages.getString(getClass(), getLocale(), "color-cost"));
            sb.append(" ");
            sb.append(formatCost(cm.getDefaultColorCost()));
        }

        return sb.toString();
    }

    /**
     * Names are sorted in natural String order, which is case-sensitive, and joined with '|', e.g.
     * Lab and Admin give "Admin|Lab"; an empty list gives an empty string.
     */
    public String formatPrinterGroupNames(List<PrinterGroup> groups) {
        List<String> pgList = new ArrayList<String>(groups.size());
        for (PrinterGroup pg : groups) {
            pgList.add(pg.getGroupName());
        }
        Collections.sort(pgList);
        return StringUtils.join(pgList, "|");
    }

    /**
     * Accepts commons-lang Enum values; a value that also implements LocalizedEnum is shown in the
     * report locale, others by their plain name, and null gives an empty string.
     */
    public String enumName(Object enumObject) {
        org.apache.commons.lang.enums.Enum e = (org.apache.commons.lang.enums.Enum) enumObject;
        if (e == null) {
            return "";
        }
        if (e instanceof LocalizedEnum) {
            return ((LocalizedEnum) e).getLocalizedName(getLocale());
        } else {
            return e.getName();
        }
    }

    /**
     * Null gives an empty string; otherwise the printer supplies a name localized for the report
     * locale.
     */
    public String printerName(Object p) {
        if (p == null) {
            return "";
        }
        Printer printer = (Printer) p;

        return printer.getDisplayableName(getLocale());
    }

    /**
     * Appends the full name in parentheses only when it has non-whitespace text, e.g. user1 and
     * Example User give "user1 (Example User)", while a blank full name leaves just the user name.
     */
    public String userDisplayName(String userName, String fullName) {

        String displayName = userName;

        if (StringUtils.isNotBlank(fullName)) {
            displayName += " (" + fullName + ")";
        }

        return displayName;
    }

    /**
     * Formats the user of the Top Up Card for display on the report
     * 
     * @param u
     *            user
     * 
     * @return username (full name), or "not used" text if no user
     */
    public String formatCardUsedByUser(User u) {

        // A top-up card with no user is shown with the not-used label rather than an empty cell.
        if (u != null) {
            return userDisplayName(u.getUserName(), u.getFullName());
        } else {
            return Messages.getString(getClass(), getLocale(), "top-up-card-not-used");
        }
    }

    /**
     * Used cards show the date and time of use; unused cards show the same not-used label as
     * formatCardUsedByUser.
     */
    public String formatDateUsed(TopUpCard c) {

        if (c.isUsed()) {
            return Formatter.formatStandardDateTime(c.getDateUsed(), getLocale());
        } else {
            return Messages.getString(getClass(), getLocale(), "top-up-card-not-used");
        }
    }

    /**
     * Used is checked before expired, so a card that was used and later passed its expiry date
     * shows only the used label; expired cards show the expired label with the expiry date filled
     * in.
     */
    public String formatExpiryDate(TopUpCard c) {

        if (c.isUsed()) {
            return Messages.getString(getClass(), getLocale(), "top-up-card-used");
        } else if (c.isExpired()) {
            return Messages.getString(getClass(), getLocale(), "top-up-card-expired", new String[] { Formatter
                    .formatStandardDate(c.getExpiryDate(), getLocale()) });
        } else {
            return Formatter.formatStandardDate(c.getExpiryDate(), getLocale());
        }
    }

    /**
     * Formats an empty/null department field. If the department is not
     * empty/null, then this method simply returns the department string.
     * 
     * @param department
     *            name of department
     * @return the department string or a "..." string if department string is
     *         null/empty.
     */
    public String formatDepartmentName(String department) {
        // Blank includes whitespace-only names, which are replaced by the no-department label just
        // like null.
        if (StringUtils.isBlank(department)) {
            return Messages.getString(getClass(), getLocale(), "no-department");
        } else {
            return department;
        }
    }

    /**
     * Formats the physical printer id. If the id is blank or null then a
     * "no identifier" text is returned.
     * 
     * @param ppID
     *            physical printer id
     * 
     * @return the physical printer id or a "..." string if physical printer id
     *         string is null/empty.
     */
    public String formatPhysicalPrinterID(String ppID) {
        // Same blank-to-label rule as formatDepartmentName, with the no-identifier label.
        if (StringUtils.isBlank(ppID)) {
            return Messages.getString(getClass(), getLocale(), "no-physical-printer-identifier");
        } else {
            return ppID;
        }
    }

    /**
     * 
     * @param office
     *            name of office
     * @return the office string or a "..." string if office string is
     *         null/empty.
     */
    public String formatOfficeName(String office) {
        // Same blank-to-label rule as formatDepartmentName, with the no-office label.
        if (StringUtils.isBlank(office)) {
            return Messages.getString(getClass(), getLocale(), "no-office");
        } else {
            return office;
        }
    }

    public String formatAccountSelectionMode(String accountSelectionMode) {
        // The incoming string itself is the message key, so the caller must pass a value that
        // exists as a key for this class.
        return Messages.getString(getClass(), getLocale(), accountSelectionMode);
    }

    public String formatChargedAccount(String accountType) {
        // Like formatAccountSelectionMode, the account type string is used directly as the message
        // key.
        return Messages.getString(getClass(), getLocale(), accountType);
    }

    /**
     * Chooses the label by the runtime class of the usage log: printer logs, network logs, and the
     * fixed unlocalized text Unknown for any other subclass; null gives an empty string.
     */
    public String transactionUsageType(Object usageLogObject) {
        if (usageLogObject == null) {
            return "";
        }

        UsageLog usageLog = (UsageLog) usageLogObject;

        if (usageLog instanceof PrinterUsageLog) {
            return Messages.getString(getClass(), getLocale(), "printer-use");
        } else if (usageLog instanceof NetUsageLog) {
            return Messages.getString(getClass(), getLocale(), "net-use");
        } else {
            return "Unknown";
        }
    }

    /**
     * Return a printer name for display.
     * 
     * If the printer is a Template Printer then return a generic name.
     * 
     * @param displayName
     *            the display name of the printer
     * @param serverName
     *            the name of the server hosting the printer
     * @param printerName
     *            the name of the printer on the server
     * @return the name for the printer for display
     */
    public String printerName(String displayName, String serverName, String printerName) {
        // Null display name gives an empty string; a template printer, as decided by
        // Printer.isTemplatePrinter from server and printer name, is replaced by a generic
        // localized label; any other printer keeps its display name.
        if (displayName == null) {
            return "";
        }

        if (Printer.isTemplatePrinter(serverName, printerName)) {
            return Messages.getString(getClass(), getLocale(), "template-printer");
        } else {
            return displayName;
        }
    }

    /**
     * Return the printer name from a printer display name, or null if it
     * cannot be determined.
     * 
     * @param displayName
     *            printer name to be converted.
     * @return printer name
     */
    public String getPrinterNameFromDisplayName(String displayName) {
        // Index 1 is the printer part of the server and printer pair; any exception while
        // splitting or indexing is swallowed, so callers get null instead of an error.
        String printerName = null;
        try {
            printerName = Printer.getServerAndPrinterNameFromDisplayName(displayName)[1];
        } catch (Exception ignore) {}
        return printerName;
    }
    
    /**
     * Starts from the standard image path and switches to the custom folder when a custom header
     * file exists. PDF export turns the path into an absolute URL by prefixing IMAGE_URL, a colon
     * and the configured server port; every other export type keeps the relative path.
     */
    public String getHeaderImage() {
        
        String imageLocation = "/" + STANDARD_FILE_FOLDER + "/" + HEADER_IMG;
        
        if(CustomContent.fileExists(HEADER_IMG)) {
            imageLocation = "/" + CUSTOM_FILE_FOLDER + "/" + HEADER_IMG;
        }
        if (getExportType() == ReportExportType.PDF) {
            imageLocation = IMAGE_URL + ":" + ServerConfig.getInstance().getServerPort() + imageLocation;
        }
        return imageLocation;
        
    }

    /**
     * A missing leading slash is added, e.g. logo.png becomes /logo.png. The custom check and the
     * custom path use imagePath exactly as passed, and PDF export gets the same absolute prefix as
     * getHeaderImage.
     */
    public String getImage(String imagePath) {
        
        String imageLocation = "";
        
        if (imagePath.startsWith("/")) {
            imageLocation = imagePath;
        } else {
            imageLocation = "/" + imagePath;
        }
        
        if(CustomContent.fileExists(imagePath)) {
            imageLocation = "/" + CUSTOM_FILE_FOLDER + "/" + imagePath;
        }

        if (getExportType() == ReportExportType.PDF) {
            imageLocation = IMAGE_URL + ":" + ServerConfig.getInstance().getServerPort() + imageLocation;
        }

        return imageLocation;
    }

    /**
     * Null gives an empty string; other names go through Group.getDisplayName with the report
     * locale.
     */
    public String groupName(String groupName) {
        if (groupName == null) {
            return "";
        }
        return Group.getDisplayName(groupName, getLocale());
    }

    /**
     * Returns whether or not the PIN is set to be visible or not.
     * 
     * @return true if visible else false
     */
    public boolean isPinVisible() {
        // Read from configuration on every call, so a change to the setting affects the next
        // formatted value without building a new helper.
        return getConfigManager().getBoolean("account.pin-is-visible");
    }

    /**
     * Returns whether or not the User Card Id is set to be visible or not.
     * 
     * @return true if visible else false
     */
    public boolean isUserCardNumberVisible() {
        return getConfigManager().getBoolean("user.card-id-is-visible");
    }

    /**
     * Counts the event conversions and filters the printer returns for the argument true and
     * reports their sum, e.g. 2 conversions and 1 filter give the filters-enabled text with 3; a
     * sum of zero gives the filters-none label.
     */
    public String printerFiltersText(Object printer) {
        List<PrintEventFilter> conversions = ((Printer) printer).getPrintEventConversions(true);
        List<PrintEventFilter> filters = ((Printer) printer).getPrintEventFilters(true);
        final int totalEnabled = conversions.size() + filters.size();
        if (totalEnabled > 0) {
            return Messages.getString(getClass(), getLocale(), "filters-enabled", new String[] { Formatter
                    .formatInteger(totalEnabled, getLocale()) });
        }

        return Messages.getString(getClass(), getLocale(), "filters-none");
    }

    /**
     * Same messages as printerFiltersText for a count that is already known; zero or a negative
     * count gives the filters-none label.
     */
    public String filterText(Integer numFilters) {
        if (numFilters > 0) {
            return Messages.getString(getClass(), getLocale(), "filters-enabled", new String[] { Formatter
                    .formatInteger(numFilters, getLocale()) });
        }

        return Messages.getString(getClass(), getLocale(), "filters-none");
    }

    /**
     * Copy, scan and fax jobs get their own labels; every other value, null included, is labelled
     * as a print job.
     */
    public String formatJobType(Object jobType) {
        if ((PrintJobType) jobType == PrintJobType.COPY) {
            return Messages.getString(getClass(), getLocale(), "copy-job");
        } else if ((PrintJobType) jobType == PrintJobType.SCAN) {
            return Messages.getString(getClass(), getLocale(), "scan-job");
        } else if ((PrintJobType) jobType == PrintJobType.FAX) {
            return Messages.getString(getClass(), getLocale(), "fax-job");
        }
        return Messages.getString(getClass(), getLocale(), "print-job");
    }

    public Boolean isCustomPrinterFieldEnable() {
        // Defaults to false when the setting is absent.
        return getConfigManager().getBoolean("printer.custom-fields.enable", false);
    }

    /**
     * Only field numbers 1 to 6 have configuration keys; any other number, and any unset key,
     * gives an empty string.
     */
    public String getCustomPrinterFieldName(int fieldNum) {
        String fieldName = "";
        switch (fieldNum) {
        case 1:
            fieldName = getConfigManager().getString("printer.custom-field-name.1", "");
            break;
        case 2:
            fieldName = getConfigManager().getString("printer.custom-field-name.2", "");
            break;
        case 3:
            fieldName = getConfigManager().getString("printer.custom-field-name.3", "");
            break;
        case 4:
            fieldName = getConfigManager().getString("printer.custom-field-name.4", "");
            break;
        case 5:
            fieldName = getConfigManager().getString("printer.custom-field-name.5", "");
            break;
        case 6:
            fieldName = getConfigManager().getString("printer.custom-field-name.6", "");
            break;
        }
        return fieldName;
    }

    /**
     * Return the formatted page size
     * 
     * @param log
     *            the print log
     * @return the formatted page size
     */
    public String pageSize(Object log) {
        // Custom paper sizes are shown by their dimensions, formatted with the JVM default locale;
        // standard sizes use their display name.
        PrinterUsageLog printLog = (PrinterUsageLog) log;
        if (printLog.getPaperSize().equals(PaperSizeEnum.CUSTOM)) {
            return printLog.dimensionsToString(Locale.getDefault());
        } else {
            return printLog.getPaperSize().getDisplayName();
        }
    }

    /**
     * Return duplex formatted according to locale
     * 
     * @param log
     *            the print log
     * @return the formatted duplex
     */
    public String duplex(Object log) {
        // Produces the duplex label, a colon and a localized yes or no for the log's duplex flag.
        PrinterUsageLog printLog = (PrinterUsageLog) log;
        StringBuilder s = new StringBuilder();
        s.append(Messages.getString(getClass(), getLocale(), "duplex"));
        s.append(": ");
        s.append(Formatter.formatBooleanYesNo(printLog.isDuplex(), getLocale()));

        return s.toString();
    }

    /**
     * Return grayscale formatted according to locale
     * 
     * @param log
     *            the print log
     * @return the formatted grayscale
     */
    public String grayscale(Object log) {
        // Same layout as duplex, using the grayscale flag.
        PrinterUsageLog printLog = (PrinterUsageLog) log;
        StringBuilder s = new StringBuilder();
        s.append(Messages.getString(getClass(), getLocale(), "gray-scale"));
        s.append(": ").append(Formatter.formatBooleanYesNo(printLog.isGrayScale(), getLocale()));

        return s.toString();
    }

    /**
     * Lists only the notable attributes of a print log, joined with ", ", so a plain job gives an
     * empty string. Example: 3 copies of a cancelled job that had already produced paper gives the
     * copies entry with 3 followed by the partial-cancel label.
     */
    public String partialPrintLogAttribs(Object log) {
        PrinterUsageLog printLog = (PrinterUsageLog) log;

        List<String> l = new ArrayList<String>();
        // Copies are listed only above one, since a single copy is the usual case.
        if (printLog.getCopies() > 1) {
            l.add(Messages.getString(getClass(), getLocale(), "copies") + ": "
                    + Formatter.formatInteger(printLog.getCopies(), getLocale()));
        }
        // Color pages are listed only for color jobs whose color page count was not estimated.
        if (!printLog.isGrayScale() && !printLog.isColorPagesEstimated()) {
            l.add(Messages.getString(getClass(), getLocale(), "color-pages") + ": "
                    + Formatter.formatInteger(printLog.getTotalColorPages(), getLocale()));
        }

        // Cancellation reasons are left out here because the cancelled entry below appends them,
        // so each reason appears once.
        if (!printLog.isUsageAllowed() && printLog.getDeniedReason() != null
                && (!printLog.getDeniedReason().isCancellationType())) {
            l.add(Messages.getString(getClass(), getLocale(), "denied") + " ("
                    + printLog.getDeniedReason().getLocalizedName(getLocale()) + ")");
        }

        if (printLog.isCancelled()) {
            String msg;
            // The partial label marks cancelled jobs that still produced paper.
            if (printLog.getProducedPaper()) {
                msg = Messages.getString(getClass(), getLocale(), "cancelled-partial");
            } else {
                msg = Messages.getString(getClass(), getLocale(), "cancelled");
            }
            if (printLog.getDeniedReason() != null && printLog.getDeniedReason().isCancellationType()) {
                msg += " (" + printLog.getDeniedReason().getLocalizedName(getLocale()) + ")";
            }
            l.add(msg);
        }

        RefundStatusEnum refundStatus = printLog.getRefundStatus();
        // NOT_CHARGED is tested before the refund check, so a job that was never charged is not
        // also labelled as refunded.
        if (refundStatus == RefundStatusEnum.NOT_CHARGED) {
            l.add(Messages.getString(getClass(), getLocale(), "not-charged"));
        } else if (refundStatus != null && refundStatus.isAnyAmountRefunded()) {
            l.add(Messages.getString(getClass(), getLocale(), "refunded"));
        }

        if (!printLog.isInvoiced()) {
            l.add(Messages.getString(getClass(), getLocale(), "not-invoiced"));
        }

        // An empty list joins to an empty string.
        return StringUtils.join(l.toArray(), ", ");

    }

    public String formatDeviceStatus(ExtDeviceStatus status) {
        // Device status text, with details, localized for the report.
        return status.getDisplayStringWithDetails(getLocale());
    }

    /**
     * Return a summary of info about the print log
     * 
     * @param log
     *            the print log
     * @return the summary string
     */
    public String printLogAttribs(Object log) {
        // Builds a fixed-order summary: paper size, duplex, grayscale, copies when above one,
        // document size when above zero, client machine and printer language. Client machine and
        // language are trimmed to empty, so a missing value still leaves its ", " separator in
        // place.
        PrinterUsageLog printLog = (PrinterUsageLog) log;
        StringBuffer result = new StringBuffer();

        if (printLog.getPaperSize().equals(PaperSizeEnum.CUSTOM)) {
            result.append(printLog.dimensionsToString(Locale.getDefault()));
        } else {
            result.append(printLog.getPaperSize().getDisplayName());
        }

        result.append(", ").append(Messages.getString(getClass(), getLocale(), "duplex"));
        result.append(": ").append(Formatter.formatBooleanYesNo(printLog.isDuplex(), getLocale()));

        result.append(", ").append(Messages.getString(getClass(), getLocale(), "gray-scale"));
        result.append(": ").append(Formatter.formatBooleanYesNo(printLog.isGrayScale(), getLocale()));
        if (printLog.getCopies() > 1) {
            // _locale is the same value getLocale returns, so these lines localize like the rest
            // of the summary.
            result.append(", ").append(Messages.getString(getClass(), _locale, "copies"));
            result.append(": ").append(Formatter.formatInteger(printLog.getCopies(), _locale));
        }
        if (printLog.getDocumentSizeKB() > 0) {
            String docSize = String.valueOf(printLog.getDocumentSizeKB());
            result.append(", ").append(Messages.getString(getClass(), getLocale(), "size-kb", new String[] { docSize }));
        }

        result.append(", ").append(StringUtils.trimToEmpty(printLog.getClientMachine()));
        result.append(", ").append(StringUtils.trimToEmpty(printLog.getPrinterLanguage()));

        return result.toString();
    }

    /**
     * Formats the title of the report.
     */
    public String reportTitle() {
        // The title comes from ReportUtils using the report ID, the model's report parameters and
        // the report locale.
        return ReportUtils.getReportTitle(getReportId(), getReportModel().getReportParams(), getLocale());
    }

    /**
     * Return the period shown on the report. If no report start date then "start" is shown, if no
     * end date then the current date is used. If a report has two periods (compare x vs y) then we
     * present both.
     */
    public String reportPeriod() {

        // When the period-1-to-date parameter exists, two lines are returned, one per compared
        // period, and the single-period start and end text is left unused. Otherwise a missing
        // start shows the start label and a missing end shows today's date.
        DataParams params = getReportModel().getDataParams();
        Date startDate = params.getFromDate();
        Date endDate = params.getToDate();

        String fStartDate;
        if (startDate == null) {
            fStartDate = Messages.getString(getClass(), "start");
        } else {
            fStartDate = formatDate(startDate);
        }

        String fEndDate;
        if (endDate == null) {
            fEndDate = formatDate(new Date());
        } else {
            fEndDate = formatDate(endDate);
        }

        if (params.paramExists("period-1-to-date")) {
            String period1StartDate = formatDate(params.getParamPeriodOneFromDate());
            String period1EndDate = formatDate(params.getParamPeriodOneToDate());
            String period2StartDate = formatDate(params.getParamPeriodTwoFromDate());
            String period2EndDate = formatDate(params.getParamPeriodTwoToDate());
            String periodOne = Messages.getString(getClass(), getLocale(), "period1", new String[] { period1StartDate,
                    period1EndDate });
            String periodTwo = Messages.getString(getClass(), getLocale(), "period2", new String[] { period2StartDate,
                    period2EndDate });
            return periodOne + "\n" + periodTwo;
        } else {
            return Messages.getString(getClass(), getLocale(), "period", new String[] { fStartDate, fEndDate });
        }
    }

    /**
     * Return the period for which the report data is shown. If no start date the "start" text is
     * shown instead, if no end date the current date and time is used.
     * 
     * @return the period text
     */
    public String getReportPeriodDateTime() {

        // Same fallbacks as the single-period case of reportPeriod, but formatted as date and time
        // and placed in the long period message.
        Date startDate = getReportModel().getDataParams().getFromDate();
        Date endDate = getReportModel().getDataParams().getToDate();

        String fStartDate;
        if (startDate == null) {
            fStartDate = Messages.getString(getClass(), "start");
        } else {
            fStartDate = formatDateTime(startDate);
        }

        String fEndDate;
        if (endDate == null) {
            fEndDate = formatDateTime(new Date());
        } else {
            fEndDate = formatDateTime(endDate);
        }

        return Messages.getString(getClass(), getLocale(), "period-long", new String[] { fStartDate, fEndDate });
    }

    /**
     * Returns the maximum rows that can be displayed in a report.
     */
    public int getMaxRows() {
        // Row limit read from configuration on every call.
        return getConfigManager().getInteger("reports.max-rows");
    }

    /**
     * Returns null only when both are null. A single non-null argument is returned as the same
     * object, keeping its type, while two values are added as doubles, so 2 plus 3 gives 5.0.
     */
    public Number nullSafeAdd(Number first, Number second) {
        if (first == null) {
            if (second == null) {
                return null;
            } else {
                return second;
            }
        } else {
            if (second == null) {
                return first;
            } else {
                return first.doubleValue() + second.doubleValue();
            }
        }
    }

    /**
     * Sheets divided by the configured sheets per tree. Below one tree the value is shown as a
     * percentage of a tree with 3 fraction digits; otherwise as trees with 2, e.g. 2000 sheets at
     * 8000 sheets per tree gives 0.25, shown as 25 percent.
     */
    public String formatTreesConsumed(Number sheets) {
        int sheetsPerTree = getConfigManager().getInteger("environment.sheets-per-tree");

        double trees = sheets.doubleValue() / sheetsPerTree;

        if (trees < 1D) {
            String percentOfTree = Formatter.formatNumber(trees * 100, 3, getLocale());
            return Messages.getString(getClass(), getLocale(), "ReportHelper.trees-percent",
                    new String[] { percentOfTree });
        } else {
            String treesString = Formatter.formatNumber(trees, 2, getLocale());
            return Messages.getString(getClass(), getLocale(), "ReportHelper.trees-unit",
                    new String[] { treesString });
        }
    }

    /**
     * Grams are the configured grams per sheet times the sheet count, e.g. 5 grams times 300
     * sheets gives 1500, which is at least 1000 and so is shown as 1.5 kilograms. Below 1000 the
     * grams are cut to an integer, so 999.9 shows as 999.
     */
    public String formatC02Produced(Number sheets) {
        double co2persheet = getConfigManager().getDouble("environment.co2-grams-per-sheet");

        double gramsCO2 = co2persheet * sheets.doubleValue();

        if (gramsCO2 < 1000) {
            String gramsString = Formatter.formatInteger((int) gramsCO2, getLocale());

            return Messages.getString(getClass(), getLocale(), "ReportHelper.grams-co2",
                    new String[] { gramsString });
        } else {
            String kgString = Formatter.formatNumber(gramsCO2 / 1000, 1, getLocale());
            return Messages.getString(getClass(), getLocale(), "ReportHelper.kilograms-co2",
                    new String[] { kgString });
        }
    }

    public String formatEquivalentBulbHours(Number sheets) {
        double watthoursPerSheet = getConfigManager().getDouble("environment.watt-hours-per-sheet");

        // Watt-hours divided by 60 gives hours for a 60-watt bulb, e.g. 3 watt-hours per sheet
        // times 100 sheets is 300 watt-hours, shown as 5.0 hours.
        String hoursString = Formatter.formatNumber(watthoursPerSheet * sheets.doubleValue() / 60, 1, getLocale());

        return Messages.getString(getClass(), getLocale(), "ReportHelper.60W-bulb-hours", new String[] { hoursString });
    }

    /**
     * Returns a paper area value that is either metres squared or feet squared depending on what the
     * default unit is for the server.
     * Note: 1 metre is equal to 1,000mm. 
     * 
     * @param paperHeight
     *            paper height entered in mm
     * @param paperWidth
     *            paper width entered in mm
     * @param totalPages
     *            number of total pages
     * @return paper area in metres squared or feet squared
     */
    public Double getPaperArea(Integer paperHeight, Integer paperWidth, Integer totalPages) {
        // Starts at 0.0, which is returned whenever either dimension is not positive. Example: 297
        // by 210 mm over 10 pages is 623,700 square mm, or 0.6237 square metres, and about 6.71
        // square feet when the unit is inches.
        Double area = 0.0;
        final double mmPerMetre = 1000.0;

        if ((paperHeight > 0.0) && (paperWidth > 0.0)) {
            // Divide by 1e6 (1,000,000) to convert area units from mm to metres by using factor of
            // 1 million. This is because paperHeight and paperWidth are in mm, and so their product
            // will be in mm*mm = mm^2 which must also be converted to metres.
            area = ((double) paperHeight * paperWidth * totalPages) / (mmPerMetre * mmPerMetre);
        }
        // If default unit is inches convert from square metres to square feet
        if (ServiceUtils.getDefaultLengthUnit(getConfigManager(), Locale.getDefault())
                == ServiceUtils.LengthUnitEnum.Inches) {
            // Converts square metres to square feet; the unit is chosen from configuration and the
            // JVM default locale, not the report locale, matching getPaperAreaHeader.
            area *= 10.7639104;
        }
        return area;
    }

    /**
     * Returns a paper area value that is formatted according to locale
     * 
     * @return paper area formatted according to locale
     */
    public String formatPaperArea(Double area) {
        // Always two fraction digits in the report locale.
        return Formatter.formatNumber(area, 2, getLocale());
    }

    /**
     * Used to determine if the purchase cost should be shown in web cashier reports.
     * 
     * @param cost
     *            user account cost balance.
     */
    public Boolean isWebCashierPurchaseCostVisible(final Double cost) {
        // True for zero and positive costs; together with isWebCashierDepositCostVisible exactly
        // one is true for any non-NaN value, while NaN makes both false.
        if (cost >= 0.0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Used to determine if the deposit cost should be shown in web cashier reports.
     * 
     * @param cost
     *            user account cost balance.
     */
    public Boolean isWebCashierDepositCostVisible(final Double cost) {
        // True only for negative costs, which this class treats as deposits.
        if (cost < 0.0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes the internal representation of a deposit amount (which is negative) and return a
     * positive amount.
     * 
     * @param amount
     *            (- ve) deposit amount
     * @return (positive) amount
     */
    public String formatWebCashierDepositAmount(final Double amount) {
        // Negates the stored amount before formatting, e.g. -12.5 is shown as the cost 12.5.
        return formatCost(amount * -1);
    }

    /**
     * Returns a debit cost based on sign of a given cost balance.
     * 
     * @param cost
     *            a Double cost
     * @return the cost if not negative, otherwise 0
     */
    public Double getDebitCost(final Double cost) {
        // Splits a signed cost into debit and credit columns: 3.0 gives debit 3.0 and credit 0.0,
        // while -4.0 gives debit 0.0 and credit 4.0.
        return cost >= 0.0 ? cost.doubleValue() : 0.0;
    }

    /**
     * Returns an absolute credit cost based on sign of a given cost balance.
     * 
     * @param cost
     *            a Double cost
     * @return absolute value of cost if negative, otherwise 0
     */
    public Double getCreditCost(final Double cost) {
        // Negative costs become their positive size; zero and positive costs give 0.0, so at most
        // one of the two columns is non-zero.
        return cost < 0.0 ? -cost.doubleValue() : 0.0;
    }

    /**
     * Returns a paper length value that is either metres or feet depending on what the default unit
     * for the server
     * Note: Divided by 1000.0 because lengthMM is in mm and needs to be converted to metres
     * 
     * @param lengthMM
     *            length in mm
     * @param totalPages
     *            number of total pages
     * @return paper length in metres or feet
     */
    public Double getPaperLength(Integer lengthMM, Integer totalPages) {
        final double mmPerMetre = 1000.0;
        double lengthM = 0.0;
        double lengthFT = 0.0;

        // lengthMM times totalPages is computed in int arithmetic before the division by a double,
        // e.g. 500 mm times 4 pages is 2000, giving 2.0 metres, or about 6.56 feet when the unit
        // is inches.
        lengthM = lengthMM * totalPages / mmPerMetre;
        // If default unit is inches convert metres to feet
        if (ServiceUtils.getDefaultLengthUnit(getConfigManager(), Locale.getDefault())
                == ServiceUtils.LengthUnitEnum.Inches) {
            lengthFT = lengthM * 3.2808399;
            return lengthFT;
        } else {
            return lengthM;
        }
    }

    /**
     * Returns a paper length value that is formatted according to locale
     * 
     * @return paper length formatted according to locale
     */
    public String formatPaperLength(Double length) {
        // Always two fraction digits in the report locale.
        return Formatter.formatNumber(length, 2, getLocale());
    }

    /**
     * Returns appropriate paper area header based on the default unit
     *
     */
    public String getPaperAreaHeader() {
        // Uses the same unit decision as getPaperArea, so the header always matches the units of
        // the values below it.
        if (ServiceUtils.getDefaultLengthUnit(getConfigManager(), Locale.getDefault())
                == ServiceUtils.LengthUnitEnum.Inches) {
            return Messages.getString(getClass(), getLocale(), "paper-area-ft2");
        } else {
            return Messages.getString(getClass(), getLocale(), "paper-area-m2");
        }
    }

    /**
     * Returns appropriate paper length header based on the default unit
     *
     */
    public String getPaperLengthHeader() {
        // Uses the same unit decision as getPaperLength, so the header label and the values agree.
        if (ServiceUtils.getDefaultLengthUnit(getConfigManager(), Locale.getDefault())
                == ServiceUtils.LengthUnitEnum.Inches) {
            return Messages.getString(getClass(), getLocale(), "paper-length-ft");
        } else {
            return Messages.getString(getClass(), getLocale(), "paper-length-m");
        }
    }

    /**
     * Flushes and clears the session via the config manager.
     */
    public void flushAndClearSession() {
        // Delegates entirely to the config manager.
        getConfigManager().flushAndClearSession();
    }

    public ReportDefinition getReportDef() {
        return _reportDef;
    }

    public ReportID getReportId() {
        // The report ID is taken from the definition rather than stored separately.
        return getReportDef().getReportID();
    }

    public Locale getLocale() {
        return _locale;
    }

    public String getJasperTemplateName() {
        // Template name comes from the report definition.
        return getReportDef().getJasperTemplateName();
    }

    public ReportModel getReportModel() {
        return _reportModel;
    }

    public ReportExportType getExportType() {
        return _exportType;
    }

    public ConfigManager getConfigManager() {
        return _configManager;
    }

    public CreditUtilities getCreditUtilities() {
        return _creditUtilities;
    }
}
