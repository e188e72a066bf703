/*
 * Edits three group-based access filters for one device: device login, colour copy and admin
 * access. On the first render it creates the filters under fixed keys and loads each filter's
 * state from the bound printer. It also keeps a group selection model in step with the number of
 * groups and records the id of the printer being shown. On submit it reloads the filters on cancel
 * or when access is denied, and it refuses to save if the bound printer differs from the one
 * shown. Otherwise it validates that every active filter has at least one group, then writes the
 * filters into the printer and persists the printer.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.printer.GroupACLDeviceAdminAccessFilter;
import biz.brarorex.pcng.domain.printer.GroupACLDeviceColorCopyFilter;
import biz.brarorex.pcng.domain.printer.GroupACLDeviceEventFilter;
import biz.brarorex.pcng.domain.printer.GroupACLDeviceLoginFilter;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.pages.ErrorAccessDenied;
import biz.brarorex.pcng.web.pages.PrinterDetails;
import biz.brarorex.pcng.web.util.GroupSelectionModel;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ClassUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeviceDetailsFilters extends BaseComponent implements PageRenderListener 
{
    private static final Logger logger = LoggerFactory.getLogger(DeviceDetailsFilters.class);
    
    public abstract Printer getPrinter();
    public abstract void setPrinter(Printer p);
    public abstract void setDisplayedPrinterId(long printerId);
    public abstract long getDisplayedPrinterId();

    public abstract String getSelectedButton();

    public abstract Map<String, GroupACLDeviceEventFilter> getFilters();
    public abstract void setFilters(Map<String,GroupACLDeviceEventFilter> filters);

    public abstract IPropertySelectionModel getGroupSelectionModel();
    public abstract void setGroupSelectionModel(IPropertySelectionModel model);


    public abstract GroupManager getGroupManager();
    public abstract PrinterManager getPrinterManager();

    @Override
	public void pageBeginRender(PageEvent event)
    {
        // The map is built only once, while it is still null. formSubmit casts entries by these
        // exact keys, so a key and its filter class must stay paired.
        if (getFilters() == null) {
            logger.debug("creating filters");
            setFilters(new HashMap<>());
            getFilters().put("limitDeviceLoginToGroups", new GroupACLDeviceLoginFilter());
            getFilters().put("limitColorCopyToGroups", new GroupACLDeviceColorCopyFilter());
            getFilters().put("limitAdminAccessToGroups", new GroupACLDeviceAdminAccessFilter());

            loadFilters();
        }

        // During a rewind the selection model and the displayed id are left alone. This keeps the
        // id recorded at the last real render available to formSubmit's comparison.
        if (event.getRequestCycle().isRewinding()) {
            return;
        }

        // Only the option count is compared with the number of groups. For example, 10 options
        // against 11 groups rebuilds the model, but equal counts keep the existing one.
        if (getGroupSelectionModel() == null || (getGroupSelectionModel().getOptionCount() != getGroupManager().countGroups(null))) {
            setGroupSelectionModel(makeGroupSelectionModel());
        }

        // Remembered so that a later submit can detect that a different printer is now bound.
        setDisplayedPrinterId(getPrinter().getId());
    }

    /**
     * Each getLimit* check resolves the external device type from the printer's device type name.
     */
    public boolean getLimitColorCopies() {
        // get the ext device type in order to determine if this device can limit color copies.
        return ExtDeviceTypes.getType(getPrinter().getDeviceType().getName()).isLimitColorCopies();
    }

    public boolean getLimitDeviceLogin() {
        // get the ext device type in order to determine if this device supports user authorization.
        return !ExtDeviceTypes.getType(getPrinter().getDeviceType().getName()).getSupportedAuthModes().isEmpty(); // i.e., The device must support at least one of the authorisation modes.

    }

    public boolean getLimitAdminAccess() {
        String EXT_DEVICE_TYPE_TOSHIBA_V3 = "EXT_TOSHIBA_V3";
        return EXT_DEVICE_TYPE_TOSHIBA_V3.equals(ExtDeviceTypes.getType(getPrinter().getDeviceType().getName()).getType()); // only TOSHIBA_V3 support admin access currently.
    }


    /**
     * Built from all groups, labelled in the page locale.
     */
    private IPropertySelectionModel makeGroupSelectionModel() {
        return new GroupSelectionModel(getGroupManager().getAllGroups(), getPage().getLocale()).toValueAndLabelSelectionModel();
    }

    /**
     * Re-reads each filter's state from the printer, discarding unsaved edits. This is used on
     * first creation, on cancel and on access denial.
     */
    private void loadFilters() {
        for (GroupACLDeviceEventFilter filter : getFilters().values()) {
            filter.load(getPrinter());
            if (logger.isDebugEnabled() && filter.isActive())
            	logger.debug("Active filter: {}", ClassUtils.getShortClassName(filter.getClass()));
        }
    }

    /**
     * Only copies filter state into the printer object. Nothing is stored until savePrinter is
     * called afterwards.
     */
    private void saveFilters() {
    	logger.debug("saving filters");

        for (GroupACLDeviceEventFilter filter : getFilters().values()) {
        	filter.save(getPrinter());
        }
    }


    /**
     * The checks run in a fixed order: cancel, edit rights, concurrent edit, validation, then
     * save. Each early return leaves the printer unsaved.
     */
    public void formSubmit(IRequestCycle cycle) {
        if ("CANCEL".equals(getSelectedButton())) {
            loadFilters();
            return;
        }

        // security
        AccessRightList rights = getPaperCutPage().getPaperCutVisit().getAccessRights();
        // Reloading after a denial puts the form back to the stored values instead of the rejected
        // input.
        if (!rights.hasAccessRight(AccessRight.CanEditDevices)) {
            getPaperCutPage().addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            loadFilters();
            return;
        }

        // make sure we're not overwriting a concurrent edit
        if (getDisplayedPrinterId() != getPrinter().getId()) {
            Printer p = getPrinterManager().getPrinterById(getDisplayedPrinterId());
            String displayedName = p == null ? "(unknown)" : p.getLocalizedDisplayName(getLocale());
            logger.warn("Unable to save printer '{}' (Id: {}) when also editing '{}' (Id: {}).", 
                    displayedName, getDisplayedPrinterId(), getPrinter().getLocalizedDisplayName(getLocale()), getPrinter().getId());
            getPaperCutPage().addErrorMessage(getPaperCutPage().getConcurrentEditWarning(displayedName));
            if (getPage() instanceof PrinterDetails) {
                String parentListPage = ((PrinterDetails) getPage()).getParentListPage();
                cycle.activate(parentListPage);
            } else {
                cycle.activate("DeviceList");
            }
            return;
        }

        // Validation rules for active filter 
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

        GroupACLDeviceLoginFilter groupACLDeviceLoginFilter = (GroupACLDeviceLoginFilter) getFilters().get("limitDeviceLoginToGroups");   
        if (groupACLDeviceLoginFilter.isActive() && groupACLDeviceLoginFilter.getAllowedGroups().isEmpty()) {
            delegate.setFormComponent((IFormComponent) getComponent("lgDeviceLogin"));
            delegate.record(getMessages().getMessage("no-groups-selected"), ValidationConstraint.CONSISTENCY);
        }


        GroupACLDeviceColorCopyFilter groupACLColorCopyFilter = (GroupACLDeviceColorCopyFilter) getFilters().get("limitColorCopyToGroups");
        if (groupACLColorCopyFilter.isActive() && groupACLColorCopyFilter.getAllowedGroups().isEmpty()) {
            delegate.setFormComponent((IFormComponent)getComponent("lgColorCopy"));
            delegate.record(getMessages().getMessage("no-groups-selected"), ValidationConstraint.CONSISTENCY);
        }

        GroupACLDeviceAdminAccessFilter groupACLAdminAccessFilter = (GroupACLDeviceAdminAccessFilter) getFilters().get("limitAdminAccessToGroups");
        if (groupACLAdminAccessFilter.isActive() && groupACLAdminAccessFilter.getAllowedGroups().isEmpty()) {
            delegate.setFormComponent((IFormComponent)getComponent("lgAdminAccess"));
            delegate.record(getMessages().getMessage("no-groups-selected"), ValidationConstraint.CONSISTENCY);
        }

        // Only the first recorded error is shown, and nothing is saved.
        if (delegate.getHasErrors()) {
            getPaperCutPage().addErrorMessage(delegate.getFirstError().toString());
            return;
        }

        // Filters are written into the printer first, so that savePrinter persists them together
        // with the printer.
        saveFilters();
        getPrinterManager().savePrinter(getPrinter());

        setPageStatusMessage(Messages.getString(getClass(), getPage().getLocale(), "save-success", new String[0]));
    }
}
