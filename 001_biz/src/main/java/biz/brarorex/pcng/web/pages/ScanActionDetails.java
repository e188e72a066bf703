/*
 * Drives the admin page that creates, edits and deletes scan actions of the email, folder, cloud,
 * fax and binary kinds. Opening the page through newScanAction or editScanAction resets a
 * ScanActionDto to defaults plus the action id. pageBeginRender then loads the stored action into
 * that DTO, loads the cloud and binary providers, and builds one form object per type from the
 * DTO. On submit, submitScanAction copies the visible form back into the DTO, works on a
 * normalised copy, records validation errors in the Tapestry ValidationDelegate, and turns the
 * copy into a ScanAction through ScanActionBuilder before saving it. The DTO, the stored action
 * and the provider list are page state shared by these steps, so a submit relies on what the last
 * render prepared.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionListFilter;
import biz.brarorex.pcng.domain.ScanActionModeEnum;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.domain.ScanActionTypeLabelEnum;
import biz.brarorex.pcng.domain.scan.ActionFieldEnum;
import biz.brarorex.pcng.domain.scan.ScanActionBuilder;
import biz.brarorex.pcng.domain.scan.ScanSettingsFactory;
import biz.brarorex.pcng.domain.scanaction.AdvancedFieldType;
import biz.brarorex.pcng.domain.scanaction.FieldWrapperForm;
import biz.brarorex.pcng.domain.scanaction.ScanActionCloudForm;
import biz.brarorex.pcng.domain.scanaction.ScanActionDto;
import biz.brarorex.pcng.domain.scanaction.ScanActionDto.ScanConfigurationItem;
import biz.brarorex.pcng.domain.scanaction.ScanActionEmailForm;
import biz.brarorex.pcng.domain.scanaction.ScanActionFaxForm;
import biz.brarorex.pcng.domain.scanaction.ScanActionFolderForm;
import biz.brarorex.pcng.domain.subscriptions.Entitlement;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.service.ApplicationContextBeanProvider;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanActionUtils;
import biz.brarorex.pcng.service.ScanArchiveManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.IntegratedScanningFilenameSanitiser;
import biz.brarorex.pcng.service.scan.CloudStorageProvider;
import biz.brarorex.pcng.service.scan.FaxProvider;
import biz.brarorex.pcng.service.scan.FaxProviderDataType;
import biz.brarorex.pcng.service.scan.FaxProviderGlobalSetting;
import biz.brarorex.pcng.service.scan.FaxProviderManager;
import biz.brarorex.pcng.service.scan.ScanCloudService;
import biz.brarorex.pcng.service.scan.TableOptionDropdown;
import biz.brarorex.pcng.service.scan.TableOptionUsers;
import biz.brarorex.pcng.service.scan.TableOptionUsersFilterType;
import biz.brarorex.pcng.service.scan.TableOptionUsersParameter;
import biz.brarorex.pcng.service.scan.binary.ScanBinaryConfig;
import biz.brarorex.pcng.service.scan.binary.ScanBinaryService;
import biz.brarorex.pcng.service.scan.ocr.DocProcServer;
import biz.brarorex.pcng.service.scan.ocr.DocProcServerMode;
import biz.brarorex.pcng.service.scan.ocr.DocProcServerRepository;
import biz.brarorex.pcng.service.scan.registration.CloudServicesActivation;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.components.TabPanel;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PdfCompressionLevelEnum;
import com.papercut.server.lang.feature.PaperCutFeatures;
import com.papercut.server.lang.scan.ColorModeEnum;
import com.papercut.server.lang.scan.DPIEnum;
import com.papercut.server.lang.scan.DuplexModeEnum;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.OrientationEnum;
import com.papercut.server.lang.scan.ScanActionSettings;
import com.papercut.server.lang.scan.template.Capture;
import com.papercut.server.lang.scan.template.Field;
import com.papercut.server.lang.scan.template.TableOptionSource;
import com.papercut.server.lang.scan.template.TableOptionTemplate;
import com.papercut.server.lang.scan.template.TextField;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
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
import org.togglz.core.util.Strings;

/**
 * Abstract because the framework supplies the abstract property accessors below. It implements
 * PageRenderListener so that pageBeginRender can load and prepare data before every render that is
 * not a rewind.
 */
@SuppressWarnings({"AbstractClassExtendsAbstractPage", "WeakerAccess", "FieldCanBeLocal"})
public abstract class ScanActionDetails extends BasePaperCutPage implements PageRenderListener {

  private static final Logger logger = LoggerFactory.getLogger(ScanActionDetails.class);

  public static final String PAGE_NAME = "ScanActionDetails";

  // Length limit handed to ScanActionUtils.formatScanActionGroups and formatScanActionUsers when
  // the group and user summaries of an existing action are built for display.
  private static final int MAX_VIEW_LENGTH_USER_GROUP = 70;

  // Cloud provider id that makes the saved target the document library URL typed by the admin,
  // instead of a provider storage path, both when loading and when saving. The URL validator also
  // requires a value only when this id is selected.
  static final String S2C_SHAREPOINT_PROVIDER_ID = "sharepoint";
  // A capture field id must be one or more word characters. For example 'invoice_no' passes, while
  // 'invoice-no', 'a b' and an empty id fail. It is checked on save when configuration mode is
  // used.
  static final Predicate<String> FIELD_ID_PREDICATE = Pattern.compile("^\\w+$").asPredicate();
  // Finds '{{fields.ID}}' and '{{fields.ID.PROPERTY}}' references in configuration values, and
  // group 1 holds the id. For example '{{fields.dept.label}}' yields 'dept'. An id cannot contain
  // '}', '.' or whitespace.
  static final Pattern GENERIC_FIELD_EXPRESSION_PATTERN =
      Pattern.compile("\\{\\{fields\\.([^}.\\s\\.]+)(?:\\.[^}.\\s]+)?}}");

  // Handlebar defaults for the configuration items of a new action. Standard mode uses '%' macros
  // instead, which is why logWarningForPotentiallyIllegalExpressionsIfRequired looks for either
  // syntax in the wrong mode.
  private static final String DEFAULT_FILENAME_PROPERTY = "scan_{{user.userName}}_{{date}}";
  private static final String DEFAULT_SCAN_DELIVERY_EMAIL_SUBJECT =
      "scan_{{label}}_{{date}}";

  // The framework implements these abstract accessors at runtime. The services are injected, and
  // the DTO, the forms, the flags and the selected button are page properties.
  public abstract FaxProviderManager getFaxProviderManager();

  public abstract ScanCloudService getScanCloudService();

  public abstract CloudServicesActivation getCloudServicesActivation();

  public abstract ScanActionManager getScanActionManager();

  public abstract ApplicationLogManager getApplicationLogManager();

  @Override
  public abstract ConfigManager getConfigManager();

  public abstract UserManager getUserManager();

  // The persisted action being edited, or null for a new action. setUpReferenceData clears it and
  // reloadScanAction sets it on each render of an existing action. createScanActionBuilder uses it
  // to choose between creating and updating.
  @Nullable
  public abstract ScanAction getScanAction();

  public abstract void setScanAction(@Nullable ScanAction scanAction);

  public abstract ScanActionDto getScanActionDto();

  public abstract ScanActionEmailForm getScanActionEmailForm();

  public abstract ScanActionFolderForm getScanActionFolderForm();

  public abstract ScanActionCloudForm getScanActionCloudForm();

  public abstract ScanActionFaxForm getScanActionFaxForm();

  public abstract void setScanActionDto(ScanActionDto scanActionDto);

  public abstract void setScanActionEmailForm(ScanActionEmailForm scanActionForm);

  public abstract void setScanActionFolderForm(ScanActionFolderForm scanActionForm);

  public abstract void setScanActionCloudForm(ScanActionCloudForm scanActionForm);

  public abstract void setScanActionFaxForm(ScanActionFaxForm scanActionForm);

  // The button that submitted the form. submitScanAction acts on 'CANCEL', 'OK' and 'APPLYTEST',
  // and returns at once when this is blank.
  @Nullable
  public abstract String getSelectedButton();

  // Set on every non-rewind render from the configured DocProc mode, and true only for ON_PREM. It
  // enables the self-hosted server checks in pageBeginRender.
  public abstract boolean getOnPremOCREnabled();

  public abstract void setOnPremOCREnabled(boolean onPremOCREnabled);

  // Result of the last connection test made by updateFaxConnectionStatus. It only means something
  // once the show-status flag below has been set to true.
  public abstract boolean getFaxServerConnected();

  public abstract void setFaxServerConnected(boolean faxServerConnected);

  public abstract boolean getShowFaxServerStatusValue();

  public abstract void setShowFaxServerStatusValue(boolean showFaxServerStatusValue);

  public abstract ScanBinaryService getScanBinaryService();

  public abstract DocProcServerRepository getDocProcServerRepository();

  // Cloud and binary destinations offered in the provider dropdown, also used to resolve a cloud
  // target's storage path. initCloudStorageProviders rebuilds it and initialize empties it, so it
  // holds entries only after a render or save that loaded it.
  private List<CloudStorageProvider> cloudStorageProviders = new ArrayList<>();

  // Returns the last '-'-separated token of a setting id, so 'generic-port' gives 'port'.
  // StringUtils.split skips empty tokens, so an id made only of dashes gives no parts and falls
  // through to the empty result.
  private static String extractLabelId(String settingsId) {
    String[] parts = StringUtils.split(settingsId, '-');
    if (parts.length > 0) {
      return parts[parts.length - 1];
    }

    //Fallback - if the branch above hasn't succeeded
    return "";
  }

  // Settings for the fax settings table. Before the list is returned, each setting's label is
  // replaced by what the fax provider manager returns for the id suffix, the current label and the
  // page locale.
  public List<FaxProviderGlobalSetting> getFaxProviderGlobalSettings() {
    return getScanActionDto()
        .getFaxProviderGlobalSettings()
        .stream()
        .peek(
            s-> {
              s.setLabel(
                  getFaxProviderManager().getLocalLabel(extractLabelId(s.getId()), s.getLabel(), getLocale()));
            }
        )
        .collect(Collectors.toList());
  }

  // Listener form of newScanAction. The cycle argument is not read, because the page uses its own
  // request cycle.
  public void newScanAction(IRequestCycle cycle) {
    newScanAction();
  }

  // Starts a blank action. The id -1 marks the DTO as new, and pageBeginRender,
  // getTabEnabledStatus and submitScanAction all test for that.
  public void newScanAction() {
    setUpReferenceData(-1);
    getRequestCycle().activate(this);
  }

  // Opens an existing action on the details tab, index 0.
  public void editScanAction(long scanActionId) {
    editScanAction(scanActionId, 0);
  }

  // setUpReferenceData must run first, because it builds a fresh DTO holding only the id and
  // selects tab 0. The requested tab is applied after it. The action's own data is loaded later,
  // in pageBeginRender, from that id.
  public void editScanAction(long scanActionId, int selectedTab) {
    setUpReferenceData(scanActionId);
    showTab(selectedTab);
    getRequestCycle().activate(this);
  }

