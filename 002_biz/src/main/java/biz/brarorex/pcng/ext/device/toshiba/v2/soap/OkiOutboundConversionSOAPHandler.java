/*
 * Client-side handler for calling an OKI device with Toshiba-style messages. Outgoing requests
 * have their SOAPAction and envelope namespaces moved from the Toshiba prefix to the OKI prefix.
 * Incoming responses are moved back to Toshiba namespaces and saved. Any SOAPException is only
 * logged, and the message always continues because the method returns true.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2.soap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.soap.SOAPException;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OkiOutboundConversionSOAPHandler extends OkiConversionSOAPHandler {
    private static final Logger logger = LoggerFactory.getLogger(OkiOutboundConversionSOAPHandler.class);

    /**
     * Checked in order and the first match wins, so the two longer prefixes come before the bare
     * Toshiba prefix, which would also match them. For example, TOSHIBA_URI_PREFIX +
     * "/DeviceService/Get" becomes OKI_URI_PREFIX + "/Get".
     */
    private static final List<String> TOSHIBA_SOAP_ACTION_URI_PREFIXES = Collections.unmodifiableList(
            Arrays.asList(TOSHIBA_URI_PREFIX + "/e-STUDIO", TOSHIBA_URI_PREFIX + "/DeviceService", TOSHIBA_URI_PREFIX));

    @Override
    public boolean handleMessage(final SOAPMessageContext context) {
        try {
            if ((boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
                final String soapActionUri = (String) context.get(BindingProvider.SOAPACTION_URI_PROPERTY);
                for (final String toshibaSoapActionUriPrefix : TOSHIBA_SOAP_ACTION_URI_PREFIXES) {
                    // An action that matches none of the prefixes is left unchanged.
                    if (soapActionUri.startsWith(toshibaSoapActionUriPrefix)) {
                        context.put(BindingProvider.SOAPACTION_URI_PROPERTY, OKI_URI_PREFIX + soapActionUri.substring(toshibaSoapActionUriPrefix.length()));
                        break;
                    }
                }
                mungeElement(context.getMessage().getSOAPPart().getEnvelope(), TOSHIBA_URI_PREFIX, OKI_URI_PREFIX, "oki");
            } else {
                mungeElement(context.getMessage().getSOAPPart().getEnvelope(), OKI_URI_PREFIX, TOSHIBA_URI_PREFIX, "tosh");
                if (context.getMessage().saveRequired()) {
                    context.getMessage().saveChanges();
                }
            }
        } catch (SOAPException ex) {
            logger.error(ex.toString(), ex);
        }
        return true;
    }

}
