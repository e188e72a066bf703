/*
 * Holds the outcome flags that release-script actions write and the release code later reads. The
 * block flag can only move from false to true, and the denied reason stays null until a script
 * sets it.
 */
package biz.brarorex.pcng.scripting.device.release;

import biz.brarorex.pcng.scripting.device.DeviceHookPoints;
import biz.brarorex.pcng.scripting.device.DeviceScriptState;

import java.util.Set;

import org.mozilla.javascript.Script;

public class DeviceReleaseScriptState extends DeviceScriptState {

  private boolean _actionBlockJobRelease;
  private String _actionDeniedReason;

  public DeviceReleaseScriptState(Script script, Set<DeviceHookPoints> definedHooks,
                                  String scriptSource) {
    super(script, definedHooks, scriptSource);
  }

  public boolean isBlockJobRelease() {
    return _actionBlockJobRelease;
  }

  /**
   * No parameter and no reset, so once any script call blocks the release, it stays blocked for
   * this state.
   */
  public void setActionBlockJobRelease() {
    this._actionBlockJobRelease = true;
  }

  public String getActionDeniedReason() {
    return _actionDeniedReason;
  }

  public void setActionDeniedReason(String deniedReason) {
    this._actionDeniedReason = deniedReason;
  }

}
