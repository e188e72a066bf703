/*
 * Builds the admin device list page: it gathers filter values into a PrinterFilter, loads matching
 * devices with their status into a table model, and adds license and end-of-life warnings before
 * rendering. pageBeginRender adds the warnings and, through hasEndOfLifeDevices, fills the model's
 * device cache. The table's later getCurrentPageRows call reuses that cache, clears it, sorts the
 * rows and returns one page. selectDevice and doQuickFind send the user to DeviceDetails when a
 * device has the VALUE_LOADER function, and to the PrinterDetails summary tab otherwise. Export
 * and filter-clearing actions reuse the same filter properties.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.component.web.DeviceTypeModel;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterStatusEnum;
import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.DeviceEndOfLifeService;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.device.deploy.DeviceDeploymentManager;
import biz.brarorex.pcng.service.impl.DocProcEntitlementManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.components.ManualLink;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;

import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections.ComparatorUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.components.Table;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * Shows a list of devices.
 */
public abstract class DeviceList extends BasePaperCutPage implements PageRenderListener {
    public static final String PAGE_NAME = "DeviceList";

    // Used to record row counts to be able to highlight the row
    private int _rowCount = 1;

    /**
     * One model instance lives with the page object. pageBeginRender casts it back to
     * DeviceListTableModel to ask about end-of-life rows.
     */
    private final IBasicTableModel _tableModel = new DeviceListTableModel();

    /**
     * Refreshed at the end of every pageBeginRender, including rewind cycles, so isSiteServers and
     * showServerName reflect the current server setup.
     */
    private boolean _isSiteServers;

    /**
     * Supplies the device type selection model. getDeviceTypeModel passes it the flag that says
     * whether end-of-life types are allowed.
     */
    @Resource
    private DeviceTypeModel deviceTypeModel;

    // Filters
    public abstract ExtDeviceType getFilterDeviceType();

    /**
     * A null filter value means the criterion is off: loadFilter skips it and getFilterApplied
     * ignores it. clearFilters sets every one of these back to null.
     */
    public abstract void setFilterDeviceType(@Nullable ExtDeviceType type);

    public abstract String getFilterDeviceTypeName();

    public abstract void setFilterDeviceTypeName(@Nullable String type);

    public abstract PrinterStatusEnum getFilterStatus();

    public abstract void setFilterStatus(@Nullable PrinterStatusEnum status);

    /**
     * Three-state flag fed by getYesNoEitherModel: null means either, TRUE means disabled only,
     * FALSE means enabled only.
     */
    public abstract Boolean getFilterPrinterDisabledStatus();

    public abstract void setFilterPrinterDisabledStatus(@Nullable Boolean status);

    public abstract String getFilterLocation();

    public abstract void setFilterLocation(@Nullable String location);

    public abstract String getFilterPrinterGroup();

    public abstract void setFilterPrinterGroup(@Nullable String printerGroup);

    public abstract Date getFilterMinLastUsageDate();

    public abstract void setFilterMinLastUsageDate(@Nullable Date jobDate);

    public abstract Date getFilterMaxLastUsageDate();

    public abstract void setFilterMaxLastUsageDate(@Nullable Date jobDate);

    public abstract String getFilterAlternateId();

    public abstract void setFilterAlternateId(@Nullable String alternateId);

    public abstract String getFilterCustomField1();

    public abstract void setFilterCustomField1(@Nullable String customField1);

    public abstract String getFilterCustomField2();

    public abstract void setFilterCustomField2(@Nullable String customField2);

    public abstract String getFilterCustomField3();

    public abstract void setFilterCustomField3(@Nullable String customField3);

    public abstract String getFilterCustomField4();

    public abstract void setFilterCustomField4(@Nullable String customField4);

    public abstract String getFilterCustomField5();

    public abstract void setFilterCustomField5(@Nullable String customField5);

    public abstract String getFilterCustomField6();

    public abstract void setFilterCustomField6(@Nullable String customField6);

    /**
     * Only null versus non-null matters for this flag and for the doc processing flag below.
     * loadFilter adds the attribute condition whenever the value is set, and getYesEitherModel
     * only offers null or TRUE.
     */
    public abstract Boolean getFilterAdvancedFax();

