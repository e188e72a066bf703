/*
 * Captures two header values from each inbound SOAP message so code running later on the same
 * thread can read them through the static getters. For inbound messages, handleMessage reads the
 * WS-Addressing MessageID and an EventCookie element from the SOAP header and stores each in its
 * own ThreadLocal. Outbound messages leave the stored values as they were. Every path that ends
 * normally returns true, so the handler chain keeps going.
 */
package biz.brarorex.pcng.ext.device.hp;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.util.Set;

import javax.annotation.CheckForNull;
import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingSOAPHandler implements SOAPHandler<SOAPMessageContext> {

  private static final Logger logger = LoggerFactory.getLogger(IncomingSOAPHandler.class);

  /**
   * Static members
   */
  private static final ThreadLocal<String> MESSAGE_ID_THREAD_LOCAL = new ThreadLocal<>();
  /**
   * ThreadLocal storage means each value is visible only to the thread that handled the message,
   * and it stays set until the next inbound message or an error replaces it.
   */
  private static final ThreadLocal<String> DEVICE_ID_THREAD_LOCAL = new ThreadLocal<>();

  /**
   * Returns the MessageID from the last inbound message handled on the calling thread, or null if
   * it had none.
   */
  @CheckForNull
  public static String getMessageId() {
    return MESSAGE_ID_THREAD_LOCAL.get();
  }

  @CheckForNull
  public static String getDeviceId() {
    return DEVICE_ID_THREAD_LOCAL.get();
  }

  @Override
  public void close(final MessageContext messageContext) {
  }

  @Override
  public boolean handleFault(final SOAPMessageContext messageContext) {
    return true;
  }

  @Override
  public boolean handleMessage(final SOAPMessageContext messageContext) {
    try {
      final Boolean outboundProperty = (Boolean) messageContext.get(SOAPMessageContext.MESSAGE_OUTBOUND_PROPERTY);

      if (!outboundProperty) {
        final var elementsByTagNameNS = messageContext.getMessage().getSOAPHeader()
            .getElementsByTagNameNS("http://schemas.xmlsoap.org/ws/2004/08/addressing", "MessageID");
        // Only the first matching element is used, and null is stored when there is none, so a
        // value from an earlier message cannot carry over.
        if (elementsByTagNameNS.getLength() > 0) {
          MESSAGE_ID_THREAD_LOCAL.set(elementsByTagNameNS.item(0).getTextContent());
        } else {
          MESSAGE_ID_THREAD_LOCAL.set(null);
        }

        final var elementsByTagNameNS2 = messageContext.getMessage().getSOAPHeader()
            .getElementsByTagNameNS("http://biz.brarorex.com/hp", "EventCookie");
        if (elementsByTagNameNS2.getLength() > 0) {
          DEVICE_ID_THREAD_LOCAL.set(elementsByTagNameNS2.item(0).getTextContent());
        } else {
          DEVICE_ID_THREAD_LOCAL.set(null);
        }
      }
    } catch (final SOAPException ex) {
      // Clearing both on failure makes the getters return null rather than values from a previous
      // message.
      MESSAGE_ID_THREAD_LOCAL.remove();
      DEVICE_ID_THREAD_LOCAL.remove();
      logger.error(ex.toString(), ex);
    }
    return true;
  }

  @Override
  public Set<QName> getHeaders() {
    // Null here means this handler declares no header names of its own.
    return null;
  }

}
