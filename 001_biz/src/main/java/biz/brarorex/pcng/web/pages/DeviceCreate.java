/*
 * Backs the admin page that defines a new external device and stores it as a printer record with
 * attributes. On each render, pageBeginRender resolves the chosen type name to a device type. When
 * the type differs from the previous render, it resets the defaults for port, site server,
 * function checkboxes, SNMPv3 and source queues. On submit, createDevice runs its checks in a
 * fixed order, and the first one that fails adds a message and returns before anything is created.
 * Once all checks pass it creates the device, copies the form values into attributes, picks the
 * details page, assigns the site server and initialises the device. The remaining members build
 * select models and index-aligned lists for the template.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.component.web.DeviceTypeModel;
import biz.brarorex.pcng.domain.BasicPrinterWithAttributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.service.DeviceEndOfLifeService;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.components.CategorizedSelectablePrinterList;
import biz.brarorex.pcng.web.components.CategorizedSelectablePrinterList.SelectablePrinterCategory;
import biz.brarorex.pcng.web.components.CategorizedSelectablePrinterList.SelectablePrinterCategoryIdLabel;
import biz.brarorex.pcng.web.components.FindMePrintingConfiguration;
import biz.brarorex.pcng.web.components.ManualLink;
import biz.brarorex.pcng.web.components.PrintReleaseDestinationSelectablePrinterList.PrintReleaseDestinationSelectablePrinter;
import biz.brarorex.pcng.web.components.PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter;
import biz.brarorex.pcng.web.components.SelectableId;
import biz.brarorex.pcng.web.components.SelectablePrinterCategorizer;
import biz.brarorex.pcng.web.components.SelectablePrinterList.SelectablePrinter;
import biz.brarorex.pcng.web.util.FormInputValidator;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.PrinterListWarningMessageBuilder;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.papercut.server.lang.SNMPConfiguration;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.NetworkCardReaderConnectionMode;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The create device page. Allows the administrator to define a new device.
 */
