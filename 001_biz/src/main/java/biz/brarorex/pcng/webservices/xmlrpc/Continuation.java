package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.util.ThreadDetails;

import com.google.common.base.MoreObjects;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServletRequest;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to manage a servlet 3.0+ async request, to allow a servlet to pause processing
 * of a request (until a desired resource is available), and release the thread in the
 * meantime.
 * <p>
 * The request is paused by the call to {@code suspend}, and a request will return with
 * dispatcher type of {@code DispatcherType#ASYNC} when resumed by the {@code resume}
 * or reached the timeout configured at suspension time.
 * <pre>{@code
 * Continuation c = ...
 * if(c.isInitial()) {
 *   // process normally...
 *   // pause the request
 *   c.suspend(timeout_secs);
 * }
 * else {
 *   // the request was resumed or has reached timeout
 *   if(c.isExpired()){
 *      // handle timeout
 *   }
 * }
 * }</pre>
 */
public class Continuation implements AsyncListener {

  private static final Logger logger = LoggerFactory.getLogger(Continuation.class);

  /**
   * Thread local contains the instance of the current active {@link Continuation} within the scope of a {@link ThreadDetails}
   */
  @Nullable
  static Continuation activeForThread() {
    // Uses the same key as the request attribute read in inState(request). The result is null when
    // no continuation is stored.
    return (Continuation) ThreadDetails.getValue("RPC_CONTINUATION");
  }

  private final HttpServletRequest request;
  private boolean resumed = false;
  private boolean expired = false;

  Continuation(final HttpServletRequest request) {
    this.request = request;
  }

  void suspend(final long timeOutSecs) {
    logger.debug("Suspend request for {}s: {}", timeOutSecs, request.getRequestURI());
    // A second suspend on an already suspended request does nothing. The flags are cleared so the
    // new suspension doesn't report a prior resume or timeout.
    if (!isSuspended()) {
      resumed = false;
      expired = false;

      // Without async support the request is never suspended and stays initial.
      if (request.isAsyncSupported()) {
        AsyncContext context = request.startAsync();
        // Seconds to milliseconds, for example 30 becomes 30000. Under the servlet API, zero or
        // less means no timeout.
        context.setTimeout(timeOutSecs * 1000L);
        context.addListener(this);
      }
    }
  }

  static boolean isInitial(final HttpServletRequest req) {
    return req.getDispatcherType() != DispatcherType.ASYNC;
  }

  /**
   * The request was not resumed neither the timeout occurred
   */
  public boolean isInitial() {
    return isInitial(this.request);
  }

  /**
   * The request is currently suspended
   */
  boolean isSuspended() {
    if (request.isAsyncStarted()) {
      return true;
    }

    // getAsyncContext throws IllegalStateException when async mode was never started, and that
    // case means not suspended.
    try {
      return request.getAsyncContext() != null;
    } catch (final IllegalStateException e) {
      return false;
    }
  }

  /**
   * The request was previously suspended and is now resumed
   */
  public boolean isResumed() {
    return resumed;
  }

  /**
   * The request was previously suspended and has reached timeout
   */
  public boolean isExpired() {
    return expired;
  }

  /**
   * Resume the suspended request at {@code suspend} time
   */
  void resume() {
    logger.debug("Resume request: {}", request);
    try {
      if (isSuspended()) {
        AsyncContext context = request.getAsyncContext();
        if (context == null) {
          throw new IllegalStateException();
        }
        // Set before dispatch so the re-dispatched request sees it. Failures here are logged, not
        // rethrown.
        resumed = true;
        context.dispatch();
      } else {
        logger.warn("Resume can only be done on suspended requests");
      }
    } catch (Exception ex) {
      logger.error("Cannot resume request", ex);
    }
  }

  /**
   * completes the asynchronous operation
   */
  public void complete() {
    logger.debug("Complete request: {}", request);
    AsyncContext context = request.getAsyncContext();
    // Unlike resume, a missing context is thrown to the caller.
    if (context == null) {
      throw new IllegalStateException();
    }
    context.complete();
  }

  @Override
  public void onComplete(final AsyncEvent event) {
    logger.debug("Complete: {}", event);
  }

  @Override
  public void onTimeout(final AsyncEvent event) {
    logger.debug("Timeout: {}", event);
    // Marked before dispatch so the re-dispatched request reads isExpired() as true.
    this.expired = true;
    // Dispatch happens only while still async-started. Dispatching after a dispatch or complete
    // throws IllegalStateException.
    if (event.getSuppliedRequest().isAsyncStarted()) {
      event.getAsyncContext().dispatch();
    }
  }

  @Override
  public void onError(final AsyncEvent e) {
  }

  @Override
  public void onStartAsync(final AsyncEvent e) {
  }

  @Override
  public String toString() {
    final MoreObjects.ToStringHelper h = MoreObjects.toStringHelper(this)
        .add("requestURI", request.getRequestURI())
        .add("remoteAddr", request.getRemoteAddr())
        .add("state", inState());
    // The forwarded-for header is included only when the request carries it.
    final String xff = request.getHeader("X-Forwarded-For");
    if (xff != null) {
      h.add("xForwardedFor", xff);
    }
    return h.toString();
  }

  /**
   * If the request doesn't already have a continuation it will be initial.
   */
  static String inState(final HttpServletRequest req) {
    final Continuation c = (Continuation) req.getAttribute("RPC_CONTINUATION");
    // No attribute means no continuation has been attached yet.
    if (c == null) {
      return "initial";
    }
    return inState(c);
  }

  private String inState() {
    return inState(this);
  }

  /**
   * The first match wins. A request that was both resumed and timed out reports "resumed".
   */
  private static String inState(Continuation c) {
    if (c.isInitial()) {
      return "initial";
    } else if (c.isSuspended()) {
      return "suspended";
    } else if (c.isResumed()) {
      return "resumed";
    } else if (c.isExpired()) {
      return "expired";
    }
    return "unknown";
  }

}
