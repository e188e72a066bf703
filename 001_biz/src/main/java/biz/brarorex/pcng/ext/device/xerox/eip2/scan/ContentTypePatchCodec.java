/*
 * Lets a caller-supplied pattern and replacement adjust each incoming Content-Type before the
 * stock SOAP binding codec decodes it, and copies carry the same pattern.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import com.sun.xml.ws.api.WSBinding;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.pipe.StreamSOAPCodec;
import com.sun.xml.ws.encoding.SOAPBindingCodec;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * SOAP binding codec that rewrites the incoming Content-Type with a regex replacement before decoding.
 */
public class ContentTypePatchCodec extends SOAPBindingCodec {
  private final WSBinding binding;
  private final Pattern find;
  private final String replace;

  public ContentTypePatchCodec(final WSBinding binding, final Pattern find, final String replace) {
    super(binding.getFeatures());
    this.binding = binding;
    this.find = find;
    this.replace = replace;
  }

  public ContentTypePatchCodec(final WSBinding binding, final StreamSOAPCodec xmlSoapCodec, final Pattern find, final String replace) {
    super(binding.getFeatures(), xmlSoapCodec);
    this.binding = binding;
    this.find = find;
    this.replace = replace;
  }

  @Override
  public void decode(final InputStream in, final String contentType, final Packet packet) throws IOException {
    // replaceAll rewrites every match, and a header with no match passes through as it is. The
    // replacement follows Matcher rules, so $ and backslash in it are special.
    String patched = find.matcher(contentType).replaceAll(replace);
    super.decode(in, patched, packet);
  }

  @Override
  public SOAPBindingCodec copy() {
    // The XML codec is copied as well, so each copy gets its own codec while the binding, pattern
    // and replacement are shared.
    return new ContentTypePatchCodec(this.binding, (StreamSOAPCodec) getXMLCodec().copy(), find, replace);
  }
}
