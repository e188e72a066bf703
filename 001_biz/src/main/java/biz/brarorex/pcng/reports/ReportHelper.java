/*
 * Turns domain values such as accounts, costs, dates, print logs, cost models and environmental
 * figures into localized display strings for report rendering. Each instance comes from
 * createInstance and binds a report definition, a locale, a report model, an export type and the
 * config, credit and user-account services in final fields, which every formatter reads. Most
 * formatters return an empty string for null input instead of throwing. The only mutable state is
 * a map of user account type to configured account name, built on first use and then reused. The
 * export type decides whether image paths stay site-relative or become absolute URLs for PDF
 * output.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.component.web.CustomPrinterFieldName;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.NetUsageLog;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.card.TopUpCard;
import biz.brarorex.pcng.domain.printer.LinearPrintCostModel;
import biz.brarorex.pcng.domain.printer.PaperAreaPrintCostModel;
import biz.brarorex.pcng.domain.printer.PaperSizeCategoryPrintCostModel;
import biz.brarorex.pcng.domain.printer.PaperSizeIndividualPrintCostModel;
import biz.brarorex.pcng.domain.printer.PaperSizeTablePrintCostModel;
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
import biz.brarorex.pcng.web.util.CustomContent;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

import static biz.brarorex.pcng.util.Messages.getString;

/**
 * Final, with a private constructor, so instances can only be obtained through createInstance.
 */
public final class ReportHelper {
    /**
     * getHeaderImage and getImage put this value, a colon and the server port in front of image
     * paths when exporting PDF, turning a site-relative path into an absolute URL.
     */
    private static final String IMAGE_URL = "http://127.0.0.1";
    /**
     * Folder that holds the default header image; getHeaderImage builds its default path from it.
     */
    private static final String STANDARD_FILE_FOLDER = "images";
    /**
     * Default header image, used when no custom header file exists in the custom web directory.
     */
    public static final String HEADER_IMG = "report-header3.png";
    /**
     * Name of the custom header image; if CustomContent finds it in the web directory, it replaces
     * HEADER_IMG.
     */
    public static final String CUSTOM_IMG = "report-header.png";

    /**
     * Report definition, guaranteed non-null by the constructor check; the report ID and Jasper
     * template name come from it.
     */
    private final ReportDefinition _reportDef;
    /**
     * Never null after construction: a null locale argument is replaced by the JVM default.
     */
    private final Locale _locale;
    private final ReportModel _reportModel;
    private final ReportExportType _exportType;
    private final ConfigManager _configManager;
    private final CreditUtilities _creditUtilities;
    private final UserAccountConfigManager _userAccountConfigManager;
    private final CustomPrinterFieldName customPrinterFieldName;
    /**
     * Stays null until getUserAccountNameMap first runs. It is volatile, so a map published by one
     * thread is visible to others, and it is never reset for the life of the helper.
     */
    @Nullable private volatile Map<AccountTypeEnum, String> _userAccountNameMap;

    /**
     * Takes its arguments in a different order from the constructor and reorders them in the call
     * below, so watch positions when adding parameters.
     */
    public static ReportHelper createInstance( final ReportDefinition reportDef, final ConfigManager configManager, final CreditUtilities creditUtilities,
                                               final UserAccountConfigManager userAccountConfigManager, final ReportModel reportModel, final ReportExportType exportType,
                                               final Locale locale, final CustomPrinterFieldName customPrinterFieldName ) {
        return new ReportHelper( reportDef, locale, reportModel, exportType, configManager, creditUtilities, userAccountConfigManager,
                customPrinterFieldName );
    }

    private ReportHelper( final ReportDefinition reportDef, @Nullable final Locale locale, final ReportModel reportModel, final ReportExportType exportType,
                          final ConfigManager configManager, final CreditUtilities creditUtilities, final UserAccountConfigManager userAccountConfigManager,
                          final CustomPrinterFieldName customPrinterFieldName ) {

        // Only the report definition is checked here; the model, export type and services are
        // stored exactly as passed, even when null.
        Preconditions.checkNotNull( reportDef, "Report definition cannot be null" );
        _reportDef = reportDef;
        _locale = locale == null ? Locale.getDefault() : locale;
        _reportModel = reportModel;
        _exportType = exportType;
        _configManager = configManager;
        _creditUtilities = creditUtilities;
        _userAccountConfigManager = userAccountConfigManager;
        this.customPrinterFieldName = customPrinterFieldName;
    }

    /**
     * Returns obj unless it is null, in which case nullValue is returned. Guava's firstNonNull
     * throws NullPointerException when both arguments are null.
     */
    public Object ifNull( final Object obj, final Object nullValue ) {
        return MoreObjects.firstNonNull( obj, nullValue );
    }

    /**
     * The empty-string fallback is never null, so this call cannot hit the both-null exception of
     * ifNull.
     */
    public Object blankIfNull( final Object obj ) {
        return ifNull( obj, "" );
    }

    /**
     * An absent parent name means there is no account, so it returns empty. A blank sub-name marks
     * a parent account for PIN formatting. The PIN is appended as "name (PIN)" only when PIN
     * display is on and the formatted PIN is non-blank; otherwise only the display name is
     * returned.
     */
    public String formatAccountName( @Nullable final String parentName, final String subName, final String parentPin, final String subPin ) {
        if ( parentName == null ) {
            return "";
        }

        final String formattedName = Account.makeDisplayName( parentName, subName, getLocale() );
        // Calls the boolean overload of formatPin, passing isParent as true when the sub-name is
        // blank; formatPin already gives an empty string when PINs are hidden.
        final String fullPin = formatPin( StringUtils.isBlank( subName ), parentPin, subPin );

        if ( isPinVisible() && StringUtils.isNotBlank( fullPin ) ) {
            return formattedName + " (" + fullPin + ")";
        } else {
            return formattedName;
        }

    }


    // Lazily built map of user account type to configured account name.
    private Map<AccountTypeEnum, String> getUserAccountNameMap() {

        // Built once and then cached, so account configuration changes made after the first call
        // are not reflected by this helper instance.
        if ( _userAccountNameMap == null ) {

            final boolean multiAccountsEnabled = _userAccountConfigManager.isMultipleAccountsEnabled();
            final List<UserAccountConfigManager.UserAccountConfig> uacs = _userAccountConfigManager.getConfiguredAccounts();
            // Sized for one entry per configured account, since each configured account gets
            // exactly one entry in the loop.
            final HashMap<AccountTypeEnum, String> m = Maps.newHashMapWithExpectedSize( uacs.size() );

            // Built-in user accounts get a blank name unless multiple accounts are enabled
            for ( final UserAccountConfigManager.UserAccountConfig uac : uacs ) {
                // Non-built-in accounts always keep their configured name. Built-in accounts keep
                // it only when multiple accounts are enabled; otherwise they map to an empty
                // string, which the formatters treat as blank.
                if ( !uac.getAccountType().isBuiltInUserAccount() || multiAccountsEnabled ) {
                    m.put( uac.getAccountType(), uac.getName() );
                } else {
                    m.put( uac.getAccountType(), "" );
                }
            }
            // Wrapped in a synchronized map before it is published through the volatile field.
            _userAccountNameMap = Collections.synchronizedMap( m );
        }

        return _userAccountNameMap;

    }

    /**
     * Shared types show the enum's name. User types show "USER", plus the configured name in
     * parentheses when the map holds a non-blank one. For example, a built-in account with
     * multiple accounts disabled maps to an empty string, so it gets plain "USER", and so does a
     * user type missing from the map. Any other type gives an empty string.
     */
    public String formatAccountTypeName( @Nullable final AccountTypeEnum accountType ) {
        if ( accountType == null ) {
            return "";
        }
        if ( accountType.isSharedAccount() ) {
            return accountType.getName();
        } else if ( accountType.isUserAccount() ) {
            final Map<AccountTypeEnum, String> m = getUserAccountNameMap();
            final String acctName = m.get( accountType );

            if ( StringUtils.isBlank( acctName ) ) {
                return "USER";
            } else {
                return "USER (" + acctName + ")";
            }
        }
        return ""; //covers the undefined catch case.
    }

