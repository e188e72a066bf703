/*
 * Rewrites SOAP element namespaces between the Toshiba and OKI URI families while keeping the part
 * of each URI that follows the prefix. Subclasses supply handleMessage and call mungeElement on
 * the envelope in whichever direction they need. Faults pass through the same handleMessage path.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2;

import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

@SuppressWarnings("rawtypes")
public abstract class OkiConversionSOAPHandler implements SOAPHandler<SOAPMessageContext> {
    final String _toshibaUriPrefix = "http://www.toshibatec.co.jp/e-STUDIO";
    /**
     * Order matters to callers that stop at the first match: the longer e-STUDIO and DeviceService
     * prefixes come before the bare prefix, which would otherwise match them too.
     */
    final String[] _toshibaSoapActionUriPrefixes = new String[] {_toshibaUriPrefix + "/e-STUDIO", _toshibaUriPrefix + "/DeviceService", _toshibaUriPrefix};
    final String _okiUriPrefix = "http://www.okiprintingsolutions.com/type_tt/schemas/v1";

	/**
	 * Walks the element tree depth-first. Example: an element in fromUriPrefix + "/Print" gets
	 * newNsPrefix declared for toUriPrefix + "/Print" and is renamed to that prefix with the same
	 * local name. An element outside fromUriPrefix keeps its name.
	 */
	void mungeElement(SOAPElement element, String fromUriPrefix, String toUriPrefix, String newNsPrefix) throws SOAPException {
		String uri = element.getElementQName().getNamespaceURI();
		SOAPElement mungedElement;
		if (uri.startsWith(fromUriPrefix)) {
			element.addNamespaceDeclaration(newNsPrefix, toUriPrefix + uri.substring(fromUriPrefix.length()));
			// setElementQName may return a different element object, so the rest of the method
			// works on mungedElement.
			mungedElement = element.setElementQName(
					element.createQName(element.getElementQName().getLocalPart(), newNsPrefix));
		} else {
			mungedElement = element;
		}
		// conversion namespaces
		Iterator<String> prefixes = mungedElement.getNamespacePrefixes();
		// Existing declarations on this element whose URI starts with fromUriPrefix are rebound to
		// the matching toUriPrefix URI and keep the same prefix.
		while(prefixes.hasNext()) {
			String prefix = prefixes.next();
			String prefixUri = mungedElement.getNamespaceURI(prefix);
			if (prefixUri.startsWith(fromUriPrefix)) {
				mungedElement.removeNamespaceDeclaration(prefix);
				mungedElement.addNamespaceDeclaration(prefix, toUriPrefix + prefixUri.substring(fromUriPrefix.length()));
			}
		}
		// recurse
		Iterator<Node> nodeIterator = mungedElement.getChildElements();
		while (nodeIterator.hasNext()) {
			Node node = nodeIterator.next();
			// Only element children are visited. Text and other nodes are left as they are.
			if (node instanceof SOAPElement) {
				mungeElement((SOAPElement)node, fromUriPrefix, toUriPrefix, newNsPrefix);
			}
		}
	}


	@Override
	public void close(MessageContext messageContext) {
	}

	@Override
	public boolean handleFault(SOAPMessageContext messageContext) {
		return handleMessage(messageContext);
	}

	@Override
	public Set<QName> getHeaders() {
		return null;
	}
}