    public abstract void setFilterAdvancedFax(@Nullable Boolean advancedFax);

    public abstract Boolean getFilterDocProc();

    public abstract void setFilterDocProc(@Nullable Boolean docProc);

    // Managers
    public abstract ExtDeviceManager getExtDeviceManager();

    public abstract LicenseManager getLicenseManager();

    public abstract ServerManager getServerManager();

    public abstract UserManager getUserManager();

    public abstract PrinterManager getPrinterManager();

    public abstract ScanActionManager getScanActionManager();

    public abstract DeviceDeploymentManager getDeviceDeploymentManager();

    public abstract DocProcEntitlementManager getDocProcEntitlementManager();

    public abstract DeviceEndOfLifeService getDeviceEndOfLifeService();

    // Form Parameters
    public abstract void setQuickFindName(String name);

    /**
     * Shared by doQuickFind and loadFilter, so a quick find that doesn't jump to a single device
     * still narrows the list. clearFilters leaves it untouched.
     */
    public abstract String getQuickFindName();

    /**
     * Warnings are only added on a normal render, not while the form rewinds, so they are not
     * added twice in one request.
     */
    public void pageBeginRender(final PageEvent event) {
        if (!event.getRequestCycle().isRewinding()) {
            // warn when the device limit has been exceeded, either within or after the grace period
            final LicenseManager.License license = getLicenseManager().getLicenceWithoutChecks();
            // A null grace-period expiry means the device count is within the license. Otherwise
            // the message depends on whether the grace period has run out; subscription licenses
            // use a different wording once it has.
            if (license.getGracePeriodDevicesExpiry() != null) {
                if (license.hasGracePeriodDevicesExpired()) {
                    String messageKey = "license-devices-exceeded1";
                    if (license.isSubscriptionMode()) {
                        messageKey = "entitled-devices-exceeded1";
                    }

                    addWarningMessage(getMessage(messageKey));
                } else {
                    addWarningMessage(formatHtml("license-devices-exceeded-grace-period", license.getGracePeriodDevicesDaysRemaining()));
                }
            }

            // warn if advanced scanning devices exceed the licensed limit
            final Pair<Boolean, Integer> advancedScanningCheck = license.getAvailableAdvancedScanning(getExtDeviceManager(), 0);
            // A false first value means too many advanced scanning devices are in use. Math.abs
            // turns the second value into a non-negative number for the message.
            if (!advancedScanningCheck.get0()) {
                addWarningMessage(getMessages().format("license-scan-to-fax-advanced-devices-exceeded",
                        Math.abs(advancedScanningCheck.get1())));
            }

            // warn if cloud doc proc limits have been exceeded
            if (getDocProcEntitlementManager().getRemainingAvailability(true) < 0) {
                // A negative remaining availability is the overage; it is fetched again and shown
                // as a positive count, e.g. -3 becomes 3.
                addWarningMessage(getMessages().format("license-scan-cloud-doc-proc-devices-exceeded",
                        Math.abs(getDocProcEntitlementManager().getRemainingAvailability(true))));
            }

            // The cast succeeds because the final field is always initialised with a
            // DeviceListTableModel.
            final DeviceListTableModel model = (DeviceListTableModel) _tableModel;
            final String eolKnowledgeBaseLink = ManualLink.buildKnowledgeBaseLink("Main/DevicesEndOfLifePolicy");
            // This call loads the device list into the model's cache when it is empty. The table's
            // following row fetch can then reuse those rows instead of querying again.
            if (model.hasEndOfLifeDevices()) {
                // An error is raised when end-of-life devices are allowed and at least one of them
                // is still enabled; every other case with end-of-life devices gets a warning. The
                // contains checks stop the same text from being added twice when messages carry
                // over.
                if (getDeviceEndOfLifeService().isEndOfLifeDevicesAllowed() && model.hasEnabledEndOfLifeDevices()) {
                    final String message = formatJSSafe("eol-final-warning", eolKnowledgeBaseLink);
                    if (!getErrorMessages().contains(message)) {
                        addErrorMessage(message);
                    }
                } else {
                    final String message = formatJSSafe("eol-warning", eolKnowledgeBaseLink);
                    if (!getWarningMessages().contains(message)) {
                        addWarningMessage(message);
                    }
                }
            }
        }
        // Set outside the rewind check so the server column settings are known for both rewind and
        // render.
        _isSiteServers = getServerManager().isSiteServers();
    }

