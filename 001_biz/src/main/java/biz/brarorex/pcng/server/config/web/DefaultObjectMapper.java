/*
 * Builds a preconfigured Jackson ObjectMapper through a static factory, and the class itself
 * cannot be instantiated. The mapper pretty-prints output and leaves out null fields. It also
 * handles Optional types, reads constructor parameter names through Paranamer, and turns unknown
 * enum values into the enum's default.
 */
package biz.brarorex.pcng.server.config.web;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.module.paranamer.ParanamerModule;

import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

public class DefaultObjectMapper {

    private DefaultObjectMapper() {
    }

    public static ObjectMapper create() {

        // Modules and the enum feature are set after build() on the mapper it returns, so each
        // call yields a separate instance.
        return new Jackson2ObjectMapperBuilder()
                .indentOutput(true)
                .serializationInclusion(JsonInclude.Include.NON_NULL)
                .build()
                .registerModules(new Jdk8Module(), new ParanamerModule())
                .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE);
    }

}
