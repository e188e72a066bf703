/*
 * Receives report output one field at a time: typed write methods cover text, dates, numbers,
 * costs and balances, newRecord ends a record, and any call may throw IOException.
 */
package biz.brarorex.pcng.reports;

import java.io.IOException;
import java.util.Date;

/**
 * Interface for writing data.
 * 
 */
public interface FieldWriter {
  void write(String data) throws IOException;

  void writeDate(Date data) throws IOException;

  void writeDouble(Double data) throws IOException;

  void writeDateTime(Date data) throws IOException;

  void write(Boolean b) throws IOException;

  void write(int i) throws IOException;

  void writeInteger(Number data) throws IOException;

  void writeCost(Number data) throws IOException;

  void writeBalance(Number data) throws IOException;

  void newRecord() throws IOException;
}
