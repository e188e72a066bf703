/*
 * Publishes three SOAP services as CXF endpoints, each on its own bus. The three bus beans expose
 * buses that XeroxWebAppInitializer already holds. Each endpoint bean asks for its bus by bean
 * name, then hands the matching injected service object to createEndpoint, which wraps, configures
 * and publishes it. Every endpoint is published at the same relative address "/", so it is the
 * separate buses that keep the three services apart.
 */
package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.ext.device.xerox.convauth.ConvAuthSoapInbound;
import biz.brarorex.pcng.ext.device.xerox.eip2.JobLimitsSoapInbound;

import jakarta.xml.ws.Endpoint;

import org.apache.cxf.Bus;
import org.apache.cxf.bus.spring.SpringBus;
import org.apache.cxf.feature.LoggingFeature;
import org.apache.cxf.jaxws.EndpointImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CxfEndpointConfig {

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

    private Endpoint createEndpoint(Object endpointClass, Bus springBus) {
        EndpointImpl endpoint = new EndpointImpl(springBus, endpointClass);
        endpoint.getProperties().put("org.apache.cxf.stax.force-start-document", Boolean.TRUE);
        endpoint.publish("/");

        endpoint.getFeatures().add(new LoggingFeature());
        return endpoint;
    }
}
