/*
 * Pairs a print event with its action, an optional name of the redirect target and two flags
 * saying whether it may be released or cancelled. Every field is set only in the constructor and
 * then read through the getters, and toString lists them all through the shared builder.
 */
package biz.brarorex.pcng.domain.release;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.util.ObjectUtils;

public class HeldPrintEvent {

  private PrintEvent         _printEvent;
  private PrintEventActionEnum _action;
  private String             _redirectingToDisplayName;
  private boolean            _canRelease;
  private boolean            _canCancel;

  /**
   * Arguments are stored as given with no null checks, so any of the object getters can return
   * null if the caller passed null.
   */
  public HeldPrintEvent(final PrintEvent event, final PrintEventActionEnum action, final String redirectingToDisplayName, final boolean canRelease, final boolean canCancel) {
    _printEvent = event;
    _action = action;
    _redirectingToDisplayName = redirectingToDisplayName;
    _canRelease = canRelease;
    _canCancel = canCancel;
  }

  public PrintEvent getPrintEvent() {
    return _printEvent;
  }

  public String getRedirectingToDisplayName() {
    return _redirectingToDisplayName;
  }

  public boolean isCanCancel() {
    return _canCancel;
  }

  public boolean isCanRelease() {
    return _canRelease;
  }

  public PrintEventActionEnum getAction() {
    return _action;
  }

  @Override
  public String toString() {
    return ObjectUtils.createToStringBuilder(this)
        .append("event", _printEvent)
        .append("action", _action)
        .append("redirectTo", _redirectingToDisplayName)
        .append("canRelease", _canRelease)
        .append("canCancel", _canCancel)
        .toString();
  }

}
