/*
 * Drives an admin page that copies chosen groups of settings from one source printer or device
 * onto selected target printers, devices or whole printer groups. showPage fills the source
 * dropdown with every printer and device, each option carrying a JSON GroupData summary. It then
 * picks a source and derives from it the allowed target types, the target list filter and the
 * three setting checklists. formSubmit either refreshes those derived values, or validates the
 * selection, checks edit rights per target, pre-checks every target and setting pair with canCopy,
 * and then copies, saves and reports. calcTargetTypeFromSource must run after a source option is
 * marked selected, because every derived value reads that selection.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.util.PrinterCopyHelper;
import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStateManager;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.web.components.SelectablePrinterList;
import biz.brarorex.pcng.web.components.StringPropertySelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.ext.device.ExtDeviceConfigOptionRegistry;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.form.ListEditMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page for copying settings from one printer or device to other printers and devices.
 */
public abstract class PrinterCopySettings extends BasePaperCutPage {

  private static final Logger logger = LoggerFactory.getLogger(PrinterCopySettings.class);

  @Override
  public AccessRightList getPageAccessRights() {
    // We support Printer and Device Admins, so list the two rights here
    return new AccessRightList(AccessRight.CanEditPrinters, AccessRight.CanEditDevices);
  }

  /**
   * The abstract accessors below are page properties whose implementations the framework supplies
   * at runtime. The lists and maps they hold carry the user's selections from showPage through to
   * formSubmit.
   */
  public abstract void setPrinterModel(IPropertySelectionModel model);

  public abstract IPropertySelectionModel getPrinterModel();

  public abstract void setTargetList(List<SelectablePrinterList.SelectablePrinter> targetList);

  /**
   * Null until showPage first creates an empty list. formSubmit and calcTargetList both assume it
   * has been set.
   */
  @Nullable
  public abstract List<SelectablePrinterList.SelectablePrinter> getTargetList();

  public abstract PrinterManager getPrinterManager();

  public abstract ExtDeviceManager getExtDeviceManager();

  public abstract ExtDeviceStateManager getExtDeviceStateManager();

  public abstract ApplicationLogManager getApplicationLogManager();

  public abstract String getSelectedButton();

  public abstract void setTargetPrinterGroupList(List<String> targetPrinterGroupList);

  @Nullable
  public abstract List<String> getTargetPrinterGroupList();

  public abstract void setPrinterGroupSelectionModel(IPropertySelectionModel model);

  public abstract IPropertySelectionModel getPrinterGroupSelectionModel();

  public abstract TargetType getTargetType();

  public abstract void setTargetType(TargetType targetType);

  public abstract IPropertySelectionModel getTargetTypeModel();

  public abstract void setTargetTypeModel(IPropertySelectionModel model);

  /**
   * Holds the device-type filter string chosen by calcTargetList, such as "EXT_" for devices, the
   * source's type name, or a comma-joined list of printer type names.
   */
  public abstract String getTargetListType();

  public abstract void setTargetListType(String targetListType);

  /**
   * Each settings map is keyed and valued by CopySettings constants. Its deleted keys are what
   * formSubmit reads as the settings the user ticked.
   */
  public abstract ListEditMap getCommonSettingsListMap();

  public abstract void setCommonSettingsListMap(ListEditMap commonSettingsListMap);

  public abstract ListEditMap getPrinterSettingsListMap();

  public abstract void setPrinterSettingsListMap(ListEditMap printerSettingsListMap);

  public abstract ListEditMap getDeviceSettingsListMap();

  public abstract void setDeviceSettingsListMap(ListEditMap deviceSettingsListMap);

  public abstract String getTab();

  public abstract void setTab(String tab);

  public abstract List<PrinterOption> getSourcePrinters();

  public abstract void setSourcePrinters(List<PrinterOption> printers);

  /**
   * Starts at MATCHING_TARGET on each page instance and is exposed only through this getter and
   * setter.
   */
  private SourceSettingsMode _sourceSettingsMode = SourceSettingsMode.MATCHING_TARGET;

  public SourceSettingsMode getSourceSettingsMode() {
    return _sourceSettingsMode;
  }

  public void setSourceSettingsMode(SourceSettingsMode sourceSettingsMode) {
    _sourceSettingsMode = sourceSettingsMode;
  }

  /**
   * Loop variable for the template's iteration over source options. It stays null until the
   * template sets it.
   */
  @Nullable
  private PrinterOption _currentSourcePrinter;

  @Nullable
  public PrinterOption getCurrentSourcePrinter() {
    return _currentSourcePrinter;
  }

  /** Called from HTML to update the current source printer in iteration. */
  public void setCurrentSourcePrinter(PrinterOption currentSourcePrinter) {
    _currentSourcePrinter = currentSourcePrinter;
  }

  /**
   * Opens the page with no preselected source, so showPage falls back to selecting the first
   * option.
   */
  public void showPage(String tab) {
    showPage(-1, tab);
  }

