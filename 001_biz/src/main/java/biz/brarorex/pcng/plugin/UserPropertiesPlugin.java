package biz.brarorex.pcng.plugin;

/**
 * A source API for foreign data that provides User properties without writing them inside PaperCut.
 * 
 */
public interface UserPropertiesPlugin extends Plugin {

  /**
   * Binds the property provider into the plugin.
   * 
   * @param userPropertyProvider Foreign user property dictionary provider.
   */
  void setUserProperties(UserProperties userPropertyProvider);
}
