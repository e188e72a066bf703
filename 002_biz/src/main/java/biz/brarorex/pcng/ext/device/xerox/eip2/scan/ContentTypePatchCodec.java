/*
 * Wraps the SOAP binding codec so the Content-Type header is rewritten before decoding. decode
 * runs the stored regex over the header with replaceAll, so every match is replaced and not only
 * the first, and then hands the result to the inherited decoder. The binding, pattern and
 * replacement are kept so that copy can build an equivalent codec.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import com.sun.xml.ws.api.WSBinding;
import com.sun.xml.ws.api.message.Packet;
import com.sun.xml.ws.api.pipe.StreamSOAPCodec;
import com.sun.xml.ws.encoding.SOAPBindingCodec;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class ContentTypePatchCodec
		extends SOAPBindingCodec
{
	private final WSBinding binding;
	private final Pattern find;
	private final String replace;

	public ContentTypePatchCodec(WSBinding binding, Pattern find, String replace) {
		super(binding.getFeatures());
		this.binding = binding;
		this.find = find;
		this.replace = replace;
	}

	public ContentTypePatchCodec(WSBinding binding, StreamSOAPCodec xmlSoapCodec, Pattern find, String replace) {
		super(binding.getFeatures(), xmlSoapCodec);
		this.binding = binding;
		this.find = find;
		this.replace = replace;
	}

	@Override
	public void decode(InputStream in, String contentType, Packet packet) throws IOException {
		String patched = find.matcher(contentType).replaceAll(replace);
		super.decode(in, patched, packet);
	}

	@Override
	public SOAPBindingCodec copy() {
		// The copy gets a copy of the inherited XML codec, cast to StreamSOAPCodec, plus the same
		// pattern and replacement.
		return new ContentTypePatchCodec(binding, (StreamSOAPCodec) getXMLCodec().copy(), find, replace);
	}
}
