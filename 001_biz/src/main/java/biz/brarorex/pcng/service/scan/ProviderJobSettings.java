/*
 * Holds the parts of a scan action that a provider job needs. The action type is always kept; for
 * fax actions, a JSON settings string is also built from the action's fax provider and that
 * provider's global settings.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.service.ScanActionUtils;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ProviderJobSettings implements Serializable {

  private static final long serialVersionUID = -2331454177233232609L;

  ScanActionTypeEnum type;

  /**
   * Stays null for any action type that is not a fax action.
   */
  String settingsJson;

  public ProviderJobSettings(ScanAction scanAction) {
    type = scanAction.getType();
    if (ScanActionTypeEnum.isFaxAction(type)) {
      String provider = ScanActionUtils.getFaxProvider(scanAction);
      settingsJson = ScanActionUtils.getFaxSettingsJson(provider, ScanActionUtils.getActionFaxProviderGlobalSettings(scanAction, null));
    }
  }

  public String getSettingsJson() {
    return settingsJson;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE).append("type", type)
        .append("settingsJson", settingsJson).toString();
  }
}
