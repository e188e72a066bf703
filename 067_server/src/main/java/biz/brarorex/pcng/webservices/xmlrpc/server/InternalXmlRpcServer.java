/*
 * Extends the Apache XML-RPC server so that handler objects not implementing one of its handler
 * interfaces are wrapped in an Invoker, and so that faults are encoded by a custom response
 * processor. Each worker the server creates installs that processor, which reads the server's
 * exception hook at encode time, so setting the hook later still affects existing workers.
 */
package biz.brarorex.pcng.webservices.xmlrpc.server;

import biz.brarorex.pcng.webservices.xmlrpc.WebServicesApiException;

import java.io.IOException;

import org.apache.xmlrpc.AuthenticatedXmlRpcHandler;
import org.apache.xmlrpc.ContextXmlRpcHandler;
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
    
    public void addHandler(String handlerName, Object handler) {
        // Objects implementing one of the three handler interfaces are registered as-is; anything
        // else goes through Invoker, and a null handler is silently not registered.
        if (handler instanceof XmlRpcHandler || handler instanceof AuthenticatedXmlRpcHandler || handler instanceof ContextXmlRpcHandler) {
            super.addHandler(handlerName, handler);
        } else if (handler != null) {
            super.addHandler(handlerName, new Invoker(handler));
        }
    }

    public class InternalXmlRpcWorker extends XmlRpcWorker {
            
        public InternalXmlRpcWorker(XmlRpcHandlerMapping pMapping) {
            super(pMapping);
            // Overwrites the inherited processor field so every fault from this worker passes
            // through encodeException below.
            responseProcessor = new InternalXmlRpcResponseProcessor();
        }
    }

    public class InternalXmlRpcResponseProcessor extends XmlRpcResponseProcessor {

        public byte[] encodeException(Exception x, String enc, int version) {
            ExceptionHook hook = getExceptionHook();
            if (hook != null) {
                hook.exceptionOccurred(x);
            }
            // An API exception's code replaces the incoming int; otherwise the code is 257, e.g.
            // an IOException cause "x" yields "An Internal error occurred: [java.io.IOException:
            // x]".
            if (x.getCause() instanceof WebServicesApiException) {
                return super.encodeException(x, enc, ((WebServicesApiException)x.getCause()).getCode());
            } else {
                Throwable cause = x.getCause() != null ? x.getCause() : x;
                return super.encodeException(new Exception("An Internal error occurred: [" + cause.toString() + "]", x), enc, 
                        257);
            }
        }
        
        public byte[] encodeResponse(Object pParam, String pEncoding) throws IOException, XmlRpcException {
            try {
                return super.encodeResponse(pParam, pEncoding);
            } catch (XmlRpcException e) {
                // Keeps the original fault code but adds the value's string form to the message.
                throw new XmlRpcException(e.code, "Error occurred encoding response value: " + pParam + " - " + e.getMessage(), e);
            }
        }
    }

    public static interface ExceptionHook {
        public void exceptionOccurred(Exception e);
    }

    public ExceptionHook getExceptionHook() {
        return exceptionHook;
    }

    public void setExceptionHook(ExceptionHook exceptionHook) {
        this.exceptionHook = exceptionHook;
    }

}