@SuppressWarnings("PMD.NonSerializableInstanceVariables")
public abstract class DeviceCreate extends BasePaperCutPage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(DeviceCreate.class);

    /**
     * Lazily filled cache of candidate queues. pageBeginRender sets it to null when a newly chosen
     * type supports release, so the next getPrinterList call loads it again.
     */
    private List<BasicPrinterWithAttributes> printerList;
    /**
     * Injected through its setter and used only by setPageWarnings to build the HTML warning about
     * non-hold-release source queues.
     */
    private PrinterListWarningMessageBuilder printerListWarningMessageBuilder;
    /**
     * Supplies the device type select options; getDeviceTypeModel passes it the end-of-life flag
     * so the list can include or leave out end-of-life types.
     */
    @Resource
    private DeviceTypeModel deviceTypeModel;

    /**
     * Abstract accessors like this one are page properties implemented by Tapestry. This one holds
     * the type resolved on the last render, which pageBeginRender compares with the newly resolved
     * type to detect a change.
     */
    abstract public ExtDeviceType getDeviceType();

    abstract public void setDeviceType(ExtDeviceType deviceType);

    abstract public String getDeviceName();

    abstract public String getDeviceHostName();

    abstract public Integer getDevicePort();

    abstract public void setDevicePort(Integer devicePort);

    abstract public String getDeviceLocation();

    abstract public String getDeviceTypeName();

    abstract public String getDeviceAdminUsername();

    abstract public String getDeviceAdminPassword();

    abstract public String getDeviceSnmpv3ContextName();

    abstract public void setDeviceSnmpv3ContextName(String ctxName);

    abstract public String getDeviceSnmpv3Username();

    abstract public void setDeviceSnmpv3Username(String username);

    abstract public String getDeviceSnmpv3AuthPassword();

    abstract public void setDeviceSnmpv3AuthPassword(String pw);

    abstract public String getDeviceSnmpv3PrivacyPassword();

    abstract public void setDeviceSnmpv3PrivacyPassword(String pw);

    /**
     * When true, createDevice copies the context name, username and both protocol and password
     * pairs into the device's snmpv3 attributes; when false, only snmpv3.enabled=false is stored.
     */
    abstract public boolean getDeviceEnableSnmpv3();

    abstract public void setDeviceEnableSnmpv3(boolean overrideSnmpConfig);

    abstract public String getDeviceSnmpv3AuthProtocol();

    abstract public void setDeviceSnmpv3AuthProtocol(String protocol);

    abstract public String getDeviceSnmpv3PrivacyProtocol();

    abstract public void setDeviceSnmpv3PrivacyProtocol(String protocol);

    abstract public String getDeviceCustomField();

    abstract public String getDeviceCustomField2();

    abstract public String getSelectedButton();

    abstract public PrinterManager getPrinterManager();

    abstract public ExtDeviceManager getExtDeviceManager();

    abstract public ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI();

    abstract public LicenseManager getLicenseManager();

    abstract public boolean getDeviceEnableCopier();

    abstract public void setDeviceEnableCopier(boolean deviceEnableCopier);

    abstract public boolean getDeviceEnableScanner();

    abstract public void setDeviceEnableScanner(boolean deviceEnableScanner);

    abstract public boolean getDeviceEnableFax();

    abstract public void setDeviceEnableFax(boolean deviceEnableFax);

    /**
     * Only written to the device when the chosen type supports network card reader connection
     * modes.
     */
    abstract public void setDeviceNetworkCardReaderConnectionMode(NetworkCardReaderConnectionMode deviceNetworkCardReaderConnectionMode);

    abstract public NetworkCardReaderConnectionMode getDeviceNetworkCardReaderConnectionMode();

    abstract public boolean getDeviceEnableReleaseStation();

    abstract public void setDeviceEnableReleaseStation(boolean deviceEnableReleaseStation);

    /**
     * Candidate source queues with their selection state. Only entries whose isSelected is true
     * count, via getSelectedPrintQueuesToReleaseFrom.
     */
    abstract public List<PrintReleaseSourceSelectablePrinter> getAssociatedPrinters();

    abstract public void setAssociatedPrinters(List<SelectablePrinter> associatedPrinters);

    /**
     * Looks the embedded component up by id on every call. createDevice relies on this being the
     * same component instance when it switches find-me support off.
     */
    public FindMePrintingConfiguration getFindMePrintingConfig() {
        return (FindMePrintingConfiguration) getComponent("findMePrintingConfig");
    }

    public List<BasicPrinterWithAttributes> getPrinterList() {
        // Loaded once per page instance until pageBeginRender clears the cache.
        if (printerList == null) {
            printerList = CategorizedSelectablePrinterList.findPrinters(getPrinterManager());
        }
        return printerList;
    }

    @Resource
    public void setPrinterListWarningMessageBuilder(PrinterListWarningMessageBuilder printerListWarningMessageBuilder) {
        this.printerListWarningMessageBuilder = printerListWarningMessageBuilder;
    }

    @Override
    public AccessRightList getPageAccessRights() {
        // Only administrators holding CanEditDevices may open the page; createDevice checks the
        // same right again on submit.
        return new AccessRightList(AccessRight.CanEditDevices);
    }

    @Override
    public void pageBeginRender(PageEvent event) {
        // The site server choice reads the submitted server through its model on a rewind too.
        setSiteServerModel(makeSiteServerModel());

        // nothing else to set up while the form is being rewound
        if (getRequestCycle().isRewinding()) {
            return;
        }

        // default device settings
        ExtDeviceType oldType = getDeviceType();
        // Returns null when the submitted type name matches no known type. In that case only the
        // site server flag is updated and no defaults are applied.
        ExtDeviceType type = getExtDeviceManager().getDeviceType(getDeviceTypeName());
        setDeviceType(type);

        // Stored before the null-type return so the template knows whether to show the server
        // choice even before a type is picked.
        boolean isSiteServers = getServerManager().isSiteServers();
        setSiteServers(isSiteServers);

        if (type == null) {
            return;
        }

        // The type counts as changed when there was no previous type, or when the type identifiers
        // differ. The same instance, or a different instance with an equal identifier, counts as
        // unchanged.
        boolean typeChanged = false;

        if (type == oldType) {
            typeChanged = false;
        } else if (oldType == null) {
            typeChanged = true;
        } else if (!type.getType().equals(oldType.getType())) {
            typeChanged = true;
        }

        // With an unchanged type, the user's edits are kept and only the warnings are recalculated
        // from the current selections.
        if (!typeChanged) {
            setPageWarnings();
            return;
        }

        // The device type has changed so set defaults accordingly.

        if (type.hasNetworkPort()) {
            // The port is reset to the type's default only on a type change, so a port the user
            // edited survives later re-renders.
            setDevicePort(type.getDefaultNetworkPort());
        }

        if (isSiteServers) {
            // The placeholder forces an explicit server choice, because createDevice rejects it
            // with a please-select-server error.
            setDeviceSiteServerUuid("NO_SERVER_UUID");
        }

        // Checkboxes mirror the type's support. For example, a type supporting COPIER, SCANNER and
        // RELEASE starts with copier and scanner ticked and fax and release unticked, while a type
        // supporting only RELEASE starts with release ticked.
        Set<ExtDeviceFunction> sf = type.getSupportedFunctions();
        setDeviceEnableCopier(sf.contains(ExtDeviceFunction.COPIER));
        setDeviceEnableScanner(sf.contains(ExtDeviceFunction.SCANNER));
        setDeviceEnableFax(sf.contains(ExtDeviceFunction.FAX));
        // Release station starts off even when the type supports it, unless it is the type's only
        // function, so associated queues are only required once it is ticked.
        setDeviceEnableReleaseStation(sf.size() == 1 && sf.contains(ExtDeviceFunction.RELEASE));

        if (isDeviceSNMPv3ConfigurationAllowed()) {
            // Template values from the config manager pre-fill the SNMPv3 fields only when the
            // template is enabled; otherwise the fields keep whatever they held.
            boolean enableSNMPv3 = getConfigManager().getBoolean("ext-device.snmpv3.template.enable");
            setDeviceEnableSnmpv3(enableSNMPv3);

            if (enableSNMPv3) {
                setDeviceSnmpv3ContextName(getConfigManager().getString("ext-device.snmpv3.template.context"));
                setDeviceSnmpv3Username(getConfigManager().getString("ext-device.snmpv3.template.username"));
                setDeviceSnmpv3AuthPassword(getConfigManager().getString("ext-device.snmpv3.template.auth-password"));
                setDeviceSnmpv3AuthProtocol(getConfigManager().getString("ext-device.snmpv3.template.auth-protocol"));
                setDeviceSnmpv3PrivacyPassword(getConfigManager().getString("ext-device.snmpv3.template.privacy-password"));
                setDeviceSnmpv3PrivacyProtocol(getConfigManager().getString("ext-device.snmpv3.template.privacy-protocol"));
            }
        }

        // A type change clears any queues selected for the previous type, and looks the queues up again.
        if (sf.contains(ExtDeviceFunction.RELEASE)) {
            // Clearing the cache, the warning and the selections means no queue chosen for the
            // previous type carries over.
            printerList = null;
            setPrintReleaseWarning(null);
            setAssociatedPrinters(new ArrayList<>());
        }

        // Uses getDeviceType(), which was set to the new type above, so the warning names the
        // newly chosen type.
        if (getDeviceType().isEndOfLife()) {
            addWarningMessage(formatJSSafe("eol-warning", getDeviceType().getDisplayName(),
                    ManualLink.buildKnowledgeBaseLink("Main/DevicesEndOfLifePolicy")));
        }
    }

    /**
     * Handles the form submit. Cancel, demo mode, missing rights, a blank or unusable type,
     * find-me errors, a non-button submit, validation errors, no functions, no source queues,
     * missing required custom fields, a duplicate name, a duplicate host and port, or a bad server
     * each stop before the device exists.
     */
    public void createDevice(IRequestCycle cycle) {

        // Cleared only when the license grace period for devices has expired, and written to the
        // device as site-offline-start-allowed.
        boolean licensed = true;

        if ("CANCEL".equals(getSelectedButton())) {
            logger.debug("Cancel save");
            // Cancel returns to the device list without reading or validating any other field.
            cycle.activate("DeviceList");
            return;
        }

        if (isDemoMode()) {
            addErrorMessage("These settings will not be modified in demo mode.");
            return;
        }

        // security check for priv escalation
        if (!getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditDevices)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Admin denied access create device.");
            }
            // Only a warning is shown; the page stays put and no device is created.
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        if (StringUtils.isBlank(getDeviceTypeName())) {
            addErrorMessage(getMessages().getMessage("device-type-required"));
            return;
        }

        ExtDeviceType type = getExtDeviceManager().getDeviceType(getDeviceTypeName());
        // Returns without any message when the type name is unknown or the type does not allow
        // creating a single device from this form.
        if (type == null || !type.getDeviceCreationOptions().allowSingleDeviceCreation()) {
            return;
        }

        // Reaching the license limit does not block creation. It only adds a warning, and once the
        // grace period has expired it marks the device as not licensed.
        if (getExtDeviceManager().isAtLicenseLimitForDeviceType(type)) {
            // Warn if license limit reached
            LicenseManager.License license = getLicenseManager().getLicenceWithoutChecks();
            if (license.hasGracePeriodDevicesExpired()) {
                addWarningMessage(getMessage("license-expired-grace-period"));
                licensed = false;
            } else {
                int days = license.getGracePeriodDevicesDaysRemaining();
                // When the license reports Integer.MAX_VALUE remaining days, the message shows 7.
                // Any other count, such as 3, is shown as is.
                addWarningMessage(format("license-grace-period", days == Integer.MAX_VALUE ? 7 : days));
            }
        }

        if (!getDeviceEnableReleaseStation()) {
            // With the release station unticked, find-me support is switched off here, so the
            // find-me checks below and the destination queue lookup later are skipped.
            getFindMePrintingConfig().setFindMePrintingSupportEnabled(false);
        }

        if (getFindMePrintingConfig().isFindMePrintingSupportEnabled()) {
            // The component adds its own error messages for the selected source queues and reports
            // whether any were added.
            boolean hasFindMePrintingError = getFindMePrintingConfig()
                    .addErrorMessages(getSelectedPrintQueuesToReleaseFrom());

            if (hasFindMePrintingError) {
                return;
            }
        }

        // validate form input
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        // A blank selected button means the form was submitted without a button, for example to
        // re-render after a type change. Validation errors are discarded and nothing is created.
        if (StringUtils.isBlank(getSelectedButton())) {
            delegate.clearErrors();
            return;
        }

        Set<ExtDeviceFunction> deviceFunctions = new HashSet<>();
        // simple auto-correct for devices with only one function
        if (type.getSupportedFunctions().size() == 1) {
            // A single-function type ignores the checkboxes. For example, a RELEASE-only type
            // always gets {RELEASE}, even if its checkbox was unticked.
            deviceFunctions.addAll(type.getSupportedFunctions());
        } else {
            if (getDeviceEnableCopier()) {
                deviceFunctions.add(ExtDeviceFunction.COPIER);
            }
            if (getDeviceEnableScanner()) {
                deviceFunctions.add(ExtDeviceFunction.SCANNER);
            }
            if (getDeviceEnableFax()) {
                deviceFunctions.add(ExtDeviceFunction.FAX);
            }
            if (getDeviceEnableReleaseStation()) {
                deviceFunctions.add(ExtDeviceFunction.RELEASE);
            }
        }

        if (deviceFunctions.contains(ExtDeviceFunction.RELEASE)) {
            // This only warns. Non-hold-release source queues are still allowed and are stored
            // with the device.
            boolean hasNonHoldReleaseSourceQueues = getSelectedPrintQueuesToReleaseFrom().stream()
                    .anyMatch(PrintReleaseSourceSelectablePrinter::isNonHoldRelease);
            if (hasNonHoldReleaseSourceQueues) {
                addWarningMessage(getMessage("print-release.non-hold-release-warning"));
            }
        }

        // Checked after the warnings above so they are still shown; only the first validation
        // error is reported.
        if (delegate.getHasErrors()) {
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }

        // double check / enforce the set of functions is supported
        deviceFunctions.retainAll(type.getSupportedFunctions());
        if (deviceFunctions.isEmpty()) {
            addErrorMessage(getMessages().getMessage("select-function"));
            return;
        }

        List<Long> associatedPrinterIds = new ArrayList<>();
        List<PrintReleaseDestinationSelectablePrinter> selectedDestinationPrintQueues = new ArrayList<>();
        if (deviceFunctions.contains(ExtDeviceFunction.RELEASE)) {
            // A release station needs at least one selected source queue, and the IDs are kept in
            // selection order.
            associatedPrinterIds.addAll(getSelectedPrintQueuesToReleaseFrom().stream()
                    .map(SelectableId::getId).toList());

            if (associatedPrinterIds.isEmpty()) {
                addErrorMessage(getMessage("no-assoc-printers-selected"));
                return;
            }

            if (getFindMePrintingConfig().isFindMePrintingSupportEnabled()) {
                // Destination queues are collected only when find-me is still enabled, so the list
                // stays empty otherwise and no release-on IDs are set.
                selectedDestinationPrintQueues = getFindMePrintingConfig().getSelectedDestinationPrintQueues();
            }
        }


        // A non-optional custom field must be non-blank, and the error names the field using its
        // label in the page locale. The second field is checked the same way afterwards.
        if (type.getCustomField() != null && !type.getCustomField().isOptional() &&
                StringUtils.isBlank(getDeviceCustomField())) {
            addErrorMessage(getMessages().format("field-required",
                    type.getCustomField().getLabel(getLocale())));
            return;
        }

        if (type.getCustomField2() != null && !type.getCustomField2().isOptional() &&
                StringUtils.isBlank(getDeviceCustomField2())) {
            addErrorMessage(getMessages().format("field-required",
                    type.getCustomField2().getLabel(getLocale())));
            return;
        }

        // trimToEmpty turns null into an empty string, so the lookups and attributes below never
        // receive null for these four values.
        String devName = StringUtils.trimToEmpty(getDeviceName());
        String devHostName = StringUtils.trimToEmpty(getDeviceHostName());
        String devAdminUsername = StringUtils.trimToEmpty(getDeviceAdminUsername());
        String devAdminPassword = StringUtils.trimToEmpty(getDeviceAdminPassword());

        // An existing device with the same trimmed name blocks creation with a warning rather than
        // an error.
        Printer p = getPrinterManager().findDevice(devName);

        if (p != null) {
            addWarningMessage(getMessages().getMessage("non-unique-name"));
            return;
        }

        // Devices with the same hostname clash only when the ports are equal. For example, an
        // existing host:9100 blocks a new 9100, while an existing device without a port attribute
        // reads as 0 and is ignored.
        PrinterFilter f = new PrinterFilter();
        f.setWithAttribute("ext-device.hostname", devHostName);

        List<Printer> result = getPrinterManager().findDevices(f, null, false, 0, -1);
        for (Printer dup : result) {
            int dupPort = dup.getAttributes().getInteger("ext-device.port", 0);
            if (dupPort != 0 && getDevicePort() != null && getDevicePort().equals(dupPort)) {
                addErrorMessage(format("non-unique-host", devHostName, dupPort, dup.getDisplayName()));
                return;
            }
        }

        // The UUID is trimmed to null, so a blank value means the primary server. That passes the
        // online check and is not the placeholder.
        String siteServerUuid = StringUtils.trimToNull(getDeviceSiteServerUuid());
        boolean isSiteServers = isSiteServers();
        if (isSiteServers) {
            if ("NO_SERVER_UUID".equals(siteServerUuid)) {
                addErrorMessage(getMessages().getMessage("please-select-server"));
                return;
            } else {
                if (!isServerOnline(siteServerUuid)) {
                    // A chosen site server must be known and report its site as online, or the
                    // device is not created.
                    addErrorMessage(format("ensure-server-online", getServerDisplay(siteServerUuid)));
                    return;
                }
            }
        }

        // From here on the device exists, and the following steps fill in its attributes,
        // associations and server.
        p = getExtDeviceIntegrationAPI().createDeviceFromWebInterface(
                devName, devHostName, getDeviceLocation(), getDeviceTypeName(), deviceFunctions);

        // Records the license outcome from above; it stays true unless the grace period had
        // expired.
        p.getAttributes().setBoolean("site-offline-start-allowed", licensed);

        if (getDeviceType().isSupportsAdminLogin()) {
            // The trimmed username and password are stored only for types that support admin
            // login.
            p.getAttributes().setString("ext-device.admin.username", devAdminUsername);
            p.getAttributes().setString("ext-device.admin.password", devAdminPassword);
        }

        if (getDeviceType().getCustomField() != null) {
            // Each custom field is stored under the config name its type defines, and the value is
            // stored untrimmed.
            p.getAttributes().setString(getDeviceType().getCustomField().getConfigName(), getDeviceCustomField());
        }

        if (getDeviceType().getCustomField2() != null) {
            p.getAttributes().setString(getDeviceType().getCustomField2().getConfigName(), getDeviceCustomField2());
        }

        // A type without SNMP support gets no snmpv3 attributes at all, not even snmpv3.enabled.
        if (isDeviceSNMPv3ConfigurationAllowed()) {
            p.getAttributes().setBoolean("snmpv3.enabled", getDeviceEnableSnmpv3());

            if (getDeviceEnableSnmpv3()) {
                p.getAttributes().setString("snmpv3.context-name", getDeviceSnmpv3ContextName());
                p.getAttributes().setString("snmpv3.username", getDeviceSnmpv3Username());
                p.getAttributes().setString("snmpv3.auth-password", getDeviceSnmpv3AuthPassword());
                p.getAttributes().setString("snmpv3.auth-protocol", getDeviceSnmpv3AuthProtocol());

                p.getAttributes().setString("snmpv3.privacy-password", getDeviceSnmpv3PrivacyPassword());
                p.getAttributes().setString("snmpv3.privacy-protocol", getDeviceSnmpv3PrivacyProtocol());
            }
        }

        if (getDeviceType().hasNetworkPort()) {
            // The port value as submitted is stored for types that have a network port.
            p.getAttributes().setInteger("ext-device.port", getDevicePort());
        }

        if (!associatedPrinterIds.isEmpty()) {
            p.setExtDeviceAssociatedPrinterIds(associatedPrinterIds);
        }

        if (deviceFunctions.contains(ExtDeviceFunction.RELEASE)) {
            // Stored for every release station, using the component's release mode, even when
            // find-me support was switched off above.
            p.getAttributes().setString("ext-device.find-me-release-mode",
                    getFindMePrintingConfig().getExtDeviceReleaseTo().getName());
        }

        if (!selectedDestinationPrintQueues.isEmpty()) {
            // The device releases on the IDs of the find-me destination queues that were selected.
            p.setExtDeviceReleasesOnIds(selectedDestinationPrintQueues.stream()
                    .map(PrintReleaseDestinationSelectablePrinter::getId)
                    .collect(Collectors.toList()));
        }

        if (type.getCustomCreationMessageKey() != null) {
            // Some types define an extra message shown after creation; its key is looked up in the
            // type's message bundle.
            addStatusMessage(Messages.getString(ExtDeviceType.class, type.getCustomCreationMessageKey()));
        }

        // VALUE_LOADER devices go to the device details view, and all others go to the printer
        // details Summary tab. The page is chosen before the steps below run.
        if (deviceFunctions.contains(ExtDeviceFunction.VALUE_LOADER)) {
            ((DeviceDetails) cycle.getPage("DeviceDetails")).showDevice(p.getId());
        } else {
            ((PrinterDetails) cycle.getPage("PrinterDetails")).editPrinter(p.getId(), PrinterDetails.Tab.SUMMARY);
        }

        if (isSiteServers) {
            // Assigns the chosen server; this runs only when site servers exist.
            getExtDeviceManager().setDeviceServer(p, siteServerUuid);
        }

        if (getDeviceType().isSupportsNetworkCardReaderConnectionModes()) {
            // Stores the connection mode's name when the type supports connection modes.
            p.getAttributes().setString("ext-device.net-card-reader.connection-mode",
                    getDeviceNetworkCardReaderConnectionMode().getName());
        }

        // Runs last, after every attribute, association and the server have been set on the
        // device.
        getExtDeviceManager().initialiseDevice(p);
    }

    public Set<ExtDeviceFunction> getSupportedFunctions() {
        // Without a resolved type, the template sees no functions, so no function checkbox is
        // offered.
        if (getDeviceType() == null) {
            return Collections.emptySet();
        }
        return getDeviceType().getSupportedFunctions();
    }

    abstract public ServerManager getServerManager();

    public IPropertySelectionModel getExtDevSnmpv3AuthProtocolModel() {
        // Each option's value and label are the same enum name, so the stored protocol is that
        // name.
        final String[] protocolNames = {SNMPConfiguration.Snmpv3AuthProtocol.MD5.name(),
                SNMPConfiguration.Snmpv3AuthProtocol.SHA.name()};
        return new ValueAndLabelSelectionModel(protocolNames, protocolNames);
    }

    public IPropertySelectionModel getExtDevSnmpv3PrivacyProtocolModel() {
        final String[] protocolNames = {SNMPConfiguration.Snmpv3PrivacyProtocol.DES.name(),
                SNMPConfiguration.Snmpv3PrivacyProtocol.AES.name()};
        return new ValueAndLabelSelectionModel(protocolNames, protocolNames);
    }

    public IPropertySelectionModel getDeviceTypeModel() {
        // Whether end-of-life types are listed depends on the end-of-life service's setting.
        return deviceTypeModel.getDeviceTypeModel(getDeviceEndOfLifeService().isEndOfLifeDevicesAllowed());
    }

    public IPropertySelectionModel getNetworkCardReaderConnectionModesModel() {
        // Labels are localized for the page locale.
        return new LocalizedEnumPropertySelectionModel(NetworkCardReaderConnectionMode.getEnumList(), getLocale());
    }

    abstract public DeviceEndOfLifeService getDeviceEndOfLifeService();


    /**
     * The servers a device may be managed by: none chosen yet (the placeholder), the primary server (a blank
     * UUID) and each enabled site server.
     */
    private IPropertySelectionModel makeSiteServerModel() {
        // Option order is the placeholder first, then the primary server as a blank value, then
        // each site server listed with the flags shown. Labels come from getServerDisplay, where a
        // blank value trims to null and shows as the primary server.
        List<String> uuids = new ArrayList<>(List.of("NO_SERVER_UUID", ""));
        getServerManager().listServers(ServerTypeEnum.SITE, true, false).forEach(server -> uuids.add(server.getUuid()));
        return new ValueAndLabelSelectionModel(uuids,
                uuids.stream().map(uuid -> getServerDisplay(StringUtils.trimToNull(uuid))).toList());
    }

    /**
     * @return the displayable name of the server for this device
     */
    public String getServerDisplay() {
        // Shows the label for the currently chosen server UUID, with blank treated as the primary
        // server.
        return getServerDisplay(StringUtils.trimToNull(getDeviceSiteServerUuid()));
    }

    /**
     * Null means the primary server and the placeholder shows the not-selected text. A UUID that
     * no longer resolves also shows as the primary server instead of failing.
     */
    private String getServerDisplay(@Nullable String uuid) {
        if (uuid == null) {
            return getMessages().getMessage("primary-server");
        }
        if (uuid.equals("NO_SERVER_UUID")) {
            return getMessages().getMessage("no-server-selected");
        } else {
            final Server server = getServerManager().getServerByUuid(uuid);
            if (server == null) {
                // Server no longer exists.
                // Fall back to showing 'primary server'
                return getMessages().getMessage("primary-server");
            }
            return server.getDisplayName();
        }
    }

    /**
     * A non-null UUID counts as online only when the server exists and its state says the site is
     * online.
     */
    private boolean isServerOnline(@Nullable String uuid) {
        if (uuid == null) {
            // Null is equivalent to the primary server, which is treated as online.
            return true;
        }
        final Server server = getServerManager().getServerByUuid(uuid);
        return server != null && server.getServerState().isSiteOnline();
    }

    abstract public String getDeviceSiteServerUuid();

    abstract public void setDeviceSiteServerUuid(String deviceSiteServerUuid);

    abstract public void setSiteServerModel(IPropertySelectionModel propertyModel);

    abstract public boolean isSiteServers();

    abstract public void setSiteServers(boolean isSiteServers);

    abstract public String getPrintReleaseWarning();

    abstract public void setPrintReleaseWarning(@Nullable String message);

    private List<PrintReleaseSourceSelectablePrinter> getSelectedPrintQueuesToReleaseFrom() {
        // Builds a new list on each call, so callers may filter it without touching
        // getAssociatedPrinters.
        return getAssociatedPrinters().stream().filter(SelectableId::isSelected).collect(Collectors.toList());
    }

    /**
     * Add page warning messages and non-blocking banner warnings
     */
    private void setPageWarnings() {
        // Cleared first so a warning from an earlier render disappears once its queues are
        // deselected.
        setPrintReleaseWarning(null);

        if (getDeviceEnableReleaseStation()) {
            List<BasicPrinterWithAttributes> nonReleaseHoldPrinters = getSelectedPrintQueuesToReleaseFrom()
                    .stream()
                    .filter(PrintReleaseSourceSelectablePrinter::isNonHoldRelease)
                    .map(PrintReleaseSourceSelectablePrinter::getPrinter).collect(Collectors.toList());

            // The builder may return blank HTML, in which case no warning is set. Non-blank HTML
            // is sanitized before the template shows it.
            String warningHtml = printerListWarningMessageBuilder.nonHoldReleaseWarning(this,
                    nonReleaseHoldPrinters);
            if (StringUtils.isNotBlank(warningHtml)) {
                setPrintReleaseWarning(WebUtils.sanitizeHtmlContent(warningHtml));
            }
            // The find-me component reports whether any selected virtual source queue triggers its
            // warning; if so, a banner warning is added too.
            boolean hasWarningVirtualSourceQueues = getFindMePrintingConfig()
                    .addVirtualQueueWarning(getSelectedPrintQueuesToReleaseFrom());
            if (hasWarningVirtualSourceQueues) {
                addWarningMessage(getMessage("print-release.virtual-queue-no-destination-match-warning"));
            }
        }
    }

    /**
     * @return the names of the connection modes that do not use a port number
     */
    public List<String> getModesToHideNetCardReaderPortOn() {
        // The template uses these names to hide the port field when a mode without a port number
        // is selected.
        return NetworkCardReaderConnectionMode.getEnumList()
                .stream()
                .filter(mode -> !mode.isSupportsPortNo())
                .map(org.apache.commons.lang.enums.Enum::getName)
                .collect(Collectors.toList());
    }

    /**
     * One entry per device type option, in option order, so the template can match entries to
     * options by index. Options that resolve to no type, and one excluded type identifier, give
     * false.
     */
    public List<Boolean> getDevicesSupportingAutoSetup() {
        List<Boolean> devices = new ArrayList<>();
        for (int i = 0; i < getDeviceTypeModel().getOptionCount(); i++) {
            // auto setup is not offered for Kyocera MITA devices
            devices.add(Optional.ofNullable(getExtDeviceManager().getDeviceType((String) getDeviceTypeModel().getOption(i)))
                    .filter(type -> !type.getType().equals("EXT_KYOCERA_MITA"))
                    .map(type -> type.getDeviceCreationOptions().supportsAutoSetup())
                    .orElse(false));
        }

        return devices;
    }

    /**
     * Built the same way as the auto setup list, with one entry per option index and false for
     * options that resolve to no type.
     */
    public List<Boolean> getDevicesAllowingUserCreation() {
        List<Boolean> devices = new ArrayList<>();
        for (int i = 0; i < getDeviceTypeModel().getOptionCount(); i++) {
            devices.add(Optional.ofNullable(getExtDeviceManager().getDeviceType((String) getDeviceTypeModel().getOption(i)))
                    .map(type -> type.getDeviceCreationOptions().allowSingleDeviceCreation())
                    .orElse(false));
        }

        return devices;
    }

    @SuppressWarnings("checkstyle:AnonInnerLength")
    public SelectablePrinterCategorizer<PrintReleaseSourceSelectablePrinter> getSourceQueueCategorizer() {
        // Sorts source queues into three groups: virtual hold/release, physical hold/release and
        // no hold/release. The ID list and the filter list are paired by position, so their orders
        // must stay aligned.
        return new SelectablePrinterCategorizer<>() {
            @SuppressWarnings("checkstyle:AnonInnerLength")
            @Override
            public Map<String, SelectablePrinterCategory<PrintReleaseSourceSelectablePrinter>> categorize(
                    final List<PrintReleaseSourceSelectablePrinter> printers) {
                List<SelectablePrinterCategoryIdLabel> categoryIds = Arrays.asList(
                        SelectablePrinterCategoryIdLabel.of("virtual-hold-release",
                                getMessage("print-release.select-virtual-hold-release-group")),
                        SelectablePrinterCategoryIdLabel.of("physical-hold-release", getMessage(
                                        "print-release.select-physical-hold-release-group")),
                        SelectablePrinterCategoryIdLabel.of("no-hold-release",
                                getMessage("print-release.select-no-hold-release-group")));

                List<Predicate<PrintReleaseSourceSelectablePrinter>> filters = Arrays.asList(
                        p -> p.isVirtual() && p.isHoldRelease(),
                        p -> !p.isVirtual() && p.isHoldRelease(),
                        PrintReleaseSourceSelectablePrinter::isNonHoldRelease);

                return applyCategories(printers, categoryIds, filters);
            }
        };
    }

    public boolean isDeviceBlockReleaseOnErrorAllowed() {
        // Depends on getDeviceType(), which holds the type resolved on the last render.
        return getDeviceType().supportsReleaseOnErrorMode();
    }

    public boolean isDeviceSNMPv3ConfigurationAllowed() {
        // Both SNMP checks use supportsSNMP on the current type, so they always give the same
        // answer.
        return getDeviceType().supportsSNMP();
    }

    public boolean isDeviceSupportsSNMPConfiguration() {
        return getDeviceType().supportsSNMP();
    }

    public String getEndOfLifeDeviceSelections() {
        // Lists the select values of the options whose type is end-of-life, joined by commas. For
        // example, if options 2 and 5 are end-of-life types, the result is their two values
        // separated by a comma.
        final Set<String> endOfLifeDeviceTypes = ExtDeviceTypes.getTypes().stream()
                .filter(ExtDeviceType::isEndOfLife)
                .map(ExtDeviceType::getType)
                .collect(Collectors.toSet());

        final IPropertySelectionModel deviceTypeSelectionModel = getDeviceTypeModel();

        return IntStream.range(0, deviceTypeSelectionModel.getOptionCount())
                .filter(index -> endOfLifeDeviceTypes.contains(String.valueOf(deviceTypeSelectionModel.getOption(index))))
                .mapToObj(deviceTypeSelectionModel::getValue)
                .collect(Collectors.joining(","));
    }

    public String getEndOfLifeDeviceWarningMessageTemplate() {
        // The "{}" argument leaves a placeholder in the message so the type's display name can be
        // filled in later.
        return formatJSSafe("eol-warning", "{}",
                ManualLink.buildKnowledgeBaseLink("Main/DevicesEndOfLifePolicy"));
    }

    /**
     * Validate the input form items.
     */
    public static class DeviceNameValidator extends FormInputValidator {
        public DeviceNameValidator() {
            // Passes this page class to the shared form validator.
            super(DeviceCreate.class);
        }
    }
}