    /**
     * For user types, returns the configured name, or the localized built-in label when a built-in
     * type's name is blank. A non-built-in user type absent from the map gets the map's null
     * lookup result back. Non-user types give an empty string.
     */
    public String formatUserAccountTypeName( @Nullable final AccountTypeEnum accountType ) {
        if ( accountType == null ) {
            return "";
        }

        if ( accountType.isUserAccount() ) {

            final Map<AccountTypeEnum, String> m = getUserAccountNameMap();
            final String acctName = m.get( accountType );

            if ( accountType.isBuiltInUserAccount() && StringUtils.isBlank( acctName ) ) {
                return getString( this.getClass(), getLocale(), "ReportHelper.user-built-in-account" );
            } else {
                return acctName;
            }
        }

        return "";
    }

    /**
     * Boxed Boolean that is true only for text with at least one non-whitespace character.
     */
    public Boolean isTextVisible( final String text ) {
        return StringUtils.isNotBlank( text );
    }

    /**
     * Unlike the string overload, decides parent status from account.isParentAccount() rather than
     * from a blank sub-name; the output is also "name (PIN)" or just the name.
     */
    public String formatAccountName( @Nullable final Account account ) {
        if ( account == null ) {
            return "";
        }
        final String formattedName = Account.makeDisplayName( account.getParentName(), account.getSubName(), getLocale() );
        final String fullPin = formatPin( account.isParentAccount(), account.getParentPin(), account.getSubPin() );
        if ( isPinVisible() && StringUtils.isNotBlank( fullPin ) ) {
            return formattedName + " (" + fullPin + ")";
        } else {
            return formattedName;
        }
    }

    /**
     * The sub-account name wins when present; otherwise the parent name is returned unchanged,
     * which may be null.
     */
    public String formatAccountShortName( final String parentName, final String subName ) {
        return StringUtils.isBlank( subName ) ? parentName : subName;
    }

    /**
     * Empty when PIN display is off; otherwise Account.formatFullPin combines the parent and sub
     * PINs, with isParent telling it whether a sub PIN applies.
     */
    public String formatPin( final boolean isParent, final String parentPin, final String subPin ) {
        if ( isPinVisible() ) {
            return Account.formatFullPin( isParent, parentPin, subPin );
        } else {
            return "";
        }
    }

    /**
     * Same as the boolean overload, except that parent status is derived from a blank sub-name.
     */
    public String formatPin( final String subName, final String parentPin, final String subPin ) {
        if ( isPinVisible() ) {
            return Account.formatFullPin( StringUtils.isBlank( subName ), parentPin, subPin );
        } else {
            return "";
        }
    }

    /**
     * Account returns group names joined by "|"; each pipe is replaced by a comma and space for
     * display. The account must not be null.
     */
    public String formatGroupNameList( final Account a ) {
        String groupList = a.getGroupNameList( a.getGroups(), getLocale() );
        groupList = groupList.replace( "|", ", " );
        return groupList;

    }

    /**
     * Same pipe-to-comma conversion as formatGroupNameList, applied to the account's user names.
     */
    public String formatUserList( final Account a ) {
        String userList = a.getUserNameList( a.getUsers() );
        userList = userList.replace( "|", ", " );
        return userList;
    }

    /**
     * Null gives an empty cell; otherwise the number is widened to double and formatted by
     * CreditUtilities in the helper's locale.
     */
    public String formatBalance( @Nullable final Number value ) {
        if ( value == null ) {
            return "";
        }
        return getCreditUtilities().formatBalance( value.doubleValue(), getLocale() );
    }

    /**
     * CSV counterpart of formatBalance, using the CSV-specific balance formatter.
     */
    public String formatBalanceCSV( @Nullable final Number value ) {
        if ( value == null ) {
            return "";
        }
        return getCreditUtilities().formatBalanceCSV( value.doubleValue(), getLocale() );
    }

    /**
     * Null gives an empty string; the other cost-model formatters below rely on this for each
     * per-page cost they append.
     */
    public String formatCost( @Nullable final Number value ) {
        if ( value == null ) {
            return "";
        }
        return getCreditUtilities().formatCost( value.doubleValue(), getLocale() );
    }

    /**
     * CSV counterpart of formatCost.
     */
    public String formatCostCSV( @Nullable final Number value ) {
        if ( value == null ) {
            return "";
        }
        return getCreditUtilities().formatCostCSV( value.doubleValue(), getLocale() );
    }

    /**
     * intValue truncates any fraction, so 3.9 is shown as 3.
     */
    public String formatInteger( @Nullable final Number value ) {
        if ( value == null ) {
            return "";
        }
        return Formatter.formatInteger( value.intValue(), getLocale() );
    }

    /**
     * Divides value by total through calcPercent and formats the fraction with two fraction
     * digits; for example, 25 of 200 gives 0.125. Only value is null-checked, so total must not be
     * null.
     */
    public String formatPercentage( @Nullable final Number value, final Number total ) {
        if ( value == null ) {
            return "";
        }
        return Formatter.formatPercentage( calcPercent( value.doubleValue(), total.doubleValue() ), 2, getLocale() );
    }

    /**
     * The value goes to the formatter unchanged, with zero fraction digits, so the caller must
     * supply it on the formatter's fraction scale.
     */
    public String formatTonerPercentage( final double value ) {
        return Formatter.formatPercentage( value, 0, getLocale() );
    }

    /**
     * The grayscale share is (total − color) / total; for example, 30 color pages out of 100 gives
     * 0.7. It is empty if either count is null.
     */
    public String formatGrayScalePagesPercentage( @Nullable final Number colorPages, @Nullable final Number totalPages ) {
        if ( colorPages == null || totalPages == null ) {
            return "";
        }
        return Formatter.formatPercentage( calcPercent( totalPages.doubleValue() - colorPages.doubleValue(), totalPages.doubleValue() ), 2, getLocale() );
    }

    /**
     * Only the 0/0 case is special-cased, returning 0.0 instead of NaN; any other pair is divided
     * directly.
     */
    private double calcPercent( final double numerator, final double denom ) {
        if ( numerator == 0.0 && denom == 0.0 ) {
            return 0.0;
        }
        return numerator / denom;
    }

    /**
     * Integer difference of total and color pages, for example 100 − 30 = 70, formatted in the
     * helper's locale.
     */
    public String formatGrayScalePages( @Nullable final Number colorPages, @Nullable final Number totalPages ) {
        if ( colorPages == null || totalPages == null ) {
            return "";
        }
        return Formatter.formatInteger( totalPages.intValue() - colorPages.intValue(), getLocale() );
    }

    /**
     * Null gives an empty string; otherwise the value is formatted as a megabyte figure in the
     * helper's locale.
     */
    public String formatMegabytes( @Nullable final Number mb ) {
        if ( mb == null ) {
            return "";
        }
        return Formatter.formatMegabytes( mb.doubleValue(), getLocale() );
    }

    /**
     * The argument is cast to LocalizedEnum, so any other type raises ClassCastException; null
     * also fails at the method call.
     */
    public String formatLocalizedEnum( final Object localizedEnum ) {
        return ( ( LocalizedEnum ) localizedEnum ).getLocalizedName( getLocale() );
    }

    /**
     * The argument must be a non-null PaperSizeEnum; its display name is used without locale
     * input.
     */
    public String formatPaperSize( final Object paperSizeEnum ) {
        return ( ( PaperSizeEnum ) paperSizeEnum ).getDisplayName();
    }

