/*
 * Customizes the Apache XML-RPC server so every fault it encodes first goes through an optional
 * ExceptionHook and then gets a fault code. The code comes from a WebServicesApiException if one
 * is found; otherwise it is 257 with a wrapping message. Handlers that do not implement a native
 * handler interface are wrapped in an Invoker. Errors while encoding a response are rethrown with
 * the offending value added to the message.
 */
package biz.brarorex.pcng.webservices.xmlrpc.server;

import biz.brarorex.pcng.webservices.xmlrpc.WebServicesApiException;

import java.io.IOException;
import java.util.Optional;

import org.apache.xmlrpc.AuthenticatedXmlRpcHandler;
import org.apache.xmlrpc.ContextXmlRpcHandler;
import org.apache.xmlrpc.Invoker;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcHandlerMapping;
import org.apache.xmlrpc.XmlRpcResponseProcessor;
import org.apache.xmlrpc.XmlRpcServer;
import org.apache.xmlrpc.XmlRpcWorker;

public class InternalXmlRpcServer extends XmlRpcServer {

  private ExceptionHook exceptionHook;

  protected XmlRpcWorker createWorker() {
    return new InternalXmlRpcWorker(getHandlerMapping());
  }

  @Override
  public void addHandler(String handlerName, Object handler) {
    // A null handler matches no branch, so nothing is registered for it.
    if (handler instanceof XmlRpcHandler ||
        handler instanceof AuthenticatedXmlRpcHandler ||
        handler instanceof ContextXmlRpcHandler) {
      // add native handler
      super.addHandler(handlerName, handler);
    } else if (handler != null) {
      // wrap in handler wrapper
      super.addHandler(handlerName, new Invoker(handler));
    }
  }

  /** internal worker */
  public class InternalXmlRpcWorker extends XmlRpcWorker {

    public InternalXmlRpcWorker(XmlRpcHandlerMapping handlerMapping) {
      super(handlerMapping);
      // Replacing the inherited processor routes this worker's fault and response encoding through
      // the overrides below.
      this.responseProcessor = new InternalXmlRpcResponseProcessor();
    }
  }

  /** internal response processor */
  public class InternalXmlRpcResponseProcessor extends XmlRpcResponseProcessor {

    @Override
    public byte[] encodeException(Exception x, String encoding, int code) {
      // The hook sees every exception, including API ones, before any encoding happens.
      ExceptionHook hook = getExceptionHook();
      if (hook != null) {
        hook.exceptionOccurred(x);
      }

      // Only the direct cause is examined when one exists. For example, an exception wrapping a
      // WebServicesApiException with code 42 is encoded with code 42 and the outer exception's
      // message. An API exception that has a non-API cause falls through to 257.
      Throwable cause = Optional.<Throwable>ofNullable(x.getCause()).orElse(x);
      if (cause instanceof WebServicesApiException) {
        return super.encodeException(x, encoding, ((WebServicesApiException) cause).getCode());
      }

      // The message includes the cause's string form, and the original exception is kept as the
      // new one's cause.
      return super.encodeException(
          new Exception("An Internal error occurred: [" + cause + "]", x),
          encoding,
          257);
    }

    @Override
    public byte[] encodeResponse(Object responseParam, String encoding)
        throws IOException, XmlRpcException {
      try {
        return super.encodeResponse(responseParam, encoding);
      } catch (XmlRpcException cause) {
        // The library's fault code is kept, and the value's string form is added to the message.
        throw new XmlRpcException(
            cause.code,
            "Error occurred encoding response value: "
                + responseParam
                + " - "
                + cause.getMessage(),
            cause);
      }
    }
  }

  /** Simple hook to capture any exceptions thrown by the server */
  public interface ExceptionHook {

    /**
     * Called when a exception is thrown by the server.
     */
    void exceptionOccurred(Exception exception);
  }

  /**
   * Hook to capture any exceptions thrown by the server
   */
  public ExceptionHook getExceptionHook() {
    return exceptionHook;
  }

  /**
   * Register a hook to capture any exceptions thrown by the server
   */
  public void setExceptionHook(ExceptionHook exceptionHook) {
    // Passing null removes the hook.
    this.exceptionHook = exceptionHook;
  }
}
