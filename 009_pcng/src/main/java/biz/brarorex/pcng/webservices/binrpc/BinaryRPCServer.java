/*
 * Starts a socket-based binary RPC server that exposes one handler bean from the Spring context
 * under the name extDeviceAPI. startServer looks up the log manager, builds the server on a fixed
 * port, installs a hook that runs around every call, registers the handler and then starts the
 * server. The hook records the caller's address before each call and writes debug-level log lines
 * on fault and on completion.
 */
package biz.brarorex.pcng.webservices.binrpc;

import biz.brarorex.binrpc.common.Call;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.server.RPCServerHook;
import biz.brarorex.binrpc.server.RPCSocketServer;
import biz.brarorex.binrpc.server.RequestContext;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.util.ThreadDetails;

import java.net.InetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;

public class BinaryRPCServer {

    private static final Log logger = LogFactory.getLog(BinaryRPCServer.class); //$NON-NLS-1$;

    /**
     * Private constructor: the class is used only through the static startServer.
     */
    private BinaryRPCServer() {
    }

    public static void startServer(ApplicationContext ctx) {
        final int port = 9193;

        // This lookup runs before the try block, so a missing applicationLogManager bean throws
        // out of startServer instead of being reported by the catch below.
        ApplicationLogManager logMgr = (ApplicationLogManager) ctx.getBean("applicationLogManager"); //$NON-NLS-1$;

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Starting binary RPC server on port: " + port); //$NON-NLS-1$;
            }

            RPCSocketServer server = new RPCSocketServer(port);

            server.setHook(new RPCServerHook() {
                public void fault(RequestContext ctx, Call call, RPCFault fault) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Binary RPC fault in call: " + call.toString() + " Error: " + fault.getMessage(), fault); //$NON-NLS-1$ //$NON-NLS-2$;
                    }
                }

                public void postExecute(RequestContext ctx, Call call, Object result) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Completed call: " + call.getMethod()); //$NON-NLS-1$;
                    }
                }

                // Stores the caller's IP text under RPC_REMOTE_ADDRESS via ThreadDetails before
                // the handler runs; when the context has no remote address, an empty string is
                // stored rather than null.
                public void preExecute(RequestContext ctx, Call call) {
                    InetAddress remoteAddr = ctx.getRemoteAddress();
                    String address;
                    if (remoteAddr == null) {
                        address = ""; //$NON-NLS-1$;
                    } else {
                        address = remoteAddr.getHostAddress();
                    }
                    ThreadDetails.setValue("RPC_REMOTE_ADDRESS", address); //$NON-NLS-1$;

                    if (logger.isDebugEnabled()) {
                        logger.debug("Calling: " + call.getMethod()); //$NON-NLS-1$;
                    }
                }
            });

            // Every call addressed to the extDeviceAPI name is dispatched to the
            // extDeviceApiRPCHandler bean.
            server.addHandler("extDeviceAPI", ctx.getBean("extDeviceApiRPCHandler")); //$NON-NLS-1$;

            server.start(true);

            if (logger.isDebugEnabled()) {
                logger.debug("Binary RPC server started"); //$NON-NLS-1$;
            }
        } catch (Throwable e) {
            logger.error("Failed to start the binary RPC server on port " + port + ". " + e.getMessage(), e);
            logMgr.logError(BinaryRPCServer.class, "binary-server.cannot-start", new String[] { String.valueOf(port),
                    e.getMessage() });
        }
    }
}
