/*
 * Publishes three SOAP web-service endpoints when the Spring context starts. Each endpoint gets
 * its own CXF bus. The buses come from static getters on XeroxWebAppInitializer and are exposed as
 * named beans. Each endpoint bean takes its bus by qualifier and hands the injected service
 * implementation to createEndpoint. All three publish at "/", so the separate bus, not the
 * address, is what tells them apart.
 */
package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.ext.device.xerox.convauth.ConvAuthSoapInbound;
import biz.brarorex.pcng.ext.device.xerox.eip2.JobLimitsSoapInbound;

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
public class XeroxCxfEndpointConfig {

    @Autowired
    private OffboxValidationSoapInbound offboxValidationSoapInbound;

    @Autowired
    private ConvAuthSoapInbound convAuthSoapInbound;

    @Autowired
    private JobLimitsSoapInbound jobLimitsSoapInbound;

    @Bean("cxfXerox")
    public SpringBus springBus() {
        return XeroxWebAppInitializer.getSpringBusInbound();
    }

    @Bean("cxfXeroxConvAuth")
    public SpringBus springBusConvAuth() {
        return XeroxWebAppInitializer.getSpringBusConvAuth();
    }

    @Bean("cxfXeroxJobLimits")
    public SpringBus springBusJobLimits() {
        return XeroxWebAppInitializer.getSpringBusJobLimits();
    }

    @Bean(name = "xeroxInboundEndpoint")
    public Endpoint xeroxInboundEndpoint(@Autowired @Qualifier("cxfXerox") Bus springBus) {
        return createEndpoint(offboxValidationSoapInbound, springBus);
    }

    @Bean(name = "xeroxConvAuthEndpoint")
    public Endpoint xeroxConvAuthEndpoint(@Autowired @Qualifier("cxfXeroxConvAuth") Bus springBus) {
        return createEndpoint(convAuthSoapInbound, springBus);
    }

    @Bean(name = "xeroxJobLimitsEndpoint")
    public Endpoint xeroxJobLimitsEndpoint(@Autowired @Qualifier("cxfXeroxJobLimits") Bus springBus) {
        return createEndpoint(jobLimitsSoapInbound, springBus);
    }

    /**
     * endpointClass receives the service instance, not a Class. Publishing happens here, during
     * bean creation, so each endpoint is live as soon as the context has built it.
     */
    private Endpoint createEndpoint(Object endpointClass, Bus springBus) {
        EndpointImpl endpoint = CxfEndpointConfig.initEndpoint(springBus, endpointClass);
        endpoint.publish("/");
        return endpoint;
    }
}
