package biz.brarorex.pcng.service.scan.configuration;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.JobDefinition;
import biz.brarorex.pcng.service.ScanTableOptionManager;
import biz.brarorex.pcng.service.impl.IntegratedScanningFilenameSanitiser;
import biz.brarorex.pcng.service.scan.TableOption;
import biz.brarorex.pcng.service.scan.TableOptionFactory;
import biz.brarorex.pcng.util.tuple.Pair;

import com.github.jknack.handlebars.Context;
import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.Template;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.papercut.server.lang.scan.template.Capture;
import com.papercut.server.lang.scan.template.Field;
import com.papercut.server.lang.scan.template.TableOptionField;
import com.papercut.server.lang.scan.template.TableOptionTemplate;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.togglz.core.util.Strings;

/**
 * Creates the scan action configuration by combining the templated values in the configuration of
 * a published scan action, with contextual reference data provided in the form of a map of values.
 *
 * <p>The parsing logic relies on Handlebars.java templating util, with additional steps to support
 * quirky fields handling, for example csv column extraction from Table Option fields.
 *
 * <p>There are two methods used in production code for parsing configuration:
 * <ul>
 * <li>buildConfiguration: used for incremental job parsing, as part of hold/release implementation</li>
 * <li>preProcessCaptureFields: used for non-incremental job parsing, this parses the list of fields contained in Capture object</li>
 * </ul>
 */
public class ScanActionFieldFormatter {

  private static final Logger logger = LoggerFactory.getLogger(ScanActionFieldFormatter.class);
  private static final String FIELDS = "fields";
  public static final String FIELDS_DELIMITER = "_";
  private static final String FULL_NAME_EXPRESSION = "fullName";
  private static final String USER_NAME_EXPRESSION = "userName";
  protected static final String DISPLAY_VALUE_SUFFIX = "_displayValue";

  /**
   * Matches a three-part column expression such as "{{fields.dept.2}}": group 1 is "dept", group 2
   * is the 1-based column "2".
   */
  private static final Pattern csvColumnExpression =
      Pattern.compile("\\{\\{" + Pattern.quote(FIELDS) + "\\.(\\w+)\\.(\\d+)}}");

  /**
   * Group 1 holds "userName" or "fullName" for user expressions. Group 2 holds the field id for
   * "{{fields.<id>.fullName}}". Only one of them is set per match.
   */
  private static final Pattern userInfo = Pattern.compile("\\{\\{user\\.(userName|fullName)}}|\\{\\{fields\\.(\\w+)\\.fullName}}");

  /**
   * The field name excludes '.' and '{', so three-part expressions such as "{{fields.dept.2}}"
   * never match here and are left for the later steps.
   */
  private static final Pattern fieldTwoPartPattern = Pattern.compile("\\{\\{" + Pattern.quote(FIELDS) + "\\.([^{.]+)}}");

  private final TableOptionFactory tableOptionFactory;
  private final Handlebars handlebars;
  private final ScanTableOptionManager scanTableOptionManager;
  private final Gson gson = new Gson();

  /**
   * Fixed at construction from the platform separator; tests override isUsingWindowPath instead.
   */
  private final boolean isUsingWindowSeparator = File.separator.equals("\\");

  public ScanActionFieldFormatter(final TableOptionFactory tableOptionFactory,
      final Handlebars handlebars,
      final ScanTableOptionManager scanTableOptionManager) {
    this.tableOptionFactory = tableOptionFactory;
    this.handlebars = handlebars;
    this.scanTableOptionManager = scanTableOptionManager;
  }

