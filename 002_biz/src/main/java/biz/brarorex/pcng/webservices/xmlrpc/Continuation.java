/*
 * Wraps one servlet request's async life cycle: suspend starts async mode with a timeout, and
 * resume re-dispatches the request. The servlet container then calls back onTimeout, which marks
 * the continuation expired and also re-dispatches. BaseXMLRPCServlet keeps the instance as the
 * RPC_CONTINUATION request attribute, so the re-dispatched request finds the same object. Both
 * resumed and expired are reset by each new suspend.
 */
package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.util.ThreadDetails;

import com.google.common.base.MoreObjects;

import javax.annotation.Nullable;
import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances of this class create an async request context and handle the
 * AsyncListener callbacks to deal with timeouts, etc.
 */
class Continuation implements AsyncListener {

  private static final Logger logger = LoggerFactory.getLogger(Continuation.class);

  private final HttpServletRequest request;
  private boolean resumed = false;
  private boolean expired = false;

  Continuation(HttpServletRequest request) {
    this.request = request;
  }

  @Nullable
  static Continuation activeForThread() {
    // Returns the continuation that performRPCRequest stored in ThreadDetails for the current
    // call, or null.
    return (Continuation) ThreadDetails.getValue("RPC_CONTINUATION");
  }

  void suspend(long timeOutSecs) {
    logger.debug("Suspend request for {}s: {}", timeOutSecs, request.getRequestURI());
    // Does nothing when the request is already suspended, so a second call cannot restart async
    // mode.
    if (!isSuspended()) {
      resumed = false;
      expired = false;
      AsyncContext context = request.startAsync();
      // The timeout is given in seconds and the servlet API takes milliseconds, so 30 becomes
      // 30000.
      context.setTimeout(timeOutSecs * 1000L);
      context.addListener(this);
    }
  }

  static boolean isInitial(HttpServletRequest request) {
    // Any dispatcher type other than ASYNC counts as initial.
    return request.getDispatcherType() != DispatcherType.ASYNC;
  }

  public boolean isInitial() {
    return isInitial(request);
  }

  boolean isSuspended() {
    if (request.isAsyncStarted()) {
      return true;
    } else {
      try {
        // When async has not been started, getAsyncContext may throw IllegalStateException. That
        // case is reported as not suspended.
        return request.getAsyncContext() != null;
      } catch (IllegalStateException e) {
        return false;
      }
    }
  }

  public boolean isResumed() {
    return resumed;
  }

  public boolean isExpired() {
    return expired;
  }

  void resume() {
    logger.debug("Resume request: {}", request);
    try {
      if (isSuspended()) {
        AsyncContext context = request.getAsyncContext();
        if (context == null) {
          throw new IllegalStateException();
        }
        // Set before dispatch, so the re-dispatched request already reports the resumed state.
        resumed = true;
        context.dispatch();
      } else {
        // Errors here are logged rather than thrown, so callers of resume never see an exception.
        logger.warn("Resume can only be done on suspended requests");
      }
    } catch (Exception ex) {
      logger.error("Cannot resume request", ex);
    }
  }

  public void complete() {
    logger.debug("Complete request: {}", request);
    AsyncContext context = request.getAsyncContext();
    if (context == null) {
      // Unlike resume, this throws to the caller when no async context is present.
      throw new IllegalStateException();
    }
    context.complete();
  }

  @Override
  public void onComplete(AsyncEvent event) {
    logger.debug("Complete: {}", event);
  }

  @Override
  public void onTimeout(AsyncEvent event) {
    logger.debug("Timeout: {}", event);
    expired = true;
    // The request is dispatched again only if it is still in async mode, so a request that has
    // already finished is left alone.
    if (event.getSuppliedRequest().isAsyncStarted()) {
      event.getAsyncContext().dispatch();
    }
  }

  @Override
  public void onError(AsyncEvent event) {
    // no-op
  }

  @Override
  public void onStartAsync(AsyncEvent event) {
    // no-op
  }

  @Override
  public String toString() {
    MoreObjects.ToStringHelper h = MoreObjects
        .toStringHelper(this)
        .add("requestURI", request.getRequestURI())
        .add("remoteAddr", request.getRemoteAddr())
        .add("state", inState());
    String xff = request.getHeader("X-Forwarded-For");
    if (xff != null) {
      h.add("xForwardedFor", xff);
    }
    return h.toString();
  }

  static String inState(HttpServletRequest request) {
    return inState((Continuation) request.getAttribute("RPC_CONTINUATION"));
  }

  private String inState() {
    return inState(this);
  }

  private static String inState(Continuation continuation) {
    // The checks run in order, so a request on its first dispatch reports "initial" even when it
    // is suspended.
    if (continuation.isInitial()) {
      return "initial";
    }
    if (continuation.isSuspended()) {
      return "suspended";
    }
    if (continuation.isResumed()) {
      return "resumed";
    }
    if (continuation.isExpired()) {
      return "expired";
    }
    return "unknown";
  }
}
