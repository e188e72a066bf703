/*
 * Writes typed report values as delimited text into the given Writer, one field per call, with
 * newRecord ending each row. Every typed write method turns its value into a string, either
 * through ReportHelper or locally, and passes it to writeField. writeField writes a separator
 * before each field except the first in a row, then sanitizes and quotes the text. The separator
 * is chosen once, from the helper's locale, and is kept for the whole output.
 */
package biz.brarorex.pcng.reports;

import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.SystemUtils;

public class CSVFieldWriter implements FieldWriter {

  private final Writer _writer;
  private final ReportHelper _helper;
  /**
   * Position of the next field within the current row; at zero no separator is written before the
   * field.
   */
  private int _fieldNo;
  /**
   * Counts newRecord calls; getRows returns it.
   */
  private int _rows;

  public CSVFieldWriter(Writer writer, ReportHelper helper) {
    this._writer = writer;
    this._helper = helper;
    this._fieldNo = 0;
    this._rows = 0;
  }

  @Override
  public void write(Boolean b) throws IOException {
    writeField(_helper.formatBooleanCSV(b));
  }

  @Override
  public void writeDouble(Double v) throws IOException {
    if (v == null) {
      writeField("");
    } else {
      // The US symbols keep '.' as the decimal mark whatever the report locale. The pattern always
      // gives two decimals, so 3.14159 becomes "3.14" and 2 becomes "2.00".
      DecimalFormat format =
          new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
      writeField(format.format(v));
    }
  }

  @Override
  public void write(String v) throws IOException {
    writeField(v);
  }

  @Override
  public void write(int v) throws IOException {
    writeField(String.valueOf(v));
  }

  @Override
  public void writeDate(Date v) throws IOException {
    writeField(_helper.formatISODate(v));
  }

  @Override
  public void writeDateTime(Date v) throws IOException {
    writeField(_helper.formatISODateAndTime(v));
  }

  @Override
  public void writeDate(LocalDateTime v) throws IOException {
    writeDate(toDate(v));
  }

  @Override
  public void writeDateTime(LocalDateTime v) throws IOException {
    writeDateTime(toDate(v));
  }

  private static Date toDate(LocalDateTime v) {
    // The local time is read in the JVM's default zone. A null input stays null and is passed on
    // to the helper.
    return v == null ? null : Date.from(v.atZone(ZoneId.systemDefault()).toInstant());
  }

  @Override
  public void writeBalance(Number v) throws IOException {
    writeField(_helper.formatBalanceCSV(v));
  }

  @Override
  public void writeCost(Number v) throws IOException {
    writeField(_helper.formatCostCSV(v));
  }

  @Override
  public void writeInteger(Number v) throws IOException {
    if (v == null) {
      writeField("");
    } else {
      // intValue drops any fraction, so 3.9 is written as "3".
      write(v.intValue());
    }
  }

  private void writeField(String value) throws IOException {
    addFieldSeparator();
    // A null value still writes the separator and advances the field count, which leaves an empty
    // field.
    if (value != null) {
      // Sanitizing runs before escaping, so any added prefix ends up inside the quotes.
      _writer.write(escapeField(sanitizeField(value)));
    }
  }

  /**
   * Avoid malevolent embedded code being executed in programs and web-pages in which this CSV is
   * opened.
   */
  private static String sanitizeField(String value) {
    String[] invalidChars = new String[]{
        "=", "0x3D", "&#61;",
        "+", "0x2B", "&#43;",
        "-", "0x2D", "&#45;",
        "@", "0x40", "&#64;",
        "\t", "0x09", "&#9;", "&#x9;",
        "\n", "0x0A", "&#10;", "&#xA;",
        "\r", "0x0D", "&#13;", "&#xD;"};
    for (String invalidChar : invalidChars) {
      // Only the start of the value is checked. On a match a space and an apostrophe are
      // prepended, so "=SUM(A1)" is written as " '=SUM(A1)".
      if (value.startsWith(invalidChar)) {
        return " '" + value;
      }
    }
    return value;

  }

  public static String escapeField(String value) {
    if (value == null || value.isEmpty()) {
      return "";
    } else {
      boolean needsQuoting = false;
      if (value.indexOf('"') >= 0) {
        needsQuoting = true;
        // Embedded quotes are doubled and force quoting, so a"b becomes "a""b".
        value = value.replace("\"", "\"\"");
      }
      // Both ',' and ';' trigger quoting, whichever of them is the separator in use.
      if (!needsQuoting && value.indexOf(',') >= 0) {
        needsQuoting = true;
      }
      if (!needsQuoting && value.indexOf(';') >= 0) {
        needsQuoting = true;
      }
      if (!needsQuoting && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)) {
        needsQuoting = true;
      }

      if (needsQuoting) {
        value = "\"" + value + "\"";
      }
      return value;
    }
  }

  /**
   * A space means no separator has been chosen yet; addFieldSeparator replaces it on the first
   * field.
   */
  private char _fieldSeperator = ' ';

  private void addFieldSeparator() throws IOException {

    if (_fieldSeperator == ' ') {
      char decimalSeperator = new DecimalFormatSymbols(_helper.getLocale()).getDecimalSeparator();
      // If the locale's decimal mark is a comma, fields are split by ';', otherwise by ','.
      _fieldSeperator = decimalSeperator == ',' ? ';' : ',';
    }

    if (_fieldNo > 0) {
      _writer.write(_fieldSeperator);
    }
    _fieldNo++;
  }

  @Override
  public void newRecord() throws IOException {
    // The row ends with the platform line separator. The field count is reset so that the next row
    // starts without a leading separator.
    _writer.write(SystemUtils.LINE_SEPARATOR);
    _fieldNo = 0;
    _rows++;
  }

  public int getRows() {
    return _rows;
  }

}
