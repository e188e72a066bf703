/*
 * Exports servers as rows of a per-day "servers-" CSV file for each export configuration. export
 * skips configurations flagged in error, and in a historical run those whose server history is
 * finished; exportServerData then deletes the day's file and writes one row per server.
 * getCSVColumns builds each row in the order of SERVER_FIELDS, rewriting server type and state
 * text through changeServerType. A failed write flags the configuration in error so later calls
 * skip it.
 */
package biz.brarorex.pcng.service.dataexport;

import static biz.brarorex.pcng.service.dataexport.CSVDateFormatter.getFormattedDate;

import biz.brarorex.pcng.domain.Server;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ServerDataExporter implements DataExporter<Server> {
  private static final Logger logger = LoggerFactory.getLogger( ServerDataExporter.class );

  private final Charset csvCharSet;

  /**
   * Header row; its order must match the values built in getCSVColumns.
   */
  private final String[] SERVER_FIELDS = {
      "SERVER_ID", "UUID", "ENABLED", "DELETED", "DELETED_DATE", "SERVER_NAME", "SERVER_TYPE",
      "SERVER_STATE", "LOCATION", "NOTES", "MAJOR_VERSION", "MINOR_VERSION", "BUILD_ID",
      "CREATED_DATE", "CREATED_BY", "MODIFIED_DATE", "MODIFIED_BY", "DISPLAY_NAME", "NETWORK_ADDRESS" };

  @Override
  public String[] getDBFields() {
    return SERVER_FIELDS;
  }

  @Override
  public List<Object> getCSVColumns( Server server ) {
    // A null server type or state stays null; otherwise its toString text goes through
    // changeServerType, so a type "SLAVE" is written as "SECONDARY" and "MASTER" as "PRIMARY".
    return Arrays.asList(
        server.getId(),
        server.getUuid(),
        server.isEnabled(),
        server.isDeleted(),
        getFormattedDate( server.getDeletedDate() ),
        server.getServerName(),
        server.getServerType() == null ? server.getServerType() : changeServerType(server.getServerType().toString()),
        server.getServerState() == null ? server.getServerState() : changeServerType( server.getServerState().toString() ),
        server.getLocation(),
        server.getNotes(),
        server.getMajorVersion(),
        server.getMinorVersion(),
        server.getBuildId(),
        getFormattedDate( server.getCreatedDate() ),
        server.getCreatedBy(),
        getFormattedDate( server.getModifiedDate() ),
        server.getModifiedBy(),
        server.getDisplayName(),
        server.getNetworkAddress()
    );
  }

  @Autowired
  ServerDataExporter( Charset csvCharset ) {
    csvCharSet = csvCharset;
  }

  @Override
  public synchronized void export( List<Server> list, List<DataExportConfig> dataConfigs,
      boolean historicalExport, @Nonnull LocalDate localDate ) {

    // Configurations already in error are filtered out before anything is logged or written.
    dataConfigs.stream().filter( dataExportConfig -> !dataExportConfig.isInError() )
        .forEach( dataExportConfig -> {
          logger.debug( "Data Export: Running Servers export for {}",
              dataExportConfig.getName() );
          if( historicalExport ) {
            // A historical run skips a configuration already marked finished for the SERVERS type.
            if( !dataExportConfig
                .isHistoricalExportFinished( DataExportEventHandler.Type.SERVERS ) )
              exportServerData( dataExportConfig, list, localDate );
          } else {
            exportServerData( dataExportConfig, list, localDate );
          }
        } );
  }

  private void exportServerData( DataExportConfig dataIntegrationConfig, List<Server> servers,
      @Nonnull LocalDate localDate ) {
    String serverPrefix = "servers-";

    // Clears the day's file first, ignoring a missing one, so this run's rows are written to a
    // path with no earlier file.
    FileUtils.deleteQuietly( dataIntegrationConfig.getFilePath( serverPrefix, localDate ).toFile() );

    for( Server server : servers ) {
      Path filePath = dataIntegrationConfig.getFilePath( serverPrefix, localDate );
      if( !DataExportCSVWriter
          .csvWrite( SERVER_FIELDS, getCSVColumns( server ), filePath.toString(), csvCharSet ) ) {
        // Flags the configuration and stops on the first failed row, keeping the rows written
        // before it.
        dataIntegrationConfig.setInError( true );
        return;
      }

    }
  }

  /**
   * Replaces every "SLAVE" with "SECONDARY" when present; only otherwise is "MASTER" replaced with
   * "PRIMARY". Text holding both, such as "MASTER_SLAVE", becomes "MASTER_SECONDARY", and text
   * with neither is returned unchanged.
   */
  private String changeServerType(String server) {
    return server.contains( "SLAVE" ) ? server.replace( "SLAVE", "SECONDARY" )
        : server.replace( "MASTER", "PRIMARY" );
  }
}
