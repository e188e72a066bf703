/*
 * Drives the admin page that copies chosen groups of settings from one source printer or device
 * onto selected target printers, devices or printer groups. showPage builds the source dropdown,
 * giving each option a JSON summary of the printer's types, functions and account-confirmation
 * flag. calcTargetTypeFromSource then picks the target-type choices, and calcTargetList and
 * calcSettingsListMaps rebuild the target filter and the three settings lists. formSubmit either
 * recomputes and re-renders for the refresh buttons, or gathers targets and runs access,
 * per-setting, licence and batch checks before copying, saving and reporting. The source is
 * whichever PrinterOption has its selected flag set, and helpers re-read that printer through the
 * printer manager.
 */
package biz.brarorex.pcng.web.pages;

import static com.google.common.base.Preconditions.checkNotNull;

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
import biz.brarorex.pcng.service.ApplicationContextBeanProvider;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.impl.DocProcEntitlementManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.components.SelectablePrinterList;
import biz.brarorex.pcng.web.components.StringPropertySelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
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
import java.util.EnumMap;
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

public abstract class PrinterCopySettings extends BasePaperCutPage
{
    private static final Logger logger = LoggerFactory.getLogger(PrinterCopySettings.class);
    /**
     * Returned by the two CSS getters so that exactly one of the target printer list and the group
     * list is hidden, depending on whether the target type is GROUPS.
     */
    private static final String HIDDEN_CSS_CLASS = "hidden";
    
    @Override
    public AccessRightList getPageAccessRights()
    {
        // Lists both the printer-editing and device-editing rights for the page check; formSubmit
        // separately checks the right that matches each target's kind.
        return new AccessRightList(new AccessRight[] {AccessRight.CanEditPrinters, AccessRight.CanEditDevices});
    }

    public abstract void setPrinterModel(IPropertySelectionModel printerModel);
    
    public abstract IPropertySelectionModel getPrinterModel();
    
    public abstract void setTargetList(List<SelectablePrinterList.SelectablePrinter> targetList);
    /**
     * Null until showPage seeds an empty list; formSubmit's checkNotNull and calcTargetList's loop
     * rely on that seeding.
     */
    @Nullable public abstract List<SelectablePrinterList.SelectablePrinter> getTargetList();

    public abstract PrinterManager getPrinterManager();
    public abstract ExtDeviceManager getExtDeviceManager();
    public abstract ExtDeviceStateManager getExtDeviceStateManager();
    public abstract ApplicationLogManager getApplicationLogManager();
    public abstract LicenseManager getLicenseManager();
    /**
     * formSubmit dispatches on this value: any value starting with REFRESH re-renders the page,
     * CANCEL only logs, and anything else attempts the copy.
     */
    public abstract String getSelectedButton();
    
    public abstract void setTargetPrinterGroupList(List<String> targetPrinterGroupList);
    /**
     * Holds printer group display names, matching what makePrinterGroupSelectionModel offers and
     * what getPrintersAndDevicesInGroups filters by.
     */
    @Nullable public abstract List<String> getTargetPrinterGroupList();

    public abstract void setPrinterGroupSelectionModel(IPropertySelectionModel printerGroupSelectionModel);
    public abstract IPropertySelectionModel getPrinterGroupSelectionModel();

    public abstract TargetType getTargetType();
    public abstract void setTargetType(TargetType targetType);

    public abstract IPropertySelectionModel getTargetTypeModel();
    public abstract void setTargetTypeModel(IPropertySelectionModel targetTypeModel);
    
    /**
     * Filter string set by calcTargetList: the source's device type name, a comma-joined list of
     * printer type names, the prefix EXT_, or empty for no restriction.
     */
    public abstract String getTargetListType();
    public abstract void setTargetListType(String targetListType);
    
    /**
     * In formSubmit, the keys this map reports as deleted are the settings to copy; the printer
     * and device maps below are read the same way.
     */
    public abstract ListEditMap getCommonSettingsListMap();
    public abstract void setCommonSettingsListMap(ListEditMap commonSettingsListMap);

    public abstract ListEditMap getPrinterSettingsListMap();
    public abstract void setPrinterSettingsListMap(ListEditMap printerSettingsListMap);

    public abstract ListEditMap getDeviceSettingsListMap();
    public abstract void setDeviceSettingsListMap(ListEditMap deviceSettingsListMap);

    public abstract String getTab();
    public abstract void setTab(String tab);

    /**
     * Source dropdown options; exactly which one is selected decides the source for every helper
     * that calls getSelectedPrinterOption.
     */
    public abstract List<PrinterOption> getSourcePrinters();
    public abstract void setSourcePrinters(List<PrinterOption> sourcePrinters);    

    /**
     * Kept as a plain field rather than an abstract page property, starting as MATCHING_TARGET.
     */
    private SourceSettingsMode _sourceSettingsMode = SourceSettingsMode.MATCHING_TARGET;
    
    /**
     * Plain nullable field that only changes through its setter.
     */
    @Nullable private PrinterOption _currentSourcePrinter;

    public SourceSettingsMode getSourceSettingsMode()
    {
      return _sourceSettingsMode;
    }

    public void setSourceSettingsMode(SourceSettingsMode sourceSettingsMode)
    {
        _sourceSettingsMode = sourceSettingsMode;
    }

    @Nullable
    public PrinterOption getCurrentSourcePrinter()
    {
        return _currentSourcePrinter;
    }

    public void setCurrentSourcePrinter(PrinterOption currentSourcePrinter)
    {
        _currentSourcePrinter = currentSourcePrinter;
    }

    /**
     * Protected so tests can substitute the licence; it fetches the licence without the manager's
     * checks.
     */
    @VisibleForTesting
    protected LicenseManager.License getLicense()
    {
        return getLicenseManager().getLicenceWithoutChecks();
    }

