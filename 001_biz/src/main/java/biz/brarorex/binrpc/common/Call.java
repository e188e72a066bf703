package biz.brarorex.binrpc.common;

import java.util.Vector;

/**
 * One request read by the server: the method name ("handler.method") and its parameters.
 */
public class Call {

    private final String _method;
    private final Vector _params;

    public Call(String method, Vector params) {
        _method = method;
        _params = params;
    }

    public String getMethod() {
        return _method;
    }

    public Vector getParams() {
        return _params;
    }

    public String toString() {
        return _method + _params;
    }
}
