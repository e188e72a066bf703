/*
 * Drives the page where an administrator creates, edits or deletes a scan action, keeping all form
 * state in a ScanActionDto page property. newScanAction and editScanAction reset that DTO to
 * defaults through setUpReferenceData and store the action id in it. pageBeginRender then reloads
 * a stored action by that id and maps it into the same DTO through constructScanActionDto.
 * submitScanAction works on a validated copy of the DTO, checks the submitted values in
 * validateSubmit, and turns the DTO into a ScanAction with constructScanActionFromDto and a
 * ScanActionBuilder before saving through ScanActionManager. The cloudStorageProviders list is
 * shared state: initCloudStorageProviders fills it, and the selection models read it while
 * rendering.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionListFilter;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.domain.ScanActionTypeLabelEnum;
import biz.brarorex.pcng.domain.scan.ActionFieldEnum;
import biz.brarorex.pcng.domain.scan.ScanActionBuilder;
import biz.brarorex.pcng.domain.scan.ScanSettingsFactory;
import biz.brarorex.pcng.domain.scanaction.ScanActionDto;
import biz.brarorex.pcng.domain.scanaction.ScanActionDto.ScanConfigurationItem;
import biz.brarorex.pcng.service.ApplicationContextBeanProvider;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanActionUtils;
import biz.brarorex.pcng.service.ScanArchiveManager;
import biz.brarorex.pcng.service.scan.CloudStorageProvider;
import biz.brarorex.pcng.service.scan.FaxProvider;
import biz.brarorex.pcng.service.scan.FaxProviderDataType;
import biz.brarorex.pcng.service.scan.FaxProviderGlobalSetting;
import biz.brarorex.pcng.service.scan.FaxProviderManager;
import biz.brarorex.pcng.service.scan.ScanCloudService;
import biz.brarorex.pcng.service.scan.binary.ScanBinaryConfig;
import biz.brarorex.pcng.service.scan.binary.ScanBinaryService;
import biz.brarorex.pcng.service.scan.ocr.DocProcServerMode;
import biz.brarorex.pcng.service.scan.registration.CloudServicesActivation;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.components.TabPanel;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PdfCompressionLevelEnum;
import com.papercut.server.lang.scan.ColorModeEnum;
import com.papercut.server.lang.scan.DPIEnum;
import com.papercut.server.lang.scan.DuplexModeEnum;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.OrientationEnum;
import com.papercut.server.lang.scan.ScanActionSettings;
import com.papercut.server.lang.scan.template.Capture;
import com.papercut.server.lang.scan.template.Field;
import com.papercut.server.lang.scan.template.TextField;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.RedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.IValidationDelegate;
import org.apache.tapestry.valid.UrlValidator;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;
import org.apache.tapestry.valid.ValidatorException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The abstract property and service accessors below are left for the page framework to implement,
 * which is why the class is abstract. Render-time work happens in pageBeginRender, and form
 * submissions arrive through the listener methods.
 */
