/*
 * Backs the detail page for a single external device. On each render, `pageBeginRender` looks up
 * the device definition and the printer record by the same id, sends the user to DeviceList if
 * either is missing or the printer is not an external device, and then loads status, device type
 * and authentication options. Listener methods save, enable, delete or rename the device. Each of
 * them checks the `CanEditDevices` right and then calls the printer and device managers, with
 * device reinitialisation and a configuration-change notice after changes that are saved. Page
 * state lives in abstract properties that the page framework supplies.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStateManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.userSync.UserSourceTypeConfig;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.web.components.TabPanel;
import biz.brarorex.pcng.web.util.DisableUntilPeriodEnum;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.ExtDeviceType;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class DeviceDetails extends BasePaperCutPage implements PageRenderListener {

    private final static Logger logger = LoggerFactory.getLogger(DeviceDetails.class);

    @Autowired
    private ExtDeviceStateManager extDeviceStateManager;
    private UserSourceTypeConfig userSourceTypeConfig;

    public ExtDeviceStateManager getExtDeviceStateManager() {
        return extDeviceStateManager;
    }

    public abstract void setDevice(ExtDeviceDefinition device);

    public abstract ExtDeviceDefinition getDevice();

    public abstract void setPrinter(Printer printer);

    public abstract Printer getPrinter();

    public abstract void setDeviceStatus(ExtDeviceStatus deviceStatus);

    public abstract ExtDeviceStatus getDeviceStatus();

    public abstract void setDeviceId(Long str);

    public abstract Long getDeviceId();

    public abstract java.lang.String getSelectedButton();

    public abstract DisableUntilPeriodEnum getDisableUntil();

    public abstract void setDeviceType(ExtDeviceType deviceType);

    public abstract ExtDeviceType getDeviceType();

    public abstract AuthenticationOptions getDeviceAuthenticationOptions();

    public abstract void setDeviceAuthenticationOptions(AuthenticationOptions str);

    public abstract ExtDeviceManager getExtDeviceManager();

    public abstract PrinterManager getPrinterManager();

    @Override
    public void pageBeginRender(PageEvent event) {
        ExtDeviceDefinition def = getExtDeviceManager().getExtDeviceDefinition(getDeviceId());
        Printer p = getPrinterManager().getPrinterById(getDeviceId());

        if ((def == null) || (p == null) || (p.isExternalDevice() == false)) {
            addWarningMessage("Device with id:"+getDeviceId() + " does not exist");
            event.getRequestCycle().activate("DeviceList");
            return;
        }

        setDevice(def);
        setPrinter(p);

        if (canAccessPrinter(p) == false) {
            logger.debug("Access to device display page denied as admin is restricted to a subgroup of devices");

            IPage accessDeniedPage = getRequestCycle().getPage("ErrorAccessDenied");

            WebUtils.redirectToPage(accessDeniedPage);
        }

        if (event.getRequestCycle().isRewinding()) {
            return;
        }

        if (getErrorMessages().isEmpty() == false) {
            // we have a general page error - exit to avoid further errors
            return;
        }

        setDeviceStatus(getExtDeviceManager().getDeviceStatus(getDeviceId()));

        ExtDeviceType dt = getExtDeviceManager().getDeviceType(p.getDeviceType().getName());
        setDeviceType(dt);

        setDeviceAuthenticationOptions(getExtDeviceManager().getAuthenticationOptions(p.getId()));
    }

    public void saveDevice(IRequestCycle cycle) {
        // Cancel leaves without saving. Otherwise the checks run in this order: demo mode, edit
        // right, authentication options, then form validation errors. Only after all of them pass
        // is anything changed. OK returns to the device list after saving, and any other button
        // stays on this page.
        if ("CANCEL".equals(getSelectedButton())) {
            cycle.activate("DeviceList");
        }
        else {
            if (isDemoMode()) {
                addErrorMessage("These settings will not be modified in demo mode.");
                return;
            }

            if (canEdit() == false) {
                addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
                cycle.activate("DeviceList");
                return;
            }

            Printer p = getPrinter();

            //Validate options
            String valMessage = getExtDeviceManager().validateAuthenticationOptions(p, getDeviceAuthenticationOptions(), getLocale());
            if (StringUtils.isNotBlank(valMessage)) {
                addErrorMessage(valMessage);
                return;
            }

            ValidationDelegate delegate = (ValidationDelegate)getBeans().getBean("delegate");
            if (delegate.getHasErrors()) {
                addErrorMessage(delegate.getFirstError().toString());
                return;
            }

            p.setLocation(StringUtils.trimToEmpty(p.getLocation()));
            p.setNotes(StringUtils.trimToEmpty(p.getNotes()));

            // Used as an out-parameter that `setDisabledSettings` can set to request that all
            // devices be reinitialised once the printer is saved.
            AtomicBoolean reinitialiseDevices = new AtomicBoolean(false);

            // The disabled settings are only changed when a disable period other than NOT_DISABLED
            // is chosen. Choosing NOT_DISABLED leaves the current disabled state alone, and
            // `enableDevice` clears it instead.
            if (getDisableUntil().equals(DisableUntilPeriodEnum.NOT_DISABLED) == false) {
                p.setDisabledSettings(getConfigManager(), true, DisableUntilPeriodEnum.toDateValue(getDisableUntil()), reinitialiseDevices);
            }

            getExtDeviceManager().saveAuthenticationOptions(p, getDeviceAuthenticationOptions());

            // The printer is saved before reinitialisation and the configuration-change notice, so
            // both of those see the saved settings.
            getPrinterManager().savePrinter(p);

            if (reinitialiseDevices.get()) {
                getExtDeviceManager().reinitialiseAll(true);
            }
            getExtDeviceManager().deviceConfigurationChanged(p);

            addStatusMessage(getMessage("save-success"));

            if ("OK".equals(getSelectedButton())) {
                cycle.activate("DeviceList");
            }
        }
    }

    public boolean isDeviceManagedInternally() {
        return getDevice().getDeviceType().isManagedInternally();
    }

    /**
     * Clears the disabled state and saves right away, with the same reinitialise-then-notify order
     * as `saveDevice`. The user stays on this page.
     */
    public void enableDevice(IRequestCycle cycle) {
        if (isDemoMode()) {
            addErrorMessage("These settings will not be modified in demo mode.");
            return;
        }

        if (canEdit() == false) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        AtomicBoolean reinitialiseDevices = new AtomicBoolean(false);
        getPrinter().setDisabledSettings(getConfigManager(), false, null, reinitialiseDevices);
        getPrinterManager().savePrinter(getPrinter());

        if (reinitialiseDevices.get()) {
            getExtDeviceManager().reinitialiseAll(true);
        }
        getExtDeviceManager().deviceConfigurationChanged(getPrinter());
    }

    public void showTransLogs(IRequestCycle cycle) {
        TabPanel tabPanel = (TabPanel)getComponent("deviceOptionsTab");
        tabPanel.setSelectedTabIndex(1);
    }

    public void deleteDevice(IRequestCycle cycle) {
        if (canEdit() == false) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        // Stops the device before its printer record is deleted, then leaves for the device list.
        getExtDeviceManager().stopDevice(getPrinter(), true);
        getPrinterManager().deletePrinter(getPrinter());

        cycle.activate("DeviceList");
    }

    public void renameDevice(IRequestCycle cycle) {
        if (canEdit() == false) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        DeviceRename page = (DeviceRename)cycle.getPage("DeviceRename");
        page.activate(getPrinter().getId());
    }

    private boolean canEdit() {
        return getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditDevices);
    }

    /**
     * The tab order is fixed: index 0 is summary, 1 is transactions and 2 is the attribute editor.
     * `showTransLogs` and `showDevice` select tabs by these indexes.
     */
    public List<String> getTabLabels() {
        List<String> l = new ArrayList<>(5);

        l.add(getMessages().getMessage("tab-summary"));
        l.add(getMessages().getMessage("tab-transactions"));
        l.add(getMessages().getMessage("tab-attribute-editor"));

        return l;
    }

    public IPropertySelectionModel getDisableUntilSelectionModel() {
        return new LocalizedEnumPropertySelectionModel(DisableUntilPeriodEnum.getEnumList(), getLocale());
    }

    /**
     * Entry point from other pages. It resets to the summary tab and sets the id, then activates
     * this page, so `pageBeginRender` loads the device for that id.
     */
    public void showDevice(long deviceId) {
        TabPanel tabPanel = (TabPanel)getComponent("deviceOptionsTab");
        tabPanel.setSelectedTabIndex(0);
        setDeviceId(deviceId);
        getRequestCycle().activate(this);
    }

    public String getDeviceStatusText() {
        if (isDemoMode()) {
            return "Demo Mode";
        }

        ExtDeviceStatus s = getDeviceStatus();
        if (s == null) {
            return "";
        }

        return s.getDisplayStringWithDetails(getLocale());
    }

    /**
     * The status update time is treated as epoch milliseconds when it is converted to a `Date`.
     */
    public String getLastStatusUpdate() {
        ExtDeviceStatus s = getDeviceStatus();
        if (s == null) {
            return "";
        }

        return formatDateTime(new Date(s.getStatusUpdateTime()));
    }

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessDevicesSection);
    }

    /**
     * The report window runs from 30 days before now, with the time part truncated, up to now. It
     * is filtered by the device's unnormalised printer name.
     */
    public DataParams getReconciliationReportDataParams() {
        Date from = DateTimeUtils.truncateTime(DateTimeUtils.addDays(new Date(), -30));
        Date to = new Date();

        DataParams params = new DataParams(from, to);
        params.setParam("device-name", getPrinter().getPrinterNameUnnormalised());

        return params;
    }

    @Resource
    public void setUserSourceTypeConfig(UserSourceTypeConfig userSourceTypeConfig) {
        this.userSourceTypeConfig = userSourceTypeConfig;
    }

    public OptionsUserSourceType getUserSourceType() {
        return userSourceTypeConfig.get();
    }
}
