/*
 * Dynamic proxy handler that routes each interface call to a remote implementation while the site
 * state reports proxy mode, and to a local one otherwise. A failed call whose exception or root
 * cause is an IOException triggers a refresh of the site state. If the site now reads offline, the
 * call is repeated on the local object; in every other case the callback decides whether to return
 * a value or rethrow. The constructor is private, so handlerFor is the only way to build the
 * handler.
 */
package biz.brarorex.pcng.server.config.proxy;

import biz.brarorex.pcng.service.ServerStateManager;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.reflect.Reflection;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerStateInvocationHandler<T> extends DynamicInvocationHandler<T> {

  private static final Logger logger = LoggerFactory.getLogger(ServerStateInvocationHandler.class);

  /**
   * Online means the site state is in proxy mode; every other state routes calls to the local
   * object.
   */
  private static final Predicate<ServerStateManager> SERVER_ONLINE = serverStateManager ->
      serverStateManager.getServerState().isSiteProxy();

  private final T localImpl;
  private final ServerStateManager serverStateManager;
  private final InvocationHandlerCallback invocationHandlerCallback;

  /**
   * Hooks around each proxied call; by default they do nothing or rethrow, so an empty
   * implementation keeps the plain behaviour.
   */
  interface InvocationHandlerCallback {

    default void beforeInvocation(final Object proxy, final Method method, final Object[] args) {

    }

    default void afterInvocation(final Object proxy, final Method method, final Object[] args,
        final Object returned) {

    }

    default Object invocationFailed(final Object proxy, final Method method, final Object[] args,
        final Exception ex) throws Exception {
      throw ex;
    }

  }

  private static <T> T selectInstanceForInvocation(final T localImpl, final T proxyImpl,
      final ServerStateManager serverStateManager, final Predicate<ServerStateManager> predicate) {
    boolean onlineInvocation = predicate.test(serverStateManager);
    T instance = onlineInvocation ? proxyImpl : localImpl;
    logger.debug("Invoke {} instance: {}", onlineInvocation ? "<ONLINE>" : "<OFFLINE>", instance);
    return instance;
  }

  private ServerStateInvocationHandler(final T localImpl, final T proxyImpl,
      final ServerStateManager serverStateManager, final InvocationHandlerCallback callback) {
    // The supplier captures both targets, so DynamicInvocationHandler re-evaluates the server
    // state on every call.
    super(() -> selectInstanceForInvocation(localImpl, proxyImpl, serverStateManager,
        SERVER_ONLINE));
    this.localImpl = localImpl;
    this.serverStateManager = serverStateManager;
    this.invocationHandlerCallback = callback;
  }

  @Override
  protected Object handleInvocation(final Object proxy, final Method method, final Object[] args)
      throws Throwable {
    try {
      invocationHandlerCallback.beforeInvocation(proxy, method, args);
      Object ret = super.handleInvocation(proxy, method, args);
      invocationHandlerCallback.afterInvocation(proxy, method, args, ret);
      return ret;
    } catch (Exception ex) {
      if (isExceptionOrCause(ex, IOException.class)) {
        logger.debug("Potentially offline while invoking '{}': {}", method.getName(),
            String.valueOf(ex));
        // The state is refreshed rather than read, so a stale proxy-mode state does not hide an
        // outage; afterInvocation is skipped on this path.
        if (serverStateManager.refreshSiteServerState().isSiteOffline()) {
          return method.invoke(localImpl, args);
        }
      }
      return invocationHandlerCallback.invocationFailed(proxy, method, args, ex);
    }
  }

  static boolean isExceptionOrCause(final Exception ex,
      final Class<? extends Throwable> type) {
    // Example: an UncheckedIOException wrapping an IOException fails the first test but matches
    // through its root cause; an exception with no cause is its own root.
    return type.isInstance(ex) || type.isInstance(Throwables.getRootCause(ex));
  }

  static <T> T handlerFor(
      final Class<T> cl,
      T localImpl,
      T proxyImpl,
      final ServerStateManager serverStateManager,
      final InvocationHandlerCallback callback) {
    Preconditions.checkNotNull(proxyImpl,
        "Proxied %s interface implementation must be non null", cl);
    Preconditions.checkNotNull(localImpl,
        "Local %s interface implementation must be non null", cl);
    Preconditions.checkNotNull(serverStateManager,
        "Server State Manager must be initialized and not null");
    Preconditions.checkNotNull(callback,
        "Invocation callback is required and default one not used");
    // Guava's newProxy rejects a class that is not an interface with an IllegalArgumentException.
    return Reflection.newProxy(cl,
        new ServerStateInvocationHandler<>(localImpl, proxyImpl, serverStateManager, callback));
  }

}