    /**
     * fractionDigits sets how many decimal places the locale-aware number formatter produces.
     */
    public String formatDouble( @Nullable final Number value, final int fractionDigits ) {
        if ( value == null ) {
            return "";
        }
        return Formatter.formatNumber( value.doubleValue(), fractionDigits, getLocale() );
    }

    public String formatDate( @Nullable final Date date ) {
        if ( date == null ) {
            return "";
        }
        return Formatter.formatStandardDate( date, getLocale() );
    }

    /**
     * The ISO form takes no locale, unlike formatDate.
     */
    public String formatISODate( @Nullable final Date date ) {
        if ( date == null ) {
            return "";
        }
        return Formatter.formatISODate( date );
    }

    public String formatDateTime( @Nullable final Date date ) {
        if ( date == null ) {
            return "";
        }
        return Formatter.formatStandardDateTime( date, getLocale() );
    }

    /**
     * Unlike the other date formatters, there is no null guard; null goes straight to the
     * formatter.
     */
    public String formatISODateAndTime( @Nullable final Date date ) {
        return Formatter.formatISODateAndTime( date );
    }

    /**
     * Formats with Locale.US regardless of the helper's locale.
     */
    public String formatHours( @Nullable final Number hours ) {
        if ( hours == null ) {
            return "";
        }
        return Formatter.formatHours( hours.doubleValue(), Locale.US );
    }

    /**
     * Yes/No text always comes from Locale.US, whereas duplex() and grayscale() below format their
     * yes/no in the helper's locale.
     */
    public String formatBoolean( @Nullable final Boolean bool ) {
        if ( bool == null ) {
            return "";
        }
        return Formatter.formatBooleanYesNo( bool, Locale.US );
    }

    /**
     * Fixed single letters for CSV output, not localized.
     */
    public String formatBooleanCSV( @Nullable Boolean bool ) {
        if ( bool == null ) {
            return "";
        }

        return bool ? "Y" : "N";
    }

    /**
     * True maps to the localized "duplex" label and false to "simplex"; null gives an empty
     * string.
     */
    public String formatDuplex( @Nullable final Boolean duplex ) {
        if ( duplex == null ) {
            return "";
        }
        if ( duplex ) {
            return getString( this.getClass(), getLocale(), "duplex" );
        } else {
            return getString( this.getClass(), getLocale(), "simplex" );
        }
    }

    /**
     * Localized labels for grayscale and non-grayscale jobs; null gives an empty string.
     */
    public String formatGrayscale( @Nullable final Boolean grayscale ) {
        if ( grayscale == null ) {
            return "";
        }
        if ( grayscale ) {
            return getString( this.getClass(), getLocale(), "gray-scale" );
        } else {
            return getString( this.getClass(), getLocale(), "not-grayscale" );
        }
    }

    /**
     * The argument is cast to Printer; a null printer or a printer without a cost model gives an
     * empty string.
     */
    public String printerPageCost( @Nullable final Object printer ) {
        final Printer p = ( Printer ) printer;
        if ( p == null || p.getCostModel() == null ) {
            return "";
        }
        return p.getCostModel().getPageCostDisplay( getLocale(), getCreditUtilities() );
    }

    /**
     * Same display as printerPageCost, but for a cost model passed directly.
     */
    public String devicePageCost( @Nullable final Object costModel ) {
        final PrintCostModel cm = ( PrintCostModel ) costModel;
        if ( cm == null ) {
            return "";
        }
        return cm.getPageCostDisplay( getLocale(), getCreditUtilities() );
    }

