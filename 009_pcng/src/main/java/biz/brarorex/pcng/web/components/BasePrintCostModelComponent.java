/*
 * Abstract Tapestry component for editing one printer's cost model. On the first render it creates
 * an empty model with createNewCostModel, loads it from the printer, and records the id of the
 * printer shown. On submit it either discards the edits or goes through a series of checks before
 * saving: edit rights, that the printer has not changed, framework validation and then subclass
 * validation. If every check passes, it writes the model into the printer, persists the printer,
 * logs the change and tells external devices. Subclasses supply the concrete model and may
 * override validate.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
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

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.valid.ValidationDelegate;

public abstract class BasePrintCostModelComponent extends BaseComponent implements PageRenderListener {

	private static final Log logger = LogFactory.getLog(BasePrintCostModelComponent.class);

	public abstract ApplicationLogManager getApplicationLogManager();

	public abstract void setDisplayedPrinterId(long printerId);

	public abstract long getDisplayedPrinterId();

	protected abstract PrintCostModel createNewCostModel();

	/**
	 * The model is only built and loaded when none is held yet, so later renders keep values
	 * already bound to it rather than reloading from the printer.
	 */
	public void pageBeginRender(PageEvent event) {
		if (getCostModel() == null) {
			setCostModel(createNewCostModel());
			// With no printer in context there is nothing to edit, so the user is sent back to the
			// printer list.
			if (getPrinter() == null) {
				WebUtils.redirectToPage(event.getRequestCycle(), "PrinterList");
			}
			logger.debug("loading cost model (" + ClassUtils.getShortClassName(getCostModel().getClass())
					+ ") from printer: " + getPrinter());
			getCostModel().load(getPrinter());
		}
		// During a form rewind the submitted values are being re-applied, and returning here keeps
		// the id recorded at the last real render intact for formSubmit to compare against.
		if (event.getRequestCycle().isRewinding()) return;
		
		setDisplayedPrinterId(getPrinter().getId());
	}

	/**
	 * The steps run in order and each failing check returns early, so nothing is saved unless
	 * access, printer identity and both validation passes all succeed.
	 */
	public void formSubmit(IRequestCycle cycle) {
		if ("CANCEL".equals(getSelectedButton())) {
			// Cancel discards unsaved edits by reloading the model from the stored printer
			// settings.
			getCostModel().load(getPrinter());
		} else {
			
			// Confirm current user has access to edit
			AccessRightList rights = getPaperCutPage().getPaperCutVisit().getAccessRights();
			// External devices need the device edit right; ordinary printers need the printer edit
			// right.
			boolean canEdit = getPrinter().isExternalDevice() ? rights.hasAccessRight(AccessRight.CanEditDevices)
					: rights.hasAccessRight(AccessRight.CanEditPrinters);

			if (!canEdit) {
				getPaperCutPage().addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
				// The model is reloaded so the rejected edits are not shown as if they were kept.
				getCostModel().load(getPrinter());
				return;
			}
			
			// ensure we haven't changed printers since the page was loaded
			if (getDisplayedPrinterId() != getPrinter().getId()) {
				Printer p = getPrinterManager().getPrinterById(getDisplayedPrinterId());
				// "(unknown)" covers a displayed id that no longer resolves to a printer.
				String displayedName = p == null ? "(unknown)" : p.getDisplayableName(getLocale());
				logger.warn("Unable to save printer '"+displayedName+"' (Id: "+getDisplayedPrinterId()+") " +
						"when also editing '"+getPrinter().getDisplayableName(getLocale())+"' (Id: "+getPrinter().getId() + ").");
				getPaperCutPage().addErrorMessage(getPaperCutPage().getConcurrentEditWarning(displayedName));				
				if(getPage() instanceof PrinterDetails) {
					String parentListPage = ((PrinterDetails)getPage()).getParentListPage();
					cycle.activate(parentListPage);
				} else {
					cycle.activate("PrinterList");
				}
				return;
			}

			// save
			ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
			if (delegate.getHasErrors()) {
				getPaperCutPage().addErrorMessage(delegate.getFirstError().toString());
				return;
			}
			validate(delegate);
			if (delegate.getHasErrors()) {
				getPaperCutPage().addErrorMessage(delegate.getFirstError().toString());
				return;
			}
			// The model must write its values into the printer before the printer is persisted; in
			// the other order the old values would be stored.
			getCostModel().save(getPrinter());
			getPrinterManager().savePrinter(getPrinter());

			// Log the change
			getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.INFORMATION,
					"BasePrinterCostModelComponent.CHANGE_PRINTER",
					new String[] { getPrinter().getDisplayName(), ((Visit) getPage().getVisit()).getUserName() });

			// Device configuration is only pushed out after the printer has been saved.
			if (getPrinter().isExternalDevice()) getExtDeviceManager().deviceConfigurationChanged(getPrinter());

			setPageStatusMessage(Messages.getString(getClass(), getPage().getLocale(), "save-success", new String[0]));
		}
	}

	/**
	 * Hook called only after field validation passes; errors recorded on the delegate here stop
	 * the save.
	 */
	public void validate(ValidationDelegate validationDelegate) {
		// Default impl does nothing. Sub classes can override.
	}

	public ExtDeviceManager getExtDeviceManager() {
		// Looked up by bean name from the global object on each call.
		return (ExtDeviceManager) getPaperCutPage().getPaperCutGlobal().getBean("extDeviceManager");
	}

	public abstract PrintCostModel getCostModel();

	public abstract void setCostModel(PrintCostModel costModel);

	public abstract String getSelectedButton();

	public abstract Printer getPrinter();

	public abstract void setPrinter(Printer printer);

	public abstract PrinterManager getPrinterManager();
}
