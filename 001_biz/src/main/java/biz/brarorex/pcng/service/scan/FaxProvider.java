/*
 * Mutable holder for a fax connector's identifier, its display name and its list of global
 * settings.
 */
package biz.brarorex.pcng.service.scan;

import java.util.ArrayList;
import java.util.List;

public final class FaxProvider {
  private final String connector;
  private String name;
  private List<FaxProviderGlobalSetting> globalSettings;

  public FaxProvider(final String connector, final String name) {
    this.connector = connector;
    this.name = name;
    // Starts with an empty list. getGlobalSettings returns this same list, so callers who add to
    // it change the provider directly.
    globalSettings = new ArrayList<FaxProviderGlobalSetting>();
  }

  public String getConnector() {
    return connector;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public List<FaxProviderGlobalSetting> getGlobalSettings() {
    return globalSettings;
  }

  public void setGlobalSettings(final List<FaxProviderGlobalSetting> globalSettings) {
    this.globalSettings = globalSettings;
  }
}
