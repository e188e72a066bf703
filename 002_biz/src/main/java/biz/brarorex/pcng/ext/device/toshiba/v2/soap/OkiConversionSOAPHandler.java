/*
 * Base for SOAP handlers that move a message between the Toshiba and OKI namespace families, which
 * share URI suffixes after different prefixes. mungeElement walks an element tree depth first. It
 * renames each element whose namespace URI starts with the source prefix and rewrites matching
 * namespace declarations, keeping the URI suffix in both cases. Subclasses supply handleMessage
 * and choose the direction and the new namespace prefix. Faults pass through that same
 * handleMessage.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2.soap;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

public abstract class OkiConversionSOAPHandler implements SOAPHandler<SOAPMessageContext> {
    static final String TOSHIBA_URI_PREFIX = "http://www.toshibatec.co.jp/e-STUDIO";
    static final String OKI_URI_PREFIX = "http://www.okiprintingsolutions.com/type_tt/schemas/v1";

    /**
     * Changes the given element and its descendants in place. For example, with TOSHIBA_URI_PREFIX
     * as the source, a URI of TOSHIBA_URI_PREFIX + "/DeviceService" becomes OKI_URI_PREFIX +
     * "/DeviceService".
     */
    void mungeElement(final SOAPElement element, final String fromUriPrefix, final String toUriPrefix, final String newNsPrefix) throws SOAPException {
        final SOAPElement mungedElement = changeQName(element, fromUriPrefix, newNsPrefix, toUriPrefix);

        @SuppressWarnings("unchecked")
        final Iterator<String> prefixes = mungedElement.getNamespacePrefixes();
        while (prefixes.hasNext()) {
            final String prefix = prefixes.next();
            final String uri = mungedElement.getNamespaceURI(prefix);
            // The declaration is removed and re-added under the same prefix, so names already
            // using that prefix now resolve to the rewritten URI.
            if (uri.startsWith(fromUriPrefix)) {
                mungedElement.removeNamespaceDeclaration(prefix);
                mungedElement.addNamespaceDeclaration(prefix, toUriPrefix + uri.substring(fromUriPrefix.length()));
            }
        }
        @SuppressWarnings("unchecked")
        final Iterator<Node> nodeIterator = mungedElement.getChildElements();
        while (nodeIterator.hasNext()) {
            final Node node = nodeIterator.next();
            // Only element children are recursed into; text and other nodes are left as they are.
            if (node instanceof SOAPElement) {
                mungeElement((SOAPElement) node, fromUriPrefix, toUriPrefix, newNsPrefix);
            }
        }

    }

    /**
     * Declares newNsPrefix for the rewritten URI and moves the element's name under it, keeping
     * the local part. An element in any other namespace is returned untouched.
     */
    private SOAPElement changeQName(final SOAPElement element, final String fromUriPrefix, final String newNsPrefix, final String toUriPrefix) throws SOAPException {
        final String uri = element.getElementQName().getNamespaceURI();
        if (uri.startsWith(fromUriPrefix)) {
            element.addNamespaceDeclaration(newNsPrefix, toUriPrefix + uri.substring(fromUriPrefix.length()));
            return element.setElementQName(element.createQName(element.getElementQName().getLocalPart(), newNsPrefix));
        } else {
            return element;
        }
    }

    @Override
    public void close(final MessageContext context) {
    }

    @Override
    public boolean handleFault(final SOAPMessageContext context) {
        // Faults are converted exactly like normal messages.
        return handleMessage(context);
    }

    @Override
    public Set<QName> getHeaders() {
        // Claims no header blocks as understood.
        return Collections.emptySet();
    }
}
