/*
 * Copies chosen groups of settings from one source printer onto target printers, which are picked
 * one by one or taken from whole printer groups. showPage keeps any existing target lists,
 * rebuilds the printer and group selection models, and activates the page. formSubmit checks the
 * choices and the user's edit rights, copies and saves the settings on each target, clears the
 * selections, reports and logs the result, and redirects. The source is held as a BasicPrinter and
 * is reloaded as a full Printer only at copy time.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.web.components.SelectablePrinterList.SelectablePrinter;
import biz.brarorex.pcng.web.components.StringPropertySelectionModel;
import biz.brarorex.pcng.web.util.PrinterSelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.form.IPropertySelectionModel;

public abstract class PrinterCopySettings extends BasePaperCutPage {
  private static final Log logger = LogFactory.getLog(PrinterCopySettings.class);

  /**
   * Access to this page requires the right to edit printers or devices.
   */
  @Override
  public AccessRightList getPageAccessRights() {
    return new AccessRightList(new AccessRight[] {AccessRight.CanEditPrinters, AccessRight.CanEditDevices});
  }

  public abstract void setPrinterModel(IPropertySelectionModel printerModel);

  public abstract IPropertySelectionModel getPrinterModel();

  public abstract void setTargetList(List<SelectablePrinter> targetList);

  public abstract List<SelectablePrinter> getTargetList();

  public abstract PrinterManager getPrinterManager();

  public abstract ExtDeviceManager getExtDeviceManager();

  public abstract ApplicationLogManager getApplicationLogManager();

  public abstract String getSelectedButton();

  public abstract BasicPrinter getSourcePrinter();

  public abstract void setSourcePrinter(BasicPrinter sourcePrinter);

  public abstract void setTargetPrinterGroupList(List<String> targetPrinterGroupList);

  public abstract List<String> getTargetPrinterGroupList();

  public abstract void setPrinterGroupSelectionModel(IPropertySelectionModel printerGroupSelectionModel);

  public abstract IPropertySelectionModel getPrinterGroupSelectionModel();

  public abstract boolean isCopyCostSettings();

  public abstract boolean isCopyFilterSettings();

  public abstract boolean isCopyReleaseStationSettings();

  public abstract boolean isCopyUserOverrideSettings();

  public abstract boolean isCopyAuthenticationSettings();

  public abstract boolean isCopyColorDetectionSettings();

  public abstract boolean isCopyChargeRateSettings();

  public abstract boolean isCopyWebPrintSettings();

  public abstract boolean isCopyArchivingSettings();

  public abstract boolean isCopyPrinterGroupSettings();

  public abstract boolean isCopyScripts();

  public abstract boolean isCopyFailureModeSettings();

  public abstract boolean isCopyWatermarkSettings();

  public abstract boolean isCopyHardwareCheckSettings();

  /**
   * The null checks keep selections that already exist, while both selection models are rebuilt on
   * every call.
   */
  public void showPage() {
    if (getTargetList() == null) {
      setTargetList(new ArrayList<SelectablePrinter>());
    }

    if (getTargetPrinterGroupList() == null) {
      setTargetPrinterGroupList(new ArrayList<String>());
    }

    setPrinterGroupSelectionModel(makePrinterGroupSelectionModel());

    List<BasicPrinter> allPrinters = getPrinterManager().findBasicPrinters(null, "", false, -1, -1);
    setPrinterModel(new PrinterSelectionModel(allPrinters, getLocale()));
    getRequestCycle().activate(this);
  }

  /**
   * Sets the source before the shared setup, so the form opens with that printer as the source.
   */
  public void showPage(long sourcePrinterID) {
    BasicPrinter p = getPrinterManager().getBasicPrinterById(sourcePrinterID);
    setSourcePrinter(p);
    showPage();
  }

  public boolean isShowPrinterGroupsSection() {
    // Queries every printer group on each call; the section shows only when at least one group
    // exists.
    return (getPrinterManager().getAllPrinterGroups().size() > 0);
  }

  public void formSubmit(IRequestCycle cycle) {
    // Cancel, and a submit with no source, skip all copying but still reach the redirect at the
    // end.
    if ("CANCEL".equals(getSelectedButton())) {
      logger.debug("Printer copy settings cancelled");
    } else if (getSourcePrinter() != null) {

      int numTargetPrinters = 0;
      // The set merges entries that Printer's equality treats as the same, so a printer reached
      // both directly and through a group is handled once.
      Set<Printer> selectedPrinters = new HashSet<Printer>();
      for (SelectablePrinter tp : getTargetList()) {
        if (tp.isSelected()) {
          numTargetPrinters++;
          // The full Printer is looked up by id and may be null; the later loops skip nulls.
          Printer p = reloadPrinter(tp.getId());
          selectedPrinters.add(p);
        }
      }

      // Returns without redirecting, so the user stays on the form with the error.
      if (numTargetPrinters == 0 && getTargetPrinterGroupList().size() == 0) {
        addErrorMessage(getMessage("NO-TARGET-PRINTER-SELECTED"));
        return;
      }

      // True only when all fourteen category flags are off.
      boolean noCopySettingsSelected =
          (!this.isCopyCostSettings() && !this.isCopyFilterSettings() && !this.isCopyReleaseStationSettings()
              && !this.isCopyUserOverrideSettings() && !this.isCopyAuthenticationSettings() && !this.isCopyColorDetectionSettings()
              && !this.isCopyChargeRateSettings() && !this.isCopyWebPrintSettings() && !this.isCopyArchivingSettings()
              && !this.isCopyPrinterGroupSettings() && !this.isCopyScripts() && !this.isCopyFailureModeSettings()
              && !this.isCopyWatermarkSettings() && !this.isCopyHardwareCheckSettings());

      if (noCopySettingsSelected) {
        addErrorMessage(getMessage("NO-COPY-SETTING-SELECTED"));
        return;
      }

      Set<Printer> printersFromPrinterGroups = new HashSet<Printer>();
      for (String printerGroupName : getTargetPrinterGroupList()) {
        PrinterFilter filter = new PrinterFilter();
        filter.setPrinterGroup(printerGroupName);
        List<Printer> printerList = getPrinterManager().findPrinters(filter, null, true, -1, -1);
        printersFromPrinterGroups.addAll(printerList);
      }

      // Combine the printers from the printer groups as well as the printers
      // selected in the target list
      selectedPrinters.addAll(printersFromPrinterGroups);

      // Rights are checked for every target before anything is saved, so one target the user may
      // not edit stops the whole copy. External devices need CanEditDevices and the others need
      // CanEditPrinters.
      AccessRightList rights = getPaperCutVisit().getAccessRights();
      for (Printer p : selectedPrinters) {
        if (p != null) {
          boolean canEdit = p.isExternalDevice() ? rights.hasAccessRight(AccessRight.CanEditDevices) : rights.hasAccessRight(AccessRight.CanEditPrinters);

          if (!canEdit) {
            this.addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
          }
        }
      }

      Printer source = reloadPrinter(getSourcePrinter().getId());

      StringBuilder sb = new StringBuilder();
      int copyCount = 0;
      for (Printer p : selectedPrinters) {
        // Skips the source itself when it appears among the targets, and skips ids that did not
        // resolve to a printer.
        if (p == null || p.getId() == source.getId()) {
          continue;
        }

        p.copySettingsFrom(source, this.isCopyCostSettings(), this.isCopyFilterSettings(), this.isCopyReleaseStationSettings(), this.isCopyUserOverrideSettings(),
            this.isCopyAuthenticationSettings(), this.isCopyColorDetectionSettings(), this.isCopyChargeRateSettings(), this.isCopyWebPrintSettings(), this.isCopyArchivingSettings(),
            this.isCopyPrinterGroupSettings(), this.isCopyScripts(), this.isCopyFailureModeSettings(), this.isCopyWatermarkSettings(), this.isCopyHardwareCheckSettings());

        getPrinterManager().savePrinter(p);

        // External devices are also reported to the device manager after the save.
        if (p.isExternalDevice()) {
          getExtDeviceManager().deviceConfigurationChanged(p);
        }

        // Builds a comma-separated list such as "A, B, C" for the messages and the log.
        if (sb.length() == 0) {
          sb.append(p.getDisplayableName(getLocale()));
        } else {
          sb.append(", ").append(p.getDisplayableName(getLocale()));
        }

        copyCount++;
      }

      // The print provider timestamp is touched only when something was copied and one of these
      // four categories was among the choices.
      if (copyCount > 0 && (this.isCopyColorDetectionSettings() || this.isCopyFailureModeSettings() || this.isCopyArchivingSettings() || this.isCopyHardwareCheckSettings())) {
        getPrinterManager().setPrintProviderConfigLastUpdated();
      }

      // Cleared here because showPage keeps non-null lists, so the next visit starts with nothing
      // selected.
      getTargetList().clear();
      getTargetPrinterGroupList().clear();

      // Exactly one copy names the target; any other count, including 0 when the only target was
      // the source, uses the count message.
      if (copyCount == 1) {
        addStatusMessage(format("SUCCESS_MSG", getSourcePrinter().getDisplayableName(getLocale()), sb.toString()));
      } else {
        addStatusMessage(format("SUCCESS_MSG_COPY_COUNT", getSourcePrinter().getDisplayableName(getLocale()), copyCount));
      }

      // An application log entry is written only when at least one printer received settings.
      if (sb.length() != 0) {
        getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.INFORMATION, "PrinterCopySettings.SUCCESS_MSG",
            new String[] {getPaperCutVisit().getUserName(), getSourcePrinter().getDisplayableName(getLocale()), sb.toString()});
      }
    }

    // Users who may edit printers go back to the printer list, and everyone else goes to the
    // device list.
    if (getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditPrinters)) {
      WebUtils.redirectToPage(cycle, "PrinterList");
    } else {
      WebUtils.redirectToPage(cycle, "DeviceList");
    }
  }

  public boolean isWebPrintEnabled() {
    // Reads as false when the key is not configured.
    return getConfigManager().getBoolean("user.web-print.enable", false);
  }

  public boolean isArchivingEnabled() {
    return getConfigManager().getBoolean("archiving.enabled", false);
  }

  /**
   * Display names are kept in the order that getAllPrinterGroups returns them, in an array sized
   * to that list.
   */
  private IPropertySelectionModel makePrinterGroupSelectionModel() {
    List<PrinterGroup> printerGroupList = getPrinterManager().getAllPrinterGroups();
    String[] displayNames = new String[printerGroupList.size()];

    int i = 0;
    for (PrinterGroup group : printerGroupList) {
      displayNames[i] = group.getDisplayName();
      i++;
    }

    return new StringPropertySelectionModel(displayNames);
  }

  private Printer reloadPrinter(long id) {
    return getPrinterManager().getPrinterById(id);
  }
}
