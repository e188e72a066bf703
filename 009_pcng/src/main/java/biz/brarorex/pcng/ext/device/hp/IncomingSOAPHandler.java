package biz.brarorex.pcng.ext.device.hp;

import java.util.Set;

import javax.annotation.CheckForNull;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.NodeList;

/**
 * Handler that gets executed on every incoming message from the device.
 * It grabs the MessageID and EventCookie headers and stores them per thread
 * so that the service call can refer to them after the message is received.
 */
public class IncomingSOAPHandler implements SOAPHandler<SOAPMessageContext> {
  private static final Log logger = LogFactory.getLog(IncomingSOAPHandler.class);

  /**
   * Each inbound message overwrites both values on the thread handling it, with null when the
   * header is absent. They are only meaningful on that thread, until its next inbound message.
   */
  private static final ThreadLocal<String> MESSAGE_ID_THREAD_LOCAL = new ThreadLocal<String>();
  private static final ThreadLocal<String> DEVICE_ID_THREAD_LOCAL = new ThreadLocal<String>();
  
  @CheckForNull
  public static String getMessageId() {
    return MESSAGE_ID_THREAD_LOCAL.get();
  }
  
  @CheckForNull
  public static String getDeviceId() {
    return DEVICE_ID_THREAD_LOCAL.get();
  }

  @Override
  public void close(MessageContext messageContext) {
  }

  @Override
  public boolean handleFault(SOAPMessageContext messageContext) {
    return true;
  }

  @Override
  public boolean handleMessage(SOAPMessageContext messageContext) {
    try {
      if (!(Boolean) messageContext.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
        // Only the first matching header is used.
        NodeList nodes = messageContext.getMessage().getSOAPHeader().getElementsByTagNameNS("http://schemas.xmlsoap.org/ws/2004/08/addressing", "MessageID");
        MESSAGE_ID_THREAD_LOCAL.set(nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null);

        nodes = messageContext.getMessage().getSOAPHeader().getElementsByTagNameNS("http://biz.brarorex.com/hp", "EventCookie");
        DEVICE_ID_THREAD_LOCAL.set(nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null);
      }
    } catch (SOAPException ex) {
      // The message is still processed. If reading the header fails, both values are cleared on this
      // thread.
      MESSAGE_ID_THREAD_LOCAL.remove();
      DEVICE_ID_THREAD_LOCAL.remove();
      logger.error(ex, ex);
    }
    return true;
  }

  @Override
  public Set<QName> getHeaders() {
    return null;
  }
}
