/*
 * Lists the editable fields a scan action can carry. Each is a LocalizedEnum constant holding its
 * attribute key, the set of action types it belongs to, whether its label can be overridden, and
 * translation keys for its label and default value. Validation code can ask isSupportedIn whether
 * a field applies to a given action type, and can look up one field or list them all through the
 * LocalizedEnum helpers.
 */
package biz.brarorex.pcng.domain.scan;

import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;
import java.util.Set;

/**
 * Used to make validation of field easier. Each field could be specific to an action type, such
 * as Fax number that only make sense to the fax type actions.
 */
public class ActionFieldEnum extends LocalizedEnum {

  private static final long serialVersionUID = -2231319122976810884L;

  /**
   * FILENAME applies to every scan action type and is the only constant here that allows a label
   * override.
   */
  public static final ActionFieldEnum FILENAME =
      new ActionFieldEnum(
          "type-field.filename",
          ScanActionTypeEnum.ALL_TYPE_SCAN_ACTIONS,
          true,
          "ExtDeviceIntegrationAPI.scan.details.filename.label",
          "ExtDeviceIntegrationAPI.scan.details.filename.default-value");

  public static final ActionFieldEnum SUBJECT =
      new ActionFieldEnum(
          "type-field.subject",
          ScanActionTypeEnum.EMAIL_TYPE_SCAN_ACTIONS,
          false,
          "ExtDeviceIntegrationAPI.scan.details.subject.label",
          "ExtDeviceIntegrationAPI.scan.details.subject.default-value");

  /**
   * The three fax fields share the fax type set and have an empty default-value translation key.
   */
  public static final ActionFieldEnum FAX_NUMBER =
      new ActionFieldEnum(
          "type-field.fax-number",
          ScanActionTypeEnum.FAX_TYPE_SCAN_ACTIONS,
          false,
          "ExtDeviceIntegrationAPI.scan.details.fax-number.label",
          "");

  public static final ActionFieldEnum FAX_RECIPIENT =
      new ActionFieldEnum(
          "type-field.fax-recipient",
          ScanActionTypeEnum.FAX_TYPE_SCAN_ACTIONS,
          false,
          "ExtDeviceIntegrationAPI.scan.details.fax-recipient.label",
          "");

  public static final ActionFieldEnum FAX_COMPANY =
      new ActionFieldEnum(
          "type-field.fax-company",
          ScanActionTypeEnum.FAX_TYPE_SCAN_ACTIONS,
          false,
          "ExtDeviceIntegrationAPI.scan.details.fax-company.label",
          "");

  private final Set<ScanActionTypeEnum> supportedTypes;
  private final boolean supportsLabelOverride;
  private final String labelTranslationKey;
  private final String defaultValueTranslationKey;

  /**
   * Protected, so subclasses can add fields; the attribute key is passed to LocalizedEnum as the
   * constant's name.
   */
  protected ActionFieldEnum(
      String attributeKey,
      Set<ScanActionTypeEnum> supportedTypes,
      boolean supportsLabelOverride,
      String labelTranslationKey,
      String defaultValueTranslationKey) {
    super(attributeKey);
    this.supportedTypes = supportedTypes;
    this.supportsLabelOverride = supportsLabelOverride;
    this.labelTranslationKey = labelTranslationKey;
    this.defaultValueTranslationKey = defaultValueTranslationKey;
  }

  public static ActionFieldEnum getEnum(final String name) {
    return (ActionFieldEnum) getEnum(ActionFieldEnum.class, name);
  }

  public static List<ActionFieldEnum> getEnumList() {
    return getEnumList(ActionFieldEnum.class);
  }

  /**
   * A plain contains check on the set given at construction; for example, SUBJECT answers true
   * only for types in EMAIL_TYPE_SCAN_ACTIONS.
   */
  public boolean isSupportedIn(final ScanActionTypeEnum actionType) {
    return supportedTypes.contains(actionType);
  }

  public boolean isSupportsLabelOverride() {
    return supportsLabelOverride;
  }

  public String getLabelTranslationKey() {
    return labelTranslationKey;
  }

  public String getDefaultValueTranslationKey() {
    return defaultValueTranslationKey;
  }
}
