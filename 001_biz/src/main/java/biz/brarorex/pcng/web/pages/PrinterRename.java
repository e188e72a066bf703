/*
 * Lets an admin with the edit-printers right change a printer's server name and printer name.
 * activate stores the printer id and shows the page. Each render reloads the printer by that id
 * and fills any blank name field from its current names. formSubmit reloads the printer again,
 * checks the new names against other printers, and renames it. Unless it stops early with an
 * error, a submit ends on the printer's details summary tab, and that includes cancel.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.web.util.FormInputValidator;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This page lets administrators rename printers.
 */
public abstract class PrinterRename extends BasePaperCutPage implements
    PageRenderListener
{
  private static final Logger logger = LoggerFactory.getLogger(PrinterRename.class);

  public static class PrinterNameValidator extends FormInputValidator
  {
    public PrinterNameValidator()
    {
      super(PrinterRename.class);
    }
  }

  /**
   * Page name constant.
   */
  public static final String PAGE_NAME = "PrinterRename";

  // A JavaBean accessor for injected property "printer"
  public abstract void setPrinter(Printer _value);

  // A JavaBean accessor for injected property "printerId"
  public abstract long getPrinterId();

  public abstract void setPrinterId(long _value);

  // A JavaBean accessor for injected property "newServerName"
  public abstract String getNewServerName();

  public abstract void setNewServerName(String _value);

  // A JavaBean accessor for injected property "newPrinterName"
  public abstract String getNewPrinterName();

  public abstract void setNewPrinterName(String _value);

  // A JavaBean accessor for injected property "replaceExistingPrinter"
  public abstract boolean isReplaceExistingPrinter();

  // A JavaBean accessor for injected property "selectedButton"
  public abstract String getSelectedButton();

  public abstract PrinterManager getPrinterManager();

  @Override
  public AccessRightList getPageAccessRights()
  {
    return new AccessRightList(AccessRight.CanEditPrinters);
  }

  /**
   * Name fields are filled only when blank, so values already set are not overwritten on a later
   * render.
   */
  public void pageBeginRender(PageEvent _event)
  {
    Printer printer = getPrinterManager().getPrinterById(getPrinterId());
    if (printer == null)
    {
      logger.error("Printer with id {} not found.", getPrinterId());
      addErrorMessage("An error occurred while trying to rename the selected printer.");
    }
    else
    {
      setPrinter(printer);
      if (StringUtils.isBlank(getNewServerName()))
      {
        setNewServerName(printer.getServerNameUnnormalised());
      }
      if (StringUtils.isBlank(getNewPrinterName()))
      {
        setNewPrinterName(printer.getPrinterNameUnnormalised());
      }
    }
  }

  /**
   * The id is set before activating so that pageBeginRender can load the printer.
   */
  public void activate(long printerId)
  {
    setPrinterId(printerId);
    getRequestCycle().activate(this);
  }

  public void formSubmit(IRequestCycle _cycle)
  {
    // A missing printer shows an error and the page stays here.
    Printer printer = getPrinterManager().getPrinterById(getPrinterId());
    if (printer == null)
    {
      logger.error("Printer with id {} not found.", getPrinterId());
      addErrorMessage("An error occurred while trying to rename the selected printer.");
    }
    else
    {
      setPrinter(printer);
      if (!"CANCEL".equals(getSelectedButton()))
      {

        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        if (delegate.getHasErrors())
        {
          addErrorMessage(delegate.getFirstError().toString());
          return;
        }

        // Names are trimmed before the clash lookup, so the lookup and the rename both use the
        // trimmed values.
        setNewServerName(StringUtils.trimToEmpty(getNewServerName()));
        setNewPrinterName(StringUtils.trimToEmpty(getNewPrinterName()));

        Printer existingPrinter = getPrinterManager().findPrinter(
            getNewServerName(),
            getNewPrinterName());
        // A clash with a different printer is refused when that printer has direct queues.
        // Otherwise it is refused unless replace was ticked, in which case the other printer is
        // deleted before the rename. A match with the same id is the printer itself and goes
        // through unchecked.
        if (existingPrinter != null && existingPrinter.getId() != printer.getId())
        {
          if (existingPrinter.hasDirectPrintQueues())
          {
            addErrorMessage(format("printer-with-queues-exists",
                getNewServerName(),
                getNewPrinterName()));
            return;
          }

          if (!isReplaceExistingPrinter())
          {
            addErrorMessage(getMessage("printer-exists"));
            return;
          }
          else
          {
            // The user selected the replace option
            getPrinterManager().deletePrinter(existingPrinter);
          }
        }

        // Captured before the rename so that the status message can show both the old and the new
        // display name.
        String oldDisplayName = printer.getDisplayName();

        getPrinterManager().renamePrinter(printer, getNewServerName(), getNewPrinterName());

        addStatusMessage(format("printer-renamed", oldDisplayName, printer.getDisplayName()));
      }

      PrinterDetails page = (PrinterDetails) _cycle.getPage("PrinterDetails");
      page.editPrinter(getPrinterId(), PrinterDetails.Tab.SUMMARY);
    }
  }
}