  // Replaces the page DTO with defaults for a new email action: the user's own address as target,
  // a fixed fax target, the user as sender, PDF as the only output format, and Standard mode. It
  // also clears the stored action and any validation errors, so nothing from an earlier edit
  // carries over.
  private void setUpReferenceData(long scanActionId) {
    ScanActionDto dto = new ScanActionDto(getUserManager());
    setScanActionDto(dto);
    dto.setScanActionId(scanActionId);
    dto.setScanActionType(ScanActionTypeLabelEnum.EMAIL.getName());
    dto.setSelectedTarget("TARGET_USER");
    dto.setSelectedFaxTarget("TARGET_FAX_FIXED");
    dto.setSelectedMailFrom("MAIL_FROM_USER");
    // Pre-fills the sender override with the configured notification sender, or null when none is
    // set. The override only takes effect when MAIL_FROM_SPECIFY is chosen.
    dto.setMailFromOverride(getConfigManager().getString("notify.mail.from", null));
    dto.setDefaultSubject(ScanActionUtils.getDefaultFieldValue(ActionFieldEnum.SUBJECT, getLocale()));
    dto.setEditableSubject(true);
    dto.setDefaultFileName(ScanActionUtils.getDefaultFieldValue(ActionFieldEnum.FILENAME, getLocale()));
    dto.setEditableFileName(true);
    dto.setFileNameLabel(ScanActionUtils.getFieldLabel(ActionFieldEnum.FILENAME, getLocale()));
    dto.setEditableFaxNumber(false);
    dto.setEditableFaxCompany(true);
    dto.setEditableFaxRecipient(true);

    // set simple scan settings default from application settings
    ScanActionSettings defaultSettings = ScanSettingsFactory.defaultSettings();
    // Each setting is a pair whose get0 is the default value. The editable flags in get1 are not
    // read here; resolution and colour mode are made editable explicitly below.
    dto.setOrientation(defaultSettings.getOrientation().get0());
    dto.setDuplexMode(defaultSettings.getDuplexMode().get0());
    dto.setPaperSize(defaultSettings.getPaperSize().get0());
    dto.setFileType(defaultSettings.getFileType().get0());
    dto.setResolution(defaultSettings.getDPI().get0());
    dto.setColorMode(defaultSettings.getColorMode().get0());
    dto.setJpegOptionEnabled(false);
    dto.setTiffOptionEnabled(false);
    dto.setPdfOptionEnabled(true);
    dto.setSearchablePdfOptionEnabled(false);
    dto.setPdfCompressionLevel(PdfCompressionLevelEnum.NONE);
    dto.setDocxOptionEnabled(false);
    dto.setEditableResolution(true);
    dto.setEditableColorMode(true);
    dto.setIncludeMetadataFile(false);
    dto.setIncludeMetadataJsonFile(false);
    dto.setDontArchiveScanJob(false);
    dto.setOutputPdfAOptionEnabled(false);
    dto.setVerifyRegisteredEmail(false);
    dto.setUseConfiguration(false);
    // getDefaultFaxProviderGlobalSetting prefills these from SMTP configuration and from existing
    // fax actions.
    dto.setFaxProviderGlobalSettings(getDefaultFaxProviderGlobalSetting(dto));
    dto.setScanActionMode(ScanActionModeEnum.STANDARD);

    // No persisted action yet, so createScanActionBuilder builds a new object on save.
    setScanAction(null);

    // Clears errors left from an earlier submission so they do not show on the fresh form.
    IValidationDelegate delegate = getDelegate();
    delegate.clear();

    showTab(0);
  }


  // Default fields for Interactive mode when the email form has none: a subject and a filename
  // with localized labels, default values and the DTO's editable flags. Blank text fields follow,
  // bringing the list to three when the enhanced metadata feature is active; otherwise the list
  // stays at two.
  private List<Field> getInteractiveDefaultFields(final ScanActionDto dto) {
    ArrayList<Field> list = new ArrayList<>();
    Field subject = new TextField();
    subject.setId("subject");
    subject.setLabel(
        ScanActionUtils.getFieldLabel(ActionFieldEnum.SUBJECT, getLocale()));
    subject.setValue(getMessage("subject-default-value"));
    subject.setUserEditable(dto.isEditableSubject());
    list.add(subject);

    Field filename = new TextField();
    filename.setId("filename");
    filename.setLabel(dto.getFileNameLabel());
    filename.setValue(getMessage("filename-default-value"));
    filename.setUserEditable(dto.isEditableFileName());
    list.add(filename);

    // Set to 3 fields if EnhancedMetadata feature is enabled
    // So Interactive mode has 3 input fields
    int defaultFieldsSize = PaperCutFeatures.SCAN_ACTION_ENHANCED_METADATA.isActive() ? 3 : 2;
    // Starts at the current size of 2. With the feature active one blank field is added; with it
    // off the loop does nothing.
    for (int i = list.size(); i < defaultFieldsSize; i++) {
      list.add(new TextField());
    }
    return list;
  }

  // Folder actions default to an empty folder item and the handlebar filename. Each label is the
  // page message for the item's key.
  private List<ScanConfigurationItem> getDefaultFolderConfiguration(final ScanActionDto dto) {
    return List.of(
        new ScanConfigurationItem("folder", getMessage("folder"), ""),
        new ScanConfigurationItem("filename", getMessage("filename"), DEFAULT_FILENAME_PROPERTY)
    );
  }

  // Fax actions default to empty number, recipient name and company items, plus the handlebar
  // filename.
  private List<ScanConfigurationItem> getDefaultFaxConfiguration(final ScanActionDto dto) {
    return List.of(
        new ScanConfigurationItem("fax_number", getMessage("fax_number"), ""),
        new ScanConfigurationItem("fax_recipient_name", getMessage("fax_recipient_name"), ""),
        new ScanConfigurationItem("fax_recipient_company", getMessage("fax_recipient_company"), ""),
        new ScanConfigurationItem("filename", getMessage("filename"), DEFAULT_FILENAME_PROPERTY)
    );
  }

  private List<ScanConfigurationItem> getDefaultCloudConfiguration(final ScanActionDto dto) {
    return List.of(
        new ScanConfigurationItem("filename", getMessage("filename"), DEFAULT_FILENAME_PROPERTY)
    );
  }

  // The email defaults follow the Standard-mode choices. 'To' is '{{user.email}}' for TARGET_USER,
  // and otherwise the typed target. 'From' is '{{user.email}}' for MAIL_FROM_USER, and otherwise
  // the override address. Subject and filename use the handlebar defaults.
  private List<ScanConfigurationItem> getDefaultEmailConfiguration(final ScanActionDto dto) {
    final String to = "TARGET_USER".equals(dto.getSelectedTarget()) ? "{{user.email}}" : dto.getInputTarget();
    final String from =
        "MAIL_FROM_USER".equals(dto.getSelectedMailFrom()) ? "{{user.email}}" : dto.getMailFromOverride();

    return List.of(
        new ScanConfigurationItem("email_to", getMessage("email_to"), to),
        new ScanConfigurationItem("email_from", getMessage("email_from"), from),
        new ScanConfigurationItem("email_subject", getMessage("email_subject"),
            DEFAULT_SCAN_DELIVERY_EMAIL_SUBJECT),
        new ScanConfigurationItem("filename", getMessage("filename"), DEFAULT_FILENAME_PROPERTY)
    );
  }

  // Collects every provider's global settings into one list and gives each a default. A value
  // taken from SMTP configuration for generic-provider ids wins. Next comes a non-empty value
  // saved for that id on an existing fax action. Failing both, the setting keeps its own value.
  private List<FaxProviderGlobalSetting> getDefaultFaxProviderGlobalSetting(final ScanActionDto dto) {
    List<FaxProviderGlobalSetting> settings = new ArrayList<>();
    for (FaxProvider provider : getFaxProviderManager().getProviders()) {
      settings.addAll(provider.getGlobalSettings());
    }
    for (FaxProviderGlobalSetting setting : settings) {
      final String id = setting.getId();
      final Optional<String> defaultSMTPValue = getGenericSettingsValueFromSMTPSettings(id);

      if (defaultSMTPValue.isPresent()) {
        setting.setValue(defaultSMTPValue.get());
      } else {
        // Reached only when the SMTP lookup is empty, which includes every id that does not belong
        // to the generic provider.
        final Map<String, String> defaultValues = getDefaultValueSettingsMapFromExisting();
        if (defaultValues.containsKey(id)) {
          setting.setValue(defaultValues.get(id));
        }
      }
    }
    return settings;
  }

  // Deletes the stored action, adds a success message and writes an information log entry with the
  // user name and label, then redirects to the list. Without a stored action it only logs an error
  // and re-renders this page.
  public void deleteScanAction(IRequestCycle cycle) {
    if (null == getScanAction()) {
      logger.error("No scan action defined on the page");
      getRequestCycle().activate(this);
      return;
    }

    // The label is read before the delete so the messages can still name the action.
    String label = getScanAction().getLabel();
    getScanActionManager().deleteScanAction(getScanAction());
    addStatusMessage(getMessages().format("delete-success", label));
    getApplicationLogManager().log(this.getClass(), ApplicationLogLevelEnum.INFORMATION, "ScanActionDetails.deleted-scan-action",
        new String[]{getPaperCutVisit().getUserName(), label});

    // RedirectException ends the request and sends the browser to the list, so this page is not
    // rendered after a delete.
    throw new RedirectException("/app?service=page/ScanActionList");
  }

  // Runs before each render to prepare the DTO and the type forms. It does nothing while the cycle
  // rewinds a submitted form, because rebuilding the DTO then would overwrite the values the form
  // is writing back.
  @Override
  public void pageBeginRender(PageEvent event) {
    if (getRequestCycle().isRewinding()) { return; }

    setOnPremOCREnabled(DocProcServerMode.readFromConfig(getConfigManager()) == DocProcServerMode.ON_PREM);

    final ScanActionDto dto = getScanActionDto();
    final long scanActionId = dto.getScanActionId();
    ScanAction scanAction = null;

    // Load cloud storage providers for a new scan action
    if (scanActionId <= 0) {  // new scan action
      // Includes the cloud providers and the scan to binary providers
      initCloudStorageProviders();
    }

    if (scanActionId > 0) {
      scanAction = reloadScanAction(scanActionId);

      logger.debug("ScanAction on render: {}", scanAction);

      // Now populate the form with the scan action's data
      if (getErrorMessages().isEmpty()) {
        if (null == scanAction) {
          addErrorMessage(getMessages().format("scan-action-not-found", String.valueOf(scanActionId)));
          // An id with no stored action, for example one deleted in another session, sends the
          // admin back to the list with an error instead of rendering an empty editor.
          WebUtils.redirectToPage(event.getRequestCycle(), "ScanActionList");
          return;
        } else {
          constructScanActionDto(scanAction);
        }
      }

      // Load the cloud providers and the scan to binary providers for cloud and bin actions
      if (scanAction != null && (ScanActionTypeEnum.isCloudAction(scanAction.getType()) || ScanActionTypeEnum.isBinAction(scanAction.getType()))) {
        initCloudStorageProviders();
      }

      // Warn when fax providers exist but the action has no fax settings
      if (scanAction != null && ScanActionTypeEnum.isFaxAction(scanAction.getType())) {
        // Fax providers exist but the loaded action holds none of their settings, so the admin is
        // told to enter them.
        if (!getFaxProviderManager().getProviders().isEmpty() && dto.getFaxProviderGlobalSettings()
            .isEmpty()) {
          addErrorMessage(getMessage("fax-missing-settings"));
        }

      }

      // constructScanActionDto also sets the mode. It is set again here so that it follows the
      // stored action even when that step was skipped because of errors.
      ScanActionModeEnum scanActionMode = null;
      if (scanAction != null) {
        // init scan action mode attribute of dto
        scanActionMode = ScanActionUtils.getScanActionMode(scanAction);
        logger.debug("Loaded scan action mode: {}", scanActionMode.getName());
        dto.setScanActionMode(scanActionMode);
      } else {
        // edge case where the scan action might have been deleted from another session
        logger.debug("Loaded null scan action, default to standard scan mode");
      }

      // Applies only when DocProc runs on site and this action needs it. No registered server
      // gives a warning, and servers that all lack workers give an error.
      if (getOnPremOCREnabled() && isDocProcRequired()) {
        if (!isSelfHostedDocProcConfigured()) {
          addWarningMessage(getMessage("docproc-self-hosted-not-configured"));
        } else if (!isSelfHostedDocProcReachable()) {
          addErrorMessage(getMessage("docproc-self-hosted-unreachable"));
        }
      }
    }

    // Runs for both new and existing actions, rebuilding the four type forms from the final DTO.
    initScanActionFormValues(dto);
  }

  // Shown for saved actions only, meaning an id above zero.
  public boolean showFaxConnectionStatus() {
    return getScanActionDto().getScanActionId() > 0;
  }

  // Tests the fax provider connection after an apply-and-test save. The DTO's provider settings
  // are turned into JSON and passed with the connector id to the fax manager. Non-fax actions
  // leave both status flags unchanged.
  private void updateFaxConnectionStatus() {
    ScanActionDto dto = getScanActionDto();

    // Check if the scan action type is FAX
    if (isFaxScanActionType()) {
      String connector = dto.getFaxProvider();

      // Build the fax settings JSON from the fax provider global settings
      String settings = ScanActionUtils.getFaxSettingsJson(
          connector,
          dto.getFaxProviderGlobalSettings()
      );

      // Set the server connection status and update the state of the display status
      setFaxServerConnected(
          getFaxProviderManager().isServerConnected(connector, settings)
      );
      setShowFaxServerStatusValue(true);
    }
  }

