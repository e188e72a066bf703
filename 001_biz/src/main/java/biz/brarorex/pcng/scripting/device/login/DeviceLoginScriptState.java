/*
 * Records the decisions a device login script makes and exposes them through getters. The five
 * boolean flags start false and can only be switched on, with no way here to clear them, so a
 * later call never undoes an earlier one. The shared-account filter stays null until a list is
 * set, and a new list replaces the old one.
 */
package biz.brarorex.pcng.scripting.device.login;

import biz.brarorex.pcng.scripting.device.DeviceHookPoints;
import biz.brarorex.pcng.scripting.device.DeviceScriptState;

import java.util.List;
import java.util.Set;

import org.mozilla.javascript.Script;

public class DeviceLoginScriptState extends DeviceScriptState {

  private boolean _actionBypassLoginFilters = false;
  private boolean _actionDenyLoginAccess = false;
  private boolean _actionBypassColorCopyFilters = false;
  private boolean _actionDenyCopy = false;
  private boolean _actionDenyColorCopy = false;
  /**
   * Null means no filter was requested; the list passed in is kept as given.
   */
  private List<Long> _actionFilteredSharedAccountList;


  public DeviceLoginScriptState(Script script, Set<DeviceHookPoints> definedHooks, String scriptSource) {
    super(script, definedHooks, scriptSource);
  }

  public void bypassLoginFilters() {
    this._actionBypassLoginFilters = true;
  }

  public boolean isBypassLoginFilters() {
    return _actionBypassLoginFilters;
  }

  public void denyLoginAccess() {
    this._actionDenyLoginAccess = true;
  }

  public boolean isDenyLoginAccess() {
    return _actionDenyLoginAccess;
  }

  public void setActionFilterSharedAccounts(List<Long> acctIds) {
    this._actionFilteredSharedAccountList = acctIds;
  }

  public List<Long> getActionFilteredSharedAccounts() {
    return this._actionFilteredSharedAccountList;
  }

  public boolean isDenyCopyAccess() {
    return _actionDenyCopy;
  }

  public void denyCopyAccess() {
    this._actionDenyCopy = true;
  }

  public boolean isDenyColorCopyAccess() {
    return _actionDenyColorCopy;
  }

  public void denyColorCopyAccess() {
    this._actionDenyColorCopy = true;
  }

  public boolean isBypassColorCopyFilters() {
    return _actionBypassColorCopyFilters;
  }

  public void bypassColorCopyFilters() {
    this._actionBypassColorCopyFilters = true;
  }
}
