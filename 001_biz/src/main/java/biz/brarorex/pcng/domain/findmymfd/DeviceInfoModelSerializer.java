/*
 * Writes each DeviceInfoModel as one JSON string value: the model goes to JSON bytes through a
 * separate, default-configured ObjectMapper, and those bytes are Base64-encoded.
 */
package biz.brarorex.pcng.domain.findmymfd;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Base64;

/**
 * JSON serializer that will encode (base64) any DeviceInfoModel
 * object on the fly.
 */
public class DeviceInfoModelSerializer extends JsonSerializer<DeviceInfoModel>
{
	private static final ObjectMapper mapper = new ObjectMapper();
	private static final Base64.Encoder encoder = Base64.getEncoder();

	@Override
	public void serialize (DeviceInfoModel model,
	                       JsonGenerator gen,
	                       SerializerProvider serializers) throws IOException
	{
		// Uses the standard Base64 alphabet with padding, not the URL-safe variant.
		gen.writeString (encoder.encodeToString (mapper.writeValueAsBytes (model)));
	}


}