    /**
     * Passes -1 as the source id, which makes showPage fall back to selecting the first listed
     * printer.
     */
    public void showPage(final String tab)
    {
        showPage(-1, tab);
    }
    
    /**
     * Prepares page state and renders it: seeds the target lists, rebuilds the group model and
     * source options, chooses target types from the selected source, then activates the page on
     * the given tab.
     */
    public void showPage(final long sourcePrinterID, final String tab)
    {
        // Seeding empty lists here keeps the later checkNotNull calls and the clear in
        // calcTargetList from failing on a first visit.
        if (getTargetList() == null)
        {
            setTargetList(new ArrayList<>());
        }
        if(getTargetPrinterGroupList()==null)
        {
            setTargetPrinterGroupList(new ArrayList<>());
        }
        setPrinterGroupSelectionModel(this.makePrinterGroupSelectionModel());
        final Locale locale = getLocale();
        final List<PrinterOption> sourcePrinters = new ArrayList<>();
        setSourcePrinters(sourcePrinters);
        // A null filter asks for all printers, then all devices, in that concatenated order.
        for (BasicPrinter printer : getBasicPrintersAndDevices(null, getPrinterManager()))
        {
            final PrinterOption printerOption = new PrinterOption();
            printerOption.setLabel(printer.getLocalizedDisplayName(locale));
            GroupData groupData = new GroupData(printer);
            // The option data is GroupData's JSON for this single printer, carrying its type
            // names, supported function names and account-confirmation flag.
            printerOption.setData(groupData.toString());
            // Marks the option whose id equals the requested source id; more than one is only
            // possible with duplicate ids.
            printerOption.setSelected(printer.getId() == sourcePrinterID);
            printerOption.setId(printer.getId());
            sourcePrinters.add(printerOption);
        }

        // With no requested source, the first option is selected so that
        // calcTargetTypeFromSource's checkNotNull finds a source.
        if (sourcePrinterID == -1)
        {
            sourcePrinters.getFirst().setSelected(true);
        }
        
        // Must run after the source options are stored, because it reads the selected option to
        // decide the target types.
        calcTargetTypeFromSource();

        setTab(tab);
        getRequestCycle().activate(this);
    }

