/*
 * Spring configuration that exposes two CXF buses taken from ToshibaWebAppInitializer and
 * publishes one JAX-WS endpoint on each: the scan service on the scan bus and the event service on
 * the main bus. The Qualifier on each endpoint method matches a bus bean name, and that is what
 * ties each service to its bus. The event endpoint also gets the OKI inbound conversion SOAP
 * handler, added after it has been created and published.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import biz.brarorex.pcng.ext.device.toshiba.v2.soap.OkiInboundConversionSOAPHandler;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaEventService;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.ToshibaScanService;

import com.papercut.device.web.config.CxfEndpointConfig;

import jakarta.xml.ws.Endpoint;

import org.apache.cxf.Bus;
import org.apache.cxf.bus.spring.SpringBus;
import org.apache.cxf.jaxws.EndpointImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ToshibaCxfEndpointConfig {

    @Autowired
    private ToshibaScanService toshibaScanService;

    @Autowired
    private ToshibaEventService toshibaEventService;

    @Autowired
    private OkiInboundConversionSOAPHandler okiInboundConversionSOAPHandler;

    @Bean("cxfToshibaScanService")
    public SpringBus springBusScanService() {
        return ToshibaWebAppInitializer.getSpringBusScanService();
    }

    @Bean("cxfToshiba")
    public SpringBus springBus() {
        return ToshibaWebAppInitializer.getSpringBus();
    }

    @Bean(name = "toshibaScanServiceEndpoint")
    public Endpoint toshibaScanServiceEndpoint(
            @Autowired @Qualifier("cxfToshibaScanService") Bus springBus) {
        return createEndpoint(toshibaScanService, springBus);
    }

    @Bean(name = "toshibaEventServiceEndpoint")
    public Endpoint toshibaEventServiceEndpoint(
            @Autowired @Qualifier("cxfToshiba") Bus springBus) {
        // The cast holds because createEndpoint returns the EndpointImpl built by initEndpoint; it
        // is needed to reach the handler list.
        EndpointImpl endpoint = (EndpointImpl) createEndpoint(toshibaEventService, springBus);
        // Only the event endpoint gets this handler, so scan service traffic does not pass through
        // it.
        endpoint.getHandlers().add(okiInboundConversionSOAPHandler);
        return endpoint;
    }

    private Endpoint createEndpoint(Object service, Bus springBus) {
        EndpointImpl endpoint = CxfEndpointConfig.initEndpoint(springBus, service);
        // Both endpoints publish at "/"; because each service sits on its own bus, the two
        // addresses do not clash.
        endpoint.publish("/");
        return endpoint;
    }

}
