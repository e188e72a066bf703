/*
 * Spring configuration that registers one ScanBinaryService bean, built with its no-argument
 * constructor.
 */
package biz.brarorex.pcng.service.scan.binary;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ScanBinaryServiceConfig {
    @Bean
    public ScanBinaryService scanBinaryService() {
        return new ScanBinaryService();
    }
}
