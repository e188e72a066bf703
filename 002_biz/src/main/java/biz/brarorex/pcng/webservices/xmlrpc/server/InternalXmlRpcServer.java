package biz.brarorex.pcng.webservices.xmlrpc.server;

import biz.brarorex.pcng.webservices.xmlrpc.WebServicesApiException;

import java.io.IOException;
import java.util.Optional;

import org.apache.xmlrpc.AuthenticatedXmlRpcHandler;
import org.apache.xmlrpc.ContextXmlRpcHandler;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcHandlerMapping;
import org.apache.xmlrpc.XmlRpcResponseProcessor;
import org.apache.xmlrpc.XmlRpcServer;
import org.apache.xmlrpc.XmlRpcWorker;

/**
 * {@link XmlRpcServer} implementation that wraps plain handler objects in
 * invokers and encodes exceptions using web services API error codes.
 *
 */
public class InternalXmlRpcServer extends XmlRpcServer {

    /**
     * Represents an exception hook that clients can use to be notified when an
     * exception is encoded into an XML-RPC fault response.
     *
     */
    public static interface ExceptionHook {

        /**
         * Call back hook that is triggered when any exception arises in handling of
         * incoming or outgoing data.
         *
         * @param exception the exception thrown during processing.
         */
        void exceptionOccurred(Exception exception);
    }

    /* Define our own worker so we can decorate the defaults if needed */
    public class InternalXmlRpcWorker extends XmlRpcWorker {

        public InternalXmlRpcWorker(XmlRpcHandlerMapping handlerMapping) {
            super(handlerMapping);
            // Replaces the default processor so every worker encodes faults through the override
            // below.
            this.responseProcessor = new InternalXmlRpcResponseProcessor();
        }
    }

    /**
     * Encodes exceptions that happen across the marshalling boundary.
     */
    public class InternalXmlRpcResponseProcessor extends XmlRpcResponseProcessor {

        @Override
        public byte[] encodeException(Exception x, String encoding, int code) {
            // The hook sees the exception before any code mapping. Nothing is called while no hook
            // is set.
            ExceptionHook hook = getExceptionHook();
            if (hook != null) {
                hook.exceptionOccurred(x);
            }

            // Unwraps one level only, so a WebServicesApiException wrapped once keeps its own
            // code. Deeper nesting falls to 257.
            Throwable cause = Optional.ofNullable(x.getCause()).orElse(x);
            if (cause instanceof WebServicesApiException) {
                return super.encodeException(x, encoding, ((WebServicesApiException) cause).getCode());
            } else {
                // Any other failure becomes code 257. The message includes the cause text, and the
                // original exception is kept as the cause.
                return super.encodeException(
                        new Exception("An Internal error occurred: [" + cause + "]", x),
                        encoding, 257);
            }
        }

        @Override
        public byte[] encodeResponse(Object responseParam, String encoding) throws IOException, XmlRpcException {
            try {
                return super.encodeResponse(responseParam, encoding);
            } catch (XmlRpcException cause) {
                // Keeps the original fault code and adds the value that failed to encode.
                throw new XmlRpcException(cause.code, "Error occurred encoding response value: "
                        + responseParam + " - " + cause.getMessage(), cause);
            }
        }
    }

    /**
     * Null until set. Faults are then encoded with no notification.
     */
    private ExceptionHook exceptionHook;

    /**
     * {@inheritDoc}
     */
    @Override
    protected XmlRpcWorker createWorker() {
        return new InternalXmlRpcWorker(getHandlerMapping());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addHandler(String handlerName, Object handler) {
        // Objects that already implement an XML-RPC handler interface are registered as they are,
        // and plain objects are wrapped in an Invoker. A null handler is ignored.
        if (handler instanceof XmlRpcHandler
                || handler instanceof AuthenticatedXmlRpcHandler
                || handler instanceof ContextXmlRpcHandler) {
            super.addHandler(handlerName, handler);
        } else if (handler != null) {
            super.addHandler(handlerName, new Invoker(handler));
        }
    }

    public ExceptionHook getExceptionHook() {
        return exceptionHook;
    }

    public void setExceptionHook(ExceptionHook exceptionHook) {
        this.exceptionHook = exceptionHook;
    }
}
