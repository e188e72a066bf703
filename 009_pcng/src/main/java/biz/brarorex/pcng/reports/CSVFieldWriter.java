/*
 * Writes report values to a Writer as delimited CSV text, one field at a time; callers write a
 * row's fields and then call newRecord. Every typed write goes through writeField, which puts a
 * separator before each field except the first of a row and quotes values when needed. Booleans,
 * dates, balances and costs are formatted by ReportHelper, while doubles use a fixed two-decimal
 * US format. The separator is chosen once from the helper's locale. Counting rows triggers a
 * session flush every thousand rows.
 */
package biz.brarorex.pcng.reports;

import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.SystemUtils;

public class CSVFieldWriter implements FieldWriter {

  private Writer _writer;
  private ReportHelper _helper;
  /**
   * Number of fields written in the current row; newRecord resets it, and addFieldSeparator uses
   * it to skip the separator before the first field.
   */
  private int _fieldNo;
  /**
   * Count of rows ended by newRecord; getRows returns it.
   */
  private int _rows;
  

  public CSVFieldWriter(Writer writer, ReportHelper helper) {
    _writer = writer;
    _helper = helper;
    _fieldNo = 0;
    _rows = 0;
  }
  
  
  @Override
  public void write(Boolean value) throws IOException {
    writeField(_helper.formatBooleanCSV(value));
  }
  
  @Override
  public void writeDouble(Double value) throws IOException {
    // A null double becomes an empty field, so the column is still taken.
    if (value == null) {
      writeField("");
    } else {
      // use always US locale for doubles
      DecimalFormat format = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
      // The pattern has no grouping, so 1234.5 is written as "1234.50".
      writeField(format.format(value));
    }
  }
  
  @Override
  public void write(String value) throws IOException {
    writeField(value);
  }
  
  @Override
  public void write(int value) throws IOException {
    writeField(String.valueOf(value));
  }
  
  @Override
  public void writeDate(Date value) throws IOException {
    writeField(_helper.formatISODate(value));
  }
  
  @Override
  public void writeDateTime(Date value) throws IOException {
    writeField(_helper.formatISODateAndTime(value));
  }

  @Override
  public void writeBalance(Number value) throws IOException {
    writeField(_helper.formatBalanceCSV(value));
  }

  @Override
  public void writeCost(Number value) throws IOException {
    writeField(_helper.formatCostCSV(value));
  }
  
  @Override
  public void writeInteger(Number value) throws IOException {
    // A null number gives an empty field; otherwise intValue drops any fraction, so 2.9 is written
    // as "2".
    if (value == null) {
      writeField("");
    } else {
      write(value.intValue());
    }
  }
  
  private void writeField(String value) throws IOException {
    addFieldSeparator();
    // The separator is added even for a null value, so the column stays aligned while nothing is
    // written into it.
    if (value != null) {
      _writer.write(escapeField(value));
    }
  }
  
  private String escapeField(String value) {
    if (value == null || value.length() == 0) {
      return "";
    }
    
    boolean needsQuoting = false;
    
    // Embedded double quotes are doubled and the field is quoted, so say "hi" becomes "say
    // ""hi""". Once quoting is needed, the later checks are skipped.
    if (value.indexOf('\"') >= 0) {
      needsQuoting = true;
      value = value.replace("\"", "\"\"");
    }
    if (!needsQuoting && value.indexOf(',') >= 0) {
      needsQuoting = true;
    }
    // A semicolon also forces quoting because it can be the chosen field separator.
    if (!needsQuoting && value.indexOf(';') >= 0) {
      needsQuoting = true;
    }
    if (!needsQuoting && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)) {
      needsQuoting = true;
    }

    if (needsQuoting) {
      value = '\"' + value + '\"';
    }
    
    return value;
  }
  
  /**
   * A space marks that no separator has been chosen yet; it is resolved on the first field
   * written.
   */
  private char _fieldSeperator = ' ';
  private void addFieldSeparator() throws IOException {
    
    if (_fieldSeperator == ' ') {
      // check decimal seperator as
      // use separator that isn't the same so
      // users of Excel can import directly
      char decimalSeperator = new DecimalFormatSymbols(_helper.getLocale()).getDecimalSeparator();
      // A locale whose decimal separator is a comma, as in German, gets semicolon-separated
      // fields; any other locale gets commas.
      _fieldSeperator =  (decimalSeperator == ',') ? ';' : ',';
    }
    
    if (_fieldNo > 0) {
     
      _writer.write(_fieldSeperator);
    }
    
    _fieldNo++;
  }

  @Override
  public void newRecord() throws IOException {
    // The platform line separator ends the row, and resetting the field count stops the next row
    // from starting with a separator.
    _writer.write(SystemUtils.LINE_SEPARATOR);
    _fieldNo = 0;
    _rows++;
    
    // The session is flushed at rows 1000, 2000 and so on, so memory does not grow without limit
    // on large reports.
    if (_rows%1000 == 0) {
      // flush every 1000 to stop huge data memory problems
      _helper.flushAndClearSession();
    }
  }

  @Override
  public int getRows() {
    return _rows;
  }
}
