/*
 * Abstract base for report definitions. Subclasses supply the report id, template, data provider,
 * CSV converter and parameter definitions. The base class holds service managers injected through
 * setters. It also turns a DataParams bag of report parameters into domain filter objects for
 * print logs, web cashier orders, printers, users and account transactions. Each filter builder
 * starts from a filter passed under the "filter" key if there is one, or else a new one, and then
 * overlays each parameter that is present. The managers must be set before calling builders that
 * look up accounts, users, groups or printers.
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
import biz.brarorex.pcng.domain.YesNoEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.TopUpCardManager;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.WebCashierManager;

import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseReportDefinition implements ReportDefinition {

	private static final Logger logger = LoggerFactory.getLogger(BaseReportDefinition.class);

	/**
	 * Parameter key for an explicit print job protocol. getPrintLogFilter reads it only when
	 * "web-print" is absent or ANY.
	 */
	protected static final String PARAM_PROTOCOL = "protocol";

	// Subclasses need to implement these methods
	public abstract ReportID getReportID();
	public abstract String getJasperTemplateName();
	public abstract DataProvider getDataProvider();
	public abstract CSVDataConverter getCsvDataConverter();
	/**
	 * Defaults to the shared immutable empty map, so a report without subreports need not override
	 * this, and callers must not add entries to the returned map.
	 */
	public  Map<String, String> getSubreportsToInclude() { return Collections.emptyMap(); }
	public abstract ParamDefinition[] getParamDefinitions();

	// Default title is same as report id translation. Subclasses should override to provide other options. 
	public String getDefaultTitle(Locale l) {
		// The title is derived from the report id and the locale alone, so two reports with the
		// same id share a default title.
		return ReportUtils.getDefaultReportTitle(getReportID(), l);
	}

	// Subclasses need to override this method and return default params if appropriate.
	public ReportParams getDefaultReportParams() {
		// Null means the report has no default parameters, so callers must check for null before
		// using the result.
		return null;
	}

	/**
	 * Each getter in the getter/setter pairs below returns null until its setter has run. The
	 * filter builders call these getters without null checks, so a missing injection surfaces as a
	 * NullPointerException during filter building.
	 */
	public AccountManager getAccountManager() {
		return _accountManager;
	}

	public void setAccountManager(AccountManager accountManager) {
		_accountManager = accountManager;
	}
	
	public ConfigManager getConfigManager() {
		return _configManager;
	}

	public void setConfigManager(ConfigManager configManager) {
		_configManager = configManager;
	}

	public GroupManager getGroupManager() {
		return _groupManager;
	}

	public void setGroupManager(GroupManager groupManager) {
		_groupManager = groupManager;
	}

	public PrinterManager getPrinterManager() {
		return _printerManager;
	}

	public void setPrinterManager(PrinterManager printerManager) {
		_printerManager = printerManager;
	}

	public UsageLogManager getUsageLogManager() {
		return _usageLogManager;
	}

	public void setUsageLogManager(UsageLogManager usageLogManager) {
		_usageLogManager = usageLogManager;
	}

	public UserManager getUserManager() {
		return _userManager;
	}

	public void setUserManager(UserManager userManager) {
		_userManager = userManager;
	}
	
	public TopUpCardManager getTopUpCardManager() {
		return _topUpCardManager;
	}

	public void setTopUpCardManager(TopUpCardManager topUpCardManager) {
		_topUpCardManager = topUpCardManager;
	}


	/**
	 * Helper to append a param to an array definitions for re-use from other reports
	 * @param oldParams
	 * @param newParam
	 * @return newParam appended to array
	 */
	protected ParamDefinition[] appendReportParam(ParamDefinition[] oldParams, ParamDefinition newParam) {
		// ArrayUtils.add returns a new array one element longer with newParam last, so a parameter
		// array shared with another report is not modified.
		return (ParamDefinition[])ArrayUtils.add(oldParams, newParam);
	}

	/**
	 * Copies the given definitions into a list. When custom printer fields are enabled, it appends
	 * one String parameter for each of slots 1 to 6 whose configured name is non-blank, labelled
	 * with that name. For example, if only slots 2 and 5 are named, it adds
	 * "printer-custom-field2" and "printer-custom-field5". These keys are the ones read back by
	 * getPrintLogFilter and getPrinterListFilter.
	 */
	protected ParamDefinition[] appendCustomPrinterFieldPrams(ParamDefinition[] oldParams) {
		List<ParamDefinition> defs = new ArrayList<ParamDefinition>();
		Collections.addAll(defs, oldParams);
		if (getPrinterManager().isCustomPrinterFieldEnable()) {
			for (int i = 1; i <= 6; i++) {
				String customFieldName = getPrinterManager().getCustomPrinterFieldName(i);
				if (StringUtils.isNotBlank(customFieldName)) {
					ParamDefinition customPrinterField = new ParamDefinition("printer-custom-field" + i, String.class, true);
					customPrinterField.setLabelAndDescription(customFieldName, "");
					defs.add(customPrinterField);
				}
			}
		}
		return defs.toArray(new ParamDefinition[0]);
	}

	/**
	 * Helper to remove a param from an array of definitions for re-use from other reports
	 * @param oldParams
	 * @param paramName
	 * @return copy of the array without the first param of that name
	 */
	protected ParamDefinition[] removeReportParam(ParamDefinition[] oldParams, String paramName) {
		// The clone ensures the caller's array is never changed, even when no name matches. Names
		// are compared case-insensitively, and the break limits removal to the first match. For
		// example, removing "USER-NAME" from [from-date, user-name, user-name] leaves [from-date,
		// user-name].
		ParamDefinition[] newParams = (ParamDefinition[])ArrayUtils.clone(oldParams);
		for (int i = 0; i < newParams.length; i++) {
			if (newParams[i].getName().equalsIgnoreCase(paramName)) {
				newParams = (ParamDefinition[]) ArrayUtils.remove(newParams, i);
				break;
			}
		}
		return newParams;
	}

	/**
	 * Create and populate filter attributes based on domain of the filter
	 * @param params from user
	 * @return the new filter
	 */
	public PrinterUsageLogFilter getPrintLogFilter(DataParams params) {
		// filterProvided records whether the caller passed a ready-made filter. Further down, the
		// refunded, printed and denied parameters are applied only when it is false, so a supplied
		// filter keeps its own values for those three.
		PrinterUsageLogFilter filter = (PrinterUsageLogFilter) params.getParam("filter");
		boolean filterProvided = true;
		if (filter == null) {
			filter = new PrinterUsageLogFilter();
			filterProvided = false;
		}
		// Dates sync in both directions. A from-date parameter overrides the filter, but when the
		// parameter is absent, the filter's own minimum date is copied back into params so later
		// report code sees the same range.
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
		// Clears the account-type restriction. Because allocated-account-type is checked next, an
		// explicit value there still wins over this flag.
		if (BooleanUtils.isTrue(params.getBoolean("include-user-accounts"))) {
			logger.debug("Include user accounts in print logs reports.");
			filter.setAssociatedWithType(null);
		}
		if (params.getParam("allocated-account-type") != null) {
			filter.setAssociatedWithType((PersonalOrSharedEnum)params.getParam("allocated-account-type"));
		}
		// The three job-type parameters are applied in order and each replaces the list. If
		// several are present, device-job-type wins over job-type-all, which wins over the single
		// job-type.
		if (params.getParam("job-type") != null) {
			PrintJobType type = (PrintJobType)params.getParam("job-type");
			List<PrintJobType> jobTypes = new ArrayList<PrintJobType>();
			jobTypes.add(type);
			filter.setJobTypes(jobTypes);
		}
		if (params.getParam("job-type-all") != null) {
			@SuppressWarnings("unchecked")
			List<PrintJobType> jobTypes = (List<PrintJobType>)params.getParam("job-type-all");
			filter.setJobTypes(jobTypes);
		}
		if (params.getParam("device-job-type") != null) {
			@SuppressWarnings("unchecked")
			List<PrintJobType> jobTypes = (List<PrintJobType>)params.getParam("device-job-type");
			filter.setJobTypes(jobTypes);
		}
		if (params.getParam("invoiced") != null) {
			// Only INVOICED maps to true; any other non-null enum value sets invoiced-only to
			// false.
			filter.setInvoicedOnly(params.getParam("invoiced") == InvoicedEnum.INVOICED);
		}
		// Each listed name is split into parent and sub-account parts and looked up as a shared
		// account. A name that does not resolve becomes a placeholder Account with id -1 whose
		// parent name holds the full text, so the filter still carries every requested name.
		if (StringUtils.isNotBlank(params.getString("account-name"))) {
			List<String> listAccountNames = ReportUtils.createListFromReportParam(params.getString("account-name"));
			List<Account> accountList = new ArrayList<Account>();
			for (String fullAccountName : listAccountNames) {
				String[] accountName = Account.splitSharedAccountDisplayName(fullAccountName);
				Account a = getAccountManager().getSharedAccountByName(accountName[0], accountName[1]);
				if (a != null) {
					accountList.add(a);
				} else {
					Account tempAccount = new Account();
					tempAccount.setParentName(fullAccountName);
					tempAccount.setId(-1L); // Temp account
					accountList.add(tempAccount);
				}
			}
			filter.setAssociatedAccounts(accountList);
		}
		// A full account code takes precedence. It is split into parent and sub codes, and
		// parent-account-code is consulted only when no full code is given.
		if (StringUtils.isNotBlank(params.getString("full-account-code"))) {
			String[] accountCode = Account.splitSharedAccountDisplayCode(params.getString("full-account-code"));
			filter.setAssociatedParentAccountCode(accountCode[0]);
			filter.setAssociatedSubAccountCode(accountCode[1]);
		} else if (StringUtils.isNotBlank(params.getString("parent-account-code"))) {
			String parentAccountCode = params.getString("parent-account-code");
			filter.setAssociatedParentAccountCode(parentAccountCode);
		}
		if (StringUtils.isNotBlank(params.getString("department-list"))) {
			List<String> departmentList = ReportUtils.createListFromReportParam(params.getString("department-list"));
			filter.setDepartmentList(departmentList);
		}
		if (StringUtils.isNotBlank(params.getString("office-list"))) {
			List<String> officeList = ReportUtils.createListFromReportParam(params.getString("office-list"));
			filter.setOfficeList(officeList);
		}
		if (StringUtils.isNotBlank(params.getString("parent-account-name"))) {
			// A null sub-account name looks up the parent account itself; an unknown name becomes
			// a placeholder with id -1, as in the account-name branch above.
			Account a = getAccountManager().getSharedAccountByName(params.getString("parent-account-name"), null);
			if (a == null) {
				Account tempAccount = new Account();
				tempAccount.setId(-1L); // Temp account
				tempAccount.setParentName(params.getString("parent-account-name"));
				filter.setAssociatedParentAccount(tempAccount);
			} else {
				filter.setAssociatedParentAccount(a);
			}
		}
		if (StringUtils.isNotBlank(params.getString("group-name"))) {
			// The name is converted to its internal form twice, first under the US locale and then
			// under the default locale, before lookup. A found special group is filtered by its
			// internal group name and any other group by its display name. An unknown name is
			// passed through as typed.
			Group g = getGroupManager().getGroup(Group.getInternalName(Group.getInternalName(params.getString("group-name"), Locale.US), Locale.getDefault()));
			if (g == null) {
				filter.setGroupName(params.getString("group-name"));
			} else {
				filter.setGroupName(g.isSpecialGroup()? g.getGroupName() : g.getDisplayName());
			}
		}
		// Server name, printer name and printer location are passed without added wildcards.
		// Document name and client machine below are wrapped in % for contains matching, so
		// "report" becomes "%report%".
		if (StringUtils.isNotBlank(params.getString("server-name"))) {
			filter.setLikeServerName(params.getString("server-name"));
		}
		if (StringUtils.isNotBlank(params.getString("printer-name"))) {
			filter.setLikePrinterName(params.getString("printer-name"));
		}
		if (StringUtils.isNotBlank(params.getString("printer-location"))) {
			filter.setLikePrinterLocation(params.getString("printer-location"));
		}
		// The printer list is expected to already be a List of Long printer ids; no lookup or
		// conversion is done.
		if (params.getParam("printer-list") != null) {
			@SuppressWarnings("unchecked")
			List<Long> spListIds = (List<Long>)params.getParam("printer-list");
			filter.setPrinterList(spListIds);
		}
		if (StringUtils.isNotBlank(params.getString("user-name"))) {
			// An unknown user name becomes a placeholder User with id -1 that still carries the
			// typed name.
			User u = getUserManager().getUser(params.getString("user-name"));
			if (u == null) {
				User tempUser = new User();
				tempUser.setId(-1L); // Temp ID 
				tempUser.setUserName(params.getString("user-name"));
				filter.setUser(tempUser);
			} else {
				filter.setUser(u);
			}
		}
		if (StringUtils.isNotBlank(params.getString("document-name"))) {
			filter.setLikeDocumentName("%" + params.getString("document-name") + "%");
		}
		if (StringUtils.isNotBlank(params.getString("client-machine"))) {
			filter.setLikeClientMachine("%" + params.getString("client-machine") + "%");
		}
		if (params.getParam("paper-size") != null) {
			filter.setPaperSize((PaperSizeEnum)params.getParam("paper-size"));
		}
		// As with invoiced, only the DUPLEX value gives true and any other non-null value gives
		// false; grayscale below follows the same rule.
		if (params.getParam("duplex") != null) {
			filter.setDuplex(params.getParam("duplex") == DuplexEnum.DUPLEX);
		}
		if (params.getParam("grayscale") != null) {
			filter.setGrayscale(params.getParam("grayscale") == GrayScaleEnum.GRAYSCALE);
		}
		// ANY sets the cancelled flag to null, which also clears a value carried by a supplied
		// filter. Other values map to true for CANCELLED and false otherwise.
		if (params.getParam("cancelled") != null) {
			if (params.getParam("cancelled") != CancelledEnum.ANY) {
				filter.setCancelled(params.getParam("cancelled") == CancelledEnum.CANCELLED);
			} else {
				filter.setCancelled(null);
			}
		}
		// YES maps to the web print protocol and any other non-ANY value to the standard protocol.
		// Only when web-print is absent or ANY is the generic protocol parameter used, and if
		// neither is set the filter's protocol is left unchanged.
		if (params.getParam("web-print") != null && params.getParam("web-print") != WebPrintEnum.ANY)  {
			if (params.getParam("web-print") == WebPrintEnum.YES) {
				filter.setProtocol(PrintJobProtocol.WEB_PRINT);
			} else {
				filter.setProtocol(PrintJobProtocol.STANDARD);
			}
		} else if (params.getParam(PARAM_PROTOCOL) != null) {
			filter.setProtocol((PrintJobProtocol)params.getParam(PARAM_PROTOCOL));
		}
		if (!filterProvided && params.getParam("refunded") != null) {
			if (params.getParam("refunded") != RefundedEnum.ANY) {
				filter.setRefunded(params.getParam("refunded") == RefundedEnum.REFUNDED);
			} else {
				filter.setRefunded(null);
			}
		}
		// The "printed" parameter drives the produced-paper flag: PRINTED gives true, other
		// non-ANY values give false, and ANY gives null.
		if (!filterProvided && params.getParam("printed") != null) {
			if (params.getParam("printed") != PrintedEnum.ANY) {
				filter.setProducedPaper(params.getParam("printed") == PrintedEnum.PRINTED);
			} else {
				filter.setProducedPaper(null);
			}
		}
		if (!filterProvided && params.getParam("denied") != null) {
			if (params.getParam("denied") != DeniedEnum.ANY) {
				// The mapping is inverted onto "allowed": DENIED gives false, any other non-ANY
				// value gives true, and ANY gives null.
				filter.setAllowed(params.getParam("denied") != DeniedEnum.DENIED);
			} else {
				filter.setAllowed(null);
			}
		}
		if (params.getParam("refund-status") != null) {
			filter.setRefundStatus((RefundStatusEnum)params.getParam("refund-status"));
		}
		// Printer group and the six custom fields are checked only for null, not for blank, so an
		// empty string is applied as given. getPrinterListFilter skips blank values for the same
		// keys.
		if (params.getString("printer-group") != null) {
			filter.setPrinterGroup(params.getString("printer-group"));
		}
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
			filter.setReleaseNotPrintedReason((ReleaseNotPrintedReasonEnum)params.getParam("release-not-printed-reason"));
		}
		if (params.getParam("produced-output") != null) {
			// The parameter must already hold a Boolean; any other type makes this cast throw
			// ClassCastException.
			filter.setProducedOutput((Boolean)params.getParam("produced-output"));
		}
		// An explicit offline-usage parameter always wins. Otherwise the value is set to null for
		// a newly built filter, while a supplied filter that already has a value keeps it. For
		// example, a supplied filter with YES and no parameter stays YES.
		if (params.getParam("offline-usage") != null) {
			filter.setOfflineUsage((YesNoEnum) params.getParam("offline-usage"));
		} else if (!filterProvided || filter.getOfflineUsage() == null) {
			filter.setOfflineUsage(null); // Default to include offline usage.
		}

		return filter;
	}

	/**
	 * Builds the web cashier filter using the same "filter"-key and two-way date pattern as the
	 * print log builder. It does no account or user lookups, so the user name and cashier are
	 * stored as plain text. String parameters are applied only when non-blank.
	 */
	public WebCashierFilter getWebCashierFilter(DataParams params) {
		WebCashierFilter filter = (WebCashierFilter) params.getParam("filter");
		if (filter == null) {
			filter = new WebCashierFilter();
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
		if (StringUtils.isNotBlank(params.getString("cashier"))) {
			filter.setTransactedBy(params.getString("cashier"));
		}
		if (params.getParam("order-type") != null) {
			filter.setOrderType((WebCashierOrderType)params.getParam("order-type"));
		}
		if (StringUtils.isNotBlank(params.getString("transaction-comment"))) {
			filter.setLikeCommentText(params.getString("transaction-comment"));
		}
		if (params.getParam("account-type") != null) {
			filter.setAssociatedAccountType((PersonalOrSharedEnum)params.getParam("account-type"));
		}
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
	 * Builds the printer list filter from an optional supplied filter. It has no date handling,
	 * and server name is set as an exact value while location is set as a like match.
	 */
	public PrinterFilter getPrinterListFilter(DataParams params) {
		PrinterFilter filter = (PrinterFilter) params.getParam("filter"); 
		if (filter == null) {
			filter = new PrinterFilter();
		}
		// Templates are excluded even on a supplied filter, so a caller cannot include them
		// through the "filter" parameter.
		filter.setIncludeTemplate(false);
		if (StringUtils.isNotBlank(params.getString("server-name"))) {
			filter.setServerName(params.getString("server-name"));
		}
		if (StringUtils.isNotBlank(params.getString("printer-location"))) {
			filter.setLikeLocation(params.getString("printer-location"));
		}
		if (StringUtils.isNotBlank(params.getString("printer-group"))) {
			filter.setPrinterGroup(params.getString("printer-group"));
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
	 * Builds the user list filter from an optional supplied filter plus the user, group, activity,
	 * card and balance parameters.
	 */
	public UserListFilter getUserListFilter(DataParams params) {
		UserListFilter filter = (UserListFilter) params.getParam("filter");
		if (filter == null) {
			filter = new UserListFilter();
		}
		if (StringUtils.isNotBlank(params.getString("user-name"))) {
			// LIKE wildcards in the typed name are escaped so that % or _ match literally, and the
			// search is limited to the username column.
			filter.setLikeName(UserListFilter.escapeLikeWildcards(params.getString("user-name")));
			filter.setLikeNameSearchesUserNameOnly(true);
		}
		if (StringUtils.isNotBlank(params.getString("department-list"))) {
			List<String> departmentList = ReportUtils.createListFromReportParam(params.getString("department-list"));
			filter.setDepartmentList(departmentList);
		}
		if (StringUtils.isNotBlank(params.getString("office-list"))) {
			List<String> officeList = ReportUtils.createListFromReportParam(params.getString("office-list"));
			filter.setOfficeList(officeList);
		}
		if (StringUtils.isNotBlank(params.getString("group-name"))) {
			Group g = getGroupManager().getGroup(Group.getInternalName(Group.getInternalName(params.getString("group-name"), Locale.US), Locale.getDefault()));
			if (g == null) {
				filter.setGroupName(params.getString("group-name"));
			} else {
				filter.setGroupName(g.isSpecialGroup() ? g.getGroupName() : g.getDisplayName());
			}
		}
		// The getParam null check comes first so getBoolean is unboxed only when the parameter
		// exists. When true, the group name set above is cleared, so "no group" wins over a
		// group-name parameter.
		if (params.getParam("users-not-in-any-groups") != null && params.getBoolean("users-not-in-any-groups")) {
			filter.setUsersWithNoGroupOnly(params.getBoolean("users-not-in-any-groups"));
			filter.setGroupName(null);
		}
		if (StringUtils.isNotBlank(params.getString("notes"))) {
			filter.setLikeNotes(params.getString("notes"));
		}
		if (params.getDate("last-user-activity-after-date") != null) {
			filter.setMinActivityDate(params.getDate("last-user-activity-after-date"));
		}
		if (params.getDate("last-user-activity-before-date") != null) {
			filter.setMaxActivityDate(params.getDate("last-user-activity-before-date"));
		}
		if (params.getParam("show-only-users-with-no-activity") != null) {
			// The flag is inverted: showing only users with no activity means hasActivity is
			// false.
			filter.setHasActivity(!params.getBoolean("show-only-users-with-no-activity"));
		}
		if (params.getParam("show-users-with-no-card-number") != null) {
			filter.setUsersWithNoCardNumber(params.getBoolean("show-users-with-no-card-number"));
		}
		if (params.getParam("restriction-status") != null) {
			// Only YES maps to true; any other non-null status sets the restriction filter to
			// false.
			filter.setAccountRestrictionStatus(params.getParam("restriction-status") == RestrictionStatusEnum.YES);
		}

		// Balances must already be Double values; any other numeric type makes the cast fail.
		if (params.getParam("min-balance") != null) {
			filter.setMinBalance((Double)params.getParam("min-balance"));
		}
		
		if (params.getParam("max-balance") != null) {
			filter.setMaxBalance((Double)params.getParam("max-balance"));
		}

		return filter;
	}

	/**
	 * Builds the normal print log filter, then narrows it to shared accounts only when the builder
	 * left the account type null, so an explicit allocated-account-type is kept.
	 */
	protected PrinterUsageLogFilter getPrintLogFilterForSharedAccounts(DataParams params) {
		PrinterUsageLogFilter f = getPrintLogFilter(params);
		// By default filter down to shared accounts
		if (f.getAssociatedWithType() == null) {
			f.setAssociatedWithType(PersonalOrSharedEnum.SHARED);
		}
		return f;
	}
	/**
	 * Create and populate filter attributes for an account transaction filter
	 * @param params
	 * @return the new filter
	 */
	protected AccountTransactionFilter getTransactionsFilter(DataParams params) {
		AccountTransactionFilter filter = (AccountTransactionFilter) params.getParam("filter");
		if (filter == null) {
			filter = new AccountTransactionFilter();
		}
		// Same two-way date sync as in getPrintLogFilter: parameters override the filter, and
		// filter dates fill in missing parameters.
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
		// The text is first tried as a split shared-account display name, which matches by account
		// id. If that fails it is tried as a whole user name, which matches by user id. Only if
		// both fail is the id-0 account filter used.
		if (StringUtils.isNotBlank(params.getString("any-account-name"))) {
			String accountName = params.getString("any-account-name");
			String[] splitName = Account.splitSharedAccountDisplayName(accountName);
			Account a = getAccountManager().getSharedAccountByName(splitName[0], splitName[1]);
			if (a != null) {
				filter.setAccountId(a.getId());
			} else {
				User u = getUserManager().getUser(accountName);
				if (u != null) {
					filter.setUserId(u.getId());
				} else {
					filter.setAccountId(0L); // Set invalid account as filter - makes sure that wil always return no transactions
				}
			}
		}
		if (params.getParam("account-type") != null) {
			filter.setPersonalOrShared((PersonalOrSharedEnum)params.getParam("account-type"));
		}
		if (params.getParam("personal-account-type") != null) {
			filter.setPersonalAccountType((AccountTypeEnum)params.getParam("personal-account-type"));
		}
		if (params.getParam("transaction-direction") != null) {
			filter.setTransactionDirection((AccountTransactionDirection)params.getParam("transaction-direction"));
		}
		if (params.getParam("transaction-type") != null) {
			filter.setTransactionType((AccountTransactionType)params.getParam("transaction-type"));
		}
		if (StringUtils.isNotBlank(params.getString("transaction-comment"))) {
			filter.setLikeCommentText(params.getString("transaction-comment"));
		}
		// An explicit device id takes precedence over device-name. The name is resolved through
		// the printer manager, and the matching device's id is used.
		if (params.getLong("ext-device-id") != null) {
			filter.setExtDeviceId(params.getLong("ext-device-id"));
		} else if (StringUtils.isNotBlank(params.getString("device-name"))) {
			Printer device = getPrinterManager().findDevice(params.getString("device-name"));
			if (device == null) {
				filter.setExtDeviceId(0L); // Set invalid device id so that no devices will match
			} else {
				filter.setExtDeviceId(device.getId());
			}
		}
		if (StringUtils.isNotBlank(params.getString("group-name"))) {
			// Group resolution repeats the two-locale lookup used in getPrintLogFilter, with the
			// same special-group rule and raw fallback.
			Group g = getGroupManager().getGroup(Group.getInternalName(Group.getInternalName(params.getString("group-name"), Locale.US), Locale.getDefault()));
			if (g == null) {
				filter.setGroupName(params.getString("group-name"));
			} else {
				filter.setGroupName(g.isSpecialGroup() ? g.getGroupName() : g.getDisplayName());
			}
		}
		// The user list is parsed by the same ReportUtils helper used for department and office
		// lists.
		if (StringUtils.isNotBlank(params.getString("user-list"))) {
			List<String> userList = ReportUtils.createListFromReportParam(params.getString("user-list"));
			filter.setUserList(userList);
		}
		return filter;
	}



	public void setExtDeviceManager(ExtDeviceManager deviceManager) {
		_extDeviceManager = deviceManager;
	}
	public ExtDeviceManager getExtDeviceManager() {
		return _extDeviceManager;
	}
	public void setUserAccountConfigManager(UserAccountConfigManager userAccountConfigManager) {
		_userAccountConfigManager = userAccountConfigManager;
	}
	public UserAccountConfigManager getUserAccountConfigManager() {
		return _userAccountConfigManager;
	}
	public void setWebCashierManager(WebCashierManager webCashierManager) {
		_webCashierManager = webCashierManager;
	}
	public WebCashierManager getWebCashierManager() {
		return _webCashierManager;
	}
	public void setScanActionManager(ScanActionManager scanActionManager) {
		_scanActionManager = scanActionManager;
	}

	public ScanActionManager getScanActionManager() {
		return _scanActionManager;
	}
	
	/**
	 * Sets the upper date bound to now only when none is set, so an explicit to-date from params
	 * or a supplied filter is preserved.
	 */
	protected void setMaxDateAsNowIfRequired (PrinterUsageLogFilter filter) {
		if (filter.getMaxDate() == null) {
			filter.setMaxDateAsNow();
		}
	}
	
	/**
	 * Injected collaborators, one per getter/setter pair above; each stays null until its setter
	 * is called.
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
	private ScanActionManager _scanActionManager;

}
