/*
 * Client-side handler that rewrites each outgoing request into the OKI_URI_PREFIX form and each
 * incoming response back into the TOSHIBA_URI_PREFIX form. Outbound, it replaces the leading part
 * of the SOAP action using the first matching prefix in a list, then renames the envelope
 * namespaces. Inbound, it renames the namespaces and saves the message when required. SOAP errors
 * are logged and processing continues.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2.soap;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SOAP handler that:
 * <ul>
 *   <li>Changes the SOAP action and namespaces of outgoing messages from Toshiba to Oki</li>
 *   <li>Changes the namespaces of the response back to Toshiba</li>
 * </ul>
 */
public class OkiOutboundConversionSOAPHandler extends OkiConversionSOAPHandler {

    private static final Logger logger = LoggerFactory.getLogger(OkiOutboundConversionSOAPHandler.class);

    // these should be in order with longest first
    private static final List<String> TOSHIBA_SOAP_ACTION_URI_PREFIXES = List.of(
            "http://www.toshibatec.co.jp/e-STUDIO/e-STUDIO",
            "http://www.toshibatec.co.jp/e-STUDIO/DeviceService",
            "http://www.toshibatec.co.jp/e-STUDIO");


    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        try {
            if ((Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
                final String soapActionUri = (String) context.get("jakarta.xml.ws.soap.http.soapaction.uri");
                for (String toshibaSoapActionUriPrefix : TOSHIBA_SOAP_ACTION_URI_PREFIXES) {
                    // An action matching no entry is left unchanged, but the envelope below is
                    // still converted.
                    if (soapActionUri.startsWith(toshibaSoapActionUriPrefix)) {
                        context.put("jakarta.xml.ws.soap.http.soapaction.uri",
                                OKI_URI_PREFIX + soapActionUri.substring(toshibaSoapActionUriPrefix.length()));
                        break;
                    }
                }
                mungeElement(context.getMessage().getSOAPPart().getEnvelope(), TOSHIBA_URI_PREFIX, OKI_URI_PREFIX, "oki");
            } else {
                mungeElement(context.getMessage().getSOAPPart().getEnvelope(), OKI_URI_PREFIX, TOSHIBA_URI_PREFIX, "tosh");
                // The tree is edited in place, so saving when required makes the rewritten content
                // part of the message passed on.
                if (context.getMessage().saveRequired()) {
                    context.getMessage().saveChanges();
                }
            }
        } catch (SOAPException soapException) {
            logger.error(soapException.toString(), soapException);
        }
        // just continue down the chain
        return true;
    }


}
