package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.printer.GroupACLPrintFilter;
import biz.brarorex.pcng.domain.printer.PrintEventFilter;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ListUtils;
import biz.brarorex.pcng.web.UserWebPrintData;
import biz.brarorex.pcng.web.util.CustomContent;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.Iterator;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

public abstract class UserWebPrintSelectPrinter extends BasePaperCutPage implements PageRenderListener {

	private static final Log logger = LogFactory.getLog(UserWebPrintSelectPrinter.class);

	public static final String PAGE_NAME = "UserWebPrintSelectPrinter";

	private static final String CUSTOM_PRINTERS_SVG = "printer-map.svg";

	private static final String CUSTOM_PRINTERS_HTML = "printer-map.html";

	@Nullable
	private PrinterTableModel _tableModel;

	@Nullable
	public abstract UserWebPrintData getData();

	public abstract void setData(UserWebPrintData data);

	public abstract String getQuickFindPrinter();

	public abstract String getServerNameFromJS();

	public abstract void setServerNameFromJS(@Nullable String serverName);

	public abstract String getPrinterNameFromJS();

	public abstract void setPrinterNameFromJS(@Nullable String printerName);

	public abstract String getSelectedButton();

	public abstract boolean isShowPrinterListRaw();

	public abstract void setShowPrinterListRaw(boolean showPrinterListRaw);

	public abstract PrinterManager getPrinterManager();

	public abstract UserManager getUserManager();

