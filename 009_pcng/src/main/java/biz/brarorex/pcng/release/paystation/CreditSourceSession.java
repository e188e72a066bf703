package biz.brarorex.pcng.release.paystation;

import biz.brarorex.pcng.common.release.ReleaseStationUser;
import biz.brarorex.pcng.util.ObjectUtils;

import javax.annotation.Nullable;

/**
 * One user's session with a credit source: who, what was asked for (a job's cost and event id in
 * pay-station mode), where to go afterwards, and the credit the source reports as available.
 */
public class CreditSourceSession
{
    private final ReleaseStationUser _user;

    /**
     * -1 when no amount was requested.
     */
    private final double _requestedAmount;

    @Nullable
    private final String _printJobEventId;

    private final boolean _returnToPrintJobList;

    @Nullable
    private volatile Double _availableCredit;

    /**
     * A session with no requested amount or print job, as started by pay-and-release.
     */
    public CreditSourceSession(ReleaseStationUser user)
    {
        this(user, -1, null, false);
    }

    public CreditSourceSession(ReleaseStationUser user, double requestedAmount, @Nullable String printJobEventId,
                               boolean returnToPrintJobList)
    {
        _user = user;
        _requestedAmount = requestedAmount;
        _printJobEventId = printJobEventId;
        _returnToPrintJobList = returnToPrintJobList;
    }

    public ReleaseStationUser getUser()
    {
        return _user;
    }

    public double getRequestedAmount()
    {
        return _requestedAmount;
    }

    @Nullable
    public String getPrintJobEventId()
    {
        return _printJobEventId;
    }

    public boolean isReturnToPrintJobList()
    {
        return _returnToPrintJobList;
    }

    /**
     * @return the credit the source last reported as available, or null if it has reported none
     */
    @Nullable
    public Double getAvailableCredit()
    {
        return _availableCredit;
    }

    void setAvailableCredit(@Nullable Double availableCredit)
    {
        _availableCredit = availableCredit;
    }

    @Override
    public String toString()
    {
        return ObjectUtils.createToStringBuilder(this)
                .append("user", _user.getUserName())
                .append("requestedAmount", _requestedAmount)
                .append("printJobEventId", _printJobEventId)
                .append("returnToPrintJobList", _returnToPrintJobList)
                .append("availableCredit", _availableCredit)
                .toString();
    }
}
