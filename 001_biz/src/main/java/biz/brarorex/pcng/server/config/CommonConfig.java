/*
 * Imports the XML bean definitions for the main, service, XML-RPC and device web contexts, and
 * resolves placeholders from server configuration. The ServerConfig singleton becomes one bean,
 * its properties another, and those properties feed the placeholder configurer.
 */
package biz.brarorex.pcng.server.config;

import biz.brarorex.pcng.server.ServerConfig;

import java.util.Properties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

@ImportResource(locations = {
        "classpath:/applicationContext-main.xml",
        "classpath:/biz/brarorex/pcng/service/applicationContext-service.xml",
        "classpath:/biz/brarorex/pcng/webservices/xmlrpc/applicationContext-xmlrpc.xml",
        "classpath*:/com/papercut/device/web/**/applicationContext-device-web-*.xml",
})
@Configuration
public class CommonConfig {

    @Bean
    public ServerConfig bootstrapConfig() {
        return ServerConfig.getInstance();
    }

    @Bean
    public Properties bootstrapProperties(final ServerConfig serverConfig) {
        return serverConfig.getAllProperties();
    }

    // Static so that Spring can create this post-processor before the configuration class itself.
    // Unresolvable placeholders and missing resources are left as they are instead of failing
    // startup.
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertyConfigurer(
            final Properties bootstrapProperties
    ) {
        PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer =
                new PropertySourcesPlaceholderConfigurer();

        propertySourcesPlaceholderConfigurer.setProperties(bootstrapProperties);

        propertySourcesPlaceholderConfigurer.setIgnoreResourceNotFound(true);
        propertySourcesPlaceholderConfigurer.setIgnoreUnresolvablePlaceholders(true);

        return propertySourcesPlaceholderConfigurer;
    }
}