    /**
     * The first service parameter must be a Long device id. The id is checked for existence before
     * access, so an unknown id gets an error and an id the user may not see gets an access-denied
     * warning; neither opens a detail page.
     */
    public void selectDevice(final IRequestCycle cycle) {
        final Long id = (Long) cycle.getServiceParameters()[0];
        final ExtDeviceDefinition def = getExtDeviceManager().getExtDeviceDefinition(id);
        if (def == null) {
            addErrorMessage("No device with id: " + id);
            return;
        }

        if (!getPaperCutVisit().canAccessDevice(id)) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        if (def.getFunctions().contains(ExtDeviceFunction.VALUE_LOADER)) {
            final DeviceDetails details = (DeviceDetails) cycle.getPage("DeviceDetails");
            details.showDevice(id);
        } else {
            final PrinterDetails page = (PrinterDetails) cycle.getPage("PrinterDetails");
            page.editPrinter(id, PrinterDetails.Tab.SUMMARY);
        }
    }

    /**
     * Hides the devices upsell window for the logged in user.
     */
    public void removeUpsellInfo(final IRequestCycle cycle) {
        // The built-in admin is matched without regard to case, the same way isDisplayUpsellInfo
        // matches it, so the two methods agree on who counts as that admin.
        final String loggedInUser = getPaperCutVisit().getUserName();
        final boolean isInternalAdminLoggedIn = StringUtils.equalsIgnoreCase(loggedInUser,
                ServerConfig.getInstance().getAdminUserName());

        if (isInternalAdminLoggedIn) {
            // For the built-in admin the choice is stored in global config. Other users get a
            // per-user attribute, which isDisplayUpsellInfo reads with a default of true.
            getConfigManager().setBoolean("admin.show-highlight-devices-window", false);
        } else {
            final User u = getUserManager().getUser(loggedInUser);
            if (u != null) {
                u.getAttributes().setBoolean("close-upsell-window", false);
                getUserManager().saveUser(u);
            }
        }
    }

    /**
     * Whether to show the devices upsell window. It is only shown while device integration is disabled.
     */
    public boolean isDisplayUpsellInfo() {
        // The window never shows once device integration is enabled. Before that, the built-in
        // admin follows the config flag and other users follow their own attribute.
        if (!(getConfigManager().getBoolean("ext-device.integration-enabled"))) {
            final String loggedInUser = getPaperCutVisit().getUserName();
            final boolean isInternalAdminLoggedIn = StringUtils.equalsIgnoreCase(loggedInUser,
                    ServerConfig.getInstance().getAdminUserName());

            if (isInternalAdminLoggedIn) {
                return getConfigManager().getBoolean("admin.show-highlight-devices-window");
            } else {
                final User u = getUserManager().getUser(loggedInUser);
                // An unknown user name yields false, so the window is hidden rather than failing.
                return u != null && u.getAttributes().getBoolean("close-upsell-window", true);
            }
        } else {
            return false;
        }
    }

    /**
     * Quick find/refine on printer list.
     *
     * @param cycle request cycle
     */
    public void doQuickFind(final IRequestCycle cycle) {
        // A blank quick-find name does nothing. Otherwise the page jumps to a detail page only
        // when exactly one device matches; with no match or several matches it returns and the
        // list renders filtered by the same name.
        if (StringUtils.isNotBlank(getQuickFindName())) {
            final PrinterFilter f = new PrinterFilter(normalizeDeviceName(getQuickFindName()));
            final Visit v = (Visit) getPage().getVisit();
            if (v.isAdminLimitAccessToDevices()) {
                // Admins limited to certain devices search only within their allowed device ids,
                // so a quick find cannot reach other devices.
                f.setPrinterList(new ArrayList<Long>(v.getAdminLimitAccessToDevicesAsSet()));
            }
            final List<ExtDeviceDefinition> extDevices = getExtDeviceManager().findExtDeviceDefinitions(f, 0, 2);

            if (extDevices.size() == 1) {
                final ExtDeviceDefinition def = extDevices.getFirst();
                if (def.getFunctions().contains(ExtDeviceFunction.VALUE_LOADER)) {
                    final DeviceDetails details = (DeviceDetails) cycle.getPage("DeviceDetails");
                    details.showDevice(def.getDeviceId());
                } else {
                    final PrinterDetails deviceDetails = (PrinterDetails) cycle.getPage("PrinterDetails");
                    deviceDetails.editPrinter(def.getDeviceId(), PrinterDetails.Tab.SUMMARY);
                }
            }
        }
    }

