/*
 * Turns printers into rows of a per-day CSV file for each export configuration. export walks the
 * configurations, skips any already flagged in error or whose historical printer export is
 * finished, and passes each remaining one to exportPrinterData. That method removes the day's
 * "printers-" file and then writes one row per printer, built by getCSVColumns under the headers
 * in PRINTER_FIELDS. A failed write flags the configuration in error, and later export calls then
 * skip it.
 */
package biz.brarorex.pcng.service.dataexport;

import static biz.brarorex.pcng.service.dataexport.CSVDateFormatter.getFormattedDate;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterGroup;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PrinterDataExporter implements DataExporter<Printer> {
  private static final Logger logger = LoggerFactory.getLogger( PrinterDataExporter.class );

  /**
   * Character set passed to every csvWrite call, set once by the constructor.
   */
  private final Charset csvCharSet;

  /**
   * Header names by position: entry i names value i of getCSVColumns, so adding, removing or
   * reordering a column means changing both in step.
   */
  private final String[] PRINTER_FIELDS = {
      "PRINTER_ID", "SERVER_NAME", "PRINTER_NAME", "DISPLAY_NAME", "LOCATION", "NOTES", "CHARGE_TYPE",
      "DEFAULT_COST", "DELETED", "DELETED_DATE", "DISABLED", "DISABLED_UNTIL", "TOTAL_JOBS",
      "TOTAL_PAGES", "TOTAL_SHEETS", "RESET_BY", "RESET_DATE", "CREATED_DATE", "CREATED_BY",
      "MODIFIED_DATE", "MODIFIED_BY", "COLOR_DETECTION_MODE", "DEVICE_TYPE", "EXT_DEVICE_FUNCTION",
      "PHYSICAL_PRINTER_ID", "PRINTER_TYPE", "SERIAL_NUMBER", "WEB_PRINT_ENABLED", "CUSTOM1", "CUSTOM2",
      "CUSTOM3", "CUSTOM4", "CUSTOM5", "CUSTOM6", "LAST_USAGE_DATE", "SERVER_UUID", "PARENT_ID",
      "PRINTER_GROUP" };

  @Autowired
  PrinterDataExporter( Charset csvCharset ) {
    csvCharSet = csvCharset;
  }

  @Override
  public List<Object> getCSVColumns( Printer printer ) {
    // Dates go through getFormattedDate; the parent printer becomes its id, or null when there is
    // none; groups are joined by display name with commas, so groups "Lab" and "Library" give
    // "Lab,Library" and no groups give an empty string.
    return Arrays.asList(
        printer.getId(),
        printer.getServerName(),
        printer.getPrinterName(),
        printer.getDisplayName(),
        printer.getLocation(),
        printer.getNotes(),
        printer.getChargeType(),
        printer.getDefaultCost(),
        printer.isDeleted(),
        getFormattedDate( printer.getDeletedDate() ),
        printer.isDisabled(),
        getFormattedDate( printer.getDisabledUntil() ),
        printer.getPrintStatistics().getTotalJobs(),
        printer.getPrintStatistics().getTotalPages(),
        printer.getPrintStatistics().getTotalSheets(),
        printer.getPrintStatistics().getResetBy(),
        getFormattedDate( printer.getPrintStatistics().getResetDate() ),
        getFormattedDate( printer.getCreatedDate() ),
        printer.getCreatedBy(),
        getFormattedDate( printer.getModifiedDate() ),
        printer.getModifiedBy(),
        printer.getColorDetectionMode(),
        printer.getDeviceType().getName(),
        printer.getExtDeviceFunction(),
        printer.getPhysicalPrinterId(),
        printer.getPrinterType(),
        printer.getSerialNumber(),
        printer.isWebPrintEnabled(),
        printer.getCustomField1(),
        printer.getCustomField2(),
        printer.getCustomField3(),
        printer.getCustomField4(),
        printer.getCustomField5(),
        printer.getCustomField6(),
        getFormattedDate( printer.getLastUsageDate() ),
        printer.getSiteServerUuid(),
        printer.getParentPrinter() == null ? null : printer.getParentPrinter().getId(),
        printer.getPrinterGroups().stream().map( PrinterGroup::getDisplayName )
            .collect( Collectors.joining( "," ) )
    );
  }

  /**
   * Returns the instance's own array, not a copy, so a caller that changes it changes the headers
   * of every later export.
   */
  @Override
  public String[] getDBFields() {
    return PRINTER_FIELDS;
  }

  /**
   * Synchronized, so two calls on the same exporter cannot interleave their file deletions and
   * writes.
   */
  @Override
  public synchronized void export( List<Printer> list, List<DataExportConfig> dataConfigs,
      boolean historicalExport, @Nonnull LocalDate localDate ) {

    // Configurations flagged in error by an earlier call are left out entirely.
    dataConfigs.stream().filter( dataExportConfig -> !dataExportConfig.isInError() )
        .forEach( dataExportConfig -> {
          logger.debug( "Data Export: Running Printers export for {}",
              dataExportConfig.getName() );
          if( historicalExport ) {
            // In a historical export, a configuration whose printer history is already marked
            // finished is skipped; in a normal export every remaining configuration is exported.
            if( !dataExportConfig
                .isHistoricalExportFinished( DataExportEventHandler.Type.PRINTERS ) )
              exportPrinterData( dataExportConfig, list, localDate );
          } else {
            exportPrinterData( dataExportConfig, list, localDate );
          }
        } );
  }

  private void exportPrinterData( DataExportConfig dataIntegrationConfig, List<Printer> printers,
      @Nonnull LocalDate localDate ) {
    String printerPrefix = "printers-";

    // Removes the day's file before any row is written, so the rows below start from no file;
    // deleteQuietly ignores a missing file instead of throwing.
    FileUtils.deleteQuietly( dataIntegrationConfig.getFilePath( printerPrefix, localDate ).toFile() );

    for( Printer printer : printers ) {
      // Recomputed for each printer from the same prefix and date, so every row goes to the path
      // that was just cleared.
      Path filePath = dataIntegrationConfig.getFilePath( printerPrefix, localDate );
      if( !DataExportCSVWriter
          .csvWrite( PRINTER_FIELDS, getCSVColumns( printer ), filePath.toString(), csvCharSet ) ) {
        // Stops at the first failed write and flags the configuration; rows already written stay,
        // and an empty printer list writes nothing after the deletion.
        dataIntegrationConfig.setInError( true );
        return;
      }
    }
  }
}
