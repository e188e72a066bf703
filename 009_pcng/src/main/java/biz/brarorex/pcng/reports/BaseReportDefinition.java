/*
 * Supplies report definitions with the service managers they query, and turns a report's request
 * parameters into query filter objects. The managers are plain fields filled through setters. The
 * filter builders call the account, user, group and printer managers directly, so those managers
 * must be set before any builder runs. Each builder starts from a filter already stored under the
 * "filter" parameter if there is one, or else from a new filter, and then applies each present
 * parameter on top of it. The date steps work in both directions, and the small helpers return new
 * parameter-definition arrays rather than changing the ones passed in.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionDirection;
import biz.brarorex.pcng.domain.AccountTransactionFilter;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.CancelledEnum;
import biz.brarorex.pcng.domain.DeniedEnum;
import biz.brarorex.pcng.domain.DuplexEnum;
import biz.brarorex.pcng.domain.GrayScaleEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.InvoicedEnum;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobProtocol;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrintedEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.RefundedEnum;
import biz.brarorex.pcng.domain.ReleaseNotPrintedReasonEnum;
import biz.brarorex.pcng.domain.RestrictionStatusEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.domain.WebCashierFilter;
import biz.brarorex.pcng.domain.WebCashierOrderType;
import biz.brarorex.pcng.domain.WebPrintEnum;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.TopUpCardManager;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.WebCashierManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Common base class boilerplate for report definition.
 */
public abstract class BaseReportDefinition implements ReportDefinition {

    /**
     * Shared by all subclasses; in this class it only records at debug level that user accounts
     * were included in a print log filter.
     */
    private static final Logger logger = Logger.getLogger(BaseReportDefinition.class);

    /**
     * Each manager field starts as null and stays null until its setter is called; no getter
     * checks for null, so a filter builder that needs an unset manager fails when it first
     * dereferences it.
     */
    private AccountManager _accountManager;
    private ConfigManager _configManager;
    private GroupManager _groupManager;
    private PrinterManager _printerManager;
    private UsageLogManager _usageLogManager;
    private UserManager _userManager;
    private TopUpCardManager _topUpCardManager;
    private ExtDeviceManager _extDeviceManager;
    private UserAccountConfigManager _userAccountConfigManager;
    private WebCashierManager _webCashierManager;

    /**
     * Does nothing, because every dependency arrives later through the setters.
     */
    public BaseReportDefinition() {
        // Intentionally blank
    }

    /**
     * {@inheritDoc}
     */
    public abstract ReportID getReportID();

    /**
     * {@inheritDoc}
     */
    public abstract String getJasperTemplateName();

    /**
     * {@inheritDoc}
     */
    public abstract DataProvider getDataProvider();

    /**
     * {@inheritDoc}
     */
    public abstract CSVDataConverter getCsvDataConverter();

    /**
     * Override if there are sub-reports to include.
     *
     * {@inheritDoc}
     */
    public Map<String, String> getSubreportsToInclude() {
        // Collections.emptyMap returns a shared map that cannot be modified, so callers must not
        // try to add entries to the default result.
        return Collections.emptyMap();
    }

    /**
     * {@inheritDoc}
     */
    public abstract ParamDefinition[] getParamDefinitions();

    /**
     * {@inheritDoc}
     */
    public String getDefaultTitle(Locale locale) {
        // The title is derived only from the subclass's report ID and the requested locale, so a
        // subclass that overrides nothing here still gets a localized title.
        return ReportUtils.getDefaultReportTitle(getReportID(), locale);
    }

    /**
     * {@inheritDoc}
     */
    public ReportParams getDefaultReportParams() {
        // A null result means this definition offers no preset parameters; subclasses override
        // this to supply them.
        return null;
    }

    /**
     * @return The account manager to query.
     */
    public AccountManager getAccountManager() {
        // The print log and transaction filters use this to resolve shared account names to stored
        // accounts.
        return _accountManager;
    }

    /**
     * @param accountManager The account manager to set.
     */
    public void setAccountManager(AccountManager accountManager) {
        // Must be set before getPrintLogFilter or getTransactionsFilter receive account name
        // parameters.
        _accountManager = accountManager;
    }

    /**
     * @return Config manager.
     */
    public ConfigManager getConfigManager() {
        // Returned as set; no method in this class reads it.
        return _configManager;
    }

    /**
     * @param configManager The config manager.
     */
    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    /**
     * @return Group manager.
     */
    public GroupManager getGroupManager() {
        // The print log, user list and transaction filters use this to turn a group name into its
        // display name.
        return _groupManager;
    }

    /**
     * @param groupManager The group manager to set.
     */
    public void setGroupManager(GroupManager groupManager) {
        // Needed by every builder that handles the "group-name" parameter.
        _groupManager = groupManager;
    }