    /**
     * Drops everything up to and including the first backslash, so "srv\q1" becomes "q1" and
     * "a\b\c" becomes "b\c". Null, blank or names without a backslash come back unchanged.
     */
    public String normalizeDeviceName(final String quickFindName) {
        if (StringUtils.isNotBlank(quickFindName)) {
            final int slashIndex = quickFindName.indexOf('\\');
            if (slashIndex >= 0) {
                return quickFindName.substring(slashIndex + 1);
            }
            return quickFindName;
        }
        return quickFindName;
    }

    public IPropertySelectionModel getDeviceTypeModel() {
        return deviceTypeModel.getDeviceTypeModel(getDeviceEndOfLifeService().isEndOfLifeDevicesAllowed());
    }

    /**
     * Demo mode hides the real status and shows the fixed text "Demo Mode".
     */
    public String getDeviceStatusText(final ExtDeviceStatus status) {
        if (isDemoMode()) {
            return "Demo Mode";
        }

        return status.getShortDisplayString(getLocale());
    }

    /**
     * An indefinitely disabled device always counts as having detailed status, even when the
     * status object reports none.
     */
    public boolean hasDetailedStatus(final ExtDeviceDefinition device, final ExtDeviceStatus status) {
        return device.isIndefinitelyDisabled() || status.hasDetailedStatus();
    }

    /**
     * Indefinitely disabled devices show the not-licensed message instead of their live status. "
     * (EOL) " is appended only when end-of-life devices are not allowed and the device type is end
     * of life.
     */
    public String getDeviceStatusText(final ExtDeviceDefinition device,
                                      final ExtDeviceStatus status) {
        if (isDemoMode()) {
            return "Demo Mode";
        }

        if (device.isIndefinitelyDisabled()) {
            final String statusMessage = getMessage("device-state-disabled-indefinitely-not-licensed");
            return requiresEndOfLifeAdditionalInfo(device) ? statusMessage + " (EOL) " : statusMessage;
        }

        return status.getShortDisplayString(getLocale());
    }

    /**
     * Builds an HTML list for a status popup. Only the ul tags are raw; each item's text passes
     * through appendListItem, which escapes it. Live status details and errors are left out in
     * demo mode.
     */
    public String getStatusDetailsText(final ExtDeviceDefinition device,
                                       final ExtDeviceStatus status) {
        final StringBuilder sb = new StringBuilder("<ul>");

        appendListItem(sb, getMessage("deviceName") + ": " + device.getDisplayName());

        if (device.isIndefinitelyDisabled()) {
            appendListItem(sb, getMessage("device-state-disabled-indefinitely"));
            if (requiresEndOfLifeAdditionalInfo(device)) {
                appendListItem(sb, getMessage("device-state-disabled-indefinitely-eol"));
            }
        }

        if (!status.isLicensed()) {
            appendListItem(sb, getMessage("device-state-no-entitlement-available"));
        }

        appendListItem(sb, getMessage("status") + ": " + getDeviceStatusText(status));

        if (!isDemoMode()) {
            if (StringUtils.isNotBlank(status.getStatusDescription())) {
                // only the first line of the status description is shown
                final String desc = status.getStatusDescription().replace("\r", "");
                // Carriage returns are stripped before splitting on line feeds, so
                // "Offline\r\nCheck cable" shows only "Offline".
                final String[] lines = desc.split("\n");
                appendListItem(sb, getMessage("status-details") + ": " + lines[0]);
            } else {
                // The not-licensed text is a fallback, used only when there is no status
                // description.
                final String notLicensedDesc = status.getNotLicensedDescription(getLocale());
                if (StringUtils.isNotBlank(notLicensedDesc)) {
                    appendListItem(sb, getMessage("status-details") + ": " + notLicensedDesc);
                }
            }

            if (StringUtils.isNotBlank(status.getErrorDescription())) {
                appendListItem(sb, getMessage("last-error") + ": " + status.getErrorDescription());
            }
        }

        final long lastUpdated = status.getStatusUpdateTime();
        // A zero or negative timestamp means the status was never updated, so no last-updated line
        // is shown.
        if (lastUpdated > 0) {
            appendListItem(sb, getMessage("last-updated") + ": " + formatDateTime(new Date(lastUpdated)));
        }

        sb.append("</ul>");

        return sb.toString();
    }