  // Copies the cloud service's providers, then appends one entry per binary config. The entry's
  // name is the config's provider name, or the binary base name when that is empty. Its storage
  // path is the configured destination, or the base name when that is null. An empty result adds a
  // page warning.
  private void initCloudStorageProviders() {
    cloudStorageProviders = new ArrayList<>(getScanCloudService().getCloudStorageProvider());
    final List<ScanBinaryConfig> scanBinaryConfigs = getScanBinaryService().getScanBinaryConfigs();
    for (ScanBinaryConfig s2bConfig : scanBinaryConfigs) {
      final CloudStorageProvider scanToBinary =
          new CloudStorageProvider(s2bConfig.getStorageProviderID(),
              s2bConfig.getProviderName().isEmpty() ? s2bConfig.getBinaryBaseName() : s2bConfig.getProviderName(),
              "Scan to Binary " + s2bConfig.getBinaryBaseName(),
              s2bConfig.getStorageProviderDestination() == null ? s2bConfig.getBinaryBaseName() : s2bConfig.getStorageProviderDestination(),
              "");
      cloudStorageProviders.add(scanToBinary);
    }
    if (cloudStorageProviders.isEmpty()) {
      addWarningMessage(getMessage("no-cloud-storage-available"));
    }
  }

  // Stores the action on the page only when it is found. A missing action returns null and leaves
  // the previously stored value untouched.
  @Nullable
  private ScanAction reloadScanAction(long scanActionId) {
    ScanAction scanAction = getScanActionManager().getScanActionById(scanActionId);
    if (scanAction == null) {
      return null;
    } else {
      setScanAction(scanAction);
      return scanAction;
    }
  }

  // Maps generic fax provider setting ids to the system SMTP notification settings by id suffix.
  // For example suffix 'port' reads notify.smtp.port, and 'rejectUntrustedCertificates' becomes
  // 'true' or 'false'. Other providers' ids, the 'emailSuffix' setting, unknown suffixes and
  // config keys that return null all give an empty Optional.
  private Optional<String> getGenericSettingsValueFromSMTPSettings(final String settingId) {
    String value = null;
    final String idSuffix = ScanAction.getFaxProviderIdSuffix(settingId);
    if (settingId.startsWith(ScanAction.getFaxProviderIdPrefix("generic"))) {
      //Exclude the emailSuffix setting so it keeps being blank
      if (! "emailSuffix".equals(idSuffix)) {
        String settingValue;
        switch (idSuffix) {
          case "smtpServer":
            settingValue = getConfigManager().getString("notify.smtp.server");
            break;
          case "port":
            settingValue = getConfigManager().getString("notify.smtp.port");
            break;
          case "password":
            settingValue = getConfigManager().getString("notify.smtp.password");
            break;
          case "username":
            settingValue = getConfigManager().getString("notify.smtp.username");
            break;
          case "rejectUntrustedCertificates":
            final boolean rejectUntrusted =
                getConfigManager().getBoolean("notify.smtp.reject-untrusted-certificates");
            settingValue = rejectUntrusted?"true":"false";
            break;
          case "encryption":
            settingValue = getConfigManager().getString("notify.smtp.encryption-method");
            break;
          default:
            settingValue = value;
            break;
        }

        value = settingValue;
      }
    }

    return Optional.ofNullable(value);
  }

  private Map<String, String> getDefaultValueSettingsMapFromExisting() {
    final Map<String, String> defaultMap = new HashMap<>();
    // Goes through every fax-type action. From each it keeps only settings whose id starts with
    // that action's own connector prefix and whose value is not empty. When several actions hold
    // the same id, the one visited last wins, because HashMap.put replaces the earlier value.
    final List<ScanAction> faxActions =
        getScanActionManager().findScanActions(new ScanActionListFilter(ScanActionTypeEnum.FAX_TYPE_SCAN_ACTIONS), null,
            false, 0, -1);
    for (ScanAction faxAction : faxActions) {
      final String connector = ScanActionUtils.getFaxProvider(faxAction);
      final List<FaxProviderGlobalSetting> settings =
          ScanActionUtils.getActionFaxProviderGlobalSettings(faxAction, getLocale());
      for (FaxProviderGlobalSetting setting : settings) {
        if (setting.getId().startsWith(ScanAction.getFaxProviderIdPrefix(connector))) {
          if (StringUtils.isNotEmpty(setting.getValue())) {
            defaultMap.put(setting.getId(), setting.getValue());
          }
        }
      }
    }

    return defaultMap;
  }


  // Copies a stored action into the page DTO for editing: type label, provider, target choice,
  // sender, action field values and editability, scan settings, output options, access summaries,
  // capture fields and configuration. Binary actions appear under the cloud label with provider
  // 's2b:' plus the bin file, which submitScanAction later turns back into a BIN action.
  private void constructScanActionDto(ScanAction scanAction) {
    ScanActionDto dto = getScanActionDto();
    dto.setScanActionId(scanAction.getId());
    dto.setLabel(scanAction.getLabel());
    dto.setInputNotes(getScanActionManager().getNotes(scanAction));

    ScanActionTypeEnum type = scanAction.getType();
    if (ScanActionTypeEnum.isCopyAction(type)) {
      dto.setScanActionType(ScanActionTypeLabelEnum.FOLDER.getName());
    } else if (ScanActionTypeEnum.isEmailAction(type)) {
      dto.setScanActionType(ScanActionTypeLabelEnum.EMAIL.getName());
    } else if (ScanActionTypeEnum.isCloudAction(type)) {
      dto.setScanActionType(ScanActionTypeLabelEnum.CLOUD.getName());
      dto.setCloudStorageProvider(ScanActionUtils.getCloudStorageProvider(scanAction));

      // Only this provider takes its target as the document library URL. Other providers get their
      // path from the provider list on save.
      if (dto.getCloudStorageProvider().equals(S2C_SHAREPOINT_PROVIDER_ID)) {
        dto.setSharepointDocumentLibraryUrl(scanAction.getTarget());
      }
    } else if (ScanActionTypeEnum.isFaxAction(type)) {
      dto.setScanActionType(ScanActionTypeLabelEnum.FAX.getName());
      dto.setFaxProvider(ScanActionUtils.getFaxProvider(scanAction));
    } else if (ScanActionTypeEnum.isBinAction(type)) {
      dto.setScanActionType(ScanActionTypeLabelEnum.CLOUD.getName());
      final String binFile = ScanActionUtils.getBinFile(scanAction);
      dto.setCloudStorageProvider("s2b:" + binFile);
      // The binary config may have been removed since the action was saved. The action still
      // loads, but the admin is warned.
      if (getScanBinaryService().getScanBinaryConfig(binFile) == null) {
        addWarningMessage(getMessage("error-cla-bin-provider"));
      }
    }

    // Own-address and own-folder types select TARGET_USER and clear the typed target. Fixed and
    // manual fax types set only the fax choice and keep the default target choice. Every other
    // type shows its stored target as TARGET_SPECIFY.
    if (ScanActionTypeEnum.isMyTypeAction(type)) {
      dto.setSelectedTarget("TARGET_USER");
      dto.setInputTarget(null);
    } else if (ScanActionTypeEnum.FAX_FIXED == type) {
      // disabled selection
      dto.setSelectedFaxTarget("TARGET_FAX_FIXED");

    } else if (ScanActionTypeEnum.FAX_MANUAL == type) {
      // disabled selection
      dto.setSelectedFaxTarget("TARGET_FAX_MANUAL");

    } else {
      // use the scan action's own target
      dto.setSelectedTarget("TARGET_SPECIFY");
      dto.setInputTarget(scanAction.getTarget());
    }

    // email from
    String mailFromOverride = ScanActionUtils.getMailFromOverride(scanAction);
    // A stored non-blank override means a specific sender was chosen. Otherwise the form shows the
    // user option, prefilled with the configured notification sender.
    if (StringUtils.isNotBlank(mailFromOverride)) {
      dto.setSelectedMailFrom("MAIL_FROM_SPECIFY");
      dto.setMailFromOverride(mailFromOverride);
    } else {
      // use value from configuration
      dto.setSelectedMailFrom("MAIL_FROM_USER");
      dto.setMailFromOverride(getConfigManager().getString("notify.mail.from", null));
    }

    dto.setFileNameLabel(ScanActionUtils.getActionFieldLabel(scanAction, ActionFieldEnum.FILENAME, getLocale()));

    dto.setDefaultFileName(ScanActionUtils.getActionFieldValue(scanAction, ActionFieldEnum.FILENAME));
    dto.setDefaultSubject(ScanActionUtils.getActionFieldValue(scanAction, ActionFieldEnum.SUBJECT));
    dto.setEditableSubject(ScanActionUtils.isActionFieldEditable(scanAction, ActionFieldEnum.SUBJECT));
    dto.setEditableFileName(ScanActionUtils.isActionFieldEditable(scanAction, ActionFieldEnum.FILENAME));

    dto.setPresetFaxNumber(ScanActionUtils.getActionFieldValue(scanAction, ActionFieldEnum.FAX_NUMBER));
    dto.setPresetFaxRecipient(ScanActionUtils.getActionFieldValue(scanAction, ActionFieldEnum.FAX_RECIPIENT));
    dto.setPresetFaxCompany(ScanActionUtils.getActionFieldValue(scanAction, ActionFieldEnum.FAX_COMPANY));
    dto.setEditableFaxNumber(ScanActionUtils.isActionFieldEditable(scanAction, ActionFieldEnum.FAX_NUMBER));
    dto.setEditableFaxRecipient(ScanActionUtils.isActionFieldEditable(scanAction, ActionFieldEnum.FAX_RECIPIENT));
    dto.setEditableFaxCompany(ScanActionUtils.isActionFieldEditable(scanAction, ActionFieldEnum.FAX_COMPANY));

    dto.setFaxProviderGlobalSettings(ScanActionUtils.getActionFaxProviderGlobalSettings(scanAction, getLocale()));

    // null asks the manager for defaults. In each pair, get0 is the value and get1 says whether
    // users may change it; only resolution and colour mode keep that flag in the DTO.
    ScanActionSettings settings = getScanActionManager().getScanSettings(scanAction, null/*default*/);
    dto.setOrientation(settings.getOrientation().get0());
    dto.setDuplexMode(settings.getDuplexMode().get0());
    dto.setPaperSize(settings.getPaperSize().get0());
    dto.setFileType(settings.getFileType().get0());
    dto.setResolution(settings.getDPI().get0());
    dto.setColorMode(settings.getColorMode().get0());

    dto.setEditableResolution(settings.getDPI().get1());
    dto.setEditableColorMode(settings.getColorMode().get1());
    dto.setIncludeMetadataFile(ScanActionUtils.isIncludeMetadataXmlFile(scanAction));
    dto.setIncludeMetadataJsonFile(ScanActionUtils.isIncludeMetadataJsonFile(scanAction));
    dto.setDontArchiveScanJob(getScanActionManager().getDontArchiveScanJob(scanAction));
    dto.setVerifyRegisteredEmail(getScanActionManager().getVerifyRegisteredEmail(scanAction));

    boolean searchablePdfEnabled = ScanActionUtils.isSearchablePdfOutputOptionEnabled(scanAction, settings);
    // Searchable PDF counts as PDF being on in the form. cloneWithValidatedFields turns the plain
    // flag off again when searchable is selected, so a normal save keeps only the searchable flag.
    dto.setPdfOptionEnabled(ScanActionUtils.isPdfOutputOptionEnabled(scanAction, settings) || searchablePdfEnabled);
    dto.setSearchablePdfOptionEnabled(searchablePdfEnabled);
    dto.setJpegOptionEnabled(ScanActionUtils.isJpegOutputOptionEnabled(scanAction, settings));
    // A stored level of 0 means compression is off. Any positive level turns the option on and
    // selects that level.
    dto.setPdfCompressionOptionEnabled(scanAction.getPdfCompressionLevel() > 0);
    dto.setPdfCompressionLevel(PdfCompressionLevelEnum.valueOf(scanAction.getPdfCompressionLevel()));
    dto.setTiffOptionEnabled(ScanActionUtils.isTiffOutputOptionEnabled(scanAction, settings));
    dto.setDocxOptionEnabled(ScanActionUtils.isDocxOutputOptionEnabled(scanAction, settings));
    dto.setRemoveBlankPages(scanAction.isRemoveBlankPagesEnabled());
    dto.setSplitOnBlankEnabled(scanAction.isSplitOnBlankEnabled());
    dto.setSplitByPageEnabled(scanAction.isSplitByPageEnabled());
    dto.setSplitByPageValue(scanAction.getSplitByPageValue());
    dto.setOutputPdfAOptionEnabled(scanAction.isPdfAEnabled());

    // Null rather than an empty summary when the action has no groups, and likewise for users
    // below.
    if (CollectionUtils.isNotEmpty(scanAction.getGroups())) {
      dto.setUserGroups(ScanActionUtils.formatScanActionGroups(scanAction, MAX_VIEW_LENGTH_USER_GROUP));
    } else {
      dto.setUserGroups(null);
    }

    if (CollectionUtils.isNotEmpty(scanAction.getUsers())) {
      dto.setUsers(ScanActionUtils.formatScanActionUsers(scanAction, MAX_VIEW_LENGTH_USER_GROUP));
    } else {
      dto.setUsers(null);
    }

    dto.setUseConfiguration(scanAction.isConfigurableScanAction());
    dto.setScanActionMode(ScanActionUtils.getScanActionMode(scanAction));

    // An action without a capture definition gets an empty, mutable field list.
    final List<Field> fields =
        Optional.ofNullable(getScanActionManager().getCaptureDefinition(scanAction))
            .map(Capture::getAllFields)
            .orElse(new ArrayList<>());
    dto.setAdvancedWrapperCaptureFields(null);
    dto.setCaptureFields(fields);

    // Each stored configuration entry becomes an item labelled by the message for its key. An
    // empty map leaves the DTO's existing configuration in place.
    final List<ScanConfigurationItem> config =
        scanAction.getConfiguration()
            .entrySet().stream()
            .map(
                entry -> new ScanConfigurationItem(entry.getKey(), getMessage(entry.getKey()), entry.getValue()))
            .collect(Collectors.toList());

    if (!config.isEmpty()) {
      dto.setConfiguration(config);
    }

  }

