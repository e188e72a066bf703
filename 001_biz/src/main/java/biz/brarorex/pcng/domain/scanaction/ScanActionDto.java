/*
 * Holds the editable settings of one scan action as a mutable bean: destination, fax presets,
 * subject and file naming, output format, image options, batch splitting, access lists and capture
 * fields. Several getters fill in or derive values instead of returning the raw field: the file
 * type falls back to PDF, a null mode is replaced by STANDARD, the configuration list is created
 * on first read, and the batch split mode is computed from two flags. Capture fields exist in two
 * forms, a plain Field list and a FieldWrapperForm list used in ADVANCED mode.
 * applyAdvancedCaptureFields writes the wrapper list back into the Field list, so it must run
 * after the wrappers are edited and before the plain list is read. Boolean helpers condense the
 * format flags into answers such as whether OCR or further document processing is needed.
 */
package biz.brarorex.pcng.domain.scanaction;

import biz.brarorex.pcng.domain.ScanActionModeEnum;
import biz.brarorex.pcng.domain.ScanActionTypeLabelEnum;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.scan.FaxProviderGlobalSetting;

import com.google.common.base.Strings;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PdfCompressionLevelEnum;
import com.papercut.server.lang.scan.BatchSplitModeEnum;
import com.papercut.server.lang.scan.ColorModeEnum;
import com.papercut.server.lang.scan.DPIEnum;
import com.papercut.server.lang.scan.DuplexModeEnum;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.OrientationEnum;
import com.papercut.server.lang.scan.template.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Several getters write fields (scanActionMode, advancedWrapperCaptureFields, configuration), so
 * even read-only use changes the object's state.
 */
public class ScanActionDto {
  public static final int MAX_CAPTURE_FIELDS = 3;
  public static final int OLD_MAX_CAPTURE_FIELDS = 2;
  /**
   * Advanced scan actions support up to 4 capture fields.
   */
  public static final int MAX_CAPTURE_ADVANCED_FIELDS = 4;

  /**
   * The user manager is kept only to build FieldWrapperForm wrappers in
   * getAdvancedWrapperCaptureFields, and copy passes the same instance on.
   */
  public ScanActionDto(UserManager userManager) {
    this.userManager = userManager;
  }

