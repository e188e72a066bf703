/*
 * Lets an admin rename one device, identified by a printer id that activate stores before showing
 * the page. Each render reloads the printer and fills the name field with its unnormalised name
 * only while the field is still null, so a value the user already typed survives a redisplay.
 * formSubmit reloads the printer again and, unless Cancel was pressed, checks the validation
 * delegate, trims the name, then deletes or refuses a device that already holds that name before
 * renaming. It then opens the printer details summary tab, unless an error message made it return
 * early.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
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
 * Basic page to allow a device to be renamed by an admin.
 */
public abstract class DeviceRename extends BasePaperCutPage implements PageRenderListener {

  @SuppressWarnings("NonConstantLogger")
  private static final Logger logger = LoggerFactory.getLogger(DeviceRename.class);

  public static final String PAGE_NAME = "DeviceRename";

  /** Page properties. */
  public abstract void setPrinter(Printer printer);

  public abstract long getPrinterId();

  public abstract void setPrinterId(long id);

  public abstract String getNewDeviceName();

  public abstract void setNewDeviceName(String name);

  public abstract boolean isReplaceExistingDevice();

  public abstract String getSelectedButton();

  public abstract PrinterManager getPrinterManager();

  public abstract ExtDeviceManager getExtDeviceManager();

  @Override
  public AccessRightList getPageAccessRights() {
    return new AccessRightList(AccessRight.CanEditDevices);
  }

  @Override
  public void pageBeginRender(PageEvent event) {

    // Reload the device from the database on every render.
    Printer printer = getPrinterManager().getPrinterById(getPrinterId());
    // When no printer matches the id, the page renders with only the error message and no printer
    // is set.
    if (printer == null) {
      logger.error("Device with id {} not found.", getPrinterId());
      addErrorMessage("An error occurred while trying to rename the selected device.");
      return;
    }
    setPrinter(printer);

    if (this.getNewDeviceName() == null) {
      this.setNewDeviceName(printer.getPrinterNameUnnormalised());
    }
  }

  /**
   * Force navigation to this page.
   *
   * @param deviceId Device id.
   */
  public void activate(long deviceId) {
    this.setPrinterId(deviceId);
    getRequestCycle().activate(this);
  }

  /**
   * Reads the stored printer id, so activate must have set it before this is called.
   */
  public boolean showWarning() {
    return getExtDeviceManager()
        .getExtDeviceDefinition(getPrinterId())
        .getDeviceType()
        .isManagedExternally();
  }

  public void formSubmit(IRequestCycle cycle) {
    Printer printer = getPrinterManager().getPrinterById(getPrinterId());
    if (printer == null) {
      logger.error("Device with id {} not found.", getPrinterId());
      addErrorMessage("An error occurred while trying to rename the selected device.");
      return;
    }
    setPrinter(printer);

    // Cancel skips validation and renaming but still falls through to the printer details page.
    if (!"CANCEL".equals(getSelectedButton())) {
      ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

      if (delegate.getHasErrors()) {
        addErrorMessage(delegate.getFirstError().toString());
        return;
      }

      // Trimming before the lookup means "  Lab " and "Lab" are treated as the same name, and
      // trimToEmpty turns a null name into "".
      this.setNewDeviceName(StringUtils.trimToEmpty(this.getNewDeviceName()));

      // See if the new name is already taken
      Printer existingPrinter = getPrinterManager().findDevice(this.getNewDeviceName());
      // A match with the same id is this device itself, so keeping its current name is not a
      // clash.
      if ((existingPrinter != null) && (existingPrinter.getId() != printer.getId())) {
        if (this.isReplaceExistingDevice()) {
          // The other device is deleted first so that the name is free, but only when the replace
          // option is ticked.
          getPrinterManager().deletePrinter(existingPrinter);
        } else {
          addErrorMessage(getMessage("device-exists"));
          return;
        }
      }

      // The old name is read before renamePrinter so the status message can show both the old and
      // the new name.
      String oldDisplayName = printer.getDisplayName();
      getPrinterManager().renamePrinter(printer, "device", this.getNewDeviceName());

      addStatusMessage(format("device-renamed", oldDisplayName, printer.getDisplayName()));
    }

    PrinterDetails page = (PrinterDetails) cycle.getPage("PrinterDetails");
    page.editPrinter(getPrinterId(), PrinterDetails.Tab.SUMMARY);
  }

  /**
   * Class to use to validate the users new device name.
   */
  @SuppressWarnings("WeakerAccess")
  public static class DeviceNameValidator extends FormInputValidator {

    public DeviceNameValidator() {
      super(DeviceRename.class);
    }
  }
}