    /**
     * Builds a multi-line description of a cost model by matching its concrete class. Null is
     * handled before the switch because a pattern switch without a null case throws
     * NullPointerException. A model matching none of the listed classes reaches the empty default
     * and yields an empty string.
     */
    public String formatPrintCostModel( @Nullable final Object costModel ) {
        if ( costModel == null ) {
            return "";
        }

        final StringBuilder sb = new StringBuilder();

        switch ( costModel ) {
            // Simple models produce a single line: the paper-cost label followed by the model's
            // own page-cost display.
            case final SimplePrintCostModel cm -> {
                sb.append( getString( this.getClass(), getLocale(), "paper-cost" ) );
                sb.append( cm.getPageCostDisplay( getLocale(), getCreditUtilities() ) );
            }
            // Page cost line first, then optional grayscale and duplex discount lines. Percentage
            // discounts are stored as whole numbers and divided by 100 before formatting, so 10
            // becomes 0.1, shown with no decimals. Per-page discounts use formatCost. Any other
            // discount type adds no line.
            case final PaperAreaPrintCostModel cm -> {
                sb.append( getString( this.getClass(), getLocale(), "paper-cost" ) );
                sb.append( cm.getPageCostDisplay( getLocale(), getCreditUtilities() ) );
                sb.append( "\n" );
                if ( cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS ) {
                    sb.append( getString( this.getClass(), getLocale(), "grayscale-discount" ) );
                    sb.append( Formatter.formatPercentage( cm.getGrayScaleDiscount() / 100.0, 0, getLocale() ) );
                    sb.append( " " );
                    sb.append( getString( this.getClass(), getLocale(), "less" ) );
                    // The grayscale line ends with a newline so that the duplex line, which has
                    // none, starts on its own line and the text does not end in a blank line.
                    sb.append( "\n" );
                } else if ( cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.LESS_PER_PAGE ) {
                    sb.append( getString( this.getClass(), getLocale(), "grayscale-discount" ) );
                    sb.append( formatCost( cm.getGrayScaleDiscount() ) );
                    sb.append( " " );
                    sb.append( getString( this.getClass(), getLocale(), "less-per-page" ) );
                    sb.append( "\n" );
                }
                if ( cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.LESS_PER_PAGE ) {
                    sb.append( getString( this.getClass(), getLocale(), "duplex-discount" ) );
                    sb.append( formatCost( cm.getDuplexDiscount() ) );
                    sb.append( " " );
                    sb.append( getString( this.getClass(), getLocale(), "less-per-page" ) );
                } else if ( cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS ) {
                    sb.append( getString( this.getClass(), getLocale(), "duplex-discount" ) );
                    sb.append( Formatter.formatPercentage( cm.getDuplexDiscount() / 100.0, 0, getLocale() ) );
                    sb.append( " " );
                    sb.append( getString( this.getClass(), getLocale(), "less" ) );
                }
            }

            // Lists one line per enabled paper size in the map's iteration order, then always a
            // default line. Entries that are disabled or have no paper size are skipped. Each line
            // holds four costs: colour simplex, grayscale simplex, colour duplex and grayscale
            // duplex.
            case final PaperSizeTablePrintCostModel cm -> {
                final Map<String, PaperSizeTablePrintCostModel.PaperSizeCostSettings> paperSizeMap = cm.getPaperSizeCostSettings();
                boolean lineEntry = false;
                for ( final Map.Entry<String, PaperSizeTablePrintCostModel.PaperSizeCostSettings> e : paperSizeMap.entrySet() ) {
                    final PaperSizeTablePrintCostModel.PaperSizeCostSettings settings = e.getValue();
                    if ( !settings.isEnabled() ) {
                        continue;
                    }
                    if ( settings.getPaperSize() == null ) {
                        continue;
                    }
                    // lineEntry puts a newline between lines only, never before the first one.
                    if ( lineEntry ) {
                        sb.append( "\n" );
                    }
                    sb.append( settings.getPaperSize().getDisplayName() );
                    sb.append( " - " );
                    sb.append( getString( this.getClass(), getLocale(), "color" ) );
                    sb.append( ": " );
                    sb.append( formatCost( settings.getColorSimplex() ) );
                    sb.append( ", " );
                    sb.append( getString( this.getClass(), getLocale(), "gray-scale" ) );
                    sb.append( ": " );
                    sb.append( formatCost( settings.getGrayscaleSimplex() ) );
                    sb.append( ", " );
                    sb.append( getString( this.getClass(), getLocale(), "color-duplex" ) );
                    sb.append( ": " );
                    sb.append( formatCost( settings.getColorDuplex() ) );
                    sb.append( ", " );
                    sb.append( getString( this.getClass(), getLocale(), "grayscale-duplex" ) );
                    sb.append( ": " );
                    sb.append( formatCost( settings.getGrayscaleDuplex() ) );
                    lineEntry = true;
                }

                // The default-sizes line is always written; it needs a preceding newline only if
                // at least one size line was written.
                final PaperSizeTablePrintCostModel.PaperSizeCostSettings settings = cm.getDefaultCostSettings();
                if ( lineEntry ) {
                    sb.append( "\n" );
                }
                sb.append( getString( this.getClass(), getLocale(), "default-other-sizes" ) );
                sb.append( " - " );
                sb.append( getString( this.getClass(), getLocale(), "color" ) );
                sb.append( ": " );
                sb.append( formatCost( settings.getColorSimplex() ) );
                sb.append( ", " );
                sb.append( getString( this.getClass(), getLocale(), "gray-scale" ) );
                sb.append( ": " );
                sb.append( formatCost( settings.getGrayscaleSimplex() ) );
                sb.append( ", " );
                sb.append( getString( this.getClass(), getLocale(), "color-duplex" ) );
                sb.append( ": " );
                sb.append( formatCost( settings.getColorDuplex() ) );
                sb.append( ", " );
                sb.append( getString( this.getClass(), getLocale(), "grayscale-duplex" ) );
                sb.append( ": " );
                sb.append( formatCost( settings.getGrayscaleDuplex() ) );
            }
            // Uses the same layout and discount rules as the paper-area model: page cost, then
            // optional grayscale and duplex discount lines.
            case final LinearPrintCostModel cm -> {
                sb.append( getString( this.getClass(), getLocale(), "paper-cost" ) );
                sb.append( cm.getPageCostDisplay( getLocale(), getCreditUtilities() ) );
                sb.append( "\n" );
                if ( cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS ) {
                    sb.append( getString( this.getClass(), getLocale(), "grayscale-discount" ) );
                    sb.append( Formatter.formatPercentage( cm.getGrayScaleDiscount() / 100.0, 0, getLocale() ) );
                    sb.append( " " );
                    sb.append( getString( this.getClass(), getLocale(), "less" ) );
                    sb.append( "\n" );
                } else if ( cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.LESS_PER_PAGE ) {
                    sb.append( getString( this.getClass(), getLocale(), "grayscale-discount" ) );
                    sb.append( formatCost( cm.getGrayScaleDiscount() ) );
                    sb.append( " " );
                    sb.append( getString( this.getClass(), getLocale(), "less-per-page" ) );
                    sb.append( "\n" );
                }
                if ( cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.LESS_PER_PAGE ) {
                    sb.append( getString( this.getClass(), getLocale(), "duplex-discount" ) );
                    sb.append( formatCost( cm.getDuplexDiscount() ) );
                    sb.append( " " );
                    sb.append( getString( this.getClass(), getLocale(), "less-per-page" ) );
                } else if ( cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS ) {
                    sb.append( getString( this.getClass(), getLocale(), "duplex-discount" ) );
                    sb.append( Formatter.formatPercentage( cm.getDuplexDiscount() / 100.0, 0, getLocale() ) );
                    sb.append( " " );
                    sb.append( getString( this.getClass(), getLocale(), "less" ) );
                }
            }
            // Page cost, then large and very large paper surcharges, which can be PERCENT_EXTRA
            // (whole number divided by 100) or EXTRA_PER_PAGE, then the grayscale and duplex
            // discounts. Every line except the duplex one ends with a newline.
            case final PaperSizeCategoryPrintCostModel cm -> {
                sb.append( getString( this.getClass(), getLocale(), "paper-cost" ) );
                sb.append( cm.getPageCostDisplay( getLocale(), getCreditUtilities() ) );
                sb.append( "\n" );
                if ( cm.getLargeSurplusType() == PrintCostModificationTypeEnum.PERCENT_EXTRA ) {
                    sb.append( getString( this.getClass(), getLocale(), "large-paper-surplus" ) );
                    sb.append( Formatter.formatPercentage( cm.getLargeSurplus() / 100.0, 0, getLocale() ) );
                    sb.append( " " );
                    sb.append( getString( this.getClass(), getLocale(), "extra" ) );
                    sb.append( "\n" );
                } else if ( cm.getLargeSurplusType() == PrintCostModificationTypeEnum.EXTRA_PER_PAGE ) {
                    sb.append( getString( this.getClass(), getLocale(), "large-paper-surplus" ) );
                    sb.append( formatCost( cm.getLargeSurplus() ) );
                    sb.append( " " );
                    sb.append( getString( this.getClass(), getLocale(), "extra-per-page" ) );
                    sb.append( "\n" );
                }
                if ( cm.getVeryLargeSurplusType() == PrintCostModificationTypeEnum.PERCENT_EXTRA ) {
                    sb.append( getString( this.getClass(), getLocale(), "very-large-paper-surplus" ) );
                    sb.append( Formatter.formatPercentage( cm.getVeryLargeSurplus() / 100.0, 0, getLocale() ) );
                    sb.append( " " );
                    sb.append( getString( this.getClass(), getLocale(), "extra" ) );
                    sb.append( "\n" );
                } else if ( cm.getVeryLargeSurplusType() == PrintCostModificationTypeEnum.EXTRA_PER_PAGE ) {
                    sb.append( getString( this.getClass(), getLocale(), "very-large-paper-surplus" ) );
                    sb.append( formatCost( cm.getVeryLargeSurplus() ) );
                    sb.append( " " );
                    sb.append( getString( this.getClass(), getLocale(), "extra-per-page" ) );
                    sb.append( "\n" );
                }
                if ( cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS ) {
                    sb.append( getString( this.getClass(), getLocale(), "grayscale-discount" ) );
                    sb.append( Formatter.formatPercentage( cm.getGrayScaleDiscount() / 100.0, 0, getLocale() ) );
                    sb.append( " " );
                    sb.append( getString( this.getClass(), getLocale(), "less" ) );
                    sb.append( "\n" );
                } else if ( cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.LESS_PER_PAGE ) {
                    sb.append( getString( this.getClass(), getLocale(), "grayscale-discount" ) );
                    sb.append( formatCost( cm.getGrayScaleDiscount() ) );
                    sb.append( " " );
                    sb.append( getString( this.getClass(), getLocale(), "less-per-page" ) );
                    sb.append( "\n" );
                }
                if ( cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.LESS_PER_PAGE ) {
                    sb.append( getString( this.getClass(), getLocale(), "duplex-discount" ) );
                    sb.append( formatCost( cm.getDuplexDiscount() ) );
                    sb.append( " " );
                    sb.append( getString( this.getClass(), getLocale(), "less-per-page" ) );
                } else if ( cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS ) {
                    sb.append( getString( this.getClass(), getLocale(), "duplex-discount" ) );
                    sb.append( Formatter.formatPercentage( cm.getDuplexDiscount() / 100.0, 0, getLocale() ) );
                    sb.append( " " );
                    sb.append( getString( this.getClass(), getLocale(), "less" ) );
                }
            }
            // The duplex discount comes first and is followed by two newlines, leaving a blank
            // line before the per-size list. Then each size that does not use the default gets a
            // line with grayscale and colour costs. A final "other" line shows the model's default
            // grayscale and colour costs.
            case final PaperSizeIndividualPrintCostModel cm -> {
                if ( cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.LESS_PER_PAGE ) {
                    sb.append( getString( this.getClass(), getLocale(), "duplex-discount" ) );
                    sb.append( formatCost( cm.getDuplexDiscount() ) );
                    sb.append( " " );
                    sb.append( getString( this.getClass(), getLocale(), "less-per-page" ) );
                    sb.append( "\n" );
                    sb.append( "\n" );
                } else if ( cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS ) {
                    sb.append( getString( this.getClass(), getLocale(), "duplex-discount" ) );
                    sb.append( Formatter.formatPercentage( cm.getDuplexDiscount() / 100.0, 0, getLocale() ) );
                    sb.append( " " );
                    sb.append( getString( this.getClass(), getLocale(), "less" ) );
                    sb.append( "\n" );
                    sb.append( "\n" );
                }
                final Map<String, PaperSizeIndividualPrintCostModel.PaperSizeCostSetting> paperSizeMap = cm.getPaperSizeCostSettings();
                for ( final Map.Entry<String, PaperSizeIndividualPrintCostModel.PaperSizeCostSetting> e : paperSizeMap.entrySet() ) {
                    // Sizes set to use the default get no line of their own; their costs appear
                    // only on the closing "other" line.
                    if ( e.getValue().isUseDefault() ) {
                        continue;
                    }
                    sb.append( e.getValue().getPaperSize().getDisplayName() );
                    sb.append( ":  " );
                    sb.append( getString( this.getClass(), getLocale(), "grayscale-cost" ) );
                    sb.append( " " );
                    sb.append( formatCost( e.getValue().getGrayScaleCost() ) );
                    sb.append( ", " );
                    sb.append( getString( this.getClass(), getLocale(), "color-cost" ) );
                    sb.append( " " );
                    sb.append( formatCost( e.getValue().getColorCost() ) );
                    sb.append( "\n" );
                }
                sb.append( getString( this.getClass(), getLocale(), "other-cost" ) );
                sb.append( ":  " );
                sb.append( getString( this.getClass(), getLocale(), "grayscale-cost" ) );
                sb.append( " " );
                sb.append( formatCost( cm.getDefaultGrayScaleCost() ) );
                sb.append( ", " );
                sb.append( getString( this.getClass(), getLocale(), "color-cost" ) );
                sb.append( " " );
                sb.append( formatCost( cm.getDefaultColorCost() ) );
            }
            default -> {
            }
        }
        return sb.toString();
    }

