/*
 * Serves XML-RPC calls over HTTP POST. Subclasses supply the request check, the access user name
 * and the XmlRpcServer, and this base class runs each call through that server and writes back
 * either the XML result or a fault. init builds the server and reads the async setting from the
 * injected ServerConfig, so that config must be set before init runs. doPost counts in-flight
 * requests and logs timing at debug level, then calls performRPCRequest. That method stores
 * per-call values in ThreadDetails, executes the body, writes the result and clears ThreadDetails
 * again. If a Continuation is left suspended, no response is written on that pass.
 */
package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.web.util.WebUtils;
import biz.brarorex.pcng.webservices.servlet.AutoWiringHttpServlet;
import biz.brarorex.pcng.webservices.xmlrpc.server.InternalXmlRpcServer;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.util.Objects;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.xmlrpc.ParseFailed;
import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcServer;
import org.eclipse.jetty.io.EofException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public abstract class BaseXMLRPCServlet extends AutoWiringHttpServlet {

  /**
   * Computed once, when the class is loaded, from the ServerConfig singleton rather than from the
   * injected instance.
   */
  static final boolean IS_SITE_SERVER = ServerConfig.getInstance().getServerType().isSite();

	private static final Logger logger = LoggerFactory.getLogger(BaseXMLRPCServlet.class);

  private static final String REQUEST_ATTRIBUTE_START_TIME = "pc-request-start-time";
  private static final String REQUEST_ATTRIBUTE_BODY = "pc-request-body";
  private XmlRpcServer xmlRpcServer;

  private ConfigManager configManager;
  private ServerConfig serverConfig;

  /**
   * Copied from serverConfig in init. doPost reads it through isServerUsingAsyncRequests on every
   * request.
   */
  private boolean isServerUsingAsyncRequests;

  /**
   * Number of requests currently inside doPost on this servlet instance. It is passed on to the
   * RPC layer as RPC_ACTIVE_THREAD_COUNT.
   */
  private final AtomicInteger instanceThreadCount = new AtomicInteger(0);

  /**
   * Static, so it counts in-flight requests across every servlet built on this base class.
   */
  private static final AtomicInteger globalRPCThreadCount = new AtomicInteger(0);

  /**
   * Starts true and is cleared after the first IOException caused by a TimeoutException. Only that
   * first timeout is logged with a stack trace.
   */
  private boolean logTimeoutExceptionStackTrace = true;

  @Override
  public void init() throws ServletException {
    super.init();
    logger.debug("Initialise servlet: {}", getServletName());
    // Each subclass decides how its server is built, and may use createDefaultXMLRPCServer.
    xmlRpcServer = initXMLRPCServlet(getWebApplicationContext());
    isServerUsingAsyncRequests = serverConfig.isServerUsingAsyncRequests();
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // GET always gets a 405 with a plain-text hint, because calls are only accepted by POST.
    WebUtils.setNoCacheHeaders(response);
    response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    response.setContentType("text/plain; charset=utf-8");
    try (Writer w = response.getWriter()) {
      w.write(
          "The XML-RPC web services APIs at this address are designed to be accessed via POST requests (not " +
              "GET)." +
              "  " +
              "For information about using the APIs see the user manual section 'The XML Web Services API'.");
    }
  }

	/**
	 * When this returns false, performRPCRequest does nothing more for the request.
	 */
	protected abstract boolean checkRequest(HttpServletRequest request, HttpServletResponse response);

  protected abstract String getAccessUserName();

	protected abstract XmlRpcServer initXMLRPCServlet(ApplicationContext appContext);

  XmlRpcServer createDefaultXMLRPCServer() {
    // Sets the global UTF8 encodings on the XmlRpc class before the server is created.
    XmlRpc.setDefaultInputEncoding("UTF8");
    XmlRpc.setEncoding("UTF8");
    InternalXmlRpcServer xrs = new InternalXmlRpcServer();
    xrs.setExceptionHook(e -> {
      // Uses the wrapped cause when there is one, so the ApiErrorException test below sees the
      // real error.
      final Throwable cause = e.getCause() == null ? e : e.getCause();
      String remoteAddress = getRemoteAddress();
      String msg = getServletName() + ", IP: " + StringUtils.trimToEmpty(remoteAddress);
      // API errors are logged at debug level with only the message. Every other failure is logged
      // as an error with its stack trace.
      if (cause instanceof ApiErrorException) {
        logger.debug("Api Error during XMLRPC request on: {} Error: {}",
            msg, cause.getMessage());
      } else {
        logger.error("Error during XMLRPC request on: {}", msg, e);
      }
    });
    return xrs;
  }

  @Nullable
  private String getRemoteAddress() {
    // Returns the address stored by performRPCRequest during a call, or null when none is stored.
    return (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS");
  }

	@Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) {
    boolean asyncDispatch = false;
    String asyncState = "";
    // Stays 0 unless debug logging is on. In that case the end-of-request debug lines are not
    // emitted either.
    long debugStartTime = 0L;
    final String callerAddress = request.getRemoteAddr();
    final String originAddress = getRemoteAddress(request);
		try {
      // Both counters go up before any work and come down in the finally block, so they count only
      // requests still in progress.
      int servletActiveThreads = instanceThreadCount.incrementAndGet();
      int globalRPCThreads = globalRPCThreadCount.incrementAndGet();
      if (logger.isDebugEnabled()) {
        final boolean serverUsingAsyncRequests = isServerUsingAsyncRequests();
        if (serverUsingAsyncRequests) {
          // The first dispatch stores its start time on the request. Later async dispatches read
          // the same value back, so "Took" covers the whole suspended request.
          debugStartTime = setRequestStartTime(request);
        }
        // A request is a re-dispatch only when async is enabled and the dispatcher type is ASYNC.
        asyncDispatch = serverUsingAsyncRequests && !Continuation.isInitial(request);
        if (asyncDispatch) {
          asyncState = Continuation.inState(request);
          logger.debug("XMLRPC({}) - start async '{}' - IP: {}, ST: {}, TT: {}",
              getServletName(),
              asyncState,
              originAddress,
              servletActiveThreads,
              globalRPCThreads);
        } else {
          // Overwrites any stored start time, so an initial dispatch is timed from this point.
          debugStartTime = System.currentTimeMillis();
          final String forwardedFor = StringUtils.trimToNull(request.getHeader("X-Forwarded-For"));
          // CIP is added only when the resolved origin differs from the socket address. XFF is
          // added only when that header is non-blank.
          logger.debug("XMLRPC({}) - start - IP: {}{}{}, ST: {}, TT: {}, UA: {}",
              getServletName(),
              originAddress,
              (callerAddress.equals(originAddress) ? "" : ", CIP: " + callerAddress),
              (forwardedFor == null ? "" : ", XFF: \"" + forwardedFor + "\""),
              servletActiveThreads,
              globalRPCThreads,
              request.getHeader("User-Agent"));
        }
      }
      // Most failures are caught inside performRPCRequest. Whatever still escapes reaches the
      // catch below.
      performRPCRequest(request, response, originAddress, servletActiveThreads);
    } catch (Throwable t) {
      logger.error("Error during XMLRPC request on: {}. {}", getServletName(),
          t.getMessage(), t);
      // Reports the failure to the client as an XML-RPC fault with code 0 and the exception
      // message.
      reportXMLRPCFault(0, "Error processing request: " + t.getMessage(), response);
    } finally {
      instanceThreadCount.decrementAndGet();
      globalRPCThreadCount.decrementAndGet();
    }
    // Logged after the counters are released, whether the call succeeded or not.
    if (asyncDispatch) {
      logger.debug("XMLRPC({}) - end async '{}' - Took: {} ms",
          getServletName(),
          asyncState,
          System.currentTimeMillis() - debugStartTime);
    } else {
      logger.debug("XMLRPC({}) - end - Took: {} ms",
          getServletName(),
          System.currentTimeMillis() - debugStartTime);
    }
	}

  /**
   * Keeps the first value stored on the request. For example, a time set at 1000 ms on the initial
   * dispatch is still returned on the re-dispatch.
   */
  private static Long setRequestStartTime(HttpServletRequest request) {
    Long startTime = (Long) request.getAttribute(REQUEST_ATTRIBUTE_START_TIME);
    if (startTime == null) {
      startTime = System.currentTimeMillis();
      request.setAttribute(REQUEST_ATTRIBUTE_START_TIME, startTime);
    }
    return startTime;
  }

  boolean isServerUsingAsyncRequests() {
    return this.isServerUsingAsyncRequests;
  }

  protected String getRemoteAddress(HttpServletRequest request) {
    // Prefers the address from ThreadDetails. Only when that is null is the supplier run to work
    // out the IP from the request and configManager.
    return Objects.requireNonNullElseGet(getRemoteAddress(),
        () -> WebUtils.getRemoteIP(request, configManager));
  }

  private void performRPCRequest(
      HttpServletRequest request,
      HttpServletResponse response,
      String remoteAddress,
      int servletActiveThreads) {
    if (checkRequest(request, response)) {
      Continuation continuation = continuationForRequest(request);
      try {
        // Failures while setting these values are swallowed, so the call still runs without them.
        ThreadDetails.setValue("USER", getAccessUserName());
        ThreadDetails.setValue("RPC_REMOTE_ADDRESS", remoteAddress);
		ThreadDetails.setValue("RPC_ACTIVE_THREAD_COUNT", servletActiveThreads);
        if (continuation != null) {
          // Stored so that code running inside the call can reach it through
          // Continuation.activeForThread.
          ThreadDetails.setValue("RPC_CONTINUATION", continuation);
        }
      } catch (Exception ignore) {
      }
      try {
        // If the body was cached as a request attribute, it is read from that copy instead of the
        // input stream.
        byte[] result = handleRequest(request);
        // A handler that suspended the continuation takes over the reply. Returning here skips
        // writeResponse, but the finally block still clears ThreadDetails.
        if (continuation != null && continuation.isSuspended()) {
          // response done later.
          return;
        }
        writeResponse(response, result);
      } catch (SocketTimeoutException | ParseFailed | EofException e) {
        // Timeouts, unparsable requests and closed connections are ignored.
      } catch (Throwable t) {
        boolean logStackTrace = true;
        // For example, an IOException wrapping a TimeoutException logs its stack trace the first
        // time and only its message afterwards.
        if (t instanceof IOException && t.getCause() instanceof TimeoutException) {
          logStackTrace = logTimeoutExceptionStackTrace;
          logTimeoutExceptionStackTrace = false;
        }
        logger.error("Error occurred processing XMLRPC request for: {}. {}",
            getServletName(),
            t.getMessage(),
            logStackTrace ? t : null);
      } finally {
        // Runs on every path after the request check passes, so no per-call values are left behind
        // for the next use of this thread.
        ThreadDetails.clearAll();
      }
		} 
	}

  @Nullable
  private Continuation continuationForRequest(HttpServletRequest request) {
    Continuation continuation = null;
    if (isAsyncDispatchSupported()) {
      // On a re-dispatch the continuation made on the first pass is found here, so a new one is
      // not created.
      continuation = (Continuation) request.getAttribute("RPC_CONTINUATION");
      if (continuation == null) {
        continuation = setupAsyncDispatchIfRequired(request);
        if (continuation != null) {
          logger.debug("Start async processing: {}", continuation);
          request.setAttribute("RPC_CONTINUATION", continuation);
        }
      }
    }
    return continuation;
  }

  @Nullable
  private Continuation setupAsyncDispatchIfRequired(HttpServletRequest request) {
    // Throws IllegalStateException when the server does not use async requests.
    Preconditions.checkState(isServerUsingAsyncRequests);
    try {
      // The body is read before the allowed-check, so it is cached even when null is returned.
      cacheRequestBody(request);
      if (!isAsyncDispatchAllowed(request)) {
        return null;
      }
      return new Continuation(request);
    } catch (IOException e) {
      logger.error("Cannot configure async dispatch on request: {}", request, e);
      // Returning null makes performRPCRequest handle the call in the normal synchronous way.
      return null;           // carry on and handle the request synchronously.
    }
  }

  /**
   * Reads the request body once and stores it as a request attribute so that
   * it is still available when the request is dispatched again.
   * 
   * @throws IOException
   *           if the read fails
   */
  private void cacheRequestBody(HttpServletRequest request) throws IOException {
    byte[] bytes = (byte[]) request.getAttribute(REQUEST_ATTRIBUTE_BODY);
    if (bytes == null) {
      bytes = readRequestBody(request);
      request.setAttribute(REQUEST_ATTRIBUTE_BODY, bytes);
    }
  }

  boolean isAsyncDispatchSupported() {
    // Returns false here, so continuationForRequest yields null unless an override returns true.
    return false;
  }

  boolean isAsyncDispatchAllowed(HttpServletRequest request) {
    // Returns false here, so setupAsyncDispatchIfRequired returns null after caching the body
    // unless this is overridden.
    return false;
  }

  private static void writeResponse(HttpServletResponse response, byte[] result) throws IOException {
    response.setContentType("text/xml");
    // The length is taken from the bytes already built, so the whole result must be in memory
    // first.
    response.setContentLength(result.length);
    try (OutputStream out = response.getOutputStream()) {
      out.write(result);
      out.flush();
    }
  }

  private byte[] handleRequest(HttpServletRequest request) throws IOException {
    // With no cached body, the input stream is passed straight to the XML-RPC server.
    if (request.getAttribute(REQUEST_ATTRIBUTE_BODY) == null) {
      return xmlRpcServer.execute(request.getInputStream());
    } else {
      try (InputStream in = getRequestBodyStream(request)) {
        return xmlRpcServer.execute(in);
      }
    }
  }

  InputStream getRequestBodyStream(HttpServletRequest request) {
    return new ByteArrayInputStream(getRequestBody(request));
  }

  private byte[] getRequestBody(HttpServletRequest request) {
    return (byte[]) request.getAttribute(REQUEST_ATTRIBUTE_BODY);
  }

  private static byte[] readRequestBody(HttpServletRequest request) throws IOException {
    // Copies the whole body into memory so it can be read again after the stream is used up.
    ByteArrayOutputStream copyStream = new ByteArrayOutputStream();
    IOUtils.copy(request.getInputStream(), copyStream);
    return copyStream.toByteArray();
  }

  /**
   * Builds the fault document in a buffer first, so the exact Content-Length is known before
   * anything is written.
   */
  void reportXMLRPCFault(int faultCode, String faultString, HttpServletResponse response) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(400);
      // Build the XML Response
      try (OutputStreamWriter out = new OutputStreamWriter(baos, Charsets.UTF_8)) {
        out.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
        out.write("<methodResponse><fault><value>");
        out.write("<struct><member><name>faultCode</name>");
        out.write("<value><int>" + faultCode + "</int></value>");
        out.write("</member><member><name>faultString</name>");
        // The message is XML-escaped, so characters such as < or & in an exception message cannot
        // break the document.
        out.write("<value><string>" + StringEscapeUtils.escapeXml(faultString) + "</string></value>");
        out.write("</member></struct></value></fault></methodResponse>");
        out.flush();
      }

      response.setContentType("text/xml");
      response.setContentLength(baos.size());

      // Write the output
      try (ServletOutputStream outputStream = response.getOutputStream()) {
        baos.writeTo(outputStream);
        outputStream.flush();
      }
    } catch (IOException ioe) {
      // Only the exception's string form is logged here, with no stack trace.
      logger.warn("Failed to report XML-RPC fault: {}", String.valueOf(ioe));
    }
  }

  @Autowired
  public void setConfigManager(ConfigManager configManager) {
    this.configManager = configManager;
  }

  @Autowired
  public void setServerConfig(ServerConfig serverConfig) {
    this.serverConfig = serverConfig;
  }
}