    /**
     * Item text is HTML-escaped, so device names or error text with markup show as plain text.
     */
    private void appendListItem(final StringBuilder sb, String item) {
        sb.append("<li>").append(StringEscapeUtils.escapeHtml(item)).append("</li>");
    }

    @Override
    public AccessRightList getPageAccessRights() {
        // The page requires the devices section access right.
        return new AccessRightList(AccessRight.CanAccessDevicesSection);
    }

    /**
     * The null value with an empty label is the "either" choice, which leaves the matching filter
     * off.
     */
    public IPropertySelectionModel getYesNoEitherModel() {
        final Boolean[] values = {null, Boolean.TRUE, Boolean.FALSE};
        final String[] labels = {"", Messages.getString(Messages.class, getPage().getLocale(), "yes", new String[0]),
                Messages.getString(Messages.class, getPage().getLocale(), "no", new String[0])};
        return new ValueAndLabelSelectionModel(values, labels);
    }

    public IPropertySelectionModel getYesEitherModel() {
        final Boolean[] values = {null, Boolean.TRUE};
        final String[] labels = {"", Messages.getString(Messages.class, getPage().getLocale(), "yes", new String[0])};
        return new ValueAndLabelSelectionModel(values, labels);
    }

    /**
     * A custom field is shown only when a name is set for it. It wraps the answer in a Boolean for
     * the template.
     */
    public Boolean isCustomFieldVisible(int fieldNum) {
        return StringUtils.isNotBlank(getPrinterManager().getCustomPrinterFieldName(fieldNum));
    }

    public Boolean isCustomPrinterFieldEnable() {
        return getPrinterManager().isCustomPrinterFieldEnable();
    }

    public String getCustomPrinterFieldName(int fieldNum) {
        return getPrinterManager().getCustomPrinterFieldName(fieldNum);
    }

    // ====================== Filter ==========================================

    public void clearFilters(IRequestCycle cycle) {
        // Resets every filter property to null. The quick-find name is not reset.
        setFilterStatus(null);
        setFilterDeviceTypeName(null);
        setFilterDeviceType(null);
        setFilterPrinterDisabledStatus(null);
        setFilterLocation(null);
        setFilterPrinterGroup(null);
        setFilterMinLastUsageDate(null);
        setFilterMaxLastUsageDate(null);
        setFilterAlternateId(null);
        setFilterAdvancedFax(null);
        setFilterDocProc(null);
        setFilterCustomField1(null);
        setFilterCustomField2(null);
        setFilterCustomField3(null);
        setFilterCustomField4(null);
        setFilterCustomField5(null);
        setFilterCustomField6(null);
    }

    /**
     * The device type filter counts when its name is non-blank; every other filter counts when
     * non-null, so an empty location string counts as applied. The ExtDeviceType filter property
     * and the quick-find name are not checked.
     */
    public boolean getFilterApplied() {
        if (getFilterStatus() != null) {
            return true;
        }
        if (StringUtils.isNotBlank(getFilterDeviceTypeName())) {
            return true;
        }
        if (getFilterAlternateId() != null) {
            return true;
        }
        if (getFilterPrinterDisabledStatus() != null) {
            return true;
        }
        if (getFilterAdvancedFax() != null) {
            return true;
        }
        if (getFilterDocProc() != null) {
            return true;
        }
        if (getFilterLocation() != null) {
            return true;
        }
        if (getFilterPrinterGroup() != null) {
            return true;
        }
        if (getFilterMinLastUsageDate() != null) {
            return true;
        }
        if (getFilterMaxLastUsageDate() != null) {
            return true;
        }
        if (getFilterCustomField1() != null) {
            return true;
        }
        if (getFilterCustomField2() != null) {
            return true;
        }
        if (getFilterCustomField3() != null) {
            return true;
        }
        if (getFilterCustomField4() != null) {
            return true;
        }
        if (getFilterCustomField5() != null) {
            return true;
        }
        return getFilterCustomField6() != null;
    }

