package biz.brarorex.pcng.plugin;

/**
 * Foreign user property dictionary provider.
 * 
 */
public interface UserProperties {

  /**
   * Imports a property from an external source.
   * 
   * @param userId user id as a string.
   * @param property Property enum, that is bound to a string inside the external property provider.
   * @return String property value, null if property is absent.
   */
  String getUserProperty(String userId, UserProperty property);
}
