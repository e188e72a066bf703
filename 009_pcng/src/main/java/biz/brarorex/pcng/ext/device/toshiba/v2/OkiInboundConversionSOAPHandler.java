/*
 * Converts inbound OKI-style requests to the Toshiba namespaces before the endpoint sees them. It
 * also remembers, per thread, whether the request was OKI, so that a message going out on that
 * thread is converted back. The SOAP action decides: a non-blank action starting with the OKI
 * prefix marks the request as OKI.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2;

import javax.xml.soap.SOAPException;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OkiInboundConversionSOAPHandler extends OkiConversionSOAPHandler {
    private static final Log logger = LogFactory.getLog(OkiInboundConversionSOAPHandler.class);

    /**
     * Starts as false for every thread. It carries the OKI decision from the inbound request to
     * the outbound message, relying on both being handled on the same thread.
     */
    private static ThreadLocal<Boolean> isOkiThreadLocal = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    @Override
    public boolean handleMessage(SOAPMessageContext messageContext) {
        try {
            // An outbound message is converted back to the OKI namespaces, with "oki" as the new
            // prefix, only if the last inbound request on this thread was OKI.
            if (// outbound flag is set
                (Boolean) messageContext.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
                logger.error("unexpected response to incoming message");
                if (isOkiThreadLocal.get()) {
                    mungeElement(messageContext.getMessage().getSOAPPart().getEnvelope(), _toshibaUriPrefix, _okiUriPrefix, "oki");
                }
                return true;
            }
            String soapActionUri = (String) messageContext.get(BindingProvider.SOAPACTION_URI_PROPERTY);
            if (!StringUtils.isBlank(soapActionUri)) {
                // Strips one pair of surrounding double quotes, so "\"X\"" becomes X. An unquoted
                // action is used as it is.
                String soapActionUriUnquoted = soapActionUri.charAt(0) == '"' && soapActionUri.charAt(soapActionUri.length() - 1) == '"'
                        ? soapActionUri.substring(1, soapActionUri.length() - 1)
                        : soapActionUri;
                // Set on every request with a non-blank action. A blank action clears the flag.
                isOkiThreadLocal.set(soapActionUriUnquoted.startsWith(_okiUriPrefix));
                if (isOkiThreadLocal.get()) {
                    // remove SOAP action from message context for OKI messages
                    messageContext.remove(BindingProvider.SOAPACTION_URI_PROPERTY);
                    // The envelope is then rewritten from the OKI to the Toshiba namespaces, with
                    // "tosh" as the new prefix.
                    mungeElement(messageContext.getMessage().getSOAPPart().getEnvelope(), _okiUriPrefix, _toshibaUriPrefix, "tosh");
                    // Changes are saved only when the message reports that a save is required.
                    // Both paths return true.
                    if (messageContext.getMessage().saveRequired()) {
                        messageContext.getMessage().saveChanges();
                        return true;
                    }
                }
                return true;
            }
            logger.error("blank soap action on incoming message");
            // A blank action also clears the flag, so the matching outbound message is left
            // unconverted.
            isOkiThreadLocal.set(Boolean.FALSE);
            return true;
        } catch (SOAPException ex) {
            // A SOAPException is logged and the handler still returns true, so the message
            // continues unconverted or only partly converted.
            logger.error(ex, ex);
            return true;
        }
    }
}
