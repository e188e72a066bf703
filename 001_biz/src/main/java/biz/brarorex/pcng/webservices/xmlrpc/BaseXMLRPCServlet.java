package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.web.util.WebUtils;
import biz.brarorex.pcng.webservices.servlet.AutoWiringHttpServlet;
import biz.brarorex.pcng.webservices.xmlrpc.server.InternalXmlRpcServer;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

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

/**
 * Base class that implements XML-RPC services as a servlet.
 */
public abstract class BaseXMLRPCServlet extends AutoWiringHttpServlet {

	/**
	 * Read once when the class loads, so a later change to the server type is not seen.
	 */
	static final boolean IS_SITE_SERVER = ServerConfig.getInstance().getServerType().isSite();

	private static final Logger logger = LoggerFactory.getLogger(BaseXMLRPCServlet.class);
    /**
     * Kept as request attributes rather than fields because one servlet instance serves many
     * requests at once and the values must survive a later dispatch of the same request.
     */
    private static final String REQUEST_ATTRIBUTE_START_TIME = "pc-request-start-time";
	private static final String REQUEST_ATTRIBUTE_BODY = "pc-request-body";

	private static final long serialVersionUID = 8894798393807310937L;
	private XmlRpcServer xmlRpcServer;

	/**
	 * Number of threads currently active in this servlet instance
	 */
	private final AtomicInteger instanceThreadCount = new AtomicInteger(0);

	/**
	 * Number of threads currently active in any RPC servlet
	 */
	private static final AtomicInteger globalRPCThreadCount = new AtomicInteger(0);

	/**
	 * Cleared after the first IOException caused by a TimeoutException; later ones log only the
	 * message for the life of this servlet instance.
	 */
	private boolean logTimeoutExceptionStackTrace = true;

	@Override
	public void init() throws ServletException {
		super.init();
		logger.debug("Initialise servlet: {}", this.getServletName());
		this.xmlRpcServer = initXMLRPCServlet(getWebApplicationContext());

		// Read once at init; serverConfig must already be injected here, and later config changes
		// are not seen.
		this.isServerUsingAsyncRequests = this.serverConfig.isServerUsingAsyncRequests();
	}

	/**
	 * @param request an instance of {@link HttpServletRequest}
	 * @param response an instance of {@link HttpServletResponse}
	 * @throws IOException if thrown
	 */
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		WebUtils.setNoCacheHeaders(response);
		response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		response.setContentType("text/plain; charset=utf-8");

