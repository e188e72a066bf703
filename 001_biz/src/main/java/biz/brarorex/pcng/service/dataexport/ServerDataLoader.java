/*
 * Reads from ServerDAO the servers whose modified date falls in the range from to to, so the
 * server exporter gets only records changed in that window.
 */
package biz.brarorex.pcng.service.dataexport;

import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.persistence.ServerDAO;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ServerDataLoader implements DataLoader<Server> {
  private static final Logger logger = LoggerFactory.getLogger( ServerDataLoader.class );
  private final ServerDAO serverDAO;

  @Autowired
  public ServerDataLoader( ServerDAO serverDAO ) {
    this.serverDAO = serverDAO;
  }

  @Override
  public List<Server> loadData( @Nonnull Date from, @Nonnull Date to ) {
    // Logs just the start of the range as the day being loaded.
    logger.debug( "Data Export: Get Servers data in day {} from Database", from );
    return serverDAO.getServersByModifiedDate( from, to );
  }
}
