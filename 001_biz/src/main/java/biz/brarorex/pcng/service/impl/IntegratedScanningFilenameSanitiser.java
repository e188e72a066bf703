/*
 * Replaces slash, backslash and colon with underscores in the scan job fields that feed a scan's
 * file name. getSanitisedScanJobFields first checks whether sanitising applies to this action and
 * configuration; if it does not, the fields come back untouched. Without a capture set through
 * withCapture, the single filename field is rewritten in place. With a capture, names come from
 * {{fields.NAME}} tokens in the action's file name expression, and each matching field, or one
 * comma-separated column of it, gains an extra field with the _sanitised suffix. The given set is
 * changed in place and returned, so it must support add and removeIf.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ScanActionUtils;

import com.google.common.annotations.VisibleForTesting;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.template.Capture;
import com.papercut.server.lang.scan.template.Field;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegratedScanningFilenameSanitiser
{
  /**
   * Characters that need a backslash inside the regex character class built by
   * sanitiseFilenameComponent.
   */
  private static final String ESCAPABLE_REGEX_CHARS = "[]\\.^$|?*+(){}";
  private static final Set<Character> PROHIBITED_FILENAME_CHARS = Set.of('/', '\\', ':');
  private static final Logger logger = LoggerFactory.getLogger(IntegratedScanningFilenameSanitiser.class);
  public static final String SANITISED_SUFFIX = "_sanitised";

  private final ScanAction scanAction;
  private final Set<ScanJobField> scanJobFields;
  private @Nullable
  Capture capture;
  private final ConfigManager configManager;
  /**
   * True only after withCapture receives a non-null capture; it selects the configurable path.
   */
  private boolean isScanActionConfigurable;

  public IntegratedScanningFilenameSanitiser(
      final ScanAction scanAction,
      final Set<ScanJobField> scanJobFields,
      final ConfigManager configManager)
  {
    this.scanAction = scanAction;
    this.scanJobFields = scanJobFields;
    this.configManager = configManager;
    this.isScanActionConfigurable = false;
  }

  public IntegratedScanningFilenameSanitiser withCapture(@Nullable final Capture capture)
  {
    this.capture = capture;
    // Passing null switches back to the unconfigurable path.
    this.isScanActionConfigurable = capture != null;
    return this;
  }

  public Set<ScanJobField> getSanitisedScanJobFields()
  {
    // Any one of these enables sanitising: a copy or cloud action, scan archiving on, document
    // processing required by the action, or deskew or despeckle forced system-wide.
    if (!(ScanActionTypeEnum.isCopyAction(getScanActionType()) || ScanActionTypeEnum.isCloudAction(getScanActionType()) || configManager.getBoolean("scan.archiving.enabled") || scanAction.isDocProcRequired() || isDocProcForcedGlobally()))
    {
      logger.debug("File name sanitization is only enforced for folder and cloud scan action types, " +
          "OR if scanarchiving is enabled, OR if document processing is required. Skipping.");

      return scanJobFields;
    }

    if (!isScanActionConfigurable)
    {
      return sanitiseForUnconfigurableScanJobFields(this.scanJobFields);
    }
    else
    {
      return sanitiseForConfigurableScanJobFields(this.scanJobFields);
    }
  }

  public Set<ScanJobField> sanitiseForUnconfigurableScanJobFields(Set<ScanJobField> scanJobFields)
  {
    final String filenameFieldName = "type-field.filename";
    // True means the value is replaced under the same ID rather than copied to a suffixed field.
    sanitiseScanJobField(scanJobFields, filenameFieldName, true);

    return scanJobFields;
  }

  public Set<ScanJobField> sanitiseForConfigurableScanJobFields(Set<ScanJobField> scanJobFields)
  {
    final List<String> fieldNamesForSanitization = getAdvancedFieldNamesThatContributeToScanFileName(this.scanAction);
    for (String fieldName : fieldNamesForSanitization)
    {
      String id = fieldName;

      // If an ID is a compound ID, extract the column index and the Field ID
      if (id.contains("."))
      {
        // For "table.2", index is "2" and id becomes "table". With more dots, only the first two
        // parts are used.
        String index = id.split("\\.")[1];
        id = id.split("\\.")[0];

        // Attempt to parse the extracted value as an integer
        try
        {
          int ind = Integer.parseInt(index);

          // If parsing is successful, sanitize the specific column within the row
          sanitiseColumnInARow(scanJobFields, id, ind);
          // Column sanitising takes the place of the whole-field step for this name.
          continue; // Move to the next iteration of the loop
        }
        catch (NumberFormatException ignored)
        {
          // If parsing fails, fall through to sanitize the entire field
        }
      }

      // Reached for plain IDs and for compound IDs whose second part is not a number. For
      // "notes.x", id has already been cut to "notes".
      if (containsId(scanJobFields, id))
      {
        sanitiseScanJobField(scanJobFields, id, false);
      }
    }

    return scanJobFields;
  }

  private boolean containsId(Collection<ScanJobField> scanJobFields, String id)
  {
    return scanJobFields.stream().anyMatch(f -> id.equals(f.getId()));
  }

  private Optional<ScanJobField> findScanJobFieldById(final String id, Collection<ScanJobField> scanJobFields)
  {
    return scanJobFields.stream()
        .filter(f -> id.equals(f.getId()))
        .findFirst();
  }

  private void sanitiseScanJobField(Set<ScanJobField> scanJobFields, String fieldId, boolean replacing)
  {
    // Only the first field with this ID is read, and nothing changes unless its value holds a
    // prohibited character.
    Optional<ScanJobField> fieldToSanitise = findScanJobFieldById(fieldId, scanJobFields);
    fieldToSanitise.ifPresent(f -> {
      String fieldValue = f.getValue();

      if (isContainsProhibitedChar(fieldValue))
      {
        if (replacing)
        {
          // All fields with the ID are removed first, so the set ends with a single entry for it.
          scanJobFields.removeIf(field -> fieldId.equals(field.getId()));
          scanJobFields.add(new ScanJobField(fieldId, sanitiseFilenameComponent(fieldValue)));
        }
        else
        {
          // The original field stays, and a new field under the suffixed ID carries the cleaned
          // value.
          scanJobFields.add(new ScanJobField(fieldId + SANITISED_SUFFIX, sanitiseFilenameComponent(fieldValue)));
        }

        logger.debug("Sanitized field ID: {} with label {}: Prohibited chars found. Sanitized as: {}", fieldId, getFieldLabelById(fieldId), sanitiseFilenameComponent(fieldValue));
      }
    });
  }

  private void sanitiseColumnInARow(Set<ScanJobField> scanJobFields, String fieldId, int columnNumber) {
    // Locate the specific field within the collection based on its identifier
    Optional<ScanJobField> fieldToSanitise = findScanJobFieldById(fieldId, scanJobFields);

    // If the field is found, proceed with sanitization
    fieldToSanitise.ifPresent(f -> {
      String fieldValue = f.getValue();
      // Columns are numbered from 1. This split drops trailing empty columns, so its count can be
      // lower than the real column count.
      String[] vals = fieldValue.split(","); // Assuming values are comma-separated

      // Check if the specified column number is within the bounds of the split values
      if (vals.length >= columnNumber) {
        String targetVal = vals[columnNumber - 1]; // Adjust for zero-based indexing
        if (isContainsProhibitedChar(targetVal)) {
          String replacement = sanitiseFilenameComponent(targetVal);
          // The -1 limit keeps trailing empty columns, so the join rebuilds the full value. For
          // example, "x,a/b,y" with column 2 becomes "x,a_b,y".
          String[] allVals = fieldValue.split(",", -1);
          allVals[columnNumber - 1] = replacement;
          fieldValue = String.join(",", allVals);
          // The unsuffixed field keeps its original value.
          scanJobFields.add(new ScanJobField(fieldId+SANITISED_SUFFIX, fieldValue));
        }
      }
    });
  }

  private ScanActionTypeEnum getScanActionType()
  {
    return scanAction.getType();
  }

  private boolean isDocProcForcedGlobally()
  {
    return configManager
        .getBoolean("system.scan.docproc.deskew", false)
        || configManager
            .getBoolean("system.scan.docproc.despeckle", false);
  }

  public static boolean isContainsProhibitedChar(final String value)
  {
    // Null, empty or whitespace-only values never count as containing a prohibited character.
    if (StringUtils.isBlank(value))
    {
      return false;
    }
    return value.chars().anyMatch(c -> PROHIBITED_FILENAME_CHARS.contains((char) c));
  }

  @VisibleForTesting
  protected List<String> getAdvancedFieldNamesThatContributeToScanFileName(ScanAction scanAction)
  {
    final Set<String> fieldNames = new HashSet<>();
    final String fileNameExpression = ScanActionUtils.getFileNameExpressionForAdvancedScanAction(scanAction);

    // Matches {{fields.NAME}} and captures NAME up to the first closing brace. For example,
    // "{{fields.dept}}-{{fields.table.2}}" yields dept and table.2.
    Pattern p = Pattern.compile("\\{\\{(?:fields)\\.([^}]+)}}");
    extractFieldNamesFromExpressions(p, fileNameExpression, fieldNames);

    logger.debug("Found {} field names: {}", fieldNames.size(), fieldNames);
    // The HashSet drops duplicate names, and the list follows set order, not expression order.
    return new ArrayList<>(fieldNames);
  }

  private void extractFieldNamesFromExpressions(Pattern p, String expression, Set<String> fieldNames)
  {
    Matcher m = p.matcher(expression);
    while (m.find())
    {
      fieldNames.add(m.group(1));
    }
  }

  private String getFieldLabelById(final String fieldId)
  {
    // Gives an empty string without a capture, and the ID itself when the capture has no field
    // with that ID.
    return Optional.ofNullable(capture).map(c -> c.getAllFields().stream()
        .filter(f -> fieldId.equals(f.getId()))
        .findFirst()
        .map(Field::getLabel)
        .orElse(fieldId))
        .orElse("");
  }

  public static String sanitiseFilenameComponent(String component)
  {
    // Blank input, including null, is returned unchanged.
    if (StringUtils.isBlank(component))
    {
      return component;
    }

    // Create a regex pattern that includes all prohibited characters dynamically.
    StringBuilder regexBuilder = new StringBuilder("[");
    for (Character c : PROHIBITED_FILENAME_CHARS)
    {
      // Backslash is in the escape list and becomes an escaped backslash, while slash and colon go
      // in as they are. This gives a class of the three characters in set iteration order.
      if (ESCAPABLE_REGEX_CHARS.indexOf(c) != -1)
      {
        regexBuilder.append("\\").append(c);
      }
      else
      {
        regexBuilder.append(c);
      }
    }
    regexBuilder.append("]");

    // Each prohibited character becomes one underscore, so "a/b:c" becomes "a_b_c".
    return component.replaceAll(regexBuilder.toString(), "_");
  }
}