    protected PrinterFilter loadFilter() {
        // Builds the filter from the quick-find name, the admin's device access limit and each set
        // filter property. Both the table model and the export use it, so the list and the export
        // select the same devices.
        final PrinterFilter f = new PrinterFilter(normalizeDeviceName(getQuickFindName()));

        final Visit v = (Visit) getPage().getVisit();
        if (v.isAdminLimitAccessToDevices()) {
            f.setPrinterList(new ArrayList<Long>(v.getAdminLimitAccessToDevicesAsSet()));
        }

        if (StringUtils.isNotBlank(getFilterDeviceTypeName())) {
            // The type name from the selection is turned into a DeviceType.
            f.setDeviceType(DeviceType.fromString(getFilterDeviceTypeName()));
        }
        if (getFilterStatus() != null) {
            f.setStatus(getFilterStatus());
        }
        if (getFilterAlternateId() != null) {
            f.setAlternateId(getFilterAlternateId());
        }
        if (getFilterPrinterDisabledStatus() != null) {
            f.setDisabled(getFilterPrinterDisabledStatus());
        }
        if (getFilterLocation() != null) {
            f.setLikeLocation(getFilterLocation());
        }
        if (getFilterPrinterGroup() != null) {
            f.setPrinterGroup(getFilterPrinterGroup());
        }
        if (getFilterMinLastUsageDate() != null) {
            f.setMinLastUsageDate(getFilterMinLastUsageDate());
        }
        if (getFilterMaxLastUsageDate() != null) {
            // Only the upper date bound goes through getLastSecondOfDay; the lower bound is passed
            // as entered.
            f.setMaxLastUsageDate(DateTimeUtils.getLastSecondOfDay(getFilterMaxLastUsageDate()));
        }
        if (getFilterCustomField1() != null) {
            f.setCustomField1(getFilterCustomField1());
        }
        if (getFilterCustomField2() != null) {
            f.setCustomField2(getFilterCustomField2());
        }
        if (getFilterCustomField3() != null) {
            f.setCustomField3(getFilterCustomField3());
        }
        if (getFilterCustomField4() != null) {
            f.setCustomField4(getFilterCustomField4());
        }
        if (getFilterCustomField5() != null) {
            f.setCustomField5(getFilterCustomField5());
        }
        if (getFilterCustomField6() != null) {
            f.setCustomField6(getFilterCustomField6());
        }
        if (getFilterAdvancedFax() != null) {
            // The flag's value is ignored; whenever it is set, the filter requires the attribute
            // to equal the boolean-true string. faxFilter in the table model reads this same
            // attribute name and value back.
            f.setWithAttribute("ext-device.scan-to-fax.advanced.enabled", StringDataUtils.booleanToString(true), false);
        }
        if (getFilterDocProc() != null) {
            f.setWithAttribute("ext-device.doc-proc.enabled", StringDataUtils.booleanToString(true), false);
        }

        return f;
    }

    /**
     * Format the devices functions
     */
    public String formatFunctionSet(final Set<ExtDeviceFunction> functions) {
        // Joins localized function names with ", " in the set's iteration order. An empty set
        // gives an empty string.
        String functionText = "";
        for (final ExtDeviceFunction function : functions) {
            functionText += (StringUtils.isBlank(functionText) ? "" : ", ")
                    + function.getLocalizedName(getLocale());
        }
        return functionText;
    }

    /**
     * Table model that caches the loaded devices and their status.
     */
    protected class DeviceListTableModel implements IBasicTableModel {
        /**
         * Null means not loaded. Every getter loads on demand, and getCurrentPageRows sets it back
         * to null once it has taken the rows.
         */
        @Nullable
        private List<Object[]> _devices;

        /**
         * Loads the devices if needed and leaves the rows cached, so the page fetch that follows
         * uses the same list.
         */
        @Override
        public int getRowCount() {
            if (_devices == null) {
                loadDevices();
            }

            return _devices.size();
        }

