/*
 * Fills in a ScanAction step by step, writing most settings as string attributes through
 * ScanActionUtils. newObject creates a fresh action and applies defaults based on its label and
 * type, while withObject wraps an existing action and applies none. Every with method changes that
 * single ScanAction and returns the builder so calls chain, and getScanAction hands back the same
 * object rather than a copy. Boolean options are stored as Y or N.
 */
package biz.brarorex.pcng.domain.scan;

import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionModeEnum;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.service.ScanActionUtils;
import biz.brarorex.pcng.service.scan.FaxProviderGlobalSetting;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.scan.ScanActionSettings;

import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ScanActionBuilder {
  /**
   * Created in the first constructor or supplied by the caller, and never replaced afterwards.
   */
  private final ScanAction scanAction;

  /**
   * Boolean attributes are written as these one-character strings, Y for true and N for false.
   */
  private final String ATTR_ENABLED = "Y";
  private final String ATTR_DISABLED = "N";

  public static ScanActionBuilder newObject(
      final String label, final ScanActionTypeEnum type, @Nullable final Locale locale) {
    return new ScanActionBuilder(label, type, locale);
  }

  public static ScanActionBuilder withObject(final ScanAction scanAction) {
    return new ScanActionBuilder(scanAction);
  }

  private ScanActionBuilder(
      final String label, final ScanActionTypeEnum type, @Nullable final Locale locale) {
    scanAction = new ScanAction();
    // Defaults are applied at once, so a builder from newObject already carries a label, type,
    // filename and metadata setting before any with call.
    initialise(label, type, locale);
  }

  private ScanActionBuilder(final ScanAction scanAction) {
    this.scanAction = scanAction;
  }

  private void initialise(
      final String label, final ScanActionTypeEnum type, @Nullable final Locale locale) {
    // Guava throws IllegalArgumentException for a null, empty or whitespace-only label, before
    // anything is written to the action.
    Preconditions.checkArgument(
        StringUtils.isNotBlank(label), "Scan action label can't be empty");

    // Defaults for a scan action
    scanAction.setLabel(label);
    // The target is chosen in this order: types for which isMyTypeAction is true get TARGET_USER,
    // then FAX_FIXED and FAX_MANUAL get their own targets; other types keep whatever target the
    // new ScanAction starts with.
    if (ScanActionTypeEnum.isMyTypeAction(type)) {
      scanAction.setTarget("TARGET_USER");
    } else if (type == ScanActionTypeEnum.FAX_FIXED) {
      scanAction.setTarget("TARGET_FAX_FIXED");
    } else if (type == ScanActionTypeEnum.FAX_MANUAL) {
      scanAction.setTarget("TARGET_FAX_MANUAL");
    }
    scanAction.setType(type);

    // default filename
    withActionFieldValue(
        ActionFieldEnum.FILENAME,
        ScanActionUtils.getDefaultFieldValue(ActionFieldEnum.FILENAME, locale));
    // The filename gets a default from ScanActionUtils for the given locale and is marked editable
    // for every type.
    withActionFieldEditable(ActionFieldEnum.FILENAME,true);

    // Only email types also get a default subject, which is marked editable.
    if (ScanActionTypeEnum.isEmailAction(type)) {
      // default subject
      withActionFieldValue(
          ActionFieldEnum.SUBJECT,
          ScanActionUtils.getDefaultFieldValue(ActionFieldEnum.SUBJECT, locale));
      withActionFieldEditable(ActionFieldEnum.SUBJECT,true);
    }

    // Fax types start with empty number, recipient and company values; their editability is not
    // set here.
    if (ScanActionTypeEnum.isFaxAction(type)) {
      withActionFieldValue(ActionFieldEnum.FAX_NUMBER, "");
      withActionFieldValue(ActionFieldEnum.FAX_RECIPIENT, "");
      withActionFieldValue(ActionFieldEnum.FAX_COMPANY, "");
    }

    // default should-include-metadata
    withIncludeMetaData(false);
  }

  public ScanActionBuilder withScanActionMode(final ScanActionModeEnum mode) {
    // Stores mode.getName() rather than the enum itself under scan-action-mode.
    ScanActionUtils.setActionAttributes(
        scanAction, "scan-action-mode", mode.getName(), 1000);
    return this;
  }

  public ScanActionBuilder withTarget(final String target) {
    scanAction.setTarget(target);
    return this;
  }

  public ScanActionBuilder withSettings(final ScanActionSettings settings) {
    ScanActionUtils.setScanSettings(scanAction, settings);
    return this;
  }

  public ScanActionBuilder withNotes(final String notes) {
    ScanActionUtils.setActionAttributes(scanAction, "notes", notes, 1000);
    return this;
  }

  public ScanActionBuilder withDontArchiveScanJob(final boolean dontArchiveScanJob) {
    // Written as Y or N; the last argument is the value's own length, which is 1 either way.
    final String value = dontArchiveScanJob ? ATTR_ENABLED : ATTR_DISABLED;
    ScanActionUtils.setActionAttributes(
        scanAction, "dont-archive-scan-job", value, value.length());
    return this;
  }

  public ScanActionBuilder withVerifyRegisteredEmail(final boolean verifyRegisteredEmail) {
    final String value = verifyRegisteredEmail ? ATTR_ENABLED : ATTR_DISABLED;
    ScanActionUtils.setActionAttributes(
        scanAction, "verify-registered-email", value, value.length());
    return this;
  }

  public ScanActionBuilder withBinFile(final String binFile) {
    ScanActionUtils.setActionAttributes(scanAction, "scan.binary-file", binFile, 1000);
    return this;
  }

  public ScanActionBuilder withActionFieldValue(final ActionFieldEnum actionField, final String value) {
    // Sets the field's default value through ScanActionUtils; initialise uses this for the
    // filename, subject and fax fields.
    ScanActionUtils.setActionFieldDefaultValue(scanAction, actionField, value);
    return this;
  }

  public ScanActionBuilder withActionFieldEditable(final ActionFieldEnum actionField, final boolean isEditable) {
    ScanActionUtils.setActionFieldEditable(scanAction, actionField, isEditable);
    return this;
  }

  public ScanActionBuilder withActionFieldLabel(final ActionFieldEnum actionField, final String label) {
    ScanActionUtils.setActionFieldLabel(scanAction, actionField, label);
    return this;
  }

  public ScanActionBuilder withIncludeMetaData(final boolean isIncludeMetaData) {
    // This is the XML metadata option; newObject turns it off, while the JSON option below is not
    // touched by the defaults.
    ScanActionUtils.setIncludeMetadataXmlFile(scanAction, isIncludeMetaData);
    return this;
  }

  public ScanActionBuilder withIncludeMetaDataJson(final boolean isIncludeMetaDataJson) {
    ScanActionUtils.setIncludeMetadataJsonFile(scanAction, isIncludeMetaDataJson);
    return this;
  }

  public ScanActionBuilder withMailFromOverride(@Nullable final String mailFromOverride) {
    ScanActionUtils.setMailFromOverride(scanAction, mailFromOverride);
    return this;
  }

  public ScanActionBuilder withCloudStorageProvider(@Nullable final String cloudStorageProvider) {
    ScanActionUtils.setCloudStorageProvider(scanAction, cloudStorageProvider);
    return this;
  }

  public ScanActionBuilder withFaxProvider(@Nullable final String faxProvider) {
    ScanActionUtils.setFaxProvider(scanAction, faxProvider);
    return this;
  }

  public ScanActionBuilder withNonSearchablePdfOutputOptionEnabled(boolean enabled) {
    // Each output-format toggle from here down writes Y or N under its own file.type key through
    // the boolean helper.
    return withFileTypeOutputOption("file.type.pdf.enabled", enabled);
  }

  public ScanActionBuilder withSearchablePdfOutputOptionEnabled(boolean enabled) {
    return withFileTypeOutputOption("file.type.searchable.pdf.enabled", enabled);
  }

  public ScanActionBuilder withPdfCompressionEnabled(int compressionLevel) {
    // Takes a level, not a flag: 5 is stored as the string '5' under
    // file.type.pdf.compression.level.
    return withFileTypeOutputOption("file.type.pdf.compression.level", compressionLevel);
  }

  public ScanActionBuilder withEnforcePdfAOutputOptionEnabled(boolean enabled) {
    return withFileTypeOutputOption("file.type.pdf.pdfa.enabled", enabled);
  }

  public ScanActionBuilder withJpegOutputOptionEnabled(boolean enabled) {
    return withFileTypeOutputOption("file.type.jpeg.enabled", enabled);
  }

  public ScanActionBuilder withTiffOutputOptionEnabled(boolean enabled) {
    return withFileTypeOutputOption("file.type.tiff.enabled", enabled);
  }

  public ScanActionBuilder withDocxOutputOptionEnabled(boolean enabled) {
    return withFileTypeOutputOption("file.type.docx.enabled", enabled);
  }

  private ScanActionBuilder withFileTypeOutputOption(String attributeName, boolean enabled) {

    String attribValue = enabled ? ATTR_ENABLED : ATTR_DISABLED;
    ScanActionUtils.setActionAttributes(scanAction, attributeName, attribValue, attribValue.length());
    return this;
  }

  private ScanActionBuilder withFileTypeOutputOption(String attributeName, int attribValue) {
    // The int overload writes the number in decimal, passing 2 as the last argument instead of the
    // string's length.
    ScanActionUtils.setActionAttributes(scanAction, attributeName, Integer.toString(attribValue), 2);
    return this;
  }

  public ScanActionBuilder withRemoveBlankPagesEnabled(boolean enabled) {
    String attribValue = enabled ? ATTR_ENABLED : ATTR_DISABLED;
    // Inlines the same Y or N encoding the private helpers use.
    ScanActionUtils.setActionAttributes(
        scanAction,
        "remove-blank-pages.enabled",
        attribValue,
        attribValue.length());
    return this;
  }

  public ScanActionBuilder withSplitOnBlankEnabled(boolean enabled) {
    return withSplitModeOutputOption("split.on-blank.enabled", enabled);
  }

  public ScanActionBuilder withSplitByPageEnabled(boolean enabled) {
    return withSplitModeOutputOption("split.by-page.enabled", enabled);
  }

  public ScanActionBuilder withSplitByPageValue(@Nullable final String value) {
    // trimToEmpty turns null into an empty string and strips surrounding spaces, so ' 3 ' is
    // stored as '3' with length 1.
    String attribValue = StringUtils.trimToEmpty(value);
    ScanActionUtils.setActionAttributes(
        scanAction, "split.by-page.value", attribValue, attribValue.length());
    return this;
  }

  public ScanActionBuilder withoutConfiguration() {
    // Leaves the clearing to ScanAction itself and keeps the builder chainable.
    scanAction.clearConfiguration();
    return this;
  }

  public ScanActionBuilder withConfigurationValue(final String key, final String value) {
    // Skips ScanActionUtils and writes straight to the attribute map, under the key built by
    // formatConfigurationValueKey.
    scanAction.getAttributes().setString(formatConfigurationValueKey(key), value);
    return this;
  }

  private String formatConfigurationValueKey(final String key) {
    // Wraps the key as configuration.<key>.value; for key 'dpi' this gives
    // 'configuration.dpi.value'.
    return String.format(
        "%s.%s%s", "configuration", key, ".value");
  }

  public ScanActionBuilder withFaxProviderGlobalSetting(int pos, FaxProviderGlobalSetting setting) {
    // Writes five attributes keyed by the setting's id: value, comma-joined value list, label,
    // position and data type name. For id 'f1', pos 2 and values [a, b] this yields f1-value,
    // f1-valuelist as 'a,b', f1-label, f1-pos as '2' and f1-type.
    scanAction
        .getAttributes()
        .setString(formatFaxProviderGlobalSettingsValueKey(setting.getId()), setting.getValue());
    scanAction
        .getAttributes()
        .setString(
            formatFaxProviderGlobalSettingsValueListKey(setting.getId()),
            String.join(",", setting.getValueList()));
    scanAction
        .getAttributes()
        .setString(formatFaxProviderGlobalSettingsLabelKey(setting.getId()), setting.getLabel());
    scanAction
        .getAttributes()
        .setString(
            formatFaxProviderGlobalSettingsPositionKey(setting.getId()), Integer.toString(pos));
    scanAction
        .getAttributes()
        .setString(
            formatFaxProviderGlobalSettingsDataTypeKey(setting.getId()),
            setting.getDataType().name());
    return this;
  }

  public static String formatFaxProviderGlobalSettingsLabelKey(String id) {
    // These public key formatters let code that reads the fax settings rebuild the same attribute
    // names, each just the id plus a fixed suffix.
    return String.format("%s%s", id, "-label");
  }

  public static String formatFaxProviderGlobalSettingsValueKey(String id) {
    return String.format("%s%s", id, "-value");
  }

  public static String formatFaxProviderGlobalSettingsValueListKey(String id) {
    return String.format("%s%s", id, "-valuelist");
  }

  public static String formatFaxProviderGlobalSettingsPositionKey(String id) {
    return String.format("%s%s", id, "-pos");
  }

  public static String formatFaxProviderGlobalSettingsDataTypeKey(String id) {
    return String.format("%s%s", id, "-type");
  }

  private ScanActionBuilder withSplitModeOutputOption(String attributeName, boolean enabled) {
    // Same Y or N encoding as the boolean file-type helper, used for the two split toggles.
    String attribValue = enabled ? ATTR_ENABLED : ATTR_DISABLED;
    ScanActionUtils.setActionAttributes(scanAction, attributeName, attribValue, attribValue.length());
    return this;
  }

  public ScanAction getScanAction() {
    // Returns the builder's own ScanAction, so later with calls on this builder still change the
    // returned object.
    return scanAction;
  }
}
