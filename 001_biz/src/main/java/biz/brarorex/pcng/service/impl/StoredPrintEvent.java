package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.common.ChargeRate;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.List;

/**
 * Holds per-job state around a stored PrintEvent, such as the popup response, the selected account
 * and the comment. Every accessor is synchronized on the instance. Instances are serialized with
 * the holder's state, so serialVersionUID must stay the same for saved state to restore.
 */
public class StoredPrintEvent extends StoredPrintEventHolder.BaseStoredPrintEvent
{

  // Class Fields ------------------------------------------------------------------------------------------------------------------

  private static final long serialVersionUID = -8051032257346426948L;

  /**
   * The action to be applied to this print event, or null if none has been set
   *
   * @see #setAction(PrintEventActionEnum)
   */
  private PrintEventActionEnum _action;
  private boolean _respondedToAccountPopup = false;
  private boolean _clientEmailNotificationSent = false;
  /**
   * Null until an account has been selected.
   */
  private Long _selectedAccountId = null;
  // Name of a user if overridden in the popup client. If this is null then no override had been performed.
  private String _overrideUsername = null;
  /**
   * Jobs are invoiced unless this is cleared.
   */
  private boolean _invoice = true;
  private String _comment = null;
  /**
   * Null until set. The list is kept by reference, not copied.
   */
  private List<ChargeRate> _chargeRates = null;

  // Constructors ------------------------------------------------------------------------------------------------------------------

  public StoredPrintEvent(PrintEvent printEvent)
  {
    super(printEvent);
  }

  // Accessor Methods (incl. Mutators) ---------------------------------------------------------------------------------------------

  public synchronized void setOverrideUsername(String overrideUsername)
  {
    _overrideUsername = overrideUsername;
  }

  public synchronized String getOverrideUsername()
  {
    return _overrideUsername;
  }

  /**
   * An indicator if user has responded to a popup for this stored print event
   */
  public synchronized boolean isRespondedToAccountPopup()
  {
    return _respondedToAccountPopup;
  }

  /**
   * @param userHasResponded Indicator if the user has responded to a popup for this stored print event
   */
  public synchronized void setRespondedToAccountPopup(boolean userHasResponded)
  {
    _respondedToAccountPopup = userHasResponded;
  }

  /**
   * An indicator if the client email notification for this print event has been sent
   */
  public synchronized boolean isClientEmailNotificationSent()
  {
    return _clientEmailNotificationSent;
  }

  /**
   * Indicate the client email notification for this event has been sent
   */
  public synchronized void setClientEmailNotificationSent()
  {
    // This is one-way: no method resets the flag to false.
    _clientEmailNotificationSent = true;
  }

  /**
   * @return The action to be applied to this print event or null if one has not been determined yet.
   */
  public synchronized PrintEventActionEnum getAction()
  {
    return _action;
  }

  /**
   * Update the event action to the supplied action
   */
  public synchronized void setAction(PrintEventActionEnum action)
  {
    _action = action;
  }

  /**
   * @return The id of the selected account for this print event or null if one has not been selected yet.
   */
  public synchronized Long getSelectedAccountId()
  {
    return _selectedAccountId;
  }

  /**
   * Update the event selected account
   */
  public synchronized void setSelectedAccountId(Long selectedAccountId)
  {
    _selectedAccountId = selectedAccountId;
  }

  /**
   * Get the comment for this print event or null if there isn't a comment set.
   *
   * @return The comment for this print event
   */
  public synchronized String getComment()
  {
    return _comment;
  }

  /**
   * Save the passed comment to be attached to this print event.
   */
  public synchronized void setComment(String comment)
  {
    _comment = comment;
  }

  /**
   * Returns whether this job should be invoiced.
   */
  public synchronized boolean isInvoice()
  {
    return _invoice;
  }

  /**
   * Sets whether this job will be invoiced.
   */
  public synchronized void setInvoice(boolean invoice)
  {
    _invoice = invoice;
  }

  public synchronized List<ChargeRate> getChargeRates()
  {
    return _chargeRates;
  }

  public synchronized void setChargeRates(List<ChargeRate> chargeRates)
  {
    _chargeRates = chargeRates;
  }

  // Other -------------------------------------------------------------------------------------------------------------------------

  @Override
  public String toString()
  {
    return ObjectUtils.createToStringBuilder(this)
        .append("user-responded", isRespondedToAccountPopup())
        .append("override-username", _overrideUsername)
        .append("selected-account-id", _selectedAccountId)
        .append("action", _action)
        .append("charge-rates", _chargeRates)
        .append("comment", _comment)
        .append("event", getPrintEvent())
        .toString();
  }
}
