package biz.brarorex.pcng.plugin;

import java.util.List;

import javax.annotation.CheckForNull;

/**
 * A plugin that adds a link to a custom page in the user area of the web app. The name of the link is returned through the {@link UserLinkPlugin#getPageTitle()} method.
 * 
 */
public interface UserLinkPlugin extends Plugin {

  /**
   * Get the name of web page that will be added to the user links web app area.
   * 
   * @return name of custom web page, or {@code null} if no plugin link is to be added.
   */
  @CheckForNull
  String getPageTitle();

  /**
   * Returns a list of additional pages to be displayed as navigation links.
   * 
   * @return List of URLs for additional pages.
   */
  List<String> additionalPages(String authenticatedUserId);

}
