/*
 * Converts outgoing messages, SOAP action included, from the Toshiba to the OKI namespaces, and
 * converts incoming messages from OKI back to Toshiba. Unlike the inbound handler it keeps no
 * state, because the direction of the message alone decides the conversion.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2;

import javax.xml.soap.SOAPException;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OkiOutboundConversionSOAPHandler extends OkiConversionSOAPHandler {
    private static final Log logger = LogFactory.getLog(OkiOutboundConversionSOAPHandler.class);

    @Override
    public boolean handleMessage(SOAPMessageContext messageContext) {
        try {
            if (// outbound flag is set
                (Boolean) messageContext.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
                // The first matching prefix is swapped for the OKI prefix: the Toshiba prefix plus
                // "/DeviceService/GetX" becomes the OKI prefix plus "/GetX". An action that
                // matches no prefix is left unchanged, but the envelope is converted anyway.
                String soapActionUri = (String) messageContext.get(BindingProvider.SOAPACTION_URI_PROPERTY);
                for (String toshibaSoapActionUriPrefix: _toshibaSoapActionUriPrefixes) {
                    if (soapActionUri.startsWith(toshibaSoapActionUriPrefix)) {
                        messageContext.put(BindingProvider.SOAPACTION_URI_PROPERTY,
                                _okiUriPrefix + soapActionUri.substring(toshibaSoapActionUriPrefix.length()));
                        break;
                    }
                }
                mungeElement(messageContext.getMessage().getSOAPPart().getEnvelope(), _toshibaUriPrefix, _okiUriPrefix, "oki");
                return true;
            }
            // inbound:
            mungeElement(messageContext.getMessage().getSOAPPart().getEnvelope(), _okiUriPrefix, _toshibaUriPrefix, "tosh");
            if (messageContext.getMessage().saveRequired()) {
                messageContext.getMessage().saveChanges();
            }
        } catch (SOAPException ex) {
            // The error is logged and the message is still passed on, because the method returns
            // true in every case.
            logger.error(ex, ex);
        }
        return true;
    }

}