  /**
   * Makes a shallow duplicate by assigning every field directly, so the lists (fax settings,
   * capture fields, configuration, wrappers) are the same objects in both instances and a change
   * to one list shows in the other. Raw fields are copied rather than getters, so a null file type
   * or null mode stays null in the copy.
   */
  public ScanActionDto copy() {
    ScanActionDto scanActionDtoCopy = new ScanActionDto(this.userManager);
    scanActionDtoCopy.scanActionId = this.scanActionId;
    scanActionDtoCopy.label = this.label;
    scanActionDtoCopy.inputNotes = this.inputNotes;
    scanActionDtoCopy.inputTarget = this.inputTarget;
    scanActionDtoCopy.scanActionType = this.scanActionType;
    scanActionDtoCopy.cloudStorageProvider = this.cloudStorageProvider;
    scanActionDtoCopy.faxProvider = this.faxProvider;
    scanActionDtoCopy.presetFaxNumber = this.presetFaxNumber;
    scanActionDtoCopy.presetFaxRecipient = this.presetFaxRecipient;
    scanActionDtoCopy.presetFaxCompany = this.presetFaxCompany;
    scanActionDtoCopy.editableFaxNumber = this.editableFaxNumber;
    scanActionDtoCopy.editableFaxRecipient = this.editableFaxRecipient;
    scanActionDtoCopy.editableFaxCompany = this.editableFaxCompany;
    scanActionDtoCopy.faxProviderGlobalSettings = this.faxProviderGlobalSettings;
    scanActionDtoCopy.selectedTarget = this.selectedTarget;
    scanActionDtoCopy.selectedFaxTarget = this.selectedFaxTarget;
    scanActionDtoCopy.defaultSubject = this.defaultSubject;
    scanActionDtoCopy.editableSubject = this.editableSubject;
    scanActionDtoCopy.editableFileName = this.editableFileName;
    scanActionDtoCopy.defaultFileName = this.defaultFileName;
    scanActionDtoCopy.fileNameLabel = this.fileNameLabel;
    scanActionDtoCopy.orientation = this.orientation;
    scanActionDtoCopy.duplexMode = this.duplexMode;
    scanActionDtoCopy.paperSize = this.paperSize;
    // The raw field is copied, so a null file type stays null here even though getFileType reports
    // PDF for it.
    scanActionDtoCopy.fileType = this.fileType;
    scanActionDtoCopy.pdfOptionEnabled = this.pdfOptionEnabled;
    scanActionDtoCopy.jpegOptionEnabled = this.jpegOptionEnabled;
    scanActionDtoCopy.tiffOptionEnabled = this.tiffOptionEnabled;
    scanActionDtoCopy.searchablePdfOptionEnabled = this.searchablePdfOptionEnabled;
    scanActionDtoCopy.pdfCompressionLevel = this.pdfCompressionLevel;
    scanActionDtoCopy.pdfCompressionOptionEnabled = this.pdfCompressionOptionEnabled;
    scanActionDtoCopy.outputPdfAOptionEnabled = this.outputPdfAOptionEnabled;
    scanActionDtoCopy.docxOptionEnabled = this.docxOptionEnabled;
    scanActionDtoCopy.resolution = this.resolution;
    scanActionDtoCopy.colorMode = this.colorMode;
    scanActionDtoCopy.batchSplitMode = this.batchSplitMode;
    scanActionDtoCopy.editableColorMode = this.editableColorMode;
    scanActionDtoCopy.editableResolution = this.editableResolution;
    scanActionDtoCopy.removeBlankPages = this.removeBlankPages;
    scanActionDtoCopy.splitOnBlankEnabled = this.splitOnBlankEnabled;
    scanActionDtoCopy.splitByPageEnabled = this.splitByPageEnabled;
    scanActionDtoCopy.splitByPageValue = this.splitByPageValue;
    scanActionDtoCopy.includeMetadataFile = this.includeMetadataFile;
    scanActionDtoCopy.includeMetadataJsonFile = this.includeMetadataJsonFile;
    scanActionDtoCopy.dontArchiveScanJob = this.dontArchiveScanJob;
    scanActionDtoCopy.userGroups = this.userGroups;
    scanActionDtoCopy.users = this.users;
    scanActionDtoCopy.selectedMailFrom = this.selectedMailFrom;
    scanActionDtoCopy.mailFromOverride = this.mailFromOverride;
    scanActionDtoCopy.sharepointDocumentLibraryUrl = this.sharepointDocumentLibraryUrl;
    scanActionDtoCopy.useConfiguration = this.useConfiguration;
    scanActionDtoCopy.captureFields = this.captureFields;
    scanActionDtoCopy.configuration = this.configuration;
    // A null mode is copied as null; the copy's getScanActionMode turns it into STANDARD on first
    // read.
    scanActionDtoCopy.scanActionMode = this.scanActionMode;
    scanActionDtoCopy.advancedWrapperCaptureFields = this.advancedWrapperCaptureFields;
    scanActionDtoCopy.verifyRegisteredEmail = this.verifyRegisteredEmail;

    return scanActionDtoCopy;
  }

  private long scanActionId;
  private String label;
  private String inputNotes;
  private String inputTarget;
  private String scanActionType;
  private String cloudStorageProvider;
  private String faxProvider;
  private String selectedTarget;
  private String selectedFaxTarget;
  private String defaultSubject;
  private boolean editableSubject;
  private boolean editableFileName;
  private String defaultFileName;
  private String presetFaxNumber;
  private String presetFaxRecipient;
  private String presetFaxCompany;
  private boolean editableFaxNumber;
  private boolean editableFaxRecipient;
  private boolean editableFaxCompany;
  private List<FaxProviderGlobalSetting> faxProviderGlobalSettings;
  private String fileNameLabel;
  private OrientationEnum orientation;
  private DuplexModeEnum duplexMode;
  private PaperSizeEnum paperSize;
  private boolean pdfOptionEnabled;
  private boolean searchablePdfOptionEnabled;
  private PdfCompressionLevelEnum pdfCompressionLevel;
  private boolean pdfCompressionOptionEnabled;
  private boolean outputPdfAOptionEnabled;
  private boolean jpegOptionEnabled;
  private boolean tiffOptionEnabled;
  private boolean docxOptionEnabled;
  private FileTypeEnum fileType;
  private DPIEnum resolution;
  private ColorModeEnum colorMode;
  private boolean removeBlankPages;
  /**
   * Stored by setBatchSplitMode but never read by getBatchSplitMode, which derives the mode from
   * splitOnBlankEnabled and splitByPageEnabled.
   */
  private BatchSplitModeEnum batchSplitMode;
  private boolean splitOnBlankEnabled;
  private boolean splitByPageEnabled;
  private String splitByPageValue;
  private boolean editableColorMode;
  private boolean editableResolution;
  private boolean includeMetadataFile;
  private boolean includeMetadataJsonFile;
  private boolean dontArchiveScanJob;
  private String userGroups;
  private String users;
  private String selectedMailFrom;
  private String mailFromOverride;
  private String sharepointDocumentLibraryUrl;
  /**
   * Set through setUseConfiguration or from the chosen mode in setScanActionModeStr;
   * setScanActionMode leaves it unchanged.
   */
  private boolean useConfiguration;