    /**
     * Sorts the group names and joins them with "|"; an empty list gives an empty string.
     */
    public String formatPrinterGroupNames( final List<PrinterGroup> groups ) {

        final List<String> pgList = groups.stream().map( PrinterGroup::getGroupName ).sorted().collect( Collectors.toList() );
        return StringUtils.join( pgList, "|" );

    }

    /**
     * Casting null is allowed in Java, so the null check after the cast still works. A
     * LocalizedEnum gets its name in the helper's locale; any other commons-lang Enum returns its
     * plain name.
     */
    public String enumName( @Nullable final Object enumObject ) {

        final org.apache.commons.lang.enums.Enum e = ( org.apache.commons.lang.enums.Enum ) enumObject;

        if ( e == null ) {
            return "";
        }

        if ( e instanceof LocalizedEnum ) {
            return ( ( LocalizedEnum ) e ).getLocalizedName( getLocale() );
        }

        return e.getName();
    }

    /**
     * A non-null argument must be a Printer; its display name is localized with the helper's
     * locale.
     */
    public String printerName( @Nullable final Object p ) {
        if ( p == null ) {
            return "";
        }
        final Printer printer = ( Printer ) p;
        return printer.getLocalizedDisplayName( getLocale() );
    }

    /**
     * Appends the full name in parentheses when it is non-blank, for example "user1 (Full Name)";
     * otherwise returns the user name alone.
     */
    public String userDisplayName( final String userName, final String fullName ) {
        String displayName = userName;
        if ( StringUtils.isNotBlank( fullName ) ) {
            displayName = displayName + " (" + fullName + ")";
        }
        return displayName;
    }

    /**
     * A null user means the card has not been used, so the localized not-used message is returned.
     */
    public String formatCardUsedByUser( @Nullable final User u ) {
        if ( u != null ) {
            return userDisplayName( u.getUserName(), u.getFullName() );
        }
        return getString( this.getClass(), getLocale(), "top-up-card-not-used" );
    }

    /**
     * The card must be non-null; the used date is read only when the card reports being used.
     */
    public String formatDateUsed( final TopUpCard c ) {
        if ( c.isUsed() ) {
            return Formatter.formatStandardDateTime( c.getDateUsed(), getLocale() );
        }
        return getString( this.getClass(), getLocale(), "top-up-card-not-used" );
    }

    /**
     * Used status takes precedence over expiry; an expired card's message includes its formatted
     * expiry date, and a valid card shows just the date.
     */
    public String formatExpiryDate( final TopUpCard c ) {
        if ( c.isUsed() ) {
            return getString( this.getClass(), getLocale(), "top-up-card-used" );
        } else if ( c.isExpired() ) {
            return getString( this.getClass(), getLocale(), "top-up-card-expired", Formatter.formatStandardDate( c.getExpiryDate(), getLocale() ) );
        } else {
            return Formatter.formatStandardDate( c.getExpiryDate(), getLocale() );
        }
    }

    /**
     * A blank department is replaced by a localized placeholder so report groupings always have a
     * label.
     */
    public String formatDepartmentName( final String department ) {
        if ( StringUtils.isBlank( department ) ) {
            return getString( this.getClass(), getLocale(), "no-department" );
        }
        return department;
    }

    /**
     * A blank identifier becomes a localized placeholder; otherwise the identifier is returned as
     * is.
     */
    public String formatPhysicalPrinterID( final String ppID ) {
        if ( StringUtils.isBlank( ppID ) ) {
            return getString( this.getClass(), getLocale(), "no-physical-printer-identifier" );
        }
        return ppID;
    }

    /**
     * A blank office becomes a localized placeholder; otherwise the office is returned as is.
     */
    public String formatOfficeName( final String office ) {
        if ( StringUtils.isBlank( office ) ) {
            return getString( this.getClass(), getLocale(), "no-office" );
        }
        return office;
    }

    /**
     * The mode string itself is used as the message key, so it must match an entry in this class's
     * message bundle.
     */
    public String formatAccountSelectionMode( final String accountSelectionMode ) {
        return getString( this.getClass(), getLocale(), accountSelectionMode );
    }

    /**
     * The account type string is used directly as a message key, as in formatAccountSelectionMode.
     */
    public String formatChargedAccount( final String accountType ) {
        return getString( this.getClass(), getLocale(), accountType );
    }

    /**
     * Printer and network logs get localized labels; any other UsageLog subtype gets the literal
     * "Unknown", which is not localized. A non-UsageLog argument raises ClassCastException.
     */
    public String transactionUsageType( @Nullable final Object usageLogObject ) {
        if ( usageLogObject == null ) {
            return "";
        }
        final UsageLog usageLog = ( UsageLog ) usageLogObject;
        if ( usageLog instanceof PrinterUsageLog ) {
            return getString( this.getClass(), getLocale(), "printer-use" );
        } else if ( usageLog instanceof NetUsageLog ) {
            return getString( this.getClass(), getLocale(), "net-use" );
        } else {
            return "Unknown";
        }
    }

    /**
     * A null display name gives an empty string before the template check runs; a template
     * printer's name is replaced by a localized label.
     */
    public String printerName( @Nullable final String displayName, final String serverName, final String printerName ) {
        if ( displayName == null ) {
            return "";
        }
        if ( Printer.isTemplatePrinter( serverName, printerName ) ) {
            return getString( this.getClass(), getLocale(), "template-printer" );
        }
        return displayName;
    }