  /**
   * Build a map that can be used for incremental job processing.
   *
   * @param scanAction  - the scan action with some configuration settings
   * @param jobDefinition - the definition of the scan snapshot
   * @param user - the authenticated user
   * @return a map suitable for incremental job
   */
  public Map<String, String> buildConfiguration(final ScanAction scanAction, final JobDefinition jobDefinition,
      final User user) {
    final Context context = new ScanConfigurationContext(user, jobDefinition).toContext();

    return scanAction.getConfiguration().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
        (entry) -> parseTemplateString(entry.getValue(), context)));
  }

  /**
   * Only the "folder" entry of a FOLDER action under a Windows separator is templated segment by
   * segment, so the backslashes in the path never reach Handlebars. Every other entry is parsed
   * whole.
   */
  public Map<String, String> buildConfigurationWithContext(Context context, @NotNull final ScanAction scanAction) {
    /* Windows OS might have special requirements expanding the scan action's folder field */
    boolean needsWindowsFormatting = isUsingWindowPath() && scanAction.getType().equals(ScanActionTypeEnum.FOLDER);

    return scanAction.getConfiguration()
        .entrySet()
        .stream()
        .collect(Collectors.toMap(Map.Entry::getKey,
            (entry) ->
                needsWindowsFormatting && entry.getKey().equals("folder") ? parseWindowFilePath(entry.getValue(), context) : parseTemplateString(entry.getValue(), context)));
  }

  /**
   * Formats a file path containing de-lineated placeholders for Windows filesystem
   * according to the standard file separator defined in {@link File#separator}.
   *
   * @param filePath containing the placeholders.
   * @param context  used during the parsing as a source of information to fill the placeholders.
   * @return A formed file path according to Windows standards, where any placeholders were replaced.
   */
  String parseWindowFilePath(String filePath, Context context) {
    // "C:\scans\{{user.userName}}" splits into "C:", "scans" and "{{user.userName}}", each parsed
    // separately, then rejoined. String.split drops trailing empty segments, so a trailing
    // separator is not kept.
    return Arrays.stream(filePath.split(Pattern.quote(getFileSeparator()))).map(s -> parseTemplateString(s,
            context))
        .collect(Collectors.joining(getFileSeparator()));
  }

  /**
   * Decides whether the current filesystem uses the Windows file separator, as defined in
   * {@link File#separator}.
   *
   * @return True if the standard file separator is '\'. False if not.
   */
  @VisibleForTesting
  protected boolean isUsingWindowPath() {
    return isUsingWindowSeparator;
  }

  /**
   * Returns the file separator defined by {@link File#separator}
   *
   * @return the file separator used to separate the levels on a file path.
   */
  @VisibleForTesting
  protected String getFileSeparator() {
    return File.separator;
  }

  /**
   * Checks whether a non-blank input contains a match of the given pattern.
   *
   * @param exp   The input string
   * @param p     the filtering pattern
   * @return if the input matches expression p
   */
  private boolean isExpressionOfPattern(String exp, Pattern p) {
    if (StringUtils.isBlank(exp)) {
      return false;
    } else {
      return p.asPredicate().test(exp);
    }
  }

  /**
   * Use this method to extract relevant fields and index from an expression.
   *
   * For example, this expression "{{fields.tableOptionField.9}}" will return
   * a pair of ("tableOptionField", 9)
   *
   * @param exp   from the provided string
   * @return  a key-value string pair of tableOptionFieldName and index
   */
  @Nullable
  private Pair<String, Integer> getTableOptionsFieldNameAndIndex(String exp) {
    if (StringUtils.isBlank(exp)) {
      return null;
    }

    Matcher matcher = csvColumnExpression.matcher(exp);
    // matches() requires the whole string to be one expression; callers pass a single regex match,
    // not the full template.
    if (!matcher.matches()) {
      logger.debug("Failed to match incoming argument {} as table options field column extraction expression",
          exp);
      return null;
    }

    try {
      String fieldName = matcher.group(1);
      // A digit run too long for an int throws here and ends in null, leaving the expression
      // unchanged.
      int columnIndex = Integer.parseInt(matcher.group(2));
      logger.debug("Obtained field name {} and column index {} from input: {}",
          fieldName,  columnIndex, exp);
      return Pair.from(fieldName, columnIndex);
    } catch (Exception e) {
      logger.debug("Failed to parse field name and column index from expression: {}, Error: {}", exp, e);
    }

    return null;
  }

  /**
   * Entry point of the class, iterates over a list of fields,
   * split them into lists for locally processed and proxy processed fields,
   * then run processing logic
   *
   * @param capture     the fields to be processed
   * @param scanAction  the scan action where the fields are associated with
   * @param user        the scanning user
   * @param accountName the optional account name
   * @param device      the scanning device
   * @return            the processed fields
   */
  public Capture preProcessCaptureFields(final Capture capture,
                                         final ScanAction scanAction,
                                         final User user,
                                         final String accountName,
                                         Printer device) {
    final Context context = new ScanConfigurationContext(user,
        new Date(), scanAction.getLabel(), accountName, device.getPrinterName(), device.getLocation()).toContext();

    List<Field> allFields = capture.getAllFields();
    int numFields = allFields.size();

    List<Field> parsedFields = new ArrayList<>(numFields);
    List<Field> proxyRequiredFields = new ArrayList<>();
    // use this map to register the orders of the fields to be processed
    Map<String, Integer> fieldOrderRegistry = new HashMap<>(numFields);

    // Ids map to their slot so that deferred fields can be put back in order. With duplicate ids
    // the last slot wins.
    for (int i = 0; i < numFields; i++) {
      Field f = allFields.get(i);
      fieldOrderRegistry.put(f.getId(), i);

      // On a site server, table option templates that are not site-server friendly are deferred to
      // the manager. The null keeps their slot so the output order matches the input.
      if (isSiteServer() &&
          f instanceof TableOptionTemplate &&
          !ScanTableOptionManager.isTemplateSiteServerFriendly((TableOptionTemplate) f)
      ) {
        proxyRequiredFields.add(f);
        parsedFields.add(null);
      } else {
        parsedFields.add(processField(f, context));
      }
    }

    // A deferred field the manager does not return stays null in the resulting capture.
    if (!proxyRequiredFields.isEmpty()) {
      List<Field> proxyProcessedFields = scanTableOptionManager.processFieldsForTemplate(proxyRequiredFields);
      for (Field f : proxyProcessedFields) {
        Integer index = fieldOrderRegistry.get(f.getId());
        parsedFields.set(index, f);
      }
    }

    return Capture.fromFields(parsedFields);
  }

  @VisibleForTesting
  protected boolean isSiteServer() {
    return ServerConfig.getInstance().getServerType().isSite();
  }

  private Field processField(final Field field, final Context context) {
    if (field instanceof TableOptionTemplate) {
      TableOptionTemplate template = (TableOptionTemplate) field;
      try {
        TableOption tableOption = tableOptionFactory.get(template);
        return processTableOption(template, tableOption);

      } catch (Exception ex) {
        // Any failure building the table option yields an empty template instead of failing the
        // whole capture.
        logger.debug("Failed to get table option template: {}, Error: {}", template, ex);
        return new TableOptionTemplate();
      }
    }

    return field.copy(parseTemplateString(field.getValue(), context), field.getPlaceholder());
  }

  /**
   * Generic method that parses a table option field into the output field
   *
   * @param template to be parsed just before sending to site servers
   * @param tableOption which is the parsed and definitive version of the table option field
   * @return a newly initialised TableOptionField object that's ready for site servers to consume.
   */
  public static TableOptionField processTableOption(TableOptionTemplate template,
                                                    TableOption tableOption) {
    // Value and placeholder start blank. The display value is set only when the template value
    // maps to a non-blank default row, so an unknown value leaves the field without one.
    TableOptionField tableOptionField = (TableOptionField) tableOption.getField().copy("", "");
    String rowContent = "";
    // parse the input template value to construct the field display value
    // to make sure this value exists in the option rows, and is valid, return the default row for the value
    // only if the default row is valid, set the display value
    if (StringUtils.isNotBlank(template.getValue())) {
      rowContent = tableOption.getDefaultRow(template.getValue());
      if (StringUtils.isNotBlank(rowContent)) {
        tableOptionField.setDisplayValue(template.getValue());
      }
    }

    return (TableOptionField) template.copyHelper(tableOptionField, rowContent, template.getPlaceholder());
  }

  /**
   * Helper method to process column selection logic
   *
   * safely handles cases where there is no such given underlying column
   * by returning an input string back with no changes
   *
   * @param input    the incoming advanced expression to format
   * @param context  the user authentication context
   * @return         either the unchanged input expression, or the formatted version that contains the actual retrieved value from the underlying csv cell
   */
  private String getColumnValueInternal(final String input, final Context context) {
    String row;
    String fieldName;
    String sanitisedFieldName;
    boolean sanitisedExists;

    Pair<String, Integer> inputInfo = getTableOptionsFieldNameAndIndex(input);
    if (inputInfo == null) {
      return input;
    }

    Object model = context.model();
    if (!(model instanceof ScanConfigurationContext)) {
      logger.debug("Context model cannot be used to read ScanConfigurationContext for advanced scan expression: {}", input);
      return input;
    }

    fieldName = inputInfo.get0();
    // The sanitised copy of the selected row is preferred over the raw one when present.
    sanitisedFieldName = fieldName + "_sanitised";
    Map<String, String> fields = ((ScanConfigurationContext)model).getFieldsCopy();
    sanitisedExists = fields.get(sanitisedFieldName) != null;
    row = sanitisedExists ? fields.get(sanitisedFieldName) : fields.get(fieldName);

    if (row == null) {
      logger.debug("Could not find row with expected field name of: {}", inputInfo.get0());
      return input;
    }

    logger.debug("Retrieved user selected row: {}", row);
    String[] rowVals = null;
    try {
      // The row is stored as a JSON string array: with dept = ["Sales","Level 2"],
      // "{{fields.dept.2}}" yields "Level 2". Unparsable JSON is treated like an empty row.
      rowVals =  gson.fromJson(row, String[].class);
    } catch (Exception ignored) { }

    if (rowVals == null || rowVals.length == 0) {
      logger.debug("Could not parse row {} into a valid row of values with original input: {}.",  row, input);
      return input;
    }

    if (inputInfo.get1() < 1 || inputInfo.get1() > rowVals.length) {
      logger.debug("Requested column index: {} is out of bounds because the row only has {} values.",
          inputInfo.get1(), rowVals.length);
      return input;
    }

    logger.debug("Input {} is evaluated to: {}",  input, rowVals[inputInfo.get1() - 1]);

    // indexing in the advanced expression columnExpression starts with 1, while in java, starts with 0
    return rowVals[inputInfo.get1() - 1];
  }

  /**
   * Helper method to process column selection logic
   *
   * safely handles cases where there is no such given underlying column
   * by returning an input string back with no changes
   *
   * @param input    the incoming advanced expression to format
   * @param context  the user authentication context
   * @return         either the unchanged input expression, or the formatted version that contains the actual retrieved value from the underlying csv cell
   */
  private String getColumnValueForTableOptions(final String input, final Context context) {
    Matcher matcher = csvColumnExpression.matcher(input);
    StringBuffer result = new StringBuffer();

    while (matcher.find()) {
      // Appending column value is identified by the regex, replacing with actual column values one by one in order
      matcher.appendReplacement(result, Matcher.quoteReplacement(getColumnValueInternal(matcher.group(), context)));
    }

    matcher.appendTail(result);
    logger.debug("Advanced scanning: input {} is parsed into {}",  input, result);
    return result.toString();
  }

  private String getSanitisedUserInfoIfRequired(final String input, final Context context) {
    return userInfo.matcher(input).replaceAll(matchResult -> {
      // the user group is guaranteed to be within the first 2 groups of the regex
      if (matchResult.group(1) != null) {
        // user.userName or user.fullName
        if (USER_NAME_EXPRESSION.equals(matchResult.group(1))) {
          return Matcher.quoteReplacement(IntegratedScanningFilenameSanitiser.sanitiseFilenameComponent(((ScanConfigurationContext) context.model()).getUser()
              .getUserName()));
        } else if (FULL_NAME_EXPRESSION.equals(matchResult.group(1))) {
          return Matcher.quoteReplacement(IntegratedScanningFilenameSanitiser.sanitiseFilenameComponent(((ScanConfigurationContext) context.model()).getUser()
              .getFullName()));
        }
        // fields.<id>.fullName
      } else if (matchResult.group(2) != null) {

        // "{{fields.dept.fullName}}" reads the "dept_fullName" entry from the fields map.
        String fullNameKey = matchResult.group(2) + FIELDS_DELIMITER + FULL_NAME_EXPRESSION;
        Map<String, String> fields = ((ScanConfigurationContext) context.model()).getFieldsCopy();
        return Matcher.quoteReplacement(IntegratedScanningFilenameSanitiser.sanitiseFilenameComponent(fields.get(fullNameKey)));
      }
      return input;
    });
  }

  /**
   * Parses a configuration value from a templated string into a string that
   * can be used directly in programming logic
   *
   * @param input    a templated string value from configuration
   * @param context  the context(hash map) that hold the values used to fill the placeholders
   * @return the passed in configuration value, with placeholders populated from the provided context
   */
  @VisibleForTesting
  protected String parseTemplateString(final String input, final Context context) {

    // The order of steps matters. Two-part expressions go first, then column and fullName
    // expressions, and only then formatFieldsValues. That last step rewrites every remaining
    // three-part expression, including "{{fields.dept.2}}" and "{{fields.dept.fullName}}", into
    // underscore keys for Handlebars.
    if (Strings.isBlank(input)) {
      return "";
    }

    String updatedInput = input;

    try {
      if (isExpressionOfPattern(input, fieldTwoPartPattern)) {
        updatedInput = applyValuesToTwoPartFieldExpressions(updatedInput, context);
      }

      if (isExpressionOfPattern(updatedInput, csvColumnExpression)) {
        updatedInput = getColumnValueForTableOptions(updatedInput, context);
      }

      if (isExpressionOfPattern(updatedInput, userInfo)) {
        updatedInput = getSanitisedUserInfoIfRequired(updatedInput, context);
      }

      updatedInput = formatFieldsValues(updatedInput);
      final Template template = handlebars.compileInline(updatedInput);
      return template.apply(context);
    } catch (IOException e) {
      // Only IOException is caught; the raw input is returned with its placeholders.
      logger.error("Error parsing configuration value '{}'", input, e);
      // if we can't parse it, just return the input
      return input;
    }
  }

  /**
   * Parses remaining 2 part expressions that weren't covered by advanced scanning yet,
   * substituting every occurrence of a 2 part expression with the field's sanitised value,
   * or with the sanitised display value when the field value is a collection. Expressions
   * without a value are left unchanged for Handlebars to perform the final compilation
   *
   * @param input    2-part expression with user value placeholder
   * @param context  the user authentication context
   * @return         the input string with every resolvable 2 part expression replaced by its value
   */
  private String applyValuesToTwoPartFieldExpressions(final String input, final Context context) {
    if (Strings.isBlank(input)) {
      return input;
    }

    final Matcher matcher = fieldTwoPartPattern.matcher(input);
    final Map<String, String> fields = ((ScanConfigurationContext) context.model()).getFieldsCopy();
    final String updated = matcher.replaceAll(matchResult -> {

      final String match = matchResult.group();

      // the field id is captured by the first group of the regex
      if (matchResult.group(1) != null) {
        // fields part guaranteed to be the first group in the 2 part expression
        final String fieldName = matcher.group(1);
        final String fieldDisplayValueKey = fieldName + DISPLAY_VALUE_SUFFIX;
        final String fieldSanitisedValueKey = fieldName + FIELDS_DELIMITER + "sanitised";

        // A field missing from the map counts as "", so it is not a collection and falls through
        // to the sanitised key lookup.
        String fieldValue = fields.computeIfAbsent(fieldName, s -> "");

        // A value such as ["a","b"] uses the sanitised "<name>_displayValue" entry; any other
        // value uses "<name>_sanitised". When the chosen value is null, the expression is kept for
        // Handlebars.
        final String value = isValueACollection(fieldValue) ?
            IntegratedScanningFilenameSanitiser.sanitiseFilenameComponent(fields.get(fieldDisplayValueKey)) :
            fields.get(fieldSanitisedValueKey);

        if (value != null)
          return Matcher.quoteReplacement(value);
      }
      // else we return the input as a fallback
      return match;
    });

    logger.debug("Advanced scanning: 2-part input expression {} is parsed into {}",  input, updated);
    return updated;
  }

  /**
   * Only the first and last characters are checked, so "[]" counts as a collection and "[a" does
   * not.
   */
  private static boolean isValueACollection(final String value) {
    return value.startsWith("[") && value.endsWith("]");
  }

  /**
   * Rewrites "{{fields.dept.name}}" to "{{fields.dept_name}}" so Handlebars reads a single flat
   * key. Two-part and four-part expressions are left untouched.
   */
  protected String formatFieldsValues(final String input) {
    Pattern pattern = Pattern.compile("\\{\\{fields\\.(\\w+)\\.(\\w+)}}");
    Matcher matcher = pattern.matcher(input);
    StringBuilder result = new StringBuilder();
    while (matcher.find()) {
      String replacement = "{{fields." + matcher.group(1) + FIELDS_DELIMITER + matcher.group(2) + "}}";
      matcher.appendReplacement(result, replacement);
    }
    matcher.appendTail(result);
    return result.toString();
  }

}
