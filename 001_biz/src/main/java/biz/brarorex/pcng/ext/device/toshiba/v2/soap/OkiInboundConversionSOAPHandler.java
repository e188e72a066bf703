package biz.brarorex.pcng.ext.device.toshiba.v2.soap;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * SOAP handler that:
 * <ul>
 *   <li>Detects incoming Oki messages from the SOAP action</li>
 *   <li>Changes their namespaces and prefix to Toshiba</li>
 *   <li>Passes the resulting message on to the implementation (using Toshiba namespace & prefix)</li>
 * </ul>
 */
@Service
public class OkiInboundConversionSOAPHandler extends OkiConversionSOAPHandler {
    private static final Logger logger = LoggerFactory.getLogger(OkiInboundConversionSOAPHandler.class);

    // Whether the request currently handled on this thread came from an Oki device
    static final ThreadLocal<Boolean> isOkiThreadLocal = ThreadLocal.withInitial(() -> false);

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        try {
            // Outbound here is the reply to a device request. It is converted back to Oki only if
            // that request, handled on this thread, was flagged as Oki.
            if ((Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
                logger.error("unexpected response to incoming message");
                if (isOkiThreadLocal.get()) {
                    mungeElement(context.getMessage().getSOAPPart().getEnvelope(), TOSHIBA_URI_PREFIX, OKI_URI_PREFIX, "oki");
                }
            } else {
                final String soapActionUri = (String) context.get("jakarta.xml.ws.soap.http.soapaction.uri");
                if (StringUtils.isBlank(soapActionUri)) {
                    isOkiThreadLocal.set(false);
                    logger.error("blank soap action on incoming message");
                } else {
                    final String soapActionUriUnquoted;
                    // A quoted action is unquoted before the prefix test, so "\"X\"" is tested as
                    // X.
                    if (soapActionUri.charAt(0) == '"' && soapActionUri.charAt(soapActionUri.length() - 1) == '"') {
                        soapActionUriUnquoted = soapActionUri.substring(1, soapActionUri.length() - 1);
                    } else {
                        soapActionUriUnquoted = soapActionUri;
                    }

                    // Reset on every non-blank request so a reused thread doesn't keep an earlier
                    // request's value. A blank action resets it to false above.
                    isOkiThreadLocal.set(soapActionUriUnquoted.startsWith(OKI_URI_PREFIX));
                    // convert Oki messages to Toshiba
                    if (isOkiThreadLocal.get()) {
                        context.remove("jakarta.xml.ws.soap.http.soapaction.uri");
                        mungeElement(context.getMessage().getSOAPPart().getEnvelope(), OKI_URI_PREFIX, TOSHIBA_URI_PREFIX, "tosh");
                        // Saves only when the conversion changed the message.
                        if (context.getMessage().saveRequired()) {
                            context.getMessage().saveChanges();
                        }
                    }
                }
            }
        } catch (SOAPException soapException) {
            // Errors are only logged, and the message continues, possibly partly converted.
            logger.error(soapException.toString(), soapException);
        }

        // continue down the chain
        return true;
    }
}
