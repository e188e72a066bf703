package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.ConfigProperty;
import biz.brarorex.pcng.domain.ConfigPropertyFilter;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The interface specifies and documents how to access ConfigProperty data. The access methods are
 * tailored to PaperCut specific data access and do not relate to generic data access (e.g.
 * findById). The underlying implementation should include some form of data caching mechanism to
 * minimise load on the database, but still make the data changes effective instantaneously.
 */
public interface ConfigPropertyDAO extends FilterableDAO<ConfigProperty, ConfigPropertyFilter> {
  /**
   * Get all the config properties in the system.
   *
   * @return The config properties.
   */
  List<ConfigProperty> getProperties();

  /**
   * Get all the properties stored in the system that start with the specified prefix.
   *
   * @param prefix The prefix to use.
   * @return The properties that start with the given prefix otherwise null.
   */
  List<ConfigProperty> getPropertiesWithPrefix(String prefix);

  /**
   * Get the config property of the given name.
   *
   * @param name The name to use.
   * @return The matching property otherwise null.
   */
  @Nullable
  ConfigProperty getProperty(String name);

  /**
   * This is a paged search over config properties in which searchString and orderBy may be null.
   * Unlike getSharedAccounts and filteredSharedAccountFind, the ordering pair comes before the
   * page arguments here.
   */
  List<ConfigProperty> filteredFind(
      @Nullable String searchString,
      @Nullable String orderBy,
      boolean ascending,
      int firstResult,
      int maxResults);
}