        /**
         * Takes the cached rows and clears the cache, so the next request queries fresh data. It
         * then sorts the whole list and returns one page of it.
         */
        public Iterator getCurrentPageRows(final int nFirst, final int nPageSize,
                                           @Nullable final ITableColumn objSortColumn, final boolean bSortOrder) {
            if (_devices == null) {
                loadDevices();
            }

            // take the cached list; the next call loads the devices again
            final List<Object[]> devices = _devices;
            _devices = null;

            // Picks a case-insensitive comparator by column name. A null column or any name not
            // listed sorts by display name. Each comparator reads the definition from index 0,
            // except status, which reads index 1.
            Comparator<Object[]> cmp = switch (objSortColumn == null ? null : objSortColumn.getColumnName()) {
                case "function" -> (o1, o2) -> {
                    if (o1 == o2) {
                        return 0;
                    }
                    return StringUtils.join(((ExtDeviceDefinition) o1[0]).getFunctions(), ',')
                            .compareToIgnoreCase(StringUtils.join(((ExtDeviceDefinition) o2[0]).getFunctions(), ','));
                };
                case "type" -> (o1, o2) -> {
                    if (o1 == o2) {
                        return 0;
                    }
                    return ((ExtDeviceDefinition) o1[0]).getDeviceType()
                            .getDisplayName().compareToIgnoreCase(
                                    ((ExtDeviceDefinition) o2[0]).getDeviceType().getDisplayName());
                };
                case "status" -> (o1, o2) -> {
                    if (o1 == o2) {
                        return 0;
                    }
                    return ((ExtDeviceStatus) o1[1]).getShortDisplayString(getLocale()).compareToIgnoreCase(
                            ((ExtDeviceStatus) o2[1]).getShortDisplayString(getLocale()));
                };
                case "serverName" -> (o1, o2) -> {
                    if (o1 == o2) {
                        return 0;
                    }
                    return getServerDisplayName((ExtDeviceDefinition) o1[0]).compareToIgnoreCase(
                            getServerDisplayName((ExtDeviceDefinition) o2[0]));
                };
                case "hostname" -> (o1, o2) -> {
                    if (o1 == o2) {
                        return 0;
                    }
                    return ((ExtDeviceDefinition) o1[0]).getHostName().compareToIgnoreCase(
                            ((ExtDeviceDefinition) o2[0]).getHostName());
                };
                case null, default -> (o1, o2) -> {
                    if (o1 == o2) {
                        return 0;
                    }
                    return ((ExtDeviceDefinition) o1[0]).getDisplayName()
                            .compareToIgnoreCase(((ExtDeviceDefinition) o2[0]).getDisplayName());
                };
            };
            // A true sort order reverses the chosen comparator.
            if (bSortOrder) {
                cmp = ComparatorUtils.reversedComparator(cmp);
            }
            final Comparator<Object[]> comparator = cmp;

            devices.sort(comparator);

            // Both ends are clamped to the list size. With 23 rows, nFirst 20 and page size 10
            // this gives rows 20 to 23; with nFirst 30 it gives an empty range at 23.
            final int fromIndex = Math.min(nFirst, devices.size());
            final int toIndex = Math.min(nFirst + nPageSize, devices.size());
            return devices.subList(fromIndex, toIndex).iterator();
        }

        /**
         * Apply attribute based extension filters
         */
        private boolean faxFilter(final PrinterFilter filter, final ExtDeviceDefinition def) {
            // When the filter asks for advanced fax, only device types whose scan-to-fax support
            // is ADVANCED_FAX pass. Any other filter lets every definition through.
            if ("ext-device.scan-to-fax.advanced.enabled".equals(filter.getWithAttribName())
                    && StringDataUtils.booleanToString(true).equals(filter.getWithAttribValue())) {
                return def.getDeviceType().supportsScanToFax(getConfigManager()) == ExtDeviceType.FaxSupport.ADVANCED_FAX;
            }

            return true;
        }