  // Fetches the page's validation delegate bean. setUpReferenceData clears it, and validateSubmit
  // reads it and adds to it.
  @VisibleForTesting
  public ValidationDelegate getDelegate() {
    return (ValidationDelegate) getBeans().getBean("delegate");
  }

  // Handles every submit button. After Cancel the steps are: copy the Advanced-mode wrappers into
  // the DTO, pull the visible type form into the DTO, and make a normalised copy. Then it resolves
  // binary providers, refuses concurrent edits, validates, and builds and saves the action.
  // Finally it either reopens a new action on its access tab or follows the pressed button.
  public void submitScanAction(final IRequestCycle cycle) {
    if (StringUtils.isBlank(getSelectedButton())) {
      // this shouldn't happen
      return;
    }

    if ("CANCEL".equals(getSelectedButton())) {
      logger.debug("Cancel save");
      cycle.activate("ScanActionList");
      return;
    }

    ValidationDelegate delegate = getDelegate();
    ScanActionManager scanActionManager = getScanActionManager();

    // Copy dto to advanced wrapper if the current scan mode
    // is Advanced
    if (getScanActionDto().getScanActionMode().equals(ScanActionModeEnum.ADVANCED)) {
      getScanActionDto().applyAdvancedCaptureFields();
    }

    // Only the form matching the selected type is read, so values in the hidden type forms are
    // ignored.
    populateTypeFormValuesIntoDto(getScanActionDto());

    // Validation further down still reads the page DTO, while building and saving use this
    // normalised copy.
    ScanActionDto clonedDto = cloneWithValidatedFields(getScanActionDto());

    if (ScanActionTypeLabelEnum.getEnum(clonedDto.getScanActionType()) == ScanActionTypeLabelEnum.CLOUD) {
      final ScanAction currentScanAction = scanActionManager.getScanActionById(clonedDto.getScanActionId());
      final String cloudProvider = clonedDto.getCloudStorageProvider();

      // Populate the capture fields for the BIN action type.
      if (cloudProvider.contains("s2b:")) {
        clonedDto.setScanActionType(ScanActionTypeLabelEnum.BIN.toString());
        clonedDto.setIncludeMetadataFile(true);
        // Get the cloudStorageProvider selected, and return the CaptureFields.
        final List<Field> captureFields = getCaptureFields(cloudProvider);
        if (captureFields == null) {
          clonedDto.setUseConfiguration(false);
        } else {
          clonedDto.setUseConfiguration(true);
          clonedDto.setCaptureFields(captureFields);
        }
      }
    }

    // A submitted id that differs from the stored action means the form and the page state
    // describe different actions. The save is refused, and the admin is sent to the list with a
    // warning naming the other action.
    if (clonedDto.getScanActionId() > 0 && clonedDto.getScanActionId() != getScanAction().getId()) {
      // The scan action is refetched to display name in error message
      ScanAction scanAction = scanActionManager.getScanActionById(clonedDto.getScanActionId());
      String displayedLabel = scanAction == null ? "(unknown)" : scanAction.getLabel();
      logger.warn("Unable to save scan action '{}' (Id: {}) when also editing '{}' (Id: {}).",
          displayedLabel, clonedDto.getScanActionId(), getScanAction().getLabel(), getScanAction().getId());

      addErrorMessage(getConcurrentEditWarning(displayedLabel));
      cycle.activate("ScanActionList");
      return;
    }

    // Any error stops the save and re-renders the form with the messages, including errors the
    // form components recorded during rewind.
    validateSubmit(delegate);
    if (delegate.getHasErrors()) {
      return;
    }

    // Null only for a BIN action whose binary config disappeared between render and save.
    final ScanAction scanAction = constructScanActionFromDto(clonedDto);
    if (scanAction == null) {
      // add a banner message telling the admin that the s2b instance is no longer available.
      addWarningMessage(getMessage("error-cla-bin-provider"));
      return;
    }

    // In configuration mode the filtered capture fields are saved with the action as a capture
    // definition. An IOException from that save is shown to the admin and ends the submit.
    if (clonedDto.isUseConfiguration()) {
      try {
        scanActionManager.saveScanAction(scanAction, Capture.fromFields(clonedDto.getFilteredCaptureFields()));
      } catch (IOException e) {
        logger.error("Unable to save scan action '{}' (Id: {}) with external capture definition",
            clonedDto.getLabel(), clonedDto.getScanActionId(), e);
        addErrorMessage(e.getLocalizedMessage());
        return;
      }
    } else {
      scanActionManager.saveScanAction(scanAction);
    }


    // The copy kept its pre-save id, so a negative id still marks a creation even though the saved
    // action now has a real id.
    if (clonedDto.getScanActionId() < 0) {
      logger.debug("ScanAction created, id: {}", scanAction.getId());

      getApplicationLogManager().log(this.getClass(), ApplicationLogLevelEnum.INFORMATION, "ScanActionDetails.created-scan-action",
          new String[]{getPaperCutVisit().getUserName(), scanAction.getLabel()});

      addStatusMessage(getMessage("save-success-configure-access"));

      // An email action is saved even without an SMTP server, but the admin is warned.
      if (ScanActionTypeEnum.isEmailAction(scanAction.getType())) {
        String smtpServer = getConfigManager().getString("notify.smtp.server");
        if (StringUtils.isBlank(smtpServer)) {
          addWarningMessage(getMessage("no-smtp-configured-warning"));
        }
      }

      // Re-render the page after save to show the access control tab
      editScanAction(scanAction.getId(), 1);
    } else {
      logger.debug("ScanAction modified, id: {}", scanAction.getId());
      // After the status message, OK returns to the list and APPLYTEST stays to test the fax
      // connection. Any other button stays on the page with the saved values.
      addStatusMessage(getMessage("save-success"));

      // Redirection or update fax connection status after saving
      switch (getSelectedButton()) {
        case "OK":
          cycle.activate("ScanActionList");
          break;
        case "APPLYTEST":
          updateFaxConnectionStatus();
          break;
        default:
          break;
      }
    }
  }

  // Copies the values of the form matching the DTO's type label back into the DTO. A label outside
  // the four types copies nothing.
  private void populateTypeFormValuesIntoDto(ScanActionDto dto) {
    if (dto.getScanActionTypeLabel() == ScanActionTypeLabelEnum.EMAIL) {
      getScanActionEmailForm().populateValuesToScanActionDto(dto);
    } else if (dto.getScanActionTypeLabel() == ScanActionTypeLabelEnum.FOLDER) {
      getScanActionFolderForm().populateValuesToScanActionDto(dto);
    } else if (dto.getScanActionTypeLabel() == ScanActionTypeLabelEnum.CLOUD) {
      getScanActionCloudForm().populateValuesToScanActionDto(dto);
    } else if (dto.getScanActionTypeLabel() == ScanActionTypeLabelEnum.FAX) {
      getScanActionFaxForm().populateValuesToScanActionDto(dto);
    }
  }

  // Creates the four type forms from the same DTO and fills any empty capture field or
  // configuration list with its defaults. It then pads the Advanced-mode wrapper list to four
  // entries with blank text fields; for example, one existing wrapper gets three blanks.
  private void initScanActionFormValues(ScanActionDto dto) {
    setScanActionEmailForm(new ScanActionEmailForm(dto));
    setScanActionFolderForm(new ScanActionFolderForm(dto));
    setScanActionCloudForm(new ScanActionCloudForm(dto));
    setScanActionFaxForm(new ScanActionFaxForm(dto));

    if (getScanActionEmailForm().getCaptureFields().isEmpty()) {
      getScanActionEmailForm().setCaptureFields(getInteractiveDefaultFields(dto));
    }

    if (getScanActionEmailForm().getConfiguration().isEmpty()) {
      getScanActionEmailForm().setConfiguration(getDefaultEmailConfiguration(dto));
    }

    if (getScanActionFolderForm().getConfiguration().isEmpty()) {
      getScanActionFolderForm().setConfiguration(getDefaultFolderConfiguration(dto));
    }

    if (getScanActionCloudForm().getConfiguration().isEmpty()) {
      getScanActionCloudForm().setConfiguration(getDefaultCloudConfiguration(dto));
    }

    if (getScanActionFaxForm().getConfiguration().isEmpty()) {
      getScanActionFaxForm().setConfiguration(getDefaultFaxConfiguration(dto));
    }

    // The padding is added to the list returned by the DTO, and the list is then set back, so the
    // DTO ends with at least four wrappers.
    List<FieldWrapperForm> list = getScanActionDto().getAdvancedWrapperCaptureFields();
    if (list.size() < 4) {
      for (int i = list.size(); i < 4; i++) {
        list.add(new FieldWrapperForm(new TextField(),
            getUserManager()));
      }
    }
    getScanActionDto().setAdvancedWrapperCaptureFields(list);
  }