    /**
     * Takes element 1 of the server-and-printer split. Any exception, including an array too short
     * to have that element, is swallowed and null is returned.
     */
    @Nullable public String getPrinterNameFromDisplayName( final String displayName ) {
        String printerName = null;
        try {
            printerName = Printer.getServerAndPrinterNameFromDisplayName( displayName )[ 1 ];
        } catch ( final Exception ignored ) {
        }
        return printerName;
    }

    /**
     * Defaults to "/images/report-header3.png", switching to "/custom/report-header.png" when that
     * custom file exists. For PDF export the path becomes IMAGE_URL, a colon and the server port
     * followed by the path; for example, port P gives IMAGE_URL + ":P/custom/report-header.png".
     */
    public String getHeaderImage() {
        String imageLocation = "/" + STANDARD_FILE_FOLDER + "/" + HEADER_IMG;
        if ( CustomContent.fileExistsInWebDir( CUSTOM_IMG ) ) {
            imageLocation = "/custom/" + CUSTOM_IMG;
        }
        if ( getExportType() == ReportExportType.PDF ) {
            imageLocation = IMAGE_URL + ":" + ServerConfig.getInstance().getServerPort() + imageLocation;
        }
        return imageLocation;
    }

    /**
     * Adds a leading slash if the path lacks one. A file of that name in the custom web directory
     * overrides the path, and PDF export makes it absolute as getHeaderImage does. The custom
     * check and the custom path both use imagePath exactly as passed, not the slash-normalized
     * form.
     */
    public String getImage( String imagePath ) {
        String imageLocation;
        if ( imagePath.startsWith( "/" ) ) {
            imageLocation = imagePath;
        } else {
            imageLocation = "/" + imagePath;
        }
        if ( CustomContent.fileExistsInWebDir( imagePath ) ) {
            imageLocation = "/custom/" + imagePath;
        }
        if ( getExportType() == ReportExportType.PDF ) {
            imageLocation = IMAGE_URL + ":" + ServerConfig.getInstance().getServerPort() + imageLocation;
        }
        return imageLocation;
    }

    /**
     * Null gives an empty string; otherwise Group supplies the display form of the name in the
     * helper's locale.
     */
    public String groupName( @Nullable final String groupName ) {

        if ( groupName == null ) {
            return "";
        }

        return Group.getDisplayName( groupName, getLocale() );

    }

    /**
     * Reads the config flag on every call rather than caching it, so every PIN formatter above
     * follows the current setting.
     */
    public boolean isPinVisible() {
        return getConfigManager().getBoolean( "account.pin-is-visible" );
    }

    /**
     * Like isPinVisible, this is read from config on every call.
     */
    public boolean isUserCardNumberVisible() {
        return getConfigManager().getBoolean( "user.card-id-is-visible" );
    }

    /**
     * The argument must be a Printer. The count is the sum of the two lists' sizes; for example, 2
     * conversions and 1 filter produce the "filters-enabled" message with 3, while zero gives
     * "filters-none".
     */
    public String printerFiltersText( final Object printer ) {
        final List<PrintEventFilter> conversions = ( ( Printer ) printer ).getPrintEventConversions( true, false );
        final List<PrintEventFilter> filters = ( ( Printer ) printer ).getPrintEventFilters( true );
        final int totalEnabled = conversions.size() + filters.size();
        if ( totalEnabled > 0 ) {
            return getString( this.getClass(), getLocale(), "filters-enabled", Formatter.formatInteger( totalEnabled, getLocale() ) );
        }
        return getString( this.getClass(), getLocale(), "filters-none" );
    }

    /**
     * numFilters is unboxed for the comparison, so it must not be null.
     */
    public String filterText( final Integer numFilters ) {

        if ( numFilters > 0 ) {
            return getString( this.getClass(), getLocale(), "filters-enabled", Formatter.formatInteger( numFilters, getLocale() ) );
        }
        return getString( this.getClass(), getLocale(), "filters-none" );
    }

    /**
     * Compares by identity with the PrintJobType constants; any other value, including null, is
     * labelled as a print job.
     */
    public String formatJobType( final Object jobType ) {
        if ( jobType == PrintJobType.COPY ) {
            return getString( this.getClass(), getLocale(), "copy-job" );
        } else if ( jobType == PrintJobType.SCAN ) {
            return getString( this.getClass(), getLocale(), "scan-job" );
        } else if ( jobType == PrintJobType.FAX ) {
            return getString( this.getClass(), getLocale(), "fax-job" );
        }
        return getString( this.getClass(), getLocale(), "print-job" );
    }

    /**
     * Defaults to false when the config key is unset.
     */
    public Boolean isCustomPrinterFieldEnable() {
        return getConfigManager().getBoolean( "printer.custom-fields.enable", false );
    }

    public String getCustomPrinterFieldName( final int fieldNum ) {
        return customPrinterFieldName.getCustomPrinterFieldName( fieldNum );
    }

    /**
     * Custom sizes are described by their dimensions, formatted with the JVM default locale rather
     * than the helper's locale. The paper size must be non-null because equals is called on it.
     */
    public String pageSize( final Object log ) {
        final PrinterUsageLog printLog = ( PrinterUsageLog ) log;
        if ( printLog.getPaperSize().equals( PaperSizeEnum.CUSTOM ) ) {
            return printLog.dimensionsToString( Locale.getDefault() );
        }
        return printLog.getPaperSize().getDisplayName();
    }

    /**
     * Label and yes/no are both in the helper's locale, unlike formatBoolean, which uses
     * Locale.US.
     */
    public String duplex( final Object log ) {
        final PrinterUsageLog printLog = ( PrinterUsageLog ) log;
        return getString( this.getClass(), getLocale(), "duplex" ) + ": " + Formatter.formatBooleanYesNo( printLog.isDuplex(), getLocale() );
    }

    /**
     * Same pattern as duplex(), for the log's grayscale flag.
     */
    public String grayscale( final Object log ) {
        final PrinterUsageLog printLog = ( PrinterUsageLog ) log;
        return getString( this.getClass(), getLocale(), "gray-scale" ) + ": " + Formatter.formatBooleanYesNo( printLog.isGrayScale(), getLocale() );
    }

    /**
     * Collects only the notable attributes of a print log and joins them with ", ", returning an
     * empty string when none apply. For example, a colour job with 3 copies, non-estimated colour
     * pages, no denial, cancellation or refund, that was not invoiced, gives the copies,
     * colour-pages and not-invoiced entries in that order.
     */
    public String partialPrintLogAttribs( final Object log ) {
        final PrinterUsageLog printLog = ( PrinterUsageLog ) log;
        final List<String> l = new ArrayList<>();
        // One copy is the normal case, so the copy count appears only for two or more.
        if ( printLog.getCopies() > 1 ) {
            l.add( getString( this.getClass(), getLocale(), "copies" ) + ": " + Formatter.formatInteger( printLog.getCopies(), getLocale() ) );
        }
        // The colour page count is shown only for colour jobs whose colour count was measured
        // rather than estimated.
        if ( !( printLog.isGrayScale() || printLog.isColorPagesEstimated() ) ) {
            l.add(
                    getString( this.getClass(), getLocale(), "color-pages" ) + ": " + Formatter.formatInteger( printLog.getTotalColorPages(), getLocale() ) );
        }

        // Denial reasons that are cancellation types are left out here because the cancelled entry
        // below shows them.
        if ( !printLog.isUsageAllowed()
                && printLog.getDeniedReason() != null
                && !printLog.getDeniedReason().isCancellationType() ) {
            l.add( getString( this.getClass(), getLocale(), "denied" ) + " (" + printLog.getDeniedReason().getLocalizedName( getLocale() ) + ")" );
        }
        if ( printLog.isCancelled() ) {
            String msg;
            // Whether paper was produced chooses between the partial-cancellation and the
            // full-cancellation message.
            if ( printLog.getProducedPaper() ) {
                msg = getString( this.getClass(), getLocale(), "cancelled-partial" );
            } else {
                msg = getString( this.getClass(), getLocale(), "cancelled" );
            }
            if ( printLog.getDeniedReason() != null && printLog.getDeniedReason().isCancellationType() ) {
                msg += " (" + printLog.getDeniedReason().getLocalizedName( getLocale() ) + ")";
            }
            l.add( msg );
        }

        // NOT_CHARGED takes precedence over any refund; a null status adds nothing.
        final RefundStatusEnum refundStatus = printLog.getRefundStatus();
        if ( refundStatus == RefundStatusEnum.NOT_CHARGED ) {
            l.add( getString( this.getClass(), getLocale(), "not-charged" ) );
        } else if ( refundStatus != null && refundStatus.isAnyAmountRefunded() ) {
            l.add( getString( this.getClass(), getLocale(), "refunded" ) );
        }

        if ( !printLog.isInvoiced() ) {
            l.add( getString( this.getClass(), getLocale(), "not-invoiced" ) );
        }

        return StringUtils.join( l.toArray(), ", " );
    }

