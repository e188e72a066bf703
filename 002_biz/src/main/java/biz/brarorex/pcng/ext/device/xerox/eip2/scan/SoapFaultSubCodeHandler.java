package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SOAP handler that gives a namespace to fault sub-codes that lack one, using the namespace
 * configured for this service. Messages and faults always continue through the chain.
 */
public class SoapFaultSubCodeHandler implements SOAPHandler<SOAPMessageContext> {

    private static final Logger logger = LoggerFactory.getLogger(SoapFaultSubCodeHandler.class);

    /**
     * Some of the fault sub-code's supplied with fault messages do not have
     * namespaces populated. However, the namespace is simply that of the operation's
     * namespace. As such they are not resolved to the correct fault message in
     * these client stubs. As a mitigation, we retrieve any sub codes that do no have
     * a namespace, and apply the the one related to this web service to allow
     * stub resolution
     */
    private final String subCodeNamespaceUri;

    public SoapFaultSubCodeHandler(final String subCodeNamespaceUri) {
        this.subCodeNamespaceUri = subCodeNamespaceUri;
    }

    private QName getSubCodeWithNamespace(final QName subCode) {
        // Sub-codes that already have a namespace are kept unchanged.
        if (StringUtils.isNotEmpty(subCode.getNamespaceURI())) {
            return subCode;
        }

        return new QName(this.subCodeNamespaceUri, subCode.getLocalPart());
    }

    @Override
    public boolean handleMessage(final SOAPMessageContext context) {
        return true;
    }

    @Override
    public boolean handleFault(final SOAPMessageContext context) {
        try {
            SOAPFault fault = context.getMessage().getSOAPBody().getFault();
            if (fault != null) {
                // Sub-codes are copied out before removal, because the fault is modified while
                // they are re-added. Their original order is preserved.
                final List<QName> subCodes = new ArrayList<>();
                fault.getFaultSubcodes().forEachRemaining(subCodes::add);
                fault.removeAllFaultSubcodes();
                for (QName subCode : subCodes) {
                    fault.appendFaultSubcode(this.getSubCodeWithNamespace(subCode));
                }
            }
        } catch (SOAPException e) {
            // On a parse error the fault passes on as received.
            logger.error("Error parsing SOAP fault sub-codes for incorrect namespace URIs", e);
        }
        return true;
    }

    @Override
    public void close(MessageContext context) {
    }

    @Override
    public Set<QName> getHeaders() {
        // No SOAP headers are declared as understood by this handler.
        return Collections.emptySet();
    }
}
