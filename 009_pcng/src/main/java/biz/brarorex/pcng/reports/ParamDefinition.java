/*
 * Describes one report parameter: its name, Java type, default value, whether a user enters it and
 * whether it may be omitted. The static factories build the common parameters. The label and
 * description are looked up in the message bundle by name unless set explicitly.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Date;
import java.util.Locale;

/**
 * <p>
 * Defines a report parameter.
 * </p>
 * 
 */
public final class ParamDefinition {

  private final String _name;
  private final Class<? extends Object> _dataType;
  private final Object _defaultValue;
  private final boolean _userEntered;
  private final boolean _optional;
  /**
   * The only mutable fields; while either is null, it is resolved from messages on each call.
   */
  private String _label = null;
  private String _description = null;

  public ParamDefinition(String name, Class<? extends Object> dataType,
      boolean userEntered, Object defaultValue, boolean optional) {
    super();
    _name = name;
    _dataType = dataType;
    _defaultValue = defaultValue;
    _userEntered = userEntered;
    _optional = optional;
  }

  public ParamDefinition(String name, Class<? extends Object> dataType,
      boolean userEntered) {
    // Parameters built this way have no default and are optional.
    this(name, dataType, userEntered, null, true);
  }

  public ParamDefinition(String name, Class<? extends Object> dataType) {
    // Defaults to a user-entered, optional parameter with no default.
    this(name, dataType, true, null, true);
  }

  public static ParamDefinition newFromDate() {
    return new ParamDefinition("from-date", Date.class);
  }

  public static ParamDefinition newToDate() {
    return new ParamDefinition("to-date", Date.class);
  }

  /**
   * Sort, order and row-limit parameters are not user entered; the given value becomes their
   * default.
   */
  public static ParamDefinition newSortCol(String sortCol) {
    return new ParamDefinition("sort-col", String.class,
        false, sortCol, true);
  }

  public static ParamDefinition newSortOrder(boolean descending) {
    return new ParamDefinition("sort-desc", Boolean.class,
        false, Boolean.valueOf(descending), true);
  }

  public static ParamDefinition newMaxRows(int maxRows) {
    return new ParamDefinition("max-rows", Integer.class,
        false, Integer.valueOf(maxRows), true);
  }

  /**
   * The only factory that makes a user-entered parameter with a default, which is true.
   */
  public static ParamDefinition newShowJobComments() {
    return new ParamDefinition(
        "show-print-job-comments",
        Boolean.class,
        true /* user entered */,
        Boolean.valueOf(true) /* default */,
        true /* optional */);
  }

  public String getLabel(Locale l) {
    if (_label == null) {
      // The message key is "ParamDef." plus the name, e.g. "ParamDef.from-date"; the description
      // adds "-desc".
      return Messages.getString(getClass(), l, "ParamDef." + _name, new String[0]);
    }
    else {
      return _label;
    }
  }

  /**
   * Sets both at once; passing null for either returns that one to message lookup.
   */
  public void setLabelAndDescription(String label, String description) {
    _label = label;
    _description = description;
  }

  public String getDescription(Locale l) {
    if (_description == null) {
      return Messages.getString(getClass(), l, "ParamDef." + _name + "-desc", new String[0]);
    }
    else {
      return _description;
    }
  }

  public Class<? extends Object> getDataType() {
    return _dataType;
  }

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

  @Override
  public String toString() {
    // The optional flag, label and description are not included in the output.
    return ObjectUtils.createToStringBuilder(this).append("name", _name).append(
        "dataType", _dataType.getName()).append("defaultValue",
        String.valueOf(_defaultValue)).append("userEntered", _userEntered)
        .toString();
  }
}