  /**
   * The plain capture field list, which applyAdvancedCaptureFields overwrites in ADVANCED mode.
   */
  private List<Field> captureFields;
  private List<ScanConfigurationItem> configuration;
  private ScanActionModeEnum scanActionMode;

  /**
   * Null until getAdvancedWrapperCaptureFields first runs, which then builds and caches it.
   */
  private List<FieldWrapperForm> advancedWrapperCaptureFields;
  private boolean verifyRegisteredEmail;
  private final UserManager userManager;

  /**
   * A key and label pair with a changeable value; key and label are fixed at construction, only
   * value can change.
   */
  public static final class ScanConfigurationItem {
    /**
     * The value starts as null when this constructor is used.
     */
    public ScanConfigurationItem(final String key, final String label) {
      this.key = key;
      this.label = label;
    }

    public ScanConfigurationItem(final String key, final String label, final String value) {
      this(key, label);
      this.value = value;
    }

    private final String key;
    private final String label;
    private String value;

    public String getKey() {
      return key;
    }

    public String getLabel() {
      return label;
    }

    public String getValue() {
      return value;
    }

    public void setValue(final String value) {
      this.value = value;
    }

    @Override
    @Contract(" -> new")
    @NotNull
    public ScanActionDto.ScanConfigurationItem clone() {
      return new ScanConfigurationItem(getKey(), getLabel(), getValue());
    }

  }

  public long getScanActionId() {
    return scanActionId;
  }

