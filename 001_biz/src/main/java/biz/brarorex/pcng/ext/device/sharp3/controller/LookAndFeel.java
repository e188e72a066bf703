package biz.brarorex.pcng.ext.device.sharp3.controller;

import java.util.Hashtable;

/**
 * Display settings: header colours, an optional custom logo, the release list format and message
 * overrides.
 */
public interface LookAndFeel {

  public String getHeaderColor();

  public String getHeaderTextColor();

  public boolean isCustomLogo();

  public String getCustomLogoPath();

  public String getReleaseListFormat();

  /**
   * An optional list of custom messages used in the application.
   * <p>
   * Key = the message key
   * <p>
   * Value = the custom message value to use
   */
  public Hashtable<String, String> getCustomMessages();

}
