package biz.brarorex.binrpc.common;

/**
 * A failed call, reported to the caller instead of a result. The code is a short word such as
 * "UNAUTHENTICATED"; it travels to the client with the message.
 */
public class RPCFault extends Exception {

    private static final long serialVersionUID = 1L;

    private final String _code;

    public RPCFault(String code, String message) {
        super(message);
        _code = code;
    }

    public String getCode() {
        return _code;
    }
}
