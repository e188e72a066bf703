/*
 * Backs the admin form that creates one external device from a chosen device type. On each render
 * outside a rewind, pageBeginRender looks up the type by its name. If the type changed, it resets
 * the port, site server, function checkboxes, SNMPv3 template values and release queue selection;
 * otherwise it recomputes the release warnings. On submit, createDevice checks cancel, demo mode,
 * access rights, licensing, functions, release queues, required fields, name and host/port
 * uniqueness and site server state, then creates the device, writes its attributes and prepares
 * its details page. The remaining getters give the template selection models and flag lists that
 * line up with the type options.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.component.web.DeviceTypeModel;
import biz.brarorex.pcng.domain.BasicPrinterWithAttributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.subscriptions.DeviceEntitlementRegistry;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.components.CategorizedSelectablePrinterList;
import biz.brarorex.pcng.web.components.FindMePrintingConfiguration;
import biz.brarorex.pcng.web.components.PrintReleaseDestinationSelectablePrinterList;
import biz.brarorex.pcng.web.components.PrintReleaseSourceSelectablePrinterList;
import biz.brarorex.pcng.web.components.SelectableId;
import biz.brarorex.pcng.web.components.SelectablePrinterCategorizer;
import biz.brarorex.pcng.web.components.SelectablePrinterList;
import biz.brarorex.pcng.web.util.FormInputValidator;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.PrinterListWarningMessageBuilder;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;

import com.papercut.server.lang.SNMPConfiguration;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.NetworkCardReaderConnectionMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tapestry implements the abstract property accessors below at runtime; as a PageRenderListener,
 * pageBeginRender is called before each render of this page.
 */
