/*
 * Runs XML-RPC requests that arrive by HTTP POST for the concrete servlets, which supply the
 * access check, the thread's user name and the configured XmlRpcServer. init gets the Spring web
 * application context, asks the subclass to build the server, and reads whether the server uses
 * non-blocking IO. doPost keeps per-servlet and global counts of active requests.
 * performRPCRequest then calls checkRequest, fills ThreadDetails, runs the RPC, writes the XML
 * reply and clears ThreadDetails. Under non-blocking IO a handler may suspend the request through
 * Continuation. Jetty's RetryRequest is then passed up, and the request is replayed from body
 * bytes cached in a request attribute.
 */
package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.webservices.xmlrpc.server.InternalXmlRpcServer;

import com.google.common.base.Charsets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlrpc.ParseFailed;
import org.apache.xmlrpc.XmlRpcServer;
import org.mortbay.jetty.EofException;
import org.mortbay.jetty.RetryRequest;
import org.mortbay.util.ajax.ContinuationSupport;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public abstract class BaseXMLRPCServlet extends HttpServlet {

    private static final Logger logger = Logger.getLogger(BaseXMLRPCServlet.class);
    private XmlRpcServer _xmlRpcServer;
    /**
     * Read once in init. When it is true, each request pass gets a Continuation and its body is
     * buffered so that a replay can parse it again.
     */
    private volatile boolean _serverUsersNonBlockingIO;

    /**
     * Counts requests currently inside doPost on this servlet, and handlers receive the count as
     * RPC_ACTIVE_THREAD_COUNT. The static counter below covers all servlets and is only logged.
     */
    private AtomicInteger _instanceThreadCount = new AtomicInteger(0);
    private static AtomicInteger _globalRPCThreadCount = new AtomicInteger(0);

    @Override
    public void init() throws ServletException {
        super.init();

        logger.debug("Initialise servlet: " + this.getServletName());

        ApplicationContext applicationContext =
                WebApplicationContextUtils.getRequiredWebApplicationContext(this.getServletContext());

        // Subclasses set their manager fields inside this call, so those fields are ready before
        // the container sends any request to doPost.
        _xmlRpcServer = initXMLRPCServlet(applicationContext);

        _serverUsersNonBlockingIO = ServerConfig.getInstance().getServerUseNonBlockingIO();
    }

    protected abstract boolean checkRequest(HttpServletRequest request, HttpServletResponse response);

    protected abstract String getAccessUserName();

    protected abstract XmlRpcServer initXMLRPCServlet(ApplicationContext context);

    protected XmlRpcServer createDefaultXMLRPCServer() {
        InternalXmlRpcServer xrs = new InternalXmlRpcServer();
        // The server calls this hook with exceptions raised while it runs a request. The remote
        // address comes from ThreadDetails, which performRPCRequest sets before executing.
        xrs.setExceptionHook(new InternalXmlRpcServer.ExceptionHook() {
            public void exceptionOccurred(Exception e) {
                // Unwraps one level because a handler's exception may arrive wrapped. A
                // RetryRequest from Continuation.suspend is normal control flow and is not logged.
                Throwable cause = e.getCause() != null ? e.getCause() : e;

                if (cause instanceof RetryRequest) {
                    // Ok so no error really here. Interference with the Jetty continuation processing.
                    return;
                }

                String remoteAddress = (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS");
                logger.error("Error during XMLRPC request on: " + getServletName()
                        + ", IP: " + StringUtils.trimToEmpty(remoteAddress), e);
            }
        });
        return xrs;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Zero means no start time is known, and then the end-of-request debug line is skipped.
        long debugStartTime = 0;
        String remoteAddress = "";
        try {
            // If the address cannot be read it stays "" and the request still goes ahead.
            remoteAddress = StringUtils.trimToEmpty(request.getRemoteAddr());
        } catch (Exception e) {
            // Deliberately eat this exception.
        }
        try {
            // Both counters are incremented before any work and decremented in finally, so they
            // stay balanced even when RetryRequest or another throwable leaves the block.
            int servletActiveThreads = _instanceThreadCount.incrementAndGet();
            int globalRPCThreads = _globalRPCThreadCount.incrementAndGet();

            // On a replayed pass the start time is read back from the request attribute instead of
            // being reset. The logged duration therefore includes time spent suspended. For
            // example, a start at 1000 ms and an end at 4000 ms after a replay logs "Took: 3000
            // ms".
            boolean continuationReplay = Continuation.hasBeenSuspended(request);
            if (logger.isDebugEnabled() && !continuationReplay) {
                debugStartTime = System.currentTimeMillis();
                request.setAttribute(REQUEST_ATTRIBUTE_DEBUG_START_TIME, debugStartTime);

                String forwardedFor = StringUtils.trimToNull(request.getHeader("X-Forwarded-For"));

                logger.debug("XMLRPC(" + this.getServletName() + ") - start - IP: " + remoteAddress
                        + (forwardedFor == null ? "" : ", XFF: " + forwardedFor)
                        + ", ST: " + servletActiveThreads + ", TT: " + globalRPCThreads);
            } else if (request.getAttribute(REQUEST_ATTRIBUTE_DEBUG_START_TIME) != null) {
                debugStartTime = (Long) request.getAttribute(REQUEST_ATTRIBUTE_DEBUG_START_TIME);
            }

            performRPCRequest(request, response, remoteAddress, servletActiveThreads);
        } catch (RetryRequest e) {
            // Rethrow the request replay exception. No other handling should catch me.
            throw e;
        } catch (Throwable t) {
            // Any other error is logged and sent to the client as a fault with code 0 that carries
            // the exception message.
            logger.error("Error during XMLRPC request on: " + this.getServletName() + ". " + t.getMessage(), t);
            reportXMLRPCFault(0, "Error processing request: " + t.getMessage(), response);
        } finally {
            _instanceThreadCount.decrementAndGet();
            _globalRPCThreadCount.decrementAndGet();
        }

        // A RetryRequest leaves the method before this point, so the suspended pass logs no end
        // line and only the final pass does.
        if (logger.isDebugEnabled() && debugStartTime != 0) {
            logger.debug("XMLRPC(" + this.getServletName() + ") - end - Took: " + (System.currentTimeMillis() - debugStartTime) + " ms");
        }
    }

    /**
     * The request input stream can be read only once, so the body is kept here for a replayed pass
     * to parse the same bytes.
     */
    private static final String REQUEST_ATTRIBUTE_BYTES = "pcRequestBytes";
    private static final String REQUEST_ATTRIBUTE_DEBUG_START_TIME = "pcDebugStartTime";

    private void performRPCRequest(HttpServletRequest request, HttpServletResponse response, String remoteAddress, int servletActiveThreads) {
        // If the subclass rejects the request it has already written its own fault reply, and
        // nothing more is written here.
        if (checkRequest(request, response)) {
            Continuation continuation = null;
            if (_serverUsersNonBlockingIO) {
                // A new Continuation is made on every pass, including replays. Only request
                // attributes carry state from one pass to the next.
                continuation = new Continuation(request);
            }
            try {
                // Handlers and the exception hook read these values. A failure here is ignored
                // because the request does not depend on them.
                ThreadDetails.setValue("USER", this.getAccessUserName());
                ThreadDetails.setValue("RPC_REMOTE_ADDRESS", remoteAddress);
                ThreadDetails.setValue("RPC_ACTIVE_THREAD_COUNT", servletActiveThreads);
                if (continuation != null) {
                    // Handlers find the Continuation under this key when they need to suspend.
                    ThreadDetails.setValue("RPC_CONTINUATION", continuation);
                }
            } catch (Exception e) {
                // Thread details are informational only; carry on with the request.
            }

            try {
                byte[] result;

                if (continuation == null) {
                    // We're not running under continuation support so it's straight forward.
                    result = _xmlRpcServer.execute(request.getInputStream());
                } else {
                    // Only the first pass reads the stream, in 1024-byte chunks until read returns
                    // -1. Later passes reuse the cached array.
                    if (request.getAttribute(REQUEST_ATTRIBUTE_BYTES) == null) {
                        // We have not yet read the request.
                        InputStream originalInput = request.getInputStream();
                        ByteArrayOutputStream copyStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = originalInput.read(buffer)) >= 0) {
                            copyStream.write(buffer, 0, length);
                        }
                        request.setAttribute(REQUEST_ATTRIBUTE_BYTES, copyStream.toByteArray());
                    }

                    // Handle XML-RPC from our suspendable byte array stream.
                    result = _xmlRpcServer.execute(
                            new ByteArrayInputStream((byte[]) request.getAttribute(REQUEST_ATTRIBUTE_BYTES)));

                    // The server handles handler exceptions itself, as the exception hook shows,
                    // so a RetryRequest thrown during suspend is kept and rethrown here. That
                    // skips writing the reply and lets Jetty replay the request.
                    if (continuation != null) {
                        continuation.handleSuspensionAfterCall();
                    }
                }

                // Content-Length is taken from the complete result array before any bytes are
                // written.
                response.setContentType("text/xml");
                response.setContentLength(result.length);
                OutputStream out = response.getOutputStream();
                out.write(result);
                out.flush();

            } catch (RetryRequest e) {
                // Rethrow the request replay exception. No other handling should catch me.
                throw e;

            } catch (SocketTimeoutException e) {
                // From the client being very slow.
            } catch (ParseFailed e) {
                // A client probably sent a bad packet.

            } catch (EofException e) {
                // The client closed the connection during used. Don't care.
            } catch (Throwable t) {
                // TODO determine if anything else should be caught here.
                logger.error("Error occurred processing XMLRPC request for: "
                        + this.getServletName() + ". " + t.getMessage(), t);

            } finally {
                // Runs on every outcome, including RetryRequest, because container threads are
                // reused and later requests must not see these values.
                ThreadDetails.clearAll();
            }
        }
    }

    /**
     * Builds a fixed fault document in memory, measures it for Content-Length, then writes it.
     * faultString is XML-escaped, so "a<b" is sent as "a&lt;b" and the document stays well-formed.
     * An IOException while writing is dropped.
     */
    protected void reportXMLRPCFault(int faultCode, String faultString, HttpServletResponse response) {
        // This block just reports an XML-RPC fault.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(400);
            OutputStreamWriter out = new OutputStreamWriter(baos, Charsets.UTF_8);
            out.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
            out.write("<methodResponse><fault><value>");
            out.write("<struct><member><name>faultCode</name>");
            out.write("<value><int>" + String.valueOf(faultCode) + "</int></value>");
            out.write("</member><member><name>faultString</name>");
            out.write("<value><string>" + StringEscapeUtils.escapeXml(faultString) + "</string></value>");
            out.write("</member></struct></value></fault></methodResponse>");
            out.flush();

            response.setContentType("text/xml");
            response.setContentLength(baos.size());
            baos.writeTo(response.getOutputStream());
            response.getOutputStream().flush();
        } catch (IOException ioe) {
            // Quietly ignore this exception.
        }
    }

    /**
     * Wraps Jetty's continuation for one request pass. A handler calls suspend with a mutex, and
     * Jetty may throw RetryRequest to unwind the thread and replay the request later. resume,
     * called with the same mutex, wakes a pending suspension.
     */
    public static class Continuation {

        /**
         * Request attribute marking that the request has been suspended at least once. doPost
         * checks it to tell a replay from a first pass.
         */
        private static final String REQUEST_ATTRIB_HAS_BEEN_SUSPENDED = "pc.continuation.has-been-suspended";
        private final HttpServletRequest _request;
        /**
         * Set only when Jetty threw RetryRequest during suspend, and later read by
         * handleSuspensionAfterCall.
         */
        private RetryRequest _retryException;
        private org.mortbay.util.ajax.Continuation _jettyContinuation;

        private Continuation(HttpServletRequest request) {
            _request = request;
        }

        @SuppressWarnings({"SynchronizeOnNonFinalField"})
        public void suspend(int timeOutSecs, Object mutex) {
            // suspend and resume both lock the caller's mutex, so resume sees the Jetty
            // continuation stored here.
            synchronized (mutex) {
                _jettyContinuation = ContinuationSupport.getContinuation(_request, mutex);
                try {
                    // The flag is set before suspending so that it is already on the request when
                    // the request is replayed.
                    _request.setAttribute(REQUEST_ATTRIB_HAS_BEEN_SUSPENDED, true);
                    // Convert to milliseconds and suspend the request thread.
                    _jettyContinuation.suspend(timeOutSecs * 1000);
                } catch (RetryRequest e) {
                    // Keep the exception so that handleSuspensionAfterCall() can rethrow it after the RPC call.
                    _retryException = e;
                    throw e;
                }
                // Reached only when Jetty's suspend returns without throwing. Clearing the
                // reference makes a later resume do nothing.
                _jettyContinuation = null;
            }
        }

        public static boolean hasBeenSuspended(HttpServletRequest request) {
            Boolean value = (Boolean) request.getAttribute(REQUEST_ATTRIB_HAS_BEEN_SUSPENDED);
            // A missing attribute counts as not suspended.
            return value != null && value;
        }

        public boolean hasBeenSuspended() {
            return hasBeenSuspended(_request);
        }

        @SuppressWarnings({"SynchronizeOnNonFinalField"})
        public void resume(Object mutex) {
            synchronized (mutex) {
                // Resumes only when a suspend on this instance is still pending, and otherwise
                // does nothing.
                if (_jettyContinuation != null) {
                    _jettyContinuation.resume();
                    _jettyContinuation = null;
                }
            }
        }

        /**
         * Private, so it is called only from performRPCRequest after the server has executed the
         * call.
         */
        private void handleSuspensionAfterCall() {
            if (_retryException != null) {
                // Rethrow so the request is replayed later. The request bytes are cached in a request
                // attribute, so the replay processes the same request again.
                throw _retryException;
            }
        }
    }
}
