/*
 * SOAP handler that warns when an outbound request is sent while a Spring-managed database
 * transaction is active on the calling thread. It returns true from handleMessage and handleFault,
 * so it never stops a message or fault; it only logs.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2.soap;

import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.util.Set;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class TransactionInSoapRequestDetector implements SOAPHandler<SOAPMessageContext> {

    private static final Logger logger = LoggerFactory.getLogger(TransactionInSoapRequestDetector.class);

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        // Inbound responses are skipped; the log line names the request's SOAP action URI.
        if (Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY))
                && TransactionSynchronizationManager.isActualTransactionActive()) {
            logger.warn("DB Transaction detected while doing SOAP operation {}, can be a server performance issue...", context.get("jakarta.xml.ws.soap.http.soapaction.uri"));
        }
        return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext soapMessageContext) {
        return true;
    }

    @Override
    public void close(MessageContext messageContext) {

    }

    @Override
    public Set<QName> getHeaders() {
        return null;
    }
}
