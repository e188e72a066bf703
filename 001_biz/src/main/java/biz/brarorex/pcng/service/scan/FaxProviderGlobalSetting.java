/*
 * Holds one configurable fax provider setting and maps its data type to UI field kinds and to a
 * JSON fragment. The value is kept as a string whatever the type, and toConnectorJson uses the
 * type to choose between a quoted, escaped value and a raw one.
 */
package biz.brarorex.pcng.service.scan;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class FaxProviderGlobalSetting {
  String id;
  String label;
  String value;
  List<String> valueList;
  FaxProviderDataType dataType;

  public FaxProviderGlobalSetting(
      final String id,
      final String label,
      final String value,
      final List<String> valueList,
      final FaxProviderDataType dataType) {
    this.id = id;
    this.label = label;
    this.value = value;
    this.valueList = valueList;
    this.dataType = dataType;
  }

  /**
   * TEXT, INT and PASSWORD all count as text fields; getMasked additionally marks PASSWORD as
   * masked.
   */
  public boolean isTextField() {
    return dataType == FaxProviderDataType.TEXT
        || dataType == FaxProviderDataType.INT
        || dataType == FaxProviderDataType.PASSWORD;
  }

  public boolean isBooleanField() {
    return dataType == FaxProviderDataType.BOOL;
  }

  public boolean isEnumField() {
    return dataType == FaxProviderDataType.ENUM;
  }

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getValue() {
    return this.value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public List<String> getValueList() {
    return valueList;
  }

  public void setValueList(final List<String> valueList) {
    this.valueList = valueList;
  }

  /**
   * A null Boolean fails on unboxing.
   */
  public void setBooleanValue(Boolean value) {
    this.value = (value) ? "true" : "false";
  }

  /**
   * Only the exact string "true" reads as true; null, "TRUE" or "1" read as false.
   */
  public Boolean getBooleanValue() {
    return StringUtils.equals(this.value, "true");
  }

  public boolean getMasked() {
    return dataType == FaxProviderDataType.PASSWORD;
  }

  public void setDataType(final FaxProviderDataType dataType) {
    this.dataType = dataType;
  }

  public FaxProviderDataType getDataType() {
    return dataType;
  }

  @Override
  public String toString() {
    return "FaxProviderGlobalSetting{"
        + "id='"
        + id
        + '\''
        + ", label='"
        + label
        + '\''
        + ", value='"
        + value
        + '\''
        + ", valueList='"
        + StringUtils.join(valueList, ",")
        + '\''
        + ", type='"
        + dataType
        + '\''
        + '}';
  }

  /**
   * TEXT, PASSWORD and ENUM values are quoted and Java-escaped, so an embedded quote gets a
   * backslash. INT, BOOL and any other type are written raw: value "30" with id "provider-timeout"
   * gives "timeout": 30, and a null value gives null. A null dataType makes the switch throw.
   */
  public String toConnectorJson() {
    final String s;
    switch (this.dataType) {
      case TEXT:
      case PASSWORD:
      case ENUM:
        s =
            String.format(
                "\"%s\": \"%s\"", stripId(this.id), StringEscapeUtils.escapeJava(this.value));
        break;
      case INT:
      case BOOL:
      default:
        s = String.format("\"%s\": %s", stripId(this.id), this.value);
        break;
    }
    return s;
  }

  /**
   * The greedy regex removes everything up to and including the last hyphen, so "a-b-c" becomes
   * "c". An id without a hyphen stays as it is.
   */
  private String stripId(final String id) {
    return id.replaceAll(".+-", "");
  }
}
