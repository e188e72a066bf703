/*
 * Reflective invocation handler that asks its supplier for a target object on every call and
 * forwards the method there, so the target can change between calls; target exceptions are
 * unwrapped before they are rethrown.
 */
package biz.brarorex.pcng.server.config.proxy;

import com.google.common.reflect.AbstractInvocationHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicInvocationHandler<T> extends AbstractInvocationHandler {

  private static final Logger logger = LoggerFactory.getLogger(DynamicInvocationHandler.class);

  private final Supplier<T> proxySelector;

  DynamicInvocationHandler(final Supplier<T> proxySelector) {
    this.proxySelector = proxySelector;
  }

  @Override
  protected Object handleInvocation(final Object proxy, final Method method, final Object[] args)
      throws Throwable {
    // Resolved on each invocation and never cached, so every call sees the current selection.
    T proxied = proxySelector.get();
    logger.trace("Invoke {} with args: {}", method.getName(), Arrays.toString(args));
    logger.debug("Dispatch proxied call '{}' to {}", method.getName(), proxied);
    try {
      return method.invoke(proxied, args);
    } catch (InvocationTargetException ex) {
      logger.debug("Invocation of '{}' failed on object {}: {}", method, proxied,
          String.valueOf(ex.getTargetException()));
      // Rethrowing the target's own exception keeps checked exceptions such as IOException visible
      // to callers and to subclasses that inspect the exception type.
      throw ex.getTargetException();
    } catch (Throwable th) {
      logger.debug("Invocation of '{}' failed on object {}: {}", method, proxied,
          String.valueOf(th));
      throw th;
    }
  }
}