  /**
   * Builds the source dropdown, marks the requested source, derives target type and setting lists
   * from it, then activates the page on the given tab. Example: ID 42 marks only the option whose
   * id is 42, while -1 is handled below by selecting option 0.
   */
  public void showPage(long sourcePrinterID, String tab) {

    // Existing selections survive a repeat call; only missing lists are created.
    if (getTargetList() == null) {
      setTargetList(new ArrayList<SelectablePrinterList.SelectablePrinter>());
    }

    if (getTargetPrinterGroupList() == null) {
      setTargetPrinterGroupList(new ArrayList<String>());
    }

    // Group names are rebuilt from all printer groups each time the page is shown.
    setPrinterGroupSelectionModel(makePrinterGroupSelectionModel());

    Locale locale = getLocale();

    List<PrinterOption> sourcePrinters = new ArrayList<>();
    setSourcePrinters(sourcePrinters);

    // Printers come before devices here, so with sourcePrinterID -1 the default source is the
    // first printer, or the first device when there are no printers.
    for (BasicPrinter printer : getBasicPrintersAndDevices(null, getPrinterManager())) {
      PrinterOption printerOption = new PrinterOption();
      printerOption.setLabel(printer.getLocalizedDisplayName(locale));
      GroupData groupData = new GroupData(printer);
      // Each option carries a JSON summary of its own device type, supported functions and
      // account-confirmation flag.
      printerOption.setData(groupData.toString());
      printerOption.setSelected(printer.getId() == sourcePrinterID);
      printerOption.setId(printer.getId());
      sourcePrinters.add(printerOption);
    }
    if (sourcePrinterID == -1) {
      sourcePrinters.get(0).setSelected(true);
    }
    // Must follow the selection above, since it reads the selected option to decide target types
    // and settings.
    calcTargetTypeFromSource();

    setTab(tab);
    getRequestCycle().activate(this);
  }