    /**
     * @return The printer manager.
     */
    public PrinterManager getPrinterManager() {
        // appendCustomPrinterFieldPrams and the device-name lookup in getTransactionsFilter read
        // this.
        return _printerManager;
    }

    /**
     * @param printerManager Printer manager.
     */
    public void setPrinterManager(PrinterManager printerManager) {
        // Must be set before custom printer fields are appended or a transaction filter resolves a
        // device by name.
        _printerManager = printerManager;
    }

    /**
     * @return Usage log manager.
     */
    public UsageLogManager getUsageLogManager() {
        // Returned as set; no method in this class reads it.
        return _usageLogManager;
    }

    /**
     * @param usageLogManager Usage log manager.
     */
    public void setUsageLogManager(UsageLogManager usageLogManager) {
        _usageLogManager = usageLogManager;
    }

    /**
     * @return User manager.
     */
    public UserManager getUserManager() {
        // The print log and transaction filters use this to resolve a user name to a stored user.
        return _userManager;
    }

    /**
     * @param userManager User manager.
     */
    public void setUserManager(UserManager userManager) {
        // Needed wherever a "user-name" or "any-account-name" parameter is resolved to a user.
        _userManager = userManager;
    }

    /**
     * @return The top up card manager.
     */
    public TopUpCardManager getTopUpCardManager() {
        // Returned as set; no method in this class reads it.
        return _topUpCardManager;
    }

    /**
     * @param topUpCardManager The top up card manager.
     */
    public void setTopUpCardManager(final TopUpCardManager topUpCardManager) {
        _topUpCardManager = topUpCardManager;
    }

    /**
     * Append a report param.
     */
    protected ParamDefinition[] appendReportParam(
            final ParamDefinition[] oldParams,
            final ParamDefinition newParam) {
        // ArrayUtils.add builds a new array one element longer with newParam last, so oldParams
        // itself is left unchanged and callers must use the returned array.
        return (ParamDefinition[]) ArrayUtils.add(oldParams, newParam);
    }

    /**
     * If custom printer fields are enabled, appends the fields to the list of report params.
     * @param oldParams To append additional params to.
     * @return New params.
     */
    protected ParamDefinition[] appendCustomPrinterFieldPrams(final ParamDefinition[] oldParams) {
        // Copies the existing definitions into a list first, so that custom fields can be added
        // without changing the caller's array.
        List<ParamDefinition> defs = new ArrayList<ParamDefinition>();

        for (int i = 0; i < oldParams.length; i++) {
            defs.add(oldParams[i]);
        }

        // When custom printer fields are disabled, the result is simply a copy of oldParams.
        if (getPrinterManager().isCustomPrinterFieldEnable()) {
            // Slots are numbered 1 to 6, matching the six printer-custom-field parameters read by
            // getPrintLogFilter and getPrinterListFilter.
            for (int i = 1; i <= 6; i++) {
                // The configured name of a slot becomes the label the user sees.
                String customFieldName = getPrinterManager().getCustomPrinterFieldName(i);

                // Slots with a blank name are skipped, so the numbering can have gaps; for
                // example, if only slots 2 and 5 have names, just printer-custom-field2 and
                // printer-custom-field5 are added.
                if (StringUtils.isNotBlank(customFieldName)) {
                    // The parameter name is built from the slot number so that it matches the keys
                    // the filter builders look up.
                    final ParamDefinition customPrinterField = new ParamDefinition(
                            "printer-custom-field"
                            + Integer.toString(i), String.class, true);

                    // The description is left empty because the label alone identifies the field.
                    customPrinterField.setLabelAndDescription(customFieldName, "");

                    defs.add(customPrinterField);
                }
            }
        }

        // A zero-length array argument lets toArray allocate a correctly typed array of the list's
        // size.
        return defs.toArray(new ParamDefinition[0]);

    }

    /**
     * Remove a report param.
     */
    protected ParamDefinition[] removeReportParam(
            final ParamDefinition[] oldParams,
            final String paramName) {
        // Working on a clone keeps the caller's array unchanged even when no definition matches.
        ParamDefinition[] newParams = (ParamDefinition[]) ArrayUtils.clone(oldParams);

        for (int i = 0; i < newParams.length; i++) {
            // Names are compared ignoring case, so "User-Name" removes a definition named
            // "user-name".
            if (newParams[i].getName().equalsIgnoreCase(paramName)) {
                // ArrayUtils.remove returns a new, shorter array in which later elements shift
                // down one place, so the loop index no longer lines up with the old positions.
                newParams = (ParamDefinition[]) ArrayUtils.remove(newParams, i);

                // Stopping after the first match means only one definition is removed; any later
                // definition with the same name stays.
                break;
            }
        }

        // If nothing matched, the result is the unmodified clone.
        return newParams;
    }

