/*
 * Shared base for SOAP handlers that rewrite a message tree from one namespace URI prefix to
 * another. mungeElement walks the element tree depth first. Each element whose namespace URI
 * starts with the source prefix is renamed under a new namespace prefix bound to the rewritten
 * URI, and declarations on it with a matching URI are rebound. Faults go through the same
 * handleMessage path as normal messages, and no SOAP headers are declared.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2.soap;

import jakarta.xml.soap.Node;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;

public abstract class OkiConversionSOAPHandler implements SOAPHandler<SOAPMessageContext> {
    static final String TOSHIBA_URI_PREFIX = "http://www.toshibatec.co.jp/e-STUDIO";
    static final String OKI_URI_PREFIX = "http://www.okiprintingsolutions.com/type_tt/schemas/v1";

    /**
     * The URI rewrite keeps whatever follows the matched prefix. For example, with from "p" and to
     * "q", "p/Foo" becomes "q/Foo", and a URI equal to fromUriPrefix maps to exactly toUriPrefix.
     */
    void mungeElement(final SOAPElement element, final String fromUriPrefix, final String toUriPrefix, final String newNsPrefix)
            throws SOAPException {
        SOAPElement mungedElement = changeQName(element, fromUriPrefix, newNsPrefix, toUriPrefix);

        // fix up namespaces
        for (final Iterator<?> prefixes = mungedElement.getNamespacePrefixes(); prefixes.hasNext();) {
            final String prefix = (String) prefixes.next();
            final String uri = mungedElement.getNamespaceURI(prefix);
            if (uri.startsWith(fromUriPrefix)) {
                // Removing and then re-adding the declaration under the same prefix rebinds that
                // prefix to the rewritten URI.
                mungedElement.removeNamespaceDeclaration(prefix);
                mungedElement.addNamespaceDeclaration(prefix, toUriPrefix + uri.substring(fromUriPrefix.length()));
            }
        }

        // recursive descent
        for (final Iterator<?> iterator = mungedElement.getChildElements(); iterator.hasNext();) {
            final Node node = (Node) iterator.next();
            if (node instanceof SOAPElement) {
                mungeElement((SOAPElement) node, fromUriPrefix, toUriPrefix, newNsPrefix);
            }
        }
    }

    // change namespace/prefix
    private SOAPElement changeQName(final SOAPElement element, final String fromUriPrefix, final String newNsPrefix, final String toUriPrefix)
            throws SOAPException {
        final String uri = element.getElementQName().getNamespaceURI();
        if (uri.startsWith(fromUriPrefix)) {
            element.addNamespaceDeclaration(newNsPrefix, toUriPrefix
                    + uri.substring(fromUriPrefix.length()));
            // setElementQName may return a different element object, so callers must use the
            // returned one. The local name is kept, and only the prefix and namespace change.
            return element.setElementQName(element.createQName(element.getElementQName().getLocalPart(), newNsPrefix));
        }
        return element;
    }

    @Override
    public void close(MessageContext context) {
        // do nothing
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        // Faults are rewritten the same way as other messages, so fault bodies also get the
        // converted namespaces.
        return handleMessage(context);
    }

    @Override
    public Set<QName> getHeaders() {
        return Collections.emptySet();
    }
}
