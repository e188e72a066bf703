/*
 * Writes printer usage log records as rows of a per-day "printer-usage-log-" CSV file for each
 * export configuration. export skips configurations flagged in error, and in a historical run also
 * those whose usage-log history is finished, then calls exportPrinterUsageLogsData for the rest.
 * That method resolves the file path once and writes one row per log through getCSVColumns and
 * PRINTER_USAGE_LOG_FIELDS. Unlike the other exporters, it does not remove an existing file for
 * the day first. A failed write flags the configuration in error, and later calls then skip it.
 */
package biz.brarorex.pcng.service.dataexport;

import static biz.brarorex.pcng.service.dataexport.CSVDateFormatter.getFormattedDate;

import biz.brarorex.pcng.domain.PrinterUsageLog;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PrinterUsageLogDataExporter implements DataExporter<PrinterUsageLog> {
  private static final Logger logger = LoggerFactory.getLogger( PrinterUsageLogDataExporter.class );

  /**
   * Encoding handed to DataExportCSVWriter for every row.
   */
  private final Charset csvCharSet;

  /**
   * Header names whose order must match the values returned by getCSVColumns, one for one.
   */
  private final String[] PRINTER_USAGE_LOG_FIELDS = {
      "PRINTER_USAGE_LOG_ID", "USAGE_DATE", "USAGE_DAY", "USED_BY_USER_ID", "CHARGED_TO_ACCOUNT_ID",
      "USAGE_COST", "USAGE_ALLOWED", "PRINTER_ID", "ORIGINAL_PRINTER_ID", "JOB_ID", "DOCUMENT_NAME",
      "CLIENT_MACHINE", "TOTAL_PAGES", "TOTAL_SHEETS", "COPIES", "PAPER_SIZE", "PAPER_HEIGHT_MM",
      "PAPER_WIDTH_MM", "PRINTER_LANGUAGE", "DOCUMENT_SIZE_KB", "DENIED_REASON", "DUPLEX", "GRAY_SCALE",
      "PRINTED", "CANCELLED", "REFUNDED", "ASSOC_WITH_ACCOUNT_ID", "TOTAL_COLOR_PAGES",
      "COLOR_PAGES_ESTIMATED", "JOB_TYPE", "INVOICED", "JOB_COMMENT", "PROTOCOL", "ORIGINAL_USAGE_COST",
      "REFUND_STATUS", "REFUND_REQUEST_ID", "REPLAYED", "SIGNATURE", "HARDWARE_CHECK_STATUS",
      "HARDWARE_CHECK_ID", "JOB_UID", "ARCHIVE_PATH", "DUPLEX_PAGES", "OFFLINE_USAGE", "PRINT_QUEUE_ID" };

  @Autowired
  PrinterUsageLogDataExporter( Charset csvCharset ) {
    csvCharSet = csvCharset;
  }

  @Override
  public List<Object> getCSVColumns( PrinterUsageLog printerUsageLog ) {
    // The user, charged account, printer, associated account and archive info are read without
    // null checks, so each must be present; the original printer, refund request, hardware check
    // and print queue each give null when absent. Both usage date and usage day pass through
    // getFormattedDate.
    return Arrays.asList(
        printerUsageLog.getId(),
        getFormattedDate( printerUsageLog.getUsageDate() ),
        getFormattedDate( printerUsageLog.getUsageDay() ),
        printerUsageLog.getUsedByUser().getId(),
        printerUsageLog.getChargedToAccount().getId(),
        printerUsageLog.getUsageCost(),
        printerUsageLog.isUsageAllowed(),
        printerUsageLog.getPrinter().getId(),
        printerUsageLog.getOriginalPrinter() == null ? null : printerUsageLog.getOriginalPrinter().getId(),
        printerUsageLog.getJobID(),
        printerUsageLog.getDocumentName(),
        printerUsageLog.getClientMachine(),
        printerUsageLog.getTotalPages(),
        printerUsageLog.getTotalSheets(),
        printerUsageLog.getCopies(),
        printerUsageLog.getPaperSize(),
        printerUsageLog.getPaperHeightMM(),
        printerUsageLog.getPaperWidthMM(),
        printerUsageLog.getPrinterLanguage(),
        printerUsageLog.getDocumentSizeKB(),
        printerUsageLog.getDeniedReason(),
        printerUsageLog.isDuplex(),
        printerUsageLog.isGrayScale(),
        printerUsageLog.isPrinted(),
        printerUsageLog.isCancelled(),
        printerUsageLog.isRefunded(),
        printerUsageLog.getAssociatedWithAccount().getId(),
        printerUsageLog.getTotalColorPages(),
        printerUsageLog.isColorPagesEstimated(),
        printerUsageLog.getJobType(),
        printerUsageLog.isInvoiced(),
        printerUsageLog.getComment(),
        printerUsageLog.getProtocol(),
        printerUsageLog.getOriginalUsageCost(),
        printerUsageLog.getRefundStatus(),
        printerUsageLog.getRefundRequest() == null ? null : printerUsageLog.getRefundRequest().getId(),
        printerUsageLog.isReplayed(),
        printerUsageLog.getSignature(),
        printerUsageLog.getHardwareCheckStatus(),
        printerUsageLog.getHardwareCheck() == null ? null
            : printerUsageLog.getHardwareCheck().getId(),
        printerUsageLog.getJobUid(),
        printerUsageLog.getArchiveInfo().getArchivePath(),
        printerUsageLog.getDuplexPages(),
        printerUsageLog.isOfflineUsage(),
        printerUsageLog.getPrintQueue() == null ? null : printerUsageLog.getPrintQueue().getId()
    );
  }

  /**
   * The returned array is the shared field itself, so callers must not modify it.
   */
  @Override
  public String[] getDBFields() {
    return PRINTER_USAGE_LOG_FIELDS;
  }

  @Override
  public synchronized void export( List<PrinterUsageLog> list, List<DataExportConfig> dataConfigs,
      boolean historicalExport, LocalDate localDate ) {

    dataConfigs.stream().filter( dataExportConfig -> !dataExportConfig.isInError() )
        .forEach( dataExportConfig -> {
          logger.debug( "Data Export: Running Printer_usage_log export for {}",
              dataExportConfig.getName() );
          // Historical runs leave out configurations already marked finished for the
          // PRINTER_USAGE_LOG type.
          if( historicalExport ) {
            if( !dataExportConfig
                .isHistoricalExportFinished( DataExportEventHandler.Type.PRINTER_USAGE_LOG ) )
              exportPrinterUsageLogsData( dataExportConfig, list, localDate );
          } else {
            exportPrinterUsageLogsData( dataExportConfig, list, localDate );
          }
        } );

  }

  private void exportPrinterUsageLogsData( DataExportConfig dataIntegrationConfig,
      List<PrinterUsageLog> printerUsageLogs, @Nonnull LocalDate localDate ) {
    String printer_usage_logPrefix = "printer-usage-log-";

    // Resolved once per configuration; no earlier file is deleted, so what happens to an existing
    // file for the same day depends on csvWrite.
    Path filePath = dataIntegrationConfig.getFilePath( printer_usage_logPrefix, localDate );
    for( PrinterUsageLog printerUsageLog : printerUsageLogs ) {
      if( !DataExportCSVWriter.csvWrite( PRINTER_USAGE_LOG_FIELDS, getCSVColumns( printerUsageLog ),
          filePath.toString(), csvCharSet ) ) {
        // The first failed row marks the configuration in error and ends the loop; earlier rows
        // are kept.
        dataIntegrationConfig.setInError( true );
        return;
      }
    }
  }
}
