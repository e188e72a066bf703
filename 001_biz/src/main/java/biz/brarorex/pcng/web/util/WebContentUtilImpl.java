/*
 * Maps web resource paths onto the custom content area. It checks existence through CustomContent,
 * tests for the /custom prefix and builds either a /custom web path or a file path under the
 * custom web directory.
 */
package biz.brarorex.pcng.web.util;

import com.papercut.server.lang.helper.WebContentUtil;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component("webContentUtil")
public class WebContentUtilImpl implements WebContentUtil
{
  @Override
  public boolean fileExistsInWebDir(final String path)
  {
    return CustomContent.fileExistsInWebDir(path);
  }

  /**
   * @param path The relative path to resource - either standard root context path like /js or custom.
   */
  @Override
  public boolean isCustomWebPath(String path)
  {
    // A null path gives false; any path starting with these characters matches.
    return StringUtils.startsWith(path, "/custom");
  }

  @Override
  public String getRelativeWebPath(String path)
  {
    // Leading slashes are stripped first, so "js/a.js" and "//js/a.js" both become
    // "/custom/js/a.js".
    return "/custom/" + StringUtils.stripStart(path, "/");
  }

  @Override
  public String getCustomResourcePath(String path)
  {
    return new File(CustomContent.getCustomWebDir(), path).getPath();
  }
}
