/*
 * Rewrites SOAP fault sub-codes so each one carries a namespace, filling an empty namespace URI
 * with the one given at construction, while normal messages pass through unchanged. It sits in the
 * scan service's handler chain and never halts processing: both handle methods return true, and
 * parse errors are only logged.
 */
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

public class SoapFaultSubCodeHandler implements SOAPHandler<SOAPMessageContext> {

    private static final Logger logger = LoggerFactory.getLogger(SoapFaultSubCodeHandler.class);

    private final String subCodeNamespaceUri;

    public SoapFaultSubCodeHandler(final String subCodeNamespaceUri) {
        this.subCodeNamespaceUri = subCodeNamespaceUri;
    }

    /**
     * A sub-code that already has a namespace is returned unchanged; otherwise its local part is
     * kept and placed in the configured namespace.
     */
    private QName getSubCodeWithNamespace(final QName subCode) {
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
            final SOAPFault fault = context.getMessage().getSOAPBody().getFault();
            if (fault != null) {
                final List<QName> subCodes = new ArrayList<>();
                // Sub-codes are copied out first because removing them all would leave nothing to
                // read back; re-appending them in the copied order keeps their original sequence.
                fault.getFaultSubcodes().forEachRemaining(subCodes::add);
                fault.removeAllFaultSubcodes();
                for (final QName subCode : subCodes) {
                    fault.appendFaultSubcode(getSubCodeWithNamespace(subCode));
                }
            }
        } catch (final SOAPException e) {
            logger.error("Error parsing SOAP fault sub-codes for incorrect namespace URIs", e);
        }
        return true;
    }

    @Override
    public void close(final MessageContext context) {
        // no-op
    }

    @Override
    public Set<QName> getHeaders() {
        return Collections.emptySet();
    }
}
