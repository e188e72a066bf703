/*
 * Exports users as rows of a per-day "users-" CSV file for each export configuration. export skips
 * configurations flagged in error, and in a historical run those whose user history is finished,
 * then calls exportUserData. That method deletes the day's file and writes one row per user, built
 * by getCSVColumns in the order of USER_FIELDS. A failed write flags the configuration in error,
 * which later calls honour by skipping it.
 */
package biz.brarorex.pcng.service.dataexport;

import static biz.brarorex.pcng.service.dataexport.CSVDateFormatter.getFormattedDate;

import biz.brarorex.pcng.domain.User;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDataExporter implements DataExporter<User> {

  private static final Logger logger = LoggerFactory.getLogger( UserDataExporter.class );

  private final Charset csvCharSet;

  /**
   * Header names; entry i labels value i of getCSVColumns.
   */
  private final String[] USER_FIELDS = {
      "USER_ID", "USER_NAME", "FULL_NAME", "EMAIL", "NOTES", "TOTAL_JOBS", "TOTAL_PAGES",
      "TOTAL_SHEETS", "RESET_BY", "RESET_DATE", "DELETED", "DELETED_DATE", "CREATED_DATE",
      "CREATED_BY", "MODIFIED_DATE", "MODIFIED_BY", "DEPARTMENT", "OFFICE", "CARD_NUMBER",
      "DISABLED_PRINTING", "DISABLED_PRINTING_UNTIL", "INTERNAL", "LAST_USER_ACTIVITY",
      "CARD_NUMBER2", "SECONDARY_USER_NAME", "HOME_DIRECTORY", "PRIMARY_USER_SOURCE_TYPE",
      "SECONDARY_USER_SOURCE_TYPE", "SECONDARY_EXTERNAL_USER_NAME" };

  /**
   * Takes the encoding used for every row this exporter writes.
   */
  UserDataExporter( Charset csvCharset ) {
    csvCharSet = csvCharset;
  }

  @Override
  public List<Object> getCSVColumns( User user ) {
    // Print statistics are read without a null check, so every user must have them; each date,
    // including the last activity and the printing-disabled-until date, goes through
    // getFormattedDate.
    return Arrays.asList(
        user.getId(),
        user.getUserName(),
        user.getFullName(),
        user.getEmail(),
        user.getNotes(),
        user.getPrintStatistics().getTotalJobs(),
        user.getPrintStatistics().getTotalPages(),
        user.getPrintStatistics().getTotalSheets(),
        user.getPrintStatistics().getResetBy(),
        getFormattedDate( user.getPrintStatistics().getResetDate() ),
        user.isDeleted(),
        getFormattedDate( user.getDeletedDate() ),
        getFormattedDate( user.getCreatedDate() ),
        user.getCreatedBy(),
        getFormattedDate( user.getModifiedDate() ),
        user.getModifiedBy(),
        user.getDepartment(),
        user.getOffice(),
        user.getCardNumber(),
        user.isDisabledPrinting(),
        getFormattedDate( user.getDisabledPrintingUntil() ),
        user.isInternal(),
        getFormattedDate( user.getLastUserActivity() ),
        user.getCardNumber2(),
        user.getSecondaryUserName(),
        user.getHomeDirectory(),
        user.getPrimaryUserSourceType(),
        user.getSecondaryUserSourceType(),
        user.getSecondaryExternalUserName()
    );
  }

  /**
   * Returns the field itself, not a copy, so callers must leave it unchanged.
   */
  @Override
  public String[] getDBFields() {
    return USER_FIELDS;
  }

  @Override
  public synchronized void export( List<User> list, List<DataExportConfig> dataConfigs,
      boolean historicalExport, @Nonnull LocalDate localDate ) {

    // Synchronized on this exporter; configurations already in error are skipped.
    dataConfigs.stream().filter( dataExportConfig -> !dataExportConfig.isInError() )
        .forEach( dataExportConfig -> {
          logger.debug( "Data Export: Running Users export for {}",
              dataExportConfig.getName() );
          if( historicalExport ) {
            // In a historical run, configurations already finished for the USERS type are skipped.
            if( !dataExportConfig
                .isHistoricalExportFinished( DataExportEventHandler.Type.USERS ) )
              exportUserData( dataExportConfig, list, localDate );
          } else {
            exportUserData( dataExportConfig, list, localDate );
          }
        } );

  }

  private void exportUserData( DataExportConfig dataIntegrationConfig, List<User> users,
      @Nonnull LocalDate localDate ) {
    String userPrefix = "users-";

    // Deletes the day's file first, quietly ignoring a missing one.
    FileUtils.deleteQuietly( dataIntegrationConfig.getFilePath( userPrefix, localDate ).toFile() );

    for( User user : users ) {
      Path filePath = dataIntegrationConfig.getFilePath( userPrefix, localDate );
      if( !DataExportCSVWriter
          .csvWrite( USER_FIELDS, getCSVColumns( user ), filePath.toString(), csvCharSet ) ) {
        // The first failed row flags the configuration and ends the export for it; rows written
        // before it stay.
        dataIntegrationConfig.setInError( true );
        return;
      }
    }
  }
}
