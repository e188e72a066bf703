/*
 * Builds the HTTP transport tube for JAX-WS clients, pairing HttpTransportPipe with an
 * HPFutureSmartHeaderCodec made for the client's binding.
 */
package biz.brarorex.pcng.ext.device.hp;

import com.sun.xml.ws.api.WSBinding;
import com.sun.xml.ws.api.pipe.ClientTubeAssemblerContext;
import com.sun.xml.ws.api.pipe.TransportTubeFactory;
import com.sun.xml.ws.api.pipe.Tube;
import com.sun.xml.ws.transport.http.client.HttpTransportPipe;

public class HPFutureSmartTransportTubeFactory extends TransportTubeFactory {
	@Override
	public Tube doCreate(ClientTubeAssemblerContext context) {
		WSBinding binding = context.getBinding();
		// Each call creates a new codec and pipe, so tubes share no codec state.
		return new HttpTransportPipe(new HPFutureSmartHeaderCodec(binding), binding);
	}
}