		try (Writer w = response.getWriter()) {
			w.write("The XML-RPC web services APIs at this address are designed to be accessed via POST requests (not" +
					" GET).  "
					+ "For information about using the APIs see the user manual section 'The XML Web Services API'.");
		}
	}

	/**
	 * Asserts the allowed access based on {@link HttpServletRequest}
	 * @return true if the user is allowed access else false
	 */
	protected abstract boolean checkRequest(HttpServletRequest request, HttpServletResponse response);

	protected abstract String getAccessUserName();

	protected abstract XmlRpcServer initXMLRPCServlet(final ApplicationContext ctx);

	/**
	 * Initialises a default XML-RPC server instance with an exception hook that logs request errors.
	 *
	 * @return {@link XmlRpcServer}
	 */
	XmlRpcServer createDefaultXMLRPCServer() {
		// These are static library settings, so every call changes the encoding for all XML-RPC
		// servers in the JVM.
		XmlRpc.setDefaultInputEncoding("UTF8");
		XmlRpc.setEncoding("UTF8");

		InternalXmlRpcServer xrs = new InternalXmlRpcServer();
		// The hook reads the remote address from the thread-local set in performRPCRequest, so it
		// only has it while execute runs, before the finally clears it.
		xrs.setExceptionHook(e -> {
			// Unwraps one level, so an ApiErrorException wrapped once by the library is still
			// logged at debug level; deeper nesting is logged as an error.
			final Throwable cause = e.getCause() == null ? e : e.getCause();
			String remoteAddress = getRemoteAddress();
			final String msg = getServletName() + ", IP: " + StringUtils.trimToEmpty(remoteAddress);
			if (cause instanceof ApiErrorException) {
				// API errors are only logged at debug level
				logger.debug("Api Error during XMLRPC request on: {} Error: {}", msg, cause.getMessage());
			} else {
				logger.error("Error during XMLRPC request on: {}", msg, e);
			}
		});

		return xrs;
	}

	@Nullable
	private String getRemoteAddress() {
		// Only set between the start of performRPCRequest's second try block and its finally, so
		// callers must handle null.
		return (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS");
	}

	/**
	 * Simply performs request and redirects to method that does the work
	 * @param request an instance of {@link HttpServletRequest}
	 * @param response an instance of {@link HttpServletResponse}
	 */
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) {
		// These stay at their defaults when debug logging is off; the end messages are then
		// suppressed, so the zero start time is not reported.
		boolean asyncDispatch = false;
		String asyncState = "";
		long debugStartTime = 0;
		final String callerAddress = request.getRemoteAddr();
		final String originAddress = getRemoteAddress(request);
		try {
			// Incremented inside the try so the finally pairs every increment with a decrement,
			// even when the request throws.
			int servletActiveThreads = instanceThreadCount.incrementAndGet();
			int globalRPCThreads = globalRPCThreadCount.incrementAndGet();

			if (logger.isDebugEnabled()) {
				final boolean serverUsingAsyncRequests = isServerUsingAsyncRequests();
				if (serverUsingAsyncRequests) {
					// The first dispatch stores its start time on the request; a later dispatch
					// reads it back, so the async end message covers the whole request.
					debugStartTime = setRequestStartTime(request);
				}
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
					debugStartTime = System.currentTimeMillis();
					final String forwardedFor = StringUtils.trimToNull(request.getHeader("X-Forwarded-For"));
					logger.debug("XMLRPC({}) - start - IP: {}{}{}, ST: {}, TT: {}, UA: {}",
							getServletName(),
							originAddress,
							callerAddress.equals(originAddress) ? "" : ", CIP: " + callerAddress,
							forwardedFor == null
									? ""
									: ", XFF: \"" + forwardedFor + "\"",
							servletActiveThreads,
							globalRPCThreads,
							request.getHeader("User-Agent"));
				}
			}

			performRPCRequest(request, response, originAddress, servletActiveThreads);
		} catch (Throwable t) {
			logger.error("Error during XMLRPC request on: {}. {}", getServletName(), t.getMessage(), t);
			reportXMLRPCFault(0, "Error processing request: " + t.getMessage(), response);
		} finally {
			instanceThreadCount.decrementAndGet();
			globalRPCThreadCount.decrementAndGet();
		}
		if (asyncDispatch) {
			logger.debug("XMLRPC({}) - end async '{}' - Took: {} ms",
					getServletName(), asyncState, System.currentTimeMillis() - debugStartTime);
		} else {
			logger.debug("XMLRPC({}) - end - Took: {} ms",
					getServletName(), System.currentTimeMillis() - debugStartTime);
		}
	}

	private static Long setRequestStartTime(final HttpServletRequest request) {
		Long startTime = (Long) request.getAttribute(REQUEST_ATTRIBUTE_START_TIME);
		if (startTime == null) {
			startTime = System.currentTimeMillis();
			request.setAttribute(REQUEST_ATTRIBUTE_START_TIME, startTime);
		}
		return startTime;
	}

	private boolean isServerUsingAsyncRequests;

	boolean isServerUsingAsyncRequests() {
		return isServerUsingAsyncRequests;
	}

	protected String getRemoteAddress(final HttpServletRequest request) {
		// The thread-local address wins when set; the supplier form only calls WebUtils when it is
		// null.
		return Objects.requireNonNullElseGet(getRemoteAddress(), () -> WebUtils.getRemoteIP(request, configManager));
	}

	private void performRPCRequest(final HttpServletRequest request,
	                               final HttpServletResponse response,
	                               final String remoteAddress,
	                               final int servletActiveThreads) {
		// When this returns false, checkRequest has already written the fault response, so nothing
		// else is written.
		if (checkRequest(request, response)) {
			// note: the continuation must be initialised outside of the thread-local block
			final Continuation continuation = continuationForRequest(request);
			try {
				ThreadDetails.setValue("USER", getAccessUserName());
				ThreadDetails.setValue("RPC_REMOTE_ADDRESS", remoteAddress);
				ThreadDetails.setValue("RPC_ACTIVE_THREAD_COUNT", servletActiveThreads);
				if (continuation != null) {
					ThreadDetails.setValue("RPC_CONTINUATION", continuation);
				}
			} catch (Exception e) {
				// don't care if error occurs
			}
			try {
				final byte[] result = handleRequest(request);
				if (continuation != null && continuation.isSuspended()) {
					// suspended: no response is written now
				} else {
					writeResponse(response, result);
				}
			} catch (SocketTimeoutException | ParseFailed | EofException e) {
				// these errors are not logged
			} catch (Throwable t) {
				boolean logStackTrace = true;
				if (t instanceof IOException && t.getCause() instanceof TimeoutException) {
					// only the first timeout is logged with a stack trace
					logStackTrace = logTimeoutExceptionStackTrace;
					logTimeoutExceptionStackTrace = false;
				}
				if (logStackTrace) {
					logger.error("Error occurred processing XMLRPC request for: {}. {}", getServletName(), t.getMessage(), t);
				} else {
					logger.error("Error occurred processing XMLRPC request for: {}. {}", getServletName(), t.getMessage());
				}
			} finally {
				// Clears the per-thread values set above so the next request handled on this
				// container thread does not inherit USER or the remote address.
				ThreadDetails.clearAll();
			}
		}
	}

	/**
	 * Returns the {@link Continuation} for the {@link HttpServletRequest}, creating one if required.
	 *
	 * @param request of type {@link HttpServletRequest}
	 * @return {@link Continuation}
	 */
	@Nullable
	private Continuation continuationForRequest(final HttpServletRequest request) {
		Continuation continuation = null;
		// Both hooks return false here, so this base class never creates a continuation unless a
		// subclass overrides them.
		if (isAsyncDispatchSupported()) {
			// reuse a continuation stored on the request by an earlier dispatch
			continuation = (Continuation) request.getAttribute("RPC_CONTINUATION");
			if (continuation == null) {
				// create a continuation for the request if required
				continuation = setupAsyncDispatchIfRequired(request);
				if (continuation != null) {
					// save the continuation on the request
					logger.debug("Start async processing: {}", continuation);
					// Stored on the request so a later dispatch reuses it instead of creating a
					// second one.
					request.setAttribute("RPC_CONTINUATION", continuation);
				}
			}
		}
		return continuation;
	}

	/**
	 * Sets up asynchronous handling of the request if it is allowed. The request body is cached
	 * so it can be re-read later.
	 *
	 * @return the new {@link Continuation}, or null if async dispatch is not allowed or failed
	 */
	@Nullable
	private Continuation setupAsyncDispatchIfRequired(final HttpServletRequest request) {
		// Throws IllegalStateException when a servlet supports async dispatch but the server
		// config has it off; doPost turns that into a fault with code 0.
		Preconditions.checkState(isServerUsingAsyncRequests);
		try {
			// The body is cached before the allow check, so even when async is not allowed the
			// input stream is already drained and handleRequest must read the cached copy.
			cacheRequestBody(request);
			if (!isAsyncDispatchAllowed(request)) {
				return null;
			}
			return new Continuation(request);
		} catch (IOException e) {
			logger.error("Cannot configure async dispatch on request: {}", request, e);
		}
		return null;
	}

	private void cacheRequestBody(final HttpServletRequest request) throws IOException {
		byte[] bytes = (byte[]) request.getAttribute(REQUEST_ATTRIBUTE_BODY);
		if (bytes == null) {
			bytes = readRequestBody(request);
			request.setAttribute(REQUEST_ATTRIBUTE_BODY, bytes);
		}
	}

	/**
	 * False by default.
	 *
	 * @return true if the servlet supports {@link Continuation}s
	 */
	boolean isAsyncDispatchSupported() {
		return false;
	}

	/**
	 * False by default.
	 *
	 * @return true if the servlet accepts asynchronous requests
	 */
	boolean isAsyncDispatchAllowed(final HttpServletRequest request) {
		return false;
	}

	/**
	 * Dumps the content of the byte[] result into a servlet's {@link OutputStream}.
	 * @throws IOException If error occurred writing the output to the response
	 */
	private static void writeResponse(final HttpServletResponse response, final byte[] result) throws IOException {
		response.setContentType("text/xml");
		// The length is set from the finished array before any byte is written.
		response.setContentLength(result.length);
		try (OutputStream out = response.getOutputStream()) {
			out.write(result);
			out.flush();
		}
	}

	/**
	 * Handles the request and returns the contents of an XML-RPC response body as a byte[].
	 * If the request body has been cached on the request, it is read from the cache,
	 * otherwise from the request's {@link InputStream}.
	 */
	private byte[] handleRequest(final HttpServletRequest request) throws IOException {
		// A cached body means the request input stream was already consumed by cacheRequestBody,
		// so it must be replayed from the attribute instead.
		if (request.getAttribute(REQUEST_ATTRIBUTE_BODY) == null) {
			return xmlRpcServer.execute(request.getInputStream());
		} else {
			try (InputStream in = getRequestBodyStream(request)) {
				return xmlRpcServer.execute(in);
			}
		}
	}

	InputStream getRequestBodyStream(final HttpServletRequest request) {
		// Only valid after cacheRequestBody; with no cached body the array is null and the stream
		// constructor throws.
		return new ByteArrayInputStream(getRequestBody(request));
	}

	private byte[] getRequestBody(final HttpServletRequest request) {
		return (byte[]) request.getAttribute(REQUEST_ATTRIBUTE_BODY);
	}

	private static byte[] readRequestBody(final HttpServletRequest request) throws IOException {
		final ByteArrayOutputStream copyStream = new ByteArrayOutputStream();
		// Reads the whole body into memory so it can be replayed on later dispatches.
		IOUtils.copy(request.getInputStream(), copyStream);
		return copyStream.toByteArray();
	}

	void reportXMLRPCFault(final int faultCode, final String faultString, final HttpServletResponse response) {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream(400);
			try (OutputStreamWriter out = new OutputStreamWriter(baos, Charsets.UTF_8)) {
				out.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
				out.write("<methodResponse><fault><value>");
				out.write("<struct><member><name>faultCode</name>");
				out.write("<value><int>" + faultCode + "</int></value>");
				out.write("</member><member><name>faultString</name>");
				// Escaped so a message containing markup characters cannot break the fault
				// document.
				out.write("<value><string>" + StringEscapeUtils.escapeXml(faultString) + "</string></value>");
				out.write("</member></struct></value></fault></methodResponse>");
				out.flush();
			}

			response.setContentType("text/xml");
			// Measured after the writer is closed, so every buffered character is counted.
			response.setContentLength(baos.size());
			try (ServletOutputStream outputStream = response.getOutputStream()) {
				baos.writeTo(outputStream);
				outputStream.flush();
			}
		} catch (IOException ioe) {
			// A failure here is only logged; the caller gets no signal.
			logger.warn("Failed to report XML-RPC fault: {}", String.valueOf(ioe));
		}
	}


	/**
	 * Inject with config manager to assist with retrieving user's ip address
	 * @param configManager the config manager
	 */
	@Autowired
	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	private ConfigManager configManager;

	@Autowired
	public void setServerConfig(final ServerConfig serverConfig) {
		this.serverConfig = serverConfig;
	}

	private ServerConfig serverConfig;

}