    /**
     * <p>Constructs a filter from the information in the given report
     * params. Additionally, it also properly updates the report params with the
     * filter information, to, for example, display information about the filter in
     * the report.</p>
     *
     * @param params To produce the filter.
     * @return A new filter.
     */
    public PrinterUsageLogFilter getPrintLogFilter(final DataParams params) {

        // A filter the caller put into the parameters takes priority over a new one; the flag
        // below records which case applies, because some later steps depend on it.
        PrinterUsageLogFilter filter = (PrinterUsageLogFilter) params.getParam("filter");
        boolean filterProvided = true;
        if (filter == null) {
            filter = new PrinterUsageLogFilter();
            filterProvided = false;
        }

        // An explicit from-date parameter overrides the filter's minimum date; otherwise the
        // filter's date is copied back into the parameters so the report can still show the range
        // used.
        if (params.paramExists("from-date")) {
            filter.setMinDate(params.getFromDate());
        } else if (filter.getMinDate() != null) {
            params.setFromDate(filter.getMinDate());
        }

        // Works the same way as the from-date step, but for the upper bound.
        if (params.paramExists("to-date")) {
            filter.setMaxDate(params.getToDate());
        } else if (filter.getMaxDate() != null) {
            params.setToDate(filter.getMaxDate());
        }

        // Clearing the associated type removes any personal-or-shared restriction a supplied
        // filter carried.
        if (BooleanUtils.isTrue(params.getBoolean("include-user-accounts"))) {
            logger.debug("Include user accounts in print logs reports.");

            filter.setAssociatedWithType(null);
        }

        // Runs after the include-user-accounts step, so an explicit account type wins even when
        // user accounts were also requested.
        if (params.getParam("allocated-account-type") != null) {
            filter.setAssociatedWithType((PersonalOrSharedEnum) params.getParam("allocated-account-type"));
        }

        // If both job-type and job-type-all are present, job-type-all is applied second and wins.
        if (params.getParam("job-type") != null) {
            filter.setJobType((PrintJobType) params.getParam("job-type"));
        }
        if (params.getParam("job-type-all") != null) {
            filter.setJobType((PrintJobType) params.getParam("job-type-all"));
        }

        if (params.getParam("invoiced") != null) {
            // Any invoiced value other than INVOICED sets invoicedOnly to false rather than
            // leaving it unset.
            if ((InvoicedEnum) params.getParam("invoiced") == InvoicedEnum.INVOICED) {
                filter.setInvoicedOnly(true);
            } else {
                filter.setInvoicedOnly(false);
            }
        }

        // The parameter may name several accounts; each one is resolved on its own and all of them
        // are collected into a single list.
        if (StringUtils.isNotBlank(params.getString("account-name"))) {
            // Parse the account name(s) into parent and sub-account parts.
            final List<String> listAccountNames =
                    ReportUtils.createListFromReportParam(params.getString("account-name"));
            final List<Account> accountList = new ArrayList<Account>();

            for (String fullAccountName : listAccountNames) {
                // The display name is split into a parent part and a sub-account part, and both
                // parts are used in the lookup.
                final String[] accountName = Account.splitSharedAccountDisplayName(fullAccountName);
                final Account account = getAccountManager().getSharedAccountByName(accountName[0], accountName[1]);
                if (account != null) {
                    accountList.add(account);
                } else {
                   // Otherwise the user may have specified an account that we
                   // don't know about.
                   // To ensure there are no matching records, we inject a dummy
                   // account with an invalid ID.
                    Account tempAccount = new Account();
                    // The dummy's parent name is the whole parameter text, not the single entry
                    // that failed to resolve.
                    tempAccount.setParentName(params.getString("account-name"));
                    // The dummy stays in the list, so one unknown name among several known ones
                    // still adds an entry that resolves to no account.
                    tempAccount.setId(-1L);
                    accountList.add(tempAccount);
                }

            }
            // This replaces any associated accounts a supplied filter already had.
            filter.setAssociatedAccounts(accountList);
        }

        // A full account code takes precedence; the parent-account-code parameter is only
        // consulted when the full code is blank.
        if (StringUtils.isNotBlank(params.getString("full-account-code"))) {
            // The full code is split into a parent code and a sub-account code, which are set
            // separately.
            String[] accountCode = Account.splitSharedAccountDisplayCode(
                                                params.getString("full-account-code"));
            filter.setAssociatedParentAccountCode(accountCode[0]);
            filter.setAssociatedSubAccountCode(accountCode[1]);
        } else if (StringUtils.isNotBlank(params.getString("parent-account-code"))) {
            String parentAccountCode = params.getString("parent-account-code");
            filter.setAssociatedParentAccountCode(parentAccountCode);
        }

        if (StringUtils.isNotBlank(params.getString("department-list"))) {
            final List<String> departmentList =
                            ReportUtils.createListFromReportParam(params.getString("department-list"));
            // The comma-style list text is turned into separate entries by ReportUtils before it
            // is set.
            filter.setDepartmentList(departmentList);
        }
        if (StringUtils.isNotBlank(params.getString("office-list"))) {
            final List<String> officeList =
                            ReportUtils.createListFromReportParam(params.getString("office-list"));
            filter.setOfficeList(officeList);
        }

        if (StringUtils.isNotBlank(params.getString("parent-account-name"))) {
            // The null second argument asks for the parent account itself, not one of its
            // sub-accounts.
            final Account parentAccount = getAccountManager().getSharedAccountByName(
                                            params.getString("parent-account-name"), null);

            // An unknown parent name gets a dummy account with id -1 instead of leaving the filter
            // unrestricted.
            if (parentAccount == null) {
                Account tempAccount = new Account();
                tempAccount.setId(-1L);
                tempAccount.setParentName(params.getString("parent-account-name"));
                filter.setAssociatedParentAccount(tempAccount);
            } else {
                filter.setAssociatedParentAccount(parentAccount);
            }
        }

        if (StringUtils.isNotBlank(params.getString("group-name"))) {
            // A known group is stored under its display name; an unknown name is passed on as
            // typed.
            final Group group = getGroupManager().getGroup(params.getString("group-name"));
            if (group == null) {
                filter.setGroupName(params.getString("group-name"));
            } else {
                filter.setGroupName(group.getDisplayName());
            }

            // The internal-users group is recognized by its display name in both US English and
            // the server's default locale, and is then replaced by the fixed marker string no
            // matter what the lookup returned.
            if (params.getString("group-name").equalsIgnoreCase(Group.getInternalUsersDisplayName(Locale.US))
                || params.getString("group-name").equalsIgnoreCase(
                        Group.getInternalUsersDisplayName(Locale.getDefault()))) {
                filter.setGroupName("!!Internal Users!!");
            }
        }
        if (StringUtils.isNotBlank(params.getString("server-name"))) {
            // These three values are passed on unchanged, unlike the document-name and
            // client-machine values further down, which get percent signs added.
            filter.setLikeServerName(params.getString("server-name"));
        }
        if (StringUtils.isNotBlank(params.getString("printer-name"))) {
            filter.setLikePrinterName(params.getString("printer-name"));
        }
        if (StringUtils.isNotBlank(params.getString("printer-location"))) {
            filter.setLikePrinterLocation(params.getString("printer-location"));
        }

        if (params.getParam("printer-list") != null) {

            // This is an unchecked cast: the parameter is trusted to hold a list of Long printer
            // ids.
            List<Long> spListIds = (List<Long>) params.getParam("printer-list");

            filter.setPrinterList(spListIds);

        }

        if (StringUtils.isNotBlank(params.getString("user-name"))) {
            // Works the same way as the account lookup: an unknown user name becomes a dummy user
            // with id -1 that keeps the typed name.
            final User user = getUserManager().getUser(params.getString("user-name"));
            if (user == null) {
               // Unknown user: inject a dummy user so that no records match.
                User tempUser = new User();
                tempUser.setId(-1L);
                tempUser.setUserName(params.getString("user-name"));
                filter.setUser(tempUser);
            } else {
                filter.setUser(user);
            }
        }
        if (StringUtils.isNotBlank(params.getString("document-name"))) {
            // The value is wrapped in a percent sign on each side before it is stored, and the
            // client-machine value below is handled the same way.
            filter.setLikeDocumentName("%" + params.getString("document-name") + "%");
        }

        if (StringUtils.isNotBlank(params.getString("client-machine"))) {
            filter.setLikeClientMachine("%" + params.getString("client-machine") + "%");
        }

        // The enum value from the parameter is passed on as is, with no ANY case to translate.
        if (params.getParam("paper-size") != null) {
            filter.setPaperSize((PaperSizeEnum) params.getParam("paper-size"));
        }
        if (params.getParam("duplex") != null) {
            // Any duplex value other than DUPLEX sets duplex to false.
            if ((DuplexEnum) params.getParam("duplex") == DuplexEnum.DUPLEX) {
                filter.setDuplex(true);
            } else {
                filter.setDuplex(false);
            }
        }
        if (params.getParam("grayscale") != null) {
            // Any grayscale value other than GRAYSCALE sets grayscale to false.
            if ((GrayScaleEnum) params.getParam("grayscale") == GrayScaleEnum.GRAYSCALE) {
                filter.setGrayscale(true);
            } else {
                filter.setGrayscale(false);
            }
        }
        // This is a three-way choice: ANY clears the setting to null, CANCELLED sets true, and any
        // other value sets false.
        if (params.getParam("cancelled") != null) {
            if (params.getParam("cancelled") != CancelledEnum.ANY) {
                if ((CancelledEnum) params.getParam("cancelled") == CancelledEnum.CANCELLED) {
                    filter.setCancelled(true);
                } else {
                    filter.setCancelled(false);
                }
            } else {
                filter.setCancelled(null);
            }
        }

        // ANY turns protocol filtering off. YES turns it on with the web print protocol. Any other
        // value turns it on with a null protocol.
        if (params.getParam("web-print") != null) {
            if (params.getParam("web-print") != WebPrintEnum.ANY) {
                filter.setFilterProtocol(Boolean.TRUE);
                if (params.getParam("web-print") == WebPrintEnum.YES) {
                    filter.setProtocol(PrintJobProtocol.WEB_PRINT);
                } else {
                    filter.setProtocol(null);
                }
            } else {
                filter.setFilterProtocol(Boolean.FALSE);
            }
        }

        // The refunded, printed and denied steps run only when no filter was supplied, so a
        // supplied filter keeps its own values for these three settings.
        if (!filterProvided && params.getParam("refunded") != null) {
            if (params.getParam("refunded") != RefundedEnum.ANY) {
                if ((RefundedEnum) params.getParam("refunded") == RefundedEnum.REFUNDED) {
                    filter.setRefunded(true);
                } else {
                    filter.setRefunded(false);
                }
            } else {
                filter.setRefunded(null);
            }
        }
        if (!filterProvided && params.getParam("printed") != null) {
            if (params.getParam("printed") != PrintedEnum.ANY) {
                // PRINTED maps to producedPaper true, ANY maps to null, and any other value maps
                // to false.
                if ((PrintedEnum) params.getParam("printed") == PrintedEnum.PRINTED) {
                    filter.setProducedPaper(true);
                } else {
                    filter.setProducedPaper(false);
                }
            } else {
                 filter.setProducedPaper(null);
            }
        }

        if (!filterProvided && params.getParam("denied") != null) {
            // The meaning is inverted: DENIED sets allowed to false, and any non-ANY value other
            // than DENIED sets allowed to true.
            if (params.getParam("denied") != DeniedEnum.ANY) {
                if ((DeniedEnum) params.getParam("denied") == DeniedEnum.DENIED) {
                    filter.setAllowed(false);
                } else {
                    filter.setAllowed(true);
                }
            } else {
                 filter.setAllowed(null);
            }
        }

        // Unlike the three steps above, this one applies whether or not a filter was supplied.
        if (params.getParam("refund-status") != null) {
            filter.setRefundStatus((RefundStatusEnum) params.getParam("refund-status"));
        }

        // From here on the checks are only for null, so an empty or blank string is still applied,
        // whereas getPrinterListFilter ignores blank custom-field values.
        if (params.getString("printer-group") != null) {
            filter.setPrinterGroup(params.getString("printer-group"));
        }
        // These keys are the ones appendCustomPrinterFieldPrams creates, one for each configured
        // slot.
        if (params.getString("printer-custom-field1") != null) {
            filter.setPrinterCustomField1(params.getString("printer-custom-field1"));
        }
        if (params.getString("printer-custom-field2") != null) {
            filter.setPrinterCustomField2(params.getString("printer-custom-field2"));
        }
        if (params.getString("printer-custom-field3") != null) {
            filter.setPrinterCustomField3(params.getString("printer-custom-field3"));
        }
        if (params.getString("printer-custom-field4") != null) {
            filter.setPrinterCustomField4(params.getString("printer-custom-field4"));
        }
        if (params.getString("printer-custom-field5") != null) {
            filter.setPrinterCustomField5(params.getString("printer-custom-field5"));
        }
        if (params.getString("printer-custom-field6") != null) {
            filter.setPrinterCustomField6(params.getString("printer-custom-field6"));
        }
        if (params.getParam("release-not-printed-reason") != null) {
            filter.setReleaseNotPrintedReason(
                    (ReleaseNotPrintedReasonEnum) params.getParam("release-not-printed-reason"));
        }
        if (params.getParam("produced-output") != null) {
            // The parameter must already hold a Boolean; a null value skips this step, leaving the
            // filter's current setting in place.
            filter.setProducedOutput((Boolean) params.getParam("produced-output"));
        }
        return filter;
    }