        /**
         * Loads the devices matching the current filter. Each row holds:
         * Index 0: ExtDeviceDefinition, the definition of the device
         * Index 1: ExtDeviceStatus, the status of the device
         * Index 2: Deployment status of the device
         * Index 3: Is the device type end of life?
         * Index 4: Is the device currently disabled?
         */
        private void loadDevices() {
            // Passed to each status lookup along with the device's site server uuid.
            final boolean showSiteServerStatus = getConfigManager().getBoolean(
                    "display.device-list.show-site-server-status");

            final PrinterFilter filter = loadFilter();

            // Each matching definition becomes a five-slot row, described above, and the status
            // and deployment lookups run once per device. faxFilter runs before the rows are
            // built, so filtered-out devices are never looked up.
            _devices = getExtDeviceManager()
                    .findExtDeviceDefinitions(filter, -1, -1)
                    .stream()
                    .filter(def -> faxFilter(filter, def))
                    .map(def -> new Object[]{
                            def,
                            getExtDeviceManager().getDeviceStatus(def.getDeviceId(), showSiteServerStatus, def.getSiteServerUuid(), def.getDeviceType()),
                            getDeviceDeploymentManager().getDeviceDeploymentStatus(def.getDeviceId()),
                            def.getDeviceType().isEndOfLife(),
                            def.isCurrentlyDisabled()
                    })
                    .collect(Collectors.toList());
        }

        /**
         * True when any row's end-of-life slot holds TRUE. It loads the list if needed and leaves
         * it cached.
         */
        private boolean hasEndOfLifeDevices() {
            if (_devices == null) {
                loadDevices();
            }

            return _devices.stream().anyMatch(row -> Boolean.TRUE.equals(row[3]));
        }

        private boolean hasEnabledEndOfLifeDevices() {
            if (_devices == null) {
                loadDevices();
            }

            // Row index 4 holds the currently-disabled flag. Any end-of-life device with FALSE
            // there counts.
            return _devices.stream().anyMatch(row -> Boolean.TRUE.equals(row[3]) && Boolean.FALSE.equals(row[4]));
        }
    }

    /**
     * The export carries the table's sort columns and a filter built by loadFilter, so it matches
     * what the list shows.
     */
    public DataParams getExportDataParams() {
        // First get the data params from the table.
        final DataParams params = getReportSortDataParamsFromTable();
        // Now get the sort columns from the table
        params.getSortParams((Table) getComponent("table"));

        // Now save the filter
        params.setParam("filter", loadFilter());

        return params;
    }

    public IBasicTableModel getTableModel() {
        return _tableModel;
    }

    public void copyPrinterSettings(IRequestCycle cycle) {
        final PrinterCopySettings page = (PrinterCopySettings) cycle.getPage("PrinterCopySettings");
        page.showPage("ExtDevices");
    }

    public boolean isSiteServers() {
        return _isSiteServers;
    }

    public boolean showServerName() {
        return isSiteServers() && getConfigManager().getBoolean("display.device-list.show-site-servers");
    }

    /**
     * With site servers shown this gives "deviceName, function, type, serverName, hostname,
     * status"; otherwise the serverName entry is left out.
     */
    public String getDisplayColumnDefinition() {
        return "deviceName, function, type, " + (showServerName()
                ? "serverName, " : "") + "hostname, status";
    }

    /**
     * A device with no site server uuid, or whose uuid matches no server, is labelled with the
     * primary server message.
     */
    public String getServerDisplayName(ExtDeviceDefinition device) {
        Server server = null;
        final String uuid = device.getSiteServerUuid();
        if (uuid != null) {
            server = getServerManager().getServerByUuid(uuid);
        }

        return server != null ? server.getDisplayName() : getMessage("primary-server");
    }

    /**
     * The counter goes up on every call, including end-of-life rows, which always get "error".
     * Starting from 1, the first ordinary row gets "even" and the next "odd".
     */
    public String rowClass(final ExtDeviceType deviceType) {
        _rowCount++;
        if (deviceType.isEndOfLife()) {
            return "error";
        }
        return _rowCount % 2 == 0 ? "even" : "odd";
    }

    /**
     * Extra end-of-life wording is needed only when end-of-life devices are not allowed and this
     * device's type is end of life.
     */
    private boolean requiresEndOfLifeAdditionalInfo(final ExtDeviceDefinition device) {
        return !getDeviceEndOfLifeService().isEndOfLifeDevicesAllowed() && device.getDeviceType().isEndOfLife();
    }
}
