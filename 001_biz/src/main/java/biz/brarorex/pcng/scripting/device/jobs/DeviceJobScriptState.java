/*
 * Holds, alongside the inherited script state, the two outcomes a job script can request: a cost
 * override and a comment to add. Both start null, which marks that the script asked for nothing;
 * DeviceJobScriptActions fills them in.
 */
package biz.brarorex.pcng.scripting.device.jobs;

import biz.brarorex.pcng.scripting.device.DeviceHookPoints;
import biz.brarorex.pcng.scripting.device.DeviceScriptState;

import java.util.Set;

import org.mozilla.javascript.Script;

public class DeviceJobScriptState extends DeviceScriptState {

  private Double _actionOverrideJobCost;
  private String _actionAddComment;

  public DeviceJobScriptState( Script script, Set<DeviceHookPoints> definedHooks, String scriptSource ) {
    super( script, definedHooks, scriptSource );
  }

  public Double getActionOverrideJobCost() {
    return _actionOverrideJobCost;
  }
  public void setActionOverrideJobCost( Double actionOverrideJobCost ) {
    this._actionOverrideJobCost = actionOverrideJobCost;
  }

  public String getActionAddComment() { return _actionAddComment; }

  public void setActionAddComment( String actionAddComment ) { this._actionAddComment = actionAddComment; }
}
