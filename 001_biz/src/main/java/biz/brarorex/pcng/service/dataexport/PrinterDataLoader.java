/*
 * Fetches from PrinterDAO the printers whose modified date falls in the range from to to, giving
 * the printer exporter only records changed in that window; the DAO decides whether the ends are
 * inclusive.
 */
package biz.brarorex.pcng.service.dataexport;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.persistence.PrinterDAO;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PrinterDataLoader implements DataLoader<Printer> {
  private static final Logger logger = LoggerFactory.getLogger( PrinterDataLoader.class );
  private final PrinterDAO printerDAO;

  @Autowired
  public PrinterDataLoader( PrinterDAO printerDAO ) {
    this.printerDAO = printerDAO;
  }

  @Override
  public List<Printer> loadData( @Nonnull Date from, @Nonnull Date to ) {
    // Only the start of the range is logged, as the day being loaded.
    logger.debug( "Data Export: Get Printers data in day {} from Database", from );
    return printerDAO.getPrintersByModifiedDate( from, to );
  }
}