    /**
     * <p>Constructs a filter from the information in the given report
     * params. Additionally, it also properly updates the report params with the
     * filter information, to, for example, display information about the filter in
     * the report.
     *
     *
     * @param params To extract the filter.
     * @return A new filter.
     */
    public WebCashierFilter getWebCashierFilter(final DataParams params) {

        // This builder has no flag for a supplied filter, so every step below can overwrite a
        // supplied filter's values.
        WebCashierFilter filter = (WebCashierFilter) params.getParam("filter");
        if (filter == null) {
            filter = new WebCashierFilter();
        }

        // Uses the same two-way date exchange as getPrintLogFilter: a parameter overrides the
        // filter, and otherwise a filter date is copied back into the parameters.
        if (params.paramExists("from-date")) {
            filter.setMinDate(params.getFromDate());
        } else if (filter.getMinDate() != null) {
            params.setFromDate(filter.getMinDate());
        }

        if (params.paramExists("to-date")) {
            filter.setMaxDate(params.getToDate());
        } else if (filter.getMaxDate() != null) {
            params.setToDate(filter.getMaxDate());
        }

        // The cashier name is stored as the person who made the transaction; it is not looked up
        // as a user.
        if (StringUtils.isNotBlank(params.getString("cashier"))) {
            filter.setTransactedBy(params.getString("cashier"));
        }
        if (params.getParam("order-type") != null) {
            filter.setOrderType((WebCashierOrderType) params.getParam("order-type"));
        }
        if (StringUtils.isNotBlank(params.getString("transaction-comment"))) {
            filter.setLikeCommentText(params.getString("transaction-comment"));
        }
        if (params.getParam("account-type") != null) {
            filter.setAssociatedAccountType((PersonalOrSharedEnum) params.getParam("account-type"));
        }

        // The user name is stored as text, without the lookup and dummy-user step used in the
        // print log filter.
        if (StringUtils.isNotBlank(params.getString("user-name"))) {
            filter.setUsername(params.getString("user-name"));
        }

        if (StringUtils.isNotBlank(params.getString("receipt-number"))) {
            filter.setReceiptNumber(params.getString("receipt-number"));
        }

        if (StringUtils.isNotBlank(params.getString("item-name"))) {
            filter.setItemName(params.getString("item-name"));
        }

        if (StringUtils.isNotBlank(params.getString("payment-method"))) {
            filter.setPaymentType(params.getString("payment-method"));
        }

        return filter;
    }