  // Builds capture fields from the binary config found by the provider value as given. It returns
  // null when the config is missing or both field labels are empty, which makes the caller turn
  // configuration off. Otherwise each labelled field becomes an editable text field with id
  // 'field1' or 'field2' and its configured default. For example, only a second label gives a
  // one-item list holding 'field2'.
  private List<Field> getCaptureFields(String cloudProvider) {
    final ScanBinaryConfig s2bConfig =  getScanBinaryService().getScanBinaryConfig(cloudProvider);
    if (s2bConfig == null) {
      return null;
    }
    if (s2bConfig.getField1Label().isEmpty() && s2bConfig.getField2Label().isEmpty()) {
      return null;
    }
    final List<Field> captureFields = new ArrayList<>();
    final Field captureField1 = new TextField();
    final Field captureField2 = new TextField();
    // add field1
    if (!s2bConfig.getField1Label().isEmpty()) {
      captureField1.setId("field1");
      captureField1.setLabel(s2bConfig.getField1Label());
      captureField1.setValue(s2bConfig.getField1DefaultValue());
      captureField1.setUserEditable(true);
      captureFields.add(captureField1);
    }
    // add field2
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
   * Reconstruct the ScanActionDto with valid settings to be saved in the next stage
   * @param dto The dto to process
   */
  @VisibleForTesting
  protected ScanActionDto cloneWithValidatedFields(final ScanActionDto dto) {
    final ScanActionDto dtoCopy = dto.copy();

    // A blank default filename is always left for users to type, so the field is forced editable.
    // The subject gets the same treatment below.
    if (StringUtils.isBlank(dtoCopy.getDefaultFileName())) {
      dtoCopy.setEditableFileName(true);
    }

    if (StringUtils.isBlank(dtoCopy.getDefaultSubject())) {
      dtoCopy.setEditableSubject(true);
    }

    // Searchable PDF replaces plain PDF, so only the searchable flag stays on in the copy.
    if (dto.isSearchablePdfOptionEnabled()) {
      dtoCopy.setPdfOptionEnabled(false);
    }

    // A manual fax target means users type the number, so it is forced editable, and a fixed
    // target forbids editing. Any other value leaves the flag as submitted.
    if (dto.getSelectedFaxTarget().equals("TARGET_FAX_MANUAL")) {
      dtoCopy.setEditableFaxNumber(true);
    } else if (dto.getSelectedFaxTarget().equals("TARGET_FAX_FIXED")) {
      dtoCopy.setEditableFaxNumber(false);
    }

    // With compression switched off the level is reset to NONE, so a level picked before the
    // option was unticked is not saved.
    if (!dto.isPdfCompressionOptionEnabled()) {
      dtoCopy.setPdfCompressionLevel(PdfCompressionLevelEnum.NONE);
    }

    return dtoCopy;
  }

  // Formats the fixed fax target. With recipient 'Sales', company 'Head Office' and number
  // '5550100' it gives 'Sales - Head Office (5550100)'. Recipient only gives 'Sales (5550100)',
  // company only gives 'Head Office (5550100)', and neither gives just '5550100'.
  private String createFixedFaxTarget(final ScanActionDto dto) {
    if (StringUtils.isNotBlank(dto.getPresetFaxRecipient())) {
      if (StringUtils.isNotBlank(dto.getPresetFaxCompany())) {
        return String.format("%s - %s (%s)",
            dto.getPresetFaxRecipient(), dto.getPresetFaxCompany(), dto.getPresetFaxNumber());
      } else {
        return String.format("%s (%s)",
            dto.getPresetFaxRecipient(), dto.getPresetFaxNumber());
      }
    } else if (StringUtils.isNotBlank(dto.getPresetFaxCompany())) {
      return String.format("%s (%s)",
          dto.getPresetFaxCompany(), dto.getPresetFaxNumber());
    } else {
      return dto.getPresetFaxNumber();
    }
  }

  // Turns a validated DTO into a ScanAction ready to save, updating the stored action when one
  // exists. It returns null only for a BIN action whose binary config is gone. The mode and the
  // scan settings are read from the page DTO, while everything else comes from the argument.
  @Nullable
  @VisibleForTesting
  protected ScanAction constructScanActionFromDto(final ScanActionDto dto) {
    String label = dto.getLabel();
    String notes = dto.getInputNotes();
    ScanActionTypeLabelEnum type = ScanActionTypeLabelEnum.getEnum(dto.getScanActionType());
    // Advanced mode always treats the target as specified, so its email and folder actions are
    // saved as EMAIL_TO or FOLDER.
    final String selectedTarget = getScanActionDto().getScanActionMode().equals(ScanActionModeEnum.ADVANCED) ?
        "TARGET_SPECIFY" : dto.getSelectedTarget();
    final String selectedFaxTarget = dto.getSelectedFaxTarget();
    final String selectedMailFrom = dto.getSelectedMailFrom();
    final String defaultSubject = dto.getDefaultSubject();
    final String defaultFileName = dto.getDefaultFileName();

    ScanBinaryConfig s2bConfig = null;
    ScanActionTypeEnum actionType = null;
    // Stays 'TARGET_USER' for own-address and own-folder types, and for a fax choice that is
    // neither fixed nor manual. createScanActionBuilder does not set this placeholder as the
    // target of a new action.
    String target = "TARGET_USER";

    if (type.equals(ScanActionTypeLabelEnum.BIN)) {
      s2bConfig = getScanBinaryService().getScanBinaryConfig(dto.getCloudStorageProvider());
      if (s2bConfig == null) {
        // the bin provider has been deleted by another admin.
        return null;
      }
      actionType = ScanActionTypeEnum.BIN;
      target = s2bConfig.getStorageProviderDestination() == null ?
          s2bConfig.getBinaryBaseName() : s2bConfig.getStorageProviderDestination();
    } else if (type.equals(ScanActionTypeLabelEnum.CLOUD)) {
      actionType = ScanActionTypeEnum.CLOUD;
      // Providers other than the document library one use the matching provider's storage path.
      // The fixed default folder is kept when the id is not in the freshly rebuilt list.
      if (!dto.getCloudStorageProvider().equals(S2C_SHAREPOINT_PROVIDER_ID)) {
        target = "/Scans for PaperCut MF";
        // Rebuilt here so the lookup does not depend on what an earlier render loaded. This can
        // also add the no-provider warning.
        initCloudStorageProviders();
        for (CloudStorageProvider provider : cloudStorageProviders) {
          if (dto.getCloudStorageProvider().equals(provider.getId())) {
            target = provider.getStoragePath();
            break;
          }
        }
      } else {
        target = dto.getSharepointDocumentLibraryUrl();
      }
    } else if (type.equals(ScanActionTypeLabelEnum.FAX)) {
      if ("TARGET_FAX_FIXED".equals(selectedFaxTarget)) {
        target = createFixedFaxTarget(dto);
        actionType = ScanActionTypeEnum.FAX_FIXED;

      } else if ("TARGET_FAX_MANUAL".equals(selectedFaxTarget)) {
        target = "TARGET_FAX_MANUAL";
        actionType = ScanActionTypeEnum.FAX_MANUAL;
      }

    } else if ("TARGET_USER".equals(selectedTarget)) {
      actionType = ScanActionTypeLabelEnum.EMAIL.equals(type) ? ScanActionTypeEnum.EMAIL_MY
          : ScanActionTypeEnum.FOLDER_MY;

    } else if ("TARGET_SPECIFY".equals(selectedTarget)) {
      actionType = ScanActionTypeLabelEnum.EMAIL.equals(type) ? ScanActionTypeEnum.EMAIL_TO :
          ScanActionTypeEnum.FOLDER;

      // In configuration mode, the value of the 'email_to' item becomes the target for both email
      // and folder types when such an item exists. It overwrites the typed target in the DTO
      // passed in.
      if (dto.isUseConfiguration()) {
        dto.getConfiguration()
            .stream()
            .filter(configItem -> "email_to".equals(configItem.getKey()))
            .findFirst()
            .map(ScanConfigurationItem::getValue)
            .ifPresent(dto::setInputTarget);
      }

      target = dto.getInputTarget();
    }

    String mailFromOverride = null;
    // The override is saved only when a specific sender was chosen; otherwise null goes to the
    // builder.
    if ("MAIL_FROM_SPECIFY".equals(selectedMailFrom)) {
      mailFromOverride = dto.getMailFromOverride();
    }

    // construct and create/update
    final ScanActionBuilder builder = createScanActionBuilder(label, actionType, target);

    // The builder first calls withoutConfiguration, and configuration items are added back only in
    // configuration mode.
    builder.withoutConfiguration();
    if (dto.isUseConfiguration()) {
      dto.getConfiguration()
          .forEach(configItem -> builder.withConfigurationValue(configItem.getKey(), configItem.getValue()));
    }

    if (ScanActionTypeEnum.isEmailAction(actionType)) {
      builder
          .withActionFieldValue(ActionFieldEnum.SUBJECT, defaultSubject)
          .withActionFieldEditable(ActionFieldEnum.SUBJECT, dto.isEditableSubject());
    }

    // The provider is passed only when the label is CLOUD; otherwise null is passed.
    if (ScanActionTypeEnum.isCloudAction(actionType)) {
      String cloudStorageProvider =
          type.equals(ScanActionTypeLabelEnum.CLOUD) ? dto.getCloudStorageProvider() : null;
      builder.withCloudStorageProvider(cloudStorageProvider);
    }

    if (ScanActionTypeEnum.isFaxAction(actionType)) {
      String faxProvider =
          type.equals(ScanActionTypeLabelEnum.FAX) ? dto.getFaxProvider() : null;
      builder.withFaxProvider(faxProvider);
      builder
          .withActionFieldValue(ActionFieldEnum.FAX_NUMBER, dto.getPresetFaxNumber())
          .withActionFieldValue(ActionFieldEnum.FAX_RECIPIENT, dto.getPresetFaxRecipient())
          .withActionFieldValue(ActionFieldEnum.FAX_COMPANY, dto.getPresetFaxCompany())
          .withActionFieldEditable(ActionFieldEnum.FAX_NUMBER, dto.isEditableFaxNumber())
          .withActionFieldEditable(ActionFieldEnum.FAX_RECIPIENT, dto.isEditableFaxRecipient())
          .withActionFieldEditable(ActionFieldEnum.FAX_COMPANY, dto.isEditableFaxCompany());

      // Settings get positions 0, 1, 2 and so on in list order, so three settings take positions 0
      // to 2.
      int position = 0;
      for (FaxProviderGlobalSetting setting : dto.getFaxProviderGlobalSettings()) {
        builder.withFaxProviderGlobalSetting(position++, setting);
      }
    }

    String defaultDocumentLabel = ScanActionUtils.getFieldLabel(ActionFieldEnum.FILENAME, getLocale());

    // A custom filename label is stored only when it differs from the localized default.
    if (!defaultDocumentLabel.equals(dto.getFileNameLabel())) {
      builder.withActionFieldLabel(ActionFieldEnum.FILENAME, dto.getFileNameLabel());
    }

    // s2bConfig is set here, because the BIN action type is only chosen after the binary config
    // lookup above succeeded.
    if (ScanActionTypeEnum.isBinAction(actionType)) {
      builder.withBinFile(s2bConfig.getBinaryLink());
    }

    // createSettings reads the page DTO rather than the argument, while the output options and
    // field values come from the argument.
    builder
        .withSettings(createSettings())
        .withNonSearchablePdfOutputOptionEnabled(dto.isPdfOptionEnabled())
        .withSearchablePdfOutputOptionEnabled(dto.isSearchablePdfOptionEnabled())
        .withPdfCompressionEnabled(dto.getPdfCompressionLevel().getValue())
        .withEnforcePdfAOutputOptionEnabled(dto.isOutputPdfAOptionEnabled())
        .withJpegOutputOptionEnabled(dto.isJpegOptionEnabled())
        .withTiffOutputOptionEnabled(dto.isTiffOptionEnabled())
        .withDocxOutputOptionEnabled(dto.isDocxOptionEnabled())
        .withRemoveBlankPagesEnabled(dto.isRemoveBlankPages())
        .withSplitOnBlankEnabled(dto.isSplitOnBlankEnabled())
        .withSplitByPageEnabled(dto.isSplitByPageEnabled())
        .withSplitByPageValue(dto.getSplitByPageValue())
        .withNotes(notes)
        .withActionFieldValue(ActionFieldEnum.FILENAME, defaultFileName)
        .withActionFieldEditable(ActionFieldEnum.FILENAME, dto.isEditableFileName())
        .withIncludeMetaData(dto.isIncludeMetadataFile())
        .withIncludeMetaDataJson(dto.isIncludeMetadataJsonFile())
        .withDontArchiveScanJob(dto.isDontArchiveScanJob())
        .withVerifyRegisteredEmail(dto.isVerifyRegisteredEmail())
        .withMailFromOverride(mailFromOverride)
        .withScanActionMode(dto.getScanActionMode());

    return builder.getScanAction();
  }

  // With no stored action, a new object is built in the page locale and gets a target only when
  // the target is not the 'TARGET_USER' placeholder. With a stored action, its label, target and
  // type are overwritten in place and the builder wraps that same object, so the save updates it.
  private ScanActionBuilder createScanActionBuilder(String label, ScanActionTypeEnum actionType, String target) {
    ScanAction scanAction = getScanAction();
    ScanActionBuilder builder;
    if (scanAction == null) {
      // new object
      builder = ScanActionBuilder.newObject(label, actionType, getLocale());
      if (!"TARGET_USER".equals(target)) {
        builder.withTarget(target);
      }
    } else {
      // edit existing
      scanAction.setLabel(label);
      scanAction.setTarget(target);
      scanAction.setType(actionType);
      builder = ScanActionBuilder.withObject(scanAction);
    }
    return builder;
  }

  private boolean isValidFaxAddress(String faxNum) {

    // Only checks that a fax number has been entered
    return StringUtils.isNotBlank(faxNum);
  }

  // Checks only the selected provider's settings, meaning those whose id starts with its prefix.
  // Each needs a non-empty value, and INT settings must parse as an int: '25' passes, while '25a'
  // and '99999999999' fail. With no matching settings the result is true.
  private boolean isValidFaxSettings(final ScanActionDto dto) {
    String connector = dto.getFaxProvider();

    for (FaxProviderGlobalSetting setting : dto.getFaxProviderGlobalSettings()) {
      if (setting.getId().startsWith(ScanAction.getFaxProviderIdPrefix(connector))) {
        if (StringUtils.isEmpty(setting.getValue())) {
          return false;
        }

        if (setting.getDataType() == FaxProviderDataType.INT) {
          try {
            Integer.parseInt(setting.getValue());
          } catch (NumberFormatException e) {
            // invalid number
            return false;
          }
        }
      }
    }
    return true;
  }

  // Component ids differ per type panel, so the type's toString text is put in front of the common
  // name. A label outside the four types leaves the name unchanged.
  private String getCommonCompNameBasedOnType(final ScanActionDto dto, final String commonCompName) {
    String prefixType = "";
    if (dto.getScanActionTypeLabel() == ScanActionTypeLabelEnum.EMAIL) {
      prefixType = ScanActionTypeLabelEnum.EMAIL.toString();
    } else if (dto.getScanActionTypeLabel() == ScanActionTypeLabelEnum.FOLDER) {
      prefixType = ScanActionTypeLabelEnum.FOLDER.toString();
    } else if (dto.getScanActionTypeLabel() == ScanActionTypeLabelEnum.CLOUD) {
      prefixType = ScanActionTypeLabelEnum.CLOUD.toString();
    } else if (dto.getScanActionTypeLabel() == ScanActionTypeLabelEnum.FAX) {
      prefixType = ScanActionTypeLabelEnum.FAX.toString();
    }
    return prefixType + commonCompName;
  }

  // Checks on the capture fields and configuration for Advanced and Interactive modes; Standard
  // mode skips all of them. Each problem becomes an error on the delegate, which stops the save.
  private void sanitiseAndValidateCapturedFields(ValidationDelegate delegate) {
    final ScanActionDto dto = getScanActionDto();
    final List<Field> fields = dto.getFilteredCaptureFields();

    if (getScanActionDto().getScanActionMode().equals(ScanActionModeEnum.STANDARD)) {
      return;
    }

    if (fields.isEmpty()) {
      addError(
          getMessages().getMessage("empty-fields"), delegate, "advancedFieldId");
      return;
    }

    final Set<String> existingFieldIDSet =
        fields.stream().map(Field::getId).collect(Collectors.toSet());

    // A set smaller than the list means at least two fields share an id; for example, ids a, b, a
    // give a set of two.
    if (existingFieldIDSet.size() != fields.size()) {
      addError(
          getMessages().getMessage("field-ids-unique"), delegate, "advancedFieldId");
    }

    // Collects ids that configuration values reference through GENERIC_FIELD_EXPRESSION_PATTERN
    // but that no field defines. Null values are skipped, and each missing id is reported once in
    // quotes, as in 'dept', 'cost'.
    final List<String> invalidFieldExpressions =
        dto.getConfiguration().stream().map(ScanConfigurationItem::getValue).filter(Objects::nonNull)
            .flatMap(val -> {
              final List<String> matches = new ArrayList<>();
              final Matcher matcher = GENERIC_FIELD_EXPRESSION_PATTERN.matcher(val);
              while (matcher.find()) {
                matches.add(matcher.group(1));
              }
              return matches.stream();
            })
            .filter(proposedID -> !existingFieldIDSet.contains(proposedID))
            .distinct()
            .toList();

    if (!invalidFieldExpressions.isEmpty()) {
      addError(
          getMessages()
              .format(
                  "configs-reference-invalid-field-id",
                  String.join(", ",
                      invalidFieldExpressions.stream().map(s -> "'" + s + "'").toList())),
          delegate, "advancedFieldId");
    }

    // Checks for each field. A return inside the lambda only skips to the next field.
    fields.forEach(field -> {
      if (field instanceof final TableOptionTemplate tableField) {

        if (TableOptionSource.CSV.equals(tableField.getSourceEnum())) {
          final String fileName = tableField.getData();
          if (Strings.isBlank(fileName)) {
            addError(
                getMessages().format("data-source-csv-file-is-required", tableField.getId()),
                delegate, "dataSourceFile"
            );
            return;
          }

          // getFileName drops any directories, so 'a.csv' stays 'a.csv' but 'sub/a.csv' becomes
          // 'a.csv' and no longer equals the input, and is refused. The extension check ignores
          // case, so 'A.CSV' passes.
          final String sanitisedFileName = String.valueOf(Paths.get(fileName).getFileName());
          // input string is safe iff the string has no dirs in its path and is a CSV file
          if (!fileName.equals(sanitisedFileName) || !fileName.toLowerCase().endsWith(".csv")) {
            addError(
                getMessages().format("data-source-csv-file-is-required", tableField.getId()),
                delegate, "dataSourceFile"
            );
            return;
          }

          // The name is accepted only when the security configuration resolves it inside an
          // allowed directory.
          if (!isCsvPathAllowedBySecurity(fileName)) {
            addError(
                getMessages().format("csv-path-not-allowed", tableField.getId()),
                delegate, "dataSourceFile"
            );

          }
        }

        if (TableOptionSource.DROPDOWN.equals(tableField.getSourceEnum())) {
          // data holds the dropdowns
          final String dropdownsString = tableField.getData();
          // The dropdown rows are parsed from the field data, and an empty row list is an error.
          final TableOptionDropdown dropdown = new TableOptionDropdown(
              tableField.getLabel(), tableField.getData()
          );

          if (dropdown.getRows(null).isEmpty()) {
            addError(
                getMessages().format("dropdown-options-required", tableField.getId()),
                delegate, "dropdownFieldData"
            );
          }

        }

        if (TableOptionSource.USERS.equals(tableField.getSourceEnum())) {
          // If groups is selected, there must be at least 1 group
          final TableOptionUsers.Data tableUserGroupFilterData = new TableOptionUsers(tableField.getData(), getUserManager()).getData();
          if (tableUserGroupFilterData.getFilter().equals(TableOptionUsersFilterType.Groups)
              && tableUserGroupFilterData.getGroups().isEmpty()) {
              addError(getMessages().format("groups-required", tableField.getId()),delegate, "userGroupsHidden");
          }
        }

      } else if (field.getTemplateName().equalsIgnoreCase("TEXT")) {
        // ensure regex template (if any) is valid and matches any current value
        final String regex = ((TextField) field).getRegex();
        if (StringUtils.isBlank(regex)) {
          return;
        }
        try {
          final Pattern p = Pattern.compile(regex);
          if (StringUtils.isNotBlank(field.getValue()) && !p.matcher(field.getValue()).matches()) {
            logger.debug("Invalid default or current value \"{}\" for text field {}",
                field.getValue(), field.getId());
            addError(
                getMessages().format("bad-default-value-for-regex", field.getValue(), regex, field.getId()),
                delegate, "textRegexValidation"
            );
          }
        } catch (PatternSyntaxException e) {
          logger.debug("Invalid regular expression, {}: {}", regex, e);
          addError(
              getMessages().format("invalid-regex", field.getId(), regex),
              delegate, "textRegexValidation"
          );
        }
      }
    });
  }

  /**
   * @param delegate
   *     if able, add error messages to this delegate
   */
  private void validateSubmit(ValidationDelegate delegate) {
    // Errors that form component validators recorded during rewind are shown first as a page-level
    // message.
    if (delegate.getHasErrors()) {
      addErrorMessage(delegate.getFirstError().toString());
    }

    ScanActionDto dto = getScanActionDto();

    if (StringUtils.isBlank(dto.getLabel())) {
      addError(getMessage("label-required"), delegate, "label");
    }

    sanitiseAndValidateCapturedFields(delegate);

    ScanActionTypeLabelEnum type = ScanActionTypeLabelEnum.getEnum(dto.getScanActionType());

    logWarningForPotentiallyIllegalExpressionsIfRequired(dto);

    // Configuration mode checks the configuration items and field ids, and Standard choices check
    // the filename, its label, the target and the sender instead. The split, compression and file
    // type checks at the end apply in both cases.
    if (dto.isUseConfiguration()) {

      if (dto.getConfiguration().stream().anyMatch(configItem -> StringUtils.isBlank(configItem.getValue()))) {
        addError(getMessage("blank-configuration-value"), delegate, "configValue");
      }

      // Only the first 'filename' item with a prohibited character is reported.
      dto.getConfiguration()
          .stream()
          .filter(configItem -> "filename".equals(configItem.getKey()) && IntegratedScanningFilenameSanitiser.isContainsProhibitedChar(configItem.getValue()))
          .findFirst()
          .ifPresent(configItem ->
            addError(getMessage("prohibited-chars-in-filename"), delegate, "configValue")
          );

      // Every filtered capture field id must pass FIELD_ID_PREDICATE.
      if (!dto.getFilteredCaptureFields().stream().map(Field::getId).allMatch(FIELD_ID_PREDICATE)) {
        addError(getMessage("invalid-field-id"), delegate, "fieldId");
      }
    } else {

      if (IntegratedScanningFilenameSanitiser.isContainsProhibitedChar(dto.getDefaultFileName())) {

        // The error is attached to the filename component of the type panel in use.
        String fieldName = "defaultFileName";
        if (type == ScanActionTypeLabelEnum.EMAIL) {
          fieldName = "defaultEmailFileName";
        } else if (type == ScanActionTypeLabelEnum.FOLDER) {
          fieldName = "defaultFolderFileName";
        } else if (type == ScanActionTypeLabelEnum.CLOUD) {
          fieldName = "defaultCloudFileName";
        } else if (type == ScanActionTypeLabelEnum.FAX) {
          fieldName = "defaultFaxFileName";
        }

        addError(getMessage("prohibited-chars-in-filename"), delegate, fieldName);
      }

      if (StringUtils.isBlank(dto.getFileNameLabel())) {
        addError(getMessage("blank-filename-label"), delegate, getCommonCompNameBasedOnType(dto,"fileNameLabel"));
      }

      // An email target may list several addresses separated by commas or semicolons, and every
      // invalid one is named in the message.
      if ("TARGET_SPECIFY".equals(dto.getSelectedTarget())) {
        String target = dto.getInputTarget();
        if (ScanActionTypeLabelEnum.FOLDER.equals(type) && StringUtils.isBlank(target)) {
          addError(getMessage("custom-target-folder-required"), delegate, getCommonCompNameBasedOnType(dto,"inputTarget"));

        } else if (ScanActionTypeLabelEnum.EMAIL.equals(type)) {
          final List<String> err = getInputEmailTargetErrors(target);
          if (!err.isEmpty()) {
            final String errString = err.stream()
                .map(s -> "\"" + s + "\"")
                .collect(Collectors.joining(", "));
            addError(getMessages().format("invalid-target-email-3", errString), delegate,
                getCommonCompNameBasedOnType(dto,"inputTarget"));
          }
        }
      }

      if ("MAIL_FROM_SPECIFY".equals(dto.getSelectedMailFrom())) {
        String mailFromOverride = dto.getMailFromOverride();
        if (!WebUtils.isValidEmailAddress(mailFromOverride)) {
          addError(getMessage("invalid-from-email"), delegate, "mailFromOverride");
        }
      }
    }

    // Fax checks run only in Standard mode.
    if (ScanActionTypeLabelEnum.FAX.equals(type) // fax-specific validations
            && dto.getScanActionMode() == ScanActionModeEnum.STANDARD
    ) {
      if ("TARGET_FAX_FIXED".equals(dto.getSelectedFaxTarget())) {
        if (!isValidFaxAddress(dto.getPresetFaxNumber())) {
          addError(getMessage("invalid-fax-number"), delegate, "faxNumber");
        }
      }

      if (!isValidFaxSettings(dto)) {
        addError(getMessage("invalid-fax-settings"), delegate, "faxServerSettings");
      }
    }

    // The page count must be a positive int. '3' passes; '0' and '-1' fail as invalid; 'abc' fails
    // through NumberFormatException; an empty value gets its own message.
    if (dto.isSplitByPageEnabled()) {
      // if enabled, the value given must be a positive integer
      final String pageNum = dto.getSplitByPageValue();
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

    // The compression option needs a level other than NONE.
    if (dto.isPdfCompressionOptionEnabled() && dto.getPdfCompressionLevel() == PdfCompressionLevelEnum.NONE) {
      addError(getMessage("pdf-compression-requires"), delegate, "pdfOptionEnabled");
    }

    // JPEG output cannot be combined with the black-and-white colour mode.
    if (FileTypeEnum.JPEG.equals(dto.getFileType()) && ColorModeEnum.BLACK_AND_WHITE.equals(dto.getColorMode())) {
      addError(getMessage("invalid-monochrome-jpeg"), delegate, "colorModeModel");
    }

    // At least one output format must be enabled.
    if (!dto.isAnyFileTypeOptionEnabled()) {
      addError(getMessage("invalid-file-type-selection"), delegate, "pdfOptionEnabled");
    }
  }

  /**
   * Logs a warning for expressions using the variable syntax of the other mode:
   * '%' macro variables in Advanced/Interactive mode, or handlebar variables in Standard mode.
   * @param dto
   *     the dto in question
   */
  @VisibleForTesting
  protected void logWarningForPotentiallyIllegalExpressionsIfRequired(final ScanActionDto dto) {
    // Only logs; it never adds a validation error.
    final ScanActionTypeLabelEnum type = ScanActionTypeLabelEnum.getEnum(dto.getScanActionType());

    if (dto.isUseConfiguration()) {
      dto.getConfiguration().forEach(
          configItem -> {
            String val1 = configItem.getValue();
            if (containsBasicMacroExpressions(val1)) {
              logger.warn(
                  "Scan action '{}' (Id: {}) is in {} mode but its '{}' expression '{}' contains '%' " +
                      "macro variables. Advanced/Interactive modes should use handlebar variables ('{{...}}').",
                  dto.getLabel(), dto.getScanActionId(), dto.getScanActionMode().getName(), configItem.getKey(), val1
              );
            }
          });
    } else {

      // Standard mode always checks the filename, checks the subject for email and fax, and checks
      // the target and sender only when they were specified by the admin.
      final List<Pair<String, String>> standardFieldsToCheck = new ArrayList<>();
      standardFieldsToCheck.add(Pair.from("filename", dto.getDefaultFileName()));

      if (ScanActionTypeLabelEnum.EMAIL.equals(type) || ScanActionTypeLabelEnum.FAX.equals(type)) {
        standardFieldsToCheck.add(Pair.from("subject", dto.getDefaultSubject()));
      }

      if ("TARGET_SPECIFY".equals(dto.getSelectedTarget())) {
        standardFieldsToCheck.add(Pair.from("target", dto.getInputTarget()));
      }

      if ("MAIL_FROM_SPECIFY".equals(dto.getSelectedMailFrom())) {
        standardFieldsToCheck.add(Pair.from("mailFrom", dto.getMailFromOverride()));
      }

      for (Pair<String, String> fieldToCheck : standardFieldsToCheck) {
        String val = fieldToCheck.get1();
        if (containsHandlebarExpressions(val)) {
          logger.warn(
              "Scan action '{}' (Id: {}) is in Standard mode but its '{}' expression '{}' contains " +
                  "handlebar variables ('{{...}}'). Standard mode only supports '%' macro variables.",
              dto.getLabel(), dto.getScanActionId(), fieldToCheck.get0(), val
          );
        }
      }
    }
  }

  // True when a '%name%' token appears whose name starts with a letter or underscore.
  // 'scan_%user%' matches, '% date %' does not. String.matches needs the whole string to fit,
  // hence the leading and trailing '.*'.
  private static boolean containsBasicMacroExpressions(final String val) {
    // space around things like the date string shouldn't count
    return StringUtils.isNotBlank(val) && val.matches(".*%[a-zA-Z_][a-zA-Z0-9_]*%.*");
  }

  // True when '{{' and '}}' enclose at least one character, as in 'scan_{{date}}'; '{{}}' does not
  // count.
  private static boolean containsHandlebarExpressions(final String val) {
    return StringUtils.isNotBlank(val) && val.matches(".*\\{\\{.+}}.*");
  }

  // Returns a list with the invalid e-mails, or an empty list if everything is valid.
  private List<String> getInputEmailTargetErrors(String emails) {
    // Splits on commas and semicolons, trims, drops blanks, lowercases and removes duplicates,
    // then partitions by address validity and returns the invalid side. For example 'bad; BAD' is
    // checked once as 'bad'. A string with no entries gives an empty list.
    return Arrays.stream(emails.split("[,;]"))
        .map(String::trim)
        .filter(StringUtils::isNotBlank)
        .map(String::toLowerCase)
        .distinct()
        .collect(Collectors.partitioningBy(WebUtils::isValidEmailAddress))
        .get(false);
  }

  /**
   * Check if the CSV (with the path in case of error handling) exists
   * It must be under *one* of the allowed directories
   * @param path
   *     raw string to the path
   * @return
   *     whether the CSV exists in any allowed path
   */
  @VisibleForTesting
  protected boolean isCsvPathAllowedBySecurity(final String path) {
    // Reduces the input to its last name component and asks the security configuration to resolve
    // it. A blank input or name, or any exception while parsing, gives false.
    if (StringUtils.isBlank(path)) {
      return false;
    }

    try {
      final String fileName = new File(path).getName();
      if (StringUtils.isBlank(fileName)) {
        return false;
      }

      return csvFileExistsInAllowedPath(fileName);
    } catch (Exception e) {
      logger.error("Error parsing input path string into a valid file name: ", e);
      return false;
    }
  }

  /**
   * Retrieve allowed directories in  PC config.
   * Visible for testing
   *
   * @return
   *   list of directories (no guarantee entries are valid)
   */
  @VisibleForTesting
  protected List<String> getAllowedCsvPaths() {
    return SecurityConfig.getAdvancedScanAllowedDirectoryList();
  }

  /**
   * Individual csv path traversal check
   *
   * @param fileName
   *     name of the target csv file
   * @return
   *     whether the path exists in the security-defined allowed paths
   */
  private boolean csvFileExistsInAllowedPath(final String fileName) {
    // A non-blank resolved path means the file was found under an allowed directory.
    return StringUtils.isNotBlank(SecurityConfig.getValidPathForCsv(fileName));
  }

  @VisibleForTesting
  protected boolean fileExists(final Path path) {
    return path.toFile().exists();
  }

  public void cancelCreate(IRequestCycle cycle) {
    cycle.activate("ScanActionList");
  }

  public boolean isEmailScanActionType() {
    final String scanActionType = getScanActionDto().getScanActionType();
    return ScanActionTypeLabelEnum.EMAIL.getName().equals(scanActionType);
  }
  public boolean isFolderScanActionType() {
    final String scanActionType = getScanActionDto().getScanActionType();
    return ScanActionTypeLabelEnum.FOLDER.getName().equals(scanActionType);
  }
  public boolean isCloudScanActionType() {
    final String scanActionType = getScanActionDto().getScanActionType();
    return ScanActionTypeLabelEnum.CLOUD.getName().equals(scanActionType);
  }
  public boolean isFaxScanActionType() {
    final String scanActionType = getScanActionDto().getScanActionType();
    return ScanActionTypeLabelEnum.FAX.getName().equals(scanActionType);
  }

  public boolean isCloudServicesActivated() {
    return getCloudServicesActivation().isActivated();
  }

  // Reactivation is needed only while cloud services are inactive. With on-prem DocProc only cloud
  // actions need them; otherwise actions supporting OCR need them too.
  public boolean isCloudServicesNeedReactivating() {
    if (isCloudServicesActivated()) return false;

    if (DocProcServerMode.ON_PREM == DocProcServerMode.readFromConfig(getConfigManager())) {
      return isCloudScanActionType();
    }

    return isOCRRequired() || isCloudScanActionType();
  }

  public boolean isOCRRequired() {
    final ScanAction scanAction = getScanAction();
    // New actions never count as requiring OCR here, because no stored action exists yet.
    return scanAction != null && scanAction.isOcrSupported();
  }

  public boolean isCloudStorageProviderAvailable() {
    return (cloudStorageProviders != null && !cloudStorageProviders.isEmpty());
  }

  public boolean isFaxProviderAvailable() {
    return !getFaxProviderManager().getProviders().isEmpty();
  }

  // True when either deskew or despeckle is enabled in configuration.
  public boolean isDocProcRequiredGlobally() {
    return getConfigManager().getBoolean("system.scan.docproc.deskew")
        || getConfigManager().getBoolean("system.scan.docproc.despeckle");
  }

  public boolean isDocProcRequired() {
    return getScanActionDto().isDocProcRequired();
  }

  // Also true when the DTO's own options need DocProc.
  public boolean isAdditionalDocProcRequired() {
    return isDocProcRequiredGlobally() || getScanActionDto().isAdditionalDocProcRequired();
  }

  // The values are the constants that the DTO and constructScanActionFromDto compare against; the
  // labels are localized messages in the same order. The other fixed selection models below follow
  // the same pattern.
  public IPropertySelectionModel getSelectMailTargetItems() {
    String[] values = {"TARGET_USER", "TARGET_SPECIFY"};
    String[] labels = {getMessage("destination-email-user"), getMessage("destination-email-specify-2")};
    return new ValueAndLabelSelectionModel(values, labels);
  }

  public IPropertySelectionModel getSelectMailFromItems() {
    String[] values = {"MAIL_FROM_USER", "MAIL_FROM_SPECIFY"};
    String[] labels = {getMessage("from-email-user"), getMessage("from-email-specify")};
    return new ValueAndLabelSelectionModel(values, labels);
  }

  public IPropertySelectionModel getAdvancedFieldTemplateTypes() {

    String[] values = {
        AdvancedFieldType.TEXT.getName(),
        AdvancedFieldType.NUMBER.getName(),
        AdvancedFieldType.TABLE_DROPDOWN.getName(),
        AdvancedFieldType.TABLE_CSV.getName(),
        AdvancedFieldType.TABLE_USERS.getName()
    };
    String[] labels = {
        getMessage("text"), getMessage("number"), getMessage("dropdown"), getMessage("data-source-lookup"),
        getMessage("user-lookup")
    };
    return new ValueAndLabelSelectionModel(values, labels);
  }

  public IPropertySelectionModel getTableUsersFilterTypes() {
    String[] values = {
        TableOptionUsersFilterType.All.getName(),
        TableOptionUsersFilterType.Groups.getName()};
    String[] labels = {getMessage("all"), getMessage("groups")};
    return new ValueAndLabelSelectionModel(values, labels);
  }

  public IPropertySelectionModel getSelectRecipientOptionItems() {
    String[] values = {"TARGET_FAX_FIXED", "TARGET_FAX_MANUAL"};
    String[] labels = {getMessage("fax-fixed-dest"), getMessage("fax-manual-dest")};
    return new ValueAndLabelSelectionModel(values, labels);
  }

  public IPropertySelectionModel getOrientationModel() {
    return new LocalizedEnumPropertySelectionModel(
        OrientationEnum.getEnumList(), getLocale(), false);
  }

  public IPropertySelectionModel getDuplexModeModel() {
    return new LocalizedEnumPropertySelectionModel(
        DuplexModeEnum.getEnumList(), getLocale(), false);
  }

  public IPropertySelectionModel getPaperSizeModel() {
    // Only the locale-specific supported paper sizes are offered
    return new LocalizedEnumPropertySelectionModel(
        ScanSettingsFactory.getLocaleSpecificSupportedPaperSizes(), getLocale(), false);
  }

  public IPropertySelectionModel getFileTypeModel() {
    return new LocalizedEnumPropertySelectionModel(
        FileTypeEnum.getEnumList(), getLocale(), false);
  }

  public IPropertySelectionModel getResolutionModel() {
    return new LocalizedEnumPropertySelectionModel(
        DPIEnum.getEnumList(), getLocale(), false);
  }

  public IPropertySelectionModel getColorModeModel() {
    return new LocalizedEnumPropertySelectionModel(
        ColorModeEnum.getEnumList(), getLocale(), false);
  }

  // Labels and values are taken in the same order from the provider list, so an empty list gives
  // an empty dropdown.
  public IPropertySelectionModel getCloudStorageProviderModel() {
    List<String> labels = cloudStorageProviders.stream()
        .map(CloudStorageProvider::getName).collect(Collectors.toList());
    List<String> values = cloudStorageProviders.stream()
        .map(CloudStorageProvider::getId).collect(Collectors.toList());

    return getPropertySelectionModel(labels, values);
  }

  // Sorts the 'generic' connector first, because false orders before true, and the rest by name.
  // The values are the connector ids.
  public IPropertySelectionModel getFaxProviderModel() {
    List<FaxProvider> sortedProviders =
        getFaxProviderManager()
            .getProviders()
            .stream()
            .sorted(Comparator.comparing((FaxProvider f) -> !"generic".equalsIgnoreCase(f.getConnector()))
                .thenComparing(FaxProvider::getName))
            .toList();
    List<String> labels = sortedProviders.stream()
        .map(FaxProvider::getName).collect(Collectors.toList());
    List<String> values = sortedProviders.stream()
        .map(FaxProvider::getConnector).collect(Collectors.toList());

    return getPropertySelectionModel(labels, values);
  }

  // Enum-type fax settings use their allowed values as both labels and values.
  public IPropertySelectionModel getFaxSettingsEnumModel(FaxProviderGlobalSetting setting) {
    List<String> labels = setting.getValueList();
    List<String> values = setting.getValueList();

    return getPropertySelectionModel(labels, values);
  }

  // Minimal selection model over two parallel lists, which must have the same length.
  // translateValue returns the submitted string unchanged, so the bound property receives the
  // option value itself.
  private IPropertySelectionModel getPropertySelectionModel(final List<String> labels, final List<String> values) {
    return new IPropertySelectionModel() {
      @Override
      public int getOptionCount() {
        return values.size();
      }

      @Override
      public Object getOption(int i) {
        return values.get(i);
      }

      @Override
      public String getLabel(int i) {
        return labels.get(i);
      }

      @Override
      public String getValue(int i) {
        return values.get(i);
      }

      @Override
      public Object translateValue(String s) {
        return s;
      }
    };
  }

  public List<CloudStorageProvider> getCloudStorageProviderList() {
    return cloudStorageProviders;
  }

  // The stored action's label, or empty for a new action.
  public String formatTitle() {
    return (null != getScanAction()) ? getScanAction().getLabel() : "";

  }

  // Builds the saved scan settings from the page DTO as value and editable pairs keyed by each
  // enum's mapping key. Duplex, orientation and paper size are always editable, and resolution and
  // colour mode follow their flags. File type is editable only when more than one output format is
  // enabled.
  private ScanActionSettings createSettings() {
    final ScanActionDto dto = getScanActionDto();

    final boolean fileTypeIsEditable = getScanActionDto().isMoreThanOneFileTypeOptionEnabled();
    final Map<String, Pair<? extends org.apache.commons.lang.enums.Enum, Boolean>> settingsMap = ImmutableMap
        .<String, Pair<? extends org.apache.commons.lang.enums.Enum, Boolean>>builder()
        .put(DuplexModeEnum.getMappingKey(), Pair.from(dto.getDuplexMode(), Boolean.TRUE))
        .put(DPIEnum.getMappingKey(), Pair.from(dto.getResolution(), dto.isEditableResolution()))
        .put(FileTypeEnum.getMappingKey(), Pair.from(dto.getFileType(), fileTypeIsEditable))
        .put(ColorModeEnum.getMappingKey(), Pair.from(dto.getColorMode(), dto.isEditableColorMode()))
        .put(OrientationEnum.getMappingKey(), Pair.from(dto.getOrientation(), Boolean.TRUE))
        .put(PaperSizeEnum.getMappingKey(), Pair.from(dto.getPaperSize(), Boolean.TRUE)).build();
    return ScanSettingsFactory.fromPairMap(settingsMap);

  }

  // Two tabs, in the order showTab indexes them: 0 for details, 1 for access.
  public List<String> getTabLabels() {
    List<String> l = new ArrayList<>(2);
    l.add(getMessage("tab.scan-action-details"));
    l.add(getMessage("tab.access"));
    return l;
  }

  // New actions, with an id below zero, get the access tab disabled until their first save; any
  // other id enables both tabs.
  public List<Boolean> getTabEnabledStatus() {
    List<Boolean> l = new ArrayList<>();
    if (getScanActionDto().getScanActionId() < 0) {
      l.add(Boolean.TRUE);
      l.add(Boolean.FALSE);
    } else {
      l.add(Boolean.TRUE);
      l.add(Boolean.TRUE);
    }

    return l;
  }

  public void showTab(int tabIndex) {

    TabPanel tabPanel = (TabPanel) getComponent("scanActionTabs");
    tabPanel.setSelectedTabIndex(tabIndex);
  }

  // The first service parameter must be an Integer tab index; any other type raises
  // ClassCastException.
  public void directLinkSelectTab(IRequestCycle cycle) {
    Object[] parameters = cycle.getServiceParameters();
    showTab((Integer) parameters[0]);
  }

  // Puts the allowed CSV directory list into the tooltip message.
  public String getCsvFilenameTooltip() {
   return getMessages().format("default-filename-directory",
       SecurityConfig.getAdvancedScanAllowedDirectoryList()
   );
  }

  public void backToScanActionList(IRequestCycle cycle) {
    cycle.activate("ScanActionList");
  }

  // Reset the cloud storage providers when the page is initialized
  protected void initialize() {
    cloudStorageProviders = new ArrayList<>();
  }

  /**
   * URL validator that also requires a SharePoint domain when the SharePoint provider is selected.
   */
  @SuppressWarnings("PublicInnerClass")
  public static class SharePointDocumentLibraryUrlValidator extends UrlValidator {
    /**
     * The whole host must end in '.sharepoint.' plus one of the listed suffixes. A host ending in
     * '.sharepoint.com' passes; one ending in '.sharepoint.org', or one with more labels after the
     * suffix, fails.
     */
    private static final Pattern sharePointUrlPattern =
        Pattern.compile(".*\\.sharepoint\\.(com|de|cn|us|mil-us)");

    @Nullable
    @Override
    public Object toObject(final IFormComponent field, final String input)
        throws ValidatorException {
      // Workaround: If the selected provider isn't sharepoint we remove the required flag to ensure it doesn't throw an exception for an
      // invalid SharePoint URL
      setRequired(false);

      // Workaround: Unfortunately the protected _component (IFormComponent) isn't accessible from this class, and we need it to query which cloud
      // provider has been selected.
      // Using getPage from field to get the current page and cast it to the right type is the workaround.
      if (field.getPage() instanceof ScanActionDetails) {
        ScanActionDetails page = (ScanActionDetails) field.getPage();
        final String cloudProvider = page.getScanActionDto().getCloudStorageProvider();
        if (cloudProvider != null && cloudProvider.equals(S2C_SHAREPOINT_PROVIDER_ID)) {
          // The SharePoint provider has been selected so the URL is required
          setRequired(true);
        }
      }
      // Base URL validation. With the required flag off and empty input it returns null, and the
      // domain check is skipped.
      Object validatedObject = super.toObject(field, input);
      if (validatedObject == null) return null; // empty input when not required

      // Parsing here only extracts the host, and a parse failure is reported as a URL format
      // error.
      try {
        final URL url = new URL(input);

        if (!sharePointUrlPattern.matcher(url.getHost()).matches()) {
          throw new ValidatorException(field.getPage().getMessage("sharepoint-document-library-url-invalid-domain"));
        }
      } catch (MalformedURLException e) {
        throw new ValidatorException(
            buildInvalidUrlFormatMessage(field), ValidationConstraint.URL_FORMAT
        );
      }

      return validatedObject;
    }
  }

  // Gson serializes the provider meta-file support data to JSON for the page script.
  public String getCloudProvidersSupportMetaFilesJsonData() {
    final Gson gson = new Gson();
    return gson.toJson(CloudStorageProvider.SUPPORTED_META_FILES);
  }

  // Shown only when the scan archive manager reports both the feature and archiving as enabled.
  public boolean showScanArchivingToggle() {
    return getScanArchiveManager().isFeatureAndScanArchivingEnabled();
  }

  // Shown only when the configuration value is 'Y' in any case; the default is 'N'.
  public boolean showVerifyRegisteredEmail() {
    return "Y".equalsIgnoreCase(
        getConfigManager().getStringWithDefault("system.scan.cloud.verify-registered-email.experimental", "N")
    );
  }

  // Fetched from the application context on each call, unlike the services injected through
  // abstract accessors.
  private ScanArchiveManager getScanArchiveManager() {
    return ApplicationContextBeanProvider.getBean(ScanArchiveManager.class);
  }

  public String getFileNameLabel() {
    return getScanActionDto().getFileNameLabel();
  }

  private String getCurrentMetadataMode() {
    return getScanActionDto().getScanActionMode().getName();
  }

  // Gives the CSS class 'active' when the mode name equals the DTO's current mode, and an empty
  // class otherwise.
  public String getActiveClassBasedOnMetadataMode(final String mode) {
    if (mode.equals(getCurrentMetadataMode())) {
      return "active";
    }

    return "";
  }

  // Used between template items: in a three-item list, index 1 has a next item and index 2 does
  // not.
  public boolean hasNextItem(final int index, final List<ScanConfigurationItem> configuration) {
    return index + 1 < configuration.size();
  }

  public IPropertySelectionModel getSelectFolderTargetItems() {
    String[] values = {"TARGET_USER", "TARGET_SPECIFY"};
    String[] labels = {getMessage("destination-folder-user"), getMessage("destination-folder-specify")};
    return new ValueAndLabelSelectionModel(values, labels);
  }

  // Saved actions have positive ids; 0 or below counts as a new form.
  public boolean isDetailForm() {
    return getScanActionDto().getScanActionId() > 0;
  }
  public boolean isNewForm() {
    return !isDetailForm();
  }

  // Compares enums, so any string that getEnum maps to the DTO's type label counts as current.
  public boolean isCurrentScanActionType(String scanActionType) {
    return getScanActionDto().getScanActionTypeLabel() == ScanActionTypeLabelEnum.getEnum(scanActionType);
  }

  private void setScanActionScanMode(final ScanActionModeEnum mode) {
    if (getScanAction() != null) {
      ScanActionUtils.setActionAttributes(
          getScanAction(),
          "scan-action-mode",
          mode.getName(),
          1000
      );
    }
  }

  // Maps each supported system group name to its localized display name and serializes the map
  // with Jackson. Collectors.toMap throws IllegalStateException if a name repeats.
  public String getSystemGroupsForUsersLookupAsJson() throws JsonProcessingException {
    Map<String, String> groupMap = UserUtils.getSupportedFilterSystemGroups()
        .stream()
        .collect(Collectors.toMap(
            groupName -> groupName,
            groupName -> Group.getDisplayName(groupName, getLocale())
        ));
    ObjectMapper objectMapper = new ObjectMapper();
    return objectMapper.writeValueAsString(groupMap);

  }

  // Comma-separated localized names of the groups chosen in a users-lookup field.
  public String getTranslatedGroupsName(final FieldWrapperForm fieldWrapper) {
    return Strings.join(fieldWrapper
        .getTableUsersFilterGroupsList()
        .stream()
        .map(g -> Group.getDisplayName(g, getLocale()))
        .collect(Collectors.toList()), ", ");

  }

  public List<String> getSupportedUserLookupFieldsParams() {
    return List.of(
        TableOptionUsersParameter.EMAIL.getFieldName(),
        TableOptionUsersParameter.FULL_NAME.getFieldName(),
        TableOptionUsersParameter.HOME_DIRECTORY.getFieldName()
    );
  }

  // True only when the EXTRA_FAX_CONNECTOR entitlement is not unlimited and has no extra count,
  // since an absent count reads as 0.
  public boolean isServerUnlicensedForAdvancedScanning() {
    LicenseManager.License license = LicenseUtils.getLicenceWithoutChecks(getConfigManager());
    return !license.isUnlimited(Entitlement.EXTRA_FAX_CONNECTOR)
        && license.getExtraValue(Entitlement.EXTRA_FAX_CONNECTOR.id(), 0) == 0;
  }

  // False for new and non-cloud actions. Otherwise it reports whether the license is not eligible
  // for cloud services.
  public boolean isCloudActionAndUnlicensed() {
    if (getScanAction() == null) return false;

    if (!ScanActionTypeEnum.isCloudAction(getScanAction().getType())) return false;

    LicenseManager.License license = LicenseUtils.getLicenceWithoutChecks(getConfigManager());
    return !LicenseUtils.isLicenseEligibleForCloudServices(license);
  }

  // Only actions needing DocProc while DocProc is not on-prem are checked against the cloud
  // DocProc license; everything else gives false.
  public boolean isCloudDocProcAndUnlicensed() {
    if (getScanAction() == null) return false;

    if (getScanAction().isDocProcRequired()
        && !DocProcServerMode.ON_PREM.equals(DocProcServerMode.readFromConfig(getConfigManager()))
    ) {
      LicenseManager.License license =
          LicenseUtils.getLicenceWithoutChecks(getConfigManager());

      return !LicenseUtils.isLicenseEligibleForCloudDocProc(license);
    }

    return false;
  }

  // Configured means at least one DocProc server is registered.
  public boolean isSelfHostedDocProcConfigured() {
    return !getDocProcServerRepository().getDocProcServers().isEmpty();
  }

  public boolean isSelfHostedDocProcReachable() {
    // reachable if at least one DocProc server has workers available to process the scan job
    List<DocProcServer> servers = getDocProcServerRepository().getDocProcServers();
    // An empty server list gives false.
    return servers.stream().anyMatch(s -> s.getNumberOfWorkers() > 0);
  }

  // The message text passes through WebUtils.sanitizeHtmlContent before the template outputs it,
  // and the next method does the same.
  public String getAdvancedMetadataDescriptionPart31() {
    String rawLabel = getMessage("advanced-metadata-description-part-3-1");
    return WebUtils.sanitizeHtmlContent(rawLabel);
  }

  public String getEmailInteractiveMetadataDescriptionContent51() {
    String rawLabel = getMessage("email-interactive-metadata-description-content-5-1");
    return WebUtils.sanitizeHtmlContent(rawLabel);
  }
}
