/*
 * Starts a standalone socket-based binary RPC server, and supplies the hook and handler setup that
 * the servlet reuses. startServer looks up the log, authentication and external device beans from
 * the Spring context. It then builds a socket server on the configured port, applies
 * configureServer and starts it. configureServer installs a hook that, around every call, records
 * the caller's address and a request id in thread-local state, rejects callers whose address fails
 * device authentication, and clears that state afterwards. It then registers the device API under
 * the handler name "extDeviceAPI".
 */
package biz.brarorex.pcng.webservices.binrpc;

import biz.brarorex.binrpc.common.Call;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.server.RPCServer;
import biz.brarorex.binrpc.server.RPCServerHook;
import biz.brarorex.binrpc.server.RPCSocketServer;
import biz.brarorex.binrpc.server.RequestContext;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationXMLRPCAPI;
import biz.brarorex.pcng.server.MdcValue;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.util.ThreadDetails;

import java.net.InetAddress;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class BinaryRPCServer {

  private static final Logger logger = LoggerFactory.getLogger(BinaryRPCServer.class);

  /**
   * Failures are caught as Throwable, covering construction, configuration and start. They are
   * logged and written to the application log rather than rethrown, so the caller carries on
   * without a running server.
   */
  public static void startServer(final ApplicationContext ctx) {
    final int port = ServerConfig.getInstance().getServerBinaryRpcPort();
    final ApplicationLogManager logMgr =
        ctx.getBean("applicationLogManager", ApplicationLogManager.class);
    final AuthenticationManager authMgr =
        ctx.getBean("authenticationManager", AuthenticationManager.class);

    final ExtDeviceIntegrationXMLRPCAPI extDeviceHandler =
        ctx.getBean(ExtDeviceIntegrationXMLRPCAPI.class);

    try {
      logger.debug("Starting binary RPC server on port: {}", port);
      final RPCSocketServer server = new RPCSocketServer(port);
      configureServer(server, extDeviceHandler, authMgr, logMgr);
      server.start(true);
      logger.debug("Binary RPC server started");
    } catch (final Throwable e) {
      logger.error("Failed to start the binary RPC server on port {}. {}", port, e.getMessage(), e);
      logMgr.logError(
          BinaryRPCServer.class,
          "binary-server.cannot-start",
          new String[] {String.valueOf(port), e.getMessage()});
    }
  }

  /**
   * Package-private so the servlet can apply the same hook and handler to its own server instance.
   * authMgr and logMgr are captured by the anonymous hook here, so later changes to the caller's
   * fields do not reach it.
   */
  static void configureServer(
      final RPCServer server,
      final ExtDeviceIntegrationXMLRPCAPI extDeviceAPI,
      final AuthenticationManager authMgr,
      final ApplicationLogManager logMgr) {
    server.setHook(
        new RPCServerHook() {

          @Override
          public void fault(final RequestContext ctx, final Call call, final RPCFault fault) {
            logger.debug("Binary RPC fault in call: {} Error: {}", call.toString(), fault.getMessage(), fault);
            ThreadDetails.clearAll();
            MdcValue.REQUEST_ID.remove();
          }

          @Override
          public void postExecute(
              final RequestContext ctx, final Call call, final Object result) {
            logger.debug("Completed call: {}", call.getMethod());
            ThreadDetails.clearAll();
            MdcValue.REQUEST_ID.remove();
          }

          @Override
          public void preExecute(final RequestContext ctx, final Call call) throws RPCFault {
            final String address = getRemoteAddress(ctx);
            ThreadDetails.setValue("RPC_REMOTE_ADDRESS", address);
            MdcValue.REQUEST_ID.put("Bin-RPC invoke '%s'", call.getMethod());
            logger.debug("Calling: {}", call.getMethod());
            if (!authMgr.authenticateDeviceAddress(address).isValid()) {
              logMgr.logError(
                  BinaryRPCServer.class,
                  "binary-server.unauthorised-ip",
                  new String[] {address});
              throw new RPCFault(
                  "UNAUTHENTICATED",
                  "Access denied. Your IP address is not allowed to access the External Device API");
            }
          }

          private String getRemoteAddress(final RequestContext ctx) {
            // A null remote address maps to an empty string instead of throwing.
            return Optional.ofNullable(ctx.getRemoteAddress())
                .map(InetAddress::getHostAddress)
                .orElse("");
          }
        });
    server.addHandler("extDeviceAPI", extDeviceAPI);
  }

  private BinaryRPCServer() {
  }
}