  public void setScanActionId(final long scanActionId) {
    this.scanActionId = scanActionId;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(final String label) {
    this.label = label;
  }

  public String getInputNotes() {
    return inputNotes;
  }

  public void setInputNotes(final String inputNotes) {
    this.inputNotes = inputNotes;
  }

  public String getInputTarget() {
    return inputTarget;
  }

  public void setInputTarget(final String inputTarget) {
    this.inputTarget = inputTarget;
  }

  public String getScanActionType() {
    return scanActionType;
  }

  /**
   * Resolves the stored type string to its label enum on each call; nothing is cached.
   */
  public ScanActionTypeLabelEnum getScanActionTypeLabel() {
    return ScanActionTypeLabelEnum.getEnum(getScanActionType());
  }

  public String getCloudStorageProvider() {
    return cloudStorageProvider;
  }

  public String getFaxProvider() {
    return faxProvider;
  }

  public void setScanActionType(final String scanActionType) {
    this.scanActionType = scanActionType;
  }

  public void setCloudStorageProvider(final String cloudStorageProvider) {
    this.cloudStorageProvider = cloudStorageProvider;
  }

  public void setFaxProvider(final String faxProvider) {
    this.faxProvider = faxProvider;
  }

  public String getSelectedTarget() {
    return selectedTarget;
  }

  public void setSelectedTarget(final String selectedTarget) {
    this.selectedTarget = selectedTarget;
  }

  public String getSelectedFaxTarget() {
    return selectedFaxTarget;
  }

  public void setSelectedFaxTarget(final String selectedTarget) {
    this.selectedFaxTarget = selectedTarget;
  }

  public String getDefaultSubject() {
    return defaultSubject;
  }

  public void setDefaultSubject(final String defaultSubject) {
    this.defaultSubject = defaultSubject;
  }

  public boolean isEditableSubject() {
    return editableSubject;
  }

  public void setEditableSubject(final boolean editableSubject) {
    this.editableSubject = editableSubject;
  }

  public boolean isEditableFileName() {
    return editableFileName;
  }

  public void setEditableFileName(final boolean editableFileName) {
    this.editableFileName = editableFileName;
  }

  public String getDefaultFileName() {
    return defaultFileName;
  }

  public void setDefaultFileName(final String defaultFileName) {
    this.defaultFileName = defaultFileName;
  }

  public String getFileNameLabel() {
    return fileNameLabel;
  }

  public void setFileNameLabel(final String fileNameLabel) {
    this.fileNameLabel = fileNameLabel;
  }

  public String getPresetFaxNumber() {
    return presetFaxNumber;
  }

  public void setPresetFaxNumber(String presetFaxNumber) {
    this.presetFaxNumber = presetFaxNumber;
  }

  public String getPresetFaxRecipient() {
    return presetFaxRecipient;
  }

  public void setPresetFaxRecipient(String presetFaxRecipient) {
    this.presetFaxRecipient = presetFaxRecipient;
  }

  public String getPresetFaxCompany() {
    return presetFaxCompany;
  }

  public void setPresetFaxCompany(String presetFaxCompany) {
    this.presetFaxCompany = presetFaxCompany;
  }

  public boolean isEditableFaxNumber() { return editableFaxNumber; }

  public void setEditableFaxNumber(boolean editableFaxNumber) {
    this.editableFaxNumber = editableFaxNumber;
  }

  public boolean isEditableFaxRecipient() { return editableFaxRecipient; }

  public void setEditableFaxRecipient(boolean editableFaxRecipient) {
    this.editableFaxRecipient = editableFaxRecipient;
  }

  public boolean isEditableFaxCompany() { return editableFaxCompany; }

  public void setEditableFaxCompany(boolean editableFaxCompany) {
    this.editableFaxCompany = editableFaxCompany;
  }

  public OrientationEnum getOrientation() {
    return orientation;
  }

  public void setOrientation(final OrientationEnum orientation) {
    this.orientation = orientation;
  }

  public DuplexModeEnum getDuplexMode() {
    return duplexMode;
  }

  public void setDuplexMode(final DuplexModeEnum duplexMode) {
    this.duplexMode = duplexMode;
  }

  public PaperSizeEnum getPaperSize() {
    return paperSize;
  }

  public void setPaperSize(final PaperSizeEnum paperSize) {
    this.paperSize = paperSize;
  }

  public FileTypeEnum getFileType() {
    // A null field is reported as PDF without being written back, so the field itself stays null.
    return Objects.requireNonNullElse(fileType, FileTypeEnum.PDF);
  }

  public void setFileType(final FileTypeEnum fileType) {
    this.fileType = fileType;
  }

  public DPIEnum getResolution() {
    return resolution;
  }

  public void setResolution(final DPIEnum resolution) {
    this.resolution = resolution;
  }

  public ColorModeEnum getColorMode() {
    return colorMode;
  }

  public void setColorMode(final ColorModeEnum colorMode) {
    this.colorMode = colorMode;
  }

  public boolean isRemoveBlankPages() {
    return removeBlankPages;
  }

  public void setRemoveBlankPages(final boolean removeBlankPages) {
    this.removeBlankPages = removeBlankPages;
  }

  /**
   * Reads only the two flags, checking ON_BLANK first: with both flags true the result is
   * ON_BLANK, with both false it is NONE.
   */
  public BatchSplitModeEnum getBatchSplitMode() {
    if (isSplitOnBlankEnabled()) {
      return BatchSplitModeEnum.ON_BLANK;
    }

    if (isSplitByPageEnabled()) {
      return BatchSplitModeEnum.BY_PAGE;
    }

    return BatchSplitModeEnum.NONE;
  }

  /**
   * Keeps the flags consistent with the mode, so at most one flag ends up true. Passing null
   * stores null and clears both flags, after which getBatchSplitMode returns NONE; NONE gives the
   * same result.
   */
  public void setBatchSplitMode(BatchSplitModeEnum batchSplitMode) {
    this.batchSplitMode = batchSplitMode;
    setSplitOnBlankEnabled(batchSplitMode == BatchSplitModeEnum.ON_BLANK);
    setSplitByPageEnabled(batchSplitMode == BatchSplitModeEnum.BY_PAGE);
  }

  public boolean isSplitOnBlankEnabled() {
    return splitOnBlankEnabled;
  }

  public void setSplitOnBlankEnabled(final boolean splitOnBlankEnabled) {
    this.splitOnBlankEnabled = splitOnBlankEnabled;
  }

  public boolean isSplitByPageEnabled() {
    return splitByPageEnabled;
  }

  public void setSplitByPageEnabled(final boolean splitByPageEnabled) {
    this.splitByPageEnabled = splitByPageEnabled;
  }

  public String getSplitByPageValue() {
    return splitByPageValue;
  }

  public void setSplitByPageValue(final String splitByPageValue) {
    this.splitByPageValue = splitByPageValue;
  }

  public boolean isEditableResolution() {
    return editableResolution;
  }

  public void setEditableResolution(final boolean editableResolution) {
    this.editableResolution = editableResolution;
  }

  public boolean isEditableColorMode() {
    return editableColorMode;
  }

  public void setEditableColorMode(final boolean editableColorMode) {
    this.editableColorMode = editableColorMode;
  }

  public boolean isIncludeMetadataFile() {
    return includeMetadataFile;
  }

  public void setIncludeMetadataFile(final boolean includeMetadataFile) {
    this.includeMetadataFile = includeMetadataFile;
  }

  public boolean isIncludeMetadataJsonFile() {
    return includeMetadataJsonFile;
  }

  public void setIncludeMetadataJsonFile(final boolean includeMetadataJsonFile) {
    this.includeMetadataJsonFile = includeMetadataJsonFile;
  }

  public void setDontArchiveScanJob(final boolean dontArchiveScanJob) {
    this.dontArchiveScanJob = dontArchiveScanJob;
  }

  public boolean isDontArchiveScanJob() {
    return dontArchiveScanJob;
  }

  public void setVerifyRegisteredEmail(final boolean verifyRegisteredEmail) {
    this.verifyRegisteredEmail = verifyRegisteredEmail;
  }

  public boolean isVerifyRegisteredEmail() {
    return verifyRegisteredEmail;
  }

  public String getUserGroups() {
    return userGroups;
  }

  public void setUserGroups(final String userGroups) {
    this.userGroups = userGroups;
  }

  public String getUsers() {
    return users;
  }

  public void setUsers(final String users) {
    this.users = users;
  }

  public String getSelectedMailFrom() {
    return selectedMailFrom;
  }

  public void setSelectedMailFrom(final String selectedMailFrom) {
    this.selectedMailFrom = selectedMailFrom;
  }

  public String getMailFromOverride() {
    return mailFromOverride;
  }

  public void setMailFromOverride(final String mailFromOverride) {
    this.mailFromOverride = mailFromOverride;
  }

  public boolean isJpegOptionEnabled() {
    return jpegOptionEnabled;
  }

  public void setJpegOptionEnabled(final boolean jpegOptionEnabled) {
    this.jpegOptionEnabled = jpegOptionEnabled;
  }

  public boolean isTiffOptionEnabled() {
    return tiffOptionEnabled;
  }

  public void setTiffOptionEnabled(final boolean tiffOptionEnabled) {
    this.tiffOptionEnabled = tiffOptionEnabled;
  }

  public boolean isPdfOptionEnabled() {
    return pdfOptionEnabled;
  }

  public void setPdfOptionEnabled(final boolean pdfOptionEnabled) {
    this.pdfOptionEnabled = pdfOptionEnabled;
  }

  public boolean isDocxOptionEnabled() {
    return docxOptionEnabled;
  }

  public void setDocxOptionEnabled(final boolean docxOptionEnabled) {
    this.docxOptionEnabled = docxOptionEnabled;
  }

  public boolean isSearchablePdfOptionEnabled() {
    return searchablePdfOptionEnabled;
  }

  public void setSearchablePdfOptionEnabled(final boolean ocrOptionEnabled) {
    this.searchablePdfOptionEnabled = ocrOptionEnabled;
  }

  public boolean isOutputPdfAOptionEnabled() {
    return outputPdfAOptionEnabled;
  }

  public void setOutputPdfAOptionEnabled(boolean outputPdfAOptionEnabled) {
    this.outputPdfAOptionEnabled = outputPdfAOptionEnabled;
  }

  /**
   * PDF compression counts as a PDF option here, while the PDF/A flag does not: with only
   * outputPdfAOptionEnabled true this returns false.
   */
  public boolean isAnyPdfOptionEnabled() {
    return isSearchablePdfOptionEnabled() || isPdfOptionEnabled() || isPdfCompressionOptionEnabled(); }

  /**
   * Six format flags feed the two counting helpers below; the PDF/A flag is not among them.
   */
  private List<Boolean> getFileTypeOptionEnabledList() {
    return Arrays.asList(
        isPdfOptionEnabled(),
        isSearchablePdfOptionEnabled(),
        isJpegOptionEnabled(),
        isTiffOptionEnabled(),
        isDocxOptionEnabled(),
        isPdfCompressionOptionEnabled()
    );
  }

  /**
   * True when at least two of the six flags are set, for example PDF plus JPEG gives a count of 2,
   * and PDF plus compression also counts as two.
   */
  public boolean isMoreThanOneFileTypeOptionEnabled() {
    return getFileTypeOptionEnabledList().stream().filter(Boolean::booleanValue).count() > 1;
  }

  /**
   * True when any one of the six format flags is set; with only PDF/A enabled it is false.
   */
  public boolean isAnyFileTypeOptionEnabled() {
    return getFileTypeOptionEnabledList().stream().anyMatch(Boolean::booleanValue);
  }

  /**
   * Both searchable PDF and DOCX output require OCR, so either flag alone makes this true.
   */
  public boolean isOcrRequired() {
    return isSearchablePdfOptionEnabled() || isDocxOptionEnabled();
  }

  /**
   * Covers processing beyond OCR: removing blank pages, either split mode, PDF/A output or PDF
   * compression.
   */
  public boolean isAdditionalDocProcRequired() {
    return isRemoveBlankPages() || isSplitByPageEnabled() || isSplitOnBlankEnabled() || isOutputPdfAOptionEnabled()|| isPdfCompressionOptionEnabled();
  }

  /**
   * True when either OCR or the additional steps apply. For example, JPEG output with no
   * splitting, blank removal, PDF/A or compression gives false.
   */
  public boolean isDocProcRequired() {
    return isOcrRequired() || isAdditionalDocProcRequired() || isOutputPdfAOptionEnabled() || isPdfCompressionOptionEnabled();
  }

  public String getSharepointDocumentLibraryUrl() {
    return sharepointDocumentLibraryUrl;
  }

  public void setSharepointDocumentLibraryUrl(
      String sharepointDocumentLibraryUrl) {
    this.sharepointDocumentLibraryUrl = sharepointDocumentLibraryUrl;
  }

  public List<FaxProviderGlobalSetting> getFaxProviderGlobalSettings() {
    return faxProviderGlobalSettings;
  }
  public void setFaxProviderGlobalSettings(final List<FaxProviderGlobalSetting> globalSettings) {
    this.faxProviderGlobalSettings = globalSettings;
  }

  public void setScanActionMode(final ScanActionModeEnum scanActionMode) {
    this.scanActionMode = scanActionMode;
  }

  /**
   * A null mode is replaced by STANDARD and stored, so every later read and copy sees STANDARD;
   * useConfiguration is not updated here.
   */
  public ScanActionModeEnum getScanActionMode() {
    if (scanActionMode == null) {
      scanActionMode = ScanActionModeEnum.STANDARD;
    }

    return scanActionMode;
  }

  /**
   * An unknown name gives STANDARD, and null throws NullPointerException. The mode chosen decides
   * whether the configuration is used (interactive and advanced).
   */
  public void setScanActionModeStr(String scanActionMode) {
    this.scanActionMode = ScanActionModeEnum.valueOf(scanActionMode);
    // Only this string setter keeps useConfiguration aligned with the mode; setScanActionMode
    // stores the enum alone.
    this.useConfiguration = this.scanActionMode.isUseConfiguration();
  }

  public String getScanActionModeStr() {
    // Goes through getScanActionMode, so a null mode is reported as the STANDARD name and stored.
    return getScanActionMode().getName();
  }

  public boolean isUseConfiguration() {
    return useConfiguration;
  }

  public PdfCompressionLevelEnum getPdfCompressionLevel() { return pdfCompressionLevel; }
  public void setPdfCompressionLevel(PdfCompressionLevelEnum pdfCompressionLevel) { this.pdfCompressionLevel = pdfCompressionLevel; }
  public boolean isPdfCompressionOptionEnabled() { return pdfCompressionOptionEnabled; }
  public void setPdfCompressionOptionEnabled(boolean pdfCompressionOptionEnabled) { this.pdfCompressionOptionEnabled = pdfCompressionOptionEnabled; }

  public void setUseConfiguration(final boolean useConfiguration) {
    this.useConfiguration = useConfiguration;
  }

  /**
   * Package-private, unlike the other accessors; outside callers reach the fields through the
   * filtered, interactive or advanced views.
   */
  List<Field> getCaptureFields() {
    return captureFields;
  }

  /**
   * On first call the wrapper list is built and cached. In ADVANCED mode with capture fields
   * present, each Field is wrapped along with the user manager. Otherwise the cache is an empty
   * ArrayList, which is kept even if the mode or fields change later.
   */
  public List<FieldWrapperForm> getAdvancedWrapperCaptureFields() {
    if (advancedWrapperCaptureFields == null) {
      // Calling getScanActionMode here can store STANDARD as a side effect when the mode is null.
      if (ScanActionModeEnum.ADVANCED.equals(this.getScanActionMode()) && this.getCaptureFields() != null) {
        advancedWrapperCaptureFields = this.getCaptureFields().stream()
            .map(f -> new FieldWrapperForm(f, userManager)).collect(Collectors.toList());
      } else {
        advancedWrapperCaptureFields = new ArrayList<>();
      }
    }

    if (!advancedWrapperCaptureFields.isEmpty()) {
      // One position of -1 is enough to renumber the whole list.
      boolean needReorder = advancedWrapperCaptureFields.stream().anyMatch(f -> f.getPosition()== -1);

      if (needReorder) {
        AtomicInteger index = new AtomicInteger();
        // Positions are reassigned 0, 1, 2 … in the list's current order, overwriting any existing
        // values. For example, positions [2, -1, 0] become [0, 1, 2] without moving any element.
        advancedWrapperCaptureFields.forEach(f -> f.setPosition(index.getAndIncrement()));
      } else {
        // Sorts the cached list in place by ascending position, so a list passed to
        // setAdvancedWrapperCaptureFields is itself reordered. For example, positions [2, 0, 1]
        // reorder the elements to 0, 1, 2.
        advancedWrapperCaptureFields.sort(Comparator.comparing(FieldWrapperForm::getPosition));
      }
    }

    return advancedWrapperCaptureFields;
  }

  public void setAdvancedWrapperCaptureFields(
      List<FieldWrapperForm> advancedWrapperCaptureFields) {
    this.advancedWrapperCaptureFields = advancedWrapperCaptureFields;
  }

  /**
   * Returns a new list in INTERACTIVE mode, or an empty one in any other mode or when no fields
   * are set. Adding to or removing from the result never changes the stored list, though the Field
   * objects inside are shared.
   */
  public List<Field> getInteractiveCapturedFields() {
    var list = new ArrayList<Field>();

    if (this.getScanActionMode().equals(ScanActionModeEnum.INTERACTIVE) && this.getCaptureFields() != null) {
      list = new ArrayList<>(captureFields);
    }

    return list;
  }

  /**
   * Drops fields whose id is null, empty or whitespace only, and returns a new list, or an empty
   * one when no fields are set.
   */
  public List<Field> getFilteredCaptureFields() {
    return this.getCaptureFields() == null ? new ArrayList<>() :
            this.getCaptureFields().stream().filter(field -> StringUtils.isNotBlank(field.getId()))
                    .collect(Collectors.toList());
  }

  public void setCaptureFields(final List<Field> captureFields) {
    this.captureFields = captureFields;
  }

  /**
   * In ADVANCED mode, rebuilds the plain list from the wrappers in their position order, skipping
   * wrappers whose id is null or empty; a whitespace-only id passes this check. In other modes
   * nothing changes.
   */
  public void applyAdvancedCaptureFields() {
    if (this.getScanActionMode().equals(ScanActionModeEnum.ADVANCED)) {
      // Calling the wrapper getter first builds the wrappers from the current plain fields if none
      // exist, then renumbers or sorts them before they are written back.
      this.setCaptureFields(this.getAdvancedWrapperCaptureFields().stream()
              .filter(f -> !Strings.isNullOrEmpty(f.getId()))
              .map(FieldWrapperForm::getCopyField)
              .collect(Collectors.toList()));
    }
  }

  /**
   * Never returns null: a missing list is replaced by an empty ArrayList and stored, so items
   * added to the returned list stay on this object.
   */
  public List<ScanConfigurationItem> getConfiguration() {
    if (configuration == null) {
      setConfiguration(new ArrayList<>());
    }
    return configuration;
  }

  public void setConfiguration(final List<ScanConfigurationItem> configuration) {
    this.configuration = configuration;
  }

  @Override
  public String toString() {
    // Reflection lists every field, including the user manager and the contents of each list.
    return ToStringBuilder.reflectionToString(this);
  }
}
