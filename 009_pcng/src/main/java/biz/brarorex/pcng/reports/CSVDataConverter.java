/*
 * Contract for turning one report record into CSV fields, with matching column names.
 */
package biz.brarorex.pcng.reports;

import java.io.IOException;

public interface CSVDataConverter {

  public String[] getFieldNames();
  
  public void convert(Object data, FieldWriter writer, ReportHelper reportHelper) 
      throws IOException;
}
