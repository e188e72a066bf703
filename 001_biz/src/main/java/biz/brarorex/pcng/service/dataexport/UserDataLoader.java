/*
 * Gets from UserDAO the users whose modified date lies in the range from to to, feeding the user
 * exporter only records changed in that window.
 */
package biz.brarorex.pcng.service.dataexport;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.persistence.UserDAO;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UserDataLoader implements DataLoader<User> {
  private static final Logger logger = LoggerFactory.getLogger( UserDataLoader.class );
  private final UserDAO userDAO;

  @Autowired
  public UserDataLoader( UserDAO userDAO ) {
    this.userDAO = userDAO;
  }

  @Override
  public List<User> loadData( @Nonnull Date from, @Nonnull Date to ) {
    // Only the start of the range appears in the log.
    logger.debug( "Data Export: Get Users data in day {} from Database", from );
    return userDAO.getUsersByModifiedDate( from, to );
  }
}
