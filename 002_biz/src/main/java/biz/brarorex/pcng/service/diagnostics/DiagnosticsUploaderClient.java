/*
 * Builds, once at construction, the Jersey client used for every call the uploader makes. JSON
 * bodies map to and from plain objects through Jackson, requests go through a proxy-aware client,
 * request bodies are sent in chunks, and connect and read timeouts are 60 seconds each.
 */
package biz.brarorex.pcng.service.diagnostics;

import biz.brarorex.pcng.service.network.JerseyProxyableHttpClient;
import biz.brarorex.pcng.service.network.NetworkSettings;

import com.google.common.base.Suppliers;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.json.JSONConfiguration;

import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DiagnosticsUploaderClient extends Client {

    @Autowired
    public DiagnosticsUploaderClient(NetworkSettings networkSettings) {
        super(setupClient(networkSettings));
    }

    private static Client setupClient(NetworkSettings networkSettings) {
        ClientConfig config = new DefaultClientConfig();
        config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);

        JacksonJaxbJsonProvider jacksonProvider = new JacksonJaxbJsonProvider();

        ObjectMapper om = new ObjectMapper();
        // Unknown JSON properties are ignored, so extra fields in API replies do not fail
        // deserialization; null fields are left out when writing JSON.
        om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        om.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        jacksonProvider.setMapper(om);

        config.getSingletons().add(jacksonProvider);

        // A chunk size turns on chunked transfer in 102,400-byte pieces, so the file is streamed
        // rather than buffered whole before the PUT.
        config.getProperties().put(ClientConfig.PROPERTY_CHUNKED_ENCODING_SIZE, 1024 * 100);

        // The proxy setting is read on first use and then reused for the life of this client,
        // because the supplier is memoized.
        Client client = new JerseyProxyableHttpClient(Suppliers.memoize(networkSettings::getProxy), config);
        client.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(60));
        client.setReadTimeout((int) TimeUnit.SECONDS.toMillis(60));
        return client;
    }
}