public abstract class ScanActionDetails extends BasePaperCutPage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(ScanActionDetails.class);

    public static final String PAGE_NAME = "ScanActionDetails";

    /**
     * Length limit passed to ScanActionUtils when the page formats an action's groups and users
     * into display strings.
     */
    private static final int MAX_VIEW_LENGTH_USER_GROUP = 70;

    /**
     * Cloud provider id that gets special treatment throughout the page. For this provider the
     * action target is a document library URL typed by the user, not a storage path from the
     * provider list, and SharePointDocumentLibraryUrlValidator makes that URL field required.
     */
    static final String S2C_SHAREPOINT_PROVIDER_ID = "sharepoint";

    /**
     * Anchored at both ends, so an id passes only if it consists entirely of one or more letters,
     * digits or underscores. For example "project_no" passes, while "project no" and "" fail.
     * validateSubmit applies it to each capture field id.
     */
    static final Predicate<String> FIELD_ID_PREDICATE = Pattern.compile("^\\w+$").asPredicate();

    /**
     * Filled only by initCloudStorageProviders and reset by initialize. It stays empty unless
     * pageBeginRender or constructScanActionFromDto has loaded it, which happens for new actions
     * and for cloud or bin actions.
     */
    private List<CloudStorageProvider> cloudStorageProviders = new ArrayList<>();

    public abstract FaxProviderManager getFaxProviderManager();
    public abstract ScanCloudService getScanCloudService();

    public abstract CloudServicesActivation getCloudServicesActivation();

    public abstract ScanActionManager getScanActionManager();

    public abstract ApplicationLogManager getApplicationLogManager();

    @Override
    public abstract ConfigManager getConfigManager();

    /**
     * Null for a new action. reloadScanAction sets it when an existing action is rendered, and
     * createScanActionBuilder uses it to choose between building a new object and updating this
     * one.
     */
    @Nullable
    public abstract ScanAction getScanAction();

    public abstract void setScanAction(@Nullable ScanAction scanAction);

    public abstract ScanActionDto getScanActionDto();

    public abstract void setScanActionDto(ScanActionDto scanActionDto);

    /**
     * Name of the submit button that was pressed. submitScanAction acts on "CANCEL", "OK" and
     * "APPLYTEST", and does nothing when it is blank.
     */
    @Nullable
    public abstract String getSelectedButton();

    public abstract boolean getOnPremOCREnabled();
    public abstract void setOnPremOCREnabled(boolean enabled);

    public abstract boolean getFaxServerConnected();
    public abstract void setFaxServerConnected(boolean connected);

    public abstract boolean getShowFaxServerStatusValue();
    public abstract void setShowFaxServerStatusValue(boolean show);

    public abstract ScanBinaryService getScanBinaryService();

    /**
     * Returns the last '-'-separated part of a setting id, which the fax provider manager uses as
     * a label key. For example "abc-def-ghi" gives "ghi". Empty parts are dropped by
     * StringUtils.split, so "a-b-" gives "b", and an empty id gives an empty array and so "".
     */
    private static String extractLabelId(String settingsId) {
        final String[] parts = StringUtils.split(settingsId, '-');
        return parts.length > 0
                ? parts[parts.length - 1]
                : "";
    }

    /**
     * Relabels each global fax setting held by the DTO for the current locale. It passes the last
     * id part and the current label to the fax provider manager. The setting objects are changed
     * in place, so the DTO keeps the localized labels after this call.
     */
    public List<FaxProviderGlobalSetting> getFaxProviderGlobalSettings() {
        return getScanActionDto().getFaxProviderGlobalSettings().stream()
                .map(settings -> {
                    settings.setLabel(getFaxProviderManager().getLocalLabel(extractLabelId(settings.getId()), settings.getLabel(), getLocale()));
                    return settings;
                }).collect(Collectors.toList());
    }

    /**
     * Listener entry point for the form; the request cycle argument is ignored.
     */
    public void newScanAction(IRequestCycle cycle) {
        newScanAction();
    }

    /**
     * An id of -1 marks the DTO as an unsaved action. pageBeginRender and getTabEnabledStatus both
     * test the sign of this id.
     */
    public void newScanAction() {
        setUpReferenceData(-1);
        getRequestCycle().activate(this);
    }

    public void editScanAction(long id) {
        editScanAction(id, 0);
    }

    /**
     * setUpReferenceData only stores the id and selects tab 0. The stored action is loaded later,
     * when pageBeginRender sees the positive id. The tab chosen here replaces the tab 0 chosen
     * inside setUpReferenceData.
     */
    public void editScanAction(long id, int selectedTabIndex) {
        setUpReferenceData(id);
        showTab(selectedTabIndex);
        getRequestCycle().activate(this);
    }

    /**
     * Replaces the page DTO with a fresh one holding creation defaults: an email action sent to
     * the user's own address, a fixed fax target, PDF output only, and no compression. The page's
     * ScanAction and the validation delegate are cleared too, so no earlier action or earlier
     * errors carry over into this page use.
     */
    private void setUpReferenceData(long id) {
        ScanActionDto scanActionDto = new ScanActionDto();

        setScanActionDto(scanActionDto);
        scanActionDto.setScanActionId(id);
        scanActionDto.setScanActionType(ScanActionTypeLabelEnum.EMAIL.getName());
        scanActionDto.setSelectedTarget("TARGET_USER");
        scanActionDto.setSelectedFaxTarget("TARGET_FAX_FIXED");
        scanActionDto.setSelectedMailFrom("MAIL_FROM_USER");
        // Prefills the sender override from the "notify.mail.from" setting (null when unset), so
        // the field is not empty if the admin switches to a specified sender.
        scanActionDto.setMailFromOverride(getConfigManager().getString("notify.mail.from", null));

        scanActionDto.setDefaultSubject(ScanActionUtils.getDefaultFieldValue(ActionFieldEnum.SUBJECT, getLocale()));
        scanActionDto.setEditableSubject(true);
        scanActionDto.setDefaultFileName(ScanActionUtils.getDefaultFieldValue(ActionFieldEnum.FILENAME, getLocale()));
        scanActionDto.setEditableFileName(true);
        scanActionDto.setFileNameLabel(ScanActionUtils.getFieldLabel(ActionFieldEnum.FILENAME, getLocale()));
        scanActionDto.setEditableFaxNumber(false);
        scanActionDto.setEditableFaxCompany(true);
        scanActionDto.setEditableFaxRecipient(true);

        // Each factory setting is a pair. get0 is the value and get1 is whether users may edit it;
        // constructScanActionDto reads get1 for resolution and colour mode.
        ScanActionSettings defaultSettings = ScanSettingsFactory.defaultSettings();
        scanActionDto.setOrientation(defaultSettings.getOrientation().get0());
        scanActionDto.setDuplexMode(defaultSettings.getDuplexMode().get0());
        scanActionDto.setPaperSize(defaultSettings.getPaperSize().get0());
        scanActionDto.setFileType(defaultSettings.getFileType().get0());
        scanActionDto.setResolution(defaultSettings.getDPI().get0());
        scanActionDto.setColorMode(defaultSettings.getColorMode().get0());
        scanActionDto.setJpegOptionEnabled(false);
        scanActionDto.setTiffOptionEnabled(false);
        scanActionDto.setPdfOptionEnabled(true);
        scanActionDto.setSearchablePdfOptionEnabled(false);
        scanActionDto.setPdfCompressionLevel(PdfCompressionLevelEnum.NONE);
        scanActionDto.setDocxOptionEnabled(false);
        scanActionDto.setEditableResolution(true);
        scanActionDto.setEditableColorMode(true);
        scanActionDto.setIncludeMetadataFile(false);
        scanActionDto.setIncludeMetadataJsonFile(false);
        scanActionDto.setDontArchiveScanJob(false);
        scanActionDto.setOutputPdfAOptionEnabled(false);

        // Capture fields and configuration must be built after the setters above. getDefaultFields
        // reads the editable flags and the file name label, and getDefaultConfiguration reads the
        // selected target and the sender choice.
        scanActionDto.setUseConfiguration(false);
        scanActionDto.setCaptureFields(getDefaultFields(scanActionDto));
        scanActionDto.setConfiguration(getDefaultConfiguration(scanActionDto));

        // New actions start with every provider's global fax settings, prefilled from SMTP config
        // or from existing fax actions.
        scanActionDto.setFaxProviderGlobalSettings(getDefaultFaxProviderGlobalSetting(scanActionDto));

        setScanAction(null);
        // Clearing the delegate drops field errors left from an earlier submission of this page.
        IValidationDelegate validationDelegate = (IValidationDelegate) getBeans().getBean("delegate");
        validationDelegate.clear();

        showTab(0);
    }

    /**
     * Builds the default capture fields, "subject" and "filename". Their labels and editability
     * come from the DTO passed in, and their values come from page messages. The ids match the
     * "{{fields.subject}}" and "{{fields.filename}}" placeholders in getDefaultConfiguration. The
     * result is wrapped in an ArrayList so callers get a list they can change, which List.of alone
     * would not allow.
     */
    private List<Field> getDefaultFields(ScanActionDto scanActionDtoToCleanup) {
        Field field1 = new TextField();
        field1.setId("subject");
        field1.setLabel(ScanActionUtils.getFieldLabel(ActionFieldEnum.SUBJECT, getLocale()));
        field1.setValue(getMessage("subject-default-value"));
        field1.setUserEditable(scanActionDtoToCleanup.isEditableSubject());

        Field field2 = new TextField();
        field2.setId("filename");
        field2.setLabel(scanActionDtoToCleanup.getFileNameLabel());
        field2.setValue(getMessage("filename-default-value"));
        field2.setUserEditable(scanActionDtoToCleanup.isEditableFileName());

        return new ArrayList<>(List.of(field1, field2));
    }

    /**
     * Builds the four default configuration items; each key is also the message key for its label.
     * When TARGET_USER is chosen the recipient is the "{{user.email}}" placeholder, and otherwise
     * it is the typed target. The sender follows the same rule, with the mail-from override used
     * when a sender is specified. The returned List.of list cannot be modified.
     */
    private List<ScanConfigurationItem> getDefaultConfiguration(ScanActionDto scanActionDtoToCleanup) {
        String emailToValue = "TARGET_USER".equals(scanActionDtoToCleanup.getSelectedTarget())
                ? "{{user.email}}"
                : scanActionDtoToCleanup.getInputTarget();

        String emailFromValue = "MAIL_FROM_USER".equals(scanActionDtoToCleanup.getSelectedMailFrom())
                ? "{{user.email}}"
                : scanActionDtoToCleanup.getMailFromOverride();

        return List.of(
                new ScanConfigurationItem("email_to", getMessage("email_to"), emailToValue),
                new ScanConfigurationItem("email_from", getMessage("email_from"), emailFromValue),
                new ScanConfigurationItem("email_subject", getMessage("email_subject"), "{{fields.subject}}"),
                new ScanConfigurationItem("filename", getMessage("filename"), "{{fields.filename}}"));
    }

    /**
     * Collects the global settings of all fax providers into one list and fills a default value
     * into each one. A value from the SMTP notification config takes precedence. Failing that, the
     * value comes from the latest matching existing fax action in the map built by
     * getDefaultValueSettingsMapFromExisting. Settings found in neither keep their provider value.
     */
    private List<FaxProviderGlobalSetting> getDefaultFaxProviderGlobalSetting(ScanActionDto scanActionDtoToCleanup) {
        List<FaxProviderGlobalSetting> settings = new ArrayList<>();
        for (FaxProvider faxProvider : getFaxProviderManager().getProviders()) {
            settings.addAll(faxProvider.getGlobalSettings());
        }

        for (FaxProviderGlobalSetting setting : settings) {
            final String id = setting.getId();
            final Optional<String> defaultSMTPValue = getGenericSettingsValueFromSMTPSettings(id);
            if (defaultSMTPValue.isPresent()) {
                setting.setValue(defaultSMTPValue.get());
            } else {
                // The map is rebuilt for each setting that has no SMTP default, so it reflects the
                // fax actions stored at that moment.
                final Map<String, String> defaultValues = getDefaultValueSettingsMapFromExisting();
                if (defaultValues.containsKey(id)) {
                    setting.setValue(defaultValues.get(id));
                }
            }
        }
        return settings;
    }

    /**
     * Deletes the action the page currently holds. Without one, it logs an error and re-renders
     * the page instead of deleting anything. The label is read before deletion so it can still be
     * shown in the status message and written to the application log.
     */
    public void deleteScanAction(IRequestCycle cycle) {
        if (getScanAction() == null) {
            logger.error("No scan action defined on the page");
            getRequestCycle().activate(this);
            return;
        }
        String scanActionLabel = getScanAction().getLabel();

        getScanActionManager().deleteScanAction(getScanAction());

        addStatusMessage(getMessages().format("delete-success", scanActionLabel));
        getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.INFORMATION,
                "ScanActionDetails.deleted-scan-action", getPaperCutVisit().getUserName(), scanActionLabel);
        // Throwing RedirectException makes the framework send the browser to the scan action list.
        // Nothing after this line runs, and the page is not rendered again.
        throw new RedirectException("/app?service=page/ScanActionList");
    }

    /**
     * Render-time setup. It is skipped while the request cycle is rewinding a form submission, so
     * form values being read back are not overwritten. For saved actions it loads the stored
     * action into the DTO, and it loads cloud providers when the action type needs them.
     */
    public void pageBeginRender(PageEvent event) {
        if (getRequestCycle().isRewinding()) {
            return;
        }

        setOnPremOCREnabled(DocProcServerMode.readFromConfig(getConfigManager()) == DocProcServerMode.ON_PREM);

        ScanActionDto scanActionDto = getScanActionDto();
        long id = scanActionDto.getScanActionId();

        // A new action may be turned into a cloud action on the form, so the provider list is
        // needed before the first save.
        if (id <= 0L) {
            initCloudStorageProviders();
        }

        if (id > 0L) {
            ScanAction scanAction = reloadScanAction(id);

            logger.debug("ScanAction on render: {}", scanAction);

            // Only override the mapped scanActionDto if there is no error messages
            // Otherwise the value got already populated from mapping
            if (getErrorMessages().size() == 0) {
                // The id came from the form or a link, and the action may have been deleted since;
                // the admin is sent back to the list with an error.
                if (scanAction == null) {
                    addErrorMessage(getMessages().format("scan-action-not-found", String.valueOf(id)));
                    WebUtils.redirectToPage(event.getRequestCycle(), "ScanActionList");
                    return;
                }

                constructScanActionDto(scanAction);
            }

            // BIN actions are shown under the cloud label with an "s2b:" provider id, so the
            // provider dropdown needs both the cloud and the binary entries.
            if (scanAction != null && (
                    ScanActionTypeEnum.isCloudAction(scanAction.getType()) ||
                    ScanActionTypeEnum.isBinAction(scanAction.getType()))) {
                initCloudStorageProviders();
            }

            // add error message in case global settings don't exist.
            if (scanAction != null &&
                    ScanActionTypeEnum.isFaxAction(scanAction.getType()) &&
                    !getFaxProviderManager().getProviders().isEmpty() &&
                    scanActionDto.getFaxProviderGlobalSettings().isEmpty()) {
                // scanActionDto here is the same object constructScanActionDto just filled, so
                // this check sees the freshly mapped global settings.
                addErrorMessage(getMessage("fax-missing-settings"));
            }
        }
    }

    /**
     * The fax connection status area is only offered for actions that have been saved, that is
     * with a positive id.
     */
    public boolean showFaxConnectionStatus() {
        return getScanActionDto().getScanActionId() > 0L;
    }

    /**
     * Only runs for the fax type. It serializes the DTO's global settings for the chosen connector
     * to JSON, asks the fax provider manager whether that server answers, and records the result
     * together with a flag that turns on the status display. submitScanAction calls it after
     * saving with the APPLYTEST button.
     */
    private void updateFaxConnectionStatus() {
        final ScanActionDto scanActionDto = getScanActionDto();
        if (isFaxScanActionType()) {
            final String connector = scanActionDto.getFaxProvider();
            final String settings = ScanActionUtils.getFaxSettingsJson(connector,
                    scanActionDto.getFaxProviderGlobalSettings());
            setFaxServerConnected(getFaxProviderManager().isServerConnected(connector, settings));
            setShowFaxServerStatusValue(true);
        }
    }

    /**
     * Rebuilds the provider list from the cloud service and then adds one entry per binary config.
     * The entry's name falls back to the binary base name when the provider name is empty. Its
     * fourth argument falls back to the base name when there is no destination, the same fallback
     * constructScanActionFromDto uses for a BIN target. For example, a config with an empty name,
     * base name "tool" and no destination gives an entry whose name and fourth argument are both
     * "tool".
     */
    private void initCloudStorageProviders() {
        this.cloudStorageProviders = getScanCloudService().getCloudStorageProvider();
        List<ScanBinaryConfig> scanBinaryConfigs = getScanBinaryService().getScanBinaryConfigs();
        for (ScanBinaryConfig s2bConfig : scanBinaryConfigs) {
            CloudStorageProvider scanToBinary = new CloudStorageProvider(s2bConfig.getStorageProviderID(),
                    s2bConfig.getProviderName().isEmpty() ? s2bConfig.getBinaryBaseName() : s2bConfig.getProviderName(),
                    "Scan to Binary " + s2bConfig.getBinaryBaseName(),
                    s2bConfig.getStorageProviderDestination() == null ? s2bConfig.getBinaryBaseName() : s2bConfig.getStorageProviderDestination(),
                    "");
            this.cloudStorageProviders.add(scanToBinary);
        }
        // An empty list leaves the provider dropdown without options, so a warning explains why.
        if (this.cloudStorageProviders.isEmpty()) {
            addWarningMessage(getMessage("no-cloud-storage-available"));
        }
    }

    /**
     * Looks up the action by id. When it is found, it becomes the page's ScanAction and is
     * returned. When it is not found, null is returned and the page property is left as it was.
     */
    @Nullable
    private ScanAction reloadScanAction(long id) {
        ScanAction scanAction = getScanActionManager().getScanActionById(id);
        if (scanAction == null) {
            return null;
        }

        setScanAction(scanAction);

        return scanAction;
    }

    /**
     * Gives defaults for generic-provider fax settings from the SMTP notification config. The id
     * suffix selects the config key; for example, a generic setting ending in "port" takes
     * "notify.smtp.port". "emailSuffix" and unknown suffixes give an empty Optional, and so does a
     * config key with no value. In those cases getDefaultFaxProviderGlobalSetting falls back to
     * existing actions.
     */
    private Optional<String> getGenericSettingsValueFromSMTPSettings(String settingId) {
        String value = null;
        String idSuffix = ScanAction.getFaxProviderIdSuffix(settingId);
        if (settingId.startsWith(ScanAction.getFaxProviderIdPrefix("generic")) && !"emailSuffix".equals(idSuffix)) {
            switch (idSuffix) {
                case "smtpServer":
                    value = getConfigManager().getString("notify.smtp.server");
                    break;
                case "port":
                    value = getConfigManager().getString("notify.smtp.port");
                    break;
                case "password":
                    value = getConfigManager().getString("notify.smtp.password");
                    break;
                case "username":
                    value = getConfigManager().getString("notify.smtp.username");
                    break;
                case "rejectUntrustedCertificates":
                    final Boolean bool = getConfigManager().getBoolean("notify.smtp.reject-untrusted-certificates");
                    // The setting value is a string, so the boolean config flag is stored as the
                    // text "true" or "false".
                    value = bool ? "true" : "false";
                    break;
                case "encryption":
                    value = getConfigManager().getString("notify.smtp.encryption-method");
                    break;
                default:
                    break;
            }
        }
        return Optional.ofNullable(value);
    }

    /**
     * Maps setting id to value across all stored fax actions. Only settings that belong to each
     * action's own connector and have a non-empty value are kept. When several actions share an
     * id, the last one visited wins because HashMap.put replaces the earlier value.
     */
    private Map<String, String> getDefaultValueSettingsMapFromExisting() {
        final Map<String, String> defaultMap = new HashMap<>();
        final List<ScanAction> faxActions = getScanActionManager().findScanActions(
                new ScanActionListFilter(ScanActionTypeEnum.FAX_TYPE_SCAN_ACTIONS), null, false, 0, -1);
        for (ScanAction faxAction : faxActions) {
            final String connector = ScanActionUtils.getFaxProvider(faxAction);
            final List<FaxProviderGlobalSetting> settings = ScanActionUtils.getActionFaxProviderGlobalSettings(faxAction,
                    getLocale());
            for (FaxProviderGlobalSetting setting : settings) {
                if (setting.getId().startsWith(ScanAction.getFaxProviderIdPrefix(connector)) &&
                        StringUtils.isNotEmpty(setting.getValue())) {
                    defaultMap.put(setting.getId(), setting.getValue());
                }
            }
        }
        return defaultMap;
    }

    /**
     * Copies a stored action into the page DTO in place, in the reverse direction of
     * constructScanActionFromDto. Several concrete types share one form label: copy actions show
     * as FOLDER, and BIN actions show as CLOUD with a provider id of "s2b:" plus the bin file
     * name. submitScanAction checks for that marker to turn the action back into BIN on save.
     */
    private void constructScanActionDto(ScanAction scanAction) {
        ScanActionDto scanActionDto = getScanActionDto();
        scanActionDto.setScanActionId(scanAction.getId());
        scanActionDto.setLabel(scanAction.getLabel());
        scanActionDto.setInputNotes(getScanActionManager().getNotes(scanAction));

        ScanActionTypeEnum actionType = scanAction.getType();
        if (ScanActionTypeEnum.isCopyAction(actionType)) {
            scanActionDto.setScanActionType(ScanActionTypeLabelEnum.FOLDER.getName());
        } else if (ScanActionTypeEnum.isEmailAction(actionType)) {
            scanActionDto.setScanActionType(ScanActionTypeLabelEnum.EMAIL.getName());
        } else if (ScanActionTypeEnum.isCloudAction(actionType)) {
            scanActionDto.setScanActionType(ScanActionTypeLabelEnum.CLOUD.getName());
            scanActionDto.setCloudStorageProvider(ScanActionUtils.getCloudStorageProvider(scanAction));

            if (scanActionDto.getCloudStorageProvider().equals(S2C_SHAREPOINT_PROVIDER_ID)) {
                scanActionDto.setSharepointDocumentLibraryUrl(scanAction.getTarget());
            }
        } else if (ScanActionTypeEnum.isFaxAction(actionType)) {
            scanActionDto.setScanActionType(ScanActionTypeLabelEnum.FAX.getName());
            scanActionDto.setFaxProvider(ScanActionUtils.getFaxProvider(scanAction));
        } else if (ScanActionTypeEnum.isBinAction(actionType)) {
            scanActionDto.setScanActionType(ScanActionTypeLabelEnum.CLOUD.getName());

            String binFile = ScanActionUtils.getBinFile(scanAction);
            scanActionDto.setCloudStorageProvider("s2b:" + binFile);
            // The action refers to a binary config that no longer exists; saving it again would
            // make constructScanActionFromDto return null.
            if (getScanBinaryService().getScanBinaryConfig(binFile) == null) {
                addWarningMessage(getMessage("error-cla-bin-provider"));
            }
        }

        // "My" types send to the user's own address or folder. Fixed and manual fax types only set
        // the fax target choice. Every other type, including cloud and bin, is shown as
        // TARGET_SPECIFY with the stored target.
        if (ScanActionTypeEnum.isMyTypeAction(actionType)) {
            scanActionDto.setSelectedTarget("TARGET_USER");
            scanActionDto.setInputTarget(null);
        } else if (ScanActionTypeEnum.FAX_FIXED == actionType) {
            scanActionDto.setSelectedFaxTarget("TARGET_FAX_FIXED");
        } else if (ScanActionTypeEnum.FAX_MANUAL == actionType) {
            scanActionDto.setSelectedFaxTarget("TARGET_FAX_MANUAL");
        } else {
            scanActionDto.setSelectedTarget("TARGET_SPECIFY");
            scanActionDto.setInputTarget(scanAction.getTarget());
        }

        // A non-blank stored override means a sender was specified. Otherwise the field is
        // prefilled with the configured default sender, the same as for a new action.
        String mailFromOverride = ScanActionUtils.getMailFromOverride(scanAction);
        if (StringUtils.isNotBlank(mailFromOverride)) {
            scanActionDto.setSelectedMailFrom("MAIL_FROM_SPECIFY");
            scanActionDto.setMailFromOverride(mailFromOverride);
        } else {
            scanActionDto.setSelectedMailFrom("MAIL_FROM_USER");
            scanActionDto.setMailFromOverride(getConfigManager().getString("notify.mail.from", null));
        }

        scanActionDto.setFileNameLabel(ScanActionUtils.getActionFieldLabel(scanAction, ActionFieldEnum.FILENAME, getLocale()));
        scanActionDto.setDefaultFileName(ScanActionUtils.getActionFieldValue(scanAction, ActionFieldEnum.FILENAME));
        scanActionDto.setDefaultSubject(ScanActionUtils.getActionFieldValue(scanAction, ActionFieldEnum.SUBJECT));
        scanActionDto.setEditableSubject(ScanActionUtils.isActionFieldEditable(scanAction, ActionFieldEnum.SUBJECT));
        scanActionDto.setEditableFileName(ScanActionUtils.isActionFieldEditable(scanAction, ActionFieldEnum.FILENAME));

        scanActionDto.setPresetFaxNumber(ScanActionUtils.getActionFieldValue(scanAction, ActionFieldEnum.FAX_NUMBER));
        scanActionDto.setPresetFaxRecipient(ScanActionUtils.getActionFieldValue(scanAction, ActionFieldEnum.FAX_RECIPIENT));
        scanActionDto.setPresetFaxCompany(ScanActionUtils.getActionFieldValue(scanAction, ActionFieldEnum.FAX_COMPANY));
        scanActionDto.setEditableFaxNumber(ScanActionUtils.isActionFieldEditable(scanAction, ActionFieldEnum.FAX_NUMBER));
        scanActionDto.setEditableFaxRecipient(ScanActionUtils.isActionFieldEditable(scanAction, ActionFieldEnum.FAX_RECIPIENT));
        scanActionDto.setEditableFaxCompany(ScanActionUtils.isActionFieldEditable(scanAction, ActionFieldEnum.FAX_COMPANY));
        scanActionDto.setFaxProviderGlobalSettings(ScanActionUtils.getActionFaxProviderGlobalSettings(scanAction, getLocale()));

        ScanActionSettings scanActionSettings = getScanActionManager().getScanSettings(scanAction, null);
        scanActionDto.setOrientation(scanActionSettings.getOrientation().get0());
        scanActionDto.setDuplexMode(scanActionSettings.getDuplexMode().get0());
        scanActionDto.setPaperSize(scanActionSettings.getPaperSize().get0());
        scanActionDto.setFileType(scanActionSettings.getFileType().get0());
        scanActionDto.setResolution(scanActionSettings.getDPI().get0());
        scanActionDto.setColorMode(scanActionSettings.getColorMode().get0());
        // get1 of each settings pair carries whether users may change the value at the device.
        scanActionDto.setEditableResolution(scanActionSettings.getDPI().get1());
        scanActionDto.setEditableColorMode(scanActionSettings.getColorMode().get1());
        scanActionDto.setIncludeMetadataFile(ScanActionUtils.isIncludeMetadataXmlFile(scanAction));
        scanActionDto.setIncludeMetadataJsonFile(ScanActionUtils.isIncludeMetadataJsonFile(scanAction));
        scanActionDto.setDontArchiveScanJob(getScanActionManager().getDontArchiveScanJob(scanAction));

        // The plain PDF box is shown ticked whenever searchable PDF is on.
        // cloneWithValidatedFields clears the plain flag again on save, so an action stored with
        // only searchable PDF keeps that state after an unchanged save.
        boolean searchablePdfEnabled = ScanActionUtils.isSearchablePdfOutputOptionEnabled(scanAction, scanActionSettings);
        scanActionDto.setPdfOptionEnabled(ScanActionUtils.isPdfOutputOptionEnabled(scanAction, scanActionSettings)
                || searchablePdfEnabled);
        scanActionDto.setSearchablePdfOptionEnabled(searchablePdfEnabled);
        scanActionDto.setJpegOptionEnabled(ScanActionUtils.isJpegOutputOptionEnabled(scanAction, scanActionSettings));
        // Compression is stored as an int level; any level above zero counts as enabled, and the
        // level is mapped back to its enum for the dropdown.
        scanActionDto.setPdfCompressionOptionEnabled(scanAction.getPdfCompressionLevel() > 0);
        scanActionDto.setPdfCompressionLevel(PdfCompressionLevelEnum.valueOf(scanAction.getPdfCompressionLevel()));
        scanActionDto.setTiffOptionEnabled(ScanActionUtils.isTiffOutputOptionEnabled(scanAction, scanActionSettings));
        scanActionDto.setDocxOptionEnabled(ScanActionUtils.isDocxOutputOptionEnabled(scanAction, scanActionSettings));
        scanActionDto.setRemoveBlankPages(scanAction.isRemoveBlankPagesEnabled());
        scanActionDto.setSplitOnBlankEnabled(scanAction.isSplitOnBlankEnabled());
        scanActionDto.setSplitByPageEnabled(scanAction.isSplitByPageEnabled());
        scanActionDto.setSplitByPageValue(scanAction.getSplitByPageValue());
        scanActionDto.setOutputPdfAOptionEnabled(scanAction.isPdfAEnabled());

        // Empty group or user collections are stored as null rather than as formatted empty
        // strings.
        if (CollectionUtils.isNotEmpty(scanAction.getGroups())) {
            scanActionDto.setUserGroups(ScanActionUtils.formatScanActionGroups(scanAction, MAX_VIEW_LENGTH_USER_GROUP));
        } else {
            scanActionDto.setUserGroups(null);
        }

        if (CollectionUtils.isNotEmpty(scanAction.getUsers())) {
            scanActionDto.setUsers(ScanActionUtils.formatScanActionUsers(scanAction, MAX_VIEW_LENGTH_USER_GROUP));
        } else {
            scanActionDto.setUsers(null);
        }

        scanActionDto.setUseConfiguration(scanAction.isConfigurableScanAction());

        // When the action has no capture definition, the fields fall back to the defaults. These
        // are built from the editable flags and file name label already mapped above, so this step
        // must stay after them.
        List<Field> fields = Optional.ofNullable(getScanActionManager().getCaptureDefinition(scanAction))
                .map(Capture::getAllFields)
                .orElseGet(() -> getDefaultFields(scanActionDto));

        scanActionDto.setCaptureFields(fields);

        // Each stored configuration entry becomes an item labelled by the message whose key is the
        // entry key. An empty configuration falls back to the defaults derived from the target and
        // sender choices mapped above.
        List<ScanConfigurationItem> config = scanAction.getConfiguration().entrySet().stream()
                .map(entry -> new ScanConfigurationItem(entry.getKey(), getMessage(entry.getKey()), entry.getValue()))
                .collect(Collectors.toList());

        if (!config.isEmpty()) {
            scanActionDto.setConfiguration(config);
        } else {
            scanActionDto.setConfiguration(getDefaultConfiguration(scanActionDto));
        }
    }

    /**
     * Form listener. It handles cancel, works on a validated copy of the DTO, turns a CLOUD
     * selection with an "s2b:" provider into a BIN action, rejects a submission that belongs to
     * another action, validates, builds and saves the action, and then decides where to go.
     * Returning without activating another page re-renders this one, showing any messages or field
     * errors.
     */
    public void submitScanAction(IRequestCycle cycle) {
        if (StringUtils.isBlank(getSelectedButton())) {
            return;
        }

        // Return to ScanActionList page if cancel is pressed
        if ("CANCEL".equals(getSelectedButton())) {
            logger.debug("Cancel save");
            cycle.activate("ScanActionList");
            return;
        }

        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        ScanActionManager scanActionManager = getScanActionManager();
        // The copy carries the save-time rules from cloneWithValidatedFields. validateSubmit and
        // createSettings still read the page's own DTO, not this copy.
        ScanActionDto scanActionDto = cloneWithValidatedFields(getScanActionDto());
        ScanActionTypeLabelEnum scanActionTypeLabel = ScanActionTypeLabelEnum.getEnum(scanActionDto.getScanActionType());
        String cloudStorageProvider = null;

        // convert CLOUD to BIN if selected cloud storage is s2b
        if (scanActionTypeLabel == ScanActionTypeLabelEnum.CLOUD) {
            scanActionManager.getScanActionById(scanActionDto.getScanActionId());
            cloudStorageProvider = scanActionDto.getCloudStorageProvider();
            // Binary providers carry an "s2b:" marker in their id. For these, the copy becomes a
            // BIN action and always includes the metadata file. It uses the binary config's
            // capture fields as its configuration, and when that config defines none,
            // configuration is switched off.
            if (cloudStorageProvider.contains("s2b:")) {
                scanActionDto.setScanActionType(ScanActionTypeLabelEnum.BIN.toString());
                scanActionDto.setIncludeMetadataFile(true);

                List<Field> captureFields = getCaptureFields(cloudStorageProvider);
                if (captureFields == null) {
                    scanActionDto.setUseConfiguration(false);
                } else {
                    scanActionDto.setUseConfiguration(true);
                    scanActionDto.setCaptureFields(captureFields);
                }
            }
        }

        // The submitted DTO id differs from the action the page currently holds, for example
        // because another action was opened after this form was rendered. Saving would overwrite
        // the wrong record, so the page logs the conflict and returns to the list with a warning.
        if (scanActionDto.getScanActionId() > 0L && scanActionDto.getScanActionId() != getScanAction().getId()) {
            ScanAction savingScanAction = scanActionManager.getScanActionById(scanActionDto.getScanActionId());
            String actionLabel = savingScanAction == null ? "(unknown)" : savingScanAction.getLabel();
            logger.warn("Unable to save scan action '" + actionLabel + "' (Id: " + scanActionDto.getScanActionId() + ")"
                    + " when also editing '" + getScanAction().getLabel() + "' (Id: " + getScanAction().getId() + ").");
            addErrorMessage(getConcurrentEditWarning(actionLabel));
            cycle.activate("ScanActionList");
            return;
        }

        // validateSubmit records problems in the delegate. Any recorded error stops the save, and
        // the form is shown again with the errors.
        validateSubmit(delegate);
        if (delegate.getHasErrors()) {
            return;
        }

        ScanAction scanAction = constructScanActionFromDto(scanActionDto);
        // A null action means the chosen binary config could not be found.
        if (scanAction == null) {
            addWarningMessage(getMessage("error-cla-bin-provider"));
            return;
        }

        // With configuration on, the filtered capture fields are saved as a capture definition
        // next to the action. An IOException from that save is shown to the admin, and the page
        // stays on the form.
        if (scanActionDto.isUseConfiguration()) {
            try {
                scanActionManager.saveScanAction(scanAction, Capture.fromFields(scanActionDto.getFilteredCaptureFields()));
            }
            catch (IOException e) {
                logger.error("Unable to save scan action '{}' (Id: {}) with external capture definition", scanActionDto.getLabel(), scanActionDto.getScanActionId(), e);
                addErrorMessage(e.getLocalizedMessage());
                return;
            }
        } else {
            scanActionManager.saveScanAction(scanAction);
        }

        // A negative DTO id marks a new action. After creation the page reopens on the saved
        // action's id at tab 1 (access), which getTabEnabledStatus enables once the id is
        // positive.
        if (scanActionDto.getScanActionId() < 0) {
            logger.debug("ScanAction created, id: " + scanAction.getId());
            getApplicationLogManager().log(getClass(), ApplicationLogLevelEnum.INFORMATION,
                    "ScanActionDetails.created-scan-action", getPaperCutVisit().getUserName(), scanAction.getLabel());
            addStatusMessage(getMessage("save-success-configure-access"));

            if (ScanActionTypeEnum.isEmailAction(scanAction.getType())
                    && StringUtils.isBlank(getConfigManager().getString("notify.smtp.server"))) {
                addWarningMessage(getMessage("no-smtp-configured-warning"));
            }

            // Edit the newly created scan action
            editScanAction(scanAction.getId(), 1);
        } else {
            logger.debug("ScanAction modified, id: " + scanAction.getId());
            addStatusMessage(getMessage("save-success"));

            // "OK" returns to the list, and "APPLYTEST" refreshes the fax connection status. Any
            // other button value leaves the admin on the edited action.
            switch(getSelectedButton()) {
                case "OK":
                    cycle.activate("ScanActionList");
                    break;
                case "APPLYTEST":
                    updateFaxConnectionStatus();
                    break;
            }
        }
    }

    /**
     * Builds capture fields from a binary config's two optional field labels. It returns null when
     * there is no config or both labels are empty. Each non-empty label becomes an editable text
     * field with id "field1" or "field2" and the config's default value. For example, a first
     * label "Project" with an empty second label gives a single field "field1".
     */
    private List<Field> getCaptureFields(String cloudStorageProvider) {
        ScanBinaryConfig s2bConfig = getScanBinaryService().getScanBinaryConfig(cloudStorageProvider);
        if (s2bConfig == null) {
            return null;
        }
        if (s2bConfig.getField1Label().isEmpty() && s2bConfig.getField2Label().isEmpty()) {
            return null;
        }

        List<Field> captureFields = new ArrayList<>();
        Field captureField1 = new TextField();
        Field captureField2 = new TextField();
        if (!s2bConfig.getField1Label().isEmpty()) {
            captureField1.setId("field1");
            captureField1.setLabel(s2bConfig.getField1Label());
            captureField1.setValue(s2bConfig.getField1DefaultValue());
            captureField1.setUserEditable(true);
            captureFields.add(captureField1);
        }
        if (!s2bConfig.getField2Label().isEmpty()) {
            captureField2.setId("field2");
            captureField2.setLabel(s2bConfig.getField2Label());
            captureField2.setValue(s2bConfig.getField2DefaultValue());
            captureField2.setUserEditable(true);
            captureFields.add(captureField2);
            }
        return captureFields;
    }

    /**
     * Applies save-time rules to a copy, leaving the page DTO as it was submitted. A blank default
     * forces the field to be editable, searchable PDF replaces plain PDF, the fax target decides
     * whether the number is editable, and compression is reset to NONE when the option is off.
     * selectedFaxTarget must not be null here, which setUpReferenceData ensures with its default.
     */
    private ScanActionDto cloneWithValidatedFields(ScanActionDto dto) {
        ScanActionDto dtoCopy = dto.copy();

        // If the default filename (or subject) is blank, force user input
        if (StringUtils.isBlank(dtoCopy.getDefaultFileName())) {
            dtoCopy.setEditableFileName(true);
        }
        if (StringUtils.isBlank(dtoCopy.getDefaultSubject())) {
            dtoCopy.setEditableSubject(true);
        }

        // Searchable Pdf replaces the plain Pdf option
        if (dto.isSearchablePdfOptionEnabled()) {
            dtoCopy.setPdfOptionEnabled(false);
        }

        // Destination editability needs to be determined based on fax type.
        if (dto.getSelectedFaxTarget().equals("TARGET_FAX_MANUAL")) {
            dtoCopy.setEditableFaxNumber(true);
        } else if (dto.getSelectedFaxTarget().equals("TARGET_FAX_FIXED")) {
            dtoCopy.setEditableFaxNumber(false);
        }

        if (!dto.isPdfCompressionOptionEnabled()) {
            dtoCopy.setPdfCompressionLevel(PdfCompressionLevelEnum.NONE);
        }

        return dtoCopy;
    }

    /**
     * Formats a fixed fax target from the preset fields, adding the recipient and company only
     * when they are not blank. For example, recipient "R", company "C" and number "N" give "R - C
     * (N)". Recipient "R" alone gives "R (N)", company "C" alone gives "C (N)", and with neither
     * the result is the number "N".
     */
    private String createFixedFaxTarget(ScanActionDto scanActionDto) {
        if (StringUtils.isNotBlank(scanActionDto.getPresetFaxRecipient())) {
            if (StringUtils.isNotBlank(scanActionDto.getPresetFaxCompany())) {
                return String.format("%s - %s (%s)", scanActionDto.getPresetFaxRecipient(),
                        scanActionDto.getPresetFaxCompany(), scanActionDto.getPresetFaxNumber());
            } else {
                return String.format("%s (%s)", scanActionDto.getPresetFaxRecipient(),
                        scanActionDto.getPresetFaxNumber());
            }
        } else if (StringUtils.isNotBlank(scanActionDto.getPresetFaxCompany())) {
            return String.format("%s (%s)", scanActionDto.getPresetFaxCompany(), scanActionDto.getPresetFaxNumber());
        } else {
            return scanActionDto.getPresetFaxNumber();
        }
    }

    /**
     * Chooses the concrete action type and target from the form label and the selected options,
     * then fills a builder with every option from the DTO. It returns null only for a BIN action
     * whose binary config is missing. The DTO passed in may be changed: with configuration on, its
     * input target is taken from the email_to item.
     */
    @Nullable
    private ScanAction constructScanActionFromDto(ScanActionDto scanActionDto) {
        String label = scanActionDto.getLabel();
        String notes = scanActionDto.getInputNotes();
        ScanActionTypeLabelEnum scanActionTypeLabel = ScanActionTypeLabelEnum.getEnum(scanActionDto.getScanActionType());
        String selectedTarget = scanActionDto.getSelectedTarget();
        String selectedFaxTarget = scanActionDto.getSelectedFaxTarget();
        String selectedMailFrom = scanActionDto.getSelectedMailFrom();
        String defaultSubject = scanActionDto.getDefaultSubject();
        String defaultFileName = scanActionDto.getDefaultFileName();
        // TARGET_USER doubles as the "no explicit target" value; createScanActionBuilder skips
        // withTarget for it on new actions.
        String target = "TARGET_USER"; //default target

        ScanBinaryConfig s2bConfig = null;
        ScanActionTypeEnum scanActionType = null;

        if (scanActionTypeLabel.equals(ScanActionTypeLabelEnum.BIN)) { //scan to binary
            s2bConfig = getScanBinaryService().getScanBinaryConfig(scanActionDto.getCloudStorageProvider());
            if (s2bConfig == null) {
                return null;
            }

            scanActionType = ScanActionTypeEnum.BIN;
            // For BIN actions the target is the binary config's destination, or the binary base
            // name when there is no destination.
            target = s2bConfig.getStorageProviderDestination() == null ? s2bConfig.getBinaryBaseName() : s2bConfig.getStorageProviderDestination();
        } else if (scanActionTypeLabel.equals(ScanActionTypeLabelEnum.CLOUD)) {
            scanActionType = ScanActionTypeEnum.CLOUD;

            // Other cloud providers start from a fixed default root folder, which is replaced by
            // the storage path of the matching provider from a freshly rebuilt provider list. If
            // no provider matches, the default folder stays.
            if (!scanActionDto.getCloudStorageProvider().equals(S2C_SHAREPOINT_PROVIDER_ID)) {
                target = "/Scans for PaperCut MF"; //default root folder
                //looks for the storage path based on the cloud storage provider
                initCloudStorageProviders();
                for (CloudStorageProvider cloudStorageProvider : this.cloudStorageProviders) {
                    if (scanActionDto.getCloudStorageProvider().equals(cloudStorageProvider.getId())) {
                        target = cloudStorageProvider.getStoragePath();
                        break;
                    }
                }
            } else {
                target = scanActionDto.getSharepointDocumentLibraryUrl();
            }
        } else if (scanActionTypeLabel.equals(ScanActionTypeLabelEnum.FAX)) {
            // A fixed fax target stores a readable recipient string, while a manual target stores
            // the option name itself as the target.
            if ("TARGET_FAX_FIXED".equals(selectedFaxTarget)) {
                target = createFixedFaxTarget(scanActionDto);
                scanActionType = ScanActionTypeEnum.FAX_FIXED;
            } else if ("TARGET_FAX_MANUAL".equals(selectedFaxTarget)) {
                target = "TARGET_FAX_MANUAL";
                scanActionType = ScanActionTypeEnum.FAX_MANUAL;
            }
        } else if ("TARGET_USER".equals(selectedTarget)) {
            // Is 'Send to my email' / 'Send to my folder'

            scanActionType = ScanActionTypeLabelEnum.EMAIL.equals(
                    scanActionTypeLabel) ? ScanActionTypeEnum.EMAIL_MY : ScanActionTypeEnum.FOLDER_MY;
        } else if ("TARGET_SPECIFY".equals(selectedTarget)) {
            // Is custom generically. Either email or a folder

            scanActionType = ScanActionTypeLabelEnum.EMAIL.equals(
                    scanActionTypeLabel) ? ScanActionTypeEnum.EMAIL_TO : ScanActionTypeEnum.FOLDER;

            // In configuration mode the typed target is not what gets saved; the email_to
            // configuration value is used instead, when present.
            if (scanActionDto.isUseConfiguration()) {
                // when using configurable scan action, get email/folder from email_to
                scanActionDto.getConfiguration().stream()
                        .filter(configItem -> "email_to".equals(configItem.getKey()))
                        .findFirst()
                        .map(ScanConfigurationItem::getValue)
                        .ifPresent(scanActionDto::setInputTarget);
            }

            target = scanActionDto.getInputTarget();
        }

        String mailFromOverride;
        if ("MAIL_FROM_SPECIFY".equals(selectedMailFrom)) {
            mailFromOverride = scanActionDto.getMailFromOverride();
        } else {
            mailFromOverride = null;
        }

        // For an existing action this builder wraps the page's ScanAction, already updated with
        // the new label, type and target.
        ScanActionBuilder builder = createScanActionBuilder(label, scanActionType, target);

        builder.withoutConfiguration(); // clear existing configuration

        // Configuration values are only written back when configuration is on. Because of the
        // clearing step above, turning it off removes the stored values.
        if (scanActionDto.isUseConfiguration()) {
            scanActionDto.getConfiguration().forEach(configItem ->
                    builder.withConfigurationValue(configItem.getKey(), configItem.getValue()));
        }

        if (ScanActionTypeEnum.isEmailAction(scanActionType)) {
            builder.withActionFieldValue(ActionFieldEnum.SUBJECT, defaultSubject)
                    .withActionFieldEditable(ActionFieldEnum.SUBJECT, scanActionDto.isEditableSubject());
        }

        // The provider is only stored when the form label is CLOUD; otherwise null is passed.
        if (ScanActionTypeEnum.isCloudAction(scanActionType)) {
            String cloudStorageProvider = scanActionTypeLabel.equals(ScanActionTypeLabelEnum.CLOUD) ? scanActionDto.getCloudStorageProvider() : null;
            builder.withCloudStorageProvider(cloudStorageProvider);
        }

        if (ScanActionTypeEnum.isFaxAction(scanActionType)) {
            String faxProvider = scanActionTypeLabel.equals(ScanActionTypeLabelEnum.FAX) ? scanActionDto.getFaxProvider() :
                    null;
            builder.withFaxProvider(faxProvider)
                    .withActionFieldValue(ActionFieldEnum.FAX_NUMBER, scanActionDto.getPresetFaxNumber())
                    .withActionFieldValue(ActionFieldEnum.FAX_RECIPIENT, scanActionDto.getPresetFaxRecipient())
                    .withActionFieldValue(ActionFieldEnum.FAX_COMPANY, scanActionDto.getPresetFaxCompany())
                    .withActionFieldEditable(ActionFieldEnum.FAX_NUMBER, scanActionDto.isEditableFaxNumber())
                    .withActionFieldEditable(ActionFieldEnum.FAX_RECIPIENT, scanActionDto.isEditableFaxRecipient())
                    .withActionFieldEditable(ActionFieldEnum.FAX_COMPANY, scanActionDto.isEditableFaxCompany());

            // Global settings are written with increasing positions starting at 0, in the DTO's
            // list order.
            int position = 0;
            for (FaxProviderGlobalSetting setting : scanActionDto.getFaxProviderGlobalSettings()) {
                builder.withFaxProviderGlobalSetting(position++, setting);
            }
        }

        // The file name label is only written when it differs from the localized default label; an
        // unchanged default label is not stored on the action.
        final String defaultDocumentLabel = ScanActionUtils.getFieldLabel(ActionFieldEnum.FILENAME, getLocale());
        if (!defaultDocumentLabel.equals(scanActionDto.getFileNameLabel())) {
            builder.withActionFieldLabel(ActionFieldEnum.FILENAME, scanActionDto.getFileNameLabel());
        }

        // s2bConfig is not null here, because BIN is only chosen in the branch above after a
        // successful config lookup.
        if (ScanActionTypeEnum.isBinAction(scanActionType)){
            builder.withBinFile(s2bConfig.getBinaryLink());
        }

        // createSettings reads the page's DTO rather than the copy passed to this method. The
        // compression level goes to the builder as its int value.
        builder.withSettings(createSettings())
                .withNonSearchablePdfOutputOptionEnabled(scanActionDto.isPdfOptionEnabled())
                .withSearchablePdfOutputOptionEnabled(scanActionDto.isSearchablePdfOptionEnabled())
                .withPdfCompressionEnabled(scanActionDto.getPdfCompressionLevel().getValue())
                .withEnforcePdfAOutputOptionEnabled(scanActionDto.isOutputPdfAOptionEnabled())
                .withJpegOutputOptionEnabled(scanActionDto.isJpegOptionEnabled())
                .withTiffOutputOptionEnabled(scanActionDto.isTiffOptionEnabled())
                .withDocxOutputOptionEnabled(scanActionDto.isDocxOptionEnabled())
                .withRemoveBlankPagesEnabled(scanActionDto.isRemoveBlankPages())
                .withSplitOnBlankEnabled(scanActionDto.isSplitOnBlankEnabled())
                .withSplitByPageEnabled(scanActionDto.isSplitByPageEnabled())
                .withSplitByPageValue(scanActionDto.getSplitByPageValue())
                .withNotes(notes)
                .withActionFieldValue(ActionFieldEnum.FILENAME, defaultFileName)
                .withActionFieldEditable(ActionFieldEnum.FILENAME, scanActionDto.isEditableFileName())
                .withIncludeMetaData(scanActionDto.isIncludeMetadataFile())
                .withIncludeMetaDataJson(scanActionDto.isIncludeMetadataJsonFile())
                .withDontArchiveScanJob(scanActionDto.isDontArchiveScanJob())
                .withMailFromOverride(mailFromOverride);

        ScanAction action = builder.getScanAction();
        return action;
    }

    /**
     * For a new action it starts a fresh builder and sets the target only when it differs from the
     * TARGET_USER default. For an existing action the page's own ScanAction object is changed in
     * place before being wrapped, so it already holds the new label, target and type before the
     * save.
     */
    private ScanActionBuilder createScanActionBuilder(String label, ScanActionTypeEnum scanActionType,
            String target) {
        ScanActionBuilder builder;
        ScanAction scanAction = getScanAction();
        if (scanAction == null) {
            // create new
            builder = ScanActionBuilder.newObject(label, scanActionType, getLocale());

            if (!"TARGET_USER".equals(target)) {
                builder.withTarget(target);
            }
        } else {
            // update existing
            scanAction.setLabel(label);
            scanAction.setTarget(target);
            scanAction.setType(scanActionType);

            builder = ScanActionBuilder.withObject(scanAction);
        }
        return builder;
    }

    /**
     * A fax number counts as valid when it is not blank; no format is checked.
     */
    private boolean isValidFaxAddress(String faxNum) {
        return StringUtils.isNotBlank(faxNum);
    }

    /**
     * Checks only the settings whose id starts with the chosen connector's prefix; settings of
     * other providers are ignored. Each checked setting must be non-empty, and INT settings must
     * also parse as an int. For example "25" passes, while "2x" and "" fail.
     */
    private boolean isValidFaxSettings(ScanActionDto scanActionDto) {
        final String connector = scanActionDto.getFaxProvider();
        for (FaxProviderGlobalSetting setting : scanActionDto.getFaxProviderGlobalSettings()) {
            if (setting.getId().startsWith(ScanAction.getFaxProviderIdPrefix(connector))) {
                if (StringUtils.isEmpty(setting.getValue())) {
                    return false;
                } else if (setting.getDataType() == FaxProviderDataType.INT) {
                    try {
                        Integer.parseInt(setting.getValue());
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks the page's DTO and records each problem against a form field. The first error the
     * framework already found is also copied into the page messages. Configuration mode checks
     * configuration values and capture field ids. Otherwise the file name label, a specified
     * folder or email target, and a specified sender are checked. Fax, split, compression, colour
     * and file type checks apply in both modes.
     */
    private void validateSubmit(ValidationDelegate delegate) {
        if (delegate.getHasErrors()) {
            addErrorMessage(delegate.getFirstError().toString()); // add first error
        }

        ScanActionDto scanActionDto = getScanActionDto();

        if (StringUtils.isBlank(scanActionDto.getLabel())) {
            addError(getMessage("label-required"), delegate, "label");
        }

        ScanActionTypeLabelEnum scanActionTypeLabel = ScanActionTypeLabelEnum.getEnum(scanActionDto.getScanActionType());

        if (scanActionDto.isUseConfiguration()) {
            if (scanActionDto.getConfiguration().stream().anyMatch(configItem -> StringUtils.isBlank(configItem.getValue()))) {
                addError(getMessage("blank-configuration-value"), delegate, "configValue");
            }
            // Only filtered capture fields are checked; an id such as "my field" fails
            // FIELD_ID_PREDICATE.
            if (!scanActionDto.getFilteredCaptureFields().stream()
                    .map(Field::getId)
                    .allMatch(FIELD_ID_PREDICATE)) {
                addError(getMessage("invalid-field-id"), delegate, "fieldId");
            }
        } else {
            if (StringUtils.isBlank(scanActionDto.getFileNameLabel())) {
                addError(getMessage("blank-filename-label"), delegate, "fileNameLabel");
            }

            if ("TARGET_SPECIFY".equals(scanActionDto.getSelectedTarget())) {
                String target = scanActionDto.getInputTarget();

                // Check the target depending on if folder or email.
                if (ScanActionTypeLabelEnum.FOLDER.equals(scanActionTypeLabel)) {
                    // Folder requires a target.

                    if (StringUtils.isBlank(target)) {
                        addError(getMessage("custom-target-folder-required"), delegate, "inputTarget");
                    }
                } else if (ScanActionTypeLabelEnum.EMAIL.equals(scanActionTypeLabel)) {
                    // Email requires a valid recipient

                    if (!WebUtils.isValidEmailAddress(target)) {
                        addError(getMessage("invalid-target-email-2"), delegate, "inputTarget");
                    }
                }
            }

            if ("MAIL_FROM_SPECIFY".equals(scanActionDto.getSelectedMailFrom())) {
                String mailFromOverride = scanActionDto.getMailFromOverride();
                if (!WebUtils.isValidEmailAddress(mailFromOverride)) {
                    addError(getMessage("invalid-from-email"), delegate, "mailFromOverride");
                }
            }
        }

        if (ScanActionTypeLabelEnum.FAX.equals(scanActionTypeLabel)) {
            if ("TARGET_FAX_FIXED".equals(scanActionDto.getSelectedFaxTarget())) {
                // Check the fax number if the number is preset.
                String faxNum = scanActionDto.getPresetFaxNumber();
                if (!isValidFaxAddress(faxNum)) {
                    addError(getMessage("invalid-fax-number"), delegate, "faxNumber");
                }
            }

            if (!isValidFaxSettings(scanActionDto)) {
                addError(getMessage("invalid-fax-settings"), delegate, "faxServerSettings");
            }
        }
        // The split-by-page value must be a positive whole number. "" gets the empty message,
        // while "0", "-3" and "abc" get the invalid message.
        if (scanActionDto.isSplitByPageEnabled()) {
            String pageNum = scanActionDto.getSplitByPageValue();
            if (StringUtils.isEmpty(pageNum)) {
                addError(getMessage("split-by-page-empty"), delegate, "batchSplitByPage");
            } else {
                try {
                    if (Integer.parseInt(pageNum) <= 0) {
                        addError(getMessage("split-by-page-invalid"), delegate, "batchSplitByPage");
                    }
                } catch (NumberFormatException e) {
                    addError(getMessage("split-by-page-invalid"), delegate, "batchSplitByPage");
                }
            }
        }

        // Enabling compression requires choosing an actual level rather than NONE.
        if (scanActionDto.isPdfCompressionOptionEnabled() &&
                scanActionDto.getPdfCompressionLevel() == PdfCompressionLevelEnum.NONE) {
            addError(getMessage("pdf-compression-requires"), delegate, "pdfOptionEnabled");
        }

        // JPEG output cannot be combined with black and white colour mode.
        if (FileTypeEnum.JPEG.equals(scanActionDto.getFileType())
                && ColorModeEnum.BLACK_AND_WHITE.equals(scanActionDto.getColorMode())) {
            addError(getMessage("invalid-monochrome-jpeg"), delegate, "colorModeModel");
        }

        // At least one output file type option must be ticked.
        if (!scanActionDto.isAnyFileTypeOptionEnabled()) {
            addError(getMessage("invalid-file-type-selection"), delegate, "pdfOptionEnabled");
        }
    }

    public void cancelCreate(IRequestCycle cycle) {
        cycle.activate("ScanActionList");
    }

    /**
     * These option getters expose the same literal values that the rest of this class compares
     * against, so the form submits strings that constructScanActionFromDto recognizes.
     */
    public String getTargetUserOption() {
        return "TARGET_USER";
    }

    public String getTargetSpecifyOption() {
        return "TARGET_SPECIFY";
    }

    public String getTargetFaxFixedOption() {
        return "TARGET_FAX_FIXED";
    }

    public String getTargetFaxManualOption() {
        return "TARGET_FAX_MANUAL";
    }

    public String getMailFromUserOption() {
        return "MAIL_FROM_USER";
    }

    public String getMailFromSpecifyOption() {
        return "MAIL_FROM_SPECIFY";
    }

    /**
     * Type checks compare the form label names. A BIN action shows as CLOUD on the form, so
     * isCloudScanActionType is true for it as well.
     */
    public boolean isEmailScanActionType() {
        String scanActionType = getScanActionDto().getScanActionType();
        return ScanActionTypeLabelEnum.EMAIL.getName().equals(scanActionType);
    }

    public boolean isFolderScanActionType() {
        String scanActionType = getScanActionDto().getScanActionType();
        return ScanActionTypeLabelEnum.FOLDER.getName().equals(scanActionType);
    }

    public boolean isCloudScanActionType() {
        String scanActionType = getScanActionDto().getScanActionType();
        return ScanActionTypeLabelEnum.CLOUD.getName().equals(scanActionType);
    }

    public boolean isFaxScanActionType() {
        String scanActionType = getScanActionDto().getScanActionType();
        return ScanActionTypeLabelEnum.FAX.getName().equals(scanActionType);
    }

    public boolean isCloudServicesActivated() {
        return getCloudServicesActivation().isActivated();
    }

    /**
     * Reactivation is only needed when cloud services are not active. With on-premises document
     * processing, only a cloud action type needs it; otherwise an OCR-supported stored action
     * needs it too.
     */
    public boolean isCloudServicesNeedReactivating() {
        if (isCloudServicesActivated()) {
            return false;
        }

        if (DocProcServerMode.readFromConfig(getConfigManager()) == DocProcServerMode.ON_PREM) {
            return isCloudScanActionType();
        } else {
            return isOCRRequired() || isCloudScanActionType();
        }
    }

    /**
     * Only a stored action can require OCR; a new action gives false.
     */
    public boolean isOCRRequired() {
        ScanAction scanAction = getScanAction();
        return scanAction != null && scanAction.isOcrSupported();
    }

    public boolean isCloudStorageProviderAvailable() {
        return cloudStorageProviders != null && !cloudStorageProviders.isEmpty();
    }

    public boolean isFaxProviderAvailable() {
        return !getFaxProviderManager().getProviders().isEmpty();
    }

    /**
     * Global document processing applies when either deskew or despeckle is switched on in the
     * config.
     */
    public boolean isDocProcRequiredGlobally() {
        return getConfigManager().getBoolean("system.scan.docproc.deskew") ||
                getConfigManager().getBoolean("system.scan.docproc.despeckle");
    }

    public boolean isAdditionalDocProcRequired() {
        return isDocProcRequiredGlobally() || getScanActionDto().isAdditionalDocProcRequired();
    }

    /**
     * Dropdown models are rebuilt on every call from the enum lists, with labels localized for the
     * current locale.
     */
    public IPropertySelectionModel getOrientationModel() {
        return new LocalizedEnumPropertySelectionModel(OrientationEnum.getEnumList(), getLocale(), false);
    }

    public IPropertySelectionModel getDuplexModeModel() {
        return new LocalizedEnumPropertySelectionModel(DuplexModeEnum.getEnumList(), getLocale(), false);
    }

    public IPropertySelectionModel getPaperSizeModel() {
        return new LocalizedEnumPropertySelectionModel(ScanSettingsFactory.getLocaleSpecificSupportedPaperSizes(), getLocale(), false);
    }

    public IPropertySelectionModel getFileTypeModel() {
        return new LocalizedEnumPropertySelectionModel(FileTypeEnum.getEnumList(), getLocale(), false);
    }

    public IPropertySelectionModel getResolutionModel() {
        return new LocalizedEnumPropertySelectionModel(DPIEnum.getEnumList(), getLocale(), false);
    }

    public IPropertySelectionModel getColorModeModel() {
        return new LocalizedEnumPropertySelectionModel(ColorModeEnum.getEnumList(), getLocale(), false);
    }

    /**
     * Labels and values come from the same provider list in the same order, so index i in both
     * refers to one provider.
     */
    public IPropertySelectionModel getCloudStorageProviderModel() {
        final List<String> labels = cloudStorageProviders.stream()
                .map(CloudStorageProvider::getName)
                .collect(Collectors.toList());
        final List<String> values = cloudStorageProviders.stream()
                .map(CloudStorageProvider::getId)
                .collect(Collectors.toList());
        return getPropertySelectionModel(labels, values);
    }

    public IPropertySelectionModel getFaxProviderModel() {
        final List<String> labels = getFaxProviderManager().getProviders().stream()
                .map(FaxProvider::getName)
                .collect(Collectors.toList());
        final List<String> values = getFaxProviderManager().getProviders().stream()
                .map(FaxProvider::getConnector)
                .collect(Collectors.toList());
        return getPropertySelectionModel(labels, values);
    }

    /**
     * Enum-like fax settings use the raw value strings as both labels and values.
     */
    public IPropertySelectionModel getFaxSettingsEnumModel(FaxProviderGlobalSetting setting) {
        final List<String> labels = setting.getValueList();
        final List<String> values = setting.getValueList();
        return getPropertySelectionModel(labels, values);
    }

    /**
     * A selection model over two index-aligned lists, which must have the same length.
     * translateValue returns the submitted string unchanged, so the bound property receives the
     * selected value string, such as a provider id or connector.
     */
    private IPropertySelectionModel getPropertySelectionModel(List<String> labels, List<String> values) {
        return new IPropertySelectionModel() {
            @Override
            public int getOptionCount() {
                return values.size();
            }

            @Override
            public Object getOption(int index) {
                return values.get(index);
            }

            @Override
            public String getLabel(int index) {
                return labels.get(index);
            }

            @Override
            public String getValue(int index) {
                return values.get(index);
            }

            @Override
            public Object translateValue(String value) {
                return value;
            }
        };
    }

    public List<CloudStorageProvider> getCloudStorageProviderList() {
        return this.cloudStorageProviders;
    }

    /**
     * The page title is empty for a new action.
     */
    public String formatTitle() {
        return getScanAction() != null ? getScanAction().getLabel() : "";
    }

    /**
     * Builds the settings for the saved action from the DTO as value and editability pairs, keyed
     * by each enum's mapping key. Duplex, orientation and paper size are always editable.
     * Resolution and colour mode follow their DTO flags. File type is editable only when more than
     * one output option is ticked; for example, PDF and JPEG together make it editable, PDF alone
     * does not.
     */
    private ScanActionSettings createSettings() {
        final ScanActionDto scanActionDto = getScanActionDto();

        final boolean fileTypeIsEditable = getScanActionDto().isMoreThanOneFileTypeOptionEnabled();

        final Map<String, Pair<? extends org.apache.commons.lang.enums.Enum, Boolean>> settingsMap = ImmutableMap.<String, Pair<? extends org.apache.commons.lang.enums.Enum, Boolean>>builder()
                .put(DuplexModeEnum.getMappingKey(), Pair.from(scanActionDto.getDuplexMode(), true))
                .put(DPIEnum.getMappingKey(), Pair.from(scanActionDto.getResolution(), scanActionDto.isEditableResolution()))
                .put(FileTypeEnum.getMappingKey(), Pair.from(scanActionDto.getFileType(), fileTypeIsEditable))
                .put(ColorModeEnum.getMappingKey(), Pair.from(scanActionDto.getColorMode(), scanActionDto.isEditableColorMode()))
                .put(OrientationEnum.getMappingKey(), Pair.from(scanActionDto.getOrientation(), true))
                .put(PaperSizeEnum.getMappingKey(), Pair.from(scanActionDto.getPaperSize(), true))
                .build();

        return ScanSettingsFactory.fromPairMap(settingsMap);
    }

    /**
     * Tab order matters: index 0 is the details tab and index 1 is the access tab, matching the
     * indexes passed to showTab.
     */
    public List<String> getTabLabels() {
        List<String> l = new ArrayList<String>(2);
        l.add(getMessage("tab.scan-action-details"));
        l.add(getMessage("tab.access"));
        return l; 
    }

    /**
     * The access tab stays disabled until the action has been saved, that is while the DTO id is
     * negative.
     */
    public List<Boolean> getTabEnabledStatus() {
        List<Boolean> l = new ArrayList<Boolean>();

        if (getScanActionDto().getScanActionId() < 0) {
            l.add(Boolean.TRUE);
            l.add(Boolean.FALSE);
        } else {
            l.add(Boolean.TRUE);
            l.add(Boolean.TRUE);
        }

        return l; 
    }

    /**
     * Selects a tab on the page's "scanActionTabs" component.
     */
    public void showTab(int tabIndex) {
        TabPanel tabPanel = (TabPanel) getComponent("scanActionTabs");
        tabPanel.setSelectedTabIndex(tabIndex);
    }

    /**
     * The first service parameter of the direct link must be the Integer tab index.
     */
    public void directLinkSelectTab(IRequestCycle cycle) {
        Object parameters[] = cycle.getServiceParameters();
        showTab(((Integer) parameters[0]).intValue());
    }

    public void backToScanActionList(IRequestCycle cycle) {
        cycle.activate("ScanActionList");
    }

    /**
     * Empties the provider list so a reused page instance does not show providers from an earlier
     * request.
     */
    protected void initialize() {
        cloudStorageProviders = new ArrayList<>();
    }
    
    /**
     * Validates the document library URL field. It is required only when the page's selected cloud
     * provider is S2C_SHAREPOINT_PROVIDER_ID. After the standard URL checks, the host must consist
     * of any prefix followed by one of the five domain endings in the pattern. matches() needs the
     * whole host to fit, so a host with another label after the ending fails.
     */
    public static class SharePointDocumentLibraryUrlValidator extends UrlValidator {
        private static final Pattern sharePointUrlPattern = Pattern.compile(".*\\.sharepoint\\.(com|de|cn|us|mil-us)");

        @Override
        public @Nullable Object toObject(IFormComponent field, String input) throws ValidatorException {
            // The required flag is validator state, so it is reset on every call before being set
            // again for the current provider.
            setRequired(false);
            if (field.getPage() instanceof ScanActionDetails) {
                ScanActionDetails page = (ScanActionDetails) field.getPage();
                String cloudProvider = page.getScanActionDto().getCloudStorageProvider();
                if (cloudProvider != null && cloudProvider.equals(S2C_SHAREPOINT_PROVIDER_ID)) {
                    setRequired(true);
                }
            }

            // Perform default url validation.
            final Object validatedObject = super.toObject(field, input);
            // A null result means the field is empty and not required, so the domain check is
            // skipped.
            if (validatedObject == null) {
                return null;
            }

            // Now perform specific validation for sharepoint url.
            try {
                // A MalformedURLException from parsing the input is reported as a URL format
                // error.
                URL url = new URL(input);
                if (!sharePointUrlPattern.matcher(url.getHost()).matches()) {
                    throw new ValidatorException(field.getPage().getMessage("sharepoint-document-library-url-invalid-domain"));
                }
            } catch (MalformedURLException e) {
                throw new ValidatorException(buildInvalidUrlFormatMessage(field), ValidationConstraint.URL_FORMAT);
            }

            return validatedObject;
        }
    }

    /**
     * Serializes the cloud providers' supported metadata files to JSON with Gson for use by the
     * page.
     */
    public String getCloudProvidersSupportMetaFilesJsonData() {
        Gson gson = new Gson();
        return gson.toJson(CloudStorageProvider.SUPPORTED_META_FILES);
    }

    public boolean showScanArchivingToggle() {
        return getScanArchiveManager().isFeatureAndScanArchivingEnabled();
    }

    /**
     * The archive manager is fetched from the application context on each call rather than being
     * an injected page property.
     */
    private ScanArchiveManager getScanArchiveManager() {
        return ApplicationContextBeanProvider.getBean(ScanArchiveManager.class);
    }

}