    /**
     * Construct printer list filter from the data parameters.
     * @param params To extract the filter from.
     * @return Filter.
     */
    public PrinterFilter getPrinterListFilter(final DataParams params) {

        // Runs on every call, supplied filter or not: templates are always left out and external
        // devices always excluded.
        PrinterFilter filter = (PrinterFilter) params.getParam("filter");
        if (filter == null) {
            filter = new PrinterFilter();
        }

        filter.setIncludeTemplate(false);
        filter.setExcludeExtDevices(true);

        // Only non-blank values are applied here, so an empty custom-field parameter leaves the
        // filter's current value alone.
        if (StringUtils.isNotBlank(params.getString("server-name"))) {
            filter.setServerName(params.getString("server-name"));
        }

        if (StringUtils.isNotBlank(params.getString("printer-location"))) {
            filter.setLikeLocation(params.getString("printer-location"));
        }
        if (StringUtils.isNotBlank(params.getString("printer-custom-field1"))) {
            filter.setCustomField1(params.getString("printer-custom-field1"));
        }
        if (StringUtils.isNotBlank(params.getString("printer-custom-field2"))) {
            filter.setCustomField2(params.getString("printer-custom-field2"));
        }
        if (StringUtils.isNotBlank(params.getString("printer-custom-field3"))) {
            filter.setCustomField3(params.getString("printer-custom-field3"));
        }
        if (StringUtils.isNotBlank(params.getString("printer-custom-field4"))) {
            filter.setCustomField4(params.getString("printer-custom-field4"));
        }
        if (StringUtils.isNotBlank(params.getString("printer-custom-field5"))) {
            filter.setCustomField5(params.getString("printer-custom-field5"));
        }
        if (StringUtils.isNotBlank(params.getString("printer-custom-field6"))) {
            filter.setCustomField6(params.getString("printer-custom-field6"));
        }

        return filter;
    }

