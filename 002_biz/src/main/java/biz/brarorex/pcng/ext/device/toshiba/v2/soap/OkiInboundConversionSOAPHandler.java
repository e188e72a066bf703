/*
 * Server-side handler that lets the Toshiba service accept requests written in OKI namespaces. On
 * an inbound request it tests whether the SOAPAction starts with the OKI prefix and records that
 * in a per-thread flag; if so, it rewrites the envelope into Toshiba namespaces. On the outbound
 * response it reads the same flag and converts the envelope back into OKI namespaces, which works
 * only when a request and its response run on the same thread. It always returns true, so the
 * handler chain continues even after a SOAPException, which is only logged.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2.soap;

import javax.xml.soap.SOAPException;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class OkiInboundConversionSOAPHandler extends OkiConversionSOAPHandler {
    private static final Logger logger = LoggerFactory.getLogger(OkiInboundConversionSOAPHandler.class);

    /**
     * Starts false, so a thread with no recorded request gets no conversion.
     */
    final static ThreadLocal<Boolean> isOkiThreadLocal = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    @Override
    public boolean handleMessage(final SOAPMessageContext context) {
        try {
            if ((boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
                logger.error("unexpected response to incoming message");
                if (isOkiThreadLocal.get()) {
                    mungeElement(context.getMessage().getSOAPPart().getEnvelope(), TOSHIBA_URI_PREFIX, OKI_URI_PREFIX, "oki");
                }
            } else {
                final String soapActionUri = (String) context.get(BindingProvider.SOAPACTION_URI_PROPERTY);
                if (StringUtils.isBlank(soapActionUri)) {
                    logger.error("blank soap action on incoming message");
                    // Resetting here stops a flag left by an earlier request on this thread from
                    // converting this request's response.
                    isOkiThreadLocal.set(Boolean.FALSE);
                } else {
                    final String soapActionUriUnquoted;
                    // A value wrapped in double quotes, as SOAPAction values may be, is unwrapped
                    // before the prefix test; for example "\"X\"" becomes X.
                    if (soapActionUri.charAt(0) == '"' && soapActionUri.charAt(soapActionUri.length() - 1) == '"') {
                        soapActionUriUnquoted = soapActionUri.substring(1, soapActionUri.length() - 1);
                    } else {
                        soapActionUriUnquoted = soapActionUri;
                    }
                    isOkiThreadLocal.set(soapActionUriUnquoted.startsWith(OKI_URI_PREFIX));
                    if (isOkiThreadLocal.get()) {
                        // The OKI action is dropped because, once the body is rewritten, it no
                        // longer matches the Toshiba namespaces.
                        context.remove(BindingProvider.SOAPACTION_URI_PROPERTY);
                        mungeElement(context.getMessage().getSOAPPart().getEnvelope(), OKI_URI_PREFIX, TOSHIBA_URI_PREFIX, "tosh");
                        // Saving commits the in-place edits to the message.
                        if (context.getMessage().saveRequired()) {
                            context.getMessage().saveChanges();
                        }
                    }
                }
            }
        } catch (SOAPException ex) {
            logger.error(ex.toString(), ex);
        }
        return true;
    }

}
