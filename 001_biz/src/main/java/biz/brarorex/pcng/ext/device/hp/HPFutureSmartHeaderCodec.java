/*
 * Makes the JAX-WS SOAP binding codec report one fixed SOAP 1.2 UTF-8 content type for every
 * packet; copies are rebuilt from the same binding.
 */
package biz.brarorex.pcng.ext.device.hp;

import com.sun.xml.ws.api.WSBinding;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.pipe.ContentType;
import com.sun.xml.ws.encoding.ContentTypeImpl;
import com.sun.xml.ws.encoding.SOAPBindingCodec;

public class HPFutureSmartHeaderCodec extends SOAPBindingCodec
{

  /**
   * Kept only so copy() can build a new codec with the same binding features.
   */
  private final WSBinding binding;

  public HPFutureSmartHeaderCodec(final WSBinding binding)
  {
    super(binding.getFeatures());
    this.binding = binding;
  }

  @Override
  public HPFutureSmartHeaderCodec copy()
  {
    // Each copy gets its own codec state rather than sharing this one.
    return new HPFutureSmartHeaderCodec(binding);
  }

  /**
   * Always reports a fixed SOAP 1.2 content type with a UTF-8 charset,
   * regardless of the packet.
   */
  @Override
  public ContentType getStaticContentType(Packet packet)
  {

    ContentTypeImpl.Builder b = new ContentTypeImpl.Builder();

    b.contentType = "application/soap+xml; charset=utf-8;";
    b.charset = "utf-8";

    return b.build();
  }
}
