/*
 * Describes one report parameter: its name, expected type, an optional default, whether the user
 * enters it and whether it is optional. The static factories create the standard parameters by
 * name. Label and description fall back to localized message lookups built from the name until
 * setLabelAndDescription replaces them; all other fields are fixed at construction.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Contains basic information about a report template parameter, including its name and a data type.
 */
public final class ParamDefinition {

  private final String _name;
  private final Class<?> _dataType;
  @Nullable
  private final Object _defaultValue;
  /**
   * The sort and max-rows factories set this to false and carry their value as the default
   * instead.
   */
  private final boolean _userEntered;

  private final boolean _optional;
  /**
   * Null until setLabelAndDescription is called; while null, getLabel falls back to the message
   * lookup.
   */
  @Nullable
  private String _label;
  @Nullable
  private String _description;


  /**
   * No argument is validated here, although toString later needs a non-null dataType.
   */
  public ParamDefinition(String name,
                         Class<?> dataType,
                         boolean userEntered,
                         @Nullable Object defaultValue,
                         boolean optional) {
    _name = name;
    _dataType = dataType;
    _defaultValue = defaultValue;
    _userEntered = userEntered;
    _optional = optional;
  }

  /**
   * No default value, and the parameter is optional.
   */
  public ParamDefinition(String name, Class<?> dataType, boolean userEntered) {
    this(name, dataType, userEntered, null, true);
  }

  /**
   * User-entered and optional with no default; the from-date and to-date factories use this form.
   */
  public ParamDefinition(String name, Class<?> dataType) {
    this(name, dataType, true, null, true);
  }

  public static ParamDefinition newFromDate() {
    return new ParamDefinition("from-date", Date.class);
  }

  public static ParamDefinition newToDate() {
    return new ParamDefinition("to-date", Date.class);
  }

  public static ParamDefinition newSortCol(String sortCol) {
    return new ParamDefinition("sort-col", String.class, false, sortCol, true);
  }

  /**
   * The flag is stored boxed as the default, e.g. newSortOrder(true) gives sort-desc defaulting to
   * Boolean.TRUE.
   */
  public static ParamDefinition newSortOrder(boolean descending) {
    return new ParamDefinition("sort-desc", Boolean.class, false, descending, true);
  }

  public static ParamDefinition newMaxRows(int maxRows) {
    return new ParamDefinition("max-rows", Integer.class, false, maxRows, true);
  }

  /**
   * Unlike the other factories, this one is user-entered and also starts with a default of true.
   */
  public static ParamDefinition newShowJobComments() {
    return new ParamDefinition(
      "show-print-job-comments",
      Boolean.class,
      true,
      true,
      true);
  }

  /**
   * @return the label, which defaults to the result of executing getString with the key
   * "ParamDef."+name, where name is the parameter name.
   */
  public String getLabel(Locale l) {
    // The lookup runs only when no explicit label was set, e.g. the name from-date uses the key
    // ParamDef.from-date.
    return Objects.requireNonNullElseGet(
      _label,
      () -> Messages.getString(getClass(), l, "ParamDef." + _name, new String[0]));
  }

  /**
   * Either value may be null, in which case only that one falls back to its message lookup.
   */
  public void setLabelAndDescription(String label, String description) {
    _label = label;
    _description = description;
  }

  /**
   * @return the description, which defaults to the result of executing getString with the key
   * "ParamDef."+name+"-desc", where name is the parameter name.
   */
  public String getDescription(Locale l) {
    // The key gains a -desc suffix, e.g. the name max-rows uses ParamDef.max-rows-desc.
    return Objects.requireNonNullElseGet(
      _description,
      () -> Messages.getString(getClass(), l, "ParamDef." + _name + "-desc", new String[0]));
  }

  public Class<?> getDataType() {
    return _dataType;
  }

  @Nullable
  public Object getDefaultValue() {
    return _defaultValue;
  }

  public boolean isUserEntered() {
    return _userEntered;
  }

  public String getName() {
    return _name;
  }

  public boolean isOptional() {
    return _optional;
  }

  /**
   * Label, description and the optional flag are left out, and String.valueOf renders a null
   * default as the text null.
   */
  public String toString() {
    return ObjectUtils.createToStringBuilder(this).
      append("name", _name).
      append("dataType", _dataType.getName()).
      append("defaultValue", String.valueOf(_defaultValue)).
      append("userEntered", _userEntered).toString();
  }
}
