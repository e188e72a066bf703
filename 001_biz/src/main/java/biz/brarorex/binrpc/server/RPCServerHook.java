package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.Call;
import biz.brarorex.binrpc.common.RPCFault;

/**
 * Called around each call the server executes. A fault thrown by preExecute ends the call and is
 * sent to the caller; exactly one of postExecute and fault follows preExecute.
 */
public interface RPCServerHook {

    void preExecute(RequestContext ctx, Call call) throws RPCFault;

    void postExecute(RequestContext ctx, Call call, Object result);

    void fault(RequestContext ctx, Call call, RPCFault fault);
}