public abstract class DeviceCreate extends BasePaperCutPage implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(DeviceCreate.class);

    /**
     * Cached printer search result, filled by the first getPrinterList call and reused for the
     * rest of this page instance's use.
     */
    private List<BasicPrinterWithAttributes> printerList;
    private PrinterListWarningMessageBuilder printerListWarningMessageBuilder;

    /**
     * Supplies the device type selection model; getDeviceTypeModel and the two per-option flag
     * lists read their options from it.
     */
    @Resource
    private DeviceTypeModel deviceTypeModel;

    /**
     * Current device type, resolved from getDeviceTypeName in pageBeginRender; it is null when the
     * name matches no known type.
     */
    public abstract ExtDeviceType getDeviceType();

    public abstract void setDeviceType(ExtDeviceType type);

    public abstract String getDeviceName();

    public abstract String getDeviceHostName();

    /**
     * Network port; pageBeginRender fills in the type's default port on a type change, and
     * createDevice compares it with the ports of existing devices on the same host before storing
     * it.
     */
    public abstract Integer getDevicePort();

    public abstract void setDevicePort(Integer d);

    public abstract String getDeviceLocation();

    /**
     * Selected type name from the form; both pageBeginRender and createDevice resolve the type
     * from this value through ExtDeviceManager.
     */
    public abstract String getDeviceTypeName();

    public abstract String getDeviceAdminUsername();

    public abstract String getDeviceAdminPassword();

    public abstract String getDeviceSnmpv3ContextName();

    public abstract void setDeviceSnmpv3ContextName(String s);

    public abstract String getDeviceSnmpv3Username();

    public abstract void setDeviceSnmpv3Username(String s);

    public abstract String getDeviceSnmpv3AuthPassword();

    public abstract void setDeviceSnmpv3AuthPassword(String s);

    public abstract String getDeviceSnmpv3PrivacyPassword();

    public abstract void setDeviceSnmpv3PrivacyPassword(String s);

    /**
     * SNMPv3 flag; when it is set on a type change, the context, user, passwords and protocols
     * below are loaded from the ext-device.snmpv3.template.* config keys.
     */
    public abstract boolean getDeviceEnableSnmpv3();

    public abstract void setDeviceEnableSnmpv3(boolean b);

    public abstract String getDeviceSnmpv3AuthProtocol();

    public abstract void setDeviceSnmpv3AuthProtocol(String s);

    public abstract String getDeviceSnmpv3PrivacyProtocol();

    public abstract void setDeviceSnmpv3PrivacyProtocol(String s);

    public abstract String getDeviceCustomField();

    public abstract String getDeviceCustomField2();

    /**
     * Name of the button that submitted the form: CANCEL leaves the page, and a blank value only
     * clears validation errors.
     */
    public abstract String getSelectedButton();

    public abstract PrinterManager getPrinterManager();

    public abstract ExtDeviceManager getExtDeviceManager();

    public abstract ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI();

    public abstract LicenseManager getLicenseManager();

    public abstract boolean getDeviceEnableCopier();

    public abstract void setDeviceEnableCopier(boolean b);

    public abstract boolean getDeviceEnableScanner();

    public abstract void setDeviceEnableScanner(boolean b);

    public abstract boolean getDeviceEnableFax();

    public abstract void setDeviceEnableFax(boolean b);

    public abstract void setDeviceNetworkCardReaderConnectionMode(NetworkCardReaderConnectionMode mode);

    public abstract NetworkCardReaderConnectionMode getDeviceNetworkCardReaderConnectionMode();

    /**
     * Release station checkbox; when it is off, createDevice turns off find-me printing support
     * and adds no RELEASE function, unless the type supports only one function.
     */
    public abstract boolean getDeviceEnableReleaseStation();

    public abstract void setDeviceEnableReleaseStation(boolean b);

    /**
     * Source queues offered for a release station; only entries whose isSelected is true are used,
     * through getSelectedPrintQueuesToReleaseFrom.
     */
    public abstract List<PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter> getAssociatedPrinters();

    public abstract void setAssociatedPrinters(List<SelectablePrinterList.SelectablePrinter> printers);

    public abstract ServerManager getServerManager();

    /**
     * Chosen site server UUID; the literal NO_SERVER_UUID means none has been picked yet, and a
     * blank value is read as the primary server.
     */
    public abstract String getDeviceSiteServerUuid();

    public abstract void setDeviceSiteServerUuid(String uuid);

    public abstract void setSiteServerModel(IPropertySelectionModel model);

    public abstract boolean isSiteServers();

    public abstract void setSiteServers(boolean b);

    /**
     * Warning text about selected non-hold source queues; null clears it.
     */
    public abstract String getPrintReleaseWarning();

    public abstract void setPrintReleaseWarning(@Nullable String warning);

    /**
     * Looks up the find-me printing component by its template id on every call and casts it to
     * FindMePrintingConfiguration.
     */
    public FindMePrintingConfiguration getFindMePrintingConfig() {
        return (FindMePrintingConfiguration) getComponent("findMePrintingConfig");
    }

    /**
     * Loads the printer list once per page instance and returns the cached list afterwards; only a
     * null result would cause a fresh lookup on the next call.
     */
    public List<BasicPrinterWithAttributes> getPrinterList() {
        if (printerList == null) {
            printerList = CategorizedSelectablePrinterList.findPrinters(getPrinterManager());
        }
        return printerList;
    }

    /**
     * Setter injection target for the warning builder used by setPageWarnings.
     */
    @Resource
    public void setPrinterListWarningMessageBuilder(
            PrinterListWarningMessageBuilder printerListWarningMessageBuilder) {
        this.printerListWarningMessageBuilder = printerListWarningMessageBuilder;
    }

    /**
     * Only administrators holding CanEditDevices may open this page; createDevice checks the same
     * right again against the current visit before creating anything.
     */
    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanEditDevices);
    }

    /**
     * Does nothing while the request cycle is rewinding, so it acts only on the render pass.
     */
    @Override
    public void pageBeginRender(PageEvent event) {
        if (!this.getRequestCycle().isRewinding()) {
            // The type from the previous render is kept so that a change of selection can be
            // detected.
            ExtDeviceType oldType = this.getDeviceType();
            ExtDeviceType type = this.getExtDeviceManager().getDeviceType(this.getDeviceTypeName());
            this.setDeviceType(type);
            // Stored as a page property; createDevice reads it back with isSiteServers.
            boolean isSiteServers = this.getServerManager().isSiteServers();
            this.setSiteServers(isSiteServers);
            // An unknown type name leaves every other field and warning untouched.
            if (type != null) {
                boolean typeChanged = false;
                // A type counts as changed when it was previously null or its type code differs; a
                // different instance with the same code counts as unchanged. For example,
                // switching from a copier type to a release station type resets the defaults,
                // while re-rendering with the same selection only refreshes the warnings.
                if (type == oldType) {
                    typeChanged = false;
                } else if (oldType == null) {
                    typeChanged = true;
                } else if (!type.getType().equals(oldType.getType())) {
                    typeChanged = true;
                }

                if (typeChanged) {
                    // The port is reset only for types that expose a network port; other types
                    // keep whatever port value is held.
                    if (type.hasNetworkPort()) {
                        this.setDevicePort(type.getDefaultNetworkPort());
                    }

                    // Reset to the sentinel so the admin has to pick a server again; createDevice
                    // rejects the sentinel.
                    if (isSiteServers) {
                        this.setDeviceSiteServerUuid("NO_SERVER_UUID");
                    }

                    // Each function checkbox starts ticked exactly when the new type supports that
                    // function; for example, a type supporting COPIER and SCANNER starts with
                    // copier and scanner on and fax off.
                    Set<ExtDeviceFunction> sf = type.getSupportedFunctions();
                    this.setDeviceEnableCopier(sf.contains(ExtDeviceFunction.COPIER));
                    this.setDeviceEnableScanner(sf.contains(ExtDeviceFunction.SCANNER));
                    this.setDeviceEnableFax(sf.contains(ExtDeviceFunction.FAX));
                    // The release station starts off, even for types that support it, unless it is
                    // the type's only function.
                    this.setDeviceEnableReleaseStation(sf.size() == 1 && sf.contains(ExtDeviceFunction.RELEASE));
                    // SNMPv3 defaults come from the server-wide template settings; the detail
                    // fields are filled only when the template is enabled, otherwise they keep
                    // their previous values.
                    if (this.isDeviceSNMPv3ConfigurationAllowed()) {
                        boolean enableSNMPv3 = this.getConfigManager().getBoolean("ext-device.snmpv3.template.enable");
                        this.setDeviceEnableSnmpv3(enableSNMPv3);
                        if (enableSNMPv3) {
                            this.setDeviceSnmpv3ContextName(this.getConfigManager().getString(
                                    "ext-device.snmpv3.template.context"));
                            this.setDeviceSnmpv3Username(this.getConfigManager().getString(
                                    "ext-device.snmpv3.template.username"));
                            this.setDeviceSnmpv3AuthPassword(this.getConfigManager().getString(
                                    "ext-device.snmpv3.template.auth-password"));
                            this.setDeviceSnmpv3AuthProtocol(this.getConfigManager().getString(
                                    "ext-device.snmpv3.template.auth-protocol"));
                            this.setDeviceSnmpv3PrivacyPassword(this.getConfigManager().getString(
                                    "ext-device.snmpv3.template.privacy-password"));
                            this.setDeviceSnmpv3PrivacyProtocol(this.getConfigManager().getString(
                                    "ext-device.snmpv3.template.privacy-protocol"));
                        }
                    }

                    // For release-capable types the warning and the queue selection are cleared,
                    // so queues picked under the previous type are not carried over.
                    if (sf.contains(ExtDeviceFunction.RELEASE)) {
                        this.setPrintReleaseWarning(null);
                        this.setAssociatedPrinters(new ArrayList<>());
                    }
                } else {
                    // Same type as before: recompute the release warnings from the current queue
                    // selection.
                    this.setPageWarnings();
                }
            }
        }
    }

    /**
     * Handles form submission. Checks run in a fixed order, and most failures add a message and
     * stop without creating a device; the license grace-period warning and the non-hold release
     * warning are shown while processing goes on.
     */
    public void createDevice(IRequestCycle cycle) {
        // Cancel bypasses every other check, including demo mode and access rights, and returns to
        // DeviceList.
        if ("CANCEL".equals(this.getSelectedButton())) {
            logger.debug("Cancel save");
            cycle.activate("DeviceList");
        } else if (this.isDemoMode()) {
            this.addErrorMessage("These settings will not be modified in demo mode.");
        } else if (!this.getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditDevices)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Admin denied access create device.");
            }

            this.addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
        } else {
            if (StringUtils.isBlank(this.getDeviceTypeName())) {
                this.addErrorMessage(this.getMessages().getMessage("device-type-required"));
            } else {
                ExtDeviceType type = this.getExtDeviceManager().getDeviceType(this.getDeviceTypeName());
                // A null type, or one that does not allow single device creation, ends the request
                // silently with no message.
                if (type != null && type.getDeviceCreationOptions().allowSingleDeviceCreation()) {
                    if (this.getExtDeviceManager().isAtLicenseLimitForDeviceType(type)) {
                        LicenseManager.License license = this.getLicenseManager().getLicenceWithoutChecks();
                        // Still inside the grace period: a warning is shown and creation
                        // continues. A remaining-day count of Integer.MAX_VALUE is shown as 7
                        // days; any other count is shown as it is.
                        if (!license.hasGracePeriodDevicesExpired()) {
                            int days = license.getGracePeriodDevicesDaysRemaining();
                            this.addWarningMessage(this.format("license-grace-period",
                                    days == Integer.MAX_VALUE ? 7 : days));
                        } else {
                            // Grace period expired: the error names the missing entitlement in
                            // subscription mode, or the device type otherwise, and nothing is
                            // created.
                            if (license.isSubscriptionMode()) {
                                // The type's extra license key is mapped to an entitlement id, and
                                // the license supplies the display name for that id.
                                String resolvedLicenseKey = DeviceEntitlementRegistry.getEntitlement(
                                        type.getLicenseExtraKey()).id();
                                this.addErrorMessage(this.format("cannot-create-no-entitlement",
                                        license.getExtraLicenseDisplayName(resolvedLicenseKey)));
                            } else {
                                this.addErrorMessage(this.format("cannot-create-no-license",
                                        type.getDisplayName()));
                            }
                            return;
                        }
                    }
                    // With the release station off, find-me printing is turned off on the
                    // component, so the find-me checks below and its destination queues are
                    // skipped.
                    if (!this.getDeviceEnableReleaseStation()) {
                        this.getFindMePrintingConfig().setFindMePrintingSupportEnabled(false);
                    }

                    if (this.getFindMePrintingConfig().isFindMePrintingSupportEnabled()) {
                        // addErrorMessages reports find-me configuration problems for the selected
                        // source queues and returns true when there are any; the request then
                        // stops.
                        boolean hasFindMePrintingError = this.getFindMePrintingConfig().addErrorMessages(
                                this.getSelectedPrintQueuesToReleaseFrom());
                        if (hasFindMePrintingError) {
                            return;
                        }
                    }

                    // Tapestry validation delegate holding the field validator errors for this
                    // form.
                    ValidationDelegate delegate = (ValidationDelegate) this.getBeans().getBean("delegate");
                    // A submit without a named button clears validation errors and creates
                    // nothing.
                    if (StringUtils.isBlank(this.getSelectedButton())) {
                        delegate.clearErrors();
                    } else {
                        Set<ExtDeviceFunction> deviceFunctions = new HashSet<>();
                        // A single-function type always gets that function, whatever the
                        // checkboxes say; otherwise the set is built from the ticked checkboxes.
                        if (type.getSupportedFunctions().size() == 1) {
                            deviceFunctions.addAll(type.getSupportedFunctions());
                        } else {
                            if (this.getDeviceEnableCopier()) {
                                deviceFunctions.add(ExtDeviceFunction.COPIER);
                            }

                            if (this.getDeviceEnableScanner()) {
                                deviceFunctions.add(ExtDeviceFunction.SCANNER);
                            }

                            if (this.getDeviceEnableFax()) {
                                deviceFunctions.add(ExtDeviceFunction.FAX);
                            }

                            if (this.getDeviceEnableReleaseStation()) {
                                deviceFunctions.add(ExtDeviceFunction.RELEASE);
                            }
                        }

                        // This warning is added before the validation check below, so it appears
                        // even when a field error stops creation.
                        if (deviceFunctions.contains(ExtDeviceFunction.RELEASE)) {
                            boolean hasNonHoldReleaseSourceQueues = this.getSelectedPrintQueuesToReleaseFrom()
                                    .stream()
                                    .anyMatch(PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter::isNonHoldRelease);
                            if (hasNonHoldReleaseSourceQueues) {
                                addWarningMessage(getMessage("print-release.non-hold-release-warning"));
                            }
                        }

                        // Only the first validation error is shown.
                        if (delegate.getHasErrors()) {
                            this.addErrorMessage(delegate.getFirstError().toString());
                        } else {
                            // Ticked functions the type does not support are dropped. For example,
                            // copier and fax ticked on a type supporting copier and scanner leaves
                            // only COPIER, while fax alone leaves an empty set and gives the
                            // select-function error.
                            deviceFunctions.retainAll(type.getSupportedFunctions());
                            if (deviceFunctions.size() == 0) {
                                this.addErrorMessage(this.getMessages().getMessage("select-function"));
                            } else {
                                List<Long> associatedPrinterIds = new ArrayList<>();
                                List<PrintReleaseDestinationSelectablePrinterList.PrintReleaseDestinationSelectablePrinter> selectedDestinationPrintQueues = new ArrayList<>();
                                if (deviceFunctions.contains(ExtDeviceFunction.RELEASE)) {
                                    // A release station needs at least one selected source queue;
                                    // the ids of those queues become the associated printer ids.
                                    associatedPrinterIds.addAll(this.getSelectedPrintQueuesToReleaseFrom()
                                            .stream().map(SelectableId::getId).collect(Collectors.toList()));
                                    if (associatedPrinterIds.isEmpty()) {
                                        this.addErrorMessage(this.getMessage("no-assoc-printers-selected"));
                                        return;
                                    }

                                    // Destination queues are taken only when find-me printing
                                    // stayed enabled; otherwise the list stays empty and no
                                    // release-on ids are set.
                                    if (this.getFindMePrintingConfig().isFindMePrintingSupportEnabled()) {
                                        selectedDestinationPrintQueues = this.getFindMePrintingConfig()
                                                .getSelectedDestinationPrintQueues();
                                    }
                                }

                                // A non-optional custom field must not be blank; the error names
                                // the field by its label for the page locale.
                                if (type.getCustomField() != null && !type.getCustomField().isOptional()
                                        && StringUtils.isBlank(this.getDeviceCustomField())) {
                                    this.addErrorMessage(this.getMessages().format("field-required",
                                            type.getCustomField().getLabel(this.getLocale())));
                                    return;
                                }

                                if (type.getCustomField2() != null && !type.getCustomField2().isOptional()
                                        && StringUtils.isBlank(this.getDeviceCustomField2())) {
                                    this.addErrorMessage(this.getMessages().format("field-required",
                                            type.getCustomField2().getLabel(this.getLocale())));
                                    return;
                                }

                                // Values are trimmed, with null becoming an empty string, before
                                // the lookups and before storage.
                                String devName = StringUtils.trimToEmpty(this.getDeviceName());
                                String devHostName = StringUtils.trimToEmpty(this.getDeviceHostName());
                                String devAdminUsername = StringUtils.trimToEmpty(this.getDeviceAdminUsername());
                                String devAdminPassword = StringUtils.trimToEmpty(this.getDeviceAdminPassword());
                                // An existing device with the same name stops creation with a
                                // warning rather than an error.
                                Printer p = this.getPrinterManager().findDevice(devName);
                                if (p != null) {
                                    this.addWarningMessage(this.getMessages().getMessage("non-unique-name"));
                                } else {
                                    // Finds every device whose ext-device.hostname attribute
                                    // matches the entered host; the loop below then compares their
                                    // ports.
                                    PrinterFilter f = new PrinterFilter();
                                    f.setWithAttribute("ext-device.hostname", devHostName);
                                    List<Printer> result = this.getPrinterManager().findDevices(f, null, false, 0, -1);
                                    Iterator<Printer> resultIterator = result.iterator();

                                    // Create the device once no existing device shares this host and port;
                                    // stop at the first device that does.
                                    Printer dup;
                                    // Port of the device being examined, 0 when it has no port
                                    // attribute.
                                    int dupPort;
                                    // Devices with no port (0) never count as duplicates, and no
                                    // device does when no port was entered. For example, with port
                                    // 9100 entered and same-host devices on ports 0 and 9101, both
                                    // are skipped, the iterator runs out and the device is
                                    // created; a same-host device on 9100 ends the loop with the
                                    // non-unique-host error.
                                    do {
                                        if (!resultIterator.hasNext()) {
                                            // Blank UUIDs become null, which getServerDisplay and
                                            // isServerOnline treat as the primary server.
                                            String siteServerUuid = StringUtils.trimToNull(this
                                                    .getDeviceSiteServerUuid());
                                            boolean isSiteServers = this.isSiteServers();
                                            if (isSiteServers) {
                                                // The sentinel set on a type change means no server
                                                // was picked.
                                                if ("NO_SERVER_UUID".equals(siteServerUuid)) {
                                                    this.addErrorMessage(this.getMessages().getMessage(
                                                            "please-select-server"));
                                                    return;
                                                }

                                                // A null UUID always passes this check; an unknown
                                                // UUID counts as offline.
                                                if (!this.isServerOnline(siteServerUuid)) {
                                                    this.addErrorMessage(this.format("ensure-server-online",
                                                            this.getServerDisplay(siteServerUuid)));
                                                    return;
                                                }
                                            }

                                            // Creates the device from the trimmed name and host
                                            // and the checked function set; the attributes below
                                            // are written onto the returned printer.
                                            p = this.getExtDeviceIntegrationAPI().createDeviceFromWebInterface(
                                                    devName,
                                                    devHostName,
                                                    this.getDeviceLocation(),
                                                    this.getDeviceTypeName(),
                                                    deviceFunctions);
                                            // Admin credentials are stored only for types that
                                            // support admin login.
                                            if (this.getDeviceType().isSupportsAdminLogin()) {
                                                p.getAttributes()
                                                        .setString("ext-device.admin.username", devAdminUsername);
                                                p.getAttributes()
                                                        .setString("ext-device.admin.password", devAdminPassword);
                                            }

                                            // Custom field values are stored under each field's
                                            // own config name, including blank values of optional
                                            // fields.
                                            if (this.getDeviceType().getCustomField() != null) {
                                                p.getAttributes().setString(
                                                        this.getDeviceType().getCustomField().getConfigName(),
                                                        this.getDeviceCustomField());
                                            }

                                            if (this.getDeviceType().getCustomField2() != null) {
                                                p.getAttributes().setString(
                                                        this.getDeviceType().getCustomField2().getConfigName(),
                                                        this.getDeviceCustomField2());
                                            }

                                            // The SNMPv3 enabled flag is always written for
                                            // SNMP-capable types; the detail values are written
                                            // only when it is on.
                                            if (this.isDeviceSNMPv3ConfigurationAllowed()) {
                                                p.getAttributes().setBoolean("snmpv3.enabled",
                                                        this.getDeviceEnableSnmpv3());
                                                if (this.getDeviceEnableSnmpv3()) {
                                                    p.getAttributes().setString("snmpv3.context-name",
                                                            this.getDeviceSnmpv3ContextName());
                                                    p.getAttributes().setString("snmpv3.username",
                                                            this.getDeviceSnmpv3Username());
                                                    p.getAttributes().setString("snmpv3.auth-password",
                                                            this.getDeviceSnmpv3AuthPassword());
                                                    p.getAttributes().setString("snmpv3.auth-protocol",
                                                            this.getDeviceSnmpv3AuthProtocol());
                                                    p.getAttributes().setString("snmpv3.privacy-password",
                                                            this.getDeviceSnmpv3PrivacyPassword());
                                                    p.getAttributes().setString("snmpv3.privacy-protocol",
                                                            this.getDeviceSnmpv3PrivacyProtocol());
                                                }
                                            }

                                            // The port is stored only for types with a network
                                            // port.
                                            if (this.getDeviceType().hasNetworkPort()) {
                                                p.getAttributes().setInteger("ext-device.port", this.getDevicePort());
                                            }

                                            // Set only when release source queues were chosen,
                                            // which happens only for RELEASE devices.
                                            if (associatedPrinterIds.size() > 0) {
                                                p.setExtDeviceAssociatedPrinterIds(associatedPrinterIds);
                                            }

                                            // Release devices record the find-me release mode from
                                            // the component's release-to setting.
                                            if (deviceFunctions.contains(ExtDeviceFunction.RELEASE)) {
                                                p.getAttributes().setString(
                                                        "ext-device.find-me-release-mode",
                                                        this.getFindMePrintingConfig().getExtDeviceReleaseTo()
                                                                .getName());
                                            }

                                            if (selectedDestinationPrintQueues.size() > 0) {
                                                p.setExtDeviceReleasesOnIds(selectedDestinationPrintQueues
                                                        .stream()
                                                        .map(PrintReleaseDestinationSelectablePrinterList.PrintReleaseDestinationSelectablePrinter::getId)
                                                        .collect(Collectors.toList()));
                                            }

                                            // Some types add a status message, looked up in the
                                            // ExtDeviceType message bundle, on creation.
                                            if (type.getCustomCreationMessageKey() != null) {
                                                this.addStatusMessage(Messages.getString(ExtDeviceType.class,
                                                        type.getCustomCreationMessageKey()));
                                            }

                                            // Value loader devices are shown on the device details
                                            // page; all others are shown on the summary tab of the
                                            // printer details page. The target page is prepared
                                            // here while the remaining setup continues.
                                            if (deviceFunctions.contains(ExtDeviceFunction.VALUE_LOADER)) {
                                                ((DeviceDetails) cycle.getPage("DeviceDetails")).showDevice(p
                                                        .getId());
                                            } else {
                                                ((PrinterDetails) cycle.getPage("PrinterDetails")).editPrinter(
                                                        p.getId(),
                                                        PrinterDetails.Tab.SUMMARY);
                                            }

                                            // Assigns the device to the chosen site server when
                                            // site servers are in use.
                                            if (isSiteServers) {
                                                this.getExtDeviceManager().setDeviceServer(p, siteServerUuid);
                                            }

                                            // The connection mode name is stored only for types
                                            // that support network card reader connection modes.
                                            if (this.getDeviceType().isSupportsNetworkCardReaderConnectionModes()) {
                                                p.getAttributes().setString("ext-device.net-card-reader.connection-mode",
                                                        this.getDeviceNetworkCardReaderConnectionMode().getName());
                                            }

                                            // Initialisation runs last, after every attribute, the
                                            // queue associations and the server assignment have
                                            // been set on the device.
                                            this.getExtDeviceManager().initialiseDevice(p);
                                            return;
                                        }

                                        // Next same-host device; its port attribute defaults to 0
                                        // when missing.
                                        dup = resultIterator.next();
                                        dupPort = dup.getAttributes().getInteger("ext-device.port", 0);
                                    } while (dupPort == 0 || this.getDevicePort() == null
                                            || !this.getDevicePort().equals(dupPort));

                                    // Reached only when a same-host device has the same port; the
                                    // error names the host, the port and that device.
                                    this.addErrorMessage(this.format("non-unique-host", devHostName,
                                            dupPort, dup.getDisplayName()));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an empty set when no type is resolved, so callers need no null check.
     */
    public Set<ExtDeviceFunction> getSupportedFunctions() {
        return this.getDeviceType() == null ? Collections.emptySet() : this.getDeviceType().getSupportedFunctions();
    }

    /**
     * The MD5 and SHA enum names serve as both option values and labels, matching the strings
     * stored under snmpv3.auth-protocol.
     */
    public IPropertySelectionModel getExtDevSnmpv3AuthProtocolModel() {
        String[] protocolNames = new String[]{SNMPConfiguration.Snmpv3AuthProtocol.MD5.name(),
                SNMPConfiguration.Snmpv3AuthProtocol.SHA.name()};
        return new ValueAndLabelSelectionModel(protocolNames, protocolNames);
    }

    /**
     * The DES and AES names are used the same way, for snmpv3.privacy-protocol.
     */
    public IPropertySelectionModel getExtDevSnmpv3PrivacyProtocolModel() {
        String[] protocolNames = new String[]{SNMPConfiguration.Snmpv3PrivacyProtocol.DES.name(),
                SNMPConfiguration.Snmpv3PrivacyProtocol.AES.name()};
        return new ValueAndLabelSelectionModel(protocolNames, protocolNames);
    }

    /**
     * Delegates to the injected DeviceTypeModel; the two per-option flag lists iterate over the
     * options of this model.
     */
    public IPropertySelectionModel getDeviceTypeModel() {
        return deviceTypeModel.getDeviceTypeModel();
    }

    /**
     * Lists every connection mode, with labels localized for the page locale.
     */
    public IPropertySelectionModel getNetworkCardReaderConnectionModesModel() {
        List<NetworkCardReaderConnectionMode> enumList = NetworkCardReaderConnectionMode.getEnumList();
        return new LocalizedEnumPropertySelectionModel(enumList, this.getLocale());
    }

    /**
     * Display name for the current site server selection, using the rules of the private overload
     * below.
     */
    public String getServerDisplay() {
        return this.getServerDisplay(StringUtils.trimToNull(this.getDeviceSiteServerUuid()));
    }

    /**
     * Maps a UUID to a label: null or an unknown UUID gives the primary server label, the sentinel
     * gives the no-server label, and a known UUID gives the server's display name.
     */
    private String getServerDisplay(@Nullable String uuid) {
        if (uuid == null) {
            return this.getMessages().getMessage("primary-server");
        }
        if (uuid.equals("NO_SERVER_UUID")) {
            return this.getMessages().getMessage("no-server-selected");
        }
        Server server = getServerManager().getServerByUuid(uuid);
        if (server == null) {
            return this.getMessages().getMessage("primary-server");
        }
        return server.getDisplayName();
    }

    /**
     * A null UUID is treated as online; otherwise the server must exist and report its site as
     * online.
     */
    private boolean isServerOnline(@Nullable String uuid) {
        if (uuid == null) {
            return true;
        }
        Server server = getServerManager().getServerByUuid(uuid);
        return (server != null) && server.getServerState().isSiteOnline();
    }

    /**
     * Filters the associated printer list down to the ticked entries; it is called several times
     * per request and recomputed each time.
     */
    private List<PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter> getSelectedPrintQueuesToReleaseFrom() {
        return this.getAssociatedPrinters().stream().filter(SelectableId::isSelected).collect(Collectors.toList());
    }

    /**
     * Clears the warning first, so no warning remains when the release station is off.
     */
    private void setPageWarnings() {
        this.setPrintReleaseWarning(null);
        if (this.getDeviceEnableReleaseStation()) {
            List<BasicPrinterWithAttributes> nonReleaseHoldPrinters = this.getSelectedPrintQueuesToReleaseFrom()
                    .stream()
                    .filter(PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter::isNonHoldRelease)
                    .map(PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter::getPrinter)
                    .collect(Collectors.toList());
            // The builder receives this page and the printers of the selected non-hold queues.
            this.setPrintReleaseWarning(this.printerListWarningMessageBuilder.nonHoldReleaseWarning(this,
                    nonReleaseHoldPrinters));
            // addVirtualQueueWarning returns true when a warning applies to the selected source
            // queues, and the virtual-queue warning message is then added to the page.
            boolean hasWarningVirtualSourceQueues = this.getFindMePrintingConfig().addVirtualQueueWarning(
                    this.getSelectedPrintQueuesToReleaseFrom());
            if (hasWarningVirtualSourceQueues) {
                this.addWarningMessage(this
                        .getMessage("print-release.virtual-queue-no-destination-match-warning"));
            }
        }
    }

    /**
     * Names of the connection modes that do not support a port number.
     */
    public List<String> getModesToHideNetCardReaderPortOn() {
        List<NetworkCardReaderConnectionMode> enumList = NetworkCardReaderConnectionMode.getEnumList();
        return enumList.stream().filter((mode) ->
        {
            return !mode.isSupportsPortNo();
        }).map(org.apache.commons.lang.enums.Enum::getName).collect(Collectors.toList());
    }

    /**
     * One flag per type option, in the model's option order, so each flag lines up with its
     * option. A type name that resolves to nothing gives false, and one specific type code is
     * excluded and also gives false.
     */
    public List<Boolean> getDevicesSupportingAutoSetup() {
        List<Boolean> devices = new ArrayList<>();

        for (int i = 0; i < this.getDeviceTypeModel().getOptionCount(); ++i) {
            devices.add(Optional.ofNullable(
                    this.getExtDeviceManager().getDeviceType(
                            (String) this.getDeviceTypeModel().getOption(i)))
                    .filter((type) ->
                    {
                        return !type.getType().equals("EXT_KYOCERA_MITA");
                    }).map((t) ->
                    {
                        return t.getDeviceCreationOptions().supportsAutoSetup();
                    }).orElse(false));
        }

        return devices;
    }

    /**
     * Same option-aligned layout; each flag tells whether the type allows single device creation,
     * and it is false for unresolved names. createDevice applies the same test on submit.
     */
    public List<Boolean> getDevicesAllowingUserCreation() {
        List<Boolean> devices = new ArrayList<>();

        for (int i = 0; i < this.getDeviceTypeModel().getOptionCount(); ++i) {
            devices.add(Optional.ofNullable(
                    this.getExtDeviceManager().getDeviceType(
                            (String) this.getDeviceTypeModel().getOption(i))).map((t) ->
                    {
                        return t.getDeviceCreationOptions().allowSingleDeviceCreation();
                    }).orElse(false));
        }

        return devices;
    }

    /**
     * Groups source queues for the picker into virtual hold/release, physical hold/release and
     * non-hold queues; the labels and the predicates are listed in the same order.
     */
    public SelectablePrinterCategorizer<PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter> getSourceQueueCategorizer() {
        return new SelectablePrinterCategorizer<PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter>() {
            @Override
            public Map<String, CategorizedSelectablePrinterList.SelectablePrinterCategory<PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter>> categorize(
                    List<PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter> printers) {
                List<CategorizedSelectablePrinterList.SelectablePrinterCategoryIdLabel> categoryIds = Arrays
                        .asList(CategorizedSelectablePrinterList.SelectablePrinterCategoryIdLabel
                                        .of("virtual-hold-release",
                                                DeviceCreate.this
                                                        .getMessage("print-release.select-virtual-hold-release-group")),
                                CategorizedSelectablePrinterList.SelectablePrinterCategoryIdLabel
                                        .of("physical-hold-release",
                                                DeviceCreate.this
                                                        .getMessage("print-release.select-physical-hold-release-group")),
                                CategorizedSelectablePrinterList.SelectablePrinterCategoryIdLabel
                                        .of("no-hold-release",
                                                DeviceCreate.this
                                                        .getMessage("print-release.select-no-hold-release-group")));
                // Predicates in label order: virtual with hold/release, non-virtual with
                // hold/release, then non-hold release.
                List<Predicate<PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter>> filters =
                        Arrays.asList(
                                (p) ->
                                {
                                    return p.isVirtual() && p.isHoldRelease();
                                },
                                (p) ->
                                {
                                    return !p.isVirtual() && p.isHoldRelease();
                                },
                                PrintReleaseSourceSelectablePrinterList.PrintReleaseSourceSelectablePrinter::isNonHoldRelease);
                return applyCategories(printers, categoryIds, filters);
            }
        };
    }

    /**
     * Reads the flag from the current type, which must already be resolved.
     */
    public boolean isDeviceBlockReleaseOnErrorAllowed() {
        return this.getDeviceType().supportsReleaseOnErrorMode();
    }

    /**
     * SNMPv3 settings are offered for any type that supports SNMP; pageBeginRender and
     * createDevice use this to decide on SNMPv3 defaults and attributes.
     */
    public boolean isDeviceSNMPv3ConfigurationAllowed() {
        return this.getDeviceType().supportsSNMP();
    }

    /**
     * Performs the same SNMP support test as isDeviceSNMPv3ConfigurationAllowed, under a separate
     * name.
     */
    public boolean isDeviceSupportsSNMPConfiguration() {
        return this.getDeviceType().supportsSNMP();
    }

    /**
     * Form validator for device names, built by passing this page class to the FormInputValidator
     * constructor.
     */
    public static class DeviceNameValidator extends FormInputValidator {
        public DeviceNameValidator() {
            super(DeviceCreate.class);
        }
    }
}
