package biz.brarorex.samsung;

import org.springframework.security.GrantedAuthority;

/**
 * An authority given to a user logged in through this app. It carries the device transaction of
 * the session, so that jobs started by the session are charged to it.
 */
public class TxnGrantedAuthority implements GrantedAuthority {

    private final DeviceSession.TxnWrapper _txn;

    public TxnGrantedAuthority(DeviceSession.TxnWrapper txn) {
        _txn = txn;
    }

    public DeviceSession.TxnWrapper getTxn() {
        return _txn;
    }

    public String getAuthority() {
        return "AUTHORITY_TXN";
    }
}
