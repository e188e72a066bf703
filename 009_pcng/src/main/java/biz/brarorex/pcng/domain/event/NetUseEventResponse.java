/*
 * Reply to a network usage event carrying one flag, false by default, that says whether further
 * access is denied.
 */
package biz.brarorex.pcng.domain.event;

public class NetUseEventResponse extends ChargeableEventResponse {
    boolean _denyFutureAccess;

    public NetUseEventResponse() {}

    public boolean isDenyFutureAccess() {
        return _denyFutureAccess;
    }

    public void setDenyFutureAccess(boolean denyFutureAccess) {
        _denyFutureAccess = denyFutureAccess;
    }

}