  /**
   * Handles every submit. Refresh buttons re-render without copying, and cancel just redirects.
   * Otherwise the copy runs only after the target, setting, access and compatibility checks all
   * pass, so a failed check writes nothing to any printer.
   */
  public void formSubmit(IRequestCycle cycle) {
    List<SelectablePrinterList.SelectablePrinter> targetList = getTargetList();
    List<String> targetPrinterGroupList = getTargetPrinterGroupList();
    Preconditions.checkNotNull(targetList);
    Preconditions.checkNotNull(targetPrinterGroupList);

    // Looked up before branching so that the copy branch is skipped when no source option is
    // selected.
    BasicPrinter sourcePrinter = getSourceBasicPrinter();

    String selectedButton = getSelectedButton();

    // Any button name starting with REFRESH re-renders the same page. Names other than the two
    // below change nothing before re-rendering.
    if (selectedButton.startsWith("REFRESH")) {
      if ("REFRESH_SOURCE".equals(selectedButton)) {
        // A new source can change which target types are allowed, so the type, the list and the
        // settings are all recomputed and earlier ticks are cleared.
        calcTargetTypeFromSource();
      } else if ("REFRESH_TARGET_TYPE".equals(selectedButton)) {
        calcTargetList();
      }
      cycle.activate(this);
      return;
    }

    // When no source is selected and the button is not cancel, nothing is copied and the page
    // redirects just as it does for cancel.
    if ("CANCEL".equals(getSelectedButton())) {
      // Nothing to do here
      logger.debug("Printer copy settings cancelled");
    } else if (sourcePrinter != null) {

      // Ticked targets are reloaded as full Printer objects by id, since the list holds only
      // selectable summaries.
      int numTargetPrinters = 0;
      Set<Printer> selectedPrinters = new HashSet<>();
      for (SelectablePrinterList.SelectablePrinter tp : targetList) {
        if (tp.isSelected()) {
          numTargetPrinters++;
          Printer p = reloadPrinter(tp.getId());
          selectedPrinters.add(p);
        }
      }
      // A group selection alone counts as a target, so one ticked group with no ticked printers
      // passes this check.
      if (numTargetPrinters == 0 && targetPrinterGroupList.size() == 0) {
        // No printers were selected, fast return.
        addErrorMessage(getMessage("NO-TARGET-PRINTER-SELECTED"));
        return;
      }

      // Ticked settings are read from the maps' deleted keys, so three empty sets mean no setting
      // was chosen.
      boolean noCopySettingsSelected =
          getCommonSettingsListMap().getDeletedKeys().isEmpty()
              && getPrinterSettingsListMap().getDeletedKeys().isEmpty()
              && getDeviceSettingsListMap().getDeletedKeys().isEmpty();
      if (noCopySettingsSelected) {
        // No setting was selected nothing to do, fast return.
        addErrorMessage(getMessage("NO-COPY-SETTING-SELECTED"));
        return;
      }

      // verify access rights
      selectedPrinters.addAll(getPrintersAndDevicesInGroups(getTargetPrinterGroupList()));
      // Printers reached only through a ticked group were merged into the set just above, so they
      // are checked too. Devices need the device right and everything else needs the printer
      // right. The first failure stops the whole submit before any copy.
      AccessRightList rights = getPaperCutVisit().getAccessRights();
      for (Printer p : selectedPrinters) {
        if (p != null) {
          boolean canEdit =
              p.isExternalDevice()
                  ? rights.hasAccessRight(AccessRight.CanEditDevices)
                  : rights.hasAccessRight(AccessRight.CanEditPrinters);
          if (!canEdit) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
          }
        }
      }

      // The source is reloaded as a full Printer so that its settings can be read for copying.
      Printer source = reloadPrinter(sourcePrinter.getId());

      StringBuilder sb = new StringBuilder();
      int copyCount = 0;

      // Settings from all three groups are merged in group order. This one collection drives the
      // compatibility check, the copy and the provider signal.
      Collection<CopySettings> settings = Lists.newArrayList();
      settings.addAll(getCommonSettingsListMap().getDeletedKeys());
      settings.addAll(getPrinterSettingsListMap().getDeletedKeys());
      settings.addAll(getDeviceSettingsListMap().getDeletedKeys());

      // Checked for every target and setting before any write, so one incompatible pair, such as
      // web print onto a direct print queue, aborts the whole copy with a single error.
      Optional<String> copyErrorMsg =
          canCopy(ImmutableSet.copyOf(selectedPrinters), source, ImmutableList.copyOf(settings));
      if (copyErrorMsg.isPresent()) {
        addErrorMessage(copyErrorMsg.get());
        return;
      }

      // A set, so identical warning texts coming from several targets are shown only once.
      Set<String> allWarnings = new HashSet<>();

      for (Printer p : selectedPrinters) {
        // Selecting the source itself, directly or through a group, neither copies onto it nor
        // counts toward copyCount.
        if (p.getId() == source.getId()) {
          // The source printer is in the list - skip it.
          continue;
        }

        // Copies all the chosen settings in one call. Each returned warning is logged for this
        // target and turned into a user message.
        p.copySettingsFrom(
                source,
                getExtDeviceManager(),
                getConfigManager(),
                Iterables.toArray(settings, CopySettings.class))
            .forEach(
                warning ->
                    allWarnings.add(resolveWarning(warning, source, p, getPaperCutVisit().getUserName())));

        getPrinterManager().savePrinter(p);

        // if an external device configuration changed, then notify ExtDeviceManager.
        if (p.isExternalDevice()) {
          // Only external devices get a configuration-change notification; plain printers are only
          // saved.
          getExtDeviceManager().deviceConfigurationChanged(p);
        }
        // sb collects a comma-separated list of the copied target names, used by the single-target
        // message, the debug log and the system log.
        if (sb.length() > 0) sb.append(", ");
        sb.append(p.getLocalizedDisplayName(getLocale()));
        copyCount++;
      }

      logger.debug(
          "Admin \"{}\" copying printer settings {} from \"{}\" to: {}",
          getPaperCutVisit().getUserName(),
          settings,
          sourcePrinter.getDisplayName(),
          sb);

      // Check the setting to see if we need to signal the provider
      boolean shouldSignalProvider = false;
      // The provider timestamp is bumped only when something was copied and at least one chosen
      // setting is flagged signalProvider, for example COLOR_DETECTION or ARCHIVE.
      if (copyCount > 0) {
        for (CopySettings setting : settings) {
          if (setting.isSignalProvider()) {
            shouldSignalProvider = true;
            break;
          }
        }
      }
      if (shouldSignalProvider) {
        // These settings are read by the provider, so mark the provider config as updated.
        getPrinterManager().setPrintProviderConfigLastUpdated();
      }

      // Selections are cleared after a copy, so the next render starts with no targets or groups
      // ticked.
      targetList.clear();
      targetPrinterGroupList.clear();

      // Any warning replaces the success message. With exactly one copied target the message names
      // it. Otherwise the message shows the count, including 0 when only the source was selected.
      if (!allWarnings.isEmpty()) {
        allWarnings.forEach(warning -> addWarningMessage(warning));
      } else if (copyCount == 1) {
        addStatusMessage(
            format(
                "SUCCESS_MSG",
                sourcePrinter.getLocalizedDisplayName(getLocale()),
                sb.toString()));
      } else {
        addStatusMessage(
            format(
                "SUCCESS_MSG_COPY_COUNT",
                sourcePrinter.getLocalizedDisplayName(getLocale()),
                copyCount));
      }
      // Log System event
      if (sb.length() != 0) {
        // The system log entry is written only when at least one target other than the source was
        // copied.
        getApplicationLogManager()
            .log(
                getClass(),
                ApplicationLogLevelEnum.INFORMATION,
                PrinterCopySettings.class.getSimpleName() + ".SUCCESS_MSG",
                new String[] {
                  getPaperCutVisit().getUserName(),
                  sourcePrinter.getLocalizedDisplayName(getLocale()),
                  sb.toString()
                });
      }
    }
    // The early returns above skip this redirect. Cancel and finished copies go to the printer
    // list only for users with the printer right who are on the printers tab, and to the device
    // list otherwise.
    if (getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditPrinters)
        && getTab().equals("printers")) {
      WebUtils.redirectToPage(cycle, "PrinterList");
    } else {
      WebUtils.redirectToPage(cycle, "DeviceList");
    }
  }

  // Logs the copy warning and returns the message to show to the user
  private String resolveWarning(
      PrinterCopyHelper.SettingCopier.CopyWarning warning, Printer source, Printer target, String username) {
    // Each known warning is logged with the source name, target name and user. The returned text
    // takes no arguments, so it is identical for every target. Unknown warnings are not logged.
    switch (warning) {
      case CANNOT_ENABLE_BLOCK_ON_DEVICE_IN_ERROR:
        getApplicationLogManager().logWarn(getClass(),
            "PrinterCopySettings.block-release-on-device-in-error-not-copied",
          new String[] { source.getLocalizedDisplayName(getLocale()),
            target.getLocalizedDisplayName(getLocale()),
            username });

        return getMessage("block-release-on-device-in-error-not-copied");
      case DISABLED_BLOCK_ON_DEVICE_IN_ERROR:
        getApplicationLogManager().logWarn(getClass(),
                "PrinterCopySettings.block-release-on-device-in-error-disabled-on-target",
                new String[] { source.getLocalizedDisplayName(getLocale()),
                target.getLocalizedDisplayName(getLocale()),
                username });

        return getMessage("block-release-on-device-in-error-disabled-on-target");
      case CANNOT_COPY_JOB_REDIRECTION_SETTINGS_BETWEEN_DIRECT_AND_NON_DIRECT_QUEUES:
        getApplicationLogManager().logWarn(getClass(),
                "PrinterCopySettings.cannot-copy-job-redirection",
              new String[] {source.getLocalizedDisplayName(getLocale()),
                target.getLocalizedDisplayName(getLocale()),
                username });
        return getMessage("cannot-copy-job-redirection");
      default: // we don't expect other warnings, so use a generic message
        return getMessage("unexpected-warning");
    }
  }

  /**
   * Returns the first failure found in target-then-setting order, or empty when every pair can be
   * copied. The source is checked here like any other selected printer.
   */
  private Optional<String> canCopy(
      ImmutableSet<Printer> selectedPrinters,
      Printer source,
      ImmutableList<CopySettings> settings) {
    for (Printer selectedPrinter : selectedPrinters) {
      for (CopySettings setting : settings) {
        Optional<String> copyCheckResult = canCopy(source, selectedPrinter, setting);
        if (copyCheckResult.isPresent()) {
          return copyCheckResult;
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Maps the copier's check result to a message key. Any result other than OK and the three named
   * cases gets the server-error reason.
   */
  private Optional<String> canCopy(Printer source, Printer selectedPrinter, CopySettings setting) {
    PrinterCopyHelper.SettingCopier.CopyCheckResult copyCheckResult =
        setting.getCopier().canCopy(source, selectedPrinter);
    switch (copyCheckResult) {
      case OK:
        return Optional.empty();
      case CANNOT_ENABLE_WEB_PRINT_FOR_DIRECT_PRINT_QUEUES:
        return Optional.of(
            formatCopyErrorMsg(setting, source, selectedPrinter, "cannot-copy-web-print"));
      case CANNOT_ENABLE_ARCHIVING_FOR_DIRECT_PRINT_QUEUES:
        return Optional.of(
            formatCopyErrorMsg(setting, source, selectedPrinter, "cannot-copy-archiving"));
      case CANNOT_ENABLE_GCP_FOR_DIRECT_PRINT_QUEUES:
        return Optional.of(
            formatCopyErrorMsg(setting, source, selectedPrinter, "cannot-copy-gcp"));
      default:
        return Optional.of(
            formatCopyErrorMsg(setting, source, selectedPrinter, "cannot-copy-server-error"));
    }
  }

  /**
   * Fills the cannot-copy-setting message with the setting label, source name, target name and
   * localised reason, in that order.
   */
  private String formatCopyErrorMsg(
      CopySettings setting, Printer source, Printer target, String reason) {
    ImmutableList<String> errorMsgArgs =
        ImmutableList.of(
            getString(setting.getLabelKey()),
            source.getLocalizedDisplayName(getLocale()),
            target.getLocalizedDisplayName(getLocale()),
            getMessage(reason));
    return format("cannot-copy-setting", errorMsgArgs.toArray());
  }

  /**
   * Returns a set of all printers and devices in all the given groups.
   *
   * @param printerGroupNames A list of printer group display names.
   * @return A set of {@link Printer}s which may be of zero length.
   */
  Set<Printer> getPrintersAndDevicesInGroups(List<String> printerGroupNames) {
    // Each group name is queried separately, and the printers and devices found are added to one
    // set.
    Set<Printer> printersFromPrinterGroups = new HashSet<>();
    for (String printerGroupName : printerGroupNames) {
      PrinterFilter filter = new PrinterFilter();
      filter.setPrinterGroup(printerGroupName);
      Iterables.addAll(printersFromPrinterGroups, getPrintersAndDevices(filter, getPrinterManager()));
    }

    return printersFromPrinterGroups;
  }

  /** @return Returns a list of printers and devices specified by the filter. */
  static List<Printer> getPrintersAndDevices(
      @Nullable PrinterFilter filter, PrinterManager printerManager) {
    // First printers...
    List<Printer> printerList = printerManager.findPrinters(filter, null, false, -1, -1);
    // ... then devices.
    List<Printer> deviceList = printerManager.findDevices(filter, null, false, -1, -1);
    // Printers precede devices in a new mutable list.
    return Lists.newArrayList(Iterables.concat(printerList, deviceList));
  }

  /** @return Returns a list of printers and devices specified by the filter. */
  static List<BasicPrinter> getBasicPrintersAndDevices(
      @Nullable PrinterFilter filter, PrinterManager printerManager) {
    // First printers...
    List<BasicPrinter> allPrinters =
        printerManager.findBasicPrinters(filter, "", false, -1, -1);
    // ... then devices.
    List<BasicPrinter> allDevices =
        printerManager.findBasicDevices(filter, "", false, -1, -1);
    // Same order as above, which fixes the order of the source dropdown built in showPage.
    return Lists.newArrayList(Iterables.concat(allPrinters, allDevices));
  }

  /**
   * Read from config on every call and treated as off when unset.
   */
  public boolean isWebPrintEnabled() {
    return getConfigManager().getBoolean("user.web-print.enable", false);
  }

  public boolean isArchivingEnabled() {
    return getConfigManager().getBoolean("archiving.enabled", false);
  }

  /**
   * The model holds display names, so submitted group selections are display names, which
   * getPrintersAndDevicesInGroups then uses as filters.
   */
  private IPropertySelectionModel makePrinterGroupSelectionModel() {
    List<String> displayNames =
        getPrinterManager().getAllPrinterGroups().stream()
            .map(PrinterGroup::getDisplayName)
            .collect(Collectors.toList());
    return new StringPropertySelectionModel(displayNames);
  }

  /**
   * Fails with a NullPointerException when no printer has the id, rather than copying to or from
   * nothing.
   */
  private Printer reloadPrinter(long id) {
    Printer printer = getPrinterManager().getPrinterById(id);
    Preconditions.checkNotNull(printer);
    return printer;
  }

  /**
   * Chooses the allowed target types and the default type from the source. With device integration
   * off, only printers or groups are offered. An external device source gets every type, with
   * same-type devices as the default. Any other source gets all types but same-type, with printers
   * as the default. The target list is then rebuilt.
   */
  private void calcTargetTypeFromSource() {
    BasicPrinter sourcePrinter = getSourceBasicPrinter();
    Preconditions.checkNotNull(sourcePrinter);

    if (!getConfigManager().getBoolean("ext-device.integration-enabled")) {
      setTargetType(TargetType.PRINTERS);
      setTargetTypeModel(
          (new IMessagesJavaEnumModel<>(
              new TargetType[] {TargetType.PRINTERS, TargetType.GROUPS}, getMessages())));
    } else if (sourcePrinter.isExternalDevice()) {
      setTargetType(TargetType.DEVICES_SAME_TYPE);
      setTargetTypeModel((new IMessagesJavaEnumModel<>(TargetType.class, getMessages())));
    } else {
      setTargetTypeModel(
          (new IMessagesJavaEnumModel<>(
              new TargetType[] {
                TargetType.PRINTERS_AND_DEVICES,
                TargetType.PRINTERS,
                TargetType.DEVICES,
                TargetType.GROUPS
              },
              getMessages())));
      setTargetType(TargetType.PRINTERS);
    }

    calcTargetList();
  }

  /**
   * Clears the group selection and unticks every target, sets the list filter for the current
   * target type, then rebuilds the settings checklists. Example: type PRINTERS gives the names
   * from DeviceType.anyPrinter() joined with commas.
   */
  private void calcTargetList() {
    BasicPrinter sourcePrinter = getSourceBasicPrinter();
    Preconditions.checkNotNull(sourcePrinter);

    getTargetPrinterGroupList().clear();
    for (SelectablePrinterList.SelectablePrinter selectable : getTargetList()) {
      selectable.setSelected(false);
    }

    TargetType targetType = getTargetType();

    switch (targetType) {
      case DEVICES:
        setTargetListType("EXT_");
        break;
      case DEVICES_SAME_TYPE:
        setTargetListType(sourcePrinter.getDeviceType().getName());
        break;
      case PRINTERS:
        setTargetListType(
            DeviceType.anyPrinter().stream().map(DeviceType::getName).collect(Collectors.joining(",")));
        break;
      case PRINTERS_AND_DEVICES:
        setTargetListType("");
        break;
      // GROUPS leaves the previous filter in place, since the target list is hidden for groups.
      case GROUPS:
      default:
        break;
    }

    // True only when the registry lists at least one safe-to-copy option for the source device
    // type's name.
    boolean hasCopyableDeviceSpecificSettings =
        Optional.of(sourcePrinter.getDeviceType())
            .map(DeviceType::getName)
            .map(ExtDeviceConfigOptionRegistry::getSafeToCopyOptions)
            .map(settingsKeys -> !settingsKeys.isEmpty())
            .orElse(false);
    calcSettingsListMaps(hasCopyableDeviceSpecificSettings);
  }

  /**
   * Builds fresh maps on each call, so earlier ticks are dropped. Each setting goes into its
   * group's map in enum order unless one of the four checks below hides it.
   */
  private void calcSettingsListMaps(boolean includeDeviceSpecificSettings) {

    Map<SettingsGroup, ListEditMap> group2map = new HashMap<>();
    for (SettingsGroup group : SettingsGroup.values()) {
      group2map.put(group, new ListEditMap());
    }

    for (CopySettings setting : CopySettings.values()) {
      if (CopySettings.QUEUE_CONFIDENTIALITY.equals(setting) && !showQueueConfidentialitySettings()) {
        continue; // Skip this setting if we're not showing it
      }

      if (CopySettings.INTEGRATED_SCANNING.equals(setting)
          && !isDeviceSupportsIntegratedScanning(getSourceBasicPrinter())) {
        continue; // Skip this setting if integrated scanning not supported.
      }

      if (CopySettings.LANGUAGE_SELECTION.equals(setting)
          && !isDeviceSupportsLanguageSelection(getSourceBasicPrinter())) {
        continue; // Skip this setting if language selection not supported.
      }

      if (CopySettings.DEVICE_SPECIFIC.equals(setting) && !includeDeviceSpecificSettings) {
        continue; // Skip this setting if does not have copyable device specific setting options.
      }

      SettingsGroup group = setting.getGroup();
      ListEditMap map = group2map.get(group);
      map.add(setting, setting);
    }

    setCommonSettingsListMap(group2map.get(SettingsGroup.COMMON));
    setPrinterSettingsListMap(group2map.get(SettingsGroup.PRINTER));
    setDeviceSettingsListMap(group2map.get(SettingsGroup.DEVICE));
  }

  /**
   * Requires a positive id and a stored device definition whose type supports integrated scanning;
   * anything else gives false.
   */
  public boolean isDeviceSupportsIntegratedScanning(@Nullable BasicPrinter basicPrinter) {

    // Without a valid printer, integrated scanning is never supported
    if (basicPrinter == null || basicPrinter.getId() <= 0) {
      return false;
    }
    ExtDeviceDefinition extDeviceDefinition =
        getExtDeviceManager().getExtDeviceDefinition(basicPrinter.getId());
    return extDeviceDefinition != null
        && extDeviceDefinition.getDeviceType().supportsIntegratedScanning();
  }

  public boolean isDeviceSupportsLanguageSelection(@Nullable BasicPrinter basicPrinter) {

    // Without a valid printer, language selection is not supported
    if (basicPrinter == null || basicPrinter.getId() <= 0) {
      return false;
    }

    // If we have device capabilities, use them
    if (getExtDeviceStateManager().getDeviceCapabilities(basicPrinter.getId()) != null) {
      // Reported device capabilities take precedence over the type's static flag, so a device's
      // answer can differ from its type's.
      return getExtDeviceStateManager().isSupportsLanguageSelection(basicPrinter.getId());
    }

    // Else, obtain the device type and fetch the capability static on that type
    ExtDeviceDefinition extDeviceDefinition =
        getExtDeviceManager().getExtDeviceDefinition(basicPrinter.getId());
    return extDeviceDefinition != null
        && extDeviceDefinition.getDeviceType().supportsLanguageSelection();
  }

  /**
   * Returns the source's ext device type display name, or an empty string when the type name is
   * not a known ext device type.
   */
  public String getSourceDeviceType() {
    BasicPrinter sourcePrinter = getSourceBasicPrinter();
    Preconditions.checkNotNull(sourcePrinter);
    ExtDeviceType type = ExtDeviceTypes.getType(sourcePrinter.getDeviceType().getName());
    return type == null ? "" : type.getDisplayName();
  }

  /**
   * DEVICES_SAME_TYPE falls through to the device placeholder.
   */
  public String getSearchPlaceHolder() {
    if (getTargetType() == TargetType.PRINTERS_AND_DEVICES) {
      return getMessages().getMessage("search-printer-device-placeholder");
    } else if (getTargetType() == TargetType.PRINTERS) {
      return getMessages().getMessage("search-printer-placeholder");
    } else if (getTargetType() == TargetType.DEVICES) {
      return getMessages().getMessage("search-device-placeholder");
    } else if (getTargetType() == TargetType.GROUPS) {
      return getMessages().getMessage("search-groups-placeholder");
    } else {
      return getMessages().getMessage("search-device-placeholder");
    }
  }

  /**
   * Returns the first selected option, or null when none is selected. showPage marks one option
   * selected.
   */
  @CheckForNull
  private PrinterOption getSelectedPrinterOption() {
    for (PrinterOption option : getSourcePrinters()) {
      if (option.isSelected()) {
        return option;
      }
    }
    return null;
  }

  /**
   * Looks up the lightweight record, whereas getSourcePrinter loads the full Printer.
   */
  @CheckForNull
  private BasicPrinter getSourceBasicPrinter() {
    PrinterOption option = getSelectedPrinterOption();
    if (option != null) {
      return getPrinterManager().getBasicPrinterById(getSelectedPrinterOption().getId());
    }
    return null;
  }

  @CheckForNull
  private Printer getSourcePrinter() {
    PrinterOption option = getSelectedPrinterOption();
    if (option != null) {
      return getPrinterManager().getPrinterById(option.getId());
    }
    return null;
  }

  /**
   * Together with getGroupListCssClass, this hides exactly one of the printer list and the group
   * list.
   */
  public String getTargetListCssClass() {
    return getTargetType() == TargetType.GROUPS ? "hidden" : "";
  }

  public String getGroupListCssClass() {
    return getTargetType() == TargetType.GROUPS ? "" : "hidden";
  }

  private static final String HIDDEN_CSS_CLASS = "hidden";

  /**
   * The confidentiality setting stays hidden unless a full source printer loads and reports it is
   * capable.
   */
  private boolean showQueueConfidentialitySettings() {
    Printer sourcePrinter = getSourcePrinter();
    return sourcePrinter != null && sourcePrinter.isQueueConfidentialityCapable();
  }

  /**
   * toString returns the lowercase label rather than the constant name.
   */
  public static enum TargetType {
    PRINTERS_AND_DEVICES("printers-and-devices"),
    PRINTERS("printers"),
    DEVICES("devices"),
    DEVICES_SAME_TYPE("devices-same-type"),
    GROUPS("groups");

    private final String _label;

    private TargetType(String label) {
      _label = label;
    }

    @Override
    public String toString() {
      return _label;
    }
  }

  /**
   * Each constant ties together a label key, the checklist group it appears in, the copier used
   * for the pre-copy check, and whether copying it must bump the provider config timestamp.
   */
  public static enum CopySettings {

    COST("copy-cost-settings", SettingsGroup.COMMON, new PrinterCopyHelper.CostCopier(), false),
    FILTER("copy-filter-settings", SettingsGroup.COMMON, new PrinterCopyHelper.FilterCopier(), false),
    JOB_REDIRECTION("copy-job-redirection-settings", SettingsGroup.PRINTER,
        new PrinterCopyHelper.JobRedirectionSettingsCopier(), false),
    RELEASE_STATION("copy-release-station-settings", SettingsGroup.PRINTER,
        new PrinterCopyHelper.ReleaseStationCopier(), false),
    USER_OVERRIDE("copy-user-level-override-settings", SettingsGroup.COMMON,
        new PrinterCopyHelper.UserOverrideCopier(), false),
    AUTH(
        "copy-authentication-settings", SettingsGroup.PRINTER, new PrinterCopyHelper.AuthCopier(), false),
    COLOR_DETECTION(
        "copy-color-detection-settings", SettingsGroup.PRINTER,
        new PrinterCopyHelper.ColorDetectionCopier(), true),
    HARDWARE_CHECK(
        "copy-hardware-check-settings", SettingsGroup.PRINTER,
        new PrinterCopyHelper.HardwareCheckCopier(), true),
    /**
     * SNMP v3 appears twice with the same copier type, once in the printer checklist and once in
     * the device checklist.
     */
    SNMP_V3_PRINTER(
        "copy-printer-snmp-v3-settings", SettingsGroup.PRINTER, new PrinterCopyHelper.SnmpV3Copier(), true),
    SNMP_V3_DEVICE(
        "copy-device-snmp-v3-settings", SettingsGroup.DEVICE, new PrinterCopyHelper.SnmpV3Copier(), true),
    FAILURE_MODE(
        "copy-failure-mode-settings", SettingsGroup.PRINTER, new PrinterCopyHelper.FailureModeCopier(), true),
    WATERMARK("copy-watermark-settings", SettingsGroup.PRINTER, new PrinterCopyHelper.WatermarkCopier(), false),
    CHARGE_RATE(
        "copy-charge-rate-settings", SettingsGroup.PRINTER, new PrinterCopyHelper.ChargeRateCopier(), false),
    WEB_PRINT("copy-web-print-settings", SettingsGroup.PRINTER, new PrinterCopyHelper.WebPrintCopier(), false),
    ARCHIVE("copy-archiving-settings", SettingsGroup.PRINTER, new PrinterCopyHelper.ArchiveCopier(), true),
    PRINTER_GROUP(
        "copy-printer-group-settings", SettingsGroup.COMMON,
        new PrinterCopyHelper.PrinterGroupCopier(), false),
    PRINTER_SCRIPTS(
        "copy-printer-scripts", SettingsGroup.PRINTER, new PrinterCopyHelper.PrintScriptsCopier(), false),
    DEVICE_SCRIPTS(
        "copy-device-scripts", SettingsGroup.DEVICE, new PrinterCopyHelper.DeviceScriptsCopier(), false),
    ACCOUNT_CONFIRM(
        "copy-account-confirm", SettingsGroup.DEVICE, new PrinterCopyHelper.AccountConfirmCopier(), false),
    DEVICE_AUTH("copy-device-auth", SettingsGroup.DEVICE, new PrinterCopyHelper.DeviceAuthCopier(), false),
    COPIER("copy-copier-settings", SettingsGroup.DEVICE, new PrinterCopyHelper.CopierDeviceCopier(), false),
    SCANNER("copy-scanner-settings", SettingsGroup.DEVICE, new PrinterCopyHelper.ScannerCopier(), false),
    FAX("copy-fax-settings", SettingsGroup.DEVICE, new PrinterCopyHelper.FaxCopier(), false),
    RELEASE_DEVICE(
        "copy-release-settings", SettingsGroup.DEVICE,
        new PrinterCopyHelper.ReleaseStationDeviceCopier(), false),
    INTEGRATED_SCANNING(
        "copy-integrated-scanning-settings",
        SettingsGroup.DEVICE,
        new PrinterCopyHelper.IntegratedScanningCopier(),
        false),
    LANGUAGE_SELECTION(
        "copy-language-selection-settings",
        SettingsGroup.DEVICE,
        new PrinterCopyHelper.LanguageSelectionCopier(),
        false),
    ADVANCED(
        "copy-device-advanced-settings", SettingsGroup.DEVICE,
        new PrinterCopyHelper.AdvancedSettingsCopier(), false),
    DEVICE_SPECIFIC(
        "copy-device-specific-settings", SettingsGroup.DEVICE,
        new PrinterCopyHelper.DeviceSpecificCopier(), false),
    QUEUE_CONFIDENTIALITY(
        "queue-confidentiality-settings", SettingsGroup.PRINTER,
        new PrinterCopyHelper.QueueConfidentialityCopier(), true);

    private final String _labelKey;
    private final SettingsGroup _group;
    private final PrinterCopyHelper.SettingCopier _copier;
    private final boolean _signalProvider;

    private CopySettings(
        String labelKey, SettingsGroup group, PrinterCopyHelper.SettingCopier copier, boolean signalProvider) {
      _labelKey = labelKey;
      _group = group;
      _copier = copier;
      _signalProvider = signalProvider;
    }

    public String getLabelKey() {
      return _labelKey;
    }

    public SettingsGroup getGroup() {
      return _group;
    }

    public PrinterCopyHelper.SettingCopier getCopier() {
      return _copier;
    }

    /**
     * Private, so within this page only formSubmit reads the flag.
     */
    private boolean isSignalProvider() {
      return _signalProvider;
    }
  }

  /**
   * Decides which of the three ListEditMaps a setting is placed in.
   */
  public static enum SettingsGroup {
    COMMON,
    PRINTER,
    DEVICE
  }

  public static enum SourceSettingsMode {
    MATCHING_TARGET,
    ALL_SOURCE_SETTINGS,
  }

  /**
   * One source dropdown entry: the printer id, its display label, its JSON group data and a
   * selection flag.
   */
  protected static class PrinterOption {
    private long _id;
    @Nullable private String _data;
    @Nullable private String _label;
    private boolean _selected;

    public long getId() {
      return _id;
    }

    public void setId(long id) {
      _id = id;
    }

    @Nullable
    public String getData() {
      return _data;
    }

    public void setData(String data) {
      _data = data;
    }

    @Nullable
    public String getLabel() {
      return _label;
    }

    public void setLabel(String label) {
      _label = label;
    }

    public boolean isSelected() {
      return _selected;
    }

    public void setSelected(boolean selected) {
      _selected = selected;
    }
  }

  /**
   * Summarises printers for the page: every device type name, the functions all of them support,
   * and whether all of them support account confirmation. toString serialises this summary as
   * JSON.
   */
  public static class GroupData {
    private final Set<String> _types = Sets.newHashSet();
    private final Set<String> _funcs = new HashSet<>();
    /**
     * Starts true and can only ever become false.
     */
    private boolean _accountConfirm = true;

    /**
     * With no printers, funcs holds every function and accountConfirm stays true.
     */
    public GroupData(BasicPrinter... printers) {
      construct(Arrays.asList(printers));
    }

    /**
     * Starts from every function and intersects it with each external device's functions, while a
     * non-device printer empties the set. Example: devices supporting {A, B} and {B} leave {B},
     * and adding a plain printer leaves none. A device of unknown type adds its type name but does
     * not narrow the functions.
     */
    private void construct(List<BasicPrinter> printers) {
      // getEnumList() returns a raw list, so the collected set needs a cast
      Set<ExtDeviceFunction> funcSet =
          (Set<ExtDeviceFunction>) ExtDeviceFunction.getEnumList().stream().collect(Collectors.toSet());

      for (BasicPrinter printer : printers) {
        String deviceType = printer.getDeviceType().getName();
        _types.add(deviceType);
        if (printer.isExternalDevice()) {
          ExtDeviceType extDeviceType = ExtDeviceTypes.getType(deviceType);
          if (extDeviceType != null) {
            funcSet.retainAll(extDeviceType.getSupportedFunctions());
            _accountConfirm = _accountConfirm && extDeviceType.isAccountConfirmation();
          }
        } else {
          _accountConfirm = false;
          funcSet.clear();
        }
      }
      // Functions are stored by name.
      _funcs.addAll(
          funcSet.stream()
              .map(org.apache.commons.lang.enums.Enum::getName)
              .collect(java.util.stream.Collectors.toList()));
    }

    /**
     * A group with no devices skips loading its members and is treated as printers only, with no
     * functions and no account confirmation. Otherwise all of its printers and devices are
     * summarised.
     */
    public GroupData(String group, PrinterManager printerManager) {
      PrinterFilter filter = new PrinterFilter();
      filter.setPrinterGroup(group);
      int deviceCount = printerManager.countDevices(filter);
      if (deviceCount > 0) {
        construct(PrinterCopySettings.getBasicPrintersAndDevices(filter, printerManager));
      } else {
        _types.add(DeviceType.PRINTER.getName());
        _accountConfirm = false;
      }
    }

    public Set<String> getTypes() {
      return _types;
    }

    public Set<String> getFuncs() {
      return _funcs;
    }

    public boolean isAccountConfirm() {
      return _accountConfirm;
    }

    /**
     * Jackson writes the public getters as types, funcs and accountConfirm. A serialisation
     * failure surfaces as an ApplicationException.
     */
    @Override
    public String toString() {
      try {
        return new ObjectMapper().writeValueAsString(this);
      } catch (IOException e) {
        throw new ApplicationException(e);
      }
    }
  }
}