    /**
     * Handles every button on the form; refresh buttons re-render in place, while cancel and
     * completed copies redirect to the printer or device list.
     */
    public void formSubmit(IRequestCycle cycle)
    {
        final List<SelectablePrinterList.SelectablePrinter> targetList = getTargetList();
        final List<String> targetPrinterGroupList = getTargetPrinterGroupList();
        checkNotNull(targetList);
        checkNotNull(targetPrinterGroupList);
        // Resolved from the selected option and may be null; in that case the copy branch is
        // skipped and the request only redirects.
        final BasicPrinter sourcePrinter = getSourceBasicPrinter();
        final String selectedButton = getSelectedButton();
        // REFRESH_SOURCE recomputes target types and lists for a newly chosen source,
        // REFRESH_TARGET_TYPE only rebuilds the list, and both return before the redirect so the
        // page stays open.
        if (selectedButton.startsWith("REFRESH")) {
            if ("REFRESH_SOURCE".equals(selectedButton))
                calcTargetTypeFromSource(); 
            else if ("REFRESH_TARGET_TYPE".equals(selectedButton))
                calcTargetList(); 
            cycle.activate(this);
            return;
        } 
        // Cancel only logs and falls through to the redirect below.
        if ("CANCEL".equals(getSelectedButton())) {
            logger.debug("Printer copy settings cancelled");
        } else if (sourcePrinter != null) {
            int numTargetPrinters = 0;
            Set<Printer> selectedPrinters = new HashSet<>();
            // Each ticked target is reloaded as a full Printer; reloadPrinter throws if the id no
            // longer resolves.
            for (SelectablePrinterList.SelectablePrinter tp : targetList) {
                if (tp.isSelected()) {
                    numTargetPrinters++;
                    Printer p = reloadPrinter(tp.getId());
                    selectedPrinters.add(p);
                } 
            } 
            // At least one ticked printer or one chosen group is required; group contents are not
            // checked here.
            if (numTargetPrinters == 0 && targetPrinterGroupList.isEmpty()) {
                addErrorMessage(getMessage("NO-TARGET-PRINTER-SELECTED"));
                return;
            } 
            // Nothing is copied unless at least one of the three settings lists reports a chosen
            // key.
            boolean noCopySettingsSelected = (getCommonSettingsListMap().getDeletedKeys().isEmpty() && getPrinterSettingsListMap().getDeletedKeys().isEmpty() && getDeviceSettingsListMap().getDeletedKeys().isEmpty());
            if (noCopySettingsSelected) {
                addErrorMessage(getMessage("NO-COPY-SETTING-SELECTED"));
                return;
            } 
            // Group members are merged in only after both emptiness checks, so a chosen group
            // passes the target check even before its members are known.
            selectedPrinters.addAll(getPrintersAndDevicesInGroups(getTargetPrinterGroupList()));
            AccessRightList rights = getPaperCutVisit().getAccessRights();
            // Each target needs the right for its kind: CanEditDevices for external devices,
            // CanEditPrinters otherwise. One failure aborts the whole copy before any printer is
            // changed.
            for (Printer p : selectedPrinters) {
                if (p != null) {
                    boolean canEdit = p.isExternalDevice() ? rights.hasAccessRight(AccessRight.CanEditDevices) : rights.hasAccessRight(AccessRight.CanEditPrinters);
                    if (!canEdit) {
                        addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
                        return;
                    } 
                } 
            } 
            // The source is reloaded as a full Printer because the selected option only yields a
            // BasicPrinter.
            Printer source = reloadPrinter(sourcePrinter.getId());
            StringBuilder sb = new StringBuilder();
            int copyCount = 0;
            // Settings are gathered in common, printer, device order, and the copy in the loop
            // below applies them in that order.
            Collection<CopySettings> settings = Lists.newArrayList();
            settings.addAll(getCommonSettingsListMap().getDeletedKeys());
            settings.addAll(getPrinterSettingsListMap().getDeletedKeys());
            settings.addAll(getDeviceSettingsListMap().getDeletedKeys());
            // Every target and setting pair is checked before anything is written, so one
            // incompatible pair stops the copy for all targets.
            Optional<String> copyErrorMsg = canCopy(ImmutableSet.copyOf(selectedPrinters), source, ImmutableList.copyOf(settings));
            if (copyErrorMsg.isPresent()) {
                addErrorMessage(copyErrorMsg.get());
                return;
            } 
            // Blocks the copy when enabling advanced or integrated scanning on the targets would
            // need more advanced-scanning licences than are available.
            if (!isAdvancedScanningLicenseAvailable(settings, source, selectedPrinters)) {
                addErrorMessage(getMessage("license-scan-to-fax-advanced-devices-exceeded"));
                return;
            } 
            if (settings.contains(CopySettings.DOC_PROC_SCANNING)) {
                // Document-processing scanning is also checked across the whole target batch, in
                // addition to the per-pair check above.
                PrinterCopyHelper.SettingCopier.CopyCheckResult docProcBatchCheckResult = PrinterCopyHelper.DocProcScanningCopier.canCopyBatch(source, List.copyOf(selectedPrinters), getDocProcEntitlementManagerBean(), getExtDeviceManager());
                if (!docProcBatchCheckResult.equals(PrinterCopyHelper.SettingCopier.CopyCheckResult.OK)) {
                    addErrorMessage(getMessage("cannot-copy-doc-proc"));
                    return;
                } 
            } 
            // A set, so the same warning message raised for several targets is shown once.
            Set<String> allWarnings = new HashSet<>();
            for (Printer p : selectedPrinters) {
                // The source can be among the targets through a group or a tick; it is skipped by
                // id so it is neither copied onto itself nor counted.
                if (p.getId() == source.getId())
                    continue; 
                // The copier returns warnings for settings it could not apply; each one is logged
                // with source, target and user and turned into a localized message.
                p.copySettingsFrom(source, getExtDeviceManager(), getConfigManager(), Iterables.toArray(settings, CopySettings.class)).forEach(warning -> allWarnings.add(resolveWarning(warning, source, p, getPaperCutVisit().getUserName())));
                // Saved before the device manager is told of the change, so the notification
                // follows the stored configuration.
                getPrinterManager().savePrinter(p);
                if (p.isExternalDevice())
                    getExtDeviceManager().deviceConfigurationChanged(p); 
                // Builds a comma-separated list of target names for the success message and the
                // application log.
                if (!sb.isEmpty())
                    sb.append(", "); 
                sb.append(p.getLocalizedDisplayName(getLocale()));
                copyCount++;
            } 
            logger.debug("Admin \"{}\" copying printer settings {} from \"{}\" to: {}", new Object[] { getPaperCutVisit().getUserName(), settings, sourcePrinter
                .getDisplayName(), sb });
            // The print provider is signalled only when at least one target changed and at least
            // one copied setting has its signal flag set, such as HARDWARE_CHECK or ARCHIVE.
            boolean shouldSignalProvider = false;
            if (copyCount > 0)
                for (CopySettings setting : settings) {
                    if (setting.isSignalProvider()) {
                        shouldSignalProvider = true;
                        break;
                    } 
                }  
            if (shouldSignalProvider)
                getPrinterManager().setPrintProviderConfigLastUpdated(); 
            // Clearing the selections means a later visit starts with no targets ticked.
            targetList.clear();
            targetPrinterGroupList.clear();
            // Warnings take the place of the success message; otherwise one target is named
            // directly and several are reported by count.
            if (!allWarnings.isEmpty()) {
                allWarnings.forEach(this::addWarningMessage);
            } else if (copyCount == 1) {
                addStatusMessage(format("SUCCESS_MSG", sourcePrinter
                            .getLocalizedDisplayName(getLocale()), sb.toString()));
            } else {
                addStatusMessage(format("SUCCESS_MSG_COPY_COUNT", sourcePrinter
                            .getLocalizedDisplayName(getLocale()), Integer.valueOf(copyCount)));
            } 
            // An application log entry is written only when at least one target was copied.
            if (!sb.isEmpty())
                getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.INFORMATION, "PrinterCopySettings.SUCCESS_MSG", new String[] { getPaperCutVisit()
                            .getUserName(), sourcePrinter
                            .getLocalizedDisplayName(getLocale()), sb.toString() }); 
        } 
        // Returns to the printer list only for users who can edit printers and came from the
        // printers tab; every other case goes to the device list.
        if (getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditPrinters) && getTab().equals("printers")) {
            WebUtils.redirectToPage(cycle, "PrinterList");
        } else {
            WebUtils.redirectToPage(cycle, "DeviceList");
        } 
    }

    /**
     * Two separate licence checks. Copying ADVANCED_SCANNING from a source with it on asks for
     * licences for targets that lack it. Copying INTEGRATED_SCANNING from a source with it on asks
     * for targets whose advanced scan-to-fax is on but integrated scanning is off, unless this
     * copy also turns advanced scanning off. When both settings are copied and both are on in the
     * source, both checks must pass.
     */
    protected boolean isAdvancedScanningLicenseAvailable(Collection<CopySettings> settings, Printer source, Set<Printer> selectedPrinters)
    {
        if(settings.contains(CopySettings.ADVANCED_SCANNING) && source.isAdvancedScanningEnabled())
        {
            long newAdvancedScanningNumber = countNewAdvancedScanningNumber(selectedPrinters, false);
            if(newAdvancedScanningNumber != 0)
            {
                // The count is cast to int for the licence query; the first element of the pair
                // says whether enough licences remain.
                Pair<Boolean, Integer> advancedScanningCheck = getLicense().getAvailableAdvancedScanning(getExtDeviceManager(), (int) newAdvancedScanningNumber);
                if(!advancedScanningCheck.get0())
                {
                    return false;
                }
            }
        }

        // When the copy switches advanced scanning off on the targets, turning on integrated
        // scanning needs no licence check.
        boolean isTurningOffAdvancedScanning = settings.contains(CopySettings.ADVANCED_SCANNING) && !source.isAdvancedScanningEnabled();
        if(!isTurningOffAdvancedScanning &&
                settings.contains(CopySettings.INTEGRATED_SCANNING) && source.getAttribIntegratedScanningEnabled())
        {
            long newAdvancedScanningNumber = countNewAdvancedScanningNumber(selectedPrinters, true);
            if(newAdvancedScanningNumber != 0)
            {
                Pair<Boolean, Integer> advancedScanningCheck = getLicense().getAvailableAdvancedScanning(getExtDeviceManager(), (int) newAdvancedScanningNumber);
                return advancedScanningCheck.get0();
            }
        }

        return true;
    }

    @VisibleForTesting
    protected long countNewAdvancedScanningNumber(Set<Printer> selectedPrinters, boolean isIntegratedBeingTurnedOn)
    {
        // Counts targets that have a registered external device type, would newly gain the feature
        // for the given mode, have a type that supports advanced scanning, and require a device
        // licence. Queues whose type name has no external device type are never counted.
        return selectedPrinters.stream().filter(
                p -> {
                    ExtDeviceType deviceType = getExtDeviceManager().getDeviceType(p.getDeviceType().getName());
                    return deviceType != null &&
                            (isIntegratedBeingTurnedOn ? !p.getAttribIntegratedScanningEnabled() && p.getAttribDeviceScanToFaxAdvancedEnabled() : !p.isAdvancedScanningEnabled()) &&
                            deviceType.supportAdvancedScanning(getConfigManager()) &&
                            getExtDeviceManager().isDeviceRequiresLicense(p);
                }
        ).count();
    }

    /**
     * Maps each copy warning to an application-log warning naming source, target and user, plus a
     * localized message. The message has no printer names, so warnings of one kind from several
     * targets collapse to one entry.
     */
    private String resolveWarning(PrinterCopyHelper.SettingCopier.CopyWarning warning, Printer source, Printer target, String username) {
        return switch (warning) {
            case CANNOT_COPY_JOB_REDIRECTION_SETTINGS_BETWEEN_DIRECT_AND_NON_DIRECT_QUEUES -> {
                getApplicationLogManager().logWarn(getClass(), "PrinterCopySettings.cannot-copy-job-redirection", new String[] { source.getLocalizedDisplayName(getLocale()), target.getLocalizedDisplayName(getLocale()), username });
                yield getMessage("cannot-copy-job-redirection");
            }
            case CANNOT_ENABLE_BLOCK_ON_DEVICE_IN_ERROR -> {
                getApplicationLogManager().logWarn(getClass(), "PrinterCopySettings.block-release-on-device-in-error-not-copied", new String[] { source.getLocalizedDisplayName(getLocale()), target.getLocalizedDisplayName(getLocale()), username });
                yield getMessage("block-release-on-device-in-error-not-copied");
            }
            case DISABLED_BLOCK_ON_DEVICE_IN_ERROR -> {
                getApplicationLogManager().logWarn(getClass(), "PrinterCopySettings.block-release-on-device-in-error-disabled-on-target", new String[] { source.getLocalizedDisplayName(getLocale()), target.getLocalizedDisplayName(getLocale()), username });
                yield getMessage("block-release-on-device-in-error-disabled-on-target");
            }
        };

    }

    /**
     * Loops over targets first and settings second and returns the first failure's message; an
     * empty result means every pair can be copied.
     */
    private Optional<String> canCopy(ImmutableSet<Printer> selectedPrinters, Printer source, ImmutableList<CopySettings> settings)
    {
        for(Printer selectedPrinter : selectedPrinters) {
            for(CopySettings setting : settings) {
                Optional<String> copyCheckResult = canCopy(source, selectedPrinter, setting);

                if(copyCheckResult.isPresent()) {
                    return copyCheckResult;
                }
            }
        }

        return Optional.empty();
    }

    private Optional<String> canCopy(final Printer source, final Printer selectedPrinter, final CopySettings setting)
    {
        // Each setting's own copier decides whether this source and target pair is compatible; OK
        // gives no message.
        PrinterCopyHelper.SettingCopier.CopyCheckResult copyCheckResult = setting.getCopier().canCopy(source, selectedPrinter);
        return  switch (copyCheckResult) {
            case OK -> Optional.empty();
            case CANNOT_ENABLE_DOC_PROC_ON_TARGET_DEVICE -> Optional.of(formatCopyErrorMsg(setting, source, selectedPrinter, "cannot-copy-doc-proc"));
            case CANNOT_ENABLE_WEB_PRINT_FOR_DIRECT_PRINT_QUEUES -> Optional.of(formatCopyErrorMsg(setting, source, selectedPrinter, "cannot-copy-web-print"));
            case CANNOT_ENABLE_GCP_FOR_DIRECT_PRINT_QUEUES -> Optional.of(formatCopyErrorMsg(setting, source, selectedPrinter, "cannot-copy-gcp"));
            case CANNOT_ENABLE_ARCHIVING_FOR_DIRECT_PRINT_QUEUES -> Optional.of(formatCopyErrorMsg(setting, source, selectedPrinter, "cannot-copy-archiving"));
        };
    }

    private String formatCopyErrorMsg(CopySettings setting, Printer source, Printer target, String reason) {
        // Message arguments in order: the setting's label, the source name, the target name, and
        // the localized reason text.
        ImmutableList<String> errorMsgArgs = ImmutableList.of(
                getString(setting.getLabelKey()),
                source.getLocalizedDisplayName(getLocale()),
                target.getLocalizedDisplayName(getLocale()),
                getMessage(reason)
        );

        return format("cannot-copy-setting", errorMsgArgs.toArray());
    }

    /**
     * Builds one group filter per name and unions the matching printers and devices of all named
     * groups.
     */
    Set<Printer> getPrintersAndDevicesInGroups (final List<String> printerGroupNames)
    {
        Set<Printer> printersFromPrinterGroups = new HashSet<>();
        for(String printerGroupName: printerGroupNames)
        {
            PrinterFilter filter = new PrinterFilter();
            filter.setPrinterGroup(printerGroupName);
            Iterables.addAll(printersFromPrinterGroups, getPrintersAndDevices(filter, getPrinterManager()));
        }
        return printersFromPrinterGroups;
    }

    /**
     * Concatenates the full printer results first, then the device results, for the same filter.
     */
    static List<Printer> getPrintersAndDevices(@Nullable PrinterFilter filter, PrinterManager printerManager) {
        final List<Printer> printerList = printerManager.findPrinters(filter, null, false, -1, -1);
        final List<Printer> deviceList = printerManager.findDevices(filter, null, false, -1, -1);

        return Lists.newArrayList(Iterables.concat(printerList, deviceList));
    }

    /**
     * Same concatenation as getPrintersAndDevices but returns BasicPrinter results and passes an
     * empty string instead of null as the second argument.
     */
    static List<BasicPrinter> getBasicPrintersAndDevices(@Nullable PrinterFilter filter, PrinterManager printerManager) {
        final List<BasicPrinter> allPrinters = printerManager.findBasicPrinters(filter, "", false, -1, -1);
        final List<BasicPrinter> allDevices = printerManager.findBasicDevices(filter, "", false, -1, -1);

        return Lists.newArrayList(Iterables.concat(allPrinters, allDevices));
    }

    private static DocProcEntitlementManager getDocProcEntitlementManagerBean() {
        // Fetched from the application context on each call rather than as an abstract page
        // property.
        return ApplicationContextBeanProvider.getBean(DocProcEntitlementManager.class);
    }

    public boolean isWebPrintEnabled()
    {
        // Both configuration flags default to false when unset.
        return getConfigManager().getBoolean("user.web-print.enable", false);
    }

    public boolean isArchivingEnabled()
    {
        return getConfigManager().getBoolean("archiving.enabled", false);
    }

    private IPropertySelectionModel makePrinterGroupSelectionModel()
    {
        // Offers every printer group by display name, the same value the group filter receives in
        // getPrintersAndDevicesInGroups.
        final List<String> displayNames = getPrinterManager().getAllPrinterGroups().stream().map(PrinterGroup::getDisplayName).collect(Collectors.toList());
        return new StringPropertySelectionModel(displayNames);
    }

    private Printer reloadPrinter (long id)
    {
        // checkNotNull turns a missing id into an immediate NullPointerException instead of a null
        // later in the copy.
        final Printer printer = getPrinterManager().getPrinterById(id);
        checkNotNull(printer);
        return printer;
    }

    /**
     * Three cases. With device integration off, only PRINTERS and GROUPS are offered, defaulting
     * to PRINTERS. An external device source offers all five types, defaulting to
     * DEVICES_SAME_TYPE. A printer source with integration on offers four types without
     * DEVICES_SAME_TYPE, defaulting to PRINTERS. The target list is then recomputed.
     */
    private void calcTargetTypeFromSource()
    {
        final BasicPrinter sourcePrinter = getSourceBasicPrinter();
        checkNotNull(sourcePrinter);
        if (!getConfigManager().getBoolean("ext-device.integration-enabled")){
            this.setTargetType(TargetType.PRINTERS);
            this.setTargetTypeModel(new IMessagesJavaEnumModel<>(new TargetType[] {TargetType.PRINTERS, TargetType.GROUPS }, getMessages()));
        }else if (sourcePrinter.isExternalDevice()) {
            setTargetType(TargetType.DEVICES_SAME_TYPE);
            setTargetTypeModel(new IMessagesJavaEnumModel<>(TargetType.class, getMessages()));
        }else{
            setTargetTypeModel(new IMessagesJavaEnumModel<>(new TargetType[] {TargetType.PRINTERS_AND_DEVICES, TargetType.PRINTERS, TargetType.DEVICES, TargetType.GROUPS }, getMessages()));
            this.setTargetType(TargetType.PRINTERS);
        }
        calcTargetList();
    }

    private void calcTargetList()
    {
        final BasicPrinter sourcePrinter = getSourceBasicPrinter();
        checkNotNull(sourcePrinter);
        // Changing source or target type discards earlier choices: chosen groups are cleared and
        // every target entry is unticked.
        getTargetPrinterGroupList().clear();
        for(SelectablePrinterList.SelectablePrinter selectable: getTargetList())
        {
            selectable.setSelected(false);
        }
        final TargetType targetType = getTargetType();
        switch (targetType)
        {
            case DEVICES_SAME_TYPE:
                setTargetListType(sourcePrinter.getDeviceType().getName());
                break;
            case PRINTERS_AND_DEVICES:
                setTargetListType("");
                break;
            case PRINTERS:
                // For PRINTERS the filter is the comma-joined names of every printer device type,
                // so any printer type matches.
                setTargetListType(com.papercut.server.lang.DeviceType.anyPrinter().stream().map(com.papercut.server.lang.DeviceType::getName).collect(Collectors.joining(",")));
                break;
            case DEVICES:
                setTargetListType("EXT_");
                break;
            // GROUPS hits this branch and leaves the previous filter string unchanged, since the
            // printer list is hidden in that mode.
            default:
                break;
        }

        // Device-specific settings are offered only if the registry lists at least one option that
        // can be copied for the source's device type name.
        final boolean hasCopyableDeviceSpecificSettings = Optional.of(sourcePrinter.getDeviceType())
                .map(com.papercut.server.lang.DeviceType::getName)
                .map(ExtDeviceConfigOptionRegistry::getSafeToCopyOptions)
                .map(list -> !list.isEmpty())
                .orElse(false);

        calcSettingsListMaps(hasCopyableDeviceSpecificSettings);

    }

    private void calcSettingsListMaps(boolean includeDeviceSpecificSettings)
    {
        // Each call builds a new map for every group, so the lists reflect only the current
        // source.
        final Map<SettingsGroup, ListEditMap> group2map = new EnumMap<>(SettingsGroup.class);
        for(SettingsGroup group: SettingsGroup.values())
        {
            group2map.put(group, new ListEditMap());
        }



        // Settings are added in enum declaration order, which sets their order within each group's
        // list; each setting is both key and value.
        for(CopySettings setting: CopySettings.values())
        {
            // Four settings are shown only when the source supports them: queue confidentiality,
            // integrated scanning, advanced scanning and language selection. Device-specific
            // settings also depend on the registry check above.
            if(CopySettings.QUEUE_CONFIDENTIALITY.equals(setting) && !showQueueConfidentialitySettings())
            {
                continue;
            }

            if (CopySettings.INTEGRATED_SCANNING.equals(setting) && !isDeviceSupportsIntegratedScanning(getSourceBasicPrinter()))
            {
                continue;
            }

            if (CopySettings.ADVANCED_SCANNING.equals(setting) && !isDeviceSupportAdvancedScanning(getSourceBasicPrinter()))
            {
                continue;
            }

            if (CopySettings.LANGUAGE_SELECTION.equals(setting) && !isDeviceSupportsLanguageSelection(getSourceBasicPrinter()))
            {
                continue;
            }

            if (CopySettings.DEVICE_SPECIFIC.equals(setting) && !includeDeviceSpecificSettings)
            {
                continue;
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
     * Only ids greater than zero are looked up; otherwise, or without a device definition,
     * integrated scanning counts as unsupported.
     */
    public boolean isDeviceSupportsIntegratedScanning(@Nullable BasicPrinter basicPrinter) {
        if (basicPrinter != null && basicPrinter.getId() > 0)
        {
            ExtDeviceDefinition extDeviceDefinition = getExtDeviceManager().getExtDeviceDefinition(basicPrinter.getId());
            return (extDeviceDefinition != null && extDeviceDefinition.getDeviceType().supportsIntegratedScanning());
        }
        return false;
    }

    public boolean isDeviceSupportAdvancedScanning(@Nullable BasicPrinter basicPrinter) {
        if (basicPrinter != null && basicPrinter.getId() > 0) {
            ExtDeviceDefinition extDeviceDefinition = getExtDeviceManager().getExtDeviceDefinition(basicPrinter.getId());
            return (extDeviceDefinition != null && extDeviceDefinition.getDeviceType().supportAdvancedScanning(getConfigManager()));
        }
        return false;
    }

    /**
     * Live device capabilities from the state manager take precedence when they are known;
     * otherwise the static capability of the device definition's type decides.
     */
    public boolean isDeviceSupportsLanguageSelection(@Nullable BasicPrinter basicPrinter) {
        if (basicPrinter != null && basicPrinter.getId() > 0)
        {
            if(getExtDeviceStateManager().getDeviceCapabilities(basicPrinter.getId()) != null)
            {
                return getExtDeviceStateManager().isSupportsLanguageSelection(basicPrinter.getId());
            } else {
                ExtDeviceDefinition extDeviceDefinition = getExtDeviceManager().getExtDeviceDefinition(basicPrinter.getId());
                return (extDeviceDefinition != null && extDeviceDefinition.getDeviceType().supportsLanguageSelection());
            }
        }
        return false;
    }

    /**
     * Gives the display name of the source's external device type, or an empty string when its
     * type name is not registered.
     */
    public String getSourceDeviceType()
    {
        final BasicPrinter sourcePrinter = getSourceBasicPrinter();
        checkNotNull(sourcePrinter);
        final ExtDeviceType type = ExtDeviceTypes.getType(sourcePrinter.getDeviceType().getName());
        return type == null ? "" : type.getDisplayName();
    }

    public String getSearchPlaceHolder()
    {
        // DEVICES_SAME_TYPE and a null target type both fall back to the device search
        // placeholder.
        return switch (getTargetType())
        {
            case PRINTERS_AND_DEVICES -> getMessages().getMessage("search-printer-device-placeholder");
            case PRINTERS ->  getMessages().getMessage("search-printer-placeholder");
            case DEVICES -> getMessages().getMessage("search-device-placeholder");
            case GROUPS -> getMessages().getMessage("search-groups-placeholder");
            case null, default -> getMessages().getMessage("search-device-placeholder");
        };
    }

    @CheckForNull
    private PrinterOption getSelectedPrinterOption()
    {
        // Returns the first selected option, or null when none is selected.
        for(PrinterOption option: getSourcePrinters())
        {
            if(option.isSelected()) return option;
        }
        return null;
    }

    @CheckForNull
    private BasicPrinter getSourceBasicPrinter()
    {
        final PrinterOption option = getSelectedPrinterOption();
        if(option != null)
        {
            // Looks up the BasicPrinter by the selected option's id; the result is null when no
            // option is selected.
            return getPrinterManager().getBasicPrinterById(getSelectedPrinterOption().getId());
        }
        return null;
    }

    @CheckForNull
    private Printer getSourcePrinter()
    {
        final PrinterOption option = getSelectedPrinterOption();
        // Full Printer counterpart of getSourceBasicPrinter, used where confidentiality capability
        // is needed.
        return option!=null?getPrinterManager().getPrinterById(option.getId()):null;
    }

    public String getTargetListCssClass()
    {
        // Paired with getGroupListCssClass: GROUPS hides the printer list and shows the group
        // list, every other type does the reverse.
        return getTargetType() == TargetType.GROUPS? HIDDEN_CSS_CLASS: "";
    }

    public String getGroupListCssClass()
    {
        return getTargetType() == TargetType.GROUPS ? "": HIDDEN_CSS_CLASS;
    }

    private boolean showQueueConfidentialitySettings()
    {
        final Printer sourcePrinter = getSourcePrinter();
        // Without a selectable source the confidentiality setting is not offered.
        return sourcePrinter != null && sourcePrinter.isQueueConfidentialityCapable();
    }

    /**
     * Choices for which kind of targets the page lists; toString returns the hyphenated label
     * rather than the constant name.
     */
    public enum TargetType
    {
        PRINTERS_AND_DEVICES("printers-and-devices"),
        PRINTERS("printers"),
        DEVICES("devices"),
        DEVICES_SAME_TYPE("devices-same-type"),
        GROUPS("groups");

        private final String _label;

        TargetType(String label)
        {
            _label = label;
        }

        @Override
        public String toString()
        {
            return _label;
        }
    }

    /**
     * Each constant bundles a message key for its label, the list it appears in, the copier that
     * checks and performs the copy, and whether copying it signals the print provider. Copier
     * instances live in the enum and are shared by all requests. SNMP v3 appears twice, in the
     * printer and device lists, with the same copier class.
     */
    public enum CopySettings
    {
        COST("copy-cost-settings", SettingsGroup.COMMON, new PrinterCopyHelper.CostCopier(), false),
        FILTER("copy-filter-settings", SettingsGroup.COMMON, new PrinterCopyHelper.FilterCopier(), false),
        JOB_REDIRECTION("copy-job-redirection-settings", SettingsGroup.PRINTER, new PrinterCopyHelper.JobRedirectionSettingsCopier(), false),
        RELEASE_STATION("copy-release-station-settings", SettingsGroup.PRINTER, new PrinterCopyHelper.ReleaseStationCopier(), false),
        USER_OVERRIDE("copy-user-level-override-settings", SettingsGroup.COMMON, new PrinterCopyHelper.UserOverrideCopier(), false),
        AUTH("copy-authentication-settings", SettingsGroup.PRINTER, new PrinterCopyHelper.AuthCopier(), false),
        COLOR_DETECTION("copy-color-detection-settings", SettingsGroup.PRINTER, new PrinterCopyHelper.ColorDetectionCopier(), true),
        HARDWARE_CHECK("copy-hardware-check-settings", SettingsGroup.PRINTER, new PrinterCopyHelper.HardwareCheckCopier(), true),
        SNMP_V3_PRINTER("copy-printer-snmp-v3-settings",SettingsGroup.PRINTER, new PrinterCopyHelper.SnmpV3Copier(), true),
        SNMP_V3_DEVICE("copy-device-snmp-v3-settings",SettingsGroup.DEVICE, new PrinterCopyHelper.SnmpV3Copier(), true),
        FAILURE_MODE("copy-failure-mode-settings", SettingsGroup.PRINTER, new PrinterCopyHelper.FailureModeCopier(), true),
        WATERMARK("copy-watermark-settings", SettingsGroup.PRINTER, new PrinterCopyHelper.WatermarkCopier(), false),
        CHARGE_RATE("copy-charge-rate-settings", SettingsGroup.PRINTER, new PrinterCopyHelper.ChargeRateCopier(), false),
        WEB_PRINT("copy-web-print-settings", SettingsGroup.PRINTER, new PrinterCopyHelper.WebPrintCopier(), false),
        ARCHIVE("copy-archiving-settings", SettingsGroup.PRINTER, new PrinterCopyHelper.ArchiveCopier(), true),
        PRINTER_GROUP("copy-printer-group-settings", SettingsGroup.COMMON, new PrinterCopyHelper.PrinterGroupCopier(), false),
        PRINTER_SCRIPTS("copy-printer-scripts", SettingsGroup.PRINTER, new PrinterCopyHelper.PrintScriptsCopier(), false),
        DEVICE_SCRIPTS("copy-device-scripts", SettingsGroup.DEVICE, new PrinterCopyHelper.DeviceScriptsCopier(), false),
        ACCOUNT_CONFIRM("copy-account-confirm", SettingsGroup.DEVICE, new PrinterCopyHelper.AccountConfirmCopier(), false),
        DEVICE_AUTH("copy-device-auth", SettingsGroup.DEVICE, new PrinterCopyHelper.DeviceAuthCopier(), false),
        COPIER("copy-copier-settings", SettingsGroup.DEVICE, new PrinterCopyHelper.CopierDeviceCopier(), false),
        SCANNER("copy-scanner-settings", SettingsGroup.DEVICE, new PrinterCopyHelper.ScannerCopier(), false),
        FAX("copy-fax-settings", SettingsGroup.DEVICE, new PrinterCopyHelper.FaxCopier(), false),
        RELEASE_DEVICE("copy-release-settings", SettingsGroup.DEVICE, new PrinterCopyHelper.ReleaseStationDeviceCopier(), false),
        INTEGRATED_SCANNING("copy-integrated-scanning-settings", SettingsGroup.DEVICE, new PrinterCopyHelper.IntegratedScanningCopier(), false),
        DOC_PROC_SCANNING("copy-doc-proc-settings", SettingsGroup.DEVICE, new PrinterCopyHelper.DocProcScanningCopier(), false),
        ADVANCED_SCANNING("copy-advanced-scanning-settings", SettingsGroup.DEVICE, new PrinterCopyHelper.AdvancedScanningCopier(), false),
        LANGUAGE_SELECTION("copy-language-selection-settings", SettingsGroup.DEVICE, new PrinterCopyHelper.LanguageSelectionCopier(), false),
        ADVANCED("copy-device-advanced-settings", SettingsGroup.DEVICE, new PrinterCopyHelper.AdvancedSettingsCopier(), false),
        DEVICE_SPECIFIC("copy-device-specific-settings", SettingsGroup.DEVICE, new PrinterCopyHelper.DeviceSpecificCopier(), false),
        QUEUE_CONFIDENTIALITY("queue-confidentiality-settings", SettingsGroup.PRINTER, new PrinterCopyHelper.QueueConfidentialityCopier(), true);


        private final String _labelKey;
        private final SettingsGroup _group;
        private final PrinterCopyHelper.SettingCopier _copier;
        private final boolean _signalProvider;

        CopySettings(String labelKey, SettingsGroup group, PrinterCopyHelper.SettingCopier copier, boolean signalProvider)
        {
            _labelKey = labelKey;
            _group = group;
            _copier = copier;
            _signalProvider = signalProvider;
        }

        public String getLabelKey()
        {
            return _labelKey;
        }

        public SettingsGroup getGroup()
        {
            return _group;
        }

        public PrinterCopyHelper.SettingCopier getCopier()
        {
            return _copier;
        }

        /**
         * Read only by formSubmit to decide whether the print provider must be told of the change.
         */
        private boolean isSignalProvider() {
            return _signalProvider;
        }
    }

    /**
     * Selects which of the three settings list maps a setting appears in.
     */
    public enum SettingsGroup
    {
        COMMON, PRINTER, DEVICE
    }

    public enum SourceSettingsMode
    {
        MATCHING_TARGET, ALL_SOURCE_SETTINGS
    }

    /**
     * One entry in the source dropdown: the printer id, its label, its GroupData JSON, and whether
     * it is the current source.
     */
    protected static class PrinterOption
    {
        private long _id;
        @Nullable
        private String _data;
        @Nullable
        private String _label;
        private boolean _selected;

        public long getId()
        {
            return _id;
        }

        public void setId(long id)
        {
            _id = id;
        }

        @Nullable
        public String getData()
        {
            return _data;
        }

        public void setData(String data)
        {
            _data = data;
        }

        @Nullable
        public String getLabel()
        {
            return _label;
        }

        public void setLabel(String label)
        {
            _label = label;
        }

        public boolean isSelected()
        {
            return _selected;
        }

        public void setSelected(boolean selected)
        {
            _selected = selected;
        }
    }

    /**
     * Summarizes a set of printers: types is the union of their type names, funcs the names of the
     * external-device functions all of them support, and accountConfirm whether every one confirms
     * accounts. Any non-device printer empties funcs and clears accountConfirm. An external device
     * whose type is not registered adds its type name but narrows nothing. With no printers, funcs
     * holds every function and accountConfirm stays true.
     */
    public static class GroupData
    {
        private final Set<String> _types = Sets.newHashSet();
        private final Set<String> _funcs = new HashSet<>();
        private boolean _accountConfirm = true;

        public GroupData(BasicPrinter ... printers) {
            construct(Arrays.asList(printers));
        }

        private void construct(List<BasicPrinter> printers) {
            Set<ExtDeviceFunction> funcSet = new HashSet<>(ExtDeviceFunction.getEnumList());
            for(BasicPrinter printer: printers)
            {
                final String deviceType = printer.getDeviceType().getName();
                _types.add(deviceType);
                if(printer.isExternalDevice())
                {
                    final ExtDeviceType extDeviceType = ExtDeviceTypes.getType(deviceType);
                    if(extDeviceType != null)
                    {
                        // Intersection: if one device type supports functions X and Y and another
                        // only Y, funcs ends with just Y.
                        funcSet.retainAll(extDeviceType.getSupportedFunctions());
                        _accountConfirm = _accountConfirm && extDeviceType.isAccountConfirmation();
                    }
                }
                else
                {
                    _accountConfirm = false;
                    funcSet.clear();
                }
            }
            // Stores the function names, through the commons-lang Enum name, rather than the
            // function objects.
            _funcs.addAll(funcSet.stream().map(org.apache.commons.lang.enums.Enum::getName).toList());
        }

        /**
         * Group variant: a group with no devices is described as plain printers with no functions
         * and no account confirmation. Otherwise every printer and device in the group is
         * summarized, so any printer in it also empties funcs.
         */
        public GroupData(String group, PrinterManager printerManager)
        {
            PrinterFilter filter = new PrinterFilter();
            filter.setPrinterGroup(group);

            final int deviceCount = printerManager.countDevices(filter);
            if(deviceCount>0)
            {
                construct(getBasicPrintersAndDevices(filter, printerManager));
            }
            else
            {
                _types.add(com.papercut.server.lang.DeviceType.PRINTER.getName());
                _accountConfirm = false;
            }
        }

        public Set<String> getTypes()
        {
            return _types;
        }

        public Set<String> getFuncs()
        {

            return _funcs;
        }

        public boolean isAccountConfirm()
        {
            return _accountConfirm;
        }

        @Override
        public String toString()
        {
            // Jackson serializes the three getters as types, funcs and accountConfirm; showPage
            // stores this JSON as the option data, and IOException is rethrown as
            // ApplicationException.
            try
            {
                return new ObjectMapper().writeValueAsString(this);
            }
            catch(IOException e)
            {
                throw new ApplicationException(e);
            }
        }
    }
}