    public String formatDeviceStatus( final ExtDeviceStatus status ) {
        return status.getDisplayStringWithDetails( getLocale() );
    }

    /**
     * Always gives size, duplex and grayscale, adds copies when above one and document size when
     * positive, and always ends with client machine and printer language. A null or blank value
     * for either of the last two still adds its ", " separator with an empty field.
     */
    public String printLogAttribs( final Object log ) {
        final PrinterUsageLog printLog = ( PrinterUsageLog ) log;

        final StringBuilder result = new StringBuilder();
        if ( printLog.getPaperSize().equals( PaperSizeEnum.CUSTOM ) ) {
            result.append( printLog.dimensionsToString( Locale.getDefault() ) );
        } else {
            result.append( printLog.getPaperSize().getDisplayName() );
        }

        result.append( ", " ).append( getString( this.getClass(), getLocale(), "duplex" ) ).append( ": " ).append( Formatter.formatBooleanYesNo( printLog.isDuplex(), getLocale() ) );
        result.append( ", " ).append( getString( this.getClass(), getLocale(), "gray-scale" ) ).append( ": " ).append(
                Formatter.formatBooleanYesNo( printLog.isGrayScale(), getLocale() ) );
        if ( printLog.getCopies() > 1 ) {
            // _locale is the value getLocale returns, so these labels use the same locale as the
            // rest of the line.
            result.append( ", " ).append( getString( this.getClass(), _locale, "copies" ) ).append( ": " ).append( Formatter.formatInteger( printLog.getCopies(), _locale ) );
        }
        if ( printLog.getDocumentSizeKB() > 0 ) {
            // The KB figure goes into the message as a plain String.valueOf value, without locale
            // formatting.
            final String docSize = String.valueOf( printLog.getDocumentSizeKB() );
            result.append( ", " ).append( getString( this.getClass(), getLocale(), "size-kb", docSize ) );
        }
        result.append( ", " ).append( StringUtils.trimToEmpty( printLog.getClientMachine() ) );
        result.append( ", " ).append( StringUtils.trimToEmpty( printLog.getPrinterLanguage() ) );

        return result.toString();
    }

    /**
     * Delegate to ReportUtils method to identify report title
     */
    public String reportTitle() {
        // The title depends on the report ID and the model's report parameters, localized with the
        // helper's locale.
        return ReportUtils.getReportTitle( getReportId(), getReportModel().getReportParams(), getLocale() );
    }

    /**
     * A missing start date is shown with the "start" label, and a missing end date defaults to the
     * current moment. When the "period-1-to-date" parameter exists, the result is two lines for
     * the two comparison periods, and the overall range computed above is not used.
     */
    public String reportPeriod() {
        final DataParams params = getReportModel().getDataParams();
        final Date startDate = params.getFromDate();
        final Date endDate = params.getToDate();

        String fStartDate;
        if ( startDate == null ) {
            // This lookup passes no locale, unlike the other message lookups in this class.
            fStartDate = getString( this.getClass(), "start" );
        } else {
            fStartDate = formatDate( startDate );
        }
        final String fEndDate = formatDate( Objects.requireNonNullElseGet( endDate, Date::new ) );

        // Only the presence of the period-one end-date parameter is checked; all four period dates
        // are then formatted through formatDate, which returns an empty string for null.
        if ( params.paramExists( "period-1-to-date" ) ) {
            final String period1StartDate = formatDate( params.getParamPeriodOneFromDate() );
            final String period1EndDate = formatDate( params.getParamPeriodOneToDate() );
            final String period2StartDate = formatDate( params.getParamPeriodTwoFromDate() );
            final String period2EndDate = formatDate( params.getParamPeriodTwoToDate() );
            final String periodOne = getString( this.getClass(), getLocale(), "period1", period1StartDate, period1EndDate );
            final String periodTwo = getString( this.getClass(), getLocale(), "period2", period2StartDate, period2EndDate );
            return periodOne + "\n" + periodTwo;
        } else {
            return getString( this.getClass(), getLocale(), "period", fStartDate, fEndDate );
        }

    }

    /**
     * Date-and-time form of reportPeriod, with the same defaults for a missing start or end and no
     * two-period branch.
     */
    public String getReportPeriodDateTime() {
        final Date startDate = getReportModel().getDataParams().getFromDate();
        final Date endDate = getReportModel().getDataParams().getToDate();

        String fStartDate;
        if (startDate == null) {
            fStartDate = getString(this.getClass(), "start");
        } else {
            fStartDate = formatDateTime(startDate);
        }
        final String fEndDate = formatDateTime(Objects.requireNonNullElseGet(endDate, Date::new));

        return getString(this.getClass(), getLocale(), "period-long", fStartDate, fEndDate);
    }

    /**
     * Get maximum number of rows to return in a report
     */
    public int getMaxRows() {
        // Read from config on each call.
        return getConfigManager().getInteger( "reports.max-rows" );
    }

    /**
     * A null operand is treated as absent and the other is returned as the same object; two nulls
     * give null. Otherwise the sum is a Double, so 2 + 3 returns 5.0 even for Integer inputs.
     */
    @Nullable public Number nullSafeAdd( @Nullable final Number first, @Nullable final Number second ) {
        if ( first == null ) {
            return second;
        }
        if ( second == null ) {
            return first;
        }
        return first.doubleValue() + second.doubleValue();
    }

    /**
     * The tree count is sheets divided by the configured sheets per tree, with null sheets counted
     * as 0. Below one tree it is shown as a percentage with three decimals; for example, 4000
     * sheets at 8000 per tree gives 0.5, shown as 50. Otherwise it is shown as a tree count with
     * two decimals.
     */
    public String formatTreesConsumed( final Number sheets ) {
        final double sheetsPerTree = getConfigManager().getDouble( "environment.sheets-per-tree" );

        final double trees = doubleValue( sheets, 0 ) / sheetsPerTree;

        if ( trees < 1 ) {
            final String percentOfTree = Formatter.formatNumber( trees * 100, 3, getLocale() );
            return getString( this.getClass(), getLocale(), "ReportHelper.trees-percent", percentOfTree );
        } else {
            final String treesString = Formatter.formatNumber( trees, 2, getLocale() );
            return getString( this.getClass(), getLocale(), "ReportHelper.trees-unit", treesString );
        }
    }

    /**
     * Grams are the configured grams per sheet times sheets. Below 1000 the whole grams are shown,
     * with the cast truncating any fraction; otherwise kilograms with one decimal, for example 2.5
     * g × 600 sheets = 1500 g, shown as 1.5 kg.
     */
    public String formatC02Produced( final Number sheets ) {
        final double co2persheet = getConfigManager().getDouble( "environment.co2-grams-per-sheet" );

        final double gramsCO2 = co2persheet * doubleValue( sheets, 0 );

        if ( gramsCO2 < 1000 ) {
            final String gramsString = Formatter.formatInteger( ( int ) gramsCO2, getLocale() );
            return getString( this.getClass(), getLocale(), "ReportHelper.grams-co2", gramsString );
        } else {
            final String kgString = Formatter.formatNumber( gramsCO2 / 1000, 1, getLocale() );
            return getString( this.getClass(), getLocale(), "ReportHelper.kilograms-co2", kgString );
        }
    }

