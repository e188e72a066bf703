/*
 * Serves GET /usage by wrapping the call-home data map from ExternalUrlManagerImpl in a Usage
 * object. The map comes from a Guava memoizing supplier, so it is regenerated at most once per
 * CACHE_TIME_MINUTES and is otherwise served from memory to every caller.
 */
package biz.brarorex.pcng.webservices.rest.controllers.status;

import biz.brarorex.pcng.service.impl.ExternalUrlManagerImpl;

import com.google.common.base.Suppliers;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UsageController {


    public static final long CACHE_TIME_MINUTES = 1;
    public static final String PATH = "/usage";
    private final Supplier<Map<String, String>> cachedDataSupplier;

    public UsageController(final ExternalUrlManagerImpl urlManager) {

        // The first get calls generateCallHomeDataMap, and further calls within one minute of it
        // reuse that same map instance.
        cachedDataSupplier = Suppliers
                .memoizeWithExpiration(urlManager::generateCallHomeDataMap, CACHE_TIME_MINUTES, TimeUnit.MINUTES);
    }

    public Supplier<Map<String, String>> getCachedDataSupplier() {
        return cachedDataSupplier;
    }

    @GetMapping(PATH)
    public Usage usage() {
        return new Usage(getCachedDataSupplier().get());
    }

    /**
     * Holds the map by reference without copying it, so callers receive the memoized instance
     * itself.
     */
    public static final class Usage {

        private final Map<String, String> usage;

        public Map<String, String> getUsage() {
            return usage;
        }

        public Usage(Map<String, String> usageData) {
            this.usage = usageData;
        }
    }

}
