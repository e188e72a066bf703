/*
 * Loads printer usage logs for a date range from PrinterUsageLogDAO, selecting by usage date
 * rather than by a modified date as the other loaders do, so the usage log exporter receives the
 * logs within that window.
 */
package biz.brarorex.pcng.service.dataexport;

import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PrinterUsageLogDataLoader implements DataLoader<PrinterUsageLog> {
  private static final Logger logger = LoggerFactory.getLogger( PrinterUsageLogDataLoader.class );
  private final PrinterUsageLogDAO printerUsageLogDAO;

  @Autowired
  public PrinterUsageLogDataLoader( PrinterUsageLogDAO printerUsageLogDAO ) {
    this.printerUsageLogDAO = printerUsageLogDAO;
  }

  @Override
  public List<PrinterUsageLog> loadData( @Nonnull Date from, @Nonnull Date to ) {
    // The message names only the start of the range.
    logger.debug( "Data Export: Get Printer Usage Logs data in day {} from Database", from );
    return printerUsageLogDAO.getPrinterUsageLogsByDate( from, to );
  }
}