    /**
     * Construct user list filter from the data parameters. We use the internal
     * {@link biz.brarorex.pcng.domain.UserListFilter}.
     *
     * @param params To extract the filter from.
     * @return Filter.
     */
    public UserListFilter getUserListFilter(final DataParams params) {

        // No date range is applied here; activity dates come from their own parameters below.
        UserListFilter filter = (UserListFilter) params.getParam("filter");
        if (filter == null) {
            filter = new UserListFilter();
        }

        if (StringUtils.isNotBlank(params.getString("user-name"))) {
            // The name match is also limited to user names only, so the same text is not searched
            // in other name fields.
            filter.setLikeName(params.getString("user-name"));
            filter.setLikeNameSearchesUserNameOnly(true);
        }

        if (StringUtils.isNotBlank(params.getString("department-list"))) {
            final List<String> departmentList =
                            ReportUtils.createListFromReportParam(params.getString("department-list"));
            filter.setDepartmentList(departmentList);
        }

        if (StringUtils.isNotBlank(params.getString("office-list"))) {
            final List<String> officeList =
                            ReportUtils.createListFromReportParam(params.getString("office-list"));
            filter.setOfficeList(officeList);
        }

        // Handles group names the same way as getPrintLogFilter, including replacement by the
        // internal-users marker.
        if (StringUtils.isNotBlank(params.getString("group-name"))) {
            final Group group = getGroupManager().getGroup(params.getString("group-name"));
            if (group == null) {
                filter.setGroupName(params.getString("group-name"));
            } else {
                filter.setGroupName(group.getDisplayName());
            }

            if (params.getString("group-name").equalsIgnoreCase(Group.getInternalUsersDisplayName(Locale.US))
                || params.getString("group-name").equalsIgnoreCase(
                        Group.getInternalUsersDisplayName(Locale.getDefault()))) {
                filter.setGroupName("!!Internal Users!!");
            }
        }
        if (StringUtils.isNotBlank(params.getString("notes"))) {
            filter.setLikeNotes(params.getString("notes"));
        }

        // Each activity bound is set only when its date parameter is present, so either end of the
        // range can stay open.
        if (params.getDate("last-user-activity-after-date") != null) {
            filter.setMinActivityDate(params.getDate("last-user-activity-after-date"));
        }

        if (params.getDate("last-user-activity-before-date") != null) {
            filter.setMaxActivityDate(params.getDate("last-user-activity-before-date"));
        }

        if (params.getParam("show-only-users-with-no-activity") != null) {
            // The meaning is inverted: true for show-only-users-with-no-activity gives hasActivity
            // false. getBoolean must not return null here, because the result is unboxed for the
            // negation.
            filter.setHasActivity(!params.getBoolean("show-only-users-with-no-activity"));
        }
        if (params.getParam("show-users-with-no-card-number") != null) {
            filter.setUsersWithNoCardNumber(params.getBoolean("show-users-with-no-card-number"));
        }
        if (params.getParam("restriction-status") != null) {
            // YES sets restriction status to true, and any other value sets it to false.
            if ((RestrictionStatusEnum) params.getParam("restriction-status") == RestrictionStatusEnum.YES) {
                filter.setAccountRestrictionStatus(true);
            } else {
                filter.setAccountRestrictionStatus(false);
            }
        }

        // The balance parameters must hold Double values; either bound may be left out for an open
        // range.
        if ((Double) params.getParam("min-balance") != null) {
            filter.setMinBalance((Double) params.getParam("min-balance"));
        }

        if ((Double) params.getParam("max-balance") != null) {
            filter.setMaxBalance((Double) params.getParam("max-balance"));
        }

        return filter;
    }

