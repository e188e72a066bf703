/*
 * Holds a waiting print event together with the decisions made about it: the action to take,
 * whether the account popup was answered, the chosen account, an override username, the invoice
 * flag, a comment and the charge rates. Every getter and setter synchronizes on the instance, so a
 * value set on one thread is seen by another. Each field is still set on its own, and no method
 * updates several fields in one step. Defaults are not responded, invoice on, and null for the
 * rest.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.common.ChargeRate;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.List;

/**
 * A wrapper for the print event with some more information added, such as
 * the account selection made by the user.
 */
class StoredPrintEvent extends StoredPrintEventHolder.BaseStoredPrintEvent {

    /**
     * Null until setAction is called.
     */
    private PrintEventActionEnum _action;
    private boolean _respondedToAccountPopup = false;
    private Account _selectedAccount = null;
    private String _overrideUsername = null;
    /**
     * New events are invoiced unless setInvoice(false) is called.
     */
    private boolean _invoice = true;
    private String _comment = null;
    private List<ChargeRate> _chargeRates = null;

    public StoredPrintEvent(PrintEvent printEvent) {
        super(printEvent);
    }
    
    public synchronized void setOverrideUsername(String overrideUsername) {
        this._overrideUsername = overrideUsername;
    }

    public synchronized String getOverrideUsername() {
        return _overrideUsername;
    }

    public synchronized boolean isRespondedToAccountPopup() {
        return _respondedToAccountPopup;
    }
    
    public synchronized void setRespondedToAccountPopup(boolean userHasResponded) {
        this._respondedToAccountPopup = userHasResponded;
    }

    public synchronized PrintEventActionEnum getAction() {
        return _action;
    }

    public synchronized void setAction(PrintEventActionEnum action) {
        this._action = action;
    }

    public synchronized Account getSelectedAccount() {
        return _selectedAccount;
    }

    public synchronized void setSelectedAccount(Account selectedAccount) {
        this._selectedAccount = selectedAccount;
    }

    public synchronized String getComment() {
        return _comment;
    }

    public synchronized void setComment(String comment) {
        this._comment = comment;
    }

    public synchronized boolean isInvoice() {
        return _invoice;
    }

    public synchronized void setInvoice(boolean invoice) {
        this._invoice = invoice;
    }

    public synchronized List<ChargeRate> getChargeRates() {
        return _chargeRates;
    }

    public synchronized void setChargeRates(List<ChargeRate> chargeRates) {
        this._chargeRates = chargeRates;
    }

    /**
     * Not synchronized: it reads the responded flag through its synchronized getter and the other
     * fields directly, and ends with the wrapped event from the base class.
     */
    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                            .append("user-responded", isRespondedToAccountPopup())
                            .append("override-username", _overrideUsername)
                            .append("selected-account", _selectedAccount)
                            .append("action", _action)
                            .append("charge-rates", _chargeRates)
                            .append("comment", _comment)
                            .append("event", getPrintEvent())
                            .toString();
    }
}
