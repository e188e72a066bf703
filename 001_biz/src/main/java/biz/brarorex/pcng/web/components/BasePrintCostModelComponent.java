package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.printer.PrintCostModel;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.ErrorAccessDenied;
import biz.brarorex.pcng.web.pages.PrinterDetails;
import biz.brarorex.pcng.web.util.WebUtils;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import org.apache.commons.lang.ClassUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for pages that edit a printer's cost model. Subclasses supply createNewCostModel and may
 * override validate.
 */
public abstract class BasePrintCostModelComponent extends BaseComponent implements PageRenderListener {
	
	private static final Logger logger = LoggerFactory.getLogger(BasePrintCostModelComponent.class); 
    
    public abstract ApplicationLogManager getApplicationLogManager();
    
    public abstract void setDisplayedPrinterId(long id);
    public abstract long getDisplayedPrinterId();
    
    protected abstract PrintCostModel createNewCostModel();
    
    /**
     * The cost model is created and loaded from the printer only when none is held. Later renders
     * reuse the edited model.
     */
    public void pageBeginRender(PageEvent pageevent) {
        if (getCostModel() == null) {
            setCostModel(createNewCostModel());
            if (getPrinter() == null) {
                // No printer to load the cost model from, so go back to the printer list.
                WebUtils.redirectToPage(pageevent.getRequestCycle(), "PrinterList");
            }
            logger.debug("loading cost model ({}) from printer: {}", ClassUtils.getShortClassName(getCostModel().getClass()), getPrinter());
            getCostModel().load(getPrinter());
        }

        // Only update the displayed printer ID if the request is not rewinding.
        if (!pageevent.getRequestCycle().isRewinding()) {
            setDisplayedPrinterId(getPrinter().getId());
        }
    }

    public void formSubmit(IRequestCycle cycle) {

        // Cancel reloads from the printer, dropping the submitted values. Nothing is saved.
        if ("CANCEL".equals(getSelectedButton())) {
            //Reload the printer properties again to avoid a corrupt rendition on
            // later pages
            getCostModel().load(getPrinter());
            return;
        } else {
            AccessRightList rights = getPaperCutPage().getPaperCutVisit().getAccessRights();
            // External devices need CanEditDevices. Other printers need CanEditPrinters.
            boolean canEdit = getPrinter().isExternalDevice() ? rights.hasAccessRight(AccessRight.CanEditDevices) : rights.hasAccessRight(AccessRight.CanEditPrinters);
            if (!canEdit) {
                // This user does not have the correct access rights.
                getPaperCutPage().addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));

                //Reload the printer properties again to avoid a corrupt rendition on
                // later pages
                getCostModel().load(getPrinter());
                return;
            }
        }
        
        // Let's validate that the printer details from the submitted form match the printer details 
        // that were being edited when the form was loaded. This will help us catch the condition 
        // when multiple sessions edit the same printer at the same time.
        if (getDisplayedPrinterId() != getPrinter().getId()) {
            Printer p = getPrinterManager().getPrinterById(getDisplayedPrinterId());
            String displayedName = p == null ? "(unknown)" : p.getLocalizedDisplayName(getLocale());
            logger.warn("Unable to save printer '{}' (Id: {}) when also editing '{}' (Id: {}).", 
                        displayedName, getDisplayedPrinterId(), 
                        getPrinter().getLocalizedDisplayName(getLocale()), getPrinter().getId());
            getPaperCutPage().addErrorMessage(getPaperCutPage().getConcurrentEditWarning(displayedName));
            
            // Activate the next page
            if (getPage() instanceof PrinterDetails) {
                PrinterDetails pg = (PrinterDetails) getPage();
                String parentListPage = pg.getParentListPage();
                cycle.activate(parentListPage);
            } else {
                // Not on the PrinterDetails page, so fall back to the printer list.
                cycle.activate("PrinterList");
            }
            return;
        }
        
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        // Field validation errors are reported first. The subclass validate runs only when those
        // pass.
        if (delegate.getHasErrors()) {
            getPaperCutPage().addErrorMessage(delegate.getFirstError().toString());
            return;
        }

        validate(delegate);
        if (delegate.getHasErrors()) {
            getPaperCutPage().addErrorMessage(delegate.getFirstError().toString());
            return;
        }        
        
        // The cost model is written into the printer before the printer is persisted. The other
        // order would persist the old values.
        getCostModel().save(this.getPrinter());
        getPrinterManager().savePrinter(this.getPrinter());

        getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.INFORMATION, "BasePrinterCostModelComponent.CHANGE_PRINTER",
                new String[]{getPrinter().getDisplayName(), ((Visit) getPage().getVisit()).getUserName()});

        // External devices are told of the change only after the printer has been saved.
        if (getPrinter().isExternalDevice()) {
            getExtDeviceManager().deviceConfigurationChanged(getPrinter());
        }

        setPageStatusMessage(Messages.getString(getClass(), getPage().getLocale(), "save-success"));
    }

    /**
     * Overriding component can perform additional validation here.
     *
     * @param delegate ValidationDelegate to be used to record any validation errors.  NOTE:
     *                 Saving is aborted only if delegate.getHasErrors() afterwards, so at
     *                 least one error MUST be recorded in the delegate if validation fails.
     */
    public void validate(ValidationDelegate delegate) {
        // subclasses should override this if needed.
    }    
    
    public ExtDeviceManager getExtDeviceManager() {
        return (ExtDeviceManager) getPaperCutPage().getPaperCutGlobal().getBean("extDeviceManager");
    }    
    
    public abstract PrintCostModel getCostModel();
    public abstract void setCostModel(PrintCostModel costModel);

    public abstract String getSelectedButton();
    
    public abstract Printer getPrinter();
    public abstract void setPrinter(Printer printer);
    
    public abstract PrinterManager getPrinterManager();

}