    /**
     * Returns the print log filter, restricted to shared accounts unless an
     * account type has already been set.
     *
     * @param params Extract the filter from.
     * @return Filter.
     */
    protected PrinterUsageLogFilter getPrintLogFilterForSharedAccounts(final DataParams params) {
        // Builds the full print log filter first, then narrows it.
        final PrinterUsageLogFilter filter = getPrintLogFilter(params);

        // Force shared account filtering of account related data.
        if (filter.getAssociatedWithType() == null) {
            // SHARED is used only when neither a supplied filter nor the allocated-account-type
            // parameter left a type in place, so an explicit type is kept.
            filter.setAssociatedWithType(PersonalOrSharedEnum.SHARED);
        }
        return filter;
    }

    /**
     * <p>Constructs a filter from the information in the given report params. Additionally,
     * it also properly updates the report params with the filter information, to, for
     * example, display information about the filter in the report.</p>
     *
     *
     * @param params To produce the filter.
     * @return A new filter.
     */
    protected AccountTransactionFilter getTransactionsFilter(final DataParams params) {

        // Like the other builders, this reuses a supplied filter without a flag, so all steps
        // below can overwrite it.
        AccountTransactionFilter filter = (AccountTransactionFilter) params.getParam("filter");
        if (filter == null) {
            filter = new AccountTransactionFilter();
        }

        if (params.paramExists("from-date")) {
            filter.setMinDate(params.getFromDate());
        } else if (filter.getMinDate() != null) {
            params.setFromDate(filter.getMinDate());
        }

        if (params.paramExists("to-date")) {
            filter.setMaxDate(params.getToDate());
        } else if (filter.getMaxDate() != null) {
            params.setToDate(filter.getMaxDate());
        }

        if (StringUtils.isNotBlank(params.getString("transacted-by"))) {
            filter.setTransactedBy(params.getString("transacted-by"));
        }

        // The name is tried as a shared account first, and only if that fails as a user name, with
        // the full unsplit text used for the user lookup.
        if (StringUtils.isNotBlank(params.getString("any-account-name"))) {
            final String accountName = params.getString("any-account-name");
            final String[] splitName = Account.splitSharedAccountDisplayName(accountName);

            final Account account =
                    getAccountManager().getSharedAccountByName(splitName[0], splitName[1]);

            if (account != null) {
                // Only the account id is set on this path; no user id is set.
                filter.setAccountId(account.getId());
            } else {
                // If a shared account was not found, try to resolve to a
                // user account.
                final User user = getUserManager().getUser(accountName);
                if (user != null) {
                    // A user match sets the user id and leaves the account id as it was.
                    filter.setUserId(user.getId());
                } else {
                    // Otherwise, no account associations found.
                    filter.setAccountId(0L);
                }

            }
        }

        // These enum parameters are passed on as is; each is applied only when present.
        if (params.getParam("account-type") != null) {
            filter.setPersonalOrShared((PersonalOrSharedEnum) params.getParam("account-type"));
        }

        if (params.getParam("personal-account-type") != null) {
            filter.setPersonalAccountType((AccountTypeEnum) params.getParam("personal-account-type"));
        }

        if (params.getParam("transaction-direction") != null) {
            filter.setTransactionDirection(
                    (AccountTransactionDirection) params.getParam("transaction-direction"));
        }

        if (params.getParam("transaction-type") != null) {
            filter.setTransactionType((AccountTransactionType) params.getParam("transaction-type"));
        }

        if (StringUtils.isNotBlank(params.getString("transaction-comment"))) {
            filter.setLikeCommentText(params.getString("transaction-comment"));
        }

        // An explicit device id takes precedence, and the device name is only looked up when no id
        // is given.
        if (params.getLong("ext-device-id") != null) {
            filter.setExtDeviceId(params.getLong("ext-device-id"));
        } else if (StringUtils.isNotBlank(params.getString("device-name"))) {
            // The lookup uses the fixed server name "device" together with the given name.
            final Printer device = getPrinterManager().getPrinter("device", params.getString("device-name"));

            if (device == null) {
                // An unknown device name sets id 0 rather than leaving the device unrestricted, in
                // the same way as an unknown account name.
                filter.setExtDeviceId(0L);
            } else {
                filter.setExtDeviceId(device.getId());
            }
        }
        // Handles group names the same way as the print log and user list filters, including the
        // internal-users marker.
        if (StringUtils.isNotBlank(params.getString("group-name"))) {
            final Group group = getGroupManager().getGroup(params.getString("group-name"));
            if (group == null) {
                filter.setGroupName(params.getString("group-name"));
            } else {
                filter.setGroupName(group.getDisplayName());
            }

            if (params.getString("group-name").equalsIgnoreCase(Group.getInternalUsersDisplayName(Locale.US))
                || params.getString("group-name").equalsIgnoreCase(
                        Group.getInternalUsersDisplayName(Locale.getDefault()))) {
                filter.setGroupName("!!Internal Users!!");
            }
        }

        // The user list is split into separate names by ReportUtils before it is set.
        if (StringUtils.isNotBlank(params.getString("user-list"))) {
            final List<String> userList =
                            ReportUtils.createListFromReportParam(params.getString("user-list"));
            filter.setUserList(userList);
        }

        return filter;
    }

    /**
     * Sets the extended device manager.
     * @param deviceManager To set.
     */
    public void setExtDeviceManager(final ExtDeviceManager deviceManager) {
        // Stored only; no method in this class reads it.
        _extDeviceManager = deviceManager;
    }

    /**
     * @return The external device manager to use.
     */
    public ExtDeviceManager getExtDeviceManager() {
        return _extDeviceManager;
    }

    /**
     * Sets User Account Config Manager.
     * @param userAccountConfigManager To set
     */
    public void setUserAccountConfigManager(UserAccountConfigManager userAccountConfigManager) {
        // Stored only; no method in this class reads it.
        _userAccountConfigManager = userAccountConfigManager;
    }

    /**
     * @return User Account Config Manager
     */
    public UserAccountConfigManager getUserAccountConfigManager() {
        return _userAccountConfigManager;
    }

    /**
     * set the WebCashierManager.
     * @param webCashierManager the manager
     */
    public void setWebCashierManager(WebCashierManager webCashierManager) {
        // Stored only; getWebCashierFilter builds its filter from the parameters alone.
        _webCashierManager = webCashierManager;
    }

    /**
     * @return web cashier manager.
     */
    public WebCashierManager getWebCashierManager() {
        return _webCashierManager;
    }
}