	@Override
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.RegisteredUser);
	}

	@Override
	public void pageValidate(PageEvent event) {
		// check if Web Print is enabled
		if (!getConfigManager().getBoolean("user.web-print.enable")) {
			logger.info("Attempt to access Web Print page when feature is disabled.");

			WebUtils.redirectToPage(event.getRequestCycle(), "UserSummary");
			return;
		}

		// check the transient state for this page
		if (getData() == null) {
			// transaction state is missing
			String remoteAddr = event.getRequestCycle().getRequestContext().getRequest().getRemoteAddr();
			logger.warn("No Web Print wizard state. Direct access or possible error. Redirecting to "
					+ "wizard start page. Request from " + remoteAddr + " to page " + PAGE_NAME);

			addErrorMessage(getMessage("unexpected-error"));

			WebUtils.redirectToPage(getRequestCycle(), "UserWebPrint");
			return;
		}

		// if no search filter provided, check no printers are available (i.e. none are shared for web print) then
		// forward
		if (StringUtils.isBlank(getQuickFindPrinter()) && getTableModel().getRowCount() == 0) {
			logger.warn("User accessed Web Print wizard but no printers are available."
					+ " Either Web Print is not enabled on any printers or all available printers are disabled.");
			addWarningMessage(getMessage("no-printers-available"));
			WebUtils.redirectToPage(getRequestCycle(), "UserWebPrint");
			return;
		}

	}

	public void pageBeginRender(PageEvent event) {
		// copy form data from wizard state to page form
		setServerNameFromJS(getData().getServerName());
		setPrinterNameFromJS(getData().getPrinterName());
	}

	private User getUser() {
		String userName = getPaperCutVisit().getUserName();
		User user = getUserManager().getUser(userName);
		return user;
	}

	/**
	 * Save the data returned by the prior wizard step in a transient property and jump to this page.
	 * 
	 * @param data Data from the prior wizard step.
	 * @param cycle Request cycle.
	 */
	public void activate(UserWebPrintData data, IRequestCycle cycle) {
		// save user data from the prior page
		setData(data);

		if (logger.isDebugEnabled()) {
			String userName = getPaperCutVisit().getUserName();
			logger.debug("User " + userName + " at Web Print step 1, data: " + data);
		}

		// The data is set before activation so that pageValidate and rendering see it.
		cycle.activate(this);
	}

	public void formSubmit(IRequestCycle cycle) {

		// Quick find only re-renders with the list shown. It never advances the wizard.
		if ("QUICK-FIND".equals(getSelectedButton())) {
			// enable the printer list to display
			setShowPrinterListRaw(true);
			return;
		}

		if ("BACK".equals(getSelectedButton())) {
			formSubmitBack(cycle);
			return;
		}

		formSubmitNext(cycle);
	}

	public void formSubmitBack(IRequestCycle cycle) {
		((UserWebPrint) cycle.getPage("UserWebPrint")).activate(cycle);
	}

	public void formSubmitNext(IRequestCycle cycle) {

		// get server name and printer name from hidden JS props if populated.
		// these values would have been populated by JS selecting a printer in the interactive map
		if (StringUtils.isNotBlank(getServerNameFromJS()) && StringUtils.isNotBlank(getPrinterNameFromJS())) {
			logger.debug("Server and printer name are populated via JS. Saving.");
			getData().setServerName(getServerNameFromJS());
			getData().setPrinterName(getPrinterNameFromJS());
		}

		// check the user made a selection
		if (StringUtils.isBlank(getData().getServerName())
				|| StringUtils.isBlank(getData().getPrinterName())) {
			logger.error("Form submitted without a printer selected.");
			addErrorMessage(getMessage("no-printer-selected"));
			return;
		}

		// load printer
		Printer printer = getPrinterManager().getPrinter(getData().getServerName(), getData().getPrinterName());

		// test the printer exists and will be considered suitable for Web Print
		if (printer == null) {
			logger.debug("Chosen printer was not found: " + getData().getServerName() + "\\"
					+ getData().getPrinterName());
			deselectPrinter();
			addErrorMessage(getMessage("printer-not-available"));
			return;
		}

		// check printer is still enabled
		if (printer.isCurrentlyDisabled()) {
			deselectPrinter();
			addErrorMessage(getMessage("printer-not-available"));
			return;
		}

		// check printer is still enabled for web print
		if (!printer.isWebPrintEnabled()) {
			deselectPrinter();
			addErrorMessage(getMessage("printer-not-available"));
			return;
		}

		// activate the next page in the wizard
		((UserWebPrintOptionsAndAccountSelection) cycle.getPage("UserWebPrintOptionsAndAccountSelection"))
				.activate(getData(), cycle);
	}

	/**
	 * Clears both the wizard state and the hidden JS properties, so a rejected selection is not
	 * re-applied on the next submit.
	 */
	private void deselectPrinter() {
		getData().setServerName(null);
		getData().setPrinterName(null);
		setServerNameFromJS(null);
		setPrinterNameFromJS(null);
	}

	/**
	 * We use an IFRAME to embed an image map (e.g. SVG xml file) or a floor plan page.
	 *
	 * @return True if the IFRAME is enabled mode or false if we show the <select> list.
	 */
	public boolean isEnablePrintersIFrame() {
		return CustomContent.fileExists(CUSTOM_PRINTERS_SVG) || CustomContent.fileExists(CUSTOM_PRINTERS_HTML);
	}

	/**
	 * We use an IFRAME to embed an image map (e.g. SVG xml file) or a floor plan page. The user may still choose to
	 * show the <select> list, e.g. via the quick find option.
	 *
	 * @return True if the <select> list should be displayed.
	 */
	public boolean isShowPrinterList() {
		// Without a custom map file, the select list is always shown and the raw flag is ignored.
		if (!isEnablePrintersIFrame()) {
			// not using an embedded image map
			return true;
		}

		// we support embedding an image or an interactive image map
		return this.isShowPrinterListRaw();
	}

	/**
	 * Get the relative SRC value for the IFRAME.
	 *
	 * @return Relative src value e.g. "/custom/printer-map.svg".
	 */
	public String getPrintersIFrameSrc() {
		// When both custom files exist, the SVG is used.
		if (CustomContent.fileExists(CUSTOM_PRINTERS_SVG)) {
			return "/custom/" + CUSTOM_PRINTERS_SVG;
		}

		// otherwise we can only have an HTML inside
		return "/custom/" + CUSTOM_PRINTERS_HTML;
	}

	/**
	 * Make a filter for printers using the quick find string from the form.
	 * 
	 * @return Prepared printer filter.
	 */
	protected PrinterFilter loadFilter() {
		PrinterFilter f = new PrinterFilter();
		// Only enabled, non-template, Web Print printers are listed, and external devices are
		// excluded. Name, serial or physical ID is matched against the quick find text.
		f.setDisabled(false);
		f.setIncludeTemplate(false);
		f.setExcludeExtDevices(true);
		f.setWebPrintEnabled(true);
		f.setLikeNameOrSerialOrPhysicalPrinterID(getQuickFindPrinter());

		return f;
	}

	/**
	 * Get the current selected printer.
	 * 
	 * @return Current selected printer or null if not set.
	 */
	@CheckForNull
	public Printer getSelectedPrinter() {
		String serverName = getData().getServerName();
		String printerName = getData().getPrinterName();

		// Both names must be non-null for a stored selection to be used. A half-set pair falls
		// through to the single-printer rule.
		if (serverName != null && printerName != null) {
			return getPrinterManager().getPrinter(serverName, printerName);
		}

		// if only one printer is accessible, use it as the selection
		List<Printer> printers = getAccessiblePrinterList(null, true);
		if (printers.size() == 1) {
			return printers.get(0);
		}

		return null;
	}

	/**
	 * Set the selected printer in the wizard state.
	 * 
	 * @param printer Printer to select, or null to clear the selection.
	 */
	public void setSelectedPrinter(Printer printer) {
		String serverName = null;
		String printerName = null;

		if (printer != null) {
			// Stores the unnormalised names, the same form later passed to getPrinter in
			// getSelectedPrinter and formSubmitNext.
			serverName = printer.getServerNameUnnormalised();
			printerName = printer.getPrinterNameUnnormalised();
		}

		// put printer name and server name in the state object
		getData().setServerName(serverName);
		getData().setPrinterName(printerName);
	}

	public PrinterTableModel getTableModel() {
		if (_tableModel == null) {
			_tableModel = new PrinterTableModel();
		}

		return _tableModel;
	}

	/**
	 * Return list of printers user can access.
	 *
	 * @param orderOn Column name to order on or null.
	 * @param sortDesc Sort direction or ignored if orderOn is null.
	 * @return Printer list filtered by the user quick find filter and sort options but not start/end offset.
	 */
	private List<Printer> getAccessiblePrinterList(String orderOn, boolean sortDesc) {
		// The full list is fetched (-1, -1 means no offset or limit) because the group ACL pass
		// below drops rows after the query. Database paging would therefore give short or shifted
		// pages.
		List<Printer> printers = getPrinterManager().findPrinters(loadFilter(), orderOn, sortDesc, -1, -1);

		// loop through printers, if the printer has only a subset of users allowed according to group ACL, remove
		// the printer from view

		// get user info for current user
		User user = getUser();

		Iterator<Printer> accessiblePrintersIterator = printers.iterator();
		while (accessiblePrintersIterator.hasNext()) {
			Printer printer = accessiblePrintersIterator.next();

			// filters apply unless they are limited to restricted users and this user is unrestricted
			if (!printer.isApplyFiltersToRestrictedOnly() || user.getBuiltInUserAccount().isRestricted()) {

				// get the printer's filters
				List<PrintEventFilter> filters = printer.getPrintEventFilters(true);
				for (PrintEventFilter filter : filters) {
					if (filter instanceof GroupACLPrintFilter) {
						// check user is in allowed group
						boolean inAllowedGroup = false;
						// Membership in any one allowed group is enough. A filter with no allowed
						// groups removes the printer.
						for (String groupName : ((GroupACLPrintFilter) filter).getAllowedGroups()) {
							if (getUserManager().isUserMemberOfGroup(user, groupName)) {
								inAllowedGroup = true;
								break;
							}
						}

						if (!inAllowedGroup) {
							// remove printer from list
							accessiblePrintersIterator.remove();
							// Once the printer is removed, stop checking its filters. The iterator
							// allows only one remove per next().
							break;
						}
					}
				}
			}

		}

		return printers;
	}

	/**
	 * Model to provide paged table content.
	 */
	protected class PrinterTableModel implements IBasicTableModel {

		/**
		 * Each call re-runs the full query and the ACL pass. Sort arguments do not matter here
		 * because orderOn is null.
		 */
		public int getRowCount() {
			// get count of filtered accessible printers
			return getAccessiblePrinterList(null, true).size();
		}

		public Iterator<Printer> getCurrentPageRows(int startIndex, int maxResults, ITableColumn objSortColumn,
				boolean sortDesc) {
			String orderOn = objSortColumn == null ? null : objSortColumn.getColumnName();

			List<Printer> allPrinters = getAccessiblePrinterList(orderOn, sortDesc);

			// apply offset and limit
			List<Printer> page = ListUtils.applyOffsetAndLimit(allPrinters, startIndex, maxResults);

			return page.iterator();
		}
	}
}