    public String formatEquivalentBulbHours( final Number sheets ) {
        final double watthoursPerSheet = getConfigManager().getDouble( "environment.watt-hours-per-sheet" );

        // Watt-hours divided by 60 gives the hours a 60 W bulb would run; for example, 3 Wh per
        // sheet × 100 sheets = 300 Wh, which gives 5.0 hours.
        final double hours = watthoursPerSheet * doubleValue( sheets, 0 ) / 60; // 60 Watt bulb

        final String hoursString = Formatter.formatNumber( hours, 1, getLocale() );
        return getString( this.getClass(), getLocale(), "ReportHelper.60W-bulb-hours", hoursString );
    }

    /**
     * Null sheets fall back to def, which is boxed to a Double for firstNonNull.
     */
    private static double doubleValue( final Number sheets, final double def ) {
        return MoreObjects.firstNonNull( sheets, def ).doubleValue();
    }

    /**
     * Utilizes height & width in millimeters and number of sheets to identify paper area in meters or feet
     */
    public Double getPaperArea( final Integer paperHeight, final Integer paperWidth, final Integer totalPages ) {
        // Multiplies millimetre dimensions by page count and divides by 1000², giving square
        // metres; for example, 297 × 210 × 10 = 623700 mm², which is 0.6237 m². A non-positive
        // height or width leaves the area at 0. None of the three arguments may be null because
        // they are unboxed.
        final double mmPerMetre = 1000.0;
        double area = 0;
        if (paperHeight > 0 && paperWidth > 0) {
            area = ( ( double ) paperHeight * paperWidth * totalPages ) / ( mmPerMetre * mmPerMetre );
        }

        // With inches as the default unit, square metres are converted to square feet (1 m² ≈
        // 10.7639 ft²). The unit is looked up with the JVM default locale, not the helper's
        // locale.
        if ( ServiceUtils.getDefaultLengthUnit( getConfigManager(), Locale.getDefault() ) == ServiceUtils.LengthUnitEnum.Inches ) {
            area = area * 10.7639104;
        }

        return area;
    }

    /**
     * Two fraction digits in the helper's locale; the area must not be null.
     */
    public String formatPaperArea( final Double area ) {
        return Formatter.formatNumber( area, 2, getLocale() );
    }

    /**
     * Zero and positive costs count as purchases; only negative costs count as deposits, so
     * exactly one of these two flags is true for any non-null cost.
     */
    public Boolean isWebCashierPurchaseCostVisible( final Double cost ) {
        return cost >= 0;
    }

    public Boolean isWebCashierDepositCostVisible( final Double cost ) {
        return cost < 0;
    }

    /**
     * Deposits are stored as negative costs and shown as positive amounts; for example, −5 is
     * formatted as 5.
     */
    public String formatWebCashierDepositAmount( final Double amount ) {
        return formatCost( amount * -1 );
    }

    /**
     * Splits a signed cost into debit and credit columns: for example, 7 gives debit 7 and credit
     * 0, and −5 gives debit 0 and credit 5.
     */
    public Double getDebitCost( final Double cost ) {
        return cost >= 0 ? cost : 0;
    }

    public Double getCreditCost( final Double cost ) {
        return cost < 0 ? -cost : 0;
    }

    /**
     * Utilizes height in millimeters and number of sheets to identify paper length in meters or feet
     */
    public Double getPaperLength( final Integer lengthMM, final Integer totalPages ) {

        // Millimetres times page count divided by 1000 gives metres; for example, 300 mm × 4 pages
        // = 1.2 m. Neither argument may be null.
        final double mmPerMetre = 1000.0;
        double lengthM = ( ( double ) lengthMM * totalPages ) / ( mmPerMetre );
        if ( ServiceUtils.getDefaultLengthUnit( getConfigManager(), Locale.getDefault() ) == ServiceUtils.LengthUnitEnum.Inches ) {
            // With inches as the default unit, metres are converted to feet (1 m ≈ 3.2808 ft), so
            // 1.2 m is about 3.94 ft.
            double lengthFT = ( lengthM * 3.2808399 );
            return lengthFT;
        }
        return lengthM;
    }

    /**
     * Two fraction digits in the helper's locale; the length must not be null.
     */
    public String formatPaperLength( final Double length ) {
        return Formatter.formatNumber( length, 2, getLocale() );
    }

    /**
     * Based on language and length unit settings for Paper Area units returned in message in meters or feet
     */
    public String getPaperAreaHeader() {
        // Uses the same unit test as getPaperArea, so the column header's unit matches the numbers
        // beneath it.
        if ( ServiceUtils.getDefaultLengthUnit( getConfigManager(), Locale.getDefault() ) == ServiceUtils.LengthUnitEnum.Inches ) {
            return getString( this.getClass(), getLocale(), "paper-area-ft2" );
        } else {
            return getString( this.getClass(), getLocale(), "paper-area-m2" );
        }
    }

    /**
     * Based on language and length unit settings for Paper Length units returned in message in meters or feet
     */
    public String getPaperLengthHeader() {
        // Uses the same unit test as getPaperLength, so the column header's unit matches the
        // numbers beneath it.
        if ( ServiceUtils.getDefaultLengthUnit( getConfigManager(), Locale.getDefault() ) == ServiceUtils.LengthUnitEnum.Inches ) {
            return getString( this.getClass(), getLocale(), "paper-length-ft" );
        } else {
            return getString( this.getClass(), getLocale(), "paper-length-m" );
        }
    }

    public String getScanActionID( final Number scanActionID ) {

        // The argument is cast to Long, so it must be a Long at runtime; a negative ID gives an
        // empty string.
        if ( ( Long ) scanActionID < 0 ) {
            return "";
        }
        return String.valueOf( scanActionID );
    }

    public String getScanActionCategory( final String scanActionType ) {

        // A blank action type gives the native category. Otherwise the email, copy (folder), cloud
        // and fax checks run in that order, and any type matching none of them falls into the
        // other category.
        if ( StringUtils.isNotBlank( scanActionType ) ) {
            final ScanActionTypeEnum scanActionTypeEnum = ScanActionTypeEnum.getEnum( scanActionType );
            if ( ScanActionTypeEnum.isEmailAction( scanActionTypeEnum ) ) {
                return getString( this.getClass(), getLocale(), "email-category" );
            } else if ( ScanActionTypeEnum.isCopyAction( scanActionTypeEnum ) ) {
                return getString( this.getClass(), getLocale(), "folder-category" );
            } else if ( ScanActionTypeEnum.isCloudAction( scanActionTypeEnum ) ) {
                return getString( this.getClass(), getLocale(), "cloud-category" );
            } else if ( ScanActionTypeEnum.isFaxAction( scanActionTypeEnum ) ) {
                return getString( this.getClass(), getLocale(), "fax-category" );
            } else {
                return getString( this.getClass(), getLocale(), "other-category" );
            }
        }
        return getString( this.getClass(), getLocale(), "native-category" );
    }

    public void flushAndClearSession() {
        // Delegates to the config manager, which owns the session being flushed and cleared.
        getConfigManager().flushAndClearSession();
    }



    public ReportDefinition getReportDef() {
        return _reportDef;
    }

    public ReportID getReportId() {
        // The report ID comes from the report definition, not from the report model.
        return getReportDef().getReportID();
    }

    public Locale getLocale() {
        return _locale;
    }

    public String getJasperTemplateName() {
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
