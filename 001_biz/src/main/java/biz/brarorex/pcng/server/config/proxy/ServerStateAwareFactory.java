/*
 * Builds the service object Spring injects: on a primary server the local implementation itself,
 * otherwise a ServerStateInvocationHandler proxy over an offline and a remote implementation. The
 * usingCallback hook decides how failed remote calls end. The base version keeps the interface
 * defaults, and subclasses may return invokeOfflineOnFailure instead.
 */
package biz.brarorex.pcng.server.config.proxy;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ServerStateManager;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerStateAwareFactory {

  private static final Logger logger = LoggerFactory.getLogger(ServerStateAwareFactory.class);

  private final ServerStateManager serverStateManager;

  private final ServerConfig serverConfig;

  ServerStateAwareFactory(final ServerStateManager serverStateManager,
      final ServerConfig serverConfig) {
    this.serverStateManager = serverStateManager;
    this.serverConfig = serverConfig;
  }

  <T> T createInstance(final T impl, final T proxy, final T offline, final Class<T> cl) {
    logger.debug("Create instance of {} in '{}' mode.", cl.getSimpleName(),
        serverConfig.getServerType());
    // Primary servers return here, so neither the proxy nor the offline object is used and the
    // state manager is not required.
    if (serverConfig.getServerType().isPrimary()) {
      return impl;
    }

    Preconditions.checkState(serverStateManager != null,
        "Incorrect configuration of class '%s': missing reference to %s", getClass(),
        ServerStateManager.class);

    // The offline object becomes the handler's local target and the proxy object becomes its
    // remote target.
    return ServerStateInvocationHandler.handlerFor(cl, offline, proxy,
        this.serverStateManager, usingCallback(proxy, offline));
  }

  <T> ServerStateInvocationHandler.InvocationHandlerCallback usingCallback(T proxy, T offline) {
    return new ServerStateInvocationHandler.InvocationHandlerCallback() {

    };
  }

  <T> ServerStateInvocationHandler.InvocationHandlerCallback invokeOfflineOnFailure(T offline) {
    return new ServerStateInvocationHandler.InvocationHandlerCallback() {
      @Override
      public Object invocationFailed(Object proxy, Method method, Object[] args, Exception ex)
          throws Exception {
        // Only I/O failures, thrown directly or found as the root cause, are redirected to the
        // offline object; any other exception is rethrown unchanged.
        if (ServerStateInvocationHandler.isExceptionOrCause(ex, IOException.class)) {
          logger.debug(
              "Failed while proxying to {} in server state '{}', fall-back to offline processing",
              proxy.getClass().getName(),
              ServerStateAwareFactory.this.serverStateManager.getServerState());
          return method.invoke(offline, args);
        }
        throw ex;
      }
    };
  }
}
