/*
 * Registers RemoteExtDevice as a prototype bean, so the container creates a new instance for each
 * lookup or injection.
 */
package biz.brarorex.pcng.server.config;

import com.papercut.server.lang.ext.device.RemoteExtDevice;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class ExtDeviceSpringConfig {

    @Bean
    @Scope(scopeName = "prototype")
    public RemoteExtDevice remoteExtDevice() {
        return new RemoteExtDevice();
    }

}
